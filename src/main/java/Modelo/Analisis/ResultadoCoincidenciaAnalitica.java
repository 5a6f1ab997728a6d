/*
 * Records one match between two entities, A and B. For each side it holds an id, a label, an event
 * id and a moment, together with the time gap in seconds and a spatial criterion with its
 * description. The setters normalize their input: ids and the gap are floored at zero, text is
 * trimmed, and a null criterion reverts to MISMA_CELDA. Derived getters build display strings and
 * pick the earlier of the two moments.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

/**
 * Coincidencia entre dos entidades.
 */
public class ResultadoCoincidenciaAnalitica {

    private String idCoincidencia = "";

    private long idEntidadA;

    private long idEntidadB;

    private String entidadA = "";

    private String entidadB = "";

    /**
     * Event ids are stored unchecked, so they may be null or non-positive. Only the display string
     * filters them.
     */
    private Integer idEventoA;

    private Integer idEventoB;

    private LocalDateTime momentoA;

    private LocalDateTime momentoB;

    /**
     * The gap is kept non-negative by its setter. Nothing recomputes it from momentoA and
     * momentoB.
     */
    private long diferenciaSegundos;

    private CriterioEspacialAnalisis criterioEspacial
            = CriterioEspacialAnalisis.MISMA_CELDA;

    private String descripcionEspacial = "";

    public String getIdCoincidencia() {
        return idCoincidencia;
    }

    public void setIdCoincidencia(String idCoincidencia) {
        this.idCoincidencia = limpiar(idCoincidencia);
    }

    public long getIdEntidadA() {
        return idEntidadA;
    }

    /**
     * Negative ids become 0, so -3 is stored as 0. setIdEntidadB does the same.
     */
    public void setIdEntidadA(long idEntidadA) {
        this.idEntidadA = Math.max(0L, idEntidadA);
    }

    public long getIdEntidadB() {
        return idEntidadB;
    }

    public void setIdEntidadB(long idEntidadB) {
        this.idEntidadB = Math.max(0L, idEntidadB);
    }

    public String getEntidadA() {
        return entidadA;
    }

    public void setEntidadA(String entidadA) {
        this.entidadA = limpiar(entidadA);
    }

    public String getEntidadB() {
        return entidadB;
    }

    public void setEntidadB(String entidadB) {
        this.entidadB = limpiar(entidadB);
    }

    /**
     * Joins the two trimmed labels. Empty labels still produce the " / " separator.
     */
    public String getEntidadesVisible() {

        return entidadA + " / " + entidadB;
    }

    public Integer getIdEventoA() {
        return idEventoA;
    }

    public void setIdEventoA(Integer idEventoA) {
        this.idEventoA = idEventoA;
    }

    public Integer getIdEventoB() {
        return idEventoB;
    }

    public void setIdEventoB(Integer idEventoB) {
        this.idEventoB = idEventoB;
    }

    /**
     * Shows "—" on a side whose id is null or 0 or less. For example, ids 12 and null give "12 /
     * —".
     */
    public String getEventosVisible() {

        return valorEvento(idEventoA)
                + " / "
                + valorEvento(idEventoB);
    }

    public LocalDateTime getMomentoA() {
        return momentoA;
    }

    public void setMomentoA(LocalDateTime momentoA) {
        this.momentoA = momentoA;
    }

    public LocalDateTime getMomentoB() {
        return momentoB;
    }

    public void setMomentoB(LocalDateTime momentoB) {
        this.momentoB = momentoB;
    }

    /**
     * Returns the earlier non-null moment, and null when both are null. When the two moments are
     * equal, momentoB is returned, which is the same instant.
     */
    public LocalDateTime getMomentoInicial() {

        if (momentoA == null) {

            return momentoB;
        }

        if (momentoB == null) {

            return momentoA;
        }

        return momentoA.isBefore(momentoB)
                ? momentoA
                : momentoB;
    }

    public long getDiferenciaSegundos() {
        return diferenciaSegundos;
    }

    public void setDiferenciaSegundos(long diferenciaSegundos) {

        this.diferenciaSegundos = Math.max(
                0L,
                diferenciaSegundos);
    }

    public CriterioEspacialAnalisis getCriterioEspacial() {
        return criterioEspacial;
    }

    public void setCriterioEspacial(
            CriterioEspacialAnalisis criterioEspacial) {

        // A null argument reverts to MISMA_CELDA, so the getter never returns null.
        this.criterioEspacial = criterioEspacial == null
                ? CriterioEspacialAnalisis.MISMA_CELDA
                : criterioEspacial;
    }

    public String getDescripcionEspacial() {
        return descripcionEspacial;
    }

    public void setDescripcionEspacial(String descripcionEspacial) {

        this.descripcionEspacial = limpiar(
                descripcionEspacial);
    }

    private String valorEvento(Integer id) {

        return id != null && id.intValue() > 0
                ? String.valueOf(id)
                : "—";
    }

    private String limpiar(String valor) {

        return valor == null ? "" : valor.trim();
    }
}
