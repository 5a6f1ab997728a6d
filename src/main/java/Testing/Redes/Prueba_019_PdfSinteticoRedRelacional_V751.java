/*
 * Checks five rules of the relational network PDF only by reading project source files as UTF-8
 * text and searching for literal fragments, without running that code. The controller, reference
 * service, policy class and PDF exporter are read relative to the located root. Some checks cut
 * one method body out between two markers and search only inside it, and others compare indexOf
 * positions to prove call order. Renaming or reformatting any matched text fails the check even if
 * behaviour stays the same.
 */
package Testing.Redes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * PARTE 15BN - Pruebas estructurales del PDF sint\u00e9tico de la RED relacional.
 *
 * <p>Se verifica que el anexo hereda el umbral global de referencias y que el PDF no
 * duplica el detalle tabular cuando existe el XLSX asociado.</p>
 */
public final class Prueba_019_PdfSinteticoRedRelacional_V751 {

    private Prueba_019_PdfSinteticoRedRelacional_V751() {
    }

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();

        pruebaUmbralExactoSesenta(raiz);
        pruebaConteoPorReferenciasReales(raiz);
        pruebaPdfSinteticoNoDuplicaDetalle(raiz);
        pruebaXlsxObligatorioAntesDelPdf(raiz);
        pruebaPdfAutocontenidoHastaSesenta(raiz);

        System.out.println("BELDELOR 7.5.1 PARTE 15BN - PDF SINTETICO RED RELACIONAL: OK 5/5");
    }

    private static void pruebaUmbralExactoSesenta(Path raiz) throws Exception {
        String servicio = leer(raiz.resolve("Servicios/ServicioFundamentoRedRelacional.java"));
        String politica = leer(raiz.resolve("Modelo/PoliticaDocumentalReferenciasPDF.java"));
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));

        // The threshold must chain: the service constant points to the global policy constant,
        // which is the literal 60, and the controller uses the service constant instead of its own
        // number.
        verificar(servicio.contains("UMBRAL_REFERENCIAS_XLSX = PoliticaDocumentalReferenciasPDF.MAX_REFERENCIAS_PDF_AUTOCONTENIDO")
                        && politica.contains("MAX_REFERENCIAS_PDF_AUTOCONTENIDO = 60")
                        && controlador.contains("ServicioFundamentoRedRelacional.UMBRAL_REFERENCIAS_XLSX"),
                "El umbral documental de RED relacional debe usar la política global exacta de 60 referencias.");
    }

    private static void pruebaConteoPorReferenciasReales(Path raiz) throws Exception {
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        String resolver = leer(raiz.resolve("Servicios/ServicioReferenciasFundamentoRedRelacional.java"));

        // The slice runs from this method's signature up to the next method's signature, so the
        // negative check below looks only inside the body and is not tripped by the declaration of
        // cantidadIndicadoresFundamentoRed itself. If either marker is missing, the slice is empty
        // and every positive check fails.
        int inicio = controlador.indexOf("private boolean requiereXlsxFundamentoRed(");
        int fin = controlador.indexOf("private long cantidadIndicadoresFundamentoRed(", inicio);
        String metodo = inicio >= 0 && fin > inicio
                ? controlador.substring(inicio, fin) : "";

        // With the comparison cantidad[0] > umbral and a threshold of 60, exactly 60 references
        // keep the PDF alone, and the 61st reference is the first one over the limit.
        verificar(metodo.contains("new ServicioReferenciasFundamentoRedRelacional().superaUmbral(")
                        && !metodo.contains("cantidadIndicadoresFundamentoRed")
                        && resolver.contains("public boolean superaUmbral(")
                        && resolver.contains("cantidad[0] > umbral")
                        && resolver.contains("return false;"),
                "El umbral debe decidirse por la referencia real número 61, no por indicadores agregados.");
    }

    private static void pruebaPdfSinteticoNoDuplicaDetalle(Path raiz) throws Exception {
        String pdf = leer(raiz.resolve("Herramientas/ExportadorPdfRedRelacionalVisual.java"));

        int inicio = pdf.indexOf("private static void dibujarAnexoFundamentos(");
        // The search for the synthesis list starts at the method start, so the header covers the
        // part of dibujarAnexoFundamentos before its tables, which is where the early return must
        // sit.
        int sintesis = pdf.indexOf("List<String> sintesisIndirectas", inicio);
        String cabecera = inicio >= 0 && sintesis > inicio ? pdf.substring(inicio, sintesis) : "";

        verificar(cabecera.contains("if (fundamento.tieneXlsxAsociado())")
                        && cabecera.contains("dibujarAnexoSinteticoXlsx(doc, contexto, fundamento);")
                        && cabecera.contains("return;")
                        && pdf.contains("PDF SINTÉTICO - DETALLE EXHAUSTIVO EN XLSX")
                        && pdf.contains("evitar duplicar miles de registros y generar páginas innecesarias"),
                "Cuando existe XLSX asociado el PDF debe cortar antes de tablas y quedar sintético.");
    }

    private static void pruebaXlsxObligatorioAntesDelPdf(Path raiz) throws Exception {
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));

        // Each search starts at the previous match, so the three positions increase only if
        // generation, association and export appear in that order; a -1 at any step fails the
        // comparison.
        int generar = controlador.indexOf("new GeneradorFundamentoRedRelacionalXLSX().generar(");
        int asociar = controlador.indexOf("fundamento.asociarXlsx(", generar);
        int pdf = controlador.indexOf("ExportadorPdfRedRelacionalVisual.exportar(", asociar);

        verificar(generar >= 0 && asociar > generar && pdf > asociar
                        && controlador.contains("generarXlsx ? \"PDF+XLSX\" : \"PDF\""),
                "Si se supera el umbral, el XLSX debe quedar generado/asociado antes de construir el PDF.");
    }

    private static void pruebaPdfAutocontenidoHastaSesenta(Path raiz) throws Exception {
        String pdf = leer(raiz.resolve("Herramientas/ExportadorPdfRedRelacionalVisual.java"));

        // This check works with the earlier one: the self-contained branch, which walks the
        // references and draws their header, must still exist beside the XLSX branch.
        verificar(pdf.contains("new ServicioReferenciasFundamentoRedRelacional().recorrer(")
                        && pdf.contains("\"Referencias / registros asociados\"")
                        && pdf.contains("dibujarCabeceraReferencias")
                        && pdf.contains("if (fundamento.tieneXlsxAsociado())"),
                "Sin XLSX asociado, el PDF debe conservar la rama autocontenida para hasta 60 referencias.");
    }

    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            // The root marker here is BELDELOR/Pantalla_Principal.form, not the panel source used
            // by Prueba_017. All paths below resolve against it.
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.form"))) {
                return actual;
            }
        }
        throw new IllegalStateException("No se encontró la raíz de BELDELOR.");
    }

    private static String leer(Path p) throws Exception {
        // The bytes are decoded explicitly as UTF-8, so accented markers such as SINTÉTICO match
        // whatever the platform charset is.
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
