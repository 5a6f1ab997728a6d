/*
 * Builds a three-sheet universal import configuration in memory: two event sheets and one sheet of
 * technical cell data, joined to the event sheets by the CELDA key. The configuration is validated
 * first. The test then checks that the effective per-sheet configuration for the incoming-events
 * sheet fixes the communication direction to "E". Finally it is saved to a temporary file through
 * ServicioConfiguracionesImportacion and loaded back, and the reload is compared by multi-sheet
 * mode, sheet and relation counts, subscriber classification mode and per-sheet trailing rows
 * rather than by deep equality. Any mismatch throws IllegalStateException.
 */
package Testing.Importacion;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.MapeoCampoImportacion;
import Modelo.ModoClasificacionAbonadosImportacion;
import Modelo.ReglaTemporalImportacion;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.RolHojaImportacionUniversal;

import Servicios.ServicioConfiguracionesImportacion;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Verifica la persistencia de la configuración multihoja.
 */
public final class Prueba_005_ConfiguracionImportadorUniversalMultihoja_V751 {
    private Prueba_005_ConfiguracionImportadorUniversalMultihoja_V751() {
    }

    public static void main(String[] args) throws Exception {
        ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();
        configuracion.setNombre("PRUEBA_MULTIHOJA");
        configuracion.setModoMultihoja(true);
        configuracion.setModoClasificacionAbonados(ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO);
        // Separate date and time start columns match the FECHA_INICIO and HORA_INICIO mappings
        // that each event sheet declares as distinct columns, and SIN_FIN means no end column is
        // mapped.
        configuracion.getReglaTemporal().setModoInicio(ReglaTemporalImportacion.ModoInicio.FECHA_Y_HORA_SEPARADAS);
        configuracion.getReglaTemporal().setModoFin(ReglaTemporalImportacion.ModoFin.SIN_FIN);

        ConfiguracionHojaImportacionUniversal resultados = hoja(
                "RESULTADOS", RolHojaImportacionUniversal.EVENTOS,
                new MapeoCampoImportacion(0, "Celda ID", CampoImportacionUniversal.CELDA),
                new MapeoCampoImportacion(1, "Fecha", CampoImportacionUniversal.FECHA_INICIO),
                new MapeoCampoImportacion(2, "Hora", CampoImportacionUniversal.HORA_INICIO));
        // The two event sheets get different trailing-row counts, 2 and 1, so the reload check can
        // tell them apart and would notice a swap in their order.
        resultados.setFilasFinalesExcluir(2);
        ConfiguracionHojaImportacionUniversal entrantes = hoja(
                "ENTRANTES", RolHojaImportacionUniversal.EVENTOS_ENTRANTES,
                new MapeoCampoImportacion(0, "Celda ID", CampoImportacionUniversal.CELDA),
                new MapeoCampoImportacion(1, "Fecha", CampoImportacionUniversal.FECHA_INICIO),
                new MapeoCampoImportacion(2, "Hora", CampoImportacionUniversal.HORA_INICIO));
        entrantes.setFilasFinalesExcluir(1);

        // Holds coordinates and azimuth keyed by CELDA, with no date or time columns; the
        // relations below join it to the event rows.
        ConfiguracionHojaImportacionUniversal tecnicos = hoja(
                "DATOS TECNICOS", RolHojaImportacionUniversal.DATOS_TECNICOS_CELDA,
                new MapeoCampoImportacion(0, "Celda ID", CampoImportacionUniversal.CELDA),
                new MapeoCampoImportacion(1, "Lat", CampoImportacionUniversal.LATITUD),
                new MapeoCampoImportacion(2, "Long", CampoImportacionUniversal.LONGITUD),
                new MapeoCampoImportacion(3, "Azimuth", CampoImportacionUniversal.AZIMUT));

        configuracion.setHojas(Arrays.asList(resultados, entrantes, tecnicos));
        // Both relations target DATOS TECNICOS through CELDA and refer to sheets by the same names
        // passed to hoja above.
        configuracion.setRelacionesHojas(Arrays.asList(
                RelacionHojasImportacionUniversal.porMismaClave("RESULTADOS", "DATOS TECNICOS", CampoImportacionUniversal.CELDA),
                RelacionHojasImportacionUniversal.porMismaClave("ENTRANTES", "DATOS TECNICOS", CampoImportacionUniversal.CELDA)));

        if (!configuracion.validar().isEmpty()) {
            // validar is called a second time only to put the error list into the message.
            throw new IllegalStateException("La configuración multihoja no debería contener errores: " + configuracion.validar());
        }

        // No column maps the direction; the EVENTOS_ENTRANTES role is expected to inject "E" as a
        // fixed value in the effective configuration for that sheet.
        String direccionEntrantes = configuracion.crearConfiguracionEfectivaParaHoja(entrantes)
                .getValoresFijos().get(CampoImportacionUniversal.DIRECCION_COMUNICACION);
        if (!"E".equals(direccionEntrantes)) {
            throw new IllegalStateException("El rol ENTRANTES no fijó dirección E. Valor=" + direccionEntrantes);
        }

        // A real temporary file makes the round trip go through the service's own save and load
        // format, not an in-memory copy.
        File temporal = Files.createTempFile("beldelor_multihoja_", ".beldelor-import").toFile();
        temporal.deleteOnExit();
        ServicioConfiguracionesImportacion servicio = new ServicioConfiguracionesImportacion();
        servicio.guardar(configuracion, temporal);
        ConfiguracionImportacionUniversal recargada = servicio.cargar(temporal);

        if (!recargada.isModoMultihoja()) {
            throw new IllegalStateException("La configuración recargada perdió el modo multihoja.");
        }
        if (recargada.getHojas().size() != 3) {
            throw new IllegalStateException("Cantidad de hojas incorrecta después de guardar/cargar: " + recargada.getHojas().size());
        }
        if (recargada.getRelacionesHojas().size() != 2) {
            throw new IllegalStateException("Cantidad de relaciones incorrecta después de guardar/cargar: " + recargada.getRelacionesHojas().size());
        }
        if (recargada.getModoClasificacionAbonados() != ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO) {
            throw new IllegalStateException("La configuración perdió la decisión de abonados objetivo.");
        }
        // Index-based: it relies on the reloaded sheet list keeping the order RESULTADOS,
        // ENTRANTES, DATOS TECNICOS given to setHojas.
        if (recargada.getHojas().get(0).getFilasFinalesExcluir() != 2 || recargada.getHojas().get(1).getFilasFinalesExcluir() != 1) {
            throw new IllegalStateException("La configuración perdió las filas finales a excluir.");
        }

        System.out.println("PRUEBA MULTIHOJA OK");
        System.out.println("Hojas: " + recargada.getHojas().size());
        System.out.println("Relaciones: " + recargada.getRelacionesHojas().size());
        System.out.println("Dirección fija ENTRANTES: " + direccionEntrantes);
        System.out.println("Clasificación: " + recargada.getModoClasificacionAbonados());
        System.out.println("Filas finales excluidas RESULTADOS: " + recargada.getHojas().get(0).getFilasFinalesExcluir());
    }

    /**
     * Gives every sheet the same layout, headings on row 1 and data from row 2. The varargs
     * mappings become a list through Arrays.asList, with each mapping's first argument set to its
     * column position starting at 0.
     */
    private static ConfiguracionHojaImportacionUniversal hoja(
            String nombre,
            RolHojaImportacionUniversal rol,
            MapeoCampoImportacion... mapeos) {
        ConfiguracionHojaImportacionUniversal hoja = new ConfiguracionHojaImportacionUniversal();
        hoja.setNombreHoja(nombre);
        hoja.setRol(rol);
        hoja.setFilaEncabezados(1);
        hoja.setFilaInicioDatos(2);
        hoja.setMapeos(Arrays.asList(mapeos));
        return hoja;
    }
}
