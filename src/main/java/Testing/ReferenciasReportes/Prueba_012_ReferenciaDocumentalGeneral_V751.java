/*
 * Reads five source and form files under a root directory and checks, by substring, that the row
 * model, the viewer, its form, and the XLSX and PDF exporters keep the visible documental
 * reference separate from the persistent G:/O: identifier. The root is the first argument or the
 * current directory, and all files are read before any check runs. Each verificar call counts
 * attempts in total and passes in ok, prints a numbered line on success and throws on the first
 * failure. The closing summary therefore always shows equal counts.
 */
package Testing.ReferenciasReportes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * BELDELOR 7.5.1 PARTE 15CY-N-C
 *
 * Verifica que el navegador GENERAL distingue la referencia documental visible
 * (archivo original + registro lógico + importación) del identificador persistente
 * G:/O:, sin inventar hoja/fila físicas no registradas por el importador.
 */
public final class Prueba_012_ReferenciaDocumentalGeneral_V751 {

    /**
     * These static counters start at zero and are updated only by verificar.
     */
    private static int ok;
    private static int total;

    private Prueba_012_ReferenciaDocumentalGeneral_V751() {}

    public static void main(String[] args) throws Exception {
        // The first argument, when given, replaces the current directory as the root against which
        // the relative paths below are resolved.
        Path raiz = args.length > 0
                ? Path.of(args[0]).toAbsolutePath().normalize()
                : Path.of(".").toAbsolutePath().normalize();

        // A missing file stops the run here with its full path, before any check is counted.
        String dto = leer(raiz, "Modelo/Analisis/FilaReferenciaContextualAnalitica.java");
        String v2 = leer(raiz, "Controladores/DialogoReferenciasAnaliticasContextualesV2.java");
        String form = leer(raiz, "Controladores/DialogoReferenciasAnaliticasContextualesV2.form");
        String xlsx = leer(raiz, "Servicios/ServicioExportacionReferenciasContextualesAnaliticas.java");
        String pdf = leer(raiz, "Servicios/ServicioExportacionContextoReferenciasAnaliticasPDF.java");

        // Separación semántica en el DTO.
        verificar(dto.contains("getReferenciaDocumentalVisible()")
                        && dto.contains("archivoOriginalGeneral")
                        && dto.contains("Reg. lógico ")
                        && dto.contains("Imp. "),
                "GENERAL construye una referencia documental con archivo + registro lógico + importación.");
        // Requires the two persistent formats to be built from the event id for G: and from the
        // source and record ids for O:.
        verificar(dto.contains("return \"G:\" + idEvento")
                        && dto.contains("return \"O:\" + idFuente + \":\" + idRegistro"),
                "G:id_evento y O:id_fuente:id_registro permanecen como identidades persistentes.");
        // Takes the text between the two method names and requires that it never calls
        // getOrdenVisible(). This assumes getReferenciaDocumentalVisible() comes first; if either
        // name is missing, indexOf returns -1 and substring throws an exception instead of this
        // assertion.
        verificar(!dto.substring(dto.indexOf("getReferenciaDocumentalVisible()"),
                        dto.indexOf("tieneProcedenciaGeneralDocumental()"))
                        .contains("getOrdenVisible()"),
                "La referencia documental GENERAL no se deriva de Ord. ni del localizador visual.");

        // Visor V2 y su formulario.
        verificar(v2.contains("\"Referencia documental\",\"ID persistente\"")
                        && v2.contains("f.getReferenciaDocumentalVisible()")
                        && v2.contains("f.getReferencia()"),
                "El visor V2 muestra primero referencia documental y conserva aparte el ID persistente.");
        // The form must declare exactly 19 columns and include both new column titles.
        verificar(form.contains("columnCount=\"19\"")
                        && form.contains("title=\"Referencia documental\"")
                        && form.contains("title=\"ID persistente\""),
                "El .form V2 está sincronizado con las 19 columnas documentales.");
        // The .form is XML, so the accented í appears there as the character reference &#xed;.
        verificar(v2.contains("no se inventa hoja/fila física")
                        && form.contains("no se inventa hoja/fila f&#xed;sica"),
                "La interfaz advierte que no se fabrican coordenadas físicas no registradas por el importador.");

        // XLSX contextual y hoja VIAJES.
        verificar(xlsx.contains("{\"Referencia documental\", \"ID persistente\", \"Ord. / Localizador\"")
                        && xlsx.contains("f.getReferenciaDocumentalVisible()")
                        && xlsx.contains("f.getReferencia()"),
                "El XLSX contextual separa referencia documental de identidad persistente.");
        // The VIAJES sheet header must put the documental reference and the persistent ID next to
        // the trip columns, and the read-first sheet must contain the provenance sentence.
        verificar(xlsx.contains("\"Viaje / recorrido\", \"Orden en viaje\", \"Referencia documental\", \"ID persistente\"")
                        && xlsx.contains("Registro lógico de origen identifica el registro persistido por el importador"),
                "VIAJES y LEER PRIMERO documentan la misma semántica de procedencia.");

        // PDF contextual.
        verificar(pdf.contains("String cab = f.getReferenciaDocumentalVisible()")
                        && pdf.contains("ID persistente: \" + f.getReferencia()"),
                "El PDF contextual presenta procedencia documental y conserva G:/O: como ID persistente separado.");

        // Passes when the older sentence is absent, or when it appears together with the newer
        // wording. It fails only when the older sentence is present without "no inventa
        // coordenadas documentales ausentes".
        verificar(!xlsx.contains("BELDELOR no inventa hoja/fila física de Excel si el adaptador no registró expresamente")
                        || xlsx.contains("no inventa coordenadas documentales ausentes"),
                "La documentación evita afirmar una hoja/fila física no demostrada.");

        // The blank line separates the numbered per-check lines from the summary.
        System.out.println();
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-N-C - REFERENCIA DOCUMENTAL GENERAL: OK " + ok + "/" + total);
    }

    private static String leer(Path raiz, String relativo) throws Exception {
        Path archivo = raiz.resolve(relativo);
        if (!Files.isRegularFile(archivo)) {
            throw new IllegalStateException("No existe el archivo requerido: " + archivo);
        }
        return Files.readString(archivo, StandardCharsets.UTF_8);
    }

    /**
     * total is incremented before the test, so a failure message carries the number of the failing
     * check; if the third check fails, it reports "Comprobación 3".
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
