/*
 * Runs nine self-checks on the unified analytic universe. They cover how configurations adapt and
 * validate, spatial and identity flags on single records, traffic classification of other-source
 * records, a mixed summary and the traceability key. main calls each probe in a fixed order, and
 * each probe builds fresh objects, so the only shared state is the ok counter. check throws
 * AssertionError on the first false condition and stops main, so the closing tally line prints
 * only when all nine pass.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioClasificacionRegistroAnalitico;
import Servicios.ServicioUniversoAnaliticoUnificado;

import java.util.Arrays;

public final class Prueba_028_UniversoAnaliticoUnificado_V751 {
    /**
     * Count of passed checks; check raises it only after its condition holds.
     */
    private static int ok;

    public static void main(String[] args) {
        probarConfiguracionTradicionalCompatible();
        probarOtrasFuentesSinAbonado();
        probarUniversoAmbos();
        probarRegistroSinAntena();
        probarCoordenadasSinCelda();
        probarClasificacionOtrasFuentes();
        probarResumenMixto();
        probarTrazabilidad();
        probarGeografiaNoObligatoria();
        System.out.println("HF38 PARTE 8A1: " + ok + "/9 OK");
    }

    /**
     * A traditional configuration with one subscriber id is converted. Both validar calls must
     * return without throwing, and the result must report the LLAMADAS_SMS_GPRS universe with that
     * single id carried over.
     */
    private static void probarConfiguracionTradicionalCompatible() {
        ConfiguracionAnalisis tradicional = new ConfiguracionAnalisis();
        tradicional.agregarIdAbonado(1L);
        tradicional.validar();

        ConfiguracionUniversoAnalitico unificada = ConfiguracionUniversoAnalitico.desdeConfiguracionTradicional(tradicional);
        unificada.validar();

        check(unificada.getUniversoDatos() == UniversoDatosAnalisis.LLAMADAS_SMS_GPRS
                        && unificada.getIdsAbonados().size() == 1,
                "ConfiguracionAnalisis histórica se adapta sin modificar su contrato binario.");
    }

    /**
     * An OTRAS_FUENTES configuration holding only other-source id 20 must pass validar while its
     * subscriber list stays empty.
     */
    private static void probarOtrasFuentesSinAbonado() {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        c.agregarIdFuenteOtra(20L);
        c.validar();

        check(c.getIdsAbonados().isEmpty(), "OTRAS FUENTES puede analizarse sin inventar un abonado.");
    }

    /**
     * AMBOS with subscriber 2 and other source 30 must pass validar and report both inclusion
     * flags as true.
     */
    private static void probarUniversoAmbos() {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.AMBOS);
        c.agregarIdAbonado(2L);
        c.agregarIdFuenteOtra(30L);
        c.validar();

        check(c.getUniversoDatos().incluyeLlamadasSmsGprs() && c.getUniversoDatos().incluyeOtrasFuentes(),
                "AMBOS incluye los dos repositorios sin mezclarlos.");
    }

    /**
     * No latitude, longitude or cell is set, only source ids, number A and IMEI. The record is
     * expected to be ineligible for spatial analysis yet still carry a technical identity.
     */
    private static void probarRegistroSinAntena() {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(4L);
        r.setIdRegistroOtraFuente(99L);
        r.setNumeroA("1155550000");
        r.setImei("359999999999999");

        check(!r.esAptoAnalisisEspacial() && r.tieneIdentidadTecnica(),
                "Un reporte sin antena sigue siendo analizable.");
    }

    /**
     * Coordinates are passed as text and no cell is set, so spatial eligibility is expected from
     * the coordinates alone.
     */
    private static void probarCoordenadasSinCelda() {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setLatitud("-34.6037");
        r.setLongitud("-58.3816");

        check(!r.tieneCelda() && r.esAptoAnalisisEspacial(),
                "Coordenadas válidas permiten análisis espacial sin celda.");
    }

    /**
     * The three records differ only in tipoTrafico text: DATOS is expected to map to GPRS, MENSAJE
     * to SMS and LLAMADA to LLAMADA.
     */
    private static void probarClasificacionOtrasFuentes() {
        ServicioClasificacionRegistroAnalitico s = new ServicioClasificacionRegistroAnalitico();

        RegistroAnaliticoUnificado gprs = new RegistroAnaliticoUnificado();
        gprs.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        gprs.setTipoTrafico("DATOS");

        RegistroAnaliticoUnificado sms = new RegistroAnaliticoUnificado();
        sms.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        sms.setTipoTrafico("MENSAJE");

        RegistroAnaliticoUnificado voz = new RegistroAnaliticoUnificado();
        voz.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        voz.setTipoTrafico("LLAMADA");

        check(s.clasificar(gprs) == TipoEventoAnalisis.GPRS
                && s.clasificar(sms) == TipoEventoAnalisis.SMS
                && s.clasificar(voz) == TipoEventoAnalisis.LLAMADA,
                "El clasificador unifica GPRS, SMS y voz de OTRAS FUENTES.");
    }

    /**
     * Record a comes from the subscriber repository and has a cell; record b is an other-source
     * data record with an IMEI and no geography. The expected summary is 2 in total, 1 for each
     * origin, and 1 without spatial information, namely b.
     */
    private static void probarResumenMixto() {
        RegistroAnaliticoUnificado a = new RegistroAnaliticoUnificado();
        a.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        a.setModoOperacion("LLAMADAS");
        a.setCelda("CELDA-A");

        RegistroAnaliticoUnificado b = new RegistroAnaliticoUnificado();
        b.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        b.setIdFuenteOtra(7L);
        b.setTipoTrafico("DATOS");
        b.setImei("351111111111111");

        ServicioUniversoAnaliticoUnificado s = new ServicioUniversoAnaliticoUnificado();
        ResumenUniversoAnaliticoUnificado r = s.resumirRegistros(Arrays.asList(a, b));

        check(r.getRegistrosTotales() == 2L
                        && r.getRegistrosLlamadasSmsGprs() == 1L
                        && r.getRegistrosOtrasFuentes() == 1L
                        && r.getSinInformacionEspacial() == 1L,
                "El resumen mixto conserva también el registro sin geografía.");
    }

    private static void probarTrazabilidad() {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(8L);
        r.setIdRegistroOtraFuente(123L);
        // The expected key joins the origin name, source id 8 and record id 123 with colons.
        check("OTRAS_FUENTES:8:123".equals(r.getClaveTrazabilidad()),
                "Cada registro externo conserva trazabilidad fuente/registro.");
    }

    /**
     * Only numbers A and B and a traffic type are set, so the record should have a technical
     * identity but no geographic reference.
     */
    private static void probarGeografiaNoObligatoria() {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setNumeroA("111");
        r.setNumeroB("222");
        r.setTipoTrafico("LLAMADA");
        check(r.tieneIdentidadTecnica() && !r.tieneReferenciaGeografica(),
                "La ausencia total de geografía no invalida relaciones/contactos.");
    }

    /**
     * A false condition throws AssertionError with the text before the counter or the OK line is
     * reached.
     */
    private static void check(boolean condicion, String texto) {
        if (!condicion) throw new AssertionError(texto);
        ok++;
        System.out.println("[ OK ] " + texto);
    }
}
