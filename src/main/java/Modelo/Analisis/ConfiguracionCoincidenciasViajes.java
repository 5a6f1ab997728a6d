/*
 * Holds the settings for building matches from trips: a time window in minutes that joins nearby
 * trips, a territorial level used as the upper bound, and a proximity distance in km. The setters
 * for level and proximity correct bad input at once, but the time window is stored as given. Only
 * validar checks the window, so callers should run validar before they use the values.
 */
package Modelo.Analisis;

/**
 * Configuración local de Coincidencias a partir de Viajes. La ventana temporal
 * une viajes cercanos. El nivel territorial actúa como límite máximo.
 */
public final class ConfiguracionCoincidenciasViajes {

    /**
     * Each level has a display label and a rank, rising from CELDA (0) through LOCALIDAD (1) to
     * PROVINCIA (2).
     */
    public enum NivelTerritorialMaximo {
        CELDA("Celda / cobertura", 0),
        LOCALIDAD("Localidad", 1),
        PROVINCIA("Provincia", 2);

        private final String textoVisible;
        private final int rango;

        NivelTerritorialMaximo(String textoVisible, int rango) {
            this.textoVisible = textoVisible;
            this.rango = rango;
        }

        public String getTextoVisible() {
            return textoVisible;
        }

        public int getRango() {
            return rango;
        }
    }

    /**
     * Defaults are a 60-minute window, LOCALIDAD as the ceiling and 5.0 km proximity.
     */
    private int ventanaTemporalMinutos = 60;
    private NivelTerritorialMaximo nivelTerritorialMaximo = NivelTerritorialMaximo.LOCALIDAD;
    private double proximidadKm = 5.0;

    public int getVentanaTemporalMinutos() {
        return ventanaTemporalMinutos;
    }

    /**
     * No range check is done here, so 0 or 2000 is stored and is rejected only when validar runs.
     */
    public void setVentanaTemporalMinutos(int ventanaTemporalMinutos) {
        this.ventanaTemporalMinutos = ventanaTemporalMinutos;
    }

    public NivelTerritorialMaximo getNivelTerritorialMaximo() {
        return nivelTerritorialMaximo;
    }

    public void setNivelTerritorialMaximo(NivelTerritorialMaximo nivelTerritorialMaximo) {
        // Null falls back to LOCALIDAD, the same value as the field default.
        this.nivelTerritorialMaximo = nivelTerritorialMaximo == null
                ? NivelTerritorialMaximo.LOCALIDAD
                : nivelTerritorialMaximo;
    }

    public double getProximidadKm() {
        return proximidadKm;
    }

    public void setProximidadKm(double proximidadKm) {
        // Negative values are clamped to 0, so -3 becomes 0.0. Math.max returns NaN for a NaN
        // argument, so NaN gets through and is caught by validar.
        this.proximidadKm = Math.max(0d, proximidadKm);
    }

    /**
     * Throws IllegalArgumentException on the first rule that fails. The window must be 1 to 1440
     * minutes inclusive, and the proximity must be finite and between 0 and 1000 km inclusive.
     */
    public void validar() {
        if (ventanaTemporalMinutos < 1 || ventanaTemporalMinutos > 1440) {
            throw new IllegalArgumentException(
                    "La ventana temporal de viajes debe estar entre 1 y 1440 minutos.");
        }
        if (Double.isNaN(proximidadKm)
                || Double.isInfinite(proximidadKm)
                || proximidadKm < 0d
                || proximidadKm > 1000d) {
            throw new IllegalArgumentException(
                    "La proximidad geográfica debe estar entre 0 y 1000 km.");
        }
    }
}
