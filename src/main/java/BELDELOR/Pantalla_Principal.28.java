package BELDELOR;
import License.RegistroReporteForenseClient;
import Modelo.DatosLicenciaForense;
import Modelo.ResultadoGeneracionPaqueteForense;
import Modelo.SesionModoForense;
import Modelo.SolicitudExportacionMapa;
import Modelo.SolicitudGeneracionPaqueteForense;
import Servicios.ServicioGeneracionPaqueteForense;
import Servicios.ServicioModoForense;
import Vista_Previa.controller.VistaPreviaController;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Main window. It hosts the data table, the map sidebar panels and the forensic package emission
 * flow.
 */
public class Pantalla_Principal extends JFrame {

    private ServicioModoForense servicioModoForense;
    /**
     * Volatile because it is read and written from the emission flow as well as the worker's
     * completion.
     */
    private volatile boolean emisionForenseEnCurso = false;
    private VistaPreviaController vistaPreviaController;
    private JTable PlanillaPPal;
    private JCheckBoxMenuItem VerCapturaRegistroMapa;
    private JCheckBoxMenuItem VerHerramientasMapa;
    private JCheckBoxMenuItem VerMapasCapasMapa;
    private JCheckBoxMenuItem VerMonitorReproduccionMapa;
    private JButton btnGenerarReporteForense;
    private JCheckBox chkMostrarMonitorReproduccion;
    private JPanel panelDocumentacionForenseMapa;
    private JPanel panelHerramientasMapa;
    private JPanel panelMapasCapas;

    // -------------------- EVENTOS DE PESTAÑA LATERAL DEL MAPA --------------------
    private void VerMonitorReproduccionMapaActionPerformed(ActionEvent evt) {
        // The sidebar checkbox is synced to the menu item before availability is recomputed, so
        // the show/hide branch reads the new state.
        chkMostrarMonitorReproduccion.setSelected(VerMonitorReproduccionMapa.isSelected());
        actualizarDisponibilidadMonitorReproduccionMapa();

        if (chkMostrarMonitorReproduccion.isSelected()) {
            actualizarMonitorReproduccionMapa();
        } else {
            ocultarMonitorReproduccionMapa();
        }

        // Visibility is saved after the panel change, in every branch.
        guardarVisibilidadPanelesActual();
    }

    private void VerMapasCapasMapaActionPerformed(ActionEvent evt) {
        panelMapasCapas.setVisible(VerMapasCapasMapa.isSelected());
        // The sidebar is refreshed after a panel's visibility changes, and only then is the layout
        // saved.
        refrescarLateralMapaDespuesDeCambioVisibilidad();
        guardarVisibilidadPanelesActual();
    }

    private void VerHerramientasMapaActionPerformed(ActionEvent evt) {
        panelHerramientasMapa.setVisible(VerHerramientasMapa.isSelected());
        refrescarLateralMapaDespuesDeCambioVisibilidad();
        guardarVisibilidadPanelesActual();
    }

    private void VerCapturaRegistroMapaActionPerformed(ActionEvent evt) {
        panelDocumentacionForenseMapa.setVisible(VerCapturaRegistroMapa.isSelected());
        refrescarLateralMapaDespuesDeCambioVisibilidad();
        guardarVisibilidadPanelesActual();
    }

    private void VerMostrarTodosPanelesMapaActionPerformed(ActionEvent evt) {
        mostrarTodosLosPanelesMapa(false);
    }

    private void VerRestablecerDisposicionMapaActionPerformed(ActionEvent evt) {
        // Same routine as showing all panels, but with true instead of false.
        mostrarTodosLosPanelesMapa(true);
    }

    private void VerModoClaroActionPerformed(ActionEvent evt) {
        solicitarCambioModoVisualDesdeMenu("CLARO");
    }

    private void VerModoIntermedioActionPerformed(ActionEvent evt) {
        solicitarCambioModoVisualDesdeMenu("INTERMEDIO");
    }

    private void VerModoOscuroActionPerformed(ActionEvent evt) {
        solicitarCambioModoVisualDesdeMenu("OSCURO");
    }

    private void MEdBuscarActionPerformed(ActionEvent evt) {
        buscar();
    }

    // Búsqueda avanzada con filtros.
    private void MEdBusquedaAvanzadaActionPerformed(ActionEvent evt) {
        mostrarBusquedaAvanzada();
    }

    private void MEdReemplazarActionPerformed(ActionEvent evt) {
        // Bulk replace must pass the manual-operation check first. When it is refused, the panel
        // is not opened.
        if (!permitirOperacionManual(
                "BUSCAR_Y_REEMPLAZAR",
                "Buscar y reemplazar puede modificar masivamente el dataset.")) {
            return;
        }

        mostrarPanelBuscarYReemplazar();
    }

    private void MEdRevisarActionPerformed(ActionEvent evt) {
        Revisar();
    }

    private void MEdEliminarTablaActionPerformed(ActionEvent evt) {
        eliminarTabla();
    }

    private void btnAlternarVisibilidadTodoActionPerformed(ActionEvent evt) {
        // Does nothing when no preview controller exists. The event summary is then left
        // unchanged.
        if (vistaPreviaController == null) {
            return;
        }

        vistaPreviaController.mostrarOcultarTodo();
        actualizarResumenEventosMapa();
    }

    private void btnDeseleccionarMapaActionPerformed(ActionEvent evt) {
        metodoQuitarSeleccionVP();
    }

    private void btnAlternarVisibilidadSeleccionActionPerformed(ActionEvent evt) {
        metodoOcultarMostrarSeleccionadosVP();
    }

    private void btnExportarVisibleMapaActionPerformed(ActionEvent evt) {
        abrirExportadorMapa(
                SolicitudExportacionMapa.Alcance.MAPA_VISIBLES
        );
    }

    private void btnExportarSeleccionMapaActionPerformed(ActionEvent evt) {
        abrirExportadorMapa(
                SolicitudExportacionMapa.Alcance.MAPA_SELECCION
        );
    }

    // Sin acción al teclear sobre la planilla.
    private void PlanillaPPalKeyTyped(KeyEvent evt) {}

    private void PlanillaPPalMouseClicked(MouseEvent evt) {
        // Clicks on the table are handled through the selected-row routine.
        filaSeleccionada();
    }

    /**
     * Genera el paquete forense vigente.
     *
     * <p>
     * Si ya existe una sesión forense activa, se solicita confirmación explícita
     * antes de cerrarla y generar su paquete definitivo. Si no existe ninguna
     * sesión abierta, se verifica la existencia de una sesión cerrada cuya
     * emisión todavía figure como pendiente y se permite su reintento utilizando
     * los snapshots inmutables creados durante el cierre.</p>
     */
    private void btnGenerarReporteForenseActionPerformed(ActionEvent evt) {
        // Silently ignores clicks while a background emission is running. The flag is set just
        // before the worker starts and is cleared only in done()'s finally block, so at most one
        // emission runs at a time.
        if (emisionForenseEnCurso) {
            return;
        }

        if (servicioModoForense == null) {
            mostrarErrorModoForense(
                    "El servicio de Integridad y Trazabilidad no está disponible.",
                    null
            );
            return;
        }

        try {
            DatosLicenciaForense datosLicencia = servicioModoForense.obtenerDatosLicenciaForense();

            // Both license flags must be enabled. Any exception while reading them aborts before
            // any session is looked up or changed.
            if (!datosLicencia.isModuloForenseHabilitado()) {
                mostrarModuloForenseNoHabilitado(datosLicencia);
                return;
            }

            if (!datosLicencia.isModuloReporteHabilitado()) {
                JOptionPane.showMessageDialog(
                        this,
                        "El módulo de generación de reportes no está habilitado para la licencia actual.",
                        "BELDELOR - Reporte no habilitado",
                        JOptionPane.WARNING_MESSAGE
                );
                return;
            }

        } catch (Exception e) {
            mostrarErrorModoForense(
                    "No se pudo verificar la habilitación de los módulos forenses.",
                    e
            );
            return;
        }

        // The same package service is used both for the pending-session lookup and for the
        // background generation.
        ServicioGeneracionPaqueteForense servicioPaquete = obtenerServicioGeneracionPaqueteForense();
        SesionModoForense sesionObjetivo;
        boolean debeCerrarSesion;

        try {
            sesionObjetivo = servicioModoForense.obtenerSesionActiva();
            // An open session means it must be closed first. With no open session the flow
            // switches to retrying the last closed session whose package is still pending.
            debeCerrarSesion = sesionObjetivo != null;

            if (!debeCerrarSesion) {
                sesionObjetivo = servicioPaquete.obtenerUltimaSesionCerradaPendienteReporte();

                if (sesionObjetivo == null) {
                    JOptionPane.showMessageDialog(
                            this,
                            "No existe una sesión forense abierta ni una sesión cerrada pendiente de emisión.",
                            "BELDELOR - Integridad y Trazabilidad",
                            JOptionPane.INFORMATION_MESSAGE
                    );

                    actualizarEstadoControlesModoForense();
                    return;
                }

                // The retry reuses the snapshots created at close. The session is neither reopened
                // nor changed.
                String mensajeReintento = "Se encontró una sesión cerrada cuyo paquete todavía no fue emitido correctamente.\n\n"
                        + "Sesión: " + sesionObjetivo.getUuidSesion() + "\n"
                        + "Causa/expediente: " + sesionObjetivo.getNumeroCausaExpediente() + "\n"
                        + "Fecha de cierre: " + sesionObjetivo.getFechaHoraCierre() + "\n\n"
                        + "El reintento utilizará el snapshot inmutable ya creado. No reabrirá ni modificará la sesión.\n\n"
                        + "¿Desea reintentar la generación del paquete?";

                int reintentar = JOptionPane.showConfirmDialog(
                        this,
                        mensajeReintento,
                        "BELDELOR - Reintentar emisión pendiente",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                );

                if (reintentar != JOptionPane.YES_OPTION) {
                    return;
                }
            }

        } catch (Exception e) {
            mostrarErrorModoForense(
                    "No se pudo determinar la sesión que debe incluirse en el reporte.",
                    e
            );
            return;
        }

        // The destination is chosen before the session is closed. Cancelling the file dialog
        // therefore leaves an open session untouched instead of closing it with nowhere to write
        // the package.
        File archivoDestino = seleccionarDestinoPaqueteForense(sesionObjetivo);

        if (archivoDestino == null) {
            mostrarEstado(
                    "La generación del paquete forense fue cancelada."
                    + (debeCerrarSesion ? " La sesión permanece abierta." : ""),
                    Color.RED
            );
            return;
        }

        // Closing needs a second confirmation, given only after a destination exists. Declining
        // here also leaves the session open.
        if (debeCerrarSesion) {
            String mensajeConfirmacion = "La sesión forense activa será cerrada y se generará su paquete definitivo.\n\n"
                    + "Sesión: " + sesionObjetivo.getUuidSesion() + "\n"
                    + "Causa/expediente: " + sesionObjetivo.getNumeroCausaExpediente() + "\n"
                    + "Registros actuales: " + PlanillaPPal.getRowCount() + "\n\n"
                    + "Antes del cierre se crearán y verificarán los snapshots inalterables "
                    + "del dataset y de sus abonados.\n\n"
                    + "Si la construcción técnica del paquete falla, la sesión quedará cerrada "
                    + "pero podrá reintentarse la emisión utilizando exactamente esos snapshots, "
                    + "sin modificar los registros preservados.\n\n"
                    + "¿Desea continuar?";

            int opcion = JOptionPane.showConfirmDialog(
                    this,
                    mensajeConfirmacion,
                    "BELDELOR - Cerrar y generar paquete",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );

            if (opcion != JOptionPane.YES_OPTION) {
                mostrarEstado(
                        "El cierre fue cancelado. La sesión permanece abierta.",
                        Color.RED
                );
                return;
            }

            try {
                SesionModoForense sesionCerrada = servicioModoForense.finalizarSesionActivaParaReporte(
                        "Cierre solicitado para la emisión del paquete forense."
                );

                // Controls are refreshed right after the close call, before the null check. That
                // way the UI shows the new session state even when no package follows.
                actualizarEstadoControlesModoForense();

                // A null result means the session stopped being open between the earlier lookup
                // and this close. No request is built in that case.
                if (sesionCerrada == null) {
                    JOptionPane.showMessageDialog(
                            this,
                            "La sesión dejó de estar abierta antes de completar el cierre.\n\n"
                            + "No se generó ningún paquete.",
                            "BELDELOR - Sesión no disponible",
                            JOptionPane.WARNING_MESSAGE
                    );
                    return;
                }

                // From here on the closed session replaces the one read while it was open. The
                // request and the remote registration take its identifiers and final hashes from
                // it.
                sesionObjetivo = sesionCerrada;

            } catch (Exception e) {
                mostrarErrorModoForense(
                        "No se pudo cerrar la sesión ni crear los snapshots finales.",
                        e
                );
                return;
            }
        }

        SolicitudGeneracionPaqueteForense solicitud = new SolicitudGeneracionPaqueteForense();
        solicitud.setIdSesion(sesionObjetivo.getIdSesion());
        solicitud.setArchivoZipDestino(archivoDestino);
        // Every emission asks for the final dataset, the revisions and the exports.
        solicitud.setIncluirDatasetFinal(true);
        solicitud.setIncluirRevisiones(true);
        solicitud.setIncluirExportaciones(true);
        solicitud.setObservaciones(
                debeCerrarSesion
                        ? "Emisión solicitada durante el cierre de la sesión forense."
                        : "Reintento controlado de una emisión pendiente, utilizando los snapshots inmutables de la sesión cerrada."
        );

        // This is an effectively final copy for the anonymous worker, which cannot capture
        // sesionObjetivo because that variable is reassigned above.
        SesionModoForense sesionEmision = sesionObjetivo;

        // The wait cursor, the disabled button and the in-progress flag are all set on the event
        // thread before the worker starts.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        btnGenerarReporteForense.setEnabled(false);
        emisionForenseEnCurso = true;
        mostrarEstado("Generando paquete forense desde snapshots cerrados...", Color.BLUE);

        new SwingWorker<Object[], String>() {
            @Override
            protected Object[] doInBackground() {
                ResultadoGeneracionPaqueteForense resultado
                        = servicioPaquete.generar(
                                solicitud,
                                mensaje -> publish(mensaje)
                        );

                RegistroReporteForenseClient.Resultado remoto = null;

                // Remote registration is attempted only after a successful local package. If it
                // throws, the warning is logged and remoto stays null. The local package is never
                // undone because of a remote failure.
                if (resultado != null && resultado.isExitoso()) {
                    try {
                        remoto = RegistroReporteForenseClient.registrar(
                                sesionEmision.getCuiIndex(),
                                sesionEmision.getIdLicencia(),
                                resultado.getUuidReporte(),
                                sesionEmision.getUuidSesion(),
                                resultado.getHashZipSha256(),
                                resultado.getTamanoZipBytes(),
                                sesionEmision.getHashDatasetFinal(),
                                sesionEmision.getHashOperaciones(),
                                sesionEmision.getOperadorCorreo(),
                                sesionEmision.getVersionBeldelor()
                        );

                    } catch (Exception ex) {
                        Logger.getLogger(Pantalla_Principal.class.getName())
                                .log(Level.WARNING,
                                        "Paquete local emitido; falló el registro remoto",
                                        ex);
                    }
                }

                // The result is positional: index 0 is the local result and index 1 is the remote
                // result, which may be null. done() casts by these positions, so the order must
                // stay in step.
                return new Object[]{resultado, remoto};
            }

            @Override
            protected void process(List<String> mensajes) {
                // Swing may coalesce several publish calls into one batch, so only the latest
                // progress message is shown.
                if (mensajes == null || mensajes.isEmpty()) {
                    return;
                }

                mostrarEstado(
                        mensajes.get(mensajes.size() - 1),
                        Color.BLUE
                );
            }

            @Override
            protected void done() {
                try {
                    Object[] resultados = get();

                    ResultadoGeneracionPaqueteForense resultado
                            = (ResultadoGeneracionPaqueteForense) resultados[0];

                    RegistroReporteForenseClient.Resultado resultadoRemoto
                            = (RegistroReporteForenseClient.Resultado) resultados[1];

                    // On failure the session stays closed and its emission stays pending. The next
                    // click finds it through the pending-session branch and retries from the same
                    // snapshots.
                    if (resultado == null || !resultado.isExitoso()) {
                        String detalle = resultado == null
                                ? "El servicio no devolvió un resultado."
                                : resultado.getMensaje();

                        JOptionPane.showMessageDialog(
                                Pantalla_Principal.this,
                                "La sesión permanece cerrada, pero no se pudo completar la generación del paquete.\n\n"
                                + detalle
                                + "\n\nLa emisión queda pendiente y podrá reintentarse sin modificar los snapshots de cierre.",
                                "BELDELOR - Emisión pendiente",
                                JOptionPane.ERROR_MESSAGE
                        );

                        mostrarEstado(
                                "No se pudo emitir el paquete forense. La emisión queda pendiente.",
                                Color.RED
                        );
                        return;
                    }

                    // Incident detection depends on the close reason containing this exact marker
                    // text. Any change to the marker wording where the reason is written must be
                    // mirrored here.
                    boolean paqueteConIncidenteIntegridad
                            = sesionEmision.getMotivoCierre() != null
                            && sesionEmision.getMotivoCierre().contains(
                                    "[SESIÓN CON INCIDENTE CRÍTICO DE INTEGRIDAD DEL DATASET]"
                            );

                    StringBuilder texto = new StringBuilder();

                    texto.append("PAQUETE FORENSE GENERADO CORRECTAMENTE")
                            .append("\n\n");

                    if (paqueteConIncidenteIntegridad) {
                        texto.append("ATENCIÓN - INCIDENTE CRÍTICO DE INTEGRIDAD")
                                .append("\n\n");

                        texto.append("Durante la sesión se detectó una alteración del dataset fuera de la secuencia autorizada por BELDELOR.")
                                .append("\n")
                                .append("El incidente, junto con los hashes esperado y obtenido, quedó incluido en el informe y en la trazabilidad del paquete.")
                                .append("\n\n");
                    }

                    texto.append("UUID del reporte:")
                            .append("\n")
                            .append(resultado.getUuidReporte())
                            .append("\n\n");

                    texto.append("Archivo ZIP:")
                            .append("\n")
                            .append(resultado.getArchivoZip().getAbsolutePath())
                            .append("\n\n");

                    texto.append("Archivo SHA-256:")
                            .append("\n")
                            .append(resultado.getArchivoSha256().getAbsolutePath())
                            .append("\n\n");

                    texto.append("Tamaño del ZIP: ")
                            .append(resultado.getTamanoZipBytes())
                            .append(" bytes")
                            .append("\n");

                    texto.append("Archivos incluidos: ")
                            .append(resultado.getCantidadArchivos())
                            .append("\n\n");

                    texto.append("SHA-256 DEL ZIP:")
                            .append("\n")
                            .append(resultado.getHashZipSha256())
                            .append("\n\n");

                    texto.append("REGISTRO REMOTO BELDELOR")
                            .append("\n\n");

                    // Only a result that reports success counts as registered. The request id and
                    // message are used without a null check, so they must be non-null strings.
                    if (resultadoRemoto != null && resultadoRemoto.isRegistroExitoso()) {
                        texto.append("Hash registrado: SÍ")
                                .append("\n");

                        texto.append("Estado del correo: ")
                                .append(resultadoRemoto.getEstadoCorreo())
                                .append("\n");

                        texto.append("Código de respuesta: ")
                                .append(resultadoRemoto.getCodigo())
                                .append("\n");

                        if (!resultadoRemoto.getRequestId().isEmpty()) {
                            texto.append("REQUEST_ID: ")
                                    .append(resultadoRemoto.getRequestId())
                                    .append("\n");
                        }

                        if (!resultadoRemoto.getMensaje().isEmpty()) {
                            texto.append("\n")
                                    .append(resultadoRemoto.getMensaje());
                        }

                    } else {
                        texto.append("Hash registrado: NO")
                                .append("\n");

                        texto.append("Estado del correo: NO ENVIADO")
                                .append("\n");

                        // A non-null but unsuccessful result still carries a code and an optional
                        // detail. A null means registration was skipped or threw in the
                        // background.
                        if (resultadoRemoto != null) {
                            texto.append("Código: ")
                                    .append(resultadoRemoto.getCodigo())
                                    .append("\n");

                            if (!resultadoRemoto.getMensaje().isEmpty()) {
                                texto.append("Detalle: ")
                                        .append(resultadoRemoto.getMensaje())
                                        .append("\n");
                            }
                        } else {
                            texto.append("Detalle: El cliente remoto no devolvió un resultado.")
                                    .append("\n");
                        }

                        texto.append("\n")
                                .append("La emisión local permanece válida. ")
                                .append("El ZIP, su archivo .sha256, la copia controlada ")
                                .append("y el registro de la Base de Datos no fueron modificados.");
                    }

                    JTextArea area = new JTextArea(texto.toString());
                    area.setEditable(false);
                    area.setLineWrap(true);
                    area.setWrapStyleWord(true);
                    // The caret is put at the start so the dialog opens scrolled to the top rather
                    // than at the end of the text.
                    area.setCaretPosition(0);

                    JScrollPane scroll = new JScrollPane(area);
                    // Fixed 760x470 preferred size, so long paths and hashes wrap inside a bounded
                    // dialog.
                    scroll.setPreferredSize(new Dimension(760, 470));

                    JOptionPane.showMessageDialog(
                            Pantalla_Principal.this,
                            scroll,
                            paqueteConIncidenteIntegridad
                            ? "BELDELOR - Paquete emitido con incidente crítico"
                            : "BELDELOR - Paquete forense emitido",
                            paqueteConIncidenteIntegridad
                            ? JOptionPane.WARNING_MESSAGE
                            : JOptionPane.INFORMATION_MESSAGE
                    );

                    // The status line repeats the ZIP SHA-256 in both branches. Only the remote
                    // outcome wording differs.
                    if (resultadoRemoto != null && resultadoRemoto.isRegistroExitoso()) {

                        String estadoCorreo = resultadoRemoto.isCorreoEnviado()
                                ? "Correo enviado."
                                : "Correo pendiente o con error.";

                        mostrarEstado(
                                "Paquete emitido y hash registrado. "
                                + estadoCorreo
                                + " SHA-256: " + resultado.getHashZipSha256(),
                                Color.BLUE
                        );

                    } else {
                        mostrarEstado(
                                "Paquete forense emitido localmente. "
                                + "El registro remoto no pudo completarse. "
                                + "SHA-256: " + resultado.getHashZipSha256(),
                                Color.BLUE
                        );
                    }

                } catch (LinkageError err) {
                    // This branch handles a LinkageError raised while done() works with the
                    // forensic classes. Anything thrown inside doInBackground reaches this method
                    // wrapped by get() and falls to the Exception branch.
                    Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(
                                    Level.SEVERE,
                                    "Incompatibilidad entre clases compiladas del módulo forense.",
                                    err
                            );

                    JOptionPane.showMessageDialog(
                            Pantalla_Principal.this,
                            "Se detectó una incompatibilidad entre clases compiladas del módulo forense.\n\n"
                            + "La sesión y sus snapshots permanecen preservados. "
                            + "La emisión queda pendiente y podrá reintentarse después de ejecutar Clean and Build.\n\n"
                            + "Detalle: " + err.getMessage(),
                            "BELDELOR - Clases forenses desactualizadas",
                            JOptionPane.ERROR_MESSAGE
                    );

                    mostrarEstado(
                            "Emisión pendiente por incompatibilidad de clases compiladas.",
                            Color.RED
                    );
                } catch (Exception ex) {
                    mostrarErrorModoForense(
                            "No se pudo generar el paquete forense.",
                            ex
                    );

                } finally {
                    // The flag, cursor and controls are always restored, on success, on failure
                    // and after either catch. A newly pending emission can then be retried.
                    emisionForenseEnCurso = false;
                    setCursor(Cursor.getDefaultCursor());
                    actualizarEstadoControlesModoForense();
                }
            }
        }.execute();
    }
}
