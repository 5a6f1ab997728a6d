/*
 * Shows a modal dialog where the operator either keeps a lot's pending new events unassigned or
 * assigns them to subscribers ticked in a table, and returns the resulting DecisionAsociacion.
 * construirOpciones turns the analysis into table rows: candidates first, then active subscribers
 * not already listed, deduplicated by normalized number. ModeloOpciones keeps those rows as
 * mutable Opcion objects that the JTable edits in place. After CONTINUAR, construirSelecciones
 * reads back only the ticked rows. The radio buttons enable the table only in assign mode, and the
 * dialog keeps reappearing until the choice is valid or the operator cancels.
 */
package ValdeTor;

import Modelo.Abonado;

import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioAsociacionAsistidaImportacion.AlcanceAsignacion;
import Servicios.ServicioAsociacionAsistidaImportacion.DecisionAsociacion;
import Servicios.ServicioAsociacionAsistidaImportacion.SeleccionAbonado;
import Servicios.ServicioAsociacionFinalLoteImportacion.AnalisisFinalLote;
import Servicios.ServicioAsociacionFinalLoteImportacion.CandidatoFinalLote;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Decisión de asociación de abonados al cerrar un lote recursivo mixto: los eventos nuevos que
 * quedaron sin abonado pueden conservarse SIN ASIGNAR o asignarse a los números marcados.
 * Ningún candidato se asigna sin marcarlo.
 */
public final class DialogoAsociacionFinalLote {

    /**
     * These combo labels are also the stored alcance values; setValueAt and construirSelecciones
     * compare against ALCANCE_COINCIDENCIAS, so any other text means the whole lot.
     */
    private static final String ALCANCE_COINCIDENCIAS = "Solo eventos coincidentes";
    private static final String ALCANCE_TODO = "Todos los eventos pendientes";

    /**
     * Only static methods are used; no instances are created.
     */
    private DialogoAsociacionFinalLote() {
    }

    /**
     * @return la decisión tomada, o null si el operador cancela o cierra el diálogo
     */
    public static DecisionAsociacion mostrar(Component padre, AnalisisFinalLote analisis) {
        // A null analysis gives the same null result as a cancel, so the caller cannot tell the
        // two apart.
        if (analisis == null) {
            return null;
        }
        // The model is created once, outside the loop, so ticks, aliases and scopes survive when
        // the panel is shown again after the warning.
        final ModeloOpciones modelo = new ModeloOpciones(construirOpciones(analisis));
        final JTable tabla = new JTable(modelo);
        tabla.setRowHeight(24);
        tabla.getTableHeader().setReorderingAllowed(false);
        // Column 5 is edited through a combo that offers only the two scope labels.
        tabla.getColumnModel().getColumn(ModeloOpciones.ALCANCE).setCellEditor(new DefaultCellEditor(
                new JComboBox<String>(new String[]{ALCANCE_COINCIDENCIAS, ALCANCE_TODO})));
        JScrollPane desplazamiento = new JScrollPane(tabla);
        desplazamiento.setPreferredSize(new Dimension(820, 260));

        final JRadioButton sinAsignar = new JRadioButton("Conservar los eventos pendientes SIN ASIGNAR (solo General)", true);
        final JRadioButton asignar = new JRadioButton("Asignar los eventos pendientes a los abonados marcados");
        ButtonGroup grupo = new ButtonGroup();
        grupo.add(sinAsignar);
        grupo.add(asignar);
        // Running this once right away starts the table disabled, to match the default "keep
        // unassigned" choice.
        Runnable habilitar = () -> tabla.setEnabled(asignar.isSelected());
        sinAsignar.addActionListener(e -> habilitar.run());
        asignar.addActionListener(e -> habilitar.run());
        habilitar.run();

        JPanel encabezado = new JPanel(new GridLayout(0, 1, 0, 4));
        encabezado.add(new JLabel("<html><b>Asociación final del lote</b></html>"));
        encabezado.add(new JLabel("Eventos nuevos sin abonado: " + analisis.getCantidadEventosPendientes()
                + "   |   Candidatos detectados: " + analisis.getCantidadCandidatos()));
        encabezado.add(sinAsignar);
        encabezado.add(asignar);

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(encabezado, BorderLayout.NORTH);
        panel.add(desplazamiento, BorderLayout.CENTER);

        String[] botones = {"CONTINUAR", "CANCELAR"};
        // The same panel and model are shown again on every pass; only a cancel or a valid
        // decision leaves the loop.
        while (true) {
            int opcion = JOptionPane.showOptionDialog(padre, panel, "BELDELOR - Asociación final del lote",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, botones, botones[0]);
            // A cell still being edited when a button is pressed has not yet written its value to
            // the model; stopping the edit commits it, so a just-typed alias or just-ticked box is
            // counted.
            if (tabla.isEditing()) {
                tabla.getCellEditor().stopCellEditing();
            }
            // Closing the window gives -1 and CANCELAR gives 1; both end with null.
            if (opcion != 0) {
                return null;
            }
            // In unassigned mode any ticked rows are ignored.
            if (sinAsignar.isSelected()) {
                return DecisionAsociacion.soloGeneral();
            }
            List<SeleccionAbonado> selecciones = modelo.construirSelecciones();
            if (!selecciones.isEmpty()) {
                return DecisionAsociacion.asignar(selecciones);
            }
            // Assign mode with nothing ticked shows this warning, and the loop then reopens the
            // dialog with the previous state.
            JOptionPane.showMessageDialog(padre,
                    "Marque al menos un abonado o elija conservar los eventos SIN ASIGNAR.",
                    "BELDELOR - Abonados", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Primero los candidatos del análisis (alcance: sus eventos coincidentes); luego los
     * abonados activos que no figuran entre ellos (alcance: todos los pendientes).
     */
    private static List<Opcion> construirOpciones(AnalisisFinalLote analisis) {
        List<Opcion> opciones = new ArrayList<>();
        // Holds the normalized numbers already turned into rows, so the second loop can skip them.
        Set<String> claves = new LinkedHashSet<>();
        for (CandidatoFinalLote candidato : analisis.getCandidatos()) {
            Abonado existente = candidato.getAbonadoExistente();
            // A candidate without an existing subscriber gets an empty alias and shows as "Nuevo".
            // The default scope is the matching events when there are any; for example, a
            // candidate with 0 events defaults to all pending events.
            Opcion opcion = new Opcion(candidato.getNumeroMostrado(),
                    existente == null ? "" : texto(existente.getAlias()),
                    candidato.tieneAbonadoExistente(),
                    "Eventos: " + candidato.getCantidadEventos()
                            + " | Origen: " + candidato.getCoincidenciasOrigen()
                            + " | Destino: " + candidato.getCoincidenciasDestino(),
                    candidato.getCantidadEventos() > 0 ? ALCANCE_COINCIDENCIAS : ALCANCE_TODO);
            opciones.add(opcion);
            claves.add(candidato.getClaveNormalizada());
        }
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
        for (Abonado abonado : analisis.getAbonadosActivos()) {
            // Null or inactive entries are skipped, even though the list comes from
            // getAbonadosActivos.
            if (abonado == null || !abonado.isActivo()) {
                continue;
            }
            String clave = normalizador.normalizar(abonado.getNumeroMostrado());
            // claves.add returns false for a key that is already present. A subscriber matching a
            // candidate, or two active subscribers that normalize to the same key, yields only the
            // first row. Empty keys never get a row.
            if (clave.isEmpty() || !claves.add(clave)) {
                continue;
            }
            // These rows count as existing, so their alias is editable only while it is empty.
            opciones.add(new Opcion(abonado.getNumeroMostrado(), texto(abonado.getAlias()), true,
                    "Sin coincidencias en el lote", ALCANCE_TODO));
        }
        return opciones;
    }

    private static String texto(String valor) {
        // Turns null into an empty string and trims everything else, so the alias checks can call
        // isEmpty without a null check.
        return valor == null ? "" : valor.trim();
    }

    /**
     * One table row. asignar, alias and alcance change through setValueAt; the other fields stay
     * fixed from construirOpciones.
     */
    private static final class Opcion {
        private boolean asignar;
        private final String numero;
        private String alias;
        private final boolean existente;
        private final String coincidencias;
        private String alcance;

        private Opcion(String numero, String alias, boolean existente, String coincidencias, String alcance) {
            this.numero = texto(numero);
            this.alias = texto(alias);
            this.existente = existente;
            this.coincidencias = coincidencias;
            this.alcance = alcance;
        }
    }

    private static final class ModeloOpciones extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * These indices must match the order of columnas; getValueAt uses the literal indices 0 to
         * 4 for the same columns.
         */
        private static final int ASIGNAR = 0;
        private static final int ALIAS = 2;
        private static final int ALCANCE = 5;
        private final String[] columnas = {"Asignar", "Número", "Alias", "Estado", "Coincidencias", "Alcance"};
        private final List<Opcion> opciones;

        private ModeloOpciones(List<Opcion> opciones) {
            this.opciones = opciones;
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

        @Override
        public Class<?> getColumnClass(int columna) {
            // Declaring Boolean for column 0 makes JTable draw and edit it as a checkbox.
            return columna == ASIGNAR ? Boolean.class : String.class;
        }

        /** Un alias ya registrado no se reemplaza desde esta tabla. */
        @Override
        public boolean isCellEditable(int fila, int columna) {
            // A new row's alias is always editable. An existing row's alias is editable only while
            // blank; for example, an existing row with alias "X" stays read-only.
            Opcion opcion = opciones.get(fila);
            return columna == ASIGNAR || columna == ALCANCE
                    || (columna == ALIAS && (!opcion.existente || opcion.alias.isEmpty()));
        }

        @Override
        public Object getValueAt(int fila, int columna) {
            Opcion opcion = opciones.get(fila);
            switch (columna) {
                case 0: return opcion.asignar;
                case 1: return opcion.numero;
                case 2: return opcion.alias;
                case 3: return opcion.existente ? "Existente" : "Nuevo";
                case 4: return opcion.coincidencias;
                default: return opcion.alcance;
            }
        }

        @Override
        public void setValueAt(Object valor, int fila, int columna) {
            Opcion opcion = opciones.get(fila);
            if (columna == ASIGNAR) {
                // Any value other than Boolean.TRUE, null included, unticks the row.
                opcion.asignar = Boolean.TRUE.equals(valor);
            } else if (columna == ALIAS) {
                opcion.alias = texto(valor == null ? "" : valor.toString());
            } else if (columna == ALCANCE) {
                // Anything other than the exact coincidences label is stored as the whole-lot
                // scope.
                opcion.alcance = ALCANCE_COINCIDENCIAS.equals(valor) ? ALCANCE_COINCIDENCIAS : ALCANCE_TODO;
            }
            fireTableCellUpdated(fila, columna);
        }

        /**
         * Keeps row order: candidates first, then the other subscribers. It passes on the number
         * and trimmed alias as the row holds them.
         */
        private List<SeleccionAbonado> construirSelecciones() {
            List<SeleccionAbonado> selecciones = new ArrayList<>();
            for (Opcion opcion : opciones) {
                if (opcion.asignar) {
                    selecciones.add(new SeleccionAbonado(opcion.numero, opcion.alias,
                            ALCANCE_COINCIDENCIAS.equals(opcion.alcance)
                                    ? AlcanceAsignacion.SOLO_COINCIDENCIAS : AlcanceAsignacion.TODO_EL_LOTE));
                }
            }
            return selecciones;
        }
    }
}
