/*
 * Links each cartographic evidence request to its reference query in a static, synchronized map
 * with weak keys. An entry goes away once the request is no longer referenced. quitar gives an
 * explicit way to remove a link, with the same effect as calling asociar with a null query.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Asocia a cada solicitud su consulta de referencias sin retenerla en memoria. */
public final class ContextoConsultaReferenciasSolicitud {

    /**
     * WeakHashMap matches requests by equals and hashCode. The synchronized wrapper allows access
     * from several threads.
     */
    private static final Map<SolicitudEvidenciaCartograficaAnalitica,
            ConsultaReferenciasContextualesAnaliticas> CONSULTAS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ContextoConsultaReferenciasSolicitud() {
    }

    public static void asociar(SolicitudEvidenciaCartograficaAnalitica solicitud,
                               ConsultaReferenciasContextualesAnaliticas consulta) {
        // Ignores a null request. A null query removes the link.
        if (solicitud == null) {
            return;
        }
        if (consulta == null) {
            CONSULTAS.remove(solicitud);
        } else {
            CONSULTAS.put(solicitud, consulta);
        }
    }

    public static ConsultaReferenciasContextualesAnaliticas obtener(
            SolicitudEvidenciaCartograficaAnalitica solicitud) {
        // Returns null for a null request or when no link exists.
        return solicitud == null ? null : CONSULTAS.get(solicitud);
    }

    /**
     * Ignores null.
     */
    public static void quitar(SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (solicitud != null) {
            CONSULTAS.remove(solicitud);
        }
    }
}
