/*
 * Records one unified technical-identity finding: type, entities, description, criteria, first and
 * last times, and a capped evidence sample. The constructor sets every string to empty and the
 * type to IMEI_COMPARTIDO. Setters trim text, so the string getters never return null and the type
 * stays non-null. Evidence is exposed only as a read-only list.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoHallazgoIdentidadTecnicaUnificada {

    private String id;
    private TipoHallazgoIdentidadTecnicaUnificada tipo;
    private String entidades;
    private String descripcion;
    private String criterios;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra;

    public ResultadoHallazgoIdentidadTecnicaUnificada() {
        descripcion = "";
        criterios = "";
        entidades = "";
        id = "";
        tipo = TipoHallazgoIdentidadTecnicaUnificada.IMEI_COMPARTIDO;
        evidenciasMuestra = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = limpiar(id);
    }

    public TipoHallazgoIdentidadTecnicaUnificada getTipo() {
        return tipo;
    }

    /**
     * A null argument is ignored, so the type set earlier stays. Before any call, that is
     * IMEI_COMPARTIDO from the constructor.
     */
    public void setTipo(TipoHallazgoIdentidadTecnicaUnificada tipo) {
        if (tipo != null) {
            this.tipo = tipo;
        }
    }

    public String getEntidades() {
        return entidades;
    }

    public void setEntidades(String entidades) {
        this.entidades = limpiar(entidades);
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = limpiar(descripcion);
    }

    public String getCriterios() {
        return criterios;
    }

    public void setCriterios(String criterios) {
        this.criterios = limpiar(criterios);
    }

    public LocalDateTime getPrimera() {
        return primera;
    }

    public void setPrimera(LocalDateTime primera) {
        this.primera = primera;
    }

    public LocalDateTime getUltima() {
        return ultima;
    }

    public void setUltima(LocalDateTime ultima) {
        this.ultima = ultima;
    }

    /**
     * Adds nothing for a null reference or once the list holds maximo items. The cap is supplied
     * on each call, and a negative value acts as zero; with maximo 2, a third non-null reference
     * is dropped.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico ref, int maximo) {
        if (ref != null && evidenciasMuestra.size() < Math.max(0, maximo)) {
            evidenciasMuestra.add(ref);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
