/*
 * Three cell-change classes with fixed labels; declaration order fixes ordinal() and compareTo, so
 * inserting a constant shifts both.
 */
package Modelo.Analisis;

/** Clasificación explicable de un cambio de celda. */
public enum TipoMovilidadAnalitica {
    MICROCAMBIO_CELULAR("Microcambio celular"),
    DESPLAZAMIENTO_LOCAL("Desplazamiento local"),
    DESPLAZAMIENTO_RELEVANTE("Desplazamiento relevante");

    private final String textoVisible;

    TipoMovilidadAnalitica(String textoVisible) { this.textoVisible = textoVisible; }

    public String getTextoVisible() { return textoVisible; }
}
