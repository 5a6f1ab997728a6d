/*
 * Exports the reference context of an analysis result as a PDF, and also as an exhaustive XLSX
 * when PoliticaDocumentalReferenciasPDF requires one for the total. exportar checks that the
 * analysis is current, summarises up to MAX_DETALLE_PDF rows, and writes every output into a
 * dot-prefixed staging folder beside the destination. It then prepares the forensic trace entries,
 * moves the files into place, hashes them and records the results atomically. On failure it
 * records the failure on each preparation and deletes anything already published, and the staging
 * folder is always removed. EscritorReferencias is the page-layout engine shared by both PDF
 * variants.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.FilaReferenciaContextualAnalitica;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResumenReferenciasContextualesAnaliticas;
import Modelo.EstadoExportacionForense;
import Modelo.PoliticaDocumentalReferenciasPDF;
import Modelo.PreparacionExportacionForense;
import Modelo.ResultadoExportacionForense;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * PDF documental del contexto de referencias de un resultado analítico. Hasta 60 referencias el
 * PDF es autocontenido; desde la 61 se emite un PDF sintético con las primeras 60 y, en forma
 * obligatoria y atómica, el XLSX exhaustivo con el subconjunto completo.
 */
public final class ServicioExportacionContextoReferenciasAnaliticasPDF {

    /**
     * Written into each PDF's custom metadata and into every page footer.
     */
    public static final String VERSION_PLANTILLA = "REFERENCIAS-CONTEXTUALES-R3-2026.09";
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Caps both the preview rows requested from resumir and the references printed in the PDF.
     */
    private static final int MAX_DETALLE_PDF = PoliticaDocumentalReferenciasPDF.MAX_REFERENCIAS_PDF_AUTOCONTENIDO;

    public static final class Resultado {
        private final File archivo;
        private final String sha256;
        private final long referencias;
        private final boolean pdfSintetico;
        private final File archivoXlsx;
        private final String sha256Xlsx;

        /**
         * In the self-contained case, archivoXlsx and sha256Xlsx are null.
         */
        Resultado(File archivo, String sha256, long referencias, boolean pdfSintetico,
                  File archivoXlsx, String sha256Xlsx) {
            this.archivo = archivo;
            this.sha256 = sha256;
            this.referencias = referencias;
            this.pdfSintetico = pdfSintetico;
            this.archivoXlsx = archivoXlsx;
            this.sha256Xlsx = sha256Xlsx;
        }

        public File getArchivo() { return archivo; }
        public String getSha256() { return sha256; }
        public long getReferencias() { return referencias; }
        public boolean isPdfSintetico() { return pdfSintetico; }
        public File getArchivoXlsx() { return archivoXlsx; }
        public String getSha256Xlsx() { return sha256Xlsx; }
        /**
         * True only for the synthetic variant, because xlsx is null otherwise.
         */
        public boolean tieneXlsxAsociado() { return archivoXlsx != null; }
    }

    public Resultado exportar(ResultadoAnalisisUnificado resultado,
                              ConsultaReferenciasContextualesAnaliticas consulta,
                              File destino) throws Exception {
        if (resultado == null || resultado.getConfiguracion() == null) {
            throw new IllegalArgumentException("No existe un resultado analítico vigente.");
        }
        if (consulta == null || destino == null) {
            throw new IllegalArgumentException("La consulta y el destino del PDF son obligatorios.");
        }
        ServicioTrazabilidadExportacionForense trazabilidad = new ServicioTrazabilidadExportacionForense();
        // Checked before anything is read or written, so an output of a superseded analysis
        // leaves nothing on disk.
        trazabilidad.validarContextoAnaliticoVigente(resultado.getIdAnalisis());

        ResumenReferenciasContextualesAnaliticas resumen = new ServicioReferenciasContextualesAnaliticas()
                .resumir(resultado, consulta, MAX_DETALLE_PDF, 0);
        // This fails before the staging folder exists, so nothing is left on disk.
        if (resumen == null || resumen.getTotal() <= 0L) {
            throw new IllegalStateException("El resultado no contiene referencias para documentar.");
        }
        boolean sintetico = PoliticaDocumentalReferenciasPDF.requiereXlsx(resumen.getTotal());

        File pdf = destino.getAbsoluteFile();
        // Example: "informe" becomes "informe.pdf", while "Informe.PDF" is kept because the check
        // ignores case.
        if (!pdf.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            pdf = new File(pdf.getParentFile(), pdf.getName() + ".pdf");
        }
        File carpeta = pdf.getParentFile();
        Files.createDirectories(carpeta.toPath());
        // Drops the last four characters, so "Informe.PDF" gives the base "Informe" and the XLSX
        // name "Informe_DETALLE_EXHAUSTIVO.xlsx".
        String base = pdf.getName().substring(0, pdf.getName().length() - 4);
        File xlsx = sintetico ? new File(carpeta, base + "_DETALLE_EXHAUSTIVO.xlsx") : null;
        String detalle = ServicioExportacionReferenciasContextualesAnaliticas.detalleForense(resultado, consulta)
                + " | Referencias=" + resumen.getTotal() + " | PDF_SINTETICO=" + (sintetico ? "SI" : "NO");

        // Staging sits inside the target folder so the final moves stay on one file system; it is
        // created only after every check has passed.
        Path staging = Files.createTempDirectory(carpeta.toPath(), ".beldelor-referencias-");
        // Holds final-path files to delete if a later step fails; it is cleared on success so the
        // finally block keeps them.
        List<File> publicados = new ArrayList<>();
        PreparacionExportacionForense prepPdf = null;
        PreparacionExportacionForense prepXlsx = null;
        try {
            ServicioExportacionReferenciasContextualesAnaliticas.Resultado exhaustivo = null;
            if (sintetico) {
                // The XLSX is written first because the synthetic PDF prints its record count and
                // SHA-256.
                File destinoStaging = staging.resolve(xlsx.getName()).toFile();
                exhaustivo = new ServicioExportacionReferenciasContextualesAnaliticas()
                        .exportarSinRegistrar(resultado, consulta, destinoStaging);
            }
            File pdfStaging = staging.resolve(pdf.getName()).toFile();
            if (sintetico) {
                escribirPdfSintetico(pdfStaging, resultado, consulta, resumen, xlsx.getName(), exhaustivo);
            } else {
                escribirPdfCompleto(pdfStaging, resultado, consulta, resumen);
            }

            List<PreparacionExportacionForense> preparaciones = new ArrayList<>();
            List<ResultadoExportacionForense> resultados = new ArrayList<>();
            // Trace entries are prepared after both files exist in staging but before anything
            // reaches the destination.
            prepPdf = trazabilidad.prepararExportacion(
                    "REFERENCIAS_CONTEXTUALES_ANALITICAS_PDF", "PDF", "MODULO_ANALITICO", pdf,
                    ServicioExportacionReferenciasContextualesAnaliticas.cantidad(resumen.getTotal()), null, detalle);
            prepXlsx = sintetico
                    ? trazabilidad.prepararExportacion("REFERENCIAS_CONTEXTUALES_ANALITICAS_XLSX", "XLSX",
                    "MODULO_ANALITICO", xlsx,
                    ServicioExportacionReferenciasContextualesAnaliticas.cantidad(resumen.getTotal()), null, detalle)
                    : null;

            if (sintetico) {
                // The XLSX is published before the PDF, and each file joins publicados right after
                // its move.
                ServicioExportacionMapaCalorAnalitico.mover(staging.resolve(xlsx.getName()).toFile(), xlsx);
                publicados.add(xlsx);
            }
            ServicioExportacionMapaCalorAnalitico.mover(pdfStaging, pdf);
            publicados.add(pdf);
            ServicioHashForense hash = new ServicioHashForense();
            // Hashes are taken from the files at their final paths.
            String shaPdf = hash.calcularSha256Archivo(pdf);
            String shaXlsx = sintetico ? hash.calcularSha256Archivo(xlsx) : "";

            // Only active preparations are recorded; when neither is active, no results are
            // registered, but the published files stay.
            if (prepPdf.isActiva()) {
                preparaciones.add(prepPdf);
                resultados.add(resultadoForense(pdf, resumen.getTotal(), detalle + " | SHA-256=" + shaPdf));
            }
            if (prepXlsx != null && prepXlsx.isActiva()) {
                preparaciones.add(prepXlsx);
                resultados.add(resultadoForense(xlsx, resumen.getTotal(), detalle + " | SHA-256=" + shaXlsx));
            }
            if (!preparaciones.isEmpty()) {
                trazabilidad.registrarResultadosAtomicos(preparaciones, resultados);
            }
            // Emptying the list here is what keeps the finally block from deleting the outputs
            // just returned.
            publicados.clear();
            return new Resultado(pdf, shaPdf, resumen.getTotal(), sintetico, xlsx, sintetico ? shaXlsx : null);
        } catch (Exception ex) {
            // Both preparations are passed, including any that are still null because the failure
            // happened before they were created.
            for (PreparacionExportacionForense prep : new PreparacionExportacionForense[]{prepPdf, prepXlsx}) {
                ServicioExportacionReferenciasContextualesAnaliticas.registrarFallo(trazabilidad, prep,
                        "No se pudo exportar el contexto de referencias analíticas.", ex);
            }
            // The original exception is rethrown unchanged after the failures are recorded.
            throw ex;
        } finally {
            // Outputs already published are withdrawn when a later step failed.
            for (File f : publicados) {
                // Deletion errors are swallowed so that they do not replace the exception in
                // flight.
                try { Files.deleteIfExists(f.toPath()); } catch (Exception ignored) { }
            }
            // Runs on success and on failure alike.
            ServicioPaqueteAnalitico.eliminarRecursivamente(staging);
        }
    }

    private void escribirPdfCompleto(File destino, ResultadoAnalisisUnificado resultado,
                                     ConsultaReferenciasContextualesAnaliticas consulta,
                                     ResumenReferenciasContextualesAnaliticas resumen) throws Exception {
        // try-with-resources closes the page stream and the document even when saving fails.
        try (EscritorReferencias w = new EscritorReferencias(resultado, consulta)) {
            w.encabezado(resumen, false);
            w.titulo("REFERENCIAS DOCUMENTADAS");
            escribirReferencias(w, resumen.getVistaPrevia());
            w.guardar(destino);
        }
    }

    private void escribirPdfSintetico(File destino, ResultadoAnalisisUnificado resultado,
                                      ConsultaReferenciasContextualesAnaliticas consulta,
                                      ResumenReferenciasContextualesAnaliticas resumen,
                                      String nombreXlsx,
                                      ServicioExportacionReferenciasContextualesAnaliticas.Resultado exhaustivo)
            throws Exception {
        try (EscritorReferencias w = new EscritorReferencias(resultado, consulta)) {
            w.encabezado(resumen, true);
            w.titulo("DETALLE EXHAUSTIVO ASOCIADO");
            w.campo(new Campo("Archivo XLSX", nombreXlsx));
            w.campo(new Campo("Referencias en el XLSX", String.valueOf(exhaustivo.getRegistros())));
            w.campo(new Campo("SHA-256 XLSX", exhaustivo.getSha256()));
            w.parrafo("El contexto supera " + MAX_DETALLE_PDF + " referencias. Este PDF documenta las primeras "
                    + MAX_DETALLE_PDF + ". Desde la referencia 61 el detalle completo se documenta en el XLSX "
                    + "exhaustivo asociado, generado en la misma emisión.");
            w.titulo("PRIMERAS " + MAX_DETALLE_PDF + " REFERENCIAS");
            escribirReferencias(w, resumen.getVistaPrevia());
            w.guardar(destino);
        }
    }

    private static void escribirReferencias(EscritorReferencias w, List<FilaReferenciaContextualAnalitica> filas)
            throws Exception {
        // Numbering restarts at 1 on each call; the third row prints as "3. " followed by its
        // visible reference.
        int n = 0;
        for (FilaReferenciaContextualAnalitica f : filas) {
            n++;
            String cab = f.getReferenciaDocumentalVisible();
            // Each reference is three blocks: a header, an identity line and a detail line with
            // the parties, the cell, the place and any technical ids.
            w.referencia(n + ". " + cab,
                    "ID persistente: " + f.getReferencia() + " · " + f.getOrdenVisible() + " · "
                            + ServicioExportacionReferenciasContextualesAnaliticas.fecha(f.getMomento()) + " · "
                            + ServicioExportacionReferenciasContextualesAnaliticas.repositorio(f)
                            + (f.getTipo().isEmpty() ? "" : " · " + f.getTipo()),
                    "A: " + guion(f.getNumeroA()) + " · B: " + guion(f.getNumeroB())
                            + " · Celda: " + guion(f.getCelda()) + " · " + guion(f.getLocalidad())
                            + " (" + guion(f.getProvincia()) + ")"
                            + tecnico(f));
        }
    }

    private static String tecnico(FilaReferenciaContextualAnalitica f) {
        StringBuilder sb = new StringBuilder();
        if (!f.getImei().isEmpty()) sb.append(" · IMEI ").append(f.getImei());
        if (!f.getImsi().isEmpty()) sb.append(" · IMSI ").append(f.getImsi());
        if (!f.getIp().isEmpty()) sb.append(" · IP ").append(f.getIp());
        return sb.toString();
    }

    private static String guion(String v) {
        // null, "" and "  " all become "—"; any other value is trimmed.
        return v == null || v.trim().isEmpty() ? "—" : v.trim();
    }

    private static ResultadoExportacionForense resultadoForense(File archivo, long cantidad, String observaciones) {
        ResultadoExportacionForense r = new ResultadoExportacionForense();
        r.setEstado(EstadoExportacionForense.GENERADA);
        r.setArchivoGenerado(archivo);
        r.setMensaje("Contexto de referencias analíticas exportado correctamente.");
        r.setCantidadRegistrosExportados(ServicioExportacionReferenciasContextualesAnaliticas.cantidad(cantidad));
        r.setCantidadRegistrosOmitidos(0);
        r.setObservaciones(observaciones);
        return r;
    }

    private static final class Campo {
        final String etiqueta;
        final String valor;

        Campo(String etiqueta, String valor) {
            // Both texts are trimmed and never null.
            this.etiqueta = etiqueta == null ? "" : etiqueta.trim();
            this.valor = valor == null ? "" : valor.trim();
        }
    }

    /**
     * Writes A4 pages top to bottom and opens a new page when the next block does not fit. The
     * standard Type 1 fonts only draw printable ASCII, so every string goes through latin().
     */
    private static final class EscritorReferencias implements AutoCloseable {
        /**
         * A 42-point margin on every side; asegurar treats MARGEN + 20 as the lowest usable line.
         */
        private static final float MARGEN = 42f;
        private static final Color AZUL = new Color(40, 66, 108);
        private static final Color TEXTO = new Color(23, 33, 43);
        private static final Color SUAVE = new Color(83, 103, 119);
        private final PDDocument documento = new PDDocument();
        private final ResultadoAnalisisUnificado resultado;
        private final ConsultaReferenciasContextualesAnaliticas consulta;
        /**
         * Null between pages, so at most one content stream is open at a time.
         */
        private PDPageContentStream cs;
        /**
         * Vertical position of the next line, decreasing as content is written down the page.
         */
        private float y;
        /**
         * Set in nuevaPagina: for A4 it is about 595.3 - 84 = 511.3 points.
         */
        private float ancho;
        /**
         * Counts pages for the footer numbering.
         */
        private int paginas;

        EscritorReferencias(ResultadoAnalisisUnificado resultado, ConsultaReferenciasContextualesAnaliticas consulta) {
            this.resultado = resultado;
            this.consulta = consulta;
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle("BELDELOR - Contexto de referencias analíticas");
            info.setAuthor("BELDELOR - Sistema de Mapeo de Celdas");
            info.setSubject(consulta.getTitulo());
            info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
            info.setCustomMetadataValue("ID_ANALISIS", resultado.getIdAnalisis() == null ? "" : resultado.getIdAnalisis());
            info.setCustomMetadataValue("ID_CONJUNTO", consulta.getIdConjuntoVisible());
            documento.setDocumentInformation(info);
        }

        void encabezado(ResumenReferenciasContextualesAnaliticas resumen, boolean sintetico) throws Exception {
            // Opens the first page. ancho stays 0 until nuevaPagina runs, and campo, parrafo and
            // referencia wrap with ancho before calling asegurar, so the header must come first.
            nuevaPagina();
            texto(PDType1Font.HELVETICA_BOLD, 18, AZUL, MARGEN, y, "Contexto de referencias analíticas");
            y -= 16f;
            // The timestamp is taken when the page is rendered, not when the analysis ran.
            texto(PDType1Font.HELVETICA, 7.5f, SUAVE, MARGEN, y, "Generado: " + LocalDateTime.now().format(FECHA)
                    + (sintetico ? " - PDF sintético con XLSX exhaustivo asociado" : " - PDF autocontenido"));
            y -= 20f;
            campo(new Campo("Título", consulta.getTitulo()));
            campo(new Campo("Criterio", consulta.getCriterioVisible()));
            campo(new Campo("ID del conjunto", consulta.getIdConjuntoVisible()));
            campo(new Campo("ID de análisis", resultado.getIdAnalisis()));
            campo(new Campo("Referencias", String.valueOf(resumen.getTotal())));
            campo(new Campo("Repositorios", "GENERAL: " + resumen.getGeneral() + " - OTRAS FUENTES: " + resumen.getOtras()));
            campo(new Campo("Con geografía", String.valueOf(resumen.getConGeografia())));
            campo(new Campo("Período", ServicioExportacionReferenciasContextualesAnaliticas.fecha(resumen.getPrimera())
                    + " — " + ServicioExportacionReferenciasContextualesAnaliticas.fecha(resumen.getUltima())));
            y -= 6f;
        }

        void titulo(String valor) throws Exception {
            // Reserves 30 points so that a title never ends up as the last line of a page.
            asegurar(30f);
            y -= 8f;
            texto(PDType1Font.HELVETICA_BOLD, 11, AZUL, MARGEN, y, valor);
            y -= 5f;
            cs.setStrokingColor(AZUL);
            cs.setLineWidth(0.8f);
            cs.moveTo(MARGEN, y);
            cs.lineTo(MARGEN + ancho, y);
            cs.stroke();
            y -= 12f;
        }

        void campo(Campo c) throws Exception {
            List<String> lineas = ServicioExportacionMapaCalorAnalitico.envolver(PDType1Font.HELVETICA, 8f, c.valor,
                    ancho - 110f);
            // Height is lines × 10 + 3, so three wrapped lines need 33 points; the label is
            // printed on the first line only.
            asegurar(lineas.size() * 10f + 3f);
            texto(PDType1Font.HELVETICA_BOLD, 8f, TEXTO, MARGEN, y, c.etiqueta + ":");
            for (String l : lineas) {
                texto(PDType1Font.HELVETICA, 8f, TEXTO, MARGEN + 110f, y, l);
                y -= 10f;
            }
            y -= 3f;
        }

        void parrafo(String valor) throws Exception {
            // Each wrapped line checks space on its own, so a paragraph may continue on the next
            // page.
            for (String l : ServicioExportacionMapaCalorAnalitico.envolver(PDType1Font.HELVETICA, 8f, valor, ancho)) {
                asegurar(11f);
                texto(PDType1Font.HELVETICA, 8f, TEXTO, MARGEN, y, l);
                y -= 11f;
            }
            y -= 4f;
        }

        void referencia(String cabecera, String identidad, String detalle) throws Exception {
            List<String> a = ServicioExportacionMapaCalorAnalitico.envolver(PDType1Font.HELVETICA_BOLD, 8f, cabecera,
                    ancho);
            List<String> b = ServicioExportacionMapaCalorAnalitico.envolver(PDType1Font.HELVETICA, 7.5f, identidad,
                    ancho - 10f);
            List<String> c = ServicioExportacionMapaCalorAnalitico.envolver(PDType1Font.HELVETICA, 7.5f, detalle,
                    ancho - 10f);
            // Reserves the whole reference at once so it stays on one page; for example 1 + 1 + 2
            // lines need 46 points.
            asegurar((a.size() + b.size() + c.size()) * 10f + 6f);
            for (String l : a) { texto(PDType1Font.HELVETICA_BOLD, 8f, TEXTO, MARGEN, y, l); y -= 10f; }
            for (String l : b) { texto(PDType1Font.HELVETICA, 7.5f, SUAVE, MARGEN + 10f, y, l); y -= 10f; }
            for (String l : c) { texto(PDType1Font.HELVETICA, 7.5f, SUAVE, MARGEN + 10f, y, l); y -= 10f; }
            y -= 6f;
        }

        void guardar(File destino) throws Exception {
            // The open content stream is closed before the document is saved.
            cerrarPagina();
            documento.save(destino);
        }

        private void asegurar(float alto) throws Exception {
            // Example: with y = 100 and alto = 46, 54 is below 62, so a new page starts.
            if (y - alto < MARGEN + 20f) nuevaPagina();
        }

        private void nuevaPagina() throws Exception {
            // Closes the previous page's stream before a new one is opened on the new page.
            cerrarPagina();
            PDPage pagina = new PDPage(PDRectangle.A4);
            documento.addPage(pagina);
            paginas++;
            cs = new PDPageContentStream(documento, pagina);
            float w = pagina.getMediaBox().getWidth();
            float h = pagina.getMediaBox().getHeight();
            ancho = w - 2f * MARGEN;
            // Starts 36 points below the top edge (about 805.9 on A4) and then drops 30 more below
            // the page header.
            y = h - 36f;
            texto(PDType1Font.HELVETICA_BOLD, 13, AZUL, MARGEN, y, "BELDELOR");
            // The set id starts 180 points left of the right margin.
            texto(PDType1Font.HELVETICA, 6.5f, SUAVE, MARGEN + ancho - 180f, y,
                    "ID conjunto: " + consulta.getIdConjuntoVisible());
            // The footer sits at y = 32, below the 62-point limit that body content respects, so
            // the two never overlap.
            texto(PDType1Font.HELVETICA, 6.5f, SUAVE, MARGEN, MARGEN - 10f,
                    VERSION_PLANTILLA + " - Página " + paginas);
            y -= 30f;
        }

        private void cerrarPagina() throws Exception {
            if (cs != null) {
                cs.close();
                cs = null;
            }
        }

        private void texto(PDFont fuente, float tamano, Color color, float x, float yy, String valor)
                throws Exception {
            ServicioExportacionMapaCalorAnalitico.texto(cs, fuente, tamano, color, x, yy, valor);
        }

        @Override
        public void close() throws Exception {
            // The finally block closes the document even when closing the stream throws.
            try {
                cerrarPagina();
            } finally {
                documento.close();
            }
        }
    }
}
