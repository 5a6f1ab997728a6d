/*
 * Builds an analytic package: a PDF report and an XLSX detail, or for the standalone directed
 * report a PDF alone. The files appear under their final names together with their database record
 * and forensic trace. Each generation method writes into a temporary staging folder or file beside
 * the destination and opens the forensic preparations. It then hands the temporary files to an
 * Emision, which moves any existing outputs aside and moves the new ones in. The report record,
 * forensic registration and audit follow in that order; a failure after publication deletes the
 * record, marks still-open preparations as failed and restores the previous files.
 */
package Servicios;

import DAO.ReporteAnaliticoDAO;

import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoGeneracionPaqueteAnalitico;
import Modelo.Analisis.ResultadoGeneracionReporteAnalitico;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.ResultadoExportacionForense;
import Modelo.SesionModoForense;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Paquete Analítico BELDELOR: un PDF y su detalle XLSX emitidos juntos, en staging, publicados
 * sólo cuando ambos están completos y registrados (reporte + cadena forense) en una única
 * operación. Atiende los tres orígenes de la vista de análisis: el análisis unificado, el
 * análisis por eventos (resultado base) y el ANÁLISIS DIRIGIDO.
 */
public final class ServicioPaqueteAnalitico {

    /**
     * Second-resolution local timestamp stored in directed report records; no time zone or
     * fraction of a second is kept.
     */
    private static final DateTimeFormatter FECHA_REGISTRO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Version label stamped on every directed report record built by construirRegistroDirigido.
     */
    private static final String VERSION_POR_DEFECTO = "7.5.1-R6";

    /**
     * Hashes the published files and the directed parameter text.
     */
    private final ServicioHashForense hash = new ServicioHashForense();
    /**
     * Opens forensic export preparations before publication and records their results or failures
     * afterwards; Emision uses it as well.
     */
    private final ServicioTrazabilidadExportacionForense trazabilidad = new ServicioTrazabilidadExportacionForense();
    /**
     * Inserts and deletes directed report records; the event-based path persists its record
     * through ServicioReporteAnalitico instead.
     */
    private final ReporteAnaliticoDAO reporteDAO = new ReporteAnaliticoDAO();

    /** Final path of the package PDF, with the same name normalisation the generation applies. */
    public Path resolverPdf(Path carpeta, String nombreBase) {
        // Folder made absolute and normalised, then resolved against the normalised stem, so
        // "informe final.pdf" in folder X yields X/INFORME_FINAL.pdf.
        return carpeta.toAbsolutePath().normalize().resolve(normalizarNombreBase(nombreBase) + ".pdf");
    }

    /** Final path of the package XLSX detail. */
    public Path resolverXlsx(Path carpeta, String nombreBase) {
        // Shares the PDF's stem, so the two files of a package differ only by suffix: "informe
        // final" gives INFORME_FINAL_DETALLE.xlsx.
        return carpeta.toAbsolutePath().normalize().resolve(normalizarNombreBase(nombreBase) + "_DETALLE.xlsx");
    }

    /**
     * Unified-analysis package: delegates entirely to a ServicioPaqueteAnaliticoUnificado created
     * per call, so none of this class's checks, fields or Emision apply to it.
     */
    public ResultadoGeneracionPaqueteAnalitico generar(Path carpetaDestino,
                                                       String nombreBase,
                                                       ResultadoAnalisisUnificado resultado,
                                                       ResultadoExploracionEntidad360 explorador,
                                                       SnapshotRedRelacionalReporte redActual) {
        return new ServicioPaqueteAnaliticoUnificado().generar(carpetaDestino, nombreBase, resultado,
                explorador, redActual);
    }

    /**
     * Package of the event-based analysis: the master PDF report and the analytic XLSX detail.
     */
    public ResultadoGeneracionPaqueteAnalitico generar(Path carpetaDestino,
                                                       String nombreBase,
                                                       ResultadoAnalisisBase resultado,
                                                       SnapshotRedRelacionalReporte redActual) {
        // A blank or null base name is rejected here, before normalisation could fall back to its
        // default name.
        if (carpetaDestino == null || limpiar(nombreBase).isEmpty()) {
            throw new IllegalArgumentException("Debe indicar la carpeta y el nombre base del paquete.");
        }
        // At least one event is required; a result whose summary reports zero events produces no
        // files and no trace.
        if (resultado == null || resultado.getResumen() == null || resultado.getResumen().getEventos() <= 0) {
            throw new IllegalStateException("No existe un análisis vigente con registros para exportar.");
        }
        ServicioReporteAnalitico reportes = new ServicioReporteAnalitico();
        Path pdf = resolverPdf(carpetaDestino, nombreBase);
        Path xlsx = resolverXlsx(carpetaDestino, nombreBase);
        // Package identifier written into the trace detail of both files and into the PDF's
        // forensic preparation, tying the two exports together.
        String uuidPaquete = UUID.randomUUID().toString();
        Path staging = null;
        // Created before the try so the catch block can undo whichever step was reached.
        Emision emision = new Emision(pdf, xlsx);
        ResultadoGeneracionReporteAnalitico preparado = null;
        // Lets rollback delete the report record only when it was actually stored.
        boolean persistido = false;
        try {
            // Staging sits inside the destination folder, keeping the final moves on one file
            // system, where ATOMIC_MOVE can succeed.
            Files.createDirectories(pdf.getParent());
            staging = Files.createTempDirectory(pdf.getParent(), ".beldelor-paquete-analitico-");
            // Temporary files keep their final names; only the folder differs.
            Path tempPdf = staging.resolve(pdf.getFileName());
            Path tempXlsx = staging.resolve(xlsx.getFileName());
            // Renders to the temporary path while passing the final one; the returned record is
            // reused by preparation, persistence, audit and rollback.
            preparado = reportes.generarTemporalParaPaquete(tempPdf, pdf, resultado, redActual);
            // Only the map evidences marked for inclusion in this analysis reach the XLSX
            // generator.
            List<EvidenciaCartograficaAnalitica> evidencias = new ServicioEvidenciasCartograficasAnaliticas()
                    .listarIncluidasReporte(resultado.getIdAnalisis());
            int hojas = new GeneradorDetalleAnaliticoXLSX().generar(tempXlsx, resultado, evidencias, redActual);

            // The PDF preparation is opened by the report service with the package UUID, before
            // publication, so a later failure can still mark it as failed.
            emision.prepPdf = reportes.prepararForensePaquete(pdf, resultado, preparado, uuidPaquete);
            // Example: "UUID_PAQUETE_ANALITICO=<uuid>; UUID_REPORTE=<uuid>; ID_ANALISIS=A1;
            // HOJAS=4; PLANTILLA=<template>"; the XLSX hash is appended only after publication.
            String detalle = "UUID_PAQUETE_ANALITICO=" + uuidPaquete
                    + "; UUID_REPORTE=" + preparado.getRegistro().getUuidReporte()
                    + "; ID_ANALISIS=" + limpiar(resultado.getIdAnalisis())
                    + "; HOJAS=" + hojas
                    + "; PLANTILLA=" + GeneradorDetalleAnaliticoXLSX.VERSION_PLANTILLA;
            // The preparation names the final XLSX path, not the staging one, and counts the
            // summary's events as its records.
            emision.prepXlsx = trazabilidad.prepararExportacion("DETALLE_ANALITICO_XLSX", "XLSX",
                    "MODULO_ANALITICO", xlsx.toFile(), resultado.getResumen().getEventos(), null, detalle);

            // From here the final names hold the new files, so every later failure must go through
            // revertir to restore the previous ones.
            emision.publicar(staging, tempPdf, tempXlsx);
            // The record is stored only after publication, so it never refers to a file that was
            // not moved in.
            reportes.persistirRegistroPaquete(pdf, preparado);
            persistido = true;
            // Hashes come from the published files, not from the staging copies.
            String shaPdf = hash.calcularSha256Archivo(pdf.toFile());
            String shaXlsx = hash.calcularSha256Archivo(xlsx.toFile());
            // Both results go to the trace in one batch call, PDF first, so one file of the
            // package is not registered without the other.
            emision.registrar(
                    reportes.construirResultadoForensePaquete(pdf, resultado, preparado, uuidPaquete),
                    resultadoForense(xlsx, resultado.getResumen().getEventos(),
                            "Detalle Analítico XLSX generado correctamente.", detalle + "; SHA256=" + shaXlsx));
            // An audit failure is logged and swallowed; files, record and trace are already
            // committed and stay in place.
            try {
                reportes.auditarPaquete(pdf, preparado, uuidPaquete, emision.registroPdf);
            } catch (Exception ex) {
                System.err.println("[PaqueteAnalitico][AUDITORIA][ERROR] " + ex);
            }
            // Backups are deleted only after every step succeeded; until then they are the only
            // copy of the previous outputs.
            emision.descartarRespaldos();
            ResultadoGeneracionReporteAnalitico resultadoPdf =
                    new ResultadoGeneracionReporteAnalitico(pdf, preparado.getRegistro());
            return new ResultadoGeneracionPaqueteAnalitico(uuidPaquete, pdf, xlsx, resultadoPdf, shaPdf, shaXlsx);
        } catch (Exception ex) {
            // A failure while deleting the record is attached as suppressed, so the original cause
            // remains the thrown exception.
            if (persistido) {
                try { reportes.revertirPersistenciaPaquete(preparado); } catch (Exception r) { ex.addSuppressed(r); }
            }
            // Marks still-open preparations as failed, removes published files and moves the
            // backups back.
            emision.revertir(ex, "UUID_PAQUETE=" + uuidPaquete);
            // Runtime exceptions propagate unchanged; checked ones such as IOException are wrapped
            // with the package message.
            throw ex instanceof RuntimeException ? (RuntimeException) ex
                    : new IllegalStateException("No se pudo completar el Paquete Analítico BELDELOR.", ex);
        } finally {
            // Backups were created inside staging, so this also removes those left over after a
            // successful run.
            eliminarRecursivamente(staging);
        }
    }

    /**
     * Package of the ANÁLISIS DIRIGIDO: its own PDF report (with the map capture when available)
     * and its XLSX detail. It documents only the directed analysis and its own scope.
     */
    public ResultadoGeneracionPaqueteAnalitico generarDirigido(Path carpetaDestino,
                                                               String nombreBase,
                                                               ResultadoExploracionEntidad360 explorador,
                                                               ResultadoSintesisDirigida360 sintesis,
                                                               byte[] capturaMapa) {
        if (carpetaDestino == null || limpiar(nombreBase).isEmpty()) {
            throw new IllegalArgumentException("Debe indicar la carpeta y el nombre base del paquete.");
        }
        // A null explorer or an empty entity list stops generation before any file or folder is
        // touched.
        validarDirigido(explorador);
        Path pdf = resolverPdf(carpetaDestino, nombreBase);
        Path xlsx = resolverXlsx(carpetaDestino, nombreBase);
        String uuidPaquete = UUID.randomUUID().toString();
        // Analysis id from the package UUID's first eight hex characters, upper-cased, e.g.
        // DIRIGIDO-3F2A9C1B, so it matches the package UUID prefix.
        String idDirigido = "DIRIGIDO-" + uuidPaquete.substring(0, 8).toUpperCase(Locale.ROOT);
        Path staging = null;
        Emision emision = new Emision(pdf, xlsx);
        RegistroReporteAnalitico registro = null;
        boolean persistido = false;
        try {
            Files.createDirectories(pdf.getParent());
            staging = Files.createTempDirectory(pdf.getParent(), ".beldelor-paquete-dirigido-");
            Path tempPdf = staging.resolve(pdf.getFileName());
            Path tempXlsx = staging.resolve(xlsx.getFileName());
            // The record is built before rendering because both generators receive it; the stored
            // hash is set only after publication.
            registro = construirRegistroDirigido(pdf, idDirigido, explorador);
            // An empty capture array is turned into null, so the generator receives either null or
            // a non-empty image.
            int paginas = new GeneradorReporteAnaliticoDirigido360PDF().generar(tempPdf, idDirigido, explorador,
                    sintesis, registro, vacioANulo(capturaMapa));
            // The page count is stored on the record before the XLSX generator receives it.
            registro.setPaginas(paginas);
            int hojas = new GeneradorDetalleAnaliticoDirigido360XLSX().generar(tempXlsx, idDirigido, explorador,
                    sintesis, registro);

            String detalle = "UUID_PAQUETE_ANALITICO=" + uuidPaquete
                    + "; UUID_REPORTE=" + registro.getUuidReporte()
                    + "; ID_ANALISIS_DIRIGIDO=" + idDirigido
                    + "; ENTIDADES=" + explorador.getEntidades().size()
                    + "; REGISTROS_RECORRIDOS=" + explorador.getRegistrosRecorridos();
            // The long count is clamped to int: zero or negative gives 0, anything above
            // Integer.MAX_VALUE gives Integer.MAX_VALUE.
            int cantidad = saturarInt(explorador.getRegistrosRecorridos());
            // Unlike the event-based path, both preparations are opened here directly, sharing the
            // same detail and count.
            emision.prepPdf = trazabilidad.prepararExportacion("REPORTE_ANALITICO_DIRIGIDO_PDF", "PDF",
                    "MODULO_ANALITICO", pdf.toFile(), cantidad, null, detalle);
            emision.prepXlsx = trazabilidad.prepararExportacion("DETALLE_ANALITICO_DIRIGIDO_XLSX", "XLSX",
                    "MODULO_ANALITICO", xlsx.toFile(), cantidad, null, detalle);

            emision.publicar(staging, tempPdf, tempXlsx);
            String shaPdf = hash.calcularSha256Archivo(pdf.toFile());
            String shaXlsx = hash.calcularSha256Archivo(xlsx.toFile());
            // The stored hash is that of the published PDF, not of the staging copy.
            registro.setArchivo(pdf.toString());
            registro.setSha256(shaPdf);
            // After insertion persistido is set, so rollback deletes the record by its UUID.
            reporteDAO.insertar(registro);
            persistido = true;
            // Each observation carries its own page or sheet count, template version and file
            // hash; both are registered as one batch.
            emision.registrar(
                    resultadoForense(pdf, cantidad, "Reporte Analítico Dirigido PDF generado correctamente.",
                            detalle + "; PAGINAS=" + paginas + "; PLANTILLA="
                                    + GeneradorReporteAnaliticoDirigido360PDF.VERSION_PLANTILLA + "; SHA256=" + shaPdf),
                    resultadoForense(xlsx, cantidad, "Detalle Analítico Dirigido XLSX generado correctamente.",
                            detalle + "; HOJAS=" + hojas + "; PLANTILLA="
                                    + GeneradorDetalleAnaliticoDirigido360XLSX.VERSION_PLANTILLA + "; SHA256=" + shaXlsx));
            // auditar swallows its own failures, so a missing audit entry never triggers rollback.
            auditar("GENERAR_PAQUETE_ANALITICO_DIRIGIDO", detalle + "; PDF=" + pdf + "; SHA256_PDF=" + shaPdf
                    + "; XLSX=" + xlsx + "; SHA256_XLSX=" + shaXlsx, cantidad);
            emision.descartarRespaldos();
            return new ResultadoGeneracionPaqueteAnalitico(uuidPaquete, pdf, xlsx,
                    new ResultadoGeneracionReporteAnalitico(pdf, registro), shaPdf, shaXlsx);
        } catch (Exception ex) {
            if (persistido) {
                // registro is always non-null here, since persistido becomes true only after it
                // was built and inserted.
                try { reporteDAO.eliminarPorUuid(registro.getUuidReporte()); } catch (Exception r) { ex.addSuppressed(r); }
            }
            emision.revertir(ex, "UUID_PAQUETE=" + uuidPaquete);
            throw ex instanceof RuntimeException ? (RuntimeException) ex
                    : new IllegalStateException("No se pudo completar el Paquete Analítico Dirigido.", ex);
        } finally {
            eliminarRecursivamente(staging);
        }
    }

    /**
     * The directed PDF report alone. uuidPaqueteAnalitico links it to a package when it is part of
     * one; blank for a standalone report.
     */
    public ResultadoGeneracionReporteAnalitico generarReporteDirigido(Path pdfDestino,
                                                                     ResultadoExploracionEntidad360 explorador,
                                                                     ResultadoSintesisDirigida360 sintesis,
                                                                     String uuidPaqueteAnalitico,
                                                                     byte[] capturaMapa) {
        if (pdfDestino == null) throw new IllegalArgumentException("Debe indicar el archivo PDF de destino.");
        validarDirigido(explorador);
        // Made absolute so getParent is not null for a bare file name.
        Path pdf = pdfDestino.toAbsolutePath().normalize();
        // Appends .pdf when missing, case-insensitively: "informe" becomes "informe.pdf",
        // "INFORME.PDF" stays. The name is otherwise kept as given, unlike the package paths.
        if (!pdf.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            pdf = pdf.resolveSibling(pdf.getFileName() + ".pdf");
        }
        // Its own random id, since no package UUID is created here; the caller's package UUID only
        // enters the trace detail.
        String idDirigido = "DIRIGIDO-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        Path temporal = null;
        // A null XLSX makes publicar, registrar and revertir skip every XLSX step.
        Emision emision = new Emision(pdf, null);
        RegistroReporteAnalitico registro = null;
        boolean persistido = false;
        try {
            Files.createDirectories(pdf.getParent());
            // A single temporary file beside the target replaces the staging folder, so a backup
            // of an existing PDF is created in the destination folder.
            temporal = Files.createTempFile(pdf.getParent(), ".beldelor-dirigido-", ".pdf.tmp");
            registro = construirRegistroDirigido(pdf, idDirigido, explorador);
            int paginas = new GeneradorReporteAnaliticoDirigido360PDF().generar(temporal, idDirigido, explorador,
                    sintesis, registro, vacioANulo(capturaMapa));
            registro.setPaginas(paginas);
            int cantidad = saturarInt(explorador.getRegistrosRecorridos());
            // The package UUID appears only when non-blank; a standalone report reads
            // "UUID_REPORTE=<uuid>; ID_ANALISIS_DIRIGIDO=DIRIGIDO-…; ENTIDADES=3".
            String detalle = "UUID_REPORTE=" + registro.getUuidReporte()
                    + (limpiar(uuidPaqueteAnalitico).isEmpty() ? "" : "; UUID_PAQUETE_ANALITICO=" + limpiar(uuidPaqueteAnalitico))
                    + "; ID_ANALISIS_DIRIGIDO=" + idDirigido
                    + "; ENTIDADES=" + explorador.getEntidades().size();
            emision.prepPdf = trazabilidad.prepararExportacion("REPORTE_ANALITICO_DIRIGIDO_PDF", "PDF",
                    "MODULO_ANALITICO", pdf.toFile(), cantidad, null, detalle);
            // With null staging, the backup is placed in the PDF's own folder.
            emision.publicar(null, temporal, null);
            // After the move the temporary path no longer exists; clearing it keeps the finally
            // block from deleting anything there.
            temporal = null;
            String shaPdf = hash.calcularSha256Archivo(pdf.toFile());
            registro.setArchivo(pdf.toString());
            registro.setSha256(shaPdf);
            reporteDAO.insertar(registro);
            persistido = true;
            // Only the PDF result is passed; registrar skips the XLSX side when its result is
            // null.
            emision.registrar(resultadoForense(pdf, cantidad, "Reporte Analítico Dirigido PDF generado correctamente.",
                    detalle + "; PAGINAS=" + paginas + "; SHA256=" + shaPdf), null);
            auditar("GENERAR_REPORTE_ANALITICO_DIRIGIDO", detalle + "; PDF=" + pdf + "; SHA256=" + shaPdf, cantidad);
            // Removes the previous PDF's backup, which otherwise stays in the destination folder.
            emision.descartarRespaldos();
            return new ResultadoGeneracionReporteAnalitico(pdf, registro);
        } catch (Exception ex) {
            if (persistido) {
                try { reporteDAO.eliminarPorUuid(registro.getUuidReporte()); } catch (Exception r) { ex.addSuppressed(r); }
            }
            // The failure detail names the directed id because no package UUID exists on this
            // path.
            emision.revertir(ex, "ID_ANALISIS_DIRIGIDO=" + idDirigido);
            throw ex instanceof RuntimeException ? (RuntimeException) ex
                    : new IllegalStateException("No se pudo generar el Reporte Analítico Dirigido.", ex);
        } finally {
            // Still set only when the failure happened before publication; the leftover file is
            // removed quietly.
            if (temporal != null) {
                try { Files.deleteIfExists(temporal); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Shared precondition of both directed entry points; getEntidades is dereferenced directly, so
     * it must not return null.
     */
    private static void validarDirigido(ResultadoExploracionEntidad360 explorador) {
        if (explorador == null || explorador.getEntidades().isEmpty()) {
            throw new IllegalStateException("No existe un resultado vigente del ANÁLISIS DIRIGIDO para documentar.");
        }
    }

    /**
     * Events are the clamped count of traversed records, evidences are always 0, and the
     * configuration hash is the SHA-256 of the parameter text, so identical options give identical
     * hashes.
     */
    private RegistroReporteAnalitico construirRegistroDirigido(Path pdf, String idDirigido,
                                                               ResultadoExploracionEntidad360 explorador) {
        RegistroReporteAnalitico r = new RegistroReporteAnalitico();
        r.setUuidReporte(UUID.randomUUID().toString());
        r.setIdAnalisis(idDirigido);
        r.setFechaHora(LocalDateTime.now().format(FECHA_REGISTRO));
        r.setArchivo(pdf.toString());
        r.setEventos(saturarInt(explorador.getRegistrosRecorridos()));
        r.setEntidades(explorador.getEntidades().size());
        r.setEvidencias(0);
        // A null mode leaves the label ending at the separator.
        r.setModoAnalisis("ANÁLISIS DIRIGIDO · " + (explorador.getModo() == null ? "" : explorador.getModo()));
        r.setNivelRepresentacion("ENTIDADES DIRIGIDAS · REFERENCIAS GENERAL/OTRAS");
        // Example: "GENERAL=true; OTRAS=false; fuentes OTRAS=todas; ventana=30 min;
        // profundidad=2"; without all OTRAS sources, the id list's string form is printed.
        r.setParametrosAnalisis("GENERAL=" + explorador.isIncluirGeneral()
                + "; OTRAS=" + explorador.isIncluirOtrasFuentes()
                + "; fuentes OTRAS=" + (explorador.isIncluirTodasFuentesOtras() ? "todas" : explorador.getIdsFuentesOtras())
                + "; ventana=" + explorador.getVentanaTemporalMinutos() + " min"
                + "; profundidad=" + explorador.getProfundidadRed());
        // An explorer with no universe integrity data gives an empty dataset hash.
        r.setHashDataset(explorador.getIntegridadUniverso() == null ? ""
                : explorador.getIntegridadUniverso().getSha256());
        r.setHashConfiguracion(hash.calcularSha256Texto(r.getParametrosAnalisis()));
        // Stays empty unless an active forensic session supplies the case number.
        r.setExpedientes("");
        r.setVersionBeldelor(VERSION_POR_DEFECTO);
        try {
            SesionModoForense sesion = new ServicioModoForense().obtenerSesionActiva();
            // With no active session, the session UUID and caratula are left unset.
            if (sesion != null) {
                r.setUuidSesionForense(sesion.getUuidSesion());
                r.setCaratulaForense(sesion.getCaratula());
                r.setExpedientes(sesion.getNumeroCausaExpediente());
            }
        } catch (Exception ignored) {
            // Without a readable session the report carries no session data.
        }
        return r;
    }

    /**
     * Builds a GENERADA result with the absolute normalised path, the caller's count, message and
     * observations, and zero omitted records.
     */
    private ResultadoExportacionForense resultadoForense(Path archivo, int cantidad, String mensaje, String observaciones) {
        ResultadoExportacionForense r = new ResultadoExportacionForense();
        r.setEstado(EstadoExportacionForense.GENERADA);
        r.setArchivoGenerado(archivo.toAbsolutePath().normalize().toFile());
        r.setMensaje(mensaje);
        r.setCantidadRegistrosExportados(cantidad);
        r.setCantidadRegistrosOmitidos(0);
        r.setObservaciones(observaciones);
        return r;
    }

    /**
     * Failures are only printed to stderr, never rethrown, so auditing can never undo generated
     * output.
     */
    private void auditar(String accion, String detalle, int cantidad) {
        try {
            new ServicioAuditoria().registrar("ANALISIS", accion, detalle, cantidad);
        } catch (Exception ex) {
            System.err.println("[PaqueteAnalitico][AUDITORIA][ERROR] " + ex);
        }
    }

    /**
     * Publication state of one emission: previous outputs are moved aside into staging before the
     * new ones are moved in, so a failure can put them back.
     */
    private final class Emision {
        final Path pdf;
        final Path xlsx;
        /**
         * Set by the caller before publicar; revertir marks the active ones as failed unless
         * registration already happened.
         */
        PreparacionExportacionForense prepPdf;
        PreparacionExportacionForense prepXlsx;
        /**
         * Where the previous outputs were moved aside; null when no earlier file existed.
         */
        Path respaldoPdf;
        Path respaldoXlsx;
        /**
         * Set right after each move-in, so revertir deletes only files this emission placed.
         */
        boolean pdfPublicado;
        boolean xlsxPublicado;
        /**
         * The PDF's registration entry, handed to the event-based audit.
         */
        Modelo.RegistroExportacionForense registroPdf;
        /**
         * Once true, revertir no longer records failures for the preparations.
         */
        boolean registrado;

        Emision(Path pdf, Path xlsx) {
            this.pdf = pdf;
            this.xlsx = xlsx;
        }

        /**
         * Both old files are moved aside before either new one moves in, so a failure midway
         * leaves backups that revertir can restore.
         */
        void publicar(Path staging, Path tempPdf, Path tempXlsx) throws Exception {
            Path lugar = staging != null ? staging : pdf.getParent();
            if (Files.exists(pdf)) {
                // createTempFile only reserves a unique name; the empty file is deleted at once so
                // the move lands on a free path.
                respaldoPdf = Files.createTempFile(lugar, ".anterior-pdf-", ".bak");
                Files.deleteIfExists(respaldoPdf);
                mover(pdf, respaldoPdf);
            }
            if (xlsx != null && Files.exists(xlsx)) {
                respaldoXlsx = Files.createTempFile(lugar, ".anterior-xlsx-", ".bak");
                Files.deleteIfExists(respaldoXlsx);
                mover(xlsx, respaldoXlsx);
            }
            // tempXlsx is read only when xlsx is non-null, so the PDF-only case may pass null.
            mover(tempPdf, pdf);
            pdfPublicado = true;
            if (xlsx != null) {
                mover(tempXlsx, xlsx);
                xlsxPublicado = true;
            }
        }

        /**
         * Adds a preparation and its result only while the preparation is still active, keeping
         * both lists aligned index by index.
         */
        void registrar(ResultadoExportacionForense rPdf, ResultadoExportacionForense rXlsx) {
            List<PreparacionExportacionForense> preparaciones = new ArrayList<>();
            List<ResultadoExportacionForense> resultados = new ArrayList<>();
            if (prepPdf != null && prepPdf.isActiva()) {
                preparaciones.add(prepPdf);
                resultados.add(rPdf);
            }
            if (rXlsx != null && prepXlsx != null && prepXlsx.isActiva()) {
                preparaciones.add(prepXlsx);
                resultados.add(rXlsx);
            }
            // With no active preparation nothing is registered and registrado stays false.
            if (preparaciones.isEmpty()) return;
            List<Modelo.RegistroExportacionForense> registros =
                    trazabilidad.registrarResultadosAtomicos(preparaciones, resultados);
            registrado = true;
            // The PDF, when registered, is always the first of the batch.
            if (prepPdf != null && registros != null && !registros.isEmpty()) registroPdf = registros.get(0);
        }

        /**
         * Deletion errors are ignored because the new outputs are already committed.
         */
        void descartarRespaldos() {
            for (Path p : Arrays.asList(respaldoPdf, respaldoXlsx)) {
                if (p == null) continue;
                try { Files.deleteIfExists(p); } catch (Exception ignored) { }
            }
        }

        /**
         * Each file is undone in its own try, so a PDF restore error does not stop the XLSX
         * restore; every error is attached to the original exception as suppressed.
         */
        void revertir(Exception ex, String detalle) {
            if (!registrado) {
                for (PreparacionExportacionForense p : Arrays.asList(prepPdf, prepXlsx)) {
                    if (p == null || !p.isActiva()) continue;
                    try {
                        trazabilidad.registrarFallo(p, "Generación del Paquete Analítico fallida.",
                                detalle + "; ERROR=" + ex);
                    } catch (Exception r) {
                        ex.addSuppressed(r);
                    }
                }
            }
            try {
                // The new file is removed first, then the backup takes its place; a backup is
                // restored even when the new file was never published.
                if (pdfPublicado) Files.deleteIfExists(pdf);
                if (respaldoPdf != null && Files.exists(respaldoPdf)) mover(respaldoPdf, pdf);
            } catch (Exception r) {
                ex.addSuppressed(r);
            }
            try {
                if (xlsxPublicado) Files.deleteIfExists(xlsx);
                if (respaldoXlsx != null && Files.exists(respaldoXlsx)) mover(respaldoXlsx, xlsx);
            } catch (Exception r) {
                ex.addSuppressed(r);
            }
        }
    }

    /**
     * An empty array becomes null; a non-empty one is returned as the same array.
     */
    private static byte[] vacioANulo(byte[] captura) {
        return captura == null || captura.length == 0 ? null : captura;
    }

    /**
     * Tries an atomic rename first and falls back to an ordinary replacing move when the file
     * system refuses; the fallback is not atomic.
     */
    private static void mover(Path origen, Path destino) throws Exception {
        try {
            Files.move(origen, destino, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origen, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes deepest paths first: reverse order puts children before their parent, so folders are
     * empty when their turn comes. Every error is ignored.
     */
    static void eliminarRecursivamente(Path carpeta) {
        if (carpeta == null || !Files.exists(carpeta)) return;
        try (Stream<Path> s = Files.walk(carpeta)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (Exception ignored) { }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Same normalisation as the unified package: extension dropped, unsafe characters and spaces
     * turned into "_", edge separators trimmed, at most 120 characters, upper case.
     */
    private static String normalizarNombreBase(String nombreBase) {
        // Example: " Informe: Final.PDF " trims, drops ".PDF", turns ":" into "_" to give
        // "Informe_ Final", then collapses to "Informe_Final", later upper-cased to INFORME_FINAL.
        String limpio = limpiar(nombreBase).replaceAll("(?i)\\.(pdf|xlsx)$", "");
        // Keeps ASCII letters, digits, Spanish accented letters, dot, underscore, space and
        // hyphen.
        limpio = limpio.replaceAll("[^A-Za-z0-9ÁÉÍÓÚÜÑáéíóúüñ._ -]", "_");
        limpio = limpio.replaceAll("\\s+", "_").replaceAll("_+", "_");
        // Strips leading and trailing dots, underscores, spaces and hyphens, so the result never
        // starts with a dot.
        limpio = limpio.replaceAll("^[._ -]+|[._ -]+$", "");
        // Used when nothing survives, e.g. "***" becomes "___", then "_", then empty.
        if (limpio.isEmpty()) limpio = "PAQUETE_ANALITICO_BELDELOR";
        if (limpio.length() > 120) limpio = limpio.substring(0, 120);
        // Root locale keeps the result independent of the default locale; accented letters are
        // upper-cased too.
        return limpio.toUpperCase(Locale.ROOT);
    }

    /**
     * Example: -5 gives 0 and 3,000,000,000 gives 2,147,483,647.
     */
    private static int saturarInt(long v) {
        if (v <= 0) return 0;
        return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) v;
    }

    /**
     * Null becomes the empty string; anything else is trimmed.
     */
    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
