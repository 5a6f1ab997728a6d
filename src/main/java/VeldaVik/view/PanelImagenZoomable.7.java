package VeldaVik.view;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JLabel;

public class PanelImagenZoomable extends JLabel {

    private BufferedImage imagenBase;
    private double zoom = 1.0;
    /**
     * Defaults are empty lists rather than null, so loops can run before any data is set.
     */
    private List<RegionNodoRedRelacionalVisual> regionesNodos = java.util.Collections.emptyList();
    private List<RegionAristaRedRelacionalVisual> regionesAristas = java.util.Collections.emptyList();
    private List<RegionNodoRedRelacionalVisual> nodosSeleccionados = java.util.Collections.emptyList();
    private RegionNodoRedRelacionalVisual nodoSeleccionado;
    private RegionAristaRedRelacionalVisual aristaSeleccionada;
    private RegionAristaRedRelacionalVisual aristaHover;
    private RegionNodoRedRelacionalVisual nodoHover;

    private boolean seleccionandoArea;
    /**
     * Set once the pointer has moved far enough for an area selection to count. Until then no
     * rectangle is drawn.
     */
    private boolean seleccionAreaSuperoUmbral;

    private RegionNodoRedRelacionalVisual nodoArrastreManual;
    private List<RegionNodoRedRelacionalVisual> nodosArrastreManual = java.util.Collections.emptyList();
    private Point inicioArrastreNodoManual;
    private Point puntoArrastreNodoManual;
    private boolean arrastreNodoManualSuperoUmbral;

    /**
     * Guide positions in screen pixels. Null means no guide on that axis. The adjusted deltas
     * below are what the drag preview uses.
     */
    private Double guiaMagneticaXVisual = null;
    private Double guiaMagneticaYVisual = null;
    private double deltaArrastreAjustadoXVisual = 0.0;
    private double deltaArrastreAjustadoYVisual = 0.0;

    /**
     * Recomputes the snap guides for a manual drag. Everything here is in screen pixels: model
     * coordinates times zoom, plus the mouse offset. X and Y snap independently, each to the
     * closest other node centre within the tolerance.
     */
    private void actualizarGuiasMagneticasArrastre(boolean desactivarIman) {
        guiaMagneticaXVisual = null;
        guiaMagneticaYVisual = null;
        if (nodoArrastreManual == null
                || inicioArrastreNodoManual == null
                || puntoArrastreNodoManual == null) {
            deltaArrastreAjustadoXVisual = 0.0;
            deltaArrastreAjustadoYVisual = 0.0;
            return;
        }

        double rawX = puntoArrastreNodoManual.x - inicioArrastreNodoManual.x;
        double rawY = puntoArrastreNodoManual.y - inicioArrastreNodoManual.y;
        deltaArrastreAjustadoXVisual = rawX;
        deltaArrastreAjustadoYVisual = rawY;

        // With the magnet off, or with no nodes, the preview follows the raw mouse offset exactly.
        if (desactivarIman || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }

        // Tolerance is in screen pixels, so it does not grow with the zoom.
        double tolerancia = 10.0;
        // Keys of every node moving with the drag. They are excluded as targets so a node never
        // snaps to itself or to another member of the same group.
        Set<String> movidas = new LinkedHashSet<>();
        List<RegionNodoRedRelacionalVisual> grupo = nodosArrastreManual != null && !nodosArrastreManual.isEmpty()
            ? nodosArrastreManual
            : java.util.Collections.singletonList(nodoArrastreManual);
        for (RegionNodoRedRelacionalVisual n : grupo) {
            if (n != null && n.getClave() != null) {
                movidas.add(n.getClave());
            }
        }

        // Where the grabbed node's centre would land on screen. Only this node is tested against
        // the others; the rest of the group follows its delta.
        double anclaX = nodoArrastreManual.getCentroX() * zoom + rawX;
        double anclaY = nodoArrastreManual.getCentroY() * zoom + rawY;
        // Starting one pixel above the tolerance lets the first candidate within range win. The
        // strict < below keeps the earliest node when two are equally close.
        double mejorDx = tolerancia + 1.0;
        double mejorDy = tolerancia + 1.0;

        for (RegionNodoRedRelacionalVisual otro : regionesNodos) {
            if (otro == null || movidas.contains(otro.getClave())) {
                continue;
            }
            double ox = otro.getCentroX() * zoom;
            double oy = otro.getCentroY() * zoom;
            double dx = Math.abs(ox - anclaX);
            double dy = Math.abs(oy - anclaY);

            if (dx <= tolerancia && dx < mejorDx) {
                mejorDx = dx;
                guiaMagneticaXVisual = ox;
                // The delta is changed so the anchor lands exactly on the guide. Example: anchor x
                // 203, other centre x 200, raw delta 40 gives an adjusted delta of 37.
                deltaArrastreAjustadoXVisual = rawX + (ox - anclaX);
            }
            if (dy <= tolerancia && dy < mejorDy) {
                mejorDy = dy;
                guiaMagneticaYVisual = oy;
                deltaArrastreAjustadoYVisual = rawY + (oy - anclaY);
            }
        }
    }

    private void limpiarGuiasMagneticasArrastre() {
        guiaMagneticaXVisual = null;
        guiaMagneticaYVisual = null;
        deltaArrastreAjustadoXVisual = 0.0;
        deltaArrastreAjustadoYVisual = 0.0;
    }

    private void dibujarGuiasMagneticasArrastre(Graphics2D g) {
        // Guides show only once the drag has passed its threshold, so a simple click draws
        // nothing.
        if (!arrastreNodoManualSuperoUmbral
                || (guiaMagneticaXVisual == null && guiaMagneticaYVisual == null)) {
            return;
        }

        Color fondo = (getBackground() != null) ? getBackground() : Color.WHITE;
        // Integer luma with weights 299/587/114. It gives 255 for white and 0 for black. At 145 or
        // above the background counts as light and gets the darker colour.
        int lum = (fondo.getRed() * 299 + fondo.getGreen() * 587 + fondo.getBlue() * 114) / 1000;
        Color guia = (lum >= 145) ? new Color(35, 105, 175, 175) : new Color(125, 195, 255, 205);
        g.setColor(guia);
        g.setStroke(new java.awt.BasicStroke(1.2f, java.awt.BasicStroke.CAP_BUTT,
                java.awt.BasicStroke.JOIN_MITER, 10f, new float[]{5f, 4f}, 0f));

        if (guiaMagneticaXVisual != null) {
            int x = (int) Math.round(guiaMagneticaXVisual);
            g.drawLine(x, 0, x, getHeight());
        }
        if (guiaMagneticaYVisual != null) {
            int y = (int) Math.round(guiaMagneticaYVisual);
            g.drawLine(0, y, getWidth(), y);
        }
    }

    /**
     * Drag preview. The moved nodes, and every edge touching one of them, are redrawn shifted by
     * the snap-adjusted delta, so the preview matches where the guide puts them.
     */
    private void dibujarArrastreNodoManual(Graphics2D g) {
        if (!arrastreNodoManualSuperoUmbral
                || nodoArrastreManual == null
                || puntoArrastreNodoManual == null
                || inicioArrastreNodoManual == null) {
            return;
        }

        double deltaX = deltaArrastreAjustadoXVisual;
        double deltaY = deltaArrastreAjustadoYVisual;
        List<RegionNodoRedRelacionalVisual> grupo = nodosArrastreManual != null && !nodosArrastreManual.isEmpty()
            ? nodosArrastreManual
            : java.util.Collections.singletonList(nodoArrastreManual);
        Set<String> clavesMovidas = new LinkedHashSet<>();
        for (RegionNodoRedRelacionalVisual nodo : grupo) {
            if (nodo != null && nodo.getClave() != null) {
                clavesMovidas.add(nodo.getClave());
            }
        }

        Color linea = new Color(45, 95, 145, 205);
        g.setStroke(new java.awt.BasicStroke((float) Math.max(2.0, 2.4 * zoom), java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        for (RegionAristaRedRelacionalVisual arista : regionesAristas) {
            if (arista == null) continue;
            boolean mueveA = clavesMovidas.contains(arista.getClaveA());
            boolean mueveB = clavesMovidas.contains(arista.getClaveB());
            if (!mueveA && !mueveB) continue;

            double x1 = arista.getX1() * zoom;
            double y1 = arista.getY1() * zoom;
            double cx = arista.getCtrlX() * zoom;
            double cy = arista.getCtrlY() * zoom;
            double x2 = arista.getX2() * zoom;
            double y2 = arista.getY2() * zoom;

            if (mueveA) {
                x1 += deltaX;
                y1 += deltaY;
            }
            if (mueveB) {
                x2 += deltaX;
                y2 += deltaY;
            }
            // If both ends move, the whole curve shifts. If only one end moves, the control point
            // moves by half the delta so the bend stays between the ends.
            if (mueveA && mueveB) {
                cx += deltaX;
                cy += deltaY;
            } else {
                cx += deltaX * 0.5;
                cy += deltaY * 0.5;
            }

            g.setColor(linea);
            g.draw(new java.awt.geom.QuadCurve2D.Double(x1, y1, cx, cy, x2, y2));
        }

        for (RegionNodoRedRelacionalVisual nodo : grupo) {
            if (nodo == null) continue;
            double nuevoX = nodo.getCentroX() * zoom + deltaX;
            double nuevoY = nodo.getCentroY() * zoom + deltaY;
            dibujarNodoArrastreManual(g, nodo, nuevoX, nuevoY);
        }
    }

    private void dibujarNodoArrastreManual(
            Graphics2D g,
            RegionNodoRedRelacionalVisual nodo,
            double nuevoX,
            double nuevoY) {
        // The radius never drops below 12 screen pixels, so small nodes stay visible while
        // dragged.
        double radio = Math.max(12.0, nodo.getRadio() * zoom);

        Color borde;
        Color relleno;
        switch (nodo.getTipo()) {
            case ABONADO_ANALIZADO:
                borde = new Color(35, 110, 185, 235);
                relleno = new Color(225, 239, 252, 235);
                break;
            case ABONADO_CONOCIDO:
                borde = new Color(115, 75, 155, 235);
                relleno = new Color(242, 234, 250, 235);
                break;
            case CONTACTO_COMUN:
                borde = new Color(45, 145, 85, 235);
                relleno = new Color(231, 247, 237, 235);
                break;
            default:
                borde = new Color(222, 118, 26, 235);
                relleno = new Color(253, 241, 226, 235);
                break;
        }

        g.setColor(relleno);
        g.fill(new java.awt.geom.Ellipse2D.Double(nuevoX - radio, nuevoY - radio, radio * 2.0, radio * 2.0));
        g.setColor(borde);
        g.setStroke(new java.awt.BasicStroke((float) Math.max(2.5, 3.0 * zoom)));
        g.draw(new java.awt.geom.Ellipse2D.Double(nuevoX - radio, nuevoY - radio, radio * 2.0, radio * 2.0));

        String etiqueta = etiquetaVisibleNodoRed(nodo);
        g.setColor(new Color(35, 35, 35));
        // Font size follows the zoom, clamped to 9..14 points.
        g.setFont(getFont().deriveFont(java.awt.Font.BOLD, (float) Math.max(9.0, Math.min(14.0, 10.0 * zoom))));
        java.awt.FontMetrics fm = g.getFontMetrics();
        int anchoTexto = fm.stringWidth(etiqueta);
        // Centred horizontally. Adding a third of the ascent to the baseline roughly centres the
        // text on the node vertically.
        g.drawString(etiqueta, (int) Math.round(nuevoX - anchoTexto / 2.0), (int) Math.round(nuevoY + fm.getAscent() / 3.0));
    }

    /**
     * Shows the key with internal prefixes removed. If that leaves nothing, or removes nothing, a
     * stripped label is preferred. When both strip to empty, the raw label is used, then the raw
     * key.
     */
    private static String etiquetaVisibleNodoRed(RegionNodoRedRelacionalVisual nodo) {
        if (nodo == null) {
            return "";
        }
        String clave = nodo.getClave() == null ? "" : nodo.getClave().trim();
        String etiqueta = nodo.getEtiqueta() == null ? "" : nodo.getEtiqueta().trim();
        String visible = quitarPrefijosInternosNumeroRed(clave);
        if (visible.isEmpty() || visible.equalsIgnoreCase(clave)) {
            String desdeEtiqueta = quitarPrefijosInternosNumeroRed(etiqueta);
            if (!desdeEtiqueta.isEmpty()) {
                visible = desdeEtiqueta;
            }
        }
        return visible.isEmpty() ? (etiqueta.isEmpty() ? clave : etiqueta) : visible;
    }

    /**
     * Removes a leading "C:" once, then any run of "AR:", "NUM:" and "INT:" in any order, ignoring
     * case and trimming after each. Example: "c:NUM: AR:123" becomes "123".
     */
    private static String quitarPrefijosInternosNumeroRed(String valor) {
        String texto = valor == null ? "" : valor.trim();
        if (texto.isEmpty()) {
            return "";
        }
        if (texto.regionMatches(true, 0, "C:", 0, 2)) {
            texto = texto.substring(2).trim();
        }
        boolean cambio;
        do {
            cambio = false;
            for (String prefijo : new String[]{"AR:", "NUM:", "INT:"}) {
                if (texto.regionMatches(true, 0, prefijo, 0, prefijo.length())) {
                    texto = texto.substring(prefijo.length()).trim();
                    cambio = true;
                    break;
                }
            }
        } while (cambio && !texto.isEmpty());
        return texto;
    }

    private void dibujarSeleccionArea(Graphics2D g) {
        if (!seleccionandoArea || !seleccionAreaSuperoUmbral) {
            return;
        }
        Rectangle2D area = rectanguloSeleccionArea();
        if (area == null) {
            return;
        }

        Color fondo = (getBackground() != null) ? getBackground() : Color.WHITE;
        int lum = (fondo.getRed() * 299 + fondo.getGreen() * 587 + fondo.getBlue() * 114) / 1000;
        Color borde = (lum >= 145) ? new Color(35, 35, 35, 190) : new Color(245, 245, 245, 210);
        Color relleno = (lum >= 145) ? new Color(35, 35, 35, 28) : new Color(245, 245, 245, 35);

        g.setColor(relleno);
        g.fill(area);
        g.setColor(borde);
        g.setStroke(new java.awt.BasicStroke(1.5f, java.awt.BasicStroke.CAP_BUTT,
                java.awt.BasicStroke.JOIN_MITER, 10f, new float[]{6f, 4f}, 0f));
        g.draw(area);
    }

    /**
     * Hover highlight: the node's incident edges, a ring around the node, and smaller rings around
     * each neighbour found through those edges.
     */
    private void dibujarHoverNodo(Graphics2D g) {
        if (nodoHover == null || imagenBase == null) {
            return;
        }
        // No hover ring when the hovered node is already the only selected node and no edge is
        // selected, because the selection ring already marks it.
        if (nodoSeleccionado != null
                && nodoSeleccionado.getClave() != null
                && nodoSeleccionado.getClave().equals(nodoHover.getClave())
                && nodosSeleccionados != null && nodosSeleccionados.size() <= 1
                && aristaSeleccionada == null) {
            return;
        }
        String clave = nodoHover.getClave();
        if (clave == null || clave.trim().isEmpty()) {
            return;
        }

        Color fondo = (getBackground() != null) ? getBackground() : Color.WHITE;
        int lum = (fondo.getRed() * 299 + fondo.getGreen() * 587 + fondo.getBlue() * 114) / 1000;
        Color colorRama = (lum >= 145) ? new Color(30, 30, 30, 128) : new Color(245, 245, 245, 165);
        Color colorVecino = (lum >= 145) ? new Color(25, 25, 25, 145) : new Color(250, 250, 250, 180);

        Set<String> vecinos = new LinkedHashSet<>();
        float grosor = (float) Math.max(2.4, Math.min(6.0, 3.2 * zoom));
        g.setStroke(new java.awt.BasicStroke(grosor, java.awt.BasicStroke.CAP_ROUND,
                java.awt.BasicStroke.JOIN_ROUND));
        g.setColor(colorRama);

        if (regionesAristas != null) {
            // Edges are clipped out of node disks so the highlight does not paint over nodes. The
            // finally block restores the clip even if drawing fails.
            Shape clipAnterior = aplicarClipAristasDetrasDeNodos(g);
            try {
                for (RegionAristaRedRelacionalVisual arista : regionesAristas) {
                    if (arista == null) continue;
                    boolean desdeA = clave.equals(arista.getClaveA());
                    boolean desdeB = clave.equals(arista.getClaveB());
                    if (!desdeA && !desdeB) continue;

                    // The neighbour is the opposite end of the edge. A self-loop adds the hovered
                    // key itself.
                    vecinos.add(desdeA ? arista.getClaveB() : arista.getClaveA());
                    g.draw(new java.awt.geom.QuadCurve2D.Double(
                            arista.getX1() * zoom,
                            arista.getY1() * zoom,
                            arista.getCtrlX() * zoom,
                            arista.getCtrlY() * zoom,
                            arista.getX2() * zoom,
                            arista.getY2() * zoom));
                }
            } finally {
                g.setClip(clipAnterior);
            }
        }

        for (RegionNodoRedRelacionalVisual region : regionesNodos) {
            if (region == null) continue;
            boolean esHover = clave.equals(region.getClave());
            boolean esVecino = vecinos.contains(region.getClave());
            if (!esHover && !esVecino) continue;

            double cx = region.getCentroX() * zoom;
            double cy = region.getCentroY() * zoom;
            // Ring offsets in model units: hover 9, selection 7, neighbour 5. Nested rings
            // therefore stay apart.
            double extra = esHover ? 9.0 : 5.0;
            double radio = (region.getRadio() + extra) * zoom;
            float ancho = (float) Math.max(1.8, Math.min(5.0, (esHover ? 3.0 : 2.0) * zoom));

            g.setStroke(new java.awt.BasicStroke(ancho, java.awt.BasicStroke.CAP_ROUND,
                    java.awt.BasicStroke.JOIN_ROUND));
            g.setColor(esHover ? colorRama : colorVecino);
            g.draw(new java.awt.geom.Ellipse2D.Double(cx - radio, cy - radio, radio * 2.0, radio * 2.0));
        }
    }

    /**
     * Sets the clip to the current clip minus every node disk, enlarged by 2.5 model units. The
     * previous clip is returned and the caller must restore it. A null clip is treated as the
     * whole component.
     */
    private Shape aplicarClipAristasDetrasDeNodos(Graphics2D g) {
        Shape anterior = g.getClip();
        Area disponible = (anterior == null)
                ? new Area(new Rectangle2D.Double(0, 0, getWidth(), getHeight()))
                : new Area(anterior);
        if (regionesNodos != null) {
            for (RegionNodoRedRelacionalVisual nodo : regionesNodos) {
                if (nodo == null) continue;
                double cx = nodo.getCentroX() * zoom;
                double cy = nodo.getCentroY() * zoom;
                double radio = (nodo.getRadio() + 2.5) * zoom;
                disponible.subtract(new Area(new java.awt.geom.Ellipse2D.Double(
                        cx - radio, cy - radio, radio * 2.0, radio * 2.0)));
            }
        }
        g.setClip(disponible);
        return anterior;
    }

    private void dibujarHoverArista(Graphics2D g) {
        if (aristaHover == null || imagenBase == null) {
            return;
        }
        // The hovered edge is skipped when mismaArista matches it to the selected edge, which is
        // drawn thicker afterwards.
        if (mismaArista(aristaHover, aristaSeleccionada)) {
            return;
        }

        Shape clipAnterior = aplicarClipAristasDetrasDeNodos(g);
        try {
            double x1 = aristaHover.getX1() * zoom;
            double y1 = aristaHover.getY1() * zoom;
            double cx = aristaHover.getCtrlX() * zoom;
            double cy = aristaHover.getCtrlY() * zoom;
            double x2 = aristaHover.getX2() * zoom;
            double y2 = aristaHover.getY2() * zoom;

            float grosor = (float) Math.max(3.0, Math.min(7.0, 4.0 * zoom));
            g.setStroke(new java.awt.BasicStroke(grosor, java.awt.BasicStroke.CAP_ROUND,
                    java.awt.BasicStroke.JOIN_ROUND));
            Color fondo = (getBackground() != null) ? getBackground() : Color.WHITE;
            int lum = (fondo.getRed() * 299 + fondo.getGreen() * 587 + fondo.getBlue() * 114) / 1000;
            g.setColor((lum >= 145) ? new Color(20, 20, 20, 120) : new Color(245, 245, 245, 170));
            g.draw(new java.awt.geom.QuadCurve2D.Double(x1, y1, cx, cy, x2, y2));
        } finally {
            g.setClip(clipAnterior);
        }
    }

    /**
     * Selected edge, drawn under the same node-disk clip as the hover so it stays behind the
     * nodes.
     */
    private void dibujarSeleccionArista(Graphics2D g) {
        if (aristaSeleccionada == null || imagenBase == null) {
            return;
        }
        Shape clipAnterior = aplicarClipAristasDetrasDeNodos(g);
        try {
            double x1 = aristaSeleccionada.getX1() * zoom;
            double y1 = aristaSeleccionada.getY1() * zoom;
            double cx = aristaSeleccionada.getCtrlX() * zoom;
            double cy = aristaSeleccionada.getCtrlY() * zoom;
            double x2 = aristaSeleccionada.getX2() * zoom;
            double y2 = aristaSeleccionada.getY2() * zoom;

            float grosor = (float) Math.max(4.0, Math.min(9.0, 5.5 * zoom));
            g.setStroke(new java.awt.BasicStroke(grosor, java.awt.BasicStroke.CAP_ROUND,
                    java.awt.BasicStroke.JOIN_ROUND));
            g.setColor(new Color(25, 25, 25, 205));
            g.draw(new java.awt.geom.QuadCurve2D.Double(x1, y1, cx, cy, x2, y2));
        } finally {
            g.setClip(clipAnterior);
        }
    }

    private void dibujarSeleccionNodo(Graphics2D g) {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty() || imagenBase == null) {
            return;
        }
        // The first selected node gets a thicker, more opaque ring than the rest of the selection.
        for (int i = 0; i < nodosSeleccionados.size(); i++) {
            RegionNodoRedRelacionalVisual region = nodosSeleccionados.get(i);
            if (region == null) continue;
            double cx = region.getCentroX() * zoom;
            double cy = region.getCentroY() * zoom;
            double radio = (region.getRadio() + 7.0) * zoom;

            float base = (i == 0) ? 2.8f : 2.2f;
            float grosor = (float) Math.max(2.0, Math.min(5.0, base * zoom));
            g.setStroke(new java.awt.BasicStroke(grosor, java.awt.BasicStroke.CAP_ROUND,
                    java.awt.BasicStroke.JOIN_ROUND));
            g.setColor(new Color(25, 25, 25, (i == 0) ? 215 : 165));
            g.draw(new java.awt.geom.Ellipse2D.Double(cx - radio, cy - radio, radio * 2.0, radio * 2.0));
        }
    }

    /**
     * Draws a small padlock at the top-right edge of each node whose key is in clavesBloqueadas().
     */
    private void dibujarBloqueosNodos(Graphics2D g) {
        Set<String> bloqueadas = clavesBloqueadas();
        if (bloqueadas.isEmpty() || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        for (RegionNodoRedRelacionalVisual region : regionesNodos) {
            if (region == null || !bloqueadas.contains(region.getClave())) {
                continue;
            }
            double cx = region.getCentroX() * zoom;
            double cy = region.getCentroY() * zoom;
            double radio = region.getRadio() * zoom;
            // Icon size follows the zoom, clamped to 8..14 pixels.
            int w = (int) Math.max(8, Math.min(14, Math.round(10.0 * zoom)));
            int h = (int) Math.max(8, Math.min(14, Math.round(10.0 * zoom)));
            int x = (int) Math.round(cx + radio - w * 0.45);
            int y = (int) Math.round(cy - radio - h * 0.25);

            g.setStroke(new java.awt.BasicStroke((float) Math.max(1.2, Math.min(2.2, 1.5 * zoom))));
            g.setColor(new Color(35, 35, 35, 210));
            // The body fills the lower two thirds. The upper half-arc is the shackle.
            g.drawRect(x, y + h / 3, w, h * 2 / 3);
            g.drawArc(x + w / 5, y, w * 3 / 5, h * 2 / 3, 0, 180);
        }
    }
}
