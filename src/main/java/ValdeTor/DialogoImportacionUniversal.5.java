package ValdeTor;

import Mibelio.ControlCancelacionImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.ModoClasificacionAbonadosImportacion;
import Modelo.ModoIncorporacionImportacionUniversal;
import Modelo.ProgresoImportacionUniversal;
import Modelo.ResultadoImportacionUniversalIntegrada;
import Modelo.ResultadoProcesamientoExcelUniversal;
import Modelo.SolicitudPersistenciaImportacionUniversal;
import Servicios.ServicioImportacionUniversalIntegrada;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Dialog that validates spreadsheet files and imports them one by one on a background worker. It
 * reports progress to the dialog and to a batch import monitor.
 */
public class DialogoImportacionUniversal extends JDialog {

    private final ServicioImportacionUniversalIntegrada servicioImportacionIntegrada =
            new ServicioImportacionUniversalIntegrada();

    private ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();
    private final DefaultListModel<String> modeloAbonadosObjetivo = new DefaultListModel<>();
    /**
     * Insertion order is kept, so summaries list files in the order they were added.
     */
    private final Map<File, ResultadoProcesamientoExcelUniversal> validaciones = new LinkedHashMap<>();
    private final Map<File, ResultadoImportacionUniversalIntegrada> importaciones = new LinkedHashMap<>();

    private ControlCancelacionImportacionUniversal controlTrabajoActual = null;
    /**
     * Written on one thread and read on another: the flag by the worker loop, the file by the
     * progress callback.
     */
    private volatile boolean cancelarTodoSolicitado = false;
    private volatile File archivoEnProceso = null;
    private SwingWorker<?, ?> workerActual = null;
    private boolean importacionRealizada = false;

    // -------------------------------------------------------------------------
    // Monitor de importaciones masivas
    // -------------------------------------------------------------------------
    private ContextoLoteImportacion contextoMonitorImportaciones = null;
    private VentanaMonitorImportaciones ventanaMonitorImportaciones = null;
    private boolean contextoMonitorPropio = false;
    private boolean modoOtrasFuentesForzado = false;

    private JLabel lblProgreso;
    private JProgressBar progressBar;

    private JRadioButton rbAbonadosObjetivo;
    private JRadioButton rbExtraerAbonadosArchivo;

    private JRadioButton rbReemplazarDataset;

    // -------------------------------------------------------------------------
    // Monitor de importaciones masivas
    // -------------------------------------------------------------------------
    private ContextoLoteImportacion asegurarContextoMonitorImportacion(List<File> archivos,
                                                                       ModoIncorporacionImportacionUniversal modoSeleccionado) {
        // A new batch context is created only when there is none or the previous one finished.
        // Only then does this dialog own it, and only an owned context gets its window shown here.
        if (contextoMonitorImportaciones == null || contextoMonitorImportaciones.isFinalizado()) {
            boolean modoForense = haySesionForenseActivaUniversal();
            contextoMonitorImportaciones = new ContextoLoteImportacion(
                    modoSeleccionado == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                            ? "REEMPLAZAR" : "AGREGAR",
                    modoForense);
            contextoMonitorPropio = true;
        }
        if (archivos != null) {
            for (File archivo : archivos) {
                contextoMonitorImportaciones.agregarFuente(archivo, tipoMonitorUniversal(archivo));
            }
        }
        if (contextoMonitorPropio) {
            // The window is rebuilt if it was disposed or belongs to a different context than the
            // current one.
            if (ventanaMonitorImportaciones == null
                    || !ventanaMonitorImportaciones.isDisplayable()
                    || ventanaMonitorImportaciones.getContexto() != contextoMonitorImportaciones) {
                // A non-Frame owner, such as another dialog, leaves the monitor window without a
                // parent.
                Frame propietario = getOwner() instanceof Frame ? (Frame) getOwner() : null;
                ventanaMonitorImportaciones = new VentanaMonitorImportaciones(propietario, contextoMonitorImportaciones);
            }
            ventanaMonitorImportaciones.mostrarMonitor();
        }
        return contextoMonitorImportaciones;
    }

    private void registrarArchivosEnContextoMonitor(List<File> archivos) {
        if (contextoMonitorImportaciones == null || archivos == null) {
            return;
        }
        for (File archivo : archivos) {
            contextoMonitorImportaciones.agregarFuente(archivo, tipoMonitorUniversal(archivo));
        }
        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
    }

    private void actualizarMonitorUniversal(File archivo,
                                            EstadoMonitorImportacion estado,
                                            int progreso,
                                            long registros,
                                            String detalle) {
        if (contextoMonitorImportaciones == null) {
            return;
        }
        EntradaMonitorImportacion entrada = contextoMonitorImportaciones.agregarFuente(
                archivo, tipoMonitorUniversal(archivo));
        entrada.actualizar(estado, progreso, registros, detalle);
        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
    }

    private String tipoMonitorUniversal(File archivo) {
        String base;
        // A null file gets a label covering both formats. Any name not ending in .xls, whatever
        // its extension, is labelled XLSX.
        if (archivo == null) {
            base = "XLS / XLSX · IMPORTADOR ASISTIDO";
        } else if (archivo.getName().toLowerCase(Locale.ROOT).endsWith(".xls")) {
            base = "XLS · IMPORTADOR ASISTIDO";
        } else {
            base = "XLSX · IMPORTADOR ASISTIDO";
        }
        return modoOtrasFuentesForzado ? "OTRAS FUENTES · " + base : base;
    }

    private String detalleMonitorUniversal(ResultadoImportacionUniversalIntegrada resultado) {
        if (resultado == null) {
            return "El Importador Universal no devolvió resultado. Acción: revise el archivo y vuelva a ejecutar la importación asistida.";
        }
        String resumen = resultado.construirResumen();
        if (!resultado.isExitoso()) {
            return resumen
                    + "\nAcción: revise el mapeo, la validación y el detalle del error; corrija el archivo/configuración y vuelva a ejecutar IMPORTAR.";
        }
        return resumen;
    }

    private long obtenerRegistrosImportados(ResultadoImportacionUniversalIntegrada resultado) {
        if (resultado == null || resultado.getPersistencia() == null) {
            return 0L;
        }
        // Negative inserted counts are reported as 0.
        return Math.max(0L, resultado.getPersistencia().getRegistrosInsertados());
    }

    /**
     * A context this dialog did not create is left open, so whoever created it decides when the
     * batch ends.
     */
    private void finalizarContextoMonitorPropioSiCorresponde(String detalle) {
        if (contextoMonitorPropio && contextoMonitorImportaciones != null) {
            contextoMonitorImportaciones.setDetalleGeneral(detalle);
            contextoMonitorImportaciones.finalizar();
            if (ventanaMonitorImportaciones != null) {
                ventanaMonitorImportaciones.actualizarAhora();
            }
        }
    }

    /**
     * Checks preconditions, asks for confirmation, then imports every validated file in order on a
     * SwingWorker.
     */
    private void iniciarImportacion() {
        // Ignores the request while another worker is running.
        if (hayTrabajoActivo()) {
            return;
        }
        if (!validarDatosGeneralesImportacion()) {
            return;
        }
        if (!todasLasValidacionesSonValidas()) {
            advertir("Valide correctamente todos los archivos antes de importar.");
            return;
        }
        // Manual classification requires at least one target number.
        if (rbAbonadosObjetivo.isSelected() && modeloAbonadosObjetivo.isEmpty()) {
            advertir("Agregue al menos un abonado objetivo o seleccione \"Importar sin clasificar abonados\".");
            return;
        }

        final List<File> archivos = new ArrayList<>(obtenerArchivos());
        if (archivos.isEmpty()) {
            advertir("No hay archivos seleccionados para importar.");
            return;
        }

        // An active forensic session always forces AGREGAR, whatever the dataset radio button
        // says.
        final ModoIncorporacionImportacionUniversal modoUI = haySesionForenseActivaUniversal()
                ? ModoIncorporacionImportacionUniversal.AGREGAR
                : (rbReemplazarDataset.isSelected()
                    ? ModoIncorporacionImportacionUniversal.REEMPLAZAR
                    : ModoIncorporacionImportacionUniversal.AGREGAR);
        final ModoIncorporacionImportacionUniversal modoSeleccionado;
        // While a monitor batch is active, its effective mode overrides the radio buttons. Files
        // added to a running batch then follow the batch's mode instead of the current UI choice.
        if (contextoMonitorImportaciones != null && contextoMonitorImportaciones.isActivo()) {
            modoSeleccionado = "REEMPLAZAR".equals(contextoMonitorImportaciones.obtenerModoEfectivo())
                    ? ModoIncorporacionImportacionUniversal.REEMPLAZAR
                    : ModoIncorporacionImportacionUniversal.AGREGAR;
        } else {
            modoSeleccionado = modoUI;
        }
        final String detalleModo = modoSeleccionado == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                ? "REEMPLAZAR: se eliminarán los eventos actuales antes de incorporar el primer archivo validado."
                : "AGREGAR: se conservará el dataset actual y se añadirán los nuevos registros.";

        final String detalleAbonados;
        if (rbAbonadosObjetivo.isSelected()) {
            detalleAbonados = "\nAbonados objetivo manuales: " + obtenerAbonadosObjetivoUI();
        } else if (rbExtraerAbonadosArchivo.isSelected()) {
            detalleAbonados = "\nAbonados: se extraerán de la información declarada por el archivo.";
        } else {
            detalleAbonados = "\nAbonados: sin clasificación.";
        }
        final String empresaTrabajo = "";
        final String causaTrabajo = "";

        final int confirmar = JOptionPane.showConfirmDialog(
                this,
                "Se incorporarán " + archivos.size() + " archivo(s).\n\n"
                        + detalleModo
                        + detalleAbonados
                        + "\n\nLa interfaz se actualizará al finalizar el proceso, no fila por fila.\n\n"
                        + "¿Desea iniciar la importación?",
                "BELDELOR - Confirmar importación",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        if (confirmar != JOptionPane.YES_OPTION) {
            return;
        }

        asegurarContextoMonitorImportacion(archivos, modoSeleccionado);
        // Lets the monitor cancel the whole batch. It is removed again in done().
        contextoMonitorImportaciones.establecerCanceladorActual(this::cancelarTodo);
        // Reset before the worker starts. Otherwise a cancellation from the previous run would
        // stop this one at its first file.
        cancelarTodoSolicitado = false;

        // Results are cleared so that the final summary and huboExito describe only this run.
        importaciones.clear();

        // A snapshot is taken on the event dispatch thread, so UI edits made during the import do
        // not reach the worker. Each request then gets its own copy.
        final ConfiguracionImportacionUniversal configTrabajo = configuracion.copiar();
        // The target list is copied here for the same reason.
        final List<String> abonadosObjetivoTrabajo = new ArrayList<>(obtenerAbonadosObjetivoUI());
        final ModoClasificacionAbonadosImportacion modoAbonadosTrabajo = obtenerModoClasificacionSeleccionado();
        final boolean clasificarAbonados = modoAbonadosTrabajo != ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION;

        actualizarControlesTrabajo(true);

        workerActual = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() {
                boolean primerArchivoImportable = true;
                int archivosIntentados = 0;
                for (File archivo : archivos) {
                    // Cancellation is checked only between files. This check does not stop a file
                    // that is already importing.
                    if (cancelarTodoSolicitado) {
                        break;
                    }

                    ResultadoProcesamientoExcelUniversal validacion = validaciones.get(archivo);
                    // Files without a stored validation, or whose validation failed or was
                    // cancelled, are skipped and not counted in archivosIntentados.
                    if (validacion == null) {
                        continue;
                    }

                    if (!validacion.isExitoso() || validacion.isCancelado()) {
                        continue;
                    }
                    archivosIntentados++;

                    archivoEnProceso = archivo;
                    controlTrabajoActual = new ControlCancelacionImportacionUniversal();
                    publicarEstadoArchivo(archivo, "IMPORTANDO", validacion);
                    actualizarMonitorUniversal(archivo, EstadoMonitorImportacion.IMPORTANDO, 0, 0,
                            "Importando mediante el Asistente Universal.");

                    try {
                        SolicitudPersistenciaImportacionUniversal solicitud =
                                new SolicitudPersistenciaImportacionUniversal();
                        solicitud.setArchivo(archivo);
                        solicitud.setConfiguracion(configTrabajo.copiar());
                        solicitud.setValidacionPrevia(validacion);
                        solicitud.setOrdenInicial(0);
                        solicitud.setTamanoLote(500);
                        solicitud.setAbonadosObjetivo(modoAbonadosTrabajo == ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO
                                ? abonadosObjetivoTrabajo
                                : Collections.<String>emptyList());
                        solicitud.setEmpresaImportacion("");
                        solicitud.setCausaExpedienteImportacion("");
                        // Only the first file that imports successfully runs as REEMPLAZAR,
                        // because primerArchivoImportable is cleared only on success. For example,
                        // with files A, B and C in REEMPLAZAR mode, if A fails then B still
                        // replaces and C appends.
                        solicitud.setModoIncorporacion(
                                primerArchivoImportable && modoSeleccionado == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                                        ? ModoIncorporacionImportacionUniversal.REEMPLAZAR
                                        : ModoIncorporacionImportacionUniversal.AGREGAR);
                        // This records the session mode, not the per-file mode. A second file
                        // imported as AGREGAR still shows modo_sesion=REEMPLAZAR here.
                        solicitud.setDetalleAdicional("origen_ui=ASISTENTE_IMPORTACION_UNIVERSAL_5_PASOS; "
                                + "modo_sesion=" + modoSeleccionado.name() + "; "
                                + "abonados_objetivo=" + abonadosObjetivoTrabajo);

                        ResultadoImportacionUniversalIntegrada resultado =
                                servicioImportacionIntegrada.importar(
                                        solicitud,
                                        controlTrabajoActual,
                                        DialogoImportacionUniversal.this::actualizarProgresoDesdeWorker,
                                        DialogoImportacionUniversal.this::resolverDiscrepanciaCausaDesdeWorker
                                );

                        // A null result is replaced with a failed result. This keeps every
                        // attempted file in importaciones and in the final summary.
                        if (resultado == null) {
                            resultado = new ResultadoImportacionUniversalIntegrada();
                            resultado.setMensaje("El servicio de importación no devolvió resultado.");
                            resultado.agregarError("Resultado nulo al intentar incorporar "
                                    + archivo.getName() + ".");
                        }

                        importaciones.put(archivo, resultado);
                        publicarEstadoImportacionArchivo(
                                archivo,
                                estadoImportacion(resultado),
                                resultado
                        );
                        if (resultado.isExitoso()) {
                            importacionRealizada = true;
                            primerArchivoImportable = false;
                            // The monitor is told a replacement happened only when a REEMPLAZAR
                            // request actually succeeded.
                            if (solicitud.getModoIncorporacion()
                                    == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                                    && contextoMonitorImportaciones != null) {
                                contextoMonitorImportaciones.confirmarReemplazoAplicado();
                            }
                            actualizarMonitorUniversal(archivo, EstadoMonitorImportacion.COMPLETADO, 100,
                                    obtenerRegistrosImportados(resultado), detalleMonitorUniversal(resultado));
                        } else {
                            actualizarMonitorUniversal(archivo,
                                    resultado.isCancelado()
                                            ? EstadoMonitorImportacion.CANCELADO
                                            : EstadoMonitorImportacion.ERROR,
                                    0,
                                    obtenerRegistrosImportados(resultado),
                                    detalleMonitorUniversal(resultado));
                        }

                    } catch (Throwable ex) {
                        ResultadoImportacionUniversalIntegrada fallo = new ResultadoImportacionUniversalIntegrada();
                        // Falls back to the class name alone when the message is null or blank.
                        String detalle = ex.getMessage() == null || ex.getMessage().trim().isEmpty()
                                ? ex.getClass().getName()
                                : ex.getClass().getName() + ": " + ex.getMessage();
                        fallo.setMensaje("Falló la incorporación del archivo " + archivo.getName() + ".");
                        fallo.agregarError(detalle);
                        importaciones.put(archivo, fallo);
                        publicarEstadoImportacionArchivo(archivo, "ERROR", fallo);
                        actualizarMonitorUniversal(archivo, EstadoMonitorImportacion.ERROR, 0, 0, detalle);

                        Logger.getLogger(DialogoImportacionUniversal.class.getName())
                                .log(Level.SEVERE,
                                        "Error no controlado durante la importación universal de " + archivo.getAbsolutePath(),
                                        ex);

                    } finally {
                        controlTrabajoActual = null;
                        archivoEnProceso = null;
                    }
                }
                // If this throws, get() in done() rethrows it wrapped, and done() unwraps it. When
                // a cancellation was requested, zero attempted files is not treated as an error.
                if (archivosIntentados == 0 && !cancelarTodoSolicitado) {
                    throw new IllegalStateException("No se encontró ningún archivo validado para ejecutar la importación definitiva.");
                }

                return null;
            }

            @Override
            protected void done() {
                Throwable falloWorker = null;
                try {
                    get();
                } catch (Throwable ex) {
                    // get() wraps failures from doInBackground, so the cause is logged when there
                    // is one. Otherwise the exception itself is logged.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    falloWorker = causa;
                    Logger.getLogger(DialogoImportacionUniversal.class.getName())
                            .log(Level.SEVERE, "La importación universal terminó con un fallo de ejecución.", causa);
                }
                // These are cleared again here, since the worker may have ended without reaching
                // its per-file finally block.
                controlTrabajoActual = null;
                archivoEnProceso = null;
                workerActual = null;
                if (contextoMonitorImportaciones != null) {
                    contextoMonitorImportaciones.limpiarCanceladorActual();
                }

                actualizarControlesTrabajo(false);

                boolean huboExito = false;
                for (ResultadoImportacionUniversalIntegrada resultado : importaciones.values()) {
                    if (resultado != null && resultado.isExitoso()) {
                        huboExito = true;
                        break;
                    }
                }

                // The bar reaches 100 only if at least one file succeeded and the worker itself
                // did not fail. For the label, a worker failure takes precedence over
                // cancellation, and cancellation over success.
                progressBar.setValue(huboExito && falloWorker == null ? 100 : 0);
                lblProgreso.setText(falloWorker != null
                        ? "La importación terminó con un error."
                        : (cancelarTodoSolicitado ? "Importación cancelada o detenida."
                        : (huboExito ? "Importación finalizada." : "No se incorporaron registros.")));

                mostrarResumenImportacionFinal();
                actualizarEstadoNavegacion();
                if (falloWorker != null && contextoMonitorImportaciones != null) {
                    contextoMonitorImportaciones.setDetalleGeneral(
                            "La importación universal terminó con un error: " + falloWorker.getMessage());
                }
                finalizarContextoMonitorPropioSiCorresponde(
                        falloWorker != null ? "Importación universal finalizada con error."
                                : (cancelarTodoSolicitado ? "Importación universal cancelada o detenida."
                                : (huboExito ? "Importación universal finalizada correctamente."
                                : "No se incorporaron registros.")));
            }
        };

        workerActual.execute();
    }

    // -------------------------------------------------------------------------
    // Progreso desde worker
    // -------------------------------------------------------------------------
    private void actualizarProgresoDesdeWorker(ProgresoImportacionUniversal progreso) {
        if (progreso == null) {
            return;
        }

        File archivo = archivoEnProceso;
        // Progress can arrive while archivoEnProceso is null, for example during validation or
        // after the finally block cleared it. In that case the file is matched by name, ignoring
        // case, and the first match wins. Two files with the same name in different folders
        // resolve to the first one.
        if (archivo == null && !progreso.getNombreArchivo().isEmpty()) {
            for (File candidato : obtenerArchivos()) {
                if (candidato != null && candidato.getName().equalsIgnoreCase(progreso.getNombreArchivo())) {
                    archivo = candidato;
                    break;
                }
            }
        }

        ResultadoProcesamientoExcelUniversal validacionActual = archivo == null ? null : validaciones.get(archivo);
        // The same callback serves both validation and import. A file counts as IMPORTANDO only
        // when its validation exists, succeeded and was not cancelled; anything else, including an
        // unresolved file, is reported as VALIDANDO.
        EstadoMonitorImportacion estadoMonitor = validacionActual != null && validacionActual.isExitoso()
                && !validacionActual.isCancelado()
                ? EstadoMonitorImportacion.IMPORTANDO
                : EstadoMonitorImportacion.VALIDANDO;
        actualizarMonitorUniversal(
                archivo,
                estadoMonitor,
                progreso.getPorcentaje(),
                progreso.getFilasValidas(),
                (estadoMonitor == EstadoMonitorImportacion.VALIDANDO ? "Validando" : "Importando")
                        + " · hoja " + progreso.getNombreHoja()
                        + " · fila " + progreso.getFilaExcelActual()
                        + " de " + progreso.getFilaFin()
                        + " · válidas " + progreso.getFilasValidas()
                        + " · omitidas " + progreso.getFilasOmitidas());

        // This callback runs on the worker thread, so the Swing components are only touched
        // through the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(progreso.getPorcentaje());
            lblProgreso.setText(progreso.getNombreArchivo()
                    + " · fila " + progreso.getFilaExcelActual()
                    + " de " + progreso.getFilaFin()
                    + " · válidas " + progreso.getFilasValidas()
                    + " · omitidas " + progreso.getFilasOmitidas());
        });
    }

    private void publicarEstadoArchivo(File archivo, String estado, ResultadoProcesamientoExcelUniversal resultado) {
        SwingUtilities.invokeLater(() -> actualizarFilaResumen(archivo, estado, resultado));
    }

    private void publicarEstadoImportacionArchivo(File archivo, String estado, ResultadoImportacionUniversalIntegrada resultado) {
        SwingUtilities.invokeLater(() -> actualizarFilaResumenImportacion(archivo, estado, resultado));
    }

}
