/*
 * Links any result object to its reference query in a static, synchronized map with weak keys. An
 * entry is dropped once the result is otherwise unreachable. asociar with a null query clears the
 * link, and obtener returns null when no link exists.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Asocia a cada resultado analítico su consulta de referencias sin retenerlo en memoria. */
public final class ContextoConsultaReferenciasResultadoAnalitico {

    /**
     * Keys are plain Objects compared by their own equals and hashCode. The synchronized wrapper
     * serialises access across threads.
     */
    private static final Map<Object, ConsultaReferenciasContextualesAnaliticas> CONSULTAS =
            Collections.synchronizedMap(new WeakHashMap<Object, ConsultaReferenciasContextualesAnaliticas>());

    private ContextoConsultaReferenciasResultadoAnalitico() {
    }

    public static void asociar(Object resultado,
                               ConsultaReferenciasContextualesAnaliticas consulta) {
        // Ignores a null result. A null query removes the entry.
        if (resultado == null) {
            return;
        }
        if (consulta == null) {
            CONSULTAS.remove(resultado);
        } else {
            CONSULTAS.put(resultado, consulta);
        }
    }

    public static ConsultaReferenciasContextualesAnaliticas obtener(Object resultado) {
        return resultado == null ? null : CONSULTAS.get(resultado);
    }
}
