/*
 * Modal Swing dialog that lets the operator pick an output format and shows the plan the service
 * computes for the current event count. It then asks for a destination file and runs
 * ServicioExportacionMasiva.exportar on a SwingWorker, mirroring progress into its own widgets and
 * into MonitorExportacionCentral. Three static entry points build the dialog, optionally lock the
 * format or start the export at once, block on setVisible because the dialog is modal, and then
 * return the result the worker stored, or null if no export finished. Control runs from the
 * EXPORTAR button or the queued auto start into iniciarExportacion, then seleccionarDestino, then
 * the worker, whose process and done callbacks run on the event thread. Cancellation is shared
 * through the cancelacionSolicitada flag and the central monitor, which the worker polls through
 * the supplier it hands to the service.
 */
package Controladores;

import Renvatix.ConfiguracionExportacionKMZ;

import Modelo.FormatoExportacionMasiva;
import Modelo.ProgresoExportacionMasiva;
import Modelo.ResultadoExportacionMasiva;

import Servicios.MonitorExportacionCentral;
import Servicios.ServicioExportacionMasiva;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DialogoExportacionMasiva extends JDialog {

    /**
     * Permite abrir el dialogo indicando el formato inicial.
     */
    public static ResultadoExportacionMasiva mostrar(Component padre,
            FormatoExportacionMasiva formatoInicial,
            String[] encabezados,
            ConfiguracionExportacionKMZ configuracionKMZ) {
        // A null parent, or a component not yet inside a window, yields a null owner; only a Frame
        // ancestor is used, so a component inside a JDialog also ends up with no owner.
        Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        Frame owner = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoExportacionMasiva dialogo = new DialogoExportacionMasiva(owner, formatoInicial, encabezados, configuracionKMZ);
        // Centring must happen before setVisible, because the modal setVisible call blocks until
        // the dialog closes.
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
        return dialogo.resultadoFinal;
    }

    /**
     * Abre el dialogo con el formato bloqueado.
     */
    public static ResultadoExportacionMasiva mostrarFormatoFijo(Component padre,
            FormatoExportacionMasiva formato,
            String[] encabezados,
            ConfiguracionExportacionKMZ configuracionKMZ) {
        Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        Frame owner = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoExportacionMasiva dialogo = new DialogoExportacionMasiva(owner, formato, encabezados, configuracionKMZ);
        // formatoBloqueado is set as well as disabling the combo, because done() re-enables the
        // combo from this flag once an export finishes; without it the combo would unlock after
        // the first run.
        dialogo.formatoBloqueado = true;
        dialogo.cmbFormato.setEnabled(false);
        dialogo.setTitle("BELDELOR - Exportando GENERAL");
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
        return dialogo.resultadoFinal;
    }

    /**
     * Misma ventana con formato bloqueado, pero inicia la tarea apenas aparece.
     */
    public static ResultadoExportacionMasiva mostrarFormatoFijoAuto(Component padre,
            FormatoExportacionMasiva formato,
            String[] encabezados,
            ConfiguracionExportacionKMZ configuracionKMZ) {
        Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        Frame owner = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoExportacionMasiva dialogo = new DialogoExportacionMasiva(owner, formato, encabezados, configuracionKMZ);
        dialogo.formatoBloqueado = true;
        dialogo.cmbFormato.setEnabled(false);
        // EXPORTAR starts disabled so the operator cannot launch a second run while the queued
        // start is pending; iniciarExportacion re-enables it if the file chooser is dismissed.
        dialogo.btnExportar.setEnabled(false);
        dialogo.setTitle("BELDELOR - Exportando GENERAL");
        dialogo.setLocationRelativeTo(padre);
        SwingUtilities.invokeLater(dialogo::iniciarExportacion);
        dialogo.setVisible(true);
        return dialogo.resultadoFinal;
    }

    /**
     * Each dialog creates its own service instance, used for counting, planning and the export
     * itself.
     */
    private final ServicioExportacionMasiva servicio;
    private final String[] encabezados;
    private final ConfiguracionExportacionKMZ configuracionKMZ;
    /**
     * Counted once in the constructor and never refreshed, so the plan, the start check and the
     * monitor total all refer to the count taken when the dialog was built.
     */
    private final long totalEventos;
    /**
     * Set by cancelarOCerrar on the event thread and read by the worker's background thread
     * through the cancellation supplier, hence an atomic flag rather than a plain boolean.
     */
    private final AtomicBoolean cancelacionSolicitada;

    /**
     * Null until the first export starts; the isDone checks on it decide whether a run is in
     * progress.
     */
    private SwingWorker<ResultadoExportacionMasiva, ProgresoExportacionMasiva> worker;
    /**
     * Written only in the worker's done() callback, so it stays null if no export completes before
     * the dialog is disposed.
     */
    private ResultadoExportacionMasiva resultadoFinal;
    private boolean formatoBloqueado;

    /**
     * Creates new form DialogoExportacionMasiva
     */
    public DialogoExportacionMasiva(Frame parent,
            FormatoExportacionMasiva formatoInicial,
            String[] encabezados,
            ConfiguracionExportacionKMZ configuracionKMZ) {
        super(parent, true);
        this.servicio = new ServicioExportacionMasiva();
        // The headers are cloned so later changes to the caller's array cannot alter what the
        // export writes; null becomes an empty array so the service never receives null headers.
        this.encabezados = encabezados == null ? new String[0] : encabezados.clone();
        this.configuracionKMZ = configuracionKMZ;
        this.cancelacionSolicitada = new AtomicBoolean(false);
        this.formatoBloqueado = false;
        this.totalEventos = servicio.contarEventosGeneral();

        // initComponents must run before any widget is touched, since it is what creates
        // cmbFormato and the labels used in the following lines.
        initComponents();
        seleccionarFormatoInicial(formatoInicial);
        lblTotalEventos.setText("Eventos en GENERAL: " + formatearNumero(totalEventos));
        barraProgreso.setValue(0);
        lblPorcentaje.setText("0 %");
        lblEstado.setText("Listo para exportar.");
        // Called explicitly so the description and plan texts are filled in whether or not
        // selecting the initial format fired the combo's action listener.
        actualizarPlan();

        // The generated code sets DO_NOTHING_ON_CLOSE, so this listener is the only reaction to
        // the window's close box and routes it through the same cancel-or-close logic as the
        // CERRAR button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                cancelarOCerrar();
            }
        });
    }

    /**
     * Maps the format to a combo index by enum ordinal, which relies on the six combo labels being
     * listed in the same order as the FormatoExportacionMasiva constants. A null format falls back
     * to XLSX.
     */
    private void seleccionarFormatoInicial(FormatoExportacionMasiva formato) {
        FormatoExportacionMasiva seguro = formato == null ? FormatoExportacionMasiva.XLSX : formato;
        cmbFormato.setSelectedIndex(seguro.ordinal());
    }

    /**
     * Inverse of seleccionarFormatoInicial: the combo index is treated as an enum ordinal. Index
     * -1 (no selection) or an index past the enum's end falls back to XLSX instead of throwing.
     */
    private FormatoExportacionMasiva obtenerFormatoSeleccionado() {
        int indice = cmbFormato.getSelectedIndex();
        FormatoExportacionMasiva[] valores = FormatoExportacionMasiva.values();
        if (indice >= 0 && indice < valores.length) {
            return valores[indice];
        }
        return FormatoExportacionMasiva.XLSX;
    }

    /**
     * Recomputes the plan from the selected format and the fixed event count each time the combo
     * changes, so the plan text always matches the current selection.
     */
    private void actualizarPlan() {
        FormatoExportacionMasiva formato = obtenerFormatoSeleccionado();
        ServicioExportacionMasiva.PlanExportacionMasiva plan = servicio.calcularPlan(formato, totalEventos);
        txtDescripcionFormato.setText(formato.getDescripcion());
        txtPlan.setText("Plan automático: " + plan.getDescripcion());
    }

    /**
     * Runs on the event thread. It validates, asks for a destination, switches the widgets into
     * running mode and starts the worker; any early return leaves the dialog idle.
     */
    private void iniciarExportacion() {
        // Guards against a second start while a worker is still running, for example a button
        // press racing the queued auto start.
        if (worker != null && !worker.isDone()) {
            return;
        }

        // With no events there is nothing to export, so it warns and returns before any file is
        // chosen or the monitor is started.
        if (totalEventos <= 0) {
            JOptionPane.showMessageDialog(this,
                    "No hay eventos en GENERAL para exportar.",
                    "BELDELOR - Exportación masiva",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        FormatoExportacionMasiva formato = obtenerFormatoSeleccionado();
        // The plan is recomputed here rather than reused from actualizarPlan, because the
        // destination's extension comes from this plan's getExtensionSalida.
        ServicioExportacionMasiva.PlanExportacionMasiva plan = servicio.calcularPlan(formato, totalEventos);
        File destino = seleccionarDestino(plan);
        if (destino == null) {
            // Re-enables EXPORTAR because the auto-start path disables it before this call;
            // without this, dismissing the file chooser there would leave no way to start the
            // export.
            btnExportar.setEnabled(true);
            return;
        }

        // Cleared on every start so a cancellation left over from a previous run does not stop the
        // new one immediately.
        cancelacionSolicitada.set(false);
        // The monitor is started before the worker runs, so later actualizarPorcentaje and
        // completion calls from process and done always follow an iniciar.
        MonitorExportacionCentral.iniciar(formato == null ? "EXPORTACIÓN" : formato.name(),
                totalEventos,
                "Preparando exportación...",
                destino.getName());
        // From here until done() runs, the format and the export button are disabled and the
        // cancel button reads as a cancel action, which cancelarOCerrar relies on through
        // worker.isDone.
        cmbFormato.setEnabled(false);
        btnExportar.setEnabled(false);
        btnCancelar.setText("CANCELAR EXPORTACIÓN");
        barraProgreso.setValue(0);
        lblPorcentaje.setText("0 %");
        lblEstado.setText("Preparando exportación...");
        txtDetalle.setText(plan.getDescripcion());

        worker = new SwingWorker<ResultadoExportacionMasiva, ProgresoExportacionMasiva>() {
            @Override
            protected ResultadoExportacionMasiva doInBackground() {
                // Runs off the event thread. Progress is handed back through publish, and the
                // service polls the supplier to learn of cancellation, which is true if the local
                // flag, the worker's own cancelled state or the central monitor asks for it.
                return servicio.exportar(formato,
                        destino,
                        encabezados,
                        configuracionKMZ,
                        this::publicarProgreso,
                        () -> cancelacionSolicitada.get() || isCancelled() || MonitorExportacionCentral.isCancelacionSolicitada());
            }

            // Wraps publish because publish is protected and final in SwingWorker, so a method
            // reference to this helper is what the service receives as its progress callback.
            private void publicarProgreso(ProgresoExportacionMasiva progreso) {
                publish(progreso);
            }

            @Override
            protected void process(List<ProgresoExportacionMasiva> chunks) {
                if (chunks == null || chunks.isEmpty()) {
                    return;
                }
                ProgresoExportacionMasiva progreso = chunks.get(chunks.size() - 1);
                barraProgreso.setValue(progreso.getPorcentaje());
                lblPorcentaje.setText(progreso.getPorcentaje() + " %");
                lblEstado.setText(progreso.getEtapa());

                // Builds the detail line from up to three parts joined by two spaces, a bar and
                // two spaces. For example, 5000 processed of 12500 in part 2 of 3 with detail x
                // gives 5.000 / 12.500, then Parte 2 de 3, then x, with numbers grouped in the
                // Argentine Spanish style.
                StringBuilder detalle = new StringBuilder();
                if (progreso.getTotal() > 0) {
                    detalle.append(formatearNumero(progreso.getProcesados()))
                            .append(" / ")
                            .append(formatearNumero(progreso.getTotal()));
                }
                // Part information is shown only when more than one part is estimated, so a
                // single-file export shows no part counter.
                if (progreso.getPartesEstimadas() > 1) {
                    if (detalle.length() > 0) {
                        detalle.append("  |  ");
                    }
                    detalle.append("Parte ").append(progreso.getParteActual())
                            .append(" de ").append(progreso.getPartesEstimadas());
                }
                // Checks isEmpty directly, so it expects getDetalle never to return null.
                if (!progreso.getDetalle().isEmpty()) {
                    if (detalle.length() > 0) {
                        detalle.append("  |  ");
                    }
                    detalle.append(progreso.getDetalle());
                }
                txtDetalle.setText(detalle.toString());
                // The monitor gets the same text as the dialog, so both views show the same detail
                // line.
                MonitorExportacionCentral.actualizarPorcentaje(progreso.getPorcentaje(),
                        progreso.getProcesados(),
                        progreso.getTotal(),
                        progreso.getEtapa(),
                        detalle.toString());
            }

            @Override
            protected void done() {
                // Honours the lock set by the fixed-format entry points; the combo re-enables only
                // for mostrar.
                cmbFormato.setEnabled(!formatoBloqueado);
                btnExportar.setEnabled(true);
                btnCancelar.setEnabled(true);
                btnCancelar.setText("CERRAR");

                try {
                    // get() rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, so a failed export still produces a non-null result
                    // carrying the exception message as an observation.
                    resultadoFinal = get();
                } catch (Exception ex) {
                    resultadoFinal = new ResultadoExportacionMasiva();
                    resultadoFinal.setMensaje("No se pudo recuperar el resultado de la exportación.");
                    resultadoFinal.agregarObservacion(ex.getMessage());
                }

                // On success the dialog closes by itself after the summary, which returns control
                // to the static caller that is blocked on setVisible. The message is a warning
                // rather than information when some records were skipped.
                if (resultadoFinal != null && resultadoFinal.isExitoso()) {
                    MonitorExportacionCentral.completar("Exportación masiva completada correctamente.");
                    barraProgreso.setValue(100);
                    lblPorcentaje.setText("100 %");
                    lblEstado.setText("Exportación finalizada.");
                    JOptionPane.showMessageDialog(DialogoExportacionMasiva.this,
                            resultadoFinal.construirResumen(),
                            "BELDELOR - Exportación masiva",
                            resultadoFinal.getRegistrosOmitidos() > 0
                                    ? JOptionPane.WARNING_MESSAGE
                                    : JOptionPane.INFORMATION_MESSAGE);
                    dispose();
                } else if (resultadoFinal != null && resultadoFinal.isCancelado()) {
                    MonitorExportacionCentral.cancelarCompletado("No se confirmó ningún archivo parcial como resultado definitivo.");
                    barraProgreso.setIndeterminate(false);
                    barraProgreso.setValue(0);
                    lblPorcentaje.setText("CANCELADA");
                    lblEstado.setText("Exportación cancelada.");
                    txtDetalle.setText("No se confirmó ningún archivo parcial como resultado definitivo.");
                } else {
                    // Neither success nor reported cancellation. The monitor first gets a chance
                    // to turn a pending cancellation request into a cancelled state. Only if its
                    // snapshot is not CANCELADA afterwards is the run recorded as a failure and
                    // shown as an error.
                    MonitorExportacionCentral.confirmarCancelacionPendiente("La exportación fue cancelada por el operador.");
                    if (MonitorExportacionCentral.obtenerInstantanea().getEstado() == MonitorExportacionCentral.Estado.CANCELADA) {
                        barraProgreso.setIndeterminate(false);
                        barraProgreso.setValue(0);
                        lblPorcentaje.setText("CANCELADA");
                        lblEstado.setText("Exportación cancelada.");
                        txtDetalle.setText("La operación terminó después de la solicitud de cancelación.");
                        return;
                    }
                    MonitorExportacionCentral.fallar("La exportación no pudo completarse.");
                    lblEstado.setText("La exportación no pudo completarse.");
                    JOptionPane.showMessageDialog(DialogoExportacionMasiva.this,
                            resultadoFinal == null ? "La exportación no devolvió resultado." : resultadoFinal.construirResumen(),
                            "BELDELOR - Error de exportación",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * Shows a save dialog preselecting a default file name with the plan's extension, forces that
     * extension onto the chosen name and asks before overwriting. It returns null whenever the
     * operator backs out at any step.
     */
    private File seleccionarDestino(ServicioExportacionMasiva.PlanExportacionMasiva plan) {
        JFileChooser chooser = new JFileChooser();
        String extension = plan.getExtensionSalida();
        chooser.setDialogTitle("Guardar exportación masiva BELDELOR");
        chooser.setFileFilter(new FileNameExtensionFilter(
                "Archivo " + extension.toUpperCase(Locale.ROOT) + " (*." + extension + ")", extension));
        chooser.setSelectedFile(new File("BELDELOR_EXPORTACION_COMPLETA." + extension));

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File archivo = chooser.getSelectedFile();
        if (archivo == null) {
            return null;
        }

        // The comparison ignores case. For example, with extension xlsx, datos.XLSX is kept, datos
        // becomes datos.xlsx and datos.csv becomes datos.csv.xlsx.
        if (!archivo.getName().toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT))) {
            archivo = new File(archivo.getAbsolutePath() + "." + extension);
        }

        // The existence check runs on the name after the extension is added, so it checks the file
        // that will actually be written.
        if (archivo.exists()) {
            int opcion = JOptionPane.showConfirmDialog(this,
                    "El archivo ya existe:\n\n"
                    + archivo.getAbsolutePath()
                    + "\n\n¿Desea reemplazarlo?",
                    "BELDELOR - Confirmar reemplazo",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (opcion != JOptionPane.YES_OPTION) {
                return null;
            }
        }

        return archivo;
    }

    /**
     * Shared by the CERRAR button and the window close box. While a worker runs, the first call
     * asks for confirmation and then requests cancellation; later calls do nothing until the
     * worker finishes. Once nothing is running, the call simply disposes the dialog.
     */
    private void cancelarOCerrar() {
        if (worker != null && !worker.isDone()) {
            if (!cancelacionSolicitada.get()) {
                int opcion = JOptionPane.showConfirmDialog(this,
                        "La exportación está en curso.\n\n¿Desea cancelarla?",
                        "BELDELOR - Exportación masiva",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (opcion != JOptionPane.YES_OPTION) {
                    return;
                }
                // Cancellation is signalled on both the local flag and the central monitor; the
                // worker's supplier reads both, so either one stops the service.
                cancelacionSolicitada.set(true);
                MonitorExportacionCentral.solicitarCancelacion();
                lblEstado.setText("Cancelando exportación...");
                // The button stays disabled until done() re-enables it, which prevents repeated
                // requests while the service winds down.
                btnCancelar.setEnabled(false);
            }
            // Returns without disposing even after the request, so the dialog stays open until
            // done() reports how the run ended.
            return;
        }
        dispose();
    }

    /**
     * Formats with Argentine Spanish integer grouping, so 12500 is shown as 12.500. A new
     * NumberFormat is built on each call, which also keeps callers from sharing one formatter.
     */
    private String formatearNumero(long valor) {
        return NumberFormat.getIntegerInstance(new Locale("es", "AR")).format(valor);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelFormato = new JPanel();
        lblFormato = new JLabel();
        cmbFormato = new JComboBox<>();
        lblTotalEventos = new JLabel();
        txtDescripcionFormato = new JTextArea();
        panelPlan = new JPanel();
        txtPlan = new JTextArea();
        panelProgreso = new JPanel();
        lblEstado = new JLabel();
        barraProgreso = new JProgressBar();
        lblPorcentaje = new JLabel();
        txtDetalle = new JTextArea();
        panelBotones = new JPanel();
        btnExportar = new JButton();
        btnCancelar = new JButton();

        // The close box does nothing by default; the window listener added in the constructor
        // decides whether to cancel or dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("BELDELOR - Exportación completa / masiva");
        setModal(true);
        setResizable(true);

        panelFormato.setBorder(BorderFactory.createTitledBorder("FORMATO"));

        lblFormato.setText("Formato de salida:");

        // The order of these six labels must match the FormatoExportacionMasiva constants, since
        // selection is converted to and from enum ordinals.
        cmbFormato.setModel(new DefaultComboBoxModel<>(new String[]{"XLSX - Excel moderno", "XLS - Excel 97-2003", "CSV - Interoperabilidad", "TXT delimitado - Compatibilidad máxima", "KMZ optimizado - Una huella técnica", "KMZ evento por evento"}));
        // Every selection change recomputes the plan text through cmbFormatoActionPerformed.
        cmbFormato.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbFormatoActionPerformed(evt);
            }
        });

        lblTotalEventos.setFont(new Font("Arial", 1, 12)); // NOI18N
        lblTotalEventos.setText("Eventos en GENERAL: 0");

        // The description, plan and detail areas are read-only, unfocusable and transparent so
        // they look like wrapped labels inside their titled panels.
        txtDescripcionFormato.setEditable(false);
        txtDescripcionFormato.setColumns(52);
        txtDescripcionFormato.setFont(new Font("Arial", 0, 12)); // NOI18N
        txtDescripcionFormato.setLineWrap(true);
        txtDescripcionFormato.setRows(4);
        txtDescripcionFormato.setText("Descripción del formato.");
        txtDescripcionFormato.setWrapStyleWord(true);
        txtDescripcionFormato.setBorder(null);
        txtDescripcionFormato.setFocusable(false);
        txtDescripcionFormato.setOpaque(false);

        GroupLayout panelFormatoLayout = new GroupLayout(panelFormato);
        panelFormato.setLayout(panelFormatoLayout);
        panelFormatoLayout.setHorizontalGroup(
            panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormatoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txtDescripcionFormato)
                    .addComponent(lblTotalEventos, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelFormatoLayout.createSequentialGroup()
                        .addComponent(lblFormato)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cmbFormato, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        panelFormatoLayout.setVerticalGroup(
            panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormatoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFormatoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFormato)
                    .addComponent(cmbFormato, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblTotalEventos)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtDescripcionFormato, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelPlan.setBorder(BorderFactory.createTitledBorder("PLAN AUTOMÁTICO"));

        txtPlan.setEditable(false);
        txtPlan.setColumns(52);
        txtPlan.setFont(new Font("Arial", 1, 12)); // NOI18N
        txtPlan.setLineWrap(true);
        txtPlan.setRows(4);
        txtPlan.setText("Plan de exportación.");
        txtPlan.setWrapStyleWord(true);
        txtPlan.setBorder(null);
        txtPlan.setFocusable(false);
        txtPlan.setOpaque(false);

        GroupLayout panelPlanLayout = new GroupLayout(panelPlan);
        panelPlan.setLayout(panelPlanLayout);
        panelPlanLayout.setHorizontalGroup(
            panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPlanLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtPlan)
                .addContainerGap())
        );
        panelPlanLayout.setVerticalGroup(
            panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPlanLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtPlan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelProgreso.setBorder(BorderFactory.createTitledBorder("PROGRESO"));

        lblEstado.setFont(new Font("Arial", 1, 12)); // NOI18N
        lblEstado.setText("Listo para exportar.");

        lblPorcentaje.setHorizontalAlignment(SwingConstants.RIGHT);
        lblPorcentaje.setText("0 %");

        txtDetalle.setEditable(false);
        txtDetalle.setColumns(52);
        txtDetalle.setFont(new Font("Arial", 0, 12)); // NOI18N
        txtDetalle.setLineWrap(true);
        txtDetalle.setRows(3);
        txtDetalle.setWrapStyleWord(true);
        txtDetalle.setBorder(null);
        txtDetalle.setFocusable(false);
        txtDetalle.setOpaque(false);

        GroupLayout panelProgresoLayout = new GroupLayout(panelProgreso);
        panelProgreso.setLayout(panelProgresoLayout);
        panelProgresoLayout.setHorizontalGroup(
            panelProgresoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelProgresoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelProgresoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txtDetalle)
                    .addComponent(lblEstado, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(panelProgresoLayout.createSequentialGroup()
                        .addComponent(barraProgreso, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblPorcentaje)))
                .addContainerGap())
        );
        panelProgresoLayout.setVerticalGroup(
            panelProgresoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelProgresoLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblEstado)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelProgresoLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(barraProgreso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblPorcentaje))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtDetalle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnExportar.setText("EXPORTAR");
        // EXPORTAR and CERRAR delegate to iniciarExportacion and cancelarOCerrar; the generated
        // handlers below only forward the event.
        btnExportar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportarActionPerformed(evt);
            }
        });

        btnCancelar.setText("CERRAR");
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        GroupLayout panelBotonesLayout = new GroupLayout(panelBotones);
        panelBotones.setLayout(panelBotonesLayout);
        panelBotonesLayout.setHorizontalGroup(
            panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, panelBotonesLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnExportar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnCancelar)
                .addContainerGap())
        );
        panelBotonesLayout.setVerticalGroup(
            panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelBotonesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnExportar)
                .addComponent(btnCancelar))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelFormato, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelPlan, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelProgreso, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelBotones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelFormato, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelPlan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelProgreso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelBotones, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the dialog from the preferred sizes here, before the constructor fills in the
        // real texts, so longer texts later rely on the dialog being resizable.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Keeps the plan text in step with the combo selection.
     */
    private void cmbFormatoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbFormatoActionPerformed
        actualizarPlan();
    }//GEN-LAST:event_cmbFormatoActionPerformed

    private void btnExportarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportarActionPerformed
        // Has no effect while a worker is running, because iniciarExportacion returns early in
        // that case.
        iniciarExportacion();
    }//GEN-LAST:event_btnExportarActionPerformed

    private void btnCancelarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        // Same path as closing the window, so the button and the close box behave alike.
        cancelarOCerrar();
    }//GEN-LAST:event_btnCancelarActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancelar;
    private JButton btnExportar;
    private JProgressBar barraProgreso;
    /**
     * Holds display labels only; the chosen format is derived from the selected index, not from
     * the label text.
     */
    private JComboBox<String> cmbFormato;
    private JLabel lblEstado;
    private JLabel lblFormato;
    private JLabel lblPorcentaje;
    private JLabel lblTotalEventos;
    private JPanel panelBotones;
    private JPanel panelFormato;
    private JPanel panelPlan;
    private JPanel panelProgreso;
    private JTextArea txtDescripcionFormato;
    private JTextArea txtDetalle;
    private JTextArea txtPlan;
    // End of variables declaration//GEN-END:variables
}
