/*
 * Renders chronological activity from analysis results as timeline images, with one horizontal row
 * per entity on a shared time axis that has six labeled ticks. For a base result, event start
 * times are collected per entity, sorted and merged into bars wherever consecutive events are no
 * farther apart than the configured time window, with a dot for each event. For a unified result,
 * the intervals each timeline already carries are drawn as bars directly. Both overloads share the
 * axis, x-position and label-truncation helpers and return null when nothing can be plotted, and
 * generarPng encodes the unified image as PNG bytes.
 */
package Herramientas;

import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.IntervaloActividadTemporalUnificada;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoLineaTiempoEntidadUnificada;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Representación gráfica de actividad cronológica. Es una herramienta visual,
 * no una decisión analítica.
 */
public final class GeneradorTimelineAnalisis {

    /**
     * Axis labels show day, month, hour and minute only, so on spans of a few minutes neighbouring
     * ticks can print the same text.
     */
    private static final DateTimeFormatter FORMATO_EJE =
        DateTimeFormatter.ofPattern("dd/MM HH:mm");
    /**
     * Row colors are chosen by row index modulo 8, so the ninth row reuses the first color.
     */
    private static final Color[] PALETA = new Color[] {
        new Color(46, 111, 180),
        new Color(214, 103, 42),
        new Color(57, 145, 89),
        new Color(158, 86, 173),
        new Color(181, 145, 37),
        new Color(48, 143, 151),
        new Color(185, 72, 97),
        new Color(100, 112, 124)
    };

    /**
     * Only static methods are offered, so no instances are created.
     */
    private GeneradorTimelineAnalisis() {
    }

    /**
     * Returns null for a null result or one without entities; otherwise rows follow the order of
     * getEntidades().
     */
    public static ImageIcon generar(ResultadoAnalisisBase resultado) {
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            return null;
        }

        // Keys are entity ids in entity order, and each list is already sorted ascending, which
        // agruparSesiones relies on.
        Map<Long, List<LocalDateTime>> tiempos = construirTiempos(resultado);
        LocalDateTime minimo = null;
        LocalDateTime maximo = null;

        for (List<LocalDateTime> lista : tiempos.values()) {
            for (LocalDateTime momento : lista) {
                if (minimo == null || momento.isBefore(minimo)) {
                    minimo = momento;
                }
                if (maximo == null || momento.isAfter(maximo)) {
                    maximo = momento;
                }
            }
        }

        // Entities can exist while none has a usable single-entity event; that case also yields
        // null instead of an empty chart.
        if (minimo == null || maximo == null) {
            return null;
        }

        // A single instant would give a zero-length axis, so one minute is added; ticks are then
        // 12 seconds apart.
        if (minimo.equals(maximo)) {
            maximo = maximo.plusMinutes(1);
        }

        int cantidad = resultado.getEntidades().size();
        int ancho = 1180;
        // Height is 34 px per entity plus 95, kept between 250 and 700. Three entities give 197,
        // which becomes 250; five give 265; from 18 entities on, it stays at 700 unless the
        // 93 px of margins plus 22 px per row need more, in which case it grows to fit them.
        int alto = Math.max(Math.max(250, Math.min(700, 95 + cantidad * 34)),
            93 + cantidad * 22);
        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = imagen.createGraphics();

        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(250, 250, 250));
            g.fillRect(0, 0, ancho, alto);

            int izquierda = 230;
            int derecha = 35;
            int arriba = 48;
            int abajo = 45;
            int anchoEje = ancho - izquierda - derecha;
            // The vertical margins total 93 px, matching the height formula, so altoEje is at
            // least 22 px per entity and rows never overflow the plot.
            int altoEje = alto - arriba - abajo;

            g.setFont(new Font("Arial", Font.BOLD, 13));
            g.setColor(new Color(45, 45, 45));
            g.drawString("TIMELINE MULTIENTIDAD", 18, 23);

            dibujarEjeTemporal(g, minimo, maximo, izquierda, arriba, anchoEje, altoEje);

            // The floor of 1 keeps the division in posicionX away from zero.
            long totalSegundos = Math.max(1, Duration.between(minimo, maximo).getSeconds());
            // The gap threshold for merging events is the configured window in seconds, never
            // below 60; a 10-minute window gives 600.
            long sesionMaxSegundos =
                Math.max(60L, resultado.getConfiguracion().getVentanaTemporalMinutos() * 60L);
            // Rows split the plot height evenly: with 3 entities the height is 250, altoEje is 157
            // and each row gets 52 px.
            int pasoFila = Math.max(22, altoEje / Math.max(1, cantidad));

            for (int i = 0; i < resultado.getEntidades().size(); i++) {
                EntidadAnalitica entidad = resultado.getEntidades().get(i);
                List<LocalDateTime> lista =
                    tiempos.getOrDefault(entidad.getIdAbonado(), new ArrayList<LocalDateTime>());
                // Centers the row inside its band; for the first of those 52 px rows, y is 48 + 26
                // = 74.
                int y = arriba + i * pasoFila + pasoFila / 2;
                Color color = PALETA[i % PALETA.length];

                g.setFont(new Font("Arial", Font.PLAIN, 11));
                g.setColor(new Color(50, 50, 50));
                // Labels start at x 12 and are cut to 205 px so they end before the plot's left
                // edge at 230.
                dibujarTextoAjustado(g, entidad.getEtiquetaVisible(),
                    12, y + 4, izquierda - 25);
                g.setColor(new Color(218, 218, 218));
                g.setStroke(new BasicStroke(1f));
                g.drawLine(izquierda, y, izquierda + anchoEje, y);

                // An entity without events keeps its label and gray baseline but gets no bars or
                // dots.
                if (lista.isEmpty()) {
                    continue;
                }

                List<Intervalo> sesiones = agruparSesiones(lista, sesionMaxSegundos);
                g.setColor(color);
                g.setStroke(new BasicStroke(7f,
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (Intervalo sesion : sesiones) {
                    int x1 = posicionX(sesion.desde, minimo, totalSegundos, izquierda, anchoEje);
                    int x2 = posicionX(sesion.hasta, minimo, totalSegundos, izquierda, anchoEje);
                    // A session of one event, or of events closer than one pixel, would have zero
                    // length, so it is widened to 3 px to stay visible under the round caps.
                    if (x2 <= x1) {
                        x2 = x1 + 3;
                    }
                    g.drawLine(x1, y, x2, y);
                }

                g.setStroke(new BasicStroke(1f));
                // Each event also gets a 5 px dot centered on its position, drawn after the bars
                // so it stays on top.
                for (LocalDateTime momento : lista) {
                    int x = posicionX(momento, minimo, totalSegundos, izquierda, anchoEje);
                    g.fillOval(x - 2, y - 2, 5, 5);
                }
            }

            g.setFont(new Font("Arial", Font.PLAIN, 10));
            g.setColor(new Color(90, 90, 90));
            g.drawString(
                "Las barras agrupan eventos consecutivos separados por no más de la ventana temporal configurada.",
                izquierda, alto - 10);

        } finally {
            // Released in finally so the graphics context is freed even if drawing throws.
            g.dispose();
        }

        return new ImageIcon(imagen);
    }

    /**
     * Unlike the base overload, bars come from the intervals already stored on each timeline, and
     * no per-event dots are drawn.
     */
    public static ImageIcon generar(ResultadoAnalisisUnificado resultado) {
        if (resultado == null || resultado.getActividadTemporalCruzada() == null) {
            return null;
        }

        ResultadoActividadTemporalUnificada actividad =
            resultado.getActividadTemporalCruzada();
        List<ResultadoLineaTiempoEntidadUnificada> lineas =
            actividad.getLineasTiempo();
        if (lineas == null || lineas.isEmpty()) {
            return null;
        }

        LocalDateTime minimo = null;
        LocalDateTime maximo = null;
        // The axis runs from the earliest getPrimera() to the latest getUltima(); null lines and
        // null bounds are ignored here.
        for (ResultadoLineaTiempoEntidadUnificada linea : lineas) {
            if (linea == null) {
                continue;
            }
            if (linea.getPrimera() != null
                && (minimo == null || linea.getPrimera().isBefore(minimo))) {
                minimo = linea.getPrimera();
            }
            if (linea.getUltima() != null
                && (maximo == null || linea.getUltima().isAfter(maximo))) {
                maximo = linea.getUltima();
            }
        }
        if (minimo == null || maximo == null) {
            return null;
        }
        if (minimo.equals(maximo)) {
            maximo = maximo.plusMinutes(1);
        }

        int cantidad = lineas.size();
        int ancho = 1180;
        // Height is 30 px per line plus 110, kept between 250 and 820, unless the 104 px of
        // margins plus 20 px per row need more, in which case it grows to fit them.
        int alto = Math.max(Math.max(250, Math.min(820, 110 + cantidad * 30)),
            104 + cantidad * 20);
        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = imagen.createGraphics();

        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(250, 250, 250));
            g.fillRect(0, 0, ancho, alto);

            int izquierda = 250;
            int derecha = 35;
            int arriba = 52;
            int abajo = 52;
            int anchoEje = ancho - izquierda - derecha;
            int altoEje = alto - arriba - abajo;

            g.setFont(new Font("Arial", Font.BOLD, 13));
            g.setColor(new Color(45, 45, 45));
            g.drawString("LÍNEA DE TIEMPO COMPARADA", 18, 23);

            dibujarEjeTemporal(g, minimo, maximo, izquierda, arriba, anchoEje, altoEje);
            long totalSegundos = Math.max(1, Duration.between(minimo, maximo).getSeconds());
            int pasoFila = Math.max(20, altoEje / Math.max(1, cantidad));

            for (int i = 0; i < lineas.size(); i++) {
                ResultadoLineaTiempoEntidadUnificada linea = lineas.get(i);
                // A null entry keeps its index, so it leaves an empty band and the following rows
                // keep their colors by position.
                if (linea == null) {
                    continue;
                }
                int y = arriba + i * pasoFila + pasoFila / 2;
                Color color = PALETA[i % PALETA.length];
                g.setFont(new Font("Arial", Font.PLAIN, 11));
                g.setColor(new Color(50, 50, 50));
                // The observations text is appended in brackets, and the whole label is truncated
                // as one string.
                String etiqueta = linea.getEntidadVisible()
                    + "  [" + linea.getObservaciones() + "]";
                dibujarTextoAjustado(g, etiqueta, 12, y + 4, izquierda - 25);
                g.setColor(new Color(218, 218, 218));
                g.setStroke(new BasicStroke(1f));
                g.drawLine(izquierda, y, izquierda + anchoEje, y);

                g.setColor(color);
                g.setStroke(new BasicStroke(7f,
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (IntervaloActividadTemporalUnificada intervalo : linea.getIntervalos()) {
                    // Intervals missing either end are skipped rather than drawn open-ended.
                    if (intervalo == null
                        || intervalo.getDesde() == null
                        || intervalo.getHasta() == null) {
                        continue;
                    }
                    int x1 = posicionX(intervalo.getDesde(), minimo,
                        totalSegundos, izquierda, anchoEje);
                    int x2 = posicionX(intervalo.getHasta(), minimo,
                        totalSegundos, izquierda, anchoEje);
                    if (x2 <= x1) {
                        x2 = x1 + 3;
                    }
                    g.drawLine(x1, y, x2, y);
                }
            }

            g.setFont(new Font("Arial", Font.PLAIN, 10));
            g.setColor(new Color(90, 90, 90));
            String nota =
                "Cada barra agrupa actividad consecutiva dentro de la ventana temporal configurada.";
            // The extra sentence appears only when the activity result flags its visual timeline
            // as truncated.
            if (actividad.isLineaTiempoVisualTruncada()) {
                nota += " Vista acotada por rendimiento; no altera el universo ni los resultados probatorios.";
            }
            g.drawString(nota, izquierda, alto - 12);
        } finally {
            g.dispose();
        }

        return new ImageIcon(imagen);
    }

    /**
     * Never returns null: an empty array stands for no image or a failed encoding.
     */
    public static byte[] generarPng(ResultadoAnalisisUnificado resultado) {
        ImageIcon icono = generar(resultado);
        if (icono == null || icono.getIconWidth() <= 0 || icono.getIconHeight() <= 0) {
            return new byte[0];
        }
        BufferedImage imagen;
        // The icon built above wraps a BufferedImage, so this cast is the usual path; the repaint
        // branch covers any other Image kind.
        if (icono.getImage() instanceof BufferedImage) {
            imagen = (BufferedImage) icono.getImage();
        } else {
            imagen = new BufferedImage(
                icono.getIconWidth(), icono.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = imagen.createGraphics();
            try {
                icono.paintIcon(null, g, 0, 0);
            } finally {
                g.dispose();
            }
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(imagen, "png", out);
            return out.toByteArray();
        } catch (IOException ex) {
            return new byte[0];
        }
    }

    /**
     * Builds a sorted list of event start times per selected entity, ignoring events that are null
     * or have no start time.
     */
    private static Map<Long, List<LocalDateTime>> construirTiempos(
        ResultadoAnalisisBase resultado
    ) {
        LinkedHashMap<Long, List<LocalDateTime>> salida = new LinkedHashMap<>();
        for (EntidadAnalitica entidad : resultado.getEntidades()) {
            // Every selected entity gets a list up front, so containsKey below also tells whether
            // a related id belongs to the selection.
            salida.put(entidad.getIdAbonado(), new ArrayList<LocalDateTime>());
        }

        for (EventoAnalitico evento : resultado.getEventos()) {
            LocalDateTime momento = evento == null ? null : evento.getInicioTemporal();
            if (momento == null) {
                continue;
            }

            Long unicaEntidad = null;
            int cantidadSeleccionadas = 0;
            // Occurrences are counted rather than distinct ids, so an id listed twice in one event
            // counts as two and the event is dropped.
            for (Long id : evento.getIdsAbonadosRelacionados()) {
                if (salida.containsKey(id)) {
                    unicaEntidad = id;
                    cantidadSeleccionadas++;
                }
            }

            // La línea de tiempo muestra únicamente actividad propia de una entidad:
            // los eventos que relacionan varias entidades seleccionadas no se dibujan.
            if (cantidadSeleccionadas == 1 && unicaEntidad != null) {
                salida.get(unicaEntidad).add(momento);
            }
        }

        for (List<LocalDateTime> lista : salida.values()) {
            // Sorting is needed because sessions are built from consecutive gaps.
            lista.sort(Comparator.naturalOrder());
        }
        return salida;
    }

    /**
     * Splits sorted moments into sessions, closing one whenever the gap to the next moment exceeds
     * maxGapSegundos. With 600 s, the moments 10:00, 10:05, 10:20 and 10:22 have gaps of 300, 900
     * and 120 s, giving 10:00–10:05 and 10:20–10:22. A gap exactly equal to the limit stays in the
     * same session.
     */
    private static List<Intervalo> agruparSesiones(
        List<LocalDateTime> momentos,
        long maxGapSegundos
    ) {
        List<Intervalo> salida = new ArrayList<>();
        if (momentos == null || momentos.isEmpty()) {
            return salida;
        }

        LocalDateTime inicio = momentos.get(0);
        LocalDateTime ultimo = inicio;
        for (int i = 1; i < momentos.size(); i++) {
            LocalDateTime actual = momentos.get(i);
            long gap = Duration.between(ultimo, actual).getSeconds();
            if (gap > maxGapSegundos) {
                salida.add(new Intervalo(inicio, ultimo));
                inicio = actual;
            }
            ultimo = actual;
        }
        // The last open session is only added after the loop, so a single moment yields one
        // zero-length interval.
        salida.add(new Intervalo(inicio, ultimo));
        return salida;
    }

    /**
     * Draws six vertical grid lines at fifths of the plot width, each labeled with the matching
     * instant centered 10 px above the plot. With a width of 915 and a left edge of 230, the lines
     * fall at x 230, 413, 596, 779, 962 and 1145.
     */
    private static void dibujarEjeTemporal(
        Graphics2D g,
        LocalDateTime minimo,
        LocalDateTime maximo,
        int izquierda,
        int arriba,
        int ancho,
        int alto
    ) {
        g.setFont(new Font("Arial", Font.PLAIN, 10));
        for (int i = 0; i <= 5; i++) {
            double proporcion = i / 5.0;
            int x = izquierda + (int) Math.round(ancho * proporcion);
            g.setColor(new Color(225, 225, 225));
            g.drawLine(x, arriba, x, arriba + alto);

            long total = Duration.between(minimo, maximo).getSeconds();
            LocalDateTime momento =
                minimo.plusSeconds(Math.round(total * proporcion));
            String texto = FORMATO_EJE.format(momento);
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(texto);
            g.setColor(new Color(75, 75, 75));
            g.drawString(texto, x - w / 2, arriba - 10);
        }
    }

    /**
     * Maps an instant linearly onto the plot width, clamped to both ends. With 3600 s in total, an
     * instant 900 s after the start gives 0.25, and 230 + round(915 × 0.25) = 459.
     */
    private static int posicionX(
        LocalDateTime momento,
        LocalDateTime minimo,
        long totalSegundos,
        int izquierda,
        int ancho
    ) {
        long desdeInicio = Math.max(0, Duration.between(minimo, momento).getSeconds());
        double proporcion = Math.min(1.0, (double) desdeInicio / totalSegundos);
        return izquierda + (int) Math.round(ancho * proporcion);
    }

    /**
     * Draws a null text as empty; when the text is too wide, it drops one trailing character at a
     * time until the text plus "..." fits, and draws only "..." if nothing fits.
     */
    private static void dibujarTextoAjustado(
        Graphics2D g,
        String texto,
        int x,
        int y,
        int anchoMaximo
    ) {
        String valor = texto == null ? "" : texto;
        FontMetrics fm = g.getFontMetrics();
        if (fm.stringWidth(valor) <= anchoMaximo) {
            g.drawString(valor, x, y);
            return;
        }

        String sufijo = "...";
        while (!valor.isEmpty()
            && fm.stringWidth(valor + sufijo) > anchoMaximo) {
            valor = valor.substring(0, valor.length() - 1);
        }
        g.drawString(valor + sufijo, x, y);
    }

    /**
     * Holds the first and last moment of one session; desde never comes after hasta because the
     * moments are sorted.
     */
    private static final class Intervalo {

        private final LocalDateTime desde;
        private final LocalDateTime hasta;

        private Intervalo(LocalDateTime desde, LocalDateTime hasta) {
            this.desde = desde;
            this.hasta = hasta;
        }
    }
}
