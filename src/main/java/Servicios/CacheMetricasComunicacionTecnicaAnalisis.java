/*
 * Keeps technical-communication visual metrics computed for an analysis result so they can be read
 * back later without recomputing them. Historical results and unified results each have their own
 * map. Both maps hold their keys weakly, so an entry disappears once its result object is no
 * longer strongly reachable, and each single call on a map is locked.
 */
package Servicios;

import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Resúmenes técnicos reutilizables. */
public final class CacheMetricasComunicacionTecnicaAnalisis {

    private static final Map<ResultadoAnalisisBase, MetricasComunicacionTecnicaVisual> HISTORICO =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ResultadoAnalisisUnificado, MetricasComunicacionTecnicaVisual> UNIFICADO =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CacheMetricasComunicacionTecnicaAnalisis() {
    }

    /**
     * A null result or null metrics leaves the map untouched, so passing null never clears an
     * earlier entry.
     */
    public static void registrarHistorico(ResultadoAnalisisBase resultado, MetricasComunicacionTecnicaVisual metricas) {
        if (resultado != null && metricas != null) {
            HISTORICO.put(resultado, metricas);
        }
    }

    /**
     * Returns null both for a null result and for a result with nothing registered.
     */
    public static MetricasComunicacionTecnicaVisual obtenerHistorico(ResultadoAnalisisBase resultado) {
        return resultado == null ? null : HISTORICO.get(resultado);
    }

    public static void registrarUnificado(ResultadoAnalisisUnificado resultado,
                                          MetricasComunicacionTecnicaVisual metricas) {
        if (resultado != null && metricas != null) {
            UNIFICADO.put(resultado, metricas);
        }
    }

    public static MetricasComunicacionTecnicaVisual obtenerUnificado(ResultadoAnalisisUnificado resultado) {
        return resultado == null ? null : UNIFICADO.get(resultado);
    }
}
