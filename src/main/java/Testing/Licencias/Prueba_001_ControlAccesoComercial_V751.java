/*
 * Checks the licence access decision in ControlAccesoLicenciasV751.evaluar against a fixed table
 * of inputs, each with one expected Dictamen. Each case goes through probar, which calls evaluar
 * and throws AssertionError on the first mismatch. Otherwise probar bumps the shared counter and
 * prints it. Because a mismatch aborts main, the closing summary prints only when every case
 * matched.
 */
package Testing.Licencias;

import License.ControlAccesoLicenciasV751;
import License.ControlAccesoLicenciasV751.Dictamen;

public final class Prueba_001_ControlAccesoComercial_V751 {
    /**
     * Count of passed cases, shared by all probar calls. It is static and never reset, so it keeps
     * growing if main runs twice in one JVM.
     */
    private static int cantidad;

    private static void probar(
            String titulo,
            Dictamen esperado,
            boolean consulta,
            boolean hayRegistro,
            boolean tokenValido,
            String cuiLocal,
            String cuiRemoto,
            String estado
    ) {
        // Passes the six inputs to evaluar in the same order as probar's parameters, so a case
        // table row reads left to right like the evaluar call.
        Dictamen real = ControlAccesoLicenciasV751.evaluar(consulta, hayRegistro, tokenValido, cuiLocal, cuiRemoto, estado);
        if (esperado != real) {
            throw new AssertionError(titulo + " | esperado=" + esperado + " obtenido=" + real);
        }
        // The pre-increment makes the first passing case print as 1.
        System.out.println("[OK " + (++cantidad) + "] " + titulo);
    }

    public static void main(String[] args) {
        String cui = "ABC123";

        probar("ACTIVA autentica para el equipo autoriza", Dictamen.AUTORIZADA,
                true, true, true, cui, cui, "ACTIVA");
        // The remote CUI has surrounding blanks and lower case and the state is lower case, yet
        // AUTORIZADA is expected. evaluar must therefore trim and compare both ignoring case.
        probar("CUI insensible a mayusculas", Dictamen.AUTORIZADA,
                true, true, true, cui, " abc123 ", "activa");
        probar("SUSPENDIDA remota bloquea", Dictamen.SUSPENDIDA,
                true, true, true, cui, cui, "SUSPENDIDA");
        probar("REVOCADA remota bloquea", Dictamen.REVOCADA,
                true, true, true, cui, cui, "REVOCADA");
        probar("Otro equipo no obtiene autorizacion", Dictamen.EQUIPO_NO_COINCIDE,
                true, true, true, cui, "XYZ123", "ACTIVA");
        probar("Token sin CUI no obtiene autorizacion", Dictamen.EQUIPO_NO_COINCIDE,
                true, true, true, cui, null, "ACTIVA");
        probar("Token corrupto rechaza", Dictamen.TOKEN_INVALIDO,
                true, true, false, cui, cui, "ACTIVA");
        probar("Error al parsear token no habilita gracia offline", Dictamen.TOKEN_INVALIDO,
                false, true, false, cui, cui, "ACTIVA");
        probar("Solo error real de conexion permite evaluar cache", Dictamen.SIN_CONEXION,
                false, false, false, cui, null, null);
        // With the first flag true and no record, SIN_REGISTRO is expected rather than the
        // SIN_CONEXION of the all-false case above.
        probar("Sin fila no habilita gracia offline", Dictamen.SIN_REGISTRO,
                true, false, false, cui, null, null);
        probar("Estado desconocido no autoriza", Dictamen.ESTADO_NO_AUTORIZADO,
                true, true, true, cui, cui, "PENDIENTE");
        probar("Sin estado no autoriza", Dictamen.ESTADO_NO_AUTORIZADO,
                true, true, true, cui, cui, null);
        probar("Estado en blanco no autoriza", Dictamen.ESTADO_NO_AUTORIZADO,
                true, true, true, cui, cui, "  ");
        probar("Sin CUI local no autoriza", Dictamen.EQUIPO_NO_COINCIDE,
                true, true, true, "", cui, "ACTIVA");

        // Both numbers are the same counter, since any failure would have thrown before reaching
        // here.
        System.out.println("BELDELOR 7.5.1 - LICENCIAS - OK " + cantidad + "/" + cantidad);
    }
}
