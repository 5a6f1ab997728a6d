/*
 * Holds spatial summary figures for display: counts of cells or locations and of relevant trips,
 * three mobility counters, observation counts per locality and per province, and heat-map points.
 * Every setter normalises its input. Negative numbers become 0, maps are rebuilt with trimmed
 * non-blank keys, and point lists keep only non-null points with positive observations. Setters
 * copy into internal fields instead of keeping the caller's collection, and collection getters
 * return unmodifiable copies.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MetricasEspacialesVisualesUnificadas {
    private int cantidadCeldasUbicaciones;
    private int cantidadViajesRelevantes;
    private long microcambiosMovilidad;
    private long desplazamientosLocalesMovilidad;
    private long desplazamientosRelevantesMovilidad;
    private final LinkedHashMap<String, Long> observacionesPorLocalidad = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> observacionesPorProvincia = new LinkedHashMap<>();
    private final ArrayList<PuntoCalorEspacialUnificado> puntosMapaCalor = new ArrayList<>();

    public int getCantidadCeldasUbicaciones() {
        return cantidadCeldasUbicaciones;
    }

    public void setCantidadCeldasUbicaciones(int cantidadCeldasUbicaciones) {
        // Negative input clamps to 0, so -5 is stored as 0; the other numeric setters follow the
        // same rule.
        this.cantidadCeldasUbicaciones = Math.max(0, cantidadCeldasUbicaciones);
    }

    public int getCantidadViajesRelevantes() {
        return cantidadViajesRelevantes;
    }

    public void setCantidadViajesRelevantes(int cantidadViajesRelevantes) {
        this.cantidadViajesRelevantes = Math.max(0, cantidadViajesRelevantes);
    }

    public long getMicrocambiosMovilidad() {
        return microcambiosMovilidad;
    }

    public void setMicrocambiosMovilidad(long microcambiosMovilidad) {
        this.microcambiosMovilidad = Math.max(0L, microcambiosMovilidad);
    }

    public long getDesplazamientosLocalesMovilidad() {
        return desplazamientosLocalesMovilidad;
    }

    public void setDesplazamientosLocalesMovilidad(long desplazamientosLocalesMovilidad) {
        this.desplazamientosLocalesMovilidad = Math.max(0L, desplazamientosLocalesMovilidad);
    }

    public long getDesplazamientosRelevantesMovilidad() {
        return desplazamientosRelevantesMovilidad;
    }

    public void setDesplazamientosRelevantesMovilidad(long desplazamientosRelevantesMovilidad) {
        this.desplazamientosRelevantesMovilidad = Math.max(0L, desplazamientosRelevantesMovilidad);
    }

    public Map<String, Long> getObservacionesPorLocalidad() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(observacionesPorLocalidad));
    }

    /**
     * Replaces the whole map, and passing null simply clears it.
     */
    public void setObservacionesPorLocalidad(Map<String, Long> datos) {
        copiarMapa(observacionesPorLocalidad, datos);
    }

    public Map<String, Long> getObservacionesPorProvincia() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(observacionesPorProvincia));
    }

    public void setObservacionesPorProvincia(Map<String, Long> datos) {
        copiarMapa(observacionesPorProvincia, datos);
    }

    public List<PuntoCalorEspacialUnificado> getPuntosMapaCalor() {
        return Collections.unmodifiableList(new ArrayList<>(puntosMapaCalor));
    }

    /**
     * Clears first, so null or an empty list leaves no points; a point whose observation count is
     * 0 is dropped.
     */
    public void setPuntosMapaCalor(List<PuntoCalorEspacialUnificado> puntos) {
        puntosMapaCalor.clear();
        if (puntos == null) {
            return;
        }
        for (PuntoCalorEspacialUnificado punto : puntos) {
            if (punto != null && punto.getObservaciones() > 0L) {
                puntosMapaCalor.add(punto);
            }
        }
    }

    /**
     * The destination is cleared before copying, so earlier content never survives. Null entries
     * and null or blank keys are skipped, keys are trimmed, and null or negative values become 0.
     * Because of the trimming, "A" and " A " collapse into one entry, and the one seen later in
     * iteration overwrites the value.
     */
    private static void copiarMapa(Map<String, Long> destino, Map<String, Long> origen) {
        destino.clear();
        if (origen == null) {
            return;
        }
        for (Map.Entry<String, Long> entrada : origen.entrySet()) {
            if (entrada == null || entrada.getKey() == null) {
                continue;
            }
            String clave = entrada.getKey().trim();
            if (clave.isEmpty()) {
                continue;
            }
            destino.put(clave, Math.max(0L, entrada.getValue() == null ? 0L : entrada.getValue()));
        }
    }
}
