/*
 * Two values, each carrying a fixed display label from getTextoVisible that differs from its
 * constant name.
 */
package Modelo.Analisis;

/** Subtipos de coincidencia espacial entre dos actividades. */
public enum TipoCoincidenciaEspacialUnificada {
    MISMA_CELDA("Misma celda"),
    COBERTURAS_SUPERPUESTAS("Coberturas superpuestas");

    private final String textoVisible;

    TipoCoincidenciaEspacialUnificada(String textoVisible) { this.textoVisible = textoVisible; }

    public String getTextoVisible() { return textoVisible; }
}
