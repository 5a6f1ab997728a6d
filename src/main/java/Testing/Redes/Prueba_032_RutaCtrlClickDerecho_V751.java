/*
 * Runs a headless, self-checking scenario for route picking on PanelImagenZoomable: five node
 * regions and four edges form the chain A-B-C-D with a side branch B-E, and synthetic clicks are
 * handed straight to the panel's mouse listeners. Ctrl with the secondary button picks route
 * endpoints, and the route text is captured from the "rutaRedRelacionalVisual" property change,
 * while plain left clicks are counted through the node-selection listener. resolverAristasFoco is
 * called by reflection to count focused edges, a second panel checks that an ordinary two-node
 * selection yields no route, and the "red.limpiarSeleccion" action must clear the route.
 * CalculadorRutaRedRelacional is then run directly on the same edges.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.CalculadorRutaRedRelacional;
import VeldaVik.view.PanelImagenZoomable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;

/**
 * Verifica HF40 PARTE 4Q: la ruta A → B ↔ C → D se construye con Ctrl y botón secundario,
 * el clic izquierdo conserva el detalle histórico y Esc limpia la ruta.
 */
public final class Prueba_032_RutaCtrlClickDerecho_V751 {
    private Prueba_032_RutaCtrlClickDerecho_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Set before the panel is created, because AWT reads this property when its toolkit first
        // starts.
        System.setProperty("java.awt.headless", "true");

        // A, B, C and D lie on y = 30 at 70-pixel steps and E sits below B, so each click at one
        // of these exact centres lands on a single node.
        List<RegionNodoRedRelacionalVisual> nodos = Arrays.asList(
                nodo("A", 20, 30),
                nodo("B", 90, 30),
                nodo("C", 160, 30),
                nodo("D", 230, 30),
                nodo("E", 90, 100));
        List<RegionAristaRedRelacionalVisual> aristas = new ArrayList<RegionAristaRedRelacionalVisual>();
        aristas.add(arista("A", "B", 4, 0, 20, 30, 90, 30));
        // B-C is the only edge with traffic both ways (3 out, 5 in), which is why the route is
        // expected to read "B ↔ C" and to keep B→C: 3 and C→B: 5 apart.
        aristas.add(arista("B", "C", 3, 5, 90, 30, 160, 30));
        aristas.add(arista("C", "D", 2, 0, 160, 30, 230, 30));
        aristas.add(arista("B", "E", 1, 0, 90, 30, 90, 100));

        PanelImagenZoomable visor = new PanelImagenZoomable();
        visor.setRegionesNodos(nodos);
        visor.setRegionesAristas(aristas);

        // Route gestures must leave this counter at 0; only the plain left click later may raise
        // it.
        AtomicInteger seleccionesNormales = new AtomicInteger();
        visor.setListenerSeleccionNodo(n -> seleccionesNormales.incrementAndGet());
        // The holder lets the lambda replace the value; it starts empty so the contains checks
        // fail until an event arrives, and a null new value is stored as "".
        AtomicReference<String> estadoRuta = new AtomicReference<String>("");
        visor.addPropertyChangeListener("rutaRedRelacionalVisual", e -> estadoRuta.set(
                e.getNewValue() == null ? "" : String.valueOf(e.getNewValue())));

        // First endpoint at A's centre (20, 30).
        ctrlClickDerecho(visor, 20, 30);
        exigir(seleccionesNormales.get() == 0, "Ctrl + clic derecho no debe disparar selección normal");
        exigir(estadoRuta.get().contains("origen A"), "Debe quedar A como primer extremo: " + estadoRuta.get());

        // Second endpoint at D; the only path runs through B and C, because E hangs off B as a
        // dead end.
        ctrlClickDerecho(visor, 230, 30);
        exigir(seleccionesNormales.get() == 0,
                "Completar ruta no debe abrir detalle ni sincronizar selección normal");
        exigir(estadoRuta.get().contains("A → B ↔ C → D"),
                "Descripción de ruta inesperada: " + estadoRuta.get());
        // Either of two count formats for A→B is accepted.
        exigir(estadoRuta.get().contains("A→B: 4") || estadoRuta.get().contains("A → B (4 evento(s))"),
                "Debe conservar conteo A→B: " + estadoRuta.get());
        exigir(estadoRuta.get().contains("B→C: 3") && estadoRuta.get().contains("C→B: 5"),
                "Debe conservar ambos sentidos B↔C: " + estadoRuta.get());

        // getDeclaredMethod plus setAccessible lets the test call resolverAristasFoco whatever its
        // visibility; the same Method object is reused on the second panel.
        Method resolverFoco = PanelImagenZoomable.class.getDeclaredMethod("resolverAristasFoco");
        resolverFoco.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<RegionAristaRedRelacionalVisual> foco = (List<RegionAristaRedRelacionalVisual>)
                resolverFoco.invoke(visor);
        // Three segments: A-B, B-C and C-D.
        exigir(foco.size() == 3, "La ruta enfocada debe contener tres tramos");

        // A plain left click on B must reach the normal listener (count 0 → 1) without dropping
        // the route.
        clickIzquierdo(visor, 90, 30);
        exigir(seleccionesNormales.get() == 1, "El clic normal debe conservar su listener histórico");
        @SuppressWarnings("unchecked")
        List<RegionAristaRedRelacionalVisual> focoTrasDetalle = (List<RegionAristaRedRelacionalVisual>)
                resolverFoco.invoke(visor);
        exigir(focoTrasDetalle.size() == 3, "Abrir detalle de B no debe perder la ruta A-D");

        // A fresh panel with the same regions and no route gestures, so any focused edges could
        // only come from the two-node selection.
        PanelImagenZoomable visorNormal = new PanelImagenZoomable();
        visorNormal.setRegionesNodos(nodos);
        visorNormal.setRegionesAristas(aristas);
        exigir(visorNormal.seleccionarNodosPorClave(Arrays.asList("A", "D"), false),
                "Debe admitir selección normal A+D");
        @SuppressWarnings("unchecked")
        List<RegionAristaRedRelacionalVisual> focoNormal = (List<RegionAristaRedRelacionalVisual>)
                resolverFoco.invoke(visorNormal);
        exigir(focoNormal.isEmpty(), "Una selección normal de dos nodos no debe inferir la ruta A-D");

        // After a complete route, a third Ctrl+secondary click on E (90, 100) starts a new route
        // with E as origin instead of extending the old one.
        ctrlClickDerecho(visor, 90, 100);
        exigir(estadoRuta.get().contains("origen E"),
                "Un tercer extremo debe iniciar una nueva ruta: " + estadoRuta.get());
        // The action is looked up by key in the panel's ActionMap and run directly with a null
        // event, so no key press is needed.
        Action limpiar = visor.getActionMap().get("red.limpiarSeleccion");
        exigir(limpiar != null, "Debe existir la acción histórica de limpiar selección");
        limpiar.actionPerformed(null);
        exigir(estadoRuta.get().isEmpty(), "Esc debe limpiar el estado de ruta");

        // The calculator is checked apart from the panel: A to D needs 3 hops over the same edge
        // list.
        CalculadorRutaRedRelacional.Resultado ruta =
                CalculadorRutaRedRelacional.calcular(aristas, "A", "D");
        exigir(ruta.tieneRuta() && ruta.getCantidadSaltos() == 3,
                "El calculador debe conservar la ruta mínima A-D");
        exigir(ruta.getDetalleTramos().contains("B→C: 3") && ruta.getDetalleTramos().contains("C→B: 5"),
                "El detalle por tramo debe separar ambos sentidos");

        System.out.println("HF40 PARTE 4Q - RUTA CTRL CLICK DERECHO: OK");
        // At this point the state was just emptied, so the cleared-route message is printed.
        System.out.println(estadoRuta.get().isEmpty()
                ? "Ruta limpiada correctamente con Esc."
                : estadoRuta.get());
    }

    /**
     * Builds a single MOUSE_CLICKED with CTRL_DOWN_MASK and BUTTON3 (click count 1, not a popup
     * trigger) and calls mouseClicked on every registered listener synchronously, without going
     * through dispatchEvent.
     */
    private static void ctrlClickDerecho(PanelImagenZoomable visor, int x, int y) {
        MouseEvent evento = new MouseEvent(visor, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), MouseEvent.CTRL_DOWN_MASK,
                x, y, 1, false, MouseEvent.BUTTON3);
        for (MouseListener listener : visor.getMouseListeners()) {
            listener.mouseClicked(evento);
        }
    }

    /**
     * Same delivery as ctrlClickDerecho, but with no modifiers and BUTTON1.
     */
    private static void clickIzquierdo(PanelImagenZoomable visor, int x, int y) {
        MouseEvent evento = new MouseEvent(visor, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
        for (MouseListener listener : visor.getMouseListeners()) {
            listener.mouseClicked(evento);
        }
    }

    /**
     * Key and label are both the given clave; x and y are the node centre that the clicks target.
     */
    private static RegionNodoRedRelacionalVisual nodo(String clave, int x, int y) {
        return new RegionNodoRedRelacionalVisual(clave, clave,
                RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 1, 2, x, y, 14);
    }

    /**
     * The total is salientes + entrantes, and the control point is the midpoint raised by 8 px;
     * for A-B: total 4 and control (55, 22).
     */
    private static RegionAristaRedRelacionalVisual arista(String a, String b, int salientes,
                                                          int entrantes, double x1, double y1,
                                                          double x2, double y2) {
        return new RegionAristaRedRelacionalVisual(a, b, a, b,
                RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA,
                salientes + entrantes, salientes, entrantes, "",
                x1, y1, (x1 + x2) / 2.0, ((y1 + y2) / 2.0) - 8.0, x2, y2);
    }

    /**
     * Throws AssertionError directly, so the checks run even without the -ea JVM flag.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
