package BELDELOR;
import Herramientas.EstiloTablaGlobalBELDELOR;
import Modelo.ContextoEventoKMZ;

import Vista_Previa.controller.ControladorReproduccionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.GestorMapasActivos;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.service.PoligonoBuilder;
import Vista_Previa.service.PoligonoBuilderGeodesico;
import Vista_Previa.view.RenderTablaMapa;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

/**
 * Main window. The members shown here set up the map module and the playback monitor that lists
 * the events visible at the current playback moment.
 */
public class Pantalla_Principal extends JFrame {
    private MapaPreviewPanel mapaPreviewPanel;
    private VistaPreviaController vistaPreviaController;
    private GestorMapasActivos gestorMapasActivos;
    private ControladorTemporalMapa controladorTemporalMapa;
    private ControladorReproduccionMapa controladorReproduccionMapa;
    private final DefaultListModel<String> modeloMonitorReproduccionMapa = new DefaultListModel<>();
    private final List<Integer> idsEventosMonitorReproduccionMapa = new ArrayList<>();
    private boolean actualizandoSeleccionMonitorReproduccionMapa = false;
    private Component separadorMonitorInferiorMapa;
    private boolean sincronizacionMapaPendiente = false;
    private JCheckBoxMenuItem VerMonitorReproduccionMapa;
    private JButton btnSincronizarMapa;
    private JCheckBox chkMostrarMonitorReproduccion;
    private JCheckBox chkdSoloVisibles;
    private JComboBox<String> cmbVelocidadReproduccion;
    private JLabel lblTituloMonitorReproduccionMapa;
    private JList<String> listaMonitorReproduccionMapa;
    private JPanel panelMonitorReproduccionMapa;
    private JPanel panelVisorMapa;
    private JScrollPane scrollListadoMapa;
    private JScrollPane scrollMonitorReproduccionMapa;
    private JTable tablaEventosMapa;

    /**
     * Rebuilds the map area from scratch, so it can run more than once. Controllers and listeners
     * are recreated on each call.
     */
    private void inicializarVistaPreviaMapa() {
        panelVisorMapa.removeAll();
        panelVisorMapa.setLayout(new BorderLayout());
        mapaPreviewPanel = new MapaPreviewPanel();
        mapaPreviewPanel.setObservadorDobleClicOtrasFuentes(this::mostrarDetalleRegistroOtraFuenteMapa);
        mapaPreviewPanel.setObservadorCambioGeneralMapa(this::programarRecargaMapaCalorGeneral);
        panelVisorMapa.add(mapaPreviewPanel, BorderLayout.CENTER);

        // Detached map windows of the previous manager are closed before it is replaced. After the
        // reassignment nothing here holds a reference to them.
        if (gestorMapasActivos != null) {
            gestorMapasActivos.cerrarTodosLosDesacoplados();
        }
        gestorMapasActivos = new GestorMapasActivos(this);

        tablaEventosMapa.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tablaEventosMapa.setCellSelectionEnabled(false);
        tablaEventosMapa.setRowSelectionAllowed(true);
        tablaEventosMapa.setColumnSelectionAllowed(false);
        tablaEventosMapa.setAutoCreateRowSorter(false);

        // Clearing the preferred size lets the table size itself from its rows and columns, so the
        // scroll pane can scroll it.
        tablaEventosMapa.setPreferredSize(null);
        tablaEventosMapa.setMinimumSize(new Dimension(0, 0));

        // With auto-resize off, columns keep their preferred widths. The horizontal scroll bar
        // appears once their sum (170+230+120+320+170 = 1010 px) exceeds the viewport.
        tablaEventosMapa.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        tablaEventosMapa.setRowHeight(24);
        tablaEventosMapa.setFillsViewportHeight(true);

        scrollListadoMapa.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollListadoMapa.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // The vertical step equals the 24 px row height, so one scroll unit moves one row.
        scrollListadoMapa.getVerticalScrollBar().setUnitIncrement(24);
        scrollListadoMapa.getHorizontalScrollBar().setUnitIncrement(32);

        PoligonoBuilder builder = new PoligonoBuilderGeodesico(3.0, true);
        vistaPreviaController = new VistaPreviaController(tablaEventosMapa, mapaPreviewPanel, builder);
        vistaPreviaController.setObservadorCambioEstado(this::actualizarResumenEventosMapa);

        controladorTemporalMapa = new ControladorTemporalMapa();
        controladorReproduccionMapa = new ControladorReproduccionMapa(
                controladorTemporalMapa,
                this::aplicarPasoReproduccionTemporalMapa,
                this::actualizarEstadoVisualReproduccionMapa
        );
        vistaPreviaController.setObservadorCambioModelo(this::reconstruirEstadoTemporalMapa);

        inicializarPanelesDesplegablesMapa();
        inicializarMonitorReproduccionIntegradoMapa();
        inicializarIncidenciasMapa();
        inicializarFiltroAbonadosMapa();
        inicializarContextoUniversoAnaliticoMapa();
        inicializarControlesTemporalesMapa();
        inicializarMapasYCapas();
        inicializarCapturaYRegistroMapa();
        configurarOrdenamientoTablaMapa();

        chkdSoloVisibles.setText("Solo visibles");
        chkdSoloVisibles.setSelected(false);
        chkdSoloVisibles.setToolTipText("Mostrar en el listado únicamente los elementos actualmente visibles en el mapa.");
        chkdSoloVisibles.addActionListener(e -> actualizarFiltroSoloVisiblesMapa());

        btnSincronizarMapa.setToolTipText("Reconstruir el Módulo Mapa a partir del estado actual de la Base de Datos.");
        // The progress is 0 while a sync is pending and 100 otherwise.
        actualizarProgresoSincronizacionMapa(
                sincronizacionMapaPendiente ? 0 : 100,
                sincronizacionMapaPendiente ? "Sincronización pendiente" : "Mapa al día"
        );

        TableColumnModel columnas = tablaEventosMapa.getColumnModel();
        RenderTablaMapa rendererMapa = new RenderTablaMapa(vistaPreviaController.getModeloTabla());
        // Widths and the shared renderer are applied only when at least five columns exist. With
        // fewer, the table keeps default widths and renderers, but the global style below still
        // applies.
        if (columnas.getColumnCount() >= 5) {
            columnas.getColumn(0).setPreferredWidth(170);
            columnas.getColumn(0).setMinWidth(130);

            columnas.getColumn(1).setPreferredWidth(230);
            columnas.getColumn(1).setMinWidth(140);

            columnas.getColumn(2).setPreferredWidth(120);
            columnas.getColumn(2).setMinWidth(80);

            columnas.getColumn(3).setPreferredWidth(320);
            columnas.getColumn(3).setMinWidth(180);

            columnas.getColumn(4).setPreferredWidth(170);
            columnas.getColumn(4).setMinWidth(120);

            for (int i = 0; i < columnas.getColumnCount(); i++) {
                columnas.getColumn(i).setCellRenderer(rendererMapa);
            }
        }
        EstiloTablaGlobalBELDELOR.aplicar(tablaEventosMapa);

        instalarMenuContextualVistaPrevia();

        // Fires once per finished selection; intermediate drag updates are ignored.
        tablaEventosMapa.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || vistaPreviaController == null) {
                return;
            }
            vistaPreviaController.refrescarSeleccionDesdeTablaMapa();
            sincronizarSeleccionTablaDesdeVistaPrevia();
            actualizarResumenEventosMapa();

            // The lead index can point at a row that was just deselected (for example by
            // Ctrl+click), so the map is centred only when that row is still selected. filaVista
            // is a view index.
            int filaVista = tablaEventosMapa.getSelectionModel().getLeadSelectionIndex();
            if (filaVista >= 0 && filaVista < tablaEventosMapa.getRowCount() && tablaEventosMapa.isRowSelected(filaVista)) {
                PoligonoCoberturaVP poligono = vistaPreviaController.getPoligonoEnFilaVista(filaVista);
                if (poligono != null && mapaPreviewPanel != null && mapaPreviewPanel.getMapViewer() != null) {
                    mapaPreviewPanel.centrarEnPoligono(poligono, false);
                }
            }
        });

        // Builds the initial temporal state and summary once everything above is wired.
        reconstruirEstadoTemporalMapa();
        actualizarResumenEventosMapa();
        panelVisorMapa.revalidate();
        panelVisorMapa.repaint();
    }

    /**
     * Returns without installing listeners or the menu when the form components are absent.
     */
    private void inicializarMonitorReproduccionIntegradoMapa() {
        if (panelMonitorReproduccionMapa == null || listaMonitorReproduccionMapa == null || scrollMonitorReproduccionMapa == null) {
            return;
        }

        lblTituloMonitorReproduccionMapa.setText("Monitor de Reproducción");
        listaMonitorReproduccionMapa.setModel(modeloMonitorReproduccionMapa);
        listaMonitorReproduccionMapa.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listaMonitorReproduccionMapa.setCellRenderer(new RenderEventoMonitorMapa());
        // -1 lets each cell take its size from the renderer, so multi-line entries get their own
        // height.
        listaMonitorReproduccionMapa.setFixedCellHeight(-1);
        listaMonitorReproduccionMapa.setFixedCellWidth(-1);
        aplicarFondoLimpioMonitorReproduccionMapa();

        scrollMonitorReproduccionMapa.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Horizontal scrolling is off, so entry width follows the viewport.
        scrollMonitorReproduccionMapa.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollMonitorReproduccionMapa.getVerticalScrollBar().setUnitIncrement(28);

        modeloMonitorReproduccionMapa.clear();
        idsEventosMonitorReproduccionMapa.clear();

        listaMonitorReproduccionMapa.addListSelectionListener(e -> {
            // The flag is set while the list is filled or cleared in code. Those selection changes
            // must not navigate to an event.
            if (e.getValueIsAdjusting() || actualizandoSeleccionMonitorReproduccionMapa) {
                return;
            }
            Integer idEvento = obtenerIdEventoSeleccionadoMonitorMapa();
            // The "no events" placeholder has a null id and is never acted on.
            if (idEvento != null && idEvento > 0) {
                seleccionarEventoDesdeMonitor(idEvento, false);
            }
        });

        JPopupMenu menu = new JPopupMenu();
        JMenuItem itemDetalles = new JMenuItem("Detalles del evento");
        JMenuItem itemVerListado = new JMenuItem("Ver en Listado de Mapa");
        JMenuItem itemVerPrincipal = new JMenuItem("Ver en Área Principal");
        itemDetalles.addActionListener(e -> {
            Integer idEvento = obtenerIdEventoSeleccionadoMonitorMapa();
            if (idEvento != null && idEvento > 0) {
                mostrarDetallesEventoMapa(buscarPoligonoMapaPorIdEvento(idEvento));
            }
        });
        itemVerListado.addActionListener(e -> {
            Integer idEvento = obtenerIdEventoSeleccionadoMonitorMapa();
            if (idEvento != null && idEvento > 0) {
                seleccionarEventoDesdeMonitor(idEvento, true);
            }
        });
        itemVerPrincipal.addActionListener(e -> {
            Integer idEvento = obtenerIdEventoSeleccionadoMonitorMapa();
            if (idEvento != null && idEvento > 0) {
                verEventoMapaEnAreaPrincipal(idEvento);
            }
        });
        menu.add(itemDetalles);
        menu.add(itemVerListado);
        menu.add(itemVerPrincipal);

        // Popup triggers come on press on some platforms and on release on others, so both are
        // handled. The row under the cursor is selected first so the menu acts on that row.
        listaMonitorReproduccionMapa.addMouseListener(new java.awt.event.MouseAdapter() {
            private void seleccionarFila(java.awt.event.MouseEvent e) {
                int indice = listaMonitorReproduccionMapa.locationToIndex(e.getPoint());
                if (indice >= 0) {
                    listaMonitorReproduccionMapa.setSelectedIndex(indice);
                }
            }

            private void mostrarPopup(java.awt.event.MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                seleccionarFila(e);
                // No menu for empty space or the placeholder entry, whose id is null.
                if (obtenerIdEventoSeleccionadoMonitorMapa() != null) {
                    menu.show(listaMonitorReproduccionMapa, e.getX(), e.getY());
                }
            }

            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                mostrarPopup(e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                mostrarPopup(e);
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2 && javax.swing.SwingUtilities.isLeftMouseButton(e)) {
                    seleccionarFila(e);
                    Integer idEvento = obtenerIdEventoSeleccionadoMonitorMapa();
                    if (idEvento != null && idEvento > 0) {
                        mostrarDetallesEventoMapa(buscarPoligonoMapaPorIdEvento(idEvento));
                    }
                }
            }
        });

        // Starts hidden. actualizarDisponibilidadMonitorReproduccionMapa decides the real
        // visibility.
        panelMonitorReproduccionMapa.setVisible(false);
        actualizarAlturaPanelLateralMapa();
    }

    /**
     * Reads the speed combo as "<number>x", case-insensitive, with a comma or dot decimal: "1,5X"
     * gives 1.5. A missing selection, a missing "x" or an unparsable number gives 1.0.
     */
    private double obtenerMultiplicadorVelocidadMapa() {
        Object seleccionado = cmbVelocidadReproduccion == null ? null : cmbVelocidadReproduccion.getSelectedItem();
        if (seleccionado == null) {
            return 1.0;
        }
        String texto = String.valueOf(seleccionado).trim().toLowerCase(Locale.ROOT).replace(',', '.');
        if (!texto.endsWith("x")) {
            return 1.0;
        }
        try {
            return Double.parseDouble(texto.substring(0, texto.length() - 1).trim());
        } catch (NumberFormatException ex) {
            return 1.0;
        }
    }

    private boolean esMonitorReproduccionPermitidoMapa() {
        if (controladorTemporalMapa == null || controladorTemporalMapa.getEstado() == null) {
            return false;
        }
        if (controladorTemporalMapa.getEstado().getModo() == ModoTemporalMapa.TODOS) {
            return false;
        }
        return obtenerMultiplicadorVelocidadMapa() < 8.0;
    }

    private void actualizarDisponibilidadMonitorReproduccionMapa() {
        if (chkMostrarMonitorReproduccion == null || panelMonitorReproduccionMapa == null) {
            return;
        }

        boolean modoTodos = controladorTemporalMapa == null
                || controladorTemporalMapa.getEstado() == null
                || controladorTemporalMapa.getEstado().getModo() == ModoTemporalMapa.TODOS;
        boolean velocidadAlta = obtenerMultiplicadorVelocidadMapa() >= 8.0;
        boolean permitido = !modoTodos && !velocidadAlta;

        chkMostrarMonitorReproduccion.setEnabled(permitido);
        if (VerMonitorReproduccionMapa != null) {
            VerMonitorReproduccionMapa.setEnabled(permitido);
            // The menu item mirrors the checkbox, which holds the user's choice. Availability only
            // enables or disables them.
            VerMonitorReproduccionMapa.setSelected(chkMostrarMonitorReproduccion.isSelected());
        }
        if (modoTodos) {
            chkMostrarMonitorReproduccion.setToolTipText("El Monitor de Reproducción no está disponible en el modo Todos.");
        } else if (velocidadAlta) {
            chkMostrarMonitorReproduccion.setToolTipText("El Monitor de Reproducción se desactiva en 8x y 20x para optimizar el rendimiento.");
        } else {
            chkMostrarMonitorReproduccion.setToolTipText("Mostrar u ocultar el Monitor de Reproducción.");
        }

        // Hiding because of mode or speed keeps the checkbox selection, so the monitor returns
        // once allowed again.
        boolean visible = permitido && chkMostrarMonitorReproduccion.isSelected();
        boolean cambioVisibilidad = panelMonitorReproduccionMapa.isVisible() != visible;
        panelMonitorReproduccionMapa.setVisible(visible);
        if (separadorMonitorInferiorMapa != null) {
            separadorMonitorInferiorMapa.setVisible(visible);
        }

        // Entries are dropped while hidden so stale rows are not shown when the monitor reappears.
        if (!visible && (!modeloMonitorReproduccionMapa.isEmpty() || !idsEventosMonitorReproduccionMapa.isEmpty())) {
            limpiarMonitorReproduccionMapa();
        }
        if (cambioVisibilidad) {
            // The side panel height is recomputed only on a real visibility change, and after the
            // current layout pass.
            SwingUtilities.invokeLater(this::actualizarAlturaPanelLateralMapa);
        }
    }

    /**
     * The flag keeps clearSelection from triggering navigation, and the finally block resets it
     * even if clearing fails.
     */
    private void limpiarMonitorReproduccionMapa() {
        actualizandoSeleccionMonitorReproduccionMapa = true;
        try {
            modeloMonitorReproduccionMapa.clear();
            idsEventosMonitorReproduccionMapa.clear();
            listaMonitorReproduccionMapa.clearSelection();
        } finally {
            actualizandoSeleccionMonitorReproduccionMapa = false;
        }
    }

    /**
     * idsEventosMonitorReproduccionMapa is parallel to the list model by index. Returns null for
     * no selection, an out-of-range index or the placeholder.
     */
    private Integer obtenerIdEventoSeleccionadoMonitorMapa() {
        int indice = listaMonitorReproduccionMapa == null ? -1 : listaMonitorReproduccionMapa.getSelectedIndex();
        if (indice < 0 || indice >= idsEventosMonitorReproduccionMapa.size()) {
            return null;
        }
        return idsEventosMonitorReproduccionMapa.get(indice);
    }

    /**
     * Null when the context or its event is missing. Such entries sort after dated ones.
     */
    private LocalDateTime obtenerFechaEventoMonitorMapa(ContextoEventoKMZ contexto) {
        if (contexto == null || contexto.getEvento() == null) {
            return null;
        }
        return ControladorTemporalMapa.parsearFechaHora(contexto.getEvento().getInicio());
    }

    /**
     * Refreshes availability first and rebuilds the entries only while the monitor is visible.
     */
    private void actualizarMonitorReproduccionMapa() {
        if (controladorTemporalMapa == null || vistaPreviaController == null || listaMonitorReproduccionMapa == null) {
            return;
        }

        actualizarDisponibilidadMonitorReproduccionMapa();
        if (!panelMonitorReproduccionMapa.isVisible()) {
            return;
        }

        LocalDateTime momentoActual = controladorTemporalMapa.getEstado().getMomentoActual();
        List<ContextoEventoKMZ> contextos = new ArrayList<>(vistaPreviaController.getContextosVisibles());
        // Primero los eventos del momento actual, luego por fecha descendente y al final por id
        contextos.sort((a, b) -> {
            LocalDateTime fechaA = obtenerFechaEventoMonitorMapa(a);
            LocalDateTime fechaB = obtenerFechaEventoMonitorMapa(b);
            boolean actualA = momentoActual != null && fechaA != null && momentoActual.isEqual(fechaA);
            boolean actualB = momentoActual != null && fechaB != null && momentoActual.isEqual(fechaB);
            if (actualA != actualB) {
                return actualA ? -1 : 1;
            }
            // Events without a date go after dated ones.
            if (fechaA == null && fechaB != null) {
                return 1;
            }
            if (fechaA != null && fechaB == null) {
                return -1;
            }
            if (fechaA != null && fechaB != null) {
                int comparacionFecha = fechaB.compareTo(fechaA);
                if (comparacionFecha != 0) {
                    return comparacionFecha;
                }
            }
            Integer idA = a == null || a.getEvento() == null ? null : a.getEvento().getIdEvento();
            Integer idB = b == null || b.getEvento() == null ? null : b.getEvento().getIdEvento();
            // Ids are compared as text, so 10 sorts before 9. A missing id compares as the text
            // "null".
            return String.valueOf(idA).compareTo(String.valueOf(idB));
        });

        // The selection is kept by event id, not by index, because the order changes on every
        // step.
        Integer idSeleccionadoAnterior = obtenerIdEventoSeleccionadoMonitorMapa();
        actualizandoSeleccionMonitorReproduccionMapa = true;
        try {
            modeloMonitorReproduccionMapa.clear();
            idsEventosMonitorReproduccionMapa.clear();

            for (ContextoEventoKMZ contexto : contextos) {
                // Entries without an event are skipped, so text and id are always added as a pair.
                if (contexto == null || contexto.getEvento() == null) {
                    continue;
                }
                LocalDateTime fecha = obtenerFechaEventoMonitorMapa(contexto);
                boolean actual = momentoActual != null && fecha != null && momentoActual.isEqual(fecha);
                modeloMonitorReproduccionMapa.addElement(construirTextoEventoMonitorMapa(contexto, actual));
                idsEventosMonitorReproduccionMapa.add(contexto.getEvento().getIdEvento());
            }

            if (modeloMonitorReproduccionMapa.isEmpty()) {
                // The placeholder gets a null id to keep both lists the same length.
                modeloMonitorReproduccionMapa.addElement("SIN EVENTOS VISIBLES\n\nNo hay eventos que cumplan el estado temporal y los filtros actuales.");
                idsEventosMonitorReproduccionMapa.add(null);
            }

            int indiceSeleccion = buscarIndiceEventoMonitorMapa(idSeleccionadoAnterior);
            // If the previous event is gone, the first entry is selected, unless it is the
            // placeholder.
            if (indiceSeleccion < 0 && !idsEventosMonitorReproduccionMapa.isEmpty() && idsEventosMonitorReproduccionMapa.get(0) != null) {
                indiceSeleccion = 0;
            }
            if (indiceSeleccion >= 0) {
                listaMonitorReproduccionMapa.setSelectedIndex(indiceSeleccion);
                listaMonitorReproduccionMapa.ensureIndexIsVisible(indiceSeleccion);
            } else {
                listaMonitorReproduccionMapa.clearSelection();
            }
        } finally {
            actualizandoSeleccionMonitorReproduccionMapa = false;
        }

        listaMonitorReproduccionMapa.revalidate();
        listaMonitorReproduccionMapa.repaint();
        // Deferred so the height is measured after the new cells have been laid out.
        SwingUtilities.invokeLater(this::ajustarAlturaMonitorReproduccionMapaAlContenido);
    }

}
