/*
 * Associates directed-360 visual metrics with the exploration result they belong to. The map holds
 * its keys weakly and locks each call, so an entry is dropped once its result becomes unreachable.
 * Both registrar with null metrics and descartar remove the entry.
 */
package Servicios;

import Modelo.Analisis.ResultadoExploracionEntidad360;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Mantiene los datos visuales precomputados asociados a un resultado dirigido 360.
 */
public final class CacheMetricasVisualesDirigidas360 {

    private static final Map<ResultadoExploracionEntidad360, MetricasVisualesDirigidas360> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CacheMetricasVisualesDirigidas360() {
    }

    public static void registrar(ResultadoExploracionEntidad360 resultado,
                                 MetricasVisualesDirigidas360 metricas) {
        if (resultado == null) {
            return;
        }
        if (metricas == null) {
            CACHE.remove(resultado);
        } else {
            CACHE.put(resultado, metricas);
        }
    }

    /**
     * A null result or a result with nothing registered gives null.
     */
    public static MetricasVisualesDirigidas360 obtener(ResultadoExploracionEntidad360 resultado) {
        return resultado == null ? null : CACHE.get(resultado);
    }

    public static void descartar(ResultadoExploracionEntidad360 resultado) {
        if (resultado != null) {
            CACHE.remove(resultado);
        }
    }
}
