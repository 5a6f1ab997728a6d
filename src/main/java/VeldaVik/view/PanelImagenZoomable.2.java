package VeldaVik.view;
import Modelo.Analisis.MovimientoGrupoNodosRedRelacionalVisual;
import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * JLabel that shows a zoomable image and handles node hover, area selection, node dragging and
 * viewport panning. Finished moves are published as property changes named
 * "movimientoNodoRedRelacionalVisual" (one node) or "movimientoGrupoNodosRedRelacionalVisual"
 * (several).
 */
public class PanelImagenZoomable extends JLabel {
    private BufferedImage imagenBase;

    private double zoom = 1.0;

    private Point inicioArrastrePantalla;
    private Point inicioVista;

    private RegionAristaRedRelacionalVisual aristaHover;
    private RegionNodoRedRelacionalVisual nodoHover;

    private Point inicioSeleccionArea;
    private Point finSeleccionArea;
    private boolean seleccionandoArea;
    private boolean seleccionAreaAcumulativa;
    private boolean seleccionAreaSuperoUmbral;
    /**
     * System.nanoTime deadline until which a left click is swallowed after an area selection. 0
     * means no deadline.
     */
    private long suprimirClickAreaHastaNanos;

    private RegionNodoRedRelacionalVisual nodoArrastreManual;
    /**
     * Starts as an empty list rather than null, so the release handler can test isEmpty.
     */
    private List<RegionNodoRedRelacionalVisual> nodosArrastreManual = Collections.emptyList();
    private Point inicioArrastreNodoManual;
    private Point puntoArrastreNodoManual;
    private boolean arrastreNodoManualSuperoUmbral;
    private double deltaArrastreAjustadoXVisual;
    private double deltaArrastreAjustadoYVisual;
    /**
     * Same as the area deadline, but set after a node drag.
     */
    private long suprimirClickNodoManualHastaNanos;
    /**
     * Searches outward from the middle for a cut where both halves fit within max. At each
     * distance the left cut is tried before the right one. The cut can land inside a word. Null or
     * empty text gives {""}; if no cut fits, the whole text is returned as one line.
     */
    private String[] partirEnDosLineasDetalle(String texto, FontMetrics fm, int max) {
        if (texto == null || texto.isEmpty() || fm == null) {
            return new String[] {""};
        }

        int corteMejor = -1;
        int centro = texto.length() / 2;
        for (int distancia = 0; distancia < texto.length(); distancia++) {
            int izquierda = centro - distancia;
            int derecha = centro + distancia;

            if (izquierda > 0 && izquierda < texto.length() && cabeParticionDetalle(texto, izquierda, fm, max)) {
                corteMejor = izquierda;
                break;
            }
            if (derecha > 0 && derecha < texto.length() && cabeParticionDetalle(texto, derecha, fm, max)) {
                corteMejor = derecha;
                break;
            }
        }

        if (corteMejor < 1 || corteMejor >= texto.length()) {
            return new String[] {texto};
        }
        return new String[] {
            texto.substring(0, corteMejor),
            texto.substring(corteMejor)
        };
    }

    private boolean cabeParticionDetalle(String texto, int corte, FontMetrics fm, int max) {
        return fm.stringWidth(texto.substring(0, corte)) <= max
            && fm.stringWidth(texto.substring(corte)) <= max;
    }

    /**
     * Drops one trailing char at a time until text plus "…" fits. If not even one char fits, only
     * "…" is returned, and that may still be wider than max.
     */
    private String recortarAAnchoDetalle(String texto, FontMetrics fm, int max) {
        String t = texto == null ? "" : texto.trim();
        if (fm == null || t.isEmpty() || fm.stringWidth(t) <= max) {
            return t;
        }
        String sufijo = "…";
        while (!t.isEmpty() && fm.stringWidth(t + sufijo) > max) {
            t = t.substring(0, t.length() - 1);
        }
        return t.isEmpty() ? sufijo : t + sufijo;
    }

    /**
     * Prefers the key over the label, both stripped of prefixes. If stripping leaves nothing, it
     * falls back to the raw trimmed label or key. Never returns null.
     */
    private String etiquetaHojaVisibleDetalle(RegionNodoRedRelacionalVisual region) {
        if (region == null) {
            return "";
        }
        String clave = quitarPrefijosInternosDetalle(region.getClave());
        if (!clave.isEmpty()) {
            return clave;
        }
        String etiqueta = quitarPrefijosInternosDetalle(region.getEtiqueta());
        return etiqueta.isEmpty() ? textoSeguro(region.getEtiqueta(), region.getClave()) : etiqueta;
    }

    /**
     * Same fallbacks as etiquetaHojaVisibleDetalle, but the label comes before the key.
     */
    private String etiquetaVisibleDetalle(RegionNodoRedRelacionalVisual region) {
        if (region == null) {
            return "";
        }
        String etiqueta = quitarPrefijosInternosDetalle(region.getEtiqueta());
        if (etiqueta.isEmpty()) {
            etiqueta = quitarPrefijosInternosDetalle(region.getClave());
        }
        if (etiqueta.isEmpty()) {
            etiqueta = textoSeguro(region.getEtiqueta(), region.getClave());
        }
        return etiqueta == null ? "" : etiqueta.trim();
    }

    /**
     * Never returns less than radioActual. A numeric label needs half its width plus 14. Example:
     * width 60 gives max(r, 44).
     */
    private double calcularRadioNecesarioDetalle(String etiqueta, FontMetrics fm, double radioActual, RegionNodoRedRelacionalVisual region) {
        if (etiqueta == null || etiqueta.trim().isEmpty() || fm == null) {
            return radioActual;
        }

        String limpio = etiqueta.trim();
        int ancho = fm.stringWidth(limpio);
        boolean numerica = esEtiquetaPredominantementeNumerica(limpio);
        double padding = numerica ? 14.0 : 10.0;
        if (numerica) {
            return Math.max(radioActual, (ancho / 2.0) + padding);
        }

        int maxAnchoLinea = Math.max(ancho, fm.stringWidth(limpio));
        // Text fits inside the circle when its width is at most max(16, 2r − 2·padding). Example:
        // r=30 and padding 10 give 40.
        if (maxAnchoLinea <= Math.max(16.0, (radioActual * 2.0) - (padding * 2.0))) {
            return radioActual;
        }

        // The split limit is the full diameter, not the padded inner width. The result is half the
        // widest line plus padding plus 4.
        String[] lineas = partirEnDosLineasDetalle(limpio, fm, Math.max(16, (int) Math.round(radioActual * 2.0)));
        if (lineas.length > 1) {
            int maxLinea = 0;
            for (String linea : lineas) {
                maxLinea = Math.max(maxLinea, fm.stringWidth(linea));
            }
            return Math.max(radioActual, (maxLinea / 2.0) + padding + 4.0);
        }
        return Math.max(radioActual, (ancho / 2.0) + padding + 4.0);
    }

    /**
     * Ignores whitespace and - + ( ). At least 70% of the remaining chars, rounded up, must be
     * digits. Example: "A123" has 3 of 4, needing ceil(2.8)=3, so true. "AB12" gives false.
     */
    private boolean esEtiquetaPredominantementeNumerica(String etiqueta) {
        if (etiqueta == null) {
            return false;
        }
        int utiles = 0;
        int numericos = 0;
        for (int i = 0; i < etiqueta.length(); i++) {
            char c = etiqueta.charAt(i);
            if (Character.isWhitespace(c) || c == '-' || c == '+' || c == '(' || c == ')') {
                continue;
            }
            utiles++;
            if (Character.isDigit(c)) {
                numericos++;
            }
        }
        return utiles > 0 && numericos >= Math.max(1, (int) Math.ceil(utiles * 0.70));
    }

    /**
     * Case-insensitive. A leading "C:" is removed once, and only at the very start. After that,
     * AR:, NUM: and INT: are removed repeatedly in any order, trimming between steps. Example: "c:
     * num:AR: 12" becomes "12".
     */
    private String quitarPrefijosInternosDetalle(String valor) {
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
            for (String prefijo : new String[] {"AR:", "NUM:", "INT:"}) {
                if (texto.regionMatches(true, 0, prefijo, 0, prefijo.length())) {
                    texto = texto.substring(prefijo.length()).trim();
                    cambio = true;
                    break;
                }
            }
        } while (cambio && !texto.isEmpty());
        return texto;
    }

    private String textoSeguro(String preferido, String alternativo) {
        String p = preferido == null ? "" : preferido.trim();
        if (!p.isEmpty()) {
            return p;
        }
        return alternativo == null ? "" : alternativo.trim();
    }

    /**
     * The limit is at least 4. Longer text keeps max−1 chars plus "…". Example: ("abcdefgh", 5)
     * gives "abcd…".
     */
    private String abreviarDetalle(String texto, int maxCaracteres) {
        String t = texto == null ? "" : texto.trim();
        int max = Math.max(4, maxCaracteres);
        if (t.length() <= max) {
            return t;
        }
        return t.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Nodes take precedence over edges. The locked note is spliced in before "</html>". If the
     * tooltip lacks that tag, String.replace leaves it unchanged.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        Point punto = event == null ? null : event.getPoint();
        RegionNodoRedRelacionalVisual region = buscarRegion(punto);
        if (region != null) {
            String tooltip = region.construirTooltip();
            if (estaBloqueado(region.getClave())) {
                return tooltip == null
                    ? "<html>Posición bloqueada.</html>"
                    : tooltip.replace("</html>", "<br><b>Posición bloqueada.</b></html>");
            }
            return tooltip;
        }
        RegionAristaRedRelacionalVisual arista = buscarArista(punto);
        if (arista != null) {
            return arista.construirTooltip();
        }
        return super.getToolTipText(event);
    }

    private void instalarInteraccion() {
        this.addMouseWheelListener(this::procesarRueda);

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only the first press of a click sequence starts a drag, selection or pan.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    requestFocusInWindow();
                    // Shift starts an area selection, which takes priority over node dragging and
                    // panning. Ctrl or Meta makes the selection add to the current one.
                    if (e.isShiftDown()) {
                        inicioArrastrePantalla = null;
                        inicioVista = null;
                        inicioSeleccionArea = e.getPoint();
                        finSeleccionArea = e.getPoint();
                        seleccionandoArea = true;
                        seleccionAreaAcumulativa = e.isControlDown() || e.isMetaDown();
                        seleccionAreaSuperoUmbral = false;
                        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                        e.consume();
                        return;
                    }
                    // With Ctrl or Meta held, a press on a node starts no drag. The click can then
                    // toggle selection in mouseClicked, and the press falls through to panning.
                    if (!e.isControlDown() && !e.isMetaDown()) {
                        RegionNodoRedRelacionalVisual nodoMover = buscarRegion(e.getPoint());
                        if (nodoMover != null) {
                            // A locked node starts neither a drag nor a pan.
                            if (estaBloqueado(nodoMover.getClave())) {
                                inicioArrastrePantalla = null;
                                inicioVista = null;
                                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                return;
                            }
                            inicioArrastrePantalla = null;
                            inicioVista = null;
                            nodoArrastreManual = nodoMover;
                            // The group to move is fixed at press time.
                            nodosArrastreManual = resolverNodosArrastreManual(nodoMover);
                            inicioArrastreNodoManual = e.getPoint();
                            puntoArrastreNodoManual = e.getPoint();
                            arrastreNodoManualSuperoUmbral = false;
                            limpiarGuiasMagneticasArrastre();
                            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                            return;
                        }
                    }

                    JViewport viewport = obtenerViewport();
                    if (viewport != null) {
                        inicioArrastrePantalla = puntoPantallaSeguro(e);
                        inicioVista = viewport.getViewPosition();
                        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (nodoArrastreManual != null) {
                    boolean movioNodo = arrastreNodoManualSuperoUmbral;
                    if (movioNodo && puntoArrastreNodoManual != null) {
                        // Guides are recomputed with the Alt state at release, so the adjusted
                        // delta matches the final point.
                        actualizarGuiasMagneticasArrastre(e.isAltDown());
                        double deltaXVisual = deltaArrastreAjustadoXVisual;
                        double deltaYVisual = deltaArrastreAjustadoYVisual;
                        // Puts a floor under zoom so the division below cannot be by zero.
                        double z = Math.max(0.0001, zoom);
                        List<MovimientoNodoRedRelacionalVisual> movimientos = new ArrayList<MovimientoNodoRedRelacionalVisual>();
                        List<RegionNodoRedRelacionalVisual> grupo = nodosArrastreManual == null || nodosArrastreManual.isEmpty()
                                ? Collections.singletonList(nodoArrastreManual)
                                : nodosArrastreManual;
                        // Converts the screen delta to image coordinates. Example: zoom 2 and a
                        // 100 px drag give 50.
                        double deltaXBase = deltaXVisual / z;
                        double deltaYBase = deltaYVisual / z;
                        // Clamp the shift so no node of the group leaves the image margins.
                        if (imagenBase != null && !grupo.isEmpty()) {
                            double minimoDx = Double.NEGATIVE_INFINITY;
                            double maximoDx = Double.POSITIVE_INFINITY;
                            double minimoDy = Double.NEGATIVE_INFINITY;
                            double maximoDy = Double.POSITIVE_INFINITY;
                            // Centers stay within x∈[42, width−42] and y∈[92, height−72]. Math.max
                            // keeps each upper bound at or above the lower one on small images.
                            // Example: width 60 pins x to 42. The whole group gets one clamped
                            // delta, so the nodes keep their relative layout.
                            int limiteXMax = Math.max(42, imagenBase.getWidth() - 42);
                            int limiteYMax = Math.max(92, imagenBase.getHeight() - 72);
                            for (RegionNodoRedRelacionalVisual nodo : grupo) {
                                if (nodo == null) {
                                    continue;
                                }
                                minimoDx = Math.max(minimoDx, 42.0 - nodo.getCentroX());
                                maximoDx = Math.min(maximoDx, limiteXMax - nodo.getCentroX());
                                minimoDy = Math.max(minimoDy, 92.0 - nodo.getCentroY());
                                maximoDy = Math.min(maximoDy, limiteYMax - nodo.getCentroY());
                            }
                            deltaXBase = Math.max(minimoDx, Math.min(maximoDx, deltaXBase));
                            deltaYBase = Math.max(minimoDy, Math.min(maximoDy, deltaYBase));
                        }
                        for (RegionNodoRedRelacionalVisual nodo : grupo) {
                            if (nodo == null) {
                                continue;
                            }
                            int xBase = (int) Math.round(nodo.getCentroX() + deltaXBase);
                            int yBase = (int) Math.round(nodo.getCentroY() + deltaYBase);
                            movimientos.add(new MovimientoNodoRedRelacionalVisual(nodo.getClave(), xBase, yBase));
                        }
                        // Releasing after a drag still produces a click. Swallowing clicks for 300
                        // ms keeps that click from changing the selection.
                        suprimirClickNodoManualHastaNanos = System.nanoTime() + 300000000L;
                        // An empty move list fires nothing. The old value is null, so each event
                        // is always delivered.
                        if (movimientos.size() <= 1) {
                            MovimientoNodoRedRelacionalVisual movimiento = movimientos.isEmpty() ? null : movimientos.get(0);
                            if (movimiento != null) {
                                firePropertyChange("movimientoNodoRedRelacionalVisual", null, movimiento);
                            }
                        } else {
                            firePropertyChange("movimientoGrupoNodosRedRelacionalVisual", null,
                                    new MovimientoGrupoNodosRedRelacionalVisual(movimientos));
                        }
                    }
                    limpiarArrastreNodoManual();
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    repaint();
                    // A press and release without real movement is not consumed, so the click
                    // still selects the node.
                    if (movioNodo) {
                        e.consume();
                    }
                    return;
                }

                if (seleccionandoArea) {
                    finSeleccionArea = e.getPoint();
                    actualizarUmbralSeleccionArea();
                    if (seleccionAreaSuperoUmbral) {
                        aplicarSeleccionArea();
                        // Only a selection past the threshold swallows the next click (250 ms). A
                        // tiny shift-drag behaves like a plain click.
                        suprimirClickAreaHastaNanos = System.nanoTime() + 250000000L;
                    }
                    limpiarEstadoSeleccionArea();
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    repaint();
                    e.consume();
                    return;
                }

                inicioArrastrePantalla = null;
                inicioVista = null;
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Ctrl or Meta plus right click toggles a route endpoint and never reaches the
                // left-click handling.
                if (e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e)
                        && (e.isControlDown() || e.isMetaDown())) {
                    requestFocusInWindow();
                    RegionNodoRedRelacionalVisual nodoRuta = buscarRegion(e.getPoint());
                    if (nodoRuta != null) {
                        alternarExtremoRuta(nodoRuta);
                        e.consume();
                    }
                    return;
                }

                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }

                // Each suppression deadline is one-shot and is cleared on the first click checked,
                // whether or not it had expired.
                if (suprimirClickNodoManualHastaNanos > 0L && System.nanoTime() <= suprimirClickNodoManualHastaNanos) {
                    suprimirClickNodoManualHastaNanos = 0L;
                    e.consume();
                    return;
                }
                suprimirClickNodoManualHastaNanos = 0L;

                if (suprimirClickAreaHastaNanos > 0L && System.nanoTime() <= suprimirClickAreaHastaNanos) {
                    suprimirClickAreaHastaNanos = 0L;
                    e.consume();
                    return;
                }
                suprimirClickAreaHastaNanos = 0L;

                // The first click of a double click has already selected or cleared before the
                // zoom resets.
                if (e.getClickCount() == 2) {
                    restaurarZoom();
                    return;
                }

                if (e.getClickCount() == 1) {
                    RegionNodoRedRelacionalVisual nodo = buscarRegion(e.getPoint());
                    if (nodo != null) {
                        if (e.isControlDown() || e.isMetaDown()) {
                            alternarRegionSeleccion(nodo);
                        } else {
                            seleccionarRegion(nodo);
                        }
                        return;
                    }

                    RegionAristaRedRelacionalVisual arista = buscarArista(e.getPoint());
                    if (arista != null) {
                        seleccionarArista(arista);
                        return;
                    }

                    // A click on empty space clears the selection.
                    seleccionarRegion(null);
                }
            }
        });

        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (nodoArrastreManual != null) {
                    puntoArrastreNodoManual = e.getPoint();
                    if (inicioArrastreNodoManual != null) {
                        int dx = puntoArrastreNodoManual.x - inicioArrastreNodoManual.x;
                        int dy = puntoArrastreNodoManual.y - inicioArrastreNodoManual.y;
                        // A drag counts only after moving 6 px (squared distance 36). Before that
                        // nothing repaints, and the return also prevents panning.
                        if ((dx * dx) + (dy * dy) >= 36) {
                            arrastreNodoManualSuperoUmbral = true;
                        }
                    }
                    if (arrastreNodoManualSuperoUmbral) {
                        actualizarGuiasMagneticasArrastre(e.isAltDown());
                        repaint();
                        e.consume();
                    }
                    return;
                }

                if (seleccionandoArea) {
                    finSeleccionArea = e.getPoint();
                    actualizarUmbralSeleccionArea();
                    repaint();
                    e.consume();
                    return;
                }
                desplazarPorArrastre(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Hover is frozen during a drag or area selection so the highlight does not
                // flicker.
                if (seleccionandoArea || nodoArrastreManual != null) {
                    return;
                }
                RegionNodoRedRelacionalVisual nuevoNodo = buscarRegion(e.getPoint());
                // Edges are searched only when no node is under the cursor.
                RegionAristaRedRelacionalVisual nuevaArista = nuevoNodo == null
                        ? buscarArista(e.getPoint())
                        : null;
                boolean cambioNodo = !mismaSeleccion(nodoHover, nuevoNodo);
                boolean cambioArista = !mismaArista(aristaHover, nuevaArista);
                if (cambioNodo || cambioArista) {
                    nodoHover = nuevoNodo;
                    aristaHover = nuevaArista;
                    repaint();
                }
                setCursor(Cursor.getPredefinedCursor(nuevoNodo == null && nuevaArista == null
                        ? Cursor.DEFAULT_CURSOR
                        : Cursor.HAND_CURSOR));
            }
        });

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                if (aristaHover != null || nodoHover != null) {
                    aristaHover = null;
                    nodoHover = null;
                    repaint();
                }
                // While panning, the move cursor stays even after the pointer leaves the label.
                if (inicioArrastrePantalla == null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
    }
}
