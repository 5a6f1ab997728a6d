/*
 * Builds a unified result by hand: two entities A and B, one direct relation of 4 records, and one
 * temporal coincidence that has an exact temporal query registered through the context registry.
 * It builds the multirelational network from that result and checks that the first edge keeps
 * exactly one exact query for each of the two link types, with the temporal query's type
 * unchanged. The network is then stored on the result, and a foundation document is built from it.
 * The document must demand exhaustive resolution, list at least two foundations, give every
 * foundation row a non-empty query set and report complete references.
 */
package Testing.Analisis;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEntreEntidadesUnificada;
import Modelo.Analisis.ResultadoEntidadObservadaUnificada;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.TipoVinculoRedUnificada;

import Servicios.ServicioFundamentoRedRelacional;
import Servicios.ServicioRedMultirrelacionalUnificada;

import java.util.Arrays;
import java.util.Collections;

public final class Prueba_041_R4_PaqueteRedConsultasForense_V751 {

    /**
     * Counts the checks that passed; the first failing check throws, so a printed count always
     * means every check passed.
     */
    private int verificaciones;

    public static void main(String[] args) {
        new Prueba_041_R4_PaqueteRedConsultasForense_V751().ejecutar();
    }

    private void check(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
        verificaciones++;
    }

    /**
     * Uses one string as the key, the visible number and the label, so the relation and
     * coincidence below can point to the entity by "A" or "B" alone.
     */
    private ResultadoEntidadObservadaUnificada entidad(String id) {
        ResultadoEntidadObservadaUnificada e =
            new ResultadoEntidadObservadaUnificada();
        e.setClaveNormalizada(id);
        e.setNumeroVisible(id);
        e.setEtiquetaVisible(id);
        e.setApariciones(10L);
        return e;
    }

    private void ejecutar() {
        ResultadoAnalisisUnificado resultado =
            new ResultadoAnalisisUnificado();
        ResultadoRelacionalUnificado relacional =
            new ResultadoRelacionalUnificado();
        relacional.setEntidades(Arrays.asList(
            entidad("A"), entidad("B")));
        ResultadoRelacionDirectaUnificada directa =
            new ResultadoRelacionDirectaUnificada();
        directa.setClaveA("A");
        directa.setClaveB("B");
        directa.setEntidadA("A");
        directa.setEntidadB("B");
        directa.setRegistros(4L);
        relacional.setRelacionesDirectas(Collections.singletonList(directa));
        resultado.setRelacional(relacional);

        ResultadoCoincidenciaEntreEntidadesUnificada temporal =
            new ResultadoCoincidenciaEntreEntidadesUnificada(
                "A", "B", "A", "B", 3L, 10L, null, null,
                Collections.emptyList());
        // The exact temporal query is registered against this coincidence object before the
        // network is built; the edge checks later expect exactly one temporal query of this type.
        ContextoConsultaReferenciasResultadoAnalitico.asociar(
            temporal,
            ConsultaReferenciasContextualesAnaliticas
                .coincidenciaEntidadesTemporalExacta(
                "Temporal", "3 episodios", "A", "B", 120L));
        ResultadoActividadTemporalUnificada actividad =
            new ResultadoActividadTemporalUnificada();
        actividad.setCoincidenciasEntreEntidades(
            Collections.singletonList(temporal));
        actividad.setCoincidenciasEntreEntidadesCalculadas(true);
        resultado.setActividadTemporalCruzada(actividad);

        ResultadoRedMultirrelacionalUnificada red =
            new ServicioRedMultirrelacionalUnificada().construir(resultado);
        // The network is stored on the result before the document is built, so the document
        // builder receives a result that already contains it.
        resultado.setRedMultirrelacional(red);
        check(!red.getAristas().isEmpty(), "Debe existir la arista A-B.");
        // Only the first edge is examined; both links join the same pair A and B, so that edge
        // must carry the direct and the temporal query.
        AristaRedAnaliticaUnificada arista = red.getAristas().get(0);
        check(arista.getConsultasExactas(
                TipoVinculoRedUnificada.COMUNICACION_DIRECTA).size() == 1,
                "Se perdio la consulta directa al materializar la arista.");
        check(arista.getConsultasExactas(
                TipoVinculoRedUnificada.COINCIDENCIA_TEMPORAL).size() == 1,
                "Se perdio la consulta temporal al materializar la arista.");
        check(arista.getConsultasExactas(
                TipoVinculoRedUnificada.COINCIDENCIA_TEMPORAL).get(0)
                .getTipo() == ConsultaReferenciasContextualesAnaliticas.Tipo
                .COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA,
                "Se cambio el tipo de consulta temporal.");

        DocumentoFundamentoRedRelacional doc =
            new ServicioFundamentoRedRelacional().construirUnificado(
                "R4_TEST", "GENERAL", resultado,
                new ConfiguracionRedRelacionalVisual());
        check(doc.requiereResolucionExhaustiva(),
            "Un resultado unificado exige prueba documental exacta.");
        check(doc.getFundamentos().size() >= 2,
            "Se perdieron los fundamentos de la RED.");
        // Every foundation row must resolve to at least one exhaustive query; the message names
        // the first row that has none.
        for (DocumentoFundamentoRedRelacional.FilaFundamento f
                : doc.getFundamentos()) {
            check(!doc.getConsultasExhaustivas(f).isEmpty(),
                "Fundamento sin consulta exacta: " + f.getFundamento());
        }
        check(doc.isReferenciasCompletas(),
            "El documento perdio el plan exacto de consultas.");
        System.out.println("R4 RED: OK " + verificaciones
            + " verificaciones.");
    }
}
