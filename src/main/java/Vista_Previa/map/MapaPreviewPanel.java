/*
 * Swing panel that shows map tiles through a JXMapViewer and draws on top of them: general
 * coverage polygons and their antenna markers, cell labels, a second polygon layer for other
 * sources, an analytic route, a heat-map layer, a highlighted capture target and the base-map
 * attribution. Public setters store data or visibility flags in fields and then call repaintMapa.
 * The overlay painters built in the constructor read those fields on every paint, so each repaint
 * reflects the latest state. Adding, removing or replacing general polygons goes through
 * recalcularWaypoints, which rebuilds the antenna markers and their colors, and then notifies the
 * registered observer. Zoom levels set by the panel are clamped by normalizarZoomParaFactory to
 * the range that both the panel and the current tile provider allow. Capture helpers report which
 * representations are inside the view and what share of the visible tiles has loaded.
 */
package Vista_Previa.map;

import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.PuntoCalorVP;
import Vista_Previa.model.TipoMapaBase;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.cache.FileBasedLocalCache;
import org.jxmapviewer.input.CenterMapListener;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.painter.CompoundPainter;
import org.jxmapviewer.painter.Painter;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.DefaultWaypoint;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Tile;
import org.jxmapviewer.viewer.TileFactory;
import org.jxmapviewer.viewer.TileFactoryInfo;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointPainter;

public final class MapaPreviewPanel extends JPanel {

    private final JXMapViewer mapViewer;
    /**
     * Read by filtrarSegmentosPorModo. ACUMULADO draws every segment up to the limit. SOLO_ACTUAL
     * draws only the last segment. ANTERIOR_Y_ACTUAL draws the last two. COMPLETO_AL_FINAL draws
     * only the last segment until the limit reaches the final point, and then draws all of them.
     */
    public enum ModoRastroAnalitico {
        ACUMULADO,
        SOLO_ACTUAL,
        ANTERIOR_Y_ACTUAL,
        COMPLETO_AL_FINAL
    }

    /**
     * Read by pintarEtiquetas. TODAS labels every polygon. SOLO_ACTUAL labels only polygons whose
     * id is in seleccionados. NINGUNA draws no labels even when mostrarEtiquetas is on.
     */
    public enum ModoEtiquetasAnalitico {
        TODAS,
        SOLO_ACTUAL,
        NINGUNA
    }

    /**
     * General polygons keyed by id, so adding a polygon with an id already present replaces the
     * old one. Insertion order is kept, and that order sets the order of labels and waypoints.
     * overlayPoligonos is built over this same map, and aplicarSnapshotVisual swaps it for a new
     * map.
     */
    private Map<String, PoligonoCoberturaVP> visibles = new LinkedHashMap<String, PoligonoCoberturaVP>();
    /**
     * Selected general ids. setPoligonosSeleccionados clears and refills this set in place, so the
     * overlay built over it keeps using the same set. aplicarSnapshotVisual replaces it with a new
     * set and rebuilds the overlay.
     */
    private Set<String> seleccionados = new HashSet<String>();
    /**
     * Other-source layer, keyed by non-blank id. setCapaOtrasFuentes and limpiarCapaOtrasFuentes
     * replace this map and the selection set below as a pair, and rebuild overlayOtrasFuentes over
     * the new pair.
     */
    private Map<String, PoligonoCoberturaVP> visiblesOtrasFuentes = new LinkedHashMap<String, PoligonoCoberturaVP>();
    private Set<String> seleccionadosOtrasFuentes = new HashSet<String>();

    private final CompoundPainter<JXMapViewer> compoundPainter;
    private final PainterMapaCalor painterMapaCalor;

    private OverlayPoligonos overlayOtrasFuentes;
    private final Painter<JXMapViewer> painterCoberturasOtrasFuentes;
    private final Painter<JXMapViewer> painterAntenasOtrasFuentes;

    private OverlayPoligonos overlayPoligonos;
    private final Painter<JXMapViewer> painterCoberturas;
    private final WaypointPainter<Waypoint> waypointPainter;
    private final AntenaWaypointRenderer rendererAntenas;
    private final Painter<JXMapViewer> painterAntenas;
    private final Painter<JXMapViewer> painterEtiquetas;
    private final Painter<JXMapViewer> painterRecorridoAnalitico;
    /**
     * One waypoint per distinct antenna coordinate of visibles. recalcularWaypoints clears and
     * refills this set and then hands it to waypointPainter.
     */
    private Set<Waypoint> waypoints = new HashSet<Waypoint>();

    /**
     * These three lists run in parallel by index: a route point, its color and its entity key.
     * They are filled together in setRecorridoAnalitico and cleared together, so they always have
     * the same length.
     */
    private final List<GeoPosition> recorridoAnalitico = new ArrayList<GeoPosition>();
    private final List<Color> coloresRecorridoAnalitico = new ArrayList<Color>();
    private final List<String> clavesEntidadRecorridoAnalitico = new ArrayList<String>();
    /**
     * Keyed by the same coordinate string as claveCoordenada. In recalcularWaypoints an entry here
     * replaces the colors gathered from polygons at that coordinate.
     */
    private Map<String, List<Color>> coloresAntenasAnaliticas = new LinkedHashMap<String, List<Color>>();
    private ModoRastroAnalitico modoRastroAnalitico = ModoRastroAnalitico.ACUMULADO;
    private ModoEtiquetasAnalitico modoEtiquetasAnalitico = ModoEtiquetasAnalitico.TODAS;
    /**
     * Number of leading route points to draw. Integer.MAX_VALUE means no limit, and
     * getLimiteRecorridoAnalitico clamps it to the list size whenever it is read.
     */
    private int limiteRecorridoAnalitico = Integer.MAX_VALUE;
    /**
     * True only when at least two points fall within the limit, because fewer points cannot form a
     * segment.
     */
    private boolean mostrarRecorridoAnalitico = false;
    private final Painter<JXMapViewer> painterObjetivoCaptura;
    private final Painter<JXMapViewer> painterAtribucion;

    private PoligonoCoberturaVP eventoObjetivoCaptura;
    private boolean mostrarEventoObjetivoCaptura;
    private boolean objetivoCapturaCompacto;

    private TipoMapaBase tipoMapaBase = TipoMapaBase.OPENSTREETMAP;

    private boolean mostrarGeneral = true;
    private boolean mostrarCoberturas = true;
    private boolean mostrarAntenas = true;
    private boolean mostrarEtiquetas = false;
    private boolean mostrarOtrasFuentes = false;
    private boolean mostrarMapaCalor = false;
    /**
     * Set by marcarMapaCalorDatosPendientes while new heat data is on its way. While it is set,
     * isMapaCalorListoParaVistaActual returns false and solicitarRenderMapaCalorInmediato does
     * nothing.
     */
    private volatile boolean mapaCalorDatosPendientes = false;
    /**
     * Makes liberarRecursosMapa run its release steps at most once. Nothing in this class clears
     * it again.
     */
    private volatile boolean recursosRedLiberados = false;
    /**
     * Stored here and handed back by obtenerBaseGeneralMapaCalor. Nothing else in this class reads
     * it.
     */
    private volatile List<PoligonoCoberturaVP> baseGeneralMapaCalor = Collections.emptyList();
    private Consumer<String> observadorDobleClicOtrasFuentes;
    private Runnable observadorCambioGeneralMapa;

    /**
     * Start-up view. aplicarVistaInicial uses both values. The zoom field is also the fallback
     * level when aplicarMapaBase does not keep the current view. Later zooming by the user does
     * not update either field.
     */
    private GeoPosition centro = new GeoPosition(-34.6037, -58.3816);
    private int zoom = 6;

    private static final int ZOOM_MIN_CERCA = 2;   // nivel más cercano práctico del Mapa
    private static final int ZOOM_MAX_LEJOS = 15;  // nivel más lejano deseado del Mapa

    /**
     * Steps run in this order. Configure logging, create the viewer, install the tile factory and
     * mouse handling, build the painters, then attach either the viewer or a design-time
     * placeholder.
     */
    public MapaPreviewPanel() {
        super(new BorderLayout());

        // Beans.isDesignTime is true inside a GUI builder. In that case no tiles, listeners or
        // logging are set up, and a grey placeholder label is shown instead of the map.
        final boolean modoDiseno = Beans.isDesignTime();

        if (!modoDiseno) {
            GestorLogCartografico.configurarUnaVez();
        }

        mapViewer = new JXMapViewer();
        mapViewer.setPreferredSize(new Dimension(800, 600));

        if (!modoDiseno) {
            // The tile factory must be installed before the initial view is applied, because
            // normalizarZoomParaFactory reads the zoom range from the factory.
            aplicarMapaBase(tipoMapaBase, false);
            configurarInteraccionMouseConLimites();
            aplicarVistaInicial();
        }

        painterMapaCalor = new PainterMapaCalor();

        overlayOtrasFuentes = new OverlayPoligonos(visiblesOtrasFuentes, seleccionadosOtrasFuentes);
        // Each wrapper checks its visibility flags on every paint and reaches the overlay through
        // the outer instance. An overlay that has been replaced, for example by
        // setCapaOtrasFuentes, is therefore picked up without rebuilding the painter list.
        painterCoberturasOtrasFuentes = new Painter<JXMapViewer>() {
            @Override
            public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
                if (MapaPreviewPanel.this.mostrarOtrasFuentes && MapaPreviewPanel.this.mostrarCoberturas) {
                    MapaPreviewPanel.this.overlayOtrasFuentes.paint(g, map, w, h);
                }
            }
        };
        painterAntenasOtrasFuentes = new Painter<JXMapViewer>() {
            @Override
            public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
                if (MapaPreviewPanel.this.mostrarOtrasFuentes && MapaPreviewPanel.this.mostrarAntenas) {
                    MapaPreviewPanel.this.pintarAntenasOtrasFuentes(g, map);
                }
            }
        };

        overlayPoligonos = new OverlayPoligonos(visibles, seleccionados);
        painterCoberturas = new Painter<JXMapViewer>() {
            @Override
            public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
                if (MapaPreviewPanel.this.mostrarGeneral && MapaPreviewPanel.this.mostrarCoberturas) {
                    MapaPreviewPanel.this.overlayPoligonos.paint(g, map, w, h);
                }
            }
        };

        waypointPainter = new WaypointPainter<Waypoint>();
        rendererAntenas = new AntenaWaypointRenderer();
        waypointPainter.setRenderer(rendererAntenas);

        painterAntenas = new Painter<JXMapViewer>() {
            @Override
            public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
                if (MapaPreviewPanel.this.mostrarGeneral && MapaPreviewPanel.this.mostrarAntenas) {
                    MapaPreviewPanel.this.waypointPainter.paint(g, map, w, h);
                }
            }
        };

        painterEtiquetas = new Painter<JXMapViewer>() {
            @Override
            public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
                if (MapaPreviewPanel.this.mostrarGeneral && MapaPreviewPanel.this.mostrarEtiquetas) {
                    MapaPreviewPanel.this.pintarEtiquetas(g, map);
                }
            }
        };

        painterRecorridoAnalitico = new Painter<JXMapViewer>() {
            @Override
            public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
                if (MapaPreviewPanel.this.mostrarRecorridoAnalitico) {
                    MapaPreviewPanel.this.pintarRecorridoAnalitico(g, map);
                }
            }
        };

        // Has no flag check here, because pintarObjetivoCaptura checks
        // mostrarEventoObjetivoCaptura itself. The capture target is drawn even when
        // mostrarGeneral is false.
        painterObjetivoCaptura = new Painter<JXMapViewer>() {
            @Override
            public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
                MapaPreviewPanel.this.pintarObjetivoCaptura(g, map, w, h);
            }
        };

        painterAtribucion = new Painter<JXMapViewer>() {
            @Override
            public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
                MapaPreviewPanel.this.pintarAtribucion(g, w, h);
            }
        };

        compoundPainter = new CompoundPainter<JXMapViewer>();

        // List order is paint order from bottom to top. The heat map goes under everything, route
        // lines go below the antenna markers, and the capture target and the attribution go last
        // so nothing covers them.
        List<Painter<JXMapViewer>> painters = new ArrayList<Painter<JXMapViewer>>();
        painters.add(painterMapaCalor);
        painters.add(painterCoberturasOtrasFuentes);
        painters.add(painterCoberturas);
        painters.add(painterRecorridoAnalitico);
        painters.add(painterAntenasOtrasFuentes);
        painters.add(painterAntenas);
        painters.add(painterEtiquetas);
        painters.add(painterObjetivoCaptura);
        painters.add(painterAtribucion);
        compoundPainter.setPainters(painters);

        mapViewer.setOverlayPainter(compoundPainter);

        if (modoDiseno) {
            JPanel placeholder = new JPanel(new BorderLayout());
            placeholder.setOpaque(true);
            placeholder.setBackground(new Color(242, 242, 242));
            JLabel etiqueta = new JLabel("MAPA BELDELOR", SwingConstants.CENTER);
            etiqueta.setForeground(new Color(110, 110, 110));
            placeholder.add(etiqueta, BorderLayout.CENTER);
            add(placeholder, BorderLayout.CENTER);
        } else {
            add(mapViewer, BorderLayout.CENTER);
            // Sets the initial empty waypoint set and color map on the painter and renderer. This
            // only happens when the real viewer is shown.
            recalcularWaypoints();
        }
    }

    /**
     * Swaps the tile factory for the given base-map type, with null treated as OPENSTREETMAP. When
     * conservarVista is true and a factory already exists, the current center and zoom are read
     * before the swap and restored afterwards. Otherwise the zoom comes from the zoom field and
     * the center is left to the viewer.
     */
    private void aplicarMapaBase(TipoMapaBase nuevoTipo, boolean conservarVista) {
        TipoMapaBase seguro = (nuevoTipo == null) ? TipoMapaBase.OPENSTREETMAP : nuevoTipo;
        GeoPosition centroAnterior = null;
        int zoomAnterior = zoom;

        if (conservarVista && mapViewer.getTileFactory() != null) {
            centroAnterior = mapViewer.getCenterPosition();
            zoomAnterior = mapViewer.getZoom();
        }

        tipoMapaBase = seguro;
        mapViewer.setTileFactory(crearTileFactory(seguro));

        // The old zoom is clamped to the new provider's range. For example, level 14 with a
        // provider whose maximum is 12 becomes 12.
        int zoomObjetivo = normalizarZoomParaFactory(zoomAnterior);
        mapViewer.setZoom(zoomObjetivo);
        // The center is set after the zoom because the viewer places a center position using the
        // current zoom's pixel scale.
        if (conservarVista && centroAnterior != null) {
            mapViewer.setCenterPosition(centroAnterior);
        }
        repaintMapa();
    }

    /**
     * Builds an HTTP tile factory for the type, with null treated as OPENSTREETMAP. OPENSTREETMAP
     * and the other types get different constructor settings. Each type gets a local disk cache in
     * its own folder under the user's home directory.
     */
    private DefaultTileFactory crearTileFactory(TipoMapaBase tipo) {
        TipoMapaBase seguro = (tipo == null) ? TipoMapaBase.OPENSTREETMAP : tipo;
        TileFactoryHttpRobusta creada;
        if (seguro == TipoMapaBase.OPENSTREETMAP) {
            TileFactoryInfo info = new HttpsOSMTileFactoryInfo();
            creada = new TileFactoryHttpRobusta(info, 3, 4000, 7000, "osm", 72);
        } else {
            TileFactoryInfo info = new ArgenmapTileFactoryInfo(seguro);
            creada = new TileFactoryHttpRobusta(info, 2, 5000, 8500, seguro.getCarpetaCache(), 48);
        }
        creada.setUserAgent("BELDELOR/7.5.1-R6 (contacto@soporte-mapas.example)");
        try {
            // The folder name comes from getCarpetaCache, so each base-map type has its own cache
            // folder under the user's home directory.
            File cacheDir = new File(System.getProperty("user.home") + File.separator + "BELDELOR" + File.separator +
                    "Soporte" + File.separator + "cache_mapa" + File.separator + seguro.getCarpetaCache());
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // FileBasedLocalCache with false as the second argument. Any exception while preparing
            // the cache is only printed, and the factory is still returned without a local cache.
            creada.setLocalCache(new FileBasedLocalCache(cacheDir, false));
        } catch (Exception ex) {
            System.err.println("BELDELOR: no se pudo inicializar la caché local del mapa " +
                    seguro.getDescripcion() + ": " + ex.getMessage());
        }
        return creada;
    }

    /**
     * Lower bound is the larger of ZOOM_MIN_CERCA and the provider's minimum. For example, a
     * provider minimum of 0 gives 2, and a provider minimum of 4 gives 4. With no factory or info,
     * the bound is ZOOM_MIN_CERCA.
     */
    private int getZoomMinimoPermitido() {
        TileFactory factory = mapViewer.getTileFactory();
        TileFactoryInfo info = factory == null ? null : factory.getInfo();
        int minimoProveedor = info == null ? ZOOM_MIN_CERCA : info.getMinimumZoomLevel();
        return Math.max(ZOOM_MIN_CERCA, minimoProveedor);
    }

    /**
     * Upper bound is the smaller of ZOOM_MAX_LEJOS and the provider's maximum. For example, a
     * provider maximum of 17 gives 15, and 12 gives 12.
     */
    private int getZoomMaximoPermitido() {
        TileFactory factory = mapViewer.getTileFactory();
        TileFactoryInfo info = factory == null ? null : factory.getInfo();
        int maximoProveedor = info == null ? ZOOM_MAX_LEJOS : info.getMaximumZoomLevel();
        return Math.min(ZOOM_MAX_LEJOS, maximoProveedor);
    }

    /**
     * Clamps a requested level into [minimum, maximum]. With bounds 2 and 15, a request of 1
     * returns 2, 20 returns 15, and 9 stays 9. If the provider's range leaves the maximum below
     * the minimum, the minimum wins.
     */
    private int normalizarZoomParaFactory(int zoomSolicitado) {
        int minimo = getZoomMinimoPermitido();
        int maximo = getZoomMaximoPermitido();
        if (maximo < minimo) {
            return minimo;
        }
        return Math.max(minimo, Math.min(maximo, zoomSolicitado));
    }

    /**
     * Installs panning by drag, recentering by click, the double-click hook for other sources and
     * a wheel zoom that stays within bounds. No other wheel-zoom listener is added here, so every
     * wheel zoom goes through the clamp.
     */
    private void configurarInteraccionMouseConLimites() {
        PanMouseInputListener panListener = new PanMouseInputListener(mapViewer);
        mapViewer.addMouseListener(panListener);
        mapViewer.addMouseMotionListener(panListener);
        mapViewer.addMouseListener(new CenterMapListener(mapViewer));
        mapViewer.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Reacts only to a left-button double click, only while the other-source layer is
                // shown, and only when an observer is registered.
                if (e == null || e.getClickCount() < 2 || e.getButton() != MouseEvent.BUTTON1
                        || !mostrarOtrasFuentes || observadorDobleClicOtrasFuentes == null) {
                    return;
                }
                // Looks for the nearest other-source antenna within 14 pixels of the click. A null
                // or empty id means none was near enough.
                String id = buscarIdOtraFuenteEnPixel(e.getPoint(), 14.0d);
                if (id != null && !id.isEmpty()) {
                    observadorDobleClicOtrasFuentes.accept(id);
                }
            }
        });

        MouseWheelListener zoomLimitado = new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                int rot = e.getWheelRotation();
                // Each wheel notch changes the level by the rotation amount. For example, level 14
                // with a rotation of +3 asks for 17, which the clamp turns into 15.
                int nuevoZoom = mapViewer.getZoom() + rot;
                mapViewer.setZoom(normalizarZoomParaFactory(nuevoZoom));
            }
        };
        mapViewer.addMouseWheelListener(zoomLimitado);
    }

    /**
     * Clamps the start-up zoom against the newly installed factory and writes the clamped value
     * back into the field.
     */
    private void aplicarVistaInicial() {
        zoom = normalizarZoomParaFactory(zoom);
        mapViewer.setZoom(zoom);
        mapViewer.setAddressLocation(centro);
    }

    /**
     * A null polygon is ignored. A polygon whose id is already present replaces the earlier one.
     * Waypoints are rebuilt and the observer is notified on every call.
     */
    public void agregarPoligono(PoligonoCoberturaVP p) {
        if (p == null) {
            return;
        }

        visibles.put(p.getId(), p);
        recalcularWaypoints();
        notificarCambioGeneralMapa();
        repaintMapa();
    }

    /**
     * Adds a batch and rebuilds and notifies only once, not once per polygon. A null or empty
     * collection returns without notifying.
     */
    public void agregarPoligonos(Collection<PoligonoCoberturaVP> poligonos) {
        if (poligonos == null || poligonos.isEmpty()) {
            return;
        }

        for (PoligonoCoberturaVP p : poligonos) {
            if (p != null) {
                visibles.put(p.getId(), p);
            }
        }

        recalcularWaypoints();
        notificarCambioGeneralMapa();
        repaintMapa();
    }

    /**
     * Static and touches no panel state, so it only prepares data. It builds the id map and one
     * waypoint per distinct coordinate. Later polygons with the same id replace earlier ones in
     * the map, but their coordinates still count toward the waypoint set.
     */
    public static SnapshotVisualMapa prepararSnapshotVisual(Collection<PoligonoCoberturaVP> poligonos) {
        Map<String, PoligonoCoberturaVP> nuevosVisibles = new LinkedHashMap<String, PoligonoCoberturaVP>();
        Set<Waypoint> nuevosWaypoints = new HashSet<Waypoint>();
        Set<String> coordenadasAgregadas = new HashSet<String>();

        if (poligonos != null) {
            for (PoligonoCoberturaVP p : poligonos) {
                if (p == null) {
                    continue;
                }
                nuevosVisibles.put(p.getId(), p);
                // Same eight-decimal, locale-independent key as claveCoordenada, so the markers
                // here dedupe the same way as in recalcularWaypoints.
                String clave = String.format(Locale.ROOT, "%.8f|%.8f", Double.valueOf(p.getLat()), Double.valueOf(p.getLon()));
                if (coordenadasAgregadas.add(clave)) {
                    nuevosWaypoints.add(new DefaultWaypoint(new GeoPosition(p.getLat(), p.getLon())));
                }
            }
        }

        return new SnapshotVisualMapa(nuevosVisibles, nuevosWaypoints);
    }

    /**
     * Replaces the general layer with the snapshot's map and the selection with a fresh set of the
     * given ids. A null snapshot clears the layer. The overlay is rebuilt over the new
     * collections, waypoints are recomputed and the observer is notified.
     */
    public void aplicarSnapshotVisual(SnapshotVisualMapa snapshot, Collection<String> idsSeleccionados) {
        SnapshotVisualMapa seguro = snapshot == null ? prepararSnapshotVisual(Collections.<PoligonoCoberturaVP>emptyList()) : snapshot;
        this.visibles = seguro.visibles;
        this.waypoints = seguro.waypoints;
        this.seleccionados = new HashSet<String>();

        if (idsSeleccionados != null) {
            this.seleccionados.addAll(idsSeleccionados);
        }

        this.overlayPoligonos = new OverlayPoligonos(visibles, seleccionados);
        // recalcularWaypoints clears the waypoint set taken from the snapshot and refills it from
        // visibles.
        recalcularWaypoints();
        notificarCambioGeneralMapa();
        repaintMapa();
    }

    /**
     * Pairs a polygon map with a waypoint set. The constructor is private, so only
     * prepararSnapshotVisual creates instances, and null arguments become empty collections.
     */
    public static final class SnapshotVisualMapa {
        private final Map<String, PoligonoCoberturaVP> visibles;
        private final Set<Waypoint> waypoints;

        private SnapshotVisualMapa(Map<String, PoligonoCoberturaVP> visibles, Set<Waypoint> waypoints) {
            this.visibles = visibles == null ? new LinkedHashMap<String, PoligonoCoberturaVP>() : visibles;
            this.waypoints = waypoints == null ? new HashSet<Waypoint>() : waypoints;
        }

        public int getCantidadPoligonos() {
            return visibles.size();
        }

        public int getCantidadWaypoints() {
            return waypoints.size();
        }
    }

    /**
     * Also removes the id from the selection so a removed polygon cannot stay selected. The
     * rebuild and notification run even if the id was not present.
     */
    public void quitarPoligono(String id) {
        if (id == null) {
            return;
        }

        visibles.remove(id);
        seleccionados.remove(id);
        recalcularWaypoints();
        notificarCambioGeneralMapa();
        repaintMapa();
    }

    public void quitarPoligonos(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }

        for (String id : ids) {
            if (id != null) {
                visibles.remove(id);
                seleccionados.remove(id);
            }
        }

        recalcularWaypoints();
        notificarCambioGeneralMapa();
        repaintMapa();
    }

    /**
     * Rebuilds markers and repaints without notifying the general-layer observer.
     */
    public void refrescar() {
        recalcularWaypoints();
        repaintMapa();
    }

    /**
     * Clears the general polygons, the selection, the heat-map base, the analytic route and the
     * analytic antenna colors. The other-source layer, the heat points and the capture target are
     * left as they are. Notifies the observer.
     */
    public void limpiar() {
        visibles.clear();
        seleccionados.clear();
        baseGeneralMapaCalor = Collections.emptyList();
        recorridoAnalitico.clear();
        coloresRecorridoAnalitico.clear();
        clavesEntidadRecorridoAnalitico.clear();
        coloresAntenasAnaliticas.clear();
        limiteRecorridoAnalitico = Integer.MAX_VALUE;
        mostrarRecorridoAnalitico = false;
        recalcularWaypoints();
        notificarCambioGeneralMapa();
        repaintMapa();
    }

    /**
     * Replaces the whole other-source layer. Null polygons and those with a null or empty id are
     * skipped, and later duplicates replace earlier ones. The selection starts empty and the
     * general-layer observer is not notified.
     */
    public void setCapaOtrasFuentes(Collection<PoligonoCoberturaVP> poligonos) {
        Map<String, PoligonoCoberturaVP> nuevos = new LinkedHashMap<String, PoligonoCoberturaVP>();
        if (poligonos != null) {
            for (PoligonoCoberturaVP p : poligonos) {
                if (p == null || p.getId() == null || p.getId().isEmpty()) {
                    continue;
                }
                nuevos.put(p.getId(), p);
            }
        }

        this.visiblesOtrasFuentes = nuevos;
        this.seleccionadosOtrasFuentes = new HashSet<String>();
        this.overlayOtrasFuentes = new OverlayPoligonos(visiblesOtrasFuentes, seleccionadosOtrasFuentes);
        repaintMapa();
    }

    public void limpiarCapaOtrasFuentes() {
        this.visiblesOtrasFuentes = new LinkedHashMap<String, PoligonoCoberturaVP>();
        this.seleccionadosOtrasFuentes = new HashSet<String>();
        this.overlayOtrasFuentes = new OverlayPoligonos(visiblesOtrasFuentes, seleccionadosOtrasFuentes);
        repaintMapa();
    }

    public boolean isMostrarOtrasFuentes() {
        return mostrarOtrasFuentes;
    }

    public void setMostrarOtrasFuentes(boolean mostrar) {
        this.mostrarOtrasFuentes = mostrar;
        repaintMapa();
    }

    /**
     * Receives the id of the other-source representation that was double-clicked. See
     * configurarInteraccionMouseConLimites.
     */
    public void setObservadorDobleClicOtrasFuentes(Consumer<String> observador) {
        this.observadorDobleClicOtrasFuentes = observador;
    }

    /**
     * Converts each other-source antenna to panel pixels by subtracting the viewport origin from
     * its world pixel, then keeps the closest one within the tolerance. For example, a click 10
     * pixels right and 10 pixels below an antenna gives a squared distance of 200, which is above
     * 14 squared (196), so that antenna does not match.
     */
    private String buscarIdOtraFuenteEnPixel(Point punto, double toleranciaPx) {
        if (punto == null || visiblesOtrasFuentes.isEmpty()) {
            return null;
        }
        Rectangle viewport = mapViewer.getViewportBounds();
        String mejorId = null;
        // Squared distances are compared so no square root is needed. The starting bound is the
        // squared tolerance.
        double mejorDistancia = toleranciaPx * toleranciaPx;
        for (PoligonoCoberturaVP p : visiblesOtrasFuentes.values()) {
            if (p == null) {
                continue;
            }
            Point2D pixel = mapViewer.getTileFactory().geoToPixel(new GeoPosition(p.getLat(), p.getLon()), mapViewer.getZoom());
            double x = pixel.getX() - viewport.x;
            double y = pixel.getY() - viewport.y;
            double dx = x - punto.getX();
            double dy = y - punto.getY();
            double d2 = (dx * dx) + (dy * dy);
            // With <=, an equally close later entry replaces an earlier one.
            if (d2 <= mejorDistancia) {
                mejorDistancia = d2;
                mejorId = p.getId();
            }
        }
        return mejorId;
    }

    public int getCantidadRepresentacionesOtrasFuentes() {
        return visiblesOtrasFuentes.size();
    }


    /**
     * Devuelve exactamente la información gráfica que el operador está viendo dentro del
     * rectángulo del Mapa. La consulta se hace siempre en el EDT.
     */
    @SuppressWarnings("unchecked")
    public List<RepresentacionVisibleCaptura> obtenerRepresentacionesVisiblesCaptura() {
        // The viewer must be read on the event thread. From any other thread the call blocks in
        // invokeAndWait until the result is ready.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Single-element arrays carry the result and any error out of the anonymous Runnable.
            final List<RepresentacionVisibleCaptura>[] salida = new List[]{null};
            final RuntimeException[] error = new RuntimeException[]{null};
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            salida[0] = obtenerRepresentacionesVisiblesCapturaEdt();
                        } catch (RuntimeException ex) {
                            // A RuntimeException from the query is caught inside the Runnable and
                            // rethrown unchanged on the calling thread below. An interruption or
                            // other invokeAndWait failure becomes an IllegalStateException.
                            error[0] = ex;
                        }
                    }
                });
            } catch (Exception ex) {
                throw new IllegalStateException("No se pudo obtener el contenido visible del Mapa.", ex);
            }
            if (error[0] != null) {
                throw error[0];
            }
            return salida[0] == null ? Collections.<RepresentacionVisibleCaptura>emptyList() : salida[0];
        }
        return obtenerRepresentacionesVisiblesCapturaEdt();
    }

    private List<RepresentacionVisibleCaptura> obtenerRepresentacionesVisiblesCapturaEdt() {
        // Before the viewer has a factory or a non-zero size, nothing counts as visible.
        if (mapViewer == null || mapViewer.getTileFactory() == null || mapViewer.getWidth() <= 0 || mapViewer.getHeight() <= 0) {
            return Collections.<RepresentacionVisibleCaptura>emptyList();
        }
        List<RepresentacionVisibleCaptura> salida = new ArrayList<RepresentacionVisibleCaptura>();
        if (mostrarGeneral) {
            for (PoligonoCoberturaVP p : visibles.values()) {
                if (p == null || !intersecaViewportCaptura(p)) {
                    continue;
                }
                // Marked polygons show "SIN ASIGNAR". Otherwise the trimmed context description is
                // used, and a blank one falls back to "GENERAL".
                String abonado = p.isSinAsignar() ? "SIN ASIGNAR" : limpiarEtiquetaRepresentacion(p.getDescripcionContexto());
                if (abonado.isEmpty() || "GENERAL".equalsIgnoreCase(abonado)) {
                    abonado = "GENERAL";
                }
                // For example, context "PEREZ" and ord 3 give "PEREZ — ORD. 3".
                String detalle = abonado + " — ORD. " + p.getOrd();
                salida.add(new RepresentacionVisibleCaptura("GENERAL", detalle, p.getId(), p.getIdEvento(), null, null));
            }
        }
        if (mostrarOtrasFuentes) {
            for (PoligonoCoberturaVP p : visiblesOtrasFuentes.values()) {
                if (p == null || !intersecaViewportCaptura(p)) {
                    continue;
                }
                Long idFuente = null;
                Long idRegistro = null;
                String detalle = "OTRAS FUENTES";
                String id = p.getId() == null ? "" : p.getId().trim();
                // The limit of -1 keeps empty trailing parts. For example, "OTRAS|12|345" gives
                // source 12 and record 345, "OTRAS|12|AGG" gives source 12 as an aggregated
                // representation, and "OTRAS|12" gives only the source. Ids without the OTRAS
                // prefix keep the plain "OTRAS FUENTES" detail.
                String[] partes = id.split("\\|", -1);
                if (partes.length >= 2 && "OTRAS".equalsIgnoreCase(partes[0])) {
                    idFuente = parseLongPositivo(partes[1]);
                    if (idFuente != null) {
                        detalle += " — FUENTE " + idFuente.longValue();
                    }
                    if (partes.length >= 3 && !"AGG".equalsIgnoreCase(partes[2])) {
                        idRegistro = parseLongPositivo(partes[2]);
                        if (idRegistro != null) {
                            detalle += " — REGISTRO " + idRegistro.longValue();
                        }
                    } else if (partes.length >= 3) {
                        detalle += " — REPRESENTACIÓN AGREGADA";
                    }
                }
                salida.add(new RepresentacionVisibleCaptura("OTRAS FUENTES", detalle, id, null, idFuente, idRegistro));
            }
        }
        // Returned read-only, so callers cannot change it.
        return Collections.unmodifiableList(salida);
    }

    /**
     * A polygon counts as visible when its antenna pixel lies inside the panel. Otherwise its
     * outline, in panel pixels, must overlap the panel rectangle or contain the panel's center.
     */
    private boolean intersecaViewportCaptura(PoligonoCoberturaVP p) {
        if (p == null || mapViewer == null || mapViewer.getTileFactory() == null) {
            return false;
        }
        Rectangle viewport = mapViewer.getViewportBounds();
        // Panel coordinates start at 0,0. The width and height are at least 1 so the rectangle is
        // never empty.
        Rectangle2D areaVisible = new Rectangle2D.Double(0d, 0d,
                Math.max(1, mapViewer.getWidth()), Math.max(1, mapViewer.getHeight()));

        Point2D antena = mapViewer.getTileFactory().geoToPixel(new GeoPosition(p.getLat(), p.getLon()), mapViewer.getZoom());
        double ax = antena.getX() - viewport.x;
        double ay = antena.getY() - viewport.y;
        if (areaVisible.contains(ax, ay)) {
            return true;
        }

        List<GeoPosition> puntos = p.getPuntos();
        // With fewer than two vertices there is no outline, so only the antenna test counts.
        if (puntos == null || puntos.size() < 2) {
            return false;
        }
        Path2D path = new Path2D.Double();
        boolean primero = true;
        int cantidad = 0;
        for (GeoPosition gp : puntos) {
            if (gp == null) {
                continue;
            }
            Point2D pixel = mapViewer.getTileFactory().geoToPixel(gp, mapViewer.getZoom());
            double x = pixel.getX() - viewport.x;
            double y = pixel.getY() - viewport.y;
            if (primero) {
                path.moveTo(x, y);
                primero = false;
            } else {
                path.lineTo(x, y);
            }
            cantidad++;
        }
        // Counts only non-null vertices. A list of two entries where one is null still fails here.
        if (cantidad < 2) {
            return false;
        }
        path.closePath();
        return path.intersects(areaVisible) || path.contains(areaVisible.getCenterX(), areaVisible.getCenterY());
    }

    /**
     * Returns only strictly positive numbers. For example, " 12 " gives 12, while "0", "-5", "abc"
     * and blank give null.
     */
    private static Long parseLongPositivo(String valor) {
        if (valor == null || valor.trim().isEmpty()) {
            return null;
        }
        try {
            long numero = Long.parseLong(valor.trim());
            return numero > 0L ? Long.valueOf(numero) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String limpiarEtiquetaRepresentacion(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * A read-only entry for capture. origen is "GENERAL" or "OTRAS FUENTES". idEvento is set only
     * for general entries. idFuente and idRegistro are set only for other-source ids that parse as
     * shown above. String fields are trimmed, and null strings become empty.
     */
    public static final class RepresentacionVisibleCaptura {
        private final String origen;
        private final String descripcion;
        private final String idInterno;
        private final Integer idEvento;
        private final Long idFuente;
        private final Long idRegistro;

        private RepresentacionVisibleCaptura(String origen, String descripcion, String idInterno,
                                             Integer idEvento, Long idFuente, Long idRegistro) {
            this.origen = origen == null ? "" : origen.trim();
            this.descripcion = descripcion == null ? "" : descripcion.trim();
            this.idInterno = idInterno == null ? "" : idInterno.trim();
            this.idEvento = idEvento;
            this.idFuente = idFuente;
            this.idRegistro = idRegistro;
        }

        public String getOrigen() {
            return origen;
        }

        public String getDescripcion() {
            return descripcion;
        }

        public String getIdInterno() {
            return idInterno;
        }

        public Integer getIdEvento() {
            return idEvento;
        }

        public Long getIdFuente() {
            return idFuente;
        }

        public Long getIdRegistro() {
            return idRegistro;
        }
    }

    /**
     * Unlike tieneContenidoCartografico, this ignores the mostrarGeneral flag and the other-source
     * layer.
     */
    public boolean tieneContenidoGeneral() {
        return !visibles.isEmpty() || (mostrarRecorridoAnalitico && !recorridoAnalitico.isEmpty());
    }

    /**
     * Clears and refills the existing set so the overlay built over it sees the change. The
     * general-layer observer is not notified.
     */
    public void setPoligonosSeleccionados(Set<String> ids) {
        seleccionados.clear();
        if (ids != null) {
            seleccionados.addAll(ids);
        }
        repaintMapa();
    }

    public JXMapViewer getMapViewer() {
        return mapViewer;
    }

    /**
     * Libera recursos asociados al Mapa. No borra la caché en disco.
     */
    public void liberarRecursosMapa() {
        // Called off the event thread, the method re-posts itself there and returns at once, so
        // the release happens later.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    liberarRecursosMapa();
                }
            });
            return;
        }
        // A second call does nothing.
        if (recursosRedLiberados) {
            return;
        }
        recursosRedLiberados = true;
        painterMapaCalor.liberarRecursos();
        mapaCalorDatosPendientes = false;
        TileFactory factory = mapViewer == null ? null : mapViewer.getTileFactory();
        // Disposes the current tile factory if it is one of the two known kinds. The disk cache is
        // left alone.
        if (factory instanceof TileFactoryHttpRobusta) {
            ((TileFactoryHttpRobusta) factory).dispose();
        } else if (factory instanceof DefaultTileFactory) {
            ((DefaultTileFactory) factory).dispose();
        }
    }

    public TipoMapaBase getTipoMapaBase() {
        return tipoMapaBase;
    }

    /**
     * Does nothing if the type is unchanged and a factory exists. Otherwise it swaps tiles while
     * keeping the view, then tells the heat painter to invalidate its view.
     */
    public void setTipoMapaBase(TipoMapaBase tipo) {
        TipoMapaBase seguro = (tipo == null) ? TipoMapaBase.OPENSTREETMAP : tipo;
        if (seguro == tipoMapaBase && mapViewer.getTileFactory() != null) {
            return;
        }
        aplicarMapaBase(seguro, true);
        painterMapaCalor.invalidarVista();
    }

    public boolean isMostrarGeneral() {
        return mostrarGeneral;
    }

    public void setMostrarGeneral(boolean mostrar) {
        this.mostrarGeneral = mostrar;
        repaintMapa();
    }

    public boolean isMostrarCoberturas() {
        return mostrarCoberturas;
    }

    public void setMostrarCoberturas(boolean mostrar) {
        this.mostrarCoberturas = mostrar;
        repaintMapa();
    }

    public boolean isMostrarAntenas() {
        return mostrarAntenas;
    }

    public void setMostrarAntenas(boolean mostrar) {
        this.mostrarAntenas = mostrar;
        repaintMapa();
    }

    public boolean isMostrarMapaCalor() {
        return mostrarMapaCalor;
    }

    /**
     * Also switches the antenna renderer's heat mode. While the heat map is on,
     * pintarObjetivoCaptura skips the target's coverage outline.
     */
    public void setMostrarMapaCalor(boolean mostrar) {
        this.mostrarMapaCalor = mostrar;
        painterMapaCalor.setVisible(mostrar);
        rendererAntenas.setModoMapaCalor(mostrar);
        repaintMapa();
    }

    /**
     * True when the heat map is off. False while data is pending. Otherwise the heat painter
     * decides for the viewer's current size.
     */
    public boolean isMapaCalorListoParaVistaActual() {
        if (!mostrarMapaCalor) {
            return true;
        }
        if (mapaCalorDatosPendientes) {
            return false;
        }
        int ancho = mapViewer == null ? 0 : mapViewer.getWidth();
        int alto = mapViewer == null ? 0 : mapViewer.getHeight();
        return painterMapaCalor.estaVistaActualLista(mapViewer, ancho, alto);
    }

    public void solicitarRenderMapaCalorInmediato() {
        if (!mostrarMapaCalor || mapaCalorDatosPendientes || mapViewer == null) {
            return;
        }
        painterMapaCalor.solicitarRenderInmediato(mapViewer, mapViewer.getWidth(), mapViewer.getHeight());
    }

    /**
     * New points clear the pending flag set by marcarMapaCalorDatosPendientes.
     */
    public void setPuntosMapaCalor(Collection<PuntoCalorVP> puntos) {
        painterMapaCalor.setPuntos(puntos);
        mapaCalorDatosPendientes = false;
        repaintMapa();
    }

    /**
     * Only marks while the heat map is shown, so a hidden layer never blocks readiness.
     */
    public void marcarMapaCalorDatosPendientes() {
        if (mostrarMapaCalor) {
            mapaCalorDatosPendientes = true;
        }
    }

    public void limpiarMapaCalor() {
        mapaCalorDatosPendientes = false;
        painterMapaCalor.limpiar();
        repaintMapa();
    }

    public int getCantidadPuntosMapaCalor() {
        return painterMapaCalor.getCantidadPuntos();
    }

    /**
     * A null or empty list is stored as the shared empty list. Otherwise a read-only view of the
     * caller's list is stored, so later changes the caller makes to that list show through.
     */
    public void setBaseGeneralMapaCalor(List<PoligonoCoberturaVP> basePreparada) {
        if (basePreparada == null || basePreparada.isEmpty()) {
            this.baseGeneralMapaCalor = Collections.emptyList();
            return;
        }
        this.baseGeneralMapaCalor = Collections.unmodifiableList(basePreparada);
    }

    public List<PoligonoCoberturaVP> obtenerBaseGeneralMapaCalor() {
        return baseGeneralMapaCalor;
    }

    /**
     * Registra un observador que se notifica cada vez que cambia la capa general del Mapa.
     */
    public void setObservadorCambioGeneralMapa(Runnable observador) {
        this.observadorCambioGeneralMapa = observador;
    }

    /**
     * Runs synchronously on the caller's thread.
     */
    private void notificarCambioGeneralMapa() {
        if (observadorCambioGeneralMapa != null) {
            observadorCambioGeneralMapa.run();
        }
    }

    public boolean isMostrarEtiquetas() {
        return mostrarEtiquetas;
    }

    public void setMostrarEtiquetas(boolean mostrar) {
        this.mostrarEtiquetas = mostrar;
        repaintMapa();
    }


    /**
     * Null falls back to ACUMULADO.
     */
    public void setModoRastroAnalitico(ModoRastroAnalitico modo) {
        this.modoRastroAnalitico = modo == null ? ModoRastroAnalitico.ACUMULADO : modo;
        repaintMapa();
    }

    public ModoRastroAnalitico getModoRastroAnalitico() {
        return modoRastroAnalitico;
    }

    /**
     * Null falls back to TODAS.
     */
    public void setModoEtiquetasAnalitico(ModoEtiquetasAnalitico modo) {
        this.modoEtiquetasAnalitico = modo == null ? ModoEtiquetasAnalitico.TODAS : modo;
        repaintMapa();
    }

    public ModoEtiquetasAnalitico getModoEtiquetasAnalitico() {
        return modoEtiquetasAnalitico;
    }

    /**
     * Gives every non-null point the default route color and the single entity key "RECORRIDO", so
     * the points join into one line.
     */
    public void setRecorridoAnalitico(Collection<GeoPosition> puntos) {
        List<Color> colores = new ArrayList<Color>();
        List<String> claves = new ArrayList<String>();
        if (puntos != null) {
            for (GeoPosition punto : puntos) {
                if (punto != null) {
                    colores.add(new Color(20, 59, 94, 225));
                    claves.add("RECORRIDO");
                }
            }
        }
        setRecorridoAnalitico(puntos, colores, claves);
    }

    /**
     * Keeps the caller's colors and puts every non-null point under the single entity "RECORRIDO".
     */
    public void setRecorridoAnalitico(Collection<GeoPosition> puntos, Collection<Color> colores) {
        List<String> claves = new ArrayList<String>();
        if (puntos != null) {
            for (GeoPosition punto : puntos) {
                if (punto != null) {
                    claves.add("RECORRIDO");
                }
            }
        }
        setRecorridoAnalitico(puntos, colores, claves);
    }

    /**
     * Colors and keys are matched to points by position. Both iterators advance even for a null
     * point, so alignment is kept. For example, points [A, null, B] with colors [red, green, blue]
     * store A in red and B in blue. Missing or null colors get the default, and missing or blank
     * keys get "RECORRIDO".
     */
    public void setRecorridoAnalitico(Collection<GeoPosition> puntos, Collection<Color> colores, Collection<String> clavesEntidad) {
        recorridoAnalitico.clear();
        coloresRecorridoAnalitico.clear();
        clavesEntidadRecorridoAnalitico.clear();

        Iterator<Color> itColores = colores == null ? Collections.<Color>emptyList().iterator() : colores.iterator();
        Iterator<String> itClaves = clavesEntidad == null ? Collections.<String>emptyList().iterator() : clavesEntidad.iterator();

        if (puntos != null) {
            for (GeoPosition punto : puntos) {
                Color color = itColores.hasNext() ? itColores.next() : null;
                String clave = itClaves.hasNext() ? itClaves.next() : "RECORRIDO";
                if (punto == null) {
                    continue;
                }
                recorridoAnalitico.add(punto);
                coloresRecorridoAnalitico.add(color == null ? new Color(20, 59, 94, 225) : color);
                clavesEntidadRecorridoAnalitico.add(clave == null || clave.trim().isEmpty() ? "RECORRIDO" : clave.trim());
            }
        }
        // A new route starts fully visible. It is shown only if at least two points survived.
        limiteRecorridoAnalitico = recorridoAnalitico.size();
        mostrarRecorridoAnalitico = recorridoAnalitico.size() >= 2;
        repaintMapa();
    }

    /**
     * Copies the input. Entries with blank keys are skipped, duplicate and null colors are dropped
     * while the first-seen order is kept, and entries left with no colors are dropped. Waypoint
     * colors are then rebuilt.
     */
    public void setColoresAntenasAnaliticas(Map<String, List<Color>> colores) {
        LinkedHashMap<String, List<Color>> copia = new LinkedHashMap<String, List<Color>>();
        if (colores != null) {
            for (Map.Entry<String, List<Color>> e : colores.entrySet()) {
                if (e.getKey() == null || e.getKey().trim().isEmpty()) {
                    continue;
                }
                ArrayList<Color> lista = new ArrayList<Color>();
                if (e.getValue() != null) {
                    for (Color c : e.getValue()) {
                        if (c != null && !lista.contains(c)) {
                            lista.add(c);
                        }
                    }
                }
                if (!lista.isEmpty()) {
                    copia.put(e.getKey(), lista);
                }
            }
        }
        coloresAntenasAnaliticas = copia;
        recalcularWaypoints();
        repaintMapa();
    }

    public void setLimiteRecorridoAnalitico(int cantidadPuntosVisibles) {
        // Clamped to [0, size]. For example, with 10 points a request of 15 gives 10 and a request
        // of -3 gives 0. A limit below 2 hides the route.
        int limite = Math.max(0, Math.min(cantidadPuntosVisibles, recorridoAnalitico.size()));
        limiteRecorridoAnalitico = limite;
        mostrarRecorridoAnalitico = limite >= 2;
        repaintMapa();
    }

    public int getCantidadPuntosRecorridoAnalitico() {
        return recorridoAnalitico.size();
    }

    /**
     * Clamps on read because limiteRecorridoAnalitico may still hold Integer.MAX_VALUE.
     */
    public int getLimiteRecorridoAnalitico() {
        return Math.max(0, Math.min(limiteRecorridoAnalitico, recorridoAnalitico.size()));
    }

    /**
     * Resets the limit to unlimited and hides the route. It does not touch
     * coloresAntenasAnaliticas.
     */
    public void limpiarRecorridoAnalitico() {
        recorridoAnalitico.clear();
        coloresRecorridoAnalitico.clear();
        clavesEntidadRecorridoAnalitico.clear();
        limiteRecorridoAnalitico = Integer.MAX_VALUE;
        mostrarRecorridoAnalitico = false;
        repaintMapa();
    }

    public boolean isMostrarRecorridoAnalitico() {
        return mostrarRecorridoAnalitico;
    }

    /**
     * Draws one diamond marker per distinct other-source coordinate: a white 9-pixel halo under a
     * 6-pixel diamond in the polygon's color, outlined with a darker shade.
     */
    private void pintarAntenasOtrasFuentes(Graphics2D g, JXMapViewer map) {
        if (map == null || visiblesOtrasFuentes.isEmpty()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle viewport = map.getViewportBounds();
            Set<String> coordenadas = new HashSet<String>();
            for (PoligonoCoberturaVP p : visiblesOtrasFuentes.values()) {
                if (p == null) {
                    continue;
                }
                String clave = String.format(Locale.ROOT, "%.8f|%.8f", Double.valueOf(p.getLat()), Double.valueOf(p.getLon()));
                if (!coordenadas.add(clave)) {
                    continue;
                }
                Point2D pixel = map.getTileFactory().geoToPixel(new GeoPosition(p.getLat(), p.getLon()), map.getZoom());
                double x = pixel.getX() - viewport.x;
                double y = pixel.getY() - viewport.y;
                // Skips markers more than 18 pixels outside the panel, which leaves room for the
                // halo at the edges.
                if (x < -18 || y < -18 || x > map.getWidth() + 18 || y > map.getHeight() + 18) {
                    continue;
                }
                // A null visual color falls back to a fixed blue-grey.
                Color base = p.getColorVisual() == null ? new Color(70, 105, 140) : p.getColorVisual();
                Path2D halo = new Path2D.Double();
                halo.moveTo(x, y - 9);
                halo.lineTo(x + 9, y);
                halo.lineTo(x, y + 9);
                halo.lineTo(x - 9, y);
                halo.closePath();
                Path2D rombo = new Path2D.Double();
                rombo.moveTo(x, y - 6);
                rombo.lineTo(x + 6, y);
                rombo.lineTo(x, y + 6);
                rombo.lineTo(x - 6, y);
                rombo.closePath();
                g2.setColor(new Color(255, 255, 255, 235));
                g2.fill(halo);
                g2.setColor(base);
                g2.fill(rombo);
                g2.setColor(base.darker());
                g2.setStroke(new BasicStroke(1.4f));
                g2.draw(rombo);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Builds segments for the points within the limit, filters them by the trail mode, then draws
     * each one in panel pixels.
     */
    private void pintarRecorridoAnalitico(Graphics2D g, JXMapViewer map) {
        int limiteVisible = getLimiteRecorridoAnalitico();
        if (map == null || limiteVisible < 2) {
            return;
        }
        List<SegmentoAnaliticoVisual> segmentos = construirSegmentosVisibles(limiteVisible);
        if (segmentos.isEmpty()) {
            return;
        }
        segmentos = filtrarSegmentosPorModo(segmentos, limiteVisible);
        if (segmentos.isEmpty()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle viewport = map.getViewportBounds();
            for (SegmentoAnaliticoVisual segmento : segmentos) {
                Point2D pixelOrigen = map.getTileFactory().geoToPixel(segmento.origen, map.getZoom());
                Point2D pixelDestino = map.getTileFactory().geoToPixel(segmento.destino, map.getZoom());
                double x1 = pixelOrigen.getX() - viewport.x;
                double y1 = pixelOrigen.getY() - viewport.y;
                double x2 = pixelDestino.getX() - viewport.x;
                double y2 = pixelDestino.getY() - viewport.y;
                Path2D tramo = new Path2D.Double();
                tramo.moveTo(x1, y1);
                tramo.lineTo(x2, y2);
                // A wide white stroke goes down first, then the colored stroke on top, so the line
                // stands out against any tile.
                g2.setColor(new Color(255, 255, 255, 220));
                g2.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(tramo);
                Color color = segmento.color == null ? new Color(20, 59, 94, 225) : segmento.color;
                // The alpha of the point's color is replaced by 225, so every segment has the same
                // opacity.
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 225));
                g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(tramo);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Joins each point to the previous point of the same entity key, so interleaved entities form
     * separate lines. For example, keys A, B, A on points p0, p1, p2 give one segment p0 to p2 in
     * p2's color. Each entity's first point makes no segment.
     */
    private List<SegmentoAnaliticoVisual> construirSegmentosVisibles(int limiteVisible) {
        ArrayList<SegmentoAnaliticoVisual> salida = new ArrayList<SegmentoAnaliticoVisual>();
        LinkedHashMap<String, GeoPosition> anteriorPorEntidad = new LinkedHashMap<String, GeoPosition>();
        int limite = Math.max(0, Math.min(limiteVisible, recorridoAnalitico.size()));
        for (int i = 0; i < limite; i++) {
            GeoPosition actual = recorridoAnalitico.get(i);
            String clave = i < clavesEntidadRecorridoAnalitico.size() ? clavesEntidadRecorridoAnalitico.get(i) : "RECORRIDO";
            // put returns the previous point stored for this entity and records the current one in
            // the same step.
            GeoPosition anterior = anteriorPorEntidad.put(clave, actual);
            if (anterior == null) {
                continue;
            }
            // Skips zero-length segments. The entity's stored point is still the current one.
            if (Double.compare(anterior.getLatitude(), actual.getLatitude()) == 0
                    && Double.compare(anterior.getLongitude(), actual.getLongitude()) == 0) {
                continue;
            }
            Color color = i < coloresRecorridoAnalitico.size() ? coloresRecorridoAnalitico.get(i) : new Color(20, 59, 94, 225);
            salida.add(new SegmentoAnaliticoVisual(anterior, actual, color, i));
        }
        return salida;
    }

    /**
     * Keeps the tail of the list according to modoRastroAnalitico. For example, with five
     * segments, ANTERIOR_Y_ACTUAL keeps the last two, and SOLO_ACTUAL keeps only the last one.
     */
    private List<SegmentoAnaliticoVisual> filtrarSegmentosPorModo(List<SegmentoAnaliticoVisual> segmentos, int limiteVisible) {
        if (segmentos.isEmpty()) {
            return segmentos;
        }
        if (modoRastroAnalitico == ModoRastroAnalitico.ACUMULADO) {
            return segmentos;
        }
        // COMPLETO_AL_FINAL shows everything only once the limit has reached the last route point.
        if (modoRastroAnalitico == ModoRastroAnalitico.COMPLETO_AL_FINAL && limiteVisible >= recorridoAnalitico.size()) {
            return segmentos;
        }
        int cantidad = modoRastroAnalitico == ModoRastroAnalitico.ANTERIOR_Y_ACTUAL ? Math.min(2, segmentos.size()) : 1;
        // A copy of the sublist is returned, so the result does not depend on the original list.
        return new ArrayList<SegmentoAnaliticoVisual>(segmentos.subList(Math.max(0, segmentos.size() - cantidad), segmentos.size()));
    }

    /**
     * One segment to draw: its two end positions, the destination point's color, and the
     * destination point's index in the route.
     */
    private static final class SegmentoAnaliticoVisual {
        final GeoPosition origen;
        final GeoPosition destino;
        final Color color;
        final int indiceDestino;
        SegmentoAnaliticoVisual(GeoPosition origen, GeoPosition destino, Color color, int indiceDestino) {
            this.origen = origen;
            this.destino = destino;
            this.color = color;
            this.indiceDestino = indiceDestino;
        }
    }

    /**
     * Draws one rounded label per distinct cell id, placed up and to the right of the antenna,
     * following modoEtiquetasAnalitico and the selection.
     */
    private void pintarEtiquetas(Graphics2D g, JXMapViewer map) {
        if (map == null || visibles.isEmpty()) {
            return;
        }

        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            Rectangle viewport = map.getViewportBounds();
            Font fuente = new Font("Arial", Font.BOLD, 11);
            g2.setFont(fuente);
            FontMetrics fm = g2.getFontMetrics();

            Set<String> celdasPintadas = new HashSet<String>();

            for (PoligonoCoberturaVP poligono : visibles.values()) {
                if (poligono == null) {
                    continue;
                }
                if (modoEtiquetasAnalitico == ModoEtiquetasAnalitico.NINGUNA) {
                    continue;
                }
                if (modoEtiquetasAnalitico == ModoEtiquetasAnalitico.SOLO_ACTUAL && !seleccionados.contains(poligono.getId())) {
                    continue;
                }

                // Blank cell ids are skipped. Cell ids are compared without regard to case, so
                // "ab1" and "AB1" give a single label, drawn from the first polygon.
                String celda = poligono.getIdCelda() == null ? "" : poligono.getIdCelda().trim();
                String clave = celda.toUpperCase(Locale.ROOT);
                if (celda.isEmpty() || !celdasPintadas.add(clave)) {
                    continue;
                }

                GeoPosition centro = new GeoPosition(poligono.getLat(), poligono.getLon());
                Point2D pixel = map.getTileFactory().geoToPixel(centro, map.getZoom());

                // The label is offset 10 pixels right and 10 pixels up from the antenna so it does
                // not cover the marker.
                int x = (int) Math.round(pixel.getX() - viewport.x) + 10;
                int y = (int) Math.round(pixel.getY() - viewport.y) - 10;

                int paddingX = 6;
                int paddingY = 4;
                int ancho = fm.stringWidth(celda) + (paddingX * 2);
                int alto = fm.getHeight() + (paddingY * 2);

                g2.setColor(new Color(255, 255, 255, 225));
                // The box is the text width plus 6 pixels on each side and the font height plus 4
                // pixels top and bottom. It sits on the text baseline line with 4 pixels of
                // overlap.
                g2.fillRoundRect(x, y - alto + 4, ancho, alto, 8, 8);

                g2.setColor(new Color(35, 60, 82, 210));
                g2.setStroke(new BasicStroke(1f));
                g2.drawRoundRect(x, y - alto + 4, ancho, alto, 8, 8);

                g2.setColor(new Color(20, 59, 94));
                g2.drawString(celda, x + paddingX, y - paddingY + 1);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Centers on the antenna. With ajustarZoom it fits the antenna and the coverage vertices
     * together, falling back to level 5 when there is only one distinct position or the fit fails.
     * The resulting zoom is then clamped.
     */
    public void centrarEnPoligono(PoligonoCoberturaVP poligono, boolean ajustarZoom) {
        if (poligono == null) {
            return;
        }

        GeoPosition antena = new GeoPosition(poligono.getLat(), poligono.getLon());
        mapViewer.setAddressLocation(antena);

        if (!ajustarZoom) {
            repaintMapa();
            return;
        }

        // A set removes duplicates, so a polygon whose vertices all equal the antenna has one
        // position and skips fitting.
        Set<GeoPosition> posiciones = new HashSet<GeoPosition>();
        posiciones.add(antena);

        List<GeoPosition> puntos = poligono.getPuntos();
        if (puntos != null) {
            for (GeoPosition punto : puntos) {
                if (punto != null) {
                    posiciones.add(punto);
                }
            }
        }

        if (posiciones.size() > 1) {
            try {
                // El encuadre ocupa como máximo el 70 % del área visible.
                mapViewer.zoomToBestFit(posiciones, 0.70d);
            } catch (Exception ex) {
                mapViewer.setAddressLocation(antena);
                mapViewer.setZoom(5);
            }
        } else {
            mapViewer.setZoom(5);
        }

        // zoomToBestFit and the fixed level 5 are not limited by the panel's bounds, so the result
        // is clamped afterwards.
        int zoomActual = mapViewer.getZoom();
        int zoomSeguro = normalizarZoomParaFactory(zoomActual);
        if (zoomSeguro != zoomActual) {
            mapViewer.setZoom(zoomSeguro);
        }
        repaintMapa();
    }

    /**
     * True when any shown layer has content: general polygons, other sources or the analytic
     * route.
     */
    public boolean tieneContenidoCartografico() {
        return (mostrarGeneral && !visibles.isEmpty())
                || (mostrarOtrasFuentes && !visiblesOtrasFuentes.isEmpty())
                || (mostrarRecorridoAnalitico && !recorridoAnalitico.isEmpty());
    }

    /**
     * Frames everything currently shown: antennas, plus coverage vertices when coverages are on,
     * plus route points. No positions means repaint only. One position centers at level 5,
     * clamped. More positions are fitted with a 0.92 share, and level 6 is the fallback if the fit
     * fails.
     */
    public void encuadrarContenidoVisible() {
        // Insertion order is kept so the fallback centers on the first position collected.
        LinkedHashSet<GeoPosition> posiciones = new LinkedHashSet<GeoPosition>();

        if (mostrarGeneral) {
            for (PoligonoCoberturaVP p : visibles.values()) {
                if (p == null) {
                    continue;
                }
                posiciones.add(new GeoPosition(p.getLat(), p.getLon()));
                if (mostrarCoberturas) {
                    List<GeoPosition> puntos = p.getPuntos();
                    if (puntos != null) {
                        for (GeoPosition gp : puntos) {
                            if (gp != null) {
                                posiciones.add(gp);
                            }
                        }
                    }
                }
            }
        }

        if (mostrarOtrasFuentes) {
            for (PoligonoCoberturaVP p : visiblesOtrasFuentes.values()) {
                if (p == null) {
                    continue;
                }
                posiciones.add(new GeoPosition(p.getLat(), p.getLon()));
                if (mostrarCoberturas) {
                    List<GeoPosition> puntos = p.getPuntos();
                    if (puntos != null) {
                        for (GeoPosition gp : puntos) {
                            if (gp != null) {
                                posiciones.add(gp);
                            }
                        }
                    }
                }
            }
        }

        if (mostrarRecorridoAnalitico) {
            for (GeoPosition gp : recorridoAnalitico) {
                if (gp != null) {
                    posiciones.add(gp);
                }
            }
        }

        if (posiciones.isEmpty()) {
            repaintMapa();
            return;
        }

        if (posiciones.size() == 1) {
            GeoPosition unica = posiciones.iterator().next();
            mapViewer.setAddressLocation(unica);
            mapViewer.setZoom(normalizarZoomParaFactory(5));
            repaintMapa();
            return;
        }

        try {
            mapViewer.zoomToBestFit(posiciones, 0.92d);
        } catch (Exception ex) {
            GeoPosition primera = posiciones.iterator().next();
            mapViewer.setAddressLocation(primera);
            mapViewer.setZoom(normalizarZoomParaFactory(6));
        }

        int zoomActual = mapViewer.getZoom();
        int zoomSeguro = normalizarZoomParaFactory(zoomActual);
        if (zoomSeguro != zoomActual) {
            mapViewer.setZoom(zoomSeguro);
        }
        repaintMapa();
    }

    /**
     * Centers on the antenna at the requested level after clamping it. For example, 20 becomes 15.
     */
    public void centrarEnPoligonoConZoom(PoligonoCoberturaVP poligono, int zoomObjetivo) {
        if (poligono == null) {
            return;
        }

        GeoPosition antena = new GeoPosition(poligono.getLat(), poligono.getLon());
        int zoomSeguro = normalizarZoomParaFactory(zoomObjetivo);
        mapViewer.setAddressLocation(antena);
        mapViewer.setZoom(zoomSeguro);
        repaintMapa();
    }

    public GeoPosition getCentroActual() {
        return mapViewer.getCenterPosition();
    }

    public int getZoomActual() {
        return mapViewer.getZoom();
    }

    /**
     * The zoom is set before the center, so the center is placed at the final zoom's pixel scale.
     * A null center keeps the current one.
     */
    public void aplicarVista(GeoPosition nuevoCentro, int nuevoZoom) {
        int zoomSeguro = normalizarZoomParaFactory(nuevoZoom);
        mapViewer.setZoom(zoomSeguro);
        if (nuevoCentro != null) {
            mapViewer.setCenterPosition(nuevoCentro);
        }
        repaintMapa();
    }


    public void setEventoObjetivoCaptura(PoligonoCoberturaVP poligono, boolean mostrar) {
        setEventoObjetivoCaptura(poligono, mostrar, false);
    }

    /**
     * Showing needs a non-null polygon, and the compact style applies only while shown.
     */
    public void setEventoObjetivoCaptura(PoligonoCoberturaVP poligono, boolean mostrar, boolean compacto) {
        this.eventoObjetivoCaptura = poligono;
        this.mostrarEventoObjetivoCaptura = mostrar && poligono != null;
        this.objetivoCapturaCompacto = this.mostrarEventoObjetivoCaptura && compacto;
        repaintMapa();
    }

    public void limpiarEventoObjetivoCaptura() {
        this.eventoObjetivoCaptura = null;
        this.mostrarEventoObjetivoCaptura = false;
        this.objetivoCapturaCompacto = false;
        repaintMapa();
    }

    /**
     * Draws the target in three layers: the coverage outline, then the antenna crosshair, then a
     * label box kept inside the panel. Each size has a smaller compact variant.
     */
    private void pintarObjetivoCaptura(Graphics2D g, JXMapViewer map, int ancho, int alto) {
        if (!mostrarEventoObjetivoCaptura || eventoObjetivoCaptura == null || map == null) {
            return;
        }

        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Rectangle viewport = map.getViewportBounds();
            Color colorObjetivo = new Color(185, 0, 185);
            Color halo = new Color(255, 255, 255, 235);
            float trazoHalo = objetivoCapturaCompacto ? 6f : 9f;
            float trazoSector = objetivoCapturaCompacto ? 3f : 5f;
            int radioExterior = objetivoCapturaCompacto ? 11 : 15;
            int radioAnillo = objetivoCapturaCompacto ? 8 : 11;
            int radioCruz = objetivoCapturaCompacto ? 12 : 17;
            float trazoMira = objetivoCapturaCompacto ? 3f : 4f;
            int tamFuente = objetivoCapturaCompacto ? 10 : 12;
            int paddingX = objetivoCapturaCompacto ? 6 : 8;
            int paddingY = objetivoCapturaCompacto ? 4 : 5;
            int separacionEtiqueta = objetivoCapturaCompacto ? 15 : 20;
            int separacionVertical = objetivoCapturaCompacto ? 10 : 16;

            // 1) Sectores: borde magenta con halo blanco; se omiten con el mapa de calor activo.
            List<GeoPosition> puntos = eventoObjetivoCaptura.getPuntos();
            // Needs at least two vertices. Null vertices are skipped, and the outline is drawn
            // only if some vertex was placed.
            if (mostrarCoberturas && !mostrarMapaCalor && puntos != null && puntos.size() >= 2) {
                Path2D path = new Path2D.Double();
                boolean primero = true;
                for (GeoPosition posicion : puntos) {
                    if (posicion == null) {
                        continue;
                    }
                    Point2D pixel = map.getTileFactory().geoToPixel(posicion, map.getZoom());
                    double x = pixel.getX() - viewport.x;
                    double y = pixel.getY() - viewport.y;
                    if (primero) {
                        path.moveTo(x, y);
                        primero = false;
                    } else {
                        path.lineTo(x, y);
                    }
                }
                if (!primero) {
                    path.closePath();
                    g2.setColor(halo);
                    g2.setStroke(new BasicStroke(trazoHalo, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.draw(path);
                    g2.setColor(colorObjetivo);
                    g2.setStroke(new BasicStroke(trazoSector, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.draw(path);
                }
            }

            // 2) Antena objetivo: halo blanco, anillo y cruz magenta.
            GeoPosition antena = new GeoPosition(eventoObjetivoCaptura.getLat(), eventoObjetivoCaptura.getLon());
            Point2D pixelAntena = map.getTileFactory().geoToPixel(antena, map.getZoom());
            // The crosshair is drawn in panel pixels, rounded to whole pixels.
            int xAntena = (int) Math.round(pixelAntena.getX() - viewport.x);
            int yAntena = (int) Math.round(pixelAntena.getY() - viewport.y);

            g2.setColor(halo);
            g2.fillOval(xAntena - radioExterior, yAntena - radioExterior, radioExterior * 2, radioExterior * 2);
            g2.setColor(colorObjetivo);
            g2.setStroke(new BasicStroke(trazoMira));
            g2.drawOval(xAntena - radioAnillo, yAntena - radioAnillo, radioAnillo * 2, radioAnillo * 2);
            g2.drawLine(xAntena - radioCruz, yAntena, xAntena + radioCruz, yAntena);
            g2.drawLine(xAntena, yAntena - radioCruz, xAntena, yAntena + radioCruz);

            // 3) Etiqueta visible del evento objetivo.
            String etiqueta = objetivoCapturaCompacto ? "OBJETIVO" : "EVENTO OBJETIVO";
            // The event id is appended when present, for example "EVENTO OBJETIVO · ID 42".
            if (eventoObjetivoCaptura.getIdEvento() != null) {
                etiqueta += " · ID " + eventoObjetivoCaptura.getIdEvento();
            }
            Font fuente = new Font("Arial", Font.BOLD, tamFuente);
            g2.setFont(fuente);
            FontMetrics fm = g2.getFontMetrics();
            int anchoEtiqueta = fm.stringWidth(etiqueta) + (paddingX * 2);
            int altoEtiqueta = fm.getHeight() + (paddingY * 2);
            // The label goes to the right of the antenna. If it would pass 8 pixels from the right
            // edge, it flips to the left. The left edge is then kept at least 8 pixels from the
            // border.
            int xEtiqueta = xAntena + separacionEtiqueta;
            if (xEtiqueta + anchoEtiqueta > ancho - 8) {
                xEtiqueta = xAntena - anchoEtiqueta - separacionEtiqueta;
            }
            xEtiqueta = Math.max(8, xEtiqueta);
            // The label is placed above the antenna. If that would go within 8 pixels of the top,
            // it moves below the antenna.
            int yEtiqueta = yAntena - altoEtiqueta - separacionVertical;
            if (yEtiqueta < 8) {
                yEtiqueta = yAntena + separacionEtiqueta - 2;
            }
            // Final vertical clamp keeps the box inside the panel with an 8-pixel margin. When the
            // panel is too short, the top margin wins.
            yEtiqueta = Math.min(Math.max(8, yEtiqueta), Math.max(8, alto - altoEtiqueta - 8));

            g2.setColor(new Color(255, 255, 255, 238));
            g2.fillRoundRect(xEtiqueta, yEtiqueta, anchoEtiqueta, altoEtiqueta, 10, 10);
            g2.setColor(colorObjetivo);
            g2.setStroke(new BasicStroke(2f));
            g2.drawRoundRect(xEtiqueta, yEtiqueta, anchoEtiqueta, altoEtiqueta, 10, 10);
            g2.setColor(new Color(35, 35, 35));
            g2.drawString(etiqueta, xEtiqueta + paddingX, yEtiqueta + paddingY + fm.getAscent());
        } finally {
            g2.dispose();
        }
    }

    /**
     * Draws the base map's attribution text in a translucent box at the bottom-right corner.
     * Nothing is drawn for a blank text or an empty panel.
     */
    private void pintarAtribucion(Graphics2D g, int ancho, int alto) {
        if (g == null || ancho <= 0 || alto <= 0 || tipoMapaBase == null) {
            return;
        }
        String texto = tipoMapaBase.getAtribucion();
        if (texto == null || texto.trim().isEmpty()) {
            return;
        }

        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            Font fuente = new Font("Arial", Font.PLAIN, 10);
            g2.setFont(fuente);
            FontMetrics fm = g2.getFontMetrics();

            int margen = 6;
            int paddingX = 6;
            int paddingY = 3;
            int anchoCaja = fm.stringWidth(texto) + (paddingX * 2);
            int altoCaja = fm.getHeight() + (paddingY * 2);
            // When the text is wider than the panel, the box starts at the margin instead of a
            // negative x.
            int x = Math.max(margen, ancho - anchoCaja - margen);
            int y = Math.max(margen, alto - altoCaja - margen);

            g2.setColor(new Color(255, 255, 255, 218));
            g2.fillRoundRect(x, y, anchoCaja, altoCaja, 8, 8);
            g2.setColor(new Color(55, 55, 55, 230));
            g2.drawString(texto, x + paddingX, y + paddingY + fm.getAscent());
        } finally {
            g2.dispose();
        }
    }

    /**
     * Proporción de tiles visibles ya cargados en la vista actual.
     */
    public double getProporcionTilesVisiblesCargados() {
        // Counts the tiles under the viewport at the current zoom and returns the loaded share. A
        // missing factory, an empty viewport or no tiles counted gives 1.
        TileFactory factory = mapViewer.getTileFactory();
        if (factory == null) {
            return 1d;
        }

        Rectangle viewport = mapViewer.getViewportBounds();
        if (viewport == null || viewport.width <= 0 || viewport.height <= 0) {
            return 1d;
        }

        int zoomActual = mapViewer.getZoom();
        int tileSize = factory.getTileSize(zoomActual);
        if (tileSize <= 0) {
            return 1d;
        }

        Dimension mapSize = factory.getMapSize(zoomActual);
        if (mapSize == null || mapSize.width <= 0 || mapSize.height <= 0) {
            return 1d;
        }

        // Converts the viewport's world-pixel bounds to tile indices. For example, x = 300 and
        // width = 512 with 256-pixel tiles cover columns 1 to 3. floorDiv keeps negative positions
        // on the correct tile.
        int minX = Math.floorDiv(viewport.x, tileSize);
        int maxX = Math.floorDiv(viewport.x + Math.max(0, viewport.width - 1), tileSize);
        int minY = Math.floorDiv(viewport.y, tileSize);
        int maxY = Math.floorDiv(viewport.y + Math.max(0, viewport.height - 1), tileSize);

        int total = 0;
        int cargados = 0;

        for (int y = minY; y <= maxY; y++) {
            // Rows outside the map are skipped, while columns wrap around through normalizarTileX.
            if (y < 0 || y >= mapSize.height) {
                continue;
            }

            for (int x = minX; x <= maxX; x++) {
                int xNormalizado = normalizarTileX(x, mapSize.width);
                Tile tile = factory.getTile(xNormalizado, y, zoomActual);
                if (tile == null) {
                    continue;
                }

                total++;
                BufferedImage imagen = tile.getImage();
                // A tile counts as loaded only when it reports loaded and already has an image.
                if (tile.isLoaded() && imagen != null) {
                    cargados++;
                }
            }
        }

        if (total <= 0) {
            return 1d;
        }

        return (double) cargados / (double) total;
    }

    /**
     * The threshold is clamped to [0, 1]. For example, 1.5 requires every counted tile to be
     * loaded.
     */
    public boolean estanTilesVisiblesListos(double proporcionMinima) {
        double minimo = Math.max(0d, Math.min(1d, proporcionMinima));
        return getProporcionTilesVisiblesCargados() >= minimo;
    }

    /**
     * Wraps a column index into [0, width). For example, with width 4, -1 becomes 3 and 5 becomes
     * 1. A non-positive width returns x unchanged.
     */
    private int normalizarTileX(int x, int anchoMapaTiles) {
        if (anchoMapaTiles <= 0) {
            return x;
        }
        int normalizado = x % anchoMapaTiles;
        if (normalizado < 0) {
            normalizado += anchoMapaTiles;
        }
        return normalizado;
    }

    /**
     * Rebuilds one marker per distinct antenna coordinate and collects the distinct colors of all
     * polygons sharing that coordinate. Analytic colors then replace the collected colors for
     * their keys, and the markers and colors are handed to the renderer and painter.
     */
    private void recalcularWaypoints() {
        waypoints.clear();
        Set<String> coordenadasAgregadas = new HashSet<String>();
        LinkedHashMap<String, List<Color>> coloresPorCoordenada = new LinkedHashMap<String, List<Color>>();

        for (PoligonoCoberturaVP p : visibles.values()) {
            if (p == null) {
                continue;
            }
            String clave = claveCoordenada(p.getLat(), p.getLon());
            Color color = p.getColorVisual();
            if (color != null) {
                // Colors are gathered before the duplicate check below, so every polygon at a
                // shared coordinate adds its color even though only the first one adds a marker.
                List<Color> lista = coloresPorCoordenada.computeIfAbsent(clave, k -> new ArrayList<Color>());
                if (!lista.contains(color)) {
                    lista.add(color);
                }
            }

            if (!coordenadasAgregadas.add(clave)) {
                continue;
            }

            GeoPosition gp = new GeoPosition(p.getLat(), p.getLon());
            waypoints.add(new DefaultWaypoint(gp));
        }

        // Analytic entries replace the polygon colors at the same key. A key with no polygon still
        // reaches the renderer but gets no marker.
        for (Map.Entry<String, List<Color>> e : coloresAntenasAnaliticas.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            coloresPorCoordenada.put(e.getKey(), new ArrayList<Color>(e.getValue()));
        }

        rendererAntenas.setColoresPorCoordenada(coloresPorCoordenada);
        waypointPainter.setWaypoints(waypoints);
    }

    /**
     * Eight decimals with Locale.ROOT keep the decimal point a dot in any default locale. For
     * example, -34.6037 and -58.3816 give "-34.60370000|-58.38160000".
     */
    private static String claveCoordenada(double lat, double lon) {
        return String.format(Locale.ROOT, "%.8f|%.8f", Double.valueOf(lat), Double.valueOf(lon));
    }

    /**
     * Repaints both the viewer and this panel.
     */
    private void repaintMapa() {
        mapViewer.repaint();
        repaint();
    }

}
