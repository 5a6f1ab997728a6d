/*
 * A non-modal dialog that shows the snapshots (Instantanea) published by
 * MonitorExportacionCentral. Snapshots reach actualizar from any thread, and it re-posts itself to
 * the event dispatch thread before touching components. There it records the destination once per
 * export cycle, keyed by the cycle's start time, then fills the labels, progress bar, buttons and
 * header in that order. An INACTIVA snapshot resets everything to the rest state and hides the
 * window; other states show it and bring it to front. Both the title-bar close and the CERRAR
 * button go through intentarCerrar, which turns a close during an active export into a
 * cancellation prompt and clears the central monitor after a finished cycle.
 */
package ZallaNor;

import Servicios.MonitorExportacionCentral;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Ventana no modal que muestra el progreso de las exportaciones.
 */
public class VentanaMonitorExportacion extends JDialog {

    /**
     * Integer formatter for the Spanish (Argentina) locale, so the counts in construirConteo get
     * that locale's digit grouping.
     */
    private final NumberFormat formatoNumero = NumberFormat.getIntegerInstance(new Locale("es", "AR"));
    /**
     * Start time of the cycle whose destination is held in destinoCiclo. The value -1 means no
     * cycle is held, and it never matches a real start because actualizar only records start times
     * greater than zero.
     */
    private long cicloInicioMillis = -1L;
    /**
     * Destination text taken from the detail of the first snapshot of a cycle. Later snapshots of
     * the same cycle update the detail area but leave this value unchanged.
     */
    private String destinoCiclo = "";

    /**
     * Passing false to the superclass makes the dialog non-modal. initComponents must run first
     * because configurarVentana and aplicarReposo use the components it creates.
     */
    public VentanaMonitorExportacion(Frame parent) {
        super(parent, false);
        initComponents();
        configurarVentana();
        aplicarReposo();
    }

    /**
     * Excluding the dialog from application modality keeps it usable while another modal dialog of
     * the application is open. The closing listener works together with DO_NOTHING_ON_CLOSE from
     * initComponents, so the title-bar close runs the same checks as the CERRAR button.
     */
    private void configurarVentana() {
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                intentarCerrar();
            }
        });
    }

    /**
     * Calls made off the event dispatch thread are re-queued with the same snapshot and return
     * immediately, so Swing state is only changed on that thread. A null snapshot is ignored.
     */
    public void actualizar(MonitorExportacionCentral.Instantanea instantanea) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> actualizar(instantanea));
            return;
        }

        if (instantanea == null) {
            return;
        }

        // A new cycle is recognised by a positive start time different from the one held. Example:
        // start 1000 with detail " out.csv " stores "out.csv". A later snapshot with start 1000
        // and detail "Writing sheet 2" keeps "out.csv" as the destination but shows the new text
        // in the detail area.
        if (instantanea.getInicioMillis() > 0 && instantanea.getInicioMillis() != cicloInicioMillis) {
            cicloInicioMillis = instantanea.getInicioMillis();
            destinoCiclo = instantanea.getDetalle() == null ? "" : instantanea.getDetalle().trim();
        }

        // The rest state is applied after the cycle check, so aplicarReposo also clears the start
        // time and destination just recorded. The next active snapshot therefore records a fresh
        // destination.
        if (instantanea.getEstado() == MonitorExportacionCentral.Estado.INACTIVA) {
            aplicarReposo();
            setVisible(false);
            return;
        }

        lblTipoValor.setText(valorOGuion(instantanea.getTipo()));
        lblDestinoValor.setText(valorOGuion(destinoCiclo));
        lblEtapaValor.setText(valorOGuion(instantanea.getEtapa()));
        lblRegistrosValor.setText(construirConteo(instantanea));
        txtDetalle.setText(valorOGuion(instantanea.getDetalle()));
        // Moving the caret back to 0 keeps the scroll pane showing the start of the detail text
        // instead of the end.
        txtDetalle.setCaretPosition(0);

        // These three calls only read the snapshot and write separate components, so their order
        // does not affect the result.
        actualizarBarra(instantanea);
        actualizarAcciones(instantanea);
        actualizarTituloEstado(instantanea);

        // The dialog is packed and centred on its owner only when it is hidden. A visible window
        // keeps its position on later updates, but each update still raises it.
        if (!isVisible()) {
            pack();
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
        toFront();
    }

    /**
     * Each terminal state fixes the bar and returns. ERROR shows 0, CANCELADA keeps the last
     * reported percentage, and COMPLETADA forces 100 whatever percentage was reported. Other
     * states use the snapshot's percentage, or an indeterminate bar while the export is active and
     * flagged indeterminate.
     */
    private void actualizarBarra(MonitorExportacionCentral.Instantanea i) {
        MonitorExportacionCentral.Estado estado = i.getEstado();
        boolean activa = i.isActiva();

        if (estado == MonitorExportacionCentral.Estado.ERROR) {
            progressExportacion.setIndeterminate(false);
            progressExportacion.setValue(0);
            progressExportacion.setString("ERROR");
            return;
        }

        if (estado == MonitorExportacionCentral.Estado.CANCELADA) {
            progressExportacion.setIndeterminate(false);
            progressExportacion.setValue(i.getPorcentaje());
            progressExportacion.setString("CANCELADA");
            return;
        }

        if (estado == MonitorExportacionCentral.Estado.COMPLETADA) {
            progressExportacion.setIndeterminate(false);
            progressExportacion.setValue(100);
            progressExportacion.setString("100 %");
            return;
        }

        // An inactive snapshot never sets the bar to indeterminate, even if it is flagged so. In
        // indeterminate mode only the text changes and the last value is left as it was. A
        // determinate snapshot reporting 42 sets the value to 42 and the text to "42 %".
        progressExportacion.setIndeterminate(activa && i.isIndeterminado());
        if (progressExportacion.isIndeterminate()) {
            progressExportacion.setString("Procesando...");
        } else {
            progressExportacion.setValue(i.getPorcentaje());
            progressExportacion.setString(i.getPorcentaje() + " %");
        }
    }

    /**
     * Cancelling counts as in progress if the state is CANCELANDO or a request is already flagged.
     * Example: an active export with a pending request disables both buttons and shows
     * "CANCELANDO...". An inactive snapshot disables cancel and enables close.
     */
    private void actualizarAcciones(MonitorExportacionCentral.Instantanea i) {
        boolean activa = i.isActiva();
        boolean cancelando = i.getEstado() == MonitorExportacionCentral.Estado.CANCELANDO
                || i.isCancelacionSolicitada();

        btnCancelar.setEnabled(activa && !cancelando);
        btnCancelar.setText(cancelando ? "CANCELANDO..." : "CANCELAR EXPORTACIÓN");
        btnCerrar.setEnabled(!activa);
    }

    /**
     * Maps each listed state to header text. Any state not listed falls back to the generic title
     * that aplicarReposo also uses.
     */
    private void actualizarTituloEstado(MonitorExportacionCentral.Instantanea i) {
        String texto;
        switch (i.getEstado()) {
            case PREPARANDO:
                texto = "PREPARANDO EXPORTACIÓN";
                break;
            case EN_CURSO:
                texto = "EXPORTACIÓN EN CURSO";
                break;
            case CANCELANDO:
                texto = "CANCELANDO EXPORTACIÓN";
                break;
            case COMPLETADA:
                texto = "EXPORTACIÓN COMPLETADA";
                break;
            case CANCELADA:
                texto = "EXPORTACIÓN CANCELADA";
                break;
            case ERROR:
                texto = "ERROR DE EXPORTACIÓN";
                break;
            default:
                texto = "MONITOR DE EXPORTACIÓN";
                break;
        }
        lblTitulo.setText(texto);
    }

    /**
     * With a positive total the result is "processed / total", for example 1500 and 20000
     * formatted with locale grouping and joined by " / ". With no positive total but some
     * processed records, only the processed count is shown. Otherwise the result is a dash.
     */
    private String construirConteo(MonitorExportacionCentral.Instantanea i) {
        if (i.getTotal() > 0) {
            return formatoNumero.format(i.getProcesados()) + " / " + formatoNumero.format(i.getTotal());
        }
        if (i.getProcesados() > 0) {
            return formatoNumero.format(i.getProcesados());
        }
        return "—";
    }

    /**
     * Puts the window in its rest state: dashes in every value label, an empty detail area, the
     * bar at 0 with "0 %", cancel disabled and close enabled. The held cycle start and destination
     * are cleared so the next positive start time is recorded as a new cycle.
     */
    private void aplicarReposo() {
        lblTitulo.setText("MONITOR DE EXPORTACIÓN");
        lblTipoValor.setText("—");
        lblDestinoValor.setText("—");
        lblEtapaValor.setText("—");
        lblRegistrosValor.setText("—");
        txtDetalle.setText("");
        progressExportacion.setIndeterminate(false);
        progressExportacion.setValue(0);
        progressExportacion.setStringPainted(true);
        progressExportacion.setString("0 %");
        btnCancelar.setEnabled(false);
        btnCancelar.setText("CANCELAR EXPORTACIÓN");
        btnCerrar.setEnabled(true);
        cicloInicioMillis = -1L;
        destinoCiclo = "";
    }

    /**
     * Null or blank text becomes an em dash, and anything else is trimmed, so "  PDF " is shown as
     * "PDF".
     */
    private String valorOGuion(String valor) {
        return valor == null || valor.trim().isEmpty() ? "—" : valor.trim();
    }

    /**
     * Checks the central monitor directly instead of the last snapshot, so no prompt appears if
     * the export has already finished. Only the YES answer forwards the request. NO or closing the
     * prompt leaves the export running.
     */
    private void solicitarCancelacion() {
        if (!MonitorExportacionCentral.hayExportacionActiva()) {
            return;
        }
        int opcion = JOptionPane.showConfirmDialog(
                this,
                "Hay una exportación en curso.\n\n"
                + "¿Desea solicitar su cancelación?\n"
                + "BELDELOR esperará el punto seguro antes de cerrar el archivo.",
                "BELDELOR - Cancelar exportación",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (opcion == JOptionPane.YES_OPTION) {
            MonitorExportacionCentral.solicitarCancelacion();
        }
    }

    /**
     * Reads a fresh snapshot. If the export is still active, the close becomes a cancellation
     * prompt and the window stays open. Otherwise the window hides. The central monitor is cleared
     * only after ERROR, COMPLETADA or CANCELADA, and a null snapshot only hides the window.
     */
    private void intentarCerrar() {
        MonitorExportacionCentral.Instantanea actual = MonitorExportacionCentral.obtenerInstantanea();
        if (actual != null && actual.isActiva()) {
            solicitarCancelacion();
            return;
        }
        setVisible(false);
        if (actual != null && (actual.getEstado() == MonitorExportacionCentral.Estado.ERROR
                || actual.getEstado() == MonitorExportacionCentral.Estado.COMPLETADA
                || actual.getEstado() == MonitorExportacionCentral.Estado.CANCELADA)) {
            MonitorExportacionCentral.limpiar();
        }
    }

    /**
     * Creates every component that the update methods write to, so it must run before anything
     * else touches the fields.
     */
    private void initComponents() {
        panelCabecera = new JPanel();
        lblTitulo = new JLabel();
        lblSubtitulo = new JLabel();
        panelDatos = new JPanel();
        lblTipo = new JLabel();
        lblTipoValor = new JLabel();
        lblDestino = new JLabel();
        lblDestinoValor = new JLabel();
        lblEtapa = new JLabel();
        lblEtapaValor = new JLabel();
        lblRegistros = new JLabel();
        lblRegistrosValor = new JLabel();
        progressExportacion = new JProgressBar();
        panelDetalle = new JPanel();
        scrollDetalle = new JScrollPane();
        txtDetalle = new JTextArea();
        panelAcciones = new JPanel();
        btnCancelar = new JButton();
        btnCerrar = new JButton();

        // Closing does nothing by default, which leaves the decision to the listener added in
        // configurarVentana.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("BELDELOR - Monitor de exportación");
        // Fixed size with a 620 by 330 minimum. Because the dialog cannot be resized, extra space
        // in the layouts below only comes from pack.
        setMinimumSize(new Dimension(620, 330));
        setResizable(false);

        panelCabecera.setBorder(BorderFactory.createEmptyBorder(12, 14, 8, 14));
        // The second Font argument is the style: 1 is bold for titles and captions, and 0 is plain
        // for values.
        lblTitulo.setFont(new Font("Arial", 1, 17));
        lblTitulo.setText("MONITOR DE EXPORTACIÓN");
        lblSubtitulo.setFont(new Font("Arial", 0, 11));
        lblSubtitulo.setText("El estado general de BELDELOR permanece disponible en la ventana principal.");

        GroupLayout panelCabeceraLayout = new GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        panelCabeceraLayout.setHorizontalGroup(
                panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelCabeceraLayout.createSequentialGroup()
                                .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(lblTitulo)
                                        .addComponent(lblSubtitulo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGap(0, 0, 0)));
        panelCabeceraLayout.setVerticalGroup(
                panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelCabeceraLayout.createSequentialGroup()
                                .addComponent(lblTitulo)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblSubtitulo)
                                .addGap(0, 0, 0)));

        panelDatos.setBorder(BorderFactory.createTitledBorder("EXPORTACIÓN ACTUAL"));
        lblTipo.setFont(new Font("Arial", 1, 11));
        lblTipo.setText("Formato:");
        lblTipoValor.setFont(new Font("Arial", 0, 11));
        lblTipoValor.setText("—");
        lblDestino.setFont(new Font("Arial", 1, 11));
        lblDestino.setText("Archivo / destino:");
        lblDestinoValor.setFont(new Font("Arial", 0, 11));
        lblDestinoValor.setText("—");
        lblEtapa.setFont(new Font("Arial", 1, 11));
        lblEtapa.setText("Etapa:");
        lblEtapaValor.setFont(new Font("Arial", 0, 11));
        lblEtapaValor.setText("—");
        lblRegistros.setFont(new Font("Arial", 1, 11));
        lblRegistros.setText("Procesados:");
        lblRegistrosValor.setFont(new Font("Arial", 0, 11));
        lblRegistrosValor.setText("—");
        progressExportacion.setStringPainted(true);

        GroupLayout panelDatosLayout = new GroupLayout(panelDatos);
        panelDatos.setLayout(panelDatosLayout);
        // The progress bar spans the full inner width. The format value is fixed at 150 pixels,
        // followed by an 18 pixel gap. The processed count starts from 210 pixels and takes any
        // spare width.
        panelDatosLayout.setHorizontalGroup(
                panelDatosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelDatosLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelDatosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(progressExportacion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(panelDatosLayout.createSequentialGroup()
                                                .addComponent(lblTipo)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(lblTipoValor, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addComponent(lblRegistros)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(lblRegistrosValor, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE))
                                        .addGroup(panelDatosLayout.createSequentialGroup()
                                                .addComponent(lblDestino)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(lblDestinoValor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addGroup(panelDatosLayout.createSequentialGroup()
                                                .addComponent(lblEtapa)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(lblEtapaValor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addContainerGap()));
        // Captions and values share baselines row by row, with a wider gap before the progress
        // bar, which is fixed at 24 pixels tall.
        panelDatosLayout.setVerticalGroup(
                panelDatosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelDatosLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelDatosLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblTipo)
                                        .addComponent(lblTipoValor)
                                        .addComponent(lblRegistros)
                                        .addComponent(lblRegistrosValor))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(panelDatosLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblDestino)
                                        .addComponent(lblDestinoValor))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(panelDatosLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblEtapa)
                                        .addComponent(lblEtapaValor))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(progressExportacion, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap()));

        panelDetalle.setBorder(BorderFactory.createTitledBorder("DETALLE"));
        // The detail area is read-only and wraps at word boundaries, so long messages from the
        // monitor stay within the dialog's fixed width.
        txtDetalle.setEditable(false);
        txtDetalle.setColumns(20);
        txtDetalle.setLineWrap(true);
        txtDetalle.setRows(3);
        txtDetalle.setWrapStyleWord(true);
        scrollDetalle.setViewportView(txtDetalle);

        GroupLayout panelDetalleLayout = new GroupLayout(panelDetalle);
        panelDetalle.setLayout(panelDetalleLayout);
        panelDetalleLayout.setHorizontalGroup(
                panelDetalleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelDetalleLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(scrollDetalle)
                                .addContainerGap()));
        // The detail scroll pane prefers 66 pixels but may grow, and it is the only part of the
        // main layout allowed to stretch vertically.
        panelDetalleLayout.setVerticalGroup(
                panelDetalleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelDetalleLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(scrollDetalle, GroupLayout.DEFAULT_SIZE, 66, Short.MAX_VALUE)
                                .addContainerGap()));

        panelAcciones.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));
        btnCancelar.setText("CANCELAR EXPORTACIÓN");
        btnCancelar.addActionListener(this::btnCancelarActionPerformed);
        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(this::btnCerrarActionPerformed);

        GroupLayout panelAccionesLayout = new GroupLayout(panelAcciones);
        panelAcciones.setLayout(panelAccionesLayout);
        // A leading gap that can grow without limit pushes both buttons to the right edge.
        panelAccionesLayout.setHorizontalGroup(
                panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, panelAccionesLayout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(btnCancelar)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnCerrar)));
        panelAccionesLayout.setVerticalGroup(
                panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelAccionesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnCancelar)
                                .addComponent(btnCerrar)));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(panelCabecera, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(panelDatos, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(panelDetalle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
                        .addComponent(panelAcciones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        // The header, data and action panels stay at their preferred heights, so only the detail
        // panel takes up any difference in height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(panelCabecera, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelDatos, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelDetalle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(panelAcciones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

        // Sizes the dialog to its preferred layout once. actualizar packs again before each show.
        pack();
    }

    /**
     * Routes the button through the same check and confirmation as a cancel request made by
     * closing during an export.
     */
    private void btnCancelarActionPerformed(ActionEvent evt) {
        solicitarCancelacion();
    }

    /**
     * Uses the same path as the title-bar close, so closing while active prompts for cancellation
     * instead of hiding the window.
     */
    private void btnCerrarActionPerformed(ActionEvent evt) {
        intentarCerrar();
    }

    /**
     * Components created in initComponents. Only the value labels, detail area, progress bar,
     * buttons and title change after construction.
     */
    private JButton btnCancelar;
    private JButton btnCerrar;
    private JLabel lblDestino;
    private JLabel lblDestinoValor;
    private JLabel lblEtapa;
    private JLabel lblEtapaValor;
    private JLabel lblRegistros;
    private JLabel lblRegistrosValor;
    private JLabel lblSubtitulo;
    private JLabel lblTipo;
    private JLabel lblTipoValor;
    private JLabel lblTitulo;
    private JPanel panelAcciones;
    private JPanel panelCabecera;
    private JPanel panelDatos;
    private JPanel panelDetalle;
    private JProgressBar progressExportacion;
    private JScrollPane scrollDetalle;
    private JTextArea txtDetalle;
}
