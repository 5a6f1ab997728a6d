/*
 * Keeps the route points of a trip, keyed by whatever object stands for that trip, with weak keys
 * and each call locked. Stored lists are read-only copies, and lookups never return null.
 */
package Servicios;

import Modelo.Analisis.PuntoRecorridoViajeAnalitico;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class CacheRecorridosViajesAnalisis {

    private static final Map<Object, List<PuntoRecorridoViajeAnalitico>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CacheRecorridosViajesAnalisis() {
    }

    public static void registrar(Object viaje, List<PuntoRecorridoViajeAnalitico> puntos) {
        if (viaje == null || puntos == null) {
            return;
        }
        // Copying first means later edits to the caller's list do not change what is cached.
        CACHE.put(viaje, Collections.unmodifiableList(new ArrayList<>(puntos)));
    }

    public static List<PuntoRecorridoViajeAnalitico> obtener(Object viaje) {
        List<PuntoRecorridoViajeAnalitico> puntos = viaje == null ? null : CACHE.get(viaje);
        // A null key or a key with no entry yields an empty immutable list, so callers can iterate
        // without a null check.
        return puntos == null ? Collections.emptyList() : puntos;
    }
}
