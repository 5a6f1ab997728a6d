/*
 * Holds one entry of an analytical timeline: an optional start and end moment, several trimmed
 * text fields, a set of finding references and a set of event ids. Setters clean input as it
 * arrives. Null text becomes empty, and null or non-positive ids and blank references are dropped.
 * That lets the display getters build their strings without null checks. The collection getters
 * return read-only views over the live sets, so later additions show through views already handed
 * out.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entries only accumulate: no method removes an event id or a finding reference once it has been
 * added.
 */
public class RegistroCronologiaAnalitica {

    private LocalDateTime momento = null;
    private LocalDateTime hasta = null;
    private String entidades = "";
    private String tipoEvento = "";
    private String celdaLocalidad = "";
    private String observacion = "";

    /**
     * Insertion order is kept and duplicates are ignored; getReferenciasVisible joins the
     * references in that order.
     */
    private final LinkedHashSet<String> referenciasHallazgos =
            new LinkedHashSet<String>();

    // Ids de los eventos asociados al registro; el primero se expone como idEvento.
    private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();

    /**
     * Returns null when no id was ever accepted; otherwise it returns whichever id the set's
     * iterator yields first.
     */
    public Integer getIdEvento() {
        return idsEventos.isEmpty() ? null : idsEventos.iterator().next();
    }

    /**
     * Adds rather than replaces. Calling it with 5 and then 9 leaves both ids stored, and a null
     * or non-positive argument leaves the set untouched.
     */
    public void setIdEvento(Integer idEvento) {
        agregarIdEvento(idEvento);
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

    public String getEntidades() {
        return entidades;
    }

    public void setEntidades(String entidades) {
        this.entidades = limpiar(entidades);
    }

    public String getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(String tipoEvento) {
        this.tipoEvento = limpiar(tipoEvento);
    }

    public String getCeldaLocalidad() {
        return celdaLocalidad;
    }

    public void setCeldaLocalidad(String celdaLocalidad) {
        this.celdaLocalidad = limpiar(celdaLocalidad);
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String observacion) {
        this.observacion = limpiar(observacion);
    }

    /**
     * The value is trimmed before the blank check, so " H1 " and "H1" end up as one entry, and
     * null or whitespace-only ids are skipped.
     */
    public void agregarReferenciaHallazgo(String idHallazgo) {
        String valor = limpiar(idHallazgo);
        if (!valor.isEmpty()) {
            referenciasHallazgos.add(valor);
        }
    }

    public Set<String> getReferenciasHallazgos() {
        return Collections.unmodifiableSet(referenciasHallazgos);
    }

    /**
     * Joins the references with " | " in insertion order, e.g. H1 then H2 gives "H1 | H2"; with no
     * references it returns an empty string.
     */
    public String getReferenciasVisible() {
        StringBuilder sb = new StringBuilder();
        for (String referencia : referenciasHallazgos) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(referencia);
        }
        return sb.toString();
    }

    /**
     * Only strictly positive ids are kept; 0, negatives and null are ignored without error.
     */
    public void agregarIdEvento(Integer idEvento) {
        if (idEvento != null && idEvento.intValue() > 0) {
            idsEventos.add(idEvento);
        }
    }

    /**
     * A null iterable is a no-op, and each element goes through agregarIdEvento, so null or
     * non-positive elements are skipped one by one.
     */
    public void agregarIdsEventos(Iterable<Integer> valores) {
        if (valores == null) {
            return;
        }

        for (Integer id : valores) {
            agregarIdEvento(id);
        }
    }

    public Set<Integer> getIdsEventos() {
        return Collections.unmodifiableSet(idsEventos);
    }

    public int getCantidadEventos() {
        return idsEventos.size();
    }

    /**
     * Three cases: no ids gives "—", one id gives that number, and more gives a count, e.g. three
     * ids give "3 eventos".
     */
    public String getEventosVisible() {
        if (idsEventos.isEmpty()) {
            return "—";
        }

        if (idsEventos.size() == 1) {
            return String.valueOf(idsEventos.iterator().next());
        }

        return idsEventos.size() + " eventos";
    }

    /**
     * Uses LocalDateTime.toString. With only hasta set it shows hasta. With only momento set, or
     * both equal, it shows momento once. Otherwise it shows both joined by " — ".
     */
    public String getPeriodoVisible() {
        if (momento == null && hasta == null) {
            return "—";
        }

        if (momento == null) {
            return String.valueOf(hasta);
        }

        if (hasta == null || momento.equals(hasta)) {
            return String.valueOf(momento);
        }

        return momento + " — " + hasta;
    }

    /**
     * Shared by every text setter, so the text getters never return null.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
