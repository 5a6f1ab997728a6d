/*
 * Turns analytic cell events into per-entity mobility results: the cell-to-cell transitions each
 * entity made, how many cell changes and returns to earlier cells it showed, and the longer trips
 * found among those changes. Events are first reduced to observations tied to exactly one known
 * entity and sorted by time per entity. Consecutive observations in the same cell collapse, and
 * each change of cell becomes a leg with a great-circle distance and a mobility type. The legs of
 * each entity are grouped into trip candidates, split on long pauses, excessive duration or a
 * settled stay, and trimmed to a short lead-in while nothing relevant has happened. Accepted trips
 * are also handed, with endpoint metadata and route points, to two static registries before being
 * returned.
 */
package Servicios;

import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.MetadatosExtremosViajeAnalitico;
import Modelo.Analisis.PuntoRecorridoViajeAnalitico;
import Modelo.Analisis.ResultadoMovilidadAnalitica;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.TipoMovilidadAnalitica;
import Modelo.EventoCelda;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state; each call of ejecutar builds its own maps and lists, and the only
 * shared state it touches is the two registries written to for each trip.
 */
public class ServicioAnalisisMovilidad {

    /**
     * A change between cells of the same locality counts as a micro change only when the points
     * are at most this far apart, or when the distance is unknown.
     */
    private static final double UMBRAL_MICROCAMBIO_KM = 2d;
    /**
     * Distance at which a single leg, or the farthest point reached from a trip's origin, counts
     * as a relevant displacement.
     */
    private static final double UMBRAL_DESPLAZAMIENTO_RELEVANTE_KM = 50d;
    /**
     * Sum of leg distances at which a trip counts as relevant even if it never got 50 km from its
     * origin, e.g. a 30 + 30 + 25 km zigzag.
     */
    private static final double UMBRAL_ACUMULADO_VIAJE_RELEVANTE_KM = 80d;
    /**
     * How much farther from the origin than any earlier point an arrival must be to mark new
     * territorial progress.
     */
    private static final double PROGRESO_TERRITORIAL_MIN_KM = 15d;
    /**
     * Legs after the last significant point still belong to the trip only while their arrivals
     * stay within this radius of that point.
     */
    private static final double RADIO_COLA_DESTINO_KM = 20d;
    /**
     * 24 hours: a single leg, or a dwell between legs, longer than this breaks continuity.
     */
    private static final long PAUSA_MAXIMA_CONTINUIDAD_VIAJE_SEGUNDOS = 24L * 60L * 60L;
    /**
     * 18 hours after the last significant progress, a relevant candidate is considered settled and
     * is closed.
     */
    private static final long ESTABILIZACION_POSTERIOR_VIAJE_SEGUNDOS = 18L * 60L * 60L;
    /**
     * 12 hours: while a candidate is not yet relevant, only this much lead-in up to its latest leg
     * is kept.
     */
    private static final long VENTANA_PREVIA_VIAJE_SEGUNDOS = 12L * 60L * 60L;
    /**
     * 4 days: maximum span of a candidate from its first departure to its latest arrival.
     */
    private static final long DURACION_MAXIMA_VIAJE_SEGUNDOS = 4L * 24L * 60L * 60L;
    /**
     * 4 hours after the last significant arrival during which nearby legs are still appended as
     * the destination tail.
     */
    private static final long COLA_DESTINO_VIAJE_SEGUNDOS = 4L * 60L * 60L;
    /**
     * Mean Earth radius used by the haversine distance.
     */
    private static final double RADIO_TIERRA_KM = 6371.0088d;

    /**
     * Returns an empty result when no entity has a positive id or there are no events; otherwise
     * every accepted entity gets an entry in the change and return counts, zero when it had no
     * usable observation. Trips are sorted only after all entities are processed, so the
     * VIAJE-nnnn ids follow global start order, not per-entity order.
     */
    public ResultadoMovilidadAnalitica ejecutar(List<EntidadAnalitica> entidades,
                                                List<EventoAnalitico> eventos) {
        ResultadoMovilidadAnalitica salida = new ResultadoMovilidadAnalitica();
        Map<Long, EntidadAnalitica> entidadPorId = construirEntidades(entidades);
        if (entidadPorId.isEmpty() || eventos == null || eventos.isEmpty()) return salida;

        // Pre-seeding one list per entity keeps the input's entity order and means the get below
        // never returns null, since observations only carry ids taken from this map.
        Map<Long, List<ObservacionCelda>> porEntidad = new LinkedHashMap<Long, List<ObservacionCelda>>();
        for (Long id : entidadPorId.keySet()) porEntidad.put(id, new ArrayList<ObservacionCelda>());

        for (EventoAnalitico evento : eventos) {
            ObservacionCelda observacion = construirObservacionUnivoca(evento, entidadPorId);
            if (observacion != null) porEntidad.get(observacion.idEntidad).add(observacion);
        }

        // Chronological order, with events of equal time ordered by event id and those without an
        // id last, so the walk below sees a stable sequence.
        Comparator<ObservacionCelda> orden = Comparator
                .comparing((ObservacionCelda o) -> o.momento)
                .thenComparingInt(o -> o.idEvento == null ? Integer.MAX_VALUE : o.idEvento);

        // Transitions keyed by entity|fromCell>toCell, so repeated moves between the same pair of
        // cells accumulate on one result.
        LinkedHashMap<String, ResultadoTransicionMovilidadAnalitica> agregadas =
                new LinkedHashMap<String, ResultadoTransicionMovilidadAnalitica>();
        LinkedHashMap<Long, Integer> cambios = new LinkedHashMap<Long, Integer>();
        LinkedHashMap<Long, Integer> retornos = new LinkedHashMap<Long, Integer>();
        List<ResultadoViajeAnalitico> viajes = new ArrayList<ResultadoViajeAnalitico>();

        for (Map.Entry<Long, List<ObservacionCelda>> entrada : porEntidad.entrySet()) {
            long idEntidad = entrada.getKey();
            List<ObservacionCelda> observaciones = entrada.getValue();
            observaciones.sort(orden);
            int cambiosEntidad = 0;
            int retornosEntidad = 0;
            LinkedHashSet<String> celdasVisitadas = new LinkedHashSet<String>();
            List<TramoObservado> tramosEntidad = new ArrayList<TramoObservado>();
            // The last observation seen in the current cell; because each later sighting in the
            // same cell replaces it, a leg departs at the latest sighting before the change, not
            // the first.
            ObservacionCelda anteriorDistinta = null;

            for (ObservacionCelda actual : observaciones) {
                if (anteriorDistinta == null) {
                    anteriorDistinta = actual;
                    celdasVisitadas.add(actual.claveCelda);
                    continue;
                }
                // Cells compare by their upper-cased key, so 'ab12' and 'AB12' are the same cell
                // and produce no change.
                if (anteriorDistinta.claveCelda.equals(actual.claveCelda)) {
                    anteriorDistinta = actual;
                    continue;
                }

                cambiosEntidad++;
                // A return is a change into any cell the entity has already been in. For cells A,
                // A, B, A, C the counts are 3 changes and 1 return (B to A).
                if (celdasVisitadas.contains(actual.claveCelda)) retornosEntidad++;

                Double distancia = distanciaKm(anteriorDistinta, actual);
                TipoMovilidadAnalitica tipo = clasificar(anteriorDistinta, actual, distancia);
                TramoObservado tramo = new TramoObservado(anteriorDistinta, actual, distancia, tipo);
                tramosEntidad.add(tramo);
                // The entity id is part of the key, so two entities moving between the same cells
                // give separate transitions.
                String clave = idEntidad + "|" + anteriorDistinta.claveCelda + ">" + actual.claveCelda;
                ResultadoTransicionMovilidadAnalitica transicion = agregadas.get(clave);
                // Only the first occurrence fixes the transition's coordinates, distance and type;
                // later ones just add their event ids and times through registrarOcurrencia.
                if (transicion == null) {
                    transicion = crearTransicion(idEntidad, entidadPorId.get(idEntidad),
                            anteriorDistinta, actual, distancia, tipo);
                    agregadas.put(clave, transicion);
                }
                transicion.registrarOcurrencia(anteriorDistinta.idEvento, actual.idEvento,
                        anteriorDistinta.momento, actual.momento);
                celdasVisitadas.add(actual.claveCelda);
                anteriorDistinta = actual;
            }

            // Legs were built in time order above, which construirViajes relies on when it
            // measures pauses and durations between consecutive legs.
            viajes.addAll(construirViajes(idEntidad, entidadPorId.get(idEntidad), tramosEntidad));
            cambios.put(idEntidad, cambiosEntidad);
            retornos.put(idEntidad, retornosEntidad);
        }

        List<ResultadoTransicionMovilidadAnalitica> transiciones =
                new ArrayList<ResultadoTransicionMovilidadAnalitica>(agregadas.values());
        // Relevant displacements first, then local ones, then the rest; within a type the most
        // frequent transitions come first, ties broken by entity label and cell names.
        transiciones.sort(Comparator
                .comparingInt((ResultadoTransicionMovilidadAnalitica t) -> prioridadTipo(t.getTipoMovilidad()))
                .thenComparing(Comparator.comparingInt(
                        ResultadoTransicionMovilidadAnalitica::getOcurrencias).reversed())
                .thenComparing(ResultadoTransicionMovilidadAnalitica::getEntidad)
                .thenComparing(ResultadoTransicionMovilidadAnalitica::getCeldaDesde)
                .thenComparing(ResultadoTransicionMovilidadAnalitica::getCeldaHacia));

        // Trips without a start time go last; the ids assigned next follow this order, so the
        // earliest trip of any entity becomes VIAJE-0001.
        viajes.sort(Comparator
                .comparing(ResultadoViajeAnalitico::getInicio,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ResultadoViajeAnalitico::getEntidad));

        for (int i = 0; i < viajes.size(); i++) {
            viajes.get(i).setIdViaje(String.format(Locale.ROOT, "VIAJE-%04d", i + 1));
        }

        salida.setTransiciones(transiciones);
        salida.setViajes(viajes);
        salida.setCambiosCeldaPorEntidad(cambios);
        salida.setRetornosPorEntidad(retornos);
        return salida;
    }

    /**
     * Walks one entity's legs once, growing a candidate list and closing it whenever continuity
     * breaks; the candidate still open after the last leg is closed too. The evaluation kept
     * alongside always describes the candidate's current contents, because it is reset or
     * recomputed after every addition, trim or reset.
     */
    private List<ResultadoViajeAnalitico> construirViajes(long idEntidad,
                                                          EntidadAnalitica entidad,
                                                          List<TramoObservado> tramos) {
        List<ResultadoViajeAnalitico> salida = new ArrayList<ResultadoViajeAnalitico>();
        if (tramos == null || tramos.isEmpty()) return salida;

        List<TramoObservado> candidato = new ArrayList<TramoObservado>();
        EvaluacionEpisodio evaluacion = new EvaluacionEpisodio();

        for (TramoObservado tramo : tramos) {
            // A leg that itself spans more than 24 hours cannot belong to any trip: the open
            // candidate is closed and this leg is dropped rather than starting the next candidate.
            if (excedeIntervalo(tramo.desde.momento, tramo.hacia.momento,
                    PAUSA_MAXIMA_CONTINUIDAD_VIAJE_SEGUNDOS)) {
                cerrarCandidatoViaje(salida, idEntidad, entidad, candidato, evaluacion);
                candidato = new ArrayList<TramoObservado>();
                evaluacion = new EvaluacionEpisodio();
                continue;
            }

            if (!candidato.isEmpty()) {
                TramoObservado anterior = candidato.get(candidato.size() - 1);
                // Dwell time between the previous leg's arrival and this leg's departure; since
                // departures use the last sighting in a cell, this is how long the entity stayed
                // there.
                boolean pausaExcesiva = excedeIntervalo(anterior.hacia.momento, tramo.desde.momento,
                        PAUSA_MAXIMA_CONTINUIDAD_VIAJE_SEGUNDOS);
                // Checked including the new leg, e.g. a candidate that started on day 1 at 08:00
                // cannot take a leg arriving after day 5 at 08:00.
                boolean duracionExcesiva = excedeIntervalo(candidato.get(0).desde.momento,
                        tramo.hacia.momento, DURACION_MAXIMA_VIAJE_SEGUNDOS);
                // A relevant candidate whose last significant progress was more than 18 hours
                // before this leg departs is treated as finished, as the entity has stayed put
                // long enough.
                boolean estabilizado = evaluacion.relevante
                        && evaluacion.ultimoMomentoSignificativo != null
                        && excedeIntervalo(evaluacion.ultimoMomentoSignificativo, tramo.desde.momento,
                        ESTABILIZACION_POSTERIOR_VIAJE_SEGUNDOS);
                // Unlike the case above, the current leg is kept and becomes the first leg of the
                // new candidate.
                if (pausaExcesiva || duracionExcesiva || estabilizado) {
                    cerrarCandidatoViaje(salida, idEntidad, entidad, candidato, evaluacion);
                    candidato = new ArrayList<TramoObservado>();
                    evaluacion = new EvaluacionEpisodio();
                }
            }

            candidato.add(tramo);
            // While the candidate is not relevant it is trimmed to at most 12 hours of lead-in;
            // once it is relevant, trimming stops and the kept lead-in stays part of the trip.
            evaluacion = evaluarEpisodio(candidato);
            if (!evaluacion.relevante) {
                recortarVentanaPrevia(candidato);
                // Re-evaluated because removing leading legs moves the origin from which
                // excursions and province changes are measured.
                evaluacion = evaluarEpisodio(candidato);
            }
        }

        cerrarCandidatoViaje(salida, idEntidad, entidad, candidato, evaluacion);
        return salida;
    }

    /**
     * Only a relevant candidate can yield a trip. Legs after the last significant progress are cut
     * off, except a destination tail of legs arriving within 4 hours and 20 km of the last
     * significant arrival, so local wandering after arriving does not stretch the trip.
     */
    private void cerrarCandidatoViaje(List<ResultadoViajeAnalitico> destino,
                                      long idEntidad,
                                      EntidadAnalitica entidad,
                                      List<TramoObservado> candidato,
                                      EvaluacionEpisodio evaluacion) {
        if (candidato == null || candidato.isEmpty() || evaluacion == null || !evaluacion.relevante) return;
        int ultimo = candidato.size() - 1;
        if (evaluacion.ultimoIndiceSignificativo >= 0
                && evaluacion.ultimoIndiceSignificativo < ultimo) {
            int fin = evaluacion.ultimoIndiceSignificativo;
            TramoObservado significativo = candidato.get(fin);
            LocalDateTime momentoBase = significativo.hacia.momento;
            ObservacionCelda puntoBase = significativo.hacia;
            // Tail legs are scanned in order and the scan stops at the first one that is too late
            // or too far; a leg with unknown distance does not stop it. Example: significant leg
            // at index 2 of 6, leg 3 arrives 1 h later 5 km away, leg 4 arrives 30 km away, so
            // legs 0 to 3 are kept.
            for (int i = fin + 1; i < candidato.size(); i++) {
                TramoObservado cola = candidato.get(i);
                if (excedeIntervalo(momentoBase, cola.hacia.momento,
                        COLA_DESTINO_VIAJE_SEGUNDOS)) break;
                Double distanciaDestino = distanciaKm(puntoBase, cola.hacia);
                if (distanciaDestino != null && distanciaDestino > RADIO_COLA_DESTINO_KM) break;
                fin = i;
            }
            ultimo = fin;
        }
        // The episode is a separate copy of the first ultimo + 1 legs, so later changes to the
        // candidate list cannot affect it.
        List<TramoObservado> episodio =
                new ArrayList<TramoObservado>(candidato.subList(0, ultimo + 1));
        agregarViajeSiCorresponde(destino, idEntidad, entidad, episodio);
    }

    /**
     * Drops the oldest legs until the span from the first departure to the latest arrival is at
     * most 12 hours, always keeping the newest leg. Example: legs departing at 00:00, 06:00 and
     * 10:00, the last arriving at 14:00, lose the first leg (14 h) and keep the other two (8 h).
     */
    private void recortarVentanaPrevia(List<TramoObservado> candidato) {
        if (candidato == null || candidato.size() <= 1) return;
        while (candidato.size() > 1) {
            TramoObservado primero = candidato.get(0);
            TramoObservado ultimo = candidato.get(candidato.size() - 1);
            if (!excedeIntervalo(primero.desde.momento, ultimo.hacia.momento,
                    VENTANA_PREVIA_VIAJE_SEGUNDOS)) break;
            candidato.remove(0);
        }
    }

    /**
     * Measures everything against the departure of the first leg: relevance sticks once any leg
     * makes it true, while the last significant index and moment follow the latest leg that showed
     * territorial progress. distanciaAcumuladaKm and maxExcursionKm end up holding the values
     * after the last leg.
     */
    private EvaluacionEpisodio evaluarEpisodio(List<TramoObservado> episodio) {
        EvaluacionEpisodio evaluacion = new EvaluacionEpisodio();
        if (episodio == null || episodio.isEmpty()) return evaluacion;
        ObservacionCelda origen = episodio.get(0).desde;
        double acumulada = 0d;
        double maxExcursion = 0d;
        double maxExcursionAnterior = 0d;
        boolean tieneDistancia = false;

        for (int i = 0; i < episodio.size(); i++) {
            TramoObservado tramo = episodio.get(i);
            if (tramo.distanciaKm != null) {
                acumulada += tramo.distanciaKm;
                tieneDistancia = true;
            }
            Double excursion = distanciaKm(origen, tramo.hacia);
            if (excursion != null) maxExcursion = Math.max(maxExcursion, excursion.doubleValue());

            // The province test here is between the origin and this arrival, so going to another
            // province and back still counts at the outbound leg.
            boolean cambioProvinciaDesdeOrigen = provinciasDistintasConocidas(origen, tramo.hacia);
            boolean cruzaUmbralAcumulado = tieneDistancia
                    && acumulada >= UMBRAL_ACUMULADO_VIAJE_RELEVANTE_KM;
            boolean cruzaUmbralExcursion = maxExcursion >= UMBRAL_DESPLAZAMIENTO_RELEVANTE_KM;
            boolean transicionRelevante = tramo.tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE;
            boolean relevanteEnEstePunto = transicionRelevante
                    || cambioProvinciaDesdeOrigen
                    || cruzaUmbralExcursion
                    || cruzaUmbralAcumulado;
            // Progress means a relevant leg, a province change from the origin, the farthest
            // excursion first reaching 50 km, an arrival at least 15 km beyond the previous
            // farthest point, or the accumulated distance first reaching 80 km. Example: previous
            // farthest 40 km and an arrival at 57 km gives progress; a next arrival at 65 km does
            // not, being under 57 + 15.
            boolean progresoTerritorial = transicionRelevante
                    || cambioProvinciaDesdeOrigen
                    || (excursion != null
                    && excursion >= UMBRAL_DESPLAZAMIENTO_RELEVANTE_KM
                    && maxExcursionAnterior < UMBRAL_DESPLAZAMIENTO_RELEVANTE_KM)
                    || (excursion != null
                    && excursion >= maxExcursionAnterior + PROGRESO_TERRITORIAL_MIN_KM)
                    || (cruzaUmbralAcumulado
                    && evaluacion.distanciaAcumuladaKm < UMBRAL_ACUMULADO_VIAJE_RELEVANTE_KM);

            if (relevanteEnEstePunto) {
                evaluacion.relevante = true;
            }
            if (progresoTerritorial) {
                evaluacion.ultimoIndiceSignificativo = i;
                evaluacion.ultimoMomentoSignificativo = tramo.hacia.momento;
            }
            // Updated only after the checks above, so during them it still held the previous leg's
            // total, which is how the 80 km test detects the first crossing.
            evaluacion.distanciaAcumuladaKm = acumulada;
            evaluacion.maxExcursionKm = maxExcursion;
            maxExcursionAnterior = maxExcursion;
        }
        // Fallback so a relevant evaluation always gives cerrarCandidatoViaje and the
        // stabilization check an end point: the last leg.
        if (evaluacion.relevante && evaluacion.ultimoIndiceSignificativo < 0) {
            evaluacion.ultimoIndiceSignificativo = episodio.size() - 1;
            evaluacion.ultimoMomentoSignificativo =
                    episodio.get(episodio.size() - 1).hacia.momento;
        }
        return evaluacion;
    }

    /**
     * Returns true when either time is missing or the end precedes the start, so such intervals
     * always break continuity. The limit itself is allowed: exactly 24 hours does not exceed 86400
     * seconds, and getSeconds drops fractions of a second.
     */
    private boolean excedeIntervalo(LocalDateTime desde,
                                    LocalDateTime hasta,
                                    long maximoSegundos) {
        if (desde == null || hasta == null || hasta.isBefore(desde)) return true;
        return Duration.between(desde, hasta).getSeconds() > maximoSegundos;
    }

    /**
     * Checks relevance again on the episode as cut and builds the trip only if it holds. The
     * criteria differ from evaluarEpisodio: province changes are tested between the two ends of
     * each leg rather than from the origin, and the straight-line distance from origin to final
     * destination also counts.
     */
    private void agregarViajeSiCorresponde(List<ResultadoViajeAnalitico> destino,
                                           long idEntidad,
                                           EntidadAnalitica entidad,
                                           List<TramoObservado> episodio) {
        if (episodio == null || episodio.isEmpty()) return;
        TramoObservado primero = episodio.get(0);
        TramoObservado ultimo = episodio.get(episodio.size() - 1);
        double acumulada = 0d;
        double maxExcursion = 0d;
        boolean tieneDistancia = false;
        boolean contieneRelevante = false;
        boolean cambioProvincia = false;
        // Cells are counted by normalized key, so the same cell written in different case counts
        // once.
        LinkedHashSet<String> celdas = new LinkedHashSet<String>();
        List<String> hitos = new ArrayList<String>();
        LinkedHashSet<Integer> idsEventos = new LinkedHashSet<Integer>();

        // The origin is added before the loop because the loop only adds each leg's arrival,
        // giving n + 1 places for n legs.
        celdas.add(primero.desde.claveCelda);
        agregarHito(hitos, primero.desde);
        agregarId(idsEventos, primero.desde.idEvento);
        for (TramoObservado tramo : episodio) {
            celdas.add(tramo.hacia.claveCelda);
            agregarHito(hitos, tramo.hacia);
            // Ids from both ends are added; the set keeps first-appearance order and drops repeats
            // such as an observation that ends one leg and starts the next.
            agregarId(idsEventos, tramo.desde.idEvento);
            agregarId(idsEventos, tramo.hacia.idEvento);
            if (tramo.distanciaKm != null) {
                acumulada += tramo.distanciaKm;
                tieneDistancia = true;
            }
            if (tramo.tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE) {
                contieneRelevante = true;
            }
            if (provinciasDistintasConocidas(tramo.desde, tramo.hacia)) {
                cambioProvincia = true;
            }
            Double excursion = distanciaKm(primero.desde, tramo.hacia);
            if (excursion != null) maxExcursion = Math.max(maxExcursion, excursion.doubleValue());
        }

        Double directa = distanciaKm(primero.desde, ultimo.hacia);
        boolean relevante = contieneRelevante
                || cambioProvincia
                || (directa != null && directa >= UMBRAL_DESPLAZAMIENTO_RELEVANTE_KM)
                || maxExcursion >= UMBRAL_DESPLAZAMIENTO_RELEVANTE_KM
                || (tieneDistancia && acumulada >= UMBRAL_ACUMULADO_VIAJE_RELEVANTE_KM);
        if (!relevante) return;

        // The trip has no id yet; ejecutar sets it after all trips are sorted.
        ResultadoViajeAnalitico viaje = new ResultadoViajeAnalitico();
        viaje.setIdEntidad(idEntidad);
        viaje.setEntidad(entidad == null ? "" : entidad.getEtiquetaVisible());
        viaje.setCeldaOrigen(primero.desde.celda);
        viaje.setLocalidadOrigen(primero.desde.localidad);
        viaje.setProvinciaOrigen(primero.desde.provincia);
        viaje.setCeldaDestino(ultimo.hacia.celda);
        viaje.setLocalidadDestino(ultimo.hacia.localidad);
        viaje.setProvinciaDestino(ultimo.hacia.provincia);
        viaje.setInicio(primero.desde.momento);
        viaje.setFin(ultimo.hacia.momento);
        viaje.setDistanciaDirectaKm(directa);
        viaje.setDistanciaAcumuladaKm(acumulada);
        viaje.setTramos(episodio.size());
        viaje.setCeldas(celdas.size());
        viaje.setHitos(hitos);
        viaje.agregarIdsEventos(idsEventos);

        // Endpoint details, including coverage radius, azimuth and aperture, go to the metadata
        // registry rather than onto the trip itself.
        MetadatosExtremosViajeAnalitico metadatos = new MetadatosExtremosViajeAnalitico();
        metadatos.setCeldaOrigen(primero.desde.celda);
        metadatos.setLocalidadOrigen(primero.desde.localidad);
        metadatos.setProvinciaOrigen(primero.desde.provincia);
        metadatos.setLatitudOrigen(primero.desde.latitud);
        metadatos.setLongitudOrigen(primero.desde.longitud);
        metadatos.setRadioOrigenKm(primero.desde.radioKm);
        metadatos.setAzimutOrigen(primero.desde.azimut);
        metadatos.setAperturaOrigen(primero.desde.apertura);
        metadatos.setCeldaDestino(ultimo.hacia.celda);
        metadatos.setLocalidadDestino(ultimo.hacia.localidad);
        metadatos.setProvinciaDestino(ultimo.hacia.provincia);
        metadatos.setLatitudDestino(ultimo.hacia.latitud);
        metadatos.setLongitudDestino(ultimo.hacia.longitud);
        metadatos.setRadioDestinoKm(ultimo.hacia.radioKm);
        metadatos.setAzimutDestino(ultimo.hacia.azimut);
        metadatos.setAperturaDestino(ultimo.hacia.apertura);
        CacheMetadatosViajesAnalisis.registrar(viaje, metadatos);
        // Route points are numbered from 0 at the origin, then one per leg arrival, in leg order.
        List<PuntoRecorridoViajeAnalitico> puntosRecorrido =
                new ArrayList<PuntoRecorridoViajeAnalitico>();
        puntosRecorrido.add(crearPuntoRecorrido(0, primero.desde));
        int indicePunto = 1;
        for (TramoObservado tramo : episodio) {
            puntosRecorrido.add(crearPuntoRecorrido(indicePunto++, tramo.hacia));
        }
        CacheRecorridosViajesAnalisis.registrar(viaje, puntosRecorrido);
        destino.add(viaje);
    }

    /**
     * A missing observation gives blank text and null numbers.
     */
    private PuntoRecorridoViajeAnalitico crearPuntoRecorrido(int indice,
                                                             ObservacionCelda o) {
        return new PuntoRecorridoViajeAnalitico(
                indice,
                o == null ? null : o.momento,
                o == null ? "" : o.celda,
                o == null ? "" : o.localidad,
                o == null ? "" : o.provincia,
                o == null ? null : o.latitud,
                o == null ? null : o.longitud,
                o == null ? null : o.radioKm,
                o == null ? null : o.azimut,
                o == null ? null : o.apertura);
    }

    /**
     * Labels a place as 'Locality (Province)', or whichever of the two is known, falling back to
     * the cell id; blank labels are skipped and a label equal, ignoring case, to the previous one
     * is not repeated, so several cells in one town give one milestone.
     */
    private void agregarHito(List<String> hitos, ObservacionCelda o) {
        String localidad = limpiar(o.localidad);
        String provincia = limpiar(o.provincia);
        String texto;
        if (!localidad.isEmpty() && !provincia.isEmpty()) {
            texto = localidad + " (" + provincia + ")";
        } else if (!localidad.isEmpty()) {
            texto = localidad;
        } else if (!provincia.isEmpty()) {
            texto = provincia;
        } else {
            texto = o.celda;
        }
        if (texto == null || texto.trim().isEmpty()) return;
        if (hitos.isEmpty() || !hitos.get(hitos.size() - 1).equalsIgnoreCase(texto)) {
            hitos.add(texto);
        }
    }

    /**
     * Null and non-positive event ids are not recorded.
     */
    private void agregarId(Set<Integer> ids, Integer id) {
        if (id != null && id.intValue() > 0) ids.add(id);
    }

    /**
     * Unknown provinces never count as different: both must be non-blank, and they are compared
     * trimmed and upper-cased.
     */
    private boolean provinciasDistintasConocidas(ObservacionCelda a,
                                                 ObservacionCelda b) {
        String pa = normalizar(a.provincia);
        String pb = normalizar(b.provincia);
        return !pa.isEmpty() && !pb.isEmpty() && !pa.equals(pb);
    }

    /**
     * Snapshot of the first observed pair of cells for a transition; the distance is left unset
     * when either end has no coordinates.
     */
    private ResultadoTransicionMovilidadAnalitica crearTransicion(long idEntidad,
                                                                  EntidadAnalitica entidad,
                                                                  ObservacionCelda desde,
                                                                  ObservacionCelda hacia,
                                                                  Double distancia,
                                                                  TipoMovilidadAnalitica tipo) {
        ResultadoTransicionMovilidadAnalitica t = new ResultadoTransicionMovilidadAnalitica();
        t.setIdEntidad(idEntidad);
        t.setEntidad(entidad == null ? "" : entidad.getEtiquetaVisible());
        t.setCeldaDesde(desde.celda);
        t.setCeldaHacia(hacia.celda);
        t.setLocalidadDesde(desde.localidad);
        t.setLocalidadHacia(hacia.localidad);
        t.setProvinciaDesde(desde.provincia);
        t.setProvinciaHacia(hacia.provincia);
        t.setLatitudDesde(desde.latitud);
        t.setLongitudDesde(desde.longitud);
        t.setLatitudHacia(hacia.latitud);
        t.setLongitudHacia(hacia.longitud);
        if (distancia != null) t.setDistanciaKm(distancia);
        t.setTipoMovilidad(tipo);
        return t;
    }

    /**
     * Checked in order: known provinces that differ make a relevant displacement whatever the
     * distance; then any distance of 50 km or more; then the same known locality within 2 km, or
     * at unknown distance, is a micro change; everything else, including an unknown locality, is
     * local. Example: 1.5 km within one town is micro, 1.5 km between two towns is local.
     */
    private TipoMovilidadAnalitica clasificar(ObservacionCelda desde,
                                              ObservacionCelda hacia,
                                              Double distanciaKm) {
        boolean mismaLocalidad = iguales(desde.localidad, hacia.localidad);
        boolean mismaProvincia = iguales(desde.provincia, hacia.provincia);
        // Presence uses trimmed text while the comparison is case-insensitive, so 'Madrid' and
        // 'MADRID' are the same province.
        boolean provinciasConocidas = !limpiar(desde.provincia).isEmpty()
                && !limpiar(hacia.provincia).isEmpty();

        if (provinciasConocidas && !mismaProvincia) {
            return TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE;
        }
        if (distanciaKm != null && distanciaKm >= UMBRAL_DESPLAZAMIENTO_RELEVANTE_KM) {
            return TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE;
        }
        if (mismaLocalidad && distanciaKm != null && distanciaKm <= UMBRAL_MICROCAMBIO_KM) {
            return TipoMovilidadAnalitica.MICROCAMBIO_CELULAR;
        }
        if (mismaLocalidad && distanciaKm == null) {
            return TipoMovilidadAnalitica.MICROCAMBIO_CELULAR;
        }
        return TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL;
    }

    /**
     * Sort rank for transitions; micro changes and any other type share the last rank.
     */
    private int prioridadTipo(TipoMovilidadAnalitica tipo) {
        if (tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE) return 0;
        if (tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL) return 1;
        return 2;
    }

    /**
     * Haversine great-circle distance, or null when either point lacks a coordinate. The max(0,
     * ...) keeps rounding from giving a negative square-root argument. Example: points one degree
     * of latitude apart give about 111.2 km.
     */
    private Double distanciaKm(ObservacionCelda a, ObservacionCelda b) {
        if (a == null || b == null
                || a.latitud == null || a.longitud == null
                || b.latitud == null || b.longitud == null) return null;
        double lat1 = Math.toRadians(a.latitud);
        double lat2 = Math.toRadians(b.latitud);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.longitud - a.longitud);
        double sinLat = Math.sin(dLat / 2d);
        double sinLon = Math.sin(dLon / 2d);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        double c = 2d * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0d, 1d - h)));
        return RADIO_TIERRA_KM * c;
    }

    /**
     * Drops null entities and non-positive ids; a repeated id keeps its first position in the map
     * but holds the later entity.
     */
    private Map<Long, EntidadAnalitica> construirEntidades(List<EntidadAnalitica> entidades) {
        LinkedHashMap<Long, EntidadAnalitica> salida = new LinkedHashMap<Long, EntidadAnalitica>();
        if (entidades == null) return salida;
        for (EntidadAnalitica entidad : entidades) {
            if (entidad != null && entidad.getIdAbonado() > 0) {
                salida.put(entidad.getIdAbonado(), entidad);
            }
        }
        return salida;
    }

    /**
     * An event becomes an observation only with a cell event, a start time, exactly one related
     * known entity and a non-blank cell id; otherwise it is ignored entirely. Coordinates that
     * fail to parse or fall outside their range become null instead of rejecting the event.
     */
    private ObservacionCelda construirObservacionUnivoca(EventoAnalitico evento,
                                                         Map<Long, EntidadAnalitica> entidadPorId) {
        if (evento == null || evento.getEvento() == null) return null;
        LocalDateTime momento = evento.getInicioTemporal();
        if (momento == null) return null;

        Long idEntidad = obtenerRelacionSeleccionadaUnivoca(evento, entidadPorId);
        if (idEntidad == null) return null;

        EventoCelda celda = evento.getEvento();
        String idCelda = limpiar(celda.getIdCelda());
        if (idCelda.isEmpty()) return null;

        ObservacionCelda salida = new ObservacionCelda();
        salida.idEntidad = idEntidad.longValue();
        salida.idEvento = celda.getIdEvento();
        salida.momento = momento;
        salida.celda = idCelda;
        // celda keeps the trimmed text for output, while claveCelda, upper-cased, is used for
        // every comparison.
        salida.claveCelda = normalizar(idCelda);
        salida.localidad = limpiar(celda.getLocalidad());
        salida.provincia = limpiar(celda.getProvincia());
        salida.latitud = parsearCoordenada(celda.getLatitud(), -90d, 90d);
        salida.longitud = parsearCoordenada(celda.getLongitud(), -180d, 180d);
        salida.radioKm = parsearPositivo(celda.getRadioCobertura());
        salida.azimut = parsearCoordenada(celda.getAzimut(), 0d, 360d);
        // Azimuth must lie within 0 to 360 and aperture within 10 to 360, both inclusive.
        salida.apertura = parsearCoordenada(celda.getApertura(), 10d, 360d);
        return salida;
    }

    /**
     * Unknown ids are ignored and the same known id may repeat, but two different known ids make
     * the event ambiguous and it is discarded. Example: related ids 5, 9, 5 with only 5 known give
     * 5; with both known they give null.
     */
    private Long obtenerRelacionSeleccionadaUnivoca(EventoAnalitico evento,
                                                    Map<Long, EntidadAnalitica> entidadPorId) {
        if (evento == null || entidadPorId == null || entidadPorId.isEmpty()) return null;
        Long unica = null;
        for (Long id : evento.getIdsAbonadosRelacionados()) {
            if (id != null && entidadPorId.containsKey(id)) {
                if (unica == null) {
                    unica = id;
                } else if (!unica.equals(id)) {
                    return null;
                }
            }
        }
        return unica;
    }

    /**
     * Accepts a comma as decimal separator, so '-3,70' parses as -3.70; NaN, infinities, values
     * outside the inclusive range and non-numeric text all give null.
     */
    private Double parsearCoordenada(String valor, double minimo, double maximo) {
        String limpio = limpiar(valor).replace(',', '.');
        if (limpio.isEmpty()) return null;
        try {
            double numero = Double.parseDouble(limpio);
            if (!Double.isFinite(numero) || numero < minimo || numero > maximo) return null;
            return Double.valueOf(numero);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Only finite values strictly above zero are kept; zero and negatives give null.
     */
    private Double parsearPositivo(String valor) {
        String limpio = limpiar(valor).replace(',', '.');
        if (limpio.isEmpty()) return null;
        try {
            double numero = Double.parseDouble(limpio);
            return Double.isFinite(numero) && numero > 0d ? Double.valueOf(numero) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Two blank values are not equal, so unknown localities or provinces never match.
     */
    private boolean iguales(String a, String b) {
        String aa = normalizar(a);
        String bb = normalizar(b);
        return !aa.isEmpty() && aa.equals(bb);
    }

    private String normalizar(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * One cell sighting tied to a single entity; text fields are trimmed and never null, while
     * numeric fields are null when missing or invalid.
     */
    private static final class ObservacionCelda {
        private long idEntidad;
        private Integer idEvento;
        private LocalDateTime momento;
        private String celda;
        private String claveCelda;
        private String localidad;
        private String provincia;
        private Double latitud;
        private Double longitud;
        private Double radioKm;
        private Double azimut;
        private Double apertura;
    }

    /**
     * Running verdict on a trip candidate; ultimoIndiceSignificativo stays -1 until some leg shows
     * territorial progress.
     */
    private static final class EvaluacionEpisodio {
        private boolean relevante;
        private int ultimoIndiceSignificativo = -1;
        private LocalDateTime ultimoMomentoSignificativo;
        private double distanciaAcumuladaKm;
        private double maxExcursionKm;
    }

    /**
     * One change of cell: desde is the last sighting in the old cell, hacia the first in the new
     * one, and the distance is null when either lacks coordinates.
     */
    private static final class TramoObservado {
        private final ObservacionCelda desde;
        private final ObservacionCelda hacia;
        private final Double distanciaKm;
        private final TipoMovilidadAnalitica tipo;

        private TramoObservado(ObservacionCelda desde,
                               ObservacionCelda hacia,
                               Double distanciaKm,
                               TipoMovilidadAnalitica tipo) {
            this.desde = desde;
            this.hacia = hacia;
            this.distanciaKm = distanciaKm;
            this.tipo = tipo;
        }
    }
}
