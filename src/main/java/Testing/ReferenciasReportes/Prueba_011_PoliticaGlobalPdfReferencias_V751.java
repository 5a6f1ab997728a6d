/*
 * Checks, by reading source text, that one limit of 60 references is shared by the general policy
 * and by each exporter that uses it. main finds the project root by walking up from the working
 * directory. Five methods then each read one or more source files as UTF-8 and require specific
 * code fragments to be present. The checks match substrings exactly, so rewording, respacing or
 * renaming any of those lines makes them fail even if the behavior is unchanged. The first failing
 * check throws an AssertionError, so the 5/5 line is printed only when every check passes.
 */
package Testing.ReferenciasReportes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Verifica la política única de BELDELOR: hasta 60 referencias el PDF es
 * autocontenido y desde 61 referencias se exige XLSX asociado como fuente completa.
 * También confirma que detalle de viaje, detalle del mapa y Red Relacional usan
 * exactamente la misma pauta documental.
 */
public final class Prueba_011_PoliticaGlobalPdfReferencias_V751 {

    private Prueba_011_PoliticaGlobalPdfReferencias_V751() {
    }

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        politicaUnicaSesenta(raiz);
        referenciasContextualesPdfXlsx(raiz);
        detalleViajeUsaMismaPolitica(raiz);
        detalleMapaUsaMismaPolitica(raiz);
        redRelacionalUsaMismaPolitica(raiz);
        System.out.println("BELDELOR 7.5.1 PARTE 15BO - POLITICA GLOBAL PDF REFERENCIAS: OK 5/5");
    }

    /**
     * Together the two fragments fix the constant at 60 and require a strict greater-than
     * comparison: 60 references give 60 > 60, which is false, so the PDF stays self-contained,
     * while 61 gives true and an XLSX is required.
     */
    private static void politicaUnicaSesenta(Path raiz) throws Exception {
        String p = leer(raiz.resolve("Modelo/PoliticaDocumentalReferenciasPDF.java"));
        verificar(
                p.contains("MAX_REFERENCIAS_PDF_AUTOCONTENIDO = 60")
                        && p.contains("cantidadReferencias > MAX_REFERENCIAS_PDF_AUTOCONTENIDO"),
                "La política global debe cortar exactamente entre 60 y 61 referencias.");
    }

    /**
     * Requires the contextual PDF service to consult the shared policy, write a synthetic PDF,
     * export to a staging destination without registering, and then register all results together,
     * and to contain the associated-detail wording for reference 61 onward.
     */
    private static void referenciasContextualesPdfXlsx(Path raiz) throws Exception {
        String pdf = leer(raiz.resolve("Servicios/ServicioExportacionContextoReferenciasAnaliticasPDF.java"));
        verificar(
                pdf.contains("PoliticaDocumentalReferenciasPDF.requiereXlsx(")
                        && pdf.contains("escribirPdfSintetico(")
                        && pdf.contains("exportarSinRegistrar(resultado, consulta, destinoStaging)")
                        && pdf.contains("registrarResultadosAtomicos(preparaciones, resultados)")
                        && pdf.contains("DETALLE EXHAUSTIVO ASOCIADO")
                        && pdf.contains("Desde la referencia 61"),
                "Las referencias contextuales >60 deben producir PDF sintético + XLSX exhaustivo atómico.");
    }

    /**
     * The model must use the shared constant rather than a literal, and the service must OR the
     * user's XLSX choice with the volume flag, so volume alone is enough to produce an XLSX.
     */
    private static void detalleViajeUsaMismaPolitica(Path raiz) throws Exception {
        String modelo = leer(raiz.resolve("Modelo/DocumentoDetalleViajeAnalitico.java"));
        String servicio = leer(raiz.resolve("Servicios/ServicioExportacionDetalleViajeAnalitico.java"));
        verificar(
                modelo.contains("PoliticaDocumentalReferenciasPDF.MAX_REFERENCIAS_PDF_AUTOCONTENIDO")
                        && servicio.contains("doc.excedeLimiteDetallePdf()")
                        && servicio.contains("formato.incluyeXlsx() || xlsxPorVolumen"),
                "El detalle de viaje debe aplicar 60/61 y generar XLSX automáticamente por volumen.");
    }

    /**
     * This check also covers the capture dialog: it must show the over-60 notice and disable the
     * detail XLSX checkbox, so the user cannot turn the forced XLSX off.
     */
    private static void detalleMapaUsaMismaPolitica(Path raiz) throws Exception {
        String modelo = leer(raiz.resolve("Modelo/DocumentoDetalleRepresentacionesMapa.java"));
        String servicio = leer(raiz.resolve("Servicios/ServicioExportacionDetalleRepresentacionesMapa.java"));
        String dialogo = leer(raiz.resolve("Controladores/DialogoCapturaExportacionMapa.java"));
        verificar(
                modelo.contains("PoliticaDocumentalReferenciasPDF.MAX_REFERENCIAS_PDF_AUTOCONTENIDO")
                        && servicio.contains("xlsxObligatorio")
                        && servicio.contains("Generando XLSX asociado por volumen")
                        && dialogo.contains("Más de 60 referencias")
                        && dialogo.contains("chkXlsxDetalle.setEnabled(false)"),
                "El detalle tabular del mapa debe forzar XLSX desde la referencia 61.");
    }

    /**
     * The whole assignment must appear verbatim, so a threshold set to its own literal value fails
     * even if that value is 60.
     */
    private static void redRelacionalUsaMismaPolitica(Path raiz) throws Exception {
        String servicio = leer(raiz.resolve("Servicios/ServicioFundamentoRedRelacional.java"));
        verificar(
                servicio.contains("UMBRAL_REFERENCIAS_XLSX = PoliticaDocumentalReferenciasPDF.MAX_REFERENCIAS_PDF_AUTOCONTENIDO"),
                "Red Relacional debe compartir el mismo umbral global y no mantener otro valor local.");
    }

    /**
     * Checks the working directory and up to seven of its parents, eight directories in total, and
     * stops early at the filesystem root, where getParent returns null. The root is the directory
     * that contains the marker form file, and all later paths are resolved against it.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.form"))) {
                return actual;
            }
        }
        throw new IllegalStateException("No se encontró la raíz de BELDELOR.");
    }

    /**
     * Reads the whole file as UTF-8 so that accented fragments such as "Más de 60 referencias"
     * match. A missing file raises NoSuchFileException instead of an assertion.
     */
    private static String leer(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
