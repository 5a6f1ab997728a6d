/*
 * Replays the selected analytic universe in chronological order and hands the consumer only the
 * records that form an exact temporal episode. An episode is one of four kinds: two entities close
 * in time, one entity seen in two contexts, one entity followed by another, or an A-B-A
 * alternation. recorrer validates the query, loads each selected subscriber's normalized number
 * keys, and builds one EstadoConsulta for the query type. It then streams every in-period
 * observation through resolver into that state. Each state keeps only the last one or two
 * observations it needs and forwards matches through an EmisorUnico, which drops records already
 * emitted. principalesAbonados is filled by cargarClavesAbonados and read by resolver, so keys
 * must be loaded before any observation is resolved.
 */
package Servicios;

import DAO.AnalisisDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.ObservacionTemporalUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Reconstruye desde el dominio analítico unificado las referencias exactas de coincidencia temporal, sucesión y alternancia.
 * Recorre en orden cronológico el resultado analítico, filtra observaciones con momento dentro del intervalo de la consulta
 * y emite una sola vez cada registro asociado a un episodio completo.
 */
public final class ServicioReferenciasTemporalesExactasAnaliticas {

    /**
     * ASCII unit separator that splits the fields packed into the query's secondary value; see
     * separar.
     */
    private static final String SEP = "\u001F";

    private final AnalisisDAO analisisDAO;
    private final NormalizadorNumeroAbonado normalizadorNumero;

    /**
     * Creates its own DAO and number normalizer; nothing is injected.
     */
    public ServicioReferenciasTemporalesExactasAnaliticas() {
        this.analisisDAO = new AnalisisDAO();
        this.normalizadorNumero = new NormalizadorNumeroAbonado();
    }

    /**
     * True only for the four exact temporal query types; a null query or type yields false, and
     * recorrer rejects any query for which this is false.
     */
    public boolean aplica(ConsultaReferenciasContextualesAnaliticas consulta) {
        if (consulta == null || consulta.getTipo() == null) {
            return false;
        }
        switch (consulta.getTipo()) {
            case COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA:
            case COINCIDENCIA_TEMPORAL_EXACTA:
            case SUCESION_TEMPORAL_EXACTA:
            case ALTERNANCIA_TEMPORAL_EXACTA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Recorre las referencias completas. Devuelve false cuando el consumidor solicita detener el recorrido
     * o cuando el hilo es interrumpido.
     */
    public boolean recorrer(ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta,
            Predicate<RegistroAnaliticoUnificado> consumidor) {
        // Argument checks run before any data is loaded, so an invalid call throws
        // IllegalArgumentException without touching the DAO.
        if (resultado == null || resultado.getConfiguracion() == null) {
            throw new IllegalArgumentException("No existe un resultado analítico vigente para reconstruir referencias temporales.");
        }
        if (!aplica(consulta)) {
            throw new IllegalArgumentException("La consulta no corresponde a una referencia temporal exacta.");
        }
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor de referencias es obligatorio.");
        }

        ConfiguracionUniversoAnalitico configuracion = resultado.getConfiguracion();
        // Must run before any call to resolver, since it also fills principalesAbonados; an empty
        // map means no subscriber observation can resolve.
        Map<Long, Set<String>> clavesAbonados = cargarClavesAbonados(configuracion);
        // Chooses the state machine from the query type; a malformed descriptor surfaces here as
        // IllegalStateException.
        EstadoConsulta estado = construirEstado(consulta, clavesAbonados, consumidor);

        // The callback returns false to stop the chronological walk, either when the thread is
        // interrupted or when the state reports that the consumer refused a record.
        boolean completo = new ServicioUniversoAnaliticoUnificado().recorrerCronologicamente(configuracion, registro -> {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            // A single record may carry several temporal observations, and each is fed to the
            // state separately, in the order the adapter returns them.
            for (ObservacionTemporalUnificada observacion : AdaptadorObservacionesUniversoParametrizado.temporales(registro)) {
                // Observations without a moment or outside the query period are dropped before
                // resolving, so they never reset or break an episode in progress.
                if (observacion == null || observacion.getMomento() == null || !enPeriodoConsulta(observacion.getMomento(), consulta)) {
                    continue;
                }
                // Observations that resolver cannot place (unknown subscriber, number not owned by
                // it, missing source) are skipped the same way.
                ObservacionExacta resuelta = resolver(observacion, registro, clavesAbonados);
                if (resuelta == null) {
                    continue;
                }
                // False here means the consumer asked to stop, so the walk ends at once.
                if (!estado.incorporar(resuelta)) {
                    return false;
                }
            }
            return !Thread.currentThread().isInterrupted();
        });
        // An interruption that arrives after the last record still turns a completed walk into
        // false.
        return completo && !Thread.currentThread().isInterrupted();
    }

    /**
     * recorrer calls aplica first, so the default branch is not reached from there; it keeps the
     * switch exhaustive.
     */
    private EstadoConsulta construirEstado(ConsultaReferenciasContextualesAnaliticas consulta,
            Map<Long, Set<String>> clavesAbonados,
            Predicate<RegistroAnaliticoUnificado> consumidor) {
        switch (consulta.getTipo()) {
            case COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA:
                return construirCoincidenciaEntidades(consulta, consumidor);
            case COINCIDENCIA_TEMPORAL_EXACTA:
                return construirCoincidencia(consulta, consumidor);
            case SUCESION_TEMPORAL_EXACTA:
                return construirSucesion(consulta, consumidor);
            case ALTERNANCIA_TEMPORAL_EXACTA:
                return construirAlternancia(consulta, consumidor);
            default:
                throw new IllegalArgumentException("Tipo temporal exacto no soportado.");
        }
    }

    /**
     * The descriptor is keyB, SEP, window, and the first key comes from the query value. Example:
     * value ' 600123 ' with secondary '600456' SEP '30' gives a='600123', b='600456' and a
     * 30-second window. A zero, negative or unparsable window, equal keys or an empty key throw.
     */
    private EstadoConsulta construirCoincidenciaEntidades(ConsultaReferenciasContextualesAnaliticas consulta,
            Predicate<RegistroAnaliticoUnificado> consumidor) {
        String[] partes = separar(consulta.getValorSecundario());
        if (partes.length < 2) {
            throw new IllegalStateException("Falta clave/ventana temporal del par");
        }
        String a = normalizarClavePersistida(consulta.getValor());
        String b = normalizarClavePersistida(partes[0]);
        long ventana = enteroPositivo(partes[1], 0L);
        if (a.isEmpty() || b.isEmpty() || a.equals(b) || ventana <= 0L) {
            throw new IllegalStateException("Par temporal inválido");
        }
        return new EstadoCoincidenciaEntidades(a, b, ventana, consumidor);
    }

    /**
     * The descriptor is contextA, SEP, contextB, SEP, window. A negative or unparsable window
     * falls back to 60 seconds, while an explicit 0 is kept and then matches only observations
     * within the same second. The contexts must differ ignoring case, so an observation matches at
     * most one of them.
     */
    private EstadoConsulta construirCoincidencia(ConsultaReferenciasContextualesAnaliticas consulta,
            Predicate<RegistroAnaliticoUnificado> consumidor) {
        String[] descriptor = separar(consulta.getValorSecundario());
        if (descriptor.length < 3) {
            throw new IllegalStateException("La coincidencia temporal exacta no conserva sus contextos y ventana.");
        }
        String contextoA = limpiar(descriptor[0]);
        String contextoB = limpiar(descriptor[1]);
        long ventana = enteroPositivo(descriptor[2], 60L);
        String claveEntidad = normalizarClavePersistida(consulta.getValor());
        if (claveEntidad.isEmpty() || contextoA.isEmpty() || contextoB.isEmpty() || contextoA.equalsIgnoreCase(contextoB)) {
            throw new IllegalStateException("La coincidencia temporal exacta no conserva una identidad/contextos válidos.");
        }
        return new EstadoCoincidencia(claveEntidad, contextoA, contextoB, ventana, consumidor);
    }

    /**
     * The descriptor is keyB, SEP, sourceId, SEP, window. A positive source id selects the
     * per-source succession over entity keys. Otherwise both keys must have the form ABONADO:n
     * with distinct positive ids (e.g. 'abonado: 42' parses to 42), and the general variant
     * compares subscriber ids instead.
     */
    private EstadoConsulta construirSucesion(ConsultaReferenciasContextualesAnaliticas consulta,
            Predicate<RegistroAnaliticoUnificado> consumidor) {
        String[] descriptor = separar(consulta.getValorSecundario());
        if (descriptor.length < 3) {
            throw new IllegalStateException("La sucesión temporal exacta no conserva identidad, fuente y ventana.");
        }
        String a = normalizarClavePersistida(consulta.getValor());
        String b = normalizarClavePersistida(descriptor[0]);
        long idFuente = enteroPositivo(descriptor[1], 0L);
        long ventana = enteroPositivo(descriptor[2], 60L);
        if (a.isEmpty() || b.isEmpty()) {
            throw new IllegalStateException("La sucesión temporal exacta no conserva claves válidas.");
        }
        if (idFuente > 0L) {
            return new EstadoSucesion(a, b, idFuente, ventana, consumidor);
        }
        long idA = idAbonadoDesdeClaveSecuencia(a);
        long idB = idAbonadoDesdeClaveSecuencia(b);
        if (idA <= 0L || idB <= 0L || idA == idB) {
            throw new IllegalStateException("La sucesión GENERAL no conserva abonados válidos.");
        }
        return new EstadoSucesionGeneral(idA, idB, ventana, consumidor);
    }

    /**
     * Same descriptor layout and source/general split as construirSucesion, but it builds the
     * alternation states.
     */
    private EstadoConsulta construirAlternancia(ConsultaReferenciasContextualesAnaliticas consulta,
            Predicate<RegistroAnaliticoUnificado> consumidor) {
        String[] descriptor = separar(consulta.getValorSecundario());
        if (descriptor.length < 3) {
            throw new IllegalStateException("La alternancia temporal exacta no conserva identidad, fuente y ventana.");
        }
        String a = normalizarClavePersistida(consulta.getValor());
        String b = normalizarClavePersistida(descriptor[0]);
        long idFuente = enteroPositivo(descriptor[1], 0L);
        long ventana = enteroPositivo(descriptor[2], 60L);
        if (a.isEmpty() || b.isEmpty()) {
            throw new IllegalStateException("La alternancia temporal exacta no conserva claves válidas.");
        }
        if (idFuente > 0L) {
            return new EstadoAlternancia(a, b, idFuente, ventana, consumidor);
        }
        long idA = idAbonadoDesdeClaveSecuencia(a);
        long idB = idAbonadoDesdeClaveSecuencia(b);
        if (idA <= 0L || idB <= 0L || idA == idB) {
            throw new IllegalStateException("La alternancia GENERAL no conserva abonados válidos.");
        }
        return new EstadoAlternanciaGeneral(idA, idB, ventana, consumidor);
    }

    /**
     * Receives resolved observations in chronological order; it returns false only when the
     * consumer refused a record, which stops recorrer.
     */
    private interface EstadoConsulta {

        boolean incorporar(ObservacionExacta observacion);
    }

    /**
     * Shared by every state so that each record is forwarded at most once per walk, even when
     * overlapping episodes contain it.
     */
    private static final class EmisorUnico {

        private final Predicate<RegistroAnaliticoUnificado> consumidor;
        /**
         * Persistent keys already forwarded; the set grows for the whole walk.
         */
        private final Set<String> emitidas = new LinkedHashSet<>();

        private EmisorUnico(Predicate<RegistroAnaliticoUnificado> consumidor) {
            this.consumidor = consumidor;
        }

        private boolean emitir(ObservacionExacta observacion) {
            if (observacion == null || observacion.registro == null) {
                return true;
            }
            // A record whose persistent key is empty is not tracked and reaches the consumer every
            // time it is part of an episode. A duplicate returns true, so skipping it never stops
            // the walk.
            String clave = clavePersistente(observacion.registro);
            if (!clave.isEmpty() && !emitidas.add(clave)) {
                return true;
            }
            return consumidor.test(observacion.registro);
        }
    }

    /**
     * Pairs an observation of entity a with the latest observation of entity b, or the reverse,
     * when the later one falls within the window.
     */
    private static final class EstadoCoincidenciaEntidades implements EstadoConsulta {

        private final String a;
        private final String b;
        private final long ventana;
        private final EmisorUnico emisor;
        /**
         * Latest observation of each entity, replaced on every observation of it, so each new
         * observation is compared with only one candidate.
         */
        private ObservacionExacta ultimaA;
        private ObservacionExacta ultimaB;
        /**
         * Episode counter from the entity coincidence service; its nuevo result gates each
         * emission.
         */
        private final ServicioCoincidenciasEntreEntidadesTemporales.ContadorEpisodios contador
                = new ServicioCoincidenciasEntreEntidadesTemporales.ContadorEpisodios();

        EstadoCoincidenciaEntidades(String a, String b, long ventana,
                Predicate<RegistroAnaliticoUnificado> consumidor) {
            this.a = a;
            this.b = b;
            this.ventana = ventana;
            this.emisor = new EmisorUnico(consumidor);
        }

        @Override
        public boolean incorporar(ObservacionExacta actual) {
            if (actual == null) {
                return true;
            }
            boolean esA = a.equals(actual.claveEntidad);
            boolean esB = b.equals(actual.claveEntidad);
            if (!esA && !esB) {
                return true;
            }
            // Example with a 30-second window: B at 10:00:00 then A at 10:00:20 gives d = 20, and
            // both are emitted, B first. A at 10:00:40 would give 40 and emit nothing, though it
            // still becomes ultimaA.
            ObservacionExacta otra = esA ? ultimaB : ultimaA;
            // Two observations from the same record never pair; records with no persistent key
            // both give an empty string, so they also compare as the same record here.
            if (otra != null && !clavePersistente(otra.registro).equals(clavePersistente(actual.registro))) {
                long d = Duration.between(otra.momento, actual.momento).getSeconds();
                // nuevo is evaluated only after both time checks pass, so it sees only pairs
                // already inside the window.
                if (d >= 0L && d <= ventana && contador.nuevo(actual.momento, ventana)) {
                    if (!emisor.emitir(otra) || !emisor.emitir(actual)) {
                        return false;
                    }
                }
            }
            if (esA) {
                ultimaA = actual;
            } else {
                ultimaB = actual;
            }
            return true;
        }
    }

    /**
     * Matches one entity seen in two contexts, such as a subscriber context GENERAL:ABONADO:7 and
     * a source context OTRA_FUENTE:3, when the second sighting follows the first within the
     * window.
     */
    private static final class EstadoCoincidencia implements EstadoConsulta {

        private final String claveEntidad;
        private final String contextoA;
        private final String contextoB;
        private final long ventanaSegundos;
        private final EmisorUnico emisor;
        /**
         * Latest observation per context, keyed by the configured context strings rather than the
         * observation's spelling, so case differences map to the same slot.
         */
        private final Map<String, ObservacionExacta> ultimaPorContexto = new LinkedHashMap<>();

        private EstadoCoincidencia(String claveEntidad, String contextoA, String contextoB,
                long ventanaSegundos, Predicate<RegistroAnaliticoUnificado> consumidor) {
            this.claveEntidad = claveEntidad;
            this.contextoA = contextoA;
            this.contextoB = contextoB;
            this.ventanaSegundos = ventanaSegundos;
            this.emisor = new EmisorUnico(consumidor);
        }

        @Override
        public boolean incorporar(ObservacionExacta actual) {
            // Only observations resolved to the queried entity key count. For subscriber
            // observations that key is the subscriber's principal number; for source observations
            // it is the normalized A number.
            if (!claveEntidad.equals(actual.claveEntidad)) {
                return true;
            }
            boolean esA = contextoA.equalsIgnoreCase(actual.contextoClave);
            boolean esB = contextoB.equalsIgnoreCase(actual.contextoClave);
            if (!esA && !esB) {
                return true;
            }
            // The current observation is compared with the latest one of the opposite context; a
            // repeat in the same context only replaces that context's slot.
            String otro = esA ? contextoB : contextoA;
            ObservacionExacta anterior = ultimaPorContexto.get(otro);
            if (anterior != null) {
                long diferencia = Duration.between(anterior.momento, actual.momento).getSeconds();
                if (diferencia >= 0L && diferencia <= ventanaSegundos) {
                    if (!emisor.emitir(anterior)) {
                        return false;
                    }
                    if (!emisor.emitir(actual)) {
                        return false;
                    }
                }
            }
            ultimaPorContexto.put(esA ? contextoA : contextoB, actual);
            return true;
        }
    }

    /**
     * Detects subscriber idA immediately followed by subscriber idB among unambiguous subscriber
     * observations.
     */
    private static final class EstadoSucesionGeneral implements EstadoConsulta {

        private final long idA;
        private final long idB;
        private final long ventanaSegundos;
        private final EmisorUnico emisor;
        /**
         * Latest unambiguous subscriber observation of any subscriber, so a third subscriber seen
         * between A and B breaks the pair. Example with a 60-second window: A at 10:00:00 then B
         * at 10:00:45 emits both, but A, C, B emits nothing.
         */
        private ObservacionExacta ultimaGeneral;

        private EstadoSucesionGeneral(long idA, long idB, long ventanaSegundos,
                Predicate<RegistroAnaliticoUnificado> consumidor) {
            this.idA = idA;
            this.idB = idB;
            this.ventanaSegundos = ventanaSegundos;
            this.emisor = new EmisorUnico(consumidor);
        }

        @Override
        public boolean incorporar(ObservacionExacta actual) {
            // Only subscriber observations whose record relates to exactly one subscriber take
            // part; source observations carry no subscriber id.
            if (actual == null || actual.idAbonado == null || !actual.generalUnivoco) {
                return true;
            }
            if (ultimaGeneral != null) {
                long gap = Duration.between(ultimaGeneral.momento, actual.momento).getSeconds();
                // Comparing a Long field with a long unboxes it, so the ids are compared by value.
                if (gap >= 0L && gap <= ventanaSegundos
                        && ultimaGeneral.idAbonado == idA && actual.idAbonado == idB
                        && ultimaGeneral.idAbonado.longValue() != actual.idAbonado.longValue()) {
                    if (!emisor.emitir(ultimaGeneral)) {
                        return false;
                    }
                    if (!emisor.emitir(actual)) {
                        return false;
                    }
                }
            }
            // Advances on every accepted observation, so only adjacent observations are ever
            // compared.
            ultimaGeneral = actual;
            return true;
        }
    }

    /**
     * Detects the exact sequence idA, idB, idA over three consecutive unambiguous subscriber
     * observations, with each step inside the window.
     */
    private static final class EstadoAlternanciaGeneral implements EstadoConsulta {

        private final long idA;
        private final long idB;
        private final long ventanaSegundos;
        private final EmisorUnico emisor;
        /**
         * Sliding pair holding the two previous unambiguous subscriber observations.
         */
        private ObservacionExacta penultimaGeneral;
        private ObservacionExacta ultimaGeneral;

        private EstadoAlternanciaGeneral(long idA, long idB, long ventanaSegundos,
                Predicate<RegistroAnaliticoUnificado> consumidor) {
            this.idA = idA;
            this.idB = idB;
            this.ventanaSegundos = ventanaSegundos;
            this.emisor = new EmisorUnico(consumidor);
        }

        @Override
        public boolean incorporar(ObservacionExacta actual) {
            if (actual == null || actual.idAbonado == null || !actual.generalUnivoco) {
                return true;
            }
            if (penultimaGeneral != null && ultimaGeneral != null) {
                long gap1 = Duration.between(penultimaGeneral.momento, ultimaGeneral.momento).getSeconds();
                long gap2 = Duration.between(ultimaGeneral.momento, actual.momento).getSeconds();
                // Example with a 60-second window: A at 10:00:00, B at 10:00:30 and A at 10:01:00
                // give gaps of 30 and 30, so all three are emitted. A later B and A within the
                // window form A, B, A again; the A shared with the earlier triple is skipped by
                // EmisorUnico.
                if (gap1 >= 0L && gap1 <= ventanaSegundos && gap2 >= 0L && gap2 <= ventanaSegundos
                        && penultimaGeneral.idAbonado == idA && ultimaGeneral.idAbonado == idB
                        && actual.idAbonado == idA) {
                    if (!emisor.emitir(penultimaGeneral)) {
                        return false;
                    }
                    if (!emisor.emitir(ultimaGeneral)) {
                        return false;
                    }
                    if (!emisor.emitir(actual)) {
                        return false;
                    }
                }
            }
            penultimaGeneral = ultimaGeneral;
            ultimaGeneral = actual;
            return true;
        }
    }

    /**
     * Per-source succession: entity key claveA followed by claveB among observations of a single
     * other source.
     */
    private static final class EstadoSucesion implements EstadoConsulta {

        private final String claveA;
        private final String claveB;
        private final long idFuente;
        private final long ventanaSegundos;
        private final EmisorUnico emisor;
        /**
         * Latest observation of the source; after a run of the same entity it holds the run's last
         * observation, so the gap is measured from there.
         */
        private ObservacionExacta ultima;

        private EstadoSucesion(String claveA, String claveB, long idFuente,
                long ventanaSegundos, Predicate<RegistroAnaliticoUnificado> consumidor) {
            this.claveA = claveA;
            this.claveB = claveB;
            this.idFuente = idFuente;
            this.ventanaSegundos = ventanaSegundos;
            this.emisor = new EmisorUnico(consumidor);
        }

        @Override
        public boolean incorporar(ObservacionExacta actual) {
            // The null check must come first, because comparing a null Long with a long would
            // unbox it and throw NullPointerException. Subscriber observations always have a null
            // source id.
            if (actual.idFuenteOtra == null || actual.idFuenteOtra != idFuente) {
                return true;
            }
            if (ultima == null) {
                ultima = actual;
                return true;
            }
            long gap = Duration.between(ultima.momento, actual.momento).getSeconds();
            // A negative or too long gap restarts the search from the current observation.
            if (gap < 0L || gap > ventanaSegundos) {
                ultima = actual;
                return true;
            }
            // Example with a 60-second window: A at 10:00:00, A at 10:00:10, then B at 10:00:50
            // emits A at 10:00:10 and B (gap 40); the first A is never emitted.
            if (ultima.claveEntidad.equals(actual.claveEntidad)) {
                ultima = actual;
                return true;
            }
            if (claveA.equals(ultima.claveEntidad) && claveB.equals(actual.claveEntidad)) {
                if (!emisor.emitir(ultima)) {
                    return false;
                }
                if (!emisor.emitir(actual)) {
                    return false;
                }
            }
            ultima = actual;
            return true;
        }
    }

    /**
     * Per-source alternation claveA, claveB, claveA, where each change of entity happens within
     * the window of the previous observation.
     */
    private static final class EstadoAlternancia implements EstadoConsulta {

        private final String claveA;
        private final String claveB;
        private final long idFuente;
        private final long ventanaSegundos;
        private final EmisorUnico emisor;
        /**
         * Observation of the entity before the current run. When set, its entity always differs
         * from ultima's, because it is assigned only when the entity changes.
         */
        private ObservacionExacta anteriorDistinta;
        private ObservacionExacta ultima;

        private EstadoAlternancia(String claveA, String claveB, long idFuente,
                long ventanaSegundos, Predicate<RegistroAnaliticoUnificado> consumidor) {
            this.claveA = claveA;
            this.claveB = claveB;
            this.idFuente = idFuente;
            this.ventanaSegundos = ventanaSegundos;
            this.emisor = new EmisorUnico(consumidor);
        }

        @Override
        public boolean incorporar(ObservacionExacta actual) {
            if (actual.idFuenteOtra == null || actual.idFuenteOtra != idFuente) {
                return true;
            }
            if (ultima == null) {
                ultima = actual;
                return true;
            }
            long gap = Duration.between(ultima.momento, actual.momento).getSeconds();
            // A gap outside the window also forgets the earlier entity, so an alternation cannot
            // span that gap.
            if (gap < 0L || gap > ventanaSegundos) {
                anteriorDistinta = null;
                ultima = actual;
                return true;
            }
            // A repeat of the same entity extends the run while anteriorDistinta is kept, so
            // gapAnterior is measured up to the run's latest observation.
            if (ultima.claveEntidad.equals(actual.claveEntidad)) {
                ultima = actual;
                return true;
            }
            // Example with a 60-second window: A at 10:00:00, B at 10:00:30, then A at 10:00:50
            // gives gap 20 and gapAnterior 30, and the keys read A, B, A, so all three are
            // emitted.
            if (anteriorDistinta != null && anteriorDistinta.claveEntidad.equals(actual.claveEntidad)) {
                long gapAnterior = Duration.between(anteriorDistinta.momento, ultima.momento).getSeconds();
                if (gapAnterior >= 0L && gapAnterior <= ventanaSegundos
                        && claveA.equals(anteriorDistinta.claveEntidad)
                        && claveB.equals(ultima.claveEntidad)
                        && claveA.equals(actual.claveEntidad)) {
                    if (!emisor.emitir(anteriorDistinta)) {
                        return false;
                    }
                    if (!emisor.emitir(ultima)) {
                        return false;
                    }
                    if (!emisor.emitir(actual)) {
                        return false;
                    }
                }
            }
            // At every change of entity, the old last observation becomes the earlier distinct
            // one.
            anteriorDistinta = ultima;
            ultima = actual;
            return true;
        }
    }

    /**
     * An observation reduced to what the states compare (entity key, context, moment) plus the
     * record to emit.
     */
    private static final class ObservacionExacta {

        private final String claveEntidad;
        private final String contextoClave;
        private final LocalDateTime momento;
        private final RegistroAnaliticoUnificado registro;
        /**
         * Set only for source observations; idAbonado and generalUnivoco are set only for
         * subscriber observations.
         */
        private final Long idFuenteOtra;
        private final Long idAbonado;
        private final boolean generalUnivoco;

        private ObservacionExacta(String claveEntidad, String contextoClave, LocalDateTime momento,
                RegistroAnaliticoUnificado registro, Long idFuenteOtra,
                Long idAbonado, boolean generalUnivoco) {
            this.claveEntidad = claveEntidad;
            this.contextoClave = contextoClave;
            this.momento = momento;
            this.registro = registro;
            this.idFuenteOtra = idFuenteOtra;
            this.idAbonado = idAbonado;
            this.generalUnivoco = generalUnivoco;
        }
    }

    /**
     * Reads the id from a key of the form ABONADO:n, ignoring case and spaces. Any other form, or
     * an unparsable number, gives 0, which the builders reject.
     */
    private static long idAbonadoDesdeClaveSecuencia(String clave) {
        String v = limpiar(clave).toUpperCase(Locale.ROOT);
        String prefijo = "ABONADO:";
        if (!v.startsWith(prefijo)) {
            return 0L;
        }
        try {
            return Long.parseLong(v.substring(prefijo.length()).trim());
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * Both bounds are inclusive, and a null bound leaves that side open.
     */
    private boolean enPeriodoConsulta(LocalDateTime momento, ConsultaReferenciasContextualesAnaliticas consulta) {
        if (momento == null) {
            return false;
        }
        if (consulta.getDesde() != null && momento.isBefore(consulta.getDesde())) {
            return false;
        }
        if (consulta.getHasta() != null && momento.isAfter(consulta.getHasta())) {
            return false;
        }
        return true;
    }

    /**
     * Applies the subscriber number normalizer, then the same trim and upper-casing used for
     * persisted keys, so both sides of each comparison share one form.
     */
    private String normalizarNumero(String valor) {
        return normalizarClavePersistida(normalizadorNumero.normalizar(valor));
    }

    /**
     * Principal identity per subscriber id, written by cargarClavesAbonados and read by resolver.
     * It is an instance field, so every call on the same instance shares it.
     */
    private final Map<Long, String> principalesAbonados = new HashMap<>();

    /**
     * Returns the set of normalized numbers owned by each selected subscriber and records each
     * one's principal key. The map is empty when the universe excludes calls/SMS/GPRS or selects
     * no subscriber.
     */
    private Map<Long, Set<String>> cargarClavesAbonados(ConfiguracionUniversoAnalitico configuracion) {
        if (configuracion == null
                || !configuracion.getUniversoDatos().incluyeLlamadasSmsGprs()
                || configuracion.getIdsAbonados().isEmpty()) {
            return Collections.emptyMap();
        }
        Set<Long> requeridos = new LinkedHashSet<>(configuracion.getIdsAbonados());
        Map<Long, Set<String>> salida = new HashMap<>();
        // Entities outside the selection are skipped; a second entity with the same id replaces
        // the keys of the first.
        for (EntidadAnalitica entidad : analisisDAO.listarEntidades(false)) {
            if (entidad == null || !requeridos.contains(entidad.getIdAbonado())) {
                continue;
            }
            LinkedHashSet<String> claves = new LinkedHashSet<>();
            for (String clave : entidad.getClavesNumericas()) {
                String n = normalizarClavePersistida(clave);
                if (!n.isEmpty()) {
                    claves.add(n);
                }
            }
            // The principal number is added to the numeric keys, so an observation made with it
            // also resolves.
            String principal = normalizarNumero(entidad.getNumeroPrincipal());
            if (!principal.isEmpty()) {
                claves.add(principal);
            }
            salida.put(entidad.getIdAbonado(), claves);
            String principalNormalizada = normalizarNumero(entidad.getNumeroPrincipal());
            // When the principal number normalizes to empty, the first non-empty key in insertion
            // order is used as the identity instead.
            principalesAbonados.put(entidad.getIdAbonado(), principalNormalizada.isEmpty()
                    ? primeraClave(claves) : principalNormalizada);
        }
        // Every selected subscriber must be found; otherwise the reconstruction aborts rather than
        // silently dropping its observations.
        if (!salida.keySet().containsAll(requeridos)) {
            throw new IllegalStateException("No pudieron recuperarse todas las identidades seleccionadas para reconstruir la referencia temporal.");
        }
        return salida;
    }

    /**
     * Returns the first non-empty normalized key in iteration order, or an empty string.
     */
    private static String primeraClave(Set<String> claves) {
        if (claves == null || claves.isEmpty()) {
            return "";
        }
        for (String clave : claves) {
            String n = normalizarClavePersistida(clave);
            if (!n.isEmpty()) {
                return n;
            }
        }
        return "";
    }

    /**
     * Turns a raw observation into the identity, context and ids the states compare, or returns
     * null when it cannot take part.
     */
    private ObservacionExacta resolver(ObservacionTemporalUnificada observacion,
            RegistroAnaliticoUnificado registro,
            Map<Long, Set<String>> clavesAbonados) {
        // A subscriber observation counts only when its A number belongs to that subscriber's
        // loaded keys. Its identity then becomes the principal key, so all of the subscriber's
        // numbers merge into one entity.
        if (observacion.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
            Long id = observacion.getIdAbonado();
            if (id == null || id <= 0L) {
                return null;
            }
            Set<String> claves = clavesAbonados.getOrDefault(id, Collections.<String>emptySet());
            if (claves.isEmpty()) {
                return null;
            }
            String claveA = normalizarNumero(observacion.getNumeroA());
            normalizarNumero(observacion.getNumeroB());
            if (!claveA.isEmpty() && claves.contains(claveA)) {
                // Falls back to the matched number when no principal was recorded for the id.
                String clave = principalesAbonados.getOrDefault(id, claveA);
                if (clave.isEmpty()) {
                    return null;
                }
                // En GENERAL la identidad es la clave principal del abonado y el contexto es el propio abonado.
                return new ObservacionExacta(
                        clave,
                        "GENERAL:ABONADO:" + id,
                        observacion.getMomento(),
                        registro,
                        null,
                        id,
                        registro.getIdsAbonadosRelacionados().size() == 1);
            }
            return null;
        }
        // Any other origin is treated as a source observation: its identity is the normalized A
        // number, and it needs a positive source id.
        String clave = normalizarNumero(observacion.getNumeroA());
        Long idFuente = observacion.getIdFuenteOtra();
        if (clave.isEmpty() || idFuente == null || idFuente <= 0L) {
            return null;
        }
        return new ObservacionExacta(clave, "OTRA_FUENTE:" + idFuente, observacion.getMomento(), registro, idFuente, null, false);
    }

    /**
     * The limit of -1 keeps trailing empty fields, so 'X' followed by SEP gives two parts, not
     * one. A null descriptor gives no parts and fails every length check.
     */
    private static String[] separar(String descriptor) {
        return descriptor == null ? new String[0] : descriptor.split(SEP, -1);
    }

    /**
     * Zero is kept, while a negative, empty or unparsable value returns the default: ' 90 ' gives
     * 90, and '-5' gives the default.
     */
    private static long enteroPositivo(String valor, long porDefecto) {
        try {
            long n = Long.parseLong(limpiar(valor));
            return n >= 0L ? n : porDefecto;
        } catch (Exception ex) {
            return porDefecto;
        }
    }

    /**
     * Identity used for de-duplication: G:event for calls/SMS/GPRS records, O:source:record
     * otherwise, or empty when an id is missing.
     */
    private static String clavePersistente(RegistroAnaliticoUnificado registro) {
        if (registro == null || registro.getOrigenDatos() == null) {
            return "";
        }
        if (registro.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
            return registro.getIdEvento() == null ? "" : "G:" + registro.getIdEvento();
        }
        if (registro.getIdFuenteOtra() == null || registro.getIdRegistroOtraFuente() == null) {
            return "";
        }
        return "O:" + registro.getIdFuenteOtra() + ":" + registro.getIdRegistroOtraFuente();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Locale.ROOT makes upper-casing independent of the default locale, so keys compare the same
     * on every machine.
     */
    private static String normalizarClavePersistida(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }
}
