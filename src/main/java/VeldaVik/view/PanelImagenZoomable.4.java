package VeldaVik.view;
import Modelo.Analisis.MovimientoGrupoNodosRedRelacionalVisual;
import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class PanelImagenZoomable extends JLabel {

    private BufferedImage imagenBase;
    private double zoom = 1.0;
    private Point inicioArrastrePantalla;
    private Point inicioVista;
    private List<RegionNodoRedRelacionalVisual> regionesNodos = Collections.emptyList();
    private List<RegionNodoRedRelacionalVisual> nodosSeleccionados = Collections.emptyList();
    private RegionNodoRedRelacionalVisual nodoSeleccionado;
    private RegionAristaRedRelacionalVisual aristaSeleccionada;
    private Point inicioSeleccionArea;
    private Point finSeleccionArea;
    private boolean seleccionandoArea;
    private boolean seleccionAreaAcumulativa;
    private boolean seleccionAreaSuperoUmbral;
    private List<RegionNodoRedRelacionalVisual> extremosRutaSeleccionados = Collections.emptyList();
    private String estadoRutaNotificado = "";
    private boolean seleccionBusquedaVisualActiva = false;
    private RegionNodoRedRelacionalVisual nodoArrastreManual;
    private List<RegionNodoRedRelacionalVisual> nodosArrastreManual = Collections.emptyList();
    private Point inicioArrastreNodoManual;
    private Point puntoArrastreNodoManual;
    private boolean arrastreNodoManualSuperoUmbral;

    private List<RegionNodoRedRelacionalVisual> nodosSeleccionadosMovibles() {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty()) {
            return Collections.emptyList();
        }
        List<RegionNodoRedRelacionalVisual> salida = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
            // Locked and null nodes are left out; the result is a new mutable list, or the shared
            // empty list.
            if (nodo != null && !estaBloqueado(nodo.getClave())) {
                salida.add(nodo);
            }
        }
        return salida;
    }

    private void emitirMovimientosAlineacion(List<MovimientoNodoRedRelacionalVisual> movimientos) {
        if (movimientos == null || movimientos.isEmpty()) {
            return;
        }
        // Same rule as microajustarSeleccion: one move gives a single-node event, several give one
        // group event.
        if (movimientos.size() == 1) {
            firePropertyChange("movimientoNodoRedRelacionalVisual", null, movimientos.get(0));
        } else {
            firePropertyChange("movimientoGrupoNodosRedRelacionalVisual", null,
                    new MovimientoGrupoNodosRedRelacionalVisual(movimientos));
        }
    }

    private void instalarAccionMicroajuste(ActionMap acciones, String claveAccion, int dx, int dy) {
        acciones.put(claveAccion, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // dx and dy are fixed when the action is installed, so each key binding always
                // nudges by the same step.
                microajustarSeleccion(dx, dy);
            }
        });
    }

    private void microajustarSeleccion(int dx, int dy) {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty()) {
            return;
        }
        List<MovimientoNodoRedRelacionalVisual> movimientos = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
            if (nodo == null || estaBloqueado(nodo.getClave())) {
                continue;
            }
            int x = nodo.getCentroX() + dx;
            int y = nodo.getCentroY() + dy;
            // Keep the moved node inside the image margins
            if (imagenBase != null) {
                // Margins are 42 left and right, 92 top and 72 bottom. Math.max keeps the upper
                // bound at or above the lower one, so in a 60-wide image x stays at 42.
                x = limitar(x, 42, Math.max(42, imagenBase.getWidth() - 42));
                y = limitar(y, 92, Math.max(92, imagenBase.getHeight() - 72));
            }
            movimientos.add(new MovimientoNodoRedRelacionalVisual(nodo.getClave(), x, y));
        }
        if (movimientos.isEmpty()) {
            return;
        }
        // One move is sent as a single-node event and several as one group event, so listeners get
        // one change per keystroke.
        if (movimientos.size() == 1) {
            firePropertyChange("movimientoNodoRedRelacionalVisual", null, movimientos.get(0));
        } else {
            firePropertyChange("movimientoGrupoNodosRedRelacionalVisual", null,
                    new MovimientoGrupoNodosRedRelacionalVisual(movimientos));
        }
    }

    private Set<String> clavesBloqueadas() {
        // The locked set is rebuilt from the client property on every call. Anything but a
        // Collection means nothing is locked, and null or blank entries are dropped.
        Object valor = getClientProperty("nodosBloqueadosRedRelacionalVisual");
        if (!(valor instanceof Collection<?>)) {
            return Collections.emptySet();
        }
        LinkedHashSet<String> salida = new LinkedHashSet<>();
        for (Object item : (Collection<?>) valor) {
            if (item == null) {
                continue;
            }
            String clave = String.valueOf(item).trim();
            if (!clave.isEmpty()) {
                salida.add(clave);
            }
        }
        return salida;
    }

    private boolean estaBloqueado(String clave) {
        // The key is trimmed so it matches the trimmed stored keys.
        return clave != null && clavesBloqueadas().contains(clave.trim());
    }

    private void limpiarSeleccionInteractiva() {
        seleccionBusquedaVisualActiva = false;
        boolean habiaNodos = nodosSeleccionados != null && !nodosSeleccionados.isEmpty();
        boolean habiaArista = aristaSeleccionada != null;
        boolean habiaRuta = extremosRutaSeleccionados != null && !extremosRutaSeleccionados.isEmpty();
        // With nothing selected it returns before any repaint or event.
        if (!habiaNodos && !habiaArista && !habiaRuta) {
            return;
        }
        // State is cleared before listeners hear of it, and the edge event goes out before the
        // node event.
        nodoSeleccionado = null;
        nodosSeleccionados = Collections.emptyList();
        aristaSeleccionada = null;
        limpiarExtremosRuta(true);
        repaint();
        if (habiaArista) {
            notificarSeleccionArista(null);
        }
        if (habiaNodos) {
            notificarSeleccion(null);
        }
    }

    private void seleccionarTodosLosNodosVisibles() {
        seleccionBusquedaVisualActiva = false;
        if (regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        List<RegionNodoRedRelacionalVisual> todos = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : regionesNodos) {
            // Nodes with a null or blank key cannot be selected; the first remaining node becomes
            // the primary one.
            if (nodo != null && nodo.getClave() != null && !nodo.getClave().trim().isEmpty()) {
                todos.add(nodo);
            }
        }
        if (todos.isEmpty()) {
            return;
        }
        boolean habiaArista = aristaSeleccionada != null;
        aristaSeleccionada = null;
        nodosSeleccionados = Collections.unmodifiableList(todos);
        nodoSeleccionado = todos.get(0);
        repaint();
        if (habiaArista) {
            notificarSeleccionArista(null);
        }
        notificarSeleccion(nodoSeleccionado);
    }

    private void encuadrarSeleccionOContenido() {
        if (imagenBase == null || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        JViewport viewport = obtenerViewport();
        if (viewport == null) {
            return;
        }

        List<RegionNodoRedRelacionalVisual> nodosRuta = nodosRutaActiva();
        // Framing priority is: nodes of the active route, then route endpoints, then the selected
        // nodes, then every node.
        List<RegionNodoRedRelacionalVisual> objetivo = !nodosRuta.isEmpty()
                ? nodosRuta
                : (extremosRutaSeleccionados != null && !extremosRutaSeleccionados.isEmpty()
                        ? extremosRutaSeleccionados
                        : (nodosSeleccionados != null && !nodosSeleccionados.isEmpty() ? nodosSeleccionados : regionesNodos));

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (RegionNodoRedRelacionalVisual nodo : objetivo) {
            if (nodo == null) {
                continue;
            }
            // Each node adds a margin of at least 28, or its radius plus 24, so labels and halos
            // stay in frame.
            double margen = Math.max(28.0, nodo.getRadio() + 24.0);
            minX = Math.min(minX, nodo.getCentroX() - margen);
            maxX = Math.max(maxX, nodo.getCentroX() + margen);
            minY = Math.min(minY, nodo.getCentroY() - margen);
            maxY = Math.max(maxY, nodo.getCentroY() + margen);
        }
        // Bounds stay infinite only when every target node is null.
        if (!Double.isFinite(minX) || !Double.isFinite(maxX) || !Double.isFinite(minY) || !Double.isFinite(maxY)) {
            return;
        }

        Dimension extent = viewport.getExtentSize();
        if (extent.width <= 0 || extent.height <= 0) {
            return;
        }

        double anchoBase = Math.max(1, maxX - minX);
        double altoBase = Math.max(1, maxY - minY);
        // The box fills 88% of the viewport, and framing never zooms in past 1.0. Example: 800x600
        // viewport, 2000x1000 box gives min(0.352, 0.528) = 0.352.
        double candidato = Math.min(extent.width * 0.88 / anchoBase, extent.height * 0.88 / altoBase);
        candidato = Math.min(candidato, 1.0);
        double nuevoZoom = Math.max(0.35, Math.min(8.0, candidato));
        final double centroBaseX = (minX + maxX) / 2.0;
        final double centroBaseY = (minY + maxY) / 2.0;

        aplicarZoom(nuevoZoom, centroVisibleEnComponente());
        final JViewport finalViewport = viewport;
        // Center the view once the new preferred size has been laid out
        SwingUtilities.invokeLater(() -> {
            Dimension pref = getPreferredSize();
            Dimension visible = finalViewport.getExtentSize();
            int centroX = (int) Math.round(centroBaseX * zoom);
            int centroY = (int) Math.round(centroBaseY * zoom);
            int x = limitar(centroX - visible.width / 2, 0, Math.max(0, pref.width - visible.width));
            int y = limitar(centroY - visible.height / 2, 0, Math.max(0, pref.height - visible.height));
            finalViewport.setViewPosition(new Point(x, y));
        });
    }

    private void actualizarUmbralSeleccionArea() {
        if (inicioSeleccionArea == null || finSeleccionArea == null) {
            return;
        }
        int dx = finSeleccionArea.x - inicioSeleccionArea.x;
        int dy = finSeleccionArea.y - inicioSeleccionArea.y;
        // 36 is 6 px squared. Once crossed the flag stays set until limpiarEstadoSeleccionArea,
        // even if the pointer returns.
        if (dx * dx + dy * dy >= 36) {
            seleccionAreaSuperoUmbral = true;
        }
    }

    private void aplicarSeleccionArea() {
        Rectangle2D area = rectanguloSeleccionArea();
        if (area == null || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }

        LinkedHashSet<String> claves = new LinkedHashSet<>();
        // With accumulation, earlier keys stay first and the LinkedHashSet drops duplicates.
        if (seleccionAreaAcumulativa && nodosSeleccionados != null) {
            for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
                if (nodo != null && nodo.getClave() != null && !nodo.getClave().trim().isEmpty()) {
                    claves.add(nodo.getClave());
                }
            }
        }

        RegionNodoRedRelacionalVisual ultimoIncluido = null;
        for (RegionNodoRedRelacionalVisual nodo : regionesNodos) {
            if (nodo == null || nodo.getClave() == null || nodo.getClave().trim().isEmpty()) {
                continue;
            }
            // The area is in component pixels, so node centres are scaled by the current zoom
            // before testing.
            double cx = nodo.getCentroX() * zoom;
            double cy = nodo.getCentroY() * zoom;
            if (area.contains(cx, cy)) {
                claves.add(nodo.getClave());
                ultimoIncluido = nodo;
            }
        }

        boolean habiaArista = aristaSeleccionada != null;
        aristaSeleccionada = null;
        aplicarSeleccionPorClaves(claves);
        // The primary node becomes the last enclosed one in regionesNodos order. If none was
        // enclosed, what aplicarSeleccionPorClaves left stands.
        if (ultimoIncluido != null) {
            nodoSeleccionado = ultimoIncluido;
        }
        repaint();
        if (habiaArista) {
            notificarSeleccionArista(null);
        }
        notificarSeleccion(nodoSeleccionado);
    }

    private Rectangle2D rectanguloSeleccionArea() {
        if (inicioSeleccionArea == null || finSeleccionArea == null) {
            return null;
        }
        // Normalizes a drag made in any direction into a non-negative rectangle.
        double x = Math.min(inicioSeleccionArea.x, finSeleccionArea.x);
        double y = Math.min(inicioSeleccionArea.y, finSeleccionArea.y);
        double w = Math.abs(finSeleccionArea.x - inicioSeleccionArea.x);
        double h = Math.abs(finSeleccionArea.y - inicioSeleccionArea.y);
        return new Rectangle2D.Double(x, y, w, h);
    }

    private void limpiarEstadoSeleccionArea() {
        inicioSeleccionArea = null;
        finSeleccionArea = null;
        seleccionandoArea = false;
        seleccionAreaAcumulativa = false;
        seleccionAreaSuperoUmbral = false;
    }

    private List<RegionNodoRedRelacionalVisual> resolverNodosArrastreManual(RegionNodoRedRelacionalVisual ancla) {
        if (ancla == null) {
            return Collections.emptyList();
        }
        // Dragging a node outside a multi-selection, or with at most one selected, moves only that
        // node. The anchor is returned as is here.
        if (nodosSeleccionados == null || nodosSeleccionados.size() <= 1) {
            return Collections.singletonList(ancla);
        }
        boolean anclaSeleccionada = false;
        for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
            // The anchor must have a non-null key here.
            if (nodo != null && ancla.getClave().equals(nodo.getClave())) {
                anclaSeleccionada = true;
                break;
            }
        }
        if (!anclaSeleccionada) {
            return Collections.singletonList(ancla);
        }
        List<RegionNodoRedRelacionalVisual> movibles = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
            if (nodo != null && !estaBloqueado(nodo.getClave())) {
                movibles.add(nodo);
            }
        }
        // Empty when every selected node is locked, so the drag moves nothing.
        if (movibles.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(movibles);
    }

    private void limpiarArrastreNodoManual() {
        nodoArrastreManual = null;
        nodosArrastreManual = Collections.emptyList();
        inicioArrastreNodoManual = null;
        puntoArrastreNodoManual = null;
        arrastreNodoManualSuperoUmbral = false;
        // Also clears the magnetic guides so none remain after a drag ends or is cancelled.
        limpiarGuiasMagneticasArrastre();
    }

    private void procesarRueda(MouseWheelEvent e) {
        if (imagenBase == null || e.getWheelRotation() == 0) {
            return;
        }
        // One notch toward the user (rotation -1) multiplies zoom by 1.12, and one notch away
        // divides by it. Only events with a nonzero whole-notch rotation reach this line.
        double factor = Math.pow(1.12, -e.getPreciseWheelRotation());
        aplicarZoom(zoom * factor, e.getPoint());
        e.consume();
    }

    /**
     * Zoom is kept in 0.35–8.0, and changes under 0.0001 are dropped so repeated wheel ticks at a
     * limit do no layout work.
     */
    private void aplicarZoom(double nuevoZoom, Point anclaComponente) {
        if (imagenBase == null) {
            return;
        }
        double limitado = Math.max(0.35, Math.min(8.0, nuevoZoom));
        if (Math.abs(limitado - zoom) < 0.0001) {
            return;
        }

        JViewport viewport = obtenerViewport();
        Point vistaAnterior = viewport == null ? new Point() : viewport.getViewPosition();
        Point ancla = anclaComponente == null ? centroVisibleEnComponente() : anclaComponente;
        // The anchor keeps its offset from the view corner. Example: zoom 1→2, anchor x 300, view
        // x 100 gives offset 200, new anchor 600 and new view x 400.
        double relacion = limitado / zoom;
        int offsetX = ancla.x - vistaAnterior.x;
        int offsetY = ancla.y - vistaAnterior.y;
        int nuevoAnclaX = (int) Math.round(ancla.x * relacion);
        int nuevoAnclaY = (int) Math.round(ancla.y * relacion);

        zoom = limitado;
        revalidate();
        repaint();

        // Keep the anchor point at the same on-screen position after zooming
        if (viewport != null) {
            // Runs later because the preferred size for the new zoom is only laid out after
            // revalidate; the view position is limited to 0..pref-extent.
            SwingUtilities.invokeLater(() -> {
                Dimension pref = getPreferredSize();
                Dimension extent = viewport.getExtentSize();
                int x = limitar(nuevoAnclaX - offsetX, 0, Math.max(0, pref.width - extent.width));
                int y = limitar(nuevoAnclaY - offsetY, 0, Math.max(0, pref.height - extent.height));
                viewport.setViewPosition(new Point(x, y));
            });
        }
    }

    private void desplazarPorArrastre(MouseEvent e) {
        if (inicioArrastrePantalla == null || inicioVista == null) {
            return;
        }
        JViewport viewport = obtenerViewport();
        if (viewport == null) {
            return;
        }
        Point actual = puntoPantallaSeguro(e);
        // The delta uses screen points, so moving the viewport does not shift the reference. The
        // view moves opposite to the pointer and is held inside 0..pref-extent.
        int dx = actual.x - inicioArrastrePantalla.x;
        int dy = actual.y - inicioArrastrePantalla.y;

        Dimension pref = getPreferredSize();
        Dimension extent = viewport.getExtentSize();
        int x = limitar(inicioVista.x - dx, 0, Math.max(0, pref.width - extent.width));
        int y = limitar(inicioVista.y - dy, 0, Math.max(0, pref.height - extent.height));
        viewport.setViewPosition(new Point(x, y));
    }

    private void seleccionarRegion(RegionNodoRedRelacionalVisual region) {
        seleccionBusquedaVisualActiva = false;
        // Clicking the node that is already the only selection, with no edge selected, sends no
        // event.
        if (mismaSeleccion(nodoSeleccionado, region) && aristaSeleccionada == null
                && nodosSeleccionados != null && nodosSeleccionados.size() <= 1) {
            return;
        }
        boolean habiaArista = aristaSeleccionada != null;
        aristaSeleccionada = null;
        nodoSeleccionado = region;
        // A null region clears the node selection.
        nodosSeleccionados = region == null
                ? Collections.emptyList()
                : Collections.singletonList(region);
        repaint();
        if (habiaArista) {
            notificarSeleccionArista(null);
        }
        notificarSeleccion(region);
    }

    private void alternarRegionSeleccion(RegionNodoRedRelacionalVisual region) {
        seleccionBusquedaVisualActiva = false;
        if (region == null || region.getClave() == null) {
            return;
        }
        boolean habiaArista = aristaSeleccionada != null;
        aristaSeleccionada = null;

        List<RegionNodoRedRelacionalVisual> nueva = new ArrayList<>();
        if (nodosSeleccionados != null) {
            nueva.addAll(nodosSeleccionados);
        }
        int indice = -1;
        for (int i = 0; i < nueva.size(); i++) {
            RegionNodoRedRelacionalVisual actual = nueva.get(i);
            // Membership is by key, not identity, so a rebuilt region with the same key counts as
            // selected.
            if (actual != null && region.getClave().equals(actual.getClave())) {
                indice = i;
                break;
            }
        }
        if (indice >= 0) {
            nueva.remove(indice);
        } else {
            nueva.add(region);
        }

        if (nueva.isEmpty()) {
            nodosSeleccionados = Collections.emptyList();
            nodoSeleccionado = null;
        } else {
            nodosSeleccionados = Collections.unmodifiableList(nueva);
            // An added node becomes primary; after a removal the last remaining node does.
            nodoSeleccionado = indice < 0
                    ? region
                    : nueva.get(nueva.size() - 1);
        }

        repaint();
        if (habiaArista) {
            notificarSeleccionArista(null);
        }
        notificarSeleccion(nodoSeleccionado);
    }

    private void alternarExtremoRuta(RegionNodoRedRelacionalVisual region) {
        if (region == null || region.getClave() == null || region.getClave().trim().isEmpty()) {
            return;
        }
        List<RegionNodoRedRelacionalVisual> nueva = new ArrayList<>();
        if (extremosRutaSeleccionados != null) {
            nueva.addAll(extremosRutaSeleccionados);
        }
        int indice = -1;
        for (int i = 0; i < nueva.size(); i++) {
            RegionNodoRedRelacionalVisual actual = nueva.get(i);
            if (actual != null && region.getClave().equals(actual.getClave())) {
                indice = i;
                break;
            }
        }
        // A route has at most two endpoints; a third one starts a new route
        if (indice >= 0) {
            nueva.remove(indice);
        } else if (nueva.size() >= 2) {
            nueva.clear();
            nueva.add(region);
        } else {
            nueva.add(region);
        }
        extremosRutaSeleccionados = nueva.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(nueva);
        invalidarRutaCache();
        notificarEstadoRuta();
        repaint();
    }

    private List<String> clavesExtremosRuta() {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> claves = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : extremosRutaSeleccionados) {
            // Null and blank keys are skipped, so the result may be shorter than the endpoint
            // list.
            if (nodo != null && nodo.getClave() != null && !nodo.getClave().trim().isEmpty()) {
                claves.add(nodo.getClave());
            }
        }
        return claves;
    }

    private void aplicarExtremosRutaPorClaves(Collection<String> claves) {
        if (claves == null || claves.isEmpty() || regionesNodos == null || regionesNodos.isEmpty()) {
            limpiarExtremosRuta(true);
            return;
        }
        List<RegionNodoRedRelacionalVisual> encontrados = new ArrayList<>();
        for (String clave : claves) {
            RegionNodoRedRelacionalVisual region = buscarPorClave(clave);
            // Only the first two keys that resolve become endpoints; unknown keys are skipped.
            // This method does not repaint.
            if (region != null && encontrados.size() < 2) {
                encontrados.add(region);
            }
        }
        extremosRutaSeleccionados = encontrados.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(encontrados);
        invalidarRutaCache();
        notificarEstadoRuta();
    }

    private void limpiarExtremosRuta(boolean notificar) {
        boolean habia = extremosRutaSeleccionados != null && !extremosRutaSeleccionados.isEmpty();
        extremosRutaSeleccionados = Collections.emptyList();
        invalidarRutaCache();
        // When notifying, an event goes out only if there were endpoints or a non-empty state was
        // last sent.
        if (notificar && (habia || !estadoRutaNotificado.isEmpty())) {
            notificarEstadoRuta();
        } else if (!notificar) {
            // Without notifying, the stored state is reset and a raw change to "" fires only if
            // the last state was non-empty.
            String anterior = estadoRutaNotificado;
            estadoRutaNotificado = "";
            if (anterior != null && !anterior.isEmpty()) {
                firePropertyChange("rutaRedRelacionalVisual", anterior, "");
            }
        }
    }

}
