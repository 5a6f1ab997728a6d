package Modelo;

/** Estados del ciclo de vida de una fuente forense. */
public enum EstadoFuenteForense {
    /**
     * Any text stored from name() must match these names exactly.
     */
    PENDIENTE,
    PROCESADO,
    PROCESADO_AUXILIAR,
    PARCIAL,
    IGNORADO,
    OMITIDO,
    CANCELADO,
    RECHAZADO,
    ERROR
}
