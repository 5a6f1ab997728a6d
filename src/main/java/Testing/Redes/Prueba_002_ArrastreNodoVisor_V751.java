/*
 * Simulates a mouse drag on one node of the network viewer and checks the movement the panel
 * publishes. Everything runs inside invokeAndWait on the Swing event thread, so the synthetic
 * press, drag and release are all delivered before main reads the result. The AtomicReference
 * carries the captured movement back to the main thread.
 */
package Testing.Redes;

import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public final class Prueba_002_ArrastreNodoVisor_V751 {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        AtomicReference<MovimientoNodoRedRelacionalVisual> recibido = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            PanelImagenZoomable visor = new PanelImagenZoomable();
            visor.setIcon(new ImageIcon(new BufferedImage(640, 420, BufferedImage.TYPE_INT_ARGB)));
            visor.setRegionesNodos(Collections.singletonList(new RegionNodoRedRelacionalVisual(
                    "X", "X", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 10, 2, 100, 100, 24)));
            visor.addPropertyChangeListener("movimientoNodoRedRelacionalVisual", e -> {
                if (e.getNewValue() instanceof MovimientoNodoRedRelacionalVisual) {
                    recibido.set((MovimientoNodoRedRelacionalVisual) e.getNewValue());
                }
            });
            // The scroll pane is smaller than the 640 by 420 canvas. The panel is sized after
            // layout so its bounds match the image size.
            JScrollPane scroll = new JScrollPane(visor);
            scroll.setSize(500, 320);
            scroll.doLayout();
            visor.setSize(640, 420);
            long ahora = System.currentTimeMillis();
            // The press lands on node X at (100, 100), the drag moves to (220, 190), and the
            // release ends there with no buttons held.
            visor.dispatchEvent(new MouseEvent(visor, MouseEvent.MOUSE_PRESSED, ahora, InputEvent.BUTTON1_DOWN_MASK,
                    100, 100, 1, false, MouseEvent.BUTTON1));
            visor.dispatchEvent(new MouseEvent(visor, MouseEvent.MOUSE_DRAGGED, ahora + 20, InputEvent.BUTTON1_DOWN_MASK,
                    220, 190, 0, false, MouseEvent.BUTTON1));
            visor.dispatchEvent(new MouseEvent(visor, MouseEvent.MOUSE_RELEASED, ahora + 40, 0,
                    220, 190, 1, false, MouseEvent.BUTTON1));
        });
        MovimientoNodoRedRelacionalVisual mov = recibido.get();
        if (mov == null) throw new AssertionError("El visor no emitio movimiento");
        if (!"X".equals(mov.getClave())) throw new AssertionError("Clave incorrecta");
        // Two pixels of slack allow for rounding between the event position and the node's
        // recorded coordinates.
        if (Math.abs(mov.getX() - 220) > 2 || Math.abs(mov.getY() - 190) > 2) {
            throw new AssertionError("Coordenadas incorrectas: " + mov.getX() + "," + mov.getY());
        }
        System.out.println("HF40 PARTE 4W - ARRASTRE INTERACTIVO DE NODO: OK");
    }
}
