/*
 * Immutable heat-map point with a validated coordinate and its observation totals, overall and
 * split between the general repository and other sources.
 */
package Modelo.Analisis;

public final class PuntoCalorEspacialUnificado {
    private final double latitud;
    private final double longitud;
    private final long observaciones;
    private final long observacionesGeneral;
    private final long observacionesOtrasFuentes;

    public PuntoCalorEspacialUnificado(double latitud, double longitud, long observaciones,
            long observacionesGeneral, long observacionesOtrasFuentes) {
        // NaN, infinities and values outside ±90 latitude or ±180 longitude throw
        // IllegalArgumentException. Negative counts are instead clamped to zero, and the three
        // counts are not checked against each other.
        if (!Double.isFinite(latitud) || latitud < -90.0 || latitud > 90.0) {
            throw new IllegalArgumentException("Latitud fuera de rango.");
        }
        if (!Double.isFinite(longitud) || longitud < -180.0 || longitud > 180.0) {
            throw new IllegalArgumentException("Longitud fuera de rango.");
        }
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
