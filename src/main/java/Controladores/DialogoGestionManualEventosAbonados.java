/*
 * Shows a modal Swing dialog that asks the user to choose destination subscribers for a number of
 * events, then returns those choices without saving anything. The two public entry points both go
 * through one shared builder, which differs only in title, explanatory text and whether several
 * rows may be checked. A private table model holds one row per candidate, built from the active
 * subscribers passed in plus any numbers the user types. Rows are matched through a normalized
 * key, so a typed number that already exists is selected instead of added twice. The dialog loops
 * until the selection is valid or the user cancels, and cancelling yields null.
 */
package Controladores;

import Modelo.Abonado;

import Servicios.NormalizadorNumeroAbonado;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Diálogo común para asignar eventos a uno o más abonados y para reasignarlos
 * de forma excluyente. El diálogo solo recopila destinos.
 */
public final class DialogoGestionManualEventosAbonados {

    /**
     * Only the static methods are meant to be used, so the constructor is private and the class
     * cannot be instantiated.
     */
    private DialogoGestionManualEventosAbonados() {
        super();
    }

    /**
     * Opens the dialog with multiple selection. A null excluded id leaves every active subscriber
     * listed. Returns null if the user cancels.
     */
    public static ResultadoSeleccion solicitarAsignacion(
            Component padre,
            int cantidadEventos,
            List<Abonado> abonadosActivos,
            Long idAbonadoExcluido) {
        return solicitar(
                padre,
                "Asignar eventos a abonados",
                cantidadEventos,
                abonadosActivos,
                idAbonadoExcluido,
                true,
                "Seleccione uno o varios abonados. Los eventos conservarán "
                        + "cualquier asignación que ya posean.");
    }

    /**
     * Opens the dialog with single selection and hides the origin subscriber, so the events cannot
     * be "reassigned" to the subscriber they already belong to.
     */
    public static ResultadoSeleccion solicitarReasignacion(
            Component padre,
            int cantidadEventos,
            List<Abonado> abonadosActivos,
            long idAbonadoOrigen) {
        return solicitar(
                padre,
                "Reasignar eventos",
                cantidadEventos,
                abonadosActivos,
                idAbonadoOrigen,
                false,
                "Seleccione un único abonado de destino. La relación con el abonado "
                        + "actual será retirada, pero los eventos continuarán en "
                        + "General.");
    }

    /**
     * Shared builder behind both entry points. The model, table and input fields are created once,
     * before the loop, so checks, typed aliases and added rows survive each time the dialog is
     * shown again after a validation warning.
     */
    private static ResultadoSeleccion solicitar(
            Component padre,
            String tituloVentana,
            int cantidadEventos,
            List<Abonado> abonadosActivos,
            Long idAbonadoExcluido,
            boolean seleccionMultiple,
            String explicacion) {
        ModeloDestinos modelo = new ModeloDestinos(
                abonadosActivos,
                idAbonadoExcluido,
                seleccionMultiple);
        JTable tabla = construirTabla(modelo);

        JTextField txtNumeroNuevo = new JTextField(18);
        JTextField txtAliasNuevo = new JTextField(16);
        JButton btnAgregar = new JButton("Agregar a la lista");
        // An empty number is rejected here, before the model sees it. A number the normalizer
        // cannot turn into a key comes back as an IllegalArgumentException, and its message is
        // shown as a warning. The input fields are cleared only when the row was added or
        // selected, so a rejected number stays in place for correction.
        btnAgregar.addActionListener(evento -> {
            String numero = texto(txtNumeroNuevo.getText());
            String alias = texto(txtAliasNuevo.getText());
            if (numero.isEmpty()) {
                JOptionPane.showMessageDialog(
                        padre,
                        "Debe indicar un número de abonado.",
                        "BELDELOR - Abonados",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            try {
                modelo.agregarOSeleccionarNuevo(numero, alias);
                txtNumeroNuevo.setText("");
                txtAliasNuevo.setText("");
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(
                        padre,
                        ex.getMessage(),
                        "BELDELOR - Abonados",
                        JOptionPane.WARNING_MESSAGE);
            }
        });

        JPanel encabezado = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 4, 0);
        JLabel lblTitulo = new JLabel(tituloVentana);
        lblTitulo.setFont(lblTitulo.getFont().deriveFont(Font.BOLD));
        encabezado.add(lblTitulo, gbc);
        gbc.gridy++;
        // A negative count is shown as zero. For example, -3 displays 0, while 5 displays 5.
        encabezado.add(new JLabel(
                "<html>Eventos seleccionados: <b>"
                        + Math.max(0, cantidadEventos)
                        + "</b></html>"), gbc);
        gbc.gridy++;
        // JLabel renders text starting with html as HTML, so the explanation is escaped first and
        // any angle brackets in it appear literally.
        encabezado.add(new JLabel(
                "<html>" + escaparHtml(explicacion) + "</html>"), gbc);

        JPanel nuevo = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        nuevo.setBorder(BorderFactory.createTitledBorder(
                "Crear o recuperar otro abonado"));
        nuevo.add(new JLabel("Número:"));
        nuevo.add(txtNumeroNuevo);
        nuevo.add(new JLabel("Alias opcional:"));
        nuevo.add(txtAliasNuevo);
        nuevo.add(btnAgregar);

        JScrollPane desplazamiento = new JScrollPane(tabla);
        desplazamiento.setPreferredSize(new Dimension(650, 300));

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(encabezado, BorderLayout.NORTH);
        panel.add(desplazamiento, BorderLayout.CENTER);
        panel.add(nuevo, BorderLayout.SOUTH);

        // The same panel is shown again after each validation warning. The loop ends only through
        // a return.
        while (true) {
            String[] botones = {"CONTINUAR", "CANCELAR"};
            int opcion = JOptionPane.showOptionDialog(
                    padre,
                    panel,
                    "BELDELOR - " + tituloVentana,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    botones,
                    botones[0]);
            // Commits a cell edit still in progress, such as a half-typed alias or a checkbox
            // being toggled, before the selections are read. Without this step, the last edit
            // could be missing from the result.
            detenerEdicion(tabla);
            // Any answer other than the first button returns null. This includes CANCELAR and
            // closing the window, which returns a negative option.
            if (opcion != 0) {
                return null;
            }

            List<DestinoAbonado> destinos = modelo.obtenerSeleccionados();
            if (destinos.isEmpty()) {
                JOptionPane.showMessageDialog(
                        padre,
                        seleccionMultiple
                                ? "Seleccione al menos un abonado de destino."
                                : "Seleccione el abonado de destino.",
                        "BELDELOR - Abonados",
                        JOptionPane.WARNING_MESSAGE);
                continue;
            }
            // The model already keeps at most one row checked in single mode. This check is a
            // second guard on the list that was actually collected.
            if (!seleccionMultiple && destinos.size() != 1) {
                JOptionPane.showMessageDialog(
                        padre,
                        "La reasignación admite un único abonado de destino.",
                        "BELDELOR - Abonados",
                        JOptionPane.WARNING_MESSAGE);
                continue;
            }
            return new ResultadoSeleccion(destinos);
        }
    }

    /**
     * Single-row selection only affects row highlighting, while checkboxes set which rows are
     * chosen. The automatic row sorter reorders only the view, and JTable maps view rows back to
     * model rows when editing.
     */
    private static JTable construirTabla(ModeloDestinos modelo) {
        JTable tabla = new JTable(modelo);
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabla.setRowHeight(25);
        tabla.setAutoCreateRowSorter(true);
        tabla.getTableHeader().setReorderingAllowed(false);

        // Preferred widths follow the column order of the model: Select, Number, Alias and Status.
        fijarAncho(tabla.getColumnModel().getColumn(0), 70);
        fijarAncho(tabla.getColumnModel().getColumn(1), 190);
        fijarAncho(tabla.getColumnModel().getColumn(2), 190);
        fijarAncho(tabla.getColumnModel().getColumn(3), 100);

        DefaultTableCellRenderer centrado = new DefaultTableCellRenderer();
        centrado.setHorizontalAlignment(SwingConstants.CENTER);
        // Starts at column 1 so the Boolean column keeps JTable's default checkbox renderer. A
        // plain text renderer there would show "true" or "false" instead.
        for (int columna = 1;
                columna < tabla.getColumnModel().getColumnCount();
                columna++) {
            tabla.getColumnModel().getColumn(columna).setCellRenderer(centrado);
        }
        // The header renderer is centred only when it is a DefaultTableCellRenderer, because other
        // look-and-feels may supply a different renderer type.
        if (tabla.getTableHeader().getDefaultRenderer()
                instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) tabla.getTableHeader()
                    .getDefaultRenderer())
                    .setHorizontalAlignment(SwingConstants.CENTER);
        }
        return tabla;
    }

    private static void fijarAncho(TableColumn columna, int ancho) {
        columna.setPreferredWidth(ancho);
    }

    /**
     * Does nothing when there is no table or no active editor. Any exception thrown while closing
     * the editor is swallowed, so the dialog flow continues.
     */
    private static void detenerEdicion(JTable tabla) {
        if (tabla == null || !tabla.isEditing()) {
            return;
        }
        try {
            tabla.getCellEditor().stopCellEditing();
        } catch (Exception ignorada) {
            // Un fallo al cerrar la edición se ignora.
        }
    }

    /**
     * Turns null into an empty string and trims whitespace. Nearly every stored string passes
     * through here, so fields are never null.
     */
    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * The ampersand is replaced first, so the entities created by the later replacements are not
     * escaped again. For example, "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
     */
    private static String escaparHtml(String valor) {
        return texto(valor)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Keeps a copy of the list wrapped as unmodifiable. Neither the caller nor later changes to
     * the source list can alter the result.
     */
    public static final class ResultadoSeleccion {
        private final List<DestinoAbonado> destinos;

        private ResultadoSeleccion(List<DestinoAbonado> destinos) {
            this.destinos = Collections.unmodifiableList(
                    new ArrayList<>(destinos));
        }

        public List<DestinoAbonado> getDestinos() {
            return destinos;
        }
    }

    /**
     * One chosen destination. A null id marks a number typed in the dialog that has no subscriber
     * record yet. Number and alias are trimmed and never null.
     */
    public static final class DestinoAbonado {
        private final Long idAbonado;
        private final String numero;
        private final String alias;

        private DestinoAbonado(Long idAbonado, String numero, String alias) {
            this.idAbonado = idAbonado;
            this.numero = texto(numero);
            this.alias = texto(alias);
        }

        public Long getIdAbonado() {
            return idAbonado;
        }

        public String getNumero() {
            return numero;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * True only for a positive id, which matches the rule the model uses when it loads
         * existing subscribers.
         */
        public boolean esExistente() {
            return idAbonado != null && idAbonado > 0L;
        }
    }

    /**
     * One table row. The normalized key identifies the row when matching typed numbers. Alias and
     * the selected flag are mutable because the user edits them in the table.
     */
    private static final class OpcionDestino {
        private final Long idAbonado;
        private final String numero;
        private final String claveNormalizada;
        private String alias;
        private boolean seleccionada;

        private OpcionDestino(
                Long idAbonado,
                String numero,
                String alias,
                String claveNormalizada) {
            this.idAbonado = idAbonado;
            this.numero = texto(numero);
            this.alias = texto(alias);
            this.claveNormalizada = texto(claveNormalizada);
        }

        private boolean esExistente() {
            return idAbonado != null && idAbonado > 0L;
        }
    }

    /**
     * Table model that owns the rows and the rules for selecting them. In single-selection mode,
     * every path that checks a row first unchecks all the others.
     */
    private static final class ModeloDestinos extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private static final int COLUMNA_SELECCIONAR = 0;
        private static final int COLUMNA_NUMERO = 1;
        private static final int COLUMNA_ALIAS = 2;
        private static final int COLUMNA_ESTADO = 3;

        private final String[] columnas = {
                "Seleccionar",
                "Número",
                "Alias",
                "Estado"
        };
        /**
         * The list index is the model row index used by every table callback.
         */
        private final List<OpcionDestino> opciones = new ArrayList<>();
        private final NormalizadorNumeroAbonado normalizador =
                new NormalizadorNumeroAbonado();
        private final boolean seleccionMultiple;

        /**
         * Loads rows only for subscribers that are non-null, active, have a positive id and are
         * not the excluded one. A subscriber whose displayed number normalizes to an empty key is
         * also skipped, because it could never be matched. A null list gives an empty table.
         */
        private ModeloDestinos(
                List<Abonado> abonadosActivos,
                Long idAbonadoExcluido,
                boolean seleccionMultiple) {
            this.seleccionMultiple = seleccionMultiple;
            if (abonadosActivos == null) {
                return;
            }
            for (Abonado abonado : abonadosActivos) {
                if (abonado == null
                        || !abonado.isActivo()
                        || abonado.getIdAbonado() == null
                        || abonado.getIdAbonado() <= 0L) {
                    continue;
                }
                if (idAbonadoExcluido != null
                        && idAbonadoExcluido.equals(abonado.getIdAbonado())) {
                    continue;
                }
                String numero = texto(abonado.getNumeroMostrado());
                String clave = normalizador.normalizar(numero);
                if (clave.isEmpty()) {
                    continue;
                }
                opciones.add(new OpcionDestino(
                        abonado.getIdAbonado(),
                        numero,
                        abonado.getAlias(),
                        clave));
            }
        }

        @Override
        public int getRowCount() {
            return opciones.size();
        }

        @Override
        public int getColumnCount() {
            return columnas.length;
        }

        @Override
        public String getColumnName(int columna) {
            return columnas[columna];
        }

        /**
         * Returning Boolean for column 0 makes JTable draw and edit that column as a checkbox.
         */
        @Override
        public Class<?> getColumnClass(int columna) {
            return columna == COLUMNA_SELECCIONAR ? Boolean.class : String.class;
        }

        /**
         * An alias is editable only on new rows. Existing subscribers keep the alias they were
         * loaded with.
         */
        @Override
        public boolean isCellEditable(int fila, int columna) {
            if (columna == COLUMNA_SELECCIONAR) {
                return true;
            }
            if (columna == COLUMNA_ALIAS) {
                return !opciones.get(fila).esExistente();
            }
            return false;
        }

        @Override
        public Object getValueAt(int fila, int columna) {
            OpcionDestino opcion = opciones.get(fila);
            switch (columna) {
                case COLUMNA_SELECCIONAR:
                    return opcion.seleccionada;
                case COLUMNA_NUMERO:
                    return opcion.numero;
                case COLUMNA_ALIAS:
                    return opcion.alias;
                case COLUMNA_ESTADO:
                    return opcion.esExistente() ? "Existente" : "Nuevo";
                default:
                    return "";
            }
        }

        /**
         * Checking a row in single mode clears every other row first, while unchecking affects
         * only that row. The whole table is refreshed because other rows may have changed. Alias
         * edits on existing rows are ignored, matching isCellEditable.
         */
        @Override
        public void setValueAt(Object valor, int fila, int columna) {
            OpcionDestino opcion = opciones.get(fila);
            if (columna == COLUMNA_SELECCIONAR) {
                boolean seleccionar = Boolean.TRUE.equals(valor);
                if (seleccionar && !seleccionMultiple) {
                    desmarcarTodosExcepto(fila);
                }
                opcion.seleccionada = seleccionar;
            } else if (columna == COLUMNA_ALIAS && !opcion.esExistente()) {
                opcion.alias = texto(valor == null ? "" : valor.toString());
            }
            fireTableDataChanged();
        }

        private void desmarcarTodosExcepto(int filaConservada) {
            for (int i = 0; i < opciones.size(); i++) {
                if (i != filaConservada) {
                    opciones.get(i).seleccionada = false;
                }
            }
        }

        /**
         * Keys are compared ignoring case. For example, if "abc12" and "ABC12" normalize to keys
         * that differ only in case, the second entry selects the first row instead of adding a new
         * one. On a match, a typed alias fills in only a new row that still has an empty alias,
         * and otherwise it is dropped.
         */
        private void agregarOSeleccionarNuevo(String numero, String alias) {
            String numeroSeguro = texto(numero);
            String clave = normalizador.normalizar(numeroSeguro);
            if (clave.isEmpty()) {
                throw new IllegalArgumentException(
                        "El número indicado no puede normalizarse.");
            }

            for (int i = 0; i < opciones.size(); i++) {
                OpcionDestino opcion = opciones.get(i);
                if (clave.equalsIgnoreCase(opcion.claveNormalizada)) {
                    if (!seleccionMultiple) {
                        desmarcarTodosExcepto(i);
                    }
                    opcion.seleccionada = true;
                    if (!opcion.esExistente()
                            && opcion.alias.isEmpty()
                            && !texto(alias).isEmpty()) {
                        opcion.alias = texto(alias);
                    }
                    fireTableDataChanged();
                    return;
                }
            }

            if (!seleccionMultiple) {
                // Passing -1 keeps no row, so in single mode every existing check is cleared
                // before the new row is added already checked.
                desmarcarTodosExcepto(-1);
            }
            // A new row stores the trimmed number as typed, with a null id, so its status shows as
            // new.
            OpcionDestino nueva = new OpcionDestino(
                    null,
                    numeroSeguro,
                    alias,
                    clave);
            nueva.seleccionada = true;
            opciones.add(nueva);
            fireTableDataChanged();
        }

        /**
         * Collects the checked rows in model order, not in the order the user sorted the view, and
         * copies their id, number and alias into immutable destinations.
         */
        private List<DestinoAbonado> obtenerSeleccionados() {
            List<DestinoAbonado> resultado = new ArrayList<>();
            for (OpcionDestino opcion : opciones) {
                if (!opcion.seleccionada) {
                    continue;
                }
                resultado.add(new DestinoAbonado(
                        opcion.idAbonado,
                        opcion.numero,
                        opcion.alias));
            }
            return resultado;
        }
    }
}
