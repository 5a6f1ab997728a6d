/*
 * Draws the directed-analysis dashboards as images from an exploration result that has already
 * been computed. It does not run the analysis again. Each public generator does the same three
 * steps. First, indicesActivos picks which entities take part. Second, agregar folds their
 * counters, plus the per-entity profiles from CacheMetricasVisualesDirigidas360, into one
 * Agregado. Third, panels are laid out and the drawing primitives paint onto a single Graphics2D,
 * which is disposed in a finally block. The interactive variant also records clickable rectangles
 * in image pixel coordinates, in drawing order, and returns them with the image in
 * ResultadoTableroInteractivo360.
 */
package Herramientas;

import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoContactoEntidad360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoViajeEntidad360;

import Servicios.CacheMetricasVisualesDirigidas360;
import Servicios.MetricasVisualesDirigidas360;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Generación de tableros visuales del análisis dirigido.
 *
 * <p>Esta clase no recalcula el análisis. Solo consume el resultado vigente y
 * las métricas visuales ya disponibles para construir imágenes de apoyo
 * visual.</p>
 */
public final class GeneradorGraficosAnalisisDirigido360 {

    /**
     * Every generator paints this colour over the whole image first, so it shows in the gaps
     * between panels.
     */
    private static final Color FONDO = new Color(250, 250, 250);

    private static final Color PANEL = Color.WHITE;

    private static final Color TEXTO = new Color(35, 35, 35);

    private static final Color TEXTO_SUAVE = new Color(95, 105, 116);

    /**
     * Light grey used for panel borders, chart baselines and grid lines, the empty donut, and the
     * unfilled track behind metric bars.
     */
    private static final Color REJILLA = new Color(224, 228, 232);

    private static final Color AZUL_OSCURO = new Color(10, 77, 125);

    private static final Color AZUL = new Color(35, 112, 184);

    private static final Color CELESTE = new Color(46, 139, 192);

    private static final Color TURQUESA = new Color(48, 151, 143);

    private static final Color VERDE = new Color(50, 145, 102);

    /**
     * Highlight colour. It marks the peak hour and peak weekday bars, the first row of a ranking,
     * the latest point of the daily line, and the incoming slice of the direction donut.
     */
    private static final Color NARANJA = new Color(224, 126, 48);

    private static final Color VIOLETA = new Color(121, 84, 160);

    private static final Color GRIS_AZUL = new Color(126, 145, 160);

    private static final Color ROJO = new Color(190, 70, 70);

    /**
     * Shared Arial fonts. Several primitives also create their own sizes inline, so changing these
     * does not restyle every label.
     */
    private static final Font TITULO = new Font("Arial", Font.BOLD, 15);

    private static final Font SUBTITULO = new Font("Arial", Font.BOLD, 12);

    private static final Font NORMAL = new Font("Arial", Font.PLAIN, 11);

    private static final Font CHICA = new Font("Arial", Font.PLAIN, 10);

    /**
     * The class only exposes static generators and nested result types, so it is never
     * instantiated.
     */
    private GeneradorGraficosAnalisisDirigido360() {
    }

    /** Destino funcional de una zona interactiva del tablero. */
    public enum DestinoGraficoDirigido360 {
        /**
         * RESUMEN is also the fallback destination, used when a region is built with a null
         * destination or when destino cannot resolve a name.
         */
        RESUMEN,
        TIEMPO,
        RELACIONES,
        CONTACTO,
        MOVILIDAD,
        IDENTIDAD,
        COMPARADOR
    }

    /**
     * Región clicable asociada al tablero generado. El origen está en píxeles
     * de la imagen producida por esta clase.
     */
    public static final class RegionInteraccionDirigida360 {

        /**
         * Both the constructor and getArea copy the rectangle, so no caller can move a region
         * after it has been recorded.
         */
        private final Rectangle area;

        private final DestinoGraficoDirigido360 destino;

        /**
         * Empty for panel-wide regions. Contact rows store the contact label here, so the receiver
         * can open that particular contact.
         */
        private final String clave;

        private final String tooltip;

        private RegionInteraccionDirigida360(Rectangle area,
                DestinoGraficoDirigido360 destino,
                String clave,
                String tooltip) {
            // Nulls become an empty rectangle, RESUMEN or empty strings, so getters never return
            // null. Text values are trimmed.
            this.area = area == null ? new Rectangle() : new Rectangle(area);
            this.destino = destino == null ? DestinoGraficoDirigido360.RESUMEN : destino;
            this.clave = clave == null ? "" : clave.trim();
            this.tooltip = tooltip == null ? "" : tooltip.trim();
        }

        public Rectangle getArea() {
            return new Rectangle(area);
        }

        public DestinoGraficoDirigido360 getDestino() {
            return destino;
        }

        public String getClave() {
            return clave;
        }

        public String getTooltip() {
            return tooltip;
        }

        /**
         * Rectangle.contains counts the right and bottom edges as outside. When two regions share
         * an edge, a pixel on that edge belongs to only one of them.
         */
        public boolean contiene(int x, int y) {
            return area.contains(x, y);
        }
    }

    /** Imagen del tablero acompañada por sus destinos interactivos. */
    public static final class ResultadoTableroInteractivo360 {

        /**
         * Null when the generator had nothing to draw (no result, no entities or no active index).
         * Callers must check it before display.
         */
        private final ImageIcon icono;

        private final List<RegionInteraccionDirigida360> regiones;

        private ResultadoTableroInteractivo360(ImageIcon icono,
                List<RegionInteraccionDirigida360> regiones) {
            this.icono = icono;
            // The incoming list is copied before being wrapped. Later changes to the caller's list
            // do not show here, and getRegiones returns a read-only view.
            this.regiones = Collections.unmodifiableList(regiones == null
                    ? Collections.<RegionInteraccionDirigida360>emptyList()
                    : new ArrayList<RegionInteraccionDirigida360>(regiones));
        }

        public ImageIcon getIcono() {
            return icono;
        }

        public List<RegionInteraccionDirigida360> getRegiones() {
            return regiones;
        }

        public RegionInteraccionDirigida360 buscar(int x, int y) {
            // Scans from the last region added back to the first, so where regions overlap the one
            // recorded later wins. Returns null for points in no region, such as the gaps between
            // panels or the footer.
            for (int i = regiones.size() - 1; i >= 0; i--) {
                RegionInteraccionDirigida360 r = regiones.get(i);
                if (r != null && r.contiene(x, y)) {
                    return r;
                }
            }
            return null;
        }
    }

    /**
     * Genera el tablero gráfico integral a partir del resultado vigente.
     */
    public static ImageIcon generarTablero(ResultadoExploracionEntidad360 resultado,
            int indiceEntidad,
            int anchoSolicitado,
            int altoSolicitado) {
        // The static dashboard answers null rather than a blank image when there is nothing to
        // aggregate.
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            return null;
        }
        // In CONJUNTO mode, or with a negative index, every entity is included. A non-negative
        // index past the end gives an empty list, which is also answered with null.
        List<Integer> indices = indicesActivos(resultado, indiceEntidad);
        if (indices.isEmpty()) {
            return null;
        }

        // A size of zero or less takes the default, and any other value is clamped. For example,
        // width 0 gives 1550, 3000 gives 2200 and 1000 gives 1200.
        final int ancho = limitar(anchoSolicitado, 1200, 2200, 1550);
        final int alto = limitar(altoSolicitado, 850, 1500, 1040);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            // A new TYPE_INT_RGB image starts with every pixel at zero (black), so the background
            // must be filled before any panel is drawn.
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            Agregado a = agregar(resultado, indices);
            int margen = 18;
            int sep = 12;
            int altoTarjeta = 72;
            int tarjetas = 6;
            // Six KPI cards share the width between the margins. At width 1550 that is (1550 - 36
            // - 60) / 6 = 242 px per card, with a floor of 150 px.
            int anchoTarjeta = Math.max(150, (ancho - margen * 2 - sep * (tarjetas - 1)) / tarjetas);
            // Each row pairs the displayed value with the card label. The order here is the
            // left-to-right order of the cards, and the loop below relies on exactly six rows.
            String[][] kpis = {
                {String.valueOf(a.registros), "REGISTROS ASOCIADOS"},
                {String.valueOf(a.contactos), "CONTACTOS VISIBLES"},
                {String.valueOf(a.relacionesDirectas), "RELACIONES DIRECTAS"},
                {String.valueOf(a.viajes), "VIAJES / DESPLAZ."},
                {String.valueOf(a.diasActivos), "DÍAS ACTIVOS"},
                {String.valueOf(a.comparaciones), "COMPARACIONES X↔Y"}
            };
            for (int i = 0; i < tarjetas; i++) {
                int x = margen + i * (anchoTarjeta + sep);
                tarjeta(g, x, margen, anchoTarjeta, altoTarjeta, kpis[i][0], kpis[i][1]);
            }

            // Two panel rows fill the space below the cards. At height 1040: y1 = 108, disponible
            // = 914, fila1 = round(914 × 0.47) = 430, y2 = 550 and fila2 = 472. The 280 px floor
            // can push the second row past the bottom.
            int y1 = margen + altoTarjeta + 18;
            int disponible = alto - y1 - margen;
            int fila1 = Math.max(280, (int) Math.round(disponible * 0.47));
            int y2 = y1 + fila1 + sep;
            int fila2 = alto - y2 - margen;
            // The three columns get 28 %, 43 % and whatever remains. At width 1550 the inner width
            // is 1490, so w1 = 417, w2 = 641 and w3 = 1490 - 417 - 641 = 432.
            int w1 = Math.max(280, (int) Math.round((ancho - margen * 2 - sep * 2) * 0.28));
            int w2 = Math.max(430, (int) Math.round((ancho - margen * 2 - sep * 2) * 0.43));
            int w3 = ancho - margen * 2 - sep * 2 - w1 - w2;
            int x1 = margen;
            int x2 = x1 + w1 + sep;
            int x3 = x2 + w2 + sep;

            panel(g, x1, y1, w1, fila1);
            titulo(g, "COMPOSICIÓN DE ACTIVIDAD", x1 + 14, y1 + 23);
            // The four value, label and colour arrays must stay aligned by index, because dona
            // reads them in parallel.
            dona(g, x1 + 8, y1 + 34, w1 - 16, fila1 - 45, new long[]{
                a.llamadas, a.sms, a.gprs, a.otros
            }, new String[]{"Llamadas", "SMS", "GPRS", "Otros"}, new Color[]{
                AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL
            });

            panel(g, x2, y1, w2, fila1);
            titulo(g, "ACTIVIDAD POR HORA", x2 + 14, y1 + 23);
            barrasHora(g, a.horas, x2 + 14, y1 + 38, w2 - 28, fila1 - 55);

            panel(g, x3, y1, w3, fila1);
            titulo(g, "PRINCIPALES CONTACTOS", x3 + 14, y1 + 23);
            barrasHorizontales(g, a.topContactos, x3 + 14, y1 + 40, w3 - 28,
                    fila1 - 56, 8);

            panel(g, x1, y2, w1, fila2);
            titulo(g, "ORIGEN Y COBERTURA", x1 + 14, y2 + 23);
            int yy = y2 + 48;
            // GENERAL and OTRAS FUENTES are scaled against total records, so their bars show a
            // share of the registros count. The floor of 1 keeps the division defined when there
            // are no records.
            yy = metrica(g, x1 + 14, yy, w1 - 28, "GENERAL", a.general,
                    Math.max(1, a.registros));
            yy = metrica(g, x1 + 14, yy, w1 - 28, "OTRAS FUENTES", a.otras,
                    Math.max(1, a.registros));
            // These coverage counts are scaled against themselves, so any value of 1 or more draws
            // a full bar. The bar acts as a labelled count, not a proportion.
            yy = metrica(g, x1 + 14, yy, w1 - 28, "Celdas", a.celdas,
                    Math.max(1, a.celdas));
            yy = metrica(g, x1 + 14, yy, w1 - 28, "Localidades", a.localidades,
                    Math.max(1, a.localidades));
            yy = metrica(g, x1 + 14, yy, w1 - 28, "Provincias", a.provincias,
                    Math.max(1, a.provincias));
            metrica(g, x1 + 14, yy, w1 - 28, "Fuentes externas", a.fuentesExternas,
                    Math.max(1, a.fuentesExternas));

            panel(g, x2, y2, w2, fila2);
            titulo(g, "MAPA DE CALOR DÍA / HORA", x2 + 14, y2 + 23);
            mapaCalor(g, a.calor, x2 + 12, y2 + 38, w2 - 24, fila2 - 52);

            panel(g, x3, y2, w3, fila2);
            titulo(g, "IDENTIDAD, RED Y COMPARACIÓN", x3 + 14, y2 + 23);
            yy = y2 + 48;
            // One shared maximum across the six identity, network and comparison values keeps
            // their bar lengths comparable with each other.
            long max = Math.max(1, max(a.imei, a.imsi, a.ip, a.nodosRed,
                    a.aristasRed, a.senalesComparador));
            yy = metrica(g, x3 + 14, yy, w3 - 28, "IMEI observados", a.imei, max);
            yy = metrica(g, x3 + 14, yy, w3 - 28, "IMSI observados", a.imsi, max);
            yy = metrica(g, x3 + 14, yy, w3 - 28, "IP observadas", a.ip, max);
            yy = metrica(g, x3 + 14, yy, w3 - 28, "Nodos de red", a.nodosRed, max);
            yy = metrica(g, x3 + 14, yy, w3 - 28, "Aristas de red", a.aristasRed, max);
            metrica(g, x3 + 14, yy, w3 - 28, "Señales comparadas", a.senalesComparador, max);

            g.setFont(CHICA);
            g.setColor(TEXTO_SUAVE);
            // The footer names only the first active entity. In single-entity mode that is the
            // only one.
            String alcance = resultado.getModo() == ModoExploracionEntidad360.CONJUNTO || indiceEntidad < 0
                    ? "Vista conjunta del resultado dirigido"
                    : "Vista dirigida: " + nombreEntidad(resultado.getEntidades().get(indices.get(0)));
            g.drawString(alcance + " · gráficos construidos sobre el resultado vigente, sin recalcular el análisis.",
                    margen, alto - 5);
        } finally {
            // Disposing in finally releases the graphics context even if a drawing step throws.
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    /**
     * Tablero interactivo para la lectura dirigida. Se construye sobre el
     * resultado vigente y agrega regiones navegables.
     */
    public static ResultadoTableroInteractivo360 generarTableroInteractivo(
            ResultadoExploracionEntidad360 resultado,
            int indiceEntidad,
            int anchoSolicitado,
            int altoSolicitado) {
        // Unlike generarTablero, the interactive variant never returns null. It returns a result
        // with a null icon and no regions.
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            return new ResultadoTableroInteractivo360(null,
                    Collections.<RegionInteraccionDirigida360>emptyList());
        }
        List<Integer> indices = indicesActivos(resultado, indiceEntidad);
        if (indices.isEmpty()) {
            return new ResultadoTableroInteractivo360(null,
                    Collections.<RegionInteraccionDirigida360>emptyList());
        }

        // The larger default canvas holds eight cards and four rows of panels. At width 1800 each
        // card is (1800 - 36 - 84) / 8 = 210 px.
        final int ancho = limitar(anchoSolicitado, 1450, 2400, 1800);
        final int alto = limitar(altoSolicitado, 1500, 2200, 1750);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        List<RegionInteraccionDirigida360> regiones = new ArrayList<RegionInteraccionDirigida360>();
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            Agregado a = agregar(resultado, indices);

            int margen = 18;
            int sep = 12;
            int altoTarjeta = 74;
            int tarjetas = 8;
            int anchoTarjeta = Math.max(150, (ancho - margen * 2 - sep * (tarjetas - 1)) / tarjetas);
            // The third column is the name of a DestinoGraficoDirigido360 constant. destino
            // resolves it, and a misspelt name silently falls back to RESUMEN.
            String[][] kpis = {
                {String.valueOf(a.registros), "REGISTROS", "RESUMEN"},
                {String.valueOf(a.contactos), "CONTACTOS", "RELACIONES"},
                {String.valueOf(a.relacionesDirectas), "REL. DIRECTAS", "RELACIONES"},
                {String.valueOf(a.viajes), "VIAJES", "MOVILIDAD"},
                {String.valueOf(a.diasActivos), "DÍAS ACTIVOS", "TIEMPO"},
                {String.valueOf(a.celdas), "CELDAS", "MOVILIDAD"},
                {String.valueOf(a.nodosRed), "NODOS RED", "RELACIONES"},
                {String.valueOf(a.comparaciones), "COMPARACIONES", "COMPARADOR"}
            };
            for (int i = 0; i < tarjetas; i++) {
                int x = margen + i * (anchoTarjeta + sep);
                tarjeta(g, x, margen, anchoTarjeta, altoTarjeta, kpis[i][0], kpis[i][1]);
                // Each card becomes a clickable region with an empty key. The tooltip lowercases
                // the label with Locale.ROOT, so the result does not depend on the default locale.
                agregarRegion(regiones, x, margen, anchoTarjeta, altoTarjeta,
                        destino(kpis[i][2]), "", "Abrir " + kpis[i][1].toLowerCase(Locale.ROOT) + " del análisis dirigido");
            }

            int yInicio = margen + altoTarjeta + 18;
            int filas = 4;
            // Four equal rows below the cards. At height 1750: yInicio = 110 and altoFila = (1750
            // - 110 - 18 - 36) / 4 = 396. Since the height is clamped to at least 1500, the
            // quotient is at least 334, so the 320 floor does not come into play.
            int altoFila = Math.max(320, (alto - yInicio - margen - sep * (filas - 1)) / filas);
            int anchoCol = Math.max(360, (ancho - margen * 2 - sep * 2) / 3);
            int x1 = margen;
            int x2 = x1 + anchoCol + sep;
            int x3 = x2 + anchoCol + sep;
            // The third column takes whatever width is left up to the right margin, which absorbs
            // the rounding of the integer division. At 1800: x3 = 1202, w3 = 580.
            int w3 = ancho - margen - x3;
            int y = yInicio;

            panel(g, x1, y, anchoCol, altoFila);
            titulo(g, "COMPOSICIÓN DE ACTIVIDAD", x1 + 14, y + 23);
            dona(g, x1 + 10, y + 38, anchoCol - 20, altoFila - 54, new long[]{
                a.llamadas, a.sms, a.gprs, a.otros
            }, new String[]{"Llamadas", "SMS", "GPRS", "Otros"}, new Color[]{
                AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL
            });
            // Panel-wide regions cover the whole panel, including its title, so a click anywhere
            // in the panel opens the destination.
            agregarRegion(regiones, x1, y, anchoCol, altoFila,
                    DestinoGraficoDirigido360.RESUMEN, "",
                    "Abrir RESUMEN del universo dirigido");

            panel(g, x2, y, anchoCol, altoFila);
            titulo(g, "ACTIVIDAD POR HORA", x2 + 14, y + 23);
            barrasHora(g, a.horas, x2 + 14, y + 42, anchoCol - 28, altoFila - 62);
            agregarRegion(regiones, x2, y, anchoCol, altoFila,
                    DestinoGraficoDirigido360.TIEMPO, "",
                    "Abrir TIEMPO Y COINCIDENCIAS");

            panel(g, x3, y, w3, altoFila);
            titulo(g, "EVOLUCIÓN DIARIA", x3 + 14, y + 23);
            lineaEvolucion(g, a.porFecha, x3 + 18, y + 43, w3 - 36, altoFila - 66);
            agregarRegion(regiones, x3, y, w3, altoFila,
                    DestinoGraficoDirigido360.TIEMPO, "",
                    "Abrir cronología temporal del resultado dirigido");

            y += altoFila + sep;
            // The heat map spans the first two columns plus the gap between them. At 1800 that is
            // 2 × 580 + 12 = 1172, so its right edge lines up with the second column.
            int wCalor = anchoCol * 2 + sep;
            panel(g, x1, y, wCalor, altoFila);
            titulo(g, "MAPA DE CALOR DÍA / HORA", x1 + 14, y + 23);
            mapaCalor(g, a.calor, x1 + 18, y + 42, wCalor - 36, altoFila - 66);
            agregarRegion(regiones, x1, y, wCalor, altoFila,
                    DestinoGraficoDirigido360.TIEMPO, "",
                    "Abrir las coincidencias y patrones temporales que sustentan el mapa de calor");

            panel(g, x3, y, w3, altoFila);
            titulo(g, "DISTRIBUCIÓN SEMANAL", x3 + 14, y + 23);
            barrasDiaSemana(g, a.diasSemana, x3 + 20, y + 46, w3 - 40, altoFila - 70);
            agregarRegion(regiones, x3, y, w3, altoFila,
                    DestinoGraficoDirigido360.TIEMPO, "",
                    "Abrir TIEMPO Y COINCIDENCIAS");

            y += altoFila + sep;
            panel(g, x1, y, anchoCol, altoFila);
            titulo(g, "PRINCIPALES CONTACTOS", x1 + 14, y + 23);
            // This panel gets no panel-wide region. Each drawn contact row adds its own region,
            // carrying the contact name as key, inside barrasHorizontalesInteractivo.
            barrasHorizontalesInteractivo(g, a.topContactos, x1 + 14, y + 42,
                    anchoCol - 28, altoFila - 62, 12, regiones,
                    DestinoGraficoDirigido360.CONTACTO, "Abrir contacto en RELACIONES Y RED");

            panel(g, x2, y, anchoCol, altoFila);
            titulo(g, "RECURRENCIA GEOGRÁFICA", x2 + 14, y + 23);
            geografia(g, a, x2 + 14, y + 42, anchoCol - 28, altoFila - 60);
            agregarRegion(regiones, x2, y, anchoCol, altoFila,
                    DestinoGraficoDirigido360.MOVILIDAD, "",
                    "Abrir ZONAS Y MOVILIDAD");

            panel(g, x3, y, w3, altoFila);
            titulo(g, "DIRECCIONALIDAD REGISTRADA", x3 + 14, y + 23);
            direccionalidad(g, a.direcciones, x3 + 14, y + 42, w3 - 28, altoFila - 62);
            agregarRegion(regiones, x3, y, w3, altoFila,
                    DestinoGraficoDirigido360.RELACIONES, "",
                    "Abrir RELACIONES Y RED");

            y += altoFila + sep;
            panel(g, x1, y, anchoCol, altoFila);
            titulo(g, "MOVILIDAD Y VIAJES", x1 + 14, y + 23);
            resumenMovilidad(g, a, x1 + 16, y + 46, anchoCol - 32, altoFila - 70);
            agregarRegion(regiones, x1, y, anchoCol, altoFila,
                    DestinoGraficoDirigido360.MOVILIDAD, "",
                    "Abrir viajes, desplazamientos y referencias cartográficas");

            panel(g, x2, y, anchoCol, altoFila);
            titulo(g, "IDENTIDAD TÉCNICA", x2 + 14, y + 23);
            identidadTecnica(g, a, x2 + 16, y + 46, anchoCol - 32, altoFila - 70);
            agregarRegion(regiones, x2, y, anchoCol, altoFila,
                    DestinoGraficoDirigido360.IDENTIDAD, "",
                    "Abrir IMEI / IMSI / IP y sus referencias");

            panel(g, x3, y, w3, altoFila);
            titulo(g, "RED Y COMPARACIÓN X ↔ Y", x3 + 14, y + 23);
            redComparador(g, a, x3 + 16, y + 46, w3 - 32, altoFila - 70);
            // The last panel is split in two. The top half opens RELACIONES and the bottom half
            // opens COMPARADOR. The two heights add up to altoFila even when it is odd (396 → 198
            // + 198).
            int mitad = Math.max(1, altoFila / 2);
            agregarRegion(regiones, x3, y, w3, mitad,
                    DestinoGraficoDirigido360.RELACIONES, "",
                    "Abrir RELACIONES Y RED");
            agregarRegion(regiones, x3, y + mitad, w3, altoFila - mitad,
                    DestinoGraficoDirigido360.COMPARADOR, "",
                    "Abrir COMPARADOR X ↔ Y");

            g.setFont(CHICA);
            g.setColor(TEXTO_SUAVE);
            String alcance = resultado.getModo() == ModoExploracionEntidad360.CONJUNTO || indiceEntidad < 0
                    ? "Vista conjunta del resultado dirigido"
                    : "Vista dirigida: " + nombreEntidad(resultado.getEntidades().get(indices.get(0)));
            g.drawString(alcance + " · haga clic sobre un gráfico para abrir sus resultados y referencias · no se recalcula el análisis.",
                    margen, alto - 5);
        } finally {
            g.dispose();
        }
        return new ResultadoTableroInteractivo360(new ImageIcon(imagen), regiones);
    }

    /**
     * valueOf throws for an unknown name, and also for null. Both cases fall back to RESUMEN
     * instead of failing the whole dashboard.
     */
    private static DestinoGraficoDirigido360 destino(String nombre) {
        try {
            return DestinoGraficoDirigido360.valueOf(nombre);
        } catch (Exception ex) {
            return DestinoGraficoDirigido360.RESUMEN;
        }
    }

    private static void agregarRegion(List<RegionInteraccionDirigida360> regiones,
            int x,
            int y,
            int w,
            int h,
            DestinoGraficoDirigido360 destino,
            String clave,
            String tooltip) {
        // A null list lets a drawing routine run without collecting regions. Rectangles with zero
        // or negative size are not recorded, because they could never contain a point.
        if (regiones == null || w <= 0 || h <= 0) {
            return;
        }
        regiones.add(new RegionInteraccionDirigida360(new Rectangle(x, y, w, h),
                destino, clave, tooltip));
    }

    /** Genera la composición temporal: barras por hora y mapa día/hora. */
    public static ImageIcon generarTemporal(ResultadoExploracionEntidad360 resultado,
            int indiceEntidad,
            int anchoSolicitado,
            int altoSolicitado) {
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            return null;
        }
        // There is no check for an empty index list. An out-of-range index still produces an
        // image, with all-zero charts, instead of null.
        List<Integer> indices = indicesActivos(resultado, indiceEntidad);
        Agregado a = agregar(resultado, indices);
        final int ancho = limitar(anchoSolicitado, 1000, 2000, 1350);
        final int alto = limitar(altoSolicitado, 560, 1000, 690);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            int m = 18;
            int sep = 12;
            // The canvas is split into two equal panels: hourly bars on top and the heat map
            // below. At the default height of 690 each gets (690 - 48) / 2 = 321 px.
            int arriba = (alto - m * 2 - sep) / 2;
            panel(g, m, m, ancho - m * 2, arriba);
            titulo(g, "ACTIVIDAD POR HORA", m + 14, m + 23);
            barrasHora(g, a.horas, m + 16, m + 40, ancho - m * 2 - 32, arriba - 58);
            int y = m + arriba + sep;
            panel(g, m, y, ancho - m * 2, alto - y - m);
            titulo(g, "MAPA DE CALOR DÍA / HORA", m + 14, y + 23);
            mapaCalor(g, a.calor, m + 16, y + 40, ancho - m * 2 - 32, alto - y - m - 55);
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    /** Genera el ranking de contactos ordenado por cantidad de registros. */
    public static ImageIcon generarContactos(ResultadoExploracionEntidad360 resultado,
            int indiceEntidad,
            int anchoSolicitado,
            int altoSolicitado) {
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            return null;
        }
        // Shows up to twelve ranked contacts. agregar has already kept the top 20 by record count.
        Agregado a = agregar(resultado, indicesActivos(resultado, indiceEntidad));
        final int ancho = limitar(anchoSolicitado, 850, 1800, 1150);
        final int alto = limitar(altoSolicitado, 420, 900, 560);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            panel(g, 18, 18, ancho - 36, alto - 36);
            titulo(g, "PRINCIPALES CONTACTOS DEL ANÁLISIS DIRIGIDO", 34, 45);
            barrasHorizontales(g, a.topContactos, 34, 62, ancho - 68, alto - 94, 12);
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    // =========================================================================
    // Agregación e indicadores sobre resultados materializados.
    // =========================================================================

    private static List<Integer> indicesActivos(ResultadoExploracionEntidad360 r, int indice) {
        // An empty list means nothing to draw. Callers treat it either as a null image or as
        // all-zero charts.
        List<Integer> salida = new ArrayList<Integer>();
        if (r == null) {
            return salida;
        }
        if (r.getModo() == ModoExploracionEntidad360.CONJUNTO || indice < 0) {
            for (int i = 0; i < r.getEntidades().size(); i++) {
                salida.add(i);
            }
        } else if (indice < r.getEntidades().size()) {
            salida.add(indice);
        }
        return salida;
    }

    private static Agregado agregar(ResultadoExploracionEntidad360 r, List<Integer> indices) {
        Agregado a = new Agregado();
        // The visual profiles come from a cache keyed by the result. When it yields null, hours,
        // weekdays, heat map, dates, places and directions stay at zero.
        MetricasVisualesDirigidas360 metricas = CacheMetricasVisualesDirigidas360.obtener(r);
        LinkedHashMap<String, Long> contactos = new LinkedHashMap<String, Long>();

        for (Integer idxObj : indices) {
            // Null or out-of-range indices are skipped, so an invalid index adds nothing.
            int idx = idxObj == null ? -1 : idxObj.intValue();
            if (idx < 0 || idx >= r.getEntidades().size()) {
                continue;
            }
            ResultadoEntidad360 e = r.getEntidades().get(idx);
            if (e == null) {
                continue;
            }
            // Scalar counters are summed across the active entities. In CONJUNTO mode the
            // dashboard shows totals over all entities.
            a.registros += e.getRegistros();
            a.general += e.getGeneral();
            a.otras += e.getOtrasFuentes();
            a.llamadas += e.getLlamadas();
            a.sms += e.getSms();
            a.gprs += e.getGprs();
            a.otros += e.getOtros();
            // This per-entity sum is provisional. It is overwritten after the loop by the number
            // of distinct contact names.
            a.contactos += e.getContactos().size();
            a.relacionesDirectas += e.getRelacionesDirectas();
            // viajes takes the entity's total trip count, while viajesVisibles counts only the
            // trips present in the entity's viaje list. The distance totals below come from that
            // list alone.
            a.viajes += e.getViajesTotales();
            a.viajesVisibles += e.getViajes().size();
            for (ResultadoViajeEntidad360 viaje : e.getViajes()) {
                if (viaje == null) {
                    continue;
                }
                a.distanciaViajesKm += viaje.getDistanciaKm();
                a.distanciaMaximaViajeKm = Math.max(a.distanciaMaximaViajeKm,
                        viaje.getDistanciaKm());
                if (viaje.isRevisarCompatibilidad()) {
                    a.viajesARevisar++;
                }
                if (viaje.isIntervaloSinObservacion()) {
                    a.viajesConHueco++;
                }
            }
            a.diasActivos += e.getDiasActivos();
            a.celdas += e.getCeldas();
            a.localidades += e.getLocalidades();
            a.provincias += e.getProvincias();
            a.fuentesExternas += e.getFuentesExternas();
            a.imei += e.getImei().size();
            a.imsi += e.getImsi().size();
            a.ip += e.getIp().size();

            for (ResultadoContactoEntidad360 c : e.getContactos()) {
                if (c == null) {
                    continue;
                }
                // The contact is named by its visible label, falling back to its key and then to
                // the literal "Contacto". Contacts without either therefore merge into one bar.
                String n = c.getVisible();
                if (n == null || n.trim().isEmpty()) {
                    n = c.getClave();
                }
                if (n == null || n.trim().isEmpty()) {
                    n = "Contacto";
                }
                // Contacts with the same name add up across entities. For example, "Ana" with 5
                // records in one entity and 3 in another becomes a single entry of 8.
                contactos.merge(n, c.getRegistros(), Long::sum);
            }

            if (metricas != null) {
                // Profiles are looked up by the entity's position in the result, the same index
                // used for getEntidades.
                MetricasVisualesDirigidas360.Perfil p = metricas.getPerfil(idx);
                if (p != null) {
                    sumar(a.horas, p.getPorHora());
                    sumar(a.diasSemana, p.getPorDiaSemana());
                    long[][] cal = p.getMapaCalorDiaHora();
                    // The loop assumes the profile's heat map has at least 7 rows of 24 hours.
                    for (int d = 0; d < 7; d++) {
                        for (int h = 0; h < 24; h++) {
                            a.calor[d][h] += cal[d][h];
                        }
                    }
                    // Daily counts merge by date. The map keeps insertion order, so lineaEvolucion
                    // sorts it before plotting.
                    for (Map.Entry<LocalDate, Long> x : p.getPorFecha().entrySet()) {
                        a.porFecha.merge(x.getKey(), x.getValue(), Long::sum);
                    }
                    sumarMapa(a.frecuenciaCeldas, p.getPorCelda());
                    sumarMapa(a.frecuenciaLocalidades, p.getPorLocalidad());
                    sumarMapa(a.frecuenciaProvincias, p.getPorProvincia());
                    sumarMapa(a.direcciones, p.getPorDireccion());
                }
            }
        }

        // Rankings keep the top 20 contacts, 12 cells, 8 localities and 8 provinces, ordered by
        // count.
        a.topContactos.putAll(ordenarTop(contactos, 20));
        a.topCeldas.putAll(ordenarTop(a.frecuenciaCeldas, 12));
        a.topLocalidades.putAll(ordenarTop(a.frecuenciaLocalidades, 8));
        a.topProvincias.putAll(ordenarTop(a.frecuenciaProvincias, 8));
        // Counts distinct contact names, so a contact that appears in two entities is counted
        // once.
        a.contactos = contactos.size();

        // When the profiles provide dates, the summed active days are replaced by the number of
        // distinct dates. This avoids counting a day shared by two entities twice.
        if (!a.porFecha.isEmpty()) {
            a.diasActivos = a.porFecha.size();
        }

        // Comparisons between entities count only when more than one entity is in view. A
        // single-entity view shows zero comparisons and zero comparator signals.
        if (r.getModo() == ModoExploracionEntidad360.CONJUNTO || indices.size() > 1) {
            a.comparaciones = r.getComparaciones().size();
            for (ResultadoComparacionEntidades360 c : r.getComparaciones()) {
                if (c == null) {
                    continue;
                }
                a.senalesComparador += c.getRelacionesDirectas();
                a.senalesComparador += c.getCoincidenciasTemporales();
                a.senalesComparador += c.getCoincidenciasEspacioTemporales();
                a.senalesComparador += c.getContextosEspacialesTotales();
                a.senalesComparador += c.getTrayectoriasCompatibles();
                a.senalesComparador += c.getImeiCompartidos().size()
                        + c.getImsiCompartidos().size()
                        + c.getIpCompartidas().size();
            }
        }

        // A single entity uses the network stored at its own position in getRedes, when there is
        // one. Otherwise the node and edge counts of every network are added together.
        if (r.getModo() != ModoExploracionEntidad360.CONJUNTO && indices.size() <= 1) {
            if (!indices.isEmpty() && indices.get(0) < r.getRedes().size()) {
                ResultadoRedSocialMultisalto360 red = r.getRedes().get(indices.get(0));
                if (red != null) {
                    a.nodosRed = red.getNodos().size();
                    a.aristasRed = red.getAristas().size();
                }
            }
        } else {
            for (ResultadoRedSocialMultisalto360 red : r.getRedes()) {
                if (red == null) {
                    continue;
                }
                a.nodosRed += red.getNodos().size();
                a.aristasRed += red.getAristas().size();
            }
        }
        return a;
    }

    /**
     * Sorts by count, descending. Ties are ordered by name, ignoring case, and then the first
     * entries up to the limit are kept. For example, {b=3, A=5, a2=3} gives A=5, a2=3, b=3.
     */
    private static LinkedHashMap<String, Long> ordenarTop(Map<String, Long> origen, int limite) {
        List<Map.Entry<String, Long>> filas = new ArrayList<Map.Entry<String, Long>>(origen.entrySet());
        filas.sort(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder())
                .thenComparing(Map.Entry.<String, Long>comparingByKey(String.CASE_INSENSITIVE_ORDER)));
        LinkedHashMap<String, Long> salida = new LinkedHashMap<String, Long>();
        for (Map.Entry<String, Long> e : filas) {
            salida.put(e.getKey(), e.getValue());
            if (salida.size() >= limite) {
                break;
            }
        }
        return salida;
    }

    /**
     * Prefers the visible name, then the original query, then the literal "Entidad". "—" marks a
     * null entity.
     */
    private static String nombreEntidad(ResultadoEntidad360 e) {
        if (e == null) {
            return "—";
        }
        String s = e.getEntidadVisible();
        if (s == null || s.trim().isEmpty()) {
            s = e.getConsultaOriginal();
        }
        return s == null || s.trim().isEmpty() ? "Entidad" : s.trim();
    }

    // =========================================================================
    // Primitivas de dibujo nativo Graphics2D.
    // =========================================================================

    private static BufferedImage nuevaImagen(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }

    private static Graphics2D preparar(BufferedImage i) {
        // Turns on antialiasing for shapes and text. The caller owns the returned context and must
        // dispose it.
        Graphics2D g = i.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return g;
    }

    private static void panel(Graphics2D g, int x, int y, int w, int h) {
        g.setColor(PANEL);
        // Fills, then outlines with the same 12 px corner arc, so the border sits exactly on the
        // filled shape.
        g.fillRoundRect(x, y, w, h, 12, 12);
        g.setColor(REJILLA);
        g.drawRoundRect(x, y, w, h, 12, 12);
    }

    private static void tarjeta(Graphics2D g, int x, int y, int w, int h,
            String valor, String etiqueta) {
        panel(g, x, y, w, h);
        g.setColor(AZUL_OSCURO);
        // The value defaults to "0" when null. The label is cut to max(12, w / 8) characters,
        // which is 30 characters on a 242 px card.
        g.setFont(new Font("Arial", Font.BOLD, 21));
        g.drawString(valor == null ? "0" : valor, x + 13, y + 31);
        g.setColor(TEXTO_SUAVE);
        g.setFont(new Font("Arial", Font.BOLD, 9));
        g.drawString(abreviar(etiqueta, Math.max(12, w / 8)), x + 13, y + 54);
    }

    private static void titulo(Graphics2D g, String s, int x, int y) {
        g.setFont(TITULO);
        g.setColor(AZUL_OSCURO);
        g.drawString(s, x, y);
    }

    private static void dona(Graphics2D g, int x, int y, int w, int h, long[] valores,
            String[] etiquetas, Color[] colores) {
        // Negative values are counted as zero for the total and the slice angles. The legend still
        // prints the raw value.
        long total = 0;
        for (long v : valores) {
            total += Math.max(0, v);
        }
        // The diameter is 55 % of the width, capped by the height minus 20, with a floor of 100
        // px. For example, w = 401 and h = 385 give min(220, 365) = 220.
        int diam = Math.max(100, Math.min(w * 55 / 100, h - 20));
        int cx = x + 8;
        int cy = y + Math.max(0, (h - diam) / 2);
        if (total <= 0) {
            g.setColor(REJILLA);
            g.fillOval(cx, cy, diam, diam);
        } else {
            // Slices start at 90° (twelve o'clock) and use negative extents, so they run
            // clockwise.
            int inicio = 90;
            for (int i = 0; i < valores.length; i++) {
                // The last slice takes 270 + inicio, which equals 360 minus the degrees already
                // used, so rounding leftovers close the ring. Values {50, 30, 20, 0} give slices
                // of 180°, 108° and 72°, then 270 - 270 = 0°.
                int angulo = i == valores.length - 1
                        ? 270 + inicio
                        : (int) Math.round(360.0 * Math.max(0, valores[i]) / total);
                g.setColor(colores[i % colores.length]);
                g.fillArc(cx, cy, diam, diam, inicio, -angulo);
                inicio -= angulo;
            }
            g.setColor(Color.WHITE);
            // A white disc 55 % of the diameter turns the pie into a donut and leaves room for the
            // centred total.
            int interno = (int) Math.round(diam * 0.55);
            g.fillOval(cx + (diam - interno) / 2, cy + (diam - interno) / 2, interno, interno);
            g.setColor(AZUL_OSCURO);
            g.setFont(new Font("Arial", Font.BOLD, 15));
            centrar(g, String.valueOf(total), cx + diam / 2, cy + diam / 2 + 5);
        }

        int lx = cx + diam + 12;
        int ly = y + 24;
        g.setFont(CHICA);
        // Values are indexed by the label index, so there must be at least as many values as
        // labels. Colours wrap around with a modulo.
        for (int i = 0; i < etiquetas.length; i++) {
            g.setColor(colores[i % colores.length]);
            g.fillRoundRect(lx, ly - 9, 10, 10, 3, 3);
            g.setColor(TEXTO);
            g.drawString(etiquetas[i] + ": " + valores[i], lx + 16, ly);
            ly += 22;
        }
    }

    private static void barrasHora(Graphics2D g, long[] horas, int x, int y, int w, int h) {
        // The maximum starts at 1, so an all-zero series draws flat bars without dividing by zero.
        // The array must hold at least 24 entries.
        long max = 1;
        for (long v : horas) {
            max = Math.max(max, v);
        }
        int base = y + h - 22;
        int grafH = Math.max(60, h - 40);
        double paso = w / 24.0;
        g.setColor(REJILLA);
        g.drawLine(x, base, x + w, base);
        for (int i = 0; i < 24; i++) {
            // Each bar takes 64 % of its hourly slot, with a minimum of 4 px. At w = 613 the slot
            // is 25.5 px and the bar is 16 px.
            int bw = Math.max(4, (int) Math.floor(paso * 0.64));
            int bh = (int) Math.round((double) Math.max(0, horas[i]) / max * grafH);
            int bx = x + (int) Math.round(i * paso + (paso - bw) / 2.0);
            int by = base - bh;
            // Every hour that equals the peak is highlighted, so ties all turn orange. An all-zero
            // series highlights none, because the maximum is then 1.
            g.setColor(horas[i] == max && max > 0 ? NARANJA : AZUL);
            g.fillRoundRect(bx, by, bw, bh, 4, 4);
            if (i % 3 == 0) {
                g.setFont(new Font("Arial", Font.PLAIN, 9));
                g.setColor(TEXTO_SUAVE);
                // Labels are drawn only every three hours (00, 03, …, 21) so they do not crowd.
                centrar(g, String.format(Locale.ROOT, "%02d", i), bx + bw / 2, base + 14);
            }
        }
    }

    private static void mapaCalor(Graphics2D g, long[][] datos, int x, int y, int w, int h) {
        // Intensities are relative to the busiest day-hour cell. Its floor of 1 keeps an empty map
        // at the lightest tone.
        long max = 1;
        for (int d = 0; d < 7; d++) {
            for (int hr = 0; hr < 24; hr++) {
                max = Math.max(max, datos[d][hr]);
            }
        }
        int etiqueta = 34;
        // A 34 px label column is kept on the left, and the rest is split into 24 cells of at
        // least 7 px. At w = 617 each cell is (617 - 34) / 24 = 24 px.
        int cw = Math.max(7, (w - etiqueta) / 24);
        int ch = Math.max(14, h / 7);
        g.setFont(new Font("Arial", Font.PLAIN, 8));
        Locale es = new Locale("es", "AR");
        for (int d = 0; d < 7; d++) {
            // DayOfWeek.of(1) is Monday, so row 0 is Monday. The short names use the es-AR locale,
            // whatever the default locale is.
            String dia = DayOfWeek.of(d + 1).getDisplayName(TextStyle.SHORT, es);
            g.setColor(TEXTO_SUAVE);
            g.drawString(dia, x, y + d * ch + Math.max(11, ch / 2 + 3));
            for (int hr = 0; hr < 24; hr++) {
                // Interpolates linearly from a near-white (239, 246, 250) at zero to a dark blue
                // (55, 95, 132) at the maximum. For example, f = 0.5 gives (147, 171, 191). lim
                // keeps negative counts inside the valid range.
                double f = (double) datos[d][hr] / max;
                int r = (int) Math.round(239 - f * (239 - 55));
                int gg = (int) Math.round(246 - f * (246 - 95));
                int b = (int) Math.round(250 - f * (250 - 132));
                g.setColor(new Color(lim(r), lim(gg), lim(b)));
                g.fillRoundRect(x + etiqueta + hr * cw, y + d * ch, cw - 2, ch - 2, 3, 3);
            }
        }
        for (int hr = 0; hr < 24; hr += 3) {
            g.setColor(TEXTO_SUAVE);
            g.drawString(String.format(Locale.ROOT, "%02d", hr), x + etiqueta + hr * cw, y + 7 * ch + 10);
        }
    }

    private static void barrasHorizontales(Graphics2D g, LinkedHashMap<String, Long> datos,
            int x, int y, int w, int h, int limite) {
        // An empty ranking shows a notice instead of bars.
        if (datos.isEmpty()) {
            g.setColor(TEXTO_SUAVE);
            g.setFont(NORMAL);
            g.drawString("Sin contactos visibles para esta selección.", x, y + 20);
            return;
        }
        // Only the first `limite` values set the scale. For maps sorted by ordenarTop, the first
        // value is already the largest.
        long max = 1;
        int n = 0;
        for (Long v : datos.values()) {
            max = Math.max(max, v == null ? 0L : v);
            if (++n >= limite) {
                break;
            }
        }
        int filas = Math.min(limite, datos.size());
        // Rows share the height evenly but never go below 20 px, so long lists may overflow the
        // panel downward.
        int altoFila = Math.max(20, h / Math.max(1, filas));
        // The label column takes 38 % of the width, clamped to 78–135 px. With w = 1082 it is 135
        // px, leaving 1082 - 135 - 34 = 913 px for bars.
        int etiqueta = Math.min(135, Math.max(78, w * 38 / 100));
        int i = 0;
        for (Map.Entry<String, Long> e : datos.entrySet()) {
            if (i >= limite) {
                break;
            }
            long v = e.getValue() == null ? 0L : e.getValue();
            int yy = y + i * altoFila;
            g.setFont(CHICA);
            g.setColor(TEXTO_SUAVE);
            g.drawString(abreviar(e.getKey(), 17), x, yy + 13);
            int disponible = Math.max(20, w - etiqueta - 34);
            // Bar length is proportional to the maximum. With 913 px available, the top contact
            // gets 913 px and half its count gets round(456.5) = 457 px. A minimum of 2 px keeps
            // zero rows visible.
            int bw = (int) Math.round((double) (disponible * v) / max);
            g.setColor(i == 0 ? NARANJA : AZUL_OSCURO);
            g.fillRoundRect(x + etiqueta, yy + 3, Math.max(2, bw), 11, 5, 5);
            g.setColor(TEXTO);
            g.drawString(String.valueOf(v), x + etiqueta + Math.max(2, bw) + 5, yy + 13);
            i++;
        }
    }


    /** Línea temporal con la serie diaria ordenada por fecha. */
    private static void lineaEvolucion(Graphics2D g, Map<LocalDate, Long> datos,
            int x, int y, int w, int h) {
        // A null or empty series shows a notice instead of an empty plot.
        if (datos == null || datos.isEmpty()) {
            g.setColor(TEXTO_SUAVE);
            g.setFont(NORMAL);
            g.drawString("Sin serie diaria disponible para esta selección.", x, y + 24);
            return;
        }
        // The entries are copied so null dates can be dropped without touching the caller's map,
        // then sorted chronologically. Insertion order is not reliable after merging several
        // entities.
        List<Map.Entry<LocalDate, Long>> puntos = new ArrayList<Map.Entry<LocalDate, Long>>(datos.entrySet());
        puntos.removeIf(e -> e == null || e.getKey() == null);
        puntos.sort(Map.Entry.comparingByKey());
        if (puntos.isEmpty()) {
            return;
        }
        long max = 1;
        for (Map.Entry<LocalDate, Long> e : puntos) {
            max = Math.max(max, e.getValue() == null ? 0L : e.getValue());
        }
        // The plot area leaves 34 px on the left for the axis labels (max and 0) and 30 px at the
        // bottom for the date labels.
        int izquierda = x + 34;
        int derecha = x + Math.max(35, w - 8);
        int arriba = y + 10;
        int abajo = y + Math.max(60, h - 30);
        g.setColor(REJILLA);
        for (int i = 0; i <= 4; i++) {
            int yy = abajo - ((abajo - arriba) * i / 4);
            g.drawLine(izquierda, yy, derecha, yy);
        }
        g.setFont(new Font("Arial", Font.PLAIN, 8));
        g.setColor(TEXTO_SUAVE);
        g.drawString(String.valueOf(max), x, arriba + 4);
        g.drawString("0", x + 17, abajo + 3);
        int prevX = -1;
        int prevY = -1;
        int n = puntos.size();
        for (int i = 0; i < n; i++) {
            long valor = Math.max(0, puntos.get(i).getValue() == null ? 0L : puntos.get(i).getValue());
            // Points are spaced by position, not by calendar distance, so days with no records are
            // skipped, not shown as gaps. A single point is centred.
            int px = n == 1 ? (izquierda + derecha) / 2 : izquierda + ((derecha - izquierda) * i / (n - 1));
            int py = abajo - (int) Math.round((double) ((abajo - arriba) * valor) / max);
            if (prevX >= 0) {
                g.setColor(AZUL_OSCURO);
                g.setStroke(new BasicStroke(2.1f));
                g.drawLine(prevX, prevY, px, py);
            }
            // Above 90 points only every (n / 90)-th point gets a dot, plus the last one. For n =
            // 200 that is every second point.
            if (n <= 90 || i % Math.max(1, n / 90) == 0 || i == n - 1) {
                g.setColor(i == n - 1 ? NARANJA : AZUL);
                g.fillOval(px - 3, py - 3, 6, 6);
            }
            prevX = px;
            prevY = py;
        }
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM");
        // Up to five date labels are spread evenly over the indices. With n = 9 they fall on
        // points 0, 2, 4, 6 and 8.
        int etiquetas = Math.min(5, n);
        for (int j = 0; j < etiquetas; j++) {
            int idx = etiquetas == 1 ? 0 : (n - 1) * j / (etiquetas - 1);
            int px = n == 1 ? (izquierda + derecha) / 2 : izquierda + ((derecha - izquierda) * idx / (n - 1));
            String t = puntos.get(idx).getKey().format(fmt);
            g.setColor(TEXTO_SUAVE);
            g.setFont(new Font("Arial", Font.PLAIN, 8));
            centrar(g, t, px, abajo + 16);
        }
        // The thick stroke would otherwise stay on the shared graphics context and thicken every
        // later panel.
        g.setStroke(new BasicStroke(1f));
    }

    /** Composición semanal Lunes–Domingo usada por la lectura temporal. */
    private static void barrasDiaSemana(Graphics2D g, long[] datos, int x, int y, int w, int h) {
        // A null array is treated as seven zeros, and a shorter array is padded with zeros. Index
        // 0 is drawn as Monday.
        long[] valores = datos == null ? new long[7] : datos;
        long max = 1;
        for (int i = 0; i < Math.min(7, valores.length); i++) {
            max = Math.max(max, valores[i]);
        }
        String[] dias = {"Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom"};
        int base = y + h - 28;
        int grafH = Math.max(70, h - 58);
        double paso = w / 7.0;
        g.setColor(REJILLA);
        g.drawLine(x, base, x + w, base);
        for (int i = 0; i < 7; i++) {
            long v = i < valores.length ? Math.max(0, valores[i]) : 0L;
            int bw = Math.max(18, (int) Math.floor(paso * 0.58));
            // Bar height is proportional to the weekly peak. Integer rounding means a count of 1
            // against a peak of 500 can round to 0 px.
            int bh = (int) Math.round((double) (grafH * v) / max);
            int bx = x + (int) Math.round(i * paso + (paso - bw) / 2.0);
            g.setColor(v == max && max > 0 ? NARANJA : TURQUESA);
            // The drawn height is at least 2 px, so empty days still show a sliver on the
            // baseline.
            g.fillRoundRect(bx, base - bh, bw, Math.max(2, bh), 5, 5);
            g.setFont(new Font("Arial", Font.PLAIN, 9));
            g.setColor(TEXTO_SUAVE);
            centrar(g, dias[i], bx + bw / 2, base + 15);
            if (v > 0) {
                g.setFont(new Font("Arial", Font.BOLD, 8));
                // The count is written above the bar, but never above the top of the plot area.
                centrar(g, String.valueOf(v), bx + bw / 2, Math.max(y + 10, base - bh - 5));
            }
        }
    }

    /** Ranking horizontal de contactos con superficie navegable. */
    private static void barrasHorizontalesInteractivo(Graphics2D g,
            LinkedHashMap<String, Long> datos,
            int x,
            int y,
            int w,
            int h,
            int limite,
            List<RegionInteraccionDirigida360> regiones,
            DestinoGraficoDirigido360 destino,
            String tooltipBase) {
        // Unlike the static version, this one also accepts a null map.
        if (datos == null || datos.isEmpty()) {
            g.setColor(TEXTO_SUAVE);
            g.setFont(NORMAL);
            g.drawString("Sin contactos visibles para esta selección.", x, y + 20);
            return;
        }
        long max = 1;
        int n = 0;
        for (Long v : datos.values()) {
            max = Math.max(max, v == null ? 0L : v);
            if (++n >= limite) {
                break;
            }
        }
        int filas = Math.min(limite, datos.size());
        int altoFila = Math.max(22, h / Math.max(1, filas));
        // The wider label column (42 % of the width, clamped to 110–185 px) allows longer names.
        // At w = 552 it is 185 px, which allows 26 characters.
        int etiqueta = Math.min(185, Math.max(110, w * 42 / 100));
        int i = 0;
        for (Map.Entry<String, Long> e : datos.entrySet()) {
            if (i >= limite) {
                break;
            }
            long v = e.getValue() == null ? 0L : e.getValue();
            int yy = y + i * altoFila;
            g.setFont(CHICA);
            g.setColor(TEXTO_SUAVE);
            g.drawString(abreviar(e.getKey(), Math.max(16, etiqueta / 7)), x, yy + 14);
            int disponible = Math.max(20, w - etiqueta - 42);
            int bw = (int) Math.round((double) (disponible * v) / max);
            g.setColor(i == 0 ? NARANJA : AZUL_OSCURO);
            g.fillRoundRect(x + etiqueta, yy + 3, Math.max(2, bw), 12, 5, 5);
            g.setColor(TEXTO);
            g.drawString(String.valueOf(v), x + etiqueta + Math.max(2, bw) + 5, yy + 14);
            // Each row is a region spanning the full width and the row height, with the contact
            // name as key. The row is clickable on its label as well as its bar.
            agregarRegion(regiones, x, yy, w, altoFila, destino, e.getKey(),
                    tooltipBase + ": " + e.getKey());
            i++;
        }
    }

    private static void geografia(Graphics2D g, Agregado a, int x, int y, int w, int h) {
        // The cell ranking takes 62 % of the height, and at least 130 px. Three text lines for
        // localities, provinces and coverage totals go below it.
        int altoCeldas = Math.max(130, (int) Math.round(h * 0.62));
        g.setFont(SUBTITULO);
        g.setColor(TEXTO);
        g.drawString("Celdas con mayor actividad", x, y + 12);
        barrasHorizontales(g, a.topCeldas, x, y + 22, w, altoCeldas - 24, 7);
        int yy = y + altoCeldas + 8;
        g.setFont(CHICA);
        g.setColor(TEXTO_SUAVE);
        g.drawString("Localidades: " + primeros(a.topLocalidades, 3), x, yy);
        g.drawString("Provincias: " + primeros(a.topProvincias, 3), x, yy + 20);
        g.drawString("Cobertura: " + a.celdas + " celda(s) · " + a.localidades
                + " localidad(es) · " + a.provincias + " provincia(s)", x, yy + 40);
    }

    private static void direccionalidad(Graphics2D g, Map<String, Long> direcciones,
            int x, int y, int w, int h) {
        // Only these four direction keys are read, and any other key in the map is ignored.
        // Outgoing comes first, so it takes the first slice from twelve o'clock.
        long entrantes = valor(direcciones, "Entrantes");
        long salientes = valor(direcciones, "Salientes");
        long otras = valor(direcciones, "Otras");
        long sinDato = valor(direcciones, "Sin dato");
        dona(g, x, y, w, h, new long[]{salientes, entrantes, otras, sinDato},
                new String[]{"Salientes", "Entrantes", "Otras", "Sin dato"},
                new Color[]{AZUL_OSCURO, NARANJA, VIOLETA, GRIS_AZUL});
    }

    private static void resumenMovilidad(Graphics2D g, Agregado a, int x, int y,
            int w, int h) {
        // The four trip counts share one scale, so reviewed and gapped trips read as a share of
        // the largest count.
        long max = max(a.viajes, a.viajesVisibles, a.viajesARevisar, a.viajesConHueco);
        int yy = y;
        yy = metrica(g, x, yy, w, "Viajes / desplazamientos detectados", a.viajes, max);
        yy = metrica(g, x, yy, w, "Materializados en la vista", a.viajesVisibles, max);
        yy = metrica(g, x, yy, w, "Revisar compatibilidad temporal", a.viajesARevisar, max);
        yy = metrica(g, x, yy, w, "Con intervalo sin observación", a.viajesConHueco, max);
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.setColor(AZUL_OSCURO);
        // Locale.ROOT keeps the dot as the decimal separator, whatever the default locale is.
        g.drawString(String.format(Locale.ROOT, "%.1f km", a.distanciaMaximaViajeKm),
                x, yy + 12);
        g.setFont(CHICA);
        g.setColor(TEXTO_SUAVE);
        g.drawString("Mayor distancia visible", x + 92, yy + 12);
        g.drawString(String.format(Locale.ROOT, "Distancia acumulada visible: %.1f km",
                a.distanciaViajesKm), x, yy + 34);
        g.drawString("La distancia resume viajes materializados; el total analítico se conserva por separado.",
                x, yy + 54);
    }

    private static void identidadTecnica(Graphics2D g, Agregado a, int x, int y,
            int w, int h) {
        // IMEI, IMSI, IP and external sources share one scale so their bars compare directly.
        long max = max(a.imei, a.imsi, a.ip, a.fuentesExternas);
        int yy = y;
        yy = metrica(g, x, yy, w, "IMEI observados", a.imei, max);
        yy = metrica(g, x, yy, w, "IMSI observados", a.imsi, max);
        yy = metrica(g, x, yy, w, "IP observadas", a.ip, max);
        yy = metrica(g, x, yy, w, "Fuentes externas asociadas", a.fuentesExternas, max);
        g.setFont(CHICA);
        g.setColor(TEXTO_SUAVE);
        g.drawString("Cada valor puede abrirse con sus referencias G:/O: desde IDENTIDAD TÉCNICA.", x, yy + 6);
    }

    private static void redComparador(Graphics2D g, Agregado a, int x, int y,
            int w, int h) {
        // Network size and comparator counts share a scale even though they measure different
        // things. Only their relative length within this panel is meaningful.
        long max = max(a.nodosRed, a.aristasRed, a.senalesComparador, a.comparaciones);
        int yy = y;
        yy = metrica(g, x, yy, w, "Nodos materializados en RED", a.nodosRed, max);
        yy = metrica(g, x, yy, w, "Aristas materializadas", a.aristasRed, max);
        yy = metrica(g, x, yy, w, "Comparaciones X ↔ Y", a.comparaciones, max);
        yy = metrica(g, x, yy, w, "Señales comparativas", a.senalesComparador, max);
        g.setFont(CHICA);
        g.setColor(TEXTO_SUAVE);
        g.drawString("La red es descriptiva; los fundamentos permanecen separados por métrica.", x, yy + 8);
        g.drawString("El comparador no produce un puntaje general de vinculación.", x, yy + 26);
    }

    /**
     * Missing maps, keys or values count as zero, and negative values are clamped to zero.
     */
    private static long valor(Map<String, Long> mapa, String clave) {
        if (mapa == null || clave == null) {
            return 0L;
        }
        Long v = mapa.get(clave);
        return v == null ? 0L : Math.max(0L, v);
    }

    /**
     * Takes the first entries in the map's own order, already ranked by ordenarTop. The result
     * looks like "Name (40) · Other (12)", and "—" stands for empty.
     */
    private static String primeros(Map<String, Long> mapa, int limite) {
        if (mapa == null || mapa.isEmpty()) {
            return "—";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, Long> e : mapa.entrySet()) {
            if (i++ >= limite) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(abreviar(e.getKey(), 18)).append(" (").append(e.getValue()).append(")");
        }
        return sb.length() == 0 ? "—" : sb.toString();
    }
    /**
     * Draws a label line, a grey track, a proportional blue bar and the value at the right. It
     * returns the y for the next metric, 30 px lower, so calls can be chained.
     */
    private static int metrica(Graphics2D g, int x, int y, int w, String etiqueta,
            long valor, long max) {
        g.setFont(CHICA);
        g.setColor(TEXTO);
        g.drawString(etiqueta, x, y);
        int bx = x;
        int by = y + 5;
        int bh = 9;
        // For example, with w = 389 the track is 337 px, and a value of 25 against a maximum of
        // 100 gives round(84.25) = 84 px. The minimum of 2 px keeps zero values visible.
        int bw = Math.max(2, (int) Math.round((double) ((w - 52) * Math.max(0, valor)) / Math.max(1, max)));
        g.setColor(REJILLA);
        g.fillRoundRect(bx, by, Math.max(10, w - 52), bh, 5, 5);
        g.setColor(AZUL_OSCURO);
        g.fillRoundRect(bx, by, bw, bh, 5, 5);
        g.setColor(TEXTO_SUAVE);
        g.drawString(String.valueOf(valor), x + w - 42, y + 11);
        return y + 30;
    }

    /**
     * Centres horizontally using the current font's metrics, so the font must be set before the
     * call. The y coordinate is the text baseline.
     */
    private static void centrar(Graphics2D g, String s, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(s == null ? "" : s, x - fm.stringWidth(s == null ? "" : s) / 2, y);
    }

    /**
     * Longer text keeps max - 1 characters plus an ellipsis, so the result is exactly max
     * characters long. A 19-character name with max 17 becomes 16 characters plus "…".
     */
    private static String abreviar(String s, int max) {
        String t = s == null ? "" : s.trim();
        if (t.length() <= max) {
            return t;
        }
        return t.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * A value of zero or less means "use the default". Any other value is clamped into [min, max].
     */
    private static int limitar(int valor, int min, int max, int defecto) {
        if (valor <= 0) {
            return defecto;
        }
        return Math.max(min, Math.min(max, valor));
    }

    /**
     * Clamps a colour channel into 0–255 so new Color never throws on out-of-range input.
     */
    private static int lim(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * Starts from 1, so the result is never below 1 and can be used directly as a divisor.
     */
    private static long max(long... valores) {
        long m = 1;
        for (long v : valores) {
            m = Math.max(m, v);
        }
        return m;
    }

    /**
     * Adds element by element up to the shorter length, so arrays of different sizes do not throw.
     */
    private static void sumar(long[] destino, long[] origen) {
        if (destino == null || origen == null) {
            return;
        }
        for (int i = 0; i < Math.min(destino.length, origen.length); i++) {
            destino[i] += origen[i];
        }
    }

    /**
     * Keys are trimmed before merging. Blank or null keys are skipped, and negative or null counts
     * are added as zero.
     */
    private static void sumarMapa(Map<String, Long> destino, Map<String, Long> origen) {
        if (destino == null || origen == null) {
            return;
        }
        for (Map.Entry<String, Long> e : origen.entrySet()) {
            String k = e.getKey() == null ? "" : e.getKey().trim();
            if (k.isEmpty()) {
                continue;
            }
            destino.merge(k, Math.max(0L, e.getValue() == null ? 0L : e.getValue()), Long::sum);
        }
    }

    /** Contenedor de indicadores agregados para todas las composiciones visuales. */
    private static final class Agregado {
        long registros;
        long general;
        long otras;
        long llamadas;
        long sms;
        long gprs;
        long otros;
        /**
         * Holds the per-entity sum during the loop, then the number of distinct contact names once
         * agregar finishes.
         */
        long contactos;
        long relacionesDirectas;
        /**
         * The analytic trip total reported by the entities. It can exceed viajesVisibles, which
         * counts only the trips listed in the result.
         */
        long viajes;
        /**
         * Summed per entity at first, then replaced by the number of distinct dates when the
         * profiles supply a daily series.
         */
        long diasActivos;
        long celdas;
        long localidades;
        long provincias;
        long fuentesExternas;
        long imei;
        long imsi;
        long ip;
        long nodosRed;
        long aristasRed;
        long senalesComparador;
        long viajesVisibles;
        long viajesARevisar;
        long viajesConHueco;
        /**
         * Both distances come only from the listed trips, not from the analytic total.
         */
        double distanciaViajesKm;
        double distanciaMaximaViajeKm;
        int comparaciones;

        /**
         * Indexed by hour of day, 0–23.
         */
        final long[] horas = new long[24];

        final long[] diasSemana = new long[7];

        /**
         * Indexed [day][hour]. Row 0 is labelled Monday by mapaCalor.
         */
        final long[][] calor = new long[7][24];

        /**
         * Keeps insertion order, not date order. lineaEvolucion sorts it before plotting.
         */
        final LinkedHashMap<java.time.LocalDate, Long> porFecha = new LinkedHashMap<java.time.LocalDate, Long>();

        /**
         * Filled after aggregation with the top 20 contacts, largest first. The first entry is the
         * one drawn in orange.
         */
        final LinkedHashMap<String, Long> topContactos = new LinkedHashMap<String, Long>();

        /**
         * Full place frequencies merged across entities. The top… maps below hold only their
         * ranked head.
         */
        final LinkedHashMap<String, Long> frecuenciaCeldas = new LinkedHashMap<String, Long>();

        final LinkedHashMap<String, Long> frecuenciaLocalidades = new LinkedHashMap<String, Long>();

        final LinkedHashMap<String, Long> frecuenciaProvincias = new LinkedHashMap<String, Long>();

        final LinkedHashMap<String, Long> topCeldas = new LinkedHashMap<String, Long>();

        final LinkedHashMap<String, Long> topLocalidades = new LinkedHashMap<String, Long>();

        final LinkedHashMap<String, Long> topProvincias = new LinkedHashMap<String, Long>();

        /**
         * Keyed by direction label. direccionalidad reads "Entrantes", "Salientes", "Otras" and
         * "Sin dato".
         */
        final LinkedHashMap<String, Long> direcciones = new LinkedHashMap<String, Long>();
    }
}
