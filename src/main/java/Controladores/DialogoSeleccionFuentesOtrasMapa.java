/*
 * Lets the user pick, from a filterable list, the other sources to show as a context layer on the
 * map, and returns their ids. The set of selected ids is the real state: the list shows only
 * sources whose description matches the search text, and selection changes are merged back into
 * the set, so picks hidden by the filter are kept. reconstruirLista rebuilds the visible rows from
 * the set, and capturarSeleccionVisible writes the visible rows' selection back into it.
 * actualizandoLista stops the two from feeding each other during a rebuild. seleccionar blocks on
 * the modal dialog and returns a copy of the set only when the user accepts.
 */
package Controladores;

import Modelo.FuenteOtra;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class DialogoSeleccionFuentesOtrasMapa extends JDialog {

    /**
     * Sources with a positive id, in the caller's order. Filtering never removes anything from
     * this list.
     */
    private final List<FuenteOtra> fuentesDisponibles = new ArrayList<>();
    /**
     * Kept parallel to modeloLista: row i of the list is fuentesVisibles.get(i), which is how list
     * indices map back to ids.
     */
    private final List<FuenteOtra> fuentesVisibles = new ArrayList<>();
    /**
     * Selected ids in insertion order, including ones hidden by the current filter. This set is
     * what seleccionar returns.
     */
    private final Set<Long> idsSeleccionados = new LinkedHashSet<>();
    private final DefaultListModel<String> modeloLista = new DefaultListModel<>();
    /**
     * True while reconstruirLista rewrites the model and the selection, so the listener does not
     * capture a half-rebuilt state and drop ids.
     */
    private boolean actualizandoLista;
    /**
     * Set only by a valid ACEPTAR. Closing the window or pressing CANCELAR leaves it false.
     */
    private boolean aceptado;

    private DialogoSeleccionFuentesOtrasMapa(Window propietario, List<FuenteOtra> fuentes, Collection<Long> idsIniciales) {
        super(propietario, ModalityType.APPLICATION_MODAL);
        initComponents();

        if (fuentes != null) {
            for (FuenteOtra fuente : fuentes) {
                // Sources with a null or non-positive id are dropped, because ids are the
                // selection key.
                if (fuente != null && fuente.getIdFuente() != null && fuente.getIdFuente() > 0L) {
                    fuentesDisponibles.add(fuente);
                }
            }
        }
        if (idsIniciales != null) {
            for (Long id : idsIniciales) {
                // Initial ids that are null or not positive are ignored. Ids with no matching
                // source stay in the set, count in the summary and are still returned if the user
                // accepts.
                if (id != null && id > 0L) {
                    idsSeleccionados.add(id);
                }
            }
        }

        listaFuentes.setModel(modeloLista);
        listaFuentes.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        listaFuentes.addListSelectionListener(e -> {
            // Only settled, user-driven changes are captured. Adjusting events during a drag and
            // programmatic changes during a rebuild are skipped.
            if (!e.getValueIsAdjusting() && !actualizandoLista) {
                capturarSeleccionVisible();
                actualizarResumenSeleccion();
            }
        });
        // Every edit of the search text re-filters the list at once.
        txtBuscar.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                reconstruirLista();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                reconstruirLista();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                reconstruirLista();
            }
        });
        // The first build preselects the rows of the initial ids and fills the summary label.
        reconstruirLista();
        setLocationRelativeTo(propietario);
    }

    /**
     * Returns null when the dialog was cancelled or closed, otherwise a new ordered copy of the
     * selected ids.
     */
    public static Set<Long> seleccionar(Window propietario, List<FuenteOtra> fuentes, Collection<Long> idsIniciales) {
        DialogoSeleccionFuentesOtrasMapa dialogo = new DialogoSeleccionFuentesOtrasMapa(propietario, fuentes, idsIniciales);
        dialogo.setVisible(true);
        if (!dialogo.aceptado) {
            return null;
        }
        return new LinkedHashSet<>(dialogo.idsSeleccionados);
    }

    private void reconstruirLista() {
        // Both the filter and the descriptions are trimmed and lower-cased before comparison, and
        // an empty filter shows every source.
        String filtro = normalizar(txtBuscar.getText());
        actualizandoLista = true;
        try {
            modeloLista.clear();
            fuentesVisibles.clear();
            List<Integer> indicesSeleccionados = new ArrayList<>();
            for (FuenteOtra fuente : fuentesDisponibles) {
                String descripcion = describir(fuente);
                // Matching runs against the full description, count suffix included. For example,
                // typing registros keeps every row, and part of a formatted count can match.
                if (!filtro.isEmpty() && !normalizar(descripcion).contains(filtro)) {
                    continue;
                }
                int indice = modeloLista.size();
                modeloLista.addElement(descripcion);
                fuentesVisibles.add(fuente);
                // A row is preselected when its id is already in the set, so selections survive
                // changes of filter.
                if (idsSeleccionados.contains(fuente.getIdFuente())) {
                    indicesSeleccionados.add(indice);
                }
            }
            int[] indices = new int[indicesSeleccionados.size()];
            for (int i = 0; i < indicesSeleccionados.size(); i++) {
                indices[i] = indicesSeleccionados.get(i);
            }
            // The selection is applied in one call after the model is filled.
            listaFuentes.setSelectedIndices(indices);
        } finally {
            // Reset in finally so that an exception cannot leave the listener permanently
            // disabled.
            actualizandoLista = false;
        }
        actualizarResumenSeleccion();
    }

    /**
     * Only ids of visible rows are added or removed, and hidden ids are left as they are. For
     * example, with {5, 9} selected and a filter showing only source 9, deselecting it leaves {5}.
     */
    private void capturarSeleccionVisible() {
        Set<Integer> filas = new LinkedHashSet<>();
        for (int fila : listaFuentes.getSelectedIndices()) {
            filas.add(fila);
        }
        for (int i = 0; i < fuentesVisibles.size(); i++) {
            FuenteOtra fuente = fuentesVisibles.get(i);
            Long id = fuente == null ? null : fuente.getIdFuente();
            if (id != null && id > 0L) {
                if (filas.contains(i)) {
                    idsSeleccionados.add(id);
                } else {
                    idsSeleccionados.remove(id);
                }
            }
        }
    }

    private void actualizarResumenSeleccion() {
        // Counts the whole set, hidden selections included, e.g. 1 fuente seleccionada or 3
        // fuentes seleccionadas.
        lblSeleccion.setText(idsSeleccionados.size() + (idsSeleccionados.size() == 1 ? " fuente seleccionada" : " fuentes seleccionadas"));
    }

    private String describir(FuenteOtra fuente) {
        if (fuente == null) {
            return "";
        }
        String descripcion = fuente.getDescripcionCorta();
        // Blank or missing descriptions fall back to OTRA FUENTE.
        if (descripcion == null || descripcion.trim().isEmpty()) {
            descripcion = "OTRA FUENTE";
        }
        return descripcion + " · " + formatear(fuente.getCantidadRegistros()) + " registros";
    }

    private static String formatear(long valor) {
        // Negative counts show as 0, and the ROOT locale's commas are swapped for dots, so 1234567
        // becomes 1.234.567.
        return String.format(Locale.ROOT, "%,d", Math.max(0, valor)).replace(',', '.');
    }

    private static String normalizar(String texto) {
        return texto == null ? "" : texto.trim().toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        lblInstruccion = new JLabel();
        lblBuscar = new JLabel();
        txtBuscar = new JTextField();
        btnTodas = new JButton();
        btnNinguna = new JButton();
        scrollFuentes = new JScrollPane();
        listaFuentes = new JList<>();
        lblSeleccion = new JLabel();
        btnAceptar = new JButton();
        btnCancelar = new JButton();

        // Closing through the window button disposes without setting aceptado, which seleccionar
        // treats as a cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - OTRAS FUENTES EN MAPA");
        setMinimumSize(new Dimension(650, 470));
        setModal(true);

        lblInstruccion.setFont(new Font("Arial", 0, 12));
        lblInstruccion.setText("Seleccione las fuentes que se incorporarán como capa contextual al Módulo Mapa.");

        lblBuscar.setFont(new Font("Arial", 0, 11));
        lblBuscar.setText("Buscar:");

        txtBuscar.setFont(new Font("Arial", 0, 11));

        btnTodas.setFont(new Font("Arial", 0, 10));
        btnTodas.setText("SELECCIONAR TODAS");
        btnTodas.addActionListener(this::btnTodasActionPerformed);

        btnNinguna.setFont(new Font("Arial", 0, 10));
        btnNinguna.setText("NINGUNA");
        btnNinguna.addActionListener(this::btnNingunaActionPerformed);

        listaFuentes.setFont(new Font("Arial", 0, 11));
        listaFuentes.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        scrollFuentes.setViewportView(listaFuentes);

        lblSeleccion.setFont(new Font("Arial", 1, 11));
        lblSeleccion.setText("0 fuentes seleccionadas");

        btnAceptar.setFont(new Font("Arial", 0, 10));
        btnAceptar.setText("ACEPTAR");
        btnAceptar.addActionListener(this::btnAceptarActionPerformed);

        btnCancelar.setFont(new Font("Arial", 0, 10));
        btnCancelar.setText("CANCELAR");
        btnCancelar.addActionListener(this::btnCancelarActionPerformed);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(lblInstruccion, GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lblBuscar)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(txtBuscar))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(btnTodas, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(btnNinguna, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                .addComponent(scrollFuentes)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lblSeleccion)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(btnAceptar, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblInstruccion)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblBuscar)
                                .addComponent(txtBuscar, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnTodas, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnNinguna, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollFuentes, GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblSeleccion)
                                .addComponent(btnAceptar, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
        );
        pack();
    }

    private void btnTodasActionPerformed(ActionEvent evt) {
        // Selects every available source, including those hidden by the filter.
        for (FuenteOtra fuente : fuentesDisponibles) {
            if (fuente != null && fuente.getIdFuente() != null && fuente.getIdFuente() > 0L) {
                idsSeleccionados.add(fuente.getIdFuente());
            }
        }
        reconstruirLista();
    }

    private void btnNingunaActionPerformed(ActionEvent evt) {
        // Clears hidden selections too, not just the visible rows.
        idsSeleccionados.clear();
        reconstruirLista();
    }

    private void btnAceptarActionPerformed(ActionEvent evt) {
        // Captures the visible selection once more before checking that it is not empty.
        capturarSeleccionVisible();
        // An empty selection keeps the dialog open with a warning instead of accepting.
        if (idsSeleccionados.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Seleccione al menos una fuente para mostrar en el mapa.",
                    "BELDELOR - OTRAS FUENTES EN MAPA",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        aceptado = true;
        // Disposing returns control to seleccionar, which then reads aceptado and the set.
        dispose();
    }

    private void btnCancelarActionPerformed(ActionEvent evt) {
        aceptado = false;
        dispose();
    }

    private JButton btnAceptar;
    private JButton btnCancelar;
    private JButton btnNinguna;
    private JButton btnTodas;
    private JLabel lblBuscar;
    private JLabel lblInstruccion;
    private JLabel lblSeleccion;
    private JList<String> listaFuentes;
    private JScrollPane scrollFuentes;
    private JTextField txtBuscar;
}
