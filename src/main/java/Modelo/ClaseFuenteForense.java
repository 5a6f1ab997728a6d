/*
 * Distinguishes whether a forensic source is a single file or a folder.
 */
package Modelo;

public enum ClaseFuenteForense {
    ARCHIVO,
    CARPETA
}
