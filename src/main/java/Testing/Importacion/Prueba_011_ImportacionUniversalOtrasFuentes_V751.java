/*
 * Exercises four parts of the universal importer for sources that route away from the historical
 * dataset: source-type routing, the validation that blocks REEMPLAZAR, the conversion of a
 * normalized row into a RegistroOtraFuente, and a save-and-reload round trip of an import
 * configuration. main runs the four checks in sequence; they share no state, and any failure
 * throws IllegalStateException, which skips the later checks and the success line. Only the
 * persistence check touches the file system, through a temporary file that it deletes in finally.
 */
package Testing.Importacion;

import DAO.OtrasFuentesDAO;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.EnrutamientoTipoFuenteImportacionUniversal;
import Modelo.EventoCelda;
import Modelo.MapeoCampoImportacion;
import Modelo.ModoIncorporacionImportacionUniversal;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.RegistroOtraFuente;
import Modelo.SolicitudPersistenciaImportacionUniversal;
import Modelo.TipoFuenteImportacionUniversal;

import Servicios.ServicioConfiguracionesImportacion;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public final class Prueba_011_ImportacionUniversalOtrasFuentes_V751 {

    private Prueba_011_ImportacionUniversalOtrasFuentes_V751() { }

    public static void main(String[] args) {
        // The methods do not depend on each other, so their order only decides which failure is
        // reported first.
        probarEnrutamientoTipos();
        probarBloqueoReemplazar();
        probarConversionRegistro();
        probarPersistenciaConfiguracion();
        System.out.println("HF38 PARTE 4 - IMPORTADOR UNIVERSAL OTRAS FUENTES: OK");
    }

    /**
     * ABONADO and OTRO must route to the historical dataset, the seven names listed below must
     * route to other sources, and the three traffic types must yield their default criterion.
     */
    private static void probarEnrutamientoTipos() {
        exigir(EnrutamientoTipoFuenteImportacionUniversal.usaDatasetHistorico(TipoFuenteImportacionUniversal.ABONADO),
                "ABONADO debe continuar en LLAMADAS, SMS Y GPRS.");
        exigir(EnrutamientoTipoFuenteImportacionUniversal.usaDatasetHistorico(TipoFuenteImportacionUniversal.OTRO),
                "OTRO debe conservar compatibilidad histórica.");

        // The names are kept as strings and resolved with valueOf, so a loaded enum that lacks one
        // of them fails with an explanatory message.
        String[] otras = {
            "TRAFICO_CELDA", "TRAFICO_COORDENADAS", "TRAFICO_IMEI",
            "TRAFICO_IMSI", "BASE_ANTENAS", "MIXTO", "OTRA_FUENTE"
        };
        for (String nombre : otras) {
            final TipoFuenteImportacionUniversal tipo;
            try {
                tipo = TipoFuenteImportacionUniversal.valueOf(nombre);
            } catch (IllegalArgumentException ex) {
                throw new IllegalStateException("La clase TipoFuenteImportacionUniversal cargada por NetBeans "
                        + "es anterior a HF38 y no contiene " + nombre + ". Ejecute Clean & Build y vuelva a correr la prueba.", ex);
            }
            exigir(EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(tipo), nombre + " debe ir a OTRAS FUENTES.");
        }

        // The loop above has already resolved these names, so valueOf cannot fail here.
        TipoFuenteImportacionUniversal celda = TipoFuenteImportacionUniversal.valueOf("TRAFICO_CELDA");
        TipoFuenteImportacionUniversal imei = TipoFuenteImportacionUniversal.valueOf("TRAFICO_IMEI");
        TipoFuenteImportacionUniversal imsi = TipoFuenteImportacionUniversal.valueOf("TRAFICO_IMSI");
        // Putting the literal first makes a null criterion count as a failed check instead of
        // throwing NullPointerException.
        exigir("CELDA".equals(EnrutamientoTipoFuenteImportacionUniversal.criterioPredeterminado(celda)),
                "El criterio predeterminado de TRAFICO_CELDA debe ser CELDA.");
        exigir("IMEI".equals(EnrutamientoTipoFuenteImportacionUniversal.criterioPredeterminado(imei)),
                "El criterio predeterminado de TRAFICO_IMEI debe ser IMEI.");
        exigir("IMSI".equals(EnrutamientoTipoFuenteImportacionUniversal.criterioPredeterminado(imsi)),
                "El criterio predeterminado de TRAFICO_IMSI debe ser IMSI.");
    }

    /**
     * Only the source type and the mode are set, so validar may also report other missing fields;
     * the check only needs one message that contains the OTRAS FUENTES phrase.
     */
    private static void probarBloqueoReemplazar() {
        ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();
        configuracion.setTipoFuente(TipoFuenteImportacionUniversal.TRAFICO_CELDA);

        SolicitudPersistenciaImportacionUniversal solicitud = new SolicitudPersistenciaImportacionUniversal();
        solicitud.setConfiguracion(configuracion);
        solicitud.setModoIncorporacion(ModoIncorporacionImportacionUniversal.REEMPLAZAR);

        List<String> errores = solicitud.validar();
        boolean encontrado = false;
        for (String error : errores) {
            // The match is an exact substring, accent included, so rewording that message in
            // validar makes this check fail.
            if (error != null && error.contains("OTRAS FUENTES sólo admite AGREGAR")) {
                encontrado = true;
                break;
            }
        }
        exigir(encontrado, "REEMPLAZAR debe estar bloqueado para OTRAS FUENTES.");
    }

    /**
     * Each field gets a distinct value, so every getter asserted below can be traced back to
     * exactly one setter.
     */
    private static void probarConversionRegistro() {
        EventoCelda evento = new EventoCelda();
        evento.setOrden(25);
        evento.setIdCelda("722-07-12140-53766801");
        evento.setCalle("CALANDRIAS");
        evento.setNro("S/N");
        evento.setLocalidad("VILLA LOS ALAMOS");
        evento.setProvincia("SALTA");
        evento.setLatitud("-24.862456");
        evento.setLongitud("-65.462798");
        evento.setAzimut("220");
        evento.setRadioCobertura("11.6");
        evento.setApertura("64.5");
        evento.setOrigen("3870000001");
        evento.setDestino("3870000002");
        evento.setInicio("2026-08-08 16:49:22");
        evento.setFin("2026-08-08 16:49:37");

        RegistroNormalizadoImportacionUniversal normalizado = new RegistroNormalizadoImportacionUniversal();
        normalizado.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.VALIDA);
        normalizado.setEvento(evento);
        normalizado.setNumeroFilaExcel(27);
        normalizado.setTipoFuente(TipoFuenteImportacionUniversal.TRAFICO_CELDA);
        // With direction ENTRANTE, the subscriber 3870000002 must become NumeroA and the
        // counterpart 3870000001 NumeroB, while the normalized origin is the counterpart
        // 3870000001 and the destination is the subscriber 3870000002, matching the event's origen
        // and destino.
        normalizado.setAbonadoFuente("3870000002");
        normalizado.setContraparte("3870000001");
        normalizado.setDireccionComunicacion("ENTRANTE");
        normalizado.setTipoEvento("LLAMADA");
        normalizado.setImei("86369107105985");
        normalizado.setImsi("722078192362981");
        normalizado.setLac("12140");
        normalizado.setCid("53766801");
        normalizado.setCgi("722-07-12140-53766801");
        normalizado.setDuracionSegundos(15L);
        normalizado.setIp("10.20.30.40");
        // These values go into the normalized-value map rather than through setters; the
        // assertions expect ESTADO_SMS and both aperture values to reach their own getters on the
        // converted record, and FECHA_HORA_FIN is not asserted.
        normalizado.agregarValorNormalizado(CampoImportacionUniversal.ESTADO_SMS, "No disponible");
        normalizado.agregarValorNormalizado(CampoImportacionUniversal.APERTURA_VERTICAL, "6.8");
        normalizado.agregarValorNormalizado(CampoImportacionUniversal.APERTURA_HORIZONTAL, "64.5");
        normalizado.agregarValorNormalizado(CampoImportacionUniversal.FECHA_HORA_FIN, "2026-08-08 16:49:37");

        // 77L is passed as the source id; only the returned record is inspected.
        RegistroOtraFuente registro = new OtrasFuentesDAO().convertirRegistroUniversal(normalizado, 77L);
        exigir(registro.getIdFuente() == 77L, "Debe conservar id_fuente.");
        exigir("3870000002".equals(registro.getNumeroA()), "Nro A incorrecto.");
        exigir("3870000001".equals(registro.getNumeroB()), "Nro B incorrecto.");
        exigir("3870000001".equals(registro.getOrigenNormalizado()), "Origen normalizado incorrecto para ENTRANTE.");
        exigir("3870000002".equals(registro.getDestinoNormalizado()), "Destino normalizado incorrecto para ENTRANTE.");
        exigir("86369107105985".equals(registro.getImei()), "IMEI no conservado.");
        exigir("722078192362981".equals(registro.getImsi()), "IMSI no conservado.");
        exigir("10.20.30.40".equals(registro.getIp()), "IP no conservada.");
        exigir("6.8".equals(registro.getAperturaVertical()), "Apertura vertical no conservada.");
        exigir("64.5".equals(registro.getAperturaHorizontal()), "Apertura horizontal no conservada.");
        exigir("No disponible".equals(registro.getEstadoSms()), "Estado SMS no conservado.");
        // LAC and CID are not read through dedicated getters; they must appear in the extra-data
        // text as KEY=value, for example LAC=12140.
        exigir(registro.getDatosExtra().contains("LAC=12140"), "LAC debe conservarse en datos adicionales.");
        exigir(registro.getDatosExtra().contains("CID=53766801"), "CID debe conservarse en datos adicionales.");
    }

    /**
     * After the round trip only the source type is compared; the name and the mapping are saved
     * but not checked.
     */
    private static void probarPersistenciaConfiguracion() {
        File temporal = null;
        try {
            ConfiguracionImportacionUniversal original = new ConfiguracionImportacionUniversal();
            original.setNombre("HF38_PARTE4_TEST");
            original.setTipoFuente(TipoFuenteImportacionUniversal.TRAFICO_IMEI);
            original.agregarMapeo(new MapeoCampoImportacion(0, "Fecha Evento", CampoImportacionUniversal.FECHA_HORA_INICIO));

            // createTempFile creates the file in the default temporary directory, and guardar then
            // writes into that existing file.
            temporal = Files.createTempFile("hf38_parte4_", ".beldelor-import").toFile();
            ServicioConfiguracionesImportacion servicio = new ServicioConfiguracionesImportacion();
            servicio.guardar(original, temporal);
            ConfiguracionImportacionUniversal recargada = servicio.cargar(temporal);

            exigir(recargada != null, "No se pudo recargar la configuración guardada.");
            exigir(recargada.getTipoFuente() == TipoFuenteImportacionUniversal.TRAFICO_IMEI,
                    "La configuración no conservó el nuevo tipo TRAFICO_IMEI.");
        } catch (Exception ex) {
            // exigir runs inside the try, so a failed check is also caught here and surfaces as
            // this round-trip message, with the specific message kept as the cause.
            throw new IllegalStateException("Falló el round-trip .beldelor-import de HF38 Parte 4.", ex);
        } finally {
            // temporal is still null only when createTempFile was not reached or failed; the
            // boolean returned by delete is ignored.
            if (temporal != null) temporal.delete();
        }
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new IllegalStateException(mensaje);
    }
}
