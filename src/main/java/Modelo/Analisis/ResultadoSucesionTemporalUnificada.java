/*
 * Aggregates one pattern of an item followed by another within a context: how often it occurred,
 * the mean and minimum interval, the first and last times, and a capped sample of evidence
 * references. Text setters trim their input and turn null into an empty string, numeric setters
 * clamp at zero, and the evidence sample only grows through agregarEvidencia.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoSucesionTemporalUnificada {

    private String contexto;
    private String precedente;
    private String siguiente;
    private long ocurrencias;
    private double intervaloMedioSegundos;
    private long intervaloMinimoSegundos;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    /**
     * Final and append-only; no method here clears or replaces it.
     */
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra;

    /**
     * Empty strings are set up front so getPatronVisible never prints "null" before the setters
     * run.
     */
    public ResultadoSucesionTemporalUnificada() {
        precedente = "";
        siguiente = "";
        contexto = "";
        evidenciasMuestra = new ArrayList<>();
    }

    public String getContexto() { return contexto; }

    public void setContexto(String valor) { contexto = limpiar(valor); }

    public String getPrecedente() { return precedente; }

    public void setPrecedente(String valor) { precedente = limpiar(valor); }

    public String getSiguiente() { return siguiente; }

    public void setSiguiente(String valor) { siguiente = limpiar(valor); }

    public long getOcurrencias() { return ocurrencias; }

    public void setOcurrencias(long valor) { ocurrencias = Math.max(0, valor); }

    public double getIntervaloMedioSegundos() { return intervaloMedioSegundos; }

    /**
     * Negative means become 0.0.
     */
    public void setIntervaloMedioSegundos(double valor) { intervaloMedioSegundos = Math.max(0.0, valor); }

    public long getIntervaloMinimoSegundos() { return intervaloMinimoSegundos; }

    public void setIntervaloMinimoSegundos(long valor) { intervaloMinimoSegundos = Math.max(0, valor); }

    public LocalDateTime getPrimera() { return primera; }

    public void setPrimera(LocalDateTime valor) { primera = valor; }

    public LocalDateTime getUltima() { return ultima; }

    public void setUltima(LocalDateTime valor) { ultima = valor; }

    public String getPatronVisible() {
        // For example, "A" and "B" give "A → B".
        return precedente + " → " + siguiente;
    }

    // Solo se guarda una muestra acotada por el máximo indicado
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int maximo) {
        // The cap is checked on each call against the current size, so it is whatever value that
        // call passes; a negative maximum counts as 0, so nothing is added, and null references
        // are ignored. With a maximum of 3 and three references already stored, a fourth is
        // dropped.
        if (referencia != null && evidenciasMuestra.size() < Math.max(0, maximo)) {
            evidenciasMuestra.add(referencia);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        // A read-only view of the live list, so later additions show through.
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
