/*
 * Keeps, for each configuration object, an unmodifiable copy of its custom criteria in a
 * synchronized weakly-keyed map, so an entry disappears once its configuration is no longer
 * referenced elsewhere.
 */
package Servicios;

import Modelo.Analisis.CriterioAnalisisPersonalizado;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache de los criterios de análisis personalizados asociados a cada configuración.
 */
public final class CacheCriteriosAnalisisPersonalizados {

    private static final Map<Object, List<CriterioAnalisisPersonalizado>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CacheCriteriosAnalisisPersonalizados() {
    }

    public static void asociar(
            Object configuracion,
            List<CriterioAnalisisPersonalizado> criterios) {

        if (configuracion == null) {
            return;
        }

        // Null and empty lists remove the entry instead of being stored, so obtener answers both
        // with an empty list.
        if (criterios == null || criterios.isEmpty()) {
            CACHE.remove(configuracion);
            return;
        }

        // The copy means later changes to the caller's list do not reach the cache; the criteria
        // objects themselves are shared.
        CACHE.put(
                configuracion,
                Collections.unmodifiableList(
                        new ArrayList<CriterioAnalisisPersonalizado>(criterios)));
    }

    public static List<CriterioAnalisisPersonalizado> obtener(Object configuracion) {

        if (configuracion == null) {
            return Collections.emptyList();
        }

        List<CriterioAnalisisPersonalizado> lista = CACHE.get(configuracion);
        // Never returns null, whatever is stored.
        return lista == null ? Collections.<CriterioAnalisisPersonalizado>emptyList() : lista;
    }

    public static void limpiar(Object configuracion) {
        if (configuracion != null) {
            CACHE.remove(configuracion);
        }
    }
}
