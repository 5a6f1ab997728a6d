package BELDELOR;

import Modelo.Abonado;
import Modelo.ContextoLoteImportacion;
import Servicios.ServicioSincronizacionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstadoTemporalMapa;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import java.awt.Color;
import java.awt.Cursor;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class Pantalla_Principal extends JFrame 
{
    private ContextoLoteImportacion contextoLoteImportacionActivo;
    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private ControladorTemporalMapa controladorTemporalMapa;

    private final List<Abonado> abonadosDisponiblesFiltroMapa = new ArrayList<>();
    private boolean haySinAsignarDisponibleMapa = false;
    private boolean sincronizacionMapaEnCurso = false;
    private boolean sincronizacionMapaPendiente = false;
    private boolean mostrarResultadoSincronizacionMapaPendiente = false;
    private final AtomicBoolean cancelacionSincronizacionMapaSolicitada = new AtomicBoolean(false);
    private SwingWorker<ServicioSincronizacionMapa.DatosSincronizacionMapa, Void> workerLecturaSincronizacionMapa;
    private SwingWorker<PreparacionFinalMapa, Void> workerPreparacionFinalSincronizacionMapa;
    private Timer timerSincronizacionMapaProgresiva;
    private VistaPreviaController.SesionSincronizacionProgresiva sesionSincronizacionMapaProgresiva;
    private ServicioSincronizacionMapa.DatosSincronizacionMapa datosSincronizacionMapaProgresiva;
    private boolean mostrarResultadoSincronizacionMapaActual = false;
    private Cursor cursorAnteriorSincronizacionMapa;
    private boolean botonSincronizarMapaHabilitadoAnterior = true;
    private long inicioAplicacionMapaProgresivaNanos = 0L;
    private long duracionPreparacionSqliteMapaMs = 0L;
    private long inicioPreparacionFinalMapaNanos = 0L;
    private int cantidadBloquesEdtSincronizacionMapa = 0;
    private long maxDuracionBloqueEdtMapaMs = 0L;
    private volatile boolean importacionLibroMasivoEnCurso = false;
    private volatile boolean eliminacionTablaEnCurso = false;

    private static final class PreparacionFinalMapa {

        private final VistaPreviaController.PreparacionPublicacionSincronizacion publicacion;
        private final ControladorTemporalMapa controladorTemporal;

        private PreparacionFinalMapa(VistaPreviaController.PreparacionPublicacionSincronizacion publicacion,
                ControladorTemporalMapa controladorTemporal) {
            this.publicacion = publicacion;
            this.controladorTemporal = controladorTemporal;
        }
    }

    private JButton btnCancelarSincronizacionMapa;
    private JButton btnSincronizarMapa;
    private JProgressBar barraProgresoSincronizacionMapa;
    private JPanel panelVisorMapa;

    private void iniciarPreparacionFinalMapaEnBackground() {
        if (sesionSincronizacionMapaProgresiva == null || vistaPreviaController == null) {
            manejarErrorSincronizacionMapa(new IllegalStateException(
                    "No existe una sesión completa para preparar el Mapa."));
            return;
        }

        if (cancelacionSincronizacionMapaSolicitada.get()) {
            manejarCancelacionSincronizacionMapa();
            return;
        }

        actualizarProgresoSincronizacionMapa(92, "Preparando estilos, filtros y cronología...");
        inicioPreparacionFinalMapaNanos = System.nanoTime();

        EstadoTemporalMapa estadoAnterior = controladorTemporalMapa == null
                ? null : controladorTemporalMapa.getEstado();
        ModoTemporalMapa modoAnterior = estadoAnterior == null
                ? ModoTemporalMapa.TODOS : estadoAnterior.getModo();
        Duration ventanaAnterior = estadoAnterior == null
                ? null : estadoAnterior.getDuracionVentana();
        boolean mostrarSinFechaAnterior = estadoAnterior == null
                || estadoAnterior.isMostrarEventosSinFecha();
        LocalDateTime momentoAnterior = estadoAnterior == null
                ? null : estadoAnterior.getMomentoActual();

        // Local copies are taken because finalizarEstadoSincronizacionMapa nulls these fields, and
        // the background thread must not read them after that.
        VistaPreviaController.SesionSincronizacionProgresiva sesion = sesionSincronizacionMapaProgresiva;
        VistaPreviaController controlador = vistaPreviaController;

        workerPreparacionFinalSincronizacionMapa = new SwingWorker<PreparacionFinalMapa, Void>() {
            @Override
            protected PreparacionFinalMapa doInBackground() {
                // Cancelada por el usuario o por cancelación del propio worker
                BooleanSupplier cancelada = () -> cancelacionSincronizacionMapaSolicitada.get()
                        || isCancelled();
                List<PoligonoCoberturaVP> poligonosCronologia =
                        controlador.obtenerPoligonosCronologiaSincronizacionProgresiva(sesion, cancelada);
                // Throwing here sends a cancelled run to the cancellation path in done() instead
                // of building a temporal controller from partial polygons.
                if (cancelada.getAsBoolean()) {
                    throw new CancellationException();
                }

                ControladorTemporalMapa temporalNuevo = new ControladorTemporalMapa();
                // Mode, window and undated flag are set before reconstruir, and the saved moment
                // is applied only after it, on the rebuilt polygons.
                temporalNuevo.setModo(modoAnterior);
                temporalNuevo.setDuracionVentana(ventanaAnterior);
                temporalNuevo.setMostrarEventosSinFecha(mostrarSinFechaAnterior);
                temporalNuevo.reconstruir(poligonosCronologia);
                if (momentoAnterior != null) {
                    temporalNuevo.irAMomento(momentoAnterior);
                }

                // Visible ids come from the new controller, so the published snapshot matches the
                // restored moment rather than the old one.
                Set<String> idsVisiblesTemporalmente = temporalNuevo.obtenerIdsVisiblesTemporalmente();
                VistaPreviaController.PreparacionPublicacionSincronizacion publicacion =
                        controlador.prepararPublicacionSincronizacionProgresiva(sesion,
                                idsVisiblesTemporalmente, cancelada);
                return new PreparacionFinalMapa(publicacion, temporalNuevo);
            }

            @Override
            protected void done() {
                try {
                    // The flag is checked as well as isCancelled(), because the user may cancel
                    // after doInBackground has already returned normally.
                    if (isCancelled() || cancelacionSincronizacionMapaSolicitada.get()) {
                        manejarCancelacionSincronizacionMapa();
                        return;
                    }
                    // A CancellationException thrown inside doInBackground reaches this point
                    // wrapped in an ExecutionException, which is why the unwrapped cause is
                    // checked again below.
                    PreparacionFinalMapa preparacion = get();
                    publicarAplicacionVisualMapaProgresiva(preparacion);
                } catch (CancellationException ex) {
                    manejarCancelacionSincronizacionMapa();
                } catch (Exception ex) {
                    Throwable causa = ex;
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
        workerPreparacionFinalSincronizacionMapa.execute();
    }

    private void publicarAplicacionVisualMapaProgresiva(PreparacionFinalMapa preparacion) {
        try {
            // This runs on the EDT from done(). Any exception from here on, including a null
            // datosSincronizacionMapaProgresiva, ends in manejarErrorSincronizacionMapa.
            if (preparacion == null || preparacion.publicacion == null
                    || preparacion.controladorTemporal == null) {
                throw new IllegalStateException("La preparación final del Mapa no es válida.");
            }
            if (cancelacionSincronizacionMapaSolicitada.get()) {
                manejarCancelacionSincronizacionMapa();
                return;
            }

            actualizarProgresoSincronizacionMapa(98, "Publicando snapshot del mapa...");
            long inicioPublicacionEdt = System.nanoTime();
            VistaPreviaController.ResultadoSincronizacionMapa resultado =
                    vistaPreviaController.publicarSincronizacionProgresiva(preparacion.publicacion);
            // The temporal controller is replaced only after publication succeeds. If publicar
            // throws, the previous controller stays connected.
            controladorTemporalMapa = preparacion.controladorTemporal;
            reconectarControladorReproduccionMapaAlTemporalActual();

            ServicioSincronizacionMapa.DatosSincronizacionMapa datos = datosSincronizacionMapaProgresiva;
            abonadosDisponiblesFiltroMapa.clear();
            abonadosDisponiblesFiltroMapa.addAll(datos.getAbonadosDisponibles());
            haySinAsignarDisponibleMapa = datos.isHaySinAsignar();
            boolean filtroNormalizado = normalizarFiltroAbonadosTrasSincronizacion();
            // When normalization changed the abonado filter, the filter is reapplied. Otherwise
            // only the dependent controls and views are refreshed.
            if (filtroNormalizado) {
                aplicarFiltroAbonadosMapaActual();
            } else {
                actualizarTooltipFiltroAbonadosMapa();
                actualizarControlesTemporalesDesdeEstado();
                actualizarFiltroSoloVisiblesMapa();
                actualizarResumenEventosMapa();
                actualizarEstadoMapaPrincipalEnGestor();
            }
            actualizarDatasetMapasDesacoplados();
            actualizarEstadoTemporalMapasDesacoplados();
            registrarResultadoSincronizacionMapa(resultado);
            actualizarResumenEventosMapa();
            long publicacionEdtMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - inicioPublicacionEdt);
            maxDuracionBloqueEdtMapaMs = Math.max(maxDuracionBloqueEdtMapaMs, publicacionEdtMs);

            // A count mismatch is only logged. The sync is still treated as completed.
            if (datos.getCantidadEventos() != resultado.getEventosProcesados()) {
                Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.WARNING,
                        "La sincronización del Mapa procesó {0} evento(s), pero la Base "
                                + "de Datos Local informó {1}.",
                        new Object[]{resultado.getEventosProcesados(), datos.getCantidadEventos()});
            }

            String estado = "Mapa sincronizado: " + resultado.getEventosGraficados()
                    + " de " + resultado.getEventosProcesados() + " evento(s) graficado(s).";
            // Orange marks that at least one event could not be drawn.
            mostrarEstado(estado, resultado.getEventosNoGraficados() > 0
                    ? Color.ORANGE : Color.BLUE);
            actualizarProgresoSincronizacionMapa(100, "Mapa sincronizado");

            if (mostrarResultadoSincronizacionMapaActual) {
                String mensaje = resultado.construirResumen();
                if (resultado.tieneIncidencias()) {
                    mensaje = mensaje + "\n\nPuede consultar el detalle haciendo clic en "
                            + "«no graficados» o «advertencias» dentro de Listado de Mapa.";
                }
                // The dialog is modal, so the sync stays marked as in progress and the buttons
                // stay as they are until the user closes it.
                JOptionPane.showMessageDialog(this, mensaje,
                        "BELDELOR - Sincronización del Mapa",
                        resultado.tieneIncidencias()
                                ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
            }

            long duracionTotalVisualMs = TimeUnit.NANOSECONDS
                    .toMillis(System.nanoTime() - inicioAplicacionMapaProgresivaNanos);
            // This covers preparation plus EDT publication, measured from the start of
            // iniciarPreparacionFinalMapaEnBackground.
            long preparacionFinalMs = TimeUnit.NANOSECONDS
                    .toMillis(System.nanoTime() - inicioPreparacionFinalMapaNanos);
            System.out.println("[Mapa][HF38-6C3] Sincronización completada: base_datos_local_ms="
                    + duracionPreparacionSqliteMapaMs
                    + ", visual_total_ms=" + duracionTotalVisualMs
                    + ", preparacion_final_ms=" + preparacionFinalMs
                    + ", bloques_edt=" + cantidadBloquesEdtSincronizacionMapa
                    + ", max_bloque_edt_ms=" + maxDuracionBloqueEdtMapaMs
                    + ", publicacion_edt_ms=" + publicacionEdtMs
                    + ", contextos=" + (datos.getContextos() == null ? 0 : datos.getContextos().size())
                    + ".");

            // Completion runs finalization with rescheduling, so a sync requested meanwhile starts
            // next.
            finalizarEstadoSincronizacionMapa();
            programarResetMonitorSincronizacionMapaCompletada();
        } catch (LinkageError ex) {
            manejarErrorSincronizacionMapa(ex);
        } catch (Exception ex) {
            manejarErrorSincronizacionMapa(ex);
        }
    }

    /**
     * This does nothing unless a sync is running. compareAndSet lets only the first request go
     * through, so repeated clicks do not cancel twice.
     */
    private void solicitarCancelacionSincronizacionMapa() {
        if (!sincronizacionMapaEnCurso) {
            return;
        }
        if (!cancelacionSincronizacionMapaSolicitada.compareAndSet(false, true)) {
            return;
        }
        btnCancelarSincronizacionMapa.setEnabled(false);
        actualizarProgresoSincronizacionMapa(barraProgresoSincronizacionMapa == null ? 0
                : barraProgresoSincronizacionMapa.getValue(), "Cancelando...");
        // Cancelled workers report back through their own done(), which calls
        // manejarCancelacionSincronizacionMapa.
        if (workerLecturaSincronizacionMapa != null) {
            workerLecturaSincronizacionMapa.cancel(true);
        }
        if (workerPreparacionFinalSincronizacionMapa != null) {
            workerPreparacionFinalSincronizacionMapa.cancel(true);
        }
        // Durante la aplicación por bloques en el EDT no hay worker que avise la cancelación
        if (timerSincronizacionMapaProgresiva != null && timerSincronizacionMapaProgresiva.isRunning()) {
            timerSincronizacionMapaProgresiva.stop();
            manejarCancelacionSincronizacionMapa();
        }
    }

    /**
     * This can be reached from done(), from the cancel request and from the preparation start.
     * Once the first call has finalized, sincronizacionMapaEnCurso is false and later calls return
     * here.
     */
    private void manejarCancelacionSincronizacionMapa() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::manejarCancelacionSincronizacionMapa);
            return;
        }
        if (!sincronizacionMapaEnCurso) {
            return;
        }
        if (timerSincronizacionMapaProgresiva != null) {
            timerSincronizacionMapaProgresiva.stop();
        }
        if (workerLecturaSincronizacionMapa != null && !workerLecturaSincronizacionMapa.isDone()) {
            workerLecturaSincronizacionMapa.cancel(true);
        }
        if (workerPreparacionFinalSincronizacionMapa != null && !workerPreparacionFinalSincronizacionMapa.isDone()) {
            workerPreparacionFinalSincronizacionMapa.cancel(true);
        }
        // The sync is left pending but is not rescheduled now (finalizar with false). The
        // previously visible snapshot is kept.
        sincronizacionMapaPendiente = true;
        mostrarResultadoSincronizacionMapaPendiente = false;
        mostrarEstado("Sincronización del Mapa cancelada. Quedó pendiente para reintentar.", Color.ORANGE);
        actualizarProgresoSincronizacionMapa(0, "Cancelada · sincronización pendiente");
        System.out.println("[Mapa][HF38-6C3] Sincronización cancelada: bloques_edt="
                + cantidadBloquesEdtSincronizacionMapa + ", max_bloque_edt_ms=" + maxDuracionBloqueEdtMapaMs
                + ". Snapshot visible anterior conservado.");
        finalizarEstadoSincronizacionMapa(false);
    }

    /**
     * This is called on the EDT from done() and from publication. A null error is replaced so that
     * logging and the dialog always have a cause.
     */
    private void manejarErrorSincronizacionMapa(Throwable error) {
        Throwable causa = error == null ? new IllegalStateException("Error desconocido.") : error;
        Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                "No se pudo sincronizar el Módulo Mapa.", causa);
        sincronizacionMapaPendiente = true;
        mostrarResultadoSincronizacionMapaPendiente = false;
        mostrarEstado("No se pudo sincronizar el Módulo Mapa. La sincronización "
                + "quedó pendiente para reintentar.", Color.RED);
        actualizarProgresoSincronizacionMapa(0, "");
        // The error dialog appears only for a sync started with the result to be shown.
        if (mostrarResultadoSincronizacionMapaActual) {
            JOptionPane.showMessageDialog(this,
                    "No se pudo sincronizar el Módulo Mapa.\n\nDetalle: " + causa.getMessage(),
                    "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
        }
        finalizarEstadoSincronizacionMapa(false);
    }

    private void finalizarEstadoSincronizacionMapa() {
        finalizarEstadoSincronizacionMapa(true);
    }

    /**
     * This clears all per-run state. Pass false to keep a pending sync from being restarted right
     * away after an error or cancellation.
     */
    private void finalizarEstadoSincronizacionMapa(boolean reprogramarPendiente) {
        if (timerSincronizacionMapaProgresiva != null) {
            timerSincronizacionMapaProgresiva.stop();
            timerSincronizacionMapaProgresiva = null;
        }
        sesionSincronizacionMapaProgresiva = null;
        datosSincronizacionMapaProgresiva = null;
        workerLecturaSincronizacionMapa = null;
        workerPreparacionFinalSincronizacionMapa = null;

        btnCancelarSincronizacionMapa.setEnabled(false);
        // This restores the enabled state the button had before the sync began.
        btnSincronizarMapa.setEnabled(botonSincronizarMapaHabilitadoAnterior);
        restaurarCursorDespuesSincronizacionMapa(cursorAnteriorSincronizacionMapa);
        sincronizacionMapaEnCurso = false;
        mostrarResultadoSincronizacionMapaActual = false;
        cursorAnteriorSincronizacionMapa = null;
        // The flag is cleared last. A worker cancelled earlier still sees isCancelled() in done(),
        // and its cancellation call returns because no sync is running.
        cancelacionSincronizacionMapaSolicitada.set(false);

        if (reprogramarPendiente) {
            programarSincronizacionMapaPendienteSiCorresponde();
        }
    }

    /**
     * This runs once after 2.5 s and shows "Mapa al día" only if no new sync started or became
     * pending in the meantime.
     */
    private void programarResetMonitorSincronizacionMapaCompletada() {
        Timer timerReset = new Timer(2500, evt -> {
            ((Timer) evt.getSource()).stop();
            if (!sincronizacionMapaEnCurso && !sincronizacionMapaPendiente) {
                actualizarProgresoSincronizacionMapa(100, "Mapa al día");
            }
        });
        timerReset.setRepeats(false);
        timerReset.start();
    }

    private void actualizarProgresoSincronizacionMapa(int porcentaje, String texto) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> actualizarProgresoSincronizacionMapa(porcentaje, texto));
            return;
        }
        if (barraProgresoSincronizacionMapa == null) {
            return;
        }
        // The value is clamped to 0–100, so 105 shows as 100 and -3 as 0.
        int seguro = Math.max(0, Math.min(100, porcentaje));
        barraProgresoSincronizacionMapa.setIndeterminate(false);
        barraProgresoSincronizacionMapa.setValue(seguro);
        barraProgresoSincronizacionMapa.setString(seguro + " %");
    }

    private void restaurarCursorDespuesSincronizacionMapa(Cursor cursorAnterior) {
        Cursor cursorRestaurado = cursorAnterior;
        // A saved wait cursor is not restored, so that a wait cursor captured from an overlapping
        // operation is not left showing.
        if (cursorRestaurado == null || cursorRestaurado.getType() == Cursor.WAIT_CURSOR) {
            cursorRestaurado = Cursor.getDefaultCursor();
        }
        setCursor(cursorRestaurado);
        if (panelVisorMapa != null) {
            // A null cursor makes these components inherit the frame's cursor, so they do not keep
            // a wait cursor of their own.
            panelVisorMapa.setCursor(null);
        }
        if (mapaPreviewPanel != null) {
            mapaPreviewPanel.setCursor(null);
            if (mapaPreviewPanel.getMapViewer() != null) {
                mapaPreviewPanel.getMapViewer().setCursor(null);
            }
        }
    }

    /**
     * A pending sync starts only when no import, table deletion, active lot or running sync is in
     * the way and the Mapa module is selected.
     */
    private void programarSincronizacionMapaPendienteSiCorresponde() {
        if (vistaPreviaController == null
                || importacionLibroMasivoEnCurso
                || eliminacionTablaEnCurso
                || (contextoLoteImportacionActivo != null && contextoLoteImportacionActivo.isActivo())
                || sincronizacionMapaEnCurso
                || !sincronizacionMapaPendiente
                || !estaModuloMapaSeleccionado()) {
            return;
        }

        boolean mostrarPendiente = mostrarResultadoSincronizacionMapaPendiente;
        // The flags are cleared before queuing, so a second call cannot queue a duplicate sync.
        sincronizacionMapaPendiente = false;
        mostrarResultadoSincronizacionMapaPendiente = false;
        SwingUtilities.invokeLater(() -> {
            // If the module was left before the queued task ran, the request is put back as
            // pending. The show-result wish is OR-ed in so it is not lost.
            if (!estaModuloMapaSeleccionado()) {
                sincronizacionMapaPendiente = true;
                mostrarResultadoSincronizacionMapaPendiente |= mostrarPendiente;
                return;
            }
            sincronizarMapaDesdeBase(mostrarPendiente);
        });
    }


}
