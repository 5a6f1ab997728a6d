/*
 * Replaces the download executor of DefaultTileFactory with a fixed-size pool, created on demand,
 * whose queue is bounded. When the queue is full it drops the oldest queued tile task in favor of
 * the newest. Constructor arguments are clamped to minimum values, and each connection gets
 * timeouts and headers. dispose drops queued work, shuts the pool down and then delegates to the
 * superclass; a later getService builds a new pool. Access to the pool is synchronized on the
 * instance.
 */
package Vista_Previa.map;

import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.TileFactoryInfo;

/** Fábrica de tiles con timeout y cola acotada. */
public final class TileFactoryHttpRobusta extends DefaultTileFactory {
    private static final int CAPACIDAD_COLA_POR_DEFECTO = 96;
    private final int cantidadHilos;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final String nombrePool;
    private final int capacidadCola;
    /**
     * Created on the first getService call and set back to null by dispose; guarded by this
     * object's monitor.
     */
    private ThreadPoolExecutor servicioPropio;

    public TileFactoryHttpRobusta(TileFactoryInfo info, int cantidadHilos, int connectTimeoutMs,
            int readTimeoutMs, String nombrePool) {
        this(info, cantidadHilos, connectTimeoutMs, readTimeoutMs, nombrePool, CAPACIDAD_COLA_POR_DEFECTO);
    }

    public TileFactoryHttpRobusta(TileFactoryInfo info, int cantidadHilos, int connectTimeoutMs,
            int readTimeoutMs, String nombrePool, int capacidadCola) {
        super(info);
        // Minimums: 1 thread, 1000 ms per timeout and a queue of 8; a null or blank pool name
        // becomes "mapa".
        this.cantidadHilos = Math.max(1, cantidadHilos);
        this.connectTimeoutMs = Math.max(1_000, connectTimeoutMs);
        this.readTimeoutMs = Math.max(1_000, readTimeoutMs);
        this.nombrePool = limpiar(nombrePool).isEmpty() ? "mapa" : limpiar(nombrePool);
        this.capacidadCola = Math.max(8, capacidadCola);
    }

    @Override
    protected synchronized ExecutorService getService() {
        if (servicioPropio == null || servicioPropio.isShutdown()) {
            // Core and maximum sizes are equal, so the pool never grows past cantidadHilos; extra
            // tasks wait in the queue up to capacidadCola.
            servicioPropio = new ThreadPoolExecutor(
                    cantidadHilos,
                    cantidadHilos,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(capacidadCola),
                    crearThreadFactory(),
                    crearPoliticaSaturacion());
        }
        return servicioPropio;
    }

    private ThreadFactory crearThreadFactory() {
        return new ThreadFactory() {
            // A new factory, and so a new counter starting at 0, is made for each pool.
            private int contador = 0;

            @Override
            public Thread newThread(Runnable runnable) {
                Thread hilo = new Thread(runnable,
                        "beldelor-tile-" + TileFactoryHttpRobusta.this.nombrePool + "-" + contador++);
                // Daemon threads do not keep the JVM alive after other threads end.
                hilo.setDaemon(true);
                hilo.setPriority(Thread.MIN_PRIORITY);
                return hilo;
            }
        };
    }

    private RejectedExecutionHandler crearPoliticaSaturacion() {
        return (tarea, executor) -> {
            // Con la cola llena se descarta la tarea más vieja y se conserva la más reciente.
            if (tarea == null || executor == null || executor.isShutdown()) {
                return;
            }
            // With 96 queued tasks, a new request removes the head (the oldest) and enqueues the
            // new one, so the queue holds the most recent requests.
            executor.getQueue().poll();
            executor.getQueue().offer(tarea);
        };
    }

    /**
     * The timeouts bound how long one tile request can block a pool thread; caching is turned off
     * for the connection.
     */
    protected void addCustomRequestProperties(URLConnection connection) {
        if (connection == null) {
            return;
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "image/png,image/*;q=0.9,*/*;q=0.5");
        connection.setRequestProperty("Connection", "keep-alive");
    }

    /**
     * Both counters report 0 before the first pool exists and after dispose.
     */
    public synchronized int getCantidadDescargasActivas() {
        return servicioPropio == null ? 0 : servicioPropio.getActiveCount();
    }

    public synchronized int getCantidadSolicitudesPendientes() {
        return servicioPropio == null ? 0 : servicioPropio.getQueue().size();
    }

    public int getCapacidadCola() {
        return capacidadCola;
    }

    @Override
    public synchronized void dispose() {
        // Solo se libera el pool propio.
        if (servicioPropio != null) {
            // Clearing the queue first means shutdown only lets downloads that are already running
            // finish.
            servicioPropio.getQueue().clear();
            servicioPropio.shutdown();
            servicioPropio = null;
        }
        super.dispose();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
