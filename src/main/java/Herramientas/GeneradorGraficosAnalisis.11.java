package Herramientas;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.ResultadoTemporalAnalitico;
import Modelo.Analisis.TipoEventoAnalisis;
import Servicios.NormalizadorNumeroAbonado;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static drawing helpers for the analysis charts. Each method sets the colour and font it uses and
 * leaves them changed on the Graphics2D, so callers must not rely on earlier state.
 */
public final class GeneradorGraficosAnalisis {

    private static final Color PANEL = Color.WHITE;
    private static final Color TEXTO = new Color(35, 35, 35);
    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);
    private static final Color REJILLA = new Color(224, 228, 232);
    private static final Color AZUL_OSCURO = new Color(10, 77, 125);
    private static final Color AZUL = new Color(35, 112, 184);

    private static final Color TURQUESA = new Color(48, 151, 143);
    private static final Color VERDE = new Color(50, 145, 102);
    
    private static final Font FUENTE_SUBTITULO = new Font("Arial", Font.BOLD, 12);
    
    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

    /**
     * Draws the running total per day, scaled against the grand total so the last point always
     * reaches the top. Null and negative counts add nothing. For daily counts 2, 3 and 5, the
     * points sit at 2/10, 5/10 and 10/10 of the height.
     */
    private static void dibujarLineaAcumulada(Graphics2D g, ResultadoTemporalAnalitico temporal, int x, int y, int w, int h) {
        List<Map.Entry<LocalDate, Integer>> datos = new ArrayList<>(temporal.getEventosPorDia().entrySet());
        if (datos.isEmpty()) { dibujarSinDatos(g, x, y, w, h); return; }
        int izquierda = 48;
        int abajo = 28;
        int arriba = 10;
        int derecha = 10;
        int gx = x + izquierda, gy = y + arriba, gw = Math.max(20, w - izquierda - derecha), gh = Math.max(20, h - arriba - abajo);
        long total = 0L;
        for (Map.Entry<LocalDate, Integer> e : datos) { total += Math.max(0, e.getValue() == null ? 0 : e.getValue()); }
        // The scale is at least 1, so an all-zero series draws a flat line instead of dividing by
        // zero. It is capped to the int range because dibujarEjes takes an int.
        int max = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, total));
        dibujarEjes(g, gx, gy, gw, gh, max);
        g.setColor(TURQUESA);
        // This stroke is not restored on return, so later lines drawn on the same Graphics2D stay
        // 2.4 px wide.
        g.setStroke(new BasicStroke(2.4f));
        long acumulado = 0L;
        int anteriorX = -1, anteriorY = -1;
        for (int i = 0; i < datos.size(); i++) {
            acumulado += Math.max(0, datos.get(i).getValue() == null ? 0 : datos.get(i).getValue());
            // A single day has no span to spread over, so its point is placed in the middle of the
            // plot.
            double t = datos.size() == 1 ? 0.5 : (double) i / (double) (datos.size() - 1);
            int px = gx + (int) Math.round(t * gw);
            // acumulado * gh is computed in long, so large totals do not wrap before the division.
            int py = gy + gh - (int) Math.round((double) (acumulado * gh) / (double) max);
            if (anteriorX >= 0) { g.drawLine(anteriorX, anteriorY, px, py); }
            g.fillOval(px - 2, py - 2, 5, 5);
            anteriorX = px; anteriorY = py;
        }
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO_SECUNDARIO);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM");
        g.drawString(datos.get(0).getKey().format(f), gx, gy + gh + 18);
        String ultima = datos.get(datos.size() - 1).getKey().format(f);
        int sw = g.getFontMetrics().stringWidth(ultima);
        g.drawString(ultima, gx + gw - sw, gy + gh + 18);
        String totalTexto = "Total acumulado: " + total;
        int tw = g.getFontMetrics().stringWidth(totalTexto);
        // Keeps the total's label from starting left of the plot when it is wider than the plot.
        g.drawString(totalTexto, Math.max(gx, gx + gw - tw), gy + 12);
    }

    /**
     * Always lays out 24 hourly slots. Missing hours draw as 0, entries past index 23 are ignored,
     * and negatives count as 0.
     */
    private static void dibujarBarrasHora(Graphics2D g, int[] valores, int x, int y, int w, int h) {
        if (valores == null || valores.length == 0) { dibujarSinDatos(g, x, y, w, h); return; }
        int izquierda = 38;
        int abajo = 28;
        int arriba = 8;
        int gx = x + izquierda, gy = y + arriba, gw = Math.max(24, w - izquierda - 8), gh = Math.max(30, h - arriba - abajo);
        int max = 1;
        for (int i = 0; i < Math.min(24, valores.length); i++) { max = Math.max(max, Math.max(0, valores[i])); }
        dibujarEjes(g, gx, gy, gw, gh, max);
        // The slot width is fractional. Floor on x and ceil minus 2 on width leave a gap of about
        // 1 px between bars, and each bar is at least 2 px wide.
        double anchoBarra = gw / 24.0;
        for (int hora = 0; hora < 24; hora++) {
            int valor = hora < valores.length ? Math.max(0, valores[hora]) : 0;
            int bh = (int) Math.round((double) (valor * gh) / (double) max);
            int bx = gx + (int) Math.floor(hora * anchoBarra) + 1;
            int bw = Math.max(2, (int) Math.ceil(anchoBarra) - 2);
            g.setColor(AZUL);
            g.fillRect(bx, gy + gh - bh, bw, bh);
        }
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO_SECUNDARIO);
        // Labels every third hour, from 00 to 21.
        for (int hora = 0; hora <= 21; hora += 3) {
            int px = gx + (int) Math.round(hora * anchoBarra);
            g.drawString(String.format(Locale.ROOT, "%02d", hora), px - 5, gy + gh + 17);
        }
    }

    /**
     * Rows run Monday to Sunday. Missing or negative days show 0. Each row is at least 18 px tall,
     * even if seven rows then exceed h.
     */
    private static void dibujarBarrasDias(Graphics2D g, int[] valores, int x, int y, int w, int h) {
        String[] nombres = {"Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom"};
        int max = 1;
        for (int i = 0; i < 7; i++) { max = Math.max(max, i < valores.length ? Math.max(0, valores[i]) : 0); }
        int etiqueta = 36;
        int fila = Math.max(18, (h - 8) / 7);
        g.setFont(FUENTE_CHICA);
        for (int i = 0; i < 7; i++) {
            int yy = y + 5 + i * fila;
            int valor = i < valores.length ? Math.max(0, valores[i]) : 0;
            // At the maximum value the bar stays 5 px shorter than the grey track drawn below.
            int barra = (int) Math.round((double) ((w - etiqueta - 35) * valor) / (double) max);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString(nombres[i], x, yy + 12);
            g.setColor(REJILLA);
            g.fillRoundRect(x + etiqueta, yy, w - etiqueta - 30, 12, 6, 6);
            g.setColor(VERDE);
            // Any positive value gets at least 1 px, so it stays visible next to the largest day.
            g.fillRoundRect(x + etiqueta, yy, Math.max(valor > 0 ? 1 : 0, barra), 12, 6, 6);
            g.setColor(TEXTO);
            g.drawString(String.valueOf(valor), x + etiqueta + Math.max(5, barra + 4), yy + 11);
        }
    }

    /**
     * Shows the 7 largest values in descending order. After sorting, the first row holds the
     * scale. Every shown row, even one with value 0, gets a bar of at least 1 px.
     */
    private static void dibujarRankingSimple(Graphics2D g, Map<String, Long> valores, int x, int y, int w, int h, Color color) {
        if (valores == null || valores.isEmpty()) { dibujarSinDatos(g, x, y, w, h); return; }
        List<Map.Entry<String, Long>> lista = new ArrayList<>(valores.entrySet());
        lista.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        int filas = Math.min(7, lista.size());
        long max = 1;
        for (int i = 0; i < filas; i++) { max = Math.max(max, lista.get(i).getValue()); }
        int filaH = Math.max(23, h / Math.max(1, filas));
        int etiquetaW = Math.min(180, Math.max(110, w / 3));
        g.setFont(FUENTE_CHICA);
        for (int i = 0; i < filas; i++) {
            Map.Entry<String, Long> e = lista.get(i);
            int yy = y + i * filaH;
            g.setColor(TEXTO);
            g.drawString(abreviar(e.getKey(), 22), x, yy + 12);
            int bx = x + etiquetaW;
            int disponible = Math.max(50, w - etiquetaW - 48);
            int barra = (int) Math.round((double) (disponible * e.getValue()) / (double) max);
            g.setColor(REJILLA);
            g.fillRoundRect(bx, yy + 2, disponible, 10, 5, 5);
            g.setColor(color);
            g.fillRoundRect(bx, yy + 2, Math.max(1, barra), 10, 5, 5);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString(String.valueOf(e.getValue()), bx + disponible + 5, yy + 12);
        }
    }

    /**
     * Same as dibujarRankingSimple, but with a row limit from the caller, where values below 1 are
     * treated as 1. Rows that would pass the bottom edge are dropped.
     */
    private static void dibujarRankingSimpleLimitado(Graphics2D g, Map<String, Long> valores, int x, int y, int w, int h, Color color, int maxFilas) {
        if (valores == null || valores.isEmpty()) { dibujarSinDatos(g, x, y, w, h); return; }
        List<Map.Entry<String, Long>> lista = new ArrayList<>(valores.entrySet());
        lista.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        int filas = Math.min(Math.max(1, maxFilas), lista.size());
        long max = 1;
        for (int i = 0; i < filas; i++) { max = Math.max(max, lista.get(i).getValue()); }
        int filaH = Math.max(17, h / Math.max(1, filas));
        int etiquetaW = Math.min(155, Math.max(95, w / 3));
        g.setFont(FUENTE_CHICA);
        for (int i = 0; i < filas; i++) {
            Map.Entry<String, Long> e = lista.get(i);
            int yy = y + i * filaH;
            // filaH has a floor of 17 px, so a short panel can fit fewer rows than filas. This
            // stops before drawing outside it.
            if (yy + 14 > y + h) break;
            g.setColor(TEXTO);
            g.drawString(abreviar(e.getKey(), 18), x, yy + 12);
            int bx = x + etiquetaW;
            int disponible = Math.max(45, w - etiquetaW - 42);
            int barra = (int) Math.round((double) (disponible * e.getValue()) / (double) max);
            g.setColor(REJILLA);
            g.fillRoundRect(bx, yy + 2, disponible, 10, 5, 5);
            g.setColor(color);
            g.fillRoundRect(bx, yy + 2, Math.max(1, barra), 10, 5, 5);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString(String.valueOf(e.getValue()), bx + disponible + 5, yy + 12);
        }
    }

    /**
     * A null timestamp is shown as a dash.
     */
    private static String fechaHora(LocalDateTime v) { return v == null ? "—" : v.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")); }

    /**
     * horas and diasSemana have the sizes the hour and weekday charts lay out, 24 and 7.
     */
    private static final class PerfilVisual {
        String entidad = "";
        long registros, llamadas, sms, gprs, otros, general, otras, relaciones, coincidenciasTemporales, coincidenciasEspaciales, viajes, hallazgos;
        long salientes, entrantes, sinDireccion, cambiosCelda;
        int diasActivos, celdas, localidades, provincias, imei, imsi, ip;
        int[] horas = new int[24];
        int[] diasSemana = new int[7];
        LocalDateTime primera, ultima;
        final LinkedHashMap<String, Long> relacionesTop = new LinkedHashMap<>();
        final LinkedHashMap<String, Long> celdasTop = new LinkedHashMap<>();

        /**
         * Null or blank names are pooled under "Sin identificar". Names are trimmed, so ones that
         * differ only by outer spaces add together. Negative counts add 0.
         */
        void agregarRelacion(String entidad, long registros) {
            String e = entidad == null || entidad.trim().isEmpty() ? "Sin identificar" : entidad.trim();
            relacionesTop.put(e, relacionesTop.getOrDefault(e, 0L) + Math.max(0L, registros));
        }
    }

    private static final class PerfilComparativo {
        final String entidad;
        final long registros, llamadas, sms, gprs, celdas, relaciones, viajes;
        PerfilComparativo(String entidad, long registros, long llamadas, long sms, long gprs, long celdas, long relaciones, long viajes) {
            // A null name is stored as an empty string.
            this.entidad = entidad == null ? "" : entidad;
            this.registros = registros; this.llamadas = llamadas; this.sms = sms; this.gprs = gprs;
            this.celdas = celdas; this.relaciones = relaciones; this.viajes = viajes;
        }
    }

    /**
     * Counts calls and SMS by direction against the numbers belonging to the analysed entities. It
     * returns {salientes, entrantes, internas, indeterminadas} in that order, and four zeros when
     * there are no events.
     */
    private static long[] calcularDireccionComunicaciones(ResultadoAnalisisBase resultado) {
        long salientes = 0L, entrantes = 0L, internas = 0L, indeterminadas = 0L;
        if (resultado == null || resultado.getEventos() == null) return new long[] {0, 0, 0, 0};
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
        Set<String> propios = new LinkedHashSet<>();
        for (EntidadAnalitica entidad : resultado.getEntidades()) {
            if (entidad == null) continue;
            for (String clave : entidad.getClavesNumericas()) {
                // Keys are trimmed and upper-cased with Locale.ROOT so they match the normalised
                // event numbers below.
                if (clave != null && !clave.trim().isEmpty()) propios.add(clave.trim().toUpperCase(Locale.ROOT));
            }
            String principal = normalizador.normalizar(entidad.getNumeroPrincipal());
            if (!principal.isEmpty()) propios.add(principal.toUpperCase(Locale.ROOT));
        }
        for (EventoAnalitico a : resultado.getEventos()) {
            if (a == null || a.getEvento() == null) continue;
            if (a.getTipoAnalitico() != TipoEventoAnalisis.LLAMADA && a.getTipoAnalitico() != TipoEventoAnalisis.SMS) continue;
            String ko = normalizador.normalizar(a.getEvento().getOrigen()).toUpperCase(Locale.ROOT);
            String kd = normalizador.normalizar(a.getEvento().getDestino()).toUpperCase(Locale.ROOT);
            boolean oPropio = !ko.isEmpty() && propios.contains(ko);
            boolean dPropio = !kd.isEmpty() && propios.contains(kd);
            // When both ends are own numbers the event is internal, and it is not counted as
            // outgoing or incoming.
            if (oPropio && dPropio) internas++;
            else if (oPropio) salientes++;
            else if (dPropio) entrantes++;
            else indeterminadas++;
        }
        return new long[] {salientes, entrantes, internas, indeterminadas};
    }

    /**
     * Zero and negative slices are skipped in the ring but still listed in the legend as 0.
     * Colours cycle when there are fewer colours than values.
     */
    private static void dibujarDona(Graphics2D g, int x, int y, int w, int h, long[] valores, String[] etiquetas, Color[] colores) {
        if (valores == null || etiquetas == null || colores == null) { dibujarSinDatos(g, x, y, w, h); return; }
        long total = 0L;
        for (long v : valores) total += Math.max(0L, v);
        if (total <= 0L) { dibujarSinDatos(g, x, y, w, h); return; }
        // The diameter is the smallest of w/2, h-12 and 170, with a floor of 84. For w=300 and
        // h=150 it is 138, which takes the 14 pt centre font.
        int diametro = Math.max(84, Math.min(Math.min(w / 2, h - 12), 170));
        int dx = x + 8;
        int dy = y + Math.max(0, (h - diametro) / 2);
        // Starts at 12 o'clock. Negative arc angles run clockwise.
        double inicio = 90.0;
        for (int i = 0; i < valores.length; i++) {
            long valor = Math.max(0L, valores[i]);
            if (valor == 0L) continue;
            double angulo = -360.0 * valor / total;
            g.setColor(colores[i % colores.length]);
            // Only this drawn angle is rounded. inicio keeps the exact sum, so rounding errors do
            // not add up across slices.
            g.fillArc(dx, dy, diametro, diametro, (int) Math.round(inicio), (int) Math.round(angulo));
            inicio += angulo;
        }
        // Painting the centre in the panel colour turns the pie into a ring that holds the total.
        int hueco = (int) Math.round(diametro * 0.56);
        int hx = dx + (diametro - hueco) / 2, hy = dy + (diametro - hueco) / 2;
        g.setColor(PANEL);
        g.fillOval(hx, hy, hueco, hueco);
        g.setColor(AZUL_OSCURO);
        g.setFont(new Font("Arial", Font.BOLD, diametro >= 140 ? 17 : 14));
        String centro = String.valueOf(total);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(centro, dx + (diametro - fm.stringWidth(centro)) / 2, dy + diametro / 2 + fm.getAscent() / 3);
        int lx = dx + diametro + 16, ly = y + 18;
        int disponible = Math.max(70, x + w - lx - 4);
        g.setFont(FUENTE_CHICA);
        // Legend rows are 32 px apart and stop once they would pass the bottom of the area.
        // Example: 3 of 12 reads "(25.0%)".
        for (int i = 0; i < valores.length && i < etiquetas.length && ly <= y + h - 8; i++, ly += 32) {
            g.setColor(colores[i % colores.length]);
            g.fillRoundRect(lx, ly - 9, 10, 10, 3, 3);
            g.setColor(TEXTO);
            long valor = Math.max(0L, valores[i]);
            double p = total == 0 ? 0 : valor * 100.0 / total;
            String texto = etiquetas[i] + " · " + valor + " (" + String.format(Locale.ROOT, "%.1f%%", p) + ")";
            dibujarTextoMultilinea(g, texto, lx + 16, ly, disponible - 16, 2, FUENTE_CHICA, TEXTO);
        }
    }

    /**
     * Shows the 6 contacts with the most events. Null entries sort as 0 and are skipped when
     * drawing, but they still use up a row.
     */
    private static void dibujarRankingContactos(Graphics2D g, List<ResultadoContactoAnalitico> contactos, int x, int y, int w, int h) {
        if (contactos == null || contactos.isEmpty()) { dibujarSinDatos(g, x, y, w, h); return; }
        List<ResultadoContactoAnalitico> datos = new ArrayList<>(contactos);
        Collections.sort(datos, new Comparator<ResultadoContactoAnalitico>() {
            @Override public int compare(ResultadoContactoAnalitico a, ResultadoContactoAnalitico b) {
                return Integer.compare(b == null ? 0 : b.getEventos(), a == null ? 0 : a.getEventos());
            }
        });
        int filas = Math.min(6, datos.size());
        int max = 1;
        for (int i = 0; i < filas; i++) { if (datos.get(i) != null) max = Math.max(max, datos.get(i).getEventos()); }
        int filaH = Math.max(22, h / Math.max(1, filas));
        int etiquetaW = Math.min(185, Math.max(115, w / 3));
        g.setFont(FUENTE_CHICA);
        for (int i = 0; i < filas; i++) {
            ResultadoContactoAnalitico c = datos.get(i);
            if (c == null) continue;
            int yy = y + i * filaH;
            String etiqueta = abreviar(c.getNumeroMostrado(), 18);
            g.setColor(TEXTO);
            g.drawString(etiqueta, x, yy + 12);
            int bx = x + etiquetaW;
            int disponible = Math.max(50, w - etiquetaW - 45);
            int barra = (int) Math.round((double) (disponible * c.getEventos()) / (double) max);
            g.setColor(REJILLA);
            g.fillRoundRect(bx, yy + 2, disponible, 10, 5, 5);
            g.setColor(AZUL_OSCURO);
            g.fillRoundRect(bx, yy + 2, Math.max(1, barra), 10, 5, 5);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString(String.valueOf(c.getEventos()), bx + disponible + 5, yy + 12);
        }
    }

    /**
     * The bar is clamped to [0, referencia], while the label shows the raw value. For ref 200,
     * value 50 and a 100 px track, the bar is 25 px. Returns the y of the next row, 30 px lower.
     */
    private static int dibujarMetricaHorizontal(Graphics2D g, int x, int y, int w, String etiqueta, long valor, long referencia) {
        long ref = Math.max(1L, referencia);
        int etiquetaW = Math.min(230, Math.max(150, w / 2));
        int disponible = Math.max(60, w - etiquetaW - 55);
        int barra = (int) Math.round((double) (disponible * Math.min(ref, Math.max(0L, valor))) / (double) ref);
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO);
        g.drawString(abreviar(etiqueta, 32), x, y + 11);
        g.setColor(REJILLA);
        g.fillRoundRect(x + etiquetaW, y + 1, disponible, 10, 5, 5);
        g.setColor(AZUL_OSCURO);
        g.fillRoundRect(x + etiquetaW, y + 1, Math.max(valor > 0 ? 1 : 0, barra), 10, 5, 5);
        g.setColor(TEXTO_SECUNDARIO);
        g.drawString(String.valueOf(valor), x + etiquetaW + disponible + 6, y + 11);
        return y + 30;
    }

    private static void dibujarTarjeta(Graphics2D g, int x, int y, int w, int h, String valor, String etiqueta, Color color) {
        g.setColor(PANEL);
        g.fillRoundRect(x, y, w, h, 14, 14);
        g.setColor(new Color(225, 228, 231));
        g.drawRoundRect(x, y, w, h, 14, 14);
        g.setColor(color);
        // A 5 px strip in the card colour marks its left edge.
        g.fillRoundRect(x, y, 5, h, 10, 10);
        g.setFont(new Font("Arial", Font.BOLD, 22));
        g.drawString(valor, x + 14, y + 31);
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO_SECUNDARIO);
        dibujarTextoMultilinea(g, etiqueta, x + 14, y + 49, w - 22, 2, FUENTE_CHICA, TEXTO_SECUNDARIO);
    }

    private static void dibujarPanel(Graphics2D g, int x, int y, int w, int h) {
        g.setColor(PANEL);
        // Width and height are at least 1, so a collapsed layout still draws a visible outline.
        g.fillRoundRect(x, y, Math.max(1, w), Math.max(1, h), 12, 12);
        g.setColor(new Color(224, 226, 229));
        g.drawRoundRect(x, y, Math.max(1, w), Math.max(1, h), 12, 12);
    }

    private static void dibujarTitulo(Graphics2D g, String texto, int x, int y) {
        g.setFont(FUENTE_SUBTITULO);
        g.setColor(TEXTO);
        g.drawString(texto, x, y);
    }

}
