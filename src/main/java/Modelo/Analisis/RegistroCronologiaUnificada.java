/*
 * Holds one row of a unified timeline: a trimmed id, an optional time span, trimmed text fields
 * and a capped sample of evidence references. Callers pass the cap on each add, so the sample
 * keeps only the first references offered up to that size. The display string names at most two of
 * them, each by its traceability key or by a key built from the reference's ids.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RegistroCronologiaUnificada {

    private String id = "";
    private LocalDateTime momento;
    private LocalDateTime hasta;
    private String tipo = "";
    private String entidades = "";
    private String contexto = "";
    private String observacion = "";
    /**
     * Holds only the sampled references, not every evidence offered, so its size is bounded by the
     * largest maximo passed to agregarEvidencia.
     */
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = limpiar(id);
    }

    public LocalDateTime getMomento() {
        return momento;
    }

    public void setMomento(LocalDateTime momento) {
        this.momento = momento;
    }

    public LocalDateTime getHasta() {
        return hasta;
    }

    public void setHasta(LocalDateTime hasta) {
        this.hasta = hasta;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = limpiar(tipo);
    }

    public String getEntidades() {
        return entidades;
    }

    public void setEntidades(String entidades) {
        this.entidades = limpiar(entidades);
    }

    public String getContexto() {
        return contexto;
    }

    public void setContexto(String contexto) {
        this.contexto = limpiar(contexto);
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String observacion) {
        this.observacion = limpiar(observacion);
    }

    /**
     * A negative maximo acts as 0 and adds nothing. With maximo 3, the fourth and later references
     * are dropped silently, and a null reference is never added.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && evidenciasMuestra.size() < Math.max(0, maximo)) {
            evidenciasMuestra.add(referencia);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    /**
     * Shows at most two keys plus the count of the remaining samples, e.g. five samples give "k1 |
     * k2 (+3)". Because of the cap, the count covers only kept samples.
     */
    public String getEvidenciasVisible() {
        if (evidenciasMuestra.isEmpty()) {
            return "—";
        }
        String primera = claveVisible(evidenciasMuestra.get(0));
        if (evidenciasMuestra.size() == 1) {
            return primera;
        }
        String segunda = claveVisible(evidenciasMuestra.get(1));
        if (evidenciasMuestra.size() == 2) {
            return primera + " | " + segunda;
        }
        return primera + " | " + segunda + " (+" + (evidenciasMuestra.size() - 2) + ")";
    }

    /**
     * Fallback order: trimmed traceability key, then the event id, then the source/record pair
     * only when both are set, else "—". The built keys follow the same format as
     * RegistroRelacionSocial360.referencia.
     */
    private static String claveVisible(ReferenciaRegistroAnalitico r) {
        if (r == null) {
            return "—";
        }
        String clave = limpiar(r.getClaveTrazabilidad());
        if (!clave.isEmpty()) {
            return clave;
        }
        if (r.getIdEvento() != null) {
            return "GENERAL:id_evento=" + r.getIdEvento();
        }
        if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
            return "OTRAS:id_fuente=" + r.getIdFuenteOtra() + "/id_registro=" + r.getIdRegistroOtraFuente();
        }
        return "—";
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
