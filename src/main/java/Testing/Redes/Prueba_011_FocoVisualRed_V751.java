/*
 * Draws a small network of three nodes and two edges into an image and wraps it in
 * PanelImagenZoomable with matching node and edge hit regions. The panel is repainted after each
 * selection change so its pixels can be sampled. Colors are read at node centers and edge
 * midpoints and compared with the drawn red and black to tell items kept in focus from dimmed
 * ones. Everything runs inside invokeAndWait on the event thread, and each step starts from the
 * selection the previous step left, so the order of calls matters.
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
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Verifica la seleccion priorizada de la red relacional integrada.
 */
public final class Prueba_011_FocoVisualRed_V751 {

    private Prueba_011_FocoVisualRed_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Must be set before any AWT toolkit use so that painting and event dispatch work without
        // a display.
        System.setProperty("java.awt.headless", "true");
        SwingUtilities.invokeAndWait(() -> {
            PanelImagenZoomable panel = construirPanel();
            BufferedImage sinFoco = pintar(panel);
            // (350, 170) is the center of node C, and with no selection its color must stay within
            // 5 of the drawn red on each channel.
            exigir(colorCerca(sinFoco, 350, 170, new Color(220, 55, 55), 5),
                    "Sin selección no debe alterarse el nodo C.");

            panel.seleccionarNodoPorClave("A", false);
            BufferedImage focoA = pintar(panel);
            exigir(colorCerca(focoA, 50, 100, new Color(220, 55, 55), 5),
                    "El nodo seleccionado debe conservar su representación original.");
            // The wider tolerance of 20 means C must have changed noticeably, not just by
            // rounding.
            exigir(!colorCerca(focoA, 350, 170, new Color(220, 55, 55), 20),
                    "Un nodo ajeno al foco debe quedar atenuado.");
            // (125, 55) is the midpoint of edge A-B: at t = 0.5 the curve gives x = 0.25·50 +
            // 0.5·125 + 0.25·200 = 125 and y = 0.25·100 + 0.5·20 + 0.25·80 = 55.
            exigir(esOscuro(focoA.getRGB(125, 55)),
                    "La arista incidente A-B debe conservarse en foco.");
            // (283, 113) is the midpoint of edge B-C: x = 0.25·200 + 0.5·290 + 0.25·350 = 282.5
            // and y = 0.25·80 + 0.5·100 + 0.25·170 = 112.5, both rounded up.
            exigir(!esOscuro(focoA.getRGB(283, 113)),
                    "La arista B-C, ajena al foco de A, debe quedar atenuada.");

            panel.seleccionarNodosPorClave(Arrays.asList("A", "B"), false);
            BufferedImage focoAB = pintar(panel);
            exigir(esOscuro(focoAB.getRGB(125, 55)),
                    "Una selección múltiple debe conservar el vínculo interno A-B.");
            exigir(!esOscuro(focoAB.getRGB(283, 113)),
                    "La selección A+B no debe incorporar automáticamente B-C.");

            // Clears the node selection first so that the click alone sets the edge focus.
            panel.limpiarSeleccionNodoSilenciosa();
            // Clicks the B-C midpoint, given in the same coordinates as the drawn image.
            click(panel, 283, 113);
            BufferedImage focoBC = pintar(panel);
            exigir(!esOscuro(focoBC.getRGB(125, 55)),
                    "Al seleccionar B-C debe atenuarse A-B.");
            exigir(esOscuro(focoBC.getRGB(283, 113)),
                    "La arista seleccionada B-C debe permanecer priorizada.");

            panel.limpiarSeleccionNodoSilenciosa();
            BufferedImage restaurada = pintar(panel);
            exigir(colorCerca(restaurada, 350, 170, new Color(220, 55, 55), 5),
                    "Al limpiar la selección debe restaurarse la red completa.");
        });
        System.out.println("HF40 PARTE 4J - FOCO VISUAL DE RED: OK");
    }

    private static PanelImagenZoomable construirPanel() {
        BufferedImage base = new BufferedImage(420, 260, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = base.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, base.getWidth(), base.getHeight());
            g.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Color.BLACK);
            g.draw(new QuadCurve2D.Double(50, 100, 125, 20, 200, 80));
            g.draw(new QuadCurve2D.Double(200, 80, 290, 100, 350, 170));
            g.setColor(new Color(220, 55, 55));
            for (int[] p : new int[][]{{50, 100}, {200, 80}, {350, 170}}) {
                g.fill(new Ellipse2D.Double(p[0] - 18, p[1] - 18, 36, 36));
            }
        } finally {
            g.dispose();
        }

        PanelImagenZoomable panel = new PanelImagenZoomable();
        panel.setBackground(Color.WHITE);
        panel.setIcon(new ImageIcon(base));
        // Each node region repeats the center of its drawn circle and the radius 18, and each edge
        // region ends with the same start, control and end points as its curve.
        panel.setRegionesNodos(Arrays.asList(
                new RegionNodoRedRelacionalVisual("A", "A",
                        RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 10, 1, 50, 100, 18),
                new RegionNodoRedRelacionalVisual("B", "B",
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 10, 2, 200, 80, 18),
                new RegionNodoRedRelacionalVisual("C", "C",
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 10, 1, 350, 170, 18)));
        panel.setRegionesAristas(Arrays.asList(
                new RegionAristaRedRelacionalVisual("A", "B", "A", "B",
                        RedRelacionalIntegradaVisual.TipoArista.CONTACTO, 10, 6, 4, "",
                        50, 100, 125, 20, 200, 80),
                new RegionAristaRedRelacionalVisual("B", "C", "B", "C",
                        RedRelacionalIntegradaVisual.TipoArista.CONTACTO, 8, 3, 5, "",
                        200, 80, 290, 100, 350, 170)));
        panel.setSize(panel.getPreferredSize());
        return panel;
    }

    private static BufferedImage pintar(PanelImagenZoomable panel) {
        // Resizing before painting keeps the component bounds equal to the size of the output
        // image.
        panel.setSize(panel.getPreferredSize());
        BufferedImage salida = new BufferedImage(panel.getPreferredSize().width,
                panel.getPreferredSize().height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = salida.createGraphics();
        try {
            panel.paint(g);
        } finally {
            g.dispose();
        }
        return salida;
    }

    private static void click(PanelImagenZoomable panel, int x, int y) {
        // A single left-button click with no modifiers; dispatchEvent delivers it synchronously on
        // the calling thread.
        MouseEvent evento = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
        panel.dispatchEvent(evento);
    }

    private static boolean esOscuro(int rgb) {
        Color c = new Color(rgb, true);
        // Black edge pixels pass, but the node red (220, 55, 55) does not, because its red channel
        // is above 90.
        return c.getRed() < 90 && c.getGreen() < 90 && c.getBlue() < 90;
    }

    private static boolean colorCerca(BufferedImage imagen, int x, int y, Color esperado, int tolerancia) {
        Color actual = new Color(imagen.getRGB(x, y), true);
        return Math.abs(actual.getRed() - esperado.getRed()) <= tolerancia
                && Math.abs(actual.getGreen() - esperado.getGreen()) <= tolerancia
                && Math.abs(actual.getBlue() - esperado.getBlue()) <= tolerancia;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
