/*
 * Drives the static helpers of CompatibilidadPanelImagenZoomable with two nested viewer classes
 * passed as plain objects. One has no members at all; the other exposes an edge-selection
 * listener, edge regions and a selected edge. Twenty rounds against the empty viewer must each
 * report nothing installed, nothing applied and a null selection. The full viewer must accept both
 * calls and hand back the selection planted beforehand. Failures throw AssertionError.
 */
package Testing.Redes;

import VeldaVik.view.CompatibilidadPanelImagenZoomable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class Prueba_006_CompatibilidadBinariaCompletaRed_V751 {

    private Prueba_006_CompatibilidadBinariaCompletaRed_V751() {
    }

    /**
     * Has no members, so it offers none of the edge-selection operations that the helpers are
     * asked to use.
     */
    public static final class VisorLegacy4G {
    }

    public static final class VisorActual {

        private Consumer<?> listener;
        /**
         * Starts as an empty list, so getRegiones never returns null, even before any regions are
         * set.
         */
        private List<?> regiones = Collections.emptyList();
        private Object seleccionada;

        public void setListenerSeleccionArista(Consumer<?> listener) {
            this.listener = listener;
        }

        public void setRegionesAristas(List<?> regiones) {
            // Null becomes an empty list. Otherwise the list is copied, so later changes to the
            // caller's list do not reach the viewer.
            this.regiones = regiones == null ? Collections.emptyList() : new ArrayList<>(regiones);
        }

        public Object getAristaSeleccionada() {
            return seleccionada;
        }

        public Consumer<?> getListener() {
            return listener;
        }

        public List<?> getRegiones() {
            return regiones;
        }

        /**
         * Lets the test fix the selected edge before obtenerAristaSeleccionada reads it.
         */
        public void setSeleccionada(Object seleccionada) {
            this.seleccionada = seleccionada;
        }
    }

    public static void main(String[] args) {
        VisorLegacy4G legacy = new VisorLegacy4G();
        Consumer<Object> listener = valor -> {
        };
        List<String> regiones = Collections.singletonList("A-B");
        // Each of the twenty rounds must repeat the same negative results on the same object, so a
        // helper that changes behaviour after its first call on an object fails here.
        for (int i = 0; i < 20; i++) {
            exigir(!CompatibilidadPanelImagenZoomable.instalarListenerSeleccionArista(legacy, listener),
                    "El visor legacy no debe informar listener instalado.");
            exigir(!CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(legacy, regiones),
                    "El visor legacy no debe informar regiones aplicadas.");
            exigir(CompatibilidadPanelImagenZoomable.obtenerAristaSeleccionada(legacy) == null,
                    "El visor legacy debe devolver selección nula.");
        }

        VisorActual actual = new VisorActual();
        Object seleccion = new Object();
        actual.setSeleccionada(seleccion);
        exigir(CompatibilidadPanelImagenZoomable.instalarListenerSeleccionArista(actual, listener),
                "El visor actual debe aceptar el listener.");
        exigir(actual.getListener() != null, "El listener debe quedar instalado.");
        exigir(CompatibilidadPanelImagenZoomable.aplicarRegionesAristas(actual, regiones),
                "El visor actual debe aceptar las regiones.");
        exigir(actual.getRegiones().size() == 1, "Las regiones deben llegar al visor actual.");
        // Compared by identity: the helper must return the very object set on the viewer, not an
        // equal copy.
        exigir(CompatibilidadPanelImagenZoomable.obtenerAristaSeleccionada(actual) == seleccion,
                "Debe recuperarse la arista seleccionada del visor actual.");
        System.out.println("HF40 PARTE 4I1 - COMPATIBILIDAD BINARIA COMPLETA RED: OK");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            // AssertionError is thrown directly, so it fires even when assertions are disabled.
            throw new AssertionError(mensaje);
        }
    }
}
