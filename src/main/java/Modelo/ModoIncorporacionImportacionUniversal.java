package Modelo;

/**
 * Cómo se incorporan los registros importados al dataset actual. name() es el texto que se
 * registra en la trazabilidad ("AGREGAR" / "REEMPLAZAR").
 */
public enum ModoIncorporacionImportacionUniversal {
    /** Conserva los eventos actuales y añade los nuevos. */
    AGREGAR,
    /** Elimina los eventos actuales antes de incorporar los nuevos. */
    REEMPLAZAR
}
