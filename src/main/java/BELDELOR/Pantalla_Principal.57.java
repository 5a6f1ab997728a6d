package BELDELOR;
import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Vista_Previa.controller.ControladorReproduccionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.view.DistribucionLineaTiempoMapa;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class Pantalla_Principal extends javax.swing.JFrame {

    private VistaPreviaController vistaPreviaController;
    private ControladorTemporalMapa controladorTemporalMapa;
    private ControladorReproduccionMapa controladorReproduccionMapa;
    /**
     * While true, the mode, window, zoom and slider listeners do nothing. The speed listener still
     * applies the speed but does not save it to the user settings.
     */
    private boolean actualizandoControlesTemporalesMapa = false;
    private final ButtonGroup grupoDireccionReproduccionMapa = new ButtonGroup();
    private boolean reproduccionTemporalReversaSeleccionada = false;
    /**
     * Positions in this list are what buscarIndiceEventoMonitorMapa returns.
     */
    private final List<Integer> idsEventosMonitorReproduccionMapa = new ArrayList<>();
    private Component separadorMonitorInferiorMapa;

    /**
     * Starts empty. It is sent to the rebuild only while the other-sources checkbox is selected.
     */
    private long[] clavesMomentosOtrasFuentesMapa = new long[0];
    private boolean universoAnaliticoMapaActivo = false;
    /**
     * Keeps insertion order and ignores duplicates. It is consulted only while
     * universoAnaliticoMapaActivo is true.
     */
    private final Set<Integer> idsEventosUniversoAnaliticoMapa = new LinkedHashSet<>();
    private javax.swing.JButton btnBuscarMomentoTemporal;
    private javax.swing.JButton btnLineaTiempoAnterior;
    private javax.swing.JButton btnLineaTiempoPrimero;
    private javax.swing.JButton btnLineaTiempoSiguiente;
    private javax.swing.JButton btnLineaTiempoUltimo;
    private javax.swing.JButton btnSincronizarMapa;
    private javax.swing.JCheckBox chkMostrarGeneralMapa;
    private javax.swing.JCheckBox chkMostrarOtrasFuentesMapa;
    private javax.swing.JCheckBox chkMostrarMonitorReproduccion;
    private javax.swing.JCheckBox chkSeguimientoMapa;
    private javax.swing.JComboBox<String> cmbModoTemporal;
    private javax.swing.JComboBox<String> cmbVelocidadReproduccion;
    private javax.swing.JComboBox<String> cmbVentanaTemporal;
    private javax.swing.JComboBox<String> cmbZoomSeguimiento;
    private javax.swing.JLabel lblModoTemporal;
    private javax.swing.JLabel lblMomentoActualMapa;
    private javax.swing.JLabel lblMomentoActualTituloMapa;
    private javax.swing.JLabel lblRangoActivoMapa;
    private javax.swing.JLabel lblRangoActivoTituloMapa;
    private javax.swing.JLabel lblVelocidadReproduccion;
    private javax.swing.JLabel lblVentanaTemporal;
    private javax.swing.JLabel lblZoomSeguimiento;
    private javax.swing.JList<String> listaMonitorReproduccionMapa;
    private javax.swing.JPanel panelContenidoLineaTiempo;
    private javax.swing.JPanel panelContenidoMonitorReproduccionMapa;
    private javax.swing.JPanel panelLineaTiempo;
    private javax.swing.JPanel panelMonitorReproduccionMapa;
    private javax.swing.JScrollPane scrollMonitorReproduccionMapa;
    private javax.swing.JScrollPane scrollPanelLateralMapa;
    private javax.swing.JSlider sliderLineaTiempo;
    private javax.swing.JToggleButton tglLineaTiempoDireccionAdelante;
    private javax.swing.JToggleButton tglLineaTiempoDireccionReversa;
    private javax.swing.JToggleButton tglLineaTiempoReproducirPausar;

    /**
     * Sizes the monitor's scroll pane to one rendered row: the selected row, or row 0 when nothing
     * valid is selected. The height is the cell height plus the scroll insets plus 6, capped by
     * the side panel and floored at 120. For example, a 300 px cell, insets 1+1 and a 700 px side
     * viewport give min(308, max(260, 550)) = 308. With no side viewport height yet, the cap is
     * 650.
     */
    private void ajustarAlturaMonitorReproduccionMapaAlContenido() {
        if (panelMonitorReproduccionMapa == null
                || scrollMonitorReproduccionMapa == null
                || listaMonitorReproduccionMapa == null
                || !panelMonitorReproduccionMapa.isVisible()) {
            return;
        }

        ListModel<String> modelo = listaMonitorReproduccionMapa.getModel();
        if (modelo == null || modelo.getSize() <= 0) {
            return;
        }

        int indice = listaMonitorReproduccionMapa.getSelectedIndex();
        if (indice < 0 || indice >= modelo.getSize()) {
            indice = 0;
        }

        ListCellRenderer<? super String> renderer = listaMonitorReproduccionMapa.getCellRenderer();
        if (renderer == null) {
            return;
        }

        Component componente = renderer.getListCellRendererComponent(
                listaMonitorReproduccionMapa,
                modelo.getElementAt(indice),
                indice,
                indice == listaMonitorReproduccionMapa.getSelectedIndex(),
                false
        );
        if (componente == null) {
            return;
        }

        Dimension preferidoCelda = componente.getPreferredSize();
        // A null cell size or a non-positive height counts as 1.
        int altoContenido = preferidoCelda == null ? 1 : Math.max(1, preferidoCelda.height);
        Insets bordes = scrollMonitorReproduccionMapa.getInsets();
        int altoDeseado = altoContenido
                + (bordes == null ? 0 : bordes.top + bordes.bottom)
                + 6;

        int altoViewportLateral = 0;
        if (scrollPanelLateralMapa != null && scrollPanelLateralMapa.getViewport() != null) {
            altoViewportLateral = scrollPanelLateralMapa.getViewport().getExtentSize().height;
        }

        int altoMaximo = altoViewportLateral > 0
                ? Math.max(260, altoViewportLateral - 150)
                : 650;

        int altoFinal = Math.max(120, Math.min(altoDeseado, altoMaximo));
        int anchoActual = scrollMonitorReproduccionMapa.getWidth();
        int anchoPreferido = anchoActual > 0 ? anchoActual : 340;
        Dimension nuevoPreferido = new Dimension(anchoPreferido, altoFinal);
        Dimension anterior = scrollMonitorReproduccionMapa.getPreferredSize();
        // The preferred size is replaced only when width or height differs.
        if (anterior == null
                || anterior.height != nuevoPreferido.height
                || anterior.width != nuevoPreferido.width) {
            scrollMonitorReproduccionMapa.setPreferredSize(nuevoPreferido);
        }

        // Both panels are revalidated before the side-panel height is recomputed, so that step
        // sees the new monitor size.
        panelContenidoMonitorReproduccionMapa.revalidate();
        panelMonitorReproduccionMapa.revalidate();
        actualizarAlturaPanelLateralMapa();
        panelMonitorReproduccionMapa.repaint();
    }

    /**
     * Returns -1 for null or non-positive ids and for ids not present. Otherwise it returns the
     * first matching position in idsEventosMonitorReproduccionMapa.
     */
    private int buscarIndiceEventoMonitorMapa(Integer idEvento) {
        if (idEvento == null || idEvento <= 0) {
            return -1;
        }
        for (int i = 0; i < idsEventosMonitorReproduccionMapa.size(); i++) {
            if (idEvento.equals(idsEventosMonitorReproduccionMapa.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs a non-null context and event. A blank subscriber description falls back to "SIN
     * ASIGNAR" or "GENERAL". The order number bypasses textoSeguroMonitorMapa and is replaced only
     * when null. The text ends without a trailing newline.
     */
    private String construirTextoEventoMonitorMapa(ContextoEventoKMZ contexto, boolean actual) {
        EventoCelda evento = contexto.getEvento();
        String contextoVisual = contexto.getDescripcionAbonado();
        if (contextoVisual == null || contextoVisual.trim().isEmpty()) {
            contextoVisual = contexto.isSinAsignar() ? "SIN ASIGNAR" : "GENERAL";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(actual ? "EVENTO ACTUAL" : "EVENTO").append("\n\n");
        sb.append("IDENTIDAD\n");
        sb.append("----------------------------------------\n");
        sb.append("ORD.: ").append(evento.getOrden() == null ? "(sin informar)" : evento.getOrden()).append("\n");
        sb.append("Contexto / Abonado:\n").append(textoSeguroMonitorMapa(contextoVisual)).append("\n\n");
        sb.append("EVENTO\n");
        sb.append("----------------------------------------\n");
        sb.append("Origen: ").append(textoSeguroMonitorMapa(evento.getOrigen())).append("\n");
        sb.append("Destino: ").append(textoSeguroMonitorMapa(evento.getDestino())).append("\n");
        sb.append("Inicio: ").append(textoSeguroMonitorMapa(evento.getInicio())).append("\n");
        sb.append("Fin: ").append(textoSeguroMonitorMapa(evento.getFin())).append("\n\n");
        sb.append("CELDA / UBICACIÓN\n");
        sb.append("----------------------------------------\n");
        sb.append("ID Celda: ").append(textoSeguroMonitorMapa(evento.getIdCelda())).append("\n");
        sb.append("Calle: ").append(textoSeguroMonitorMapa(evento.getCalle())).append("\n");
        sb.append("Nro.: ").append(textoSeguroMonitorMapa(evento.getNro())).append("\n");
        sb.append("Localidad: ").append(textoSeguroMonitorMapa(evento.getLocalidad())).append("\n");
        sb.append("Provincia: ").append(textoSeguroMonitorMapa(evento.getProvincia())).append("\n");
        sb.append("Latitud: ").append(textoSeguroMonitorMapa(evento.getLatitud())).append("\n");
        sb.append("Longitud: ").append(textoSeguroMonitorMapa(evento.getLongitud()));
        return sb.toString();
    }

    /**
     * Null or whitespace-only values become "(sin informar)"; other values are returned trimmed.
     */
    private String textoSeguroMonitorMapa(String valor) {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? "(sin informar)" : limpio;
    }

    /**
     * Hides the separator along with the monitor and clears its content. The side-panel height is
     * recomputed on a later event-dispatch turn, after these changes are applied.
     */
    private void ocultarMonitorReproduccionMapa() {
        if (panelMonitorReproduccionMapa == null) {
            return;
        }
        panelMonitorReproduccionMapa.setVisible(false);
        if (separadorMonitorInferiorMapa != null) {
            separadorMonitorInferiorMapa.setVisible(false);
        }
        limpiarMonitorReproduccionMapa();
        SwingUtilities.invokeLater(this::actualizarAlturaPanelLateralMapa);
    }

    private void aplicarFondoLimpioMonitorReproduccionMapa() {
        if (listaMonitorReproduccionMapa == null) {
            return;
        }
        listaMonitorReproduccionMapa.setBackground(SystemColor.text);
        listaMonitorReproduccionMapa.setForeground(SystemColor.textText);
        listaMonitorReproduccionMapa.setOpaque(true);
        if (scrollMonitorReproduccionMapa != null && scrollMonitorReproduccionMapa.getViewport() != null) {
            scrollMonitorReproduccionMapa.getViewport().setBackground(SystemColor.text);
        }
    }

    /**
     * Every cell is painted by this same panel and text area, so each call must reset the text,
     * colours and size it uses.
     */
    private static final class RenderEventoMonitorMapa extends DefaultListCellRenderer {

        private final JPanel panel = new JPanel(new BorderLayout());
        private final JTextArea texto = new JTextArea();

        private RenderEventoMonitorMapa() {
            texto.setEditable(false);
            texto.setLineWrap(true);
            texto.setWrapStyleWord(true);
            texto.setOpaque(false);
            texto.setFont(new Font("Monospaced", Font.PLAIN, 12));
            texto.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            panel.add(texto, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            texto.setText(value == null ? "" : String.valueOf(value));
            if (isSelected) {
                panel.setBackground(list.getSelectionBackground());
                texto.setForeground(list.getSelectionForeground());
            } else {
                panel.setBackground(SystemColor.text);
                texto.setForeground(SystemColor.textText);
            }
            panel.setOpaque(true);
            Color borde = javax.swing.UIManager.getColor("Separator.foreground");
            if (borde == null) {
                borde = Color.LIGHT_GRAY;
            }
            panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, borde));
            // The text area gets the list width minus 28, never below 300, so a list not yet laid
            // out (width 0) still wraps at 300. For example, a 400 px list gives a 372 px panel
            // and a 352 px text width.
            int ancho = Math.max(300, list.getWidth() - 28);
            // Fixing the width with an oversized height makes the wrapping text area report the
            // preferred height for that width. The panel then takes that height plus 8.
            texto.setSize(new Dimension(ancho - 20, Short.MAX_VALUE));
            Dimension preferido = texto.getPreferredSize();
            panel.setPreferredSize(new Dimension(ancho, preferido.height + 8));
            return panel;
        }
    }

    /**
     * Components must exist before this call. Map.of rejects null and duplicate keys, so each
     * labelled component must appear once and be non-null.
     */
    private void configurarDistribucionLineaTiempoMapa() {
        new DistribucionLineaTiempoMapa(panelLineaTiempo,
                panelContenidoLineaTiempo,
                sliderLineaTiempo,
                lblMomentoActualMapa,
                lblRangoActivoMapa,
                new JComponent[][][]{
                    {
                        {lblMomentoActualTituloMapa, lblMomentoActualMapa},
                        {btnBuscarMomentoTemporal},
                        {lblRangoActivoTituloMapa, lblRangoActivoMapa}
                    },
                    {
                        {btnLineaTiempoPrimero, btnLineaTiempoAnterior},
                        {tglLineaTiempoDireccionReversa, tglLineaTiempoReproducirPausar, tglLineaTiempoDireccionAdelante},
                        {btnLineaTiempoSiguiente, btnLineaTiempoUltimo},
                        {sliderLineaTiempo, lblVelocidadReproduccion, cmbVelocidadReproduccion}
                    },
                    {
                        {lblModoTemporal, cmbModoTemporal},
                        {lblVentanaTemporal, cmbVentanaTemporal},
                        {lblZoomSeguimiento, cmbZoomSeguimiento},
                        {chkSeguimientoMapa},
                        {chkMostrarMonitorReproduccion}
                    }
                }, Map.of(
                        lblMomentoActualTituloMapa, "Momento:",
                        btnBuscarMomentoTemporal, "Ir a fecha/hora",
                        lblVelocidadReproduccion, "Velocidad:",
                        lblZoomSeguimiento, "Zoom:",
                        chkSeguimientoMapa, "Seguir evento",
                        chkMostrarMonitorReproduccion, "Mostrar monitor"));

        // Window state changes and moves to another screen both re-lay the timeline. The screen
        // case is deferred until the configuration change has been handled.
        addWindowStateListener(evento -> panelContenidoLineaTiempo.revalidate());
        addPropertyChangeListener("graphicsConfiguration",
                evento -> SwingUtilities.invokeLater(panelContenidoLineaTiempo::revalidate));
    }

    /**
     * Returns before registering any listener when there is no temporal controller. The flag is
     * cleared in finally, so an exception while filling the controls cannot leave the listeners
     * muted.
     */
    private void inicializarControlesTemporalesMapa() {
        if (controladorTemporalMapa == null) {
            return;
        }

        actualizandoControlesTemporalesMapa = true;
        try {
            lblVentanaTemporal.setText("Rango:");
            lblMomentoActualTituloMapa.setText("Momento actual:");
            lblRangoActivoTituloMapa.setText("Rango activo:");
            cmbVentanaTemporal.setModel(new DefaultComboBoxModel<>(new String[]{
                "--",
                "5 minutos",
                "10 minutos",
                "15 minutos",
                "30 minutos",
                "1 hora",
                "2 horas",
                "6 horas",
                "12 horas",
                "24 horas"
            }));

            // Starts in single-event mode at the first position. The range combo stays disabled
            // because only the time-window and last-movement modes use it.
            controladorTemporalMapa.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
            controladorTemporalMapa.irPrimero();
            cmbVentanaTemporal.setSelectedItem("--");
            cmbVentanaTemporal.setEnabled(false);
            cmbVentanaTemporal.setToolTipText("-- = sin retroceso temporal. En Ventana Temporal muestra sólo el instante actual; en Último Movimiento muestra sólo la última posición conocida de cada abonado.");

            // An empty 0..0 disabled slider until the temporal state is applied.
            sliderLineaTiempo.setMinimum(0);
            sliderLineaTiempo.setMaximum(0);
            sliderLineaTiempo.setValue(0);
            sliderLineaTiempo.setEnabled(false);

            configurarFuenteBotonesReproduccion();

            btnLineaTiempoPrimero.setText("|◀");
            btnLineaTiempoAnterior.setText("◀");
            tglLineaTiempoDireccionReversa.setText("◀◀");
            tglLineaTiempoReproducirPausar.setText("▶");
            tglLineaTiempoDireccionAdelante.setText("▶▶");
            btnLineaTiempoSiguiente.setText("▶");
            btnLineaTiempoUltimo.setText("▶|");

            // Guards against adding the direction buttons to the group twice when this runs again.
            if (grupoDireccionReproduccionMapa.getButtonCount() == 0) {
                grupoDireccionReproduccionMapa.add(tglLineaTiempoDireccionReversa);
                grupoDireccionReproduccionMapa.add(tglLineaTiempoDireccionAdelante);
            }
            reproduccionTemporalReversaSeleccionada = false;
            tglLineaTiempoDireccionReversa.setSelected(false);
            tglLineaTiempoDireccionAdelante.setSelected(true);
            tglLineaTiempoReproducirPausar.setSelected(false);
            tglLineaTiempoDireccionReversa.setEnabled(false);
            tglLineaTiempoReproducirPausar.setEnabled(false);
            tglLineaTiempoDireccionAdelante.setEnabled(false);

            btnLineaTiempoPrimero.setToolTipText("Ir al primer evento de la cronología.");
            btnLineaTiempoAnterior.setToolTipText("Ir al evento anterior.");
            tglLineaTiempoDireccionReversa.setToolTipText("Seleccionar reproducción en reversa.");
            tglLineaTiempoReproducirPausar.setToolTipText("Reproducir la cronología.");
            tglLineaTiempoDireccionAdelante.setToolTipText("Dirección seleccionada: hacia adelante.");
            btnLineaTiempoSiguiente.setToolTipText("Ir al evento siguiente.");
            btnLineaTiempoUltimo.setToolTipText("Ir al último evento de la cronología.");

            btnBuscarMomentoTemporal.setEnabled(false);

            // A saved speed that is not one of the combo's items leaves the current selection
            // unchanged, because the combo is not editable. These selections run before the
            // listeners below are added, so none of them fire here.
            AjustesUsuario ajustesMapa = AjustesManager.cargar();
            cmbVelocidadReproduccion.setSelectedItem(ajustesMapa.getVelocidadReproduccionMapa());
            cmbVelocidadReproduccion.setToolTipText("Velocidad de reproducción: 0.25x y 0.5x son cámara lenta; 1x es normal; 2x a 20x aceleran.");

            chkSeguimientoMapa.setSelected(true);
            chkSeguimientoMapa.setToolTipText("Centrar automáticamente el mapa en el evento actual durante la reproducción.");
            cmbZoomSeguimiento.setSelectedItem("Automático");
            cmbZoomSeguimiento.setToolTipText("Define cómo se ajusta el zoom al seguir un evento.");
            lblZoomSeguimiento.setToolTipText("Zoom aplicado al seguimiento durante la reproducción.");
            chkMostrarMonitorReproduccion.setSelected(true);
            actualizarEstadoControlesSeguimientoMapa();

            btnBuscarMomentoTemporal.setToolTipText("Posicionar la línea temporal en una fecha y hora concreta sin modificar el modo ni el rango configurados.");
            btnSincronizarMapa.setToolTipText("Reconstruir el Módulo Mapa a partir del estado actual de la Base de Datos.");
        } finally {
            actualizandoControlesTemporalesMapa = false;
        }

        cmbModoTemporal.addActionListener(evento -> {
            if (!actualizandoControlesTemporalesMapa) {
                aplicarModoTemporalSeleccionado();
            }
        });
        cmbVentanaTemporal.addActionListener(evento -> {
            if (!actualizandoControlesTemporalesMapa) {
                aplicarVentanaTemporalSeleccionada();
            }
        });
        // The speed is always applied to the controller. It is persisted only when the change did
        // not come from code that sets the flag.
        cmbVelocidadReproduccion.addActionListener(evento -> {
            if (controladorReproduccionMapa == null) {
                return;
            }
            String velocidadSeleccionada = String.valueOf(cmbVelocidadReproduccion.getSelectedItem());
            controladorReproduccionMapa.setVelocidadDesdeTexto(velocidadSeleccionada);
            if (!actualizandoControlesTemporalesMapa) {
                AjustesUsuario ajustes = AjustesManager.cargar();
                ajustes.setVelocidadReproduccionMapa(velocidadSeleccionada);
                AjustesManager.guardar(ajustes);
            }
            actualizarDisponibilidadMonitorReproduccionMapa();
            actualizarMonitorReproduccionMapa();
        });
        cmbZoomSeguimiento.addActionListener(evento -> {
            if (!actualizandoControlesTemporalesMapa) {
                actualizarEstadoControlesSeguimientoMapa();
            }
        });
        // The speed listener did not exist when the saved speed was selected, so the initial speed
        // is pushed to the playback controller here.
        if (controladorReproduccionMapa != null) {
            controladorReproduccionMapa.setVelocidadDesdeTexto(String.valueOf(cmbVelocidadReproduccion.getSelectedItem()));
        }
        // Only the final slider value is acted on, not intermediate drag values. Playback is
        // paused before jumping so it cannot move the position again.
        sliderLineaTiempo.addChangeListener(evento -> {
            if (actualizandoControlesTemporalesMapa || sliderLineaTiempo.getValueIsAdjusting()) {
                return;
            }
            if (controladorTemporalMapa != null) {
                pausarReproduccionTemporalMapa();
                controladorTemporalMapa.irAPosicion(sliderLineaTiempo.getValue());
                aplicarEstadoTemporalMapa();
            }
        });

        actualizarDisponibilidadMonitorReproduccionMapa();
        actualizarEstadoVisualReproduccionMapa();
    }

    /**
     * Playback is paused before the rebuild. The other-source moments are passed only while their
     * checkbox is selected; otherwise an empty array is passed.
     */
    private void reconstruirEstadoTemporalMapa() {
        if (controladorTemporalMapa == null || vistaPreviaController == null) {
            return;
        }
        pausarReproduccionTemporalMapa();
        controladorTemporalMapa.reconstruir(obtenerPoligonosParaCronologiaActualMapa(),
                chkMostrarOtrasFuentesMapa != null && chkMostrarOtrasFuentesMapa.isSelected()
                        ? clavesMomentosOtrasFuentesMapa
                        : new long[0]);
        aplicarEstadoTemporalMapa();
    }

    /**
     * Returns an empty list when the general checkbox exists and is unchecked; a null checkbox
     * counts as checked. Null polygons are skipped. When the analytic universe is active, polygons
     * without an id or with an id outside it are skipped. So are polygons outside the subscriber
     * filter. Input order is kept.
     */
    private List<PoligonoCoberturaVP> obtenerPoligonosParaCronologiaActualMapa() {
        List<PoligonoCoberturaVP> salida = new ArrayList<>();
        if (vistaPreviaController == null) {
            return salida;
        }
        if (chkMostrarGeneralMapa != null && !chkMostrarGeneralMapa.isSelected()) {
            return salida;
        }

        for (PoligonoCoberturaVP poligono : vistaPreviaController.getPoligonos()) {
            if (poligono == null) {
                continue;
            }
            if (universoAnaliticoMapaActivo) {
                Integer idEvento = poligono.getIdEvento();
                if (idEvento == null || !idsEventosUniversoAnaliticoMapa.contains(idEvento)) {
                    continue;
                }
            }
            if (vistaPreviaController.estaFueraFiltroAbonado(poligono)) {
                continue;
            }
            salida.add(poligono);
        }
        return salida;
    }

    /**
     * Pauses before changing mode. The range combo is enabled only for the two modes that use a
     * window.
     */
    private void aplicarModoTemporalSeleccionado() {
        if (controladorTemporalMapa == null) {
            return;
        }
        pausarReproduccionTemporalMapa();
        ModoTemporalMapa modo = ModoTemporalMapa.desdeTexto(String.valueOf(cmbModoTemporal.getSelectedItem()));
        controladorTemporalMapa.setModo(modo);
        cmbVentanaTemporal.setEnabled(modo == ModoTemporalMapa.VENTANA_TEMPORAL
                || modo == ModoTemporalMapa.ULTIMO_MOVIMIENTO_POR_ABONADO);
        aplicarEstadoTemporalMapa();
    }

}
