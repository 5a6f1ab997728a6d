/*
 * Records a link between a technical identifier of one type and an entity. It holds the identifier
 * text, the entity key and display name, a record count, flags for where else it was seen, first
 * and last times, ids of other sources and a capped sample of evidence references. Setters trim
 * text, with null as empty, and clamp the count at zero. Both collections are exposed only as
 * read-only views.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Vínculo entre un identificador técnico y una entidad.
 */
public final class ResultadoVinculoIdentidadTecnicaUnificada {
    private TipoIdentidadTecnicaUnificada tipo = TipoIdentidadTecnicaUnificada.IMEI;
    private String valorTecnico = "";
    private String claveEntidad = "";
    private String entidadVisible = "";
    private long registros;
    /**
     * The two observation flags are plain values with no link to the source id set; setting them
     * neither reads nor changes it.
     */
    private boolean observadoEnGeneral;
    private boolean observadoEnOtrasFuentes;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    /**
     * Insertion-ordered and free of duplicates, so each source id appears once, in the order it
     * was first added.
     */
    private final LinkedHashSet<Long> idsFuentesOtras = new LinkedHashSet<>();
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public TipoIdentidadTecnicaUnificada getTipo() { return tipo; }
    /**
     * A null type is ignored, so the previous type is kept, which is IMEI when none has been set.
     */
    public void setTipo(TipoIdentidadTecnicaUnificada tipo) {
        if (tipo != null) this.tipo = tipo;
    }

    public String getValorTecnico() { return valorTecnico; }
    public void setValorTecnico(String valorTecnico) { this.valorTecnico = limpiar(valorTecnico); }

    public String getClaveEntidad() { return claveEntidad; }
    public void setClaveEntidad(String claveEntidad) { this.claveEntidad = limpiar(claveEntidad); }

    public String getEntidadVisible() { return entidadVisible; }
    public void setEntidadVisible(String entidadVisible) { this.entidadVisible = limpiar(entidadVisible); }

    public long getRegistros() { return registros; }
    public void setRegistros(long registros) { this.registros = Math.max(0L, registros); }

    public boolean isObservadoEnGeneral() { return observadoEnGeneral; }
    public void setObservadoEnGeneral(boolean observadoEnGeneral) { this.observadoEnGeneral = observadoEnGeneral; }

    public boolean isObservadoEnOtrasFuentes() { return observadoEnOtrasFuentes; }
    public void setObservadoEnOtrasFuentes(boolean observadoEnOtrasFuentes) { this.observadoEnOtrasFuentes = observadoEnOtrasFuentes; }

    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime primera) { this.primera = primera; }

    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime ultima) { this.ultima = ultima; }

    /**
     * Skips null and non-positive ids; adding an id that is already present leaves the set
     * unchanged.
     */
    public void agregarIdFuenteOtra(Long id) {
        if (id != null && id > 0) idsFuentesOtras.add(id);
    }

    public Set<Long> getIdsFuentesOtras() {
        return Collections.unmodifiableSet(idsFuentesOtras);
    }

    /**
     * Keeps the first references up to max(0, maximo) and ignores nulls; a cap of zero or less
     * adds nothing.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico ref, int maximo) {
        if (ref != null && evidenciasMuestra.size() < Math.max(0, maximo)) evidenciasMuestra.add(ref);
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String v) { return v == null ? "" : v.trim(); }
}
