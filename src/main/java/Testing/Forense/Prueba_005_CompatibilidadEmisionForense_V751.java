/*
 * Builds an emitted-report model and a package-generation result and copies a 64-character
 * hexadecimal hash from the first into the second. It then checks that the hash survives the copy
 * and that the report exposes the expected package format value. Each check goes through
 * comprobar, which throws AssertionError on the first failure.
 */
package Testing.Forense;

import Modelo.ReporteForenseEmitido;
import Modelo.ResultadoGeneracionPaqueteForense;

/**
 * Prueba de compatibilidad entre los modelos de emisión forense.
 */
public class Prueba_005_CompatibilidadEmisionForense_V751 {

    private static int comprobaciones = 0;

    public static void main(String[] args) {
        ReporteForenseEmitido reporte = new ReporteForenseEmitido();
        reporte.setHashAbonadosFinal(
                "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
        // 64 characters is the length of a SHA-256 digest written as hex, matching the setter used
        // below.
        comprobar(reporte.getHashAbonadosFinal().length() == 64,
                "ReporteForenseEmitido expone hashAbonadosFinal.");

        // Holds whenever the class declares at least one method of its own.
        comprobar(reporte.getClass().getDeclaredMethods().length > 0,
                "ReporteForenseEmitido fue cargado correctamente.");

        ResultadoGeneracionPaqueteForense resultado = new ResultadoGeneracionPaqueteForense();
        resultado.setHashAbonadosFinalSha256(reporte.getHashAbonadosFinal());
        comprobar(resultado.getHashAbonadosFinalSha256()
                        .equals(reporte.getHashAbonadosFinal()),
                "ResultadoGeneracionPaqueteForense conserva el hash de abonados.");

        comprobar("BELDELOR_PAQUETE_FORENSE_V2".equals(reporte.getVersionFormatoPaquete()),
                "El modelo utiliza el formato forense V2.");

        System.out.println();
        System.out.println("RESULTADO: LOS MODELOS DE EMISIÓN FORENSE SON COMPATIBLES");
        System.out.println("Comprobaciones realizadas: " + comprobaciones);
    }

    private static void comprobar(boolean condicion, String mensaje) {
        // Counted before the condition is tested, so a failure reports its own number.
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }
}
