package Servicios;

import Modelo.Analisis.MetadatosExtremosViajeAnalitico;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache de metadatos de extremos asociados a cada viaje.
 *
 * <p>Se utiliza una tabla débil para no impedir la liberación de memoria de
 * los viajes que ya no se usan.</p>
 */
public final class CacheMetadatosViajesAnalisis {

    /**
     * Any object can be a key. Lookups follow the key's equals and hashCode, so equal trips share
     * one entry.
     */
    private static final Map<Object,
            MetadatosExtremosViajeAnalitico> CACHE =
            Collections.synchronizedMap(
                    new WeakHashMap<Object,
                            MetadatosExtremosViajeAnalitico>());

    private CacheMetadatosViajesAnalisis() {
    }

    public static void registrar(
            Object viaje,
            MetadatosExtremosViajeAnalitico metadatos) {

        // Null arguments are ignored, and a later registration replaces the earlier metadata.
        if (viaje != null && metadatos != null) {
            CACHE.put(viaje, metadatos);
        }
    }

    public static MetadatosExtremosViajeAnalitico obtener(Object viaje) {
        // Null for a null or unregistered trip.
        return viaje == null ? null : CACHE.get(viaje);
    }
}
