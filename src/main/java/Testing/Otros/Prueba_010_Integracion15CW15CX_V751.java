/*
 * Checks the azimuth-line option in the KMZ rendering context and in a map export request,
 * counting each passed check before a final count check.
 */
package Testing.Otros;

import Renvatix.ContextoRepresentacionKMZ;

import Modelo.SolicitudExportacionMapa;

/** Prueba acumulativa específica de integración entre 15CW y 15CX. */
public final class Prueba_010_Integracion15CW15CX_V751 {
    private Prueba_010_Integracion15CW15CX_V751() {
    }

    public static void main(String[] args) {
        int ok = 0;

        // The context is static state, so the later limpiar call matters: it leaves the option on
        // for any code that runs afterward in the same JVM.
        ContextoRepresentacionKMZ.establecerMostrarLineaAzimut(false);
        comprobar(!ContextoRepresentacionKMZ.isMostrarLineaAzimut(),
                "El contexto KMZ admite desactivar la línea de azimut.");
        ok++;

        ContextoRepresentacionKMZ.limpiar();
        comprobar(ContextoRepresentacionKMZ.isMostrarLineaAzimut(),
                "El contexto KMZ vuelve al valor seguro por defecto al limpiarse.");
        ok++;

        // The third argument, false, is what isMostrarLineaAzimut reads back.
        SolicitudExportacionMapa solicitud = new SolicitudExportacionMapa(
                SolicitudExportacionMapa.Alcance.GENERAL_FILAS_SELECCIONADAS,
                null,
                false);
        comprobar(!solicitud.isMostrarLineaAzimut(),
                "SolicitudExportacionMapa conserva la opción de azimut.");
        ok++;

        comprobar(solicitud.getAlcance() == SolicitudExportacionMapa.Alcance.GENERAL_FILAS_SELECCIONADAS,
                "Se conserva el alcance KMZ por selección de GENERAL.");
        ok++;

        comprobar(ok == 4, "Contrato acumulativo 15CW + 15CX válido.");
        System.out.println("BELDELOR 7.5.1 PARTE 15CX-A - INTEGRACION 15CW + 15CX: OK 4/4");
    }

    /**
     * Throws on the first failure, so ok counts only the checks that passed.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException("FALLO: " + mensaje);
        }
    }
}
