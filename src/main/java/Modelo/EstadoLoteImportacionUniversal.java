package Modelo;

/**
 * Estados válidos para un lote de importación universal.
 */
public enum EstadoLoteImportacionUniversal {
    /**
     * Any text stored from name() must match these names exactly.
     */
    EN_PROCESO,
    COMPLETADA,
    CANCELADA,
    FALLIDA,
    INTERRUMPIDA,
    REVERTIDA
}
