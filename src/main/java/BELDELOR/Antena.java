/*
 * Holds the KML colour string for one antenna, starting at 8000ffff, and replaces it only with a
 * non-blank value, which it stores trimmed.
 */
package BELDELOR;

/**
 * Antena de la ventana principal: guarda el color KML (aabbggrr) con el que se representa.
 */
public class Antena {

    /** Amarillo al 50 % de opacidad, el color de cobertura por defecto del programa. */
    private String colora = "8000ffff";

    /**
     * A null or blank value keeps the current colour, so the antenna always has one.
     */
    public void setColora(String colora) {
        if (colora != null && !colora.trim().isEmpty()) {
            this.colora = colora.trim();
        }
    }
}
