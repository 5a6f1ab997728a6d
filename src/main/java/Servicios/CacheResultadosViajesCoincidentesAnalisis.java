/*
 * Attaches a snapshot of coinciding trips to a historical or a unified analysis result, each kind
 * in its own weak-keyed map. Here the maps are plain WeakHashMaps, so every access goes through a
 * static synchronized method. All six methods therefore share the lock on the class object. Within
 * each pair of overloads, the argument's compile-time type selects the method and therefore
 * decides which map is touched.
 */
package Servicios;

import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.SnapshotViajesCoincidentesAnalitico;

import java.util.Map;
import java.util.WeakHashMap;

/** Snapshots de viajes coincidentes asociados a resultados de análisis. */
public final class CacheResultadosViajesCoincidentesAnalisis {

    /**
     * Must be accessed only inside this class's synchronized methods, since WeakHashMap itself
     * does no locking.
     */
    private static final Map<ResultadoAnalisisBase, SnapshotViajesCoincidentesAnalitico> HISTORICO =
            new WeakHashMap<>();
    private static final Map<ResultadoAnalisisUnificado, SnapshotViajesCoincidentesAnalitico> UNIFICADO =
            new WeakHashMap<>();

    private CacheResultadosViajesCoincidentesAnalisis() {
    }

    /**
     * A null snapshot acts like limpiar and removes the entry.
     */
    public static synchronized void registrar(ResultadoAnalisisBase resultado,
                                              SnapshotViajesCoincidentesAnalitico snapshot) {
        if (resultado == null) {
            return;
        }
        if (snapshot == null) {
            HISTORICO.remove(resultado);
        } else {
            HISTORICO.put(resultado, snapshot);
        }
    }

    public static synchronized void registrar(ResultadoAnalisisUnificado resultado,
                                              SnapshotViajesCoincidentesAnalitico snapshot) {
        if (resultado == null) {
            return;
        }
        if (snapshot == null) {
            UNIFICADO.remove(resultado);
        } else {
            UNIFICADO.put(resultado, snapshot);
        }
    }

    /**
     * Returns null for a null result or when no snapshot is stored.
     */
    public static synchronized SnapshotViajesCoincidentesAnalitico obtener(ResultadoAnalisisBase resultado) {
        return resultado == null ? null : HISTORICO.get(resultado);
    }

    public static synchronized SnapshotViajesCoincidentesAnalitico obtener(ResultadoAnalisisUnificado resultado) {
        return resultado == null ? null : UNIFICADO.get(resultado);
    }

    public static synchronized void limpiar(ResultadoAnalisisBase resultado) {
        if (resultado != null) {
            HISTORICO.remove(resultado);
        }
    }

    public static synchronized void limpiar(ResultadoAnalisisUnificado resultado) {
        if (resultado != null) {
            UNIFICADO.remove(resultado);
        }
    }
}
