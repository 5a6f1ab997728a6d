/*
 * Stores precomputed profile metrics for each analysis result as read-only lookup tables.
 * Historical results index them by subscriber id and unified results by an entity key. Both
 * register methods copy the caller's map, so later changes to it do not reach the cache. Unified
 * keys are trimmed and upper-cased with Locale.ROOT both when stored and when looked up, so " ab"
 * and "AB" find the same entry. Result keys are held weakly and each call on the outer maps is
 * locked.
 */
package Servicios;

import Modelo.Analisis.MetricasPerfilVisualAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Caches transitorios de perfiles precomputados. */
public final class CacheMetricasPerfilesAnalisis {

    private static final Map<ResultadoAnalisisBase, Map<Long, MetricasPerfilVisualAnalitico>> HISTORICO =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ResultadoAnalisisUnificado, Map<String, MetricasPerfilVisualAnalitico>> UNIFICADO =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CacheMetricasPerfilesAnalisis() {
    }

    /**
     * A null metrics map stores an empty table rather than removing the entry. Registering again
     * replaces the whole table.
     */
    public static void registrarHistorico(ResultadoAnalisisBase resultado,
                                          Map<Long, MetricasPerfilVisualAnalitico> metricas) {
        if (resultado == null) {
            return;
        }
        HISTORICO.put(resultado, copiarLong(metricas));
    }

    public static MetricasPerfilVisualAnalitico obtenerHistorico(ResultadoAnalisisBase resultado, long idAbonado) {
        // Negative ids are rejected before the lookup and return null, as do an unknown result and
        // an unknown id.
        if (resultado == null || idAbonado < 0L) {
            return null;
        }
        Map<Long, MetricasPerfilVisualAnalitico> porId = HISTORICO.get(resultado);
        return porId == null ? null : porId.get(Long.valueOf(idAbonado));
    }

    public static void registrarUnificado(ResultadoAnalisisUnificado resultado,
                                          Map<String, MetricasPerfilVisualAnalitico> metricas) {
        if (resultado == null) {
            return;
        }
        UNIFICADO.put(resultado, copiarString(metricas));
    }

    public static MetricasPerfilVisualAnalitico obtenerUnificado(ResultadoAnalisisUnificado resultado,
                                                                 String claveEntidad) {
        if (resultado == null || claveEntidad == null) {
            return null;
        }
        Map<String, MetricasPerfilVisualAnalitico> porClave = UNIFICADO.get(resultado);
        if (porClave == null) {
            return null;
        }
        return porClave.get(claveEntidad.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Entries are copied as they are, nulls included, and the returned view cannot be modified.
     */
    private static Map<Long, MetricasPerfilVisualAnalitico> copiarLong(
            Map<Long, MetricasPerfilVisualAnalitico> origen) {
        Map<Long, MetricasPerfilVisualAnalitico> salida = new LinkedHashMap<>();
        if (origen != null) {
            salida.putAll(origen);
        }
        return Collections.unmodifiableMap(salida);
    }

    private static Map<String, MetricasPerfilVisualAnalitico> copiarString(
            Map<String, MetricasPerfilVisualAnalitico> origen) {
        Map<String, MetricasPerfilVisualAnalitico> salida = new LinkedHashMap<>();
        if (origen != null) {
            for (Map.Entry<String, MetricasPerfilVisualAnalitico> e : origen.entrySet()) {
                // Null keys and null values are skipped, so the unified table never holds them.
                if (e == null || e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                // When two source keys normalize to the same text, the one iterated later
                // overwrites the earlier one.
                salida.put(e.getKey().trim().toUpperCase(Locale.ROOT), e.getValue());
            }
        }
        return Collections.unmodifiableMap(salida);
    }
}
