package BELDELOR;
import Controladores.DialogoActualizacionesBeldelor;
import Modelo.ModeloTablaEventosBeldelorPaginado;
import Servicios.ServicioActualizacionesBeldelor;
import Servicios.ServicioValidacionEventos;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class Pantalla_Principal extends javax.swing.JFrame {

    private Servicios.ServicioBusquedaTabla servicioBusquedaTabla;
    private Servicios.ServicioBuscarReemplazarSQLite servicioBuscarReemplazarSQLite;
    private SwingWorker<?, ?> tareaBusquedaOperativa;
    private String TipoDestino = "B";
    private String DuracionFin = "A";
    private boolean avisoR5YaPresentado;

    private JTextField txtAperturaHorizontal;

    private JTextField txtAzimut;

    private JTextField txtCalle;

    private JTextField txtDestino;

    private JTextField txtFin;

    private JTextField txtIdCelda;

    private JTextField txtInicio;

    private JTextField txtLatitud;

    private JTextField txtLocalidad;

    private JTextField txtLongitud;

    private JTextField txtNumero;

    private JTextField txtOrigen;

    private JTextField txtProvincia;

    private JTextField txtRadioCobertura;

    // Valida los campos del área de carga antes de exportar el KMZ.
    // Devuelve el mensaje con los motivos, o una cadena vacía si no hay errores.
    private String validarCamposAreaCargaParaKMZ() {
        // Every failing field adds its own line, so the user sees all reasons at once instead of
        // fixing them one at a time.
        StringBuilder sb = new StringBuilder();

        if (this.valorTexto(this.txtIdCelda.getText()).isEmpty()) {
            sb.append("- Debe ingresar C\u00f3digo / ID Celda.\n");
        }

        // Each numeric field is checked in order: empty, then format, then range. parseDoubleLocal
        // only runs on text that already passed esDoubleValido.
        if (this.valorTexto(this.txtLatitud.getText()).isEmpty()) {
            sb.append("- Debe ingresar Latitud.\n");
        } else if (!this.esDoubleValido(this.txtLatitud.getText())) {
            sb.append("- La Latitud no posee un formato numérico válido.\n");
        } else {
            double lat = this.parseDoubleLocal(this.txtLatitud.getText());
            if (lat < -90.0d || lat > 90.0d) {
                sb.append("- La Latitud está fuera de rango. Debe estar entre -90 y 90.\n");
            }
        }

        if (this.valorTexto(this.txtLongitud.getText()).isEmpty()) {
            sb.append("- Debe ingresar Longitud.\n");
        } else if (!this.esDoubleValido(this.txtLongitud.getText())) {
            sb.append("- La Longitud no posee un formato numérico válido.\n");
        } else {
            double lon = this.parseDoubleLocal(this.txtLongitud.getText());
            if (lon < -180.0d || lon > 180.0d) {
                sb.append("- La Longitud está fuera de rango. Debe estar entre -180 y 180.\n");
            }
        }

        if (this.valorTexto(this.txtAzimut.getText()).isEmpty()) {
            sb.append("- Debe ingresar Azimut.\n");
        } else if (!this.esDoubleValido(this.txtAzimut.getText())) {
            sb.append("- El Azimut no posee un formato numérico válido.\n");
        } else {
            double az = this.parseDoubleLocal(this.txtAzimut.getText());
            // Both 0 and 360 are accepted as azimuth values.
            if (az < 0.0d || az > 360.0d) {
                sb.append("- El Azimut está fuera de rango. Debe estar entre 0 y 360.\n");
            }
        }

        if (this.valorTexto(this.txtRadioCobertura.getText()).isEmpty()) {
            sb.append("- Debe ingresar Radio de Cobertura.\n");
        } else if (!this.esDoubleValido(this.txtRadioCobertura.getText())) {
            sb.append("- El Radio de Cobertura no posee un formato numérico válido.\n");
        } else {
            double radio = this.parseDoubleLocal(this.txtRadioCobertura.getText());
            // A radius of exactly 0 is rejected; only strictly positive values pass.
            if (radio <= 0.0d) {
                sb.append("- El Radio de Cobertura debe ser mayor a 0.\n");
            }
        }

        if (this.valorTexto(this.txtAperturaHorizontal.getText()).isEmpty()) {
            sb.append("- Debe ingresar Apertura Horizontal.\n");
        } else if (!this.esDoubleValido(this.txtAperturaHorizontal.getText())) {
            sb.append("- La Apertura Horizontal no posee un formato numérico válido.\n");
        } else {
            double apertura = this.parseDoubleLocal(this.txtAperturaHorizontal.getText());
            // Accepts 10 through 360 inclusive, so an opening below 10 is rejected even when
            // positive.
            if (apertura < 10.0d || apertura > 360.0d) {
                sb.append("- La Apertura Horizontal debe estar entre 10 y 360.\n");
            }
        }

        String modoOperacion = this.obtenerModoOperacionActualParaForense();
        String inicio = this.valorTexto(this.txtInicio.getText());
        // An empty Inicio is not reported here; only text that the normalizer rejects adds a
        // reason.
        if (!inicio.isEmpty()) {
            try {
                Herramientas.NormalizadorFechaHora.normalizarInicioEvento(inicio);
            } catch (IllegalArgumentException ex) {
                sb.append("- Inicio no posee una fecha/hora válida.\n");
            }
        }

        String fin = this.valorTexto(this.txtFin.getText());
        // In GPRS mode, Fin is not validated. crearEventoDesdeAreaCargaParaKMZ still passes it to
        // normalizarFinEvento along with the mode.
        if (!fin.isEmpty() && !"GPRS".equalsIgnoreCase(modoOperacion)) {
            try {
                Herramientas.NormalizadorFechaHora.normalizarFinEvento(fin, modoOperacion);
            } catch (IllegalArgumentException ex) {
                sb.append("- Fin no posee una fecha/hora válida.\n");
            }
        }

        // An empty return value means no errors, so callers should test for emptiness, not for
        // null.
        if (sb.length() > 0) {
            return "No se puede exportar el KMZ desde el área de carga por los siguientes motivos:\n\n"
                    + sb.toString();
        }

        return "";
    }

    // Convierte el formulario del área de carga en un EventoCelda temporal para exportar el KMZ.
    private Modelo.EventoCelda crearEventoDesdeAreaCargaParaKMZ() {
        Modelo.EventoCelda evento = new Modelo.EventoCelda();
        // The form produces exactly one event, so its order is always 1.
        evento.setOrden(1);
        evento.setIdCelda(this.valorTexto(this.txtIdCelda.getText()));

        String calle = this.valorTexto(this.txtCalle.getText());
        String numero = this.valorTexto(this.txtNumero.getText());
        String localidad = this.valorTexto(this.txtLocalidad.getText());
        String provincia = this.valorTexto(this.txtProvincia.getText());

        evento.setCalle(calle);
        evento.setNro(numero);
        evento.setLocalidad(localidad);
        evento.setProvincia(provincia);

        // Obligatorios técnicos.
        evento.setLatitud(this.valorTexto(this.txtLatitud.getText()));
        evento.setLongitud(this.valorTexto(this.txtLongitud.getText()));
        evento.setAzimut(this.valorTexto(this.txtAzimut.getText()));
        evento.setRadioCobertura(this.valorTexto(this.txtRadioCobertura.getText()));
        evento.setApertura(this.valorTexto(this.txtAperturaHorizontal.getText()));

        // The form has no empresa or expediente fields, so these are left empty.
        evento.setEmpresa("");
        evento.setExpediente("");
        evento.setOrigen(this.valorTexto(this.txtOrigen.getText()));
        evento.setDestino(this.valorTexto(this.txtDestino.getText()));

        String modoOperacion = this.obtenerModoOperacionActualParaForense();
        evento.setModoOperacion(modoOperacion);
        evento.setInicio(Herramientas.NormalizadorFechaHora.normalizarInicioEvento(this.txtInicio.getText()));
        evento.setFin(Herramientas.NormalizadorFechaHora.normalizarFinEvento(this.txtFin.getText(), modoOperacion));
        // The load date is the local time at export, for example "2024-03-05 14:07:09".
        evento.setFechaCarga(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        return evento;
    }

    /**
     * Handles a null result or blank detail with a placeholder line. The automatic-correction
     * options are listed only when at least one correction is proposed.
     */
    private String construirReporteRevisionDatos(ServicioValidacionEventos.ResultadoRevision resultado) {
        StringBuilder sb = new StringBuilder();
        sb.append("REPORTE DE REVISIÓN DE DATOS - BELDELOR\n");
        sb.append("======================================\n\n");
        sb.append("Fecha de generación: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n\n");
        sb.append("Resultado:\n");
        sb.append("Se detectaron errores u observaciones en la tabla principal.\n\n");
        sb.append("Detalle:\n");
        sb.append("--------------------------------------\n");

        if (resultado == null || resultado.getDetalle() == null || resultado.getDetalle().trim().isEmpty()) {
            sb.append("No hay detalle disponible.\n");
        } else {
            sb.append(resultado.getDetalle().trim()).append("\n");
        }

        sb.append("--------------------------------------\n\n");
        sb.append("Opciones disponibles:\n");
        sb.append("- Guardar reporte sin modificar la tabla.\n");
        if (resultado != null && resultado.getCorreccionesPropuestas() > 0) {
            sb.append("- Aplicar correcciones automáticas no destructivas.\n");
            sb.append("- Guardar reporte y aplicar correcciones automáticas.\n");
        } else {
            sb.append("- Registrar observaciones sin modificar los datos.\n");
        }
        sb.append("- Cancelar sin realizar cambios.\n");

        return sb.toString();
    }

    private void mostrarPanelBuscarYReemplazar() {

        try {
            // No se prepara una nueva operación mientras otra búsqueda o reemplazo sigue activo.
            if (this.tareaBusquedaOperativa != null && !this.tareaBusquedaOperativa.isDone()) {
                JOptionPane.showMessageDialog(this,
                        "Hay una búsqueda o reemplazo todavía en curso.",
                        "BELDELOR - Buscar y reemplazar",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Both services are created on first use and then reused by later operations.
            if (this.servicioBusquedaTabla == null) {
                this.servicioBusquedaTabla = new Servicios.ServicioBusquedaTabla();
            }
            if (this.servicioBuscarReemplazarSQLite == null) {
                this.servicioBuscarReemplazarSQLite = new Servicios.ServicioBuscarReemplazarSQLite();
            }

            final List<OpcionAlcanceTabla> alcances = this.construirOpcionesAlcanceTablas();
            if (alcances.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "No hay tablas compatibles disponibles.",
                        "BELDELOR - Buscar y reemplazar",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            JComboBox<OpcionAlcanceTabla> cmbAlcance =
                    new JComboBox<OpcionAlcanceTabla>(alcances.toArray(new OpcionAlcanceTabla[0]));
            this.seleccionarAlcanceActual(cmbAlcance);

            // The column list and the index lookup below both use TipoDestino and DuracionFin.
            // They must use the same values, or a name could map to the wrong column.
            final String[] columnas = this.depurarColumnasBusquedaOperativa(
                    Servicios.ServicioColumnasBeldelor.obtenerColumnasBuscarYReemplazar(
                            this.TipoDestino,
                            this.DuracionFin
                    ),
                    false
            );
            final JComboBox<String> cmbColumnas = new JComboBox<String>(columnas);
            final JTextField txtBuscarLocal = new JTextField(20);
            final JTextField txtReemplazarLocal = new JTextField(20);

            // Five rows of two cells hold exactly the ten label and field pairs added below.
            final JPanel panel = new JPanel(new GridLayout(5, 2, 10, 10));
            panel.setBorder(BorderFactory.createTitledBorder("Buscar y reemplazar"));
            panel.add(new JLabel("Tabla compatible:"));
            panel.add(cmbAlcance);
            panel.add(new JLabel("Buscar en columna:"));
            panel.add(cmbColumnas);
            panel.add(new JLabel("Buscar:"));
            panel.add(txtBuscarLocal);
            panel.add(new JLabel("Reemplazar con:"));
            panel.add(txtReemplazarLocal);
            panel.add(new JLabel("Aplicación:"));
            panel.add(new JLabel("Base de Datos centralizada / id_evento"));

            int opcion = JOptionPane.showConfirmDialog(
                    this,
                    panel,
                    "Buscar y reemplazar",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);

            if (opcion != JOptionPane.OK_OPTION) {
                return;
            }

            final OpcionAlcanceTabla alcance = (OpcionAlcanceTabla) cmbAlcance.getSelectedItem();
            // The search text is trimmed but the replacement is not, so leading or trailing spaces
            // in the replacement are written as typed.
            final String textoBuscar = txtBuscarLocal.getText() == null ? "" : txtBuscarLocal.getText().trim();
            final String textoReemplazar = txtReemplazarLocal.getText() == null ? "" : txtReemplazarLocal.getText();
            final String columnaSeleccionada = (String) cmbColumnas.getSelectedItem();
            final int columnaElegida = Servicios.ServicioColumnasBeldelor.obtenerIndiceColumna(
                    columnaSeleccionada,
                    this.TipoDestino,
                    this.DuracionFin
            );

            // A negative index means the selected column name has no index for the current
            // TipoDestino and DuracionFin.
            if (alcance == null || textoBuscar.isEmpty() || columnaElegida < 0) {
                JOptionPane.showMessageDialog(this,
                        "Debe seleccionar una tabla, una columna válida e ingresar el texto buscado.",
                        "BELDELOR - Buscar y reemplazar",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            int confirmacion = JOptionPane.showConfirmDialog(
                    this,
                    "La operación se limitará a: " + alcance.getDescripcion() + ".\n\n"
                    + "La Base de Datos es la fuente de verdad. La JTable no se utilizará como staging y las pestañas se recargarán al finalizar.\n\n"
                    + "Columna: " + columnaSeleccionada + "\n"
                    + "Buscar: " + textoBuscar + "\n"
                    + "Reemplazar con: " + textoReemplazar + "\n\n"
                    + "¿Desea continuar?",
                    "BELDELOR - Confirmar reemplazo centralizado",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (confirmacion != JOptionPane.YES_OPTION) {
                return;
            }

            this.iniciarBuscarYReemplazarSQLite(
                    alcance,
                    columnaSeleccionada,
                    columnaElegida,
                    textoBuscar,
                    textoReemplazar
            );
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(java.util.logging.Level.SEVERE, "No se pudo preparar Buscar y reemplazar.", ex);
            JOptionPane.showMessageDialog(this,
                    "No se pudo preparar la operación de Buscar y reemplazar.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void iniciarBuscarYReemplazarSQLite(
            OpcionAlcanceTabla alcance,
            String columnaSeleccionada,
            int columnaElegida,
            String textoBuscar,
            String textoReemplazar) {

        final ModeloTablaEventosBeldelorPaginado.Alcance alcanceSql = this.convertirAlcanceBusquedaSQLite(alcance);
        // Without an alcance or subscriber id, 0 is passed as the subscriber id.
        final long idAbonado = alcance != null && alcance.getIdAbonado() != null
                ? alcance.getIdAbonado().longValue() : 0L;
        // Only edits to column indices 13 or 14 trigger relation reconciliation. The index comes
        // from obtenerIndiceColumna for the current TipoDestino and DuracionFin, so this check
        // depends on that mapping staying the same.
        final boolean reconciliarRelaciones = columnaElegida == 13 || columnaElegida == 14;
        // Used only for messages and the audit text; a null alcance is labelled "General",
        // matching the GENERAL scope returned by convertirAlcanceBusquedaSQLite.
        final String descripcionAlcance = alcance == null ? "General" : alcance.getDescripcion();

        this.mostrarEstado("Buscar y reemplazar en la Base de Datos · " + descripcionAlcance + "...", Color.BLUE);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // doInBackground runs off the EDT and does the database work. done() runs on the EDT and
        // handles all dialogs and table updates.
        this.tareaBusquedaOperativa = new SwingWorker<Pantalla_Principal.ResultadoBuscarReemplazarUI, Void>() {
            @Override
            protected Pantalla_Principal.ResultadoBuscarReemplazarUI doInBackground() {
                Servicios.ServicioBuscarReemplazarSQLite.ResultadoReemplazo reemplazo =
                        Pantalla_Principal.this.servicioBuscarReemplazarSQLite.reemplazar(
                                alcanceSql,
                                idAbonado,
                                columnaElegida,
                                textoBuscar,
                                textoReemplazar,
                                reconciliarRelaciones
                        );

                Servicios.ServicioEdicionCentralizadaEventosAbonados.ResultadoReconciliacion reconciliacion = null;
                String advertencia = "";
                // Reconciliation runs only when the replacement changed at least one event. If it
                // fails, the replacement is not undone; the failure is kept as warning text and
                // shown to the user.
                if (reconciliarRelaciones && reemplazo.getEventosModificados() > 0) {
                    try {
                        reconciliacion = Pantalla_Principal.this
                                .obtenerServicioEdicionCentralizadaEventosAbonados()
                                .reconciliarRelacionesEventos(reemplazo.getIdsEventosModificados());
                    } catch (Exception ex) {
                        // Falls back to toString() when the message is null, so a failed
                        // reconciliation never leaves the warning empty. done() uses an empty
                        // warning to mean success.
                        advertencia = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                    }
                }

                return new Pantalla_Principal.ResultadoBuscarReemplazarUI(reemplazo, reconciliacion, advertencia);
            }

            @Override
            protected void done() {
                try {
                    ResultadoBuscarReemplazarUI resultadoUi = get();
                    Servicios.ServicioBuscarReemplazarSQLite.ResultadoReemplazo resultado =
                            resultadoUi == null ? null : resultadoUi.getReemplazo();
                    // A null result or zero modified events means nothing was written, so the
                    // table is not reloaded and no audit entry is made.
                    if (resultado == null || resultado.getEventosModificados() <= 0) {
                        JOptionPane.showMessageDialog(Pantalla_Principal.this,
                                "No se encontraron coincidencias en " + descripcionAlcance + ".\n\nEl dataset no fue modificado.",
                                "BELDELOR - Buscar y reemplazar",
                                JOptionPane.INFORMATION_MESSAGE);
                        Pantalla_Principal.this.mostrarEstado("Buscar y reemplazar: sin coincidencias.", Color.BLUE);
                        return;
                    }

                    // Se retira el filtro de búsqueda activo antes de recargar la tabla.
                    Pantalla_Principal.this.limpiarFiltroBusquedaActivo();

                    // La JTable solo muestra el resultado; la Base de Datos ya fue actualizada por el servicio.
                    Pantalla_Principal.this.recargarTabla();

                    Pantalla_Principal.this.registrarAuditoria(
                            "EVENTOS",
                            "BUSCAR_REEMPLAZAR_SQLITE",
                            "alcance=" + descripcionAlcance
                                    + "; columna=" + columnaSeleccionada
                                    + "; eventos_modificados=" + resultado.getEventosModificados()
                                    + "; reemplazos=" + resultado.getCantidadReemplazos(),
                            (int) Math.min(Integer.MAX_VALUE, resultado.getEventosModificados())
                    );

                    StringBuilder mensaje = new StringBuilder();
                    mensaje.append("Buscar y reemplazar completado.\n\n")
                            .append("Alcance: ").append(descripcionAlcance).append("\n")
                            .append("Eventos modificados: ").append(resultado.getEventosModificados()).append("\n")
                            .append("Reemplazos realizados: ").append(resultado.getCantidadReemplazos());
                    Servicios.ServicioEdicionCentralizadaEventosAbonados.ResultadoReconciliacion reconciliacion =
                            resultadoUi.getReconciliacion();
                    if (reconciliacion != null) {
                        mensaje.append("\nRelaciones retiradas: ").append(reconciliacion.getRelacionesRetiradas())
                                .append("\nRelaciones incorporadas: ").append(reconciliacion.getRelacionesAgregadas());
                    }
                    if (!resultadoUi.getAdvertenciaReconciliacion().isEmpty()) {
                        mensaje.append("\n\nADVERTENCIA: el reemplazo quedó persistido en la Base de Datos, pero la reconciliación automática de relaciones informó:\n")
                                .append(resultadoUi.getAdvertenciaReconciliacion());
                    }

                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            mensaje.toString(),
                            "BELDELOR - Buscar y reemplazar",
                            resultadoUi.getAdvertenciaReconciliacion().isEmpty()
                                    ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
                    Pantalla_Principal.this.mostrarEstado(
                            "Buscar y reemplazar aplicado directamente sobre la Base de Datos.",
                            resultadoUi.getAdvertenciaReconciliacion().isEmpty()
                                    ? Color.BLUE : Color.ORANGE.darker());
                } catch (Exception ex) {
                    // get() wraps errors from doInBackground in an ExecutionException. The cause
                    // is unwrapped so the log and the dialog show the service's own error.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    java.util.logging.Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(java.util.logging.Level.SEVERE, "No se pudo realizar Buscar y reemplazar.", causa);
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se pudo realizar la operación de Buscar y reemplazar.\n\nDetalle: " + causa.getMessage(),
                            "BELDELOR - Error",
                            JOptionPane.ERROR_MESSAGE);
                    Pantalla_Principal.this.mostrarEstado("No se pudo realizar Buscar y reemplazar.", Color.RED);
                } finally {
                    // Runs on every path, including the early return for no matches, so the guard
                    // in mostrarPanelBuscarYReemplazar never stays blocked after a task finishes
                    // or fails.
                    Pantalla_Principal.this.tareaBusquedaOperativa = null;
                    Pantalla_Principal.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        };

        this.tareaBusquedaOperativa.execute();
    }

    /**
     * A null alcance or any type not listed here maps to GENERAL.
     */
    private ModeloTablaEventosBeldelorPaginado.Alcance convertirAlcanceBusquedaSQLite(OpcionAlcanceTabla alcance) {
        if (alcance == null) {
            return ModeloTablaEventosBeldelorPaginado.Alcance.GENERAL;
        }
        switch (alcance.getTipo()) {
            case SIN_ASIGNAR:
                return ModeloTablaEventosBeldelorPaginado.Alcance.SIN_ASIGNAR;
            case ABONADO:
                return ModeloTablaEventosBeldelorPaginado.Alcance.ABONADO;
            case GENERAL:
            default:
                return ModeloTablaEventosBeldelorPaginado.Alcance.GENERAL;
        }
    }

    private void jMenuItem4ActionPerformed(java.awt.event.ActionEvent evt) {
        this.mostrarPanelConfiguracion();
        // Settings may change the visual mode and prompts, so the menu and the field prompts are
        // refreshed after the dialog closes.
        this.sincronizarMenuModoVisualDesdeAjustes();
        this.ponerTextPrompt();
    }

    private void MenuActualizacionesR5ActionPerformed(java.awt.event.ActionEvent evt) {
        this.abrirVentanaActualizacionesR5(null);
    }

    private void abrirVentanaActualizacionesR5(ServicioActualizacionesBeldelor.Publicacion publicacion) {
        DialogoActualizacionesBeldelor dialogo = new DialogoActualizacionesBeldelor(this, publicacion);
        dialogo.setVisible(true);
    }

    private void comprobarActualizacionesR5AlInicio() {
        // La consulta se realiza fuera del EDT y sus errores se ignoran
        // para no interrumpir el flujo operativo del usuario.
        SwingWorker<ServicioActualizacionesBeldelor.Publicacion, Void> tarea = new SwingWorker<ServicioActualizacionesBeldelor.Publicacion, Void>() {
            @Override
            protected ServicioActualizacionesBeldelor.Publicacion doInBackground() throws Exception {
                return ServicioActualizacionesBeldelor.consultar();
            }

            @Override
            protected void done() {
                // Skips the notice if the window is no longer displayable or the notice was
                // already shown during this session.
                if (!Pantalla_Principal.this.isDisplayable() || avisoR5YaPresentado) {
                    return;
                }
                try {
                    ServicioActualizacionesBeldelor.Publicacion nueva = this.get();
                    if (nueva == null || !nueva.esPosterior) {
                        return;
                    }
                    // The flag is set before the dialog opens, so a later check cannot show the
                    // notice a second time.
                    avisoR5YaPresentado = true;
                    Object[] opciones = {"Ver actualización", "Más tarde"};
                    int respuesta = JOptionPane.showOptionDialog(
                            Pantalla_Principal.this,
                            "Hay una nueva versión de BELDELOR disponible.\n\n"
                                    + "Instalada: 7.5.1-R6\n"
                                    + "Disponible: " + nueva.version + "\n\n"
                                    + "La instalación no se realiza automáticamente.",
                            "BELDELOR - Actualización disponible",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            opciones,
                            opciones[0]);
                    // With custom options, showOptionDialog returns the index of the chosen
                    // button. YES_OPTION is 0, which matches "Ver actualización". Closing the
                    // dialog returns CLOSED_OPTION and is handled like "Más tarde".
                    if (respuesta == JOptionPane.YES_OPTION) {
                        Pantalla_Principal.this.abrirVentanaActualizacionesR5(nueva);
                    }
                } catch (Exception ex) {
                    // No se muestra alerta al inicio; solo se informa por consola.
                    System.out.println("[Actualizaciones][R5] Consulta automática no disponible: "
                            + ex.getClass().getSimpleName());
                }
            }
        };
        tarea.execute();
    }

    private void AcercaDeBELDELORActionPerformed(java.awt.event.ActionEvent evt) {
        this.mostrarAcercaDeBeldelor();
    }

}
