/*
 * Checks, by reading project sources as plain text, that the contextual references viewer V2
 * exists and is wired in. main finds the project root once, then runs five checks in a fixed
 * order. Each check reads the files it needs through leer and passes a boolean to verificar, which
 * throws an AssertionError with its message on the first failure. Later checks are then skipped,
 * and the OK line prints only when all five pass. Matching is by exact substring, so reformatting
 * or renaming the checked code breaks these tests even when behaviour is unchanged.
 */
package Testing.Otros;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Prueba_015_VisorContextualV2Localizadores_V751 {
    private Prueba_015_VisorContextualV2Localizadores_V751() {}

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        verificarVisorV2(raiz);
        verificarLocalizadorRobusto(raiz);
        verificarFuentesOriginales(raiz);
        verificarRedireccionProductiva(raiz);
        verificarForm(raiz);
        System.out.println("CIERRE BELDELOR 7.5.1 PARTE 15O - VISOR V2 / LOCALIZADORES OF: OK 5/5");
    }

    private static void verificarVisorV2(Path raiz) throws Exception {
        String java = leer(raiz.resolve("Controladores/DialogoReferenciasAnaliticasContextualesV2.java"));
        verificar(java.contains("class DialogoReferenciasAnaliticasContextualesV2")
                && java.contains("Ord. / Localizador")
                && java.contains("FUENTES ORIGINALES"),
                "El visor V2 debe ser una clase nueva y exponer localizador/Fuentes Originales.");
    }

    private static void verificarLocalizadorRobusto(Path raiz) throws Exception {
        String java = leer(raiz.resolve("Controladores/DialogoReferenciasAnaliticasContextualesV2.java"));
        // The escaped quotes mean the source must contain these expressions character for
        // character, including the string literals, spacing and concatenation order. The last
        // condition only requires that getOrdenVisible() still be read into a local named
        // historico.
        verificar(java.contains("referencia.startsWith(\"O:\")")
                && java.contains("\"OF-\" + idFuente + \" \u00b7 Reg. \" + f.getOrden()")
                && java.contains("\"OF-\" + idFuente + \" \u00b7 ID \" + idRegistro")
                && java.contains("String historico = f.getOrdenVisible();"),
                "El V2 debe construir OF-n directamente sin depender del comportamiento hist\u00f3rico de getOrdenVisible().");
    }

    private static void verificarFuentesOriginales(Path raiz) throws Exception {
        String java = leer(raiz.resolve("Controladores/DialogoReferenciasAnaliticasContextualesV2.java"));
        // Both texts must appear, and the second pins the exact enabling condition, so a button
        // enabled by any other expression fails.
        verificar(java.contains("DialogoFuentesOriginalesContextuales.mostrar")
                && java.contains("btnFuentesOriginales.setEnabled(resumen != null && resumen.getOtras() > 0)"),
                "Fuentes Originales debe estar conectado al visor V2 cuando existan referencias OTRAS FUENTES.");
    }

    private static void verificarRedireccionProductiva(Path raiz) throws Exception {
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        String pantalla = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        String red = leer(raiz.resolve("Controladores/ControladorRedIdentidadTecnicaIntegrada.java"));
        // Each caller is checked differently: the analysis controller must call the static mostrar
        // method, the main screen only has to mention the class name, and the network controller
        // must build an instance with new.
        verificar(controlador.contains("DialogoReferenciasAnaliticasContextualesV2.mostrar(")
                && pantalla.contains("DialogoReferenciasAnaliticasContextualesV2")
                && red.contains("new DialogoReferenciasAnaliticasContextualesV2("),
                "Los flujos productivos principales deben abrir el visor V2.");
    }

    private static void verificarForm(Path raiz) throws Exception {
        String form = leer(raiz.resolve("Controladores/DialogoReferenciasAnaliticasContextualesV2.form"));
        verificar(form.contains("title=\"Ord. / Localizador\"")
                && form.contains("name=\"btnFuentesOriginales\"")
                && form.contains("value=\"FUENTES ORIGINALES\""),
                "El .form V2 debe contener los cambios visuales, no sólo Java.");
    }

    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        // Tries the absolute working directory plus up to seven parents, stopping early at the
        // filesystem root where getParent returns null. The root is the first directory holding
        // BELDELOR/Pantalla_Principal.java.
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.java"))) return actual;
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    private static String leer(Path ruta) throws Exception {
        // Decodes the whole file as UTF-8; a missing file surfaces as an exception from main
        // rather than as an assertion failure.
        return new String(Files.readAllBytes(ruta), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
