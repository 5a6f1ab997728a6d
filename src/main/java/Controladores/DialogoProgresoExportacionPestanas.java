/*
 * Runs a tab-data export on a background SwingWorker behind a modal progress dialog and hands the
 * result back to the caller. mostrar queues iniciar on the event thread and then blocks in
 * setVisible until the dialog is disposed, so the export must be started by that queued call.
 * iniciar asks the service for a plan, starts the central monitor and launches the worker. The
 * worker's progress callback pushes percentages to the labels and the monitor, while a supplier
 * lets the service poll for cancellation. done records the result, reports success, cancellation
 * or failure to the monitor and disposes, which lets mostrar return resultado.
 */
package Controladores;

import Modelo.FormatoExportacionMasiva;
import Modelo.ResultadoExportacionPestanasDatos;
import Modelo.SolicitudExportacionUnificada;

import Servicios.MonitorExportacionCentral;
import Servicios.ServicioExportacionPestanasDatos;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class DialogoProgresoExportacionPestanas extends JDialog {

    private final ServicioExportacionPestanasDatos servicio = new ServicioExportacionPestanasDatos();
    private final FormatoExportacionMasiva formato;
    private final List<SolicitudExportacionUnificada.Pestana> pestanas;
    private final File destino;
    private final String[] encabezados;
    private final boolean incluirEncabezados;
    /**
     * Set on the event thread by the cancel button and read by the service on the worker thread,
     * hence atomic.
     */
    private final AtomicBoolean cancelar;

    /**
     * Written by done() on the event thread and read by mostrar after the modal setVisible
     * returns. It stays null if the dialog is disposed before any worker ran.
     */
    private ResultadoExportacionPestanasDatos resultado;
    /**
     * Non-null once iniciar has run, which also keeps a second export from starting.
     */
    private SwingWorker<ResultadoExportacionPestanasDatos, Void> worker;

    public static ResultadoExportacionPestanasDatos mostrar(Component padre,
                                                            FormatoExportacionMasiva formato,
                                                            List<SolicitudExportacionUnificada.Pestana> pestanas,
                                                            File destino,
                                                            String[] encabezados,
                                                            boolean incluirEncabezados) {
        // The owner is used only when the ancestor window is a Frame. A dialog ancestor or a null
        // parent yields an ownerless dialog.
        Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        Frame owner = ventana instanceof Frame ? (Frame) ventana : null;
        DialogoProgresoExportacionPestanas dialogo = new DialogoProgresoExportacionPestanas(owner, formato, pestanas, destino, encabezados, incluirEncabezados);
        dialogo.setLocationRelativeTo(padre);
        // Queued before setVisible because a modal setVisible blocks this call until dispose. The
        // queued iniciar then runs on the event thread while the dialog is showing.
        SwingUtilities.invokeLater(dialogo::iniciar);
        dialogo.setVisible(true);
        // Only reached after done() or cancelar() has disposed the dialog.
        return dialogo.resultado;
    }

    public DialogoProgresoExportacionPestanas(Frame parent,
                                               FormatoExportacionMasiva formato,
                                               List<SolicitudExportacionUnificada.Pestana> pestanas,
                                               File destino,
                                               String[] encabezados,
                                               boolean incluirEncabezados) {
        super(parent, true);
        this.formato = formato;
        this.pestanas = pestanas;
        this.destino = destino;
        this.encabezados = encabezados;
        this.incluirEncabezados = incluirEncabezados;
        this.cancelar = new AtomicBoolean(false);
        initComponents();
        lblEstado.setText("Preparando exportación...");
        lblDetalle.setText(" ");
        barraProgreso.setValue(0);
        lblPorcentaje.setText("0 %");
    }

    private void iniciar() {
        if (worker != null) {
            return;
        }
        // The plan supplies the total record count and a description, which are shown before the
        // first progress event arrives.
        ServicioExportacionPestanasDatos.Plan plan = servicio.calcularPlan(formato, pestanas, incluirEncabezados);
        long total = plan.getTotalRegistros();
        lblDetalle.setText(plan.getDescripcion());
        // The monitor is labelled with the format name, or TABLA when no format was given.
        MonitorExportacionCentral.iniciar(formato == null ? "TABLA" : formato.name(), total, "Preparando exportación...", plan.getDescripcion());

        worker = new SwingWorker<ResultadoExportacionPestanasDatos, Void>() {
            @Override
            protected ResultadoExportacionPestanasDatos doInBackground() {
                // The service receives a progress callback and a cancellation supplier. The
                // supplier turns true once the button flag is set, the worker itself is cancelled,
                // or cancellation was requested through the central monitor.
                return servicio.exportar(formato, pestanas, destino, encabezados, incluirEncabezados,
                        (procesados, totalEventos, etapa, detalle) -> {
                            // The percentage is rounded and capped. For example, 1 of 3 gives 33,
                            // 2 of 3 gives 67, 1200 of 1000 gives 100, and a zero or negative
                            // total gives 0.
                            int porcentaje = totalEventos <= 0 ? 0 : (int) Math.min(100L, Math.round(procesados * 100.0 / totalEventos));
                            // The callback runs on the worker thread, so every Swing and monitor
                            // update is handed to the event thread.
                            SwingUtilities.invokeLater(() -> {
                                barraProgreso.setValue(porcentaje);
                                lblPorcentaje.setText(porcentaje + " %");
                                lblEstado.setText(etapa);
                                // The detail reads processed / total, with the service's detail
                                // appended after a bar separator only when it is non-empty.
                                String detalleUi = formatear(procesados) + " / " + formatear(totalEventos) + (detalle == null || detalle.isEmpty() ? "" : "  |  " + detalle);
                                lblDetalle.setText(detalleUi);
                                MonitorExportacionCentral.actualizarPorcentaje(porcentaje, procesados, totalEventos, etapa, detalleUi);
                            });
                        },
                        () -> cancelar.get() || isCancelled() || MonitorExportacionCentral.isCancelacionSolicitada());
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure of doInBackground or an interruption. Such a
                    // failure becomes an unsuccessful result that carries the exception message as
                    // an observation.
                    resultado = get();
                } catch (Exception ex) {
                    resultado = new ResultadoExportacionPestanasDatos();
                    resultado.setMensaje("No se pudo recuperar el resultado de la exportación.");
                    resultado.agregarObservacion(ex.getMessage());
                }
                // Success is checked before cancellation, so a result that is both exitoso and
                // cancelado is reported as finished.
                if (resultado != null && resultado.isExitoso()) {
                    barraProgreso.setValue(100);
                    lblPorcentaje.setText("100 %");
                    lblEstado.setText("Exportación finalizada.");
                    // The completion message is the exported file's name when the result has a
                    // file.
                    MonitorExportacionCentral.completar(resultado.getArchivo() == null ? "Exportación de pestañas completada." : resultado.getArchivo().getName());
                } else if (resultado != null && resultado.isCancelado()) {
                    lblEstado.setText("Exportación cancelada.");
                    MonitorExportacionCentral.cancelarCompletado("La exportación de pestañas fue cancelada.");
                } else {
                    lblEstado.setText("La exportación no pudo completarse.");
                    // A null result from the service also lands here, with its own message.
                    MonitorExportacionCentral.fallar(resultado == null ? "La exportación no devolvió resultado." : resultado.getMensaje());
                }
                // Disposing ends the modal loop so that mostrar can return.
                dispose();
            }
        };
        worker.execute();
    }

    private String formatear(long valor) {
        // Formats counts with the grouping separator of the es-AR locale, e.g. 1234567 as
        // 1.234.567.
        return NumberFormat.getIntegerInstance(new Locale("es", "AR")).format(valor);
    }

    private void cancelar() {
        // While the export runs, the button only requests cancellation and is then disabled so it
        // fires once. The dialog stays open until done() disposes it. With no running worker, the
        // dialog closes immediately.
        if (worker != null && !worker.isDone()) {
            cancelar.set(true);
            MonitorExportacionCentral.solicitarCancelacion();
            btnCancelar.setEnabled(false);
            lblEstado.setText("Cancelando exportación...");
        } else {
            dispose();
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        lblEstado = new JLabel();
        barraProgreso = new JProgressBar();
        lblPorcentaje = new JLabel();
        lblDetalle = new JLabel();
        btnCancelar = new JButton();

        // Closing the window does nothing, so the dialog can only close through the cancel button
        // or through done().
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("BELDELOR - Exportando");
        setModal(true);
        setResizable(false);

        lblEstado.setFont(new Font("Arial", 1, 12));
        lblEstado.setText("Preparando exportación...");

        lblPorcentaje.setHorizontalAlignment(SwingConstants.RIGHT);
        lblPorcentaje.setText("0 %");
        lblDetalle.setText(" ");
        btnCancelar.setText("CANCELAR EXPORTACIÓN");
        btnCancelar.addActionListener(this::btnCancelarActionPerformed);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(lblEstado, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(lblDetalle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(barraProgreso, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(lblPorcentaje, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblEstado)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(lblPorcentaje, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
                                .addComponent(barraProgreso, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblDetalle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }

    private void btnCancelarActionPerformed(ActionEvent evt) {
        cancelar();
    }

    private JButton btnCancelar;
    private JProgressBar barraProgreso;
    private JLabel lblDetalle;
    private JLabel lblEstado;
    private JLabel lblPorcentaje;
}
