/*
 * Builds a PDF report for a relational network from a PNG snapshot of the on-screen graph. The
 * first page is landscape A4. It holds a header, a compact context panel and the snapshot, cropped
 * to its coloured content and scaled to fit without distortion. When grounding rows are supplied,
 * portrait annex pages follow with a context summary, visualisation parameters, definitions,
 * summaries of indirect relations, a paginated grounding table and, optionally, a streamed
 * reference table. Every draw helper takes a top y and returns the y below what it drew, so
 * callers chain them and open a new page when the next block would cross the lower limit. Metadata
 * and per-page footers are added last, because footers need the final page count.
 */
package Herramientas;

import Modelo.Analisis.DocumentoFundamentoRedRelacional;

import Servicios.ServicioReferenciasFundamentoRedRelacional;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Exportador propio para la RED relacional.
 *
 * - La página 1 conserva el gráfico completo, grande y sin deformación.
 * - El fundamento sale en un anexo vertical, separado del raster.
 * - Las relaciones indirectas se explican como lectura analítica: no implican
 *   una comunicación directa entre entidades.
 */
public final class ExportadorPdfRedRelacionalVisual {

    /**
     * Written into the PDF's custom metadata under the PLANTILLA_REPORTE key, so readers of the
     * file can tell which layout produced it.
     */
    public static final String VERSION_PLANTILLA = "RED-RELACIONAL-R6-2026.09";

    /**
     * Palette shared by every page: the dark blue is used for titles, rules and table header
     * bands, and the secondary blue for accent bars and footers.
     */
    private static final Color AZUL = new Color(40, 66, 108);
    private static final Color AZUL_SECUNDARIO = new Color(44, 112, 151);
    private static final Color TEXTO = new Color(27, 34, 42);
    private static final Color TEXTO_SUAVE = new Color(83, 103, 119);
    /**
     * Background for info panels that carry a left accent bar, as opposed to FONDO_CARD, which is
     * used for bordered cards and table rows.
     */
    private static final Color PANEL = new Color(235, 244, 248);
    private static final Color BORDE = new Color(194, 211, 221);
    private static final Color FONDO_CARD = new Color(249, 251, 252);

    // La página del gráfico se mantiene apaisada para que la red tenga la mayor
    // superficie posible. Los anexos mantienen formato vertical A4.
    private static final PDRectangle A4_APAISADO = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
    /**
     * Annex pages use portrait A4. Its width differs from the landscape graph page, so the footer
     * code reads each page's own media box instead of using one width.
     */
    private static final PDRectangle A4_VERTICAL = PDRectangle.A4;
    /**
     * With A4 at about 595 x 842 pt, the swapped rectangle gives a graph page about 842 pt wide
     * and 595 pt tall.
     */
    private static final float ANCHO_GRAFICO = A4_APAISADO.getWidth();
    private static final float ALTO_GRAFICO = A4_APAISADO.getHeight();
    private static final float ANCHO_ANEXO = A4_VERTICAL.getWidth();
    private static final float ALTO_ANEXO = A4_VERTICAL.getHeight();

    /**
     * Horizontal margin on both sides. It leaves a usable width of about 770 pt on the graph page
     * and about 523 pt on annex pages.
     */
    private static final float MARGEN_X = 36f;
    private static final float MARGEN_SUP = 31f;
    private static final float ANCHO_UTIL_GRAFICO = ANCHO_GRAFICO - (MARGEN_X * 2);
    private static final float ANCHO_UTIL_ANEXO = ANCHO_ANEXO - (MARGEN_X * 2);
    /**
     * Baseline of the footer rule. The footer text sits 12 pt lower, and LIMITE_INFERIOR keeps
     * annex content above both.
     */
    private static final float PIE_Y = 27f;
    /**
     * Lowest y an annex block may reach. Each paginating check compares "cursor minus block
     * height" against it before drawing.
     */
    private static final float LIMITE_INFERIOR = 44f;
    /**
     * Bottom edge of the raster box on the graph page. It leaves room for the two legend lines at
     * y 52 and 43 and for the footer below them.
     */
    private static final float LIMITE_GRAFICO = 68f;

    /**
     * Date pattern for the "Generado" field, e.g. 05/03/2024 14:07:09.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Static utility holder, so it has no instances.
     */
    private ExportadorPdfRedRelacionalVisual() {
    }

    /**
     * Convenience entry point for callers that have only a title and subtitle. The title is
     * normalised and the subtitle is stored as the context description. No grounding is passed, so
     * the PDF has only the graph page.
     */
    public static void exportar(byte[] png, File destino, String titulo, String subtitulo) throws IOException {
        ContextoDocumento contexto = new ContextoDocumento();
        contexto.setTituloDocumento(normalizarTitulo(titulo));
        contexto.setDescripcion(subtitulo);
        exportar(png, destino, contexto, null);
    }

    /**
     * Exports the graph page with a prepared context but without an annex.
     */
    public static void exportar(byte[] png, File destino, ContextoDocumento contexto) throws IOException {
        exportar(png, destino, contexto, null);
    }

    /**
     * Main export path: validate, decode, crop, draw the graph page, optionally draw the annex,
     * then add metadata and footers, then save. Any failure before save leaves the target file
     * unwritten, because the document is discarded by try-with-resources.
     */
    public static void exportar(byte[] png,
                                File destino,
                                ContextoDocumento contexto,
                                DocumentoFundamentoRedRelacional fundamento) throws IOException {
        // Rejects empty PNG bytes or a null destination with IllegalArgumentException before any
        // decoding or file-system work.
        validarEntrada(png, destino);
        // A null context is replaced by defaults, so later code can call getters without null
        // checks.
        ContextoDocumento datos = contexto == null ? new ContextoDocumento() : contexto;

        // ImageIO.read returns null when no registered reader recognises the bytes. That case,
        // like a zero-sized image, becomes an IOException.
        BufferedImage original = ImageIO.read(new ByteArrayInputStream(png));
        if (original == null || original.getWidth() <= 0 || original.getHeight() <= 0) {
            throw new IOException("No se pudo interpretar la imagen actual de la RED.");
        }

        // getAbsoluteFile makes a bare file name resolve to the working directory, so a parent
        // directory is found and created before saving.
        File padre = destino.getAbsoluteFile().getParentFile();
        if (padre != null) {
            Files.createDirectories(padre.toPath());
        }

        try (PDDocument doc = new PDDocument()) {
            // El PDF usa una vista recortada al área visible de la red, preservando
            // la escala de la interfaz y evitando una figura diminuta en el centro.
            BufferedImage rasterPdf = recortarRasterParaPdf(original);
            // The cropped raster is re-encoded so that the embedded image and the dimensions used
            // for scaling come from the same bitmap.
            byte[] pngPdf = codificarPng(rasterPdf);

            // The graph page is always page 1, and annex pages are appended after it.
            dibujarPaginaRed(doc, pngPdf, rasterPdf, datos, fundamento);
            // The annex is drawn only when there is at least one grounding row. Later code in the
            // annex relies on this when it reads the first row.
            if (fundamento != null && !fundamento.getFundamentos().isEmpty()) {
                dibujarAnexoFundamentos(doc, datos, fundamento);
            }

            // Metadata must be set before save. Footers come after all pages exist, because they
            // print "Página i de N".
            configurarMetadatos(doc, datos, fundamento);
            agregarPies(doc, datos);
            doc.save(destino);
        }
    }

    /**
     * Draws the landscape first page by chaining header, context panel, raster box and legend.
     * Each step receives the y returned by the one before, minus a small gap. The content stream
     * is closed on exit, before footers reopen it in append mode.
     */
    private static void dibujarPaginaRed(PDDocument doc,
                                         byte[] png,
                                         BufferedImage original,
                                         ContextoDocumento datos,
                                         DocumentoFundamentoRedRelacional fundamento) throws IOException {
        PDPage page = new PDPage(A4_APAISADO);
        doc.addPage(page);

        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            float y = ALTO_GRAFICO - MARGEN_SUP;
            y = dibujarCabeceraGrafico(cs, datos, y);
            y = dibujarContextoGraficoCompacto(cs, datos, y - 5f);
            // The raster box always extends down to LIMITE_GRAFICO, so the legend's fixed position
            // below it is not covered.
            dibujarRaster(doc, cs, png, original, datos, y - 7f);
            dibujarLeyendaGrafico(cs, datos);
        }
    }

    /**
     * Lays out the portrait annex. An associated XLSX diverts to the single synthetic page.
     * Otherwise it draws the summary, parameters and definitions, then one card per indirect
     * relation, then the grounding table with a repeated header on each break, then the reference
     * rows. A page stream stays open while it is being filled and is closed before the next page
     * is created.
     */
    private static void dibujarAnexoFundamentos(PDDocument doc,
                                                ContextoDocumento contexto,
                                                DocumentoFundamentoRedRelacional fundamento) throws IOException {
        if (fundamento.tieneXlsxAsociado()) {
            dibujarAnexoSinteticoXlsx(doc, contexto, fundamento);
            return;
        }
        // The opening page gets the header; the cursor starts just below it.
        PaginaAnexo pagina = nuevaPaginaAnexo(doc, contexto, true);
        float y = pagina.y;

        y = dibujarResumenRepresentacion(pagina.cs, contexto, fundamento, y);
        y -= 10f;
        y = dibujarParametrosVisualizacion(pagina.cs, contexto, y);
        y -= 10f;
        y = dibujarDefiniciones(pagina.cs, fundamento, y);
        y -= 10f;

        List<String> sintesisIndirectas = construirSintesisRelacionesIndirectas(fundamento);
        // The section is skipped entirely when no row's class contains "indirecta".
        if (!sintesisIndirectas.isEmpty()) {
            y = dibujarTituloSeccion(pagina.cs, y, "Lectura sintética de relaciones indirectas");
            y -= 7f;
            for (String sintesis : sintesisIndirectas) {
                // Each card's height is measured before drawing, so a card is never split across
                // pages. An overflowing card moves to a new page with a "continuación" title.
                float alto = altoSintesisIndirecta(sintesis);
                if (y - alto < LIMITE_INFERIOR) {
                    pagina.cerrar();
                    pagina = nuevaPaginaAnexo(doc, contexto, false);
                    y = pagina.y;
                    y = dibujarTituloSeccion(pagina.cs, y, "Lectura sintética de relaciones indirectas - continuación");
                    y -= 7f;
                }
                y = dibujarSintesisIndirecta(pagina.cs, sintesis, y, alto);
            }
            y -= 10f;
        }

        // 65 pt reserves room for the section title and the column header, plus the first row.
        if (y - 65f - altoFilaFundamento(fundamento.getFundamentos().get(0)) < LIMITE_INFERIOR) {
            pagina.cerrar();
            pagina = nuevaPaginaAnexo(doc, contexto, false);
            y = pagina.y;
        }
        y = dibujarTituloSeccion(pagina.cs, y, "Fundamento de las relaciones visibles");
        y -= 7f;
        y = dibujarCabeceraFundamentos(pagina.cs, y);

        for (DocumentoFundamentoRedRelacional.FilaFundamento fila : fundamento.getFundamentos()) {
            // Row heights come from altoFilaFundamento, which builds the same period and detail
            // text that dibujarFilaFundamento draws. The two must stay in sync or rows will
            // overflow.
            float altoFila = altoFilaFundamento(fila);
            if (y - altoFila < LIMITE_INFERIOR) {
                pagina.cerrar();
                pagina = nuevaPaginaAnexo(doc, contexto, false);
                y = pagina.y;
                // After a break, the section title and column header are redrawn so every page of
                // the table is self-describing.
                y = dibujarTituloSeccion(pagina.cs, y, "Fundamento de las relaciones visibles — continuación");
                y -= 7f;
                y = dibujarCabeceraFundamentos(pagina.cs, y);
            }
            y = dibujarFilaFundamento(pagina.cs, fila, y, altoFila);
        }

        y -= 10f;
        if (fundamento.tieneXlsxAsociado()) {
            if (y - 84f < LIMITE_INFERIOR) {
                pagina.cerrar();
                pagina = nuevaPaginaAnexo(doc, contexto, false);
                y = pagina.y;
            }
            dibujarReferenciaXlsx(pagina.cs, fundamento, y);
            pagina.cerrar();
            return;
        }

        // The reference section appears when the grounding asks for exhaustive resolution or
        // already carries reference rows. The 65 pt check keeps its title and header from being
        // stranded at a page end.
        if (fundamento.requiereResolucionExhaustiva() || !fundamento.getReferencias().isEmpty()) {
            if (y - 65f < LIMITE_INFERIOR) {
                pagina.cerrar();
                pagina = nuevaPaginaAnexo(doc, contexto, false);
                y = pagina.y;
            }
            y = dibujarTituloSeccion(pagina.cs, y, "Referencias / registros asociados");
            y -= 7f;
            y = dibujarCabeceraReferencias(pagina.cs, y);

            // Page and cursor live in a mutable holder because the lambda below cannot reassign
            // the enclosing local variables. After the walk, they are copied back.
            EstadoPaginaReferencias estado = new EstadoPaginaReferencias(doc, contexto, pagina, y);
            try {
                new ServicioReferenciasFundamentoRedRelacional()
                        .recorrer(fundamento, referencia -> {
                            estado.escribir(referencia);
                            return true;
                        });
            } catch (Exception ex) {
                // The page currently open in the holder is closed before rethrowing. A failure
                // while closing is dropped so the original error is the one reported.
                try { estado.cerrar(); } catch (IOException ignored) { }
                if (ex instanceof IOException) {
                    throw (IOException) ex;
                }
                // Non-IO exceptions from the walk are wrapped so the method keeps its
                // IOException-only contract.
                throw new IOException("No se pudieron resolver las referencias exhaustivas de la RED relacional.", ex);
            }
            pagina = estado.pagina;
            y = estado.y;
        }

        // Closes whichever page ended up current, whether that is the original page, a table
        // continuation page or the holder's last page.
        pagina.cerrar();
    }

    /**
     * Single-page annex used when the detail lives in an XLSX. It reuses the summary and parameter
     * blocks, then a fixed 92 pt notice with the counts, then the file reference box, and it never
     * lists individual rows.
     */
    private static void dibujarAnexoSinteticoXlsx(PDDocument doc,
                                                  ContextoDocumento contexto,
                                                  DocumentoFundamentoRedRelacional fundamento) throws IOException {
        PaginaAnexo pagina = nuevaPaginaAnexo(doc, contexto, true);
        float y = pagina.y;
        y = dibujarResumenRepresentacion(pagina.cs, contexto, fundamento, y);
        y -= 10f;
        y = dibujarParametrosVisualizacion(pagina.cs, contexto, y);
        y -= 12f;

        // Fixed-height notice. The wrapped text, then the two count fields, are placed from its
        // top at fixed steps.
        float h = 92f;
        float y0 = y - h;
        cajaRelleno(pagina.cs, MARGEN_X, y0, ANCHO_UTIL_ANEXO, h, PANEL, null);
        cajaRelleno(pagina.cs, MARGEN_X, y0, 3f, h, AZUL_SECUNDARIO, null);
        float x = MARGEN_X + 13f;
        float ty = y - 15f;
        texto(pagina.cs, PDType1Font.HELVETICA_BOLD, 8.4f, TEXTO, x, ty, "PDF SINTÉTICO - DETALLE EXHAUSTIVO EN XLSX");
        ty -= 15f;
        String nota =
                "Este resultado supera el umbral documental de 60 referencias. Para evitar duplicar miles de registros "
                + "y generar páginas innecesarias, el PDF conserva la representación y la síntesis documental, mientras "
                + "que el universo probatorio completo se entrega exclusivamente en el XLSX asociado. El XLSX mantiene "
                + "las identidades persistentes y la trazabilidad del mismo análisis.";
        // The notice is wrapped 28 pt narrower than the panel to account for the 13 pt left inset
        // plus right padding.
        for (String linea : envolver(PDType1Font.HELVETICA, 6.7f, nota, ANCHO_UTIL_ANEXO - 28f)) {
            texto(pagina.cs, PDType1Font.HELVETICA, 6.7f, TEXTO, x, ty, linea);
            ty -= 8.6f;
        }
        ty -= 3f;
        campoLinea(pagina.cs, x, ty, "Fundamentos visibles", String.valueOf(fundamento.getCantidadFundamentos()), 230f);
        // The second field starts at 48 % of the usable width, so the two counts share one line as
        // columns.
        campoLinea(pagina.cs, MARGEN_X + ANCHO_UTIL_ANEXO * 0.48f, ty, "Referencias exhaustivas",
                String.valueOf(fundamento.getCantidadReferenciasDocumentales()), 200f);

        // The XLSX reference box starts 14 pt below the notice panel.
        y = y0 - 14f;
        dibujarReferenciaXlsx(pagina.cs, fundamento, y);
        pagina.cerrar();
    }

    /**
     * Appends a portrait page and opens its content stream. The stream stays open, and the caller
     * must close it through PaginaAnexo.cerrar before the document is saved. The returned cursor
     * sits 4 pt under the header, about 746 pt from the bottom on A4.
     */
    private static PaginaAnexo nuevaPaginaAnexo(PDDocument doc,
                                                ContextoDocumento contexto,
                                                boolean primera) throws IOException {
        PDPage page = new PDPage(A4_VERTICAL);
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        float y = ALTO_ANEXO - MARGEN_SUP;
        y = dibujarCabecera(cs, contexto, y, primera
                ? "Fundamento de las Relaciones"
                : "Fundamento de las Relaciones");
        return new PaginaAnexo(cs, y - 4f);
    }

    /**
     * Builds the explanatory lines first, then sizes the bordered card from their wrapped line
     * count, then draws. The returned y is the card's bottom, not the text cursor.
     */
    private static float dibujarParametrosVisualizacion(PDPageContentStream cs,
                                                        ContextoDocumento d,
                                                        float top) throws IOException {
        List<String> lineas = new ArrayList<>();
        lineas.add("Vista: " + valor(d.getVistaVisual()) + ". Define si se representa la red integrada, el núcleo sin hojas o sólo entidades hoja con sus anclas.");
        lineas.add("Mín. eventos: " + d.getMinimoEventosVisual() + ". Excluye de la representación periféricos con menos eventos que el mínimo; no modifica los totales analíticos calculados.");
        lineas.add("Máx. contactos: " + valor(d.getMaximoContactosVisual()) + ". Limita cuántos contactos periféricos de mayor volumen se dibujan; 'Todos los contactos' elimina ese límite visual.");
        lineas.add("Mostrar nexos: " + (d.isMostrarNexosVisual() ? "Sí" : "No") + ". Controla si se dibujan nexos indirectos agregados; no crea ni elimina evidencia del análisis.");
        // With no search text, a single "no highlight" sentence is shown. Otherwise the terms and
        // mode are listed, with the mode defaulting to "Todas".
        lineas.add(d.getBusquedaVisual().isEmpty()
                ? "Buscar varios: sin resaltado de búsqueda."
                : "Buscar varios: " + d.getBusquedaVisual() + " · modo " + valorNoVacio(d.getModoBusquedaVisual(), "Todas") + ". Resalta las entidades localizadas y sus relaciones incidentes; la RED completa permanece visible y atenuada como contexto. El resaltado no recalcula el análisis ni realiza una nueva consulta a la base de datos.");
        if (!d.getSeleccionResaltada().isEmpty()) {
            lineas.add("Selección resaltada: " + d.getSeleccionResaltada()
                    + ". En la imagen las entidades/vínculos en foco se conservan nítidos y el resto se atenúa. El resaltado es visual y no altera el universo probatorio.");
        }
        // Scope is compared case-insensitively. Any value other than RED_COMPLETA adds scope, path
        // definition and path-specific lines.
        if (!"RED_COMPLETA".equalsIgnoreCase(d.getAlcanceDocumental())) {
            lineas.add("Alcance exportado: " + valor(d.getAlcanceDocumental())
                    + (d.getExtremosCamino().isEmpty() ? "." : " · extremos: " + d.getExtremosCamino() + "."));
            lineas.add("Camino relacional simple: secuencia de vínculos del grafo visible que conecta los extremos sin repetir nodos. Puede existir más de una alternativa y no implica una comunicación directa extremo a extremo ni una secuencia temporal, salvo lo que documente cada tramo.");
            // Three path modes, checked in this order: deliberate selection, all enumerated paths,
            // or a single active path (the first entry flagged active).
            if ("CAMINOS_SELECCIONADOS".equalsIgnoreCase(d.getAlcanceDocumental())) {
                lineas.add("Selección deliberada de caminos: " + d.getCaminos().size()
                        + " camino(s) representado(s). Máx. saltos: " + valorNoVacio(d.getFiltroMaxSaltosCaminos(), "Sin límite")
                        + " · tipo admitido: " + valorNoVacio(d.getFiltroTipoCaminos(), "Todos") + ".");
                if (!d.getIdsCaminosSeleccionados().isEmpty()) {
                    lineas.add("IDs seleccionados: " + d.getIdsCaminosSeleccionados() + ".");
                }
                // At most 12 path summaries are listed here, with a pointer to the XLSX sheet when
                // more exist. For example, 30 paths give 12 lines plus the pointer.
                int maxResumen = Math.min(12, d.getCaminos().size());
                for (int i = 0; i < maxResumen; i++) {
                    CaminoDocumento c = d.getCaminos().get(i);
                    lineas.add(valor(c.getId()) + ": " + c.getSaltos() + (c.getSaltos() == 1 ? " salto" : " saltos")
                            + " · " + valorNoVacio(c.getDistanciaRelativa(), "distancia no clasificada")
                            + " · " + valorNoVacio(c.getTipoRelaciones(), "relaciones sin clasificar")
                            + " · color " + valorNoVacio(c.getColorReferencia(), "—") + ".");
                }
                if (d.getCaminos().size() > maxResumen) {
                    lineas.add("La selección completa y su clasificación se documentan en la hoja CAMINOS del XLSX asociado.");
                }
            } else if (d.isTodosCaminos()) {
                lineas.add("Todos los caminos: se representa la unión de " + valorNoVacio(d.getCantidadCaminos(), "0")
                        + " camino(s) simple(s) enumerado(s) entre los extremos."
                        + (d.isCaminosCompletos() ? " La enumeración es completa para la RED visible." : " La enumeración alcanzó el límite protector; esta salida NO se rotula como exhaustiva."));
                int maxResumen = Math.min(12, d.getCaminos().size());
                for (int i = 0; i < maxResumen; i++) {
                    CaminoDocumento c = d.getCaminos().get(i);
                    lineas.add(valor(c.getId()) + ": " + c.getSaltos() + (c.getSaltos() == 1 ? " salto" : " saltos")
                            + " · " + valorNoVacio(c.getDistanciaRelativa(), "distancia no clasificada")
                            + " · " + valorNoVacio(c.getTipoRelaciones(), "relaciones sin clasificar")
                            + " · color " + valorNoVacio(c.getColorReferencia(), "—") + ".");
                }
                if (d.getCaminos().size() > maxResumen) {
                    lineas.add("La lista completa de caminos y su clasificación se documenta en la hoja CAMINOS del XLSX asociado.");
                }
            } else if (!d.getCaminos().isEmpty()) {
                // If no entry is flagged active, nothing is added for this mode.
                CaminoDocumento activo = null;
                for (CaminoDocumento c : d.getCaminos()) {
                    if (c.isActivo()) {
                        activo = c;
                        break;
                    }
                }
                if (activo != null) {
                    lineas.add("Camino activo: " + valor(activo.getId()) + " · " + activo.getSaltos() + (activo.getSaltos() == 1 ? " salto · " : " saltos · ")
                            + valorNoVacio(activo.getDistanciaRelativa(), "distancia no clasificada") + " · "
                            + valorNoVacio(activo.getTipoRelaciones(), "relaciones sin clasificar")
                            + " · color de referencia " + valorNoVacio(activo.getColorReferencia(), "—") + " · "
                            + valor(activo.getDescripcion()) + ".");
                }
            }
        }

        // Starts at 1 for the title. Each logical line counts its wrapped lines plus one, which
        // covers the 1.5 pt gap drawn after each. For example, five lines of two wrapped lines
        // each give 1 + 5·3 = 16, so h = 21 + 16·8.1 = 150.6, above the 112 pt floor.
        int lineasFisicas = 1;
        for (String linea : lineas) {
            lineasFisicas += Math.max(1, envolver(PDType1Font.HELVETICA, 6.5f, linea, ANCHO_UTIL_ANEXO - 24f).size()) + 1;
        }
        float h = Math.max(112f, 21f + (lineasFisicas * 8.1f));
        float y0 = top - h;
        cajaRelleno(cs, MARGEN_X, y0, ANCHO_UTIL_ANEXO, h, FONDO_CARD, BORDE);
        float x = MARGEN_X + 12f;
        float y = top - 15f;
        texto(cs, PDType1Font.HELVETICA_BOLD, 8.2f, TEXTO, x, y, "PARÁMETROS DE VISUALIZACIÓN / ALCANCE");
        y -= 15f;
        for (String linea : lineas) {
            for (String envuelta : envolver(PDType1Font.HELVETICA, 6.5f, linea, ANCHO_UTIL_ANEXO - 24f)) {
                texto(cs, PDType1Font.HELVETICA, 6.5f, TEXTO_SUAVE, x, y, envuelta);
                y -= 8.1f;
            }
            y -= 1.5f;
        }
        return y0;
    }

    /**
     * Draws the fixed interpretation text plus one coverage sentence inside a panel whose height
     * is 35 pt plus 8.4 pt per definition line and 8.0 pt per coverage line. It returns the panel
     * bottom.
     */
    private static float dibujarDefiniciones(PDPageContentStream cs,
                                             DocumentoFundamentoRedRelacional fundamento,
                                             float top) throws IOException {
        String texto =
                "Una relación indirecta entre X e Y no afirma una comunicación directa entre ambas. Puede estar sustentada por contactos comunes, espacio, "
                        + "tiempo, espacio-tiempo, sucesiones y, cuando el universo analítico lo permite, identidades técnicas o movilidad correlacionada. "
                        + "Contacto común: X e Y interactúan con una misma tercera entidad o contraparte. "
                        + "Espacio: actividad asociada a una misma celda o a coberturas superpuestas; por sí solo no acredita presencia física simultánea. "
                        + "Tiempo: actividad dentro de la ventana temporal configurada; por sí solo no implica coincidencia espacial. "
                        + "Espacio-tiempo: se cumplen simultáneamente los criterios espacial y temporal. "
                        + "Sucesión: actividad de una entidad seguida por actividad de otra dentro de la ventana configurada; no implica por sí sola encendido/apagado, transferencia de equipo ni identidad común.";
        List<String> lineasDefinicion = envolver(PDType1Font.HELVETICA, 6.6f, texto, ANCHO_UTIL_ANEXO - 28f);
        // Incomplete references always produce the non-exhaustive warning. Complete references
        // produce the exhaustive wording only when an exhaustive resolution plan exists, and the
        // generic wording otherwise.
        String cobertura = fundamento.isReferenciasCompletas()
                ? (fundamento.tienePlanReferenciasExhaustivas()
                ? "Las referencias se resuelven exhaustivamente contra las fuentes de verdad mediante el criterio exacto que originó cada fundamento de la relación."
                : "Las referencias corresponden al fundamento documental disponible para la relación.")
                : "Al menos un criterio no dispone de una resolución exhaustiva verificable; el producto no presenta una muestra como si fuera el universo probatorio completo.";
        List<String> lineasCobertura = envolver(PDType1Font.HELVETICA_OBLIQUE, 6.3f, cobertura, ANCHO_UTIL_ANEXO - 28f);
        float h = 35f + lineasDefinicion.size() * 8.4f + lineasCobertura.size() * 8.0f;
        cajaRelleno(cs, MARGEN_X, top - h, ANCHO_UTIL_ANEXO, h, PANEL, null);
        cajaRelleno(cs, MARGEN_X, top - h, 3f, h, AZUL_SECUNDARIO, null);
        float x = MARGEN_X + 13f;
        float y = top - 14f;
        texto(cs, PDType1Font.HELVETICA_BOLD, 8.2f, TEXTO, x, y, "CÓMO INTERPRETAR EL FUNDAMENTO:");
        y -= 14f;
        for (String linea : lineasDefinicion) {
            texto(cs, PDType1Font.HELVETICA, 6.6f, TEXTO, x, y, linea);
            y -= 8.4f;
        }
        y -= 2f;
        for (String linea : lineasCobertura) {
            texto(cs, PDType1Font.HELVETICA_OBLIQUE, 6.3f, TEXTO_SUAVE, x, y, linea);
            y -= 8.0f;
        }
        return top - h;
    }

    /**
     * Groups indirect rows by relation number and turns each group into one sentence. Null rows
     * and rows whose class does not contain "indirecta" (lower-cased with Locale.ROOT) are
     * skipped. The LinkedHashMap keeps the order in which relations first appear.
     */
    private static List<String> construirSintesisRelacionesIndirectas(DocumentoFundamentoRedRelacional fundamento) {
        LinkedHashMap<Integer, List<DocumentoFundamentoRedRelacional.FilaFundamento>> porRelacion = new LinkedHashMap<>();
        for (DocumentoFundamentoRedRelacional.FilaFundamento fila : fundamento.getFundamentos()) {
            if (fila == null) {
                continue;
            }
            String clase = fila.getClaseRelacion() == null ? "" : fila.getClaseRelacion().toLowerCase(Locale.ROOT);
            if (!clase.contains("indirecta")) {
                continue;
            }
            porRelacion.computeIfAbsent(fila.getNumeroRelacion(), k -> new ArrayList<>()).add(fila);
        }

        List<String> salida = new ArrayList<>();
        for (Map.Entry<Integer, List<DocumentoFundamentoRedRelacional.FilaFundamento>> e : porRelacion.entrySet()) {
            List<DocumentoFundamentoRedRelacional.FilaFundamento> filas = e.getValue();
            if (filas == null || filas.isEmpty()) {
                continue;
            }
            // The entity pair is taken from the first row of the group. Rows of the same relation
            // are expected to share it.
            DocumentoFundamentoRedRelacional.FilaFundamento primera = filas.get(0);
            List<String> criterios = new ArrayList<>();
            for (DocumentoFundamentoRedRelacional.FilaFundamento fila : filas) {
                // A blank criterion name becomes "Nexo analítico". A positive count is appended,
                // and exact duplicates are dropped. "Espacio (3)" and "Espacio (5)" are both kept
                // because their text differs.
                String nombre = valorNoVacio(fila.getFundamento(), "Nexo analítico");
                String item = nombre;
                if (fila.getCantidad() > 0) {
                    item += " (" + fila.getCantidad() + ")";
                }
                if (!criterios.contains(item)) {
                    criterios.add(item);
                }
            }
            String texto = "Relación " + e.getKey() + " - "
                    + valorNoVacio(primera.getEntidadA(), "X") + " <-> "
                    + valorNoVacio(primera.getEntidadB(), "Y")
                    + ": la vinculación es indirecta; no se afirma una comunicación directa entre ambas entidades. "
                    + "Se fundamenta en " + unirNatural(criterios) + ".";
            salida.add(texto);
        }
        return salida;
    }

    /**
     * Joins items in natural Spanish. For example, ["Espacio (3)", "Tiempo", "Contacto común (2)"]
     * becomes "Espacio (3), Tiempo y Contacto común (2)". Null or empty input returns a generic
     * phrase so the sentence still reads.
     */
    private static String unirNatural(List<String> valores) {
        if (valores == null || valores.isEmpty()) {
            return "criterios analíticos asociados";
        }
        if (valores.size() == 1) {
            return valores.get(0);
        }
        if (valores.size() == 2) {
            return valores.get(0) + " y " + valores.get(1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valores.size(); i++) {
            if (i > 0) {
                sb.append(i == valores.size() - 1 ? " y " : ", ");
            }
            sb.append(valores.get(i));
        }
        return sb.toString();
    }

    /**
     * Card height is 12 pt plus 8 pt per wrapped line, with a 24 pt floor. One line gives 24, and
     * three lines give 36. It uses the same font, size and width as dibujarSintesisIndirecta, so
     * the measurement matches the drawing.
     */
    private static float altoSintesisIndirecta(String valor) throws IOException {
        int lineas = envolver(PDType1Font.HELVETICA, 6.4f, valor, ANCHO_UTIL_ANEXO - 22f).size();
        return Math.max(24f, 12f + Math.max(1, lineas) * 8.0f);
    }

    private static float dibujarSintesisIndirecta(PDPageContentStream cs,
                                                  String valor,
                                                  float top,
                                                  float h) throws IOException {
        // The card rectangle is drawn first so the text is painted on top of its fill.
        float y0 = top - h;
        cajaRelleno(cs, MARGEN_X, y0, ANCHO_UTIL_ANEXO, h, FONDO_CARD, BORDE);
        float y = top - 10f;
        for (String linea : envolver(PDType1Font.HELVETICA, 6.4f, valor, ANCHO_UTIL_ANEXO - 22f)) {
            texto(cs, PDType1Font.HELVETICA, 6.4f, TEXTO, MARGEN_X + 6f, y, linea);
            y -= 8.0f;
        }
        return y0;
    }

    /**
     * Draws a full-width rule at y and a 14.5 pt title 18 pt below it. The returned cursor is 24
     * pt below the rule.
     */
    private static float dibujarTituloSeccion(PDPageContentStream cs, float y, String titulo) throws IOException {
        linea(cs, MARGEN_X, y, MARGEN_X + ANCHO_UTIL_ANEXO, y, AZUL, 0.9f);
        y -= 18f;
        texto(cs, PDType1Font.HELVETICA_BOLD, 14.5f, AZUL, MARGEN_X, y, titulo);
        return y - 6f;
    }

    /**
     * Draws an 18 pt blue band with white column titles at the x positions from
     * columnasFundamento. It returns the band's bottom.
     */
    private static float dibujarCabeceraFundamentos(PDPageContentStream cs, float top) throws IOException {
        float h = 18f;
        float y = top - h;
        cajaRelleno(cs, MARGEN_X, y, ANCHO_UTIL_ANEXO, h, AZUL, null);
        float[] xs = columnasFundamento();
        String[] titulos = {"REL.", "ENTIDAD A", "ENTIDAD B", "CLASE", "FUNDAMENTO", "CANT.", "SENTIDO"};
        for (int i = 0; i < titulos.length; i++) {
            texto(cs, PDType1Font.HELVETICA_BOLD, 5.2f, Color.WHITE, xs[i] + 3f, y + 6f, titulos[i]);
        }
        return y;
    }

    /**
     * Each of the seven columns is wrapped to its own width and shows at most two lines from
     * top-9. The combined period and detail text then runs full width in italic from top-25,
     * stopping once a line would fall within 4 pt of the row bottom.
     */
    private static float dibujarFilaFundamento(PDPageContentStream cs,
                                               DocumentoFundamentoRedRelacional.FilaFundamento f,
                                               float top,
                                               float h) throws IOException {
        float y = top - h;
        cajaRelleno(cs, MARGEN_X, y, ANCHO_UTIL_ANEXO, h, FONDO_CARD, BORDE);
        float[] xs = columnasFundamento();
        float[] ws = anchosFundamento();
        String[] valores = {
                String.valueOf(f.getNumeroRelacion()),
                f.getEntidadA(),
                f.getEntidadB(),
                f.getClaseRelacion(),
                f.getFundamento(),
                String.valueOf(f.getCantidad()),
                f.getSentido()
        };
        for (int i = 0; i < valores.length; i++) {
            // Wrapping width is the column width minus 6 pt, matching the 3 pt inset on the left
            // plus padding on the right.
            List<String> lineas = envolver(PDType1Font.HELVETICA, 5.15f, valores[i], ws[i] - 6f);
            float ty = top - 9f;
            for (int n = 0; n < Math.min(2, lineas.size()); n++) {
                texto(cs, PDType1Font.HELVETICA, 5.15f, TEXTO, xs[i] + 3f, ty, lineas.get(n));
                ty -= 7.2f;
            }
        }
        String detalle = f.getDetalle();
        String periodo = f.getPeriodo();
        // Builds "Período: p · detalle", leaving out either part when blank. altoFilaFundamento
        // repeats this exact composition to size the row.
        String extra = "";
        if (periodo != null && !periodo.trim().isEmpty()) {
            extra = "Período: " + periodo.trim();
        }
        if (detalle != null && !detalle.trim().isEmpty()) {
            if (!extra.isEmpty()) {
                extra += " · ";
            }
            extra += detalle.trim();
        }
        if (!extra.isEmpty()) {
            float ty = top - 25f;
            for (String linea : envolver(PDType1Font.HELVETICA_OBLIQUE, 5.5f, extra, ANCHO_UTIL_ANEXO - 12f)) {
                texto(cs, PDType1Font.HELVETICA_OBLIQUE, 5.5f, TEXTO_SUAVE, MARGEN_X + 4f, ty, linea);
                ty -= 6.8f;
                if (ty < y + 4f) {
                    break;
                }
            }
        }
        return y;
    }

    /**
     * Row height is 27 pt plus 6.8 pt per extra line, capped at four lines. With no extra text
     * this gives max(24, 27) = 27, two lines give 40.6, and four or more give 54.2.
     */
    private static float altoFilaFundamento(DocumentoFundamentoRedRelacional.FilaFundamento f) throws IOException {
        String extra = "";
        if (f.getPeriodo() != null && !f.getPeriodo().trim().isEmpty()) {
            extra = "Período: " + f.getPeriodo().trim();
        }
        if (f.getDetalle() != null && !f.getDetalle().trim().isEmpty()) {
            if (!extra.isEmpty()) {
                extra += " · ";
            }
            extra += f.getDetalle().trim();
        }
        int lineas = extra.isEmpty() ? 0 : envolver(PDType1Font.HELVETICA_OBLIQUE, 5.5f, extra, ANCHO_UTIL_ANEXO - 12f).size();
        return Math.max(24f, 27f + Math.min(4, lineas) * 6.8f);
    }

    /**
     * Reference table header, drawn the same way as the grounding header but with the reference
     * column set and 5 pt titles.
     */
    private static float dibujarCabeceraReferencias(PDPageContentStream cs, float top) throws IOException {
        float h = 18f;
        float y = top - h;
        cajaRelleno(cs, MARGEN_X, y, ANCHO_UTIL_ANEXO, h, AZUL, null);
        float[] xs = columnasReferencia();
        String[] titulos = {"REL.", "FUNDAMENTO", "REFERENCIA", "ORIGEN", "MOMENTO", "TIPO", "DATOS ASOCIADOS"};
        for (int i = 0; i < titulos.length; i++) {
            texto(cs, PDType1Font.HELVETICA_BOLD, 5.0f, Color.WHITE, xs[i] + 3f, y + 6f, titulos[i]);
        }
        return y;
    }

    /**
     * Draws one reference row. Each column is wrapped to its width and shows at most three lines,
     * starting at top-8 and stepping 6.8 pt.
     */
    private static float dibujarFilaReferencia(PDPageContentStream cs,
                                               DocumentoFundamentoRedRelacional.FilaReferencia f,
                                               float top,
                                               float h) throws IOException {
        float y = top - h;
        cajaRelleno(cs, MARGEN_X, y, ANCHO_UTIL_ANEXO, h, FONDO_CARD, BORDE);
        float[] xs = columnasReferencia();
        float[] ws = anchosReferencia();
        String asociados = datosAsociados(f);
        String[] valores = {
                String.valueOf(f.getNumeroRelacion()),
                f.getFundamento(),
                f.getReferencia(),
                f.getOrigen(),
                f.getMomento(),
                f.getTipoTrafico(),
                asociados
        };
        for (int i = 0; i < valores.length; i++) {
            List<String> lineas = envolver(PDType1Font.HELVETICA, 5.5f, valores[i], ws[i] - 6f);
            float ty = top - 8f;
            for (int n = 0; n < Math.min(3, lineas.size()); n++) {
                texto(cs, PDType1Font.HELVETICA, 5.5f, TEXTO, xs[i] + 3f, ty, lineas.get(n));
                ty -= 6.8f;
            }
        }
        return y;
    }

    /**
     * Sizes a reference row from the wrapped line count of the associated-data column only, which
     * is about 171 pt wide after padding. One line gives the 20 pt floor, and three or more give 8
     * + 3·6.8 = 28.4.
     */
    private static float altoFilaReferencia(DocumentoFundamentoRedRelacional.FilaReferencia f) throws IOException {
        int lineas = envolver(PDType1Font.HELVETICA, 5.5f, datosAsociados(f), anchosReferencia()[6] - 6f).size();
        return Math.max(20f, 8f + Math.min(3, Math.max(1, lineas)) * 6.8f);
    }

    /**
     * Draws a fixed 78 pt panel naming the XLSX, its reference count, its size and its SHA-256.
     * The wording depends on whether the references are complete.
     */
    private static void dibujarReferenciaXlsx(PDPageContentStream cs,
                                              DocumentoFundamentoRedRelacional f,
                                              float top) throws IOException {
        float h = 78f;
        float y0 = top - h;
        cajaRelleno(cs, MARGEN_X, y0, ANCHO_UTIL_ANEXO, h, PANEL, null);
        cajaRelleno(cs, MARGEN_X, y0, 3f, h, AZUL_SECUNDARIO, null);
        float x = MARGEN_X + 13f;
        float y = top - 14f;
        texto(cs, PDType1Font.HELVETICA_BOLD, 8.2f, TEXTO, x, y, "DETALLE ASOCIADO EN XLSX:");
        y -= 14f;
        String descripcion = f.isReferenciasCompletas()
                ? "Por el volumen de registros asociados, el detalle exhaustivo resuelto desde las fuentes de verdad se entrega en el archivo XLSX vinculado a este PDF."
                : "El archivo XLSX vinculado identifica un fundamento no exhaustivo; no se presenta una muestra analítica como universo probatorio completo.";
        for (String linea : envolver(PDType1Font.HELVETICA, 6.5f, descripcion, ANCHO_UTIL_ANEXO - 28f)) {
            texto(cs, PDType1Font.HELVETICA, 6.5f, TEXTO, x, y, linea);
            y -= 8.2f;
        }
        campoLinea(cs, x, y - 1f, "Archivo", f.getArchivoXlsx(), ANCHO_UTIL_ANEXO - 28f);
        y -= 10f;
        campoLinea(cs, x, y - 1f, "Referencias incluidas", String.valueOf(f.getCantidadReferenciasDocumentales()), 250f);
        // The size field shares the count's line, starting at 48 % of the usable width.
        campoLinea(cs, MARGEN_X + ANCHO_UTIL_ANEXO * 0.48f, y - 1f, "Tamaño", formatearBytes(f.getTamanioXlsx()), 200f);
        y -= 10f;
        campoLinea(cs, x, y - 1f, "SHA-256", f.getSha256Xlsx(), ANCHO_UTIL_ANEXO - 28f);
    }

    /**
     * Joins the non-blank location and party fields as "Label: value" pairs separated by " · ".
     * For example, only A and Celda set give "A: 100 · Celda: C7", and all blank gives an empty
     * string.
     */
    private static String datosAsociados(DocumentoFundamentoRedRelacional.FilaReferencia f) {
        StringBuilder sb = new StringBuilder();
        agregarDato(sb, "A", f.getNumeroA());
        agregarDato(sb, "B", f.getNumeroB());
        agregarDato(sb, "Celda", f.getCelda());
        agregarDato(sb, "Localidad", f.getLocalidad());
        agregarDato(sb, "Provincia", f.getProvincia());
        agregarDato(sb, "Fuente", f.getDescripcionFuente());
        return sb.toString();
    }

    private static void agregarDato(StringBuilder sb, String etiqueta, String valor) {
        String s = valor == null ? "" : valor.trim();
        if (s.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(" · ");
        }
        sb.append(etiqueta).append(": ").append(s);
    }

    /**
     * Column x positions are running sums of the widths, starting at the margin: 36, 61, 143, 225,
     * 283, 401 and 435.
     */
    private static float[] columnasFundamento() {
        float[] ws = anchosFundamento();
        float[] xs = new float[ws.length];
        xs[0] = MARGEN_X;
        for (int i = 1; i < xs.length; i++) {
            xs[i] = xs[i - 1] + ws[i - 1];
        }
        return xs;
    }

    /**
     * The six fixed widths add up to 399 pt. The last column takes the rest of the usable annex
     * width, about 124 pt.
     */
    private static float[] anchosFundamento() {
        return new float[]{25f, 82f, 82f, 58f, 118f, 34f, ANCHO_UTIL_ANEXO - (25f + 82f + 82f + 58f + 118f + 34f)};
    }

    private static float[] columnasReferencia() {
        float[] ws = anchosReferencia();
        float[] xs = new float[ws.length];
        xs[0] = MARGEN_X;
        for (int i = 1; i < xs.length; i++) {
            xs[i] = xs[i - 1] + ws[i - 1];
        }
        return xs;
    }

    /**
     * Fixed widths add up to 346 pt. The associated-data column takes the rest, about 177 pt,
     * which is the width altoFilaReferencia measures against.
     */
    private static float[] anchosReferencia() {
        return new float[]{25f, 73f, 72f, 52f, 76f, 48f, ANCHO_UTIL_ANEXO - (25f + 73f + 72f + 52f + 76f + 48f)};
    }

    /**
     * Negative sizes are shown as 0 B. 1 536 gives "1.5 KB" and 3 145 728 gives "3.0 MB".
     * Locale.ROOT keeps the decimal point independent of the system locale.
     */
    private static String formatearBytes(long bytes) {
        long b = Math.max(0L, bytes);
        if (b < 1024L) {
            return b + " B";
        }
        double kb = b / 1024d;
        if (kb < 1024d) {
            return String.format(Locale.ROOT, "%.1f KB", kb);
        }
        return String.format(Locale.ROOT, "%.1f MB", kb / 1024d);
    }

    private static void validarEntrada(byte[] png, File destino) {
        if (png == null || png.length == 0) {
            throw new IllegalArgumentException("El raster de la RED está vacío.");
        }
        if (destino == null) {
            throw new IllegalArgumentException("Debe indicar el archivo PDF de destino.");
        }
    }

    /**
     * Replaces the document information with a new dictionary. The title, subject and keywords
     * depend on whether this is a technical-identity network. The context keys are written in
     * every case, with "--" for blanks. The grounding counts, and the XLSX name and hash, are
     * added only when those exist.
     */
    private static void configurarMetadatos(PDDocument doc,
                                            ContextoDocumento datos,
                                            DocumentoFundamentoRedRelacional fundamento) {
        PDDocumentInformation info = new PDDocumentInformation();
        if (datos.isRedIdentidadesTecnicas()) {
            info.setTitle("BELDELOR - Red de Identidades Técnicas");
            info.setAuthor("BELDELOR");
            info.setSubject("Asociaciones técnicas observadas entre MSISDN/entidades e IMEI, IMSI o IP");
            info.setKeywords("BELDELOR, análisis, identidades técnicas, MSISDN, IMEI, IMSI, IP, evidencias");
            info.setCustomMetadataValue("TIPO_DOCUMENTO", "RED_IDENTIDADES_TECNICAS_BELDELOR");
            info.setCustomMetadataValue("UUID_LOTE", valor(datos.getUuidLote()));
        } else {
            info.setTitle("BELDELOR - Red de Relaciones");
            info.setAuthor("BELDELOR");
            info.setSubject("Representación gráfica y fundamento de la red relacional del análisis");
            info.setKeywords("BELDELOR, análisis, red, relaciones, entidades, referencias");
        }
        info.setCustomMetadataValue("PLANTILLA_REPORTE", VERSION_PLANTILLA);
        info.setCustomMetadataValue("ORIENTACION", "GRAFICO_APAISADO_ANEXOS_VERTICAL");
        info.setCustomMetadataValue("ENCUADRE_RED", "RECORTE_VISUAL_SIN_RECALCULO");
        info.setCustomMetadataValue("ID_ANALISIS", valor(datos.getIdAnalisis()));
        info.setCustomMetadataValue("ID_CONJUNTO", valor(datos.getIdConjunto()));
        info.setCustomMetadataValue("UNIVERSO", valor(datos.getUniverso()));
        info.setCustomMetadataValue("VISTA_RED", valor(datos.getVistaVisual()));
        info.setCustomMetadataValue("MIN_EVENTOS", String.valueOf(datos.getMinimoEventosVisual()));
        info.setCustomMetadataValue("MAX_CONTACTOS", valor(datos.getMaximoContactosVisual()));
        info.setCustomMetadataValue("MOSTRAR_NEXOS", datos.isMostrarNexosVisual() ? "SI" : "NO");
        info.setCustomMetadataValue("BUSCAR_VARIOS", valor(datos.getBusquedaVisual()));
        info.setCustomMetadataValue("MODO_BUSQUEDA", valor(datos.getModoBusquedaVisual()));
        info.setCustomMetadataValue("SELECCION_RESALTADA", valor(datos.getSeleccionResaltada()));
        info.setCustomMetadataValue("SELECCION_BUSQUEDA", datos.isSeleccionBusqueda() ? "SI" : "NO");
        info.setCustomMetadataValue("ALCANCE_DOCUMENTAL", valor(datos.getAlcanceDocumental()));
        info.setCustomMetadataValue("EXTREMOS_CAMINO", valor(datos.getExtremosCamino()));
        info.setCustomMetadataValue("CANTIDAD_CAMINOS", valor(datos.getCantidadCaminos()));
        info.setCustomMetadataValue("CAMINOS_COMPLETOS", datos.isCaminosCompletos() ? "SI" : "NO");
        if (fundamento != null) {
            info.setCustomMetadataValue("FUNDAMENTOS", String.valueOf(fundamento.getCantidadFundamentos()));
            info.setCustomMetadataValue("REFERENCIAS", String.valueOf(fundamento.getCantidadReferenciasDocumentales()));
            if (fundamento.tieneXlsxAsociado()) {
                info.setCustomMetadataValue("XLSX_ASOCIADO", fundamento.getArchivoXlsx());
                info.setCustomMetadataValue("SHA256_XLSX", fundamento.getSha256Xlsx());
            }
        }
        doc.setDocumentInformation(info);
    }

    /**
     * Graph page header: brand lines on the left, document id right-aligned on the same band, a
     * rule 25 pt down and a 19 pt title 21 pt below the rule. It returns the cursor 8 pt under the
     * title.
     */
    private static float dibujarCabeceraGrafico(PDPageContentStream cs,
                                                ContextoDocumento d,
                                                float y) throws IOException {
        texto(cs, PDType1Font.HELVETICA_BOLD, 12.5f, AZUL, MARGEN_X, y, "BELDELOR");
        texto(cs, PDType1Font.HELVETICA_BOLD, 6.5f, AZUL_SECUNDARIO, MARGEN_X, y - 12f, "SISTEMA DE MAPEO DE CELDAS");
        textoDerecha(cs, PDType1Font.HELVETICA_BOLD, 6.3f, AZUL_SECUNDARIO, MARGEN_X + ANCHO_UTIL_GRAFICO, y - 1f, idDocumento(d));
        y -= 25f;
        linea(cs, MARGEN_X, y, MARGEN_X + ANCHO_UTIL_GRAFICO, y, AZUL, 1.1f);
        y -= 21f;
        texto(cs, PDType1Font.HELVETICA_BOLD, 19f, AZUL, MARGEN_X, y, valorNoVacio(d.getTituloDocumento(), "Red de Relaciones"));
        return y - 8f;
    }

    /**
     * Fixed 51 pt panel with three one-line summaries. Each line is truncated with "..." instead
     * of wrapped, so the panel height never changes.
     */
    private static float dibujarContextoGraficoCompacto(PDPageContentStream cs,
                                                        ContextoDocumento d,
                                                        float top) throws IOException {
        float h = 51f;
        float y0 = top - h;
        cajaRelleno(cs, MARGEN_X, y0, ANCHO_UTIL_GRAFICO, h, PANEL, null);
        cajaRelleno(cs, MARGEN_X, y0, 3f, h, AZUL_SECUNDARIO, null);
        float x = MARGEN_X + 12f;
        float y = top - 11f;
        String linea1 = "ID análisis: " + valor(d.getIdAnalisis())
                + "   |   ID conjunto: " + valor(d.getIdConjunto())
                + "   |   Universo: " + valor(d.getUniverso());
        String linea2 = "Vista: " + valor(d.getVistaVisual())
                + "   |   Mín. eventos: " + d.getMinimoEventosVisual()
                + "   |   Máx. contactos: " + valor(d.getMaximoContactosVisual())
                + "   |   Mostrar nexos: " + (d.isMostrarNexosVisual() ? "Sí" : "No");
        String busqueda = d.getBusquedaVisual().isEmpty()
                ? "Sin resaltado de búsqueda"
                : "Resaltado: " + d.getBusquedaVisual() + " (" + valorNoVacio(d.getModoBusquedaVisual(), "Todas") + ")";
        // The internal scope code RED_COMPLETA is shown with a readable label. Other scopes are
        // printed as given.
        String alcance = "RED_COMPLETA".equalsIgnoreCase(d.getAlcanceDocumental()) ? "RED completa" : valor(d.getAlcanceDocumental());
        String linea3 = "Alcance: " + alcance
                + "   |   " + busqueda
                + "   |   Disposición: " + (d.isPosicionAjustadaManualmente() ? "actual, con ajustes manuales" : "actual");
        texto(cs, PDType1Font.HELVETICA, 6.6f, TEXTO, x, y, recortarPorAncho(PDType1Font.HELVETICA, 6.6f, linea1, ANCHO_UTIL_GRAFICO - 24f));
        texto(cs, PDType1Font.HELVETICA, 6.6f, TEXTO, x, y - 11f, recortarPorAncho(PDType1Font.HELVETICA, 6.6f, linea2, ANCHO_UTIL_GRAFICO - 24f));
        texto(cs, PDType1Font.HELVETICA, 6.4f, TEXTO_SUAVE, x, y - 22f, recortarPorAncho(PDType1Font.HELVETICA, 6.4f, linea3, ANCHO_UTIL_GRAFICO - 24f));
        return y0;
    }

    /**
     * Annex header, the portrait counterpart of the graph header with slightly larger sizes. A
     * blank title falls back to the default heading.
     */
    private static float dibujarCabecera(PDPageContentStream cs,
                                         ContextoDocumento d,
                                         float y,
                                         String titulo) throws IOException {
        texto(cs, PDType1Font.HELVETICA_BOLD, 13f, AZUL, MARGEN_X, y, "BELDELOR");
        texto(cs, PDType1Font.HELVETICA_BOLD, 6.7f, AZUL_SECUNDARIO, MARGEN_X, y - 13f, "SISTEMA DE MAPEO DE CELDAS");
        textoDerecha(cs, PDType1Font.HELVETICA_BOLD, 6.5f, AZUL_SECUNDARIO, MARGEN_X + ANCHO_UTIL_ANEXO, y - 1f, idDocumento(d));
        y -= 27f;
        linea(cs, MARGEN_X, y, MARGEN_X + ANCHO_UTIL_ANEXO, y, AZUL, 1.15f);
        y -= 24f;
        texto(cs, PDType1Font.HELVETICA_BOLD, 20f, AZUL, MARGEN_X, y, valorNoVacio(titulo, "Fundamento de las Relaciones"));
        return y - 10f;
    }

    /**
     * Draws three stacked blocks: an 80 pt context box, a row of four 40 pt count cards and a 60
     * pt note. They are separated by 8 pt gaps, so 196 pt in total. It returns the note's bottom.
     */
    private static float dibujarResumenRepresentacion(PDPageContentStream cs,
                                                      ContextoDocumento d,
                                                      DocumentoFundamentoRedRelacional fundamento,
                                                      float top) throws IOException {
        float hContexto = 80f;
        float y0 = top - hContexto;
        cajaRelleno(cs, MARGEN_X, y0, ANCHO_UTIL_ANEXO, hContexto, PANEL, null);
        cajaRelleno(cs, MARGEN_X, y0, 3f, hContexto, AZUL_SECUNDARIO, null);
        float x = MARGEN_X + 13f;
        float y = top - 14f;
        texto(cs, PDType1Font.HELVETICA_BOLD, 8.2f, TEXTO, x, y, "CONTEXTO DE LA REPRESENTACIÓN:");
        y -= 14f;
        campoLinea(cs, x, y, "ID análisis", valor(d.getIdAnalisis()), ANCHO_UTIL_ANEXO - 26f);
        y -= 10f;
        campoLinea(cs, x, y, "ID conjunto", valor(d.getIdConjunto()), ANCHO_UTIL_ANEXO - 26f);
        y -= 10f;
        campoLinea(cs, x, y, "Universo", valor(d.getUniverso()), ANCHO_UTIL_ANEXO - 26f);
        y -= 10f;
        campoLinea(cs, x, y, "Generado", fechaDocumento(d), ANCHO_UTIL_ANEXO - 26f);
        y -= 10f;
        campoLinea(cs, x, y, "Disposición", d.isPosicionAjustadaManualmente() ? "Actual del operador - con ajustes manuales" : "Actual del operador", ANCHO_UTIL_ANEXO - 26f);

        float topCards = y0 - 8f;
        float gap = 7f;
        // Four equal cards with three 7 pt gaps: (523.28 − 21) / 4 ≈ 125.6 pt each.
        float w = (ANCHO_UTIL_ANEXO - (gap * 3f)) / 4f;
        float h = 40f;
        dibujarIndicador(cs, MARGEN_X, topCards - h, w, h, d.getCantidadNodos(), "NODOS");
        dibujarIndicador(cs, MARGEN_X + (w + gap), topCards - h, w, h, d.getCantidadRelaciones(), "RELACIONES");
        dibujarIndicador(cs, MARGEN_X + ((w + gap) * 2f), topCards - h, w, h, d.getCantidadHojas(), "ENTIDADES HOJA");
        dibujarIndicador(cs, MARGEN_X + ((w + gap) * 3f), topCards - h, w, h, d.getCantidadAbonadosAnalizados(), "ABONADOS");

        float topNota = topCards - h - 8f;
        float hNota = 60f;
        float notaY = topNota - hNota;
        cajaRelleno(cs, MARGEN_X, notaY, ANCHO_UTIL_ANEXO, hNota, PANEL, null);
        cajaRelleno(cs, MARGEN_X, notaY, 3f, hNota, AZUL_SECUNDARIO, null);
        texto(cs, PDType1Font.HELVETICA_BOLD, 7.5f, TEXTO, x, topNota - 14f, "ACERCA DE ESTA REPRESENTACIÓN:");
        // The note's last sentence depends on the grounding: an XLSX hand-off, a pointer to the
        // annex that follows, or nothing when there is no grounding.
        String adicional = fundamento != null && fundamento.tieneXlsxAsociado()
                ? " Por superar el umbral de 60 referencias, este PDF conserva una síntesis y remite el detalle exhaustivo al XLSX asociado."
                : (fundamento != null && !fundamento.getFundamentos().isEmpty()
                ? " El fundamento de las relaciones se documenta a continuación." : "");
        List<String> lineas = envolver(PDType1Font.HELVETICA, 6.4f,
                "Representación gráfica de relaciones calculadas por BELDELOR. La posición visual de los nodos puede haber sido ajustada manualmente por el operador y no representa distancia geográfica ni intensidad, salvo que una métrica o leyenda lo indique expresamente. La primera página reproduce la RED completa con encuadre documental, sin recalcular ni reubicar nodos." + adicional,
                ANCHO_UTIL_ANEXO - 28f);
        float ty = topNota - 27f;
        for (String linea : lineas) {
            // Lines that would fall within 6 pt of the note's bottom are dropped, so long text is
            // cut rather than spilling outside the fixed box.
            if (ty < notaY + 6f) {
                break;
            }
            texto(cs, PDType1Font.HELVETICA, 6.4f, TEXTO_SUAVE, x, ty, linea);
            ty -= 8.5f;
        }
        return notaY;
    }

    /**
     * Fills the area from LIMITE_GRAFICO up to top (at least 250 pt tall) and fits the image
     * inside a 7 pt padding with one uniform scale, centred on both axes. It returns the box
     * bottom.
     */
    private static float dibujarRaster(PDDocument doc,
                                       PDPageContentStream cs,
                                       byte[] png,
                                       BufferedImage original,
                                       ContextoDocumento datos,
                                       float top) throws IOException {
        float boxW = ANCHO_UTIL_GRAFICO;
        float boxY = LIMITE_GRAFICO;
        // With the standard header and panel, top is about 447 pt, giving a box about 379 pt tall.
        float boxH = Math.max(250f, top - boxY);
        cajaRelleno(cs, MARGEN_X, boxY, boxW, boxH, FONDO_CARD, BORDE);

        PDImageXObject imagen = PDImageXObject.createFromByteArray(
                doc,
                png,
                datos.isRedIdentidadesTecnicas()
                        ? "Red de Identidades Técnicas BELDELOR - área gráfica"
                        : "Red relacional BELDELOR - encuadre documental");

        float pxW = Math.max(1, original.getWidth());
        float pxH = Math.max(1, original.getHeight());
        float padding = 7f;
        float disponibleW = boxW - (padding * 2f);
        float disponibleH = boxH - (padding * 2f);
        // The smaller of the two ratios keeps the aspect ratio. For example, a 912×600 image in a
        // 756×365 pt area takes min(0.829, 0.609) = 0.609, giving about 555×365 pt, centred
        // horizontally.
        float escala = Math.min(disponibleW / pxW, disponibleH / pxH);
        float imgW = Math.max(1f, pxW * escala);
        float imgH = Math.max(1f, pxH * escala);
        float imgX = MARGEN_X + ((boxW - imgW) / 2f);
        float imgY = boxY + ((boxH - imgH) / 2f);

        cs.drawImage(imagen, imgX, imgY, imgW, imgH);
        return boxY;
    }

    /**
     * Two legend lines at fixed y 52 and 43, between the raster box bottom (68) and the footer
     * rule (27). The colour key depends on the network type.
     */
    private static void dibujarLeyendaGrafico(PDPageContentStream cs,
                                              ContextoDocumento d) throws IOException {
        float y = 52f;
        String l1;
        String l2;
        if (d != null && d.isRedIdentidadesTecnicas()) {
            l1 = "Azul: abonado / MSISDN - naranja: IMEI - verde: IMSI - violeta: IP.";
            l2 = "Número y grosor: cantidad de registros/evidencias observadas que sustentan la asociación técnica.";
        } else {
            l1 = "Azul: abonado analizado - verde: contacto común - naranja: exclusivo/hoja - violeta: abonado conocido.";
            l2 = "Las flechas indican sentido y cantidad; línea discontinua: nexo; grosor: volumen de eventos.";
        }
        texto(cs, PDType1Font.HELVETICA, 5.9f, TEXTO_SUAVE, MARGEN_X + 2f, y, l1);
        texto(cs, PDType1Font.HELVETICA, 5.9f, TEXTO_SUAVE, MARGEN_X + 2f, y - 9f, l2);
    }

    /**
     * A count card with a large number and a small label. Negative numbers are shown as 0.
     */
    private static void dibujarIndicador(PDPageContentStream cs,
                                         float x,
                                         float y,
                                         float w,
                                         float h,
                                         int numero,
                                         String etiqueta) throws IOException {
        cajaRelleno(cs, x, y, w, h, FONDO_CARD, BORDE);
        texto(cs, PDType1Font.HELVETICA_BOLD, 14f, AZUL, x + 7f, y + h - 16f, String.valueOf(Math.max(0, numero)));
        texto(cs, PDType1Font.HELVETICA_BOLD, 5.7f, AZUL_SECUNDARIO, x + 7f, y + 8f, etiqueta);
    }

    /**
     * Recorta la representación gráfica para que el PDF muestre la RED completa y
     * la mayor cantidad posible de elementos, pero sin márgenes vacíos enormes
     * alrededor. No modifica coordenadas del modelo: trabaja únicamente sobre el
     * raster ya renderizado.
     */
    private static BufferedImage recortarRasterParaPdf(BufferedImage original) {
        // Images smaller than 80 px in either dimension are returned unchanged.
        if (original == null || original.getWidth() < 80 || original.getHeight() < 80) {
            return original;
        }

        int w = original.getWidth();
        int h = original.getHeight();
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;
        long encontrados = 0;

        // Busca píxeles con color útil de la RED: nodos, aros, etiquetas y flechas.
        // Descarta blancos y grises.
        for (int y = 2; y < h - 2; y++) {
            for (int x = 2; x < w - 2; x++) {
                int rgb = original.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                // A pixel counts when its channel spread is at least 24 and its darkest channel is
                // below 246. (200,200,200) has spread 0 and is treated as grey. (40,66,108) has
                // spread 68 and counts.
                boolean colorRed = (max - min) >= 24 && min < 246;
                if (colorRed) {
                    encontrados++;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        // Fewer than 120 coloured pixels, or a degenerate box, means there is too little signal to
        // crop on.
        if (encontrados < 120 || maxX <= minX || maxY <= minY) {
            return original;
        }

        int bw = maxX - minX + 1;
        int bh = maxY - minY + 1;
        // A box narrower than 20 % of the width or shorter than 15 % of the height is not trusted,
        // and the full image is kept.
        if (bw < w * 0.20d || bh < h * 0.15d) {
            return original;
        }

        // Margen dependiente del tamaño real de la red, con piso y techo visual.
        int padX = Math.max(35, Math.min(110, Math.round(bw * 0.07f)));
        int padY = Math.max(35, Math.min(95, Math.round(bh * 0.10f)));
        int x0 = Math.max(0, minX - padX);
        int y0 = Math.max(0, minY - padY);
        int x1 = Math.min(w, maxX + 1 + padX);
        int y1 = Math.min(h, maxY + 1 + padY);

        // Si el recorte conservaría casi lo mismo, se evita una operación innecesaria.
        if ((x1 - x0) >= w * 0.96d && (y1 - y0) >= h * 0.96d) {
            return original;
        }

        // The crop is drawn into a new ARGB image at a negative offset, so only the chosen window
        // is copied. The Graphics2D is disposed even if drawing fails.
        BufferedImage recorte = new BufferedImage(x1 - x0, y1 - y0, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = recorte.createGraphics();
        try {
            g.drawImage(original, -x0, -y0, null);
        } finally {
            g.dispose();
        }
        return recorte;
    }

    /**
     * Encodes into memory with an initial 256 KB buffer. ImageIO.write returns false when no PNG
     * writer accepts the image, and that case becomes an IOException.
     */
    private static byte[] codificarPng(BufferedImage imagen) throws IOException {
        if (imagen == null) {
            throw new IOException("El raster de la RED está vacío.");
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream(256 * 1024);
        if (!ImageIO.write(imagen, "png", salida)) {
            throw new IOException("No se pudo preparar el raster de la RED para el PDF.");
        }
        return salida.toByteArray();
    }

    /**
     * Reopens every page in append mode and draws a thin rule, the document id and "Página i de
     * N". The width is read from each page's media box because landscape and portrait pages
     * differ. The last two arguments request compression and a graphics-state reset, so colours
     * and line widths left by earlier content do not carry into the footer.
     */
    private static void agregarPies(PDDocument doc, ContextoDocumento d) throws IOException {
        int total = doc.getNumberOfPages();
        for (int i = 0; i < total; i++) {
            PDPage page = doc.getPage(i);
            float anchoUtilPagina = page.getMediaBox().getWidth() - (MARGEN_X * 2);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                linea(cs, MARGEN_X, PIE_Y, MARGEN_X + anchoUtilPagina, PIE_Y, BORDE, 0.45f);
                texto(cs, PDType1Font.HELVETICA, 6.2f, AZUL_SECUNDARIO, MARGEN_X, PIE_Y - 12f, idDocumento(d));
                textoDerecha(cs, PDType1Font.HELVETICA, 6.2f, AZUL_SECUNDARIO, MARGEN_X + anchoUtilPagina, PIE_Y - 12f,
                        "Página " + (i + 1) + " de " + total);
            }
        }
    }

    /**
     * Draws a bold "label:" followed by its value at 6.7 pt. The value is truncated to the
     * remaining width, with a 25 pt minimum, and blank values become "--".
     */
    private static void campoLinea(PDPageContentStream cs,
                                   float x,
                                   float y,
                                   String etiqueta,
                                   String valor,
                                   float anchoMax) throws IOException {
        String e = pdfSeguro(etiqueta) + ":";
        float tam = 6.7f;
        float ew = anchoTexto(PDType1Font.HELVETICA_BOLD, tam, e);
        texto(cs, PDType1Font.HELVETICA_BOLD, tam, TEXTO, x, y, e);
        String v = recortarPorAncho(PDType1Font.HELVETICA, tam, valor(valor), Math.max(25f, anchoMax - ew - 4f));
        texto(cs, PDType1Font.HELVETICA, tam, TEXTO, x + ew + 3f, y, v);
    }

    /**
     * Fills first and strokes second, so the 0.55 pt border sits on top of the fill. Passing null
     * for either colour skips that step.
     */
    private static void cajaRelleno(PDPageContentStream cs,
                                    float x,
                                    float y,
                                    float w,
                                    float h,
                                    Color fondo,
                                    Color borde) throws IOException {
        if (fondo != null) {
            cs.setNonStrokingColor(fondo);
            cs.addRect(x, y, w, h);
            cs.fill();
        }
        if (borde != null) {
            cs.setStrokingColor(borde);
            cs.setLineWidth(0.55f);
            cs.addRect(x, y, w, h);
            cs.stroke();
        }
    }

    private static void linea(PDPageContentStream cs,
                              float x1,
                              float y1,
                              float x2,
                              float y2,
                              Color color,
                              float grosor) throws IOException {
        cs.setStrokingColor(color);
        cs.setLineWidth(grosor);
        cs.moveTo(x1, y1);
        cs.lineTo(x2, y2);
        cs.stroke();
    }

    /**
     * Greedy word wrap using real font metrics after sanitising. Blank text yields one empty line,
     * so height calculations always count at least one line. A single word wider than the limit is
     * split into width-limited pieces.
     */
    private static List<String> envolver(PDFont font,
                                         float tam,
                                         String texto,
                                         float anchoMaximo) throws IOException {
        List<String> salida = new ArrayList<>();
        String limpio = pdfSeguro(texto);
        if (limpio.trim().isEmpty()) {
            salida.add("");
            return salida;
        }
        String[] palabras = limpio.split("\\s+");
        StringBuilder linea = new StringBuilder();
        for (String palabra : palabras) {
            // Tries to append the next word to the current line. If the line would be too wide,
            // the current line is emitted and the word starts a new one.
            String candidata = linea.length() == 0 ? palabra : linea + " " + palabra;
            if (anchoTexto(font, tam, candidata) <= anchoMaximo) {
                linea.setLength(0);
                linea.append(candidata);
            } else {
                if (linea.length() > 0) {
                    salida.add(linea.toString());
                }
                linea.setLength(0);
                if (anchoTexto(font, tam, palabra) <= anchoMaximo) {
                    linea.append(palabra);
                } else {
                    String restante = palabra;
                    while (!restante.isEmpty()) {
                        // recortarSinSufijo returns at least one character for non-empty input, so
                        // each pass consumes text. The empty-result break ends the loop.
                        String parte = recortarSinSufijo(font, tam, restante, anchoMaximo);
                        if (parte.isEmpty()) {
                            break;
                        }
                        salida.add(parte);
                        restante = restante.substring(parte.length());
                    }
                }
            }
        }
        if (linea.length() > 0) {
            salida.add(linea.toString());
        }
        return salida;
    }

    /**
     * Returns the longest prefix that fits, with no ellipsis, removing one character at a time. It
     * never goes below one character, even if that character alone is wider than the limit.
     */
    private static String recortarSinSufijo(PDFont font, float tam, String valor, float anchoMax) throws IOException {
        String s = pdfSeguro(valor);
        if (s.isEmpty()) {
            return "";
        }
        int fin = s.length();
        while (fin > 1 && anchoTexto(font, tam, s.substring(0, fin)) > anchoMax) {
            fin--;
        }
        return s.substring(0, Math.max(1, fin));
    }

    /**
     * Truncates to fit and appends "...". It trims one character at a time until text plus suffix
     * fits, keeping at least one character. Null or blank input is first turned into "--".
     */
    private static String recortarPorAncho(PDFont font,
                                           float tam,
                                           String valor,
                                           float anchoMax) throws IOException {
        String s = pdfSeguro(valor(valor));
        if (anchoTexto(font, tam, s) <= anchoMax) {
            return s;
        }
        String sufijo = "...";
        while (s.length() > 1 && anchoTexto(font, tam, s + sufijo) > anchoMax) {
            s = s.substring(0, s.length() - 1);
        }
        return s + sufijo;
    }

    /**
     * PDFont widths are in thousandths of the font size. 5 000 units at 6.5 pt give 32.5 pt.
     */
    private static float anchoTexto(PDFont font, float tam, String texto) throws IOException {
        return font.getStringWidth(pdfSeguro(texto)) / 1000f * tam;
    }

    /**
     * Every text draw goes through here, so the string is sanitised for the WinAnsi Type 1 fonts
     * before showText.
     */
    private static void texto(PDPageContentStream cs,
                              PDFont font,
                              float tam,
                              Color color,
                              float x,
                              float y,
                              String texto) throws IOException {
        cs.beginText();
        cs.setFont(font, tam);
        cs.setNonStrokingColor(color);
        cs.newLineAtOffset(x, y);
        cs.showText(pdfSeguro(texto));
        cs.endText();
    }

    /**
     * Right-aligns by starting at xDerecha minus the measured width of the sanitised text.
     */
    private static void textoDerecha(PDPageContentStream cs,
                                     PDFont font,
                                     float tam,
                                     Color color,
                                     float xDerecha,
                                     float y,
                                     String texto) throws IOException {
        String seguro = pdfSeguro(texto);
        float ancho = anchoTexto(font, tam, seguro);
        texto(cs, font, tam, color, xDerecha - ancho, y, seguro);
    }

    /**
     * Picks the id in order: an explicit document id, then "Red-Relacional-" plus the first 12
     * characters of the analysis id, then a fixed name based on network type. "--" is treated as
     * missing because valor uses it as the blank placeholder. For example, a 14-character analysis
     * id keeps only its first 12 characters.
     */
    private static String idDocumento(ContextoDocumento d) {
        String id = valorNoVacio(d.getIdDocumento(), "");
        if (!id.isEmpty() && !"--".equals(id)) {
            return id;
        }
        String analisis = valorNoVacio(d.getIdAnalisis(), "");
        if (!analisis.isEmpty() && !"--".equals(analisis)) {
            String corto = analisis.length() <= 12 ? analisis : analisis.substring(0, 12);
            return "Red-Relacional-" + corto;
        }
        return (d != null && d.isRedIdentidadesTecnicas())
                ? "Red-Identidades-Tecnicas-BELDELOR"
                : "Red-Relacional-BELDELOR";
    }

    /**
     * A missing timestamp is replaced by the current time at formatting.
     */
    private static String fechaDocumento(ContextoDocumento d) {
        LocalDateTime fecha = d.getFechaHoraExportacion();
        return (fecha == null ? LocalDateTime.now() : fecha).format(FECHA);
    }

    /**
     * Blank titles, or titles containing the legacy upper-case phrase, are replaced by the default
     * heading.
     */
    private static String normalizarTitulo(String titulo) {
        String limpio = titulo == null ? "" : titulo.trim();
        if (limpio.isEmpty() || limpio.toUpperCase().contains("RED RELACIONAL DE ENTIDADES")) {
            return "Red de Relaciones";
        }
        return limpio;
    }

    /**
     * Blank or null becomes "--", the placeholder shown in fields and metadata.
     */
    private static String valor(String valor) {
        return valor == null || valor.trim().isEmpty() ? "--" : valor.trim();
    }

    /**
     * Like valor but with a caller-chosen default, which may be empty.
     */
    private static String valorNoVacio(String valor, String porDefecto) {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? porDefecto : limpio;
    }

    private static String pdfSeguro(String valor) {
        if (valor == null || valor.isEmpty()) {
            return "";
        }

        // PDFBox con PDType1Font/WinAnsiEncoding no acepta símbolos asiáticos ni
        // flechas Unicode. Por eso se sustituyen antes de calcular anchos o
        // codificar texto.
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
                .replace("\u2010", "-")
                .replace("\u2011", "-")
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
                .replace("\u00a0", " ")
                .replace("\u2007", " ")
                .replace("\u202f", " ")
                .replace("\u200b", "")
                .replace("\ufeff", "")
                .replace("\r", " ")
                .replace("\n", " ")
                .replace("\t", " ");

        // A new encoder is created on each call, so no stateful CharsetEncoder is shared between
        // calls. Each code point is tested on its own.
        CharsetEncoder encoder = Charset.forName("windows-1252").newEncoder();
        StringBuilder salida = new StringBuilder(preparado.length());
        for (int offset = 0; offset < preparado.length();) {
            int cp = preparado.codePointAt(offset);
            offset += Character.charCount(cp);
            String token = new String(Character.toChars(cp));
            if (encoder.canEncode(token)) {
                salida.append(token);
                continue;
            }

            // Si algún carácter no tiene equivalente WinAnsi, se conserva su forma
            // básica cuando es posible. Como último recurso se usa '?' para que la
            // exportación nunca quede bloqueada por un dato inesperado.
            String descompuesto = Normalizer.normalize(token, Normalizer.Form.NFD);
            boolean agregado = false;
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
            if (!agregado) {
                salida.append('?');
            }
        }
        return salida.toString();
    }

    /**
     * An open annex page: its content stream plus the cursor just below the header. y is fixed at
     * creation, so callers copy it into their own running cursor.
     */
    private static final class PaginaAnexo {
        final PDPageContentStream cs;
        final float y;
        private boolean cerrada;

        PaginaAnexo(PDPageContentStream cs, float y) {
            this.cs = cs;
            this.y = y;
        }

        /**
         * Closing is idempotent, because a page may be closed both on the normal path and in error
         * handling.
         */
        void cerrar() throws IOException {
            if (!cerrada) {
                cerrada = true;
                cs.close();
            }
        }
    }

    /**
     * Mutable page and cursor shared with the reference callback. After the walk, the caller reads
     * both back to continue from where the rows ended.
     */
    private static final class EstadoPaginaReferencias {
        private final PDDocument doc;
        private final ContextoDocumento contexto;
        private PaginaAnexo pagina;
        private float y;

        private EstadoPaginaReferencias(PDDocument doc,
                                        ContextoDocumento contexto,
                                        PaginaAnexo pagina,
                                        float y) {
            this.doc = doc;
            this.contexto = contexto;
            this.pagina = pagina;
            this.y = y;
        }

        /**
         * Same pagination rule as the grounding table: measure the row, break to a new page with a
         * continuation title and a repeated header if it would cross LIMITE_INFERIOR, then draw.
         */
        private void escribir(DocumentoFundamentoRedRelacional.FilaReferencia fila) throws IOException {
            float altoFila = altoFilaReferencia(fila);
            if (y - altoFila < LIMITE_INFERIOR) {
                pagina.cerrar();
                pagina = nuevaPaginaAnexo(doc, contexto, false);
                y = pagina.y;
                y = dibujarTituloSeccion(pagina.cs, y,
                        "Referencias / registros asociados — continuación");
                y -= 7f;
                y = dibujarCabeceraReferencias(pagina.cs, y);
            }
            y = dibujarFilaReferencia(pagina.cs, fila, y, altoFila);
        }

        /**
         * Used on the error path to close whichever page the walk left open.
         */
        private void cerrar() throws IOException {
            if (pagina != null) {
                pagina.cerrar();
            }
        }
    }

    /**
     * Mutable parameters describing the exported view. The setters normalise input: null strings
     * become "" or a named default, counts are clamped to zero or above, and the minimum event
     * count is kept at one or above. That is why the draw code can call getters such as isEmpty
     * without null checks.
     */
    public static final class ContextoDocumento {
        private String idDocumento = "";
        private String idAnalisis = "";
        private String idConjunto = "";
        private String universo = "";
        private String tituloDocumento = "Red de Relaciones";
        private String descripcion = "Representación relacional del universo analizado";
        private int cantidadNodos;
        private int cantidadRelaciones;
        private int cantidadHojas;
        private int cantidadAbonadosAnalizados;
        private boolean posicionAjustadaManualmente;
        /**
         * Defaults to the time this context object was created, not the time of export, unless
         * overwritten.
         */
        private LocalDateTime fechaHoraExportacion = LocalDateTime.now();
        private boolean redIdentidadesTecnicas;
        private String uuidLote = "";
        private String vistaVisual = "Integrada";
        private int minimoEventosVisual = 1;
        private String maximoContactosVisual = "20";
        private boolean mostrarNexosVisual = true;
        private String busquedaVisual = "";
        private String modoBusquedaVisual = "Todas";
        private String seleccionResaltada = "";
        private boolean seleccionBusqueda;
        private String alcanceDocumental = "RED_COMPLETA";
        private String extremosCamino = "";
        private String cantidadCaminos = "";
        private boolean caminosCompletos = true;
        private boolean todosCaminos;
        private String filtroMaxSaltosCaminos = "Sin límite";
        private String filtroTipoCaminos = "Todos";
        private String idsCaminosSeleccionados = "";
        /**
         * Paths are added only through agregarCamino and read as an unmodifiable view, so the
         * layout code cannot change the list.
         */
        private final List<CaminoDocumento> caminos = new ArrayList<>();

        public String getIdDocumento() { return idDocumento; }
        public void setIdDocumento(String v) { idDocumento = v == null ? "" : v.trim(); }
        public String getIdAnalisis() { return idAnalisis; }
        public void setIdAnalisis(String v) { idAnalisis = v == null ? "" : v.trim(); }
        public String getIdConjunto() { return idConjunto; }
        public void setIdConjunto(String v) { idConjunto = v == null ? "" : v.trim(); }
        public String getUniverso() { return universo; }
        public void setUniverso(String v) { universo = v == null ? "" : v.trim(); }
        public String getTituloDocumento() { return tituloDocumento; }
        public void setTituloDocumento(String v) { tituloDocumento = valorNoVacio(v, "Red de Relaciones"); }
        public String getDescripcion() { return descripcion; }
        public void setDescripcion(String v) { descripcion = v == null ? "" : v.trim(); }
        public int getCantidadNodos() { return cantidadNodos; }
        public void setCantidadNodos(int v) { cantidadNodos = Math.max(0, v); }
        public int getCantidadRelaciones() { return cantidadRelaciones; }
        public void setCantidadRelaciones(int v) { cantidadRelaciones = Math.max(0, v); }
        public int getCantidadHojas() { return cantidadHojas; }
        public void setCantidadHojas(int v) { cantidadHojas = Math.max(0, v); }
        public int getCantidadAbonadosAnalizados() { return cantidadAbonadosAnalizados; }
        public void setCantidadAbonadosAnalizados(int v) { cantidadAbonadosAnalizados = Math.max(0, v); }
        public boolean isPosicionAjustadaManualmente() { return posicionAjustadaManualmente; }
        public void setPosicionAjustadaManualmente(boolean v) { posicionAjustadaManualmente = v; }
        public boolean isRedIdentidadesTecnicas() { return redIdentidadesTecnicas; }
        public void setRedIdentidadesTecnicas(boolean v) { redIdentidadesTecnicas = v; }
        public String getUuidLote() { return uuidLote; }
        public void setUuidLote(String v) { uuidLote = v == null ? "" : v.trim(); }

        public String getVistaVisual() { return vistaVisual; }
        public void setVistaVisual(String v) { vistaVisual = valorNoVacio(v, "Integrada"); }
        public int getMinimoEventosVisual() { return minimoEventosVisual; }
        public void setMinimoEventosVisual(int v) { minimoEventosVisual = Math.max(1, v); }
        public String getMaximoContactosVisual() { return maximoContactosVisual; }
        public void setMaximoContactosVisual(String v) { maximoContactosVisual = valorNoVacio(v, "20"); }
        public boolean isMostrarNexosVisual() { return mostrarNexosVisual; }
        public void setMostrarNexosVisual(boolean v) { mostrarNexosVisual = v; }
        public String getBusquedaVisual() { return busquedaVisual; }
        public void setBusquedaVisual(String v) { busquedaVisual = v == null ? "" : v.trim(); }
        public String getModoBusquedaVisual() { return modoBusquedaVisual; }
        public void setModoBusquedaVisual(String v) { modoBusquedaVisual = valorNoVacio(v, "Todas"); }
        public String getSeleccionResaltada() { return seleccionResaltada; }
        public void setSeleccionResaltada(String v) { seleccionResaltada = v == null ? "" : v.trim(); }
        public boolean isSeleccionBusqueda() { return seleccionBusqueda; }
        public void setSeleccionBusqueda(boolean v) { seleccionBusqueda = v; }
        public String getAlcanceDocumental() { return alcanceDocumental; }
        public void setAlcanceDocumental(String v) { alcanceDocumental = valorNoVacio(v, "RED_COMPLETA"); }
        public String getExtremosCamino() { return extremosCamino; }
        public void setExtremosCamino(String v) { extremosCamino = v == null ? "" : v.trim(); }
        public String getCantidadCaminos() { return cantidadCaminos; }
        public void setCantidadCaminos(String v) { cantidadCaminos = v == null ? "" : v.trim(); }
        public boolean isCaminosCompletos() { return caminosCompletos; }
        public void setCaminosCompletos(boolean v) { caminosCompletos = v; }
        public boolean isTodosCaminos() { return todosCaminos; }
        public void setTodosCaminos(boolean v) { todosCaminos = v; }
        public String getFiltroMaxSaltosCaminos() { return filtroMaxSaltosCaminos; }
        public void setFiltroMaxSaltosCaminos(String v) { filtroMaxSaltosCaminos = valorNoVacio(v, "Sin límite"); }
        public String getFiltroTipoCaminos() { return filtroTipoCaminos; }
        public void setFiltroTipoCaminos(String v) { filtroTipoCaminos = valorNoVacio(v, "Todos"); }
        public String getIdsCaminosSeleccionados() { return idsCaminosSeleccionados; }
        public void setIdsCaminosSeleccionados(String v) { idsCaminosSeleccionados = v == null ? "" : v.trim(); }
        /**
         * The short form leaves distance, relation type and colour empty. The layout then shows
         * its "not classified" fallbacks for them.
         */
        public void agregarCamino(String id, int saltos, String descripcion, boolean activo) {
            caminos.add(new CaminoDocumento(id, saltos, descripcion, "", "", "", activo));
        }
        public void agregarCamino(String id, int saltos, String descripcion,
                                  String distanciaRelativa, String tipoRelaciones,
                                  String colorReferencia, boolean activo) {
            caminos.add(new CaminoDocumento(id, saltos, descripcion, distanciaRelativa,
                    tipoRelaciones, colorReferencia, activo));
        }
        public List<CaminoDocumento> getCaminos() { return Collections.unmodifiableList(caminos); }
        public LocalDateTime getFechaHoraExportacion() { return fechaHoraExportacion; }
        public void setFechaHoraExportacion(LocalDateTime v) { fechaHoraExportacion = v == null ? LocalDateTime.now() : v; }
    }

    /**
     * Immutable description of one network path listed in the parameters block. Only
     * ContextoDocumento can create it, and every string is trimmed with null turned into "".
     */
    public static final class CaminoDocumento {
        private final String id;
        private final int saltos;
        private final String descripcion;
        private final String distanciaRelativa;
        private final String tipoRelaciones;
        private final String colorReferencia;
        private final boolean activo;

        private CaminoDocumento(String id, int saltos, String descripcion,
                                String distanciaRelativa, String tipoRelaciones,
                                String colorReferencia, boolean activo) {
            this.id = id == null ? "" : id.trim();
            // Negative hop counts are stored as 0, so the singular/plural choice of "salto" sees
            // only values of zero or above.
            this.saltos = Math.max(0, saltos);
            this.descripcion = descripcion == null ? "" : descripcion.trim();
            this.distanciaRelativa = distanciaRelativa == null ? "" : distanciaRelativa.trim();
            this.tipoRelaciones = tipoRelaciones == null ? "" : tipoRelaciones.trim();
            this.colorReferencia = colorReferencia == null ? "" : colorReferencia.trim();
            this.activo = activo;
        }
        public String getId() { return id; }
        public int getSaltos() { return saltos; }
        public String getDescripcion() { return descripcion; }
        public String getDistanciaRelativa() { return distanciaRelativa; }
        public String getTipoRelaciones() { return tipoRelaciones; }
        public String getColorReferencia() { return colorReferencia; }
        public boolean isActivo() { return activo; }
    }
}
