/*
 * Shows a modal Swing dialog where the user picks an export scope, an export format and, for the
 * multi-tab scope, which tabs to include, and returns the choice as a
 * SolicitudExportacionUnificada. It returns null if the user cancels or closes the window. The
 * static mostrar builds the dialog and blocks on setVisible until it is disposed, then reads the
 * resultado field. Every change to either combo box or to a table checkbox runs
 * actualizarDisponibilidad. That method recomputes which controls are enabled, whether EXPORTAR is
 * allowed and the plan text, using the same compatibility check that aceptar repeats before it
 * builds the request.
 */
package Controladores;

import Modelo.FormatoExportacionMasiva;
import Modelo.SolicitudExportacionUnificada;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Ventana única de exportación. Desde aquí se elige qué parte de BELDELOR se
 * entrega y en qué formato.
 */
public class DialogoExportacionUnificada extends JDialog {

    /**
     * Private copy of the caller's tab list. Table row i is built from element i, and
     * obtenerPestanasMarcadas maps checked rows back by that same index, so this list must keep
     * the order in which rows were added.
     */
    private final List<SolicitudExportacionUnificada.Pestana> catalogoPestanas;
    /**
     * Trimmed label of the view the export was started from, or "GENERAL" when the caller passes
     * null. It appears in the context label and in the plan sentences for the current-tab,
     * selected-rows and from-active-row scopes.
     */
    private final String descripcionPestanaActual;
    /**
     * Clamped to zero or more, so a negative count from the caller behaves like zero. With zero,
     * aceptar refuses the FILAS_SELECCIONADAS scope even though EXPORTAR stays enabled for it.
     */
    private final int filasSeleccionadas;
    /**
     * Only changes the AREA_CARGA plan sentence and aceptar's final check. It never disables
     * EXPORTAR, so the user sees a warning on click instead.
     */
    private final boolean areaCargaDisponible;
    /**
     * Stays null unless aceptar passes every check. Cancel, the window close box and any rejected
     * click all leave it null, which is what mostrar hands back.
     */
    private SolicitudExportacionUnificada resultado;

    /**
     * Blocks the caller until the dialog closes and returns the built request, or null. The owner,
     * size and position are settled here before the dialog becomes visible.
     */
    public static SolicitudExportacionUnificada mostrar(Component padre,
            FormatoExportacionMasiva formatoInicial,
            SolicitudExportacionUnificada.Alcance alcanceInicial,
            List<SolicitudExportacionUnificada.Pestana> pestanas,
            String descripcionPestanaActual,
            int filasSeleccionadas,
            boolean areaCargaDisponible) {
        // Only a Frame ancestor becomes the owner. A null padre, or a parent that is inside a
        // dialog rather than a frame, gives an ownerless modal dialog.
        Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        Frame owner = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoExportacionUnificada dialogo = new DialogoExportacionUnificada(
                owner,
                formatoInicial,
                alcanceInicial,
                pestanas,
                descripcionPestanaActual,
                filasSeleccionadas,
                areaCargaDisponible);
        // With a null padre, Swing centres the dialog on the screen.
        dialogo.setLocationRelativeTo(padre);
        // The dialog is modal, so this call does not return until dispose runs in aceptar, in the
        // cancel handler or through the close box. Only then does the next line read resultado.
        dialogo.setVisible(true);
        return dialogo.resultado;
    }

    public DialogoExportacionUnificada(Frame parent,
            FormatoExportacionMasiva formatoInicial,
            SolicitudExportacionUnificada.Alcance alcanceInicial,
            List<SolicitudExportacionUnificada.Pestana> pestanas,
            String descripcionPestanaActual,
            int filasSeleccionadas,
            boolean areaCargaDisponible) {
        // The true flag makes the dialog modal, which mostrar relies on to block until a decision
        // is made.
        super(parent, true);
        // Copying means later changes to the caller's list cannot shift the row-to-tab mapping
        // used when the checked tabs are collected.
        this.catalogoPestanas = pestanas == null
                ? new ArrayList<SolicitudExportacionUnificada.Pestana>()
                : new ArrayList<SolicitudExportacionUnificada.Pestana>(pestanas);
        this.descripcionPestanaActual = descripcionPestanaActual == null ? "GENERAL" : descripcionPestanaActual.trim();
        this.filasSeleccionadas = Math.max(0, filasSeleccionadas);
        this.areaCargaDisponible = areaCargaDisponible;
        this.resultado = null;
        // initComponents must run first because every later step and every listener touches
        // components it creates. While cargarAlcances adds the first scope, the combo auto-selects
        // it and fires its listener. At that point cmbFormato is still empty, so obtenerFormato
        // falls back to XLSX during that early pass.
        initComponents();
        cargarAlcances();
        cargarFormatos();
        cargarPestanas();
        // Setting the item fires the scope listener and recomputes the dialog state. A null
        // initial scope means GENERAL_COMPLETO.
        cmbAlcance.setSelectedItem(alcanceInicial == null
                ? SolicitudExportacionUnificada.Alcance.GENERAL_COMPLETO
                : alcanceInicial);
        // A null initial format means XLSX. If the chosen scope is LIBRO_BELDELOR_COMPLETO, the
        // recompute triggered here forces XLSX back anyway.
        cmbFormato.setSelectedItem(formatoInicial == null
                ? FormatoExportacionMasiva.XLSX
                : formatoInicial);
        // Both boxes start checked. aceptar copies their selected value into the request even when
        // actualizarDisponibilidad has disabled them, so a disabled box still reports true.
        chkEncabezados.setSelected(true);
        chkExtendedData.setSelected(true);
        // One explicit pass after all loading and preselection, so the label, buttons and plan
        // match the final scope and format whatever listener calls happened before.
        actualizarDisponibilidad();
    }

    /**
     * Fills the combo with every scope constant in enum declaration order. The first addItem into
     * the empty combo selects that item and fires the scope listener.
     */
    private void cargarAlcances() {
        cmbAlcance.removeAllItems();
        for (SolicitudExportacionUnificada.Alcance alcance : SolicitudExportacionUnificada.Alcance.values()) {
            cmbAlcance.addItem(alcance);
        }
    }

    /**
     * Same pattern as the scope combo. The first added format becomes selected until the
     * constructor applies the initial format.
     */
    private void cargarFormatos() {
        cmbFormato.removeAllItems();
        for (FormatoExportacionMasiva formato : FormatoExportacionMasiva.values()) {
            cmbFormato.addItem(formato);
        }
    }

    /**
     * Replaces the placeholder model from initComponents. Declaring column 0 as Boolean makes
     * JTable draw and edit it as a checkbox. Only that column is editable, so the tab name and
     * type cannot be typed over.
     */
    private void cargarPestanas() {
        DefaultTableModel modelo = new DefaultTableModel(new Object[]{"Exportar", "Pestaña / vista", "Tipo"}, 0) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 0 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }
        };
        // One row per catalog entry, all unchecked, in catalog order. An empty catalog gives an
        // empty table, and VARIAS_PESTANAS can then never pass aceptar.
        for (SolicitudExportacionUnificada.Pestana pestana : catalogoPestanas) {
            modelo.addRow(new Object[]{Boolean.FALSE, pestana.getNombre(), describirTipo(pestana)});
        }
        tablaPestanas.setModel(modelo);
        // The listener is attached after the rows are added, so loading does not trigger
        // recomputes. Afterwards every checkbox toggle, including each setValueAt from
        // seleccionarTodas, refreshes the count of marked tabs in the plan.
        modelo.addTableModelListener(e -> actualizarDisponibilidad());
        // Setting the model rebuilds the column model from its three headers. The guard only
        // applies the width tweaks when those columns exist: a narrow checkbox column and a wider
        // type column.
        if (tablaPestanas.getColumnModel().getColumnCount() >= 3) {
            tablaPestanas.getColumnModel().getColumn(0).setMaxWidth(72);
            tablaPestanas.getColumnModel().getColumn(2).setPreferredWidth(115);
        }
    }

    /**
     * Returns the display text for a tab's type. A null tab gives an empty string, ABONADO and
     * SIN_ASIGNAR get their own labels, and every other type is shown as "GENERAL".
     */
    private String describirTipo(SolicitudExportacionUnificada.Pestana pestana) {
        if (pestana == null) return "";
        switch (pestana.getTipo()) {
            case ABONADO: return "ABONADO";
            case SIN_ASIGNAR: return "SIN ASIGNAR";
            default: return "GENERAL";
        }
    }

    /**
     * Falls back to GENERAL_COMPLETO whenever the combo has no scope selected, for example while
     * it is still being filled.
     */
    private SolicitudExportacionUnificada.Alcance obtenerAlcance() {
        Object valor = cmbAlcance.getSelectedItem();
        return valor instanceof SolicitudExportacionUnificada.Alcance
                ? (SolicitudExportacionUnificada.Alcance) valor
                : SolicitudExportacionUnificada.Alcance.GENERAL_COMPLETO;
    }

    /**
     * Falls back to XLSX when the combo has no selection. This is the value used by the recompute
     * that runs while the scope combo is filled before any format exists.
     */
    private FormatoExportacionMasiva obtenerFormato() {
        Object valor = cmbFormato.getSelectedItem();
        return valor instanceof FormatoExportacionMasiva
                ? (FormatoExportacionMasiva) valor
                : FormatoExportacionMasiva.XLSX;
    }

    /**
     * Central refresh driven by both combo listeners, the table model listener, seleccionarTodas
     * and the constructor. It derives everything from the current scope and format, so calling it
     * any number of times gives the same state.
     */
    private void actualizarDisponibilidad() {
        SolicitudExportacionUnificada.Alcance alcance = obtenerAlcance();
        FormatoExportacionMasiva formato = obtenerFormato();
        // The tab table and its two bulk buttons are usable only for VARIAS_PESTANAS. Checks made
        // earlier stay in the model while the table is disabled, and aceptar still sends them for
        // any scope.
        boolean seleccionMultiple = alcance == SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS;
        tablaPestanas.setEnabled(seleccionMultiple);
        btnSeleccionarTodas.setEnabled(seleccionMultiple);
        btnDeseleccionarTodas.setEnabled(seleccionMultiple);

        boolean libro = alcance == SolicitudExportacionUnificada.Alcance.LIBRO_BELDELOR_COMPLETO;
        // A full BELDELOR book only exists as XLSX, so any other format is overridden.
        // setSelectedItem fires the cmbFormato listener and re-enters this method. The local
        // variable is also updated so the rest of this pass works with XLSX and not the stale
        // value.
        if (libro && formato != FormatoExportacionMasiva.XLSX) {
            cmbFormato.setSelectedItem(FormatoExportacionMasiva.XLSX);
            formato = FormatoExportacionMasiva.XLSX;
        }
        // The format combo is locked while the full-book scope is active. Switching to another
        // scope unlocks it, but the format stays XLSX.
        cmbFormato.setEnabled(!libro);

        // Headers apply only to these four tabular formats and never to the full book. For
        // example, with XLS and GENERAL_COMPLETO the box is enabled, while with KMZ_OPTIMIZADO it
        // is greyed out but keeps its checked state.
        boolean formatoTexto = formato == FormatoExportacionMasiva.XLSX
                || formato == FormatoExportacionMasiva.XLS
                || formato == FormatoExportacionMasiva.CSV
                || formato == FormatoExportacionMasiva.TXT;
        chkEncabezados.setEnabled(formatoTexto && !libro);

        // The extended-data option is offered only for the two KMZ formats. This does not depend
        // on the scope.
        boolean kmz = formato == FormatoExportacionMasiva.KMZ_OPTIMIZADO
                || formato == FormatoExportacionMasiva.KMZ_EVENTO_POR_EVENTO;
        chkExtendedData.setEnabled(kmz);

        // The context line is rebuilt on every pass. For example, a description of ABONADOS with 3
        // rows gives "Pestaña actual: ABONADOS   |   Filas seleccionadas: 3".
        lblContexto.setText("Pestaña actual: " + descripcionPestanaActual
                + "   |   Filas seleccionadas: " + filasSeleccionadas);

        // The same check is repeated in aceptar. Here it only decides whether EXPORTAR is
        // clickable and which plan text is shown.
        boolean compatible = esCombinacionCompatible(alcance, formato);
        btnExportar.setEnabled(compatible);
        txtPlan.setText(construirPlan(alcance, formato, compatible));
        // Moving the caret to the start keeps the plan scrolled to its first line after each
        // rewrite.
        txtPlan.setCaretPosition(0);
    }

    /**
     * This is the compatibility matrix that gates EXPORTAR. LIBRO_BELDELOR_COMPLETO accepts only
     * XLSX. AREA_CARGA and both map scopes accept only KMZ_EVENTO_POR_EVENTO. Row-based scopes
     * accept XLSX or KMZ_EVENTO_POR_EVENTO. Tab scopes reject only KMZ_OPTIMIZADO.
     * GENERAL_COMPLETO accepts every format. For example, MAPA_VISIBLES + XLSX gives false, and
     * FILAS_SELECCIONADAS + KMZ_OPTIMIZADO gives false.
     */
    private boolean esCombinacionCompatible(SolicitudExportacionUnificada.Alcance alcance,
            FormatoExportacionMasiva formato) {
        if (alcance == SolicitudExportacionUnificada.Alcance.LIBRO_BELDELOR_COMPLETO) {
            return formato == FormatoExportacionMasiva.XLSX;
        }
        if (alcance == SolicitudExportacionUnificada.Alcance.AREA_CARGA
                || alcance == SolicitudExportacionUnificada.Alcance.MAPA_VISIBLES
                || alcance == SolicitudExportacionUnificada.Alcance.MAPA_SELECCION) {
            return formato == FormatoExportacionMasiva.KMZ_EVENTO_POR_EVENTO;
        }
        if (alcance == SolicitudExportacionUnificada.Alcance.FILAS_SELECCIONADAS
                || alcance == SolicitudExportacionUnificada.Alcance.DESDE_FILA_ACTIVA) {
            return formato == FormatoExportacionMasiva.XLSX
                    || formato == FormatoExportacionMasiva.KMZ_EVENTO_POR_EVENTO;
        }
        if ((alcance == SolicitudExportacionUnificada.Alcance.PESTANA_ACTUAL
                || alcance == SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS)
                && formato == FormatoExportacionMasiva.KMZ_OPTIMIZADO) {
            return false;
        }
        // Any scope not handled above, GENERAL_COMPLETO included, and any format that reaches this
        // point are accepted. For example, PESTANA_ACTUAL with CSV falls through to true.
        return true;
    }

    /**
     * Builds the plan text: one scope sentence, then a format sentence for the two KMZ formats.
     * For example, VARIAS_PESTANAS with KMZ_EVENTO_POR_EVENTO and two checked rows gives the
     * selection sentence with "Marcadas actualmente: 2.", the merge sentence, and the
     * event-by-event KMZ note.
     */
    private String construirPlan(SolicitudExportacionUnificada.Alcance alcance,
            FormatoExportacionMasiva formato,
            boolean compatible) {
        // An incompatible pair replaces the whole plan with one instruction, so no scope or format
        // detail is shown.
        if (!compatible) {
            return "La combinación elegida no es compatible. Cambie el formato o el alcance para habilitar EXPORTAR.";
        }
        StringBuilder sb = new StringBuilder();
        switch (alcance) {
            case LIBRO_BELDELOR_COMPLETO:
                sb.append("Libro BELDELOR nativo: GENERAL, ABONADOS, pestañas de abonados, SIN ASIGNAR, aliases, colores, relaciones y metadatos. Se conserva el round-trip y la trazabilidad. Formato: XLSX.");
                break;
            case GENERAL_COMPLETO:
                sb.append("Se exportará GENERAL completo directamente desde la Base de Datos, sin usar JTable como staging. ");
                sb.append("BELDELOR dividirá el archivo automáticamente cuando el formato lo requiera.");
                break;
            case PESTANA_ACTUAL:
                // The current-tab sentence gets a format-specific tail. XLSX and the KMZ formats
                // have their own wording, and any other format gets the database export sentence.
                sb.append("Se exportará completa la vista actual: ").append(descripcionPestanaActual).append(". ");
                if (formato == FormatoExportacionMasiva.XLSX) {
                    sb.append("XLSX conserva el contexto de la pestaña.");
                } else if (esKmz(formato)) {
                    sb.append("KMZ mantiene el contexto cartográfico de esa vista.");
                } else {
                    sb.append("Se generará una exportación de datos de esa pestaña directamente desde la Base de Datos.");
                }
                break;
            case VARIAS_PESTANAS:
                // Counts the checked rows at this moment. Because every toggle triggers a
                // recompute, the number follows the user's clicks.
                int elegidas = obtenerPestanasMarcadas().size();
                sb.append("Seleccione una o varias vistas en la tabla. Marcadas actualmente: ").append(elegidas).append(". ");
                if (formato == FormatoExportacionMasiva.XLSX) {
                    sb.append("Se generará un XLSX de datos con exactamente las hojas seleccionadas. Para conservar relaciones, aliases, colores y round-trip use 'Libro BELDELOR completo'.");
                } else if (formato == FormatoExportacionMasiva.XLS) {
                    sb.append("XLS respeta 65.535 eventos útiles por parte; se dividirá automáticamente cuando corresponda.");
                } else if (formato == FormatoExportacionMasiva.CSV || formato == FormatoExportacionMasiva.TXT) {
                    sb.append("Una sola pestaña produce un archivo; varias pestañas se entregan dentro de un ZIP.");
                } else {
                    sb.append("Todas las vistas elegidas se integrarán en la exportación KMZ sin duplicar eventos innecesariamente.");
                }
                break;
            case FILAS_SELECCIONADAS:
                sb.append("Se exportarán exactamente las ").append(filasSeleccionadas).append(" filas seleccionadas de ")
                        .append(descripcionPestanaActual).append('.');
                break;
            case DESDE_FILA_ACTIVA:
                sb.append("Se exportará desde la fila activa de ").append(descripcionPestanaActual)
                        .append(" hasta el final de esa vista.");
                break;
            case AREA_CARGA:
                // Only the wording depends on whether Área de Carga holds a record. The actual
                // refusal happens in aceptar.
                sb.append(areaCargaDisponible
                        ? "Se exportará el registro actualmente preparado en Área de Carga."
                        : "Área de Carga no contiene un registro exportable en este momento.");
                break;
            case MAPA_VISIBLES:
                sb.append("Se exportarán únicamente los elementos actualmente visibles del Mapa.");
                break;
            case MAPA_SELECCION:
                sb.append("Se exportará únicamente la selección actual del Mapa.");
                break;
            // A scope without a case adds no sentence, so the plan may hold only the KMZ note or
            // be empty.
            default:
                break;
        }
        // The format note is appended after any scope sentence, with a leading space, and is never
        // the only cause of an incompatible message.
        if (formato == FormatoExportacionMasiva.KMZ_OPTIMIZADO) {
            sb.append(" KMZ optimizado deduplica por huella técnica.");
        } else if (formato == FormatoExportacionMasiva.KMZ_EVENTO_POR_EVENTO) {
            sb.append(" KMZ evento por evento conserva cada evento y puede particionarse si el volumen es elevado.");
        }
        return sb.toString();
    }

    /**
     * True for either KMZ variant. It is used only by the current-tab plan sentence.
     */
    private boolean esKmz(FormatoExportacionMasiva formato) {
        return formato == FormatoExportacionMasiva.KMZ_OPTIMIZADO
                || formato == FormatoExportacionMasiva.KMZ_EVENTO_POR_EVENTO;
    }

    /**
     * Walks rows up to the smaller of the row count and catalog size, so a mismatch cannot index
     * past either. It pairs row i with catalog entry i. Boolean.TRUE.equals treats a null or
     * non-Boolean cell as unchecked.
     */
    private List<SolicitudExportacionUnificada.Pestana> obtenerPestanasMarcadas() {
        List<SolicitudExportacionUnificada.Pestana> seleccionadas = new ArrayList<SolicitudExportacionUnificada.Pestana>();
        for (int i = 0; i < tablaPestanas.getRowCount() && i < catalogoPestanas.size(); i++) {
            Object valor = tablaPestanas.getValueAt(i, 0);
            if (Boolean.TRUE.equals(valor)) {
                seleccionadas.add(catalogoPestanas.get(i));
            }
        }
        return seleccionadas;
    }

    /**
     * Each setValueAt fires the table model listener, so the plan is recomputed once per row and
     * then once more here. With an empty table, the final call still refreshes the state.
     */
    private void seleccionarTodas(boolean seleccionar) {
        for (int i = 0; i < tablaPestanas.getRowCount(); i++) {
            tablaPestanas.setValueAt(seleccionar, i, 0);
        }
        actualizarDisponibilidad();
    }

    /**
     * Checks run in order: compatibility first, which returns silently, then the tab, row and Área
     * de Carga checks, which each show a warning. Any failure leaves the dialog open and resultado
     * unchanged.
     */
    private void aceptar() {
        SolicitudExportacionUnificada.Alcance alcance = obtenerAlcance();
        FormatoExportacionMasiva formato = obtenerFormato();
        if (!esCombinacionCompatible(alcance, formato)) {
            return;
        }
        // A multi-tab export with no checked rows is stopped here. The button cannot be disabled
        // for this case, because the compatibility check does not look at the table.
        if (alcance == SolicitudExportacionUnificada.Alcance.VARIAS_PESTANAS
                && obtenerPestanasMarcadas().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione al menos una pestaña/vista para exportar.",
                    "BELDELOR - Exportar", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Because the field was clamped, this catches both a zero count and a negative count from
        // the caller.
        if (alcance == SolicitudExportacionUnificada.Alcance.FILAS_SELECCIONADAS && filasSeleccionadas <= 0) {
            JOptionPane.showMessageDialog(this,
                    "No hay filas seleccionadas en la pestaña actual.",
                    "BELDELOR - Exportar", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (alcance == SolicitudExportacionUnificada.Alcance.AREA_CARGA && !areaCargaDisponible) {
            JOptionPane.showMessageDialog(this,
                    "Área de Carga no contiene un registro exportable.",
                    "BELDELOR - Exportar", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The request takes the checked tabs and both checkbox states for every scope, not just
        // VARIAS_PESTANAS. Consumers decide which fields apply to the chosen scope.
        SolicitudExportacionUnificada solicitud = new SolicitudExportacionUnificada();
        solicitud.setAlcance(alcance);
        solicitud.setFormato(formato);
        solicitud.setPestanas(obtenerPestanasMarcadas());
        solicitud.setIncluirEncabezados(chkEncabezados.isSelected());
        solicitud.setIncluirExtendedData(chkExtendedData.isSelected());
        // Assigned before dispose, so the blocked setVisible in mostrar returns with the request
        // already stored.
        resultado = solicitud;
        dispose();
    }

    /** This method is called from within the constructor to initialize the form. */
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        // Every component is created before any property, listener or layout is set, which lets
        // the listeners below refer to any of them.
        panelAlcance = new JPanel();
        lblAlcance = new JLabel();
        cmbAlcance = new JComboBox<>();
        lblContexto = new JLabel();
        panelPestanas = new JPanel();
        scrollPestanas = new JScrollPane();
        tablaPestanas = new JTable();
        btnSeleccionarTodas = new JButton();
        btnDeseleccionarTodas = new JButton();
        panelFormato = new JPanel();
        lblFormato = new JLabel();
        cmbFormato = new JComboBox<>();
        chkEncabezados = new JCheckBox();
        chkExtendedData = new JCheckBox();
        panelPlan = new JPanel();
        scrollPlan = new JScrollPane();
        txtPlan = new JTextArea();
        panelBotones = new JPanel();
        btnExportar = new JButton();
        btnCancelar = new JButton();

        // Closing with the window control disposes without touching resultado, so it stays null
        // and the call behaves like CANCELAR.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Exportar");
        setModal(true);
        setResizable(true);

        panelAlcance.setBorder(BorderFactory.createTitledBorder("QUÉ EXPORTAR"));

        lblAlcance.setText("Alcance:");

        // Any change of scope reruns the full availability and plan recompute.
        cmbAlcance.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbAlcanceActionPerformed(evt);
            }
        });

        // Placeholder text that the first actualizarDisponibilidad pass overwrites with the real
        // tab and row count.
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

        panelPestanas.setBorder(BorderFactory.createTitledBorder("PESTAÑAS / VISTAS"));

        // Empty model with the final headers so the layout can be computed. cargarPestanas swaps
        // in the typed, checkbox-capable model afterwards, which is also why column widths are set
        // there.
        tablaPestanas.setModel(new DefaultTableModel(
            new Object[][]{},
            new String[]{"Exportar", "Pestaña / vista", "Tipo"}
        ));
        scrollPestanas.setViewportView(tablaPestanas);

        // The same 165-pixel height is fixed in the vertical group below, so the table area does
        // not grow when the dialog is resized vertically.
        scrollPestanas.setPreferredSize(new Dimension(620, 165));

        btnSeleccionarTodas.setText("SELECCIONAR TODAS");
        btnSeleccionarTodas.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSeleccionarTodasActionPerformed(evt);
            }
        });

        btnDeseleccionarTodas.setText("DESELECCIONAR TODAS");
        btnDeseleccionarTodas.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeseleccionarTodasActionPerformed(evt);
            }
        });

        GroupLayout panelPestanasLayout = new GroupLayout(panelPestanas);
        panelPestanas.setLayout(panelPestanasLayout);
        panelPestanasLayout.setHorizontalGroup(
            panelPestanasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPestanasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelPestanasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scrollPestanas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
                .addComponent(scrollPestanas, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelPestanasLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSeleccionarTodas)
                    .addComponent(btnDeseleccionarTodas))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelFormato.setBorder(BorderFactory.createTitledBorder("FORMATO Y OPCIONES"));

        lblFormato.setText("Formato:");

        // Runs the same full recompute as the scope combo. The recompute can select XLSX itself,
        // which brings control back here once more.
        cmbFormato.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbFormatoActionPerformed(evt);
            }
        });

        chkEncabezados.setText("Incluir encabezados");

        chkExtendedData.setText("KMZ: incluir datos extendidos");

        GroupLayout panelFormatoLayout = new GroupLayout(panelFormato);
        panelFormato.setLayout(panelFormatoLayout);
        panelFormatoLayout.setHorizontalGroup(
            panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormatoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(panelFormatoLayout.createSequentialGroup()
                        .addComponent(lblFormato)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cmbFormato, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(panelFormatoLayout.createSequentialGroup()
                        .addComponent(chkEncabezados)
                        .addGap(24, 24, 24)
                        .addComponent(chkExtendedData)
                        .addGap(0, 0, Short.MAX_VALUE)))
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
                .addGroup(panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(chkEncabezados)
                    .addComponent(chkExtendedData))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelPlan.setBorder(BorderFactory.createTitledBorder("PLAN DE EXPORTACIÓN"));

        // Read-only, with word wrapping, so long plan sentences break between words instead of
        // needing horizontal scrolling.
        txtPlan.setEditable(false);
        txtPlan.setColumns(20);
        txtPlan.setLineWrap(true);
        txtPlan.setRows(5);
        txtPlan.setWrapStyleWord(true);
        scrollPlan.setViewportView(txtPlan);

        // Matches the 105-pixel height fixed in the plan panel's vertical group.
        scrollPlan.setPreferredSize(new Dimension(620, 105));

        GroupLayout panelPlanLayout = new GroupLayout(panelPlan);
        panelPlan.setLayout(panelPlanLayout);
        panelPlanLayout.setHorizontalGroup(
            panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPlanLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPlan, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
        btnExportar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportarActionPerformed(evt);
            }
        });

        btnCancelar.setText("CANCELAR");
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        GroupLayout panelBotonesLayout = new GroupLayout(panelBotones);
        panelBotones.setLayout(panelBotonesLayout);
        panelBotonesLayout.setHorizontalGroup(
            panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, panelBotonesLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnExportar, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE))
        );
        panelBotonesLayout.setVerticalGroup(
            panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnExportar, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
        );

        // The five panels are stacked top to bottom at their preferred heights. Extra vertical
        // space goes to the trailing gap, while horizontal space stretches every panel.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelAlcance, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
                .addComponent(panelPestanas, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelFormato, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelPlan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelBotones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to its preferred layout before the constructor continues loading data
        // and before mostrar positions it.
        pack();
    }// </editor-fold>                        

    /**
     * Scope changes, including those fired by addItem and setSelectedItem during construction, all
     * go through the shared recompute.
     */
    private void cmbAlcanceActionPerformed(ActionEvent evt) {                                           
        actualizarDisponibilidad();
    }                                          

    /**
     * Also reached from inside actualizarDisponibilidad when the full-book scope forces XLSX.
     */
    private void cmbFormatoActionPerformed(ActionEvent evt) {                                           
        actualizarDisponibilidad();
    }                                          

    /**
     * Checks every row and refreshes the marked count. The button is enabled only for the
     * multi-tab scope.
     */
    private void btnSeleccionarTodasActionPerformed(ActionEvent evt) {                                                    
        seleccionarTodas(true);
    }                                                   

    /**
     * Clears every row. After this, aceptar rejects VARIAS_PESTANAS until at least one row is
     * checked again.
     */
    private void btnDeseleccionarTodasActionPerformed(ActionEvent evt) {                                                      
        seleccionarTodas(false);
    }                                                     

    /**
     * Delegates to aceptar, which either closes the dialog with a request or keeps it open after a
     * warning or a silent rejection.
     */
    private void btnExportarActionPerformed(ActionEvent evt) {                                            
        aceptar();
    }                                           

    /**
     * Explicitly clears any result before closing, so mostrar returns null after a cancel.
     */
    private void btnCancelarActionPerformed(ActionEvent evt) {                                            
        resultado = null;
        dispose();
    }                                           

    // Variables declaration - do not modify                     
    private JButton btnCancelar;
    private JButton btnDeseleccionarTodas;
    private JButton btnExportar;
    private JButton btnSeleccionarTodas;
    private JCheckBox chkEncabezados;
    private JCheckBox chkExtendedData;
    /**
     * Typed by the scope enum. obtenerAlcance still checks the runtime type because
     * getSelectedItem returns Object and can be null.
     */
    private JComboBox<SolicitudExportacionUnificada.Alcance> cmbAlcance;
    private JComboBox<FormatoExportacionMasiva> cmbFormato;
    private JLabel lblAlcance;
    private JLabel lblContexto;
    private JLabel lblFormato;
    private JPanel panelAlcance;
    private JPanel panelBotones;
    private JPanel panelFormato;
    private JPanel panelPestanas;
    private JPanel panelPlan;
    private JScrollPane scrollPestanas;
    private JScrollPane scrollPlan;
    private JTable tablaPestanas;
    private JTextArea txtPlan;
    // End of variables declaration                   
}
