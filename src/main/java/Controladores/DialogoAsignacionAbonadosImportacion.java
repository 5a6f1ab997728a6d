/*
 * Builds and runs the modal dialog that decides where imported records go: only into General, or
 * also assigned to chosen subscribers with a per-subscriber scope. `solicitar` first checks the
 * active import batch context and returns early if cancellation was requested. It also returns
 * early if a confirmed policy decides the answer without asking. Otherwise it builds a
 * `ModeloOpciones` table, merging the detected candidates with active subscribers not already
 * listed. It then shows the dialog in a loop until the user cancels or confirms a valid choice.
 * The table buttons, the add field and the final read through `construirSelecciones` all change or
 * read the same `OpcionAbonado` rows held by that model.
 */
package Controladores;

import Modelo.Abonado;
import Modelo.ContextoLoteImportacion;

import Servicios.CoordinadorPoliticaAsociacionImportacion;
import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioAsociacionAsistidaImportacion.AlcanceAsignacion;
import Servicios.ServicioAsociacionAsistidaImportacion.AnalisisCandidatos;
import Servicios.ServicioAsociacionAsistidaImportacion.CandidatoAbonado;
import Servicios.ServicioAsociacionAsistidaImportacion.DecisionAsociacion;
import Servicios.ServicioAsociacionAsistidaImportacion.SeleccionAbonado;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Dialogo para decidir el destino de los registros importados. Las coincidencias
 * funcionan como sugerencias visibles; en el dialogo, cualquier abonado sugerido
 * o manual debe ser marcado de forma explicita para que se asigne.
 */
public final class DialogoAsignacionAbonadosImportacion {

    /**
     * These two labels are both the combo box items in the scope column and the stored value of
     * `OpcionAbonado.alcance`. `construirSelecciones` maps them back to `AlcanceAsignacion` by
     * exact string equality, so any change here must stay consistent across those uses.
     */
    private static final String ALCANCE_COINCIDENCIAS = "Solo filas coincidentes";
    private static final String ALCANCE_TODO = "Todo el lote";

    private DialogoAsignacionAbonadosImportacion() {
    }

    /**
     * Returns null when the batch is cancelled, or when the dialog is closed or cancelled. It
     * returns `DecisionAsociacion.soloGeneral()` for the General-only choice. Otherwise it returns
     * an assignment with at least one selection.
     */
    public static DecisionAsociacion solicitar(final Component padre,
                                               final String descripcionFuente,
                                               final AnalisisCandidatos analisis,
                                               final List<Abonado> abonadosActivos) {
        // A null analysis is replaced by an empty one with zero events, so the header, the
        // automatic policy and the model builder can read it without null checks.
        final AnalisisCandidatos analisisSeguro = analisis == null
                ? new AnalisisCandidatos(0, new ArrayList<CandidatoAbonado>()) : analisis;
        // If the active batch already asked to cancel, this returns null as if CANCELAR were
        // pressed, and nothing is shown.
        final ContextoLoteImportacion contextoHF36 = CoordinadorPoliticaAsociacionImportacion.obtenerContextoActivo();
        if (contextoHF36 != null && contextoHF36.isCancelacionSolicitada()) {
            return null;
        }
        // A non-null result here comes from the batch policy and skips the whole dialog.
        final DecisionAsociacion decisionAutomatica = resolverDecisionAutomaticaHF36(analisisSeguro);
        if (decisionAutomatica != null) {
            return decisionAutomatica;
        }
        // The model is built once and kept across every iteration of the loop below, so marks and
        // added numbers survive when the dialog is shown again after a warning.
        final ModeloOpciones modelo = construirModelo(analisisSeguro, abonadosActivos);
        final JTable tabla = construirTabla(modelo);
        final JRadioButton soloGeneral = new JRadioButton("Incorporar solamente a General", true);
        final JRadioButton asignarAbonados = new JRadioButton("Incorporar a General y asignar a uno o más abonados");
        final ButtonGroup grupo = new ButtonGroup();
        grupo.add(soloGeneral);
        grupo.add(asignarAbonados);

        final JTextField txtNumeroNuevo = new JTextField(18);
        final JTextField txtAliasNuevo = new JTextField(16);
        final JButton btnAgregarNumero = new JButton("Agregar a la lista");
        final JButton btnSeleccionarCoincidentes = new JButton("SELECCIONAR COINCIDENTES");
        final JButton btnSeleccionarTodos = new JButton("SELECCIONAR TODOS");
        final JPanel panelNuevo = construirPanelNuevo(txtNumeroNuevo, txtAliasNuevo, btnAgregarNumero);
        final JScrollPane desplazamiento = new JScrollPane(tabla);
        desplazamiento.setPreferredSize(new Dimension(860, 300));

        final JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(construirEncabezado(descripcionFuente, analisisSeguro), BorderLayout.NORTH);
        final JPanel centro = new JPanel(new BorderLayout(6, 6));
        final JPanel opciones = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(2, 0, 2, 0);
        opciones.add(soloGeneral, gbc);
        gbc.gridy++;
        opciones.add(asignarAbonados, gbc);
        centro.add(opciones, BorderLayout.NORTH);
        final JPanel panelTabla = new JPanel(new BorderLayout(0, 4));
        final JPanel panelAccionesTabla = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panelAccionesTabla.add(btnSeleccionarCoincidentes);
        panelAccionesTabla.add(Box.createHorizontalStrut(6));
        panelAccionesTabla.add(btnSeleccionarTodos);
        panelTabla.add(panelAccionesTabla, BorderLayout.NORTH);
        panelTabla.add(desplazamiento, BorderLayout.CENTER);
        centro.add(panelTabla, BorderLayout.CENTER);
        centro.add(panelNuevo, BorderLayout.SOUTH);
        panel.add(centro, BorderLayout.CENTER);

        // The table and the manual-add controls are usable only in assign mode. The two selection
        // buttons stay enabled either way and switch the radio to assign mode themselves.
        final Runnable actualizarHabilitacion = () -> {
            final boolean habilitado = asignarAbonados.isSelected();
            tabla.setEnabled(habilitado);
            txtNumeroNuevo.setEnabled(habilitado);
            txtAliasNuevo.setEnabled(habilitado);
            btnAgregarNumero.setEnabled(habilitado); };
        soloGeneral.addActionListener(e -> actualizarHabilitacion.run());
        asignarAbonados.addActionListener(e -> actualizarHabilitacion.run());
        // Any open cell edit is committed before the bulk change, so a half-edited checkbox or
        // alias is not written back over the new marks.
        btnSeleccionarCoincidentes.addActionListener(e -> {
            detenerEdicion(tabla);
            asignarAbonados.setSelected(true);
            actualizarHabilitacion.run();
            modelo.seleccionarCoincidentes(); });
        btnSeleccionarTodos.addActionListener(e -> {
            detenerEdicion(tabla);
            asignarAbonados.setSelected(true);
            actualizarHabilitacion.run();
            modelo.seleccionarTodos(); });
        // Estos botones son controles directos: no requieren cerrar el dialogo ni usar CONTINUAR.
        btnSeleccionarCoincidentes.setEnabled(modelo.tieneCoincidentes());
        // Both enabled states are computed once from the initial rows.
        btnSeleccionarTodos.setEnabled(modelo.getRowCount() > 0);

        // The number and alias fields are cleared only after a successful add or select. On an
        // empty number or an `IllegalArgumentException` from the model, the text stays so it can
        // be corrected.
        btnAgregarNumero.addActionListener(e -> {
            asignarAbonados.setSelected(true);
            actualizarHabilitacion.run();
            final String numero = texto(txtNumeroNuevo.getText());
            if (numero.isEmpty()) {
                JOptionPane.showMessageDialog(padre, "Debe indicar un número de abonado.",
                        "BELDELOR - Abonados", JOptionPane.WARNING_MESSAGE);
                return;
            }
            try {
                modelo.agregarOSeleccionarNumero(numero, texto(txtAliasNuevo.getText()));
                txtNumeroNuevo.setText("");
                txtAliasNuevo.setText("");
            } catch (final IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(padre, ex.getMessage(),
                        "BELDELOR - Abonados", JOptionPane.WARNING_MESSAGE);
            }
        });
        // Runs once so the initial state matches the default radio button (General only), which
        // leaves the table disabled.
        actualizarHabilitacion.run();

        // The same panel is shown again after each failed confirmation. The loop ends only on
        // cancel or close, on General only, or on a non-empty selection.
        while (true) {
            final String[] botones = {"CONTINUAR", "CANCELAR"};
            // `showOptionDialog` returns the index of the pressed button, 0 for CONTINUAR and 1
            // for CANCELAR. It returns -1 when the window is closed, so any value other than 0 is
            // treated as cancel.
            final int opcion = JOptionPane.showOptionDialog(padre, panel,
                    "BELDELOR - Asociación de abonados", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, botones, botones[0]);
            // Commits an edit still open in a cell when the dialog closes. Without this, a typed
            // alias or a changed scope would be missing from `construirSelecciones`.
            detenerEdicion(tabla);
            if (opcion != 0) {
                return null;
            }
            if (soloGeneral.isSelected()) {
                return DecisionAsociacion.soloGeneral();
            }
            final List<SeleccionAbonado> selecciones = modelo.construirSelecciones();
            if (!selecciones.isEmpty()) {
                return DecisionAsociacion.asignar(selecciones);
            }
            // Assign mode with no row marked is not accepted. The warning is shown and the loop
            // reopens the dialog.
            JOptionPane.showMessageDialog(padre,
                    "Seleccione al menos un abonado o elija \"Incorporar solamente a General\".",
                    "BELDELOR - Abonados", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns null whenever the dialog must be shown: there is no active context, the start is not
     * confirmed, or the policy is 0. Policy 3 gives General only. Policy 1 takes only candidates
     * linked to an existing subscriber, and any other value takes every candidate that has events.
     * Candidates that are null or have zero events are always skipped. For example, with policy 1,
     * a linked candidate with 3 events is kept, an unlinked one with 2 events is skipped, and a
     * linked one with 0 events is skipped.
     */
    private static DecisionAsociacion resolverDecisionAutomaticaHF36(final AnalisisCandidatos analisis) {
        final ContextoLoteImportacion contexto = CoordinadorPoliticaAsociacionImportacion.obtenerContextoActivo();
        if (contexto == null || !CoordinadorPoliticaAsociacionImportacion.isInicioConfirmado(contexto)) {
            return null;
        }
        final int politica = CoordinadorPoliticaAsociacionImportacion.obtenerPolitica(contexto);
        // Politica 0: preguntar con el dialogo.
        if (politica == 0) {
            return null;
        }
        // Politica 3: incorporar solamente a General.
        if (politica == 3) {
            return DecisionAsociacion.soloGeneral();
        }
        // Every automatic selection uses SOLO_COINCIDENCIAS, so only the matched rows are
        // assigned, never the whole batch.
        final List<SeleccionAbonado> selecciones = new ArrayList<SeleccionAbonado>();
        for (final CandidatoAbonado candidato : analisis.getCandidatos()) {
            if (candidato == null || candidato.getCantidadEventos() <= 0) {
                continue;
            }
            // Politica 1: asignar solo candidatos con abonado existente.
            if (politica == 1 && !candidato.tieneAbonadoExistente()) {
                continue;
            }
            final Abonado existente = candidato.getAbonadoExistente();
            final String alias = existente == null ? "" : texto(existente.getAlias());
            // Prefers the existing subscriber's displayed number, trimmed, when it is not blank.
            // Otherwise it falls back to the number shown for the candidate.
            final String numero = existente != null && existente.getNumeroMostrado() != null
                    && !existente.getNumeroMostrado().trim().isEmpty()
                    ? existente.getNumeroMostrado().trim() : candidato.getNumeroMostrado();
            selecciones.add(new SeleccionAbonado(numero, alias, AlcanceAsignacion.SOLO_COINCIDENCIAS));
        }
        // If the filters leave nothing, for example policy 1 with no linked candidates, the result
        // is General only rather than an empty assignment.
        if (selecciones.isEmpty()) {
            return DecisionAsociacion.soloGeneral();
        }
        return DecisionAsociacion.asignar(selecciones);
    }

    private static JPanel construirEncabezado(final String descripcionFuente, final AnalisisCandidatos analisis) {
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 4, 0);

        final JLabel titulo = new JLabel("Destino de los registros importados");
        titulo.setFont(titulo.getFont().deriveFont(Font.BOLD));
        panel.add(titulo, gbc);
        gbc.gridy++;
        // The source description is HTML-escaped because it is inserted into an HTML label. The
        // two counts are numbers and go in unescaped.
        panel.add(new JLabel("<html>Fuente: <b>" + escaparHtml(descripcionFuente)
                + "</b> &nbsp;|&nbsp; Registros: <b>" + analisis.getCantidadEventos()
                + "</b> &nbsp;|&nbsp; Candidatos detectados: <b>" + analisis.getCantidadCandidatos()
                + "</b></html>"), gbc);
        gbc.gridy++;
        panel.add(new JLabel("<html>Todos los registros quedarán en <b>General</b>. "
                + "Las coincidencias de Origen y Destino son sugerencias: ninguna se asigna "
                + "sin su confirmación.</html>"), gbc);
        return panel;
    }

    private static JPanel construirPanelNuevo(final JTextField txtNumero, final JTextField txtAlias,
                                              final JButton btnAgregar) {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        panel.setBorder(BorderFactory.createTitledBorder("Agregar otro abonado"));
        panel.add(new JLabel("Número:"));
        panel.add(txtNumero);
        panel.add(new JLabel("Alias opcional:"));
        panel.add(txtAlias);
        panel.add(btnAgregar);
        return panel;
    }

    /**
     * Column widths and the combo editor are looked up by model column index, which is safe
     * because column reordering is disabled.
     */
    private static JTable construirTabla(final ModeloOpciones modelo) {
        final JTable tabla = new JTable(modelo);
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabla.setRowHeight(25);
        // With the row sorter, the visible row order can differ from the list order. `JTable`
        // converts view rows to model rows before calling `getValueAt` and `setValueAt`.
        tabla.setAutoCreateRowSorter(true);
        tabla.getTableHeader().setReorderingAllowed(false);

        final JComboBox<String> editorAlcance = new JComboBox<String>(
                new String[]{ALCANCE_COINCIDENCIAS, ALCANCE_TODO});
        tabla.getColumnModel().getColumn(ModeloOpciones.COLUMNA_ALCANCE)
                .setCellEditor(new DefaultCellEditor(editorAlcance));
        fijarAncho(tabla.getColumnModel().getColumn(ModeloOpciones.COLUMNA_ASIGNAR), 65);
        fijarAncho(tabla.getColumnModel().getColumn(ModeloOpciones.COLUMNA_NUMERO), 150);
        fijarAncho(tabla.getColumnModel().getColumn(ModeloOpciones.COLUMNA_ALIAS), 150);
        fijarAncho(tabla.getColumnModel().getColumn(ModeloOpciones.COLUMNA_ESTADO), 110);
        fijarAncho(tabla.getColumnModel().getColumn(ModeloOpciones.COLUMNA_COINCIDENCIAS), 230);
        fijarAncho(tabla.getColumnModel().getColumn(ModeloOpciones.COLUMNA_ALCANCE), 165);
        return tabla;
    }

    private static void fijarAncho(final TableColumn columna, final int ancho) {
        columna.setPreferredWidth(ancho);
    }

    /**
     * Commits the value in the open cell editor to the model. A failure while committing is
     * swallowed, so the caller continues with whatever the model already holds.
     */
    private static void detenerEdicion(final JTable tabla) {
        if (tabla != null && tabla.isEditing()) {
            try {
                tabla.getCellEditor().stopCellEditing();
            } catch (final Exception ignorado) {
                // Se ignora cualquier fallo al confirmar la edicion pendiente.
            }
        }
    }

    private static ModeloOpciones construirModelo(final AnalisisCandidatos analisis,
                                                  final List<Abonado> abonadosActivos) {
        final List<OpcionAbonado> opciones = new ArrayList<OpcionAbonado>();
        final Map<String, OpcionAbonado> porClave = new LinkedHashMap<String, OpcionAbonado>();
        // Ids already represented, so a subscriber linked to a candidate is not listed a second
        // time from the active list.
        final Set<Long> idsExistentesAgregados = new LinkedHashSet<Long>();

        for (final CandidatoAbonado candidato : analisis.getCandidatos()) {
            final Abonado existente = candidato.getAbonadoExistente();
            final OpcionAbonado opcion = new OpcionAbonado(
                    candidato.getNumeroMostrado(),
                    existente == null ? "" : existente.getAlias(),
                    candidato.getClaveNormalizada(),
                    existente != null,
                    candidato.getCoincidenciasOrigen(),
                    candidato.getCoincidenciasDestino(),
                    candidato.getCantidadEventos(),
                    ALCANCE_COINCIDENCIAS);
            opciones.add(opcion);
            porClave.put(opcion.claveNormalizada, opcion);
            if (existente != null && existente.getIdAbonado() != null) {
                idsExistentesAgregados.add(existente.getIdAbonado());
            }
        }

        // The appended rows are marked existing (`true`), so their Estado column shows
        // "Existente". They are skipped if their number normalizes to an empty key.
        final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
        if (abonadosActivos != null) {
            for (final Abonado abonado : abonadosActivos) {
                if (abonado == null || !abonado.isActivo() || abonado.getIdAbonado() == null
                        || idsExistentesAgregados.contains(abonado.getIdAbonado())) {
                    continue;
                }
                final String clave = normalizador.normalizar(abonado.getNumeroMostrado());
                if (clave.isEmpty() || porClave.containsKey(clave)) {
                    continue;
                }
                final OpcionAbonado opcion = new OpcionAbonado(
                        abonado.getNumeroMostrado(), abonado.getAlias(), clave,
                        true, 0, 0, 0, ALCANCE_TODO);
                opciones.add(opcion);
                porClave.put(clave, opcion);
                idsExistentesAgregados.add(abonado.getIdAbonado());
            }
        }
        return new ModeloOpciones(opciones);
    }

    /**
     * Turns null into an empty string and trims, so the later `isEmpty` checks never see null or
     * padding.
     */
    private static String texto(final String valor) {
        return valor == null ? "" : valor.trim();
    }

    private static String escaparHtml(final String valor) {
        // The source description goes into an HTML label. "&" is replaced first so the entities
        // produced by later replacements are not escaped again; "A<B" becomes "A&lt;B".
        return texto(valor).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * One table row: a subscriber or a typed number, the match counts for that number, and the
     * user's current choices. Those choices are the mark, the editable alias and the scope.
     */
    private static final class OpcionAbonado {
        /**
         * The "Asignar" checkbox. Only marked rows go into `construirSelecciones`.
         */
        private boolean asignar;
        private final String numero;
        private String alias;
        /**
         * Key used to find duplicates. `agregarOSeleccionarNumero` compares it ignoring case.
         */
        private final String claveNormalizada;
        private final boolean existente;
        private final int coincidenciasOrigen;
        private final int coincidenciasDestino;
        private final int cantidadEventos;
        private String alcance;

        private OpcionAbonado(final String numero, final String alias,
                              final String claveNormalizada, final boolean existente,
                              final int coincidenciasOrigen, final int coincidenciasDestino,
                              final int cantidadEventos, final String alcance) {
            this.numero = texto(numero);
            this.alias = texto(alias);
            this.claveNormalizada = texto(claveNormalizada);
            this.existente = existente;
            this.coincidenciasOrigen = Math.max(0, coincidenciasOrigen);
            this.coincidenciasDestino = Math.max(0, coincidenciasDestino);
            this.cantidadEventos = Math.max(0, cantidadEventos);
            this.alcance = texto(alcance).isEmpty() ? ALCANCE_TODO : alcance;
        }

        /**
         * Text for the Coincidencias column. For example, 5 events with 3 in Origin and 2 in
         * Destination show "Filas: 5 | Origen: 3 | Destino: 2".
         */
        private String construirCoincidencias() {
            if (cantidadEventos <= 0) {
                return "Sin coincidencias en el lote";
            }
            return "Filas: " + cantidadEventos
                    + " | Origen: " + coincidenciasOrigen
                    + " | Destino: " + coincidenciasDestino;
        }
    }

    /**
     * Table model over a private copy of the row list. All mutations fire table events so the
     * `JTable` repaints.
     */
    private static final class ModeloOpciones extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        /**
         * These indexes must match the order of `columnas` below.
         */
        private static final int COLUMNA_ASIGNAR = 0;
        private static final int COLUMNA_NUMERO = 1;
        private static final int COLUMNA_ALIAS = 2;
        private static final int COLUMNA_ESTADO = 3;
        private static final int COLUMNA_COINCIDENCIAS = 4;
        private static final int COLUMNA_ALCANCE = 5;

        private final String[] columnas = {"Asignar", "Número", "Alias", "Estado",
                "Coincidencias", "Alcance"};
        private final List<OpcionAbonado> opciones;
        private final NormalizadorNumeroAbonado normalizador;

        private ModeloOpciones(final List<OpcionAbonado> opciones) {
            this.opciones = opciones == null ? new ArrayList<OpcionAbonado>() : new ArrayList<OpcionAbonado>(opciones);
            normalizador = new NormalizadorNumeroAbonado();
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
        public String getColumnName(final int columna) {
            return columnas[columna];
        }

        @Override
        public Class<?> getColumnClass(final int columna) {
            // Returning `Boolean` for the first column makes `JTable` use its checkbox renderer
            // and editor there.
            return columna == COLUMNA_ASIGNAR ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(final int fila, final int columna) {
            if (columna == COLUMNA_ASIGNAR || columna == COLUMNA_ALCANCE) {
                return true;
            }
            // The alias can be edited for new numbers, and for existing subscribers only while
            // their alias is empty. Once an alias is typed into an existing row, that cell stops
            // being editable.
            if (columna == COLUMNA_ALIAS) {
                final OpcionAbonado opcion = opciones.get(fila);
                return !opcion.existente || opcion.alias.isEmpty();
            }
            return false;
        }

        @Override
        public Object getValueAt(final int fila, final int columna) {
            final OpcionAbonado opcion = opciones.get(fila);
            switch (columna) {
                case COLUMNA_ASIGNAR:
                    return opcion.asignar;
                case COLUMNA_NUMERO:
                    return opcion.numero;
                case COLUMNA_ALIAS:
                    return opcion.alias;
                case COLUMNA_ESTADO:
                    return opcion.existente ? "Existente" : "Nuevo";
                case COLUMNA_COINCIDENCIAS:
                    return opcion.construirCoincidencias();
                case COLUMNA_ALCANCE:
                    return opcion.alcance;
                default:
                    return "";
            }
        }

        /**
         * Only the mark, alias and scope columns are stored. For any other column, only the update
         * event is fired.
         */
        @Override
        public void setValueAt(final Object valor, final int fila, final int columna) {
            final OpcionAbonado opcion = opciones.get(fila);
            if (columna == COLUMNA_ASIGNAR) {
                opcion.asignar = Boolean.TRUE.equals(valor);
            } else if (columna == COLUMNA_ALIAS) {
                opcion.alias = texto(valor == null ? "" : valor.toString());
            } else if (columna == COLUMNA_ALCANCE) {
                final String alcance = texto(valor == null ? "" : valor.toString());
                if (ALCANCE_COINCIDENCIAS.equals(alcance) && opcion.cantidadEventos == 0) {
                    opcion.alcance = ALCANCE_TODO;
                } else {
                    opcion.alcance = alcance;
                }
            }
            fireTableCellUpdated(fila, columna);
        }

        private void agregarOSeleccionarNumero(final String numero, final String alias) {
            final String numeroSeguro = texto(numero);
            final String clave = normalizador.normalizar(numeroSeguro);
            if (clave.isEmpty()) {
                throw new IllegalArgumentException("El número indicado no puede normalizarse.");
            }
            for (int i = 0; i < opciones.size(); i++) {
                final OpcionAbonado opcion = opciones.get(i);
                if (clave.equalsIgnoreCase(opcion.claveNormalizada)) {
                    opcion.asignar = true;
                    if (opcion.alias.isEmpty() && !texto(alias).isEmpty()) {
                        opcion.alias = texto(alias);
                    }
                    fireTableRowsUpdated(i, i);
                    return;
                }
            }
            final OpcionAbonado nueva = new OpcionAbonado(numeroSeguro, alias, clave,
                    false, 0, 0, 0, ALCANCE_TODO);
            nueva.asignar = true;
            opciones.add(nueva);
            final int fila = opciones.size() - 1;
            fireTableRowsInserted(fila, fila);
        }

        /**
         * True if any row has at least one matched event. It decides whether the select-matching
         * button starts enabled.
         */
        private boolean tieneCoincidentes() {
            for (final OpcionAbonado opcion : opciones) {
                if (opcion.cantidadEventos > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Marks rows that have events and unmarks all the others, so manual marks on rows without
         * matches are cleared.
         */
        private void seleccionarCoincidentes() {
            if (opciones.isEmpty()) {
                return;
            }
            for (final OpcionAbonado opcion : opciones) {
                opcion.asignar = opcion.cantidadEventos > 0;
            }
            fireTableRowsUpdated(0, opciones.size() - 1);
        }

        private void seleccionarTodos() {
            if (opciones.isEmpty()) {
                return;
            }
            for (final OpcionAbonado opcion : opciones) {
                opcion.asignar = true;
            }
            fireTableRowsUpdated(0, opciones.size() - 1);
        }

        private List<SeleccionAbonado> construirSelecciones() {
            final List<SeleccionAbonado> resultado = new ArrayList<SeleccionAbonado>();
            for (final OpcionAbonado opcion : opciones) {
                if (!opcion.asignar) {
                    continue;
                }
                final AlcanceAsignacion alcance = ALCANCE_COINCIDENCIAS.equals(opcion.alcance)
                        ? AlcanceAsignacion.SOLO_COINCIDENCIAS : AlcanceAsignacion.TODO_EL_LOTE;
                resultado.add(new SeleccionAbonado(opcion.numero, opcion.alias, alcance));
            }
            return resultado;
        }
    }
}
