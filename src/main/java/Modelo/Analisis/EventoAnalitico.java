/*
 * Wraps a cell event (EventoCelda) with an analytical type, the subscriber ids linked to it and
 * how each was assigned, and the import source types that reported it. The setters replace null
 * with a new EventoCelda or with OTRO, so these getters don't return null. The add methods drop
 * ids of 0 or less and blank source names. The three collections keep insertion order and are
 * exposed as read-only views.
 */
package Modelo.Analisis;

import Herramientas.NormalizadorFechaHora;

import Modelo.EventoCelda;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EventoAnalitico {

    private EventoCelda evento = new EventoCelda();
    private TipoEventoAnalisis tipoAnalitico = TipoEventoAnalisis.OTRO;
    private final LinkedHashSet<Long> idsAbonadosRelacionados = new LinkedHashSet<>();
    private final LinkedHashMap<Long, String> origenAsignacionPorAbonado = new LinkedHashMap<>();
    private final LinkedHashSet<String> tiposFuenteImportacion = new LinkedHashSet<>();

    public EventoCelda getEvento() {
        return evento;
    }

    public void setEvento(EventoCelda evento) {
        this.evento = evento == null ? new EventoCelda() : evento;
    }

    public TipoEventoAnalisis getTipoAnalitico() {
        return tipoAnalitico;
    }

    public void setTipoAnalitico(TipoEventoAnalisis tipoAnalitico) {
        this.tipoAnalitico = tipoAnalitico == null ? TipoEventoAnalisis.OTRO : tipoAnalitico;
    }

    /**
     * Adding an id again keeps its original position in both collections but replaces its recorded
     * origin with the newest value; a null origin is stored as an empty string.
     */
    public void agregarRelacionAbonado(long idAbonado, String origenAsignacion) {
        if (idAbonado <= 0) {
            return;
        }
        idsAbonadosRelacionados.add(idAbonado);
        origenAsignacionPorAbonado.put(idAbonado, origenAsignacion == null ? "" : origenAsignacion.trim());
    }

    /**
     * A read-only view rather than a copy, so it reflects relations added later to this event.
     */
    public Set<Long> getIdsAbonadosRelacionados() {
        return Collections.unmodifiableSet(idsAbonadosRelacionados);
    }

    public Map<Long, String> getOrigenAsignacionPorAbonado() {
        return Collections.unmodifiableMap(origenAsignacionPorAbonado);
    }

    /**
     * Blank or null values are ignored, and duplicates collapse because the set keeps each value
     * once, in first-seen order.
     */
    public void agregarTipoFuenteImportacion(String tipoFuente) {
        String valor = tipoFuente == null ? "" : tipoFuente.trim();
        if (!valor.isEmpty()) {
            tiposFuenteImportacion.add(valor);
        }
    }

    public Set<String> getTiposFuenteImportacion() {
        return Collections.unmodifiableSet(tiposFuenteImportacion);
    }

    /**
     * Parsing is delegated to NormalizadorFechaHora.intentarParsear with the event's start text;
     * what comes back for text it cannot parse is decided there.
     */
    public LocalDateTime getInicioTemporal() {
        return NormalizadorFechaHora.intentarParsear(evento == null ? "" : evento.getInicio());
    }
}
