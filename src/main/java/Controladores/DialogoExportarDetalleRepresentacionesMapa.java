/*
 * A modal dialog where the user picks one map view and an output format for exporting the list of
 * that view's visible representations. mostrar builds the dialog, fills it through cargar and
 * shows it. Because the dialog is application-modal, setVisible blocks until aceptar or cancelar
 * disposes it, and mostrar then returns the stored Resultado. The map combo is filled only with
 * targets that have a map panel. Each change of selection runs actualizarResumen, which recounts
 * the panel's visible representations into the summary labels and turns the export button on or
 * off. aceptar checks the list again before it accepts, so an empty view never produces a result.
 */
package Controladores;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.ObjetivoCapturaMapa;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class DialogoExportarDetalleRepresentacionesMapa extends JDialog {

    /**
     * Output formats offered in the format combo, which shows each constant's descripcion; for
     * example PDF_Y_TXT appears as "PDF + TXT".
     */
    public enum Formato {
        PDF("PDF"),
        TXT("TXT"),
        PDF_Y_TXT("PDF + TXT");

        private final String descripcion;

        Formato(String descripcion) {
            this.descripcion = descripcion;
        }

        /**
         * JComboBox draws items with toString, so this text is the label the user sees rather than
         * the constant name.
         */
        @Override
        public String toString() {
            return descripcion;
        }
    }

    /**
     * Immutable pair of the chosen map target and format. The constructor is private, so only this
     * dialog can create one, and only aceptar does so after its checks pass.
     */
    public static final class Resultado {
        private final ObjetivoCapturaMapa objetivo;
        private final Formato formato;

        private Resultado(ObjetivoCapturaMapa objetivo, Formato formato) {
            this.objetivo = objetivo;
            this.formato = formato;
        }

        public ObjetivoCapturaMapa getObjetivo() {
            return objetivo;
        }

        public Formato getFormato() {
            return formato;
        }
    }

    /**
     * Stays null unless aceptar succeeds. Cancelling or closing the window leaves it null, and
     * mostrar reads that null as "nothing chosen".
     */
    private Resultado resultado;

    private JButton btnCancelar;
    private JButton btnExportar;
    private JComboBox<Formato> cmbFormato;
    private JComboBox<ObjetivoCapturaMapa> cmbMapa;
    private JLabel lblCantidad;
    private JLabel lblCantidadValor;
    private JLabel lblComposicion;
    private JLabel lblComposicionValor;
    private JLabel lblFormato;
    private JLabel lblMapa;
    private JLabel lblMapaBase;
    private JLabel lblMapaBaseValor;
    private JLabel lblNota;
    private JLabel lblSubtitulo;
    private JLabel lblTitulo;
    private JPanel panelAcciones;
    private JPanel panelCabecera;
    private JPanel panelResumen;
    private JPanel panelSeleccion;

    /**
     * The order matters: initComponents creates the combos and labels that cargar fills, and
     * placement runs last so the packed size is already known when centring on the parent.
     */
    public DialogoExportarDetalleRepresentacionesMapa(Window parent, List<ObjetivoCapturaMapa> objetivos) {
        super(parent, ModalityType.APPLICATION_MODAL);
        initComponents();
        cargar(objetivos);
        setLocationRelativeTo(parent);
    }

    /**
     * setVisible(true) on this modal dialog returns only after dispose, so resultado is read once
     * the user has decided. Callers get null on cancel or close, otherwise the chosen target and
     * format.
     */
    public static Resultado mostrar(Window parent, List<ObjetivoCapturaMapa> objetivos) {
        DialogoExportarDetalleRepresentacionesMapa dialogo = new DialogoExportarDetalleRepresentacionesMapa(parent, objetivos);
        dialogo.setVisible(true);
        return dialogo.resultado;
    }

    /**
     * Rebuilds both combos from scratch. A null list or null entries are skipped, as are targets
     * whose getMapaPanel() is null, so every item in cmbMapa has a panel at load time.
     */
    private void cargar(List<ObjetivoCapturaMapa> objetivos) {
        cmbMapa.removeAllItems();
        if (objetivos != null) {
            for (ObjetivoCapturaMapa objetivo : objetivos) {
                if (objetivo != null && objetivo.getMapaPanel() != null) {
                    cmbMapa.addItem(objetivo);
                }
            }
        }
        cmbFormato.removeAllItems();
        for (Formato formato : Formato.values()) {
            cmbFormato.addItem(formato);
        }
        // PDF is the preselected format every time the dialog opens.
        cmbFormato.setSelectedItem(Formato.PDF);
        // Runs the summary explicitly so the labels match whatever item the combo selected while
        // it was filled.
        actualizarResumen();
        // The next line runs after actualizarResumen and overrides it. The button is enabled
        // whenever at least one map was loaded, even if the selected map has no visible
        // representations; aceptar covers that case with an information message.
        btnExportar.setEnabled(cmbMapa.getItemCount() > 0);
    }

    /**
     * Shows the selected map's total of visible representations, its base-map description and a
     * split by origin, and enables export only when the list is not empty.
     */
    private void actualizarResumen() {
        ObjetivoCapturaMapa objetivo = (ObjetivoCapturaMapa) cmbMapa.getSelectedItem();
        // With no selection, for example an empty combo, the labels show placeholders and export
        // is disabled.
        if (objetivo == null || objetivo.getMapaPanel() == null) {
            lblCantidadValor.setText("0");
            lblMapaBaseValor.setText("—");
            lblComposicionValor.setText("Sin mapa seleccionado");
            btnExportar.setEnabled(false);
            return;
        }

        List<MapaPreviewPanel.RepresentacionVisibleCaptura> visibles =
                objetivo.getMapaPanel().obtenerRepresentacionesVisiblesCaptura();
        int general = 0;
        int otras = 0;
        // Origins are compared without regard to case, and a null origin simply matches neither
        // bucket. Example: entries with origins "general", "GENERAL", "Otras Fuentes", "X" plus
        // one null entry show a total of 5 and the text "GENERAL: 2 · OTRAS FUENTES: 1".
        for (MapaPreviewPanel.RepresentacionVisibleCaptura r : visibles) {
            if (r == null) {
                continue;
            }
            if ("OTRAS FUENTES".equalsIgnoreCase(r.getOrigen())) {
                otras++;
            } else if ("GENERAL".equalsIgnoreCase(r.getOrigen())) {
                general++;
            }
        }
        // The total counts every entry of the list, including null entries and origins outside the
        // two buckets, so it can exceed GENERAL plus OTRAS FUENTES.
        lblCantidadValor.setText(String.valueOf(visibles.size()));
        // A null base-map type shows the same dash placeholder used when nothing is selected.
        lblMapaBaseValor.setText(objetivo.getMapaPanel().getTipoMapaBase() == null
                ? "—" : objetivo.getMapaPanel().getTipoMapaBase().getDescripcion());
        lblComposicionValor.setText("GENERAL: " + general + " · OTRAS FUENTES: " + otras);
        btnExportar.setEnabled(!visibles.isEmpty());
    }

    /**
     * Confirms the choice. It asks the panel for its visible representations again rather than
     * trusting the summary labels, so the decision uses the list as it is at the moment of
     * clicking.
     */
    private void aceptar() {
        ObjetivoCapturaMapa objetivo = (ObjetivoCapturaMapa) cmbMapa.getSelectedItem();
        Formato formato = (Formato) cmbFormato.getSelectedItem();
        if (objetivo == null || formato == null) {
            return;
        }
        List<MapaPreviewPanel.RepresentacionVisibleCaptura> visibles =
                objetivo.getMapaPanel().obtenerRepresentacionesVisiblesCaptura();
        // An empty view is refused with an information message and the dialog stays open. The
        // summary is refreshed so the labels and button match the empty list.
        if (visibles.isEmpty()) {
            JOptionPane.showMessageDialog(
                    this,
                    "La vista seleccionada no contiene representaciones visibles para exportar.",
                    "BELDELOR - Detalle de representaciones",
                    JOptionPane.INFORMATION_MESSAGE);
            actualizarResumen();
            return;
        }
        // Only this path stores a result. dispose then ends the modal wait, so mostrar returns
        // this value.
        resultado = new Resultado(objetivo, formato);
        dispose();
    }

    /**
     * Clearing resultado before dispose makes mostrar return null even if a result was stored
     * earlier.
     */
    private void cancelar() {
        resultado = null;
        dispose();
    }

    /**
     * Builds the component tree: a header, a SALIDA panel with the two combos, a VISTA ACTUAL
     * summary panel and a right-aligned button row, all stacked vertically with GroupLayout.
     */
    @SuppressWarnings("all")
    private void initComponents() {

        panelCabecera = new JPanel();
        lblTitulo = new JLabel();
        lblSubtitulo = new JLabel();
        panelSeleccion = new JPanel();
        lblMapa = new JLabel();
        cmbMapa = new JComboBox<>();
        lblFormato = new JLabel();
        cmbFormato = new JComboBox<>();
        panelResumen = new JPanel();
        lblCantidad = new JLabel();
        lblCantidadValor = new JLabel();
        lblMapaBase = new JLabel();
        lblMapaBaseValor = new JLabel();
        lblComposicion = new JLabel();
        lblComposicionValor = new JLabel();
        lblNota = new JLabel();
        panelAcciones = new JPanel();
        btnCancelar = new JButton();
        btnExportar = new JButton();

        // Closing with the window button disposes without touching resultado, so it behaves like
        // CANCELAR and mostrar gets null.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Exportar detalle de representaciones");
        // pack enlarges the window to at least 600x360 if the preferred size is smaller. Together
        // with setResizable(false), that size stays fixed.
        setMinimumSize(new java.awt.Dimension(600, 360));
        // setModal(true) selects the default modality type, which is application-modal, the same
        // type passed to the constructor.
        setModal(true);
        setResizable(false);

        // In these Font calls style 1 is bold and 0 is plain; labels that name a field are bold
        // and the values next to them are plain.
        lblTitulo.setFont(new java.awt.Font("Arial", 1, 18));
        lblTitulo.setText("EXPORTAR DETALLE DE REPRESENTACIONES");

        lblSubtitulo.setFont(new java.awt.Font("Arial", 0, 11));
        lblSubtitulo.setText("Genera una salida documental independiente con todas las representaciones visibles de la vista seleccionada.");

        GroupLayout panelCabeceraLayout = new GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        // Title and subtitle share one left edge. The flexible trailing gap lets the header
        // stretch across the full dialog width.
        panelCabeceraLayout.setHorizontalGroup(
            panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblTitulo)
                    .addComponent(lblSubtitulo))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelCabeceraLayout.setVerticalGroup(
            panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitulo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblSubtitulo)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelSeleccion.setBorder(BorderFactory.createTitledBorder("SALIDA"));

        lblMapa.setFont(new java.awt.Font("Arial", 1, 11));
        lblMapa.setText("Mapa / vista:");

        cmbMapa.setFont(new java.awt.Font("Arial", 0, 11));
        // Every selection change in the map combo goes through cmbMapaActionPerformed to
        // actualizarResumen, keeping the summary and the export button in step with the chosen
        // map.
        cmbMapa.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbMapaActionPerformed(evt);
            }
        });

        lblFormato.setFont(new java.awt.Font("Arial", 1, 11));
        lblFormato.setText("Formato:");

        cmbFormato.setFont(new java.awt.Font("Arial", 0, 11));

        GroupLayout panelSeleccionLayout = new GroupLayout(panelSeleccion);
        panelSeleccion.setLayout(panelSeleccionLayout);
        // Two columns: labels, then an 18-pixel gap, then combos that grow to fill the remaining
        // width.
        panelSeleccionLayout.setHorizontalGroup(
            panelSeleccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelSeleccionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelSeleccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblMapa)
                    .addComponent(lblFormato))
                .addGap(18, 18, 18)
                .addGroup(panelSeleccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cmbMapa, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cmbFormato, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each label is baseline-aligned with its combo, and each combo is fixed at 28 pixels
        // high.
        panelSeleccionLayout.setVerticalGroup(
            panelSeleccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelSeleccionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelSeleccionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMapa)
                    .addComponent(cmbMapa, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelSeleccionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFormato)
                    .addComponent(cmbFormato, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelResumen.setBorder(BorderFactory.createTitledBorder("VISTA ACTUAL"));

        lblCantidad.setFont(new java.awt.Font("Arial", 1, 11));
        lblCantidad.setText("Representaciones visibles:");

        lblCantidadValor.setFont(new java.awt.Font("Arial", 0, 11));
        lblCantidadValor.setText("0");

        lblMapaBase.setFont(new java.awt.Font("Arial", 1, 11));
        lblMapaBase.setText("Mapa base:");

        lblMapaBaseValor.setFont(new java.awt.Font("Arial", 0, 11));
        lblMapaBaseValor.setText("—");

        lblComposicion.setFont(new java.awt.Font("Arial", 1, 11));
        lblComposicion.setText("Composición:");

        lblComposicionValor.setFont(new java.awt.Font("Arial", 0, 11));
        lblComposicionValor.setText("GENERAL: 0 · OTRAS FUENTES: 0");

        lblNota.setFont(new java.awt.Font("Arial", 0, 10));
        lblNota.setText("El PDF incluye la captura del mapa, contexto, indicadores y el listado completo. No requiere análisis ni sesión forense.");

        GroupLayout panelResumenLayout = new GroupLayout(panelResumen);
        panelResumen.setLayout(panelResumenLayout);
        // The note spans the full panel width. Below it, the three names form one column and their
        // values a second, stretchable column after an 18-pixel gap.
        panelResumenLayout.setHorizontalGroup(
            panelResumenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelResumenLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelResumenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblNota, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelResumenLayout.createSequentialGroup()
                        .addGroup(panelResumenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblCantidad)
                            .addComponent(lblMapaBase)
                            .addComponent(lblComposicion))
                        .addGap(18, 18, 18)
                        .addGroup(panelResumenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblCantidadValor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblMapaBaseValor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblComposicionValor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                )
                .addContainerGap())
        );
        // Rows are baseline-aligned pairs with related spacing, and a larger unrelated gap before
        // the note.
        panelResumenLayout.setVerticalGroup(
            panelResumenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelResumenLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelResumenLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCantidad)
                    .addComponent(lblCantidadValor))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelResumenLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMapaBase)
                    .addComponent(lblMapaBaseValor))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelResumenLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblComposicion)
                    .addComponent(lblComposicionValor))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblNota)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnCancelar.setFont(new java.awt.Font("Arial", 0, 11));
        btnCancelar.setText("CANCELAR");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnExportar.setFont(new java.awt.Font("Arial", 1, 11));
        btnExportar.setText("EXPORTAR");
        btnExportar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportarActionPerformed(evt);
            }
        });

        GroupLayout panelAccionesLayout = new GroupLayout(panelAcciones);
        panelAcciones.setLayout(panelAccionesLayout);
        // The leading flexible gap pushes both buttons to the right edge. EXPORTAR has a fixed
        // width of 110 and both buttons are 29 pixels high.
        panelAccionesLayout.setHorizontalGroup(
            panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, panelAccionesLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnCancelar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnExportar, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        panelAccionesLayout.setVerticalGroup(
            panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelAccionesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnExportar, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The header is added without container gaps, so it reaches the dialog edges, while the
        // other three panels sit inside standard margins and share one width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panelCabecera, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelSeleccion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelResumen, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelAcciones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each panel keeps its preferred height, and the final flexible gap takes up any extra
        // height given by the minimum size.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(panelCabecera, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelSeleccion, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelResumen, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelAcciones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Computes the preferred size from the layout above. This must come before the
        // constructor's setLocationRelativeTo so centring uses the real size.
        pack();
    }

    /**
     * Also fires while cargar fills the combo; actualizarResumen tolerates the empty or partly
     * filled state at that moment.
     */
    private void cmbMapaActionPerformed(ActionEvent evt) {
        actualizarResumen();
    }

    /**
     * Export is confirmed only through aceptar, which may keep the dialog open if the selected
     * view has nothing to export.
     */
    private void btnExportarActionPerformed(ActionEvent evt) {
        aceptar();
    }

    /**
     * Cancelling always closes the dialog with a null result.
     */
    private void btnCancelarActionPerformed(ActionEvent evt) {
        cancelar();
    }

}
