/*
 * Shows a modal Swing dialog where the user picks what to export, the output format and whether to
 * include headers. The choice is handed back as a SolicitudExportacionUnificada. The export can be
 * the whole book, GENERAL, the current tab, the marked rows or a chosen set of tabs. Callers go
 * through mostrar, which builds the dialog, blocks until it closes and returns the request, or
 * null when the user cancels or closes the window. The constructor loads the scope options, the
 * row references and the tab catalogue into the widgets, and every later scope or format change
 * runs actualizarDisponibilidad, which enables or locks controls and rewrites the summary. Both
 * combo boxes work by index, so the option order and the switches that map indices to enum values
 * must stay in step.
 */
package Controladores;

import Modelo.FormatoExportacionMasiva;
import Modelo.SolicitudExportacionUnificada;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Diálogo unificado de exportación de BELDELOR. El usuario decide qué exporta
 * (libro, GENERAL, vistas, pestaña actual o filas marcadas) y en qué formato lo entrega.
 */
public class DialogoExportacionTabla extends JDialog {

    /**
     * Copy of the caller's tab list. Row i of tablaPestanas is built from element i, and
     * obtenerPestanasMarcadas relies on that to map ticked rows back to tabs.
     */
    private final List<SolicitudExportacionUnificada.Pestana> catalogoPestanas;
    /**
     * Name of the tab shown as context and used in the summary texts. A null or blank value
     * becomes "GENERAL".
     */
    private final String descripcionPestanaActual;
    /**
     * Row references after normalization: trimmed, with any leading "Ord." removed and blanks
     * dropped. This list is empty, never null, even when the caller passed null.
     */
    private final List<String> ordenesFilasSeleccionadas;
    /**
     * Tells a caller that passed no list (null) apart from one that passed an empty list. With
     * null, the rows are left to be resolved from the active table and exporting marked rows is
     * allowed. With an empty list, that export is refused in aceptar.
     */
    private final boolean referenciasFilasSeleccionadasInformadas;

    /**
     * Request handed back by mostrar. It stays null unless aceptar completes, so cancelling or
     * closing the window yields null.
     */
    private SolicitudExportacionUnificada resultado;

    /**
     * Entry point without row references. It passes null, so the dialog treats the marked rows as
     * resolved later from the active table rather than as an empty selection.
     */
    public static SolicitudExportacionUnificada mostrar(Component padre,
            SolicitudExportacionUnificada.Alcance alcanceInicial,
            List<SolicitudExportacionUnificada.Pestana> pestanas,
            String descripcionPestanaActual) {
        return mostrar(padre, alcanceInicial, pestanas, descripcionPestanaActual, null);
    }

    /**
     * Because the dialog is modal, setVisible(true) blocks until it is disposed, and only then is
     * resultado read. Example: the user picks GENERAL and CSV and presses EXPORTAR; aceptar stores
     * the request and disposes, and this method returns it. Pressing CANCELAR returns null
     * instead.
     */
    public static SolicitudExportacionUnificada mostrar(Component padre,
            SolicitudExportacionUnificada.Alcance alcanceInicial,
            List<SolicitudExportacionUnificada.Pestana> pestanas,
            String descripcionPestanaActual,
            List<String> ordenesFilasSeleccionadas) {
        // Only a Frame becomes the owner. When padre sits inside a JDialog or has no window, the
        // dialog gets a null owner, yet it is still placed relative to padre.
        Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        Frame owner = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoExportacionTabla dialogo = new DialogoExportacionTabla(
                owner, alcanceInicial, pestanas, descripcionPestanaActual, ordenesFilasSeleccionadas);
        // With a null padre, setLocationRelativeTo centers the dialog on the screen.
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
        return dialogo.resultado;
    }

    /**
     * Public constructor for code that builds the dialog itself. It supplies no row references, so
     * it behaves like the four-argument mostrar.
     */
    public DialogoExportacionTabla(Frame parent,
            SolicitudExportacionUnificada.Alcance alcanceInicial,
            List<SolicitudExportacionUnificada.Pestana> pestanas,
            String descripcionPestanaActual) {
        this(parent, alcanceInicial, pestanas, descripcionPestanaActual, null);
    }

    private DialogoExportacionTabla(Frame parent,
            SolicitudExportacionUnificada.Alcance alcanceInicial,
            List<SolicitudExportacionUnificada.Pestana> pestanas,
            String descripcionPestanaActual,
            List<String> ordenesFilasSeleccionadas) {
        // The true flag makes the dialog modal, which is what lets setVisible block inside
        // mostrar.
        super(parent, true);
        // Copying the list keeps later changes by the caller from shifting the row-to-tab mapping
        // used when reading ticked rows.
        this.catalogoPestanas = pestanas == null ? new ArrayList<SolicitudExportacionUnificada.Pestana>()
                : new ArrayList<SolicitudExportacionUnificada.Pestana>(pestanas);
        this.descripcionPestanaActual = descripcionPestanaActual == null || descripcionPestanaActual.trim().isEmpty()
                ? "GENERAL" : descripcionPestanaActual.trim();
        // Recorded before the list is normalized, because normalization turns null into an empty
        // list and the distinction would otherwise be lost.
        this.referenciasFilasSeleccionadasInformadas = ordenesFilasSeleccionadas != null;
        this.ordenesFilasSeleccionadas = normalizarOrdenesFilasSeleccionadas(ordenesFilasSeleccionadas);
        this.resultado = null;

        // Order matters here. initComponents creates every widget and registers the listeners the
        // next steps use. The scope model must also be replaced before seleccionarAlcance picks an
        // index, so the index refers to crearOpcionesAlcance's order.
        initComponents();
        normalizarModeloAlcances();
        cargarFilasSeleccionadas();
        cargarPestanas();
        seleccionarAlcance(alcanceInicial);
        cmbFormato.setSelectedIndex(0); // XLSX por defecto.
        // Ticked at start; actualizarDisponibilidad ticks it again on every later scope or format
        // change.
        chkEncabezados.setSelected(true);
        // This final pass brings the enabled states, the context label and the summary in line
        // with the initial scope and format. For the whole book or marked rows, it also locks the
        // format to XLSX.
        actualizarDisponibilidad();
    }

    /**
     * The order is a contract: seleccionarAlcance and obtenerAlcance translate between positions 0
     * to 4 and Alcance values. Reordering or inserting an entry means changing both switches.
     */
    static String[] crearOpcionesAlcance() {
        return new String[] {
                "Libro BELDELOR completo",
                "GENERAL completo",
                "Pestaña actual completa",
                "Filas seleccionadas de la pestaña actual (XLSX)",
                "Una o varias pestañas"
        };
    }

    /**
     * Example: [" Ord. 15", "ord.7", null, "  ", "Ord."] gives ["15", "7"]. The prefix test
     * ignores case; duplicates and their order are kept.
     */
    private static List<String> normalizarOrdenesFilasSeleccionadas(List<String> ordenes) {
        List<String> resultado = new ArrayList<String>();
        if (ordenes == null || ordenes.isEmpty()) {
            return resultado;
        }
        for (String orden : ordenes) {
            String valor = orden == null ? "" : orden.trim();
            // regionMatches returns false for values shorter than four characters, so a short
            // value such as "Or" is kept as it is.
            if (valor.regionMatches(true, 0, "Ord.", 0, 4)) {
                valor = valor.substring(4).trim();
            }
            if (!valor.isEmpty()) {
                resultado.add(valor);
            }
        }
        return resultado;
    }

    /**
     * Replaces the model set in initComponents with the options from crearOpcionesAlcance, so the
     * list shown is the one the index switches are written against.
     */
    private void normalizarModeloAlcances() {
        cmbAlcance.setModel(new DefaultComboBoxModel<String>(crearOpcionesAlcance()));
    }

    /**
     * Handles three cases. With no list given, it shows a note that the selection comes from the
     * active table. With an empty list, it shows "Sin filas seleccionadas.". Otherwise each
     * reference is shown with the "Ord. " prefix put back. The list widget is disabled only when
     * an empty list was given.
     */
    private void cargarFilasSeleccionadas() {
        DefaultListModel<String> modelo = new DefaultListModel<String>();
        if (!referenciasFilasSeleccionadasInformadas) {
            modelo.addElement("La selección se resolverá desde la tabla activa.");
        } else if (ordenesFilasSeleccionadas.isEmpty()) {
            modelo.addElement("Sin filas seleccionadas.");
        } else {
            for (String orden : ordenesFilasSeleccionadas) {
                modelo.addElement("Ord. " + orden);
            }
        }
        listaOrdenesSeleccionadas.setModel(modelo);
        // Counts normalized references, so blanks dropped earlier are not counted. With no list
        // given, the count reads 0.
        lblCantidadFilasSeleccionadas.setText("Filas seleccionadas: " + ordenesFilasSeleccionadas.size());
        listaOrdenesSeleccionadas.setEnabled(!ordenesFilasSeleccionadas.isEmpty()
                || !referenciasFilasSeleccionadasInformadas);
    }

    /**
     * A null scope falls back to GENERAL_COMPLETO at index 1. Indices must match
     * crearOpcionesAlcance; for example, VARIAS_PESTANAS selects index 4, "Una o varias pestañas".
     */
    private void seleccionarAlcance(SolicitudExportacionUnificada.Alcance alcance) {
        SolicitudExportacionUnificada.Alcance seguro =
                alcance == null ? SolicitudExportacionUnificada.Alcance.GENERAL_COMPLETO : alcance;
        switch (seguro) {
            case LIBRO_BELDELOR_COMPLETO:
                cmbAlcance.setSelectedIndex(0);
                break;
            case PESTANA_ACTUAL:
                cmbAlcance.setSelectedIndex(2);
                break;
            case FILAS_SELECCIONADAS:
                cmbAlcance.setSelectedIndex(3);
                break;
            case VARIAS_PESTANAS:
                cmbAlcance.setSelectedIndex(4);
                break;
            case GENERAL_COMPLETO:
            default:
                cmbAlcance.setSelectedIndex(1);
                break;
        }
    }

    /**
     * Inverse of seleccionarAlcance. Any index outside 0 to 4, such as -1 when nothing is
     * selected, gives GENERAL_COMPLETO. So this never returns null, and construirPlan can switch
     * on the result.
     */
    private SolicitudExportacionUnificada.Alcance obtenerAlcance() {
        switch (cmbAlcance.getSelectedIndex()) {
            case 0:
                return SolicitudExportacionUnificada.Alcance.LIBRO_BELDELOR_COMPLETO;
            case 2:
                return SolicitudExportacionUnificada.Alcance.PESTANA_ACTUAL;
            case 3:
                return SolicitudExportacionUnificada.Alcance.FILAS_SELECCIONADAS;
            case 4:
                return SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS;
            case 1:
            default:
                return SolicitudExportacionUnificada.Alcance.GENERAL_COMPLETO;
        }
    }

    /**
     * Indices follow the item order of cmbFormato's model in initComponents: 0 XLSX, 1 XLS, 2 CSV,
     * 3 TXT. Any other index falls back to XLSX.
     */
    private FormatoExportacionMasiva obtenerFormato() {
        switch (cmbFormato.getSelectedIndex()) {
            case 1:
                return FormatoExportacionMasiva.XLS;
            case 2:
                return FormatoExportacionMasiva.CSV;
            case 3:
                return FormatoExportacionMasiva.TXT;
            case 0:
            default:
                return FormatoExportacionMasiva.XLSX;
        }
    }

    /**
     * Builds a fresh table model with one unticked row per catalogue entry, in catalogue order.
     * Column 0 is typed Boolean, so JTable draws a checkbox there. It is also the only editable
     * column, so names and types cannot be changed in the table.
     */
    private void cargarPestanas() {
        DefaultTableModel modelo = new DefaultTableModel(
                new Object[] { "Exportar", "Pestaña / vista", "Tipo" }, 0) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 0 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }
        };
        for (SolicitudExportacionUnificada.Pestana pestana : catalogoPestanas) {
            modelo.addRow(new Object[] { Boolean.FALSE, pestana.getNombre(), describirTipo(pestana) });
        }
        tablaPestanas.setModel(modelo);
        // Width settings are applied only when the column model holds all three columns.
        if (tablaPestanas.getColumnModel().getColumnCount() >= 3) {
            tablaPestanas.getColumnModel().getColumn(0).setMaxWidth(72);
            tablaPestanas.getColumnModel().getColumn(2).setPreferredWidth(115);
        }
    }

    /**
     * A null tab gives an empty string; GENERAL and any type not listed fall through to "GENERAL".
     */
    private String describirTipo(SolicitudExportacionUnificada.Pestana pestana) {
        if (pestana == null) {
            return "";
        }
        switch (pestana.getTipo()) {
            case ABONADO:
                return "ABONADO";
            case SIN_ASIGNAR:
                return "SIN ASIGNAR";
            case GENERAL:
            default:
                return "GENERAL";
        }
    }

    /**
     * Runs at construction and on each scope or format change. The tab table and its two buttons
     * are enabled only for VARIAS_PESTANAS. Ticked rows are ignored for the other scopes, because
     * aceptar reads them only for that one.
     */
    private void actualizarDisponibilidad() {
        SolicitudExportacionUnificada.Alcance alcance = obtenerAlcance();
        boolean varias = alcance == SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS;
        tablaPestanas.setEnabled(varias);
        btnSeleccionarTodas.setEnabled(varias);
        btnDeseleccionarTodas.setEnabled(varias);

        boolean libro = alcance == SolicitudExportacionUnificada.Alcance.LIBRO_BELDELOR_COMPLETO;
        boolean filasSeleccionadas = alcance == SolicitudExportacionUnificada.Alcance.FILAS_SELECCIONADAS;
        // The complete BELDELOR book and the selected-rows export are XLSX only. For these scopes
        // the format is reset to index 0 and locked, and the headers checkbox is locked on.
        boolean xlsxForzado = libro || filasSeleccionadas;
        if (xlsxForzado) {
            // Setting the index can fire the format listener, which calls this method again. Every
            // step here only sets state from the current selections, so the nested run leaves the
            // same state.
            cmbFormato.setSelectedIndex(0);
        }
        cmbFormato.setEnabled(!xlsxForzado);
        // This runs for every scope and format, so any change of either re-ticks the headers box.
        // A box the user cleared stays clear only until the next change.
        chkEncabezados.setSelected(true);
        chkEncabezados.setEnabled(!xlsxForzado);

        lblContexto.setText("Pestaña actual: " + descripcionPestanaActual);
        lblCantidadFilasSeleccionadas.setText("Filas seleccionadas: " + ordenesFilasSeleccionadas.size());
        // The format is read after the possible reset above, so the summary names the format that
        // will actually be exported.
        txtPlan.setText(construirPlan(alcance, obtenerFormato()));
        // Moves the caret to the start so the text area shows the top of the new summary.
        txtPlan.setCaretPosition(0);
    }

    /**
     * Only the current-tab and GENERAL texts include the format label. The book and marked-row
     * texts name XLSX outright because those scopes lock it. The marked-row text reports the count
     * of normalized references, which is 0 when no list was given.
     */
    private String construirPlan(SolicitudExportacionUnificada.Alcance alcance, FormatoExportacionMasiva formato) {
        switch (alcance) {
            case LIBRO_BELDELOR_COMPLETO:
                return "LIBRO BELDELOR COMPLETO\n\n"
                        + "Genera el libro nativo XLSX de BELDELOR con GENERAL, abonados, SIN ASIGNAR, "
                        + "relaciones, aliases, colores y metadatos. Es la opción destinada al round-trip "
                        + "entre instalaciones BELDELOR.";
            case PESTANA_ACTUAL:
                return "PESTAÑA ACTUAL\n\n"
                        + "Se exportará completa la vista '" + descripcionPestanaActual
                        + "' en formato " + formato.getEtiqueta() + ". La fuente de datos es la Base de Datos.";
            case FILAS_SELECCIONADAS:
                return "FILAS SELECCIONADAS - XLSX\n\n"
                        + "Se exportarán exclusivamente las filas actualmente marcadas en la vista '"
                        + descripcionPestanaActual + "'. Filas marcadas al abrir el diálogo: "
                        + ordenesFilasSeleccionadas.size()
                        + ". BELDELOR conserva id_evento como identidad persistente y vuelve a resolver los "
                        + "registros desde la Base de Datos; la lista de Ord. es sólo una referencia visual "
                        + "de localización.";
            case VARIAS_PESTANAS:
                return "UNA O VARIAS PESTAÑAS\n\n"
                        + "Seleccione debajo las vistas a incluir. XLSX las incorpora como hojas del mismo "
                        + "libro cuando es posible; XLS, CSV y TXT se dividen automáticamente cuando el "
                        + "formato lo requiere.";
            case GENERAL_COMPLETO:
            default:
                return "GENERAL COMPLETO\n\n"
                        + "Se exportará todo GENERAL en formato " + formato.getEtiqueta()
                        + ". Para grandes volúmenes BELDELOR lee directamente la Base de Datos Local y "
                        + "divide automáticamente la salida cuando se alcanzan los límites físicos del formato.";
        }
    }

    private List<SolicitudExportacionUnificada.Pestana> obtenerPestanasMarcadas() {
        List<SolicitudExportacionUnificada.Pestana> seleccionadas =
                new ArrayList<SolicitudExportacionUnificada.Pestana>();
        // Row i maps to catalogue entry i because cargarPestanas added rows in that order. The
        // loop stops at the shorter of the two sizes. Boolean.TRUE.equals treats a null or
        // non-Boolean cell as unticked.
        for (int i = 0; i < tablaPestanas.getRowCount() && i < catalogoPestanas.size(); i++) {
            if (Boolean.TRUE.equals(tablaPestanas.getValueAt(i, 0))) {
                seleccionadas.add(catalogoPestanas.get(i));
            }
        }
        return seleccionadas;
    }

    /**
     * Writes through JTable.setValueAt, so the model's column-0 cells get Boolean values that
     * obtenerPestanasMarcadas reads. The buttons that call this are enabled only for
     * VARIAS_PESTANAS.
     */
    private void seleccionarTodas(boolean seleccionar) {
        for (int i = 0; i < tablaPestanas.getRowCount(); i++) {
            tablaPestanas.setValueAt(seleccionar, i, 0);
        }
    }

    /**
     * When a check fails, a warning is shown and the dialog stays open with resultado untouched,
     * so the user can correct the choice.
     */
    private void aceptar() {
        SolicitudExportacionUnificada.Alcance alcance = obtenerAlcance();
        // Ticked tabs are read only for VARIAS_PESTANAS. Every other scope sends an empty list,
        // never null.
        List<SolicitudExportacionUnificada.Pestana> pestanas =
                alcance == SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS
                        ? obtenerPestanasMarcadas() : new ArrayList<SolicitudExportacionUnificada.Pestana>();
        if (alcance == SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS && pestanas.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione al menos una pestaña/vista para exportar.",
                    "BELDELOR - Exportar tabla", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Refused only when the caller passed a list that ended up empty. With no list at all, the
        // export goes ahead and the rows are resolved later.
        if (alcance == SolicitudExportacionUnificada.Alcance.FILAS_SELECCIONADAS
                && referenciasFilasSeleccionadasInformadas
                && ordenesFilasSeleccionadas.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No hay filas seleccionadas en la pestaña actual.\n\n"
                            + "Seleccione una o más filas y vuelva a abrir EXPORTAR TABLA...",
                    "BELDELOR - Exportar filas seleccionadas", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The request carries the scope, format, tabs and headers flag. The row references listed
        // in the dialog are not copied into it.
        SolicitudExportacionUnificada solicitud = new SolicitudExportacionUnificada();
        solicitud.setAlcance(alcance);
        solicitud.setFormato(obtenerFormato());
        solicitud.setPestanas(pestanas);
        solicitud.setIncluirEncabezados(chkEncabezados.isSelected());
        // resultado must be set before dispose, because dispose ends the modal wait and mostrar
        // reads resultado right after.
        resultado = solicitud;
        dispose();
    }

    // ===== Diseñador NetBeans =================================================

    private void initComponents() {//GEN-BEGIN:initComponents
        // Creates and lays out the widgets and registers their listeners. Several values set here
        // are replaced by the constructor: the scope model, the context label text and the tab
        // table model.
        panelAlcance = new JPanel();
        lblAlcance = new JLabel();
        cmbAlcance = new JComboBox<>();
        lblContexto = new JLabel();
        panelFilasSeleccionadas = new JPanel();
        lblCantidadFilasSeleccionadas = new JLabel();
        scrollFilasSeleccionadas = new JScrollPane();
        listaOrdenesSeleccionadas = new JList<>();
        panelPestanas = new JPanel();
        scrollPestanas = new JScrollPane();
        tablaPestanas = new JTable();
        btnSeleccionarTodas = new JButton();
        btnDeseleccionarTodas = new JButton();
        panelFormato = new JPanel();
        lblFormato = new JLabel();
        cmbFormato = new JComboBox<>();
        chkEncabezados = new JCheckBox();
        panelPlan = new JPanel();
        scrollPlan = new JScrollPane();
        txtPlan = new JTextArea();
        panelBotones = new JPanel();
        btnExportar = new JButton();
        btnCancelar = new JButton();

        // Closing with the window button disposes the dialog without going through aceptar, so
        // resultado stays null and mostrar returns null.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Exportar tabla / datos");
        // The preferred size is fixed here, so the pack call at the end sizes the dialog to 720 by
        // 750 rather than to the content alone.
        setMinimumSize(new Dimension(690, 700));
        setPreferredSize(new Dimension(720, 750));
        setResizable(true);

        panelAlcance.setBorder(BorderFactory.createTitledBorder("QUÉ EXPORTAR"));

        lblAlcance.setText("Alcance:");

        // The constructor replaces this model through normalizarModeloAlcances. The listener added
        // next survives that swap because it belongs to the combo, not to the model.
        cmbAlcance.setModel(new DefaultComboBoxModel<>(new String[] { "Libro BELDELOR completo", "GENERAL completo", "Pestaña actual completa", "Filas seleccionadas de la pestaña actual (XLSX)", "Una o varias pestañas" }));
        cmbAlcance.addActionListener(this::cmbAlcanceActionPerformed);

        lblContexto.setText("Pestaña actual: GENERAL");

        GroupLayout panelAlcanceLayout = new GroupLayout(panelAlcance);
        panelAlcance.setLayout(panelAlcanceLayout);
        panelAlcanceLayout.setHorizontalGroup(
            panelAlcanceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelAlcanceLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelAlcanceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblContexto, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelAlcanceLayout.createSequentialGroup()
                        .addComponent(lblAlcance)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cmbAlcance, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        panelAlcanceLayout.setVerticalGroup(
            panelAlcanceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelAlcanceLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelAlcanceLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblAlcance)
                    .addComponent(cmbAlcance, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblContexto)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelFilasSeleccionadas.setBorder(BorderFactory.createTitledBorder("FILAS SELECCIONADAS EN LA PESTAÑA ACTUAL"));

        lblCantidadFilasSeleccionadas.setText("Filas seleccionadas: 0");

        listaOrdenesSeleccionadas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listaOrdenesSeleccionadas.setVisibleRowCount(4);
        scrollFilasSeleccionadas.setViewportView(listaOrdenesSeleccionadas);

        GroupLayout panelFilasSeleccionadasLayout = new GroupLayout(panelFilasSeleccionadas);
        panelFilasSeleccionadas.setLayout(panelFilasSeleccionadasLayout);
        panelFilasSeleccionadasLayout.setHorizontalGroup(
            panelFilasSeleccionadasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFilasSeleccionadasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFilasSeleccionadasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblCantidadFilasSeleccionadas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollFilasSeleccionadas))
                .addContainerGap())
        );
        panelFilasSeleccionadasLayout.setVerticalGroup(
            panelFilasSeleccionadasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFilasSeleccionadasLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblCantidadFilasSeleccionadas)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollFilasSeleccionadas, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelPestanas.setBorder(BorderFactory.createTitledBorder("PESTAÑAS / VISTAS"));

        // cargarPestanas later installs the model with the Boolean column and the edit rule.
        tablaPestanas.setModel(new DefaultTableModel(new Object [][] {}, new String [] { "Exportar", "Pestaña / vista", "Tipo" }));
        scrollPestanas.setViewportView(tablaPestanas);

        btnSeleccionarTodas.setText("SELECCIONAR TODAS");
        btnSeleccionarTodas.addActionListener(this::btnSeleccionarTodasActionPerformed);

        btnDeseleccionarTodas.setText("DESELECCIONAR TODAS");
        btnDeseleccionarTodas.addActionListener(this::btnDeseleccionarTodasActionPerformed);

        GroupLayout panelPestanasLayout = new GroupLayout(panelPestanas);
        panelPestanas.setLayout(panelPestanasLayout);
        panelPestanasLayout.setHorizontalGroup(
            panelPestanasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPestanasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelPestanasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scrollPestanas)
                    .addGroup(GroupLayout.Alignment.TRAILING, panelPestanasLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnSeleccionarTodas)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnDeseleccionarTodas)))
                .addContainerGap())
        );
        panelPestanasLayout.setVerticalGroup(
            panelPestanasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPestanasLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPestanas, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelPestanasLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSeleccionarTodas)
                    .addComponent(btnDeseleccionarTodas))
                .addContainerGap())
        );

        panelFormato.setBorder(BorderFactory.createTitledBorder("FORMATO"));

        lblFormato.setText("Formato de salida:");

        // This item order defines the indices read by obtenerFormato; reordering these strings
        // changes which format is exported.
        cmbFormato.setModel(new DefaultComboBoxModel<>(new String[] { "XLSX - Excel moderno", "XLS - Excel 97-2003", "CSV - Interoperabilidad", "TXT delimitado - Compatibilidad máxima" }));
        // The listener rebuilds the summary, whose text can include the format label.
        cmbFormato.addActionListener(this::cmbFormatoActionPerformed);

        chkEncabezados.setText("Incluir encabezados");

        GroupLayout panelFormatoLayout = new GroupLayout(panelFormato);
        panelFormato.setLayout(panelFormatoLayout);
        panelFormatoLayout.setHorizontalGroup(
            panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormatoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(chkEncabezados)
                    .addGroup(panelFormatoLayout.createSequentialGroup()
                        .addComponent(lblFormato)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cmbFormato, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        panelFormatoLayout.setVerticalGroup(
            panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormatoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFormato)
                    .addComponent(cmbFormato, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkEncabezados)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelPlan.setBorder(BorderFactory.createTitledBorder("RESUMEN"));

        // Read-only; only actualizarDisponibilidad writes this text.
        txtPlan.setEditable(false);
        txtPlan.setColumns(20);
        txtPlan.setLineWrap(true);
        txtPlan.setRows(5);
        txtPlan.setWrapStyleWord(true);
        scrollPlan.setViewportView(txtPlan);

        GroupLayout panelPlanLayout = new GroupLayout(panelPlan);
        panelPlan.setLayout(panelPlanLayout);
        panelPlanLayout.setHorizontalGroup(
            panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPlanLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPlan)
                .addContainerGap())
        );
        panelPlanLayout.setVerticalGroup(
            panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPlanLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPlan, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnExportar.setText("EXPORTAR");
        btnExportar.addActionListener(this::btnExportarActionPerformed);

        btnCancelar.setText("CANCELAR");
        btnCancelar.addActionListener(this::btnCancelarActionPerformed);

        GroupLayout panelBotonesLayout = new GroupLayout(panelBotones);
        panelBotones.setLayout(panelBotonesLayout);
        panelBotonesLayout.setHorizontalGroup(
            panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, panelBotonesLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnExportar, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
        );
        panelBotonesLayout.setVerticalGroup(
            panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnExportar, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelAlcance, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelFilasSeleccionadas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelPestanas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelFormato, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelPlan, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelBotones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelAlcance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelFilasSeleccionadas, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelPestanas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelFormato, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelPlan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelBotones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }//GEN-END:initComponents

/**
 * Any change of scope re-runs the enabling rules and rewrites the summary.
 */
private void cmbAlcanceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbAlcanceActionPerformed
    actualizarDisponibilidad();
}//GEN-LAST:event_cmbAlcanceActionPerformed

private void cmbFormatoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbFormatoActionPerformed
    actualizarDisponibilidad();
}//GEN-LAST:event_cmbFormatoActionPerformed

/**
 * Ticks every row of the tab table.
 */
private void btnSeleccionarTodasActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSeleccionarTodasActionPerformed
    seleccionarTodas(true);
}//GEN-LAST:event_btnSeleccionarTodasActionPerformed

private void btnDeseleccionarTodasActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeseleccionarTodasActionPerformed
    seleccionarTodas(false);
}//GEN-LAST:event_btnDeseleccionarTodasActionPerformed

/**
 * The button only delegates; validation, building the request and closing all happen in aceptar.
 */
private void btnExportarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportarActionPerformed
    aceptar();
}//GEN-LAST:event_btnExportarActionPerformed

private void btnCancelarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
    // Cleared explicitly so that a cancel always makes mostrar return null.
    resultado = null;
    dispose();
}//GEN-LAST:event_btnCancelarActionPerformed

   // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancelar;
    private JButton btnDeseleccionarTodas;
    private JButton btnExportar;
    private JButton btnSeleccionarTodas;
    private JCheckBox chkEncabezados;
    /**
     * Read and set by index; positions must match crearOpcionesAlcance and the switches in
     * seleccionarAlcance and obtenerAlcance.
     */
    private JComboBox<String> cmbAlcance;
    /**
     * Read by index; positions 0 to 3 map to XLSX, XLS, CSV and TXT in obtenerFormato.
     */
    private JComboBox<String> cmbFormato;
    private JLabel lblAlcance;
    private JLabel lblContexto;
    private JLabel lblFormato;
    private JLabel lblCantidadFilasSeleccionadas;
    /**
     * Display-only list of row references; its contents never reach the request.
     */
    private JList<String> listaOrdenesSeleccionadas;
    private JPanel panelAlcance;
    private JPanel panelBotones;
    private JPanel panelFormato;
    private JPanel panelFilasSeleccionadas;
    private JPanel panelPestanas;
    private JPanel panelPlan;
    private JScrollPane scrollFilasSeleccionadas;
    private JScrollPane scrollPestanas;
    private JScrollPane scrollPlan;
    /**
     * Rows mirror catalogoPestanas in order, and column 0 holds the tick state.
     */
    private JTable tablaPestanas;
    private JTextArea txtPlan;
    // End of variables declaration//GEN-END:variables
}
