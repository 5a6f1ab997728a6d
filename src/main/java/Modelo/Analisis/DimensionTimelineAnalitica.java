/*
 * Enumerates four timeline dimensions, each with its display label; unlike the other enums here,
 * it offers no text lookup.
 */
package Modelo.Analisis;

public enum DimensionTimelineAnalitica {

    TIPO_EVENTO("Tipo de evento"),
    IMEI("IMEI"),
    IMSI("IMSI"),
    IP("IP");

    private final String textoVisible;

    DimensionTimelineAnalitica(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }
}
