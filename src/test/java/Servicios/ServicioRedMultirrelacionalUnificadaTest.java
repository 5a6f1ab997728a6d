/*
 * Checks the relational network built from a unified analysis: its nodes, its edges by link type,
 * the counters for each pair and the relation matrix. The first test goes through
 * ServicioAnalisisUnificado with four call records from one source. The second calls
 * ServicioRedMultirrelacionalUnificada.construir directly on a hand-built spatial result, so no
 * records are involved.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoMatrizRelacionalUnificada;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.TipoVinculoRedUnificada;
import Modelo.Analisis.UniversoDatosAnalisis;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServicioRedMultirrelacionalUnificadaTest {

    /**
     * 1111 calls 2222 twice and 3333 once, and 2222 calls 3333: the analysis builds the network
     * with direct edges and the common contacts of each pair.
     */
    @Test
    void elAnalisisUnificadoConstruyeLaRedConDirectasYContactosComunes() {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        // Source 7 matches the idFuenteOtra that otra() sets on every record.
        c.agregarIdFuenteOtra(7L);
        // There are four calls: 1111 to 2222 twice, 1111 to 3333, and 2222 to 3333. That makes
        // three numbers and three distinct pairs, hence 3 nodes and 3 edges.
        ResultadoAnalisisUnificado r = new ServicioAnalisisUnificado().analizarRegistros(c, Collections.emptyList(),
                List.of(otra(1, "1111111111", "2222222222"), otra(2, "1111111111", "2222222222"),
                        otra(3, "1111111111", "3333333333"), otra(4, "2222222222", "3333333333")));

        ResultadoRedMultirrelacionalUnificada red = r.getRedMultirrelacional();
        assertEquals(3, red.getNodos().size());
        assertEquals(3L, red.getAristasTotales());
        // Node keys are the numbers with the prefix "AR:". The arista helper matches key order
        // exactly, so the test relies on 1111 being stored as claveA.
        AristaRedAnaliticaUnificada ab = arista(red, "AR:1111111111", "AR:2222222222");
        assertEquals(2L, ab.getCantidad(TipoVinculoRedUnificada.COMUNICACION_DIRECTA));
        // The exact query behind the direct-communication edge is of type PAR_DIRECTO.
        assertEquals(ConsultaReferenciasContextualesAnaliticas.Tipo.PAR_DIRECTO,
                ab.getConsultasExactas(TipoVinculoRedUnificada.COMUNICACION_DIRECTA).get(0).getTipo());
        // For the pair 1111-3333 there is one direct call, and 2222 is their one common contact,
        // since 1111 calls 2222 and 2222 calls 3333.
        ResultadoNexoMultirrelacionalUnificado nexo = red.getNexos().stream()
                .filter(n -> n.getClaveA().equals("AR:1111111111") && n.getClaveB().equals("AR:3333333333"))
                .findFirst().orElseThrow();
        assertEquals(1L, nexo.getDirectas());
        assertEquals(1L, nexo.getContactosComunes());
        ResultadoMatrizRelacionalUnificada m = red.getMatriz();
        int a = m.getClaves().indexOf("AR:1111111111");
        int b = m.getClaves().indexOf("AR:2222222222");
        // Reading row b and column a, the reverse of the edge order, still gives 2 direct
        // communications for this pair.
        assertEquals(2L, m.get(MetricaMatrizRelacional.COMUNICACIONES_DIRECTAS, b, a));
        // The analysis has no spatial data, so the temporal-coincidences metric is marked
        // unavailable instead of being zero.
        assertFalse(m.isDisponible(MetricaMatrizRelacional.COINCIDENCIAS_TEMPORALES));
    }

    /** Historic shared cells and space-time episodes of one pair stay in separate counters. */
    @Test
    void celdasHistoricasYEpisodiosEspacioTemporalesNoSeSuman() {
        ResultadoEspacialMovilidadUnificado e = new ResultadoEspacialMovilidadUnificado();
        // The historic coincidence uses keys B,A and the episodes use A,B. Both still fall into
        // one nexus, so the pair is merged whatever its order.
        e.setCoincidenciasEspacialesHistoricas(List.of(coincidencia("B", "A", true, 2)));
        e.setCoincidencias(List.of(coincidencia("A", "B", false, 3)));
        ResultadoAnalisisUnificado u = new ResultadoAnalisisUnificado();
        u.setEspacialMovilidad(e);

        ResultadoRedMultirrelacionalUnificada red = new ServicioRedMultirrelacionalUnificada().construir(u);

        assertEquals(1, red.getNexos().size());
        // The 2 historic shared cells and the 3 space-time episodes stay apart instead of adding
        // up to 5.
        assertEquals(2L, red.getNexos().get(0).getCeldasComunes());
        assertEquals(3L, red.getNexos().get(0).getCoincidenciasEspacioTemporales());
        // The MISMA_CELDA edge counts only the 2 historic cells, not the episodes.
        assertEquals(2L, arista(red, "A", "B").getCantidad(TipoVinculoRedUnificada.MISMA_CELDA));
    }

    private static AristaRedAnaliticaUnificada arista(ResultadoRedMultirrelacionalUnificada red, String a, String b) {
        return red.getAristas().stream().filter(x -> x.getClaveA().equals(a) && x.getClaveB().equals(b))
                .findFirst().orElseThrow();
    }

    /**
     * Builds a same-cell coincidence whose keys and entity names are the same text, with n
     * occurrences and the historic flag as given.
     */
    private static ResultadoCoincidenciaEspacialUnificada coincidencia(String a, String b, boolean historica, long n) {
        ResultadoCoincidenciaEspacialUnificada r = new ResultadoCoincidenciaEspacialUnificada();
        r.setClaveA(a);
        r.setClaveB(b);
        r.setEntidadA(a);
        r.setEntidadB(b);
        r.setTipo(TipoCoincidenciaEspacialUnificada.MISMA_CELDA);
        r.setHistorica(historica);
        r.setOcurrencias(n);
        return r;
    }

    private static RegistroAnaliticoUnificado otra(long id, String a, String b) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(7L);
        r.setIdRegistroOtraFuente(id);
        // The minute is the digit of the id: ids 1 to 4 give 10:01 to 10:04. An id of 10 or more
        // would produce a malformed time.
        r.setFechaHora("12/09/2026 10:0" + id + ":00");
        r.setNumeroA(a);
        r.setNumeroB(b);
        r.setTipoTrafico("LLAMADA");
        return r;
    }
}
