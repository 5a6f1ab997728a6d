/*
 * Lets the user choose PNG, PDF or XLSX output for the heat map and returns the choice as an
 * immutable record. KMZ is never offered, and an on-screen note explains why. mostrar finds the
 * owner window from any component, opens the modal dialog and, once it closes, reads the result
 * field set by the buttons. That field holds a snapshot of the three boxes after aceptar succeeds,
 * or null after cancelling or closing the window. Exportar delegates to aceptar, which keeps the
 * dialog open while nothing is ticked.
 */
package Controladores;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Selector de formatos para el mapa de calor analítico.
 *
 * <p>El mapa de calor es una capa raster de intensidad.
 * Exportarlo como KMZ (puntos normales) distorsionaría su sentido cartográfico
 * y por eso este diálogo sólo ofrece PNG, PDF y XLSX.</p>
 */
public class DialogoExportacionMapaCalorAnalitico extends JDialog {

    /**
     * Holds three flags only: there is no KMZ field, so a caller cannot request that output
     * through this dialog. Its package-private constructor limits creation to this package.
     */
    public static final class Resultado {
        private final boolean png;
        private final boolean pdf;
        private final boolean xlsx;

        Resultado(boolean png, boolean pdf, boolean xlsx) {
            this.png = png;
            this.pdf = pdf;
            this.xlsx = xlsx;
        }

        public boolean isPng() { return png; }
        public boolean isPdf() { return pdf; }
        public boolean isXlsx() { return xlsx; }
    }

    /**
     * Null until aceptar succeeds, so a null value after the dialog closes means no export was
     * requested.
     */
    private Resultado resultado = null;

    /**
     * Walks up from the given component to its window; a null component or a window that is not a
     * Frame gives an ownerless dialog. setLocationRelativeTo then centers the dialog on the
     * component, or on the screen when the component is null. Because the dialog is modal,
     * setVisible blocks, so resultado is read only after the dialog is disposed.
     */
    public static Resultado mostrar(java.awt.Component padre) {
        java.awt.Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        Frame owner = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoExportacionMapaCalorAnalitico dialogo = new DialogoExportacionMapaCalorAnalitico(owner);
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
        return dialogo.resultado;
    }

    public DialogoExportacionMapaCalorAnalitico(Frame parent) {
        // Passing true makes the dialog modal with the default modality type.
        super(parent, true);
        initComponents();
        // Por defecto se sugieren todos los formatos compatibles; el usuario decide.
        chkPng.setSelected(true);
        chkPdf.setSelected(true);
        chkXlsx.setSelected(true);
    }

    private void aceptar() {
        // When no box is ticked, validation keeps the dialog open and leaves resultado unchanged.
        if (!chkPng.isSelected() && !chkPdf.isSelected() && !chkXlsx.isSelected()) {
            JOptionPane.showMessageDialog(this, "Seleccione al menos un formato de salida.",
                    "BELDELOR - Exportar mapa de calor", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Takes a snapshot at the moment of acceptance. For example, with only PDF unticked the
        // result reports png true, pdf false and xlsx true. Disposing afterwards releases the
        // blocked mostrar call.
        resultado = new Resultado(chkPng.isSelected(), chkPdf.isSelected(), chkXlsx.isSelected());
        dispose();
    }

    private void initComponents() {
        panelFormatos = new JPanel();
        chkPng = new JCheckBox();
        chkPdf = new JCheckBox();
        chkXlsx = new JCheckBox();
        lblNota = new JLabel();
        panelBotones = new JPanel();
        btnExportar = new JButton();
        btnCancelar = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Exportar mapa de calor analítico");
        // The preferred size is set before pack, so pack adopts 610 by 330 rather than the size
        // computed from the layout. Resizing is then disabled.
        setMinimumSize(new Dimension(560, 300));
        setPreferredSize(new Dimension(610, 330));
        setResizable(false);

        panelFormatos.setBorder(BorderFactory.createTitledBorder("FORMATOS DE SALIDA"));

        chkPng.setText("PNG - imagen del mapa con la capa de intensidad real");
        chkPdf.setText("PDF - documento cartográfico con la misma imagen de intensidad");
        chkXlsx.setText("XLSX - datos agregados que originan el mapa de calor");

        // The HTML markup lets the label wrap and makes its first sentence bold. Its height is
        // fixed at 58 pixels in the vertical group below, so the text must fit within that height.
        lblNota.setText("<html><b>KMZ no se ofrece para este mapa.</b> La capa de calor es raster/intensidad; " +
                "convertirla en puntos normales modificaría su significado cartográfico.</html>");

        GroupLayout panelFormatosLayout = new GroupLayout(panelFormatos);
        panelFormatos.setLayout(panelFormatosLayout);
        // The check boxes and the note share one column that stretches with the panel; 544 is the
        // note's preferred width.
        panelFormatosLayout.setHorizontalGroup(
            panelFormatosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormatosLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFormatosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(chkPng, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(chkPdf, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(chkXlsx, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblNota, GroupLayout.DEFAULT_SIZE, 544, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelFormatosLayout.setVerticalGroup(
            panelFormatosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormatosLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chkPng)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkPdf)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkXlsx)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblNota, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Method references route both buttons to the handlers at the end of the class.
        btnExportar.setText("EXPORTAR");
        btnExportar.addActionListener(this::btnExportarActionPerformed);
        btnCancelar.setText("CANCELAR");
        btnCancelar.addActionListener(this::btnCancelarActionPerformed);

        GroupLayout panelBotonesLayout = new GroupLayout(panelBotones);
        panelBotones.setLayout(panelBotonesLayout);
        // A leading flexible gap pushes the buttons to the right edge, with Exportar first; each
        // button is 120 by 31 pixels.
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
                    .addComponent(panelFormatos, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelBotones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // A trailing flexible gap absorbs any extra height, leaving both panels at their preferred
        // heights.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelFormatos, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelBotones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * All validation and result building is delegated to aceptar.
     */
    private void btnExportarActionPerformed(java.awt.event.ActionEvent evt) {
        aceptar();
    }

    /**
     * Both cancelling and closing from the window frame end with resultado null, but only this
     * path clears it explicitly.
     */
    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {
        resultado = null;
        dispose();
    }

    /**
     * These fields are filled by initComponents; the constructor's default selections depend on it
     * having run first.
     */
    private JButton btnCancelar;
    private JButton btnExportar;
    private JCheckBox chkPdf;
    private JCheckBox chkPng;
    private JCheckBox chkXlsx;
    private JLabel lblNota;
    private JPanel panelBotones;
    private JPanel panelFormatos;
}
