/*
 * Tests the directed-analysis configuration: the full preset, period and event-type filtering,
 * copying, validation failures, storage of the executed configuration in the cache sidecar, and
 * how minimum recurrence decides which findings the synthesis reports. Each test builds its own
 * objects. The last two register a configuration against a request and then transfer it to a
 * result, the order needed before obtenerResultado or the synthesis can see it. main runs the four
 * tests in sequence and prints OK only if none throws.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoHallazgoDirigido360;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.SolicitudExploracionEntidad360;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.TipoHallazgoDirigido360;

import Servicios.CacheConfiguracionAnalisisDirigido360;
import Servicios.ServicioSintesisAnalisisDirigido360;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

/**
 * HF40 Parte 6B: validacion de seleccion de datos y recurrencia configurable.
 */
public final class Prueba_007_ConfiguracionAnalisisDirigido_V751 {

    public static void main(String[] args) {
        pruebaConfiguracionYPeriodo();
        pruebaValidaciones();
        pruebaSidecarSinCambiarDtos();
        pruebaRecurrenciaEnSintesis();
        System.out.println("HF40 PARTE 6B - CONFIGURACION ANALISIS DIRIGIDO: OK");
    }

    private static void pruebaConfiguracionYPeriodo() {
        ConfiguracionAnalisisDirigido360 c = ConfiguracionAnalisisDirigido360.completa();
        exigir(c.getFamilias().size() == FamiliaAnalisisSeleccionable.values().length,
                "La configuraci\u00f3n completa debe habilitar todas las familias.");
        exigir(c.incluyeTodosLosTipos(), "La configuraci\u00f3n completa debe incluir todos los tipos.");

        // The window runs from 10:00 to 12:00 of one day. A LLAMADA at 10:15 is inside and
        // selected, a record one second before 10:00 is outside, and GPRS at 10:15 fails only on
        // its type.
        LocalDateTime desde = LocalDateTime.of(2026, 9, 1, 10, 0);
        LocalDateTime hasta = LocalDateTime.of(2026, 9, 1, 12, 0);
        c.setTodoPeriodo(false);
        c.setDesde(desde);
        c.setHasta(hasta);
        c.setTiposEventoIncluidos(EnumSet.of(TipoEventoAnalisis.LLAMADA, TipoEventoAnalisis.SMS));
        c.setFamilias(EnumSet.of(FamiliaAnalisisSeleccionable.RELACIONES,
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES));
        // validar runs before the acceptance checks; it throws IllegalArgumentException on invalid
        // settings, which would abort this test.
        c.validar();

        exigir(c.aceptaRegistro(desde.plusMinutes(15), TipoEventoAnalisis.LLAMADA),
                "Una llamada dentro del per\u00edodo debe aceptarse.");
        exigir(!c.aceptaRegistro(desde.minusSeconds(1), TipoEventoAnalisis.LLAMADA),
                "Un registro anterior al per\u00edodo debe excluirse.");
        exigir(!c.aceptaRegistro(desde.plusMinutes(15), TipoEventoAnalisis.GPRS),
                "Un tipo no seleccionado debe excluirse.");

        // Setting the copy's recurrence to 9 must leave the original's value as it was.
        ConfiguracionAnalisisDirigido360 copia = c.copia();
        copia.setRecurrenciaMinima(9);
        exigir(c.getRecurrenciaMinima() != copia.getRecurrenciaMinima(),
                "La copia de configuraci\u00f3n debe ser independiente.");
    }

    /**
     * Each case starts from a new full preset and breaks exactly one rule: no event types, no
     * families, or a start one day after the end.
     */
    private static void pruebaValidaciones() {
        ConfiguracionAnalisisDirigido360 c = ConfiguracionAnalisisDirigido360.completa();
        c.setTiposEventoIncluidos(Collections.<TipoEventoAnalisis>emptySet());
        exigirFalla(c, "Debe rechazar una ejecuci\u00f3n sin tipos de evento.");

        c = ConfiguracionAnalisisDirigido360.completa();
        c.setFamilias(Collections.<FamiliaAnalisisSeleccionable>emptySet());
        exigirFalla(c, "Debe rechazar una ejecuci\u00f3n sin familias.");

        c = ConfiguracionAnalisisDirigido360.completa();
        c.setTodoPeriodo(false);
        c.setDesde(LocalDateTime.of(2026, 9, 2, 0, 0));
        c.setHasta(LocalDateTime.of(2026, 9, 1, 0, 0));
        exigirFalla(c, "Debe rechazar un per\u00edodo invertido.");
    }

    private static void pruebaSidecarSinCambiarDtos() {
        SolicitudExploracionEntidad360 solicitud = new SolicitudExploracionEntidad360();
        solicitud.setTextoTerminos("2610000001;2610000002");
        ResultadoExploracionEntidad360 resultado = new ResultadoExploracionEntidad360();
        ConfiguracionAnalisisDirigido360 original = ConfiguracionAnalisisDirigido360.completa();
        original.setRecurrenciaMinima(7);
        original.setFamilias(EnumSet.of(FamiliaAnalisisSeleccionable.CONTACTOS));
        CacheConfiguracionAnalisisDirigido360.registrarSolicitud(solicitud, original);
        CacheConfiguracionAnalisisDirigido360.transferir(solicitud, resultado);
        // Changing the original after the transfer must not reach the stored configuration, which
        // is expected to keep recurrence 7 and only CONTACTOS.
        original.setRecurrenciaMinima(99);

        ConfiguracionAnalisisDirigido360 recuperada = CacheConfiguracionAnalisisDirigido360.obtenerResultado(resultado);
        exigir(recuperada.getRecurrenciaMinima() == 7,
                "El sidecar debe conservar una copia estable de la configuraci\u00f3n ejecutada.");
        exigir(recuperada.getFamilias().equals(EnumSet.of(FamiliaAnalisisSeleccionable.CONTACTOS)),
                "El sidecar debe conservar exactamente las familias ejecutadas.");
    }

    /**
     * Builds a result by hand with one A–B comparison that has 2 direct relations and 2 temporal
     * coincidences, so only the recurrence threshold decides whether they become findings.
     */
    private static void pruebaRecurrenciaEnSintesis() {
        ResultadoEntidad360 a = new ResultadoEntidad360();
        a.setEntidadVisible("A");
        a.setRegistros(1L);
        ResultadoEntidad360 b = new ResultadoEntidad360();
        b.setEntidadVisible("B");
        b.setRegistros(1L);

        ResultadoComparacionEntidades360 comparacion = new ResultadoComparacionEntidades360();
        comparacion.setEntidadA("A");
        comparacion.setEntidadB("B");
        comparacion.setRelacionesDirectas(2L);
        comparacion.setCoincidenciasTemporales(2L);

        ResultadoExploracionEntidad360 resultado = new ResultadoExploracionEntidad360();
        resultado.setEntidades(Arrays.asList(a, b));
        resultado.setComparaciones(Collections.singletonList(comparacion));

        SolicitudExploracionEntidad360 solicitud = new SolicitudExploracionEntidad360();
        solicitud.setTextoTerminos("A;B");
        ConfiguracionAnalisisDirigido360 cfg = ConfiguracionAnalisisDirigido360.completa();
        // With a minimum of 3, the count of 2 is below the threshold, so neither finding type may
        // appear.
        cfg.setRecurrenciaMinima(3);
        CacheConfiguracionAnalisisDirigido360.registrarSolicitud(solicitud, cfg);
        CacheConfiguracionAnalisisDirigido360.transferir(solicitud, resultado);

        ResultadoSintesisDirigida360 sintesis = new ServicioSintesisAnalisisDirigido360().construir(resultado);
        exigir(!contiene(sintesis, TipoHallazgoDirigido360.RELACION_DIRECTA),
                "Una relaci\u00f3n por debajo de la recurrencia no debe destacarse como hallazgo.");
        exigir(!contiene(sintesis, TipoHallazgoDirigido360.COINCIDENCIA_TEMPORAL),
                "Una coincidencia por debajo de la recurrencia no debe destacarse como hallazgo.");

        // Lowering the minimum to 2 makes the count equal to the threshold, which must qualify, so
        // the comparison is inclusive. The configuration is registered and transferred again
        // because the result keeps its own copy, as pruebaSidecarSinCambiarDtos checks. Changing
        // cfg alone would leave the stored minimum at 3.
        cfg.setRecurrenciaMinima(2);
        CacheConfiguracionAnalisisDirigido360.registrarSolicitud(solicitud, cfg);
        CacheConfiguracionAnalisisDirigido360.transferir(solicitud, resultado);
        sintesis = new ServicioSintesisAnalisisDirigido360().construir(resultado);
        exigir(contiene(sintesis, TipoHallazgoDirigido360.RELACION_DIRECTA),
                "Al alcanzar la recurrencia, la relaci\u00f3n debe poder destacarse.");
        exigir(contiene(sintesis, TipoHallazgoDirigido360.COINCIDENCIA_TEMPORAL),
                "Al alcanzar la recurrencia, la coincidencia debe poder destacarse.");
    }

    /**
     * Skips null entries in the findings list and returns true at the first finding of the given
     * type.
     */
    private static boolean contiene(ResultadoSintesisDirigida360 r, TipoHallazgoDirigido360 tipo) {
        for (ResultadoHallazgoDirigido360 h : r.getHallazgos()) {
            if (h != null && h.getTipo() == tipo) return true;
        }
        return false;
    }

    /**
     * Only IllegalArgumentException counts as the expected failure; any other exception from
     * validar propagates and ends the run.
     */
    private static void exigirFalla(ConfiguracionAnalisisDirigido360 c, String mensaje) {
        boolean fallo = false;
        try {
            c.validar();
        } catch (IllegalArgumentException esperado) {
            fallo = true;
        }
        exigir(fallo, mensaje);
    }

    /**
     * The explicit throw keeps the checks active whether or not JVM assertions are enabled.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
