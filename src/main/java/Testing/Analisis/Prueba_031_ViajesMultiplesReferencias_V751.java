/*
 * Checks source text instead of running code. It locates the project root, loads nine source files
 * as UTF-8 and requires that specific identifiers, calls and labels appear in them. The five
 * checks cover trip IDs in multi-selection in the controller, balanced per-group sampling of
 * references, per-trip columns in the spreadsheet export, per-trip grouping and colouring in the
 * map and its export, and the markers required in the PDF reference export. Each failure throws
 * AssertionError with its message; the 5/5 in the closing line is a fixed string, not a counted
 * total.
 */
package Testing.Analisis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** BELDELOR 7.5.1 PARTE 15BG: fuentes exactas de selección, referencias y distinción geográfica por viaje. */
public final class Prueba_031_ViajesMultiplesReferencias_V751 {

    private Prueba_031_ViajesMultiplesReferencias_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Every later path resolves directly against this root, with no src prefix and no
        // fallback.
        Path raiz = localizarRaiz();
        String controlador = leer(raiz.resolve(
                "Controladores/ControladorAnalisis.java"));
        String resumen = leer(raiz.resolve(
                "Modelo/Analisis/ResumenReferenciasContextualesAnaliticas.java"));
        String refs = leer(raiz.resolve(
                "Servicios/ServicioReferenciasContextualesAnaliticas.java"));
        String xlsx = leer(raiz.resolve(
                "Servicios/ServicioExportacionReferenciasContextualesAnaliticas.java"));
        String refsPdf = leer(raiz.resolve(
                "Servicios/ServicioExportacionContextoReferenciasAnaliticasPDF.java"));
        String segmentacion = leer(raiz.resolve(
                "Servicios/ContextoSegmentacionRecorridoAnalitico.java"));
        String mapa = leer(raiz.resolve(
                "Servicios/ServicioMapaAnaliticoUnificado.java"));
        String mapaExp = leer(raiz.resolve(
                "Servicios/ServicioExportacionMapaAnaliticoContextual.java"));
        String ventana = leer(raiz.resolve(
                "VeldaVik/view/VentanaMapaAnalitico.java"));

        // Besides the required strings, the controller must not contain the form that adds a
        // "VIAJE:"-prefixed trip ID to the exact groups.
        exigir(controlador.contains("idsViajesSeleccionados")
                        && controlador.contains("String.join(\", \", idsViajesSeleccionados)")
                        && controlador.contains("gruposExactosViajes.add(idViajeVisible)")
                        && !controlador.contains("gruposExactosViajes.add(\"VIAJE:\" + viaje.getIdViaje())"),
                "La selección múltiple todavía puede perder los IDs de los viajes.");
        exigir(refs.contains("resumirUnionExacta")
                        && refs.contains("seleccionarMuestraEquilibrada")
                        && resumen.contains("reemplazarReferenciasMapa")
                        && refs.contains("geografiaPorGrupo"),
                "La muestra cartográfica sigue pudiendo ser consumida por los primeros viajes.");
        exigir(xlsx.contains("VIAJES - REFERENCIAS")
                        && xlsx.contains("Viaje / recorrido")
                        && xlsx.contains("Orden en viaje")
                        && xlsx.contains("Documenta qué referencia/comunicación pertenece a cada viaje"),
                "El XLSX no identifica qué referencia pertenece a cada viaje.");
        // This single check spans four files: segmentation, the map service, the map export and
        // the map window must each contain their markers.
        exigir(segmentacion.contains("LinkedHashSet<String>")
                        && segmentacion.contains("gruposPara(")
                        && mapa.contains("ColorAnaliticoHelper.colorEntidad(claveGrupo)")
                        && mapaExp.contains("<Folder><name>")
                        && mapaExp.contains("Viaje/recorrido: ")
                        && mapaExp.contains("Viajes / recorridos")
                        && ventana.contains("COLORES POR VIAJE / RECORRIDO"),
                "La representación cartográfica/KMZ aún no distingue cada viaje.");
        // Every listed marker must be present in the PDF reference export source; one missing
        // marker fails the whole check.
        exigir(refsPdf.contains("REFERENCIAS-CONTEXTUALES-R3-2026.09")
                        && refsPdf.contains("PoliticaDocumentalReferenciasPDF.requiereXlsx(")
                        && refsPdf.contains("escribirPdfSintetico(")
                        && refsPdf.contains("DETALLE EXHAUSTIVO ASOCIADO")
                        && refsPdf.contains("Desde la referencia 61")
                        && refsPdf.contains("EscritorReferencias"),
                "El PDF de referencias debe respetar la política global 60/61 sin perder el XLSX exhaustivo.");
        System.out.println("BELDELOR 7.5.1 PARTE 15BG - VIAJES MULTIPLES / REFERENCIAS COMPLETAS: OK 5/5");
    }

    /**
     * Walks upward from the working directory through at most eight directories, itself included,
     * and returns the first that directly holds the map export service source. Reaching the
     * filesystem root ends the loop early and leads to IllegalStateException.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("Servicios/ServicioExportacionMapaAnaliticoContextual.java"))) {
                return actual;
            }
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; a missing file's I/O exception
     * propagates out of main.
     */
    private static String leer(Path ruta) throws Exception {
        return new String(Files.readAllBytes(ruta), StandardCharsets.UTF_8);
    }

    /**
     * Plain AssertionError throw, independent of the JVM -ea flag.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
