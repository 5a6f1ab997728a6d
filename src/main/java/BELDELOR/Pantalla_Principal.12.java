package BELDELOR;
import Mibelio.ImportadorXLSX;
import Mibelio.InspectorLibroBeldelorXLSXStreaming;
import Modelo.ConfiguracionFuenteForense;
import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.ModeloTablaEventosBeldelorPaginado;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Modelo.ResultadoImportacionMasivaXLSX;
import Servicios.ServicioImportacionLibroBeldelorXLSXStreaming;
import Servicios.ServicioProcedenciaLibroGeneralForense;
import Servicios.ServicioTrazabilidadImportacionForense;
import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;

public class Pantalla_Principal extends JFrame {

    /**
     * Batch import context. When it is active, the running worker's cancel action is registered on
     * it, and that action is cleared when the worker ends.
     */
    private ContextoLoteImportacion contextoLoteImportacionActivo;

    /**
     * Mutable holder for the cause data sent to the forensic result. "NO_APLICA" and empty strings
     * are the values used when no forensic session applies.
     */
    private static final class ValidacionCausaImportacionUI {
        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }

    private JButton btnImportarPlanillaBeldelor;

    /**
     * Inspects a large BELDELOR ledger, asks the operator for the incorporation mode,
     * runs the streaming import in a background worker and reports the outcome to the
     * UI, the import monitor and the audit log. Returns true when the worker was started.
     */
    private boolean iniciarImportacionLibroBeldelorMasivo(final File archivoXLSX,
                                                         final Consumer<Boolean> alFinalizar) {
        // A null path or a non-regular file fails immediately. The monitor is not touched and the
        // callback receives false.
        if (archivoXLSX == null || !archivoXLSX.isFile()) {
            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }
            return false;
        }

        actualizarMonitorImportacion(
                archivoXLSX,
                "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                EstadoMonitorImportacion.PREPARANDO,
                0,
                0,
                "Inspeccionando la estructura del Libro BELDELOR de gran volumen.");

        final InspectorLibroBeldelorXLSXStreaming.Resumen resumen;
        try {
            // Inspection runs synchronously on the calling thread before any worker exists. Any
            // failure shows a dialog, marks the monitor and returns false.
            resumen = importadorXLSX.inspeccionarLibroStreaming(archivoXLSX);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo inspeccionar el libro de gran volumen.\n\nDetalle: " + ex.getMessage(),
                    "BELDELOR - Importación XLSX",
                    JOptionPane.ERROR_MESSAGE);

            marcarErrorMonitorImportacion(
                    archivoXLSX,
                    "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                    ex.getMessage());

            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }

            return false;
        }

        if (!resumen.isLibroBeldelor()) {
            JOptionPane.showMessageDialog(
                    this,
                    "El archivo requiere procesamiento de gran volumen, pero no contiene la "
                            + "estructura interna de un Libro BELDELOR.\n\n"
                            + "Utilice el Importador Asistido Universal para una fuente externa.",
                    "BELDELOR - Importación XLSX",
                    JOptionPane.WARNING_MESSAGE);

            marcarErrorMonitorImportacion(
                    archivoXLSX,
                    "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                    "La estructura no corresponde a un Libro BELDELOR.");

            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }

            return false;
        }

        String detalleCantidad = "Registros físicos detectados en GENERAL: " + resumen.getRegistrosFisicosGeneral();

        // The mismatch warning is shown only when TOTAL_EVENTOS declares a positive count. A zero
        // declaration is treated as no metadata, not as a mismatch.
        if (!resumen.metadatoCantidadCoincide() && resumen.getTotalEventosDeclarados() > 0L) {
            detalleCantidad = detalleCantidad
                    + "\nAdvertencia: el metadato TOTAL_EVENTOS declara "
                    + resumen.getTotalEventosDeclarados()
                    + ", pero la hoja contiene " + resumen.getRegistrosFisicosGeneral() + ".";
        }

        String detalleEstructura = resumen.isIncluyePestanas()
                ? "Estructura: LIBRO COMPLETO (GENERAL + abonados + relaciones)\n"
                + "Abonados declarados: " + resumen.getTotalAbonadosDeclarados() + "\n"
                : "Estructura: SOLO GENERAL\n";

        String modoIncorporacion = resolverModoIncorporacionImportacion(
                "LIBRO BELDELOR - MODO DE GRAN VOLUMEN\n\n"
                        + "Archivo: " + archivoXLSX.getName() + "\n"
                        + "Versión del libro: "
                        + (resumen.getVersion().isEmpty() ? "sin metadatos" : resumen.getVersion()) + "\n"
                        + detalleCantidad + "\n"
                        + detalleEstructura
                        + "Tamaño XML interno de GENERAL: "
                        + (resumen.getTamanoXmlGeneral() / (1024L * 1024L)) + " MB\n\n"
                        + "BELDELOR lo leerá de forma secuencial y lo incorporará directamente a la "
                        + "Base de Datos sin cargar el libro completo en memoria.");

        // A null mode means the operator dismissed the choice. The monitor entry is cancelled
        // rather than marked as an error.
        if (modoIncorporacion == null) {
            EntradaMonitorImportacion entrada = obtenerEntradaMonitorImportacion(
                    archivoXLSX,
                    "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N");
            if (entrada != null) {
                entrada.cancelar("Importación cancelada por el operador.");
            }
            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }
            return false;
        }

        // Only the exact value "REEMPLAZAR" replaces existing data. Every other mode incorporates
        // without replacing.
        final boolean reemplazar = "REEMPLAZAR".equals(modoIncorporacion);
        // Set before the worker starts and cleared only in done() or in the failed-start handler
        // below.
        importacionLibroMasivoEnCurso = true;
        // Disabled so a second import cannot start while this one runs. done() re-enables it
        // first, before inspecting the result.
        btnImportarPlanillaBeldelor.setEnabled(false);
        mostrarEstado("Preparando importación XLSX de gran volumen...", Color.BLUE);
        actualizarMonitorImportacion(
                archivoXLSX,
                "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                EstadoMonitorImportacion.IMPORTANDO,
                0,
                0,
                "Importación secuencial directa a la Base de Datos.");

        SwingWorker<ResultadoImportacionMasivaXLSX, String> worker =
                new SwingWorker<ResultadoImportacionMasivaXLSX, String>() {

                    private PreparacionImportacionForense preparacion;
                    // Starts with the class defaults. In this flow only validacion can change, and
                    // only when an active forensic preparation exists.
                    private ValidacionCausaImportacionUI validacionCausa =
                            new ValidacionCausaImportacionUI();
                    private boolean registroForenseCompletado;

                    @Override
                    protected ResultadoImportacionMasivaXLSX doInBackground() throws Exception {
                        // The service is created lazily on the worker thread the first time a
                        // large ledger is imported.
                        if (servicioImportacionLibroBeldelorXLSXStreaming == null) {
                            servicioImportacionLibroBeldelorXLSXStreaming =
                                    new ServicioImportacionLibroBeldelorXLSXStreaming();
                        }

                        preparacion = servicioTrazabilidadImportacionForense.prepararArchivo(
                                archivoXLSX, ConfiguracionFuenteForense.planillaEstandar("XLSX"));
                        if (preparacion != null && preparacion.isActiva()) {
                            validacionCausa.validacion = "METADATO_SESION_FORENSE";
                        }
                        // Empty values are passed for the forced cause and provider.
                        String causaForzada = "";
                        String prestatariaForzada = "";

                        ResultadoImportacionMasivaXLSX resultado =
                                servicioImportacionLibroBeldelorXLSXStreaming.importar(
                                        archivoXLSX,
                                        reemplazar,
                                        causaForzada,
                                        prestatariaForzada,
                                        this::isCancelled,
                                        (procesadas, total) -> {
                                            // Percentage is computed in long arithmetic and capped
                                            // at 100; a non-positive total gives 0 instead of
                                            // dividing by zero. For example, 5,000 of 20,000 gives
                                            // 25.
                                            long porcentajeReal = total <= 0L
                                                    ? 0L
                                                    : Math.min(100L, (procesadas * 100L) / total);
                                            // The monitor is held at 99 at most, so it only shows
                                            // completion when done() calls
                                            // completarMonitorImportacion after the forensic
                                            // record and table reload succeed.
                                            int porcentajeMonitor = (int) Math.min(99L, porcentajeReal);
                                            // True once every GENERAL row is read. The importer
                                            // still has relations, aliases and consistency work to
                                            // do, so the message changes rather than reporting
                                            // completion.
                                            boolean generalCompleto = total > 0L
                                                    && procesadas >= total;
                                            actualizarMonitorImportacion(
                                                    archivoXLSX,
                                                    "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                                                    EstadoMonitorImportacion.IMPORTANDO,
                                                    porcentajeMonitor,
                                                    procesadas,
                                                    generalCompleto
                                                            ? "GENERAL leído. Finalizando relaciones, alias, consistencia y recarga de vistas."
                                                            : "Importando "
                                                            + procesadas
                                                            + " de "
                                                            + total
                                                            + " eventos.");

                                            // Throttles status-bar updates to the first row, every
                                            // 10,000th row and the last row. For example, 25,000
                                            // rows publish at 1, 10,000, 20,000 and 25,000. The
                                            // monitor above is still updated on every callback.
                                            if (procesadas == 1L
                                                    || (procesadas % 10_000L) == 0L
                                                    || procesadas == total) {
                                                publish(generalCompleto
                                                        ? "GENERAL leído. Finalizando Libro BELDELOR..."
                                                        : "Importando XLSX: "
                                                        + procesadas
                                                        + " de "
                                                        + total
                                                        + " ("
                                                        + porcentajeReal
                                                        + "%)");
                                            }
                                        });

                        // Provenance and the forensic success entry are written only for a
                        // successful result, on the worker thread. Any exception here reaches
                        // done() through get() and is handled by the generic catch.
                        if (resultado.isExitoso()) {
                            Long idImportacionOperativa =
                                    ServicioProcedenciaLibroGeneralForense.registrarPorRangoNuevo(
                                    preparacion,
                                    archivoXLSX,
                                    "LIBRO_BELDELOR_XLSX_STREAMING",
                                    (int) Math.min(
                                            Integer.MAX_VALUE,
                                            resultado.getRegistrosImportados()));
                            // The provenance id is passed through validation before it is linked
                            // to the forensic success entry.
                            idImportacionOperativa = validarIdImportacionOperativaForense(
                                    preparacion,
                                    idImportacionOperativa);

                            ResultadoImportacionForense resultadoForense =
                                    servicioTrazabilidadImportacionForense.construirResultadoArchivo(
                                            true,
                                            resultado.getMensaje(),
                                            (int) Math.min(
                                                    Integer.MAX_VALUE,
                                                    resultado.getRegistrosImportados()),
                                            modoIncorporacion,
                                            validacionCausa.causaDeclarada,
                                            validacionCausa.validacion,
                                            validacionCausa.motivoExcepcion,
                                            "procesamiento=LIBRO_BELDELOR_7_STREAMING; "
                                                    + "estructura="
                                                    + (resumen.isIncluyePestanas()
                                                    ? "LIBRO_COMPLETO"
                                                    : "SOLO_GENERAL")
                                                    + "; "
                                                    + "filas_fisicas="
                                                    + resumen.getRegistrosFisicosGeneral()
                                                    + "; "
                                                    + "xml_general_bytes="
                                                    + resumen.getTamanoXmlGeneral()
                                                    + "; "
                                                    + "abonados="
                                                    + resultado.getAbonadosProcesados()
                                                    + "; "
                                                    + "relaciones="
                                                    + resultado.getRelacionesCreadas()
                                                    + "; "
                                                    + "aliases="
                                                    + resultado.getAliasesRegistrados()
                                                    + "; "
                                                    + "sin_asignar="
                                                    + resultado.getEventosSinAsignar(),
                                            resultado.getErrores());

                            RegistroOperacionImportacionForense registro =
                                    servicioTrazabilidadImportacionForense.registrarExito(
                                            preparacion,
                                            resultadoForense,
                                            idImportacionOperativa);
                            // Confirmation runs before the flag is set. If it throws, the flag
                            // stays false and done() records a forensic failure for this
                            // preparation.
                            validarRegistroForenseConfirmado(preparacion, registro);
                            registroForenseCompletado = true;
                        }

                        return resultado;
                    }

                    @Override
                    protected void process(List<String> mensajes) {
                        if (mensajes != null && !mensajes.isEmpty()) {
                            // Only the newest of the coalesced messages is shown, because older
                            // progress text is already stale.
                            mostrarEstado(mensajes.get(mensajes.size() - 1), Color.BLUE);
                        }
                    }

                    @Override
                    protected void done() {
                        boolean finalizoCorrectamente = false;

                        try {
                            btnImportarPlanillaBeldelor.setEnabled(true);

                            try {
                                ResultadoImportacionMasivaXLSX resultado = get();

                                // A null result is turned into an exception so it follows the same
                                // failure path as a thrown error.
                                if (resultado == null) {
                                    throw new IllegalStateException("El importador masivo no devolvió resultado.");
                                }

                                // Cooperative cancellation: the importer polled isCancelled and
                                // returned normally with a cancelled result. This branch returns
                                // early, so finalizoCorrectamente stays false.
                                if (resultado.isCancelado()) {
                                    // Skips the failure record when a success was already
                                    // registered, so one operation is never logged as both.
                                    if (!registroForenseCompletado) {
                                        registrarFalloImportacionForenseSeguro(
                                                preparacion,
                                                resultado.getMensaje());
                                    }
                                    mostrarEstado(resultado.getMensaje(), Color.RED);
                                    EntradaMonitorImportacion entrada = obtenerEntradaMonitorImportacion(
                                            archivoXLSX,
                                            "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N");
                                    if (entrada != null) {
                                        entrada.cancelar(resultado.getMensaje());
                                    }
                                    return;
                                }

                                if (resultado.isExitoso()) {
                                    recargarTabla();
                                    actualizarEstadoControlesModoForense();

                                    registrarAuditoria(
                                            "IMPORTACION",
                                            "IMPORTAR_LIBRO_BELDELOR_7_STREAMING",
                                            "Libro XLSX de gran volumen importado: "
                                                    + archivoXLSX.getName()
                                                    + "; modo=" + modoIncorporacion
                                                    + "; registros=" + resultado.getRegistrosImportados(),
                                            (int) Math.min(
                                                    Integer.MAX_VALUE,
                                                    resultado.getRegistrosImportados()));

                                    // Only changes the status text. It reports whether the main
                                    // table is using the paged model after the reload.
                                    boolean paginado = PlanillaPPal != null
                                            && PlanillaPPal.getModel() instanceof ModeloTablaEventosBeldelorPaginado;

                                    mostrarEstado(
                                            "XLSX importado: "
                                                    + resultado.getRegistrosImportados()
                                                    + " evento(s)"
                                                    + (resumen.isIncluyePestanas()
                                                    ? ", " + resultado.getAbonadosProcesados()
                                                    + " abonado(s), " + resultado.getRelacionesCreadas()
                                                    + " relación(es), " + resultado.getEventosSinAsignar()
                                                    + " SIN ASIGNAR"
                                                    : "")
                                                    + "."
                                                    + (paginado
                                                    ? " General utiliza carga paginada por volumen."
                                                    : ""),
                                            Color.BLUE);
                                    // Called only after a successful import, with the mode the
                                    // operator chose.
                                    confirmarReemplazoLoteAplicadoSiCorresponde(modoIncorporacion);

                                    completarMonitorImportacion(
                                            archivoXLSX,
                                            "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                                            resultado.getRegistrosImportados(),
                                            "Libro BELDELOR de gran volumen importado correctamente.");
                                    finalizoCorrectamente = true;
                                } else {
                                    // A failed result records the importer's error detail in the
                                    // forensic log unless a success was already registered.
                                    if (!registroForenseCompletado) {
                                        registrarFalloImportacionForenseSeguro(
                                                preparacion,
                                                resultado.getDetalleErrores());
                                    }
                                    mostrarMensajeConScroll(
                                            "BELDELOR - Importación XLSX",
                                            "No se pudo importar el libro de gran volumen.\n\n"
                                                    + resultado.getDetalleErrores(),
                                            JOptionPane.ERROR_MESSAGE,
                                            "BELDELOR_Error_Importacion_XLSX.txt");
                                    mostrarEstado("No se pudo importar el XLSX de gran volumen.", Color.RED);

                                    marcarErrorMonitorImportacion(
                                            archivoXLSX,
                                            "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                                            resultado.getDetalleErrores());
                                }

                            } catch (CancellationException ex) {
                                // Reached when worker.cancel ran before doInBackground finished,
                                // so get() throws instead of returning a result.
                                EntradaMonitorImportacion entrada = obtenerEntradaMonitorImportacion(
                                        archivoXLSX,
                                        "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N");
                                if (entrada != null) {
                                    entrada.cancelar("Importación cancelada por solicitud del operador.");
                                }
                                mostrarEstado("Importación XLSX de gran volumen cancelada.", Color.RED);

                            } catch (Exception ex) {
                                // get() wraps worker exceptions in ExecutionException. The cause
                                // carries the useful message, and the exception itself is used
                                // when there is no cause.
                                Throwable causa = ex instanceof ExecutionException
                                        && ex.getCause() != null
                                        ? ex.getCause()
                                        : ex;

                                if (!registroForenseCompletado) {
                                    registrarFalloImportacionForenseSeguro(
                                            preparacion,
                                            "Falló la importación masiva: " + causa.getMessage());
                                }
                                Logger.getLogger(Pantalla_Principal.class.getName())
                                        .log(Level.SEVERE,
                                                "Falló la importación XLSX de gran volumen.",
                                                causa);

                                mostrarMensajeConScroll(
                                        "BELDELOR - Error",
                                        "No se pudo completar la importación XLSX de gran volumen.\n\n"
                                                + "Detalle: " + causa.getMessage(),
                                        JOptionPane.ERROR_MESSAGE,
                                        "BELDELOR_Error_Importacion_XLSX.txt");

                                marcarErrorMonitorImportacion(
                                        archivoXLSX,
                                        "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                                        causa.getMessage());
                            }

                        } finally {
                            // Runs on every outcome. It clears the in-progress flag and the batch
                            // cancel hook, schedules the pending map sync, and reports to
                            // alFinalizar exactly once. The report is true only on the success
                            // path.
                            importacionLibroMasivoEnCurso = false;
                            if (contextoLoteImportacionActivo != null) {
                                contextoLoteImportacionActivo.limpiarCanceladorActual();
                            }
                            programarSincronizacionMapaPendienteSiCorresponde();
                            if (alFinalizar != null) {
                                alFinalizar.accept(finalizoCorrectamente);
                            }
                        }
                    }
                };

        try {
            // A cancel hook is registered only inside an active batch. cancel(true) also
            // interrupts the worker, and done() then sees CancellationException.
            if (contextoLoteImportacionActivo != null && contextoLoteImportacionActivo.isActivo()) {
                contextoLoteImportacionActivo.establecerCanceladorActual(
                        () -> worker.cancel(true));
            }
            worker.execute();
            return true;

        } catch (RuntimeException ex) {
            importacionLibroMasivoEnCurso = false;
            btnImportarPlanillaBeldelor.setEnabled(true);
            if (contextoLoteImportacionActivo != null) {
                contextoLoteImportacionActivo.limpiarCanceladorActual();
            }
            programarSincronizacionMapaPendienteSiCorresponde();
            marcarErrorMonitorImportacion(
                    archivoXLSX,
                    "LIBRO BELDELOR \u00b7 IMPORTACI\u00d3N",
                    ex.getMessage());
            if (alFinalizar != null) {
                alFinalizar.accept(false);
            }
            throw ex;
        }
    }

    private ImportadorXLSX importadorXLSX;

    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;

    /**
     * Written on the event thread. It is volatile so reads from other threads see the latest
     * value.
     */
    private volatile boolean importacionLibroMasivoEnCurso = false;

    private ServicioImportacionLibroBeldelorXLSXStreaming servicioImportacionLibroBeldelorXLSXStreaming;

    private JTable PlanillaPPal;
}
