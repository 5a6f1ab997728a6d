/*
 * Renders analysis results as dashboard images: each public generar method checks its input,
 * clamps the requested size with limitar, draws on a Graphics2D from preparar and disposes it in a
 * finally block before returning an ImageIcon. Historic and unified results are first copied into
 * private holders such as PerfilVisual, ResumenEspacialVisual, PerfilComparativo or GprsVisual, so
 * one private renderer serves both. Panels are filled by shared helpers for donuts, bar rankings,
 * hour and weekday bars, heatmaps and wrapped text. The integrated network renderer publishes a
 * per-thread size profile that the layout and node-size helpers read, places nodes in several
 * passes and returns the image with clickable node and edge regions.
 */
package Herramientas;

import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoTemporalAnalitico;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Locale;
import javax.swing.ImageIcon;
import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.MetricasPerfilVisualAnalitico;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoMovilidadAnalitica;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Servicios.CacheMetricasEspacialesAnalisis;
import Servicios.CacheMetricasPerfilesAnalisis;
import java.util.ArrayList;
import java.util.List;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.TipoMovilidadAnalitica;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResumenGprsEntidadAnalitica;
import Servicios.CacheMetricasComunicacionTecnicaAnalisis;
import java.util.Arrays;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import Servicios.ServicioRedRelacionalIntegradaVisual;
import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.geom.QuadCurve2D;
import java.util.Collections;
import java.util.HashMap;
import java.awt.geom.Line2D;
import java.util.LinkedHashSet;
import java.util.Set;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.TipoVinculoRedUnificada;
import java.awt.geom.Path2D;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import java.util.ArrayDeque;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.TipoEventoAnalisis;
import Servicios.NormalizadorNumeroAbonado;
import java.awt.FontMetrics;
import java.time.LocalDate;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import java.awt.RenderingHints;
import java.time.DayOfWeek;

public final class GeneradorGraficosAnalisis {


    // Colores usados de todos los graficos
    private static final Color FONDO = new Color(250, 250, 250);
    private static final Color PANEL = Color.WHITE;
    private static final Color TEXTO = new Color(35, 35, 35);
    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);
    private static final Color REJILLA = new Color(224, 228, 232);
    private static final Color AZUL_OSCURO = new Color(10, 77, 125);
    private static final Color AZUL = new Color(35, 112, 184);
    private static final Color CELESTE = new Color(46, 139, 192);
    private static final Color TURQUESA = new Color(48, 151, 143);
    private static final Color VERDE = new Color(50, 145, 102);
    private static final Color NARANJA = new Color(224, 126, 48);
    private static final Color GRIS_AZUL = new Color(126, 145, 160);
    private static final Color VIOLETA = new Color(121, 84, 160);
    private static final Color ROJO = new Color(190, 70, 70);
    /**
     * Most helpers set one of these fonts before drawing. dibujarTextoCentrado is the exception:
     * it measures and draws with whatever font the caller left on the Graphics2D.
     */
    private static final Font FUENTE_TITULO = new Font("Arial", Font.BOLD, 15);
    private static final Font FUENTE_SUBTITULO = new Font("Arial", Font.BOLD, 12);
    private static final Font FUENTE_NORMAL = new Font("Arial", Font.PLAIN, 11);
    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);
    /**
     * Holds the size profile of the integrated network render running on the current thread.
     * generarRedRelacionalInteractiva sets it for the whole render and restores the previous value
     * afterwards. escalarRed, the ring and fan placers, radioNodoIntegrado and
     * tamanoFuenteNodoIntegrado read it indirectly through perfilRedRelacionalActual.
     */
    private static final ThreadLocal<PerfilRenderRedRelacional> PERFIL_RED_RELACIONAL = new ThreadLocal<>();

    /**
     * Size tier for the integrated network. It holds spacing and node-radius multipliers, font
     * sizes per node role, minimum and maximum canvas bounds and a suggested DPI, all chosen from
     * the number of visible nodes.
     */
    private static final class PerfilRenderRedRelacional {
        final int cantidadNodos;
        final double factorEspaciado;
        final double factorNodo;
        final int fuenteAbonado;
        final int fuenteNucleo;
        final int fuenteHoja;
        final int anchoMinimo;
        final int altoMinimo;
        final int anchoMaximo;
        final int altoMaximo;
        final int dpiSugerido;

        PerfilRenderRedRelacional(
                int cantidadNodos,
                double factorEspaciado,
                double factorNodo,
                int fuenteAbonado,
                int fuenteNucleo,
                int fuenteHoja,
                int anchoMinimo,
                int altoMinimo,
                int anchoMaximo,
                int altoMaximo,
                int dpiSugerido) {
            // The floors keep every tier usable. Multipliers never drop below 1 and fonts stay at
            // least 10. The minimum canvas is at least 1180x680, and each maximum is raised to its
            // minimum, so the later Math.min/Math.max clamps on canvas size cannot cross.
            this.cantidadNodos = Math.max(0, cantidadNodos);
            this.factorEspaciado = Math.max(1.0, factorEspaciado);
            this.factorNodo = Math.max(1.0, factorNodo);
            this.fuenteAbonado = Math.max(10, fuenteAbonado);
            this.fuenteNucleo = Math.max(10, fuenteNucleo);
            this.fuenteHoja = Math.max(10, fuenteHoja);
            this.anchoMinimo = Math.max(1180, anchoMinimo);
            this.altoMinimo = Math.max(680, altoMinimo);
            this.anchoMaximo = Math.max(this.anchoMinimo, anchoMaximo);
            this.altoMaximo = Math.max(this.altoMinimo, altoMaximo);
            this.dpiSugerido = Math.max(300, dpiSugerido);
        }

        /**
         * There are five tiers by visible node count. For example, 200 nodes fall in the third
         * branch (up to 350) and get spacing 1.28, so escalarRed(100) becomes 128, with a canvas
         * between 3400x2400 and 6400x5000. Negative counts are treated as 0 and use the first
         * tier.
         */
        static PerfilRenderRedRelacional paraCantidad(int cantidadNodos) {
            int n = Math.max(0, cantidadNodos);
            if (n <= 80) {
                return new PerfilRenderRedRelacional(n, 1.00, 1.00, 12, 11, 10, 1500, 980, 4200, 3600, 300);
            }
            if (n <= 180) {
                return new PerfilRenderRedRelacional(n, 1.14, 1.10, 13, 12, 11, 2200, 1500, 5200, 4200, 300);
            }
            if (n <= 350) {
                return new PerfilRenderRedRelacional(n, 1.28, 1.20, 14, 13, 12, 3400, 2400, 6400, 5000, 450);
            }
            if (n <= 700) {
                return new PerfilRenderRedRelacional(n, 1.50, 1.35, 16, 14, 13, 5600, 4000, 7600, 5600, 600);
            }
            return new PerfilRenderRedRelacional(n, 1.65, 1.45, 17, 15, 14, 6800, 4800, 8200, 6200, 600);
        }
    }

    /**
     * Returns the profile published by the current render. When no render is active on this thread
     * it falls back to the smallest tier, whose spacing and node factors are 1.0, so helpers then
     * work with unscaled sizes.
     */
    private static PerfilRenderRedRelacional perfilRedRelacionalActual() {
        PerfilRenderRedRelacional perfil = PERFIL_RED_RELACIONAL.get();
        return perfil == null ? PerfilRenderRedRelacional.paraCantidad(0) : perfil;
    }

    /**
     * Scales a pixel distance by the current spacing factor, rounds it and never returns less than
     * 1. With factor 1.14, escalarRed(88) = round(100.32) = 100; with the default tier it returns
     * the value unchanged.
     */
    private static int escalarRed(int valor) {
        return Math.max(1, (int) Math.round(valor * perfilRedRelacionalActual().factorEspaciado));
    }

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private GeneradorGraficosAnalisis() {
    }

    /**
     * Trims the value and uses the default when the value is null or blank. It gives map keys,
     * timeline lanes and rankings a readable label instead of an empty one.
     */
    private static String textoLugar(String valor, String porDefecto) {
        String t = valor == null ? "" : valor.trim();
        return t.isEmpty() ? porDefecto : t;
    }

    /**
     * Historic overview dashboard: six count cards across the top and a three-column, two-row grid
     * of panels below. It returns null when the result or its summary is missing. A requested
     * dimension of 0 or less falls back to 1500x790; otherwise width is clamped to 1050–2200 and
     * height to 620–1200.
     */
    public static ImageIcon generarResumen(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null) {
            return null;
        }

        int ancho = limitar(anchoSolicitado, 1050, 2200, 1500);
        int alto = limitar(altoSolicitado, 620, 1200, 790);

        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int margen = 18;
            int separacion = 12;
            int altoTarjeta = 72;
            int tarjetas = 6;
            // Cards share the width left after two margins and five gaps. At 1500 px that is (1500
            // - 36 - 60) / 6 = 234 px each, with a 130 px floor.
            int anchoTarjeta = Math.max(130, (ancho - (margen * 2) - (separacion * (tarjetas - 1))) / tarjetas);

            // The relational and cross-activity sections are optional. A missing section counts as
            // 0, so the cards always show a number.
            int relaciones = resultado.getRelacional() == null ? 0 : resultado.getRelacional().getRelacionesDirectas().size();
            int comunes = resultado.getRelacional() == null ? 0 : resultado.getRelacional().getContactosComunes().size();
            int coincidencias = resultado.getActividadCruzada() == null ? 0 : resultado.getActividadCruzada().getCoincidenciasEspacioTemporales().size();

            String[][] valores = {
                {String.valueOf(resultado.getResumen().getEventos()), "EVENTOS"},
                {String.valueOf(resultado.getResumen().getEntidades()), "ABONADOS"},
                {String.valueOf(resultado.getResumen().getContactosExternos()), "CONTACTOS EXTERNOS"},
                {String.valueOf(relaciones), "RELACIONES DIRECTAS"},
                {String.valueOf(comunes), "CONTACTOS COMUNES"},
                {String.valueOf(coincidencias), "COINCIDENCIAS"}
            };

            for (int i = 0; i < valores.length; i++) {
                int x = margen + i * (anchoTarjeta + separacion);
                dibujarTarjeta(g, x, margen, anchoTarjeta, altoTarjeta, valores[i][0], valores[i][1], AZUL_OSCURO);
            }

            // Row heights split the space under the cards. At 790 px high, y1 = 108 and the
            // content area is 664. The first row takes max(245, 54 % = 359), and the second row
            // gets the remaining 293 after the 12 px gap, never less than 190.
            int y1 = margen + altoTarjeta + 18;
            int contenidoH = alto - y1 - margen;
            int fila1H = Math.max(245, (int) Math.round(contenidoH * 0.54));
            int fila2Y = y1 + fila1H + separacion;
            int fila2H = Math.max(190, alto - fila2Y - margen);

            // The columns take 28 % and 43 % of the inner width, with floors of 280 and 390 px,
            // and the right column absorbs the remainder. At 1500 px the inner width is 1440,
            // giving 403, 619 and 418 px.
            int wIzq = Math.max(280, (int) Math.round((ancho - (margen * 2) - (separacion * 2)) * 0.28));
            int wCentro = Math.max(390, (int) Math.round((ancho - (margen * 2) - (separacion * 2)) * 0.43));
            int wDer = ancho - (margen * 2) - (separacion * 2) - wIzq - wCentro;
            int xIzq = margen;
            int xCentro = xIzq + wIzq + separacion;
            int xDer = xCentro + wCentro + separacion;

            dibujarPanel(g, xIzq, y1, wIzq, fila1H);
            dibujarTitulo(g, "COMPOSICIÓN DE ACTIVIDAD", xIzq + 14, y1 + 23);
            // The four type counters are passed in the same order as the labels and colours given
            // to dibujarDona, which pairs them by index.
            long[] actividad = {
                resultado.getResumen().getLlamadas(),
                resultado.getResumen().getSms(),
                resultado.getResumen().getGprs(),
                resultado.getResumen().getOtros()
            };
            dibujarDona(g, xIzq + 10, y1 + 36, wIzq - 20, fila1H - 48, actividad,
                new String[]{"Llamadas", "SMS", "GPRS", "Otros"},
                new Color[]{AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL});

            dibujarPanel(g, xCentro, y1, wCentro, fila1H);
            dibujarTitulo(g, "ACTIVIDAD POR HORA", xCentro + 14, y1 + 23);
            dibujarBarrasHora(g, resultado.getTemporal(), xCentro + 14, y1 + 34, wCentro - 28, Math.max(150, fila1H - 50));

            dibujarPanel(g, xDer, y1, wDer, fila1H);
            dibujarTitulo(g, "LECTURA RÁPIDA", xDer + 14, y1 + 23);
            // yLectura advances by the height each text block actually used, as returned by
            // dibujarLineaTexto. The cell ranking heading that follows therefore starts just below
            // however many wrapped lines were drawn.
            int yLectura = y1 + 48;
            ResultadoTemporalAnalitico temporal = resultado.getTemporal();
            if (temporal != null) {
                yLectura = dibujarLineaTexto(g, xDer + 14, yLectura, wDer - 28, "Franja predominante: "
                    + temporal.getFranjaPredominanteVisible() + " (" + porcentaje(temporal.getPorcentajeFranjaPredominante()) + ")", AZUL_OSCURO);
                yLectura = dibujarLineaTexto(g, xDer + 14, yLectura, wDer - 28, "Días activos: "
                    + temporal.getDiasActivos() + " · nocturna: " + porcentaje(temporal.getPorcentajeNocturno()), TEXTO);
                // The peak hour is optional. When present it is printed as a two-digit hour such
                // as 07:00, using Locale.ROOT so the output does not depend on the default locale.
                if (temporal.getHoraPico() != null) {
                    yLectura = dibujarLineaTexto(g, xDer + 14, yLectura, wDer - 28, "Hora de mayor actividad: "
                        + String.format(Locale.ROOT, "%02d:00", temporal.getHoraPico()), TEXTO);
                }
            }
            yLectura += 2;
            dibujarTitulo(g, "CELDAS MÁS UTILIZADAS", xDer + 14, yLectura);
            // The cell ranking gets whatever is left of the first-row panel below its heading,
            // with an 85 px floor.
            dibujarRankingCeldas(g, resultado.getCeldas(), xDer + 14, yLectura + 12, wDer - 28, Math.max(85, y1 + fila1H - yLectura - 20));

            dibujarPanel(g, xIzq, fila2Y, wIzq, fila2H);
            dibujarTitulo(g, "DIRECCIÓN DE COMUNICACIONES", xIzq + 14, fila2Y + 23);
            // The four direction buckets come from classifying every call and SMS against the
            // analysed subscribers' own numbers in calcularDireccionComunicaciones.
            long[] direccion = calcularDireccionComunicaciones(resultado);
            dibujarDona(g, xIzq + 10, fila2Y + 36, wIzq - 20, fila2H - 48, direccion,
                new String[]{"Salientes", "Entrantes", "Entre abonados", "Sin determinar"},
                new Color[]{AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL});

            dibujarPanel(g, xCentro, fila2Y, wCentro, fila2H);
            dibujarTitulo(g, "CONTACTOS CON MAYOR ACTIVIDAD", xCentro + 14, fila2Y + 23);
            dibujarRankingContactos(g, resultado.getContactos(), xCentro + 14, fila2Y + 38, wCentro - 28, Math.max(120, fila2H - 52));

            dibujarPanel(g, xDer, fila2Y, wDer, fila2H);
            dibujarTitulo(g, "DISTRIBUCIÓN SEMANAL", xDer + 14, fila2Y + 23);
            dibujarBarrasDias(g, resultado.getTemporal(), xDer + 14, fila2Y + 38, wDer - 28, Math.max(120, fila2H - 52));
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    /**
     * Unified overview with the same grid as generarResumen, fed by the unified summary. The
     * optional universo only supplies the text of the reading panel, which shows '—' when it is
     * null.
     */
    public static ImageIcon generarResumenUnificado(ResultadoAnalisisUnificado resultado, UniversoDatosAnalisis universo, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null) {
            return null;
        }
        ResumenUniversoAnaliticoUnificado r = resultado.getResumen();
        int ancho = limitar(anchoSolicitado, 1050, 2200, 1500);
        int alto = limitar(altoSolicitado, 620, 1200, 790);

        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int margen = 18;
            int separacion = 12;
            int altoTarjeta = 72;
            int tarjetas = 6;
            int anchoTarjeta = Math.max(130, (ancho - (margen * 2) - (separacion * (tarjetas - 1))) / tarjetas);
            // Missing relational or cross-temporal sections are read as 0, so the cards never fail
            // on absent parts.
            long entidades = resultado.getRelacional() == null ? 0L : resultado.getRelacional().getTotalEntidadesObservadas();
            long relaciones = resultado.getRelacional() == null ? 0L : resultado.getRelacional().getTotalRelacionesDirectas();
            long coincidencias = resultado.getActividadTemporalCruzada() == null ? 0L : resultado.getActividadTemporalCruzada().getCoincidenciasTotales();

            String[][] valores = {
                {String.valueOf(r.getRegistrosTotales()), "REGISTROS"},
                {String.valueOf(r.getRegistrosLlamadasSmsGprs()), "GENERAL"},
                {String.valueOf(r.getRegistrosOtrasFuentes()), "OTRAS FUENTES"},
                {String.valueOf(entidades), "ENTIDADES OBSERVADAS"},
                {String.valueOf(relaciones), "RELACIONES DIRECTAS"},
                {String.valueOf(coincidencias), "COINCIDENCIAS TEMPORALES"}
            };
            for (int i = 0; i < valores.length; i++) {
                int x = margen + i * (anchoTarjeta + separacion);
                dibujarTarjeta(g, x, margen, anchoTarjeta, altoTarjeta, valores[i][0], valores[i][1], AZUL_OSCURO);
            }

            int y1 = margen + altoTarjeta + 18;
            int contenidoH = alto - y1 - margen;
            int fila1H = Math.max(245, (int) Math.round(contenidoH * 0.54));
            int fila2Y = y1 + fila1H + separacion;
            int fila2H = Math.max(190, alto - fila2Y - margen);
            int wIzq = Math.max(280, (int) Math.round((ancho - (margen * 2) - (separacion * 2)) * 0.28));
            int wCentro = Math.max(390, (int) Math.round((ancho - (margen * 2) - (separacion * 2)) * 0.43));
            int wDer = ancho - (margen * 2) - (separacion * 2) - wIzq - wCentro;
            int xIzq = margen;
            int xCentro = xIzq + wIzq + separacion;
            int xDer = xCentro + wCentro + separacion;

            dibujarPanel(g, xIzq, y1, wIzq, fila1H);
            dibujarTitulo(g, "COMPOSICIÓN DE ACTIVIDAD", xIzq + 14, y1 + 23);
            dibujarDona(g, xIzq + 10, y1 + 36, wIzq - 20, fila1H - 48,
                    new long[]{r.getLlamadas(), r.getSms(), r.getGprs(), r.getOtros()},
                    new String[]{"Llamadas", "SMS", "GPRS", "Otros"},
                    new Color[]{AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL});

            dibujarPanel(g, xCentro, y1, wCentro, fila1H);
            dibujarTitulo(g, "ACTIVIDAD POR HORA", xCentro + 14, y1 + 23);
            // The hour and weekday charts are drawn only when some records carry a valid date.
            // Otherwise the panel shows the no-data message instead of an all-zero chart.
            if (resultado.getTemporal() != null && r.getConFecha() > 0) {
                dibujarBarrasHora(g, resultado.getTemporal(), xCentro + 14, y1 + 34, wCentro - 28, Math.max(150, fila1H - 50));
            } else {
                dibujarSinDatos(g, xCentro + 14, y1 + 34, wCentro - 28, fila1H - 50);
            }

            dibujarPanel(g, xDer, y1, wDer, fila1H);
            dibujarTitulo(g, "LECTURA DEL UNIVERSO", xDer + 14, y1 + 23);
            int yy = y1 + 49;
            yy = dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Universo: " + (universo == null ? "—" : universo.getTextoVisible()), AZUL_OSCURO);
            yy = dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Con fecha válida: " + r.getConFecha() + " · sin fecha: " + r.getSinFecha(), TEXTO);
            yy = dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Con referencia geográfica: " + r.getConReferenciaGeografica(), TEXTO);
            yy = dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Aptos para análisis espacial: " + r.getAptosAnalisisEspacial() + " · sin información espacial: " + r.getSinInformacionEspacial(), TEXTO);
            dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Fuentes externas presentes: " + r.getIdsFuentesOtras().size(), TEXTO);

            dibujarPanel(g, xIzq, fila2Y, wIzq, fila2H);
            dibujarTitulo(g, "ORIGEN DE LOS REGISTROS", xIzq + 14, fila2Y + 23);
            dibujarDona(g, xIzq + 10, fila2Y + 36, wIzq - 20, fila2H - 48,
                    new long[]{r.getRegistrosLlamadasSmsGprs(), r.getRegistrosOtrasFuentes()},
                    new String[]{"GENERAL", "OTRAS FUENTES"},
                    new Color[]{AZUL_OSCURO, TURQUESA});

            dibujarPanel(g, xCentro, fila2Y, wCentro, fila2H);
            dibujarTitulo(g, "INDICADORES RELACIONALES", xCentro + 14, fila2Y + 23);
            int yRel = fila2Y + 52;
            // The first three metric bars are scaled against the observed-entity count (at least
            // 1). For example, 40 relations among 50 entities fill 80 % of the track.
            // dibujarMetricaHorizontal caps a value above its reference at a full bar.
            yRel = dibujarMetricaHorizontal(g, xCentro + 14, yRel, wCentro - 28, "Entidades observadas", entidades, Math.max(1L, entidades));
            yRel = dibujarMetricaHorizontal(g, xCentro + 14, yRel, wCentro - 28, "Relaciones directas", relaciones, Math.max(1L, entidades));
            long puentes = resultado.getRelacional() == null ? 0L : resultado.getRelacional().getPuentesEntreAbonadosSeleccionados();
            yRel = dibujarMetricaHorizontal(g, xCentro + 14, yRel, wCentro - 28, "Puentes entre abonados", puentes, Math.max(1L, entidades));
            long ambos = resultado.getRelacional() == null ? 0L : resultado.getRelacional().getRelacionesPresentesEnAmbosUniversos();
            // This bar uses the relation count as its reference, so it shows the share of
            // relations seen in both universes.
            dibujarMetricaHorizontal(g, xCentro + 14, yRel, wCentro - 28, "Relaciones presentes en ambos universos", ambos, Math.max(1L, relaciones));

            dibujarPanel(g, xDer, fila2Y, wDer, fila2H);
            dibujarTitulo(g, "DISTRIBUCIÓN SEMANAL", xDer + 14, fila2Y + 23);
            if (resultado.getTemporal() != null && r.getConFecha() > 0) {
                dibujarBarrasDias(g, resultado.getTemporal(), xDer + 14, fila2Y + 38, wDer - 28, Math.max(120, fila2H - 52));
            } else {
                dibujarSinDatos(g, xDer + 14, fila2Y + 38, wDer - 28, fila2H - 52);
            }
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }








    /**
     * One row of the profile comparison chart; null names become empty strings. Historic profiles
     * pass 0 for relations and trips because their summaries do not carry them.
     */
    private static final class PerfilComparativo {
        final String entidad;
        final long registros;
        final long llamadas;
        final long sms;
        final long gprs;
        final long celdas;
        final long relaciones;
        final long viajes;

        PerfilComparativo(String entidad, long registros, long llamadas, long sms, long gprs,
                          long celdas, long relaciones, long viajes) {
            this.entidad = entidad == null ? "" : entidad;
            this.registros = registros;
            this.llamadas = llamadas;
            this.sms = sms;
            this.gprs = gprs;
            this.celdas = celdas;
            this.relaciones = relaciones;
            this.viajes = viajes;
        }
    }

    /**
     * Perfil visual de una entidad.
     *
     * Muestra en una sola imagen:
     * resumen general,
     * actividad por tipo,
     * actividad por hora,
     * distribución semanal.
     * Sirve tanto para el proceso histórico como para el unificado.
     */

    public static ImageIcon generarPerfilAnalitico(ResumenEntidadAnalitica perfil,
                                                   ResultadoAnalisisBase resultado,
                                                   int anchoSolicitado,
                                                   int altoSolicitado) {
        // Builds a PerfilVisual from a historic summary and delegates drawing to the private
        // overload. It returns null when the summary is missing. A null resultado simply skips the
        // relation and trip loops, leaving those counters at 0.
        if (perfil == null) {
            return null;
        }

        PerfilVisual datos = new PerfilVisual();
        datos.entidad = perfil.getEtiqueta();
        datos.registros = perfil.getEventos();
        datos.llamadas = perfil.getLlamadas();
        datos.sms = perfil.getSms();
        datos.gprs = perfil.getGprs();
        // Historic summaries carry no 'other' type, so it is derived as the remainder after calls,
        // SMS and GPRS, floored at 0. For example, 100 events with 40 calls, 30 SMS and 20 GPRS
        // give 10. They carry no source split either, so every record counts as GENERAL, and
        // provinces stay at 0.
        datos.otros = Math.max(0L, datos.registros - datos.llamadas - datos.sms - datos.gprs);
        datos.general = datos.registros;
        datos.otras = 0L;
        datos.diasActivos = perfil.getDiasActivos();
        datos.celdas = perfil.getCeldas();
        datos.localidades = perfil.getLocalidades();
        datos.provincias = 0;

        // Hour, weekday, direction and top-cell figures come from the profile metrics cache. When
        // the cache yields null, PerfilVisual keeps its zeroed 24-hour and 7-day arrays, so the
        // charts draw empty bars rather than the no-data text.
        MetricasPerfilVisualAnalitico metricasVisuales =
                CacheMetricasPerfilesAnalisis.obtenerHistorico(resultado, perfil.getIdAbonado());
        if (metricasVisuales != null) {
            datos.horas = metricasVisuales.getActividadPorHora();
            datos.diasSemana = metricasVisuales.getActividadPorDiaSemana();
            datos.salientes = metricasVisuales.getSalientes();
            datos.entrantes = metricasVisuales.getEntrantes();
            datos.sinDireccion = metricasVisuales.getDireccionNoDeterminada();
            datos.celdasTop.putAll(metricasVisuales.getTopCeldas());
        }

        datos.primera = perfil.getPrimera();
        datos.ultima = perfil.getUltima();

        // Each direct relation that has this subscriber on either side counts once toward
        // relaciones. Its event total is credited to the other party, so repeated relations with
        // the same counterpart accumulate into one ranking entry.
        if (resultado != null && resultado.getRelacional() != null) {
            for (ResultadoRelacionDirectaAnalitica r : resultado.getRelacional().getRelacionesDirectas()) {
                if (r == null || (r.getIdEntidadA() != perfil.getIdAbonado()
                        && r.getIdEntidadB() != perfil.getIdAbonado())) {
                    continue;
                }
                datos.relaciones++;
                boolean esA = r.getIdEntidadA() == perfil.getIdAbonado();
                datos.agregarRelacion(esA ? r.getEntidadB() : r.getEntidadA(), r.getEventos());
            }
        }

        if (resultado != null && resultado.getMovilidad() != null) {
            // Cell changes come straight from the mobility section. Trips are counted by scanning
            // every trip for this subscriber id.
            datos.cambiosCelda = resultado.getMovilidad().getCambiosCelda(perfil.getIdAbonado());
            for (ResultadoViajeAnalitico v : resultado.getMovilidad().getViajes()) {
                if (v != null && v.getIdEntidad() == perfil.getIdAbonado()) {
                    datos.viajes++;
                }
            }
        }

        return generarPerfilAnalitico(datos, anchoSolicitado, altoSolicitado);
    }

    /**
     * Unified counterpart. Most counters, including the relation count, come straight from the
     * unified profile. The relation list is only used to build the top-relations ranking.
     */
    public static ImageIcon generarPerfilAnalitico(ResultadoPerfilEntidadUnificado perfil,
                                                   ResultadoAnalisisUnificado resultado,
                                                   int anchoSolicitado,
                                                   int altoSolicitado) {
        if (perfil == null) {
            return null;
        }

        PerfilVisual datos = new PerfilVisual();
        datos.entidad = perfil.getEntidadVisible();
        datos.registros = perfil.getRegistros();
        datos.llamadas = perfil.getLlamadas();
        datos.sms = perfil.getSms();
        datos.gprs = perfil.getGprs();
        datos.otros = perfil.getOtros();
        datos.general = perfil.getRegistrosLlamadasSmsGprs();
        datos.otras = perfil.getRegistrosOtrasFuentes();
        datos.diasActivos = perfil.getDiasActivos();
        datos.celdas = perfil.getCeldas();
        datos.localidades = perfil.getLocalidades();
        datos.provincias = perfil.getProvincias();
        // The relation count is taken from the profile and is not recounted here, unlike the
        // historic path.
        datos.relaciones = perfil.getRelacionesDirectas();
        datos.coincidenciasTemporales = perfil.getCoincidenciasTemporales();
        datos.coincidenciasEspaciales = perfil.getCoincidenciasEspaciales();
        datos.viajes = perfil.getViajes();
        datos.hallazgos = perfil.getHallazgos();
        datos.imei = perfil.getImeiDistintos();
        datos.imsi = perfil.getImsiDistintos();
        datos.ip = perfil.getIpDistintas();

        MetricasPerfilVisualAnalitico metricasVisuales =
                CacheMetricasPerfilesAnalisis.obtenerUnificado(resultado, perfil.getClaveEntidad());
        if (metricasVisuales != null) {
            datos.horas = metricasVisuales.getActividadPorHora();
            datos.diasSemana = metricasVisuales.getActividadPorDiaSemana();
            datos.salientes = metricasVisuales.getSalientes();
            datos.entrantes = metricasVisuales.getEntrantes();
            datos.sinDireccion = metricasVisuales.getDireccionNoDeterminada();
            datos.cambiosCelda = metricasVisuales.getCambiosCelda();
            datos.celdasTop.putAll(metricasVisuales.getTopCeldas());
        }

        datos.primera = perfil.getPrimera();
        datos.ultima = perfil.getUltima();

        if (resultado != null && resultado.getRelacional() != null) {
            // Entity keys are compared trimmed and case-insensitively against both ends of each
            // relation. When this entity is side A, the counterpart is B, and vice versa.
            String clave = perfil.getClaveEntidad() == null ? "" : perfil.getClaveEntidad().trim();
            for (ResultadoRelacionDirectaUnificada r : resultado.getRelacional().getRelacionesDirectas()) {
                if (r == null) {
                    continue;
                }
                boolean esA = clave.equalsIgnoreCase(r.getClaveA());
                boolean esB = clave.equalsIgnoreCase(r.getClaveB());
                if (!esA && !esB) {
                    continue;
                }
                datos.agregarRelacion(esA ? r.getEntidadB() : r.getEntidadA(), r.getRegistros());
            }
        }

        return generarPerfilAnalitico(datos, anchoSolicitado, altoSolicitado);
    }

    /**
     * Adapts historic summaries to comparison rows and skips null entries. An empty or null list
     * makes generarComparativaPerfiles return null.
     */
    public static ImageIcon generarComparativaPerfilesHistoricos(List<ResumenEntidadAnalitica> perfiles,
                                                                 int anchoSolicitado,
                                                                 int altoSolicitado) {
        List<PerfilComparativo> datos = new ArrayList<>();
        if (perfiles != null) {
            for (ResumenEntidadAnalitica p : perfiles) {
                if (p == null) {
                    continue;
                }
                datos.add(new PerfilComparativo(
                        p.getEtiqueta(),
                        p.getEventos(),
                        p.getLlamadas(),
                        p.getSms(),
                        p.getGprs(),
                        p.getCeldas(),
                        0L,
                        0L));
            }
        }
        return generarComparativaPerfiles(datos, anchoSolicitado, altoSolicitado);
    }

    /**
     * Unified adapter for the comparison chart. Unlike the historic one, it carries each profile's
     * direct relations and trips.
     */
    public static ImageIcon generarComparativaPerfilesUnificados(List<ResultadoPerfilEntidadUnificado> perfiles,
                                                                 int anchoSolicitado,
                                                                 int altoSolicitado) {
        List<PerfilComparativo> datos = new ArrayList<>();
        if (perfiles != null) {
            for (ResultadoPerfilEntidadUnificado p : perfiles) {
                if (p == null) {
                    continue;
                }
                datos.add(new PerfilComparativo(
                        p.getEntidadVisible(),
                        p.getRegistros(),
                        p.getLlamadas(),
                        p.getSms(),
                        p.getGprs(),
                        p.getCeldas(),
                        p.getRelacionesDirectas(),
                        p.getViajes()));
            }
        }
        return generarComparativaPerfiles(datos, anchoSolicitado, altoSolicitado);
    }

    /**
     * Draws the per-entity dashboard from a PerfilVisual: six cards, a title line with the first
     * and last timestamps, then two rows of three equal panels. Height defaults to 900 and is
     * clamped to 720–1400; width follows the shared 1050–2200 range.
     */
    private static ImageIcon generarPerfilAnalitico(PerfilVisual d, int anchoSolicitado, int altoSolicitado) {
        int ancho = limitar(anchoSolicitado, 1050, 2200, 1500);
        int alto = limitar(altoSolicitado, 720, 1400, 900);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);

        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int m = 18;
            int gap = 12;
            int cardH = 68;
            int cards = 6;
            int cardW = Math.max(135, (ancho - m * 2 - gap * (cards - 1)) / cards);

            String[][] metricas = {
                    { String.valueOf(d.registros), "REGISTROS" },
                    { String.valueOf(d.diasActivos), "DÍAS ACTIVOS" },
                    { String.valueOf(d.relaciones), "RELACIONES" },
                    { String.valueOf(d.celdas), "CELDAS / UBICACIONES" },
                    { String.valueOf(d.viajes), "VIAJES" },
                    { String.valueOf(d.hallazgos), "HALLAZGOS" }
            };

            for (int i = 0; i < metricas.length; i++) {
                dibujarTarjeta(g, m + i * (cardW + gap), m, cardW, cardH,
                        metricas[i][0], metricas[i][1], AZUL_OSCURO);
            }

            // The title block sits 24 px below the cards. abreviar cuts long entity names to 72
            // characters, and fechaHora prints '—' for a missing first or last timestamp.
            int tituloY = m + cardH + 24;
            g.setColor(TEXTO);
            g.setFont(FUENTE_TITULO);
            g.drawString(abreviar(d.entidad, 72), m, tituloY);
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString("Primera: " + fechaHora(d.primera) + " · Última: " + fechaHora(d.ultima), m, tituloY + 18);

            // The two rows split the remaining height evenly. At 900 px, y1 = 144 and 738 px
            // remain, so each row is (738 - 12) / 2 = 363 px. The three columns are equal thirds
            // of the inner width.
            int y1 = tituloY + 34;
            int disponible = alto - y1 - m;
            int filaH = Math.max(245, (disponible - gap) / 2);
            int y2 = y1 + filaH + gap;
            int w = (ancho - m * 2 - gap * 2) / 3;
            int x1 = m;
            int x2 = x1 + w + gap;
            int x3 = x2 + w + gap;

            dibujarPanel(g, x1, y1, w, filaH);
            dibujarTitulo(g, "ACTIVIDAD POR TIPO", x1 + 14, y1 + 23);
            dibujarDona(g, x1 + 10, y1 + 36, w - 20, filaH - 48,
                    new long[] { d.llamadas, d.sms, d.gprs, d.otros },
                    new String[] { "Llamadas", "SMS", "GPRS", "Otros" },
                    new Color[] { AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL });

            dibujarPanel(g, x2, y1, w, filaH);
            dibujarTitulo(g, "ACTIVIDAD POR HORA", x2 + 14, y1 + 23);
            dibujarBarrasHora(g, d.horas, x2 + 14, y1 + 36, w - 28, filaH - 50);

            dibujarPanel(g, x3, y1, w, filaH);
            dibujarTitulo(g, "DISTRIBUCIÓN SEMANAL", x3 + 14, y1 + 23);
            dibujarBarrasDias(g, d.diasSemana, x3 + 14, y1 + 38, w - 28, filaH - 52);

            dibujarPanel(g, x1, y2, w, filaH);
            dibujarTitulo(g, "DIRECCIONALIDAD DE COMUNICACIONES", x1 + 14, y2 + 23);
            dibujarDona(g, x1 + 10, y2 + 36, w - 20, filaH - 48,
                    new long[] { d.salientes, d.entrantes, d.sinDireccion },
                    new String[] { "Como origen", "Como destino", "No determinada" },
                    new Color[] { AZUL_OSCURO, TURQUESA, GRIS_AZUL });

            dibujarPanel(g, x2, y2, w, filaH);
            dibujarTitulo(g, "TOP RELACIONES / CONTACTOS", x2 + 14, y2 + 23);
            dibujarRankingSimple(g, d.relacionesTop, x2 + 14, y2 + 40, w - 28, filaH - 54, AZUL);

            dibujarPanel(g, x3, y2, w, filaH);
            dibujarTitulo(g, "MOVILIDAD · CELDAS · TÉCNICA", x3 + 14, y2 + 23);
            int yy = y2 + 46;
            // GENERAL and OTRAS FUENTES are scaled against total records. The cell-change bar uses
            // its own value as reference, so any nonzero count fills the bar and only the printed
            // number carries information.
            yy = dibujarMetricaHorizontal(g, x3 + 14, yy, w - 28, "GENERAL", d.general,
                    Math.max(1L, d.registros));
            yy = dibujarMetricaHorizontal(g, x3 + 14, yy, w - 28, "OTRAS FUENTES", d.otras,
                    Math.max(1L, d.registros));
            yy = dibujarMetricaHorizontal(g, x3 + 14, yy, w - 28, "Cambios de celda", d.cambiosCelda,
                    Math.max(1L, d.cambiosCelda));

            g.setFont(FUENTE_SUBTITULO);
            g.setColor(AZUL_OSCURO);
            g.drawString("TOP CELDAS / UBICACIONES", x3 + 14, yy + 2);

            // The bottom 42 px of the panel are reserved for the technical footer. The cell
            // ranking gets the height between its heading and that footer, at least 72 px, and
            // shows at most five rows.
            int pieTecnicoH = 42;
            int rankingY = yy + 12;
            int rankingH = Math.max(72, (y2 + filaH) - rankingY - pieTecnicoH - 10);
            dibujarRankingSimpleLimitado(g, d.celdasTop, x3 + 14, rankingY, w - 28, rankingH, TURQUESA, 5);

            int separadorY = (y2 + filaH) - pieTecnicoH - 5;
            g.setColor(REJILLA);
            g.drawLine(x3 + 14, separadorY, x3 + w - 14, separadorY);

            // The footer text is wrapped to two lines in the small font; dibujarTextoMultilinea
            // drops anything beyond that.
            String detalleTecnico = "Coincidencias: " + d.coincidenciasTemporales + " temporales · "
                    + d.coincidenciasEspaciales + " espaciales. "
                    + "Geografía: " + d.celdas + " celda(s), " + d.localidades + " localidad(es), "
                    + d.provincias + " provincia(s). "
                    + "IMEI " + d.imei + " · IMSI " + d.imsi + " · IP " + d.ip;
            dibujarTextoMultilinea(g, detalleTecnico, x3 + 14, separadorY + 15, w - 28, 2,
                    FUENTE_CHICA, TEXTO_SECUNDARIO);

        } finally {
            g.dispose();
        }

        return new ImageIcon(imagen);
    }

    /**
     * Comparativa entre entidades.
     *
     * Muestra hasta 12 entidades, ordenadas por cantidad de registros.
     */
    private static ImageIcon generarComparativaPerfiles(List<PerfilComparativo> perfiles,
                                                        int anchoSolicitado,
                                                        int altoSolicitado) {
        if (perfiles == null || perfiles.isEmpty()) {
            return null;
        }

        // Works on a copy so the caller's list order is untouched. Rows are sorted by record
        // count, descending, and cut to the first 12.
        List<PerfilComparativo> datos = new ArrayList<>(perfiles);
        datos.sort((a, b) -> Long.compare(b.registros, a.registros));
        if (datos.size() > 12) {
            datos = new ArrayList<>(datos.subList(0, 12));
        }

        int ancho = limitar(anchoSolicitado, 1000, 2200, 1500);
        int alto = limitar(altoSolicitado, 620, 1200, 820);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);

        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int m = 18;
            int gap = 12;
            dibujarPanel(g, m, m, ancho - m * 2, alto - m * 2);
            dibujarTitulo(g, "COMPARATIVA DE PERFILES", m + 16, m + 25);
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString("Hasta 12 entidades con mayor cantidad de registros dentro del resultado calculado.", m + 16,
                    m + 44);

            // Bars are proportional to the largest record count. The maximum starts at 1, so an
            // all-zero set does not divide by zero, and every bar is drawn at least 1 px wide.
            long max = 1;
            for (PerfilComparativo d : datos) {
                max = Math.max(max, d.registros);
            }

            int y = m + 68;
            // Row height shares the space below the header among the rows. At 820 px with 12 rows
            // that is (820 - 86 - 18 - 16) / 12 = 58 px, never below 38. The loop also stops if a
            // row would run past the bottom margin.
            int filaH = Math.max(38, (alto - y - m - 16) / datos.size());
            // The name column is a quarter of the inner width, kept within 180–320 px. The bar
            // gets what remains after 330 px are left for the value and the detail text, at least
            // 220 px.
            int nombreW = Math.max(180, Math.min(320, (ancho - 2 * m) / 4));
            int barraW = Math.max(220, (ancho - m * 2) - nombreW - 330);

            for (PerfilComparativo d : datos) {
                if (y + filaH > alto - m) {
                    break;
                }
                g.setFont(FUENTE_CHICA);
                g.setColor(TEXTO);
                g.drawString(abreviar(d.entidad, 34), m + 16, y + 13);

                int bx = m + 16 + nombreW;
                int bw = (int) Math.round((barraW * d.registros) / (double) max);
                g.setColor(REJILLA);
                g.fillRoundRect(bx, y + 3, barraW, 12, 6, 6);
                g.setColor(AZUL_OSCURO);
                g.fillRoundRect(bx, y + 3, Math.max(1, bw), 12, 6, 6);
                g.setColor(TEXTO_SECUNDARIO);
                g.drawString(String.valueOf(d.registros), bx + barraW + 8, y + 13);

                String detalle = "L " + d.llamadas + " · SMS " + d.sms + " · GPRS " + d.gprs
                        + " · celdas " + d.celdas + " · rel. " + d.relaciones + " · viajes " + d.viajes;
                g.drawString(abreviar(detalle, 55), bx, y + 30);
                y += filaH;
            }
        } finally {
            g.dispose();
        }

        return new ImageIcon(imagen);
    }

    /**
     * Resumen visual simple de ubicaciones y movilidad.
     */

    public static ImageIcon generarResumenEspacial(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        // Historic spatial adapter. It sums cell events into cell, locality and province rankings,
        // folds mobility transitions into the three movement buckets and collects trips for the
        // timeline. It returns null only when resultado is null.
        if (resultado == null) {
            return null;
        }

        ResumenEspacialVisual datos = new ResumenEspacialVisual();

        // Null cells are skipped. Each cell's events also feed its locality and province when
        // these are informed.
        for (ResultadoCeldaAnalitica c : resultado.getCeldas()) {
            if (c == null) {
                continue;
            }
            datos.agregarCelda(c.getIdCelda(), c.getLocalidad(), c.getProvincia(), c.getEventos());
        }

        ResultadoMovilidadAnalitica movilidad = resultado.getMovilidad();

        if (movilidad != null) {
            for (ResultadoTransicionMovilidadAnalitica t : movilidad.getTransiciones()) {
                if (t == null) {
                    continue;
                }
                // Every transition adds its occurrences to a bucket by type; types other than the
                // two displacement kinds count as micro-changes.
                datos.agregarMovilidad(t.getTipoMovilidad(), t.getOcurrencias());
            }

            for (ResultadoViajeAnalitico v : movilidad.getViajes()) {
                if (v == null) {
                    continue;
                }
                datos.agregarViaje(
                        v.getInicio(),
                        v.getFin(),
                        v.getEntidad(),
                        v.getOrigenVisible(),
                        v.getDestinoVisible(),
                        v.getDuracionVisible());
            }
        }

        return generarResumenEspacial(datos, anchoSolicitado, altoSolicitado);
    }

    /**
     * Unified spatial adapter. Cells are accumulated as in the historic path. The total, the
     * distinct cell count, the locality and province rankings, the mobility buckets and the trip
     * count are then replaced by the cached spatial metrics when these are available.
     */
    public static ImageIcon generarResumenEspacial(ResultadoEspacialMovilidadUnificado espacial,
                                                   int anchoSolicitado,
                                                   int altoSolicitado) {
        if (espacial == null) {
            return null;
        }

        ResumenEspacialVisual datos = new ResumenEspacialVisual();

        for (ResultadoCeldaUnificada c : espacial.getCeldas()) {
            if (c == null) {
                continue;
            }
            datos.agregarCelda(c.getCelda(), c.getLocalidad(), c.getProvincia(), c.getObservaciones());
        }

        // The total that agregarCelda accumulated is overwritten by the count of processed spatial
        // observations.
        datos.totalObservaciones = espacial.getObservacionesEspacialesProcesadas();
        MetricasEspacialesVisualesUnificadas metricas =
                CacheMetricasEspacialesAnalisis.obtenerODerivar(espacial);
        datos.cantidadCeldasUbicaciones = metricas == null ? espacial.getCeldas().size()
                : metricas.getCantidadCeldasUbicaciones();
        // Localities and provinces summed from cells are discarded. With metrics they come from
        // the cache; without metrics both rankings stay empty and their cards show 0.
        datos.localidades.clear();
        if (metricas != null) {
            datos.localidades.putAll(metricas.getObservacionesPorLocalidad());
        }
        datos.provincias.clear();
        if (metricas != null) {
            datos.provincias.putAll(metricas.getObservacionesPorProvincia());
        }

        // Without cached metrics all three mobility buckets are 0, so the mobility donut shows the
        // no-data message.
        datos.microcambios = metricas == null ? 0L : metricas.getMicrocambiosMovilidad();
        datos.desplazamientosLocales =
                metricas == null ? 0L : metricas.getDesplazamientosLocalesMovilidad();
        datos.desplazamientosRelevantes =
                metricas == null ? 0L : metricas.getDesplazamientosRelevantesMovilidad();

        for (ResultadoViajeUnificado v : espacial.getViajes()) {
            if (v == null) {
                continue;
            }
            datos.agregarViaje(
                    v.getInicio(),
                    v.getFin(),
                    v.getEntidad(),
                    v.getOrigen(),
                    v.getDestino(),
                    v.getDuracionVisible());
        }
        // agregarViaje already counted every trip. This assignment replaces that count with the
        // cached relevant-trip figure, or with the raw list size when no metrics exist.
        datos.cantidadViajesRelevantes = metricas == null ? espacial.getViajes().size()
                : metricas.getCantidadViajesRelevantes();

        return generarResumenEspacial(datos, anchoSolicitado, altoSolicitado);
    }







    /** Dashboard espacial que compara arriba los rankings principales y resume la movilidad. */
    private static ImageIcon generarResumenEspacial(ResumenEspacialVisual datos, int anchoSolicitado, int altoSolicitado) {
        // Spatial dashboard: five cards, three top rankings side by side, then a mobility donut
        // and a trip timeline below. Defaults are 1480x760; width is clamped to 1000–2200 and
        // height to 620–1180.
        int ancho = limitar(anchoSolicitado, 1000, 2200, 1480);
        int alto = limitar(altoSolicitado, 620, 1180, 760);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int margen = 18;
            int gap = 12;
            int altoTarjeta = 68;
            int tarjetas = 5;
            int anchoTarjeta = Math.max(145, (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas);
            String[][] metricas = {
                {String.valueOf(datos.totalObservaciones), "OBSERVACIONES ESPACIALES"},
                {String.valueOf(datos.cantidadCeldasUbicaciones), "CELDAS / UBICACIONES"},
                {String.valueOf(datos.localidades.size()), "LOCALIDADES"},
                {String.valueOf(datos.provincias.size()), "PROVINCIAS"},
                {String.valueOf(datos.cantidadViajesRelevantes), "VIAJES RELEVANTES"}
            };
            for (int i = 0; i < 5; i++) {
                int x = margen + i * (anchoTarjeta + gap);
                dibujarTarjeta(g, x, margen, anchoTarjeta, altoTarjeta,
                        metricas[i][0], metricas[i][1], AZUL_OSCURO);
            }

            // The upper row gets 48 % of the space below the cards, at least 225 px. The lower row
            // takes the rest after a 12 px gap, at least 205 px.
            int y = margen + altoTarjeta + 18;
            int disponible = alto - y - margen;
            int filaSuperior = Math.max(225, (int) Math.round(disponible * 0.48));
            int filaInferiorY = y + filaSuperior + 12;
            int filaInferior = Math.max(205, alto - filaInferiorY - margen);

            int wTercio = (ancho - margen * 2 - gap * 2) / 3;
            int x1 = margen;
            int x2 = x1 + wTercio + gap;
            int x3 = x2 + wTercio + gap;

            dibujarPanel(g, x1, y, wTercio, filaSuperior);
            dibujarTitulo(g, "TOP CELDAS / UBICACIONES", x1 + 14, y + 23);
            dibujarRankingLong(g, datos.celdas, x1 + 14, y + 42, wTercio - 28, filaSuperior - 56, AZUL);

            dibujarPanel(g, x2, y, wTercio, filaSuperior);
            dibujarTitulo(g, "TOP LOCALIDADES", x2 + 14, y + 23);
            dibujarRankingLong(g, datos.localidades, x2 + 14, y + 42, wTercio - 28, filaSuperior - 56, TURQUESA);

            dibujarPanel(g, x3, y, wTercio, filaSuperior);
            dibujarTitulo(g, "TOP PROVINCIAS", x3 + 14, y + 23);
            dibujarRankingLong(g, datos.provincias, x3 + 14, y + 42, wTercio - 28, filaSuperior - 56, VERDE);

            // The bottom row splits about 38 % / 62 %: the donut panel is at least 330 px wide and
            // the timeline panel takes the remainder.
            int wIzq = Math.max(330, (int) Math.round((ancho - margen * 2 - gap) * 0.38));
            int wDer = ancho - margen * 2 - gap - wIzq;
            dibujarPanel(g, margen, filaInferiorY, wIzq, filaInferior);
            dibujarTitulo(g, "DISTRIBUCIÓN DE MOVILIDAD", margen + 14, filaInferiorY + 23);
            dibujarDona(g, margen + 10, filaInferiorY + 36, wIzq - 20, filaInferior - 48,
                    new long[]{datos.microcambios, datos.desplazamientosLocales, datos.desplazamientosRelevantes},
                    new String[]{"Microcambios", "Desplazamientos locales", "Desplazamientos relevantes"},
                    new Color[]{GRIS_AZUL, CELESTE, NARANJA});

            int xDer = margen + wIzq + gap;
            dibujarPanel(g, xDer, filaInferiorY, wDer, filaInferior);
            dibujarTitulo(g, "VIAJES DETECTADOS EN EL TIEMPO", xDer + 14, filaInferiorY + 23);
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            // The timeline starts 54 px into the panel, leaving room for this caption line.
            g.drawString("Cada segmento violeta es un viaje. TODOS incluye el conjunto completo; las filas inferiores lo separan por entidad.", xDer + 14, filaInferiorY + 41);
            dibujarTimelineViajesEspacial(g, datos.viajes, xDer + 14, filaInferiorY + 54,
                    wDer - 28, filaInferior - 68);
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    /**
     * Horizontal bar ranking of a map. Entries are sorted by value, descending, with null counted
     * as 0. At most seven rows are drawn, and bars scale against the largest shown value, floored
     * at 1. Labels are cut to 25 characters.
     */
    private static void dibujarRankingLong(Graphics2D g, Map<String, Long> valores, int x, int y, int w, int h, Color color) {
        if (valores == null || valores.isEmpty()) {
            dibujarSinDatos(g, x, y, w, h);
            return;
        }
        List<Map.Entry<String, Long>> datos = new ArrayList<>(valores.entrySet());
        datos.sort((a, b) -> Long.compare(
                b.getValue() == null ? 0L : b.getValue(),
                a.getValue() == null ? 0L : a.getValue()));
        int filas = Math.min(7, datos.size());
        long max = 1;
        for (int i = 0; i < filas; i++) {
            max = Math.max(max, datos.get(i).getValue() == null ? 0L : datos.get(i).getValue());
        }
        // Rows take an equal share of the height, at least 22 px each. The label column is half
        // the width kept within 120–190 px, and the track leaves 45 px at its end for the printed
        // number.
        int filaH = Math.max(22, h / Math.max(1, filas));
        int etiquetaW = Math.min(190, Math.max(120, w / 2));
        g.setFont(FUENTE_CHICA);
        for (int i = 0; i < filas; i++) {
            Map.Entry<String, Long> e = datos.get(i);
            long valor = e.getValue() == null ? 0L : e.getValue();
            int yy = y + i * filaH;
            g.setColor(TEXTO);
            g.drawString(abreviar(e.getKey(), 25), x, yy + 12);
            int bx = x + etiquetaW;
            int disponible = Math.max(48, w - etiquetaW - 45);
            // Bar length is proportional: with a 200 px track and values 50 and 20 (max 50), the
            // bars are 200 and 80 px. A zero value still shows a 1 px stub.
            int barra = (int) Math.round(disponible * valor / (double) max);
            g.setColor(REJILLA);
            g.fillRoundRect(bx, yy + 2, disponible, 10, 5, 5);
            g.setColor(color);
            g.fillRoundRect(bx, yy + 2, Math.max(1, barra), 10, 5, 5);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString(String.valueOf(valor), bx + disponible + 5, yy + 12);
        }
    }

    /**
     * Same drawing as dibujarRankingLong, but it keeps the map's iteration order. Ordered buckets
     * such as the duration ranges from mapaRangosDuracion therefore stay in their natural
     * sequence. Only the first seven entries are shown.
     */
    private static void dibujarRankingLongOrdenDeclarado(Graphics2D g, Map<String, Long> valores, int x, int y, int w, int h, Color color) {
        if (valores == null || valores.isEmpty()) {
            dibujarSinDatos(g, x, y, w, h);
            return;
        }

        List<Map.Entry<String, Long>> datos = new ArrayList<>(valores.entrySet());
        int filas = Math.min(7, datos.size());
        long max = 1;

        for (int i = 0; i < filas; i++) {
            long valor = datos.get(i).getValue() == null ? 0L : datos.get(i).getValue();
            max = Math.max(max, valor);
        }

        int filaH = Math.max(22, h / Math.max(1, filas));
        int etiquetaW = Math.min(190, Math.max(120, w / 2));

        g.setFont(FUENTE_CHICA);
        for (int i = 0; i < filas; i++) {
            Map.Entry<String, Long> e = datos.get(i);
            long valor = e.getValue() == null ? 0L : e.getValue();
            int yy = y + i * filaH;
            g.setColor(TEXTO);
            g.drawString(abreviar(e.getKey(), 25), x, yy + 12);
            int bx = x + etiquetaW;
            int disponible = Math.max(48, w - etiquetaW - 45);
            int barra = (int) Math.round(disponible * valor / (double) max);
            g.setColor(REJILLA);
            g.fillRoundRect(bx, yy + 2, disponible, 10, 5, 5);
            g.setColor(color);
            g.fillRoundRect(bx, yy + 2, Math.max(1, barra), 10, 5, 5);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString(String.valueOf(valor), bx + disponible + 5, yy + 12);
        }
    }

    private static void dibujarTimelineViajesEspacial(Graphics2D g, List<ViajeVisual> viajes, int x, int y, int w, int h) {
        if (viajes == null || viajes.isEmpty()) {
            dibujarSinDatos(g, x, y, w, h);
            return;
        }

        List<ViajeVisual> datos = new ArrayList<>();
        for (ViajeVisual v : viajes) {
            if (v != null && v.inicio != null) {
                datos.add(v);
            }
        }
        if (datos.isEmpty()) {
            dibujarSinDatos(g, x, y, w, h);
            return;
        }
        // Sorting by start happens before grouping, so entities appear in the order of their first
        // trip.
        datos.sort(Comparator.comparing(v -> v.inicio));

        LocalDateTime primero = datos.get(0).inicio;
        LocalDateTime ultimo = primero;
        for (ViajeVisual v : datos) {
            LocalDateTime fin = v.fin == null ? v.inicio : v.fin;
            if (fin.isAfter(ultimo)) {
                ultimo = fin;
            }
        }
        // The span is at least one second, so positions never divide by zero when all trips share
        // one instant.
        long segundosTotales = Math.max(1, Duration.between(primero, ultimo).getSeconds());

        // Trips are grouped by entity label; blank labels share the 'Entidad' lane.
        Map<String, List<ViajeVisual>> porEntidad = new LinkedHashMap<>();
        for (ViajeVisual viaje : datos) {
            String entidad = textoLugar(viaje.entidad, "Entidad");
            porEntidad.computeIfAbsent(entidad, k -> new ArrayList<>()).add(viaje);
        }

        int altoEje = 28;
        // The label column is a quarter of the width kept within 180–240 px. The plot keeps at
        // least 120 px, and 28 px at the bottom go to the axis labels.
        int etiquetaW = Math.min(240, Math.max(180, w / 4));
        int gx = x + etiquetaW;
        int gw = Math.max(120, w - etiquetaW - 12);
        int altoDisponibleFilas = Math.max(60, h - altoEje - 8);

        // La fila TODOS comparte el mismo espacio que las entidades. Si hay muchas
        // entidades, se muestran las primeras y se anuncia el resto.
        int maxEntidadesVisibles = Math.max(1, Math.min(porEntidad.size(), Math.max(1, (altoDisponibleFilas / 19) - 1)));
        int filas = 1 + maxEntidadesVisibles;
        int filaH = Math.max(16, altoDisponibleFilas / Math.max(1, filas));
        Font fuenteFila = new Font("Arial", Font.PLAIN, 9);
        Font fuenteFilaNegrita = new Font("Arial", Font.BOLD, 9);
        int indiceFila = 0;

        dibujarCarrilViajes(g, "TODOS · " + datos.size() + " viajes", datos, primero, segundosTotales,
                x, y + indiceFila * filaH, gx, gw, filaH, fuenteFilaNegrita);
        indiceFila++;

        int entidadesDibujadas = 0;
        for (Map.Entry<String, List<ViajeVisual>> entry : porEntidad.entrySet()) {
            if (entidadesDibujadas >= maxEntidadesVisibles) {
                break;
            }
            List<ViajeVisual> viajesEntidad = entry.getValue();
            dibujarCarrilViajes(g, abreviar(entry.getKey(), 24) + " · " + viajesEntidad.size(), viajesEntidad,
                    primero, segundosTotales, x, y + indiceFila * filaH, gx, gw, filaH, fuenteFila);
            indiceFila++;
            entidadesDibujadas++;
        }

        // The axis line shows start, midpoint and end times formatted dd/MM HH:mm. The end label
        // is right-aligned to the plot edge, and the pointer to the trips tab sits under the label
        // column.
        int ejeY = y + h - 2;
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO_SECUNDARIO);
        DateTimeFormatter eje = DateTimeFormatter.ofPattern("dd/MM HH:mm");
        LocalDateTime medio = primero.plusSeconds(segundosTotales / 2L);
        String inicio = primero.format(eje);
        String mitad = medio.format(eje);
        String fin = ultimo.format(eje);
        g.drawString(inicio, gx, ejeY);
        int mw = g.getFontMetrics().stringWidth(mitad);
        g.drawString(mitad, gx + Math.max(0, (gw - mw) / 2), ejeY);
        g.drawString(fin, gx + gw - g.getFontMetrics().stringWidth(fin), ejeY);
        String detalle = "Detalle completo: pestaña Viajes";
        g.drawString(detalle, x, ejeY);

        // When entity lanes were cut, a note with the hidden count is drawn right-aligned just
        // left of the plot, 12 px above the axis labels.
        if (porEntidad.size() > entidadesDibujadas) {
            String resto = "+" + (porEntidad.size() - entidadesDibujadas) + " entidad(es) sin desglose · TODOS igualmente contiene sus viajes";
            int rw = g.getFontMetrics().stringWidth(resto);
            int rx = Math.max(x, gx - rw - 10);
            g.drawString(resto, rx, Math.max(y + 10, ejeY - 12));
        }
    }

    /**
     * Dibuja un carril con su etiqueta y marca cada viaje como un segmento
     * sobre el eje temporal.
     */
    private static void dibujarCarrilViajes(Graphics2D g, String etiqueta, List<ViajeVisual> viajes,
                                            LocalDateTime origenTemporal, long segundosTotales,
                                            int xEtiqueta, int yFila, int xGrafico, int anchoGrafico,
                                            int altoFila, Font fuente) {
        // The lane is vertically centred in its row, at least 8 px down, and its label is cut to
        // 32 characters.
        int centroY = yFila + Math.max(8, altoFila / 2);
        g.setFont(fuente);
        g.setColor(TEXTO);
        g.drawString(abreviar(etiqueta, 32), xEtiqueta, centroY + 3);

        // Track thickness is a third of the row height, kept within 6–9 px. Trip segments overhang
        // it by 1 px on each side.
        int altoCarril = Math.max(6, Math.min(9, altoFila / 3));
        int yCarril = centroY - altoCarril / 2;
        g.setColor(REJILLA);
        g.fillRoundRect(xGrafico, yCarril, anchoGrafico, altoCarril, altoCarril, altoCarril);
        if (viajes == null) {
            return;
        }

        g.setColor(VIOLETA);
        for (ViajeVisual viaje : viajes) {
            if (viaje == null || viaje.inicio == null) {
                continue;
            }
            LocalDateTime finViaje = viaje.fin == null ? viaje.inicio : viaje.fin;
            // Start and end are converted to seconds from the common origin. Negatives are clamped
            // to 0, and the end never precedes the start. With a 1000 px lane over a 10-hour span,
            // a trip from hour 2 to hour 3 covers x offsets 200 to 300.
            long ini = Math.max(0, Duration.between(origenTemporal, viaje.inicio).getSeconds());
            long fin = Math.max(ini, Duration.between(origenTemporal, finViaje).getSeconds());
            int bx = xGrafico + (int) Math.round(anchoGrafico * ini / (double) segundosTotales);
            int ex = xGrafico + (int) Math.round(anchoGrafico * fin / (double) segundosTotales);
            // Very short trips still get 4 px so they stay visible. A segment that would pass the
            // lane's right end is shortened to end there, keeping at least 1 px.
            int bw = Math.max(4, ex - bx);
            if (bx + bw > xGrafico + anchoGrafico) {
                bw = Math.max(1, xGrafico + anchoGrafico - bx);
            }
            if (bw > 0) {
                g.fillRoundRect(bx, yCarril - 1, bw, altoCarril + 2, altoCarril, altoCarril);
            }
        }
    }

    /**
     * Accumulator shared by both spatial adapters. Insertion-ordered maps keep ties in first-seen
     * order after the stable sort in dibujarRankingLong.
     */
    private static final class ResumenEspacialVisual {
        final Map<String, Long> celdas = new LinkedHashMap<>();
        final Map<String, Long> localidades = new LinkedHashMap<>();
        final Map<String, Long> provincias = new LinkedHashMap<>();
        final List<ViajeVisual> viajes = new ArrayList<>();
        long totalObservaciones;
        int cantidadCeldasUbicaciones;
        int cantidadViajesRelevantes;
        long microcambios;
        long desplazamientosLocales;
        long desplazamientosRelevantes;

        /**
         * Contabiliza observaciones sobre una celda o ubicación y las suma también
         * a su localidad y provincia cuando están informadas.
         */
        void agregarCelda(String celda, String localidad, String provincia, long n) {
            // Negative counts add nothing. The distinct-location counter increases only the first
            // time a key is seen, so repeated rows for one cell sum their observations without
            // counting the cell twice.
            long valor = Math.max(0L, n);
            totalObservaciones += valor;
            // Blank cell identifiers are grouped under one placeholder key instead of being
            // dropped.
            String claveCelda = textoLugar(celda, "Sin celda / ubicación");
            if (!celdas.containsKey(claveCelda)) {
                cantidadCeldasUbicaciones++;
            }
            sumar(celdas, claveCelda, valor);
            if (localidad != null && !localidad.trim().isEmpty()) {
                sumar(localidades, localidad.trim(), valor);
            }
            if (provincia != null && !provincia.trim().isEmpty()) {
                sumar(provincias, provincia.trim(), valor);
            }
        }

        /** Suma observaciones al tipo de movilidad; los demás tipos cuentan como microcambios. */
        void agregarMovilidad(TipoMovilidadAnalitica tipo, long n) {
            // A null type also falls into the micro-change bucket, and negative counts are clamped
            // to 0.
            long valor = Math.max(0L, n);
            if (tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE) {
                desplazamientosRelevantes += valor;
            } else if (tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL) {
                desplazamientosLocales += valor;
            } else {
                microcambios += valor;
            }
        }

        /** Guarda un viaje para la timeline del dashboard. */
        void agregarViaje(LocalDateTime inicio, LocalDateTime fin, String entidad,
                          String origen, String destino, String duracion) {
            // Blank texts receive placeholders so lanes never show empty names. Every call
            // increments the trip count, including trips without a start that the timeline later
            // drops.
            viajes.add(new ViajeVisual(inicio, fin, textoLugar(entidad, "Entidad"),
                    textoLugar(origen, "Origen no informado"),
                    textoLugar(destino, "Destino no informado"),
                    duracion == null ? "" : duracion.trim()));
            cantidadViajesRelevantes++;
        }

        /**
         * Adds to an existing key, or starts a new key at the given value.
         */
        private static void sumar(Map<String, Long> mapa, String clave, long valor) {
            mapa.put(clave, mapa.getOrDefault(clave, 0L) + valor);
        }
    }

    /** Representa un viaje con sus extremos temporales. */
    private static final class ViajeVisual {
        final LocalDateTime inicio;
        final LocalDateTime fin;
        final String entidad;
        final String origen;
        final String destino;
        final String duracion;

        ViajeVisual(LocalDateTime inicio, LocalDateTime fin, String entidad,
                    String origen, String destino, String duracion) {
            this.inicio = inicio;
            this.fin = fin;
            this.entidad = entidad;
            this.origen = origen;
            this.destino = destino;
            this.duracion = duracion;
        }
    }

    /**
     * Historic contact dashboard: four cards and three panels (top contacts, common vs exclusive
     * donut, calls vs SMS donut). Defaults are 1450x390; width is clamped to 900–1800 and height
     * to 310–620.
     */
    public static ImageIcon generarContactosGlobales(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null) {
            return null;
        }
        int ancho = limitar(anchoSolicitado, 900, 1800, 1450);
        int alto = limitar(altoSolicitado, 310, 620, 390);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int margen = 14;
            int gap = 10;
            int altoTarjeta = 60;
            int tarjetas = 4;
            int anchoTarjeta = Math.max(150, (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas);
            int comunes = resultado.getRelacional() == null ? 0 : resultado.getRelacional().getContactosComunes().size();
            int exclusivos = resultado.getRelacional() == null ? 0 : resultado.getRelacional().getContactosExclusivos().size();
            int directas = resultado.getRelacional() == null ? 0 : resultado.getRelacional().getRelacionesDirectas().size();
            String[][] tarjetasDatos = {
                    {String.valueOf(resultado.getResumen().getContactosExternos()), "CONTACTOS EXTERNOS"},
                    {String.valueOf(comunes), "CONTACTOS COMUNES"},
                    {String.valueOf(exclusivos), "CONTACTOS EXCLUSIVOS"},
                    {String.valueOf(directas), "RELACIONES DIRECTAS"}
            };
            for (int i = 0; i < tarjetas; i++) {
                dibujarTarjeta(g, margen + i * (anchoTarjeta + gap), margen, anchoTarjeta, altoTarjeta,
                        tarjetasDatos[i][0], tarjetasDatos[i][1], AZUL_OSCURO);
            }

            int y = margen + altoTarjeta + 12;
            int h = alto - y - margen;
            // Panel widths are 47 % and 25 % of the inner width, with floors of 360 and 240 px;
            // the third panel takes the remainder.
            int w1 = Math.max(360, (int) Math.round((ancho - margen * 2 - gap * 2) * 0.47));
            int w2 = Math.max(240, (int) Math.round((ancho - margen * 2 - gap * 2) * 0.25));
            int w3 = ancho - margen * 2 - gap * 2 - w1 - w2;
            int x1 = margen;
            int x2 = x1 + w1 + gap;
            int x3 = x2 + w2 + gap;

            dibujarPanel(g, x1, y, w1, h);
            dibujarTitulo(g, "CONTACTOS CON MAYOR ACTIVIDAD", x1 + 12, y + 22);
            dibujarRankingContactos(g, resultado.getContactos(), x1 + 12, y + 36, w1 - 24, h - 48);

            dibujarPanel(g, x2, y, w2, h);
            dibujarTitulo(g, "TIPO DE CONTACTO", x2 + 12, y + 22);
            dibujarDona(g, x2 + 8, y + 34, w2 - 16, h - 42,
                    new long[]{comunes, exclusivos},
                    new String[]{"Comunes", "Exclusivos"},
                    new Color[]{TURQUESA, AZUL});

            // Interaction totals add every contact's calls and SMS, skipping null contacts and
            // clamping negatives to 0.
            long llamadas = 0;
            long sms = 0;
            for (ResultadoContactoAnalitico c : resultado.getContactos()) {
                if (c == null) continue;
                llamadas += Math.max(0, c.getLlamadas());
                sms += Math.max(0, c.getSms());
            }
            dibujarPanel(g, x3, y, w3, h);
            dibujarTitulo(g, "INTERACCIONES", x3 + 12, y + 22);
            dibujarDona(g, x3 + 8, y + 34, w3 - 16, h - 42,
                    new long[]{llamadas, sms},
                    new String[]{"Llamadas", "SMS"},
                    new Color[]{AZUL_OSCURO, CELESTE});
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }







    /**
     * Unified contact dashboard; it returns null when the relational section is absent. The
     * top-contact ranking merges common and exclusive contacts.
     */
    public static ImageIcon generarContactosGlobales(ResultadoAnalisisUnificado resultado, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getRelacional() == null) return null;
        int ancho = limitar(anchoSolicitado, 900, 1800, 1450);
        int alto = limitar(altoSolicitado, 310, 620, 390);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            int margen = 14, gap = 10, altoTarjeta = 60, tarjetas = 4;
            int anchoTarjeta = Math.max(150, (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas);
            long comunes = resultado.getRelacional().getContactosComunes().size();
            long exclusivos = resultado.getRelacional().getContactosExclusivos().size();
            long directas = resultado.getRelacional().getTotalRelacionesDirectas();
            long entidades = resultado.getRelacional().getTotalEntidadesObservadas();
            String[][] tarjetasDatos = {
                {String.valueOf(entidades), "ENTIDADES OBSERVADAS"},
                {String.valueOf(comunes), "CONTACTOS COMUNES"},
                {String.valueOf(exclusivos), "CONTACTOS EXCLUSIVOS"},
                {String.valueOf(directas), "RELACIONES DIRECTAS"}
            };
            for (int i = 0; i < tarjetas; i++) dibujarTarjeta(g, margen + i * (anchoTarjeta + gap), margen, anchoTarjeta, altoTarjeta, tarjetasDatos[i][0], tarjetasDatos[i][1], AZUL_OSCURO);

            List<ResultadoContactoUnificado> contactos = new ArrayList<>();
            contactos.addAll(resultado.getRelacional().getContactosComunes());
            contactos.addAll(resultado.getRelacional().getContactosExclusivos());
            // The merged list is sorted by record count, descending, so the first ten entries are
            // the busiest contacts.
            contactos.sort(Comparator.comparingLong(ResultadoContactoUnificado::getRegistros).reversed());
            // The ranking holds at most ten entries. Labels fall back to the contact key when the
            // visible name is blank, and a repeated label overwrites its value without taking a
            // new slot. The source totals, by contrast, add every contact.
            LinkedHashMap<String, Long> ranking = new LinkedHashMap<>();
            long general = 0L, otras = 0L;
            for (ResultadoContactoUnificado c : contactos) {
                if (c == null) continue;
                if (ranking.size() < 10) ranking.put(textoLugar(c.getContactoVisible(), c.getClaveContacto()), c.getRegistros());
                general += c.getRegistrosLlamadasSmsGprs();
                otras += c.getRegistrosOtrasFuentes();
            }

            int y = margen + altoTarjeta + 12;
            int h = alto - y - margen;
            int w1 = Math.max(360, (int) Math.round((ancho - margen * 2 - gap * 2) * 0.50));
            int w2 = Math.max(240, (int) Math.round((ancho - margen * 2 - gap * 2) * 0.23));
            int w3 = ancho - margen * 2 - gap * 2 - w1 - w2;
            int x1 = margen, x2 = x1 + w1 + gap, x3 = x2 + w2 + gap;
            dibujarPanel(g, x1, y, w1, h); dibujarTitulo(g, "CONTACTOS CON MAYOR ACTIVIDAD", x1 + 12, y + 22); dibujarRankingLong(g, ranking, x1 + 12, y + 38, w1 - 24, h - 50, AZUL);
            dibujarPanel(g, x2, y, w2, h); dibujarTitulo(g, "CLASIFICACIÓN", x2 + 12, y + 22); dibujarDona(g, x2 + 8, y + 34, w2 - 16, h - 42, new long[] { comunes, exclusivos }, new String[] {"Comunes", "Exclusivos"}, new Color[] {TURQUESA, AZUL});
            dibujarPanel(g, x3, y, w3, h); dibujarTitulo(g, "ORIGEN DE REGISTROS", x3 + 12, y + 22); dibujarDona(g, x3 + 8, y + 34, w3 - 16, h - 42, new long[] { general, otras }, new String[] {"GENERAL", "OTRAS FUENTES"}, new Color[] {AZUL_OSCURO, VIOLETA});
        } finally { g.dispose(); }
        return new ImageIcon(imagen);
    }

    /**
     * Duration dashboard for historic results: four cards from the communication metrics cache and
     * a panel listing the five duration ranges in their declared order. It returns null when the
     * result or its metrics are missing.
     */
    public static ImageIcon generarComunicacionesTecnica(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        MetricasComunicacionTecnicaVisual m = CacheMetricasComunicacionTecnicaAnalisis.obtenerHistorico(resultado);
        if (resultado == null || m == null) return null;
        int ancho = limitar(anchoSolicitado, 1050, 2100, 1500);
        int alto = limitar(altoSolicitado, 560, 1000, 720);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO); g.fillRect(0, 0, ancho, alto);
            int margen = 16, gap = 12, cardH = 66, tarjetas = 4;
            // Cards share the width evenly without a floor. At 1500 px each card is (1500 - 32 -
            // 36) / 4 = 358 px.
            int cardW = (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas;
            String[][] cards = {
                {String.valueOf(m.getLlamadasConDuracion()), "LLAMADAS CON DURACIÓN"},
                {formatearSegundosCorto(m.getDuracionPromedioSegundos()), "DURACIÓN PROMEDIO"},
                {formatearDuracionLarga(m.getDuracionTotalSegundos()), "DURACIÓN TOTAL"},
                {formatearSegundosCorto(m.getDuracionMaximaSegundos()), "DURACIÓN MÁXIMA"}
            };
            for (int i = 0; i < tarjetas; i++) dibujarTarjeta(g, margen + i * (cardW + gap), margen, cardW, cardH, cards[i][0], cards[i][1], AZUL_OSCURO);
            int y = margen + cardH + 14, h = alto - y - margen;
            int wContenido = ancho - margen * 2;
            // The ranking leaves the bottom of the panel free for the footnote about calls whose
            // duration could be determined.
            dibujarPanel(g, margen, y, wContenido, h); dibujarTitulo(g, "RANGOS DE DURACIÓN DE LLAMADAS", margen + 14, y + 24); dibujarRankingLongOrdenDeclarado(g, mapaRangosDuracion(m.getRangosDuracion()), margen + 14, y + 44, wContenido - 28, h - 76, AZUL);
            g.setColor(TEXTO_SECUNDARIO); g.setFont(new Font("Arial", Font.PLAIN, 9)); g.drawString("Sólo incluye llamadas cuya duración pudo determinarse.", margen + 14, y + h - 15);
        } finally { g.dispose(); }
        return new ImageIcon(imagen);
    }

    /**
     * Unified technical dashboard: five cards, then a 2x2 grid. The grid holds the IMEI and IMSI
     * rankings side by side, the entity types from other sources, the source origins, and the
     * duration ranges next to the other-source traffic types.
     */
    public static ImageIcon generarComunicacionesTecnica(ResultadoAnalisisUnificado resultado, int anchoSolicitado, int altoSolicitado) {
        MetricasComunicacionTecnicaVisual m = CacheMetricasComunicacionTecnicaAnalisis.obtenerUnificado(resultado);
        if (resultado == null || m == null) return null;
        int ancho = limitar(anchoSolicitado, 1100, 2200, 1500);
        int alto = limitar(altoSolicitado, 650, 1150, 790);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO); g.fillRect(0, 0, ancho, alto);
            int margen = 16, gap = 12, cardH = 66, tarjetas = 5;
            int cardW = (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas;
            String[][] cards = {
                {String.valueOf(m.getRegistrosGeneral()), "GENERAL"},
                {String.valueOf(m.getRegistrosOtrasFuentes()), "OTRAS FUENTES"},
                {String.valueOf(m.getRegistrosConImei()), "REGISTROS CON IMEI"},
                {String.valueOf(m.getRegistrosConImsi()), "REGISTROS CON IMSI"},
                {String.valueOf(m.getRegistrosConIp()), "REGISTROS CON IP"}
            };
            for (int i = 0; i < tarjetas; i++) dibujarTarjeta(g, margen + i * (cardW + gap), margen, cardW, cardH, cards[i][0], cards[i][1], VIOLETA);
            // The content under the cards is split into two equal rows and two columns; the right
            // column takes any odd pixel left by the halving.
            int y = margen + cardH + 14, contenidoH = alto - y - margen, filaH = (contenidoH - gap) / 2;
            int wIzq = (ancho - margen * 2 - gap) / 2, wDer = ancho - margen * 2 - gap - wIzq, xDer = margen + wIzq + gap;
            dibujarPanel(g, margen, y, wIzq, filaH); dibujarTitulo(g, "IMEI / IMSI MÁS OBSERVADOS", margen + 14, y + 24);
            // The IMEI/IMSI panel is halved again into two ranking columns 10 px apart, each
            // headed by its own caption.
            int mitad = (wIzq - 38) / 2; g.setFont(FUENTE_CHICA); g.setColor(TEXTO_SECUNDARIO); g.drawString("IMEI", margen + 14, y + 43); g.drawString("IMSI", margen + 24 + mitad, y + 43);
            dibujarRankingLong(g, m.getImei(), margen + 14, y + 50, mitad, filaH - 62, ROJO); dibujarRankingLong(g, m.getImsi(), margen + 24 + mitad, y + 50, mitad, filaH - 62, VIOLETA);
            dibujarPanel(g, xDer, y, wDer, filaH); dibujarTitulo(g, "OTRAS FUENTES · TIPO DE ENTIDAD OBSERVADA", xDer + 14, y + 24); dibujarRankingLong(g, m.getEntidadesOtras(), xDer + 14, y + 44, wDer - 28, filaH - 58, TURQUESA);
            int y2 = y + filaH + gap;
            dibujarPanel(g, margen, y2, wIzq, filaH); dibujarTitulo(g, "PROCEDENCIA / TIPO DE FUENTE", margen + 14, y2 + 24); dibujarRankingLong(g, m.getProcedencias(), margen + 14, y2 + 44, wIzq - 28, filaH - 58, AZUL);
            dibujarPanel(g, xDer, y2, wDer, filaH); dibujarTitulo(g, "DURACIÓN Y TRÁFICO", xDer + 14, y2 + 24);
            int mitadDer = (wDer - 38) / 2;
            dibujarRankingLongOrdenDeclarado(g, mapaRangosDuracion(m.getRangosDuracion()), xDer + 14, y2 + 44, mitadDer, filaH - 58, NARANJA);
            dibujarRankingLong(g, m.getTiposTraficoOtras(), xDer + 24 + mitadDer, y2 + 44, mitadDer, filaH - 58, GRIS_AZUL);
        } finally { g.dispose(); }
        return new ImageIcon(imagen);
    }

    /**
     * Labels five duration buckets in order. The array is copied and zero-padded to at least five
     * entries, so a shorter or null array yields zeros for the missing ranges; entries past the
     * fifth are ignored.
     */
    private static LinkedHashMap<String, Long> mapaRangosDuracion(long[] valores) {
        long[] v = valores == null ? new long[5] : Arrays.copyOf(valores, Math.max(5, valores.length));
        LinkedHashMap<String, Long> salida = new LinkedHashMap<>();
        salida.put("Hasta 30 s", v[0]); salida.put("31-60 s", v[1]); salida.put("1-2 min", v[2]); salida.put("2-5 min", v[3]); salida.put("Más de 5 min", v[4]);
        return salida;
    }

    /**
     * Coarse duration text: hours and minutes from one hour up, minutes and seconds from one
     * minute up, seconds otherwise. 3725 s gives '1h 02m', 125 s gives '2m 05s' and 45 s gives
     * '45s'. Negatives are treated as 0.
     */
    private static String formatearDuracionLarga(long segundos) {
        long total = Math.max(0L, segundos);
        long horas = total / 3600; long minutos = (total % 3600) / 60; long seg = total % 60;
        if (horas > 0) return horas + "h " + String.format(Locale.ROOT, "%02dm", minutos);
        if (minutos > 0) return minutos + "m " + String.format(Locale.ROOT, "%02ds", seg);
        return seg + "s";
    }

    /**
     * Keeps only entities with GPRS events, sorts them by events, descending, and converts them to
     * GprsVisual before drawing.
     */
    public static ImageIcon generarGprsGlobal(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null) return null;
        List<ResumenGprsEntidadAnalitica> datos = new ArrayList<>();
        for (ResumenGprsEntidadAnalitica r : resultado.getResumenesGprsEntidades()) if (r != null && r.getEventos() > 0) datos.add(r);
        datos.sort(Comparator.comparingInt(ResumenGprsEntidadAnalitica::getEventos).reversed());
        return generarGprsVisual(resultado.getResumen().getGprs(), convertirGprsHistorico(datos), anchoSolicitado, altoSolicitado);
    }

    /**
     * Unified GPRS view built from synthesis profiles with GPRS above 0. It needs both the summary
     * and the synthesis.
     */
    public static ImageIcon generarGprsGlobal(ResultadoAnalisisUnificado resultado, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null || resultado.getSintesis() == null) return null;
        List<GprsVisual> datos = new ArrayList<>();
        for (ResultadoPerfilEntidadUnificado p : resultado.getSintesis().getPerfiles()) if (p != null && p.getGprs() > 0L) datos.add(new GprsVisual(p.getEntidadVisible(), p.getGprs(), p.getDiasActivos(), p.getCeldas(), p.getLocalidades()));
        datos.sort(Comparator.comparingLong((GprsVisual v) -> v.eventos).reversed());
        return generarGprsVisual(resultado.getResumen().getGprs(), datos, anchoSolicitado, altoSolicitado);
    }

    /**
     * Straight field-by-field copy; GprsVisual clamps any negative figure to 0.
     */
    private static List<GprsVisual> convertirGprsHistorico(List<ResumenGprsEntidadAnalitica> datos) {
        List<GprsVisual> salida = new ArrayList<>();
        for (ResumenGprsEntidadAnalitica r : datos) salida.add(new GprsVisual(r.getEtiqueta(), r.getEventos(), r.getDiasActivos(), r.getCeldas(), r.getLocalidades()));
        return salida;
    }

    /**
     * Four cards (total GPRS, entities, summed active days, maximum per entity), a top-ten ranking
     * and two summed reach figures. The list must arrive sorted, because the ranking takes its
     * first ten entries as given.
     */
    private static ImageIcon generarGprsVisual(long totalGprs, List<GprsVisual> datos, int anchoSolicitado, int altoSolicitado) {
        int ancho = limitar(anchoSolicitado, 900, 1800, 1450);
        int alto = limitar(altoSolicitado, 280, 560, 350);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO); g.fillRect(0, 0, ancho, alto);
            int margen = 14, gap = 10; long maxEventos = 0L, diasEntidad = 0L, celdasPerfil = 0L, localidadesPerfil = 0L;
            // Days, cells and localities are summed across entities, so the same cell seen by two
            // entities counts twice, as the footnote states.
            for (GprsVisual v : datos) { maxEventos = Math.max(maxEventos, v.eventos); diasEntidad += v.diasActivos; celdasPerfil += v.celdas; localidadesPerfil += v.localidades; }
            int tarjetas = 4, altoTarjeta = 60; int anchoTarjeta = Math.max(150, (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas);
            String[][] valores = { {String.valueOf(totalGprs), "EVENTOS GPRS"}, {String.valueOf(datos.size()), "ENTIDADES CON GPRS"}, {String.valueOf(diasEntidad), "DÍAS-ENTIDAD ACTIVOS"}, {String.valueOf(maxEventos), "MÁXIMO POR ENTIDAD"} };
            for (int i = 0; i < tarjetas; i++) dibujarTarjeta(g, margen + i * (anchoTarjeta + gap), margen, anchoTarjeta, altoTarjeta, valores[i][0], valores[i][1], TURQUESA);
            int y = margen + altoTarjeta + 12, h = alto - y - margen;
            int w1 = Math.max(500, (int) Math.round((ancho - margen * 2 - gap) * 0.68)), w2 = ancho - margen * 2 - gap - w1;
            int x1 = margen, x2 = x1 + w1 + gap;
            LinkedHashMap<String, Long> ranking = new LinkedHashMap<>();
            // Only the first ten entities are ranked; dibujarRankingLong re-sorts them but still
            // shows at most seven.
            for (GprsVisual v : datos) { if (ranking.size() >= 10) break; ranking.put(textoLugar(v.entidad, "Entidad"), v.eventos); }
            dibujarPanel(g, x1, y, w1, h); dibujarTitulo(g, "ACTIVIDAD GPRS POR ENTIDAD", x1 + 12, y + 22); dibujarRankingLong(g, ranking, x1 + 12, y + 38, w1 - 24, h - 50, TURQUESA);
            dibujarPanel(g, x2, y, w2, h); dibujarTitulo(g, "ALCANCE DE LOS PERFILES GPRS", x2 + 12, y + 22);
            int yy = y + 56; g.setFont(new Font("Arial", Font.BOLD, 22)); g.setColor(AZUL_OSCURO); g.drawString(String.valueOf(celdasPerfil), x2 + 18, yy);
            g.setFont(FUENTE_CHICA); g.setColor(TEXTO_SECUNDARIO); g.drawString("celdas acumuladas por perfil", x2 + 18, yy + 18); yy += 58;
            g.setFont(new Font("Arial", Font.BOLD, 22)); g.setColor(AZUL_OSCURO); g.drawString(String.valueOf(localidadesPerfil), x2 + 18, yy);
            g.setFont(FUENTE_CHICA); g.setColor(TEXTO_SECUNDARIO); g.drawString("localidades acumuladas por perfil", x2 + 18, yy + 18);
            g.setColor(TEXTO_SECUNDARIO); g.setFont(new Font("Arial", Font.PLAIN, 9)); g.drawString("Los totales de celdas/localidades pueden repetirse entre entidades.", x2 + 18, y + h - 18);
        } finally { g.dispose(); }
        return new ImageIcon(imagen);
    }

    /**
     * Value holder for one entity's GPRS figures. Names are trimmed and every count is floored at
     * 0.
     */
    private static final class GprsVisual { final String entidad; final long eventos, diasActivos, celdas, localidades; GprsVisual(String entidad, long eventos, long diasActivos, long celdas, long localidades) { this.entidad = entidad == null ? "" : entidad.trim(); this.eventos = Math.max(0L, eventos); this.diasActivos = Math.max(0L, diasActivos); this.celdas = Math.max(0L, celdas); this.localidades = Math.max(0L, localidades); } }

    /**
     * Delega al generador temporal con la parte temporal del resultado.
     */
    public static ImageIcon generarTemporal(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        // A null result becomes a null temporal section, and the overload then returns null.
        return generarTemporal(resultado == null ? null : resultado.getTemporal(), anchoSolicitado, altoSolicitado);
    }







    /**
     * Result of an interactive network render: the image plus the regions of every drawn node and
     * edge, in image coordinates.
     */
    public static final class RenderRedRelacionalInteractiva {
        private final ImageIcon icono;
        private final List<RegionNodoRedRelacionalVisual> regionesNodos;
        private final List<RegionAristaRedRelacionalVisual> regionesAristas;

        private RenderRedRelacionalInteractiva(ImageIcon icono, List<RegionNodoRedRelacionalVisual> regionesNodos,
                List<RegionAristaRedRelacionalVisual> regionesAristas) {
            this.icono = icono;
            // Regions are copied into unmodifiable lists, and null becomes an empty list. Later
            // changes to the builder lists therefore do not reach the render result.
            this.regionesNodos = Collections.unmodifiableList(new ArrayList<RegionNodoRedRelacionalVisual>(
                    regionesNodos == null ? Collections.<RegionNodoRedRelacionalVisual>emptyList() : regionesNodos));
            this.regionesAristas = Collections.unmodifiableList(new ArrayList<RegionAristaRedRelacionalVisual>(
                    regionesAristas == null ? Collections.<RegionAristaRedRelacionalVisual>emptyList() : regionesAristas));
        }

        public ImageIcon getIcono() { return icono; }
        public List<RegionNodoRedRelacionalVisual> getRegionesNodos() { return regionesNodos; }
        public List<RegionAristaRedRelacionalVisual> getRegionesAristas() { return regionesAristas; }
    }

    /**
     * Temporal dashboard. A header names the predominant time band and its share. Below it are
     * daily and cumulative lines and hour bars on top, then weekday bars and a 7x24 heatmap.
     * Defaults are 1500x820, clamped to 1050–1700 wide and 650–1050 high.
     */
    public static ImageIcon generarTemporal(ResultadoTemporalAnalitico temporal,
            int anchoSolicitado, int altoSolicitado) {
        if (temporal == null) {
            return null;
        }

        int ancho = limitar(anchoSolicitado, 1050, 1700, 1500);
        int alto = limitar(altoSolicitado, 650, 1050, 820);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int margen = 16;
            int gap = 12;
            int altoCabecera = 68;
            dibujarPanel(g, margen, margen, ancho - margen * 2, altoCabecera);
            dibujarTitulo(g, "PATRÓN HORARIO DETECTADO", margen + 14, margen + 22);
            g.setFont(new Font("Arial", Font.BOLD, 14));
            g.setColor(AZUL);
            g.drawString(temporal.getFranjaPredominanteVisible(), margen + 14, margen + 47);
            g.setFont(FUENTE_NORMAL);
            g.setColor(TEXTO);
            String resumen = porcentaje(temporal.getPorcentajeFranjaPredominante())
                    + " de los eventos | presente en "
                    + temporal.getDiasConActividadFranjaPredominante()
                    + " de " + temporal.getDiasActivos()
                    + " días activos | nocturna: "
                    + porcentaje(temporal.getPorcentajeNocturno());
            // The summary text starts at a fixed 135 px to the right, beside the band name.
            g.drawString(resumen, margen + 135, margen + 47);

            int y = margen + altoCabecera + gap;
            int altoDisponible = alto - y - margen;
            // The upper row takes 54 % of the space after the gap, with a 250 px floor, and the
            // lower row gets the rest.
            int filaSuperior = Math.max(250, (int) Math.round((altoDisponible - gap) * 0.54));
            int filaInferior = altoDisponible - gap - filaSuperior;
            int anchoUtil = ancho - margen * 2;
            int col = (anchoUtil - gap * 2) / 3;
            int x1 = margen;
            int x2 = x1 + col + gap;
            int x3 = x2 + col + gap;

            dibujarPanel(g, x1, y, col, filaSuperior);
            dibujarTitulo(g, "EVOLUCIÓN DIARIA", x1 + 12, y + 20);
            dibujarLineaDiaria(g, temporal, x1 + 12, y + 32, col - 24, filaSuperior - 44);

            dibujarPanel(g, x2, y, col, filaSuperior);
            dibujarTitulo(g, "EVOLUCIÓN ACUMULADA", x2 + 12, y + 20);
            dibujarLineaAcumulada(g, temporal, x2 + 12, y + 32, col - 24, filaSuperior - 44);

            dibujarPanel(g, x3, y, col, filaSuperior);
            dibujarTitulo(g, "ACTIVIDAD POR HORA", x3 + 12, y + 20);
            dibujarBarrasHora(g, temporal, x3 + 12, y + 32, col - 24, filaSuperior - 44);

            int y2 = y + filaSuperior + gap;
            dibujarPanel(g, x1, y2, col, filaInferior);
            dibujarTitulo(g, "DÍAS DE LA SEMANA", x1 + 12, y2 + 20);
            dibujarBarrasDias(g, temporal, x1 + 12, y2 + 32, col - 24, filaInferior - 44);

            // The heatmap spans two columns plus the gap between them.
            int anchoHeatmap = col * 2 + gap;
            dibujarPanel(g, x2, y2, anchoHeatmap, filaInferior);
            dibujarTitulo(g, "MAPA DE CALOR · DÍA / HORA", x2 + 12, y2 + 20);
            dibujarHeatmap(g, temporal, x2 + 12, y2 + 32, anchoHeatmap - 24, filaInferior - 44);
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    /**
     * Uses the default visual configuration.
     */
    public static ImageIcon generarRedRelacional(ResultadoAnalisisBase resultado,
            int anchoSolicitado, int altoSolicitado) {
        return generarRedRelacional(resultado, new ConfiguracionRedRelacionalVisual(), anchoSolicitado, altoSolicitado);
    }

    /**
     * Builds the integrated network from the historic result with
     * ServicioRedRelacionalIntegradaVisual. It returns null when there is no result or the result
     * has no entities.
     */
    public static ImageIcon generarRedRelacional(ResultadoAnalisisBase resultado,
            ConfiguracionRedRelacionalVisual configuracion, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            return null;
        }
        ServicioRedRelacionalIntegradaVisual servicio = new ServicioRedRelacionalIntegradaVisual();
        return generarRedRelacional(servicio.construir(resultado), configuracion, anchoSolicitado, altoSolicitado);
    }

    /**
     * Image-only wrapper that discards the hit regions.
     */
    public static ImageIcon generarRedRelacional(RedRelacionalIntegradaVisual completa,
            ConfiguracionRedRelacionalVisual configuracion, int anchoSolicitado, int altoSolicitado) {
        RenderRedRelacionalInteractiva render = generarRedRelacionalInteractiva(
                completa, configuracion, anchoSolicitado, altoSolicitado);
        return render == null ? null : render.getIcono();
    }

    /**
     * Filters the full network with the configuration and sizes the canvas from the node count and
     * layout needs. It then lays nodes out and draws all edges before the nodes, recording a
     * region for each. It returns null when either the full or the filtered network has no
     * results.
     */
    public static RenderRedRelacionalInteractiva generarRedRelacionalInteractiva(RedRelacionalIntegradaVisual completa,
            ConfiguracionRedRelacionalVisual configuracion, int anchoSolicitado, int altoSolicitado) {
        if (completa == null || !completa.tieneResultados()) {
            return null;
        }

        ServicioRedRelacionalIntegradaVisual servicio = new ServicioRedRelacionalIntegradaVisual();
        // The filtered network drives layout and drawing. The header counts still read leaf totals
        // from the complete network.
        RedRelacionalIntegradaVisual red = servicio.filtrar(completa, configuracion);
        if (red == null || !red.tieneResultados()) {
            return null;
        }

        // The size profile is published for the whole render. The previous value is restored, or
        // the slot removed, in the outer finally, so a later or nested render on the same thread
        // never inherits this profile.
        PerfilRenderRedRelacional perfilAnterior = PERFIL_RED_RELACIONAL.get();
        PerfilRenderRedRelacional perfil = PerfilRenderRedRelacional.paraCantidad(red.getNodos().size());
        PERFIL_RED_RELACIONAL.set(perfil);
        try {

            // Non-subscriber nodes are counted as leaves or core, to estimate how many rings each
            // group would need.
            int hojas = 0;
            int nucleo = 0;
            for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
                if (n == null || n.isAbonadoAnalizado()) {
                    continue;
                }
                if (n.isHoja()) {
                    hojas++;
                } else {
                    nucleo++;
                }
            }

            // The estimated radius follows the single-subscriber layout. Core rings start at 145,
            // and leaves start at least 88 px (scaled) beyond the last core ring. With 20 core
            // nodes at factor 1 the core needs two rings and ends at radius 227, so the leaves
            // start at max(245, 315) = 315.
            int radioNucleoFinal = radioFinalAnillos(nucleo, 145, 82, 78);
            int radioInicioHojas = Math.max(escalarRed(245), radioNucleoFinal + escalarRed(88));
            int radioHojasFinal = radioFinalAnillos(hojas, radioInicioHojas, 78, 64);
            int radioNatural = Math.max(escalarRed(245), Math.max(radioNucleoFinal, radioHojasFinal));
            int extensionRamas = estimarExtensionNaturalPorRamas(red);
            radioNatural = Math.max(radioNatural, extensionRamas);
            // The natural size is twice the estimated radius plus room for labels, held within the
            // tier's bounds. For example, radius 400 at factor 1 gives 1120x1100, raised to the
            // smallest tier's 1500x980 minimum.
            int anchoNatural = Math.max(perfil.anchoMinimo, Math.min(perfil.anchoMaximo, radioNatural * 2 + escalarRed(320)));
            int altoNatural = Math.max(perfil.altoMinimo, Math.min(perfil.altoMaximo, radioNatural * 2 + escalarRed(300)));

            // Manually placed nodes enlarge the canvas so the farthest stored position plus 220 px
            // (scaled) fits, still capped by the tier maximum.
            Map<String, Point> posicionesContexto = ContextoPosicionesManualesRed.obtener();
            if (posicionesContexto != null && !posicionesContexto.isEmpty()) {
                int maxX = 0;
                int maxY = 0;
                for (Point p : posicionesContexto.values()) {
                    if (p == null) continue;
                    maxX = Math.max(maxX, p.x);
                    maxY = Math.max(maxY, p.y);
                }
                anchoNatural = Math.max(anchoNatural, Math.min(perfil.anchoMaximo, maxX + escalarRed(220)));
                altoNatural = Math.max(altoNatural, Math.min(perfil.altoMaximo, maxY + escalarRed(220)));
            }

            // The final size takes the largest of the clamped request, the tier minimum and the
            // natural size, then caps it at the tier maximum. A request of 0 counts as 1180x680
            // before these comparisons.
            int ancho = Math.min(perfil.anchoMaximo, Math.max(
                    Math.max(limitar(anchoSolicitado, 860, 1600, 1180), perfil.anchoMinimo), anchoNatural));
            int alto = Math.min(perfil.altoMaximo, Math.max(
                    Math.max(limitar(altoSolicitado, 520, 1000, 680), perfil.altoMinimo), altoNatural));

            BufferedImage imagen = nuevaImagen(ancho, alto);
            List<RegionNodoRedRelacionalVisual> regiones = new ArrayList<RegionNodoRedRelacionalVisual>();
            List<RegionAristaRedRelacionalVisual> regionesAristas = new ArrayList<RegionAristaRedRelacionalVisual>();
            Graphics2D g = preparar(imagen);
            try {
                g.setColor(FONDO);
                g.fillRect(0, 0, ancho, alto);
                dibujarPanel(g, 12, 12, ancho - 24, alto - 24);
                dibujarTitulo(g, "RED DE RELACIONES INTEGRADA", 28, 38);
                g.setFont(FUENTE_CHICA);
                g.setColor(TEXTO_SECUNDARIO);
                // The header counts come from the complete network, so they describe leaves even
                // when the current view hides them.
                int hojasBid = completa.getCantidadHojasBidireccionales();
                int hojasCompletas = completa.getCantidadHojas();
                ConfiguracionRedRelacionalVisual cfg = configuracion == null
                        ? new ConfiguracionRedRelacionalVisual() : configuracion;
                g.drawString("Vista: " + cfg.getVista().getTextoVisible()
                        + " · " + red.getNodos().size() + " nodos visibles"
                        + " · " + hojasCompletas + " entidades hoja en la red"
                        + " (" + hojasBid + " bidireccionales)", 28, 56);
                g.drawString("Hoja = un único vecino dentro del universo analizado; ida y vuelta no modifica esa clasificación.", 28, 72);

                // The automatic layout runs first. Manual positions then override matching nodes,
                // clamped inside the drawable area.
                Map<String, PuntoNodoIntegrado> posiciones = construirDisposicionRedIntegrada(red, ancho, alto);
                aplicarPosicionesManualesRed(posiciones, ContextoPosicionesManualesRed.obtener(), ancho, alto);
                Map<String, RedRelacionalIntegradaVisual.Nodo> nodosPorClaveInteraccion =
                        new LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo>();
                for (RedRelacionalIntegradaVisual.Nodo nodoInteraccion : red.getNodos()) {
                    if (nodoInteraccion != null) {
                        nodosPorClaveInteraccion.put(nodoInteraccion.getClave(), nodoInteraccion);
                    }
                }
                // The label distributor is built after positions are final, so the areas it
                // reserves match where nodes are drawn.
                DistribuidorEtiquetasRed distribuidorEtiquetas = crearDistribuidorEtiquetasRed(posiciones, ancho, alto);
                // Total-event labels on edges without directional counts are drawn only when the
                // network has at most 42 edges.
                boolean etiquetarAristas = red.getAristas().size() <= 42;
                // Pair totals and running indices let several edges between the same two nodes fan
                // out with distinct curvatures.
                Map<String, Integer> totalAristasPorPar = contarAristasPorPar(red.getAristas());
                Map<String, Integer> indiceAristaPorPar = new HashMap<String, Integer>();
                List<RedRelacionalIntegradaVisual.Arista> aristasOrdenadas =
                        new java.util.ArrayList<RedRelacionalIntegradaVisual.Arista>(red.getAristas());
                // Orden de dibujo: tipo de ruta, luego más eventos primero, luego clave del par
                aristasOrdenadas.sort(Comparator
                        .comparingInt((RedRelacionalIntegradaVisual.Arista arista) -> prioridadRutaArista(arista))
                        .thenComparing(Comparator
                                .comparingInt(Modelo.Analisis.RedRelacionalIntegradaVisual.Arista::getEventos).reversed())
                        .thenComparing(GeneradorGraficosAnalisis::claveParArista));
                // Edges whose endpoints have no position are skipped and produce no region.
                for (RedRelacionalIntegradaVisual.Arista a : aristasOrdenadas) {
                    if (a == null) {
                        continue;
                    }
                    PuntoNodoIntegrado pa = posiciones.get(a.getClaveA());
                    PuntoNodoIntegrado pb = posiciones.get(a.getClaveB());
                    if (pa == null || pb == null) {
                        continue;
                    }

                    String clavePar = claveParArista(a);
                    // indicePar counts how many edges of this pair were already handled, which
                    // gives this edge's slot within its pair group.
                    int totalPar = Math.max(1, totalAristasPorPar.getOrDefault(clavePar, 1));
                    int indicePar = indiceAristaPorPar.getOrDefault(clavePar, 0);
                    indiceAristaPorPar.put(clavePar, indicePar + 1);
                    RedRelacionalIntegradaVisual.Nodo nodoAInteraccion = nodosPorClaveInteraccion.get(a.getClaveA());
                    RedRelacionalIntegradaVisual.Nodo nodoBInteraccion = nodosPorClaveInteraccion.get(a.getClaveB());
                    // Curvature is measured against the drawing centre, placed 20 px below the
                    // geometric middle to match the layout centre.
                    double curvatura = calcularCurvaturaAristaIntegrada(
                            a,
                            indicePar,
                            totalPar,
                            nodoAInteraccion,
                            nodoBInteraccion,
                            pa,
                            pb,
                            ancho / 2d,
                            (alto / 2d) + 20d);
                    // The chosen curve is recorded as a region before drawing, so later edges
                    // score their crossings against it.
                    QuadCurve2D.Double curva = elegirCurvaAristaIntegrada(a, pa, pb, curvatura, posiciones, regionesAristas, nodosPorClaveInteraccion);
                    regionesAristas.add(new RegionAristaRedRelacionalVisual(
                            a.getClaveA(), a.getClaveB(),
                            nodoAInteraccion == null ? a.getClaveA() : nodoAInteraccion.getEtiqueta(),
                            nodoBInteraccion == null ? a.getClaveB() : nodoBInteraccion.getEtiqueta(),
                            a.getTipo(), a.getEventos(), a.getEventosSalientes(), a.getEventosEntrantes(),
                            a.getDetalle(), curva.x1, curva.y1, curva.ctrlx, curva.ctrly, curva.x2, curva.y2));
                    Color color = colorAristaIntegrada(a);
                    // Width grows with the logarithm of events: 99 events give 1.2 + log10(100) ×
                    // 1.65 = 4.5, and the added part is capped at 5. Nexus edges are dashed and
                    // 0.5 thinner, never below 1.1.
                    float grosor = 1.2f + (float) Math.min(5d, Math.log10(Math.max(1, a.getEventos()) + 1d) * 1.65d);
                    if (a.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) {
                        g.setStroke(new BasicStroke(Math.max(1.1f, grosor - 0.5f), BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND, 10f, new float[]{7f, 6f}, 0f));
                    } else {
                        g.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    }
                    // Edges are drawn with alpha 145, so overlapping lines and the nodes drawn
                    // later stay readable.
                    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 145));
                    g.draw(curva);

                    // Edges with directional counts get two counted arrows. Otherwise the edge's
                    // direction gives plain arrowheads and, in small networks, one total label
                    // offset 12 px perpendicular to the midpoint.
                    boolean tieneConteoDireccional = a.getEventosSalientes() > 0 || a.getEventosEntrantes() > 0;
                    if (tieneConteoDireccional) {
                        dibujarDireccionesConConteoCurva(g, curva, a, color, distribuidorEtiquetas);
                    } else {
                        dibujarSentidoAristaCurva(g, curva, a.getSentido(), color);

                        if (etiquetarAristas && a.getEventos() > 0) {
                            double[] medio = puntoTangenteCurva(curva, 0.5d);
                            double largoTangente = Math.max(1d, Math.hypot(medio[2], medio[3]));
                            double nx = -medio[3] / largoTangente;
                            double ny = medio[2] / largoTangente;
                            String textoEventos = String.valueOf(a.getEventos());
                            Point etiqueta = distribuidorEtiquetas.ubicar(g, textoEventos, medio[0] + nx * 12d, medio[1] + ny * 12d, medio[2] / largoTangente, medio[3] / largoTangente, nx, ny);
                            dibujarEtiquetaArista(g, textoEventos, etiqueta.x, etiqueta.y);
                        }
                    }
                }

                // Nodes are drawn after all edges, and each node region stores the same radius
                // used for drawing.
                int cantidadNodosVisible = red.getNodos().size();
                for (PuntoNodoIntegrado punto : posiciones.values()) {
                    dibujarNodoIntegrado(g, punto, cantidadNodosVisible);
                    RedRelacionalIntegradaVisual.Nodo nodo = punto.nodo;
                    regiones.add(new RegionNodoRedRelacionalVisual(
                            nodo.getClave(), nodo.getEtiqueta(), nodo.getTipo(), nodo.getEventos(), nodo.getGrado(),
                            punto.x, punto.y, radioNodoIntegrado(nodo)));
                }

                // The legend sits in the last 50 px, inside the band that
                // crearDistribuidorEtiquetasRed reserves at the bottom.
                int yLeyenda = alto - 50;
                g.setFont(FUENTE_CHICA);
                g.setColor(TEXTO_SECUNDARIO);
                g.drawString("Azul: abonado analizado · verde: contacto común · naranja: exclusivo/hoja · violeta: abonado conocido.", 28, yLeyenda);
                g.drawString("Cada flecha indica el sentido real y su cantidad · discontinua: nexo · grosor = eventos totales.", 28, yLeyenda + 16);
            } finally {
                g.dispose();
            }
            return new RenderRedRelacionalInteractiva(new ImageIcon(imagen), regiones, regionesAristas);
        } finally {
            if (perfilAnterior == null) {
                PERFIL_RED_RELACIONAL.remove();
            } else {
                PERFIL_RED_RELACIONAL.set(perfilAnterior);
            }
        }
    }

    /**
     * Overrides computed positions with stored ones for keys present in both maps. Each point is
     * clamped so the node circle stays 54 px from the sides, 92 px below the top and 78 px above
     * the bottom. Unknown keys and null entries are ignored.
     */
    private static void aplicarPosicionesManualesRed(Map<String, PuntoNodoIntegrado> posiciones,
            Map<String, Point> posicionesManuales, int ancho, int alto) {
        if (posiciones == null || posiciones.isEmpty() || posicionesManuales == null || posicionesManuales.isEmpty()) {
            return;
        }
        int margen = 54;
        for (Map.Entry<String, Point> e : posicionesManuales.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            PuntoNodoIntegrado actual = posiciones.get(e.getKey());
            if (actual == null || actual.nodo == null) {
                continue;
            }
            int radio = radioNodoIntegrado(actual.nodo);
            int x = Math.max(margen + radio, Math.min(ancho - margen - radio, e.getValue().x));
            int y = Math.max(80 + 12 + radio, Math.min(alto - 78 - radio, e.getValue().y));
            posiciones.put(e.getKey(), new PuntoNodoIntegrado(x, y, actual.nodo));
        }
    }

    /**
     * Drawing priority: direct communication first, then nexus, then other types, and edges
     * without a type last. Earlier edges claim their preferred curvature, because later ones are
     * scored against them.
     */
    private static int prioridadRutaArista(Modelo.Analisis.RedRelacionalIntegradaVisual.Arista a) {
        if (a == null || a.getTipo() == null) {
            return 9;
        }
        if (a.getTipo() == Modelo.Analisis.RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA) {
            return 0;
        }
        if (a.getTipo() == Modelo.Analisis.RedRelacionalIntegradaVisual.TipoArista.NEXO) {
            return 1;
        }
        return 2;
    }

    /**
     * Immutable position of an integrated-network node. Layout steps replace map entries instead
     * of changing points.
     */
    private static final class PuntoNodoIntegrado {
        private final int x;
        private final int y;
        private final RedRelacionalIntegradaVisual.Nodo nodo;

        private PuntoNodoIntegrado(int x, int y, RedRelacionalIntegradaVisual.Nodo nodo) {
            this.x = x;
            this.y = y;
            this.nodo = nodo;
        }
    }






    /* =========================================================
       Traza de relaciones: aristas curvas
       ========================================================= */
    private static QuadCurve2D.Double elegirCurvaAristaIntegrada(RedRelacionalIntegradaVisual.Arista arista,
            PuntoNodoIntegrado a, PuntoNodoIntegrado b,
            double curvaturaBase,
            Map<String, PuntoNodoIntegrado> posiciones,
            List<RegionAristaRedRelacionalVisual> aceptadas,
            Map<String, RedRelacionalIntegradaVisual.Nodo> nodosPorClave) {

        // Tries the base curvature, a straight line, then offsets of ±28, ±52, ±78 and ±104 px.
        // Each candidate scores 10000 per nearby foreign node, 950 per crossing with an accepted
        // edge and 0.08 per pixel of bend, so avoiding one node outweighs avoiding ten crossings.
        double[] candidatos = new double[]{
            curvaturaBase,
            0.0,
            curvaturaBase + 28,
            curvaturaBase - 28,
            curvaturaBase + 52,
            curvaturaBase - 52,
            curvaturaBase + 78,
            curvaturaBase - 78,
            curvaturaBase + 104,
            curvaturaBase - 104
        };

        QuadCurve2D.Double mejor = null;
        double mejorPuntaje = Double.POSITIVE_INFINITY;

        for (double candidato : candidatos) {
            QuadCurve2D.Double curva = crearCurvaAristaIntegrada(a, b, candidato);
            int colisionesNodo = contarInterferenciasCurvaConNodos(curva, arista, posiciones, nodosPorClave);
            int cruces = contarCrucesCurvaConAceptadas(curva, arista, aceptadas);
            double puntaje = colisionesNodo * 10000.0 + cruces * 950.0 + Math.abs(candidato) * 0.08;
            if (puntaje < mejorPuntaje) {
                mejorPuntaje = puntaje;
                mejor = curva;
                // It stops early only when the base curvature itself is clean. Otherwise every
                // candidate is scored and the lowest wins: a straight line with one crossing
                // scores 950 and loses to a 28 px bend with none, which scores 2.24.
                if (colisionesNodo == 0 && cruces == 0 && Math.abs(candidato - curvaturaBase) < 0.1) {
                    break;
                }
            }
        }
        return mejor == null ? crearCurvaAristaIntegrada(a, b, curvaturaBase) : mejor;
    }

    /**
     * Counts nodes, other than the edge's own endpoints, whose centre lies within their radius
     * plus 12 px of the curve.
     */
    private static int contarInterferenciasCurvaConNodos(QuadCurve2D.Double curva,
            RedRelacionalIntegradaVisual.Arista arista,
            Map<String, PuntoNodoIntegrado> posiciones,
            Map<String, RedRelacionalIntegradaVisual.Nodo> nodosPorClave) {
        if (curva == null || posiciones == null || posiciones.isEmpty()) {
            return 0;
        }
        int interferencias = 0;
        for (Map.Entry<String, PuntoNodoIntegrado> e : posiciones.entrySet()) {
            String clave = e.getKey();
            if (arista != null && (clave.equals(arista.getClaveA()) || clave.equals(arista.getClaveB()))) {
                continue;
            }
            PuntoNodoIntegrado p = e.getValue();
            if (p == null) {
                continue;
            }
            RedRelacionalIntegradaVisual.Nodo n = nodosPorClave == null ? null : nodosPorClave.get(clave);
            // Nodes without a known Nodo use a 22 px radius; the 12 px margin keeps curves from
            // grazing the outline.
            double radio = (n == null ? 22.0 : radioNodoIntegrado(n)) + 12.0;
            if (distanciaPuntoCurva(curva, p.x, p.y) < radio) {
                interferencias++;
            }
        }
        return interferencias;
    }

    /**
     * Approximates the curve by 28 straight segments from the quadratic Bézier formula and returns
     * the smallest point-to-segment distance.
     */
    private static double distanciaPuntoCurva(QuadCurve2D.Double curva, double x, double y) {
        double minimo = Double.POSITIVE_INFINITY;
        double px = curva.x1;
        double py = curva.y1;
        int pasos = 28;
        for (int i = 1; i <= pasos; i++) {
            double t = i / (double) pasos;
            double u = 1.0 - t;
            double qx = u * u * curva.x1 + 2.0 * u * t * curva.ctrlx + t * t * curva.x2;
            double qy = u * u * curva.y1 + 2.0 * u * t * curva.ctrly + t * t * curva.y2;
            minimo = Math.min(minimo, distanciaPuntoSegmentoVisual(x, y, px, py, qx, qy));
            px = qx;
            py = qy;
        }
        return minimo;
    }

    /**
     * Projects the point onto the segment, clamping the projection to [0, 1]. A segment of
     * near-zero length falls back to the distance to its start.
     */
    private static double distanciaPuntoSegmentoVisual(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double l2 = dx * dx + dy * dy;
        if (l2 <= 0.000001) {
            return Math.hypot(px - ax, py - ay);
        }
        double t = ((px - ax) * dx + (py - ay) * dy) / l2;
        t = Math.max(0.0, Math.min(1.0, t));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    /**
     * Counts accepted edges crossed by the candidate. Edges that share an endpoint with it are
     * ignored, since such edges always meet at the shared node.
     */
    private static int contarCrucesCurvaConAceptadas(QuadCurve2D.Double candidata,
            RedRelacionalIntegradaVisual.Arista arista,
            List<RegionAristaRedRelacionalVisual> aceptadas) {
        if (candidata == null || aceptadas == null || aceptadas.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (RegionAristaRedRelacionalVisual r : aceptadas) {
            if (r == null) {
                continue;
            }
            if (arista != null && (arista.getClaveA().equals(r.getClaveA()) || arista.getClaveA().equals(r.getClaveB())
                    || arista.getClaveB().equals(r.getClaveA()) || arista.getClaveB().equals(r.getClaveB()))) {
                continue;
            }
            QuadCurve2D.Double otra = new QuadCurve2D.Double(r.getX1(), r.getY1(), r.getCtrlX(), r.getCtrlY(), r.getX2(), r.getY2());
            if (curvasSeCruzan(candidata, otra)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Checks 20 × 20 segment pairs of the two flattened curves with Line2D.linesIntersect and
     * returns on the first hit, so touching segments also count.
     */
    private static boolean curvasSeCruzan(QuadCurve2D.Double a, QuadCurve2D.Double b) {
        int pasos = 20;
        double ax1 = a.x1, ay1 = a.y1;
        for (int i = 1; i <= pasos; i++) {
            double ta = i / (double) pasos;
            double ua = 1.0 - ta;
            double ax2 = ua * ua * a.x1 + 2.0 * ua * ta * a.ctrlx + ta * ta * a.x2;
            double ay2 = ua * ua * a.y1 + 2.0 * ua * ta * a.ctrly + ta * ta * a.y2;
            double bx1 = b.x1, by1 = b.y1;
            for (int j = 1; j <= pasos; j++) {
                double tb = j / (double) pasos;
                double ub = 1.0 - tb;
                double bx2 = ub * ub * b.x1 + 2.0 * ub * tb * b.ctrlx + tb * tb * b.x2;
                double by2 = ub * ub * b.y1 + 2.0 * ub * tb * b.ctrly + tb * tb * b.y2;
                if (Line2D.linesIntersect(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
                    return true;
                }
                bx1 = bx2;
                by1 = by2;
            }
            ax1 = ax2;
            ay1 = ay2;
        }
        return false;
    }

    /**
     * Counts edges per unordered node pair, so edges from A to B and from B to A fall into the
     * same group.
     */
    private static Map<String, Integer> contarAristasPorPar(List<RedRelacionalIntegradaVisual.Arista> aristas) {
        LinkedHashMap<String, Integer> salida = new LinkedHashMap<>();
        if (aristas == null) {
            return salida;
        }
        for (RedRelacionalIntegradaVisual.Arista arista : aristas) {
            if (arista == null) {
                continue;
            }
            String clave = claveParArista(arista);
            salida.put(clave, salida.getOrDefault(clave, 0) + 1);
        }
        return salida;
    }

    /**
     * Order-independent pair key: the two node keys are ordered and joined with '|', so ('b', 'a')
     * and ('a', 'b') both give 'a|b'. Null keys become empty.
     */
    private static String claveParArista(RedRelacionalIntegradaVisual.Arista arista) {
        if (arista == null) {
            return "";
        }
        String a = arista.getClaveA() == null ? "" : arista.getClaveA();
        String b = arista.getClaveB() == null ? "" : arista.getClaveB();
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    /**
     * There are three cases. Parallel edges of one pair spread 42 px apart. An edge between two
     * analysed subscribers bows away from the drawing centre. Any other edge gets a small fixed
     * bend whose side comes from signoCurvatura.
     */
    private static double calcularCurvaturaAristaIntegrada(RedRelacionalIntegradaVisual.Arista arista,
            int indiceDentroDelPar,
            int totalDelPar,
            RedRelacionalIntegradaVisual.Nodo nodoA,
            RedRelacionalIntegradaVisual.Nodo nodoB,
            PuntoNodoIntegrado puntoA,
            PuntoNodoIntegrado puntoB,
            double centroX,
            double centroY) {
        int total = Math.max(1, totalDelPar);
        int indice = Math.max(0, Math.min(total - 1, indiceDentroDelPar));
        // For three parallel edges, indices 0, 1 and 2 around centre 1 give −42, 0 and +42, and
        // the middle one is nudged to ±18 so none is straight. crearCurvaAristaIntegrada later
        // caps these offsets by edge length.
        if (total > 1) {
            double centro = (total - 1) / 2.0;
            double offset = (indice - centro) * 42.0;
            if (Math.abs(offset) < 0.1) {
                offset = signoCurvatura(arista) * 18.0;
            }
            return offset;
        }

        // Both endpoints must be analysed subscribers with known positions to use the outward bow.
        boolean entreObjetivos = nodoA != null && nodoB != null && nodoA.isAbonadoAnalizado() && nodoB.isAbonadoAnalizado();
        if (entreObjetivos && puntoA != null && puntoB != null) {
            double dx = puntoB.x - puntoA.x;
            double dy = puntoB.y - puntoA.y;
            double largo = Math.max(1.0, Math.hypot(dx, dy));
            double nx = -dy / largo;
            double ny = dx / largo;
            double mx = (puntoA.x + puntoB.x) / 2.0;
            double my = (puntoA.y + puntoB.y) / 2.0;
            // The magnitude is 24 % of the distance, kept within 44–108 px; points 300 px apart
            // give 72. Both perpendicular control points are tried, and the one farther from the
            // centre decides the sign.
            double magnitud = Math.max(44.0, Math.min(108.0, largo * 0.24));
            double dPos = Math.hypot((mx + nx * magnitud) - centroX, (my + ny * magnitud) - centroY);
            double dNeg = Math.hypot((mx - nx * magnitud) - centroX, (my - ny * magnitud) - centroY);
            return dPos >= dNeg ? magnitud : -magnitud;
        }

        // Nexus edges bend 24 px and other edges 14 px.
        double magnitud = arista != null && arista.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO ? 24.0 : 14.0;
        return signoCurvatura(arista) * magnitud;
    }

    /**
     * Deterministic side choice from the parity of the pair key's hash. The same pair bends the
     * same way on every render, regardless of edge direction.
     */
    private static int signoCurvatura(RedRelacionalIntegradaVisual.Arista arista) {
        String clave = claveParArista(arista);
        int hash = clave.hashCode();
        return (hash & 1) == 0 ? 1 : -1;
    }

    /**
     * Places the control point on the perpendicular through the midpoint. The offset is clamped to
     * 22 % of the edge length, within 8–72 px, so a requested 100 px bend on a 200 px edge becomes
     * 44 px. Coincident endpoints use length 1 to avoid dividing by zero.
     */
    private static QuadCurve2D.Double crearCurvaAristaIntegrada(PuntoNodoIntegrado a, PuntoNodoIntegrado b,
            double desplazamientoPerpendicular) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double largo = Math.max(1.0, Math.hypot(dx, dy));
        double nx = -dy / largo;
        double ny = dx / largo;
        double mx = (a.x + b.x) / 2.0;
        double my = (a.y + b.y) / 2.0;
        double limite = Math.max(8.0, Math.min(72.0, largo * 0.22));
        double offset = Math.max(-limite, Math.min(limite, desplazamientoPerpendicular));
        return new QuadCurve2D.Double(a.x, a.y, mx + nx * offset, my + ny * offset, b.x, b.y);
    }

    /**
     * Returns {x, y, dx/dt, dy/dt} of the quadratic Bézier at t, with t clamped to [0, 1]. The
     * derivative gives the arrow direction and the label normal.
     */
    private static double[] puntoTangenteCurva(QuadCurve2D.Double curva, double t) {
        double tt = Math.max(0.0, Math.min(1.0, t));
        double u = 1.0 - tt;
        double x = u * u * curva.x1 + 2.0 * u * tt * curva.ctrlx + tt * tt * curva.x2;
        double y = u * u * curva.y1 + 2.0 * u * tt * curva.ctrly + tt * tt * curva.y2;
        double tx = 2.0 * u * (curva.ctrlx - curva.x1) + 2.0 * tt * (curva.x2 - curva.ctrlx);
        double ty = 2.0 * u * (curva.ctrly - curva.y1) + 2.0 * tt * (curva.y2 - curva.ctrly);
        return new double[]{x, y, tx, ty};
    }

    /**
     * Draws one counted arrow per direction. When both directions exist, outgoing sits at t = 0.58
     * shifted 6 px one way and incoming at t = 0.42 shifted 6 px the other, so the arrows and
     * their labels separate.
     */
    private static void dibujarDireccionesConConteoCurva(Graphics2D g, QuadCurve2D.Double curva,
            RedRelacionalIntegradaVisual.Arista arista, Color color,
            DistribuidorEtiquetasRed distribuidorEtiquetas) {
        int salientes = Math.max(0, arista.getEventosSalientes());
        int entrantes = Math.max(0, arista.getEventosEntrantes());
        if (salientes <= 0 && entrantes <= 0) {
            return;
        }

        boolean ambos = salientes > 0 && entrantes > 0;
        if (salientes > 0) {
            dibujarIndicadorDireccionCurva(g, curva, ambos ? 0.58 : 0.55, true, ambos ? -6.0 : 0.0, salientes, color, distribuidorEtiquetas);
        }
        if (entrantes > 0) {
            dibujarIndicadorDireccionCurva(g, curva, ambos ? 0.42 : 0.45, false, ambos ? 6.0 : 0.0, entrantes, color, distribuidorEtiquetas);
        }
    }

    /**
     * Draws a 30 px arrow centred on the curve point, pointing along the tangent toward B or back
     * toward A. The count label goes 12 px beyond the lateral shift on the same side, through the
     * distributor when one is supplied.
     */
    private static void dibujarIndicadorDireccionCurva(Graphics2D g, QuadCurve2D.Double curva,
            double t, boolean haciaB, double desplazamientoLateral, int cantidad, Color color,
            DistribuidorEtiquetasRed distribuidorEtiquetas) {
        double[] p = puntoTangenteCurva(curva, t);
        double largo = Math.hypot(p[2], p[3]);
        if (largo < 0.001) {
            return;
        }

        double uxBase = p[2] / largo;
        double uyBase = p[3] / largo;
        double nx = -uyBase;
        double ny = uxBase;
        double ux = haciaB ? uxBase : -uxBase;
        double uy = haciaB ? uyBase : -uyBase;

        double cx = p[0] + nx * desplazamientoLateral;
        double cy = p[1] + ny * desplazamientoLateral;
        double semilargo = 15.0;
        double sx = cx - ux * semilargo;
        double sy = cy - uy * semilargo;
        double ex = cx + ux * semilargo;
        double ey = cy + uy * semilargo;

        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 225));
        g.drawLine((int) Math.round(sx), (int) Math.round(sy), (int) Math.round(ex), (int) Math.round(ey));
        dibujarPuntaFlechaFinal(g, sx, sy, ex, ey, color);

        // A zero shift uses side +1, the same as a positive shift.
        double ladoEtiqueta = desplazamientoLateral < 0 ? -1.0 : (desplazamientoLateral > 0 ? 1.0 : 1.0);
        double distanciaEtiqueta = Math.abs(desplazamientoLateral) + 12.0;
        double lx = p[0] + nx * distanciaEtiqueta * ladoEtiqueta;
        double ly = p[1] + ny * distanciaEtiqueta * ladoEtiqueta;
        String textoCantidad = String.valueOf(cantidad);
        if (distribuidorEtiquetas != null) {
            Point etiqueta = distribuidorEtiquetas.ubicar(g, textoCantidad, lx, ly, uxBase, uyBase, nx, ny);
            dibujarEtiquetaArista(g, textoCantidad, etiqueta.x, etiqueta.y);
        } else {
            dibujarEtiquetaArista(g, textoCantidad, (int) Math.round(lx), (int) Math.round(ly));
        }
    }

    /**
     * Arrowheads go at t = 0.68 toward B for outgoing and at t = 0.32 toward A for incoming.
     * Bidirectional edges get both, and edges without direction get none.
     */
    private static void dibujarSentidoAristaCurva(Graphics2D g, QuadCurve2D.Double curva,
            RedRelacionalIntegradaVisual.SentidoRelacion sentido, Color color) {
        if (sentido == null || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.SIN_DIRECCION) {
            return;
        }
        if (sentido == RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL) {
            dibujarPuntaCurva(g, curva, 0.68, true, color);
        }
        if (sentido == RedRelacionalIntegradaVisual.SentidoRelacion.ENTRANTE || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL) {
            dibujarPuntaCurva(g, curva, 0.32, false, color);
        }
    }

    /**
     * Builds a 15 px guide segment from 12 px behind to 3 px ahead of the point. That just exceeds
     * the 12 px minimum that dibujarPuntaFlechaFinal needs to draw a head.
     */
    private static void dibujarPuntaCurva(Graphics2D g, QuadCurve2D.Double curva, double t, boolean haciaB, Color color) {
        double[] p = puntoTangenteCurva(curva, t);
        double largo = Math.hypot(p[2], p[3]);
        if (largo < 0.001) {
            return;
        }
        double ux = p[2] / largo;
        double uy = p[3] / largo;
        if (!haciaB) {
            ux = -ux;
            uy = -uy;
        }
        double sx = p[0] - ux * 12.0;
        double sy = p[1] - uy * 12.0;
        double ex = p[0] + ux * 3.0;
        double ey = p[1] + uy * 3.0;
        dibujarPuntaFlechaFinal(g, sx, sy, ex, ey, color);
    }

    /**
     * Splits nodes into analysed subscribers, core and leaves. The core and leaves are sorted by
     * events, descending, then by label. With at most one subscriber the nodes go on concentric
     * rings; with several, the branch layout is used.
     */
    private static Map<String, PuntoNodoIntegrado> construirDisposicionRedIntegrada(RedRelacionalIntegradaVisual red,
            int ancho, int alto) {
        List<RedRelacionalIntegradaVisual.Nodo> abonados = new ArrayList<>();
        List<RedRelacionalIntegradaVisual.Nodo> nucleo = new ArrayList<>();
        List<RedRelacionalIntegradaVisual.Nodo> hojas = new ArrayList<>();

        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n == null) {
                continue;
            }
            if (n.isAbonadoAnalizado()) {
                abonados.add(n);
            } else if (n.isHoja()) {
                hojas.add(n);
            } else {
                nucleo.add(n);
            }
        }

        Comparator<RedRelacionalIntegradaVisual.Nodo> orden = Comparator
                .comparingInt(RedRelacionalIntegradaVisual.Nodo::getEventos).reversed()
                .thenComparing(RedRelacionalIntegradaVisual.Nodo::getEtiqueta, String.CASE_INSENSITIVE_ORDER);
        // Subscribers are sorted by label alone, so their horseshoe slots do not change when event
        // counts change.
        abonados.sort(Comparator.comparing(RedRelacionalIntegradaVisual.Nodo::getEtiqueta, String.CASE_INSENSITIVE_ORDER));
        nucleo.sort(orden);
        hojas.sort(orden);

        // La variante de distribución rota el orden de los abonados analizados.
        int varianteDistribucion = ContextoVisualRedRelacional.obtenerVarianteDistribucion();
        // A positive distribution variant rotates the subscriber order, moving each one to a
        // different horseshoe slot. With four subscribers, variant 5 rotates by one.
        if (varianteDistribucion > 0 && abonados.size() > 1) {
            Collections.rotate(abonados, varianteDistribucion % abonados.size());
        }

        // Zero or one subscriber uses the centred ring layout.
        if (abonados.size() <= 1) {
            return construirDisposicionRedIntegradaUnObjetivo(abonados, nucleo, hojas, ancho, alto);
        }

        return construirDisposicionRedIntegradaPorRamas(red, abonados, nucleo, hojas, ancho, alto, orden);
    }






    /**
     * Branch layout in stages: subscribers on a horseshoe, core nodes grouped by the subscribers
     * they touch, relaxation and crossing reduction for the core, leaves fanned out from a placed
     * neighbour, and a final overlap pass with subscribers fixed. Each stage reads positions set
     * by the earlier ones, so their order matters.
     */
    private static Map<String, PuntoNodoIntegrado> construirDisposicionRedIntegradaPorRamas(
            RedRelacionalIntegradaVisual red,
            List<RedRelacionalIntegradaVisual.Nodo> abonados,
            List<RedRelacionalIntegradaVisual.Nodo> nucleo,
            List<RedRelacionalIntegradaVisual.Nodo> hojas,
            int ancho,
            int alto,
            Comparator<RedRelacionalIntegradaVisual.Nodo> orden) {

        LinkedHashMap<String, PuntoNodoIntegrado> posiciones = new LinkedHashMap<>();
        LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo> porClave = new LinkedHashMap<>();
        LinkedHashMap<String, LinkedHashSet<String>> vecinos = new LinkedHashMap<>();
        LinkedHashSet<String> clavesAbonados = new LinkedHashSet<>();

        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n == null) {
                continue;
            }
            porClave.put(n.getClave(), n);
            vecinos.put(n.getClave(), new LinkedHashSet<String>());
            if (n.isAbonadoAnalizado()) {
                clavesAbonados.add(n.getClave());
            }
        }
        // Adjacency is symmetric and ignores edges with an endpoint outside the node list.
        for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
            if (a == null || !vecinos.containsKey(a.getClaveA()) || !vecinos.containsKey(a.getClaveB())) {
                continue;
            }
            vecinos.get(a.getClaveA()).add(a.getClaveB());
            vecinos.get(a.getClaveB()).add(a.getClaveA());
        }

        int cx = ancho / 2;
        int cy = alto / 2 + 20;

        // Los abonados analizados quedan en una herradura que abre hacia abajo.
        ubicarObjetivosHerraduraAbierta(posiciones, abonados, cx, cy, ancho, alto);

        // The owners of a non-subscriber node are the subscribers it has a direct edge with. Edges
        // between two subscribers, or between two non-subscribers, add nothing.
        LinkedHashMap<String, LinkedHashSet<String>> propietarios = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n != null && !n.isAbonadoAnalizado()) {
                propietarios.put(n.getClave(), new LinkedHashSet<String>());
            }
        }
        for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
            if (a == null) {
                continue;
            }
            boolean aObjetivo = clavesAbonados.contains(a.getClaveA());
            boolean bObjetivo = clavesAbonados.contains(a.getClaveB());
            if (aObjetivo && !bObjetivo) {
                propietarios.computeIfAbsent(a.getClaveB(), k -> new LinkedHashSet<String>()).add(a.getClaveA());
            } else if (bObjetivo && !aObjetivo) {
                propietarios.computeIfAbsent(a.getClaveA(), k -> new LinkedHashSet<String>()).add(a.getClaveB());
            }
        }

        List<RedRelacionalIntegradaVisual.Nodo> moviblesNucleo = new ArrayList<>();
        for (RedRelacionalIntegradaVisual.Nodo n : nucleo) {
            if (n != null) {
                moviblesNucleo.add(n);
            }
        }
        moviblesNucleo.sort(orden);

        // Nodes with the same owner set share a group key made of the sorted owner keys joined
        // with '|'. Nodes without owners go to SIN_ANCLA.
        LinkedHashMap<String, List<RedRelacionalIntegradaVisual.Nodo>> gruposFirma = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Nodo n : moviblesNucleo) {
            LinkedHashSet<String> dueños = propietarios.getOrDefault(n.getClave(), new LinkedHashSet<String>());
            List<String> firmaOrdenada = new ArrayList<>(dueños);
            Collections.sort(firmaOrdenada);
            String firma = firmaOrdenada.isEmpty() ? "SIN_ANCLA" : String.join("|", firmaOrdenada);
            gruposFirma.computeIfAbsent(firma, k -> new ArrayList<RedRelacionalIntegradaVisual.Nodo>()).add(n);
        }

        int indiceGrupo = 0;
        for (Map.Entry<String, List<RedRelacionalIntegradaVisual.Nodo>> entrada : gruposFirma.entrySet()) {
            List<RedRelacionalIntegradaVisual.Nodo> grupo = entrada.getValue();
            if (grupo == null || grupo.isEmpty()) {
                continue;
            }
            grupo.sort(orden);
            String[] dueños = "SIN_ANCLA".equals(entrada.getKey())
                    ? new String[0]
                    : entrada.getKey().split("\\|");

            // A group is anchored at the mean position of its owners, pulled toward the centre: 34
            // % for one owner and 24 % for shared groups. A node linked to two subscribers
            // therefore sits between them.
            double bx = cx;
            double by = cy;
            if (dueños.length > 0) {
                double sx = 0;
                double sy = 0;
                int cantidad = 0;
                for (String dueño : dueños) {
                    PuntoNodoIntegrado p = posiciones.get(dueño);
                    if (p == null) {
                        continue;
                    }
                    sx += p.x;
                    sy += p.y;
                    cantidad++;
                }
                if (cantidad > 0) {
                    double promedioX = sx / cantidad;
                    double promedioY = sy / cantidad;
                    // Los nodos de varios objetivos quedan entre ellos, acercados al centro.
                    double mezclaCentro = dueños.length >= 2 ? 0.24 : 0.34;
                    bx = (promedioX * (1.0 - mezclaCentro)) + (cx * mezclaCentro);
                    by = (promedioY * (1.0 - mezclaCentro)) + (cy * mezclaCentro);
                }
            } else {
                // Unanchored groups take one of seven slots on a 105 × 82 ellipse around the
                // centre, starting at the top.
                double ang = -Math.PI / 2.0 + (indiceGrupo % 7) * (Math.PI * 2.0 / 7.0);
                bx = cx + Math.cos(ang) * 105.0;
                by = cy + Math.sin(ang) * 82.0;
            }

            // Group members sit on a line perpendicular to the centre-to-anchor direction, spaced
            // max(88, 72 + 3·size). Five members land at offsets −176, −88, 0, 88 and 176 px.
            double vx = bx - cx;
            double vy = by - cy;
            double largo = Math.max(1.0, Math.hypot(vx, vy));
            double nx = -vy / largo;
            double ny = vx / largo;
            double separacion = Math.max(88.0, 72.0 + grupo.size() * 3.0);
            double centroIndice = (grupo.size() - 1) / 2.0;
            for (int i = 0; i < grupo.size(); i++) {
                RedRelacionalIntegradaVisual.Nodo n = grupo.get(i);
                double offset = (i - centroIndice) * separacion;
                int x = (int) Math.round(bx + nx * offset);
                int y = (int) Math.round(by + ny * offset);
                posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
            }
            indiceGrupo++;
        }

        // Si un nodo no quedó en grupo, se coloca en un arco.
        int sinUbicar = 0;
        for (RedRelacionalIntegradaVisual.Nodo n : moviblesNucleo) {
            if (posiciones.containsKey(n.getClave())) {
                continue;
            }
            double ang = -Math.PI / 2.0 + sinUbicar++ * 0.73;
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(
                    cx + (int) Math.round(Math.cos(ang) * 125.0),
                    cy + (int) Math.round(Math.sin(ang) * 105.0),
                    n));
        }

        // Relaxation runs before crossing reduction, so swaps start from spaced positions. Leaves
        // are placed afterwards and take part in neither step.
        relajarNucleoRedIntegrada(posiciones, moviblesNucleo, abonados, red.getAristas(), cx, cy, ancho, alto);
        optimizarCrucesNucleoRedIntegrada(posiciones, moviblesNucleo, red.getAristas());

        LinkedHashMap<String, List<RedRelacionalIntegradaVisual.Nodo>> hojasPorPadre = new LinkedHashMap<>();
        List<RedRelacionalIntegradaVisual.Nodo> hojasSinPadre = new ArrayList<>();
        for (RedRelacionalIntegradaVisual.Nodo hoja : hojas) {
            if (hoja == null) {
                continue;
            }
            // The parent is the first neighbour, in adjacency insertion order, that already has a
            // position, which is a subscriber or a core node. Leaves with no positioned neighbour
            // are collected separately.
            Set<String> ady = vecinos.getOrDefault(hoja.getClave(), new LinkedHashSet<String>());
            String padre = null;
            for (String candidato : ady) {
                if (posiciones.containsKey(candidato)) {
                    padre = candidato;
                    break;
                }
            }
            if (padre == null) {
                hojasSinPadre.add(hoja);
            } else {
                hojasPorPadre.computeIfAbsent(padre, k -> new ArrayList<RedRelacionalIntegradaVisual.Nodo>()).add(hoja);
            }
        }

        for (Map.Entry<String, List<RedRelacionalIntegradaVisual.Nodo>> entrada : hojasPorPadre.entrySet()) {
            PuntoNodoIntegrado padre = posiciones.get(entrada.getKey());
            if (padre == null) {
                continue;
            }
            List<RedRelacionalIntegradaVisual.Nodo> lista = entrada.getValue();
            lista.sort(orden);
            ubicarHojasEnAbanicoExterior(posiciones, lista, padre, cx, cy, ancho, alto);
        }
        if (!hojasSinPadre.isEmpty()) {
            hojasSinPadre.sort(orden);
            // Orphan leaves go on rings around the centre, starting at max(260, a third of the
            // shorter side).
            ubicarEnAnillosAdaptativos(posiciones, hojasSinPadre, cx, cy,
                    Math.max(260, Math.min(ancho, alto) / 3), 92, 82, Math.PI / 2.0);
        }
        // Subscribers are passed as fixed, so the horseshoe stays intact while the other nodes are
        // pushed apart.
        separarColisionesFinalesRedIntegrada(posiciones, red.getNodos(), ancho, alto, clavesAbonados);
        return posiciones;
    }

    /**
     * Places subscribers on an elliptical arc from 145° to 395° (35°). With y growing downward the
     * arc passes over the top and leaves a 110° opening at the bottom. The radii are 31 % of the
     * width and 29 % of the height within scaled bounds: at 1500 px wide and factor 1, rx = 465.
     */
    private static void ubicarObjetivosHerraduraAbierta(Map<String, PuntoNodoIntegrado> posiciones,
                                                        List<RedRelacionalIntegradaVisual.Nodo> abonados,
                                                        int cx,
                                                        int cy,
                                                        int ancho,
                                                        int alto) {
        int total = abonados == null ? 0 : abonados.size();
        if (total <= 0) {
            return;
        }
        if (total == 1) {
            RedRelacionalIntegradaVisual.Nodo n = abonados.get(0);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(cx, cy, n));
            return;
        }
        double escala = perfilRedRelacionalActual().factorEspaciado;
        double rx = Math.max(235.0 * escala, Math.min(560.0 * escala, ancho * 0.310));
        double ry = Math.max(180.0 * escala, Math.min(390.0 * escala, alto * 0.290));
        double inicio = Math.toRadians(145.0);
        double fin = Math.toRadians(395.0); // Equivale a 35°; el arco recorre el lado superior.
        for (int i = 0; i < total; i++) {
            double fraccion = total == 1 ? 0.5 : (double) i / (total - 1);
            double ang = inicio + (fin - inicio) * fraccion;
            RedRelacionalIntegradaVisual.Nodo n = abonados.get(i);
            int x = (int) Math.round(cx + Math.cos(ang) * rx);
            int y = (int) Math.round(cy + Math.sin(ang) * ry);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
        }
    }

    /**
     * Force simulation over 52 iterations that moves only core nodes. Pairs closer than a minimum
     * are pushed apart: 92 px from other nodes, 122 px from subscribers, both scaled. Each edge
     * acts as a spring toward 132 px between non-subscribers, or 168 px when a subscriber is
     * involved.
     */
    private static void relajarNucleoRedIntegrada(Map<String, PuntoNodoIntegrado> posiciones,
                                                  List<RedRelacionalIntegradaVisual.Nodo> movibles,
                                                  List<RedRelacionalIntegradaVisual.Nodo> abonados,
                                                  List<RedRelacionalIntegradaVisual.Arista> aristas,
                                                  int cx,
                                                  int cy,
                                                  int ancho,
                                                  int alto) {
        if (movibles == null || movibles.isEmpty()) {
            return;
        }
        LinkedHashSet<String> clavesMovibles = new LinkedHashSet<>();
        for (RedRelacionalIntegradaVisual.Nodo n : movibles) {
            if (n != null) {
                clavesMovibles.add(n.getClave());
            }
        }
        LinkedHashSet<String> clavesAbonados = new LinkedHashSet<>();
        if (abonados != null) {
            for (RedRelacionalIntegradaVisual.Nodo n : abonados) {
                if (n != null) {
                    clavesAbonados.add(n.getClave());
                }
            }
        }
        int iteraciones = 52;
        double escala = perfilRedRelacionalActual().factorEspaciado;
        double minMovibles = 92.0 * escala;
        double minObjetivo = 122.0 * escala;
        int margenX = escalarRed(105);
        int margenY = escalarRed(110);
        for (int iter = 0; iter < iteraciones; iter++) {
            LinkedHashMap<String, double[]> fuerza = new LinkedHashMap<>();
            for (String clave : clavesMovibles) {
                fuerza.put(clave, new double[]{0.0, 0.0});
            }
            List<String> todas = new ArrayList<>(posiciones.keySet());
            for (String clave : clavesMovibles) {
                PuntoNodoIntegrado p = posiciones.get(clave);
                if (p == null) {
                    continue;
                }
                double[] f = fuerza.get(clave);
                for (String otraClave : todas) {
                    if (clave.equals(otraClave)) {
                        continue;
                    }
                    PuntoNodoIntegrado q = posiciones.get(otraClave);
                    if (q == null) {
                        continue;
                    }
                    double dx = p.x - q.x;
                    double dy = p.y - q.y;
                    double d = Math.max(1.0, Math.hypot(dx, dy));
                    double minimo = clavesAbonados.contains(otraClave) ? minObjetivo : minMovibles;
                    if (d < minimo) {
                        // Repulsion is 34 % of the overlap, along the line between the nodes. Two
                        // nodes at exactly the same point get zero direction and no push from each
                        // other.
                        double empuje = (minimo - d) * 0.34;
                        f[0] += (dx / d) * empuje;
                        f[1] += (dy / d) * empuje;
                    }
                }
            }
            if (aristas != null) {
                for (RedRelacionalIntegradaVisual.Arista a : aristas) {
                    if (a == null) {
                        continue;
                    }
                    PuntoNodoIntegrado pa = posiciones.get(a.getClaveA());
                    PuntoNodoIntegrado pb = posiciones.get(a.getClaveB());
                    if (pa == null || pb == null) {
                        continue;
                    }
                    boolean mueveA = clavesMovibles.contains(a.getClaveA());
                    boolean mueveB = clavesMovibles.contains(a.getClaveB());
                    if (!mueveA && !mueveB) {
                        continue;
                    }
                    double dx = pb.x - pa.x;
                    double dy = pb.y - pa.y;
                    double d = Math.max(1.0, Math.hypot(dx, dy));
                    double deseada = !clavesAbonados.contains(a.getClaveA()) && !clavesAbonados.contains(a.getClaveB())
                            ? 132.0 * escala
                            : 168.0 * escala;
                    // The spring force is 2.8 % of the difference from the desired length. A 232
                    // px edge with a 132 px target pulls each movable end about 2.8 px toward the
                    // other before damping.
                    double tension = (d - deseada) * 0.028;
                    double fx = (dx / d) * tension;
                    double fy = (dy / d) * tension;
                    if (mueveA) {
                        fuerza.get(a.getClaveA())[0] += fx;
                        fuerza.get(a.getClaveA())[1] += fy;
                    }
                    if (mueveB) {
                        fuerza.get(a.getClaveB())[0] -= fx;
                        fuerza.get(a.getClaveB())[1] -= fy;
                    }
                }
            }
            // Damping falls from 0.78 to about 0.47 by the last iteration. Each step is capped at
            // 26 px horizontally and 24 px vertically, and nodes stay inside scaled margins, with
            // 55 extra pixels at the bottom for the legend.
            double amortiguacion = 0.78 - Math.min(0.34, iter * 0.006);
            for (String clave : clavesMovibles) {
                PuntoNodoIntegrado p = posiciones.get(clave);
                double[] f = fuerza.get(clave);
                if (p == null || f == null) {
                    continue;
                }
                int nx = (int) Math.round(p.x + Math.max(-26.0, Math.min(26.0, f[0] * amortiguacion)));
                int ny = (int) Math.round(p.y + Math.max(-24.0, Math.min(24.0, f[1] * amortiguacion)));
                nx = Math.max(margenX, Math.min(ancho - margenX, nx));
                ny = Math.max(margenY, Math.min(alto - margenY - 55, ny));
                posiciones.put(clave, new PuntoNodoIntegrado(nx, ny, p.nodo));
            }
        }
    }

    /**
     * Greedy crossing reduction. It tries swapping every pair of core positions and keeps a swap
     * only if the total crossing count strictly drops. It runs up to three passes, or until a pass
     * changes nothing. Below 2 or above 36 movable nodes, or below 2 edges, it does nothing.
     */
    private static void optimizarCrucesNucleoRedIntegrada(Map<String, PuntoNodoIntegrado> posiciones,
                                                          List<RedRelacionalIntegradaVisual.Nodo> movibles,
                                                          List<RedRelacionalIntegradaVisual.Arista> aristas) {
        if (movibles == null || movibles.size() < 2 || movibles.size() > 36
                || aristas == null || aristas.size() < 2) {
            return;
        }
        int mejor = contarCrucesGeometricos(posiciones, aristas);
        for (int pasada = 0; pasada < 3; pasada++) {
            boolean cambio = false;
            for (int i = 0; i < movibles.size(); i++) {
                RedRelacionalIntegradaVisual.Nodo a = movibles.get(i);
                PuntoNodoIntegrado pa = posiciones.get(a.getClave());
                if (pa == null) {
                    continue;
                }
                for (int j = i + 1; j < movibles.size(); j++) {
                    RedRelacionalIntegradaVisual.Nodo b = movibles.get(j);
                    PuntoNodoIntegrado pb = posiciones.get(b.getClave());
                    if (pb == null) {
                        continue;
                    }
                    // After a rejected swap both original points are restored. After an accepted
                    // one, pa and pb are refreshed so later trials start from the new positions.
                    posiciones.put(a.getClave(), new PuntoNodoIntegrado(pb.x, pb.y, a));
                    posiciones.put(b.getClave(), new PuntoNodoIntegrado(pa.x, pa.y, b));
                    int cruces = contarCrucesGeometricos(posiciones, aristas);
                    if (cruces < mejor) {
                        mejor = cruces;
                        cambio = true;
                        pa = posiciones.get(a.getClave());
                        pb = posiciones.get(b.getClave());
                    } else {
                        posiciones.put(a.getClave(), pa);
                        posiciones.put(b.getClave(), pb);
                    }
                }
            }
            if (!cambio) {
                break;
            }
        }
    }

    /**
     * Counts intersecting pairs of straight edge segments and ignores pairs that share a node; the
     * curved shapes drawn later are not used here.
     */
    private static int contarCrucesGeometricos(Map<String, PuntoNodoIntegrado> posiciones,
                                               List<RedRelacionalIntegradaVisual.Arista> aristas) {
        int cruces = 0;
        for (int i = 0; i < aristas.size(); i++) {
            RedRelacionalIntegradaVisual.Arista a = aristas.get(i);
            if (a == null) {
                continue;
            }
            PuntoNodoIntegrado a1 = posiciones.get(a.getClaveA());
            PuntoNodoIntegrado a2 = posiciones.get(a.getClaveB());
            if (a1 == null || a2 == null) {
                continue;
            }
            for (int j = i + 1; j < aristas.size(); j++) {
                RedRelacionalIntegradaVisual.Arista b = aristas.get(j);
                if (b == null || a.getClaveA().equals(b.getClaveA()) || a.getClaveA().equals(b.getClaveB())
                        || a.getClaveB().equals(b.getClaveA()) || a.getClaveB().equals(b.getClaveB())) {
                    continue;
                }
                PuntoNodoIntegrado b1 = posiciones.get(b.getClaveA());
                PuntoNodoIntegrado b2 = posiciones.get(b.getClaveB());
                if (b1 == null || b2 == null) {
                    continue;
                }
                if (Line2D.linesIntersect(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y, b2.x, b2.y)) {
                    cruces++;
                }
            }
        }
        return cruces;
    }

    /**
     * Fans a parent's leaves over a 96° arc facing away from the centre, in layers 88 px apart
     * (scaled). At radius 128 and spacing 82, a layer holds floor(128 × 1.676 / 82) + 1 = 3
     * leaves.
     */
    private static void ubicarHojasEnAbanicoExterior(Map<String, PuntoNodoIntegrado> posiciones,
                                                     List<RedRelacionalIntegradaVisual.Nodo> hojas,
                                                     PuntoNodoIntegrado padre,
                                                     int cx,
                                                     int cy,
                                                     int ancho,
                                                     int alto) {
        if (hojas == null || hojas.isEmpty() || padre == null) {
            return;
        }
        double anguloBase = Math.atan2(padre.y - cy, padre.x - cx);
        // A parent within 50 px of the centre has no meaningful outward direction, so an angle
        // derived from its key's hash is used instead.
        if (Math.hypot(padre.x - cx, padre.y - cy) < 50.0) {
            anguloBase = ((padre.nodo.getClave().hashCode() & 0x7fffffff) % 360) * Math.PI / 180.0;
        }
        double escala = perfilRedRelacionalActual().factorEspaciado;
        int indice = 0;
        int radio = escalarRed(128);
        while (indice < hojas.size()) {
            // Arco fijo de 96° hacia afuera; cada capa aumenta el radio.
            double amplitud = Math.toRadians(96.0);
            int separacionArco = Math.max(82, (int) Math.round(82.0 * escala));
            int capacidad = Math.max(3, (int) Math.floor((radio * amplitud) / separacionArco) + 1);
            int cantidad = Math.min(capacidad, hojas.size() - indice);
            for (int i = 0; i < cantidad; i++) {
                double fraccion = cantidad == 1 ? 0.5 : (double) i / (cantidad - 1);
                double ang = anguloBase - amplitud / 2.0 + amplitud * fraccion;
                RedRelacionalIntegradaVisual.Nodo hoja = hojas.get(indice + i);
                int x = padre.x + (int) Math.round(Math.cos(ang) * radio);
                int y = padre.y + (int) Math.round(Math.sin(ang) * radio);
                // Leaf positions are clamped 65 px from the sides, 95 px from the top and 85 px
                // from the bottom.
                x = Math.max(65, Math.min(ancho - 65, x));
                y = Math.max(95, Math.min(alto - 85, y));
                posiciones.put(hoja.getClave(), new PuntoNodoIntegrado(x, y, hoja));
            }
            indice += cantidad;
            radio += escalarRed(88);
        }
    }








    // Aleja entre sí los nodos que se solapan; los nodos fijos no se mueven.
    private static void separarColisionesFinalesRedIntegrada(Map<String, PuntoNodoIntegrado> posiciones,
                                                            List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                                            int ancho,
                                                            int alto,
                                                            Set<String> fijos) {
        // Makes up to 18 sweeps over all pairs. Nodes closer than their two radii plus 32 px
        // (scaled) move apart by 55 % of the deficit, split evenly, or entirely onto the free node
        // when the other is fixed. Pairs of fixed nodes are left alone, and a sweep without moves
        // ends the loop.
        if (nodos == null || nodos.size() < 2) {
            return;
        }
        for (int iter = 0; iter < 18; iter++) {
            boolean cambio = false;
            for (int i = 0; i < nodos.size(); i++) {
                RedRelacionalIntegradaVisual.Nodo a = nodos.get(i);
                PuntoNodoIntegrado pa = posiciones.get(a.getClave());
                if (pa == null) {
                    continue;
                }
                for (int j = i + 1; j < nodos.size(); j++) {
                    RedRelacionalIntegradaVisual.Nodo b = nodos.get(j);
                    PuntoNodoIntegrado pb = posiciones.get(b.getClave());
                    if (pb == null) {
                        continue;
                    }
                    double dx = pb.x - pa.x;
                    double dy = pb.y - pa.y;
                    double d = Math.max(1.0, Math.hypot(dx, dy));
                    double minimo = radioNodoIntegrado(a) + radioNodoIntegrado(b) + escalarRed(32);
                    if (d >= minimo) {
                        continue;
                    }
                    double mover = (minimo - d) * 0.55;
                    boolean fijoA = fijos != null && fijos.contains(a.getClave());
                    boolean fijoB = fijos != null && fijos.contains(b.getClave());
                    if (fijoA && fijoB) {
                        continue;
                    }
                    if (!fijoA) {
                        // Moved nodes are clamped 60 px from the sides, 90 px from the top and 80
                        // px from the bottom.
                        int nx = (int) Math.round(pa.x - (dx / d) * (fijoB ? mover : mover / 2.0));
                        int ny = (int) Math.round(pa.y - (dy / d) * (fijoB ? mover : mover / 2.0));
                        posiciones.put(a.getClave(), new PuntoNodoIntegrado(Math.max(60, Math.min(ancho - 60, nx)),
                                Math.max(90, Math.min(alto - 80, ny)), a));
                        pa = posiciones.get(a.getClave());
                    }
                    if (!fijoB) {
                        int nx = (int) Math.round(pb.x + (dx / d) * (fijoA ? mover : mover / 2.0));
                        int ny = (int) Math.round(pb.y + (dy / d) * (fijoA ? mover : mover / 2.0));
                        posiciones.put(b.getClave(), new PuntoNodoIntegrado(Math.max(60, Math.min(ancho - 60, nx)),
                                Math.max(90, Math.min(alto - 80, ny)), b));
                    }
                    cambio = true;
                }
            }
            if (!cambio) {
                break;
            }
        }
    }

    /**
     * Single-subscriber layout. The subscriber sits at the centre, core nodes go on rings from
     * radius 145, and leaves go on rings starting at least 88 px past the last core ring, with a
     * 245 minimum.
     */
    private static Map<String, PuntoNodoIntegrado> construirDisposicionRedIntegradaUnObjetivo(List<RedRelacionalIntegradaVisual.Nodo> abonados,
                                                                                              List<RedRelacionalIntegradaVisual.Nodo> nucleo,
                                                                                              List<RedRelacionalIntegradaVisual.Nodo> hojas,
                                                                                              int ancho,
                                                                                              int alto) {
        LinkedHashMap<String, PuntoNodoIntegrado> posiciones = new LinkedHashMap<>();
        int cx = ancho / 2;
        int cy = alto / 2 + 4;
        if (!abonados.isEmpty()) {
            RedRelacionalIntegradaVisual.Nodo n = abonados.get(0);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(cx, cy, n));
        }

        int varianteDistribucion = ContextoVisualRedRelacional.obtenerVarianteDistribucion();
        // The distribution variant rotates both ring sets by 10° per step, repeating every 12
        // steps.
        double faseDistribucion = (varianteDistribucion % 12) * (Math.PI / 18.0);
        int radioNucleoFinal = 145;
        if (!nucleo.isEmpty()) {
            radioNucleoFinal = ubicarEnAnillosAdaptativos(posiciones, nucleo, cx, cy, 145, 82, 78,
                    -1.4407963267948967 + faseDistribucion);
        }
        if (!hojas.isEmpty()) {
            // The leaf start radius is compared against the ring radius already returned, so
            // leaves always begin outside the outermost core ring.
            int inicioHojas = Math.max(245, radioNucleoFinal + 88);
            ubicarEnAnillosAdaptativos(posiciones, hojas, cx, cy, inicioHojas, 78,
                    64, -1.5107963267948965 + faseDistribucion);
        }
        return posiciones;
    }

    /**
     * Places subscribers in bands of up to eight on arcs centred straight up. The arc widens 27°
     * per node past two, from 118° to at most 252°, so five nodes span 199°. Each band sits 86 px
     * beyond the previous one; the first uses 16 % of the shorter side, kept within 115–225 px.
     */
    private static void ubicarObjetivosEnAbanicoAbierto(Map<String, PuntoNodoIntegrado> posiciones,
                                                               List<RedRelacionalIntegradaVisual.Nodo> abonados,
                                                               int cx,
                                                               int cy,
                                                               int ancho,
                                                               int alto) {
        int total = abonados.size();
        int maxPorBanda = 8;
        int bandas = (total + maxPorBanda - 1) / maxPorBanda;
        int indiceGlobal = 0;
        int menorLado = Math.max(520, Math.min(ancho, alto));
        int radioBase = Math.max(115, Math.min(225, (int) Math.round(menorLado * 0.16)));
        for (int banda = 0; banda < bandas; banda++) {
            int restantes = total - indiceGlobal;
            int cantidad = Math.min(maxPorBanda, restantes);
            double amplitudGrados = cantidad <= 2 ? 118.0 : Math.min(252.0, 118.0 + (cantidad - 2) * 27.0);
            double amplitud = Math.toRadians(amplitudGrados);
            double inicio = -Math.PI / 2.0 - amplitud / 2.0;
            int radio = radioBase + banda * 86;
            for (int i = 0; i < cantidad; i++) {
                RedRelacionalIntegradaVisual.Nodo n = abonados.get(indiceGlobal++);
                double fraccion = cantidad == 1 ? 0.5 : (double) i / (double) (cantidad - 1);
                double ang = inicio + amplitud * fraccion;
                int x = cx + (int) Math.round(Math.cos(ang) * radio);
                int y = cy + (int) Math.round(Math.sin(ang) * radio);
                posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
            }
        }
    }

    /**
     * Fills a sector centred on anguloCentral, its width clamped to 42°–150°, in successive arcs.
     * Each arc holds floor(arc length / spacing) + 1 nodes, at least 3, and the radius grows by at
     * least 55 px per arc. It returns the radius of the last arc used.
     */
    private static int ubicarEnSectorAdaptativo(Map<String, PuntoNodoIntegrado> posiciones,
                                                        List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                                        int cx,
                                                        int cy,
                                                        double anguloCentral,
                                                        double amplitudSector,
                                                        int radioInicial,
                                                        int pasoRadio,
                                                        int separacionArco) {
        int indice = 0;
        int radio = Math.max(60, radioInicial);
        double amplitud = Math.max(Math.toRadians(42), Math.min(Math.toRadians(150), amplitudSector));
        while (indice < nodos.size()) {
            double longitudArco = Math.max(1.0, radio * amplitud);
            int capacidad = Math.max(3, (int) Math.floor(longitudArco / Math.max(36, separacionArco)) + 1);
            int cantidad = Math.min(capacidad, nodos.size() - indice);
            for (int i = 0; i < cantidad; i++) {
                RedRelacionalIntegradaVisual.Nodo n = nodos.get(indice + i);
                double fraccion = cantidad == 1 ? 0.5 : (double) i / (double) (cantidad - 1);
                double ang = anguloCentral - amplitud / 2.0 + amplitud * fraccion;
                int x = cx + (int) Math.round(Math.cos(ang) * radio);
                int y = cy + (int) Math.round(Math.sin(ang) * radio);
                posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
            }
            indice += cantidad;
            if (indice < nodos.size()) {
                radio += Math.max(55, pasoRadio);
            }
        }
        return radio;
    }

    /**
     * A single node sits exactly at the given point; larger groups are ringed around it starting
     * at radius 42.
     */
    private static void ubicarGrupoCompartido(Map<String, PuntoNodoIntegrado> posiciones,
                                             List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                             int cx,
                                             int cy,
                                             double desplazamiento) {
        if (nodos.size() == 1) {
            RedRelacionalIntegradaVisual.Nodo n = nodos.get(0);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(cx, cy, n));
            return;
        }
        ubicarEnAnillosAdaptativos(posiciones, nodos, cx, cy, 42, 58, 58, desplazamiento);
    }

    /**
     * Spaces all nodes evenly on one circle, starting at the given angle.
     */
    private static void ubicarEnAnillo(Map<String, PuntoNodoIntegrado> posiciones,
                                       List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                       int cx,
                                       int cy,
                                       int radio,
                                       double desplazamiento) {
        int total = Math.max(1, nodos.size());
        for (int i = 0; i < nodos.size(); i++) {
            RedRelacionalIntegradaVisual.Nodo n = nodos.get(i);
            double ang = desplazamiento + (2.0 * Math.PI * i / total);
            int x = cx + (int) Math.round(Math.cos(ang) * radio);
            int y = cy + (int) Math.round(Math.sin(ang) * radio);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
        }
    }

    // Reparte los nodos en anillos concéntricos; devuelve el radio del último anillo usado.
    private static int ubicarEnAnillosAdaptativos(Map<String, PuntoNodoIntegrado> posiciones,
                                                  List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                                  int cx,
                                                  int cy,
                                                  int radioInicial,
                                                  int pasoRadio,
                                                  int separacionArco,
                                                  double desplazamiento) {
        // Radius, step and spacing are scaled and floored at 60, 55 and 36 px.
        double escala = perfilRedRelacionalActual().factorEspaciado;
        int indice = 0;
        int radio = Math.max(escalarRed(60), escalarRed(radioInicial));
        int paso = Math.max(escalarRed(55), escalarRed(pasoRadio));
        int separacion = Math.max(escalarRed(36), escalarRed(separacionArco));
        while (indice < nodos.size()) {
            // Each ring holds floor(circumference / spacing) nodes, at least six, and the nodes on
            // a ring are spread over the full circle however few they are.
            int capacidad = Math.max(6, (int) Math.floor((2.0 * Math.PI * radio) / separacion));
            int cantidad = Math.min(capacidad, nodos.size() - indice);
            for (int i = 0; i < cantidad; i++) {
                RedRelacionalIntegradaVisual.Nodo n = nodos.get(indice + i);
                double ang = desplazamiento + (2.0 * Math.PI * i / Math.max(1, cantidad));
                int x = cx + (int) Math.round(Math.cos(ang) * radio);
                int y = cy + (int) Math.round(Math.sin(ang) * radio);
                posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
            }
            indice += cantidad;
            if (indice < nodos.size()) {
                radio += paso;
            }
        }
        return radio;
    }

    /**
     * Estimates the half-size the branch layout needs. It finds the largest exclusive branch of
     * any subscriber and simulates fan layers for it. It returns 0 with fewer than two subscribers
     * or when no node hangs from a single subscriber.
     */
    private static int estimarExtensionNaturalPorRamas(RedRelacionalIntegradaVisual red) {
        if (red == null) {
            return 0;
        }
        LinkedHashSet<String> abonados = new LinkedHashSet<>();
        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n != null && n.isAbonadoAnalizado()) {
                abonados.add(n.getClave());
            }
        }
        if (abonados.size() <= 1) {
            return 0;
        }

        LinkedHashMap<String, LinkedHashSet<String>> propietarios = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
            if (a == null) {
                continue;
            }
            boolean aObjetivo = abonados.contains(a.getClaveA());
            boolean bObjetivo = abonados.contains(a.getClaveB());
            if (aObjetivo && !bObjetivo) {
                propietarios.computeIfAbsent(a.getClaveB(), k -> new LinkedHashSet<>()).add(a.getClaveA());
            } else if (bObjetivo && !aObjetivo) {
                propietarios.computeIfAbsent(a.getClaveA(), k -> new LinkedHashSet<>()).add(a.getClaveB());
            }
        }

        // Cuenta, por abonado, los nodos que sólo cuelgan de él.
        LinkedHashMap<String, Integer> cantidadPorRama = new LinkedHashMap<>();
        for (String abonado : abonados) {
            cantidadPorRama.put(abonado, 0);
        }
        // Only nodes tied to exactly one subscriber count toward that subscriber's branch. Shared
        // nodes are placed between subscribers and do not lengthen a branch.
        for (Set<String> anclas : propietarios.values()) {
            if (anclas != null && anclas.size() == 1) {
                String abonado = anclas.iterator().next();
                cantidadPorRama.put(abonado, cantidadPorRama.getOrDefault(abonado, 0) + 1);
            }
        }
        int maximoRama = 0;
        for (Integer cantidad : cantidadPorRama.values()) {
            if (cantidad != null) {
                maximoRama = Math.max(maximoRama, cantidad);
            }
        }
        if (maximoRama <= 0) {
            return 0;
        }

        // The arc is 270° divided by the subscriber count, clamped to 58°–145°; three subscribers
        // give 90°.
        double amplitud = Math.toRadians(Math.max(58.0, Math.min(145.0, 270.0 / Math.max(2, abonados.size()))));
        int restante = maximoRama;
        int radio = escalarRed(154);
        int separacion = escalarRed(72);
        int paso = escalarRed(82);
        while (restante > 0) {
            double longitudArco = Math.max(1.0, radio * amplitud);
            int capacidad = Math.max(3, (int) Math.floor(longitudArco / separacion) + 1);
            restante -= capacidad;
            if (restante > 0) {
                radio += paso;
            }
        }
        // The result adds the horseshoe radius and label room to the last arc radius, capped at
        // half the tier's maximum width minus 160. A 10-node branch over 90° fits in arcs at
        // radius 154 (4 nodes) and 236 (6 nodes), giving 225 + 236 + 110 = 571 at factor 1.
        return Math.min(perfilRedRelacionalActual().anchoMaximo / 2 - 160, escalarRed(225) + radio + escalarRed(110));
    }

    /**
     * Dry run of ubicarEnAnillosAdaptativos that only returns the last ring radius, used to size
     * the canvas before layout. For 0 nodes it returns the scaled starting radius.
     */
    private static int radioFinalAnillos(int cantidad, int radioInicial, int pasoRadio, int separacionArco) {
        if (cantidad <= 0) {
            return Math.max(escalarRed(60), escalarRed(radioInicial));
        }
        int restante = cantidad;
        int radio = Math.max(escalarRed(60), escalarRed(radioInicial));
        int separacion = Math.max(escalarRed(36), escalarRed(separacionArco));
        int paso = Math.max(escalarRed(55), escalarRed(pasoRadio));
        while (restante > 0) {
            int capacidad = Math.max(6, (int) Math.floor((2.0 * Math.PI * radio) / separacion));
            restante -= capacidad;
            if (restante > 0) {
                radio += paso;
            }
        }
        return radio;
    }

    /**
     * Reserves the header band, the legend band and a square of radius plus 8 around each node
     * before any edge label is placed through ubicar.
     */
    private static DistribuidorEtiquetasRed crearDistribuidorEtiquetasRed(Map<String, PuntoNodoIntegrado> posiciones,
                                                                          int ancho,
                                                                          int alto) {
        DistribuidorEtiquetasRed distribuidor = new DistribuidorEtiquetasRed(ancho, alto, FUENTE_CHICA);
        distribuidor.reservar(new Rectangle(20, 24, Math.max(1, ancho - 40), 56));
        distribuidor.reservar(new Rectangle(20, Math.max(0, alto - 72), Math.max(1, ancho - 40), 54));
        if (posiciones != null) {
            for (PuntoNodoIntegrado punto : posiciones.values()) {
                if (punto == null || punto.nodo == null) {
                    continue;
                }
                int radio = radioNodoIntegrado(punto.nodo) + 8;
                distribuidor.reservar(new Rectangle(punto.x - radio, punto.y - radio, radio * 2, radio * 2));
            }
        }
        return distribuidor;
    }

    /**
     * Nexus edges are grey-blue, direct communication is blue, and any other type is green.
     */
    private static Color colorAristaIntegrada(RedRelacionalIntegradaVisual.Arista a) {
        if (a.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) {
            return GRIS_AZUL;
        }
        if (a.getTipo() == RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA) {
            return AZUL;
        }
        return VERDE;
    }

    /**
     * The radius is the larger of a role base (31 for an analysed subscriber, 22 for a leaf, 25
     * otherwise) and a text-driven radius, both scaled. The text radius is 0.31 × characters ×
     * font size + 12, capped at 78 × scale. A 10-character subscriber label at font 12 and scale 1
     * gives 49.2, so radius 50.
     */
    private static int radioNodoIntegrado(RedRelacionalIntegradaVisual.Nodo nodo) {
        double escalaVisual = ContextoVisualRedRelacional.obtenerEscalaEntidades();
        if (nodo == null) {
            return Math.max(14, (int) Math.round(24.0 * escalaVisual));
        }
        PerfilRenderRedRelacional perfil = perfilRedRelacionalActual();
        int base = nodo.isAbonadoAnalizado() ? 31 : nodo.isHoja() ? 22 : 25;
        int fuente = tamanoFuenteNodoIntegrado(nodo);
        String etiqueta = etiquetaVisibleNodoIntegrado(nodo);
        int caracteres = etiqueta == null ? 0 : etiqueta.trim().length();
        double radioBase = base * perfil.factorNodo * escalaVisual;
        double radioTexto = caracteres <= 0 ? radioBase : (caracteres * fuente * 0.31) + (12.0 * escalaVisual);
        double limiteTexto = 78.0 * Math.max(1.0, escalaVisual);
        return (int) Math.ceil(Math.max(radioBase, Math.min(limiteTexto, radioTexto)));
    }

    /**
     * Font size by role from the current profile, multiplied by the entity scale and never below
     * 7.
     */
    private static int tamanoFuenteNodoIntegrado(RedRelacionalIntegradaVisual.Nodo nodo) {
        PerfilRenderRedRelacional perfil = perfilRedRelacionalActual();
        int base;
        if (nodo == null) {
            base = perfil.fuenteNucleo;
        } else if (nodo.isAbonadoAnalizado()) {
            base = perfil.fuenteAbonado;
        } else if (nodo.isHoja()) {
            base = perfil.fuenteHoja;
        } else {
            base = perfil.fuenteNucleo;
        }
        double escalaVisual = ContextoVisualRedRelacional.obtenerEscalaEntidades();
        return Math.max(7, (int) Math.round(base * escalaVisual));
    }

    /**
     * Strips internal prefixes and falls back to the key when the label is empty. Labels with at
     * least 70 % digits stay whole; spaces, '-', '+', '(' and ')' are ignored when counting. Other
     * labels are cut to 24 characters for subscribers and 18 otherwise.
     */
    private static String etiquetaVisibleNodoIntegrado(RedRelacionalIntegradaVisual.Nodo nodo) {
        if (nodo == null) {
            return "";
        }
        String etiqueta = quitarPrefijosInternosNumero(nodo.getEtiqueta() == null ? "" : nodo.getEtiqueta().trim());
        String clave = quitarPrefijosInternosNumero(nodo.getClave() == null ? "" : nodo.getClave().trim());
        if (etiqueta.isEmpty()) {
            etiqueta = clave;
        }
        if (etiqueta.isEmpty()) {
            return "";
        }
        // Las etiquetas mayormente numéricas se muestran completas.
        int digitos = 0;
        int utiles = 0;
        for (int i = 0; i < etiqueta.length(); i++) {
            char c = etiqueta.charAt(i);
            if (Character.isWhitespace(c) || c == '-' || c == '+' || c == '(' || c == ')') {
                continue;
            }
            utiles++;
            if (Character.isDigit(c)) {
                digitos++;
            }
        }
        // '(12) 345-678' has 8 useful characters, all digits, so it counts as numeric and stays
        // complete.
        boolean numerica = utiles > 0 && digitos >= Math.max(1, (int) Math.ceil(utiles * 0.70));
        return numerica ? etiqueta : abreviar(etiqueta, nodo.isAbonadoAnalizado() ? 24 : 18);
    }

    /**
     * Fills and outlines the node circle in its role colours: subscriber blue, known subscriber
     * violet, common contact green, anything else orange. Leaves get a slightly thicker outline.
     * The label wraps to two lines within the circle width minus 14 px.
     */
    private static void dibujarNodoIntegrado(Graphics2D g, PuntoNodoIntegrado punto, int cantidadNodosVisible) {
        RedRelacionalIntegradaVisual.Nodo n = punto.nodo;
        int radio = radioNodoIntegrado(n);
        Color base;
        Color fondo;
        switch (n.getTipo()) {
            case ABONADO_ANALIZADO:
                base = AZUL;
                fondo = new Color(230, 240, 250);
                break;
            case ABONADO_CONOCIDO:
                base = VIOLETA;
                fondo = new Color(241, 235, 248);
                break;
            case CONTACTO_COMUN:
                base = VERDE;
                fondo = new Color(232, 246, 237);
                break;
            default:
                base = NARANJA;
                fondo = new Color(252, 241, 228);
                break;
        }
        g.setColor(fondo);
        g.fill(new Ellipse2D.Double(punto.x - radio, punto.y - radio, radio * 2, radio * 2));
        g.setColor(base);
        float grosorNodo = (float) Math.max(1.7,
                (n.isHoja() ? 2.5 : 2.2) * perfilRedRelacionalActual().factorNodo
                        * ContextoVisualRedRelacional.obtenerEscalaEntidades());
        g.setStroke(new BasicStroke(grosorNodo));
        g.draw(new Ellipse2D.Double(punto.x - radio, punto.y - radio, radio * 2, radio * 2));
        String textoVisible = etiquetaVisibleNodoIntegrado(n);
        if (!textoVisible.isEmpty()) {
            g.setColor(TEXTO);
            g.setFont(new Font("Arial", Font.BOLD, tamanoFuenteNodoIntegrado(n)));
            dibujarTextoCentrado(g, textoVisible, punto.x, punto.y + 2, Math.max(18, radio * 2 - 14), 2);
        }
    }

    /**
     * Prefers the key over the label once internal prefixes are removed, then the stripped label,
     * then whichever raw value is non-empty.
     */
    private static String etiquetaCompactaHoja(RedRelacionalIntegradaVisual.Nodo nodo) {
        if (nodo == null) {
            return "";
        }
        String clave = nodo.getClave() == null ? "" : nodo.getClave().trim();
        String etiqueta = nodo.getEtiqueta() == null ? "" : nodo.getEtiqueta().trim();

        String visible = quitarPrefijosInternosNumero(clave);
        if (visible.isEmpty()) {
            visible = quitarPrefijosInternosNumero(etiqueta);
        }
        if (visible.isEmpty()) {
            visible = etiqueta.isEmpty() ? clave : etiqueta;
        }
        return visible;
    }

    /**
     * Removes a leading 'C:' once, then repeatedly removes 'AR:', 'NUM:' or 'INT:' in any order
     * and any case, trimming after each. 'c: num:ar: 123' becomes '123'.
     */
    private static String quitarPrefijosInternosNumero(String valor) {
        String texto = valor == null ? "" : valor.trim();
        if (texto.isEmpty()) {
            return "";
        }
        if (texto.regionMatches(true, 0, "C:", 0, 2)) {
            texto = texto.substring(2).trim();
        }

        boolean cambio;
        do {
            cambio = false;
            for (String prefijo : new String[]{"AR:", "NUM:", "INT:"}) {
                if (texto.regionMatches(true, 0, prefijo, 0, prefijo.length())) {
                    texto = texto.substring(prefijo.length()).trim();
                    cambio = true;
                    break;
                }
            }
        } while (cambio && !texto.isEmpty());
        return texto;
    }






    /**
     * Position of a multirelational node, plus its depth level below its root.
     */
    private static final class PuntoNodoUnificado {
        private final int x;
        private final int y;
        private final NodoRedAnaliticaUnificada nodo;
        private final int nivel;

        private PuntoNodoUnificado(int x, int y, NodoRedAnaliticaUnificada nodo, int nivel) {
            this.x = x;
            this.y = y;
            this.nodo = nodo;
            this.nivel = nivel;
        }
    }

    /**
     * Layout result for the multirelational network: the canvas size chosen by
     * construirDisposicionRed and the positions keyed by node key.
     */
    private static final class DisposicionRedUnificada {
        private final int ancho;
        private final int alto;
        private final LinkedHashMap<String, PuntoNodoUnificado> posiciones;

        private DisposicionRedUnificada(int ancho, int alto, LinkedHashMap<String, PuntoNodoUnificado> posiciones) {
            this.ancho = ancho;
            this.alto = alto;
            this.posiciones = posiciones;
        }
    }

    /**
     * Straight-edge version of the counted arrows, skipped when the endpoints are under 30 px
     * apart. Both directions pass a −6 shift, but incoming runs from B to A with the perpendicular
     * negated, so the two arrows land on opposite sides of the line.
     */
    private static void dibujarDireccionesConConteo(Graphics2D g, PuntoNodoIntegrado a, PuntoNodoIntegrado b,
                                                    RedRelacionalIntegradaVisual.Arista arista, Color color) {
        int salientes = Math.max(0, arista.getEventosSalientes());
        int entrantes = Math.max(0, arista.getEventosEntrantes());
        if (salientes <= 0 && entrantes <= 0) {
            return;
        }
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double largo = Math.hypot(dx, dy);
        if (largo < 30) {
            return;
        }
        double ux = dx / largo;
        double uy = dy / largo;
        // Perpendicular para que la flecha y el número no queden encima de la línea.
        double px = -uy;
        double py = ux;
        boolean ambos = salientes > 0 && entrantes > 0;
        if (salientes > 0) {
            dibujarTramoDireccional(g, a.x, a.y, b.x, b.y, ambos ? -6 : 0,
                    salientes, color, px, py);
        }
        if (entrantes > 0) {
            dibujarTramoDireccional(g, b.x, b.y, a.x, a.y, ambos ? -6 : 0,
                    entrantes, color, -px, -py);
        }
    }

    /**
     * Draws the middle third of the line, from 34 % to 66 % of the way from the start, shifted
     * sideways. It adds an arrowhead at the end and places the count 12 or 14 px off the segment's
     * midpoint.
     */
    private static void dibujarTramoDireccional(Graphics2D g, int x1, int y1, int x2, int y2,
                                                double desplazamiento, int cantidad, Color color,
                                                double px, double py) {
        double sx = x1 + (x2 - x1) * 0.34 + px * desplazamiento;
        double sy = y1 + (y2 - y1) * 0.34 + py * desplazamiento;
        double ex = x1 + (x2 - x1) * 0.66 + px * desplazamiento;
        double ey = y1 + (y2 - y1) * 0.66 + py * desplazamiento;

        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 220));
        g.drawLine((int) Math.round(sx), (int) Math.round(sy),
                (int) Math.round(ex), (int) Math.round(ey));
        dibujarPuntaFlechaFinal(g, sx, sy, ex, ey, color);

        double etiquetaOffset = desplazamiento == 0 ? 12 : (desplazamiento < 0 ? -14 : 14);
        int lx = (int) Math.round((sx + ex) / 2.0 + px * etiquetaOffset);
        int ly = (int) Math.round((sy + ey) / 2.0 + py * etiquetaOffset);
        dibujarEtiquetaArista(g, String.valueOf(cantidad), lx, ly);
    }

    /**
     * Filled triangle whose tip is the segment end, 9 px long and 9 px wide. Segments shorter than
     * 12 px get no head.
     */
    private static void dibujarPuntaFlechaFinal(Graphics2D g, double x1, double y1, double x2, double y2,
                                                Color color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double largo = Math.hypot(dx, dy);
        if (largo < 12) {
            return;
        }
        double ux = dx / largo;
        double uy = dy / largo;
        double px = -uy;
        double py = ux;
        double atras = 9.0;
        double lado = 4.5;
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x2, y2);
        p.lineTo(x2 - ux * atras + px * lado, y2 - uy * atras + py * lado);
        p.lineTo(x2 - ux * atras - px * lado, y2 - uy * atras - py * lado);
        p.closePath();
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 230));
        g.fill(p);
    }

    /**
     * Straight-edge variant of dibujarSentidoAristaCurva. Outgoing puts a head 70 % of the way
     * toward B, and incoming 70 % of the way toward A.
     */
    private static void dibujarSentidoArista(Graphics2D g, PuntoNodoIntegrado a, PuntoNodoIntegrado b,
                                             RedRelacionalIntegradaVisual.SentidoRelacion sentido, Color color) {
        if (sentido == null || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.SIN_DIRECCION) return;
        if (sentido == RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL) {
            dibujarPuntaFlecha(g, a.x, a.y, b.x, b.y, color);
        }
        if (sentido == RedRelacionalIntegradaVisual.SentidoRelacion.ENTRANTE || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL) {
            dibujarPuntaFlecha(g, b.x, b.y, a.x, a.y, color);
        }
    }

    /**
     * Triangle pointing toward the second point, placed at 70 % of the segment with its tip 4 px
     * beyond. It is skipped when the points are under 25 px apart.
     */
    private static void dibujarPuntaFlecha(Graphics2D g, int x1, int y1, int x2, int y2, Color color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double largo = Math.hypot(dx, dy);
        if (largo < 25) return;
        double ux = dx / largo;
        double uy = dy / largo;
        double px = -uy;
        double py = ux;
        double t = 0.70;
        double cx = x1 + dx * t;
        double cy = y1 + dy * t;
        double atras = 9.0;
        double lado = 4.0;
        Path2D.Double p = new Path2D.Double();
        p.moveTo(cx + ux * 4.0, cy + uy * 4.0);
        p.lineTo(cx - ux * atras + px * lado, cy - uy * atras + py * lado);
        p.lineTo(cx - ux * atras - px * lado, cy - uy * atras - py * lado);
        p.closePath();
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 190));
        g.fill(p);
    }

    // Versión con la configuración visual por defecto.
    public static ImageIcon generarRedRelacional(ResultadoRedMultirrelacionalUnificada red,
                                                 int anchoSolicitado, int altoSolicitado) {
        return generarRedRelacional(red, new ConfiguracionRedRelacionalVisual(), anchoSolicitado, altoSolicitado);
    }

    // Representación panorámica de la red multirrelacional: todos los modos de vinculación en una sola vista.
    public static ImageIcon generarRedRelacional(ResultadoRedMultirrelacionalUnificada red,
                                                 ConfiguracionRedRelacionalVisual configuracion,
                                                 int anchoSolicitado, int altoSolicitado) {
        // Returns null when the network or its filtered view has no nodes. The layout decides the
        // canvas size, which can exceed the request.
        if (red == null || red.getNodos().isEmpty()) return null;
        red = filtrarRedUnificadaVisual(red, configuracion);
        if (red.getNodos().isEmpty()) return null;

        DisposicionRedUnificada disposicion = construirDisposicionRed(red, anchoSolicitado, altoSolicitado);
        int ancho = disposicion.ancho;
        int alto = disposicion.alto;

        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            dibujarPanel(g, 12, 12, ancho - 24, alto - 24);
            dibujarTitulo(g, "RED MULTIRRELACIONAL", 28, 38);

            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            String subtitulo = red.getNodosTotales() + " entidades · " + red.getAristasTotales()
                    + " pares con referencias" + (red.isRedTruncada() ? " · vista priorizada" : "")
                    + " · disposición tipo araña";
            g.drawString(subtitulo, 28, 56);

            // Edges with fewer link types and lower weight are drawn first, so multi-type, heavier
            // edges end up on top.
            List<AristaRedAnaliticaUnificada> aristas = new ArrayList<>(red.getAristas());
            aristas.sort(Comparator
                    .comparingInt(AristaRedAnaliticaUnificada::getTiposVinculo)
                    .thenComparingLong(AristaRedAnaliticaUnificada::getPesoTotal));
            boolean etiquetarAristas = aristas.size() <= 36;
            for (AristaRedAnaliticaUnificada a : aristas) {
                PuntoNodoUnificado pa = disposicion.posiciones.get(a.getClaveA());
                PuntoNodoUnificado pb = disposicion.posiciones.get(a.getClaveB());
                if (pa == null || pb == null) continue;
                TipoVinculoRedUnificada dominante = tipoDominante(a);
                Color color = colorVinculo(dominante);
                // Width grows with log10 of the total weight and 0.30 per extra link type, with
                // the added part capped at 4.2. Weight 999 with three types gives 1 + min(4.2,
                // 4.35 + 0.60) = 5.2.
                float grosor = 1.0f + (float) Math.min(4.2,
                        Math.log10(Math.max(1L, a.getPesoTotal()) + 1.0) * 1.45 + Math.max(0, a.getTiposVinculo() - 1) * 0.30);
                g.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 125));
                dibujarAristaPorNiveles(g, pa, pb);
                // Edges combining several link types are labelled with the type count when there
                // are at most 36 edges.
                if (etiquetarAristas && a.getTiposVinculo() > 1) {
                    dibujarEtiquetaArista(g, a.getTiposVinculo() + " tipos",
                            (pa.x + pb.x) / 2, (pa.y + pb.y) / 2);
                }
            }

            for (PuntoNodoUnificado p : disposicion.posiciones.values()) {
                dibujarNodoUnificado(g, p);
            }

            int yLeyenda = alto - 48;
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString("Aristas: comunicación · coincidencias temporales/espacio-temporales · misma/superposición de cobertura · movilidad · IMEI/IMSI/IP · sucesiones.",
                    28, yLeyenda);
            g.drawString("OBJETIVO en rojo · otros abonados en azul · entidades observadas en verde. El detalle exacto se revisa en tablas y referencias.",
                    28, yLeyenda + 16);
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    /**
     * Builds a filtered copy. Query roots always stay. Other nodes must reach the minimum event
     * count and match the view: NUCLEO drops degree-1 nodes, and HOJAS keeps only them.
     */
    private static ResultadoRedMultirrelacionalUnificada filtrarRedUnificadaVisual(ResultadoRedMultirrelacionalUnificada original,
                                                                                    ConfiguracionRedRelacionalVisual configuracion) {
        ResultadoRedMultirrelacionalUnificada salida = new ResultadoRedMultirrelacionalUnificada();
        if (original == null) return salida;
        ConfiguracionRedRelacionalVisual cfg = configuracion == null
                ? new ConfiguracionRedRelacionalVisual() : configuracion;

        LinkedHashMap<String, NodoRedAnaliticaUnificada> porClave = new LinkedHashMap<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n != null && n.getClave() != null && !n.getClave().isEmpty()) {
                porClave.put(n.getClave(), n);
            }
        }
        LinkedHashSet<String> candidatos = new LinkedHashSet<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n == null) continue;
            if (n.isRaizConsulta()) {
                candidatos.add(n.getClave());
                continue;
            }
            if (n.getRegistros() < cfg.getMinimoEventos()) continue;
            if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.NUCLEO && n.getGrado() == 1) continue;
            if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.HOJAS && n.getGrado() != 1) continue;
            candidatos.add(n.getClave());
        }

        List<NodoRedAnaliticaUnificada> perifericos = new ArrayList<>();
        for (String k : candidatos) {
            NodoRedAnaliticaUnificada n = porClave.get(k);
            if (n != null && !n.isRaizConsulta()) perifericos.add(n);
        }
        // Survivors are ranked by records, then degree, then label, and only the configured
        // maximum are allowed.
        perifericos.sort(Comparator
                .comparingLong((NodoRedAnaliticaUnificada n) -> n.getRegistros()).reversed()
                .thenComparing(Comparator.comparingInt((NodoRedAnaliticaUnificada n) -> n.getGrado()).reversed())
                .thenComparing(NodoRedAnaliticaUnificada::getEtiqueta));

        LinkedHashSet<String> permitidas = new LinkedHashSet<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n != null && n.isRaizConsulta()) permitidas.add(n.getClave());
        }
        int limite = Math.min(cfg.getMaximoContactos(), perifericos.size());
        for (int i = 0; i < limite; i++) permitidas.add(perifericos.get(i).getClave());

        // In the leaves view, roots and nodes of degree above 1 that are adjacent to an allowed
        // node are added repeatedly until nothing changes. Leaves thus keep the chain back to the
        // roots, and these additions are not limited by the maximum.
        if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.HOJAS) {
            boolean cambio;
            do {
                cambio = false;
                for (AristaRedAnaliticaUnificada a : original.getAristas()) {
                    if (a == null) continue;
                    if (permitidas.contains(a.getClaveA()) && !permitidas.contains(a.getClaveB())) {
                        NodoRedAnaliticaUnificada b = porClave.get(a.getClaveB());
                        if (b != null && (b.isRaizConsulta() || b.getGrado() > 1)) cambio |= permitidas.add(b.getClave());
                    }
                    if (permitidas.contains(a.getClaveB()) && !permitidas.contains(a.getClaveA())) {
                        NodoRedAnaliticaUnificada aNodo = porClave.get(a.getClaveA());
                        if (aNodo != null && (aNodo.isRaizConsulta() || aNodo.getGrado() > 1)) cambio |= permitidas.add(aNodo.getClave());
                    }
                }
            } while (cambio);
        }

        List<NodoRedAnaliticaUnificada> nodos = new ArrayList<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n != null && permitidas.contains(n.getClave())) nodos.add(n);
        }
        // Edges survive only when both ends are allowed. With nexus display off, only edges that
        // include direct communication remain. Totals and the truncation flag are copied from the
        // original, so the subtitle still describes the whole network.
        List<AristaRedAnaliticaUnificada> aristas = new ArrayList<>();
        for (AristaRedAnaliticaUnificada a : original.getAristas()) {
            if (a == null || !permitidas.contains(a.getClaveA()) || !permitidas.contains(a.getClaveB())) continue;
            if (!cfg.isMostrarNexos() && !a.tieneTipo(TipoVinculoRedUnificada.COMUNICACION_DIRECTA)) continue;
            aristas.add(a);
        }

        salida.setNodos(nodos);
        salida.setAristas(aristas);
        salida.setNexos(original.getNexos());
        salida.setMatriz(original.getMatriz());
        salida.setNodosTotales(original.getNodosTotales());
        salida.setAristasTotales(original.getAristasTotales());
        salida.setRedTruncada(original.isRedTruncada());
        return salida;
    }







    /**
     * Layered layout. A breadth-first search from the query roots assigns each node a depth and an
     * owning root; without roots, it starts from the node with the highest degree, then records.
     * Each root gets a column sector as wide as its widest level, and levels stack 132 px apart
     * with up to seven nodes per sub-row.
     */
    private static DisposicionRedUnificada construirDisposicionRed(
            ResultadoRedMultirrelacionalUnificada red,
            int anchoSolicitado, int altoSolicitado) {
        // Cada nodo se ubica según su raíz y su distancia a ella, agrupado por niveles.
        List<NodoRedAnaliticaUnificada> nodos = new ArrayList<>(red.getNodos());
        // Nodes without a key take no part; adjacency is built only between keyed nodes.
        Map<String, NodoRedAnaliticaUnificada> porClave = new LinkedHashMap<>();
        for (NodoRedAnaliticaUnificada n : nodos) {
            if (n != null && n.getClave() != null && !n.getClave().isEmpty()) {
                porClave.put(n.getClave(), n);
            }
        }

        Map<String, Set<String>> ady = new LinkedHashMap<>();
        for (String k : porClave.keySet())
            ady.put(k, new LinkedHashSet<String>());
        for (AristaRedAnaliticaUnificada a : red.getAristas()) {
            if (a != null && porClave.containsKey(a.getClaveA()) && porClave.containsKey(a.getClaveB())) {
                ady.get(a.getClaveA()).add(a.getClaveB());
                ady.get(a.getClaveB()).add(a.getClaveA());
            }
        }

        LinkedHashSet<String> raices = new LinkedHashSet<>();
        for (NodoRedAnaliticaUnificada n : nodos)
            if (n != null && n.isRaizConsulta())
                raices.add(n.getClave());
        // With no marked root, the node with the highest degree, then the most records, becomes
        // the single root.
        if (raices.isEmpty() && !nodos.isEmpty()) {
            NodoRedAnaliticaUnificada mejor = Collections.max(nodos,
                    Comparator.comparingInt(NodoRedAnaliticaUnificada::getGrado)
                            .thenComparingLong(NodoRedAnaliticaUnificada::getRegistros));
            raices.add(mejor.getClave());
        }

        // Multi-source breadth-first search: a node reachable from several roots belongs to
        // whichever reaches it first, and equal depths are resolved by root insertion order.
        Map<String, Integer> profundidad = new LinkedHashMap<>();
        Map<String, String> raizPropietaria = new LinkedHashMap<>();
        ArrayDeque<String> cola = new ArrayDeque<>();
        for (String r : raices) {
            profundidad.put(r, 0);
            raizPropietaria.put(r, r);
            cola.addLast(r);
        }
        while (!cola.isEmpty()) {
            String actual = cola.removeFirst();
            int d = profundidad.get(actual).intValue();
            for (String sig : ady.getOrDefault(actual, Collections.<String>emptySet())) {
                if (!profundidad.containsKey(sig)) {
                    profundidad.put(sig, d + 1);
                    raizPropietaria.put(sig, raizPropietaria.get(actual));
                    cola.addLast(sig);
                }
            }
        }

        int maxConectado = 0;
        for (Integer profundidadNodo : profundidad.values()) {
            int d = profundidadNodo.intValue();
            maxConectado = Math.max(maxConectado, d);
        }
        // A node unreachable from any root keeps its declared depth when that is non-negative, or
        // goes one level below the deepest reached node, and is attached to the first root.
        String primeraRaiz = raices.iterator().next();
        for (NodoRedAnaliticaUnificada n : nodos) {
            if (!profundidad.containsKey(n.getClave())) {
                // Un nodo no alcanzado desde ninguna raíz usa su profundidad declarada
                // o queda un nivel por debajo del más profundo alcanzado.
                int declarado = n.getProfundidadConsulta();
                profundidad.put(n.getClave(), declarado >= 0 ? declarado : maxConectado + 1);
                raizPropietaria.put(n.getClave(), primeraRaiz);
            }
        }

        LinkedHashMap<String, LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>>> grupos
                = new LinkedHashMap<>();
        for (String r : raices)
            grupos.put(r, new LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>>());
        for (NodoRedAnaliticaUnificada n : nodos) {
            String raiz = raizPropietaria.getOrDefault(n.getClave(), primeraRaiz);
            grupos.computeIfAbsent(raiz, clave -> new LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>>())
                    .computeIfAbsent(profundidad.getOrDefault(n.getClave(), 0), clave -> new ArrayList<NodoRedAnaliticaUnificada>())
                    .add(n);
        }
        for (LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>> grupo : grupos.values()) {
            for (List<NodoRedAnaliticaUnificada> nivel : grupo.values()) {
                // Within each level, roots come first, then higher degree, then label.
                nivel.sort(Comparator.comparing(NodoRedAnaliticaUnificada::isRaizConsulta).reversed()
                        .thenComparing(Comparator.comparingInt(NodoRedAnaliticaUnificada::getGrado).reversed())
                        .thenComparing(NodoRedAnaliticaUnificada::getEtiqueta));
            }
        }

        final int margenX = 92;
        final int margenY = 98;
        final int separacionGrupos = 120;
        final int separacionNivelY = 132;
        final int separacionNodoX = 88;
        final int separacionSubfilaY = 56;
        final int maxPorFila = 7;

        // Each group's width is its widest row (120 + 88 per extra column, plus 18 per extra
        // sub-row) plus 90 px. Ten nodes at one depth need two rows of up to seven, so 648 + 18 +
        // 90 = 756 px.
        int anchoNatural = margenX * 2;
        int altoNatural = 416;
        Map<String, Integer> anchoGrupo = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>>> entry : grupos.entrySet()) {
            int maxAnchoFila = 160;
            int maxProfundidadGrupo = 0;
            for (Map.Entry<Integer, List<NodoRedAnaliticaUnificada>> nivelEntrada : entry.getValue().entrySet()) {
                int prof = nivelEntrada.getKey().intValue();
                List<NodoRedAnaliticaUnificada> lista = nivelEntrada.getValue();
                maxProfundidadGrupo = Math.max(maxProfundidadGrupo, prof);
                int filas = Math.max(1, (lista.size() + maxPorFila - 1) / maxPorFila);
                int columnas = Math.min(maxPorFila, Math.max(1, lista.size()));
                int filaAncho = 120 + Math.max(0, columnas - 1) * separacionNodoX;
                maxAnchoFila = Math.max(maxAnchoFila, filaAncho + Math.max(0, filas - 1) * 18);
                altoNatural = Math.max(altoNatural, 196 + prof * separacionNivelY
                        + filas * separacionSubfilaY + 140);
            }
            maxAnchoFila += 90;
            anchoGrupo.put(entry.getKey(), maxAnchoFila);
            anchoNatural += maxAnchoFila;
        }
        anchoNatural += Math.max(0, grupos.size() - 1) * separacionGrupos;

        // The canvas is the larger of the clamped request and the natural size, the latter capped
        // at 4200 × 2600. When the sectors are narrower than the interior, they are centred.
        final int ancho = Math.max(limitar(anchoSolicitado, 860, 1600, 1180), Math.min(4200, anchoNatural));
        final int alto = Math.max(limitar(altoSolicitado, 520, 1100, 680), Math.min(2600, altoNatural));
        int anchoUtilizado = 0;
        for (Integer anchoSector : anchoGrupo.values())
            anchoUtilizado += Math.max(0, anchoSector.intValue());
        if (!grupos.isEmpty())
            anchoUtilizado += Math.max(0, grupos.size() - 1) * separacionGrupos;

        LinkedHashMap<String, PuntoNodoUnificado> posiciones = new LinkedHashMap<>();
        int cursorX = margenX;
        int espacioInterior = ancho - margenX * 2;
        if (anchoUtilizado > 0 && anchoUtilizado < espacioInterior)
            cursorX += (espacioInterior - anchoUtilizado) / 2;
        for (String raiz : grupos.keySet()) {
            LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>> grupo = grupos.get(raiz);
            int anchoSector = anchoGrupo.getOrDefault(raiz, 240).intValue();
            int centroX = cursorX + anchoSector / 2;

            NodoRedAnaliticaUnificada nodoRaiz = porClave.get(raiz);
            // Roots sit at y = 128 and depth d at 128 + 132·d. Each extra sub-row of the same
            // depth drops 56 px, and rows are centred on the sector with 88 px between nodes.
            if (nodoRaiz != null)
                posiciones.put(raiz, new PuntoNodoUnificado(centroX, 128, nodoRaiz, 0));

            List<Integer> profundidades = new ArrayList<>(grupo.keySet());
            Collections.sort(profundidades);
            for (Integer prof : profundidades) {
                if (prof.intValue() == 0)
                    continue;
                List<NodoRedAnaliticaUnificada> lista = grupo.get(prof);
                int filas = Math.max(1, (lista.size() + maxPorFila - 1) / maxPorFila);
                int yBase = 128 + prof.intValue() * separacionNivelY;
                for (int filaGrupo = 0; filaGrupo < filas; filaGrupo++) {
                    int desde = filaGrupo * maxPorFila;
                    int hasta = Math.min(lista.size(), desde + maxPorFila);
                    int cantidadFila = hasta - desde;
                    int anchoFila = Math.max(1, cantidadFila - 1) * separacionNodoX;
                    int xInicio = centroX - anchoFila / 2;
                    int y = yBase + filaGrupo * separacionSubfilaY;
                    for (int i = 0; i < cantidadFila; i++) {
                        NodoRedAnaliticaUnificada n = lista.get(desde + i);
                        int x = xInicio + i * separacionNodoX;
                        posiciones.put(n.getClave(), new PuntoNodoUnificado(x, y, n, prof.intValue()));
                    }
                }
            }
            cursorX += anchoSector + separacionGrupos;
        }
        return new DisposicionRedUnificada(ancho, alto, posiciones);
    }

    /**
     * Near-horizontal pairs, with a vertical gap under 24 px, get a cubic arc rising above both
     * nodes by 36 px plus a quarter of the horizontal gap (at most 90). Other pairs get an S-curve
     * whose controls leave each end vertically by at least 24 px.
     */
    private static void dibujarAristaPorNiveles(Graphics2D g, PuntoNodoUnificado a, PuntoNodoUnificado b) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(a.x, a.y);
        int dx = b.x - a.x;
        int dy = b.y - a.y;
        if (Math.abs(dy) < 24) {
            int controlY = Math.min(a.y, b.y) - 36 - Math.min(90, Math.abs(dx) / 4);
            p.curveTo(a.x, controlY, b.x, controlY, b.x, b.y);
        } else {
            int controlX1 = a.x + dx / 5;
            int controlX2 = b.x - dx / 5;
            int controlY1 = a.y + Math.max(24, dy / 3);
            int controlY2 = b.y - Math.max(24, dy / 3);
            p.curveTo(controlX1, controlY1, controlX2, controlY2, b.x, b.y);
        }
        g.draw(p);
    }

    /**
     * Returns the type with the largest count. Ties keep the first type in the map's iteration
     * order, and an empty map yields COMUNICACION_DIRECTA.
     */
    private static TipoVinculoRedUnificada tipoDominante(AristaRedAnaliticaUnificada a) {
        TipoVinculoRedUnificada mejor = TipoVinculoRedUnificada.COMUNICACION_DIRECTA;
        long max = -1;
        for (Map.Entry<TipoVinculoRedUnificada, Long> e : a.getCantidades().entrySet()) {
            long valor = e.getValue() == null ? 0 : e.getValue().longValue();
            if (valor > max) {
                max = valor;
                mejor = e.getKey();
            }
        }
        return mejor;
    }

    /**
     * Colour per link type. Temporal coincidence and temporal succession share the same teal, IMEI
     * and IMSI share red, and any other type uses blue.
     */
    private static Color colorVinculo(TipoVinculoRedUnificada tipo) {
        if (tipo == TipoVinculoRedUnificada.MISMA_CELDA)
            return VERDE;
        if (tipo == TipoVinculoRedUnificada.COBERTURA_SUPERPUESTA)
            return NARANJA;
        if (tipo == TipoVinculoRedUnificada.COINCIDENCIA_TEMPORAL)
            return new Color(40, 145, 155);
        if (tipo == TipoVinculoRedUnificada.COINCIDENCIA_ESPACIO_TEMPORAL)
            return new Color(175, 65, 125);
        if (tipo == TipoVinculoRedUnificada.MOVILIDAD_CORRELACIONADA)
            return VIOLETA;
        if (tipo == TipoVinculoRedUnificada.IMEI_COMPARTIDO || tipo == TipoVinculoRedUnificada.IMSI_COMPARTIDO)
            return ROJO;
        if (tipo == TipoVinculoRedUnificada.IP_COMPARTIDA)
            return new Color(110, 110, 110);
        if (tipo == TipoVinculoRedUnificada.SUCESION_TEMPORAL)
            return new Color(40, 145, 155);
        return AZUL;
    }

    /**
     * Roots get radius 32, red, a 4.5 px outline, an inner ring and the OBJETIVO caption. Known
     * subscribers get 27 and blue, and others 22 and green. Nodes that cross repositories get a 3
     * px outline and the inner ring.
     */
    private static void dibujarNodoUnificado(Graphics2D g, PuntoNodoUnificado p) {
        NodoRedAnaliticaUnificada n = p.nodo;
        boolean raizConsulta = n.isRaizConsulta();
        int radio = raizConsulta ? 32 : n.isAbonadoConocido() ? 27 : 22;
        Color base = raizConsulta ? ROJO : n.isAbonadoConocido() ? AZUL : VERDE;
        g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), raizConsulta ? 72 : 38));
        g.fillOval(p.x - radio, p.y - radio, radio * 2, radio * 2);
        g.setColor(base);
        float grosor = raizConsulta ? 4.5f : n.cruzaRepositorios() ? 3.0f : 1.7f;
        g.setStroke(new BasicStroke(grosor));
        g.drawOval(p.x - radio, p.y - radio, radio * 2, radio * 2);
        if (n.cruzaRepositorios() || raizConsulta)
            g.drawOval(p.x - radio + 4, p.y - radio + 4, radio * 2 - 8, radio * 2 - 8);
        g.setColor(TEXTO);
        g.setFont(new Font("Arial", Font.BOLD, raizConsulta ? 10 : 9));
        dibujarTextoCentrado(g, abreviar(n.getEtiqueta(), 20), p.x, p.y + 2, Math.max(72, radio * 3), 2);
        if (raizConsulta) {
            g.setFont(new Font("Arial", Font.BOLD, 8));
            g.setColor(ROJO.darker());
            dibujarTextoCentrado(g, "OBJETIVO", p.x, p.y + radio + 11, 72, 1);
        }
    }

    /**
     * Draws one alternation pattern as three nodes A → B → A with connecting arrows, a line of
     * figures and a disclaimer. It returns null without a pattern. The default size is 1120x230.
     */
    public static ImageIcon generarDetalleAlternancia(ResultadoAlternanciaAnalitica alternancia,
                                                      int ventanaTemporalMinutos,
                                                      int anchoSolicitado, int altoSolicitado) {
        if (alternancia == null)
            return null;
        int ancho = limitar(anchoSolicitado, 760, 1500, 1120);
        int alto = limitar(altoSolicitado, 170, 360, 230);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            dibujarPanel(g, 10, 10, ancho - 20, alto - 20);
            int x = 26;
            int y = 35;
            dibujarTitulo(g, "ACTIVIDAD ALTERNADA · PATRÓN SELECCIONADO", x, y);

            String textoExterior = abreviar(alternancia.getEntidadExterior(), 32);
            String textoIntermedio = abreviar(alternancia.getEntidadIntermedia(), 32);
            // The centre line sits at y = 112, or 72 px above the bottom when that is higher. The
            // outer nodes are a sixth of the width in, at least 115 px: at 1120 px the nodes are
            // at x = 186, 560 and 934.
            int centroY = Math.min(alto - 72, 112);
            int xA1 = Math.max(115, ancho / 6);
            int xB = ancho / 2;
            int xA2 = ancho - Math.max(115, ancho / 6);

            g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(100, 118, 138));
            g.drawLine(xA1 + 42, centroY, xB - 42, centroY);
            g.drawLine(xB + 42, centroY, xA2 - 42, centroY);
            dibujarFlecha(g, xB - 42, centroY, xB - 55, centroY - 6);
            dibujarFlecha(g, xA2 - 42, centroY, xA2 - 55, centroY - 6);

            dibujarNodoAlternancia(g, xA1, centroY, textoExterior, AZUL);
            dibujarNodoAlternancia(g, xB, centroY, textoIntermedio, NARANJA);
            dibujarNodoAlternancia(g, xA2, centroY, textoExterior, AZUL);

            int yInfo = alto - 48;
            g.setFont(FUENTE_NORMAL);
            g.setColor(TEXTO);
            // The window shown is at least 1 minute even for 0 or negative arguments. The spatial
            // figure reads as compatible occurrences over all occurrences.
            String info = alternancia.getOcurrencias() + " repeticiones   ·   duración media A→B→A: "
                    + formatearSegundosCorto(alternancia.getVentanaMediaSegundos())
                    + "   ·   cada salto consecutivo ≤ " + Math.max(1, ventanaTemporalMinutos)
                    + " min   ·   compatibilidad espacial: "
                    + alternancia.getOcurrenciasCompatiblesEspacialmente() + "/" + alternancia.getOcurrencias();
            dibujarTextoCentrado(g, info, ancho / 2, yInfo, ancho - 60, 2);
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            dibujarTextoCentrado(g,
                    "Describe una secuencia temporal repetida. No demuestra apagado/encendido ni identidad de uso entre dispositivos.",
                    ancho / 2, alto - 25, ancho - 70, 2);
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    /**
     * Fixed 68 px circle with a faint fill. The label can extend past it, wrapped to two lines
     * within 118 px.
     */
    private static void dibujarNodoAlternancia(Graphics2D g, int cx, int cy, String texto, Color color) {
        int diametro = 68;
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 32));
        g.fillOval(cx - diametro / 2, cy - diametro / 2, diametro, diametro);
        g.setColor(color);
        g.setStroke(new BasicStroke(2.0f));
        g.drawOval(cx - diametro / 2, cy - diametro / 2, diametro, diametro);
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO);
        dibujarTextoCentrado(g, texto, cx, cy + 3, 118, 2);
    }

    /**
     * Filled triangle with its tip at (x, y), pointing away from (baseX, baseY), 9 px long and 10
     * px wide. Only the direction toward the base point matters, not its distance.
     */
    private static void dibujarFlecha(Graphics2D g, int x, int y, int baseX, int baseY) {
        int dx = x - baseX;
        int dy = y - baseY;
        double len = Math.max(1.0, Math.hypot(dx, dy));
        double ux = dx / len;
        double uy = dy / len;
        double px = -uy;
        double py = ux;
        int tam = 9;
        int bx = (int) Math.round(x - ux * tam);
        int by = (int) Math.round(y - uy * tam);
        int x1 = (int) Math.round(bx + px * 5);
        int y1 = (int) Math.round(by + py * 5);
        int x2 = (int) Math.round(bx - px * 5);
        int y2 = (int) Math.round(by - py * 5);
        g.fillPolygon(new int[]{x, x1, x2}, new int[]{y, y1, y2}, 3);
    }

    /**
     * Rounds to whole seconds: 75.4 gives '1m 15s' and 42.6 gives '43s'; negatives become '0s'.
     * Minutes are not rolled into hours, so 3725 s gives '62m 05s'.
     */
    private static String formatearSegundosCorto(double segundos) {
        long total = Math.max(0L, Math.round(segundos));
        long minutos = total / 60L;
        long resto = total % 60L;
        if (minutos > 0L)
            return minutos + "m " + String.format(Locale.ROOT, "%02ds", resto);
        return resto + "s";
    }





    
    

    /**
     * Running total per day, scaled so the final point reaches the top, because the axis maximum
     * is the grand total capped at Integer.MAX_VALUE. Days are spaced evenly by their position in
     * the map, and null or negative counts add nothing.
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
        int max = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, total));
        dibujarEjes(g, gx, gy, gw, gh, max);
        g.setColor(TURQUESA);
        g.setStroke(new BasicStroke(2.4f));
        long acumulado = 0L;
        int anteriorX = -1, anteriorY = -1;
        for (int i = 0; i < datos.size(); i++) {
            acumulado += Math.max(0, datos.get(i).getValue() == null ? 0 : datos.get(i).getValue());
            double t = datos.size() == 1 ? 0.5 : (double) i / (double) (datos.size() - 1);
            int px = gx + (int) Math.round(t * gw);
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
        g.drawString(totalTexto, Math.max(gx, gx + gw - tw), gy + 12);
    }

    /**
     * Hour bars from an array. The first 24 entries are used, missing hours count as 0 and
     * negatives are clamped. A null or empty array shows the no-data message.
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
        // Each hour gets gw / 24 px, with 1 px of padding on each side and at least 2 px of bar.
        // Labels are drawn every three hours, from 00 to 21.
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
        for (int hora = 0; hora <= 21; hora += 3) {
            int px = gx + (int) Math.round(hora * anchoBarra);
            g.drawString(String.format(Locale.ROOT, "%02d", hora), px - 5, gy + gh + 17);
        }
    }

    /**
     * Weekday bars from Monday to Sunday, read from an array. Missing entries count as 0, and the
     * value is printed just past the bar's end.
     */
    private static void dibujarBarrasDias(Graphics2D g, int[] valores, int x, int y, int w, int h) {
        String[] nombres = {"Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom"};
        int max = 1;
        for (int i = 0; i < 7; i++) { max = Math.max(max, i < valores.length ? Math.max(0, valores[i]) : 0); }
        int etiqueta = 36;
        // Each row is an equal share of the height, at least 18 px. A zero value draws no coloured
        // bar, only the grey track.
        int fila = Math.max(18, (h - 8) / 7);
        g.setFont(FUENTE_CHICA);
        for (int i = 0; i < 7; i++) {
            int yy = y + 5 + i * fila;
            int valor = i < valores.length ? Math.max(0, valores[i]) : 0;
            int barra = (int) Math.round((double) ((w - etiqueta - 35) * valor) / (double) max);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString(nombres[i], x, yy + 12);
            g.setColor(REJILLA);
            g.fillRoundRect(x + etiqueta, yy, w - etiqueta - 30, 12, 6, 6);
            g.setColor(VERDE);
            g.fillRoundRect(x + etiqueta, yy, Math.max(valor > 0 ? 1 : 0, barra), 12, 6, 6);
            g.setColor(TEXTO);
            g.drawString(String.valueOf(valor), x + etiqueta + Math.max(5, barra + 4), yy + 11);
        }
    }

    /**
     * Sorts a copy of the map by value, descending, and draws the top seven rows, with bars scaled
     * against the largest shown value. Labels are cut to 22 characters.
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
     * Like dibujarRankingSimple, but with a caller-set row limit (at least 1) and a 17 px minimum
     * row. It stops at the first row that would run past y + h.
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
     * Formats as dd/MM/yyyy HH:mm:ss, or '—' when the timestamp is missing.
     */
    private static String fechaHora(LocalDateTime v) { return v == null ? "—" : v.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")); }

    /**
     * Mutable holder filled by both profile adapters. Zeroed hour and weekday arrays mean missing
     * metrics still draw empty charts, and insertion-ordered maps keep tie order stable in
     * rankings.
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
         * Blank names go under 'Sin identificar'. Repeated counterparts are summed, with negatives
         * treated as 0.
         */
        void agregarRelacion(String entidad, long registros) {
            String e = entidad == null || entidad.trim().isEmpty() ? "Sin identificar" : entidad.trim();
            relacionesTop.put(e, relacionesTop.getOrDefault(e, 0L) + Math.max(0L, registros));
        }
    }


    /**
     * Classifies each call or SMS by whether its normalised origin and destination belong to the
     * analysed subscribers. Both own gives between subscribers, only origin gives outgoing, only
     * destination gives incoming, and neither gives undetermined. Own numbers are each entity's
     * numeric keys plus its normalised main number, upper-cased.
     */
    private static long[] calcularDireccionComunicaciones(ResultadoAnalisisBase resultado) {
        long salientes = 0L, entrantes = 0L, internas = 0L, indeterminadas = 0L;
        if (resultado == null || resultado.getEventos() == null) return new long[] {0, 0, 0, 0};
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
        Set<String> propios = new LinkedHashSet<>();
        for (EntidadAnalitica entidad : resultado.getEntidades()) {
            if (entidad == null) continue;
            for (String clave : entidad.getClavesNumericas()) {
                if (clave != null && !clave.trim().isEmpty()) propios.add(clave.trim().toUpperCase(Locale.ROOT));
            }
            String principal = normalizador.normalizar(entidad.getNumeroPrincipal());
            if (!principal.isEmpty()) propios.add(principal.toUpperCase(Locale.ROOT));
        }
        // Other event types are skipped, so the four counts add up to calls and SMS only.
        for (EventoAnalitico a : resultado.getEventos()) {
            if (a == null || a.getEvento() == null) continue;
            if (a.getTipoAnalitico() != TipoEventoAnalisis.LLAMADA && a.getTipoAnalitico() != TipoEventoAnalisis.SMS) continue;
            String ko = normalizador.normalizar(a.getEvento().getOrigen()).toUpperCase(Locale.ROOT);
            String kd = normalizador.normalizar(a.getEvento().getDestino()).toUpperCase(Locale.ROOT);
            boolean oPropio = !ko.isEmpty() && propios.contains(ko);
            boolean dPropio = !kd.isEmpty() && propios.contains(kd);
            if (oPropio && dPropio) internas++;
            else if (oPropio) salientes++;
            else if (dPropio) entrantes++;
            else indeterminadas++;
        }
        return new long[] {salientes, entrantes, internas, indeterminadas};
    }

    /**
     * Donut with the total in the centre and a legend on the right. Missing arrays or a zero total
     * show the no-data message. Slices start at 12 o'clock and run clockwise because the angles
     * are negative, so {3, 1} gives slices of 270° and 90°.
     */
    private static void dibujarDona(Graphics2D g, int x, int y, int w, int h, long[] valores, String[] etiquetas, Color[] colores) {
        if (valores == null || etiquetas == null || colores == null) { dibujarSinDatos(g, x, y, w, h); return; }
        long total = 0L;
        for (long v : valores) total += Math.max(0L, v);
        if (total <= 0L) { dibujarSinDatos(g, x, y, w, h); return; }
        // The diameter is half the width or the height minus 12, whichever is smaller, kept within
        // 84–170 px. The hole is 56 % of it, painted in the panel colour.
        int diametro = Math.max(84, Math.min(Math.min(w / 2, h - 12), 170));
        int dx = x + 8;
        int dy = y + Math.max(0, (h - diametro) / 2);
        double inicio = 90.0;
        for (int i = 0; i < valores.length; i++) {
            long valor = Math.max(0L, valores[i]);
            if (valor == 0L) continue;
            double angulo = -360.0 * valor / total;
            g.setColor(colores[i % colores.length]);
            g.fillArc(dx, dy, diametro, diametro, (int) Math.round(inicio), (int) Math.round(angulo));
            inicio += angulo;
        }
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
        // Legend rows are 32 px apart and stop before passing the bottom. Each label wraps to two
        // lines, and colours repeat when there are fewer colours than values.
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
     * Shows the top six contacts by event count, from a sorted copy. Null contacts sort as 0 and
     * are skipped when drawn, and labels use the displayed number cut to 18 characters.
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
     * Draws a labelled bar whose length is value over reference, capped at a full track and never
     * negative. It prints the raw value after the bar and returns y + 30 for the next row; 30 of
     * 120 on a 200 px track gives 50 px.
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

    /**
     * White rounded card with a 5 px coloured strip on the left, the value in 22 pt bold and a
     * two-line caption below it.
     */
    private static void dibujarTarjeta(Graphics2D g, int x, int y, int w, int h, String valor, String etiqueta, Color color) {
        g.setColor(PANEL);
        g.fillRoundRect(x, y, w, h, 14, 14);
        g.setColor(new Color(225, 228, 231));
        g.drawRoundRect(x, y, w, h, 14, 14);
        g.setColor(color);
        g.fillRoundRect(x, y, 5, h, 10, 10);
        g.setFont(new Font("Arial", Font.BOLD, 22));
        g.drawString(valor, x + 14, y + 31);
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO_SECUNDARIO);
        dibujarTextoMultilinea(g, etiqueta, x + 14, y + 49, w - 22, 2, FUENTE_CHICA, TEXTO_SECUNDARIO);
    }

    /**
     * Rounded white panel with a light border; sizes below 1 are raised to 1.
     */
    private static void dibujarPanel(Graphics2D g, int x, int y, int w, int h) {
        g.setColor(PANEL);
        g.fillRoundRect(x, y, Math.max(1, w), Math.max(1, h), 12, 12);
        g.setColor(new Color(224, 226, 229));
        g.drawRoundRect(x, y, Math.max(1, w), Math.max(1, h), 12, 12);
    }

    /**
     * Sets the subtitle font, so text drawn afterwards inherits it unless the caller changes it.
     */
    private static void dibujarTitulo(Graphics2D g, String texto, int x, int y) {
        g.setFont(FUENTE_SUBTITULO);
        g.setColor(TEXTO);
        g.drawString(texto, x, y);
    }













    /**
     * Daily events as a polyline. Points are spaced evenly by their position in the map, not by
     * calendar distance, and the y scale uses the largest day, at least 1. Only the first and last
     * dates are labelled.
     */
    private static void dibujarLineaDiaria(
            Graphics2D g,
            ResultadoTemporalAnalitico temporal,
            int x,
            int y,
            int w,
            int h) {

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

            double t = datos.size() == 1 ? 0.5 : (double) i / (double) (datos.size() - 1);

            int px = gx + (int) Math.round(t * gw);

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

    /**
     * Hour bars from the temporal map; hours missing from the map count as 0.
     */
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

        double anchoBarra = gw / 24.0;

        for (int hora = 0; hora < 24; hora++) {

            int valor = temporal.getEventosPorHora().getOrDefault(hora, 0);

            int bh = (int) Math.round(((double) (valor * gh)) / max);

            int bx = gx + (int) Math.floor(hora * anchoBarra) + 1;

            int bw = Math.max(2, (int) Math.ceil(anchoBarra) - 2);

            // Hours inside the predominant band are orange and the rest blue, so the band stands
            // out against the surrounding hours.
            Color color = temporal.isHoraEnFranjaPredominante(hora) ? NARANJA : AZUL;

            g.setColor(color);

            g.fillRect(bx, gy + gh - bh, bw, bh);
        }

        g.setFont(FUENTE_CHICA);

        g.setColor(TEXTO_SECUNDARIO);

        for (int hora = 0; hora <= 21; hora += 3) {

            int px = gx + (int) Math.round(hora * anchoBarra);

            g.drawString(String.format(Locale.ROOT, "%02d", hora), px - 5, gy + gh + 17);
        }
    }

    /**
     * DayOfWeek.values() runs Monday to Sunday, matching the label array. Unlike the array
     * version, every row draws at least a 1 px bar, even for zero.
     */
    private static void dibujarBarrasDias(
            Graphics2D g,
            ResultadoTemporalAnalitico temporal,
            int x,
            int y,
            int w,
            int h) {

        String[] nombres = {"Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom"};

        DayOfWeek[] dias = DayOfWeek.values();

        int max = 1;

        for (DayOfWeek dia : dias) {
            max = Math.max(max, temporal.getEventosPorDiaSemana().getOrDefault(dia, 0));
        }

        int etiqueta = 36;

        int fila = Math.max(18, (h - 8) / 7);

        g.setFont(FUENTE_CHICA);

        for (int i = 0; i < 7; i++) {

            int yy = y + 5 + i * fila;

            int valor = temporal.getEventosPorDiaSemana().getOrDefault(dias[i], 0);

            int barra = (int) Math.round(((double) ((w - etiqueta - 35) * valor)) / max);

            g.setColor(TEXTO_SECUNDARIO);

            g.drawString(nombres[i], x, yy + 12);

            g.setColor(REJILLA);

            g.fillRoundRect(x + etiqueta, yy, w - etiqueta - 30, 12, 6, 6);

            g.setColor(VERDE);

            g.fillRoundRect(x + etiqueta, yy, Math.max(1, barra), 12, 6, 6);

            g.setColor(TEXTO);

            g.drawString(String.valueOf(valor), x + etiqueta + Math.max(5, barra + 4), yy + 11);
        }
    }

    /**
     * 7 × 24 day/hour heatmap. Intensity is each cell over the largest cell (at least 1), blending
     * from (242, 246, 250) for an empty cell to (157, 121, 75) at the maximum, with channels
     * clamped by limitarColor.
     */
    private static void dibujarHeatmap(
            Graphics2D g,
            ResultadoTemporalAnalitico temporal,
            int x,
            int y,
            int w,
            int h) {

        int[][] matriz = temporal.getMapaCalorDiaHora();

        int max = 1;

        for (int[] fila : matriz) {

            for (int valor : fila) {
                max = Math.max(max, valor);
            }
        }

        int margenIzq = 34;

        int margenAbajo = 20;

        // Cells share the width after a 34 px label column and the height after a 20 px axis row.
        // Each cell is drawn 1 px smaller to leave a gap.
        double cw = (w - margenIzq) / 24.0;

        double ch = (h - margenAbajo) / 7.0;

        String[] dias = {"L", "M", "X", "J", "V", "S", "D"};

        g.setFont(FUENTE_CHICA);

        for (int fila = 0; fila < 7; fila++) {

            int yy = y + (int) Math.round(fila * ch);

            g.setColor(TEXTO_SECUNDARIO);

            g.drawString(dias[fila], x + 5, yy + (int) Math.max(11, ch * 0.65));

            for (int hora = 0; hora < 24; hora++) {

                int valor = matriz[fila][hora];

                float intensidad = (float) valor / (float) max;

                int r = Math.round(242 - 85 * intensidad);

                int gg = Math.round(246 - 125 * intensidad);

                int b = Math.round(250 - 175 * intensidad);

                g.setColor(new Color(limitarColor(r), limitarColor(gg), limitarColor(b)));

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

    /**
     * Draws the top five cells as bars, scaled against the first cell's event count, so the list
     * is expected in descending order. Labels join cell id and locality, cut to 26 characters.
     */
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

        int max = Math.max(1, celdas.get(0).getEventos());

        int fila = Math.max(19, h / Math.max(1, maxFilas));

        g.setFont(FUENTE_CHICA);

        for (int i = 0; i < maxFilas; i++) {

            ResultadoCeldaAnalitica c = celdas.get(i);

            int yy = y + i * fila;

            String etiqueta = abreviar(c.getIdCelda() + " · " + c.getLocalidad(), 26);

            g.setColor(TEXTO);

            g.drawString(etiqueta, x, yy + 11);

            int baseX = x + Math.min(180, Math.max(110, w / 2));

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

    /**
     * Draws up to three wrapped lines in the normal font and returns the next y: 16 px per line
     * plus 4, at least 18. Two lines advance 36 px.
     */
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

        return y + Math.max(18, lineas * 16 + 4);
    }

    /**
     * Greedy word wrap: words are appended while the line fits the width; otherwise the line is
     * drawn and a new one started. A single word wider than the width still gets a line of its
     * own. It returns the number of lines drawn, 0 for blank text.
     */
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

        if (limpio.isEmpty()) {
            return 0;
        }

        // Text is split on runs of whitespace, so existing line breaks become single spaces.
        String[] palabras = limpio.split("\\s+");

        StringBuilder linea = new StringBuilder();

        int lineas = 0;

        int yy = y;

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

                    // Once maxLineas lines are drawn, the remaining words are silently dropped.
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

    /**
     * Draws five horizontal grid lines at quarter heights, with the maximum printed at the top
     * left and 0 at the bottom.
     */
    private static void dibujarEjes(
            Graphics2D g,
            int x,
            int y,
            int w,
            int h,
            int max) {

        g.setColor(REJILLA);

        g.setStroke(new BasicStroke(1.0f));

        for (int i = 0; i <= 4; i++) {

            int yy = y + (int) Math.round(h * i / 4.0);

            g.drawLine(x, yy, x + w, yy);
        }

        g.setColor(TEXTO_SECUNDARIO);

        g.setFont(FUENTE_CHICA);

        g.drawString(String.valueOf(max), Math.max(0, x - 34), y + 8);

        g.drawString("0", Math.max(0, x - 16), y + h);
    }

    /**
     * Centres the no-data message horizontally and puts its baseline at mid-height, at least one
     * ascent below y.
     */
    private static void dibujarSinDatos(Graphics2D g, int x, int y, int w, int h) {

        g.setFont(FUENTE_NORMAL);

        g.setColor(TEXTO_SECUNDARIO);

        String texto = "Sin datos suficientes";

        FontMetrics fm = g.getFontMetrics();

        int tx = x + Math.max(0, (w - fm.stringWidth(texto)) / 2);

        int ty = y + Math.max(fm.getAscent(), h / 2);

        g.drawString(texto, tx, ty);
    }

    /**
     * Fixed-size node: 34 px radius, light blue fill and blue outline, with the label wrapped to
     * two lines inside.
     */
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

        dibujarTextoCentrado(g, nodo.etiqueta, nodo.x, nodo.y - 3, radio * 2 - 8, 2);
    }

    /**
     * Smaller 22 px green node showing the contact's displayed number, cut to 11 characters, on
     * one line.
     */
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

        String numero = abreviar(nodo.contacto.getNumeroMostrado(), 11);

        dibujarTextoCentrado(g, numero, nodo.x, nodo.y + 3, radio * 2 - 4, 1);
    }

    /**
     * Centres the text on (x, y) over an almost opaque white rounded box 8 px wider and 2 px
     * taller than the text.
     */
    private static void dibujarEtiquetaArista(Graphics2D g, String texto, int x, int y) {

        g.setFont(FUENTE_CHICA);

        FontMetrics fm = g.getFontMetrics();

        int w = fm.stringWidth(texto) + 8;

        int h = fm.getHeight() + 2;

        g.setColor(new Color(255, 255, 255, 230));

        g.fillRoundRect(x - w / 2, y - h / 2, w, h, 8, 8);

        g.setColor(TEXTO);

        g.drawString(texto, x - fm.stringWidth(texto) / 2, y + fm.getAscent() / 2 - 1);
    }

    /**
     * Wraps with the current font, keeps at most maxLineas lines and centres the block both ways
     * on the given point.
     */
    private static void dibujarTextoCentrado(
            Graphics2D g,
            String texto,
            int centroX,
            int centroY,
            int ancho,
            int maxLineas) {

        FontMetrics fm = g.getFontMetrics();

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

        // Lines past the limit are dropped from the end without an ellipsis.
        while (lineas.size() > maxLineas) {
            lineas.remove(lineas.size() - 1);
        }

        int totalH = lineas.size() * fm.getHeight();

        int y = centroY - totalH / 2 + fm.getAscent();

        for (String linea : lineas) {

            g.drawString(linea, centroX - fm.stringWidth(linea) / 2, y);

            y += fm.getHeight();
        }
    }

    /**
     * Creates an ARGB image, never smaller than 1 × 1.
     */
    private static BufferedImage nuevaImagen(int ancho, int alto) {

        return new BufferedImage(
                Math.max(1, ancho),
                Math.max(1, alto),
                BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Creates the Graphics2D with quality rendering, antialiasing, text antialiasing, fractional
     * metrics and pure stroke hints. The caller owns it and disposes it in its finally block.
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

        g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        g.setRenderingHint(
                RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);

        return g;
    }

    /**
     * Formats a value that is already a percentage with one decimal and a space: 12.345 gives
     * '12.3 %'.
     */
    private static String porcentaje(double valor) {

        return String.format(Locale.ROOT, "%.1f %%", valor);
    }

    /**
     * Trims and cuts to max characters, ending in '...' when shortened: ('abcdefghij', 6) gives
     * 'abc...'. For max of 3 or less it cuts without dots.
     */
    private static String abreviar(String texto, int max) {

        String valor = texto == null ? "" : texto.trim();

        if (valor.length() <= max) {
            return valor;
        }

        if (max <= 3) {
            return valor.substring(0, max);
        }

        return valor.substring(0, max - 3) + "...";
    }

    /**
     * Zero or negative requests use the default, and others are clamped: limitar(3000, 1050, 2200,
     * 1500) gives 2200, and limitar(0, 1050, 2200, 1500) gives 1500.
     */
    private static int limitar(int valor, int minimo, int maximo, int defecto) {

        if (valor <= 0) {
            return defecto;
        }

        return Math.max(minimo, Math.min(maximo, valor));
    }

    /**
     * Clamps a colour channel to 0–255.
     */
    private static int limitarColor(int valor) {

        return Math.max(0, Math.min(255, valor));
    }





    /**
     * Plain position and label read by dibujarNodoEntidad.
     */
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

    /**
     * Position plus the contact whose displayed number dibujarNodoContacto prints.
     */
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
