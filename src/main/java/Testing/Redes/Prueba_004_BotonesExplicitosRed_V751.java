/*
 * Confirms that every network toolbar action key is present in a freshly built viewer's ActionMap
 * and that each one runs once without throwing. The panel has no image and no nodes, so each
 * action must cope with an empty viewer.
 */
package Testing.Redes;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/** Verifica que las acciones de los botones explícitos de la red estén registradas y se ejecuten. */
public final class Prueba_004_BotonesExplicitosRed_V751 {

    private static final String[] ACCIONES = {
        "red.seleccionarTodos", "red.limpiarSeleccion", "red.encuadrar",
        "red.zoom100", "red.deshacerMovimiento", "red.rehacerMovimiento",
        "red.alternarBloqueo", "red.desbloquearTodos", "red.restablecerSeleccion",
        "red.restablecerTodo", "red.alinearHorizontal", "red.alinearVertical",
        "red.distribuirHorizontal", "red.distribuirVertical", "red.microIzquierda",
        "red.microArriba", "red.microAbajo", "red.microDerecha",
        "red.rutaAnterior", "red.rutaSiguiente", "red.tramoAnterior",
        "red.tramoSiguiente", "red.guardarDisposicion", "red.cargarDisposicion",
        "red.exportarPng"
    };

    public static void main(String[] args) {
        PanelImagenZoomable visor = new PanelImagenZoomable();
        int verificadas = 0;
        for (String clave : ACCIONES) {
            Action accion = visor.getActionMap().get(clave);
            if (accion == null) {
                throw new AssertionError("Acción no registrada: " + clave);
            }
            // Actions run in array order on the same panel, so earlier ones can change the state
            // that later ones see.
            accion.actionPerformed(new ActionEvent(visor, ActionEvent.ACTION_PERFORMED, "prueba-5E"));
            verificadas++;
        }
        if (verificadas != ACCIONES.length) {
            throw new AssertionError("Cantidad de acciones incorrecta: " + verificadas);
        }
        // On success the printed count is the length of ACCIONES, which holds 25 keys.
        System.out.println("HF40 PARTE 5E - BOTONES EXPLICITOS RED: OK (" + verificadas + " acciones)");
    }
}
