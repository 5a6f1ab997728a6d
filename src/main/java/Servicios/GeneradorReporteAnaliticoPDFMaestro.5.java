package Servicios;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResumenUniversoAnalitico;
import Modelo.Analisis.TipoEventoAnalisis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generador del reporte analítico PDF.
 */
public class GeneradorReporteAnaliticoPDFMaestro {

    private static final Color AZUL_BELDELOR = new Color(20, 59, 94);
    private static final Color AMARILLO_BELDELOR = new Color(216, 169, 40);
    private static final Color TEXTO = new Color(23, 33, 43);
    private static final Color TEXTO_SUAVE = new Color(104, 122, 137);

    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter SOLO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private List<List<String>> filasCeldas(List<ResultadoCeldaAnalitica> celdas, int limite) {
        List<List<String>> filas = new ArrayList<>();
        int n = 0;

        for (ResultadoCeldaAnalitica c : celdas) {
            // The counter is post-incremented, so exactly limite rows are kept. A limite of 0 or
            // less yields an empty list.
            if (n++ >= limite) {
                break;
            }

            filas.add(Arrays.asList(c.getIdCelda(),c.getLocalidad(),c.getProvincia(),String.valueOf(c.getEventos()),formatoPorcentaje(c.getPorcentaje()),fecha(c.getPrimera()),fecha(c.getUltima())));
        }

        return filas;
    }


    /**
     * This matches filasCeldas without the first and last date columns.
     */
    private List<List<String>> filasCeldasBreves(List<ResultadoCeldaAnalitica> celdas, int limite) {
        List<List<String>> filas = new ArrayList<>();
        int n = 0;

        for (ResultadoCeldaAnalitica c : celdas) {
            if (n++ >= limite) {
                break;
            }

            filas.add(Arrays.asList(
                    c.getIdCelda(),
                    c.getLocalidad(),
                    c.getProvincia(),
                    String.valueOf(c.getEventos()),
                    formatoPorcentaje(c.getPorcentaje())));
        }

        return filas;
    }

    private List<List<String>> rankingLocalidades(ResultadoAnalisisBase r) {
        Map<String, Integer> mapa = new HashMap<>();

        for (ResultadoCeldaAnalitica c : r.getCeldas()) {
            // Names are trimmed before merging, so " X" and "X" add to the same total. Null or
            // blank names are counted together under the placeholder.
            mapa.merge(vacio(c.getLocalidad(), "Sin localidad"), c.getEventos(), Integer::sum);
        }

        return rankingMapa(mapa, 25);
    }


    private List<List<String>> rankingProvincias(ResultadoAnalisisBase r) {
        Map<String, Integer> mapa = new HashMap<>();

        for (ResultadoCeldaAnalitica c : r.getCeldas()) {
            mapa.merge(vacio(c.getProvincia(), "Sin provincia"), c.getEventos(), Integer::sum);
        }

        return rankingMapa(mapa, 25);
    }

    private List<List<String>> rankingMapa(Map<String, Integer> mapa, int limite) {
        List<Map.Entry<String, Integer>> e = new ArrayList<>(mapa.entrySet());

        // Rows are sorted by total descending, with ties broken by name ascending. HashMap order
        // is not stable, so the tie rule keeps the ranking reproducible.
        e.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));

        List<List<String>> filas = new ArrayList<>();

        for (Map.Entry<String, Integer> x : limitar(e, limite)) {
            filas.add(Arrays.asList(x.getKey(), String.valueOf(x.getValue())));
        }

        return filas;
    }

    private Map<Long, EntidadAnalitica> entidadesPorId(ResultadoAnalisisBase r) {
        Map<Long, EntidadAnalitica> mapa = new LinkedHashMap<>();

        for (EntidadAnalitica e : r.getEntidades()) {
            // With a repeated id, the later entity replaces the earlier one but keeps the first
            // one's position in iteration order.
            mapa.put(e.getIdAbonado(), e);
        }

        return mapa;
    }

    private Map<Integer, EventoAnalitico> eventosPorId(ResultadoAnalisisBase r) {
        Map<Integer, EventoAnalitico> mapa = new LinkedHashMap<>();

        for (EventoAnalitico a : r.getEventos()) {
            // Events with no inner event or no id are skipped. With a repeated id, the last one
            // wins.
            Integer id = a != null && a.getEvento() != null ? a.getEvento().getIdEvento() : null;

            if (id != null) {
                mapa.put(id, a);
            }
        }

        return mapa;
    }

    private List<String> fila(String nombre, int valor) {
        return Arrays.asList(nombre, String.valueOf(valor));
    }

    private String variantes(EntidadAnalitica e) {
        List<String> numeros = new ArrayList<>();

        // Values are trimmed, blank ones are dropped, duplicates are dropped, and the principal
        // number is excluded. Insertion order is kept.
        for (String valor : e.getNumerosPorClave().values()) {
            if (valor != null
                    && !valor.trim().isEmpty()
                    && !valor.trim().equals(e.getNumeroPrincipal())
                    && !numeros.contains(valor.trim())) {
                numeros.add(valor.trim());
            }
        }

        return numeros.isEmpty() ? "-" : String.join(" | ", numeros);
    }

    private String tiposIncluidos(ConfiguracionAnalisis c) {
        List<String> nombres = new ArrayList<>();

        for (TipoEventoAnalisis t : c.getTiposEventoIncluidos()) {
            nombres.add(t.getTextoVisible());
        }

        return nombres.isEmpty() ? "Ninguno" : String.join(" | ", nombres);
    }

    private String periodo(ResultadoAnalisisBase r) {
        // With the whole period selected, the bounds come from the first and last event seen
        // instead of the configured range.
        LocalDateTime d = r.getConfiguracion().isTodoPeriodo()
                ? r.getResumen().getPrimerEvento()
                : r.getConfiguracion().getDesde();

        LocalDateTime h = r.getConfiguracion().isTodoPeriodo()
                ? r.getResumen().getUltimoEvento()
                : r.getConfiguracion().getHasta();

        return fecha(d) + " - " + fecha(h);
    }

    private String fecha(LocalDateTime v) {
        return v == null ? "No disponible" : v.format(FECHA);
    }

    private String fecha(LocalDate v) {
        return v == null ? "No disponible" : v.format(SOLO_FECHA);
    }

    private String hora(Integer h) {
        // A whole hour becomes a range, e.g. 14 gives "14:00-14:59".
        return h == null ? "No disponible" : String.format(Locale.ROOT, "%02d:00-%02d:59", h, h);
    }

    private String nullable(Integer v) {
        return v == null ? "-" : String.valueOf(v);
    }

    private String vacio(String s, String reemplazo) {
        return s == null || s.trim().isEmpty() ? reemplazo : s.trim();
    }

    private String seguro(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private String formatoPorcentaje(double v) {
        // Locale.ROOT keeps the decimal point as a dot whatever the default locale is, and %%
        // prints a literal percent. For example, 12.5 gives "12.50 %".
        return String.format(Locale.ROOT, "%.2f %%", v);
    }

    private String formatoDecimal(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private String duracion(long segundos) {
        // Negative input is shown as zero. Hours do not wrap at 24: 3725 gives 01:02:05 and 90000
        // gives 25:00:00.
        long s = Math.max(0, segundos);
        long h = s / 3600;
        s %= 3600;
        long m = s / 60;
        s %= 60;

        return String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s);
    }

    private String intervalo(long segundos) {
        long s = Math.max(0, segundos);
        long m = s / 60;
        long resto = s % 60;

        // Minutes are omitted when zero: 125 gives "2m 5s" and 45 gives "45s".
        return m > 0 ? m + "m " + resto + "s" : resto + "s";
    }

    private <T> List<T> limitar(List<T> lista, int limite) {
        if (lista == null || lista.isEmpty()) {
            return Collections.emptyList();
        }

        // A negative limit becomes an empty range. The result is a subList view of the caller's
        // list, not a copy.
        int finIndex = Math.min(Math.max(0, limite), lista.size());
        return lista.subList(0, finIndex);
    }


    // Gráficos PNG para incrustar en el PDF.
    private byte[] graficoTipos(ResumenUniversoAnalitico u) throws IOException {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>();

        m.put("Llamadas", u.getLlamadas());
        m.put("SMS", u.getSms());
        m.put("GPRS", u.getGprs());
        m.put("Otros", u.getOtros());

        return barras(m, "Composición por tipo de evento", 900, 400);
    }


    private byte[] graficoSerieDiaria(ResultadoAnalisisBase r) throws IOException {
        Map<LocalDate, Integer> datos = r.getTemporal().getEventosPorDia();

        BufferedImage img = lienzo(1000, 480);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int x0 = 100;
        int y0 = 385;
        int w = 835;
        int h = 245;

        g.setColor(AZUL_BELDELOR);
        g.setFont(new Font("SansSerif", Font.BOLD, 25));
        g.drawString("Cantidad de eventos por día", x0, 42);

        g.setColor(TEXTO_SUAVE);
        g.setFont(new Font("SansSerif", Font.PLAIN, 15));
        g.drawString("Total de eventos registrados en cada fecha con actividad", x0, 67);

        // With no data, the image still carries its titles and is returned without axes.
        if (datos.isEmpty()) {
            g.dispose();
            return png(img);
        }

        // Collections.max would throw on an empty map, and the early return above prevents that.
        // The floor of 1 stops the divisions below from dividing by zero when every day has 0
        // events.
        int max = Math.max(1, Collections.max(datos.values()));
        double promedio = datos.values().stream()
                .mapToInt(Integer::intValue)
                .average()
                .orElse(0);

        // Grilla y eje numérico.
        g.setFont(new Font("SansSerif", Font.PLAIN, 13));
        for (int i = 0; i <= 4; i++) {
            // Grid values are rounded before computing y, so each line sits exactly at its label.
            // With max 10 the labels are 0, 3, 5, 8, 10.
            int valor = (int) Math.round(max * (i / 4.0));
            int y = y0 - (int) Math.round((valor / (double) max) * h);

            g.setColor(new Color(220, 227, 232));
            g.setStroke(new BasicStroke(1f));
            g.drawLine(x0, y, x0 + w, y);

            String etiqueta = String.valueOf(valor);
            int tw = g.getFontMetrics().stringWidth(etiqueta);

            g.setColor(TEXTO_SUAVE);
            g.drawString(etiqueta, x0 - tw - 12, y + 5);
        }

        g.setColor(TEXTO_SUAVE);
        g.setFont(new Font("SansSerif", Font.BOLD, 14));
        g.drawString("Eventos", x0 - 62, y0 - h - 14);

        // Promedio con línea discontinua y etiqueta.
        int yProm = y0 - (int) Math.round((promedio / max) * h);

        g.setColor(new Color(132, 149, 162));
        // The dash pattern is 8 px drawn and 7 px blank.
        float[] dash = {8f, 7f};
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
        g.drawLine(x0, yProm, x0 + w, yProm);

        g.setFont(new Font("SansSerif", Font.PLAIN, 13));
        String promTxt = "Promedio: " + String.format(Locale.ROOT, "%.1f", promedio);
        g.drawString(promTxt, x0 + w - g.getFontMetrics().stringWidth(promTxt), yProm - 7);

        int n = datos.size();
        int i = 0;
        int px = x0;
        int py = y0;

        g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        for (Map.Entry<LocalDate, Integer> e : datos.entrySet()) {
            // A single day is centred. Otherwise points are spaced evenly across w, e.g. n = 5
            // gives a step of 835 / 4 = 208.75 px.
            int x = n == 1 ? x0 + w / 2 : x0 + (int) Math.round(i * ((double) w / (n - 1)));
            int y = y0 - (int) Math.round((e.getValue() / (double) max) * h);

            if (i > 0) {
                g.setColor(AZUL_BELDELOR);
                g.drawLine(px, py, x, y);
            }

            g.setColor(AMARILLO_BELDELOR);
            g.fillOval(x - 6, y - 6, 12, 12);

            // Con pocos días se muestra el valor sobre cada punto.
            boolean mostrarValor = n <= 16;

            if (mostrarValor) {
                String valor = String.valueOf(e.getValue());
                g.setColor(AZUL_BELDELOR);
                g.setFont(new Font("SansSerif", Font.BOLD, 12));
                int vw = g.getFontMetrics().stringWidth(valor);
                g.drawString(valor, x - vw / 2, y - 12);
            }

            // Etiquetas de fecha alineadas debajo del gráfico.
            boolean mostrarFecha = n <= 16 || i % Math.max(1, (int) Math.ceil(n / 7.0)) == 0 || i == n - 1;

            if (mostrarFecha) {
                String f = e.getKey().format(DateTimeFormatter.ofPattern("dd/MM"));

                g.setColor(TEXTO_SUAVE);
                g.setFont(new Font("SansSerif", Font.PLAIN, 11));

                int fw = g.getFontMetrics().stringWidth(f);
                g.drawString(f, x - fw / 2, y0 + 24);
            }

            px = x;
            py = y;
            i++;
        }

        g.setColor(TEXTO_SUAVE);
        g.setFont(new Font("SansSerif", Font.PLAIN, 12));
        String leyenda = "Fecha";
        g.drawString(leyenda, x0 + w / 2 - g.getFontMetrics().stringWidth(leyenda) / 2, y0 + 49);

        g.dispose();
        return png(img);
    }
    private byte[] graficoHoras(ResultadoAnalisisBase r) throws IOException {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>();

        for (int h = 0; h < 24; h++) {
            // Hours with no entry count as 0, so all 24 bars always appear, labelled "00" to "23".
            m.put(String.format(Locale.ROOT, "%02d", h), r.getTemporal().getEventosPorHora().getOrDefault(h, 0));
        }

        return barras(m, "Eventos por hora", 1000, 440);
    }


    private byte[] graficoDiaSemana(ResultadoAnalisisBase r) throws IOException {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>();

        // DayOfWeek.values() runs Monday to Sunday, which fixes the bar order. Missing days count
        // as 0.
        for (DayOfWeek d : DayOfWeek.values()) {
            m.put(d.getDisplayName(TextStyle.SHORT, new Locale("es", "AR")), r.getTemporal().getEventosPorDiaSemana().getOrDefault(d, 0));
        }

        return barras(m, "Eventos por día de la semana", 900, 420);
    }

    private byte[] graficoHeatmap(ResultadoAnalisisBase r) throws IOException {
        int[][] data = r.getTemporal().getMapaCalorDiaHora();

        BufferedImage img = lienzo(1100, 520);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int x0 = 92;
        int y0 = 78;
        int cw = 38;
        int ch = 51;
        // max starts at 1 so an all-zero map does not divide by zero, and every cell gets the
        // lightest shade.
        int max = 1;

        for (int[] fila : data) {
            for (int v : fila) {
                max = Math.max(max, v);
            }
        }

        g.setColor(AZUL_BELDELOR);
        g.setFont(new Font("SansSerif", Font.BOLD, 25));
        g.drawString("Mapa de calor día / hora", x0, 38);
        g.setFont(new Font("SansSerif", Font.PLAIN, 14));

        Color[] escala = {
                new Color(243, 245, 246),
                new Color(221, 231, 238),
                new Color(191, 210, 223),
                new Color(147, 179, 200),
                new Color(93, 139, 169),
                new Color(40, 95, 132)
        };

        for (int h = 0; h < 24; h++) {
            g.setColor(TEXTO_SUAVE);
            g.drawString(String.format(Locale.ROOT, "%02d", h), x0 + h * cw + 10, y0 - 11);
        }

        for (int d = 0; d < 7; d++) {
            // Row d is read as DayOfWeek d + 1, so row 0 is Monday. data must have at least 7 rows
            // of 24 entries, or the indexing below throws.
            String dia = DayOfWeek.of(d + 1).getDisplayName(TextStyle.SHORT, new Locale("es", "AR"));
            g.setColor(TEXTO_SUAVE);
            g.drawString(dia, 18, y0 + d * ch + 31);

            for (int h = 0; h < 24; h++) {
                float f = (float) data[d][h] / max;
                // f runs from 0 to 1, so f * 5.999 gives shade indices 0 to 5 and only the maximum
                // reaches 5. With max 10, a value of 5 gives floor(2.9995) = 2.
                int idx = Math.min(5, (int) Math.floor(f * 5.999f));

                g.setColor(escala[idx]);
                g.fillRoundRect(x0 + h * cw, y0 + d * ch, cw - 3, ch - 3, 6, 6);

                if (data[d][h] > 0) {
                    // White text is used only on the two darkest shades, indices 4 and 5.
                    g.setColor(idx >= 4 ? Color.WHITE : TEXTO);
                    String t = String.valueOf(data[d][h]);
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString(t, x0 + h * cw + (cw - fm.stringWidth(t)) / 2, y0 + d * ch + 31);
                }
            }
        }

        g.dispose();
        return png(img);
    }

    private byte[] graficoRed(ResultadoAnalisisBase r) throws IOException {
        BufferedImage img = lienzo(1000, 700);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int cx = 500;
        int cy = 360;
        int radio = 245;

        List<EntidadAnalitica> ents = r.getEntidades();
        Map<Long, Point> pos = new HashMap<>();

        g.setFont(new Font("SansSerif", Font.BOLD, 16));

        for (int i = 0; i < ents.size(); i++) {
            // Entities are spaced evenly on a circle, starting at the top (-π/2) and going
            // clockwise, because screen y grows downwards.
            double a = -Math.PI / 2 + 2 * Math.PI * i / Math.max(1, ents.size());
            int x = cx + (int) (Math.cos(a) * radio);
            int y = cy + (int) (Math.sin(a) * radio);

            pos.put(ents.get(i).getIdAbonado(), new Point(x, y));
        }

        g.setColor(new Color(119, 144, 163));

        for (ResultadoRelacionDirectaAnalitica rd : r.getRelacional().getRelacionesDirectas()) {
            Point a = pos.get(rd.getIdEntidadA());
            Point b = pos.get(rd.getIdEntidadB());

            // Relations whose endpoints are not among the listed entities are not drawn.
            if (a != null && b != null) {
                // Stroke width is 1.8 + ln(1 + events), capped at 8. For example, 10 events give
                // about 4.2 px.
                g.setStroke(new BasicStroke(Math.min(8, 1.8f + (float) Math.log1p(rd.getEventos())), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawLine(a.x, a.y, b.x, b.y);
            }
        }

        List<ResultadoContactoEntidadAnalitica> comunes = new ArrayList<>(r.getRelacional().getContactosComunes());
        // Contacts are sorted by events descending before cutting to 8. This makes index 0,
        // highlighted yellow below, the one with the most events.
        comunes.sort(Comparator.comparingInt(ResultadoContactoEntidadAnalitica::getEventos).reversed());
        comunes = limitar(comunes, 8);

        Map<ResultadoContactoEntidadAnalitica, Point> pc = new LinkedHashMap<>();

        for (int i = 0; i < comunes.size(); i++) {
            // Common contacts sit on an inner circle of radius 112, starting at the right (angle
            // 0).
            double a = 2 * Math.PI * i / Math.max(1, comunes.size());
            int x = cx + (int) (Math.cos(a) * 112);
            int y = cy + (int) (Math.sin(a) * 112);

            pc.put(comunes.get(i), new Point(x, y));
        }

        g.setStroke(new BasicStroke(1.8f));
        g.setColor(new Color(150, 170, 184));

        for (Map.Entry<ResultadoContactoEntidadAnalitica, Point> en : pc.entrySet()) {
            for (Long id : en.getKey().getIdsEntidades()) {
                Point pe = pos.get(id);

                if (pe != null) {
                    g.drawLine(pe.x, pe.y, en.getValue().x, en.getValue().y);
                }
            }
        }

        g.setFont(new Font("SansSerif", Font.BOLD, 15));

        // Entity boxes are drawn after all edges so they cover the line ends.
        for (EntidadAnalitica e : ents) {
            Point p = pos.get(e.getIdAbonado());

            List<String> lineas = lineasNodo(e.getEtiquetaVisible(), 2, 190, g.getFontMetrics());

            int maxW = 0;
            for (String l : lineas) {
                maxW = Math.max(maxW, g.getFontMetrics().stringWidth(l));
            }

            // Box width is the text width plus padding, clamped between 150 and 220 px.
            int boxW = Math.max(150, Math.min(220, maxW + 28));
            int boxH = lineas.size() > 1 ? 64 : 52;

            g.setColor(AZUL_BELDELOR);
            g.fillRoundRect(p.x - boxW / 2, p.y - boxH / 2, boxW, boxH, 26, 26);

            g.setColor(Color.WHITE);

            // The text block is centred vertically: one line sits at p.y + 5, and two lines sit at
            // p.y − 5 and p.y + 15.
            int yy = p.y - (lineas.size() - 1) * 10 + 5;

            for (String l : lineas) {
                centrar(g, l, p.x, yy);
                yy += 20;
            }
        }

        g.setFont(new Font("SansSerif", Font.PLAIN, 13));

        int cidx = 0;

        for (Map.Entry<ResultadoContactoEntidadAnalitica, Point> en : pc.entrySet()) {
            Point p = en.getValue();
            String rotulo = ajustarAnchoGrafico(en.getKey().getNumeroMostrado(), g.getFontMetrics(), 108);
            int boxW = Math.max(94, g.getFontMetrics().stringWidth(rotulo) + 22);

            g.setColor(cidx == 0 ? AMARILLO_BELDELOR : new Color(113, 135, 154));
            g.fillRoundRect(p.x - boxW / 2, p.y - 22, boxW, 44, 22, 22);

            g.setColor(cidx == 0 ? TEXTO : Color.WHITE);
            centrar(g, rotulo, p.x, p.y + 5);

            cidx++;
        }

        g.setFont(new Font("SansSerif", Font.BOLD, 25));
        g.setColor(AZUL_BELDELOR);

        g.drawString("Red relacional descriptiva", 38, 42);

        g.dispose();
        return png(img);
    }
}
