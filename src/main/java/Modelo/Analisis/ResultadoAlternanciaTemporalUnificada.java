/*
 * Describes an A → B → A alternation between two entities inside a context, with an occurrence
 * count, the mean duration in seconds, first and last timestamps and a bounded sample of evidence
 * references. Counts and durations are clamped at zero, strings are trimmed with null becoming
 * empty, and the sample is exposed as a read-only view.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoAlternanciaTemporalUnificada {
    private String entidadA = "";
    private String entidadB = "";
    private String contexto = "";
    private long ocurrencias;
    private double duracionMediaSegundos;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getEntidadA() { return entidadA; }
    public void setEntidadA(String value) { entidadA = limpiar(value); }
    public String getEntidadB() { return entidadB; }
    public void setEntidadB(String value) { entidadB = limpiar(value); }
    public String getContexto() { return contexto; }
    public void setContexto(String value) { contexto = limpiar(value); }
    public long getOcurrencias() { return ocurrencias; }
    public void setOcurrencias(long value) { ocurrencias = Math.max(0, value); }
    public double getDuracionMediaSegundos() { return duracionMediaSegundos; }
    /**
     * A negative mean such as -1.5 is stored as 0.0.
     */
    public void setDuracionMediaSegundos(double value) { duracionMediaSegundos = Math.max(0, value); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime value) { primera = value; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime value) { ultima = value; }
    public String getEntidadesVisible() { return entidadA + " / " + entidadB; }
    public String getPatronVisible() { return entidadA + " \u2192 " + entidadB + " \u2192 " + entidadA; }

    /**
     * Accepts a non-null reference only while the sample has fewer than limit entries. With limit
     * 2 the third call adds nothing, and a limit of zero or less never adds anything.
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
