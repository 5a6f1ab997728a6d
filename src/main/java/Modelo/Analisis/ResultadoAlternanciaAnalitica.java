/*
 * Describes an alternation in which an outer entity is followed by an intermediate entity and then
 * by the outer one again. It holds ids, names, an occurrence count, the mean window in seconds,
 * how many occurrences met a spatial criterion and the ids of the events involved. Numeric setters
 * clamp negatives to zero, and names are trimmed with null turned into empty.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.Set;

public class ResultadoAlternanciaAnalitica {
    private long idEntidadExterior;
    private long idEntidadIntermedia;
    private String entidadExterior = "";
    private String entidadIntermedia = "";
    private int ocurrencias;
    private double ventanaMediaSegundos;
    private int ocurrenciasCompatiblesEspacialmente;
    private String criterioEspacial = "";
    private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();

    public long getIdEntidadExterior() { return idEntidadExterior; }
    public void setIdEntidadExterior(long idEntidadExterior) { this.idEntidadExterior = Math.max(0, idEntidadExterior); }

    public long getIdEntidadIntermedia() { return idEntidadIntermedia; }
    public void setIdEntidadIntermedia(long idEntidadIntermedia) { this.idEntidadIntermedia = Math.max(0, idEntidadIntermedia); }

    public String getEntidadExterior() { return entidadExterior; }
    public void setEntidadExterior(String entidadExterior) { this.entidadExterior = limpiar(entidadExterior); }

    public String getEntidadIntermedia() { return entidadIntermedia; }
    public void setEntidadIntermedia(String entidadIntermedia) { this.entidadIntermedia = limpiar(entidadIntermedia); }

    public String getEntidadesVisible() { return entidadExterior + " / " + entidadIntermedia; }
    public String getPatronVisible() {
        return entidadExterior + " \u2192 " + entidadIntermedia + " \u2192 " + entidadExterior;
    }

    public int getOcurrencias() { return ocurrencias; }
    public void setOcurrencias(int ocurrencias) { this.ocurrencias = Math.max(0, ocurrencias); }

    public double getVentanaMediaSegundos() { return ventanaMediaSegundos; }
    public void setVentanaMediaSegundos(double ventanaMediaSegundos) {
        this.ventanaMediaSegundos = Math.max(0, ventanaMediaSegundos);
    }

    public int getOcurrenciasCompatiblesEspacialmente() { return ocurrenciasCompatiblesEspacialmente; }

    public void setOcurrenciasCompatiblesEspacialmente(int value) {
        ocurrenciasCompatiblesEspacialmente = Math.max(0, value);
    }

    public String getCriterioEspacial() { return criterioEspacial; }

    public void setCriterioEspacial(String value) { criterioEspacial = limpiar(value); }

    /**
     * Returns a dash when no occurrences are recorded. Otherwise it gives compatible over total
     * plus the criterion, so 2 compatible of 5 with criterion X gives "2/5 compatibles - X". The
     * two counts are not checked against each other.
     */
    public String getAmbitoEspacialVisible() {
        if (ocurrencias <= 0) {
            return "\u2014";
        }
        return ocurrenciasCompatiblesEspacialmente + "/" + ocurrencias
                + " compatibles - " + criterioEspacial;
    }

    /**
     * Null, zero and negative ids are ignored, so only positive event ids reach the set.
     */
    public void agregarIdEvento(Integer idEvento) {
        if (idEvento != null && idEvento > 0) {
            idsEventos.add(idEvento);
        }
    }

    /**
     * A null iterable does nothing; each element goes through agregarIdEvento and its filtering.
     */
    public void agregarIdsEventos(Iterable<Integer> eventos) {
        if (eventos == null) {
            return;
        }
        for (Integer idEvento : eventos) {
            agregarIdEvento(idEvento);
        }
    }

    /**
     * A read-only view over the live set, so ids added later also show up in a view obtained
     * earlier.
     */
    public Set<Integer> getIdsEventos() {
        return Collections.unmodifiableSet(idsEventos);
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
