/*
 * Describes one succession between a preceding item and a following one: their ids and labels,
 * optional event ids and moments, the interval in seconds, a spatial-relation text, and which
 * occurrence out of how many this is. The setters normalize their input: ids and the interval are
 * clamped at zero, text is trimmed with null turned into an empty string, and occurrence numbers
 * are kept at 1 or more. getOcurrenciaVisible joins the last two into an "n/total" label.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

public class ResultadoSucesionAnalitica {

    private long idPrecedente;
    private long idSiguiente;
    /**
     * The text fields start empty rather than null and stay non-null, because every setter passes
     * through limpiar.
     */
    private String precedente = "";
    private String siguiente = "";
    /**
     * Boxed so that null means no linked event; unlike the long ids, these are stored without
     * clamping.
     */
    private Integer idEventoPrecedente;
    private Integer idEventoSiguiente;
    /**
     * The moments may be null, and intervaloSegundos is set separately rather than computed from
     * them here.
     */
    private LocalDateTime momentoPrecedente;
    private LocalDateTime momentoSiguiente;
    private long intervaloSegundos;
    private String relacionEspacial = "";
    /**
     * Both default to 1, so an untouched instance reads "1/1".
     */
    private int numeroOcurrencia = 1;
    private int totalOcurrencias = 1;

    public long getIdPrecedente() { return idPrecedente; }

    public void setIdPrecedente(long idPrecedente) {
        // Negative ids are stored as 0.
        this.idPrecedente = Math.max(0L, idPrecedente);
    }

    public long getIdSiguiente() { return idSiguiente; }

    public void setIdSiguiente(long idSiguiente) {
        this.idSiguiente = Math.max(0L, idSiguiente);
    }

    public String getPrecedente() { return precedente; }

    public void setPrecedente(String precedente) { this.precedente = limpiar(precedente); }

    public String getSiguiente() { return siguiente; }

    public void setSiguiente(String siguiente) { this.siguiente = limpiar(siguiente); }

    public Integer getIdEventoPrecedente() { return idEventoPrecedente; }

    public void setIdEventoPrecedente(Integer idEventoPrecedente) { this.idEventoPrecedente = idEventoPrecedente; }

    public Integer getIdEventoSiguiente() { return idEventoSiguiente; }

    public void setIdEventoSiguiente(Integer idEventoSiguiente) { this.idEventoSiguiente = idEventoSiguiente; }

    public LocalDateTime getMomentoPrecedente() { return momentoPrecedente; }

    public void setMomentoPrecedente(LocalDateTime momentoPrecedente) { this.momentoPrecedente = momentoPrecedente; }

    public LocalDateTime getMomentoSiguiente() { return momentoSiguiente; }

    public void setMomentoSiguiente(LocalDateTime momentoSiguiente) { this.momentoSiguiente = momentoSiguiente; }

    public long getIntervaloSegundos() { return intervaloSegundos; }

    public void setIntervaloSegundos(long intervaloSegundos) {
        // A negative interval, e.g. -30, is stored as 0.
        this.intervaloSegundos = Math.max(0L, intervaloSegundos);
    }

    public String getRelacionEspacial() { return relacionEspacial; }

    public void setRelacionEspacial(String relacionEspacial) {
        this.relacionEspacial = limpiar(relacionEspacial);
    }

    public int getNumeroOcurrencia() { return numeroOcurrencia; }

    public void setNumeroOcurrencia(int numeroOcurrencia) {
        // Zero or negative values become 1; number and total are clamped independently of each
        // other.
        this.numeroOcurrencia = Math.max(1, numeroOcurrencia);
    }

    public int getTotalOcurrencias() { return totalOcurrencias; }

    public void setTotalOcurrencias(int totalOcurrencias) {
        this.totalOcurrencias = Math.max(1, totalOcurrencias);
    }

    /**
     * For example, number 2 and total 4 give "2/4".
     */
    public String getOcurrenciaVisible() {
        return numeroOcurrencia + "/" + totalOcurrencias;
    }

    private String limpiar(String valor) {
        // For example, "  Madrid " becomes "Madrid" and null becomes "".
        return valor == null ? "" : valor.trim();
    }
}
