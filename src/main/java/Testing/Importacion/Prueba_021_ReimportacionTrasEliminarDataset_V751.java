/*
 * Reads four project source files as plain text and checks, by the presence, absence and relative
 * position of literal code fragments, how deleting the GENERAL dataset and re-importing a MOD-010
 * file are written. Each check runs through exigir, which throws AssertionError on the first
 * failure and otherwise counts it in the shared static ok and prints it. The five probes only read
 * the strings they are given, so their order matters only for which failure is reported first. The
 * closing summary is printed only when every check has passed.
 */
package Testing.Importacion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Prueba_021_ReimportacionTrasEliminarDataset_V751 {
    /**
     * Passed-check counter, incremented only by exigir; because the first failure aborts main, the
     * summary prints this value as both passed and total.
     */
    private static int ok;

    private Prueba_021_ReimportacionTrasEliminarDataset_V751() {}

    public static void main(String[] args) throws Exception {
        // The root is the first directory, from the working directory upward, that contains both
        // the DAO and the service file read below; null means neither was found within seven
        // levels.
        Path raiz = localizarRaizProyecto();
        if (raiz == null) {
            throw new IllegalStateException("No se pudo localizar la raíz del proyecto BELDELOR.");
        }
        // Each file is read whole as UTF-8, and a missing file ends main with the read exception
        // before any check runs.
        String dao = Files.readString(raiz.resolve("DAO/EventoCeldaDAO.java"), StandardCharsets.UTF_8);
        String servicio = Files.readString(
                raiz.resolve("Servicios/ServicioImportacionTemisAbonado.java"), StandardCharsets.UTF_8);
        String persistencia = Files.readString(
                raiz.resolve("DAO/EventoImportacionUniversalDAO.java"), StandardCharsets.UTF_8);
        String analisis = Files.readString(
                raiz.resolve("DAO/AnalisisUnificadoDAO.java"), StandardCharsets.UTF_8);

        probarRetiroLogicoAntesDeBorrar(dao);
        probarSeparacionGeneralOtrasFuentes(dao);
        probarGuardiaDuplicadoDatasetActual(servicio);
        probarConservacionHistoria(servicio, dao);
        probarProcedenciaDocumentalMod010(servicio, persistencia, analisis);

        System.out.println("BELDELOR 7.5.1 PARTE 15CY-P-C-A - REIMPORTACION TRAS ELIMINAR DATASET: OK "
                + ok + "/" + ok);
    }

    private static void probarRetiroLogicoAntesDeBorrar(String dao) {
        // The DELETE search starts at the marker's offset, so a DELETE that only appears before
        // the RETIRADA_DATASET update does not satisfy the order check.
        int retiro = dao.indexOf("estado = 'RETIRADA_DATASET'");
        int deleteEventos = dao.indexOf("DELETE FROM eventos_celda;", retiro);
        // The retiro >= 0 test is needed because indexOf with a negative start searches from the
        // beginning, which would let a missing marker pass.
        exigir(retiro >= 0 && deleteEventos > retiro,
                "Los lotes GENERAL se marcan RETIRADA_DATASET antes de borrar eventos.");
        exigir(dao.contains("retiro_dataset=ELIMINAR_TABLA_COMPLETA"),
                "La causa del retiro del dataset queda documentada en detalle.");
        // Only the first occurrences are compared; if psEventos.executeUpdate() is absent its
        // index is -1 and the comparison fails.
        exigir(dao.contains("psRetirarImportaciones.executeUpdate();")
                        && dao.indexOf("psRetirarImportaciones.executeUpdate();")
                                < dao.indexOf("psEventos.executeUpdate();"),
                "Retiro lógico y eliminación física forman la misma transacción ordenada.");
    }

    private static void probarSeparacionGeneralOtrasFuentes(String dao) {
        // The three fragments are checked independently anywhere in the DAO text, not as parts of
        // one statement.
        exigir(dao.contains("EXISTS (") && dao.contains("FROM eventos_celda e")
                        && dao.contains("e.id_importacion = importaciones.id_importacion"),
                "Sólo se retiran importaciones que aportan eventos al GENERAL vigente.");
        // A negative check: it passes as long as this exact UPDATE text is absent from the DAO.
        exigir(!dao.contains("UPDATE otras_fuentes SET estado = 'RETIRADA_DATASET'"),
                "ELIMINAR TABLA GENERAL no altera OTRAS FUENTES.");
    }

    private static void probarGuardiaDuplicadoDatasetActual(String servicio) {
        // Later searches start at this offset, so fragments must appear at or after the
        // declaration of verificarNoDuplicada, not elsewhere in the service.
        int metodo = servicio.indexOf("private void verificarNoDuplicada");
        exigir(metodo >= 0
                        && servicio.indexOf("FROM eventos_celda e", metodo) > metodo
                        && servicio.indexOf("e.id_importacion = i.id_importacion", metodo) > metodo,
                "MOD-010 bloquea duplicado sólo si el lote conserva eventos en el dataset actual.");
        // Also scoped from the method start, so a COUNT query earlier in the file does not fail
        // this check.
        exigir(servicio.indexOf("SELECT COUNT(*) AS cantidad FROM importaciones", metodo) < 0,
                "La mera existencia histórica de importaciones.COMPLETADA ya no bloquea por sí sola.");
        exigir(servicio.contains("El archivo ya se encuentra incorporado en el dataset actual"),
                "El mensaje distingue presencia actual de antecedente histórico.");
    }

    private static void probarConservacionHistoria(String servicio, String dao) {
        exigir(dao.contains("UPDATE importaciones SET")
                        && !dao.contains("DELETE FROM importaciones;"),
                "Eliminar el dataset conserva la fila histórica de importación en lugar de borrarla.");
        // Both fragments are searched across the whole service, not inside any particular method.
        exigir(servicio.contains("hash_archivo = ?") && servicio.contains("UPPER(i.estado) = 'COMPLETADA'"),
                "La protección por SHA-256 sigue activa mientras la importación está vigente.");
        // Requires MODELO_VISIBLE and the absence of the MOD-001 wording, checked as whole-file
        // substrings.
        exigir(servicio.contains("MODELO_VISIBLE")
                        && !servicio.contains("abonado declarado por el modelo MOD-001"),
                "Los mensajes del importador MOD-010 ya no lo identifican erróneamente como MOD-001.");
    }

    private static void probarProcedenciaDocumentalMod010(
            String servicio, String persistencia, String analisis) {
        // Checks three layers in turn: the service passes the import id into the batch, the
        // universal DAO binds it, and the analysis query selects it back with the file name and
        // hash.
        exigir(servicio.contains("eventoDAO.agregarEventoAlBatch(")
                        && servicio.contains("idImportacion"),
                "MOD-010 persiste cada evento mediante el contrato universal de procedencia.");
        exigir(persistencia.contains("ps.setLong(p++, idImportacion);")
                        && persistencia.contains("registro.getFilaOrigenPersistencia()"),
                "Cada G:id_evento conserva id_importacion y fila/registro lógico de origen.");
        exigir(analisis.contains("e.id_importacion AS id_importacion_origen")
                        && analisis.contains("e.fila_origen_importacion AS fila_origen_importacion")
                        && analisis.contains("MAX(i.nombre_archivo) AS nombre_archivo_importacion")
                        && analisis.contains("MAX(i.hash_archivo) AS hash_archivo_importacion"),
                "VER REFERENCIAS puede reconstruir archivo, SHA-256, registro lógico e importación para MOD-010.");
    }

    private static Path localizarRaizProyecto() {
        // The search starts from the absolute working directory, which depends on where the JVM is
        // launched.
        Path actual = Path.of("").toAbsolutePath();
        // Tests the start directory and up to six ancestors; getParent returns null at the
        // filesystem root, which ends the loop early.
        for (int i = 0; i < 7 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("DAO/EventoCeldaDAO.java"))
                    && Files.isRegularFile(actual.resolve(
                            "Servicios/ServicioImportacionTemisAbonado.java"))) {
                return actual;
            }
        }
        return null;
    }

    /**
     * On success it records and prints the check; on failure it throws before counting, so ok
     * never includes a failed check.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
        ok++;
        System.out.println("[OK] " + mensaje);
    }
}
