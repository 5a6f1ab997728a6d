/*
 * Holds one compound-pattern finding: its type, the entities involved, descriptive text, three
 * non-negative counters, a first/last time window and a capped sample of evidence. Strings are
 * trimmed and null becomes "". Evidence can only be added through agregarEvidencia.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoPatronCompuestoUnificado {
    private String id = "";
    /**
     * Starts with this type so getTipo never returns null.
     */
    private TipoPatronCompuestoUnificado tipo =
            TipoPatronCompuestoUnificado.COPRESENCIA_RECURRENTE_SIN_RELACION_DIRECTA;
    private String entidades = "";
    private String descripcion = "";
    private String criterios = "";
    private long relacionesDirectas;
    private long episodiosEspaciales;
    private long transicionesCompartidas;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String valor) { id = limpiar(valor); }
    public TipoPatronCompuestoUnificado getTipo() { return tipo; }
    /**
     * A null argument is ignored, so the previous type is kept rather than cleared.
     */
    public void setTipo(TipoPatronCompuestoUnificado valor) { if (valor != null) tipo = valor; }
    public String getEntidades() { return entidades; }
    public void setEntidades(String valor) { entidades = limpiar(valor); }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String valor) { descripcion = limpiar(valor); }
    public String getCriterios() { return criterios; }
    public void setCriterios(String valor) { criterios = limpiar(valor); }
    public long getRelacionesDirectas() { return relacionesDirectas; }
    public void setRelacionesDirectas(long valor) { relacionesDirectas = Math.max(0L, valor); }
    public long getEpisodiosEspaciales() { return episodiosEspaciales; }
    public void setEpisodiosEspaciales(long valor) { episodiosEspaciales = Math.max(0L, valor); }
    public long getTransicionesCompartidas() { return transicionesCompartidas; }
    public void setTransicionesCompartidas(long valor) { transicionesCompartidas = Math.max(0L, valor); }
    public LocalDateTime getPrimera() { return primera; }
    /**
     * Both timestamps are stored as given, may be null, and are not compared with each other here.
     */
    public void setPrimera(LocalDateTime valor) { primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { ultima = valor; }

    /**
     * A negative maximo is treated as zero, so no evidence is added. With maximo 2, the third
     * non-null reference is dropped.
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
     * Returns a view of the same list as getEvidenciasMuestra.
     */
    public List<ReferenciaRegistroAnalitico> getEvidenciasVisible() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
