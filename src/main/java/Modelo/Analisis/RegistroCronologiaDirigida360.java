/*
 * Holds one entry of a directed timeline: a moment, trimmed entity, type and description text, and
 * an ordered list of evidence references. Null evidence is skipped when added. The display
 * reference is taken only from the first evidence in the list.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RegistroCronologiaDirigida360 {

    private LocalDateTime momento;
    private String entidad = "";
    private String tipo = "";
    private String descripcion = "";
    /**
     * Keeps insertion order and allows duplicates; getEvidencias exposes a read-only view of this
     * same list.
     */
    private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();

    public LocalDateTime getMomento() {
        return momento;
    }

    public void setMomento(LocalDateTime momento) {
        this.momento = momento;
    }

    public String getEntidad() {
        return entidad;
    }

    public void setEntidad(String entidad) {
        this.entidad = limpiar(entidad);
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = limpiar(tipo);
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = limpiar(descripcion);
    }

    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia) {
        if (referencia != null) {
            evidencias.add(referencia);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidencias() {
        return Collections.unmodifiableList(evidencias);
    }

    /**
     * Prefers the first evidence's visible reference and falls back to its traceability key when
     * that trims to empty; with no evidence it returns "".
     */
    public String getReferenciaVisible() {
        if (evidencias.isEmpty() || evidencias.get(0) == null) {
            return "";
        }
        String valor = limpiar(evidencias.get(0).getReferenciaVisible());
        return valor.isEmpty() ? limpiar(evidencias.get(0).getClaveTrazabilidad()) : valor;
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
