package Servicios;
import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class GeneradorReporteAnaliticoPDFMaestro {

    private static final Color AZUL_BELDELOR = new Color(20, 59, 94);
    private static final Color AZUL_SECUNDARIO = new Color(40, 95, 132);
    private static final Color AMARILLO_BELDELOR = new Color(216, 169, 40);
    private static final Color TEXTO = new Color(23, 33, 43);
    private static final Color TEXTO_SUAVE = new Color(104, 122, 137);
    private static final Color BORDE = new Color(202, 213, 222);
    private static final Color FONDO_SUAVE = new Color(247, 249, 251);

    private static final Color FONDO_NOTA = new Color(244, 247, 249);
    private static final Color FONDO_ADVERTENCIA = new Color(255, 249, 234);

    static final class EscritorPDF {

        /**
         * 63.779526pt is 22.5mm and 42.519684pt is 15mm. The usable width is the A4 width minus
         * two 15mm margins, about 510.2pt.
         */
        private static final float TOP_CONTENIDO = PDRectangle.A4.getHeight() - 63.779526f;
        private final PDDocument doc;
        private final float anchoUtil = PDRectangle.A4.getWidth() - 42.519684f - 42.519684f;
        private final List<EntradaIndice> indice = new ArrayList<>();
        private PDPage page;
        private PDPageContentStream cs;
        private PDPage paginaIndice;
        private float y;
        private int numeroPagina;
        private String contexto = "REPORTE ANALÍTICO";

        private static final class EntradaIndice {

            final String titulo;
            final int pagina;

            EntradaIndice(String t, int p) {
                titulo = t;
                pagina = p;
            }
        }

        void completarIndice() throws IOException {
            if (paginaIndice == null) {
                return;
            }
            // This constructor overwrites any existing content on the reserved page. It runs once
            // all sections have recorded their page numbers.
            try (PDPageContentStream out = new PDPageContentStream(doc, paginaIndice)) {
                dibujarEncabezadoEn(out, "ÍNDICE DEL REPORTE");
                float yy = TOP_CONTENIDO - 12;
                textoColor(out, "Contenido", PDType1Font.HELVETICA_BOLD, 20, 42.519684f, yy, AZUL_BELDELOR);
                yy -= 28;
                cajaTextoEn(out, "El reporte se adapta al universo analizado. Las tablas extensas se desplazan a anexos para preservar una lectura operativa.",
                        42.519684f, yy - 42, anchoUtil, 48, FONDO_NOTA, AZUL_SECUNDARIO, TEXTO, 8.1f);
                yy -= 66;
                // The first column takes the larger half. For example, 5 entries give mitad 3:
                // column 0 draws entries 0–2 and column 1 draws entries 3–4.
                int mitad = (indice.size() + 1) / 2;
                float colW = (anchoUtil - 24) / 2f;
                for (int col = 0; col < 2; col++) {
                    float x = 42.519684f + col * (colW + 24);
                    float cy = yy;
                    int ini = col == 0 ? 0 : mitad;
                    int fin = col == 0 ? Math.min(mitad, indice.size()) : indice.size();
                    for (int i = ini; i < fin; i++) {
                        EntradaIndice e = indice.get(i);
                        List<String> ls = envolver(normalizarPdf(e.titulo), PDType1Font.HELVETICA_BOLD, 8.0f, colW - 22);
                        // Each row is at least 21pt tall. A two-line title needs 2 * 10.6 + 7 =
                        // 28.2pt.
                        float rowH = Math.max(21, ls.size() * 10.6f + 7);
                        // Entries that would cross the bottom limit are not drawn, and no further
                        // index page is opened.
                        if (cy - rowH < 68.93701f) {
                            break;
                        }
                        float ty = cy;
                        for (String l : ls) {
                            textoColor(out, l, PDType1Font.HELVETICA_BOLD, 8.0f, x, ty, AZUL_BELDELOR);
                            ty -= 10.6f;
                        }
                        String pag = String.valueOf(e.pagina);
                        // The glyph width is in 1/1000 em, so the page number is right-aligned
                        // against the column edge.
                        float pw = PDType1Font.HELVETICA.getStringWidth(pag) / 1000f * 7.7f;
                        textoColor(out, pag, PDType1Font.HELVETICA, 7.7f, x + colW - pw, cy, TEXTO_SUAVE);
                        cy -= rowH;
                    }
                }
            }
        }

        void cerrar() throws IOException {
            // This must run before the document is saved, so the last page's stream is flushed.
            cerrarStream();
        }

        void seccion(String t) throws IOException {
            // The context is updated before any page can be opened below.
            contexto = limpiarContexto(t);
            if (page == null || cs == null) {
                nuevaPagina(true);
            }
            // Space is reserved before the index entry is recorded, so a heading pushed to a new
            // page is listed with that page's number.
            asegurar(86);
            espacio(14);
            indice.add(new EntradaIndice(t, numeroPagina));

            String titulo = safe(t);
            int sp = titulo.indexOf(' ');
            // A leading number such as "3 Resultados" is drawn in yellow, with the rest of the
            // title placed 7pt after its measured width. Titles that do not start with a digit, or
            // that start with a space, are drawn whole.
            if (sp > 0 && Character.isDigit(titulo.charAt(0))) {
                String num = titulo.substring(0, sp);
                String resto = titulo.substring(sp + 1);
                textoColor(cs, num, PDType1Font.HELVETICA_BOLD, 17, 42.519684f, y, AMARILLO_BELDELOR);
                float nw = PDType1Font.HELVETICA_BOLD.getStringWidth(normalizarPdf(num)) / 1000f * 17;
                textoColor(cs, resto, PDType1Font.HELVETICA_BOLD, 17, 42.519684f + nw + 7, y, AZUL_BELDELOR);
            } else {
                textoColor(cs, titulo, PDType1Font.HELVETICA_BOLD, 17, 42.519684f, y, AZUL_BELDELOR);
            }
            y -= 31;
        }

        void subseccion(String t) throws IOException {
            asegurar(58);
            espacio(10);
            float fs = 10.5f;
            // La barra se dimensiona con la altura real de mayúsculas de la
            // fuente, no con su tamaño nominal.
            float cap = alturaMayusculas(PDType1Font.HELVETICA_BOLD, fs);
            // With the 0.72 fallback at 10.5pt, the cap height is 7.56pt, so the bar is 8.16pt
            // tall.
            float altoBarra = cap + 0.6f;
            float baseBarra = y + 0.2f;
            cs.setNonStrokingColor(AMARILLO_BELDELOR);
            cs.addRect(42.519684f, baseBarra, 3.2f, altoBarra);
            cs.fill();
            textoColor(cs, safe(t), PDType1Font.HELVETICA_BOLD, fs, 53.519684f, y, AZUL_BELDELOR);
            y -= 24;
        }

        private float alturaMayusculas(PDFont fuente, float tam) {
            try {
                float cap = fuente.getFontDescriptor().getCapHeight();
                // A missing or non-positive cap height falls through to the proportional estimate.
                // Any exception does the same.
                if (cap > 0) {
                    return cap / 1000f * tam;
                }
            } catch (Exception ignored) {
                // usa la aproximación de abajo
            }
            return tam * 0.72f;
        }

        void tituloCentrado(String t) throws IOException {
            textoCentrado(t, PDType1Font.HELVETICA_BOLD, 19);
            y -= 9;
        }

        void subtituloCentrado(String t) throws IOException {
            textoCentrado(t, PDType1Font.HELVETICA_BOLD, 14);
            y -= 7;
        }

        void textoCentrado(String t, PDFont f, float s) throws IOException {
            String x = normalizarPdf(safe(t));
            float anchoTexto = f.getStringWidth(x) / 1000f * s;
            asegurar(s + 10);
            // Text wider than the page is clamped to the left margin instead of starting off-page.
            textoColor(cs, x, f, s, Math.max(42.519684f, (PDRectangle.A4.getWidth() - anchoTexto) / 2f), y, TEXTO);
            y -= s + 5;
        }

        void campo(String n, String v) throws IOException {
            String nombre = safe(n), valor = safe(v);
            float labelW = 128;
            List<String> ls = envolver(normalizarPdf(valor), PDType1Font.HELVETICA, 8.5f, anchoUtil - labelW - 8);
            // The value wraps in the width left after the 128pt label column. Three lines give 3 *
            // 11 + 4 = 37pt, and the minimum is 17pt.
            float h = Math.max(17, ls.size() * 11 + 4);
            asegurar(h);
            textoColor(cs, nombre, PDType1Font.HELVETICA_BOLD, 7.8f, 42.519684f, y, TEXTO_SUAVE);
            float yy = y;
            for (String l : ls) {
                textoColor(cs, l, PDType1Font.HELVETICA, 8.5f, 42.519684f + labelW, yy, TEXTO);
                yy -= 11;
            }
            y -= h;
        }

        /**
         * Tablero de indicadores clave: una tarjeta con borde por cada par
         * etiqueta/valor.
         */
        void kpis(String... pares) throws IOException {
            if (pares == null || pares.length < 2) {
                return;
            }
            // An odd trailing element has no pair and is ignored. Fewer than two elements draw
            // nothing.
            int n = pares.length / 2;
            // Up to four cards per row. For example, 6 pairs give 4 columns and 2 rows.
            int cols = Math.min(4, Math.max(1, n));
            float gap = 7;
            float cw = (anchoUtil - gap * (cols - 1)) / cols;
            float ch = 54;
            int rows = (n + cols - 1) / cols;
            // The whole grid is reserved at once, so its cards are never split across pages.
            asegurar(rows * (ch + gap) + 7);
            for (int i = 0; i < n; i++) {
                int row = i / cols, col = i % cols;
                float x = 42.519684f + col * (cw + gap);
                float top = y - row * (ch + gap);
                cs.setNonStrokingColor(new Color(251, 252, 253));
                cs.addRect(x, top - ch, cw, ch);
                cs.fill();
                cs.setStrokingColor(BORDE);
                cs.setLineWidth(0.65f);
                cs.addRect(x, top - ch, cw, ch);
                cs.stroke();
                String valor = safe(pares[i * 2 + 1]);
                String label = safe(pares[i * 2]);
                // The font shrinks with value length: up to 10 characters is 15pt, 11–18 is
                // 11.2pt, and longer values are 9.3pt.
                float fs = valor.length() > 18 ? 9.3f : (valor.length() > 10 ? 11.2f : 15f);
                List<String> vs = envolver(normalizarPdf(valor), PDType1Font.HELVETICA_BOLD, fs, cw - 16);
                float vy = top - 18;
                for (String l : vs) {
                    textoColor(cs, l, PDType1Font.HELVETICA_BOLD, fs, x + 8, vy, AZUL_BELDELOR);
                    vy -= fs + 2;
                }
                List<String> labs = envolver(normalizarPdf(label.toUpperCase(Locale.ROOT)), PDType1Font.HELVETICA_BOLD, 5.8f, cw - 16);
                // Labels are drawn bottom-up. The last line sits 10pt above the card's lower edge
                // and earlier lines stack upward in 7pt steps.
                float ly = top - ch + 10 + (labs.size() - 1) * 7;
                for (int j = labs.size() - 1; j >= 0; j--) {
                    textoColor(cs, labs.get(j), PDType1Font.HELVETICA_BOLD, 5.8f, x + 8, ly, TEXTO_SUAVE);
                    ly -= 7;
                }
            }
            y -= rows * (ch + gap) + 2;
        }

        void parrafo(String t) throws IOException {
            bloque(t, PDType1Font.HELVETICA, 8.7f, 12.6f, 0, true, TEXTO);
            espacio(3);
        }

        void nota(String t) throws IOException {
            bloque("Nota: " + t, PDType1Font.HELVETICA_OBLIQUE, 7.8f, 11.5f, 7, false, TEXTO_SUAVE);
            espacio(3);
        }

        void vineta(String t) throws IOException {
            float fs = 8.4f;
            List<String> ls = envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA, fs, anchoUtil - 18);
            float h = Math.max(18, ls.size() * 12 + 1);
            asegurar(h);
            float lado = 4.6f;
            // Centra el marcador cuadrado sobre la altura de mayúsculas de la
            // primera línea de la viñeta.
            float cap = alturaMayusculas(PDType1Font.HELVETICA, fs);
            float bulletX = 43.719685f;
            // With the 0.72 fallback at 8.4pt, the cap height is about 6.05pt. The square then
            // starts about 1.32pt above the baseline.
            float bulletY = y + (cap - lado) / 2f + 0.6f;
            cs.setNonStrokingColor(AMARILLO_BELDELOR);
            cs.addRect(bulletX, bulletY, lado, lado);
            cs.fill();
            float yy = y;
            for (String l : ls) {
                textoColor(cs, l, PDType1Font.HELVETICA, fs, 57.319683f, yy, TEXTO);
                yy -= 12;
            }
            y -= h;
        }

        void hashCompleto(String n, String h) throws IOException {
            // Courier is monospaced, so long hash strings wrap at a predictable character count.
            bloque(n + ": " + vacioEstatico(h, "No disponible"), PDType1Font.COURIER, 7.1f, 10.8f, 3, false, TEXTO_SUAVE);
        }

        void cajaNota(String t) throws IOException {
            cajaTexto(t, FONDO_NOTA, AZUL_SECUNDARIO, TEXTO, 8);
        }

        void cajaAdvertencia(String t) throws IOException {
            cajaTexto(t, FONDO_ADVERTENCIA, AMARILLO_BELDELOR, TEXTO, 8);
        }

        void cajaFuerte(String t) throws IOException {
            cajaTexto(t, AZUL_BELDELOR, AMARILLO_BELDELOR, Color.WHITE, 8.2f);
        }

        private void cajaTexto(String t, Color fondo, Color acento, Color colorTexto, float fs) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA_BOLD, fs, anchoUtil - 28);
            float lead = 11.8f;
            // Two wrapped lines give 2 * 11.8 + 19 = 42.6pt. The box is never shorter than 36pt.
            float alto = Math.max(36, ls.size() * lead + 19);
            asegurar(alto + 7);
            cs.setNonStrokingColor(fondo);
            // The box starts 5pt above the current baseline so the first line, drawn 12pt lower,
            // sits inside it.
            cs.addRect(42.519684f, y - alto + 5, anchoUtil, alto);
            cs.fill();
            cs.setNonStrokingColor(acento);
            cs.addRect(42.519684f, y - alto + 5, 3.5f, alto);
            cs.fill();
            float yy = y - 12;
            for (String l : ls) {
                textoColor(cs, l, PDType1Font.HELVETICA_BOLD, fs, 55.519684f, yy, colorTexto);
                yy -= lead;
            }
            y -= alto + 4;
        }

        void espacio(float p) throws IOException {
            asegurar(p);
            y -= p;
        }

        void imagenCentrada(byte[] b, float mw, float mh) throws IOException {
            if (b == null || b.length == 0) {
                return;
            }
            PDImageXObject im = PDImageXObject.createFromByteArray(doc, b, "IMG");
            // The factor is not capped at 1, so images smaller than the limits are enlarged to fit
            // them.
            float f = Math.min(mw / im.getWidth(), mh / im.getHeight());
            float aw = im.getWidth() * f, ah = im.getHeight() * f;
            // The reservation includes 8pt of slack, but y only advances by the image height.
            asegurar(ah + 8);
            cs.drawImage(im, (PDRectangle.A4.getWidth() - aw) / 2, y - ah, aw, ah);
            y -= ah;
        }

        /**
         * Imagen dentro de un marco con pie de figura. Marco, imagen y pie se
         * reservan juntos antes de dibujarse.
         */
        void imagen(byte[] b, float mw, float mh, String pie) throws IOException {
            if (b == null || b.length == 0) {
                return;
            }
            PDImageXObject im = PDImageXObject.createFromByteArray(doc, b, "FIG");
            // 7pt of padding on each side is subtracted before scaling, so the image fits inside
            // the frame.
            float f = Math.min((mw - 14) / im.getWidth(), (mh - 14) / im.getHeight());
            float aw = im.getWidth() * f;
            float ah = im.getHeight() * f;
            List<String> cap = envolver(normalizarPdf(safe(pie)), PDType1Font.HELVETICA_OBLIQUE, 7.3f, anchoUtil - 10);
            float frameH = ah + 14;

            // Frame, caption lines and trailing gap are reserved together, so the caption never
            // lands on a different page from its figure.
            float requerido = frameH + cap.size() * 10 + 17;
            asegurar(requerido);

            float x = 42.519684f + (anchoUtil - aw) / 2f, frameX = x - 7, frameY = y - frameH + 4;
            cs.setNonStrokingColor(FONDO_SUAVE);
            cs.addRect(frameX, frameY, aw + 14, frameH);
            cs.fill();
            cs.setStrokingColor(BORDE);
            cs.setLineWidth(0.6f);
            cs.addRect(frameX, frameY, aw + 14, frameH);
            cs.stroke();
            cs.drawImage(im, x, y - ah - 3, aw, ah);
            y -= frameH + 2;

            for (String l : cap) {
                textoColor(cs, l, PDType1Font.HELVETICA_OBLIQUE, 7.3f, 44.519684f, y, TEXTO_SUAVE);
                y -= 10;
            }
            y -= 4;
        }

        /**
         * Figura en una página apaisada propia, con encabezado, título, marco,
         * pie y nota opcional; después se continúa en una página vertical nueva.
         */
        void figuraApaisada(String tituloSeccion, byte[] b, String pie, String nota) throws IOException {
            if (b == null || b.length == 0) {
                return;
            }
            // The portrait stream is closed before the landscape page is created. The page is
            // built outside nuevaPagina, so the page count and header are handled here.
            cerrarStream();
            // The A4 dimensions are swapped to give a landscape page, about 841.9 by 595.3pt.
            PDRectangle formato = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
            page = new PDPage(formato);
            doc.addPage(page);
            cs = new PDPageContentStream(doc, page);
            numeroPagina++;
            contexto = limpiarContexto(tituloSeccion);
            float ancho = formato.getWidth();
            float alto = formato.getHeight();
            float margen = 42.5f;
            float top = alto - 34;
            textoColor(cs, "BELDELOR", PDType1Font.HELVETICA_BOLD, 12.5f, 42.5f, top, AZUL_BELDELOR);
            textoColor(cs, "SISTEMA DE MAPEO DE CELDAS", PDType1Font.HELVETICA_BOLD, 5.8f, 42.5f, top - 10, TEXTO_SUAVE);
            String ctx = vacioEstatico(contexto, "REPORTE ANALÍTICO").toUpperCase(Locale.ROOT);
            float cw = PDType1Font.HELVETICA_BOLD.getStringWidth(normalizarPdf(ctx)) / 1000f * 5.8f;
            textoColor(cs, ctx, PDType1Font.HELVETICA_BOLD, 5.8f, Math.max(42.5f, ancho - 42.5f - cw), top, TEXTO_SUAVE);
            cs.setStrokingColor(AZUL_BELDELOR);
            cs.setLineWidth(1.2f);
            cs.moveTo(42.5f, top - 22);
            cs.lineTo(ancho - 42.5f, top - 22);
            cs.stroke();
            float tituloY = top - 52;
            textoColor(cs, safe(tituloSeccion), PDType1Font.HELVETICA_BOLD, 16, 42.5f, tituloY, AZUL_BELDELOR);

            PDImageXObject im = PDImageXObject.createFromByteArray(doc, b, "FIG_APAISADA");
            float captionReserve = 54;
            float imgTop = tituloY - 20;
            float imgBottom = 54 + captionReserve;
            // The width limit is the 42.5pt margins plus 12pt for the 6pt frame padding on each
            // side.
            float maxW = ancho - 85 - 12;
            // The image height limit never drops below 120pt, even when the title leaves less
            // room.
            float maxH = Math.max(120, imgTop - imgBottom);
            float factor = Math.min(maxW / im.getWidth(), maxH / im.getHeight());
            float aw = im.getWidth() * factor;
            float ah = im.getHeight() * factor;
            float x = (ancho - aw) / 2f;
            float iy = imgTop - ah;
            cs.setNonStrokingColor(FONDO_SUAVE);
            cs.addRect(x - 6, iy - 6, aw + 12, ah + 12);
            cs.fill();
            cs.setStrokingColor(BORDE);
            cs.setLineWidth(0.6f);
            cs.addRect(x - 6, iy - 6, aw + 12, ah + 12);
            cs.stroke();
            cs.drawImage(im, x, iy, aw, ah);

            // The caption starts 18pt below the frame, but no lower than 48pt from the page
            // bottom.
            float cy = Math.max(48, iy - 18);
            List<String> lineasPie = envolver(normalizarPdf(safe(pie)), PDType1Font.HELVETICA_OBLIQUE, 7.3f, ancho - 85);
            for (String linea : lineasPie) {
                textoColor(cs, linea, PDType1Font.HELVETICA_OBLIQUE, 7.3f, 42.5f, cy, TEXTO_SUAVE);
                cy -= 10;
            }
            if (nota != null && !nota.trim().isEmpty()) {
                List<String> lineasNota = envolver(normalizarPdf(nota), PDType1Font.HELVETICA, 6.8f, ancho - 85);
                for (String linea : lineasNota) {
                    textoColor(cs, linea, PDType1Font.HELVETICA, 6.8f, 42.5f, cy, TEXTO_SUAVE);
                    cy -= 9;
                }
            }
            cerrarStream();
            // Clearing page and y makes the next content start on a fresh portrait page opened by
            // nuevaPagina.
            page = null;
            y = 0;
            nuevaPagina(true);
        }
    }
}
