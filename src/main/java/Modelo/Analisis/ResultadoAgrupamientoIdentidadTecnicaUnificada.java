/*
 * Describes one grouping around a technical identity value of a given type: its record count,
 * observation flags, first and last timestamps, the entities linked to it and a bounded sample of
 * evidence references. Strings are trimmed and null becomes empty. The type stays IMEI unless a
 * non-null value is set, and both lists are exposed as read-only views.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoAgrupamientoIdentidadTecnicaUnificada {
    private String id = "";
    private TipoIdentidadTecnicaUnificada tipo = TipoIdentidadTecnicaUnificada.IMEI;
    private String valorTecnico = "";
    private long registros;
    private boolean observadoEnGeneral;
    private boolean observadoEnOtrasFuentes;
    /**
     * Both timestamps accept null and are not checked against each other, so primera later than
     * ultima is accepted here.
     */
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<String> entidades = new ArrayList<>();
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String value) { id = limpiar(value); }
    public TipoIdentidadTecnicaUnificada getTipo() { return tipo; }
    public void setTipo(TipoIdentidadTecnicaUnificada value) { if (value != null) { tipo = value; } }
    public String getValorTecnico() { return valorTecnico; }
    public void setValorTecnico(String value) { valorTecnico = limpiar(value); }
    public long getRegistros() { return registros; }
    public void setRegistros(long value) { registros = Math.max(0, value); }
    public boolean isObservadoEnGeneral() { return observadoEnGeneral; }
    public void setObservadoEnGeneral(boolean value) { observadoEnGeneral = value; }
    public boolean isObservadoEnOtrasFuentes() { return observadoEnOtrasFuentes; }
    public void setObservadoEnOtrasFuentes(boolean value) { observadoEnOtrasFuentes = value; }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime value) { primera = value; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime value) { ultima = value; }

    /**
     * Entries that are null or blank after trimming are skipped and the rest are stored trimmed,
     * so [" A ", null, " "] becomes [A]. Duplicates are kept.
     */
    public void setEntidades(List<String> values) {
        entidades.clear();
        if (values != null) {
            for (String value : values) {
                if (!limpiar(value).isEmpty()) {
                    entidades.add(limpiar(value));
                }
            }
        }
    }

    public List<String> getEntidades() { return Collections.unmodifiableList(entidades); }
    public String getEntidadesVisible() { return String.join(", ", entidades); }

    /**
     * Adds only while the sample is below the limit, so a limit of 3 keeps the first three
     * non-null references and ignores later ones; a zero or negative limit adds nothing. The limit
     * is checked on each call, so a larger limit passed later can grow the sample beyond an
     * earlier smaller one.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int limit) {
        if (referencia != null && evidenciasMuestra.size() < Math.max(0, limit)) {
            evidenciasMuestra.add(referencia);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String value) {
        return value == null ? "" : value.trim();
    }
}
