package BELDELOR;
import Controladores.ControladorAnalisis;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;

import Servicios.ContextoSegmentacionRecorridoAnalitico;
import Servicios.ServicioMapaAnaliticoUnificado;
import VeldaVik.view.VentanaMapaAnalitico;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.EstadoTemporalMapa;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.TipoMapaBase;
import java.awt.Color;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import org.jxmapviewer.viewer.GeoPosition;

public class Pantalla_Principal extends JFrame {

    private ControladorAnalisis controladorAnalisis;
    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private ControladorTemporalMapa controladorTemporalMapa;
    /**
     * LinkedHashSet keeps ids unique and in insertion order. The snapshot copies these contents,
     * not the sets themselves.
     */
    private final Set<Long> idsAbonadosFiltroMapa = new LinkedHashSet<>();
    private boolean incluirSinAsignarFiltroMapa = false;
    private boolean actualizandoComboFiltroAbonadosMapa = false;
    private final Set<Long> idsFuentesOtrasMapa = new LinkedHashSet<>();
    // Contexto temporal enviado desde ANÁLISIS.
    private boolean universoAnaliticoMapaActivo = false;
    private final Set<Integer> idsEventosUniversoAnaliticoMapa = new LinkedHashSet<>();
    private final List<RegistroCartograficoAnalitico> registrosOtrasUniversoAnaliticoMapa = new ArrayList<>();
    private String referenciaUniversoAnaliticoMapa = "";
    private EstadoMapaCentralPrevio estadoMapaCentralPrevioAnalitico;

    /**
     * Ajustes del MAPA central capturados antes de activar el universo analítico,
     * para poder restaurarlos al volver al MAPA central.
     */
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
    private JCheckBox chkMostrarAntenasMapa;
    private JCheckBox chkMostrarCoberturasMapa;
    private JCheckBox chkMostrarGeneralMapa;
    private JCheckBox chkMostrarMapaCalor;
    private JCheckBox chkMostrarOtrasFuentesMapa;
    private JCheckBox chkdSoloVisibles;
    private JComboBox<String> cmbFiltroAbonadosMapa;
    private JLabel lblFiltroAbonadosMapa;

    private JLabel lblTituloListadoMapa;

    private JLabel lblDetalleUniversoAnaliticoMapa;

    private JPanel panelContextoUniversoAnaliticoMapa;

    /**
     * Opens the analytic map in its own window. It uses the unified result when one exists and
     * falls back to the plain result otherwise.
     */
    private void abrirMapaAnaliticoIndependiente(SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (solicitud == null || !solicitud.tieneReferencias()) return;
        // At least one computed result must exist: either the last plain result or the last
        // unified one.
        if (controladorAnalisis == null || (controladorAnalisis.getUltimoResultado() == null
                && controladorAnalisis.getUltimoResultadoUnificado() == null)) {
            JOptionPane.showMessageDialog(this,
                    "Debe existir un análisis calculado antes de abrir el mapa analítico.",
                    "BELDELOR - Mapa Analítico",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        ResultadoAnalisisUnificado resultadoUnificado = controladorAnalisis.getUltimoResultadoUnificado();
        // Without a unified result, the window is built from the last plain result and needs event
        // ids, because only GENERAL events are available on this path.
        if (resultadoUnificado == null) {
            if (controladorAnalisis.getUltimoResultado() == null || !solicitud.tieneEventos()) {
                JOptionPane.showMessageDialog(this,
                        "La selección no contiene eventos cartográficos disponibles en GENERAL.",
                        "BELDELOR - Mapa Analítico",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            VentanaMapaAnalitico ventana = new VentanaMapaAnalitico(
                    this,
                    controladorAnalisis.getUltimoResultado(),
                    solicitud,
                    TipoMapaBase.OPENSTREETMAP,
                    this::capturarDesdeMapaAnaliticoIndependiente,
                    this::abrirDesdeMapaAnaliticoEnMapaPrincipal
            );
            ventana.setVisible(true);
            mostrarEstado("Mapa Analítico independiente abierto para "
                    + solicitud.getIdsEventos().size()
                    + (solicitud.getIdsEventos().size() == 1 ? " evento relacionado." : " eventos relacionados."), Color.BLUE);
            return;
        }

        // Explicit record references take precedence. When there are none, a reference is built
        // for each positive event id, and null or non-positive ids are skipped.
        List<ReferenciaRegistroAnalitico> referencias = new ArrayList<>(solicitud.getReferenciasRegistros());
        if (referencias.isEmpty()) {
            for (Integer id : solicitud.getIdsEventos()) {
                if (id != null && id > 0) {
                    ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
                    ref.setIdEvento(id.longValue());
                    referencias.add(ref);
                }
            }
        }
        // If no usable reference remains, the method returns without a message.
        if (referencias.isEmpty()) return;
        // A missing configuration is treated as radius in kilometres.
        final boolean radioEnKilometros = resultadoUnificado.getConfiguracion() == null
                || resultadoUnificado.getConfiguracion().isRadioEnKilometros();
        mostrarEstado("Resolviendo información geográfica para el Mapa Analítico...", Color.BLUE);
        // Geographic resolution runs off the Swing event thread. done() runs back on that thread,
        // where the dialogs and the window are created.
        new SwingWorker<ResultadoResolucionCartograficaAnalitica, Void>() {
            @Override
            protected ResultadoResolucionCartograficaAnalitica doInBackground() {
                return new ServicioMapaAnaliticoUnificado().resolver(referencias, radioEnKilometros);
            }

            @Override
            protected void done() {
                try {
                    ResultadoResolucionCartograficaAnalitica resolucion = get();
                    // This runs before the geography check, so it receives the resolution even
                    // when that is null or has no geography.
                    ContextoSegmentacionRecorridoAnalitico.transferir(solicitud, resolucion);
                    if (resolucion == null || !resolucion.tieneGeografia()) {
                        JOptionPane.showMessageDialog(Pantalla_Principal.this,
                                "No aplicable / sin información geográfica suficiente para la selección realizada.\n\nEl hallazgo continúa disponible en las demás vistas analíticas.",
                                "BELDELOR - Mapa Analítico",
                                JOptionPane.INFORMATION_MESSAGE);
                        mostrarEstado("Mapa Analítico: la selección no contiene geografía representable.", Color.BLUE);
                        return;
                    }
                    VentanaMapaAnalitico ventana = new VentanaMapaAnalitico(
                            Pantalla_Principal.this,
                            resultadoUnificado,
                            resolucion,
                            solicitud,
                            TipoMapaBase.OPENSTREETMAP,
                            Pantalla_Principal.this::capturarDesdeMapaAnaliticoIndependiente,
                            Pantalla_Principal.this::abrirDesdeMapaAnaliticoEnMapaPrincipal
                    );
                    ventana.setVisible(true);
                    mostrarEstado("Mapa Analítico unificado abierto: "
                            + resolucion.getConGeografia() + " observación(es) geográfica(s) representada(s).", Color.BLUE);
                } catch (CancellationException ignored) {
                    // Tarea cancelada: no se muestra nada.
                } catch (Exception ex) {
                    // get() wraps failures from doInBackground in an ExecutionException, so the
                    // cause is unwrapped. When the cause has no message, its toString() is shown
                    // instead.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se pudo abrir el Mapa Analítico unificado.\n\nDetalle: "
                                    + (causa.getMessage() == null ? causa.toString() : causa.getMessage()),
                            "BELDELOR - Mapa Analítico",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void abrirDesdeMapaAnaliticoEnMapaPrincipal(VentanaMapaAnalitico ventana) {
        if (ventana == null || ventana.getSolicitud() == null) return;
        // A window created for an earlier analysis cannot feed the main map. The user is asked to
        // recalculate instead.
        if (!esVentanaAnaliticaVigente(ventana)) {
            JOptionPane.showMessageDialog(this,
                    "La ventana pertenece a un análisis anterior y ya no puede enviarse al Mapa principal. Recalcule el análisis.",
                    "BELDELOR - Resultado analítico obsoleto",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        abrirSeleccionAnaliticaEnMapaPrincipal(ventana.getSolicitud());
    }

    /**
     * Resolves the selection in the background, then restricts the central map's playback and
     * listing to it.
     */
    private void abrirSeleccionAnaliticaEnMapaPrincipal(SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (solicitud == null || !solicitud.tieneReferencias()) return;
        // All three map components must exist before a selection can be sent. Otherwise a warning
        // is shown and nothing is resolved.
        if (vistaPreviaController == null || mapaPreviewPanel == null || controladorTemporalMapa == null) {
            JOptionPane.showMessageDialog(this,
                    "El Módulo Mapa todavía no está inicializado.",
                    "BELDELOR - Análisis",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Same reference building as the independent window: record references first, then
        // positive event ids. An empty result returns silently.
        List<ReferenciaRegistroAnalitico> refs = new ArrayList<>(solicitud.getReferenciasRegistros());
        if (refs.isEmpty()) {
            for (Integer id : solicitud.getIdsEventos()) {
                if (id != null && id > 0) {
                    ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
                    ref.setIdEvento(id.longValue());
                    refs.add(ref);
                }
            }
        }
        if (refs.isEmpty()) return;

        // Kilometres are assumed whenever the controller, the unified result or its configuration
        // is missing.
        boolean radioKm = controladorAnalisis == null
                || controladorAnalisis.getUltimoResultadoUnificado() == null
                || controladorAnalisis.getUltimoResultadoUnificado().getConfiguracion() == null
                || controladorAnalisis.getUltimoResultadoUnificado().getConfiguracion().isRadioEnKilometros();

        mostrarEstado("Preparando selección analítica para el Módulo Mapa...", Color.BLUE);
        new SwingWorker<ResultadoResolucionCartograficaAnalitica, Void>() {
            @Override
            protected ResultadoResolucionCartograficaAnalitica doInBackground() {
                return new ServicioMapaAnaliticoUnificado().resolver(refs, radioKm);
            }

            @Override
            protected void done() {
                try {
                    ResultadoResolucionCartograficaAnalitica r = get();
                    // The transfer also runs when the resolution is null, before the universe is
                    // activated with it.
                    ContextoSegmentacionRecorridoAnalitico.transferir(solicitud, r);
                    activarUniversoAnaliticoMapaTemporal(solicitud, refs, r);
                } catch (CancellationException ignored) {
                    // Tarea cancelada: no se muestra nada.
                } catch (Exception ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se pudo preparar la selección analítica en el Módulo Mapa.\n\nDetalle: "
                                    + (causa.getMessage() == null ? causa.toString() : causa.getMessage()),
                            "BELDELOR - Mapa",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void capturarEstadoMapaCentralPrevioSiNecesario() {
        // Only the first snapshot is kept. While an analytic universe is active, or a snapshot
        // already exists, later selections do not overwrite it, so returning still restores the
        // map as it was before any analytic view.
        if (universoAnaliticoMapaActivo || estadoMapaCentralPrevioAnalitico != null) return;
        EstadoMapaCentralPrevio estado = new EstadoMapaCentralPrevio();
        estado.modoFiltro = modoFiltroAbonadosMapa;
        estado.idsAbonados.addAll(idsAbonadosFiltroMapa);
        estado.incluirSinAsignar = incluirSinAsignarFiltroMapa;
        estado.idsFuentesOtras.addAll(idsFuentesOtrasMapa);
        // When a checkbox is missing, the stored value falls back to the same default as the field
        // in EstadoMapaCentralPrevio: true for general, coverage and antennas, false for the rest.
        estado.mostrarGeneral = chkMostrarGeneralMapa == null || chkMostrarGeneralMapa.isSelected();
        estado.mostrarOtrasFuentes = chkMostrarOtrasFuentesMapa != null && chkMostrarOtrasFuentesMapa.isSelected();
        estado.mostrarCoberturas = chkMostrarCoberturasMapa == null || chkMostrarCoberturasMapa.isSelected();
        estado.mostrarAntenas = chkMostrarAntenasMapa == null || chkMostrarAntenasMapa.isSelected();
        estado.mostrarMapaCalor = chkMostrarMapaCalor != null && chkMostrarMapaCalor.isSelected();
        estado.soloVisibles = chkdSoloVisibles != null && chkdSoloVisibles.isSelected();
        if (mapaPreviewPanel != null) {
            estado.mapaBase = mapaPreviewPanel.getTipoMapaBase();
            estado.centro = mapaPreviewPanel.getCentroActual();
            estado.zoom = mapaPreviewPanel.getZoomActual();
        }
        // Temporal settings are copied only when the controller has a state. Otherwise
        // modoTemporal and duracionVentana stay null and posicionTemporal stays 0.
        if (controladorTemporalMapa != null && controladorTemporalMapa.getEstado() != null) {
            EstadoTemporalMapa temporal = controladorTemporalMapa.getEstado();
            estado.modoTemporal = temporal.getModo();
            estado.duracionVentana = temporal.getDuracionVentana();
            estado.posicionTemporal = controladorTemporalMapa.getPosicionActual();
        }
        if (vistaPreviaController != null) {
            estado.idsEventosSeleccionados.addAll(vistaPreviaController.getIdsEventosSeleccionados());
        }
        estadoMapaCentralPrevioAnalitico = estado;
    }

    private void actualizarContextoUniversoAnaliticoMapa() {
        // Nothing happens until all four components exist. Callers may invoke this before the
        // panel is built.
        if (panelContextoUniversoAnaliticoMapa == null || lblDetalleUniversoAnaliticoMapa == null
                || cmbFiltroAbonadosMapa == null || lblFiltroAbonadosMapa == null) return;
        // The flag stays raised for the whole rebuild of the combo and is cleared in finally, so
        // code that checks it can tell these changes are programmatic, and it never stays set if a
        // setter throws.
        actualizandoComboFiltroAbonadosMapa = true;
        try {
            if (!universoAnaliticoMapaActivo) {
                panelContextoUniversoAnaliticoMapa.setVisible(false);
                if (lblTituloListadoMapa != null) lblTituloListadoMapa.setText("Listado de Mapa");
                lblFiltroAbonadosMapa.setText("Visualizar:");
                cmbFiltroAbonadosMapa.setEnabled(true);
                // The model is replaced only when it does not already hold exactly the three
                // central options. Refreshing repeatedly in central mode therefore keeps the
                // current model and its selection.
                if (cmbFiltroAbonadosMapa.getItemCount() != 3
                        || !"Todos los abonados".equals(cmbFiltroAbonadosMapa.getItemAt(0))) {
                    cmbFiltroAbonadosMapa.setModel(new DefaultComboBoxModel<>(new String[]{
                            "Todos los abonados",
                            "Un abonado...",
                            "Personalizado..."
                    }));
                }
                restaurarSeleccionComboFiltroAbonadosMapa();
            } else {
                if (lblTituloListadoMapa != null) lblTituloListadoMapa.setText("Listado de Mapa · Análisis");
                // The total counts GENERAL event ids plus records from other sources.
                int total = idsEventosUniversoAnaliticoMapa.size() + registrosOtrasUniversoAnaliticoMapa.size();
                int general = idsEventosUniversoAnaliticoMapa.size();
                int otras = registrosOtrasUniversoAnaliticoMapa.size();
                // The controller position is 0-based and shown 1-based. With no controller, both
                // values are 0 and no position line is written.
                int posicion = controladorTemporalMapa == null
                        ? 0 : controladorTemporalMapa.getPosicionActual() + 1;
                int posiciones = controladorTemporalMapa == null
                        ? 0 : controladorTemporalMapa.getCantidadPosiciones();
                StringBuilder detalle = new StringBuilder("<html>");
                // The label is rendered as HTML, so the reference text is escaped before it is
                // inserted.
                detalle.append("<b>").append(escaparHtmlMapa(referenciaUniversoAnaliticoMapa)).append("</b><br>");
                detalle.append(total).append(total == 1 ? " referencia" : " referencias")
                        .append(" · GENERAL: ").append(general)
                        .append(" · OTRAS FUENTES: ").append(otras);
                // The shown position is clamped to the range 1..posiciones. For example, 0-based
                // position 4 of 10 shows "5 de 10", and a reported position past the end shows "10
                // de 10".
                if (posiciones > 0) {
                    detalle.append("<br>Posición temporal: ")
                            .append(Math.max(1, Math.min(posicion, posiciones)))
                            .append(" de ").append(posiciones);
                }
                detalle.append("<br>La reproducción y el listado están limitados a esta selección.</html>");
                lblDetalleUniversoAnaliticoMapa.setText(detalle.toString());
                panelContextoUniversoAnaliticoMapa.setVisible(true);

                // Los controles pasan a describir el universo activo, sin usar "Todos los abonados".
                lblFiltroAbonadosMapa.setText("Universo:");
                // The one-item analytic model is built only when missing. Index 0 is selected
                // right after the model is replaced, so the disabled combo always shows the
                // selection label.
                if (cmbFiltroAbonadosMapa.getItemCount() != 1
                        || !"Selección analítica".equals(cmbFiltroAbonadosMapa.getItemAt(0))) {
                    cmbFiltroAbonadosMapa.setModel(new DefaultComboBoxModel<>(new String[]{
                            "Selección analítica"
                    }));
                    cmbFiltroAbonadosMapa.setSelectedIndex(0);
                }
                cmbFiltroAbonadosMapa.setEnabled(false);
                cmbFiltroAbonadosMapa.setToolTipText(
                        "Vista temporal enviada desde ANÁLISIS. Use VOLVER AL MAPA CENTRAL para restaurar el mapa anterior.");
            }
        } finally {
            actualizandoComboFiltroAbonadosMapa = false;
        }
        // This runs after the finally block, once the flag is cleared, because panel visibility
        // may have changed the needed height.
        actualizarAlturaPanelLateralMapa();
    }

    private String escaparHtmlMapa(String valor) {
        if (valor == null) return "";
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        // For example, "A<B & C" becomes "A&lt;B &amp; C". A null value gives an empty string.
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void inicializarContextoUniversoAnaliticoMapa() {
        // The panel is hidden first, then the refresh puts labels and combo into central mode when
        // no universe is active.
        if (panelContextoUniversoAnaliticoMapa != null) panelContextoUniversoAnaliticoMapa.setVisible(false);
        actualizarContextoUniversoAnaliticoMapa();
    }
}
