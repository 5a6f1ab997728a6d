package Modelo;

/** Resultado final de una exportación forense. */
public enum EstadoExportacionForense {
    /**
     * Any text stored from name() must match these names exactly.
     */
    GENERADA,
    GENERADA_CON_OBSERVACIONES,
    CANCELADA,
    FALLIDA,
    INCONSISTENCIA_DATASET
}
