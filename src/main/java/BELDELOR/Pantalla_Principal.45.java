package BELDELOR;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.TipoMapaBase;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import org.jxmapviewer.viewer.GeoPosition;

public class Pantalla_Principal extends JFrame {
    private static enum ModoFiltroAbonadosMapa { TODOS, UNO, PERSONALIZADO }

    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private ControladorTemporalMapa controladorTemporalMapa;
    private final Set<Long> idsAbonadosFiltroMapa = new LinkedHashSet<>();
    private boolean incluirSinAsignarFiltroMapa = false;
    private boolean actualizandoComboFiltroAbonadosMapa = false;
    private final Set<Long> idsFuentesOtrasMapa = new LinkedHashSet<>();
    private long[] clavesMomentosOtrasFuentesMapa = new long[0];
    private boolean actualizandoControlOtrasFuentesMapa = false;
    private long totalHuellasOtrasFuentesMapa = 0L;
    private int huellasCargadasOtrasFuentesMapa = 0;

    // Universo analítico temporal: se muestra en el mismo mapa principal y
    // Volver al mapa central restaura el estado previo del mapa.
    private boolean universoAnaliticoMapaActivo = false;
    private final Set<Integer> idsEventosUniversoAnaliticoMapa = new LinkedHashSet<>();
    private final List<RegistroCartograficoAnalitico> registrosOtrasUniversoAnaliticoMapa = new ArrayList<>();
    private String referenciaUniversoAnaliticoMapa = "";
    private EstadoMapaCentralPrevio estadoMapaCentralPrevioAnalitico;

    private static final class EstadoMapaCentralPrevio {
        private ModoFiltroAbonadosMapa modoFiltro = ModoFiltroAbonadosMapa.TODOS;
        private final Set<Long> idsAbonados = new LinkedHashSet<>();
        private boolean incluirSinAsignar;
        private boolean mostrarGeneral = true;
        private boolean mostrarOtrasFuentes;
        private final Set<Long> idsFuentesOtras = new LinkedHashSet<>();
        private boolean mostrarCoberturas = true;
        private boolean mostrarAntenas = true;
        private boolean mostrarMapaCalor;
        private boolean soloVisibles;
        private TipoMapaBase mapaBase;
        private ModoTemporalMapa modoTemporal;
        private Duration duracionVentana;
        private int posicionTemporal;
        private GeoPosition centro;
        private int zoom;
        private final Set<Integer> idsEventosSeleccionados = new LinkedHashSet<>();
    }
    private ModoFiltroAbonadosMapa modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;
    private JTabbedPane TabCentral;
    private JCheckBox chkMostrarAntenasMapa;
    private JCheckBox chkMostrarCoberturasMapa;
    private JCheckBox chkMostrarGeneralMapa;
    private JCheckBox chkMostrarMapaCalor;
    private JCheckBox chkMostrarOtrasFuentesMapa;
    private JCheckBox chkdSoloVisibles;
    private JComboBox<String> cmbFiltroAbonadosMapa;
    private JComboBox cmbMapaBaseMapa;
    private JComboBox<String> cmbVentanaTemporal;
    private JPanel panelModuloMapa;

    private static final class InventarioVentanasForenses {
        int abiertas;
        int cerradas;
        int residualesVisibles;
        final List<String> detalle = new ArrayList<>();
        final List<String> residuales = new ArrayList<>();

        /**
         * Summary line for the inventory; the detail and residual lists are appended only when
         * they are non-empty.
         */
        String describir() {
            StringBuilder sb = new StringBuilder("Ventanas secundarias abiertas antes del inicio: ")
                    .append(abiertas)
                    .append("; ventanas cerradas por preparación forense: ")
                    .append(cerradas)
                    .append("; ventanas visibles residuales: ")
                    .append(residualesVisibles);
            if (!detalle.isEmpty()) {
                sb.append("; detalle=").append(String.join(" | ", detalle));
            }
            if (!residuales.isEmpty()) {
                sb.append("; residuales=").append(String.join(" | ", residuales));
            }
            return sb.toString();
        }
    }

    private void volverAlMapaCentralDesdeUniversoAnalitico() {
        // Nothing is active and no snapshot exists, so only the context label is refreshed; there
        // is no state to restore.
        if (!universoAnaliticoMapaActivo && estadoMapaCentralPrevioAnalitico == null) {
            actualizarContextoUniversoAnaliticoMapa();
            return;
        }

        pausarReproduccionTemporalMapa();
        // The snapshot is read into a local before deactivation, so this method keeps using it
        // whatever deactivation does to the field.
        EstadoMapaCentralPrevio previo = estadoMapaCentralPrevioAnalitico;
        desactivarUniversoAnaliticoMapaTemporal();

        // Without a snapshot the map falls back to defaults: all subscribers, no unassigned
        // filter, and the general layer shown.
        if (previo == null) {
            modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;
            idsAbonadosFiltroMapa.clear();
            incluirSinAsignarFiltroMapa = false;
            if (vistaPreviaController != null) {
                vistaPreviaController.limpiarFiltroAbonados();
            }
            if (chkMostrarGeneralMapa != null) {
                chkMostrarGeneralMapa.setSelected(true);
            }
            if (mapaPreviewPanel != null) {
                mapaPreviewPanel.setMostrarGeneral(true);
            }
            reconstruirEstadoTemporalMapa();
            actualizarContextoUniversoAnaliticoMapa();
            actualizarFiltroSoloVisiblesMapa();
            actualizarResumenEventosMapa();
            mostrarEstado("Mapa central restaurado.", Color.BLUE);
            return;
        }

        modoFiltroAbonadosMapa = previo.modoFiltro == null ? ModoFiltroAbonadosMapa.TODOS : previo.modoFiltro;
        idsAbonadosFiltroMapa.clear();
        idsAbonadosFiltroMapa.addAll(previo.idsAbonados);
        incluirSinAsignarFiltroMapa = previo.incluirSinAsignar;
        if (vistaPreviaController != null) {
            if (modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.TODOS) {
                vistaPreviaController.limpiarFiltroAbonados();
            } else {
                vistaPreviaController.aplicarFiltroAbonados(idsAbonadosFiltroMapa, incluirSinAsignarFiltroMapa);
            }
        }

        idsFuentesOtrasMapa.clear();
        idsFuentesOtrasMapa.addAll(previo.idsFuentesOtras);
        // The other-source timeline keys and footprint counters are emptied here. They are
        // refilled only by the reload further down, and only when that layer is restored.
        clavesMomentosOtrasFuentesMapa = new long[0];
        totalHuellasOtrasFuentesMapa = 0L;
        huellasCargadasOtrasFuentesMapa = 0;

        // The flag is raised while checkboxes are set from code and is always cleared in the
        // finally, even if a setter throws.
        actualizandoControlOtrasFuentesMapa = true;
        try {
            if (chkMostrarGeneralMapa != null) {
                chkMostrarGeneralMapa.setSelected(previo.mostrarGeneral);
            }
            if (chkMostrarOtrasFuentesMapa != null) {
                // The other-sources layer comes back only if the snapshot had it on and at least
                // one source id was restored.
                chkMostrarOtrasFuentesMapa.setSelected(previo.mostrarOtrasFuentes && !idsFuentesOtrasMapa.isEmpty());
            }
            if (chkMostrarCoberturasMapa != null) chkMostrarCoberturasMapa.setSelected(previo.mostrarCoberturas);
            if (chkMostrarAntenasMapa != null) chkMostrarAntenasMapa.setSelected(previo.mostrarAntenas);
            // The heat map is forced off here. It is re-enabled at the end only when the general
            // layer is shown and other sources are not selected.
            if (chkMostrarMapaCalor != null) chkMostrarMapaCalor.setSelected(false);
            if (chkdSoloVisibles != null) chkdSoloVisibles.setSelected(previo.soloVisibles);
        } finally {
            actualizandoControlOtrasFuentesMapa = false;
        }

        if (cmbMapaBaseMapa != null && previo.mapaBase != null) {
            cmbMapaBaseMapa.setSelectedItem(previo.mapaBase.getDescripcion());
        }
        if (mapaPreviewPanel != null) {
            if (previo.mapaBase != null) mapaPreviewPanel.setTipoMapaBase(previo.mapaBase);
            mapaPreviewPanel.setMostrarGeneral(previo.mostrarGeneral);
            mapaPreviewPanel.setMostrarCoberturas(previo.mostrarCoberturas);
            mapaPreviewPanel.setMostrarAntenas(previo.mostrarAntenas);
            mapaPreviewPanel.setMostrarOtrasFuentes(previo.mostrarOtrasFuentes && !idsFuentesOtrasMapa.isEmpty());
            mapaPreviewPanel.setMostrarMapaCalor(false);
            mapaPreviewPanel.limpiarCapaOtrasFuentes();
        }

        // The temporal state is rebuilt before mode, window and position are restored, so the
        // position count reflects the restored layers.
        reconstruirEstadoTemporalMapa();
        if (controladorTemporalMapa != null) {
            if (previo.modoTemporal != null) {
                controladorTemporalMapa.setModo(previo.modoTemporal);
            }
            controladorTemporalMapa.setDuracionVentana(previo.duracionVentana);
            if (cmbVentanaTemporal != null) {
                cmbVentanaTemporal.setSelectedItem(describirDuracionTemporal(previo.duracionVentana));
            }
            int cantidad = controladorTemporalMapa.getCantidadPosiciones();
            if (cantidad > 0) {
                // The saved position is clamped into range: with 10 positions a saved 12 becomes 9
                // and a negative value becomes 0. Nothing is selected when there are no positions.
                controladorTemporalMapa.irAPosicion(Math.max(0, Math.min(previo.posicionTemporal, cantidad - 1)));
            }
            aplicarEstadoTemporalMapa();
        }

        if (vistaPreviaController != null) {
            vistaPreviaController.seleccionarPorIdsEventos(previo.idsEventosSeleccionados);
        }

        if (previo.mostrarOtrasFuentes && !idsFuentesOtrasMapa.isEmpty()
                && chkMostrarOtrasFuentesMapa != null && chkMostrarOtrasFuentesMapa.isSelected()) {
            recargarCronologiaOtrasFuentesMapaAsync();
        }
        // The heat map and the other-sources layer are not shown together; the heat map is
        // restored only when other sources ended up unselected.
        if (previo.mostrarMapaCalor && previo.mostrarGeneral
                && (chkMostrarOtrasFuentesMapa == null || !chkMostrarOtrasFuentesMapa.isSelected())) {
            chkMostrarMapaCalor.setSelected(true);
            alternarMapaCalorGeneral();
        } else {
            actualizarDisponibilidadMapaCalorGeneral();
            aplicarConfiguracionMapasCapasPrincipal();
        }

        actualizarContextoUniversoAnaliticoMapa();
        actualizarFiltroSoloVisiblesMapa();
        actualizarResumenFuentesOtrasMapa();
        actualizarResumenEventosMapa();
        if (mapaPreviewPanel != null) {
            final GeoPosition centro = previo.centro;
            final int zoom = previo.zoom;
            // Center and zoom are applied later on the event thread, after the layer and temporal
            // updates already queued.
            SwingUtilities.invokeLater(() -> mapaPreviewPanel.aplicarVista(centro, zoom));
        }
        mostrarEstado("Mapa central restaurado. El análisis calculado continúa disponible.", Color.BLUE);
    }

    private void activarUniversoAnaliticoMapaTemporal(SolicitudEvidenciaCartograficaAnalitica solicitud,
                                                      List<ReferenciaRegistroAnalitico> referencias,
                                                      ResultadoResolucionCartograficaAnalitica resolucion) {
        // The central map state is captured before any field below is overwritten.
        capturarEstadoMapaCentralPrevioSiNecesario();
        idsEventosUniversoAnaliticoMapa.clear();
        registrosOtrasUniversoAnaliticoMapa.clear();
        idsFuentesOtrasMapa.clear();

        if (referencias != null) {
            for (ReferenciaRegistroAnalitico ref : referencias) {
                if (ref == null) continue;
                Long idEvento = ref.getIdEvento();
                // Event ids are kept as int. Null, zero, negative or too large ids are dropped;
                // for example, 0 and 3000000000 are both skipped.
                if (idEvento != null && idEvento > 0L && idEvento <= Integer.MAX_VALUE) {
                    idsEventosUniversoAnaliticoMapa.add(idEvento.intValue());
                }
                // References only contribute source ids. The records drawn on the other-sources
                // layer come solely from the resolution.
                if (ref.getIdFuenteOtra() != null && ref.getIdRegistroOtraFuente() != null) {
                    idsFuentesOtrasMapa.add(ref.getIdFuenteOtra());
                }
            }
        }
        if (resolucion != null) {
            for (RegistroCartograficoAnalitico reg : resolucion.getRegistros()) {
                if (reg == null) continue;
                // A record with an event id within int range goes to the general layer, even if it
                // also carries other-source ids. Only records without such an id, and with both
                // other-source ids, go to the other-source layer.
                if (reg.getIdEvento() != null && reg.getIdEvento() <= Integer.MAX_VALUE) {
                    idsEventosUniversoAnaliticoMapa.add(reg.getIdEvento().intValue());
                } else if (reg.getIdFuenteOtra() != null && reg.getIdRegistroOtraFuente() != null) {
                    registrosOtrasUniversoAnaliticoMapa.add(reg);
                    idsFuentesOtrasMapa.add(reg.getIdFuenteOtra());
                }
            }
        }

        universoAnaliticoMapaActivo = true;
        // A null request, or a null or blank origin reference, gets the default label; otherwise
        // the reference is trimmed.
        referenciaUniversoAnaliticoMapa = solicitud == null ? "Selección analítica"
                : (solicitud.getReferenciaOrigen() == null || solicitud.getReferenciaOrigen().trim().isEmpty()
                ? "Selección analítica" : solicitud.getReferenciaOrigen().trim());

        boolean hayGeneral = !idsEventosUniversoAnaliticoMapa.isEmpty();
        boolean hayOtras = !registrosOtrasUniversoAnaliticoMapa.isEmpty();
        // The heat map is turned off when other-source records exist, keeping it exclusive with
        // the other-sources layer.
        if (hayOtras && chkMostrarMapaCalor != null && chkMostrarMapaCalor.isSelected()) {
            desactivarMapaCalorGeneral(true);
        }
        if (chkMostrarGeneralMapa != null) {
            chkMostrarGeneralMapa.setSelected(hayGeneral);
        }
        if (mapaPreviewPanel != null) {
            mapaPreviewPanel.setMostrarGeneral(hayGeneral);
        }

        actualizandoControlOtrasFuentesMapa = true;
        try {
            if (chkMostrarOtrasFuentesMapa != null) {
                chkMostrarOtrasFuentesMapa.setSelected(hayOtras);
                // The checkbox is disabled when there are no other-source records, so an empty
                // layer cannot be switched on.
                chkMostrarOtrasFuentesMapa.setEnabled(hayOtras);
            }
        } finally {
            actualizandoControlOtrasFuentesMapa = false;
        }

        // The keys are built only after the records have been collected above.
        clavesMomentosOtrasFuentesMapa = construirClavesMomentosOtrasAnaliticas();

        if (cmbFiltroAbonadosMapa != null) {
            // The flag lets the combo listener ignore this selection, which is made from code; the
            // filter is reset to all subscribers.
            actualizandoComboFiltroAbonadosMapa = true;
            try {
                modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;
                idsAbonadosFiltroMapa.clear();
                incluirSinAsignarFiltroMapa = false;
                cmbFiltroAbonadosMapa.setSelectedItem("Todos los abonados");
                cmbFiltroAbonadosMapa.setToolTipText("Universo analítico temporal activo: " + referenciaUniversoAnaliticoMapa);
            } finally {
                actualizandoComboFiltroAbonadosMapa = false;
            }
            vistaPreviaController.limpiarFiltroAbonados();
        }

        actualizarContextoUniversoAnaliticoMapa();
        actualizarFiltroSoloVisiblesMapa();
        // The mode is set before the rebuild, and the first position is chosen after it, so the
        // analytic universe starts at its first event.
        controladorTemporalMapa.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
        reconstruirEstadoTemporalMapa();
        controladorTemporalMapa.irPrimero();
        aplicarEstadoTemporalMapa();
        if (hayOtras) {
            cargarCapaOtrasFuentesMapaAsync();
        } else if (mapaPreviewPanel != null) {
            mapaPreviewPanel.setMostrarOtrasFuentes(false);
            mapaPreviewPanel.limpiarCapaOtrasFuentes();
        }
        actualizarDisponibilidadMapaCalorGeneral();
        actualizarResumenFuentesOtrasMapa();
        TabCentral.setSelectedComponent(panelModuloMapa);
        // The total is distinct event ids plus other-source records. Duplicate references to the
        // same event count once.
        int total = idsEventosUniversoAnaliticoMapa.size() + registrosOtrasUniversoAnaliticoMapa.size();
        mostrarEstado("Mapa principal · universo analítico temporal activo: " + total
                + " referencia(s) · " + referenciaUniversoAnaliticoMapa
                + ". Use VOLVER AL MAPA CENTRAL para restaurar la vista anterior.", Color.BLUE);
    }

    /**
     * Builds distinct, ascending moment keys. The digits run from year to second, so numeric order
     * matches chronological order. An empty list gives an empty array.
     */
    private long[] construirClavesMomentosOtrasAnaliticas() {
        if (registrosOtrasUniversoAnaliticoMapa.isEmpty()) return new long[0];
        TreeSet<Long> claves = new TreeSet<>();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        for (RegistroCartograficoAnalitico reg : registrosOtrasUniversoAnaliticoMapa) {
            // Null records and records without a moment produce no key.
            if (reg == null || reg.getMomento() == null) continue;
            try {
                claves.add(Long.parseLong(reg.getMomento().format(f)));
            } catch (Exception ignorar) {
            }
        }
        long[] out = new long[claves.size()];
        int i = 0;
        for (Long clave : claves) out[i++] = clave;
        return out;
    }


    /**
     * Cierra toda ventana secundaria antes de iniciar la sesión forense.
     * Si alguna permanece visible tras el cierre, lanza IllegalStateException.
     */
    private InventarioVentanasForenses cerrarVentanasSecundariasParaPreparacionForense() {
        InventarioVentanasForenses out = new InventarioVentanasForenses();
        for (Window w : Window.getWindows()) {
            // This frame, null entries and windows that are no longer displayable are neither
            // counted nor closed.
            if (w == null || w == this || !w.isDisplayable()) {
                continue;
            }
            out.abiertas++;
            String descripcion = describirVentanaForense(w);
            out.detalle.add(descripcion);
            try {
                // A window counts as closed only if dispose actually left it non-displayable.
                w.setVisible(false);
                w.dispose();
                if (!w.isDisplayable()) {
                    out.cerradas++;
                }
            } catch (RuntimeException ex) {
                Logger.getLogger(Pantalla_Principal.class.getName())
                        .log(Level.WARNING, "No se pudo cerrar una ventana secundaria durante la preparación forense.", ex);
            }
        }
        // The second pass reads a fresh window list and treats any window that is still visible as
        // residual. Any residual aborts setup with their descriptions.
        for (Window w : Window.getWindows()) {
            if (w != null && w != this && w.isDisplayable() && w.isVisible()) {
                out.residualesVisibles++;
                out.residuales.add(describirVentanaForense(w));
            }
        }
        if (out.residualesVisibles > 0) {
            throw new IllegalStateException("No se puede iniciar la sesión forense porque permanecen ventanas secundarias activas: "
                    + String.join(" | ", out.residuales));
        }
        return out;
    }

    private String describirVentanaForense(Window w) {
        if (w == null) return "ventana desconocida";
        // Only Frame and Dialog have titles; other windows are described by class name alone, as
        // is a blank title.
        String titulo = w instanceof Frame ? ((Frame) w).getTitle() : (w instanceof Dialog ? ((Dialog) w).getTitle() : "");
        return w.getClass().getName() + ((titulo == null || titulo.trim().isEmpty()) ? "" : " [" + titulo.trim() + "]");
    }

}
