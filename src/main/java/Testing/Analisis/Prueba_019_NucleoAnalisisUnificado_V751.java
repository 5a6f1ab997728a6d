/*
 * Runs five checks of the unified analysis service. Each check builds a configuration and
 * hand-made records through the small factory helpers, then calls
 * ServicioAnalisisUnificado.analizarRegistros with the configuration, the known subscriber
 * entities and the records. It then asserts on the summary, temporal, availability or cross
 * results. Every check reports through comprobar, which updates the shared static counters ok and
 * total, so main prints the tally only after all five have run and throws if any failed.
 */
package Testing.Analisis;

import Modelo.Analisis.CapacidadAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCruceAbonadoFuente;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioAnalisisUnificado;

import java.util.Arrays;
import java.util.Collections;

public final class Prueba_019_NucleoAnalisisUnificado_V751 {
    /**
     * Number of checks that passed; only comprobar increments it.
     */
    private static int ok;
    /**
     * Number of checks run; main compares it with ok at the end.
     */
    private static int total;
    /**
     * Private constructor, because the class only holds static checks and is never instantiated.
     */
    private Prueba_019_NucleoAnalisisUnificado_V751() {
    }

    public static void main(String[] args) {
        probarParametrosUnificados();
        probarTemporalOtrasFuentes();
        probarCruceAbonadoFuenteYTrazabilidad();
        probarGeografiaOpcional();
        probarUniversoAmbosReal();
        System.out.println("HF38 PARTE 8C1: " + ok + "/" + total + " OK");
        // A mismatch means at least one comprobar call saw a false condition; those failures were
        // already printed, and the exception makes the run end abnormally.
        if (ok != total) {
            throw new IllegalStateException("Fallaron controles de HF38 Parte 8C1.");
        }
    }

    /**
     * Converts a traditional analysis configuration into the universe configuration and checks
     * that window, minimum recurrence, radius unit and default aperture carry over unchanged; the
     * added subscriber id is not checked here.
     */
    private static void probarParametrosUnificados() {
        ConfiguracionAnalisis historica = new ConfiguracionAnalisis();
        historica.agregarIdAbonado(10L);
        historica.setVentanaTemporalMinutos(27);
        historica.setRecurrenciaMinima(4);
        historica.setRadioEnKilometros(false);
        historica.setAperturaPorDefecto(90);

        ConfiguracionUniversoAnalitico unificada =
                ConfiguracionUniversoAnalitico.desdeConfiguracionTradicional(historica);
        comprobar(
                unificada.getVentanaTemporalMinutos() == 27
                        && unificada.getRecurrenciaMinima() == 4
                        && !unificada.isRadioEnKilometros()
                        && unificada.getAperturaPorDefecto() == 90,
                "La configuración unificada conserva los parámetros reales de coincidencia."
        );
    }

    /**
     * Three records from source 7 with no subscribers: two carry times late in the same evening
     * and one has an empty timestamp, so the expected summary is 3 total, 2 dated, 1 undated, one
     * active day and two night events, with temporal activity still applicable.
     */
    private static void probarTemporalOtrasFuentes() {
        ConfiguracionUniversoAnalitico c = configuracionOtras(7L);
        RegistroAnaliticoUnificado a = otra(7L, 100L, "12/09/2026 22:15:00", "111", "222");
        RegistroAnaliticoUnificado b = otra(7L, 101L, "12/09/2026 23:20:00", "333", "444");
        // The empty date string is the undated case, which must be counted in the totals rather
        // than dropped.
        RegistroAnaliticoUnificado sinFecha = otra(7L, 102L, "", "555", "666");
        ResultadoAnalisisUnificado r =
                new ServicioAnalisisUnificado().analizarRegistros(c, Collections.emptyList(),
                        Arrays.asList(a, b, sinFecha));
        comprobar(
                r.getResumen().getRegistrosTotales() == 3L
                        && r.getResumen().getConFecha() == 2L
                        && r.getResumen().getSinFecha() == 1L
                        && r.getTemporal().getDiasActivos() == 1
                        && r.getTemporal().getEventosNocturnos() == 2
                        && r.getDisponibilidad().esAplicable(CapacidadAnaliticaUnificada.ACTIVIDAD_TEMPORAL),
                "OTRAS FUENTES obtiene patrón temporal real sin convertirse en abonado."
        );
    }

    /**
     * Subscriber 10 and a general record share the same number, while the source 7 record writes
     * that number with a prefix and spaces. Exactly one matching record is expected, so the
     * variant must be matched to the subscriber's number. The evidence key must name origin,
     * source and record id, here OTRAS_FUENTES, 7 and 900.
     */
    private static void probarCruceAbonadoFuenteYTrazabilidad() {
        ConfiguracionUniversoAnalitico c =
                configuracionAmbos(10L, 7L);
        EntidadAnalitica abonado =
                abonado(10L, "2605550101", "AR:2605550101", "OBJETIVO A");
        RegistroAnaliticoUnificado general =
                general(1L, "12/09/2026 10:00:00", "2605550101", "1111111111");
        RegistroAnaliticoUnificado externa =
                otra(7L, 900L, "12/09/2026 10:05:00", "+54 9 2605 550101", "2222222222");
        // Sets the source file name so the record carries full source metadata; the assertion
        // below does not read it.
        externa.setNombreArchivoFuente("ANTENA_7.xlsx");
        ResultadoAnalisisUnificado r =
                new ServicioAnalisisUnificado().analizarRegistros(c,
                        Collections.singletonList(abonado), Arrays.asList(general, externa));
        // Falls back to null when there are no crosses, so the assertion fails on cruce != null
        // instead of throwing on get(0).
        ResultadoCruceAbonadoFuente cruce =
                r.getCrucesAbonadoFuente().isEmpty()
                        ? null
                        : r.getCrucesAbonadoFuente().get(0);
        // The && chain short-circuits, so the evidence list is indexed only after it is known to
        // be non-empty.
        comprobar(
                cruce != null
                        && cruce.getIdAbonado() == 10L
                        && cruce.getIdFuenteOtra() == 7L
                        && cruce.getRegistrosCoincidentes() == 1L
                        && !cruce.getEvidenciasMuestra().isEmpty()
                        && "OTRAS_FUENTES:7:900".equals(
                                cruce.getEvidenciasMuestra().get(0).getClaveTrazabilidad()
                        ),
                "El cruce abonado/fuente normaliza variantes y conserva fuente/registro exactos."
        );
    }

    /**
     * Two source 8 records four minutes apart with no cell or coordinates: contact relations and
     * temporal coincidences must stay applicable while spatial coincidences must be marked not
     * applicable.
     */
    private static void probarGeografiaOpcional() {
        ConfiguracionUniversoAnalitico c = configuracionOtras(8L);
        RegistroAnaliticoUnificado a = otra(8L, 200L, "12/09/2026 08:00:00", "111", "222");
        RegistroAnaliticoUnificado b = otra(8L, 201L, "12/09/2026 08:04:00", "333", "444");
        ResultadoAnalisisUnificado r =
                new ServicioAnalisisUnificado().analizarRegistros(c,
                        Collections.emptyList(), Arrays.asList(a, b));
        comprobar(
                r.getDisponibilidad().esAplicable(
                        CapacidadAnaliticaUnificada.CONTACTOS_RELACIONES)
                        && r.getDisponibilidad().esAplicable(
                        CapacidadAnaliticaUnificada.COINCIDENCIAS_TEMPORALES)
                        && !r.getDisponibilidad().esAplicable(
                        CapacidadAnaliticaUnificada.COINCIDENCIAS_ESPACIALES),
                "La ausencia de geografía no bloquea relaciones ni temporalidad y sólo invalida lo espacial."
        );
    }

    /**
     * AMBOS with subscriber 15 and source 9: one general record and one external record share the
     * A number two minutes apart but sit in different cells. The result must count one record per
     * repository, allow cross-universe analysis and yield exactly one subscriber/source cross.
     */
    private static void probarUniversoAmbosReal() {
        ConfiguracionUniversoAnalitico c =
                configuracionAmbos(15L, 9L);
        EntidadAnalitica abonado =
                abonado(15L, "1160000000", "AR:1160000000", "ABONADO 15");
        RegistroAnaliticoUnificado general =
                general(2L, "12/09/2026 09:00:00", "1160000000", "1170000000");
        general.setCelda("CELDA-A");
        RegistroAnaliticoUnificado otra =
                otra(9L, 300L, "12/09/2026 09:02:00", "1160000000", "1180000000");
        otra.setCelda("CELDA-B");
        ResultadoAnalisisUnificado r =
                new ServicioAnalisisUnificado().analizarRegistros(c,
                        Collections.singletonList(abonado), Arrays.asList(general, otra));
        comprobar(
                r.getResumen().getRegistrosLlamadasSmsGprs() == 1L
                        && r.getResumen().getRegistrosOtrasFuentes() == 1L
                        && r.getDisponibilidad().esAplicable(
                        CapacidadAnaliticaUnificada.CRUCES_ENTRE_UNIVERSOS)
                        && r.getCrucesAbonadoFuente().size() == 1,
                "AMBOS ejecuta un único resultado real con registros de los dos repositorios."
        );
    }

    /**
     * Universe limited to other sources, selecting just the given source id; no subscriber is
     * added.
     */
    private static ConfiguracionUniversoAnalitico configuracionOtras(long idFuente) {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        c.agregarIdFuenteOtra(idFuente);
        return c;
    }

    /**
     * Universe covering both repositories, selecting exactly one subscriber and one source.
     */
    private static ConfiguracionUniversoAnalitico configuracionAmbos(long idAbonado, long idFuente) {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.AMBOS);
        c.agregarIdAbonado(idAbonado);
        c.agregarIdFuenteOtra(idFuente);
        return c;
    }

    /**
     * The key/number pair is also registered as a known number, so the entity lists its principal
     * number among its known numbers too.
     */
    private static EntidadAnalitica abonado(long id, String numero,
                                            String clave, String alias) {
        EntidadAnalitica e = new EntidadAnalitica();
        e.setIdAbonado(id);
        e.setNumeroPrincipal(numero);
        e.setClavePrincipal(clave);
        e.setAliasDescriptivo(alias);
        e.agregarNumeroConocido(clave, numero);
        return e;
    }

    /**
     * Record from the calls/SMS/GPRS repository, identified by event id; it gets no source id or
     * external record id.
     */
    private static RegistroAnaliticoUnificado general(long idEvento, String fecha,
                                                      String a, String b) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(idEvento);
        r.setFechaHora(fecha);
        r.setModoOperacion("LLAMADAS");
        r.setNumeroA(a);
        r.setNumeroB(b);
        return r;
    }

    /**
     * Record from another source; the source id and record id set here are the two numbers the
     * traceability key is expected to contain, and the traffic type is fixed to LLAMADA.
     */
    private static RegistroAnaliticoUnificado otra(long idFuente, long idRegistro,
                                                   String fecha, String a, String b) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(idFuente);
        r.setIdRegistroOtraFuente(idRegistro);
        r.setFechaHora(fecha);
        r.setNumeroA(a);
        r.setNumeroB(b);
        r.setTipoTrafico("LLAMADA");
        return r;
    }

    /**
     * Counts every call in total and only passing ones in ok, printing the outcome; it never
     * throws, so later checks still run after a failure.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        total++;
        if (!condicion) {
            System.out.println("[ FALLÓ ] " + descripcion);
            return;
        }
        ok++;
        System.out.println("[ OK ] " + descripcion);
    }
}
