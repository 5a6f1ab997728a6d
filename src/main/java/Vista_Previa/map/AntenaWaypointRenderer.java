/*
 * Paints JXMapViewer waypoints as antenna markers. The panel supplies a color list per coordinate
 * key and a heat-map flag through the setters. paintWaypoint projects the position to world
 * pixels, looks up the colors, and draws either a small dot or a halo, a pie disc, an outline and
 * the icon. The icon image is static, loaded lazily once and shared by every instance.
 */
package Vista_Previa.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointRenderer;

/**
 * Dibuja cada antena del mapa: un disco con los colores de los abonados que la usan (un sector
 * por color cuando son varios) y el ícono de antena encima.
 *
 * <p>Con el mapa de calor activo la antena se reduce a un punto chico, para no tapar la capa de
 * calor.</p>
 */
public class AntenaWaypointRenderer implements WaypointRenderer<Waypoint> {

    private static final Color COLOR_POR_DEFECTO = new Color(20, 59, 94);
    private static final Color HALO = new Color(255, 255, 255, 235);
    private static final int RADIO_DISCO = 8;
    private static final int TAMANO_ICONO = 22;

    /**
     * Shared by all renderers; iconoCargado records that loading was tried, so a failed load is
     * not retried.
     */
    private static BufferedImage icono;
    private static boolean iconoCargado;

    /**
     * Starts empty, so every antenna uses the default color until the panel sets colors.
     */
    private Map<String, List<Color>> coloresPorCoordenada = Collections.emptyMap();
    private boolean modoMapaCalor;

    /**
     * Colores por antena, con la clave "lat|lon" a 8 decimales que arma el panel. La copia
     * protege el dibujo de cambios posteriores del llamador.
     */
    public void setColoresPorCoordenada(Map<String, List<Color>> colores) {
        this.coloresPorCoordenada = colores == null
                ? Collections.<String, List<Color>>emptyMap()
                : new LinkedHashMap<String, List<Color>>(colores);
    }

    public void setModoMapaCalor(boolean modoMapaCalor) {
        this.modoMapaCalor = modoMapaCalor;
    }

    @Override
    public void paintWaypoint(Graphics2D g, JXMapViewer map, Waypoint waypoint) {
        // With any missing input the waypoint is skipped and nothing is painted.
        if (g == null || map == null || waypoint == null || waypoint.getPosition() == null
                || map.getTileFactory() == null) {
            return;
        }
        GeoPosition posicion = waypoint.getPosition();
        // WaypointPainter has already moved the origin to the viewport, so world pixels are drawn
        // as they are.
        Point2D pixel = map.getTileFactory().geoToPixel(posicion, map.getZoom());
        int x = (int) Math.round(pixel.getX());
        int y = (int) Math.round(pixel.getY());

        // The key must match the panel's text exactly; a coordinate formatted any other way finds
        // nothing and falls back to the default color.
        List<Color> colores = coloresPorCoordenada.get(clave(posicion));
        if (colores == null || colores.isEmpty()) {
            colores = Collections.singletonList(COLOR_POR_DEFECTO);
        }

        // A copy is used so hints, color and stroke do not leak into the painter's Graphics; the
        // finally block disposes it, including on the heat-map early return.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (modoMapaCalor) {
                // Heat-map mode draws an 8 px white halo and a 6 px dot in the first color only,
                // ignoring any other colors.
                g2.setColor(HALO);
                g2.fillOval(x - 4, y - 4, 8, 8);
                g2.setColor(opaco(colores.get(0)));
                g2.fillOval(x - 3, y - 3, 6, 6);
                return;
            }

            g2.setColor(HALO);
            // The halo has a radius of RADIO_DISCO + 2 = 10, so it is a 20 px circle showing a 2
            // px white ring around the 16 px disc.
            g2.fillOval(x - RADIO_DISCO - 2, y - RADIO_DISCO - 2, (RADIO_DISCO + 2) * 2, (RADIO_DISCO + 2) * 2);
            // One equal slice per color, clockwise from north; a single color fills the disc.
            double porcion = 360.0 / colores.size();
            for (int i = 0; i < colores.size(); i++) {
                g2.setColor(opaco(colores.get(i)));
                g2.fill(new Arc2D.Double(x - RADIO_DISCO, y - RADIO_DISCO, RADIO_DISCO * 2, RADIO_DISCO * 2,
                        90.0 - porcion * i, -porcion, Arc2D.PIE));
            }
            g2.setColor(new Color(35, 35, 35, 220));
            g2.setStroke(new BasicStroke(1f));
            g2.drawOval(x - RADIO_DISCO, y - RADIO_DISCO, RADIO_DISCO * 2, RADIO_DISCO * 2);

            BufferedImage imagen = obtenerIcono();
            if (imagen != null) {
                // The icon stands on the antenna point, with its base at the center of the disc.
                g2.drawImage(imagen, x - TAMANO_ICONO / 2, y - TAMANO_ICONO, TAMANO_ICONO, TAMANO_ICONO, null);
            }
        } finally {
            g2.dispose();
        }
    }

    private static String clave(GeoPosition posicion) {
        // Locale.ROOT always writes a dot as the decimal separator; for example, latitude -34.6
        // becomes "-34.60000000", whatever the default locale.
        return String.format(Locale.ROOT, "%.8f|%.8f",
                Double.valueOf(posicion.getLatitude()), Double.valueOf(posicion.getLongitude()));
    }

    /** Polygon borders carry transparency; the marker uses the same hue at full opacity. */
    private static Color opaco(Color color) {
        // Drops any alpha; a null color becomes the default blue.
        Color base = color == null ? COLOR_POR_DEFECTO : color;
        return new Color(base.getRed(), base.getGreen(), base.getBlue());
    }

    /** Se carga una sola vez; si falta el recurso, la antena se dibuja sólo con el disco. */
    private static synchronized BufferedImage obtenerIcono() {
        // The flag is set before reading, so a missing or broken resource leaves icono null for
        // good; synchronized makes concurrent painters load it once.
        if (!iconoCargado) {
            iconoCargado = true;
            try (InputStream in = AntenaWaypointRenderer.class.getResourceAsStream("/Imágenes/ANTENA.png")) {
                icono = in == null ? null : ImageIO.read(in);
            } catch (Exception ex) {
                icono = null;
            }
        }
        return icono;
    }
}
