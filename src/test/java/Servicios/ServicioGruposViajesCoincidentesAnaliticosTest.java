/*
 * Checks that ServicioGruposViajesCoincidentesAnaliticos turns pairwise trip coincidences into
 * groups only when every pair among the members coincides. The first test runs the whole chain.
 * Synthetic cell observations go through ServicioAnalisisEspacialMovilidadUnificado to extract
 * trips. ServicioCoincidenciasViajesAnaliticos then pairs those trips, and the grouping service
 * receives the pairs with 3 as its second argument. The second test skips the earlier stages: it
 * builds the pairs by hand and registers a territorial signature for each one in
 * CacheFirmasCoincidenciasViajesAnalisis.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.Analisis.ConfiguracionCoincidenciasViajes;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.FirmaTerritorialCoincidenciaViajeAnalitico;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;
import Modelo.Analisis.TipoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.UniversoDatosAnalisis;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServicioGruposViajesCoincidentesAnaliticosTest {

    /**
     * LAT, LON and LUGAR are parallel arrays indexed by stop number j, so they must keep the same
     * length (five) and the same order.
     */
    private static final double[] LAT = {-32.9473, -33.335, -34.095, -34.6037, -34.9214};
    private static final double[] LON = {-60.6394, -60.228, -59.025, -58.3816, -57.9544};
    private static final String[] LUGAR = {"Rosario", "San Nicolás", "Zárate", "Buenos Aires", "La Plata"};

    /** Three lines travel Rosario → La Plata together, a few minutes apart: one corridor group. */
    @Test
    void tresAbonadosQueViajanJuntosFormanUnCorredor() {
        ConfiguracionUniversoAnalitico cfg = new ConfiguracionUniversoAnalitico();
        cfg.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        cfg.setIncluirTodasFuentesOtras(true);
        cfg.setVentanaTemporalMinutos(60);
        List<ObservacionEspacialUnificada> obs = new ArrayList<>();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        long id = 0;
        // Line i starts 8 minutes after line i-1, at offsets 0, 8 and 16 minutes. Every pair of
        // lines is therefore at most 16 minutes apart, well inside the 60-minute window set on
        // both configurations.
        for (int i = 0; i < 3; i++) {
            LocalDateTime inicio = LocalDateTime.of(2026, 3, 2, 7, 0).plusMinutes(8L * i);
            // Each line records one observation per hour at the five places in order. For example,
            // line i=2 at stop j=3 is stamped at the start time plus 16 minutes plus 3 hours.
            for (int j = 0; j < 5; j++) {
                ObservacionEspacialUnificada o = new ObservacionEspacialUnificada();
                o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
                o.setIdFuenteOtra(1L);
                // The id is pre-incremented across both loops, so the fifteen records get the
                // unique ids 1 to 15.
                o.setIdRegistroOtraFuente(++id);
                o.setNumeroA("341800010" + (i + 1));
                o.setFechaHora(f.format(inicio.plusHours(j)));
                // The cell id depends only on the stop, so all three lines report the same cell
                // and coordinates at each stop.
                o.setCelda("722-07-9999-31000" + j);
                o.setLocalidad(LUGAR[j]);
                o.setProvincia("Buenos Aires");
                o.setLatitud(Double.toString(LAT[j]));
                o.setLongitud(Double.toString(LON[j]));
                o.setRadioCobertura("3");
                o.setAzimut("0");
                o.setAperturaHorizontal("360");
                obs.add(o);
            }
        }
        // The three lines were generated one after the other, so sorting by moment interleaves
        // them into a single chronological sequence before the analysis.
        obs.sort(Comparator.comparing(ObservacionEspacialUnificada::getMomento));
        ConfiguracionCoincidenciasViajes cc = new ConfiguracionCoincidenciasViajes();
        cc.setVentanaTemporalMinutos(60);
        cc.setNivelTerritorialMaximo(ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.LOCALIDAD);
        cc.setProximidadKm(5.0d);
        // The trips extracted from the observations feed the coincidence analysis, which uses a
        // 60-minute window, locality as the maximum territorial level and 5 km proximity. Only its
        // list of coincidences is kept.
        List<ResultadoCoincidenciaViajeAnalitico> coincidencias = new ServicioCoincidenciasViajesAnaliticos()
                .analizarUnificados(new ServicioAnalisisEspacialMovilidadUnificado()
                        .analizarObservaciones(cfg, Collections.emptyList(), obs, false, false, true)
                        .getViajes(), cc)
                .getCoincidencias();

        ResultadoGruposViajesCoincidentesAnalitico r =
                new ServicioGruposViajesCoincidentesAnaliticos().analizar(coincidencias, 3);

        // Three lines give three pairs (1-2, 1-3 and 2-3), so one group with 3 entities and 3
        // compatible pairs is expected.
        assertEquals(1, r.getGrupos().size());
        ResultadoGrupoViajesCoincidentesAnalitico g = r.getGrupos().get(0);
        assertEquals(TipoGrupoViajesCoincidentesAnalitico.CORREDOR_MULTIPLE, g.getTipo());
        assertEquals(3, g.getCantidadEntidades());
        assertEquals(3, g.getParesCompatibles());
        assertTrue(g.getId().startsWith("VGRUPO-"));
    }

    /** A-B and B-C share the destination but A-C do not: no group by transitivity. */
    @Test
    void unaCadenaSinElTercerParNoFormaGrupo() {
        // The pair A-C is missing, so a group of three would need a pair that does not exist; the
        // result must be empty even though A-B and B-C share a member.
        List<ResultadoCoincidenciaViajeAnalitico> pares = List.of(par("A", "B"), par("B", "C"));
        assertTrue(new ServicioGruposViajesCoincidentesAnaliticos().analizar(pares, 3).getGrupos().isEmpty());
    }

    /**
     * Builds a destination-convergence pair between entities a and b, with trips "V"+a and "V"+b.
     * Every pair built here registers the same destination key, LOC:D, so the only thing that
     * differs between pairs is the entities.
     */
    private static ResultadoCoincidenciaViajeAnalitico par(String a, String b) {
        ResultadoCoincidenciaViajeAnalitico c = new ResultadoCoincidenciaViajeAnalitico();
        c.setId(a + b);
        c.setTipo(TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO);
        c.setEntidadA(a);
        c.setViajeA("V" + a);
        c.setEntidadB(b);
        c.setViajeB("V" + b);
        CacheFirmasCoincidenciasViajesAnalisis.registrar(c,
                new FirmaTerritorialCoincidenciaViajeAnalitico("", "", "LOC:D", "D"));
        return c;
    }
}
