package BELDELOR;
import Controladores.DialogoDetalleRegistroOtraFuenteMapa;
import Controladores.DialogoSeleccionFuentesOtrasMapa;
import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;
import Modelo.ResultadoMapaOtrasFuentes;
import Servicios.ServicioMapaOtrasFuentes;
import Servicios.ServicioOtrasFuentes;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstadoTemporalMapa;
import Vista_Previa.model.ModoTemporalMapa;
import java.awt.Color;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class Pantalla_Principal extends JFrame {
    private MapaPreviewPanel mapaPreviewPanel;
    private ControladorTemporalMapa controladorTemporalMapa;
    private final List<FuenteOtra> fuentesDisponiblesOtrasMapa = new ArrayList<>();
    private final Set<Long> idsFuentesOtrasMapa = new LinkedHashSet<>();
    private long[] clavesMomentosOtrasFuentesMapa = new long[0];
    private SwingWorker<ResultadoCargaOtrasFuentesMapa, Void> workerOtrasFuentesMapa;
    private SwingWorker<List<FuenteOtra>, Void> workerListadoFuentesOtrasMapa;
    private SwingWorker<long[], Void> workerCronologiaOtrasFuentesMapa;
    private boolean actualizandoControlOtrasFuentesMapa = false;
    private long totalHuellasOtrasFuentesMapa = 0;
    private int huellasCargadasOtrasFuentesMapa = 0;
    private long secuenciaCargaOtrasFuentesMapa = 0;
    private boolean universoAnaliticoMapaActivo = false;
    private JButton btnSeleccionarFuentesOtrasMapa;
    private JCheckBox chkMostrarMapaCalor;
    private JCheckBox chkMostrarOtrasFuentesMapa;
    private JLabel lblFuentesOtrasMapa;

    private void recargarFuentesOtrasMapaAsync(boolean recargarCapaSiActiva) {
        // Only the most recent listing may update the panel, so any earlier one still running is
        // cancelled.
        if (workerListadoFuentesOtrasMapa != null && !workerListadoFuentesOtrasMapa.isDone()) {
            workerListadoFuentesOtrasMapa.cancel(true);
        }
        workerListadoFuentesOtrasMapa = new SwingWorker<List<FuenteOtra>, Void>() {
            @Override
            protected List<FuenteOtra> doInBackground() {
                return new ServicioOtrasFuentes().listarFuentes();
            }

            @Override
            protected void done() {
                // A cancelled listing leaves all state as it was.
                if (isCancelled()) {
                    return;
                }
                try {
                    List<FuenteOtra> nuevas = get();
                    fuentesDisponiblesOtrasMapa.clear();
                    if (nuevas != null) {
                        fuentesDisponiblesOtrasMapa.addAll(nuevas);
                    }
                    Set<Long> disponibles = new LinkedHashSet<>();
                    for (FuenteOtra fuente : fuentesDisponiblesOtrasMapa) {
                        if (fuente != null && fuente.getIdFuente() != null && fuente.getIdFuente() > 0) {
                            disponibles.add(fuente.getIdFuente());
                        }
                    }
                    // Selected ids that are no longer listed are dropped. Only non-null, positive
                    // ids count as available.
                    idsFuentesOtrasMapa.retainAll(disponibles);
                    boolean hayFuentes = !disponibles.isEmpty();
                    btnSeleccionarFuentesOtrasMapa.setEnabled(hayFuentes);
                    chkMostrarOtrasFuentesMapa.setEnabled(hayFuentes);
                    if (!hayFuentes) {
                        // While this flag is set, alternarCapaOtrasFuentesMapa returns at once, so
                        // unticking the box from code does not run the toggle logic again. The
                        // finally clears the flag even if a listener throws.
                        actualizandoControlOtrasFuentesMapa = true;
                        try {
                            chkMostrarOtrasFuentesMapa.setSelected(false);
                        }
                        finally {
                            actualizandoControlOtrasFuentesMapa = false;
                        }
                        idsFuentesOtrasMapa.clear();
                        clavesMomentosOtrasFuentesMapa = new long[0];
                        totalHuellasOtrasFuentesMapa = 0;
                        huellasCargadasOtrasFuentesMapa = 0;
                        if (mapaPreviewPanel != null) {
                            mapaPreviewPanel.setMostrarOtrasFuentes(false);
                            mapaPreviewPanel.limpiarCapaOtrasFuentes();
                        }
                    } else if (chkMostrarOtrasFuentesMapa.isSelected() && idsFuentesOtrasMapa.isEmpty()) {
                        actualizandoControlOtrasFuentesMapa = true;
                        try {
                            chkMostrarOtrasFuentesMapa.setSelected(false);
                        }
                        finally {
                            actualizandoControlOtrasFuentesMapa = false;
                        }
                        if (mapaPreviewPanel != null) {
                            mapaPreviewPanel.setMostrarOtrasFuentes(false);
                            mapaPreviewPanel.limpiarCapaOtrasFuentes();
                        }
                    }
                    actualizarResumenFuentesOtrasMapa();
                    actualizarDisponibilidadMapaCalorGeneral();
                    // The chronology reloads only when the caller asked for it and a ticked layer
                    // still has sources selected.
                    if (recargarCapaSiActiva && chkMostrarOtrasFuentesMapa.isSelected() && !idsFuentesOtrasMapa.isEmpty()) {
                        recargarCronologiaOtrasFuentesMapaAsync();
                    }
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                catch (CancellationException ignored) {
                }
                catch (ExecutionException ex) {
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(
                            Level.WARNING,
                            "No se pudieron actualizar las fuentes disponibles del Mapa.",
                            ex.getCause() == null ? ex : ex.getCause());
                    // The old list is cleared only after get() succeeds. On failure, the
                    // previously listed sources stay as they were.
                    actualizarResumenFuentesOtrasMapa();
                    actualizarDisponibilidadMapaCalorGeneral();
                }
            }
        };
        workerListadoFuentesOtrasMapa.execute();
    }

    private void seleccionarFuentesOtrasMapa() {
        // While an analytic selection is on the map, the source selection cannot change.
        if (universoAnaliticoMapaActivo) {
            JOptionPane.showMessageDialog(this,
                    "El Mapa principal está mostrando una selección temporal procedente de ANÁLISIS.\n\nUse VOLVER AL MAPA CENTRAL antes de cambiar las fuentes.",
                    "BELDELOR - Selección analítica en mapa", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (fuentesDisponiblesOtrasMapa.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No hay fuentes disponibles para incorporar al mapa.",
                    "BELDELOR - OTRAS FUENTES EN MAPA", JOptionPane.INFORMATION_MESSAGE);
            actualizarDisponibilidadMapaCalorGeneral();
            return;
        }
        Set<Long> seleccion = DialogoSeleccionFuentesOtrasMapa.seleccionar(this,
                new ArrayList<>(fuentesDisponiblesOtrasMapa),
                new LinkedHashSet<>(idsFuentesOtrasMapa));
        // A null result leaves the current selection and counters untouched.
        if (seleccion == null) {
            return;
        }
        // The counters belonged to the previous selection, so they are reset until the next load
        // reports new values.
        idsFuentesOtrasMapa.clear();
        idsFuentesOtrasMapa.addAll(seleccion);
        totalHuellasOtrasFuentesMapa = 0;
        huellasCargadasOtrasFuentesMapa = 0;
        actualizarResumenFuentesOtrasMapa();
        if (chkMostrarOtrasFuentesMapa.isSelected()) {
            recargarCronologiaOtrasFuentesMapaAsync();
        }
    }

    private void alternarCapaOtrasFuentesMapa() {
        if (actualizandoControlOtrasFuentesMapa || chkMostrarOtrasFuentesMapa == null) {
            return;
        }
        // Turning this layer on switches off the general heat map when it is showing.
        if (chkMostrarOtrasFuentesMapa.isSelected()
                && chkMostrarMapaCalor != null
                && chkMostrarMapaCalor.isSelected()) {
            desactivarMapaCalorGeneral(true);
        }
        if (!chkMostrarOtrasFuentesMapa.isSelected()) {
            if (workerOtrasFuentesMapa != null && !workerOtrasFuentesMapa.isDone()) {
                workerOtrasFuentesMapa.cancel(true);
            }
            if (workerCronologiaOtrasFuentesMapa != null && !workerCronologiaOtrasFuentesMapa.isDone()) {
                workerCronologiaOtrasFuentesMapa.cancel(true);
            }
            // Turning off cancels both workers and drops the chronology keys. The layer is hidden
            // here but its polygons are not cleared.
            clavesMomentosOtrasFuentesMapa = new long[0];
            if (mapaPreviewPanel != null) {
                mapaPreviewPanel.setMostrarOtrasFuentes(false);
            }
            reconstruirEstadoTemporalMapa();
            actualizarResumenFuentesOtrasMapa();
            actualizarDisponibilidadMapaCalorGeneral();
            actualizarEstadoMapaPrincipalEnGestor();
            return;
        }
        // The analytic universe may turn the layer on even when no sources are listed.
        if (fuentesDisponiblesOtrasMapa.isEmpty() && !universoAnaliticoMapaActivo) {
            actualizandoControlOtrasFuentesMapa = true;
            try {
                chkMostrarOtrasFuentesMapa.setSelected(false);
            }
            finally {
                actualizandoControlOtrasFuentesMapa = false;
            }
            JOptionPane.showMessageDialog(this, "No hay fuentes disponibles para incorporar al mapa.",
                    "BELDELOR - OTRAS FUENTES EN MAPA", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // With the box ticked but nothing selected, the selection dialog opens. If it still leaves
        // the selection empty, the box is unticked again.
        if (idsFuentesOtrasMapa.isEmpty()) {
            seleccionarFuentesOtrasMapa();
            if (idsFuentesOtrasMapa.isEmpty()) {
                actualizandoControlOtrasFuentesMapa = true;
                try {
                    chkMostrarOtrasFuentesMapa.setSelected(false);
                }
                finally {
                    actualizandoControlOtrasFuentesMapa = false;
                }
                actualizarResumenFuentesOtrasMapa();
                actualizarDisponibilidadMapaCalorGeneral();
                return;
            }
        }
        actualizarDisponibilidadMapaCalorGeneral();
        recargarCronologiaOtrasFuentesMapaAsync();
    }

    private void recargarCronologiaOtrasFuentesMapaAsync() {
        // With nothing to show, the keys are emptied and the temporal state is rebuilt from the
        // remaining sources.
        if (idsFuentesOtrasMapa.isEmpty() || chkMostrarOtrasFuentesMapa == null
                || !chkMostrarOtrasFuentesMapa.isSelected()) {
            clavesMomentosOtrasFuentesMapa = new long[0];
            reconstruirEstadoTemporalMapa();
            return;
        }
        if (workerCronologiaOtrasFuentesMapa != null && !workerCronologiaOtrasFuentesMapa.isDone()) {
            workerCronologiaOtrasFuentesMapa.cancel(true);
        }
        final List<Long> ids = new ArrayList<>(idsFuentesOtrasMapa);
        if (mapaPreviewPanel != null) {
            // The layer stays hidden while the chronology is rebuilt.
            mapaPreviewPanel.setMostrarOtrasFuentes(false);
        }
        lblFuentesOtrasMapa.setText("Preparando cronología...");
        workerCronologiaOtrasFuentesMapa = new SwingWorker<long[], Void>() {
            @Override
            protected long[] doInBackground() {
                return new ServicioOtrasFuentes().listarClavesMomentosMapa(ids);
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                try {
                    long[] claves = get();
                    // A result is applied only if the box is still ticked and the selection has
                    // not changed. The LinkedHashSet comparison is set equality, so the order of
                    // ids does not matter.
                    if (!chkMostrarOtrasFuentesMapa.isSelected()
                            || !new LinkedHashSet<>(ids).equals(idsFuentesOtrasMapa)) {
                        return;
                    }
                    clavesMomentosOtrasFuentesMapa = claves == null ? new long[0] : claves;
                    reconstruirEstadoTemporalMapa();
                    actualizarResumenFuentesOtrasMapa();
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                catch (CancellationException ignored) {
                }
                catch (ExecutionException ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(
                            Level.WARNING, "No se pudo preparar la cronología de OTRAS FUENTES.", causa);
                    clavesMomentosOtrasFuentesMapa = new long[0];
                    reconstruirEstadoTemporalMapa();
                }
            }
        };
        workerCronologiaOtrasFuentesMapa.execute();
    }

    private void cargarCapaOtrasFuentesMapaAsync() {
        if (mapaPreviewPanel == null) {
            return;
        }
        // In the analytic universe, the layer loads through its own path before the selection
        // check, so an empty selection does not block it.
        if (universoAnaliticoMapaActivo) {
            cargarCapaOtrasFuentesAnaliticaAsync();
            return;
        }
        if (idsFuentesOtrasMapa.isEmpty()) {
            return;
        }
        if (workerOtrasFuentesMapa != null && !workerOtrasFuentesMapa.isDone()) {
            workerOtrasFuentesMapa.cancel(true);
        }
        // The background thread works on a copy, so later changes to the selection cannot affect a
        // load already running.
        final List<Long> ids = new ArrayList<>(idsFuentesOtrasMapa);
        // Each load takes a new sequence number, and done() drops any result whose number is no
        // longer the latest. Cancelling alone does not cover this: a worker that already finished
        // is not cancelled, but its done() may still be queued when a newer load starts.
        final long secuenciaCarga = ++secuenciaCargaOtrasFuentesMapa;
        // Source selection is disabled while a load is being prepared.
        btnSeleccionarFuentesOtrasMapa.setEnabled(false);
        lblFuentesOtrasMapa.setText("Preparando " + ids.size() + (ids.size() == 1 ? " fuente..." : " fuentes..."));
        mapaPreviewPanel.setMostrarOtrasFuentes(false);
        workerOtrasFuentesMapa = new SwingWorker<ResultadoCargaOtrasFuentesMapa, Void>() {
            @Override
            protected ResultadoCargaOtrasFuentesMapa doInBackground() {
                ServicioOtrasFuentes servicio = new ServicioOtrasFuentes();
                EstadoTemporalMapa estado = controladorTemporalMapa == null
                        ? null : controladorTemporalMapa.getEstado();
                ModoTemporalMapa modo = estado == null
                        ? ModoTemporalMapa.TODOS : estado.getModo();
                LocalDateTime momento = estado == null ? null : estado.getMomentoActual();
                ResultadoMapaOtrasFuentes resultado;
                if (modo == ModoTemporalMapa.TODOS || momento == null) {
                    resultado = servicio.prepararMapa(
                            ids, "", "", 10000);
                } else if (modo == ModoTemporalMapa.EVENTO_INDIVIDUAL) {
                    // Reaching this branch means estado was non-null, which requires
                    // controladorTemporalMapa to be non-null. If the current event is not an
                    // external one, an empty result is built without querying the service.
                    if (!controladorTemporalMapa.esEventoExternoActual()) {
                        resultado = new ResultadoMapaOtrasFuentes(
                                Collections.emptyList(), 0L,
                                10000, "", "");
                    } else {
                        resultado = servicio.prepararMapaTemporal(
                                ids, momento, momento, true,
                                10000);
                    }
                } else {
                    Duration rango = estado.getDuracionVentana();
                    // A null, zero or negative window collapses to the single instant. For
                    // example, momento 12:00 with a 30-minute window queries from 11:30 to 12:00.
                    LocalDateTime desde = rango == null || rango.isZero() || rango.isNegative()
                            ? momento : momento.minus(rango);
                    resultado = servicio.prepararMapaTemporal(
                            ids, desde, momento, false,
                            10000);
                }
                // A cancelled load stops here, before preparing polygons. The exception ends the
                // background work without producing a result.
                if (isCancelled()) {
                    throw new CancellationException();
                }
                ServicioMapaOtrasFuentes.CapaPreparada capa =
                        new ServicioMapaOtrasFuentes().prepararCapa(resultado.getRepresentaciones());
                return new ResultadoCargaOtrasFuentesMapa(
                        capa, resultado.getTotalRepresentaciones(), resultado.isLimitado());
            }

            @Override
            protected void done() {
                // This runs even for discarded or failed loads, so heat-map availability always
                // reflects the end of this load.
                actualizarDisponibilidadMapaCalorGeneral();
                // A newer load has started since this one; its result is discarded.
                if (isCancelled() || secuenciaCarga != secuenciaCargaOtrasFuentesMapa) {
                    actualizarResumenFuentesOtrasMapa();
                    return;
                }
                try {
                    ResultadoCargaOtrasFuentesMapa resultado = get();
                    // If the user unticked the box during the load, the result is discarded
                    // without touching the map.
                    if (!chkMostrarOtrasFuentesMapa.isSelected()) {
                        actualizarResumenFuentesOtrasMapa();
                        return;
                    }
                    mapaPreviewPanel.setCapaOtrasFuentes(resultado.capa == null
                            ? Collections.emptyList() : resultado.capa.getPoligonos());
                    mapaPreviewPanel.setMostrarOtrasFuentes(true);
                    totalHuellasOtrasFuentesMapa = resultado.totalHuellas;
                    huellasCargadasOtrasFuentesMapa = resultado.capa == null ? 0
                            : resultado.capa.getGraficadas();
                    actualizarResumenFuentesOtrasMapa();
                    actualizarDisponibilidadMapaCalorGeneral();
                    actualizarEstadoMapaPrincipalEnGestor();
                    // When the service reports a limited result, the status line shows how many
                    // footprints are drawn out of the total.
                    if (resultado.limitado) {
                        mostrarEstado("OTRAS FUENTES en Mapa: se muestran "
                                + formatearEnteroMapa(huellasCargadasOtrasFuentesMapa)
                                + " de " + formatearEnteroMapa(totalHuellasOtrasFuentesMapa)
                                + " huellas cartográficas agregadas.", Color.BLUE);
                    }
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                catch (CancellationException ignored) {
                }
                catch (ExecutionException ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(
                            Level.SEVERE, "No se pudo preparar OTRAS FUENTES para el Mapa.", causa);
                    // A failed load switches the layer fully off and resets the counters, so the
                    // checkbox, map and summary stay consistent.
                    actualizandoControlOtrasFuentesMapa = true;
                    try {
                        chkMostrarOtrasFuentesMapa.setSelected(false);
                    }
                    finally {
                        actualizandoControlOtrasFuentesMapa = false;
                    }
                    mapaPreviewPanel.setMostrarOtrasFuentes(false);
                    mapaPreviewPanel.limpiarCapaOtrasFuentes();
                    totalHuellasOtrasFuentesMapa = 0;
                    huellasCargadasOtrasFuentesMapa = 0;
                    actualizarResumenFuentesOtrasMapa();
                    actualizarDisponibilidadMapaCalorGeneral();
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se pudo incorporar OTRAS FUENTES al mapa.\n\nDetalle: " + causa.getMessage(),
                            "BELDELOR - OTRAS FUENTES EN MAPA", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        workerOtrasFuentesMapa.execute();
    }

    private void mostrarDetalleRegistroOtraFuenteMapa(String idCartografico) {
        // The expected form is "OTRAS|<idFuente>|<idRegistro>", with a case-insensitive prefix.
        // For example, "OTRAS|12|345" gives fuente 12, registro 345. Any other shape, including a
        // trailing empty part such as "OTRAS|12|", is ignored silently.
        String id = idCartografico == null ? "" : idCartografico.trim();
        String[] partes = id.split("\\|");
        if (partes.length != 3 || !"OTRAS".equalsIgnoreCase(partes[0])) {
            return;
        }
        long idFuente;
        long idRegistro;
        try {
            idFuente = Long.parseLong(partes[1]);
            idRegistro = Long.parseLong(partes[2]);
        }
        catch (NumberFormatException ex) {
            return;
        }
        new SwingWorker<Object[], Void>() {
            @Override
            protected Object[] doInBackground() {
                ServicioOtrasFuentes servicio = new ServicioOtrasFuentes();
                return new Object[]{servicio.obtenerFuente(idFuente), servicio.obtenerRegistro(idFuente, idRegistro)};
            }

            @Override
            protected void done() {
                try {
                    Object[] datos = get();
                    // Only the record is required. A missing source is passed on as null.
                    RegistroOtraFuente registro = datos != null && datos.length > 1
                            && datos[1] instanceof RegistroOtraFuente
                            ? (RegistroOtraFuente) datos[1] : null;
                    if (registro == null) {
                        mostrarEstado("El registro de OTRAS FUENTES ya no está disponible.", Color.BLUE);
                        return;
                    }
                    FuenteOtra fuente = datos[0] instanceof FuenteOtra ? (FuenteOtra) datos[0] : null;
                    DialogoDetalleRegistroOtraFuenteMapa.mostrar(Pantalla_Principal.this, fuente, registro);
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(
                            Level.WARNING, "No se pudo consultar el detalle de OTRAS FUENTES.", causa);
                    mostrarEstado("No se pudo consultar el detalle de OTRAS FUENTES.", Color.RED);
                }
            }
        }.execute();
    }

    /**
     * Result handed from the background load to done(): the prepared layer, the total footprint
     * count and whether the result was limited.
     */
    private static final class ResultadoCargaOtrasFuentesMapa {
        private final ServicioMapaOtrasFuentes.CapaPreparada capa;
        private final long totalHuellas;
        private final boolean limitado;

        private ResultadoCargaOtrasFuentesMapa(ServicioMapaOtrasFuentes.CapaPreparada capa,
                                               long totalHuellas, boolean limitado) {
            this.capa = capa;
            // A negative total is stored as 0.
            this.totalHuellas = Math.max(0L, totalHuellas);
            this.limitado = limitado;
        }
    }
}
