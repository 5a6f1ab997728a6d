/*
 * Builds an analytic package of one PDF report and one XLSX detail workbook from a completed
 * unified analysis, and publishes both files together or neither. generar validates the input,
 * confirms the integrity of the data universe, writes both files into a hidden staging folder
 * inside the destination, then checks and hashes them. It moves any existing files aside as
 * backups and moves the new files into place. After publication it re-checks the hashes and the
 * universe, saves the report record, registers both forensic exports together and writes an audit
 * entry. Any failure on this path removes the saved row and restores the earlier files before the
 * staging folder is deleted.
 */
package Servicios;

import DAO.ReporteAnaliticoDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.IntegridadUniversoAnalitico;
import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoGeneracionPaqueteAnalitico;
import Modelo.Analisis.ResultadoGeneracionReporteAnalitico;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.EstadoExportacionForense;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The fields hold only collaborator instances; each generar call keeps its progress in local
 * variables, so this class carries no per-call state from one call to the next.
 */
public final class ServicioPaqueteAnaliticoUnificado {

    /**
     * Timestamp format for the report record's date field, for example 2024-03-05 14:07:09 in
     * 24-hour form.
     */
    private static final DateTimeFormatter FECHA_REGISTRO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Written into every report record, with or without an active forensic session.
     */
    private static final String VERSION_POR_DEFECTO = "7.5.1-R6";

    /**
     * Supplies the map evidence marked for inclusion, which is passed to both generators and
     * counted into the record.
     */
    private final ServicioEvidenciasCartograficasAnaliticas evidenciasService = new ServicioEvidenciasCartograficasAnaliticas();
    private final ServicioHashForense hash = new ServicioHashForense();
    private final ServicioHuellaConfiguracionAnalitica huellaConfiguracion = new ServicioHuellaConfiguracionAnalitica();
    private final ServicioAuditoria auditoria = new ServicioAuditoria();
    private final ServicioTrazabilidadExportacionForense trazabilidad = new ServicioTrazabilidadExportacionForense();
    private final ReporteAnaliticoDAO reporteDAO = new ReporteAnaliticoDAO();
    private final GeneradorReporteAnaliticoUnificadoPDF generadorPdf =
            new GeneradorReporteAnaliticoUnificadoPDF();
    private final GeneradorDetalleAnaliticoUnificadoXLSX generadorXlsx =
            new GeneradorDetalleAnaliticoUnificadoXLSX();
    /**
     * Recomputes universe integrity from the configuration, both as a fallback before generation
     * and as the final check after publication.
     */
    private final ServicioIntegridadAnaliticaUnificada integridadCompat =
            new ServicioIntegridadAnaliticaUnificada();

    /**
     * Convenience overload with no current network snapshot, so neither generator receives network
     * data and the forensic detail gets no network fields.
     */
    public ResultadoGeneracionPaqueteAnalitico generar(Path carpetaDestino,
                                                       String nombreBase,
                                                       ResultadoAnalisisUnificado resultado,
                                                       ResultadoExploracionEntidad360 explorador) {
        return generar(carpetaDestino, nombreBase, resultado, explorador, null);
    }

    public ResultadoGeneracionPaqueteAnalitico generar(Path carpetaDestino,
                                                       String nombreBase,
                                                       ResultadoAnalisisUnificado resultado,
                                                       ResultadoExploracionEntidad360 explorador,
                                                       SnapshotRedRelacionalReporte redActual) {
        // Validation runs before the try block, so invalid input throws straight to the caller
        // without fallback auditing or forensic failure records.
        validar(carpetaDestino, nombreBase, resultado);

        // The absolute, normalized folder is used for every target path, so the record and the
        // forensic entries store full paths.
        Path carpeta = carpetaDestino.toAbsolutePath().normalize();
        // Both outputs share one sanitized base name; for example "Informe final.pdf" yields
        // INFORME_FINAL.pdf and INFORME_FINAL_DETALLE.xlsx.
        String base = normalizarNombreBase(nombreBase);
        Path pdf = carpeta.resolve(base + ".pdf");
        Path xlsx = carpeta.resolve(base + "_DETALLE.xlsx");
        // Identifies this package run in the forensic detail, the audit entries and the error log,
        // including on failure.
        String uuidPaquete = UUID.randomUUID().toString();
        // These locals track how far publication got, so the catch block can undo exactly the
        // steps that were done.
        Path staging = null;
        Path tempPdf = null;
        Path tempXlsx = null;
        Path backupPdf = null;
        Path backupXlsx = null;
        boolean pdfPublicado = false;
        boolean xlsxPublicado = false;
        boolean reportePersistido = false;
        RegistroReporteAnalitico registro = null;
        PreparacionExportacionForense prepPdf = null;
        PreparacionExportacionForense prepXlsx = null;

        // Checked exceptions from file operations and collaborators all go through the one catch
        // below; only RuntimeExceptions come back out unwrapped.
        try {
            Files.createDirectories(carpeta);
            // Evidence is listed once and the same list goes to the record and both generators, so
            // all three show the same count.
            List<EvidenciaCartograficaAnalitica> cart = evidenciasService
                    .listarIncluidasReporte(resultado.getIdAnalisis());
            // Integrity is settled before any file is written; if it cannot be confirmed, nothing
            // is created apart from the destination folder.
            IntegridadUniversoAnalitico integridad = obtenerIntegridad(resultado);
            String hashConfiguracion = huellaConfiguracion.calcular(resultado.getConfiguracion());
            // The record is built before generation because both generators print from it; its
            // file path and PDF hash are overwritten after publication.
            registro = construirRegistro(pdf, resultado, null, cart,
                    integridad.getSha256(), hashConfiguracion);
            ConstanciaForenseReporteAnalitico constanciaForense =
                    ConstanciaForenseReporteAnalitico.capturar();
            // Staging lives inside the destination folder so later moves stay on one file system,
            // which makes an atomic move possible; the leading dot hides it on Unix-like systems.
            staging = Files.createTempDirectory(carpeta,
                    ".beldelor-paquete-analitico-unificado-");
            tempPdf = staging.resolve(base + ".pdf");
            tempXlsx = staging.resolve(base + "_DETALLE.xlsx");
            // One detail string is shared by both exports; when a non-empty network snapshot is
            // given, its node count, relation count and view are appended.
            String detalleForense = detalleForense(
                    resultado, null, registro, uuidPaquete, integridad);
            if (redActual != null && redActual.tieneContenido()) {
                detalleForense += "; RED_ACTUAL=SI; RED_NODOS="
                        + redActual.getNodosVisibles()
                        + "; RED_RELACIONES=" + redActual.getRelacionesVisibles()
                        + "; RED_VISTA=" + seguro(redActual.getVista());
            }
            // Capped to the int range, for example 3,000,000,000 records are reported as
            // 2,147,483,647.
            int cantidad = saturarInt(resultado.getResumen().getRegistrosTotales());
            // Both exports are prepared before any file is generated, so a failure in either
            // generator can still be recorded against these preparations in the catch block.
            prepPdf = trazabilidad.prepararExportacion(
                    "REPORTE_ANALITICO_UNIFICADO_PDF", "PDF", "MODULO_ANALITICO",
                    pdf.toFile(), cantidad, null, detalleForense);
            prepXlsx = trazabilidad.prepararExportacion(
                    "DETALLE_ANALITICO_UNIFICADO_XLSX", "XLSX", "MODULO_ANALITICO",
                    xlsx.toFile(), cantidad, null, detalleForense);

            int paginas = generadorPdf.generar(
                    tempPdf, resultado, null, cart, registro, constanciaForense,
                    redActual);
            // Set before the XLSX generator runs; it receives the same record object, so it sees
            // the page count.
            registro.setPaginas(paginas);

            int hojas = generadorXlsx.generar(
                    tempXlsx, resultado, null, cart, registro, redActual);

            // Both files must exist and be non-empty before any existing published file is
            // touched.
            verificar(tempPdf, "PDF");
            verificar(tempXlsx, "XLSX");
            // Hashes taken in staging are the reference for checking that the move did not change
            // the content.
            String shaPdfEsperado = hash.calcularSha256Archivo(tempPdf.toFile());
            String shaXlsxEsperado = hash.calcularSha256Archivo(tempXlsx.toFile());

            // Existing outputs are moved into staging instead of being deleted, so the catch block
            // can put them back; a leftover backup is removed with the staging folder.
            if (Files.exists(pdf)) {
                backupPdf = staging.resolve("anterior_pdf.bak");
                moverAtomico(pdf, backupPdf);
            }
            if (Files.exists(xlsx)) {
                backupXlsx = staging.resolve("anterior_xlsx.bak");
                moverAtomico(xlsx, backupXlsx);
            }

            // The PDF is published first; each flag is set right after its move, so restore
            // deletes only a file this run actually placed.
            moverAtomico(tempPdf, pdf);
            tempPdf = null;
            pdfPublicado = true;
            moverAtomico(tempXlsx, xlsx);
            tempXlsx = null;
            xlsxPublicado = true;

            // Any mismatch here throws after both files are public, and the catch block then
            // deletes them and restores the backups.
            verificarHashPublicado(pdf, shaPdfEsperado, "PDF");
            verificarHashPublicado(xlsx, shaXlsxEsperado, "XLSX");
            // These hashes are read from the published files and are the values stored in the
            // record, the audit entry and the returned result.
            String shaPdf = hash.calcularSha256Archivo(pdf.toFile());
            String shaXlsx = hash.calcularSha256Archivo(xlsx.toFile());
            // Runs after publishing, so a universe that changed during generation rolls back the
            // published package.
            verificarIntegridadFinalEmision(resultado, integridad);

            // Solo después de verificar ambos archivos se registra el reporte definitivo.
            registro.setArchivo(pdf.toString());
            registro.setSha256(shaPdf);
            // The insert happens only after every file and integrity check passes; from here on a
            // failure must also delete this row, which the flag below signals.
            reporteDAO.insertar(registro);
            reportePersistido = true;

            // Each export outcome carries the shared detail plus its own page or sheet count and
            // template tag.
            ResultadoExportacionForense rfPdf = resultadoForense(
                    pdf, cantidad,
                    "Reporte Analítico BELDELOR PDF generado correctamente.",
                    detalleForense + "; PAGINAS=" + paginas
                            + "; PLANTILLA=ANALITICO-UNICO-SINTETICO-R12-BELDELOR-7.5.1-2026.10");
            ResultadoExportacionForense rfXlsx = resultadoForense(
                    xlsx, cantidad,
                    "Detalle Analítico BELDELOR XLSX generado correctamente.",
                    detalleForense + "; HOJAS=" + hojas
                            + "; PLANTILLA=ANALITICO-UNICO-XLSX-R8-BELDELOR-7.5.1-2026.10");
            List<PreparacionExportacionForense> preparaciones = new ArrayList<>();
            preparaciones.add(prepPdf);
            preparaciones.add(prepXlsx);
            List<ResultadoExportacionForense> resultadosForenses = new ArrayList<>();
            resultadosForenses.add(rfPdf);
            resultadosForenses.add(rfXlsx);
            // Both outcomes are registered in one call, in the same order as the preparations, so
            // index 0 is the PDF and index 1 the XLSX.
            List<RegistroExportacionForense> registrosForenses =
                    trazabilidad.registrarResultadosAtomicos(preparaciones,
                            resultadosForenses);
            // A missing or shorter result list gives null here, and the audit text then shows
            // export id 0.
            RegistroExportacionForense regForensePdf = registroEn(registrosForenses, 0);
            RegistroExportacionForense regForenseXlsx = registroEn(registrosForenses, 1);
            // registro is assigned twice in this method, so the lambda needs an effectively final
            // copy.
            RegistroReporteAnalitico registroAuditoria = registro;
            String shaPdfAuditoria = shaPdf;
            String shaXlsxAuditoria = shaXlsx;
            // Audit errors are only logged by auditarSeguro, so a failed audit never rolls back a
            // package that is already published and registered.
            auditarSeguro(() -> auditoria.registrar(
                    "ANALISIS",
                    "GENERAR_PAQUETE_ANALITICO_UNIFICADO",
                    "UUID_PAQUETE_ANALITICO=" + uuidPaquete
                            + "; ID_ANALISIS=" + resultado.getIdAnalisis()
                            + "; UNIVERSO=" + resultado.getConfiguracion().getUniversoDatos()
                            + "; PDF=" + pdf + "; SHA256_PDF=" + shaPdfAuditoria
                            + "; XLSX=" + xlsx + "; SHA256_XLSX=" + shaXlsxAuditoria
                            + "; HASH_UNIVERSO_ANALITICO=" + registroAuditoria.getHashDataset()
                            + "; HASH_CONFIGURACION=" + registroAuditoria.getHashConfiguracion()
                            + "; UNIVERSO_PARAMETRIZABLE=SI; INTEGRIDAD_FINAL_EMISION=VERIFICADA"
                            + "; ID_EXPORTACION_FORENSE_PDF=" + idForense(regForensePdf)
                            + "; ID_EXPORTACION_FORENSE_XLSX=" + idForense(regForenseXlsx)
                            + "; EMISION_ATOMICA=SI",
                    cantidad));

            // Backups are dropped only on success; the finally block would remove them with the
            // staging folder anyway.
            eliminarSeguro(backupPdf);
            backupPdf = null;
            eliminarSeguro(backupXlsx);
            backupXlsx = null;
            ResultadoGeneracionReporteAnalitico resultadoPdf =
                    new ResultadoGeneracionReporteAnalitico(pdf, registro);
            return new ResultadoGeneracionPaqueteAnalitico(
                    uuidPaquete, pdf, xlsx, resultadoPdf, shaPdf, shaXlsx);
        } catch (Exception ex) {
            // resultado is non-null here because validar ran before the try block.
            System.err.println("[PaqueteAnalitico][ERROR] ID_ANALISIS="
                    + seguro(resultado.getIdAnalisis())
                    + "; UUID_PAQUETE=" + uuidPaquete);
            ex.printStackTrace(System.err);
            // A preparation is marked failed only while isActiva reports it still open, so one
            // already closed by the combined registration is left alone.
            if (prepPdf != null && prepPdf.isActiva()) {
                try {
                    trazabilidad.registrarFallo(prepPdf,
                            "Generación del PDF analítico fallida.",
                            "UUID_PAQUETE=" + uuidPaquete + "; ERROR=" + ex.toString());
                } catch (Exception falloRegistro) {
                    // A failure to record the failure is attached to the original exception as
                    // suppressed, so the original cause still reaches the caller.
                    ex.addSuppressed(falloRegistro);
                    System.err.println("[PaqueteAnalitico][FORENSE][ERROR_REGISTRO_PDF] "
                            + falloRegistro);
                }
            }
            if (prepXlsx != null && prepXlsx.isActiva()) {
                try {
                    trazabilidad.registrarFallo(prepXlsx,
                            "Generación del XLSX analítico fallida.",
                            "UUID_PAQUETE=" + uuidPaquete + "; ERROR=" + ex.toString());
                } catch (Exception falloRegistro) {
                    ex.addSuppressed(falloRegistro);
                    System.err.println("[PaqueteAnalitico][FORENSE][ERROR_REGISTRO_XLSX] "
                            + falloRegistro);
                }
            }

            // The database row is removed first, then the files are restored, so no report row
            // points to a file that was reverted.
            if (reportePersistido && registro != null) {
                try {
                    reporteDAO.eliminarPorUuid(registro.getUuidReporte());
                } catch (Exception reversaDao) {
                    ex.addSuppressed(reversaDao);
                }
            }
            // Restores must finish before finally deletes the staging folder, because the backups
            // live inside it; each one is tried separately so one failure does not skip the other.
            try {
                restaurar(pdf, backupPdf, pdfPublicado);
                backupPdf = null;
            } catch (Exception reversa) { ex.addSuppressed(reversa); }
            try {
                restaurar(xlsx, backupXlsx, xlsxPublicado);
                backupXlsx = null;
            } catch (Exception reversa) { ex.addSuppressed(reversa); }

            // A null exception message shows as empty text instead of the word null.
            String error = ex.getClass().getSimpleName() + ": " + seguro(ex.getMessage());
            // The record count falls back to 0 when the summary is missing, so building the
            // failure audit entry cannot itself throw.
            auditarSeguro(() -> auditoria.registrar(
                    "ANALISIS",
                    "GENERAR_PAQUETE_ANALITICO_UNIFICADO_FALLIDO",
                    "UUID_PAQUETE_ANALITICO=" + uuidPaquete
                            + "; ID_ANALISIS=" + seguro(resultado.getIdAnalisis())
                            + "; PDF=" + pdf + "; XLSX=" + xlsx
                            + "; SALIDA_PARCIAL_CONSERVADA=NO"
                            + "; ERROR=" + error,
                    resultado.getResumen() == null ? 0
                            : saturarInt(resultado.getResumen().getRegistrosTotales())));
            // Checked exceptions are wrapped in IllegalStateException with the original as cause,
            // so callers only need to handle unchecked exceptions.
            throw ex instanceof RuntimeException ? (RuntimeException) ex
                    : new IllegalStateException(
                    "No se pudo completar el Paquete Analítico Unificado BELDELOR.", ex);
        } finally {
            // Runs on success and failure alike and removes temp outputs and any backup that was
            // not restored; errors here are swallowed.
            eliminarRecursivamente(staging);
        }
    }

    /**
     * Throws unless a fresh integrity run finishes, its record count matches both the summary and
     * the earlier integrity, and its SHA-256 matches the earlier one ignoring case.
     */
    private void verificarIntegridadFinalEmision(ResultadoAnalisisUnificado resultado,
                                                 IntegridadUniversoAnalitico esperada) {
        if (resultado == null || resultado.getConfiguracion() == null || esperada == null) {
            throw new IllegalStateException(
                    "No pudo verificarse la integridad final del universo analítico.");
        }
        IntegridadUniversoAnalitico finalEmision =
                integridadCompat.calcular(resultado.getConfiguracion());
        // When no summary exists, the expected count comes only from the earlier integrity, so the
        // two comparisons below amount to one.
        long registrosEsperados = resultado.getResumen() == null
                ? esperada.getRegistros()
                : resultado.getResumen().getRegistrosTotales();
        // An interrupted recount is rejected even if its partial numbers happen to match.
        if (!finalEmision.isRecorridoCompleto()) {
            throw new IllegalStateException(
                    "La verificación final del universo fue interrumpida. "
                            + "El paquete analítico no se emitirá como íntegro.");
        }
        // For example, an expected 1,500 with a final count of 1,502 fails, and the message shows
        // both numbers.
        if (finalEmision.getRegistros() != registrosEsperados
                || finalEmision.getRegistros() != esperada.getRegistros()) {
            throw new IllegalStateException(
                    "El universo cambió durante la emisión del paquete analítico "
                            + "(recuento esperado: " + registrosEsperados
                            + ", recuento final: " + finalEmision.getRegistros()
                            + "). Vuelva a ejecutar el análisis antes de emitir documentación.");
        }
        String hashEsperado = seguro(esperada.getSha256());
        String hashFinal = seguro(finalEmision.getSha256());
        // An empty hash on either side counts as a mismatch, so two empty values never pass as
        // equal.
        if (hashEsperado.isEmpty() || hashFinal.isEmpty()
                || !hashEsperado.equalsIgnoreCase(hashFinal)) {
            throw new IllegalStateException(
                    "El SHA-256 lógico del universo cambió durante la emisión del paquete "
                            + "analítico. Vuelva a ejecutar el análisis antes de emitir "
                            + "documentación.");
        }
    }

    /**
     * Reuses the integrity stored on the analysis when its traversal is complete, its count equals
     * the summary total and its hash is non-blank; otherwise it recomputes and applies the same
     * three tests, and throws if those fail too.
     */
    private IntegridadUniversoAnalitico obtenerIntegridad(ResultadoAnalisisUnificado resultado) {
        IntegridadUniversoAnalitico actual = resultado.getIntegridadUniverso();
        long total = resultado.getResumen().getRegistrosTotales();
        if (actual != null && actual.isRecorridoCompleto()
                && actual.getRegistros() == total
                && !seguro(actual.getSha256()).isEmpty()) return actual;
        IntegridadUniversoAnalitico recalculada =
                integridadCompat.calcular(resultado.getConfiguracion());
        if (recalculada.isRecorridoCompleto()
                && recalculada.getRegistros() == total
                && !seguro(recalculada.getSha256()).isEmpty()) return recalculada;
        throw new IllegalStateException(
                "No pudo confirmarse la integridad lógica del universo analítico seleccionado.");
    }

    /**
     * Fills every field known before generation; page count, final path and PDF hash are set later
     * by generar.
     */
    private RegistroReporteAnalitico construirRegistro(Path pdf,
                                                       ResultadoAnalisisUnificado resultado,
                                                       ResultadoExploracionEntidad360 explorador,
                                                       List<EvidenciaCartograficaAnalitica> cart,
                                                       String hashDataset,
                                                       String hashConfiguracion) {
        RegistroReporteAnalitico r = new RegistroReporteAnalitico();
        // The report UUID differs from the package UUID, and it is the key the catch block uses to
        // delete the row.
        r.setUuidReporte(UUID.randomUUID().toString());
        r.setIdAnalisis(resultado.getIdAnalisis());
        r.setFechaHora(LocalDateTime.now().format(FECHA_REGISTRO));
        r.setArchivo(pdf.toAbsolutePath().normalize().toString());
        r.setHashDataset(hashDataset);
        r.setHashConfiguracion(hashConfiguracion);
        r.setEventos(saturarInt(resultado.getResumen().getRegistrosTotales()));
        // Counts entities as the largest of several sources, never their sum.
        r.setEntidades(contarEntidades(resultado, explorador));
        r.setEvidencias(cart == null ? 0 : cart.size());
        r.setModoAnalisis("ANÁLISIS ÚNICO · "
                + resultado.getConfiguracion().getUniversoDatos().getTextoVisible());
        r.setNivelRepresentacion("UNIVERSO PARAMETRIZABLE · REFERENCIAS GENERAL/OTRAS");
        // Called with null for the explorer, as construirRegistro is from generar.
        r.setParametrosAnalisis(parametrosHumanos(resultado, null));
        // Runs last, so a forensic session can add its fields to an otherwise complete record.
        completarSesionForense(r);
        return r;
    }

    /**
     * Reads the active forensic session at record-building time; without one, only the version is
     * set and the session UUID, cover and case fields stay as the record created them.
     */
    private void completarSesionForense(RegistroReporteAnalitico r) {
        SesionModoForense sesion = new ServicioModoForense().obtenerSesionActiva();
        if (sesion == null) {
            r.setVersionBeldelor(VERSION_POR_DEFECTO);
            return;
        }
        r.setUuidSesionForense(sesion.getUuidSesion());
        r.setCaratulaForense(sesion.getCaratula());
        r.setExpedientes(sesion.getNumeroCausaExpediente());
        r.setVersionBeldelor(VERSION_POR_DEFECTO);
    }

    /**
     * Takes the maximum, not the sum; for example 12 profiles, 30 observed entities and 25 network
     * nodes give 30. Each source counts only when present, and the result is capped to the int
     * range.
     */
    private int contarEntidades(ResultadoAnalisisUnificado r,
                                ResultadoExploracionEntidad360 explorador) {
        long total = 0;
        if (r.getSintesis() != null) {
            total = Math.max(total, r.getSintesis().getTotalPerfiles());
        }
        if (r.getRelacional() != null) {
            total = Math.max(total, r.getRelacional().getTotalEntidadesObservadas());
        }
        if (r.getRedMultirrelacional() != null) {
            total = Math.max(total, r.getRedMultirrelacional().getNodos().size());
        }
        if (explorador != null) {
            total = Math.max(total, explorador.getEntidades().size());
        }
        return saturarInt(total);
    }

    private String canonicoConfiguracion(ResultadoAnalisisUnificado r,
                                         ResultadoExploracionEntidad360 explorador) {
        return r == null ? "" :
                huellaConfiguracion.canonico(r.getConfiguracion());
    }

    /**
     * Builds a readable one-line summary of the configuration stored in the record; the explorer
     * parameter is not read.
     */
    private String parametrosHumanos(ResultadoAnalisisUnificado r,
                                     ResultadoExploracionEntidad360 explorador) {
        ConfiguracionUniversoAnalitico c = r.getConfiguracion();
        String familias = c.getFamiliasAnalisis().stream()
                .map(FamiliaAnalisisSeleccionable::getTextoVisible)
                .collect(Collectors.joining(" | "));
        // OTHER sources show as "todas" when all are included, as the id list otherwise, or as "no
        // aplica" when the universe excludes them.
        String fuentes = c.getUniversoDatos().incluyeOtrasFuentes()
                ? (c.isIncluirTodasFuentesOtras() ? "todas"
                : c.getIdsFuentesOtras().toString())
                : "no aplica";
        List<CriterioAnalisisPersonalizado> criterios =
                CacheCriteriosAnalisisPersonalizados.obtener(c);
        // For example, three criteria in groups 1, 1 and 2 give "3 criterio(s) en 2 grupo(s)".
        String resumenCriterios = criterios.isEmpty() ? "sin criterios adicionales"
                : criterios.size() + " criterio(s) en "
                + contarGrupos(criterios) + " grupo(s)";
        return "Universo=" + c.getUniversoDatos().getTextoVisible()
                + "; abonados=" + c.getIdsAbonados()
                + "; SIN ASIGNAR=" + ContextoSinAsignarAnalitico.incluirSinAsignar(c)
                + "; fuentes OTRAS=" + fuentes
                + "; período=" + (c.isTodoPeriodo() ? "todo"
                : c.getDesde() + " a " + c.getHasta())
                + "; ventana=" + c.getVentanaTemporalMinutos() + " min"
                + "; recurrencia=" + c.getRecurrenciaMinima()
                + "; familias=" + familias
                + "; criterios del universo=" + resumenCriterios;
    }

    /**
     * Counts distinct group numbers and skips null entries; a null list gives 0.
     */
    private int contarGrupos(List<CriterioAnalisisPersonalizado> criterios) {
        LinkedHashSet<Integer> grupos = new LinkedHashSet<>();
        if (criterios != null) {
            for (CriterioAnalisisPersonalizado c : criterios) {
                if (c != null) grupos.add(c.getGrupo());
            }
        }
        return grupos.size();
    }

    /**
     * Produces the semicolon-separated key=value text attached to both forensic exports; extra
     * fields are appended by generar in the same format.
     */
    private String detalleForense(ResultadoAnalisisUnificado r,
                                  ResultadoExploracionEntidad360 explorador,
                                  RegistroReporteAnalitico registro,
                                  String uuidPaquete,
                                  IntegridadUniversoAnalitico integridad) {
        return "UUID_PAQUETE_ANALITICO=" + seguro(uuidPaquete)
                + "; UUID_REPORTE=" + registro.getUuidReporte()
                + "; ID_ANALISIS=" + seguro(r.getIdAnalisis())
                + "; UNIVERSO=" + r.getConfiguracion().getUniversoDatos()
                + "; REGISTROS_UNIVERSO=" + integridad.getRegistros()
                + "; HASH_UNIVERSO_ANALITICO=" + integridad.getSha256()
                + "; HASH_CONFIGURACION_ANALITICA=" + registro.getHashConfiguracion()
                + "; FAMILIAS=" + r.getConfiguracion().getFamiliasAnalisis()
                + "; CRITERIOS_UNIVERSO="
                + CacheCriteriosAnalisisPersonalizados.obtener(r.getConfiguracion()).size()
                + "; UNIVERSO_PARAMETRIZABLE=SI"
                + "; RECORRIDO_COMPLETO=" + integridad.isRecorridoCompleto()
                + "; ANEXO_REGISTROS_PDF=COMPLETO_Y_VERIFICADO"
                + "; CONSTANCIA_FORENSE_PDF=SI_CUANDO_SESION_ACTIVA"
                + "; IDENTIDAD_REFERENCIAS=GENERAL:G:id_evento|OTRAS:O:id_fuente:id_registro";
    }

    /**
     * Builds a GENERATED outcome with zero omitted records, since a failed file never reaches this
     * step.
     */
    private ResultadoExportacionForense resultadoForense(Path archivo,
                                                         int cantidad,
                                                         String mensaje,
                                                         String observaciones) {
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
     * Rejects a missing folder, a blank base name, an analysis without configuration or summary,
     * zero or negative totals, or an incomplete traversal in either the analysis or its summary.
     */
    private void validar(Path carpetaDestino,
                         String nombreBase,
                         ResultadoAnalisisUnificado resultado) {
        if (carpetaDestino == null) {
            throw new IllegalArgumentException("Debe indicar una carpeta de destino.");
        }
        // A name of only spaces is blank after trimming; normalizarNombreBase later replaces a
        // name left empty after cleaning.
        if (seguro(nombreBase).isEmpty()) {
            throw new IllegalArgumentException("El nombre base del paquete es obligatorio.");
        }
        if (resultado == null || resultado.getConfiguracion() == null
                || resultado.getResumen() == null
                || resultado.getResumen().getRegistrosTotales() <= 0) {
            throw new IllegalStateException(
                    "No existe un análisis unificado vigente con registros para exportar.");
        }
        if (!resultado.isRecorridoCompleto()
                || !resultado.getResumen().isRecorridoCompleto()) {
            throw new IllegalStateException(
                    "El análisis unificado no terminó su recorrido completo; "
                            + "no se emitirá un paquete como si fuera íntegro.");
        }
    }

    /**
     * Fails on a missing path, a non-regular file or a zero-byte file.
     */
    private void verificar(Path archivo, String formato) throws Exception {
        if (archivo == null || !Files.isRegularFile(archivo)
                || Files.size(archivo) <= 0) {
            throw new IllegalStateException(
                    "No se generó correctamente la salida " + formato + ".");
        }
    }

    /**
     * Compares the published file with the hash taken in staging, ignoring case.
     */
    private void verificarHashPublicado(Path archivo, String esperado, String formato)
            throws Exception {
        verificar(archivo, formato);
        String real = hash.calcularSha256Archivo(archivo.toFile());
        if (!seguro(esperado).equalsIgnoreCase(seguro(real))) {
            throw new IllegalStateException("La salida " + formato
                    + " cambió entre staging y publicación.");
        }
    }

    /**
     * Returns null for a null list or an index outside it, instead of throwing.
     */
    private RegistroExportacionForense registroEn(
            List<RegistroExportacionForense> registros, int indice) {
        return registros != null && indice >= 0 && indice < registros.size()
                ? registros.get(indice) : null;
    }

    private long idForense(RegistroExportacionForense r) {
        return r == null ? 0 : r.getIdExportacion();
    }

    /**
     * Deletes the target only if this run published it, then moves any remaining backup back; with
     * neither set it does nothing.
     */
    private void restaurar(Path destino, Path respaldo, boolean publicado) throws Exception {
        if (publicado) Files.deleteIfExists(destino);
        if (respaldo != null && Files.exists(respaldo)) {
            moverAtomico(respaldo, destino);
        }
    }

    /**
     * Tries an atomic move first and falls back to a plain replacing move only when the file
     * system cannot move atomically; other errors pass to the caller.
     */
    private void moverAtomico(Path origen, Path destino) throws Exception {
        try {
            Files.move(origen, destino, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origen, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes the folder and everything under it, swallowing all errors.
     */
    private void eliminarRecursivamente(Path carpeta) {
        if (carpeta == null || !Files.exists(carpeta)) return;
        try (Stream<Path> stream = Files.walk(carpeta)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when its turn comes.
            stream.sorted(Comparator.reverseOrder())
                    .forEach(this::eliminarSeguro);
        } catch (Exception ignorado) {
            // Limpieza de mejor esfuerzo: un fallo aquí no altera el resultado.
        }
    }

    private void eliminarSeguro(Path archivo) {
        if (archivo == null) return;
        try { Files.deleteIfExists(archivo); } catch (Exception ignorado) { }
    }

    /**
     * Logs and swallows any exception, so auditing never changes the outcome or replaces the
     * original error.
     */
    private void auditarSeguro(Runnable r) {
        try { r.run(); } catch (Exception ex) {
            System.err.println("[PaqueteAnalitico][AUDITORIA][ERROR] " + ex);
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Example: "  informe 2/B.PDF" becomes "informe 2_B", then "informe_2_B", and is returned as
     * "INFORME_2_B".
     */
    private String normalizarNombreBase(String nombreBase) {
        // The extension is removed without regard to case, and only at the end of the name.
        String limpio = seguro(nombreBase)
                .replaceAll("(?i)\\.(pdf|xlsx)$", "");
        // Letters without accents, digits, Spanish accented letters, dot, underscore, space and
        // hyphen are kept; anything else becomes an underscore.
        limpio = limpio.replaceAll("[^A-Za-z0-9ÁÉÍÓÚÜÑáéíóúüñ._ -]", "_");
        limpio = limpio.replaceAll("\\s+", "_").replaceAll("_+", "_");
        // Leading and trailing dots, underscores, spaces and hyphens are removed, so a name such
        // as "??" ends up empty and gets the default.
        limpio = limpio.replaceAll("^[._ -]+|[._ -]+$", "");
        if (limpio.isEmpty()) limpio = "PAQUETE_ANALITICO_BELDELOR";
        // The 120-character limit is applied before the base is combined with a suffix and
        // extension.
        if (limpio.length() > 120) limpio = limpio.substring(0, 120);
        return limpio.toUpperCase(Locale.ROOT);
    }

    /**
     * Clamps to 0..Integer.MAX_VALUE; for example -5 gives 0.
     */
    private int saturarInt(long v) {
        if (v <= 0) return 0;
        return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) v;
    }

    /**
     * Turns null into an empty string and trims everything else, so callers can test for blank
     * values with isEmpty.
     */
    private String seguro(Object v) {
        return v == null ? "" : String.valueOf(v).trim();
    }
}
