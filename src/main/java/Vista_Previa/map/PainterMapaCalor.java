/*
 * Draws a heat map over a JXMapViewer. paint either draws a cached half-resolution ARGB image that
 * matches the current view exactly, or schedules a new render. Scheduling goes through a 220 ms
 * one-shot Swing timer, or straight through solicitarRenderInmediato, into a SwingWorker that
 * rasterizes a snapshot of the points and the view off the event thread. A FirmaRender signature
 * of zoom, viewport origin, size and points version decides whether the cache fits. A sequence
 * number lets done() discard results from requests that were superseded. Changing the points bumps
 * the version, cancels pending work and empties the cache.
 */
package Vista_Previa.map;

import Vista_Previa.model.PuntoCalorVP;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.painter.Painter;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.TileFactory;

/**
 * Capa nativa de mapa de calor para JXMapViewer.
 *
 * <p>Responsabilidad: representar puntos estadísticos como una intensidad visual calculada sobre
 * una imagen raster.</p>
 *
 * <p>Al estar registrada como {@link Painter}, no descarga tiles, no ejecuta HTTP y se mueve
 * solidariamente con el mapa durante drag, zoom, teclado y rueda del mouse.</p>
 */
public final class PainterMapaCalor implements Painter<JXMapViewer> {
    /**
     * The raster is built at 1/ESCALA_RASTER of screen size on each axis and stretched back in
     * paint; with 2, an 801x600 view renders 401x300 cells.
     */
    private static final int ESCALA_RASTER = 2;
    /**
     * Kernel radius in raster cells, so at scale 2 it reaches about 36 screen pixels on each side
     * of a point.
     */
    private static final int RADIO_KERNEL = 18;
    /**
     * Quiet time after the last view change before a debounced render starts; each new request
     * restarts it.
     */
    private static final int DEBOUNCE_MS = 220;
    /**
     * Extra alpha applied to the whole cached image when it is drawn, on top of the per-pixel
     * alpha from colorCalor.
     */
    private static final float OPACIDAD_MAXIMA = 0.82f;

    /**
     * Incremented for every request; a finished render is applied only if its number is still the
     * latest.
     */
    private final AtomicLong secuencia = new AtomicLong(0L);
    private volatile boolean visible;
    private volatile List<PuntoCalorVP> puntos = Collections.emptyList();
    /**
     * Bumped on every points change, so old signatures stop matching and cached images are no
     * longer drawn.
     */
    private volatile long versionPuntos = 0L;
    private volatile BufferedImage imagenCache;
    /**
     * firmaCache describes imagenCache; firmaSolicitada is the signature already queued or
     * rendering, used to avoid scheduling the same view twice.
     */
    private volatile FirmaRender firmaCache;
    private volatile FirmaRender firmaSolicitada;
    private volatile SwingWorker<ResultadoRender, Void> worker;
    private final Timer timerDebounce;
    /**
     * Latest snapshot waiting to be launched; lanzarRenderPendiente uses whatever is here when it
     * runs.
     */
    private volatile SolicitudRender solicitudPendiente;

    public PainterMapaCalor() {
        // One-shot timer; Swing timers fire on the event thread, so the launch happens there.
        timerDebounce = new Timer(DEBOUNCE_MS, e -> lanzarRenderPendiente());
        timerDebounce.setRepeats(false);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        // Hiding stops pending work but keeps the cached image, so showing the layer again at the
        // same view paints at once.
        if (!visible) {
            cancelarWorker();
            timerDebounce.stop();
            firmaSolicitada = null;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Copies the input and drops null entries, so later changes to the caller's collection do not
     * reach the renderer.
     */
    public void setPuntos(Collection<PuntoCalorVP> nuevos) {
        List<PuntoCalorVP> copia;
        if (nuevos == null || nuevos.isEmpty()) {
            copia = new ArrayList<>();
        } else {
            copia = new ArrayList<>();
            for (PuntoCalorVP p : nuevos) {
                if (p != null) {
                    copia.add(p);
                }
            }
        }

        this.puntos = Collections.unmodifiableList(copia);
        this.versionPuntos++;
        invalidarCache();
    }

    public void limpiar() {
        this.puntos = Collections.emptyList();
        this.versionPuntos++;
        invalidarCache();
    }

    /** Corta recursos y referencias de la instancia. */
    public void liberarRecursos() {
        visible = false;
        timerDebounce.stop();
        cancelarWorker();
        solicitudPendiente = null;
        puntos = Collections.emptyList();
        imagenCache = null;
        firmaCache = null;
        firmaSolicitada = null;
    }

    public int getCantidadPuntos() {
        return puntos.size();
    }

    /**
     * Indica si existe una imagen de calor válida para la vista exacta solicitada.
     * Sin visibilidad o sin puntos no hay nada que esperar y se considera lista.
     */
    public boolean estaVistaActualLista(JXMapViewer map, int ancho, int alto) {
        // Hidden or empty means nothing will be drawn, so callers waiting for readiness are not
        // blocked.
        if (!visible || puntos.isEmpty()) {
            return true;
        }
        if (map == null || ancho <= 0 || alto <= 0) {
            return false;
        }
        FirmaRender actual = FirmaRender.desde(map, ancho, alto, versionPuntos);
        return imagenCache != null && actual.equals(firmaCache);
    }

    /**
     * Fuerza el cálculo inmediato para una vista puntual, sin esperar el debounce.
     */
    public void solicitarRenderInmediato(JXMapViewer map, int ancho, int alto) {
        if (!visible || puntos.isEmpty() || map == null || ancho <= 0 || alto <= 0) {
            return;
        }
        FirmaRender actual = FirmaRender.desde(map, ancho, alto, versionPuntos);
        // Returns early when the cache already fits, or when an unfinished worker is producing
        // this same signature; otherwise it launches without waiting for the timer.
        if (imagenCache != null && actual.equals(firmaCache)) {
            return;
        }
        SwingWorker<ResultadoRender, Void> actualWorker = worker;
        if (actual.equals(firmaSolicitada) && actualWorker != null && !actualWorker.isDone()) {
            return;
        }
        // Stopping the timer keeps a queued debounced launch from replacing the worker started
        // here.
        timerDebounce.stop();
        firmaSolicitada = actual;
        solicitudPendiente = SolicitudRender.desde(map, ancho, alto, versionPuntos, puntos, secuencia.incrementAndGet());
        lanzarRenderPendiente();
    }

    public void invalidarVista() {
        // Solo se invalida la cache. Los puntos en memoria siguen siendo válidos cuando
        // cambia la vista; el render nuevo los volverá a pintar en cualquier escala
        // mediante conversión de coordenadas geográficas a píxeles del mapa vigente.
        firmaCache = null;
        imagenCache = null;
        firmaSolicitada = null;
    }

    /**
     * Used when points change: besides emptying the cache, it cancels a running render of the old
     * points and stops a queued one.
     */
    private void invalidarCache() {
        cancelarWorker();
        timerDebounce.stop();
        invalidarVista();
    }

    @Override
    public void paint(Graphics2D g, JXMapViewer map, int w, int h) {
        if (!visible || map == null || w <= 0 || h <= 0 || puntos.isEmpty()) {
            return;
        }

        // The signature is read from the live map on every paint, so any pan, zoom or resize makes
        // it differ from firmaCache.
        FirmaRender firmaActual = FirmaRender.desde(map, w, h, versionPuntos);
        BufferedImage imagen = imagenCache;
        FirmaRender firmaImagen = firmaCache;

        if (imagen != null && firmaActual.equals(firmaImagen)) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setComposite(AlphaComposite.SrcOver.derive(OPACIDAD_MAXIMA));
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // The half-size image is stretched to w x h; bilinear interpolation smooths the 2x
                // upscaling.
                g2.drawImage(imagen, 0, 0, w, h, null);
            } finally {
                g2.dispose();
            }
            return;
        }

        // Si la vista actual no corresponde con la cache, la imagen vieja no se dibuja
        // para que no quede desalineada; solo se reprograma el render pesado.
        programarRender(map, w, h, firmaActual);
    }

    private void programarRender(JXMapViewer map, int w, int h, FirmaRender firma) {
        if (!visible || puntos.isEmpty()) {
            return;
        }
        // Repeated paints of the same view are ignored, so only a new view restarts the timer;
        // during a drag the render waits until the view stays still for 220 ms.
        if (firma.equals(firmaSolicitada)) {
            return;
        }

        firmaSolicitada = firma;
        // The snapshot is taken now, at the view that triggered scheduling, not when the timer
        // fires.
        SolicitudRender solicitud = SolicitudRender.desde(map, w, h, versionPuntos, puntos, secuencia.incrementAndGet());
        solicitudPendiente = solicitud;
        timerDebounce.restart();
    }

    private void lanzarRenderPendiente() {
        SolicitudRender solicitud = solicitudPendiente;
        // Does nothing when the layer is hidden, when no request was prepared, or when the
        // snapshot has no points.
        if (!visible || solicitud == null || solicitud.puntos.isEmpty()) {
            return;
        }

        // Only one worker runs at a time; cancel(true) interrupts the previous one, and renderizar
        // checks the interrupt flag to stop early.
        cancelarWorker();
        worker = new SwingWorker<ResultadoRender, Void>() {
            @Override
            protected ResultadoRender doInBackground() {
                // Runs off the event thread and uses only the snapshot's copied viewport, zoom,
                // tile factory and point list.
                BufferedImage imagen = renderizar(solicitud);
                return new ResultadoRender(solicitud.firma, imagen, solicitud.secuencia);
            }

            @Override
            protected void done() {
                // done() runs on the event thread; a cancelled worker leaves the cache untouched.
                if (isCancelled()) {
                    return;
                }
                try {
                    ResultadoRender resultado = get();
                    // A result is dropped when it has no image or a newer request was issued
                    // meanwhile. If it was still the latest request but produced no image
                    // (interrupted), firmaSolicitada is cleared so the next paint can schedule
                    // this view again.
                    if (resultado == null || resultado.imagen == null
                            || resultado.secuencia != secuencia.get()) {
                        if (resultado != null && resultado.secuencia == secuencia.get()) {
                            firmaSolicitada = null;
                        }
                        return;
                    }
                    // Image and signature are published together so the next paint can match them;
                    // firmaSolicitada stays at this signature so paint does not reschedule it.
                    imagenCache = resultado.imagen;
                    firmaCache = resultado.firma;
                    firmaSolicitada = resultado.firma;
                    if (solicitud.map != null) {
                        // No se hace setZoom/revalidate/setCenter. Solo se pide repintado:
                        // JXMapViewer sigue siendo la única autoridad sobre tiles y transformaciones.
                        solicitud.map.repaint();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (CancellationException ex) {
                    // Cancelación por cambio de vista. No es un error visible.
                } catch (ExecutionException ex) {
                    // A failed render clears everything, so the next paint schedules a fresh
                    // attempt instead of waiting on the failed signature.
                    imagenCache = null;
                    firmaCache = null;
                    firmaSolicitada = null;
                }
            }
        };
        worker.execute();
    }

    /**
     * The reference is always dropped, even for a finished worker.
     */
    private void cancelarWorker() {
        SwingWorker<ResultadoRender, Void> actual = worker;
        if (actual != null && !actual.isDone()) {
            actual.cancel(true);
        }
        worker = null;
    }

    private BufferedImage renderizar(SolicitudRender solicitud) {
        // Rounds up so an odd width still covers the last screen column; the minimum of 1 cell
        // avoids a zero-size image.
        int ancho = Math.max(1, (int) Math.ceil(solicitud.ancho / (double) ESCALA_RASTER));
        int alto = Math.max(1, (int) Math.ceil(solicitud.alto / (double) ESCALA_RASTER));
        float[] intensidad = new float[ancho * alto];

        // Starting at 1 keeps the normalizer at least log1p(1) ≈ 0.69 even when every weight is
        // zero or below.
        long pesoMaximo = 1L;
        for (PuntoCalorVP p : solicitud.puntos) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            pesoMaximo = Math.max(pesoMaximo, p.getPeso());
        }
        // Weights are compressed logarithmically: with a maximum weight of 99 the normalizer is ln
        // 100 ≈ 4.61.
        double normalizadorPeso = Math.log1p(pesoMaximo);
        if (!Double.isFinite(normalizadorPeso) || normalizadorPeso <= 0) {
            normalizadorPeso = 1.0;
        }

        float[] kernel = construirKernel();
        int diametro = RADIO_KERNEL * 2 + 1;
        Rectangle viewport = solicitud.viewport;
        for (PuntoCalorVP p : solicitud.puntos) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            // World pixel at the snapshot zoom, made relative to the viewport origin and divided
            // by the raster scale to get a cell index.
            Point2D pixel = solicitud.tileFactory.geoToPixel(new GeoPosition(p.getLatitud(), p.getLongitud()), solicitud.zoom);
            int cx = (int) Math.round((pixel.getX() - viewport.x) / (double) ESCALA_RASTER);
            int cy = (int) Math.round((pixel.getY() - viewport.y) / (double) ESCALA_RASTER);
            // Points more than one kernel radius outside the raster cannot touch any cell and are
            // skipped; points just outside still add their edge.
            if (cx < -RADIO_KERNEL || cy < -RADIO_KERNEL
                    || cx >= ancho + RADIO_KERNEL || cy >= alto + RADIO_KERNEL) {
                continue;
            }

            // Per-point strength is clamped to [0.08, 1]: weight 9 with maximum 99 gives ln 10 /
            // ln 100 = 0.5, and weight 0 is raised to 0.08 so every point stays visible.
            float factorPeso = (float) Math.max(0.08, Math.min(1.0, Math.log1p(p.getPeso()) / normalizadorPeso));
            // k walks the kernel in row-major order and advances on every dx, including skipped
            // out-of-raster cells, so kernel and raster offsets stay aligned.
            int k = 0;
            for (int dy = -RADIO_KERNEL; dy <= RADIO_KERNEL; dy++) {
                int y = cy + dy;
                for (int dx = -RADIO_KERNEL; dx <= RADIO_KERNEL; dx++, k++) {
                    int x = cx + dx;
                    if (x < 0 || y < 0 || x >= ancho || y >= alto) {
                        continue;
                    }
                    intensidad[y * ancho + x] += kernel[k] * factorPeso;
                }
            }
        }

        // The peak intensity normalizes the colors, so the hottest cell always maps to t = 1
        // whatever the number of points.
        float maximo = 0f;
        for (float v : intensidad) {
            if (v > maximo) {
                maximo = v;
            }
        }
        // No intensity in view yields a fully transparent image, which still counts as a valid
        // cache entry.
        if (maximo <= 0f) {
            return new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        }

        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        int[] pixeles = new int[ancho * alto];
        for (int i = 0; i < intensidad.length; i++) {
            float v = intensidad[i];
            // Faint tails below this absolute threshold stay transparent instead of tinting the
            // whole map.
            if (v <= 0.0025f) {
                pixeles[i] = 0x00000000;
                continue;
            }
            double t = Math.min(1.0, v / maximo);
            // The 0.72 exponent lifts middle values: a cell at a quarter of the peak gets t ≈ 0.37
            // instead of 0.25.
            t = Math.pow(t, 0.72);
            pixeles[i] = colorCalor(t);
        }
        imagen.setRGB(0, 0, ancho, alto, pixeles, 0, ancho);
        return imagen;
    }

    /**
     * Builds a 37x37 Gaussian table in row-major order from the top-left offset, with 1.0 at the
     * center.
     */
    private float[] construirKernel() {
        int diametro = RADIO_KERNEL * 2 + 1;
        float[] kernel = new float[diametro * diametro];
        double sigma = 8.280000000000001;
        double dosSigma2 = 2.0 * sigma * sigma;
        int i = 0;
        for (int y = -RADIO_KERNEL; y <= RADIO_KERNEL; y++) {
            for (int x = -RADIO_KERNEL; x <= RADIO_KERNEL; x++, i++) {
                double d2 = x * x + y * y;
                // At an axis edge (distance 18) the weight is about exp(-324 / 137.1) ≈ 0.094, so
                // the square cutoff leaves only a small step.
                kernel[i] = (float) Math.exp(-d2 / dosSigma2);
            }
        }
        return kernel;
    }

    /**
     * Maps t in [0,1] to a ramp of four equal bands, blue, then toward green, then yellow, then
     * red, packed as ARGB.
     */
    private int colorCalor(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        // Alpha rises faster than t at low values: t = 0.5 gives round(210 * 0.5^0.62) = 137, and
        // t = 1 gives 210.
        int alpha = (int) Math.round(210.0 * Math.pow(t, 0.62));
        int r;
        int g;
        int b;

        if (t < 0.25) {
            double p = t / 0.25;
            r = 0;
            g = (int) Math.round(150.0 * p);
            b = 255;
        } else if (t < 0.50) {
            double p = (t - 0.25) / 0.25;
            r = 0;
            g = (int) Math.round(150.0 + 105.0 * p);
            b = (int) Math.round(255.0 * (1.0 - p));
        } else if (t < 0.75) {
            double p = (t - 0.50) / 0.25;
            r = (int) Math.round(255.0 * p);
            g = 255;
            b = 0;
        } else {
            double p = (t - 0.75) / 0.25;
            r = 255;
            g = (int) Math.round(255.0 * (1.0 - p));
            b = 0;
        }

        return ((alpha & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Identifies a view exactly: a one-pixel pan, a zoom step, a resize or a points change each
     * give a signature that is not equal.
     */
    private static final class FirmaRender {
        private final int zoom;
        private final int x;
        private final int y;
        private final int ancho;
        private final int alto;
        private final long versionPuntos;

        private FirmaRender(int zoom, int x, int y, int ancho, int alto, long versionPuntos) {
            this.zoom = zoom;
            this.x = x;
            this.y = y;
            this.ancho = ancho;
            this.alto = alto;
            this.versionPuntos = versionPuntos;
        }

        private static FirmaRender desde(JXMapViewer map, int ancho, int alto, long versionPuntos) {
            Rectangle viewport = map.getViewportBounds();
            return new FirmaRender(map.getZoom(), viewport.x, viewport.y, ancho, alto, versionPuntos);
        }

        /**
         * Combines the same six fields that equals compares, so the two stay consistent.
         */
        @Override
        public int hashCode() {
            int hash = 17;
            hash = 31 * hash + zoom;
            hash = 31 * hash + x;
            hash = 31 * hash + y;
            hash = 31 * hash + ancho;
            hash = 31 * hash + alto;
            hash = 31 * hash + Long.hashCode(versionPuntos);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FirmaRender)) {
                return false;
            }
            FirmaRender otra = (FirmaRender) obj;
            return zoom == otra.zoom
                    && x == otra.x
                    && y == otra.y
                    && ancho == otra.ancho
                    && alto == otra.alto
                    && versionPuntos == otra.versionPuntos;
        }
    }

    /**
     * Immutable snapshot handed to the worker: a copied viewport rectangle and point list, plus
     * the map, which is used only for the repaint in done().
     */
    private static final class SolicitudRender {
        private final JXMapViewer map;
        private final TileFactory tileFactory;
        private final Rectangle viewport;
        private final int zoom;
        private final int ancho;
        private final int alto;
        private final List<PuntoCalorVP> puntos;
        private final FirmaRender firma;
        private final long secuencia;

        private SolicitudRender(JXMapViewer map, TileFactory tileFactory, Rectangle viewport, int zoom,
                int ancho, int alto, List<PuntoCalorVP> puntos, FirmaRender firma, long secuencia) {
            this.map = map;
            this.tileFactory = tileFactory;
            this.viewport = viewport;
            this.zoom = zoom;
            this.ancho = ancho;
            this.alto = alto;
            this.puntos = puntos;
            this.firma = firma;
            this.secuencia = secuencia;
        }

        /**
         * The signature is built from the same viewport read as the copied rectangle, so the image
         * and its signature describe one view.
         */
        private static SolicitudRender desde(JXMapViewer map, int ancho, int alto, long versionPuntos,
                List<PuntoCalorVP> puntos, long secuencia) {
            Rectangle viewport = map.getViewportBounds();
            FirmaRender firma = new FirmaRender(map.getZoom(), viewport.x, viewport.y, ancho, alto, versionPuntos);
            return new SolicitudRender(
                    map,
                    map.getTileFactory(),
                    new Rectangle(viewport),
                    map.getZoom(),
                    ancho,
                    alto,
                    new ArrayList<>(puntos),
                    firma,
                    secuencia);
        }
    }

    /**
     * Carries the image back to done() with the request's signature and sequence number for the
     * staleness check.
     */
    private static final class ResultadoRender {
        private final FirmaRender firma;
        private final BufferedImage imagen;
        private final long secuencia;

        private ResultadoRender(FirmaRender firma, BufferedImage imagen, long secuencia) {
            this.firma = firma;
            this.imagen = imagen;
            this.secuencia = secuencia;
        }
    }
}
