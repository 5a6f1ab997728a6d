package BELDELOR;

import Controladores.ControladorTabsAbonados;
import Modelo.Abonado;
import Modelo.EventoCelda;
import Servicios.MonitorExportacionCentral;
import Servicios.ServicioAbonados;
import Servicios.ServicioEdicionCentralizadaEventosAbonados;
import Servicios.ServicioEventos;
import Servicios.ServicioTabla;
import ZallaNor.VentanaMonitorExportacion;
import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Pantalla_Principal extends javax.swing.JFrame {

    private ServicioEventos servicioEventos;
    private ServicioTabla servicioTabla;
    private ControladorTabsAbonados controladorTabsAbonados;
    private ServicioEdicionCentralizadaEventosAbonados servicioEdicionCentralizadaEventosAbonados;
    private ControladorTabsAbonados.SeleccionEvento seleccionEventoAreaCarga;
    private Timer temporizadorResetMonitorExportacion;
    private VentanaMonitorExportacion ventanaMonitorExportacion;

    private enum TipoAlcanceTabla {
        GENERAL,
        SIN_ASIGNAR,
        ABONADO
    }
    private Timer t;
    private javax.swing.JTable PlanillaPPal;
    private javax.swing.JButton btnCancelarExportacion;
    private javax.swing.JProgressBar barraProgresoExportacion;
    private javax.swing.JToolBar.Separator separadorEstadoExportacion;
    private javax.swing.JLabel lblEstado;
    private javax.swing.JLabel lblEstadoExportacion;
    private javax.swing.JLabel lblTituloExportacionEstado;
    private javax.swing.JTextField txtAperturaHorizontal;
    private javax.swing.JTextField txtAzimut;
    private javax.swing.JTextField txtCalle;
    private javax.swing.JTextField txtDestino;
    private javax.swing.JTextField txtEmpresaPrestataria;
    private javax.swing.JTextField txtExpediente;
    private javax.swing.JTextField txtFin;
    private javax.swing.JTextField txtIdCelda;
    private javax.swing.JTextField txtInformacionAdicional;
    private javax.swing.JTextField txtInicio;
    private javax.swing.JTextField txtLatitud;
    private javax.swing.JTextField txtLocalidad;
    private javax.swing.JTextField txtLongitud;
    private javax.swing.JTextField txtNumero;
    private javax.swing.JTextField txtOrigen;
    private javax.swing.JTextField txtProvincia;
    private javax.swing.JTextField txtRadioCobertura;

    /**
     * The table service is created on first use.
     */
    private void limpiarTabla() {
        if (servicioTabla == null) {
            servicioTabla = new ServicioTabla();
        }

        servicioTabla.limpiarTabla(PlanillaPPal);
    }
    private void mostrarEstado(String mensaje, Color color) {
        // Called from any thread; it re-posts itself so the label is only changed on the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> mostrarEstado(mensaje, color));
            return;
        }

        lblEstado.setText(mensaje);
        lblEstado.setToolTipText(mensaje);
        lblEstado.setForeground(color);
        t.start();
    }

    /**
     * Status bar controls start hidden and idle. Each call registers another observer, so this
     * runs once per window.
     */
    private void inicializarMonitorExportacionEstado() {
        barraProgresoExportacion.setMinimum(0);
        barraProgresoExportacion.setMaximum(100);
        barraProgresoExportacion.setValue(0);
        barraProgresoExportacion.setStringPainted(true);
        barraProgresoExportacion.setString("0 %");
        lblEstadoExportacion.setText("Lista");
        lblEstadoExportacion.setToolTipText("No hay exportaciones en curso.");
        btnCancelarExportacion.setEnabled(false);

        separadorEstadoExportacion.setVisible(false);
        lblTituloExportacionEstado.setVisible(false);
        barraProgresoExportacion.setVisible(false);
        lblEstadoExportacion.setVisible(false);
        btnCancelarExportacion.setVisible(false);

        MonitorExportacionCentral.agregarObservador(
                this::actualizarMonitorExportacionVisual
        );
    }

    private void programarResetMonitorExportacionExitosa(
            MonitorExportacionCentral.Instantanea progreso
    ) {
        // Only one reset timer exists at a time. Any pending one is cancelled first, even when
        // this snapshot is not COMPLETADA and nothing new is scheduled.
        cancelarResetMonitorExportacionPendiente();

        if (progreso == null
                || progreso.getEstado()
                != MonitorExportacionCentral.Estado.COMPLETADA) {
            return;
        }

        // The start time is captured now and passed to limpiarSiCompletada, so the delayed clear
        // is tied to this export's start time and not to whatever the monitor holds ten seconds
        // later.
        final long inicioExportacion = progreso.getInicioMillis();

        Timer timer = new Timer(10000, evt -> {
            Object origen = evt.getSource();

            if (origen instanceof Timer) {
                ((Timer) origen).stop();
            }

            // Clear the field only if it still holds this timer; a newer reset scheduled meanwhile
            // must stay cancellable.
            if (temporizadorResetMonitorExportacion == origen) {
                temporizadorResetMonitorExportacion = null;
            }

            MonitorExportacionCentral
                    .limpiarSiCompletada(inicioExportacion);
        });

        timer.setRepeats(false);
        temporizadorResetMonitorExportacion = timer;
        timer.start();
    }
    private void programarResetMonitorExportacionCancelada() {
        cancelarResetMonitorExportacionPendiente();

        Timer timer = new Timer(4000, evt -> {
            Object origen = evt.getSource();

            if (origen instanceof Timer) {
                ((Timer) origen).stop();
            }

            // Same guard as in the completed case: clear the field only if no newer timer has
            // replaced this one.
            if (temporizadorResetMonitorExportacion == origen) {
                temporizadorResetMonitorExportacion = null;
            }

            MonitorExportacionCentral.limpiarSiCancelada();
        });

        timer.setRepeats(false);
        temporizadorResetMonitorExportacion = timer;
        timer.start();
    }

    private void cancelarResetMonitorExportacionPendiente() {
        if (temporizadorResetMonitorExportacion != null) {
            temporizadorResetMonitorExportacion.stop();
            temporizadorResetMonitorExportacion = null;
        }
    }

    private void actualizarVentanaMonitorExportacion(
            MonitorExportacionCentral.Instantanea progreso
    ) {
        if (progreso == null) {
            return;
        }

        // An idle snapshot only refreshes a window that already exists; it never opens one.
        if (progreso.getEstado()
                == MonitorExportacionCentral.Estado.INACTIVA) {
            if (ventanaMonitorExportacion != null) {
                ventanaMonitorExportacion.actualizar(progreso);
            }

            return;
        }

        // Every other state reopens the window if it was never built or has been disposed
        // (isDisplayable is false after dispose).
        if (ventanaMonitorExportacion == null
                || !ventanaMonitorExportacion.isDisplayable()) {
            ventanaMonitorExportacion =
                    new VentanaMonitorExportacion(this);
        }

        ventanaMonitorExportacion.actualizar(progreso);
    }

    private void actualizarMonitorExportacionVisual(
            MonitorExportacionCentral.Instantanea progreso
    ) {
        // Observers may be notified off the Swing thread; the update is re-posted to the EDT so
        // components are only touched there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(
                    () -> actualizarMonitorExportacionVisual(progreso)
            );
            return;
        }

        if (progreso == null) {
            return;
        }

        actualizarVentanaMonitorExportacion(progreso);

        MonitorExportacionCentral.Estado estadoActual =
                progreso.getEstado();
        boolean activa = progreso.isActiva();

        switch (estadoActual) {
            case INACTIVA:
                cancelarResetMonitorExportacionPendiente();
                barraProgresoExportacion.setIndeterminate(false);
                barraProgresoExportacion.setValue(0);
                barraProgresoExportacion.setString("0 %");
                lblEstadoExportacion.setText("Lista");
                lblEstadoExportacion.setToolTipText(
                        "No hay exportaciones en curso."
                );
                btnCancelarExportacion.setEnabled(false);
                btnCancelarExportacion.setText("CANCELAR");
                return;

            case CANCELADA:
                cancelarResetMonitorExportacionPendiente();
                barraProgresoExportacion.setIndeterminate(false);
                barraProgresoExportacion.setValue(0);
                barraProgresoExportacion.setString("0 %");
                lblEstadoExportacion.setText("Lista");
                lblEstadoExportacion.setToolTipText(
                        "No hay exportaciones en curso. "
                        + "La última exportación fue cancelada."
                );
                btnCancelarExportacion.setEnabled(false);
                btnCancelarExportacion.setText("CANCELAR");
                // The bar already shows "Lista", but the monitor is cleared only after 4 s.
                programarResetMonitorExportacionCancelada();
                return;

            case COMPLETADA:
                barraProgresoExportacion.setIndeterminate(false);
                barraProgresoExportacion.setValue(100);
                barraProgresoExportacion.setString("100 %");
                lblEstadoExportacion.setText(
                        construirTextoEstadoExportacion(
                                progreso,
                                "Exportación completada"
                        )
                );
                lblEstadoExportacion.setToolTipText(
                        progreso.getDetalle().isEmpty()
                        ? "La exportación finalizó correctamente."
                        : progreso.getDetalle()
                );
                btnCancelarExportacion.setEnabled(false);
                btnCancelarExportacion.setText("CANCELAR");
                // No cancel call precedes this; programarResetMonitorExportacionExitosa cancels
                // first. A repeated COMPLETADA snapshot restarts the 10 s wait.
                programarResetMonitorExportacionExitosa(
                        progreso
                );
                return;

            // No reset is scheduled here, so the error stays visible until another snapshot
            // arrives.
            case ERROR:
                cancelarResetMonitorExportacionPendiente();
                barraProgresoExportacion.setIndeterminate(false);
                barraProgresoExportacion.setValue(0);
                barraProgresoExportacion.setString("ERROR");
                lblEstadoExportacion.setText(
                        construirTextoEstadoExportacion(
                                progreso,
                                "Error de exportación"
                        )
                );
                lblEstadoExportacion.setToolTipText(
                        progreso.getDetalle().isEmpty()
                        ? "La exportación no pudo completarse."
                        : progreso.getDetalle()
                );
                btnCancelarExportacion.setEnabled(false);
                btnCancelarExportacion.setText("CANCELAR");
                return;

            case CANCELANDO:
                cancelarResetMonitorExportacionPendiente();
                barraProgresoExportacion.setIndeterminate(true);
                barraProgresoExportacion.setString("...");
                lblEstadoExportacion.setText(
                        construirTextoEstadoExportacion(
                                progreso,
                                "Cancelando exportación..."
                        )
                );
                lblEstadoExportacion.setToolTipText(
                        progreso.getDetalle().isEmpty()
                        ? "Esperando que el exportador cierre de forma segura."
                        : progreso.getDetalle()
                );
                btnCancelarExportacion.setEnabled(false);
                btnCancelarExportacion.setText("CANCELANDO...");
                return;

            case PREPARANDO:
            case EN_CURSO:
                cancelarResetMonitorExportacionPendiente();
                break;
            default:
                cancelarResetMonitorExportacionPendiente();
                break;
        }

        // The bar is indeterminate only while the export is active and the snapshot asks for it;
        // otherwise it shows the percentage.
        barraProgresoExportacion.setIndeterminate(
                activa && progreso.isIndeterminado()
        );

        if (!barraProgresoExportacion.isIndeterminate()) {
            barraProgresoExportacion.setValue(
                    progreso.getPorcentaje()
            );
            barraProgresoExportacion.setString(
                    progreso.getPorcentaje() + " %"
            );
        } else {
            barraProgresoExportacion.setString("...");
        }

        String estadoExportacion =
                construirTextoEstadoExportacion(
                        progreso,
                        progreso.getEtapa()
                );

        // Counts are appended only for an active export with a positive total. With the es-AR
        // format, 1234 of 50000 reads "... · 1.234 / 50.000".
        if (progreso.getTotal() > 0 && activa) {
            estadoExportacion += " · "
                    + formatearNumeroEstadoExportacion(
                            progreso.getProcesados()
                    )
                    + " / "
                    + formatearNumeroEstadoExportacion(
                            progreso.getTotal()
                    );
        }

        lblEstadoExportacion.setText(estadoExportacion);

        String detalle = progreso.getDetalle();

        // A null or blank detail falls back to the status text, so the tooltip is never empty.
        if (detalle == null || detalle.trim().isEmpty()) {
            detalle = estadoExportacion;
        }

        lblEstadoExportacion.setToolTipText(detalle);

        // The button stays disabled once a cancellation was requested, so a second request cannot
        // be sent from here.
        btnCancelarExportacion.setEnabled(
                activa && !progreso.isCancelacionSolicitada()
        );
        btnCancelarExportacion.setText("CANCELAR");
    }

    /**
     * Builds "tipo · etapa". A null or blank etapaAlternativa falls back to the snapshot's own
     * stage, and the result is "Lista" when both parts are empty.
     */
    private String construirTextoEstadoExportacion(
            MonitorExportacionCentral.Instantanea progreso,
            String etapaAlternativa
    ) {
        StringBuilder texto = new StringBuilder();

        if (progreso != null && !progreso.getTipo().isEmpty()) {
            texto.append(progreso.getTipo());
        }

        String etapaMostrar =
                etapaAlternativa == null
                ? ""
                : etapaAlternativa.trim();

        if (etapaMostrar.isEmpty() && progreso != null) {
            etapaMostrar = progreso.getEtapa();
        }

        if (!etapaMostrar.isEmpty()) {
            if (texto.length() > 0) {
                texto.append(" · ");
            }

            texto.append(etapaMostrar);
        }

        return texto.length() == 0
                ? "Lista"
                : texto.toString();
    }

    /**
     * Negative values are shown as 0. The es-AR locale groups thousands with a dot: 12345 becomes
     * "12.345".
     */
    private String formatearNumeroEstadoExportacion(long valor) {
        return NumberFormat.getIntegerInstance(
                new Locale("es", "AR")
        ).format(Math.max(0, valor));
    }

    /**
     * Returns silently when no export is active. Only an explicit Yes requests cancellation; No or
     * closing the dialog does nothing.
     */
    private void solicitarCancelacionDesdeBarraEstado() {
        if (!MonitorExportacionCentral.hayExportacionActiva()) {
            return;
        }

        int opcion = JOptionPane.showConfirmDialog(
                this,
                "Hay una exportación en curso.\n\n"
                + "¿Desea solicitar su cancelación?",
                "BELDELOR - Cancelar exportación",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );

        if (opcion == JOptionPane.YES_OPTION) {
            MonitorExportacionCentral.solicitarCancelacion();
        }
    }

    /**
     * Created on first use and reused afterwards.
     */
    private ServicioEdicionCentralizadaEventosAbonados obtenerServicioEdicionCentralizadaEventosAbonados() {
        if (servicioEdicionCentralizadaEventosAbonados == null) {
            servicioEdicionCentralizadaEventosAbonados = new ServicioEdicionCentralizadaEventosAbonados();
        }
        return servicioEdicionCentralizadaEventosAbonados;
    }

    /**
     * Ids of 0 or less are ignored and leave the current selection untouched.
     */
    private void cargarSeleccionEventoEnAreaCarga(
            ControladorTabsAbonados.SeleccionEvento seleccion
    ) {
        if (seleccion == null || seleccion.getIdEvento() <= 0) {
            return;
        }

        try {
            if (servicioEventos == null) {
                servicioEventos = new ServicioEventos();
            }

            EventoCelda evento = servicioEventos.obtenerPorId(seleccion.getIdEvento());
            // The row points to an event that no longer exists. The selection is dropped and the
            // tabs are reloaded so the stale row disappears.
            if (evento == null) {
                seleccionEventoAreaCarga = null;
                refrescarAbonadosYPestanas();
                return;
            }

            // The selection is recorded before the fields are filled.
            seleccionEventoAreaCarga = seleccion;

            cargarEventoEnCamposAreaCarga(evento);
        } catch (Exception ex) {
            // On failure the selection is cleared, which tells
            // obtenerSeleccionUnicaParaOperacionCentralizada that loading did not succeed.
            seleccionEventoAreaCarga = null;
            Logger.getLogger(Pantalla_Principal.class.getName()).log(
                    Level.SEVERE,
                    "No se pudo cargar el evento seleccionado.",
                    ex
            );

            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo cargar el evento seleccionado en el área de carga.\n\nDetalle: "
                    + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private void cargarEventoEnCamposAreaCarga(EventoCelda evento) {
        if (evento == null) {
            return;
        }

        txtIdCelda.setText(valorSeguro(evento.getIdCelda()));
        txtCalle.setText(valorSeguro(evento.getCalle()));
        // Every ".0" in the text is removed, e.g. "120.0" becomes "120".
        txtNumero.setText(valorSeguro(evento.getNro()).replace(".0", ""));
        txtLocalidad.setText(valorSeguro(evento.getLocalidad()));
        txtProvincia.setText(valorSeguro(evento.getProvincia()));
        txtLatitud.setText(valorSeguro(evento.getLatitud()));
        txtLongitud.setText(valorSeguro(evento.getLongitud()));
        txtAzimut.setText(valorSeguro(evento.getAzimut()).replace(".0", ""));
        txtRadioCobertura.setText(valorSeguro(evento.getRadioCobertura()));
        txtAperturaHorizontal.setText(valorSeguro(evento.getApertura()).replace(".0", ""));
        // Empresa and Expediente are always blanked rather than taken from the event. Información
        // adicional is not touched and keeps its previous text.
        txtEmpresaPrestataria.setText("");
        txtExpediente.setText("");
        txtOrigen.setText(valorSeguro(evento.getOrigen()));
        txtDestino.setText(valorSeguro(evento.getDestino()));
        txtInicio.setText(valorSeguro(evento.getInicio()));
        txtFin.setText(valorSeguro(evento.getFin()));
    }

    /**
     * Returns the single selected event, or null after a warning is shown. Multiple selection is
     * rejected here even though it is valid for assignments and exports.
     */
    private ControladorTabsAbonados.SeleccionEvento obtenerSeleccionUnicaParaOperacionCentralizada(String accion) {
        if (controladorTabsAbonados == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "Las pestañas de eventos todavía no están disponibles.",
                    "BELDELOR - Eventos",
                    JOptionPane.WARNING_MESSAGE
            );
            return null;
        }

        JTable tabla = controladorTabsAbonados.obtenerTablaSeleccionada();
        int cantidadSeleccionadas = tabla == null ? 0 : tabla.getSelectedRowCount();
        if (cantidadSeleccionadas == 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "Seleccione una fila de General, SIN ASIGNAR o una pestaña de abonado para " + accion + ".",
                    "BELDELOR - Eventos",
                    JOptionPane.WARNING_MESSAGE
            );
            return null;
        }
        if (cantidadSeleccionadas != 1) {
            JOptionPane.showMessageDialog(
                    this,
                    "Para " + accion + " debe seleccionar exactamente una fila.\n\nLa selección múltiple se conserva para asignaciones y exportaciones.",
                    "BELDELOR - Eventos",
                    JOptionPane.WARNING_MESSAGE
            );
            return null;
        }

        ControladorTabsAbonados.SeleccionEvento seleccion = controladorTabsAbonados.obtenerSeleccionUnicaActual();
        if (seleccion == null || seleccion.getIdEvento() <= 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "La fila seleccionada no conserva un id_evento válido.\n\nActualice las pestañas e intente nuevamente.",
                    "BELDELOR - Eventos",
                    JOptionPane.ERROR_MESSAGE
            );
            return null;
        }
        // The load area is refreshed only when it holds a different event than the selected row.
        if (seleccionEventoAreaCarga == null
                || seleccionEventoAreaCarga.getIdEvento() != seleccion.getIdEvento()) {
            cargarSeleccionEventoEnAreaCarga(seleccion);
        }
        // Checked again because the load may have failed or found no event and cleared the
        // selection. In the not-found case no message is shown, only a tab refresh.
        if (seleccionEventoAreaCarga == null
                || seleccionEventoAreaCarga.getIdEvento() != seleccion.getIdEvento()) {
            return null;
        }
        return seleccion;
    }

    private String construirAdvertenciaEdicionCentralizada(
            ControladorTabsAbonados.SeleccionEvento seleccion
    ) {
        // With no selection the message falls back to a generic origin text.
        String origen = seleccion == null ? "una pestaña particular" : seleccion.describirOrigen();
        return "La fila fue seleccionada desde " + origen
                + ".\n\nLa modificación no se aplicará solamente a esa pestaña. "
                + "Se editará el mismo evento del registro centralizado de BELDELOR y el cambio se reflejará en "
                + "General, SIN ASIGNAR y todas las pestañas donde aparezca.\n\n"
                + "Las relaciones se reconciliarán con los nuevos valores de Origen y Destino: se retirarán las que dejen de corresponder "
                + "y se incorporarán las de abonados existentes que ahora coincidan.\n\n"
                + "¿Desea continuar?";
    }

    private String construirAdvertenciaEliminacionCentralizada(
            ControladorTabsAbonados.SeleccionEvento seleccion
    ) {
        String origen = seleccion == null ? "la vista activa" : seleccion.describirOrigen();
        return "La fila fue seleccionada desde " + origen
                + ".\n\nLa eliminación se realizará sobre el registro centralizado de BELDELOR. "
                + "El evento desaparecerá de:\n\n"
                + "• General.\n"
                + "• SIN ASIGNAR, si correspondiera.\n"
                + "• Todas las pestañas de abonados donde esté asociado.\n\n"
                + "También se eliminarán sus relaciones de abonados. Las pestañas que queden sin comunicaciones "
                + "serán retiradas automáticamente.\n\n"
                + "¿Desea continuar?";
    }

    /**
     * Only the text fields are cleared; seleccionEventoAreaCarga and the status label keep their
     * values.
     */
    private void limpiarCamposAreaCargaSinAlterarEstado() {
        txtIdCelda.setText("");
        txtLatitud.setText("");
        txtLongitud.setText("");
        txtRadioCobertura.setText("");
        txtAzimut.setText("");
        txtAperturaHorizontal.setText("");
        txtInformacionAdicional.setText("");
        txtEmpresaPrestataria.setText("");
        txtCalle.setText("");
        txtNumero.setText("");
        txtLocalidad.setText("");
        txtProvincia.setText("");
        txtExpediente.setText("");
        txtOrigen.setText("");
        txtDestino.setText("");
        txtInicio.setText("");
        txtFin.setText("");
    }

    /**
     * General and SIN ASIGNAR always come first; subscriber options follow in the order
     * listarActivos returns them.
     */
    private List<OpcionAlcanceTabla> construirOpcionesAlcanceTablas() {
        List<OpcionAlcanceTabla> opciones = new ArrayList<>();
        opciones.add(OpcionAlcanceTabla.general());
        opciones.add(OpcionAlcanceTabla.sinAsignar());

        ServicioAbonados servicio = new ServicioAbonados("LISTAR_ALCANCES_BUSQUEDA");
        List<Abonado> abonados = servicio.listarActivos();
        // Without servicioEventos the counts are empty, so no subscriber option is added.
        java.util.Map<Long, Integer> conteos = servicioEventos == null
                ? new LinkedHashMap<>()
                : servicioEventos.contarEventosPorAbonadosActivos();

        if (abonados != null) {
            for (Abonado abonado : abonados) {
                // Subscribers with a missing or non-positive id are skipped.
                if (abonado == null || abonado.getIdAbonado() == null || abonado.getIdAbonado() <= 0) {
                    continue;
                }

                int cantidad = conteos.getOrDefault(abonado.getIdAbonado(), 0);
                // Subscribers with no events get no option.
                if (cantidad <= 0) {
                    continue;
                }

                String numero = valorSeguro(abonado.getNumeroMostrado());
                String alias = valorSeguro(abonado.getAlias());
                // For example, no shown number, id 7, alias "Norte" and 3 events give "Abonado #7
                // - Norte (3)". The alias is omitted when it matches the number ignoring case.
                String descripcion = numero.isEmpty() ? "Abonado #" + abonado.getIdAbonado() : numero;
                if (!alias.isEmpty() && !alias.equalsIgnoreCase(numero)) {
                    descripcion += " - " + alias;
                }
                descripcion += " (" + cantidad + ")";
                opciones.add(OpcionAlcanceTabla.abonado(abonado.getIdAbonado().longValue(), descripcion));
            }
        }

        return opciones;
    }

    /**
     * Picks the first option matching the active tab. With a subscriber id only that subscriber's
     * option matches. Without one, the main table maps to General and any other table maps to SIN
     * ASIGNAR. If nothing matches, the combo selection is left as it was.
     */
    private void seleccionarAlcanceActual(JComboBox<OpcionAlcanceTabla> combo) {
        if (combo == null || controladorTabsAbonados == null) {
            return;
        }

        Long idAbonado = controladorTabsAbonados.obtenerIdAbonadoSeleccionado();
        JTable tablaSeleccionada = controladorTabsAbonados.obtenerTablaSeleccionada();
        for (int i = 0; i < combo.getItemCount(); i++) {
            OpcionAlcanceTabla opcion = combo.getItemAt(i);
            if (opcion == null) {
                continue;
            }

            if (idAbonado != null
                    && opcion.getTipo() == TipoAlcanceTabla.ABONADO
                    && idAbonado.equals(opcion.getIdAbonado())) {
                combo.setSelectedIndex(i);
                return;
            }

            if (idAbonado == null
                    && tablaSeleccionada == PlanillaPPal
                    && opcion.getTipo() == TipoAlcanceTabla.GENERAL) {
                combo.setSelectedIndex(i);
                return;
            }

            if (idAbonado == null
                    && tablaSeleccionada != null
                    && tablaSeleccionada != PlanillaPPal
                    && opcion.getTipo() == TipoAlcanceTabla.SIN_ASIGNAR) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }
}
