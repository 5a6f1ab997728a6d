package Controladores;
import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.MetricasPerfilVisualAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoViajeUnificado;
import Servicios.CacheMetricasEspacialesAnalisis;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Helpers that map a pixel position inside the analysis panels to a navigation destination key,
// plus the small layout and ranking calculations those helpers need.
public class ControladorAnalisis {

    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * Splits the profile panel into two rows of three equal cards below a header and a title. It
     * returns a prefixed key carrying the index of the slice, hour, day or row clicked, or plain
     * "PERFIL" when nothing specific is hit.
     */
    private String destinoPerfilPorCoordenada(int xPx, int yPx, int ancho, int alto) {
        ResultadoPerfilEntidadUnificado perfil = perfilVisualSeleccionadoUnificado();
        if (perfil == null) {
            return "PERFIL";
        }

        int m = 18;
        int gap = 12;
        int cardH = 68;
        int tituloY = m + cardH + gap * 2;
        int y1 = tituloY + 34;
        int disponible = alto - y1 - m;
        // Each row is at least 245 px tall even when the panel is shorter, so the lower row can
        // extend past the panel's bottom edge.
        int filaH = Math.max(245, (disponible - gap) / 2);
        int y2 = y1 + filaH + gap;
        // Three equal columns after the two margins and two gaps. For ancho=1000 that is
        // (1000-36-24)/3 = 313 px each.
        int w = (ancho - m * 2 - gap * 2) / 3;
        int x1 = m;
        int x2 = x1 + w + gap;
        int x3 = x2 + w + gap;

        if (yPx >= y1 && yPx < y1 + filaH) {
            if (xPx >= x1 && xPx < x1 + w) {
                int i = indiceDonaPerfilDesdeCoordenada(xPx, yPx, x1 + 10, y1 + 36, w - 20, filaH - 48,
                        new long[]{perfil.getLlamadas(), perfil.getSms(), perfil.getGprs(), perfil.getOtros()});
                return i >= 0 ? "PERFIL_TIPO:" + i : "PERFIL";
            }
            if (xPx >= x2 && xPx < x2 + w) {
                int cx = x2 + 14;
                int cy = y1 + 36;
                int cw = w - 28;
                int ch = filaH - 50;
                int gx = cx + 38;
                int gy = cy + 8;
                int gw = Math.max(1, cw - 46);
                int gh = Math.max(1, ch - 36);
                // The hit area reaches 22 px below the plot so clicks just under the bars still
                // pick an hour.
                if (xPx >= gx && xPx <= gx + gw && yPx >= gy && yPx <= gy + gh + 22) {
                    // Splits the plot width into 24 equal hour slots. The right edge is inclusive,
                    // so xPx-gx == gw would give 24; the clamp keeps it at 23. With gw=240, each
                    // hour is 10 px.
                    int hora = Math.max(0, Math.min(23, (int) Math.floor(((xPx - gx) * 24.0) / Math.max(1.0, gw))));
                    return "PERFIL_HORA:" + hora;
                }
                return "PERFIL";
            }
            if (xPx >= x3 && xPx < x3 + w) {
                int cy = y1 + 38;
                int ch = filaH - 52;
                int fila = Math.max(18, (ch - 8) / 7);
                // Seven rows of at least 18 px; the key uses 1..7 rather than 0..6.
                int indice = (yPx - (cy + 5)) / Math.max(1, fila);
                return indice >= 0 && indice < 7 ? "PERFIL_DIA:" + (indice + 1) : "PERFIL";
            }
        }

        if (yPx >= y2 && yPx < y2 + filaH) {
            if (xPx >= x1 && xPx < x1 + w) {
                MetricasPerfilVisualAnalitico mv = metricasPerfilVisualSeleccionado(perfil);
                long sal = mv == null ? 0L : mv.getSalientes();
                long ent = mv == null ? 0L : mv.getEntrantes();
                long sin = mv == null ? 0L : mv.getDireccionNoDeterminada();
                int i = indiceDonaPerfilDesdeCoordenada(xPx, yPx, x1 + 10, y2 + 36, w - 20, filaH - 48,
                        new long[]{sal, ent, sin});
                return i >= 0 ? "PERFIL_DIRECCION:" + i : "PERFIL";
            }
            if (xPx >= x2 && xPx < x2 + w) {
                int filas = Math.min(7, relacionesPerfilOrdenadas(perfil).size());
                int indice = indiceRankingDesdeCoordenada(yPx, y2 + 40, filaH - 54, filas);
                return indice >= 0 ? "PERFIL_RELACION:" + indice : "PERFIL";
            }
            if (xPx >= x3 && xPx < x3 + w) {
                int yy = y2 + 46;
                // Each link is a 24 px band starting 4 px above its line, and the bands are spaced
                // 30 px apart.
                if (yPx >= yy - 4 && yPx < yy + 24) return "PERFIL_REPOSITORIO:GENERAL";
                yy += 30;
                if (yPx >= yy - 4 && yPx < yy + 24) return "PERFIL_REPOSITORIO:OTRAS_FUENTES";
                yy += 30;
                if (yPx >= yy - 4 && yPx < yy + 24) return "PERFIL_CAMBIOS_CELDA";
                yy += 30;
                MetricasPerfilVisualAnalitico mv = metricasPerfilVisualSeleccionado(perfil);
                int celdas = mv == null || mv.getTopCeldas() == null ? 0 : Math.min(5, mv.getTopCeldas().size());
                int rankingY = yy + 12;
                int pieTecnicoH = 42;
                // The cell ranking keeps at least 72 px and leaves a 42 px technical footer plus
                // 10 px spacing at the card bottom.
                int rankingH = Math.max(72, (y2 + filaH) - rankingY - pieTecnicoH - 10);
                if (celdas > 0 && yPx >= rankingY && yPx < rankingY + rankingH) {
                    // Rows are at least 17 px. For rankingH=100 and 5 cells, each row is 20 px.
                    int filaCelda = Math.max(17, rankingH / celdas);
                    int indice = (yPx - rankingY) / Math.max(1, filaCelda);
                    if (indice >= 0 && indice < celdas) return "PERFIL_CELDA:" + indice;
                }
                int separadorY = (y2 + filaH) - pieTecnicoH - 5;
                // Checked after the ranking, so a ranking row wins where the two overlap.
                if (yPx >= separadorY) return "PERFIL_TECNICA";
                return "PERFIL";
            }
        }
        return "PERFIL";
    }

    /**
     * Returns the index of the donut slice or legend entry under the point, or -1. Negative values
     * count as zero, and an empty array or a zero total gives -1.
     */
    private int indiceDonaPerfilDesdeCoordenada(int xPx, int yPx, int x, int y, int w, int h, long[] valores) {
        if (valores == null || valores.length == 0) return -1;
        long total = 0L;
        for (long v : valores) total += Math.max(0L, v);
        if (total <= 0L) return -1;

        // The diameter is clamped to 84..170. For w=300 and h=200 it is min(150, 188) = 150.
        int diametro = Math.max(84, Math.min(Math.min(w / 2, h - 12), 170));
        int dx = x + 8;
        int dy = y + Math.max(0, (h - diametro) / 2);
        double cx = dx + diametro / 2.0;
        double cy = dy + diametro / 2.0;
        double distancia = Math.hypot(xPx - cx, yPx - cy);

        // Zona anular de la dona: evita activar el clic en el centro vacío.
        if (distancia >= diametro * 0.28 && distancia <= diametro * 0.52) {
            // This angle is measured clockwise from twelve o'clock. A point straight above the
            // centre gives 0°, and one straight to its right gives 90°. Negative results are
            // shifted into 0..360.
            double angulo = Math.toDegrees(Math.atan2(xPx - cx, -(yPx - cy)));
            if (angulo < 0) angulo += 360;
            double acumulado = 0.0;
            for (int i = 0; i < valores.length; i++) {
                acumulado += (360.0 * Math.max(0L, valores[i])) / total;
                // Slices end at the running share of 360°. For {1,1,2} they end at 90, 180 and
                // 360. The small tolerance lets a point at 360° still match the last slice despite
                // rounding in the sum.
                if (angulo <= acumulado + 0.0001) return i;
            }
        }

        // Leyenda: cada entrada acepta clics a ±14 px de su línea.
        int lx = dx + diametro + 16;
        if (xPx >= lx && xPx <= x + w) {
            for (int i = 0; i < valores.length; i++) {
                int ly = y + 18 + i * 32;
                if (yPx >= ly - 14 && yPx <= ly + 14) return i;
            }
        }
        return -1;
    }

    private String destinoResumenPorCoordenada(int xPx, int yPx, int w, int h) {
        // Coordenadas relativas al tamaño del panel.
        double x = xPx / (double) w;
        double y = yPx / (double) h;

        // Franja superior.
        if (y < 0.13) {
            if (x < 0.30) return "RESUMEN";
            if (x < 0.68) return "RELACIONES";
            return "TIEMPO_PATRONES";
        }

        // Zona central: comunicaciones, patrón temporal y zonas.
        if (y < 0.58) {
            if (x < 0.30) return "COMUNICACIONES";
            if (x < 0.72) return "TIEMPO_PATRONES";
            return "ZONAS_RESUMEN";
        }

        // Franja inferior: comunicaciones, relaciones y patrón temporal.
        if (x < 0.30) return "COMUNICACIONES";
        if (x < 0.72) return "RELACIONES";
        return "TIEMPO_PATRONES";
    }

    private String destinoTemporalPorCoordenada(int xPx, int yPx, int w, int h) {
        int margen = 16;
        int gap = 12;
        int altoCabecera = 68;
        // Returns null for any point inside the outer margin, not a fallback key.
        if (yPx < margen || yPx >= h - margen || xPx < margen || xPx >= w - margen) return null;

        if (yPx < margen + altoCabecera) return "TIEMPO_PATRONES";

        int y = margen + altoCabecera + 12;
        int altoDisponible = h - y - margen;
        // The upper row takes 54% of the space left after the gap, with a 250 px minimum.
        int filaSuperior = Math.max(250, (int) Math.round((altoDisponible - gap) * 0.54));
        int y2 = y + filaSuperior + gap;
        int anchoUtil = w - margen * 2;
        int col = (anchoUtil - gap * 2) / 3;
        int x2 = margen + col + gap;
        int x3 = x2 + col + gap;

        if (yPx >= y && yPx < y + filaSuperior) {
            if (xPx < x2) return "TIEMPO_LINEA";
            if (xPx < x3) return "TIEMPO_LINEA";
            return "TIEMPO_PATRONES";
        }
        if (yPx >= y2) return "TIEMPO_PATRONES";
        return "TIEMPO_PATRONES";
    }


    private String destinoContactosPorCoordenada(int xPx, int yPx, int w, int h) {
        int margen = 14;
        int gap = 10;
        int altoTarjeta = 60;
        int tarjetas = 4;
        // Four cards at least 150 px wide. Integer division by card width plus gap gives the card
        // index; card 0 and any index past 3 fall back to "RELACIONES".
        int anchoTarjeta = Math.max(150, (w - margen * 2 - gap * (tarjetas - 1)) / tarjetas);

        if (yPx >= margen && yPx <= margen + altoTarjeta) {
            int indice = (xPx - margen) / Math.max(1, anchoTarjeta + gap);
            if (indice == 1) return "REL_COMUNES";
            if (indice == 2) return "REL_EXCLUSIVOS";
            if (indice == 3) return "REL_DIRECTAS";
            return "RELACIONES";
        }

        int y = margen + altoTarjeta + 12;
        int contenidoH = h - y - margen;
        // The first column takes 50% of the width and the second 23%, with 360 px and 240 px
        // minimums. The third column starts after both.
        int w1 = Math.max(360, (int) Math.round((w - margen * 2 - gap * 2) * 0.50));
        int w2 = Math.max(240, (int) Math.round((w - margen * 2 - gap * 2) * 0.23));
        int x1 = margen;
        int x2 = x1 + w1 + gap;
        int x3 = x2 + w2 + gap;

        // La zona clicable del ranking abarca toda la altura del panel.
        if (xPx >= x1 && xPx < x1 + w1 && yPx >= y) {
            int filas = Math.min(10, cantidadContactosRankingActual());
            int indice = indiceRankingDesdeCoordenada(yPx, y + 38, contenidoH - 50, filas);
            return indice >= 0 ? "CONTACTO_RANKING:" + indice : "RELACIONES";
        }

        if (xPx >= x2 && xPx < x3 && yPx >= y) {
            // Mitad izquierda = contactos comunes, derecha = exclusivos.
            int medio = x2 + w2 / 2;
            return xPx < medio ? "REL_COMUNES" : "REL_EXCLUSIVOS";
        }

        if (xPx >= x3 && yPx >= y) {
            return "RELACIONES";
        }

        return "RELACIONES";
    }

    private String destinoEspacioPorCoordenada(int xPx, int yPx, int w, int h) {
        int margen = 18;
        int gap = 12;
        int altoTarjeta = 68;
        int tarjetas = 5;
        // Five cards at least 145 px wide; cards 0 and 1 lead to the same key.
        int anchoTarjeta = Math.max(145, (w - margen * 2 - gap * (tarjetas - 1)) / tarjetas);

        if (yPx >= margen && yPx <= margen + altoTarjeta && xPx >= margen) {
            int indice = (xPx - margen) / Math.max(1, anchoTarjeta + gap);
            switch (indice) {
                case 0: return "REF_ESPACIAL";
                case 1: return "REF_ESPACIAL";
                case 2: return "REF_LOCALIDADES_TODAS";
                case 3: return "REF_PROVINCIAS_TODAS";
                case 4: return "REF_VIAJES_TODOS";
                default: return "ZONAS_RESUMEN";
            }
        }

        int y = margen + altoTarjeta + gap + 6;
        int disponible = h - y - margen;
        // The upper row takes 48% of the remaining height with a 225 px minimum. The lower row
        // gets the rest, never less than 205 px.
        int filaSuperior = Math.max(225, (int) Math.round(disponible * 0.48));
        int filaInferiorY = y + filaSuperior + gap;
        int filaInferior = Math.max(205, h - filaInferiorY - margen);
        int wTercio = (w - margen * 2 - gap * 2) / 3;
        int x1 = margen;
        int x2 = x1 + wTercio + gap;
        int x3 = x2 + wTercio + gap;

        // Fila superior: rankings de celdas, localidades y provincias.
        if (yPx >= y && yPx < y + filaSuperior) {
            if (xPx >= x1 && xPx < x1 + wTercio) {
                int filas = Math.min(7, cantidadCeldasRankingActual());
                int indice = indiceRankingDesdeCoordenada(yPx, y + 42, filaSuperior - 56, filas);
                return indice >= 0 ? "REF_CELDA:" + indice : "ZONAS_MAPA";
            }
            if (xPx >= x2 && xPx < x2 + wTercio) {
                int filas = Math.min(7, cantidadRankingEspacialActual("LOCALIDAD"));
                int indice = indiceRankingDesdeCoordenada(yPx, y + 42, filaSuperior - 56, filas);
                return indice >= 0 ? "REF_LOCALIDAD:" + indice : "ZONAS_MAPA";
            }
            if (xPx >= x3 && xPx < x3 + wTercio) {
                int filas = Math.min(7, cantidadRankingEspacialActual("PROVINCIA"));
                int indice = indiceRankingDesdeCoordenada(yPx, y + 42, filaSuperior - 56, filas);
                return indice >= 0 ? "REF_PROVINCIA:" + indice : "ZONAS_MAPA";
            }
        }

        if (yPx >= filaInferiorY && yPx < filaInferiorY + filaInferior) {
            // The mobility donut takes 38% of the width, at least 330 px; the trip timeline takes
            // everything to its right.
            int wIzq = Math.max(330, (int) Math.round((w - margen * 2 - gap) * 0.38));
            if (xPx < margen + wIzq) {
                int categoria = categoriaMovilidadDesdeCoordenada(xPx, yPx, margen + 10, filaInferiorY + 36, wIzq - 20, filaInferior - 48);
                return categoria >= 0 ? "REF_MOVILIDAD:" + categoria : "ZONAS_TRANSICIONES";
            }
            int xDer = margen + wIzq + gap;
            String viaje = destinoViajeDesdeCoordenada(xPx, yPx, xDer + 14, filaInferiorY + 54, w - xDer - margen - 28, filaInferior - 68);
            // A null result means there are no trips, so the click falls back to the full trip
            // list.
            return viaje == null ? "REF_VIAJES_TODOS" : viaje;
        }

        return "ZONAS_RESUMEN";
    }


    /**
     * Same donut geometry as the profile donuts. valoresMovilidadActual always returns exactly
     * three values, so the sum and the legend loop use three fixed entries.
     */
    private int categoriaMovilidadDesdeCoordenada(int xPx, int yPx, int x, int y, int w, int h) {
        long[] valores = valoresMovilidadActual();
        long total = valores[0] + valores[1] + valores[2];
        if (total <= 0L) return -1;
        int diametro = Math.max(84, Math.min(Math.min(w / 2, h - 12), 170));
        int dx = x + 8;
        int dy = y + Math.max(0, (h - diametro) / 2);
        double cx = dx + diametro / 2.0;
        double cy = dy + diametro / 2.0;
        double distancia = Math.hypot(xPx - cx, yPx - cy);
        if (distancia >= diametro * 0.28 && distancia <= diametro * 0.52) {
            double angulo = Math.toDegrees(Math.atan2(xPx - cx, -(yPx - cy)));
            if (angulo < 0) angulo += 360;
            double acumulado = 0.0;
            for (int i = 0; i < valores.length; i++) {
                acumulado += (360.0 * Math.max(0L, valores[i])) / total;
                if (angulo <= acumulado + 0.0001) return i;
            }
        }
        int lx = dx + diametro + 16;
        if (xPx >= lx && xPx <= x + w) {
            for (int i = 0; i < 3; i++) {
                int ly = y + 18 + i * 32;
                if (yPx >= ly - 14 && yPx <= ly + 14) return i;
            }
        }
        return -1;
    }

    /**
     * Returns zeros when there is no result, no spatial mobility data, or no metrics from the
     * cache. The donut then sees a zero total and reports -1.
     */
    private long[] valoresMovilidadActual() {
        if (ultimoResultadoUnificado == null || ultimoResultadoUnificado.getEspacialMovilidad() == null) return new long[]{0, 0, 0};
        MetricasEspacialesVisualesUnificadas m = CacheMetricasEspacialesAnalisis.obtenerODerivar(ultimoResultadoUnificado.getEspacialMovilidad());
        if (m == null) return new long[]{0, 0, 0};
        return new long[]{
                m.getMicrocambiosMovilidad(),
                m.getDesplazamientosLocalesMovilidad(),
                m.getDesplazamientosRelevantesMovilidad()
        };
    }

    /**
     * Row 0 holds every trip. Each following row holds one entity's trips, in first-seen order.
     * The time axis starts at the first list entry's start and ends at the latest end of any trip.
     */
    private String destinoViajeDesdeCoordenada(int xPx, int yPx, int x, int y, int w, int h) {
        List<ResultadoViajeUnificado> datos = viajesOrdenadosActual();
        if (datos.isEmpty()) return null;
        LocalDateTime primero = datos.get(0).getInicio();
        if (primero == null) return "REF_VIAJES_TODOS";
        LocalDateTime ultimo = primero;
        LinkedHashMap<String, List<ResultadoViajeUnificado>> porEntidad = new LinkedHashMap<>();
        for (ResultadoViajeUnificado v : datos) {
            if (v == null || v.getInicio() == null) continue;
            LocalDateTime fin = v.getFin() == null ? v.getInicio() : v.getFin();
            if (fin.isAfter(ultimo)) ultimo = fin;
            // Null or blank entities are grouped under one shared "Entidad" row.
            String entidad = v.getEntidad() == null || v.getEntidad().trim().isEmpty() ? "Entidad" : v.getEntidad().trim();
            porEntidad.computeIfAbsent(entidad, k -> new ArrayList<>()).add(v);
        }
        // At least one second, so trips that all start and end at the same instant don't divide by
        // zero.
        long segundosTotales = Math.max(1L, Duration.between(primero, ultimo).getSeconds());
        int altoEje = 28;
        int etiquetaW = Math.min(240, Math.max(180, w / 4));
        int gx = x + etiquetaW;
        int gw = Math.max(120, w - etiquetaW - 12);
        int altoDisponibleFilas = Math.max(60, h - altoEje - 8);
        // Entity rows fit about 19 px each, minus one row for the overview, and at least one is
        // shown. For h=200 the space is 164 px: 164/19-1 = 7 entity rows, 8 rows in all, and each
        // row is 20 px.
        int maxEntidadesVisibles = Math.max(1, Math.min(porEntidad.size(), Math.max(1, altoDisponibleFilas / 19 - 1)));
        int filas = 1 + maxEntidadesVisibles;
        int filaH = Math.max(16, altoDisponibleFilas / Math.max(1, filas));
        if (yPx < y || yPx >= y + filaH * filas) return "REF_VIAJES_TODOS";
        int fila = Math.max(0, Math.min(filas - 1, (yPx - y) / filaH));
        List<ResultadoViajeUnificado> filaViajes;
        if (fila == 0) {
            filaViajes = datos;
        } else {
            List<Map.Entry<String, List<ResultadoViajeUnificado>>> entradas = new ArrayList<>(porEntidad.entrySet());
            int idxEntidad = fila - 1;
            if (idxEntidad >= entradas.size()) return "REF_VIAJES_TODOS";
            filaViajes = entradas.get(idxEntidad).getValue();
            // A click on an entity row's label area selects that entity without testing any bars.
            if (xPx < gx) return "REF_VIAJES_ENTIDAD:" + idxEntidad;
        }
        if (xPx < gx || xPx > gx + gw) return fila == 0 ? "REF_VIAJES_TODOS" : "REF_VIAJES_ENTIDAD:" + (fila - 1);
        for (ResultadoViajeUnificado viaje : filaViajes) {
            if (viaje == null || viaje.getInicio() == null) continue;
            LocalDateTime fin = viaje.getFin() == null ? viaje.getInicio() : viaje.getFin();
            // Trips starting before the axis start are pinned to the left edge, and an end is
            // never placed before its start.
            long ini = Math.max(0L, Duration.between(primero, viaje.getInicio()).getSeconds());
            long finS = Math.max(ini, Duration.between(primero, fin).getSeconds());
            int bx = gx + (int) Math.round(gw * ini / (double) segundosTotales);
            int ex = gx + (int) Math.round(gw * finS / (double) segundosTotales);
            // Bars are at least 4 px wide and accept clicks 2 px beyond each side.
            int bw = Math.max(4, ex - bx);
            if (xPx >= bx - 2 && xPx <= bx + bw + 2) {
                // The key carries the trip's index in the full list. indexOf reports the first
                // matching entry.
                int global = datos.indexOf(viaje);
                if (global >= 0) return "REF_VIAJE:" + global;
            }
        }
        return fila == 0 ? "REF_VIAJES_TODOS" : "REF_VIAJES_ENTIDAD:" + (fila - 1);
    }

    private String destinoTecnicaPorCoordenada(int xPx, int yPx, int w, int h) {
        if (ultimoResultadoUnificado == null) return "COMUNICACIONES";
        int margen = 16;
        int gap = 12;
        int cardH = 66;
        int tarjetas = 5;
        // Five cards; cards 0 and 1 fall back to "COMUNICACIONES".
        int cardW = (w - margen * 2 - gap * (tarjetas - 1)) / tarjetas;
        if (yPx >= margen && yPx <= margen + cardH) {
            int indice = (xPx - margen) / Math.max(1, cardW + gap);
            if (indice == 2) return "REF_IMEI_TODOS";
            if (indice == 3) return "REF_IMSI_TODOS";
            if (indice == 4) return "REF_IP_TODOS";
            return "COMUNICACIONES";
        }
        int y = margen + cardH + 14;
        int contenidoH = h - y - margen;
        int filaH = (contenidoH - gap) / 2;
        int wIzq = (w - margen * 2 - gap) / 2;
        int wDer = w - margen * 2 - gap - wIzq;
        int xDer = margen + wIzq + gap;

        // Fila superior izquierda: rankings IMEI/IMSI; fila inferior derecha: duración/tráfico.
        if (yPx >= y && yPx < y + filaH) {
            if (xPx >= margen && xPx < margen + wIzq) {
                // Each card is split into two halves after 19 px of padding on each side, hence
                // (wIzq - 38) / 2.
                int mitad = (wIzq - 38) / 2;
                boolean ladoImei = xPx < margen + 19 + mitad;
                int filas = cantidadRankingTecnicaActual(ladoImei ? "IMEI" : "IMSI");
                int indice = indiceRankingDesdeCoordenada(yPx, y + 50, filaH - 62, filas);
                if (indice < 0) return "RED_TECNICA";
                return ladoImei ? "REF_IMEI:" + indice : "REF_IMSI:" + indice;
            }
        } else if (yPx >= y + filaH + gap && xPx >= xDer) {
            int mitadDer = (wDer - 38) / 2;
            boolean ladoDuracion = xPx < xDer + 19 + mitadDer;
            // The duration ranking always has five rows; the traffic ranking's row count comes
            // from the current data.
            int filas = ladoDuracion ? 5 : cantidadRankingTecnicaActual("TRAFICO");
            int indice = indiceRankingDesdeCoordenada(yPx, y + filaH + gap + 44, filaH - 58, filas);
            if (indice < 0) return "COMUNICACIONES";
            return ladoDuracion ? "REF_DURACION:" + indice : "REF_TRAFICO:" + indice;
        }
        return "COMUNICACIONES";
    }

    private String destinoGprsPorCoordenada(int xPx, int yPx, int w, int h) {
        int margen = 14;
        int gap = 10;
        int altoTarjeta = 60;
        int y = margen + altoTarjeta + 12;
        if (yPx < y) return "PERFIL";
        int contenidoH = h - y - margen;
        // The ranking column takes 68% of the width, with a 500 px minimum.
        int w1 = Math.max(500, (int) Math.round((w - margen * 2 - gap) * 0.68));
        if (xPx >= margen && xPx < margen + w1) {
            int filas = Math.min(10, cantidadPerfilesGprsRankingActual());
            int indice = indiceRankingDesdeCoordenada(yPx, y + 38, contenidoH - 50, filas);
            return indice >= 0 ? "PERFIL_GPRS:" + indice : "PERFIL";
        }
        return "PERFIL";
    }


    /**
     * Maps a y position to a ranking row, or -1 when there are no rows, the height is not
     * positive, or the point is above the start. Rows are at least 22 px, so many rows can extend
     * past the given height. For alto=200 and 7 rows, each is 28 px, and an offset of 60 px gives
     * row 2.
     */
    private int indiceRankingDesdeCoordenada(int yPx, int yInicio, int alto, int filas) {
        if (filas <= 0 || alto <= 0 || yPx < yInicio) return -1;
        int filaH = Math.max(22, alto / Math.max(1, filas));
        int indice = (yPx - yInicio) / filaH;
        return indice >= 0 && indice < filas ? indice : -1;
    }

}
