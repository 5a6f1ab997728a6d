/*
 * Builds an A4 map-capture report as a PDF with PDFBox from a prepared document model and saves it
 * to the given path. generar sets the order: metadata, a first page with header, context panel,
 * map image, counters and summaries followed by the start of a row table, continuation pages that
 * resume the table where the previous page stopped, an optional appendix for rows whose origin is
 * GENERAL, and a final footer pass over every page. Most section helpers take a top y and return
 * the y just below what they drew, so sections stack downward from ALTO - MARGEN_SUP. All text
 * passes through pdfSeguro so the standard Type1 fonts can show it, and widths are measured to
 * wrap or truncate. A shared cancellation flag is polled between pages and rows, and a cancel
 * aborts the export before anything is saved.
 */
package Servicios;

import Modelo.DocumentoDetalleRepresentacionesMapa;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Holds no instance state, only constants, and each generar call creates and closes its own
 * PDDocument, so one instance can serve successive exports.
 */
public final class GeneradorDetalleRepresentacionesMapaPDF {

    /**
     * Written into the PDF information dictionary under the custom key PLANTILLA_REPORTE by
     * configurarMetadatos; public so other code can compare against it.
     */
    public static final String VERSION_PLANTILLA = "MAPA-CAPTURA-R2F-2026.09";

    /**
     * RGB palette shared by every drawing helper; fills use setNonStrokingColor and borders and
     * rules use setStrokingColor.
     */
    private static final Color AZUL = new Color(40, 66, 108);
    private static final Color AZUL_SECUNDARIO = new Color(44, 112, 151);
    private static final Color TEXTO = new Color(27, 34, 42);
    private static final Color TEXTO_SUAVE = new Color(83, 103, 119);
    private static final Color PANEL = new Color(235, 244, 248);
    private static final Color BORDE = new Color(194, 211, 221);
    private static final Color FONDO_CARD = new Color(249, 251, 252);
    private static final Color BLANCO = Color.WHITE;

    /**
     * Page margins in PDF points. Text starts at ALTO - MARGEN_SUP at the top, and MARGEN_INF is
     * used only for the table cutoff, MARGEN_INF + 18 = 54, which keeps rows clear of the footer
     * drawn at y 29 and 17.
     */
    private static final float MARGEN_X = 42f;
    private static final float MARGEN_SUP = 35f;
    private static final float MARGEN_INF = 36f;

    /**
     * A4 size in points, roughly 595.28 by 841.89; PDF coordinates put the origin at the bottom
     * left, so layout works by subtracting from ALTO.
     */
    private static final float ANCHO = PDRectangle.A4.getWidth();
    private static final float ALTO = PDRectangle.A4.getHeight();
    /**
     * Usable width, about 595.28 - 84 = 511.28; the column widths in anchosTabla add up to 511 so
     * the table fills it.
     */
    private static final float ANCHO_UTIL = ANCHO - (MARGEN_X * 2f);

    /**
     * Fixed height of each table row and of the table header band. With a continuation page's
     * header ending near y 714.89 and a cutoff at 54, floor(660.89 / 17) = 38 rows fit per
     * continuation page.
     */
    private static final float ALTO_FILA = 17f;
    private static final float ALTO_CAB_TABLA = 22f;

    /**
     * Produces the whole report in one pass and writes it to destino, overwriting any existing
     * file; IOException from PDFBox or the file system propagates, and cancellation surfaces as
     * ExportacionCanceladaException.
     */
    public void generar(Path destino, DocumentoDetalleRepresentacionesMapa datos)
            throws IOException {

        // Both arguments are required; a null here fails before any directory or document is
        // created.
        if (destino == null || datos == null) {
            throw new IllegalArgumentException(
                    "El destino y los datos del detalle cartografico son obligatorios."
            );
        }

        // Creates missing parent directories; a bare file name has no parent and is written
        // relative to the working directory.
        Path padre = destino.getParent();
        if (padre != null) {
            Files.createDirectories(padre);
        }

        // try-with-resources closes the document on success, on IOException and on cancellation
        // alike.
        try (PDDocument doc = new PDDocument()) {
            configurarMetadatos(doc);

            // Holds the index of the next row still to be printed; the first page returns how many
            // rows it consumed, or the full count when the table is replaced by the XLSX
            // reference.
            int indiceActual = 0;
            indiceActual = escribirPrimeraPagina(doc, datos);

            // Each continuation page prints at least one row because a fresh page has room for 38,
            // so the index strictly grows and the loop ends; with zero rows the first page returns
            // 0 and the loop never runs.
            while (indiceActual < datos.getFilas().size()) {
                verificarCancelacion();
                indiceActual = escribirPaginaContinuacion(
                        doc,
                        datos,
                        indiceActual
                );
            }

            // The provenance appendix is added only when rows are listed in this PDF rather than
            // in an XLSX file and the model reports at least one GENERAL representation.
            if (!datos.tieneDetalleXlsxAsociado()
                    && datos.getCantidadGeneral() > 0) {
                anexarProcedenciaGeneral(doc, datos);
            }

            // Footers must come after every page exists because they print "Pagina n de total"
            // from the final page count, appendix pages included.
            agregarPiesPagina(doc, datos);
            // Saving is the last step, so a cancellation or error in any earlier step leaves no
            // output file.
            doc.save(destino.toFile());
        }
    }

    /**
     * Appends pages that list, for each row whose origin is GENERAL, the source file name, event
     * id, import id, source row and file hash, starting a new page whenever vertical space runs
     * low.
     */
    private void anexarProcedenciaGeneral(
            PDDocument doc,
            DocumentoDetalleRepresentacionesMapa datos
    ) throws IOException {
        // The page, its content stream and the running y persist across rows; cs stays null until
        // the first matching row, so no page is added when no row matches.
        PDPage page = null;
        PDPageContentStream cs = null;
        float y = 0f;

        try {
            for (DocumentoDetalleRepresentacionesMapa.Fila fila
                    : datos.getFilas()) {
                // Null rows and rows with any other origin are skipped; the comparison ignores
                // case, so "general" also matches.
                if (fila == null || !"GENERAL".equalsIgnoreCase(
                        fila.getOrigen())) {
                    continue;
                }

                verificarCancelacion();
                // A new page is opened before the first matching row and whenever y has dropped
                // below 106; the check runs once per row, so a row's block is never split across
                // pages. The previous stream must be closed before opening the next one.
                if (cs == null || y < 106f) {
                    if (cs != null) {
                        cs.close();
                    }

                    page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    // Each appendix page repeats the section title and subtitle, then rows start
                    // 45 points lower.
                    y = ALTO - MARGEN_SUP;

                    texto(
                            cs,
                            PDType1Font.HELVETICA_BOLD,
                            13f,
                            AZUL,
                            MARGEN_X,
                            y,
                            "PROCEDENCIA DOCUMENTAL - GENERAL"
                    );
                    y -= 22f;
                    texto(
                            cs,
                            PDType1Font.HELVETICA,
                            8f,
                            TEXTO_SUAVE,
                            MARGEN_X,
                            y,
                            "Datos originales registrados en la Base de "
                            + "Datos Local."
                    );
                    y -= 23f;
                }

                // An empty source file name prints a fixed placeholder instead of a blank value.
                String archivo = fila.getNombreArchivoOrigen().isEmpty()
                        ? "SIN PROCEDENCIA DOCUMENTADA"
                        : fila.getNombreArchivoOrigen();
                // The event id is turned into text with String.valueOf, so a null id becomes the
                // text "null" rather than the "--" placeholder.
                String cabecera = "G:" + valor(String.valueOf(
                        fila.getIdEvento()))
                        + " | Archivo: " + archivo;

                // The header can be long because of the file name, so it is wrapped to the usable
                // width minus 8 points, and each wrapped line takes 12 points.
                for (String linea : envolver(
                        PDType1Font.HELVETICA_BOLD,
                        7.6f,
                        cabecera,
                        ANCHO_UTIL - 8f)) {
                    texto(
                            cs,
                            PDType1Font.HELVETICA_BOLD,
                            7.6f,
                            TEXTO,
                            MARGEN_X + 2f,
                            y,
                            linea
                    );
                    y -= 12f;
                }

                texto(
                        cs,
                        PDType1Font.HELVETICA,
                        7.2f,
                        TEXTO,
                        MARGEN_X + 2f,
                        y,
                        "ID importacion: "
                        + valor(fila.getIdImportacionOrigen())
                        + " | Fila origen: "
                        + valor(fila.getFilaOrigenImportacion())
                );
                y -= 11f;

                // The hash line is printed only when a hash is present; a row with one header line
                // and a hash uses 12 + 11 + 11 + 9 = 43 points.
                if (!fila.getHashArchivoOrigen().isEmpty()) {
                    texto(
                            cs,
                            PDType1Font.HELVETICA,
                            7.2f,
                            TEXTO,
                            MARGEN_X + 2f,
                            y,
                            "SHA-256: " + fila.getHashArchivoOrigen()
                    );
                    y -= 11f;
                }

                // Extra gap separating one row's block from the next.
                y -= 9f;
            }
        } finally {
            // Closes the last open stream even if a cancellation or IOException interrupts the
            // loop.
            if (cs != null) {
                cs.close();
            }
        }
    }

    /**
     * Replaces the document information dictionary with title, author, subject, keywords and the
     * template constant.
     */
    private void configurarMetadatos(PDDocument doc) {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setTitle("BELDELOR - Captura de Mapa");
        info.setAuthor("BELDELOR");
        info.setSubject("Representaciones visibles del Modulo Mapa");
        info.setKeywords(
                "BELDELOR, mapa, representaciones visibles, celdas"
        );
        info.setCustomMetadataValue(
                "PLANTILLA_REPORTE",
                VERSION_PLANTILLA
        );
        doc.setDocumentInformation(info);
    }

    /**
     * Draws the first page: header, context, map, indicators, current view, summary and the table
     * title, then either the XLSX reference box, an empty-view notice or as many table rows as
     * fit. Returns the index of the first row not yet printed.
     */
    private int escribirPrimeraPagina(
            PDDocument doc,
            DocumentoDetalleRepresentacionesMapa d
    ) throws IOException {

        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);

        // The content stream is closed when this method returns, which finishes the page; later
        // additions such as footers must open a new stream in append mode.
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            float y = ALTO - MARGEN_SUP;

            // Each section receives the previous section's bottom minus a small gap and returns
            // its own bottom. Without a map image the chain goes 806.89 to 745.89, 671.89, 442.89,
            // 375.89, 296.89 and 230.89.
            y = dibujarCabeceraPrincipal(cs, d, y);
            y = dibujarContexto(cs, d, y - 6f);
            y = dibujarMapa(doc, cs, d, y - 9f);
            y = dibujarIndicadores(cs, d, y - 12f);
            y = dibujarVistaActual(cs, d, y - 13f);
            y = dibujarResumenCartografico(cs, d, y - 8f);

            // Rule and section title below the summary; on the no-image path the rule sits at
            // 220.89 and the title at 200.89.
            y -= 10f;
            linea(cs, MARGEN_X, y, MARGEN_X + ANCHO_UTIL,
                    y, AZUL, 1.25f);

            y -= 20f;
            texto(cs, PDType1Font.HELVETICA_BOLD, 19f, AZUL,
                    MARGEN_X, y, "Representaciones Visibles");

            y -= 24f;
            // The intro paragraph is wrapped to the usable width minus 10 points and each line
            // takes 11 points.
            List<String> intro = envolver(
                    PDType1Font.HELVETICA,
                    8.5f,
                    "El presente reporte documenta las representaciones visibles obtenidas a partir del universo de eventos seleccionado en "
                    + "el Modulo Mapa de BELDELOR, conforme el siguiente detalle:",
                    ANCHO_UTIL - 10f
            );

            for (String l : intro) {
                texto(cs, PDType1Font.HELVETICA, 8.5f,
                        TEXTO, MARGEN_X, y, l);
                y -= 11f;
            }

            // With an associated XLSX the rows are described only by the reference box; returning
            // the full row count makes generar skip continuation pages, and the appendix condition
            // is false as well.
            if (d.tieneDetalleXlsxAsociado()) {
                y = dibujarReferenciaXlsx(cs, d, y);
                return d.getFilas().size();
            }

            // An empty row list gets a notice instead of a table header; returning 0 equals the
            // size, so generar adds no continuation page.
            if (d.getFilas().isEmpty()) {
                texto(
                        cs,
                        PDType1Font.HELVETICA,
                        8.5f,
                        TEXTO_SUAVE,
                        MARGEN_X,
                        y,
                        "La vista no contenia representaciones "
                        + "cartograficas visibles."
                );
                return 0;
            }

            // The table header is drawn only when there are rows to list.
            y = dibujarCabeceraTabla(cs, y);

            int indice = 0;
            // Rows are drawn only while the row's bottom edge stays at or above 54. If the intro
            // wraps to two lines and no image was drawn, the header ends near y 132.89 and four
            // rows fit, since 4 * 17 = 68 <= 78.89.
            float limite = MARGEN_INF + 18f;

            // Cancellation is polled before each row, so a long table can be interrupted part way
            // through a page.
            while (indice < d.getFilas().size()
                    && y - ALTO_FILA >= limite) {
                verificarCancelacion();
                y = dibujarFilaTabla(
                        cs,
                        d.getFilas().get(indice),
                        y,
                        indice
                );
                indice++;
            }

            // indice equals the number of rows drawn, which is also the index where the next page
            // must resume.
            return indice;
        }
    }

    /**
     * Draws one continuation page with the compact header, a heading and the table header, then
     * prints rows starting at desde until the page is full or the rows run out, returning the next
     * index to print.
     */
    private int escribirPaginaContinuacion(
            PDDocument doc,
            DocumentoDetalleRepresentacionesMapa d,
            int desde

    ) throws IOException {

        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);

        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            float y = ALTO - MARGEN_SUP;

            // The compact header leaves y 50 points lower, about 756.89, where the heading is
            // drawn.
            y = dibujarCabeceraCompacta(cs, d, y);

            texto(
                    cs,
                    PDType1Font.HELVETICA_BOLD,
                    11f,
                    AZUL,
                    MARGEN_X,
                    y,
                    "CONTINUA EL LISTADO DE LAS "
                    + "REPRESENTACIONES VISIBLES"
            );

            y -= 20f;
            // The table header is repeated on every continuation page so each page's columns can
            // be read on their own.
            y = dibujarCabeceraTabla(cs, y);

            // Rows pass their global index to dibujarFilaTabla, so the alternate shading keeps its
            // pattern across page breaks.
            int indice = desde;
            float limite = MARGEN_INF + 18f;

            // Same cutoff as the first page; a fresh continuation page holds 38 rows.
            while (indice < d.getFilas().size()
                    && y - ALTO_FILA >= limite) {
                verificarCancelacion();
                y = dibujarFilaTabla(
                        cs,
                        d.getFilas().get(indice),
                        y,
                        indice
                );
                indice++;
            }

            return indice;
        }
    }

    /**
     * Draws the first-page header: brand lines on the left, the document id right-aligned on the
     * same band, a full-width rule 27 points down and the large page title 24 points below it.
     * Returns 10 points under the title baseline.
     */
    private float dibujarCabeceraPrincipal(
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa d,
            float y
    ) throws IOException {

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                13f,
                AZUL,
                MARGEN_X,
                y,
                "BELDELOR"
        );
        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                6.7f,
                AZUL_SECUNDARIO,
                MARGEN_X,
                y - 13f,
                "SISTEMA DE MAPEO DE CELDAS"
        );

        // Right-aligned so its right edge meets the right margin; the id is passed through valor,
        // so a missing id prints "--".
        textoDerecha(
                cs,
                PDType1Font.HELVETICA_BOLD,
                6.5f,
                AZUL_SECUNDARIO,
                MARGEN_X + ANCHO_UTIL,
                y - 1f,
                valor(d.getIdDocumento())
        );

        y -= 27f;

        linea(
                cs,
                MARGEN_X,
                y,
                MARGEN_X + ANCHO_UTIL,
                y,
                AZUL,
                1.15f
        );

        y -= 24f;

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                22f,
                AZUL,
                MARGEN_X,
                y,
                "Captura de Mapa"
        );

        // The caller subtracts a further 6, so the context panel begins 16 points under the title.
        return y - 10f;
    }

    /**
     * Smaller version of the page header used on continuation pages; it returns the y 50 points
     * below its starting baseline, where the caller places the continuation heading.
     */
    private float dibujarCabeceraCompacta(
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa d,
            float y
    ) throws IOException {

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                11f,
                AZUL,
                MARGEN_X,
                y,
                "BELDELOR"
        );
        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                6.3f,
                AZUL_SECUNDARIO,
                MARGEN_X,
                y - 12f,
                "SISTEMA DE MAPEO DE CELDAS"
        );

        textoDerecha(
                cs,
                PDType1Font.HELVETICA,
                6.4f,
                TEXTO_SUAVE,
                MARGEN_X + ANCHO_UTIL,
                y - 1f,
                valor(d.getIdDocumento())
        );

        y -= 28f;

        linea(
                cs,
                MARGEN_X,
                y,
                MARGEN_X + ANCHO_UTIL,
                y,
                AZUL,
                1f
        );

        // Leaves 22 points between the rule and the heading baseline.
        return y - 22f;
    }

    /**
     * Draws a fixed 68-point tinted panel with a title and four rows of label and value pairs in
     * two columns, returning the panel bottom whatever the values contain.
     */
    private float dibujarContexto(
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa d,
            float top
    ) throws IOException {

        float h = 68f;

        cajaRelleno(
                cs,
                MARGEN_X,
                top - h,
                ANCHO_UTIL,
                h,
                PANEL,
                null
        );
        // 3-point accent strip drawn over the panel's left edge; the same pattern is used by the
        // view and summary panels.
        cajaRelleno(
                cs,
                MARGEN_X,
                top - h,
                3f,
                h,
                AZUL_SECUNDARIO,
                null
        );

        // Left column starts 13 points in; the right column starts at 54 percent of the usable
        // width, about 42 + 276.09 = 318.09. The left fields are capped at 210 points, ending near
        // 265, so they never reach the right column.
        float x1 = MARGEN_X + 13f;
        float x2 = MARGEN_X + ANCHO_UTIL * 0.54f;
        float y = top - 13f;

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                8.5f,
                TEXTO,
                x1,
                y,
                "CONTEXTO:"
        );
        y -= 15f;

        // Text rows sit at top - 28, - 38, - 48 and - 58, leaving 10 points under the last row
        // inside the 68-point panel.
        campoLinea(
                cs,
                x1,
                y,
                "Mapa",
                valor(d.getNombreMapa()),
                210f
        );
        campoLinea(
                cs,
                x2,
                y,
                "Filtro",
                filtroDocumento(d),
                200f
        );

        y -= 10f;
        campoLinea(
                cs,
                x1,
                y,
                "Capas",
                valor(d.getCapasActivas()),
                210f
        );
        campoLinea(
                cs,
                x2,
                y,
                "Momento",
                valor(d.getMomento()),
                200f
        );

        y -= 10f;

        campoLinea(
                cs,
                x1,
                y,
                "Modo Temporal",
                valor(d.getModoTemporal()),
                210f
        );
        // A blank or missing framing value prints the fixed default text instead of "--".
        campoLinea(
                cs,
                x2,
                y,
                "Encuadre",
                valorNoVacio(
                        d.getEncuadre(),
                        "Mantener vista actual"
                ),
                200f
        );

        y -= 10f;
        // The active range spans the full panel width minus 26, about 485.28 points, ending near x
        // 540.28 inside the right margin.
        campoLinea(
                cs,
                x1,
                y,
                "Rango Activo",
                valor(d.getRangoActivo()),
                ANCHO_UTIL - 26f
        );

        // Returns the panel bottom rather than the last text y, so spacing below the panel does
        // not depend on how many rows were filled.
        return top - h;
    }

    /**
     * Draws the map image across the usable width with a height clamped to between 155 and 220
     * points, or a placeholder box 220 points high when no image is available or it cannot be
     * loaded. Returns the bottom of whatever was drawn.
     */
    private float dibujarMapa(
            PDDocument doc,
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa d,
            float top
    ) throws IOException {

        float maxH = 220f;

        float w = ANCHO_UTIL;
        float h = maxH;

        // Any exception from decoding or drawing the image is swallowed and control falls through
        // to the placeholder box.
        if (d.tieneImagenMapa()) {
            try {
                PDImageXObject imagen =
                        PDImageXObject.createFromByteArray(
                                doc,
                                d.getImagenMapaPng(),
                                "Mapa BELDELOR"
                        );

                // Width over height of the image; a zero dimension falls back to 1.75.
                float ratio = imagen.getWidth() > 0
                        && imagen.getHeight() > 0

                        ? (float) imagen.getWidth()
                        / (float) imagen.getHeight()

                        : 1.75f;

                // Height follows the aspect ratio and is then clamped. A 1600x900 image gives
                // 511.28 / 1.778 = 287.6, cut to 220; a 2000x400 image gives 511.28 / 5 = 102.3,
                // raised to 155. The floor of 0.25 on the ratio only caps the unclamped value.
                h = w / Math.max(0.25f, ratio);

                if (h > maxH) {
                    h = maxH;
                }
                if (h < 155f) {
                    h = 155f;
                }

                // The image is stretched to exactly w by h, so when the height was clamped its
                // proportions are not kept.
                cs.drawImage(
                        imagen,
                        MARGEN_X,
                        top - h,
                        w,
                        h
                );

                cajaContorno(
                        cs,
                        MARGEN_X,
                        top - h,
                        w,
                        h,
                        BORDE,
                        .5f
                );

                // Returning here skips the placeholder; only the failure and no-image paths reach
                // the code below.
                return top - h;

            } catch (Exception ignored) {
            }
        }

        // The placeholder keeps the full 220-point height so the rest of the page lays out the
        // same as with a tall image.
        cajaRelleno(
                cs,
                MARGEN_X,
                top - h,
                w,
                h,
                FONDO_CARD,
                BORDE
        );

        textoCentrado(
                cs,
                PDType1Font.HELVETICA_BOLD,
                10f,
                TEXTO_SUAVE,
                MARGEN_X + w / 2f,
                top - h / 2f,
                "Imagen del mapa no disponible"
        );

        return top - h;
    }

    /**
     * Draws four equal counter cards side by side, separated by 7-point gaps, and returns their
     * common bottom.
     */
    private float dibujarIndicadores(
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa d,
            float top
    ) throws IOException {

        float gap = 7f;

        // Card width is (511.28 - 21) / 4, about 122.57, so the cards start at about 42, 171.57,
        // 301.14 and 430.71 and the last ends at the right margin.
        float w = (ANCHO_UTIL - gap * 3f) / 4f;

        float h = 55f;

        dibujarIndicador(
                cs,
                MARGEN_X,
                top - h,
                w,
                h,
                d.getCantidadEventos(),
                "EVENTOS"
        );

        dibujarIndicador(
                cs,
                MARGEN_X + (w + gap),
                top - h,
                w,
                h,
                d.getCantidadEntidades(),
                "ENTIDADES"
        );

        dibujarIndicador(
                cs,
                MARGEN_X + (w + gap) * 2f,
                top - h,
                w,
                h,
                d.getCantidadAbonados(),
                "ABONADOS"
        );

        dibujarIndicador(
                cs,
                MARGEN_X + (w + gap) * 3f,
                top - h,
                w,
                h,
                d.getCantidadCeldas(),
                "CELDAS"
        );

        return top - h;
    }

    /**
     * Draws one card: a bordered box whose large number sits 19 points below the top and whose
     * label sits 10 points above the bottom; y is the card's bottom edge.
     */
    private void dibujarIndicador(
            PDPageContentStream cs,
            float x,
            float y,
            float w,
            float h,
            int numero,
            String etiqueta

    ) throws IOException {

        cajaRelleno(
                cs,
                x,
                y,
                w,
                h,
                FONDO_CARD,
                BORDE
        );

        // The count is printed as given, with no grouping or truncation, so a very large number
        // can run past the card.
        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                16f,
                AZUL,
                x + 8f,
                y + h - 19f,
                String.valueOf(numero)
        );

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                6.5f,
                AZUL_SECUNDARIO,
                x + 8f,
                y + 10f,
                etiqueta
        );
    }

    /**
     * Draws the 66-point current-view panel with the same layout as the context panel, showing
     * whether the view targets one event, the time mode, the moment, the active range and the
     * total number of visible representations.
     */
    private float dibujarVistaActual(
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa d,
            float top
    ) throws IOException {

        float h = 66f;

        cajaRelleno(
                cs,
                MARGEN_X,
                top - h,
                ANCHO_UTIL,
                h,
                PANEL,
                null
        );

        cajaRelleno(
                cs,
                MARGEN_X,
                top - h,
                3f,
                h,
                AZUL_SECUNDARIO,
                null
        );

        float x1 = MARGEN_X + 13f;
        float x2 = MARGEN_X + ANCHO_UTIL * 0.54f;
        float y = top - 13f;

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                8.5f,
                TEXTO,
                x1,
                y,
                "VISTA ACTUAL:"
        );
        y -= 15f;

        // Both the type and the yes/no field come from the same flag, so they always agree.
        campoLinea(
                cs,
                x1,
                y,
                "Tipo",
                d.isObjetivoIndividual()
                        ? "Evento individual"
                        : "Vista agregada",
                210f
        );
        campoLinea(
                cs,
                x2,
                y,
                "Objetivo Individual",
                d.isObjetivoIndividual() ? "Si" : "No",
                200f
        );

        y -= 10f;
        campoLinea(
                cs,
                x1,
                y,
                "Modo Temporal",
                valor(d.getModoTemporal()),
                210f
        );
        campoLinea(
                cs,
                x2,
                y,
                "Momento",
                valor(d.getMomento()),
                200f
        );

        y -= 10f;
        campoLinea(
                cs,
                x1,
                y,
                "Rango Activo",
                valor(d.getRangoActivo()),
                ANCHO_UTIL - 26f
        );

        // The last row sits at top - 58, 8 points above the bottom of the 66-point panel.
        y -= 10f;
        campoLinea(
                cs,
                x1,
                y,
                "Representaciones Visibles",
                String.valueOf(d.getCantidadTotal()),
                210f
        );

        return top - h;
    }

    /**
     * Draws the 58-point summary panel with the GENERAL and other-source counts and the on/off
     * state of the heat map, coverage and antenna layers, returning its bottom.
     */
    private float dibujarResumenCartografico(
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa d,
            float top
    ) throws IOException {

        float h = 58f;

        cajaRelleno(
                cs,
                MARGEN_X,
                top - h,
                ANCHO_UTIL,
                h,
                PANEL,
                null
        );

        cajaRelleno(
                cs,
                MARGEN_X,
                top - h,
                3f,
                h,
                AZUL_SECUNDARIO,
                null
        );

        float x1 = MARGEN_X + 13f;
        float x2 = MARGEN_X + ANCHO_UTIL * .54f;
        float y = top - 13f;

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                8.5f,
                TEXTO,
                x1,
                y,
                "RESUMEN CARTOGRAFICO:"
        );
        y -= 15f;

        // GENERAL visibles is the same count that generar checks before adding the provenance
        // appendix.
        campoLinea(
                cs,
                x1,
                y,
                "GENERAL visibles",
                String.valueOf(d.getCantidadGeneral()),
                210f
        );
        campoLinea(
                cs,
                x2,
                y,
                "OTRAS FUENTES visibles",
                String.valueOf(d.getCantidadOtrasFuentes()),
                200f
        );

        y -= 10f;
        campoLinea(
                cs,
                x1,
                y,
                "Mapa de Calor",
                d.isMapaCalorActivo() ? "Activo" : "Inactivo",
                210f
        );
        campoLinea(
                cs,
                x2,
                y,
                "Coberturas",
                d.isCoberturasActivas() ? "Activas" : "Inactivas",
                200f
        );

        y -= 10f;
        campoLinea(
                cs,
                x1,
                y,
                "Antenas",
                d.isAntenasActivas() ? "Activas" : "Inactivas",
                210f
        );

        return top - h;
    }

    /**
     * Draws a 100-point bordered box stating that the full row listing is in the associated XLSX
     * file, with its name, record count, hash and size in bytes. Returns the box bottom.
     */
    private float dibujarReferenciaXlsx(
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa d,
            float top
    ) throws IOException {

        // The box height is fixed; text starts 17 points under the top.
        float h = 100f;
        float y0 = top - h;
        cajaRelleno(
                cs,
                MARGEN_X,
                y0,
                ANCHO_UTIL,
                h,
                FONDO_CARD,
                BORDE
        );
        cajaRelleno(
                cs,
                MARGEN_X,
                y0,
                3f,
                h,
                AZUL_SECUNDARIO,
                null
        );

        float x = MARGEN_X + 13f;
        float y = top - 17f;

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                9f,
                AZUL,
                x,
                y,
                "DETALLE COMPLETO ASOCIADO"
        );
        y -= 17f;

        // With two wrapped intro lines the text goes to top - 34 and - 44, then the fields fall at
        // top - 56, - 68, - 80 and - 92, inside the 100-point box.
        List<String> intro = envolver(
                PDType1Font.HELVETICA,
                7.8f,
                "La vista contiene " + d.getCantidadTotal()
                + " representaciones visibles. "
                + "El detalle completo se adjunta en el archivo "
                + "XLSX asociado a esta misma salida documental.",
                ANCHO_UTIL - 38f
        );

        for (String linea : intro) {
            texto(
                    cs,
                    PDType1Font.HELVETICA,
                    7.8f,
                    TEXTO,
                    x,
                    y,
                    linea
            );
            y -= 10f;
        }

        y -= 2f;

        // File name and hash fields get the widest room, the usable width minus 38, and longer
        // values are cut with "...".
        campoLinea(
                cs,
                x,
                y,
                "Archivo",
                valor(d.getArchivoDetalleXlsx()),
                ANCHO_UTIL - 38f
        );
        y -= 12f;

        campoLinea(
                cs,
                x,
                y,
                "Registros",
                String.valueOf(d.getCantidadTotal()),
                150f
        );
        y -= 12f;

        campoLinea(
                cs,
                x,
                y,
                "SHA-256",
                valor(d.getSha256DetalleXlsx()),
                ANCHO_UTIL - 38f
        );
        y -= 12f;

        // The size is concatenated as a number followed by "bytes", with no unit scaling.
        campoLinea(
                cs,
                x,
                y,
                "Tamaño",
                d.getTamanioDetalleXlsx() + " bytes",
                180f
        );

        // Returns the box bottom; the caller returns right after, so nothing else is drawn on that
        // page except the footer added later.
        return y0;
    }

    /**
     * Draws the filled table header band of height ALTO_CAB_TABLA with centred white titles, and
     * returns the band's bottom, which is where the first row's top sits.
     */
    private float dibujarCabeceraTabla(
            PDPageContentStream cs,
            float top
    ) throws IOException {

        float[] anchos = anchosTabla();

        // Eight titles matching, by position, both the eight widths in anchosTabla and the eight
        // values built in dibujarFilaTabla; the three must change together.
        String[] titulos = {
            "Abonado",
            "Ord.",
            "Hora",
            "Fecha",
            "GPRS",
            "LLAMADA",
            "SMS",
            "OTRAS FUENTES"
        };

        float y = top - ALTO_CAB_TABLA;

        cajaRelleno(
                cs,
                MARGEN_X,
                y,
                ANCHO_UTIL,
                ALTO_CAB_TABLA,
                AZUL,
                null
        );

        float x = MARGEN_X;

        for (int i = 0; i < titulos.length; i++) {
            float cx = x + anchos[i] / 2f;

            // The last title uses a smaller font so it fits its 106-point column; the baseline is
            // 8 points above the band's bottom.
            textoCentrado(
                    cs,
                    PDType1Font.HELVETICA_BOLD,
                    i == 7 ? 5.2f : 6.2f,
                    BLANCO,
                    cx,
                    y + 8f,
                    titulos[i]
            );

            x += anchos[i];
        }

        return y;
    }

    /**
     * Draws one table row below top and returns its bottom. A null row prints "--" in the text
     * columns and "NO" in the flag columns.
     */
    private float dibujarFilaTabla(
            PDPageContentStream cs,
            DocumentoDetalleRepresentacionesMapa.Fila f,
            float top,
            int indiceVisual

    ) throws IOException {

        float y = top - ALTO_FILA;

        // Odd indices get a light fill, giving alternate shading; even rows keep the page
        // background.
        if ((indiceVisual & 1) == 1) {
            cajaRelleno(
                    cs,
                    MARGEN_X,
                    y,
                    ANCHO_UTIL,
                    ALTO_FILA,
                    new Color(250, 251, 252),
                    null
            );
        }

        // A thin rule under each row acts as its bottom border.
        linea(
                cs,
                MARGEN_X,
                y,
                MARGEN_X + ANCHO_UTIL,
                y,
                BORDE,
                .45f
        );

        float[] anchos = anchosTabla();

        // Values in column order: label, order number, time, date and four yes/no flags. A null
        // order prints "--" rather than "null".
        String[] valores = {
            f == null
                    ? "--"
                    : valor(
                            f.getEtiquetaTabla()
                    ),
            f == null || f.getOrden() == null
                    ? "--"
                    : String.valueOf(
                            f.getOrden()
                    ),
            f == null
                    ? "--"
                    : valor(
                            f.getHora()
                    ),
            f == null
                    ? "--"
                    : valor(
                            f.getFecha()
                    ),
            f != null && f.isGprs()
                    ? "SI"
                    : "NO",
            f != null && f.isLlamada()
                    ? "SI"
                    : "NO",
            f != null && f.isSms()
                    ? "SI"
                    : "NO",
            f != null && f.isOtraFuente()
                    ? "SI"
                    : "NO"
        };

        float x = MARGEN_X;

        for (int i = 0; i < valores.length; i++) {
            // Each cell is cut with "..." to fit its column minus 6 points, so for the 34-point
            // order column the text gets at most 28 points.
            String v = recortarPorAncho(
                    PDType1Font.HELVETICA,
                    6.2f,
                    valores[i],
                    anchos[i] - 6f
            );

            // The first column is left-aligned with a 4-point inset; all others are centred in
            // their column.
            if (i == 0) {
                texto(
                        cs,
                        PDType1Font.HELVETICA,
                        6.2f,
                        TEXTO,
                        x + 4f,
                        y + 6f,
                        v
                );
            } else {
                textoCentrado(
                        cs,
                        PDType1Font.HELVETICA,
                        6.2f,
                        TEXTO,
                        x + anchos[i] / 2f,
                        y + 6f,
                        v
                );
            }

            x += anchos[i];
        }

        return y;
    }

    /**
     * Column widths in points for the eight table columns, adding up to 511 against a usable width
     * of about 511.28. A new array is returned on every call.
     */
    private float[] anchosTabla() {
        return new float[]{
            130f, 34f, 50f, 62f,
            39f, 55f, 35f, 106f
        };
    }

    /**
     * Adds a rule, the document id and "Pagina n de total" at the bottom of every page after all
     * pages have been created.
     */
    private void agregarPiesPagina(
            PDDocument doc,
            DocumentoDetalleRepresentacionesMapa d
    ) throws IOException {

        int total = doc.getNumberOfPages();

        for (int i = 0; i < total; i++) {
            PDPage page = doc.getPage(i);

            // Append mode keeps the page's existing content, the first true compresses the new
            // stream and the second resets the graphics state so settings left by earlier drawing
            // do not affect the footer.
            try (PDPageContentStream cs = new PDPageContentStream(
                    doc,
                    page,
                    PDPageContentStream.AppendMode.APPEND,
                    true,
                    true
            )) {
                // The rule at y 29 and text at y 17 sit below the table cutoff of 54, so footers
                // do not overlap rows.
                linea(
                        cs,
                        MARGEN_X,
                        29f,
                        MARGEN_X + ANCHO_UTIL,
                        29f,
                        BORDE,
                        .45f
                );

                texto(
                        cs,
                        PDType1Font.HELVETICA,
                        6.2f,
                        AZUL_SECUNDARIO,
                        MARGEN_X,
                        17f,
                        valor(d.getIdDocumento())
                );

                // Pages are numbered from 1 and total includes any appendix pages.
                textoDerecha(
                        cs,
                        PDType1Font.HELVETICA,
                        6.2f,
                        AZUL_SECUNDARIO,
                        MARGEN_X + ANCHO_UTIL,
                        17f,
                        "Pagina " + (i + 1) + " de " + total
                );
            }
        }
    }

    /**
     * Draws a bold label with a colon and, 3 points after it, the value cut to fit. The value gets
     * the space left after the label, never less than 25 points. With anchoMax 210 and a 20-point
     * label the value may use 186 points.
     */
    private void campoLinea(
            PDPageContentStream cs,
            float x,
            float y,
            String etiqueta,
            String valor,
            float anchoMax
    ) throws IOException {

        // The label is sanitized before measuring so the measured width matches what texto draws.
        String e = pdfSeguro(etiqueta) + ":";

        float tam = 6.7f;
        float ew = anchoTexto(
                PDType1Font.HELVETICA_BOLD,
                tam,
                e
        );

        texto(
                cs,
                PDType1Font.HELVETICA_BOLD,
                tam,
                TEXTO,
                x,
                y,
                e
        );

        // The value passes through valor, so null or blank prints "--" and surrounding spaces are
        // trimmed.
        String v = recortarPorAncho(
                PDType1Font.HELVETICA,
                tam,
                valor(valor),
                Math.max(25f, anchoMax - ew - 4f)
        );

        texto(
                cs,
                PDType1Font.HELVETICA,
                tam,
                TEXTO,
                x + ew + 3f,
                y,
                v
        );
    }

    /**
     * Returns the filter text and appends " - Mapa de Calor" when the heat map is on and the text
     * does not already contain that phrase in any case. A missing filter with the heat map on
     * gives "-- - Mapa de Calor".
     */
    private static String filtroDocumento(
            DocumentoDetalleRepresentacionesMapa d
    ) {
        String filtro = valor(d.getFiltro());

        if (d.isMapaCalorActivo()
                && !filtro.toUpperCase().contains("MAPA DE CALOR")) {
            return filtro + " - Mapa de Calor";
        }

        return filtro;
    }

    /**
     * Fills a rectangle when fondo is given and outlines it in borde when given; either may be
     * null to skip that part. The fill is drawn first so the border stays on top.
     */
    private static void cajaRelleno(
            PDPageContentStream cs,
            float x,
            float y,
            float w,
            float h,
            Color fondo,
            Color borde
    ) throws IOException {
        if (fondo != null) {
            cs.setNonStrokingColor(fondo);
            cs.addRect(x, y, w, h);
            cs.fill();
        }

        if (borde != null) {
            cajaContorno(
                    cs,
                    x,
                    y,
                    w,
                    h,
                    borde,
                    .55f
            );
        }
    }

    /**
     * Strokes a rectangle outline; it changes the stream's stroking colour and line width, which
     * stay in effect for later strokes.
     */
    private static void cajaContorno(
            PDPageContentStream cs,
            float x,
            float y,
            float w,
            float h,
            Color color,
            float grosor

    ) throws IOException {
        cs.setStrokingColor(color);
        cs.setLineWidth(grosor);
        cs.addRect(x, y, w, h);
        cs.stroke();
    }

    /**
     * Strokes a single straight segment, leaving the stroking colour and width set for later
     * drawing.
     */
    private static void linea(
            PDPageContentStream cs,
            float x1,
            float y1,
            float x2,
            float y2,
            Color color,
            float grosor

    ) throws IOException {
        cs.setStrokingColor(color);
        cs.setLineWidth(grosor);
        cs.moveTo(x1, y1);
        cs.lineTo(x2, y2);
        cs.stroke();
    }

    /**
     * Greedy word wrap: splits the sanitized text on whitespace, breaks any word wider than the
     * limit into pieces, then adds pieces to the current line while the measured width fits.
     * Always returns at least one line.
     */
    private static List<String> envolver(
            PDFont font,
            float tam,
            String texto,
            float anchoMaximo

    ) throws IOException {
        List<String> salida = new ArrayList<>();
        String limpio = pdfSeguro(texto);

        // Empty or blank text yields one empty line, so callers that draw each line still advance
        // y once.
        if (limpio.trim().isEmpty()) {
            salida.add("");
            return salida;
        }

        // Collapsing runs of whitespace here means the original spacing is lost; wrapped lines are
        // joined with single spaces.
        String[] palabras = limpio.split("\\s+");
        StringBuilder linea = new StringBuilder();

        for (String palabraOriginal : palabras) {
            List<String> partes =
                    dividirTokenPorAncho(
                            font,
                            tam,
                            palabraOriginal,
                            anchoMaximo
                    );

            // Each piece is tried on the current line first; only when it does not fit is the line
            // flushed and the piece started on a new one.
            for (String palabra : partes) {
                String candidata = linea.length() == 0
                        ? palabra
                        : linea + " " + palabra;

                // Example with a 100-point limit: if "alpha beta" measures 80 and "alpha beta
                // gamma" measures 120, the first line is "alpha beta" and "gamma" starts the next.
                if (anchoTexto(font, tam, candidata) <= anchoMaximo) {
                    linea.setLength(0);
                    linea.append(candidata);
                } else {
                    // An empty line is never emitted here, which can only happen when the first
                    // piece itself is too wide and then goes on its own line.
                    if (linea.length() > 0) {
                        salida.add(linea.toString());
                    }

                    linea.setLength(0);
                    linea.append(palabra);
                }
            }
        }

        if (linea.length() > 0) {
            salida.add(linea.toString());
        }

        return salida;
    }

    /**
     * Splits a token into consecutive chunks that each fit anchoMaximo, measuring one more
     * character at a time. A token that fits is returned whole, and an empty token gives one empty
     * chunk.
     */
    private static List<String> dividirTokenPorAncho(
            PDFont font,
            float tam,
            String token,
            float anchoMaximo

    ) throws IOException {
        List<String> partes = new ArrayList<>();
        String seguro = pdfSeguro(token);

        if (seguro.isEmpty()) {
            partes.add("");
            return partes;
        }

        // Fast path that avoids measuring character by character for the common case of a word
        // that fits.
        if (anchoTexto(font, tam, seguro) <= anchoMaximo) {
            partes.add(seguro);
            return partes;
        }

        StringBuilder actual = new StringBuilder();

        for (int i = 0; i < seguro.length(); i++) {
            char c = seguro.charAt(i);
            String candidata = actual.toString() + c;

            // A chunk is closed only when it already has a character, so a single character wider
            // than the limit still forms a chunk of its own and the loop always advances.
            if (actual.length() > 0
                    && anchoTexto(
                            font,
                            tam,
                            candidata
                    ) > anchoMaximo) {
                partes.add(actual.toString());
                actual.setLength(0);
            }

            actual.append(c);
        }

        if (actual.length() > 0) {
            partes.add(actual.toString());
        }

        return partes;
    }

    /**
     * Returns the sanitized value unchanged if it fits; otherwise drops trailing characters until
     * the text plus "..." fits. Null or blank input is first turned into "--".
     */
    private static String recortarPorAncho(
            PDFont font,
            float tam,
            String valor,
            float anchoMax

    ) throws IOException {
        String s = pdfSeguro(
                valor(valor)
        );

        if (anchoTexto(font, tam, s) <= anchoMax) {
            return s;
        }

        String sufijo = "...";

        // Stops at one character, so when even one character plus "..." is too wide the result is
        // that character plus "..." and can exceed anchoMax.
        while (s.length() > 1
                && anchoTexto(
                        font,
                        tam,
                        s + sufijo
                ) > anchoMax) {
            s = s.substring(0, s.length() - 1);
        }

        return s + sufijo;
    }

    /**
     * PDFBox reports widths in thousandths of the font size, so dividing by 1000 and multiplying
     * by the size gives points: a string measuring 2500 units at size 8 is 20 points wide. The
     * text is sanitized first so the width matches what is shown.
     */
    private static float anchoTexto(
            PDFont font,
            float tam,
            String texto
    ) throws IOException {
        return font.getStringWidth(pdfSeguro(texto))
                / 1000f
                * tam;
    }

    /**
     * Draws one string in its own text object, setting font, fill colour and position every time,
     * so calls do not depend on each other's state.
     */
    private static void texto(
            PDPageContentStream cs,
            PDFont font,
            float tam,
            Color color,
            float x,
            float y,
            String texto
    ) throws IOException {

        cs.beginText();
        cs.setFont(font, tam);
        cs.setNonStrokingColor(color);
        // Inside a fresh text object the offset is measured from the origin, so x and y act as
        // absolute page coordinates for the baseline start.
        cs.newLineAtOffset(x, y);
        cs.showText(pdfSeguro(texto));
        cs.endText();
    }

    /**
     * Right-aligns text by starting it its own width to the left of xDerecha; texto sanitizes
     * again, which leaves already sanitized text unchanged.
     */
    private static void textoDerecha(
            PDPageContentStream cs,
            PDFont font,
            float tam,
            Color color,
            float xDerecha,
            float y,
            String texto

    ) throws IOException {
        String seguro = pdfSeguro(texto);

        float ancho = anchoTexto(
                font,
                tam,
                seguro
        );

        texto(
                cs,
                font,
                tam,
                color,
                xDerecha - ancho,
                y,
                seguro
        );
    }

    /**
     * Centres text by starting half its measured width to the left of xCentro.
     */
    private static void textoCentrado(
            PDPageContentStream cs,
            PDFont font,
            float tam,
            Color color,
            float xCentro,
            float y,
            String texto

    ) throws IOException {
        String seguro = pdfSeguro(texto);

        float ancho = anchoTexto(
                font,
                tam,
                seguro
        );

        texto(
                cs,
                font,
                tam,
                color,
                xCentro - ancho / 2f,
                y,
                seguro
        );
    }

    /**
     * Makes any string showable with the standard Type1 fonts: null or empty gives an empty
     * string, typographic symbols and spaces are replaced by plain equivalents, line breaks and
     * tabs become spaces, and remaining characters outside windows-1252 are reduced to their base
     * letter or "?".
     */
    private static String pdfSeguro(String valor) {
        if (valor == null || valor.isEmpty()) {
            return "";
        }

        // The replacements run before the encodability check, so characters such as curly quotes,
        // dashes and the ellipsis are rewritten to ASCII even though windows-1252 could encode
        // them; zero-width space and the byte order mark are removed entirely.
        String preparado = valor
                .replace("↔", "<->")
                .replace("⇔", "<=>")
                .replace("→", "->")
                .replace("⇒", "=>")
                .replace("←", "<-")
                .replace("⇐", "<=")
                .replace("≤", "<=")
                .replace("≥", ">=")
                .replace("≠", "!=")
                .replace("≈", "~=")
                .replace("…", "...")
                .replace("−", "-")
                .replace("‐", "-")
                .replace("‑", "-")
                .replace("‒", "-")
                .replace("–", "-")
                .replace("—", "-")
                .replace("―", "-")
                .replace("‘", "'")
                .replace("’", "'")
                .replace("‚", "'")
                .replace("‛", "'")
                .replace("“", "\"")
                .replace("”", "\"")
                .replace("„", "\"")
                .replace("•", "-")
                .replace("●", "-")
                .replace("✓", "OK")
                .replace("✔", "OK")
                .replace("✗", "X")
                .replace("✘", "X")
                .replace("×", "x")
                .replace("÷", "/")
                .replace("\u00A0", " ")
                .replace("\u2007", " ")
                .replace("\u202F", " ")
                .replace("\u200B", "")
                .replace("\uFEFF", "")
                .replace("\r", " ")
                .replace("\n", " ")
                .replace("\t", " ");

        // Las fuentes Type1 estandar solo admiten caracteres de windows-1252
        CharsetEncoder encoder =
                Charset
                        .forName("windows-1252")
                        .newEncoder();

        // Characters are handled by code point, so a supplementary character such as an emoji is
        // tested and replaced as one unit instead of as two surrogate halves.
        StringBuilder salida = new StringBuilder(preparado.length());

        int offset = 0;
        while (offset < preparado.length()) {
            int cp = preparado.codePointAt(offset);
            offset += Character.charCount(cp);
            String token = new String(Character.toChars(cp));

            // Characters the encoder accepts are copied unchanged, including accented Latin
            // letters such as ñ and é.
            if (encoder.canEncode(token)) {
                salida.append(token);
                continue;
            }

            // Se descompone el caracter y se conservan solo las partes base codificables
            String descompuesto =
                    Normalizer.normalize(
                            token,
                            Normalizer.Form.NFD
                    );

            boolean agregado = false;
            // Example: s with cedilla is not in windows-1252, decomposes into s plus a combining
            // cedilla, and the mark is dropped, so "s" is kept.
            for (int j = 0; j < descompuesto.length();) {
                int dcp = descompuesto.codePointAt(j);
                j += Character.charCount(dcp);
                int tipo = Character.getType(dcp);

                if (tipo == Character.NON_SPACING_MARK
                        || tipo == Character.ENCLOSING_MARK
                        || tipo == Character.COMBINING_SPACING_MARK) {
                    continue;
                }

                String dtoken = new String(Character.toChars(dcp));
                if (encoder.canEncode(dtoken)) {
                    salida.append(dtoken);
                    agregado = true;
                }
            }

            // When no part of the decomposition can be encoded, as with an emoji or a CJK
            // character, a single "?" stands in for the whole character.
            if (!agregado) {
                salida.append('?');
            }
        }

        return salida.toString();
    }

    /**
     * Returns the first argument that is not null or blank, trimmed; with no such argument, or a
     * null array, returns "--".
     */
    private static String valorNoVacio(String... valores) {
        if (valores != null) {
            for (String valor : valores) {
                if (valor != null && !valor.trim().isEmpty()) {
                    return valor.trim();
                }
            }
        }

        return "--";
    }

    /**
     * Turns null or blank text into the placeholder "--" and trims everything else; used for every
     * value shown in the report.
     */
    private static String valor(String valor) {
        return valor == null || valor.trim().isEmpty()
                ? "--"
                : valor.trim();
    }

    /**
     * Polls the shared cancellation flag; called before each continuation page, each table row and
     * each appendix row, so a request stops generation at the next of those points.
     */
    private static void verificarCancelacion() {
        if (MonitorExportacionCentral.isCancelacionSolicitada()) {
            throw new ExportacionCanceladaException();
        }
    }

    /**
     * Unchecked so it can pass through the drawing methods, which only declare IOException; it
     * unwinds generar, whose try-with-resources closes the document before save is reached.
     */
    public static final class ExportacionCanceladaException
            extends RuntimeException {
        public ExportacionCanceladaException() {
            super("Exportacion cancelada por el usuario.");
        }
    }
}
