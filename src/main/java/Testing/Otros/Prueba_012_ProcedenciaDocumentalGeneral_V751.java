/*
 * Checks source-level contracts by reading project source files as UTF-8 text and asserting that
 * specific SQL fragments, field declarations, method calls and labels are present or absent. main
 * loads eleven files once, then runs fifteen comprobar calls in sequence. Each call increments the
 * shared counter ok and prints a numbered line, and the first failing condition throws
 * AssertionError naming its position, so the checks after it never run. Because every check is a
 * plain substring match, reformatting a matched fragment (spacing around "=", alias names, quote
 * style) makes the test fail even when behaviour is unchanged.
 */
package Testing.Otros;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * BELDELOR 7.5.1 · PARTE 15CY-M.
 *
 * <p>Comprobaciones sobre el código fuente: consulta analítica, GENERAL en XLSX/PDF,
 * formulario visual, snapshot forense y paquete final. La exposición extendida
 * conserva sin cambios la identidad persistente G:id_evento.</p>
 */
public final class Prueba_012_ProcedenciaDocumentalGeneral_V751 {

    /**
     * Counts the checks passed so far. comprobar uses ok + 1 as the number of the check being
     * evaluated, and main prints ok against the fixed total.
     */
    private static int ok = 0;

    private Prueba_012_ProcedenciaDocumentalGeneral_V751() {}

    public static void main(String[] args) throws Exception {
        // Each path is relative to the source root and is resolved by leer. A missing file aborts
        // with IllegalStateException before any check runs.
        String dao = leer("DAO/AnalisisUnificadoDAO.java");
        String registro = leer("Modelo/Analisis/RegistroAnaliticoUnificado.java");
        String fila = leer("Modelo/Analisis/FilaReferenciaContextualAnalitica.java");
        String dialogo = leer("Controladores/DialogoReferenciasAnaliticasContextuales.java");
        String form = leer("Controladores/DialogoReferenciasAnaliticasContextuales.form");
        String xlsx = leer("Servicios/ServicioExportacionReferenciasContextualesAnaliticas.java");
        String pdf = leer("Servicios/ServicioExportacionContextoReferenciasAnaliticasPDF.java");
        String inicializador = leer("BaseDatos/InicializadorBaseDatos.java");
        String forense = leer("Servicios/ServicioModoForense.java");
        String paqueteDao = leer("DAO/PaqueteForenseDAO.java");
        String paquete = leer("Servicios/ServicioGeneracionPaqueteForense.java");

        // The aliases must read exactly as written, with the table prefix e., so the import id and
        // the origin row come from eventos_celda itself.
        comprobar(dao.contains("e.id_importacion AS id_importacion_origen")
                        && dao.contains("e.fila_origen_importacion AS fila_origen_importacion"),
                "GENERAL toma id_importacion y fila de origen directamente desde eventos_celda.");
        // Combines a required join on e.id_importacion with a forbidden join on ea.id_importacion.
        // The check fails if the required join is missing or the forbidden one is present.
        comprobar(dao.contains("LEFT JOIN importaciones i ON i.id_importacion=e.id_importacion")
                        && !dao.contains("LEFT JOIN importaciones i ON i.id_importacion=ea.id_importacion"),
                "El archivo original se resuelve por eventos_celda.id_importacion, no por evento_abonado.");
        // Besides the named metadata columns, NULL AS id_importacion_origen and '' AS
        // nombre_archivo_importacion must also appear. The message ties these to keeping the
        // GENERAL and OTRAS FUENTES rows of the chronological query column-compatible.
        comprobar(dao.contains("nombre_archivo_importacion")
                        && dao.contains("hash_archivo_importacion")
                        && dao.contains("tipo_fuente_importacion")
                        && dao.contains("fecha_importacion_general")
                        && dao.contains("NULL AS id_importacion_origen")
                        && dao.contains("'' AS nombre_archivo_importacion"),
                "La consulta cronológica mantiene columnas compatibles para GENERAL y OTRAS FUENTES.");

        // Matches full declarations including visibility and type, so changing a field to Integer
        // or making it protected breaks the check.
        comprobar(registro.contains("private Long idImportacionGeneral;")
                        && registro.contains("private Long filaOrigenImportacionGeneral;")
                        && registro.contains("private String nombreArchivoImportacionGeneral;")
                        && registro.contains("private String hashArchivoImportacionGeneral;")
                        && registro.contains("private String tipoFuenteImportacionGeneral;")
                        && registro.contains("private String fechaImportacionGeneral;"),
                "El registro analítico conserva el metadato documental completo de GENERAL.");
        // Besides the new getters, the traceability key must still be built as "GENERAL:" plus
        // idEvento.
        comprobar(fila.contains("getArchivoOriginalGeneral()")
                        && fila.contains("getSha256OriginalGeneral()")
                        && fila.contains("getFilaOrigenVisible()")
                        && fila.contains("getIdImportacionVisible()")
                        && fila.contains("setClaveTrazabilidad(\"GENERAL:\" + idEvento)"),
                "La fila contextual expone la procedencia sin cambiar la identidad G:id_evento.");
        comprobar(dialogo.contains("Archivo original GENERAL")
                        && dialogo.contains("SHA-256 original GENERAL")
                        && dialogo.contains("Fila / registro origen")
                        && dialogo.contains("ID importación")
                        && dialogo.contains("AUTO_RESIZE_OFF"),
                "VER REFERENCIAS muestra archivo, SHA-256, fila e id_importacion de GENERAL.");
        // Checks the .form layout file separately from the dialog source. It must also declare 17
        // columns and carry the autoResizeMode setting and the GENERAL labels.
        comprobar(form.contains("columnCount=\"17\"")
                        && form.contains("Archivo original GENERAL")
                        && form.contains("SHA-256 original GENERAL")
                        && form.contains("autoResizeMode")
                        && form.contains("value=\"0\""),
                "El .form refleja el cambio visual real de la tabla de referencias.");

        // The XLSX service text must also contain the phrase "No depende de evento_abonado", which
        // the message ties to documenting the SIN ASIGNAR case.
        comprobar(xlsx.contains("Archivo original GENERAL")
                        && xlsx.contains("SHA-256 original GENERAL")
                        && xlsx.contains("Fila / registro origen")
                        && xlsx.contains("ID importación")
                        && xlsx.contains("Tipo fuente importación")
                        && xlsx.contains("Fecha importación")
                        && xlsx.contains("No depende de evento_abonado"),
                "El XLSX contextual conserva la procedencia GENERAL exhaustiva y documenta SIN ASIGNAR.");
        comprobar(pdf.contains("Origen documental GENERAL: archivo=")
                        && pdf.contains("SHA-256=")
                        && pdf.contains("fila/registro origen=")
                        && pdf.contains("id_importacion=")
                        && pdf.contains("XLSX exhaustivo documenta además archivo original"),
                "El PDF autocontenido y el PDF sintético documentan el origen GENERAL según su umbral.");

        // Requires the migration call and the six provenance columns, and also the literal
        // VERSION_ESQUEMA = 700. Raising the schema version therefore breaks this check.
        comprobar(inicializador.contains("migrarTablaDatasetForenseCierre(con)")
                        && inicializador.contains("id_importacion_original")
                        && inicializador.contains("fila_origen_importacion")
                        && inicializador.contains("nombre_archivo_origen")
                        && inicializador.contains("hash_archivo_origen")
                        && inicializador.contains("tipo_fuente_origen")
                        && inicializador.contains("fecha_importacion_origen")
                        && inicializador.contains("VERSION_ESQUEMA = 700"),
                "El snapshot forense migra idempotentemente la procedencia sin cambiar VERSION_ESQUEMA 700.");
        // The forensic closure must read from eventos_celda with the same LEFT JOIN on
        // e.id_importacion that the DAO check above requires.
        comprobar(forense.contains("e.id_importacion, e.fila_origen_importacion")
                        && forense.contains("i.nombre_archivo, i.hash_archivo, i.tipo_fuente, i.fecha_importacion")
                        && forense.contains("FROM eventos_celda e")
                        && forense.contains("LEFT JOIN importaciones i ON i.id_importacion=e.id_importacion"),
                "El cierre forense captura la procedencia desde todos los eventos_celda, incluidos futuros SIN ASIGNAR.");
        // Both column fragments must appear with exactly this order and comma spacing, and the
        // read must come from dataset_forense_cierre.
        comprobar(paqueteDao.contains("id_importacion_original, fila_origen_importacion, nombre_archivo_origen")
                        && paqueteDao.contains("hash_archivo_origen, tipo_fuente_origen, fecha_importacion_origen")
                        && paqueteDao.contains("FROM dataset_forense_cierre"),
                "El paquete final lee la procedencia del snapshot histórico y no necesita joins del lector.");
        comprobar(paquete.contains("cada G:id_evento conserva además la procedencia documental directa")
                        && paquete.contains("sin depender de evento_abonado")
                        && paquete.contains("dataset_final.csv"),
                "La documentación del paquete declara dataset_final como soporte canónico de la procedencia GENERAL.");

        // Lower-cases the entire source text of both export services. Any occurrence of the four
        // words in identifiers, comments or strings fails the check, not only in visible labels.
        comprobar(!xlsx.toLowerCase().contains("prestataria")
                        && !xlsx.toLowerCase().contains("empresa")
                        && !xlsx.toLowerCase().contains("causa")
                        && !xlsx.toLowerCase().contains("expediente")
                        && !pdf.toLowerCase().contains("prestataria")
                        && !pdf.toLowerCase().contains("empresa")
                        && !pdf.toLowerCase().contains("causa")
                        && !pdf.toLowerCase().contains("expediente"),
                "La nueva exposición documental no reintroduce Empresa/Prestataria ni Causa/Expediente operativos.");
        // Taken together, the positive and negative fragments require the G: prefix to be built
        // from idEvento and never from orden.
        comprobar(fila.contains("return \"G:\" + idEvento")
                        && fila.contains("setClaveTrazabilidad(\"GENERAL:\" + idEvento)")
                        && !fila.contains("return \"G:\" + orden"),
                "La ampliación conserva G:id_evento y no usa Ord. como identidad.");

        System.out.println();
        // The literal 15 equals the number of comprobar calls in main, so adding or removing a
        // check requires updating it to keep the printed ratio meaningful.
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-M - PROCEDENCIA DOCUMENTAL GENERAL: OK "
                + ok + "/15");
    }

    /**
     * Tries four locations in order: user.dir/src/relativo and user.dir/relativo, then
     * src/relativo and relativo against the process working directory. It returns the first one
     * that is a regular file; run from the project root, "DAO/X.java" resolves to src/DAO/X.java.
     * If none exists it throws IllegalStateException showing the absolute base.
     */
    private static String leer(String relativo) throws Exception {
        // Falls back to "." when the user.dir property is unset.
        Path raiz = Paths.get(System.getProperty("user.dir", "."));
        Path[] candidatos = {
                raiz.resolve("src").resolve(relativo),
                raiz.resolve(relativo),
                Paths.get("src").resolve(relativo),
                Paths.get(relativo)
        };
        for (Path candidato : candidatos) {
            if (Files.isRegularFile(candidato)) {
                // Decodes the bytes explicitly as UTF-8, so accented labels such as "importación"
                // match regardless of the platform default charset.
                return new String(Files.readAllBytes(candidato), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalStateException("No se encontró " + relativo + " desde " + raiz.toAbsolutePath());
    }

    /**
     * On failure the message reports ok + 1, which is the position of the failing check because
     * every earlier check incremented ok. On success ok is advanced before printing, so the first
     * passing line reads "[OK 1]".
     */
    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError("Comprobación " + (ok + 1) + " fallida: " + mensaje);
        }
        ok++;
        System.out.println("[OK " + ok + "] " + mensaje);
    }
}
