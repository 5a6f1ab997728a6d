package BELDELOR;
import Controladores.ControladorAnalisis;
import Controladores.ControladorGestionManualEventosAbonados;
import Controladores.ControladorTabsAbonados;
import Herramientas.NormalizadorFechaHora;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.FuenteOtra;
import Modelo.ModeloTablaEventosBeldelorPaginado;
import Modelo.RegistroCapturaMapa;
import Modelo.RepresentacionMapaOtraFuente;
import Servicios.ServicioEventos;
import Servicios.ServicioEvidenciasCartograficasAnaliticas;
import Servicios.ServicioMapaOtrasFuentes;
import Servicios.ServicioSincronizacionMapa;
import VeldaVik.view.VentanaMapaAnalitico;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstadoTemporalMapa;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.service.ServicioMapaCalorGeneral;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Pantalla principal de BELDELOR.
 * Orquesta la tabla, pestañas, importaciones, exportaciones, análisis y mapa.
 */
public class Pantalla_Principal extends JFrame {

    // ====================================
    // ATRIBUTOS
    // ====================================
    private ServicioEventos servicioEventos;
    private ControladorTabsAbonados controladorTabsAbonados;
    /**
     * Marked volatile because it may be read outside the event thread.
     */
    private volatile boolean controladorTabsAbonadosInicializado;
    private ControladorAnalisis controladorAnalisis;
    private ControladorGestionManualEventosAbonados controladorGestionManualEventosAbonados;
    private ControladorTabsAbonados.SeleccionEvento seleccionEventoAreaCarga;
    private boolean busquedaActiva = false;

    private JTable tablaBusquedaActiva;

    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private ControladorTemporalMapa controladorTemporalMapa;

    /**
     * These three flags coordinate map synchronization and are all reset together when the
     * forensic state is cleared.
     */
    private boolean sincronizacionMapaEnCurso = false;
    private boolean sincronizacionMapaProgramada = false;
    private boolean sincronizacionMapaPendiente = false;
    /**
     * Atomic so workers can see a cancel request set on the event thread.
     */
    private final AtomicBoolean cancelacionSincronizacionMapaSolicitada = new AtomicBoolean(false);
    private SwingWorker<ServicioSincronizacionMapa.DatosSincronizacionMapa, Void> workerLecturaSincronizacionMapa;
    private SwingWorker<PreparacionFinalMapa, Void> workerPreparacionFinalSincronizacionMapa;
    private Timer timerSincronizacionMapaProgresiva;
    private VistaPreviaController.SesionSincronizacionProgresiva sesionSincronizacionMapaProgresiva;
    private ServicioSincronizacionMapa.DatosSincronizacionMapa datosSincronizacionMapaProgresiva;
    private final List<FuenteOtra> fuentesDisponiblesOtrasMapa = new ArrayList<>();
    /**
     * The linked set keeps selection order and ignores duplicate ids.
     */
    private final Set<Long> idsFuentesOtrasMapa = new LinkedHashSet<>();
    private long[] clavesMomentosOtrasFuentesMapa = new long[0];
    private SwingWorker<ResultadoCargaOtrasFuentesMapa, Void> workerOtrasFuentesMapa;
    private SwingWorker<List<FuenteOtra>, Void> workerListadoFuentesOtrasMapa;
    private SwingWorker<long[], Void> workerCronologiaOtrasFuentesMapa;
    private long totalHuellasOtrasFuentesMapa = 0L;
    private int huellasCargadasOtrasFuentesMapa = 0;
    /**
     * Increases with each analytic other-source load; only the load matching the current value may
     * update the map.
     */
    private long secuenciaCargaOtrasFuentesMapa = 0L;
    private boolean universoAnaliticoMapaActivo = false;
    /**
     * These hold the analytic universe only while it is active; deactivation clears them.
     */
    private final Set<Integer> idsEventosUniversoAnaliticoMapa = new LinkedHashSet<>();
    private final List<RegistroCartograficoAnalitico> registrosOtrasUniversoAnaliticoMapa = new ArrayList<>();
    /**
     * The value is "" whenever no analytic universe is active.
     */
    private String referenciaUniversoAnaliticoMapa = "";
    private EstadoMapaCentralPrevio estadoMapaCentralPrevioAnalitico;
    private SwingWorker<ServicioMapaCalorGeneral.Resultado, Void> workerMapaCalorGeneral;
    private Timer timerRecargaMapaCalorGeneral;
    private boolean recargaMapaCalorGeneralPendiente = false;
    /**
     * The empty default is immutable; replace the list rather than adding to it.
     */
    private List<PoligonoCoberturaVP> basePendienteMapaCalorGeneral = Collections.emptyList();

    /**
     * Resultado interno de proyección de OTRAS FUENTES.
     */
    private static final class ResultadoCargaOtrasFuentesMapa {

        private final ServicioMapaOtrasFuentes.CapaPreparada capa;
        private final long totalHuellas;
        private final boolean limitado;

        private ResultadoCargaOtrasFuentesMapa(ServicioMapaOtrasFuentes.CapaPreparada capa, long totalHuellas,
                boolean limitado) {
            this.capa = capa;
            // Negative totals are clamped to zero.
            this.totalHuellas = Math.max(0L, totalHuellas);
            this.limitado = limitado;
        }
    }

    // Cronómetro del mensaje de estado: timer, segundos y centésimas
    private Timer t;
    private int s;
    private int cs;

    private JCheckBox chkMostrarMapaCalor;
    private JCheckBox chkMostrarOtrasFuentesMapa;

    /**
     * Clears every map-related state before a new forensic session. The cancel flag is set before
     * the workers are cancelled, then timers stop, then flags and collections reset. The map and
     * its summaries are redrawn last, so they reflect the empty state.
     */
    private void limpiarEstadoAnaliticoMapaParaNuevaSesionForense() {
        pausarReproduccionTemporalMapa();
        cancelacionSincronizacionMapaSolicitada.set(true);
        if (workerLecturaSincronizacionMapa != null && !workerLecturaSincronizacionMapa.isDone()) {
            workerLecturaSincronizacionMapa.cancel(true);
        }
        if (workerPreparacionFinalSincronizacionMapa != null && !workerPreparacionFinalSincronizacionMapa.isDone()) {
            workerPreparacionFinalSincronizacionMapa.cancel(true);
        }
        if (workerOtrasFuentesMapa != null && !workerOtrasFuentesMapa.isDone()) {
            workerOtrasFuentesMapa.cancel(true);
        }
        if (workerListadoFuentesOtrasMapa != null && !workerListadoFuentesOtrasMapa.isDone()) {
            workerListadoFuentesOtrasMapa.cancel(true);
        }
        if (workerCronologiaOtrasFuentesMapa != null && !workerCronologiaOtrasFuentesMapa.isDone()) {
            workerCronologiaOtrasFuentesMapa.cancel(true);
        }
        if (workerMapaCalorGeneral != null && !workerMapaCalorGeneral.isDone()) {
            workerMapaCalorGeneral.cancel(true);
        }
        if (timerSincronizacionMapaProgresiva != null) {
            timerSincronizacionMapaProgresiva.stop();
        }
        if (timerRecargaMapaCalorGeneral != null) {
            timerRecargaMapaCalorGeneral.stop();
        }
        sincronizacionMapaEnCurso = false;
        sincronizacionMapaProgramada = false;
        sincronizacionMapaPendiente = false;
        sesionSincronizacionMapaProgresiva = null;
        datosSincronizacionMapaProgresiva = null;
        recargaMapaCalorGeneralPendiente = false;
        basePendienteMapaCalorGeneral = Collections.emptyList();
        desactivarUniversoAnaliticoMapaTemporal();
        idsEventosUniversoAnaliticoMapa.clear();
        registrosOtrasUniversoAnaliticoMapa.clear();
        referenciaUniversoAnaliticoMapa = "";
        estadoMapaCentralPrevioAnalitico = null;
        clavesMomentosOtrasFuentesMapa = new long[0];
        fuentesDisponiblesOtrasMapa.clear();
        idsFuentesOtrasMapa.clear();
        totalHuellasOtrasFuentesMapa = 0L;
        huellasCargadasOtrasFuentesMapa = 0;
        // quitarTodo is preferred; the panel is cleared directly only when there is no controller.
        if (vistaPreviaController != null) {
            vistaPreviaController.quitarTodo();
        } else if (mapaPreviewPanel != null) {
            mapaPreviewPanel.limpiar();
        }
        if (mapaPreviewPanel != null) {
            mapaPreviewPanel.limpiarCapaOtrasFuentes();
            mapaPreviewPanel.limpiarMapaCalor();
            mapaPreviewPanel.limpiarRecorridoAnalitico();
            // The heat-map layer is hidden and its checkbox unticked, so the two stay consistent.
            mapaPreviewPanel.setMostrarMapaCalor(false);
        }
        if (chkMostrarMapaCalor != null) {
            chkMostrarMapaCalor.setSelected(false);
        }
        reconstruirEstadoTemporalMapa();
        actualizarContextoUniversoAnaliticoMapa();
        actualizarFiltroSoloVisiblesMapa();
        actualizarResumenFuentesOtrasMapa();
        actualizarResumenEventosMapa();
        aplicarConfiguracionMapasCapasPrincipal();
    }

    /**
     * A window is current only if the analysis is not marked stale and its result id equals the
     * latest result id. The unified result's id is preferred on both sides, and a null id on
     * either side counts as not current.
     */
    private boolean esVentanaAnaliticaVigente(VentanaMapaAnalitico ventana) {
        if (ventana == null || controladorAnalisis == null || controladorAnalisis.isResultadoAnaliticoDesactualizado()) {
            return false;
        }
        String idVentana = ventana.getResultadoUnificado() != null
                ? ventana.getResultadoUnificado().getIdAnalisis()
                : ventana.getResultado() != null ? ventana.getResultado().getIdAnalisis() : null;
        String idActual = controladorAnalisis.getUltimoResultadoUnificado() != null
                ? controladorAnalisis.getUltimoResultadoUnificado().getIdAnalisis()
                : controladorAnalisis.getUltimoResultado() != null
                        ? controladorAnalisis.getUltimoResultado().getIdAnalisis() : null;
        return idVentana != null && idVentana.equals(idActual);
    }

    private void desactivarUniversoAnaliticoMapaTemporal() {
        // Nothing to undo when the universe is inactive and no previous map state was saved.
        if (!universoAnaliticoMapaActivo && estadoMapaCentralPrevioAnalitico == null) {
            return;
        }
        universoAnaliticoMapaActivo = false;
        referenciaUniversoAnaliticoMapa = "";
        idsEventosUniversoAnaliticoMapa.clear();
        registrosOtrasUniversoAnaliticoMapa.clear();
        clavesMomentosOtrasFuentesMapa = new long[0];
        // A pending load for the analytic layer is cancelled. Its done() would also bail out
        // because the universe is now inactive.
        if (workerOtrasFuentesMapa != null && !workerOtrasFuentesMapa.isDone()) {
            workerOtrasFuentesMapa.cancel(true);
        }
        estadoMapaCentralPrevioAnalitico = null;
        actualizarContextoUniversoAnaliticoMapa();
        actualizarFiltroSoloVisiblesMapa();
    }

    private void cargarCapaOtrasFuentesAnaliticaAsync() {
        if (!universoAnaliticoMapaActivo || mapaPreviewPanel == null) {
            return;
        }
        if (workerOtrasFuentesMapa != null && !workerOtrasFuentesMapa.isDone()) {
            workerOtrasFuentesMapa.cancel(true);
        }
        // Each load takes a new sequence number; done() compares it with the field, so a result
        // from a superseded load is dropped even if its cancel came too late.
        long secuenciaCarga = ++secuenciaCargaOtrasFuentesMapa;
        // The background thread iterates this copy; the live list can be cleared on the event
        // thread by desactivarUniversoAnaliticoMapaTemporal while the load runs.
        final List<RegistroCartograficoAnalitico> base = new ArrayList<>(registrosOtrasUniversoAnaliticoMapa);
        // The temporal state is read here, before the worker starts. A null controller or state
        // means every record with coordinates is shown.
        final EstadoTemporalMapa estado = controladorTemporalMapa == null ? null : controladorTemporalMapa.getEstado();
        final ModoTemporalMapa modo = estado == null ? ModoTemporalMapa.TODOS : estado.getModo();
        final LocalDateTime momento = estado == null ? null : estado.getMomentoActual();
        final Duration ventana = estado == null ? null : estado.getDuracionVentana();
        workerOtrasFuentesMapa = new SwingWorker<ResultadoCargaOtrasFuentesMapa, Void>() {
            @Override
            protected ResultadoCargaOtrasFuentesMapa doInBackground() {
                List<RepresentacionMapaOtraFuente> reps = new ArrayList<>();
                LocalDateTime desde = null;
                // The window only sets a lower bound when it is strictly positive; a zero or
                // negative duration leaves desde null and imposes no lower limit.
                if (momento != null && ventana != null && !ventana.isNegative() && !ventana.isZero()) {
                    desde = momento.minus(ventana);
                }
                for (RegistroCartograficoAnalitico reg : base) {
                    if (reg == null || !reg.tieneCoordenadas()) {
                        continue;
                    }
                    LocalDateTime momentoRegistro = reg.getMomento();
                    boolean incluir;
                    if (modo == ModoTemporalMapa.TODOS || momento == null) {
                        incluir = true;
                    } else if (modo == ModoTemporalMapa.EVENTO_INDIVIDUAL) {
                        // In single-event mode a record appears only when the current event is
                        // external and its moment equals the current moment exactly.
                        incluir = controladorTemporalMapa != null && controladorTemporalMapa.esEventoExternoActual()
                                && momentoRegistro != null && momentoRegistro.equals(momento);
                    } else {
                        // Window mode includes both ends: with momento 12:00 and a 30-minute
                        // window, records from 11:30 through 12:00 are kept, and one at 12:00:01
                        // is not.
                        incluir = momentoRegistro != null && !momentoRegistro.isAfter(momento)
                                && (desde == null || !momentoRegistro.isBefore(desde));
                    }
                    if (incluir) {
                        reps.add(convertirRegistroAnaliticoAOtraFuenteMapa(reg));
                    }
                }
                ServicioMapaOtrasFuentes.CapaPreparada capa = new ServicioMapaOtrasFuentes().prepararCapa(reps);
                // The total is the count of records that passed the filter, and this path never
                // marks the result as limited.
                return new ResultadoCargaOtrasFuentesMapa(capa, reps.size(), false);
            }

            @Override
            protected void done() {
                // The result is discarded if the load was cancelled, a newer load started, or the
                // analytic universe was turned off meanwhile.
                if (isCancelled() || secuenciaCarga != secuenciaCargaOtrasFuentesMapa
                        || !universoAnaliticoMapaActivo) {
                    return;
                }
                try {
                    ResultadoCargaOtrasFuentesMapa resultado = get();
                    mapaPreviewPanel.setCapaOtrasFuentes(resultado.capa == null
                            ? Collections.emptyList() : resultado.capa.getPoligonos());
                    mapaPreviewPanel.setMostrarOtrasFuentes(chkMostrarOtrasFuentesMapa != null
                            && chkMostrarOtrasFuentesMapa.isSelected());
                    totalHuellasOtrasFuentesMapa = resultado.totalHuellas;
                    huellasCargadasOtrasFuentesMapa = resultado.capa == null ? 0 : resultado.capa.getGraficadas();
                    actualizarResumenFuentesOtrasMapa();
                    actualizarResumenEventosMapa();
                    actualizarEstadoMapaPrincipalEnGestor();
                } catch (Exception ex) {
                    // get() wraps worker failures in ExecutionException, so the cause is logged
                    // when present.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.WARNING,
                            "No se pudo representar OTRAS FUENTES del universo analítico.", causa);
                }
            }
        };
        workerOtrasFuentesMapa.execute();
    }

    /**
     * Builds a single-appearance representation of one analytic record. Missing numeric values
     * become empty strings, and a missing source id becomes 0.
     */
    private RepresentacionMapaOtraFuente convertirRegistroAnaliticoAOtraFuenteMapa(RegistroCartograficoAnalitico reg) {
        RepresentacionMapaOtraFuente representacion = new RepresentacionMapaOtraFuente();
        representacion.setIdFuente(reg.getIdFuenteOtra() == null ? 0L : reg.getIdFuenteOtra().longValue());
        representacion.setIdRegistro(reg.getIdRegistroOtraFuente());
        representacion.setDescripcionFuente(reg.getDescripcionFuente());
        representacion.setFechaHora(
                reg.getMomento() == null ? "" : NormalizadorFechaHora.formatear(reg.getMomento()));
        representacion.setCelda(reg.getCelda());
        representacion.setLocalidad(reg.getLocalidad());
        representacion.setProvincia(reg.getProvincia());
        representacion.setLatitud(reg.getLatitud() == null ? "" : String.valueOf(reg.getLatitud()));
        representacion.setLongitud(reg.getLongitud() == null ? "" : String.valueOf(reg.getLongitud()));
        representacion.setRadioCobertura(
                reg.getRadioCoberturaKm() == null ? "" : String.valueOf(reg.getRadioCoberturaKm()));
        representacion.setAzimut(reg.getAzimut() == null ? "" : String.valueOf(reg.getAzimut()));
        representacion.setAperturaHorizontal(
                reg.getAperturaHorizontal() == null ? "" : String.valueOf(reg.getAperturaHorizontal()));
        // One record is one appearance, so the first and last dates equal its own date, or "" when
        // it has no moment.
        representacion.setApariciones(1L);
        representacion.setPrimeraFecha(representacion.getFechaHora());
        representacion.setUltimaFecha(representacion.getFechaHora());
        return representacion;
    }

    /**
     * Returns null when there is no request, the request has no references, the capture yields
     * nothing, or the window holds no result. Throws when the window belongs to an older analysis.
     */
    private EvidenciaCartograficaAnalitica capturarDesdeMapaAnaliticoIndependiente(VentanaMapaAnalitico ventana) {
        if (ventana == null || ventana.getSolicitud() == null || !ventana.getSolicitud().tieneReferencias()) {
            return null;
        }
        if (!esVentanaAnaliticaVigente(ventana)) {
            throw new IllegalStateException(
                    "La captura pertenece a un análisis anterior. Recalcule el análisis antes de generar evidencia cartográfica.");
        }
        SolicitudEvidenciaCartograficaAnalitica solicitud = ventana.getSolicitud();
        RegistroCapturaMapa captura = obtenerServicioCapturaMapa().solicitarCaptura(
                ventana,
                Collections.singletonList(ventana.crearObjetivoCaptura()),
                ventana.getMomentoCapturaVisible(),
                ventana.getModoCapturaVisible(),
                ventana.getRangoCapturaVisible(),
                obtenerSesionForenseActivaParaMapa());
        if (captura == null) {
            return null;
        }
        ServicioEvidenciasCartograficasAnaliticas servicio = new ServicioEvidenciasCartograficasAnaliticas();
        EvidenciaCartograficaAnalitica evidencia;
        // When both results exist, the unified result is used for the id and configuration.
        if (ventana.getResultadoUnificado() != null) {
            ResultadoAnalisisUnificado resultado = ventana.getResultadoUnificado();
            evidencia = servicio.registrar(solicitud, captura, resultado.getIdAnalisis(), resultado.getConfiguracion());
        } else if (ventana.getResultado() != null) {
            ResultadoAnalisisBase resultado = ventana.getResultado();
            evidencia = servicio.registrar(solicitud, captura, resultado.getIdAnalisis(), resultado.getConfiguracion());
        } else {
            return null;
        }
        if (controladorAnalisis != null) {
            controladorAnalisis.notificarEvidenciaCartograficaRegistrada(evidencia.getIdEvidencia());
        }
        mostrarEstado(
                "Captura cartográfica analítica registrada: " + evidencia.getCodigo() + ".",
                Color.BLUE);
        return evidencia;
    }

    private void notificarCambioDatosAnaliticos() {
        if (controladorAnalisis != null) {
            controladorAnalisis.notificarCambioDatosFuente();
        }
    }

    private void notificarCambioOtrasFuentesMapaYAnalisis() {
        // The analysis is told its sources changed before the map's other-source list is reloaded.
        notificarCambioDatosAnaliticos();
        recargarFuentesOtrasMapaAsync(true);
    }

    private void recargarTabla() {
        try {
            if (servicioEventos == null) {
                servicioEventos = new ServicioEventos();
            }
            // The selection and search state are reset first, because the table model is about to
            // be replaced.
            seleccionEventoAreaCarga = null;
            busquedaActiva = false;
            tablaBusquedaActiva = null;
            servicioEventos.cargarBaseEnTabla(PlanillaPPal);
            aplicarRenderTabla();
            actualizarEncabezadosTabla();
            // Subscriber tabs are refreshed asynchronously only once the controller is
            // initialized. In that case installations are refreshed in the success callback;
            // otherwise they are refreshed directly.
            if (controladorTabsAbonados != null && controladorTabsAbonadosInicializado) {
                controladorTabsAbonados.refrescarPestanasDesdeBaseAsincrono(
                        retirados -> {
                            if (controladorGestionManualEventosAbonados != null) {
                                controladorGestionManualEventosAbonados.refrescarInstalaciones();
                            }
                        },
                        fallo -> Logger.getLogger(Pantalla_Principal.class.getName()).log(
                                Level.WARNING,
                                "GENERAL se recargó, pero no se pudieron refrescar las pestañas de abonados.",
                                fallo));
            } else if (controladorGestionManualEventosAbonados != null) {
                controladorGestionManualEventosAbonados.refrescarInstalaciones();
            }
            // With the paginated model the map is cleared instead of synchronized.
            boolean modoPaginado = PlanillaPPal != null
                    && PlanillaPPal.getModel() instanceof ModeloTablaEventosBeldelorPaginado;
            if (modoPaginado) {
                if (vistaPreviaController != null) {
                    vistaPreviaController.quitarTodo();
                }
            } else {
                solicitarSincronizacionMapaAutomatica();
            }
            // The analysis is notified after every reload so it can mark its result as stale.
            notificarCambioDatosAnaliticos();
        } catch (Exception e) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, e);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo recargar la tabla desde la base de datos.\n\nDetalle: " + e.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Counts timer ticks. Every 100 ticks increments s, and when s reaches 1 the timer stops, both
     * counters reset and the status is refreshed. The status therefore clears after 100 ticks.
     */
    private ActionListener accion = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            cs++;

            if (cs == 100) {
                cs = 0;
                s++;
            }

            if (s == 1) {
                t.stop();
                s = 0;
                cs = 0;
                actualizarEstado();
            }
        }
    };

    private JCheckBox chkColorDinamico;

    private JComboBox<String> cmbColorFijo;
    private JMenu AcercaDe;
    private JMenuItem AcercaDeBELDELOR;
    private JPanel AreaPrincipal;
    private JScrollPane ContenedorPlanilla;
    private JMenu Exportar;
    private JMenuItem ImpMenuTXT;
    private JMenu Importar;
    private JMenuItem JMenuItm_Salir;
    private JMenu JMenu_ARCHIVO;
    private JMenuItem MAImpAdC;
    private JMenuItem MEdBuscar;
    private JMenuItem MEdBusquedaAvanzada;
    private JMenuItem MEdEliminarTabla;
    private JMenuItem MEdReemplazar;
    private JMenuItem MEdRevisar;
    private JMenuItem MiLicencia;
    private JMenuItem MenuActualizacionesR5;
    private JPanel PanelAdminTabla;
    private JTable PlanillaPPal;
    private JMenuItem REESTABLECER;
    private JMenuItem SopMAIL;
    private JMenuItem SopMU;
    private JMenuItem SopWSP;
    private JMenuItem SopYT;
    private JMenuItem TXT;
    private JTabbedPane TabAbonados;
    // FIN DE VARIABLES
}
