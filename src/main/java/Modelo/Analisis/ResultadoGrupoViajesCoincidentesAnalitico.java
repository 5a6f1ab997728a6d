/*
 * Accumulates one group of coinciding trips. Descriptive fields (type, origin and destination
 * territories, time window, maximum gap in seconds) are set directly, while the collections grow
 * only through agregarCoincidencia. Each pair added contributes its two entity/trip sides, its
 * event ids and its references. Insertion-ordered sets keep the first occurrence of each value and
 * drop repeats. Counts and the " | "-joined texts are derived from those collections on demand,
 * and callers get only read-only views.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResultadoGrupoViajesCoincidentesAnalitico {

    private String id = "";
    private TipoGrupoViajesCoincidentesAnalitico tipo;
    private String territorioOrigen = "";
    private String territorioDestino = "";
    private LocalDateTime desde;
    private LocalDateTime hasta;
    private long diferenciaMaximaSegundos;

    private final LinkedHashSet<String> entidades = new LinkedHashSet<>();
    private final LinkedHashSet<String> viajes = new LinkedHashSet<>();
    private final List<ResultadoCoincidenciaViajeAnalitico> coincidencias = new ArrayList<>();
    private final LinkedHashSet<Integer> idsEventos = new LinkedHashSet<>();
    private final List<ReferenciaRegistroAnalitico> referencias = new ArrayList<>();
    /**
     * Holds the keys already used for references. A reference is appended to referencias only when
     * its key is new here, so this set and that list stay in step.
     */
    private final LinkedHashSet<String> clavesReferencias = new LinkedHashSet<>();

    public String getId() { return id; }
    public void setId(String v) { id = limpiar(v); }

    public TipoGrupoViajesCoincidentesAnalitico getTipo() { return tipo; }
    public void setTipo(TipoGrupoViajesCoincidentesAnalitico v) { tipo = v; }

    public String getTerritorioOrigen() { return territorioOrigen; }
    public void setTerritorioOrigen(String v) { territorioOrigen = limpiar(v); }

    public String getTerritorioDestino() { return territorioDestino; }
    public void setTerritorioDestino(String v) { territorioDestino = limpiar(v); }

    public LocalDateTime getDesde() { return desde; }
    public void setDesde(LocalDateTime v) { desde = v; }

    public LocalDateTime getHasta() { return hasta; }
    public void setHasta(LocalDateTime v) { hasta = v; }

    public long getDiferenciaMaximaSegundos() { return diferenciaMaximaSegundos; }
    public void setDiferenciaMaximaSegundos(long v) { diferenciaMaximaSegundos = Math.max(0, v); }

    public Set<String> getEntidades() { return Collections.unmodifiableSet(entidades); }
    public Set<String> getViajes() { return Collections.unmodifiableSet(viajes); }
    public List<ResultadoCoincidenciaViajeAnalitico> getCoincidencias() { return Collections.unmodifiableList(coincidencias); }
    public Set<Integer> getIdsEventos() { return Collections.unmodifiableSet(idsEventos); }
    public List<ReferenciaRegistroAnalitico> getReferencias() { return Collections.unmodifiableList(referencias); }

    /**
     * Null pairs are ignored. Every other pair is always appended, so getParesCompatibles counts
     * every non-null call, even when its entities, trips and references were all already present.
     */
    public void agregarCoincidencia(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null) return;
        coincidencias.add(c);
        agregarEntidadViaje(c.getEntidadA(), c.getViajeA());
        agregarEntidadViaje(c.getEntidadB(), c.getViajeB());
        idsEventos.addAll(c.getIdsEventos());
        for (ReferenciaRegistroAnalitico r : c.getReferencias()) agregarReferencia(r);
    }

    public int getCantidadEntidades() { return entidades.size(); }
    public int getCantidadViajes() { return viajes.size(); }
    public int getParesCompatibles() { return coincidencias.size(); }
    /**
     * Falls back to "Grupo coincidente" when no type has been set.
     */
    public String getTipoVisible() { return tipo == null ? "Grupo coincidente" : tipo.getTextoVisible(); }
    public String getEntidadesVisible() { return String.join(" | ", entidades); }
    public String getViajesVisible() { return String.join(" | ", viajes); }

    /**
     * An entity is recorded only when it is non-blank. A trip is stored with its entity as a
     * prefix, so equal trip names from different entities stay distinct: entity "A" with trip "T1"
     * gives "A · T1". A trip with a blank entity is stored bare, and a blank trip is not stored.
     */
    private void agregarEntidadViaje(String entidad, String viaje) {
        String e = limpiar(entidad);
        String v = limpiar(viaje);
        if (!e.isEmpty()) entidades.add(e);
        if (!v.isEmpty()) viajes.add(e.isEmpty() ? v : e + " · " + v);
    }

    /**
     * Builds a deduplication key by priority. The event id gives "G:<id>"; otherwise, when both
     * the other-source id and the record id are present, the key is "O:<source>:<record>";
     * otherwise it is the trimmed traceability key. A reference whose key is empty is never
     * stored, and only the first reference with a given key is kept.
     */
    private void agregarReferencia(ReferenciaRegistroAnalitico r) {
        if (r == null) return;
        String clave;
        if (r.getIdEvento() != null) {
            clave = "G:" + r.getIdEvento();
        } else if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
            clave = "O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente();
        } else {
            clave = limpiar(r.getClaveTrazabilidad());
        }
        if (!clave.isEmpty() && clavesReferencias.add(clave)) referencias.add(r);
    }

    private static String limpiar(String v) { return v == null ? "" : v.trim(); }
}
