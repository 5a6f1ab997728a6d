/*
 * Builds analytic PDF reports from a computed analysis result and records each one in the report
 * table, the audit log and, when a forensic preparation is active, the forensic export trail. The
 * public generar path writes the PDF to a temporary file beside the target, moves it into place
 * while keeping any earlier file as a backup, hashes the published file, confirms the forensic
 * record, inserts the report row and audits; on failure it keeps or rolls back the file according
 * to whether the report was confirmed. The package-private methods expose those same steps one by
 * one, so a caller building a package can generate into a temporary path and then prepare,
 * persist, audit or revert in its own order. Both paths share construirRegistro, which fills the
 * report record with a random UUID, a timestamp, counts and SHA-256 digests of canonical text
 * forms of the dataset and the configuration.
 */
package Servicios;

import DAO.ReporteAnaliticoDAO;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.ResultadoGeneracionReporteAnalitico;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.EstadoExportacionForense;
import Modelo.EventoCelda;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;
import Modelo.SesionModoForense;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ServicioReporteAnalitico {

    /**
     * Timestamp pattern for the record's date field, with seconds and a 24-hour clock.
     */
    private static final DateTimeFormatter FECHA_REGISTRO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Version text written into every record built by construirRegistro.
     */
    private static final String VERSION_POR_DEFECTO = "7.5.1-R6";

    /**
     * Collaborators are created once per service instance and shared by the generation path and
     * the package step methods.
     */
    private final ServicioEvidenciasCartograficasAnaliticas servicioEvidencias = new ServicioEvidenciasCartograficasAnaliticas();
    private final ServicioHashForense servicioHash = new ServicioHashForense();
    private final ServicioAuditoria servicioAuditoria = new ServicioAuditoria();
    private final ServicioTrazabilidadExportacionForense trazabilidadForense = new ServicioTrazabilidadExportacionForense();
    private final ReporteAnaliticoDAO reporteDAO = new ReporteAnaliticoDAO();
    private final GeneradorReporteAnaliticoPDFMaestro generador = new GeneradorReporteAnaliticoPDFMaestro();

    /**
     * Same as the three-argument form with an empty package UUID, so detalleUuidPaquete adds no
     * package field to any detail or audit text.
     */
    public ResultadoGeneracionReporteAnalitico generar(Path destino,
                                                       ResultadoAnalisisBase resultado) {
        return generar(destino, resultado, "");
    }

    public ResultadoGeneracionReporteAnalitico generar(Path destino,
                                                       ResultadoAnalisisBase resultado,
                                                       String uuidPaqueteAnalitico) {
        // Validation runs before the try block, so its IllegalArgumentException or
        // IllegalStateException reaches the caller directly and nothing on disk has been touched
        // yet.
        validar(destino, resultado);
        // The target is made absolute and given a .pdf suffix if it has none, so padre is never
        // null past this point.
        Path absoluto = normalizarDestino(destino);
        Path padre = absoluto.getParent();
        Path temporal = null;
        Path respaldoAnterior = null;
        boolean destinoPublicado = false;
        PreparacionExportacionForense preparacionForense = null;
        RegistroExportacionForense registroForense = null;
        boolean registroPersistido = false;

        try {
            Files.createDirectories(padre);

            // The temporary file is created in the target's own directory so the later move is a
            // rename within one file system, which is what makes ATOMIC_MOVE possible.
            temporal = Files.createTempFile(padre, ".beldelor-analisis-", ".pdf.tmp");

            List<EvidenciaCartograficaAnalitica> evidencias =
                    servicioEvidencias.listarIncluidasReporte(resultado.getIdAnalisis());
            RegistroReporteAnalitico registro = construirRegistro(absoluto, resultado, evidencias);
            // The forensic preparation is requested before the PDF exists, so a failure in
            // generation can still be reported against it in the catch block.
            preparacionForense = trazabilidadForense.prepararExportacion(
                    "REPORTE_ANALITICO_PDF",
                    "PDF",
                    "MODULO_ANALITICO",
                    absoluto.toFile(),
                    resultado.getResumen().getEventos(),
                    null,
                    construirDetalleForense(resultado, registro, evidencias, uuidPaqueteAnalitico));

            // The generator writes into the temporary file and returns the page count, which is
            // stored before the record is hashed or persisted.
            int paginas = generador.generar(temporal, resultado, evidencias, registro);
            registro.setPaginas(paginas);
            if (Files.exists(absoluto)) {
                // createTempFile only reserves a unique backup name in the same directory; the
                // empty placeholder is then deleted so the existing report can be moved onto that
                // name.
                respaldoAnterior = Files.createTempFile(
                        padre,
                        ".beldelor-reporte-anterior-",
                        ".bak");
                Files.deleteIfExists(respaldoAnterior);
                moverAtomico(absoluto, respaldoAnterior);
            }
            // Setting temporal to null right after the move stops the catch block from deleting a
            // path that no longer exists under that name.
            moverAtomico(temporal, absoluto);
            temporal = null;
            destinoPublicado = true;

            registro.setArchivo(absoluto.toString());
            // The digest is taken from the published file, not from the temporary one, so it
            // matches what stays at the target path.
            registro.setSha256(servicioHash.calcularSha256Archivo(absoluto.toFile()));
            // When there is no preparation, or it is inactive, no forensic result is recorded and
            // the forensic record stays null. Any later failure before the database insert is
            // therefore treated as unconfirmed, and the published file is removed.
            if (preparacionForense != null && preparacionForense.isActiva()) {
                ResultadoExportacionForense resultadoForense = new ResultadoExportacionForense();
                resultadoForense.setEstado(EstadoExportacionForense.GENERADA);
                resultadoForense.setArchivoGenerado(absoluto.toFile());
                resultadoForense.setMensaje("Reporte Analítico PDF generado correctamente.");
                resultadoForense.setCantidadRegistrosExportados(resultado.getResumen().getEventos());
                resultadoForense.setCantidadRegistrosOmitidos(0);
                resultadoForense.setObservaciones(construirObservacionesResultadoForense(
                        resultado, registro, evidencias, uuidPaqueteAnalitico));
                registroForense = trazabilidadForense.registrarResultado(
                        preparacionForense,
                        resultadoForense);
                // A forensic record counts only when both its export id and its operation id are
                // positive; null or zero ids throw here, and the catch block then removes the new
                // file and restores any backup.
                if (registroForense == null
                        || registroForense.getIdExportacion() <= 0L
                        || registroForense.getIdOperacion() <= 0L) {
                    throw new IllegalStateException(
                            "El Reporte Analítico fue generado, pero no pudo confirmarse su registro forense. "
                                    + "El archivo no se conservará como salida válida.");
                }
            }
            // Once this insert succeeds the report is treated as confirmed, so a later failure,
            // such as in the audit call, keeps the file and drops the backup while the exception
            // still propagates.
            reporteDAO.insertar(registro);
            registroPersistido = true;
            // The previous report's backup is discarded only after the database row exists; before
            // that it remains the restore point for the catch block.
            if (respaldoAnterior != null) {
                Files.deleteIfExists(respaldoAnterior);
                respaldoAnterior = null;
            }
            // Audit detail is a semicolon-separated key=value string; the package UUID field
            // appears only when a non-blank package UUID was given.
            String detalleAuditoria = "UUID_REPORTE=" + registro.getUuidReporte()
                    + detalleUuidPaquete(uuidPaqueteAnalitico)
                    + "; ID_ANALISIS=" + registro.getIdAnalisis()
                    + "; ARCHIVO=" + absoluto
                    + "; SHA256=" + registro.getSha256()
                    + "; CAPTURAS_CART=" + registro.getEvidencias()
                    + "; PAGINAS=" + registro.getPaginas()
                    + "; PLANTILLA=ANALITICO-MAESTRO-R18-HF40-6A-2026.09";
            // Forensic ids and the controlled copy's path and hash are added only when a forensic
            // record was produced, that is, when the preparation was active.
            if (registroForense != null) {
                detalleAuditoria += "; ID_EXPORTACION_FORENSE="
                        + registroForense.getIdExportacion()
                        + "; ID_OPERACION_FORENSE="
                        + registroForense.getIdOperacion()
                        + "; COPIA_CONTROLADA="
                        + registroForense.getRutaCopiaControlada()
                        + "; SHA256_COPIA_CONTROLADA="
                        + registroForense.getHashCopiaControladaSha256();
            }
            // The audit entry is tagged with the record's event count, which construirRegistro
            // copied from the analysis summary.
            servicioAuditoria.registrar(
                    "ANALISIS",
                    "GENERAR_REPORTE_PDF",
                    detalleAuditoria,
                    registro.getEventos());

            return new ResultadoGeneracionReporteAnalitico(absoluto, registro);
        } catch (Exception ex) {
            // Deletion failures during cleanup are swallowed so the original exception is the one
            // reported.
            if (temporal != null) {
                try {
                    Files.deleteIfExists(temporal);
                } catch (Exception ignored) {
                }
            }
            // The report counts as confirmed when its database record was inserted, or when the
            // forensic record has positive export and operation ids. When it is confirmed, the
            // published file is kept and the backup is
            // discarded even if a later step such as the database insert or the audit failed. When
            // it is not confirmed, the new file is removed and the previous report is put back.
            boolean forenseConfirmado = registroPersistido
                    || (registroForense != null
                    && registroForense.getIdExportacion() > 0L
                    && registroForense.getIdOperacion() > 0L);
            // An unconfirmed report is removed from the target, but only if this call had already
            // published it; a file that existed before is handled by the backup branch below.
            if (destinoPublicado && !forenseConfirmado) {
                try {
                    Files.deleteIfExists(absoluto);
                } catch (Exception ignored) {
                }
            }
            // Restoring uses REPLACE_EXISTING, so the backup goes back into place even if the
            // delete above failed; if the restore itself fails, the backup file is left where it
            // is.
            if (respaldoAnterior != null && !forenseConfirmado) {
                try {
                    moverAtomico(respaldoAnterior, absoluto);
                    respaldoAnterior = null;
                } catch (Exception ignored) {
                }
            } else if (respaldoAnterior != null) {
                try {
                    Files.deleteIfExists(respaldoAnterior);
                    respaldoAnterior = null;
                } catch (Exception ignored) {
                }
            }
            // A failure is recorded in the forensic trail only for an active preparation whose
            // result was not confirmed, and an error while recording it is attached to the
            // original exception as suppressed.
            if (preparacionForense != null
                    && preparacionForense.isActiva()
                    && !forenseConfirmado) {
                try {
                    trazabilidadForense.registrarFallo(
                            preparacionForense,
                            "No se pudo generar o registrar el Reporte Analítico PDF.",
                            ex.getClass().getSimpleName() + ": " + seguro(ex.getMessage()));
                } catch (Exception registroFalloEx) {
                    ex.addSuppressed(registroFalloEx);
                }
            }
            // Argument and state exceptions, including the unconfirmed-forensic one thrown above,
            // pass through unchanged; every other exception, runtime ones included, is wrapped in
            // an IllegalStateException.
            if (ex instanceof IllegalArgumentException || ex instanceof IllegalStateException) {
                throw (RuntimeException) ex;
            }
            throw new IllegalStateException("No se pudo generar el Reporte Analítico BELDELOR.", ex);
        }
    }

    /**
     * Package variant without a relational network snapshot; it passes null to the generator.
     */
    ResultadoGeneracionReporteAnalitico generarTemporalParaPaquete(Path destinoTemporal,
                                                                    Path destinoFinal,
                                                                    ResultadoAnalisisBase resultado) {
        return generarTemporalParaPaquete(destinoTemporal, destinoFinal, resultado, null);
    }

    /**
     * Writes the PDF to destinoTemporal, but the record's file field holds the normalized final
     * path with a .pdf suffix, so the record already describes where the package will place it. No
     * forensic, database or audit step runs here; the caller drives those through the methods
     * below.
     */
    ResultadoGeneracionReporteAnalitico generarTemporalParaPaquete(Path destinoTemporal,
                                                                    Path destinoFinal,
                                                                    ResultadoAnalisisBase resultado,
                                                                    SnapshotRedRelacionalReporte redActual) {
        validar(destinoFinal, resultado);
        if (destinoTemporal == null) {
            throw new IllegalArgumentException("La ruta temporal del Reporte Analítico es obligatoria.");
        }
        try {
            // Unlike the final path, the temporary path gets no .pdf suffix and is used exactly as
            // given once made absolute.
            Path temporal = destinoTemporal.toAbsolutePath().normalize();
            Path padre = temporal.getParent();
            if (padre != null) {
                Files.createDirectories(padre);
            }
            List<EvidenciaCartograficaAnalitica> evidencias =
                    servicioEvidencias.listarIncluidasReporte(resultado.getIdAnalisis());
            Path finalNormalizado = normalizarDestino(destinoFinal);
            RegistroReporteAnalitico registro = construirRegistro(finalNormalizado, resultado, evidencias);
            int paginas = generador
                    .generar(temporal, resultado, evidencias, registro, redActual);
            registro.setPaginas(paginas);
            registro.setArchivo(finalNormalizado.toString());
            // This digest is of the temporary file; persistirRegistroPaquete recomputes it from
            // the final file before inserting.
            registro.setSha256(servicioHash.calcularSha256Archivo(temporal.toFile()));
            return new ResultadoGeneracionReporteAnalitico(temporal, registro);
        } catch (Exception ex) {
            // Runtime exceptions are rethrown as they are, while checked ones such as I/O errors
            // are wrapped.
            throw ex instanceof RuntimeException
                    ? (RuntimeException) ex
                    : new IllegalStateException("No se pudo preparar el Reporte Analítico del paquete.", ex);
        }
    }

    /**
     * Uses the same export type, format, module and detail text as generar, so package and
     * standalone exports share one forensic description. The evidence list is queried again, so
     * its count reflects the evidence stored at call time.
     */
    PreparacionExportacionForense prepararForensePaquete(Path archivoFinal,
                                                         ResultadoAnalisisBase resultado,
                                                         ResultadoGeneracionReporteAnalitico preparado,
                                                         String uuidPaqueteAnalitico) {
        if (preparado == null || preparado.getRegistro() == null) {
            throw new IllegalArgumentException("El Reporte Analítico preparado está incompleto.");
        }
        List<EvidenciaCartograficaAnalitica> evidencias =
                servicioEvidencias.listarIncluidasReporte(resultado.getIdAnalisis());
        return trazabilidadForense.prepararExportacion(
                "REPORTE_ANALITICO_PDF",
                "PDF",
                "MODULO_ANALITICO",
                archivoFinal.toAbsolutePath().normalize().toFile(),
                resultado.getResumen().getEventos(),
                null,
                construirDetalleForense(resultado, preparado.getRegistro(), evidencias, uuidPaqueteAnalitico));
    }

    /**
     * Builds the GENERADA result that generar creates inline, for the caller to register; its
     * observations use the page count and SHA-256 held in the prepared record at call time.
     */
    ResultadoExportacionForense construirResultadoForensePaquete(Path archivoFinal,
                                                                  ResultadoAnalisisBase resultado,
                                                                  ResultadoGeneracionReporteAnalitico preparado,
                                                                  String uuidPaqueteAnalitico) {
        List<EvidenciaCartograficaAnalitica> evidencias =
                servicioEvidencias.listarIncluidasReporte(resultado.getIdAnalisis());
        ResultadoExportacionForense salida = new ResultadoExportacionForense();
        salida.setEstado(EstadoExportacionForense.GENERADA);
        salida.setArchivoGenerado(archivoFinal.toAbsolutePath().normalize().toFile());
        salida.setMensaje("Reporte Analítico PDF generado correctamente.");
        salida.setCantidadRegistrosExportados(resultado.getResumen().getEventos());
        salida.setCantidadRegistrosOmitidos(0);
        salida.setObservaciones(construirObservacionesResultadoForense(
                resultado, preparado.getRegistro(), evidencias, uuidPaqueteAnalitico));
        return salida;
    }

    /**
     * Must run after the PDF sits at archivoFinal, because it hashes that file and stores the
     * digest and path before inserting the row; an incomplete prepared result throws instead of
     * inserting.
     */
    void persistirRegistroPaquete(Path archivoFinal,
                                   ResultadoGeneracionReporteAnalitico preparado) {
        if (preparado == null || preparado.getRegistro() == null) {
            throw new IllegalArgumentException("El Reporte Analítico preparado está incompleto.");
        }
        RegistroReporteAnalitico registro = preparado.getRegistro();
        Path absoluto = normalizarDestino(archivoFinal);
        registro.setArchivo(absoluto.toString());
        registro.setSha256(servicioHash.calcularSha256Archivo(absoluto.toFile()));
        reporteDAO.insertar(registro);
    }

    /**
     * Writes the same audit entry as generar, using the record's stored SHA-256 and page count; an
     * incomplete prepared result is skipped silently rather than rejected.
     */
    void auditarPaquete(Path archivoFinal,
                        ResultadoGeneracionReporteAnalitico preparado,
                        String uuidPaqueteAnalitico,
                        RegistroExportacionForense registroForense) {
        if (preparado == null || preparado.getRegistro() == null) {
            return;
        }
        RegistroReporteAnalitico registro = preparado.getRegistro();
        Path absoluto = normalizarDestino(archivoFinal);
        String detalleAuditoria = "UUID_REPORTE=" + registro.getUuidReporte()
                + detalleUuidPaquete(uuidPaqueteAnalitico)
                + "; ID_ANALISIS=" + registro.getIdAnalisis()
                + "; ARCHIVO=" + absoluto
                + "; SHA256=" + registro.getSha256()
                + "; CAPTURAS_CART=" + registro.getEvidencias()
                + "; PAGINAS=" + registro.getPaginas()
                + "; PLANTILLA=ANALITICO-MAESTRO-R18-HF40-6A-2026.09";
        if (registroForense != null) {
            detalleAuditoria += "; ID_EXPORTACION_FORENSE="
                    + registroForense.getIdExportacion()
                    + "; ID_OPERACION_FORENSE="
                    + registroForense.getIdOperacion()
                    + "; COPIA_CONTROLADA="
                    + registroForense.getRutaCopiaControlada()
                    + "; SHA256_COPIA_CONTROLADA="
                    + registroForense.getHashCopiaControladaSha256();
        }
        servicioAuditoria.registrar(
                "ANALISIS",
                "GENERAR_REPORTE_PDF",
                detalleAuditoria,
                registro.getEventos());
    }

    /**
     * Removes the row inserted by persistirRegistroPaquete, matched by report UUID; nothing is
     * deleted when the prepared result, its record or a non-blank UUID is missing.
     */
    void revertirPersistenciaPaquete(ResultadoGeneracionReporteAnalitico preparado) {
        if (preparado == null || preparado.getRegistro() == null) {
            return;
        }
        String uuid = preparado.getRegistro().getUuidReporte();
        if (!seguro(uuid).isEmpty()) {
            reporteDAO.eliminarPorUuid(uuid);
        }
    }

    /**
     * Detail text given to the forensic preparation; it runs before generation, so it carries no
     * page count or file digest, only counts, mode, representation and the dataset and
     * configuration digests.
     */
    private String construirDetalleForense(ResultadoAnalisisBase resultado,
                                           RegistroReporteAnalitico registro,
                                           List<EvidenciaCartograficaAnalitica> evidencias,
                                           String uuidPaqueteAnalitico) {
        return "ID_ANALISIS=" + registro.getIdAnalisis()
                + detalleUuidPaquete(uuidPaqueteAnalitico)
                + "; UUID_REPORTE_ANALITICO=" + registro.getUuidReporte()
                + "; ENTIDADES=" + resultado.getResumen().getEntidades()
                + "; EVENTOS_UNIVERSO_ANALITICO=" + resultado.getResumen().getEventos()
                + "; CAPTURAS_CARTOGRAFICAS=" + (evidencias == null ? 0 : evidencias.size())
                + "; MODO_ANALISIS=" + registro.getModoAnalisis()
                + "; REPRESENTACION=" + registro.getNivelRepresentacion()
                + "; HASH_DATASET_ANALITICO=" + registro.getHashDataset()
                + "; HASH_CONFIGURACION_ANALITICA=" + registro.getHashConfiguracion();
    }

    /**
     * Observation text for the forensic result; it is built after generation and so also carries
     * the page count and the report's SHA-256.
     */
    private String construirObservacionesResultadoForense(ResultadoAnalisisBase resultado,
                                                          RegistroReporteAnalitico registro,
                                                          List<EvidenciaCartograficaAnalitica> evidencias,
                                                          String uuidPaqueteAnalitico) {
        return "Reporte Analítico BELDELOR. ID_ANALISIS=" + registro.getIdAnalisis()
                + detalleUuidPaquete(uuidPaqueteAnalitico)
                + "; UUID_REPORTE_ANALITICO=" + registro.getUuidReporte()
                + "; ENTIDADES=" + resultado.getResumen().getEntidades()
                + "; EVENTOS=" + resultado.getResumen().getEventos()
                + "; CAPTURAS_CART=" + (evidencias == null ? 0 : evidencias.size())
                + "; PAGINAS=" + registro.getPaginas()
                + "; SHA256_REPORTE=" + registro.getSha256()
                + "; HASH_DATASET_ANALITICO=" + registro.getHashDataset()
                + "; HASH_CONFIGURACION_ANALITICA=" + registro.getHashConfiguracion()
                + "; PLANTILLA=ANALITICO-MAESTRO-R18-HF40-6A-2026.09";
    }

    /**
     * Example: null or blank gives an empty string, while " abc " gives ";
     * UUID_PAQUETE_ANALITICO=abc", ready to be concatenated after another field.
     */
    private String detalleUuidPaquete(String uuidPaqueteAnalitico) {
        String uuid = seguro(uuidPaqueteAnalitico);
        return uuid.isEmpty() ? "" : "; UUID_PAQUETE_ANALITICO=" + uuid;
    }

    /**
     * Checks run in order: a null destination throws IllegalArgumentException; a missing result or
     * configuration, a missing summary or one with zero or negative events, and a null or blank
     * analysis id each throw IllegalStateException.
     */
    private void validar(Path destino,
                         ResultadoAnalisisBase resultado) {
        if (destino == null) {
            throw new IllegalArgumentException("Debe indicar el archivo PDF de destino.");
        }
        if (resultado == null || resultado.getConfiguracion() == null) {
            throw new IllegalStateException("No existe un análisis calculado para reportar.");
        }
        if (resultado.getResumen() == null || resultado.getResumen().getEventos() <= 0) {
            throw new IllegalStateException("El análisis actual no contiene eventos para generar el reporte.");
        }
        if (resultado.getIdAnalisis() == null || resultado.getIdAnalisis().trim().isEmpty()) {
            throw new IllegalStateException("El análisis actual no conserva identificador.");
        }
    }

    /**
     * Example: "informe" becomes "informe.pdf" and "a.PDF" is kept because the check ignores case.
     * A path whose absolute form has no file name, such as the root, turns into ".pdf" with no
     * parent and is placed in the user's home directory, or in the working directory if that
     * property is unset.
     */
    private Path normalizarDestino(Path destino) {
        Path p = destino.toAbsolutePath().normalize();
        String nombre = p.getFileName() == null ? "" : p.getFileName().toString();
        if (!nombre.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            p = p.resolveSibling(nombre + ".pdf");
        }
        Path parent = p.getParent();
        if (parent == null) {
            parent = Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();
            p = parent.resolve(p.getFileName());
        }
        return p;
    }

    /**
     * Pages and SHA-256 are left unset here because they depend on the generated file; callers set
     * them afterwards.
     */
    private RegistroReporteAnalitico construirRegistro(Path destino,
                                                       ResultadoAnalisisBase resultado,
                                                       List<EvidenciaCartograficaAnalitica> evidencias) {
        RegistroReporteAnalitico r = new RegistroReporteAnalitico();
        r.setUuidReporte(UUID.randomUUID().toString());
        r.setIdAnalisis(resultado.getIdAnalisis());
        r.setFechaHora(LocalDateTime.now().format(FECHA_REGISTRO));
        r.setArchivo(destino.toString());
        r.setEventos(resultado.getResumen().getEventos());
        r.setEntidades(resultado.getResumen().getEntidades());
        r.setEvidencias(evidencias == null ? 0 : evidencias.size());
        r.setModoAnalisis(resultado.getConfiguracion().getModoAnalisis().getTextoVisible());
        r.setNivelRepresentacion(resultado.getConfiguracion().getNivelRepresentacion().getTextoVisible());
        r.setParametrosAnalisis(parametros(resultado.getConfiguracion()));
        // Expedientes is reset to empty before completarSesionForense, which replaces it only when
        // the active forensic session has a non-blank case number.
        r.setExpedientes("");
        r.setHashDataset(servicioHash.calcularSha256Texto(canonicoDataset(resultado)));
        r.setHashConfiguracion(servicioHash.calcularSha256Texto(canonicoConfiguracion(resultado)));
        r.setVersionBeldelor(VERSION_POR_DEFECTO);
        completarSesionForense(r);
        return r;
    }

    /**
     * Any exception while reading the active forensic session is ignored, leaving the record
     * without session UUID, cover or case number instead of failing the report.
     */
    private void completarSesionForense(RegistroReporteAnalitico r) {
        try {
            ServicioModoForense forense = new ServicioModoForense();
            SesionModoForense sesion = forense.obtenerSesionActiva();
            if (sesion == null) return;
            r.setUuidSesionForense(sesion.getUuidSesion());
            r.setCaratulaForense(sesion.getCaratula());
            if (!seguro(sesion.getNumeroCausaExpediente()).isEmpty()) {
                r.setExpedientes(sesion.getNumeroCausaExpediente());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Collects the distinct non-blank file numbers of the result's events in first-seen order and
     * joins them with " | ", or gives "No consignado" when none are present.
     */
    private String expedientes(ResultadoAnalisisBase resultado) {
        LinkedHashSet<String> valores = new LinkedHashSet<>();
        for (EventoAnalitico a : resultado.getEventos()) {
            EventoCelda e = a == null ? null : a.getEvento();
            String valor = e == null ? "" : seguro(e.getExpediente());
            if (!valor.isEmpty()) valores.add(valor);
        }
        return valores.isEmpty() ? "No consignado" : String.join(" | ", valores);
    }

    /**
     * Readable parameter summary stored in the record; the radius field shows only the unit, km or
     * m, not a value.
     */
    private String parametros(ConfiguracionAnalisis c) {
        return "Ventana temporal=" + c.getVentanaTemporalMinutos() + " min; recurrencia mínima=" + c.getRecurrenciaMinima()
                + "; criterio espacial=" + c.getCriterioEspacial().getTextoVisible() + "; radio=" + (c.isRadioEnKilometros() ? "km" : "m")
                + "; apertura predeterminada=" + c.getAperturaPorDefecto() + "°";
    }

    /**
     * Uses enum name() rather than the visible text, and sorts copies of the subscriber ids and
     * event types, so the same configuration yields the same digest whatever the input order or
     * display labels. The collections are copied before sorting so the configuration itself is not
     * reordered.
     */
    private String canonicoConfiguracion(ResultadoAnalisisBase resultado) {
        ConfiguracionAnalisis c = resultado.getConfiguracion();
        StringBuilder sb = new StringBuilder();
        sb.append("MODO=").append(c.getModoAnalisis().name()).append('\n');
        sb.append("REPRESENTACION=").append(c.getNivelRepresentacion().name()).append('\n');
        sb.append("CRITERIO_ESPACIAL=").append(c.getCriterioEspacial().name()).append('\n');
        sb.append("TODO_PERIODO=").append(c.isTodoPeriodo()).append('\n');
        sb.append("DESDE=").append(c.getDesde()).append('\n');
        sb.append("HASTA=").append(c.getHasta()).append('\n');
        sb.append("VENTANA_MIN=").append(c.getVentanaTemporalMinutos()).append('\n');
        sb.append("RECURRENCIA=").append(c.getRecurrenciaMinima()).append('\n');
        sb.append("RADIO_KM=").append(c.isRadioEnKilometros()).append('\n');
        sb.append("APERTURA_DEFAULT=").append(c.getAperturaPorDefecto()).append('\n');
        List<Long> ids = new ArrayList<>(c.getIdsAbonados());
        ids.sort(Long::compareTo);
        // List.toString gives a bracketed, comma-separated form, for example "[3, 7, 12]".
        sb.append("ABONADOS=").append(ids).append('\n');
        List<TipoEventoAnalisis> tipos = new ArrayList<>(c.getTiposEventoIncluidos());
        tipos.sort(Comparator.comparing(Enum::name));
        sb.append("TIPOS=").append(tipos).append('\n');
        return sb.toString();
    }

    private String canonicoDataset(ResultadoAnalisisBase resultado) {
        StringBuilder sb = new StringBuilder();

        // La caracterización fija el conjunto efectivo depurado por el
        // análisis y sus datos analíticos relevantes, sin depender del
        // orden interno de memoria.
        List<EntidadAnalitica> entidades = new ArrayList<>(resultado.getEntidades());
        // Entities are ordered by origin subscriber id, then by main number ignoring case.
        entidades.sort(Comparator
                .comparingLong(EntidadAnalitica::getIdAbonadoOrigen)
                .thenComparing(EntidadAnalitica::getNumeroPrincipal,
                        String.CASE_INSENSITIVE_ORDER));
        for (EntidadAnalitica entidad : entidades) {
            sb.append("ENTIDAD|")
                    .append(entidad.getIdAbonadoOrigen()).append('|')
                    .append(seguro(entidad.getNumeroPrincipal())).append('|')
                    .append(seguro(entidad.getAliasDescriptivo())).append('|')
                    .append(entidad.isRepresentacionNumerica()).append('|');

            // Numeric keys are sorted so each entity line lists key=value pairs in a fixed order,
            // each ending in a semicolon.
            List<String> claves = new ArrayList<>(entidad.getClavesNumericas());
            claves.sort(String.CASE_INSENSITIVE_ORDER);
            for (String clave : claves) {
                sb.append(seguro(clave)).append('=')
                        .append(seguro(entidad.getNumerosPorClave().get(clave)))
                        .append(';');
            }
            sb.append('\n');
        }

        List<ResultadoContactoAnalitico> contactos =
                new ArrayList<>(resultado.getContactos());
        contactos.sort(Comparator.comparing(
                ResultadoContactoAnalitico::getClaveNormalizada,
                String.CASE_INSENSITIVE_ORDER));
        for (ResultadoContactoAnalitico contacto : contactos) {
            sb.append("CONTRAPARTE|")
                    .append(seguro(contacto.getClaveNormalizada())).append('|')
                    .append(seguro(contacto.getNumeroMostrado())).append('|')
                    .append(contacto.getTipoContraparte() == null
                            ? ""
                            : contacto.getTipoContraparte().name())
                    .append('\n');
        }

        // Maps each entity's in-memory subscriber id to a token built from its origin id and main
        // key. Example: an entity with idAbonado 7, origin 3 and main key "A" gives "3:A".
        Map<Long, String> identidadEstablePorId = new HashMap<>();
        for (EntidadAnalitica entidad : entidades) {
            String token = entidad.getIdAbonadoOrigen()
                    + ":" + seguro(entidad.getClavePrincipal());
            identidadEstablePorId.put(entidad.getIdAbonado(), token);
        }

        List<EventoAnalitico> eventos = new ArrayList<>(resultado.getEventos());
        // Events are sorted by event id, and null entries or entries without an id are pushed to
        // the end with Integer.MAX_VALUE; the loop below then skips entries that are null or have
        // no event.
        eventos.sort(Comparator.comparingInt(a -> {
            if (a == null
                    || a.getEvento() == null
                    || a.getEvento().getIdEvento() == null) {
                return Integer.MAX_VALUE;
            }
            return a.getEvento().getIdEvento();
        }));
        for (EventoAnalitico a : eventos) {
            if (a == null || a.getEvento() == null) continue;
            EventoCelda e = a.getEvento();
            sb.append(seguro(e.getIdEvento())).append('|')
                    .append(seguro(e.getIdCelda())).append('|')
                    .append(seguro(e.getLocalidad())).append('|')
                    .append(seguro(e.getProvincia())).append('|')
                    .append(seguro(e.getLatitud())).append('|')
                    .append(seguro(e.getLongitud())).append('|')
                    .append(seguro(e.getAzimut())).append('|')
                    .append(seguro(e.getRadioCobertura())).append('|')
                    .append(seguro(e.getApertura())).append('|')
                    .append(seguro(e.getOrigen())).append('|')
                    .append(seguro(e.getDestino())).append('|')
                    .append(seguro(e.getInicio())).append('|')
                    .append(seguro(e.getFin())).append('|')
                    .append(a.getTipoAnalitico() == null ? "" : a.getTipoAnalitico().name()).append('|');

            List<String> identidades = new ArrayList<>();
            // Related ids found in the map become their stable tokens, and others are written as
            // "ID:" plus the id. Example: ids 7 and 9, with only 7 known, give "[3:A, ID:9]" after
            // sorting.
            for (Long id : a.getIdsAbonadosRelacionados()) {
                identidades.add(identidadEstablePorId.getOrDefault(id, "ID:" + id));
            }
            identidades.sort(String.CASE_INSENSITIVE_ORDER);
            sb.append(identidades).append('\n');
        }
        return sb.toString();
    }

    /**
     * Tries an atomic replacing move first and falls back to a plain replacing move when the file
     * system cannot move atomically; any other move error propagates to the caller.
     */
    private void moverAtomico(Path origen,
                              Path destino) throws Exception {
        try {
            Files.move(
                    origen,
                    destino,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origen, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Turns null into an empty string and trims anything else, so callers can test for blank
     * values with isEmpty().
     */
    private String seguro(Object valor) { return valor == null ? "" : String.valueOf(valor).trim(); }
}
