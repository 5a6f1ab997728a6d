/*
 * Attaches a territorial signature to each travel match result in a synchronized weakly-keyed map;
 * an entry is dropped once its result is no longer referenced elsewhere.
 */
package Servicios;

import Modelo.Analisis.FirmaTerritorialCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class CacheFirmasCoincidenciasViajesAnalisis {

    private static final Map<ResultadoCoincidenciaViajeAnalitico,
            FirmaTerritorialCoincidenciaViajeAnalitico> CACHE =
            Collections.synchronizedMap(
                    new WeakHashMap<
                            ResultadoCoincidenciaViajeAnalitico,
                            FirmaTerritorialCoincidenciaViajeAnalitico>());

    private CacheFirmasCoincidenciasViajesAnalisis() {
    }

    public static void registrar(
            ResultadoCoincidenciaViajeAnalitico coincidencia,
            FirmaTerritorialCoincidenciaViajeAnalitico firma) {
        // A null signature does not clear an earlier entry; it is ignored.
        if (coincidencia != null && firma != null) {
            CACHE.put(coincidencia, firma);
        }
    }

    public static FirmaTerritorialCoincidenciaViajeAnalitico obtener(
            ResultadoCoincidenciaViajeAnalitico coincidencia) {
        // Returns null both for a null match and for one with no stored signature.
        return coincidencia == null ? null : CACHE.get(coincidencia);
    }
}
