package Servicios;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class GeneradorReporteAnaliticoPDFMaestro {
private static final Color AZUL_BELDELOR = new Color(20, 59, 94);
private static final Color AZUL_PORTADA = new Color(15, 46, 72);
private static final Color AMARILLO_BELDELOR = new Color(216, 169, 40);
private static final Color TEXTO = new Color(23, 33, 43);
private static final Color TEXTO_SUAVE = new Color(104, 122, 137);
private static final Color FONDO_SUAVE = new Color(247, 249, 251);
private final ServicioHashForense hash = new ServicioHashForense();
/**
 * Draws one 78 px row per entity, with a point for each event tied to exactly one subscriber. The
 * image is 185 + rows × 78 px tall, never under 350; 3 entities give 419.
 */
private byte[] graficoTimeline(ResultadoAnalisisBase r) throws IOException {
int filas = Math.max(1, r.getEntidades().size());
int alto = 185 + filas * 78;
BufferedImage img = lienzo(1100, Math.max(350, alto));
Graphics2D g = img.createGraphics();
preparar(g);
LocalDateTime min = r.getResumen().getPrimerEvento();
LocalDateTime max = r.getResumen().getUltimoEvento();
int x0 = 300;
int x1 = 1040;
int top = 100;
g.setColor(AZUL_BELDELOR);
g.setFont(new Font("SansSerif", Font.BOLD, 25));
g.drawString("Línea de tiempo comparada", 40, 44);
// With no span to scale against (a missing bound, or last not after first), only the title is
// drawn.
if (min == null || max == null || !max.isAfter(min)) {
g.dispose();
return png(img);
}
long total = Duration.between(min, max).getSeconds();
Map<Long, EntidadAnalitica> em = entidadesPorId(r);
Map<Long, List<LocalDateTime>> momentos = new LinkedHashMap<>();
for (Long id : em.keySet()) momentos.put(id, new ArrayList<>());
for (EventoAnalitico e : r.getEventos()) {
// Events linked to zero or to several subscribers are left out, since a point must sit on a single
// row.
if (e.getInicioTemporal() == null || e.getIdsAbonadosRelacionados().size() != 1) continue;
Long id = e.getIdsAbonadosRelacionados().iterator().next();
List<LocalDateTime> l = momentos.get(id);
// Subscribers missing from the entity map have no row, so their events are dropped.
if (l != null) l.add(e.getInicioTemporal());
}
Color[] paleta = {AZUL_BELDELOR, new Color(175, 94, 53), new Color(70, 125, 82), new Color(113, 135, 154)};
int idx = 0;
for (Map.Entry<Long, List<LocalDateTime>> entrada : momentos.entrySet()) {
int yy = top + idx * 78;
EntidadAnalitica ent = em.get(entrada.getKey());
g.setFont(new Font("SansSerif", Font.BOLD, 14));
g.setColor(AZUL_BELDELOR);
List<String> etiqueta = lineasNodo(ent.getEtiquetaVisible(), 2, 245, g.getFontMetrics());
// Centres the one- or two-line label on the row. Lines are 18 px apart, so two lines start 9 px
// higher.
int ly = yy - ((etiqueta.size() - 1) * 9) + 5;
for (String l : etiqueta) {
g.drawString(l, 28, ly);
ly += 18;
}
g.setColor(new Color(238, 242, 245));
g.fillRoundRect(x0, yy - 11, x1 - x0, 22, 10, 10);
g.setColor(paleta[idx % paleta.length]);
for (LocalDateTime m : entrada.getValue()) {
long ss = Duration.between(min, m).getSeconds();
// Maps the offset linearly onto 300..1040. Over one hour, an event at 1800 s lands at x = 300 +
// round(0.5 × 740) = 670. The max(1, …) covers spans under one second, where getSeconds is 0.
int x = x0 + (int) Math.round(((double) ss / Math.max(1, total)) * (x1 - x0));
g.fillRoundRect(x - 3, yy - 9, 6, 18, 5, 5);
}
idx++;
}
g.setFont(new Font("SansSerif", Font.PLAIN, 13));
g.setColor(TEXTO_SUAVE);
g.drawString(fecha(min), x0, top + filas * 78 + 20);
String t = fecha(max);
g.drawString(t, x1 - g.getFontMetrics().stringWidth(t), top + filas * 78 + 20);
g.dispose();
return png(img);
}

/**
 * Always returns at least one line, and at most maxLineas. A single word wider than the box is cut
 * and given "...". Once the limit is reached, the remaining words are not drawn.
 */
private static List<String> lineasNodo(String texto, int maxLineas, int ancho, FontMetrics fm) {
List<String> out = new ArrayList<>();
String limpio = texto == null ? "" : texto.trim();
if (limpio.isEmpty()) {
out.add("");
return out;
}
StringBuilder actual = new StringBuilder();
for (String palabra : limpio.split("\\s+")) {
String cand = actual.length() == 0 ? palabra : actual + " " + palabra;
if (fm.stringWidth(cand) <= ancho) {
actual.setLength(0);
actual.append(cand);
continue;
}
if (actual.length() > 0) {
out.add(actual.toString());
actual.setLength(0);
}
actual.append(ajustarAnchoGrafico(palabra, fm, ancho));
if (out.size() >= maxLineas - 1) break;
}
if (actual.length() > 0 && out.size() < maxLineas) out.add(actual.toString());
if (out.size() > maxLineas) out = new ArrayList<>(out.subList(0, maxLineas));
if (!out.isEmpty() && fm.stringWidth(out.get(out.size() - 1)) > ancho) {
out.set(out.size() - 1, ajustarAnchoGrafico(out.get(out.size() - 1), fm, ancho));
}
return out;
}

/**
 * Drops one character at a time until the text plus "..." fits. It keeps at least one character,
 * so a very narrow width can still overflow.
 */
private static String ajustarAnchoGrafico(String texto, FontMetrics fm, int ancho) {
String t = texto == null ? "" : texto.trim();
if (fm.stringWidth(t) <= ancho) return t;
String suf = "...";
while (t.length() > 1 && fm.stringWidth(t + suf) > ancho) t = t.substring(0, t.length() - 1);
return t + suf;
}
private byte[] barras(Map<String, Integer> datos, String titulo, int ancho, int alto) throws IOException {
BufferedImage img = lienzo(ancho, alto);
Graphics2D g = img.createGraphics();
preparar(g);
int x0 = 72;
int y0 = alto - 70;
int w = ancho - 122;
int h = alto - 150;
ejes(g, x0, y0, w, h, titulo);
// Starts at 1 so empty or all-zero data never divides by zero. Null values count as 0.
int max = 1;
for (Integer v : datos.values()) max = Math.max(max, v == null ? 0 : v);
int n = Math.max(1, datos.size());
double espacio = (double) w / n;
int i = 0;
g.setFont(new Font("SansSerif", Font.PLAIN, 14));
for (Map.Entry<String, Integer> e : datos.entrySet()) {
int v = e.getValue() == null ? 0 : e.getValue();
int bh = (int) Math.round(((double) v / max) * h);
// Each bar fills 62% of its slot, never under 8 px. With w = 778 and 4 entries, the slot is 194.5,
// the bar 120, and the first x is 72 + round(37.25) = 109.
int bw = (int) Math.max(8, espacio * .62);
int x = x0 + (int) Math.round(i * espacio + (espacio - bw) / 2);
int y = y0 - bh;
// Every bar that ties for the largest value is highlighted.
g.setColor(v == max && max > 0 ? AMARILLO_BELDELOR : AZUL_BELDELOR);
g.fillRoundRect(x, y, bw, bh, 8, 8);
g.setColor(TEXTO);
String val = String.valueOf(v);
// Keeps the value label at y ≥ 20 so a full-height bar does not push it off the image.
centrar(g, val, x + bw / 2, Math.max(20, y - 7));
g.setColor(TEXTO_SUAVE);
String lab = abreviar(e.getKey(), 9);
centrar(g, lab, x + bw / 2, y0 + 23);
i++;
}
g.dispose();
return png(img);
}
private BufferedImage lienzo(int w, int h) {
BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
Graphics2D g = img.createGraphics();
g.setColor(Color.WHITE);
g.fillRect(0, 0, w, h);
g.setColor(FONDO_SUAVE);
g.fillRoundRect(18, 18, w - 36, h - 36, 18, 18);
g.dispose();
return img;
}
private static void preparar(Graphics2D g) {
g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
}
private void ejes(Graphics2D g, int x0, int y0, int w, int h, String titulo) {
g.setColor(new Color(210, 220, 227));
g.setStroke(new BasicStroke(1.2f));
g.drawLine(x0, y0, x0 + w, y0);
g.drawLine(x0, y0, x0, y0 - h);
g.setFont(new Font("SansSerif", Font.BOLD, 24));
g.setColor(AZUL_BELDELOR);
g.drawString(titulo, x0, 42);
}
private void centrar(Graphics2D g, String s, int x, int y) {
FontMetrics fm = g.getFontMetrics();
g.drawString(s, x - fm.stringWidth(s) / 2, y);
}
/**
 * Keeps n − 1 characters plus "…", so a cut result is exactly n characters long.
 */
private String abreviar(String s, int n) {
String t = vacio(s, "");
return t.length() <= n ? t : t.substring(0, Math.max(1, n - 1)) + "…";
}
private static byte[] png(BufferedImage img) throws IOException {
ByteArrayOutputStream out = new ByteArrayOutputStream();
ImageIO.write(img, "png", out);
return out.toByteArray();
}
/**
 * Bytes are returned only when the file's SHA-256 matches the recorded one, compared
 * case-insensitively. Every other outcome, including any exception, gives an empty array and a
 * descriptive state.
 */
private IntegridadFigura verificarFigura(EvidenciaCartograficaAnalitica e) {
try {
Path archivo = Path.of(e.getArchivo());
if (!Files.isRegularFile(archivo)) return new IntegridadFigura("ARCHIVO NO DISPONIBLE", new byte[0]);
String actual = hash.calcularSha256Archivo(archivo.toFile());
if (!actual.equalsIgnoreCase(e.getSha256())) return new IntegridadFigura("NO COINCIDE CON SHA-256 REGISTRADO", new byte[0]);
return new IntegridadFigura("SHA-256 COINCIDENTE", Files.readAllBytes(archivo));
} catch (Exception ex) {
return new IntegridadFigura("NO VERIFICABLE: " + vacio(ex.getMessage(), ex.getClass().getSimpleName()), new byte[0]);
}
}
private static final class IntegridadFigura {
final String estado;
final byte[] bytes;
/**
 * A null content becomes an empty array, so bytes is never null.
 */
IntegridadFigura(String estado, byte[] contenido) {
this.estado = estado;
this.bytes = contenido == null ? new byte[0] : contenido;
}
}
/**
 * Returns the input unchanged if it is null, empty, undecodable or fails to render. Otherwise it
 * builds a transparent square with margin max(8, side/16). A 320×200 logo gives margin 20 and side
 * 360, and the image is stretched into a 320 px circle.
 */
private static byte[] prepararLogoPortada(byte[] logo) {
if (logo == null || logo.length == 0) return logo;
try {
BufferedImage src = ImageIO.read(new ByteArrayInputStream(logo));
if (src == null) return logo;

int ladoBase = Math.max(src.getWidth(), src.getHeight());
int margen = Math.max(8, ladoBase / 16);
int lado = ladoBase + margen * 2;
BufferedImage out = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
Graphics2D g = out.createGraphics();
preparar(g);
Ellipse2D.Float clip = new Ellipse2D.Float(margen, margen, lado - margen * 2f, lado - margen * 2f);
g.setClip(clip);
g.drawImage(src, margen, margen, lado - margen * 2, lado - margen * 2, null);
g.setClip(null);
g.setColor(Color.BLACK);
g.setStroke(new BasicStroke(Math.max(3.5f, lado / 52f)));
// Inset by 1.5 so the ring stays inside the clipped circle.
g.draw(new Ellipse2D.Float(margen + 1.5f, margen + 1.5f, lado - margen * 2f - 3f, lado - margen * 2f - 3f));
g.dispose();
return png(out);
} catch (Exception ex) {
return logo;
}
}

byte[] cargarLogo() {
// Classpath first, then the working directory. Each tries the accented folder name before the
// unaccented one. Failures move on to the next candidate, and an empty array means no logo was
// found.
for (String recurso : Arrays.asList("/Im" + "\u00e1" + "genes/LOGO.png", "/Imagenes/LOGO.png")) {
try (InputStream in = GeneradorReporteAnaliticoPDFMaestro.class.getResourceAsStream(recurso)) {
if (in == null) continue;
return leerTodo(in);
} catch (Exception ignorar) {}
}
for (String ruta : new String[]{"Im" + "\u00e1" + "genes/LOGO.png", "Imagenes/LOGO.png"}) {
try {
Path archivo = Path.of(ruta);
if (!Files.isRegularFile(archivo)) continue;
return Files.readAllBytes(archivo);
} catch (Exception ignorar) {}
}
return new byte[0];
}
private byte[] leerTodo(InputStream in) throws IOException {
ByteArrayOutputStream out = new ByteArrayOutputStream();
byte[] buffer = new byte[8192];
int leidos;
while ((leidos = in.read(buffer)) >= 0) if (leidos > 0) out.write(buffer, 0, leidos);
return out.toByteArray();
}
/**
 * Must run after every page exists, because the total is read once. The cover gets no footer but
 * still counts as page 1.
 */
void escribirPiesFinales(PDDocument doc, String uuid) throws IOException {
int total = doc.getNumberOfPages();
int numero = 1;
for (PDPage page : doc.getPages()) {
if (numero == 1) {
numero++;
continue;
}
// Appends with a reset graphics context, so state left by the page's own content does not alter
// the footer.
try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
float y = 24f;
cs.setStrokingColor(new Color(200, 210, 219));
cs.setLineWidth(.45f);
float anchoPagina = page.getMediaBox() == null ? PDRectangle.A4.getWidth() : page.getMediaBox().getWidth();
cs.moveTo(42.5f, y + 9f);
cs.lineTo(anchoPagina - 42.5f, y + 9f);
cs.stroke();
String izq = "BELDELOR - Reporte Analítico | " + abreviarEstatico(uuid, 18);
String der = "Página " + numero + " de " + total;
cs.beginText();
cs.setNonStrokingColor(TEXTO_SUAVE);
cs.setFont(PDType1Font.HELVETICA, 6.7f);
cs.newLineAtOffset(42.5f, y);
cs.showText(EscritorPDF.normalizarPdf(izq));
cs.endText();
// Font widths are in 1/1000 em, so dividing by 1000 and multiplying by the size gives points for
// right alignment.
float aw = PDType1Font.HELVETICA.getStringWidth(EscritorPDF.normalizarPdf(der)) / 1000f * 6.7f;
cs.beginText();
cs.setNonStrokingColor(TEXTO_SUAVE);
cs.setFont(PDType1Font.HELVETICA, 6.7f);
cs.newLineAtOffset(anchoPagina - 42.5f - aw, y);
cs.showText(EscritorPDF.normalizarPdf(der));
cs.endText();
}
numero++;
}
}
/**
 * Hard cut with no ellipsis marker.
 */
private static String abreviarEstatico(String s, int n) {
String t = s == null ? "" : s;
return t.length() <= n ? t : t.substring(0, n);
}

static final class EscritorPDF {
private static final class EntradaIndice { final String titulo; final int pagina; EntradaIndice(String t, int p){ titulo=t; pagina=p; } }
/**
 * One centimetre in points (72 / 2.54). The margins are 1.5 cm, the bottom 1.55 cm, and the
 * content starts 2.25 cm below the top edge.
 */
private static final float CM = 28.346457f;
private static final float ML = 42.519684f;
private static final float MR = 42.519684f;
private static final float MB = 43.937008f;
private static final float TOP_CONTENIDO = PDRectangle.A4.getHeight() - 63.779526f;
private static final float GAP = 8f;
private final PDDocument doc;
private final String uuidReporte;
private final float anchoUtil = PDRectangle.A4.getWidth() - ML - MR;
private final List<EntradaIndice> indice = new ArrayList<>();
private PDPage page;
private PDPageContentStream cs;
private PDPage paginaIndice;
private float y;
private int numeroPagina;
private String contexto = "REPORTE ANALÍTICO";
EscritorPDF(PDDocument doc, String uuid) throws IOException {
this.doc = doc;
this.uuidReporte = uuid;
// The first page has no header because it becomes the cover.
nuevaPagina(false);
}
void portadaModerna(byte[] logo, String titulo, String subtitulo, String causa, String periodo, String entidades,
String eventos, String idAnalisis, String fechaGeneracion, String version, String uuid) throws IOException {
cs.setNonStrokingColor(AZUL_PORTADA);
cs.addRect(0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
cs.fill();
float logoTam = 165f;
float logoX = (PDRectangle.A4.getWidth() - logoTam) / 2f;
float logoY = PDRectangle.A4.getHeight() - 225f;
byte[] logoPortada = GeneradorReporteAnaliticoPDFMaestro.prepararLogoPortada(logo);
if (logoPortada != null && logoPortada.length > 0) {
try {
PDImageXObject im = PDImageXObject.createFromByteArray(doc, logoPortada, "LOGO_PORTADA");
cs.drawImage(im, logoX, logoY, logoTam, logoTam);
} catch (Exception ignorar) {}
}
String sistema = "Sistema de Mapeo de Celdas";
float sistemaFs = 34f;
float sistemaW = PDType1Font.HELVETICA_BOLD.getStringWidth(normalizarPdf(sistema)) / 1000f * sistemaFs;
textoColor(cs, sistema, PDType1Font.HELVETICA_BOLD, sistemaFs, (PDRectangle.A4.getWidth() - sistemaW) / 2f, logoY - 30f, new Color(225, 230, 239));
float ty = PDRectangle.A4.getHeight() - 435f;
textoColor(cs, "REPORTE", PDType1Font.HELVETICA_BOLD, 28f, ML, ty, Color.WHITE);
textoColor(cs, "ANALÍTICO", PDType1Font.HELVETICA_BOLD, 28f, ML, ty - 34f, new Color(255, 210, 103));
float subtituloY;
float my;
// A non-empty cause adds a line and moves the subtitle and metadata block down.
String variante = safe(causa);
if (!variante.isEmpty()) {
textoColor(cs, variante.toUpperCase(Locale.ROOT), PDType1Font.HELVETICA_BOLD, 11.2f, ML, ty - 58f, new Color(255, 210, 103));
subtituloY = ty - 80f;
my = ty - 98f;
} else {
subtituloY = ty - 65f;
my = ty - 80f;
}
textoColor(cs, subtitulo, PDType1Font.HELVETICA_BOLD, 10.5f, ML, subtituloY, new Color(217, 230, 239));
String[][] meta = {{"Período analizado", vacioEstatico(periodo, "-")}, {"Entidades analizadas", vacioEstatico(entidades, "0")},
{"Eventos analizados", vacioEstatico(eventos, "0")}, {"ID de análisis", vacioEstatico(idAnalisis, "-")},
{"Fecha de generación", vacioEstatico(fechaGeneracion, "-")}, {"Versión BELDELOR", vacioEstatico(version, "-")}};
for (String[] m : meta) {
textoColor(cs, m[0] + ":", PDType1Font.HELVETICA_BOLD, 8.1f, ML, my, new Color(185, 202, 215));
textoColor(cs, m[1], PDType1Font.HELVETICA, 8.4f, 146.51968f, my, Color.WHITE);
my -= 18f;
}
float boxY = 94f;
float boxH = 76f;
cs.setNonStrokingColor(new Color(25, 67, 96));
cs.addRect(ML, boxY, anchoUtil, boxH);
cs.fill();
cs.setStrokingColor(new Color(76, 112, 138));
cs.addRect(ML, boxY, anchoUtil, boxH);
cs.stroke();
textoColor(cs, "LECTURA DEL DOCUMENTO", PDType1Font.HELVETICA_BOLD, 9.5f, ML + 13f, boxY + boxH - 19f, new Color(255, 210, 103));
String nota = "Este reporte presenta resultados descriptivos, relaciones, patrones temporales y capturas cartográficas con trazabilidad. Las inferencias deben interpretarse conforme a la metodología y limitaciones consignadas en el propio documento.";
List<String> lineas = envolver(normalizarPdf(nota), PDType1Font.HELVETICA, 9.2f, anchoUtil - 26f);
float ny = boxY + boxH - 39f;
for (String l : lineas) {
textoColor(cs, l, PDType1Font.HELVETICA, 9.2f, ML + 13f, ny, new Color(230, 238, 244));
ny -= 13f;
}
textoColor(cs, "BELDELOR - Reporte Analítico", PDType1Font.HELVETICA, 6.7f, ML, 28f, new Color(185, 202, 215));
String der = "UUID " + GeneradorReporteAnaliticoPDFMaestro.abreviarEstatico(uuid, 18);
float dw = PDType1Font.HELVETICA.getStringWidth(normalizarPdf(der)) / 1000f * 6.7f;
textoColor(cs, der, PDType1Font.HELVETICA, 6.7f, PDRectangle.A4.getWidth() - MR - dw, 28f, new Color(185, 202, 215));
// Leaves the cursor at the bottom of the cover page.
y = 0f;
}
void nuevaPagina() throws IOException { nuevaPagina(true); }
private void nuevaPagina(boolean encabezado) throws IOException {
// The previous page's stream is closed before the next one is opened.
cerrarStream();
page = new PDPage(PDRectangle.A4);
doc.addPage(page);
cs = new PDPageContentStream(doc, page);
numeroPagina++;
y = TOP_CONTENIDO;
if (encabezado) dibujarEncabezado();
}
void saltoPagina() throws IOException { nuevaPagina(true); }
/**
 * Adds a blank page with no open stream and counts it in the numbering. page and cs are null until
 * nuevaPagina runs.
 */
void reservarPaginaIndice() throws IOException {
cerrarStream();
paginaIndice = new PDPage(PDRectangle.A4);
doc.addPage(paginaIndice);
numeroPagina++;
page = null;
cs = null;
y = 0f;
}
}
}
