/*
 * Checks project source text without running it. It locates the project root, reads four source
 * files, and asserts that given fragments are present or absent and, in one case, in which order
 * they appear. Each of the five exigir calls throws AssertionError with its message on failure,
 * and the OK line prints only after all of them pass.
 */
package Testing.Analisis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Prueba_004_CierreMapasAnaliticosRestantes_V751 {
    private Prueba_004_CierreMapasAnaliticosRestantes_V751() {}

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        String calor = leer(raiz.resolve("Servicios/ServicioExportacionMapaCalorAnalitico.java"));
        String coinc = leer(raiz.resolve("Servicios/ServicioCoincidenciasViajesAnaliticos.java"));
        String grupos = leer(raiz.resolve("Servicios/ServicioGruposViajesCoincidentesAnaliticos.java"));
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));

        // indexOf returns -1 when a fragment is missing. Requiring validacion >= 0 and the other
        // two positions to be greater means all three fragments exist and validation appears first
        // in the text. Example: validation at 500 and createDirectories at 300 fails.
        int validacion = calor.indexOf("validarContextoAnaliticoVigente(estado.getIdAnalisis())");
        int directorio = calor.indexOf("Files.createDirectories");
        int primeraSalida = calor.indexOf("_DATOS_MAPA_CALOR.xlsx");
        exigir(calor.contains("MAPA-CALOR-ANALITICO-R2-2026.09")
                && validacion >= 0 && directorio > validacion && primeraSalida > validacion,
                "El mapa de calor puede materializar archivos antes de validar id_analisis.");
        // Requires ".part" temporary names for all three outputs (xlsx, png, pdf) and a call that
        // deletes the batch's temporaries.
        exigir(calor.contains("resolverRaizDisponible(") && calor.contains("existeSalidaLote(")
                && calor.contains("_DATOS_MAPA_CALOR.xlsx.part")
                && calor.contains("_MAPA_CALOR.png.part")
                && calor.contains("_MAPA_CALOR.pdf.part")
                && calor.contains("eliminarTemporalesLote(raiz)"),
                "El mapa de calor todavía puede mezclar salidas o dejar .part residuales.");

        // Combines required and forbidden fragments. The escaped quotes mean that the source must
        // build the SHA-256 and ID lines by concatenating the full values.
        exigir(calor.contains("calcularAltoContexto") && calor.contains("campoEnvuelto")
                && calor.contains("parrafo(")
                && calor.contains("SHA-256: \" + archivo.getSha256()")
                && calor.contains("ID análisis: \" + idAnalisis")
                && !calor.contains("recortar(valor")
                && !calor.contains("SHA-256:  + recortar"),
                "El PDF del mapa de calor todavía puede truncar contexto, ID o SHA-256.");

        // This check needs fragments from both the coincidence service and the analysis
        // controller.
        exigir(coinc.contains("asociarConsultaExactaViajesCoincidentes")
                && coinc.contains("ConsultaReferenciasContextualesAnaliticas.unionExacta")
                && coinc.contains("ContextoConsultaReferenciasResultadoAnalitico.obtener(a.objetoOrigen)")
                && coinc.contains("ContextoConsultaReferenciasResultadoAnalitico.obtener(b.objetoOrigen)")
                && coinc.contains("ContextoSegmentacionRecorridoAnalitico.asociar")
                && controlador.contains("viajesCoincidentesVisibles(c)")
                && controlador.contains("asociarContextoExactoCoincidenciaViaje(c, solicitud)"),
                "Las coincidencias de viajes aún pueden depender de muestras o perder sus viajes fuente.");

        // The last fragment includes a newline and fixed indentation, so it matches only when the
        // call is split across lines with exactly that layout.
        exigir(grupos.contains("asociarConsultaExactaGrupo")
                && grupos.contains("ContextoConsultaReferenciasResultadoAnalitico.obtener(c)")
                && grupos.contains("ConsultaReferenciasContextualesAnaliticas.unionExacta")
                && controlador.contains("g.getViajesVisible()")
                && controlador.contains("ContextoConsultaReferenciasSolicitud.asociar(\n                    solicitud, consultaGrupo)"),
                "Los grupos de viajes coincidentes todavía pueden perder el universo exacto de origen.");

        System.out.println("BELDELOR 7.5.1 PARTE 15BI - CIERRE MAPAS ANALITICOS RESTANTES: OK 5/5");
    }

    /**
     * The marker here is the heat-map service source, a different file from the screen that the
     * async search test uses.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("Servicios/ServicioExportacionMapaCalorAnalitico.java")))
                return actual;
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    private static String leer(Path ruta) throws Exception {
        return new String(Files.readAllBytes(ruta), StandardCharsets.UTF_8);
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
