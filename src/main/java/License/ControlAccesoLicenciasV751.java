/*
 * Turns the raw results of an online license check into a single verdict. The checks run in a
 * fixed order: connectivity, record presence, token verification, device index match, and finally
 * the remote status text. The first check that fails decides the result.
 */
package License;

import java.util.Locale;

/**
 * Lógica unificada de control de acceso (sin GUI).
 */
public final class ControlAccesoLicenciasV751 {

    private ControlAccesoLicenciasV751() {}

    /**
     * Only AUTORIZADA grants access, and it is returned only when every earlier check passes and
     * the remote status is ACTIVA.
     */
    public enum Dictamen {
        AUTORIZADA,
        SIN_CONEXION,
        SIN_REGISTRO,
        TOKEN_INVALIDO,
        EQUIPO_NO_COINCIDE,
        SUSPENDIDA,
        REVOCADA,
        ESTADO_NO_AUTORIZADO
    }

    /**
     * Evalúa los datos crudos de la validación online.
     */
    public static Dictamen evaluar(boolean consultaConcluida,
                                   boolean registroEncontrado,
                                   boolean tokenVerificado,
                                   String cuiLocalIndex,
                                   String cuiIndexDelToken,
                                   String estadoRemoto) {
        // SIN_CONEXION needs both flags false. If the query did not finish but a record was still
        // found, evaluation goes on with that record.
        if (!consultaConcluida && !registroEncontrado) {
            return Dictamen.SIN_CONEXION;
        }
        if (!registroEncontrado) {
            return Dictamen.SIN_REGISTRO;
        }
        if (!tokenVerificado) {
            return Dictamen.TOKEN_INVALIDO;
        }
        // A null or blank index on either side counts as a mismatch. Otherwise both are trimmed
        // and compared ignoring case, so " ab12 " matches "AB12".
        if (cuiLocalIndex == null || cuiLocalIndex.isBlank() ||
            cuiIndexDelToken == null || cuiIndexDelToken.isBlank() ||
            !cuiLocalIndex.trim().equalsIgnoreCase(cuiIndexDelToken.trim())) {
            return Dictamen.EQUIPO_NO_COINCIDE;
        }

        // A null status becomes "" and falls to the default branch. Upper-casing with Locale.ROOT
        // means " activa" still matches ACTIVA whatever the default locale is.
        String estado = (estadoRemoto == null) ? "" : estadoRemoto.trim().toUpperCase(Locale.ROOT);
        switch (estado) {
            case "ACTIVA":
                return Dictamen.AUTORIZADA;
            case "SUSPENDIDA":
                return Dictamen.SUSPENDIDA;
            case "REVOCADA":
                return Dictamen.REVOCADA;
            default:
                return Dictamen.ESTADO_NO_AUTORIZADO;
        }
    }
}
