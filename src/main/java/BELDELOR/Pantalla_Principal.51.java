package BELDELOR;

import Modelo.Abonado;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.FuenteOtra;
import Servicios.ServicioSincronizacionMapa;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.TipoMapaBase;
import Vista_Previa.service.ServicioMapaCalorGeneral;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class Pantalla_Principal extends JFrame {

    // =============================================
    // ============== ATRIBUTOS ====================
    // =============================================

    // ATRIBUTOS RELACIONADOS AL MAPA PRINCIPAL
    
    private final List<Abonado> abonadosDisponiblesFiltroMapa = new ArrayList<Abonado>();
    /**
     * Insertion-ordered so that UNO mode reads a stable first id.
     */
    private final Set<Long> idsAbonadosFiltroMapa = new LinkedHashSet<Long>();
    private boolean incluirSinAsignarFiltroMapa = false;
    private boolean haySinAsignarDisponibleMapa = false;
    private boolean actualizandoComboFiltroAbonadosMapa = false;

    private enum ModoFiltroAbonadosMapa {
        TODOS,
        UNO,
        PERSONALIZADO
    }

    private ModoFiltroAbonadosMapa modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;

    private void restaurarSeleccionComboFiltroAbonadosMapa() {
        // Marks the selection change as programmatic while setSelectedItem runs. The finally block
        // resets it even if that call throws.
        actualizandoComboFiltroAbonadosMapa = true;
        try {
            switch (modoFiltroAbonadosMapa) {
                case UNO:
                    cmbFiltroAbonadosMapa.setSelectedItem("Un abonado...");
                    break;
                case PERSONALIZADO:
                    cmbFiltroAbonadosMapa.setSelectedItem("Personalizado...");
                    break;
                case TODOS:
                default:
                    cmbFiltroAbonadosMapa.setSelectedItem("Todos los abonados");
                    break;
            }
        } finally {
            actualizandoComboFiltroAbonadosMapa = false;
        }
        actualizarTooltipFiltroAbonadosMapa();
    }

    private void actualizarTooltipFiltroAbonadosMapa() {
        String descripcion;
        switch (modoFiltroAbonadosMapa) {
            case UNO: {
                // UNO shows the first id in insertion order; an empty set falls back to the
                // generic text.
                Long id = idsAbonadosFiltroMapa.isEmpty() ? null : idsAbonadosFiltroMapa.iterator().next();
                Abonado abonado = buscarAbonadoDisponibleMapa(id);
                descripcion = abonado == null ? "Un abonado" : ServicioSincronizacionMapa.describirAbonado(abonado);
                break;
            }
            case PERSONALIZADO: {
                // SIN ASIGNAR counts as one selection. For example, 2 ids plus SIN ASIGNAR gives
                // "3 selecciones activas", while 1 gives "1 selección activa".
                int cantidad = idsAbonadosFiltroMapa.size() + (incluirSinAsignarFiltroMapa ? 1 : 0);
                descripcion = cantidad + " selección" + (cantidad == 1 ? "" : "es") + " activa"
                        + (cantidad == 1 ? "" : "s");
                break;
            }
            case TODOS:
            default:
                descripcion = haySinAsignarDisponibleMapa
                        ? "Todos los abonados + SIN ASIGNAR"
                        : "Todos los abonados";
                break;
        }
        cmbFiltroAbonadosMapa.setToolTipText("Filtro activo: " + descripcion);
    }

    private Abonado buscarAbonadoDisponibleMapa(Long idAbonado) {
        // Null or non-positive ids never match an available abonado.
        if (idAbonado == null || idAbonado <= 0L) {
            return null;
        }
        for (Abonado abonado : abonadosDisponiblesFiltroMapa) {
            if (abonado != null && idAbonado.equals(abonado.getIdAbonado())) {
                return abonado;
            }
        }
        return null;
    }

    private boolean normalizarFiltroAbonadosTrasSincronizacion() {
        ModoFiltroAbonadosMapa modoAnterior = modoFiltroAbonadosMapa;
        // Copies of the previous state are taken before any change, for the comparison in the
        // return.
        Set<Long> idsAnteriores = new LinkedHashSet<Long>(idsAbonadosFiltroMapa);
        boolean sinAsignarAnterior = incluirSinAsignarFiltroMapa;
        Set<Long> disponibles = new LinkedHashSet<Long>();
        for (Abonado abonado : abonadosDisponiblesFiltroMapa) {
            if (abonado != null && abonado.getIdAbonado() != null && abonado.getIdAbonado() > 0L) {
                disponibles.add(abonado.getIdAbonado());
            }
        }
        // Ids of abonados no longer available are dropped; only ids greater than 0 count as
        // available.
        idsAbonadosFiltroMapa.retainAll(disponibles);
        if (!haySinAsignarDisponibleMapa) {
            incluirSinAsignarFiltroMapa = false;
        }
        if (modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.UNO && idsAbonadosFiltroMapa.size() != 1) {
            modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;
            idsAbonadosFiltroMapa.clear();
            incluirSinAsignarFiltroMapa = false;
        }
        if (modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.PERSONALIZADO
                && idsAbonadosFiltroMapa.isEmpty() && !incluirSinAsignarFiltroMapa) {
            modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;
        }
        restaurarSeleccionComboFiltroAbonadosMapa();
        // Returns true if the mode, the SIN ASIGNAR flag or the id set differs from before the
        // call.
        return modoAnterior != modoFiltroAbonadosMapa
                || sinAsignarAnterior != incluirSinAsignarFiltroMapa
                || !idsAnteriores.equals(idsAbonadosFiltroMapa);
    }

    private void inicializarMapasYCapas() {
        // All-or-nothing: if any control is missing, nothing is configured.
        if (cmbMapaBaseMapa == null || chkMostrarGeneralMapa == null || chkMostrarCoberturasMapa == null
                || chkMostrarAntenasMapa == null || chkMostrarMapaCalor == null
                || chkMostrarOtrasFuentesMapa == null || btnSeleccionarFuentesOtrasMapa == null
                || lblFuentesOtrasMapa == null) {
            return;
        }

        cmbMapaBaseMapa.setModel(new DefaultComboBoxModel<>(new String[]{
            "OpenStreetMap",
            "IGN - Argenmap",
            "IGN - Argenmap Gris",
            "IGN - Argenmap Topográfico",
            "IGN - Argenmap Oscuro"
        }));
        cmbMapaBaseMapa.setSelectedItem("OpenStreetMap");
        cmbMapaBaseMapa.setToolTipText("Selecciona la cartografía base del mapa principal. Cada "
                + "mapa desacoplado puede usar otra cartografía.");

        chkMostrarCoberturasMapa.setSelected(true);
        chkMostrarCoberturasMapa.setToolTipText("Mostrar u ocultar las áreas de cobertura BELDELOR.");
        chkMostrarAntenasMapa.setSelected(true);
        chkMostrarAntenasMapa.setToolTipText("Mostrar u ocultar los marcadores de antena BELDELOR.");
        chkMostrarMapaCalor.setSelected(false);
        chkMostrarMapaCalor.setEnabled(true);
        chkMostrarOtrasFuentesMapa.setSelected(false);
        // Other sources and their picker start disabled until sources are loaded.
        chkMostrarOtrasFuentesMapa.setEnabled(false);
        chkMostrarOtrasFuentesMapa.setToolTipText("Agregar al mapa central una capa contextual de "
                + "OTRAS FUENTES.");
        btnSeleccionarFuentesOtrasMapa.setEnabled(false);
        btnSeleccionarFuentesOtrasMapa.setToolTipText("Seleccionar qué fuentes se mostrarán en el mapa central.");
        lblFuentesOtrasMapa.setText("Sin fuentes disponibles");
        lblFuentesOtrasMapa.setToolTipText("OTRAS FUENTES todavía no fue cargado desde la Base de Datos.");

        actualizarDisponibilidadMapaCalorGeneral();
        aplicarConfiguracionMapasCapasPrincipal();
    }

    private TipoMapaBase obtenerMapaBasePrincipalSeleccionado() {
        Object seleccionado = cmbMapaBaseMapa == null ? null : cmbMapaBaseMapa.getSelectedItem();
        // With no selection, an empty description is passed to desdeDescripcion.
        String descripcion = seleccionado == null ? "" : String.valueOf(seleccionado);

        return TipoMapaBase.desdeDescripcion(descripcion);
    }

    private void aplicarConfiguracionMapasCapasPrincipal() {
        if (mapaPreviewPanel == null) {
            return;
        }

        mapaPreviewPanel.setTipoMapaBase(obtenerMapaBasePrincipalSeleccionado());
        // Missing checkboxes default general, coverage and antennas to shown and the heat map to
        // hidden.
        mapaPreviewPanel.setMostrarGeneral(chkMostrarGeneralMapa == null
                || chkMostrarGeneralMapa.isSelected());
        mapaPreviewPanel.setMostrarCoberturas(chkMostrarCoberturasMapa == null
                || chkMostrarCoberturasMapa.isSelected());
        mapaPreviewPanel.setMostrarAntenas(chkMostrarAntenasMapa == null
                || chkMostrarAntenasMapa.isSelected());
        mapaPreviewPanel.setMostrarMapaCalor(chkMostrarMapaCalor != null && chkMostrarMapaCalor.isSelected());
        actualizarEstadoMapaPrincipalEnGestor();
    }

    private void alternarUniversoGeneralMapa() {
        if (mapaPreviewPanel == null || chkMostrarGeneralMapa == null) {
            return;
        }

        // The heat map depends on the general layer, so hiding that layer switches the heat map
        // off first.
        if (!chkMostrarGeneralMapa.isSelected()
                && chkMostrarMapaCalor != null
                && chkMostrarMapaCalor.isSelected()) {
            desactivarMapaCalorGeneral(true);
        }
        mapaPreviewPanel.setMostrarGeneral(chkMostrarGeneralMapa.isSelected());
        actualizarDisponibilidadMapaCalorGeneral();
        reconstruirEstadoTemporalMapa();
        actualizarEstadoMapaPrincipalEnGestor();
    }

    private void alternarMapaCalorGeneral() {
        if (chkMostrarMapaCalor == null || mapaPreviewPanel == null) {
            return;
        }

        if (!chkMostrarMapaCalor.isSelected()) {
            desactivarMapaCalorGeneral(true);
            return;
        }

        // The heat map requires the general layer. If it is off, the box is unchecked again and
        // the user is told why.
        if (chkMostrarGeneralMapa == null || !chkMostrarGeneralMapa.isSelected()) {
            chkMostrarMapaCalor.setSelected(false);
            JOptionPane.showMessageDialog(this,
                    "El Mapa de Calor está disponible únicamente para eventos "
                    + "asociados a abonados.\n"
                    + "Active LLAMADAS / SMS / GPRS para utilizar esta visualización.",
                    "BELDELOR - MAPA DE CALOR",
                    JOptionPane.INFORMATION_MESSAGE);
            actualizarDisponibilidadMapaCalorGeneral();
            return;
        }
        if (chkMostrarOtrasFuentesMapa != null && chkMostrarOtrasFuentesMapa.isSelected()) {
            chkMostrarMapaCalor.setSelected(false);
            JOptionPane.showMessageDialog(this,
                    "El Mapa de Calor está disponible únicamente para eventos asociados a "
                    + "abonados. Desactive OTRAS FUENTES para utilizar esta visualización.",
                    "BELDELOR - MAPA DE CALOR",
                    JOptionPane.INFORMATION_MESSAGE);
            actualizarDisponibilidadMapaCalorGeneral();
            return;
        }
        // Turning the heat map on hides coverage and other sources in both the checkboxes and the
        // panel.
        if (chkMostrarCoberturasMapa != null) {
            chkMostrarCoberturasMapa.setSelected(false);
            chkMostrarCoberturasMapa.setEnabled(false);
        }
        if (chkMostrarOtrasFuentesMapa != null) {
            chkMostrarOtrasFuentesMapa.setSelected(false);
            chkMostrarOtrasFuentesMapa.setEnabled(false);
        }
        if (btnSeleccionarFuentesOtrasMapa != null) {
            btnSeleccionarFuentesOtrasMapa.setEnabled(false);
        }
        mapaPreviewPanel.setMostrarOtrasFuentes(false);
        mapaPreviewPanel.setMostrarCoberturas(false);
        mapaPreviewPanel.setMostrarMapaCalor(true);
        recargarMapaCalorGeneralAsync();
        actualizarEstadoMapaPrincipalEnGestor();
    }

    private void desactivarMapaCalorGeneral(boolean limpiarPuntos) {
        // Deactivation cancels the running worker, drops any queued base and stops the timer. The
        // sequence bump then rejects any result that still reaches done().
        if (workerMapaCalorGeneral != null
                && !workerMapaCalorGeneral.isDone()) {
            workerMapaCalorGeneral.cancel(true);
        }
        recargaMapaCalorGeneralPendiente = false;
        secuenciaBasePendienteMapaCalorGeneral = 0L;
        basePendienteMapaCalorGeneral = java.util.Collections.emptyList();
        if (timerRecargaMapaCalorGeneral != null) {
            timerRecargaMapaCalorGeneral.stop();
        }
        secuenciaMapaCalorGeneral++;
        if (chkMostrarMapaCalor != null) {
            chkMostrarMapaCalor.setSelected(false);
        }
        if (mapaPreviewPanel != null) {
            mapaPreviewPanel.setMostrarMapaCalor(false);
            if (limpiarPuntos) {
                mapaPreviewPanel.limpiarMapaCalor();
            }
        }
        // Coverage was disabled while the heat map was on, so it is re-enabled here.
        if (chkMostrarCoberturasMapa != null) {
            chkMostrarCoberturasMapa.setEnabled(true);
        }
        actualizarDisponibilidadMapaCalorGeneral();
        aplicarConfiguracionMapasCapasPrincipal();
    }

    private void actualizarDisponibilidadMapaCalorGeneral() {
        if (chkMostrarMapaCalor == null) {
            return;
        }

        boolean generalActivo = chkMostrarGeneralMapa != null
                && chkMostrarGeneralMapa.isSelected();
        boolean otrasActiva = chkMostrarOtrasFuentesMapa != null
                && chkMostrarOtrasFuentesMapa.isSelected();
        boolean calorActivo = chkMostrarMapaCalor.isSelected();
        // Available sources come from the analytic records in analytic mode and from the loaded
        // source list otherwise.
        boolean hayFuentes = universoAnaliticoMapaActivo
                ? !registrosOtrasUniversoAnaliticoMapa.isEmpty()
                : !fuentesDisponiblesOtrasMapa.isEmpty();

        // While the heat map is on, it excludes coverage and other sources: both are unchecked and
        // locked, along with the source button.
        if (calorActivo) {
            chkMostrarMapaCalor.setEnabled(true);
            if (chkMostrarCoberturasMapa != null) {
                chkMostrarCoberturasMapa.setSelected(false);
                chkMostrarCoberturasMapa.setEnabled(false);
            }
            if (chkMostrarOtrasFuentesMapa != null) {
                chkMostrarOtrasFuentesMapa.setSelected(false);
                chkMostrarOtrasFuentesMapa.setEnabled(false);
            }
            if (btnSeleccionarFuentesOtrasMapa != null) {
                btnSeleccionarFuentesOtrasMapa.setEnabled(false);
            }
            return;
        }

        // When off, the heat map can be enabled only with the general layer on and other sources
        // off, the same rule alternarMapaCalorGeneral enforces.
        chkMostrarMapaCalor.setEnabled(generalActivo && !otrasActiva);
        if (chkMostrarCoberturasMapa != null) {
            chkMostrarCoberturasMapa.setEnabled(true);
        }
        if (chkMostrarOtrasFuentesMapa != null) {
            chkMostrarOtrasFuentesMapa.setEnabled(hayFuentes);
        }
        if (btnSeleccionarFuentesOtrasMapa != null) {
            boolean cargaEnCurso = workerOtrasFuentesMapa != null
                    && !workerOtrasFuentesMapa.isDone();
            // The source picker stays disabled while a load is running and in analytic mode.
            btnSeleccionarFuentesOtrasMapa.setEnabled(hayFuentes && !cargaEnCurso
                    && !universoAnaliticoMapaActivo);
        }
    }

    private void programarRecargaMapaCalorGeneral() {
        if (chkMostrarMapaCalor == null || !chkMostrarMapaCalor.isSelected()) {
            return;
        }
        if (mapaPreviewPanel != null) {
            mapaPreviewPanel.marcarMapaCalorDatosPendientes();
        }
        // Bumping the sequence discards any worker result still in flight, even before the timer
        // fires.
        secuenciaMapaCalorGeneral++;
        if (timerRecargaMapaCalorGeneral == null) {
            // Debounce: a one-shot 100 ms timer that restart() pushes back on every call. For
            // example, five calls within 100 ms produce a single reload.
            timerRecargaMapaCalorGeneral = new Timer(100, e -> {
                timerRecargaMapaCalorGeneral.stop();
                recargarMapaCalorGeneralAsync();
            });
            timerRecargaMapaCalorGeneral.setRepeats(false);
        }
        timerRecargaMapaCalorGeneral.restart();
    }

    private void recargarMapaCalorGeneralAsync() {
        // The same preconditions as turning the heat map on: the heat map is checked, the general
        // layer is on and other sources are off.
        if (mapaPreviewPanel == null
                || chkMostrarMapaCalor == null
                || !chkMostrarMapaCalor.isSelected()
                || chkMostrarGeneralMapa == null
                || !chkMostrarGeneralMapa.isSelected()
                || (chkMostrarOtrasFuentesMapa != null
                && chkMostrarOtrasFuentesMapa.isSelected())) {
            return;
        }

        mapaPreviewPanel.marcarMapaCalorDatosPendientes();
        // The pre-increment gives this request its own sequence number. Any earlier worker or
        // timer result that still arrives carries a smaller number and is discarded. The base is
        // captured now, on the event thread, so the worker never reads the panel.
        final long secuenciaSolicitud = ++secuenciaMapaCalorGeneral;
        basePendienteMapaCalorGeneral = mapaPreviewPanel.obtenerBaseGeneralMapaCalor();
        secuenciaBasePendienteMapaCalorGeneral = secuenciaSolicitud;
        recargaMapaCalorGeneralPendiente = true;
        lanzarRecargaMapaCalorGeneralPendiente();
    }

    private void lanzarRecargaMapaCalorGeneralPendiente() {
        if (!recargaMapaCalorGeneralPendiente
                || mapaPreviewPanel == null
                || chkMostrarMapaCalor == null
                || !chkMostrarMapaCalor.isSelected()) {
            return;
        }
        // Only one worker runs at a time. If one is busy, the request stays pending and that
        // worker's done() launches it. Several requests made meanwhile collapse into the latest
        // base.
        if (workerMapaCalorGeneral != null && !workerMapaCalorGeneral.isDone()) {
            return;
        }

        final List<PoligonoCoberturaVP> base = basePendienteMapaCalorGeneral == null
                ? java.util.Collections.emptyList()
                : basePendienteMapaCalorGeneral;
        final long secuencia = secuenciaBasePendienteMapaCalorGeneral;
        // Cleared before launching, so a request queued while this one runs is seen as new in
        // done().
        recargaMapaCalorGeneralPendiente = false;

        // An empty base needs no background work. Empty points are applied directly, but only if
        // no newer request or deactivation has bumped the sequence since.
        if (base.isEmpty()) {
            if (secuencia == secuenciaMapaCalorGeneral
                    && chkMostrarMapaCalor.isSelected()) {
                mapaPreviewPanel.setPuntosMapaCalor(java.util.Collections.emptyList());
                mapaPreviewPanel.setMostrarMapaCalor(true);
                actualizarEstadoMapaPrincipalEnGestor();
            }
            if (recargaMapaCalorGeneralPendiente) {
                SwingUtilities.invokeLater(this::lanzarRecargaMapaCalorGeneralPendiente);
            }
            return;
        }

        workerMapaCalorGeneral = new SwingWorker<ServicioMapaCalorGeneral.Resultado, Void>() {
            @Override
            protected ServicioMapaCalorGeneral.Resultado doInBackground() {
                return new ServicioMapaCalorGeneral().preparar(base);
            }

            @Override
            protected void done() {
                try {
                    if (isCancelled()) {
                        return;
                    }
                    ServicioMapaCalorGeneral.Resultado resultado = get();
                    // Solo se aplica si no hubo una solicitud posterior
                    if (secuencia == secuenciaMapaCalorGeneral
                            && chkMostrarMapaCalor != null
                            && chkMostrarMapaCalor.isSelected()) {
                        mapaPreviewPanel.setPuntosMapaCalor(resultado.getPuntos());
                        mapaPreviewPanel.setMostrarMapaCalor(true);
                        actualizarEstadoMapaPrincipalEnGestor();
                    }
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() consumed.
                    Thread.currentThread().interrupt();
                } catch (CancellationException ignored) {
                } catch (ExecutionException ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    // A failure is reported, and the heat map switched off, only when this was the
                    // latest request and nothing newer is queued. Otherwise the newer request
                    // replaces it silently.
                    if (secuencia == secuenciaMapaCalorGeneral
                            && !recargaMapaCalorGeneralPendiente) {
                        Logger.getLogger(Pantalla_Principal.class.getName())
                                .log(Level.WARNING, "No se pudo preparar el Mapa de Calor.", causa);
                        desactivarMapaCalorGeneral(true);
                        mostrarEstado("No se pudo preparar el Mapa de Calor.", Color.RED);
                    }
                } finally {
                    // The reference is cleared before the pending check, so the relaunched call
                    // does not treat this worker as still running. The relaunch goes through
                    // invokeLater, so it starts after done() returns.
                    workerMapaCalorGeneral = null;
                    boolean lanzarPendienteAlFinal = recargaMapaCalorGeneralPendiente
                            && chkMostrarMapaCalor != null
                            && chkMostrarMapaCalor.isSelected();
                    if (lanzarPendienteAlFinal) {
                        SwingUtilities.invokeLater(Pantalla_Principal.this::lanzarRecargaMapaCalorGeneralPendiente);
                    }
                }
            }
        };
        workerMapaCalorGeneral.execute();
    }

    // VARIABLES DECLARACION - NO MODIFICAR
    private JComboBox cmbMapaBaseMapa;
    private JCheckBox chkMostrarGeneralMapa;
    private JCheckBox chkMostrarCoberturasMapa;
    private JCheckBox chkMostrarAntenasMapa;
    private JCheckBox chkMostrarMapaCalor;
    private JCheckBox chkMostrarOtrasFuentesMapa;
    private JButton btnSeleccionarFuentesOtrasMapa;
    private JLabel lblFuentesOtrasMapa;
    private JComboBox<String> cmbFiltroAbonadosMapa;
    private MapaPreviewPanel mapaPreviewPanel;
    private javax.swing.Timer timerRecargaMapaCalorGeneral;
    private SwingWorker<ServicioMapaCalorGeneral.Resultado, Void> workerMapaCalorGeneral;
    private long secuenciaMapaCalorGeneral = 0L;
    private boolean recargaMapaCalorGeneralPendiente = false;
    private long secuenciaBasePendienteMapaCalorGeneral = 0L;
    private List<PoligonoCoberturaVP> basePendienteMapaCalorGeneral = java.util.Collections
            .emptyList();
    private final List<FuenteOtra> fuentesDisponiblesOtrasMapa = new ArrayList<FuenteOtra>();
    private SwingWorker<ResultadoCargaOtrasFuentesMapa, Void> workerOtrasFuentesMapa;
    private boolean universoAnaliticoMapaActivo = false;
    private final List<RegistroCartograficoAnalitico> registrosOtrasUniversoAnaliticoMapa =
            new ArrayList<RegistroCartograficoAnalitico>();
    // FIN DECLARACION VARIABLES
}
