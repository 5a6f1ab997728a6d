/*
 * Five recurring patterns with fixed labels; their names do not match those of
 * TipoCoincidenciaViajeAnalitico, so a match cannot be mapped to a pattern through valueOf on its
 * name.
 */
package Modelo.Analisis;

/** Patrón recurrente de viajes coincidentes. */
public enum TipoPatronViajesCoincidentesAnalitico {
    CORREDOR_COINCIDENTE_RECURRENTE("Corredor coincidente recurrente"),
    DESTINO_COMPARTIDO_RECURRENTE("Destino compartido recurrente"),
    SALIDA_COMPARTIDA_RECURRENTE("Salida compartida recurrente"),
    COINCIDENCIA_INTERMEDIA_RECURRENTE("Coincidencia intermedia recurrente"),
    RECORRIDO_PARCIAL_RECURRENTE("Recorrido parcial recurrente");

    private final String textoVisible;

    TipoPatronViajesCoincidentesAnalitico(String textoVisible) { this.textoVisible = textoVisible; }

    public String getTextoVisible() { return textoVisible; }
}
