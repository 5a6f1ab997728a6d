package BELDELOR;
import Controladores.ControladorGestionManualEventosAbonados;
import Controladores.ControladorTabsAbonados;
import Modelo.EventoCelda;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioEdicionCentralizadaEventosAbonados;
import Servicios.ServicioEventos;
import Servicios.ServicioFiltroMultipleAnalitico;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class Pantalla_Principal extends JFrame {

    private ServicioEventos servicioEventos; 
    private ControladorTabsAbonados controladorTabsAbonados;
    private final ServicioFiltroMultipleAnalitico servicioFiltroMultipleAnalitico =
            new ServicioFiltroMultipleAnalitico();
    /**
     * Tables are held weakly, so a table dropped from the UI leaves this set once it is collected.
     * The set is not synchronized and is only touched from Swing event handlers.
     */
    private final Set<JTable> tablasFiltradasBusquedaAnalitica =
            Collections.newSetFromMap(new WeakHashMap<>());
    private Timer temporizadorBusquedaVistaAnalisis;
    private SwingWorker<ServicioFiltroMultipleAnalitico.Preparacion, Void>
            tareaFiltroVistaAnalisis;
    /**
     * Only ever incremented, here on clear. Comparing it with a value captured earlier tells
     * whether a clear happened in between.
     */
    private long revisionFiltroVistaAnalisis = 0;
    private ControladorGestionManualEventosAbonados controladorGestionManualEventosAbonados;
    private ControladorTabsAbonados.SeleccionEvento seleccionEventoAreaCarga;
    private volatile boolean eliminacionTablaEnCurso = false;
    private SwingWorker<Void, Void> workerEliminacionTabla;

    private void importarAreaDeCarga() {
        if (!permitirOperacionManual(
                "IMPORTAR_AREA_CARGA",
                "La carga manual se encuentra bloqueada durante la sesión forense.")) {
            return;
        }

        // An empty message means every check passed. Only the first failing field is reported, in
        // the order checked below.
        String mensajeError = "";

        // These checks use isEmpty, so a value of only spaces is accepted.
        if (txtIdCelda.getText().isEmpty()) {
            mensajeError = "Código / Nombre Inválido.";

        } else if (txtCalle.getText().isEmpty()) {
            mensajeError = "Calle Inválida.";

        } else if (txtNumero.getText().isEmpty()) {
            mensajeError = "Nro. Inválido.";

        } else if (txtLocalidad.getText().isEmpty()) {
            mensajeError = "Localidad Inválida.";

        } else if (txtProvincia.getText().isEmpty()) {
            mensajeError = "Provincia Inválida.";

        } else if (!txtLatitud.getText().matches("^[-]?\\d{1,2}\\.\\d{5,20}$")) {
            mensajeError = "Latitud Inválida.";

        } else if (!txtLongitud.getText().matches("^[-]?\\d{1,3}\\.\\d{5,20}$")) {
            mensajeError = "Longitud Inválida.";

        } else if (txtAzimut.getText().isEmpty()) {
            mensajeError = "Azimut Inválido.";

        } else if (txtRadioCobertura.getText().isEmpty()) {
            mensajeError = "Radio de Cobertura Inválido.";

        } else if (txtAperturaHorizontal.getText().isEmpty()) {
            mensajeError = "Apertura Horizontal Inválida.";

        } else if (txtOrigen.getText().isEmpty()) {
            mensajeError = "Abonado Inválido.";
        }

        if (!mensajeError.isEmpty()) {

            JOptionPane.showMessageDialog(
                    null,
                    mensajeError,
                    "Información de Carga de Datos",
                    JOptionPane.PLAIN_MESSAGE,
                    icono("Imágenes/ANTENA.png", 45, 45));

            lblEstado.setText("La celda no ha sido cargada.");
            lblEstado.setForeground(Color.RED);
            t.start();

            return;
        }

        try {
            EventoCelda eventoCarga =
                    crearEventoDesdeAreaCargaParaKMZ();
            List<EventoCelda> eventosCarga =
                    new ArrayList<>();
            eventosCarga.add(eventoCarga);
            // The import pipeline works on lists, so the single manual event is wrapped in a
            // one-element list.
            ServicioAsociacionAsistidaImportacion.
                    DecisionAsociacion decision =
                    solicitarDecisionAsociacionAsistida(
                            "Carga manual: "
                                    + valorTexto(txtIdCelda.getText()),
                            eventosCarga);
            // A null decision means the user cancelled; nothing has been persisted at this point.
            if (decision == null) {
                lblEstado.setText(
                        "La carga manual fue cancelada.");
                lblEstado.setForeground(Color.RED);
                t.start();
                return;
            }
            // Persist before associating, because the association step receives the IDs produced
            // here.
            List<Integer> idsEventosImportados =
                    persistirEventosImportadosCentralizado(
                            eventosCarga,
                            "AGREGAR",
                            "CARGA_MANUAL");
            ServicioAsociacionAsistidaImportacion.
                    ResultadoAsociacionAsistida asociacion =
                    registrarAsociacionAsistida(
                            null,
                            "CARGA_MANUAL",
                            "CARGA_MANUAL",
                            eventosCarga,
                            idsEventosImportados,
                            decision,
                            null,
                            null);
            recargarTabla();
            lblEstado.setText(
                    "La celda fue cargada "
                            + (asociacion.isSoloGeneral()
                                    ? "solo en General."
                                    : "y asignada a "
                                            + asociacion.getCantidadAbonados()
                                            + " abonado(s)."));
            lblEstado.setForeground(Color.BLUE);
            t.start();

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(
                    Pantalla_Principal.class.getName())
                    .log(java.util.logging.Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo cargar la celda en la base de datos.\n\nDetalle: "
                            + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
            lblEstado.setText("La celda no ha sido cargada.");
            lblEstado.setForeground(Color.RED);
            t.start();
        }
    }

    private void eliminarTablaCompleta() {
        if (!permitirOperacionManual(
                "ELIMINAR_TABLA",
                "No se puede eliminar el dataset durante una sesión forense.")) {
            return;
        }

        if (eliminacionTablaEnCurso) {
            mostrarEstado(
                    "La eliminación del dataset ya se encuentra en curso.",
                    Color.BLUE);
            return;
        }

        String[] options = { "ACEPTAR", "CANCELAR" };
        int election = JOptionPane.showOptionDialog(
                this,
                "ESTA ACCIÓN SERÁ DEFINITIVA\n\n"
                        + "Se eliminarán todos los eventos del registro centralizado, sus relaciones y las pestañas que queden sin comunicaciones.\n\n"
                        + "La tabla se vaciará de inmediato y la eliminación de la Base de Datos continuará en segundo plano.\n\n"
                        + "¿Seguro que desea restablecer los valores a cero?",
                "BELDELOR",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                icono("/Imágenes/ANTENA.png", 40, 40),
                options,
                options[1]);

        // showOptionDialog returns the index of the chosen option. "ACEPTAR" is index 0, which
        // equals YES_OPTION. "CANCELAR" (1) and closing the dialog (CLOSED_OPTION, -1) both abort.
        // The default button is "CANCELAR".
        if (election != JOptionPane.YES_OPTION) {
            return;
        }

        // Created lazily on first use and kept in the field for later calls.
        if (servicioEventos == null) {
            servicioEventos = new ServicioEventos();
        }

        // Raise the flag and disable both entry points before any clearing, so a second request
        // while the worker runs is rejected by the check above.
        eliminacionTablaEnCurso = true;
        btnEliminarTabla.setEnabled(false);
        MEdEliminarTabla.setEnabled(false);

        // Estas limpiezas son solo visuales. El borrado real queda completamente
        // aislado en el worker, que nunca debe bloquear el Event Dispatch Thread.
        seleccionEventoAreaCarga = null;
        limpiarCamposAreaCargaSinAlterarEstado();
        limpiarFiltroBusquedaActivo();
        servicioEventos.vaciarTablaVisualmente(PlanillaPPal);
        aplicarRenderTabla();
        actualizarEncabezadosTabla();

        if (controladorTabsAbonados != null) {
            controladorTabsAbonados.vaciarPestanasVisualmente();
        }

        solicitarSincronizacionMapaAutomatica();
        notificarCambioDatosAnaliticos();
        mostrarEstado(
                "Eliminando dataset en segundo plano...",
                Color.BLUE);

        // Capture the instance in a final local so the background thread keeps using it even if
        // the field is later reassigned.
        final ServicioEventos servicioEliminacion = servicioEventos;
        workerEliminacionTabla = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // The order matters: events go first, so the subscriber pass can find the ones
                // left without events, and the audit is written last. Any exception skips the
                // remaining steps and reaches done() through get().
                servicioEliminacion.limpiarBase();
                new Servicios.ServicioAbonados(
                        "ELIMINAR_TABLA_COMPLETA").
                        retirarAbonadosSinEventos();
                registrarAuditoria(
                        "EVENTOS",
                        "ELIMINAR_TABLA_COMPLETA",
                        "Se eliminó completamente el dataset centralizado.",
                        0);
                return null;
            }

            @Override
            protected void done() {
                // done() runs on the Event Dispatch Thread. get() rethrows whatever doInBackground
                // threw, wrapped in ExecutionException.
                Throwable fallo = null;
                try {
                    get();
                } catch (InterruptedException ex) {
                    // Restore the interrupt status that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                    fallo = ex;
                } catch (java.util.concurrent.ExecutionException ex) {
                    // Report the background exception itself rather than its wrapper, when there
                    // is one.
                    fallo = ex.getCause() == null ? ex : ex.getCause();
                } catch (RuntimeException ex) {
                    fallo = ex;
                } finally {
                    workerEliminacionTabla = null;
                    eliminacionTablaEnCurso = false;
                    actualizarEstadoControlesModoForense();
                }

                if (fallo != null) {
                    java.util.logging.Logger.getLogger(
                            Pantalla_Principal.class.getName()).log(
                            java.util.logging.Level.SEVERE,
                            "No se pudo restablecer el dataset centralizado.",
                            fallo);
                    JOptionPane.showMessageDialog(
                            Pantalla_Principal.this,
                            "No se pudo completar la eliminación del dataset.\n\n"
                                    + "BELDELOR restaurará la vista desde la Base de Datos.\n\n"
                                    + "Detalle: " + valorSeguro(fallo.getMessage()),
                            "BELDELOR - Error",
                            JOptionPane.ERROR_MESSAGE);
                    mostrarEstado(
                            "Falló la eliminación. Restaurando vistas desde la Base de Datos...",
                            Color.RED);
                    // The table and tabs were already emptied before the worker started, so on
                    // failure the views are rebuilt from the database to show what actually
                    // remains.
                    refrescarAbonadosYPestanas();
                    return;
                }

                if (controladorGestionManualEventosAbonados != null) {
                    controladorGestionManualEventosAbonados.
                            refrescarInstalaciones();
                }
                solicitarSincronizacionMapaAutomatica();
                notificarCambioDatosAnaliticos();
                lblEstado.setText(
                        "La tabla y las pestañas fueron restablecidas correctamente.");
                lblEstado.setForeground(Color.BLUE);
                t.start();
            }
        };
        workerEliminacionTabla.execute();
    }

    private void btnRevisarActionPerformed(java.awt.event.ActionEvent evt) {
        Revisar();
    }

    private void btnFinBusquedaActionPerformed(java.awt.event.ActionEvent evt) {
        mostrarBusquedaAvanzada();
    }

    private void btnEliminarTablaActionPerformed(java.awt.event.ActionEvent evt) {
        eliminarTabla();
    }

    private void btnLimpiarAreaCargaActionPerformed(java.awt.event.ActionEvent evt) {

        txtIdCelda.setText("");
        txtLatitud.setText("");
        txtLongitud.setText("");
        txtRadioCobertura.setText("");
        txtAzimut.setText("");
        txtAperturaHorizontal.setText("");
        lblEstado.setText("");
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
        seleccionEventoAreaCarga = null;

        if (controladorTabsAbonados != null) {
            JTable tablaSeleccionada =
                    controladorTabsAbonados.obtenerTablaSeleccionada();

            if (tablaSeleccionada != null) {
                tablaSeleccionada.clearSelection();
            }
        }
    }

    private void btnEliminarFilaActionPerformed(java.awt.event.ActionEvent evt) {
        if (!permitirOperacionManual(
                "ELIMINAR_EVENTO_CENTRALIZADO",
                "La eliminación afecta el registro centralizado y todas sus vistas.")) {
            return;
        }

        ControladorTabsAbonados.SeleccionEvento seleccion =
                obtenerSeleccionUnicaParaOperacionCentralizada("eliminar");

        if (seleccion == null) {
            return;
        }

        int confirmar = JOptionPane.showConfirmDialog(
                this,
                construirAdvertenciaEliminacionCentralizada(seleccion),
                "BELDELOR - Eliminar evento centralizado",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (confirmar != JOptionPane.YES_OPTION) {
            return;
        }

        try {
            ServicioEdicionCentralizadaEventosAbonados servicio =
                    obtenerServicioEdicionCentralizadaEventosAbonados();

            ServicioEdicionCentralizadaEventosAbonados.ResultadoEliminacion resultado =
                    servicio.eliminarEvento(seleccion.getIdEvento());

            // Clear the load area before reloading, so the form does not keep data of an event
            // that no longer exists.
            seleccionEventoAreaCarga = null;
            limpiarCamposAreaCargaSinAlterarEstado();
            recargarTabla();

            // The audit entry is only written after the deletion call returns without throwing.
            registrarAuditoria(
                    "EVENTOS",
                    "ELIMINAR_EVENTO_CENTRALIZADO",
                    "id_evento=" + resultado.getIdEvento()
                            + "; orden_anterior=" + resultado.getOrdenAnterior()
                            + "; relaciones_eliminadas=" + resultado.getRelacionesEliminadas(),
                    1);

            String mensaje = "El evento fue eliminado del registro centralizado.\n\nOrden anterior: "
                    + resultado.getOrdenAnterior()
                    + "\nRelaciones eliminadas: "
                    + resultado.getRelacionesEliminadas();

            // The tab count is only mentioned when at least one tab was removed.
            if (resultado.getAbonadosRetirados() > 0) {
                mensaje += "\nPestañas retiradas por quedar sin eventos: "
                        + resultado.getAbonadosRetirados();
            }

            JOptionPane.showMessageDialog(
                    this,
                    mensaje,
                    "BELDELOR - Eliminación completada",
                    JOptionPane.INFORMATION_MESSAGE);

            mostrarEstado("Evento centralizado eliminado correctamente.", Color.BLUE);

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(
                    Pantalla_Principal.class.getName())
                    .log(java.util.logging.Level.SEVERE,
                            "No se pudo eliminar el evento centralizado.",
                            ex);

            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo eliminar el evento seleccionado.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);

            mostrarEstado("No se pudo eliminar el evento seleccionado.", Color.RED);
        }
    }

    private void btnModificarActionPerformed(java.awt.event.ActionEvent evt) {
        if (!permitirOperacionManual(
                "MODIFICAR_EVENTO_CENTRALIZADO",
                "La modificación afecta el registro centralizado y todas sus vistas.")) {
            return;
        }

        ControladorTabsAbonados.SeleccionEvento seleccion =
                obtenerSeleccionUnicaParaOperacionCentralizada("modificar");

        if (seleccion == null) {
            return;
        }

        // General selections are edited without confirmation. Any other selection warns first,
        // because the change reaches every view sharing the event.
        if (!seleccion.esGeneral()) {
            int confirmar = JOptionPane.showConfirmDialog(
                    this,
                    construirAdvertenciaEdicionCentralizada(seleccion),
                    "BELDELOR - Modificar evento centralizado",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (confirmar != JOptionPane.YES_OPTION) {
                return;
            }
        }

        try {
            ServicioEdicionCentralizadaEventosAbonados servicio =
                    obtenerServicioEdicionCentralizadaEventosAbonados();

            ServicioEdicionCentralizadaEventosAbonados.ResultadoEdicion resultado =
                    servicio.actualizarEvento(
                            seleccion.getIdEvento(),
                            txtIdCelda.getText(),
                            txtCalle.getText(),
                            txtNumero.getText(),
                            txtLocalidad.getText(),
                            txtProvincia.getText(),
                            txtLatitud.getText(),
                            txtLongitud.getText(),
                            txtAzimut.getText(),
                            txtRadioCobertura.getText(),
                            txtAperturaHorizontal.getText(),
                            "",
                            "",
                            txtOrigen.getText(),
                            txtDestino.getText(),
                            txtInicio.getText(),
                            txtFin.getText());

            seleccionEventoAreaCarga = null;
            recargarTabla();

            registrarAuditoria(
                    "EVENTOS",
                    "MODIFICAR_EVENTO_CENTRALIZADO",
                    "id_evento=" + seleccion.getIdEvento()
                            + "; relaciones_retiradas=" + resultado.getRelacionesRetiradas()
                            + "; relaciones_agregadas=" + resultado.getRelacionesAgregadas(),
                    1);

            String mensaje = "El evento fue modificado en el registro centralizado.\n\nLa actualización se reflejó en General, SIN ASIGNAR y todas las pestañas de abonados.";
            if (resultado.getRelacionesRetiradas() > 0
                    || resultado.getRelacionesAgregadas() > 0) {
                mensaje += "\n\nRelaciones actualizadas por cambio de interlocutores:"
                        + "\n- Retiradas: " + resultado.getRelacionesRetiradas()
                        + "\n- Incorporadas: " + resultado.getRelacionesAgregadas();
            }

            // The dialog switches to a warning icon whenever relations were removed or added.
            JOptionPane.showMessageDialog(
                    this,
                    mensaje,
                    "BELDELOR - Modificación completada",
                    resultado.getRelacionesRetiradas() > 0
                            || resultado.getRelacionesAgregadas() > 0
                                    ? JOptionPane.WARNING_MESSAGE
                                    : JOptionPane.INFORMATION_MESSAGE);

            mostrarEstado("Evento centralizado modificado correctamente.", Color.BLUE);

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(
                    Pantalla_Principal.class.getName())
                    .log(java.util.logging.Level.SEVERE,
                            "No se pudo modificar el evento centralizado.",
                            ex);

            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo modificar el evento seleccionado.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);

            mostrarEstado("No se pudo modificar el evento seleccionado.", Color.RED);
        }
    }

    private void btnBuscarActionPerformed(java.awt.event.ActionEvent evt) {
        buscar();
    }

    private void btnBuscarVistaAnalisisActionPerformed(java.awt.event.ActionEvent evt) {
        aplicarBusquedaVistaAnalisisAsync();
    }

    private void btnLimpiarBusquedaVistaAnalisisActionPerformed(
            java.awt.event.ActionEvent evt) {

        // Bump the revision first, then stop the pending debounce and interrupt any running filter
        // task, before the filters are removed below.
        revisionFiltroVistaAnalisis++;
        if (temporizadorBusquedaVistaAnalisis != null) {
            temporizadorBusquedaVistaAnalisis.stop();
        }
        if (tareaFiltroVistaAnalisis != null
                && !tareaFiltroVistaAnalisis.isDone()) {
            tareaFiltroVistaAnalisis.cancel(true);
        }
        // Re-enable the search button, since the cancelled task may not re-enable it.
        btnBuscarVistaAnalisis.setEnabled(true);
        txtBusquedaVistaAnalisis.setText("");
        cmbBusquedaVistaAnalisis.setSelectedItem("Todas");

        // Copy into a list first: the copy holds strong references, so no entry can disappear from
        // the weak set while the loop runs, and the set can be cleared afterwards.
        java.util.List<JTable> limpiar =
                new ArrayList<>(tablasFiltradasBusquedaAnalitica);
        for (JTable tabla : limpiar) {
            servicioFiltroMultipleAnalitico.limpiar(tabla);
        }
        tablasFiltradasBusquedaAnalitica.clear();

        lblResultadoBusquedaVistaAnalisis.setText(
                "Filtros analíticos limpiados.");
    }

    /**
     * This runs only once: it does nothing if the timer already exists or the search field has not
     * been created yet.
     */
    private void configurarBusquedaVistaAnalisisIncremental() {
        if (temporizadorBusquedaVistaAnalisis != null
                || txtBusquedaVistaAnalisis == null) {
            return;
        }

        // This is a debounce. Each change restarts the 450 ms countdown, so a search runs once,
        // 450 ms after the last keystroke or combo change. For example, typing "abc" quickly
        // triggers one search, not three.
        temporizadorBusquedaVistaAnalisis =
                new Timer(
                        450,
                        e -> aplicarBusquedaVistaAnalisisAsync());
        temporizadorBusquedaVistaAnalisis.setRepeats(false);

        txtBusquedaVistaAnalisis.getDocument().addDocumentListener(
                new javax.swing.event.DocumentListener() {
                    @Override
                    public void insertUpdate(
                            javax.swing.event.DocumentEvent e) {
                        reprogramarBusquedaVistaAnalisis();
                    }

                    @Override
                    public void removeUpdate(
                            javax.swing.event.DocumentEvent e) {
                        reprogramarBusquedaVistaAnalisis();
                    }

                    @Override
                    public void changedUpdate(
                            javax.swing.event.DocumentEvent e) {
                        // changedUpdate reports attribute changes. It is handled the same way so
                        // that no document notification is missed.
                        reprogramarBusquedaVistaAnalisis();
                    }
                });

        cmbBusquedaVistaAnalisis.addActionListener(
                e -> reprogramarBusquedaVistaAnalisis());

        // Switching tabs reruns the search only when there is text to apply to the newly shown
        // tab.
        tabVistasAnalisis.addChangeListener(
                e -> {
                    if (!txtBusquedaVistaAnalisis.getText().trim().isEmpty()) {
                        reprogramarBusquedaVistaAnalisis();
                    }
                });
    }

    /**
     * Does nothing until configurarBusquedaVistaAnalisisIncremental has created the timer.
     */
    private void reprogramarBusquedaVistaAnalisis() {
        if (temporizadorBusquedaVistaAnalisis == null) {
            return;
        }
        temporizadorBusquedaVistaAnalisis.restart();
    }
    
    private JMenuItem MEdEliminarTabla;
    private JTable PlanillaPPal;
    private JButton btnEliminarTabla, btnBuscarVistaAnalisis;
    private JLabel lblEstado, lblResultadoBusquedaVistaAnalisis;
    private JTextField txtBusquedaVistaAnalisis;
    private JComboBox<String> cmbBusquedaVistaAnalisis;
    private JTabbedPane tabVistasAnalisis;
    private JTextField txtIdCelda, txtLatitud, txtAzimut, txtLongitud, txtAperturaHorizontal, txtRadioCobertura, txtCalle, txtNumero, txtLocalidad, txtEmpresaPrestataria, txtOrigen, txtDestino, txtInicio, txtFin, txtInformacionAdicional, txtProvincia, txtExpediente;
    private Timer t;
    
}
