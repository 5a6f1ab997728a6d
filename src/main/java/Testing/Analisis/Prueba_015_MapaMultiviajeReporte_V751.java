/*
 * First checks two cases of ColorAnaliticoHelper.resolverEntidad, where a listed entity must be
 * found from number A in one case and from number B in the other. Then it reads three project
 * source files as UTF-8 text and asserts that each contains exact literal snippets. The project
 * root is found by walking up from the working directory. Any unmet condition throws
 * AssertionError, so the final success line prints only when every check holds.
 */
package Testing.Analisis;

import Servicios.ColorAnaliticoHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Verificación de trazabilidad visual y exportable por entidad.
 */
public final class Prueba_015_MapaMultiviajeReporte_V751 {

    private Prueba_015_MapaMultiviajeReporte_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Entities are written as name, dash, number, with entries separated by |; the listed
        // numbers contain spaces, while the numbers passed in have none.
        String entidades =
                "JUAN PEREZ — 351 6262626 | LUCAS PEREZ — 341 8484848";
        verificar(ColorAnaliticoHelper.resolverEntidad(
                entidades, "3516262626", "3510000102", "")
                .startsWith("JUAN PEREZ"),
                "Debe resolver JUAN por número A/B.");
        verificar(ColorAnaliticoHelper.resolverEntidad(
                entidades, "3420000303", "3418484848", "")
                .startsWith("LUCAS PEREZ"),
                "Debe resolver LUCAS por número A/B.");

        Path raiz = localizarRaiz();
        String ventana = leer(raiz.resolve(
                "VeldaVik/view/VentanaMapaAnalitico.java"));
        String mapa = leer(raiz.resolve(
                "Vista_Previa/map/MapaPreviewPanel.java"));
        String pdf = leer(raiz.resolve(
                "Servicios/GeneradorDetalleViajeAnaliticoPDF.java"));

        // The expected snippet includes a newline and exact indentation, so reformatting that call
        // in the window source makes this check fail.
        verificar(ventana.contains("capturarMapaDocumentoViaje()")
                        && ventana.contains(
                        "servicio.exportar(\n                        solicitud, base, formato, mapaDocumento"),
                "El PDF debe recibir la imagen cartográfica preparada por la ventana.");
        verificar(mapa.contains("anteriorPorEntidad")
                        && mapa.contains("clavesEntidadRecorridoAnalitico"),
                "Los recorridos simultáneos no deben unir eventos de entidades distintas.");
        verificar(pdf.contains("Entidad / Identidad")
                        && pdf.contains("ColorAnaliticoHelper.colorEntidad(entidadAnalitica)"),
                "El PDF debe identificar cada fila por entidad y color.");

        System.out.println("HF40 PARTE 2C5 - MAPA/REPORTE MULTIVIAJE: OK");
    }

    private static Path localizarRaiz() {
        // Starts at the absolute working directory and tries it plus up to seven ancestors,
        // stopping early once getParent returns null at the filesystem root.
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve(
                    "VeldaVik/view/VentanaMapaAnalitico.java"))) {
                return actual;
            }
        }
        throw new IllegalStateException(
                "No se encontró la raíz del proyecto BELDELOR.");
    }

    private static String leer(Path p) throws Exception {
        // A missing file throws an IOException, which propagates out of main through its throws
        // clause.
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
