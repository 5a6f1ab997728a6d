/*
 * Shows a modal dialog where the user picks what to export as KMZ and how to organise and draw it,
 * and returns the choice as a SolicitudExportacionMapa, or null if the user cancels. mostrar
 * builds the dialog, blocks on setVisible until the dialog is disposed, then reads resultado. The
 * constructor fills every control from the base configuration, selects the initial scope, applies
 * the forensic lock and refreshes the summary. Each control listener calls
 * actualizarDisponibilidad, which keeps enablement, the context label and the summary in step with
 * the controls. On export, validarAlcance checks the scope against the availability flags, and
 * construirConfiguracion maps the control indices back onto a configuration object.
 */
package Controladores;

import Renvatix.ConfiguracionExportacionKMZ;

import Modelo.SolicitudExportacionMapa;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Cuadro unificado de exportación KMZ. Concentra el perímetro exportable, la
 * estructura de carpetas, el detalle visual y las etiquetas.
 */
public class DialogoExportacionMapa extends javax.swing.JDialog {

    /**
     * Template read twice: cargarDesdeConfiguracion fills the controls from it, and
     * construirConfiguracion starts each result from it. Settings that have no control in this
     * dialog therefore pass through to the result as they are here.
     */
    private final ConfiguracionExportacionKMZ configuracionBase;
    /**
     * When true, the structure and representation controls are disabled after loading. The
     * exported configuration then repeats the loaded values, and only the scope can change.
     */
    private final boolean configuracionBloqueada;
    /**
     * This flag and the next two describe what the caller has to export. actualizarDisponibilidad
     * shows a missing source as a hint, and validarAlcance refuses the export with the matching
     * warning.
     */
    private final boolean areaCargaDisponible;
    private final boolean mapaDisponible;
    private final boolean seleccionMapaDisponible;
    /**
     * Text shown in the context label. After construction it is never null or blank.
     */
    private final String descripcionPestanaActual;
    /**
     * Stays null unless aceptar passes validation, so pressing cancel or closing the window makes
     * mostrar return null.
     */
    private SolicitudExportacionMapa resultado;

    /**
     * Creates, centres and shows the modal dialog, then returns its result once it is disposed.
     * Because the dialog is modal, setVisible blocks this thread until aceptar or a cancel calls
     * dispose.
     */
    public static SolicitudExportacionMapa mostrar(Component padre,
            SolicitudExportacionMapa.Alcance alcanceInicial,
            ConfiguracionExportacionKMZ configuracionBase,
            boolean configuracionBloqueada,
            boolean areaCargaDisponible,
            boolean mapaDisponible,
            boolean seleccionMapaDisponible,
            String descripcionPestanaActual) {
        // A null parent, or a parent whose window is not a Frame (a JDialog, for example), leaves
        // the dialog without an owner.
        Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        Frame owner = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoExportacionMapa dialogo = new DialogoExportacionMapa(owner, alcanceInicial, configuracionBase,
                configuracionBloqueada, areaCargaDisponible, mapaDisponible, seleccionMapaDisponible,
                descripcionPestanaActual);
        // Centres on the given component rather than on the owner window. A null padre centres the
        // dialog on the screen.
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
        return dialogo.resultado;
    }

    /**
     * Stores all inputs before initComponents, because the listeners it attaches call
     * actualizarDisponibilidad, and that method reads these fields. The later steps keep a fixed
     * order. The controls must exist before loading. Loading must come before the lock, so the
     * disabled controls already show the base values. The final refresh sees the complete state.
     */
    public DialogoExportacionMapa(Frame parent,
            SolicitudExportacionMapa.Alcance alcanceInicial,
            ConfiguracionExportacionKMZ configuracionBase,
            boolean configuracionBloqueada,
            boolean areaCargaDisponible,
            boolean mapaDisponible,
            boolean seleccionMapaDisponible,
            String descripcionPestanaActual) {
        // The true flag makes the dialog modal, which is what lets mostrar wait for the result.
        super(parent, true);
        // This dialog calls setters only on objects returned by copiarConNombre or
        // crearPorDefecto, and both get the name "BELDELOR". A null base falls back to the
        // defaults.
        this.configuracionBase = configuracionBase == null
                ? ConfiguracionExportacionKMZ.crearPorDefecto("BELDELOR")
                : configuracionBase.copiarConNombre("BELDELOR");
        this.configuracionBloqueada = configuracionBloqueada;
        this.areaCargaDisponible = areaCargaDisponible;
        this.mapaDisponible = mapaDisponible;
        this.seleccionMapaDisponible = seleccionMapaDisponible;
        // Trims the tab description and replaces null or blank with "GENERAL". For example, "
        // Mapa " becomes "Mapa", and "   " becomes "GENERAL".
        this.descripcionPestanaActual = descripcionPestanaActual == null || descripcionPestanaActual.trim().isEmpty()
                ? "GENERAL" : descripcionPestanaActual.trim();
        this.resultado = null;
        initComponents();
        cargarDesdeConfiguracion();
        seleccionarAlcance(alcanceInicial);
        aplicarBloqueoForense();
        // Programmatic selections during loading can already trigger the listeners. Only this call
        // runs after every control and the lock are settled, so the label, the summary and the
        // enablement are correct when the dialog first appears.
        actualizarDisponibilidad();
    }

    /**
     * Selects the scope entry by the enum's ordinal, so the entries of cmbAlcance must stay in the
     * declaration order of Alcance. A null scope falls back to TODAS_LAS_VISTAS, the first entry.
     */
    private void seleccionarAlcance(SolicitudExportacionMapa.Alcance alcance) {
        SolicitudExportacionMapa.Alcance seguro = alcance == null
                ? SolicitudExportacionMapa.Alcance.TODAS_LAS_VISTAS : alcance;
        cmbAlcance.setSelectedIndex(seguro.ordinal());
    }

    /**
     * Inverse of seleccionarAlcance: returns the Alcance constant at the selected position. An
     * index of -1 (nothing selected), or one beyond the enum's constants, yields TODAS_LAS_VISTAS
     * instead of throwing.
     */
    private SolicitudExportacionMapa.Alcance obtenerAlcance() {
        int indice = cmbAlcance.getSelectedIndex();
        SolicitudExportacionMapa.Alcance[] valores = SolicitudExportacionMapa.Alcance.values();
        return indice >= 0 && indice < valores.length
                ? valores[indice]
                : SolicitudExportacionMapa.Alcance.TODAS_LAS_VISTAS;
    }

    /**
     * Copies the base configuration into the controls by list index. Each mapping here must mirror
     * the one in construirConfiguracion, or loading and saving would disagree.
     */
    private void cargarDesdeConfiguracion() {
        // Index 1, "Solo temporal", is the catch-all: TEMPORAL and any structure not listed below
        // load there.
        switch (configuracionBase.getEstructuraKMZ()) {
            case SIN_AGRUPAR:
                cmbEstructura.setSelectedIndex(0);
                break;
            case ABONADO:
                cmbEstructura.setSelectedIndex(2);
                break;
            case ABONADO_TEMPORAL:
                cmbEstructura.setSelectedIndex(3);
                break;
            case TEMPORAL_ABONADO:
                cmbEstructura.setSelectedIndex(4);
                break;
            default:
                cmbEstructura.setSelectedIndex(1);
        }

        // Checked from the deepest level upwards, so the deepest true flag decides. For example,
        // with mes and día both true, index 3 "Año → Mes → Día" is chosen, even if año is false.
        if (configuracionBase.isAgruparPorHora()) {
            cmbNivelTemporal.setSelectedIndex(4);
        } else if (configuracionBase.isAgruparPorDia()) {
            cmbNivelTemporal.setSelectedIndex(3);
        } else if (configuracionBase.isAgruparPorMes()) {
            cmbNivelTemporal.setSelectedIndex(2);
        } else if (configuracionBase.isAgruparPorAnio()) {
            cmbNivelTemporal.setSelectedIndex(1);
        } else {
            cmbNivelTemporal.setSelectedIndex(0);
        }

        // Case-insensitive match. Null, "MEDIO" or any other text selects "Medio" at index 1.
        String detalle = configuracionBase.getNivelDetalle();
        if ("BAJO".equalsIgnoreCase(detalle)) {
            cmbDetalle.setSelectedIndex(0);
        } else if ("ALTO".equalsIgnoreCase(detalle)) {
            cmbDetalle.setSelectedIndex(2);
        } else {
            cmbDetalle.setSelectedIndex(1);
        }

        // POR_RADIO and any unlisted mode fall through to index 0, "Por radio".
        switch (configuracionBase.getModoColorKMZ()) {
            case POR_ABONADO:
                cmbModoColor.setSelectedIndex(1);
                break;
            case PERSONALIZADO:
                cmbModoColor.setSelectedIndex(2);
                break;
            case FIJO:
                cmbModoColor.setSelectedIndex(3);
                break;
            default:
                cmbModoColor.setSelectedIndex(0);
        }
        // setSelectedItem compares by equals against the six list entries. A stored name that is
        // not exactly one of them leaves the selection unchanged.
        String color = configuracionBase.getColorFijoNombre();
        if (color != null) {
            cmbColorFijo.setSelectedItem(color);
        }
        // Falls back to "Amarillo" when the combo still has no selection after the step above.
        if (cmbColorFijo.getSelectedIndex() < 0) {
            cmbColorFijo.setSelectedItem("Amarillo");
        }

        // construirConfiguracion reads this value back through Number.intValue.
        spnOpacidad.setValue(configuracionBase.getOpacidadPoligono());
        chkExtendedData.setSelected(configuracionBase.isIncluirExtendedData());
        // The azimut line is not read from the configuration. It always starts ticked, and it
        // reaches the result as the separate third argument of SolicitudExportacionMapa, not as a
        // configuration setting.
        chkLineaAzimut.setSelected(true);
        chkLeyendaAbonados.setSelected(configuracionBase.isIncluirLeyendaAbonados());
        chkEtiquetaOrden.setSelected(configuracionBase.isEtiquetaMostrarOrden());
        chkEtiquetaAbonado.setSelected(configuracionBase.isEtiquetaMostrarAbonado());
        chkEtiquetaCelda.setSelected(configuracionBase.isEtiquetaMostrarCelda());
        chkEtiquetaFechaHora.setSelected(configuracionBase.isEtiquetaMostrarFechaHora());
    }

    /**
     * Shows the lock label only when the session is locked, then disables all thirteen structure
     * and representation controls. The scope combo and both buttons stay usable, so a locked
     * session can still change what is exported.
     */
    private void aplicarBloqueoForense() {
        lblBloqueoForense.setVisible(configuracionBloqueada);
        if (!configuracionBloqueada) {
            return;
        }
        cmbEstructura.setEnabled(false);
        cmbNivelTemporal.setEnabled(false);
        cmbDetalle.setEnabled(false);
        cmbModoColor.setEnabled(false);
        cmbColorFijo.setEnabled(false);
        spnOpacidad.setEnabled(false);
        chkExtendedData.setEnabled(false);
        chkLineaAzimut.setEnabled(false);
        chkLeyendaAbonados.setEnabled(false);
        chkEtiquetaOrden.setEnabled(false);
        chkEtiquetaAbonado.setEnabled(false);
        chkEtiquetaCelda.setEnabled(false);
        chkEtiquetaFechaHora.setEnabled(false);
    }

    /**
     * True for the three structures that create date folders: index 1 "Solo temporal", index 3
     * "Abonado → temporal" and index 4 "Temporal → abonado". It decides whether the temporal level
     * is enabled, summarised and written.
     */
    private boolean estructuraUsaTemporal() {
        int indice = cmbEstructura.getSelectedIndex();
        return indice == 1 || indice == 3 || indice == 4;
    }

    /**
     * Re-derives the dependent enablement, the context label and the summary. Every control
     * listener calls it, so the summary always matches the current controls.
     */
    private void actualizarDisponibilidad() {
        // Skipped when locked, so it cannot re-enable the controls that aplicarBloqueoForense
        // disabled.
        if (!configuracionBloqueada) {
            cmbNivelTemporal.setEnabled(estructuraUsaTemporal());
            // The fixed-colour list is usable only while "Color fijo", index 3, is the selected
            // mode.
            cmbColorFijo.setEnabled(cmbModoColor.getSelectedIndex() == 3);
        }

        SolicitudExportacionMapa.Alcance alcance = obtenerAlcance();
        String disponibilidad = "Pestaña actual: " + descripcionPestanaActual;
        // Checks the same conditions as validarAlcance, in the same order, but appends only the
        // first match. For example, "Mapa - selección visible" with an empty map shows the
        // empty-map note and not the missing-selection note.
        if (alcance == SolicitudExportacionMapa.Alcance.AREA_CARGA && !areaCargaDisponible) {
            disponibilidad += "  |  Área de Carga sin datos";
        } else if ((alcance == SolicitudExportacionMapa.Alcance.MAPA_VISIBLES
                || alcance == SolicitudExportacionMapa.Alcance.MAPA_SELECCION) && !mapaDisponible) {
            disponibilidad += "  |  Mapa sin elementos disponibles";
        } else if (alcance == SolicitudExportacionMapa.Alcance.MAPA_SELECCION && !seleccionMapaDisponible) {
            disponibilidad += "  |  No hay selección visible";
        } else if (alcance == SolicitudExportacionMapa.Alcance.GENERAL_FILAS_SELECCIONADAS) {
            disponibilidad = "GENERAL: se exportarán únicamente las filas marcadas";
        }
        lblContexto.setText(disponibilidad);
        txtResumen.setText(construirResumen());
        // Scrolls the summary back to its first line after each rewrite.
        txtResumen.setCaretPosition(0);
    }

    /**
     * Builds the read-only summary from the current control values. The scope line prints the enum
     * constant's string form, not the combo label.
     */
    private String construirResumen() {
        StringBuilder sb = new StringBuilder();
        sb.append("ALCANCE: ").append(obtenerAlcance()).append('\n');
        sb.append("ESTRUCTURA: ").append(cmbEstructura.getSelectedItem());
        // Lists the temporal level only when the structure uses it, which matches what
        // construirConfiguracion writes.
        if (estructuraUsaTemporal()) {
            sb.append(" | ").append(cmbNivelTemporal.getSelectedItem());
        }
        sb.append('\n');
        sb.append("REPRESENTACIÓN: detalle ").append(cmbDetalle.getSelectedItem())
                .append(" | color ").append(cmbModoColor.getSelectedItem())
                .append(" | opacidad ").append(spnOpacidad.getValue()).append(" %\n");
        sb.append("ExtendedData: ").append(chkExtendedData.isSelected() ? "Sí" : "No")
                .append(" | Línea de azimut: ").append(chkLineaAzimut.isSelected() ? "Sí" : "No")
                .append(" | Leyenda de abonados: ").append(chkLeyendaAbonados.isSelected() ? "Sí" : "No")
                .append('\n');
        // Fixed closing note that applies to every scope and structure.
        sb.append("La estructura elegida reproduce las carpetas históricas del KMZ de BELDELOR. ");
        sb.append("Cada evento/contexto exportable conserva su representación; ");
        sb.append("con volúmenes muy grandes el KMZ puede resultar pesado.");
        // Adds one more line while the lock is active.
        if (configuracionBloqueada) {
            sb.append("\nSesión forense activa: la representación y estructura están bloqueadas.");
        }
        return sb.toString();
    }

    /**
     * Starts from the object that copiarConNombre returns for the base configuration, then
     * overwrites each field this dialog controls. Every other field keeps the base value. It runs
     * once per accepted export.
     */
    private ConfiguracionExportacionKMZ construirConfiguracion() {
        ConfiguracionExportacionKMZ config = configuracionBase.copiarConNombre("BELDELOR");
        // Inverse of the structure mapping in cargarDesdeConfiguracion. Index 1 and any unexpected
        // index give TEMPORAL.
        switch (cmbEstructura.getSelectedIndex()) {
            case 0:
                config.setEstructuraKMZ(ConfiguracionExportacionKMZ.EstructuraKMZ.SIN_AGRUPAR);
                break;
            case 2:
                config.setEstructuraKMZ(ConfiguracionExportacionKMZ.EstructuraKMZ.ABONADO);
                break;
            case 3:
                config.setEstructuraKMZ(ConfiguracionExportacionKMZ.EstructuraKMZ.ABONADO_TEMPORAL);
                break;
            case 4:
                config.setEstructuraKMZ(ConfiguracionExportacionKMZ.EstructuraKMZ.TEMPORAL_ABONADO);
                break;
            default:
                config.setEstructuraKMZ(ConfiguracionExportacionKMZ.EstructuraKMZ.TEMPORAL);
        }

        // Levels are cumulative: index n turns on the first n flags. For example, index 3 sets
        // año, mes and día and clears hora. With a structure that does not use time, all four
        // flags are written false, whatever the combo shows.
        int temporal = cmbNivelTemporal.getSelectedIndex();
        boolean usaTemporal = estructuraUsaTemporal();
        config.setAgruparPorAnio(usaTemporal && temporal >= 1);
        config.setAgruparPorMes(usaTemporal && temporal >= 2);
        config.setAgruparPorDia(usaTemporal && temporal >= 3);
        config.setAgruparPorHora(usaTemporal && temporal >= 4);

        // Index 1 and any unexpected index give "MEDIO".
        switch (cmbDetalle.getSelectedIndex()) {
            case 0:
                config.setNivelDetalle("BAJO");
                break;
            case 2:
                config.setNivelDetalle("ALTO");
                break;
            default:
                config.setNivelDetalle("MEDIO");
        }

        // Writes the colour name only for "Color fijo". For any other mode, the object keeps the
        // name it already had.
        switch (cmbModoColor.getSelectedIndex()) {
            case 1:
                config.setModoColorKMZ(ConfiguracionExportacionKMZ.ModoColorKMZ.POR_ABONADO);
                break;
            case 2:
                config.setModoColorKMZ(ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO);
                break;
            case 3:
                config.setModoColorKMZ(ConfiguracionExportacionKMZ.ModoColorKMZ.FIJO);
                config.setColorFijoNombre((String) cmbColorFijo.getSelectedItem());
                break;
            default:
                config.setModoColorKMZ(ConfiguracionExportacionKMZ.ModoColorKMZ.POR_RADIO);
        }

        // Reads the spinner value as a Number, so any numeric value from the model converts to an
        // int.
        config.setOpacidadPoligono(((Number) spnOpacidad.getValue()).intValue());
        config.setIncluirExtendedData(chkExtendedData.isSelected());
        config.setIncluirLeyendaAbonados(chkLeyendaAbonados.isSelected());
        config.setEtiquetaMostrarOrden(chkEtiquetaOrden.isSelected());
        config.setEtiquetaMostrarAbonado(chkEtiquetaAbonado.isSelected());
        config.setEtiquetaMostrarCelda(chkEtiquetaCelda.isSelected());
        config.setEtiquetaMostrarFechaHora(chkEtiquetaFechaHora.isSelected());
        return config;
    }

    /**
     * Blocks the export when the scope's source is flagged as unavailable: it shows a warning and
     * returns false, and the dialog stays open. Any scope other than AREA_CARGA, MAPA_VISIBLES and
     * MAPA_SELECCION always passes.
     */
    private boolean validarAlcance() {
        SolicitudExportacionMapa.Alcance alcance = obtenerAlcance();
        if (alcance == SolicitudExportacionMapa.Alcance.AREA_CARGA && !areaCargaDisponible) {
            JOptionPane.showMessageDialog(this, "Área de Carga no contiene un registro exportable.",
                    "BELDELOR - Exportar mapa", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // MAPA_SELECCION is checked against mapaDisponible first, so an empty map reports the map
        // message before the selection message.
        if ((alcance == SolicitudExportacionMapa.Alcance.MAPA_VISIBLES
                || alcance == SolicitudExportacionMapa.Alcance.MAPA_SELECCION) && !mapaDisponible) {
            JOptionPane.showMessageDialog(this, "El Mapa no contiene elementos visibles para exportar.",
                    "BELDELOR - Exportar mapa", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (alcance == SolicitudExportacionMapa.Alcance.MAPA_SELECCION && !seleccionMapaDisponible) {
            JOptionPane.showMessageDialog(this, "No hay elementos seleccionados y visibles en el Mapa.",
                    "BELDELOR - Exportar mapa", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Sets resultado only after validation passes, then disposes, which ends the modal wait in
     * mostrar. A failed check returns without closing and leaves resultado null.
     */
    private void aceptar() {
        if (!validarAlcance()) {
            return;
        }
        resultado = new SolicitudExportacionMapa(
                obtenerAlcance(),
                construirConfiguracion(),
                chkLineaAzimut.isSelected());
        dispose();
    }

    /**
     * Creates every control, sets its fixed list and listener, and lays out the dialog with
     * GroupLayout. The scope panel sits on top, then two tabs for structure and representation,
     * then the summary and the buttons. The list orders set here are the index contracts used by
     * the loading and building methods.
     */
    private void initComponents() {
        panelAlcance = new javax.swing.JPanel();
        lblAlcance = new javax.swing.JLabel();
        cmbAlcance = new javax.swing.JComboBox<>();
        lblContexto = new javax.swing.JLabel();
        tabsConfiguracion = new javax.swing.JTabbedPane();
        panelEstructura = new javax.swing.JPanel();
        lblEstructura = new javax.swing.JLabel();
        cmbEstructura = new javax.swing.JComboBox<>();
        lblNivelTemporal = new javax.swing.JLabel();
        cmbNivelTemporal = new javax.swing.JComboBox<>();
        txtAyudaEstructura = new javax.swing.JTextArea();
        panelRepresentacion = new javax.swing.JPanel();
        lblDetalle = new javax.swing.JLabel();
        cmbDetalle = new javax.swing.JComboBox<>();
        lblModoColor = new javax.swing.JLabel();
        cmbModoColor = new javax.swing.JComboBox<>();
        lblColorFijo = new javax.swing.JLabel();
        cmbColorFijo = new javax.swing.JComboBox<>();
        lblOpacidad = new javax.swing.JLabel();
        spnOpacidad = new javax.swing.JSpinner();
        chkExtendedData = new javax.swing.JCheckBox();
        chkLineaAzimut = new javax.swing.JCheckBox();
        chkLeyendaAbonados = new javax.swing.JCheckBox();
        panelEtiquetas = new javax.swing.JPanel();
        chkEtiquetaOrden = new javax.swing.JCheckBox();
        chkEtiquetaAbonado = new javax.swing.JCheckBox();
        chkEtiquetaCelda = new javax.swing.JCheckBox();
        chkEtiquetaFechaHora = new javax.swing.JCheckBox();
        lblBloqueoForense = new javax.swing.JLabel();
        panelResumen = new javax.swing.JPanel();
        scrollResumen = new javax.swing.JScrollPane();
        txtResumen = new javax.swing.JTextArea();
        panelBotones = new javax.swing.JPanel();
        btnExportar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();

        // Closing the window disposes the dialog without touching resultado, so it counts as a
        // cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Exportar mapa / KMZ");
        // The minimum size keeps the tab contents and summary readable when the user shrinks the
        // resizable dialog.
        setMinimumSize(new java.awt.Dimension(700, 610));
        setPreferredSize(new java.awt.Dimension(750, 650));
        setResizable(true);

        panelAlcance.setBorder(javax.swing.BorderFactory.createTitledBorder("QUÉ EXPORTAR"));

        lblAlcance.setText("Contenido:");

        // Position matters: entry i stands for the i-th Alcance constant, through
        // seleccionarAlcance and obtenerAlcance.
        cmbAlcance.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{
            "Todas las vistas (abonados + SIN ASIGNAR)",
            "Pestaña actual",
            "Selección personalizada de abonados / SIN ASIGNAR",
            "Área de Carga",
            "Mapa - elementos visibles",
            "Mapa - selección visible",
            "GENERAL - filas seleccionadas"
        }));
        // A scope change alters the context label and the summary, so it triggers a refresh.
        cmbAlcance.addActionListener(this::cmbAlcanceActionPerformed);

        // Placeholder text; actualizarDisponibilidad replaces it with the real tab description.
        lblContexto.setText("Pestaña actual: GENERAL");

        javax.swing.GroupLayout panelAlcanceLayout = new javax.swing.GroupLayout(panelAlcance);
        panelAlcance.setLayout(panelAlcanceLayout);
        // The context label spans the full width under the scope row, which leaves room for long
        // availability notes.
        panelAlcanceLayout.setHorizontalGroup(
            panelAlcanceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelAlcanceLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelAlcanceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblContexto, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelAlcanceLayout.createSequentialGroup()
                        .addComponent(lblAlcance)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cmbAlcance, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        panelAlcanceLayout.setVerticalGroup(
            panelAlcanceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelAlcanceLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelAlcanceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblAlcance)
                    .addComponent(cmbAlcance, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblContexto)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        lblEstructura.setText("Estructura de carpetas:");

        // This order is fixed by the index switches in cargarDesdeConfiguracion,
        // construirConfiguracion and estructuraUsaTemporal.
        cmbEstructura.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{
            "Sin agrupar",
            "Solo temporal",
            "Solo por abonado",
            "Abonado → temporal",
            "Temporal → abonado"
        }));
        cmbEstructura.addActionListener(this::cmbEstructuraActionPerformed);

        lblNivelTemporal.setText("Nivel temporal:");

        // Position equals depth: index n groups by the first n levels, from year down to hour.
        cmbNivelTemporal.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{
            "Sin niveles temporales",
            "Año",
            "Año → Mes",
            "Año → Mes → Día",
            "Año → Mes → Día → Hora"
        }));
        cmbNivelTemporal.addActionListener(this::cmbNivelTemporalActionPerformed);

        txtAyudaEstructura.setEditable(false);
        txtAyudaEstructura.setLineWrap(true);
        txtAyudaEstructura.setRows(5);
        txtAyudaEstructura.setText("Estas opciones recuperan la estructura histórica de los KMZ de BELDELOR. Por ejemplo: Abonado → Año → Mes → Día → Hora, o Año → Mes → Día → Hora → Abonado. La estructura sólo organiza las carpetas del KMZ y no altera los eventos exportados.");
        txtAyudaEstructura.setWrapStyleWord(true);
        // Uses the panel colour so the read-only help text looks like a label rather than an
        // input.
        txtAyudaEstructura.setBackground(javax.swing.UIManager.getColor("Panel.background"));
        txtAyudaEstructura.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));

        javax.swing.GroupLayout panelEstructuraLayout = new javax.swing.GroupLayout(panelEstructura);
        panelEstructura.setLayout(panelEstructuraLayout);
        panelEstructuraLayout.setHorizontalGroup(
            panelEstructuraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelEstructuraLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelEstructuraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtAyudaEstructura, javax.swing.GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
                    .addGroup(panelEstructuraLayout.createSequentialGroup()
                        .addGroup(panelEstructuraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblEstructura)
                            .addComponent(lblNivelTemporal))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(panelEstructuraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(cmbNivelTemporal, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(cmbEstructura, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        panelEstructuraLayout.setVerticalGroup(
            panelEstructuraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelEstructuraLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelEstructuraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblEstructura)
                    .addComponent(cmbEstructura, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelEstructuraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblNivelTemporal)
                    .addComponent(cmbNivelTemporal, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(txtAyudaEstructura, javax.swing.GroupLayout.DEFAULT_SIZE, 95, Short.MAX_VALUE)
                .addContainerGap())
        );

        // The structure tab comes first and the representation tab second. Neither is checked by
        // index anywhere.
        tabsConfiguracion.addTab("Estructura KMZ", panelEstructura);

        lblDetalle.setText("Detalle del polígono:");

        // Indices 0, 1 and 2 map to "BAJO", "MEDIO" and "ALTO" in both directions.
        cmbDetalle.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Bajo", "Medio", "Alto"}));
        cmbDetalle.addActionListener(this::configuracionActionPerformed);

        lblModoColor.setText("Color:");

        // Index 3, "Color fijo", is the only entry that enables cmbColorFijo.
        cmbModoColor.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{
            "Por radio", "Por abonado", "Personalizado por abonado", "Color fijo"
        }));
        cmbModoColor.addActionListener(this::cmbModoColorActionPerformed);

        lblColorFijo.setText("Color fijo:");

        // These strings are stored as the fixed colour name, and a loaded name must equal one of
        // them to be selected.
        cmbColorFijo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{
            "Amarillo", "Azul", "Rojo", "Verde", "Gris", "Naranja"
        }));
        cmbColorFijo.addActionListener(this::configuracionActionPerformed);

        lblOpacidad.setText("Opacidad del polígono:");

        // Starts at 50, within 10–100 in steps of 5. cargarDesdeConfiguracion then overwrites the
        // value with the base opacity.
        spnOpacidad.setModel(new javax.swing.SpinnerNumberModel(50, 10, 100, 5));
        // Uses a ChangeListener because spinners report edits as change events rather than action
        // events.
        spnOpacidad.addChangeListener(this::spnOpacidadStateChanged);

        chkExtendedData.setText("Incluir información detallada (ExtendedData)");
        chkExtendedData.addActionListener(this::configuracionActionPerformed);

        // Ticked by default; cargarDesdeConfiguracion ticks it again.
        chkLineaAzimut.setSelected(true);
        chkLineaAzimut.setText("Mostrar línea de orientación del azimut");
        chkLineaAzimut.addActionListener(this::configuracionActionPerformed);

        chkLeyendaAbonados.setText("Incluir leyenda de abonados");
        chkLeyendaAbonados.addActionListener(this::configuracionActionPerformed);

        panelEtiquetas.setBorder(javax.swing.BorderFactory.createTitledBorder("Etiqueta del elemento"));

        chkEtiquetaOrden.setText("Orden");
        chkEtiquetaOrden.addActionListener(this::configuracionActionPerformed);

        chkEtiquetaAbonado.setText("Abonado");
        chkEtiquetaAbonado.addActionListener(this::configuracionActionPerformed);

        chkEtiquetaCelda.setText("Celda");
        chkEtiquetaCelda.addActionListener(this::configuracionActionPerformed);

        chkEtiquetaFechaHora.setText("Fecha / hora");
        chkEtiquetaFechaHora.addActionListener(this::configuracionActionPerformed);

        // Places the four label checkboxes in a single row with 18-pixel gaps.
        javax.swing.GroupLayout panelEtiquetasLayout = new javax.swing.GroupLayout(panelEtiquetas);
        panelEtiquetas.setLayout(panelEtiquetasLayout);
        panelEtiquetasLayout.setHorizontalGroup(
            panelEtiquetasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelEtiquetasLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chkEtiquetaOrden)
                .addGap(18, 18, 18)
                .addComponent(chkEtiquetaAbonado)
                .addGap(18, 18, 18)
                .addComponent(chkEtiquetaCelda)
                .addGap(18, 18, 18)
                .addComponent(chkEtiquetaFechaHora)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelEtiquetasLayout.setVerticalGroup(
            panelEtiquetasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelEtiquetasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelEtiquetasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(chkEtiquetaOrden)
                    .addComponent(chkEtiquetaAbonado)
                    .addComponent(chkEtiquetaCelda)
                    .addComponent(chkEtiquetaFechaHora))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Style 1 is Font.BOLD. aplicarBloqueoForense sets the label's visibility later.
        lblBloqueoForense.setFont(new java.awt.Font("Arial", 1, 12));
        lblBloqueoForense.setText("Sesión forense activa: estructura y representación fijadas por la configuración trazada.");

        javax.swing.GroupLayout panelRepresentacionLayout = new javax.swing.GroupLayout(panelRepresentacion);
        panelRepresentacion.setLayout(panelRepresentacionLayout);
        panelRepresentacionLayout.setHorizontalGroup(
            panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelRepresentacionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(panelEtiquetas, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblBloqueoForense, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelRepresentacionLayout.createSequentialGroup()
                        .addGroup(panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblDetalle)
                            .addComponent(lblModoColor)
                            .addComponent(lblColorFijo)
                            .addComponent(lblOpacidad))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(cmbDetalle, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(cmbModoColor, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(cmbColorFijo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(spnOpacidad)))
                    .addComponent(chkExtendedData)
                    .addComponent(chkLineaAzimut)
                    .addComponent(chkLeyendaAbonados))
                .addContainerGap())
        );
        panelRepresentacionLayout.setVerticalGroup(
            panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelRepresentacionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblDetalle)
                    .addComponent(cmbDetalle, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblModoColor)
                    .addComponent(cmbModoColor, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblColorFijo)
                    .addComponent(cmbColorFijo, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelRepresentacionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblOpacidad)
                    .addComponent(spnOpacidad, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkExtendedData)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkLineaAzimut)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkLeyendaAbonados)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelEtiquetas, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblBloqueoForense)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        tabsConfiguracion.addTab("Representación", panelRepresentacion);

        panelResumen.setBorder(javax.swing.BorderFactory.createTitledBorder("RESUMEN DE EXPORTACIÓN"));

        // Read-only; actualizarDisponibilidad rewrites it after every change.
        txtResumen.setEditable(false);
        txtResumen.setColumns(20);
        txtResumen.setLineWrap(true);
        txtResumen.setRows(5);
        txtResumen.setWrapStyleWord(true);
        scrollResumen.setViewportView(txtResumen);

        javax.swing.GroupLayout panelResumenLayout = new javax.swing.GroupLayout(panelResumen);
        panelResumen.setLayout(panelResumenLayout);
        panelResumenLayout.setHorizontalGroup(
            panelResumenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelResumenLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollResumen)
                .addContainerGap())
        );
        // Gives the summary scroll area a fixed height of 105 pixels, so extra window height does
        // not go to it.
        panelResumenLayout.setVerticalGroup(
            panelResumenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelResumenLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollResumen, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnExportar.setText("EXPORTAR KMZ");
        btnExportar.addActionListener(this::btnExportarActionPerformed);

        btnCancelar.setText("CANCELAR");
        btnCancelar.addActionListener(this::btnCancelarActionPerformed);

        // Right-aligns the two buttons at fixed widths of 140 and 120 pixels.
        javax.swing.GroupLayout panelBotonesLayout = new javax.swing.GroupLayout(panelBotones);
        panelBotones.setLayout(panelBotonesLayout);
        panelBotonesLayout.setHorizontalGroup(
            panelBotonesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelBotonesLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnExportar, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnCancelar, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelBotonesLayout.setVerticalGroup(
            panelBotonesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelBotonesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(btnExportar, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnCancelar, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(panelAlcance, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(tabsConfiguracion)
                    .addComponent(panelResumen, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelBotones, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Only the tab pane stretches vertically, from a preferred height of 315. The scope,
        // summary and button panels keep their preferred heights.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelAlcance, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabsConfiguracion, javax.swing.GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelResumen, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelBotones, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the dialog from the preferred sizes set above. This happens before the constructor
        // loads any values.
        pack();
    }

    /**
     * Every listener below funnels into actualizarDisponibilidad, so any change re-derives the
     * enablement, the context label and the summary.
     */
    private void cmbAlcanceActionPerformed(java.awt.event.ActionEvent evt) {
        actualizarDisponibilidad();
    }

    private void cmbEstructuraActionPerformed(java.awt.event.ActionEvent evt) {
        actualizarDisponibilidad();
    }

    private void cmbNivelTemporalActionPerformed(java.awt.event.ActionEvent evt) {
        actualizarDisponibilidad();
    }

    private void cmbModoColorActionPerformed(java.awt.event.ActionEvent evt) {
        actualizarDisponibilidad();
    }

    /**
     * Shared by the controls whose changes only affect the summary text.
     */
    private void configuracionActionPerformed(java.awt.event.ActionEvent evt) {
        actualizarDisponibilidad();
    }

    private void spnOpacidadStateChanged(javax.swing.event.ChangeEvent evt) {
        actualizarDisponibilidad();
    }

    /**
     * Export goes through aceptar, which can keep the dialog open if validation fails.
     */
    private void btnExportarActionPerformed(java.awt.event.ActionEvent evt) {
        aceptar();
    }

    /**
     * Clears resultado explicitly and closes the dialog, so mostrar returns null.
     */
    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {
        resultado = null;
        dispose();
    }

    /**
     * Component fields assigned in initComponents. They stay null until it runs, which is why the
     * constructor calls it before loading any values.
     */
    private javax.swing.JButton btnCancelar;
    private javax.swing.JButton btnExportar;
    private javax.swing.JCheckBox chkEtiquetaAbonado;
    private javax.swing.JCheckBox chkEtiquetaCelda;
    private javax.swing.JCheckBox chkEtiquetaFechaHora;
    private javax.swing.JCheckBox chkEtiquetaOrden;
    private javax.swing.JCheckBox chkExtendedData;
    private javax.swing.JCheckBox chkLineaAzimut;
    private javax.swing.JCheckBox chkLeyendaAbonados;
    private javax.swing.JComboBox<String> cmbAlcance;
    private javax.swing.JComboBox<String> cmbColorFijo;
    private javax.swing.JComboBox<String> cmbDetalle;
    private javax.swing.JComboBox<String> cmbEstructura;
    private javax.swing.JComboBox<String> cmbModoColor;
    private javax.swing.JComboBox<String> cmbNivelTemporal;
    private javax.swing.JLabel lblAlcance;
    private javax.swing.JLabel lblBloqueoForense;
    private javax.swing.JLabel lblColorFijo;
    private javax.swing.JLabel lblContexto;
    private javax.swing.JLabel lblDetalle;
    private javax.swing.JLabel lblEstructura;
    private javax.swing.JLabel lblModoColor;
    private javax.swing.JLabel lblNivelTemporal;
    private javax.swing.JLabel lblOpacidad;
    private javax.swing.JPanel panelAlcance;
    private javax.swing.JPanel panelBotones;
    private javax.swing.JPanel panelEstructura;
    private javax.swing.JPanel panelEtiquetas;
    private javax.swing.JPanel panelRepresentacion;
    private javax.swing.JPanel panelResumen;
    private javax.swing.JScrollPane scrollResumen;
    private javax.swing.JSpinner spnOpacidad;
    private javax.swing.JTabbedPane tabsConfiguracion;
    private javax.swing.JTextArea txtAyudaEstructura;
    private javax.swing.JTextArea txtResumen;
}
