package BELDELOR;
import Mibelio.ImportadorXLSX;
import Mibelio.InspectorLibroBeldelorXLSXStreaming;
import Mibelio.ResultadoImportacionEventos;
import Mibelio.ResultadoImportacionLibroBeldelorXLSX;
import Modelo.ConfiguracionFuenteForense;
import Modelo.EstadoMonitorImportacion;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioLibroBeldelorXLSX;
import Servicios.ServicioModoForense;
import Servicios.ServicioProcedenciaLibroGeneralForense;
import Servicios.ServicioTabla;
import Servicios.ServicioTrazabilidadImportacionForense;
import java.awt.Color;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class Pantalla_Principal extends JFrame{
    private ServicioTabla servicioTabla;
    private ServicioModoForense servicioModoForense;
    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;
    private ImportadorXLSX importadorXLSX;
    private Timer t;
    private JTable PlanillaPPal;
    private JLabel lblEstado;
    /**
     * Resultado de la validación de causa de una importación.
     */
    private static final class ValidacionCausaImportacionUI {
        /**
         * The defaults mean: continue, no declared cause, validation NO_APLICA. On success these
         * values are passed unchanged into the forensic result.
         */
        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }


    /**
     * Returns 1 on success and 0 on any failure or cancellation. Every path that returns 0 before
     * the success record is confirmed first records a forensic failure for the prepared file.
     */
    private int importarLibroBeldelor7DesdeArchivo(File archivoXLSX) {
        PreparacionImportacionForense preparacion = null;
        // This flag is set only after the success record is confirmed. An exception from the later
        // reload, audit or status steps then does not also record a failure for the same file.
        boolean registroForenseCompletado = false;
        String modoIncorporacionAplicado = "AGREGAR";

        actualizarMonitorImportacion(archivoXLSX, "LIBRO BELDELOR",
                EstadoMonitorImportacion.IMPORTANDO, -1, 0L,
                "Leyendo y validando el Libro BELDELOR.");

        try {
            preparacion = servicioTrazabilidadImportacionForense.prepararArchivo(
                    archivoXLSX, ConfiguracionFuenteForense.planillaEstandar("XLSX"));

            int ordenInicial = servicioTabla.obtenerSiguienteOrden(PlanillaPPal);
            ResultadoImportacionLibroBeldelorXLSX resultado =
                    importadorXLSX.importarLibroBeldelor7(archivoXLSX, ordenInicial);

            if (resultado == null || !resultado.isExitoso()) {
                String detalle = resultado == null
                        ? "El importador devolvió un resultado nulo."
                        : resultado.getDetalleErrores();
                registrarFalloImportacionForenseSeguro(preparacion, detalle);
                mostrarMensajeConScroll("BELDELOR - Importación XLSX",
                        "No se pudo leer el Libro BELDELOR.\n\n" + detalle,
                        JOptionPane.ERROR_MESSAGE,
                        "BELDELOR_Error_Importacion_XLSX.txt");
                return 0;
            }

            aplicarDatosGeneralesGlobalesLote(resultado.getEventos());
            ServicioLibroBeldelorXLSX servicioLibro = new ServicioLibroBeldelorXLSX();
            servicioLibro.validarImportacion(resultado);

            // La causa se valida antes de cualquier persistencia.
            ValidacionCausaImportacionUI validacion =
                    validarCausaEventosForense(preparacion, resultado.getEventos());
            if (!validacion.continuar) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada durante la validación forense.");
                return 0;
            }

            String modoIncorporacion = resolverModoIncorporacionImportacion(
                    "LIBRO BELDELOR\n\nArchivo: " + archivoXLSX.getName() +
                    "\nVersión del libro: " + resultado.getVersionFormato() +
                    "\nEventos en GENERAL: " + resultado.getCantidadEventos() +
                    "\nAbonados declarados: " + resultado.getCantidadAbonados() +
                    "\nRelaciones a restaurar: " + resultado.getCantidadRelaciones() +
                    "\nEventos SIN ASIGNAR: " + resultado.getReferenciasSinAsignar().size() +
                    "\n\nLas asociaciones y alias se restaurarán automáticamente desde el propio libro."
            );
            // A null mode means the operator cancelled. Nothing has been incorporated yet at this
            // point.
            if (modoIncorporacion == null) {
                registrarFalloImportacionForenseSeguro(preparacion, "Importación cancelada por el usuario.");
                return 0;
            }
            modoIncorporacionAplicado = modoIncorporacion;

            servicioModoForense.validarModoIncorporacionForense(modoIncorporacion);

            // Every mode other than exactly "AGREGAR" passes true as the second argument.
            boolean agregar = "AGREGAR".equals(modoIncorporacion);
            List<Integer> idsEventosImportados = servicioLibro.incorporarGeneralImportado(resultado, !agregar);
            // Restoration and provenance both take these ids, so exactly one id per event in
            // GENERAL is required. For example, 120 events returning 119 ids aborts here. The
            // events have already been incorporated at this point, and the catch block reloads the
            // table.
            if (idsEventosImportados.size() != resultado.getCantidadEventos()) {
                throw new IllegalStateException("No se recuperaron todos los id_evento del libro.");
            }
            ServicioLibroBeldelorXLSX.ResultadoRestauracion restauracion =
                    servicioLibro.restaurarAbonadosYRelaciones(resultado, idsEventosImportados);

            Long idImportacionOperativa = ServicioProcedenciaLibroGeneralForense.registrarPorIds(
                    preparacion, archivoXLSX, "LIBRO_BELDELOR_XLSX", idsEventosImportados);
            // The id is validated before registrarExito, and the value returned by the validation
            // is the one recorded.
            idImportacionOperativa = validarIdImportacionOperativaForense(preparacion, idImportacionOperativa);

            ResultadoImportacionForense resultadoForense =
                    servicioTrazabilidadImportacionForense.construirResultadoArchivo(
                            true,
                            resultado.getMensaje(),
                            resultado.getCantidadEventos(),
                            modoIncorporacion,
                            validacion.causaDeclarada,
                            validacion.validacion,
                            validacion.motivoExcepcion,
                            "procesamiento=LIBRO_BELDELOR_7; persistencia=BASE_DATOS_LOCAL_DIRECTA; incluye_pestanas=" +
                                    resultado.isIncluyePestanas() +
                                    "; abonados=" + resultado.getCantidadAbonados() +
                                    "; relaciones=" + resultado.getCantidadRelaciones(),
                            resultado.getErrores());
            RegistroOperacionImportacionForense registroForense =
                    servicioTrazabilidadImportacionForense.registrarExito(preparacion, resultadoForense, idImportacionOperativa);
            validarRegistroForenseConfirmado(preparacion, registroForense);
            registroForenseCompletado = true;

            recargarTabla();
            registrarAuditoria("IMPORTACION", "IMPORTAR_LIBRO_BELDELOR_7",
                    "Libro BELDELOR importado: " + archivoXLSX.getName() +
                            "; modo=" + modoIncorporacion +
                            "; persistencia=BASE_DATOS_LOCAL_DIRECTA" +
                            "; abonados=" + restauracion.getAbonadosProcesados() +
                            "; relaciones=" + restauracion.getRelacionesCreadas(),
                    resultado.getCantidadEventos());
            mostrarEstado("Libro BELDELOR importado: " +
                    resultado.getCantidadEventos() + " evento(s), " +
                    restauracion.getAbonadosProcesados() + " abonado(s), " +
                    restauracion.getRelacionesCreadas() + " relación(es).", Color.BLUE);
            confirmarReemplazoLoteAplicadoSiCorresponde(modoIncorporacionAplicado);
            completarMonitorImportacion(archivoXLSX, "LIBRO BELDELOR",
                    resultado.getCantidadEventos(),
                    "Libro BELDELOR importado con abonados y relaciones restaurados.");
            return 1;
        } catch (Exception ex) {
            // The table is reloaded first so it reflects whatever was stored before the failure.
            // An error from the reload is swallowed so the original error is still recorded and
            // shown.
            try { recargarTabla(); } catch (Exception ignorada) { }
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "No se pudo importar el Libro BELDELOR: " + ex.getMessage());
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll("BELDELOR - Error",
                    "No se pudo importar el Libro BELDELOR.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_Importacion_XLSX.txt");
            marcarErrorMonitorImportacion(archivoXLSX, "LIBRO BELDELOR", ex.getMessage());
            return 0;
        }
    }

    /**
     * With soloVerificar, the value of verificarFormato is returned unchanged. Otherwise the
     * result is 1 for success or for a started background import, and 0 for failure.
     */
    private int importarDesdeArchivoXLSX(File archivoXLSX, boolean soloVerificar) {
        // Missing paths and directories return 0 with no dialog, no monitor update and no forensic
        // record.
        if (archivoXLSX == null || !archivoXLSX.exists() || !archivoXLSX.isFile()) {
            return 0;
        }

        if (importadorXLSX == null) {
            importadorXLSX = new ImportadorXLSX();
        }

        // Verification returns before any monitor update or forensic preparation. Its only side
        // effect here is creating the importer.
        if (soloVerificar) {
            return importadorXLSX.verificarFormato(archivoXLSX);
        }

        // Los archivos que no conviene abrir con POI y no son Libro BELDELOR van al importador universal.
        if (InspectorLibroBeldelorXLSXStreaming.debeEvitarPoi(archivoXLSX)
                && !importadorXLSX.esLibroBeldelor7(archivoXLSX)) {
            return abrirImportadorUniversal(Collections.singletonList(archivoXLSX)) ? 1 : 0;
        }

        // The routing order matters. POI avoidance comes first, and Libro BELDELOR files are exempt
        // from it. Streaming comes next, then the Libro BELDELOR 7 path, and only then the standard
        // spreadsheet import below. Checking streaming after esLibroBeldelor7 would send files that
        // need streaming through importarLibroBeldelor7DesdeArchivo.
        actualizarMonitorImportacion(archivoXLSX, "PLANILLA BELDELOR",
                EstadoMonitorImportacion.IMPORTANDO, -1, 0L,
                "Leyendo la planilla compatible.");

        if (importadorXLSX.requiereImportacionStreaming(archivoXLSX)) {
            return iniciarImportacionLibroBeldelorMasivo(archivoXLSX) ? 1 : 0;
        }

        if (importadorXLSX.esLibroBeldelor7(archivoXLSX)) {
            return importarLibroBeldelor7DesdeArchivo(archivoXLSX);
        }

        PreparacionImportacionForense preparacion = null;
        boolean registroForenseCompletado = false;
        try {
            String nombre = archivoXLSX.getName().toLowerCase(Locale.ROOT);
            // Locale.ROOT keeps case folding independent of the user's locale. For example,
            // "DATOS.XLS" becomes "XLS", while any other name, including ".xlsm" or a name without
            // an extension, is labelled "XLSX".
            String formato = nombre.endsWith(".xls") ? "XLS" : "XLSX";
            preparacion = servicioTrazabilidadImportacionForense.prepararArchivo(
                    archivoXLSX, ConfiguracionFuenteForense.planillaEstandar(formato));

            int ordenInicial = servicioTabla.obtenerSiguienteOrden(PlanillaPPal);
            ResultadoImportacionEventos resultado =
                    importadorXLSX.importar(archivoXLSX, ordenInicial);

            if (resultado == null || !resultado.isExitoso()) {
                String detalle = resultado == null
                        ? "El importador devolvió un resultado nulo."
                        : resultado.getDetalleErrores();
                registrarFalloImportacionForenseSeguro(preparacion, detalle);
                return 0;
            }

            aplicarDatosGeneralesGlobalesLote(resultado.getEventos());

            // La causa se valida antes de cualquier persistencia.
            ValidacionCausaImportacionUI validacion =
                    validarCausaEventosForense(preparacion, resultado.getEventos());
            if (!validacion.continuar) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada durante la validación forense.");
                return 0;
            }

            String modoIncorporacion = resolverModoIncorporacionImportacion(
                    "Archivo: " + archivoXLSX.getName()
                    + "\nRegistros importables: " + resultado.getCantidadEventos()
            );
            if (modoIncorporacion == null) {
                registrarFalloImportacionForenseSeguro(preparacion, "Importación cancelada por el usuario.");
                return 0;
            }

            // Se pide la decisión de asociación de abonados; null significa cancelación.
            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision =
                    solicitarDecisionAsociacionAsistida(archivoXLSX.getName(),
                            resultado.getEventos());
            if (decision == null) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "Importación cancelada durante la asociación de abonados.");
                return 0;
            }

            // Primero se persisten los eventos y luego se registra la asociación
            // usando la decisión ya tomada.
            List<Integer> idsEventosImportados = persistirEventosImportadosCentralizado(
                    resultado.getEventos(),
                    modoIncorporacion,
                    archivoXLSX.getName());

            ResultadoImportacionForense resultadoForense =
                    servicioTrazabilidadImportacionForense.construirResultadoArchivo(
                            true,
                            resultado.getMensaje(),
                            resultado.getCantidadEventos(),
                            modoIncorporacion,
                            validacion.causaDeclarada,
                            validacion.validacion,
                            validacion.motivoExcepcion,
                            "procesamiento=PLANILLA_ESTANDAR_COMPATIBLE",
                            resultado.getErrores());
            ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion =
                    registrarAsociacionAsistida(archivoXLSX, archivoXLSX.getName(),
                            "PLANILLA_BELDELOR_" + formato, resultado.getEventos(),
                            idsEventosImportados, decision, preparacion, null);
            // An association without an importation gives a null id. That null is handed to the
            // validation below rather than rejected here.
            Long idImportacionOperativa = asociacion.getImportacion() == null
                    ? null : asociacion.getImportacion().getIdImportacion();
            idImportacionOperativa = validarIdImportacionOperativaForense(preparacion, idImportacionOperativa);
            RegistroOperacionImportacionForense registroForense =
                    servicioTrazabilidadImportacionForense.registrarExito(preparacion, resultadoForense, idImportacionOperativa);
            validarRegistroForenseConfirmado(preparacion, registroForense);
            registroForenseCompletado = true;

            recargarTabla();
            registrarAuditoria("IMPORTACION", "IMPORTAR_PLANILLA_ESTANDAR",
                    "Planilla estándar compatible importada: " + archivoXLSX.getName(),
                    resultado.getCantidadEventos());
            mostrarEstado("Planilla importada: " + resultado.getCantidadEventos() + " registro(s), "
                    + (asociacion.isSoloGeneral()
                    ? "solo General."
                    : asociacion.getCantidadAbonados() + " abonado(s)."), Color.BLUE);
            completarMonitorImportacion(archivoXLSX, "PLANILLA BELDELOR",
                    resultado.getCantidadEventos(),
                    "Planilla compatible importada correctamente.");
            return 1;
        } catch (Exception ex) {
            // Same guard as in the Libro BELDELOR path: a failure after the confirmed success
            // record is only logged and shown.
            if (!registroForenseCompletado) {
                registrarFalloImportacionForenseSeguro(preparacion,
                        "No se pudo importar la planilla estándar: " + ex.getMessage());
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this,
                    "No se pudo importar la planilla.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
            return 0;
        }
    }

    /**
     * Resultado liviano producido por la lectura XLS en segundo plano.
     * Evita mantener referencias innecesarias a la interfaz gráfica.
     */
    private static final class ResultadoImportacionXlsAsincrona {
        /**
         * The text fields start as empty strings because done() calls isEmpty() on them without a
         * null check. error is read only when neither cancelado nor exitoso is set.
         */
        private boolean exitoso;
        private boolean cancelado;
        private int cantidadEventos;
        private String resumenAsociacion = "";
        private String mensaje = "";
        private Throwable error;
    }

    /**
     * Runs accion on the Swing event thread, blocks until it finishes and returns its value. A
     * null accion yields null without touching the event thread.
     */
    private <T> T ejecutarEnEdtYEsperarResultado(Callable<T> accion)
            throws Exception {
        if (accion == null) {
            return null;
        }
        // invokeAndWait throws an Error when called from the event thread itself, so the action
        // runs directly here.
        if (SwingUtilities.isEventDispatchThread()) {
            return accion.call();
        }

        AtomicReference<T> resultado = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Failures are caught inside the lambda so the caller gets the action's own exception type
        // instead of the InvocationTargetException that invokeAndWait would wrap it in.
        SwingUtilities.invokeAndWait(() -> {
            try {
                resultado.set(accion.call());
            } catch (Throwable ex) {
                error.set(ex);
            }
        });

        Throwable fallo = error.get();
        if (fallo != null) {
            if (fallo instanceof Exception) {
                throw (Exception) fallo;
            }
            if (fallo instanceof Error) {
                throw (Error) fallo;
            }
            // A Throwable that is neither an Exception nor an Error cannot be rethrown under this
            // signature, so it is wrapped.
            throw new RuntimeException(fallo);
        }
        return resultado.get();
    }

    /**
     * Importa una planilla XLS en segundo plano e informa el resultado a alFinalizar.
     */
    private boolean iniciarImportacionPlanillaXlsAsincrona(File archivoXls, Consumer<Boolean> alFinalizar) {
        // An invalid file is reported to alFinalizar synchronously, before any monitor update and
        // without creating a worker.
        if (archivoXls == null || !archivoXls.exists() || !archivoXls.isFile()) {
            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }
            return false;
        }

        actualizarMonitorImportacion(archivoXls, "XLS", EstadoMonitorImportacion.PREPARANDO,
                0, 0L, "Preparando lectura XLS en segundo plano.");

        SwingWorker<ResultadoImportacionXlsAsincrona, Void> worker =
                new SwingWorker<ResultadoImportacionXlsAsincrona, Void>() {
                    // Runs off the event thread. The result type holds only flags, a count, text
                    // and the failure, so Swing components are not needed to build it.
                    @Override
                    protected ResultadoImportacionXlsAsincrona doInBackground() {
                        return procesarPlanillaXlsEnSegundoPlano(archivoXls);
                    }

                    // SwingWorker runs done() on the event thread after doInBackground ends, so
                    // the monitor, labels and dialogs may be updated from here.
                    @Override
                    protected void done() {
                        // Stays false unless the success branch is reached, so alFinalizar gets
                        // false for null results, cancellations and errors alike.
                        boolean ok = false;
                        try {
                            ResultadoImportacionXlsAsincrona resultado = get();
                            // The checks run in this order: null, then cancelado, then exitoso. A
                            // result flagged both cancelled and successful is reported as
                            // cancelled.
                            if (resultado == null) {
                                marcarErrorMonitorImportacion(archivoXls, "XLS",
                                        "La importación XLS no devolvió resultado.");
                                mostrarEstado("No se pudo importar la planilla XLS.", Color.RED);
                            } else if (resultado.cancelado) {
                                actualizarMonitorImportacion(archivoXls, "XLS",
                                        EstadoMonitorImportacion.CANCELADO, 0, 0L,
                                        resultado.mensaje.isEmpty()
                                                ? "Importación cancelada por el operador."
                                                : resultado.mensaje);
                                mostrarEstado("Importación XLS cancelada.", Color.RED);
                            } else if (resultado.exitoso) {
                                ok = true;
                                completarMonitorImportacion(archivoXls, "XLS",
                                        resultado.cantidadEventos,
                                        resultado.mensaje.isEmpty()
                                                ? "Planilla XLS importada correctamente."
                                                : resultado.mensaje);
                                lblEstado.setText("Archivo \"" + archivoXls.getName() + "\" importado correctamente.");
                                lblEstado.setForeground(Color.BLUE);
                                mostrarEstado("Planilla XLS importada: " + resultado.cantidadEventos
                                        + " registro(s)"
                                        + (resultado.resumenAsociacion.isEmpty()
                                        ? "." : ", " + resultado.resumenAsociacion + "."),
                                        Color.BLUE);
                            } else {
                                Throwable error = resultado.error;
                                String detalle = resultado.mensaje;
                                // The error's message is used only when mensaje is null or blank.
                                // If both are missing, the dialog shows a generic text.
                                if ((detalle == null || detalle.trim().isEmpty()) && error != null) {
                                    detalle = error.getMessage();
                                }
                                marcarErrorMonitorImportacion(archivoXls, "XLS", detalle);
                                Logger.getLogger(Pantalla_Principal.class.getName())
                                        .log(Level.SEVERE, "No se pudo importar la planilla XLS.", error);
                                mostrarMensajeConScroll(
                                        "BELDELOR - Error de importación XLS",
                                        "No se pudo importar la planilla.\n\nDetalle: "
                                                + (detalle == null ? "Error no especificado." : detalle),
                                        JOptionPane.ERROR_MESSAGE,
                                        "BELDELOR_Error_Importacion_XLS.txt");
                                mostrarEstado("Error al importar planilla XLS.", Color.RED);
                            }
                        } catch (Exception ex) {
                            // get() wraps anything thrown by doInBackground in an
                            // ExecutionException, so the cause is unwrapped for the message and
                            // the log. An exception without a cause is reported as is.
                            Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                            marcarErrorMonitorImportacion(archivoXls, "XLS", causa.getMessage());
                            Logger.getLogger(Pantalla_Principal.class.getName())
                                    .log(Level.SEVERE, "No se pudo finalizar la importación XLS.", causa);
                            mostrarMensajeConScroll(
                                    "BELDELOR - Error de importación XLS",
                                    "No se pudo finalizar la importación.\n\nDetalle: " + causa.getMessage(),
                                    JOptionPane.ERROR_MESSAGE,
                                    "BELDELOR_Error_Importacion_XLS.txt");
                        } finally {
                            // The finally block restarts t and calls alFinalizar on every outcome,
                            // including a null result, a cancellation and an exception from get().
                            t.start();
                            if (alFinalizar != null) {
                                alFinalizar.accept(ok);
                            }
                        }
                    }
                };
        // Returning true only means the worker was started. The actual outcome arrives later
        // through alFinalizar.
        worker.execute();
        return true;
    }

}
