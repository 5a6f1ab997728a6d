/*
 * Accumulates the events seen between two entities, counting each distinct event once. It keeps
 * separate tallies for calls and SMS and tracks the earliest and latest moment. Only
 * registrarEvento changes the counts or the time range. Ids are clamped at zero and names are
 * trimmed, with null becoming "".
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

public class ResultadoRelacionDirectaAnalitica {
    private long idEntidadA = 0; private long idEntidadB = 0; private String entidadA = ""; private String entidadB = ""; private int eventos = 0; private int llamadas = 0; private int sms = 0; private LocalDateTime primera = null; private LocalDateTime ultima = null; private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();
    public long getIdEntidadA() { return idEntidadA; } public void setIdEntidadA(long v) { idEntidadA = Math.max(0L, v); } public long getIdEntidadB() { return idEntidadB; } public void setIdEntidadB(long v) { idEntidadB = Math.max(0L, v); } public String getEntidadA() { return entidadA; } public void setEntidadA(String v) { entidadA = limpiar(v); } public String getEntidadB() { return entidadB; } public void setEntidadB(String v) { entidadB = limpiar(v); }
    public int getEventos() { return eventos; } public int getLlamadas() { return llamadas; } public int getSms() { return sms; } public LocalDateTime getPrimera() { return primera; } public LocalDateTime getUltima() { return ultima; } public Set<Integer> getIdsEventos() { return Collections.unmodifiableSet(idsEventos); }
    /**
     * A positive id already present returns early, so repeats count once. A null or non-positive
     * id skips the check and always counts, so registering null twice gives eventos 2. Types other
     * than LLAMADA and SMS raise only eventos. A null momento is counted but leaves primera and
     * ultima unchanged.
     */
    public void registrarEvento(Integer idEvento, TipoEventoAnalisis tipo, LocalDateTime momento) { if (idEvento != null && idEvento > 0 && !idsEventos.add(idEvento)) { return; } eventos++; if (tipo == TipoEventoAnalisis.LLAMADA) { llamadas++; } else if (tipo == TipoEventoAnalisis.SMS) { sms++; } if (momento != null) { if (primera == null || momento.isBefore(primera)) { primera = momento; } if (ultima == null || momento.isAfter(ultima)) { ultima = momento; } } }
    private String limpiar(String v) { return v == null ? "" : v.trim(); }
}
