package BELDELOR;
import Controladores.DialogoFiltroAbonadosMapa;
import Herramientas.EstiloBotonDesplegableBELDELOR;

import Modelo.Abonado;
import Vista_Previa.controller.VistaPreviaController;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Pantalla principal de BELDELOR.
 */
public class Pantalla_Principal extends JFrame {
    
    private VistaPreviaController vistaPreviaController;
    private Component separadorMonitorInferiorMapa;

    // === Panel Mapa: filtro de abonados ===
    private static final String FILTRO_ABONADOS_MAPA_TODOS = "Todos los abonados";
    /**
     * These labels are also the case labels at lines 376-387. They must stay constants and match
     * the combo model exactly.
     */
    private static final String FILTRO_ABONADOS_MAPA_UNO = "Un abonado...";
    private static final String FILTRO_ABONADOS_MAPA_PERSONALIZADO = "Personalizado...";

    private enum ModoFiltroAbonadosMapa {
        TODOS,
        UNO,
        PERSONALIZADO
    }

    private final List<Abonado> abonadosDisponiblesFiltroMapa = new ArrayList<>();
    /**
     * Insertion order is kept, and in UNO mode the first element is read back as the current
     * choice.
     */
    private final Set<Long> idsAbonadosFiltroMapa = new LinkedHashSet<>();
    private boolean incluirSinAsignarFiltroMapa = false;
    private boolean haySinAsignarDisponibleMapa = false;
    private boolean actualizandoComboFiltroAbonadosMapa = false;
    // Con el universo analítico activo, el combo de abonados no modifica el filtro.
    private boolean universoAnaliticoMapaActivo = false;
    private ModoFiltroAbonadosMapa modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;

    private JButton btnDetalleAdvertenciasMapa;
    private JButton btnDetalleNoGraficadosMapa;
    private JToggleButton btnToggleDocumentacionMapa;
    private JToggleButton btnToggleHerramientasMapa;
    private JToggleButton btnToggleListadoMapa;
    private JToggleButton btnToggleMapasCapas;
    private JComboBox<String> cmbFiltroAbonadosMapa;
    private JPanel jPanel_Acciones_Rápidas;
    private JLabel lblUltimaActualizacionMapa;
    private JPanel panelAreaCargaDatos;
    private JPanel panelContenidoDocumentacionMapa;
    private JPanel panelContenidoHerramientasMapa;
    private JPanel panelContenidoListadoMapa;
    private JPanel panelContenidoMapasCapas;
    private JPanel panelDocumentacionForenseMapa;
    private JPanel panelExportarDatos;
    private JPanel panelHerramientasMapa;
    private JPanel panelImportarDatos;
    private JPanel panelLateralAreaPrincipal;
    private JPanel panelLateralMapa;
    private JPanel panelListadoMapa;
    private JPanel panelMapasCapas;
    private JPanel panelMonitorReproduccionMapa;
    private JPanel panelTrazabilidadForense;
    private JScrollPane scrollPanelLateralAreaPrincipal;
    private JScrollPane scrollPanelLateralMapa;

    /**
     * Conserva la altura natural del contenido del panel lateral y delega el
     * desplazamiento vertical al ScrollPane.
     */
    private void actualizarAlturaPanelLateralAreaPrincipal() {
    if (panelLateralAreaPrincipal == null || scrollPanelLateralAreaPrincipal == null) {
            return;
        }
        // Si una sección está oculta deja altura cero. Si está visible, entrega su
        // altura natural.
        ajustarMaximoSeccionAreaPrincipal(panelAreaCargaDatos);
        ajustarMaximoSeccionAreaPrincipal(jPanel_Acciones_Rápidas);
        ajustarMaximoSeccionAreaPrincipal(panelImportarDatos);
        ajustarMaximoSeccionAreaPrincipal(panelExportarDatos);
        ajustarMaximoSeccionAreaPrincipal(panelTrazabilidadForense);

        panelLateralAreaPrincipal.revalidate();
        // Reads the layout's natural size instead of getPreferredSize(), because line 110 fixes
        // the preferred size and getPreferredSize() would return that fixed value on every later
        // call.
        Dimension preferido = panelLateralAreaPrincipal.getLayout().preferredLayoutSize(panelLateralAreaPrincipal);
        int anchoViewport = scrollPanelLateralAreaPrincipal.getViewport().getExtentSize().width;
        // Before the first layout pass the viewport width is 0. The fallback is at least 390 px.
        // Example: extent 0 and natural width 350 give 390.
        int ancho = anchoViewport > 0 ? anchoViewport : Math.max(390, preferido.width);
        int alto = Math.max(1, preferido.height);
        panelLateralAreaPrincipal.setPreferredSize(new Dimension(ancho, alto));
        // Minimum width 0 lets the panel shrink horizontally with the viewport. Minimum height
        // equals the content height so nothing is clipped instead of scrolled.
        panelLateralAreaPrincipal.setMinimumSize(new Dimension(0, alto));
        panelLateralAreaPrincipal.revalidate();
        panelLateralAreaPrincipal.repaint();
        scrollPanelLateralAreaPrincipal.revalidate();

        JScrollBar barra = scrollPanelLateralAreaPrincipal.getVerticalScrollBar();
        // Clamps the scroll position after the content shrinks. Example: maximum 800 and visible
        // 500 give 300, so a value of 450 is pulled back to 300.
        int maximoUtil = Math.max(0, barra.getMaximum() - barra.getVisibleAmount());
        if (barra.getValue() > maximoUtil) {
            barra.setValue(maximoUtil);
        }
    }
    private void ajustarMaximoSeccionAreaPrincipal(javax.swing.JPanel panelSeccion) {
    if (panelSeccion == null) {
            return;
        }
        if (!panelSeccion.isVisible()) {
            // A hidden section gets maximum height 0, so BoxLayout gives it no vertical space.
            panelSeccion.setMaximumSize(new Dimension(Integer.MAX_VALUE, 0));
            return;
        }
        panelSeccion.revalidate();
        // Panels without a layout manager fall back to getPreferredSize(). A null result becomes
        // height 1 below.
        Dimension pref = panelSeccion.getLayout() == null
                ? panelSeccion.getPreferredSize()
                : panelSeccion.getLayout().preferredLayoutSize(panelSeccion);
        int alto = Math.max(1, pref == null ? 1 : pref.height);
        // Unbounded width with the natural height as maximum keeps BoxLayout from stretching the
        // section vertically.
        panelSeccion.setMaximumSize(new Dimension(Integer.MAX_VALUE, alto));
    }
    private void inicializarPanelesDesplegablesMapa() {
    if (panelLateralMapa == null) {
            return;
        }
        // Clears the panel so the sections are re-added in the fixed order below.
        panelLateralMapa.removeAll();
        panelLateralMapa.setLayout(new BoxLayout(panelLateralMapa, BoxLayout.Y_AXIS));
        // La altura se administra por el viewport del scrollPane; sin autoscroll interno.
        panelLateralMapa.setAutoscrolls(false);
        // Clears fixed sizes so the first measurement uses natural sizes.
        panelLateralMapa.setMinimumSize(null);
        panelLateralMapa.setPreferredSize(null);
        scrollPanelLateralMapa.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPanelLateralMapa.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPanelLateralMapa.getVerticalScrollBar().setUnitIncrement(24);
        prepararSeccionDesplegableMapa(panelListadoMapa, panelContenidoListadoMapa, btnToggleListadoMapa);
        // El monitor del reproductor es un panel fijo entre Listado y Mapas/Capas.
        prepararSeccionFijaMapa(panelMonitorReproduccionMapa);
        // The monitor starts hidden. Its separator at line 161 must be shown and hidden together
        // with it.
        panelMonitorReproduccionMapa.setVisible(false);
        prepararSeccionDesplegableMapa(panelMapasCapas, panelContenidoMapasCapas, btnToggleMapasCapas);
        prepararSeccionDesplegableMapa(panelHerramientasMapa, panelContenidoHerramientasMapa, btnToggleHerramientasMapa);
        prepararSeccionDesplegableMapa(panelDocumentacionForenseMapa, panelContenidoDocumentacionMapa, btnToggleDocumentacionMapa);
        panelLateralMapa.add(panelListadoMapa);
        panelLateralMapa.add(Box.createVerticalStrut(6));
        panelLateralMapa.add(panelMonitorReproduccionMapa);
        // El separador siguiente pertenece al monitor y empieza oculto como él.
        separadorMonitorInferiorMapa = Box.createVerticalStrut(6);
        separadorMonitorInferiorMapa.setVisible(false);
        panelLateralMapa.add(separadorMonitorInferiorMapa);
        panelLateralMapa.add(panelMapasCapas);
        panelLateralMapa.add(Box.createVerticalStrut(6));
        panelLateralMapa.add(panelHerramientasMapa);
        panelLateralMapa.add(Box.createVerticalStrut(6));
        panelLateralMapa.add(panelDocumentacionForenseMapa);
        // Any viewport change, such as a resize, recomputes width and height.
        scrollPanelLateralMapa.getViewport().addChangeListener(e -> actualizarAlturaPanelLateralMapa());
        // Deferred to run after the current event, when the viewport may already have a nonzero
        // width.
        SwingUtilities.invokeLater(this::actualizarAlturaPanelLateralMapa);
    }
    /**
     * Every section starts expanded: content visible, toggle selected, arrow "▼".
     */
    private void prepararSeccionDesplegableMapa(javax.swing.JPanel panelSeccion, javax.swing.JPanel panelContenido, javax.swing.JToggleButton botonToggle) {
    if (panelSeccion == null || panelContenido == null || botonToggle == null) {
            return;
        }
        panelSeccion.setMinimumSize(null);
        panelSeccion.setPreferredSize(null);
        panelSeccion.setAlignmentX(Component.LEFT_ALIGNMENT);
        panelContenido.setVisible(true);
        botonToggle.setSelected(true);
        botonToggle.setText("▼");
        // Estilo unificado de cabezal desplegable.
        botonToggle.setFont(new Font("Segoe UI Symbol", Font.PLAIN, 12));
        botonToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        botonToggle.setToolTipText("Contraer / desplegar esta sección.");
        EstiloBotonDesplegableBELDELOR.aplicar(botonToggle);
        // Collapsing hides only the content, so the header and toggle stay visible. Heights are
        // then recomputed so the scroll range follows.
        botonToggle.addActionListener(e -> {
            boolean desplegado = botonToggle.isSelected();
            panelContenido.setVisible(desplegado);
            botonToggle.setText(desplegado ? "▼" : "▶");
            actualizarAlturaPanelLateralMapa();
        });
        // Measured while the content is visible, so the initial maximum is the expanded height.
        ajustarMaximoSeccionMapa(panelSeccion);
    }

    // Secciones fijas: respetan la altura natural de su contenido.
    private void prepararSeccionFijaMapa(javax.swing.JPanel panelSeccion) {
    if (panelSeccion == null) return;
    panelSeccion.setAlignmentX(Component.LEFT_ALIGNMENT);
    panelSeccion.setMinimumSize(null);
    panelSeccion.setPreferredSize(null);
    ajustarMaximoSeccionMapa(panelSeccion);
    }
    private void actualizarAlturaPanelLateralMapa() {
    if (panelLateralMapa == null || scrollPanelLateralMapa == null) {
            return;
        }
        ajustarMaximoSeccionMapa(panelListadoMapa);
        ajustarMaximoSeccionMapa(panelMonitorReproduccionMapa);
        ajustarMaximoSeccionMapa(panelMapasCapas);
        ajustarMaximoSeccionMapa(panelHerramientasMapa);
        ajustarMaximoSeccionMapa(panelDocumentacionForenseMapa);
        panelLateralMapa.revalidate();
        // Same reason as the main area: the layout's natural size, not the preferred size fixed at
        // line 218.
        Dimension preferido = panelLateralMapa.getLayout().preferredLayoutSize(panelLateralMapa);
        int anchoViewport = scrollPanelLateralMapa.getViewport().getExtentSize().width;
        // Width follows the viewport because horizontal scrolling is disabled. The 380 px fallback
        // applies only while the extent is still 0.
        int ancho = anchoViewport > 0 ? anchoViewport : Math.max(380, preferido.width);
        int alto = Math.max(1, preferido.height);
        panelLateralMapa.setPreferredSize(new Dimension(ancho, alto));
        panelLateralMapa.setMinimumSize(new Dimension(0, alto));
        panelLateralMapa.revalidate();
        panelLateralMapa.repaint();
        scrollPanelLateralMapa.revalidate();
        JScrollBar barra = scrollPanelLateralMapa.getVerticalScrollBar();
        // Same clamp as the main area, so the scroll value never exceeds maximum minus visible
        // amount.
        int maximoUtil = Math.max(0, barra.getMaximum() - barra.getVisibleAmount());
        if (barra.getValue() > maximoUtil) {
            barra.setValue(maximoUtil);
        }
    }
    /**
     * Unlike the main-area variant, this does not check visibility. A hidden section keeps
     * whatever maximum it had from its last measurement.
     */
    private void ajustarMaximoSeccionMapa(javax.swing.JPanel panelSeccion) {
    if (panelSeccion == null) {
            return;
        }
        panelSeccion.revalidate();
        Dimension pref = panelSeccion.getLayout() == null
                ? panelSeccion.getPreferredSize()
                : panelSeccion.getLayout().preferredLayoutSize(panelSeccion);
        int alto = Math.max(1, pref == null ? 1 : pref.height);
        panelSeccion.setMaximumSize(new Dimension(Integer.MAX_VALUE, alto));
    }
    private VistaPreviaController.ResultadoSincronizacionMapa ultimoResultadoSincronizacionMapa;

    private void inicializarIncidenciasMapa() {
        configurarBotonIncidenciaMapa(btnDetalleNoGraficadosMapa,
                "Ver por qué algunos eventos no pudieron graficarse.");
        configurarBotonIncidenciaMapa(btnDetalleAdvertenciasMapa,
                "Ver las advertencias de los eventos que sí fueron graficados.");

        btnDetalleNoGraficadosMapa.addActionListener(e -> mostrarNoGraficadosMapa());
        btnDetalleAdvertenciasMapa.addActionListener(e -> mostrarAdvertenciasMapa());

        actualizarBotonesIncidenciasMapa();
    }

    /**
     * A null button is skipped here. The listeners at lines 248-249 still require both buttons.
     */
    private void configurarBotonIncidenciaMapa(javax.swing.JButton boton, String tooltip) {
        if (boton == null) return;
        boton.setFocusPainted(false);
        boton.setContentAreaFilled(false);
        boton.setOpaque(false);
        boton.setBorderPainted(false);
        boton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        boton.setToolTipText(tooltip);
    }

    private void registrarResultadoSincronizacionMapa(VistaPreviaController.ResultadoSincronizacionMapa resultado) {
        // Stores the result before refreshing the summary. The timestamp uses local time in
        // dd/MM/yyyy HH:mm:ss.
        ultimoResultadoSincronizacionMapa = resultado;
        lblUltimaActualizacionMapa.setText("Última actualización: "
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
        actualizarResumenEventosMapa();
    }

    /**
     * Without a result both counts are 0, so both buttons are disabled. Example labels: "1 no
     * graficado", "3 advertencias".
     */
    private void actualizarBotonesIncidenciasMapa() {
        int noGraficados = 0;
        int advertencias = 0;
        if (ultimoResultadoSincronizacionMapa != null) {
            noGraficados = ultimoResultadoSincronizacionMapa.getEventosNoGraficados();
            advertencias = ultimoResultadoSincronizacionMapa.getAdvertencias();
        }
        btnDetalleNoGraficadosMapa.setText(noGraficados + (noGraficados == 1 ? " no graficado" : " no graficados"));
        btnDetalleAdvertenciasMapa.setText(advertencias + (advertencias == 1 ? " advertencia" : " advertencias"));
        btnDetalleNoGraficadosMapa.setToolTipText("Ver por qué algunos eventos no pudieron graficarse.");
        btnDetalleAdvertenciasMapa.setToolTipText("Ver las advertencias de los eventos que sí fueron graficados.");

        // Cada indicador se habilita solo si hay incidencias que mostrar.
        btnDetalleNoGraficadosMapa.setEnabled(noGraficados > 0);
        btnDetalleAdvertenciasMapa.setEnabled(advertencias > 0);

        // Falls back to gray when the look and feel has no disabled-label color.
        Color colorDeshabilitado = UIManager.getColor("Label.disabledForeground");
        if (colorDeshabilitado == null) colorDeshabilitado = Color.GRAY;
        btnDetalleNoGraficadosMapa.setForeground(noGraficados > 0 ? new Color(180, 55, 45) : colorDeshabilitado);
        btnDetalleAdvertenciasMapa.setForeground(advertencias > 0 ? new Color(180, 115, 20) : colorDeshabilitado);
    }

    private void mostrarNoGraficadosMapa() {
        // Also covers a null result, not only a zero count.
        if (ultimoResultadoSincronizacionMapa == null || ultimoResultadoSincronizacionMapa.getEventosNoGraficados() <= 0) {
            JOptionPane.showMessageDialog(this,
                    "No hay eventos no graficados en la última actualización del Mapa.",
                    "BELDELOR - No graficados",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("EVENTOS NO GRAFICADOS\n")
          .append("========================================\n")
          .append("Cantidad: ").append(ultimoResultadoSincronizacionMapa.getEventosNoGraficados()).append("\n\n")
          .append("Estos eventos pertenecen al conjunto procesado, pero BELDELOR no pudo generar una representación cartográfica válida.");
        // Only non-blank details are numbered, so numbering has no gaps. Example: "a", "", "b"
        // give "1. a" and "2. b".
        int indice = 0;
        for (String detalle : ultimoResultadoSincronizacionMapa.getDetallesNoGraficados()) {
            if (detalle == null || detalle.trim().isEmpty()) continue;
            indice++;
            sb.append("\n\n").append(indice).append(". ").append(detalle);
        }
        // If every detail is blank, a fallback line replaces the list.
        if (indice == 0) {
            sb.append("\n\nNo hay detalle textual adicional disponible.");
        }
        mostrarMensajeConScroll("BELDELOR - Eventos no graficados", sb.toString(), JOptionPane.WARNING_MESSAGE,
                "BELDELOR_Mapa_No_Graficados.txt");
    }

    private void mostrarAdvertenciasMapa() {
        if (ultimoResultadoSincronizacionMapa == null || ultimoResultadoSincronizacionMapa.getAdvertencias() <= 0) {
            JOptionPane.showMessageDialog(this,
                    "No hay advertencias en la última actualización del Mapa.",
                    "BELDELOR - Advertencias del Mapa",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("EVENTOS GRAFICADOS CON ADVERTENCIAS\n")
          .append("========================================\n")
          .append("Cantidad: ").append(ultimoResultadoSincronizacionMapa.getAdvertencias()).append("\n\n")
          .append("Estos eventos sí fueron representados en el Mapa, pero presentan una condición que conviene revisar.");
        // Numbering skips blank details, as in the no-graficados list.
        int indice = 0;
        for (String detalle : ultimoResultadoSincronizacionMapa.getDetallesAdvertencias()) {
            if (detalle == null || detalle.trim().isEmpty()) continue;
            indice++;
            sb.append("\n\n").append(indice).append(". ").append(detalle);
        }
        // Fallback line when every detail is blank.
        if (indice == 0) {
            sb.append("\n\nNo hay detalle textual adicional disponible.");
        }
        mostrarMensajeConScroll("BELDELOR - Advertencias del Mapa", sb.toString(), JOptionPane.WARNING_MESSAGE,
                "BELDELOR_Mapa_Advertencias.txt");
    }


    private void inicializarFiltroAbonadosMapa() {
        // While this flag is true, manejarCambioFiltroAbonadosMapa returns at once. The finally
        // block resets it even if setModel throws.
        actualizandoComboFiltroAbonadosMapa = true;
        try {
            cmbFiltroAbonadosMapa.setModel(new DefaultComboBoxModel<>(new String[] {
                    FILTRO_ABONADOS_MAPA_TODOS,
                    FILTRO_ABONADOS_MAPA_UNO,
                    FILTRO_ABONADOS_MAPA_PERSONALIZADO
            }));
            cmbFiltroAbonadosMapa.setSelectedItem(FILTRO_ABONADOS_MAPA_TODOS);
        } finally {
            actualizandoComboFiltroAbonadosMapa = false;
        }
        cmbFiltroAbonadosMapa.setToolTipText("Visualizar todos los abonados, uno solo o una selección personalizada.");
        cmbFiltroAbonadosMapa.addActionListener(e -> manejarCambioFiltroAbonadosMapa());
    }

    private void manejarCambioFiltroAbonadosMapa() {
        // Ignores programmatic combo changes and does nothing until the controller exists.
        if (actualizandoComboFiltroAbonadosMapa || vistaPreviaController == null) return;

        // With the analytic universe active, the selection only refreshes its context. The mode,
        // ids and controller filter stay unchanged.
        if (universoAnaliticoMapaActivo) {
            actualizarContextoUniversoAnaliticoMapa();
            return;
        }

        Object seleccionado = cmbFiltroAbonadosMapa.getSelectedItem();
        // A null selection becomes "" and falls to the default branch.
        String opcion = seleccionado == null ? "" : seleccionado.toString().trim();

        switch (opcion) {
            // Resetting the ids and the unassigned flag means a later "Personalizado..." opens
            // with nothing preselected.
            case FILTRO_ABONADOS_MAPA_TODOS -> {
                modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;
                idsAbonadosFiltroMapa.clear();
                incluirSinAsignarFiltroMapa = false;
                vistaPreviaController.limpiarFiltroAbonados();
                reconstruirEstadoTemporalMapa();
                actualizarTooltipFiltroAbonadosMapa();
                actualizarFiltroSoloVisiblesMapa();
                actualizarResumenEventosMapa();
            }
            case FILTRO_ABONADOS_MAPA_UNO -> solicitarFiltroUnAbonadoMapa();
            case FILTRO_ABONADOS_MAPA_PERSONALIZADO -> solicitarFiltroPersonalizadoMapa();
            default -> restaurarSeleccionComboFiltroAbonadosMapa();
        }
    }

    private void solicitarFiltroUnAbonadoMapa() {
        // A preselected id is offered only when the current mode is UNO.
        Long actual = modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.UNO && !idsAbonadosFiltroMapa.isEmpty()
                ? idsAbonadosFiltroMapa.iterator().next()
                : null;

        Long elegido = DialogoFiltroAbonadosMapa.seleccionarUnAbonado(this, abonadosDisponiblesFiltroMapa, actual);
        // A null choice leaves the mode and ids untouched and only restores the combo.
        if (elegido == null) {
            restaurarSeleccionComboFiltroAbonadosMapa();
            return;
        }

        modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.UNO;
        idsAbonadosFiltroMapa.clear();
        idsAbonadosFiltroMapa.add(elegido);
        // Single-abonado mode never includes unassigned events.
        incluirSinAsignarFiltroMapa = false;
        aplicarFiltroAbonadosMapaActual();
        // Runs on both outcomes, success and null choice, after the filter has been applied.
        restaurarSeleccionComboFiltroAbonadosMapa();
    }

    private void solicitarFiltroPersonalizadoMapa() {
        Set<Long> iniciales = new LinkedHashSet<>();
        if (modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.PERSONALIZADO
                || modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.UNO) {
            iniciales.addAll(idsAbonadosFiltroMapa);
        }
        // The unassigned flag carries over only from PERSONALIZADO, since UNO always stores false.
        boolean sinAsignarInicial = modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.PERSONALIZADO
                && incluirSinAsignarFiltroMapa;

        DialogoFiltroAbonadosMapa.ResultadoPersonalizado resultado = DialogoFiltroAbonadosMapa.seleccionarPersonalizado(
                this,
                abonadosDisponiblesFiltroMapa,
                haySinAsignarDisponibleMapa,
                iniciales,
                sinAsignarInicial
        );

        // A null result keeps the previous mode, ids and flag.
        if (resultado == null) {
            restaurarSeleccionComboFiltroAbonadosMapa();
            return;
        }

        modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.PERSONALIZADO;
        idsAbonadosFiltroMapa.clear();
        // The id set is replaced, not merged. It may be empty if the dialog returns no ids.
        idsAbonadosFiltroMapa.addAll(resultado.getIdsAbonados());
        incluirSinAsignarFiltroMapa = resultado.isIncluirSinAsignar();
        aplicarFiltroAbonadosMapaActual();
        restaurarSeleccionComboFiltroAbonadosMapa();
    }

    /**
     * Order matters: the controller filter is set first, then the temporal state, tooltip,
     * visible-only filter and summary are rebuilt from it.
     */
    private void aplicarFiltroAbonadosMapaActual() {
        if (vistaPreviaController == null) return;
        if (modoFiltroAbonadosMapa == ModoFiltroAbonadosMapa.TODOS) {
            vistaPreviaController.limpiarFiltroAbonados();
        } else {
            vistaPreviaController.aplicarFiltroAbonados(idsAbonadosFiltroMapa, incluirSinAsignarFiltroMapa);
        }
        reconstruirEstadoTemporalMapa();
        actualizarTooltipFiltroAbonadosMapa();
        actualizarFiltroSoloVisiblesMapa();
        actualizarResumenEventosMapa();
        actualizarEstadoMapaPrincipalEnGestor();
    }

}
