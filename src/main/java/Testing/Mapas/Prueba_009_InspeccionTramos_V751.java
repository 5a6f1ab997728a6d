/*
 * Headless check of route inspection in PanelImagenZoomable. Four nodes A to D and four edges are
 * loaded into the panel, including two parallel B–C edges of different types. Two simulated
 * Ctrl+right clicks set a route, and the actions red.tramoSiguiente and red.tramoAnterior step
 * through its segments. Two property-change listeners copy the status text and the active segment
 * into atomic holders, which the assertions read after each step. Segment stepping is only tested
 * after the route exists, and a last click on C is expected to clear the active segment.
 */
package Testing.Mapas;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;

/** Valida inspeccion tramo a tramo, incluyendo la preferencia entre relaciones paralelas. */
public final class Prueba_009_InspeccionTramos_V751 {
    private Prueba_009_InspeccionTramos_V751() {}

    public static void main(String[] args) {
        // Set before any Swing component is created, so the panel can be built without a display.
        System.setProperty("java.awt.headless", "true");
        List<RegionNodoRedRelacionalVisual> nodos = Arrays.asList(
                nodo("A", 20, 40), nodo("B", 90, 35), nodo("C", 160, 55), nodo("D", 230, 40));
        List<RegionAristaRedRelacionalVisual> aristas = new ArrayList<>();
        // Edge endpoints reuse the node coordinates, so clicks at node centres land on nodes, and
        // each route leg matches an edge.
        aristas.add(arista("A", "B", RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA, 4, 0, 20, 40, 90, 35));
        aristas.add(arista("B", "C", RedRelacionalIntegradaVisual.TipoArista.NEXO, 0, 0, 90, 35, 160, 55));
        // Parallel to the NEXO edge above; its 3 outgoing and 5 incoming counts are what the
        // status text must show per direction.
        aristas.add(arista("B", "C", RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA, 3, 5, 90, 35, 160, 55));
        aristas.add(arista("C", "D", RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA, 2, 0, 160, 55, 230, 40));
        PanelImagenZoomable visor = new PanelImagenZoomable();
        visor.setRegionesNodos(nodos);
        visor.setRegionesAristas(aristas);
        AtomicReference<String> estado = new AtomicReference<>("");
        AtomicReference<RegionAristaRedRelacionalVisual> tramo = new AtomicReference<>();
        AtomicInteger cambiosTramo = new AtomicInteger();
        visor.addPropertyChangeListener("rutaRedRelacionalVisual", evento ->
                estado.set(evento.getNewValue() == null ? "" : String.valueOf(evento.getNewValue())));
        visor.addPropertyChangeListener("tramoRutaRedRelacionalVisual", evento -> {
            tramo.set(evento.getNewValue() instanceof RegionAristaRedRelacionalVisual
                    ? (RegionAristaRedRelacionalVisual) evento.getNewValue() : null);
            // Counts every segment event, including those that set null.
            cambiosTramo.incrementAndGet();
        });

        // Ctrl+right click on A, then on D, defines the endpoints; the expected status shows the
        // full path, with ↔ marking B–C as bidirectional.
        ctrlClickDerecho(visor, 20, 40);
        ctrlClickDerecho(visor, 230, 40);
        exigir(estado.get().contains("A → B ↔ C → D"), "Debe conservar la ruta completa A-B-C-D: " + estado.get());
        exigir(tramo.get() == null, "Crear la ruta no debe sincronizar automáticamente una tabla");

        Action siguiente = visor.getActionMap().get("red.tramoSiguiente");
        Action anterior = visor.getActionMap().get("red.tramoAnterior");
        exigir(siguiente != null && anterior != null, "Deben existir acciones T y Shift+T");
        // The actions are invoked directly with a null event, not through key bindings.
        siguiente.actionPerformed(null);
        exigir(tramo.get() != null && conecta(tramo.get(), "A", "B"), "T debe activar el primer tramo A-B");
        exigir(estado.get().contains("Tramo 1 de 3: A → B"), "El estado debe identificar el primer tramo: " + estado.get());
        siguiente.actionPerformed(null);
        exigir(tramo.get() != null && conecta(tramo.get(), "B", "C"), "Segundo T debe activar B-C");
        exigir(tramo.get().getTipo() == RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA,
                "Con relaciones paralelas debe preferir la comunicación directa para sincronizar tabla");
        exigir(estado.get().contains("Tramo 2 de 3: B ↔ C"), "Debe conservar bidireccionalidad y conteos del segundo tramo: " + estado.get());
        exigir(estado.get().contains("B→C: 3") && estado.get().contains("C→B: 5"), "Debe mostrar conteos separados por sentido");
        anterior.actionPerformed(null);
        exigir(tramo.get() != null && conecta(tramo.get(), "A", "B"), "Shift+T debe volver al tramo anterior");
        ctrlClickDerecho(visor, 160, 55);
        exigir(tramo.get() == null, "Cambiar extremos debe limpiar el tramo sincronizado anterior");
        // At least four events: two forward steps, one step back and the clearing click.
        exigir(cambiosTramo.get() >= 4, "Debe haber eventos de avance/retroceso y limpieza de tramo");
        System.out.println("HF40 PARTE 4S - INSPECCION TRAMO POR TRAMO: OK");
        System.out.println(estado.get());
    }

    /**
     * Order-insensitive, because an edge may store its endpoints in either direction.
     */
    private static boolean conecta(RegionAristaRedRelacionalVisual a, String x, String y) {
        return (x.equals(a.getClaveA()) && y.equals(a.getClaveB()))
                || (x.equals(a.getClaveB()) && y.equals(a.getClaveA()));
    }
    private static void ctrlClickDerecho(PanelImagenZoomable visor, int x, int y) {
        // Delivered straight to the registered mouse listeners instead of via the event queue, so
        // handling is synchronous and the assertions can follow at once.
        MouseEvent evento = new MouseEvent(visor, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON3);
        for (MouseListener listener : visor.getMouseListeners()) listener.mouseClicked(evento);
    }
    private static RegionNodoRedRelacionalVisual nodo(String clave, int x, int y) {
        return new RegionNodoRedRelacionalVisual(clave, clave, RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 1, 2, x, y, 14);
    }
    private static RegionAristaRedRelacionalVisual arista(String a, String b, RedRelacionalIntegradaVisual.TipoArista tipo, int salientes, int entrantes, double x1, double y1, double x2, double y2) {
        // The total passed is outgoing plus incoming; the middle coordinate pair is the midpoint
        // raised by 7 px, for A–B (55, 30.5).
        return new RegionAristaRedRelacionalVisual(a, b, a, b, tipo, salientes + entrantes, salientes, entrantes,
                "", x1, y1, (x1 + x2) / 2.0, (y1 + y2) / 2.0 - 7.0, x2, y2);
    }
    private static void exigir(boolean condicion, String mensaje) { if (!condicion) throw new AssertionError(mensaje); }
}
