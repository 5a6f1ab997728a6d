package Herramientas;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoTemporalAnalitico;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Paints analytical charts onto images: the daily line chart, hourly and weekday bars,
 * the heatmap, the cell ranking, text layout, and node shapes.
 */
public final class GeneradorGraficosAnalisis {

    private static final Color TEXTO = new Color(35, 35, 35);

    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);

    private static final Color REJILLA = new Color(224, 228, 232);

    private static final Color AZUL = new Color(35, 112, 184);

    private static final Color VERDE = new Color(50, 145, 102);

    private static final Color NARANJA = new Color(224, 126, 48);

    private static final Font FUENTE_NORMAL = new Font("Arial", Font.PLAIN, 11);

    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

    private static void dibujarLineaDiaria(
            Graphics2D g,
            ResultadoTemporalAnalitico temporal,
            int x,
            int y,
            int w,
            int h) {

        // Points are spaced by position in the map's iteration order, not by calendar distance, so
        // days missing from the map leave no gap on the axis.
        List<Map.Entry<LocalDate, Integer>> datos = new ArrayList<>(
                temporal.getEventosPorDia().entrySet());

        if (datos.isEmpty()) {
            dibujarSinDatos(g, x, y, w, h);
            return;
        }

        int izquierda = 42;

        int abajo = 28;

        int arriba = 10;

        int derecha = 10;

        int gx = x + izquierda;

        int gy = y + arriba;

        int gw = Math.max(20, w - izquierda - derecha);

        int gh = Math.max(20, h - arriba - abajo);

        // Starting at 1 keeps the divisor non-zero, and data that is all zero stays on the
        // baseline.
        int max = 1;

        for (Map.Entry<LocalDate, Integer> e : datos) {
            max = Math.max(max, e.getValue());
        }

        dibujarEjes(g, gx, gy, gw, gh, max);

        g.setColor(AZUL);

        g.setStroke(new BasicStroke(2.0f));

        int anteriorX = -1;

        int anteriorY = -1;

        for (int i = 0; i < datos.size(); i++) {

            // A single day sits at mid-width, which also avoids dividing by zero; with one point
            // no segment is drawn, only the date labels.
            double t = datos.size() == 1 ? 0.5 : (double) i / (double) (datos.size() - 1);

            int px = gx + (int) Math.round(t * gw);

            // Y grows downward, so the scaled height is subtracted from the baseline; for example,
            // value 5, gh 100 and max 10 put the point 50 px above gy + gh.
            int py = gy + gh - (int) Math.round(
                    ((double) (datos.get(i).getValue() * gh)) / max);

            if (anteriorX >= 0) {
                g.drawLine(anteriorX, anteriorY, px, py);
            }

            anteriorX = px;

            anteriorY = py;
        }

        g.setFont(FUENTE_CHICA);

        g.setColor(TEXTO_SECUNDARIO);

        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM");

        g.drawString(datos.get(0).getKey().format(f), gx, gy + gh + 18);

        String ultima = datos.get(datos.size() - 1).getKey().format(f);

        int sw = g.getFontMetrics().stringWidth(ultima);

        g.drawString(ultima, gx + gw - sw, gy + gh + 18);
    }

    private static void dibujarBarrasHora(
            Graphics2D g,
            ResultadoTemporalAnalitico temporal,
            int x,
            int y,
            int w,
            int h) {

        int izquierda = 38;

        int abajo = 28;

        int arriba = 8;

        int gx = x + izquierda;

        int gy = y + arriba;

        int gw = Math.max(24, w - izquierda - 8);

        int gh = Math.max(30, h - arriba - abajo);

        int max = 1;

        for (Integer v : temporal.getEventosPorHora().values()) {
            max = Math.max(max, v == null ? 0 : v);
        }

        dibujarEjes(g, gx, gy, gw, gh, max);

        // Each hour gets a fractional slot; for example, gw 240 gives 10 px, drawn as an 8 px bar
        // starting 1 px in so neighbours never touch.
        double anchoBarra = gw / 24.0;

        for (int hora = 0; hora < 24; hora++) {

            int valor = temporal.getEventosPorHora().getOrDefault(hora, 0);

            int bh = (int) Math.round(((double) (valor * gh)) / max);

            int bx = gx + (int) Math.floor(hora * anchoBarra) + 1;

            int bw = Math.max(2, (int) Math.ceil(anchoBarra) - 2);

            // Hours in the predominant band are drawn orange.
            Color color = temporal.isHoraEnFranjaPredominante(hora) ? NARANJA : AZUL;

            g.setColor(color);

            g.fillRect(bx, gy + gh - bh, bw, bh);
        }

        g.setFont(FUENTE_CHICA);

        g.setColor(TEXTO_SECUNDARIO);

        // Labels every third hour from 00 to 21; the -5 shift roughly centres two digits.
        for (int hora = 0; hora <= 21; hora += 3) {

            int px = gx + (int) Math.round(hora * anchoBarra);

            g.drawString(String.format(Locale.ROOT, "%02d", hora), px - 5, gy + gh + 17);
        }
    }

    private static void dibujarBarrasDias(
            Graphics2D g,
            ResultadoTemporalAnalitico temporal,
            int x,
            int y,
            int w,
            int h) {

        // Labels must keep the order of DayOfWeek.values(), which starts on Monday.
        String[] nombres = {"Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom"};

        DayOfWeek[] dias = DayOfWeek.values();

        int max = 1;

        for (DayOfWeek dia : dias) {
            max = Math.max(max, temporal.getEventosPorDiaSemana().getOrDefault(dia, 0));
        }

        int etiqueta = 36;

        // Rows are at least 18 px, so a short area overflows below h.
        int fila = Math.max(18, (h - 8) / 7);

        g.setFont(FUENTE_CHICA);

        for (int i = 0; i < 7; i++) {

            int yy = y + 5 + i * fila;

            int valor = temporal.getEventosPorDiaSemana().getOrDefault(dias[i], 0);

            // The bar scales to 5 px less than the grey track, so even the largest day leaves
            // track visible; for example, w 200 gives a 129 px bar on a 134 px track.
            int barra = (int) Math.round(((double) ((w - etiqueta - 35) * valor)) / max);

            g.setColor(TEXTO_SECUNDARIO);

            g.drawString(nombres[i], x, yy + 12);

            g.setColor(REJILLA);

            g.fillRoundRect(x + etiqueta, yy, w - etiqueta - 30, 12, 6, 6);

            g.setColor(VERDE);

            // A zero count still shows a 1 px sliver.
            g.fillRoundRect(x + etiqueta, yy, Math.max(1, barra), 12, 6, 6);

            g.setColor(TEXTO);

            g.drawString(String.valueOf(valor), x + etiqueta + Math.max(5, barra + 4), yy + 11);
        }
    }

    private static void dibujarHeatmap(
            Graphics2D g,
            ResultadoTemporalAnalitico temporal,
            int x,
            int y,
            int w,
            int h) {

        // Rows are read as days from Monday and columns as hours, so the matrix needs at least 7
        // rows of 24 values.
        int[][] matriz = temporal.getMapaCalorDiaHora();

        int max = 1;

        for (int[] fila : matriz) {

            for (int valor : fila) {
                max = Math.max(max, valor);
            }
        }

        int margenIzq = 34;

        int margenAbajo = 20;

        double cw = (w - margenIzq) / 24.0;

        double ch = (h - margenAbajo) / 7.0;

        String[] dias = {"L", "M", "X", "J", "V", "S", "D"};

        g.setFont(FUENTE_CHICA);

        for (int fila = 0; fila < 7; fila++) {

            int yy = y + (int) Math.round(fila * ch);

            g.setColor(TEXTO_SECUNDARIO);

            // The label baseline sits at 65% of the row height, but at least 11 px below the row
            // top.
            g.drawString(dias[fila], x + 5, yy + (int) Math.max(11, ch * 0.65));

            for (int hora = 0; hora < 24; hora++) {

                int valor = matriz[fila][hora];

                // Intensity 0 gives (242, 246, 250) and intensity 1 gives (157, 121, 75), so
                // busier cells get darker.
                float intensidad = (float) valor / (float) max;

                int r = Math.round(242 - 85 * intensidad);

                int gg = Math.round(246 - 125 * intensidad);

                int b = Math.round(250 - 175 * intensidad);

                // Negative counts push channels above 255; clamping keeps the Color constructor
                // from throwing.
                g.setColor(new Color(limitarColor(r), limitarColor(gg), limitarColor(b)));

                // Floor on the position with ceil minus 1 on the width leaves a 1 px seam between
                // cells.
                int xx = x + margenIzq + (int) Math.floor(hora * cw);

                int ww = Math.max(1, (int) Math.ceil(cw) - 1);

                int hh = Math.max(1, (int) Math.ceil(ch) - 1);

                g.fillRect(xx, yy, ww, hh);
            }
        }

        g.setColor(TEXTO_SECUNDARIO);

        for (int hora = 0; hora <= 21; hora += 3) {

            int xx = x + margenIzq + (int) Math.round(hora * cw);

            g.drawString(String.format(Locale.ROOT, "%02d", hora), xx - 4, y + h - 3);
        }
    }

    private static void dibujarRankingCeldas(
            Graphics2D g,
            List<ResultadoCeldaAnalitica> celdas,
            int x,
            int y,
            int w,
            int h) {

        if (celdas == null || celdas.isEmpty()) {
            dibujarSinDatos(g, x, y, w, h);
            return;
        }

        int maxFilas = Math.min(5, celdas.size());

        // The list is taken as sorted by events, highest first: the first entry's count is the
        // scale, so any later entry with more events gets a bar longer than its track.
        int max = Math.max(1, celdas.get(0).getEventos());

        int fila = Math.max(19, h / Math.max(1, maxFilas));

        g.setFont(FUENTE_CHICA);

        for (int i = 0; i < maxFilas; i++) {

            ResultadoCeldaAnalitica c = celdas.get(i);

            int yy = y + i * fila;

            String etiqueta = abreviar(c.getIdCelda() + " · " + c.getLocalidad(), 26);

            g.setColor(TEXTO);

            g.drawString(etiqueta, x, yy + 11);

            // Bars start between 110 and 180 px from x, otherwise at half the width; for example,
            // w 300 starts them at 150.
            int baseX = x + Math.min(180, Math.max(110, w / 2));

            // 45 px on the right are kept for the count label.
            int disponible = Math.max(40, w - (baseX - x) - 45);

            int barra = (int) Math.round(((double) (disponible * c.getEventos())) / max);

            g.setColor(REJILLA);

            g.fillRoundRect(baseX, yy + 1, disponible, 10, 5, 5);

            g.setColor(AZUL);

            g.fillRoundRect(baseX, yy + 1, Math.max(1, barra), 10, 5, 5);

            g.setColor(TEXTO_SECUNDARIO);

            g.drawString(String.valueOf(c.getEventos()), baseX + disponible + 5, yy + 11);
        }
    }

    private static int dibujarLineaTexto(
            Graphics2D g,
            int x,
            int y,
            int w,
            String texto,
            Color color) {

        int lineas = dibujarTextoMultilinea(
                g,
                texto,
                x,
                y,
                w,
                3,
                FUENTE_NORMAL,
                color);

        // Returns the y for the next line: 16 px per drawn line plus 4, never under 18; for
        // example, two lines advance 36 px.
        return y + Math.max(18, lineas * 16 + 4);
    }

    private static int dibujarTextoMultilinea(
            Graphics2D g,
            String texto,
            int x,
            int y,
            int ancho,
            int maxLineas,
            Font fuente,
            Color color) {

        g.setFont(fuente);

        g.setColor(color);

        FontMetrics fm = g.getFontMetrics();

        String limpio = texto == null ? "" : texto.trim();

        // Blank or null text draws nothing and reports 0 lines, but font and color are already set
        // on g.
        if (limpio.isEmpty()) {
            return 0;
        }

        String[] palabras = limpio.split("\\s+");

        StringBuilder linea = new StringBuilder();

        int lineas = 0;

        int yy = y;

        // Greedy wrap: a word wider than ancho still gets its own line and overflows.
        for (String palabra : palabras) {

            String candidata = linea.length() == 0
                    ? palabra
                    : linea + " " + palabra;

            if (fm.stringWidth(candidata) <= ancho) {

                linea.setLength(0);

                linea.append(candidata);
            } else {

                if (linea.length() > 0) {

                    g.drawString(linea.toString(), x, yy);

                    lineas++;

                    yy += fm.getHeight();

                    // Once maxLineas lines are drawn, the remaining words are dropped with no
                    // ellipsis.
                    if (lineas >= maxLineas) {
                        return lineas;
                    }
                }

                linea.setLength(0);

                linea.append(palabra);
            }
        }

        if (linea.length() > 0 && lineas < maxLineas) {

            g.drawString(linea.toString(), x, yy);

            lineas++;
        }

        return lineas;
    }

    private static void dibujarEjes(
            Graphics2D g,
            int x,
            int y,
            int w,
            int h,
            int max) {

        g.setColor(REJILLA);

        // The stroke is reset to 1 px here, so callers set their own stroke after drawing the
        // axes.
        g.setStroke(new BasicStroke(1.0f));

        for (int i = 0; i <= 4; i++) {

            // Five gridlines at 0, 25, 50, 75 and 100 percent of the height.
            int yy = y + (int) Math.round(h * i / 4.0);

            g.drawLine(x, yy, x + w, yy);
        }

        g.setColor(TEXTO_SECUNDARIO);

        g.setFont(FUENTE_CHICA);

        // The maximum labels the top gridline and 0 the baseline; x is clamped so labels never
        // start left of 0.
        g.drawString(String.valueOf(max), Math.max(0, x - 34), y + 8);

        g.drawString("0", Math.max(0, x - 16), y + h);
    }

    private static void dibujarSinDatos(Graphics2D g, int x, int y, int w, int h) {

        g.setFont(FUENTE_NORMAL);

        g.setColor(TEXTO_SECUNDARIO);

        String texto = "Sin datos suficientes";

        FontMetrics fm = g.getFontMetrics();

        int tx = x + Math.max(0, (w - fm.stringWidth(texto)) / 2);

        // The text's baseline is placed at mid-height, but never above the ascent, so the text is
        // not clipped at the top.
        int ty = y + Math.max(fm.getAscent(), h / 2);

        g.drawString(texto, tx, ty);
    }

    private static void dibujarNodoEntidad(Graphics2D g, PuntoNodo nodo) {

        int radio = 34;

        g.setColor(new Color(230, 240, 250));

        g.fill(new Ellipse2D.Double(
                nodo.x - radio,
                nodo.y - radio,
                radio * 2,
                radio * 2));

        g.setColor(AZUL);

        g.setStroke(new BasicStroke(2.4f));

        g.draw(new Ellipse2D.Double(
                nodo.x - radio,
                nodo.y - radio,
                radio * 2,
                radio * 2));

        g.setFont(new Font("Arial", Font.BOLD, 10));

        g.setColor(TEXTO);

        // The label may wrap to two lines within the diameter minus 8 px.
        dibujarTextoCentrado(g, nodo.etiqueta, nodo.x, nodo.y - 3, radio * 2 - 8, 2);
    }

    private static void dibujarNodoContacto(Graphics2D g, PuntoContacto nodo) {

        int radio = 22;

        g.setColor(new Color(232, 246, 237));

        g.fill(new Ellipse2D.Double(
                nodo.x - radio,
                nodo.y - radio,
                radio * 2,
                radio * 2));

        g.setColor(VERDE);

        g.setStroke(new BasicStroke(1.8f));

        g.draw(new Ellipse2D.Double(
                nodo.x - radio,
                nodo.y - radio,
                radio * 2,
                radio * 2));

        g.setFont(new Font("Arial", Font.BOLD, 9));

        g.setColor(TEXTO);

        // The number is cut to 11 characters before it is fitted into the circle.
        String numero = abreviar(nodo.contacto.getNumeroMostrado(), 11);

        dibujarTextoCentrado(g, numero, nodo.x, nodo.y + 3, radio * 2 - 4, 1);
    }

    private static void dibujarEtiquetaArista(Graphics2D g, String texto, int x, int y) {

        g.setFont(FUENTE_CHICA);

        FontMetrics fm = g.getFontMetrics();

        int w = fm.stringWidth(texto) + 8;

        int h = fm.getHeight() + 2;

        // Alpha 230 makes the label box nearly opaque over whatever lies under it.
        g.setColor(new Color(255, 255, 255, 230));

        g.fillRoundRect(x - w / 2, y - h / 2, w, h, 8, 8);

        g.setColor(TEXTO);

        // Adding half the ascent roughly centres the text vertically on y.
        g.drawString(texto, x - fm.stringWidth(texto) / 2, y + fm.getAscent() / 2 - 1);
    }

    private static void dibujarTextoCentrado(
            Graphics2D g,
            String texto,
            int centroX,
            int centroY,
            int ancho,
            int maxLineas) {

        FontMetrics fm = g.getFontMetrics();

        // Null becomes empty; an empty token never starts a line, so nothing is drawn.
        String[] palabras = (texto == null ? "" : texto).split("\\s+");

        List<String> lineas = new ArrayList<>();

        StringBuilder actual = new StringBuilder();

        for (String palabra : palabras) {

            String candidata = actual.length() == 0
                    ? palabra
                    : actual + " " + palabra;

            if (fm.stringWidth(candidata) <= ancho) {

                actual.setLength(0);

                actual.append(candidata);
            } else {

                if (actual.length() > 0) {
                    lineas.add(actual.toString());
                }

                actual.setLength(0);

                actual.append(palabra);
            }
        }

        if (actual.length() > 0) {
            lineas.add(actual.toString());
        }

        // Extra lines are dropped before measuring, so the block is centred on what is actually
        // drawn.
        while (lineas.size() > maxLineas) {
            lineas.remove(lineas.size() - 1);
        }

        int totalH = lineas.size() * fm.getHeight();

        // The first baseline sits half the block height above the centre, plus the ascent.
        int y = centroY - totalH / 2 + fm.getAscent();

        for (String linea : lineas) {

            g.drawString(linea, centroX - fm.stringWidth(linea) / 2, y);

            y += fm.getHeight();
        }
    }

    /**
     * BufferedImage rejects non-positive sizes, so both sides are at least 1.
     */
    private static BufferedImage nuevaImagen(int ancho, int alto) {

        return new BufferedImage(
                Math.max(1, ancho),
                Math.max(1, alto),
                BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * The caller owns the returned context and must dispose it.
     */
    private static Graphics2D preparar(BufferedImage imagen) {

        Graphics2D g = imagen.createGraphics();

        g.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Fractional metrics change stringWidth results, which drive every wrap and centring
        // decision.
        g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        g.setRenderingHint(
                RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);

        return g;
    }

    private static String porcentaje(double valor) {

        // Locale.ROOT keeps a dot as the decimal separator; 12.345 gives "12.3 %".
        return String.format(Locale.ROOT, "%.1f %%", valor);
    }

    private static String abreviar(String texto, int max) {

        // Null becomes empty and the text is trimmed before measuring; a 12-character text with
        // max 11 keeps 8 characters plus "...".
        String valor = texto == null ? "" : texto.trim();

        if (valor.length() <= max) {
            return valor;
        }

        // With a max of 3 or less there is no room for the ellipsis, so the text is just cut.
        if (max <= 3) {
            return valor.substring(0, max);
        }

        return valor.substring(0, max - 3) + "...";
    }

    /**
     * Zero or negative input yields the default rather than the minimum; for example, limitar(0,
     * 100, 900, 400) is 400 and limitar(50, 100, 900, 400) is 100.
     */
    private static int limitar(int valor, int minimo, int maximo, int defecto) {

        if (valor <= 0) {
            return defecto;
        }

        return Math.max(minimo, Math.min(maximo, valor));
    }

    private static int limitarColor(int valor) {

        return Math.max(0, Math.min(255, valor));
    }

    private static final class DisposicionRedUnificada {

        private final int ancho;

        private final int alto;

        /**
         * Positions are kept in insertion order.
         */
        private final LinkedHashMap<String, PuntoNodoUnificado> posiciones;

        private DisposicionRedUnificada(
                int ancho,
                int alto,
                LinkedHashMap<String, PuntoNodoUnificado> posiciones) {

            this.ancho = ancho;

            this.alto = alto;

            this.posiciones = posiciones;
        }
    }

    private static final class PuntoNodoUnificado {

        private final int x;

        private final int y;

        private final NodoRedAnaliticaUnificada nodo;

        private final int nivel;

        private PuntoNodoUnificado(
                int x,
                int y,
                NodoRedAnaliticaUnificada nodo,
                int nivel) {

            this.x = x;

            this.y = y;

            this.nodo = nodo;

            this.nivel = nivel;
        }
    }

    private static final class PuntoNodoIntegrado {

        private final int x;

        private final int y;

        private final RedRelacionalIntegradaVisual.Nodo nodo;

        private PuntoNodoIntegrado(
                int x,
                int y,
                RedRelacionalIntegradaVisual.Nodo nodo) {

            this.x = x;

            this.y = y;

            this.nodo = nodo;
        }
    }


    private static final class PuntoNodo {

        private final int x;

        private final int y;

        private final String etiqueta;

        private PuntoNodo(int x, int y, String etiqueta) {

            this.x = x;

            this.y = y;

            this.etiqueta = etiqueta;
        }
    }

    private static final class PuntoContacto {

        private final int x;

        private final int y;

        private final ResultadoContactoEntidadAnalitica contacto;

        private PuntoContacto(
                int x,
                int y,
                ResultadoContactoEntidadAnalitica contacto) {

            this.x = x;

            this.y = y;

            this.contacto = contacto;
        }
    }
}
