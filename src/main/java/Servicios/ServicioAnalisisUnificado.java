/*
 * Runs the unified analysis in one streaming pass over the configured universe, with later passes
 * for the analyses that need their own traversal. Each record goes to an inner Acumulador, which
 * feeds the summary, integrity, technical metrics, relational, technical-identity and synthesis
 * accumulators. It also counts timestamps by hour and matches numbers from other sources against
 * the selected subscribers. For large relational selections, a disk-backed session takes
 * relational records in the same pass instead of the in-memory accumulator. After the pass, the
 * cross-temporal, spatial and mobility results, composite patterns, synthesis and network are
 * attached in that order, because later builders read earlier results. Availability is evaluated
 * last.
 */
package Servicios;

import DAO.AnalisisDAO;

import Modelo.Analisis.CapacidadAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.DisponibilidadAnalisisUnificado;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCruceAbonadoFuente;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.ResultadoTemporalAnalitico;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;

import java.time.LocalDate;
import java.time.LocalDateTime;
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

/**
 * Orquestador del análisis unificado: recorre el universo seleccionado
 * alimentando varios acumuladores y completa después los análisis que
 * requieren recorridos propios (temporal cruzado, espacial y movilidad).
 */
public class ServicioAnalisisUnificado {
    /**
     * Width in hours of the sliding window used to find the busiest time band; windows wrap past
     * midnight.
     */
    private static final int HORAS_FRANJA_PREDOMINANTE = 4;
    /** Las evidencias son muestras; los totales se conservan de forma exacta. */
    private static final int MAX_MUESTRAS_EVIDENCIA_POR_CRUCE = 20;

    /**
     * Supplies the record traversal used by ejecutar; analizarRegistros does not use it.
     */
    private final ServicioUniversoAnaliticoUnificado servicioUniverso;
    private final AnalisisDAO analisisDAO;
    /**
     * Turns raw numbers into the form used as match keys, both for records and for the selected
     * subscribers' main numbers.
     */
    private final NormalizadorNumeroAbonado normalizadorNumero;
    /**
     * Assigns the analytic type to each record in analizarRegistros before the event-type filter
     * reads it.
     */
    private final ServicioClasificacionRegistroAnalitico clasificador;
    /**
     * Builds the in-memory relational accumulator, which is used only when the disk session is
     * not.
     */
    private final ServicioAnalisisRelacionalUnificado servicioRelacional;
    private final ServicioAnalisisTemporalUnificado servicioTemporalUnificado;
    private final ServicioAnalisisEspacialMovilidadUnificado servicioEspacialMovilidadUnificado;
    /**
     * Built over the same temporal and spatial service instances, so the shared traversal and the
     * separate ones use the same configuration of both services.
     */
    private final ServicioAnalisisTemporalEspacialCompartido servicioTemporalEspacialCompartido;
    private final ServicioPatronesCompuestosUnificado servicioPatronesCompuestosUnificado;
    private final ServicioIdentidadTecnicaUnificada servicioIdentidadTecnicaUnificada;
    private final ServicioSintesisAnaliticaUnificada servicioSintesisAnaliticaUnificada;
    private final ServicioRedMultirrelacionalUnificada servicioRedMultirrelacionalUnificada;
    /**
     * Provides the disk-backed relational session chosen by debeUsarRelacionalEnDisco.
     */
    private final ServicioAnalisisRelacionalDiscoUnificado servicioRelacionalDisco;

    /**
     * Number of explicitly selected other sources at which relational analysis moves to disk: 63
     * sources stay in memory, 64 go to disk.
     */
    private static final int UMBRAL_FUENTES_RELACIONAL_EN_DISCO = 64;

    /**
     * Default wiring: a null relational service is not needed here because the package-private
     * constructor replaces it.
     */
    public ServicioAnalisisUnificado() {
        this(new ServicioUniversoAnaliticoUnificado(), new AnalisisDAO(),
                new NormalizadorNumeroAbonado(), new ServicioClasificacionRegistroAnalitico(),
                new ServicioAnalisisRelacionalUnificado());
    }

    /**
     * Injection point for the collaborators that take part in the streaming pass; all other
     * services are always created here.
     */
    ServicioAnalisisUnificado(ServicioUniversoAnaliticoUnificado servicioUniverso,
                              AnalisisDAO analisisDAO,
                              NormalizadorNumeroAbonado normalizadorNumero,
                              ServicioClasificacionRegistroAnalitico clasificador,
                              ServicioAnalisisRelacionalUnificado servicioRelacional) {
        this.servicioUniverso = servicioUniverso;
        this.analisisDAO = analisisDAO;
        this.normalizadorNumero = normalizadorNumero;
        this.clasificador = clasificador;
        // Only the relational service is defaulted on null; the other injected collaborators are
        // stored as given.
        this.servicioRelacional = servicioRelacional == null
                ? new ServicioAnalisisRelacionalUnificado() : servicioRelacional;
        this.servicioTemporalUnificado = new ServicioAnalisisTemporalUnificado();
        this.servicioEspacialMovilidadUnificado = new ServicioAnalisisEspacialMovilidadUnificado();
        this.servicioTemporalEspacialCompartido = new ServicioAnalisisTemporalEspacialCompartido(
                servicioTemporalUnificado, servicioEspacialMovilidadUnificado);
        this.servicioPatronesCompuestosUnificado = new ServicioPatronesCompuestosUnificado();
        this.servicioIdentidadTecnicaUnificada = new ServicioIdentidadTecnicaUnificada();
        this.servicioSintesisAnaliticaUnificada = new ServicioSintesisAnaliticaUnificada();
        this.servicioRedMultirrelacionalUnificada = new ServicioRedMultirrelacionalUnificada();
        this.servicioRelacionalDisco = new ServicioAnalisisRelacionalDiscoUnificado();
    }

    /**
     * Runs the full analysis; each stage after the main pass runs only while the pass was complete
     * and the thread is not interrupted, so an interrupted run returns a partial result whose
     * flags say so.
     */
    public ResultadoAnalisisUnificado ejecutar(ConfiguracionUniversoAnalitico configuracion) {
        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración del análisis es obligatoria.");
        }

        // Validation runs before any data is loaded, so an invalid configuration never opens a
        // relational session.
        configuracion.validar();

        // Throws if any configured subscriber cannot be found, which stops the run before the
        // traversal starts.
        List<EntidadAnalitica> seleccionadas = cargarAbonadosSeleccionados(configuracion);
        boolean relacionalEnDisco = debeUsarRelacionalEnDisco(configuracion);
        Acumulador acumulador = new Acumulador(configuracion, seleccionadas, relacionalEnDisco);
        // The session is created before the traversal so that it receives every record in the same
        // pass as the accumulator.
        ServicioAnalisisRelacionalDiscoUnificado.Sesion sesionRelacional =
                relacionalEnDisco ? servicioRelacionalDisco.nuevaSesion(seleccionadas) : null;
        try {
            // Lambdas need an effectively final variable, while sesionRelacional is later set to
            // null.
            final ServicioAnalisisRelacionalDiscoUnificado.Sesion sesionActiva = sesionRelacional;
            // The callback returns false once the thread is interrupted, which gives the traversal
            // the signal to stop; the returned flag is treated as whether every record was seen.
            boolean completo = servicioUniverso.recorrer(configuracion, registro -> {
                acumulador.incorporar(registro);
                if (sesionActiva != null) {
                    sesionActiva.incorporar(registro);
                }
                return !Thread.currentThread().isInterrupted();
            });
            // The in-memory accumulator has no relational part when the disk session is used, so
            // the relational result is filled in just below.
            ResultadoAnalisisUnificado resultado = acumulador.construirResultado(completo);
            if (sesionRelacional != null) {
                // An incomplete or interrupted pass cancels the session instead of building from
                // partial data, so the relational result stays empty.
                if (completo && !Thread.currentThread().isInterrupted()) {
                    resultado.setRelacional(sesionRelacional.construir());
                } else {
                    sesionRelacional.cancelar();
                }
                // Clearing the reference marks the session as handled, so the finally block only
                // closes it when an exception struck before this point.
                sesionRelacional = null;
            }
            
            // El recorrido temporal cruzado y el espacial se comparten cuando ambos son necesarios.
            boolean calcularTemporalCruzado = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL);
            // The network family also needs the cross-temporal result, which is why
            // calcularTemporalCruzado includes it.
            boolean calcularGeografia = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES);
            boolean calcularEspacioTiempo = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
            boolean calcularMovilidad = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD);
            boolean calcularPerfilesHallazgos = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
            boolean calcularRed = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL);
            // Geography, space-time and mobility all come from the same spatial service call,
            // switched by the three flags.
            boolean necesitaEspacial = calcularGeografia || calcularEspacioTiempo || calcularMovilidad;
            // Sharing is only worth doing when both a temporal and a spatial analysis are
            // requested; otherwise each service runs its own traversal.
            boolean puedeCompartirRecorrido = completo && calcularTemporalCruzado
                    && necesitaEspacial && !Thread.currentThread().isInterrupted();
            
            if (puedeCompartirRecorrido) {
                ServicioAnalisisTemporalEspacialCompartido.Resultado compartido =
                        servicioTemporalEspacialCompartido.ejecutar(
                                configuracion,
                                seleccionadas,
                                calcularGeografia,
                                calcularEspacioTiempo,
                                calcularMovilidad);
                // A shared run that did not finish leaves both results unset instead of storing
                // partial data.
                if (compartido.isCompleto()) {
                    resultado.setActividadTemporalCruzada(compartido.getTemporal());
                    resultado.setEspacialMovilidad(compartido.getEspacial());
                }
            } else {
                // Each check repeats the interruption test so that a stop during the temporal
                // stage also skips the spatial one.
                if (completo && calcularTemporalCruzado && !Thread.currentThread().isInterrupted()) {
                    resultado.setActividadTemporalCruzada(servicioTemporalUnificado.ejecutar(configuracion, seleccionadas));
                }
                if (completo && necesitaEspacial && !Thread.currentThread().isInterrupted()) {
                    resultado.setEspacialMovilidad(servicioEspacialMovilidadUnificado.ejecutar(
                            configuracion,
                            seleccionadas,
                            calcularGeografia,
                            calcularEspacioTiempo,
                            calcularMovilidad));
                }
            }
            
            // Composite patterns read the relational and spatial results already stored, so they
            // must come after those stages.
            if (completo && calcularPerfilesHallazgos && !Thread.currentThread().isInterrupted()) {
                resultado.setPatronesCompuestos(servicioPatronesCompuestosUnificado.construir(
                        resultado.getRelacional(),
                        resultado.getEspacialMovilidad(),
                        configuracion.getRecurrenciaMinima(),
                        configuracion.getVentanaTemporalMinutos(),
                        relacionalEnDisco ? null : acumulador::buscarRelacionExacta));
            }

            // The synthesis runs even after an incomplete pass; it reads whatever the result holds
            // so far.
            if (calcularPerfilesHallazgos && !Thread.currentThread().isInterrupted()) {
                resultado.setSintesis(acumulador.construirSintesis(resultado));
            }
            // The network is built from the whole result, so it comes after synthesis and the
            // spatial and temporal stages.
            if (calcularRed && !Thread.currentThread().isInterrupted()) {
                resultado.setRedMultirrelacional(servicioRedMultirrelacionalUnificada.construir(resultado));
            }

            // Re-evaluated here because construirResultado judged availability before the
            // temporal, spatial and synthesis results existed.
            resultado.setDisponibilidad(evaluarDisponibilidad(resultado));
            return resultado;
        } finally {
            // Reached with a live session only when an exception left it unbuilt and uncancelled;
            // close errors are swallowed so they do not hide that exception.
            if (sesionRelacional != null) {
                try {
                    sesionRelacional.close();
                } catch (Exception ignorado) {
                    // Los errores al cerrar la sesión se ignoran.
                }
            }
        }
    }


    /**
     * Analyses records the caller already holds: it classifies and filters each one, then runs
     * only the accumulator, synthesis and network, with no disk session and no temporal, spatial
     * or composite-pattern stages.
     */
    public ResultadoAnalisisUnificado analizarRegistros(ConfiguracionUniversoAnalitico configuracion,
                                                        Collection<EntidadAnalitica> abonadosSeleccionados,
                                                        Iterable<RegistroAnaliticoUnificado> registros) {
        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración del análisis es obligatoria.");
        }
        configuracion.validar();
        // A null subscriber collection becomes empty, so no number crosses are found and the
        // per-family accumulators start with no subscribers.
        Acumulador acumulador = new Acumulador(
                configuracion,
                abonadosSeleccionados == null ? Collections.<EntidadAnalitica>emptyList() : abonadosSeleccionados,
                false);
        // Custom criteria are read once from the cache and reused for every record.
        List<CriterioAnalisisPersonalizado> criteriosPersonalizados =
                CacheCriteriosAnalisisPersonalizados.obtener(configuracion);
        if (registros != null) {
            for (RegistroAnaliticoUnificado registro : registros) {
                if (registro == null) {
                    continue;
                }
                // The type must be set before filtering, because incluidoPorFiltros checks it
                // against the included event types.
                registro.setTipoAnalitico(clasificador.clasificar(registro));
                if (incluidoPorFiltros(configuracion, registro, criteriosPersonalizados)) {
                    acumulador.incorporar(registro);
                }
            }
        }
        // The caller's iterable is always consumed in full, so the pass is reported as complete.
        ResultadoAnalisisUnificado resultado = acumulador.construirResultado(true);
        if (configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS)) {
            resultado.setSintesis(acumulador.construirSintesis(resultado));
        }
        if (configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL)) {
            resultado.setRedMultirrelacional(servicioRedMultirrelacionalUnificada.construir(resultado));
        }
        resultado.setDisponibilidad(evaluarDisponibilidad(resultado));
        return resultado;
    }

    /**
     * Chooses the disk-backed relational session only when other sources are in the universe,
     * relations or contacts are requested, and either all other sources or at least 64 of them are
     * selected.
     */
    private boolean debeUsarRelacionalEnDisco(ConfiguracionUniversoAnalitico configuracion) {
        // Without other sources the relational volume stays small enough for memory.
        if (configuracion == null || !configuracion.getUniversoDatos().incluyeOtrasFuentes()) {
            return false;
        }
        if (!configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES)
                && !configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.CONTACTOS)) {
            return false;
        }
        if (configuracion.isIncluirTodasFuentesOtras()) {
            return true;
        }
        return configuracion.getIdsFuentesOtras().size() >= UMBRAL_FUENTES_RELACIONAL_EN_DISCO;
    }

    /**
     * Looks up a direct relation by two keys in either order; equal or blank keys give null.
     */
    private ResultadoRelacionDirectaUnificada buscarRelacionResultado(
            ResultadoRelacionalUnificado relacional,
            String claveA,
            String claveB) {
        if (relacional == null) {
            return null;
        }
        String a = limpiar(claveA);
        String b = limpiar(claveB);
        if (a.isEmpty() || b.isEmpty() || a.equals(b)) {
            return null;
        }
        // Keys are ordered so that ("B","A") is searched as ("A","B"); only relations whose claveA
        // is the smaller key can match.
        String primera = a.compareTo(b) <= 0 ? a : b;
        String segunda = a.compareTo(b) <= 0 ? b : a;
        // Linear scan over all direct relations, so each call costs time in proportion to their
        // number.
        for (ResultadoRelacionDirectaUnificada r : relacional.getRelacionesDirectas()) {
            if (r == null) {
                continue;
            }
            if (primera.equals(r.getClaveA()) && segunda.equals(r.getClaveB())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Returns the configured subscribers in the order the DAO lists them, not the configured
     * order.
     */
    private List<EntidadAnalitica> cargarAbonadosSeleccionados(ConfiguracionUniversoAnalitico configuracion) {
        // When the universe has no calls, SMS or GPRS data, no subscribers are loaded, so no
        // crosses or subscriber-based accumulators get entities.
        if (!configuracion.getUniversoDatos().incluyeLlamadasSmsGprs()) {
            return Collections.emptyList();
        }
        // The set removes duplicate configured ids, so selecting the same subscriber twice needs
        // it found only once.
        Set<Long> requeridos = new LinkedHashSet<>(configuracion.getIdsAbonados());
        List<EntidadAnalitica> seleccionadas = new ArrayList<>();
        for (EntidadAnalitica entidad : analisisDAO.listarEntidades(false)) {
            if (entidad != null && requeridos.contains(entidad.getIdAbonado())) {
                seleccionadas.add(entidad);
            }
        }
        // A missing subscriber makes the counts differ, and the run fails instead of analysing a
        // smaller selection.
        if (seleccionadas.size() != requeridos.size()) {
            throw new IllegalStateException("No pudieron recuperarse todos los abonados seleccionados para el análisis.");
        }
        return seleccionadas;
    }

    /**
     * A record passes when its type is included, its timestamp falls in the period (unless the
     * whole period is used), and the custom criteria accept it.
     */
    private boolean incluidoPorFiltros(ConfiguracionUniversoAnalitico configuracion,
                                       RegistroAnaliticoUnificado registro,
                                       List<CriterioAnalisisPersonalizado> criteriosPersonalizados) {
        if (!configuracion.getTiposEventoIncluidos().contains(registro.getTipoAnalitico())) {
            return false;
        }
        if (!configuracion.isTodoPeriodo()) {
            LocalDateTime momento = registro.getMomentoTemporal();
            // Both bounds are inclusive; a record with no timestamp is dropped whenever a period
            // is set.
            if (momento == null || momento.isBefore(configuracion.getDesde())
                    || momento.isAfter(configuracion.getHasta())) {
                return false;
            }
        }
        return EvaluadorCriteriosAnalisisPersonalizados.cumple(registro, criteriosPersonalizados);
    }

    /**
     * Collects everything that can be computed in a single pass over the records; incorporar is
     * called once per record and construirResultado once at the end.
     */
    private final class Acumulador {
        private final ConfiguracionUniversoAnalitico configuracion;
        private final ResumenUniversoAnaliticoUnificado resumen;
        private final ResultadoTemporalAnalitico temporal;
        private final boolean calcularPatronesHorarios;
        private final boolean calcularRelacional;
        private final boolean calcularIdentidadTecnica;
        private final AcumuladorIntegridadAnaliticaUnificada integridad;
        private final boolean calcularSintesis;
        private final boolean calcularCruces;
        /**
         * Per day, an int with bit h set when any record fell in hour h; 24 hours fit in the 32
         * bits.
         */
        private final Map<LocalDate, Integer> mascarasHorasPorDia;
        /**
         * Maps each normalized number to every selected subscriber that owns it; several
         * subscribers may share one key.
         */
        private final Map<String, List<EntidadAnalitica>> abonadosPorClave;
        /**
         * Keyed by "idAbonado|idFuente|clave", so each subscriber, source and number has one
         * accumulator; insertion order is replaced by the sort in construirCruces.
         */
        private final LinkedHashMap<String, AcumuladorCruce> cruces;
        /**
         * Null when relations are off or when the disk session handles them.
         */
        private final ServicioAnalisisRelacionalUnificado.Acumulador relacional;
        private final ServicioIdentidadTecnicaUnificada.Acumulador identidadTecnica;
        private final ServicioSintesisAnaliticaUnificada.Acumulador sintesis;
        private final AcumuladorMetricasComunicacionTecnica metricasTecnicas;

        /**
         * Records counted for hour patterns; only incremented when hour patterns are enabled.
         */
        private long validosTemporales;
        private long nocturnos;
        private long registrosConIdentidadTecnica;
        /**
         * Records whose origin and destination keys are both present and differ.
         */
        private long registrosConParNumerico;
        /**
         * Only records with a timestamp are checked for spatial suitability.
         */
        private long registrosConFechaYGeografia;

        private Acumulador(ConfiguracionUniversoAnalitico configuracion,
                           Collection<EntidadAnalitica> abonadosSeleccionados,
                           boolean relacionalExterno) {
            this.configuracion = configuracion;
            this.resumen = new ResumenUniversoAnaliticoUnificado();
            this.temporal = new ResultadoTemporalAnalitico();
            this.calcularPatronesHorarios = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS);
            this.integridad = new AcumuladorIntegridadAnaliticaUnificada();
            this.calcularRelacional = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.CONTACTOS);
            this.calcularIdentidadTecnica = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA);
            this.calcularSintesis = configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
            // Crosses are needed both for the relations output and as input to the synthesis.
            this.calcularCruces = calcularRelacional || calcularSintesis;
            this.mascarasHorasPorDia = new HashMap<>();
            this.abonadosPorClave = construirIndiceAbonados(abonadosSeleccionados);
            this.cruces = new LinkedHashMap<>();
            this.relacional = calcularRelacional && !relacionalExterno ? servicioRelacional.nuevoAcumulador(abonadosSeleccionados) : null;
            this.identidadTecnica = calcularIdentidadTecnica ? servicioIdentidadTecnicaUnificada.nuevoAcumulador(abonadosSeleccionados) : null;
            this.sintesis = calcularSintesis ? servicioSintesisAnaliticaUnificada.nuevoAcumulador(abonadosSeleccionados) : null;
            this.metricasTecnicas = new AcumuladorMetricasComunicacionTecnica();
        }

        /**
         * Feeds one record to every active accumulator, then updates the counters and crosses; the
         * order matters only in that all updates see the same record.
         */
        private void incorporar(RegistroAnaliticoUnificado registro) {
            if (registro == null) {
                return;
            }
            integridad.incorporar(registro);
            resumen.incorporar(registro);
            metricasTecnicas.incorporar(registro);
            if (relacional != null) {
                relacional.incorporar(registro);
            }
            if (identidadTecnica != null) {
                identidadTecnica.incorporar(registro);
            }
            if (sintesis != null) {
                sintesis.incorporar(registro);
            }

            // Hour patterns and the dated-geography counter both need a timestamp.
            LocalDateTime momento = registro.getMomentoTemporal();
            if (momento != null) {
                if (calcularPatronesHorarios) {
                    registrarTemporal(momento);
                }
                if (registro.esAptoAnalisisEspacial()) {
                    registrosConFechaYGeografia++;
                }
            }

            if (registro.tieneIdentidadTecnica()) {
                registrosConIdentidadTecnica++;
            }

            // The normalized origin or destination is preferred, and the raw number is the
            // fallback when it is blank.
            String numeroA = numeroPreferido(registro.getOrigenNormalizado(), registro.getNumeroA());
            String numeroB = numeroPreferido(registro.getDestinoNormalizado(), registro.getNumeroB());
            String claveA = normalizarNumero(numeroA);
            String claveB = normalizarNumero(numeroB);
            // A record calling itself does not count as a numeric pair.
            if (!claveA.isEmpty() && !claveB.isEmpty() && !claveA.equals(claveB)) {
                registrosConParNumerico++;
            }

            // Only other-source records are matched against subscribers, and only when the index
            // has keys.
            if (calcularCruces && registro.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES
                    && !abonadosPorClave.isEmpty()) {
                // When both keys are equal, both calls reach the same accumulator; apariciones
                // rises by two while registros rises once, because the trace key repeats.
                registrarCruce(registro, numeroA, claveA);
                registrarCruce(registro, numeroB, claveB);
            }
        }

        /**
         * Exact relation lookup delegated to the in-memory relational accumulator; null when that
         * accumulator is absent.
         */
        private ResultadoRelacionDirectaUnificada buscarRelacionExacta(String claveA, String claveB) {
            return relacional == null ? null : relacional.buscarRelacionExacta(claveA, claveB);
        }

        /**
         * Without a synthesis accumulator an empty synthesis is returned instead of null.
         */
        private ResultadoSintesisAnaliticaUnificada construirSintesis(ResultadoAnalisisUnificado resultado) {
            return sintesis == null ? new ResultadoSintesisAnaliticaUnificada() : sintesis.construir(resultado);
        }

        /**
         * Adds one dated record to the per-day and per-hour counts, the day's hour mask and the
         * night count.
         */
        private void registrarTemporal(LocalDateTime momento) {
            validosTemporales++;
            LocalDate fecha = momento.toLocalDate();
            int hora = momento.getHour();
            temporal.registrar(fecha, hora);
            // A record at 23:10 sets bit 23 of that day's mask; OR keeps earlier hours of the same
            // day.
            mascarasHorasPorDia.merge(fecha, 1 << hora, (a, b) -> a | b);
            // Night covers hours 22 through 5, so 06:00 is day and 05:59 is night.
            if (hora >= 22 || hora < 6) {
                nocturnos++;
            }
        }

        /**
         * Records one cross for every selected subscriber that owns the observed key.
         */
        private void registrarCruce(RegistroAnaliticoUnificado registro, String numeroObservado, String clave) {
            if (clave.isEmpty()) {
                return;
            }
            List<EntidadAnalitica> coincidencias = abonadosPorClave.get(clave);
            if (coincidencias == null || coincidencias.isEmpty()) {
                return;
            }
            // A record with no other-source id is grouped under source 0.
            long idFuente = registro.getIdFuenteOtra() == null ? 0L : registro.getIdFuenteOtra();
            for (EntidadAnalitica entidad : coincidencias) {
                // Example key: subscriber 7, source 3, key "ABC" gives "7|3|ABC".
                String key = entidad.getIdAbonado() + "|" + idFuente + "|" + clave;
                // The source description is taken from the first record of each cross only.
                AcumuladorCruce acumulador = cruces.computeIfAbsent(key, ignorado ->
                        new AcumuladorCruce(entidad, clave, idFuente, registro.getDescripcionFuente()));
                acumulador.registrar(registro, numeroObservado);
            }
        }

        /**
         * Turns the accumulated state into a result; the integrity and summary builders receive
         * the completeness flag so partial passes are marked.
         */
        private ResultadoAnalisisUnificado construirResultado(boolean recorridoCompleto) {
            // Temporal figures are completed before the result is filled, because they are derived
            // from the raw counts.
            resumen.setRecorridoCompleto(recorridoCompleto);
            if (calcularPatronesHorarios) {
                completarTemporal();
            }

            ResultadoAnalisisUnificado resultado = new ResultadoAnalisisUnificado();
            resultado.setConfiguracion(configuracion);
            resultado.setResumen(resumen);
            if (calcularPatronesHorarios) {
                resultado.setTemporal(temporal);
            }
            resultado.setRegistrosConIdentidadTecnica(registrosConIdentidadTecnica);
            resultado.setRegistrosConParNumerico(registrosConParNumerico);
            resultado.setRegistrosConFechaYGeografia(registrosConFechaYGeografia);
            // Crosses are built and sorted only when relations or synthesis asked for them.
            if (calcularCruces) {
                resultado.setCrucesAbonadoFuente(construirCruces());
            }
            if (relacional != null) {
                resultado.setRelacional(relacional.construir());
            }
            if (identidadTecnica != null) {
                resultado.setIdentidadTecnica(identidadTecnica.construir());
            }
            // Integrity is told whether the pass was complete so it can judge partial coverage.
            resultado.setIntegridadUniverso(integridad.construir(recorridoCompleto));
            resultado.setRecorridoCompleto(recorridoCompleto);
            // The technical metrics are stored in a cache keyed by this result instead of on the
            // result itself.
            CacheMetricasComunicacionTecnicaAnalisis.registrarUnificado(resultado, metricasTecnicas.construir());
            // Early availability, later replaced in ejecutar and analizarRegistros once more
            // results exist.
            resultado.setDisponibilidad(evaluarDisponibilidad(resultado));
            return resultado;
        }

        /**
         * Derives the summary figures from the per-day and per-hour counts: active days, daily
         * mean, night share, peak day and hour, and the busiest four-hour band.
         */
        private void completarTemporal() {
            // Counts are clamped into int range for the fields that take int; percentages use the
            // long values directly.
            int validos = saturarEntero(validosTemporales);
            int nocturnosInt = saturarEntero(nocturnos);

            // Each day present in the per-day map had at least one event, so its size is the
            // number of active days.
            temporal.setDiasActivos(temporal.getEventosPorDia().size());
            temporal.setPromedioDiarioActivo(temporal.getDiasActivos() == 0
                    ? 0.0 : (double) validosTemporales / temporal.getDiasActivos());
            temporal.setEventosNocturnos(nocturnosInt);
            temporal.setPorcentajeNocturno(validosTemporales == 0
                    ? 0.0 : nocturnos * 100.0 / validosTemporales);

            // Strict > keeps the first maximum the map yields, so ties go to the entry iterated
            // first.
            LocalDate diaPico = null;
            int maxDia = -1;
            for (Map.Entry<LocalDate, Integer> entrada : temporal.getEventosPorDia().entrySet()) {
                if (entrada.getValue() > maxDia) {
                    maxDia = entrada.getValue();
                    diaPico = entrada.getKey();
                }
            }
            temporal.setDiaPico(diaPico);

            // Same strict-maximum rule for hours; with no events the hour peak is cleared below.
            Integer horaPico = null;
            int maxHora = -1;
            for (Map.Entry<Integer, Integer> entrada : temporal.getEventosPorHora().entrySet()) {
                if (entrada.getValue() > maxHora) {
                    maxHora = entrada.getValue();
                    horaPico = entrada.getKey();
                }
            }
            // With no valid timestamps the peak hour is null rather than a leftover value.
            temporal.setHoraPico(validos > 0 ? horaPico : null);

            // Tries all 24 starting hours; strict > keeps the earliest start on ties, and with no
            // events the band starts at 0 with 0 events.
            int mejorDesde = 0;
            int mejorCantidad = -1;
            // A band starting at 22 sums hours 22, 23, 0 and 1 thanks to the modulo.
            for (int desde = 0; desde < 24; desde++) {
                int cantidad = 0;
                for (int offset = 0; offset < HORAS_FRANJA_PREDOMINANTE; offset++) {
                    cantidad += temporal.getEventosPorHora().getOrDefault((desde + offset) % 24, 0);
                }
                if (cantidad > mejorCantidad) {
                    mejorCantidad = cantidad;
                    mejorDesde = desde;
                }
            }
            // End hour wraps the same way: a band starting at 22 ends at (22 + 3) % 24 = 1.
            int mejorHasta = (mejorDesde + HORAS_FRANJA_PREDOMINANTE - 1) % 24;
            temporal.setFranjaPredominanteDesde(mejorDesde);
            temporal.setFranjaPredominanteHasta(mejorHasta);
            // Clamped at 0, which keeps the initial -1 from reaching the result.
            temporal.setEventosFranjaPredominante(Math.max(0, mejorCantidad));
            temporal.setPorcentajeFranjaPredominante(validosTemporales == 0
                    ? 0.0 : Math.max(0, mejorCantidad) * 100.0 / validosTemporales);

            // Bit mask of the band's hours; for a band starting at 22 the bits are 22, 23, 0 and
            // 1.
            int mascaraFranja = 0;
            for (int offset = 0; offset < HORAS_FRANJA_PREDOMINANTE; offset++) {
                mascaraFranja |= 1 << ((mejorDesde + offset) % 24);
            }
            int diasConFranja = 0;
            // A day counts when its hour mask shares any bit with the band, that is when it had
            // any event inside the band.
            for (Integer mascaraDia : mascarasHorasPorDia.values()) {
                if (mascaraDia != null && (mascaraDia & mascaraFranja) != 0) {
                    diasConFranja++;
                }
            }
            temporal.setDiasConActividadFranjaPredominante(diasConFranja);
            temporal.setPorcentajeDiasConActividadFranjaPredominante(temporal.getDiasActivos() == 0
                    ? 0.0 : diasConFranja * 100.0 / temporal.getDiasActivos());
        }

        /**
         * Builds every cross and orders them by matching records descending, then subscriber label
         * ignoring case, then source id ascending.
         */
        private List<ResultadoCruceAbonadoFuente> construirCruces() {
            List<ResultadoCruceAbonadoFuente> salida = new ArrayList<>();
            for (AcumuladorCruce acumulador : cruces.values()) {
                salida.add(acumulador.construir());
            }
            salida.sort(Comparator.comparingLong(ResultadoCruceAbonadoFuente::getRegistrosCoincidentes)
                    .reversed()
                    .thenComparing(ResultadoCruceAbonadoFuente::getAbonadoVisible,
                            String.CASE_INSENSITIVE_ORDER)
                    .thenComparingLong(ResultadoCruceAbonadoFuente::getIdFuenteOtra));
            return salida;
        }
    }

    /**
     * Marks each capability as usable when its family is enabled and the data is sufficient, with
     * a message stating which condition failed.
     */
    private DisponibilidadAnalisisUnificado evaluarDisponibilidad(ResultadoAnalisisUnificado resultado) {
        DisponibilidadAnalisisUnificado d = new DisponibilidadAnalisisUnificado();
        ResumenUniversoAnaliticoUnificado r = resultado.getResumen();
        ConfiguracionUniversoAnalitico cfg = resultado.getConfiguracion();
        long total = r.getRegistrosTotales();

        d.establecer(CapacidadAnaliticaUnificada.RESUMEN_GENERAL, total > 0,
                total > 0 ? "Hay registros en el universo seleccionado."
                        : "El universo seleccionado no contiene registros.");

        // Uses the summary's dated count, which covers every record, not just those counted for
        // hour patterns.
        boolean patronesHabilitados = cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS);
        d.establecer(CapacidadAnaliticaUnificada.ACTIVIDAD_TEMPORAL,
                patronesHabilitados && r.getConFecha() > 0,
                !patronesHabilitados ? "Deshabilitado para esta ejecución."
                : (r.getConFecha() > 0 ? "Existen registros con fecha/hora reconocible."
                : "No hay fecha/hora reconocible para construir patrones temporales."));

        // Relations are available only when some direct relation exists, whichever relational path
        // produced it.
        boolean hayRelaciones = resultado.getRelacional() != null && resultado.getRelacional().getTotalRelacionesDirectas() > 0;
        boolean relacionesHabilitadas = cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES)
                || cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.CONTACTOS);
        d.establecer(CapacidadAnaliticaUnificada.CONTACTOS_RELACIONES, relacionesHabilitadas && hayRelaciones,
                !relacionesHabilitadas ? "Deshabilitado para esta ejecución."
                : (hayRelaciones ? "Existen relaciones numéricas trazables en el universo seleccionado."
                : "No se observaron pares numéricos suficientes para construir relaciones."));

        boolean hayIdentidadTecnica = resultado.getIdentidadTecnica() != null
                && resultado.getIdentidadTecnica().getRegistrosConDatoTecnico() > 0;
        boolean identidadHabilitada = cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA);
        d.establecer(CapacidadAnaliticaUnificada.IDENTIDADES_TECNICAS, identidadHabilitada && hayIdentidadTecnica,
                !identidadHabilitada ? "Deshabilitado para esta ejecución."
                : (hayIdentidadTecnica ? "Existen IMEI, IMSI o IP técnicamente analizables."
                : "No se observaron IMEI, IMSI o IP analizables."));

        boolean temporalHabilitada = cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES);
        // Both thresholds are checked separately, so two dated records and two records with
        // identity may be different records.
        boolean temporalAplicable = r.getConFecha() >= 2 && resultado.getRegistrosConIdentidadTecnica() >= 2;
        d.establecer(CapacidadAnaliticaUnificada.COINCIDENCIAS_TEMPORALES, temporalHabilitada && temporalAplicable,
                !temporalHabilitada ? "Deshabilitado para esta ejecución."
                : (temporalAplicable ? "Hay al menos dos observaciones temporales con identidad."
                : "Faltan observaciones temporales identificables para comparar."));

        ResultadoEspacialMovilidadUnificado espacial = resultado.getEspacialMovilidad();
        // A missing spatial result counts as zero observations, which makes the spatial and
        // mobility capabilities unavailable.
        long observacionesEspaciales = espacial == null ? 0L : espacial.getObservacionesEspacialesProcesadas();
        long observacionesEspacialesIdentificadas = espacial == null ? 0L : espacial.getObservacionesConIdentidad();
        boolean espacialHabilitada = cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES)
                || cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
        d.establecer(CapacidadAnaliticaUnificada.COINCIDENCIAS_ESPACIALES,
                espacialHabilitada && observacionesEspacialesIdentificadas >= 2,
                !espacialHabilitada ? "Deshabilitado para esta ejecución."
                : (observacionesEspacialesIdentificadas >= 2
                ? "Hay observaciones identificadas con geografía para evaluar el componente espacial."
                : "No hay suficientes observaciones identificadas con geografía."));

        boolean movilidadHabilitada = cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD);
        // Mobility uses all processed spatial observations, while spatial coincidences need
        // observations with identity.
        d.establecer(CapacidadAnaliticaUnificada.MOVILIDAD, movilidadHabilitada && observacionesEspaciales >= 2,
                !movilidadHabilitada ? "Deshabilitado para esta ejecución."
                : (observacionesEspaciales >= 2
                ? "Existe una secuencia de observaciones geográficas fechadas para evaluar movilidad."
                : "La selección no aporta una secuencia geográfica temporal suficiente."));

        // Availability of crosses between universes depends only on both repositories contributing
        // records, not on any selected family.
        boolean contieneAmbos = r.getRegistrosLlamadasSmsGprs() > 0 && r.getRegistrosOtrasFuentes() > 0;
        d.establecer(CapacidadAnaliticaUnificada.CRUCES_ENTRE_UNIVERSOS, contieneAmbos,
                contieneAmbos ? "Los dos repositorios aportan registros al mismo análisis."
                : "El universo efectivo no contiene registros de ambos repositorios.");
        return d;
    }

    /**
     * Builds the key-to-subscribers index from each subscriber's stored numeric keys and its
     * normalized main number.
     */
    private Map<String, List<EntidadAnalitica>> construirIndiceAbonados(Collection<EntidadAnalitica> entidades) {
        Map<String, List<EntidadAnalitica>> indice = new HashMap<>();
        if (entidades == null) {
            return indice;
        }
        for (EntidadAnalitica entidad : entidades) {
            // Entries without a positive subscriber id are left out, so they can never match.
            if (entidad == null || entidad.getIdAbonado() <= 0) {
                continue;
            }
            // The set removes duplicate keys, so a subscriber appears at most once in each key's
            // list.
            LinkedHashSet<String> claves = new LinkedHashSet<>();
            for (String clavePersistida : entidad.getClavesNumericas()) {
                // Stored keys are only trimmed and uppercased, while the main number goes through
                // the full normalizer first.
                String clave = normalizarClavePersistida(clavePersistida);
                if (!clave.isEmpty()) {
                    claves.add(clave);
                }
            }
            String principal = normalizarNumero(entidad.getNumeroPrincipal());
            if (!principal.isEmpty()) {
                claves.add(principal);
            }
            for (String clave : claves) {
                indice.computeIfAbsent(clave, ignorado -> new ArrayList<>()).add(entidad);
            }
        }
        return indice;
    }

    /**
     * Returns the trimmed normalized value, or the trimmed original when that is empty.
     */
    private String numeroPreferido(String normalizado, String original) {
        String n = limpiar(normalizado);
        return n.isEmpty() ? limpiar(original) : n;
    }

    /**
     * Normalizes and then trims and uppercases, so record keys match the index keys built by
     * construirIndiceAbonados.
     */
    private String normalizarNumero(String valor) {
        return normalizarClavePersistida(normalizadorNumero.normalizar(valor));
    }

    private String normalizarClavePersistida(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    /**
     * Zero and negative values give 0, and values above Integer.MAX_VALUE give Integer.MAX_VALUE.
     */
    private int saturarEntero(long valor) {
        if (valor <= 0) {
            return 0;
        }
        return valor > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) valor;
    }

    /**
     * Null becomes an empty string, so callers can test isEmpty without null checks.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Accumulates one cross between a subscriber, an other-source id and a number key: counts,
     * time span, first observed number and capped record samples.
     */
    private final class AcumuladorCruce {
        private final EntidadAnalitica entidad;
        private final String clave;
        private final long idFuente;
        private final String fuenteVisible;
        /**
         * Distinct records, counted when the trace key differs from the previous call's.
         */
        private long registros;
        /**
         * Every call counts, including a second match from the same record.
         */
        private long apariciones;
        private String numeroObservado;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        /**
         * Trace key of the last counted record; starting empty lets the first record count.
         */
        private String ultimaTrazaContada;
        private final List<ReferenciaRegistroAnalitico> muestras;

        private AcumuladorCruce(EntidadAnalitica entidad, String clave, long idFuente, String fuenteVisible) {
            this.entidad = entidad;
            this.clave = clave;
            // Negative source ids are stored as 0, the same group as records with no source id.
            this.idFuente = Math.max(0L, idFuente);
            this.fuenteVisible = limpiar(fuenteVisible);
            this.numeroObservado = "";
            this.ultimaTrazaContada = "";
            this.muestras = new ArrayList<>();
        }

        /**
         * Updates counts, the first observed number and the earliest and latest timestamps;
         * undated records change counts but not the time span.
         */
        private void registrar(RegistroAnaliticoUnificado registro, String numero) {
            apariciones++;
            // The first non-blank number is kept for display; later numbers with the same key are
            // ignored.
            if (numeroObservado.isEmpty()) {
                numeroObservado = limpiar(numero);
            }
            LocalDateTime momento = registro.getMomentoTemporal();
            if (momento != null) {
                if (primera == null || momento.isBefore(primera)) {
                    primera = momento;
                }
                if (ultima == null || momento.isAfter(ultima)) {
                    ultima = momento;
                }
            }
            // Only consecutive calls are deduplicated, which covers the two calls incorporar makes
            // for one record's origin and destination.
            String traza = registro.getClaveTrazabilidad();
            if (!traza.equals(ultimaTrazaContada)) {
                registros++;
                ultimaTrazaContada = traza;
                // Samples stop at the cap while registros keeps counting, so totals stay exact.
                if (muestras.size() < MAX_MUESTRAS_EVIDENCIA_POR_CRUCE) {
                    muestras.add(ReferenciaRegistroAnalitico.desde(registro));
                }
            }
        }

        private ResultadoCruceAbonadoFuente construir() {
            ResultadoCruceAbonadoFuente r = new ResultadoCruceAbonadoFuente();
            r.setIdAbonado(entidad.getIdAbonado());
            r.setAbonadoVisible(entidad.getEtiquetaVisible());
            r.setClaveNormalizada(clave);
            r.setNumeroObservado(numeroObservado);
            r.setIdFuenteOtra(idFuente);
            r.setFuenteVisible(fuenteVisible);
            r.setRegistrosCoincidentes(registros);
            r.setApariciones(apariciones);
            r.setPrimera(primera);
            r.setUltima(ultima);
            // The cap is passed again so the result enforces the same limit on its own list.
            for (ReferenciaRegistroAnalitico referencia : muestras) {
                r.agregarEvidenciaMuestra(referencia, MAX_MUESTRAS_EVIDENCIA_POR_CRUCE);
            }
            return r;
        }
    }

}
