/*
 * Holds the directed-360 result references for each exploration result in a map with weak keys and
 * locked calls, so an entry lasts only while its result is reachable. Registering null references
 * or calling descartar removes the entry, and obtener returns null when no entry exists.
 */
package Servicios;

import Modelo.Analisis.ResultadoExploracionEntidad360;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class CacheReferenciasResultadosDirigidos360 {

    private static final Map<ResultadoExploracionEntidad360, ReferenciasResultadosDirigidos360> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CacheReferenciasResultadosDirigidos360() {
    }

    public static void registrar(ResultadoExploracionEntidad360 resultado,
                                 ReferenciasResultadosDirigidos360 referencias) {
        if (resultado == null) {
            return;
        }
        if (referencias == null) {
            CACHE.remove(resultado);
        } else {
            CACHE.put(resultado, referencias);
        }
    }

    public static ReferenciasResultadosDirigidos360 obtener(ResultadoExploracionEntidad360 resultado) {
        // Returns null both for a null result and for one with no references stored.
        return resultado == null ? null : CACHE.get(resultado);
    }

    public static void descartar(ResultadoExploracionEntidad360 resultado) {
        if (resultado != null) {
            CACHE.remove(resultado);
        }
    }
}
