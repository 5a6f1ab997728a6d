/*
 * Self-checking console test for the unified analytic report content, run from main without a test
 * framework. Each of the four scenarios builds model objects in memory and passes them to
 * ContenidoReporteAnaliticoUnificado. It then finds sections by exact title and asserts on the
 * section note and on the flattened row text. Each scenario catches any Throwable so the rest
 * still run; two counters record passes and failures, and ejecutar throws after printing the
 * summary if any scenario failed.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.UniversoDatosAnalisis;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Verifica que el contenido del reporte unificado documente configuración,
 * familias, universo, análisis dirigido independiente y semántica espacial
 * separada, sin escribir archivos.
 */
public final class PruebaPaqueteAnaliticoUnificadoHF38Parte8C11 {

    /**
     * Number of passed scenarios, printed against the fixed total of 4 in the summary line.
     */
    private int ok;
    /**
     * Number of failed scenarios; any nonzero count makes ejecutar throw after the summary is
     * printed.
     */
    private int fallos;

    public static void main(String[] args) {
        new PruebaPaqueteAnaliticoUnificadoHF38Parte8C11().ejecutar();
    }

    private void ejecutar() {
        probarReferenciasGYO();
        probarConfiguracionYFamilias();
        probarExplorador360IndependienteEnReporte();
        probarSeparacionEspacialHistoricaYEspacioTemporal();
        // The denominator is hard-coded, so adding a scenario means updating this text together
        // with the call list above.
        System.out.println("HF38 PARTE 8C11 - CONTENIDO PAQUETE UNIFICADO: " + ok + "/4 OK");
        // Throwing only after all scenarios have run means the output lists every failure, not
        // just the first.
        if (fallos > 0) {
            throw new IllegalStateException("Fallaron " + fallos + " prueba(s) de 8C11.");
        }
    }

    private void probarReferenciasGYO() {
        try {
            ReferenciaRegistroAnalitico g = new ReferenciaRegistroAnalitico();
            // A reference carrying only the event id must render as G:44. refOtras sets source 7
            // and record 88, which must render as O:7:88.
            g.setIdEvento(44L);
            ReferenciaRegistroAnalitico o = refOtras(7L, 88L);
            verificar("G:44".equals(g.getReferenciaVisible()),
                    "GENERAL debe serializar G:id_evento");
            verificar("O:7:88".equals(o.getReferenciaVisible()),
                    "OTRAS debe serializar O:id_fuente:id_registro");
            pasar("1. Referencias documentales G:/O: son exactas");
        } catch (Throwable ex) {
            fallar("1. Referencias G/O", ex);
        }
    }

    private void probarConfiguracionYFamilias() {
        try {
            // The base configuration uses universe OTRAS_FUENTES with all other sources and the
            // spatial and spatio-temporal families. The report must therefore name both families
            // and show the universe as "Otras fuentes".
            ResultadoAnalisisUnificado r = resultadoBase();
            ContenidoReporteAnaliticoUnificado c = new ContenidoReporteAnaliticoUnificado(
                    r, null, Collections.emptyList());
            verificar("Otras fuentes".equals(c.universoVisible()),
                    "debe documentar universo OTRAS FUENTES");
            // Lower-cased so this check ignores how the label capitalizes the family; the
            // spatio-temporal check below is case-sensitive.
            verificar(c.familiasVisible().toLowerCase(Locale.ROOT).contains(
                    "coincidencias espaciales"),
                    "debe documentar familia espacial elegida");
            verificar(c.familiasVisible().contains("Coincidencias espacio-temporales"),
                    "debe documentar familia espacio-temporal elegida");
            verificar(contieneTitulo(c, "ANÁLISIS DIRIGIDO"),
                    "debe declarar si el análisis dirigido no fue incluido");
            pasar("2. Universo y configuración seleccionada quedan documentados");
        } catch (Throwable ex) {
            fallar("2. Configuración documental", ex);
        }
    }

    private void probarExplorador360IndependienteEnReporte() {
        try {
            ResultadoAnalisisUnificado r = resultadoBase();
            ResultadoExploracionEntidad360 e = new ResultadoExploracionEntidad360();
            // The directed analysis gets its own scope: sources 17 and 19, a 23-minute window and
            // depth 5. This differs from the base configuration's all-sources scope, so the note
            // can match only if the report reads these values from the exploration result.
            e.setIncluirGeneral(false);
            e.setIncluirOtrasFuentes(true);
            e.setIncluirTodasFuentesOtras(false);
            e.setIdsFuentesOtras(Arrays.asList(17L, 19L));
            e.setVentanaTemporalMinutos(23);
            e.setProfundidadRed(5);
            ResultadoEntidad360 entidad = new ResultadoEntidad360();
            entidad.setConsultaOriginal("IMEI-PRUEBA");
            entidad.setEntidadVisible("IMEI-PRUEBA");
            entidad.setRegistros(1L);
            entidad.setOtrasFuentes(1L);
            // Evidence from source 17, record 901 must appear in the section rows as the token
            // O:17:901.
            entidad.agregarEvidencia(refOtras(17L, 901L));
            e.setEntidades(Collections.singletonList(entidad));
            ContenidoReporteAnaliticoUnificado c = new ContenidoReporteAnaliticoUnificado(
                    r, e, Collections.emptyList());
            ContenidoReporteAnaliticoUnificado.Seccion s = seccion(c, "ANÁLISIS DIRIGIDO - perfiles");
            // Checked first so that the s.nota reads below run only on a section that was found.
            verificar(s != null,
                    "debe existir sección de perfiles del análisis dirigido");
            verificar(s.nota.contains("fuentes OTRAS=[17, 19]"),
                    "debe conservar alcance propio de fuentes del análisis dirigido");
            verificar(s.nota.contains("ventana=23 min"),
                    "debe conservar ventana propia del análisis dirigido");
            verificar(s.nota.contains("profundidad=5"),
                    "debe conservar profundidad de red del análisis dirigido");
            verificar(texto(s).contains("O:17:901"),
                    "la evidencia del análisis dirigido debe conservar referencia O exacta");
            pasar("3. ANÁLISIS DIRIGIDO se exporta con alcance independiente");
        } catch (Throwable ex) {
            fallar("3. ANÁLISIS DIRIGIDO documental", ex);
        }
    }

    private void probarSeparacionEspacialHistoricaYEspacioTemporal() {
        try {
            ResultadoAnalisisUnificado r = resultadoBase();
            ResultadoEspacialMovilidadUnificado e = new ResultadoEspacialMovilidadUnificado();
            // Both coincidences share the same pair and cell type and differ only in id,
            // historical flag and record. The assertions on records 101 and 102 therefore show
            // that each one lands in its own section.
            ResultadoCoincidenciaEspacialUnificada h = coincidencia("ESP-H-0001", true,
                    refOtras(7L, 101L));
            ResultadoCoincidenciaEspacialUnificada t = coincidencia("ESP-0001", false,
                    refOtras(7L, 102L));
            // Only the spatio-temporal coincidence gets time differences of 120 and 300 seconds,
            // because the historical kind does not require simultaneity.
            t.setDiferenciaMinimaSegundos(120L);
            t.setDiferenciaMaximaSegundos(300L);
            e.setCoincidenciasEspacialesHistoricas(Collections.singletonList(h));
            e.setCoincidencias(Collections.singletonList(t));
            // Same-cell totals of 1 for each kind match the single coincidence listed in each.
            e.setCoincidenciasEspacialesHistoricasMismaCeldaTotales(1L);
            e.setCoincidenciasMismaCeldaTotales(1L);
            r.setEspacialMovilidad(e);
            ContenidoReporteAnaliticoUnificado c = new ContenidoReporteAnaliticoUnificado(
                    r, null, Collections.emptyList());
            ContenidoReporteAnaliticoUnificado.Seccion sh = seccion(c,
                    "Coincidencias espaciales históricas");
            ContenidoReporteAnaliticoUnificado.Seccion st = seccion(c,
                    "Coincidencias espacio-temporales");
            // Also guards the .nota reads below: the && fails as soon as either section is
            // missing.
            verificar(sh != null && st != null,
                    "deben existir secciones distintas");
            verificar(sh.nota.contains("No exigen simultaneidad"),
                    "histórica debe declarar que no presupone simultaneidad");
            verificar(st.nota.contains("exigen la ventana temporal"),
                    "espacio-tiempo debe declarar la ventana");
            verificar(texto(sh).contains("O:7:101"),
                    "histórica debe conservar evidencia exacta");
            verificar(texto(st).contains("O:7:102"),
                    "espacio-tiempo debe conservar evidencia exacta");
            pasar("4. Reporte separa espacial histórica de espacio-temporal");
        } catch (Throwable ex) {
            fallar("4. Semántica espacial documental", ex);
        }
    }

    /**
     * Each scenario gets a fresh base result, so changes such as setEspacialMovilidad in one
     * scenario do not leak into another.
     */
    private static ResultadoAnalisisUnificado resultadoBase() {
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        ConfiguracionUniversoAnalitico cfg = new ConfiguracionUniversoAnalitico();
        cfg.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        cfg.setIncluirTodasFuentesOtras(true);
        cfg.setFamiliasAnalisis(EnumSet.of(
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES,
                FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES));
        r.setConfiguracion(cfg);
        r.setRecorridoCompleto(true);
        return r;
    }

    private static ResultadoCoincidenciaEspacialUnificada coincidencia(String id, boolean historica,
            ReferenciaRegistroAnalitico ref) {
        ResultadoCoincidenciaEspacialUnificada c = new ResultadoCoincidenciaEspacialUnificada();
        c.setIdCoincidencia(id);
        // Fixed keys and entities shared by both coincidences. Of what is added below, only the
        // evidence reference is asserted on.
        c.setClaveA("2611111111");
        c.setClaveB("2612222222");
        c.setEntidadA("2611111111");
        c.setEntidadB("2612222222");
        c.setTipo(TipoCoincidenciaEspacialUnificada.MISMA_CELDA);
        c.setHistorica(historica);
        c.setOcurrencias(1L);
        c.agregarContexto("Misma celda: TEST", 8);
        c.agregarEvidencia(ref, 12);
        return c;
    }

    private static ReferenciaRegistroAnalitico refOtras(long fuente, long registro) {
        ReferenciaRegistroAnalitico r = new ReferenciaRegistroAnalitico();
        // Builds an other-sources reference with no event id, so its visible form is expected to
        // be the O:fuente:registro token.
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(fuente);
        r.setIdRegistroOtraFuente(registro);
        return r;
    }

    private static boolean contieneTitulo(ContenidoReporteAnaliticoUnificado c, String titulo) {
        // Titles are compared exactly, including accents and case.
        return seccion(c, titulo) != null;
    }

    private static ContenidoReporteAnaliticoUnificado.Seccion seccion(
            ContenidoReporteAnaliticoUnificado c, String titulo) {
        for (ContenidoReporteAnaliticoUnificado.Seccion s : c.getSecciones()) {
            if (titulo.equals(s.titulo)) {
                return s;
            }
        }
        return null;
    }

    private static String texto(ContenidoReporteAnaliticoUnificado.Seccion s) {
        StringBuilder b = new StringBuilder();
        // A missing section yields an empty string, so later contains checks fail through
        // verificar instead of throwing NullPointerException.
        if (s == null) {
            return "";
        }
        for (List<String> fila : s.filas) {
            for (String v : fila) {
                // Every cell is followed by '|'; for example, row ["O:7:101", "x"] becomes
                // "O:7:101|x|", and contains then finds a token inside any cell.
                b.append(v).append('|');
            }
        }
        return b.toString();
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            // The AssertionError is constructed and thrown directly, so it fires even with
            // assertions disabled; the scenario's catch turns it into a failure line.
            throw new AssertionError(mensaje);
        }
    }

    private void pasar(String nombre) {
        ok++;
        System.out.println("[ OK ] " + nombre);
    }

    private void fallar(String nombre, Throwable ex) {
        fallos++;
        // Prints the exception's toString, which includes the assertion message but not the stack
        // trace.
        System.out.println("[ FALLO ] " + nombre + " -> " + ex);
    }
}
