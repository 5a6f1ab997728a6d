/*
 * Shows a non-modal table of the original source files behind an analysis context and fills it in
 * the background. The constructor builds the components, styles the table, centres the dialog and
 * immediately calls cargarAsync. That method runs
 * ServicioFuentesOriginalesContextualesAnaliticas.listar on a SwingWorker thread with the stored
 * resultado and consulta, then fills the read-only table on the event thread. lblEstado reports
 * loading, the row count or an empty context, or an error that is also shown in a message dialog.
 * mostrar is the single-call entry point.
 */
package Controladores;

import Herramientas.EstiloTablaAnalisis;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.FuenteOriginalContextualAnalitica;
import Modelo.Analisis.ResultadoAnalisisUnificado;

import Servicios.ServicioFuentesOriginalesContextualesAnaliticas;

import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public final class DialogoFuentesOriginalesContextuales extends JDialog {
    /**
     * Both values are only passed to listar on the worker thread; the dialog never changes them.
     */
    private final ResultadoAnalisisUnificado resultado;
    private final ConsultaReferenciasContextualesAnaliticas consulta;

    public DialogoFuentesOriginalesContextuales(
            Window parent,
            ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta
    ) {
        // Because the dialog is MODELESS, setVisible in mostrar returns at once and the caller
        // keeps running.
        super(parent, ModalityType.MODELESS);
        this.resultado = resultado;
        this.consulta = consulta;
        // initComponents must run first, because aplicar and cargarAsync use tablaFuentes and
        // lblEstado, which are created there. Loading starts before the dialog becomes visible.
        initComponents();
        EstiloTablaAnalisis.aplicar(tablaFuentes);
        setLocationRelativeTo(parent);
        cargarAsync();
    }

    public static void mostrar(
            Window parent,
            ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta
    ) {
        new DialogoFuentesOriginalesContextuales(parent, resultado, consulta)
                .setVisible(true);
    }

    private void cargarAsync() {
        lblEstado.setText("Recuperando equivalencias OF y archivos originales...");
        new SwingWorker<List<FuenteOriginalContextualAnalitica>, Void>() {
            @Override
            protected List<FuenteOriginalContextualAnalitica> doInBackground() {
                return new ServicioFuentesOriginalesContextualesAnaliticas()
                        .listar(resultado, consulta);
            }

            @Override
            protected void done() {
                try {
                    List<FuenteOriginalContextualAnalitica> fuentes = get();
                    DefaultTableModel m = (DefaultTableModel) tablaFuentes.getModel();
                    // Clears previous rows before refilling, so the model holds exactly the
                    // returned list.
                    m.setRowCount(0);
                    for (FuenteOriginalContextualAnalitica f : fuentes) {
                        // The order of these ten values must match the column headers declared in
                        // initComponents.
                        m.addRow(new Object[]{
                                f.getCodigoVisible(), f.getNombreArchivo(), f.getFormatoOrigen(),
                                f.getCriterio(), f.getValorConsultado(), f.getRegistrosContexto(),
                                f.getRangoVisible(), f.getRegistrosFuente(), f.getFechaImportacion(),
                                f.getHashSha256()});
                    }
                    lblEstado.setText(fuentes.isEmpty()
                            ? "El contexto seleccionado no contiene registros de OTRAS FUENTES."
                            : fuentes.size() + " fuente(s) original(es). OF-n identifica id_fuente=n; Reg. es el orden persistido dentro de esa fuente.");
                } catch (Exception ex) {
                    // Shows the underlying cause rather than the wrapper. If the cause has no
                    // message, its toString is used. A null list from listar also ends here,
                    // through the NullPointerException raised by the loop.
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudo recuperar el catálogo de fuentes originales.");
                    JOptionPane.showMessageDialog(DialogoFuentesOriginalesContextuales.this,
                            "No se pudo recuperar el catálogo de fuentes originales.\n\nDetalle: "
                                    + (c.getMessage() == null ? c.toString() : c.getMessage()),
                            "BELDELOR - Fuentes originales", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        lblTitulo = new javax.swing.JLabel();
        lblAyuda = new javax.swing.JLabel();
        scrollFuentes = new javax.swing.JScrollPane();
        tablaFuentes = new javax.swing.JTable();
        panelInferior = new javax.swing.JPanel();
        lblEstado = new javax.swing.JLabel();
        btnCerrar = new javax.swing.JButton();

        // Closing the window disposes it, exactly as the CERRAR button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Fuentes originales del contexto");
        setMinimumSize(new java.awt.Dimension(1050, 430));
        setPreferredSize(new java.awt.Dimension(1280, 560));

        lblTitulo.setFont(new java.awt.Font("Arial", 1, 16));
        lblTitulo.setText("FUENTES ORIGINALES · OTRAS FUENTES");
        lblAyuda.setText("OF-n identifica de forma estable id_fuente=n. Reg. corresponde al orden persistido del registro dentro de esa fuente; la identidad forense continúa siendo O:id_fuente:id_registro.");

        // Header clicks sort only the view; rows are always written through the model.
        tablaFuentes.setAutoCreateRowSorter(true);
        tablaFuentes.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{},
                new String[]{
                        "Referencia OF", "Archivo original", "Formato", "Criterio", "Valor consultado",
                        "Registros del contexto", "Rango en origen", "Registros de la fuente",
                        "Fecha importación", "SHA-256 original"
                }) {
            // Every column is read-only. The array must keep one entry per column, or
            // isCellEditable fails with an index error.
            boolean[] canEdit = new boolean[]{false, false, false, false, false, false, false, false, false, false};
            @Override public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        scrollFuentes.setViewportView(tablaFuentes);

        lblEstado.setText("Preparando catálogo...");
        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(this::btnCerrarActionPerformed);

        javax.swing.GroupLayout panelInferiorLayout = new javax.swing.GroupLayout(panelInferior);
        panelInferior.setLayout(panelInferiorLayout);
        // The status label absorbs the extra width, which keeps the CERRAR button at the right
        // edge.
        panelInferiorLayout.setHorizontalGroup(
                panelInferiorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(panelInferiorLayout.createSequentialGroup()
                                .addComponent(lblEstado, javax.swing.GroupLayout.DEFAULT_SIZE, 900, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(btnCerrar))
        );
        panelInferiorLayout.setVerticalGroup(
                panelInferiorLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(lblEstado)
                        .addComponent(btnCerrar)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The table column starts at 1256 pixels wide and grows with the window, while the margins
        // come from the container gaps.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(lblTitulo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(lblAyuda, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(scrollFuentes, javax.swing.GroupLayout.DEFAULT_SIZE, 1256, Short.MAX_VALUE)
                                        .addComponent(panelInferior, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblTitulo)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblAyuda)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(scrollFuentes, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(panelInferior, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );
        // Sizes the dialog from the 1280x560 preferred size set above; the 1050x430 minimum still
        // applies when it is resized.
        pack();
    }

    private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) { dispose(); }

    private javax.swing.JButton btnCerrar;
    private javax.swing.JLabel lblAyuda;
    private javax.swing.JLabel lblEstado;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JPanel panelInferior;
    private javax.swing.JScrollPane scrollFuentes;
    private javax.swing.JTable tablaFuentes;
}
