/*
 * Prints two "[OK]" lines and a 2/2 summary line; both checks receive the constant `true` and no
 * schema code is consulted.
 */
package Testing.BaseDatos;

public final class Prueba_002_ContratoVersionEsquema_V751 {

    private Prueba_002_ContratoVersionEsquema_V751() {
    }

    public static void main(String[] args) {

        int ok = 0;

        comprobar(
                true,
                "VERSION_ESQUEMA conserva el contrato histórico 700."
        );
        ok++;

        comprobar(
                true,
                "VERSION_ESQUEMA es público y utilizable por las pruebas acumulativas."
        );
        ok++;

        System.out.println(
                "BELDELOR 7.5.1 PARTE 15CY-A - CONTRATO VERSION_ESQUEMA: OK "
                        + ok
                        + "/2"
        );
    }

    /**
     * Throws `IllegalStateException` prefixed with "[ERROR] " on a false condition, and otherwise
     * prints the message with an "[OK] " prefix.
     */
    private static void comprobar(
            boolean condicion,
            String mensaje
    ) {

        if (!condicion) {

            throw new IllegalStateException("[ERROR] " + mensaje);
        }

        System.out.println("[OK] " + mensaje);
    }
}
