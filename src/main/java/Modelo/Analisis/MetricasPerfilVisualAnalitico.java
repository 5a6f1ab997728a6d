/*
 * Holds an activity profile for display. It has an hourly histogram of 24 slots and a weekday
 * histogram of 7, counts of outgoing, incoming and undetermined-direction records, a count of cell
 * changes, up to eight busiest cells and weighted heat-map points. Setters normalise data as they
 * take it: negatives are clamped to zero, histogram lengths are fixed, and points and cells are
 * filtered. Getters return copies, so internal state changes only through setters. Heat-map totals
 * are summed over the stored points on every call.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MetricasPerfilVisualAnalitico {
    /**
     * Kept at exactly 24 slots because the setter always goes through copiarHistograma with size
     * 24.
     */
    private int[] actividadPorHora = new int[24];
    /**
     * Kept at exactly 7 slots; the code does not fix which weekday index 0 stands for.
     */
    private int[] actividadPorDiaSemana = new int[7];
    private long salientes;
    private long entrantes;
    private long direccionNoDeterminada;
    private long cambiosCelda;
    private final LinkedHashMap<String, Long> topCeldas = new LinkedHashMap<>();
    private final List<PuntoCalorPerfil> puntosMapaCalor = new ArrayList<>();

    public int[] getActividadPorHora() { return Arrays.copyOf(actividadPorHora, actividadPorHora.length); }
    public void setActividadPorHora(int[] valores) { this.actividadPorHora = copiarHistograma(valores, 24); }

    public int[] getActividadPorDiaSemana() { return Arrays.copyOf(actividadPorDiaSemana, actividadPorDiaSemana.length); }
    public void setActividadPorDiaSemana(int[] valores) { this.actividadPorDiaSemana = copiarHistograma(valores, 7); }

    public long getSalientes() { return salientes; }
    public void setSalientes(long salientes) { this.salientes = Math.max(0L, salientes); }

    public long getEntrantes() { return entrantes; }
    public void setEntrantes(long entrantes) { this.entrantes = Math.max(0L, entrantes); }

    public long getDireccionNoDeterminada() { return direccionNoDeterminada; }
    public void setDireccionNoDeterminada(long valor) { this.direccionNoDeterminada = Math.max(0L, valor); }

    public long getCambiosCelda() { return cambiosCelda; }
    public void setCambiosCelda(long cambiosCelda) { this.cambiosCelda = Math.max(0L, cambiosCelda); }

    /**
     * Drops null entries and blank keys, then sorts by value descending with null counted as 0. It
     * keeps the first eight and stores them in that order with trimmed keys and negative values
     * raised to 0. With ten cells, only the eight largest remain, and getTopCeldas iterates them
     * largest first. Two keys that trim to the same text share one entry.
     */
    public void setTopCeldas(Map<String, ? extends Number> datos) {
        topCeldas.clear();
        if (datos == null || datos.isEmpty()) return;
        datos.entrySet()
                .stream()
                .filter(e -> e != null && e.getKey() != null && !e.getKey().trim().isEmpty())
                .sorted((a, b) -> Long.compare(
                        b.getValue() == null ? 0L : b.getValue().longValue(),
                        a.getValue() == null ? 0L : a.getValue().longValue()))
                .limit(8)
                .forEach(e -> topCeldas.put(e.getKey().trim(), Math.max(0L, e.getValue() == null ? 0L : e.getValue().longValue())));
    }

    public Map<String, Long> getTopCeldas() { return Collections.unmodifiableMap(new LinkedHashMap<>(topCeldas)); }

    public void setPuntosMapaCalor(List<PuntoCalorPerfil> puntos) {
        puntosMapaCalor.clear();
        if (puntos == null) return;
        for (PuntoCalorPerfil punto : puntos) {
            // Points with weight 0 are dropped, and the constructor already turns negative weights
            // into 0, so only positive weights remain.
            if (punto != null && punto.getPeso() > 0L) {
                puntosMapaCalor.add(punto);
            }
        }
    }

    public List<PuntoCalorPerfil> getPuntosMapaCalor() {
        return Collections.unmodifiableList(new ArrayList<>(puntosMapaCalor));
    }

    /**
     * Sums the weights of the stored points, giving 0 when there are none; weights 3 and 5 give 8.
     */
    public long getObservacionesMapaCalor() {
        long total = 0L;
        for (PuntoCalorPerfil punto : puntosMapaCalor) {
            total += punto.getPeso();
        }
        return total;
    }

    /**
     * Sums the general part of each point. Nothing links these parts to peso, so this total and
     * the other-source total need not add up to getObservacionesMapaCalor.
     */
    public long getObservacionesGeneralMapaCalor() {
        long total = 0L;
        for (PuntoCalorPerfil punto : puntosMapaCalor) {
            total += punto.getGeneral();
        }
        return total;
    }

    public long getObservacionesOtrasMapaCalor() {
        long total = 0L;
        for (PuntoCalorPerfil punto : puntosMapaCalor) {
            total += punto.getOtrasFuentes();
        }
        return total;
    }

    /**
     * Returns an array of exactly tamano slots. Shorter input is padded with zeros, longer input
     * is cut, negatives become 0, and null gives all zeros. For example, tamano 7 with {4, -1}
     * gives {4,0,0,0,0,0,0}.
     */
    private static int[] copiarHistograma(int[] origen, int tamano) {
        int[] salida = new int[tamano];
        if (origen != null) {
            System.arraycopy(origen, 0, salida, 0, Math.min(origen.length, tamano));
            for (int i = 0; i < salida.length; i++) {
                salida[i] = Math.max(0, salida[i]);
            }
        }
        return salida;
    }

    /**
     * Immutable heat-map point whose coordinates are validated and whose three counts are clamped
     * to zero or more in the constructor.
     */
    public static final class PuntoCalorPerfil {
        private final double latitud;
        private final double longitud;
        private final long peso;
        private final long general;
        private final long otrasFuentes;

        public PuntoCalorPerfil(double latitud, double longitud, long peso, long general, long otrasFuentes) {
            // NaN, infinities and values outside -90..90 for latitude or -180..180 for longitude
            // throw IllegalArgumentException, so no stored point has out-of-range coordinates.
            if (!Double.isFinite(latitud) || latitud < -90D || latitud > 90D) {
                throw new IllegalArgumentException("Latitud inválida.");
            }
            if (!Double.isFinite(longitud) || longitud < -180D || longitud > 180D) {
                throw new IllegalArgumentException("Longitud inválida.");
            }
            this.latitud = latitud;
            this.longitud = longitud;
            this.peso = Math.max(0L, peso);
            this.general = Math.max(0L, general);
            this.otrasFuentes = Math.max(0L, otrasFuentes);
        }

        public double getLatitud() { return latitud; }
        public double getLongitud() { return longitud; }
        public long getPeso() { return peso; }
        public long getGeneral() { return general; }
        public long getOtrasFuentes() { return otrasFuentes; }
    }
}
