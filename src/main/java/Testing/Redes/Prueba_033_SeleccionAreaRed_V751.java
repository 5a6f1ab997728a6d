/*
 * Checks rubber-band node selection in PanelImagenZoomable on the Swing event thread.
 * construirPanel paints three discs into a 420x260 image and registers node regions A, B and C at
 * the same centres, and arrastrarArea sends a press-drag-release sequence with Shift, adding Ctrl
 * to accumulate, through dispatchEvent. The five gestures run in order on one panel, and each
 * check depends on the selection left by the one before it.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/** Verifica HF40 PARTE 4N: selección rectangular dentro del visor de RRI. */
public final class Prueba_033_SeleccionAreaRed_V751 {
    private Prueba_033_SeleccionAreaRed_V751() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // invokeAndWait runs the whole scenario on the event thread and blocks; an AssertionError
        // thrown inside comes out of main wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            PanelImagenZoomable panel = construirPanel();

            // The box (20,40)-(245,145) holds A at (60,100) and B at (200,85), including their
            // 18-px radii, but not C at (350,170).
            arrastrarArea(panel, 20, 40, 245, 145, false);
            exigir(panel.getClavesNodosSeleccionados().equals(Arrays.asList("A", "B")),
                    "Shift+arrastre debe seleccionar los nodos contenidos en el área.");

            // The box (315,130)-(390,215) holds only C (disc 332-368 × 152-188); with Ctrl it is
            // added to A and B.
            arrastrarArea(panel, 315, 130, 390, 215, true);
            exigir(panel.getClavesNodosSeleccionados().equals(Arrays.asList("A", "B", "C")),
                    "Ctrl+Shift+arrastre debe acumular nodos con la selección previa.");

            // Without Ctrl a box around C alone replaces A, B, C with just C.
            arrastrarArea(panel, 300, 120, 400, 225, false);
            exigir(panel.getClavesNodosSeleccionados().equals(Arrays.asList("C")),
                    "Shift+arrastre sin Ctrl debe reemplazar la selección previa.");

            // No node centre lies in this strip near the bottom edge, yet the box is large enough
            // to count as a gesture, so the selection is emptied.
            arrastrarArea(panel, 5, 220, 90, 255, false);
            exigir(panel.getClavesNodosSeleccionados().isEmpty(),
                    "Un área válida sin nodos debe limpiar la selección al reemplazar.");

            // B is selected through the API first, so a drag that is too small must leave it
            // unchanged.
            panel.seleccionarNodoPorClave("B", false);
            arrastrarArea(panel, 10, 10, 13, 13, false);
            exigir(panel.getClavesNodosSeleccionados().equals(Arrays.asList("B")),
                    "Un gesto inferior al umbral no debe modificar la selección.");
        });
        System.out.println("HF40 PARTE 4N - SELECCION POR AREA RED: OK");
    }

    private static PanelImagenZoomable construirPanel() {
        BufferedImage base = new BufferedImage(420, 260, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = base.createGraphics();
        try {
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, base.getWidth(), base.getHeight());
            g.setColor(new java.awt.Color(80, 120, 180));
            // The disc centres match the node region coordinates given below.
            for (int[] p : new int[][]{{60, 100}, {200, 85}, {350, 170}}) {
                g.fill(new java.awt.geom.Ellipse2D.Double(p[0] - 18, p[1] - 18, 36, 36));
            }
        } finally {
            g.dispose();
        }
        PanelImagenZoomable panel = new PanelImagenZoomable();
        panel.setBackground(java.awt.Color.WHITE);
        panel.setIcon(new ImageIcon(base));
        panel.setRegionesNodos(Arrays.asList(
                new RegionNodoRedRelacionalVisual("A", "A",
                        RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 10, 1, 60, 100, 18),
                new RegionNodoRedRelacionalVisual("B", "B",
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 10, 2, 200, 85, 18),
                new RegionNodoRedRelacionalVisual("C", "C",
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 10, 1, 350, 170, 18)));
        // The panel sits in no container, so no layout would size it; without a size, events at
        // these coordinates could fall outside it.
        panel.setSize(panel.getPreferredSize());
        return panel;
    }

    private static void arrastrarArea(PanelImagenZoomable panel, int x1, int y1, int x2, int y2,
                                      boolean acumular) {
        // Shift is held on all three events; Ctrl joins it only when accumulating.
        int modsBase = MouseEvent.SHIFT_DOWN_MASK;
        if (acumular) {
            modsBase |= MouseEvent.CTRL_DOWN_MASK;
        }
        MouseEvent press = new MouseEvent(panel, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), modsBase | MouseEvent.BUTTON1_DOWN_MASK,
                x1, y1, 1, false, MouseEvent.BUTTON1);
        panel.dispatchEvent(press);
        // The drag carries NOBUTTON and a click count of 0 but keeps BUTTON1_DOWN_MASK, as a real
        // drag does, and the release drops that mask.
        MouseEvent drag = new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED,
                System.currentTimeMillis(), modsBase | MouseEvent.BUTTON1_DOWN_MASK,
                x2, y2, 0, false, MouseEvent.NOBUTTON);
        panel.dispatchEvent(drag);
        MouseEvent release = new MouseEvent(panel, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), modsBase, x2, y2, 1, false, MouseEvent.BUTTON1);
        panel.dispatchEvent(release);
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
