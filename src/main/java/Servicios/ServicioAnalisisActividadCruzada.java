/*
 * Measures how several analysed entities act around the same times. It works from a list of events
 * and a configuration that gives a time window in minutes, a minimum recurrence and a spatial
 * criterion. Events are first tied to exactly one selected entity and kept as time-sorted
 * observations per entity. Pairwise coincidences are counted with a sliding window over each
 * pair's lists, while successions and A-B-A alternations are read from adjacent items of one
 * merged, sorted sequence. Three flags switch the temporal, space-temporal and sequence parts on
 * or off. The counts go into a ResultadoActividadCruzada and, when a relational result is given,
 * are copied into its matrix and links.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConjuntoIdsEventos;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.ResultadoActividadCruzada;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoAnalisisRelacional;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoMatrizRelacional;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoSucesionAnalitica;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Servicio de cálculo de actividad compartida, actividad secuencial y
 * alternancia entre dos o varias entidades analizadas.
 */
public class ServicioAnalisisActividadCruzada {

    /**
     * One spatial evaluator is created per service and reused for every pair of events compared in
     * coincidences, successions and alternations.
     */
    private final ServicioRelacionEspacialAnalitica servicioEspacial
            = new ServicioRelacionEspacialAnalitica();

    /**
     * Runs the full analysis with temporal coincidences, space-temporal coincidences and sequences
     * all enabled.
     */
    public ResultadoActividadCruzada ejecutar(ConfiguracionAnalisis configuracion,
                                              List<EntidadAnalitica> entidades,
                                              List<EventoAnalitico> eventos,
                                              ResultadoAnalisisRelacional relacional) {
        return ejecutar(configuracion, entidades, eventos, relacional, true, true, true);
    }

    /**
     * The flags decide which parts are computed and which matrix metrics and link fields are
     * written. Example: with calcularEspacioTemporales false, the coincidence list stays empty,
     * successions carry the notice that no spatial component was requested, and alternations
     * report zero spatially compatible occurrences.
     */
    public ResultadoActividadCruzada ejecutar(ConfiguracionAnalisis configuracion,
                                              List<EntidadAnalitica> entidades,
                                              List<EventoAnalitico> eventos,
                                              ResultadoAnalisisRelacional relacional,
                                              boolean calcularTemporales,
                                              boolean calcularEspacioTemporales,
                                              boolean calcularSecuenciasTemporales) {
        ResultadoActividadCruzada salida = new ResultadoActividadCruzada();
        // With no configuration or fewer than two list entries there is nothing to pair. The empty
        // result is still merged into the relational result, so the requested metrics are enabled
        // and the links receive the empty result's values.
        if (configuracion == null || entidades == null || entidades.size() < 2) {
            integrarResultadoEnRelacional(salida, entidades, relacional,
                    calcularTemporales, calcularEspacioTemporales, calcularSecuenciasTemporales);
            return salida;
        }

        // Entities are indexed by id first, because events are later attributed only to ids
        // present in this map.
        Map<Long, EntidadAnalitica> entidadPorId = construirEntidades(entidades);
        Map<Long, List<Observacion>> observacionesPorEntidad = construirObservacionesPorEntidad(entidadPorId, eventos);

        // Insertion-ordered maps keep pairs in the order the nested entity loop visits them.
        LinkedHashMap<String, Integer> temporalesPorPar = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, Integer> espacioTemporalesPorPar = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, ConjuntoIdsEventos> idsTemporalesPorPar
                = new LinkedHashMap<String, ConjuntoIdsEventos>();
        List<ResultadoCoincidenciaAnalitica> coincidencias = new ArrayList<ResultadoCoincidenciaAnalitica>();

        // Coincidences need only the per-entity lists, while the sequence steps below need the
        // merged list.
        if (calcularTemporales || calcularEspacioTemporales) {
            calcularCoincidencias(configuracion, entidades, observacionesPorEntidad,
                    temporalesPorPar, espacioTemporalesPorPar, idsTemporalesPorPar, coincidencias,
                    calcularTemporales, calcularEspacioTemporales);
        }

        // Successions and alternations read the same merged sequence, which is built once here.
        // The spatial flag only controls whether they ask the spatial service for detail.
        List<Observacion> secuenciaGlobal = calcularSecuenciasTemporales
                ? construirSecuenciaGlobalUnivoca(observacionesPorEntidad)
                : new ArrayList<Observacion>();
        ResultadoSucesiones resultadoSucesiones = calcularSecuenciasTemporales
                ? calcularSucesiones(configuracion, secuenciaGlobal, calcularEspacioTemporales)
                : new ResultadoSucesiones();
        List<ResultadoAlternanciaAnalitica> alternancias = calcularSecuenciasTemporales
                ? calcularAlternancias(configuracion, secuenciaGlobal, calcularEspacioTemporales)
                : new ArrayList<ResultadoAlternanciaAnalitica>();

        salida.setCoincidenciasTemporalesPorPar(temporalesPorPar);
        salida.setCoincidenciasEspacioTemporalesPorPar(espacioTemporalesPorPar);
        salida.setIdsEventosCoincidenciasTemporalesPorPar(idsTemporalesPorPar);
        salida.setCoincidenciasEspacioTemporales(coincidencias);

        // Directional counts include every qualifying succession, while the visible list holds
        // only pairs that reach the minimum recurrence, so the two can differ for rare pairs.
        salida.setSucesionesDireccionalesPorPar(resultadoSucesiones.conteosDireccionales);
        salida.setSucesiones(resultadoSucesiones.sucesionesVisibles);
        salida.setAlternancias(alternancias);

        // Merging runs last, after every part of salida is filled, because it reads the counts
        // back through the result's getters.
        integrarResultadoEnRelacional(salida, entidades, relacional,
                calcularTemporales, calcularEspacioTemporales, calcularSecuenciasTemporales);
        return salida;
    }

    /**
     * Keys entities by id and drops null entries and ids of zero or less. A repeated id keeps the
     * later entity but stays at the earlier position in iteration order.
     */
    private Map<Long, EntidadAnalitica> construirEntidades(List<EntidadAnalitica> entidades) {
        LinkedHashMap<Long, EntidadAnalitica> salida = new LinkedHashMap<Long, EntidadAnalitica>();
        if (entidades == null) {
            return salida;
        }
        for (EntidadAnalitica entidad : entidades) {
            if (entidad != null && entidad.getIdAbonado() > 0L) {
                salida.put(entidad.getIdAbonado(), entidad);
            }
        }
        return salida;
    }

    /**
     * Every known id gets an empty list up front, so the later get(id) never returns null. Ids
     * returned by obtenerRelacionSeleccionadaUnivoca are always keys of entidadPorId.
     */
    private Map<Long, List<Observacion>> construirObservacionesPorEntidad(
            Map<Long, EntidadAnalitica> entidadPorId,
            List<EventoAnalitico> eventos) {
        LinkedHashMap<Long, List<Observacion>> salida = new LinkedHashMap<Long, List<Observacion>>();
        for (Long id : entidadPorId.keySet()) {
            salida.put(id, new ArrayList<Observacion>());
        }
        if (eventos == null) {
            return salida;
        }
        // An event is dropped when it or its wrapped event is null, when it has no start time, or
        // when it cannot be tied to exactly one selected entity.
        for (EventoAnalitico evento : eventos) {
            if (evento == null || evento.getEvento() == null) {
                continue;
            }
            LocalDateTime momento = evento.getInicioTemporal();
            if (momento == null) {
                continue;
            }
            Long id = obtenerRelacionSeleccionadaUnivoca(evento, entidadPorId);
            if (id == null) {
                continue;
            }
            EntidadAnalitica entidad = entidadPorId.get(id);
            salida.get(id).add(new Observacion(entidad, evento, momento));
        }
        // Each list is sorted by time so that the sliding window in calcularCoincidencias can
        // advance its start index in one direction only.
        Comparator<Observacion> comparador = comparadorObservaciones();
        for (List<Observacion> lista : salida.values()) {
            lista.sort(comparador);
        }
        return salida;
    }

    /**
     * Compares every unordered pair of list entries once (i before j). For each observation of A,
     * it scans only the B observations inside the window around it. Each matching pair of
     * observations counts once, so one A event near three B events adds three.
     */
    private void calcularCoincidencias(ConfiguracionAnalisis configuracion,
                                       List<EntidadAnalitica> entidades,
                                       Map<Long, List<Observacion>> observacionesPorEntidad,
                                       Map<String, Integer> temporalesPorPar,
                                       Map<String, Integer> espacioTemporalesPorPar,
                                       Map<String, ConjuntoIdsEventos> idsTemporalesPorPar,
                                       List<ResultadoCoincidenciaAnalitica> coincidencias,
                                       boolean calcularTemporales,
                                       boolean calcularEspacioTemporales) {
        // Window in seconds: 10 minutes gives 600, so an A event at 12:00:00 matches B events from
        // 11:50:00 to 12:10:00, both ends included.
        long ventanaSegundos = configuracion.getVentanaTemporalMinutos() * 60L;
        // Numbering is shared across all pairs and follows discovery order, not the final sorted
        // order.
        int correlativo = 1;
        for (int i = 0; i < entidades.size(); i++) {
            EntidadAnalitica entidadA = entidades.get(i);
            List<Observacion> listaA = observacionesPorEntidad
                    .getOrDefault(entidadA.getIdAbonado(), new ArrayList<Observacion>());
            for (int j = i + 1; j < entidades.size(); j++) {
                EntidadAnalitica entidadB = entidades.get(j);
                List<Observacion> listaB = observacionesPorEntidad
                        .getOrDefault(entidadB.getIdAbonado(), new ArrayList<Observacion>());
                int temporales = 0;
                int espacioTemporales = 0;
                // inicioB only moves forward. Since listA is sorted, a B observation before one
                // A's lower bound is also before the lower bound of every later A.
                int inicioB = 0;
                String clavePar = ResultadoActividadCruzada.claveParSimetrica(
                        entidadA.getIdAbonado(), entidadB.getIdAbonado());
                // The id set is created for every pair even when temporal counting is off, so the
                // map holds an entry, possibly empty, for each pair.
                ConjuntoIdsEventos idsTemporales = idsTemporalesPorPar.computeIfAbsent(
                        clavePar, k -> new ConjuntoIdsEventos());
                for (Observacion a : listaA) {
                    LocalDateTime limiteInferior = a.momento.minusSeconds(ventanaSegundos);
                    LocalDateTime limiteSuperior = a.momento.plusSeconds(ventanaSegundos);
                    while (inicioB < listaB.size()
                            && listaB.get(inicioB).momento.isBefore(limiteInferior)) {
                        inicioB++;
                    }
                    for (int k = inicioB; k < listaB.size(); k++) {
                        Observacion b = listaB.get(k);
                        if (b.momento.isAfter(limiteSuperior)) {
                            break;
                        }
                        // The same event linked under both entities never counts as a coincidence
                        // with itself.
                        if (mismoEvento(a.evento, b.evento)) {
                            continue;
                        }
                        // Keeps only pairs whose whole-second gap is within the window.
                        long diferencia = Math.abs(Duration.between(a.momento, b.momento).getSeconds());
                        if (diferencia > ventanaSegundos) {
                            continue;
                        }
                        // Temporal ids go into a set, so an event matched several times is listed
                        // once, while the count still grows with each match.
                        if (calcularTemporales) {
                            temporales++;
                            agregarIdEvento(idsTemporales, idEvento(a.evento));
                            agregarIdEvento(idsTemporales, idEvento(b.evento));
                        }
                        // Spatial evaluation is skipped entirely when it is not requested.
                        if (!calcularEspacioTemporales) {
                            continue;
                        }
                        ServicioRelacionEspacialAnalitica.EvaluacionEspacial espacial
                                = servicioEspacial.evaluar(a.evento.getEvento(), b.evento.getEvento(), configuracion);
                        if (espacial.isCompatible()) {
                            espacioTemporales++;
                            ResultadoCoincidenciaAnalitica coincidencia = new ResultadoCoincidenciaAnalitica();
                            // The first compatible match becomes ET-0001 and the twelfth becomes
                            // ET-0012.
                            coincidencia.setIdCoincidencia(String.format("ET-%04d", correlativo++));
                            coincidencia.setIdEntidadA(entidadA.getIdAbonado());
                            coincidencia.setIdEntidadB(entidadB.getIdAbonado());
                            coincidencia.setEntidadA(entidadA.getEtiquetaVisible());
                            coincidencia.setEntidadB(entidadB.getEtiquetaVisible());
                            coincidencia.setIdEventoA(idEvento(a.evento));
                            coincidencia.setIdEventoB(idEvento(b.evento));
                            coincidencia.setMomentoA(a.momento);
                            coincidencia.setMomentoB(b.momento);
                            coincidencia.setDiferenciaSegundos(diferencia);
                            coincidencia.setCriterioEspacial(configuracion.getCriterioEspacial());
                            coincidencia.setDescripcionEspacial(espacial.getDescripcion());
                            coincidencias.add(coincidencia);
                        }
                    }
                }
                // Counts are stored only for enabled parts, so a disabled part leaves its map
                // empty rather than filled with zeros.
                if (calcularTemporales) {
                    temporalesPorPar.put(clavePar, temporales);
                }
                if (calcularEspacioTemporales) {
                    espacioTemporalesPorPar.put(clavePar, espacioTemporales);
                }
            }
        }
        // Sorts by the result's initial moment with null moments last; equal moments fall back to
        // the id text.
        coincidencias.sort(Comparator.comparing(ResultadoCoincidenciaAnalitica::getMomentoInicial,
                Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ResultadoCoincidenciaAnalitica::getIdCoincidencia));
    }

    /**
     * Une, sin eliminar ningún registro, todos los eventos que pueden
     * atribuirse de forma inequívoca a una de las entidades seleccionadas.
     */
    private List<Observacion> construirSecuenciaGlobalUnivoca(Map<Long, List<Observacion>> observacionesPorEntidad) {
        // The list sizes are summed first only so the array list is sized once.
        int capacidad = 0;
        if (observacionesPorEntidad != null) {
            for (List<Observacion> lista : observacionesPorEntidad.values()) {
                if (lista != null) {
                    capacidad += lista.size();
                }
            }
        }
        List<Observacion> salida = new ArrayList<Observacion>(Math.max(0, capacidad));
        if (observacionesPorEntidad != null) {
            for (List<Observacion> lista : observacionesPorEntidad.values()) {
                if (lista == null || lista.isEmpty()) {
                    continue;
                }
                salida.addAll(lista);
            }
        }
        // The merged list uses the same comparator as the per-entity lists, so equal times are
        // ordered by event id and then by entity id. This gives a repeatable sequence, which
        // matters because successions and alternations depend on which observations end up
        // adjacent.
        salida.sort(comparadorObservaciones());
        return salida;
    }

    /**
     * Returns the single selected id among the event's related ids. It returns null when none is
     * selected or when two different selected ids appear, and unselected ids are ignored. Example:
     * related ids [7, 3, 7] with 3 and 7 selected give null, while [7, null, 7, 99] with only 7
     * selected give 7.
     */
    private Long obtenerRelacionSeleccionadaUnivoca(EventoAnalitico evento,
                                                    Map<Long, EntidadAnalitica> entidadPorId) {
        if (evento == null || entidadPorId == null || entidadPorId.isEmpty()) {
            return null;
        }
        Long unica = null;
        for (Long id : evento.getIdsAbonadosRelacionados()) {
            if (id == null || !entidadPorId.containsKey(id)) {
                continue;
            }
            if (unica == null) {
                unica = id;
            } else if (!unica.equals(id)) {
                return null;
            }
        }
        return unica;
    }

    /**
     * Looks only at adjacent pairs in the merged sequence. Two observations of different entities
     * at most one window apart form a directed succession from the earlier entity to the later
     * one. Example with a 5-minute window: A at 10:00 then B at 10:03 counts A to B, while B at
     * 10:09 after A at 10:03 is skipped.
     */
    private ResultadoSucesiones calcularSucesiones(ConfiguracionAnalisis configuracion,
                                                   List<Observacion> secuencia,
                                                   boolean calcularDetalleEspacial) {
        ResultadoSucesiones salida = new ResultadoSucesiones();
        if (secuencia == null || secuencia.size() < 2) {
            return salida;
        }
        long ventanaSegundos = configuracion.getVentanaTemporalMinutos() * 60L;
        LinkedHashMap<String, List<ResultadoSucesionAnalitica>> porPar
                = new LinkedHashMap<String, List<ResultadoSucesionAnalitica>>();
        for (int i = 1; i < secuencia.size(); i++) {
            Observacion anterior = secuencia.get(i - 1);
            Observacion actual = secuencia.get(i);
            if (anterior.entidad.getIdAbonado() == actual.entidad.getIdAbonado()
                    || mismoEvento(anterior.evento, actual.evento)) {
                continue;
            }
            // This is the interval between the two start times; zero and exactly the window length
            // are both accepted.
            long intervalo = Duration.between(anterior.momento, actual.momento).getSeconds();
            if (intervalo < 0L || intervalo > ventanaSegundos) {
                continue;
            }
            String clave = ResultadoActividadCruzada.claveParDireccional(
                    anterior.entidad.getIdAbonado(), actual.entidad.getIdAbonado());
            // Every qualifying succession counts here, before the recurrence filter below.
            salida.conteosDireccionales.merge(clave, 1, Integer::sum);
            ServicioRelacionEspacialAnalitica.EvaluacionEspacial espacial = calcularDetalleEspacial
                    ? servicioEspacial.evaluar(anterior.evento.getEvento(), actual.evento.getEvento(), configuracion)
                    : null;
            ResultadoSucesionAnalitica sucesion = new ResultadoSucesionAnalitica();
            sucesion.setIdPrecedente(anterior.entidad.getIdAbonado());
            sucesion.setIdSiguiente(actual.entidad.getIdAbonado());
            sucesion.setPrecedente(anterior.entidad.getEtiquetaVisible());
            sucesion.setSiguiente(actual.entidad.getEtiquetaVisible());
            sucesion.setIdEventoPrecedente(idEvento(anterior.evento));
            sucesion.setIdEventoSiguiente(idEvento(actual.evento));
            sucesion.setMomentoPrecedente(anterior.momento);
            sucesion.setMomentoSiguiente(actual.momento);
            sucesion.setIntervaloSegundos(intervalo);
            // Picks one of three texts: a fixed notice when spatial detail is off, the spatial
            // description when the events are compatible, and otherwise a notice naming the
            // configured criterion.
            sucesion.setRelacionEspacial(espacial == null
                    ? "Componente espacial no solicitado en esta ejecución"
                    : espacial.isCompatible()
                    ? espacial.getDescripcion()
                    : "Sin compatibilidad espacial según "
                    + configuracion.getCriterioEspacial().getTextoVisible());
            porPar.computeIfAbsent(clave, k -> new ArrayList<ResultadoSucesionAnalitica>()).add(sucesion);
        }
        // Groups below the minimum recurrence are dropped whole, and kept groups are numbered in
        // sequence order. Example: with minimum 2, A to B seen three times gives occurrences 1 of
        // 3, 2 of 3 and 3 of 3, while a single B to A is omitted.
        for (List<ResultadoSucesionAnalitica> grupo : porPar.values()) {
            int total = grupo.size();
            if (total < configuracion.getRecurrenciaMinima()) {
                continue;
            }
            for (int i = 0; i < grupo.size(); i++) {
                ResultadoSucesionAnalitica sucesion = grupo.get(i);
                sucesion.setNumeroOcurrencia(i + 1);
                sucesion.setTotalOcurrencias(total);
                salida.sucesionesVisibles.add(sucesion);
            }
        }
        // Puts the kept groups back into time order by preceding moment; the stable sort keeps
        // group order for equal moments.
        salida.sucesionesVisibles.sort(Comparator.comparing(
                ResultadoSucesionAnalitica::getMomentoPrecedente,
                Comparator.nullsLast(Comparator.naturalOrder())));
        return salida;
    }

    /**
     * Finds A-B-A patterns in three consecutive observations. Both outer observations must come
     * from the same entity, the middle one from another entity, all three events must differ, and
     * each gap must fit the window. Patterns are accumulated per direction-specific key, so A-B-A
     * and B-A-B are kept apart.
     */
    private List<ResultadoAlternanciaAnalitica> calcularAlternancias(
            ConfiguracionAnalisis configuracion,
            List<Observacion> secuencia,
            boolean calcularDetalleEspacial) {
        // At least three observations are needed to form one pattern.
        if (secuencia == null || secuencia.size() < 3) {
            return new ArrayList<ResultadoAlternanciaAnalitica>();
        }
        long ventanaSegundos = configuracion.getVentanaTemporalMinutos() * 60L;
        LinkedHashMap<String, AcumuladorAlternancia> acumuladores
                = new LinkedHashMap<String, AcumuladorAlternancia>();
        // The triples overlap, so the sequence A, B, A, B yields one A-B-A and one B-A-B.
        for (int i = 2; i < secuencia.size(); i++) {
            Observacion a1 = secuencia.get(i - 2);
            Observacion b = secuencia.get(i - 1);
            Observacion a2 = secuencia.get(i);
            if (a1.entidad.getIdAbonado() != a2.entidad.getIdAbonado()
                    || a1.entidad.getIdAbonado() == b.entidad.getIdAbonado()
                    || mismoEvento(a1.evento, b.evento)
                    || mismoEvento(b.evento, a2.evento)
                    || mismoEvento(a1.evento, a2.evento)) {
                continue;
            }
            long gap1 = Duration.between(a1.momento, b.momento).getSeconds();
            long gap2 = Duration.between(b.momento, a2.momento).getSeconds();
            if (gap1 < 0L || gap2 < 0L || gap1 > ventanaSegundos || gap2 > ventanaSegundos) {
                continue;
            }
            // For ids 5 and 9 with 5 on the outside, the key is "5>9>5".
            String clave = a1.entidad.getIdAbonado() + ">"
                    + b.entidad.getIdAbonado() + ">" + a1.entidad.getIdAbonado();
            // The accumulator takes its entities from the first occurrence and is incremented at
            // once, so ocurrencias is at least 1 before the division below.
            AcumuladorAlternancia ac = acumuladores.computeIfAbsent(clave,
                    k -> new AcumuladorAlternancia(a1.entidad, b.entidad));
            ac.ocurrencias++;
            agregarIdEvento(ac.idsEventos, idEvento(a1.evento));
            agregarIdEvento(ac.idsEventos, idEvento(b.evento));
            agregarIdEvento(ac.idsEventos, idEvento(a2.evento));
            // Adds the span from the first to the last observation. Spans of 300 and 500 seconds
            // give an average of 400.0.
            ac.totalVentanaSegundos += Duration.between(a1.momento, a2.momento).getSeconds();
            if (calcularDetalleEspacial) {
                ServicioRelacionEspacialAnalitica.EvaluacionEspacial e1
                        = servicioEspacial.evaluar(a1.evento.getEvento(), b.evento.getEvento(), configuracion);
                ServicioRelacionEspacialAnalitica.EvaluacionEspacial e2
                        = servicioEspacial.evaluar(b.evento.getEvento(), a2.evento.getEvento(), configuracion);
                // An occurrence counts as spatially compatible only when both steps, A to B and B
                // back to A, are compatible.
                if (e1.isCompatible() && e2.isCompatible()) {
                    ac.compatiblesEspacialmente++;
                }
            }
        }
        List<ResultadoAlternanciaAnalitica> salida = new ArrayList<ResultadoAlternanciaAnalitica>();
        for (AcumuladorAlternancia ac : acumuladores.values()) {
            // Patterns seen fewer times than the minimum recurrence are left out of the output.
            if (ac.ocurrencias < configuracion.getRecurrenciaMinima()) {
                continue;
            }
            ResultadoAlternanciaAnalitica resultado = new ResultadoAlternanciaAnalitica();
            resultado.setIdEntidadExterior(ac.exterior.getIdAbonado());
            resultado.setIdEntidadIntermedia(ac.intermedia.getIdAbonado());
            resultado.setEntidadExterior(ac.exterior.getEtiquetaVisible());
            resultado.setEntidadIntermedia(ac.intermedia.getEtiquetaVisible());
            resultado.setOcurrencias(ac.ocurrencias);
            resultado.setVentanaMediaSegundos((double) ac.totalVentanaSegundos / ac.ocurrencias);
            resultado.setOcurrenciasCompatiblesEspacialmente(ac.compatiblesEspacialmente);
            resultado.setCriterioEspacial(configuracion.getCriterioEspacial().getTextoVisible());
            resultado.agregarIdsEventos(ac.idsEventos);
            salida.add(resultado);
        }
        // Most frequent patterns come first, then patterns are ordered by their visible text,
        // ignoring case.
        salida.sort(Comparator.comparingInt(ResultadoAlternanciaAnalitica::getOcurrencias).reversed()
                .thenComparing(ResultadoAlternanciaAnalitica::getPatronVisible,
                        String.CASE_INSENSITIVE_ORDER));
        return salida;
    }

    /**
     * Writes counts into the relational matrix and links only for enabled parts, and enables each
     * metric before setting it. Matrix cells get the symmetric counts for coincidences and two
     * directed cells per pair for successions.
     */
    private void integrarResultadoEnRelacional(ResultadoActividadCruzada actividad,
                                               List<EntidadAnalitica> entidades,
                                               ResultadoAnalisisRelacional relacional,
                                               boolean incluirTemporales,
                                               boolean incluirEspacioTemporales,
                                               boolean incluirSucesiones) {
        if (relacional == null) {
            return;
        }
        ResultadoMatrizRelacional matriz = relacional.getMatriz();
        if (matriz != null) {
            if (incluirTemporales) {
                matriz.habilitarMetrica(MetricaMatrizRelacional.COINCIDENCIAS_TEMPORALES);
            }
            if (incluirEspacioTemporales) {
                matriz.habilitarMetrica(MetricaMatrizRelacional.COINCIDENCIAS_ESPACIO_TEMPORALES);
            }
            if (incluirSucesiones) {
                matriz.habilitarMetrica(MetricaMatrizRelacional.SUCESIONES);
            }
            // Pairs come from the entity list in the same i-before-j order that
            // calcularCoincidencias uses.
            if (entidades != null) {
                for (int i = 0; i < entidades.size(); i++) {
                    EntidadAnalitica a = entidades.get(i);
                    for (int j = i + 1; j < entidades.size(); j++) {
                        EntidadAnalitica b = entidades.get(j);
                        if (incluirTemporales) {
                            matriz.setValor(MetricaMatrizRelacional.COINCIDENCIAS_TEMPORALES,
                                    a.getIdAbonado(), b.getIdAbonado(),
                                    actividad.getCoincidenciasTemporales(a.getIdAbonado(), b.getIdAbonado()));
                        }
                        if (incluirEspacioTemporales) {
                            matriz.setValor(MetricaMatrizRelacional.COINCIDENCIAS_ESPACIO_TEMPORALES,
                                    a.getIdAbonado(), b.getIdAbonado(),
                                    actividad.getCoincidenciasEspacioTemporales(a.getIdAbonado(), b.getIdAbonado()));
                        }
                        if (incluirSucesiones) {
                            matriz.setValorDireccional(MetricaMatrizRelacional.SUCESIONES,
                                    a.getIdAbonado(), b.getIdAbonado(),
                                    actividad.getSucesiones(a.getIdAbonado(), b.getIdAbonado()));
                            matriz.setValorDireccional(MetricaMatrizRelacional.SUCESIONES,
                                    b.getIdAbonado(), a.getIdAbonado(),
                                    actividad.getSucesiones(b.getIdAbonado(), a.getIdAbonado()));
                        }
                    }
                }
            }
        }
        // Links get the same symmetric coincidence counts, but their succession value is the sum
        // of both directions. For example, 4 from A to B and 1 from B to A give 5.
        for (ResultadoNexoAnalitico nexo : relacional.getNexos()) {
            int temporales = actividad.getCoincidenciasTemporales(nexo.getIdEntidadA(), nexo.getIdEntidadB());
            int espacioTemporales = actividad.getCoincidenciasEspacioTemporales(nexo.getIdEntidadA(), nexo.getIdEntidadB());
            int sucesiones = actividad.getSucesiones(nexo.getIdEntidadA(), nexo.getIdEntidadB())
                    + actividad.getSucesiones(nexo.getIdEntidadB(), nexo.getIdEntidadA());
            if (incluirTemporales) {
                nexo.setCoincidenciasTemporales(temporales);
            }
            if (incluirEspacioTemporales) {
                nexo.setCoincidenciasEspacioTemporales(espacioTemporales);
            }
            if (incluirSucesiones) {
                nexo.setSucesiones(sucesiones);
            }
        }
    }

    /**
     * Two events match only when both have the same positive id; null or non-positive ids never
     * match, not even each other.
     */
    private boolean mismoEvento(EventoAnalitico a, EventoAnalitico b) {
        Integer idA = idEvento(a);
        Integer idB = idEvento(b);
        return idA != null && idB != null && idA > 0 && idA.equals(idB);
    }

    /**
     * Ignores null or non-positive ids, so only positive ids are collected.
     */
    private void agregarIdEvento(Set<Integer> destino, Integer idEvento) {
        if (destino != null && idEvento != null && idEvento > 0) {
            destino.add(idEvento);
        }
    }

    /**
     * Returns null when the analytic event or its wrapped event is null.
     */
    private Integer idEvento(EventoAnalitico evento) {
        return evento == null || evento.getEvento() == null
                ? null : evento.getEvento().getIdEvento();
    }

    /**
     * Orders by start time with nulls last, then by event id with missing ids after all others,
     * then by entity id, so ties always resolve the same way.
     */
    private Comparator<Observacion> comparadorObservaciones() {
        return Comparator.comparing((Observacion o) -> o.momento,
                Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingInt(o -> {
                    Integer id = idEvento(o.evento);
                    return id == null ? Integer.MAX_VALUE : id;
                })
                .thenComparingLong(o -> o.entidad.getIdAbonado());
    }

    /**
     * Holds one event attributed to one entity, with its start time fixed at creation. Instances
     * built here always have a non-null time.
     */
    private static final class Observacion {
        private final EntidadAnalitica entidad;
        private final EventoAnalitico evento;
        private final LocalDateTime momento;

        private Observacion(EntidadAnalitica entidad, EventoAnalitico evento, LocalDateTime momento) {
            this.entidad = entidad;
            this.evento = evento;
            this.momento = momento;
        }
    }

    /**
     * Holds the two outputs of calcularSucesiones: the filtered visible successions and the
     * unfiltered directional counts.
     */
    private static final class ResultadoSucesiones {
        private final List<ResultadoSucesionAnalitica> sucesionesVisibles
                = new ArrayList<ResultadoSucesionAnalitica>();
        private final LinkedHashMap<String, Integer> conteosDireccionales
                = new LinkedHashMap<String, Integer>();
    }

    /**
     * Keeps running totals for one A-B-A key. exterior and intermedia come from the first
     * occurrence, and every later occurrence with that key involves the same ids.
     */
    private static final class AcumuladorAlternancia {
        private final EntidadAnalitica exterior;
        private final EntidadAnalitica intermedia;
        private int ocurrencias;
        private long totalVentanaSegundos;
        private int compatiblesEspacialmente;
        private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();

        private AcumuladorAlternancia(EntidadAnalitica exterior, EntidadAnalitica intermedia) {
            this.exterior = exterior;
            this.intermedia = intermedia;
        }
    }
}
