package Servicios;

import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.ResultadoMatrizRelacional;
import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class GeneradorReporteAnaliticoPDFMaestro {

    private static final Color AZUL_BELDELOR = new Color(20, 59, 94);
    private static final Color TEXTO = new Color(23, 33, 43);
    private static final Color TEXTO_SUAVE = new Color(104, 122, 137);
    private static final Color FONDO_SUAVE = new Color(247, 249, 251);

    /**
     * Motor compacto de escritura PDF. Maneja salto de página y encabezado.
     */
    static final class EscritorPDF {
        // Margen lateral de 15 mm a cada lado
        private final float anchoUtil = PDRectangle.A4.getWidth() - 42.519684f - 42.519684f;
        private PDPage page;
        private PDPageContentStream cs;
        /**
         * Vertical cursor in PDF points from the page bottom; it decreases as content is written.
         */
        private float y;
        private String contexto = "REPORTE ANALÍTICO";

        void tabla(List<String> headers, List<List<String>> rows, float[] proporciones, float fontSize) throws IOException {
            if (headers == null || headers.isEmpty()) return;
            // Missing or mismatched proportions become equal shares; 4 columns give 0.25 each.
            if (proporciones == null || proporciones.length != headers.size()) {
                proporciones = new float[headers.size()];
                Arrays.fill(proporciones, 1f / headers.size());
            }
            float altoHeader = altoFila(headers, proporciones, Math.max(fontSize, 6.4f)) + 4f;
            float altoPrimera = rows != null && !rows.isEmpty()
                    ? altoFila(rows.get(0), proporciones, fontSize)
                    : altoFila(Collections.nCopies(headers.size(), "Sin registros"), proporciones, fontSize);
            // Reserves room for the header plus the first row, so a header never ends up alone at
            // the bottom of a page.
            asegurar(altoHeader + altoPrimera + 8f);
            dibujarHeaderTabla(headers, proporciones, fontSize);
            // With no rows, one row shows "Sin registros" in every column, and the headers are
            // passed along so each cell keeps its column alignment.
            if (rows == null || rows.isEmpty()) {
                dibujarFilaTabla(headers, Collections.nCopies(headers.size(), "Sin registros"), proporciones, fontSize, false);
                y -= 7f;
                return;
            }
            boolean alt = false;
            for (List<String> row : rows) {
                float h = altoFila(row, proporciones, fontSize);
                // The row loop breaks 7 points higher than asegurar's bottom limit. After a break
                // the header is drawn again on the new page.
                if (y - h < 67.93701f) {
                    nuevaPagina(true);
                    dibujarHeaderTabla(headers, proporciones, fontSize);
                }
                dibujarFilaTabla(headers, row, proporciones, fontSize, alt);
                alt = !alt;
            }
            y -= 9f;
        }

        void tablaMatriz(ResultadoMatrizRelacional m, MetricaMatrizRelacional metrica) throws IOException {
            List<String> et = m.getEtiquetasEntidades();
            List<String> h = new ArrayList<>();
            h.add("Entidad");
            for (String e : et) h.add(abreviarEstatico(e, 12));
            float[] p = new float[h.size()];
            p[0] = 0.24f;
            // The first column takes 24% and the entities share 76%; with 4 entities each gets
            // 0.19. The max(1, …) avoids dividing by zero when there are no entities.
            float resto = 0.76f / Math.max(1, et.size());
            for (int i = 1; i < p.length; i++) p[i] = resto;
            List<List<String>> rows = new ArrayList<>();
            for (int i = 0; i < et.size(); i++) {
                List<String> row = new ArrayList<>();
                row.add(et.get(i));
                for (int j = 0; j < et.size(); j++) {
                    // The diagonal and missing values both print "-".
                    if (i == j) row.add("-");
                    else {
                        Integer v = m.getValor(metrica, i, j);
                        row.add(v == null ? "-" : String.valueOf(v));
                    }
                }
                rows.add(row);
            }
            // The font shrinks 0.12 points per entity from 7.2 and floors at 5.6. At 10 entities
            // it is 6.0, and from 14 entities on it stays at 5.6.
            tabla(h, rows, p, Math.max(5.6f, 7.2f - et.size() * 0.12f));
        }

        private void dibujarHeaderTabla(List<String> h, float[] p, float fs) throws IOException {
            float alto = altoFila(h, p, Math.max(fs, 6.4f)) + 3f;
            asegurar(alto);
            float x = 42.519684f;
            // The header may open a new page through asegurar; its background is filled before the
            // white text is drawn over it.
            cs.setNonStrokingColor(AZUL_BELDELOR);
            cs.addRect(42.519684f, y - alto, anchoUtil, alto);
            cs.fill();
            for (int i = 0; i < h.size(); i++) {
                float cw = anchoUtil * p[i];
                AlineacionCelda al = esColumnaDeValor(h.get(i)) ? AlineacionCelda.CENTRO : AlineacionCelda.IZQUIERDA;
                celdaTexto(h.get(i), PDType1Font.HELVETICA_BOLD, fs, x, y, cw, alto, al, Color.WHITE);
                x += cw;
            }
            y -= alto;
        }

        /**
         * This method does no page check; callers must ensure the row fits. The shading is filled
         * before the text so it does not cover it.
         */
        private void dibujarFilaTabla(List<String> headers, List<String> row, float[] p, float fs, boolean alt) throws IOException {
            float alto = altoFila(row, p, fs);
            float x = 42.519684f;
            if (alt) {
                cs.setNonStrokingColor(FONDO_SUAVE);
                cs.addRect(42.519684f, y - alto, anchoUtil, alto);
                cs.fill();
            }
            cs.setStrokingColor(new Color(217, 225, 231));
            cs.setLineWidth(0.35f);
            cs.moveTo(42.519684f, y - alto);
            cs.lineTo(42.519684f + anchoUtil, y - alto);
            cs.stroke();
            for (int i = 0; i < p.length; i++) {
                float cw = anchoUtil * p[i];
                String t = row != null && i < row.size() ? row.get(i) : "";
                String header = headers != null && i < headers.size() ? headers.get(i) : "";
                AlineacionCelda al = alineacionCelda(header, t);
                celdaTexto(t, PDType1Font.HELVETICA, fs, x, y, cw, alto, al, TEXTO);
                x += cw;
            }
            y -= alto;
        }

        private float altoFila(List<String> row, float[] p, float fs) throws IOException {
            int max = 1;
            for (int i = 0; i < p.length; i++) {
                String t = row != null && i < row.size() ? row.get(i) : "";
                // 11 points is the horizontal cell padding, 5.5 per side, matching the text offset
                // in celdaTexto.
                max = Math.max(max, envolver(normalizarPdf(safe(t)), PDType1Font.HELVETICA, fs, anchoUtil * p[i] - 11f).size());
            }
            float lead = fs + 3.6f;
            // Example: fs 7.2 with 2 lines gives 2 * 10.8 + 10 = 31.6; every row is at least 20
            // tall.
            return Math.max(20f, max * lead + 10f);
        }

        private void celdaTexto(String t, PDFont f, float fs, float x, float top, float cw, float h, AlineacionCelda alineacion, Color color) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), f, fs, cw - 11f);
            float lead = fs + 3.5f;
            float bloqueH = fs + Math.max(0, ls.size() - 1) * lead;
            // Centers the text block vertically. fs * 0.78 moves from the cell top down to the
            // first baseline.
            float yy = top - ((h - bloqueH) / 2f) - (fs * 0.78f);
            for (String l : ls) {
                float tx = x + 5.5f;
                if (alineacion == AlineacionCelda.CENTRO) {
                    float aw = f.getStringWidth(l) / 1000f * fs;
                    tx = x + ((cw - aw) / 2f);
                }
                textoColor(cs, l, f, fs, tx, yy, color);
                yy -= lead;
            }
        }

        private enum AlineacionCelda { IZQUIERDA, CENTRO }

        private AlineacionCelda alineacionCelda(String header, String valor) {
            if (esColumnaDeValor(header)) return AlineacionCelda.CENTRO;
            return AlineacionCelda.IZQUIERDA;
        }

        private boolean esColumnaDeValor(String header) {
            // Matching is done on the trimmed, lowercased text. Some headers must match exactly,
            // while others only need to contain the phrase.
            String h = normalizarPdf(safe(header)).toLowerCase(Locale.ROOT).trim();
            if (h.isEmpty()) return false;
            return h.equals("cantidad")
                    || h.equals("eventos")
                    || h.equals("evento")
                    || h.equals("llamadas")
                    || h.equals("sms")
                    || h.equals("gprs")
                    || h.equals("días")
                    || h.equals("dias")
                    || h.contains("días activos")
                    || h.contains("dias activos")
                    || h.equals("ocurrencias")
                    || h.equals("ocurrencia")
                    || h.equals("distancia")
                    || h.equals("%")
                    || h.contains("porcentaje")
                    || h.equals("directas")
                    || h.equals("contactos")
                    || h.equals("celdas")
                    || h.contains("coinc. temp")
                    || h.contains("coinc. e-t")
                    || h.equals("sucesiones")
                    || h.equals("relevos")
                    || h.equals("repeticiones")
                    || h.contains("duración")
                    || h.contains("duracion")
                    || h.contains("diferencia")
                    || h.contains("ventana")
                    || h.equals("primera")
                    || h.equals("última")
                    || h.equals("ultima")
                    || h.equals("inicio")
                    || h.equals("fin")
                    || h.contains("fecha/hora")
                    || h.equals("eventos base");
        }

        private void bloque(String t, PDFont f, float s, float lead, float ind, boolean just, Color color) throws IOException {
            List<String> ls = envolver(normalizarPdf(safe(t)), f, s, anchoUtil - ind);
            for (int i = 0; i < ls.size(); i++) {
                // The space check runs per line, so a paragraph may continue on the next page. The
                // last line of a paragraph is never justified.
                asegurar(lead);
                String l = ls.get(i);
                if (just && i < ls.size() - 1) {
                    escribirTextoJustificado(l, f, s, 42.519684f + ind, y, anchoUtil - ind, color);
                } else {
                    textoColor(cs, l, f, s, 42.519684f + ind, y, color);
                }
                y -= lead;
            }
        }

        private List<String> envolver(String t, PDFont f, float s, float ancho) throws IOException {
            List<String> out = new ArrayList<>();
            String texto = safe(t);
            // Empty text still yields one empty line, so altoFila counts at least one line for a
            // blank cell.
            if (texto.isEmpty()) {
                out.add("");
                return out;
            }
            // The -1 limit keeps empty paragraphs between newlines as blank lines. Leading and
            // trailing newlines are already removed by safe().
            for (String par : texto.split("\\n", -1)) {
                String limpio = par.trim();
                if (limpio.isEmpty()) {
                    out.add("");
                    continue;
                }
                StringBuilder lin = new StringBuilder();
                for (String palabraOriginal : limpio.split("\\s+")) {
                    List<String> partes = partirTokenAncho(palabraOriginal, f, s, ancho);
                    for (String pal : partes) {
                        String cand = lin.length() == 0 ? pal : lin + " " + pal;
                        if (anchoTexto(f, s, cand) <= ancho) {
                            lin.setLength(0);
                            lin.append(cand);
                        } else {
                            if (lin.length() > 0) {
                                out.add(lin.toString());
                                lin.setLength(0);
                            }
                            // Pieces from partirTokenAncho normally fit. Any that still overflow
                            // are cut again: all but the last piece become full lines, and the
                            // last starts the next line.
                            if (anchoTexto(f, s, pal) <= ancho) lin.append(pal);
                            else {
                                List<String> cortes = partirTokenAncho(pal, f, s, ancho);
                                for (int i = 0; i < cortes.size(); i++) {
                                    if (i < cortes.size() - 1) out.add(cortes.get(i));
                                    else lin.append(cortes.get(i));
                                }
                            }
                        }
                    }
                }
                if (lin.length() > 0) out.add(lin.toString());
            }
            return out;
        }

        private static float anchoTexto(PDFont f, float s, String texto) throws IOException {
            return f.getStringWidth(normalizarPdf(safe(texto))) / 1000f * s;
        }

        private static List<String> partirTokenAncho(String token, PDFont f, float s, float ancho) throws IOException {
            List<String> out = new ArrayList<>();
            String restante = safe(token);
            if (restante.isEmpty()) {
                out.add("");
                return out;
            }
            // A token is cut until it fits, but a single character wider than the width is left as
            // it is, which keeps the loop finite.
            while (anchoTexto(f, s, restante) > ancho && restante.length() > 1) {
                int mejor = 0;
                int ultimoSeparador = -1;
                for (int i = 1; i <= restante.length(); i++) {
                    String pref = restante.substring(0, i);
                    if (anchoTexto(f, s, pref) > ancho) break;
                    mejor = i;
                    char c = restante.charAt(i - 1);
                    if (c == '-' || c == '/' || c == '|' || c == '.' || c == '_' || c == ':') {
                        ultimoSeparador = i;
                    }
                }
                // The cut moves back to the last separator only when that separator lies at least
                // halfway into the fitting prefix. With mejor = 10 and a '/' ending at 6, the cut
                // falls at 6; if the '/' ended at 3, the cut stays at 10.
                if (ultimoSeparador >= Math.max(2, mejor / 2)) mejor = ultimoSeparador;
                // When not even one character fits, mejor stays 0; forcing 1 makes every pass
                // consume text.
                if (mejor <= 0) mejor = 1;
                out.add(restante.substring(0, mejor));
                restante = restante.substring(mejor);
            }
            if (!restante.isEmpty()) out.add(restante);
            return out;
        }

        private void escribirTextoJustificado(String t, PDFont f, float s, float x, float yy, float objetivo, Color color) throws IOException {
            String z = normalizarPdf(safe(t));
            int espacios = 0;
            // Counts word gaps, so a run of spaces counts once. Word spacing is still applied to
            // every space character that is shown.
            for (int i = 1; i < z.length(); i++) {
                if (z.charAt(i) == ' ' && z.charAt(i - 1) != ' ') espacios++;
            }
            if (espacios <= 0) {
                textoColor(cs, z, f, s, x, yy, color);
                return;
            }
            float aw = f.getStringWidth(z) / 1000f * s;
            float sobrante = objetivo - aw;
            // Lines that are already full or overflowing, or that would gain less than 0.4 points,
            // are drawn plainly.
            if (sobrante <= 0.4f) {
                textoColor(cs, z, f, s, x, yy, color);
                return;
            }
            cs.beginText();
            cs.setNonStrokingColor(color);
            cs.setFont(f, s);
            // Example: objetivo 400, text width 380 and 4 gaps add 5 points per gap.
            cs.setWordSpacing(sobrante / espacios);
            cs.newLineAtOffset(x, yy);
            cs.showText(z);
            cs.endText();
            // Word spacing is graphics state and outlasts endText, so it must go back to 0 or
            // later text would be stretched too.
            cs.setWordSpacing(0f);
        }

        /**
         * Opens the first page lazily and starts a new one when req would cross the bottom limit.
         */
        private void asegurar(float req) throws IOException {
            if (page == null || cs == null) nuevaPagina(true);
            if (y - req < 60.937008f) nuevaPagina(true);
        }

        private void cerrarStream() throws IOException {
            if (cs != null) {
                // Setting cs to null makes the next asegurar open a fresh page and stream.
                cs.close();
                cs = null;
            }
        }

        private void dibujarEncabezado() throws IOException {
            dibujarEncabezadoEn(cs, contexto);
        }

        private void dibujarEncabezadoEn(PDPageContentStream out, String ctx) throws IOException {
            float top = PDRectangle.A4.getHeight() - 34f;
            textoColor(out, "BELDELOR", PDType1Font.HELVETICA_BOLD, 12.5f, 42.519684f, top, AZUL_BELDELOR);
            textoColor(out, "SISTEMA DE MAPEO DE CELDAS", PDType1Font.HELVETICA_BOLD, 5.8f, 42.519684f, top - 10f, TEXTO_SUAVE);
            String c = vacioEstatico(ctx, "REPORTE ANALÍTICO").toUpperCase(Locale.ROOT);
            // The context is wrapped at 150 points, right-aligned against the margin, and set 8
            // points apart per line.
            List<String> cl = envolver(normalizarPdf(c), PDType1Font.HELVETICA_BOLD, 5.8f, 150f);
            float cy = top;
            for (String l : cl) {
                float aw = PDType1Font.HELVETICA_BOLD.getStringWidth(l) / 1000f * 5.8f;
                textoColor(out, l, PDType1Font.HELVETICA_BOLD, 5.8f, PDRectangle.A4.getWidth() - 42.519684f - aw, cy, TEXTO_SUAVE);
                cy -= 8f;
            }
            out.setStrokingColor(AZUL_BELDELOR);
            out.setLineWidth(1.2f);
            out.moveTo(42.519684f, top - 22f);
            out.lineTo(PDRectangle.A4.getWidth() - 42.519684f, top - 22f);
            out.stroke();
        }

        private String limpiarContexto(String t) {
            String z = safe(t);
            int sp = z.indexOf(' ');
            // Drops a leading token that starts with a digit, so "12.1 Resumen" becomes "Resumen".
            // A string without a space, or one beginning with a space, is returned unchanged.
            return sp > 0 && Character.isDigit(z.charAt(0)) ? z.substring(sp + 1) : z;
        }

        private static void cajaTextoEn(PDPageContentStream out, String texto, float x, float y, float w, float h, Color fondo, Color acento, Color colorTexto, float fs) throws IOException {
            out.setNonStrokingColor(fondo);
            out.addRect(x, y, w, h);
            out.fill();
            out.setNonStrokingColor(acento);
            out.addRect(x, y, 3.5f, h);
            out.fill();
            // Text starts 12 points in, past the 3.5-point accent bar, and wraps at w - 26. Lines
            // are 11.5 points apart, starting 16 points below the top of the box.
            List<String> ls = envolverEstatico(normalizarPdf(texto), PDType1Font.HELVETICA_BOLD, fs, w - 26f);
            float yy = y + h - 16f;
            for (String l : ls) {
                textoColor(out, l, PDType1Font.HELVETICA_BOLD, fs, x + 12f, yy, colorTexto);
                yy -= 11.5f;
            }
        }

        private static final class EntradaIndice {
            final String titulo;
            final int pagina;

            EntradaIndice(String t, int p) {
                titulo = t;
                pagina = p;
            }
        }

        /**
         * Unlike envolver, newlines are treated as ordinary whitespace, and empty input returns an
         * empty list instead of one blank line.
         */
        private static List<String> envolverEstatico(String texto, PDFont f, float s, float ancho) throws IOException {
            List<String> out = new ArrayList<>();
            String limpio = safe(texto);
            StringBuilder lin = new StringBuilder();
            for (String palabraOriginal : limpio.split("\\s+")) {
                List<String> partes = partirTokenAncho(palabraOriginal, f, s, ancho);
                for (String pal : partes) {
                    String cand = lin.length() == 0 ? pal : lin + " " + pal;
                    if (anchoTexto(f, s, cand) <= ancho) {
                        lin.setLength(0);
                        lin.append(cand);
                    } else {
                        if (lin.length() > 0) {
                            out.add(lin.toString());
                            lin.setLength(0);
                        }
                        lin.append(pal);
                    }
                }
            }
            if (lin.length() > 0) out.add(lin.toString());
            return out;
        }

        private static void textoColor(PDPageContentStream out, String t, PDFont f, float s, float x, float yy, Color color) throws IOException {
            out.beginText();
            out.setNonStrokingColor(color);
            out.setFont(f, s);
            out.newLineAtOffset(x, yy);
            // Normalizes again so callers may pass raw text.
            out.showText(normalizarPdf(t));
            out.endText();
        }

        /**
         * Besides mapping null to "", this also trims, so surrounding whitespace never reaches
         * measurement or drawing.
         */
        private static String safe(String s) { return s == null ? "" : s.trim(); }
        private static String vacioEstatico(String s, String r) { return s == null || s.trim().isEmpty() ? r : s.trim(); }

        static String normalizarPdf(String texto) {
            if (texto == null) return "";
            String t = texto
                    .replace("≥", ">=")
                    .replace("≤", "<=")
                    .replace("↔", "<->")
                    .replace("×", "x")
                    .replace('–', '-')
                    .replace('—', '-')
                    .replace('“', '"')
                    .replace('”', '"')
                    .replace('‘', '\'')
                    .replace('’', '\'')
                    .replace('→', '>')
                    .replace('°', 'o')
                    .replace('…', '.')
                    .replace('•', '-')
                    .replace('\t', ' ');
            // Round-tripping through ISO-8859-1 turns every character outside Latin-1 into '?', so
            // showText with the standard Type 1 Helvetica fonts never receives a character it
            // cannot encode. The replacements above run first so common typographic symbols keep a
            // readable ASCII form instead of becoming '?'.
            byte[] latin = t.getBytes(StandardCharsets.ISO_8859_1);
            return new String(latin, StandardCharsets.ISO_8859_1);
        }
    }
}
