/*
 * Keeps per-entity visual counters as copied profiles: each Perfil turns its input into fixed-size
 * arrays (24 hours, 7 weekdays, a 7×24 day-hour grid) and insertion-ordered maps keyed by date or
 * by location text. The outer class holds a read-only list of those profiles. The private static
 * copy helpers do all the normalising at construction. Getters hand out fresh arrays or read-only
 * map views, so a caller cannot change a stored profile through what it receives.
 */
package Servicios;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contadores visuales compactos por entidad: por hora, por día de la semana,
 * mapa de calor día-hora, por fecha y por ubicación.
 *
 * No guarda referencias a registros, solo contadores.
 */
public final class MetricasVisualesDirigidas360 {

    /**
     * One entity's counters. Every array has a fixed shape whatever the input, so readers can
     * index hours 0–23 and weekdays 0–6 without length checks. Map counts are never negative and
     * map keys are never null.
     */
    public static final class Perfil {
        private final String entidad;
        private final long[] porHora;
        private final long[] porDiaSemana;
        private final long[][] mapaCalorDiaHora;
        private final LinkedHashMap<LocalDate, Long> porFecha;
        private final LinkedHashMap<String, Long> porCelda;
        private final LinkedHashMap<String, Long> porLocalidad;
        private final LinkedHashMap<String, Long> porProvincia;
        private final LinkedHashMap<String, Long> porDireccion;

        /**
         * Builds a profile that has only time-based counters: the four location maps are passed as
         * empty maps, so their getters return empty views rather than null.
         */
        public Perfil(
                String entidad,
                long[] porHora,
                long[] porDiaSemana,
                long[][] mapaCalorDiaHora,
                Map<LocalDate, Long> porFecha) {
            this(entidad, porHora, porDiaSemana, mapaCalorDiaHora, porFecha,
                    Collections.<String, Long>emptyMap(), Collections.<String, Long>emptyMap(),
                    Collections.<String, Long>emptyMap(), Collections.<String, Long>emptyMap());
        }

        public Perfil(
                String entidad,
                long[] porHora,
                long[] porDiaSemana,
                long[][] mapaCalorDiaHora,
                Map<LocalDate, Long> porFecha,
                Map<String, Long> porCelda,
                Map<String, Long> porLocalidad,
                Map<String, Long> porProvincia,
                Map<String, Long> porDireccion) {
            // A null entity becomes the empty string, and surrounding spaces are removed, so
            // getEntidad never returns null.
            this.entidad = entidad == null ? "" : entidad.trim();
            // Input is padded or cut to exactly 24 slots. For example, a 10-element array keeps
            // indices 0–9 and leaves 10–23 at zero, while a 30-element array loses indices 24–29.
            // A null array gives 24 zeros.
            this.porHora = copiar(porHora, 24);
            this.porDiaSemana = copiar(porDiaSemana, 7);
            this.mapaCalorDiaHora = copiarMatriz(mapaCalorDiaHora, 7, 24);
            // Each map is rebuilt as a LinkedHashMap, so iteration follows the caller's order.
            // Null keys are dropped, and null or negative counts are stored as 0.
            this.porFecha = copiarMapaFecha(porFecha);
            this.porCelda = copiarMapaTexto(porCelda);
            this.porLocalidad = copiarMapaTexto(porLocalidad);
            this.porProvincia = copiarMapaTexto(porProvincia);
            this.porDireccion = copiarMapaTexto(porDireccion);
        }

        public String getEntidad() { return entidad; }
        /**
         * Returns a clone, so writing to the returned array does not touch the profile.
         */
        public long[] getPorHora() { return porHora.clone(); }
        public long[] getPorDiaSemana() { return porDiaSemana.clone(); }
        /**
         * Returns a new 7×24 copy row by row, because cloning the outer array alone would share
         * the inner rows.
         */
        public long[][] getMapaCalorDiaHora() { return copiarMatriz(mapaCalorDiaHora, 7, 24); }
        public Map<LocalDate, Long> getPorFecha() { return Collections.unmodifiableMap(porFecha); }
        public Map<String, Long> getPorCelda() { return Collections.unmodifiableMap(porCelda); }
        public Map<String, Long> getPorLocalidad() { return Collections.unmodifiableMap(porLocalidad); }
        public Map<String, Long> getPorProvincia() { return Collections.unmodifiableMap(porProvincia); }
        public Map<String, Long> getPorDireccion() { return Collections.unmodifiableMap(porDireccion); }
    }

    private final List<Perfil> perfiles;

    /**
     * Copies the list, skipping null elements, and wraps the copy read-only. Later changes to the
     * caller's list are not seen, and a null list gives an empty one.
     */
    public MetricasVisualesDirigidas360(List<Perfil> perfiles) {
        List<Perfil> copia = new ArrayList<Perfil>();
        if (perfiles != null) {
            for (Perfil p : perfiles) {
                if (p != null) {
                    copia.add(p);
                }
            }
        }
        this.perfiles = Collections.unmodifiableList(copia);
    }

    public List<Perfil> getPerfiles() { return perfiles; }

    /**
     * Returns null instead of throwing for any index outside 0..size-1, including negatives.
     */
    public Perfil getPerfil(int indice) {
        return indice >= 0 && indice < perfiles.size() ? perfiles.get(indice) : null;
    }

    /**
     * Always allocates the target length first, then copies only the overlap. A short source
     * leaves trailing zeros and a long source is truncated. A negative length is clamped to an
     * empty array.
     */
    private static long[] copiar(long[] origen, int longitud) {
        long[] salida = new long[Math.max(0, longitud)];
        if (origen != null) {
            System.arraycopy(origen, 0, salida, 0, Math.min(origen.length, salida.length));
        }
        return salida;
    }

    /**
     * Same rule as copiar, per row. Missing source rows, extra source rows and null rows leave
     * zero rows in the fixed-size result.
     */
    private static long[][] copiarMatriz(long[][] origen, int filas, int columnas) {
        long[][] salida = new long[Math.max(0, filas)][Math.max(0, columnas)];
        if (origen == null) return salida;
        for (int f = 0; f < Math.min(origen.length, salida.length); f++) {
            if (origen[f] != null) {
                System.arraycopy(origen[f], 0, salida[f], 0, Math.min(origen[f].length, salida[f].length));
            }
        }
        return salida;
    }

    private static LinkedHashMap<LocalDate, Long> copiarMapaFecha(Map<LocalDate, Long> origen) {
        LinkedHashMap<LocalDate, Long> salida = new LinkedHashMap<LocalDate, Long>();
        if (origen == null) return salida;
        for (Map.Entry<LocalDate, Long> e : origen.entrySet()) {
            if (e.getKey() == null) continue;
            salida.put(e.getKey(), Math.max(0L, e.getValue() == null ? 0L : e.getValue().longValue()));
        }
        return salida;
    }

    private static LinkedHashMap<String, Long> copiarMapaTexto(Map<String, Long> origen) {
        LinkedHashMap<String, Long> salida = new LinkedHashMap<String, Long>();
        if (origen == null) return salida;
        for (Map.Entry<String, Long> e : origen.entrySet()) {
            // Keys are trimmed and blank ones skipped. " Madrid " and "Madrid" therefore land on
            // the same key, and the later entry's count overwrites the earlier one.
            String k = e.getKey() == null ? "" : e.getKey().trim();
            if (k.isEmpty()) continue;
            salida.put(k, Math.max(0L, e.getValue() == null ? 0L : e.getValue().longValue()));
        }
        return salida;
    }
}
