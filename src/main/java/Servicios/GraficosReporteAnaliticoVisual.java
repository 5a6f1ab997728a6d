/*
 * Turns already computed analysis results into PNG byte arrays for the report. Most methods take
 * one of two paths. Some hand the result to GeneradorGraficosAnalisis or
 * GeneradorGraficosAnalisisDirigido360 and convert the returned ImageIcon with iconoAPng. Others
 * add counts into an insertion-ordered LinkedHashMap and pass it to barras, or draw a daily line
 * series or a weekday-by-hour heatmap directly. Every hand-drawn chart follows the same order of
 * calls: lienzo, then preparar, then ejes, then drawing with centrar, then png. Most methods
 * return a zero-length array instead of throwing when their input is null or empty, but
 * composicionUnificada and repositoriosUnificados still draw bars of zero height.
 */
package Servicios;

import Herramientas.GeneradorGraficosAnalisis;
import Herramientas.GeneradorGraficosAnalisisDirigido360;

import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoTemporalAnalitico;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Gráficos complementarios para el reporte. Usa únicamente datos ya calculados
 * y, cuando existen, los gráficos producidos por
 * {@link GeneradorGraficosAnalisis}, devueltos como PNG.
 */
final class GraficosReporteAnaliticoVisual {

    /**
     * AMARILLO is the accent colour: it marks the tallest bars, every sixth point of the daily
     * series and the last point of the cumulative series. The other colours are used for lines,
     * text, the panel background and the grid.
     */
    private static final Color AZUL = new Color(20, 59, 94);
    private static final Color AZUL_2 = new Color(40, 95, 132);
    private static final Color AMARILLO = new Color(216, 169, 40);
    private static final Color TEXTO = new Color(23, 33, 43);
    private static final Color TEXTO_SUAVE = new Color(104, 122, 137);
    private static final Color FONDO = new Color(247, 249, 251);
    private static final Color GRILLA = new Color(218, 226, 232);
    /**
     * Day and month only, so dates a year apart get the same axis label.
     */
    private static final DateTimeFormatter FECHA_CORTA = DateTimeFormatter.ofPattern("dd/MM");

    private GraficosReporteAnaliticoVisual() {
    }

    /**
     * A null result gives an empty array; otherwise the summary is rendered at 1500x790 and
     * re-encoded as PNG.
     */
    static byte[] resumenCompleto(ResultadoAnalisisBase resultado) throws IOException {
        return resultado == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisis.generarResumen(resultado, 1500, 790));
    }

    /**
     * Only resultado is checked for null; universo is passed to the generator exactly as received.
     */
    static byte[] resumenCompletoUnificado(ResultadoAnalisisUnificado resultado, UniversoDatosAnalisis universo) throws IOException {
        return resultado == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisis.generarResumenUnificado(resultado, universo, 1500, 790));
    }

    static byte[] contactosUnificados(ResultadoAnalisisUnificado resultado) throws IOException {
        return resultado == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisis.generarContactosGlobales(resultado, 1500, 430));
    }

    /**
     * Both the result and its spatial-mobility section must be non-null, because the generator
     * receives only that section.
     */
    static byte[] espacialUnificado(ResultadoAnalisisUnificado resultado) throws IOException {
        return resultado == null || resultado.getEspacialMovilidad() == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisis.generarResumenEspacial(resultado.getEspacialMovilidad(), 1500, 780));
    }

    static byte[] gprsUnificado(ResultadoAnalisisUnificado resultado) throws IOException {
        return resultado == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisis.generarGprsGlobal(resultado, 1500, 620));
    }

    /**
     * A missing synthesis gives an empty array, since the profile list is read from it.
     */
    static byte[] comparativaPerfilesUnificados(ResultadoAnalisisUnificado resultado) throws IOException {
        return resultado == null || resultado.getSintesis() == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisis.generarComparativaPerfilesUnificados(
                resultado.getSintesis().getPerfiles(), 1500, 820));
    }

    /**
     * Renders one profile chart per non-null profile, up to maximo charts attempted. A profile
     * whose render comes back empty still counts toward maximo, so with maximo=2 and an empty
     * first render the list holds one PNG. A null profile does not count.
     */
    static List<byte[]> perfilesUnificados(ResultadoAnalisisUnificado resultado, int maximo) throws IOException {
        List<byte[]> salida = new ArrayList<>();
        if (resultado == null || resultado.getSintesis() == null || maximo <= 0) {
            return salida;
        }

        int n = 0;
        for (ResultadoPerfilEntidadUnificado perfil : resultado.getSintesis().getPerfiles()) {
            if (perfil == null) {
                continue;
            }
            byte[] png = iconoAPng(GeneradorGraficosAnalisis.generarPerfilAnalitico(perfil, resultado, 1500, 900));
            if (png.length > 0) {
                salida.add(png);
            }
            n++;
            if (n >= maximo) {
                break;
            }
        }
        return salida;
    }

    /**
     * indiceEntidad is passed to the generator unchecked; only the explorer is tested for null.
     */
    static byte[] tableroDirigido(ResultadoExploracionEntidad360 explorador, int indiceEntidad) throws IOException {
        return explorador == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisisDirigido360.generarTablero(explorador, indiceEntidad, 1550, 1040));
    }

    static byte[] temporalDirigido(ResultadoExploracionEntidad360 explorador, int indiceEntidad) throws IOException {
        return explorador == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisisDirigido360.generarTemporal(explorador, indiceEntidad, 1350, 690));
    }

    static byte[] contactosDirigidos(ResultadoExploracionEntidad360 explorador, int indiceEntidad) throws IOException {
        return explorador == null
                ? new byte[0]
                : iconoAPng(GeneradorGraficosAnalisisDirigido360.generarContactos(explorador, indiceEntidad, 1150, 560));
    }

    /**
     * Adds the GENERAL and other-source counts over all non-null entities and draws them as two
     * bars.
     */
    static byte[] repositoriosDirigidos(ResultadoExploracionEntidad360 explorador) throws IOException {
        if (explorador == null || explorador.getEntidades().isEmpty()) {
            return new byte[0];
        }

        long general = 0;
        long otras = 0;
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) {
                continue;
            }
            general += e.getGeneral();
            otras += e.getOtrasFuentes();
        }

        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        datos.put("GENERAL", general);
        datos.put("OTRAS FUENTES", otras);
        return barras("Origen de los registros asociados", datos, 900, 390);
    }

    /**
     * Charts trips for at most 16 non-null entities. The label is the visible name, then the
     * original query, then a positional "Entidad N". Keys are cut to 18 characters, so two names
     * that share the same first 17 characters become one bar, and the later value replaces the
     * earlier. barras then cuts the drawn label again, to 12 characters.
     */
    static byte[] viajesPorEntidadDirigidos(ResultadoExploracionEntidad360 explorador) throws IOException {
        if (explorador == null || explorador.getEntidades().isEmpty()) {
            return new byte[0];
        }

        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        int i = 0;
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) {
                continue;
            }
            String nombre = e.getEntidadVisible();
            if (nombre == null || nombre.trim().isEmpty()) {
                nombre = e.getConsultaOriginal();
            }
            if (nombre == null || nombre.trim().isEmpty()) {
                nombre = "Entidad " + (i + 1);
            }
            datos.put(abreviar(nombre, 18), e.getViajesTotales());

            // i counts only entities that were actually added, so the 16-entity cap and the
            // "Entidad N" numbering both skip nulls.
            if (++i >= 16) {
                break;
            }
        }
        return barras("Viajes y desplazamientos relevantes por entidad", datos, 1100, 440);
    }

    /**
     * Adds node, edge and root-path collection sizes and cycle closures over every non-null
     * network into four totals.
     */
    static byte[] estructuraRedesDirigidas(ResultadoExploracionEntidad360 explorador) throws IOException {
        if (explorador == null || explorador.getRedes().isEmpty()) {
            return new byte[0];
        }

        long nodos = 0;
        long aristas = 0;
        long caminos = 0;
        long ciclos = 0;
        for (ResultadoRedSocialMultisalto360 red : explorador.getRedes()) {
            if (red == null) {
                continue;
            }
            nodos += red.getNodos().size();
            aristas += red.getAristas().size();
            caminos += red.getCaminosEntreRaices().size();
            ciclos += red.getCierresCiclo();
        }

        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        datos.put("Nodos", nodos);
        datos.put("Aristas", aristas);
        datos.put("Caminos", caminos);
        datos.put("Ciclos", ciclos);
        return barras("Estructura de la red dirigida", datos, 1000, 410);
    }

    /**
     * A null summary still produces a chart: four zero values, which barras draws as zero-height
     * bars labelled 0.
     */
    static byte[] composicionUnificada(ResumenUniversoAnaliticoUnificado r) throws IOException {
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        datos.put("Llamadas", r == null ? 0L : r.getLlamadas());
        datos.put("SMS", r == null ? 0L : r.getSms());
        datos.put("GPRS", r == null ? 0L : r.getGprs());
        datos.put("Otros", r == null ? 0L : r.getOtros());
        return barras("Composición por tipo de registro", datos, 1000, 420);
    }

    /**
     * Same null behaviour as composicionUnificada: two zero bars rather than an empty array.
     */
    static byte[] repositoriosUnificados(ResumenUniversoAnaliticoUnificado r) throws IOException {
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        datos.put("GENERAL", r == null ? 0L : r.getRegistrosLlamadasSmsGprs());
        datos.put("OTRAS", r == null ? 0L : r.getRegistrosOtrasFuentes());
        return barras("Composición por repositorio", datos, 900, 390);
    }

    /**
     * Draws one point per map entry, in the map's iteration order. Points are evenly spaced
     * whatever the gaps between the dates, so missing days are not shown as gaps.
     */
    static byte[] serieDiaria(ResultadoTemporalAnalitico temporal) throws IOException {
        if (temporal == null || temporal.getEventosPorDia().isEmpty()) {
            return new byte[0];
        }
        BufferedImage img = lienzo(1100, 500);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int x0 = 82;
        int y0 = 405;
        int w = 940;
        int h = 285;
        ejes(g, x0, y0, w, h, "Cantidad de registros por día");

        // Starting at 1 keeps the division below from dividing by zero when every value is zero or
        // null.
        int max = 1;
        for (Integer v : temporal.getEventosPorDia().values()) {
            max = Math.max(max, v == null ? 0 : v);
        }

        int n = temporal.getEventosPorDia().size();
        // Horizontal step between points: one day gives 0, so the single point sits at x0; five
        // days give 940/4 = 235 px.
        double paso = n <= 1 ? 0 : (double) w / (n - 1);
        int i = 0;
        // -1 means no previous point yet, so no segment is drawn before the first dot; real x
        // values start at 82.
        int px = -1;
        int py = -1;
        g.setStroke(new BasicStroke(3f));

        for (Map.Entry<LocalDate, Integer> e : temporal.getEventosPorDia().entrySet()) {
            int v = e.getValue() == null ? 0 : e.getValue();
            int x = x0 + (int) Math.round(i * paso);
            // Height scales against the largest value: v=50, max=200 and h=285 give 71 px, which
            // puts the dot at y=334.
            int y = y0 - (int) Math.round((double) v / max * h);

            if (px >= 0) {
                g.setColor(AZUL);
                g.drawLine(px, py, x, y);
            }
            g.setColor(i % 6 == 0 ? AMARILLO : AZUL_2);
            g.fillOval(x - 5, y - 5, 10, 10);

            // With 12 days or fewer every date is labelled. Otherwise the first, the last and
            // every n/6-th date are labelled; for n=30 that is indices 0, 5, 10, 15, 20, 25 and
            // 29.
            if (n <= 12 || i == 0 || i == n - 1 || i % Math.max(1, n / 6) == 0) {
                g.setFont(new Font("SansSerif", Font.PLAIN, 13));
                g.setColor(TEXTO_SUAVE);
                String lab = FECHA_CORTA.format(e.getKey());
                centrar(g, lab, x, y0 + 26);
            }
            px = x;
            py = y;
            i++;
        }
        g.dispose();
        return png(img);
    }

    /**
     * Plots the running total per day. Negative and null values count as 0. The scale uses the
     * grand total, so the last point always reaches the top of the plot. Daily values 3, 0 and 7
     * give a total of 10 and points at 30%, 30% and 100% of h.
     */
    static byte[] evolucionAcumulada(ResultadoTemporalAnalitico temporal) throws IOException {
        if (temporal == null || temporal.getEventosPorDia().isEmpty()) {
            return new byte[0];
        }
        BufferedImage img = lienzo(1100, 500);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int x0 = 82;
        int y0 = 405;
        int w = 940;
        int h = 285;
        ejes(g, x0, y0, w, h, "Evolución acumulada de registros");

        long total = 0;
        for (Integer v : temporal.getEventosPorDia().values()) {
            total += Math.max(0, v == null ? 0 : v);
        }
        // Math.max(1, …) avoids dividing by zero when every day is zero; in that case all points
        // stay on the baseline.
        long max = Math.max(1, total);

        int n = temporal.getEventosPorDia().size();
        double paso = n <= 1 ? 0 : (double) w / (n - 1);
        int i = 0;
        int px = -1;
        int py = -1;
        long acumulado = 0;
        g.setStroke(new BasicStroke(3f));

        for (Map.Entry<LocalDate, Integer> e : temporal.getEventosPorDia().entrySet()) {
            acumulado += Math.max(0, e.getValue() == null ? 0 : e.getValue());
            int x = x0 + (int) Math.round(i * paso);
            int y = y0 - (int) Math.round((double) acumulado / max * h);

            if (px >= 0) {
                g.setColor(AZUL_2);
                g.drawLine(px, py, x, y);
            }
            g.setColor(i == n - 1 ? AMARILLO : AZUL);
            g.fillOval(x - 5, y - 5, 10, 10);

            if (n <= 12 || i == 0 || i == n - 1 || i % Math.max(1, n / 6) == 0) {
                g.setFont(new Font("SansSerif", Font.PLAIN, 13));
                g.setColor(TEXTO_SUAVE);
                String lab = FECHA_CORTA.format(e.getKey());
                centrar(g, lab, x, y0 + 26);
            }
            px = x;
            py = y;
            i++;
        }

        // The grand total is drawn right-aligned to the plot's right edge, just below the title.
        g.setFont(new Font("SansSerif", Font.BOLD, 14));
        g.setColor(TEXTO);
        String totalTexto = "Total acumulado: " + total;
        g.drawString(totalTexto, x0 + w - g.getFontMetrics().stringWidth(totalTexto), 86);

        g.dispose();
        return png(img);
    }

    /**
     * Always draws 24 bars labelled 00 to 23. Hours absent from the map show as 0, so the keys are
     * expected to be Integer hours.
     */
    static byte[] horas(ResultadoTemporalAnalitico temporal) throws IOException {
        if (temporal == null) {
            return new byte[0];
        }
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        for (int h = 0; h < 24; h++) {
            Integer v = temporal.getEventosPorHora().get(h);
            datos.put(String.format(Locale.ROOT, "%02d", h), v == null ? 0L : v.longValue());
        }
        return barras("Registros por hora", datos, 1100, 480);
    }

    /**
     * DayOfWeek.values() runs Monday to Sunday, which fixes the bar order. Labels are short names
     * in the es-AR locale, and missing days show as 0.
     */
    static byte[] diasSemana(ResultadoTemporalAnalitico temporal) throws IOException {
        if (temporal == null) {
            return new byte[0];
        }
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        for (DayOfWeek d : DayOfWeek.values()) {
            Integer v = temporal.getEventosPorDiaSemana().get(d);
            String lab = d.getDisplayName(TextStyle.SHORT, new Locale("es", "AR"));
            datos.put(lab, v == null ? 0L : v.longValue());
        }
        return barras("Registros por día de la semana", datos, 1000, 420);
    }

    /**
     * The loops read data[d][h] for d below 7 and h below 24, so the array must be at least 7 by
     * 24. Row 0 is Monday, because the label uses DayOfWeek.of(d + 1). max starts at 1, so an
     * all-zero matrix draws pale cells without dividing by zero.
     */
    static byte[] heatmap(ResultadoTemporalAnalitico temporal) throws IOException {
        if (temporal == null) {
            return new byte[0];
        }
        int[][] data = temporal.getMapaCalorDiaHora();
        int max = 1;
        for (int[] fila : data) {
            for (int v : fila) {
                max = Math.max(max, v);
            }
        }

        BufferedImage img = lienzo(1180, 520);
        Graphics2D g = img.createGraphics();
        preparar(g);

        g.setFont(new Font("SansSerif", Font.BOLD, 25));
        g.setColor(AZUL);
        g.drawString("Mapa de calor día / hora", 76, 58);

        // Cells are 39 by 47 px with a 3 and 5 px gap. The 24 columns span 936 px from x=118 and
        // the 7 rows span 329 px from y=105, both inside the 1180x520 canvas.
        int x0 = 118;
        int y0 = 105;
        int cw = 39;
        int ch = 47;

        g.setFont(new Font("SansSerif", Font.PLAIN, 12));
        for (int h = 0; h < 24; h++) {
            g.setColor(TEXTO_SUAVE);
            centrar(g, String.format(Locale.ROOT, "%02d", h), x0 + h * cw + cw / 2, y0 - 13);
        }

        for (int d = 0; d < 7; d++) {
            DayOfWeek dow = DayOfWeek.of(d + 1);
            String lab = dow.getDisplayName(TextStyle.SHORT, new Locale("es", "AR"));
            g.setColor(TEXTO_SUAVE);
            g.drawString(lab, 64, y0 + d * ch + 29);

            for (int h = 0; h < 24; h++) {
                int v = data[d][h];
                // f is the cell's share of the largest cell, from 0 to 1. At f=0 the colour is
                // (239,246,250) and at f=1 it is (55,95,132); lim keeps every component within 0
                // to 255.
                double f = (double) v / max;
                // azul pálido -> azul profundo según la intensidad relativa.
                int r = (int) Math.round(239 - f * 184);
                int gr = (int) Math.round(246 - f * 151);
                int b = (int) Math.round(250 - f * 118);
                g.setColor(new Color(lim(r), lim(gr), lim(b)));
                g.fillRoundRect(x0 + h * cw, y0 + d * ch, cw - 3, ch - 5, 5, 5);
                if (v > 0) {
                    // Cells above 58% intensity use white text so the number stays readable on
                    // dark blue; zero cells get no number at all.
                    g.setColor(f > 0.58 ? Color.WHITE : TEXTO);
                    centrar(g, String.valueOf(v), x0 + h * cw + (cw - 3) / 2, y0 + d * ch + 27);
                }
            }
        }
        g.dispose();
        return png(img);
    }

    /**
     * Uses up to five duration buckets and fills any missing index with 0. If every bucket is
     * zero, the map is cleared and the same chart size is reused for identifier and source counts,
     * under a different title. getRangosDuracion must not return null, because its length is read.
     */
    static byte[] comunicacionesTecnica(MetricasComunicacionTecnicaVisual m) throws IOException {
        if (m == null) {
            return new byte[0];
        }
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        long[] rangos = m.getRangosDuracion();
        datos.put("≤30 s", rangos.length > 0 ? rangos[0] : 0L);
        datos.put("31–60 s", rangos.length > 1 ? rangos[1] : 0L);
        datos.put("1–2 min", rangos.length > 2 ? rangos[2] : 0L);
        datos.put("2–5 min", rangos.length > 3 ? rangos[3] : 0L);
        datos.put(">5 min", rangos.length > 4 ? rangos[4] : 0L);

        long totalRangos = 0;
        for (Long v : datos.values()) {
            totalRangos += v == null ? 0L : v;
        }
        if (totalRangos <= 0) {
            datos.clear();
            datos.put("Con IMEI", m.getRegistrosConImei());
            datos.put("Con IMSI", m.getRegistrosConImsi());
            datos.put("Con IP", m.getRegistrosConIp());
            datos.put("GENERAL", m.getRegistrosGeneral());
            datos.put("OTRAS", m.getRegistrosOtrasFuentes());
            return barras("Comunicaciones e identidad técnica", datos, 1100, 430);
        }
        return barras("Rangos de duración de llamadas", datos, 1100, 430);
    }

    /**
     * An empty node list gives an empty array instead of a blank network image; the caller chooses
     * the size.
     */
    static byte[] red(ResultadoRedMultirrelacionalUnificada red, int ancho, int alto) throws IOException {
        if (red == null || red.getNodos().isEmpty()) {
            return new byte[0];
        }
        ImageIcon icon = GeneradorGraficosAnalisis.generarRedRelacional(red, ancho, alto);
        return iconoAPng(icon);
    }

    /**
     * Same labelling and duplicate-key behaviour as viajesPorEntidadDirigidos, but with a cap of
     * 12 entities and charting each entity's record count.
     */
    static byte[] registrosPorEntidadDirigida(ResultadoExploracionEntidad360 explorador) throws IOException {
        if (explorador == null || explorador.getEntidades().isEmpty()) {
            return new byte[0];
        }
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        int i = 0;
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) {
                continue;
            }
            String nombre = e.getEntidadVisible();
            if (nombre == null || nombre.trim().isEmpty()) {
                nombre = e.getConsultaOriginal();
            }
            if (nombre == null || nombre.trim().isEmpty()) {
                nombre = "Entidad " + (i + 1);
            }
            datos.put(abreviar(nombre, 18), e.getRegistros());
            if (++i >= 12) {
                break;
            }
        }
        return barras("Registros asociados por entidad objetivo", datos, 1100, 460);
    }

    /**
     * Adds the four record-type counters over the non-null entities into one four-bar chart.
     */
    static byte[] actividadPorTipoDirigida(ResultadoExploracionEntidad360 explorador) throws IOException {
        if (explorador == null || explorador.getEntidades().isEmpty()) {
            return new byte[0];
        }
        long llamadas = 0, sms = 0, gprs = 0, otros = 0;
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) {
                continue;
            }
            llamadas += e.getLlamadas();
            sms += e.getSms();
            gprs += e.getGprs();
            otros += e.getOtros();
        }
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        datos.put("Llamadas", llamadas);
        datos.put("SMS", sms);
        datos.put("GPRS", gprs);
        datos.put("Otros", otros);
        return barras("Actividad asociada a los objetivos", datos, 1000, 410);
    }

    /**
     * Adds up the sizes of each entity's IMEI, IMSI and IP collections. A value seen on two
     * entities is counted once for each.
     */
    static byte[] identidadTecnicaDirigida(ResultadoExploracionEntidad360 explorador) throws IOException {
        if (explorador == null || explorador.getEntidades().isEmpty()) {
            return new byte[0];
        }
        long imei = 0, imsi = 0, ip = 0;
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) {
                continue;
            }
            imei += e.getImei().size();
            imsi += e.getImsi().size();
            ip += e.getIp().size();
        }
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        datos.put("IMEI", imei);
        datos.put("IMSI", imsi);
        datos.put("IP", ip);
        return barras("Identidad técnica observada", datos, 900, 390);
    }

    /**
     * "Ident. técnica" adds the sizes of the shared IMEI, IMSI and IP collections of every
     * comparison; the other bars add the matching per-comparison counters.
     */
    static byte[] comparacionesDirigidas(ResultadoExploracionEntidad360 explorador) throws IOException {
        if (explorador == null || explorador.getComparaciones().isEmpty()) {
            return new byte[0];
        }
        long directas = 0, temporales = 0, espacioTemporales = 0, espaciales = 0, tecnicas = 0, movilidad = 0;
        for (ResultadoComparacionEntidades360 c : explorador.getComparaciones()) {
            if (c == null) {
                continue;
            }
            directas += c.getRelacionesDirectas();
            temporales += c.getCoincidenciasTemporales();
            espacioTemporales += c.getCoincidenciasEspacioTemporales();
            espaciales += c.getContextosEspacialesTotales();
            tecnicas += c.getImeiCompartidos().size() + c.getImsiCompartidos().size() + c.getIpCompartidas().size();
            movilidad += c.getTrayectoriasCompatibles();
        }
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        datos.put("Directas", directas);
        datos.put("Temporales", temporales);
        datos.put("Espacio-T", espacioTemporales);
        datos.put("Espaciales", espaciales);
        datos.put("Ident. técnica", tecnicas);
        datos.put("Movilidad", movilidad);
        return barras("Indicadores del comparador X ↔ Y", datos, 1100, 430);
    }

    /**
     * Adds cells, localities, provinces and trips across entities. The totals add per-entity
     * figures and do not merge them.
     */
    static byte[] coberturaDirigida(ResultadoExploracionEntidad360 explorador) throws IOException {
        if (explorador == null || explorador.getEntidades().isEmpty()) {
            return new byte[0];
        }
        long celdas = 0, localidades = 0, provincias = 0, viajes = 0;
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) {
                continue;
            }
            celdas += e.getCeldas();
            localidades += e.getLocalidades();
            provincias += e.getProvincias();
            viajes += e.getViajesTotales();
        }
        LinkedHashMap<String, Long> datos = new LinkedHashMap<>();
        datos.put("Celdas", celdas);
        datos.put("Localidades", localidades);
        datos.put("Provincias", provincias);
        datos.put("Viajes", viajes);
        return barras("Geografía y movilidad documentada", datos, 1000, 410);
    }

    /**
     * General bar chart: one bar per entry, in map order. The plot starts at x=82 with its
     * baseline 74 px above the bottom; it is ancho-145 wide and alto-170 tall. For 1000x420 that
     * is a 346 baseline, 250 px of height and 855 px of width, and four bars get 213.75 px slots
     * with 132 px bars.
     */
    static byte[] barras(String titulo, LinkedHashMap<String, Long> datos, int ancho, int alto) throws IOException {
        if (datos == null || datos.isEmpty()) {
            return new byte[0];
        }
        BufferedImage img = lienzo(ancho, alto);
        Graphics2D g = img.createGraphics();
        preparar(g);

        int x0 = 82;
        int y0 = alto - 74;
        int w = ancho - 145;
        int h = alto - 170;
        ejes(g, x0, y0, w, h, titulo);

        // The scale floor of 1 avoids division by zero. Null values count as 0 and negative values
        // are clamped to 0 before scaling.
        long max = 1;
        for (Long v : datos.values()) {
            max = Math.max(max, v == null ? 0L : v);
        }

        int n = Math.max(1, datos.size());
        double espacio = (double) w / n;
        int i = 0;
        g.setFont(new Font("SansSerif", Font.PLAIN, 13));
        for (Map.Entry<String, Long> e : datos.entrySet()) {
            long v = e.getValue() == null ? 0L : Math.max(0, e.getValue());
            int bh = (int) Math.round((double) v / max * h);
            // Bars fill 62% of their slot but are never narrower than 8 px, so many entries can
            // push bars past the plot width.
            int bw = (int) Math.max(8, espacio * 0.62);
            int x = x0 + (int) Math.round(i * espacio + (espacio - bw) / 2.0);
            int y = y0 - bh;

            // Every bar equal to the maximum is highlighted, so ties are all yellow; when every
            // value is 0, max stays 1 and no bar is highlighted.
            g.setColor(v == max && max > 0 ? AMARILLO : AZUL);
            g.fillRoundRect(x, y, bw, bh, 8, 8);
            g.setColor(TEXTO);
            // The value label never goes above y=76, which keeps it below the title baseline at 48
            // even for full-height bars.
            centrar(g, String.valueOf(v), x + bw / 2, Math.max(76, y - 8));
            g.setColor(TEXTO_SUAVE);
            centrar(g, abreviar(e.getKey(), 12), x + bw / 2, y0 + 24);
            i++;
        }
        g.dispose();
        return png(img);
    }

    /**
     * Opaque RGB canvas: white, with a rounded FONDO panel inset 18 px on every side.
     */
    private static BufferedImage lienzo(int w, int h) {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = i.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(FONDO);
        g.fillRoundRect(18, 18, w - 36, h - 36, 18, 18);
        g.dispose();
        return i;
    }

    /**
     * Rendering hints belong to one Graphics2D, so this is called on each context right after
     * createGraphics.
     */
    private static void preparar(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Draws the baseline, the vertical axis and four light gridlines at quarter heights, then the
     * title at y=48. It leaves the bold 24 px font, the AZUL colour and a 1.2 stroke set, so
     * callers set their own font and stroke afterwards.
     */
    private static void ejes(Graphics2D g, int x0, int y0, int w, int h, String titulo) {
        g.setColor(GRILLA);
        g.setStroke(new BasicStroke(1.2f));
        g.drawLine(x0, y0, x0 + w, y0);
        g.drawLine(x0, y0, x0, y0 - h);
        for (int i = 1; i <= 4; i++) {
            int y = y0 - i * h / 4;
            g.setColor(new Color(230, 236, 240));
            g.drawLine(x0, y, x0 + w, y);
        }
        g.setFont(new Font("SansSerif", Font.BOLD, 24));
        g.setColor(AZUL);
        g.drawString(titulo == null ? "" : titulo, x0, 48);
    }

    /**
     * Centres horizontally only, using the current font; y is the text baseline. Null is drawn as
     * an empty string.
     */
    private static void centrar(Graphics2D g, String s, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(s == null ? "" : s, x - fm.stringWidth(s == null ? "" : s) / 2, y);
    }

    /**
     * Cuts to n-1 characters and adds an ellipsis, so the result is n characters long: a
     * 16-character label with n=12 keeps 11 characters plus "…". Null becomes "", and at least one
     * character is kept when n is 1 or less.
     */
    private static String abreviar(String s, int n) {
        String t = s == null ? "" : s.trim();
        if (t.length() <= n) {
            return t;
        }
        return t.substring(0, Math.max(1, n - 1)) + "…";
    }

    private static int lim(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * Redraws the icon into a new ARGB buffer so ImageIO gets a BufferedImage whatever image type
     * the icon holds. Icons with a width or height of zero or less give an empty array.
     */
    private static byte[] iconoAPng(ImageIcon icon) throws IOException {
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return new byte[0];
        }
        BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        preparar(g);
        Image image = icon.getImage();
        g.drawImage(image, 0, 0, icon.getIconWidth(), icon.getIconHeight(), null);
        g.dispose();
        return png(img);
    }

    /**
     * Encodes to PNG in memory; write failures reach the caller as IOException.
     */
    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
