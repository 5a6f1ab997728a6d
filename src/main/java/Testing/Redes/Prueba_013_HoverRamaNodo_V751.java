/*
 * Checks hover preview on a zoomable network panel. The panel is built over a 420x260 image with
 * three node regions and two curved edge regions, and mouse-move events are delivered straight to
 * its motion listeners on the event thread. After hovering node A, the private fields nodoHover
 * and aristaHover are read by reflection to confirm three things: A is previewed, no edge is
 * previewed, and no persistent node or edge selection is made. The panel is then painted, and the
 * midpoints of curves A-B and B-C are compared for luminance. Moving the pointer away must clear
 * the hover again.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public final class Prueba_013_HoverRamaNodo_V751 {

    private Prueba_013_HoverRamaNodo_V751() {
    }

    public static void main(String[] args) throws Exception {
        // This must run before any AWT toolkit use so that the painting below works without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // invokeAndWait blocks until the task ends and rethrows any Throwable from it wrapped in
        // InvocationTargetException, so both the assertions and the wrapped checked exceptions
        // fail main.
        SwingUtilities.invokeAndWait(() -> {
            try {
                PanelImagenZoomable panel = construirPanel();
                // (50,100) is both A's centre and the start of edge A-B, so this point tests that
                // a node wins over an edge that touches it.
                mover(panel, 50, 100);

                // Reflection ties the test to the private field names; renaming a field makes
                // getDeclaredField throw NoSuchFieldException.
                Field campoNodoHover = PanelImagenZoomable.class
                        .getDeclaredField("nodoHover");
                campoNodoHover.setAccessible(true);
                Object hover = campoNodoHover.get(panel);
                exigir(hover instanceof RegionNodoRedRelacionalVisual
                        && "A".equals(((RegionNodoRedRelacionalVisual) hover)
                                .getClave()),
                        "El nodo bajo el puntero debe quedar previsualizado.");

                Field campoAristaHover = PanelImagenZoomable.class
                        .getDeclaredField("aristaHover");
                campoAristaHover.setAccessible(true);
                exigir(campoAristaHover.get(panel) == null,
                        "El hover de nodo debe tener prioridad sobre una arista cercana.");
                exigir(panel.getClavesNodosSeleccionados().isEmpty(),
                        "El hover no debe crear selección persistente de nodos.");
                exigir(panel.getAristaSeleccionada() == null,
                        "El hover no debe seleccionar una arista.");

                BufferedImage hoverA = pintar(panel);
                // Both points are curve midpoints at t=0.5: for A-B, 0.25·50+0.5·125+0.25·200=125
                // and 0.25·100+0.5·20+0.25·80=55; for B-C, (282.5,112.5) rounds to (283,113).
                Color ab = new Color(hoverA.getRGB(125, 55), true);
                Color bc = new Color(hoverA.getRGB(283, 113), true);
                // The base grey 190 has luminance 190, so the A-B sample must fall below 160 while
                // B-C keeps its plain look.
                int margen = 30;
                exigir(luminancia(ab) + margen < luminancia(bc),
                        "La rama incidente A-B debe destacarse sin priorizar B-C.");

                // (10,10) lies about 98 pixels from A's centre, well outside every 18-pixel node.
                mover(panel, 10, 10);
                exigir(campoNodoHover.get(panel) == null,
                        "Al abandonar el nodo debe limpiarse la previsualización.");
                exigir(panel.getClavesNodosSeleccionados().isEmpty(),
                        "Limpiar hover no debe alterar la selección persistente.");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        System.out.println("HF40 PARTE 4L - HOVER DE RAMA POR NODO: OK");
    }

    private static PanelImagenZoomable construirPanel() {
        BufferedImage base = new BufferedImage(420, 260,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = base.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, base.getWidth(), base.getHeight());
            g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            g.setColor(new Color(190, 190, 190));
            g.draw(new QuadCurve2D.Double(50, 100, 125, 20, 200, 80));
            g.draw(new QuadCurve2D.Double(200, 80, 290, 100, 350, 170));
            g.setColor(new Color(80, 120, 180));
            // Each disc is 36 pixels across, i.e. radius 18 around the same centres given to the
            // node regions.
            for (int[] p : new int[][] {{50, 100}, {200, 80}, {350, 170}}) {
                g.fill(new Ellipse2D.Double(p[0] - 18, p[1] - 18, 36, 36));
            }
        } finally {
            g.dispose();
        }

        PanelImagenZoomable panel = new PanelImagenZoomable();
        panel.setBackground(Color.WHITE);
        panel.setIcon(new ImageIcon(base));
        // The last three numbers of each node region repeat the drawn circle's centre and radius,
        // which keeps hit-testing aligned with the picture.
        panel.setRegionesNodos(Arrays.asList(
                new RegionNodoRedRelacionalVisual("A", "A",
                        RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO,
                        10, 1, 50, 100, 18),
                new RegionNodoRedRelacionalVisual("B", "B",
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN,
                        10, 2, 200, 80, 18),
                new RegionNodoRedRelacionalVisual("C", "C",
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO,
                        10, 1, 350, 170, 18)));
        // Each edge region ends with the same start, control and end points as the QuadCurve2D
        // drawn for it.
        panel.setRegionesAristas(Arrays.asList(
                new RegionAristaRedRelacionalVisual("A", "B", "A", "B",
                        RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
                        10, 6, 4, "", 50, 100, 125, 20, 200, 80),
                new RegionAristaRedRelacionalVisual("B", "C", "B", "C",
                        RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
                        8, 3, 5, "", 200, 80, 290, 100, 350, 170)));
        panel.setSize(panel.getPreferredSize());
        return panel;
    }

    private static BufferedImage pintar(PanelImagenZoomable panel) {
        // Resizing just before painting keeps the component the same size as the output buffer it
        // paints into.
        panel.setSize(panel.getPreferredSize());
        BufferedImage salida
                = new BufferedImage(panel.getPreferredSize().width,
                        panel.getPreferredSize().height,
                        BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = salida.createGraphics();
        try {
            panel.paint(g);
        } finally {
            g.dispose();
        }
        return salida;
    }

    private static void mover(PanelImagenZoomable panel, int x, int y) {
        // The event is handed to each listener directly rather than posted to the event queue, so
        // hover state is updated synchronously before the next check.
        MouseEvent evento = new MouseEvent(panel, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, x, y, 0, false);
        for (MouseMotionListener listener
                : panel.getMouseMotionListeners()) {
            listener.mouseMoved(evento);
        }
    }

    /**
     * Integer form of the 0.299/0.587/0.114 weighting; for example, pure blue (0,0,255) gives 29.
     */
    private static int luminancia(Color c) {
        return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114)
                / 1000;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
