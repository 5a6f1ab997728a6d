/*
 * Asks the user which outputs to produce for the analytic map (PNG, PDF, KMZ and XLSX) and hands
 * the choice back without exporting anything itself. The static entry point opens the modal
 * dialog, waits for it to close and returns whatever the buttons stored in the shared result
 * field. After Exportar that is a snapshot of the four check boxes; after Cancelar or closing the
 * window it is null. Exportar refuses to close the dialog while no box is ticked.
 */
package Controladores;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public final class DialogoExportacionMapaAnaliticoContextual extends JDialog {
    /**
     * Immutable snapshot of the four check boxes. Its package-private constructor means only code
     * in this package can create one.
     */
    public static final class Resultado {
        private final boolean png, pdf, kmz, xlsx;
        Resultado(boolean png,boolean pdf,boolean kmz,boolean xlsx){this.png=png;this.pdf=pdf;this.kmz=kmz;this.xlsx=xlsx;}
        public boolean isPng(){return png;} public boolean isPdf(){return pdf;} public boolean isKmz(){return kmz;} public boolean isXlsx(){return xlsx;}
    }
    /**
     * Stays null unless Exportar succeeds, so a null value means the user backed out.
     */
    private Resultado resultado;

    public DialogoExportacionMapaAnaliticoContextual(Window parent){
        // Uses application modality and accepts any Window as owner, so a dialog parent also keeps
        // ownership.
        super(parent, ModalityType.APPLICATION_MODAL); initComponents(); setLocationRelativeTo(parent);
    }
    /**
     * setVisible blocks until dispose, then resultado is read. Closing from the window frame never
     * assigns resultado, so that path also returns null.
     */
    public static Resultado mostrar(Window parent){DialogoExportacionMapaAnaliticoContextual d=new DialogoExportacionMapaAnaliticoContextual(parent);d.setVisible(true);return d.resultado;}
    private void btnExportarActionPerformed(java.awt.event.ActionEvent evt){
        // With nothing ticked, the warning is shown and the dialog stays open with resultado
        // untouched.
        if(!chkPng.isSelected()&&!chkPdf.isSelected()&&!chkKmz.isSelected()&&!chkXlsx.isSelected()){JOptionPane.showMessageDialog(this,"Seleccione al menos una salida.","BELDELOR - Exportación",JOptionPane.WARNING_MESSAGE);return;}
        // Captures the boxes as they are at this click. For example, if only PNG and XLSX are
        // ticked, png and xlsx are true while pdf and kmz are false.
        resultado=new Resultado(chkPng.isSelected(),chkPdf.isSelected(),chkKmz.isSelected(),chkXlsx.isSelected()); dispose();
    }
    /**
     * Cleared explicitly, so cancelling always yields null.
     */
    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt){resultado=null;dispose();}

    private void initComponents(){
        lblTitulo=new JLabel(); lblAyuda=new JLabel(); panelSalidas=new JPanel(); chkPng=new JCheckBox(); chkPdf=new JCheckBox(); chkKmz=new JCheckBox(); chkXlsx=new JCheckBox(); lblForense=new JLabel(); btnCancelar=new JButton(); btnExportar=new JButton();
        // The dialog has a fixed size, which pack computes from the layout below.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE); setTitle("BELDELOR - Exportar mapa analítico"); setResizable(false);
        lblTitulo.setFont(new java.awt.Font("Arial", 1, 15)); lblTitulo.setText("EXPORTAR MAPA Y REFERENCIAS CONTEXTUALES");
        lblAyuda.setText("Las salidas corresponden exclusivamente a la selección geográfica visible y conservan sus referencias persistentes.");
        panelSalidas.setBorder(BorderFactory.createTitledBorder("SALIDAS"));
        // All four outputs start ticked, so pressing Exportar straight away requests every format.
        chkPng.setSelected(true); chkPng.setText("Mapa como imagen PNG");
        chkPdf.setSelected(true); chkPdf.setText("Documento cartográfico PDF");
        chkKmz.setSelected(true); chkKmz.setText("Mapa geográfico KMZ");
        chkXlsx.setSelected(true); chkXlsx.setText("Referencias asociadas XLSX");
        GroupLayout ps=new GroupLayout(panelSalidas); panelSalidas.setLayout(ps); ps.setHorizontalGroup(ps.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(ps.createSequentialGroup().addContainerGap().addGroup(ps.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(chkPng).addComponent(chkPdf).addComponent(chkKmz).addComponent(chkXlsx)).addContainerGap(-1,Short.MAX_VALUE)));
        ps.setVerticalGroup(ps.createSequentialGroup().addContainerGap().addComponent(chkPng).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(chkPdf).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(chkKmz).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(chkXlsx).addContainerGap());
        // This text is informational only; nothing in this dialog hashes or copies files.
        lblForense.setText("Con sesión forense activa, cada archivo se registra en la cadena vigente con SHA-256 y copia controlada.");
        btnCancelar.setText("CANCELAR"); btnCancelar.addActionListener(this::btnCancelarActionPerformed); btnExportar.setText("EXPORTAR"); btnExportar.addActionListener(this::btnExportarActionPerformed);
        // The outputs panel stretches to the widest row, and both buttons sit right-aligned with
        // Cancelar before Exportar.
        GroupLayout l=new GroupLayout(getContentPane()); getContentPane().setLayout(l); l.setHorizontalGroup(l.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(l.createSequentialGroup().addContainerGap().addGroup(l.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblTitulo).addComponent(lblAyuda).addComponent(panelSalidas,0,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE).addComponent(lblForense).addGroup(GroupLayout.Alignment.TRAILING,l.createSequentialGroup().addGap(0,0,Short.MAX_VALUE).addComponent(btnCancelar).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnExportar))).addContainerGap()));
        l.setVerticalGroup(l.createSequentialGroup().addContainerGap().addComponent(lblTitulo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblAyuda).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(panelSalidas,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(lblForense).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(l.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnCancelar).addComponent(btnExportar)).addContainerGap());
        pack();
    }
    private JButton btnCancelar,btnExportar; private JCheckBox chkKmz,chkPdf,chkPng,chkXlsx; private JLabel lblAyuda,lblForense,lblTitulo; private JPanel panelSalidas;
}
