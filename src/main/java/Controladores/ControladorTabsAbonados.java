/*
 * Keeps a tabbed pane of event tables in step with the database: a fixed General tab that wraps
 * the given table, one SIN ASIGNAR tab, and one tab per active subscriber that has events. Each
 * extra tab gets a read-only table derived from General's structure. Rebuilds first gather purge
 * results and counts, on the calling thread or in a SwingWorker, and then replace the tabs on the
 * EDT. A tab's events load only when it becomes selected, through a background worker or, from
 * 10000 rows up, a paginated model. Two version counters drop stale async results, and the
 * `reconstruyendo` flag mutes the change listener during programmatic tab changes. Public methods
 * hop to the EDT and block until it finishes. Most of them need `inicializar` or
 * `inicializarSinConsulta` to run first.
 */
package Controladores;

import BaseDatos.ConexionSQLite;

import Modelo.Abonado;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelor;

import Servicios.ServicioAbonados;
import Servicios.ServicioEventos;
import Servicios.ServicioTabla;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

/**
 * All mutable fields below are read and written on the EDT. `pestanasPorComponente` holds the SIN
 * ASIGNAR tab and the materialized subscriber tabs but never General, so a lookup of General's
 * container always yields null.
 */
public class ControladorTabsAbonados {

    /**
     * GENERAL is also the fallback type when the selected component is not a known tab, for
     * example a pagination pseudo-tab.
     */
    public enum TipoVista {
        GENERAL,
        SIN_ASIGNAR,
        ABONADO
    }

    /** Callback liviano para análisis externos relacionados con la selección visible. */
    @FunctionalInterface
    public interface ListenerSeleccionEvento {
        void eventoSeleccionado(SeleccionEvento seleccion);
    }

    /** Notifica que el color de identificación de un abonado fue cambiado. */
    @FunctionalInterface
    public interface ListenerColorAbonado {
        void colorAbonadoCambiado(Abonado abonado);
    }

    /** Snapshot inmutable de la fila seleccionada en cualquier pestaña. */
    public static final class SeleccionEvento {
        private final int idEvento;
        private final TipoVista tipoVista;
        private final Long idAbonado;
        private final JTable tabla;
        /**
         * Comes from JTable.getSelectedRow, so with several rows selected it is the first selected
         * row in view order, not the row the operator touched last.
         */
        private final int filaVista;
        private final int filaModelo;
        private final int cantidadFilasSeleccionadas;

        /**
         * Only the controller builds snapshots. A negative selected-row count is clamped to 0, so
         * callers can compare the count against 1 without checking its sign.
         */
        private SeleccionEvento(int idEvento, TipoVista tipoVista, Long idAbonado,
                                JTable tabla, int filaVista, int filaModelo,
                                int cantidadFilasSeleccionadas) {
            this.idEvento = idEvento;
            this.tipoVista = tipoVista;
            this.idAbonado = idAbonado;
            this.tabla = tabla;
            this.filaVista = filaVista;
            this.filaModelo = filaModelo;
            this.cantidadFilasSeleccionadas = Math.max(0, cantidadFilasSeleccionadas);
        }

        /** ID del evento seleccionado. */
        public int getIdEvento() {
            return idEvento;
        }

        /** Pestaña donde el operador seleccionó el evento. */
        public TipoVista getTipoVista() {
            return tipoVista;
        }

        /** Abonado solicitante cuando el evento proviene de una pestaña individual. */
        public Long getIdAbonado() {
            return idAbonado;
        }

        /** Tabla origen de la selección. */
        public JTable getTabla() {
            return tabla;
        }

        /** Fila seleccionada tal como la ve el usuario. */
        public int getFilaVista() {
            return filaVista;
        }

        /** Fila convertida al índice del modelo. */
        public int getFilaModelo() {
            return filaModelo;
        }

        /**
         * Cantidad total de filas seleccionadas en la tabla origen. Permite
         * informar una selección múltiple sin consultar tablas auxiliares.
         */
        public int getCantidadFilasSeleccionadas() {
            return cantidadFilasSeleccionadas;
        }

        public boolean esGeneral() {
            return tipoVista == TipoVista.GENERAL;
        }

        public boolean esSinAsignar() {
            return tipoVista == TipoVista.SIN_ASIGNAR;
        }

        public boolean esAbonado() {
            return tipoVista == TipoVista.ABONADO;
        }

        /**
         * Text for messages. A subscriber tab whose subscriber has no ID still gets a generic
         * label instead of "#null".
         */
        public String describirOrigen() {
            if (esGeneral()) {
                return "General";
            }
            if (esSinAsignar()) {
                return "SIN ASIGNAR";
            }
            return idAbonado == null
                    ? "Pestaña de abonado"
                    : "Pestaña del abonado #" + idAbonado;
        }
    }

    /** Cantidad de registros desde la que una pestaña usa un modelo paginado. */
    private static final long UMBRAL_FILAS_PAGINADO = 10000L;

    /** Cantidad de pestañas de abonado mostradas por página del catálogo. */
    private static final int ABONADOS_POR_PAGINA = 40;

    /**
     * Every active subscriber with events from the last rebuild, not only the tabs on screen.
     * Paging and search read from this list, and it returns to an immutable empty list whenever
     * the dynamic tabs are cleared.
     */
    private List<Abonado> catalogoAbonados = Collections.emptyList();
    /**
     * Event count per subscriber ID, taken from the rebuild data and updated one subscriber at a
     * time by mostrarPestanaAbonado and actualizarAbonadoAfectado.
     */
    private Map<Long, Integer> conteosCatalogo = Collections.emptyMap();
    /**
     * Index of the first visible subscriber of the current page. mostrarPaginaAbonadosEnEdt keeps
     * it a multiple of ABONADOS_POR_PAGINA and within range.
     */
    private int inicioPaginaAbonados;
    private boolean catalogoPaginado;
    /**
     * Empty panels used as clickable pseudo-tabs in paginated mode. Each is null while its tab is
     * not shown, and esControlPaginacion compares components against them by identity.
     */
    private JPanel pestanaBuscarAbonado;
    private JPanel pestanaPaginaAnterior;
    private JPanel pestanaPaginaSiguiente;
    /**
     * The last real data tab the operator was on. A click on a pagination pseudo-tab returns the
     * selection here before it acts.
     */
    private Component ultimaPestanaOperativa;

    private final JTabbedPane tabAbonados;
    private final JScrollPane contenedorGeneral;
    private final JTable tablaGeneral;
    private final ServicioAbonados servicioAbonados;
    private final ServicioEventos servicioEventos;
    private final ServicioTabla servicioTabla;

    /**
     * Only subscriber tabs that currently exist. On a paginated catalog, subscribers on other
     * pages have no entry here.
     */
    private final Map<Long, EstadoPestana> pestanasPorAbonado;
    private final Map<Component, EstadoPestana> pestanasPorComponente;
    /**
     * Subscribers whose tab the operator closed. The set survives rebuilds and paging and is
     * emptied only by the restore methods. mostrarPestanaAbonado removes single IDs.
     */
    private final Set<Long> abonadosOcultos;
    /**
     * Keyed by object identity, so each table has exactly one row-selection listener. The stored
     * listener is what allows it to be removed later.
     */
    private final Map<JTable, ListSelectionListener> listenersFilas;

    private EstadoPestana pestanaSinAsignar;
    private ListenerSeleccionEvento listenerSeleccionEvento;
    private ListenerColorAbonado listenerColorAbonado;
    private ChangeListener listenerSeleccion;
    private boolean inicializado;
    /**
     * While true, the tab change listener and notificarSeleccionActualEnEdt do nothing. Adding,
     * removing or selecting tabs in code therefore neither starts loads nor notifies listeners.
     */
    private boolean reconstruyendo;
    // Cada reconstrucción queda asociada a la versión vigente al pedirla; los
    // resultados de pedidos anteriores se descartan sin tocar la interfaz.
    private long versionRefrescoAsincrono;
    // Versión separada para las actualizaciones de títulos y colores, de modo que
    // no invaliden una reconstrucción completa en curso.
    private long versionMetadatosAsincrono;

    /**
     * Also false once cerrar has run, because it clears `inicializado`, so a worker finishing
     * after close never touches the tabs.
     */
    private boolean reconstruccionVigente(long versionSolicitud) {
        return inicializado && versionSolicitud == versionRefrescoAsincrono;
    }

    private boolean metadatosVigentes(long versionSolicitud) {
        return inicializado && versionSolicitud == versionMetadatosAsincrono;
    }

    /**
     * Creates its own service instances, so the tab data comes from whatever those default
     * services are bound to.
     */
    public ControladorTabsAbonados(JTabbedPane tabAbonados,
                                   JScrollPane contenedorGeneral,
                                   JTable tablaGeneral) {
        this(tabAbonados, contenedorGeneral, tablaGeneral,
                new ServicioAbonados(), new ServicioEventos(), new ServicioTabla());
    }

    /**
     * All six arguments are required, so later code never has to check them for null.
     */
    public ControladorTabsAbonados(JTabbedPane tabAbonados,
                                   JScrollPane contenedorGeneral,
                                   JTable tablaGeneral,
                                   ServicioAbonados servicioAbonados,
                                   ServicioEventos servicioEventos,
                                   ServicioTabla servicioTabla) {
        if (tabAbonados == null) {
            throw new IllegalArgumentException("TabAbonados no puede ser nulo.");
        }
        if (contenedorGeneral == null) {
            throw new IllegalArgumentException("El contenedor de la tabla General no puede ser nulo.");
        }
        if (tablaGeneral == null) {
            throw new IllegalArgumentException("La tabla General no puede ser nula.");
        }
        if (servicioAbonados == null || servicioEventos == null || servicioTabla == null) {
            throw new IllegalArgumentException("Los servicios del controlador no pueden ser nulos.");
        }

        this.tabAbonados = tabAbonados;
        this.contenedorGeneral = contenedorGeneral;
        this.tablaGeneral = tablaGeneral;
        this.servicioAbonados = servicioAbonados;
        this.servicioEventos = servicioEventos;
        this.servicioTabla = servicioTabla;
        this.pestanasPorAbonado = new LinkedHashMap<>();
        this.pestanasPorComponente = new LinkedHashMap<>();
        this.abonadosOcultos = new LinkedHashSet<>();
        // Insertion order is kept in both tab maps, so rebuilds and appearance syncs visit tabs in
        // the order they were added.
        this.listenersFilas = new IdentityHashMap<>();
    }

    /**
     * Inicializa la estructura usando el modelo actual de la tabla General. Los
     * eventos se cargan recién cuando la pestaña queda seleccionada.
     */
    public void inicializar() {
        // Blocks until the EDT finishes and runs inline when already on it. A second call does not
        // reinstall anything and only rebuilds the tabs from the database.
        ejecutarEnEdtYEsperar(() -> {
            inicializarEnEdt(true);
            return null;
        });
    }

    /**
     * Instala los listeners y la pestaña General sin leer la base ni cargar
     * abonados.
     */
    public void inicializarSinConsulta() {
        // Does nothing when the controller is already initialized. Otherwise it leaves only the
        // General tab until a later rebuild.
        ejecutarEnEdtYEsperar(() -> {
            inicializarEnEdt(false);
            return null;
        });
    }

    /**
     * Recibe cada cambio efectivo de fila seleccionada. Si ya hay una selección
     * válida, el listener se notifica en el mismo instante.
     */
    public void setListenerSeleccionEvento(ListenerSeleccionEvento listenerSeleccionEvento) {
        // Passing null removes the current listener. The immediate notification is skipped when no
        // row with a valid event ID is selected in the visible tab.
        ejecutarEnEdtYEsperar(() -> {
            this.listenerSeleccionEvento = listenerSeleccionEvento;
            notificarSeleccionActualEnEdt();
            return null;
        });
    }

    /** Registra un listener para reflejar inmediatamente los colores editados. */
    public void setListenerColorAbonado(ListenerColorAbonado listenerColorAbonado) {
        ejecutarEnEdtYEsperar(() -> {
            this.listenerColorAbonado = listenerColorAbonado;
            return null;
        });
    }

    /** Devuelve la fila seleccionada en la pestaña visible, si existe. */
    public SeleccionEvento obtenerSeleccionEventoActual() {
        return ejecutarEnEdtYEsperar(this::construirSeleccionActualEnEdt);
    }

    /**
     * Devuelve la selección sólo cuando hay exactamente una fila seleccionada;
     * con filas múltiples devuelve null.
     */
    public SeleccionEvento obtenerSeleccionUnicaActual() {
        // A table with no rows selected and a table with several both yield null. A single
        // selection yields the same snapshot as obtenerSeleccionEventoActual.
        return ejecutarEnEdtYEsperar(() -> {
            JTable tabla = obtenerTablaSeleccionadaEnEdt();
            if (tabla != null && tabla.getSelectedRowCount() == 1) {
                return construirSeleccionActualEnEdt();
            }
            return null;
        });
    }

    /** Reconstruye las pestañas desde la base. */
    public void reconstruirPestanasDesdeBase() {
        // Same as refrescarPestanasDesdeBase, but the count of removed subscribers is discarded.
        refrescarPestanasDesdeBase();
    }

    /**
     * Reconstruye las pestañas desde la base. Fuera del EDT la consulta se
     * prepara en el hilo llamador y sólo la aplicación visual pasa por el EDT.
     *
     * @return cantidad de abonados sin eventos retirados de la base activa.
     */
    public int refrescarPestanasDesdeBase() {
        // Desde el hilo de Swing la reconstrucción es sincrónica, para que el
        // código posterior encuentre las tablas ya reconstruidas.
        if (SwingUtilities.isEventDispatchThread()) {
            exigirInicializado();
            // Bumping the version makes any SwingWorker rebuild still in flight discard its result
            // when it finishes.
            versionRefrescoAsincrono += 1L;
            return reconstruirPestanasEnEdt();
        }

        // The version is read and incremented on the EDT, the only thread that changes it, and the
        // value comes back to this thread.
        long versionSolicitud = ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            return versionRefrescoAsincrono += 1L;
        });
        // The purge and the counting queries run on the calling thread, so the EDT is not blocked
        // while the database works.
        DatosReconstruccionPestanas datos = prepararReconstruccionDesdeBase();
        return ejecutarEnEdtYEsperar(() -> {
            // If another rebuild, an emptying, or cerrar ran while the data was being prepared,
            // this result is dropped and 0 is reported instead of the removed count.
            if (!reconstruccionVigente(versionSolicitud)) {
                System.out.println("[TabsAbonados][15DP] Resultado sincronico obsoleto descartado.");
                return 0;
            }
            return aplicarReconstruccionEnEdt(datos);
        });
    }

    /** Indica que este componente coopera con el refresco del Administrador HF32C. */
    public boolean soportaRefrescoAdministradorHF32C() {
        // Always returns true; the method has no other logic.
        return true;
    }

    /**
     * Reconstruye las pestañas usando depuración, conteos y colecciones
     * preparados en segundo plano. El trabajo sobre la base no se ejecuta en el
     * EDT; únicamente pestañas y modelos se tocan dentro de esa fase.
     */
    public void refrescarPestanasDesdeBaseAsincrono(Consumer<Integer> alCompletar,
                                                    Consumer<Throwable> alError) {
        // The version is reserved before the worker starts. exigirInicializado throws straight to
        // the caller here, and the callbacks are never called in that case.
        long versionSolicitud = ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            return versionRefrescoAsincrono += 1L;
        });

        new SwingWorker<DatosReconstruccionPestanas, Void>() {
            @Override
            protected DatosReconstruccionPestanas doInBackground() {
                return prepararReconstruccionDesdeBase();
            }

            @Override
            protected void done() {
                // done() runs on the EDT. The check happens both before and after get(), and get()
                // does not block because the background part has already finished.
                if (!reconstruccionVigente(versionSolicitud)) {
                    System.out.println("[TabsAbonados][15DP] Reconstruccion obsoleta descartada.");
                    return;
                }
                try {
                    DatosReconstruccionPestanas datos = get();
                    if (!reconstruccionVigente(versionSolicitud)) {
                        return;
                    }
                    long inicioAplicacion = System.nanoTime();
                    System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: empieza construcción visual en EDT.");
                    // Any exception thrown while applying the data, a RuntimeException included,
                    // reaches alError instead of escaping from done().
                    int retirados = aplicarReconstruccionEnEdt(datos);
                    System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: construcción visual completa; ms="
                            + ((System.nanoTime() - inicioAplicacion) / 1_000_000L));
                    if (alCompletar != null) {
                        alCompletar.accept(retirados);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    if (alError != null) {
                        alError.accept(ex);
                    }
                } catch (ExecutionException ex) {
                    // Unwraps the exception thrown by prepararReconstruccionDesdeBase so the
                    // callback sees the real cause. Both callbacks are optional, and with a null
                    // one nothing is reported.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    if (alError != null) {
                        alError.accept(causa);
                    }
                } catch (RuntimeException ex) {
                    if (alError != null) {
                        alError.accept(ex);
                    }
                }
            }
        }.execute();
    }

    /**
     * Actualiza alias, número y color de los abonados informados sin recalcular
     * conteos de eventos. La lectura se hace en una sola tarea en segundo plano.
     */
    public void actualizarMetadatosAbonadosAsincrono(Collection<Long> idsAbonados,
                                                    Runnable alCompletar,
                                                    Consumer<Throwable> alError) {
        // Null and non-positive IDs are dropped and duplicates merged. Input [5, null, 5, -1]
        // becomes {5}.
        Set<Long> ids = normalizarIdsAbonados(idsAbonados);
        // -1 marks an uninitialized controller. The method then returns without starting a worker
        // and without calling any callback.
        long versionSolicitud = ejecutarEnEdtYEsperar(() ->
            inicializado ? versionMetadatosAsincrono : -1L);
        if (versionSolicitud < 0L) {
            return;
        }
        if (ids.isEmpty()) {
            // With no usable IDs, completion is still delivered later on the EDT, and only if no
            // full rebuild bumped the metadata version in the meantime.
            SwingUtilities.invokeLater(() -> {
                if (metadatosVigentes(versionSolicitud) && alCompletar != null) {
                    alCompletar.run();
                }
            });
            return;
        }

        new SwingWorker<Map<Long, Abonado>, Void>() {
            @Override
            protected Map<Long, Abonado> doInBackground() {
                Map<Long, Abonado> resultado = new LinkedHashMap<>();
                // Reads all active subscribers in one query and keeps the requested ones. Its cost
                // does not depend on how many IDs were asked for.
                for (Abonado abonado : servicioAbonados.listarActivos()) {
                    if (abonado != null && abonado.getIdAbonado() != null
                            && ids.contains(abonado.getIdAbonado())) {
                        resultado.put(abonado.getIdAbonado(), abonado);
                    }
                }
                return resultado;
            }

            @Override
            protected void done() {
                // aplicarReconstruccionEnEdt and cerrar both bump `versionMetadatosAsincrono`, so
                // a rebuild that starts before this worker finishes makes the result obsolete.
                if (!metadatosVigentes(versionSolicitud)) {
                    System.out.println("[TabsAbonados][15DP] Metadatos obsoletos descartados.");
                    return;
                }
                try {
                    Map<Long, Abonado> actualizados = get();
                    if (!metadatosVigentes(versionSolicitud)) {
                        return;
                    }
                    // Only title, tooltip and color marker change. Event counts and loaded rows
                    // stay as they were. IDs without a materialized tab, or that are no longer
                    // active, are skipped.
                    for (Long idAbonado : ids) {
                        EstadoPestana estado = pestanasPorAbonado.get(idAbonado);
                        Abonado abonado = actualizados.get(idAbonado);
                        if (estado == null || abonado == null) {
                            continue;
                        }
                        estado.abonado = abonado;
                        actualizarTitulo(estado);
                        if (estado.indicadorColor != null) {
                            actualizarIndicadorColor(estado, estado.indicadorColor);
                        }
                    }
                    if (alCompletar != null) {
                        alCompletar.run();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    if (alError != null) {
                        alError.accept(ex);
                    }
                } catch (ExecutionException ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    if (alError != null) {
                        alError.accept(causa);
                    }
                } catch (RuntimeException ex) {
                    if (alError != null) {
                        alError.accept(ex);
                    }
                }
            }
        }.execute();
    }

    /** Reincorpora los abonados ocultos y reconstruye el índice visible. */
    public int restaurarPestanasOcultasYRefrescar() {
            // Synchronous, with the database work on the EDT. Emptying the hidden set before the
            // rebuild lets every subscriber with events get a tab again.
            return ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            versionRefrescoAsincrono += 1L;
            abonadosOcultos.clear();
            return reconstruirPestanasEnEdt();
        });
    }

    /**
     * Reincorpora los abonados ocultos y reconstruye las pestañas en segundo
     * plano, sin bloquear la interfaz durante la consulta.
     */
    public void restaurarPestanasOcultasYRefrescarAsincrono(Consumer<Integer> alCompletar,
                                                           Consumer<Throwable> alError) {
        // The hidden set is emptied at once. The version bump and the database work then happen in
        // refrescarPestanasDesdeBaseAsincrono.
        ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            abonadosOcultos.clear();
            return null;
        });
        refrescarPestanasDesdeBaseAsincrono(alCompletar, alError);
    }

    /** Limpia todas las pestañas operativas de la sesión y deja activa la vista General. */
    public void vaciarPestanasVisualmente() {
        ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            versionRefrescoAsincrono += 1L;
            // Empty data still creates a SIN ASIGNAR tab with a count of 0. The purge count that
            // comes back is ignored.
            aplicarReconstruccionEnEdt(DatosReconstruccionPestanas.vacio());
            tabAbonados.setSelectedComponent(contenedorGeneral);
            return null;
        });
    }

    /**
     * Reconstruye las pestañas tras un cambio en la vista General, si el
     * controlador ya fue inicializado.
     */
    public void actualizarDespuesDeCambioGeneral() {
        // Unlike most public methods it does nothing before initialization instead of throwing.
        // Once initialized it runs a full synchronous rebuild.
        ejecutarEnEdtYEsperar(() -> {
            if (!inicializado) {
                return null;
            }
            versionRefrescoAsincrono += 1L;
            reconstruirPestanasEnEdt();
            return null;
        });
    }

    /** Actualiza únicamente las pestañas afectadas y la pestaña SIN ASIGNAR. */
    public void actualizarPestanasAfectadas(Collection<Long> idsAbonados) {
        ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            Set<Long> ids = normalizarIdsAbonados(idsAbonados);
            // Counts for all active subscribers are fetched once and reused for every ID. The
            // whole update, queries included, runs synchronously on the EDT.
            Map<Long, Integer> conteos = servicioEventos.contarEventosPorAbonadosActivos();

            for (Long idAbonado : ids) {
                actualizarAbonadoAfectado(idAbonado, conteos);
            }

            // SIN ASIGNAR is recounted and invalidated on every call. Then, if the selected tab
            // was invalidated by this call, its load starts again.
            actualizarSinAsignarEnEdt();
            cargarPestanaSeleccionadaEnEdt();
            return null;
        });
    }

    /** Atajo para operaciones que afectan sólo un abonado. */
    public void actualizarPestanaAbonado(long idAbonado) {
        actualizarPestanasAfectadas(Collections.singletonList(idAbonado));
    }

    /** Actualiza desde una operación del sistema la pestaña SIN ASIGNAR y su vista si corresponde. */
    public void actualizarVistaSinAsignar() {
        ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            actualizarSinAsignarEnEdt();
            cargarPestanaSeleccionadaEnEdt();
            return null;
        });
    }

    /**
     * Propaga la estructura actual de la tabla General a todas las pestañas
     * construidas sin reconstruirlas. Se usa cuando el operador ajusta anchos,
     * columnas o alineación y debe conservarse el mismo formato.
     */
    public void sincronizarAparienciaConGeneral() {
        // Only the extra tabs receive General's column layout. Their rows are kept, and the call
        // does nothing before initialization.
        ejecutarEnEdtYEsperar(() -> {
            if (!inicializado) {
                return null;
            }
            for (EstadoPestana estado : pestanasPorComponente.values()) {
                servicioTabla.sincronizarEstructuraVisual(tablaGeneral, estado.tabla);
            }
            tabAbonados.revalidate();
            tabAbonados.repaint();
            return null;
        });
    }

    /** Vuelve a consultar la pestaña activa utilizando la estructura vigente de General. */
    public void recargarPestanaSeleccionada() {
        ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            EstadoPestana estado = obtenerEstadoSeleccionado();
            if (estado != null) {
                // The reload is forced even for a tab that is already loaded. With General or a
                // pagination pseudo-tab selected there is no state, and nothing happens.
                invalidarCarga(estado);
                iniciarCargaDiferida(estado);
            }
            return null;
        });
    }

    /** Oculta una pestaña y recuerda que ese abonado no debe reaparecer. */
    public boolean ocultarPestanaAbonado(long idAbonado) {
        return ejecutarEnEdtYEsperar(() -> {
            exigirIdAbonado(idAbonado);
            exigirInicializado();

            // The ID is marked hidden even when it has no tab, for example when it is on another
            // page. It then stays out of later rebuilds, and the method returns false.
            EstadoPestana estado = pestanasPorAbonado.remove(idAbonado);
            abonadosOcultos.add(idAbonado);
            if (estado == null) {
                return false;
            }

            invalidarCarga(estado);
            desinstalarListenerSeleccionFila(estado.tabla);
            pestanasPorComponente.remove(estado.contenedor);
            tabAbonados.remove(estado.contenedor);
            // In paginated mode the page is redrawn, so the next subscriber fills the gap. Because
            // that redraw replaces every subscriber tab, General is selected afterwards.
            if (catalogoPaginado) {
                mostrarPaginaAbonadosEnEdt(inicioPaginaAbonados);
                tabAbonados.setSelectedComponent(contenedorGeneral);
            }
            notificarSeleccionActualEnEdt();
            return true;
        });
    }

    /** Restaura la pestaña de un abonado ocultado. */
    public boolean mostrarPestanaAbonado(long idAbonado) {
        return ejecutarEnEdtYEsperar(() -> {
            exigirIdAbonado(idAbonado);
            exigirInicializado();

            if (pestanasPorAbonado.containsKey(idAbonado)) {
                return false;
            }

            // Reads the subscriber and its count from the database. Inactive subscribers and
            // subscribers without events get no tab and stay hidden.
            Abonado abonado = servicioAbonados.obtenerPorId(idAbonado);
            int cantidad = servicioAbonados.contarEventosPorAbonado(idAbonado);
            if (abonado == null || !abonado.isActivo() || cantidad <= 0) {
                return false;
            }

            abonadosOcultos.remove(idAbonado);
            // In paginated mode the subscriber joins the catalog if it is not there yet, and the
            // view jumps to the page that holds it. In plain mode the tab is added at the end of
            // the pane.
            if (catalogoPaginado) {
                conteosCatalogo.put(idAbonado, cantidad);
                if (posicionVisibleAbonado(idAbonado) < 0) {
                    catalogoAbonados.add(abonado);
                }
                return seleccionarAbonadoEnCatalogoEnEdt(idAbonado);
            }
            EstadoPestana estado = crearPestanaAbonado(abonado, cantidad);
            agregarPestanaAbonado(estado);
            return true;
        });
    }

    /** Selecciona una pestaña existente y dispara su carga cuando todavía no fue poblada. */
    public boolean seleccionarAbonado(long idAbonado) {
        return ejecutarEnEdtYEsperar(() -> {
            exigirIdAbonado(idAbonado);
            exigirInicializado();

            EstadoPestana estado = pestanasPorAbonado.get(idAbonado);
            // A subscriber on another page has no tab yet. Switching to its page creates the tab,
            // and the lookup is repeated afterwards.
            if (estado == null && catalogoPaginado) {
                if (!seleccionarAbonadoEnCatalogoEnEdt(idAbonado)) {
                    return false;
                }
                estado = pestanasPorAbonado.get(idAbonado);
            }
            if (estado == null) {
                return false;
            }

            // When a change listener is active, selecting the tab already starts the load. The
            // explicit call covers the case where the tab was already selected and no change event
            // fires.
            tabAbonados.setSelectedComponent(estado.contenedor);
            cargarPestanaSeleccionadaEnEdt();
            return true;
        });
    }

    /** Selecciona la pestaña de eventos sin abonado. */
    public void seleccionarSinAsignar() {
        ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            if (pestanaSinAsignar != null) {
                tabAbonados.setSelectedComponent(pestanaSinAsignar.contenedor);
                cargarPestanaSeleccionadaEnEdt();
            }
            return null;
        });
    }

    /** Selecciona la pestaña General. */
    public void seleccionarGeneral() {
        ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            tabAbonados.setSelectedComponent(contenedorGeneral);
            return null;
        });
    }

    /** Retorna la tabla de la pestaña actualmente seleccionada. */
    public JTable obtenerTablaSeleccionada() {
        // Needs no initialization. An unknown selected component gives null.
        return ejecutarEnEdtYEsperar(() -> {
            Component seleccionado = tabAbonados.getSelectedComponent();
            if (seleccionado == contenedorGeneral) {
                return tablaGeneral;
            }

            EstadoPestana estado = pestanasPorComponente.get(seleccionado);
            return estado == null ? null : estado.tabla;
        });
    }

    /** Retorna la tabla asociada a un abonado, o null si su pestaña no existe. */
    public JTable obtenerTablaAbonado(long idAbonado) {
        return ejecutarEnEdtYEsperar(() -> {
            EstadoPestana estado = pestanasPorAbonado.get(idAbonado);
            return estado == null ? null : estado.tabla;
        });
    }

    /** Retorna la tabla SIN ASIGNAR. */
    public JTable obtenerTablaSinAsignar() {
        return ejecutarEnEdtYEsperar(() ->
                pestanaSinAsignar == null ? null : pestanaSinAsignar.tabla);
    }

    /**
     * Selecciona la pestaña General sin disparar cargas diferidas y devuelve su tabla.
     * Puede invocarse desde cualquier hilo porque la activación se ejecuta en el EDT.
     */
    public JTable prepararTablaGeneralParaConsulta() {
        return ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            // Because of the `reconstruyendo` flag, selecting General here neither starts a lazy
            // load nor notifies the selection listener.
            seleccionarComponenteSinCargaDiferida(contenedorGeneral);
            return tablaGeneral;
        });
    }

    /** Garantiza que SIN ASIGNAR haya sido cargada antes de consumirla. */
    public JTable prepararTablaSinAsignarParaConsulta() {
        return ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            if (pestanaSinAsignar == null) {
                return null;
            }

            // Loading replaces the table's rows. The selection is therefore saved by event ID
            // before the synchronous load and put back afterwards.
            SeleccionFilasAnterior seleccionAnterior = capturarSeleccionFilas(pestanaSinAsignar.tabla);
            seleccionarComponenteSinCargaDiferida(pestanaSinAsignar.contenedor);
            JTable tabla = cargarEstadoParaConsultaEnEdt(pestanaSinAsignar);
            restaurarSeleccionFilas(tabla, seleccionAnterior);
            return tabla;
        });
    }

    /** Garantiza que la pestaña del abonado pedido esté materializada y poblada. */
    public JTable prepararTablaAbonadoParaConsulta(long idAbonado) {
        return ejecutarEnEdtYEsperar(() -> {
            exigirIdAbonado(idAbonado);
            exigirInicializado();

            EstadoPestana estado = pestanasPorAbonado.get(idAbonado);
            if (estado == null) {
                // This nested call runs inline because the code is already on the EDT. A hidden
                // subscriber with events becomes visible again. If the subscriber is missing,
                // inactive or without events, null is returned.
                if (!mostrarPestanaAbonado(idAbonado)) {
                    return null;
                }
                estado = pestanasPorAbonado.get(idAbonado);
            }
            if (estado == null) {
                return null;
            }

            SeleccionFilasAnterior seleccionAnterior = capturarSeleccionFilas(estado.tabla);
            seleccionarComponenteSinCargaDiferida(estado.contenedor);
            JTable tabla = cargarEstadoParaConsultaEnEdt(estado);
            restaurarSeleccionFilas(tabla, seleccionAnterior);
            return tabla;
        });
    }

    /** Garantiza que la pestaña seleccionada actualmente esté disponible para consultas dirigidas. */
    public JTable prepararTablaSeleccionadaParaConsulta() {
        // Unlike the two methods above it keeps the current tab selected. A pagination pseudo-tab
        // gives null.
        return ejecutarEnEdtYEsperar(() -> {
            exigirInicializado();
            Component seleccionado = tabAbonados.getSelectedComponent();
            if (seleccionado == contenedorGeneral) {
                return tablaGeneral;
            }

            EstadoPestana estado = pestanasPorComponente.get(seleccionado);
            if (estado == null) {
                return null;
            }

            SeleccionFilasAnterior seleccionAnterior = capturarSeleccionFilas(estado.tabla);
            JTable tabla = cargarEstadoParaConsultaEnEdt(estado);
            restaurarSeleccionFilas(tabla, seleccionAnterior);
            return tabla;
        });
    }

    public TipoVista obtenerTipoVistaSeleccionada() {
        return ejecutarEnEdtYEsperar(() -> {
            Component seleccionado = tabAbonados.getSelectedComponent();
            if (seleccionado == contenedorGeneral) {
                return TipoVista.GENERAL;
            }
            EstadoPestana estado = pestanasPorComponente.get(seleccionado);
            return estado == null ? TipoVista.GENERAL : estado.tipo;
        });
    }

    public Abonado obtenerAbonadoSeleccionado() {
        return ejecutarEnEdtYEsperar(() -> {
            EstadoPestana estado = obtenerEstadoSeleccionado();
            return estado == null || estado.tipo != TipoVista.ABONADO ? null : estado.abonado;
        });
    }

    /**
     * Subscriber titles lose their trailing count. For example, "123 - Casa (57)" becomes "123 -
     * Casa". An unknown component reads as "General".
     */
    public String obtenerDescripcionVistaSeleccionada() {
        return ejecutarEnEdtYEsperar(() -> {
            Component seleccionado = tabAbonados.getSelectedComponent();
            if (seleccionado == contenedorGeneral) {
                return "General";
            }

            EstadoPestana estado = pestanasPorComponente.get(seleccionado);
            if (estado == null) {
                return "General";
            }
            return estado.tipo == TipoVista.SIN_ASIGNAR
                    ? "SIN ASIGNAR"
                    : construirTitulo(estado).replaceFirst("\\s*\\(\\d+\\)$", "");
        });
    }

    public Long obtenerIdAbonadoSeleccionado() {
        return ejecutarEnEdtYEsperar(() -> {
            EstadoPestana estado = obtenerEstadoSeleccionado();
            return estado == null ? null : estado.idAbonado();
        });
    }

    /**
     * Uses the first selected row. Tables whose model is not ModeloTablaEventosBeldelor give null.
     */
    public Integer obtenerIdEventoSeleccionado() {
        return ejecutarEnEdtYEsperar(() -> {
            JTable tabla = obtenerTablaSeleccionadaEnEdt();
            if (tabla == null || tabla.getSelectedRow() < 0) {
                return null;
            }
            int filaModelo = tabla.convertRowIndexToModel(tabla.getSelectedRow());
            if (!(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
                return null;
            }
            return ((ModeloTablaEventosBeldelor) tabla.getModel()).obtenerIdEventoEnFilaModelo(filaModelo);
        });
    }

    public boolean estaCargadaPestanaAbonado(long idAbonado) {
        return ejecutarEnEdtYEsperar(() -> {
            EstadoPestana estado = pestanasPorAbonado.get(idAbonado);
            return estado != null && estado.cargada;
        });
    }

    public boolean estaCargadaVistaSinAsignar() {
        return ejecutarEnEdtYEsperar(() -> pestanaSinAsignar != null && pestanaSinAsignar.cargada);
    }

    /**
     * Espera a que termine la carga diferida de la pestaña actualmente visible.
     * Debe invocarse desde un hilo de trabajo, nunca desde el Event Dispatch Thread.
     */
    public boolean esperarCargaSeleccionada(long timeoutMilisegundos) {
        // The load finishes in a SwingWorker's done() on the EDT, so waiting on the EDT could
        // never be released.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("No se puede esperar una carga desde el hilo de Swing.");
        }
        if (timeoutMilisegundos <= 0L) {
            throw new IllegalArgumentException("El tiempo de espera debe ser mayor que cero.");
        }

        // General, a pagination pseudo-tab, and a tab with no state all count as ready at once.
        EstadoPestana estado = ejecutarEnEdtYEsperar(this::obtenerEstadoSeleccionado);
        if (estado == null) {
            return true;
        }

        CountDownLatch espera = estado.esperaCarga;
        if (estado.cargada) {
            return true;
        }
        // A tab that is not loaded and has no latch never started a load, so there is nothing to
        // wait for.
        if (espera == null) {
            return false;
        }

        try {
            // cancelarCarga also releases the latch. The method therefore returns `cargada`, which
            // is false when the wait ended because of an invalidation and not a finished load.
            boolean terminada = espera.await(timeoutMilisegundos, TimeUnit.MILLISECONDS);
            if (!terminada) {
                return false;
            }
            // A load that failed is turned into an exception for the waiting caller and not into a
            // plain false.
            if (estado.errorCarga != null) {
                throw new RuntimeException("La carga de la pestaña seleccionada falló.", estado.errorCarga);
            }
            return estado.cargada;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("La espera de la carga fue interrumpida.", e);
        }
    }

    /** Libera listeners y componentes dinámicos sin eliminar la pestaña General. */
    public void cerrar() {
        ejecutarEnEdtYEsperar(() -> {
            // Bumping both versions makes every worker still running throw its result away. After
            // this, public methods that call exigirInicializado throw.
            versionRefrescoAsincrono += 1L;
            versionMetadatosAsincrono += 1L;
            inicializado = false;
            if (listenerSeleccion != null) {
                tabAbonados.removeChangeListener(listenerSeleccion);
                listenerSeleccion = null;
            }

            // The flag stays set while the tabs are removed and General is reselected, so no
            // selection events reach listeners during the teardown.
            reconstruyendo = true;
            try {
                quitarPestanasDinamicas();
                asegurarPestanaGeneral();
                tabAbonados.setSelectedComponent(contenedorGeneral);
                actualizarTituloGeneral();
            } finally {
                reconstruyendo = false;
            }

            // The other tables already lost their listeners in quitarPestanasDinamicas. The
            // selection listener is dropped, but the color listener stays registered.
            desinstalarListenerSeleccionFila(tablaGeneral);
            listenersFilas.clear();
            listenerSeleccionEvento = null;
             inicializado = false;
             return null;
        });
    }

    private void inicializarEnEdt(boolean reconstruirDesdeBase) {
        // A second initialization never installs listeners again. It only rebuilds when the caller
        // asked for database data.
        if (inicializado) {
            if (reconstruirDesdeBase) {
                reconstruirPestanasEnEdt();
            }
            return;
        }

        asegurarPestanaGeneral();
        instalarListenerSeleccionFila(tablaGeneral);

        // Scroll layout keeps all tabs on one row, however many subscribers a page shows.
        tabAbonados.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        listenerSeleccion = evento -> {
            if (reconstruyendo) {
                return;
            }
            Component actual = tabAbonados.getSelectedComponent();
            // Compared by identity with the pseudo-tab panels. Real data tabs fall through to the
            // lazy load below.
            if (catalogoPaginado && esControlPaginacion(actual)) {
                // Las pestañas de búsqueda y paginación son acciones, no vistas de
                // información. Se procesan fuera del evento original para evitar un
                // cuadro reentrante.
                SwingUtilities.invokeLater(() -> procesarControlPaginacionEnEdt(actual));
                return;
            }
            // Only real tabs are stored, so a later pseudo-tab click can return to this component.
            ultimaPestanaOperativa = actual;
            cargarPestanaSeleccionadaEnEdt();
            notificarSeleccionActualEnEdt();
        };
        tabAbonados.addChangeListener(listenerSeleccion);

        // Set before the rebuild because aplicarReconstruccionEnEdt starts with
        // exigirInicializado.
        inicializado = true;
        if (reconstruirDesdeBase) {
            reconstruirPestanasEnEdt();
        }
    }

    /**
     * Runs the database queries and the tab rebuild one after the other on the current thread.
     */
    private int reconstruirPestanasEnEdt() {
        return aplicarReconstruccionEnEdt(prepararReconstruccionDesdeBase());
    }

    /**
     * Touches no Swing component, so it can run on a worker thread. When
     * ConexionSQLite.isModoConsultaHistoricaForense() is true the purge is skipped and 0 is
     * reported as removed.
     */
    private DatosReconstruccionPestanas prepararReconstruccionDesdeBase() {
        long inicioDepuracion = System.nanoTime();
        System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: comienza depuración.");
        int abonadosRetirados = ConexionSQLite.isModoConsultaHistoricaForense()
                ? 0 : servicioAbonados.retirarAbonadosSinEventos();
        System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: depuración terminada; retirados="
                + abonadosRetirados + "; ms=" + ((System.nanoTime() - inicioDepuracion) / 1_000_000L));
        long paso = System.nanoTime();
        System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: comienza listado de activos.");
        List<Abonado> abonados = servicioAbonados.listarActivos();
        System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: activos=" + abonados.size()
                + "; ms=" + ((System.nanoTime() - paso) / 1_000_000L));
        paso = System.nanoTime();
        System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: comienza conteo de relaciones.");
        // One grouped count for all active subscribers. A subscriber missing from this map is
        // treated as having 0 events.
        Map<Long, Integer> conteos = servicioEventos.contarEventosPorAbonadosActivos();
        System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: conteos=" + conteos.size()
                + "; ms=" + ((System.nanoTime() - paso) / 1_000_000L));
        paso = System.nanoTime();
        System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: comienza conteo SIN ASIGNAR.");
        int sinAsignar = servicioEventos.contarEventosSinAsignar();
        System.out.println("[ArranqueDiagnostico][15DB] ABONADOS: SIN ASIGNAR="
                + sinAsignar + "; ms=" + ((System.nanoTime() - paso) / 1_000_000L));
        // The holder copies the list and the map and clamps negative counts to 0.
        return new DatosReconstruccionPestanas(abonadosRetirados, abonados, conteos, sinAsignar);
    }

    private int aplicarReconstruccionEnEdt(DatosReconstruccionPestanas datos) {
        // Called from another thread it re-enters itself through the EDT helper, so the tabs are
        // only ever changed on the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            return ejecutarEnEdtYEsperar(() -> aplicarReconstruccionEnEdt(datos));
        }
        exigirInicializado();
        DatosReconstruccionPestanas seguros = datos == null
                ? DatosReconstruccionPestanas.vacio() : datos;
        // Every tab state is recreated below, so a pending metadata update would point at
        // discarded objects. The bump makes it obsolete.
        versionMetadatosAsincrono += 1L;
        // The selection is captured by tab type and subscriber ID before the tabs are removed,
        // because the containers are replaced.
        SeleccionAnterior seleccionAnterior = capturarSeleccionActual();

        // While tabs are removed and added, Swing moves the selection around. The flag keeps each
        // of those moves from starting a load or a notification.
        reconstruyendo = true;
        try {
            quitarPestanasDinamicas();
            asegurarPestanaGeneral();
            pestanaSinAsignar = crearPestanaSinAsignar(seguros.cantidadSinAsignar);
            agregarPestanaSinAsignar(pestanaSinAsignar);

            // Entries with a null subscriber or ID, and subscribers whose count is missing or
            // zero, are dropped. With counts {1:5, 2:0}, subscribers 2 and 3 are left out and only
            // 1 stays.
            List<Abonado> disponibles = new ArrayList<>();
            for (Abonado abonado : seguros.abonados) {
                if (abonado == null || abonado.getIdAbonado() == null) {
                    continue;
                }
                if (seguros.conteos.getOrDefault(abonado.getIdAbonado(), 0) > 0) {
                    disponibles.add(abonado);
                }
            }
            catalogoAbonados = disponibles;
            conteosCatalogo = new LinkedHashMap<>(seguros.conteos);
            // Depends on the filtered list, hidden subscribers included. With 41 subscribers the
            // catalog is paginated.
            catalogoPaginado = disponibles.size() > ABONADOS_POR_PAGINA;
            inicioPaginaAbonados = 0;
            if (catalogoPaginado) {
                // Reopens the page of the subscriber that was selected. Visible position 85 gives
                // (85 / 40) * 40 = 80, the third page.
                if (seleccionAnterior != null && seleccionAnterior.idAbonado != null) {
                    int posicion = posicionVisibleAbonado(seleccionAnterior.idAbonado);
                    if (posicion >= 0) {
                        inicioPaginaAbonados = (posicion / ABONADOS_POR_PAGINA) * ABONADOS_POR_PAGINA;
                    }
                }
                mostrarPaginaAbonadosEnEdt(inicioPaginaAbonados);
            } else {
                // In plain mode hidden subscribers are skipped here. In paginated mode
                // listarAbonadosVisibles drops them.
                for (Abonado abonado : disponibles) {
                    if (abonadosOcultos.contains(abonado.getIdAbonado())) {
                        continue;
                    }
                    EstadoPestana estado = crearPestanaAbonado(abonado,
                            seguros.conteos.getOrDefault(abonado.getIdAbonado(), 0));
                    agregarPestanaAbonado(estado);
                }
            }
            actualizarTituloGeneral();

            // A subscriber that lost its tab, and a subscriber now on another page, both fall back
            // to General.
            restaurarSeleccion(seleccionAnterior);
            ultimaPestanaOperativa = tabAbonados.getSelectedComponent();
            sincronizarTodasLasTablasEnEdt();
            System.out.println("[ArranquePestanas][15DC] abonadosTotal=" + disponibles.size()
                    + " | pestañasMaterializadas=" + pestanasPorAbonado.size()
                    + " | paginacion=" + catalogoPaginado);
        } finally {
            reconstruyendo = false;
        }

        // Runs after the flag is cleared, because the listener ignored every selection change made
        // during the rebuild.
        cargarPestanaSeleccionadaEnEdt();
        notificarSeleccionActualEnEdt();
        // Purge count from the preparation step. It is 0 for empty data and for the historical
        // query mode.
        return seguros.abonadosRetirados;
    }


    // ----------------------------------------------------------
    // PAGINACIÓN Y BÚSQUEDA DE PESTAÑAS DE ABONADOS
    // ----------------------------------------------------------
    private List<Abonado> listarAbonadosVisibles() {
        // Catalog order with hidden subscribers and zero counts removed. Paging and search work on
        // this list, so positions refer to it and not to `catalogoAbonados`.
        List<Abonado> visibles = new ArrayList<>();
        for (Abonado abonado : catalogoAbonados) {
            if (abonado == null || abonado.getIdAbonado() == null
                    || abonadosOcultos.contains(abonado.getIdAbonado())) {
                continue;
            }
            if (conteosCatalogo.getOrDefault(abonado.getIdAbonado(), 0) > 0) {
                visibles.add(abonado);
            }
        }
        return visibles;
    }

    /**
     * Uses the same filter as listarAbonadosVisibles, so the result indexes that list. With
     * catalog [A, hidden B, C], C is at position 1. A hidden, absent or zero-count ID gives -1.
     */
    private int posicionVisibleAbonado(long idAbonado) {
        int posicion = 0;
        for (Abonado abonado : catalogoAbonados) {
            if (abonado == null || abonado.getIdAbonado() == null
                    || abonadosOcultos.contains(abonado.getIdAbonado())) {
                continue;
            }
            if (conteosCatalogo.getOrDefault(abonado.getIdAbonado(), 0) <= 0) {
                continue;
            }
            if (abonado.getIdAbonado() == idAbonado) {
                return posicion;
            }
            posicion++;
        }
        return -1;
    }

    private boolean esControlPaginacion(Component seleccionado) {
        return seleccionado != null && (seleccionado == pestanaBuscarAbonado
                || seleccionado == pestanaPaginaAnterior
                || seleccionado == pestanaPaginaSiguiente);
    }

    /**
     * A control is removed only if it is still in the pane. All three references are nulled either
     * way.
     */
    private void retirarControlesPaginacionEnEdt() {
        JPanel[] controles = {pestanaBuscarAbonado, pestanaPaginaAnterior, pestanaPaginaSiguiente};
        for (JPanel control : controles) {
            if (control != null && tabAbonados.indexOfComponent(control) >= 0) {
                tabAbonados.remove(control);
            }
        }
        pestanaBuscarAbonado = null;
        pestanaPaginaAnterior = null;
        pestanaPaginaSiguiente = null;
    }

    /**
     * Removes subscriber tabs and pagination controls but keeps General, SIN ASIGNAR and the
     * catalog, so a new page can be drawn from the same data.
     */
    private void quitarSoloPestanasAbonadosEnEdt() {
        for (EstadoPestana estado : new ArrayList<>(pestanasPorAbonado.values())) {
            invalidarCarga(estado);
            desinstalarListenerSeleccionFila(estado.tabla);
            pestanasPorComponente.remove(estado.contenedor);
            tabAbonados.remove(estado.contenedor);
        }
        pestanasPorAbonado.clear();
        retirarControlesPaginacionEnEdt();
    }

    private void mostrarPaginaAbonadosEnEdt(int inicioSolicitado) {
        List<Abonado> disponibles = listarAbonadosVisibles();
        int total = disponibles.size();
        // Start of the last page. With 95 visible subscribers it is (94 / 40) * 40 = 80, so a
        // request for 120 is clamped to 80 and a request for -40 to 0.
        int ultimoInicio = total <= 0 ? 0 : ((total - 1) / ABONADOS_POR_PAGINA) * ABONADOS_POR_PAGINA;
        int inicio = Math.max(0, Math.min(inicioSolicitado, ultimoInicio));
        inicioPaginaAbonados = inicio;

        // Every existing subscriber tab is dropped, loaded or not. Coming back to a page recreates
        // its tabs unloaded.
        quitarSoloPestanasAbonadosEnEdt();

        // Controls are added before the subscriber tabs, so the tab order is search, previous,
        // next, then the page's subscribers.
        if (catalogoPaginado) {
            pestanaBuscarAbonado = new JPanel();
            tabAbonados.addTab("BUSCAR ABONADO...", null, pestanaBuscarAbonado,
                    "Buscar por ID, número o alias entre " + total + " abonados");
            if (inicio > 0) {
                pestanaPaginaAnterior = new JPanel();
                tabAbonados.addTab("◀ ANTERIORES", null, pestanaPaginaAnterior,
                        "Mostrar abonados anteriores");
            }
        }

        // With inicio 40 and 95 subscribers, fin is 80. The next tab's tooltip then reads "81 al
        // 95", because min(95, 120) is 95.
        int fin = Math.min(total, inicio + ABONADOS_POR_PAGINA);
        if (catalogoPaginado && fin < total) {
            pestanaPaginaSiguiente = new JPanel();
            tabAbonados.addTab("SIGUIENTES ▶", null, pestanaPaginaSiguiente,
                    "Mostrar abonados " + (fin + 1) + " al "
                            + Math.min(total, fin + ABONADOS_POR_PAGINA));
        }

        for (int pos = inicio; pos < fin; pos++) {
            Abonado abonado = disponibles.get(pos);
            EstadoPestana estado = crearPestanaAbonado(abonado,
                    conteosCatalogo.getOrDefault(abonado.getIdAbonado(), 0));
            agregarPestanaAbonado(estado);
        }
        System.out.println("[ArranquePestanas][15DC] catálogo=" + total
                + " | visibles=" + (fin - inicio)
                + " | rango=" + (inicio + 1) + "-" + fin);
    }

    /**
     * Runs later through invokeLater. A control that is no longer selected is ignored, because
     * another change may have happened in between.
     */
    private void procesarControlPaginacionEnEdt(Component control) {
        if (!inicializado || !catalogoPaginado || !esControlPaginacion(control)) {
            return;
        }
        if (tabAbonados.getSelectedComponent() != control) {
            return;
        }

        Component anterior = ultimaPestanaOperativa;
        boolean previo = reconstruyendo;
        // Saves the previous flag value, because this can run while another operation already set
        // it.
        reconstruyendo = true;
        try {
            // Se devuelve la selección a la última pestaña real antes de mostrar
            // el cuadro o cambiar de página.
            tabAbonados.setSelectedComponent(anterior != null
                    && tabAbonados.indexOfComponent(anterior) >= 0
                    ? anterior : contenedorGeneral);
            if (control == pestanaPaginaAnterior || control == pestanaPaginaSiguiente) {
                int desplazamiento = control == pestanaPaginaAnterior
                        ? -ABONADOS_POR_PAGINA : ABONADOS_POR_PAGINA;
                mostrarPaginaAbonadosEnEdt(inicioPaginaAbonados + desplazamiento);
                // General is selected after paging, because the previously selected subscriber tab
                // may have been removed with the old page.
                tabAbonados.setSelectedComponent(contenedorGeneral);
            } else if (control == pestanaBuscarAbonado) {
                buscarAbonadoEnCatalogoEnEdt();
            }
        } finally {
            reconstruyendo = previo;
        }
        // Load and notification happen after the flag is restored, because the listener ignored
        // the selection changes above.
        ultimaPestanaOperativa = tabAbonados.getSelectedComponent();
        cargarPestanaSeleccionadaEnEdt();
        notificarSeleccionActualEnEdt();
    }

    private void buscarAbonadoEnCatalogoEnEdt() {
        // A modal dialog on the EDT. It is reached only after the invokeLater hop from the change
        // listener.
        String criterio = JOptionPane.showInputDialog(tabAbonados,
                "Ingrese ID, número o alias del abonado:", "Buscar abonado",
                JOptionPane.QUESTION_MESSAGE);
        if (criterio == null || criterio.trim().isEmpty()) {
            return;
        }
        String buscado = criterio.trim();
        List<Abonado> coincidencias = new ArrayList<>();
        for (Abonado a : listarAbonadosVisibles()) {
            String id = String.valueOf(a.getIdAbonado());
            String numero = safe(a.getNumeroMostrado());
            String alias = safe(a.getAlias());
            // The ID must match exactly, while number and alias match as case-insensitive
            // substrings using the ROOT locale. "12" matches ID 12 and also number "A120".
            if (id.equals(buscado)
                    || numero.toLowerCase(java.util.Locale.ROOT).contains(buscado.toLowerCase(java.util.Locale.ROOT))
                    || alias.toLowerCase(java.util.Locale.ROOT).contains(buscado.toLowerCase(java.util.Locale.ROOT))) {
                coincidencias.add(a);
                // Collecting stops at 60 matches, so the choice dialog stays short. The order
                // follows the visible catalog.
                if (coincidencias.size() >= 60) {
                    break;
                }
            }
        }
        if (coincidencias.isEmpty()) {
            JOptionPane.showMessageDialog(tabAbonados, "No se encontraron abonados.",
                    "Buscar abonado", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Abonado elegido;
        if (coincidencias.size() == 1) {
            elegido = coincidencias.get(0);
        } else {
            // Labels keep catalog order, and the first one is preselected. The chosen label is
            // mapped back to its subscriber.
            Map<String, Abonado> opciones = new LinkedHashMap<>();
            for (Abonado a : coincidencias) {
                opciones.put("#" + a.getIdAbonado() + " — " + safe(a.getNumeroMostrado())
                        + " — " + safe(a.getAlias()), a);
            }
            Object valor = JOptionPane.showInputDialog(tabAbonados,
                    "Seleccione el abonado (hasta 60 coincidencias):", "Buscar abonado",
                    JOptionPane.QUESTION_MESSAGE, null, opciones.keySet().toArray(),
                    opciones.keySet().iterator().next());
            if (valor == null) {
                return;
            }
            elegido = opciones.get(valor.toString());
        }
        if (elegido != null) {
            seleccionarAbonadoEnCatalogoEnEdt(elegido.getIdAbonado());
        }
    }

    /**
     * Works only with visible catalog positions. A hidden subscriber, or one without events, gives
     * false without changing pages.
     */
    private boolean seleccionarAbonadoEnCatalogoEnEdt(long idAbonado) {
        int posicion = posicionVisibleAbonado(idAbonado);
        if (posicion < 0) {
            return false;
        }
        if (!pestanasPorAbonado.containsKey(idAbonado)) {
            // The page switch runs with the flag set and the previous value put back afterwards.
            // Only the final setSelectedComponent reaches the listener.
            boolean previo = reconstruyendo;
            reconstruyendo = true;
            try {
                mostrarPaginaAbonadosEnEdt((posicion / ABONADOS_POR_PAGINA) * ABONADOS_POR_PAGINA);
            } finally {
                reconstruyendo = previo;
            }
        }
        EstadoPestana estado = pestanasPorAbonado.get(idAbonado);
        if (estado == null) {
            return false;
        }
        tabAbonados.setSelectedComponent(estado.contenedor);
        // Set here as well, because the listener may be muted by a caller that set
        // `reconstruyendo`.
        ultimaPestanaOperativa = estado.contenedor;
        return true;
    }

    private void asegurarPestanaGeneral() {
        // Puts the General table back in its scroll pane if something else was placed there. The
        // tab is inserted at index 0 only when it is missing.
        if (contenedorGeneral.getViewport().getView() != tablaGeneral) {
            contenedorGeneral.setViewportView(tablaGeneral);
        }
        int indice = tabAbonados.indexOfComponent(contenedorGeneral);
        if (indice < 0) {
            tabAbonados.insertTab("General", null, contenedorGeneral,
                    "Todos los eventos almacenados en BELDELOR", 0);
        }
    }

    private EstadoPestana crearPestanaSinAsignar(int cantidad) {
        // The table is built from General's table, so columns and formatting match. The header is
        // set on the scroll pane explicitly.
        JTable tabla = servicioTabla.crearTablaLecturaDesde(tablaGeneral);
        JScrollPane contenedor = new JScrollPane(tabla);
        contenedor.setColumnHeaderView(tabla.getTableHeader());
        // SIN ASIGNAR has no subscriber, so its idAbonado() is null. A negative count becomes 0.
        return new EstadoPestana(TipoVista.SIN_ASIGNAR, null, tabla,
                contenedor, Math.max(0, cantidad));
    }

    private EstadoPestana crearPestanaAbonado(Abonado abonado, int cantidad) {
        JTable tabla = servicioTabla.crearTablaLecturaDesde(tablaGeneral);
        JScrollPane contenedor = new JScrollPane(tabla);
        contenedor.setColumnHeaderView(tabla.getTableHeader());
        return new EstadoPestana(TipoVista.ABONADO, abonado, tabla,
                contenedor, Math.max(0, cantidad));
    }

    private void agregarPestanaSinAsignar(EstadoPestana estado) {
        // The tab goes on the map and gets its row listener. It gets no custom header, so its
        // `etiquetaTitulo` and `indicadorColor` stay null.
        tabAbonados.addTab(construirTitulo(estado), null, estado.contenedor,
                "Eventos que todavía no pertenecen a ningún abonado");
        pestanasPorComponente.put(estado.contenedor, estado);
        instalarListenerSeleccionFila(estado.tabla);
        actualizarTitulo(estado);
    }

    /**
     * Registers the tab in both maps before the custom header is built, because the header needs
     * the tab's index in the pane.
     */
    private void agregarPestanaAbonado(EstadoPestana estado) {
        tabAbonados.addTab(construirTitulo(estado), null, estado.contenedor,
                construirTooltipAbonado(estado.abonado));
        pestanasPorAbonado.put(estado.idAbonado(), estado);
        pestanasPorComponente.put(estado.contenedor, estado);
        instalarListenerSeleccionFila(estado.tabla);
        actualizarTitulo(estado);
        instalarCabeceraCerrable(estado);
    }

    /**
     * Replaces the tab's header with a color square, a title label and a close button. All three
     * share the color menu. The close button hides the tab through ocultarPestanaAbonado and
     * leaves the subscriber in the database.
     */
    private void instalarCabeceraCerrable(EstadoPestana estado) {
        int indice = tabAbonados.indexOfComponent(estado.contenedor);
        if (indice < 0) {
            return;
        }

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        panel.setOpaque(false);

        JLabel indicadorColor = new JLabel("■");
        indicadorColor.setToolTipText("Color del abonado. Clic derecho para cambiarlo.");
        actualizarIndicadorColor(estado, indicadorColor);

        JLabel etiqueta = new JLabel(construirTitulo(estado));

        JPopupMenu menuColor = crearMenuColorAbonado(estado, indicadorColor);
        indicadorColor.setComponentPopupMenu(menuColor);
        etiqueta.setComponentPopupMenu(menuColor);
        panel.setComponentPopupMenu(menuColor);

        JButton cerrar = new JButton("×");
        cerrar.setToolTipText("Ocultar esta pestaña sin eliminar el abonado");
        cerrar.setFocusable(false);
        cerrar.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        cerrar.setContentAreaFilled(false);
        cerrar.setOpaque(false);
        cerrar.addActionListener(evento -> ocultarPestanaAbonado(estado.idAbonado()));

        panel.add(indicadorColor);
        panel.add(etiqueta);
        panel.add(cerrar);
        // The labels are stored so later title and color changes reach this header, which covers
        // the plain tab title.
        estado.indicadorColor = indicadorColor;
        estado.etiquetaTitulo = etiqueta;
        tabAbonados.setTabComponentAt(indice, panel);
    }

    private JPopupMenu crearMenuColorAbonado(EstadoPestana estado, JLabel indicadorColor) {
        JPopupMenu menu = new JPopupMenu();

        JMenuItem cambiar = new JMenuItem("Cambiar color...");
        cambiar.addActionListener(e -> cambiarColorAbonadoEnEdt(estado, indicadorColor));

        JMenuItem restablecer = new JMenuItem("Restablecer color automático");
        restablecer.addActionListener(e -> restablecerColorAbonadoEnEdt(estado, indicadorColor));

        menu.add(cambiar);
        menu.add(restablecer);
        return menu;
    }

    private void cambiarColorAbonadoEnEdt(EstadoPestana estado, JLabel indicadorColor) {
        if (estado == null || estado.abonado == null || estado.abonado.getIdAbonado() == null) {
            return;
        }

        // The chooser opens on the stored color. Cancelling the dialog returns null and nothing
        // changes.
        Color actual = colorDesdeHex(estado.abonado.getColorMapa());
        Color elegido = JColorChooser.showDialog(tabAbonados, "Color del abonado", actual);
        if (elegido == null) {
            return;
        }

        // Writes #RRGGBB in upper-case hex. For example, RGB (255, 128, 0) becomes "#FF8000".
        String color = String.format(java.util.Locale.ROOT,
                "#%02X%02X%02X",
                elegido.getRed(),
                elegido.getGreen(),
                elegido.getBlue());
        // The service returns the updated subscriber, which replaces the state's copy. The color
        // marker and the listener then see the stored value.
        estado.abonado = servicioAbonados.cambiarColorMapa(estado.abonado.getIdAbonado(), color);
        actualizarIndicadorColor(estado, indicadorColor);
        notificarCambioColor(estado.abonado);
    }

    private void restablecerColorAbonadoEnEdt(EstadoPestana estado, JLabel indicadorColor) {
        if (estado == null || estado.abonado == null || estado.abonado.getIdAbonado() == null) {
            return;
        }

        // Same flow as a manual change, with the service choosing the automatic color.
        estado.abonado = servicioAbonados.restablecerColorMapaAutomatico(
                estado.abonado.getIdAbonado());
        actualizarIndicadorColor(estado, indicadorColor);
        notificarCambioColor(estado.abonado);
    }

    private void actualizarIndicadorColor(EstadoPestana estado, JLabel indicadorColor) {
        if (indicadorColor == null) {
            return;
        }
        // Without a state or a subscriber, an empty value goes through the same fallback in
        // colorDesdeHex.
        String color = estado != null && estado.abonado != null
                ? estado.abonado.getColorMapa()
                : "";
        indicadorColor.setForeground(colorDesdeHex(color));
    }

    /**
     * An unusable stored value is replaced with a generated one. The first character is then
     * dropped and the rest read as hex, so "#FF8000" becomes 0xFF8000.
     */
    private Color colorDesdeHex(String valor) {
        String normalizado = Abonado.normalizarColorMapa(valor);
        if (normalizado.isEmpty()) {
            normalizado = Abonado.generarColorAutomatico(valor);
        }
        return new Color(Integer.parseInt(normalizado.substring(1), 16));
    }

    private void notificarCambioColor(Abonado abonado) {
        if (listenerColorAbonado != null && abonado != null) {
            listenerColorAbonado.colorAbonadoCambiado(abonado);
        }
    }

    /**
     * Re-reads the subscriber for every affected ID. The counts come from the map the caller
     * fetched once.
     */
    private void actualizarAbonadoAfectado(long idAbonado, Map<Long, Integer> conteos) {
        Abonado abonado = servicioAbonados.obtenerPorId(idAbonado);
        EstadoPestana estado = pestanasPorAbonado.get(idAbonado);
        int cantidad = conteos.getOrDefault(idAbonado, 0);

        // A missing or inactive subscriber, or one with no events left, leaves the catalog and
        // loses its tab if it has one.
        if (abonado == null || !abonado.isActivo() || cantidad <= 0) {
            if (catalogoPaginado) {
                catalogoAbonados.removeIf(a -> a != null && a.getIdAbonado() != null
                        && a.getIdAbonado() == idAbonado);
                conteosCatalogo.remove(idAbonado);
            }
            retirarPestanaEnEdt(estado);
            return;
        }

        // In paginated mode only the catalog is updated here. A subscriber off the current page
        // gets no tab until the operator pages or searches to it.
        if (catalogoPaginado) {
            conteosCatalogo.put(idAbonado, cantidad);
            if (posicionVisibleAbonado(idAbonado) < 0 && !abonadosOcultos.contains(idAbonado)) {
                catalogoAbonados.add(abonado);
            }
            if (estado == null) {
                return;
            }
        }

        // In plain mode a newly eligible subscriber gets a tab at the end of the pane unless the
        // operator hid it.
        if (estado == null) {
            if (abonadosOcultos.contains(idAbonado)) {
                return;
            }
            estado = crearPestanaAbonado(abonado, cantidad);
            agregarPestanaAbonado(estado);
            return;
        }

        // An existing tab gets fresh metadata and a fresh count, and its rows are cleared. It
        // reloads the next time it is selected or refreshed.
        estado.abonado = abonado;
        estado.cantidadRegistros = cantidad;
        actualizarTitulo(estado);
        actualizarIndicadorColor(estado, estado.indicadorColor);
        invalidarCarga(estado);
    }

    /**
     * Works on a copy, because retirarPestanaEnEdt changes the map. Each tab is checked against
     * the database and the given counts.
     */
    private void retirarPestanasSinRelacionesEnEdt(Map<Long, Integer> conteos) {
        for (EstadoPestana estado : new ArrayList<>(pestanasPorAbonado.values())) {
            Long idAbonado = estado.idAbonado();
            int cantidad = idAbonado == null ? 0 : conteos.getOrDefault(idAbonado, 0);
            Abonado abonado = idAbonado == null ? null : servicioAbonados.obtenerPorId(idAbonado);
            if (abonado == null || !abonado.isActivo() || cantidad <= 0) {
                retirarPestanaEnEdt(estado);
            }
        }
    }

    private void retirarPestanaEnEdt(EstadoPestana estado) {
        if (estado == null) {
            return;
        }

        // Read before removal. Removing the selected tab moves the selection, so General is
        // selected explicitly afterwards.
        boolean estabaSeleccionada = tabAbonados.getSelectedComponent() == estado.contenedor;
        invalidarCarga(estado);
        desinstalarListenerSeleccionFila(estado.tabla);
        Long idAbonado = estado.idAbonado();
        if (idAbonado != null) {
            pestanasPorAbonado.remove(idAbonado);
        }
        pestanasPorComponente.remove(estado.contenedor);
        tabAbonados.remove(estado.contenedor);

        if (estabaSeleccionada) {
            tabAbonados.setSelectedComponent(contenedorGeneral);
        }
    }

    /**
     * Only the count, the title and the cleared rows change here. The reload happens when the tab
     * is next selected.
     */
    private void actualizarSinAsignarEnEdt() {
        if (pestanaSinAsignar == null) {
            return;
        }
        pestanaSinAsignar.cantidadRegistros = servicioEventos.contarEventosSinAsignar();
        actualizarTitulo(pestanaSinAsignar);
        invalidarCarga(pestanaSinAsignar);
    }

    /**
     * Selecciona la pestaña sin cargar sus eventos todavía. Se usa cuando una
     * consulta necesita la tabla activa sin forzar primero una carga diferida.
     */
    private void seleccionarComponenteSinCargaDiferida(Component componente) {
        // The previous value is put back instead of false, so this works inside code that already
        // set the flag.
        boolean reconstruyendoAnterior = reconstruyendo;
        reconstruyendo = true;
        try {
            tabAbonados.setSelectedComponent(componente);
        } finally {
            reconstruyendo = reconstruyendoAnterior;
        }
    }

    /**
     * Devuelve una tabla con contenido útil para las consultas dirigidas.
     * Las tablas ya rellenas y libres de errores no se vuelven a consultar; un
     * error persistido siempre obliga a reintentar la carga solicitada.
     */
    private JTable cargarEstadoParaConsultaEnEdt(EstadoPestana estado) {
        if (estado == null) {
            return null;
        }
        // A tab loaded without errors and not loading is returned as it is. A loading tab, an
        // unloaded tab and a failed tab all go through a synchronous load.
        if (estado.cargada && !estado.cargando && estado.errorCarga == null) {
            return estado.tabla;
        }
        return cargarEstadoSincronoEnEdt(estado);
    }

    private JTable cargarEstadoSincronoEnEdt(EstadoPestana estado) {
        if (estado == null) {
            return null;
        }

        // Cancels any background load and bumps the generation, so a worker that still finishes
        // sees a newer generation and skips its result.
        cancelarCarga(estado);
        estado.generacionCarga += 1L;
        estado.cargando = false;
        estado.errorCarga = null;
        estado.contenedor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            if (requiereCargaPaginada(estado)) {
                return cargarEstadoPaginadoEnEdt(estado);
            }
            // Reads the events on the EDT, so the caller gets rows back at once. Any failure is
            // recorded, shown, and then rethrown to the caller.
            List<EventoCelda> eventos;
            if (estado.tipo == TipoVista.SIN_ASIGNAR) {
                eventos = servicioEventos.listarEventosSinAsignar();
            } else {
                eventos = servicioEventos.listarEventosPorAbonado(estado.idAbonado());
            }
            servicioEventos.cargarEventosEnTabla(estado.tabla, eventos);
            servicioTabla.sincronizarEstructuraVisual(tablaGeneral, estado.tabla);
            estado.cantidadRegistros = eventos == null ? 0 : eventos.size();
            estado.cargada = true;
            actualizarTitulo(estado);
            return estado.tabla;
        } catch (RuntimeException e) {
            registrarErrorCarga(estado, e);
            throw e;
        } finally {
            estado.contenedor.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Uses the last known count from the catalog or an earlier load, not a fresh query.
     */
    private boolean requiereCargaPaginada(EstadoPestana estado) {
        return estado != null
                && estado.cantidadRegistros >= UMBRAL_FILAS_PAGINADO;
    }

    private JTable cargarEstadoPaginadoEnEdt(EstadoPestana estado) {
        if (estado == null) {
            return null;
        }
        long totalConocido = Math.max(0L, estado.cantidadRegistros);
        if (estado.tipo == TipoVista.SIN_ASIGNAR) {
            // The service installs a paginated model sized by the known total instead of loading
            // every event.
            servicioEventos.instalarVistaPaginadaSinAsignar(estado.tabla, totalConocido);
        } else {
            Long idAbonado = estado.idAbonado();
            if (idAbonado == null || idAbonado <= 0L) {
                throw new IllegalStateException("La pestaña de abonado no posee un identificador válido.");
            }
            servicioEventos.instalarVistaPaginadaAbonado(estado.tabla, idAbonado, totalConocido);
        }
        servicioTabla.sincronizarEstructuraVisual(tablaGeneral, estado.tabla);
        // The count shown in the title now comes from the model's row count.
        estado.cantidadRegistros = estado.tabla.getModel().getRowCount();
        estado.cargada = true;
        estado.cargando = false;
        estado.errorCarga = null;
        actualizarTitulo(estado);
        return estado.tabla;
    }

    private void cargarPestanaSeleccionadaEnEdt() {
        EstadoPestana estado = obtenerEstadoSeleccionado();
        if (estado != null) {
            iniciarCargaDiferida(estado);
        }
    }

    private void iniciarCargaDiferida(EstadoPestana estado) {
        // Keeps a second load from starting while one is running. A loaded tab is left as it is
        // until invalidarCarga clears `cargada`.
        if (estado == null || estado.cargada || estado.cargando) {
            return;
        }

        estado.cargando = true;
        estado.errorCarga = null;
        // The generation captured here ties the worker to this load. Any later invalidation or
        // synchronous load makes its result stale.
        long generacion = ++estado.generacionCarga;
        // A new latch for every load, so esperarCargaSeleccionada waits for this load and not for
        // an older one.
        CountDownLatch espera = new CountDownLatch(1);
        estado.esperaCarga = espera;
        estado.contenedor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Old rows are cleared, so stale events do not show while the new ones load.
        servicioTabla.limpiarTabla(estado.tabla);
        // The paginated path finishes synchronously. The finally block releases the latch, so
        // waiters never hang on it.
        if (requiereCargaPaginada(estado)) {
            // Las pestañas grandes instalan un modelo paginado directamente en el
            // EDT en lugar de leer todos los eventos con un SwingWorker.
            try {
                cargarEstadoPaginadoEnEdt(estado);
                notificarSeleccionActualEnEdt();
            } catch (RuntimeException e) {
                registrarErrorCarga(estado, e);
            } finally {
                estado.cargando = false;
                estado.tareaCarga = null;
                estado.contenedor.setCursor(Cursor.getDefaultCursor());
                espera.countDown();
            }
            return;
        }

        SwingWorker<List<EventoCelda>, Void> tarea = new SwingWorker<List<EventoCelda>, Void>() {
            @Override
            protected List<EventoCelda> doInBackground() {
                if (estado.tipo == TipoVista.SIN_ASIGNAR) {
                    return servicioEventos.listarEventosSinAsignar();
                }
                return servicioEventos.listarEventosPorAbonado(estado.idAbonado());
            }

            @Override
            protected void done() {
                try {
                    // A stale worker returns without touching the table. The finally block still
                    // releases its latch.
                    if (estado.generacionCarga != generacion) {
                        return;
                    }

                    List<EventoCelda> eventos = get();
                    servicioEventos.cargarEventosEnTabla(estado.tabla, eventos);
                    servicioTabla.sincronizarEstructuraVisual(tablaGeneral, estado.tabla);
                    estado.cantidadRegistros = eventos == null ? 0 : eventos.size();
                    // A subscriber tab that loads no events is purged from the database and
                    // removed. It is never marked as loaded.
                    if (estado.tipo == TipoVista.ABONADO && estado.cantidadRegistros <= 0) {
                        servicioAbonados.retirarAbonadosSinEventos();
                        retirarPestanaEnEdt(estado);
                        return;
                    }
                    estado.cargada = true;
                    estado.errorCarga = null;
                    actualizarTitulo(estado);
                    notificarSeleccionActualEnEdt();
                } catch (CancellationException ignorada) {
                    // La carga fue cancelada por una invalidación posterior.
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    registrarErrorCarga(estado, e);
                } catch (ExecutionException e) {
                    Throwable causa = e.getCause() == null ? e : e.getCause();
                    registrarErrorCarga(estado, causa);
                } catch (RuntimeException e) {
                    registrarErrorCarga(estado, e);
                } finally {
                    // Only the current generation clears `cargando` and the cursor. Otherwise a
                    // newer load owns them and must not be reset.
                    if (estado.generacionCarga == generacion) {
                        estado.cargando = false;
                        estado.tareaCarga = null;
                        estado.contenedor.setCursor(Cursor.getDefaultCursor());
                    }
                    espera.countDown();
                }
            }
        };

        estado.tareaCarga = tarea;
        tarea.execute();
    }

    /**
     * Marks the tab as not loaded and clears its rows. The next selection or consultation tries
     * again. The dialog is skipped in headless environments.
     */
    private void registrarErrorCarga(EstadoPestana estado, Throwable error) {
        estado.cargada = false;
        estado.errorCarga = error;
        servicioTabla.limpiarTabla(estado.tabla);

        String detalle = error == null || error.getMessage() == null
                ? "Error no especificado."
                : error.getMessage();
        System.err.println("[ABONADOS] No se pudo cargar una pestaña: " + detalle);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(tabAbonados,
                    "No se pudo cargar la pestaña seleccionada.\n\nDetalle: " + detalle,
                    "BELDELOR - Abonados",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Resets the tab to "never loaded". The next selection starts a new lazy load with a new
     * generation.
     */
    private void invalidarCarga(EstadoPestana estado) {
        if (estado == null) {
            return;
        }

        cancelarCarga(estado);
        estado.generacionCarga += 1L;
        estado.cargada = false;
        estado.cargando = false;
        estado.errorCarga = null;
        servicioTabla.limpiarTabla(estado.tabla);
    }

    private void cancelarCarga(EstadoPestana estado) {
        if (estado == null) {
            return;
        }

        SwingWorker<List<EventoCelda>, Void> tarea = estado.tareaCarga;
        if (tarea != null && !tarea.isDone()) {
            // cancel(true) may interrupt the background read. done() then gets a
            // CancellationException and ignores it.
            tarea.cancel(true);
        }
        // Releases the waiters. They then find `cargada` still false and return false.
        if (estado.esperaCarga != null) {
            estado.esperaCarga.countDown();
        }
        estado.tareaCarga = null;
        estado.contenedor.setCursor(Cursor.getDefaultCursor());
    }

    private void sincronizarTodasLasTablasEnEdt() {
        for (EstadoPestana estado : pestanasPorComponente.values()) {
            servicioTabla.sincronizarEstructuraVisual(tablaGeneral, estado.tabla);
        }
    }

    /**
     * The count is the General model's current row count, whatever that model holds.
     */
    private void actualizarTituloGeneral() {
        int indice = tabAbonados.indexOfComponent(contenedorGeneral);
        if (indice < 0) {
            return;
        }
        tabAbonados.setTitleAt(indice,
                "General (" + tablaGeneral.getModel().getRowCount() + ")");
        tabAbonados.setToolTipTextAt(indice, "Todos los eventos almacenados en BELDELOR");
    }

    /**
     * Writes the same title to the tab and to the custom header label, because the label is what
     * shows once a custom header is set.
     */
    private void actualizarTitulo(EstadoPestana estado) {
        if (estado == null) {
            return;
        }
        int indice = tabAbonados.indexOfComponent(estado.contenedor);
        if (indice < 0) {
            return;
        }
        String titulo = construirTitulo(estado);
        tabAbonados.setTitleAt(indice,
                titulo);
        if (estado.etiquetaTitulo != null) {
            estado.etiquetaTitulo.setText(titulo);
        }
        if (estado.tipo == TipoVista.ABONADO) {
            tabAbonados.setToolTipTextAt(indice, construirTooltipAbonado(estado.abonado));
        }
    }

    /**
     * For number "123", alias "Casa" and count 57 this gives "123 - Casa (57)". An empty number
     * becomes "Abonado #<id>", and an alias equal to the number, ignoring case, is left out.
     */
    private String construirTitulo(EstadoPestana estado) {
        if (estado.tipo == TipoVista.SIN_ASIGNAR) {
            return "SIN ASIGNAR (" + estado.cantidadRegistros + ")";
        }

        // Expects a subscriber: SIN ASIGNAR, the only tab without one, returns above.
        String numero = safe(estado.abonado.getNumeroMostrado());
        String alias = safe(estado.abonado.getAlias());
        if (numero.isEmpty()) {
            numero = "Abonado #" + estado.idAbonado();
        }

        String descripcion = numero;
        if (!alias.isEmpty() && !alias.equalsIgnoreCase(numero)) {
            descripcion += " - " + alias;
        }
        return descripcion + " (" + estado.cantidadRegistros + ")";
    }

    /**
     * Without an alias a plain string is returned. Otherwise it is HTML with escaped values, so
     * characters like "<" in an alias are displayed as text.
     */
    private String construirTooltipAbonado(Abonado abonado) {
        if (abonado == null) {
            return "Abonado";
        }

        String numero = escaparHtml(safe(abonado.getNumeroMostrado()));
        String alias = escaparHtml(safe(abonado.getAlias()));
        if (alias.isEmpty()) {
            return "Abonado: " + numero;
        }
        return "<html>Abonado: " + numero + "<br>Alias: " + alias + "</html>";
    }

    /**
     * Removes SIN ASIGNAR as well as every subscriber tab, and resets the catalog state. General
     * and the hidden set are left untouched.
     */
    private void quitarPestanasDinamicas() {
        for (EstadoPestana estado : new ArrayList<>(pestanasPorComponente.values())) {
            invalidarCarga(estado);
            desinstalarListenerSeleccionFila(estado.tabla);
            tabAbonados.remove(estado.contenedor);
        }
        retirarControlesPaginacionEnEdt();
        pestanasPorAbonado.clear();
        pestanasPorComponente.clear();
        pestanaSinAsignar = null;
        catalogoAbonados = Collections.emptyList();
        conteosCatalogo = Collections.emptyMap();
        catalogoPaginado = false;
        inicioPaginaAbonados = 0;
        ultimaPestanaOperativa = null;
    }

    /**
     * Only type and subscriber ID are stored, because the containers are recreated by the rebuild.
     */
    private SeleccionAnterior capturarSeleccionActual() {
        Component seleccionado = tabAbonados.getSelectedComponent();
        if (seleccionado == contenedorGeneral) {
            return new SeleccionAnterior(TipoVista.GENERAL, null);
        }

        EstadoPestana estado = pestanasPorComponente.get(seleccionado);
        if (estado == null) {
            return new SeleccionAnterior(TipoVista.GENERAL, null);
        }
        return new SeleccionAnterior(estado.tipo, estado.idAbonado());
    }

    /**
     * A subscriber that no longer has a tab, on a new page for example, falls back to General.
     */
    private void restaurarSeleccion(SeleccionAnterior anterior) {
        if (anterior == null || anterior.tipo == TipoVista.GENERAL) {
            tabAbonados.setSelectedComponent(contenedorGeneral);
            return;
        }

        if (anterior.tipo == TipoVista.SIN_ASIGNAR && pestanaSinAsignar != null) {
            tabAbonados.setSelectedComponent(pestanaSinAsignar.contenedor);
            return;
        }

        EstadoPestana estado = pestanasPorAbonado.get(anterior.idAbonado);
        tabAbonados.setSelectedComponent(estado == null
                ? contenedorGeneral : estado.contenedor);
    }

    /**
     * General is not in the map, so it gives null, as do the pagination pseudo-tabs.
     */
    private EstadoPestana obtenerEstadoSeleccionado() {
        return pestanasPorComponente.get(tabAbonados.getSelectedComponent());
    }

    private JTable obtenerTablaSeleccionadaEnEdt() {
        Component seleccionado = tabAbonados.getSelectedComponent();
        if (seleccionado == contenedorGeneral) {
            return tablaGeneral;
        }
        EstadoPestana estado = pestanasPorComponente.get(seleccionado);
        return estado == null ? null : estado.tabla;
    }

    /**
     * One listener per table. Intermediate events during a drag are ignored.
     */
    private void instalarListenerSeleccionFila(JTable tabla) {
        if (tabla == null || listenersFilas.containsKey(tabla)) {
            return;
        }

        ListSelectionListener listener = evento -> {
            if (evento == null || evento.getValueIsAdjusting()) {
                return;
            }
            // Las pestañas no visibles también tienen fila seleccionada. Sólo deben
            // notificar cuando el origen coincide con la tabla activa.
            if (tabla == obtenerTablaSeleccionadaEnEdt()) {
                notificarSeleccionActualEnEdt();
            }
        };
        tabla.getSelectionModel().addListSelectionListener(listener);
        listenersFilas.put(tabla, listener);
    }

    private void desinstalarListenerSeleccionFila(JTable tabla) {
        if (tabla == null) {
            return;
        }
        ListSelectionListener listener = listenersFilas.remove(tabla);
        if (listener != null) {
            tabla.getSelectionModel().removeListSelectionListener(listener);
        }
    }

    private void notificarSeleccionActualEnEdt() {
        if (listenerSeleccionEvento == null || reconstruyendo) {
            return;
        }
        SeleccionEvento seleccion = construirSeleccionActualEnEdt();
        if (seleccion != null) {
            listenerSeleccionEvento.eventoSeleccionado(seleccion);
        }
    }

    /**
     * Returns null when no row is selected, when the model is of another type, or when the first
     * selected row has no positive event ID.
     */
    private SeleccionEvento construirSeleccionActualEnEdt() {
        JTable tabla = obtenerTablaSeleccionadaEnEdt();
        if (tabla == null || tabla.getSelectedRowCount() <= 0) {
            return null;
        }
        int filaVista = tabla.getSelectedRow();
        if (filaVista < 0) {
            return null;
        }

        int filaModelo = tabla.convertRowIndexToModel(filaVista);
        if (!(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            return null;
        }
        Integer idEvento = ((ModeloTablaEventosBeldelor) tabla.getModel())
                .obtenerIdEventoEnFilaModelo(filaModelo);
        if (idEvento == null || idEvento <= 0) {
            return null;
        }

        // General is detected by table identity. For other tables the tab state gives the type,
        // with SIN_ASIGNAR as the fallback.
        EstadoPestana estado = obtenerEstadoSeleccionado();
        TipoVista tipo = tabla == tablaGeneral
                ? TipoVista.GENERAL
                : (estado == null ? TipoVista.SIN_ASIGNAR : estado.tipo);
        Long idAbonado = estado == null ? null : estado.idAbonado();
        return new SeleccionEvento(idEvento, tipo, idAbonado, tabla,
                filaVista, filaModelo, tabla.getSelectedRowCount());
    }

    /**
     * Guarda las filas seleccionadas por ID de evento. El índice de vista puede
     * quedar obsoleto tras una recarga; el ID es la referencia que hay que
     * preservar al reordenar o refrescar las filas.
     */
    private SeleccionFilasAnterior capturarSeleccionFilas(JTable tabla) {
        // Keeps each event ID once in selection order. The lead row is recorded only if it is
        // still selected.
        if (tabla == null || !(tabla.getModel() instanceof ModeloTablaEventosBeldelor)
                || tabla.getSelectedRowCount() <= 0) {
            return SeleccionFilasAnterior.vacia();
        }

        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) tabla.getModel();
        List<Integer> idsSeleccionados = new ArrayList<>();
        for (int filaVista : tabla.getSelectedRows()) {
            int filaModelo = tabla.convertRowIndexToModel(filaVista);
            Integer idEvento = modelo.obtenerIdEventoEnFilaModelo(filaModelo);
            if (idEvento != null && idEvento > 0 && !idsSeleccionados.contains(idEvento)) {
                idsSeleccionados.add(idEvento);
            }
        }

        Integer idEventoLead = null;
        int filaLead = tabla.getSelectionModel().getLeadSelectionIndex();
        if (filaLead >= 0 && filaLead < tabla.getRowCount() && tabla.isRowSelected(filaLead)) {
            int filaModeloLead = tabla.convertRowIndexToModel(filaLead);
            idEventoLead = modelo.obtenerIdEventoEnFilaModelo(filaModeloLead);
        }
        return new SeleccionFilasAnterior(idsSeleccionados, idEventoLead);
    }

    /**
     * Recupera en la vista actual las filas correspondientes a la selección
     * anterior. Los eventos desaparecidos se omiten en silencio para no desplazar
     * la selección a una referencia incorrecta.
     */
    private void restaurarSeleccionFilas(JTable tabla, SeleccionFilasAnterior seleccionAnterior) {
        if (tabla == null || seleccionAnterior == null || seleccionAnterior.idsEventos.isEmpty()
                || !(tabla.getModel() instanceof ModeloTablaEventosBeldelor)) {
            return;
        }

        ModeloTablaEventosBeldelor modelo = (ModeloTablaEventosBeldelor) tabla.getModel();
        Map<Integer, Integer> filasVistaPorId = new LinkedHashMap<>();
        // Scans the whole model and maps each remembered event to its current view row. Rows
        // hidden by a filter have no view row and are skipped.
        for (int filaModelo = 0; filaModelo < modelo.getRowCount(); filaModelo++) {
            Integer idEvento = modelo.obtenerIdEventoEnFilaModelo(filaModelo);
            if (idEvento == null || !seleccionAnterior.idsEventos.contains(idEvento)) {
                continue;
            }
            int filaVista = tabla.convertRowIndexToView(filaModelo);
            if (filaVista >= 0) {
                filasVistaPorId.put(idEvento, filaVista);
            }
        }
        if (filasVistaPorId.isEmpty()) {
            return;
        }

        // The selection is cleared only once at least one remembered event was found, so an empty
        // match keeps the current selection.
        tabla.clearSelection();
        Integer filaLead = filasVistaPorId.get(seleccionAnterior.idEventoLead);
        // If the lead event is gone, the remaining rows are reselected in their saved order with
        // no special anchor.
        if (filaLead == null) {
            for (Integer idEvento : seleccionAnterior.idsEventos) {
                Integer filaVista = filasVistaPorId.get(idEvento);
                if (filaVista != null) {
                    tabla.addRowSelectionInterval(filaVista, filaVista);
                }
            }
            return;
        }

        // Se restaura primero el grupo completo y al final se vuelve a ubicar el
        // anchor, de modo que las siguientes navegaciones con teclado continúen
        // desde el mismo elemento que el operador estaba recorriendo.
        for (Integer idEvento : seleccionAnterior.idsEventos) {
            if (idEvento.equals(seleccionAnterior.idEventoLead)) {
                continue;
            }
            Integer filaVista = filasVistaPorId.get(idEvento);
            if (filaVista != null) {
                tabla.addRowSelectionInterval(filaVista, filaVista);
            }
        }
        tabla.addRowSelectionInterval(filaLead, filaLead);
    }

    /**
     * Returns a new insertion-ordered set, empty for null input, so callers can iterate it without
     * checks.
     */
    private Set<Long> normalizarIdsAbonados(Collection<Long> ids) {
        Set<Long> resultado = new LinkedHashSet<>();
        if (ids == null) {
            return resultado;
        }
        for (Long id : ids) {
            if (id != null && id > 0) {
                resultado.add(id);
            }
        }
        return resultado;
    }

    private void exigirInicializado() {
        if (!inicializado) {
            throw new IllegalStateException("El controlador de pestañas todavía no fue inicializado.");
        }
    }

    private void exigirIdAbonado(long idAbonado) {
        if (idAbonado <= 0L) {
            throw new IllegalArgumentException("idAbonado debe ser mayor que cero.");
        }
    }

    /**
     * Trims as well as replacing null with "". A title or a match never contains the padding.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * "&" is replaced first, so the entities produced later are not escaped twice. "A&B<1>"
     * becomes "A&amp;B&lt;1&gt;".
     */
    private String escaparHtml(String valor) {
        return valor.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * On the EDT the action runs inline, which makes nested calls possible. From other threads the
     * caller blocks in invokeAndWait until the action completes.
     */
    private <T> T ejecutarEnEdtYEsperar(Callable<T> accion) {
        if (SwingUtilities.isEventDispatchThread()) {
            return ejecutarCallable(accion);
        }

        AtomicReference<T> resultado = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // The action's exception is captured inside the EDT task, so it can be
                    // rethrown on the caller's thread below.
                    resultado.set(accion.call());
                } catch (Throwable ex) {
                    error.set(ex);
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("La operación de interfaz fue interrumpida.", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(
                    "No se pudo ejecutar la operación de interfaz.",
                    e.getCause() == null ? e : e.getCause());
        }

        if (error.get() != null) {
            // Runtime exceptions and Errors from the action reach the caller unchanged. Checked
            // exceptions are wrapped.
            propagar(error.get());
        }
        return resultado.get();
    }

    /**
     * Keeps runtime exceptions as they are and wraps checked ones, the same way propagar does on
     * the other path.
     */
    private <T> T ejecutarCallable(Callable<T> accion) {
        try {
            return accion.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void propagar(Throwable error) {
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        throw new RuntimeException(error);
    }

    /** Resultado ligero de una consulta de reconstrucción preparado fuera del EDT. */
    private static final class DatosReconstruccionPestanas {
        private final int abonadosRetirados;
        private final List<Abonado> abonados;
        private final Map<Long, Integer> conteos;
        private final int cantidadSinAsignar;

        private DatosReconstruccionPestanas(int abonadosRetirados, List<Abonado> abonados,
                                            Map<Long, Integer> conteos, int cantidadSinAsignar) {
            this.abonadosRetirados = Math.max(0, abonadosRetirados);
            this.abonados = abonados == null ? Collections.emptyList()
                    : new ArrayList<>(abonados);
            this.conteos = conteos == null ? Collections.emptyMap()
                    : new LinkedHashMap<>(conteos);
            this.cantidadSinAsignar = Math.max(0, cantidadSinAsignar);
        }

        private static DatosReconstruccionPestanas vacio() {
            return new DatosReconstruccionPestanas(
                    0, Collections.emptyList(),
                    Collections.emptyMap(), 0);
        }
    }

    /**
     * One record per SIN ASIGNAR or subscriber tab. Its load flags are read and written on the
     * EDT.
     */
    private static class EstadoPestana {
        private final TipoVista tipo;
        private Abonado abonado;
        private final JTable tabla;
        private final JScrollPane contenedor;
        /**
         * The count shown in the title. It starts from the catalog count and is replaced by the
         * loaded row count.
         */
        private int cantidadRegistros;
        private boolean cargada;
        private boolean cargando;
        /**
         * Incremented by every load start, every invalidation and every synchronous load. Workers
         * compare it with their own value to tell whether their result is still wanted.
         */
        private long generacionCarga;
        private Throwable errorCarga;
        /**
         * The background worker of the current lazy load, or null when none is running or the load
         * was paginated.
         */
        private SwingWorker<List<EventoCelda>, Void> tareaCarga;
        /**
         * Released when a load completes, fails or is cancelled. It is null only for tabs that
         * never started a lazy load.
         */
        private CountDownLatch esperaCarga;
        /**
         * Set only for subscriber tabs that have a custom header. Stays null for SIN ASIGNAR.
         */
        private JLabel etiquetaTitulo;
        private JLabel indicadorColor;

        private EstadoPestana(TipoVista tipo, Abonado abonado, JTable tabla,
                              JScrollPane contenedor, int cantidadRegistros) {
            this.tipo = tipo;
            this.abonado = abonado;
            this.tabla = tabla;
            this.contenedor = contenedor;
            this.cantidadRegistros = cantidadRegistros;
        }

        /**
         * Null for SIN ASIGNAR, which is how maps and titles distinguish it from subscriber tabs.
         */
        private Long idAbonado() {
            return abonado == null ? null : abonado.getIdAbonado();
        }
    }

    /** IDs seleccionados en una tabla; se restauran contra la vista vigente. */
    private static final class SeleccionFilasAnterior {
        /**
         * A defensive copy of the selected event IDs, in selection order.
         */
        private final List<Integer> idsEventos;
        private final Integer idEventoLead;

        private SeleccionFilasAnterior(List<Integer> idsEventos, Integer idEventoLead) {
            this.idsEventos = idsEventos == null
                    ? new ArrayList<>()
                    : new ArrayList<>(idsEventos);
            this.idEventoLead = idEventoLead;
        }

        private static SeleccionFilasAnterior vacia() {
            return new SeleccionFilasAnterior(Collections.emptyList(), null);
        }
    }

    /**
     * Tab selection saved by type and subscriber ID instead of by component, because a rebuild
     * replaces every container.
     */
    private static class SeleccionAnterior {
        private final TipoVista tipo;
        private final Long idAbonado;

        private SeleccionAnterior(TipoVista tipo, Long idAbonado) {
            this.tipo = tipo;
            this.idAbonado = idAbonado;
        }
    }
}
