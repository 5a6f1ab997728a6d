package VeldaVik.view;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import javax.swing.JLabel;
import javax.swing.JViewport;

public class PanelImagenZoomable extends JLabel {

    private BufferedImage imagenBase;
    // Zoom único: mismo valor en anchura y altura.
    private double zoom = 1.0;
    /**
     * -1 means no active segment.
     */
    private int indiceTramoRutaActivo = -1;
    private List<RegionNodoRedRelacionalVisual> extremosRutaSeleccionados = Collections.emptyList();
    private boolean mostrarTodosCaminosRelacionales = false;
    private boolean mostrarSeleccionCaminosRelacionales = false;
    /**
     * Insertion order decides the S1, S2… numbering.
     */
    private LinkedHashSet<Integer> indicesCaminosSeleccionados = new LinkedHashSet<Integer>();

    /** Dibuja los caminos seleccionados, todas las alternativas o la ruta entre los dos extremos elegidos. */
    private void dibujarCaminosRelacionales(Graphics2D g2) {
        if (g2 == null || imagenBase == null) {
            return;
        }
        // Routes are only computed when exactly two endpoints are chosen.
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            return;
        }
        CalculadorRutasAlternativasRedRelacional.Resultado resultado = resolverRutasAlternativas();
        if (resultado == null || resultado.getRutas().isEmpty()) {
            return;
        }

        // A non-empty selection takes priority over "show all". An empty selection falls through
        // to the single-route or all-routes modes.
        if (mostrarSeleccionCaminosRelacionales && !indicesCaminosSeleccionados.isEmpty()) {
            int total = indicesCaminosSeleccionados.size();
            int orden = 0;
            for (Integer i : indicesCaminosSeleccionados) {
                // Stored indices may point past the current result list, so each one is checked
                // before use.
                if (i == null || i < 0 || i >= resultado.getRutas().size()) {
                    continue;
                }
                CalculadorRutaRedRelacional.Resultado ruta = resultado.getRutas().get(i);
                if (ruta == null || !ruta.tieneRuta()) {
                    continue;
                }
                Color color = colorCamino(i, resultado.getRutas().size());
                // Labels appear only when 80 or fewer routes are selected. The counter grows only
                // for routes actually drawn, so S1, S2… stay consecutive when stale indices are
                // skipped.
                String etiqueta = total <= 80 ? "S" + (++orden) : null;
                dibujarRutaCompleta(g2, ruta, color, 5.8F, etiqueta);
            }
            return;
        }

        if (!mostrarTodosCaminosRelacionales) {
            CalculadorRutaRedRelacional.Resultado ruta = resolverRutaDosNodos();
            if (ruta != null && ruta.tieneRuta()) {
                dibujarRutaCompleta(g2, ruta, new Color(20, 46, 92, 245), 7.2F, null);
            }
            return;
        }

        int total = resultado.getRutas().size();
        for (int i = 0; i < total; i++) {
            CalculadorRutaRedRelacional.Resultado ruta = resultado.getRutas().get(i);
            if (ruta == null || !ruta.tieneRuta()) {
                continue;
            }
            Color color = colorCamino(i, total);
            String etiqueta = total <= 80 ? "C" + (i + 1) : null;
            dibujarRutaCompleta(g2, ruta, color, 4.6F, etiqueta);
        }
    }

    /** Pinta un túnel relacional con halo claro, línea cromática y etiqueta sobre la curva. */
    private void dibujarRutaCompleta(Graphics2D g2,
                                     CalculadorRutaRedRelacional.Resultado ruta,
                                     Color color,
                                     float anchoVirtual,
                                     String etiqueta) {
        if (ruta == null || ruta.getAristas() == null || ruta.getAristas().isEmpty()) {
            return;
        }
        // Stroke width follows zoom but stays between 3 and 10 px. For example, 4.6 at zoom 1
        // gives 4.6, and at zoom 3 it is capped at 10.
        float grosor = (float) Math.max(3.0, Math.min(10.0, anchoVirtual * zoom));
        Color halo = new Color(255, 255, 255, 205);
        // The clip changed here is put back in the finally block, so later painting is not cut off
        // even if drawing throws.
        Shape recorteAnterior = aplicarClipAristasDetrasDeNodos(g2);
        try {
            for (RegionAristaRedRelacionalVisual arista : ruta.getAristas()) {
                if (arista == null) {
                    continue;
                }
                java.awt.geom.QuadCurve2D.Double curva = curvaEscalada(arista);
                // The halo is drawn first and 3 px wider, so the coloured line on top keeps a
                // light border over other edges.
                g2.setStroke(new BasicStroke(grosor + 3.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(halo);
                g2.draw(curva);
                g2.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(color);
                g2.draw(curva);
            }
        } finally {
            g2.setClip(recorteAnterior);
        }

        if (etiqueta != null && !etiqueta.isEmpty()) {
            RegionAristaRedRelacionalVisual central = ruta.getAristas().get(ruta.getAristas().size() / 2);
            double t = 0.5;
            double omt = 1.0 - t;
            // Point on the quadratic curve at t = 0.5, which is 0.25·start + 0.5·control +
            // 0.25·end, then scaled by zoom. The label sits on the middle edge: index 1 of 3, or
            // index 2 of 4.
            double x = (omt * omt * central.getX1() + 2.0 * omt * t * central.getCtrlX() + t * t * central.getX2()) * zoom;
            double y = (omt * omt * central.getY1() + 2.0 * omt * t * central.getCtrlY() + t * t * central.getY2()) * zoom;
            // Label font grows with zoom but never drops below 8 pt.
            g2.setFont(getFont().deriveFont(Font.BOLD, (float) Math.max(8.0, 9.0 * zoom)));
            FontMetrics fm = g2.getFontMetrics();
            int pad = 4;
            int w = fm.stringWidth(etiqueta) + pad * 2;
            int h = fm.getHeight() + 2;
            g2.setColor(new Color(255, 255, 255, 225));
            g2.fillRoundRect((int) Math.round(x - w / 2.0), (int) Math.round(y - h / 2.0), w, h, 6, 6);
            g2.setColor(color);
            g2.drawRoundRect((int) Math.round(x - w / 2.0), (int) Math.round(y - h / 2.0), w, h, 6, 6);
            // The text is centred horizontally on the point, and the baseline is lowered by half
            // the ascent to centre it vertically.
            g2.drawString(etiqueta, (float) (x - fm.stringWidth(etiqueta) / 2.0), (float) (y + fm.getAscent() / 2.0 - 1.0));
        }
    }

    /**
     * Converts image coordinates to component coordinates by scaling all three curve points by
     * zoom.
     */
    private java.awt.geom.QuadCurve2D.Double curvaEscalada(RegionAristaRedRelacionalVisual arista) {
        return new java.awt.geom.QuadCurve2D.Double(
                arista.getX1() * zoom,
                arista.getY1() * zoom,
                arista.getCtrlX() * zoom,
                arista.getCtrlY() * zoom,
                arista.getX2() * zoom,
                arista.getY2() * zoom);
    }

    private static Color colorCamino(int indice, int total) {
        int t = Math.max(1, total);
        // Hue steps by the golden-ratio fraction, so nearby indices get far-apart hues: index 0 →
        // 0.0, 1 → 0.618, 2 → 0.236. Total only picks saturation: 3 or fewer routes get the
        // stronger 0.82.
        float hue = (float) ((indice * 0.6180339887498949) % 1.0);
        float sat = t <= 3 ? 0.82F : 0.72F;
        float bri = 0.72F;
        Color c = Color.getHSBColor(hue, sat, bri);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 225);
    }

    private static String colorHexCamino(int indice, int total) {
        Color c = colorCamino(indice, total);
        // Locale.ROOT keeps the format independent of the default locale. Alpha is left out of the
        // hex string.
        return String.format(java.util.Locale.ROOT, "#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static String descripcionDistanciaCamino(int saltos, int distanciaMinima, int indiceVisual) {
        // Hops beyond the shortest route, floored at 0. With 5 hops and a minimum of 3 this gives
        // "+2 saltos…".
        int extra = Math.max(0, saltos - Math.max(0, distanciaMinima));
        if (extra == 0) {
            return indiceVisual == 1 ? "distancia relacional mínima" : "alternativa de distancia mínima";
        }
        return "+" + extra + (extra == 1 ? " salto respecto del más corto" : " saltos respecto del más corto");
    }

    private static String clasificacionRelacionesCamino(CalculadorRutaRedRelacional.Resultado ruta) {
        if (ruta == null || ruta.getAristas() == null || ruta.getAristas().isEmpty()) {
            return "sin clasificación";
        }
        boolean directa = false;
        boolean indirecta = false;
        for (RegionAristaRedRelacionalVisual arista : ruta.getAristas()) {
            if (arista == null) {
                continue;
            }
            // Only NEXO edges count as indirect; any other type, including null, counts as direct.
            if (arista.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) {
                indirecta = true;
            } else {
                directa = true;
            }
        }
        if (directa && indirecta) {
            return "relaciones mixtas";
        }
        if (indirecta) {
            return "relaciones indirectas";
        }
        return "relaciones directas";
    }

    /** Dibuja sobre el grafo el tramo activo de la ruta entre los dos nodos. */
    private void dibujarTramoRutaActivo(Graphics2D g2) {
        if (indiceTramoRutaActivo < 0 || imagenBase == null) {
            return;
        }
        CalculadorRutaRedRelacional.Resultado ruta = resolverRutaDosNodos();
        // The active segment index must be below the route's hop count, or nothing is drawn.
        if (ruta == null || !ruta.tieneRuta() || indiceTramoRutaActivo >= ruta.getCantidadSaltos()) {
            return;
        }
        List<RegionAristaRedRelacionalVisual> aristas = aristasTramoRuta(ruta, indiceTramoRutaActivo);
        if (aristas.isEmpty()) {
            return;
        }

        // Contraste según el fondo: trazo oscuro con halo claro sobre fondo claro;
        // trazo claro con halo oscuro cuando el lienzo es oscuro.
        Color fondo = getBackground() == null ? Color.WHITE : getBackground();
        // Weighted brightness of the background on a 0–255 scale: white gives 255 and black gives
        // 0. From 145 up it counts as light, so the line is dark with a light halo.
        int luminancia = (fondo.getRed() * 299 + fondo.getGreen() * 587 + fondo.getBlue() * 114) / 1000;
        Color halo = luminancia >= 145 ? new Color(255, 255, 255, 240) : new Color(0, 0, 0, 225);
        Color principal = luminancia >= 145 ? new Color(10, 10, 10, 245) : new Color(255, 255, 255, 245);
        Shape recorteAnterior = aplicarClipAristasDetrasDeNodos(g2);
        try {
            float grosor = (float) Math.max(6.0, Math.min(13.0, 8.0 * zoom));
            for (RegionAristaRedRelacionalVisual arista : aristas) {
                if (arista == null) {
                    continue;
                }
                java.awt.geom.QuadCurve2D.Double curva = new java.awt.geom.QuadCurve2D.Double(
                        arista.getX1() * zoom,
                        arista.getY1() * zoom,
                        arista.getCtrlX() * zoom,
                        arista.getCtrlY() * zoom,
                        arista.getX2() * zoom,
                        arista.getY2() * zoom);
                g2.setStroke(new BasicStroke(grosor + 3.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(halo);
                g2.draw(curva);
                g2.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(principal);
                g2.draw(curva);
            }
        } finally {
            g2.setClip(recorteAnterior);
        }
    }

    /** Resalta los extremos activos para la consulta y su orden de origen/destino. */
    private void dibujarExtremosRuta(Graphics2D g2) {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.isEmpty() || imagenBase == null) {
            return;
        }
        Color fondo = getBackground() == null ? Color.WHITE : getBackground();
        int luminancia = (fondo.getRed() * 299 + fondo.getGreen() * 587 + fondo.getBlue() * 114) / 1000;
        Color color = luminancia >= 145 ? new Color(15, 15, 15, 225) : new Color(250, 250, 250, 230);
        for (int i = 0; i < extremosRutaSeleccionados.size(); i++) {
            RegionNodoRedRelacionalVisual region = extremosRutaSeleccionados.get(i);
            if (region == null) {
                continue;
            }
            double x = region.getCentroX() * zoom;
            double y = region.getCentroY() * zoom;
            // The ring adds 12 units to the node radius before zooming. A radius of 20 at zoom 1.5
            // gives 48 px.
            double radio = (region.getRadio() + 12.0) * zoom;
            float grosor = (float) Math.max(2.4, Math.min(6.0, 3.4 * zoom));
            // The first endpoint gets a solid ring and the second a dashed one (7 on, 4 off),
            // matching marks "1" and "2".
            if (i == 0) {
                g2.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            } else {
                g2.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                        10.0F, new float[]{7.0F, 4.0F}, 0.0F));
            }
            g2.setColor(color);
            g2.draw(new java.awt.geom.Ellipse2D.Double(x - radio, y - radio, radio * 2.0, radio * 2.0));
            String marca = i == 0 ? "1" : "2";
            g2.setFont(getFont().deriveFont(Font.BOLD, (float) Math.max(10.0, Math.min(16.0, 11.0 * zoom))));
            int tx = (int) Math.round(x + radio - 3.0 * zoom);
            int ty = (int) Math.round(y - radio + 9.0 * zoom);
            g2.drawString(marca, tx, ty);
        }
    }

    /** Sitúa la vista del viewport en el centro del contenido. */
    private void centrarContenido() {
        JViewport viewport = obtenerViewport();
        if (viewport == null) {
            return;
        }
        Dimension imagen = getPreferredSize();
        Dimension extent = viewport.getExtentSize();
        // When the content is smaller than the viewport, the position is clamped to 0 instead of
        // going negative.
        int x = Math.max(0, (imagen.width - extent.width) / 2);
        int y = Math.max(0, (imagen.height - extent.height) / 2);
        viewport.setViewPosition(new Point(x, y));
    }

    private Point centroVisibleEnComponente() {
        JViewport viewport = obtenerViewport();
        if (viewport == null) {
            // With no viewport parent, the centre of the component itself is used.
            return new Point(Math.max(0, getWidth() / 2), Math.max(0, getHeight() / 2));
        }
        Point p = viewport.getViewPosition();
        Dimension extent = viewport.getExtentSize();
        return new Point(p.x + extent.width / 2, p.y + extent.height / 2);
    }

    private JViewport obtenerViewport() {
        return getParent() instanceof JViewport ? (JViewport) getParent() : null;
    }

    private Point puntoPantallaSeguro(MouseEvent e) {
        try {
            return new Point(e.getXOnScreen(), e.getYOnScreen());
        } catch (Exception ex) {
            // The fallback point is relative to the component, not the screen.
            return e.getPoint();
        }
    }

    private int limitar(int valor, int min, int max) {
        return Math.max(min, Math.min(max, valor));
    }

    private BufferedImage convertirABufferedImage(Image imagen) {
        if (imagen == null) {
            return null;
        }
        // An existing BufferedImage is returned as is; only other Image types are redrawn into a
        // new ARGB image.
        if (imagen instanceof BufferedImage) {
            return (BufferedImage) imagen;
        }
        // getWidth/getHeight return -1 while the size is unknown, so at least 1×1 is allocated.
        int ancho = Math.max(1, imagen.getWidth(null));
        int alto = Math.max(1, imagen.getHeight(null));
        BufferedImage salida = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = salida.createGraphics();
        try {
            g.drawImage(imagen, 0, 0, null);
        } finally {
            g.dispose();
        }
        return salida;
    }
}
