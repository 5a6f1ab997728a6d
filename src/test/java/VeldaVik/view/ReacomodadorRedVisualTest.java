/*
 * Runs the visual network re-layout on two nodes 300 px apart joined by one edge, then checks that
 * the returned positions keep them between 50 and 1000 px apart, so neither collapses onto the
 * other nor drifts far off.
 */
package VeldaVik.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Reacomodo de la red visual: dos nodos enlazados a distancia habitual. */
class ReacomodadorRedVisualTest {

    @Test
    void nodosEnlazadosLejanosQuedanEnElLienzo() {
        List<RegionNodoRedRelacionalVisual> nodos = Arrays.asList(
                new RegionNodoRedRelacionalVisual("A", "A", null, 3, 1, 300, 300, 20),
                new RegionNodoRedRelacionalVisual("B", "B", null, 3, 1, 600, 300, 20));
        // The list ends in a null entry, so redistribuir has to get past a missing edge without
        // failing.
        List<RegionAristaRedRelacionalVisual> aristas = Arrays.asList(
                new RegionAristaRedRelacionalVisual("A", "B", "A", "B", null, 3, 2, 1, "", 300, 300, 450, 300, 600, 300),
                null);

        Map<String, ReacomodadorRedVisual.PosicionVisual> salida = new ReacomodadorRedVisual().redistribuir(nodos, aristas);

        // Both keys must be in the returned map, or get() gives null and the test fails before the
        // distance check.
        double d = Math.hypot(salida.get("A").getX() - salida.get("B").getX(), salida.get("A").getY() - salida.get("B").getY());
        assertTrue(d > 50 && d < 1000, "distancia entre A y B: " + d);
    }
}
