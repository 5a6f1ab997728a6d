/*
 * Answers four exact spatial queries by streaming the configured universe of analytic records in
 * time order. Each record becomes an observation (entity key, moment, location descriptor), and
 * only records that support the answer reach the caller's consumer: two entities in one cell or in
 * overlapping coverage sectors, a move between two places, one exact trip, or joint mobility.
 * recorrer picks a handler by query type, and each handler keeps its state in locals captured by
 * the traversal lambda. A per-call EmisorUnico removes duplicates and halts everything once the
 * consumer refuses. cargarClavesAbonados must run before resolver, which reads the
 * subscriber-number maps it fills.
 */
package Servicios;

import DAO.AnalisisDAO;
import DAO.AnalisisUnificadoDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ConsumidorRegistroAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.TipoMovilidadAnalitica;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An instance holds the subscriber-number maps filled by cargarClavesAbonados; all other query
 * state lives in the locals of each call.
 */
public final class ServicioReferenciasEspacialesExactasAnaliticas {

    /**
     * Mean Earth radius in kilometres for the haversine distance; RADIO_TIERRA_METROS is the same
     * value in metres, used for destination points and the local projection.
     */
    private static final double RADIO_TIERRA_KM = 6371.0088d;
    private static final double RADIO_TIERRA_METROS = 6_371_008.8d;
    /**
     * Two observations in the same non-empty locality at most 2 km apart count as a cell
     * micro-change in clasificar.
     */
    private static final double UMBRAL_MICROCAMBIO_KM = 2.0d;
    /**
     * From this distance a single leg is classed as relevant displacement, whatever the localities
     * say.
     */
    private static final double UMBRAL_RELEVANTE_KM = 50.0d;
    /**
     * Summed leg distance that makes a candidate trip relevant even if no single leg is.
     */
    private static final double UMBRAL_VIAJE_ACUMULADO_KM = 80.0d;
    /**
     * A leg lasting longer than this (one day), or a gap between legs longer than it, closes the
     * current candidate trip.
     */
    private static final long PAUSA_VIAJE_SEGUNDOS = 24L * 60L * 60L;
    /**
     * Cap on a candidate trip's span from first departure to last arrival: four days.
     */
    private static final long DURACION_MAX_VIAJE_SEGUNDOS = 4L * 24L * 60L * 60L;
    /**
     * While a candidate is not yet relevant, legs that began more than 12 hours before the newest
     * arrival are trimmed from its front.
     */
    private static final long PREVIO_MAX_VIAJE_SEGUNDOS = 12L * 60L * 60L;
    /**
     * Tile size of the pruning grid, in degrees of both latitude and longitude.
     */
    private static final double GRID_GRADOS = 0.1d;
    /**
     * A sector whose bounding box covers more tiles than this is not indexed by tile; it goes into
     * the global set that every candidate lookup includes.
     */
    private static final int MAX_TILES_DESCRIPTOR = 400;
    private static final int MAX_CONTEXTOS_HISTORICOS_RETENIDOS = 32;

    /**
     * Normalizer behind normalizarNumero, so entity numbers and record numbers are compared after
     * the same normalization.
     */
    private final NormalizadorNumeroAbonado normalizadorNumero = new NormalizadorNumeroAbonado();

    /**
     * True only for the four exact query types this service handles; a null query gives false
     * rather than an exception, so callers can use it as a routing test.
     */
    public boolean aplica(ConsultaReferenciasContextualesAnaliticas consulta) {
        if (consulta == null) {
            return false;
        }
        switch (consulta.getTipo()) {
            case COINCIDENCIA_ESPACIAL_EXACTA:
            case TRANSICION_MOVILIDAD_EXACTA:
            case VIAJE_MOVILIDAD_EXACTO:
            case MOVILIDAD_CONJUNTA_EXACTA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Validates the inputs, loads the subscriber keys, and dispatches to the handler for the query
     * type. The result is true when the walk ran to its end or met its goal without the consumer
     * asking to stop; an incomplete query (blank keys) returns true with nothing emitted. A new
     * EmisorUnico per call means duplicates are never tracked across two calls.
     */
    public boolean recorrer(ResultadoAnalisisUnificado resultado,
                            ConsultaReferenciasContextualesAnaliticas consulta,
                            ConsumidorRegistroAnalitico consumidor) {
        if (resultado == null || resultado.getConfiguracion() == null) {
            throw new IllegalArgumentException("No existe un resultado analítico vigente.");
        }
        if (consulta == null || consumidor == null || !aplica(consulta)) {
            throw new IllegalArgumentException("La consulta espacial exacta es obligatoria.");
        }
        ConfiguracionUniversoAnalitico configuracion = resultado.getConfiguracion();
        // Must run before any resolver call: besides the key map it fills emisoresAbonado and
        // abonadoUnicoPorNumero, which resolver uses to attribute telephony records to a
        // subscriber.
        Map<Long, String> clavesAbonados = cargarClavesAbonados(configuracion);
        EmisorUnico emisor = new EmisorUnico(consumidor);
        switch (consulta.getTipo()) {
            case COINCIDENCIA_ESPACIAL_EXACTA:
                return recorrerCoincidencia(configuracion, consulta, clavesAbonados, emisor);
            case TRANSICION_MOVILIDAD_EXACTA:
                return recorrerTransicion(configuracion, consulta, clavesAbonados, emisor);
            case VIAJE_MOVILIDAD_EXACTO:
                return recorrerViaje(configuracion, consulta, clavesAbonados, emisor);
            case MOVILIDAD_CONJUNTA_EXACTA:
                return recorrerMovilidadConjunta(configuracion, consulta, clavesAbonados, emisor);
            default:
                return false;
        }
    }

    /**
     * Emits consecutive pairs of the entity's observations where the place changes from the first
     * requested place key to the second. Each observation is compared only with the entity's
     * previous one, so a route C1, C3, C2 does not match C1 to C2. Example: places C1, C1, C2 emit
     * the second C1 record and the C2 record.
     */
    private boolean recorrerTransicion(ConfiguracionUniversoAnalitico cfg,
                                      ConsultaReferenciasContextualesAnaliticas consulta,
                                      Map<Long, String> clavesAbonados,
                                      EmisorUnico emisor) {
        final String claveEntidad = limpiar(consulta.getValor());
        // The secondary value holds origin and destination place keys separated by U+001F; limit 2
        // keeps any further separators inside the destination key.
        final String[] extremos = separar(consulta.getValorSecundario(), 2);
        if (claveEntidad.isEmpty() || extremos.length < 2) {
            return true;
        }
        final String claveDesde = extremos[0];
        final String claveHacia = extremos[1];
        // One-element array so the lambda can update the previous observation; it moves forward on
        // every observation of the entity, matched or not.
        final Obs[] anterior = new Obs[1];
        boolean completo = recorrerUniversoEspacial(cfg, registro -> {
            if (emisor.detener) return false;
            Obs actual = resolver(registro, cfg, clavesAbonados);
            if (actual == null || !claveEntidad.equals(actual.claveEntidad)) {
                return true;
            }
            if (anterior[0] == null) {
                anterior[0] = actual;
                return true;
            }
            // A change of logical position is required first, so repeated reports from one cell
            // never form a transition.
            if (!mismaPosicionLogica(anterior[0].descriptor, actual.descriptor)
                    && claveDesde.equals(anterior[0].descriptor.claveLugar)
                    && claveHacia.equals(actual.descriptor.claveLugar)) {
                // The earlier record goes out before the later one; if the consumer refuses
                // either, the traversal stops.
                if (!emisor.emitir(anterior[0].registro) || !emisor.emitir(actual.registro)) {
                    return false;
                }
            }
            anterior[0] = actual;
            return !emisor.detener;
        });
        // Completion requires both that the universe was walked to its end and that the consumer
        // never refused.
        return completo && !emisor.detener;
    }

    /**
     * Rebuilds the entity's trips from consecutive position changes and emits the records of the
     * relevant trip whose first departure and last arrival equal the query's desde and hasta
     * exactly. Each change of logical position becomes a TramoExacto with its great-circle
     * distance and class, and EstadoViajeExacto decides where trips break. The walk ends as soon
     * as the trip is found.
     */
    private boolean recorrerViaje(ConfiguracionUniversoAnalitico cfg,
                                  ConsultaReferenciasContextualesAnaliticas consulta,
                                  Map<Long, String> clavesAbonados,
                                  EmisorUnico emisor) {
        final String claveEntidad = limpiar(consulta.getValor());
        if (claveEntidad.isEmpty()) {
            return true;
        }
        final EstadoViajeExacto estado = new EstadoViajeExacto(consulta.getDesde(), consulta.getHasta(), emisor);
        final Obs[] anterior = new Obs[1];
        boolean completo = recorrerUniversoEspacial(cfg, registro -> {
            // Returning false once the trip is found ends the traversal, because no later record
            // can change the result.
            if (emisor.detener || estado.encontrado) return false;
            Obs actual = resolver(registro, cfg, clavesAbonados);
            if (actual == null || !claveEntidad.equals(actual.claveEntidad)) {
                return true;
            }
            if (anterior[0] == null) {
                anterior[0] = actual;
                return true;
            }
            // Only moves become legs; repeated positions just move anterior forward, so a stay in
            // one cell adds time before the next leg but no distance.
            if (!mismaPosicionLogica(anterior[0].descriptor, actual.descriptor)) {
                Double distancia = distanciaKm(anterior[0].descriptor, actual.descriptor);
                TipoMovilidadAnalitica tipo = clasificar(anterior[0].descriptor, actual.descriptor, distancia);
                TramoExacto tramo = new TramoExacto(anterior[0], actual, distancia, tipo);
                estado.incorporar(tramo);
            }
            anterior[0] = actual;
            return !emisor.detener && !estado.encontrado;
        });
        // A trip still open when the records run out must be closed here, since otherwise closing
        // only happens when a later leg breaks it.
        if (!estado.encontrado && !emisor.detener) {
            estado.cerrar();
        }
        // An early stop after finding the trip leaves completo false, so success means the walk
        // ended or the trip was found, and in both cases the consumer did not stop it.
        return (completo || estado.encontrado) && !emisor.detener;
    }

    /**
     * Parses the coincidence query and picks between historical mode, which ignores time and
     * reports each shared place once, and temporal mode, which needs both entities there within
     * the configured window. An invalid query (missing or equal keys) emits nothing and reports
     * completion.
     */
    private boolean recorrerCoincidencia(ConfiguracionUniversoAnalitico cfg,
                                         ConsultaReferenciasContextualesAnaliticas consulta,
                                         Map<Long, String> clavesAbonados,
                                         EmisorUnico emisor) {
        DescriptorConsultaCoincidencia objetivo = DescriptorConsultaCoincidencia.desde(consulta);
        if (!objetivo.valido()) {
            return true;
        }
        if (objetivo.historica) {
            return recorrerCoincidenciaHistorica(cfg, objetivo, clavesAbonados, emisor);
        }
        return recorrerCoincidenciaTemporal(cfg, objetivo, clavesAbonados, emisor, null);
    }

    /**
     * Historical coincidence: keeps, per place, the first observation of each entity and emits the
     * pair as soon as both entities have been seen at that place, however far apart in time. Each
     * place context is emitted at most once.
     */
    private boolean recorrerCoincidenciaHistorica(ConfiguracionUniversoAnalitico cfg,
                                                  DescriptorConsultaCoincidencia objetivo,
                                                  Map<Long, String> clavesAbonados,
                                                  EmisorUnico emisor) {
        // Same-cell matching uses the normalized cell id alone; observations without a cell id are
        // skipped.
        if (objetivo.tipo == TipoCoincidenciaEspacialUnificada.MISMA_CELDA) {
            final Map<String, Map<String, Obs>> primerasPorCelda = new LinkedHashMap<String, Map<String, Obs>>();
            final LinkedHashSet<String> contextosVisibles = new LinkedHashSet<String>();
            return recorrerUniversoEspacial(cfg, registro -> {
                if (emisor.detener) return false;
                Obs actual = resolver(registro, cfg, clavesAbonados);
                if (actual == null
                        || !objetivo.aceptaEntidad(actual.claveEntidad)
                        || actual.descriptor.celdaNorm.isEmpty()) {
                    return true;
                }
                Map<String, Obs> porEntidad = primerasPorCelda.get(actual.descriptor.celdaNorm);
                if (porEntidad == null) {
                    porEntidad = new LinkedHashMap<String, Obs>();
                    primerasPorCelda.put(actual.descriptor.celdaNorm, porEntidad);
                }
                // Only the first observation of each entity per cell is kept, so the pair formed
                // when the other entity first appears there is the two earliest sightings.
                if (porEntidad.containsKey(actual.claveEntidad)) return true;
                porEntidad.put(actual.claveEntidad, actual);
                Obs otra = porEntidad.get(objetivo.otra(actual.claveEntidad));
                if (otra == null) return true;
                // Context key such as CELDA:C1; aceptarContextoHistorico lets it through once, so
                // each shared cell yields one pair.
                String contexto = "CELDA:" + actual.descriptor.celdaNorm;
                if (!aceptarContextoHistorico(contextosVisibles, contexto)) {
                    return true;
                }
                // The partner's earlier record is emitted first, then the current one.
                if (!emisor.emitir(otra.registro)) return false;
                return emisor.emitir(actual.registro);
            });
        }

        // Coverage mode: descriptors indexed by exact key, by grid tile, and in a global set for
        // sectors too large to tile.
        final Map<String, DescriptorCelda> descriptores = new HashMap<String, DescriptorCelda>();
        final Map<String, Set<String>> gridDescriptores = new HashMap<String, Set<String>>();
        final Set<String> descriptoresGlobales = new LinkedHashSet<String>();
        final Map<String, Map<String, Obs>> primerasPorDescriptor = new HashMap<String, Map<String, Obs>>();
        final LinkedHashSet<String> contextosVisibles = new LinkedHashSet<String>();
        return recorrerUniversoEspacial(cfg, registro -> {
            if (emisor.detener) return false;
            Obs actual = resolver(registro, cfg, clavesAbonados);
            // Only observations with a full sector (coordinates, radius and azimuth) can take part
            // in a coverage overlap.
            if (actual == null
                    || !objetivo.aceptaEntidad(actual.claveEntidad)
                    || !actual.descriptor.sectorValido) {
                return true;
            }
            Map<String, Obs> actuales = primerasPorDescriptor.get(actual.descriptor.clave);
            if (actuales == null) {
                actuales = new LinkedHashMap<String, Obs>();
                primerasPorDescriptor.put(actual.descriptor.clave, actuales);
            }
            // As in the cell branch, only the first observation of each entity per descriptor
            // counts.
            if (actuales.containsKey(actual.claveEntidad)) return true;
            actuales.put(actual.claveEntidad, actual);
            // The descriptor is registered before the candidate lookup, so it can appear among its
            // own candidates; the loop skips it by key.
            registrarDescriptor(actual.descriptor, descriptores, gridDescriptores, descriptoresGlobales);

            Set<String> candidatos = candidatosDescriptores(actual.descriptor, descriptoresGlobales,
                    primerasPorDescriptor, gridDescriptores);
            String otraClave = objetivo.otra(actual.claveEntidad);
            for (String claveDesc : candidatos) {
                if (claveDesc.equals(actual.descriptor.clave)) continue;
                DescriptorCelda d = descriptores.get(claveDesc);
                if (d == null || !d.sectorValido) continue;
                // Two descriptors with the same cell id are a same-cell case, not a coverage
                // overlap, so they are skipped here.
                if (!actual.descriptor.celdaNorm.isEmpty()
                        && actual.descriptor.celdaNorm.equals(d.celdaNorm)) {
                    continue;
                }
                Map<String, Obs> porEntidad = primerasPorDescriptor.get(claveDesc);
                Obs otra = porEntidad == null ? null : porEntidad.get(otraClave);
                // Cheap centre-distance test first; the polygon intersection runs only when the
                // partner was seen at that descriptor and the circles can meet.
                if (otra == null || !circulosPuedenIntersectar(actual.descriptor, d)) {
                    continue;
                }
                if (!sectoresSuperpuestos(actual.descriptor, d)) {
                    continue;
                }
                String x = actual.descriptor.clave;
                String y = d.clave;
                // The pair key is sorted so X|Y and Y|X give one context, and each overlapping
                // descriptor pair is emitted once whichever entity came first.
                String contexto = "COB:" + (x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x);
                if (!aceptarContextoHistorico(contextosVisibles, contexto)) {
                    continue;
                }
                // Unlike temporal mode, there is no break after a match, so one observation can
                // pair with several overlapping descriptors.
                if (!emisor.emitir(otra.registro)) return false;
                if (!emisor.emitir(actual.registro)) return false;
            }
            return !emisor.detener;
        });
    }

    /**
     * Temporal coincidence: keeps a sliding window of recent observations indexed by cell and by
     * descriptor, and reports a pair when the current observation shares a cell with, or overlaps
     * the sector of, the other entity's latest observation still in the window. Episodes within
     * one window of the last reported one are suppressed.
     */
    private boolean recorrerCoincidenciaTemporal(ConfiguracionUniversoAnalitico cfg,
                                                 DescriptorConsultaCoincidencia objetivo,
                                                 Map<Long, String> clavesAbonados,
                                                 EmisorUnico emisor,
                                                 ReceptorCoincidencia receptorAdicional) {
        // The window is at least one minute; a configured zero or negative value becomes 60
        // seconds. Example: 15 minutes gives 900 seconds.
        final long ventanaSegundos = Math.max(60L, cfg.getVentanaTemporalMinutos() * 60L);
        final ArrayDeque<Obs> ventanaActiva = new ArrayDeque<Obs>();
        final Map<String, Map<String, Obs>> activosPorCelda = new HashMap<String, Map<String, Obs>>();
        final Map<String, Map<String, Obs>> activosPorDescriptor = new HashMap<String, Map<String, Obs>>();
        final Map<String, DescriptorCelda> descriptores = new HashMap<String, DescriptorCelda>();
        final Map<String, Set<String>> gridDescriptores = new HashMap<String, Set<String>>();
        final Set<String> descriptoresGlobales = new LinkedHashSet<String>();
        // Moment of the last reported episode, held in an array so the lambda and
        // registrarEpisodioTemporal can update it.
        final LocalDateTime[] ultimoEpisodio = new LocalDateTime[1];
        return recorrerUniversoEspacial(cfg, registro -> {
            if (emisor.detener) return false;
            Obs actual = resolver(registro, cfg, clavesAbonados);
            if (actual == null || !objetivo.aceptaEntidad(actual.claveEntidad)) {
                return true;
            }
            // Expiry runs before matching so only observations within one window of the current
            // moment can pair; it relies on records arriving in time order.
            expirar(actual.momento, ventanaSegundos, ventanaActiva, activosPorCelda, activosPorDescriptor);

            // A same-cell pair marks the observation as handled even when the query asks for
            // coverage, so the sector search is skipped and same-cell contacts are never reported
            // as coverage overlaps.
            boolean parProcesado = false;
            if (!actual.descriptor.celdaNorm.isEmpty()) {
                Map<String, Obs> mismos = activosPorCelda.get(actual.descriptor.celdaNorm);
                Obs otra = mismos == null ? null : mismos.get(objetivo.otra(actual.claveEntidad));
                if (otra != null) {
                    parProcesado = true;
                    // Emitted only when the query asks for MISMA_CELDA; a false result means the
                    // consumer or receiver asked to stop.
                    if (objetivo.tipo == TipoCoincidenciaEspacialUnificada.MISMA_CELDA
                            && !registrarEpisodioTemporal(actual, otra,
                            TipoCoincidenciaEspacialUnificada.MISMA_CELDA,
                            "Misma celda: " + actual.descriptor.celdaVisible,
                            ventanaSegundos, ultimoEpisodio, emisor, receptorAdicional)) {
                        return false;
                    }
                }
            }
            if (!parProcesado && actual.descriptor.sectorValido) {
                Set<String> candidatos = candidatosDescriptores(actual.descriptor, descriptoresGlobales,
                        activosPorDescriptor, gridDescriptores);
                String otraClave = objetivo.otra(actual.claveEntidad);
                for (String claveDesc : candidatos) {
                    if (claveDesc.equals(actual.descriptor.clave)) continue;
                    DescriptorCelda d = descriptores.get(claveDesc);
                    if (d == null || !d.sectorValido) continue;
                    if (!actual.descriptor.celdaNorm.isEmpty()
                            && actual.descriptor.celdaNorm.equals(d.celdaNorm)) {
                        continue;
                    }
                    Map<String, Obs> activos = activosPorDescriptor.get(claveDesc);
                    Obs otra = activos == null ? null : activos.get(otraClave);
                    if (otra == null || !circulosPuedenIntersectar(actual.descriptor, d)
                            || !sectoresSuperpuestos(actual.descriptor, d)) {
                        continue;
                    }
                    // The first overlapping active descriptor decides the outcome, whether or not
                    // the query type lets it be emitted.
                    parProcesado = true;
                    if (objetivo.tipo == TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS
                            && !registrarEpisodioTemporal(actual, otra,
                            TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS,
                            contextoSuperposicion(actual.descriptor, d),
                            ventanaSegundos, ultimoEpisodio, emisor, receptorAdicional)) {
                        return false;
                    }
                    // Stopping at the first match records at most one coverage episode per
                    // observation.
                    break;
                }
            }
            // The observation is indexed after matching, so it never pairs with itself, and it
            // replaces its entity's earlier entry under the same cell and descriptor.
            indexarActiva(actual, ventanaActiva, activosPorCelda, activosPorDescriptor,
                    descriptores, gridDescriptores, descriptoresGlobales);
            return !emisor.detener;
        });
    }

    /**
     * Joint mobility: finds moments when both entities are together, by same cell or by
     * overlapping coverage within the window, and passes them to EstadoMovilidadConjuntaExacta,
     * which drops repeats at the same shared place. It uses the same sliding-window indexes as
     * temporal coincidence, but throttles episodes per coincidence type.
     */
    private boolean recorrerMovilidadConjunta(ConfiguracionUniversoAnalitico cfg,
                                              ConsultaReferenciasContextualesAnaliticas consulta,
                                              Map<Long, String> clavesAbonados,
                                              EmisorUnico emisor) {
        final String claveA = limpiar(consulta.getValor());
        final String claveB = limpiar(consulta.getValorSecundario());
        if (claveA.isEmpty() || claveB.isEmpty() || claveA.equals(claveB)) {
            return true;
        }
        // Both descriptors hold the same pair of keys; misma filters entities and picks the
        // partner in the cell branch, cobertura does the same in the sector branch.
        final DescriptorConsultaCoincidencia misma = new DescriptorConsultaCoincidencia(
                claveA, claveB, TipoCoincidenciaEspacialUnificada.MISMA_CELDA, false);
        final DescriptorConsultaCoincidencia cobertura = new DescriptorConsultaCoincidencia(
                claveA, claveB, TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS, false);
        final long ventana = Math.max(60L, cfg.getVentanaTemporalMinutos() * 60L);
        final EstadoMovilidadConjuntaExacta estado = new EstadoMovilidadConjuntaExacta(ventana, emisor);
        final ArrayDeque<Obs> ventanaActiva = new ArrayDeque<Obs>();
        final Map<String, Map<String, Obs>> activosPorCelda = new HashMap<String, Map<String, Obs>>();
        final Map<String, Map<String, Obs>> activosPorDescriptor = new HashMap<String, Map<String, Obs>>();
        final Map<String, DescriptorCelda> descriptores = new HashMap<String, DescriptorCelda>();
        final Map<String, Set<String>> gridDescriptores = new HashMap<String, Set<String>>();
        final Set<String> descriptoresGlobales = new LinkedHashSet<String>();
        // Last episode moment per coincidence type, so same-cell and coverage episodes are
        // throttled independently.
        final Map<TipoCoincidenciaEspacialUnificada, LocalDateTime> ultimoEpisodio =
                new HashMap<TipoCoincidenciaEspacialUnificada, LocalDateTime>();

        return recorrerUniversoEspacial(cfg, registro -> {
            if (emisor.detener) return false;
            Obs actual = resolver(registro, cfg, clavesAbonados);
            if (actual == null || !misma.aceptaEntidad(actual.claveEntidad)) {
                return true;
            }
            expirar(actual.momento, ventana, ventanaActiva, activosPorCelda, activosPorDescriptor);
            boolean procesado = false;
            if (!actual.descriptor.celdaNorm.isEmpty()) {
                Map<String, Obs> mismos = activosPorCelda.get(actual.descriptor.celdaNorm);
                Obs otra = mismos == null ? null : mismos.get(misma.otra(actual.claveEntidad));
                if (otra != null) {
                    // A same-cell pair marks the observation as handled, so no coverage search
                    // follows for it.
                    procesado = true;
                    if (!registrarMovilidadSiNuevoEpisodio(actual, otra,
                            TipoCoincidenciaEspacialUnificada.MISMA_CELDA,
                            "Misma celda: " + actual.descriptor.celdaVisible,
                            ventana, ultimoEpisodio, estado)) {
                        return false;
                    }
                }
            }
            if (!procesado && actual.descriptor.sectorValido) {
                Set<String> candidatos = candidatosDescriptores(actual.descriptor, descriptoresGlobales,
                        activosPorDescriptor, gridDescriptores);
                String otraClave = cobertura.otra(actual.claveEntidad);
                for (String claveDesc : candidatos) {
                    if (claveDesc.equals(actual.descriptor.clave)) continue;
                    DescriptorCelda d = descriptores.get(claveDesc);
                    if (d == null || !d.sectorValido) continue;
                    if (!actual.descriptor.celdaNorm.isEmpty()
                            && actual.descriptor.celdaNorm.equals(d.celdaNorm)) {
                        continue;
                    }
                    Map<String, Obs> activos = activosPorDescriptor.get(claveDesc);
                    Obs otra = activos == null ? null : activos.get(otraClave);
                    if (otra == null || !circulosPuedenIntersectar(actual.descriptor, d)
                            || !sectoresSuperpuestos(actual.descriptor, d)) {
                        continue;
                    }
                    if (!registrarMovilidadSiNuevoEpisodio(actual, otra,
                            TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS,
                            contextoSuperposicion(actual.descriptor, d),
                            ventana, ultimoEpisodio, estado)) {
                        return false;
                    }
                    break;
                }
            }
            indexarActiva(actual, ventanaActiva, activosPorCelda, activosPorDescriptor,
                    descriptores, gridDescriptores, descriptoresGlobales);
            return !emisor.detener;
        });
    }

    /**
     * Passes a pair to the joint-mobility state only if it starts a new episode of its type,
     * meaning its later moment is more than one window after the last episode of that type.
     * Example with a 600 s window: an episode at 10:00, then pairs at 10:08 (suppressed) and 10:11
     * (new, since the marker still says 10:00). A suppressed pair returns true so the walk
     * continues.
     */
    private boolean registrarMovilidadSiNuevoEpisodio(Obs a,
                                                      Obs b,
                                                      TipoCoincidenciaEspacialUnificada tipo,
                                                      String contexto,
                                                      long ventana,
                                                      Map<TipoCoincidenciaEspacialUnificada, LocalDateTime> ultimoEpisodio,
                                                      EstadoMovilidadConjuntaExacta estado) {
        LocalDateTime momento = mayor(a.momento, b.momento);
        LocalDateTime anterior = ultimoEpisodio.get(tipo);
        boolean nuevo = anterior == null
                || Duration.between(anterior, momento).getSeconds() > ventana;
        if (!nuevo) return true;
        ultimoEpisodio.put(tipo, momento);
        return estado.registrar(a, b, tipo, contexto);
    }

    /**
     * Reports a temporal pair when the two moments lie within one window of each other and the
     * later one is more than a window after the last reported episode. The marker is updated
     * before emitting, so a pair the consumer refuses still counts as reported. Returns false only
     * when the receiver or the consumer asks to stop.
     */
    private boolean registrarEpisodioTemporal(Obs a,
                                              Obs b,
                                              TipoCoincidenciaEspacialUnificada tipo,
                                              String contexto,
                                              long ventana,
                                              LocalDateTime[] ultimoEpisodio,
                                              EmisorUnico emisor,
                                              ReceptorCoincidencia receptorAdicional) {
        // Absolute difference, so the order of a and b does not matter.
        long diferencia = Math.abs(Duration.between(a.momento, b.momento).getSeconds());
        if (diferencia > ventana) {
            return true;
        }
        LocalDateTime momento = mayor(a.momento, b.momento);
        boolean nuevo = ultimoEpisodio[0] == null
                || Duration.between(ultimoEpisodio[0], momento).getSeconds() > ventana;
        if (!nuevo) {
            return true;
        }
        ultimoEpisodio[0] = momento;
        // The optional receiver sees the pair first; its refusal ends the walk without emitting
        // either record.
        if (receptorAdicional != null && !receptorAdicional.aceptar(a, b, tipo, contexto)) {
            return false;
        }
        if (!emisor.emitir(a.registro)) {
            return false;
        }
        return emisor.emitir(b.registro);
    }

    /**
     * Removes from the front of the window every observation older than the current moment minus
     * the window, and takes it out of both indexes only if it is still its entity's entry there.
     * Example: window 900 s, current 10:20, limit 10:05; an observation at 10:04 leaves, one at
     * 10:05 stays. Stopping at the first recent entry relies on observations being appended in
     * time order.
     */
    private void expirar(LocalDateTime actual,
                         long ventanaSegundos,
                         ArrayDeque<Obs> ventanaActiva,
                         Map<String, Map<String, Obs>> activosPorCelda,
                         Map<String, Map<String, Obs>> activosPorDescriptor) {
        LocalDateTime limite = actual.minusSeconds(ventanaSegundos);
        while (!ventanaActiva.isEmpty()) {
            Obs viejo = ventanaActiva.peekFirst();
            // A null moment stops expiry; resolver never builds an observation without a moment.
            if (viejo.momento == null || !viejo.momento.isBefore(limite)) {
                break;
            }
            ventanaActiva.removeFirst();
            quitarSiEsUltimo(activosPorCelda, viejo.descriptor.celdaNorm, viejo);
            quitarSiEsUltimo(activosPorDescriptor, viejo.descriptor.clave, viejo);
        }
    }

    /**
     * Identity comparison matters: a newer observation of the same entity may have replaced the
     * entry under this key, and it must stay when the old one expires. Empty inner maps are
     * dropped so only active places remain.
     */
    private void quitarSiEsUltimo(Map<String, Map<String, Obs>> indice,
                                  String clave,
                                  Obs viejo) {
        // Observations without a cell id were never indexed by cell, so an empty key has nothing
        // to remove.
        if (clave == null || clave.isEmpty()) return;
        Map<String, Obs> porEntidad = indice.get(clave);
        if (porEntidad == null) return;
        if (porEntidad.get(viejo.claveEntidad) == viejo) {
            porEntidad.remove(viejo.claveEntidad);
        }
        if (porEntidad.isEmpty()) {
            indice.remove(clave);
        }
    }

    /**
     * Appends the observation to the window, makes it its entity's current entry under its cell id
     * (if any) and its descriptor key, and registers the descriptor in the grid. Descriptors stay
     * registered after the window moves on; only the active maps shrink.
     */
    private void indexarActiva(Obs o,
                               ArrayDeque<Obs> ventanaActiva,
                               Map<String, Map<String, Obs>> activosPorCelda,
                               Map<String, Map<String, Obs>> activosPorDescriptor,
                               Map<String, DescriptorCelda> descriptores,
                               Map<String, Set<String>> gridDescriptores,
                               Set<String> descriptoresGlobales) {
        ventanaActiva.addLast(o);
        if (!o.descriptor.celdaNorm.isEmpty()) {
            Map<String, Obs> porCelda = activosPorCelda.get(o.descriptor.celdaNorm);
            if (porCelda == null) {
                porCelda = new LinkedHashMap<String, Obs>();
                activosPorCelda.put(o.descriptor.celdaNorm, porCelda);
            }
            porCelda.put(o.claveEntidad, o);
        }
        Map<String, Obs> porDescriptor = activosPorDescriptor.get(o.descriptor.clave);
        if (porDescriptor == null) {
            porDescriptor = new LinkedHashMap<String, Obs>();
            activosPorDescriptor.put(o.descriptor.clave, porDescriptor);
        }
        porDescriptor.put(o.claveEntidad, o);
        registrarDescriptor(o.descriptor, descriptores, gridDescriptores, descriptoresGlobales);
    }

    /**
     * Passes the configured universe's records to the consumer, and every handler's expiry and
     * consecutive-leg logic assumes they arrive in time order. With custom analysis criteria the
     * unified universe service walks the records; otherwise the DAO streams them and they are
     * filtered to the period and classified here first.
     */
    private boolean recorrerUniversoEspacial(ConfiguracionUniversoAnalitico cfg,
                                             ConsumidorRegistroAnalitico consumidor) {
        if (!CacheCriteriosAnalisisPersonalizados.obtener(cfg).isEmpty()) {
            return new ServicioUniversoAnaliticoUnificado()
                    .recorrerCronologicamente(cfg, consumidor);
        }
        return new AnalisisUnificadoDAO().recorrerRegistrosCronologicos(
                cfg.getIdsAbonados(),
                ContextoSinAsignarAnalitico.incluirSinAsignar(cfg),
                cfg.getUniversoDatos().incluyeLlamadasSmsGprs(),
                cfg.getIdsFuentesOtras(),
                cfg.getUniversoDatos().incluyeOtrasFuentes(),
                cfg.isIncluirTodasFuentesOtras(),
                registro -> {
                    // Outside whole-period mode, records with no moment or outside desde..hasta
                    // (both ends included) are skipped without stopping the walk.
                    if (!cfg.isTodoPeriodo()) {
                        LocalDateTime momento = registro.getMomentoTemporal();
                        if (momento == null || momento.isBefore(cfg.getDesde()) || momento.isAfter(cfg.getHasta())) {
                            return true;
                        }
                    }
                    // Each record gets its spatial-reference classification before the handler
                    // sees it.
                    ServicioClasificacionReferenciaEspacialAnalitica.clasificar(registro);
                    return consumidor.aceptar(registro);
                });
    }

    /**
     * Normalized numbers known for each subscriber id; resolver accepts a telephony record only if
     * its A number is among its subscriber's numbers.
     */
    private final Map<Long, Set<String>> emisoresAbonado = new HashMap<Long, Set<String>>();
    /**
     * Number to its single owning subscriber; -1 marks a number shared by several subscribers,
     * which resolver rejects through its id <= 0 check.
     */
    private final Map<String, Long> abonadoUnicoPorNumero = new HashMap<String, Long>();

    /**
     * Builds the entity key of each configured subscriber: the normalized main number, else the
     * first numeric key upper-cased, else ABONADO:<id>. It also records every known number per
     * subscriber and which numbers belong to one subscriber only. When the universe has no
     * call/SMS/GPRS data it returns an empty map and leaves the number maps as they are.
     */
    private Map<Long, String> cargarClavesAbonados(ConfiguracionUniversoAnalitico cfg) {
        Map<Long, String> salida = new HashMap<Long, String>();
        if (cfg == null || !cfg.getUniversoDatos().incluyeLlamadasSmsGprs()) {
            return salida;
        }
        // Only subscribers listed in the configuration get a key; other entities from the DAO are
        // ignored.
        Set<Long> requeridos = new HashSet<Long>(cfg.getIdsAbonados());
        for (EntidadAnalitica e : new AnalisisDAO().listarEntidades(false)) {
            if (e == null || !requeridos.contains(e.getIdAbonado())) continue;
            String clave = normalizarNumero(e.getNumeroPrincipal());
            if (clave.isEmpty() && !e.getClavesNumericas().isEmpty()) {
                clave = limpiar(e.getClavesNumericas().get(0)).toUpperCase(Locale.ROOT);
            }
            if (clave.isEmpty()) clave = "ABONADO:" + e.getIdAbonado();
            salida.put(e.getIdAbonado(), clave);
            Set<String> numeros = new HashSet<String>();
            for (String conocido : e.getClavesNumericas()) {
                String normal = normalizarNumero(conocido);
                if (!normal.isEmpty()) numeros.add(normal);
            }
            if (!normalizarNumero(e.getNumeroPrincipal()).isEmpty()) {
                numeros.add(normalizarNumero(e.getNumeroPrincipal()));
            }
            emisoresAbonado.put(e.getIdAbonado(), numeros);
            for (String numero : numeros) {
                // putIfAbsent keeps the first owner; a different owner turns the entry into -1,
                // and any later owner rewrites -1, since no subscriber id equals -1.
                Long anterior = abonadoUnicoPorNumero.putIfAbsent(numero, e.getIdAbonado());
                if (anterior != null && anterior.longValue() != e.getIdAbonado()) {
                    abonadoUnicoPorNumero.put(numero, -1L);
                }
            }
        }
        return salida;
    }

    /**
     * Turns a record into an observation; records with no spatial observation, no moment, no
     * usable location or no key return null and every handler ignores them. Telephony records are
     * attributed to a configured subscriber and take that subscriber's key; other sources are
     * keyed by their normalized origin, or by the A number when the origin is blank.
     */
    private Obs resolver(RegistroAnaliticoUnificado registro,
                         ConfiguracionUniversoAnalitico cfg,
                         Map<Long, String> clavesAbonados) {
        ObservacionEspacialUnificada raw = AdaptadorObservacionesUniversoParametrizado.espacial(registro);
        if (raw == null) return null;
        LocalDateTime momento = raw.getMomento();
        if (momento == null) return null;
        DescriptorCelda descriptor = construirDescriptor(raw, cfg.isRadioEnKilometros(),
                cfg.getAperturaPorDefecto());
        if (descriptor == null) return null;
        String clave;
        if (raw.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
            Long id = raw.getIdAbonado();
            String numero = normalizarNumero(raw.getNumeroA());
            // When the record carries no subscriber id, the number's single owner is used; a
            // shared number yields -1 and is rejected below.
            if (id == null) id = abonadoUnicoPorNumero.get(numero);
            // The A number must be one of the subscriber's known numbers, so records whose A side
            // is not that subscriber are dropped.
            if (id == null || id <= 0L
                    || !emisoresAbonado.getOrDefault(id, Collections.<String>emptySet()).contains(numero)) {
                return null;
            }
            // A subscriber with no entry in clavesAbonados gets an empty key and is dropped below.
            clave = limpiar(clavesAbonados.get(id));
        } else {
            String candidato = !limpiar(raw.getOrigenNormalizado()).isEmpty()
                    ? raw.getOrigenNormalizado()
                    : raw.getNumeroA();
            clave = normalizarNumero(candidato);
        }
        if (clave.isEmpty()) return null;
        Obs o = new Obs();
        o.claveEntidad = clave;
        o.momento = momento;
        o.descriptor = descriptor;
        o.registro = registro;
        return o;
    }

    /**
     * Builds the location descriptor: a cell id or valid coordinates are required. The radius is
     * turned into kilometres unless the configuration already uses kilometres, the azimuth must
     * lie in 0..360, and a missing aperture or one outside 10..360 degrees falls back to the
     * configured default. A sector is valid only with coordinates, a positive radius and an
     * azimuth.
     */
    private DescriptorCelda construirDescriptor(ObservacionEspacialUnificada o,
                                                boolean radioEnKm,
                                                int aperturaPorDefecto) {
        String celda = limpiar(o.getCelda());
        Double lat = parse(o.getLatitud(), -90.0d, 90.0d);
        Double lon = parse(o.getLongitud(), -180.0d, 180.0d);
        if (celda.isEmpty() && (lat == null || lon == null)) {
            return null;
        }
        double radio = parsePositivo(o.getRadioCobertura());
        // Example: radius 1500 with radioEnKm false gives 1.5 km; a missing or non-positive radius
        // stays NaN and becomes null below.
        if (Double.isFinite(radio) && !radioEnKm) radio = radio / 1000.0d;
        Double az = parse(o.getAzimut(), 0.0d, 360.0d);
        double apertura = parsePositivo(o.getAperturaHorizontal());
        if (!Double.isFinite(apertura) || apertura < 10.0d || apertura > 360.0d) {
            apertura = aperturaPorDefecto;
        }
        DescriptorCelda d = new DescriptorCelda();
        // Display label: the cell id, or the coordinates to five decimals when there is no cell
        // id.
        d.celdaVisible = celda.isEmpty() && lat != null
                ? String.format(Locale.ROOT, "%.5f, %.5f", lat, lon)
                : celda;
        d.celdaNorm = normalizarTexto(celda);
        d.localidad = limpiar(o.getLocalidad());
        d.provincia = limpiar(o.getProvincia());
        d.lat = lat;
        d.lon = lon;
        d.radioKm = Double.isFinite(radio) && radio > 0 ? radio : null;
        d.azimut = az;
        d.apertura = apertura;
        d.sectorValido = lat != null && lon != null && d.radioKm != null && az != null;
        // Logical place used by transitions and joint mobility: the normalized cell id, else
        // coordinates to five decimals, so coordinate-only observations that round equally share a
        // place.
        d.claveLugar = !d.celdaNorm.isEmpty()
                ? d.celdaNorm
                : String.format(Locale.ROOT, "%.5f,%.5f", lat, lon);
        // Full descriptor key: place plus coordinates, radius and azimuth at six decimals and
        // aperture at one, with '?' marking a missing part. Two observations share a descriptor
        // only when every part formats the same.
        d.clave = d.claveLugar + "|" + valor(d.lat) + "|" + valor(d.lon) + "|"
                + valor(d.radioKm) + "|" + valor(d.azimut) + "|"
                + String.format(Locale.ROOT, "%.1f", d.apertura);
        return d;
    }

    /**
     * Registers a descriptor once per key; a valid sector is also added to each grid tile its
     * bounding box covers, or to the global set when it spans more than MAX_TILES_DESCRIPTOR
     * tiles.
     */
    private void registrarDescriptor(DescriptorCelda d,
                                     Map<String, DescriptorCelda> descriptores,
                                     Map<String, Set<String>> gridDescriptores,
                                     Set<String> descriptoresGlobales) {
        if (descriptores.containsKey(d.clave)) return;
        descriptores.put(d.clave, d);
        if (!d.sectorValido) return;
        List<String> tiles = tilesDescriptor(d);
        if (tiles.size() > MAX_TILES_DESCRIPTOR) {
            descriptoresGlobales.add(d.clave);
            return;
        }
        for (String tile : tiles) {
            Set<String> s = gridDescriptores.get(tile);
            if (s == null) {
                s = new LinkedHashSet<String>();
                gridDescriptores.put(tile, s);
            }
            s.add(d.clave);
        }
    }

    /**
     * Collects descriptor keys that might overlap d: every oversized (global) one plus those
     * registered in the tiles d covers. When d is itself oversized, every key in the given
     * observation map is added instead. The result may include d and sectors that do not overlap;
     * callers filter with the distance and polygon tests.
     */
    private Set<String> candidatosDescriptores(DescriptorCelda d,
                                               Set<String> descriptoresGlobales,
                                               Map<String, ?> activosPorDescriptor,
                                               Map<String, Set<String>> gridDescriptores) {
        LinkedHashSet<String> salida = new LinkedHashSet<String>(descriptoresGlobales);
        if (!d.sectorValido) {
            return salida;
        }
        List<String> tiles = tilesDescriptor(d);
        if (tiles.size() > MAX_TILES_DESCRIPTOR) {
            salida.addAll(activosPorDescriptor.keySet());
            return salida;
        }
        for (String tile : tiles) {
            Set<String> s = gridDescriptores.get(tile);
            if (s != null) salida.addAll(s);
        }
        return salida;
    }

    /**
     * Lists the 'row:column' tiles touched by the bounding box of the sector's full circle, using
     * about 111 km per degree of latitude and that times cos(latitude) for longitude. Example: lat
     * 40.0, lon -3.7, radius 5 km: latSpan about 0.045, lonSpan about 0.0588, rows 399..400,
     * columns -38..-37, four tiles.
     */
    private List<String> tilesDescriptor(DescriptorCelda d) {
        if (!d.sectorValido) return Collections.emptyList();
        double latSpan = d.radioKm / 111.0d;
        // The cosine is clamped at 0.1, so near the poles the longitude span is at most ten times
        // the latitude span.
        double cos = Math.max(0.1d, Math.abs(Math.cos(Math.toRadians(d.lat.doubleValue()))));
        double lonSpan = d.radioKm / (111.0d * cos);
        int minY = (int) Math.floor((d.lat - latSpan) / GRID_GRADOS);
        int maxY = (int) Math.floor((d.lat + latSpan) / GRID_GRADOS);
        int minX = (int) Math.floor((d.lon - lonSpan) / GRID_GRADOS);
        int maxX = (int) Math.floor((d.lon + lonSpan) / GRID_GRADOS);
        long cantidad = (long) (maxY - minY + 1) * (maxX - minX + 1);
        // The count is multiplied as long so huge radii cannot overflow int. A count of exactly
        // 401 still builds the real list, which callers treat as oversized all the same.
        if (cantidad > MAX_TILES_DESCRIPTOR + 1L) {
            // Lista de relleno: solo su tamaño indica que se supera el máximo de tiles
            ArrayList<String> exceso = new ArrayList<String>(MAX_TILES_DESCRIPTOR + 1);
            for (int i = 0; i <= MAX_TILES_DESCRIPTOR; i++) {
                exceso.add("#");
            }
            return exceso;
        }
        ArrayList<String> r = new ArrayList<String>((int) cantidad);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                r.add(y + ":" + x);
            }
        }
        return r;
    }

    /**
     * Circles can meet only when the centre distance is at most the sum of the radii; a descriptor
     * without a radius or coordinates never intersects.
     */
    private boolean circulosPuedenIntersectar(DescriptorCelda a, DescriptorCelda b) {
        if (a.radioKm == null || b.radioKm == null) return false;
        Double d = distanciaKm(a, b);
        return d != null && d <= a.radioKm + b.radioKm;
    }

    /**
     * Exact overlap test: both sectors are drawn as polygons on a flat projection centred at the
     * midpoint of their sites and intersected with java.awt.geom.Area; any non-empty intersection
     * counts.
     */
    private boolean sectoresSuperpuestos(DescriptorCelda a, DescriptorCelda b) {
        if (!a.sectorValido || !b.sectorValido) return false;
        double latRef = (a.lat + b.lat) / 2.0d;
        double lonRef = (a.lon + b.lon) / 2.0d;
        Area aa = new Area(construirSector(a, latRef, lonRef));
        Area bb = new Area(construirSector(b, latRef, lonRef));
        aa.intersect(bb);
        return !aa.isEmpty();
    }

    /**
     * Polygon from the site out to arc points at the radius distance, from azimut - apertura/2 to
     * azimut + apertura/2 in equal steps, then back to the site. There are at least 8 steps, about
     * one per 3 degrees; for example, an aperture of 120 gives 40 steps and 41 arc points.
     */
    private Path2D.Double construirSector(DescriptorCelda d, double latRef, double lonRef) {
        Path2D.Double p = new Path2D.Double();
        Punto c = proyectar(d.lat, d.lon, latRef, lonRef);
        p.moveTo(c.x, c.y);
        double inicio = d.azimut - d.apertura / 2.0d;
        int pasos = Math.max(8, (int) Math.ceil(d.apertura / 3.0d));
        for (int i = 0; i <= pasos; i++) {
            double rumbo = inicio + (d.apertura * i / pasos);
            Coord q = destino(d.lat, d.lon, rumbo, d.radioKm * 1000.0d);
            Punto pp = proyectar(q.lat, q.lon, latRef, lonRef);
            p.lineTo(pp.x, pp.y);
        }
        p.closePath();
        return p;
    }

    /**
     * Spherical destination point at the given bearing and distance in metres from a start point;
     * the +540 mod 360 step wraps the longitude into -180..180.
     */
    private Coord destino(double lat, double lon, double rumboDeg, double metros) {
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lon);
        double rumbo = Math.toRadians(normalizar360(rumboDeg));
        double dr = metros / RADIO_TIERRA_METROS;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(dr)
                + Math.cos(lat1) * Math.sin(dr) * Math.cos(rumbo));
        double lon2 = lon1 + Math.atan2(
                Math.sin(rumbo) * Math.sin(dr) * Math.cos(lat1),
                Math.cos(dr) - Math.sin(lat1) * Math.sin(lat2));
        return new Coord(Math.toDegrees(lat2), (Math.toDegrees(lon2) + 540.0d) % 360.0d - 180.0d);
    }

    /**
     * Equirectangular projection to metres around the reference point: x runs east scaled by
     * cos(latRef), y runs north. Both sectors in one test share the reference, so their
     * coordinates are comparable.
     */
    private Punto proyectar(double lat, double lon, double latRef, double lonRef) {
        return new Punto(Math.toRadians(lon - lonRef) * RADIO_TIERRA_METROS * Math.cos(Math.toRadians(latRef)),
                Math.toRadians(lat - latRef) * RADIO_TIERRA_METROS);
    }

    /**
     * Haversine great-circle distance in kilometres, null when either side lacks coordinates;
     * max(0, 1 - h) keeps rounding from taking the square root of a negative number.
     */
    private Double distanciaKm(DescriptorCelda a, DescriptorCelda b) {
        if (a == null || b == null || a.lat == null || a.lon == null || b.lat == null || b.lon == null) return null;
        double p1 = Math.toRadians(a.lat);
        double p2 = Math.toRadians(b.lat);
        double dp = p2 - p1;
        double dl = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dp / 2.0d) * Math.sin(dp / 2.0d)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2.0d) * Math.sin(dl / 2.0d);
        return 2.0d * RADIO_TIERRA_KM * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0.0d, 1.0d - h)));
    }

    /**
     * Readable context for an overlap episode, for example 'C1 ↔ C2 · centros 3.2 km', formatted
     * with Locale.ROOT.
     */
    private String contextoSuperposicion(DescriptorCelda a, DescriptorCelda b) {
        Double d = distanciaKm(a, b);
        return a.celdaVisible + " ↔ " + b.celdaVisible
                + (d == null ? "" : String.format(Locale.ROOT, " · centros %.1f km", d));
    }

    /**
     * Same position means a shared non-empty cell id, or no cell id on either side and equal
     * rounded coordinate keys; a cell id on one side and coordinates alone on the other never
     * match.
     */
    private boolean mismaPosicionLogica(DescriptorCelda a, DescriptorCelda b) {
        if (!a.celdaNorm.isEmpty() && a.celdaNorm.equals(b.celdaNorm)) {
            return true;
        }
        return a.celdaNorm.isEmpty() && b.celdaNorm.isEmpty() && a.claveLugar.equals(b.claveLugar);
    }

    /**
     * Classifies a leg in order: different non-empty provinces, or a distance of at least 50 km,
     * is relevant; the same non-empty locality with a distance of at most 2 km (or unknown) is a
     * micro-change; anything else is local. Example: 30 km within one locality is local, 1.5 km is
     * a micro-change.
     */
    private TipoMovilidadAnalitica clasificar(DescriptorCelda a, DescriptorCelda b, Double distancia) {
        String pa = normalizarTexto(a.provincia);
        String pb = normalizarTexto(b.provincia);
        if (!pa.isEmpty() && !pb.isEmpty() && !pa.equals(pb)) {
            return TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE;
        }
        if (distancia != null && distancia >= UMBRAL_RELEVANTE_KM) {
            return TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE;
        }
        String la = normalizarTexto(a.localidad);
        String lb = normalizarTexto(b.localidad);
        if (!la.isEmpty() && la.equals(lb)
                && (distancia == null || distancia <= UMBRAL_MICROCAMBIO_KM)) {
            return TipoMovilidadAnalitica.MICROCAMBIO_CELULAR;
        }
        return TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL;
    }

    /**
     * True the first time a context is seen and false afterwards; a blank context is always
     * accepted and never remembered.
     */
    private boolean aceptarContextoHistorico(LinkedHashSet<String> contextos, String contexto) {
        String ctx = limpiar(contexto);
        if (ctx.isEmpty()) {
            return true;
        }
        if (contextos.contains(ctx)) {
            return false;
        }
        contextos.add(ctx);
        return true;
    }

    /**
     * Place key for a joint-mobility episode: the shared cell for a same-cell pair, else both
     * place keys in sorted order, so swapping the pair gives the same key.
     */
    private String claveLugarCompartido(Obs a,
                                        Obs b,
                                        TipoCoincidenciaEspacialUnificada tipo) {
        if (tipo == TipoCoincidenciaEspacialUnificada.MISMA_CELDA
                && !a.descriptor.celdaNorm.isEmpty()
                && a.descriptor.celdaNorm.equals(b.descriptor.celdaNorm)) {
            return "CELDA:" + a.descriptor.celdaNorm;
        }
        String x = a.descriptor.claveLugar;
        String y = b.descriptor.claveLugar;
        return x.compareTo(y) <= 0 ? x + "<->" + y : y + "<->" + x;
    }

    private String normalizarNumero(String v) {
        return limpiar(normalizadorNumero.normalizar(v)).toUpperCase(Locale.ROOT);
    }

    private static String normalizarTexto(String v) {
        return limpiar(v).toUpperCase(Locale.ROOT);
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Splits on the U+001F separator with a limit; null gives one empty element, so the length
     * checks still see one entry.
     */
    private static String[] separar(String v, int maximo) {
        return (v == null ? "" : v).split(String.valueOf('\u001F'), maximo);
    }

    /**
     * Accepts a decimal comma; unparsable, NaN, infinite or out-of-range input gives null.
     * Example: '40,4168' parses to 40.4168.
     */
    private static Double parse(String v, double min, double max) {
        try {
            double x = Double.parseDouble(limpiar(v).replace(',', '.'));
            return Double.isFinite(x) && x >= min && x <= max ? Double.valueOf(x) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns NaN rather than null for missing, unparsable or non-positive input, so callers test
     * it with Double.isFinite.
     */
    private static double parsePositivo(String v) {
        try {
            double x = Double.parseDouble(limpiar(v).replace(',', '.'));
            return Double.isFinite(x) && x > 0 ? x : Double.NaN;
        } catch (Exception ex) {
            return Double.NaN;
        }
    }

    /**
     * Six decimals with Locale.ROOT, so descriptor keys do not depend on the default locale.
     */
    private static String valor(Double v) {
        return v == null ? "?" : String.format(Locale.ROOT, "%.6f", v);
    }

    /**
     * Maps any angle into [0, 360); for example, -30 gives 330 and 370 gives 10.
     */
    private static double normalizar360(double v) {
        double r = v % 360.0d;
        return r < 0 ? r + 360.0d : r;
    }

    /**
     * Later of two moments, allowing a null on either side.
     */
    private static LocalDateTime mayor(LocalDateTime a, LocalDateTime b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isAfter(b) ? a : b;
    }

    private static boolean mismoMomento(LocalDateTime a, LocalDateTime b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Passes each distinct record to the caller's consumer at most once per query, keyed by event
     * id, other-source ids or traceability key. The first refusal sets detener, after which every
     * emit returns false without calling the consumer; handlers read detener to end their walk.
     */
    private static final class EmisorUnico {
        private final ConsumidorRegistroAnalitico consumidor;
        private final Set<String> emitidas = new HashSet<String>();
        private boolean detener;

        private EmisorUnico(ConsumidorRegistroAnalitico consumidor) {
            this.consumidor = consumidor;
        }

        private boolean emitir(RegistroAnaliticoUnificado registro) {
            // A null record does nothing and only reports whether emission may continue.
            if (detener || registro == null) {
                return !detener;
            }
            // A record already emitted returns true without reaching the consumer, so pairs
            // sharing a record do not send it twice.
            String clave = claveRegistro(registro);
            // Sin clave no se puede deduplicar: el registro no se emite
            if (clave.isEmpty() || !emitidas.add(clave)) {
                return true;
            }
            if (!consumidor.aceptar(registro)) {
                detener = true;
                return false;
            }
            return true;
        }

        /**
         * Priority: event id (G:), then other-source id with its record id (O:), then the trimmed
         * traceability key; empty when none is present.
         */
        private static String claveRegistro(RegistroAnaliticoUnificado r) {
            if (r.getIdEvento() != null) {
                return "G:" + r.getIdEvento();
            }
            if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
                return "O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente();
            }
            return limpiar(r.getClaveTrazabilidad());
        }
    }

    /**
     * Groups consecutive legs into one candidate trip and, when it closes, emits its records only
     * if it is relevant and its first departure and last arrival equal the query bounds exactly. A
     * trip becomes relevant through one relevant leg or 80 km in total; until then its start is
     * trimmed to the last 12 hours. It closes on a leg or gap longer than a day, or a span longer
     * than four days.
     */
    private final class EstadoViajeExacto {
        private final LocalDateTime objetivoDesde;
        private final LocalDateTime objetivoHasta;
        private final EmisorUnico emisor;
        private final ArrayList<TramoExacto> tramos = new ArrayList<TramoExacto>();
        private boolean relevante;
        private double acumulada;
        private boolean encontrado;

        private EstadoViajeExacto(LocalDateTime objetivoDesde,
                                  LocalDateTime objetivoHasta,
                                  EmisorUnico emisor) {
            this.objetivoDesde = objetivoDesde;
            this.objetivoHasta = objetivoHasta;
            this.emisor = emisor;
        }

        private void incorporar(TramoExacto tramo) {
            // A single leg longer than one day closes the current trip and is discarded rather
            // than starting a new one.
            long intervaloPropio = Duration.between(tramo.desde.momento, tramo.hacia.momento).getSeconds();
            if (intervaloPropio > PAUSA_VIAJE_SEGUNDOS) {
                cerrar();
                return;
            }
            if (!tramos.isEmpty()) {
                TramoExacto primero = tramos.get(0);
                TramoExacto ultimo = tramos.get(tramos.size() - 1);
                long pausa = Duration.between(ultimo.hacia.momento, tramo.desde.momento).getSeconds();
                long duracion = Duration.between(primero.desde.momento, tramo.hacia.momento).getSeconds();
                // After closing, the breaking leg starts the next candidate, unless the match was
                // found or the consumer stopped.
                if (pausa > PAUSA_VIAJE_SEGUNDOS || duracion > DURACION_MAX_VIAJE_SEGUNDOS) {
                    cerrar();
                    if (encontrado || emisor.detener) return;
                }
            }
            tramos.add(tramo);
            if (tramo.distancia != null) {
                acumulada += tramo.distancia;
            }
            if (tramo.tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE
                    || acumulada >= UMBRAL_VIAJE_ACUMULADO_KM) {
                relevante = true;
            }
            // Trimming applies only before relevance; once relevant, the whole trip is kept until
            // it closes.
            if (!relevante) {
                recortarPrevio(tramo.hacia.momento);
            }
        }

        /**
         * Removes legs from the front while the oldest departure is more than 12 hours before the
         * given arrival, always keeping at least one leg, and subtracts their distances from the
         * total. Example: legs departing 08:00, 15:00 and 21:00 with newest arrival 22:00: the
         * 08:00 leg (14 h) goes, the 15:00 leg (7 h) stays.
         */
        private void recortarPrevio(LocalDateTime actual) {
            while (tramos.size() > 1) {
                TramoExacto primero = tramos.get(0);
                if (Duration.between(primero.desde.momento, actual).getSeconds() <= PREVIO_MAX_VIAJE_SEGUNDOS) {
                    break;
                }
                TramoExacto eliminado = tramos.remove(0);
                if (eliminado.distancia != null) acumulada -= eliminado.distancia;
            }
        }

        /**
         * Emits the candidate only on an exact match of both bounds, since the query names one
         * trip by its start and end. Each leg's two records go out in order, and records shared by
         * adjacent legs are sent once by the emitter. The state resets whether or not it matched.
         */
        private void cerrar() {
            if (!tramos.isEmpty() && relevante) {
                LocalDateTime inicio = tramos.get(0).desde.momento;
                LocalDateTime fin = tramos.get(tramos.size() - 1).hacia.momento;
                if (mismoMomento(inicio, objetivoDesde) && mismoMomento(fin, objetivoHasta)) {
                    for (TramoExacto t : tramos) {
                        if (!emisor.emitir(t.desde.registro) || !emisor.emitir(t.hacia.registro)) {
                            break;
                        }
                    }
                    // Found only when the consumer accepted every record; a refusal leaves it
                    // false with detener set.
                    encontrado = !emisor.detener;
                }
            }
            tramos.clear();
            relevante = false;
            acumulada = 0.0d;
        }
    }

    /**
     * Optional callback that sees each temporal coincidence pair before emission; returning false
     * ends the walk.
     */
    @FunctionalInterface
    private interface ReceptorCoincidencia {
        boolean aceptar(Obs a, Obs b, TipoCoincidenciaEspacialUnificada tipo, String contexto);
    }

    /**
     * Emits joint-mobility pairs while collapsing repeats: a pair at the same shared place as the
     * last emitted one, and at most one window later, is dropped. Example with 600 s: the same
     * place at 10:00 and 10:09 emits once; a different place at 10:09 emits again.
     */
    private final class EstadoMovilidadConjuntaExacta {
        private final long ventana;
        private final EmisorUnico emisor;
        private LocalDateTime ultimoMomento;
        private String ultimoLugar = "";

        private EstadoMovilidadConjuntaExacta(long ventana, EmisorUnico emisor) {
            this.ventana = Math.max(60L, ventana);
            this.emisor = emisor;
        }

        private boolean registrar(Obs a,
                                  Obs b,
                                  TipoCoincidenciaEspacialUnificada tipo,
                                  String contexto) {
            LocalDateTime momento = mayor(a.momento, b.momento);
            String lugar = claveLugarCompartido(a, b, tipo);
            if (ultimoMomento != null) {
                // Negative gaps are clamped to zero, so an earlier moment counts as immediate.
                long gap = Math.max(0L, Duration.between(ultimoMomento, momento).getSeconds());
                if (lugar.equals(ultimoLugar) && gap <= ventana) {
                    return true;
                }
            }
            if (!emisor.emitir(a.registro)) return false;
            if (!emisor.emitir(b.registro)) return false;
            // The last place and moment change only after both records were accepted.
            ultimoMomento = momento;
            ultimoLugar = lugar;
            return true;
        }
    }

    /**
     * One resolved observation: entity key, moment, location descriptor and the source record to
     * emit.
     */
    private static final class Obs {
        String claveEntidad;
        LocalDateTime momento;
        DescriptorCelda descriptor;
        RegistroAnaliticoUnificado registro;
    }

    /**
     * Location of one observation: clave identifies the exact sector geometry, claveLugar the
     * logical place, celdaNorm the upper-cased cell id (possibly empty), and sectorValido says
     * whether the geometry is complete enough for overlap tests.
     */
    private static final class DescriptorCelda {
        String clave;
        String claveLugar;
        String celdaVisible;
        String celdaNorm;
        String localidad;
        String provincia;
        Double lat;
        Double lon;
        Double radioKm;
        Double azimut;
        double apertura;
        boolean sectorValido;
    }

    /**
     * Coincidence query: two trimmed entity keys, the coincidence type (MISMA_CELDA when null) and
     * whether historical mode applies.
     */
    private static final class DescriptorConsultaCoincidencia {
        final String claveA;
        final String claveB;
        final TipoCoincidenciaEspacialUnificada tipo;
        final boolean historica;

        DescriptorConsultaCoincidencia(String claveA,
                                       String claveB,
                                       TipoCoincidenciaEspacialUnificada tipo,
                                       boolean historica) {
            this.claveA = limpiar(claveA);
            this.claveB = limpiar(claveB);
            this.tipo = tipo == null ? TipoCoincidenciaEspacialUnificada.MISMA_CELDA : tipo;
            this.historica = historica;
        }

        /**
         * Reads the second entity key, the type name and an optional H flag from the secondary
         * value split on U+001F; an unknown type name keeps MISMA_CELDA. Example: B,
         * COBERTURAS_SUPERPUESTAS, h gives coverage in historical mode, since the flag ignores
         * case.
         */
        static DescriptorConsultaCoincidencia desde(ConsultaReferenciasContextualesAnaliticas consulta) {
            String[] p = separar(consulta.getValorSecundario(), 3);
            String b = p.length > 0 ? limpiar(p[0]) : "";
            TipoCoincidenciaEspacialUnificada tipo = TipoCoincidenciaEspacialUnificada.MISMA_CELDA;
            if (p.length > 1) {
                try {
                    tipo = TipoCoincidenciaEspacialUnificada.valueOf(p[1]);
                } catch (Exception ignored) {
                }
            }
            boolean historica = p.length > 2 && "H".equalsIgnoreCase(p[2]);
            return new DescriptorConsultaCoincidencia(consulta.getValor(), b, tipo, historica);
        }

        boolean valido() {
            return !claveA.isEmpty() && !claveB.isEmpty() && !claveA.equals(claveB);
        }

        boolean aceptaEntidad(String clave) {
            return claveA.equals(clave) || claveB.equals(clave);
        }

        /**
         * Any key other than claveA maps to claveA; callers pass only keys that aceptaEntidad
         * accepted.
         */
        String otra(String clave) {
            return claveA.equals(clave) ? claveB : claveA;
        }
    }

    /**
     * One leg between two consecutive observations of the entity at different positions, with its
     * distance (null without coordinates) and its class.
     */
    private static final class TramoExacto {
        final Obs desde;
        final Obs hacia;
        final Double distancia;
        final TipoMovilidadAnalitica tipo;

        TramoExacto(Obs desde, Obs hacia, Double distancia, TipoMovilidadAnalitica tipo) {
            this.desde = desde;
            this.hacia = hacia;
            this.distancia = distancia;
            this.tipo = tipo;
        }
    }

    /**
     * Planar point in metres produced by proyectar.
     */
    private static final class Punto {
        final double x;
        final double y;

        Punto(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Geographic point in degrees produced by destino.
     */
    private static final class Coord {
        final double lat;
        final double lon;

        Coord(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }
}
