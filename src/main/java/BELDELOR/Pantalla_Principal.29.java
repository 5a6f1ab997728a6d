package BELDELOR;
import Controladores.ControladorAnalisis;
import Controladores.ControladorTabsAbonados;
import Modelo.ConfiguracionForenseSesion;
import Modelo.DatosLicenciaForense;
import Modelo.SesionModoForense;
import Modelo.SolicitudExportacionMapa;
import Modelo.SolicitudExportacionUnificada;
import Servicios.GestorBasesLocales;
import Servicios.ServicioModoForense;

import PelbeVel.PanelOtrasFuentes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Pantalla_Principal extends JFrame {
    private ServicioModoForense servicioModoForense;
    private ControladorTabsAbonados controladorTabsAbonados;
    private ControladorAnalisis controladorAnalisis;

    /**
     * Counts the secondary windows found at forensic start. residualesVisibles counts the ones
     * that were still visible after the close attempt.
     */
    private static final class InventarioVentanasForenses {
        int abiertas;
        int cerradas;
        int residualesVisibles;
        final List<String> detalle = new ArrayList<>();
        final List<String> residuales = new ArrayList<>();

        String describir() {
            StringBuilder sb = new StringBuilder("Ventanas secundarias abiertas antes del inicio: ")
                    .append(abiertas).append("; ventanas cerradas por preparación forense: ").append(cerradas)
                    .append("; ventanas visibles residuales: ").append(residualesVisibles);
            // The detail and residual sections are added only when they have entries, which keeps
            // the text short when no windows were open.
            if (!detalle.isEmpty()) sb.append("; detalle=").append(String.join(" | ", detalle));
            if (!residuales.isEmpty()) sb.append("; residuales=").append(String.join(" | ", residuales));
            return sb.toString();
        }
    }

    private JTable PlanillaPPal;
    private PanelOtrasFuentes panelOtrasFuentes;
    private JTextField txtLatitud;
    private JTextField txtLongitud;
    private JTextField txtRadioCobertura;


    /**
     * Closes the active forensic session after the operator confirms and gives a reason. Every
     * exit path refreshes the forensic controls so the buttons match the actual session state.
     */
    private void btnFinalizarSesionForenseActionPerformed(ActionEvent evt) {
        if (servicioModoForense == null) {
            mostrarErrorModoForense("El servicio de Integridad y Trazabilidad no está disponible.", null);
            actualizarEstadoControlesModoForense();
            return;
        }

        SesionModoForense sesionActiva;
        try {
            sesionActiva = servicioModoForense.obtenerSesionActiva();
        } catch (Exception ex) {
            mostrarErrorModoForense("No se pudo consultar la sesión forense activa.", ex);
            actualizarEstadoControlesModoForense();
            return;
        }

        if (sesionActiva == null) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    "No existe una sesión forense abierta para finalizar.",
                    "BELDELOR - Integridad y Trazabilidad",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
            actualizarEstadoControlesModoForense();
            return;
        }

        JTextArea txtMotivoCierre = new JTextArea(5, 42);
        txtMotivoCierre.setLineWrap(true);
        txtMotivoCierre.setWrapStyleWord(true);
        txtMotivoCierre.setText("Cierre manual solicitado por el operador.");

        JPanel panel = new JPanel(new BorderLayout(6, 6));
        // The label renders HTML, so the session id is escaped before it is placed in the markup.
        panel.add(new JLabel("<html>Se finalizará la sesión <b>"
                + escaparHtml(sesionActiva.getUuidSesion())
                + "</b>.<br>Indique el motivo del cierre:</html>"), BorderLayout.NORTH);
        panel.add(new JScrollPane(txtMotivoCierre), BorderLayout.CENTER);

        int opcion = javax.swing.JOptionPane.showConfirmDialog(this, panel,
                "BELDELOR - Finalizar sesión forense",
                javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.WARNING_MESSAGE);
        if (opcion != javax.swing.JOptionPane.OK_OPTION) {
            actualizarEstadoControlesModoForense();
            return;
        }

        // A reason left blank or made only of spaces falls back to the default text, so the
        // service always receives a non-empty reason.
        String motivo = txtMotivoCierre.getText() == null ? "" : txtMotivoCierre.getText().trim();
        if (motivo.isEmpty()) {
            motivo = "Cierre manual solicitado por el operador.";
        }

        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        try {
            SesionModoForense sesionCerrada = servicioModoForense.finalizarSesionActiva(motivo);
            // A null result means the session was already closed when the call ran. The return
            // still passes through finally, so the cursor is restored and the controls are
            // refreshed.
            if (sesionCerrada == null) {
                javax.swing.JOptionPane.showMessageDialog(this,
                        "La sesión ya no se encontraba abierta.",
                        "BELDELOR - Integridad y Trazabilidad",
                        javax.swing.JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // A forensic integrity incident is recognised only by this exact marker text inside
            // the closing reason, so the wording must stay identical to what the service writes or
            // an incident closure will be reported as a normal one.
            boolean cierreConIncidenteIntegridad = sesionCerrada.getMotivoCierre() != null
                    && sesionCerrada.getMotivoCierre().contains("[SESIÓN CON INCIDENTE CRÍTICO DE INTEGRIDAD DEL DATASET]");
            if (cierreConIncidenteIntegridad) {
                javax.swing.JOptionPane.showMessageDialog(this,
                        "SE DETECTÓ UN INCIDENTE CRÍTICO DE INTEGRIDAD.\n\n"
                        + "La sesión fue cerrada preservando el estado encontrado, pero NO se considera una sesión íntegra.\n\n"
                        + "ID de sesión: " + sesionCerrada.getUuidSesion() + "\n"
                        + "Fecha/hora de cierre: " + sesionCerrada.getFechaHoraCierre() + "\n"
                        + "Registros finales: " + sesionCerrada.getCantidadRegistrosFinal() + "\n"
                        + "Hash final del dataset:\n" + sesionCerrada.getHashDatasetFinal() + "\n\n"
                        + "El incidente quedó registrado con los hashes esperado y obtenido. Genere el paquete "
                        + "forense para conservar el informe y la trazabilidad completa.",
                        "BELDELOR - SESIÓN CERRADA CON INCIDENTE CRÍTICO",
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                mostrarEstado("Sesión cerrada con INCIDENTE CRÍTICO de integridad. Debe emitirse el paquete forense.", Color.RED);
            } else {
                javax.swing.JOptionPane.showMessageDialog(this,
                        "La sesión forense fue finalizada correctamente.\n\n"
                        + "ID de sesión: " + sesionCerrada.getUuidSesion() + "\n"
                        + "Fecha/hora de cierre: " + sesionCerrada.getFechaHoraCierre() + "\n"
                        + "Registros finales: " + sesionCerrada.getCantidadRegistrosFinal() + "\n"
                        + "Hash final del dataset:\n" + sesionCerrada.getHashDatasetFinal(),
                        "BELDELOR - Sesión finalizada",
                        javax.swing.JOptionPane.INFORMATION_MESSAGE);
                mostrarEstado("La sesión forense fue finalizada correctamente.", Color.BLUE);
            }
        } catch (Exception ex) {
            mostrarErrorModoForense("No se pudo finalizar la sesión forense.", ex);
        } finally {
            setCursor(java.awt.Cursor.getDefaultCursor());
            actualizarEstadoControlesModoForense();
        }
    }

    /**
     * Starts a forensic session. The order is license check, confirmation to replace an open
     * session, base check and confirmation, form, then preparation. Any cancel before the form
     * returns without changing anything.
     */
    private void btnIniciarSesionForenseActionPerformed(ActionEvent evt) {
        if (servicioModoForense == null) {
            mostrarErrorModoForense("El servicio de Integridad y Trazabilidad no está disponible.", null);
            actualizarEstadoControlesModoForense();
            return;
        }

        try {
            DatosLicenciaForense datosLicencia = servicioModoForense.obtenerDatosLicenciaForense();
            // A null license is treated the same as a license with the forensic module disabled.
            if (datosLicencia == null || !datosLicencia.isModuloForenseHabilitado()) {
                mostrarModuloForenseNoHabilitado(datosLicencia);
                return;
            }

            SesionModoForense sesionActiva = servicioModoForense.obtenerSesionActiva();
            // An open session is not closed here. Confirming only lets the flow continue, and
            // replacing it is left to the session start further down.
            if (sesionActiva != null) {
                String mensaje = "Ya existe una sesión forense abierta.\n\n"
                        + "Sesión: " + sesionActiva.getUuidSesion() + "\n"
                        + "Causa/expediente: " + sesionActiva.getNumeroCausaExpediente() + "\n"
                        + "Inicio: " + sesionActiva.getFechaHoraInicio() + "\n\n"
                        + "Si continúa y confirma el nuevo formulario, la sesión actual se cerrará automáticamente y se abrirá una nueva.\n\n"
                        + "El dataset de trabajo será preparado desde cero y los registros anteriores serán excluidos mediante una operación trazada.\n\n"
                        + "Los parámetros técnicos y de exportación vigentes también quedarán registrados y bloqueados para la nueva sesión.\n\n"
                        + "¿Desea continuar?";
                int opcion = javax.swing.JOptionPane.showConfirmDialog(this, mensaje,
                        "BELDELOR - Sesión forense activa",
                        javax.swing.JOptionPane.YES_NO_OPTION,
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                if (opcion != javax.swing.JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // Base checks have their own try so that their failures show the local-base error
            // dialog instead of the generic forensic one.
            try {
                GestorBasesLocales.exigirBaseEstableParaSesionForense();
                GestorBasesLocales.Info baseConfirmada = GestorBasesLocales.informacionActiva();
                int confirmarBase = javax.swing.JOptionPane.showConfirmDialog(this,
                        "BASE DE DATOS LOCAL QUE SE UTILIZARÁ\n\n"
                        + "Archivo: " + baseConfirmada.nombre() + "\n"
                        + "UUID: " + baseConfirmada.uuid + "\n"
                        + "Ruta: " + baseConfirmada.ruta + "\n\n"
                        + "Al iniciar la sesión, BELDELOR preparará el dataset operativo de ESTA base. "
                        + "Las demás bases no serán modificadas.\n\n"
                        + "¿Confirma la base seleccionada?",
                        "BELDELOR - Identificación de la base forense",
                        javax.swing.JOptionPane.YES_NO_OPTION,
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                if (confirmarBase != javax.swing.JOptionPane.YES_OPTION) {
                    return;
                }
            } catch (Exception ex) {
                mostrarErrorGestionBasesLocales(ex);
                return;
            }

            // A null result means the operator cancelled the form.
            SesionModoForense datosNuevaSesion = mostrarFormularioNuevaSesionForense();
            if (datosNuevaSesion == null) {
                return;
            }

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            // Secondary windows are closed and counted before the session is created, so the
            // recorded inventory shows the environment as it was before the start.
            InventarioVentanasForenses ventanasPrevias = cerrarVentanasSecundariasParaPreparacionForense();
            // Purga el estado analítico residual antes de abrir la nueva sesión.
            if (controladorAnalisis != null) {
                controladorAnalisis.prepararModuloParaNuevaSesionForense();
            }
            limpiarEstadoAnaliticoMapaParaNuevaSesionForense();
            SesionModoForense sesionCreada = servicioModoForense.iniciarNuevaSesion(datosNuevaSesion);
            // The inventory is recorded only after the new session exists. The open count is
            // passed separately from the text.
            servicioModoForense.registrarEstadoEntornoInicioSesion(
                    ventanasPrevias.describir(), ventanasPrevias.abiertas);
            ConfiguracionForenseSesion configuracion = servicioModoForense.obtenerConfiguracionForenseActiva();

            // Views are reloaded after the session starts so they show the newly prepared dataset
            // and not the excluded records.
            recargarTabla();
            if (panelOtrasFuentes != null) {
                panelOtrasFuentes.recargarFuentes();
            }
            notificarCambioOtrasFuentesMapaYAnalisis();
            asegurarAccesoControlesForensesAlReanudar();

            StringBuilder mensaje = new StringBuilder();
            mensaje.append("La sesión forense fue iniciada correctamente.\n\n");
            mensaje.append("ID de sesión: ").append(sesionCreada.getUuidSesion()).append("\n");
            mensaje.append("Fecha/hora de inicio: ").append(sesionCreada.getFechaHoraInicio()).append("\n");
            mensaje.append("Registros de trabajo anteriores excluidos: ").append(sesionCreada.getCantidadRegistrosPreexistentes()).append("\n");
            mensaje.append("Hash del dataset preexistente:\n").append(sesionCreada.getHashDatasetPreexistente()).append("\n\n");
            mensaje.append("Registros iniciales de la sesión: ").append(sesionCreada.getCantidadRegistrosInicial()).append("\n");
            mensaje.append("Hash inicial del dataset vacío:\n").append(sesionCreada.getHashDatasetInicial()).append("\n\n");
            // With no active configuration the technical section is left out of the summary and
            // the rest is still shown.
            if (configuracion != null) {
                mensaje.append("Configuración técnica fijada:\n");
                mensaje.append("Apertura por defecto: ").append(configuracion.getAperturaPorDefecto()).append("°\n");
                mensaje.append("Unidad del radio: ").append(configuracion.isRadioEnKilometros() ? "Kilómetros" : "Metros").append("\n");
                mensaje.append("Estructura de exportación: ").append(configuracion.construirAgrupacion()).append("\n");
                mensaje.append("Detalle del polígono: ").append(configuracion.getNivelDetallePoligono()).append("\n");
                mensaje.append("Hash SHA-256 de configuración:\n").append(configuracion.getHashConfiguracionSha256()).append("\n\n");
            }
            mensaje.append("Se bloquearon las operaciones manuales, destructivas y los ajustes protegidos.");

            javax.swing.JOptionPane.showMessageDialog(this, mensaje.toString(),
                    "BELDELOR - Sesión iniciada", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            mostrarEstado("La sesión forense fue iniciada correctamente.", Color.BLUE);
        } catch (Exception ex) {
            mostrarErrorModoForense("No se pudo iniciar la sesión forense.", ex);
        } finally {
            // This runs on every return inside the try as well, including cancels, so the wait
            // cursor never stays on.
            setCursor(java.awt.Cursor.getDefaultCursor());
            actualizarEstadoControlesModoForense();
        }
    }
    private void txtEmpresaPrestatariaActionPerformed(ActionEvent evt) {
	}

    private void cmbColorActionPerformed(ActionEvent evt) {}

    /**
     * Only the digits 0-9 are accepted, so the azimuth cannot take a sign or a decimal point.
     */
    private void txtAzimutKeyTyped(KeyEvent evt) {
        char c = evt.getKeyChar();

        // Solo se aceptan dígitos
        if (c < '0' || c > '9') {
            evt.consume();
        }
    }

    private void txtAzimutActionPerformed(ActionEvent evt) {}

    /**
     * Accepts digits and at most one decimal point. The point is rejected when the field already
     * contains one.
     */
    private void txtRadioCoberturaKeyTyped(KeyEvent evt) {

	    // Solo modo numérico, cualquier otro caracter se descarta
	    if (!Character.isDigit(evt.getKeyChar()) && evt.getKeyChar() != '.') {
	        evt.consume();
	    }

	    // Si hay mas de un 'punto', se descarta
	    if (evt.getKeyChar() == '.' && txtRadioCobertura.getText().contains(".")) {
	        evt.consume();
	    }
	    
        char c = evt.getKeyChar();

        // solo se aceptan valores numericos y un 'punto'
        if ((c < '0' || c > '9') && (c < '.' || c > '.')) {
            evt.consume();
        }
	}

    private void txtRadioCoberturaActionPerformed(ActionEvent evt) {}
    
    private void txtCalleActionPerformed(ActionEvent evt) {}
    private void txtFinActionPerformed(ActionEvent evt) {}

    /**
     * Accepts digits, a point and a minus sign, at most one of each. Where the sign sits in the
     * text is not checked.
     */
    private void txtLongitudKeyTyped(KeyEvent evt) {
	    // Aceptar números, punto y signo negativo
	    char c = evt.getKeyChar();
	    // Each single-character range is the same as an inequality. For example, (c < '-' || c >
	    // '-') is c != '-'.
	    if ((c < '0' || c > '9') && (c < '.' || c > '.') && (c < '-' || c > '-')) {
	        evt.consume(); // descartamos cualquier otro carácter
	    }

	    // Evitar más de un signo negativo
	    if (evt.getKeyChar() == '-' && txtLongitud.getText().contains("-")) {
	        evt.consume();
	    }

	    // Evitar más de un punto decimal
	    if (evt.getKeyChar() == '.' && txtLongitud.getText().contains(".")
	    ) {
	        evt.consume();
	    }
	}
	
    /**
     * Uses the same rules as longitude: digits, one point and one minus sign.
     */
    private void txtLatitudKeyTyped(KeyEvent evt) {
	    // Aceptar números, punto y signo negativo
	    char c = evt.getKeyChar();
	    if ((c < '0' || c > '9') && (c < '.' || c > '.') && (c < '-' || c > '-')) {
	        evt.consume(); // descartamos cualquier otro carácter
	    }

	    // Evitar más de un signo negativo
	    if (evt.getKeyChar() == '-' && txtLatitud.getText().contains("-")) {
	        evt.consume();
	    }

	    // Evitar más de un punto decimal
	    if (evt.getKeyChar() == '.' && txtLatitud.getText().contains(".")
	    ) {
	        evt.consume();
	    }
	}
    private void txtLatitudActionPerformed(ActionEvent evt) {}
    
    /**
     * Only unaccented ASCII letters, digits, space, hyphen, ñ/Ñ and parentheses are accepted.
     * Other accented letters are rejected.
     */
    private void txtIdCeldaKeyTyped(KeyEvent evt) {
	    // Solo modo Alfanumérico
	    char c = evt.getKeyChar();

	    // solo se admiten caracteres alfanuméricos, espacio, guion medio, ñ/Ñ y paréntesis
	    if ( (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') &&  (c < '0' || c > '9') && (c < ' ' || c > ' ') && (c < '-' || c > '-') && (c < 'ñ' || c > 'ñ') && (c < 'Ñ' || c > 'Ñ') && (c < '(' || c > '(') && (c < ')' || c > ')') ) {
	        evt.consume(); // descartamos cualquier otro carácter
	    }
	}
    
    private void txtIdCeldaActionPerformed(ActionEvent evt) {}

    private void txtOrigenActionPerformed(ActionEvent evt) {}



    private void txtInformacionAdicionalActionPerformed(ActionEvent evt) {}
    private void txtInicioActionPerformed(ActionEvent evt) {}
    private void txtDestinoActionPerformed(ActionEvent evt) {}
    private void txtExpedienteActionPerformed(ActionEvent evt) {}
    private void txtNumeroActionPerformed(ActionEvent evt) {}

    /**
     * Only the digits 0-9 are accepted, so the opening is entered as a whole number.
     */
    private void txtAperturaHorizontalKeyTyped(KeyEvent evt) {
        char c = evt.getKeyChar();

        // Solo se aceptan dígitos
        if (c < '0' || c > '9') {
            evt.consume();
        }
    }
    
    private void txtAperturaHorizontalActionPerformed(ActionEvent evt) {}
    
    private void btnExportarTablaXlsxActionPerformed(ActionEvent evt) {
        // Without the tab controller the main sheet is used. A selection in that table starts the
        // exporter on the selected rows; otherwise it starts on the complete table.
        JTable tablaActiva = controladorTabsAbonados == null ? PlanillaPPal : controladorTabsAbonados.obtenerTablaSeleccionada();
        SolicitudExportacionUnificada.Alcance alcanceInicial = (tablaActiva != null && tablaActiva.getSelectedRowCount() > 0)
                ? SolicitudExportacionUnificada.Alcance.FILAS_SELECCIONADAS
                : SolicitudExportacionUnificada.Alcance.GENERAL_COMPLETO;
        abrirExportadorTabla(alcanceInicial);
    }
    private void btnCancelarExportacionActionPerformed(ActionEvent evt) {
        solicitarCancelacionDesdeBarraEstado();
    }
    private void btnExportarMapaActionPerformed(ActionEvent evt) {
        // Only the main sheet's selection is checked here, not the table of the active tab.
        SolicitudExportacionMapa.Alcance alcanceInicial =
                (PlanillaPPal != null && PlanillaPPal.getSelectedRowCount() > 0)
                        ? SolicitudExportacionMapa.Alcance.GENERAL_FILAS_SELECCIONADAS
                        : SolicitudExportacionMapa.Alcance.TODAS_LAS_VISTAS;
        abrirExportadorMapa(alcanceInicial);
    }


    private void btnImportarOperadorActionPerformed(ActionEvent evt) {
        SeleccionarImportar_Operador();
    }
    private void btnImportadorAsistidoActionPerformed(ActionEvent evt) {
        // An empty list opens the importer with no files preselected.
        abrirImportadorUniversal(Collections.emptyList());
    }
    
    private void btnImportarCarpetaActionPerformed(java.awt.event.ActionEvent evt) {

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Seleccione una o varias carpetas para importar");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(true);
        fc.setAcceptAllFileFilterUsed(false);

        int seleccion = fc.showOpenDialog(this);
        if (seleccion != JFileChooser.APPROVE_OPTION) return;

        // Several folders are sent through the drag-and-drop import path. When the multi-selection
        // array comes back empty, the single selected file is used instead.
        File[] carpetas = fc.getSelectedFiles();

        if (carpetas != null && carpetas.length > 0) {
            DragAndDrop(Arrays.asList(carpetas));
        } else {
            File carpeta = fc.getSelectedFile();
            importarCarpetaUniversal(carpeta);
        }
    }

    
    private void btnImportarAreaCargaActionPerformed(ActionEvent evt) {
        // Loading from the load area is blocked during a forensic session. The first argument
        // names the operation being checked.
        if (!permitirOperacionManual("IMPORTAR_AREA_CARGA", "La carga manual se encuentra bloqueada durante la sesión forense.")) {
            return;
        }
        importarAreaDeCarga();
    }
    
    private void btnImportarPlanillaBeldelorActionPerformed(ActionEvent evt) {
    	SeleccionarImportarXLSX();
    }
    private void btnImportarArchivoTxtActionPerformed(ActionEvent evt) {
        importarTXT();
    }

    private void btnBuscarReemplazarActionPerformed(java.awt.event.ActionEvent evt) {
        // Mass find-and-replace goes through the same manual-operation gate before the panel
        // opens.
        if (permitirOperacionManual("BUSCAR_Y_REEMPLAZAR", "Buscar y reemplazar puede modificar masivamente el dataset.") != true) {
            return;
        }
        mostrarPanelBuscarYReemplazar();
    }
    
}
