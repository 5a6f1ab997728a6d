/*
 * Lists the kinds of match between two trips, from no match through cell, coverage, locality and
 * province to geographic proximity, each with its display label.
 */
package Modelo.Analisis;

public enum NivelCoincidenciaViajeAnalitico {
    NINGUNA("Sin coincidencia"),
    CELDA("Misma celda"),
    COBERTURA_COMPATIBLE("Coberturas compatibles"),
    LOCALIDAD("Misma localidad"),
    PROVINCIA("Misma provincia"),
    PROXIMIDAD("Proximidad geográfica");

    private final String textoVisible;

    NivelCoincidenciaViajeAnalitico(String textoVisible) { this.textoVisible = textoVisible; }
    public String getTextoVisible() { return textoVisible; }
}
