/*
 * Turns coverage representations into weighted heat points for the general map. preparar filters
 * out invalid, unassigned and general-context entries, counts each remaining event once through
 * registrarEventoUnico, and drops it into a floor-based grid cell whose size resolverPaso picks
 * from the input count. Each cell's Acumulador averages its coordinates and weighs the point by
 * its event count, and Resultado carries the points, the event total, the largest weight and the
 * step. Duplicate tracking lives only within one call.
 */
package Vista_Previa.service;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.PuntoCalorVP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Construye el agregado usado por el mapa general (modo mapa de calor).
 *
 * Recibe PoligonoCoberturaVP y produce puntos ponderados por cantidad de
 * eventos unicos asociados a abonados, no por cantidad de poligonos.
 *
 * El agregado se hace por grilla geografica en grados, redondeando hacia abajo.
 * El paso de la grilla crece con la cantidad de representaciones de entrada.
 */
public final class ServicioMapaCalorGeneral {

    /** Paso aproximado de ~28 metros en latitud. */
    private static final double PASO_BASE_GRADOS = 0.00025;
    private static final double PASO_MEDIO_GRADOS = 0.00050;
    private static final double PASO_GRANDE_GRADOS = 0.00100;

    /**
     * Returns the empty result for null or empty input, on thread interruption (partial cells are
     * dropped) and when nothing passes the filters; the input count is then reported as 0.
     */
    public Resultado preparar(Collection<PoligonoCoberturaVP> representaciones) {
        if (representaciones == null || representaciones.isEmpty()) {
            return Resultado.vacio();
        }
        int cantidadEntrada = representaciones.size();
        double paso = resolverPaso(cantidadEntrada);
        // Insertion order keeps the output points in the order their cells were first hit.
        Map<ClaveGrilla, Acumulador> acumulados = new LinkedHashMap<>();
        IntSetCompacto idsEventosContados = new IntSetCompacto();
        IdentityHashMap<EventoCelda, Boolean> eventosSinIdContados = new IdentityHashMap<>();
        Set<String> clavesFallbackContadas = new HashSet<>();
        long totalEventos = 0L;

        for (PoligonoCoberturaVP p : representaciones) {
            if (Thread.currentThread().isInterrupted()) {
                return Resultado.vacio();
            }
            if (p == null || !coordenadaValida(p.getLat(), p.getLon())) {
                continue;
            }
            if (!estaAsociadoAAbonado(p)) {
                continue;
            }
            // The uniqueness check runs after the abonado filter, so an entry rejected above never
            // marks its event as seen.
            if (!registrarEventoUnico(p, idsEventosContados, eventosSinIdContados, clavesFallbackContadas)) {
                continue;
            }

            totalEventos++;
            // Example with step 0.00025: an event at lat -34.60012 falls in row floor(-138400.48)
            // = -138401; events sharing row and column share one accumulator.
            ClaveGrilla clave = ClaveGrilla.desde(p.getLat(), p.getLon(), paso);
            Acumulador acumulador = acumulados.get(clave);
            if (acumulador == null) {
                acumulador = new Acumulador();
                acumulados.put(clave, acumulador);
            }
            acumulador.agregar(p.getLat(), p.getLon());
        }

        if (acumulados.isEmpty()) {
            return Resultado.vacio();
        }

        List<PuntoCalorVP> puntos = new ArrayList<PuntoCalorVP>(acumulados.size());
        // Starts at 1, so the reported maximum weight is never below 1.
        long pesoMaximo = 1L;
        for (Acumulador acumulador : acumulados.values()) {
            PuntoCalorVP punto = acumulador.aPunto();
            if (punto != null) {
                puntos.add(punto);
                pesoMaximo = Math.max(pesoMaximo, punto.getPeso());
            }
        }
        return new Resultado(Collections.unmodifiableList(puntos), Math.max(0L, totalEventos), Math.max(1L, pesoMaximo), cantidadEntrada, paso);
    }

    /**
     * True only for entries that are neither unassigned nor general context and whose event
     * context reports an abonado or that list at least one related abonado.
     */
    private boolean estaAsociadoAAbonado(PoligonoCoberturaVP p) {
        if (p == null || p.isSinAsignar() || p.isContextoGeneral()) {
            return false;
        }
        ContextoEventoKMZ contexto = p.getContextoEvento();
        if (contexto != null && contexto.tieneAbonado()) {
            return true;
        }
        List<String> relacionados = p.getAbonadosRelacionados();
        return relacionados != null && !relacionados.isEmpty();
    }

    /**
     * Returns true only the first time an event is seen, keyed by the first identity available: a
     * positive event id, else the EventoCelda object by reference, else a string key. Each tier
     * has its own set.
     */
    private boolean registrarEventoUnico(PoligonoCoberturaVP p,
                                         IntSetCompacto idsEventosContados,
                                         IdentityHashMap<EventoCelda, Boolean> eventosSinIdContados,
                                         Set<String> clavesFallbackContadas) {
        Integer idEvento = p.getIdEvento();
        if (idEvento != null && idEvento.intValue() > 0) {
            return idsEventosContados.add(idEvento);
        }
        ContextoEventoKMZ contexto = p.getContextoEvento();
        EventoCelda evento = contexto == null ? null : contexto.getEvento();
        if (evento != null) {
            // IdentityHashMap.put returns null only when this exact object was not yet a key, so
            // equal but distinct EventoCelda instances count separately.
            return eventosSinIdContados.put(evento, Boolean.TRUE) == null;
        }

        // Last-resort key: claveUnica, else getId, else the concatenated latitude, longitude and
        // ord, skipping blank strings.
        String clave = p.getClaveUnica();
        if (clave == null || clave.trim().isEmpty()) {
            clave = p.getId();
        }
        if (clave == null || clave.trim().isEmpty()) {
            clave = p.getLat() + "|" + p.getLon() + "|" + p.getOrd();
        }
        return clavesFallbackContadas.add(clave);
    }

    /**
     * Thresholds are inclusive: up to 19,999 entries use 0.00025, 20,000 to 99,999 use 0.00050,
     * and 100,000 or more use 0.00100.
     */
    private double resolverPaso(int cantidadEntrada) {
        if (cantidadEntrada >= 100000) {
            return PASO_GRANDE_GRADOS;
        }
        if (cantidadEntrada >= 20000) {
            return PASO_MEDIO_GRADOS;
        }
        return PASO_BASE_GRADOS;
    }

    private boolean coordenadaValida(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon)
                && lat >= -90.0 && lat <= 90.0
                && lon >= -180.0 && lon <= 180.0;
    }

    private static final class ClaveGrilla {
        private final long fila;
        private final long columna;

        private ClaveGrilla(long fila, long columna) {
            this.fila = fila;
            this.columna = columna;
        }

        private static ClaveGrilla desde(double lat, double lon, double paso) {
            // A non-positive step falls back to the base step. Math.floor before the cast sends
            // negative coordinates down; a plain cast truncates toward zero and would merge the
            // cells on both sides of zero.
            double seguro = paso <= 0 ? PASO_BASE_GRADOS : paso;
            return new ClaveGrilla((long) Math.floor(lat / seguro), (long) Math.floor(lon / seguro));
        }

        @Override public int hashCode() {
            int hash = 17;
            hash = 31 * hash + Long.hashCode(fila);
            hash = 31 * hash + Long.hashCode(columna);
            return hash;
        }

        @Override public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ClaveGrilla)) {
                return false;
            }
            ClaveGrilla otra = (ClaveGrilla) obj;
            return fila == otra.fila && columna == otra.columna;
        }
    }

    /**
     * Running sums for one cell; the point is placed at the mean coordinate. Example: events at
     * lat 10.0001 and 10.0003 give a point at 10.0002 with weight 2.
     */
    private static final class Acumulador {
        private double sumaLatitud;
        private double sumaLongitud;
        private long peso;

        private void agregar(double lat, double lon) {
            sumaLatitud += lat;
            sumaLongitud += lon;
            peso++;
        }

        private PuntoCalorVP aPunto() {
            if (peso <= 0L) {
                return null;
            }
            return new PuntoCalorVP(sumaLatitud / peso, sumaLongitud / peso, peso);
        }
    }

    /** Conjunto de enteros positivos con memoria compacta y sin autoboxing. */
    private static final class IntSetCompacto {
        /**
         * Open-addressing set with linear probing; 0 marks an empty slot, so only positive values
         * are stored. The length stays a power of two, so a mask gives the index.
         */
        private static final float FACTOR_CARGA = 0.65f;

        private int[] tabla = new int[16];
        private int cantidad;
        private int limite = (int) (tabla.length * FACTOR_CARGA);

        private boolean add(int valor) {
            if (valor <= 0) {
                return false;
            }
            // Growing before probing keeps a free slot, so the loop below always ends.
            if (cantidad + 1 > limite) {
                redimensionar();
            }
            int mascara = tabla.length - 1;
            int indice = mezclar(valor) & mascara;
            while (true) {
                int actual = tabla[indice];
                if (actual == 0) {
                    tabla[indice] = valor;
                    cantidad++;
                    return true;
                }
                if (actual == valor) {
                    return false;
                }
                indice = (indice + 1) & mascara;
            }
        }

        /**
         * Doubles the table and reinserts every value, since the mask gains a bit. Example: 16
         * slots allow 10 values; the 11th add grows the table to 32 slots with a limit of 20.
         */
        private void redimensionar() {
            int[] anterior = tabla;
            tabla = new int[anterior.length << 1];
            cantidad = 0;
            limite = (int) (tabla.length * FACTOR_CARGA);
            for (int valor : anterior) {
                if (valor > 0) {
                    insertarSinRedimensionar(valor);
                }
            }
        }

        private void insertarSinRedimensionar(int valor) {
            int mascara = tabla.length - 1;
            int indice = mezclar(valor) & mascara;
            while (tabla[indice] != 0) {
                indice = (indice + 1) & mascara;
            }
            tabla[indice] = valor;
            cantidad++;
        }

        /**
         * Xor-shifts and multiplications make the low bits kept by the mask depend on the whole
         * value.
         */
        private int mezclar(int valor) {
            int x = valor;
            x ^= x >>> 16;
            x *= 0x7feb352d;
            x ^= x >>> 15;
            x *= 0x846ca68b;
            x ^= x >>> 16;
            return x;
        }
    }

    /**
     * Immutable output; the constructor clamps totals to non-negative, the maximum weight to at
     * least 1, and a null list to empty.
     */
    public static final class Resultado {
        private final List<PuntoCalorVP> puntos;
        private final long totalEventos;
        private final long pesoMaximo;
        private final int representacionesEntrada;
        private final double pasoGrillaGrados;

        private Resultado(List<PuntoCalorVP> puntos, long totalEventos, long pesoMaximo, int representacionesEntrada, double pasoGrillaGrados) {
            this.puntos = puntos == null ? Collections.<PuntoCalorVP>emptyList() : puntos;
            this.totalEventos = Math.max(0L, totalEventos);
            this.pesoMaximo = Math.max(1L, pesoMaximo);
            this.representacionesEntrada = Math.max(0, representacionesEntrada);
            this.pasoGrillaGrados = Math.max(0.0, pasoGrillaGrados);
        }

        private static Resultado vacio() {
            return new Resultado(Collections.<PuntoCalorVP>emptyList(), 0L, 1L, 0, PASO_BASE_GRADOS);
        }

        public List<PuntoCalorVP> getPuntos() { return puntos; }
        public long getTotalEventos() { return totalEventos; }
        public long getPesoMaximo() { return pesoMaximo; }
        public int getRepresentacionesEntrada() { return representacionesEntrada; }
        public double getPasoGrillaGrados() { return pasoGrillaGrados; }
    }
}
