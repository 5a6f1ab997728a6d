/*
 * Shows a raster picture of a relational network inside a JViewport, with zoom, panning and
 * interactive overlays drawn on top. Node and edge hit regions, in base-image coordinates, arrive
 * separately through setRegionesNodos and setRegionesAristas. Hit tests divide mouse points by
 * zoom, and overlays multiply region coordinates by zoom. Mouse handlers and key bindings change
 * the selection, route endpoints, drag state and zoom, then repaint; paintComponent draws the
 * scaled image and then a fixed stack of overlays. Work the panel does not do itself, such as
 * moving nodes, undo, locking and export, leaves as property-change events or through the two
 * selection listeners.
 */
package VeldaVik.view;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import Modelo.Analisis.MovimientoGrupoNodosRedRelacionalVisual;
import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.LinkedHashMap;
import Modelo.Analisis.EstadoCaminosRedRelacionalVisual;
import java.awt.geom.QuadCurve2D;
import java.util.Locale;

/**
 * Extends JLabel so that a missing image, or an icon that is not an ImageIcon, is painted by the
 * label itself. An ImageIcon is taken over as imagenBase and painted scaled by paintComponent.
 */
public class PanelImagenZoomable extends JLabel {

    /**
     * Lower bound applied by aplicarZoom and by the fit computation; wheel and keyboard zoom can
     * never go below it.
     */
    private static final double ZOOM_MINIMO = 0.35;
    /**
     * Upper bound applied by aplicarZoom; wheel zoom stops here, e.g. about 18 wheel notches of
     * 1.12 take 1.0 past 8.0.
     */
    private static final double ZOOM_MAXIMO = 8.00;
    /**
     * Automatic fitting in encuadrarSeleccionOContenido never enlarges past natural size, even
     * when the target nodes would fit at a larger zoom.
     */
    private static final double ZOOM_MAXIMO_ENCUADRE_RASTER = 1.00;
    /**
     * From this zoom upward, nodes are redrawn as vector circles over the raster so they stay
     * sharp when enlarged.
     */
    private static final double ZOOM_INICIO_DETALLE_VECTORIAL = 1.35;
    /**
     * Label threshold for the vector detail. It equals ZOOM_INICIO_DETALLE_VECTORIAL, so every
     * node that gets vector detail also gets its label.
     */
    private static final double ZOOM_MOSTRAR_TODAS_LAS_ETIQUETAS = 1.35;
    /**
     * Radius multiplier for non-leaf nodes in vector detail, so the vector circle covers the
     * scaled raster circle under it.
     */
    private static final double FACTOR_CRECIENTO_NODO_DETALLE = 1.22;
    /**
     * Larger multiplier for leaf nodes, whose raster labels need more covering.
     */
    private static final double FACTOR_CRECIENTO_HOJA_DETALLE = 1.36;
    /**
     * Subtracted from both sides of the circle diameter to give the width available for label
     * text.
     */
    private static final double PADDING_TEXTO_DETALLE = 10.0;
    /**
     * Minimum label font size in points for analyzed subscribers, applied after the zoom-based
     * size is computed.
     */
    private static final int FUENTE_MINIMA_ANALIZADO = 17;
    /**
     * Minimum label font size for internal, non-leaf nodes of other types.
     */
    private static final int FUENTE_MINIMA_INTERNA = 14;
    /**
     * Minimum label font size for leaf nodes.
     */
    private static final int FUENTE_MINIMA_HOJA = 13;
    /**
     * Upper cap on any vector label font, so very high zoom does not produce oversized text.
     */
    private static final int FUENTE_MAXIMA_DETALLE = 30;
    private static final Color DETALLE_TEXTO = new Color(35, 35, 35);
    private static final Color DETALLE_AZUL = new Color(35, 112, 184);
    private static final Color DETALLE_VERDE = new Color(50, 145, 102);
    private static final Color DETALLE_NARANJA = new Color(224, 126, 48);
    private static final Color DETALLE_VIOLETA = new Color(121, 84, 160);
    /**
     * Zoom multiplier per wheel notch: one notch away from the user (rotation -1) gives 1.12^1,
     * taking zoom 1.0 to 1.12; one notch back divides by 1.12.
     */
    private static final double FACTOR_RUEDA = 1.12;

    /** Guías magnéticas visuales únicamente: ayudan a reacomodar nodos, no modifican aristas/grafo. */
    private static final double UMBRAL_GUIA_MAGNETICA_PX = 10.0;

    /**
     * Null means label mode: every overlay, hit test and zoom call returns early while this is
     * null.
     */
    private BufferedImage imagenBase;
    // Zoom único: mismo valor en anchura y altura.
    private double zoom = 1.0;

    /**
     * Pan start in screen coordinates, so the drag delta is not changed by the component itself
     * scrolling under the cursor.
     */
    private Point inicioArrastrePantalla;
    /**
     * Viewport position at the start of a pan; the new position is always computed from it, not
     * from the previous drag step.
     */
    private Point inicioVista;

    /**
     * Never null: setters store an empty list or an unmodifiable copy, and hit tests call isEmpty
     * on it without a null check.
     */
    private List<RegionNodoRedRelacionalVisual> regionesNodos = Collections.emptyList();
    /**
     * Same rule as regionesNodos. Its object identity also feeds the route and mask cache
     * signatures, so replacing it invalidates both caches.
     */
    private List<RegionAristaRedRelacionalVisual> regionesAristas = Collections.emptyList();
    /**
     * Multi-selection in selection order. Index 0 gets the heavier ring in dibujarSeleccionNodo.
     */
    private List<RegionNodoRedRelacionalVisual> nodosSeleccionados = Collections.emptyList();
    /**
     * Primary selected node; this is the value passed to the node-selection listener.
     */
    private RegionNodoRedRelacionalVisual nodoSeleccionado;
    /**
     * When set, the node selection holds this edge's two endpoints. Focus edges and overlays
     * follow this edge instead of the nodes' incident edges.
     */
    private RegionAristaRedRelacionalVisual aristaSeleccionada;
    /**
     * Edge under the cursor. It is only set when no node is under the same point, so nodes take
     * precedence.
     */
    private RegionAristaRedRelacionalVisual aristaHover;
    private RegionNodoRedRelacionalVisual nodoHover;
    /**
     * Receives the primary node after every interactive selection change, or null when the
     * selection is cleared.
     */
    private Consumer<RegionNodoRedRelacionalVisual> listenerSeleccionNodo;
    /**
     * Receives the selected edge, or null when an edge selection is dropped by a node selection or
     * by clearing.
     */
    private Consumer<RegionAristaRedRelacionalVisual> listenerSeleccionArista;
    /**
     * Veil cut-out built by obtenerMascaraFoco. Setting it to null forces a rebuild on the next
     * paint.
     */
    private Area mascaraFocoCache = null;
    /**
     * Signature of the inputs that produced mascaraFocoCache; an empty string never matches a
     * built signature, so clearing it also forces a rebuild.
     */
    private String firmaFocoCache = "";
    /**
     * Shift-drag rectangle corners in component pixels. They stay non-null only while
     * seleccionandoArea is true.
     */
    private Point inicioSeleccionArea;
    private Point finSeleccionArea;
    private boolean seleccionandoArea;
    /**
     * Set from Ctrl or Meta at press time. When true, the keys already selected are kept and the
     * rectangle adds to them.
     */
    private boolean seleccionAreaAcumulativa;
    /**
     * Becomes true once the drag reaches 6 pixels and stays true; below that, releasing does not
     * select anything.
     */
    private boolean seleccionAreaSuperoUmbral;
    /**
     * System.nanoTime deadline during which the click event Swing delivers after an area release
     * is swallowed; 0 means no suppression.
     */
    private long suprimirClickAreaHastaNanos;


    /**
     * Same cap as the literal 10000 passed to CalculadorRutasAlternativasRedRelacional.calcular in
     * resolverRutasAlternativas.
     */
    private static final int MAX_CAMINOS_RELACIONALES = 10000;

    /**
     * Set together with the alternatives signature when routes are recomputed, and cleared by
     * invalidarRutaCache.
     */
    private String firmaRutaDosNodosCache = "";
    /**
     * Route at indiceRutaAlternativa, refreshed whenever the index changes so it always matches
     * the current alternative.
     */
    private CalculadorRutaRedRelacional.Resultado rutaDosNodosCache = null;
    /**
     * Edge-list identity plus the ordered origin>destination keys; a mismatch triggers a new route
     * calculation.
     */
    private String firmaRutasAlternativasCache = "";
    private CalculadorRutasAlternativasRedRelacional.Resultado rutasAlternativasCache = null;
    /**
     * Current position in the alternatives list. resolverRutaDosNodos resets it to 0 when it is
     * out of range.
     */
    private int indiceRutaAlternativa = 0;
    /**
     * Hop of the current route shown with the strong segment overlay; -1 means no hop is being
     * inspected.
     */
    private int indiceTramoRutaActivo = -1;
    /**
     * Last edge sent in a tramoRutaRedRelacionalVisual event, kept so the same edge is not
     * announced twice in a row.
     */
    private RegionAristaRedRelacionalVisual tramoRutaNotificado = null;
    /**
     * At most two nodes: index 0 is the origin, drawn with a solid ring marked 1, and index 1 is
     * the destination, drawn dashed and marked 2.
     */
    private List<RegionNodoRedRelacionalVisual> extremosRutaSeleccionados = Collections.emptyList();
    /**
     * Last status text sent as rutaRedRelacionalVisual; notificarEstadoRuta fires only when the
     * new text differs from it.
     */
    private String estadoRutaNotificado = "";

    /**
     * When true, every enumerated alternative is drawn in its own color and the focus mask covers
     * their union.
     */
    private boolean mostrarTodosCaminosRelacionales = false;
    /**
     * When true and indices are present, only the chosen alternatives are drawn. This takes
     * precedence over mostrarTodosCaminosRelacionales.
     */
    private boolean mostrarSeleccionCaminosRelacionales = false;
    /**
     * Indices into the alternatives list, kept in insertion order; the first one also becomes
     * indiceRutaAlternativa.
     */
    private LinkedHashSet<Integer> indicesCaminosSeleccionados = new LinkedHashSet<>();
    /**
     * Display text only: copied into the status line and the exported state, never used to filter
     * routes here.
     */
    private String filtroMaxSaltosCaminos = "Sin límite";
    private String filtroTipoCaminos = "Todos";
    /**
     * Search mode: the focus includes every edge touching any selected node, instead of only edges
     * between selected nodes.
     */
    private boolean seleccionBusquedaVisualActiva = false;
    /**
     * Has no initializer, so it is still false while the JLabel constructor runs and may call
     * setIcon before this class's own fields are ready.
     */
    private boolean inicializacionPanelCompleta;
    /**
     * Node pressed to start a drag; non-null means a node drag is in progress, which takes
     * priority in the mouse handlers.
     */
    private RegionNodoRedRelacionalVisual nodoArrastreManual;
    /**
     * Nodes that move together with the dragged one; empty is treated as the dragged node alone.
     */
    private List<RegionNodoRedRelacionalVisual> nodosArrastreManual = Collections.emptyList();
    private Point inicioArrastreNodoManual;
    private Point puntoArrastreNodoManual;
    /**
     * Becomes true after a 6-pixel movement. Below it the press behaves as a plain click, and no
     * move is emitted.
     */
    private boolean arrastreNodoManualSuperoUmbral;
    /**
     * Component-pixel coordinates of the snap guide on each axis; null means no guide on that
     * axis.
     */
    private Double guiaMagneticaXVisual = null;
    private Double guiaMagneticaYVisual = null;
    /**
     * Drag delta in component pixels after snapping. It is used both for the preview and, divided
     * by zoom, for the emitted move.
     */
    private double deltaArrastreAjustadoXVisual = 0.0;
    private double deltaArrastreAjustadoYVisual = 0.0;
    /**
     * Deadline that swallows the click Swing sends after a node drag, so the drag does not also
     * change the selection.
     */
    private long suprimirClickNodoManualHastaNanos;
    /**
     * Set when a new image is accepted, and consumed by the next non-empty region list, which
     * schedules one automatic fit.
     */
    private boolean autoEncuadrePendiente = false;

    /**
     * Client property holding a collection of locked node keys, placed by other code; it is read
     * again on every lock check.
     */
    private static final String CLIENT_PROPERTY_NODOS_BLOQUEADOS = "nodosBloqueadosRedRelacionalVisual";

    /**
     * Sets up label alignment, cursor and focusability, then listeners and key bindings. The
     * initialization flag is raised last, so setIcon takes its full path only after this.
     */
    public PanelImagenZoomable() {
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.LEFT);
        setVerticalAlignment(SwingConstants.TOP);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFocusable(true);
        instalarInteraccion();
        instalarAtajosTeclado();
        inicializacionPanelCompleta = true;
    }

    /**
     * Three paths: null clears all state, an ImageIcon becomes the scaled base image, and any
     * other icon is left to JLabel with zoom reset to 1.
     */
    @Override
    public void setIcon(Icon icon) {
        // Durante el constructor de JLabel, Swing puede invocar setIcon(null)
        // antes de que los campos propios dejen de ser null. Ese caso inicial no
        // debe tocar nuestro estado ni disparar repaint().
        if (!inicializacionPanelCompleta) {
            // Hands the icon straight to JLabel and touches no field of this class, since they may
            // not be initialized yet.
            super.setIcon(icon);
            return;
        }
        // Clearing keeps the current zoom value, so the next image opens at the same scale until
        // the automatic fit runs.
        if (icon == null) {
            imagenBase = null;
            regionesNodos = Collections.emptyList();
            regionesAristas = Collections.emptyList();
            nodosSeleccionados = Collections.emptyList();
            nodoSeleccionado = null;
            aristaSeleccionada = null;
            aristaHover = null;
            nodoHover = null;
            seleccionBusquedaVisualActiva = false;
            mostrarTodosCaminosRelacionales = false;
            // Passes false so the route status is forced to an empty string and a change is fired
            // only if it was not already empty.
            limpiarExtremosRuta(false);
            limpiarEstadoSeleccionArea();
            suprimirClickAreaHastaNanos = 0L;
            autoEncuadrePendiente = false;
            super.setIcon(null);
            revalidate();
            repaint();
            return;
        }
        // Only ImageIcon exposes an Image that can be converted. Regions, selection and zoom are
        // kept here and rebound when new regions arrive.
        if (icon instanceof ImageIcon) {
            Image imagen = ((ImageIcon) icon).getImage();
            BufferedImage convertida = convertirABufferedImage(imagen);
            if (convertida != null) {
                imagenBase = convertida;
                // The fit cannot run yet because it needs node regions; setRegionesNodos performs
                // it once the next non-empty list arrives.
                autoEncuadrePendiente = true;
                // The label holds no icon or text, so JLabel paints nothing of its own and
                // getPreferredSize below takes over sizing.
                super.setIcon(null);
                super.setText("");
                revalidate();
                repaint();
                return;
            }
        }
        // Fallback for icons that cannot be converted: all network state is dropped and the label
        // paints the icon normally.
        imagenBase = null;
        regionesNodos = Collections.emptyList();
        regionesAristas = Collections.emptyList();
        nodosSeleccionados = Collections.emptyList();
        nodoSeleccionado = null;
        aristaSeleccionada = null;
        aristaHover = null;
        nodoHover = null;
        seleccionBusquedaVisualActiva = false;
        mostrarTodosCaminosRelacionales = false;
        limpiarExtremosRuta(false);
        limpiarEstadoSeleccionArea();
        suprimirClickAreaHastaNanos = 0L;
        autoEncuadrePendiente = false;
        // Reset because zoom only scales imagenBase, which is null on this path.
        zoom = 1.0;
        super.setIcon(icon);
        revalidate();
        repaint();
    }

    public double getZoomActual() {
        return zoom;
    }

    /**
     * Anchors at the centre of the visible area, so the image point at the middle of the view
     * stays there after returning to 1.0.
     */
    public void restaurarZoom() {
        aplicarZoom(1.0, centroVisibleEnComponente());
    }

    /**
     * Outside a viewport the panel's own width is used, so callers get a usable size either way.
     */
    public int getAnchoViewport() {
        JViewport viewport = obtenerViewport();
        return viewport == null ? getWidth() : viewport.getExtentSize().width;
    }

    public int getAltoViewport() {
        JViewport viewport = obtenerViewport();
        return viewport == null ? getHeight() : viewport.getExtentSize().height;
    }

    /**
     * Recibe las regiones interactivas ya calculadas para la corrida visible. La
     * selección se vincula por clave estable, de manera que se pueda reencontrar
     * el mismo nodo aun si se movieron sus coordenadas.
     */
    public void setRegionesNodos(List<RegionNodoRedRelacionalVisual> regiones) {
            // Conservar por clave la selección/rutas existentes antes de reemplazar la lista.
            List<String> clavesAnteriores = getClavesNodosSeleccionados();
            // Both key lists are read before regionesNodos is replaced, because rebinding looks
            // them up by key in the new list.
            List<String> clavesRutaAnteriores = clavesExtremosRuta();
        // An empty or null list clears nodes, edges, selection and route endpoints.
        // limpiarExtremosRuta(true) also announces the emptied route status.
        if (regiones == null || regiones.isEmpty()) {
            regionesNodos = Collections.emptyList();
            regionesAristas = Collections.emptyList();
            nodosSeleccionados = Collections.emptyList();
            nodoSeleccionado = null;
            aristaSeleccionada = null;
            aristaHover = null;
            nodoHover = null;
            limpiarExtremosRuta(true);
            repaint();
            return;
        }
        // Stores an unmodifiable copy, so later changes to the caller's list do not affect hit
        // testing or painting.
        regionesNodos = Collections.unmodifiableList(new ArrayList<>(regiones));
        nodoHover = null;
        // Keys not present in the new list are dropped; if none survive, the selection is cleared
        // without notifying the listener.
        aplicarSeleccionPorClaves(clavesAnteriores);
        // Rebinds at most two endpoints by key, invalidates the route caches and announces the
        // recomputed status.
        aplicarExtremosRutaPorClaves(clavesRutaAnteriores);
        // The fit is queued with invokeLater so it runs after the revalidate triggered by setIcon
        // has laid out the new size.
        if (autoEncuadrePendiente) {
            autoEncuadrePendiente = false;
            SwingUtilities.invokeLater(this::encuadrarContenidoInicial);
        }
        repaint();
    }

    /** Encuadra inicialmente todo el gráfico generado por la corrida. */
    private void encuadrarContenidoInicial() {
        if (imagenBase == null || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        encuadrarSeleccionOContenido();
    }

    public List<RegionNodoRedRelacionalVisual> getRegionesNodos() {
        return regionesNodos;
    }

    /**
     * Replaces the edge list and rebinds the selected and hovered edges to equivalent edges in it,
     * matching type and an unordered key pair.
     */
    public void setRegionesAristas(List<RegionAristaRedRelacionalVisual> regiones) {
        RegionAristaRedRelacionalVisual seleccionAnterior = aristaSeleccionada;
        regionesAristas = regiones == null || regiones.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(regiones));
        // regionesAristas is assigned first, so the lookup searches the new list; an edge with no
        // equivalent becomes null.
        aristaSeleccionada = buscarAristaEquivalente(seleccionAnterior);
        aristaHover = buscarAristaEquivalente(aristaHover);
        // The route caches use the identity of the edge list, so they are dropped here; this also
        // leaves the all-paths and selected-paths modes.
        invalidarRutaCache();
        // Runs after the invalidation so the status text is rebuilt from routes computed on the
        // new edges.
        notificarEstadoRuta();
        repaint();
    }

    public List<RegionAristaRedRelacionalVisual> getRegionesAristas() {
        return regionesAristas;
    }

    public void setListenerSeleccionArista(Consumer<RegionAristaRedRelacionalVisual> listenerSeleccionArista) {
        this.listenerSeleccionArista = listenerSeleccionArista;
    }

    public RegionAristaRedRelacionalVisual getAristaSeleccionada() {
        return aristaSeleccionada;
    }
    public void setListenerSeleccionNodo(Consumer<RegionNodoRedRelacionalVisual> listenerSeleccionNodo) {
        this.listenerSeleccionNodo = listenerSeleccionNodo;
    }

    public String getClaveNodoSeleccionado() {
        return nodoSeleccionado == null ? null : nodoSeleccionado.getClave();
    }

    /**
     * Skips null or blank keys and keeps selection order, so index 0 is the primary ring.
     */
    public List<String> getClavesNodosSeleccionados() {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> claves = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual region : nodosSeleccionados) {
            if (region != null && region.getClave() != null && !region.getClave().trim().isEmpty()) {
                claves.add(region.getClave());
            }
        }
        return Collections.unmodifiableList(claves);
    }

    /**
     * Programmatic selection: it leaves search mode, drops the edge selection and does not call
     * the node listener.
     */
    public boolean seleccionarNodosPorClave(Collection<String> claves, boolean centrar) {
        seleccionBusquedaVisualActiva = false;
        aristaSeleccionada = null;
        boolean hay = aplicarSeleccionPorClaves(claves);
        repaint();
        if (hay && centrar) {
            // Centering is queued on the event thread after the repaint, using the selection's
            // bounding box.
            centrarNodosSeleccionados();
        }
        return hay;
    }

    /**
     * Search variant: the search flag stays set only when at least one key matched, which widens
     * the focus to every edge touching a match.
     */
    public boolean seleccionarNodosBusquedaPorClave(Collection<String> claves, boolean centrar) {
        aristaSeleccionada = null;
        boolean hay = aplicarSeleccionPorClaves(claves);
        seleccionBusquedaVisualActiva = hay;
        // The focus signature does not include the search flag, so the cached mask is dropped here
        // to make the widened focus take effect.
        firmaFocoCache = "";
        mascaraFocoCache = null;
        repaint();
        if (hay && centrar) {
            centrarNodosSeleccionados();
        }
        return hay;
    }

    public boolean isSeleccionBusquedaVisualActiva() {
        return seleccionBusquedaVisualActiva;
    }

    /** Selecciona el nodo indicado y, si se pide, lo centra; una clave vacía limpia la selección. */
    public boolean seleccionarNodoPorClave(String clave, boolean centrar) {
        // Blank keys count as empty; clearing here is silent, so no listener is called.
        if (clave == null || clave.trim().isEmpty()) {
            limpiarSeleccionNodoSilenciosa();
            return false;
        }
        return seleccionarNodosPorClave(Collections.singletonList(clave), centrar);
    }

    /** Limpia la selección de nodos y notifica al listener. */
    public void limpiarSeleccionNodo() {
        // Returns early when nothing is selected, so the listener is not sent a second null.
        if (nodoSeleccionado == null && (nodosSeleccionados == null || nodosSeleccionados.isEmpty())) {
            return;
        }
        limpiarSeleccionNodoSilenciosa();
        notificarSeleccion(null);
    }

    /** Limpia estado visual sin disparar callbacks. */
    public void limpiarSeleccionNodoSilenciosa() {
        // Route endpoints are left in place; only node, edge and search state are cleared.
        seleccionBusquedaVisualActiva = false;
        nodoSeleccionado = null;
        nodosSeleccionados = Collections.emptyList();
        aristaSeleccionada = null;
        repaint();
    }

    /**
     * Package-private accessor returning the held image object itself.
     */
    BufferedImage getImagenBaseParaPrueba() {
        return imagenBase;
    }

    /**
     * Scales the image size by zoom, never below 1x1; the viewport uses this size as its scroll
     * extent.
     */
    @Override
    public Dimension getPreferredSize() {
        if (imagenBase == null) {
            return super.getPreferredSize();
        }
        // Example: a 1200x800 image at zoom 0.35 reports 420x280; at zoom 8 it reports 9600x6400.
        int ancho = Math.max(1, (int) Math.round(imagenBase.getWidth() * zoom));
        int alto = Math.max(1, (int) Math.round(imagenBase.getHeight() * zoom));
        return new Dimension(ancho, alto);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (imagenBase == null) {
            super.paintComponent(graphics);
            return;
        }
        // Works on a copy so the rendering hints, strokes and clips set by the overlays do not
        // leak to the caller's Graphics; it is disposed in finally.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // Fills the whole component, including any area beyond the scaled image when the
            // viewport is larger.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            // Bicubic up to 2x, bilinear above it.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    zoom <= 2.0 ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Dimension d = getPreferredSize();
            // At exactly zoom 1 the image is drawn unscaled, pixel for pixel.
            if (Math.abs(zoom - 1.0) < 0.0001 && d.width == imagenBase.getWidth() && d.height == imagenBase.getHeight()) {
                g.drawImage(imagenBase, 0, 0, null);
            } else {
                g.drawImage(imagenBase, 0, 0, d.width, d.height, null);
            }
            // Order is the z-order: vector detail, then the veil, hover, selection, paths, active
            // hop, rings, locks, endpoints, guides, drag preview and area rectangle. Each later
            // layer paints over the earlier ones.
            dibujarDetalleVectorialNodos(g);
            // The veil is drawn after the vector detail and redraws both raster and detail inside
            // the focus mask, so unfocused detail ends up veiled.
            dibujarFocoSeleccion(g, d);
            dibujarHoverNodo(g);
            dibujarHoverArista(g);
            dibujarSeleccionArista(g);
            dibujarCaminosRelacionales(g);
            dibujarTramoRutaActivo(g);
            dibujarSeleccionNodo(g);
            dibujarBloqueosNodos(g);
            dibujarExtremosRuta(g);
            dibujarGuiasMagneticasArrastre(g);
            dibujarArrastreNodoManual(g);
            dibujarSeleccionArea(g);
        } finally {
            g.dispose();
        }
    }

    /**
     * Sustituye visualmente los nodos ampliados y sus etiquetas por geometría
     * vectorial. Las regiones ya pueden estar desplazadas manualmente, por lo que
     * este método usa exactamente sus coordenadas actuales y no ejecuta redistribución.
     */
    private void dibujarDetalleVectorialNodos(Graphics2D g) {
        // Below ZOOM_INICIO_DETALLE_VECTORIAL nothing is drawn, and the raster nodes show
        // unchanged.
        if (g == null || zoom < ZOOM_INICIO_DETALLE_VECTORIAL
                || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        // A separate copy keeps font and stroke changes from reaching the overlays drawn after
        // this.
        Graphics2D detalle = (Graphics2D) g.create();
        try {
            // The clip lets nodes outside the repainted area be skipped; this matters when large
            // networks are scrolled at high zoom.
            Rectangle clip = detalle.getClipBounds();
            final int cantidad = regionesNodos.size();
            for (RegionNodoRedRelacionalVisual region : regionesNodos) {
                if (region == null) {
                    continue;
                }
                double cx = region.getCentroX() * zoom;
                double cy = region.getCentroY() * zoom;
                // Example: base radius 20 at zoom 2 gives 20*2*1.22 = 48.8 pixels for an inner
                // node and 54.4 for a leaf; the floor is 12.
                double factorCrecimiento = region.isHoja()
                        ? FACTOR_CRECIENTO_HOJA_DETALLE
                        : FACTOR_CRECIENTO_NODO_DETALLE;
                double radio = Math.max(12.0, region.getRadio() * zoom * factorCrecimiento);
                // The 24-pixel margin on each side covers the border and any circle enlargement
                // for long labels.
                if (clip != null && !clip.intersects(cx - radio - 24.0, cy - radio - 24.0,
                        radio * 2.0 + 48.0, radio * 2.0 + 48.0)) {
                    continue;
                }
                dibujarNodoDetalleVectorial(detalle, region, cantidad, cx, cy, radio);
            }
        } finally {
            detalle.dispose();
        }
    }

    /**
     * Draws one node: a type-colored filled circle that hides the raster node, then, if the label
     * needs more room, a larger circle, then the centered label.
     */
    private void dibujarNodoDetalleVectorial(Graphics2D g,
                                             RegionNodoRedRelacionalVisual region,
                                             int cantidadNodosVisible,
                                             double cx,
                                             double cy,
                                             double radio) {
        Color borde;
        Color fondo;
        // Colors are chosen by node type; any type not listed falls to the orange default.
        switch (region.getTipo()) {
            case ABONADO_ANALIZADO:
                borde = DETALLE_AZUL;
                fondo = new Color(230, 240, 250);
                break;
            case ABONADO_CONOCIDO:
                borde = DETALLE_VIOLETA;
                fondo = new Color(241, 235, 248);
                break;
            case CONTACTO_COMUN:
                borde = DETALLE_VERDE;
                fondo = new Color(232, 246, 237);
                break;
            default:
                borde = DETALLE_NARANJA;
                fondo = new Color(252, 241, 228);
                break;
        }

        // Relleno ligeramente opaco para ocultar las etiquetas raster que quedaron
        // debajo del círculo, y contorno más grueso para la lectura ampliada.
        Shape circulo = new Ellipse2D.Double(cx - radio, cy - radio, radio * 2.0, radio * 2.0);
        g.setColor(fondo);
        g.fill(circulo);
        g.setColor(borde);
        // Example: an inner node at zoom 2 gets a 4.0 pixel border and a leaf gets 4.8; the floor
        // is 1.5.
        float anchoBordeBase = region.isHoja() ? 2.4f : 2.0f;
        float anchoBorde = (float) Math.max(1.5, anchoBordeBase * zoom);
        g.setStroke(new BasicStroke(anchoBorde, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(circulo);

        // With the current constants this test passes whenever it is reached, since the caller
        // already returns below 1.35; it only has an effect if the two thresholds are set apart.
        boolean mostrarEtiqueta = zoom >= ZOOM_MOSTRAR_TODAS_LAS_ETIQUETAS;
        if (!mostrarEtiqueta) {
            return;
        }

        // Blank labels end drawing after the circle, so a node without label text shows only its
        // ring.
        String etiqueta = etiquetaVisibleDetalle(region);
        if (etiqueta.isEmpty()) {
            return;
        }
        // Example: an analyzed node at zoom 2 gives 12*2*1.15 = 27.6, within 17..30, so 28 points;
        // a leaf at zoom 1.35 gives 15.5, rounded to 16.
        int tamanoBase = region.getTipo() == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO
                ? 12 : (region.isHoja() ? 10 : 11);
        int minimo = region.getTipo() == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO
                ? FUENTE_MINIMA_ANALIZADO : (region.isHoja() ? FUENTE_MINIMA_HOJA : FUENTE_MINIMA_INTERNA);
        float tamanoPantalla = (float) Math.min(FUENTE_MAXIMA_DETALLE,
                Math.max(minimo, tamanoBase * zoom * 1.15));
        // Font size at least 1 point. If Arial is not installed, the platform supplies a
        // substitute.
        g.setFont(new Font("Arial", Font.BOLD, Math.max(1, Math.round(tamanoPantalla))));
        g.setColor(DETALLE_TEXTO);

        FontMetrics fm = g.getFontMetrics();
        // The label can only enlarge the circle; radioFinal never goes below the zoom-based
        // radius.
        double radioNecesario = calcularRadioNecesarioDetalle(etiqueta, fm, radio, region);
        double radioFinal = Math.max(radio, radioNecesario);
        // The enlarged circle is painted over the first one only when it grew by more than 0.01
        // pixel, so most nodes are filled once.
        if (Math.abs(radioFinal - radio) > 0.01) {
            Shape circuloAmpliado = new Ellipse2D.Double(cx - radioFinal, cy - radioFinal,
                    radioFinal * 2.0, radioFinal * 2.0);
            g.setColor(fondo);
            g.fill(circuloAmpliado);
            g.setColor(borde);
            g.setStroke(new BasicStroke(anchoBorde, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(circuloAmpliado);
        }

        // Text width is the diameter minus 10 pixels on each side, at least 24. Example:
        // radioFinal 40 leaves 60 pixels.
        dibujarTextoCentradoDetalle(g, etiqueta, cx, cy,
                Math.max(24.0, radioFinal * 2.0 - PADDING_TEXTO_DETALLE * 2.0));
    }

    /**
     * Picks one of three layouts: the whole text on one line when it fits, one truncated line when
     * no split fits, or two centered lines, each truncated.
     */
    private void dibujarTextoCentradoDetalle(Graphics2D g, String texto, double cx, double cy,
                                             double anchoDisponible) {
        if (g == null || texto == null || texto.trim().isEmpty()) {
            return;
        }
        String limpio = texto.trim();
        FontMetrics fm = g.getFontMetrics();
        // Floors the width at 8 pixels so a tiny circle still shows at least the ellipsis.
        int max = Math.max(8, (int) Math.floor(anchoDisponible));
        if (fm.stringWidth(limpio) <= max) {
            int x = (int) Math.round(cx - fm.stringWidth(limpio) / 2.0);
            // Baseline at cy + (ascent - descent)/2 puts the glyph body around the circle centre.
            int y = (int) Math.round(cy + (fm.getAscent() - fm.getDescent()) / 2.0);
            g.drawString(limpio, x, y);
            return;
        }
        // Truncation is the last resort: splitting comes first, and each half is truncated only if
        // it still exceeds max.
        String[] lineas = partirEnDosLineasDetalle(limpio, fm, max);
        if (lineas.length == 1) {
            String recortado = recortarAAnchoDetalle(lineas[0], fm, max);
            int x = (int) Math.round(cx - fm.stringWidth(recortado) / 2.0);
            int y = (int) Math.round(cy + (fm.getAscent() - fm.getDescent()) / 2.0);
            g.drawString(recortado, x, y);
            return;
        }
        // Example: a line height of 20 puts the first baseline at cy - 4 and the second at cy +
        // 16.
        int altoLinea = Math.max(1, fm.getHeight());
        int y1 = (int) Math.round(cy - altoLinea * 0.18);
        int y2 = y1 + altoLinea;
        String l1 = recortarAAnchoDetalle(lineas[0], fm, max);
        String l2 = recortarAAnchoDetalle(lineas[1], fm, max);
        g.drawString(l1, (int) Math.round(cx - fm.stringWidth(l1) / 2.0), y1);
        g.drawString(l2, (int) Math.round(cx - fm.stringWidth(l2) / 2.0), y2);
    }

    /**
     * Tries cut positions outward from the middle, left before right, and returns the first cut
     * where both halves fit max. With no such cut it returns the whole text as one element.
     */
    private String[] partirEnDosLineasDetalle(String texto, FontMetrics fm, int max) {
        if (texto == null || texto.isEmpty() || fm == null) {
            return new String[] {""};
        }

        int corteMejor = -1;
        int centro = texto.length() / 2;
        // Cuts may fall inside a word. For length 8 the order is 4, 4, 3, 5, 2, 6, 1, 7.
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

        // Position 0 or the text length would leave one half empty, so those cuts are treated as
        // no split.
        if (corteMejor < 1 || corteMejor >= texto.length()) {
            return new String[] {texto};
        }
        return new String[] {
            texto.substring(0, corteMejor),
            texto.substring(corteMejor)
        };
    }

    /**
     * Both halves are measured untrimmed; a leading space on the second half counts toward its
     * width.
     */
    private boolean cabeParticionDetalle(String texto, int corte, FontMetrics fm, int max) {
        return fm.stringWidth(texto.substring(0, corte)) <= max
            && fm.stringWidth(texto.substring(corte)) <= max;
    }

    /**
     * Removes one character at a time from the end until text plus ellipsis fits; if no character
     * fits, it returns the ellipsis alone.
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
     * Leaf variant that prefers the cleaned key over the label, the reverse of
     * etiquetaVisibleDetalle.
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
     * Prefers the cleaned label, then the cleaned key, then whichever raw value is non-blank; the
     * result is trimmed and never null.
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
     * Numeric labels stay on one line, so the radius becomes half their width plus 14. Other text
     * grows the circle only when it cannot fit, using the wider of its two split lines.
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
            // Example: a numeric label 100 pixels wide needs a radius of 64.
            return Math.max(radioActual, (ancho / 2.0) + padding);
        }

        int maxAnchoLinea = Math.max(ancho, fm.stringWidth(limpio));
        // Text that already fits inside the diameter minus padding keeps the current radius.
        if (maxAnchoLinea <= Math.max(16.0, (radioActual * 2.0) - (padding * 2.0))) {
            return radioActual;
        }

        // This split uses the full diameter as its limit. Example: radius 30 with halves of 48 and
        // 44 pixels gives 48/2 + 14 = 38.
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
     * Separators (whitespace, - + and parentheses) are ignored; at least 70% of the remaining
     * characters, rounded up, must be digits.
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
        // Example: "AB12345" has 7 counted characters and needs ceil(4.9) = 5 digits, so it is
        // numeric; a label made only of separators is not.
        return utiles > 0 && numericos >= Math.max(1, (int) Math.ceil(utiles * 0.70));
    }

    /**
     * Strips one leading "C:" ignoring case, then repeatedly strips "AR:", "NUM:" or "INT:" in any
     * order, trimming after each.
     */
    private String quitarPrefijosInternosDetalle(String valor) {
        String texto = valor == null ? "" : valor.trim();
        if (texto.isEmpty()) {
            return "";
        }
        // "C:" is checked only once, before the loop. For example "c: num: AR:123" becomes "123",
        // but "NUM:C:5" stays "C:5".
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

    /**
     * Returns the first non-blank value, trimmed, or an empty string when both are blank or null.
     */
    private String textoSeguro(String preferido, String alternativo) {
        String p = preferido == null ? "" : preferido.trim();
        if (!p.isEmpty()) {
            return p;
        }
        return alternativo == null ? "" : alternativo.trim();
    }

    /**
     * Keeps at least 4 characters. Example: "ABCDEFGHIJ" with a limit of 6 becomes "ABCDE…", six
     * characters in total.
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
     * Node tooltips take precedence over edge tooltips at the same point; with neither, the
     * label's own tooltip is used.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        Point punto = event == null ? null : event.getPoint();
        RegionNodoRedRelacionalVisual region = buscarRegion(punto);
        if (region != null) {
            String tooltip = region.construirTooltip();
            // The lock note is spliced in before "</html>"; if the node tooltip has no such tag,
            // the text is returned unchanged.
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
        // Zoom follows the pointer: the point under the cursor stays in place.
        this.addMouseWheelListener(this::procesarRueda);

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only single left presses start an action; the second press of a double click
                // does nothing here.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    requestFocusInWindow();
                    // Shift starts an area selection, and also holding Ctrl or Meta makes it add
                    // to the current selection. Panning is disabled for this gesture.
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
                    // Ctrl or Meta skips node dragging, so Ctrl-click toggles selection in
                    // mouseClicked instead of moving the node.
                    if (!e.isControlDown() && !e.isMetaDown()) {
                        RegionNodoRedRelacionalVisual nodoMover = buscarRegion(e.getPoint());
                        if (nodoMover != null) {
                            // A locked node starts neither a drag nor a pan; the following click
                            // can still select it.
                            if (estaBloqueado(nodoMover.getClave())) {
                                inicioArrastrePantalla = null;
                                inicioVista = null;
                                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                return;
                            }
                            inicioArrastrePantalla = null;
                            inicioVista = null;
                            nodoArrastreManual = nodoMover;
                            // Pressing a node that belongs to a multi-selection moves all its
                            // unlocked members; otherwise only the pressed node moves.
                            nodosArrastreManual = resolverNodosArrastreManual(nodoMover);
                            inicioArrastreNodoManual = e.getPoint();
                            puntoArrastreNodoManual = e.getPoint();
                            arrastreNodoManualSuperoUmbral = false;
                            limpiarGuiasMagneticasArrastre();
                            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                            return;
                        }
                    }

                    // Pressing empty space, or with Ctrl or Meta held, starts a pan, but only
                    // inside a viewport.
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
                // Handled in priority order: node drag, then area selection, then the end of a
                // pan.
                if (nodoArrastreManual != null) {
                    // Only a drag past the 6-pixel threshold emits a move; a shorter drag falls
                    // through to mouseClicked as an ordinary click.
                    boolean movioNodo = arrastreNodoManualSuperoUmbral;
                    if (movioNodo && puntoArrastreNodoManual != null) {
                        // Recomputes the snap with the Alt state at release, so releasing with Alt
                        // held places the node without snapping.
                        actualizarGuiasMagneticasArrastre(e.isAltDown());
                        double deltaXVisual = deltaArrastreAjustadoXVisual;
                        double deltaYVisual = deltaArrastreAjustadoYVisual;
                        // The floor on zoom keeps the division below finite.
                        double z = Math.max(0.0001, zoom);
                        List<MovimientoNodoRedRelacionalVisual> movimientos = new ArrayList<MovimientoNodoRedRelacionalVisual>();
                        List<RegionNodoRedRelacionalVisual> grupo = nodosArrastreManual == null || nodosArrastreManual.isEmpty()
                                ? Collections.singletonList(nodoArrastreManual)
                                : nodosArrastreManual;
                        // Converts component pixels to base-image pixels. Example: a 60-pixel drag
                        // at zoom 2 moves the node 30 base pixels.
                        double deltaXBase = deltaXVisual / z;
                        double deltaYBase = deltaYVisual / z;
                        // Clamp the shift so no node of the group leaves the image margins.
                        if (imagenBase != null && !grupo.isEmpty()) {
                            double minimoDx = Double.NEGATIVE_INFINITY;
                            double maximoDx = Double.POSITIVE_INFINITY;
                            double minimoDy = Double.NEGATIVE_INFINITY;
                            double maximoDy = Double.POSITIVE_INFINITY;
                            // Allowed centres are x in [42, width-42] and y in [92, height-72];
                            // Math.max keeps the upper bound at least the lower one on small
                            // images.
                            int limiteXMax = Math.max(42, imagenBase.getWidth() - 42);
                            int limiteYMax = Math.max(92, imagenBase.getHeight() - 72);
                            for (RegionNodoRedRelacionalVisual nodo : grupo) {
                                if (nodo == null) {
                                    continue;
                                }
                                // Each node narrows the shared range, so the whole group stops at
                                // the first margin reached and keeps its shape. Example: nodes at
                                // x=50 and x=300 allow at most 8 pixels leftward.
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
                            // Targets are rounded to whole base pixels and identified by key.
                            int xBase = (int) Math.round(nodo.getCentroX() + deltaXBase);
                            int yBase = (int) Math.round(nodo.getCentroY() + deltaYBase);
                            movimientos.add(new MovimientoNodoRedRelacionalVisual(nodo.getClave(), xBase, yBase));
                        }
                        // Swallows the click Swing sends about 300 ms after this release, so a
                        // drag does not also re-select.
                        suprimirClickNodoManualHastaNanos = System.nanoTime() + 300000000L;
                        // The panel does not change region coordinates itself; they change only
                        // when new regions arrive through setRegionesNodos.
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
                    // Drag state is cleared even when the threshold was not reached, so the next
                    // press starts fresh.
                    limpiarArrastreNodoManual();
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    repaint();
                    if (movioNodo) {
                        e.consume();
                    }
                    return;
                }

                // The threshold is checked again with the release point, so a fast drag that
                // produced no motion event still counts.
                if (seleccionandoArea) {
                    finSeleccionArea = e.getPoint();
                    actualizarUmbralSeleccionArea();
                    if (seleccionAreaSuperoUmbral) {
                        aplicarSeleccionArea();
                        // Suppresses the click that follows the release for 250 ms, so it does not
                        // replace the area selection with a single node.
                        suprimirClickAreaHastaNanos = System.nanoTime() + 250000000L;
                    }
                    limpiarEstadoSeleccionArea();
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    repaint();
                    e.consume();
                    return;
                }

                // Ends any pan; releasing with no gesture active only resets the cursor.
                inicioArrastrePantalla = null;
                inicioVista = null;
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Ctrl or Meta with a right click toggles a route endpoint on the node under the
                // pointer. It never changes the node selection.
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

                // A click arriving inside the drag window is swallowed. The deadline is reset
                // either way, so a stale value cannot swallow a later click.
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

                // Double click resets zoom to 1; the first click of the pair has already run the
                // single-click selection.
                if (e.getClickCount() == 2) {
                    restaurarZoom();
                    return;
                }

                // Click priority is node, then edge, then empty space; an empty click clears the
                // node selection but not the route endpoints.
                if (e.getClickCount() == 1) {
                    RegionNodoRedRelacionalVisual nodo = buscarRegion(e.getPoint());
                    if (nodo != null) {
                        // Ctrl or Meta adds or removes one node; a plain click replaces the
                        // selection with it.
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
                        // 36 is 6 squared, so the drag threshold is a 6-pixel radius around the
                        // press point.
                        if ((dx * dx) + (dy * dy) >= 36) {
                            arrastreNodoManualSuperoUmbral = true;
                        }
                    }
                    // Before the threshold there is no preview and no repaint; the node stays put.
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
                // With no node drag or area selection active, dragging pans the viewport; it does
                // nothing if no pan was started at press.
                desplazarPorArrastre(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Hover does not change during a drag or area selection, so overlays stay stable.
                if (seleccionandoArea || nodoArrastreManual != null) {
                    return;
                }
                RegionNodoRedRelacionalVisual nuevoNodo = buscarRegion(e.getPoint());
                // Edges are tested only when no node is hit, so nodes win over edges passing under
                // them.
                RegionAristaRedRelacionalVisual nuevaArista = nuevoNodo == null
                        ? buscarArista(e.getPoint())
                        : null;
                boolean cambioNodo = !mismaSeleccion(nodoHover, nuevoNodo);
                boolean cambioArista = !mismaArista(aristaHover, nuevaArista);
                // Repaints only when the hovered item changes by key or endpoints, not on every
                // mouse move.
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
                // Clears hover when the pointer leaves, so no highlight stays behind.
                if (aristaHover != null || nodoHover != null) {
                    aristaHover = null;
                    nodoHover = null;
                    repaint();
                }
                // The cursor is left alone during a pan, because the drag may continue outside the
                // component.
                if (inicioArrastrePantalla == null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
    }




    /**
     * Bindings use WHEN_FOCUSED, so they act only while the panel has focus, which every left
     * press requests.
     */
    private void instalarAtajosTeclado() {
        InputMap entradas = getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap acciones = getActionMap();

        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "red.limpiarSeleccion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "red.seleccionarTodos");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.META_DOWN_MASK), "red.seleccionarTodos");
        // Plain F fits the view; Ctrl or Meta with Alt and F exports a PDF. They are separate key
        // strokes.
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, 0), "red.encuadrar");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0), "red.rutaSiguiente");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK), "red.rutaAnterior");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, 0), "red.tramoSiguiente");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.SHIFT_DOWN_MASK), "red.tramoAnterior");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK), "red.zoom100");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.META_DOWN_MASK), "red.zoom100");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "red.deshacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK), "red.deshacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "red.rehacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.META_DOWN_MASK), "red.rehacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.rehacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.rehacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_DOWN_MASK), "red.restablecerSeleccion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.META_DOWN_MASK), "red.restablecerSeleccion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.restablecerTodo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.restablecerTodo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, 0), "red.alternarBloqueo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.SHIFT_DOWN_MASK), "red.desbloquearTodos");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK), "red.microIzquierda");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK), "red.microDerecha");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK), "red.microArriba");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK), "red.microAbajo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.META_DOWN_MASK), "red.microIzquierda");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.META_DOWN_MASK), "red.microDerecha");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.META_DOWN_MASK), "red.microArriba");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.META_DOWN_MASK), "red.microAbajo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.microIzquierdaMayor");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.microDerechaMayor");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.microArribaMayor");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.microAbajoMayor");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, 0), "red.alinearHorizontal");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "red.alinearVertical");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.SHIFT_DOWN_MASK), "red.distribuirHorizontal");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.SHIFT_DOWN_MASK), "red.distribuirVertical");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.guardarDisposicion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.guardarDisposicion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.cargarDisposicion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.cargarDisposicion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.exportarPng");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.exportarPng");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.exportarPdf");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.exportarPdf");

        // Escape clears nodes, edge and route endpoints together and notifies only the listeners
        // whose part was set.
        acciones.put("red.limpiarSeleccion", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                limpiarSeleccionInteractiva();
            }
        });
        acciones.put("red.seleccionarTodos", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                seleccionarTodosLosNodosVisibles();
            }
        });
        acciones.put("red.encuadrar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                encuadrarSeleccionOContenido();
            }
        });
        acciones.put("red.rutaSiguiente", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cambiarRutaAlternativa(1);
            }
        });
        acciones.put("red.rutaAnterior", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cambiarRutaAlternativa(-1);
            }
        });
        // Registered without a key in this method; it can be triggered through getActionMap().
        acciones.put("red.todosCaminos", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                alternarMostrarTodosCaminosRelacionales();
            }
        });
        acciones.put("red.tramoSiguiente", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cambiarTramoRuta(1);
            }
        });
        acciones.put("red.tramoAnterior", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cambiarTramoRuta(-1);
            }
        });
        acciones.put("red.zoom100", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                restaurarZoom();
            }
        });
        acciones.put("red.deshacerMovimiento", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Old and new values differ (false to true), so PropertyChangeSupport delivers the
                // event every time; equal non-null values would be dropped.
                PanelImagenZoomable.this.firePropertyChange("deshacerMovimientoRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.rehacerMovimiento", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("rehacerMovimientoRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.restablecerSeleccion", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sends a copy of the selected keys; nothing fires when the selection is empty.
                List<String> claves = getClavesNodosSeleccionados();
                if (claves == null || claves.isEmpty()) {
                    return;
                }
                PanelImagenZoomable.this.firePropertyChange("restablecerSeleccionPosicionesRedRelacionalVisual", null, new ArrayList<String>(claves));
            }
        });
        acciones.put("red.restablecerTodo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("restablecerTodasPosicionesRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.redistribuir", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("redistribuirRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.tamanoMenos", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("disminuirTamanoEntidadesRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.tamanoMas", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("aumentarTamanoEntidadesRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.alternarBloqueo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The lock toggle passes the selected keys; the panel only reads locks back from
                // the client property.
                List<String> claves = getClavesNodosSeleccionados();
                if (!claves.isEmpty()) {
                    PanelImagenZoomable.this.firePropertyChange("alternarBloqueoNodosRedRelacionalVisual", null, claves);
                }
            }
        });
        acciones.put("red.desbloquearTodos", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("desbloquearTodosNodosRedRelacionalVisual", false, true);
            }
        });
        // Nudges are in base-image pixels: 8 per press, 24 with Shift, applied regardless of zoom.
        instalarAccionMicroajuste(acciones, "red.microIzquierda", -8, 0);
        instalarAccionMicroajuste(acciones, "red.microDerecha", 8, 0);
        instalarAccionMicroajuste(acciones, "red.microArriba", 0, -8);
        instalarAccionMicroajuste(acciones, "red.microAbajo", 0, 8);
        instalarAccionMicroajuste(acciones, "red.microIzquierdaMayor", -24, 0);
        instalarAccionMicroajuste(acciones, "red.microDerechaMayor", 24, 0);
        instalarAccionMicroajuste(acciones, "red.microArribaMayor", 0, -24);
        instalarAccionMicroajuste(acciones, "red.microAbajoMayor", 0, 24);
        acciones.put("red.alinearHorizontal", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                alinearSeleccion(true);
            }
        });
        acciones.put("red.alinearVertical", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                alinearSeleccion(false);
            }
        });
        acciones.put("red.distribuirHorizontal", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                distribuirSeleccion(true);
            }
        });
        acciones.put("red.distribuirVertical", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                distribuirSeleccion(false);
            }
        });
        acciones.put("red.guardarDisposicion", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("guardarDisposicionRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.cargarDisposicion", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("cargarDisposicionRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.exportarPng", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both exports capture the view at zoom 1 with the current overlays and send the
                // PNG bytes; an empty capture sends nothing.
                byte[] png = capturarVistaDocumentalPng(null);
                if (png == null || png.length == 0) {
                    return;
                }
                PanelImagenZoomable.this.firePropertyChange("exportarPngRedRelacionalVisual", null, png);
            }
        });
        acciones.put("red.exportarPdf", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                byte[] png = capturarVistaDocumentalPng(null);
                if (png == null || png.length == 0) {
                    return;
                }
                PanelImagenZoomable.this.firePropertyChange("exportarPdfRedRelacionalVisual", null, png);
            }
        });
    }

    /**
     * Encodes the plain base image with no overlays; returns null when no image is loaded, no PNG
     * writer accepts the image, or writing fails.
     */
    private byte[] capturarRasterBasePng() {
        if (imagenBase == null) {
            return null;
        }
        try (ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            if (!ImageIO.write(imagenBase, "png", salida)) {
                return null;
            }
            return salida.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Renders the overlays at zoom 1 onto a copy of the base image. It changes fields that
     * paintComponent reads and restores them in finally. A null forzarTodos keeps the current
     * all-paths mode.
     */
    public byte[] capturarVistaDocumentalPng(Boolean forzarTodos) {
        if (imagenBase == null) {
            return null;
        }
        double zoomAnterior = zoom;
        boolean todosAnterior = mostrarTodosCaminosRelacionales;
        String firmaAnterior = firmaFocoCache;
        Area mascaraAnterior = mascaraFocoCache;
        try {
            // Zoom is set to 1 so overlays line up with unscaled base pixels; the mask cache is
            // cleared so it is rebuilt at this scale.
            zoom = 1.0;
            if (forzarTodos != null) {
                mostrarTodosCaminosRelacionales = forzarTodos.booleanValue();
            }
            firmaFocoCache = "";
            mascaraFocoCache = null;
            // ARGB output at exactly the base image size.
            BufferedImage salidaImagen = new BufferedImage(
                    imagenBase.getWidth(),
                    imagenBase.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = salidaImagen.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.drawImage(imagenBase, 0, 0, null);
                Dimension base = new Dimension(imagenBase.getWidth(), imagenBase.getHeight());
                // Hover, drag, area rectangle, lock glyphs and vector detail are left out, so the
                // export carries only selection, focus and route layers.
                dibujarFocoSeleccion(g, base);
                dibujarSeleccionArista(g);
                dibujarCaminosRelacionales(g);
                dibujarTramoRutaActivo(g);
                dibujarSeleccionNodo(g);
                dibujarExtremosRuta(g);
            } finally {
                g.dispose();
            }
            // The DPI metadata depends on the node count, so regions must still be set when this
            // runs.
            return codificarPngDocumentalAdaptativo(salidaImagen);
        } catch (IOException ex) {
            return null;
        } finally {
            // Restored even on failure; the cache signature is restored as an empty string if it
            // was null.
            zoom = zoomAnterior;
            mostrarTodosCaminosRelacionales = todosAnterior;
            firmaFocoCache = firmaAnterior == null ? "" : firmaAnterior;
            mascaraFocoCache = mascaraAnterior;
        }
    }

    /**
     * Changes only the pHYs density, not the pixel size. With no PNG writer registered it falls
     * back to a plain ImageIO write.
     */
    private byte[] codificarPngDocumentalAdaptativo(BufferedImage imagen) throws IOException {
        if (imagen == null) {
            return null;
        }
        // Denser networks get a higher DPI written into the pHYs chunk
        int cantidad = regionesNodos == null ? 0 : regionesNodos.size();
        // Tiers by node count: up to 180 nodes gives 300 dpi, up to 350 gives 450, and more gives
        // 600.
        int dpi = cantidad <= 180 ? 300 : cantidad <= 350 ? 450 : 600;
        // Converts dots per inch to pixels per metre. Example: 300/0.0254 = 11811.02, stored as
        // 11811.
        int pixelesPorMetro = (int) Math.round(dpi / 0.0254d);
        Iterator<ImageWriter> escritores = ImageIO.getImageWritersByFormatName("png");
        if (!escritores.hasNext()) {
            try (ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
                if (!ImageIO.write(imagen, "png", salida)) {
                    return null;
                }
                return salida.toByteArray();
            }
        }
        ImageWriter writer = escritores.next();
        try (ByteArrayOutputStream salida = new ByteArrayOutputStream();
                ImageOutputStream ios = ImageIO.createImageOutputStream(salida)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata metadata = writer.getDefaultImageMetadata(
                    new ImageTypeSpecifier(imagen),
                    param);
            // Edits the metadata only when it is writable. Otherwise the image is written with the
            // writer's default metadata.
            if (metadata != null && !metadata.isReadOnly() && metadata.isStandardMetadataFormatSupported()) {
                String formato = "javax_imageio_png_1.0";
                IIOMetadataNode raiz = (IIOMetadataNode) metadata.getAsTree(formato);
                IIOMetadataNode phys = null;
                // Reuses an existing pHYs node or appends a new one, so the tree never holds two.
                for (int i = 0; i < raiz.getLength(); i++) {
                    if ("pHYs".equals(raiz.item(i).getNodeName())) {
                        phys = (IIOMetadataNode) raiz.item(i);
                        break;
                    }
                }
                if (phys == null) {
                    phys = new IIOMetadataNode("pHYs");
                    raiz.appendChild(phys);
                }
                phys.setAttribute("pixelsPerUnitXAxis", String.valueOf(pixelesPorMetro));
                phys.setAttribute("pixelsPerUnitYAxis", String.valueOf(pixelesPorMetro));
                phys.setAttribute("unitSpecifier", "meter");
                metadata.setFromTree(formato, raiz);
            }
            // Flushing the image stream before reading the array makes sure the buffered bytes are
            // included.
            writer.write(null, new IIOImage(imagen, null, metadata), param);
            ios.flush();
            return salida.toByteArray();
        } finally {
            // The writer is disposed even when writing throws.
            writer.dispose();
        }
    }

    /**
     * Horizontal puts the nodes on one row by setting every Y to the rounded mean Y; vertical does
     * the same with X. Locked nodes are excluded and at least two movable nodes are required.
     */
    private void alinearSeleccion(boolean horizontal) {
        List<RegionNodoRedRelacionalVisual> movibles = nodosSeleccionadosMovibles();
        if (movibles.size() < 2) {
            return;
        }
        double suma = 0;
        for (RegionNodoRedRelacionalVisual nodo : movibles) {
            suma += horizontal ? nodo.getCentroY() : nodo.getCentroX();
        }
        // Example: Y values 100, 110 and 130 give a mean of 113.33, so all three move to Y 113.
        int objetivo = (int) Math.round(suma / movibles.size());
        List<MovimientoNodoRedRelacionalVisual> movimientos = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : movibles) {
            int x = horizontal ? nodo.getCentroX() : objetivo;
            int y = horizontal ? objetivo : nodo.getCentroY();
            // Nodes already on the target emit no move, so a selection that is already aligned
            // sends no event.
            if (x == nodo.getCentroX() && y == nodo.getCentroY()) {
                continue;
            }
            movimientos.add(new MovimientoNodoRedRelacionalVisual(nodo.getClave(), x, y));
        }
        emitirMovimientosAlineacion(movimientos);
    }

    /**
     * Keeps the first and last node on the axis fixed and spaces the others evenly between them;
     * needs at least three movable nodes.
     */
    private void distribuirSeleccion(boolean horizontal) {
        List<RegionNodoRedRelacionalVisual> movibles = nodosSeleccionadosMovibles();
        if (movibles.size() < 3) {
            return;
        }
        // Order by position on the axis, ties broken by key
        movibles.sort((nodoA, nodoB) -> {
            // Ties on the axis are ordered by key, so equal positions give the same order on every
            // run.
            int valorA = horizontal ? nodoA.getCentroX() : nodoA.getCentroY();
            int valorB = horizontal ? nodoB.getCentroX() : nodoB.getCentroY();
            int cmp = Integer.compare(valorA, valorB);
            if (cmp != 0) {
                return cmp;
            }
            String claveA = nodoA.getClave() == null ? "" : nodoA.getClave();
            String claveB = nodoB.getClave() == null ? "" : nodoB.getClave();
            return claveA.compareTo(claveB);
        });
        RegionNodoRedRelacionalVisual primero = movibles.get(0);
        RegionNodoRedRelacionalVisual ultimo = movibles.get(movibles.size() - 1);
        double inicio = horizontal ? primero.getCentroX() : primero.getCentroY();
        double fin = horizontal ? ultimo.getCentroX() : ultimo.getCentroY();
        // Example: X values 0, 10 and 100 give a step of 50, so the middle node moves to 50.
        double paso = (fin - inicio) / (movibles.size() - 1d);
        // If the end nodes share a position, the step is zero and nothing moves.
        if (Math.abs(paso) < 0.0001d) {
            return;
        }
        List<MovimientoNodoRedRelacionalVisual> movimientos = new ArrayList<>();
        for (int i = 1; i < movibles.size() - 1; i++) {
            RegionNodoRedRelacionalVisual nodo = movibles.get(i);
            int destino = (int) Math.round(inicio + paso * i);
            int x = horizontal ? destino : nodo.getCentroX();
            int y = horizontal ? nodo.getCentroY() : destino;
            if (x != nodo.getCentroX() || y != nodo.getCentroY()) {
                movimientos.add(new MovimientoNodoRedRelacionalVisual(nodo.getClave(), x, y));
            }
        }
        emitirMovimientosAlineacion(movimientos);
    }





    /**
     * Returns a new mutable list when anything is selected, which the sort in distribuirSeleccion
     * relies on.
     */
    private List<RegionNodoRedRelacionalVisual> nodosSeleccionadosMovibles() {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty()) {
            return Collections.emptyList();
        }
        List<RegionNodoRedRelacionalVisual> salida = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
            if (nodo != null && !estaBloqueado(nodo.getClave())) {
                salida.add(nodo);
            }
        }
        return salida;
    }

    /**
     * One move is sent as a single-node event, several as a group event.
     */
    private void emitirMovimientosAlineacion(List<MovimientoNodoRedRelacionalVisual> movimientos) {
        if (movimientos == null || movimientos.isEmpty()) {
            return;
        }
        if (movimientos.size() == 1) {
            firePropertyChange("movimientoNodoRedRelacionalVisual", null, movimientos.get(0));
        } else {
            firePropertyChange("movimientoGrupoNodosRedRelacionalVisual", null,
                    new MovimientoGrupoNodosRedRelacionalVisual(movimientos));
        }
    }

    /**
     * Each action captures its own fixed step, so the eight nudge bindings share this one method.
     */
    private void instalarAccionMicroajuste(ActionMap acciones, String claveAccion, int dx, int dy) {
        acciones.put(claveAccion, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                microajustarSeleccion(dx, dy);
            }
        });
    }

    /**
     * Moves each unlocked selected node by the step in base pixels, clamped to the same margins as
     * dragging.
     */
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
                // Clamping is per node, unlike dragging, so at an edge the group's shape can
                // change.
                x = limitar(x, 42, Math.max(42, imagenBase.getWidth() - 42));
                y = limitar(y, 92, Math.max(92, imagenBase.getHeight() - 72));
            }
            movimientos.add(new MovimientoNodoRedRelacionalVisual(nodo.getClave(), x, y));
        }
        if (movimientos.isEmpty()) {
            return;
        }
        if (movimientos.size() == 1) {
            firePropertyChange("movimientoNodoRedRelacionalVisual", null, movimientos.get(0));
        } else {
            firePropertyChange("movimientoGrupoNodosRedRelacionalVisual", null,
                    new MovimientoGrupoNodosRedRelacionalVisual(movimientos));
        }
    }

    /**
     * Reads the client property on every call. Anything other than a Collection means no locks;
     * items are stringified and trimmed, and blank ones are skipped.
     */
    private Set<String> clavesBloqueadas() {
        Object valor = getClientProperty(CLIENT_PROPERTY_NODOS_BLOQUEADOS);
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

    /**
     * The key is trimmed before lookup, matching how locked keys are stored.
     */
    private boolean estaBloqueado(String clave) {
        return clave != null && clavesBloqueadas().contains(clave.trim());
    }

    /**
     * Handles Escape. It returns early when nothing is selected, so repeated presses send no
     * notifications.
     */
    private void limpiarSeleccionInteractiva() {
        seleccionBusquedaVisualActiva = false;
        boolean habiaNodos = nodosSeleccionados != null && !nodosSeleccionados.isEmpty();
        boolean habiaArista = aristaSeleccionada != null;
        // Route endpoints count too, so Escape also clears an origin or destination that was set
        // alone.
        boolean habiaRuta = extremosRutaSeleccionados != null && !extremosRutaSeleccionados.isEmpty();
        if (!habiaNodos && !habiaArista && !habiaRuta) {
            return;
        }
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

    /**
     * Selects every node with a non-blank key; the first one in region order becomes primary. It
     * always notifies the node listener.
     */
    private void seleccionarTodosLosNodosVisibles() {
        seleccionBusquedaVisualActiva = false;
        if (regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        List<RegionNodoRedRelacionalVisual> todos = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : regionesNodos) {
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

    /**
     * Target priority: nodes of the active route, then route endpoints, then the selection, then
     * all nodes. The zoom fits their bounding box into 88% of the viewport.
     */
    private void encuadrarSeleccionOContenido() {
        if (imagenBase == null || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }
        JViewport viewport = obtenerViewport();
        if (viewport == null) {
            return;
        }

        List<RegionNodoRedRelacionalVisual> nodosRuta = nodosRutaActiva();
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
            // Each node adds its radius plus 24 base pixels (at least 28) around its centre, so
            // rings and labels stay in view.
            double margen = Math.max(28.0, nodo.getRadio() + 24.0);
            minX = Math.min(minX, nodo.getCentroX() - margen);
            maxX = Math.max(maxX, nodo.getCentroX() + margen);
            minY = Math.min(minY, nodo.getCentroY() - margen);
            maxY = Math.max(maxY, nodo.getCentroY() + margen);
        }
        if (!Double.isFinite(minX) || !Double.isFinite(maxX) || !Double.isFinite(minY) || !Double.isFinite(maxY)) {
            return;
        }

        Dimension extent = viewport.getExtentSize();
        if (extent.width <= 0 || extent.height <= 0) {
            return;
        }

        double anchoBase = Math.max(1, maxX - minX);
        double altoBase = Math.max(1, maxY - minY);
        // Example: a 2000x1000 box in a 1000x600 view gives min(880/2000, 528/1000) = 0.44.
        double candidato = Math.min(extent.width * 0.88 / anchoBase, extent.height * 0.88 / altoBase);
        candidato = Math.min(candidato, ZOOM_MAXIMO_ENCUADRE_RASTER);
        double nuevoZoom = Math.max(ZOOM_MINIMO, Math.min(ZOOM_MAXIMO, candidato));
        final double centroBaseX = (minX + maxX) / 2.0;
        final double centroBaseY = (minY + maxY) / 2.0;

        // aplicarZoom returns early when the zoom does not change, but the centering below still
        // runs.
        aplicarZoom(nuevoZoom, centroVisibleEnComponente());
        final JViewport finalViewport = viewport;
        // Center the view once the new preferred size has been laid out
        SwingUtilities.invokeLater(() -> {
            // This task is queued after the one aplicarZoom queued, so its view position is the
            // one that remains.
            Dimension pref = getPreferredSize();
            Dimension visible = finalViewport.getExtentSize();
            int centroX = (int) Math.round(centroBaseX * zoom);
            int centroY = (int) Math.round(centroBaseY * zoom);
            int x = limitar(centroX - visible.width / 2, 0, Math.max(0, pref.width - visible.width));
            int y = limitar(centroY - visible.height / 2, 0, Math.max(0, pref.height - visible.height));
            finalViewport.setViewPosition(new Point(x, y));
        });
    }

    /**
     * Updates only the threshold flag; it never clears it once set.
     */
    private void actualizarUmbralSeleccionArea() {
        if (inicioSeleccionArea == null || finSeleccionArea == null) {
            return;
        }
        int dx = finSeleccionArea.x - inicioSeleccionArea.x;
        int dy = finSeleccionArea.y - inicioSeleccionArea.y;
        if (dx * dx + dy * dy >= 36) {
            seleccionAreaSuperoUmbral = true;
        }
    }

    /**
     * Works in component pixels: a node is included when its scaled centre lies in the rectangle,
     * even if its circle crosses the edge.
     */
    private void aplicarSeleccionArea() {
        Rectangle2D area = rectanguloSeleccionArea();
        if (area == null || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }

        LinkedHashSet<String> claves = new LinkedHashSet<>();
        // In additive mode the previous keys come first, keeping their order ahead of the new
        // ones.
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
        // The last node inside the rectangle in region order becomes primary; with none inside,
        // the first kept key remains primary.
        if (ultimoIncluido != null) {
            nodoSeleccionado = ultimoIncluido;
        }
        repaint();
        if (habiaArista) {
            notificarSeleccionArista(null);
        }
        // The listener is called even when the rectangle caught nothing, with null in that case.
        notificarSeleccion(nodoSeleccionado);
    }

    /**
     * Normalizes the corners so a drag in any direction gives a positive width and height.
     */
    private Rectangle2D rectanguloSeleccionArea() {
        if (inicioSeleccionArea == null || finSeleccionArea == null) {
            return null;
        }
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

    /**
     * A node outside the current multi-selection moves alone. One inside it moves with every
     * unlocked member.
     */
    private List<RegionNodoRedRelacionalVisual> resolverNodosArrastreManual(RegionNodoRedRelacionalVisual ancla) {
        if (ancla == null) {
            return Collections.emptyList();
        }
        if (nodosSeleccionados == null || nodosSeleccionados.size() <= 1) {
            return Collections.singletonList(ancla);
        }
        boolean anclaSeleccionada = false;
        for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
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
        limpiarGuiasMagneticasArrastre();
    }

    /**
     * Events whose whole-notch rotation is 0 are ignored, so only full notches change the zoom.
     */
    private void procesarRueda(MouseWheelEvent e) {
        if (imagenBase == null || e.getWheelRotation() == 0) {
            return;
        }
        double factor = Math.pow(FACTOR_RUEDA, -e.getPreciseWheelRotation());
        aplicarZoom(zoom * factor, e.getPoint());
        e.consume();
    }

    /**
     * Keeps the image point under the anchor at the same place in the viewport. Example: going
     * from zoom 1 to 2 with the anchor at x=500 and the view at 300 gives a new view x of 1000 -
     * 200 = 800.
     */
    private void aplicarZoom(double nuevoZoom, Point anclaComponente) {
        if (imagenBase == null) {
            return;
        }
        // Changes under 0.0001 are ignored, so repeated fits at the same zoom do not revalidate.
        double limitado = Math.max(ZOOM_MINIMO, Math.min(ZOOM_MAXIMO, nuevoZoom));
        if (Math.abs(limitado - zoom) < 0.0001) {
            return;
        }

        JViewport viewport = obtenerViewport();
        // Without a viewport the offsets are taken from the origin, and no scrolling happens.
        Point vistaAnterior = viewport == null ? new Point() : viewport.getViewPosition();
        Point ancla = anclaComponente == null ? centroVisibleEnComponente() : anclaComponente;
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
            // Queued so the preferred size after revalidate is the one used when the position is
            // clamped to the scroll range.
            SwingUtilities.invokeLater(() -> {
                Dimension pref = getPreferredSize();
                Dimension extent = viewport.getExtentSize();
                int x = limitar(nuevoAnclaX - offsetX, 0, Math.max(0, pref.width - extent.width));
                int y = limitar(nuevoAnclaY - offsetY, 0, Math.max(0, pref.height - extent.height));
                viewport.setViewPosition(new Point(x, y));
            });
        }
    }

    /**
     * The view moves opposite to the pointer from the position saved at press and is clamped so it
     * never shows beyond the image.
     */
    private void desplazarPorArrastre(MouseEvent e) {
        if (inicioArrastrePantalla == null || inicioVista == null) {
            return;
        }
        JViewport viewport = obtenerViewport();
        if (viewport == null) {
            return;
        }
        Point actual = puntoPantallaSeguro(e);
        int dx = actual.x - inicioArrastrePantalla.x;
        int dy = actual.y - inicioArrastrePantalla.y;

        Dimension pref = getPreferredSize();
        Dimension extent = viewport.getExtentSize();
        int x = limitar(inicioVista.x - dx, 0, Math.max(0, pref.width - extent.width));
        int y = limitar(inicioVista.y - dy, 0, Math.max(0, pref.height - extent.height));
        viewport.setViewPosition(new Point(x, y));
    }

    /**
     * Replaces the selection with one node, or clears it for null, announcing the edge being
     * dropped before the node.
     */
    private void seleccionarRegion(RegionNodoRedRelacionalVisual region) {
        seleccionBusquedaVisualActiva = false;
        // Clicking the same single node again, with no edge selected, changes nothing and sends no
        // event.
        if (mismaSeleccion(nodoSeleccionado, region) && aristaSeleccionada == null
                && nodosSeleccionados != null && nodosSeleccionados.size() <= 1) {
            return;
        }
        boolean habiaArista = aristaSeleccionada != null;
        aristaSeleccionada = null;
        nodoSeleccionado = region;
        nodosSeleccionados = region == null
                ? Collections.emptyList()
                : Collections.singletonList(region);
        repaint();
        if (habiaArista) {
            notificarSeleccionArista(null);
        }
        notificarSeleccion(region);
    }

    /**
     * Removes the node if its key is already selected, otherwise appends it. Example: with [A, B],
     * clicking C gives primary C; clicking B then leaves [A] with primary A.
     */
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

    /**
     * Toggles a route endpoint by key. A third distinct node starts a new route with itself as
     * origin. Example: with [A, B], clicking C gives [C], and clicking A gives [B] with B as
     * origin.
     */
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
        // Any endpoint change invalidates routes and recomputes the status, which can trigger a
        // new route calculation once two endpoints exist.
        extremosRutaSeleccionados = nueva.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(nueva);
        invalidarRutaCache();
        notificarEstadoRuta();
        repaint();
    }

    /**
     * Returns a new mutable list, skipping blank keys.
     */
    private List<String> clavesExtremosRuta() {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> claves = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : extremosRutaSeleccionados) {
            if (nodo != null && nodo.getClave() != null && !nodo.getClave().trim().isEmpty()) {
                claves.add(nodo.getClave());
            }
        }
        return claves;
    }

    /**
     * Keeps at most the first two keys that still exist, in their original order; missing keys are
     * dropped without replacement.
     */
    private void aplicarExtremosRutaPorClaves(Collection<String> claves) {
        if (claves == null || claves.isEmpty() || regionesNodos == null || regionesNodos.isEmpty()) {
            limpiarExtremosRuta(true);
            return;
        }
        List<RegionNodoRedRelacionalVisual> encontrados = new ArrayList<>();
        for (String clave : claves) {
            RegionNodoRedRelacionalVisual region = buscarPorClave(clave);
            if (region != null && encontrados.size() < 2) {
                encontrados.add(region);
            }
        }
        extremosRutaSeleccionados = encontrados.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(encontrados);
        invalidarRutaCache();
        notificarEstadoRuta();
    }

    /**
     * With true, the status is recomputed and fired only if it changed. With false, the status is
     * forced to empty and a change is fired directly when it was not already empty.
     */
    private void limpiarExtremosRuta(boolean notificar) {
        boolean habia = extremosRutaSeleccionados != null && !extremosRutaSeleccionados.isEmpty();
        extremosRutaSeleccionados = Collections.emptyList();
        invalidarRutaCache();
        if (notificar && (habia || !estadoRutaNotificado.isEmpty())) {
            notificarEstadoRuta();
        } else if (!notificar) {
            String anterior = estadoRutaNotificado;
            estadoRutaNotificado = "";
            if (anterior != null && !anterior.isEmpty()) {
                firePropertyChange("rutaRedRelacionalVisual", anterior, "");
            }
        }
    }




























    /**
     * Drops every route-derived value, including the all-paths and selected-paths modes, so any
     * change to edges or endpoints returns to the default single-route view.
     */
    private void invalidarRutaCache()
    {
        firmaRutaDosNodosCache = "";
        rutaDosNodosCache = null;
        firmaRutasAlternativasCache = "";
        rutasAlternativasCache = null;
        indiceRutaAlternativa = 0;
        mostrarTodosCaminosRelacionales = false;
        mostrarSeleccionCaminosRelacionales = false;

        if (indicesCaminosSeleccionados != null)
        {
            indicesCaminosSeleccionados.clear();
        }

        // Announces a null hop, so listeners clear any hop they were showing.
        reiniciarInspeccionTramo(true);
        firmaFocoCache = "";
        mascaraFocoCache = null;
    }

    /**
     * Fires rutaRedRelacionalVisual only when the text differs from the last one sent, so a
     * recompute with an unchanged result stays silent.
     */
    private void notificarEstadoRuta()
    {
        String nuevo = construirEstadoRuta();
        String anterior = estadoRutaNotificado == null ? "" : estadoRutaNotificado;
        estadoRutaNotificado = nuevo;

        if (!anterior.equals(nuevo))
        {
            firePropertyChange("rutaRedRelacionalVisual", anterior, nuevo);
        }
    }

    /**
     * Builds the one-line status. With two endpoints it may compute and cache the alternatives, so
     * calling it is not free on large graphs.
     */
    private String construirEstadoRuta()
    {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.isEmpty())
        {
            return "";
        }

        RegionNodoRedRelacionalVisual primero = extremosRutaSeleccionados.get(0);
        String etiquetaA = etiquetaRuta(primero);

        if (extremosRutaSeleccionados.size() == 1)
        {
            // With only an origin, the status tells the user how to pick the destination.
            return "Camino: origen " + etiquetaA + " · Ctrl + clic derecho sobre el destino.";
        }

        RegionNodoRedRelacionalVisual segundo = extremosRutaSeleccionados.get(1);
        String etiquetaB = etiquetaRuta(segundo);
        CalculadorRutaRedRelacional.Resultado ruta = resolverRutaDosNodos();

        if (ruta == null || !ruta.tieneRuta())
        {
            // Two endpoints with no route between them produce a short notice and no route
            // details.
            return "Camino: sin vínculo conectado visible entre " + etiquetaA + " y " + etiquetaB + ".";
        }

        StringBuilder estado = new StringBuilder();
        estado.append("Camino relacional: ").append(ruta.getDescripcion());
        estado.append(" · ").append(ruta.getCantidadSaltos())
                .append(ruta.getCantidadSaltos() == 1 ? " salto" : " saltos");

        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();

        // Details about alternatives are added only when the total count of routes is positive.
        if (alternativas != null && alternativas.getCantidadTotal().signum() > 0)
        {
            // The hop count of the first listed route is the reference for the extra-hops wording.
            int minimoSaltos = alternativas.getRutas().isEmpty()
                    ? ruta.getCantidadSaltos()
                    : alternativas.getRutas().get(0).getCantidadSaltos();

            estado.append(" · ").append(descripcionDistanciaCamino(
                    ruta.getCantidadSaltos(),
                    minimoSaltos,
                    indiceRutaAlternativa + 1
            ));

            estado.append(" · ").append(clasificacionRelacionesCamino(ruta));

            // Selected-paths text takes precedence over all-paths text, which takes precedence
            // over the route counter, matching the drawing order of modes.
            if (mostrarSeleccionCaminosRelacionales && !indicesCaminosSeleccionados.isEmpty())
            {
                estado.append(" · Caminos seleccionados: ")
                        .append(indicesCaminosSeleccionados.size())
                        .append(" · Máx. saltos: ")
                        .append(filtroMaxSaltosCaminos)
                        .append(" · Tipo: ")
                        .append(filtroTipoCaminos);
            }
            else if (mostrarTodosCaminosRelacionales)
            {
                estado.append(" · Todos los caminos simples resaltados: ")
                        .append(alternativas.getCantidadTotalTexto());
            }
            else if (alternativas.getCantidad() > 1 || !alternativas.isEnumeracionCompleta())
            {
                estado.append(" · Camino ").append(indiceRutaAlternativa + 1)
                        .append(" de ").append(alternativas.getCantidadTotalTexto())
                        .append(" · R: siguiente · Shift+R: anterior");
            }

            // Added when enumeration stopped at the cap, so the user knows the listed routes are
            // not all of them.
            if (!alternativas.isEnumeracionCompleta())
            {
                estado.append(" · Se materializaron ").append(alternativas.getCantidad())
                        .append(" caminos simples para proteger memoria; el total es mayor. ")
                        .append("Reduzca la vista para poder verificar/exportar TODOS.");
            }
        }

        if (ruta.getCantidadSaltos() > 0)
        {
            // The hop detail appears only while a hop is being inspected; the key hint is shown
            // for any route with at least one hop.
            if (indiceTramoRutaActivo >= 0 && indiceTramoRutaActivo < ruta.getCantidadSaltos())
            {
                estado.append(" · Tramo ").append(indiceTramoRutaActivo + 1)
                        .append(" de ").append(ruta.getCantidadSaltos())
                        .append(": ").append(describirTramoActivo(ruta));
            }

            estado.append(" · T: siguiente tramo · Shift+T: anterior");
        }

        if (ruta.getDetalleTramos() != null && !ruta.getDetalleTramos().trim().isEmpty())
        {
            estado.append(" · Tramos: ").append(ruta.getDetalleTramos());
        }

        return estado.toString();
    }

    /**
     * Prefers the trimmed label, then the trimmed key, and never returns null.
     */
    private String etiquetaRuta(RegionNodoRedRelacionalVisual nodo)
    {
        if (nodo == null)
        {
            return "";
        }

        String etiqueta = nodo.getEtiqueta();

        if (etiqueta != null && !etiqueta.trim().isEmpty())
        {
            return etiqueta.trim();
        }

        return nodo.getClave() == null ? "" : nodo.getClave().trim();
    }

    /**
     * Compares by key, so a rebuilt region object for the same node counts as the same selection.
     */
    private boolean mismaSeleccion(RegionNodoRedRelacionalVisual a, RegionNodoRedRelacionalVisual b)
    {
        if (a == b)
        {
            return true;
        }

        if (a == null || b == null)
        {
            return false;
        }

        return a.getClave().equals(b.getClave());
    }

        /**
         * Calls the node listener directly; with no listener set, the change only affects
         * painting.
         */
        private void notificarSeleccion(
            RegionNodoRedRelacionalVisual region)
    {
        if (listenerSeleccionNodo != null)
        {
            listenerSeleccionNodo.accept(region);
        }
    }


    /**
     * Equal when both are null, or when they have the same type and the same key pair in either
     * order, so A-B matches B-A.
     */
    private boolean mismaArista(
            RegionAristaRedRelacionalVisual a,
            RegionAristaRedRelacionalVisual b)
    {
        if (a == b)
        {
            return true;
        }

        if (a == null || b == null || a.getTipo() != b.getTipo())
        {
            return false;
        }

        boolean mismoOrden = a.getClaveA().equals(b.getClaveA())
                && a.getClaveB().equals(b.getClaveB());

        boolean inverso = a.getClaveA().equals(b.getClaveB())
                && a.getClaveB().equals(b.getClaveA());

        return mismoOrden || inverso;
    }

    /**
     * Selecting an edge also selects its endpoints as nodes, first A and then B if distinct. Only
     * the edge listener is called here.
     */
    private void seleccionarArista(
            RegionAristaRedRelacionalVisual arista)
    {
        aristaSeleccionada = arista;

        if (arista == null)
        {
            nodoSeleccionado = null;
            nodosSeleccionados = Collections.emptyList();
        }
        else
        {
            List<RegionNodoRedRelacionalVisual> extremos = new ArrayList<>();
            RegionNodoRedRelacionalVisual a = buscarPorClave(arista.getClaveA());
            RegionNodoRedRelacionalVisual b = buscarPorClave(arista.getClaveB());

            if (a != null)
            {
                extremos.add(a);
            }

            // A loop edge, with both ends on one node, selects that node once.
            if (b != null && (a == null || !b.getClave().equals(a.getClave())))
            {
                extremos.add(b);
            }

            nodosSeleccionados = extremos.isEmpty()
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(extremos);

            nodoSeleccionado = extremos.isEmpty()
                    ? null
                    : extremos.get(0);
        }

        repaint();
        notificarSeleccionArista(arista);
    }

    private void notificarSeleccionArista(
            RegionAristaRedRelacionalVisual arista)
    {
        if (listenerSeleccionArista != null)
        {
            listenerSeleccionArista.accept(arista);
        }
    }

    /**
     * Tests edges in base-image coordinates, from the end of the list, so the last drawn edge wins
     * where edges overlap.
     */
    private RegionAristaRedRelacionalVisual buscarArista(Point puntoComponente)
    {
        if (puntoComponente == null || regionesAristas.isEmpty() || zoom <= 0.0)
        {
            return null;
        }

        double xBase = puntoComponente.x / zoom;
        double yBase = puntoComponente.y / zoom;
        // The tolerance shrinks as zoom grows but never below 5 base pixels. Example: zoom 0.5
        // gives 16, zoom 2 gives 5.
        double toleranciaBase = Math.max(5.0, 8.0 / Math.max(0.35, zoom));

        for (int i = regionesAristas.size() - 1; i >= 0; i--)
        {
            RegionAristaRedRelacionalVisual region = regionesAristas.get(i);

            if (region != null && region.contiene(xBase, yBase, toleranciaBase))
            {
                return region;
            }
        }

        return null;
    }

    /**
     * Finds the edge in the current list with the same type and an unordered key pair; the first
     * match wins.
     */
    private RegionAristaRedRelacionalVisual buscarAristaEquivalente(
            RegionAristaRedRelacionalVisual buscada)
    {
        if (buscada == null)
        {
            return null;
        }

        for (RegionAristaRedRelacionalVisual actual : regionesAristas)
        {
            if (actual == null || buscada.getTipo() != actual.getTipo())
            {
                continue;
            }

            boolean mismoOrden = buscada.getClaveA().equals(actual.getClaveA())
                    && buscada.getClaveB().equals(actual.getClaveB());

            boolean ordenInverso = buscada.getClaveA().equals(actual.getClaveB())
                    && buscada.getClaveB().equals(actual.getClaveA());

            if (mismoOrden || ordenInverso)
            {
                return actual;
            }
        }

        return null;
    }

    /**
     * Rounds the point to whole base pixels and tests nodes from the end, so the node drawn last
     * wins where circles overlap.
     */
    private RegionNodoRedRelacionalVisual buscarRegion(Point puntoComponente)
    {
        if (puntoComponente == null || regionesNodos.isEmpty() || zoom <= 0.0)
        {
            return null;
        }

        int xBase = (int) Math.round(puntoComponente.x / zoom);
        int yBase = (int) Math.round(puntoComponente.y / zoom);

        for (int i = regionesNodos.size() - 1; i >= 0; i--)
        {
            RegionNodoRedRelacionalVisual region = regionesNodos.get(i);

            if (region != null && region.contiene(xBase, yBase))
            {
                return region;
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive, linear search; the first region with the key wins.
     */
    private RegionNodoRedRelacionalVisual buscarPorClave(String clave)
    {
        if (clave == null || clave.trim().isEmpty())
        {
            return null;
        }

        for (RegionNodoRedRelacionalVisual region : regionesNodos)
        {
            if (region != null && clave.equals(region.getClave()))
            {
                return region;
            }
        }

        return null;
    }

    /**
     * Trims and deduplicates the keys, keeps those that exist, and makes the first found primary.
     * It neither repaints nor notifies; callers do that.
     */
    private boolean aplicarSeleccionPorClaves(Collection<String> claves)
    {
        // Empty input or no regions clears the selection and returns false.
        if (claves == null || claves.isEmpty() || regionesNodos.isEmpty())
        {
            nodoSeleccionado = null;
            nodosSeleccionados = Collections.emptyList();
            return false;
        }

        Set<String> unicas = new LinkedHashSet<>();

        for (String clave : claves)
        {
            if (clave != null && !clave.trim().isEmpty())
            {
                unicas.add(clave.trim());
            }
        }

        List<RegionNodoRedRelacionalVisual> encontradas = new ArrayList<>();

        for (String clave : unicas)
        {
            RegionNodoRedRelacionalVisual region = buscarPorClave(clave);

            if (region != null)
            {
                encontradas.add(region);
            }
        }

        if (encontradas.isEmpty())
        {
            nodoSeleccionado = null;
            nodosSeleccionados = Collections.emptyList();
            return false;
        }

        nodosSeleccionados = Collections.unmodifiableList(encontradas);
        nodoSeleccionado = encontradas.get(0);
        return true;
    }

    /**
     * Centres the viewport on the middle of the selected centres, ignoring radii, at the current
     * zoom.
     */
    private void centrarNodosSeleccionados()
    {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty())
        {
            return;
        }

        JViewport viewport = obtenerViewport();

        if (viewport == null)
        {
            return;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (RegionNodoRedRelacionalVisual region : nodosSeleccionados)
        {
            if (region == null)
            {
                continue;
            }

            minX = Math.min(minX, region.getCentroX());
            maxX = Math.max(maxX, region.getCentroX());
            minY = Math.min(minY, region.getCentroY());
            maxY = Math.max(maxY, region.getCentroY());
        }

        if (minX == Integer.MAX_VALUE)
        {
            return;
        }

        int centroX = (int) Math.round(((minX + maxX) / 2.0) * zoom);
        int centroY = (int) Math.round(((minY + maxY) / 2.0) * zoom);

        // Queued so any pending zoom change is laid out before the position is clamped.
        SwingUtilities.invokeLater(() ->
        {
            Dimension pref = getPreferredSize();
            Dimension extent = viewport.getExtentSize();

            int x = limitar(centroX - extent.width / 2, 0, Math.max(0, pref.width - extent.width));
            int y = limitar(centroY - extent.height / 2, 0, Math.max(0, pref.height - extent.height));

            viewport.setViewPosition(new Point(x, y));
        });
    }

        /**
         * Draws a light or dark veil over the whole image, then redraws the base image and vector
         * detail inside the focus mask, so only focused nodes and edges stay clear.
         */
        private void dibujarFocoSeleccion(
            Graphics2D g,
            Dimension dimensionEscalada)
    {
        if (imagenBase == null || dimensionEscalada == null
                || !haySeleccionParaFoco())
        {
            return;
        }

        List<RegionAristaRedRelacionalVisual> aristasFoco
                = resolverAristasFoco();

        Set<String> clavesFoco
                = resolverClavesNodosFoco(aristasFoco);

        // When the selection produces no focus keys or edges, no veil is drawn at all.
        if (clavesFoco.isEmpty() && aristasFoco.isEmpty())
        {
            return;
        }

        // Velo claro u oscuro según la luminancia del fondo
        Color fondo = getBackground() == null ? Color.WHITE : getBackground();
        // Weighted luminance from 0 to 255. Example: white gives 255, a light veil; gray
        // (60,60,60) gives 60, a dark veil.
        int luminancia
                = (fondo.getRed() * 299
                + fondo.getGreen() * 587
                + fondo.getBlue() * 114)
                / 1000;

        g.setColor(luminancia >= 145
                ? new Color(255, 255, 255, 158)
                : new Color(0, 0, 0, 150));
        // The veil covers the whole scaled image first. Drawing the base image and the vector
        // node detail again inside the mask then leaves only the focused nodes and edges unveiled,
        // so this order must stay.
        g.fillRect(
                0,
                0,
                dimensionEscalada.width,
                dimensionEscalada.height);

        // The mask is cached, so repaints with the same focus and zoom reuse it.
        Area mascara = obtenerMascaraFoco(clavesFoco, aristasFoco);

        if (mascara == null || mascara.isEmpty())
        {
            return;
        }

        Shape clipAnterior = g.getClip();

        try
        {
            // clip intersects with any existing clip, so only the repainted region inside the mask
            // is redrawn.
            g.clip(mascara);
            g.drawImage(
                    imagenBase,
                    0,
                    0,
                    dimensionEscalada.width,
                    dimensionEscalada.height,
                    null);
            // Redrawing the vector detail inside the mask keeps focused nodes crisp above the
            // veil.
            dibujarDetalleVectorialNodos(g);
        }
        finally
        {
            // Restores the clip so later overlays are not limited to the mask.
            g.setClip(clipAnterior);
        }
    }

    /**
     * Returns the cached Area when the signature matches; otherwise it builds a union of node
     * discs and stroked edge curves.
     */
    private Area obtenerMascaraFoco(
            Set<String> clavesFoco,
            List<RegionAristaRedRelacionalVisual> aristasFoco)
    {
        String firma
                = construirFirmaFoco(clavesFoco, aristasFoco);

        if (mascaraFocoCache != null && firma.equals(firmaFocoCache))
        {
            return mascaraFocoCache;
        }

        Area mascara = new Area();

        agregarNodosMascaraFoco(mascara, clavesFoco);
        agregarAristasMascaraFoco(mascara, aristasFoco);

        mascaraFocoCache = mascara;
        firmaFocoCache = firma;

        return mascaraFocoCache;
    }

    /**
     * The signature holds the identity hash codes of both region lists, the exact zoom bits, the
     * focus keys and each edge's keys and type. The search flag is not part of it, so callers
     * clear the cache themselves.
     */
    private String construirFirmaFoco(
            Set<String> clavesFoco,
            List<RegionAristaRedRelacionalVisual> aristasFoco)
    {
        StringBuilder sb
                = new StringBuilder(160);

        sb.append(System.identityHashCode(regionesNodos))
                .append('|')
                .append(System.identityHashCode(regionesAristas))
                .append('|')
                .append(Double.doubleToLongBits(zoom))
                .append('|');

        if (clavesFoco != null)
        {
            for (String clave : clavesFoco)
            {
                sb.append(clave).append(';');
            }
        }

        sb.append('|');

        if (aristasFoco != null)
        {
            for (RegionAristaRedRelacionalVisual arista : aristasFoco)
            {
                if (arista == null)
                {
                    continue;
                }

                sb.append(arista.getClaveA())
                        .append('>')
                        .append(arista.getClaveB())
                        .append(':')
                        .append(arista.getTipo())
                        .append(';');
            }
        }

        return sb.toString();
    }

    /**
     * A route counts for focus only with both endpoints; a lone origin does not veil the image.
     */
    private boolean haySeleccionParaFoco()
    {
        return aristaSeleccionada != null
                || (extremosRutaSeleccionados != null
                && extremosRutaSeleccionados.size() == 2)
                || (nodosSeleccionados != null && !nodosSeleccionados.isEmpty());
    }

    /**
     * Priority: with two endpoints, the current route or all alternatives; else the selected edge;
     * else edges chosen from the selected nodes.
     */
    private List<RegionAristaRedRelacionalVisual> resolverAristasFoco()
    {
        if (extremosRutaSeleccionados != null
                && extremosRutaSeleccionados.size() == 2)
        {
            if (mostrarTodosCaminosRelacionales)
            {
                return aristasTodosCaminosRelacionales();
            }

            CalculadorRutaRedRelacional.Resultado ruta
                    = resolverRutaDosNodos();

            if (ruta == null || !ruta.tieneRuta())
            {
                return Collections.emptyList();
            }

            return ruta.getAristas();
        }

        if (aristaSeleccionada != null)
        {
            RegionAristaRedRelacionalVisual equivalente
                    = buscarAristaEquivalente(aristaSeleccionada);

            return equivalente == null
                    ? Collections.emptyList()
                    : Collections.singletonList(
                            equivalente);
        }

        if (nodosSeleccionados == null
                || nodosSeleccionados.isEmpty()
                || regionesAristas == null
                || regionesAristas.isEmpty())
        {
            return Collections.emptyList();
        }

        Set<String> seleccion = new LinkedHashSet<>();

        for (RegionNodoRedRelacionalVisual nodo
                : nodosSeleccionados)
        {
            if (nodo != null
                    && nodo.getClave() != null
                    && !nodo.getClave()
                            .trim()
                            .isEmpty())
            {
                seleccion.add(nodo.getClave());
            }
        }

        if (seleccion.isEmpty())
        {
            return Collections.emptyList();
        }

        List<RegionAristaRedRelacionalVisual> salida
                = new ArrayList<>();
        // For a single node, every incident edge is in focus. For several nodes, only edges with
        // both ends selected, so a multi-selection shows its internal links.
        boolean seleccionUnica = seleccion.size() == 1;

        for (RegionAristaRedRelacionalVisual arista
                : regionesAristas)
        {
            if (arista == null)
            {
                continue;
            }

            boolean a
                    = seleccion.contains(
                            arista.getClaveA());
            boolean b
                    = seleccion.contains(
                            arista.getClaveB());

            // Search mode keeps any edge touching a match, even when several nodes are selected.
            if (seleccionBusquedaVisualActiva)
            {
                if (!a && !b)
                {
                    continue;
                }

                salida.add(arista);
                continue;
            }

            if ((seleccionUnica && (a || b))
                    || (!seleccionUnica && a && b))
            {
                salida.add(arista);
            }
        }

        return salida;
    }

        /**
         * Merges the edges of every alternative. A-B and B-A of the same type count once, and the
         * first occurrence is kept.
         */
        private List<RegionAristaRedRelacionalVisual> aristasTodosCaminosRelacionales()
    {
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas
                = resolverRutasAlternativas();

        if (alternativas == null
                || alternativas.getRutas().isEmpty())
        {
            return Collections.emptyList();
        }

        LinkedHashMap<String, RegionAristaRedRelacionalVisual> unicas
                = new LinkedHashMap<>();

        for (CalculadorRutaRedRelacional.Resultado ruta
                : alternativas.getRutas())
        {
            if (ruta == null || !ruta.tieneRuta())
            {
                continue;
            }

            for (RegionAristaRedRelacionalVisual arista
                    : ruta.getAristas())
            {
                if (arista == null)
                {
                    continue;
                }

                String a
                        = arista.getClaveA() == null
                        ? "" : arista.getClaveA();
                String b
                        = arista.getClaveB() == null
                        ? "" : arista.getClaveB();

                // Par sin orden para que A-B y B-A cuenten como la misma arista
                String par
                        = a.compareTo(b) <= 0
                        ? a + "|" + b
                        : b + "|" + a;

                String firma
                        = par + "|" + arista.getTipo();

                unicas.putIfAbsent(
                        firma,
                        arista);
            }
        }

        return new ArrayList<>(unicas.values());
    }

    /**
     * Returns the route at the current index, resetting an out-of-range index to 0. Returns null
     * when there are no routes.
     */
    private CalculadorRutaRedRelacional.Resultado resolverRutaDosNodos()
    {
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas
                = resolverRutasAlternativas();

        if (alternativas == null || alternativas.getRutas().isEmpty())
        {
            rutaDosNodosCache = null;
            return null;
        }

        int cantidad = alternativas.getCantidad();

        if (indiceRutaAlternativa < 0 || indiceRutaAlternativa >= cantidad)
        {
            indiceRutaAlternativa = 0;
        }

        CalculadorRutaRedRelacional.Resultado seleccionada
                = alternativas.getRutas().get(indiceRutaAlternativa);

        rutaDosNodosCache = seleccionada;
        return seleccionada;
    }







    /**
     * Needs two distinct non-blank endpoint keys and a non-empty edge list; otherwise it returns
     * null.
     */
    private CalculadorRutasAlternativasRedRelacional.Resultado resolverRutasAlternativas() {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2
                || regionesAristas == null || regionesAristas.isEmpty()) {
            return null;
        }

        RegionNodoRedRelacionalVisual origenSel = extremosRutaSeleccionados.get(0);
        RegionNodoRedRelacionalVisual destinoSel = extremosRutaSeleccionados.get(1);
        if (origenSel == null || destinoSel == null) {
            return null;
        }

        String claveOrigen = origenSel.getClave() == null ? "" : origenSel.getClave().trim();
        String claveDestino = destinoSel.getClave() == null ? "" : destinoSel.getClave().trim();
        if (claveOrigen.isEmpty() || claveDestino.isEmpty() || claveOrigen.equals(claveDestino)) {
            return null;
        }

        // Keyed by edge-list identity and ordered endpoints, so swapping origin and destination
        // computes again.
        String firma = System.identityHashCode(regionesAristas) + "|" + claveOrigen + ">" + claveDestino;
        if (rutasAlternativasCache != null && firma.equals(firmaRutasAlternativasCache)) {
            return rutasAlternativasCache;
        }

        // Enumeration is capped at 10000 routes; the result reports whether it stopped early.
        rutasAlternativasCache = CalculadorRutasAlternativasRedRelacional.calcular(
                regionesAristas,
                claveOrigen,
                claveDestino,
                10000);
        firmaRutasAlternativasCache = firma;
        firmaRutaDosNodosCache = firma;
        // A fresh calculation always starts from the first alternative.
        indiceRutaAlternativa = 0;
        rutaDosNodosCache = rutasAlternativasCache.getRutas().isEmpty()
                ? null
                : rutasAlternativasCache.getRutas().get(0);
        return rutasAlternativasCache;
    }

    /**
     * Makes one alternative current and leaves the all-paths and selected-paths modes. Returns
     * false for an index outside the list or when no routes exist.
     */
    public boolean seleccionarCaminoRelacional(int indiceSolicitado) {
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        if (alternativas == null || indiceSolicitado < 0 || indiceSolicitado >= alternativas.getCantidad()) {
            return false;
        }

        mostrarTodosCaminosRelacionales = false;
        mostrarSeleccionCaminosRelacionales = false;
        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        reiniciarInspeccionTramo(true);
        indiceRutaAlternativa = indiceSolicitado;
        rutaDosNodosCache = alternativas.getRutas().get(indiceRutaAlternativa);
        firmaFocoCache = "";
        mascaraFocoCache = null;
        notificarEstadoRuta();
        repaint();
        return true;
    }

    /**
     * Cycles through alternatives with wraparound. Example: with 5 routes, index 0 and delta -1
     * give (-1)%5 = -1, corrected to 4.
     */
    private void cambiarRutaAlternativa(int delta) {
        if (delta == 0 || extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            return;
        }
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        if (alternativas == null || alternativas.getCantidad() <= 1) {
            return;
        }
        int total = alternativas.getCantidad();
        mostrarTodosCaminosRelacionales = false;
        mostrarSeleccionCaminosRelacionales = false;
        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        reiniciarInspeccionTramo(true);
        indiceRutaAlternativa = (indiceRutaAlternativa + delta) % total;
        if (indiceRutaAlternativa < 0) {
            indiceRutaAlternativa += total;
        }
        rutaDosNodosCache = alternativas.getRutas().get(indiceRutaAlternativa);
        firmaFocoCache = "";
        mascaraFocoCache = null;
        notificarEstadoRuta();
        repaint();
    }

    /**
     * Toggles drawing every alternative; needs two endpoints and at least one route.
     */
    private void alternarMostrarTodosCaminosRelacionales() {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            return;
        }
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        if (alternativas == null || alternativas.getRutas().isEmpty()) {
            return;
        }

        mostrarTodosCaminosRelacionales = !mostrarTodosCaminosRelacionales;
        mostrarSeleccionCaminosRelacionales = false;
        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        reiniciarInspeccionTramo(true);
        firmaFocoCache = "";
        mascaraFocoCache = null;
        notificarEstadoRuta();
        repaint();
    }

    /**
     * Builds a snapshot for other views: endpoint keys and labels, each valid route with an id,
     * description and color, the current index, totals and the filter texts.
     */
    public EstadoCaminosRedRelacionalVisual getEstadoCaminosRedRelacionalVisual() {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            // Without two endpoints an empty state is returned, with index -1, total "0" and
            // enumeration marked complete.
            return new EstadoCaminosRedRelacionalVisual(
                    "",
                    "",
                    "",
                    "",
                    Collections.<EstadoCaminosRedRelacionalVisual.Camino>emptyList(),
                    -1,
                    "0",
                    true,
                    false);
        }
        RegionNodoRedRelacionalVisual origen = extremosRutaSeleccionados.get(0);
        RegionNodoRedRelacionalVisual destino = extremosRutaSeleccionados.get(1);
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        List<EstadoCaminosRedRelacionalVisual.Camino> caminos = new ArrayList<>();
        if (alternativas != null) {
            int numero = 0;
            for (CalculadorRutaRedRelacional.Resultado ruta : alternativas.getRutas()) {
                if (ruta == null || !ruta.tieneRuta()) {
                    continue;
                }
                // Numbering counts only valid routes, giving ids like CAMINO-REL-0001, and its
                // color uses numero-1.
                numero++;
                int minimoSaltos = alternativas.getRutas().isEmpty()
                        ? ruta.getCantidadSaltos()
                        : alternativas.getRutas().get(0).getCantidadSaltos();
                caminos.add(new EstadoCaminosRedRelacionalVisual.Camino(
                        String.format(Locale.ROOT, "CAMINO-REL-%04d", numero),
                        ruta.getClaves(),
                        ruta.getEtiquetas(),
                        ruta.getSimbolos(),
                        ruta.getDescripcion(),
                        descripcionDistanciaCamino(ruta.getCantidadSaltos(), minimoSaltos, numero),
                        clasificacionRelacionesCamino(ruta),
                        colorHexCamino(numero - 1, alternativas.getRutas().size())));
            }
        }
        return new EstadoCaminosRedRelacionalVisual(
                origen == null ? "" : origen.getClave(),
                destino == null ? "" : destino.getClave(),
                etiquetaRuta(origen),
                etiquetaRuta(destino),
                caminos,
                indiceRutaAlternativa,
                alternativas == null ? "0" : alternativas.getCantidadTotalTexto(),
                alternativas == null || alternativas.isEnumeracionCompleta(),
                mostrarTodosCaminosRelacionales,
                mostrarSeleccionCaminosRelacionales,
                idsCaminosSeleccionados(caminos),
                filtroMaxSaltosCaminos,
                filtroTipoCaminos);
    }

    /**
     * Keeps valid indices in the given order. The first becomes the current route, and blank
     * filter texts fall back to their defaults.
     */
    public boolean seleccionarCaminosRelacionales(Collection<Integer> indices,
            String filtroMaxSaltos,
            String filtroTipo) {
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        if (alternativas == null || alternativas.getRutas().isEmpty() || indices == null || indices.isEmpty()) {
            return false;
        }

        LinkedHashSet<Integer> validos = new LinkedHashSet<>();
        for (Integer indice : indices) {
            if (indice != null && indice >= 0 && indice < alternativas.getRutas().size()) {
                validos.add(indice);
            }
        }
        if (validos.isEmpty()) {
            return false;
        }

        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        // The field is never reassigned, so adding after the clear is enough.
        indicesCaminosSeleccionados.addAll(validos);
        mostrarSeleccionCaminosRelacionales = true;
        mostrarTodosCaminosRelacionales = false;
        filtroMaxSaltosCaminos = filtroMaxSaltos == null || filtroMaxSaltos.trim().isEmpty()
                ? "Sin límite"
                : filtroMaxSaltos.trim();
        filtroTipoCaminos = filtroTipo == null || filtroTipo.trim().isEmpty()
                ? "Todos"
                : filtroTipo.trim();
        indiceRutaAlternativa = validos.iterator().next();
        rutaDosNodosCache = alternativas.getRutas().get(indiceRutaAlternativa);
        reiniciarInspeccionTramo(true);
        firmaFocoCache = "";
        mascaraFocoCache = null;
        notificarEstadoRuta();
        repaint();
        return true;
    }

    /**
     * Returns to single-route display but keeps the current route index.
     */
    public void limpiarSeleccionCaminosRelacionales() {
        mostrarSeleccionCaminosRelacionales = false;
        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        filtroMaxSaltosCaminos = "Sin límite";
        filtroTipoCaminos = "Todos";
        notificarEstadoRuta();
        repaint();
    }

    /**
     * Maps each selected index to the id at that position in the caminos list.
     */
    private List<String> idsCaminosSeleccionados(List<EstadoCaminosRedRelacionalVisual.Camino> caminos) {
        if (!mostrarSeleccionCaminosRelacionales || caminos == null || caminos.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        for (Integer indice : indicesCaminosSeleccionados) {
            if (indice != null && indice >= 0 && indice < caminos.size()) {
                ids.add(caminos.get(indice).getIdCamino());
            }
        }
        return ids;
    }

    /**
     * With no hop active, forward starts at the first hop and backward at the last; otherwise it
     * wraps. Example: 3 hops, hop 2 and +1 gives 0.
     */
    private void cambiarTramoRuta(int delta) {
        if (delta == 0 || extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            return;
        }
        CalculadorRutaRedRelacional.Resultado ruta = resolverRutaDosNodos();
        if (ruta == null || !ruta.tieneRuta() || ruta.getCantidadSaltos() <= 0) {
            return;
        }
        int total = ruta.getCantidadSaltos();
        if (indiceTramoRutaActivo < 0 || indiceTramoRutaActivo >= total) {
            indiceTramoRutaActivo = delta > 0 ? 0 : total - 1;
        } else {
            indiceTramoRutaActivo = (indiceTramoRutaActivo + delta) % total;
            if (indiceTramoRutaActivo < 0) {
                indiceTramoRutaActivo += total;
            }
        }
        // The event carries one representative edge, even when several edges join the same pair.
        RegionAristaRedRelacionalVisual representativa = aristaRepresentativaTramo(ruta, indiceTramoRutaActivo);
        notificarTramoRuta(representativa);
        notificarEstadoRuta();
        repaint();
    }

    /**
     * With true, a null hop is fired if one was announced; with false, the memory is just cleared.
     */
    private void reiniciarInspeccionTramo(boolean notificar) {
        indiceTramoRutaActivo = -1;
        if (notificar) {
            notificarTramoRuta(null);
        } else {
            tramoRutaNotificado = null;
        }
    }

    /**
     * Fires tramoRutaRedRelacionalVisual only when the edge differs by type or unordered pair, but
     * always stores the latest object.
     */
    private void notificarTramoRuta(RegionAristaRedRelacionalVisual arista) {
        RegionAristaRedRelacionalVisual anterior = tramoRutaNotificado;
        if (mismaArista(anterior, arista)) {
            tramoRutaNotificado = arista;
            return;
        }
        tramoRutaNotificado = arista;
        firePropertyChange("tramoRutaRedRelacionalVisual", anterior, arista);
    }

    /**
     * Returns every route edge joining hop i's two keys in either direction. A pair can have
     * several edges of different types.
     */
    private java.util.List<RegionAristaRedRelacionalVisual> aristasTramoRuta(
            CalculadorRutaRedRelacional.Resultado ruta,
            int indiceTramo) {
        if (ruta == null || !ruta.tieneRuta() || ruta.getClaves() == null
                || indiceTramo < 0 || indiceTramo + 1 >= ruta.getClaves().size()) {
            return Collections.emptyList();
        }
        String a = ruta.getClaves().get(indiceTramo);
        String b = ruta.getClaves().get(indiceTramo + 1);
        java.util.List<RegionAristaRedRelacionalVisual> salida = new java.util.ArrayList<>();
        for (RegionAristaRedRelacionalVisual arista : ruta.getAristas()) {
            if (arista == null) {
                continue;
            }
            boolean mismo = a.equals(arista.getClaveA()) && b.equals(arista.getClaveB());
            boolean inverso = a.equals(arista.getClaveB()) && b.equals(arista.getClaveA());
            if (mismo || inverso) {
                salida.add(arista);
            }
        }
        return salida.isEmpty() ? Collections.<RegionAristaRedRelacionalVisual>emptyList() : Collections.unmodifiableList(salida);
    }

    /**
     * Picks COMUNICACION_DIRECTA first, then the first CONTACTO, then the first NEXO, then the
     * first candidate of any type.
     */
    private RegionAristaRedRelacionalVisual aristaRepresentativaTramo(
            CalculadorRutaRedRelacional.Resultado ruta,
            int indiceTramo) {
        java.util.List<RegionAristaRedRelacionalVisual> candidatas = aristasTramoRuta(ruta, indiceTramo);
        if (candidatas.isEmpty()) {
            return null;
        }
        RegionAristaRedRelacionalVisual contacto = null;
        RegionAristaRedRelacionalVisual nexo = null;
        for (RegionAristaRedRelacionalVisual arista : candidatas) {
            if (arista == null || arista.getTipo() == null) {
                continue;
            }
            switch (arista.getTipo()) {
                case COMUNICACION_DIRECTA:
                    return arista;
                case CONTACTO:
                    if (contacto == null) {
                        contacto = arista;
                    }
                    break;
                case NEXO:
                    if (nexo == null) {
                        nexo = arista;
                    }
                    break;
                default:
                    break;
            }
        }
        return contacto != null ? contacto : (nexo != null ? nexo : candidatas.get(0));
    }

    /**
     * Builds "A symbol B" plus event counts. Events going from the hop's first node to its second
     * are outgoing, and edges stored the other way round have their counts swapped.
     */
    private String describirTramoActivo(CalculadorRutaRedRelacional.Resultado ruta) {
        if (ruta == null || indiceTramoRutaActivo < 0 || indiceTramoRutaActivo >= ruta.getCantidadSaltos()) {
            return "";
        }
        int i = indiceTramoRutaActivo;
        // Falls back to keys when labels are missing, and to "—" when no symbol exists for the
        // hop.
        String a = i < ruta.getEtiquetas().size() ? ruta.getEtiquetas().get(i) : ruta.getClaves().get(i);
        String b = i + 1 < ruta.getEtiquetas().size() ? ruta.getEtiquetas().get(i + 1) : ruta.getClaves().get(i + 1);
        String simbolo = i < ruta.getSimbolos().size() ? ruta.getSimbolos().get(i) : "—";
        long ida = 0L;
        long vuelta = 0L;
        String claveA = ruta.getClaves().get(i);
        String claveB = ruta.getClaves().get(i + 1);
        for (RegionAristaRedRelacionalVisual arista : aristasTramoRuta(ruta, i)) {
            if (arista == null) {
                continue;
            }
            if (claveA.equals(arista.getClaveA()) && claveB.equals(arista.getClaveB())) {
                // Negative counts are treated as zero.
                ida += Math.max(0L, arista.getEventosSalientes());
                vuelta += Math.max(0L, arista.getEventosEntrantes());
            } else if (claveA.equals(arista.getClaveB()) && claveB.equals(arista.getClaveA())) {
                ida += Math.max(0L, arista.getEventosEntrantes());
                vuelta += Math.max(0L, arista.getEventosSalientes());
            }
        }
        StringBuilder detalle = new StringBuilder();
        detalle.append(a).append(' ').append(simbolo).append(' ').append(b);
        // Example: 3 events forward and 1 back give "A — B (A→B: 3; B→A: 1)"; forward only gives
        // "(3 evento(s))".
        if (ida > 0L && vuelta > 0L) {
            detalle.append(" (")
                    .append(a).append("→").append(b).append(": ").append(ida)
                    .append("; ")
                    .append(b).append("→").append(a).append(": ").append(vuelta)
                    .append(')');
        } else if (ida > 0L) {
            detalle.append(" (").append(ida).append(" evento(s))");
        } else if (vuelta > 0L) {
            detalle.append(" (").append(vuelta).append(" evento(s) en sentido ")
                    .append(b).append("→").append(a).append(')');
        }
        return detalle.toString();
    }

    /**
     * Resolves the current route's keys to regions in route order, skipping keys with no region.
     */
    private java.util.List<RegionNodoRedRelacionalVisual> nodosRutaActiva() {
        CalculadorRutaRedRelacional.Resultado ruta = resolverRutaDosNodos();
        if (ruta == null || !ruta.tieneRuta() || ruta.getClaves().isEmpty()) {
            return Collections.emptyList();
        }
        java.util.List<RegionNodoRedRelacionalVisual> salida = new java.util.ArrayList<>();
        for (String clave : ruta.getClaves()) {
            RegionNodoRedRelacionalVisual nodo = buscarPorClave(clave);
            if (nodo != null) {
                salida.add(nodo);
            }
        }
        return salida.isEmpty() ? Collections.<RegionNodoRedRelacionalVisual>emptyList() : Collections.unmodifiableList(salida);
    }

    /**
     * Joins endpoints, selected nodes, the selected edge's ends and the focus edges' ends, then
     * removes the empty string.
     */
    private java.util.Set<String> resolverClavesNodosFoco(List<RegionAristaRedRelacionalVisual> aristasFoco) {
        java.util.Set<String> claves = new java.util.LinkedHashSet<>();
        if (extremosRutaSeleccionados != null) {
            for (RegionNodoRedRelacionalVisual nodo : extremosRutaSeleccionados) {
                if (nodo != null && nodo.getClave() != null && !nodo.getClave().trim().isEmpty()) {
                    claves.add(nodo.getClave());
                }
            }
        }
        if (nodosSeleccionados != null) {
            for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
                if (nodo != null && nodo.getClave() != null && !nodo.getClave().trim().isEmpty()) {
                    claves.add(nodo.getClave());
                }
            }
        }
        if (aristaSeleccionada != null) {
            claves.add(aristaSeleccionada.getClaveA());
            claves.add(aristaSeleccionada.getClaveB());
        }
        if (aristasFoco != null) {
            for (RegionAristaRedRelacionalVisual arista : aristasFoco) {
                if (arista == null) {
                    continue;
                }
                claves.add(arista.getClaveA());
                claves.add(arista.getClaveB());
            }
        }
        claves.remove("");
        return claves;
    }

    /**
     * Each focused node contributes a disc of its radius plus 18 base pixels, scaled, so its ring
     * and label stay clear.
     */
    private void agregarNodosMascaraFoco(Area mascara, java.util.Set<String> clavesFoco) {
        if (mascara == null || clavesFoco == null || clavesFoco.isEmpty()) {
            return;
        }
        for (RegionNodoRedRelacionalVisual nodo : regionesNodos) {
            if (nodo == null || !clavesFoco.contains(nodo.getClave())) {
                continue;
            }
            double cx = nodo.getCentroX() * zoom;
            double cy = nodo.getCentroY() * zoom;
            double radio = (nodo.getRadio() + 18.0) * zoom;
            mascara.add(new Area(new Ellipse2D.Double(cx - radio, cy - radio, radio * 2.0, radio * 2.0)));
        }
    }

    /**
     * Edges are widened to a band of 24 to 48 pixels. Example: zoom 1 gives 30, zoom 0.5 gives 24,
     * zoom 2 gives 48.
     */
    private void agregarAristasMascaraFoco(Area mascara, List<RegionAristaRedRelacionalVisual> aristasFoco) {
        if (mascara == null || aristasFoco == null || aristasFoco.isEmpty()) {
            return;
        }
        float anchoMascara = (float) Math.max(24.0, Math.min(48.0, 30.0 * zoom));
        BasicStroke strokeMascara = new BasicStroke(anchoMascara,
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        for (RegionAristaRedRelacionalVisual arista : aristasFoco) {
            if (arista == null) {
                continue;
            }
            QuadCurve2D.Double curva = new QuadCurve2D.Double(
                    arista.getX1() * zoom,
                    arista.getY1() * zoom,
                    arista.getCtrlX() * zoom,
                    arista.getCtrlY() * zoom,
                    arista.getX2() * zoom,
                    arista.getY2() * zoom);
            mascara.add(new Area(strokeMascara.createStrokedShape(curva)));
        }
    }

    /**
     * Works in component pixels. The dragged node's moved centre snaps independently on each axis
     * to the nearest non-moving node centre within 10 pixels; Alt turns snapping off.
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

        if (desactivarIman || regionesNodos == null || regionesNodos.isEmpty()) {
            return;
        }

        double tolerancia = 10.0;
        Set<String> movidas = new LinkedHashSet<>();
        List<RegionNodoRedRelacionalVisual> grupo = nodosArrastreManual != null && !nodosArrastreManual.isEmpty()
            ? nodosArrastreManual
            : java.util.Collections.singletonList(nodoArrastreManual);
        for (RegionNodoRedRelacionalVisual n : grupo) {
            if (n != null && n.getClave() != null) {
                movidas.add(n.getClave());
            }
        }

        // The anchor is the dragged node's centre moved by the raw delta. Other group members
        // follow the same adjusted delta.
        double anclaX = nodoArrastreManual.getCentroX() * zoom + rawX;
        double anclaY = nodoArrastreManual.getCentroY() * zoom + rawY;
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
                // Example: the anchor at x=205 with another node at 200 gives a 5-pixel gap, so
                // the delta shrinks by 5 and the guide sits at 200.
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

    /**
     * Dashed lines across the whole component mark the snapped axes; they are shown only after the
     * drag threshold.
     */
    private void dibujarGuiasMagneticasArrastre(Graphics2D g) {
        if (!arrastreNodoManualSuperoUmbral
                || (guiaMagneticaXVisual == null && guiaMagneticaYVisual == null)) {
            return;
        }

        Color fondo = (getBackground() != null) ? getBackground() : Color.WHITE;
        int lum = (fondo.getRed() * 299 + fondo.getGreen() * 587 + fondo.getBlue() * 114) / 1000;
        // The guide color switches at the same luminance threshold as the veil, so it stays
        // visible on light and dark backgrounds.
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
     * Previews the drag: each edge touching a moved node is redrawn with shifted endpoints, and
     * each moved node is drawn at its new spot. The real regions stay unchanged.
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
            // The control point moves fully when both ends move and by half when one end moves, so
            // the preview curve bends toward the moved end.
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

    /**
     * Draws a semi-transparent ghost of the node at its new position, radius at least 12 pixels,
     * with a bold label of 9 to 14 points.
     */
    private void dibujarNodoArrastreManual(
            Graphics2D g,
            RegionNodoRedRelacionalVisual nodo,
            double nuevoX,
            double nuevoY) {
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
        g.setFont(getFont().deriveFont(java.awt.Font.BOLD, (float) Math.max(9.0, Math.min(14.0, 10.0 * zoom))));
        java.awt.FontMetrics fm = g.getFontMetrics();
        int anchoTexto = fm.stringWidth(etiqueta);
        g.drawString(etiqueta, (int) Math.round(nuevoX - anchoTexto / 2.0), (int) Math.round(nuevoY + fm.getAscent() / 3.0));
    }

    /**
     * Uses the key without internal prefixes. If the key had no prefix, it uses a cleaned label
     * instead. Example: key "NUM:1155" gives "1155"; key "X1" with label "AR:Y" gives "Y".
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
     * Static copy of the prefix rules in quitarPrefijosInternosDetalle, usable from static
     * helpers.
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

    /**
     * Drawn only while selecting and after the 6-pixel threshold, so a click shows no rectangle.
     */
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
     * Draws the hovered node's incident edges behind nodes and rings its neighbors. It is skipped
     * when the hovered node is the only selected node.
     */
    private void dibujarHoverNodo(Graphics2D g) {
        if (nodoHover == null || imagenBase == null) {
            return;
        }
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
            Shape clipAnterior = aplicarClipAristasDetrasDeNodos(g);
            try {
                for (RegionAristaRedRelacionalVisual arista : regionesAristas) {
                    if (arista == null) continue;
                    boolean desdeA = clave.equals(arista.getClaveA());
                    boolean desdeB = clave.equals(arista.getClaveB());
                    if (!desdeA && !desdeB) continue;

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
            // The hovered ring sits 9 base pixels outside the node and the neighbor rings 5, so
            // the hovered one stands out.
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
     * Removes a disc of the node radius plus 2.5 around every node from the clip, so edge strokes
     * stop at node borders. Returns the old clip, which callers restore in finally.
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

    /**
     * Not drawn when the hovered edge is the selected one, whose stronger stroke is already shown.
     */
    private void dibujarHoverArista(Graphics2D g) {
        if (aristaHover == null || imagenBase == null) {
            return;
        }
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

    /**
     * Index 0 gets a thicker, darker ring than the rest, with stroke widths clamped between 2 and
     * 5 pixels.
     */
    private void dibujarSeleccionNodo(Graphics2D g) {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty() || imagenBase == null) {
            return;
        }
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
     * Draws a small padlock, a rectangle body with an arc shackle, at each locked node's upper
     * right; its size is 8 to 14 pixels.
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
            int w = (int) Math.max(8, Math.min(14, Math.round(10.0 * zoom)));
            int h = (int) Math.max(8, Math.min(14, Math.round(10.0 * zoom)));
            int x = (int) Math.round(cx + radio - w * 0.45);
            int y = (int) Math.round(cy - radio - h * 0.25);

            g.setStroke(new java.awt.BasicStroke((float) Math.max(1.2, Math.min(2.2, 1.5 * zoom))));
            g.setColor(new Color(35, 35, 35, 210));
            g.drawRect(x, y + h / 3, w, h * 2 / 3);
            g.drawArc(x + w / 5, y, w * 3 / 5, h * 2 / 3, 0, 180);
        }
    }

    /** Dibuja los caminos seleccionados, todas las alternativas o la ruta entre los dos extremos elegidos. */
    private void dibujarCaminosRelacionales(Graphics2D g2) {
        if (g2 == null || imagenBase == null) {
            return;
        }
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            return;
        }
        CalculadorRutasAlternativasRedRelacional.Resultado resultado = resolverRutasAlternativas();
        if (resultado == null || resultado.getRutas().isEmpty()) {
            return;
        }

        // Selected paths are labelled S1, S2 and so on in selection order. Above 80 paths, labels
        // are left off to avoid clutter.
        if (mostrarSeleccionCaminosRelacionales && !indicesCaminosSeleccionados.isEmpty()) {
            int total = indicesCaminosSeleccionados.size();
            int orden = 0;
            for (Integer i : indicesCaminosSeleccionados) {
                if (i == null || i < 0 || i >= resultado.getRutas().size()) {
                    continue;
                }
                CalculadorRutaRedRelacional.Resultado ruta = resultado.getRutas().get(i);
                if (ruta == null || !ruta.tieneRuta()) {
                    continue;
                }
                // Colors follow each path's index in the full list, so a path keeps its color
                // between all-paths and selected-paths views.
                Color color = colorCamino(i, resultado.getRutas().size());
                String etiqueta = total <= 80 ? "S" + (++orden) : null;
                dibujarRutaCompleta(g2, ruta, color, 5.8F, etiqueta);
            }
            return;
        }

        // The default mode draws only the current route, in dark blue with a wider stroke.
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
            // Every alternative gets its own color and a label C1 to Cn, unless there are more
            // than 80.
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
        // Stroke width is clamped between 3 and 10 pixels; the white halo is 3 pixels wider, so
        // the route stays readable over other edges.
        float grosor = (float) Math.max(3.0, Math.min(10.0, anchoVirtual * zoom));
        Color halo = new Color(255, 255, 255, 205);
        Shape recorteAnterior = aplicarClipAristasDetrasDeNodos(g2);
        try {
            for (RegionAristaRedRelacionalVisual arista : ruta.getAristas()) {
                if (arista == null) {
                    continue;
                }
                java.awt.geom.QuadCurve2D.Double curva = curvaEscalada(arista);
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
            // The label sits at the midpoint of the middle edge, where B(0.5) = 0.25·P0 +
            // 0.5·control + 0.25·P2.
            RegionAristaRedRelacionalVisual central = ruta.getAristas().get(ruta.getAristas().size() / 2);
            double t = 0.5;
            double omt = 1.0 - t;
            double x = (omt * omt * central.getX1() + 2.0 * omt * t * central.getCtrlX() + t * t * central.getX2()) * zoom;
            double y = (omt * omt * central.getY1() + 2.0 * omt * t * central.getCtrlY() + t * t * central.getY2()) * zoom;
            g2.setFont(getFont().deriveFont(Font.BOLD, (float) Math.max(8.0, 9.0 * zoom)));
            FontMetrics fm = g2.getFontMetrics();
            int pad = 4;
            int w = fm.stringWidth(etiqueta) + pad * 2;
            int h = fm.getHeight() + 2;
            g2.setColor(new Color(255, 255, 255, 225));
            g2.fillRoundRect((int) Math.round(x - w / 2.0), (int) Math.round(y - h / 2.0), w, h, 6, 6);
            g2.setColor(color);
            g2.drawRoundRect((int) Math.round(x - w / 2.0), (int) Math.round(y - h / 2.0), w, h, 6, 6);
            g2.drawString(etiqueta, (float) (x - fm.stringWidth(etiqueta) / 2.0), (float) (y + fm.getAscent() / 2.0 - 1.0));
        }
    }

    private java.awt.geom.QuadCurve2D.Double curvaEscalada(RegionAristaRedRelacionalVisual arista) {
        return new java.awt.geom.QuadCurve2D.Double(
                arista.getX1() * zoom,
                arista.getY1() * zoom,
                arista.getCtrlX() * zoom,
                arista.getCtrlY() * zoom,
                arista.getX2() * zoom,
                arista.getY2() * zoom);
    }

    /**
     * Steps the hue by a fixed fraction modulo 1, so nearby indices get distant hues. Example:
     * index 0 gives hue 0, index 1 gives 0.618, index 2 gives 0.236.
     */
    private static Color colorCamino(int indice, int total) {
        int t = Math.max(1, total);
        float hue = (float) ((indice * 0.6180339887498949) % 1.0);
        // Up to 3 routes use higher saturation; brightness is fixed and alpha is 225.
        float sat = t <= 3 ? 0.82F : 0.72F;
        float bri = 0.72F;
        Color c = Color.getHSBColor(hue, sat, bri);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 225);
    }

    /**
     * Hex color without alpha, for the exported path list.
     */
    private static String colorHexCamino(int indice, int total) {
        Color c = colorCamino(indice, total);
        return String.format(java.util.Locale.ROOT, "#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Example: 5 hops against a minimum of 3 gives "+2 saltos respecto del más corto". Zero extra
     * gives the minimum wording, worded differently for the first route.
     */
    private static String descripcionDistanciaCamino(int saltos, int distanciaMinima, int indiceVisual) {
        int extra = Math.max(0, saltos - Math.max(0, distanciaMinima));
        if (extra == 0) {
            return indiceVisual == 1 ? "distancia relacional mínima" : "alternativa de distancia mínima";
        }
        return "+" + extra + (extra == 1 ? " salto respecto del más corto" : " saltos respecto del más corto");
    }

    /**
     * NEXO edges count as indirect and every other type as direct, so one NEXO edge among direct
     * ones makes the route mixed.
     */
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
        // Drawn only while the active hop lies inside the current route.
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
        int luminancia = (fondo.getRed() * 299 + fondo.getGreen() * 587 + fondo.getBlue() * 114) / 1000;
        // Dark stroke with a light halo on light backgrounds, and the reverse on dark ones.
        Color halo = luminancia >= 145 ? new Color(255, 255, 255, 240) : new Color(0, 0, 0, 225);
        Color principal = luminancia >= 145 ? new Color(10, 10, 10, 245) : new Color(255, 255, 255, 245);
        Shape recorteAnterior = aplicarClipAristasDetrasDeNodos(g2);
        try {
            // Stroke width of 6 to 13 pixels, wider than route strokes, so the active hop stands
            // out.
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
            double radio = (region.getRadio() + 12.0) * zoom;
            float grosor = (float) Math.max(2.4, Math.min(6.0, 3.4 * zoom));
            // The origin gets a solid ring and the destination a dashed one. The marks 1 and 2
            // near the upper right show the order.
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
        // Centres the viewport on the scaled image, clamping at the origin when the image is
        // smaller than the view.
        JViewport viewport = obtenerViewport();
        if (viewport == null) {
            return;
        }
        Dimension imagen = getPreferredSize();
        Dimension extent = viewport.getExtentSize();
        int x = Math.max(0, (imagen.width - extent.width) / 2);
        int y = Math.max(0, (imagen.height - extent.height) / 2);
        viewport.setViewPosition(new Point(x, y));
    }

    /**
     * Returns the centre of the visible area in component coordinates, or the component centre
     * without a viewport.
     */
    private Point centroVisibleEnComponente() {
        JViewport viewport = obtenerViewport();
        if (viewport == null) {
            return new Point(Math.max(0, getWidth() / 2), Math.max(0, getHeight() / 2));
        }
        Point p = viewport.getViewPosition();
        Dimension extent = viewport.getExtentSize();
        return new Point(p.x + extent.width / 2, p.y + extent.height / 2);
    }

    /**
     * Only a direct JViewport parent counts; any other parent disables scrolling features.
     */
    private JViewport obtenerViewport() {
        return getParent() instanceof JViewport ? (JViewport) getParent() : null;
    }

    /**
     * Falls back to component coordinates if the screen position cannot be read.
     */
    private Point puntoPantallaSeguro(MouseEvent e) {
        try {
            return new Point(e.getXOnScreen(), e.getYOnScreen());
        } catch (Exception ex) {
            return e.getPoint();
        }
    }

    /**
     * Clamps a value into [min, max]; if min exceeds max, min wins.
     */
    private int limitar(int valor, int min, int max) {
        return Math.max(min, Math.min(max, valor));
    }

    /**
     * Returns a BufferedImage unchanged and draws any other image onto a new ARGB one. An unknown
     * size of -1 becomes 1 pixel.
     */
    private BufferedImage convertirABufferedImage(Image imagen) {
        if (imagen == null) {
            return null;
        }
        if (imagen instanceof BufferedImage) {
            return (BufferedImage) imagen;
        }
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
