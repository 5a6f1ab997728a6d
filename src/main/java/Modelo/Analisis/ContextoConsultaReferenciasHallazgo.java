/*
 * Links each finding result to its reference query in one static, synchronized map with weak keys.
 * An entry disappears once nothing else holds the finding. asociar sets or clears the link and
 * obtener reads it, and both accept null safely.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Asocia a cada hallazgo su consulta de referencias sin retenerlo en memoria. */
public final class ContextoConsultaReferenciasHallazgo {

    /**
     * WeakHashMap matches keys by equals and hashCode. The synchronized wrapper lets several
     * threads reach the map.
     */
    private static final Map<ResultadoHallazgoUnificado, ConsultaReferenciasContextualesAnaliticas> CONSULTAS =
            Collections.synchronizedMap(new WeakHashMap<ResultadoHallazgoUnificado, ConsultaReferenciasContextualesAnaliticas>());

    private ContextoConsultaReferenciasHallazgo() {
    }

    public static void asociar(ResultadoHallazgoUnificado hallazgo,
                               ConsultaReferenciasContextualesAnaliticas consulta) {
        // Ignores a null finding. A null query removes any existing link.
        if (hallazgo == null) {
            return;
        }
        if (consulta == null) {
            CONSULTAS.remove(hallazgo);
        } else {
            CONSULTAS.put(hallazgo, consulta);
        }
    }

    public static ConsultaReferenciasContextualesAnaliticas obtener(ResultadoHallazgoUnificado hallazgo) {
        // Returns null for a null finding or when no link exists.
        return hallazgo == null ? null : CONSULTAS.get(hallazgo);
    }
}
