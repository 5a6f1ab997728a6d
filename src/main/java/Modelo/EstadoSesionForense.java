/*
 * Lists the states of a forensic session and parses them from text, where blank input means
 * ABIERTA.
 */
package Modelo;

/** Estados válidos de una sesión forense. */
public enum EstadoSesionForense {
    ABIERTA,
    CERRADA,
    INCIDENTE;

    /**
     * Input is trimmed and upper-cased before matching, so " cerrada " gives CERRADA. Unknown text
     * is rethrown with the value in the message.
     */
    public static EstadoSesionForense desdeTexto(String valor) {
        if (valor == null || valor.trim().isEmpty()) {
            return ABIERTA;
        }
        try {
            return EstadoSesionForense.valueOf(valor.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Estado de sesión forense no válido: " + valor, e);
        }
    }
}
