/*
 * Turns located observations from calls, SMS, GPRS and other sources into spatial and mobility
 * results: per-cell tallies and heat points, pairs of identities sharing a cell or an overlapping
 * coverage sector (over the whole period and within a time window), per-identity place
 * transitions, long trips, and pairs that move together. Every entry point feeds observations one
 * by one into an Acumulador, whose incorporar updates all running indexes; its construir then
 * sorts, numbers, caps and packages the results. Window expiry and transition detection expect
 * observations in time order. Every retained collection is bounded, and hitting a bound raises a
 * truncation flag.
 */
package Servicios;

import DAO.AnalisisUnificadoDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.MetadatosExtremosViajeAnalitico;
import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.PuntoCalorEspacialUnificado;
import Modelo.Analisis.PuntoRecorridoViajeAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.TipoMovilidadAnalitica;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ServicioAnalisisEspacialMovilidadUnificado {
    /**
     * Upper size of each result list returned by construir; longer lists are cut after sorting,
     * and the result is then marked as visually truncated.
     */
    private static final int MAX_RESULTADOS = 1000;
    /**
     * Cap on source references kept per coincidence, cell, transition and joint-mobility pair;
     * coincidence and transition accumulators add both observations of a pair per call, so six
     * calls fill it.
     */
    private static final int MAX_EVIDENCIAS = 12;
    /**
     * Cap on evidence references per trip; trips with more observation points than this are
     * sampled evenly by agregarMuestraCartograficaViaje.
     */
    private static final int MAX_EVIDENCIAS_VIAJE = 256;
    /**
     * Cap on distinct context labels kept for each window coincidence and passed as the limit when
     * any coincidence result is built.
     */
    private static final int MAX_CONTEXTOS = 8;
    /**
     * Caps on the displayed route milestones and on the distinct shared places counted for each
     * pair that moves together.
     */
    private static final int MAX_HITOS_MOVILIDAD_CONJUNTA = 12;
    private static final int MAX_LUGARES_MOVILIDAD_CONJUNTA = 32;
    /**
     * Mean Earth radius used by the haversine distances; RADIO_TIERRA_METROS is the same figure in
     * metres for the destination and projection math.
     */
    private static final double RADIO_TIERRA_KM = 6371.0088;
    private static final double RADIO_TIERRA_METROS = 6_371_008.8;
    /**
     * Thresholds for clasificar and trips: within one locality, moves up to 2 km are microchanges;
     * 50 km or more is a relevant move; an open trip becomes relevant once its summed distance
     * reaches 80 km.
     */
    private static final double UMBRAL_MICROCAMBIO_KM = 2.0;
    private static final double UMBRAL_RELEVANTE_KM = 50.0;
    private static final double UMBRAL_VIAJE_ACUMULADO_KM = 80.0;
    /**
     * Implied speed in km/h above which a transition is flagged and counted in
     * alertasCompatibilidad.
     */
    private static final double UMBRAL_ALERTA_VELOCIDAD_KMH = 1300.0;
    /**
     * Time limits in seconds: a 6 h interval is an extensive gap, a pause over 24 h splits a trip,
     * a trip may span at most 96 h, and 12 h of non-relevant lead-in is kept before a trip.
     */
    private static final long HUECO_EXTENSO_SEGUNDOS = 6 * 3600L;
    private static final long PAUSA_VIAJE_SEGUNDOS = 24 * 3600L;
    private static final long DURACION_MAX_VIAJE_SEGUNDOS = 96 * 3600L;
    private static final long PREVIO_MAX_VIAJE_SEGUNDOS = 12 * 3600L;
    /**
     * Grid cell size in degrees for the spatial index; with the 111 km per degree used in
     * tilesDescriptor this is about 11 km of latitude.
     */
    private static final double GRID_GRADOS = 0.10;
    /**
     * A descriptor whose coverage box spans more than this many grid tiles is not gridded and is
     * kept in the global candidate set instead.
     */
    private static final int MAX_TILES_DESCRIPTOR = 400;
    // Cada contexto conserva un muestreo acotado de observaciones y mantiene
    // aparte el conteo total.
    private static final int MAX_OBS_DETALLE_HISTORICO_POR_CONTEXTO = 256;
    // Cada coincidencia conserva como máximo MAX_CONTEXTOS contextos y
    // MAX_EVIDENCIAS referencias a registros fuente.
    private static final int MAX_PARES_ESPACIALES_RETENIDOS = 8_000;
    /**
     * Memory caps for the maps of last observation per identity, distinct transitions, open trip
     * states and finished trips; when a cap stops new data from being stored,
     * procesamientoAcotadoPorMemoria is set.
     */
    private static final int MAX_IDENTIDADES_MOVILIDAD_EN_MEMORIA = 200_000;
    private static final int MAX_TRANSICIONES_RETENIDAS = 20_000;
    private static final int MAX_ESTADOS_VIAJE_RETENIDOS = 40_000;
    private static final int MAX_VIAJES_RETENIDOS = 10_000;

    /**
     * Used only by the direct streaming path of ejecutar; the universe path walks records through
     * its own service.
     */
    private final AnalisisUnificadoDAO dao;
    private final NormalizadorNumeroAbonado normalizadorNumero;

    public ServicioAnalisisEspacialMovilidadUnificado() {
        this(new AnalisisUnificadoDAO(), new NormalizadorNumeroAbonado());
    }

    /**
     * Injection constructor; a null argument is replaced by a default instance, so both fields are
     * non-null afterwards.
     */
    ServicioAnalisisEspacialMovilidadUnificado(AnalisisUnificadoDAO dao,
            NormalizadorNumeroAbonado normalizadorNumero) {
        this.dao = dao == null ? new AnalisisUnificadoDAO() : dao;
        this.normalizadorNumero = normalizadorNumero == null
                ? new NormalizadorNumeroAbonado() : normalizadorNumero;
    }

    public ResultadoEspacialMovilidadUnificado ejecutar(
            ConfiguracionUniversoAnalitico configuracion,
            Collection<EntidadAnalitica> abonadosSeleccionados) {
        // Runs all three analyses: historical spatial coincidences, windowed coincidences and
        // mobility.
        return ejecutar(configuracion, abonadosSeleccionados, true, true, true);
    }

    public ResultadoEspacialMovilidadUnificado ejecutar(
            ConfiguracionUniversoAnalitico configuracion,
            Collection<EntidadAnalitica> abonadosSeleccionados,
            boolean calcularCoincidenciasEspacialesHistoricas,
            boolean calcularCoincidenciasEspacioTemporales,
            boolean calcularMovilidad) {
        if (configuracion == null) {
            throw new IllegalArgumentException(
                    "La configuración espacial unificada es obligatoria.");
        }
        configuracion.validar();
        Sesion sesion = nuevaSesion(configuracion, abonadosSeleccionados,
                calcularCoincidenciasEspacialesHistoricas,
                calcularCoincidenciasEspacioTemporales, calcularMovilidad);
        // When the configuration has no custom criteria and does not include unassigned contexts,
        // the DAO streams spatial observations directly using the universe flags; otherwise the
        // unified universe is walked chronologically and each record is adapted, skipping records
        // that yield no spatial observation.
        if (CacheCriteriosAnalisisPersonalizados.obtener(configuracion).isEmpty()
                && !ContextoSinAsignarAnalitico.incluirSinAsignar(configuracion)) {
            dao.recorrerObservacionesEspaciales(
                    configuracion.getIdsAbonados(),
                    configuracion.getUniversoDatos().incluyeLlamadasSmsGprs(),
                    configuracion.getIdsFuentesOtras(),
                    configuracion.getUniversoDatos().incluyeOtrasFuentes(),
                    configuracion.isIncluirTodasFuentesOtras(),
                    observacion -> {
                        sesion.incorporar(observacion);
                        // The callback returns false once the current thread is interrupted;
                        // observations incorporated until then still reach construir.
                        return !Thread.currentThread().isInterrupted();
                    });
        } else {
            ServicioUniversoAnaliticoUnificado universo = new ServicioUniversoAnaliticoUnificado();
            universo.recorrerCronologicamente(configuracion, registro -> {
                ObservacionEspacialUnificada observacion =
                        AdaptadorObservacionesUniversoParametrizado.espacial(registro);
                if (observacion != null) {
                    sesion.incorporar(observacion);
                }
                return !Thread.currentThread().isInterrupted();
            });
        }
        // Closes the session, so the result reflects exactly the observations fed above.
        return sesion.construir();
    }

    /**
     * Validates the configuration and wraps a fresh accumulator; the caller then feeds
     * observations and calls construir once.
     */
    Sesion nuevaSesion(ConfiguracionUniversoAnalitico configuracion,
            Collection<EntidadAnalitica> abonadosSeleccionados,
            boolean calcularCoincidenciasEspacialesHistoricas,
            boolean calcularCoincidenciasEspacioTemporales,
            boolean calcularMovilidad) {
        if (configuracion == null) {
            throw new IllegalArgumentException(
                    "La configuración espacial unificada es obligatoria.");
        }
        configuracion.validar();
        return new Sesion(new Acumulador(configuracion, abonadosSeleccionados,
                calcularCoincidenciasEspacialesHistoricas,
                calcularCoincidenciasEspacioTemporales, calcularMovilidad));
    }

    /**
     * One-shot wrapper around an accumulator. incorporar ignores nulls and anything fed after
     * construir; a second construir throws IllegalStateException. It does no sorting, so callers
     * must feed observations in time order.
     */
    final class Sesion {
        private final Acumulador acumulador;
        private boolean cerrada;
        private Sesion(Acumulador acumulador) { this.acumulador = acumulador; }
        void incorporar(ObservacionEspacialUnificada observacion) {
            if (cerrada || observacion == null) return;
            acumulador.incorporar(observacion);
        }
        ResultadoEspacialMovilidadUnificado construir() {
            if (cerrada) throw new IllegalStateException("La sesión espacial ya fue finalizada.");
            cerrada = true;
            return acumulador.construir();
        }
    }

    public ResultadoEspacialMovilidadUnificado analizarObservaciones(
            ConfiguracionUniversoAnalitico configuracion,
            Collection<EntidadAnalitica> abonadosSeleccionados,
            Iterable<ObservacionEspacialUnificada> observaciones) {
        return analizarObservaciones(configuracion, abonadosSeleccionados,
                observaciones, true, true, true);
    }

    /**
     * Materialises the iterable, drops null entries and entries without a moment, sorts them, and
     * feeds the accumulator; the configuration is validated first and a null iterable yields an
     * empty result.
     */
    public ResultadoEspacialMovilidadUnificado analizarObservaciones(
            ConfiguracionUniversoAnalitico configuracion,
            Collection<EntidadAnalitica> abonadosSeleccionados,
            Iterable<ObservacionEspacialUnificada> observaciones,
            boolean calcularCoincidenciasEspacialesHistoricas,
            boolean calcularCoincidenciasEspacioTemporales,
            boolean calcularMovilidad) {
        configuracion.validar();
        List<ObservacionEspacialUnificada> lista = new ArrayList<>();
        if (observaciones != null) {
            for (ObservacionEspacialUnificada o : observaciones) {
                if (o != null && o.getMomento() != null) lista.add(o);
            }
        }
        // Sort by moment, then by the source order value, so observations with equal timestamps
        // keep a stable sequence for window expiry and transitions.
        lista.sort(Comparator.comparing(ObservacionEspacialUnificada::getMomento)
                .thenComparingLong(ObservacionEspacialUnificada::getOrden));
        Acumulador ac = new Acumulador(configuracion, abonadosSeleccionados,
                calcularCoincidenciasEspacialesHistoricas,
                calcularCoincidenciasEspacioTemporales, calcularMovilidad);
        for (ObservacionEspacialUnificada o : lista) ac.incorporar(o);
        return ac.construir();
    }

    /**
     * Holds the running state of one analysis; incorporar must be called in time order and
     * construir only once at the end, after which the state is not reset.
     */
    private final class Acumulador {
        private final ConfiguracionUniversoAnalitico cfg;
        /**
         * Window length in seconds, at least 60: a window of 0 minutes gives 60 s, 15 minutes
         * gives 900 s.
         */
        private final long ventanaSegundos;
        private final boolean calcularCoincidenciasHistoricas;
        private final boolean calcularCoincidencias;
        private final boolean calcularMovilidad;
        /**
         * Selected subscribers by id, the identity key chosen for each, and the normalised numbers
         * known for each.
         */
        private final Map<Long, EntidadAnalitica> abonados;
        private final Map<Long, String> claveAbonado;
        private final Map<Long, Set<String>> numerosAbonado;
        /**
         * Maps each known number to its only subscriber, or to -1 when two selected subscribers
         * share that number, which makes resolver drop records that carry only the number.
         */
        private final Map<String, Long> abonadoUnicoPorNumero = new HashMap<>();
        /**
         * Observations still inside the window, oldest first; expirar removes from the head.
         */
        private final ArrayDeque<Obs> ventanaActiva = new ArrayDeque<>();
        /**
         * For each normalised cell and each descriptor key, the latest in-window observation per
         * identity; entries are removed by quitarSiEsUltimo when they expire.
         */
        private final Map<String, Map<String, Obs>> activosPorCelda = new HashMap<>();
        private final Map<String, Map<String, Obs>> activosPorDescriptor = new HashMap<>();
        /**
         * Historical samples: at most 256 observations per cell or descriptor, one per identity,
         * used to build detailed pair records.
         */
        private final Map<String, Map<String, Obs>> historicosPorCelda = new HashMap<>();
        private final Map<String, Map<String, Obs>> historicosPorDescriptor = new HashMap<>();
        /**
         * Every identity ever seen in each cell or descriptor, unbounded, used for the historical
         * pair totals and for first-sighting checks.
         */
        private final Map<String, Set<String>> historicosIdentidadesPorCelda = new HashMap<>();
        private final Map<String, Set<String>> historicosIdentidadesPorDescriptor = new HashMap<>();
        /**
         * Registry of descriptors by key, the grid index from tile to descriptor keys, and
         * descriptors too large to grid, which are candidates for every comparison.
         */
        private final Map<String, DescriptorCelda> descriptores = new HashMap<>();
        private final Map<String, Set<String>> gridDescriptores = new HashMap<>();
        private final Set<String> descriptoresGlobales = new LinkedHashSet<>();
        /**
         * Insertion-ordered so that result identifiers follow first detection order.
         */
        private final Map<String, AcCoincidencia> coincidencias = new LinkedHashMap<>();
        private final Map<String, AcCoincidenciaHistorica> coincidenciasHistoricas =
            new LinkedHashMap<>();
        private final Map<String, AcMovilidadConjunta> movilidadConjunta = new LinkedHashMap<>();
        private final Map<String, AcCelda> celdas = new LinkedHashMap<>();
        /**
         * Last observation per identity, the start point of the next transition, and the open trip
         * state per identity.
         */
        private final Map<String, Obs> ultimaPorEntidad = new HashMap<>();
        private final Map<String, AcTransicion> transiciones = new LinkedHashMap<>();
        private final Map<String, EstadoViaje> viajePorEntidad = new HashMap<>();
        private final List<ResultadoViajeUnificado> viajes = new ArrayList<>();
        /**
         * Counters copied into the result; the totals count every pair or episode even when detail
         * records are capped.
         */
        private long observacionesEspaciales;
        private long observacionesConIdentidad;
        private long mismaCeldaTotales;
        private long superposicionTotales;
        private long historicasMismaCeldaTotales;
        private long historicasSuperposicionTotales;
        private long alertasCompatibilidad;
        /**
         * Set whenever a size cap prevents storing new data.
         */
        private boolean procesamientoAcotadoPorMemoria;

        private Acumulador(ConfiguracionUniversoAnalitico cfg,
                Collection<EntidadAnalitica> entidades,
                boolean calcularCoincidenciasHistoricas,
                boolean calcularCoincidencias,
                boolean calcularMovilidad) {
            this.cfg = cfg;
            this.ventanaSegundos = Math.max(60,
                    cfg.getVentanaTemporalMinutos() * 60L);
            this.calcularCoincidenciasHistoricas = calcularCoincidenciasHistoricas;
            this.calcularCoincidencias = calcularCoincidencias;
            this.calcularMovilidad = calcularMovilidad;
            this.abonados = new HashMap<>();
            this.claveAbonado = new HashMap<>();
            this.numerosAbonado = new HashMap<>();
            if (entidades != null) {
                for (EntidadAnalitica e : entidades) {
                    // Entries that are null or carry a non-positive id are skipped.
                    if (e == null || e.getIdAbonado() <= 0) continue;
                    abonados.put(e.getIdAbonado(), e);
                    // Identity key: the normalised main number; failing that, the first numeric
                    // key trimmed and upper-cased; failing that, "ABONADO:" plus the id, e.g.
                    // "ABONADO:17".
                    String clave = normalizarNumero(e.getNumeroPrincipal());
                    if (clave.isEmpty() && !e.getClavesNumericas().isEmpty()) {
                        clave = limpiar(e.getClavesNumericas().get(0)).toUpperCase(Locale.ROOT);
                    }
                    if (clave.isEmpty()) clave = "ABONADO:" + e.getIdAbonado();
                    claveAbonado.put(e.getIdAbonado(), clave);
                    // Known numbers include every normalised numeric key and the main number, all
                    // upper-cased; blanks are dropped.
                    Set<String> conocidos = new HashSet<>();
                    for (String n : e.getClavesNumericas()) {
                        String normal = normalizarNumero(n);
                        if (!normal.isEmpty()) conocidos.add(normal);
                    }
                    if (!normalizarNumero(e.getNumeroPrincipal()).isEmpty()) {
                        conocidos.add(normalizarNumero(e.getNumeroPrincipal()));
                    }
                    numerosAbonado.put(e.getIdAbonado(), conocidos);
                    // The first subscriber claims a number; a different subscriber claiming it
                    // later replaces the entry with -1, and further claims keep it at -1.
                    for (String numero : conocidos) {
                        Long anterior = abonadoUnicoPorNumero.putIfAbsent(numero, e.getIdAbonado());
                        if (anterior != null && anterior != e.getIdAbonado()) abonadoUnicoPorNumero.put(numero, -1L);
                    }
                }
            }
        }

        /**
         * Order matters: the period filter, then a descriptor (observations with neither cell nor
         * valid coordinates stop here), the cell tally (counted even without an identity),
         * identity resolution, then each enabled analysis.
         */
        private void incorporar(ObservacionEspacialUnificada raw) {
            if (raw == null) return;
            LocalDateTime momento = raw.getMomento();
            if (momento == null || !incluidoPeriodo(momento)) return;
            DescriptorCelda descriptor = construirDescriptor(raw, cfg.isRadioEnKilometros(),
                    cfg.getAperturaPorDefecto());
            if (descriptor == null) return;
            observacionesEspaciales++;
            registrarCelda(raw, descriptor, momento);
            Obs actual = resolver(raw, descriptor, momento);
            if (actual == null) return;
            observacionesConIdentidad++;
            if (calcularCoincidenciasHistoricas) {
                registrarCoincidenciasHistoricas(actual);
            }
            if (calcularCoincidencias) {
                // Expire first so stale entries cannot match, match against what remains, and
                // index the current observation last so it never matches itself.
                expirar(momento);
                registrarCoincidencias(actual);
                indexarActiva(actual);
            }
            if (calcularMovilidad) {
                registrarMovilidad(actual);
            }
        }

        /**
         * Both ends are inclusive; an all-period configuration skips the bounds.
         */
        private boolean incluidoPeriodo(LocalDateTime m) {
            if (cfg.isTodoPeriodo()) return true;
            return !m.isBefore(cfg.getDesde()) && !m.isAfter(cfg.getHasta());
        }

        /**
         * Builds the per-identity observation or returns null when no identity can be assigned, in
         * which case only the cell tally keeps the record.
         */
        private Obs resolver(ObservacionEspacialUnificada raw,
                DescriptorCelda descriptor, LocalDateTime momento) {
            String clave;
            String visible;
            // For call/SMS/GPRS records the A number must normalise to non-empty; a missing
            // subscriber id is taken from the number's unique owner, and an id of -1, an
            // unselected subscriber, or a number not among that subscriber's known numbers drops
            // the record.
            if (raw.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
                Long id = raw.getIdAbonado();
                String numeroObservado = normalizarNumero(raw.getNumeroA());
                if (numeroObservado.isEmpty()) return null;
                if (id == null) id = abonadoUnicoPorNumero.get(numeroObservado);
                EntidadAnalitica e = id == null || id <= 0 ? null : abonados.get(id);
                if (e == null || !numerosAbonado.getOrDefault(id, Collections.emptySet())
                        .contains(numeroObservado)) return null;
                clave = claveAbonado.get(id);
                visible = e.getEtiquetaVisible();
            } else {
                // Other sources use the normalised origin when it is not blank, otherwise the A
                // number; the displayed label prefers the raw A number, then the candidate, then
                // the key.
                String candidato = !limpiar(raw.getOrigenNormalizado()).isEmpty()
                        ? raw.getOrigenNormalizado() : raw.getNumeroA();
                clave = normalizarNumero(candidato);
                if (clave.isEmpty()) return null;
                visible = limpiar(raw.getNumeroA());
                if (visible.isEmpty()) visible = candidato;
                if (visible.isEmpty()) visible = clave;
            }
            if (clave == null || clave.isEmpty()) return null;
            Obs o = new Obs();
            o.claveEntidad = clave;
            o.entidadVisible = visible;
            o.momento = momento;
            o.descriptor = descriptor;
            o.referencia = raw.crearReferencia();
            return o;
        }

        /**
         * Cells with a name are keyed as "CELDA:" plus the normalised name, coordinate-only points
         * by descriptor key; label, locality and province come from the first observation of that
         * key.
         */
        private void registrarCelda(ObservacionEspacialUnificada raw, DescriptorCelda d,
                LocalDateTime m) {
            String clave = !d.celdaNorm.isEmpty() ? "CELDA:" + d.celdaNorm : d.clave;
            AcCelda ac = celdas.computeIfAbsent(clave, k -> new AcCelda(d.celdaVisible,
                limpiar(raw.getLocalidad()), limpiar(raw.getProvincia())));
            ac.registrar(m, raw.crearReferencia(), d.lat, d.lon, raw.getOrigenDatos());
        }

        /**
         * Pops from the head while the entry is strictly older than now minus the window, so an
         * entry exactly one window old stays; it stops at the first younger entry, which relies on
         * time-ordered insertion.
         */
        private void expirar(LocalDateTime actual) {
            LocalDateTime limite = actual.minusSeconds(ventanaSegundos);
            while (!ventanaActiva.isEmpty()) {
                Obs viejo = ventanaActiva.peekFirst();
                if (viejo.momento == null || !viejo.momento.isBefore(limite)) break;
                ventanaActiva.removeFirst();
                quitarSiEsUltimo(activosPorCelda, viejo.descriptor.celdaNorm, viejo);
                quitarSiEsUltimo(activosPorDescriptor, viejo.descriptor.clave, viejo);
            }
        }

        /**
         * Removes the identity only if the index still points to this very object; a newer
         * observation of the same identity at that key replaced it and must remain. Empty buckets
         * are dropped.
         */
        private void quitarSiEsUltimo(Map<String, Map<String, Obs>> indice, String clave, Obs viejo) {
            if (clave == null || clave.isEmpty()) return;
            Map<String, Obs> porEntidad = indice.get(clave);
            if (porEntidad == null) return;
            if (porEntidad.get(viejo.claveEntidad) == viejo) porEntidad.remove(viejo.claveEntidad);
            if (porEntidad.isEmpty()) indice.remove(clave);
        }

        /**
         * Observations without a cell name are indexed by descriptor only; the descriptor is also
         * registered in the grid so later observations can find it.
         */
        private void indexarActiva(Obs o) {
            ventanaActiva.addLast(o);
            if (!o.descriptor.celdaNorm.isEmpty()) {
                activosPorCelda.computeIfAbsent(o.descriptor.celdaNorm,
                        k -> new HashMap<>()).put(o.claveEntidad, o);
            }
            activosPorDescriptor.computeIfAbsent(o.descriptor.clave,
                    k -> new HashMap<>()).put(o.claveEntidad, o);
            registrarDescriptor(o.descriptor, descriptores, gridDescriptores, descriptoresGlobales);
        }

        /**
         * Same-cell part acts only the first time an identity appears in a cell; the total adds
         * the identities already there, so A, B, then C in one cell add 0, 1 and 2, giving 3
         * pairs.
         */
        private void registrarCoincidenciasHistoricas(Obs actual) {
            Set<String> paresProcesados = new HashSet<>();
            if (!actual.descriptor.celdaNorm.isEmpty()) {
                Set<String> identidades = historicosIdentidadesPorCelda.computeIfAbsent(
                        actual.descriptor.celdaNorm, k -> new LinkedHashSet<>());
                boolean nueva = identidades.add(actual.claveEntidad);
                if (nueva) {
                    historicasMismaCeldaTotales += Math.max(0L, identidades.size() - 1L);
                    Map<String, Obs> muestra = historicosPorCelda.computeIfAbsent(
                            actual.descriptor.celdaNorm, k -> new LinkedHashMap<>());
                    for (Obs otro : muestra.values()) {
                        if (otro == null || otro.claveEntidad.equals(actual.claveEntidad)) continue;
                        String par = clavePar(actual.claveEntidad, otro.claveEntidad);
                        // The set keyed per observation avoids recording the same pair twice for
                        // this observation.
                        if (paresProcesados.add("CELDA|" + par)) {
                            registrarDetalleCoincidenciaHistorica(actual, otro,
                                    TipoCoincidenciaEspacialUnificada.MISMA_CELDA,
                                    "Misma celda: " + actual.descriptor.celdaVisible);
                        }
                    }
                    // Once a sample holds 256 identities, later identities still count in the
                    // totals and are compared against the sample, but are not themselves sampled.
                    if (muestra.size() < MAX_OBS_DETALLE_HISTORICO_POR_CONTEXTO) {
                        muestra.put(actual.claveEntidad, actual);
                    } else {
                        procesamientoAcotadoPorMemoria = true;
                    }
                }
            }
            // Without a valid sector no coverage comparison is possible; the descriptor is
            // registered only so it is known.
            if (!actual.descriptor.sectorValido) {
                registrarDescriptor(actual.descriptor, descriptores, gridDescriptores,
                        descriptoresGlobales);
                return;
            }
            Set<String> identidadesActual = historicosIdentidadesPorDescriptor.computeIfAbsent(
                    actual.descriptor.clave, k -> new LinkedHashSet<>());
            // Coverage matching runs only on the first sighting of an identity at this exact
            // descriptor key.
            if (!identidadesActual.add(actual.claveEntidad)) return;
            registrarDescriptor(actual.descriptor, descriptores, gridDescriptores,
                    descriptoresGlobales);
            Set<String> candidatos = candidatosDescriptores(actual.descriptor,
                    descriptoresGlobales, historicosIdentidadesPorDescriptor,
                    gridDescriptores);
            for (String claveDesc : candidatos) {
                // Skip the descriptor itself, invalid sectors and descriptors of the same named
                // cell, which the same-cell branch already covers.
                if (claveDesc.equals(actual.descriptor.clave)) continue;
                DescriptorCelda d = descriptores.get(claveDesc);
                if (d == null || !d.sectorValido) continue;
                if (!actual.descriptor.celdaNorm.isEmpty()
                        && actual.descriptor.celdaNorm.equals(d.celdaNorm)) continue;
                Set<String> identidadesVistas = historicosIdentidadesPorDescriptor.get(claveDesc);
                if (identidadesVistas == null || identidadesVistas.isEmpty()) continue;
                // The cheap circle-distance test runs before the polygon intersection.
                if (!circulosPuedenIntersectar(actual.descriptor, d)) continue;
                if (!sectoresSuperpuestos(actual.descriptor, d)) continue;
                // Pairs added are the identities seen at the other descriptor, minus the current
                // identity if present: with {A, B, C} there and current A, 2 pairs are added.
                long nuevosPares = identidadesVistas.size()
                        - (identidadesVistas.contains(actual.claveEntidad) ? 1L : 0L);
                historicasSuperposicionTotales += Math.max(0L, nuevosPares);
                Map<String, Obs> muestra = historicosPorDescriptor.get(claveDesc);
                if (muestra != null) {
                    for (Obs otro : muestra.values()) {
                        if (otro == null || otro.claveEntidad.equals(actual.claveEntidad)) continue;
                        String par = clavePar(actual.claveEntidad, otro.claveEntidad);
                        // The context key includes both descriptor keys, so the same pair over
                        // different descriptor pairs is recorded separately here.
                        String claveContexto = "COB|" + par + "|"
                                + actual.descriptor.clave + "|" + claveDesc;
                        if (!paresProcesados.add(claveContexto)) continue;
                        registrarDetalleCoincidenciaHistorica(actual, otro,
                                TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS,
                                contextoSuperposicion(actual.descriptor, d));
                    }
                }
            }
            Map<String, Obs> muestraActual = historicosPorDescriptor.computeIfAbsent(
                    actual.descriptor.clave, k -> new LinkedHashMap<>());
            if (muestraActual.size() < MAX_OBS_DETALLE_HISTORICO_POR_CONTEXTO) {
                muestraActual.put(actual.claveEntidad, actual);
            } else {
                procesamientoAcotadoPorMemoria = true;
            }
        }

        /**
         * Orders the pair lexicographically so A|B and B|A share one accumulator; new pairs are
         * dropped once 8,000 are retained.
         */
        private void registrarDetalleCoincidenciaHistorica(Obs a, Obs b,
                TipoCoincidenciaEspacialUnificada tipo, String contexto) {
            String p1 = a.claveEntidad.compareTo(b.claveEntidad) <= 0 ? a.claveEntidad : b.claveEntidad;
            String p2 = a.claveEntidad.compareTo(b.claveEntidad) <= 0 ? b.claveEntidad : a.claveEntidad;
            String visible1 = p1.equals(a.claveEntidad) ? a.entidadVisible : b.entidadVisible;
            String visible2 = p1.equals(a.claveEntidad) ? b.entidadVisible : a.entidadVisible;
            String clave = tipo.name() + "|" + p1 + "|" + p2;
            AcCoincidenciaHistorica ac = coincidenciasHistoricas.get(clave);
            if (ac == null) {
                if (coincidenciasHistoricas.size() >= MAX_PARES_ESPACIALES_RETENIDOS) {
                    procesamientoAcotadoPorMemoria = true;
                    return;
                }
                ac = new AcCoincidenciaHistorica(p1, p2, visible1, visible2, tipo);
                coincidenciasHistoricas.put(clave, ac);
            }
            String identificadorContexto;
            // The context identifier is the cell for same-cell matches and the sorted pair of
            // descriptor keys for overlaps, so each distinct place counts once per identity pair.
            if (tipo == TipoCoincidenciaEspacialUnificada.MISMA_CELDA) {
                identificadorContexto = "CELDA:" + a.descriptor.celdaNorm;
            } else {
                String x = a.descriptor.clave;
                String y = b.descriptor.clave;
                identificadorContexto = "COB:" + (x.compareTo(y) <= 0
                        ? x + "|" + y : y + "|" + x);
            }
            ac.registrar(a, b, contexto, identificadorContexto);
        }

        /**
         * Window matching against active observations; pairs are deduplicated by identity alone,
         * so a pair matched in the same cell is not also counted as an overlap for this
         * observation, and only the first overlapping descriptor counts.
         */
        private void registrarCoincidencias(Obs actual) {
            Set<String> paresProcesados = new HashSet<>();
            if (!actual.descriptor.celdaNorm.isEmpty()) {
                Map<String, Obs> mismos = activosPorCelda.get(actual.descriptor.celdaNorm);
                if (mismos != null) {
                    for (Obs otro : mismos.values()) {
                        if (otro == null || otro.claveEntidad.equals(actual.claveEntidad)) continue;
                        String par = clavePar(actual.claveEntidad, otro.claveEntidad);
                        if (paresProcesados.add(par)) {
                            registrarCoincidencia(actual, otro,
                                    TipoCoincidenciaEspacialUnificada.MISMA_CELDA,
                                    "Misma celda: " + actual.descriptor.celdaVisible);
                        }
                    }
                }
            }
            // Observations without a valid sector can only match by cell name.
            if (!actual.descriptor.sectorValido) return;
            Set<String> candidatos = candidatosDescriptores(actual.descriptor,
                    descriptoresGlobales, activosPorDescriptor, gridDescriptores);
            for (String claveDesc : candidatos) {
                if (claveDesc.equals(actual.descriptor.clave)) continue;
                DescriptorCelda d = descriptores.get(claveDesc);
                if (d == null || !d.sectorValido) continue;
                if (!actual.descriptor.celdaNorm.isEmpty()
                        && actual.descriptor.celdaNorm.equals(d.celdaNorm)) continue;
                Map<String, Obs> activos = activosPorDescriptor.get(claveDesc);
                if (activos == null || activos.isEmpty()) continue;
                if (!circulosPuedenIntersectar(actual.descriptor, d)) continue;
                if (!sectoresSuperpuestos(actual.descriptor, d)) continue;
                for (Obs otro : activos.values()) {
                    if (otro == null || otro.claveEntidad.equals(actual.claveEntidad)) continue;
                    String par = clavePar(actual.claveEntidad, otro.claveEntidad);
                    if (!paresProcesados.add(par)) continue;
                    registrarCoincidencia(actual, otro,
                            TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS,
                            contextoSuperposicion(actual.descriptor, d));
                }
            }
        }

        /**
         * Pairs more than one window apart are rejected regardless of what the active index holds.
         */
        private void registrarCoincidencia(Obs a, Obs b, TipoCoincidenciaEspacialUnificada tipo,
                String contexto) {
            long dif = Math.abs(Duration.between(a.momento, b.momento).getSeconds());
            if (dif > ventanaSegundos) return;
            String p1 = a.claveEntidad.compareTo(b.claveEntidad) <= 0 ? a.claveEntidad : b.claveEntidad;
            String p2 = a.claveEntidad.compareTo(b.claveEntidad) <= 0 ? b.claveEntidad : a.claveEntidad;
            String visible1 = p1.equals(a.claveEntidad) ? a.entidadVisible : b.entidadVisible;
            String visible2 = p1.equals(a.claveEntidad) ? b.entidadVisible : a.entidadVisible;
            String clave = tipo.name() + "|" + p1 + "|" + p2;
            AcCoincidencia ac = coincidencias.get(clave);
            if (ac == null) {
                if (coincidencias.size() >= MAX_PARES_ESPACIALES_RETENIDOS) {
                    procesamientoAcotadoPorMemoria = true;
                    return;
                }
                ac = new AcCoincidencia(p1, p2, visible1, visible2, tipo);
                coincidencias.put(clave, ac);
            }
            // Totals and joint mobility advance only when registrar opens a new episode, not on
            // every repeated sighting inside one.
            if (ac.registrar(a, b, dif, contexto, ventanaSegundos)) {
                if (tipo == TipoCoincidenciaEspacialUnificada.MISMA_CELDA) mismaCeldaTotales++;
                else superposicionTotales++;
                registrarMovilidadConjunta(a, b, p1, p2, visible1, visible2, tipo, contexto);
            }
        }

        /**
         * Keyed by the pair alone, so same-cell and overlap episodes of the same two identities
         * merge into one joint-mobility record.
         */
        private void registrarMovilidadConjunta(Obs a, Obs b, String claveA, String claveB,
                String visibleA, String visibleB, TipoCoincidenciaEspacialUnificada tipo,
                String contexto) {
            String par = clavePar(claveA, claveB);
            AcMovilidadConjunta ac = movilidadConjunta.get(par);
            if (ac == null) {
                if (movilidadConjunta.size() >= MAX_PARES_ESPACIALES_RETENIDOS) {
                    procesamientoAcotadoPorMemoria = true;
                    return;
                }
                ac = new AcMovilidadConjunta(claveA, claveB, visibleA, visibleB, ventanaSegundos);
                movilidadConjunta.put(par, ac);
            }
            ac.registrar(a, b, tipo, contexto);
        }

        private void registrarMovilidad(Obs actual) {
            Obs anterior = ultimaPorEntidad.get(actual.claveEntidad);
            if (anterior == null) {
                // The first observation of an identity only seeds the map; once 200,000 identities
                // are tracked, new ones are ignored for mobility.
                if (ultimaPorEntidad.size() >= MAX_IDENTIDADES_MOVILIDAD_EN_MEMORIA) {
                    procesamientoAcotadoPorMemoria = true;
                    return;
                }
                ultimaPorEntidad.put(actual.claveEntidad, actual);
                return;
            }
            // Staying at the same logical place produces no transition; replacing the last
            // observation makes the next transition start from the latest sighting.
            if (mismaPosicionLogica(anterior.descriptor, actual.descriptor)) {
                ultimaPorEntidad.put(actual.claveEntidad, actual);
                return;
            }
            long intervalo = Duration.between(anterior.momento, actual.momento).getSeconds();
            // A negative interval, from out-of-order input, just resets the start point.
            if (intervalo < 0) {
                ultimaPorEntidad.put(actual.claveEntidad, actual);
                return;
            }
            Double distancia = distanciaKm(anterior.descriptor, actual.descriptor);
            TipoMovilidadAnalitica tipo = clasificar(anterior.descriptor, actual.descriptor,
                    distancia);
            // Speed in km/h from distance over hours: 100 km in 1,800 s gives 100 / 0.5 = 200
            // km/h; an unknown distance or a zero interval gives 0 and no alert.
            double velocidad = distancia != null && intervalo > 0
                    ? distancia / (intervalo / 3600.0) : 0.0;
            boolean alerta = distancia != null && intervalo > 0
                    && velocidad > UMBRAL_ALERTA_VELOCIDAD_KMH;
            boolean hueco = intervalo >= HUECO_EXTENSO_SEGUNDOS;
            if (alerta) alertasCompatibilidad++;
            // Transitions are keyed by identity, origin place and destination place; beyond 20,000
            // keys new transitions are not stored, but trip tracking continues.
            String clave = actual.claveEntidad + "|" + anterior.descriptor.claveLugar
                    + ">" + actual.descriptor.claveLugar;
            AcTransicion ac = transiciones.get(clave);
            if (ac == null && transiciones.size() < MAX_TRANSICIONES_RETENIDAS) {
                ac = new AcTransicion(actual.claveEntidad, actual.entidadVisible,
                    anterior.descriptor.claveLugar, anterior.descriptor.visibleLugar,
                    actual.descriptor.claveLugar, actual.descriptor.visibleLugar, tipo, distancia);
                transiciones.put(clave, ac);
            } else if (ac == null) {
                procesamientoAcotadoPorMemoria = true;
            }
            if (ac != null) ac.registrar(anterior, actual, velocidad, alerta, hueco);
            EstadoViaje ev = viajePorEntidad.get(actual.claveEntidad);
            if (ev == null && viajePorEntidad.size() < MAX_ESTADOS_VIAJE_RETENIDOS) {
                ev = new EstadoViaje(actual.claveEntidad, actual.entidadVisible);
                viajePorEntidad.put(actual.claveEntidad, ev);
            } else if (ev == null) {
                procesamientoAcotadoPorMemoria = true;
            }
            if (ev != null) {
                Tramo tramo = new Tramo(anterior, actual, distancia, tipo, intervalo,
                    velocidad, alerta, hueco);
                ev.incorporar(tramo);
            }
            // Always updated last, so every step of the branch above measures from the previous
            // place.
            ultimaPorEntidad.put(actual.claveEntidad, actual);
        }

        /**
         * Open trips are closed first so a relevant trip still in progress is emitted before
         * counting.
         */
        private ResultadoEspacialMovilidadUnificado construir() {
            if (calcularMovilidad) {
                for (EstadoViaje ev : viajePorEntidad.values()) ev.cerrar();
            }
            ResultadoEspacialMovilidadUnificado r = new ResultadoEspacialMovilidadUnificado();
            r.setObservacionesEspacialesProcesadas(observacionesEspaciales);
            r.setObservacionesConIdentidad(observacionesConIdentidad);
            r.setCoincidenciasMismaCeldaTotales(mismaCeldaTotales);
            r.setCoincidenciasSuperposicionTotales(superposicionTotales);
            r.setCoincidenciasEspacialesHistoricasMismaCeldaTotales(historicasMismaCeldaTotales);
            r.setCoincidenciasEspacialesHistoricasSuperposicionTotales(historicasSuperposicionTotales);
            r.setAlertasCompatibilidad(alertasCompatibilidad);
            r.setProcesamientoAcotadoPorMemoria(procesamientoAcotadoPorMemoria);

            List<ResultadoCoincidenciaEspacialUnificada> lc = new ArrayList<>();
            int correlativo = 1;
            // Identifiers follow insertion order (first detection), assigned before sorting by
            // occurrences, so they do not reflect rank.
            for (AcCoincidencia ac : coincidencias.values()) {
                ResultadoCoincidenciaEspacialUnificada x = ac.construir();
                x.setIdCoincidencia(String.format(Locale.ROOT, "ESP-%04d", correlativo++));
                ContextoConsultaReferenciasResultadoAnalitico.asociar(x,
                        ConsultaReferenciasContextualesAnaliticas.coincidenciaEspacialExacta(
                                x.getIdCoincidencia() + " · " + x.getEntidadesVisible(),
                                "Resultado analítico: "
                                        + x.getOcurrencias()
                                        + " episodio(s) espacio-temporales de "
                                        + x.getTipo().getTextoVisible() + ". "
                                        + "Las referencias fuente resueltas son las observaciones "
                                        + "que originaron los episodios contabilizados.",
                                x.getClaveA(), x.getClaveB(), x.getTipo(), false,
                                x.getPrimera(), x.getUltima()));
                lc.add(x);
            }
            // Most occurrences first; ties go to the earliest first date, with missing dates last.
            lc.sort(Comparator.comparingLong(
                ResultadoCoincidenciaEspacialUnificada::getOcurrencias).reversed()
                .thenComparing(ResultadoCoincidenciaEspacialUnificada::getPrimera,
                    Comparator.nullsLast(Comparator.naturalOrder())));
            List<ResultadoCoincidenciaEspacialUnificada> lh = new ArrayList<>();
            int correlativoHistorico = 1;
            for (AcCoincidenciaHistorica ac : coincidenciasHistoricas.values()) {
                ResultadoCoincidenciaEspacialUnificada x = ac.construir();
                x.setIdCoincidencia(String.format(
                        Locale.ROOT, "ESP-H-%04d", correlativoHistorico++));
                ContextoConsultaReferenciasResultadoAnalitico.asociar(x,
                        ConsultaReferenciasContextualesAnaliticas.coincidenciaEspacialExacta(
                                x.getIdCoincidencia() + " · " + x.getEntidadesVisible(),
                                "Resultado analítico: " + x.getOcurrencias()
                                        + " contexto(s) espaciales históricos de "
                                        + x.getTipo().getTextoVisible() + ". "
                                        + "Las referencias fuente resueltas son las observaciones "
                                        + "que constituyeron esos contextos; no todos los registros "
                                        + "de las entidades durante el período.",
                                x.getClaveA(), x.getClaveB(), x.getTipo(), true,
                                x.getPrimera(), x.getUltima()));
                lh.add(x);
            }
            lh.sort(Comparator.comparingLong(
                    ResultadoCoincidenciaEspacialUnificada::getOcurrencias).reversed()
                    .thenComparing(ResultadoCoincidenciaEspacialUnificada::getPrimera,
                            Comparator.nullsLast(Comparator.naturalOrder())));

            // Localities and provinces sum the observation counts of each cell under its stored
            // labels; only cells with coordinates contribute heat points.
            List<ResultadoCeldaUnificada> lcel = new ArrayList<>();
            List<PuntoCalorEspacialUnificado> puntosCalor = new ArrayList<>();
            Map<String, Long> porLocalidad = new LinkedHashMap<>();
            Map<String, Long> porProvincia = new LinkedHashMap<>();
            for (AcCelda ac : celdas.values()) {
                ResultadoCeldaUnificada celda = ac.construir(observacionesEspaciales);
                lcel.add(celda);
                sumarLugar(porLocalidad, celda.getLocalidad(), celda.getObservaciones());
                sumarLugar(porProvincia, celda.getProvincia(), celda.getObservaciones());
                PuntoCalorEspacialUnificado punto = ac.construirPuntoCalor();
                if (punto != null) puntosCalor.add(punto);
            }
            lcel.sort(Comparator.comparingLong(
                ResultadoCeldaUnificada::getObservaciones).reversed());

            List<ResultadoTransicionMovilidadUnificada> lt = new ArrayList<>();
            for (AcTransicion ac : transiciones.values()) {
                ResultadoTransicionMovilidadUnificada x = ac.construir();
                ContextoConsultaReferenciasResultadoAnalitico.asociar(x,
                        ConsultaReferenciasContextualesAnaliticas.transicionMovilidadExacta(
                                "Transición · " + x.getEntidad() + " · "
                                        + x.getDesde() + " → " + x.getHacia(),
                                "Resultado analítico: "
                                        + x.getOcurrencias()
                                        + " ocurrencia(s) de la transición seleccionada. Las "
                                        + "referencias fuente son las observaciones de origen y "
                                        + "destino que generaron esas ocurrencias. Una "
                                        + "representación espacial repetida no elimina una "
                                        + "ocurrencia temporal distinta; un mismo registro fuente "
                                        + "compartido por transiciones consecutivas se presenta una "
                                        + "sola vez.",
                                ac.claveEntidad, ac.claveDesde, ac.claveHacia,
                                x.getPrimera(), x.getUltima()));
                lt.add(x);
            }
            // Transitions with most speed alerts first, then relevant before local before
            // microchanges, then most occurrences.
            lt.sort(Comparator.comparingLong(
                    ResultadoTransicionMovilidadUnificada::getAlertasCompatibilidad).reversed()
                    .thenComparingInt(t -> prioridad(t.getTipo()))
                    .thenComparing(Comparator
                        .comparingLong(ResultadoTransicionMovilidadUnificada::getOcurrencias)
                            .reversed()));

            // Counts all retained transitions before the list is capped; any type other than
            // relevant or local falls into microchanges.
            long microcambios = 0;
            long desplazamientosLocales = 0;
            long desplazamientosRelevantes = 0;
            for (ResultadoTransicionMovilidadUnificada t : lt) {
                if (t.getTipo() == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE) {
                    desplazamientosRelevantes += t.getOcurrencias();
                } else if (t.getTipo() == TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL) {
                    desplazamientosLocales += t.getOcurrencias();
                } else {
                    microcambios += t.getOcurrencias();
                }
            }

            // Trips are numbered after sorting by start, so identifiers follow chronology; the
            // reference query attached when the trip was built is re-associated carrying that
            // identifier.
            viajes.sort(Comparator.comparing(ResultadoViajeUnificado::getInicio,
                    Comparator.nullsLast(Comparator.naturalOrder())));
            for (int i = 0; i < viajes.size(); i++) {
                ResultadoViajeUnificado viaje = viajes.get(i);
                viaje.setIdViaje(String.format(Locale.ROOT, "VIAJE-U-%04d", i + 1));
                ConsultaReferenciasContextualesAnaliticas consultaViaje =
                        ContextoConsultaReferenciasResultadoAnalitico.obtener(viaje);
                if (consultaViaje != null) {
                    ContextoConsultaReferenciasResultadoAnalitico.asociar(
                            viaje, consultaViaje.conIdConjunto(viaje.getIdViaje()));
                }
            }

            List<ResultadoMovilidadConjuntaUnificada> lm = new ArrayList<>();
            int correlativoConjunto = 1;
            // A pair must show at least two episodes even if the configured recurrence is lower.
            int recurrencia = Math.max(2, cfg.getRecurrenciaMinima());
            for (AcMovilidadConjunta ac : movilidadConjunta.values()) {
                if (!ac.esRelevante(recurrencia)) continue;
                ResultadoMovilidadConjuntaUnificada x = ac.construir();
                x.setId(String.format(Locale.ROOT, "MOV-CONJ-%04d", correlativoConjunto++));
                ContextoConsultaReferenciasResultadoAnalitico.asociar(x,
                        ConsultaReferenciasContextualesAnaliticas.movilidadConjuntaExacta(
                                "Agrupamiento · " + x.getEntidadesVisible(),
                                "Resultado analítico: "
                                        + x.getEpisodiosCoincidentes()
                                        + " episodio(s) de movilidad correlacionada, "
                                        + x.getLugaresDistintos() + " lugar(es) y "
                                        + x.getTransicionesCompartidas()
                                        + " transición(es) compartida(s). "
                                        + "Las referencias fuente resueltas son únicamente "
                                        + "las observaciones que generaron los episodios "
                                        + "admitidos por el agrupamiento. Se listan registros "
                                        + "fuente únicos: un mismo registro puede intervenir "
                                        + "en más de un episodio y no se duplica en el visor.",
                                ac.claveA, ac.claveB, x.getPrimera(), x.getUltima())
                                .conIdConjunto(x.getId()));
                lm.add(x);
            }
            // Pairs with most shared transitions first, then most episodes, then earliest first
            // date.
            lm.sort(Comparator.comparingLong(
                    ResultadoMovilidadConjuntaUnificada::getTransicionesCompartidas).reversed()
                    .thenComparing(Comparator.comparingLong(
                            ResultadoMovilidadConjuntaUnificada::getEpisodiosCoincidentes)
                            .reversed())
                    .thenComparing(ResultadoMovilidadConjuntaUnificada::getPrimera,
                            Comparator.nullsLast(Comparator.naturalOrder())));

            MetricasEspacialesVisualesUnificadas metricasVisuales =
                    new MetricasEspacialesVisualesUnificadas();
            metricasVisuales.setCantidadCeldasUbicaciones(lcel.size());
            metricasVisuales.setCantidadViajesRelevantes(viajes.size());
            metricasVisuales.setMicrocambiosMovilidad(microcambios);
            metricasVisuales.setDesplazamientosLocalesMovilidad(desplazamientosLocales);
            metricasVisuales.setDesplazamientosRelevantesMovilidad(desplazamientosRelevantes);
            metricasVisuales.setObservacionesPorLocalidad(porLocalidad);
            metricasVisuales.setObservacionesPorProvincia(porProvincia);
            metricasVisuales.setPuntosMapaCalor(puntosCalor);
            CacheMetricasEspacialesAnalisis.registrar(r, metricasVisuales);

            // Truncated when any cap was hit during accumulation or any list exceeds
            // MAX_RESULTADOS; each list is then cut to its first entries in sorted order.
            boolean truncado = procesamientoAcotadoPorMemoria
                || lc.size() > MAX_RESULTADOS || lh.size() > MAX_RESULTADOS
                || lcel.size() > MAX_RESULTADOS
                || lt.size() > MAX_RESULTADOS || viajes.size() > MAX_RESULTADOS
                || lm.size() > MAX_RESULTADOS;
            r.setResultadosVisualesTruncados(truncado);
            r.setCoincidencias(limitar(lc));
            r.setCoincidenciasEspacialesHistoricas(limitar(lh));
            r.setCeldas(limitar(lcel));
            r.setTransiciones(limitar(lt));
            r.setViajes(limitar(viajes));
            r.setMovilidadConjunta(limitar(lm));
            return r;
        }

        /**
         * Blank place names and non-positive counts are ignored.
         */
        private void sumarLugar(Map<String, Long> destino, String lugar, long cantidad) {
            String clave = limpiar(lugar);
            if (clave.isEmpty() || cantidad <= 0) return;
            destino.put(clave, destino.getOrDefault(clave, 0L) + cantidad);
        }

        private <T> List<T> limitar(List<T> l) {
            return l.size() <= MAX_RESULTADOS ? l : new ArrayList<>(l.subList(0, MAX_RESULTADOS));
        }

        /**
         * Sort rank for transition types: relevant 0, local 1, any other 2.
         */
        private int prioridad(TipoMovilidadAnalitica t) {
            if (t == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE) return 0;
            if (t == TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL) return 1;
            return 2;
        }

        /**
         * Open sequence of consecutive legs for one identity; legs accumulate until a pause or the
         * duration limit closes the sequence, which becomes a trip only if it was relevant.
         */
        private final class EstadoViaje {
            private final String claveEntidad;
            private final String entidad;
            private final ArrayList<Tramo> tramos = new ArrayList<>();
            private boolean relevante;
            private double acumulada;
            private EstadoViaje(String claveEntidad, String entidad) {
                this.claveEntidad = claveEntidad;
                this.entidad = entidad;
            }
            private void incorporar(Tramo tramo) {
                // A single leg longer than 24 h closes the current sequence and is itself
                // discarded, so no trip spans such a gap.
                if (tramo.intervalo > PAUSA_VIAJE_SEGUNDOS) { cerrar(); return; }
                if (!tramos.isEmpty()) {
                    Tramo primero = tramos.get(0);
                    Tramo ultimo = tramos.get(tramos.size() - 1);
                    long pausa = Duration.between(ultimo.hacia.momento, tramo.desde.momento)
                            .getSeconds();
                    long duracion = Duration.between(primero.desde.momento,
                            tramo.hacia.momento).getSeconds();
                    // Closes before adding when the wait since the last leg exceeds 24 h or the
                    // span would exceed 96 h; a sequence starting Monday 08:00 receiving a leg
                    // ending Friday 09:00 (97 h) closes, and the new leg starts a fresh sequence.
                    if (pausa > PAUSA_VIAJE_SEGUNDOS || duracion > DURACION_MAX_VIAJE_SEGUNDOS) cerrar();
                }
                tramos.add(tramo);
                if (tramo.distancia != null) acumulada += tramo.distancia;
                // Relevance is sticky until cerrar: one relevant leg or 80 km accumulated is
                // enough.
                if (tramo.tipo == TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE
                        || acumulada >= UMBRAL_VIAJE_ACUMULADO_KM) relevante = true;
                // While not relevant, the sequence is trimmed so only recent lead-in is kept in
                // front of a possible trip.
                if (!relevante) recortarPrevio(tramo.hacia.momento);
            }
            /**
             * Drops head legs that started more than 12 h before the current end, keeping at least
             * one and subtracting their distance; legs starting 00:00, 06:00 and 13:00 with end
             * 14:00 lose only the first.
             */
            private void recortarPrevio(LocalDateTime actual) {
                while (tramos.size() > 1) {
                    Tramo primero = tramos.get(0);
                    if (Duration.between(primero.desde.momento, actual).getSeconds()
                            <= PREVIO_MAX_VIAJE_SEGUNDOS) break;
                    Tramo eliminado = tramos.remove(0);
                    if (eliminado.distancia != null) acumulada -= eliminado.distancia;
                }
            }
            /**
             * Emits a trip only for a non-empty relevant sequence and while fewer than 10,000 are
             * kept; the state is reset in every case.
             */
            private void cerrar() {
                if (!tramos.isEmpty() && relevante) {
                    if (viajes.size() < MAX_VIAJES_RETENIDOS) {
                        viajes.add(construirViaje(claveEntidad, entidad, tramos));
                    } else {
                        procesamientoAcotadoPorMemoria = true;
                    }
                }
                tramos.clear();
                relevante = false;
                acumulada = 0.0;
            }
        }
    }

    /**
     * Builds a trip from its legs: straight-line distance from first origin to last destination,
     * summed known leg distances, distinct place keys including the origin, and gap and alert
     * counts from the legs.
     */
    private ResultadoViajeUnificado construirViaje(String claveEntidad, String entidad,
            List<Tramo> tramos) {
        ResultadoViajeUnificado v = new ResultadoViajeUnificado();
        Tramo primero = tramos.get(0);
        Tramo ultimo = tramos.get(tramos.size() - 1);
        v.setEntidad(entidad);
        v.setOrigen(primero.desde.descriptor.visibleLugar);
        v.setDestino(ultimo.hacia.descriptor.visibleLugar);
        v.setInicio(primero.desde.momento);
        v.setFin(ultimo.hacia.momento);
        v.setDistanciaDirectaKm(distanciaKm(primero.desde.descriptor, ultimo.hacia.descriptor));
        double acumulada = 0.0;
        int huecos = 0;
        int alertas = 0;
        long maxHueco = 0L;
        LinkedHashSet<String> lugares = new LinkedHashSet<>();
        lugares.add(primero.desde.descriptor.claveLugar);
        v.agregarHito(primero.desde.descriptor.visibleLugar);
        for (Tramo t : tramos) {
            if (t.distancia != null) acumulada += t.distancia;
            lugares.add(t.hacia.descriptor.claveLugar);
            v.agregarHito(t.hacia.descriptor.visibleLugar);
            if (t.hueco) {
                huecos++;
                maxHueco = Math.max(maxHueco, t.intervalo);
            }
            if (t.alerta) alertas++;
        }
        agregarMuestraCartograficaViaje(v, tramos);
        v.setDistanciaAcumuladaKm(acumulada);
        v.setTramos(tramos.size());
        v.setCeldas(lugares.size());
        v.setIntervalosSinObservacion(huecos);
        v.setMayorIntervaloSinObservacionSegundos(maxHueco);
        v.setAlertasCompatibilidad(alertas);

        MetadatosExtremosViajeAnalitico metadatos = new MetadatosExtremosViajeAnalitico();
        metadatos.setCeldaOrigen(primero.desde.descriptor.celdaVisible);
        metadatos.setLocalidadOrigen(primero.desde.descriptor.localidad);
        metadatos.setProvinciaOrigen(primero.desde.descriptor.provincia);
        metadatos.setLatitudOrigen(primero.desde.descriptor.lat);
        metadatos.setLongitudOrigen(primero.desde.descriptor.lon);
        metadatos.setRadioOrigenKm(primero.desde.descriptor.radioKm);
        metadatos.setAzimutOrigen(primero.desde.descriptor.azimut);
        metadatos.setAperturaOrigen(primero.desde.descriptor.apertura);
        metadatos.setCeldaDestino(ultimo.hacia.descriptor.celdaVisible);
        metadatos.setLocalidadDestino(ultimo.hacia.descriptor.localidad);
        metadatos.setProvinciaDestino(ultimo.hacia.descriptor.provincia);
        metadatos.setLatitudDestino(ultimo.hacia.descriptor.lat);
        metadatos.setLongitudDestino(ultimo.hacia.descriptor.lon);
        metadatos.setRadioDestinoKm(ultimo.hacia.descriptor.radioKm);
        metadatos.setAzimutDestino(ultimo.hacia.descriptor.azimut);
        metadatos.setAperturaDestino(ultimo.hacia.descriptor.apertura);
        CacheMetadatosViajesAnalisis.registrar(v, metadatos);
        // Route points number the origin 0 and each leg destination after it, giving legs plus one
        // points.
        ArrayList<PuntoRecorridoViajeAnalitico> puntosRecorrido = new ArrayList<PuntoRecorridoViajeAnalitico>();
        puntosRecorrido.add(crearPuntoRecorridoUnificado(0, primero.desde));
        int indicePunto = 1;
        for (Tramo tramo : tramos) {
            puntosRecorrido.add(crearPuntoRecorridoUnificado(indicePunto++, tramo.hacia));
        }
        CacheRecorridosViajesAnalisis.registrar(v, puntosRecorrido);
        ContextoConsultaReferenciasResultadoAnalitico.asociar(v,
                ConsultaReferenciasContextualesAnaliticas.viajeMovilidadExacto(
                        "Viaje · " + v.getEntidad(),
                        "Resultado analítico: " + v.getTramos()
                                + " tramo(s). Las referencias fuente resueltas son las "
                                + "observaciones de origen y destino de los tramos efectivamente "
                                + "integrantes del viaje; cuando dos tramos comparten un mismo "
                                + "registro extremo, ese registro se presenta una sola vez.",
                        claveEntidad, v.getInicio(), v.getFin()));
        return v;
    }

    /**
     * Tolerates a null observation or descriptor by filling empty labels and null coordinates.
     */
    private PuntoRecorridoViajeAnalitico crearPuntoRecorridoUnificado(
            int indice, Obs o) {
        DescriptorCelda d = o == null ? null : o.descriptor;
        return new PuntoRecorridoViajeAnalitico(
                indice,
                o == null ? null : o.momento,
                d == null ? "" : d.celdaVisible,
                d == null ? "" : d.localidad,
                d == null ? "" : d.provincia,
                d == null ? null : d.lat,
                d == null ? null : d.lon,
                d == null ? null : d.radioKm,
                d == null ? null : d.azimut,
                d == null ? null : Double.valueOf(d.apertura));
    }

    // Agrega como evidencia hasta MAX_EVIDENCIAS_VIAJE puntos repartidos a lo largo del recorrido.
    private void agregarMuestraCartograficaViaje(ResultadoViajeUnificado viaje, List<Tramo> tramos) {
        if (viaje == null || tramos == null || tramos.isEmpty()) return;
        int totalPuntos = tramos.size() + 1;
        // Trips with at most 256 points add every point as evidence; larger ones are sampled
        // below.
        if (totalPuntos <= MAX_EVIDENCIAS_VIAJE) {
            viaje.agregarEvidencia(tramos.get(0).desde.referencia, MAX_EVIDENCIAS_VIAJE);
            for (Tramo tramo : tramos) {
                viaje.agregarEvidencia(tramo.hacia.referencia, MAX_EVIDENCIAS_VIAJE);
            }
            return;
        }

        int ultimoIndice = -1;
        for (int i = 0; i < MAX_EVIDENCIAS_VIAJE; i++) {
            // Evenly spaced indexes including both ends: with 401 points, i = 1 gives
            // round(400/255) = 2 and i = 255 gives 400; repeated indexes from rounding are
            // skipped.
            int indicePunto = (int) Math.round(
                i * (totalPuntos - 1.0) / (MAX_EVIDENCIAS_VIAJE - 1.0));
            if (indicePunto == ultimoIndice) continue;
            ultimoIndice = indicePunto;
            ReferenciaRegistroAnalitico referencia = indicePunto == 0
                ? tramos.get(0).desde.referencia
                : tramos.get(indicePunto - 1).hacia.referencia;
            viaje.agregarEvidencia(referencia, MAX_EVIDENCIAS_VIAJE);
        }
    }

    /**
     * Parses the observation's cell and geometry into a descriptor, or null when it has neither a
     * cell name nor both coordinates.
     */
    private DescriptorCelda construirDescriptor(ObservacionEspacialUnificada o,
            boolean radioEnKm, int aperturaPorDefecto) {
        String celda = limpiar(o.getCelda());
        // Coordinates outside ±90 and ±180, blank or unparsable give null; a comma decimal such as
        // "40,5" is accepted.
        Double lat = parse(o.getLatitud(), -90, 90);
        Double lon = parse(o.getLongitud(), -180, 180);
        if (celda.isEmpty() && (lat == null || lon == null)) return null;
        double radio = parsePositivo(o.getRadioCobertura());
        // Radius in metres becomes kilometres when the configuration says so: "1500" gives 1.5; a
        // missing radius stays NaN and becomes null below.
        if (Double.isFinite(radio) && !radioEnKm) radio /= 1000.0;
        Double az = parse(o.getAzimut(), 0, 360);
        double apertura = parsePositivo(o.getAperturaHorizontal());
        // Apertures below 10 or above 360 degrees, or unparsable, fall back to the configured
        // default.
        if (!Double.isFinite(apertura) || apertura < 10 || apertura > 360) apertura = aperturaPorDefecto;

        DescriptorCelda d = new DescriptorCelda();
        // Cell-less points are labelled with coordinates at five decimals, e.g. "40.41680,
        // -3.70380".
        d.celdaVisible = celda.isEmpty() && lat != null
                ? String.format(Locale.ROOT, "%.5f, %.5f", lat, lon) : celda;
        d.celdaNorm = normalizarTexto(celda);
        d.localidad = limpiar(o.getLocalidad());
        d.provincia = limpiar(o.getProvincia());
        d.lat = lat;
        d.lon = lon;
        d.radioKm = Double.isFinite(radio) && radio > 0 ? Double.valueOf(radio) : null;
        d.azimut = az;
        d.apertura = apertura;
        // A sector needs coordinates, a positive radius and an azimuth; only such descriptors take
        // part in overlap matching.
        d.sectorValido = lat != null && lon != null && d.radioKm != null && az != null;
        // Named cells group by name; cell-less points by coordinates at five decimals, which the
        // earlier null check guarantees exist.
        d.claveLugar = !d.celdaNorm.isEmpty() ? d.celdaNorm
                : String.format(Locale.ROOT, "%.5f,%.5f", lat, lon);
        d.visibleLugar = visibleLugar(d);
        // The key combines place, coordinates, radius and azimuth at six decimals (missing ones as
        // "?") and aperture at one decimal, so the same cell with different geometry gets distinct
        // descriptors.
        d.clave = d.claveLugar + "|" + valor(d.lat) + "|" + valor(d.lon) + "|"
                + valor(d.radioKm) + "|" + valor(d.azimut) + "|"
                + String.format(Locale.ROOT, "%.1f", d.apertura);
        return d;
    }

    /**
     * Registers a descriptor once by key; invalid sectors are stored but not gridded, and
     * footprints over 400 tiles go to the global set.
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
            gridDescriptores.computeIfAbsent(tile,
                    k -> new LinkedHashSet<>()).add(d.clave);
        }
    }

    /**
     * Returns the global descriptors plus those sharing a grid tile with d; when d itself is too
     * large to grid, every key of the given index map is added instead.
     */
    private Set<String> candidatosDescriptores(DescriptorCelda d,
            Set<String> descriptoresGlobales,
            Map<String, ?> activosPorDescriptor,
            Map<String, Set<String>> gridDescriptores) {
        LinkedHashSet<String> salida = new LinkedHashSet<>(descriptoresGlobales);
        if (!d.sectorValido) return salida;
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
     * Lists the tiles covered by the bounding box of the coverage radius; a 5 km radius at
     * latitude 40.05, longitude -3.70 spans rows 400 and columns -38 to -37, giving "400:-38" and
     * "400:-37".
     */
    private List<String> tilesDescriptor(DescriptorCelda d) {
        if (!d.sectorValido) return Collections.emptyList();
        double latSpan = d.radioKm / 111.0;
        // The cosine is floored at 0.10 so longitude span stays finite near the poles: at 89° it
        // uses 0.10, giving radius / 11.1 degrees.
        double cos = Math.max(0.10, Math.abs(Math.cos(Math.toRadians(d.lat))));
        double lonSpan = d.radioKm / (111.0 * cos);
        int minY = (int) Math.floor((d.lat - latSpan) / GRID_GRADOS);
        int maxY = (int) Math.floor((d.lat + latSpan) / GRID_GRADOS);
        int minX = (int) Math.floor((d.lon - lonSpan) / GRID_GRADOS);
        int maxX = (int) Math.floor((d.lon + lonSpan) / GRID_GRADOS);
        long cantidad = (long) (maxY - minY + 1) * (maxX - minX + 1);
        // Oversized boxes return 401 placeholder entries without building real keys, so callers
        // only see a size above the limit.
        if (cantidad > MAX_TILES_DESCRIPTOR + 1L) {
            ArrayList<String> exceso = new ArrayList<>(MAX_TILES_DESCRIPTOR + 1);
            for (int i = 0; i <= MAX_TILES_DESCRIPTOR; i++) exceso.add("#");
            return exceso;
        }
        ArrayList<String> r = new ArrayList<>((int) cantidad);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) r.add(y + ":" + x);
        }
        return r;
    }

    /**
     * Prefilter: two coverage circles can meet only if their centres are no further apart than the
     * sum of radii.
     */
    private boolean circulosPuedenIntersectar(DescriptorCelda a, DescriptorCelda b) {
        if (a.radioKm == null || b.radioKm == null) return false;
        Double d = distanciaKm(a, b);
        return d != null && d <= a.radioKm + b.radioKm;
    }

    /**
     * Both sectors are projected around the midpoint of their centres and intersected as polygons;
     * any common area counts as overlap.
     */
    private boolean sectoresSuperpuestos(DescriptorCelda a, DescriptorCelda b) {
        if (!a.sectorValido || !b.sectorValido) return false;
        double latRef = (a.lat + b.lat) / 2.0;
        double lonRef = (a.lon + b.lon) / 2.0;
        Area aa = new Area(construirSector(a, latRef, lonRef));
        Area bb = new Area(construirSector(b, latRef, lonRef));
        aa.intersect(bb);
        return !aa.isEmpty();
    }

    /**
     * Draws a fan from the centre along the arc from azimuth minus half the aperture to azimuth
     * plus half, then closes back to the centre.
     */
    private Path2D.Double construirSector(DescriptorCelda d, double latRef, double lonRef) {
        Path2D.Double p = new Path2D.Double();
        Punto c = proyectar(d.lat, d.lon, latRef, lonRef);
        p.moveTo(c.x, c.y);
        double inicio = d.azimut - d.apertura / 2.0;
        // About one vertex every 3 degrees with at least 8 steps: an aperture of 120 gives 40
        // steps, an aperture of 10 gives 8.
        int pasos = Math.max(8, (int) Math.ceil(d.apertura / 3.0));
        for (int i = 0; i <= pasos; i++) {
            double rumbo = inicio + d.apertura * i / pasos;
            Coord q = destino(d.lat, d.lon, rumbo, d.radioKm * 1000.0);
            Punto pp = proyectar(q.lat, q.lon, latRef, lonRef);
            p.lineTo(pp.x, pp.y);
        }
        p.closePath();
        return p;
    }

    /**
     * Spherical destination point for a bearing and distance; longitude is wrapped into -180..180,
     * so 190 becomes (730 % 360) - 180 = -170.
     */
    private Coord destino(double lat, double lon, double rumboDeg, double metros) {
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lon);
        double rumbo = Math.toRadians(normalizar360(rumboDeg));
        double dr = metros / RADIO_TIERRA_METROS;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(dr)
                + Math.cos(lat1) * Math.sin(dr) * Math.cos(rumbo));
        double lon2 = lon1 + Math.atan2(Math.sin(rumbo) * Math.sin(dr) * Math.cos(lat1),
                Math.cos(dr) - Math.sin(lat1) * Math.sin(lat2));
        return new Coord(Math.toDegrees(lat2), (Math.toDegrees(lon2) + 540.0) % 360.0 - 180.0);
    }

    /**
     * Local equirectangular projection in metres around the reference point, accurate enough for
     * comparing nearby sectors.
     */
    private Punto proyectar(double lat, double lon, double latRef, double lonRef) {
        return new Punto(Math.toRadians(lon - lonRef) * RADIO_TIERRA_METROS
                * Math.cos(Math.toRadians(latRef)),
                Math.toRadians(lat - latRef) * RADIO_TIERRA_METROS);
    }

    /**
     * Same-cell episodes share the cell key; otherwise the two place keys are sorted and joined
     * with "<->", so the order of the pair does not matter.
     */
    private String claveLugarCompartido(Obs a, Obs b, TipoCoincidenciaEspacialUnificada tipo) {
        if (tipo == TipoCoincidenciaEspacialUnificada.MISMA_CELDA
                && !a.descriptor.celdaNorm.isEmpty()
                && a.descriptor.celdaNorm.equals(b.descriptor.celdaNorm)) {
            return "CELDA:" + a.descriptor.celdaNorm;
        }
        String x = a.descriptor.claveLugar;
        String y = b.descriptor.claveLugar;
        return x.compareTo(y) <= 0 ? x + "<->" + y : y + "<->" + x;
    }

    /**
     * Overlap episodes show the context text when given, otherwise both places joined by an arrow.
     */
    private String visibleLugarCompartido(Obs a, Obs b, TipoCoincidenciaEspacialUnificada tipo,
            String contexto) {
        if (tipo == TipoCoincidenciaEspacialUnificada.MISMA_CELDA) return a.descriptor.visibleLugar;
        String c = limpiar(contexto);
        return c.isEmpty()
                ? a.descriptor.visibleLugar + " ↔ " + b.descriptor.visibleLugar : c;
    }

    /**
     * Averages two optional values, falling back to whichever is present.
     */
    private Double promedio(Double a, Double b) {
        if (a == null && b == null) return null;
        if (a == null) return b;
        if (b == null) return a;
        return (a + b) / 2.0;
    }

    /**
     * Haversine distance in kilometres; clamping 1 - h at zero keeps rounding from producing a NaN
     * for antipodal points.
     */
    private double distanciaKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * RADIO_TIERRA_KM * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
    }

    /**
     * Label such as "C1 ↔ C2 · centros 3.2 km"; the distance part is omitted when either centre
     * lacks coordinates.
     */
    private String contextoSuperposicion(DescriptorCelda a, DescriptorCelda b) {
        Double d = distanciaKm(a, b);
        return a.celdaVisible + " ↔ " + b.celdaVisible
                + (d == null ? "" : String.format(Locale.ROOT, " · centros %.1f km", d));
    }

    /**
     * Same logical place when the normalised cell names match, or when both lack a name and share
     * coordinates at five decimals.
     */
    private boolean mismaPosicionLogica(DescriptorCelda a, DescriptorCelda b) {
        if (!a.celdaNorm.isEmpty() && a.celdaNorm.equals(b.celdaNorm)) return true;
        return a.celdaNorm.isEmpty() && b.celdaNorm.isEmpty()
                && a.claveLugar.equals(b.claveLugar);
    }

    /**
     * Different non-blank provinces or 50 km or more is relevant; the same locality with distance
     * unknown or up to 2 km is a microchange (1.2 km), 3 km in that locality is local.
     */
    private TipoMovilidadAnalitica clasificar(DescriptorCelda a, DescriptorCelda b, Double distancia) {
        String pa = normalizarTexto(a.provincia);
        String pb = normalizarTexto(b.provincia);
        if (!pa.isEmpty() && !pb.isEmpty() && !pa.equals(pb)) return TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE;
        if (distancia != null && distancia >= UMBRAL_RELEVANTE_KM) return TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE;
        String la = normalizarTexto(a.localidad);
        String lb = normalizarTexto(b.localidad);
        if (!la.isEmpty() && la.equals(lb) && (distancia == null || distancia <= UMBRAL_MICROCAMBIO_KM)) return TipoMovilidadAnalitica.MICROCAMBIO_CELULAR;
        return TipoMovilidadAnalitica.DESPLAZAMIENTO_LOCAL;
    }

    /**
     * Null when either side lacks coordinates, which callers treat as unknown distance.
     */
    private Double distanciaKm(DescriptorCelda a, DescriptorCelda b) {
        if (a == null || b == null || a.lat == null || a.lon == null || b.lat == null || b.lon == null) return null;
        double p1 = Math.toRadians(a.lat);
        double p2 = Math.toRadians(b.lat);
        double dp = p2 - p1;
        double dl = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * RADIO_TIERRA_KM * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
    }

    /**
     * Builds "cell — locality (province)"; the province is omitted when it equals the locality
     * ignoring case, and a fixed label is used when everything is blank.
     */
    private String visibleLugar(DescriptorCelda d) {
        String base = d.celdaVisible;
        if (!d.localidad.isEmpty()) base += (base.isEmpty() ? "" : " — ") + d.localidad;
        if (!d.provincia.isEmpty() && !normalizarTexto(d.localidad).equals(normalizarTexto(d.provincia))) {
            base += base.isEmpty() ? d.provincia : " (" + d.provincia + ")";
        }
        return base.isEmpty() ? "Ubicación sin etiqueta" : base;
    }

    /**
     * Order-independent pair key: ("B", "A") and ("A", "B") both give "A|B".
     */
    private String clavePar(String a, String b) {
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    /**
     * Numbers go through the subscriber-number normaliser, then are trimmed and upper-cased; null
     * gives an empty string.
     */
    private String normalizarNumero(String v) { return limpiar(normalizadorNumero.normalizar(v)).toUpperCase(Locale.ROOT); }
    private String normalizarTexto(String v) { return limpiar(v).toUpperCase(Locale.ROOT); }
    private String limpiar(String v) { return v == null ? "" : v.trim(); }

    /**
     * Null, blank or unparsable text, non-finite values and values outside the range all give
     * null.
     */
    private Double parse(String v, double min, double max) {
        try {
            double x = Double.parseDouble(limpiar(v).replace(',', '.'));
            return Double.isFinite(x) && x >= min && x <= max ? Double.valueOf(x) : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns NaN instead of null for missing, non-positive or unparsable input, which callers
     * test with isFinite.
     */
    private double parsePositivo(String v) {
        try {
            double x = Double.parseDouble(limpiar(v).replace(',', '.'));
            return Double.isFinite(x) && x > 0 ? x : Double.NaN;
        } catch (Exception e) { return Double.NaN; }
    }

    private String valor(Double v) { return v == null ? "?" : String.format(Locale.ROOT, "%.6f", v); }
    /**
     * Wraps any angle into 0..360: -30 gives 330, 370 gives 10.
     */
    private double normalizar360(double v) { double r = v % 360.0; return r < 0 ? r + 360.0 : r; }

    /**
     * One observation after identity resolution: the identity key and label, its moment, its
     * parsed geometry and its source reference.
     */
    private static final class Obs {
        String claveEntidad;
        String entidadVisible;
        LocalDateTime momento;
        DescriptorCelda descriptor;
        ReferenciaRegistroAnalitico referencia;
    }

    /**
     * Parsed geometry and labels of one observation; clave identifies the exact geometry,
     * claveLugar the place used for transitions and routes.
     */
    private static final class DescriptorCelda {
        String clave;
        String claveLugar;
        String celdaVisible;
        String celdaNorm;
        String localidad;
        String provincia;
        String visibleLugar;
        Double lat;
        Double lon;
        Double radioKm;
        Double azimut;
        double apertura;
        boolean sectorValido;
    }

    private static final class Punto {
        final double x;
        final double y;
        Punto(double x, double y) { this.x = x; this.y = y; }
    }

    private static final class Coord {
        final double lat;
        final double lon;
        Coord(double lat, double lon) { this.lat = lat; this.lon = lon; }
    }

    /**
     * One move between two consecutive places of an identity, with its distance (null if unknown),
     * type, interval in seconds, speed and flags.
     */
    private static final class Tramo {
        final Obs desde;
        final Obs hacia;
        final Double distancia;
        final TipoMovilidadAnalitica tipo;
        final long intervalo;
        final double velocidad;
        final boolean alerta;
        final boolean hueco;
        Tramo(Obs d, Obs h, Double km, TipoMovilidadAnalitica t, long i, double v,
                boolean a, boolean hue) {
            desde = d; hacia = h; distancia = km; tipo = t; intervalo = i;
            velocidad = v; alerta = a; hueco = hue;
        }
    }

    /**
     * Window coincidences of one identity pair and type; episodes are separated by more than one
     * window from the previous episode start.
     */
    private final class AcCoincidencia {
        final String claveA;
        final String claveB;
        final String a;
        final String b;
        final TipoCoincidenciaEspacialUnificada tipo;
        long ocurrencias;
        long suma;
        long min = Long.MAX_VALUE;
        long max;
        LocalDateTime primera;
        LocalDateTime ultima;
        LocalDateTime lastEpisode;
        final List<String> contextos = new ArrayList<>();
        final List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();
        AcCoincidencia(String claveA, String claveB, String a, String b,
                TipoCoincidenciaEspacialUnificada t) {
            this.claveA = claveA; this.claveB = claveB; this.a = a; this.b = b; tipo = t;
        }
        boolean registrar(Obs x, Obs y, long dif, String contexto, long ventana) {
            LocalDateTime m = x.momento.isAfter(y.momento) ? x.momento : y.momento;
            // Measured from the start of the last episode: with a 600 s window, sightings at 10:00
            // and 10:05 form one episode, and 10:20 opens a second.
            boolean nuevo = lastEpisode == null || Duration.between(lastEpisode, m).getSeconds() > ventana;
            if (nuevo) {
                // Gap statistics use the time difference of the pair that opened each episode; min
                // stays at its sentinel until the first episode.
                ocurrencias++; suma += dif; min = Math.min(min, dif); max = Math.max(max, dif);
                lastEpisode = m;
                if (primera == null || m.isBefore(primera)) primera = m;
                if (ultima == null || m.isAfter(ultima)) ultima = m;
            }
            if (!contexto.isEmpty() && !contextos.contains(contexto)
                    && contextos.size() < MAX_CONTEXTOS) {
                contextos.add(contexto);
            }
            // References are added on every call, including repeats inside an episode, until the
            // cap is reached.
            if (refs.size() < MAX_EVIDENCIAS) refs.add(x.referencia);
            if (refs.size() < MAX_EVIDENCIAS) refs.add(y.referencia);
            return nuevo;
        }
        ResultadoCoincidenciaEspacialUnificada construir() {
            ResultadoCoincidenciaEspacialUnificada r = new ResultadoCoincidenciaEspacialUnificada();
            r.setClaveA(claveA); r.setClaveB(claveB); r.setEntidadA(a); r.setEntidadB(b); r.setTipo(tipo);
            r.setOcurrencias(ocurrencias); r.setDiferenciaMinimaSegundos(min == Long.MAX_VALUE ? 0 : min);
            // Mean gap is the sum over episodes divided by their count, or 0 with no episodes.
            r.setDiferenciaMaximaSegundos(max); r.setDiferenciaMediaSegundos(ocurrencias == 0 ? 0 : (double) suma / ocurrencias);
            r.setPrimera(primera); r.setUltima(ultima);
            for (String c : contextos) r.agregarContexto(c, MAX_CONTEXTOS);
            for (ReferenciaRegistroAnalitico ref : refs) r.agregarEvidencia(ref, MAX_EVIDENCIAS);
            return r;
        }
    }

    /**
     * Historical coincidences of one identity pair and type, counted once per distinct place
     * context rather than per time window.
     */
    private final class AcCoincidenciaHistorica {
        final String claveA;
        final String claveB;
        final String a;
        final String b;
        final TipoCoincidenciaEspacialUnificada tipo;
        long ocurrencias;
        LocalDateTime primera;
        LocalDateTime ultima;
        final LinkedHashSet<String> contextos = new LinkedHashSet<>();
        final Set<String> contextosContados = new HashSet<>();
        final List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();
        AcCoincidenciaHistorica(String claveA, String claveB, String a, String b,
                TipoCoincidenciaEspacialUnificada tipo) {
            this.claveA = claveA; this.claveB = claveB; this.a = a; this.b = b; this.tipo = tipo;
        }
        boolean registrar(Obs x, Obs y, String contexto, String identificadorContexto) {
            String clave = limpiar(identificadorContexto);
            // A blank or already seen context identifier is ignored and returns false, leaving
            // counts and references unchanged.
            if (clave.isEmpty() || !contextosContados.add(clave)) return false;
            String ctx = limpiar(contexto);
            // Up to 32 context labels are gathered; construir then passes MAX_CONTEXTOS as the
            // limit to the result.
            if (!ctx.isEmpty() && contextos.size() < 32) contextos.add(ctx);
            ocurrencias++;
            LocalDateTime m1 = x == null ? null : x.momento;
            LocalDateTime m2 = y == null ? null : y.momento;
            LocalDateTime min = menor(m1, m2);
            LocalDateTime max = mayor(m1, m2);
            if (min != null && (primera == null || min.isBefore(primera))) primera = min;
            if (max != null && (ultima == null || max.isAfter(ultima))) ultima = max;
            agregarRef(x == null ? null : x.referencia);
            agregarRef(y == null ? null : y.referencia);
            return true;
        }
        private void agregarRef(ReferenciaRegistroAnalitico ref) {
            if (ref != null && refs.size() < MAX_EVIDENCIAS) refs.add(ref);
        }
        ResultadoCoincidenciaEspacialUnificada construir() {
            ResultadoCoincidenciaEspacialUnificada r =
                    new ResultadoCoincidenciaEspacialUnificada();
            r.setClaveA(claveA); r.setClaveB(claveB); r.setEntidadA(a); r.setEntidadB(b);
            r.setTipo(tipo); r.setHistorica(true); r.setOcurrencias(ocurrencias);
            // Historical records carry no time difference, so all gap fields are zero.
            r.setDiferenciaMinimaSegundos(0); r.setDiferenciaMaximaSegundos(0);
            r.setDiferenciaMediaSegundos(0.0);
            r.setPrimera(primera); r.setUltima(ultima);
            for (String c : contextos) r.agregarContexto(c, MAX_CONTEXTOS);
            for (ReferenciaRegistroAnalitico ref : refs) r.agregarEvidencia(ref, MAX_EVIDENCIAS);
            return r;
        }
    }

    /**
     * Null-tolerant minimum and maximum of two moments; a null only yields null when both are
     * null.
     */
    private static LocalDateTime menor(LocalDateTime a, LocalDateTime b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isBefore(b) ? a : b;
    }

    private static LocalDateTime mayor(LocalDateTime a, LocalDateTime b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isAfter(b) ? a : b;
    }

    /**
     * Follows one identity pair through its coincidence episodes, counting moves between shared
     * places as transitions and tracking distance, gaps, places and a route of milestones.
     */
    private final class AcMovilidadConjunta {
        final String claveA;
        final String claveB;
        final String entidadA;
        final String entidadB;
        final long ventana;
        long episodios;
        long transiciones;
        long mismaCelda;
        long superposicion;
        long huecos;
        LocalDateTime primera;
        LocalDateTime ultima;
        LocalDateTime ultimoMomento;
        String ultimoLugar = "";
        Double ultimaLat;
        Double ultimaLon;
        double distanciaAcumulada;
        boolean lugaresTruncados;
        final LinkedHashSet<String> lugares = new LinkedHashSet<>();
        final List<String> recorrido = new ArrayList<>();
        final List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();

        AcMovilidadConjunta(String claveA, String claveB, String entidadA, String entidadB,
                long ventana) {
            this.claveA = claveA;
            this.claveB = claveB;
            this.entidadA = entidadA;
            this.entidadB = entidadB;
            // Window of at least 60 s, matching the accumulator's minimum.
            this.ventana = Math.max(60L, ventana);
        }

        void registrar(Obs a, Obs b, TipoCoincidenciaEspacialUnificada tipo,
                String contexto) {
            LocalDateTime momento = a.momento.isAfter(b.momento) ? a.momento : b.momento;
            String lugar = claveLugarCompartido(a, b, tipo);
            String visible = visibleLugarCompartido(a, b, tipo, contexto);
            Double lat = promedio(a.descriptor.lat, b.descriptor.lat);
            Double lon = promedio(a.descriptor.lon, b.descriptor.lon);
            if (ultimoMomento != null) {
                long gap = Math.max(0L, Duration.between(ultimoMomento, momento).getSeconds());
                // Una coincidencia en el mismo lugar dentro de la ventana no
                // constituye un episodio nuevo.
                if (lugar.equals(ultimoLugar) && gap <= ventana) {
                    return;
                }
                // A change of place 60 s to 96 h after the previous episode counts as a shared
                // transition, adds the distance between averaged positions, and counts a gap from
                // 6 h on; a change within 60 s is an episode without a transition.
                if (!lugar.equals(ultimoLugar)
                        && gap >= 60L && gap <= DURACION_MAX_VIAJE_SEGUNDOS) {
                    transiciones++;
                    if (ultimaLat != null && ultimaLon != null
                            && lat != null && lon != null) {
                        distanciaAcumulada += distanciaKm(
                                ultimaLat, ultimaLon, lat, lon);
                    }
                    if (gap >= HUECO_EXTENSO_SEGUNDOS) huecos++;
                }
            }
            episodios++;
            if (tipo == TipoCoincidenciaEspacialUnificada.MISMA_CELDA) mismaCelda++;
            else superposicion++;
            if (primera == null || momento.isBefore(primera)) primera = momento;
            if (ultima == null || momento.isAfter(ultima)) ultima = momento;
            // Up to 32 distinct places are counted; an unseen place after that only marks the
            // count as truncated.
            if (lugares.size() < MAX_LUGARES_MOVILIDAD_CONJUNTA) lugares.add(lugar);
            else if (!lugares.contains(lugar)) lugaresTruncados = true;
            // A milestone is added when its label differs, ignoring case, from the previous one,
            // up to 12 milestones.
            if ((recorrido.isEmpty() || !recorrido.get(recorrido.size() - 1)
                    .equalsIgnoreCase(visible))
                    && recorrido.size() < MAX_HITOS_MOVILIDAD_CONJUNTA) {
                recorrido.add(visible);
            }
            if (refs.size() < MAX_EVIDENCIAS) refs.add(a.referencia);
            if (refs.size() < MAX_EVIDENCIAS) refs.add(b.referencia);
            ultimoMomento = momento;
            ultimoLugar = lugar;
            ultimaLat = lat;
            ultimaLon = lon;
        }

        /**
         * Relevant when episodes reach the recurrence (at least 2), at least two places were
         * visited and at least one shared transition occurred.
         */
        boolean esRelevante(int recurrencia) {
            return episodios >= Math.max(2, recurrencia)
                    && lugares.size() >= 2 && transiciones >= 1;
        }

        ResultadoMovilidadConjuntaUnificada construir() {
            ResultadoMovilidadConjuntaUnificada r =
                    new ResultadoMovilidadConjuntaUnificada();
            r.setClaveA(claveA); r.setClaveB(claveB);
            r.setEntidadA(entidadA); r.setEntidadB(entidadB);
            r.setEpisodiosCoincidentes(episodios);
            r.setLugaresDistintos(lugares.size());
            r.setLugaresTruncados(lugaresTruncados);
            r.setTransicionesCompartidas(transiciones);
            r.setEpisodiosMismaCelda(mismaCelda);
            r.setEpisodiosSuperposicion(superposicion);
            r.setPrimera(primera); r.setUltima(ultima);
            r.setDistanciaCompartidaAproximadaKm(distanciaAcumulada);
            r.setIntervalosExtensosSinObservacion(huecos);
            for (String h : recorrido) {
                r.agregarHito(h, MAX_HITOS_MOVILIDAD_CONJUNTA);
            }
            for (ReferenciaRegistroAnalitico ref : refs) {
                r.agregarEvidencia(ref, MAX_EVIDENCIAS);
            }
            return r;
        }
    }

    /**
     * Per-cell tally: totals split by source, coordinate sums for an average heat point, first and
     * last moments and a few references.
     */
    private static final class AcCelda {
        final String celda;
        final String localidad;
        final String provincia;
        long n;
        long nGeneral;
        long nOtrasFuentes;
        long nConCoordenadas;
        long nGeneralConCoordenadas;
        long nOtrasFuentesConCoordenadas;
        double sumaLatitudes;
        double sumaLongitudes;
        LocalDateTime primera;
        LocalDateTime ultima;
        final List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();
        AcCelda(String c, String l, String p) {
            celda=c; localidad=l; provincia=p;
        }
        void registrar(LocalDateTime m, ReferenciaRegistroAnalitico ref,
                Double latitud, Double longitud, OrigenRegistroAnalitico origen) {
            n++;
            if (origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) nGeneral++;
            else if (origen == OrigenRegistroAnalitico.OTRAS_FUENTES) nOtrasFuentes++;
            if (latitud != null && longitud != null && Double.isFinite(latitud)
                    && Double.isFinite(longitud)) {
                nConCoordenadas++;
                if (origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) nGeneralConCoordenadas++;
                else if (origen == OrigenRegistroAnalitico.OTRAS_FUENTES) nOtrasFuentesConCoordenadas++;
                sumaLatitudes += latitud;
                sumaLongitudes += longitud;
            }
            if(primera==null||m.isBefore(primera))primera=m;
            if(ultima==null||m.isAfter(ultima))ultima=m;
            if(ref!=null&&refs.size()<MAX_EVIDENCIAS)refs.add(ref);
        }

        PuntoCalorEspacialUnificado construirPuntoCalor() {
            // Cells without any coordinated observation produce no heat point; otherwise the point
            // is the average of the coordinates seen.
            if (nConCoordenadas <= 0L) return null;
            return new PuntoCalorEspacialUnificado(
                    sumaLatitudes / nConCoordenadas,
                    sumaLongitudes / nConCoordenadas,
                    nConCoordenadas, nGeneralConCoordenadas,
                    nOtrasFuentesConCoordenadas);
        }

        ResultadoCeldaUnificada construir(long total){
            ResultadoCeldaUnificada r=new ResultadoCeldaUnificada();
            r.setCelda(celda); r.setLocalidad(localidad); r.setProvincia(provincia);
            // Share of all spatial observations: 25 of 200 gives 12.5; a zero total gives 0.
            r.setObservaciones(n); r.setPorcentaje(total<=0?0:n*100.0/total);
            r.setPrimera(primera); r.setUltima(ultima);
            for(ReferenciaRegistroAnalitico ref:refs)r.agregarEvidencia(ref,MAX_EVIDENCIAS);
            return r;
        }
    }

    /**
     * Occurrences of one identity moving between two places; type and distance are fixed by the
     * first occurrence.
     */
    private static final class AcTransicion {
        final String claveEntidad;
        final String entidad;
        final String claveDesde;
        final String desde;
        final String claveHacia;
        final String hacia;
        final TipoMovilidadAnalitica tipo;
        final Double distancia;
        long n;
        long huecos;
        long alertas;
        double vmax;
        LocalDateTime primera;
        LocalDateTime ultima;
        final List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();

        AcTransicion(String claveEntidad, String entidad, String claveDesde, String desde,
                String claveHacia, String hacia, TipoMovilidadAnalitica tipo,
                Double distancia) {
            this.claveEntidad = claveEntidad;
            this.entidad = entidad;
            this.claveDesde = claveDesde;
            this.desde = desde;
            this.claveHacia = claveHacia;
            this.hacia = hacia;
            this.tipo = tipo;
            this.distancia = distancia;
        }

        void registrar(Obs a, Obs b, double v, boolean alerta, boolean hueco) {
            // Keeps the highest speed seen, counts alerts and gaps, and widens the first and last
            // moments from the start and end observations.
            n++; vmax=Math.max(vmax,v); if(alerta)alertas++; if(hueco)huecos++;
            if(primera==null||a.momento.isBefore(primera))primera=a.momento;
            if(ultima==null||b.momento.isAfter(ultima))ultima=b.momento;
            if(refs.size()<MAX_EVIDENCIAS)refs.add(a.referencia);
            if(refs.size()<MAX_EVIDENCIAS)refs.add(b.referencia);
        }

        ResultadoTransicionMovilidadUnificada construir() {
            ResultadoTransicionMovilidadUnificada r=new ResultadoTransicionMovilidadUnificada();
            r.setEntidad(entidad); r.setDesde(desde); r.setHacia(hacia); r.setTipo(tipo);
            r.setDistanciaKm(distancia); r.setOcurrencias(n); r.setPrimera(primera); r.setUltima(ultima);
            r.setVelocidadMinimaMaximaKmh(vmax); r.setIntervalosExtensos(huecos); r.setAlertasCompatibilidad(alertas);
            for(ReferenciaRegistroAnalitico x:refs)r.agregarEvidencia(x,MAX_EVIDENCIAS); return r;
        }
    }
}
