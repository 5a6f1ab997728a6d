package BELDELOR;
import Controladores.ControladorGestionManualEventosAbonados;
import Controladores.ControladorTabsAbonados;
import Controladores.DialogoAdministracionAliasesAbonados;
import Modelo.ContextoLoteImportacion;
import Modelo.ModeloTablaEventosBeldelorPaginado;
import Servicios.ServicioAbonados;
import Servicios.ServicioBuscarReemplazarSQLite;
import Servicios.ServicioBusquedaTabla;
import Servicios.ServicioEdicionCentralizadaEventosAbonados;
import Servicios.ServicioEventos;
import Servicios.ServicioTabla;
import Vista_Previa.controller.VistaPreviaController;
import java.awt.Color;
import java.awt.Cursor;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Main window. Slow database work runs in SwingWorker background threads, and only their done()
 * methods, which run on the event dispatch thread, touch the tables, tabs, button and cursor.
 */
public class Pantalla_Principal extends JFrame {

    // === SERVICIOS PRINCIPALES ===
    private ServicioEventos servicioEventos;
    private ServicioTabla servicioTabla;
    private ServicioBusquedaTabla servicioBusquedaTabla;
    private ControladorTabsAbonados controladorTabsAbonados;
    private volatile boolean controladorTabsAbonadosInicializado;
    private ControladorGestionManualEventosAbonados controladorGestionManualEventosAbonados;
    private ControladorTabsAbonados.SeleccionEvento seleccionEventoAreaCarga;

    // === CONTEXTO DE IMPORTACI\u00d3N EN CURSO ===
    private ContextoLoteImportacion contextoLoteImportacionActivo;

    /**
     * Returns null when the scope is null or the tabs cannot be initialised. The tabs are created
     * lazily on first use.
     */
    private JTable prepararTablaParaAlcance(OpcionAlcanceTabla alcance) {
        if (alcance == null) {
            return null;
        }

        if (controladorTabsAbonados == null) {
            inicializarTabsAbonados();
        }

        if (controladorTabsAbonados == null) {
            return null;
        }

        JTable tabla;
        switch (alcance.getTipo()) {
            case GENERAL:
                tabla = controladorTabsAbonados.prepararTablaGeneralParaConsulta();
                break;
            case SIN_ASIGNAR:
                tabla = controladorTabsAbonados.prepararTablaSinAsignarParaConsulta();
                break;
            case ABONADO:
                tabla = controladorTabsAbonados.prepararTablaAbonadoParaConsulta(alcance.getIdAbonado());
                break;
            default:
                tabla = null;
                break;
        }

        // The render is applied to whichever table the controller returns for the scope.
        if (tabla != null && servicioTabla != null) {
            servicioTabla.aplicarRenderBeldelor(tabla);
        }

        return tabla;
    }

    /**
     * Search state is always cleared. If removing the filter throws, the row sorter is dropped
     * directly as a fallback.
     */
    private void limpiarFiltroBusquedaActivo() {
        if (servicioBusquedaTabla == null) {
            servicioBusquedaTabla = new ServicioBusquedaTabla();
        }
        if (tablaBusquedaActiva != null) {
            try {
                servicioBusquedaTabla.quitarFiltroBusqueda(tablaBusquedaActiva);
            } catch (Exception ignored) {
                tablaBusquedaActiva.setRowSorter(null);
            }
        }
        busquedaActiva = false;
        tablaBusquedaActiva = null;
    }

    private enum TipoAlcanceTabla {
        GENERAL,
        SIN_ASIGNAR,
        ABONADO
    }

    /**
     * Scope choice for table queries. Only ABONADO carries a non-null subscriber ID.
     */
    private static final class OpcionAlcanceTabla {
        private final TipoAlcanceTabla tipo;
        private final Long idAbonado;
        private final String descripcion;

        private OpcionAlcanceTabla(TipoAlcanceTabla tipo, Long idAbonado, String descripcion) {
            this.tipo = tipo;
            this.idAbonado = idAbonado;
            // The description is never null, so toString never returns null.
            this.descripcion = descripcion == null ? "" : descripcion.trim();
        }

        private static OpcionAlcanceTabla general() {
            return new OpcionAlcanceTabla(TipoAlcanceTabla.GENERAL, null, "General");
        }

        private static OpcionAlcanceTabla sinAsignar() {
            return new OpcionAlcanceTabla(TipoAlcanceTabla.SIN_ASIGNAR, null, "SIN ASIGNAR");
        }

        private static OpcionAlcanceTabla abonado(long idAbonado, String descripcion) {
            return new OpcionAlcanceTabla(TipoAlcanceTabla.ABONADO, idAbonado, descripcion);
        }

        private TipoAlcanceTabla getTipo() { return tipo; }
        private Long getIdAbonado() { return idAbonado; }
        private String getDescripcion() { return descripcion; }

        @Override
        public String toString() {
            return descripcion;
        }
    }

    /**
     * Resultado agrupado del reemplazo global y de la reconciliación de los
     * abonados.
     */
    private static final class ResultadoBuscarReemplazarUI {

        private final ServicioBuscarReemplazarSQLite.ResultadoReemplazo reemplazo;
        private final ServicioEdicionCentralizadaEventosAbonados.ResultadoReconciliacion reconciliacion;
        private final String advertenciaReconciliacion;

        private ResultadoBuscarReemplazarUI(ServicioBuscarReemplazarSQLite.ResultadoReemplazo reemplazo,
                ServicioEdicionCentralizadaEventosAbonados.ResultadoReconciliacion reconciliacion,
                String advertenciaReconciliacion) {

            this.reemplazo = reemplazo;
            this.reconciliacion = reconciliacion;
            // The warning is trimmed and never null. An absent warning becomes an empty string.
            this.advertenciaReconciliacion = advertenciaReconciliacion == null
                    ? ""
                    : advertenciaReconciliacion.trim();
        }

        private ServicioBuscarReemplazarSQLite.ResultadoReemplazo getReemplazo() {
            return reemplazo;
        }

        private ServicioEdicionCentralizadaEventosAbonados.ResultadoReconciliacion getReconciliacion() {
            return reconciliacion;
        }

        private String getAdvertenciaReconciliacion() {
            return advertenciaReconciliacion;
        }
    }

    // === ESTADO ADMINISTRAR ABONADOS / FILTRO DE MAPA ===
    private boolean busquedaActiva = false;
    private JTable tablaBusquedaActiva;
    private VistaPreviaController vistaPreviaController;

    /**
     * Modos posibles del filtro de abonados del mapa.
     */
    private enum ModoFiltroAbonadosMapa {
        TODOS,
        UNO,
        PERSONALIZADO
    }

    /** IDs de los abonados incluidos en el filtro del mapa. */
    private final Set<Long> idsAbonadosFiltroMapa = new LinkedHashSet<>();

    /**
     * Indica que hay una importación masiva en curso; mientras tanto no se
     * refrescan las vistas.
     */
    private volatile boolean importacionLibroMasivoEnCurso = false;

    /**
     * Modo de filtro actualmente fijado.
     */
    private ModoFiltroAbonadosMapa modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;

    /**
     * Indica que la preparación del arranque sigue en curso; la vigilancia de
     * arranque lo consulta para decidir si vuelca las trazas de los hilos.
     */
    private volatile boolean preparandoArranque15DB;

    @SuppressWarnings("FieldMayBeFinal")
    private JScrollPane ContenedorPlanilla;
    @SuppressWarnings("FieldMayBeFinal")
    private JTable PlanillaPPal;
    @SuppressWarnings("FieldMayBeFinal")
    private JTabbedPane TabAbonados;
    private JButton btnRefresh;

    private void refrescarAbonadosYPestanas() {
        // Refreshing is refused while a bulk import or an active batch is running. The monitor is
        // shown so the user can wait for it to finish.
        if (importacionLibroMasivoEnCurso || (contextoLoteImportacionActivo != null
                && contextoLoteImportacionActivo.isActivo())) {
            if (contextoLoteImportacionActivo != null) {
                mostrarMonitorImportaciones(contextoLoteImportacionActivo);
            }
            JOptionPane.showMessageDialog(
                    this,
                    "Hay una importación todavía en curso.\n\n"
                            + "Espere a que el Monitor de Importaciones indique "
                            + "COMPLETADO antes de restaurar las vistas.",
                    "BELDELOR - Importación en curso",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The previous cursor is kept so every exit path can put it back. Null falls back to the
        // default cursor.
        final Cursor cursorAnterior = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The button stays disabled until finalizarRefrescoAbonadosYPestanas or the error handler
        // re-enables it. This blocks overlapping refreshes.
        btnRefresh.setEnabled(false);
        mostrarEstado("Actualizando LLAMADAS, SMS Y GPRS desde la Base de Datos...", Color.BLUE);
        if (servicioEventos == null) {
            servicioEventos = new ServicioEventos();
        }
        final var servicioRefresco = servicioEventos;
        // Headers are read from the live table on this thread, before the worker starts, so the
        // background load never touches Swing.
        final Object[] encabezadosRefresco = servicioRefresco.capturarEncabezadosTabla(PlanillaPPal);
        // The table model is about to be replaced, so the stored event selection and the search
        // state would point at stale rows.
        seleccionEventoAreaCarga = null;
        busquedaActiva = false;
        tablaBusquedaActiva = null;
        // The SQLite load runs in the background. done() applies the prepared data to the table on
        // the event dispatch thread.
        new SwingWorker<ServicioEventos.CargaBasePreparada, Void>() {
            @Override
            protected ServicioEventos.CargaBasePreparada doInBackground() {
                return servicioRefresco.prepararCargaBaseDesdeSQLite(encabezadosRefresco);
            }

            @Override
            protected void done() {
                try {
                    ServicioEventos.CargaBasePreparada carga = get();
                    servicioRefresco.aplicarCargaBasePreparadaEnTabla(PlanillaPPal, carga);
                    aplicarRenderTabla();
                    actualizarEncabezadosTabla();
                    // If the tabs do not exist yet, they are built from scratch, and the refresh
                    // is finalised with zero removed subscribers.
                    if (controladorTabsAbonados == null) {
                        // Las pestañas aún no existen: se crean desde cero.
                        inicializarTabsAbonados();
                        finalizarRefrescoAbonadosYPestanas(0, cursorAnterior);
                    } else {
                        // The controller refreshes asynchronously and reports back through exactly
                        // one of the two callbacks. A null removal count is treated as zero.
                        controladorTabsAbonados.restaurarPestanasOcultasYRefrescarAsincrono(
                                abonadosRetirados -> finalizarRefrescoAbonadosYPestanas(
                                        abonadosRetirados == null ? 0 : abonadosRetirados,
                                        cursorAnterior),
                                error -> manejarErrorRefrescoAbonadosYPestanas(error, cursorAnterior));
                    }
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored before the error is reported.
                    Thread.currentThread().interrupt();
                    manejarErrorRefrescoAbonadosYPestanas(ex, cursorAnterior);
                } catch (ExecutionException ex) {
                    // The real failure is the cause wrapped by get(). The wrapper itself is used
                    // only when there is no cause.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    manejarErrorRefrescoAbonadosYPestanas(causa, cursorAnterior);
                } catch (RuntimeException ex) {
                    manejarErrorRefrescoAbonadosYPestanas(ex, cursorAnterior);
                }
            }
        }.execute();
    }

    private void finalizarRefrescoAbonadosYPestanas(int abonadosRetirados, Cursor cursorAnterior) {
        try {
            if (controladorGestionManualEventosAbonados != null) {
                controladorGestionManualEventosAbonados.refrescarInstalaciones();
            }
            // With the paginated model the map preview is cleared instead of synchronised.
            boolean modoPaginado = PlanillaPPal != null
                    && PlanillaPPal.getModel() instanceof ModeloTablaEventosBeldelorPaginado;
            if (modoPaginado) {
                if (vistaPreviaController != null) {
                    vistaPreviaController.quitarTodo();
                }
            } else {
                solicitarSincronizacionMapaAutomatica();
            }

            String mensaje = "Pestañas de abonados actualizadas.";
            // Analytics are notified only when subscribers were actually removed.
            if (abonadosRetirados > 0) {
                mensaje += " Se retiraron "
                        + abonadosRetirados
                        + " abonado(s) sin eventos asociados.";
                notificarCambioDatosAnaliticos();
            }
            mostrarEstado(mensaje, Color.BLUE);
        } finally {
            btnRefresh.setEnabled(true);
            setCursor(cursorAnterior == null ? Cursor.getDefaultCursor() : cursorAnterior);
        }
    }

    private void manejarErrorRefrescoAbonadosYPestanas(Throwable error, Cursor cursorAnterior) {
        // A null error is replaced so that logging and the dialog always have something to show.
        Throwable causa = error == null
                ? new IllegalStateException("Error desconocido durante la actualización.")
                : error;
        Logger.getLogger(Pantalla_Principal.class.getName()).log(
                Level.SEVERE,
                "No se pudieron refrescar las pestañas de abonados.",
                causa);
        // Some exceptions carry no message, so toString supplies the detail instead.
        String detalle = causa.getMessage() == null ? causa.toString() : causa.getMessage();
        JOptionPane.showMessageDialog(
                this,
                "No se pudieron actualizar las pestañas de abonados.\n\nDetalle: " + detalle,
                "BELDELOR - Abonados",
                JOptionPane.ERROR_MESSAGE);
        mostrarEstado("No se pudieron actualizar las pestañas de abonados.", Color.RED);
        btnRefresh.setEnabled(true);
        setCursor(cursorAnterior == null ? Cursor.getDefaultCursor() : cursorAnterior);
    }

    private void administrarAbonados(Long idAbonadoInicial) {
        Cursor cursorAnterior = getCursor();
        try {
            ServicioAbonados servicioAdministracion = new ServicioAbonados("ADMINISTRADOR_ABONADOS");
            int cambios = DialogoAdministracionAliasesAbonados.mostrar(
                    this,
                    servicioAdministracion,
                    idAbonadoInicial);
            // Zero or a negative count means the dialog saved nothing, so no view is refreshed.
            if (cambios <= 0) {
                setCursor(cursorAnterior == null ? Cursor.getDefaultCursor() : cursorAnterior);
                return;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            mostrarEstado("Actualizando vistas de abonados...", Color.BLUE);

            // With no tabs controller yet, a full synchronous initialisation already reads the
            // current data, so no worker is needed.
            if (controladorTabsAbonados == null) {
                inicializarTabsAbonados();
                if (controladorGestionManualEventosAbonados != null) {
                    controladorGestionManualEventosAbonados.refrescarInstalaciones();
                }
                solicitarSincronizacionMapaAutomatica();
                notificarCambioDatosAnaliticos();
                mostrarEstado("Abonados actualizados: " + cambios + ".", Color.BLUE);
                setCursor(cursorAnterior == null ? Cursor.getDefaultCursor() : cursorAnterior);
                return;
            }

            // The background refresh runs only when the tabs controller has a public
            // soportaRefrescoAdministradorHF32C method that returns Boolean.TRUE. A missing
            // method, a reflective failure or any other result counts as false.
            boolean controladorCompatibleHF32C = false;
            try {
                Method metodoCompatibilidad = controladorTabsAbonados.getClass()
                        .getMethod("soportaRefrescoAdministradorHF32C");
                Object resultadoCompatibilidad = metodoCompatibilidad.invoke(controladorTabsAbonados);
                controladorCompatibleHF32C = Boolean.TRUE.equals(resultadoCompatibilidad);
            } catch (ReflectiveOperationException | SecurityException ex) {
                Logger.getLogger(Pantalla_Principal.class.getName()).log(
                        Level.FINE,
                        "El controlador de pestañas cargado es anterior a HF32C; se evita un refresco bloqueante.",
                        ex);
            }

            // Without that support, the tabs are left alone here and show the changes at the next
            // manual refresh. The map and analytics are still notified.
            if (!controladorCompatibleHF32C) {
                solicitarSincronizacionMapaAutomatica();
                notificarCambioDatosAnaliticos();
                mostrarEstado(
                        "Abonados actualizados: " + cambios
                                + ". La vista de pestañas se actualizará al refrescar.",
                        Color.BLUE);
                setCursor(cursorAnterior == null ? Cursor.getDefaultCursor() : cursorAnterior);
                return;
            }

            // refrescarPestanasDesdeBase runs off the event dispatch thread. Its result is the
            // number of subscribers removed, and it is read in done().
            new SwingWorker<Integer, Void>() {
                @Override
                protected Integer doInBackground() {
                    return controladorTabsAbonados.refrescarPestanasDesdeBase();
                }

                @Override
                protected void done() {
                    try {
                        int abonadosRetirados = get();
                        if (controladorGestionManualEventosAbonados != null) {
                            controladorGestionManualEventosAbonados.refrescarInstalaciones();
                        }
                        solicitarSincronizacionMapaAutomatica();
                        notificarCambioDatosAnaliticos();
                        String mensaje = "Abonados actualizados: " + cambios + ".";
                        if (abonadosRetirados > 0) {
                            mensaje += " Se retiraron " + abonadosRetirados + " abonado(s) sin eventos.";
                        }
                        mostrarEstado(mensaje, Color.BLUE);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        manejarErrorActualizacionAbonadosHF32C(ex, cursorAnterior);
                    } catch (ExecutionException ex) {
                        Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                        manejarErrorActualizacionAbonadosHF32C(causa, cursorAnterior);
                    } catch (RuntimeException ex) {
                        manejarErrorActualizacionAbonadosHF32C(ex, cursorAnterior);
                    } finally {
                        // The cursor is restored on success and on error alike. The error handler
                        // also restores it, and setting it twice is harmless.
                        setCursor(cursorAnterior == null ? Cursor.getDefaultCursor() : cursorAnterior);
                    }
                }
            }.execute();
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.SEVERE,
                    "No se pudo abrir el Administrador de Abonados.",
                    ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo abrir el Administrador de Abonados.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Abonados",
                    JOptionPane.ERROR_MESSAGE);
            mostrarEstado("No se pudo administrar los abonados.", Color.RED);
            setCursor(cursorAnterior == null ? Cursor.getDefaultCursor() : cursorAnterior);
        }
    }

    /**
     * Shown when the administrator saved its changes but the later view refresh failed.
     */
    private void manejarErrorActualizacionAbonadosHF32C(Throwable error, Cursor cursorAnterior) {
        Logger.getLogger(Pantalla_Principal.class.getName()).log(
                Level.SEVERE,
                "No se pudieron actualizar las vistas de abonados después del administrador.",
                error);
        JOptionPane.showMessageDialog(
                this,
                "Los cambios de abonados fueron guardados, pero no se pudieron actualizar las vistas.\n\n"
                        + "Detalle: " + (error == null ? "Error no especificado." : error.getMessage()),
                "BELDELOR - Abonados",
                JOptionPane.ERROR_MESSAGE);
        mostrarEstado(
                "Los abonados fueron modificados, pero falló la actualización de las vistas.",
                Color.RED);
        setCursor(cursorAnterior == null ? Cursor.getDefaultCursor() : cursorAnterior);
    }

    /**
     * Devuelve el ID del único abonado del filtro del mapa cuando el modo es UNO
     * y el ID es positivo; en otro caso devuelve null.
     */
    private Long obtenerIdAbonadoInicialAdministradorMapa() {
        // Only the UNO mode with exactly one stored ID qualifies. A null or non-positive ID gives
        // null.
        if (modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.UNO && idsAbonadosFiltroMapa.size() == 1) {
            Long id = idsAbonadosFiltroMapa.iterator().next();
            return id != null && id > 0L ? id : null;
        }
        return null;
    }

    private void inicializarTabsAbonados() {
        inicializarTabsAbonados(false);
    }

    /**
     * Any existing controllers are closed before new ones are created. The manual-events
     * controller goes first because it depends on the tabs controller.
     */
    private void inicializarTabsAbonados(boolean diferirConsultaInicial) {
        controladorTabsAbonadosInicializado = false;
        try {
            if (controladorGestionManualEventosAbonados != null) {
                controladorGestionManualEventosAbonados.cerrar();
                controladorGestionManualEventosAbonados = null;
            }
            if (controladorTabsAbonados != null) {
                controladorTabsAbonados.cerrar();
            }
            controladorTabsAbonados = new ControladorTabsAbonados(
                    TabAbonados,
                    ContenedorPlanilla,
                    PlanillaPPal);
            // When the initial query is deferred, the tabs are built without reading the database.
            if (diferirConsultaInicial) {
                controladorTabsAbonados.inicializarSinConsulta();
            } else {
                controladorTabsAbonados.inicializar();
            }
            // The flag is volatile and becomes true only after the tabs initialised without
            // throwing.
            controladorTabsAbonadosInicializado = true;
            controladorTabsAbonados.setListenerSeleccionEvento(this::manejarSeleccionEventoTabla);
            controladorTabsAbonados.setListenerColorAbonado(abonado -> solicitarSincronizacionMapaAutomatica());

            // The manual-events controller receives the tabs controller it works with, so it must
            // be created after it.
            controladorGestionManualEventosAbonados = new ControladorGestionManualEventosAbonados(
                    this,
                    TabAbonados,
                    PlanillaPPal,
                    controladorTabsAbonados);
            controladorGestionManualEventosAbonados.inicializar();
            controladorGestionManualEventosAbonados.setListenerOperacionCompletada(() -> {
                solicitarSincronizacionMapaAutomatica();
                notificarCambioDatosAnaliticos();
            });
        } catch (Exception e) {
            // On failure both controllers are closed and nulled, and the flag stays false. Close
            // errors are logged at FINE so they do not hide the original error.
            controladorTabsAbonadosInicializado = false;
            if (controladorGestionManualEventosAbonados != null) {
                try {
                    controladorGestionManualEventosAbonados.cerrar();
                } catch (Exception exCerrar) {
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.FINE, null, exCerrar);
                }
            }
            controladorGestionManualEventosAbonados = null;
            if (controladorTabsAbonados != null) {
                try {
                    controladorTabsAbonados.cerrar();
                } catch (Exception exCerrar) {
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.FINE, null, exCerrar);
                }
            }
            controladorTabsAbonados = null;
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, e);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudieron inicializar las pestañas de abonados.\n\n"
                            + "La tabla General continuará disponible.\n\n"
                            + "Detalle: " + e.getMessage(),
                    "BELDELOR - Abonados",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Volatile because the watchdog thread reads it while other threads update it.
     */
    private volatile String etapaArranque15DB = "SIN_INICIAR";
    private Timer t;
    private int s;
    private int cs;

    private void marcarEtapaArranque15DB(String etapa) {
        etapaArranque15DB = etapa;
        System.out.println("[ArranqueDiagnostico][15DB] " + etapa);
    }

    // Hilo demonio que, tras cada pausa, vuelca las trazas de los hilos
    // relevantes si el arranque todavía no terminó.
    private void iniciarVigilanciaArranque15DB() {
        // The watchdog sleeps 30 s, 60 s and 120 s in turn, so it can dump at about 30, 90 and 210
        // seconds after starting. It stops as soon as preparation ends or the thread is
        // interrupted.
        Thread vigilancia = new Thread(() -> {
            long[] pausas = {30_000L, 60_000L, 120_000L};
            for (long pausa : pausas) {
                try {
                    Thread.sleep(pausa);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!preparandoArranque15DB) {
                    return;
                }
                System.err.println("[ArranqueDiagnostico][15DB] ESPERA PROLONGADA: "
                        + etapaArranque15DB + "; capturando hilos relevantes.");
                int registrados = 0;
                for (Map.Entry<Thread, StackTraceElement[]> entrada
                        : Thread.getAllStackTraces().entrySet()) {
                    Thread hilo = entrada.getKey();
                    String nombre = hilo.getName();
                    // Only event-queue, SwingWorker and pool threads are dumped.
                    if (!nombre.startsWith("AWT-EventQueue")
                            && !nombre.contains("SwingWorker")
                            && !nombre.startsWith("pool-")) {
                        continue;
                    }
                    System.err.println("[ArranqueDiagnostico][15DB] HILO "
                            + nombre + " [" + hilo.getState() + "]");
                    StackTraceElement[] traza = entrada.getValue();
                    // At most 35 frames are printed per thread.
                    for (int k = 0; k < Math.min(traza.length, 35); k++) {
                        System.err.println("[ArranqueDiagnostico][15DB]   at "
                                + traza[k]);
                    }
                    // At most 12 matching threads are printed per dump.
                    if (++registrados >= 12) {
                        break;
                    }
                }
            }
        }, "BELDELOR-15DB-VigilanciaArranque");
        // Daemon, so this thread never keeps the JVM alive.
        vigilancia.setDaemon(true);
        vigilancia.start();
    }
}
