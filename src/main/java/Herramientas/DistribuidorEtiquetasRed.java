/*
 * Places link labels on a canvas so they avoid each other and any reserved areas. Each instance
 * keeps a growing list of taken rectangles: those passed to reservar plus every label placed by
 * ubicar. ubicar tries a fixed list of offsets around the ideal point in the link's normal and
 * tangent directions. It takes the first candidate that overlaps nothing, or else the one with the
 * least overlap area, closest to the ideal point. There is no randomness, so the same calls in the
 * same order give the same layout.
 */
package Herramientas;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Distribuye etiquetas de enlaces en la red de manera determinista
 * para evitar superposición exacta cuando múltiples etiquetas quedan
 * en el mismo punto medio.
 */
public final class DistribuidorEtiquetasRed {

    private final int ancho;
    private final int alto;
    private final Font fuente;
    /**
     * Nothing ever removes entries, so every label placed stays an obstacle for later calls.
     */
    private final List<Rectangle> ocupados = new ArrayList<>();

    /**
     * Sizes are raised to at least 1; a null font leaves the Graphics2D font in use.
     */
    public DistribuidorEtiquetasRed(int ancho, int alto, Font fuente) {
        this.ancho = Math.max(1, ancho);
        this.alto = Math.max(1, alto);
        this.fuente = fuente;
    }

    /**
     * Blocks an area before labels are placed; null or empty rectangles are ignored and a copy is
     * stored.
     */
    public void reservar(Rectangle rectangulo) {
        if (rectangulo == null || rectangulo.isEmpty()) {
            return;
        }
        ocupados.add(new Rectangle(rectangulo));
    }

    /**
     * tx, ty give the direction along the link and nx, ny the direction across it; the result is
     * the centre of the chosen box. Without a Graphics2D the text cannot be measured, so the
     * rounded ideal point is returned and nothing is recorded.
     */
    public Point ubicar(Graphics2D g,
                        String texto,
                        double xIdeal,
                        double yIdeal,
                        double tx,
                        double ty,
                        double nx,
                        double ny) {
        if (g == null) {
            return new Point((int) Math.round(xIdeal), (int) Math.round(yIdeal));
        }

        if (fuente != null) {
            // The font stays set on g after the call returns.
            g.setFont(fuente);
        }

        String t = texto == null ? "" : texto;
        FontMetrics fm = g.getFontMetrics();
        // The box adds 10 px of padding to the text width and 4 px to the line height.
        int w = fm.stringWidth(t) + 10;
        int h = fm.getHeight() + 4;

        // A near-zero tangent becomes (1, 0), and a near-zero normal becomes the tangent turned 90
        // degrees, (-ty, tx); so with both zero, t is (1, 0) and n is (0, 1).
        double tl = Math.hypot(tx, ty);
        if (tl < 0.001) {
            tx = 1.0;
            ty = 0.0;
        } else {
            tx /= tl;
            ty /= tl;
        }

        double nl = Math.hypot(nx, ny);
        if (nl < 0.001) {
            nx = -ty;
            ny = tx;
        } else {
            nx /= nl;
            ny /= nl;
        }

        // Alterna lados del enlace y distancia por defecto, sin aleatoriedad.
        double[][] desplazamientos = new double[][]{
                {0, 0}, {10, 0}, {-10, 0}, {18, 0}, {-18, 0},
                {0, 16}, {0, -16}, {16, 13}, {16, -13}, {-16, 13}, {-16, -13},
                {27, 0}, {-27, 0}, {34, 0}, {-34, 0}, {42, 0}, {-42, 0},
                {25, 17}, {25, -17}, {-25, 17}, {-25, -17},
                {36, 18}, {36, -18}, {-36, 18}, {-36, -18},
                {0, 34}, {0, -34}
        };

        Rectangle mejor = null;
        int mejorInterferencia = Integer.MAX_VALUE;
        double mejorDistancia = Double.MAX_VALUE;

        for (double[] d : desplazamientos) {
            // Each pair is {distance across the link, distance along it}. Example: n (0, 1), t (1,
            // 0), ideal (100, 50) and offset {10, 0} give a centre of (100, 60).
            double normal = d[0];
            double tangente = d[1];
            int cx = (int) Math.round(xIdeal + nx * normal + tx * tangente);
            int cy = (int) Math.round(yIdeal + ny * normal + ty * tangente);

            Rectangle candidato = rectanguloCentrado(cx, cy, w, h);
            // Candidates are moved inside the canvas before scoring, so overlap and distance are
            // measured where the label will really be drawn; even the {0, 0} offset can end up
            // away from the ideal point.
            candidato = ajustarDentroLienzo(candidato);

            int interferencia = areaInterferencia(candidato);
            double distancia = Math.hypot(candidato.getCenterX() - xIdeal,
                    candidato.getCenterY() - yIdeal);

            // The first candidate with no overlap wins at once, so the order of the offset list
            // sets the preference.
            if (interferencia == 0) {
                ocupados.add(new Rectangle(candidato));
                return centro(candidato);
            }

            // Less overlap wins, and equal overlap is decided by distance to the ideal point; the
            // strict comparisons keep the earlier candidate on an exact tie.
            if (interferencia < mejorInterferencia
                    || (interferencia == mejorInterferencia && distancia < mejorDistancia)) {
                mejor = candidato;
                mejorInterferencia = interferencia;
                mejorDistancia = distancia;
            }
        }

        if (mejor == null) {
            mejor = ajustarDentroLienzo(rectanguloCentrado((int) Math.round(xIdeal), (int) Math.round(yIdeal), w, h));
        }

        // An overlapping best choice is still recorded, so later labels steer around it too.
        ocupados.add(new Rectangle(mejor));
        return centro(mejor);
    }

    /**
     * Returns copies, so callers cannot alter the stored rectangles.
     */
    public List<Rectangle> getOcupadosSnapshot() {
        List<Rectangle> copia = new ArrayList<>();
        for (Rectangle r : ocupados) {
            copia.add(new Rectangle(r));
        }
        return Collections.unmodifiableList(copia);
    }

    private Rectangle rectanguloCentrado(int cx, int cy, int w, int h) {
        // Integer division puts odd sizes one pixel right of centre; a 31 px box at cx 100 starts
        // at x 85.
        return new Rectangle(cx - w / 2, cy - h / 2, Math.max(1, w), Math.max(1, h));
    }

    private Rectangle ajustarDentroLienzo(Rectangle r) {
        int margen = 4;
        // Keeps the box at least 4 px from each edge; for example with a width of 200, a 50 px box
        // at x 180 moves to 146. A box wider than the canvas minus margins is pinned at 4 and runs
        // past the far edge.
        int x = Math.max(margen, Math.min(r.x, Math.max(margen, ancho - r.width - margen)));
        int y = Math.max(margen, Math.min(r.y, Math.max(margen, alto - r.height - margen)));
        return new Rectangle(x, y, r.width, r.height);
    }

    /**
     * Adds up the overlap area with each taken rectangle; the running total is capped at
     * Integer.MAX_VALUE, so it cannot overflow.
     */
    private int areaInterferencia(Rectangle candidato) {
        int total = 0;
        for (Rectangle ocupado : ocupados) {
            Rectangle inter = candidato.intersection(ocupado);
            if (!inter.isEmpty()) {
                long area = (long) inter.width * (long) inter.height;
                total += (int) Math.min(Integer.MAX_VALUE - total, area);
            }
        }
        return total;
    }

    private Point centro(Rectangle r) {
        return new Point((int) Math.round(r.getCenterX()), (int) Math.round(r.getCenterY()));
    }
}
