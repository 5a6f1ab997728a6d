/*
 * Checks that three classes still load and that the position history restores a node's earlier
 * point after one undo.
 */
package Testing.Otros;

import VeldaVik.view.HistorialPosicionesRedRelacionalVisual;

import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.Map;

/** Prueba automatizada del historial para deshacer posiciones. */
public final class Prueba_006_DependenciasAcumulativas_V751 {
    public static void main(String[] args) throws Exception {
        // Comprueba que las clases sigan disponibles.
        Class.forName("VeldaVik.view.HistorialPosicionesRedRelacionalVisual");
        Class.forName("Modelo.Analisis.MovimientoNodoRedRelacionalVisual");
        Class.forName("Modelo.Analisis.MovimientoGrupoNodosRedRelacionalVisual");

        HistorialPosicionesRedRelacionalVisual historial =
                new HistorialPosicionesRedRelacionalVisual(30);
        Map<String, Point> estado = new LinkedHashMap<>();
        estado.put("A", new Point(100, 120));
        // Records the map as it is before the move; the next put replaces the Point rather than
        // mutating it, so the recorded (100,120) stays intact.
        historial.registrarAntesDeCambio(estado);
        estado.put("A", new Point(200, 240));
        // Undo is given the current state, with A at (200,240), and must return a map where A is
        // back at (100,120).
        Map<String, Point> restaurado = historial.deshacer(estado);
        if (restaurado == null || !new Point(100, 120).equals(restaurado.get("A"))) {
            throw new AssertionError("El historial acumulativo no restaura la posición esperada.");
        }
        System.out.println("HF40 PARTE 5C1 - DEPENDENCIAS ACUMULATIVAS: OK");
    }
}
