/*
 * Keeps the latest snapshot of coinciding travel groups for each analysis result, with separate
 * weakly-keyed maps for base and unified results. Every method is synchronized on the class
 * because the maps are plain WeakHashMaps. Registering replaces any earlier snapshot, and
 * registering null removes it.
 */
package Servicios;

import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.SnapshotGruposViajesCoincidentesAnalitico;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache volátil del último snapshot de grupos de viajes coincidentes registrado por cada resultado de análisis.
 */
public final class CacheGruposViajesCoincidentesAnalisis {

    /**
     * The two maps are independent: a snapshot stored for a base result is not visible when
     * looking up a unified one.
     */
    private static final Map<ResultadoAnalisisBase, SnapshotGruposViajesCoincidentesAnalitico> HISTORICO =
            new WeakHashMap<ResultadoAnalisisBase, SnapshotGruposViajesCoincidentesAnalitico>();

    private static final Map<ResultadoAnalisisUnificado, SnapshotGruposViajesCoincidentesAnalitico> UNIFICADO =
            new WeakHashMap<ResultadoAnalisisUnificado, SnapshotGruposViajesCoincidentesAnalitico>();

    private CacheGruposViajesCoincidentesAnalisis() {
    }

    public static synchronized void registrar(
            ResultadoAnalisisBase resultado,
            SnapshotGruposViajesCoincidentesAnalitico snapshot) {

        if (resultado == null) {
            return;
        }

        // Passing null erases the stored snapshot, so registrar(resultado, null) works like
        // limpiar(resultado).
        if (snapshot == null) {
            HISTORICO.remove(resultado);
        } else {
            HISTORICO.put(resultado, snapshot);
        }
    }

    public static synchronized void registrar(
            ResultadoAnalisisUnificado resultado,
            SnapshotGruposViajesCoincidentesAnalitico snapshot) {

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
     * Overload chosen by the static type of the argument; null means either a null result or no
     * snapshot stored.
     */
    public static synchronized SnapshotGruposViajesCoincidentesAnalitico obtener(
            ResultadoAnalisisBase resultado) {
        return resultado == null ? null : HISTORICO.get(resultado);
    }

    public static synchronized SnapshotGruposViajesCoincidentesAnalitico obtener(
            ResultadoAnalisisUnificado resultado) {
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
