/*
 * Finds pairs of entities whose observations fall within a fixed time window of each other.
 * Observations arrive one at a time through incorporar, and results are read back through obtener.
 * Each call first drops observations older than the window, then compares the new observation with
 * the latest observation of every other entity still present, updating one accumulator per pair.
 * Each accumulator counts episodes and tracks the shortest gap, the first and last episode times
 * and a few sample references. Going over the entity or pair limit sets completo to false; after
 * that, input is ignored and obtener returns an empty list.
 */
package Servicios;

import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaEntreEntidadesUnificada;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServicioCoincidenciasEntreEntidadesTemporales {

    /**
     * Limits on how many entities can be in the window at once and how many distinct pairs can
     * exist. Reaching either limit marks the whole result incomplete instead of truncating it.
     */
    private static final int MAX_IDENTIDADES_SIMULTANEAS = 10_000;
    private static final int MAX_PARES = 25_000;
    /**
     * Caps the references kept per pair. Each episode adds two, so at most six episodes are
     * sampled.
     */
    private static final int MAX_MUESTRA = 12;

    private final long ventanaSegundos;

    /**
     * Holds observations in arrival order. Eviction looks only at the head, so it relies on
     * moments arriving in non-decreasing order.
     */
    private final ArrayDeque<Observacion> recientes = new ArrayDeque<>();
    /**
     * Maps each entity key to its latest observation still inside the window; only these entries
     * are compared with new input.
     */
    private final Map<String, Observacion> ultimaPorEntidad = new HashMap<>();
    /**
     * Keyed by the ordered pair of entity keys, in first-seen order.
     */
    private final Map<String, AcPar> pares = new LinkedHashMap<>();

    /**
     * Once false, it stays false for the life of the instance.
     */
    private boolean completo = true;

    public ServicioCoincidenciasEntreEntidadesTemporales(
            long ventanaSegundos) {

        if (ventanaSegundos < 1L) {
            throw new IllegalArgumentException(
                    "Ventana temporal inválida"
            );
        }

        this.ventanaSegundos = ventanaSegundos;
    }

    public boolean isCompleto() {
        return completo;
    }

    /**
     * Adds one observation. Input with a null or blank key, a null moment or a null reference is
     * ignored, and so is every call made after a limit was exceeded.
     */
    public void incorporar(
            String clave,
            String visible,
            LocalDateTime momento,
            ReferenciaRegistroAnalitico referencia
    ) {

        if (!completo
                || clave == null
                || clave.trim().isEmpty()
                || momento == null
                || referencia == null) {
            return;
        }

        // With a 60-second window and a new moment of 10:01:30, observations before 10:00:30 are
        // evicted; one at exactly 10:00:30 stays.
        while (!recientes.isEmpty()
                && recientes.peekFirst()
                .momento
                .isBefore(momento.minusSeconds(ventanaSegundos))) {

            Observacion vieja = recientes.removeFirst();

            // The entry is removed only if it still points at the evicted object, so a newer
            // observation with the same key survives.
            if (ultimaPorEntidad.get(vieja.clave) == vieja) {
                ultimaPorEntidad.remove(vieja.clave);
            }
        }

        // A new key is refused once 10,000 distinct keys are active, and the run becomes
        // incomplete.
        if (ultimaPorEntidad.size() >= MAX_IDENTIDADES_SIMULTANEAS
                && !ultimaPorEntidad.containsKey(clave)) {

            completo = false;
            return;
        }

        Observacion actual = new Observacion(
                clave,
                visible,
                momento,
                referencia
        );

        for (Observacion anterior : ultimaPorEntidad.values()) {

            // Skips the entity itself, and any observation whose visible reference equals the new
            // one's, so those never form a pair.
            if (anterior.clave.equals(actual.clave)
                    || anterior.referencia
                    .getReferenciaVisible()
                    .equals(actual.referencia
                            .getReferenciaVisible())) {
                continue;
            }

            long segundos = Duration.between(
                    anterior.momento,
                    actual.momento
            ).getSeconds();

            // Gaps are whole seconds. Negative gaps, which come from out-of-order input, are
            // skipped, as are gaps longer than the window; a 60-second window accepts gaps from 0
            // to 60.
            if (segundos < 0L || segundos > ventanaSegundos) {
                continue;
            }

            // Sorting the two keys means A-B and B-A share one accumulator, and each visible label
            // stays attached to its own key.
            String a = anterior.clave.compareTo(actual.clave) < 0
                    ? anterior.clave
                    : actual.clave;

            String b = anterior.clave.compareTo(actual.clave) < 0
                    ? actual.clave
                    : anterior.clave;

            // The U+001F separator keeps "ab"+"c" and "a"+"bc" apart, as long as keys never
            // contain that character.
            String par = a + "\u001F" + b;

            AcPar ac = pares.get(par);

            if (ac == null) {

                // Creating pair number 25,001 marks the run incomplete and leaves the loop early,
                // and the current observation is not stored.
                if (pares.size() >= MAX_PARES) {
                    completo = false;
                    return;
                }

                ac = new AcPar(
                        a,
                        b,
                        a.equals(anterior.clave)
                                ? anterior.visible
                                : actual.visible,
                        b.equals(anterior.clave)
                                ? anterior.visible
                                : actual.visible
                );

                pares.put(par, ac);
            }

            ac.registrar(
                    anterior,
                    actual,
                    segundos,
                    ventanaSegundos
            );
        }

        // Replaces the previous latest observation for this key; the older entry can stay in
        // recientes until it is evicted.
        ultimaPorEntidad.put(clave, actual);
        recientes.addLast(actual);
    }

    /**
     * Returns one result per pair, with the most episodes first. ArrayList sort is stable, so
     * pairs with equal counts keep their first-seen order.
     */
    public List<ResultadoCoincidenciaEntreEntidadesUnificada>
    obtener() {

        if (!completo) {
            return Collections.emptyList();
        }

        List<ResultadoCoincidenciaEntreEntidadesUnificada> salida =
                new ArrayList<>(pares.size());

        for (AcPar ac : pares.values()) {
            salida.add(ac.construir());
        }

        salida.sort(
                Comparator.comparingLong(
                        ResultadoCoincidenciaEntreEntidadesUnificada::getEpisodios
                ).reversed()
        );

        return salida;
    }

    /**
     * Splits a stream of co-occurrence moments into episodes. The last moment is updated on every
     * call, so each gap is measured from the previous indication rather than from the start of the
     * episode. With ventana 60, moments at 0, 50 and 100 seconds form one episode, and a moment at
     * 200 starts a second one.
     */
    public static final class ContadorEpisodios {

        private LocalDateTime ultimoIndicio;

        public boolean nuevo(
                LocalDateTime momento,
                long ventana
        ) {

            // A null moment is ignored and does not reset the last indication.
            if (momento == null) {
                return false;
            }

            boolean empieza = ultimoIndicio == null
                    || Duration.between(
                    ultimoIndicio,
                    momento
            ).getSeconds() > ventana;

            ultimoIndicio = momento;
            return empieza;
        }
    }

    private static final class Observacion {

        final String clave;
        final String visible;
        final LocalDateTime momento;
        final ReferenciaRegistroAnalitico referencia;

        Observacion(
                String c,
                String v,
                LocalDateTime m,
                ReferenciaRegistroAnalitico r
        ) {

            clave = c;
            visible = v;
            momento = m;
            referencia = r;
        }
    }

    /**
     * Accumulates one pair; a and b are the sorted keys, each with its visible label.
     */
    private static final class AcPar {

        final String a;
        final String b;
        final String visibleA;
        final String visibleB;

        final ContadorEpisodios contador = new ContadorEpisodios();
        final List<ReferenciaRegistroAnalitico> muestras =
                new ArrayList<>();

        long episodios;
        long minima = Long.MAX_VALUE;

        LocalDateTime primera;
        LocalDateTime ultima;

        AcPar(
                String a,
                String b,
                String visibleA,
                String visibleB
        ) {

            this.a = a;
            this.b = b;
            this.visibleA = visibleA;
            this.visibleB = visibleB;
        }

        void registrar(
                Observacion anterior,
                Observacion actual,
                long segundos,
                long ventana
        ) {

            // The shortest gap is tracked across every indication, but the other fields change
            // only when an episode starts, so ultima is the start of the last episode.
            minima = Math.min(minima, segundos);

            if (!contador.nuevo(actual.momento, ventana)) {
                return;
            }

            episodios++;

            if (primera == null) {
                primera = actual.momento;
            }

            ultima = actual.momento;

            // The two separate checks mean that when 11 samples are already stored, only the
            // earlier reference is added.
            if (muestras.size() < MAX_MUESTRA) {
                muestras.add(anterior.referencia);
            }

            if (muestras.size() < MAX_MUESTRA) {
                muestras.add(actual.referencia);
            }
        }

        ResultadoCoincidenciaEntreEntidadesUnificada
        construir() {

            // A minima still at Long.MAX_VALUE is reported as 0.
            return new ResultadoCoincidenciaEntreEntidadesUnificada(
                    a,
                    b,
                    visibleA,
                    visibleB,
                    episodios,
                    minima == Long.MAX_VALUE ? 0L : minima,
                    primera,
                    ultima,
                    muestras
            );
        }
    }
}
