package Vista_Previa.model;

/**
 * Punto ponderado usado por la capa de calor del mapa.
 *
 * El peso nunca es menor a 1.
 */
public final class PuntoCalorVP {

    private final double latitud;
    private final double longitud;
    private final long peso;

    public PuntoCalorVP(double latitud, double longitud, long peso) {
        this.latitud = latitud;
        this.longitud = longitud;
        // Zero and negative weights are raised to 1, so every point adds something to the heat
        // layer.
        this.peso = Math.max(1, peso);
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public long getPeso() {
        return peso;
    }
}
