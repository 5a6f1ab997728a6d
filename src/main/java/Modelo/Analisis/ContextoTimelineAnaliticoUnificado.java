/*
 * Keeps a process-wide side table that attaches a list of timeline lines to an activity result
 * without changing that result. asociar stores or clears the entry, and obtener reads it back and
 * never returns null.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ContextoTimelineAnaliticoUnificado {
    // Claves débiles: las líneas asociadas se liberan cuando la actividad deja de usarse.
    private static final Map<ResultadoActividadTemporalUnificada, List<ResultadoLineaTiempoDimensionUnificada>> LINEAS
            = Collections.synchronizedMap(new WeakHashMap<ResultadoActividadTemporalUnificada, List<ResultadoLineaTiempoDimensionUnificada>>());

    private ContextoTimelineAnaliticoUnificado() {
    }

    public static void asociar(ResultadoActividadTemporalUnificada actividad,
                               List<ResultadoLineaTiempoDimensionUnificada> lineas) {
        if (actividad == null) {
            return;
        }
        // A null or empty list removes the entry, so obtener then gives an empty list rather than
        // an older one.
        if (lineas == null || lineas.isEmpty()) {
            LINEAS.remove(actividad);
            return;
        }
        // Stores a read-only copy, so later changes to the caller's list don't reach readers.
        LINEAS.put(actividad, Collections.unmodifiableList(new ArrayList<ResultadoLineaTiempoDimensionUnificada>(lineas)));
    }

    public static List<ResultadoLineaTiempoDimensionUnificada> obtener(ResultadoActividadTemporalUnificada actividad) {
        if (actividad == null) {
            return Collections.emptyList();
        }
        List<ResultadoLineaTiempoDimensionUnificada> valor = LINEAS.get(actividad);
        // A missing entry yields a shared empty list instead of null.
        return valor == null ? Collections.<ResultadoLineaTiempoDimensionUnificada>emptyList() : valor;
    }
}
