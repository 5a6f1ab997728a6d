/*
 * Checks two reset actions of PanelImagenZoomable and the undo and redo of
 * HistorialPosicionesRedRelacionalVisual, all on the event dispatch thread. The panel gets two
 * nodes, both selected. Each action taken from its ActionMap must fire a property change, which a
 * listener stores in an AtomicReference. A history snapshot is then undone and redone against a
 * map that was changed in between.
 */
package Testing.Abonados;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.HistorialPosicionesRedRelacionalVisual;
import VeldaVik.view.PanelImagenZoomable;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public final class Prueba_011_RestablecerPosiciones_V751 {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // invokeAndWait runs ejecutar on the event dispatch thread; an exception from exigir comes
        // back wrapped in an InvocationTargetException, so main fails before it prints the OK
        // line.
        SwingUtilities.invokeAndWait(Prueba_011_RestablecerPosiciones_V751::ejecutar);
        System.out.println("HF40 PARTE 4Y - RESTABLECER POSICIONES MANUALES: OK");
    }

    private static void ejecutar() {
        PanelImagenZoomable visor = new PanelImagenZoomable();
        List<RegionNodoRedRelacionalVisual> nodos = new ArrayList<>();
        nodos.add(new RegionNodoRedRelacionalVisual("A", "A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 10, 2, 100, 100, 24));
        nodos.add(new RegionNodoRedRelacionalVisual("B", "B", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 8, 2, 220, 100, 20));
        visor.setRegionesNodos(nodos);
        // Both keys are selected, so the reset-selection event has a two-element payload to check
        // below.
        visor.seleccionarNodosPorClave(Arrays.asList("A", "B"), false);

        AtomicReference<PropertyChangeEvent> seleccion = new AtomicReference<>();
        AtomicReference<PropertyChangeEvent> todo = new AtomicReference<>();
        visor.addPropertyChangeListener("restablecerSeleccionPosicionesRedRelacionalVisual", seleccion::set);
        visor.addPropertyChangeListener("restablecerTodasPosicionesRedRelacionalVisual", todo::set);

        Action aSel = visor.getActionMap().get("red.restablecerSeleccion");
        Action aTodo = visor.getActionMap().get("red.restablecerTodo");
        exigir(aSel != null && aTodo != null, "faltan acciones 4Y");
        aSel.actionPerformed(new ActionEvent(visor, ActionEvent.ACTION_PERFORMED, "test"));
        exigir(seleccion.get() != null, "no se emitio restablecer seleccion");
        Object nv = seleccion.get().getNewValue();
        exigir(nv instanceof List, "payload seleccion no es lista");
        List<?> claves = (List<?>) nv;
        exigir(claves.size() == 2 && claves.contains("A") && claves.contains("B"), "claves incorrectas");
        // The reset-all event carries Boolean.TRUE as its new value instead of a list of keys.
        aTodo.actionPerformed(new ActionEvent(visor, ActionEvent.ACTION_PERFORMED, "test"));
        exigir(todo.get() != null && Boolean.TRUE.equals(todo.get().getNewValue()), "no se emitio restablecer todo");

        HistorialPosicionesRedRelacionalVisual historial = new HistorialPosicionesRedRelacionalVisual(30);
        Map<String, Point> estado = new LinkedHashMap<>();
        estado.put("A", new Point(10, 20));
        estado.put("B", new Point(30, 40));
        historial.registrarAntesDeCambio(estado);
        // Removing "A" after the snapshot means undo can return a map containing "A" only if
        // registrarAntesDeCambio kept its own copy rather than the live map.
        estado.remove("A");
        Map<String, Point> anterior = historial.deshacer(estado);
        exigir(anterior != null && anterior.containsKey("A") && anterior.containsKey("B"), "undo no recupera estado previo");
        // Redo receives the undone map and must return the state that was passed to deshacer,
        // which lacks "A".
        Map<String, Point> siguiente = historial.rehacer(anterior);
        exigir(siguiente != null && !siguiente.containsKey("A") && siguiente.containsKey("B"), "redo no recupera restablecimiento");
    }

    private static void exigir(boolean condicion, String mensaje) { if (!condicion) throw new IllegalStateException(mensaje); }
}
