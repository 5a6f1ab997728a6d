/*
 * Immutable point on a trip route with a position index, moment, place names and optional antenna
 * geometry; getLugarVisible builds its display label from the place names.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

public final class PuntoRecorridoViajeAnalitico {
    private final int indice;
    private final LocalDateTime momento;
    private final String celda;
    private final String localidad;
    private final String provincia;
    /**
     * Latitude, longitude and azimuth are stored as given, null included; only radius and aperture
     * pass through positivo.
     */
    private final Double latitud;
    private final Double longitud;
    private final Double radioKm;
    private final Double azimut;
    private final Double apertura;

    public PuntoRecorridoViajeAnalitico(int indice, LocalDateTime momento, String celda, String localidad,
            String provincia, Double latitud, Double longitud, Double radioKm, Double azimut, Double apertura) {
        this.indice = Math.max(0, indice);
        this.momento = momento;
        this.celda = limpiar(celda);
        this.localidad = limpiar(localidad);
        this.provincia = limpiar(provincia);
        this.latitud = latitud;
        this.longitud = longitud;
        // positivo turns null, NaN, infinite, zero or negative values into null, e.g. a radius of
        // 0.0 or -2.5 is stored as null.
        this.radioKm = positivo(radioKm);
        this.azimut = azimut;
        this.apertura = positivo(apertura);
    }

    public int getIndice() { return indice; }
    public LocalDateTime getMomento() { return momento; }
    public String getCelda() { return celda; }
    public String getLocalidad() { return localidad; }
    public String getProvincia() { return provincia; }
    public Double getLatitud() { return latitud; }
    public Double getLongitud() { return longitud; }
    public Double getRadioKm() { return radioKm; }
    public Double getAzimut() { return azimut; }
    public Double getApertura() { return apertura; }

    /**
     * Joins cell and locality with an em dash, then appends the province in parentheses unless it
     * equals the locality ignoring case; with no cell or locality the province stands alone. E.g.
     * cell A, locality B, province P gives "A — B (P)"; locality B with province b gives "B"; all
     * empty gives the fallback label.
     */
    public String getLugarVisible() {
        String base = celda;
        if (!localidad.isEmpty()) base += (base.isEmpty() ? "" : " — ") + localidad;
        if (!provincia.isEmpty() && !provincia.equalsIgnoreCase(localidad)) {
            base += base.isEmpty() ? provincia : " (" + provincia + ")";
        }
        return base.isEmpty() ? "Ubicación sin etiqueta" : base;
    }

    private static Double positivo(Double valor) {
        return valor == null || !Double.isFinite(valor) || valor <= 0 ? null : valor;
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
