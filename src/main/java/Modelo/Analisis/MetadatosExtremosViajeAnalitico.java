/*
 * Holds descriptive data for the two ends of a trip, origin and destination. Each end has a cell
 * identifier, locality, province, coordinates, a radius in kilometres, an azimuth and an aperture.
 * Text setters store trimmed strings and turn null into an empty string, so text getters never
 * return null. Radius and aperture setters pass through positivo, which keeps only finite values
 * above zero and stores null otherwise. Coordinates and azimuth are stored exactly as given, null
 * included, and the object is mutable with no synchronisation.
 */
package Modelo.Analisis;

public final class MetadatosExtremosViajeAnalitico {
    private String celdaOrigen = "";
    private String localidadOrigen = "";
    private String provinciaOrigen = "";
    private Double latitudOrigen;
    private Double longitudOrigen;
    /**
     * Stays null until a positive finite value is set, so null here means no usable radius.
     */
    private Double radioOrigenKm;
    private Double azimutOrigen;
    private Double aperturaOrigen;

    private String celdaDestino = "";
    private String localidadDestino = "";
    private String provinciaDestino = "";
    private Double latitudDestino;
    private Double longitudDestino;
    private Double radioDestinoKm;
    private Double azimutDestino;
    private Double aperturaDestino;

    public String getCeldaOrigen() { return celdaOrigen; }
    public void setCeldaOrigen(String valor) { this.celdaOrigen = limpiar(valor); }

    public String getLocalidadOrigen() { return localidadOrigen; }
    public void setLocalidadOrigen(String valor) { this.localidadOrigen = limpiar(valor); }

    public String getProvinciaOrigen() { return provinciaOrigen; }
    public void setProvinciaOrigen(String valor) { this.provinciaOrigen = limpiar(valor); }

    public Double getLatitudOrigen() { return latitudOrigen; }
    public void setLatitudOrigen(Double valor) { this.latitudOrigen = valor; }

    public Double getLongitudOrigen() { return longitudOrigen; }
    public void setLongitudOrigen(Double valor) { this.longitudOrigen = valor; }

    public Double getRadioOrigenKm() { return radioOrigenKm; }
    /**
     * For example, 0.0, -1.5 or NaN store null, while 2.5 stores 2.5; the same rule applies to
     * both apertures and to the destination radius.
     */
    public void setRadioOrigenKm(Double valor) { this.radioOrigenKm = positivo(valor); }

    public Double getAzimutOrigen() { return azimutOrigen; }
    public void setAzimutOrigen(Double valor) { this.azimutOrigen = valor; }

    public Double getAperturaOrigen() { return aperturaOrigen; }
    public void setAperturaOrigen(Double valor) { this.aperturaOrigen = positivo(valor); }

    public String getCeldaDestino() { return celdaDestino; }
    public void setCeldaDestino(String valor) { this.celdaDestino = limpiar(valor); }

    public String getLocalidadDestino() { return localidadDestino; }
    public void setLocalidadDestino(String valor) { this.localidadDestino = limpiar(valor); }

    public String getProvinciaDestino() { return provinciaDestino; }
    public void setProvinciaDestino(String valor) { this.provinciaDestino = limpiar(valor); }

    public Double getLatitudDestino() { return latitudDestino; }
    public void setLatitudDestino(Double valor) { this.latitudDestino = valor; }

    public Double getLongitudDestino() { return longitudDestino; }
    public void setLongitudDestino(Double valor) { this.longitudDestino = valor; }

    public Double getRadioDestinoKm() { return radioDestinoKm; }
    public void setRadioDestinoKm(Double valor) { this.radioDestinoKm = positivo(valor); }

    public Double getAzimutDestino() { return azimutDestino; }
    public void setAzimutDestino(Double valor) { this.azimutDestino = valor; }

    public Double getAperturaDestino() { return aperturaDestino; }
    public void setAperturaDestino(Double valor) { this.aperturaDestino = positivo(valor); }

    /**
     * Returns the value only when it is non-null, finite and strictly greater than zero. Zero,
     * negatives, NaN and both infinities all become null.
     */
    private static Double positivo(Double valor) {
        return valor != null && Double.isFinite(valor) && valor > 0d ? valor : null;
    }

    /**
     * Shared by every text setter: null gives "", and "  A1 " gives "A1".
     */
    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
