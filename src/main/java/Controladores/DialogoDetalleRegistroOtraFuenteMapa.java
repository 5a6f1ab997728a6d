/*
 * Shows one record from an "OTRAS FUENTES" feed as a read-only, modal text listing, with the
 * source description in a header row above it. The constructor builds the widgets, sets the
 * modality, fills them from the source and record, then centers the dialog on the parent. The
 * static entry point wraps that and blocks until the dialog closes. Filling goes through a helper
 * that drops blank values, so only fields that hold text appear, always in the same fixed order.
 * Nothing is written back to the record.
 */
package Controladores;

import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * Diálogo de detalle para registros originados en fuentes BELDELOR "OTRAS FUENTES".
 * Muestra la información no vacía del registro seleccionado.
 *
 * <p>No modifica datos.</p>
 */
public final class DialogoDetalleRegistroOtraFuenteMapa extends JDialog {

    /**
     * Only a Frame parent is kept as owner; any other window, including a dialog, yields an
     * ownerless dialog, although centering still uses the original parent. initComponents must run
     * before cargarDatos, because cargarDatos writes into the labels and text area it creates. The
     * pack call inside initComponents also sizes the dialog, so setLocationRelativeTo centers the
     * final size.
     */
    public DialogoDetalleRegistroOtraFuenteMapa(Window parent, FuenteOtra fuente, RegistroOtraFuente registro) {
        super(parent instanceof Frame ? (Frame) parent : null, true);
        initComponents();
        // Replaces the plain modal flag set by super with application modality, which blocks input
        // to the application's other windows while the dialog is open.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        cargarDatos(fuente, registro);
        setLocationRelativeTo(parent);
    }

    /**
     * Because the dialog is modal, setVisible does not return until the dialog is disposed, so the
     * caller resumes only after the user closes it.
     */
    public static void mostrar(Window parent, FuenteOtra fuente, RegistroOtraFuente registro) {
        DialogoDetalleRegistroOtraFuenteMapa dialogo = new DialogoDetalleRegistroOtraFuenteMapa(parent, fuente, registro);
        dialogo.setVisible(true);
    }

    private void cargarDatos(FuenteOtra fuente, RegistroOtraFuente r) {
        // A null source falls back to the generic label. The origin label is fixed and never
        // depends on the arguments.
        String descripcionFuente = fuente == null ? "OTRAS FUENTES" : fuente.toString();
        lblOrigenValor.setText("OTRAS FUENTES");
        lblFuenteValor.setText(descripcionFuente);

        // Each agregar call appends at most one "label: value" line, so the order of calls below
        // is the display order. With a null record every value is empty, and the text area ends up
        // blank.
        StringBuilder sb = new StringBuilder(1024);
        // For a non-null record the reference is never blank: source id 3 and record id 17 give
        // "O:3:17". It is therefore always the first line shown.
        agregar(sb, "Referencia", r == null ? "" : "O:" + r.getIdFuente() + ":" + r.getIdRegistro());
        agregar(sb, "Fecha / hora", r == null ? "" : r.getFechaHora());
        agregar(sb, "Tipo de tráfico", r == null ? "" : r.getTipoTrafico());
        agregar(sb, "Nro A", r == null ? "" : r.getNumeroA());
        agregar(sb, "Nro B", r == null ? "" : r.getNumeroB());
        agregar(sb, "Dirección evento", r == null ? "" : r.getDireccionEvento());
        agregar(sb, "Duración / volumen", r == null ? "" : r.getDuracionVolumen());
        agregar(sb, "IMSI", r == null ? "" : r.getImsi());
        agregar(sb, "IMEI", r == null ? "" : r.getImei());
        agregar(sb, "IP", r == null ? "" : r.getIp());
        agregar(sb, "Celda", r == null ? "" : r.getCelda());
        agregar(sb, "Dirección celda", r == null ? "" : r.getDireccionCelda());
        agregar(sb, "Localidad", r == null ? "" : r.getLocalidad());
        agregar(sb, "Provincia", r == null ? "" : r.getProvincia());
        agregar(sb, "Latitud", r == null ? "" : r.getLatitud());
        agregar(sb, "Longitud", r == null ? "" : r.getLongitud());
        agregar(sb, "Radio cobertura", r == null ? "" : r.getRadioCobertura());
        agregar(sb, "Azimut", r == null ? "" : r.getAzimut());
        agregar(sb, "Apertura H", r == null ? "" : r.getAperturaHorizontal());
        agregar(sb, "Apertura V", r == null ? "" : r.getAperturaVertical());
        agregar(sb, "Estado SMS", r == null ? "" : r.getEstadoSms());
        agregar(sb, "Datos adicionales", r == null ? "" : r.getDatosExtra());

        // Moving the caret back to 0 keeps the scroll pane on the first line, instead of wherever
        // the caret ended after the new text was inserted.
        txtDetalle.setText(sb.toString());
        txtDetalle.setCaretPosition(0);
    }

    /**
     * Null and whitespace-only values are skipped, and all other values are trimmed. For example,
     * "  2145 " under "IMSI" becomes the line "IMSI: 2145" followed by a newline.
     */
    private static void agregar(StringBuilder sb, String etiqueta, String valor) {
        String limpio = valor == null ? "" : valor.trim();
        if (limpio.isEmpty()) return;
        sb.append(etiqueta).append(": ").append(limpio).append('\n');
    }

    private void initComponents() {
        lblOrigenTitulo = new JLabel();
        lblOrigenValor = new JLabel();
        lblFuenteTitulo = new JLabel();
        lblFuenteValor = new JLabel();
        scrollDetalle = new JScrollPane();
        txtDetalle = new JTextArea();
        btnCerrar = new JButton();

        // Closing from the window frame disposes the dialog exactly as the CERRAR button does,
        // which is what releases a blocked mostrar call.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Detalle OTRAS FUENTES");
        setMinimumSize(new java.awt.Dimension(620, 520));
        setModal(true);

        // Font style 1 makes the captions bold; style 0 keeps the values plain.
        lblOrigenTitulo.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        lblOrigenTitulo.setText("Origen:");
        lblOrigenValor.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        lblOrigenValor.setText("OTRAS FUENTES");
        lblFuenteTitulo.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        lblFuenteTitulo.setText("Fuente:");
        lblFuenteValor.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        // Placeholder only: cargarDatos always overwrites it, using the generic label when the
        // source is null.
        lblFuenteValor.setText("-");

        // The text area is read-only and wraps between words, so long values such as the
        // additional-data field break onto new lines instead of scrolling sideways.
        txtDetalle.setEditable(false);
        txtDetalle.setColumns(20);
        txtDetalle.setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        txtDetalle.setLineWrap(true);
        txtDetalle.setRows(5);
        txtDetalle.setWrapStyleWord(true);
        scrollDetalle.setViewportView(txtDetalle);

        btnCerrar.setFont(new java.awt.Font("Arial", 0, 10)); // NOI18N
        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { btnCerrarActionPerformed(evt); } });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane and the source value stretch with the window width, while the close
        // button stays right-aligned at a fixed width of 110 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scrollDetalle, GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblOrigenTitulo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblOrigenValor)
                        .addGap(24, 24, 24)
                        .addComponent(lblFuenteTitulo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblFuenteValor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnCerrar, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Only the scroll pane grows vertically. The caption row shares a single baseline, and the
        // button keeps a fixed height of 29 pixels.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblOrigenTitulo)
                    .addComponent(lblOrigenValor)
                    .addComponent(lblFuenteTitulo)
                    .addComponent(lblFuenteValor))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(scrollDetalle, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnCerrar, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        pack();
    }

    /**
     * Disposing ends the modal loop, so a pending mostrar call returns.
     */
    private void btnCerrarActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * These components are created in initComponents and stay null until it runs.
     */
    private JButton btnCerrar;
    private JLabel lblFuenteTitulo;
    private JLabel lblFuenteValor;
    private JLabel lblOrigenTitulo;
    private JLabel lblOrigenValor;
    private JScrollPane scrollDetalle;
    private JTextArea txtDetalle;
}
