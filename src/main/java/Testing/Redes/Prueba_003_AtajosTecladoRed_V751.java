/*
 * Checks the viewer's keyboard shortcuts for selection and zoom by invoking the bound actions
 * directly rather than sending key events. Three nodes are spread over a 1200 by 800 canvas inside
 * a 420 by 300 scroll pane, and a selection listener counts notifications. The steps share one
 * panel and build on each other: Ctrl+A selects all and Esc clears. Then a two-node selection is
 * framed with F and reset with Ctrl+0.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class Prueba_003_AtajosTecladoRed_V751 {

    private Prueba_003_AtajosTecladoRed_V751() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        SwingUtilities.invokeAndWait(Prueba_003_AtajosTecladoRed_V751::probar);
        System.out.println("HF40 PARTE 4O - ATAJOS TECLADO RED: OK");
    }

    private static void probar() {
        PanelImagenZoomable panel = new PanelImagenZoomable();
        panel.setIcon(new ImageIcon(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_ARGB)));
        panel.setRegionesNodos(Arrays.asList(
                nodo("A", 120, 140),
                nodo("B", 620, 380),
                nodo("C", 1040, 680)));

        JScrollPane scroll = new JScrollPane(panel);
        scroll.setSize(420, 300);
        scroll.doLayout();
        // Sizing to the preferred size lets the panel extend past the viewport, which the framing
        // check depends on.
        panel.setSize(panel.getPreferredSize());

        AtomicInteger avisos = new AtomicInteger();
        panel.setListenerSeleccionNodo(n -> avisos.incrementAndGet());

        ejecutar(panel, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
        exigir(panel.getClavesNodosSeleccionados().size() == 3,
                "Ctrl+A debe seleccionar los tres nodos visibles.");
        // Select-all must batch its changes into one listener call, not one call per node.
        exigir(avisos.get() == 1, "Ctrl+A debe emitir una sola notificación de selección acumulada.");

        ejecutar(panel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        exigir(panel.getClavesNodosSeleccionados().isEmpty(), "Esc debe limpiar la selección.");
        exigir(avisos.get() == 2, "Esc debe notificar la limpieza para sincronizar tablas.");

        // The notification count is not checked after this point, so whether a programmatic
        // selection notifies does not affect the test.
        panel.seleccionarNodosPorClave(Arrays.asList("A", "B"), false);
        double zoomAntes = panel.getZoomActual();
        ejecutar(panel, KeyStroke.getKeyStroke(KeyEvent.VK_F, 0));
        double zoomEncuadre = panel.getZoomActual();
        exigir(panel.getClavesNodosSeleccionados().size() == 2,
                "F no debe alterar la selección existente.");
        exigir(zoomEncuadre >= 0.35 && zoomEncuadre <= 2.0,
                "El encuadre debe respetar límites razonables de zoom.");
        // A at (120, 140) and B at (620, 380) are 500 pixels apart horizontally while the scroll
        // pane is 420 wide, so framing them is expected to change the zoom.
        exigir(Math.abs(zoomEncuadre - zoomAntes) > 0.0001,
                "F debe ajustar el zoom cuando la selección no entra en el viewport.");

        ejecutar(panel, KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK));
        exigir(Math.abs(panel.getZoomActual() - 1.0) < 0.0001,
                "Ctrl+0 debe restaurar exactamente el 100 %. ");
        exigir(panel.getClavesNodosSeleccionados().size() == 2,
                "Ctrl+0 no debe alterar la selección.");
        exigir(panel.isFocusable(),
                "El visor debe poder recibir foco local para no interceptar atajos de otros controles.");
    }

    private static RegionNodoRedRelacionalVisual nodo(String clave, int x, int y) {
        return new RegionNodoRedRelacionalVisual(
                clave,
                clave,
                RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO,
                1,
                1,
                x,
                y,
                18);
    }

    private static void ejecutar(PanelImagenZoomable panel, KeyStroke tecla) {
        // Only the WHEN_FOCUSED input map is consulted, so a shortcut registered only under
        // another condition fails the binding check.
        Object claveAccion = panel.getInputMap(JComponent.WHEN_FOCUSED).get(tecla);
        exigir(claveAccion != null, "No existe binding para " + tecla);
        Action accion = panel.getActionMap().get(claveAccion);
        exigir(accion != null, "No existe acción para " + tecla);
        // The action command is the binding key as text. The action runs synchronously on the
        // event thread that probar was invoked on.
        accion.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, String.valueOf(claveAccion)));
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
