/*
 * Tracks one contact across several entities. Per-entity counters live in maps keyed by entity id,
 * kept in first-registration order, and totals are summed on demand. registrarInteraccion is the
 * only path that fills them. It ignores non-positive entity ids and keeps the first label seen for
 * each entity. It also deduplicates on the pair of entity and positive event id, so an event
 * repeated for one entity counts once, while the same event under another entity counts again
 * there. Every labelled entity therefore has at least one counted event.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ResultadoContactoEntidadAnalitica {
    private String claveNormalizada = "";
    private String numeroMostrado = "";
    private final LinkedHashMap<Long, String> etiquetasEntidades = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Integer> eventosPorEntidad = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Integer> llamadasPorEntidad = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Integer> smsPorEntidad = new LinkedHashMap<>();
    /**
     * Receives each positive event id the first time it is registered for some entity; exposed
     * only as a read-only view.
     */
    private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();
    /**
     * Keys of the form "entity:event", e.g. "7:42". They decide whether an interaction is a repeat
     * for that entity.
     */
    private final LinkedHashSet<String> marcasEventoEntidad = new LinkedHashSet<>();
    private LocalDateTime primera = null;
    private LocalDateTime ultima = null;

    public String getClaveNormalizada() {
        return claveNormalizada;
    }

    public void setClaveNormalizada(String claveNormalizada) {
        this.claveNormalizada = limpiar(claveNormalizada);
    }

    public String getNumeroMostrado() {
        return numeroMostrado;
    }

    public void setNumeroMostrado(String numeroMostrado) {
        this.numeroMostrado = limpiar(numeroMostrado);
    }

    public int getCantidadEntidades() {
        return etiquetasEntidades.size();
    }

    public Set<Long> getIdsEntidades() {
        // A copy of the key set, so the result does not follow later registrations, unlike the
        // live map views below.
        return Collections.unmodifiableSet(new LinkedHashSet<Long>(etiquetasEntidades.keySet()));
    }

    public Map<Long, String> getEtiquetasEntidades() {
        return Collections.unmodifiableMap(etiquetasEntidades);
    }

    public Map<Long, Integer> getEventosPorEntidad() {
        return Collections.unmodifiableMap(eventosPorEntidad);
    }

    public int getEventosEntidad(long idEntidad) {
        return eventosPorEntidad.getOrDefault(idEntidad, 0);
    }

    /**
     * Summed over entities. Event 42 registered for entities 7 and 9 gives getEventos 2, while
     * getIdsEventos holds 42 only once.
     */
    public int getEventos() {
        return sumar(eventosPorEntidad);
    }

    public int getLlamadas() {
        return sumar(llamadasPorEntidad);
    }

    public int getSms() {
        return sumar(smsPorEntidad);
    }

    public LocalDateTime getPrimera() {
        return primera;
    }

    public LocalDateTime getUltima() {
        return ultima;
    }

    public Set<Integer> getIdsEventos() {
        return Collections.unmodifiableSet(idsEventos);
    }

    /**
     * Joins labels in first-registration order with " | ", e.g. "A | B". A blank label still adds
     * a separator.
     */
    public String getEntidadesVisible() {
        StringBuilder sb = new StringBuilder();
        for (String etiqueta : etiquetasEntidades.values()) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(etiqueta);
        }
        return sb.toString();
    }

    /**
     * Empty unless exactly one entity has been registered; then it returns that entity's label.
     */
    public String getEntidadExclusivaVisible() {
        if (etiquetasEntidades.size() != 1) {
            return "";
        }
        return etiquetasEntidades.values().iterator().next();
    }

    public void registrarInteraccion(long idEntidad,
                                     String etiquetaEntidad,
                                     Integer idEvento,
                                     TipoEventoAnalisis tipo,
                                     LocalDateTime momento) {
        if (idEntidad <= 0) {
            return;
        }
        // putIfAbsent runs before deduplication and keeps the first label, so a later, different
        // label for the same entity is ignored.
        etiquetasEntidades.putIfAbsent(idEntidad, limpiar(etiquetaEntidad));
        // A null id maps to 0 here, but the key is consulted only for positive ids.
        String claveEventoEntidad = idEntidad + ":" + (idEvento == null ? 0 : idEvento);
        boolean yaRegistradoParaEntidad = false;
        // Null or non-positive event ids skip deduplication, so each such call counts as a new
        // event.
        if (idEvento != null && idEvento > 0) {
            yaRegistradoParaEntidad = marcasEventoEntidad.contains(claveEventoEntidad);
            if (!yaRegistradoParaEntidad) {
                marcasEventoEntidad.add(claveEventoEntidad);
                idsEventos.add(idEvento);
            }
        }
        if (yaRegistradoParaEntidad) {
            return;
        }
        incrementar(eventosPorEntidad, idEntidad);
        if (tipo == TipoEventoAnalisis.LLAMADA) {
            incrementar(llamadasPorEntidad, idEntidad);
        } else if (tipo == TipoEventoAnalisis.SMS) {
            incrementar(smsPorEntidad, idEntidad);
        }
        // Only interactions that passed deduplication can move the first and last timestamps.
        if (momento != null) {
            if (primera == null || momento.isBefore(primera)) {
                primera = momento;
            }
            if (ultima == null || momento.isAfter(ultima)) {
                ultima = momento;
            }
        }
    }

    private void incrementar(Map<Long, Integer> mapa, long idEntidad) {
        mapa.put(idEntidad, mapa.getOrDefault(idEntidad, 0) + 1);
    }

    /**
     * Null values are skipped.
     */
    private int sumar(Map<Long, Integer> mapa) {
        int total = 0;
        for (Integer valor : mapa.values()) {
            if (valor != null) {
                total += valor.intValue();
            }
        }
        return total;
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
