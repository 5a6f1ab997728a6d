/*
 * Attaches a count of selected subscribers to observation objects without changing them. It does
 * this through a static synchronized WeakHashMap keyed by the observation, so an entry does not
 * keep its observation reachable. When nothing is registered, a lookup falls back to 1 for
 * LLAMADAS_SMS_GPRS observations with a positive subscriber id, and to 0 otherwise.
 * esAtribucionGeneralUnivoca builds on that count.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class MetadatosObservacionTemporalUnificada {
    private static final Map<ObservacionTemporalUnificada, Integer> CANTIDAD_ABONADOS_SELECCIONADOS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private MetadatosObservacionTemporalUnificada() {
    }

    public static void registrarCantidadAbonadosSeleccionados(
            ObservacionTemporalUnificada observacion,
            int cantidadAbonadosSeleccionados
    ) {
        if (observacion == null) {
            return;
        }
        // Negative counts are stored as 0, and a later call for the same observation replaces the
        // earlier value.
        CANTIDAD_ABONADOS_SELECCIONADOS.put(
                observacion,
                Math.max(0, cantidadAbonadosSeleccionados)
        );
    }

    public static int obtenerCantidadAbonadosSeleccionados(ObservacionTemporalUnificada observacion) {
        if (observacion == null) {
            return 0;
        }

        Integer registrado = CANTIDAD_ABONADOS_SELECCIONADOS.get(observacion);
        if (registrado != null) {
            return Math.max(0, registrado);
        }

        if (observacion.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                && observacion.getIdAbonado() != null
                && observacion.getIdAbonado() > 0L) {
            return 1;
        }

        return 0;
    }

    /**
     * Observations from any source other than LLAMADAS_SMS_GPRS count as univocal straight away.
     * LLAMADAS_SMS_GPRS needs a positive id and at most one selected subscriber. For example, a
     * registered count of 3 gives false, while no registration with id 7 gives the fallback count
     * 1 and so true.
     */
    public static boolean esAtribucionGeneralUnivoca(ObservacionTemporalUnificada observacion) {
        if (observacion == null) {
            return false;
        }

        if (observacion.getOrigenDatos() != OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
            return true;
        }

        Long idAbonado = observacion.getIdAbonado();
        if (idAbonado == null || idAbonado <= 0L) {
            return false;
        }

        return obtenerCantidadAbonadosSeleccionados(observacion) <= 1;
    }
}
