/*
 * Attaches a route detail to each travel match result in a synchronized weakly-keyed map, so a
 * detail lives only while its result is referenced elsewhere.
 */
package Servicios;

import Modelo.Analisis.DetalleRecorridoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class CacheDetallesRecorridoCoincidenciasViajesAnalisis {

    private static final Map<ResultadoCoincidenciaViajeAnalitico,
            DetalleRecorridoCoincidenciaViajeAnalitico> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CacheDetallesRecorridoCoincidenciasViajesAnalisis() {
    }

    public static void registrar(
            ResultadoCoincidenciaViajeAnalitico coincidencia,
            DetalleRecorridoCoincidenciaViajeAnalitico detalle) {
        // A null match or detail is ignored, leaving any earlier entry in place.
        if (coincidencia != null && detalle != null) {
            CACHE.put(coincidencia, detalle);
        }
    }

    public static DetalleRecorridoCoincidenciaViajeAnalitico obtener(
            ResultadoCoincidenciaViajeAnalitico coincidencia) {
        return coincidencia == null
                ? null
                : CACHE.get(coincidencia);
    }
}
