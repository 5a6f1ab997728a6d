/*
 * Groups what is needed to show the integrated 360 analytical map. It holds a unified result, a
 * legacy base result, a cartographic resolution, the evidence request, record references, a
 * traversal flag and a description. Only the reference list and the description are normalized;
 * the four result and request objects are stored as given and may be null.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EstadoMapaAnaliticoIntegrado360 {

    public static final String CLIENT_PROPERTY = "beldelor.mapa360.estado";

    private final ResultadoAnalisisUnificado resultadoUnificado;
    private final ResultadoAnalisisBase resultadoLegacy;
    private final ResultadoResolucionCartograficaAnalitica resolucion;
    private final SolicitudEvidenciaCartograficaAnalitica solicitud;
    private final List<ReferenciaRegistroAnalitico> referencias;
    private final boolean recorrido;
    private final String descripcion;

    public EstadoMapaAnaliticoIntegrado360(
            ResultadoAnalisisUnificado resultadoUnificado,
            ResultadoAnalisisBase resultadoLegacy,
            ResultadoResolucionCartograficaAnalitica resolucion,
            SolicitudEvidenciaCartograficaAnalitica solicitud,
            List<ReferenciaRegistroAnalitico> referencias,
            boolean recorrido,
            String descripcion) {
        this.resultadoUnificado = resultadoUnificado;
        this.resultadoLegacy = resultadoLegacy;
        this.resolucion = resolucion;
        this.solicitud = solicitud;
        // Copies before wrapping so later edits to the caller's list don't show; null becomes an
        // empty unmodifiable list.
        this.referencias = Collections.unmodifiableList(referencias == null
                ? Collections.emptyList() : new ArrayList<>(referencias));
        this.recorrido = recorrido;
        // A null description becomes empty and any other value is trimmed.
        this.descripcion = descripcion == null ? "" : descripcion.trim();
    }

    public ResultadoAnalisisUnificado getResultadoUnificado() { return resultadoUnificado; }
    public ResultadoAnalisisBase getResultadoLegacy() { return resultadoLegacy; }
    public ResultadoResolucionCartograficaAnalitica getResolucion() { return resolucion; }
    public SolicitudEvidenciaCartograficaAnalitica getSolicitud() { return solicitud; }
    public List<ReferenciaRegistroAnalitico> getReferencias() { return referencias; }
    public boolean isRecorrido() { return recorrido; }
    public String getDescripcion() { return descripcion; }
    /**
     * No resolution means no geography; otherwise the answer is delegated to the resolution's own
     * tieneGeografia.
     */
    public boolean tieneGeografia() { return resolucion != null && resolucion.tieneGeografia(); }
}
