package Modelo;

/**
 * Estados visibles por entrada dentro del monitor de importación.
 */
public enum EstadoMonitorImportacion {
    PENDIENTE,
    PREPARANDO,
    VALIDANDO,
    IMPORTANDO,
    COMPLETADO,
    ERROR,
    RECHAZADO,
    OMITIDO,
    CANCELADO;

    /**
     * Only the first four states are non-final. EntradaMonitorImportacion.actualizarEstado fixes
     * progress when a final state is reached.
     */
    public boolean esFinal() {
        return this == COMPLETADO
                || this == ERROR
                || this == RECHAZADO
                || this == OMITIDO
                || this == CANCELADO;
    }
}
