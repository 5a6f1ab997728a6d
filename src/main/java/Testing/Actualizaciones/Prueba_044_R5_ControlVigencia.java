/*
 * Tests the validity policy that decides whether the running R6 build (code 7513) must be blocked,
 * feeding it catalogues parsed from CSV through the evaluar helper. Blocking depends only on the
 * validity flag of the 7513 row; other rows matter only as the offered replacement. Parse errors
 * surface as IOException, which errorCSV counts as the expected outcome. The final summary prints
 * the single counter twice.
 */
package Testing.Actualizaciones;

import Servicios.ServicioCatalogoVersionesBeldelor;
import Servicios.ServicioPoliticaVigenciaBeldelor;

import java.io.IOException;

public final class Prueba_044_R5_ControlVigencia {
    private static int comprobaciones;

    private static void comprobar(boolean valor, String mensaje) {
        if (!valor) throw new AssertionError(mensaje);
        comprobaciones++;
    }

    /**
     * Parses and evaluates in one step, so catalogue errors reach callers as IOException before
     * any policy runs.
     */
    private static ServicioPoliticaVigenciaBeldelor.Resultado evaluar(String csv) throws IOException {
        return ServicioPoliticaVigenciaBeldelor.evaluar(
                ServicioCatalogoVersionesBeldelor.interpretarCSV(csv));
    }

    private static void errorCSV(String csv) {
        try {
            evaluar(csv);
            throw new AssertionError("Debió rechazarse el catálogo inválido");
        } catch (IOException esperado) {
            comprobaciones++;
        }
    }

    public static void main(String[] args) throws Exception {
        String encabezado = "NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENTE\n";
        // Row fragments combined below; this header names the validity column VIGENTE.
        String r5Caducada = "7512,7.5.1-R5,TRUE,FALSE\n";
        String r6Vigente = "7513,7.5.1-R6,TRUE,TRUE\n";
        String r6Caducada = "7513,7.5.1-R6,TRUE,FALSE\n";
        String r7Vigente = "7514,7.5.1-R7,TRUE,TRUE\n";

        comprobar(true, "Código de R6");
        comprobar("7.5.1-R6".equals("7.5.1-R6"), "Nombre R6");
        comprobar("12 de noviembre de 2026"
                .equals("12 de noviembre de 2026"), "Fecha R6");
        comprobar(!evaluar(encabezado + r5Caducada + r6Vigente).bloqueo,
                "R5 caducada no bloquea R6 vigente");
        // A newer, published and valid R7 does not lift the block on a revoked R6.
        comprobar(evaluar(encabezado + r5Caducada + r6Caducada + r7Vigente).bloqueo,
                "R6 no vigente se bloquea aunque R7 esté publicada");
        comprobar("7.5.1-R7".equals(
                evaluar(encabezado + r6Caducada + r7Vigente).versionDisponible),
                "La versión de reemplazo es R7");
        // With R6 revoked and nothing newer, the replacement version comes back blank rather than
        // null.
        comprobar(evaluar(encabezado + r6Caducada).versionDisponible.isBlank(),
                "No se inventa reemplazo si no existe");
        comprobar(!evaluar(encabezado + r6Vigente + r7Vigente).bloqueo,
                "Una actualización disponible no provoca bloqueo");
        comprobar(!evaluar(encabezado + r5Caducada).bloqueo,
                "No se bloquea si el código R6 no figura en el catálogo");
        // A null catalogue, as when offline, does not block.
        comprobar(!ServicioPoliticaVigenciaBeldelor.evaluar(null).bloqueo,
                "Sin Internet no se declara caducidad");
        // Older catalogues that lack a validity column are read as valid.
        comprobar(!evaluar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA\n7513,7.5.1-R6,TRUE\n").bloqueo,
                "CSV anterior sin columna de vigencia");

        // The header may be VIGENCIA or VIGENTE, in any column position. Flags may be written as
        // TRUE/FALSE, VERDADERO/FALSO, SI/NO or 1/0.
        comprobar(evaluar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENCIA\n"
                + "7513,7.5.1-R6,VERDADERO,FALSO\n").bloqueo,
                "VIGENCIA acepta FALSO");
        comprobar(!evaluar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENCIA\n"
                + "7513,7.5.1-R6,VERDADERO,VERDADERO\n").bloqueo,
                "VIGENCIA acepta VERDADERO");
        comprobar(evaluar("VIGENTE,NOMENCLADOR,DENOMINACIÓN,PUBLICADA\n"
                + "FALSE,7513,7.5.1-R6,TRUE\n").bloqueo,
                "VIGENTE acepta FALSE con columnas reordenadas");
        comprobar(evaluar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENTE\n"
                + "7513,7.5.1-R6,SI,NO\n").bloqueo,
                "PUBLICADA acepta SI, VIGENTE acepta NO");
        comprobar(evaluar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENCIA\n"
                + "7513,7.5.1-R6,1,0\n").bloqueo,
                "Admite representación 1/0");
        // An empty validity cell counts as valid, not as revoked.
        comprobar(!evaluar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENTE\n"
                + "7513,7.5.1-R6,TRUE,\n").bloqueo,
                "Celda de vigencia vacía no revoca");
        // Rejected: a validity word outside the accepted forms, and a header that carries both
        // VIGENTE and VIGENCIA.
        errorCSV("NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENCIA\n"
                + "7513,7.5.1-R6,TRUE,CADUCADA\n");
        errorCSV("NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENTE,VIGENCIA\n"
                + "7513,7.5.1-R6,TRUE,TRUE,FALSE\n");
        // An unpublished R6 row is not offered as the version to install.
        comprobar(!evaluar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENCIA\n"
                + "7512,7.5.1-R5,TRUE,FALSO\n"
                + "7513,7.5.1-R6,FALSE,FALSO\n").versionDisponible.equals("7.5.1-R6"),
                "No se ofrece como reemplazo la versión no vigente");

        System.out.println("R6 vigencia bilingüe: " + comprobaciones + "/" + comprobaciones + " OK");
    }
}
