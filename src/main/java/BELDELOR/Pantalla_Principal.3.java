package BELDELOR;

import BaseDatos.ConexionSQLite;

import Renvatix.ConfiguracionExportacionKMZ;
import Renvatix.ResultadoExportacionKMZ;
import Renvatix.ResultadoExportacionXLSX;
import Herramientas.AjustePantallaBELDELOR;
import Modelo.ContextoEventoKMZ;
import Modelo.DatosLicenciaForense;
import Modelo.EstadoExportacionForense;
import Modelo.EventoCelda;
import Modelo.ResultadoExportacionForense;
import Modelo.SesionModoForense;
import Servicios.ResultadoValidacionExportacion;
import Servicios.ServicioModoForense;
import Servicios.ServicioTrazabilidadExportacionForense;
import Servicios.ServicioValidacionExportacion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Ventana principal de BELDELOR.
 */
public class Pantalla_Principal extends JFrame {

    private ServicioModoForense servicioModoForense;
    private ServicioValidacionExportacion servicioValidacionExportacion;

    private JCheckBoxMenuItem VerCapturaRegistroMapa;
    private JCheckBoxMenuItem VerHerramientasVP;
    private JCheckBoxMenuItem VerMF;
    private JCheckBoxMenuItem VerVP;
    private JPanel panelLateralAreaPrincipal;
    private JScrollPane scrollPanelLateralAreaPrincipal;
    private JScrollPane scrollPanelLateralMapa;

    /**
     * Restaura el acceso visible a FINALIZAR SESIÓN, al panel lateral forense y
     * a Documentación forense de mapas cuando existe una sesión forense activa,
     * sin alterar las preferencias guardadas del usuario.
     */
    private void asegurarAccesoControlesForensesAlReanudar() {
        // In historical consultation mode, or without the forensic service, there is no live
        // session whose controls need restoring, so nothing is touched.
        if (ConexionSQLite.isModoConsultaHistoricaForense() || servicioModoForense == null) {
            return;
        }

        SesionModoForense sesionActiva;
        try {
            sesionActiva = servicioModoForense.obtenerSesionActiva();
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.WARNING,
                    "No se pudo verificar la sesión forense para restaurar sus controles visibles.",
                    ex);
            return;
        }

        if (sesionActiva == null) {
            return;
        }

        // All component changes run inside this task so they happen on the Swing event thread. The
        // block at the end runs it directly when already on that thread and queues it otherwise.
        Runnable tarea = () -> {
            // Tracks whether any checkbox or panel actually changed, so the informational log is
            // written only when something was restored.
            boolean cambio = false;

            if (VerVP != null && !VerVP.isSelected()) {
                VerVP.setSelected(true);
                cambio = true;
            }
            if (VerMF != null && !VerMF.isSelected()) {
                VerMF.setSelected(true);
                cambio = true;
            }
            if (panelLateralAreaPrincipal != null && !panelLateralAreaPrincipal.isVisible()) {
                panelLateralAreaPrincipal.setVisible(true);
                cambio = true;
            }
            if (scrollPanelLateralAreaPrincipal != null && !scrollPanelLateralAreaPrincipal.isVisible()) {
                scrollPanelLateralAreaPrincipal.setVisible(true);
                cambio = true;
            }
            if (panelTrazabilidadForense != null && !panelTrazabilidadForense.isVisible()) {
                panelTrazabilidadForense.setVisible(true);
                cambio = true;
            }
            if (panelContenidoTrazabilidadForense != null && !panelContenidoTrazabilidadForense.isVisible()) {
                panelContenidoTrazabilidadForense.setVisible(true);
                cambio = true;
            }
            // The toggle is forced to its expanded state and arrow on every call. It does not
            // count toward the change flag, so a collapsed toggle alone produces no log entry.
            if (btnToggleTrazabilidadForense != null) {
                btnToggleTrazabilidadForense.setSelected(true);
                btnToggleTrazabilidadForense.setText("▼");
            }
            if (VerHerramientasVP != null && !VerHerramientasVP.isSelected()) {
                VerHerramientasVP.setSelected(true);
                cambio = true;
            }
            if (scrollPanelLateralMapa != null && !scrollPanelLateralMapa.isVisible()) {
                scrollPanelLateralMapa.setVisible(true);
                cambio = true;
            }
            if (VerCapturaRegistroMapa != null && !VerCapturaRegistroMapa.isSelected()) {
                VerCapturaRegistroMapa.setSelected(true);
                cambio = true;
            }
            if (panelDocumentacionForenseMapa != null && !panelDocumentacionForenseMapa.isVisible()) {
                panelDocumentacionForenseMapa.setVisible(true);
                cambio = true;
            }
            if (panelContenidoDocumentacionMapa != null && !panelContenidoDocumentacionMapa.isVisible()) {
                panelContenidoDocumentacionMapa.setVisible(true);
                cambio = true;
            }
            if (btnToggleDocumentacionMapa != null) {
                btnToggleDocumentacionMapa.setSelected(true);
                btnToggleDocumentacionMapa.setText("▼");
            }

            // The panel and map refresh run after all visibility flags are set, so layout is
            // computed once from the final state rather than after each individual change.
            AbriroCerrarPanel();
            refrescarLateralMapaDespuesDeCambioVisibilidad();

            if (panelLateralAreaPrincipal != null) {
                panelLateralAreaPrincipal.revalidate();
                panelLateralAreaPrincipal.repaint();
            }
            if (scrollPanelLateralAreaPrincipal != null) {
                scrollPanelLateralAreaPrincipal.revalidate();
                scrollPanelLateralAreaPrincipal.repaint();
            }
            // The lateral panel height is recalculated only after revalidation, so it reflects the
            // panels that were just made visible.
            actualizarAlturaPanelLateralAreaPrincipal();

            if (cambio) {
                Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.INFO,
                        "[Forense][15CY-P-C-B] Sesión activa: se restauró el acceso visible al panel lateral y a FINALIZAR SESIÓN. La preferencia persistida del usuario no fue modificada.");
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            tarea.run();
        } else {
            SwingUtilities.invokeLater(tarea);
        }
    }

    /**
     * Actualiza el estado visual y operativo de los botones forenses.
     *
     * Reglas:
     * - INICIAR SESIÓN se habilita cuando el usuario posee la licencia con
     *   Trazabilidad e Integridad Forense, también durante una sesión activa, en
     *   cuyo caso deberá confirmarse el cierre de la sesión actual.
     * - FINALIZAR SESIÓN se habilita únicamente cuando existe una sesión activa.
     * - GENERAR PAQUETE FORENSE se habilita con una sesión activa o cerrada pendiente
     *   de emisión, siempre que ambos módulos estén habilitados en la licencia actual.
     * - Si la continuidad de la sesión es rechazada, ningún botón queda habilitado.
     */
    private void actualizarEstadoControlesModoForense() {
        boolean servicioDisponible = servicioModoForense != null;
        boolean sesionActiva = false;
        boolean sesionCerradaPendiente = false;
        boolean moduloForenseHabilitado = false;
        boolean moduloReporteHabilitado = false;
        boolean continuidadForenseInvalida = false;
        String detalleContinuidadInvalida = "";
        SesionModoForense sesion = null;
        SesionModoForense sesionPendiente = null;
        DatosLicenciaForense datosLicencia = null;

        if (servicioDisponible) {
            try {
                sesion = servicioModoForense.obtenerSesionActiva();
                sesionActiva = sesion != null;
            } catch (Exception ex) {
                // A failure while reading the active session is treated as rejected continuity,
                // which disables all three buttons below. The detail shown to the user is the
                // exception message, or the exception's simple class name when the message is
                // null.
                continuidadForenseInvalida = true;
                detalleContinuidadInvalida = ex.getMessage() == null
                        ? ex.getClass().getSimpleName()
                        : ex.getMessage();
                Logger.getLogger(Pantalla_Principal.class.getName())
                        .log(Level.WARNING, "No se pudo validar la continuidad de la sesión forense activa.", ex);
            }

            // A closed session pending emission is looked up only when there is no active session
            // and continuity was not rejected. If that lookup fails, it counts as "no pending
            // session".
            if (!sesionActiva && !continuidadForenseInvalida) {
                try {
                    sesionPendiente = obtenerServicioGeneracionPaqueteForense()
                            .obtenerUltimaSesionCerradaPendienteReporte();
                    sesionCerradaPendiente = sesionPendiente != null;
                } catch (Exception ex) {
                    Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(Level.WARNING, "No se pudo consultar una sesión cerrada pendiente de emisión.", ex);
                }
            }

            // If the license query fails or returns null, both modules stay disabled. That keeps
            // INICIAR SESIÓN and GENERAR PAQUETE FORENSE off.
            try {
                datosLicencia = servicioModoForense.obtenerDatosLicenciaForense();
                moduloForenseHabilitado = datosLicencia != null && datosLicencia.isModuloForenseHabilitado();
                moduloReporteHabilitado = datosLicencia != null && datosLicencia.isModuloReporteHabilitado();
            } catch (Exception ex) {
                Logger.getLogger(Pantalla_Principal.class.getName())
                        .log(Level.WARNING, "No se pudo consultar la habilitación de los módulos forenses.", ex);
            }

            // The protected configuration is restored only while a session is active. A restore
            // failure is logged, but the buttons are still evaluated normally.
            if (sesionActiva) {
                try {
                    servicioModoForense.restaurarConfiguracionForenseActivaEnAjustesLocales();
                } catch (Exception ex) {
                    Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(Level.WARNING, "La sesión está activa, pero no se pudo restaurar su configuración protegida.", ex);
                }
            }
        }

        // Starting a session does not depend on whether one is already active. Only the license
        // and continuity gate it.
        btnIniciarSesionForense.setEnabled(servicioDisponible && moduloForenseHabilitado && !continuidadForenseInvalida);
        btnFinalizarSesionForense.setEnabled(servicioDisponible && sesionActiva && !continuidadForenseInvalida);
        // Generating the package needs an active session or a pending closed one, and both license
        // modules must be enabled.
        btnGenerarReporteForense.setEnabled(servicioDisponible && !continuidadForenseInvalida
                && (sesionActiva || sesionCerradaPendiente)
                && moduloForenseHabilitado
                && moduloReporteHabilitado);

        // Tooltips follow a fixed priority: service unavailable, then rejected continuity, then
        // active session, then pending closed session, then no session.
        if (!servicioDisponible) {
            btnIniciarSesionForense.setToolTipText("El servicio de Integridad y Trazabilidad no está disponible.");
            btnFinalizarSesionForense.setToolTipText("El servicio de Integridad y Trazabilidad no está disponible.");
            btnGenerarReporteForense.setToolTipText("El servicio de Integridad y Trazabilidad no está disponible.");
        } else if (continuidadForenseInvalida) {
            String detalle = "Continuidad forense rechazada. La sesión abierta no puede utilizarse desde este entorno. Detalle: "
                    + valorVisual(detalleContinuidadInvalida);
            btnIniciarSesionForense.setToolTipText(detalle);
            btnFinalizarSesionForense.setToolTipText(detalle);
            btnGenerarReporteForense.setToolTipText(detalle);
        } else if (sesionActiva) {
            // The session is non-null in this branch, because the active-session flag is only true
            // when the service returned a session.
            String detalleSesion = "Sesión activa: "
                    + valorVisual(sesion.getUuidSesion())
                    + " | Causa/expediente: "
                    + valorVisual(sesion.getNumeroCausaExpediente())
                    + " | Inicio: "
                    + valorVisual(sesion.getFechaHoraInicio());

            btnIniciarSesionForense.setToolTipText(detalleSesion
                    + " | Puede iniciar una nueva sesión, pero deberá confirmar el cierre de la actual.");
            btnFinalizarSesionForense.setToolTipText(detalleSesion
                    + " | Finalizar manualmente la sesión.");

            if (!moduloForenseHabilitado) {
                btnGenerarReporteForense.setToolTipText(detalleSesion
                        + " | Trazabilidad e Integridad Forense no está habilitada para la licencia actual.");
            } else if (!moduloReporteHabilitado) {
                btnGenerarReporteForense.setToolTipText(detalleSesion
                        + " | El Módulo Analítico no está habilitado para la licencia actual.");
            } else {
                btnGenerarReporteForense.setToolTipText(detalleSesion
                        + " | Cerrar la sesión y generar su paquete definitivo.");
            }
        } else if (sesionCerradaPendiente) {
            // The pending session is non-null here for the same reason: its flag is only set from
            // a non-null result.
            String detallePendiente = "Sesión cerrada pendiente de emisión: "
                    + valorVisual(sesionPendiente.getUuidSesion())
                    + " | Causa/expediente: "
                    + valorVisual(sesionPendiente.getNumeroCausaExpediente())
                    + " | Cierre: "
                    + valorVisual(sesionPendiente.getFechaHoraCierre());

            btnIniciarSesionForense.setToolTipText("Puede iniciar una nueva sesión. Existe además una sesión cerrada pendiente de emisión.");
            btnFinalizarSesionForense.setToolTipText("No existe una sesión forense abierta.");
            btnGenerarReporteForense.setToolTipText(detallePendiente
                    + " | Reintentar la generación del paquete sin modificar el snapshot.");
        } else {
            // A missing license object is reported as "No identificado" instead of failing.
            String tipoLicencia = datosLicencia == null ? "No identificado" : valorVisual(datosLicencia.getTipoLicencia());
            if (moduloForenseHabilitado) {
                btnIniciarSesionForense.setToolTipText("Iniciar una nueva sesión de Integridad y Trazabilidad.");
            } else {
                btnIniciarSesionForense.setToolTipText("Estado de licencia: " + tipoLicencia
                        + ". Trazabilidad e Integridad Forense no está habilitada.");
            }
            btnFinalizarSesionForense.setToolTipText("No existe una sesión forense abierta.");
            btnGenerarReporteForense.setToolTipText("No existe una sesión forense abierta ni una sesión cerrada pendiente de emisión.");
        }

        /*
         * La interfaz queda en estado forense durante una sesión activa o en el
         * modo de consulta histórica.
         */
        aplicarEstadoInterfazModoForense(sesionActiva || ConexionSQLite.isModoConsultaHistoricaForense());

        // Both calls run after the forensic interface state is applied, so the enabled state and
        // tooltips are repainted together.
        revalidate();
        repaint();
    }


    private ServicioTrazabilidadExportacionForense servicioTrazabilidadExportacionForense;

    /** @return servicio de trazabilidad de exportaciones, creado al primer uso. */
    private ServicioTrazabilidadExportacionForense obtenerServicioTrazabilidadExportacionForense() {
        // The service is created on the first call and the same instance is reused afterwards.
        if (servicioTrazabilidadExportacionForense == null) {
            servicioTrazabilidadExportacionForense = new ServicioTrazabilidadExportacionForense();
        }
        return servicioTrazabilidadExportacionForense;
    }

    /** @return verdadero cuando existe una sesión forense activa; falso si la consulta falla. */
    private boolean haySesionForenseActivaParaExportacion() {
        try {
            // Any failure is logged as severe and reported as "no active session", so callers
            // continue as though no session exists.
            return obtenerServicioTrazabilidadExportacionForense().haySesionForenseActiva();
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    private JPanel panelTrazabilidadForense;

    private JPanel panelContenidoTrazabilidadForense;

    private JPanel panelDocumentacionForenseMapa;

    private JPanel panelContenidoDocumentacionMapa;

    private JButton btnIniciarSesionForense;
    private JButton btnFinalizarSesionForense;
    private JButton btnGenerarReporteForense;
    private JToggleButton btnToggleTrazabilidadForense;
    private JToggleButton btnToggleDocumentacionMapa;

    /**
     * Carries the user's decision along with the validation result, so that a cancellation can
     * still be traced with its validation data. The validation may be null.
     */
    private static final class DecisionValidacionKMZ {
        private final boolean continuar;
        private final ResultadoValidacionExportacion validacion;

        private DecisionValidacionKMZ(boolean continuar, ResultadoValidacionExportacion validacion) {
            this.continuar = continuar;
            this.validacion = validacion;
        }
    }

    private DecisionValidacionKMZ validarYConfirmarExportacionKMZ(List<EventoCelda> eventos, File archivoDestino, String tituloDialogo) {
        if (servicioValidacionExportacion == null) {
            servicioValidacionExportacion = new ServicioValidacionExportacion();
        }

        ResultadoValidacionExportacion validacion = servicioValidacionExportacion.validarParaKMZ(eventos);
        // No dialog is shown, and the export continues, when validation returned null, evaluated
        // zero records, or found no invalid records.
        if (validacion == null || validacion.getRegistrosEvaluados() == 0 || !validacion.tieneInvalidos()) {
            return new DecisionValidacionKMZ(true, validacion);
        }

        StringBuilder mensaje = new StringBuilder();
        mensaje.append("La validación previa detectó registros con observaciones.\n\n")
                .append(validacion.construirResumen())
                .append("\nLos registros inválidos permanecerán en el dataset, ")
                .append("pero el generador KMZ podrá omitirlos.\n\n")
                .append("Archivo de destino: ")
                .append(archivoDestino == null ? "No informado" : archivoDestino.getAbsolutePath())
                .append("\n\n¿Desea continuar con la exportación?");

        JTextArea txtDetalleValidacion = new JTextArea(mensaje.toString());
        txtDetalleValidacion.setEditable(false);
        txtDetalleValidacion.setLineWrap(true);
        txtDetalleValidacion.setWrapStyleWord(true);
        // Moves the caret to the start so the dialog opens scrolled to the top of the summary.
        txtDetalleValidacion.setCaretPosition(0);
        txtDetalleValidacion.setBackground(UIManager.getColor("Panel.background"));
        txtDetalleValidacion.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JScrollPane scrollDetalleValidacion = new JScrollPane(
                txtDetalleValidacion,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );

        Rectangle pantalla = AjustePantallaBELDELOR.areaUtil(this);
        // The dialog is capped at 760x430 and shrunk to the usable screen area minus margins. For
        // example, an 800x600 area gives min(760, 680) = 680 wide and min(430, 460) = 430 high.
        // The max(1, ...) keeps both sizes positive on very small screens.
        int anchoDialogo = Math.min(760, Math.max(1, pantalla.width - 120));
        int altoDialogo = Math.min(430, Math.max(1, pantalla.height - 140));
        scrollDetalleValidacion.setPreferredSize(new Dimension(anchoDialogo, altoDialogo));

        JPanel panelValidacion = new JPanel(new BorderLayout(0, 8));
        panelValidacion.add(new JLabel("Revise las observaciones antes de continuar con la exportación."), BorderLayout.NORTH);
        panelValidacion.add(scrollDetalleValidacion, BorderLayout.CENTER);

        // A null or blank title falls back to the default KMZ validation title.
        int opcion = AjustePantallaBELDELOR.confirmar(
                this,
                panelValidacion,
                tituloDialogo == null || tituloDialogo.trim().isEmpty() ? "BELDELOR - Validación KMZ" : tituloDialogo,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );

        // Only an explicit YES continues. NO or closing the dialog counts as not continuing.
        return new DecisionValidacionKMZ(opcion == JOptionPane.YES_OPTION, validacion);
    }

    private String inferirOrigenExportacion(String tituloDialogo) {
        // Locale.ROOT keeps the uppercasing independent of the user's locale. A null title becomes
        // empty and falls through to the default origin.
        String titulo = tituloDialogo == null ? "" : tituloDialogo.trim().toUpperCase(Locale.ROOT);
        // Keywords are checked in order, so a title containing both "VISTA PREVIA" and "CARGA"
        // maps to VISTA_PREVIA. A title with no keyword maps to TABLA_PRINCIPAL.
        if (titulo.contains("VISTA PREVIA")) return "VISTA_PREVIA";
        if (titulo.contains("CARGA")) return "AREA_CARGA";
        if (titulo.contains("GUARDAR COMO")) return "GUARDAR_COMO";
        return "TABLA_PRINCIPAL";
    }

    private void registrarCancelacionExportacionForense(
            String tipoExportacion,
            String formatoArchivo,
            String origenExportacion,
            File archivoDestino,
            int cantidadRegistros,
            ResultadoValidacionExportacion validacion,
            String motivo
    ) {
        // A failure to record the cancellation is logged and shown to the user, but not rethrown,
        // so the calling flow continues.
        try {
            obtenerServicioTrazabilidadExportacionForense().registrarCancelacion(
                    tipoExportacion,
                    formatoArchivo,
                    origenExportacion,
                    archivoDestino,
                    cantidadRegistros,
                    validacion,
                    motivo
            );
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarErrorModoForense("No se pudo registrar la cancelación de la exportación.", ex);
        }
    }

    private ResultadoExportacionForense crearResultadoForenseKMZ(ResultadoExportacionKMZ resultado) {
        ResultadoExportacionForense salida = new ResultadoExportacionForense();
        // A null exporter result is recorded as a failed export with an explanatory message rather
        // than raising an error.
        if (resultado == null) {
            salida.setEstado(EstadoExportacionForense.FALLIDA);
            salida.setMensaje("El exportador KMZ no devolvió resultado.");
            return salida;
        }
        salida.setArchivoGenerado(resultado.getArchivoGenerado());
        salida.setMensaje(resultado.getMensaje());
        salida.setCantidadRegistrosExportados(resultado.getRegistrosExportados());
        salida.setCantidadRegistrosOmitidos(resultado.getRegistrosOmitidos());
        salida.setObservaciones(resultado.getDetalleErrores());

        // Cancellation is checked before success, so a cancelled result is never reported as
        // generated.
        if (resultado.isCancelado()) {
            salida.setEstado(EstadoExportacionForense.CANCELADA);
        } else if (resultado.isExitoso()) {
            // A successful export with omitted records or errors is recorded with observations.
            // For example, 120 exported and 3 omitted gives GENERADA_CON_OBSERVACIONES, while 120
            // exported, 0 omitted and no errors gives GENERADA.
            salida.setEstado(resultado.getRegistrosOmitidos() > 0 || resultado.tieneErrores()
                    ? EstadoExportacionForense.GENERADA_CON_OBSERVACIONES
                    : EstadoExportacionForense.GENERADA);
        } else {
            salida.setEstado(EstadoExportacionForense.FALLIDA);
        }
        return salida;
    }

    private ResultadoExportacionForense crearResultadoForenseKMZ(ResultadoExportacionKMZ resultado,
            ConfiguracionExportacionKMZ configuracion) {
        ResultadoExportacionForense salida = crearResultadoForenseKMZ(resultado);
        // Without a configuration, the base result is returned unchanged.
        if (salida == null || configuracion == null) {
            return salida;
        }

        String observaciones = salida.getObservaciones();
        String detalle = configuracion.construirResumenTrazable();
        // The configuration summary replaces blank observations. Otherwise it is appended on a new
        // line after the trimmed existing observations.
        salida.setObservaciones(observaciones == null || observaciones.trim().isEmpty()
                ? detalle
                : observaciones.trim() + "\n" + detalle);
        return salida;
    }

    /**
     * Applies the same state rules as the KMZ mapping: null means failed, cancelled is checked
     * first, and omitted records or errors mean generated with observations.
     */
    private ResultadoExportacionForense crearResultadoForenseXLSX(ResultadoExportacionXLSX resultado) {
        ResultadoExportacionForense salida = new ResultadoExportacionForense();
        if (resultado == null) {
            salida.setEstado(EstadoExportacionForense.FALLIDA);
            salida.setMensaje("El exportador XLSX no devolvió resultado.");
            return salida;
        }
        salida.setArchivoGenerado(resultado.getArchivoGenerado());
        salida.setMensaje(resultado.getMensaje());
        salida.setCantidadRegistrosExportados(resultado.getRegistrosExportados());
        salida.setCantidadRegistrosOmitidos(resultado.getRegistrosOmitidos());
        salida.setObservaciones(resultado.getDetalleErrores());

        if (resultado.isCancelado()) {
            salida.setEstado(EstadoExportacionForense.CANCELADA);
        } else if (resultado.isExitoso()) {
            salida.setEstado(resultado.getRegistrosOmitidos() > 0 || resultado.tieneErrores()
                    ? EstadoExportacionForense.GENERADA_CON_OBSERVACIONES
                    : EstadoExportacionForense.GENERADA);
        } else {
            salida.setEstado(EstadoExportacionForense.FALLIDA);
        }
        return salida;
    }

    private void eliminarArchivoNoTrazado(File archivo) {
        // A null file is ignored. A file that no longer exists is not an error.
        if (archivo == null) return;
        try {
            Files.deleteIfExists(archivo.toPath());
        } catch (Exception ex) {
            // A deletion failure is only logged, so the caller is never interrupted by it.
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    private enum AlcanceExportacionKMZ {
        SELECCION_GENERAL,
        TODAS,
        PESTANA_ACTIVA,
        PERSONALIZADO
    }

    private static final class ObjetivoExportacionKMZ {
        private final String nombreBase;
        private final String descripcion;
        private final String origenExportacion;
        private final List<ContextoEventoKMZ> contextos;

        private ObjetivoExportacionKMZ(String nombreBase, String descripcion, String origenExportacion,
                                       List<ContextoEventoKMZ> contextos) {
            this.nombreBase = nombreBase;
            this.descripcion = descripcion;
            this.origenExportacion = origenExportacion;
            // A null context list becomes an empty list, so consumers can iterate it without a
            // null check.
            this.contextos = contextos == null ? Collections.emptyList() : contextos;
        }
    }

}
