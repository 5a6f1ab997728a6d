package BELDELOR;
import Controladores.ControladorTabsAbonados;

import Renvatix.ConfiguracionExportacionKMZ;
import Renvatix.ContextoRepresentacionKMZ;
import Renvatix.ExportadorKMZ;
import Renvatix.ExportadorXLSX;
import Renvatix.ResultadoExportacionKMZ;
import Renvatix.ResultadoExportacionXLSX;
import Herramientas.AjustesManager;
import Modelo.ContextoEventoKMZ;
import Modelo.DatosLibroBeldelorXLSXStreaming;
import Modelo.EstadoExportacionForense;
import Modelo.EventoCelda;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;
import Servicios.ResultadoValidacionExportacion;
import Servicios.ServicioModoForense;
import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Esta clase representa la interfaz principal del sistema BELDELOR.
 *
 * Desde esta ventana se coordinan, entre otras operaciones,
 * las exportaciones de resultados en XLSX y KMZ con su trazabilidad forense.
 */
public class Pantalla_Principal extends JFrame {

    /**
     * Controla el modo forense de la sesión actual.
     *
     * Antes de exportar KMZ con una sesión forense activa se usa
     * para validar que la configuración no haya cambiado.
     */
    private ServicioModoForense servicioModoForense;

                /**
     * Administrador de las pestañas dinámicas de abonados.
     */
    private ControladorTabsAbonados controladorTabsAbonados;

    /**
     * Created on the first KMZ export and reused afterwards.
     */
    private ExportadorKMZ exportadorKMZ;

    /**
     * Created on the first XLSX export and reused afterwards.
     */
    private ExportadorXLSX exportadorXLSX;

    /**
     * Datos del libro XLSX preparados junto con su nombre sugerido,
     * la descripción del alcance y el origen de la exportación.
     */
    private static final class PreparacionExportacionXLSXTabla {

        /**
         * Everything one XLSX export of the current view needs, kept together so that the name,
         * scope and origin match the data.
         */
        private final DatosLibroBeldelorXLSXStreaming datos;
        private final String nombreSugerido;
        private final String descripcionAlcance;
        private final String origenExportacion;

        private PreparacionExportacionXLSXTabla(
                DatosLibroBeldelorXLSXStreaming datos,
                String nombreSugerido,
                String descripcionAlcance,
                String origenExportacion
        ) {
            this.datos = datos;
            this.nombreSugerido = nombreSugerido;
            this.descripcionAlcance = descripcionAlcance;
            this.origenExportacion = origenExportacion;
        }

    }

    /**
     * Decisión del operador tras la validación previa de una exportación KMZ.
     */
    private static final class DecisionValidacionKMZ {

        /**
         * When false, the operator rejected the export after the previous validation.
         */
        private final boolean continuar;
        /**
         * May be null, so readers must check it before using its observations.
         */
        private final ResultadoValidacionExportacion validacion;

        private DecisionValidacionKMZ(
                boolean continuar,
                ResultadoValidacionExportacion validacion
        ) {
            this.continuar = continuar;
            this.validacion = validacion;
        }

    }

    private JTable PlanillaPPal;
    
    /**
     * Calcula el SHA-256 en hexadecimal del texto en UTF-8 (null se trata como vacío).
     */
    private String calcularSha256Texto(
            String texto
    ) {
        try {
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
            // 64-character string. SHA-256 is a required algorithm on every Java platform, so the
            // catch below is not expected to run.
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            byte[] hash = md.digest(
                    (texto == null
                            ? ""
                            : texto)
                            .getBytes(StandardCharsets.UTF_8)
            );

            StringBuilder sb = new StringBuilder(
                    hash.length * 2
            );

            for (byte b : hash) {
                sb.append(
                        String.format(
                                "%02x",
                                b & 0xff
                        )
                );
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(
                    "SHA-256 no está disponible en el entorno Java.",
                    ex
            );
        }
    }

    /**
     * Limpia un valor individual antes de usarlo en una traza.
     *
     * Recorta espacios, reemplaza el punto y coma por coma y los saltos de línea por espacios.
     */
    private String valorSeguroTraza(
            String valor
    ) {
        // Trimming happens before the replacements, so line breaks at the ends are removed rather
        // than turned into spaces. For example, "  id;7\r\n" becomes "id,7". Semicolons are
        // replaced because trace details use "; " as their field separator.
        String limpio = valor == null
                ? ""
                : valor.trim();

        return limpio
                .replace(';', ',')
                .replace('\n', ' ')
                .replace('\r', ' ');
    }
    
    /**
     * Exporta una colección de eventos a KMZ mostrando la línea de azimut.
     */
    private boolean exportarEventosAKMZ(
            List<EventoCelda> eventos,
            File archivoDestino,
            ConfiguracionExportacionKMZ configuracion,
            String tituloDialogo,
            String mensajeExito,
            String mensajeError,
            String estadoExito,
            String estadoError,
            String origenExportacion
    ) {
        // Defaults to drawing the azimut line.
        return exportarEventosAKMZ(
                eventos,
                archivoDestino,
                configuracion,
                tituloDialogo,
                mensajeExito,
                mensajeError,
                estadoExito,
                estadoError,
                origenExportacion,
                true
        );
    }
    
        /**
     * Contextualiza los eventos por abonado y los exporta a KMZ.
     */
    private boolean exportarEventosAKMZ(
            List<EventoCelda> eventos,
            File archivoDestino,
            ConfiguracionExportacionKMZ configuracion,
            String tituloDialogo,
            String mensajeExito,
            String mensajeError,
            String estadoExito,
            String estadoError,
            String origenExportacion,
            boolean mostrarLineaAzimut
    ) {
        // When no configuration is given, the default one is named after the destination file.
        ConfiguracionExportacionKMZ config = configuracion == null
                ? ConfiguracionExportacionKMZ.crearPorDefecto(
                obtenerNombreDocumentoKMZ(
                        archivoDestino
                )
        )
                : configuracion;

        // Contextualization uses the already resolved configuration, so the overload below
        // receives a non-null one.
        List<ContextoEventoKMZ> contextos
                = obtenerServicioExportacionKMZAbonados()
                        .contextualizar(
                                eventos,
                                config
                        );

        // Results are always shown on this path.
        return exportarContextosAKMZ(
                contextos,
                archivoDestino,
                config,
                tituloDialogo,
                origenExportacion,
                true,
                mostrarLineaAzimut
        );
    }
    
    /**
     * Exporta contextos a KMZ mostrando la línea de azimut.
     */
    private boolean exportarContextosAKMZ(
            List<ContextoEventoKMZ> contextos,
            File archivoDestino,
            ConfiguracionExportacionKMZ configuracion,
            String tituloDialogo,
            String origenExportacion,
            boolean mostrarResultado
    ) {
        // Defaults to drawing the azimut line.
        return exportarContextosAKMZ(
                contextos,
                archivoDestino,
                configuracion,
                tituloDialogo,
                origenExportacion,
                mostrarResultado,
                true
        );
    }
    
        /**
     * Valida, exporta y registra forensemente un KMZ a partir de contextos.
     *
     * Los diálogos se muestran en el EDT y se espera su resultado.
     */
    private boolean exportarContextosAKMZ(
            List<ContextoEventoKMZ> contextos,
            File archivoDestino,
            ConfiguracionExportacionKMZ configuracion,
            String tituloDialogo,
            String origenExportacion,
            boolean mostrarResultado,
            boolean mostrarLineaAzimut
    ) {
        // The azimut flag is set before the try so that the finally block clears it on every exit,
        // including the early returns for empty contexts and a missing destination.
        ContextoRepresentacionKMZ.establecerMostrarLineaAzimut(
                mostrarLineaAzimut
        );
        
        PreparacionExportacionForense preparacionForense = null;

        ResultadoExportacionKMZ resultado = null;

        try {
            if (exportadorKMZ == null) {
                exportadorKMZ = new ExportadorKMZ();
            }

            String tituloFinal = tituloDialogo == null || tituloDialogo.trim().isEmpty()
                    ? "BELDELOR - Exportar KMZ"
                    : tituloDialogo.trim();

            // Empty input returns false without any forensic record. The warning is shown only
            // when mostrarResultado is set.
            if (contextos == null || contextos.isEmpty()) {
                if (mostrarResultado) {
                    ejecutarEnEdtYEsperarResultado(() -> {
                        JOptionPane.showMessageDialog(
                                this,
                                "No hay registros válidos para exportar.",
                                tituloFinal,
                                JOptionPane.WARNING_MESSAGE
                        );

                        return null;
                    });
                }

                return false;
            }

            if (archivoDestino == null) {
                // Cancellation before choosing a destination is still registered, with no
                // destination and no validation.
                registrarCancelacionExportacionForense(
                        "EXPORTACION_KMZ",
                        "KMZ",
                        origenExportacion,
                        null,
                        contextos.size(),
                        null,
                        "La exportación fue cancelada antes de seleccionar destino."
                );

                return false;
            }

            // Resolves the configuration again for callers that reach this overload directly with
            // null. From the event path it is never null here.
            ConfiguracionExportacionKMZ config = configuracion == null
                    ? ConfiguracionExportacionKMZ.crearPorDefecto(
                            obtenerNombreDocumentoKMZ(archivoDestino)
                    )
                    : configuracion;

            // Any exception here reaches the catch while preparacionForense is still null, so no
            // forensic failure is recorded for it; only the log and the error dialog report it.
            if (haySesionForenseActivaParaExportacion()) {
                servicioModoForense.validarConfiguracionForenseInmutable(
                        AjustesManager.cargar()
                );
            }

            List<EventoCelda> eventosValidacion
                    = extraerEventosUnicosContextos(contextos);

            // Validation and confirmation run on the EDT, and this thread blocks until the
            // operator decides.
            DecisionValidacionKMZ decision
                    = ejecutarEnEdtYEsperarResultado(() -> validarYConfirmarExportacionKMZ(
                    eventosValidacion,
                    archivoDestino,
                    tituloFinal
            ));

            // Preparation happens after the operator's decision so the validation result goes into
            // the record. A cancellation at this point is therefore registered against a prepared
            // export, while a missing destination goes through
            // registrarCancelacionExportacionForense with no preparation.
            preparacionForense = obtenerServicioTrazabilidadExportacionForense()
                    .prepararExportacion(
                            "EXPORTACION_KMZ",
                            "KMZ",
                            origenExportacion,
                            archivoDestino,
                            contextos.size(),
                            decision.validacion,
                            construirDetalleAlcanceForenseContextos(
                                    contextos,
                                    origenExportacion
                            ) + "; linea_azimut="
                            + (mostrarLineaAzimut ? "SI" : "NO")
                    );

            // A rejection after validation is stored as CANCELADA with the validation
            // observations. No file is generated.
            if (!decision.continuar) {
                ResultadoExportacionForense cancelada
                        = new ResultadoExportacionForense();

                cancelada.setEstado(
                        EstadoExportacionForense.CANCELADA
                );

                cancelada.setMensaje(
                        "El operador canceló la exportación después de revisar la validación previa."
                );

                cancelada.setObservaciones(
                        decision.validacion == null
                                ? ""
                                : decision.validacion.getDetalleObservaciones()
                );

                obtenerServicioTrazabilidadExportacionForense()
                        .registrarResultado(
                                preparacionForense,
                                cancelada
                        );

                return false;
            }

            resultado = exportadorKMZ.exportarContextual(
                    contextos,
                    archivoDestino,
                    config
            );

            ResultadoExportacionForense resultadoForense
                    = crearResultadoForenseKMZ(
                            resultado,
                            config
                    );

            RegistroExportacionForense registroForense
                    = obtenerServicioTrazabilidadExportacionForense()
                            .registrarResultado(
                                    preparacionForense,
                                    resultadoForense
                            );

            // With an active forensic session, a file whose registration lacks a positive export
            // or operation id is deleted and the export fails. This check runs before the
            // cancelled and success branches, so no untraced file survives on any later path.
            if (preparacionForense != null
                    && preparacionForense.isActiva()
                    && (registroForense == null
                    || registroForense.getIdExportacion() <= 0L
                    || registroForense.getIdOperacion() <= 0L)) {
                eliminarArchivoNoTrazado(
                        resultado == null ? null : resultado.getArchivoGenerado()
                );

                throw new IllegalStateException(
                        "El KMZ fue generado, pero no pudo confirmarse su registro forense. "
                        + "El archivo externo fue eliminado."
                );
            }

            // An exporter-side cancellation is checked only after registrarResultado, so it still
            // leaves a forensic record.
            if (resultado != null && resultado.isCancelado()) {
                if (mostrarResultado) {
                    ejecutarEnEdtYEsperarResultado(() -> {
                        mostrarEstado(
                                "La exportación KMZ fue cancelada.",
                                Color.RED
                        );

                        return null;
                    });
                }

                return false;
            }

            if (resultado == null || !resultado.isExitoso()) {
                if (mostrarResultado) {
                    // A local copy lets the lambda capture the result.
                    ResultadoExportacionKMZ resultadoUi = resultado;

                    ejecutarEnEdtYEsperarResultado(() -> {
                        mostrarMensajeConScroll(
                                tituloFinal,
                                "No se pudo exportar el KMZ.\n\n"
                                + (resultadoUi == null
                                        ? "El exportador no devolvió resultado."
                                        : resultadoUi.construirResumen()),
                                JOptionPane.ERROR_MESSAGE,
                                obtenerNombreSugeridoObservaciones(
                                        "BELDELOR_Error_KMZ",
                                        archivoDestino
                                )
                        );

                        return null;
                    });
                }

                return false;
            }

            if (mostrarResultado) {
                StringBuilder mensaje = new StringBuilder();

                mensaje.append("KMZ exportado correctamente.\n\n")
                        .append("Configuración: ")
                        .append(config.construirResumen())
                        .append("\nLínea de azimut: ")
                        .append(mostrarLineaAzimut ? "Sí" : "No")
                        .append("\n\n")
                        .append(resultado.construirResumen());

                if (registroForense != null) {
                    mensaje.append("\nRegistro forense de exportación: ")
                            .append(registroForense.getIdExportacion())
                            .append("\nSHA-256 del archivo: ")
                            .append(registroForense.getHashArchivoSha256())
                            .append("\nCopia controlada: ")
                            .append(registroForense.getRutaCopiaControlada());
                }

                // Message, icon type and file are computed before the UI call so the lambda
                // captures only these copies.
                String mensajeUi = mensaje.toString();

                // Any omitted record turns the success dialog into a warning.
                int tipoMensajeUi = resultado.getRegistrosOmitidos() > 0
                        ? JOptionPane.WARNING_MESSAGE
                        : JOptionPane.INFORMATION_MESSAGE;

                File archivoResultadoUi = resultado.getArchivoGenerado();

                ejecutarEnEdtYEsperarResultado(() -> {
                    mostrarMensajeConScroll(
                            tituloFinal,
                            mensajeUi,
                            tipoMensajeUi,
                            obtenerNombreSugeridoObservaciones(
                                    "BELDELOR_Observaciones_KMZ",
                                    archivoResultadoUi
                            )
                    );

                    return null;
                });
            }

            // Reached only with a non-null, successful result, so the audit counts the records
            // actually exported.
            registrarAuditoria(
                    "EXPORTACION",
                    "EXPORTAR_KMZ",
                    "Archivo KMZ generado: "
                    + resultado.getArchivoGenerado().getAbsolutePath()
                    + "; " + config.construirResumenTrazable()
                    + "; linea_azimut="
                    + (mostrarLineaAzimut ? "SI" : "NO"),
                    resultado.getRegistrosExportados()
            );

            return true;

        } catch (Exception ex) {
            // A failure is recorded only when the exporter never returned a result. Once a result
            // exists, registrarResultado has already run, including for the IllegalStateException
            // thrown after deleting an untraced file, so no second record is written.
            if (preparacionForense != null
                    && preparacionForense.isActiva()
                    && resultado == null) {
                try {
                    obtenerServicioTrazabilidadExportacionForense()
                            .registrarFallo(
                                    preparacionForense,
                                    "Excepción durante la generación del KMZ.",
                                    ex.getMessage()
                            );
                } catch (Exception registroEx) {
                    // A failure while recording the failure is attached to the original exception
                    // rather than replacing it, so the log below shows both.
                    ex.addSuppressed(registroEx);
                }
            }

            Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(Level.SEVERE, null, ex);

            if (mostrarResultado) {
                // Captured outside the lambda. Note that the error title here is not trimmed,
                // unlike tituloFinal.
                String detalleError = ex.getMessage();
                String tituloError = tituloDialogo == null || tituloDialogo.trim().isEmpty()
                        ? "BELDELOR - Error"
                        : tituloDialogo;

                // A failure showing the error dialog is only logged as a warning, so the method
                // still returns false instead of throwing.
                try {
                    ejecutarEnEdtYEsperarResultado(() -> {
                        JOptionPane.showMessageDialog(
                                this,
                                "No se pudo exportar el KMZ.\n\nDetalle: "
                                + detalleError,
                                tituloError,
                                JOptionPane.ERROR_MESSAGE
                        );

                        return null;
                    });
                } catch (Exception uiEx) {
                    Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(Level.WARNING, null, uiEx);
                }
            }

            return false;

        } finally {
            // Runs on every path, so the azimut flag never leaks into a later KMZ export.
            ContextoRepresentacionKMZ.limpiar();
        }
    }

    private boolean exportarEventosAXLSX(
            List<EventoCelda> eventos,
            File archivoDestino,
            String[] encabezados,
            String nombreHoja,
            String tituloDialogo,
            String mensajeExito,
            String mensajeError,
            String estadoExito,
            String estadoError) {
        // The export origin is derived from the dialog title when the caller does not give one.
        return exportarEventosAXLSX(
                eventos,
                archivoDestino,
                encabezados,
                nombreHoja,
                tituloDialogo,
                mensajeExito,
                mensajeError,
                estadoExito,
                estadoError,
                inferirOrigenExportacion(tituloDialogo)
        );
    }

    private boolean exportarEventosAXLSX(
            List<EventoCelda> eventos,
            File archivoDestino,
            String[] encabezados,
            String nombreHoja,
            String tituloDialogo,
            String mensajeExito,
            String mensajeError,
            String estadoExito,
            String estadoError,
            String origenExportacion) {

        PreparacionExportacionForense preparacionForense = null;

        ResultadoExportacionXLSX resultado = null;

        try {
            if (exportadorXLSX == null) {
                exportadorXLSX = new ExportadorXLSX();
            }

            String tituloFinal = tituloDialogo == null || tituloDialogo.trim().isEmpty()
                    ? "BELDELOR - Exportar XLSX"
                    : tituloDialogo.trim();

            // Unlike the KMZ path, dialogs and status in this method are shown directly on the
            // calling thread. An empty list leaves no forensic record.
            if (eventos == null || eventos.isEmpty()) {
                JOptionPane.showMessageDialog(
                        this,
                        "No hay registros válidos para exportar.",
                        tituloFinal,
                        JOptionPane.WARNING_MESSAGE
                );

                mostrarEstado(
                        estadoError == null || estadoError.trim().isEmpty()
                                ? "No hay registros para exportar."
                                : estadoError,
                        Color.RED
                );

                return false;
            }

            // The cancellation is registered with the event count, then shown in red in the status
            // bar.
            if (archivoDestino == null) {
                registrarCancelacionExportacionForense(
                        "EXPORTACION_XLSX",
                        "XLSX",
                        origenExportacion,
                        null,
                        eventos.size(),
                        null,
                        "La exportación fue cancelada antes de seleccionar destino."
                );

                mostrarEstado(
                        "La exportación XLSX fue cancelada.",
                        Color.RED
                );

                return false;
            }

            // XLSX has no previous validation step, so the preparation carries null validation,
            // and the scope counts every received event.
            preparacionForense = obtenerServicioTrazabilidadExportacionForense()
                    .prepararExportacion(
                            "EXPORTACION_XLSX",
                            "XLSX",
                            origenExportacion,
                            archivoDestino,
                            eventos.size(),
                            null,
                            construirDetalleAlcanceForenseEventos(
                                    eventos,
                                    origenExportacion,
                                    nombreHoja,
                                    eventos.size()
                            )
                    );

            resultado = exportadorXLSX.exportarPlanillaBeldelor(
                    eventos,
                    archivoDestino,
                    encabezados,
                    nombreHoja
            );

            ResultadoExportacionForense resultadoForense
                    = crearResultadoForenseXLSX(resultado);

            RegistroExportacionForense registroForense
                    = obtenerServicioTrazabilidadExportacionForense()
                            .registrarResultado(
                                    preparacionForense,
                                    resultadoForense
                            );

            // Same rule as for KMZ: with an active session, a file without confirmed forensic ids
            // is deleted before failing.
            if (preparacionForense != null
                    && preparacionForense.isActiva()
                    && (registroForense == null
                    || registroForense.getIdExportacion() <= 0L
                    || registroForense.getIdOperacion() <= 0L)) {
                eliminarArchivoNoTrazado(
                        resultado == null ? null : resultado.getArchivoGenerado()
                );

                throw new IllegalStateException(
                        "El XLSX fue generado, pero no pudo confirmarse su registro forense. "
                        + "El archivo externo fue eliminado."
                );
            }

            // The null check comes after forensic registration, so a missing result is first
            // passed to crearResultadoForenseXLSX and registrarResultado.
            if (resultado == null) {
                throw new IllegalStateException("El exportador XLSX no devolvió resultado.");
            }

            if (resultado.isExitoso()) {
                StringBuilder mensajeCompleto = new StringBuilder();

                mensajeCompleto.append(
                        mensajeExito == null || mensajeExito.trim().isEmpty()
                                ? "XLSX exportado correctamente."
                                : mensajeExito
                );

                mensajeCompleto.append("\n\n")
                        .append(resultado.construirResumen());

                // Forensic details are added only when a registration was returned, which is
                // possible without an active session.
                if (registroForense != null) {
                    mensajeCompleto.append("\nRegistro forense de exportación: ")
                            .append(registroForense.getIdExportacion())
                            .append("\nSHA-256 del archivo: ")
                            .append(registroForense.getHashArchivoSha256())
                            .append("\nCopia controlada: ")
                            .append(registroForense.getRutaCopiaControlada());
                }

                // A single omitted row turns the dialog into a warning.
                mostrarMensajeConScroll(
                        tituloFinal,
                        mensajeCompleto.toString(),
                        resultado.getRegistrosOmitidos() > 0
                                ? JOptionPane.WARNING_MESSAGE
                                : JOptionPane.INFORMATION_MESSAGE,
                        obtenerNombreSugeridoObservaciones(
                                "BELDELOR_Observaciones_XLSX",
                                resultado.getArchivoGenerado()
                        )
                );

                mostrarEstado(
                        estadoExito == null || estadoExito.trim().isEmpty()
                                ? "XLSX exportado correctamente."
                                : estadoExito,
                        Color.BLUE
                );

                // The audit tolerates a result without a generated file.
                registrarAuditoria(
                        "EXPORTACION",
                        "EXPORTAR_XLSX",
                        "Archivo XLSX generado: "
                        + (resultado.getArchivoGenerado() == null
                                ? "No informado"
                                : resultado.getArchivoGenerado().getAbsolutePath()),
                        resultado.getRegistrosExportados()
                );

                return true;
            }

            // On a failed result, the error observations are named after the requested
            // destination, not the generated file.
            mostrarMensajeConScroll(
                    tituloFinal,
                    (mensajeError == null || mensajeError.trim().isEmpty()
                            ? "No se pudo exportar el XLSX."
                            : mensajeError)
                    + "\n\n"
                    + resultado.construirResumen(),
                    JOptionPane.ERROR_MESSAGE,
                    obtenerNombreSugeridoObservaciones(
                            "BELDELOR_Error_XLSX",
                            archivoDestino
                    )
            );

            mostrarEstado(
                    estadoError == null || estadoError.trim().isEmpty()
                            ? "No se pudo exportar el XLSX."
                            : estadoError,
                    Color.RED
            );

            return false;

        } catch (Exception ex) {
            // As in the KMZ path, a failure is recorded only when the exporter returned nothing.
            if (preparacionForense != null
                    && preparacionForense.isActiva()
                    && resultado == null) {
                try {
                    obtenerServicioTrazabilidadExportacionForense()
                            .registrarFallo(
                                    preparacionForense,
                                    "Excepción durante la generación del XLSX.",
                                    ex.getMessage()
                            );
                } catch (Exception registroEx) {
                    ex.addSuppressed(registroEx);
                }
            }

            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);

            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo exportar el XLSX.\n\nDetalle: " + ex.getMessage(),
                    tituloDialogo == null || tituloDialogo.trim().isEmpty() ? "BELDELOR - Error" : tituloDialogo,
                    JOptionPane.ERROR_MESSAGE
            );

            mostrarEstado(
                    estadoError == null || estadoError.trim().isEmpty()
                            ? "No se pudo exportar el XLSX."
                            : estadoError,
                    Color.RED
            );

            return false;
        }
    }

    /**
     * Identifica qué subconjunto de la vista se exportará a XLSX.
     */
    private enum AlcanceExportacionXLSXTabla {
        /**
         * The order must match the option indexes of the scope dialog, which are mapped by
         * position.
         */
        FILAS_SELECCIONADAS,
        DESDE_FILA_ACTIVA,
        PESTANA_COMPLETA,
        LIBRO_COMPLETO
    }

    /**
     * Solicita al usuario el alcance de la exportación XLSX desde la vista actual.
     *
     * Devuelve null si el usuario cancela o cierra el diálogo.
     */
    private AlcanceExportacionXLSXTabla solicitarAlcanceExportacionXLSXTabla() {
        // Without a tab controller, the main table and the "General" view are used.
        JTable tabla = controladorTabsAbonados == null
                ? PlanillaPPal
                : controladorTabsAbonados.obtenerTablaSeleccionada();

        String vista = controladorTabsAbonados == null
                ? "General"
                : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();

        // With no table, the count shown is zero.
        int seleccionadas = tabla == null ? 0 : tabla.getSelectedRowCount();

        String[] opciones = {
            "FILAS SELECCIONADAS",
            "DESDE FILA ACTIVA",
            "PESTAÑA COMPLETA",
            "LIBRO COMPLETO",
            "CANCELAR"
        };

        // The dialog returns the index of the chosen option, or -1 when it is closed.
        int opcion = JOptionPane.showOptionDialog(
                this,
                "Vista activa: " + vista
                + "\nFilas seleccionadas: " + seleccionadas
                + "\n" + describirFilaActivaParaExportacion(tabla)
                + "\n\nFILAS SELECCIONADAS exporta exactamente las filas marcadas."
                + "\nDESDE FILA ACTIVA exporta desde la última fila seleccionada hasta el final visible."
                + "\nPESTAÑA COMPLETA exporta toda la vista activa."
                + "\nLIBRO COMPLETO exporta General, abonados y SIN ASIGNAR con sus relaciones."
                + "\n\nLos subconjuntos de una pestaña de abonado conservan solo el contexto de ese abonado.",
                "BELDELOR - Alcance de exportación XLSX",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                icono("/Imágenes/ANTENA.png", 40, 40),
                opciones,
                opciones[0]
        );

        // Index 4 (CANCELAR) and -1 (closed) both fall to default and return null.
        switch (opcion) {
            case 0:
                return AlcanceExportacionXLSXTabla.FILAS_SELECCIONADAS;
            case 1:
                return AlcanceExportacionXLSXTabla.DESDE_FILA_ACTIVA;
            case 2:
                return AlcanceExportacionXLSXTabla.PESTANA_COMPLETA;
            case 3:
                return AlcanceExportacionXLSXTabla.LIBRO_COMPLETO;
            default:
                return null;
        }
    }

}
