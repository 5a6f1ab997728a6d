/*
 * Draws coverage polygons onto a JXMapViewer as a painter, converting each geographic vertex to
 * panel pixels and filling and outlining the resulting path. paint makes two passes over the
 * shared map of visible polygons: unselected ones first, then those whose id is in the shared
 * selection set, so selected shapes end up on top. pintar handles one polygon at a time. It skips
 * shapes with fewer than three vertices or lying wholly off screen, and picks the normal or
 * selected colors and stroke from the polygon's style.
 */
package Vista_Previa.map;

import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.PoligonoCoberturaVP;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.painter.Painter;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * Pinta los polígonos de cobertura visibles del mapa con su estilo, y los seleccionados con el
 * estilo de selección por encima de los demás.
 *
 * <p>Trabaja sobre el mapa y el conjunto que recibe, no sobre copias: los cambios que el panel
 * hace en ellos se ven en el siguiente repintado.</p>
 */
public class OverlayPoligonos implements Painter<JXMapViewer> {

    /**
     * Keyed by polygon id; only the values are read, and null values are skipped.
     */
    private final Map<String, PoligonoCoberturaVP> visibles;
    /**
     * Ids compared with PoligonoCoberturaVP.getId(); a null set means nothing is drawn as
     * selected.
     */
    private final Set<String> seleccionados;

    public OverlayPoligonos(Map<String, PoligonoCoberturaVP> visibles, Set<String> seleccionados) {
        this.visibles = visibles;
        this.seleccionados = seleccionados;
    }

    @Override
    public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
        // Nothing is drawn without a tile factory, since every vertex needs it for the
        // geo-to-pixel conversion.
        if (g == null || map == null || map.getTileFactory() == null || visibles == null || visibles.isEmpty()) {
            return;
        }
        // Works on a copy so that the antialiasing, colors and strokes set here never leak into
        // the Graphics of later painters; the copy is disposed in finally even if a polygon
        // throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle viewport = map.getViewportBounds();
            // Width and height are held at 1 or more, so a zero-sized panel still gives a valid
            // rectangle for the visibility test.
            Rectangle2D areaVisible = new Rectangle2D.Double(0, 0, Math.max(1, w), Math.max(1, h));

            // Selected polygons are painted in a second pass so they stay on top of the rest.
            List<PoligonoCoberturaVP> elegidos = new ArrayList<>();
            for (PoligonoCoberturaVP p : visibles.values()) {
                if (p == null) {
                    continue;
                }
                // A polygon is painted exactly once per call: either here as unselected or in the
                // second loop as selected.
                if (seleccionados != null && seleccionados.contains(p.getId())) {
                    elegidos.add(p);
                } else {
                    pintar(g2, map, viewport, areaVisible, p, false);
                }
            }
            for (PoligonoCoberturaVP p : elegidos) {
                pintar(g2, map, viewport, areaVisible, p, true);
            }
        } finally {
            g2.dispose();
        }
    }

    private void pintar(Graphics2D g2, JXMapViewer map, Rectangle viewport, Rectangle2D areaVisible,
                        PoligonoCoberturaVP p, boolean seleccionado) {
        // Null vertices are skipped below, so a list of three entries with one null still yields a
        // two-point path that is closed and drawn.
        List<GeoPosition> puntos = p.getPuntos();
        // Point-only entries have no outline; a polygon needs three vertices to enclose an area.
        if (puntos == null || puntos.size() < 3) {
            return;
        }
        Path2D path = new Path2D.Double();
        boolean primero = true;
        for (GeoPosition gp : puntos) {
            if (gp == null) {
                continue;
            }
            // World pixels minus the viewport origin give panel coordinates, as the other painters
            // of the panel do.
            Point2D pixel = map.getTileFactory().geoToPixel(gp, map.getZoom());
            double x = pixel.getX() - viewport.x;
            double y = pixel.getY() - viewport.y;
            if (primero) {
                path.moveTo(x, y);
                primero = false;
            } else {
                path.lineTo(x, y);
            }
        }
        // Every vertex was null, so no moveTo happened and there is no path to close or draw.
        if (primero) {
            return;
        }
        path.closePath();
        // Polygons wholly outside the view are skipped; a 10 px margin keeps thick borders that
        // reach into the view.
        Rectangle2D limites = path.getBounds2D();
        // For a 800x600 panel the test rectangle is (-10, -10, 820, 620); a shape whose bounds
        // touch only that band is still drawn.
        if (!limites.intersects(areaVisible.getX() - 10, areaVisible.getY() - 10,
                areaVisible.getWidth() + 20, areaVisible.getHeight() + 20)) {
            return;
        }

        // A polygon without its own style falls back to the shared default, so styling never fails
        // on null.
        EstiloPoligonoVP estilo = p.getEstilo() == null ? EstiloPoligonoVP.porDefecto() : p.getEstilo();
        Color relleno = seleccionado ? estilo.getRellenoSeleccionado() : estilo.getRelleno();
        Color borde = seleccionado ? estilo.getBordeSeleccionado() : estilo.getBorde();
        float grosor = seleccionado ? estilo.getGrosorSeleccionado() : estilo.getGrosor();

        // A null fill color gives an outline-only polygon.
        if (relleno != null) {
            g2.setColor(relleno);
            g2.fill(path);
        }
        // A null border or a thickness of zero or less leaves the polygon with fill only; round
        // caps and joins keep thick corners from spiking.
        if (borde != null && grosor > 0f) {
            g2.setColor(borde);
            g2.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(path);
        }
    }
}
