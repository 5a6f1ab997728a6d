/*
 * Builds an A4 PDF report for one analytic trip: a summary page with context fields, three metric
 * cards and an embedded map image, then either a paginated chronological event table or a single
 * page pointing to an associated XLSX. `generar` drives the order: metadata, the map page, the
 * detail pages, and finally footers stamped on every page once the total page count is known.
 * Drawing goes through small static helpers that pass every string through `seguro`, so only
 * Windows-1252 characters reach the standard Type 1 Helvetica fonts. Long loops call
 * `verificarCancelacion`, which aborts the export with an `IOException` on thread interruption or
 * a central cancellation flag.
 */
package Servicios;

import Modelo.DocumentoDetalleViajeAnalitico;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** Renderizador PDF cartográfico/cronológico de un viaje analítico. */
public final class GeneradorDetalleViajeAnaliticoPDF {

    public static final String VERSION_PLANTILLA = "VIAJE-ANALITICO-R4-2026.09";

    private static final Color AZUL = new Color(40, 66, 108);
    private static final Color AZUL_SECUNDARIO = new Color(44, 112, 151);
    private static final Color PANEL = new Color(235, 244, 248);
    private static final Color FONDO = new Color(249, 251, 252);
    private static final Color BORDE = new Color(205, 216, 225);
    private static final Color TEXTO = new Color(30, 37, 45);
    private static final Color TEXTO_SUAVE = new Color(83, 103, 119);
    /**
     * Page margin in PDF points, used on every side; the table column widths add up to 527, which
     * matches the usable A4 width of about 595.28 - 2 × 34 = 527.28.
     */
    private static final float M = 34f;
    private static final PDRectangle PAGINA = PDRectangle.A4;
    /**
     * Shared encoder used only through `canEncode` in `seguro` to decide which characters the
     * Helvetica Type 1 fonts can show.
     */
    private static final CharsetEncoder WINANSI = Charset.forName("windows-1252").newEncoder();

    /**
     * Validates inputs, creates missing parent directories, then builds and saves the whole
     * document; any exception, including cancellation, closes the document without saving.
     */
    public void generar(Path destino, DocumentoDetalleViajeAnalitico d) throws IOException {
        if (destino == null || d == null) throw new IllegalArgumentException("Destino y documento obligatorios.");
        if (destino.getParent() != null) Files.createDirectories(destino.getParent());
        try (PDDocument doc = new PDDocument()) {
            configurarMetadatos(doc, d);
            escribirPaginaMapa(doc, d);

            // When the document exceeds its PDF detail limit and has an XLSX file name, the event
            // table is replaced by one summary page; if the limit is exceeded but no XLSX name
            // exists, every row is still paginated below.
            boolean detalleDerivadoXlsx =
                    d.excedeLimiteDetallePdf()
                    && !d.getXlsxAsociado().isEmpty();
            if (detalleDerivadoXlsx) {
                escribirPaginaDetalleAsociado(doc, d);
            } else {
                // Each call to `escribirPaginaEventos` adds one page and returns the index of the
                // first row that did not fit, so the loop ends once all rows are placed; an empty
                // row list adds no event pages.
                int indice = 0;
                while (indice < d.getFilas().size()) {
                    verificarCancelacion();
                    indice = escribirPaginaEventos(doc, d, indice);
                }
            }

            // Footers must come after all pages exist, because each one shows "Página i de N"
            // using the final page count.
            agregarPies(doc, d.getIdDocumento());
            doc.save(destino.toFile());
        }
    }

    /**
     * The `d == null` guard only matters for other callers, since `generar` already rejects a null
     * document.
     */
    private void configurarMetadatos(PDDocument doc, DocumentoDetalleViajeAnalitico d) {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setTitle("BELDELOR - Detalle de Viaje Analitico");
        info.setAuthor("BELDELOR - Sistema de Mapeo de Celdas");
        info.setSubject("Detalle cartografico y cronologico de viaje analitico");
        info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
        info.setCustomMetadataValue("ID_CONJUNTO", d == null ? "" : d.getIdConjunto());
        doc.setDocumentInformation(info);
    }

    /**
     * Lays out the first page from the top down: header, a two-column context panel, three metric
     * cards, the map box and a note. Each block's y coordinate is derived from the block above it;
     * for example, with A4 height 841.89 the panel spans 719.89 to 615.89, and the map box spans
     * 524.89 to 204.89.
     */
    private void escribirPaginaMapa(PDDocument doc, DocumentoDetalleViajeAnalitico d) throws IOException {
        PDPage page = new PDPage(PAGINA); doc.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            float ancho = PAGINA.getWidth() - 2 * M;
            dibujarCabecera(cs, d, "Detalle de Viaje Analítico");

            float top = PAGINA.getHeight() - 122f;
            float altoContexto = 104f;
            rectBorde(cs, M, top - altoContexto, ancho, altoContexto, PANEL, null);
            rect(cs, M, top - altoContexto, 3f, altoContexto, AZUL_SECUNDARIO);
            texto(cs, PDType1Font.HELVETICA_BOLD, 10, M + 14, top - 18, AZUL, "CONTEXTO DEL VIAJE");
            // Each column is half the usable width; the left column's text is limited to `col -
            // 28` and the right column's to `col - 22`, so values are cut with "..." rather than
            // overlapping.
            float col = ancho / 2f, y = top - 38f;
            par(cs, "ID del conjunto:", d.getIdConjunto(), M + 14, y, col - 28f);
            par(cs, "Referencia:", d.getReferencia(), M + 14, y - 18f, col - 28f);
            par(cs, "Entidades:", d.getEntidades(), M + 14, y - 36f, col - 28f);
            par(cs, "Generado:", d.getGenerado(), M + 14, y - 54f, col - 28f);
            par(cs, "Criterio:", d.getCriterio(), M + col + 4, y, col - 22f);
            par(cs, "Período:", d.getPeriodo(), M + col + 4, y - 18f, col - 22f);
            par(cs, "Eventos:", String.valueOf(d.getCantidadEventos()), M + col + 4, y - 36f, col - 22f);

            float resumenTop = top - altoContexto - 18f;
            float cardH = 45f, gap = 10f;
            // Three equal cards with two 10-pt gaps: (527.28 - 20) / 3 ≈ 169.09 points each.
            float cardW = (ancho - gap * 2f) / 3f;
            resumenMetrica(cs, M, resumenTop - cardH, cardW, cardH, String.valueOf(d.getCantidadEventos()), "EVENTOS");
            resumenMetrica(cs, M + cardW + gap, resumenTop - cardH, cardW, cardH, String.valueOf(contarFilasConGeografia(d.getFilas())), "CON GEOGRAFÍA");
            resumenMetrica(cs, M + (cardW + gap) * 2f, resumenTop - cardH, cardW, cardH, String.valueOf(contarUbicacionesUnicas(d.getFilas())), "CELDAS / UBICACIONES");

            float mapaTituloY = resumenTop - cardH - 18f;
            texto(cs, PDType1Font.HELVETICA_BOLD, 13, M, mapaTituloY, AZUL, "Mapa del viaje");
            float contenedorTop = mapaTituloY - 10f;
            float contenedorAlto = 320f;
            float mapaBottom = dibujarMapa(doc, cs, d, contenedorTop, ancho, contenedorAlto);

            // The note starts 14 points below the bottom that `dibujarMapa` returns and wraps to
            // the full usable width with a 9-point line step.
            float notaY = mapaBottom - 14f;
            String nota = d.tieneImagenMapa()
                    ? "Recorrido cronológico de observaciones con geografía válida. No representa una ruta GPS inferida. En esta lámina se omiten coberturas y etiquetas de BELDELOR para priorizar la lectura; los colores identifican a cada abonado/entidad según la leyenda incorporada al mapa."
                    : "El viaje conserva todos sus registros, pero no se obtuvo una representación cartográfica utilizable para esta salida.";
            for (String linea : envolver(PDType1Font.HELVETICA, 7.4f, nota, ancho)) {
                texto(cs, PDType1Font.HELVETICA, 7.4f, M, notaY, TEXTO_SUAVE, linea);
                notaY -= 9f;
            }
            // XLSX name and hash are shown here only when the detail stays in the PDF; in the
            // other case the dedicated detail page already lists them.
            if (!d.getXlsxAsociado().isEmpty() && !d.excedeLimiteDetallePdf()) {
                notaY -= 4f;
                texto(cs, PDType1Font.HELVETICA_BOLD, 7.4f, M, notaY, AZUL, "XLSX asociado: " + d.getXlsxAsociado());
                notaY -= 10f;
                texto(cs, PDType1Font.HELVETICA, 6.8f, M, notaY, TEXTO, "SHA-256: " + d.getSha256XlsxAsociado());
            }
        }
    }

    /**
     * Draws one metric card, with the value in large bold type near the top edge and the label in
     * small type near the bottom edge.
     */
    private void resumenMetrica(PDPageContentStream cs, float x, float y, float w, float h, String valor, String etiqueta) throws IOException {
        rectBorde(cs, x, y, w, h, FONDO, BORDE);
        texto(cs, PDType1Font.HELVETICA_BOLD, 17, x + 12, y + h - 18, AZUL, seguro(valor));
        texto(cs, PDType1Font.HELVETICA_BOLD, 7.2f, x + 12, y + 12, AZUL_SECUNDARIO, seguro(etiqueta));
    }

    /**
     * Draws the map frame and tries to fit the PNG inside it; the return value is the frame's
     * bottom edge whether or not an image was drawn.
     */
    private float dibujarMapa(PDDocument doc, PDPageContentStream cs, DocumentoDetalleViajeAnalitico d,
                              float top, float anchoMaximo, float altoContenedor) throws IOException {
        float x0 = M;
        float y0 = top - altoContenedor;
        rectBorde(cs, x0, y0, anchoMaximo, altoContenedor, FONDO, BORDE);
        if (d.tieneImagenMapa()) {
            try {
                PDImageXObject imagen = PDImageXObject.createFromByteArray(doc, d.getImagenMapaPng(), "Mapa del viaje BELDELOR");
                float padding = 8f;
                float areaX = x0 + padding, areaY = y0 + padding;
                float areaW = anchoMaximo - padding * 2f;
                float areaH = altoContenedor - padding * 2f;
                // A minimum of 1 for the image dimensions keeps the scale divisions from dividing
                // by zero on a degenerate image.
                float iw = Math.max(1f, imagen.getWidth());
                float ih = Math.max(1f, imagen.getHeight());
                // Keeps the aspect ratio by taking the smaller of the two scales. For example, a
                // 1200×800 image in the 511.28×304 area gives scale min(0.426, 0.38) = 0.38, so
                // the image is drawn at 456×304 and centered horizontally about 27.6 points in.
                float escala = Math.min(areaW / iw, areaH / ih);
                float w = iw * escala, h = ih * escala;
                float x = areaX + (areaW - w) / 2f, y = areaY + (areaH - h) / 2f;
                cs.drawImage(imagen, x, y, w, h);
                cajaContorno(cs, x, y, w, h, BORDE, 0.55f);
                return y0;
            } catch (Exception ignored) { /* imagen ilegible: se muestra el aviso de mapa no disponible */ }
        }
        textoCentradoEnBloque(cs, PDType1Font.HELVETICA_BOLD, 10, x0, y0 + altoContenedor / 2f - 4f, anchoMaximo, 14f, TEXTO_SUAVE, "Mapa del recorrido\nno disponible");
        return y0;
    }

    /**
     * Writes the single page used when the full event list lives in the XLSX: an explanatory
     * paragraph, then the file name, record count, size in bytes and SHA-256 hash, each stacked by
     * `par`.
     */
    private void escribirPaginaDetalleAsociado(PDDocument doc, DocumentoDetalleViajeAnalitico d) throws IOException {
        PDPage page = new PDPage(PAGINA); doc.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            dibujarCabeceraCompacta(cs, d, "Detalle completo asociado");
            float ancho = PAGINA.getWidth() - 2 * M;
            float top = PAGINA.getHeight() - 92f;
            float h = 178f;
            rectBorde(cs, M, top - h, ancho, h, FONDO, BORDE);
            rect(cs, M, top - h, 3f, h, AZUL_SECUNDARIO);
            float x = M + 16f, y = top - 24f;
            texto(cs, PDType1Font.HELVETICA_BOLD, 12, x, y, AZUL, "DETALLE COMPLETO ASOCIADO");
            y -= 22f;
            String intro = "El viaje contiene " + d.getCantidadEventos()
                    + " eventos. Al superar el límite de 60 registros para detalle íntegro dentro del PDF, el listado completo se incorpora en el XLSX asociado a esta misma salida documental.";
            for (String linea : envolver(PDType1Font.HELVETICA, 9, intro, ancho - 34f)) {
                texto(cs, PDType1Font.HELVETICA, 9, x, y, TEXTO, linea); y -= 13f;
            }
            y -= 6f;
            // `par` returns the y coordinate 18 points lower, so these calls chain into a vertical
            // list.
            y = par(cs, "Archivo:", d.getXlsxAsociado(), x, y, ancho - 34f);
            y = par(cs, "Registros:", String.valueOf(d.getCantidadEventos()), x, y, ancho - 34f);
            y = par(cs, "Tamaño:", d.getTamanioXlsxAsociado() + " bytes", x, y, ancho - 34f);
            par(cs, "SHA-256:", d.getSha256XlsxAsociado(), x, y, ancho - 34f);
        }
    }

    /**
     * Adds one event page and draws as many table rows as fit above the bottom limit `M + 8` (42
     * points), which leaves room for the footer drawn at y = 18.
     */
    private int escribirPaginaEventos(PDDocument doc, DocumentoDetalleViajeAnalitico d, int indice) throws IOException {
        PDPage page = new PDPage(PAGINA); doc.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            dibujarCabeceraCompacta(cs, d, "Eventos del viaje");
            // The table starts below the compact header and the one-line caption. On A4, rows
            // start at 725.89 after the 18-point header row, and with 15.5-point rows 44 rows fit
            // per page.
            float y = PAGINA.getHeight() - 82f;
            texto(cs, PDType1Font.HELVETICA, 7.4f, M, y, TEXTO_SUAVE, "Detalle cronológico completo recuperado desde Base de Datos por identidad persistente.");
            y -= 16f;
            return tabla(cs, d, d.getFilas(), indice, y, M + 8f);
        }
    }

    /**
     * Full header for the first page: brand lines on the left, document id aligned to the right
     * margin, a rule, and the large page title.
     */
    private void dibujarCabecera(PDPageContentStream cs, DocumentoDetalleViajeAnalitico d, String titulo) throws IOException {
        texto(cs, PDType1Font.HELVETICA_BOLD, 18, M, PAGINA.getHeight() - 38f, AZUL, "BELDELOR");
        texto(cs, PDType1Font.HELVETICA, 9, M, PAGINA.getHeight() - 53f, AZUL, "SISTEMA DE MAPEO DE CELDAS");
        textoDerecha(cs, PDType1Font.HELVETICA, 8, PAGINA.getWidth() - M, PAGINA.getHeight() - 42f, AZUL, d.getIdDocumento());
        linea(cs, M, PAGINA.getHeight() - 67f, PAGINA.getWidth() - M, PAGINA.getHeight() - 67f, AZUL, 1.2f);
        texto(cs, PDType1Font.HELVETICA_BOLD, 25, M, PAGINA.getHeight() - 96f, AZUL, titulo);
    }

    /**
     * Smaller header for the later pages, with the title and the right-aligned id on one baseline
     * above a thin rule.
     */
    private void dibujarCabeceraCompacta(PDPageContentStream cs, DocumentoDetalleViajeAnalitico d, String titulo) throws IOException {
        texto(cs, PDType1Font.HELVETICA_BOLD, 16, M, PAGINA.getHeight() - 38f, AZUL, titulo);
        textoDerecha(cs, PDType1Font.HELVETICA, 7.5f, PAGINA.getWidth() - M, PAGINA.getHeight() - 38f, AZUL, d.getIdDocumento());
        linea(cs, M, PAGINA.getHeight() - 53f, PAGINA.getWidth() - M, PAGINA.getHeight() - 53f, AZUL, 0.8f);
    }

    /**
     * Draws the column header row, then rows from `inicio` until the list ends or the next row
     * would cross `yMin`. It returns the index of the first undrawn row, which equals
     * `filas.size()` when everything fit.
     */
    private int tabla(PDPageContentStream cs, DocumentoDetalleViajeAnalitico d,
                      List<DocumentoDetalleViajeAnalitico.Fila> filas, int inicio, float yTop, float yMin) throws IOException {
        // Column widths in points, one per header below; the two arrays must stay the same length
        // because both are indexed by the same `c`.
        float[] w = { 18f, 93f, 28f, 82f, 43f, 70f, 70f, 123f };
        String[] h = { "#", "Entidad / Identidad", "Ord.", "Fecha / Hora", "Tipo", "A / Origen", "B / Destino", "Celda / Ubicación" };
        float x = M, altoCab = 18f;
        for (int c = 0; c < h.length; c++) {
            caja(cs, x, yTop - altoCab, w[c], altoCab, AZUL);
            textoCentrado(cs, PDType1Font.HELVETICA_BOLD, 5.7f, x, yTop - 11.8f, w[c], Color.WHITE, h[c]);
            x += w[c];
        }
        float altoFila = 15.5f, y = yTop - altoCab;
        int i = inicio;
        // Each pass draws row `i` at `y` and then moves `y` down by one row height; the bound is
        // checked before a row is drawn, so a row is never cut at the page bottom.
        for (; i < filas.size() && (y - altoFila) >= yMin; y -= altoFila, i++) {
            verificarCancelacion();
            DocumentoDetalleViajeAnalitico.Fila f = filas.get(i);
            // The entity resolved from the trip's entity list and the A/B numbers drives both the
            // abbreviated label and the color square in column 1.
            String entidadAnalitica = ColorAnaliticoHelper.resolverEntidad(d.getEntidades(), f.getNroAOrigen(), f.getNroBDestino(), "");
            String[] v = {
                String.valueOf(f.getSecuencia()),
                unirCompacto(ColorAnaliticoHelper.abreviarEntidad(entidadAnalitica, 18), f.getIdentidadVisible()),
                String.valueOf(f.getOrden()),
                limpio(f.getFechaHora()).isEmpty() ? "—" : f.getFechaHora(),
                f.getTipo(),
                f.getNroAOrigen(),
                f.getNroBDestino(),
                celdaUbicacionCompacta(f)
            };
            x = M;
            // Striping uses the absolute row index, so the alternation carries over correctly from
            // one page to the next.
            Color fondoFila = i % 2 == 0 ? Color.WHITE : new Color(247, 249, 251);
            for (int c = 0; c < v.length; c++) {
                cajaBorde(cs, x, y - altoFila, w[c], altoFila, fondoFila, new Color(215, 222, 228));
                float size = tamFuenteColumna(c);
                // Every cell is shortened with "..." to its column width minus 5 points of
                // padding.
                String t = ajustar(PDType1Font.HELVETICA, size, v[c], w[c] - 5f);
                // The number, order and type columns (0, 2, 4) are centered; the other columns are
                // left-aligned with a 2.5-point inset.
                if (c == 0 || c == 2 || c == 4) {
                    textoCentrado(cs, PDType1Font.HELVETICA, size, x, y - 10.4f, w[c], TEXTO, t);
                } else if (c == 1) {
                    Color colorEntidad = ColorAnaliticoHelper.colorEntidad(entidadAnalitica);
                    rect(cs, x + 2.5f, y - 11.5f, 5.5f, 5.5f, colorEntidad);
                    // Column 1 is truncated to width minus 13 instead of minus 5, to leave room
                    // for the 5.5-point color square drawn before the text.
                    texto(cs, PDType1Font.HELVETICA, size, x + 10f, y - 10.4f, TEXTO, ajustar(PDType1Font.HELVETICA, size, v[c], w[c] - 13f));
                } else {
                    texto(cs, PDType1Font.HELVETICA, size, x + 2.5f, y - 10.4f, TEXTO, t);
                }
                x += w[c];
            }
        }
        return i;
    }

    /**
     * Font sizes are tuned per column: date (3) and cell/location (7) are slightly smaller so that
     * longer values fit before truncation.
     */
    private static float tamFuenteColumna(int columna) {
        if (columna == 3) return 5.15f;
        if (columna == 7) return 4.95f;
        if (columna == 1 || columna == 5 || columna == 6) return 5.05f;
        return 5.2f;
    }

    /**
     * Joins two values with " · ", dropping whichever side is blank or is the dash placeholder; if
     * both are blank it returns "—", which `seguro` later prints as "-".
     */
    private static String unirCompacto(String a, String b) {
        String aa = limpio(a), bb = limpio(b);
        if (aa.isEmpty()) return bb.isEmpty() ? "—" : bb;
        if (bb.isEmpty() || "—".equals(bb)) return aa;
        return aa + " · " + bb;
    }

    /**
     * Builds "cell · location". The location is the locality plus the province in parentheses,
     * with the province omitted when it matches the locality ignoring case, and the address used
     * only when both are blank. Example: cell "4521", locality "Rosario", province "Santa Fe"
     * gives "4521 · Rosario (Santa Fe)".
     */
    private static String celdaUbicacionCompacta(DocumentoDetalleViajeAnalitico.Fila f) {
        String celda = limpio(f.getCelda());
        String localidad = limpio(f.getLocalidad());
        String provincia = limpio(f.getProvincia());
        String direccion = limpio(f.getDireccionCelda());
        StringBuilder ubicacion = new StringBuilder();
        if (!localidad.isEmpty()) ubicacion.append(localidad);
        if (!provincia.isEmpty() && !provincia.equalsIgnoreCase(localidad)) {
            if (ubicacion.length() > 0) ubicacion.append(" (").append(provincia).append(')');
            else ubicacion.append(provincia);
        }
        if (ubicacion.length() == 0 && !direccion.isEmpty()) ubicacion.append(direccion);
        if (celda.isEmpty() && ubicacion.length() == 0) return "—";
        if (celda.isEmpty()) return ubicacion.toString();
        if (ubicacion.length() == 0) return celda;
        return celda + " · " + ubicacion;
    }

    /**
     * Draws a bold label and its value just after it; the value gets the remaining width but never
     * less than 20 points before truncation. Returns the next line's y.
     */
    private float par(PDPageContentStream cs, String k, String v, float x, float y, float ancho) throws IOException {
        texto(cs, PDType1Font.HELVETICA_BOLD, 8.2f, x, y, TEXTO, k);
        // Type 1 widths are in thousandths of the font size, hence dividing by 1000 and
        // multiplying by the point size; the same formula is used by every width measurement here.
        float kw = PDType1Font.HELVETICA_BOLD.getStringWidth(seguro(k)) / 1000f * 8.2f;
        texto(cs, PDType1Font.HELVETICA, 8.2f, x + kw + 4f, y, TEXTO, ajustar(PDType1Font.HELVETICA, 8.2f, v, Math.max(20f, ancho - kw - 4f)));
        return y - 18f;
    }

    private void agregarPies(PDDocument doc, String id) throws IOException {
        int total = doc.getNumberOfPages();
        for (int i = 0; i < total; i++) {
            PDPage p = doc.getPage(i);
            // Opens each existing page in append mode with compression and a reset graphics
            // context, so the footer adds to the page content and is not affected by the state
            // left by earlier drawing.
            try (PDPageContentStream cs = new PDPageContentStream(doc, p, PDPageContentStream.AppendMode.APPEND, true, true)) {
                texto(cs, PDType1Font.HELVETICA, 6.5f, M, 18f, AZUL, id);
                textoDerecha(cs, PDType1Font.HELVETICA, 6.5f, PAGINA.getWidth() - M, 18f, AZUL, "Página " + (i + 1) + " de " + total);
            }
        }
    }

    /**
     * Greedy word wrap: words are added while the line fits `anchoMaximo`. A single word wider
     * than the limit still gets a line of its own rather than being split, and blank input yields
     * one empty line so callers always get at least one line.
     */
    private static List<String> envolver(PDFont fuente, float size, String texto, float anchoMaximo) throws IOException {
        ArrayList<String> lineas = new ArrayList<>();
        String seguro = seguro(texto).trim();
        if (seguro.isEmpty()) { lineas.add(""); return lineas; }
        StringBuilder actual = new StringBuilder();
        for (String palabra : seguro.split("\\s+")) {
            String candidato = actual.length() == 0 ? palabra : actual + " " + palabra;
            float ancho = fuente.getStringWidth(candidato) / 1000f * size;
            if (ancho <= anchoMaximo || actual.length() == 0) {
                actual.setLength(0); actual.append(candidato);
            } else {
                lineas.add(actual.toString()); actual.setLength(0); actual.append(palabra);
            }
        }
        if (actual.length() > 0) lineas.add(actual.toString());
        return lineas;
    }

    private static void rect(PDPageContentStream cs, float x, float y, float w, float h, Color c) throws IOException { cs.setNonStrokingColor(c); cs.addRect(x, y, w, h); cs.fill(); }
    private static void rectBorde(PDPageContentStream cs, float x, float y, float w, float h, Color fill, Color borde) throws IOException { if (fill != null) rect(cs, x, y, w, h, fill); if (borde != null) cajaContorno(cs, x, y, w, h, borde, 0.45f); }
    private static void caja(PDPageContentStream cs, float x, float y, float w, float h, Color c) throws IOException { rect(cs, x, y, w, h, c); }
    private static void cajaBorde(PDPageContentStream cs, float x, float y, float w, float h, Color fill, Color borde) throws IOException { rect(cs, x, y, w, h, fill); cajaContorno(cs, x, y, w, h, borde, 0.35f); }
    private static void cajaContorno(PDPageContentStream cs, float x, float y, float w, float h, Color borde, float grosor) throws IOException { cs.setStrokingColor(borde); cs.setLineWidth(grosor); cs.addRect(x, y, w, h); cs.stroke(); }
    private static void linea(PDPageContentStream cs, float x1, float y1, float x2, float y2, Color c, float grosor) throws IOException { cs.setStrokingColor(c); cs.setLineWidth(grosor); cs.moveTo(x1, y1); cs.lineTo(x2, y2); cs.stroke(); }
    private static void texto(PDPageContentStream cs, PDFont f, float size, float x, float y, Color c, String s) throws IOException { cs.beginText(); cs.setFont(f, size); cs.setNonStrokingColor(c); cs.newLineAtOffset(x, y); cs.showText(seguro(s)); cs.endText(); }
    private static void textoDerecha(PDPageContentStream cs, PDFont f, float size, float x, float y, Color c, String s) throws IOException { String t = seguro(s); float ww = f.getStringWidth(t) / 1000f * size; texto(cs, f, size, x - ww, y, c, t); }
    private static void textoCentrado(PDPageContentStream cs, PDFont f, float size, float x, float y, float w, Color c, String s) throws IOException { String t = seguro(s); float ww = f.getStringWidth(t) / 1000f * size; texto(cs, f, size, x + Math.max(2f, (w - ww) / 2f), y, c, t); }
    /**
     * Splits the block on newlines and raises the first baseline by half the line step for each
     * extra line, then centers each line horizontally in width `w`.
     */
    private static void textoCentradoEnBloque(PDPageContentStream cs, PDFont f, float size, float x, float y, float w, float salto, Color c, String bloque) throws IOException {
        String[] lineas = seguro(bloque).split("\\n");
        float base = y;
        if (lineas.length > 1) base = y - (lineas.length - 1) * salto / 2f;
        for (int i = 0; i < lineas.length; i++) textoCentrado(cs, f, size, x, base - i * salto, w, c, lineas[i]);
    }
    /**
     * Returns the text unchanged if it fits. Otherwise it removes one character at a time until
     * text plus "..." fits, stopping at one character, so a very narrow column can still overflow
     * slightly.
     */
    private static String ajustar(PDFont f, float size, String s, float max) throws IOException { String t = seguro(s); if (f.getStringWidth(t) / 1000f * size <= max) return t; String suf = "..."; while (t.length() > 1 && f.getStringWidth(t + suf) / 1000f * size > max) t = t.substring(0, t.length() - 1); return t + suf; }
    private static String limpio(String s) { return s == null ? "" : s.trim(); }
    /**
     * Maps arrows, dashes and the ellipsis to ASCII forms, then replaces any character that
     * Windows-1252 cannot encode with "?", because `showText` with the standard fonts cannot draw
     * such characters.
     */
    private static String seguro(String s) {
        String t = s == null ? "" : s;
        t = t.replace("→", "->").replace("←", "<-").replace("—", "-").replace("–", "-").replace("…", "...");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            String ch = String.valueOf(t.charAt(i));
            out.append(WINANSI.canEncode(ch) ? ch : "?");
        }
        return out.toString();
    }

    /**
     * Counts non-null rows whose latitude and longitude are both non-blank; the values are not
     * checked to be numeric.
     */
    private static int contarFilasConGeografia(List<DocumentoDetalleViajeAnalitico.Fila> filas) {
        int total = 0;
        for (DocumentoDetalleViajeAnalitico.Fila f : filas) {
            if (f == null) continue;
            if (!limpio(f.getLatitud()).isEmpty() && !limpio(f.getLongitud()).isEmpty()) total++;
        }
        return total;
    }

    /**
     * Counts distinct cell|locality|province keys after trimming, skipping rows where all three
     * are blank; the comparison is case-sensitive, so "Rosario" and "rosario" count as two
     * entries.
     */
    private static int contarUbicacionesUnicas(List<DocumentoDetalleViajeAnalitico.Fila> filas) {
        LinkedHashSet<String> unicas = new LinkedHashSet<>();
        for (DocumentoDetalleViajeAnalitico.Fila f : filas) {
            if (f == null) continue;
            String celda = limpio(f.getCelda());
            String localidad = limpio(f.getLocalidad());
            String provincia = limpio(f.getProvincia());
            String clave = celda + "|" + localidad + "|" + provincia;
            if (!clave.replace("|", "").isEmpty()) unicas.add(clave);
        }
        return unicas.size();
    }

    /**
     * Turns either thread interruption or the central cancellation flag into an `IOException`,
     * which unwinds through `generar` and closes the document without saving it.
     */
    private static void verificarCancelacion() throws IOException {
        if (Thread.currentThread().isInterrupted() || MonitorExportacionCentral.isCancelacionSolicitada()) {
            throw new IOException("Exportación cancelada.");
        }
    }
}
