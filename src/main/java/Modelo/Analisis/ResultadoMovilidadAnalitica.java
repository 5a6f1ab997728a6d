/*
 * Collects the mobility results of an analysis: lists of transitions and trips, and per-subscriber
 * counts of cell changes and returns. List setters replace their content with a copy, and the map
 * setters go through copiar, which keeps only positive ids and stores counts of at least zero.
 * Lookups by id return zero for subscribers with no entry, and the totals add up every stored
 * count.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Almacena los cambios de ubicación detectados para cada abonado.
 *
 * <p>La información incluye transiciones, viajes, cambios de celda y
 * retornos por entidad.</p>
 */
public class ResultadoMovilidadAnalitica {

    private final List<ResultadoTransicionMovilidadAnalitica> transiciones = new ArrayList<>();
    private final List<ResultadoViajeAnalitico> viajes = new ArrayList<>();
    /**
     * Insertion order follows the iteration order of the map passed to the setter.
     */
    private final LinkedHashMap<Long, Integer> cambiosCeldaPorEntidad = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Integer> retornosPorEntidad = new LinkedHashMap<>();

    public void setTransiciones(List<ResultadoTransicionMovilidadAnalitica> valores) {
        transiciones.clear();
        if (valores != null) {
            transiciones.addAll(valores);
        }
    }

    public List<ResultadoTransicionMovilidadAnalitica> getTransiciones() {
        return Collections.unmodifiableList(transiciones);
    }

    public void setViajes(List<ResultadoViajeAnalitico> valores) {
        viajes.clear();
        if (valores != null) {
            viajes.addAll(valores);
        }
    }

    public List<ResultadoViajeAnalitico> getViajes() {
        return Collections.unmodifiableList(viajes);
    }

    public void setCambiosCeldaPorEntidad(Map<Long, Integer> valores) {
        copiar(cambiosCeldaPorEntidad, valores);
    }

    public Map<Long, Integer> getCambiosCeldaPorEntidad() {
        return Collections.unmodifiableMap(cambiosCeldaPorEntidad);
    }

    /**
     * Subscribers absent from the map yield 0, the same as one with a stored zero.
     */
    public int getCambiosCelda(long idEntidad) {
        return cambiosCeldaPorEntidad.getOrDefault(idEntidad, 0);
    }

    public void setRetornosPorEntidad(Map<Long, Integer> valores) {
        copiar(retornosPorEntidad, valores);
    }

    public Map<Long, Integer> getRetornosPorEntidad() {
        return Collections.unmodifiableMap(retornosPorEntidad);
    }

    public int getRetornos(long idEntidad) {
        return retornosPorEntidad.getOrDefault(idEntidad, 0);
    }

    /**
     * Sums every stored count, e.g. {5→3, 8→2} gives 5; an empty map gives 0.
     */
    public int getTotalCambiosCelda() {
        int total = 0;
        for (Integer valor : cambiosCeldaPorEntidad.values()) {
            total += valor == null ? 0 : valor;
        }
        return total;
    }

    public int getTotalRetornos() {
        int total = 0;
        for (Integer valor : retornosPorEntidad.values()) {
            total += valor == null ? 0 : valor;
        }
        return total;
    }

    /**
     * Clears the target first, so null or an empty source leaves it empty. Entries with null or
     * non-positive ids are dropped, null counts become 0 and negative counts become 0, e.g. {3→-2,
     * 0→4, 6→null} becomes {3→0, 6→0}.
     */
    private void copiar(LinkedHashMap<Long, Integer> destino, Map<Long, Integer> origen) {
        destino.clear();
        if (origen == null) {
            return;
        }
        for (Map.Entry<Long, Integer> entrada : origen.entrySet()) {
            Long id = entrada.getKey();
            if (id != null && id > 0L) {
                destino.put(id, Math.max(0, entrada.getValue() == null ? 0 : entrada.getValue()));
            }
        }
    }
}
