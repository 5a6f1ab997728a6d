package Herramientas;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResumenGprsEntidadAnalitica;

import Servicios.CacheMetricasComunicacionTecnicaAnalisis;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Builds the analysis charts as ImageIcon instances using static methods only. Each public method
 * returns null when its input lacks the part it draws.
 */
public final class GeneradorGraficosAnalisis {

    private static final Color FONDO = new Color(250, 250, 250);
    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);
    private static final Color AZUL_OSCURO = new Color(10, 77, 125);
    private static final Color AZUL = new Color(35, 112, 184);
    private static final Color TURQUESA = new Color(48, 151, 143);
    private static final Color NARANJA = new Color(224, 126, 48);
    private static final Color GRIS_AZUL = new Color(126, 145, 160);
    private static final Color VIOLETA = new Color(121, 84, 160);
    private static final Color ROJO = new Color(190, 70, 70);

    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

    public static ImageIcon generarContactosGlobales(ResultadoAnalisisUnificado resultado, int anchoSolicitado, int altoSolicitado) {
        // The method returns null when there is no relational part. Callers must handle a missing
        // icon.
        if (resultado == null || resultado.getRelacional() == null) return null;
        int ancho = limitar(anchoSolicitado, 900, 1800, 1450);
        int alto = limitar(altoSolicitado, 310, 620, 390);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            int margen = 14, gap = 10, altoTarjeta = 60, tarjetas = 4;
            // At the default width of 1450 each card is (1450 - 28 - 30) / 4 = 348 px. The 150 px
            // floor only matters for narrow widths.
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
            contactos.sort(Comparator.comparingLong(ResultadoContactoUnificado::getRegistros).reversed());
            LinkedHashMap<String, Long> ranking = new LinkedHashMap<>();
            long general = 0L, otras = 0L;
            for (ResultadoContactoUnificado c : contactos) {
                if (c == null) continue;
                // A label that repeats overwrites the earlier entry and keeps its position without
                // growing the map. The later, smaller count wins, and more than ten contacts may
                // be visited.
                if (ranking.size() < 10) ranking.put(textoLugar(c.getContactoVisible(), c.getClaveContacto()), c.getRegistros());
                // These totals cover every contact, not just the ten in the ranking.
                general += c.getRegistrosLlamadasSmsGprs();
                otras += c.getRegistrosOtrasFuentes();
            }

            int y = margen + altoTarjeta + 12;
            int h = alto - y - margen;
            // The panels take 50% and 23% of the inner width, and the third takes the rest. At
            // 1450 px the inner width is 1402, giving 701, 322 and 379. The floors of 360 and 240
            // are taken from w3, which can shrink.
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
            // This has no minimum width. At 1500 px each of the four cards is 358 px.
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
            dibujarPanel(g, margen, y, wContenido, h); dibujarTitulo(g, "RANGOS DE DURACIÓN DE LLAMADAS", margen + 14, y + 24); dibujarRankingLongOrdenDeclarado(g, mapaRangosDuracion(m.getRangosDuracion()), margen + 14, y + 44, wContenido - 28, h - 76, AZUL);
            g.setColor(TEXTO_SECUNDARIO); g.setFont(new Font("Arial", Font.PLAIN, 9)); g.drawString("Sólo incluye llamadas cuya duración pudo determinarse.", margen + 14, y + h - 15);
        } finally { g.dispose(); }
        return new ImageIcon(imagen);
    }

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
            // With five cards at 1500 px, each card is (1500 - 32 - 48) / 5 = 284 px.
            int cardW = (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas;
            String[][] cards = {
                {String.valueOf(m.getRegistrosGeneral()), "GENERAL"},
                {String.valueOf(m.getRegistrosOtrasFuentes()), "OTRAS FUENTES"},
                {String.valueOf(m.getRegistrosConImei()), "REGISTROS CON IMEI"},
                {String.valueOf(m.getRegistrosConImsi()), "REGISTROS CON IMSI"},
                {String.valueOf(m.getRegistrosConIp()), "REGISTROS CON IP"}
            };
            for (int i = 0; i < tarjetas; i++) dibujarTarjeta(g, margen + i * (cardW + gap), margen, cardW, cardH, cards[i][0], cards[i][1], VIOLETA);
            // Two rows share the content height with one gap between them. At 790 px high the
            // content starts at y = 96, its height is 678, and each row is 333.
            int y = margen + cardH + 14, contenidoH = alto - y - margen, filaH = (contenidoH - gap) / 2;
            // The right column takes the remainder, so an odd inner width loses no pixel.
            int wIzq = (ancho - margen * 2 - gap) / 2, wDer = ancho - margen * 2 - gap - wIzq, xDer = margen + wIzq + gap;
            dibujarPanel(g, margen, y, wIzq, filaH); dibujarTitulo(g, "IMEI / IMSI MÁS OBSERVADOS", margen + 14, y + 24);
            // The subtracted 38 is the 14 px left padding, the 14 px right padding and 10 px
            // between the two columns. At wIzq = 728 each column is 345 px.
            int mitad = (wIzq - 38) / 2; g.setFont(FUENTE_CHICA); g.setColor(TEXTO_SECUNDARIO); g.drawString("IMEI", margen + 14, y + 43); g.drawString("IMSI", margen + 24 + mitad, y + 43);
            dibujarRankingLong(g, m.getImei(), margen + 14, y + 50, mitad, filaH - 62, ROJO); dibujarRankingLong(g, m.getImsi(), margen + 24 + mitad, y + 50, mitad, filaH - 62, VIOLETA);
            dibujarPanel(g, xDer, y, wDer, filaH); dibujarTitulo(g, "OTRAS FUENTES · TIPO DE ENTIDAD OBSERVADA", xDer + 14, y + 24); dibujarRankingLong(g, m.getEntidadesOtras(), xDer + 14, y + 44, wDer - 28, filaH - 58, TURQUESA);
            int y2 = y + filaH + gap;
            dibujarPanel(g, margen, y2, wIzq, filaH); dibujarTitulo(g, "PROCEDENCIA / TIPO DE FUENTE", margen + 14, y2 + 24); dibujarRankingLong(g, m.getProcedencias(), margen + 14, y2 + 44, wIzq - 28, filaH - 58, AZUL);
            dibujarPanel(g, xDer, y2, wDer, filaH); dibujarTitulo(g, "DURACIÓN Y TRÁFICO", xDer + 14, y2 + 24);
            // Same split as the IMEI/IMSI panel: two columns 10 px apart inside the padding.
            int mitadDer = (wDer - 38) / 2;
            dibujarRankingLongOrdenDeclarado(g, mapaRangosDuracion(m.getRangosDuracion()), xDer + 14, y2 + 44, mitadDer, filaH - 58, NARANJA);
            dibujarRankingLong(g, m.getTiposTraficoOtras(), xDer + 24 + mitadDer, y2 + 44, mitadDer, filaH - 58, GRIS_AZUL);
        } finally { g.dispose(); }
        return new ImageIcon(imagen);
    }

    private static LinkedHashMap<String, Long> mapaRangosDuracion(long[] valores) {
        // A null array becomes five zeros, and a shorter one is padded with zeros, so indices 0 to
        // 4 are always readable. For example, {3, 1} becomes {3, 1, 0, 0, 0}. Entries past the
        // fifth are ignored.
        long[] v = valores == null ? new long[5] : Arrays.copyOf(valores, Math.max(5, valores.length));
        LinkedHashMap<String, Long> salida = new LinkedHashMap<>();
        // Insertion order is the display order, because the ranking is drawn in declared order
        // rather than by value. Keep the buckets shortest to longest.
        salida.put("Hasta 30 s", v[0]); salida.put("31-60 s", v[1]); salida.put("1-2 min", v[2]); salida.put("2-5 min", v[3]); salida.put("Más de 5 min", v[4]);
        return salida;
    }

    /**
     * Negative input is shown as "0s". Above one hour the seconds are dropped. For example, 3725
     * gives "1h 02m", 125 gives "2m 05s" and 42 gives "42s".
     */
    private static String formatearDuracionLarga(long segundos) {
        long total = Math.max(0L, segundos);
        long horas = total / 3600; long minutos = (total % 3600) / 60; long seg = total % 60;
        if (horas > 0) return horas + "h " + String.format(Locale.ROOT, "%02dm", minutos);
        if (minutos > 0) return minutos + "m " + String.format(Locale.ROOT, "%02ds", seg);
        return seg + "s";
    }

    public static ImageIcon generarGprsGlobal(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null) return null;
        List<ResumenGprsEntidadAnalitica> datos = new ArrayList<>();
        // Null entries and entities without events are dropped before sorting, so the entity count
        // and the ranking reflect only active entities.
        for (ResumenGprsEntidadAnalitica r : resultado.getResumenesGprsEntidades()) if (r != null && r.getEventos() > 0) datos.add(r);
        datos.sort(Comparator.comparingInt(ResumenGprsEntidadAnalitica::getEventos).reversed());
        // The "EVENTOS GPRS" card uses the summary total, not the sum over entities, so the two
        // figures can differ.
        return generarGprsVisual(resultado.getResumen().getGprs(), convertirGprsHistorico(datos), anchoSolicitado, altoSolicitado);
    }

    public static ImageIcon generarGprsGlobal(ResultadoAnalisisUnificado resultado, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null || resultado.getSintesis() == null) return null;
        List<GprsVisual> datos = new ArrayList<>();
        for (ResultadoPerfilEntidadUnificado p : resultado.getSintesis().getPerfiles()) if (p != null && p.getGprs() > 0L) datos.add(new GprsVisual(p.getEntidadVisible(), p.getGprs(), p.getDiasActivos(), p.getCeldas(), p.getLocalidades()));
        datos.sort(Comparator.comparingLong((GprsVisual v) -> v.eventos).reversed());
        return generarGprsVisual(resultado.getResumen().getGprs(), datos, anchoSolicitado, altoSolicitado);
    }

    private static List<GprsVisual> convertirGprsHistorico(List<ResumenGprsEntidadAnalitica> datos) {
        List<GprsVisual> salida = new ArrayList<>();
        // There is no null check here, because the caller has already filtered out nulls.
        for (ResumenGprsEntidadAnalitica r : datos) salida.add(new GprsVisual(r.getEtiqueta(), r.getEventos(), r.getDiasActivos(), r.getCeldas(), r.getLocalidades()));
        return salida;
    }

    private static ImageIcon generarGprsVisual(long totalGprs, List<GprsVisual> datos, int anchoSolicitado, int altoSolicitado) {
        int ancho = limitar(anchoSolicitado, 900, 1800, 1450);
        int alto = limitar(altoSolicitado, 280, 560, 350);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO); g.fillRect(0, 0, ancho, alto);
            int margen = 14, gap = 10; long maxEventos = 0L, diasEntidad = 0L, celdasPerfil = 0L, localidadesPerfil = 0L;
            // With no entities, every aggregate stays 0. Cells and localities are summed per
            // profile, so one cell seen by two entities counts twice, as the footnote states.
            for (GprsVisual v : datos) { maxEventos = Math.max(maxEventos, v.eventos); diasEntidad += v.diasActivos; celdasPerfil += v.celdas; localidadesPerfil += v.localidades; }
            int tarjetas = 4, altoTarjeta = 60; int anchoTarjeta = Math.max(150, (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas);
            String[][] valores = { {String.valueOf(totalGprs), "EVENTOS GPRS"}, {String.valueOf(datos.size()), "ENTIDADES CON GPRS"}, {String.valueOf(diasEntidad), "DÍAS-ENTIDAD ACTIVOS"}, {String.valueOf(maxEventos), "MÁXIMO POR ENTIDAD"} };
            for (int i = 0; i < tarjetas; i++) dibujarTarjeta(g, margen + i * (anchoTarjeta + gap), margen, anchoTarjeta, altoTarjeta, valores[i][0], valores[i][1], TURQUESA);
            int y = margen + altoTarjeta + 12, h = alto - y - margen;
            // The ranking panel takes 68% of the width with a floor of 500, and the side panel
            // gets the remainder. At 1450 px this gives 960 and 452.
            int w1 = Math.max(500, (int) Math.round((ancho - margen * 2 - gap) * 0.68)), w2 = ancho - margen * 2 - gap - w1;
            int x1 = margen, x2 = x1 + w1 + gap;
            LinkedHashMap<String, Long> ranking = new LinkedHashMap<>();
            // The data arrives sorted by events, so this keeps the top ten. Repeated labels
            // overwrite earlier entries, as in the contacts ranking.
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
     * A null entity name becomes "" after trimming, and negative counts are raised to 0, so the
     * sums and the maximum never go below zero.
     */
    private static final class GprsVisual { final String entidad; final long eventos, diasActivos, celdas, localidades; GprsVisual(String entidad, long eventos, long diasActivos, long celdas, long localidades) { this.entidad = entidad == null ? "" : entidad.trim(); this.eventos = Math.max(0L, eventos); this.diasActivos = Math.max(0L, diasActivos); this.celdas = Math.max(0L, celdas); this.localidades = Math.max(0L, localidades); } }

    /**
     * Delega al generador temporal con la parte temporal del resultado.
     */
    public static ImageIcon generarTemporal(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        // A null result is passed on as a null temporal part instead of being dereferenced.
        return generarTemporal(resultado == null ? null : resultado.getTemporal(), anchoSolicitado, altoSolicitado);
    }

}
