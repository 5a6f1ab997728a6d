package BELDELOR;
import Controladores.ControladorRedIdentidadTecnicaIntegrada;
import Controladores.DialogoReferenciasAnaliticasContextualesV2;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ResultadoAgrupamientoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoHallazgoIdentidadTecnicaUnificada;
import Modelo.ResultadoRegistroValidacionForense;
import Servicios.ServicioModoForense;
import Servicios.ServicioRevisionEventosSQLite;
import java.awt.Color;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class Pantalla_Principal extends javax.swing.JFrame {

    private ServicioModoForense servicioModoForense;

    private ControladorRedIdentidadTecnicaIntegrada controladorRedIdentidadesTecnicasIntegrada;
    private final List<FilaIdentidadTecnicaVista> filasIdentidadTecnicaVista = new ArrayList<>();
    private static final DateTimeFormatter FMT_IDENTIDAD_TECNICA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Only one read task and one apply task are tracked at a time; Revisar checks both before
     * starting.
     */
    private transient SwingWorker<ServicioRevisionEventosSQLite.Analisis, Void> tareaRevisionDatos15DM;
    private transient SwingWorker<ResultadoFinalRevision15DM, Void> tareaAplicacionRevision15DM;

    private JCheckBoxMenuItem VerMonitorReproduccionMapa;
    private JButton btnRevisar;
    private JCheckBox chkMostrarMonitorReproduccion;
    private JButton btnReferenciasIdentidadesTecnicasAnalisis;
    private JButton btnRedIdentidadesTecnicasAnalisis;
    private JButton btnExportarIdentidadesTecnicasAnalisis;
    private JLabel lblResumenIdentidadesTecnicasAnalisis;
    private JLabel lblEstado;
    private JPanel panelIdentidadesTecnicasAnalisis;
    private JTabbedPane tabIdentidadesTecnicasAnalisis;
    private JPanel panelRedIdentidadesTecnicasAnalisis;
    private JTabbedPane tabVistasAnalisis;
    private JTable tablaIdentidadesTecnicasAnalisis;

    private void actualizarVistaIdentidadesTecnicasAnalisis() {
        // The table may not be built yet; there is nothing to refresh until it is.
        if (tablaIdentidadesTecnicasAnalisis == null) {
            return;
        }
        javax.swing.table.DefaultTableModel modelo =
                (javax.swing.table.DefaultTableModel) tablaIdentidadesTecnicasAnalisis.getModel();
        // The model and the parallel list are cleared together so they stay the same length before
        // refilling.
        modelo.setRowCount(0);
        filasIdentidadTecnicaVista.clear();

        ResultadoAnalisisUnificado resultado = resultadoAnaliticoTecnicoActual();
        // With no result, the controller is still loaded (with null) so the network view is reset,
        // and every action button is disabled.
        if (resultado == null || resultado.getIdentidadTecnica() == null) {
            controladorRedIdentidadesTecnicasIntegrada.cargarResultado(null,
                    solicitud -> abrirMapaAnaliticoIndependiente(solicitud));
            lblResumenIdentidadesTecnicasAnalisis.setText("Ejecute el análisis para detectar automáticamente identidades técnicas compartidas y variaciones de equipo/SIM.");
            btnReferenciasIdentidadesTecnicasAnalisis.setEnabled(false);
            btnRedIdentidadesTecnicasAnalisis.setEnabled(false);
            btnExportarIdentidadesTecnicasAnalisis.setEnabled(false);
            return;
        }
        controladorRedIdentidadesTecnicasIntegrada.cargarResultado(resultado,
                solicitud -> abrirMapaAnaliticoIndependiente(solicitud));
        ResultadoIdentidadTecnicaUnificada tecnica = resultado.getIdentidadTecnica();
        for (ResultadoAgrupamientoIdentidadTecnicaUnificada grupo : tecnica.getAgrupamientos()) {
            ConsultaReferenciasContextualesAnaliticas consulta;
            // Any grouping type other than IMSI or IP is queried as an IMEI.
            switch (grupo.getTipo()) {
                case IMSI:
                    consulta = ConsultaReferenciasContextualesAnaliticas.imsi(grupo.getValorTecnico());
                    break;
                case IP:
                    consulta = ConsultaReferenciasContextualesAnaliticas.ip(grupo.getValorTecnico());
                    break;
                default:
                    consulta = ConsultaReferenciasContextualesAnaliticas.imei(grupo.getValorTecnico());
                    break;
            }
            FilaIdentidadTecnicaVista fila = new FilaIdentidadTecnicaVista(
                    grupo.getId(), grupo.getTipo().getTextoVisible() + " compartido",
                    grupo.getValorTecnico(), grupo.getEntidadesVisible(),
                    String.valueOf(grupo.getEntidades().size()),
                    String.valueOf(grupo.getRegistros()),
                    repositoriosIdentidadTecnica(grupo.isObservadoEnGeneral(), grupo.isObservadoEnOtrasFuentes()),
                    fechaIdentidadTecnica(grupo.getPrimera()),
                    fechaIdentidadTecnica(grupo.getUltima()),
                    "Todas (resolución exhaustiva)", consulta);
            agregarFilaIdentidadTecnica(modelo, fila);
        }
        // Shared IMEI, IMSI and IP identities are shown through the groupings above; only the
        // other finding types get a row here.
        for (ResultadoHallazgoIdentidadTecnicaUnificada hallazgo : tecnica.getHallazgos()) {
            if (hallazgo.getTipo() == TipoHallazgoIdentidadTecnicaUnificada.IMEI_COMPARTIDO
                    || hallazgo.getTipo() == TipoHallazgoIdentidadTecnicaUnificada.IMSI_COMPARTIDO
                    || hallazgo.getTipo() == TipoHallazgoIdentidadTecnicaUnificada.IP_COMPARTIDA) {
                continue;
            }
            FilaIdentidadTecnicaVista fila = new FilaIdentidadTecnicaVista(
                    hallazgo.getId(), hallazgo.getTipo().getTextoVisible(),
                    hallazgo.getCriterios(), hallazgo.getEntidades(), "—", "—", "—",
                    fechaIdentidadTecnica(hallazgo.getPrimera()),
                    fechaIdentidadTecnica(hallazgo.getUltima()),
                    "Todas (resolución exhaustiva)",
                    ConsultaReferenciasContextualesAnaliticas.entidadesPeriodo(
                            hallazgo.getTipo().getTextoVisible(), hallazgo.getCriterios(),
                            hallazgo.getEntidades().replace(" / ", "|").replace(" · ", "|"),
                            hallazgo.getPrimera(), hallazgo.getUltima()));
            agregarFilaIdentidadTecnica(modelo, fila);
        }
        lblResumenIdentidadesTecnicasAnalisis.setText("Detección automática · "
                + tecnica.getAgrupamientosCompartidos() + " identidad(es) compartida(s) · "
                + tecnica.getVariacionesEquipoSim() + " variación(es) de equipo/SIM · "
                + tecnica.getValoresPresentesEnAmbosRepositorios() + " cruce(s) entre repositorios");
        // References need at least one row, and the network needs at least one link. Export is
        // enabled whenever a technical result exists, even with zero rows.
        btnReferenciasIdentidadesTecnicasAnalisis.setEnabled(!filasIdentidadTecnicaVista.isEmpty());
        btnRedIdentidadesTecnicasAnalisis.setEnabled(!tecnica.getVinculos().isEmpty());
        btnExportarIdentidadesTecnicasAnalisis.setEnabled(true);

        // The network is redrawn only when both the outer analysis tab and the inner network tab
        // are currently showing it.
        if (tabVistasAnalisis.getSelectedComponent() == panelIdentidadesTecnicasAnalisis
                && tabIdentidadesTecnicasAnalisis.getSelectedComponent() == panelRedIdentidadesTecnicasAnalisis) {
            controladorRedIdentidadesTecnicasIntegrada.mostrarRed();
        }
    }

    private void agregarFilaIdentidadTecnica(javax.swing.table.DefaultTableModel modelo,
                                             FilaIdentidadTecnicaVista fila) {
        // The list and the table model always grow together in this method, so model row i always
        // describes filasIdentidadTecnicaVista.get(i). Adding a row any other way breaks that
        // mapping.
        filasIdentidadTecnicaVista.add(fila);
        modelo.addRow(new Object[]{
                fila.id,
                fila.hallazgo,
                fila.criterio,
                fila.entidades,
                fila.cantidad,
                fila.registros,
                fila.repositorios,
                fila.primera,
                fila.ultima,
                fila.referencias
        });
    }

    private void abrirReferenciasIdentidadTecnicaSeleccionada() {
        int vista = tablaIdentidadesTecnicasAnalisis.getSelectedRow();
        if (vista < 0) {
            JOptionPane.showMessageDialog(this, "Seleccione primero un hallazgo técnico.",
                    "BELDELOR - Identidades técnicas", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The table may be sorted or filtered, so the selected view row is mapped back to the
        // model row before it indexes the parallel list.
        int modelo = tablaIdentidadesTecnicasAnalisis.convertRowIndexToModel(vista);
        // Guards against a selection that no longer matches the parallel list.
        if (modelo < 0 || modelo >= filasIdentidadTecnicaVista.size()) {
            return;
        }
        FilaIdentidadTecnicaVista fila = filasIdentidadTecnicaVista.get(modelo);
        ResultadoAnalisisUnificado resultado = resultadoAnaliticoTecnicoActual();
        // A row without a query, or no current result, opens no dialog.
        if (resultado == null || fila.consulta == null) {
            return;
        }
        DialogoReferenciasAnaliticasContextualesV2 dialogo = new DialogoReferenciasAnaliticasContextualesV2(
                this, resultado, fila.consulta,
                solicitud -> abrirMapaAnaliticoIndependiente(solicitud));
        dialogo.setVisible(true);
    }

    /**
     * Both flags give the combined label, only "otras" gives OTRAS FUENTES, only "general" gives
     * LLAMADAS/SMS/GPRS, and neither gives a dash.
     */
    private static String repositoriosIdentidadTecnica(boolean general, boolean otras) {
        if (general && otras) {
            return "GENERAL + OTRAS FUENTES";
        }
        if (otras) {
            return "OTRAS FUENTES";
        }
        return general ? "LLAMADAS/SMS/GPRS" : "—";
    }

    /**
     * A missing date is shown as an empty cell rather than failing.
     */
    private static String fechaIdentidadTecnica(LocalDateTime fecha) {
        return fecha == null ? "" : fecha.format(FMT_IDENTIDAD_TECNICA);
    }

    /**
     * One immutable table row. The first ten fields match the table columns in order. The query is
     * not displayed; it is kept for the references dialog. Finding rows carry "—" for count,
     * records and repositories.
     */
    private static final class FilaIdentidadTecnicaVista {
        private final String id;
        private final String hallazgo;
        private final String criterio;
        private final String entidades;
        private final String cantidad;
        private final String registros;
        private final String repositorios;
        private final String primera;
        private final String ultima;
        private final String referencias;
        private final ConsultaReferenciasContextualesAnaliticas consulta;

        private FilaIdentidadTecnicaVista(String id, String hallazgo, String criterio,
                String entidades, String cantidad, String registros, String repositorios,
                String primera, String ultima, String referencias,
                ConsultaReferenciasContextualesAnaliticas consulta) {
            this.id = id;
            this.hallazgo = hallazgo;
            this.criterio = criterio;
            this.entidades = entidades;
            this.cantidad = cantidad;
            this.registros = registros;
            this.repositorios = repositorios;
            this.primera = primera;
            this.ultima = ultima;
            this.referencias = referencias;
            this.consulta = consulta;
        }
    }

    private void btnAdminAbonadosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAdminAbonadosActionPerformed
        // Null means no subscriber is preselected; the map button passes the map's initial
        // subscriber instead.
        administrarAbonados(null);
    }//GEN-LAST:event_btnAdminAbonadosActionPerformed

    private void btnRefreshActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRefreshActionPerformed
        refrescarAbonadosYPestanas();
    }//GEN-LAST:event_btnRefreshActionPerformed

    private void btnBuscarMomentoTemporalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBuscarMomentoTemporalActionPerformed
        buscarMomentoTemporal();
    }//GEN-LAST:event_btnBuscarMomentoTemporalActionPerformed

    private void btnLineaTiempoUltimoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLineaTiempoUltimoActionPerformed
        temporalIrUltimo();
    }//GEN-LAST:event_btnLineaTiempoUltimoActionPerformed

    private void btnLineaTiempoPrimeroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLineaTiempoPrimeroActionPerformed
        temporalIrPrimero();
    }//GEN-LAST:event_btnLineaTiempoPrimeroActionPerformed

    private void tglLineaTiempoDireccionReversaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tglLineaTiempoDireccionReversaActionPerformed
        seleccionarDireccionReproduccionMapa(true);
    }//GEN-LAST:event_tglLineaTiempoDireccionReversaActionPerformed

    private void tglLineaTiempoReproducirPausarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tglLineaTiempoReproducirPausarActionPerformed
        alternarReproduccionTemporalMapaDesdeToggle();
    }//GEN-LAST:event_tglLineaTiempoReproducirPausarActionPerformed

    private void btnCapturaMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCapturaMapaActionPerformed
        capturarMapa();
    }//GEN-LAST:event_btnCapturaMapaActionPerformed

    private void btnVolverMapaCentralActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnVolverMapaCentralActionPerformed
        volverAlMapaCentralDesdeUniversoAnalitico();
    }//GEN-LAST:event_btnVolverMapaCentralActionPerformed

    private void btnVerRegistrosForensesMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnVerRegistrosForensesMapaActionPerformed
        mostrarRegistrosCapturaYGrabacionMapa();
    }//GEN-LAST:event_btnVerRegistrosForensesMapaActionPerformed

    private void tglLineaTiempoDireccionAdelanteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tglLineaTiempoDireccionAdelanteActionPerformed
        seleccionarDireccionReproduccionMapa(false);
    }//GEN-LAST:event_tglLineaTiempoDireccionAdelanteActionPerformed

    private void btnGrabacionMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGrabacionMapaActionPerformed
        alternarGrabacionMapa();
    }//GEN-LAST:event_btnGrabacionMapaActionPerformed

    private void cmbMapaBaseMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbMapaBaseMapaActionPerformed
        aplicarConfiguracionMapasCapasPrincipal();
    }//GEN-LAST:event_cmbMapaBaseMapaActionPerformed

    private void chkMostrarGeneralMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkMostrarGeneralMapaActionPerformed
        alternarUniversoGeneralMapa();
    }//GEN-LAST:event_chkMostrarGeneralMapaActionPerformed

    private void chkMostrarCoberturasMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkMostrarCoberturasMapaActionPerformed
        aplicarConfiguracionMapasCapasPrincipal();
    }//GEN-LAST:event_chkMostrarCoberturasMapaActionPerformed

    private void chkMostrarAntenasMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkMostrarAntenasMapaActionPerformed
        aplicarConfiguracionMapasCapasPrincipal();
    }//GEN-LAST:event_chkMostrarAntenasMapaActionPerformed

    private void chkMostrarMapaCalorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkMostrarMapaCalorActionPerformed
        alternarMapaCalorGeneral();
    }//GEN-LAST:event_chkMostrarMapaCalorActionPerformed

    private void chkMostrarOtrasFuentesMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkMostrarOtrasFuentesMapaActionPerformed
        alternarCapaOtrasFuentesMapa();
    }//GEN-LAST:event_chkMostrarOtrasFuentesMapaActionPerformed

    private void btnSeleccionarFuentesOtrasMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSeleccionarFuentesOtrasMapaActionPerformed
        seleccionarFuentesOtrasMapa();
    }//GEN-LAST:event_btnSeleccionarFuentesOtrasMapaActionPerformed

    private void btnAdministrarAbonadosMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAdministrarAbonadosMapaActionPerformed
        administrarAbonados(obtenerIdAbonadoInicialAdministradorMapa());
    }//GEN-LAST:event_btnAdministrarAbonadosMapaActionPerformed

    private void btnDesacoplarMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDesacoplarMapaActionPerformed
        desacoplarMapaActual();
    }//GEN-LAST:event_btnDesacoplarMapaActionPerformed

    private void btnVerMapasActivosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnVerMapasActivosActionPerformed
        mostrarMapasActivos();
    }//GEN-LAST:event_btnVerMapasActivosActionPerformed

    private void chkSeguimientoMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkSeguimientoMapaActionPerformed
        // Control state is updated first, then the manager is told about the main map's new state.
        actualizarEstadoControlesSeguimientoMapa();
        actualizarEstadoMapaPrincipalEnGestor();
    }//GEN-LAST:event_chkSeguimientoMapaActionPerformed

    private void chkMostrarMonitorReproduccionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkMostrarMonitorReproduccionActionPerformed
        // The menu item mirrors the checkbox, if the menu item exists.
        if (VerMonitorReproduccionMapa != null) {
            VerMonitorReproduccionMapa.setSelected(chkMostrarMonitorReproduccion.isSelected());
        }
        actualizarDisponibilidadMonitorReproduccionMapa();
        // The panel visibility is saved before the early return, so hiding and showing are both
        // persisted.
        guardarVisibilidadPanelesActual();
        if (!chkMostrarMonitorReproduccion.isSelected()) {
            ocultarMonitorReproduccionMapa();
            return;
        }
        actualizarMonitorReproduccionMapa();
    }//GEN-LAST:event_chkMostrarMonitorReproduccionActionPerformed

    private void btnSincronizarMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSincronizarMapaActionPerformed
        sincronizarMapaDesdeBase(true);
    }//GEN-LAST:event_btnSincronizarMapaActionPerformed

    private void btnCancelarSincronizacionMapaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarSincronizacionMapaActionPerformed
        solicitarCancelacionSincronizacionMapa();
    }//GEN-LAST:event_btnCancelarSincronizacionMapaActionPerformed

    private void btnLineaTiempoSiguienteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLineaTiempoSiguienteActionPerformed
        temporalIrSiguiente();
    }//GEN-LAST:event_btnLineaTiempoSiguienteActionPerformed

    private void btnLineaTiempoAnteriorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLineaTiempoAnteriorActionPerformed

        temporalIrAnterior();

    }//GEN-LAST:event_btnLineaTiempoAnteriorActionPerformed

    /**
     * Outcome of the apply step of the 15DM review: the message to show, whether the view must be
     * refreshed, and the forensic validation record.
     */
    private static final class ResultadoFinalRevision15DM {
        final String mensaje;
        final boolean actualizarVista;
        final ResultadoRegistroValidacionForense registro;

        ResultadoFinalRevision15DM(String mensaje, boolean actualizarVista,
                                   ResultadoRegistroValidacionForense registro) {
            this.mensaje = mensaje;
            this.actualizarVista = actualizarVista;
            this.registro = registro;
        }
    }

    /**
     * Revisa GENERAL desde la base local en segundo plano. En modo forense,
     * antes de la lectura se verifica la sesión activa y se capturan el hash
     * del dataset y el identificador de sesión para la validación posterior.
     */
    private void Revisar() {
        // A new review is refused while either the read task or the apply task is still running.
        if ((tareaRevisionDatos15DM != null && !tareaRevisionDatos15DM.isDone())
                || (tareaAplicacionRevision15DM != null && !tareaAplicacionRevision15DM.isDone())) {
            JOptionPane.showMessageDialog(this, "Ya se encuentra ejecutando una revisión de GENERAL.",
                    "BELDELOR - Revisión", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The forensic flag is read once on the event thread. The session itself is re-verified
        // inside the background task.
        final boolean forense = haySesionForenseActivaParaBloqueos();
        final ServicioRevisionEventosSQLite servicio = new ServicioRevisionEventosSQLite();

        // The button is disabled before the task starts so a second click cannot start another
        // review. done() re-enables it on success and on failure.
        btnRevisar.setEnabled(false);
        lblEstado.setText("Revisando GENERAL desde la Base de Datos Local...");
        lblEstado.setForeground(java.awt.Color.BLUE);

        tareaRevisionDatos15DM = new SwingWorker<ServicioRevisionEventosSQLite.Analisis, Void>() {
            // These stay "" and null outside forensic mode. They are written in doInBackground and
            // read in done(), which runs after it has finished.
            private String hashInicial = "";
            private Long idSesionInicial = null;

            @Override
            protected ServicioRevisionEventosSQLite.Analisis doInBackground() {
                if (forense) {
                    ServicioModoForense.EstadoDatasetVerificado verificacion =
                            servicioModoForense.verificarYObtenerEstadoDatasetSesionActiva();
                    // Throwing here ends the task; done() receives it wrapped in an
                    // ExecutionException and reports the message.
                    if (!verificacion.isActivo() || verificacion.getSesion() == null) {
                        throw new IllegalStateException("La sesión forense ya no está activa.");
                    }
                    hashInicial = verificacion.getHashDataset();
                    idSesionInicial = verificacion.getSesion().getIdSesion();
                }

                // The cancellation state is passed to the service so it can stop early. Progress
                // arrives off the event thread, so the label update is posted with invokeLater.
                return servicio.revisar(this::isCancelled,
                        cantidad -> SwingUtilities.invokeLater(() ->
                                lblEstado.setText("REVISAR: " + cantidad + " eventos evaluados...")));
            }

            @Override
            protected void done() {
                btnRevisar.setEnabled(true);
                try {
                    ServicioRevisionEventosSQLite.Analisis analisis = get();
                    // The hash and session captured before the read are passed on for the later
                    // validation.
                    mostrarResultadoRevision15DM(servicio, analisis, forense, hashInicial, idSesionInicial);
                } catch (Exception ex) {
                    // The ExecutionException is unwrapped so the log and dialog show the real
                    // cause. Other exceptions, such as a cancellation, are reported as they are.
                    Throwable causa = ex instanceof ExecutionException && ex.getCause() != null
                            ? ex.getCause() : ex;
                    Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                            "Falló la revisión 15DM", causa);
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se pudo completar la revisión.\n\nDetalle: " + causa.getMessage(),
                            "BELDELOR - Revisión", JOptionPane.ERROR_MESSAGE);
                    lblEstado.setText("No se pudo completar REVISAR.");
                    lblEstado.setForeground(Color.RED);
                }
            }
        };
        tareaRevisionDatos15DM.execute();
    }

}
