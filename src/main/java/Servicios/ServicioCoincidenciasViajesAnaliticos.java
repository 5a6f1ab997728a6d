/*
 * Finds pairs of trips made by different entities that were at the same or nearby places at about
 * the same time, and reports them with a classification, places, time gaps and a document query.
 * Both public entry points copy their input into ViajeInfo records and hand them to analizar.
 * analizar builds candidate pairs in three sliding-window passes: departure times, arrival times,
 * then route points from all trips merged in time order. It then scores each pair with evaluar,
 * which grades each place with compararLugar or compararPuntos. Each pass stops at fixed caps on
 * pairs, point comparisons and results, and checks for thread interruption.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionCoincidenciasViajes;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.DetalleRecorridoCoincidenciaViajeAnalitico;
import Modelo.Analisis.FirmaTerritorialCoincidenciaViajeAnalitico;
import Modelo.Analisis.MetadatosExtremosViajeAnalitico;
import Modelo.Analisis.NivelCoincidenciaViajeAnalitico;
import Modelo.Analisis.PuntoRecorridoViajeAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Anal\u00edtica \u00b7 Coincidencias de VIAJES.
 *
 * Compara extremos inicio/fin y puntos intermedios de recorrido entre viajes,
 * excluyendo las comparaciones entre viajes de una misma entidad.
 */
public final class ServicioCoincidenciasViajesAnaliticos {

    /**
     * Cap on results kept in the output list; later matches are still counted in
     * coincidenciasDetectadas and set the truncation flag.
     */
    private static final int MAX_RESULTADOS_VISIBLES = 1_000;
    /**
     * Shared cap on distinct candidate pairs across all three generation passes; reaching it stops
     * generation and marks the result as truncated.
     */
    private static final long MAX_PARES_CANDIDATOS = 250_000L;
    /**
     * Budget of place comparisons in the route-point pass; only pairs of points from different
     * trips and entities within the time window are counted.
     */
    private static final long MAX_COMPARACIONES_PUNTOS_INTERMEDIOS = 2_000_000L;
    /**
     * Mean Earth radius in km for the haversine distance; destinoGeodesico and proyectar use the
     * same value written in metres.
     */
    private static final double RADIO_TIERRA_KM = 6371.0088d;

    /**
     * Accepts general trip results, skipping null entries and any trip without a start or end.
     * Place metadata comes from metadatosGeneral and the event ids are copied, while the reference
     * list stays empty.
     */
    public ResultadoViajesCoincidentesAnalitico analizarGenerales(
            Collection<ResultadoViajeAnalitico> viajes,
            ConfiguracionCoincidenciasViajes configuracion) {

        List<ViajeInfo> infos = new ArrayList<>();
        if (viajes != null) {
            for (ResultadoViajeAnalitico v : viajes) {
                if (v == null || v.getInicio() == null || v.getFin() == null) continue;
                ViajeInfo i = new ViajeInfo();
                i.objetoOrigen = v;
                i.idViaje = v.getIdViaje();
                i.entidad = v.getEntidad();
                i.inicio = v.getInicio();
                i.fin = v.getFin();
                i.origenVisible = v.getOrigenVisible();
                i.destinoVisible = v.getDestinoVisible();
                i.meta = metadatosGeneral(v);
                i.recorrido.addAll(CacheRecorridosViajesAnalisis.obtener(v));
                i.idsEventos.addAll(v.getIdsEventos());
                infos.add(i);
            }
        }
        return analizar(infos, configuracion);
    }

    /**
     * Same conversion for unified trips, except that metadata is taken directly from the cache
     * with no fallback and the evidence sample fills referencias instead of event ids; a null
     * metadata object makes compararLugar reject both extremes.
     */
    public ResultadoViajesCoincidentesAnalitico analizarUnificados(
            Collection<ResultadoViajeUnificado> viajes,
            ConfiguracionCoincidenciasViajes configuracion) {

        List<ViajeInfo> infos = new ArrayList<>();
        if (viajes != null) {
            for (ResultadoViajeUnificado v : viajes) {
                if (v == null || v.getInicio() == null || v.getFin() == null) continue;
                ViajeInfo i = new ViajeInfo();
                i.objetoOrigen = v;
                i.idViaje = v.getIdViaje();
                i.entidad = v.getEntidad();
                i.inicio = v.getInicio();
                i.fin = v.getFin();
                i.origenVisible = v.getOrigen();
                i.destinoVisible = v.getDestino();
                i.meta = CacheMetadatosViajesAnalisis.obtener(v);
                i.recorrido.addAll(CacheRecorridosViajesAnalisis.obtener(v));
                i.referencias.addAll(v.getEvidenciasMuestra());
                infos.add(i);
            }
        }
        return analizar(infos, configuracion);
    }

    /**
     * A null configuration is replaced by a default one, and validar runs even when there are
     * fewer than two trips and an empty result is returned.
     */
    private ResultadoViajesCoincidentesAnalitico analizar(List<ViajeInfo> viajes,
                                                          ConfiguracionCoincidenciasViajes configuracion) {
        ConfiguracionCoincidenciasViajes cfg = configuracion == null ? new ConfiguracionCoincidenciasViajes() : configuracion;
        cfg.validar();

        ResultadoViajesCoincidentesAnalitico salida = new ResultadoViajesCoincidentesAnalitico();
        if (viajes == null || viajes.size() < 2) return salida;

        // The window is converted to seconds for comparison with Duration seconds, e.g. 15 minutes
        // gives 900.
        long ventanaSegundos = cfg.getVentanaTemporalMinutos() * 60L;
        LinkedHashMap<String, ParCandidato> pares = new LinkedHashMap<>();

        // 1) Candidatos por cercan\u00eda temporal de salida y de llegada.
        generarCandidatos(viajes, true, ventanaSegundos, pares);
        // The arrival pass runs only while the cap leaves room; pairs already found by departure
        // are not duplicated because clavePar is symmetric.
        if (pares.size() < MAX_PARES_CANDIDATOS) {
            generarCandidatos(viajes, false, ventanaSegundos, pares);
        }

        // 2) Puntos intermedios: pares cuyos recorridos comparten lugar dentro de la ventana
        // temporal, aunque no coincidan en origen o destino.
        boolean truncadoIntermedios = false;
        // The route-point pass finds pairs whose extremes never matched in time but whose routes
        // did. Its return value reports an early stop caused by the cap, the comparison budget or
        // an interruption.
        if (pares.size() < MAX_PARES_CANDIDATOS) {
            truncadoIntermedios = generarCandidatosIntermedios(viajes, cfg, ventanaSegundos, pares);
        }
        boolean truncadoPares = pares.size() >= MAX_PARES_CANDIDATOS || truncadoIntermedios;

        List<ResultadoCoincidenciaViajeAnalitico> encontrados = new ArrayList<>();
        long detectadas = 0L;
        int correlativo = 1;
        // Pairs are evaluated in insertion order: departure pass first, then arrival, then route
        // points. A candidate can still yield null here if neither its extremes nor its route are
        // compatible in both place and time.
        for (ParCandidato par : pares.values()) {
            if (Thread.currentThread().isInterrupted()) break;
            ResultadoCoincidenciaViajeAnalitico r = evaluar(par.a, par.b, cfg, ventanaSegundos);
            if (r == null) continue;
            detectadas++;
            if (encontrados.size() < MAX_RESULTADOS_VISIBLES) {
                // Identifiers are assigned in evaluation order before sorting, so the sorted list
                // does not keep them in sequence; four-digit padding covers all 1,000 kept
                // results.
                r.setId(String.format(Locale.ROOT, "VCOIN-%04d", correlativo++));
                encontrados.add(r);
            }
        }

        // Sorted by the earlier start of the pair (null last), then by entity A and entity B.
        encontrados.sort(Comparator.comparing(ResultadoCoincidenciaViajeAnalitico::getDesde,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ResultadoCoincidenciaViajeAnalitico::getEntidadA)
                .thenComparing(ResultadoCoincidenciaViajeAnalitico::getEntidadB));

        salida.setParesCandidatos(pares.size());
        salida.setCoincidenciasDetectadas(detectadas);
        // For example, 1,200 detected matches keep 1,000 and set the flag; the flag is also set if
        // candidate generation hit the cap or stopped early.
        salida.setResultadosTruncados(truncadoPares || detectadas > MAX_RESULTADOS_VISIBLES);
        salida.setCoincidencias(encontrados);
        return salida;
    }

    /**
     * Sorts a copy of the trips by start (porSalida) or end time, then slides a window. For each
     * trip, every earlier trip whose time lies within ventanaSegundos becomes a candidate, unless
     * both share a non-blank entity.
     */
    private void generarCandidatos(List<ViajeInfo> viajes, boolean porSalida,
                                   long ventanaSegundos, Map<String, ParCandidato> destino) {
        List<ViajeInfo> ordenados = new ArrayList<>(viajes);
        ordenados.sort(Comparator.comparing(v -> porSalida ? v.inicio : v.fin,
                Comparator.nullsLast(Comparator.naturalOrder())));
        int izquierda = 0;
        for (int derecha = 0; derecha < ordenados.size(); derecha++) {
            if (Thread.currentThread().isInterrupted()) return;
            ViajeInfo actual = ordenados.get(derecha);
            LocalDateTime tiempoActual = porSalida ? actual.inicio : actual.fin;
            if (tiempoActual == null) continue;
            // Advances the left edge past trips too far back in time. Because the list is sorted,
            // every trip from izquierda to derecha-1 is then within the window; e.g. with 900 s
            // and times 10:00, 10:10, 10:20, at 10:20 the 10:00 trip (1,200 s away) is dropped and
            // 10:10 remains.
            while (izquierda < derecha) {
                ViajeInfo previo = ordenados.get(izquierda);
                LocalDateTime tiempoPrevio = porSalida ? previo.inicio : previo.fin;
                if (tiempoPrevio != null && Math.abs(Duration.between(tiempoPrevio, tiempoActual).getSeconds()) <= ventanaSegundos) break;
                izquierda++;
            }
            for (int j = izquierda; j < derecha; j++) {
                if (Thread.currentThread().isInterrupted()) return;
                // Checked before each insertion, so the pass stops at exactly the cap.
                if (destino.size() >= MAX_PARES_CANDIDATOS) return;
                ViajeInfo otro = ordenados.get(j);
                if (mismaEntidad(actual.entidad, otro.entidad)) continue;
                String clave = clavePar(actual, otro);
                // putIfAbsent keeps the first pair stored for a key. The earlier trip in this
                // pass's order becomes side a.
                destino.putIfAbsent(clave, new ParCandidato(otro, actual));
            }
        }
    }

    /**
     * Flattens the timed route points of all trips into one list sorted by moment and slides the
     * same time window over it. Each pair of points from different trips and entities is compared
     * with compararPuntos, and an accepted place adds the owning trips as a candidate pair.
     * Returns true when it stops early.
     */
    private boolean generarCandidatosIntermedios(List<ViajeInfo> viajes,
                                                 ConfiguracionCoincidenciasViajes cfg,
                                                 long ventanaSegundos,
                                                 Map<String, ParCandidato> destino) {
        List<PuntoViaje> puntos = new ArrayList<>();
        for (ViajeInfo viaje : viajes) {
            if (viaje == null || viaje.recorrido.isEmpty()) continue;
            for (PuntoRecorridoViajeAnalitico punto : viaje.recorrido) {
                if (punto == null || punto.getMomento() == null) continue;
                puntos.add(new PuntoViaje(viaje, punto));
            }
        }
        // Points without a moment were filtered above, so this comparator never sees null.
        puntos.sort(Comparator.comparing(p -> p.punto.getMomento()));

        long comparaciones = 0L;
        int izquierda = 0;
        for (int derecha = 0; derecha < puntos.size(); derecha++) {
            if (Thread.currentThread().isInterrupted()) return true;
            PuntoViaje actual = puntos.get(derecha);
            LocalDateTime momentoActual = actual.punto.getMomento();
            while (izquierda < derecha) {
                PuntoViaje previo = puntos.get(izquierda);
                long delta = Math.abs(Duration.between(previo.punto.getMomento(), momentoActual).getSeconds());
                if (delta <= ventanaSegundos) break;
                izquierda++;
            }
            for (int j = izquierda; j < derecha; j++) {
                if (Thread.currentThread().isInterrupted()) return true;
                if (destino.size() >= MAX_PARES_CANDIDATOS) return true;
                PuntoViaje otro = puntos.get(j);
                // Identity check skips points of the same trip. mismaEntidad treats blank entities
                // as different, so trips without an entity can pair with each other.
                if (otro.viaje == actual.viaje || mismaEntidad(otro.viaje.entidad, actual.viaje.entidad)) continue;
                comparaciones++;
                // Counting happens before the comparison, so the comparison that would exceed the
                // budget is not performed and the pass reports truncation.
                if (comparaciones > MAX_COMPARACIONES_PUNTOS_INTERMEDIOS) return true;
                EvaluacionLugar lugar = compararPuntos(otro.punto, actual.punto, cfg);
                if (!lugar.aceptada) continue;
                String clave = clavePar(otro.viaje, actual.viaje);
                destino.putIfAbsent(clave, new ParCandidato(otro.viaje, actual.viaje));
            }
        }
        return false;
    }

    /**
     * Measures absolute departure and arrival gaps and grades origin and destination places. An
     * extreme is compatible only when its place is accepted and its gap is within the window. The
     * checks run in this order: both extremes, destination only, origin only. For example, origins
     * in the same cell 5 minutes apart with arrivals 2 hours apart and a 30-minute window gives
     * SALIDA_COMUN_DIVERGENCIA.
     */
    private ResultadoCoincidenciaViajeAnalitico evaluar(ViajeInfo a,
                                                        ViajeInfo b,
                                                        ConfiguracionCoincidenciasViajes cfg,
                                                        long ventanaSegundos) {

        long deltaSalida = Math.abs(Duration.between(a.inicio, b.inicio).getSeconds());
        long deltaLlegada = Math.abs(Duration.between(a.fin, b.fin).getSeconds());
        EvaluacionLugar origen = compararLugar(a.meta, b.meta, true, cfg);
        EvaluacionLugar destino = compararLugar(a.meta, b.meta, false, cfg);
        boolean origenCompatible = origen.aceptada && deltaSalida <= ventanaSegundos;
        boolean destinoCompatible = destino.aceptada && deltaLlegada <= ventanaSegundos;

        EvaluacionRecorrido recorrido = null;
        TipoCoincidenciaViajeAnalitico tipo;
        if (origenCompatible && destinoCompatible) {
            tipo = TipoCoincidenciaViajeAnalitico.ORIGEN_Y_DESTINO_COINCIDENTES;
        } else if (destinoCompatible) {
            tipo = TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO;
        } else if (origenCompatible) {
            tipo = TipoCoincidenciaViajeAnalitico.SALIDA_COMUN_DIVERGENCIA;
        } else {
            // Routes are examined only when neither extreme is compatible. Two or more distinct
            // territorial keys among the matched points make it a partial route match, and a
            // single key an intermediate match.
            recorrido = evaluarRecorrido(a, b, cfg, ventanaSegundos);
            if (recorrido == null || recorrido.puntosCompatibles <= 0) return null;
            tipo = recorrido.territoriosCompatibles >= 2
                    ? TipoCoincidenciaViajeAnalitico.RECORRIDO_PARCIAL_COINCIDENTE
                    : TipoCoincidenciaViajeAnalitico.COINCIDENCIA_INTERMEDIA;
        }

        ResultadoCoincidenciaViajeAnalitico r = new ResultadoCoincidenciaViajeAnalitico();
        r.setTipo(tipo);
        r.setEntidadA(a.entidad);
        r.setViajeA(a.idViaje);
        r.setEntidadB(b.entidad);
        r.setViajeB(b.idViaje);
        r.setOrigenA(a.origenVisible);
        r.setOrigenB(b.origenVisible);
        r.setDestinoA(a.destinoVisible);
        r.setDestinoB(b.destinoVisible);
        // Levels and distances are reported only for compatible extremes, so a place match whose
        // time gap is too large shows NINGUNA and a null distance.
        r.setNivelOrigen(origenCompatible ? origen.nivel : NivelCoincidenciaViajeAnalitico.NINGUNA);
        r.setNivelDestino(destinoCompatible ? destino.nivel : NivelCoincidenciaViajeAnalitico.NINGUNA);
        r.setDistanciaOrigenKm(origenCompatible ? origen.distanciaKm : null);
        r.setDistanciaDestinoKm(destinoCompatible ? destino.distanciaKm : null);
        r.setDiferenciaSalidaSegundos(deltaSalida);
        r.setDiferenciaLlegadaSegundos(deltaLlegada);
        // The reported span runs from the earlier start to the later end of the two trips.
        r.setDesde(min(a.inicio, b.inicio));
        r.setHasta(max(a.fin, b.fin));
        r.agregarIdsEventos(a.idsEventos);
        r.agregarIdsEventos(b.idsEventos);
        r.agregarReferencias(a.referencias);
        r.agregarReferencias(b.referencias);
        asociarConsultaExactaViajesCoincidentes(r, a, b);

        // Registers the territorial signature in a side cache keyed by the result, with empty
        // strings for extremes that are not compatible.
        CacheFirmasCoincidenciasViajesAnalisis.registrar(r,
                new FirmaTerritorialCoincidenciaViajeAnalitico(
                        origenCompatible ? origen.clavePatron : "",
                        origenCompatible ? origen.textoPatron : "",
                        destinoCompatible ? destino.clavePatron : "",
                        destinoCompatible ? destino.textoPatron : ""));

        // Route detail is registered only for route-based matches. The minimum-delta sentinel
        // becomes 0, and the mean is rounded, e.g. a delta sum of 500 over 3 points gives 167.
        if (recorrido != null) {
            CacheDetallesRecorridoCoincidenciasViajesAnalisis.registrar(r,
                    new DetalleRecorridoCoincidenciaViajeAnalitico(
                            recorrido.puntosCompatibles,
                            recorrido.territoriosCompatibles,
                            recorrido.nivelMasEstricto,
                            recorrido.textoFirma(),
                            recorrido.claveFirma(),
                            recorrido.deltaMinimo == Long.MAX_VALUE ? 0L : recorrido.deltaMinimo,
                            recorrido.puntosCompatibles == 0 ? 0L : Math.round((double) recorrido.sumaDelta / recorrido.puntosCompatibles),
                            recorrido.primera,
                            recorrido.ultima));
        }
        return r;
    }


    /**
     * Une exactamente las consultas documentales de los dos viajes comparados. Cada viaje
     * aporta sus referencias originales bajo su propio grupo.
     */
    private void asociarConsultaExactaViajesCoincidentes(
            ResultadoCoincidenciaViajeAnalitico resultado,
            ViajeInfo a,
            ViajeInfo b) {
        // Nothing is attached unless both source trip objects already have a query context, so a
        // result can lack a joined query.
        if (resultado == null || a == null || b == null) return;

        ConsultaReferenciasContextualesAnaliticas qa =
                ContextoConsultaReferenciasResultadoAnalitico.obtener(a.objetoOrigen);
        ConsultaReferenciasContextualesAnaliticas qb =
                ContextoConsultaReferenciasResultadoAnalitico.obtener(b.objetoOrigen);
        if (qa == null || qb == null) return;

        // Each trip's group label is its trimmed trip id, or the fixed fallback when the id is
        // blank.
        String grupoA = grupoViaje(a, "VIAJE-A");
        String grupoB = grupoViaje(b, "VIAJE-B");
        List<ConsultaReferenciasContextualesAnaliticas> partes =
                Arrays.asList(qa, qb);
        List<String> grupos = Arrays.asList(grupoA, grupoB);
        ConsultaReferenciasContextualesAnaliticas union =
                ConsultaReferenciasContextualesAnaliticas.unionExacta(
                        "Coincidencia de viajes · " + grupoA + " / " + grupoB,
                        "Universo documental exacto de los viajes comparados " + grupoA + " y " + grupoB
                                + ". La clasificación " + resultado.getTipoVisible()
                                + " se interpreta conforme a sus extremos/recorrido compatibles; "
                                + "la unión documental conserva ambos viajes sin ampliar el período a registros ajenos.",
                        partes, grupos);
        ContextoConsultaReferenciasResultadoAnalitico.asociar(resultado, union);
        // Each trip's own references are associated with the joined query under its group; general
        // trips contribute an empty list here.
        ContextoSegmentacionRecorridoAnalitico.asociar(union, a.referencias, grupoA);
        ContextoSegmentacionRecorridoAnalitico.asociar(union, b.referencias, grupoB);
    }
    /**
     * Returns the trimmed trip id, or defecto when the trip is null or its id is blank.
     */
    private String grupoViaje(ViajeInfo viaje, String defecto) {
        if (viaje == null) return defecto;
        String id = limpiar(viaje.idViaje);
        return id.isEmpty() ? defecto : id;
    }

    /**
     * Compares every timed point of route a with the points of route b inside the time window,
     * using a start pointer that only moves forward and an early break. Both therefore assume each
     * route is in chronological order. Returns null when either route is empty, the thread is
     * interrupted or no point pair is compatible.
     */
    private EvaluacionRecorrido evaluarRecorrido(ViajeInfo a, ViajeInfo b,
                                                 ConfiguracionCoincidenciasViajes cfg,
                                                 long ventanaSegundos) {
        if (a.recorrido.isEmpty() || b.recorrido.isEmpty()) return null;

        EvaluacionRecorrido salida = new EvaluacionRecorrido();
        int inicioB = 0;
        for (PuntoRecorridoViajeAnalitico pa : a.recorrido) {
            if (Thread.currentThread().isInterrupted()) return null;
            if (pa == null || pa.getMomento() == null) continue;

            // Moves the start of b past points more than the window before pa, and past points
            // without a moment. Because pa times increase, those b points cannot match later pa
            // points either.
            while (inicioB < b.recorrido.size()) {
                PuntoRecorridoViajeAnalitico pb = b.recorrido.get(inicioB);
                if (pb == null || pb.getMomento() == null) { inicioB++; continue; }
                long delta = Duration.between(pb.getMomento(), pa.getMomento()).getSeconds();
                if (delta <= ventanaSegundos) break;
                inicioB++;
            }

            for (int j = inicioB; j < b.recorrido.size(); j++) {
                PuntoRecorridoViajeAnalitico pb = b.recorrido.get(j);
                if (pb == null || pb.getMomento() == null) continue;
                // Signed as pb minus pa. Once a b point is more than the window after pa, all
                // later ones are too. For example, with a 600 s window and pa at 10:00, b points
                // at 09:45, 09:55, 10:08 and 10:20 start at 09:55, compare 09:55 and 10:08, and
                // break at 10:20.
                long deltaFirmado = Duration.between(pa.getMomento(), pb.getMomento()).getSeconds();
                if (deltaFirmado > ventanaSegundos) break;
                long delta = Math.abs(deltaFirmado);
                if (delta > ventanaSegundos) continue;
                EvaluacionLugar lugar = compararPuntos(pa, pb, cfg);
                if (!lugar.aceptada) continue;
                // Every accepted point pair is recorded, so one point of a can count several times
                // against different points of b.
                salida.registrar(pa, pb, lugar, delta);
            }
        }
        return salida.puntosCompatibles == 0 ? null : salida;
    }

    /**
     * Grades one extreme (origin or destination) of two trips in strict order: same cell,
     * overlapping coverage sectors, same locality, same province, then coordinate proximity.
     * Matching uses trimmed upper-case values, and display text uses the trimmed original. Missing
     * metadata yields a rejected NINGUNA result.
     */
    private EvaluacionLugar compararLugar(MetadatosExtremosViajeAnalitico a,
                                          MetadatosExtremosViajeAnalitico b,
                                          boolean origen,
                                          ConfiguracionCoincidenciasViajes cfg) {
        EvaluacionLugar r = new EvaluacionLugar();
        if (a == null || b == null) return r;

        String celdaA = norm(origen ? a.getCeldaOrigen() : a.getCeldaDestino());
        String celdaB = norm(origen ? b.getCeldaOrigen() : b.getCeldaDestino());
        String localidadA = norm(origen ? a.getLocalidadOrigen() : a.getLocalidadDestino());
        String localidadB = norm(origen ? b.getLocalidadOrigen() : b.getLocalidadDestino());
        String provinciaA = norm(origen ? a.getProvinciaOrigen() : a.getProvinciaDestino());
        String provinciaB = norm(origen ? b.getProvinciaOrigen() : b.getProvinciaDestino());
        String celdaATexto = limpiar(origen ? a.getCeldaOrigen() : a.getCeldaDestino());
        String celdaBTexto = limpiar(origen ? b.getCeldaOrigen() : b.getCeldaDestino());
        String localidadATexto = limpiar(origen ? a.getLocalidadOrigen() : a.getLocalidadDestino());
        String localidadBTexto = limpiar(origen ? b.getLocalidadOrigen() : b.getLocalidadDestino());
        String provinciaATexto = limpiar(origen ? a.getProvinciaOrigen() : a.getProvinciaDestino());
        String provinciaBTexto = limpiar(origen ? b.getProvinciaOrigen() : b.getProvinciaDestino());
        Double latA = origen ? a.getLatitudOrigen() : a.getLatitudDestino();
        Double lonA = origen ? a.getLongitudOrigen() : a.getLongitudDestino();
        Double latB = origen ? b.getLatitudOrigen() : b.getLatitudDestino();
        Double lonB = origen ? b.getLongitudOrigen() : b.getLongitudDestino();

        // A shared cell wins even without coordinates, in which case the distance is null.
        if (!celdaA.isEmpty() && celdaA.equals(celdaB)) {
            r.nivel = NivelCoincidenciaViajeAnalitico.CELDA;
            r.aceptada = true;
            r.distanciaKm = distanciaKm(latA, lonA, latB, lonB);
            r.clavePatron = "CELDA:" + celdaA;
            r.textoPatron = "Celda " + textoPreferido(celdaATexto, celdaBTexto, celdaA);
        } else if (coberturasCompatibles(a, b, origen)) {
            r.nivel = NivelCoincidenciaViajeAnalitico.COBERTURA_COMPATIBLE;
            r.aceptada = true;
            r.distanciaKm = distanciaKm(latA, lonA, latB, lonB);
            if (!localidadA.isEmpty() && localidadA.equals(localidadB)) {
                r.clavePatron = "COBERTURA_LOCALIDAD:" + localidadA;
                r.textoPatron = "Cobertura compatible · " + textoPreferido(localidadATexto, localidadBTexto, localidadA);
            } else if (!provinciaA.isEmpty() && provinciaA.equals(provinciaB)) {
                r.clavePatron = "COBERTURA_PROVINCIA:" + provinciaA;
                r.textoPatron = "Cobertura compatible · " + textoPreferido(provinciaATexto, provinciaBTexto, provinciaA);
            } else {
                // The pair is ordered so that swapping the two trips produces the same key.
                String parCeldas = parOrdenado(celdaA, celdaB);
                r.clavePatron = "COBERTURA:" + parCeldas;
                r.textoPatron = "Coberturas compatibles";
            }
        } else if (!localidadA.isEmpty() && localidadA.equals(localidadB)) {
            r.nivel = NivelCoincidenciaViajeAnalitico.LOCALIDAD;
            // A locality match is reported at LOCALIDAD level but accepted only if the configured
            // maximum level ranks at least as high. When it is rejected, the proximity check is
            // not tried.
            r.aceptada = cfg.getNivelTerritorialMaximo().getRango() >= ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.LOCALIDAD.getRango();
            r.distanciaKm = distanciaKm(latA, lonA, latB, lonB);
            r.clavePatron = "LOCALIDAD:" + localidadA;
            r.textoPatron = "Localidad " + textoPreferido(localidadATexto, localidadBTexto, localidadA);
        } else if (!provinciaA.isEmpty() && provinciaA.equals(provinciaB)) {
            r.nivel = NivelCoincidenciaViajeAnalitico.PROVINCIA;
            // Same rank rule at province level; a rejected province match also skips proximity.
            r.aceptada = cfg.getNivelTerritorialMaximo().getRango() >= ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.PROVINCIA.getRango();
            r.distanciaKm = distanciaKm(latA, lonA, latB, lonB);
            r.clavePatron = "PROVINCIA:" + provinciaA;
            r.textoPatron = "Provincia " + textoPreferido(provinciaATexto, provinciaBTexto, provinciaA);
        } else {
            Double distancia = distanciaKm(latA, lonA, latB, lonB);
            // Proximity needs all four coordinates and a positive proximidadKm setting; otherwise
            // the result stays rejected with level NINGUNA.
            if (distancia != null && cfg.getProximidadKm() > 0d && distancia <= cfg.getProximidadKm()) {
                r.nivel = NivelCoincidenciaViajeAnalitico.PROXIMIDAD;
                r.aceptada = true;
                r.distanciaKm = distancia;
                double latMedia = (latA + latB) / 2d;
                double lonMedia = (lonA + lonB) / 2d;
                // The key rounds the midpoint to two decimals so that nearby pairs share it, e.g.
                // latitudes 40.4168 and 40.4180 average 40.4174 and key as 40.42.
                r.clavePatron = String.format(Locale.ROOT, "PROX:%.2f:%.2f", latMedia, lonMedia);
                r.textoPatron = String.format(Locale.ROOT, "Proximidad %.1f km", distancia);
            }
        }
        return r;
    }

    /**
     * Same grading cascade as compararLugar, applied to two route points using their own cell,
     * locality, province, coordinates and coverage; textoPreferido trims the raw names for
     * display.
     */
    private EvaluacionLugar compararPuntos(PuntoRecorridoViajeAnalitico a,
                                           PuntoRecorridoViajeAnalitico b,
                                           ConfiguracionCoincidenciasViajes cfg) {
        EvaluacionLugar r = new EvaluacionLugar();
        if (a == null || b == null) return r;

        String celdaA = norm(a.getCelda());
        String celdaB = norm(b.getCelda());
        String localidadA = norm(a.getLocalidad());
        String localidadB = norm(b.getLocalidad());
        String provinciaA = norm(a.getProvincia());
        String provinciaB = norm(b.getProvincia());
        if (!celdaA.isEmpty() && celdaA.equals(celdaB)) {
            r.nivel = NivelCoincidenciaViajeAnalitico.CELDA;
            r.aceptada = true;
            r.distanciaKm = distanciaKm(a.getLatitud(), a.getLongitud(), b.getLatitud(), b.getLongitud());
            r.clavePatron = "CELDA:" + celdaA;
            r.textoPatron = "Celda " + textoPreferido(a.getCelda(), b.getCelda(), celdaA);
        } else if (coberturasCompatibles(a, b)) {
            r.nivel = NivelCoincidenciaViajeAnalitico.COBERTURA_COMPATIBLE;
            r.aceptada = true;
            r.distanciaKm = distanciaKm(a.getLatitud(), a.getLongitud(), b.getLatitud(), b.getLongitud());
            if (!localidadA.isEmpty() && localidadA.equals(localidadB)) {
                r.clavePatron = "COBERTURA_LOCALIDAD:" + localidadA;
                r.textoPatron = "Cobertura compatible · " + textoPreferido(a.getLocalidad(), b.getLocalidad(), localidadA);
            } else if (!provinciaA.isEmpty() && provinciaA.equals(provinciaB)) {
                r.clavePatron = "COBERTURA_PROVINCIA:" + provinciaA;
                r.textoPatron = "Cobertura compatible · " + textoPreferido(a.getProvincia(), b.getProvincia(), provinciaA);
            } else {
                r.clavePatron = "COBERTURA:" + parOrdenado(celdaA, celdaB);
                r.textoPatron = "Coberturas compatibles";
            }
        } else if (!localidadA.isEmpty() && localidadA.equals(localidadB)) {
            r.nivel = NivelCoincidenciaViajeAnalitico.LOCALIDAD;
            r.aceptada = cfg.getNivelTerritorialMaximo().getRango() >= ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.LOCALIDAD.getRango();
            r.distanciaKm = distanciaKm(a.getLatitud(), a.getLongitud(), b.getLatitud(), b.getLongitud());
            r.clavePatron = "LOCALIDAD:" + localidadA;
            r.textoPatron = "Localidad " + textoPreferido(a.getLocalidad(), b.getLocalidad(), localidadA);
        } else if (!provinciaA.isEmpty() && provinciaA.equals(provinciaB)) {
            r.nivel = NivelCoincidenciaViajeAnalitico.PROVINCIA;
            r.aceptada = cfg.getNivelTerritorialMaximo().getRango() >= ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.PROVINCIA.getRango();
            r.distanciaKm = distanciaKm(a.getLatitud(), a.getLongitud(), b.getLatitud(), b.getLongitud());
            r.clavePatron = "PROVINCIA:" + provinciaA;
            r.textoPatron = "Provincia " + textoPreferido(a.getProvincia(), b.getProvincia(), provinciaA);
        } else {
            Double distancia = distanciaKm(a.getLatitud(), a.getLongitud(), b.getLatitud(), b.getLongitud());
            if (distancia != null && cfg.getProximidadKm() > 0d && distancia <= cfg.getProximidadKm()) {
                r.nivel = NivelCoincidenciaViajeAnalitico.PROXIMIDAD;
                r.aceptada = true;
                r.distanciaKm = distancia;
                double latMedia = (a.getLatitud() + b.getLatitud()) / 2d;
                double lonMedia = (a.getLongitud() + b.getLongitud()) / 2d;
                r.clavePatron = String.format(Locale.ROOT, "PROX:%.2f:%.2f", latMedia, lonMedia);
                r.textoPatron = String.format(Locale.ROOT, "Proximidad %.1f km", distancia);
            }
        }
        return r;
    }

    /**
     * Requires position, radius, azimuth and aperture on both points. It rejects at once when the
     * centres are farther apart than the sum of the radii, e.g. radii 2 and 3 km with centres 6 km
     * apart. Otherwise it intersects both sectors, projected on a plane centred on their midpoint.
     */
    private boolean coberturasCompatibles(PuntoRecorridoViajeAnalitico a,
                                          PuntoRecorridoViajeAnalitico b) {
        if (a == null || b == null || a.getLatitud() == null || a.getLongitud() == null
                || b.getLatitud() == null || b.getLongitud() == null
                || a.getRadioKm() == null || b.getRadioKm() == null
                || a.getAzimut() == null || b.getAzimut() == null
                || a.getApertura() == null || b.getApertura() == null) return false;

        Double centros = distanciaKm(a.getLatitud(), a.getLongitud(), b.getLatitud(), b.getLongitud());
        if (centros == null || centros > a.getRadioKm() + b.getRadioKm()) return false;

        double latRef = (a.getLatitud() + b.getLatitud()) / 2d;
        double lonRef = (a.getLongitud() + b.getLongitud()) / 2d;
        Area aa = new Area(construirSector(a.getLatitud(), a.getLongitud(), a.getRadioKm(), a.getAzimut(), a.getApertura(), latRef, lonRef));
        Area bb = new Area(construirSector(b.getLatitud(), b.getLongitud(), b.getRadioKm(), b.getAzimut(), b.getApertura(), latRef, lonRef));
        aa.intersect(bb);
        return !aa.isEmpty();
    }

    /**
     * Lower means stricter. NINGUNA and any other level get 99, so the first recorded match always
     * replaces the initial NINGUNA in EvaluacionRecorrido.
     */
    private int prioridadNivel(NivelCoincidenciaViajeAnalitico nivel) {
        if (nivel == NivelCoincidenciaViajeAnalitico.CELDA) return 0;
        if (nivel == NivelCoincidenciaViajeAnalitico.COBERTURA_COMPATIBLE) return 1;
        if (nivel == NivelCoincidenciaViajeAnalitico.LOCALIDAD) return 2;
        if (nivel == NivelCoincidenciaViajeAnalitico.PROVINCIA) return 3;
        if (nivel == NivelCoincidenciaViajeAnalitico.PROXIMIDAD) return 4;
        return 99;
    }

    /**
     * Returns the first non-blank of a and b, trimmed, falling back to the trimmed defecto.
     */
    private String textoPreferido(String a, String b, String defecto) {
        String x = limpiar(a);
        if (!x.isEmpty()) return x;
        String y = limpiar(b);
        if (!y.isEmpty()) return y;
        return limpiar(defecto);
    }

    /**
     * Order-independent join of two normalised strings, e.g. "b7" and "a3" give "A3|B7".
     */
    private String parOrdenado(String a, String b) {
        String x = norm(a);
        String y = norm(b);
        return x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x;
    }

    /**
     * Prefers cached metadata. The fallback copies only cell, locality and province names, so for
     * such trips the coverage and proximity checks always fail and only name matches count.
     */
    private MetadatosExtremosViajeAnalitico metadatosGeneral(ResultadoViajeAnalitico v) {
        MetadatosExtremosViajeAnalitico cache = CacheMetadatosViajesAnalisis.obtener(v);
        if (cache != null) {
            return cache;
        }
        MetadatosExtremosViajeAnalitico m = new MetadatosExtremosViajeAnalitico();
        m.setCeldaOrigen(v.getCeldaOrigen());
        m.setLocalidadOrigen(v.getLocalidadOrigen());
        m.setProvinciaOrigen(v.getProvinciaOrigen());
        m.setCeldaDestino(v.getCeldaDestino());
        m.setLocalidadDestino(v.getLocalidadDestino());
        m.setProvinciaDestino(v.getProvinciaDestino());
        return m;
    }

    /**
     * Extreme-level version of the coverage test: picks origin or destination fields by the flag,
     * and applies the same null check, radius pre-check and sector intersection.
     */
    private boolean coberturasCompatibles(MetadatosExtremosViajeAnalitico a,
                                          MetadatosExtremosViajeAnalitico b,
                                          boolean origen) {
        Double latA = origen ? a.getLatitudOrigen() : a.getLatitudDestino();
        Double lonA = origen ? a.getLongitudOrigen() : a.getLongitudDestino();
        Double radioA = origen ? a.getRadioOrigenKm() : a.getRadioDestinoKm();
        Double azA = origen ? a.getAzimutOrigen() : a.getAzimutDestino();
        Double aperturaA = origen ? a.getAperturaOrigen() : a.getAperturaDestino();
        Double latB = origen ? b.getLatitudOrigen() : b.getLatitudDestino();
        Double lonB = origen ? b.getLongitudOrigen() : b.getLongitudDestino();
        Double radioB = origen ? b.getRadioOrigenKm() : b.getRadioDestinoKm();
        Double azB = origen ? b.getAzimutOrigen() : b.getAzimutDestino();
        Double aperturaB = origen ? b.getAperturaOrigen() : b.getAperturaDestino();

        if (latA == null || lonA == null || latB == null || lonB == null
                || radioA == null || radioB == null || azA == null || azB == null
                || aperturaA == null || aperturaB == null) return false;

        Double centros = distanciaKm(latA, lonA, latB, lonB);
        if (centros == null || centros > radioA + radioB) return false;

        double latRef = (latA + latB) / 2d;
        double lonRef = (lonA + lonB) / 2d;
        Area aa = new Area(construirSector(latA, lonA, radioA, azA, aperturaA, latRef, lonRef));
        Area bb = new Area(construirSector(latB, lonB, radioB, azB, aperturaB, latRef, lonRef));
        aa.intersect(bb);
        return !aa.isEmpty();
    }

    // Sector de cobertura proyectado en un plano local (metros) centrado en la referencia.
    private Path2D.Double construirSector(double lat, double lon, double radioKm,
                                          double azimut, double apertura,
                                          double latRef, double lonRef) {
        // The path starts at the antenna position, runs along the arc and closes back to the
        // centre, giving a pie slice; at 360 degrees it is a full disc.
        Path2D.Double p = new Path2D.Double();
        double[] centro = proyectar(lat, lon, latRef, lonRef);
        p.moveTo(centro[0], centro[1]);
        // Aperture is clamped to 10–360 degrees (0 becomes 10, 400 becomes 360). The arc gets one
        // step per 3 degrees with at least 8, e.g. 120 degrees gives 40 steps and 10 degrees gives
        // 8.
        double aperturaReal = Math.max(10d, Math.min(360d, apertura));
        double inicio = azimut - aperturaReal / 2d;
        int pasos = Math.max(8, (int) Math.ceil(aperturaReal / 3d));
        for (int i = 0; i <= pasos; i++) {
            double rumbo = inicio + aperturaReal * i / pasos;
            // Each arc vertex is the great-circle destination at that bearing and the radius
            // converted to metres, then projected into the local plane.
            double[] destino = destinoGeodesico(lat, lon, rumbo, radioKm * 1000d);
            double[] punto = proyectar(destino[0], destino[1], latRef, lonRef);
            p.lineTo(punto[0], punto[1]);
        }
        p.closePath();
        return p;
    }

    /**
     * Great-circle destination on a sphere: dr is the angular distance (metres over the radius in
     * metres). The result longitude is wrapped into [-180, 180), e.g. 190 becomes -170.
     */
    private double[] destinoGeodesico(double lat, double lon, double rumboDeg, double metros) {
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lon);
        double rumbo = Math.toRadians(normalizar360(rumboDeg));
        double dr = metros / 6.3710088E06;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(dr)
                + Math.cos(lat1) * Math.sin(dr) * Math.cos(rumbo));
        double lon2 = lon1 + Math.atan2(Math.sin(rumbo) * Math.sin(dr) * Math.cos(lat1),
                Math.cos(dr) - Math.sin(lat1) * Math.sin(lat2));
        return new double[]{Math.toDegrees(lat2), (Math.toDegrees(lon2) + 540d) % 360d - 180d};
    }

    /**
     * Equirectangular projection around the reference point: x is metres east, scaled by the
     * cosine of the reference latitude, and y is metres north. Using the midpoint of the two
     * centres keeps both sectors close to the reference.
     */
    private double[] proyectar(double lat, double lon, double latRef, double lonRef) {
        return new double[]{
                Math.toRadians(lon - lonRef) * 6.3710088E06 * Math.cos(Math.toRadians(latRef)),
                Math.toRadians(lat - latRef) * 6.3710088E06
        };
    }

    /**
     * Maps any angle into [0, 360), e.g. -30 gives 330.
     */
    private double normalizar360(double v) {
        double r = v % 360d;
        return r < 0d ? r + 360d : r;
    }

    /**
     * Haversine distance in km, null when any coordinate is missing. The max(0, …) stops rounding
     * from producing the square root of a negative number when h slightly exceeds 1.
     */
    private Double distanciaKm(Double latA, Double lonA, Double latB, Double lonB) {
        if (latA == null || lonA == null || latB == null || lonB == null) return null;
        double p1 = Math.toRadians(latA);
        double p2 = Math.toRadians(latB);
        double dp = p2 - p1;
        double dl = Math.toRadians(lonB - lonA);
        double h = Math.sin(dp / 2d) * Math.sin(dp / 2d)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2d) * Math.sin(dl / 2d);
        return 2d * RADIO_TIERRA_KM * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0d, 1d - h)));
    }

    /**
     * The key is built from normalised entity and id plus start and end times, ordered so that
     * (a,b) and (b,a) match. Two trip records with identical values in these fields share one key.
     */
    private String clavePar(ViajeInfo a, ViajeInfo b) {
        String x = norm(a.entidad) + ":" + norm(a.idViaje) + ":" + a.inicio + ":" + a.fin;
        String y = norm(b.entidad) + ":" + norm(b.idViaje) + ":" + b.inicio + ":" + b.fin;
        return x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x;
    }

    /**
     * Blank entities never count as the same, so only matching non-blank entities are excluded
     * from pairing.
     */
    private boolean mismaEntidad(String a, String b) {
        String x = norm(a);
        String y = norm(b);
        return !x.isEmpty() && x.equals(y);
    }

    private String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Trimmed, locale-independent upper case, used for every comparison and key.
     */
    private String norm(String v) {
        return limpiar(v).toUpperCase(Locale.ROOT);
    }

    /**
     * Both arguments must be non-null; on equal times the second is returned.
     */
    private LocalDateTime min(LocalDateTime a, LocalDateTime b) {
        return a.isBefore(b) ? a : b;
    }

    private LocalDateTime max(LocalDateTime a, LocalDateTime b) {
        return a.isAfter(b) ? a : b;
    }

    /**
     * Common shape for both input types. objetoOrigen is the original result used to look up its
     * document query. General trips fill idsEventos and unified trips fill referencias.
     */
    private static final class ViajeInfo {
        Object objetoOrigen;
        String idViaje = "";
        String entidad = "";
        LocalDateTime inicio;
        LocalDateTime fin;
        String origenVisible = "";
        String destinoVisible = "";
        MetadatosExtremosViajeAnalitico meta;
        final List<PuntoRecorridoViajeAnalitico> recorrido = new ArrayList<>();
        final Set<Integer> idsEventos = new LinkedHashSet<>();
        final List<ReferenciaRegistroAnalitico> referencias = new ArrayList<>();
    }

    /**
     * Candidate pair; a is the trip that came first in the ordering of the pass that created it.
     */
    private static final class ParCandidato {
        final ViajeInfo a;
        final ViajeInfo b;

        ParCandidato(ViajeInfo a, ViajeInfo b) {
            this.a = a;
            this.b = b;
        }
    }

    /**
     * Links a route point to its owning trip so that points from all trips can be sorted together
     * by time.
     */
    private static final class PuntoViaje {
        final ViajeInfo viaje;
        final PuntoRecorridoViajeAnalitico punto;

        PuntoViaje(ViajeInfo viaje, PuntoRecorridoViajeAnalitico punto) {
            this.viaje = viaje;
            this.punto = punto;
        }
    }

    /**
     * Defaults to rejected at level NINGUNA. A rejected result can still carry LOCALIDAD or
     * PROVINCIA when the configured level does not allow it.
     */
    private static final class EvaluacionLugar {
        NivelCoincidenciaViajeAnalitico nivel = NivelCoincidenciaViajeAnalitico.NINGUNA;
        boolean aceptada;
        Double distanciaKm;
        String clavePatron = "";
        String textoPatron = "";
    }

    /**
     * Accumulates compatible point matches between two routes. It is an inner class because
     * registrar uses the enclosing helpers prioridadNivel, limpiar, min and max.
     */
    private final class EvaluacionRecorrido {
        int puntosCompatibles;
        final LinkedHashSet<String> clavesTerritoriales = new LinkedHashSet<>();
        int territoriosCompatibles;
        NivelCoincidenciaViajeAnalitico nivelMasEstricto = NivelCoincidenciaViajeAnalitico.NINGUNA;
        String textoPrincipal = "";
        String clavePrincipal = "";
        long deltaMinimo = Long.MAX_VALUE;
        long sumaDelta;
        LocalDateTime primera;
        LocalDateTime ultima;

        /**
         * With one key or none, returns the strictest match's key. Otherwise it joins up to the
         * first eight keys in order of first appearance, e.g. "RECORRIDO:CELDA:X>LOCALIDAD:Y".
         */
        String claveFirma() {
            if (clavesTerritoriales.size() <= 1) return clavePrincipal;
            StringBuilder sb = new StringBuilder("RECORRIDO:");
            int n = 0;
            for (String clave : clavesTerritoriales) {
                if (n++ > 0) sb.append('>');
                sb.append(clave);
                if (n >= 8) break;
            }
            return sb.toString();
        }

        /**
         * For example, a principal text "Celda X" with 3 distinct keys gives "Celda X + 3
         * territorios compatibles".
         */
        String textoFirma() {
            if (clavesTerritoriales.size() <= 1) return textoPrincipal;
            return textoPrincipal + " + " + clavesTerritoriales.size() + " territorios compatibles";
        }

        /**
         * Deltas are clamped to non-negative before summing and taking the minimum. The principal
         * text and key change only on a strictly stricter level, so on ties the first one stays,
         * e.g. COBERTURA then CELDA makes CELDA principal and a later LOCALIDAD does not replace
         * it.
         */
        void registrar(PuntoRecorridoViajeAnalitico a, PuntoRecorridoViajeAnalitico b,
                       EvaluacionLugar lugar, long delta) {
            puntosCompatibles++;
            sumaDelta += Math.max(0L, delta);
            deltaMinimo = Math.min(deltaMinimo, Math.max(0L, delta));

            String clave = limpiar(lugar.clavePatron);
            if (!clave.isEmpty()) clavesTerritoriales.add(clave);
            // Kept equal to the number of distinct non-blank keys; evaluar uses it to tell a
            // partial route from a single intermediate match.
            territoriosCompatibles = clavesTerritoriales.size();

            if (prioridadNivel(lugar.nivel) < prioridadNivel(nivelMasEstricto)) {
                nivelMasEstricto = lugar.nivel;
                textoPrincipal = lugar.textoPatron;
                clavePrincipal = lugar.clavePatron;
            } else if (textoPrincipal.isEmpty()) {
                textoPrincipal = lugar.textoPatron;
                clavePrincipal = lugar.clavePatron;
            }

            LocalDateTime ma = a == null ? null : a.getMomento();
            LocalDateTime mb = b == null ? null : b.getMomento();
            // Widens the span from the earliest to the latest moment seen across both points of
            // every recorded match; a missing moment on one side falls back to the other.
            LocalDateTime minimo = ma == null ? mb : mb == null ? ma : min(ma, mb);
            LocalDateTime maximo = ma == null ? mb : mb == null ? ma : max(ma, mb);
            if (minimo != null && (primera == null || minimo.isBefore(primera))) primera = minimo;
            if (maximo != null && (ultima == null || maximo.isAfter(ultima))) ultima = maximo;
        }
    }
}
