/*
 * Holds one directed finding: a type that defaults to PRESENCIA, descriptive text, an optional
 * comparison pair and comparison type, trip endpoints and times, and up to 256 evidence
 * references. Text setters trim and map null to empty. Evidence is deduplicated by a visible key.
 * Two checks decide whether the finding can be drawn on a map (it has any evidence) or in a
 * network (it is a social path, or a comparison with a pair).
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoHallazgoDirigido360 {

    private String id = "";
    /**
     * Never null, because setTipo replaces null with PRESENCIA. esRepresentableEnRed relies on
     * this when it calls tipo.esComparacion().
     */
    private TipoHallazgoDirigido360 tipo = TipoHallazgoDirigido360.PRESENCIA;
    private String entidades = "";
    private String titulo = "";
    private String valor = "";
    private String detalle = "";
    private String parComparacion = "";
    private String tipoComparacion = "";
    private String entidadViaje = "";
    private String viajeDesde = "";
    private String viajeHacia = "";
    private LocalDateTime viajeInicio;
    private LocalDateTime viajeFin;
    private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String v) { id = limpiar(v); }

    public TipoHallazgoDirigido360 getTipo() { return tipo; }
    public void setTipo(TipoHallazgoDirigido360 v) {
        tipo = v == null ? TipoHallazgoDirigido360.PRESENCIA : v;
    }

    public String getEntidades() { return entidades; }
    public void setEntidades(String v) { entidades = limpiar(v); }

    public String getTitulo() { return titulo; }
    public void setTitulo(String v) { titulo = limpiar(v); }

    public String getValor() { return valor; }
    public void setValor(String v) { valor = limpiar(v); }

    public String getDetalle() { return detalle; }
    public void setDetalle(String v) { detalle = limpiar(v); }

    public String getParComparacion() { return parComparacion; }
    public void setParComparacion(String v) { parComparacion = limpiar(v); }

    public String getTipoComparacion() { return tipoComparacion; }
    public void setTipoComparacion(String v) { tipoComparacion = limpiar(v); }

    public String getEntidadViaje() { return entidadViaje; }
    public void setEntidadViaje(String v) { entidadViaje = limpiar(v); }

    public String getViajeDesde() { return viajeDesde; }
    public void setViajeDesde(String v) { viajeDesde = limpiar(v); }

    public String getViajeHacia() { return viajeHacia; }
    public void setViajeHacia(String v) { viajeHacia = limpiar(v); }

    public LocalDateTime getViajeInicio() { return viajeInicio; }
    public void setViajeInicio(LocalDateTime v) { viajeInicio = v; }

    public LocalDateTime getViajeFin() { return viajeFin; }
    public void setViajeFin(LocalDateTime v) { viajeFin = v; }

    /**
     * Stops accepting once 256 references are held. A new reference is rejected when its key
     * matches an existing one's key. References with an empty key are never treated as duplicates,
     * so several of them can be stored. The duplicate check is a linear scan over the current
     * list.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico r) {
        if (r == null || evidencias.size() >= 256) return;
        String clave = clave(r);
        for (ReferenciaRegistroAnalitico existente : evidencias) {
            if (!clave.isEmpty() && clave.equals(clave(existente))) return;
        }
        evidencias.add(r);
    }

    public void agregarEvidencias(List<ReferenciaRegistroAnalitico> refs) {
        if (refs == null) return;
        for (ReferenciaRegistroAnalitico r : refs) agregarEvidencia(r);
    }

    public List<ReferenciaRegistroAnalitico> getEvidencias() {
        return Collections.unmodifiableList(evidencias);
    }

    public boolean tieneEvidencia() {
        return !evidencias.isEmpty();
    }

    /**
     * Any stored evidence is enough, the same condition as tieneEvidencia.
     */
    public boolean esRepresentableEnMapa() {
        return !evidencias.isEmpty();
    }

    /**
     * CAMINO_SOCIAL always qualifies. Other types need esComparacion() to be true and a non-blank
     * comparison pair, so a comparison type with parComparacion "" gives false.
     */
    public boolean esRepresentableEnRed() {
        if (tipo == TipoHallazgoDirigido360.CAMINO_SOCIAL) return true;
        return tipo.esComparacion() && !parComparacion.isEmpty();
    }

    /**
     * Uses the trimmed visible reference, falling back to the trimmed traceability key when that
     * is blank. A null reference, or one with both values blank, gives "", which agregarEvidencia
     * never treats as a duplicate.
     */
    private static String clave(ReferenciaRegistroAnalitico r) {
        if (r == null) return "";
        String v = limpiar(r.getReferenciaVisible());
        if (v.isEmpty()) v = limpiar(r.getClaveTrazabilidad());
        return v;
    }

    private static String limpiar(String v) { return v == null ? "" : v.trim(); }
}
