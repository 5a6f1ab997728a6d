/*
 * Finds temporal patterns in a chronological stream of activity observations from selected
 * subscribers and external sources. It detects the same number seen in two contexts within a time
 * window, successions and A-B-A alternations inside one sequence scope, and merged activity
 * intervals per entity and per event dimension. Observations reach the private Acumulador through
 * a Sesion fed by the DAO or the universe service, or through analizarObservaciones, which sorts
 * them first. Acumulador.incorporar resolves each observation and updates sliding-window state and
 * pattern accumulators; construir turns these into ranked, capped result lists. All window logic
 * assumes moments arrive in nondecreasing order.
 */
package Servicios;

import DAO.AnalisisUnificadoDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.ContextoTimelineAnaliticoUnificado;
import Modelo.Analisis.DimensionTimelineAnalitica;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.IntervaloActividadTemporalUnificada;
import Modelo.Analisis.MetadatosObservacionTemporalUnificada;
import Modelo.Analisis.MetadatosTimelineObservacionTemporalUnificada;
import Modelo.Analisis.ObservacionTemporalUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAlternanciaTemporalUnificada;
import Modelo.Analisis.ResultadoCoincidenciaEntreEntidadesUnificada;
import Modelo.Analisis.ResultadoCoincidenciaTemporalUnificada;
import Modelo.Analisis.ResultadoLineaTiempoDimensionUnificada;
import Modelo.Analisis.ResultadoLineaTiempoEntidadUnificada;
import Modelo.Analisis.ResultadoSucesionTemporalUnificada;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ServicioAnalisisTemporalUnificado {

    /**
     * Cap applied after ranking to each of the coincidence, succession and alternation lists;
     * anything cut beyond it marks the result as truncated.
     */
    private static final int MAX_RESULTADOS_POR_FAMILIA = 1_000;
    /**
     * Most source references kept per pattern; each pair adds up to two, so with non-null
     * references a coincidence keeps evidence from its first six pairs only.
     */
    private static final int MAX_EVIDENCIAS_POR_RESULTADO = 12;
    /**
     * Limit on distinct keys in each pattern map; once a map holds this many, new keys are not
     * retained and detalleAcotadoPorMemoria is set.
     */
    private static final int MAX_PATRONES_RETENIDOS = 100_000;
    /**
     * Number of entity timelines kept in the output after sorting by observation count.
     */
    private static final int MAX_ENTIDADES_TIMELINE = 80;
    /**
     * Closed intervals stored per timeline accumulator, entity or dimensional; later intervals are
     * dropped and flag that accumulator as truncated.
     */
    private static final int MAX_INTERVALOS_TIMELINE_POR_ENTIDAD = 2_000;
    /**
     * Limit on distinct entity/dimension/value keys; existing keys keep receiving moments once it
     * is reached.
     */
    private static final int MAX_LINEAS_TIMELINE_DIMENSIONALES = 4_000;

    private final AnalisisUnificadoDAO dao;
    private final NormalizadorNumeroAbonado normalizadorNumero;

    /**
     * Production entry point with a fresh DAO and normalizer.
     */
    public ServicioAnalisisTemporalUnificado() {
        this(new AnalisisUnificadoDAO(), new NormalizadorNumeroAbonado());
    }

    /**
     * Package-private so package code can pass its own DAO and normalizer; a null argument falls
     * back to a new default instance, so neither field is ever null.
     */
    ServicioAnalisisTemporalUnificado(
            AnalisisUnificadoDAO dao,
            NormalizadorNumeroAbonado normalizadorNumero) {
        this.dao = dao == null ? new AnalisisUnificadoDAO() : dao;
        this.normalizadorNumero = normalizadorNumero == null
                ? new NormalizadorNumeroAbonado()
                : normalizadorNumero;
    }

    /**
     * Validates the configuration, opens a Sesion, feeds it from one of two sources, then builds
     * the result. Neither source is sorted here, so both have to deliver observations
     * chronologically for the window logic to hold.
     */
    public ResultadoActividadTemporalUnificada ejecutar(
            ConfiguracionUniversoAnalitico configuracion,
            Collection<EntidadAnalitica> abonadosSeleccionados) {

        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración temporal unificada es obligatoria.");
        }
        configuracion.validar();

        Sesion sesion = nuevaSesion(configuracion, abonadosSeleccionados);

        // The direct DAO traversal is used only when no personalized criteria are cached for this
        // configuration and unassigned contexts are excluded. Otherwise the universe service walks
        // records chronologically, and the adapter turns each record into zero or more temporal
        // observations.
        if (CacheCriteriosAnalisisPersonalizados.obtener(configuracion).isEmpty()
                && !ContextoSinAsignarAnalitico.incluirSinAsignar(configuracion)) {
            dao.recorrerObservacionesTemporales(
                    configuracion.getIdsAbonados(),
                    configuracion.getUniversoDatos().incluyeLlamadasSmsGprs(),
                    configuracion.getIdsFuentesOtras(),
                    configuracion.getUniversoDatos().incluyeOtrasFuentes(),
                    configuracion.isIncluirTodasFuentesOtras(),
                    observacion -> {
                        sesion.incorporar(observacion);
                        // The callback answers false once the thread's interrupt flag is set;
                        // whatever was incorporated up to then is still built at the end.
                        return !Thread.currentThread().isInterrupted();
                    });
        } else {
            ServicioUniversoAnaliticoUnificado universo = new ServicioUniversoAnaliticoUnificado();
            universo.recorrerCronologicamente(configuracion, registro -> {
                for (ObservacionTemporalUnificada observacion
                        : AdaptadorObservacionesUniversoParametrizado.temporales(registro)) {
                    sesion.incorporar(observacion);
                }
                return !Thread.currentThread().isInterrupted();
            });
        }
        return sesion.construir();
    }

    /**
     * Inicia un análisis temporal incremental que recibe las observaciones en orden cronológico.
     */
    Sesion nuevaSesion(ConfiguracionUniversoAnalitico configuracion,
                       Collection<EntidadAnalitica> abonadosSeleccionados) {
        // Repeats the null check and validation so a session opened directly by package code gets
        // the same checks as ejecutar.
        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración temporal unificada es obligatoria.");
        }
        configuracion.validar();
        return new Sesion(new Acumulador(configuracion, abonadosSeleccionados));
    }

    /**
     * Single-use wrapper around an Acumulador: observations pass through until construir, after
     * which incorporar silently ignores input and a second construir throws.
     */
    final class Sesion {
        private final Acumulador acumulador;
        private boolean cerrada;

        private Sesion(Acumulador acumulador) { this.acumulador = acumulador; }

        /**
         * Null observations are dropped here; observations without a moment are rejected later by
         * resolver.
         */
        void incorporar(ObservacionTemporalUnificada observacion) {
            if (!cerrada && observacion != null) acumulador.incorporar(observacion);
        }

        ResultadoActividadTemporalUnificada construir() {
            if (cerrada) throw new IllegalStateException("La sesión temporal ya fue finalizada.");
            // The flag is set before building, so the session stays closed even if building fails.
            cerrada = true;
            return acumulador.construir();
        }
    }

    /**
     * Batch variant: drops null observations and those without a moment, sorts the rest and runs
     * them through a fresh Acumulador, so callers may pass unordered input. A null iterable simply
     * processes no observations.
     */
    public ResultadoActividadTemporalUnificada analizarObservaciones(
            ConfiguracionUniversoAnalitico configuracion,
            Collection<EntidadAnalitica> abonadosSeleccionados,
            Iterable<ObservacionTemporalUnificada> observaciones) {

        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración temporal unificada es obligatoria.");
        }
        configuracion.validar();

        List<ObservacionTemporalUnificada> lista = new ArrayList<ObservacionTemporalUnificada>();
        if (observaciones != null) {
            for (ObservacionTemporalUnificada o : observaciones) {
                if (o != null && o.getMomento() != null) {
                    lista.add(o);
                }
            }
        }

        // Ties on the same moment are broken by getOrden, so two observations at 10:00 with orden
        // 7 and 3 are incorporated as 3 then 7. nullsLast never applies because null moments were
        // filtered above.
        lista.sort(Comparator
                .comparing(ObservacionTemporalUnificada::getMomento, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingLong(ObservacionTemporalUnificada::getOrden));

        Acumulador acumulador = new Acumulador(configuracion, abonadosSeleccionados);
        for (ObservacionTemporalUnificada o : lista) {
            acumulador.incorporar(o);
        }
        return acumulador.construir();
    }

    /**
     * Holds all mutable state for one analysis run; incorporar has to be called in chronological
     * order and construir at the end.
     */
    private final class Acumulador {
        private final ConfiguracionUniversoAnalitico configuracion;
        /**
         * Window in seconds, at least 60: a configured 5 minutes gives 300, while 0 or a negative
         * value gives 60.
         */
        private final long ventanaSegundos;
        /**
         * Successions and alternations need at least this many occurrences to be reported; values
         * below 1 become 1.
         */
        private final int recurrenciaMinima;

        /**
         * Selected subscribers by id, and for each the set of normalized numbers accepted as that
         * subscriber's number A.
         */
        private final Map<Long, EntidadAnalitica> abonadosPorId;
        private final Map<Long, Set<String>> clavesAbonadoPorId;

        /**
         * For each entity key, the latest observation seen in each context, pruned to the window
         * by expirarIdentidades; registrarCoincidenciasMismaIdentidad compares against it.
         */
        private final Map<String, Map<String, ObservacionResuelta>> ultimaPorIdentidadYContexto;
        /**
         * Every incorporated observation in arrival order, including ones since replaced in the
         * map above, so expiry can walk from the oldest.
         */
        private final ArrayDeque<ObservacionResuelta> ventanaIdentidades;
        /**
         * Per external source chain state, keyed by context key such as OTRA_FUENTE:7.
         */
        private final Map<String, EstadoSecuenciaFuente> secuenciaPorFuente;

        /**
         * The last two observations of the single chain shared by all general subscriber
         * observations.
         */
        private ObservacionResuelta penultimaGeneral;
        private ObservacionResuelta ultimaGeneral;

        /**
         * Insertion-ordered maps keep construction deterministic; the final order comes from
         * sorting in construir.
         */
        private final LinkedHashMap<String, AcumuladorTimeline> timelinePorEntidad;
        private final LinkedHashMap<String, AcumuladorTimelineDimension> timelineDimensional;

        private final LinkedHashMap<String, AcumuladorCoincidencia> coincidencias;
        /**
         * Cross-entity coincidences are delegated, fed with every resolved observation, and
         * reported only when the delegate says its calculation is complete.
         */
        private final ServicioCoincidenciasEntreEntidadesTemporales coincidenciasEntidades;
        private final LinkedHashMap<String, AcumuladorSucesion> sucesiones;
        private final LinkedHashMap<String, AcumuladorAlternancia> alternancias;

        /**
         * Counters cover every detected coincidence, whether or not its pattern was retained under
         * MAX_PATRONES_RETENIDOS.
         */
        private long observacionesProcesadas;
        private long coincidenciasTotales;
        private long coincidenciasEntreUniversos;
        private long coincidenciasEntreFuentesExternas;
        /**
         * Set whenever a cap drops new patterns or intervals; it seeds the truncation flag of the
         * result.
         */
        private boolean detalleAcotadoPorMemoria;

        private Acumulador(
                ConfiguracionUniversoAnalitico configuracion,
                Collection<EntidadAnalitica> abonadosSeleccionados) {
            this.configuracion = configuracion;
            this.ventanaSegundos = Math.max(60L, configuracion.getVentanaTemporalMinutos() * 60L);
            this.recurrenciaMinima = Math.max(1, configuracion.getRecurrenciaMinima());
            this.abonadosPorId = new HashMap<Long, EntidadAnalitica>();
            this.clavesAbonadoPorId = new HashMap<Long, Set<String>>();
            this.ultimaPorIdentidadYContexto = new HashMap<String, Map<String, ObservacionResuelta>>();
            this.ventanaIdentidades = new ArrayDeque<ObservacionResuelta>();
            this.secuenciaPorFuente = new HashMap<String, EstadoSecuenciaFuente>();
            this.timelinePorEntidad = new LinkedHashMap<String, AcumuladorTimeline>();
            this.timelineDimensional = new LinkedHashMap<String, AcumuladorTimelineDimension>();
            this.coincidencias = new LinkedHashMap<String, AcumuladorCoincidencia>();
            this.coincidenciasEntidades =
                    new ServicioCoincidenciasEntreEntidadesTemporales(ventanaSegundos);
            this.sucesiones = new LinkedHashMap<String, AcumuladorSucesion>();
            this.alternancias = new LinkedHashMap<String, AcumuladorAlternancia>();
            // The index has to exist before any observation arrives, because resolver rejects
            // subscriber observations with no indexed entity.
            indexarAbonados(abonadosSeleccionados);
        }

        /**
         * Skips entities that are null or have a non-positive id; a repeated id replaces the
         * earlier entry in both maps. Keys are the normalized persisted numeric keys plus the
         * normalized principal number, with empties dropped and duplicates merged by the set.
         */
        private void indexarAbonados(Collection<EntidadAnalitica> abonadosSeleccionados) {
            if (abonadosSeleccionados == null) {
                return;
            }
            for (EntidadAnalitica entidad : abonadosSeleccionados) {
                if (entidad == null || entidad.getIdAbonado() <= 0) {
                    continue;
                }
                long id = entidad.getIdAbonado();
                abonadosPorId.put(id, entidad);
                LinkedHashSet<String> claves = new LinkedHashSet<String>();
                for (String clave : entidad.getClavesNumericas()) {
                    String normalizada = normalizarClavePersistida(clave);
                    if (!normalizada.isEmpty()) {
                        claves.add(normalizada);
                    }
                }
                String principal = normalizarNumero(entidad.getNumeroPrincipal());
                if (!principal.isEmpty()) {
                    claves.add(principal);
                }
                clavesAbonadoPorId.put(id, claves);
            }
        }

        /**
         * Order matters: resolution first, then counting and identity coincidences for every
         * resolved observation, so expiry runs before comparison. Successions and timelines are
         * updated only for external-source observations and for subscriber observations whose
         * metadata mark an unambiguous general attribution.
         */
        private void incorporar(ObservacionTemporalUnificada observacion) {
            ObservacionResuelta actual = resolver(observacion);
            if (actual == null) {
                return;
            }
            observacionesProcesadas++;
            registrarCoincidenciasMismaIdentidad(actual);
            coincidenciasEntidades.incorporar(
                    actual.claveEntidad,
                    actual.entidadVisible,
                    actual.momento,
                    actual.referencia);

            if (actual.origen == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                registrarSecuenciaOtraFuente(actual);
                registrarTimeline(actual);
                registrarTimelineDimensional(actual, observacion);
            } else if (MetadatosObservacionTemporalUnificada.esAtribucionGeneralUnivoca(observacion)) {
                registrarSecuenciaGeneral(actual);
                registrarTimeline(actual);
                registrarTimelineDimensional(actual, observacion);
            }
        }

        /**
         * Turns a raw observation into an ObservacionResuelta, or returns null when it has to be
         * ignored: no moment, outside the period, or failing the per-origin checks below.
         */
        private ObservacionResuelta resolver(ObservacionTemporalUnificada observacion) {
            if (observacion == null) {
                return null;
            }
            LocalDateTime momento = observacion.getMomento();
            if (momento == null || !incluidoPorPeriodo(momento)) {
                return null;
            }

            // A subscriber observation counts only if its subscriber was selected and its
            // normalized number A is one of that subscriber's keys; otherwise it is discarded.
            if (observacion.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
                Long id = observacion.getIdAbonado();
                EntidadAnalitica entidad = id == null ? null : abonadosPorId.get(id);
                if (entidad == null) {
                    return null;
                }
                Set<String> claves = clavesAbonadoPorId.getOrDefault(id, Collections.emptySet());
                String claveA = normalizarNumero(observacion.getNumeroA());
                normalizarNumero(observacion.getNumeroB());
                if (claveA.isEmpty() || !claves.contains(claveA)) {
                    return null;
                }
                // The identity key prefers the subscriber's principal number, so all its numbers
                // share one identity; number A is the fallback.
                String clave = normalizarNumero(entidad.getNumeroPrincipal());
                if (clave.isEmpty()) {
                    clave = claveA;
                }
                if (clave.isEmpty()) {
                    return null;
                }
                // All subscriber observations share the sequence context GENERAL, so successions
                // and alternations run across subscribers. The contextoClave GENERAL:ABONADO:id
                // keeps each subscriber a separate context for identity coincidences.
                return new ObservacionResuelta(
                        clave,
                        "ABONADO:" + id,
                        entidad.getEtiquetaVisible(),
                        "GENERAL:ABONADO:" + id,
                        "LLAMADAS/SMS/GPRS · " + entidad.getEtiquetaVisible(),
                        "GENERAL",
                        "LLAMADAS/SMS/GPRS · actividad entre abonados seleccionados",
                        OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS,
                        momento,
                        observacion.crearReferencia());
            }

            // An external-source observation needs a non-empty normalized number A and a positive
            // source id. Both the identity key and the sequence key are the normalized number, and
            // the source serves as both context and sequence context.
            String numero = limpiar(observacion.getNumeroA());
            String clave = normalizarNumero(numero);
            if (clave.isEmpty()) {
                return null;
            }
            long idFuente = observacion.getIdFuenteOtra() == null
                    ? 0L
                    : observacion.getIdFuenteOtra();
            if (idFuente <= 0) {
                return null;
            }
            String descripcion = limpiar(observacion.getDescripcionFuente());
            if (descripcion.isEmpty()) {
                descripcion = "OTRA FUENTE #" + idFuente;
            }
            return new ObservacionResuelta(
                    clave,
                    clave,
                    numero.isEmpty() ? clave : numero,
                    "OTRA_FUENTE:" + idFuente,
                    descripcion,
                    "OTRA_FUENTE:" + idFuente,
                    descripcion,
                    OrigenRegistroAnalitico.OTRAS_FUENTES,
                    momento,
                    observacion.crearReferencia());
        }

        /**
         * Both bounds are inclusive; desde and hasta are read only when the configuration does not
         * cover the whole period.
         */
        private boolean incluidoPorPeriodo(LocalDateTime momento) {
            if (configuracion.isTodoPeriodo()) {
                return true;
            }
            return !momento.isBefore(configuracion.getDesde())
                    && !momento.isAfter(configuracion.getHasta());
        }

        /**
         * Compares the new observation with the latest one of the same entity key in every other
         * context still inside the window. A pair counts when the gap lies between 0 and the
         * window, and the two context keys are ordered case-insensitively so the pattern key is
         * the same whichever context came first.
         */
        private void registrarCoincidenciasMismaIdentidad(ObservacionResuelta actual) {
            expirarIdentidades(actual.momento);
            Map<String, ObservacionResuelta> porContexto =
                    ultimaPorIdentidadYContexto.computeIfAbsent(actual.claveEntidad,
                            ignorado -> new HashMap<String, ObservacionResuelta>());
            for (ObservacionResuelta anterior : porContexto.values()) {
                if (anterior == null || anterior.contextoClave.equals(actual.contextoClave)) {
                    continue;
                }
                long diferencia = Duration.between(anterior.momento, actual.momento).getSeconds();
                if (diferencia < 0 || diferencia > ventanaSegundos) {
                    continue;
                }
                String contextoA = anterior.contextoClave;
                String contextoB = actual.contextoClave;
                ObservacionResuelta primero = anterior;
                ObservacionResuelta segundo = actual;
                // Example: number X seen in OTRA_FUENTE:7 at 10:00 and in GENERAL:ABONADO:3 at
                // 10:03 with a 300-second window gives a 180-second gap and key
                // X|GENERAL:ABONADO:3|OTRA_FUENTE:7, since G sorts before O.
                if (contextoA.compareToIgnoreCase(contextoB) > 0) {
                    contextoA = actual.contextoClave;
                    contextoB = anterior.contextoClave;
                    primero = actual;
                    segundo = anterior;
                }
                String claveResultado = actual.claveEntidad + "|" + contextoA + "|" + contextoB;
                ObservacionResuelta primeroFinal = primero;
                ObservacionResuelta segundoFinal = segundo;
                AcumuladorCoincidencia ac = coincidencias.get(claveResultado);
                // Past the cap, a new pair is still counted in the totals below but has no
                // accumulator.
                if (ac == null && coincidencias.size() < MAX_PATRONES_RETENIDOS) {
                    ac = new AcumuladorCoincidencia(actual.claveEntidad, actual.entidadVisible,
                            primeroFinal, segundoFinal);
                    coincidencias.put(claveResultado, ac);
                } else if (ac == null) {
                    detalleAcotadoPorMemoria = true;
                }
                if (ac != null) {
                    // Passed in arrival order; registrar uses the pair only for gap statistics,
                    // span and evidence.
                    ac.registrar(anterior, actual, diferencia);
                }
                coincidenciasTotales++;
                // Pairs from different origins count as cross-universe, and pairs where both sides
                // are external sources count separately; two subscriber contexts add to neither.
                if (anterior.origen != actual.origen) {
                    coincidenciasEntreUniversos++;
                } else if (actual.origen == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                    coincidenciasEntreFuentesExternas++;
                }
            }
            // Replacing the entry means later observations compare only against the most recent
            // one in each context.
            porContexto.put(actual.contextoClave, actual);
            ventanaIdentidades.addLast(actual);
        }

        /**
         * Drops deque entries strictly older than the current moment minus the window. With 300
         * seconds and a moment of 10:10, an entry at 10:04:59 goes while one at 10:05:00 stays,
         * matching the inclusive gap test. The loop stops at the first entry not yet old enough,
         * which relies on chronological arrival.
         */
        private void expirarIdentidades(LocalDateTime actual) {
            if (actual == null) {
                return;
            }
            LocalDateTime limite = actual.minusSeconds(ventanaSegundos);
            while (!ventanaIdentidades.isEmpty()) {
                ObservacionResuelta vieja = ventanaIdentidades.peekFirst();
                if (vieja == null || vieja.momento == null || !vieja.momento.isBefore(limite)) {
                    break;
                }
                ventanaIdentidades.removeFirst();
                Map<String, ObservacionResuelta> porContexto =
                        ultimaPorIdentidadYContexto.get(vieja.claveEntidad);
                if (porContexto == null) {
                    continue;
                }
                // The identity check leaves the map alone when a newer observation already
                // replaced this one in its context; emptied per-entity maps are removed, so the
                // outer map holds only entities with a live entry.
                if (porContexto.get(vieja.contextoClave) == vieja) {
                    porContexto.remove(vieja.contextoClave);
                }
                if (porContexto.isEmpty()) {
                    ultimaPorIdentidadYContexto.remove(vieja.claveEntidad);
                }
            }
        }

        /**
         * Per-source chain. A gap outside the window restarts the chain, a repeat of the same
         * number only moves ultima forward, and a different number records a succession from the
         * last number to the new one. If the number before last equals the new one and its gap to
         * the last was also inside the window, the triple is an alternation. Example with 300
         * seconds: A 10:00, B 10:02, A 10:04 records A>B, then B>A plus A-B-A.
         */
        private void registrarSecuenciaOtraFuente(ObservacionResuelta actual) {
            EstadoSecuenciaFuente estado =
                    secuenciaPorFuente.computeIfAbsent(actual.contextoClave,
                            ignorado -> new EstadoSecuenciaFuente(actual.contextoVisible));
            if (estado.ultima == null) {
                estado.ultima = actual;
                return;
            }
            long gap = Duration.between(estado.ultima.momento, actual.momento).getSeconds();
            if (gap < 0 || gap > ventanaSegundos) {
                estado.anteriorDistinta = null;
                estado.ultima = actual;
                return;
            }
            if (estado.ultima.claveSecuencia.equals(actual.claveSecuencia)) {
                estado.ultima = actual;
                return;
            }
            registrarSucesion(estado.contextoVisible, estado.ultima, actual, gap);
            if (estado.anteriorDistinta != null
                    && estado.anteriorDistinta.claveSecuencia.equals(actual.claveSecuencia)) {
                long gapAnterior = Duration.between(
                        estado.anteriorDistinta.momento,
                        estado.ultima.momento).getSeconds();
                if (gapAnterior >= 0 && gapAnterior <= ventanaSegundos) {
                    registrarAlternancia(estado.contextoVisible,
                            estado.anteriorDistinta, estado.ultima, actual);
                }
            }
            // anteriorDistinta moves only on a change of number, so A, B, B, A still forms an
            // alternation against the first A.
            estado.anteriorDistinta = estado.ultima;
            estado.ultima = actual;
        }

        /**
         * Shared chain for general observations. Unlike the per-source chain, an out-of-window gap
         * does not reset it, and penultimaGeneral always shifts, so A, B, B, A produces no
         * alternation here. Each pattern instead checks its own gaps against the window.
         */
        private void registrarSecuenciaGeneral(ObservacionResuelta actual) {
            if (actual == null) {
                return;
            }
            if (ultimaGeneral != null) {
                long gap = Duration.between(ultimaGeneral.momento, actual.momento).getSeconds();
                if (gap >= 0 && gap <= ventanaSegundos
                        && !ultimaGeneral.claveSecuencia.equals(actual.claveSecuencia)) {
                    registrarSucesion(actual.contextoSecuenciaVisible, ultimaGeneral, actual, gap);
                }
                if (penultimaGeneral != null
                        && penultimaGeneral.claveSecuencia.equals(actual.claveSecuencia)
                        && !ultimaGeneral.claveSecuencia.equals(actual.claveSecuencia)) {
                    long gapAnterior = Duration.between(
                            penultimaGeneral.momento,
                            ultimaGeneral.momento).getSeconds();
                    if (gapAnterior >= 0 && gapAnterior <= ventanaSegundos
                            && gap >= 0 && gap <= ventanaSegundos) {
                        registrarAlternancia(actual.contextoSecuenciaVisible,
                                penultimaGeneral, ultimaGeneral, actual);
                    }
                }
            }
            penultimaGeneral = ultimaGeneral;
            ultimaGeneral = actual;
        }

        /**
         * One timeline per subscriber, or per number within an external source, depending on
         * claveTimeline. A true return from registrar means that timeline has already dropped
         * intervals.
         */
        private void registrarTimeline(ObservacionResuelta actual) {
            if (actual == null || actual.momento == null) {
                return;
            }
            String claveTimeline = claveTimeline(actual);
            AcumuladorTimeline ac = timelinePorEntidad.get(claveTimeline);
            if (ac == null) {
                ac = new AcumuladorTimeline(
                        claveTimeline,
                        actual.entidadVisible,
                        actual.origen,
                        ventanaSegundos);
                timelinePorEntidad.put(claveTimeline, ac);
            }
            if (ac.registrar(actual.momento)) {
                detalleAcotadoPorMemoria = true;
            }
        }

        /**
         * Splits the observation's timeline metadata into four dimensions: event type, IMEI, IMSI
         * and IP. Empty values are skipped in registrarDimension.
         */
        private void registrarTimelineDimensional(
                ObservacionResuelta actual,
                ObservacionTemporalUnificada observacion) {
            if (actual == null || actual.momento == null || observacion == null) {
                return;
            }
            MetadatosTimelineObservacionTemporalUnificada.Detalle d =
                    MetadatosTimelineObservacionTemporalUnificada.obtener(observacion);
            String tipo = normalizarTipoEventoTimeline(d.getTipoEvento(), actual.origen);
            registrarDimension(actual, DimensionTimelineAnalitica.TIPO_EVENTO, tipo);
            registrarDimension(actual, DimensionTimelineAnalitica.IMEI, limpiar(d.getImei()));
            registrarDimension(actual, DimensionTimelineAnalitica.IMSI, limpiar(d.getImsi()));
            registrarDimension(actual, DimensionTimelineAnalitica.IP, limpiar(d.getIp()));
        }

        /**
         * The key is the timeline key, the dimension name and the upper-cased value, so values
         * differing only in case merge and keep the casing first seen. Once
         * MAX_LINEAS_TIMELINE_DIMENSIONALES keys exist, new ones are dropped but existing ones
         * still receive moments.
         */
        private void registrarDimension(
                ObservacionResuelta actual,
                DimensionTimelineAnalitica dimension,
                String valor) {
            String limpio = limpiar(valor);
            if (actual == null || dimension == null || limpio.isEmpty()) {
                return;
            }
            String claveEntidadTimeline = claveTimeline(actual);
            String clave = claveEntidadTimeline
                    + "|" + dimension.name()
                    + "|" + limpio.toUpperCase(Locale.ROOT);
            AcumuladorTimelineDimension ac = timelineDimensional.get(clave);
            if (ac == null) {
                if (timelineDimensional.size() >= MAX_LINEAS_TIMELINE_DIMENSIONALES) {
                    /* Se conserva el detalle existente; únicamente se acota la cantidad retenida. */
                    detalleAcotadoPorMemoria = true;
                    return;
                }
                ac = new AcumuladorTimelineDimension(
                        claveEntidadTimeline,
                        actual.entidadVisible,
                        actual.origen,
                        dimension,
                        limpio,
                        ventanaSegundos);
                timelineDimensional.put(clave, ac);
            }
            if (ac.registrar(actual.momento)) {
                detalleAcotadoPorMemoria = true;
            }
        }

        /**
         * Subscriber timelines are keyed by context, one per subscriber. External ones combine
         * source and number, for example OTRA_FUENTE:7 plus the number key, so each number in a
         * source has its own line.
         */
        private String claveTimeline(ObservacionResuelta actual) {
            if (actual == null) {
                return "";
            }
            return actual.origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                    ? actual.contextoClave
                    : actual.contextoClave + "|" + actual.claveSecuencia;
        }

        /**
         * Maps free-text event types to GPRS, SMS or LLAMADA by substring, checked in that order,
         * so a value containing both SMS and DATOS becomes GPRS, and "voz entrante" becomes
         * LLAMADA. Anything unmatched is kept upper-cased, and empty stays empty so no dimension
         * is recorded.
         */
        private String normalizarTipoEventoTimeline(String valor, OrigenRegistroAnalitico origen) {
            String v = limpiar(valor).toUpperCase(Locale.ROOT);
            if (v.isEmpty()) {
                return "";
            }
            if (v.contains("GPRS") || v.contains("DATOS") || v.contains("DATA")) {
                return "GPRS";
            }
            if (v.contains("SMS") || v.contains("MENSAJE")) {
                return "SMS";
            }
            if (v.contains("LLAM") || v.contains("VOZ") || v.contains("VOICE")) {
                return "LLAMADA";
            }
            if (origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                    && "LLAMADAS_SMS".equals(v)) {
                return "LLAMADA";
            }
            return v;
        }

        /**
         * Directional: the key is the sequence context plus precedent>next, so A>B and B>A
         * accumulate separately. Past MAX_PATRONES_RETENIDOS, new keys are not retained.
         */
        private void registrarSucesion(
                String contextoVisible,
                ObservacionResuelta a,
                ObservacionResuelta b,
                long intervalo) {
            String clave = a.contextoSecuenciaClave
                    + "|" + a.claveSecuencia
                    + ">" + b.claveSecuencia;
            AcumuladorSucesion ac = sucesiones.get(clave);
            if (ac == null && sucesiones.size() < MAX_PATRONES_RETENIDOS) {
                ac = new AcumuladorSucesion(
                        contextoVisible,
                        a.contextoSecuenciaClave,
                        a.claveSecuencia,
                        b.claveSecuencia,
                        a.entidadVisible,
                        b.entidadVisible);
                sucesiones.put(clave, ac);
            } else if (ac == null) {
                detalleAcotadoPorMemoria = true;
            }
            if (ac != null) {
                ac.registrar(a, b, intervalo);
            }
        }

        /**
         * Keyed by context and A>B>A, using a1's key for both ends; the callers reach this only
         * when a2 has the same key as a1.
         */
        private void registrarAlternancia(
                String contextoVisible,
                ObservacionResuelta a1,
                ObservacionResuelta b,
                ObservacionResuelta a2) {
            String clave = a1.contextoSecuenciaClave
                    + "|" + a1.claveSecuencia
                    + ">" + b.claveSecuencia
                    + ">" + a1.claveSecuencia;
            AcumuladorAlternancia ac = alternancias.get(clave);
            if (ac == null && alternancias.size() < MAX_PATRONES_RETENIDOS) {
                ac = new AcumuladorAlternancia(
                        contextoVisible,
                        a1.contextoSecuenciaClave,
                        a1.claveSecuencia,
                        b.claveSecuencia,
                        a1.entidadVisible,
                        b.entidadVisible);
                alternancias.put(clave, ac);
            } else if (ac == null) {
                detalleAcotadoPorMemoria = true;
            }
            if (ac != null) {
                ac.registrar(a1, b, a2);
            }
        }

        /**
         * Assembles the result. Identity coincidences get sequential CTU ids in discovery order
         * before sorting, so an id does not reflect rank. Successions and alternations are
         * filtered by recurrenciaMinima, but coincidences are not. Each family is then ranked and
         * cut to MAX_RESULTADOS_POR_FAMILIA, keeping the top entries.
         */
        private ResultadoActividadTemporalUnificada construir() {
            ResultadoActividadTemporalUnificada salida =
                    new ResultadoActividadTemporalUnificada();
            salida.setObservacionesProcesadas(observacionesProcesadas);
            salida.setCoincidenciasTotales(coincidenciasTotales);
            salida.setCoincidenciasEntreUniversos(coincidenciasEntreUniversos);
            salida.setCoincidenciasEntreFuentesExternas(coincidenciasEntreFuentesExternas);
            salida.setCoincidenciasEntreEntidadesCalculadas(coincidenciasEntidades.isCompleto());
            // Cross-entity results and their reference queries are attached only when the
            // delegated calculation reports itself complete; the flag set just above tells
            // consumers which case applies.
            if (coincidenciasEntidades.isCompleto()) {
                List<ResultadoCoincidenciaEntreEntidadesUnificada> entre =
                        coincidenciasEntidades.obtener();
                salida.setCoincidenciasEntreEntidades(entre);
                for (ResultadoCoincidenciaEntreEntidadesUnificada c : entre) {
                    ContextoConsultaReferenciasResultadoAnalitico.asociar(c,
                            ConsultaReferenciasContextualesAnaliticas
                                    .coincidenciaEntidadesTemporalExacta(
                                            "Coincidencia temporal · "
                                                    + c.getEntidadA() + " / " + c.getEntidadB(),
                                            "Episodios de actividad de distintas entidades dentro "
                                                    + "de una ventana temporal; no constituyen por sí "
                                                    + "mismos evidencia de proximidad geográfica.",
                                            c.getClaveA(), c.getClaveB(), ventanaSegundos));
                }
            }

            List<ResultadoCoincidenciaTemporalUnificada> coincidenciasFinal =
                    new ArrayList<ResultadoCoincidenciaTemporalUnificada>();
            int correlativo = 1;
            for (AcumuladorCoincidencia ac : coincidencias.values()) {
                ResultadoCoincidenciaTemporalUnificada r = ac.construir();
                // The counter is zero-padded to five digits, so the 42nd coincidence found becomes
                // CTU-00042.
                r.setIdCoincidencia(String.format(Locale.ROOT, "CTU-%05d", correlativo++));
                ContextoConsultaReferenciasResultadoAnalitico.asociar(r,
                        ac.construirConsultaExacta(r.getIdCoincidencia(), ventanaSegundos));
                coincidenciasFinal.add(r);
            }
            // Only occurrences sort descending: reversed() applies to the comparator built so far,
            // and the later keys, smallest gap and then name, are ascending.
            coincidenciasFinal.sort(Comparator
                    .comparingLong(ResultadoCoincidenciaTemporalUnificada::getOcurrencias).reversed()
                    .thenComparingLong(ResultadoCoincidenciaTemporalUnificada::getDiferenciaMinimaSegundos)
                    .thenComparing(ResultadoCoincidenciaTemporalUnificada::getEntidadVisible,
                            String.CASE_INSENSITIVE_ORDER));

            List<ResultadoSucesionTemporalUnificada> sucesionesFinal =
                    new ArrayList<ResultadoSucesionTemporalUnificada>();
            for (AcumuladorSucesion ac : sucesiones.values()) {
                if (ac.ocurrencias >= recurrenciaMinima) {
                    ResultadoSucesionTemporalUnificada r = ac.construir();
                    ContextoConsultaReferenciasResultadoAnalitico.asociar(r,
                            ac.construirConsultaExacta(ventanaSegundos));
                    sucesionesFinal.add(r);
                }
            }
            sucesionesFinal.sort(Comparator
                    .comparingLong(ResultadoSucesionTemporalUnificada::getOcurrencias).reversed()
                    .thenComparing(ResultadoSucesionTemporalUnificada::getPatronVisible,
                            String.CASE_INSENSITIVE_ORDER));

            List<ResultadoAlternanciaTemporalUnificada> alternanciasFinal =
                    new ArrayList<ResultadoAlternanciaTemporalUnificada>();
            for (AcumuladorAlternancia ac : alternancias.values()) {
                if (ac.ocurrencias >= recurrenciaMinima) {
                    ResultadoAlternanciaTemporalUnificada r = ac.construir();
                    ContextoConsultaReferenciasResultadoAnalitico.asociar(r,
                            ac.construirConsultaExacta(ventanaSegundos));
                    alternanciasFinal.add(r);
                }
            }
            alternanciasFinal.sort(Comparator
                    .comparingLong(ResultadoAlternanciaTemporalUnificada::getOcurrencias).reversed()
                    .thenComparing(ResultadoAlternanciaTemporalUnificada::getPatronVisible,
                            String.CASE_INSENSITIVE_ORDER));

            // Starts from the memory-cap flag, so both dropped patterns and cut ranked lists
            // report truncation.
            boolean truncado = detalleAcotadoPorMemoria;
            if (coincidenciasFinal.size() > MAX_RESULTADOS_POR_FAMILIA) {
                coincidenciasFinal = new ArrayList<ResultadoCoincidenciaTemporalUnificada>(
                        coincidenciasFinal.subList(0, MAX_RESULTADOS_POR_FAMILIA));
                truncado = true;
            }
            if (sucesionesFinal.size() > MAX_RESULTADOS_POR_FAMILIA) {
                sucesionesFinal = new ArrayList<ResultadoSucesionTemporalUnificada>(
                        sucesionesFinal.subList(0, MAX_RESULTADOS_POR_FAMILIA));
                truncado = true;
            }
            if (alternanciasFinal.size() > MAX_RESULTADOS_POR_FAMILIA) {
                alternanciasFinal = new ArrayList<ResultadoAlternanciaTemporalUnificada>(
                        alternanciasFinal.subList(0, MAX_RESULTADOS_POR_FAMILIA));
                truncado = true;
            }
            // AcumuladorTimeline.construir closes the open interval, which can set its truncada
            // flag, so the flag scan below has to run after building.
            List<ResultadoLineaTiempoEntidadUnificada> timelineFinal =
                    new ArrayList<ResultadoLineaTiempoEntidadUnificada>();
            for (AcumuladorTimeline ac : timelinePorEntidad.values()) {
                timelineFinal.add(ac.construir());
            }
            timelineFinal.sort(Comparator
                    .comparingLong(ResultadoLineaTiempoEntidadUnificada::getObservaciones).reversed()
                    .thenComparing(ResultadoLineaTiempoEntidadUnificada::getEntidadVisible,
                            String.CASE_INSENSITIVE_ORDER));

            boolean timelineTruncada = false;
            // Timeline truncation is reported when more than MAX_ENTIDADES_TIMELINE entities
            // exist, or when any accumulator, whether shown or cut, dropped intervals.
            if (timelineFinal.size() > MAX_ENTIDADES_TIMELINE) {
                timelineFinal = new ArrayList<ResultadoLineaTiempoEntidadUnificada>(
                        timelineFinal.subList(0, MAX_ENTIDADES_TIMELINE));
                timelineTruncada = true;
            }
            for (AcumuladorTimeline ac : timelinePorEntidad.values()) {
                if (ac.truncada) {
                    timelineTruncada = true;
                    break;
                }
            }

            List<ResultadoLineaTiempoDimensionUnificada> dimensionesFinal =
                    new ArrayList<ResultadoLineaTiempoDimensionUnificada>();
            for (AcumuladorTimelineDimension ac : timelineDimensional.values()) {
                dimensionesFinal.add(ac.construir());
                if (ac.truncada) {
                    timelineTruncada = true;
                }
            }
            // Dimensional lines are not cut here; they are ordered by entity label, dimension enum
            // order, observations descending, then value.
            dimensionesFinal.sort(Comparator
                    .comparing(ResultadoLineaTiempoDimensionUnificada::getEntidadVisible,
                            String.CASE_INSENSITIVE_ORDER)
                    .thenComparingInt(dimensionResultado -> dimensionResultado.getDimension().ordinal())
                    .thenComparing(Comparator
                            .comparingLong(
                                    ResultadoLineaTiempoDimensionUnificada::getObservaciones)
                            .reversed())
                    .thenComparing(ResultadoLineaTiempoDimensionUnificada::getValor,
                            String.CASE_INSENSITIVE_ORDER));

            salida.setCoincidencias(coincidenciasFinal);
            salida.setSucesiones(sucesionesFinal);
            salida.setAlternancias(alternanciasFinal);
            salida.setLineasTiempo(timelineFinal);
            salida.setResultadosVisualesTruncados(truncado);
            salida.setLineaTiempoVisualTruncada(timelineTruncada);
            // Dimensional lines are attached through ContextoTimelineAnaliticoUnificado rather
            // than through a setter on the result.
            ContextoTimelineAnaliticoUnificado.asociar(salida, dimensionesFinal);
            return salida;
        }
    }

    /**
     * Statistics for one entity key seen in one ordered pair of contexts. The contexts are fixed
     * at creation in canonical order, while each registered pair updates only the gap figures,
     * span and evidence.
     */
    private final class AcumuladorCoincidencia {
        private final String claveEntidad;
        private String entidadVisible;
        private final String contextoA;
        private final String contextoB;
        private final String contextoVisibleA;
        private final String contextoVisibleB;
        private final OrigenRegistroAnalitico origenA;
        private final OrigenRegistroAnalitico origenB;
        private long ocurrencias;
        private long sumaDiferencias;
        private long minima = Long.MAX_VALUE;
        private long maxima;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<ReferenciaRegistroAnalitico>();

        private AcumuladorCoincidencia(
                String claveEntidad,
                String entidadVisible,
                ObservacionResuelta a,
                ObservacionResuelta b) {
            this.claveEntidad = claveEntidad;
            this.entidadVisible = limpiar(entidadVisible);
            this.contextoA = a.contextoClave;
            this.contextoB = b.contextoClave;
            this.contextoVisibleA = a.contextoVisible;
            this.contextoVisibleB = b.contextoVisible;
            this.origenA = a.origen;
            this.origenB = b.origen;
        }

        private void registrar(
                ObservacionResuelta a,
                ObservacionResuelta b,
                long diferencia) {
            ocurrencias++;
            // Gaps are clamped at zero; the caller already discards negative ones.
            sumaDiferencias += Math.max(0L, diferencia);
            minima = Math.min(minima, Math.max(0L, diferencia));
            maxima = Math.max(maxima, Math.max(0L, diferencia));
            // primera and ultima span the earliest and latest moments across every registered
            // pair, not one particular pair.
            LocalDateTime desde = a.momento.isBefore(b.momento) ? a.momento : b.momento;
            LocalDateTime hasta = a.momento.isAfter(b.momento) ? a.momento : b.momento;
            if (primera == null || desde.isBefore(primera)) {
                primera = desde;
            }
            if (ultima == null || hasta.isAfter(ultima)) {
                ultima = hasta;
            }
            // A blank label is replaced by the label of b on registration.
            if (entidadVisible.isEmpty()) {
                entidadVisible = b.entidadVisible;
            }
            agregarEvidencia(a.referencia);
            agregarEvidencia(b.referencia);
        }

        private void agregarEvidencia(ReferenciaRegistroAnalitico r) {
            if (r != null && evidencias.size() < MAX_EVIDENCIAS_POR_RESULTADO) {
                evidencias.add(r);
            }
        }

        /**
         * A pattern with no registrations reports 0 for the minimum instead of the Long.MAX_VALUE
         * sentinel. With gaps of 60 and 180, the mean is 120.0, the minimum 60 and the maximum
         * 180. Blank visible labels fall back to internal keys.
         */
        private ResultadoCoincidenciaTemporalUnificada construir() {
            ResultadoCoincidenciaTemporalUnificada r =
                    new ResultadoCoincidenciaTemporalUnificada();
            r.setClaveEntidad(claveEntidad);
            r.setEntidadVisible(entidadVisible.isEmpty() ? claveEntidad : entidadVisible);
            r.setContextoA(contextoVisibleA.isEmpty() ? contextoA : contextoVisibleA);
            r.setContextoB(contextoVisibleB.isEmpty() ? contextoB : contextoVisibleB);
            r.setOrigenA(origenA);
            r.setOrigenB(origenB);
            r.setOcurrencias(ocurrencias);
            r.setDiferenciaMinimaSegundos(minima == Long.MAX_VALUE ? 0L : minima);
            r.setDiferenciaMaximaSegundos(maxima);
            r.setDiferenciaMediaSegundos(ocurrencias == 0L ? 0d
                    : sumaDiferencias / (double) ocurrencias);
            r.setPrimera(primera);
            r.setUltima(ultima);
            for (ReferenciaRegistroAnalitico evidencia : evidencias) {
                r.agregarEvidencia(evidencia, MAX_EVIDENCIAS_POR_RESULTADO);
            }
            return r;
        }

        /**
         * The query uses the internal context keys, the entity key, the window and the observed
         * span, and is tagged with the assigned id.
         */
        private ConsultaReferenciasContextualesAnaliticas construirConsultaExacta(
                String idCoincidencia, long ventanaSegundos) {
            return ConsultaReferenciasContextualesAnaliticas.coincidenciaTemporalExacta(
                    "Coincidencia temporal · "
                            + limpiar(idCoincidencia),
                    "Referencias fuente completas de la coincidencia temporal seleccionada",
                    claveEntidad, contextoA, contextoB, ventanaSegundos,
                    primera, ultima).conIdConjunto(idCoincidencia);
        }
    }

    /**
     * Statistics for one directional number pair within one sequence context; primera comes from
     * precedent moments and ultima from following moments.
     */
    private static final class AcumuladorSucesion {
        private final String contexto;
        private final String contextoClave;
        private final String clavePrecedente;
        private final String claveSiguiente;
        private final String precedente;
        private final String siguiente;
        private long ocurrencias;
        private long sumaIntervalos;
        private long minimo = Long.MAX_VALUE;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<ReferenciaRegistroAnalitico>();

        private AcumuladorSucesion(
                String contexto,
                String contextoClave,
                String clavePrecedente,
                String claveSiguiente,
                String precedente,
                String siguiente) {
            this.contexto = contexto;
            this.contextoClave = contextoClave;
            this.clavePrecedente = clavePrecedente;
            this.claveSiguiente = claveSiguiente;
            this.precedente = precedente;
            this.siguiente = siguiente;
        }

        private void registrar(
                ObservacionResuelta a,
                ObservacionResuelta b,
                long intervalo) {
            // With intervals of 30 and 90, construir reports a mean of 60.0 and a minimum of 30.
            ocurrencias++;
            sumaIntervalos += Math.max(0L, intervalo);
            minimo = Math.min(minimo, Math.max(0L, intervalo));
            if (primera == null || a.momento.isBefore(primera)) {
                primera = a.momento;
            }
            if (ultima == null || b.momento.isAfter(ultima)) {
                ultima = b.momento;
            }
            agregar(a.referencia);
            agregar(b.referencia);
        }

        private void agregar(ReferenciaRegistroAnalitico r) {
            if (r != null && evidencias.size() < MAX_EVIDENCIAS_POR_RESULTADO) {
                evidencias.add(r);
            }
        }

        private ResultadoSucesionTemporalUnificada construir() {
            ResultadoSucesionTemporalUnificada r = new ResultadoSucesionTemporalUnificada();
            r.setContexto(contexto);
            r.setPrecedente(precedente);
            r.setSiguiente(siguiente);
            r.setOcurrencias(ocurrencias);
            r.setIntervaloMedioSegundos(ocurrencias == 0L ? 0d : sumaIntervalos / (double) ocurrencias);
            r.setIntervaloMinimoSegundos(minimo == Long.MAX_VALUE ? 0L : minimo);
            r.setPrimera(primera);
            r.setUltima(ultima);
            for (ReferenciaRegistroAnalitico e : evidencias) {
                r.agregarEvidencia(e, MAX_EVIDENCIAS_POR_RESULTADO);
            }
            return r;
        }

        private ConsultaReferenciasContextualesAnaliticas construirConsultaExacta(
                long ventanaSegundos) {
            // For the general chain the context key is GENERAL, which yields source id 0.
            long idFuente = idFuenteDesdeContexto(contextoClave);
            return ConsultaReferenciasContextualesAnaliticas.sucesionTemporalExacta(
                    "Sucesión temporal · " + precedente + " → " + siguiente,
                    "Referencias fuente completas de la sucesión temporal seleccionada",
                    clavePrecedente, claveSiguiente, idFuente, ventanaSegundos,
                    primera, ultima);
        }
    }

    /**
     * Statistics for A-B-A patterns; the recorded duration runs from a1 to a2, covering the whole
     * triple, so A 10:00, B 10:02, A 10:04 adds 240 seconds.
     */
    private static final class AcumuladorAlternancia {
        private final String contexto;
        private final String contextoClave;
        private final String claveA;
        private final String claveB;
        private final String entidadA;
        private final String entidadB;
        private long ocurrencias;
        private long sumaDuraciones;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<ReferenciaRegistroAnalitico>();

        private AcumuladorAlternancia(
                String contexto,
                String contextoClave,
                String claveA,
                String claveB,
                String entidadA,
                String entidadB) {
            this.contexto = contexto;
            this.contextoClave = contextoClave;
            this.claveA = claveA;
            this.claveB = claveB;
            this.entidadA = entidadA;
            this.entidadB = entidadB;
        }

        private void registrar(
                ObservacionResuelta a1,
                ObservacionResuelta b,
                ObservacionResuelta a2) {
            ocurrencias++;
            sumaDuraciones += Math.max(0L,
                    Duration.between(a1.momento, a2.momento).getSeconds());
            if (primera == null || a1.momento.isBefore(primera)) {
                primera = a1.momento;
            }
            if (ultima == null || a2.momento.isAfter(ultima)) {
                ultima = a2.momento;
            }
            // Three references per triple, so with non-null references the evidence covers the
            // first four triples.
            agregar(a1.referencia);
            agregar(b.referencia);
            agregar(a2.referencia);
        }

        private void agregar(ReferenciaRegistroAnalitico r) {
            if (r != null && evidencias.size() < MAX_EVIDENCIAS_POR_RESULTADO) {
                evidencias.add(r);
            }
        }

        private ResultadoAlternanciaTemporalUnificada construir() {
            ResultadoAlternanciaTemporalUnificada r = new ResultadoAlternanciaTemporalUnificada();
            r.setContexto(contexto);
            r.setEntidadA(entidadA);
            r.setEntidadB(entidadB);
            r.setOcurrencias(ocurrencias);
            r.setDuracionMediaSegundos(ocurrencias == 0L ? 0d
                    : sumaDuraciones / (double) ocurrencias);
            r.setPrimera(primera);
            r.setUltima(ultima);
            for (ReferenciaRegistroAnalitico e : evidencias) {
                r.agregarEvidencia(e, MAX_EVIDENCIAS_POR_RESULTADO);
            }
            return r;
        }

        private ConsultaReferenciasContextualesAnaliticas construirConsultaExacta(
                long ventanaSegundos) {
            // As with successions, the general chain resolves to source id 0.
            long idFuente = idFuenteDesdeContexto(contextoClave);
            return ConsultaReferenciasContextualesAnaliticas.alternanciaTemporalExacta(
                    "Alternancia temporal · "
                            + entidadA + " → " + entidadB + " → " + entidadA,
                    "Referencias fuente completas de la alternancia temporal seleccionada",
                    claveA, claveB, idFuente, ventanaSegundos, primera, ultima);
        }
    }

    /**
     * Extracts the numeric source id from a context key: OTRA_FUENTE:7 gives 7, GENERAL gives 0,
     * and a non-numeric tail such as OTRA_FUENTE:x also gives 0. The prefix test ignores case.
     */
    private static long idFuenteDesdeContexto(String contextoClave) {
        String valor = limpiar(contextoClave);
        String prefijo = "OTRA_FUENTE:";
        if (!valor.toUpperCase(Locale.ROOT).startsWith(prefijo)) {
            return 0L;
        }
        try {
            return Long.parseLong(valor.substring(prefijo.length()).trim());
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * Merges an entity's moments into activity intervals: a moment within the window of the
     * previous one extends the open interval, and anything else closes it and opens a new one.
     * With a 300-second window, 10:00, 10:04 and 10:12 give 10:00-10:04 with two observations,
     * then a new interval from 10:12.
     */
    private static final class AcumuladorTimeline {
        private final String clave;
        private final String etiqueta;
        private final OrigenRegistroAnalitico origen;
        private final long ventanaSegundos;
        private final List<IntervaloActividadTemporalUnificada> intervalos =
                new ArrayList<IntervaloActividadTemporalUnificada>();
        /**
         * The open interval lives in these fields and is stored only when a gap closes it or
         * construir runs.
         */
        private LocalDateTime inicioActual;
        private LocalDateTime ultimoActual;
        private long observacionesIntervaloActual;
        private long observaciones;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private boolean truncada;

        private AcumuladorTimeline(
                String clave,
                String etiqueta,
                OrigenRegistroAnalitico origen,
                long ventanaSegundos) {
            this.clave = limpiar(clave);
            this.etiqueta = limpiar(etiqueta);
            this.origen = origen == null
                    ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                    : origen;
            // The 60-second floor is reapplied here, independent of the caller.
            this.ventanaSegundos = Math.max(60L, ventanaSegundos);
        }

        private boolean registrar(LocalDateTime momento) {
            if (momento == null) {
                // The return value reports only intervals dropped so far; truncada turns true only
                // when cerrarIntervaloActual finds the list full.
                return truncada;
            }
            // Totals and first and last moments count every observation, including those in
            // intervals later dropped.
            observaciones++;
            if (primera == null || momento.isBefore(primera)) {
                primera = momento;
            }
            if (ultima == null || momento.isAfter(ultima)) {
                ultima = momento;
            }
            if (inicioActual == null) {
                inicioActual = momento;
                ultimoActual = momento;
                observacionesIntervaloActual = 1L;
                return truncada;
            }
            long gap = Duration.between(ultimoActual, momento).getSeconds();
            // A moment earlier than the previous one gives a negative gap and also starts a new
            // interval.
            if (gap >= 0L && gap <= ventanaSegundos) {
                ultimoActual = momento;
                observacionesIntervaloActual++;
                return truncada;
            }
            cerrarIntervaloActual();
            inicioActual = momento;
            ultimoActual = momento;
            observacionesIntervaloActual = 1L;
            return truncada;
        }

        private void cerrarIntervaloActual() {
            if (inicioActual == null || ultimoActual == null) {
                return;
            }
            // Intervals beyond MAX_INTERVALOS_TIMELINE_POR_ENTIDAD are discarded, and the open
            // state is reset either way.
            if (intervalos.size() < MAX_INTERVALOS_TIMELINE_POR_ENTIDAD) {
                IntervaloActividadTemporalUnificada i =
                        new IntervaloActividadTemporalUnificada();
                i.setDesde(inicioActual);
                i.setHasta(ultimoActual);
                i.setObservaciones(observacionesIntervaloActual);
                intervalos.add(i);
            } else {
                truncada = true;
            }
            inicioActual = null;
            ultimoActual = null;
            observacionesIntervaloActual = 0L;
        }

        private ResultadoLineaTiempoEntidadUnificada construir() {
            // Closing first flushes the open interval, so the last burst of activity is included
            // in the list.
            cerrarIntervaloActual();
            ResultadoLineaTiempoEntidadUnificada r =
                    new ResultadoLineaTiempoEntidadUnificada();
            r.setClaveEntidad(clave);
            r.setEntidadVisible(etiqueta.isEmpty() ? clave : etiqueta);
            r.setOrigen(origen);
            r.setObservaciones(observaciones);
            r.setPrimera(primera);
            r.setUltima(ultima);
            r.setIntervalos(intervalos);
            return r;
        }
    }


    /**
     * Same interval logic as AcumuladorTimeline, applied to one entity's moments for a single
     * dimension value such as one IMEI. A null origin or dimension defaults to LLAMADAS_SMS_GPRS
     * or TIPO_EVENTO.
     */
    private static final class AcumuladorTimelineDimension {
        private final String claveEntidad;
        private final String entidadVisible;
        private final OrigenRegistroAnalitico origen;
        private final DimensionTimelineAnalitica dimension;
        private final String valor;
        private final long ventanaSegundos;
        private final List<IntervaloActividadTemporalUnificada> intervalos =
                new ArrayList<IntervaloActividadTemporalUnificada>();
        private LocalDateTime inicioActual;
        private LocalDateTime ultimoActual;
        private long observacionesIntervaloActual;
        private long observaciones;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private boolean truncada;

        private AcumuladorTimelineDimension(
                String claveEntidad,
                String entidadVisible,
                OrigenRegistroAnalitico origen,
                DimensionTimelineAnalitica dimension,
                String valor,
                long ventanaSegundos) {
            this.claveEntidad = limpiar(claveEntidad);
            this.entidadVisible = limpiar(entidadVisible);
            this.origen = origen == null
                    ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                    : origen;
            this.dimension = dimension == null
                    ? DimensionTimelineAnalitica.TIPO_EVENTO
                    : dimension;
            this.valor = limpiar(valor);
            this.ventanaSegundos = Math.max(60L, ventanaSegundos);
        }

        private boolean registrar(LocalDateTime momento) {
            if (momento == null) {
                return truncada;
            }
            // Totals count every moment, even those whose interval is later dropped by the cap.
            observaciones++;
            if (primera == null || momento.isBefore(primera)) {
                primera = momento;
            }
            if (ultima == null || momento.isAfter(ultima)) {
                ultima = momento;
            }
            if (inicioActual == null) {
                inicioActual = momento;
                ultimoActual = momento;
                observacionesIntervaloActual = 1L;
                return truncada;
            }
            long gap = Duration.between(ultimoActual, momento).getSeconds();
            // Same inclusive window test: a gap of exactly ventanaSegundos still extends the
            // interval.
            if (gap >= 0L && gap <= ventanaSegundos) {
                ultimoActual = momento;
                observacionesIntervaloActual++;
                return truncada;
            }
            cerrarIntervaloActual();
            inicioActual = momento;
            ultimoActual = momento;
            observacionesIntervaloActual = 1L;
            return truncada;
        }

        private void cerrarIntervaloActual() {
            if (inicioActual == null || ultimoActual == null) {
                return;
            }
            // Same per-accumulator cap as entity timelines; overflow sets truncada, which
            // construir in the outer class turns into timeline truncation.
            if (intervalos.size() < MAX_INTERVALOS_TIMELINE_POR_ENTIDAD) {
                IntervaloActividadTemporalUnificada intervalo =
                        new IntervaloActividadTemporalUnificada();
                intervalo.setDesde(inicioActual);
                intervalo.setHasta(ultimoActual);
                intervalo.setObservaciones(observacionesIntervaloActual);
                intervalos.add(intervalo);
            } else {
                truncada = true;
            }
            inicioActual = null;
            ultimoActual = null;
            observacionesIntervaloActual = 0L;
        }

        private ResultadoLineaTiempoDimensionUnificada construir() {
            // Flushes the open interval before handing the list to the result.
            cerrarIntervaloActual();
            ResultadoLineaTiempoDimensionUnificada r =
                    new ResultadoLineaTiempoDimensionUnificada();
            r.setClaveEntidad(claveEntidad);
            r.setEntidadVisible(entidadVisible.isEmpty() ? claveEntidad : entidadVisible);
            r.setOrigen(origen);
            r.setDimension(dimension);
            r.setValor(valor);
            r.setObservaciones(observaciones);
            r.setPrimera(primera);
            r.setUltima(ultima);
            r.setIntervalos(intervalos);
            return r;
        }
    }

    /**
     * Chain state for one external source: the last observation, plus the last one with a
     * different number before it, which is what alternation detection needs.
     */
    private static final class EstadoSecuenciaFuente {
        private final String contextoVisible;
        private ObservacionResuelta anteriorDistinta;
        private ObservacionResuelta ultima;

        private EstadoSecuenciaFuente(String contextoVisible) {
            this.contextoVisible = contextoVisible;
        }
    }

    /**
     * Resolved form of an observation. claveEntidad drives identity coincidences, claveSecuencia
     * is the chain element, contextoClave is the context compared across, and
     * contextoSecuenciaClave scopes successions and alternations; the visible fields only label
     * results.
     */
    private static final class ObservacionResuelta {
        private final String claveEntidad;
        private final String claveSecuencia;
        private final String entidadVisible;
        private final String contextoClave;
        private final String contextoVisible;
        private final String contextoSecuenciaClave;
        private final String contextoSecuenciaVisible;
        private final OrigenRegistroAnalitico origen;
        private final LocalDateTime momento;
        private final ReferenciaRegistroAnalitico referencia;

        private ObservacionResuelta(
                String claveEntidad,
                String claveSecuencia,
                String entidadVisible,
                String contextoClave,
                String contextoVisible,
                String contextoSecuenciaClave,
                String contextoSecuenciaVisible,
                OrigenRegistroAnalitico origen,
                LocalDateTime momento,
                ReferenciaRegistroAnalitico referencia) {
            this.claveEntidad = claveEntidad;
            this.claveSecuencia = claveSecuencia;
            this.entidadVisible = entidadVisible;
            this.contextoClave = contextoClave;
            this.contextoVisible = contextoVisible;
            this.contextoSecuenciaClave = contextoSecuenciaClave;
            this.contextoSecuenciaVisible = contextoSecuenciaVisible;
            this.origen = origen;
            this.momento = momento;
            this.referencia = referencia;
        }
    }

    private String primeraClave(Set<String> claves) {
        if (claves == null || claves.isEmpty()) {
            return "";
        }
        for (String clave : claves) {
            if (clave != null && !clave.trim().isEmpty()) {
                return clave.trim().toUpperCase(Locale.ROOT);
            }
        }
        return "";
    }

    /**
     * Runs the shared normalizer, then trims and upper-cases its output, so it matches the keys
     * stored by indexarAbonados.
     */
    private String normalizarNumero(String valor) {
        return normalizarClavePersistida(normalizadorNumero.normalizar(valor));
    }

    private String normalizarClavePersistida(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    /**
     * Null becomes empty, so callers can test isEmpty without a separate null check.
     */
    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
