/*
 * Checks that the contextual references viewer exposes GENERAL provenance by reading five source
 * files as text under a root directory and asserting required fragments. The root is the first
 * command-line argument, or the working directory when none is given. Each file is read through
 * leer, which fails fast when a file is missing. Every check goes through verificar, which counts
 * it, throws on the first failure and otherwise prints a numbered line, so the closing ok/total
 * line appears only when all eight checks pass.
 */
package Testing.Otros;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * BELDELOR 7.5.1 · Parte 15CY-N-B.
 *
 * <p>Verifica que el diálogo real de referencias contextuales ofrezca, para GENERAL, las
 * cuatro columnas documentales (archivo original, SHA-256, fila/registro y ID importación),
 * sin alterar la identidad persistente G:id_evento y manteniendo el acceso específico de
 * FUENTES ORIGINALES para OTRAS FUENTES.</p>
 */
public final class Prueba_014_VisorContextualProcedenciaGeneral_V751 {

    private static int ok;
    private static int total;

    private Prueba_014_VisorContextualProcedenciaGeneral_V751() {}

    public static void main(String[] args) throws Exception {
        // The root is made absolute and normalised, so an argument such as "../src" becomes a
        // clean absolute path for the relative names below.
        Path raiz = args.length > 0
                ? Path.of(args[0]).toAbsolutePath().normalize()
                : Path.of(".").toAbsolutePath().normalize();

        String v2 = leer(raiz, "Controladores/DialogoReferenciasAnaliticasContextualesV2.java");
        String formV2 = leer(raiz, "Controladores/DialogoReferenciasAnaliticasContextualesV2.form");
        String controlador = leer(raiz, "Controladores/ControladorAnalisis.java");
        String pantalla = leer(raiz, "BELDELOR/Pantalla_Principal.java");
        String dto = leer(raiz, "Modelo/Analisis/FilaReferenciaContextualAnalitica.java");

        // Passes if either the analysis controller or the main screen opens the V2 dialog; only
        // one of the two needs the call.
        verificar(controlador.contains("DialogoReferenciasAnaliticasContextualesV2.mostrar(")
                        || pantalla.contains("DialogoReferenciasAnaliticasContextualesV2.mostrar("),
                "El flujo analítico real abre el visor contextual V2.");
        verificar(v2.contains("Archivo original GENERAL")
                        && v2.contains("SHA-256 original GENERAL")
                        && v2.contains("Fila / registro origen")
                        && v2.contains("ID importación"),
                "El visor V2 expone las cuatro columnas documentales de GENERAL.");
        // The getters must be called on a variable named f, so renaming that variable breaks the
        // match.
        verificar(v2.contains("f.getArchivoOriginalGeneral()")
                        && v2.contains("f.getSha256OriginalGeneral()")
                        && v2.contains("f.getFilaOrigenVisible()")
                        && v2.contains("f.getIdImportacionVisible()"),
                "Las filas V2 cargan procedencia desde el DTO persistente y no desde JTable/Ord.");
        // Accepts 17 or 18 columns, so one extra column can be added without failing, but the four
        // labels must still be present.
        verificar((formV2.contains("columnCount=\"17\"") || formV2.contains("columnCount=\"18\""))
                        && formV2.contains("Archivo original GENERAL")
                        && formV2.contains("SHA-256 original GENERAL")
                        && formV2.contains("Fila / registro origen")
                        && formV2.contains("ID importación"),
                "El .form V2 conserva las columnas documentales y admite la columna adicional de referencia documental.");
        // The form fragment must match the attribute order and quoting exactly (name, then type,
        // then value 0). The Java source must use AUTO_RESIZE_OFF and call
        // configurarAnchosTablaReferencias().
        verificar(v2.contains("AUTO_RESIZE_OFF")
                        && formV2.contains("name=\"autoResizeMode\" type=\"int\" value=\"0\"")
                        && v2.contains("configurarAnchosTablaReferencias()"),
                "La tabla V2 conserva anchos documentales y desplazamiento horizontal legible.");
        verificar(dto.contains("return \"G:\" + idEvento")
                        && dto.contains("return \"O:\" + idFuente + \":\" + idRegistro"),
                "Las identidades persistentes G:/O: permanecen sin cambios.");
        // The second fragment reproduces the escaped source text, including embedded quotes and
        // the middle dot, of a label built from "OF-", the source id, " · Reg. " and the order
        // value.
        verificar(v2.contains("localizadorVisible(f)")
                        && v2.contains("OF-\" + idFuente + \" · Reg. \" + f.getOrden()"),
                "OTRAS FUENTES conserva el localizador visual OF-n · Reg. n.");
        // Matches the whole enabling expression literally. The button must be enabled only when
        // the summary is non-null and getOtras() is above zero.
        verificar(v2.contains("btnFuentesOriginales.setEnabled(resumen != null && resumen.getOtras() > 0)"),
                "FUENTES ORIGINALES sigue reservado al catálogo OTRAS FUENTES; GENERAL se documenta en sus propias columnas.");

        System.out.println();
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-N-B - VISOR V2 / PROCEDENCIA GENERAL: OK "
                + ok + "/" + total);
    }

    /**
     * Uses a single candidate under raiz and throws IllegalStateException naming the full path
     * when that candidate is not a regular file.
     */
    private static String leer(Path raiz, String relativo) throws Exception {
        Path archivo = raiz.resolve(relativo);
        if (!Files.isRegularFile(archivo)) {
            throw new IllegalStateException("No existe el archivo requerido: " + archivo);
        }
        return Files.readString(archivo, StandardCharsets.UTF_8);
    }

    /**
     * total is incremented first, so on failure it equals the 1-based position of the failing
     * check. ok is incremented only on success, which keeps ok and total equal while checks pass.
     */
    private static void verificar(boolean condicion, String mensaje) {
        total++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + total + " fallida: " + mensaje);
        }
        ok++;
        System.out.println("[OK " + ok + "] " + mensaje);
    }
}
