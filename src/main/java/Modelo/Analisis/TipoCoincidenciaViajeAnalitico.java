/*
 * Five kinds of trip match, each with a fixed display label; the labels contain spaces and slashes
 * and differ from name(), so the two are not interchangeable for lookup.
 */
package Modelo.Analisis;

/** Tipos de encuentro entre recorridos de dos objetivos. */
public enum TipoCoincidenciaViajeAnalitico {
    ORIGEN_Y_DESTINO_COINCIDENTES("Origen y destino coincidentes"),
    CONVERGENCIA_DESTINO("Convergencia a destino"),
    SALIDA_COMUN_DIVERGENCIA("Salida común / divergencia"),
    COINCIDENCIA_INTERMEDIA("Coincidencia intermedia de recorrido"),
    RECORRIDO_PARCIAL_COINCIDENTE("Recorrido parcialmente coincidente");

    private final String textoVisible;

    TipoCoincidenciaViajeAnalitico(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }
}
