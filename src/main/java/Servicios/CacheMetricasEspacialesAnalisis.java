/*
 * Caches spatial visual metrics for each unified mobility result, either registered from outside
 * or derived on demand from the result's cells, trips and transitions. The map holds its keys
 * weakly and locks each individual call. obtenerODerivar reads the map, builds the metrics when
 * none are stored and saves them, so later calls for the same result get the same instance until
 * registrar replaces or removes it.
 */
package Servicios;

import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.TipoMovilidadAnalitica;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Resultados espaciales visuales obtenidos o derivados desde el resultado analítico. */
public final class CacheMetricasEspacialesAnalisis {

    private static final Map<ResultadoEspacialMovilidadUnificado, MetricasEspacialesVisualesUnificadas> UNIFICADO =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CacheMetricasEspacialesAnalisis() {
    }

    /**
     * Null metrics remove the entry, so the next obtenerODerivar call derives fresh values instead
     * of returning stale ones.
     */
    public static void registrar(ResultadoEspacialMovilidadUnificado resultado,
                                 MetricasEspacialesVisualesUnificadas metricas) {
        if (resultado == null) {
            return;
        }
        if (metricas == null) {
            UNIFICADO.remove(resultado);
        } else {
            UNIFICADO.put(resultado, metricas);
        }
    }

    public static MetricasEspacialesVisualesUnificadas obtener(ResultadoEspacialMovilidadUnificado resultado) {
        return resultado == null ? null : UNIFICADO.get(resultado);
    }

    /** Devuelve las métricas registradas o, si no existen, las deriva del resultado y las guarda. */
    public static MetricasEspacialesVisualesUnificadas obtenerODerivar(ResultadoEspacialMovilidadUnificado resultado) {
        if (resultado == null) {
            return null;
        }
        MetricasEspacialesVisualesUnificadas existente = UNIFICADO.get(resultado);
        if (existente != null) {
            return existente;
        }

        // The cell and trip counts are plain list sizes, so null elements in those lists are
        // counted here even though the loop below skips null cells.
        MetricasEspacialesVisualesUnificadas derivada = new MetricasEspacialesVisualesUnificadas();
        derivada.setCantidadCeldasUbicaciones(resultado.getCeldas().size());
        derivada.setCantidadViajesRelevantes(resultado.getViajes().size());

        // LinkedHashMap keeps the names in the order they first appear among the cells, which
        // fixes the order in which they are later iterated.
        Map<String, Long> observacionesLocalidad = new LinkedHashMap<>();
        Map<String, Long> observacionesProvincia = new LinkedHashMap<>();
        for (ResultadoCeldaUnificada celda : resultado.getCeldas()) {
            if (celda == null) {
                continue;
            }
            // Example: cells (" A ", "P", 3), ("A", "P", 2) and (null, "Q", 4) give localities
            // {A=5} and provinces {P=5, Q=4}. The third cell counts only toward its province
            // because its locality key is blank.
            sumar(observacionesLocalidad, celda.getLocalidad(), celda.getObservaciones());
            sumar(observacionesProvincia, celda.getProvincia(), celda.getObservaciones());
        }
        derivada.setObservacionesPorLocalidad(observacionesLocalidad);
        derivada.setObservacionesPorProvincia(observacionesProvincia);

        long microcambios = 0L;
        long locales = 0L;
        long relevantes = 0L;
        for (ResultadoTransicionMovilidadUnificada transicion : resultado.getTransiciones()) {
            if (transicion == null) {
                continue;
            }
            // Any type other than the two displacement kinds, null included, is added to
            // microcambios.
            if (transicion.getTipo() == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE) {
                relevantes += transicion.getOcurrencias();
            } else if (transicion.getTipo() == TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL) {
                locales += transicion.getOcurrencias();
            } else {
                microcambios += transicion.getOcurrencias();
            }
        }
        derivada.setMicrocambiosMovilidad(microcambios);
        derivada.setDesplazamientosLocalesMovilidad(locales);
        derivada.setDesplazamientosRelevantesMovilidad(relevantes);

        // The derived metrics are stored so later calls skip the loops above.
        UNIFICADO.put(resultado, derivada);
        return derivada;
    }

    /**
     * Adds cantidad under the trimmed key. Null or blank keys and counts of zero or less are
     * dropped, so no empty name ever appears in the result maps.
     */
    private static void sumar(Map<String, Long> acumulador, String clave, long cantidad) {
        String key = clave == null ? "" : clave.trim();
        if (key.isEmpty() || cantidad <= 0L) {
            return;
        }
        acumulador.put(key, acumulador.getOrDefault(key, 0L) + cantidad);
    }
}
