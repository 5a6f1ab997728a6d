/*
 * Builds the per-event contexts used for KMZ/KML export, from cell events read through the DAOs or
 * passed in by the caller. Every contextualizing path first drops null events. All but the
 * unassigned one then load event-to-subscriber relations in a single call for every positive event
 * id, deduplicate each event's subscribers and turn them into labels. The General, per-subscriber
 * and unassigned preparers differ only in which events they read and which context factory they
 * use. Only contextualizar consults the configuration to decide whether one event becomes several
 * contexts.
 */
package Servicios;

import DAO.AbonadoDAO;
import DAO.EventoAbonadoDAO;
import DAO.EventoCeldaDAO;

import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Renvatix.ConfiguracionExportacionKMZ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Arma los contextos de abonado con los que {@link Renvatix.ExportadorKMZ} y
 * {@link Renvatix.GeneradorKML} exportan los eventos: General, por abonado o SIN ASIGNAR.
 *
 * <p>Un evento compartido por varios abonados da un contexto por abonado cuando la exportación
 * los distingue; la vista General conserva un único contexto por evento.</p>
 */
public class ServicioExportacionKMZAbonados {

    /**
     * The DAOs are created with the service and shared by every call made on this instance.
     */
    private final EventoCeldaDAO eventoCeldaDAO = new EventoCeldaDAO();
    private final AbonadoDAO abonadoDAO = new AbonadoDAO();
    private final EventoAbonadoDAO eventoAbonadoDAO = new EventoAbonadoDAO();

    // ================= Listados =================

    /** Abonados activos con al menos un evento asignado, en el orden del listado de activos. */
    public List<Abonado> listarAbonadosActivosConEventos() {
        // Counts keyed by subscriber id. A subscriber missing from the map, or with a zero count,
        // is left out of the result.
        Map<Long, Integer> conteos = eventoCeldaDAO.contarPorAbonadosActivos();
        List<Abonado> resultado = new ArrayList<>();
        for (Abonado abonado : abonadoDAO.listarActivos()) {
            // Entries without an id cannot be matched against the counts, so they are skipped.
            if (abonado == null || abonado.getIdAbonado() == null) {
                continue;
            }
            Integer cantidad = conteos.get(abonado.getIdAbonado());
            if (cantidad != null && cantidad > 0) {
                resultado.add(abonado);
            }
        }
        return resultado;
    }

    public List<EventoCelda> listarEventosSinAsignar() {
        return eventoCeldaDAO.listarSinAsignar();
    }

    // ================= Preparación desde la Base de Datos =================

    /** Todos los eventos de la base, contextualizados según la configuración. */
    public List<ContextoEventoKMZ> prepararGeneral(ConfiguracionExportacionKMZ configuracion) {
        return contextualizar(eventoCeldaDAO.listarTodos(), configuracion);
    }

    /** Los eventos asignados al abonado, todos en su contexto. */
    public List<ContextoEventoKMZ> prepararAbonado(Abonado abonado, ConfiguracionExportacionKMZ configuracion) {
        // Subscribers without a stored id have no assignments to read.
        if (abonado == null || abonado.getIdAbonado() == null || abonado.getIdAbonado() <= 0L) {
            return new ArrayList<>();
        }
        return contextualizarAbonado(eventoCeldaDAO.listarPorAbonado(abonado.getIdAbonado()),
                abonado, configuracion);
    }

    public List<ContextoEventoKMZ> prepararSinAsignar(ConfiguracionExportacionKMZ configuracion) {
        return contextualizarSinAsignar(listarEventosSinAsignar(), configuracion);
    }

    // ================= Contextualización de eventos dados =================

    /**
     * Cuando la configuración agrupa o colorea por abonado, cada evento se expande en un contexto
     * por abonado relacionado (o uno SIN ASIGNAR si no tiene). Si no, queda un contexto por evento
     * que sólo lista sus abonados relacionados para la etiqueta.
     */
    public List<ContextoEventoKMZ> contextualizar(List<EventoCelda> eventos,
                                                  ConfiguracionExportacionKMZ configuracion) {
        List<EventoCelda> validos = filtrarNulos(eventos);
        Map<Integer, List<Abonado>> relaciones = relacionesDe(validos);
        // A null configuration means no expansion, so each event yields exactly one context.
        boolean expandir = configuracion != null && configuracion.requiereContextoAbonado();
        List<ContextoEventoKMZ> resultado = new ArrayList<>();
        for (EventoCelda evento : validos) {
            List<Abonado> abonados = abonadosDe(evento, relaciones);
            List<String> descripciones = describir(abonados);
            if (!expandir) {
                ContextoEventoKMZ contexto = ContextoEventoKMZ.sinContexto(evento);
                contexto.setAbonadosRelacionados(descripciones);
                resultado.add(contexto);
            } else if (abonados.isEmpty()) {
                ContextoEventoKMZ contexto = ContextoEventoKMZ.sinAsignar(evento);
                resultado.add(contexto);
            } else {
                // Example: an event related to subscribers A and B yields two contexts, one for A
                // and one for B. Both list the descriptions of A and B.
                for (Abonado abonado : abonados) {
                    ContextoEventoKMZ contexto = ContextoEventoKMZ.paraAbonado(evento, abonado);
                    contexto.setAbonadosRelacionados(descripciones);
                    resultado.add(contexto);
                }
            }
        }
        return resultado;
    }

    /**
     * Un contexto GENERAL por evento, aunque el evento pertenezca a varios abonados: la vista
     * General ya contiene el conjunto completo y no duplica eventos compartidos.
     */
    public List<ContextoEventoKMZ> contextualizarGeneralSinExpandir(List<EventoCelda> eventos) {
        List<EventoCelda> validos = filtrarNulos(eventos);
        Map<Integer, List<Abonado>> relaciones = relacionesDe(validos);
        List<ContextoEventoKMZ> resultado = new ArrayList<>();
        for (EventoCelda evento : validos) {
            ContextoEventoKMZ contexto = ContextoEventoKMZ.sinContexto(evento);
            // The same GENERAL key and number the map gives rows of the General view.
            contexto.setClaveAbonado("GENERAL");
            contexto.setNumeroAbonado("GENERAL");
            contexto.setAbonadosRelacionados(describir(abonadosDe(evento, relaciones)));
            resultado.add(contexto);
        }
        return resultado;
    }

    /** Cada evento en el contexto del abonado dado, como en su pestaña. */
    public List<ContextoEventoKMZ> contextualizarAbonado(List<EventoCelda> eventos, Abonado abonado,
                                                        ConfiguracionExportacionKMZ configuracion) {
        // Without a subscriber there is nothing to attach the events to, so an empty list is
        // returned even when events are given.
        if (abonado == null) {
            return new ArrayList<>();
        }
        List<EventoCelda> validos = filtrarNulos(eventos);
        Map<Integer, List<Abonado>> relaciones = relacionesDe(validos);
        List<ContextoEventoKMZ> resultado = new ArrayList<>();
        for (EventoCelda evento : validos) {
            // The given subscriber is used for every event, even when the relation query lists
            // others for it. Those others still appear in the related-subscriber labels.
            ContextoEventoKMZ contexto = ContextoEventoKMZ.paraAbonado(evento, abonado);
            contexto.setAbonadosRelacionados(describir(abonadosDe(evento, relaciones)));
            resultado.add(contexto);
        }
        return resultado;
    }

    public List<ContextoEventoKMZ> contextualizarSinAsignar(List<EventoCelda> eventos,
                                                           ConfiguracionExportacionKMZ configuracion) {
        List<ContextoEventoKMZ> resultado = new ArrayList<>();
        // No relation lookup happens here: every non-null event gets the unassigned context and no
        // related-subscriber list.
        for (EventoCelda evento : filtrarNulos(eventos)) {
            resultado.add(ContextoEventoKMZ.sinAsignar(evento));
        }
        return resultado;
    }

    // ================= Apoyo =================

    private static List<EventoCelda> filtrarNulos(List<EventoCelda> eventos) {
        // Always returns a new list, empty for null input, so callers can iterate it without
        // further checks.
        List<EventoCelda> validos = new ArrayList<>();
        if (eventos != null) {
            for (EventoCelda evento : eventos) {
                if (evento != null) {
                    validos.add(evento);
                }
            }
        }
        return validos;
    }

    /** One query (in batches) for every event with a positive id; none when there is no such id. */
    private Map<Integer, List<Abonado>> relacionesDe(List<EventoCelda> eventos) {
        List<Integer> ids = new ArrayList<>();
        for (EventoCelda evento : eventos) {
            // Events with a null, zero or negative id are not queried, and abonadosDe later
            // resolves them to no subscribers.
            if (evento.getIdEvento() != null && evento.getIdEvento() > 0) {
                ids.add(evento.getIdEvento());
            }
        }
        // Skipping the DAO when no id qualifies avoids issuing a query with an empty id list.
        return ids.isEmpty() ? Collections.<Integer, List<Abonado>>emptyMap()
                : eventoAbonadoDAO.listarAbonadosPorEventos(ids);
    }

    /** Related subscribers of the event, one per id, in the order the relation query gives. */
    private static List<Abonado> abonadosDe(EventoCelda evento, Map<Integer, List<Abonado>> relaciones) {
        // A null id looks nothing up. An absent or empty relation list returns a shared immutable
        // empty list.
        List<Abonado> lista = evento.getIdEvento() == null ? null : relaciones.get(evento.getIdEvento());
        if (lista == null || lista.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Object, Abonado> unicos = new LinkedHashMap<>();
        for (Abonado abonado : lista) {
            if (abonado != null) {
                // Keyed by subscriber id, so repeated rows for the same id collapse into the first
                // one seen. A subscriber with a null id is keyed by the object itself.
                // LinkedHashMap keeps the first-seen order.
                unicos.putIfAbsent(abonado.getIdAbonado() == null ? abonado : abonado.getIdAbonado(), abonado);
            }
        }
        return new ArrayList<>(unicos.values());
    }

    /**
     * Labels come from ServicioSincronizacionMapa.describirAbonado, in the same order as the
     * subscribers.
     */
    private static List<String> describir(List<Abonado> abonados) {
        List<String> descripciones = new ArrayList<>();
        for (Abonado abonado : abonados) {
            descripciones.add(ServicioSincronizacionMapa.describirAbonado(abonado));
        }
        return descripciones;
    }
}
