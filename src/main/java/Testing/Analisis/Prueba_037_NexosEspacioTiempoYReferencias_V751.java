/*
 * Runs ten regression checks on the network built by ServicioRedMultirrelacionalUnificada from a
 * plain main method. Each check uses the helper builders to assemble an analysis result from
 * historical coincidences, spatio-temporal coincidences and direct relations. It builds the
 * network and finds a nexus or edge by its unordered key pair. It then asserts counts and the
 * exact reference queries attached to that nexus. A failure throws AssertionError from verificar
 * or a lookup, which aborts the run, so the closing summary line prints only when every check
 * passed.
 */
package Testing.Analisis;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoEntidadObservadaUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoMatrizRelacionalUnificada;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.TipoVinculoRedUnificada;

import Servicios.ServicioFundamentoRedRelacional;
import Servicios.ServicioRedMultirrelacionalUnificada;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pruebas de regresión de los nexos de la red multirrelacional: las
 * coincidencias históricas y las espacio-temporales se cuentan por separado
 * y cada nexo conserva las consultas exactas que lo respaldan.
 */
public final class Prueba_037_NexosEspacioTiempoYReferencias_V751 {
    /**
     * Count of checks that finished without throwing; it is incremented as the last step of each
     * check, so it reaches 10 only when all ten calls in ejecutar succeeded.
     */
    private int pruebas;

    public static void main(String[] args) {
        new Prueba_037_NexosEspacioTiempoYReferencias_V751().ejecutar();
    }

    /**
     * The checks share no state except the counter, so their order only decides which failure is
     * reported first.
     */
    private void ejecutar() {
        historicaSinTemporal();
        espacioTemporalSinHistorica();
        ambosSinDobleConteo();
        coberturaHistorica();
        matrizNoInventaTemporal();
        relacionDirectaExacta();
        referenciasEspacialesExactas();
        contactoComunConAmbosExtremos();
        parInvertidoSinAristaDuplicada();
        documentoRedConFundamentoEspacioTemporal();
        // The literal 10 matches the ten calls above and has to be kept in step with them.
        System.out.println("HF15NE: OK " + pruebas + "/10 pruebas de regresión.");
    }

    /**
     * Builds a coincidence whose keys and entity names are the same strings a and b. misma selects
     * MISMA_CELDA, otherwise COBERTURAS_SUPERPUESTAS, and historica marks which family it belongs
     * to.
     */
    private ResultadoCoincidenciaEspacialUnificada coincidencia(String a,
            String b, boolean historica, boolean misma, long ocurrencias) {
        ResultadoCoincidenciaEspacialUnificada r = new ResultadoCoincidenciaEspacialUnificada();
        r.setClaveA(a);
        r.setClaveB(b);
        r.setEntidadA(a);
        r.setEntidadB(b);
        r.setOcurrencias(ocurrencias);
        r.setTipo(misma ? TipoCoincidenciaEspacialUnificada.MISMA_CELDA
                : TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS);
        r.setHistorica(historica);
        // The exact query reads r.getTipo(), so setTipo must stay before this call or the query
        // would carry no type; the case and period values are fixed for every test.
        ContextoConsultaReferenciasResultadoAnalitico.asociar(r,
                ConsultaReferenciasContextualesAnaliticas.coincidenciaEspacialExacta(
                        "Caso", "prueba", a, b, r.getTipo(), historica,
                        null, null));
        return r;
    }

    /**
     * No reference query is attached here, so any query later found on a nexus built only from
     * direct relations was produced by the network service.
     */
    private ResultadoRelacionDirectaUnificada directa(String a, String b,
            long registros) {
        ResultadoRelacionDirectaUnificada r = new ResultadoRelacionDirectaUnificada();
        r.setClaveA(a);
        r.setClaveB(b);
        r.setEntidadA(a);
        r.setEntidadB(b);
        r.setRegistros(registros);
        return r;
    }

    /**
     * Wraps the inputs in an otherwise empty analysis result. Historical coincidences go to the
     * historical list, temporales to the plain coincidence list, and the varargs become the
     * direct-relation list, empty when none are passed. No entity records are set.
     */
    private ResultadoRedMultirrelacionalUnificada construir(
            List<ResultadoCoincidenciaEspacialUnificada> historicas,
            List<ResultadoCoincidenciaEspacialUnificada> temporales,
            ResultadoRelacionDirectaUnificada... directas) {
        ResultadoAnalisisUnificado u = new ResultadoAnalisisUnificado();
        ResultadoEspacialMovilidadUnificado e =
                new ResultadoEspacialMovilidadUnificado();
        e.setCoincidenciasEspacialesHistoricas(historicas);
        e.setCoincidencias(temporales);
        u.setEspacialMovilidad(e);
        ResultadoRelacionalUnificado r = new ResultadoRelacionalUnificado();
        r.setRelacionesDirectas(Arrays.asList(directas));
        u.setRelacional(r);
        return new ServicioRedMultirrelacionalUnificada().construir(u);
    }

    /**
     * Matches the pair in either stored order, so checks do not depend on how the service orients
     * keys; an absent pair fails with the pair named in the message.
     */
    private ResultadoNexoMultirrelacionalUnificado par(
            ResultadoRedMultirrelacionalUnificada red, String a, String b) {
        for (ResultadoNexoMultirrelacionalUnificado n : red.getNexos()) {
            if ((n.getClaveA().equals(a) && n.getClaveB().equals(b))
                    || (n.getClaveA().equals(b) && n.getClaveB().equals(a)))
                return n;
        }
        throw new AssertionError("No existe el nexo " + a + "/" + b);
    }

    /**
     * Same unordered lookup as par, applied to the edges instead of the nexus list.
     */
    private AristaRedAnaliticaUnificada arista(
            ResultadoRedMultirrelacionalUnificada red, String a, String b) {
        for (AristaRedAnaliticaUnificada x : red.getAristas()) {
            if ((x.getClaveA().equals(a) && x.getClaveB().equals(b))
                    || (x.getClaveA().equals(b) && x.getClaveB().equals(a)))
                return x;
        }
        throw new AssertionError("No existe arista");
    }

    private void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }

    /**
     * One historical same-cell coincidence with 2 occurrences must yield 2 common cells and 0
     * spatio-temporal coincidences.
     */
    private void historicaSinTemporal() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.singletonList(
                        coincidencia("A", "B", true, true, 2)),
                Collections.emptyList());
        ResultadoNexoMultirrelacionalUnificado nexo = par(red, "A", "B");
        verificar(nexo.getCeldasComunes() == 2
                        && nexo.getCoincidenciasEspacioTemporales() == 0,
                "Un contexto histórico no puede ser espacio-temporal");
        pruebas++;
    }

    /**
     * Mirror case: 3 non-historical occurrences must give 3 spatio-temporal coincidences on the
     * nexus and 3 in the edge's COINCIDENCIA_ESPACIO_TEMPORAL count, with 0 common cells.
     */
    private void espacioTemporalSinHistorica() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.emptyList(),
                Collections.singletonList(
                        coincidencia("A", "B", false, true, 3)));
        ResultadoNexoMultirrelacionalUnificado nexo = par(red, "A", "B");
        verificar(nexo.getCeldasComunes() == 0
                        && nexo.getCoincidenciasEspacioTemporales() == 3
                        && arista(red, "A", "B").getCantidad(
                                TipoVinculoRedUnificada.COINCIDENCIA_ESPACIO_TEMPORAL) == 3,
                "Los episodios espacio-temporales deben tener categoría propia");
        pruebas++;
    }

    /**
     * Both families for one pair, historical 2 and temporal 3, must stay 2 and 3 in their own
     * fields; adding them would wrongly give 5.
     */
    private void ambosSinDobleConteo() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.singletonList(
                        coincidencia("A", "B", true, true, 2)),
                Collections.singletonList(
                        coincidencia("A", "B", false, true, 3)));
        ResultadoNexoMultirrelacionalUnificado nexo = par(red, "A", "B");
        verificar(nexo.getCeldasComunes() == 2
                        && nexo.getCoincidenciasEspacioTemporales() == 3,
                "No deben sumarse dos familias para fabricar un valor temporal 5");
        pruebas++;
    }

    /**
     * A historical coincidence of type COBERTURAS_SUPERPUESTAS with 4 occurrences must produce
     * exactly one edge. That edge must count 4 under COBERTURA_SUPERPUESTA and 0 under
     * COINCIDENCIA_ESPACIO_TEMPORAL.
     */
    private void coberturaHistorica() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.singletonList(
                        coincidencia("A", "B", true, false, 4)),
                Collections.emptyList());
        verificar(red.getAristasTotales() == 1
                        && arista(red, "A", "B").getCantidad(
                                TipoVinculoRedUnificada.COBERTURA_SUPERPUESTA) == 4
                        && arista(red, "A", "B").getCantidad(
                                TipoVinculoRedUnificada.COINCIDENCIA_ESPACIO_TEMPORAL) == 0,
                "La cobertura histórica no es la misma celda ni proximidad temporal");
        pruebas++;
    }

    /**
     * The matrix must report COINCIDENCIAS_TEMPORALES as unavailable while
     * COINCIDENCIAS_ESPACIO_TEMPORALES is available. Its cell for A and B must hold only the 3
     * temporal occurrences.
     */
    private void matrizNoInventaTemporal() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.singletonList(
                        coincidencia("A", "B", true, true, 2)),
                Collections.singletonList(
                        coincidencia("A", "B", false, true, 3)));
        ResultadoMatrizRelacionalUnificada mat = red.getMatriz();
        verificar(!mat.isDisponible(MetricaMatrizRelacional.COINCIDENCIAS_TEMPORALES)
                        && mat.isDisponible(MetricaMatrizRelacional.COINCIDENCIAS_ESPACIO_TEMPORALES),
                "La métrica temporal independiente debe mostrarse como no disponible");
        // Cells are addressed by the position of each key in getClaves(); indexOf gives -1 for a
        // missing key, and the short-circuit below rejects that before get is reached.
        int ia = mat.getClaves().indexOf("A"), ib = mat.getClaves().indexOf("B");
        verificar(ia >= 0 && ib >= 0 && mat.get(
                        MetricaMatrizRelacional.COINCIDENCIAS_ESPACIO_TEMPORALES, ia, ib) == 3,
                "La matriz debe conservar exclusivamente la coincidencia real");
        pruebas++;
    }

    /**
     * One direct relation of 2 records; the nexus must carry a UNION_EXACTA query wrapping exactly
     * one PAR_DIRECTO subquery.
     */
    private void relacionDirectaExacta() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.emptyList(), Collections.emptyList(),
                directa("A", "B", 2));
        ConsultaReferenciasContextualesAnaliticas c =
                ContextoConsultaReferenciasResultadoAnalitico.obtener(
                        par(red, "A", "B"));
        // Testing c != null first makes a missing query fail with this message rather than a
        // NullPointerException on getTipo.
        verificar(c != null
                        && c.getTipo() == ConsultaReferenciasContextualesAnaliticas.Tipo.UNION_EXACTA
                        && c.getSubconsultas().size() == 1
                        && c.getSubconsultas().get(0).getTipo()
                                == ConsultaReferenciasContextualesAnaliticas.Tipo.PAR_DIRECTO,
                "Un contacto directo debe auditar el par exacto y no el período completo");
        pruebas++;
    }

    /**
     * With both families present, the nexus query must hold two subqueries, both
     * COINCIDENCIA_ESPACIAL_EXACTA. Their secondary values must differ, which is what tells the
     * historical query from the temporal one.
     */
    private void referenciasEspacialesExactas() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.singletonList(
                        coincidencia("A", "B", true, true, 2)),
                Collections.singletonList(
                        coincidencia("A", "B", false, true, 3)));
        ConsultaReferenciasContextualesAnaliticas c =
                ContextoConsultaReferenciasResultadoAnalitico.obtener(
                        par(red, "A", "B"));
        verificar(c != null && c.getSubconsultas().size() == 2,
                "Faltan los dos fundamentos exactos");
        for (ConsultaReferenciasContextualesAnaliticas s : c.getSubconsultas()) {
            verificar(s.getTipo()
                            == ConsultaReferenciasContextualesAnaliticas.Tipo.COINCIDENCIA_ESPACIAL_EXACTA,
                    "Un nexo espacial no puede respaldarse con ENTIDADES_PERIODO");
        }
        // Indices 0 and 1 are valid only because the size check above already required exactly two
        // subqueries.
        verificar(!c.getSubconsultas().get(0).getValorSecundario().equals(
                        c.getSubconsultas().get(1).getValorSecundario()),
                "La consulta histórica y la temporal requieren discriminador diferente");
        pruebas++;
    }

    /**
     * Direct relations form a triangle A-B, A-C, B-C, so for pair A-B the single common contact is
     * C. The nexus must report 1 common contact and a query of exactly two subqueries. One of them
     * must be a CONTACTO_ENTIDADES query with value C and secondary value A|B.
     */
    private void contactoComunConAmbosExtremos() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.emptyList(), Collections.emptyList(),
                directa("A", "B", 1), directa("A", "C", 1),
                directa("B", "C", 1));
        ResultadoNexoMultirrelacionalUnificado nexo = par(red, "A", "B");
        ConsultaReferenciasContextualesAnaliticas c =
                ContextoConsultaReferenciasResultadoAnalitico.obtener(nexo);
        verificar(nexo.getContactosComunes() == 1
                        && c.getSubconsultas().size() == 2,
                "El contacto común necesita referencias de los dos extremos y no duplicados");
        verificar(c.getSubconsultas().stream()
                        .anyMatch(x -> x.getTipo()
                                        == ConsultaReferenciasContextualesAnaliticas.Tipo.CONTACTO_ENTIDADES
                                && x.getValor().equals("C")
                                && x.getValorSecundario().equals("A|B")),
                "La consulta del contacto debe exigir ambas entidades del par");
        pruebas++;
    }

    /**
     * Builds the analysis result by hand instead of through construir, so it can include entity
     * records for A and B with 5 appearances each. It must also store the network on the result
     * before ServicioFundamentoRedRelacional exports it.
     */
    private void documentoRedConFundamentoEspacioTemporal() {
        ResultadoCoincidenciaEspacialUnificada co =
                coincidencia("A", "B", false, true, 3);
        ResultadoAnalisisUnificado u = new ResultadoAnalisisUnificado();
        ResultadoEspacialMovilidadUnificado e =
                new ResultadoEspacialMovilidadUnificado();
        e.setCoincidencias(Collections.singletonList(co));
        u.setEspacialMovilidad(e);
        ResultadoRelacionalUnificado r = new ResultadoRelacionalUnificado();
        ResultadoEntidadObservadaUnificada a =
                new ResultadoEntidadObservadaUnificada();
        a.setClaveNormalizada("A");
        a.setNumeroVisible("A");
        a.setApariciones(5L);
        ResultadoEntidadObservadaUnificada b =
                new ResultadoEntidadObservadaUnificada();
        b.setClaveNormalizada("B");
        b.setNumeroVisible("B");
        b.setApariciones(5L);
        r.setEntidades(Arrays.asList(a, b));
        u.setRelacional(r);
        // construir reads u before the network is stored into it, and construirUnificado then
        // takes the network from that same result, so this assignment must precede the export.
        u.setRedMultirrelacional(new ServicioRedMultirrelacionalUnificada()
                .construir(u));
        DocumentoFundamentoRedRelacional doc =
                new ServicioFundamentoRedRelacional().construirUnificado(
                        "HF15NE", "PRUEBA", u, null);
        // A single spatio-temporal edge must give exactly one fundamental row, and the document
        // must report its references as complete.
        verificar(doc.getCantidadFundamentos() == 1
                        && doc.isReferenciasCompletas(),
                "La exportación de la red debe admitir la nueva arista espacio-temporal");
        DocumentoFundamentoRedRelacional.FilaFundamento f =
                doc.getFundamentos().get(0);
        // The exported row's exhaustive queries must be exactly the one
        // COINCIDENCIA_ESPACIAL_EXACTA query attached when the coincidence was built.
        verificar(doc.getConsultasExhaustivas(f).size() == 1
                        && doc.getConsultasExhaustivas(f).get(0).getTipo()
                                == ConsultaReferenciasContextualesAnaliticas.Tipo.COINCIDENCIA_ESPACIAL_EXACTA,
                "La exportación debe preservar la consulta exacta del episodio");
        pruebas++;
    }

    /**
     * A historical coincidence stored as B/A and a temporal one stored as A/B must merge into one
     * edge and one nexus, so pair order is not part of edge identity.
     */
    private void parInvertidoSinAristaDuplicada() {
        ResultadoRedMultirrelacionalUnificada red = construir(
                Collections.singletonList(
                        coincidencia("B", "A", true, true, 2)),
                Collections.singletonList(
                        coincidencia("A", "B", false, true, 3)));
        verificar(red.getAristasTotales() == 1 && red.getNexos().size() == 1,
                "Un mismo par invertido no debe crear dos aristas");
        pruebas++;
    }
}
