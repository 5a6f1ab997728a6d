package Herramientas;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.TipoMovilidadAnalitica;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Genera las imágenes de los gráficos de análisis dibujándolas con Java2D.
 */
public final class GeneradorGraficosAnalisis {

    private static final Color FONDO = new Color(250, 250, 250);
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

    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

    /** Dashboard espacial que compara arriba los rankings principales y resume la movilidad. */
    private static ImageIcon generarResumenEspacial(ResumenEspacialVisual datos, int anchoSolicitado, int altoSolicitado) {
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
            // Five equal cards across the width minus margins and gaps. Example: at 1480 px, (1480
            // - 36 - 48) / 5 = 279 px each.
            int anchoTarjeta = Math.max(145, (ancho - margen * 2 - gap * (tarjetas - 1)) / tarjetas);
            String[][] metricas = {
                {String.valueOf(datos.totalObservaciones), "OBSERVACIONES ESPACIALES"},
                {String.valueOf(datos.cantidadCeldasUbicaciones), "CELDAS / UBICACIONES"},
                {String.valueOf(datos.localidades.size()), "LOCALIDADES"},
                {String.valueOf(datos.provincias.size()), "PROVINCIAS"},
                {String.valueOf(datos.cantidadViajesRelevantes), "VIAJES RELEVANTES"}
            };
            // The loop bound must match the five rows of metricas.
            for (int i = 0; i < 5; i++) {
                int x = margen + i * (anchoTarjeta + gap);
                dibujarTarjeta(g, x, margen, anchoTarjeta, altoTarjeta,
                        metricas[i][0], metricas[i][1], AZUL_OSCURO);
            }

            int y = margen + altoTarjeta + 18;
            int disponible = alto - y - margen;
            // The upper row takes 48% of the height left under the cards, and at least 225 px.
            // Example at 760 px high: y = 104, disponible = 638, filaSuperior = 306, filaInferiorY
            // = 422, filaInferior = 320.
            int filaSuperior = Math.max(225, (int) Math.round(disponible * 0.48));
            int filaInferiorY = y + filaSuperior + 12;
            int filaInferior = Math.max(205, alto - filaInferiorY - margen);

            // Three equal top panels. Example: at 1480 px, (1480 - 36 - 24) / 3 = 473 px each.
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

            // The donut panel gets 38% of the inner width, at least 330 px, and the timeline gets
            // the rest. Example: at 1480 px, 544 and 888.
            int wIzq = Math.max(330, (int) Math.round((ancho - margen * 2 - gap) * 0.38));
            int wDer = ancho - margen * 2 - gap - wIzq;
            dibujarPanel(g, margen, filaInferiorY, wIzq, filaInferior);
            dibujarTitulo(g, "DISTRIBUCIÓN DE MOVILIDAD", margen + 14, filaInferiorY + 23);
            // Values, labels and colors are matched by index, so the three arrays must stay in the
            // same order.
            dibujarDona(g, margen + 10, filaInferiorY + 36, wIzq - 20, filaInferior - 48,
                    new long[]{datos.microcambios, datos.desplazamientosLocales, datos.desplazamientosRelevantes},
                    new String[]{"Microcambios", "Desplazamientos locales", "Desplazamientos relevantes"},
                    new Color[]{GRIS_AZUL, CELESTE, NARANJA});

            int xDer = margen + wIzq + gap;
            dibujarPanel(g, xDer, filaInferiorY, wDer, filaInferior);
            dibujarTitulo(g, "VIAJES DETECTADOS EN EL TIEMPO", xDer + 14, filaInferiorY + 23);
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString("Cada segmento violeta es un viaje. TODOS incluye el conjunto completo; las filas inferiores lo separan por entidad.", xDer + 14, filaInferiorY + 41);
            dibujarTimelineViajesEspacial(g, datos.viajes, xDer + 14, filaInferiorY + 54,
                    wDer - 28, filaInferior - 68);
        } finally {
            // Releases the graphics context even when drawing throws.
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    private static void dibujarRankingLong(Graphics2D g, Map<String, Long> valores, int x, int y, int w, int h, Color color) {
        if (valores == null || valores.isEmpty()) {
            dibujarSinDatos(g, x, y, w, h);
            return;
        }
        List<Map.Entry<String, Long>> datos = new ArrayList<>(valores.entrySet());
        // Sorts descending by value, with null counted as 0. List.sort is stable, so ties keep the
        // map's iteration order.
        datos.sort((a, b) -> Long.compare(
                b.getValue() == null ? 0L : b.getValue(),
                a.getValue() == null ? 0L : a.getValue()));
        int filas = Math.min(7, datos.size());
        // Starting at 1 avoids dividing by zero. When every value is 0, each bar is drawn with the
        // 1 px minimum.
        long max = 1;
        for (int i = 0; i < filas; i++) {
            max = Math.max(max, datos.get(i).getValue() == null ? 0L : datos.get(i).getValue());
        }
        // Rows are at least 22 px tall whatever h is, and at most 7 rows are drawn.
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
            // The last 45 px of the width are kept for the numeric value drawn after the track.
            // The track is never narrower than 48 px.
            int disponible = Math.max(48, w - etiquetaW - 45);
            // Example: a 200 px track, value 30 and max 120 give a 50 px bar.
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
     * Same drawing as dibujarRankingLong, but without sorting. It shows the first 7 entries in the
     * map's iteration order, and max is taken only from those.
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

    /**
     * Trips that are null or have no inicio are dropped first. A list left empty then shows the
     * same no-data panel as an empty input.
     */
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
        datos.sort(Comparator.comparing(v -> v.inicio));

        LocalDateTime primero = datos.get(0).inicio;
        LocalDateTime ultimo = primero;
        for (ViajeVisual v : datos) {
            LocalDateTime fin = v.fin == null ? v.inicio : v.fin;
            if (fin.isAfter(ultimo)) {
                ultimo = fin;
            }
        }
        // The span runs from the earliest inicio to the latest end, where a missing fin counts as
        // inicio. It is at least 1 second, so trips that all share one instant do not divide by
        // zero.
        long segundosTotales = Math.max(1, Duration.between(primero, ultimo).getSeconds());

        // LinkedHashMap together with the sort above lists entities by their earliest trip. Only
        // the first maxEntidadesVisibles entities get a row.
        Map<String, List<ViajeVisual>> porEntidad = new LinkedHashMap<>();
        for (ViajeVisual viaje : datos) {
            String entidad = textoLugar(viaje.entidad, "Entidad");
            porEntidad.computeIfAbsent(entidad, k -> new ArrayList<>()).add(viaje);
        }

        int altoEje = 28;
        int etiquetaW = Math.min(240, Math.max(180, w / 4));
        int gx = x + etiquetaW;
        int gw = Math.max(120, w - etiquetaW - 12);
        int altoDisponibleFilas = Math.max(60, h - altoEje - 8);

        // La fila TODOS comparte el mismo espacio que las entidades. Si hay muchas
        // entidades, se muestran las primeras y se anuncia el resto.
        int maxEntidadesVisibles = Math.max(1, Math.min(porEntidad.size(), Math.max(1, (altoDisponibleFilas / 19) - 1)));
        int filas = 1 + maxEntidadesVisibles;
        // Rows are at least 16 px tall.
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

        // The axis labels sit on the bottom baseline: start at the left, midpoint centred, end
        // right-aligned to the lane.
        int ejeY = y + h - 2;
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO_SECUNDARIO);
        DateTimeFormatter eje = DateTimeFormatter.ofPattern("dd/MM HH:mm");
        // The midpoint comes from segundosTotales, which is at least 1 second.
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

        if (porEntidad.size() > entidadesDibujadas) {
            String resto = "+" + (porEntidad.size() - entidadesDibujadas) + " entidad(es) sin desglose · TODOS igualmente contiene sus viajes";
            int rw = g.getFontMetrics().stringWidth(resto);
            // Right-aligned against the graph's start, but never left of x.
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
        // The lane is centred in the row, and never less than 8 px below its top.
        int centroY = yFila + Math.max(8, altoFila / 2);
        g.setFont(fuente);
        g.setColor(TEXTO);
        g.drawString(abreviar(etiqueta, 32), xEtiqueta, centroY + 3);

        // Lane height is a third of the row, between 6 and 9 px.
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
            // Offsets are clamped at zero, and fin is never before ini. A trip whose fin precedes
            // inicio collapses to a single point and is still drawn.
            long ini = Math.max(0, Duration.between(origenTemporal, viaje.inicio).getSeconds());
            long fin = Math.max(ini, Duration.between(origenTemporal, finViaje).getSeconds());
            // Example: with anchoGrafico 600, segundosTotales 3600 and ini 900, the segment starts
            // 150 px into the lane.
            int bx = xGrafico + (int) Math.round(anchoGrafico * ini / (double) segundosTotales);
            int ex = xGrafico + (int) Math.round(anchoGrafico * fin / (double) segundosTotales);
            // Every segment is at least 4 px wide, so trips that take no time or are very short
            // stay visible.
            int bw = Math.max(4, ex - bx);
            // A widened segment near the right end is cut back to finish at the lane edge, keeping
            // at least 1 px.
            if (bx + bw > xGrafico + anchoGrafico) {
                bw = Math.max(1, xGrafico + anchoGrafico - bx);
            }
            if (bw > 0) {
                g.fillRoundRect(bx, yCarril - 1, bw, altoCarril + 2, altoCarril, altoCarril);
            }
        }
    }

    /**
     * Accumulates the dashboard figures. The LinkedHashMaps keep the first-insertion order of each
     * place.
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
            // Negative counts are treated as 0, so no total can decrease.
            long valor = Math.max(0L, n);
            totalObservaciones += valor;
            String claveCelda = textoLugar(celda, "Sin celda / ubicación");
            // Checked before sumar inserts the key, so each distinct cell or location key is
            // counted once.
            if (!celdas.containsKey(claveCelda)) {
                cantidadCeldasUbicaciones++;
            }
            sumar(celdas, claveCelda, valor);
            // Blank or null localidad and provincia values are skipped. Their rankings can
            // therefore add up to less than totalObservaciones.
            if (localidad != null && !localidad.trim().isEmpty()) {
                sumar(localidades, localidad.trim(), valor);
            }
            if (provincia != null && !provincia.trim().isEmpty()) {
                sumar(provincias, provincia.trim(), valor);
            }
        }

        /** Suma observaciones al tipo de movilidad; los demás tipos cuentan como microcambios. */
        void agregarMovilidad(TipoMovilidadAnalitica tipo, long n) {
            long valor = Math.max(0L, n);
            // Any other type, including null, is added to microcambios.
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
            viajes.add(new ViajeVisual(inicio, fin, textoLugar(entidad, "Entidad"),
                    textoLugar(origen, "Origen no informado"),
                    textoLugar(destino, "Destino no informado"),
                    duracion == null ? "" : duracion.trim()));
            // Every call is counted, including trips with a null inicio that the timeline later
            // drops.
            cantidadViajesRelevantes++;
        }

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

    public static ImageIcon generarContactosGlobales(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        // Without a result or its summary, no image is produced and null is returned.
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
            // A missing relational section yields zero counts instead of failing.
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
            // Panels get 47% and 25% of the inner width, and the third gets the remainder.
            // Example: at 1450 px, 1402 inner gives 659, 351 and 392.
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

            long llamadas = 0;
            long sms = 0;
            // Null contacts are skipped, and negative counts are clamped to 0 before summing.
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

}
