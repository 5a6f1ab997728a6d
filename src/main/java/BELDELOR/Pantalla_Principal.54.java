package BELDELOR;

import Renvatix.ConfiguracionExportacionKMZ;

import Modelo.Abonado;
import Modelo.ContextoLoteImportacion;
import Servicios.ServicioSincronizacionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.GestorMapasActivos;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstadoTemporalMapa;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.TipoMapaBase;
import java.awt.Color;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class Pantalla_Principal extends JFrame {

    private Servicios.ServicioSincronizacionMapa servicioSincronizacionMapa;
    private ContextoLoteImportacion contextoLoteImportacionActivo;
    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private GestorMapasActivos gestorMapasActivos;
    private ControladorTemporalMapa controladorTemporalMapa;

    private final List<Abonado> abonadosDisponiblesFiltroMapa = new ArrayList<>();
    private final Set<Long> idsAbonadosFiltroMapa = new LinkedHashSet<>();
    private boolean incluirSinAsignarFiltroMapa;
    private boolean haySinAsignarDisponibleMapa;
    private boolean sincronizacionMapaEnCurso;
    private boolean sincronizacionMapaPendiente;
    private boolean mostrarResultadoSincronizacionMapaPendiente;
    /**
     * Atomic because the background thread polls it through the cancellation supplier.
     */
    private final AtomicBoolean cancelacionSincronizacionMapaSolicitada = new AtomicBoolean(false);
    private SwingWorker<Servicios.ServicioSincronizacionMapa.DatosSincronizacionMapa, Void> workerLecturaSincronizacionMapa;
    private Timer timerSincronizacionMapaProgresiva;
    private VistaPreviaController.SesionSincronizacionProgresiva sesionSincronizacionMapaProgresiva;
    private Servicios.ServicioSincronizacionMapa.DatosSincronizacionMapa datosSincronizacionMapaProgresiva;
    private boolean mostrarResultadoSincronizacionMapaActual;
    private Cursor cursorAnteriorSincronizacionMapa;
    private boolean botonSincronizarMapaHabilitadoAnterior = true;
    private long inicioAplicacionMapaProgresivaNanos;
    private long inicioPreparacionSqliteMapaNanos;
    private long duracionPreparacionSqliteMapaMs;
    private int cantidadBloquesEdtSincronizacionMapa;
    private long maxDuracionBloqueEdtMapaMs;

    /**
     * Tiempo máximo reservado a cada bloque EDT de la sincronización progresiva del Mapa.
     */
    private static final long PRESUPUESTO_BLOQUE_EDT_MAPA_NANOS = TimeUnit.MILLISECONDS.toNanos(35L);

    private ModoFiltroAbonadosMapa modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;
    private JTabbedPane TabCentral;
    private JButton btnCancelarSincronizacionMapa;
    private JButton btnSincronizarMapa;
    private JCheckBox chkMostrarMapaCalor;
    private JCheckBox chkSeguimientoMapa;
    private JPanel panelModuloMapa;

    private void actualizarDatasetMapasDesacoplados() {
        if (gestorMapasActivos == null || vistaPreviaController == null) {
            return;
        }
        gestorMapasActivos.actualizarDataset(vistaPreviaController.getPoligonos(),
                new ArrayList<>(abonadosDisponiblesFiltroMapa),
                haySinAsignarDisponibleMapa);
        System.out.println("[MapaDesacoplado][15DF] Dataset vigente compartido: poligonos="
                + vistaPreviaController.getPoligonos().size() + " | abonados="
                + abonadosDisponiblesFiltroMapa.size()
                + " | desacoplados_abiertos=" + gestorMapasActivos.getCantidadMapasDesacoplados());
    }

    private void actualizarEstadoTemporalMapasDesacoplados() {
        if (gestorMapasActivos == null || controladorTemporalMapa == null) {
            return;
        }
        EstadoTemporalMapa estado = controladorTemporalMapa.getEstado();
        if (estado == null) {
            return;
        }
        gestorMapasActivos.actualizarEstadoTemporal(estado.getModo(), estado.getMomentoActual(),
                estado.getDuracionVentana(), estado.isMostrarEventosSinFecha());
    }

    private void actualizarEstadoMapaPrincipalEnGestor() {
        if (gestorMapasActivos == null) {
            return;
        }
        gestorMapasActivos.actualizarEstadoMapaPrincipal(
                describirFiltroAbonadosMapaPrincipal(),
                chkSeguimientoMapa != null && chkSeguimientoMapa.isSelected(),
                mapaPreviewPanel == null ? TipoMapaBase.OPENSTREETMAP : mapaPreviewPanel.getTipoMapaBase(),
                mapaPreviewPanel == null || mapaPreviewPanel.isMostrarCoberturas(),
                mapaPreviewPanel == null || mapaPreviewPanel.isMostrarAntenas(),
                mapaPreviewPanel != null && mapaPreviewPanel.isMostrarOtrasFuentes());
    }

    private String describirContextoCapturaMapaPrincipal() {
        String filtro = describirFiltroAbonadosMapaPrincipal();
        if (chkMostrarMapaCalor != null && chkMostrarMapaCalor.isSelected()) {
            return filtro + " · Mapa de calor";
        }
        return filtro;
    }

    private String describirFiltroAbonadosMapaPrincipal() {
        // This depends on the declaration order of ModoFiltroAbonadosMapa. Ordinal 1 is a single
        // subscriber, 2 is a custom selection, and anything else means all. Reordering the
        // constants changes these labels.
        switch (modoFiltroAbonadosMapa.ordinal()) {
            case 1: {
                if (idsAbonadosFiltroMapa.isEmpty()) return "Un abonado";
                // Only the first selected id is described. An unknown id falls back to the generic
                // label.
                Abonado abonado = buscarAbonadoDisponibleMapa(idsAbonadosFiltroMapa.iterator().next());
                return abonado == null ? "Un abonado" : ServicioSincronizacionMapa.describirAbonado(abonado);
            }
            case 2: {
                List<String> descripciones = new ArrayList<>();
                for (Long id : idsAbonadosFiltroMapa) {
                    Abonado seleccionado = buscarAbonadoDisponibleMapa(id);
                    if (seleccionado != null) descripciones.add(ServicioSincronizacionMapa.describirAbonado(seleccionado));
                }
                if (incluirSinAsignarFiltroMapa) descripciones.add("SIN ASIGNAR");
                if (descripciones.isEmpty()) return "Selección personalizada";
                // Up to three names are joined in full. Beyond that, the first three are followed
                // by a count; five entries give "a, b, c +2". "SIN ASIGNAR" counts as an entry.
                if (descripciones.size() <= 3) return String.join(", ", descripciones);
                return String.join(", ", descripciones.subList(0, 3)) + " +" + (descripciones.size() - 3);
            }
            default:
                return haySinAsignarDisponibleMapa ? "Todos los abonados + SIN ASIGNAR" : "Todos los abonados";
        }
    }

    /**
     * Volatile so that writes from other threads are seen by the EDT checks below.
     */
    private volatile boolean importacionLibroMasivoEnCurso;
    private volatile boolean eliminacionTablaEnCurso;

    private void inicializarSincronizacionMapaDiferida() {
        if (TabCentral == null) {
            return;
        }

        TabCentral.addChangeListener(e -> {
            if (!estaModuloMapaSeleccionado()) {
                return;
            }

            // Al activar el módulo Mapa se consume la sincronización que quedó pendiente.
            if (sincronizacionMapaPendiente && !sincronizacionMapaEnCurso) {
                System.out.println("[Mapa][HF38-6C2] Módulo Mapa activado; se consumirá la sincronización pendiente.");
                programarSincronizacionMapaPendienteSiCorresponde();
            }
        });
    }

    private boolean estaModuloMapaSeleccionado() {
        return TabCentral != null
                && panelModuloMapa != null
                && TabCentral.getSelectedComponent() == panelModuloMapa;
    }

    private void solicitarSincronizacionMapaAutomatica() {
        if (vistaPreviaController == null) {
            return;
        }

        // Remembered so that the deferral is logged only once per pending period.
        boolean yaEstabaPendiente = sincronizacionMapaPendiente;
        sincronizacionMapaPendiente = true;
        if (!sincronizacionMapaEnCurso) {
            actualizarProgresoSincronizacionMapa(0, "Sincronización pendiente");
        }

        // During a bulk import, a table deletion or an active import batch, the request is only
        // marked as pending.
        if (importacionLibroMasivoEnCurso || eliminacionTablaEnCurso
                || (contextoLoteImportacionActivo != null && contextoLoteImportacionActivo.isActivo())) {
            return;
        }

        if (!estaModuloMapaSeleccionado()) {
            if (!yaEstabaPendiente) {
                System.out.println("[Mapa][HF38-6C2] Cambio de datos detectado; Mapa no visible, sincronización diferida.");
            }
            return;
        }

        programarSincronizacionMapaPendienteSiCorresponde();
    }

    private void sincronizarMapaDesdeBase(boolean mostrarResultado) {
        if (vistaPreviaController == null) {
            return;
        }

        if (eliminacionTablaEnCurso) {
            sincronizacionMapaPendiente = true;
            // The OR keeps a pending request that wants a visible result from being downgraded by
            // a later silent one.
            mostrarResultadoSincronizacionMapaPendiente |= mostrarResultado;
            actualizarProgresoSincronizacionMapa(0, "Sincronizaci\u00f3n pendiente");
            if (mostrarResultado) {
                mostrarEstado("La sincronizaci\u00f3n del Mapa se realizar\u00e1 al finalizar la eliminaci\u00f3n en curso.",
                        Color.BLUE);
            }
            return;
        }

        if (importacionLibroMasivoEnCurso) {
            sincronizacionMapaPendiente = true;
            mostrarResultadoSincronizacionMapaPendiente |= mostrarResultado;
            actualizarProgresoSincronizacionMapa(0, "Sincronizaci\u00f3n pendiente");
            if (mostrarResultado) {
                mostrarEstado("La sincronizaci\u00f3n del Mapa se realizar\u00e1 al finalizar la importaci\u00f3n en curso.",
                        Color.BLUE);
            }
            return;
        }

        // Requests made during a running sync collapse into a single pending flag. They are never
        // queued one by one.
        if (sincronizacionMapaEnCurso) {
            sincronizacionMapaPendiente = true;
            mostrarResultadoSincronizacionMapaPendiente |= mostrarResultado;
            return;
        }

        sincronizacionMapaPendiente = false;
        sincronizacionMapaEnCurso = true;
        mostrarResultadoSincronizacionMapaActual = mostrarResultado;
        cursorAnteriorSincronizacionMapa = getCursor();
        // This must be captured before the button is disabled below, or the saved state would
        // always read false.
        botonSincronizarMapaHabilitadoAnterior = btnSincronizarMapa.isEnabled();
        // Clears a cancel left over from the previous run, which would otherwise abort this one at
        // once.
        cancelacionSincronizacionMapaSolicitada.set(false);
        cantidadBloquesEdtSincronizacionMapa = 0;
        maxDuracionBloqueEdtMapaMs = 0L;
        duracionPreparacionSqliteMapaMs = 0L;
        inicioPreparacionSqliteMapaNanos = System.nanoTime();

        btnSincronizarMapa.setEnabled(false);
        btnCancelarSincronizacionMapa.setEnabled(true);
        // Temporal playback is paused so it does not run while the map is being rebuilt.
        pausarReproduccionTemporalMapa();
        actualizarProgresoSincronizacionMapa(1, "Leyendo la Base de Datos...");

        if (servicioSincronizacionMapa == null) {
            // Created on first use and reused by later syncs.
            servicioSincronizacionMapa = new Servicios.ServicioSincronizacionMapa();
        }

        final Servicios.ServicioSincronizacionMapa servicio = servicioSincronizacionMapa;
        workerLecturaSincronizacionMapa = new SwingWorker<Servicios.ServicioSincronizacionMapa.DatosSincronizacionMapa, Void>() {
            @Override
            protected Servicios.ServicioSincronizacionMapa.DatosSincronizacionMapa doInBackground() {
                return servicio.prepararSincronizacionCompleta(
                        (procesados, total, detalle) -> publicarProgresoLecturaMapa(procesados, total, detalle),
                        () -> cancelacionSincronizacionMapaSolicitada.get() || isCancelled());
            }

            @Override
            protected void done() {
                // Measured before any branch, so the reading time is also recorded on cancel and
                // on error.
                duracionPreparacionSqliteMapaMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - inicioPreparacionSqliteMapaNanos);
                try {
                    // Cancellation is checked both before and after get(), because the flag can be
                    // set while the result is being fetched.
                    if (isCancelled() || cancelacionSincronizacionMapaSolicitada.get()) {
                        manejarCancelacionSincronizacionMapa();
                        return;
                    }
                    Servicios.ServicioSincronizacionMapa.DatosSincronizacionMapa datos = get();
                    if (cancelacionSincronizacionMapaSolicitada.get()) {
                        manejarCancelacionSincronizacionMapa();
                        return;
                    }
                    iniciarAplicacionVisualMapaProgresiva(datos);
                } catch (CancellationException ex) {
                    manejarCancelacionSincronizacionMapa();
                } catch (LinkageError ex) {
                    manejarErrorSincronizacionMapa(ex);
                } catch (Exception ex) {
                    Throwable causa = ex;
                    // get() wraps failures in ExecutionException. The cause is unwrapped so that a
                    // CancellationException thrown during reading is treated as a cancel, not an
                    // error.
                    if (ex instanceof ExecutionException && ex.getCause() != null) {
                        causa = ex.getCause();
                    }
                    if (causa instanceof CancellationException) {
                        manejarCancelacionSincronizacionMapa();
                    } else {
                        manejarErrorSincronizacionMapa(causa);
                    }
                }
            }
        };
        workerLecturaSincronizacionMapa.execute();
    }

    private void publicarProgresoLecturaMapa(long procesados, long total, String detalle) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // The callback arrives from the worker thread. Swing state may only be touched on the
            // EDT, so the call re-enters itself there.
            SwingUtilities.invokeLater(() -> publicarProgresoLecturaMapa(procesados, total, detalle));
            return;
        }

        // Checked after the hop to the EDT, so progress that arrives late after a cancel or finish
        // cannot overwrite the bar.
        if (!sincronizacionMapaEnCurso || cancelacionSincronizacionMapaSolicitada.get()) {
            return;
        }

        // Reading maps onto 1..35 of the overall bar. For example, 50 of 200 is 25%, and 1 +
        // round(8.5) gives 10. A total of 0 or less counts as 0%, which shows 1.
        int porcentajeFase = total <= 0L
                ? 0
                : (int) Math.min(100L, Math.round(procesados * 100.0 / total));
        int porcentajeGlobal = Math.min(35, 1 + (int) Math.round(porcentajeFase * 0.34));

        actualizarProgresoSincronizacionMapa(
                porcentajeGlobal,
                detalle == null || detalle.trim().isEmpty() ? "Leyendo la Base de Datos..." : detalle);
    }

    private void iniciarAplicacionVisualMapaProgresiva(Servicios.ServicioSincronizacionMapa.DatosSincronizacionMapa datos) {
        // A null snapshot is reported as an error rather than clearing the map.
        if (datos == null || vistaPreviaController == null) {
            manejarErrorSincronizacionMapa(new IllegalStateException("No se obtuvo un snapshot válido para el Mapa."));
            return;
        }

        datosSincronizacionMapaProgresiva = datos;
        inicioAplicacionMapaProgresivaNanos = System.nanoTime();
        // Null contexts are counted as 0, for the log only.
        int cantidadContextos = datos.getContextos() == null ? 0 : datos.getContextos().size();
        System.out.println("[Mapa][HF38-6C3] Aplicación visual progresiva iniciada: eventos="
                + datos.getCantidadEventos() + ", contextos=" + cantidadContextos
                + ", lote=160.");

        ConfiguracionExportacionKMZ configuracion = crearConfiguracionVistaPreviaActual();
        sesionSincronizacionMapaProgresiva = vistaPreviaController.iniciarSincronizacionProgresiva(
                datos.getContextos(),
                configuracion,
                FuentePoligonoVP.SINCRONIZACION_BASE);

        actualizarProgresoSincronizacionMapa(35, "Construyendo representación cartográfica...");

        // Stops any earlier timer so two timers never feed the same session.
        if (timerSincronizacionMapaProgresiva != null) {
            timerSincronizacionMapaProgresiva.stop();
        }
        // The timer fires every 8 ms. Each tick passes a batch of 160 contexts and the 35 ms
        // budget, so the EDT stays responsive between blocks.
        timerSincronizacionMapaProgresiva = new Timer(8, e -> procesarLoteVisualMapaProgresivo());
        // Coalescing merges queued ticks when the EDT falls behind, so blocks do not pile up.
        timerSincronizacionMapaProgresiva.setCoalesce(true);
        timerSincronizacionMapaProgresiva.start();
    }

    private void procesarLoteVisualMapaProgresivo() {
        try {
            if (cancelacionSincronizacionMapaSolicitada.get()) {
                manejarCancelacionSincronizacionMapa();
                return;
            }
            if (sesionSincronizacionMapaProgresiva == null || vistaPreviaController == null) {
                throw new IllegalStateException("La sesión visual del Mapa no está disponible.");
            }

            long inicioBloque = System.nanoTime();
            vistaPreviaController.procesarLoteSincronizacionProgresiva(
                    sesionSincronizacionMapaProgresiva,
                    160,
                    PRESUPUESTO_BLOQUE_EDT_MAPA_NANOS);
            long duracionBloqueMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - inicioBloque);
            cantidadBloquesEdtSincronizacionMapa++;
            maxDuracionBloqueEdtMapaMs = Math.max(maxDuracionBloqueEdtMapaMs, duracionBloqueMs);
            // Blocks of 250 ms or more are logged as a warning with their progress.
            if (duracionBloqueMs >= 250L) {
                Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.WARNING,
                        "[Mapa][HF38-6C3] Bloque EDT lento: {0} ms, procesados={1}/{2}.",
                        new Object[]{duracionBloqueMs, sesionSincronizacionMapaProgresiva.getContextosProcesados(), sesionSincronizacionMapaProgresiva.getTotalContextos()});
            }

            int porcentajeFase = sesionSincronizacionMapaProgresiva.getPorcentajeProcesamiento();
            // The visual phase maps onto 35..90. For example, 50% gives 35 + round(27.5) = 63, and
            // 100% gives exactly 90. The rest of the bar is left for the final preparation.
            int porcentajeGlobal = Math.min(90, 35 + (int) Math.round(porcentajeFase * 0.55));
            actualizarProgresoSincronizacionMapa(
                    porcentajeGlobal,
                    "Contextos: " + sesionSincronizacionMapaProgresiva.getContextosProcesados()
                    + "/" + sesionSincronizacionMapaProgresiva.getTotalContextos());

            if (sesionSincronizacionMapaProgresiva.isProcesamientoCompleto()) {
                // The timer is stopped before the background step starts, so no further tick runs
                // on a finished session.
                if (timerSincronizacionMapaProgresiva != null) {
                    timerSincronizacionMapaProgresiva.stop();
                }
                iniciarPreparacionFinalMapaEnBackground();

            }
        } catch (CancellationException ex) {
            manejarCancelacionSincronizacionMapa();
        } catch (LinkageError ex) {
            // The timer is stopped on failure so that the same error is not raised again on every
            // tick.
            if (timerSincronizacionMapaProgresiva != null) {
                timerSincronizacionMapaProgresiva.stop();
            }
            manejarErrorSincronizacionMapa(ex);
        } catch (Exception ex) {
            if (timerSincronizacionMapaProgresiva != null) {
                timerSincronizacionMapaProgresiva.stop();
            }
            manejarErrorSincronizacionMapa(ex);
        }
    }
}
