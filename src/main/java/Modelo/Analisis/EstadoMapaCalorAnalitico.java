/*
 * Holds a precomputed heat map for one analysis and context. It stores overall observation totals,
 * split into general and other-source counts, plus per-coordinate points carrying the same three
 * counts. Every count is floored at zero, strings are trimmed with null turned into empty, and the
 * point list is copied into an unmodifiable list. The state therefore stays fixed once built.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Concentración geográfica de observaciones ya precalculada por un análisis.
 */
public final class EstadoMapaCalorAnalitico {

    public static final String CLIENT_PROPERTY =
            "BELDELOR_ESTADO_MAPA_CALOR_ANALITICO_751";

    /**
     * One weighted coordinate; latitude and longitude are stored as given with no range check,
     * while each count is clamped so that, for example, -5 observations become 0.
     */
    public static final class Punto {
        private final double latitud;
        private final double longitud;
        private final long observaciones;
        private final long observacionesGeneral;
        private final long observacionesOtrasFuentes;

        public Punto(double latitud, double longitud, long observaciones,
                     long observacionesGeneral, long observacionesOtrasFuentes) {
            this.latitud = latitud;
            this.longitud = longitud;
            this.observaciones = Math.max(0L, observaciones);
            this.observacionesGeneral = Math.max(0L, observacionesGeneral);
            this.observacionesOtrasFuentes = Math.max(0L, observacionesOtrasFuentes);
        }
        public double getLatitud() { return latitud; }
        public double getLongitud() { return longitud; }
        public long getObservaciones() { return observaciones; }
        public long getObservacionesGeneral() { return observacionesGeneral; }
        public long getObservacionesOtrasFuentes() { return observacionesOtrasFuentes; }
    }

    private final String idAnalisis;
    private final String contexto;
    private final long observaciones;
    private final long observacionesGeneral;
    private final long observacionesOtrasFuentes;
    private final List<Punto> puntos;

    public EstadoMapaCalorAnalitico(String idAnalisis, String contexto, long observaciones,
                                    long observacionesGeneral, long observacionesOtrasFuentes,
                                    List<Punto> puntos) {
        this.idAnalisis = seguro(idAnalisis);
        this.contexto = seguro(contexto);
        // Each total is clamped on its own; nothing checks that the general and other-source
        // counts add up to the overall total.
        this.observaciones = Math.max(0L, observaciones);
        this.observacionesGeneral = Math.max(0L, observacionesGeneral);
        this.observacionesOtrasFuentes = Math.max(0L, observacionesOtrasFuentes);
        // Null input yields an empty unmodifiable list; otherwise a copy is wrapped, so later
        // edits to the argument don't reach this state.
        this.puntos = Collections.unmodifiableList(puntos == null ? new ArrayList<>() : new ArrayList<>(puntos));
    }
    public String getIdAnalisis() { return idAnalisis; }
    public String getContexto() { return contexto; }
    public long getObservaciones() { return observaciones; }
    public long getObservacionesGeneral() { return observacionesGeneral; }
    public long getObservacionesOtrasFuentes() { return observacionesOtrasFuentes; }
    public List<Punto> getPuntos() { return puntos; }
    /**
     * Both conditions are required: a positive total with no points, or points with a total of 0,
     * both report no data; per-point counts are not summed here.
     */
    public boolean tieneDatos() { return observaciones > 0L && !puntos.isEmpty(); }
    private static String seguro(String valor) { return valor == null ? "" : valor.trim(); }
}
