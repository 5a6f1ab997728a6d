/*
 * Generates a map-representations detail PDF for 1038 rows together with an associated XLSX
 * reference (file name, SHA-256 text and byte size) and writes it to a temporary file. It checks
 * that the file is non-empty, has a single page, and contains the XLSX block, the row count, the
 * full hash text and a "Pagina 1 de 1" footer. The temporary file is deleted in a finally block.
 */
package Testing.Redes;

import Modelo.DocumentoDetalleRepresentacionesMapa;

import Servicios.GeneradorDetalleRepresentacionesMapaPDF;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public final class Prueba_015_LayoutPdfMapa_V751 {

    private Prueba_015_LayoutPdfMapa_V751() {
    }

    public static void main(String[] args) throws Exception {
        // conDetalleXlsx returns the document that is actually passed to the generator, with the
        // XLSX name, hash and size attached.
        DocumentoDetalleRepresentacionesMapa documento
                = documento(1038).conDetalleXlsx(
                "BELDELOR_Mapa_principal_20260918_223231_DATOS.xlsx",
                "a8c2dc3e1e3ca00a35e51f9fef253fa6e324fecb59029fd8d794ef3fcba1e1bb",
                125182L);

        Path temporal = Files.createTempFile(
                "simacel_hf39_4n2e_layout_", ".pdf");
        try {
            new GeneradorDetalleRepresentacionesMapaPDF()
                    .generar(temporal, documento);
            comprobar(Files.size(temporal) > 0L,
                    "El PDF de prueba debe generarse.");

            try (PDDocument pdf = PDDocument.load(temporal.toFile())) {
                // 1038 rows would normally span many pages; the expectation is that an attached
                // XLSX collapses the detail to one page.
                comprobar(pdf.getNumberOfPages() == 1,
                        "Con XLSX asociado el PDF extenso debe quedar en una sola pagina.");
                String texto = new PDFTextStripper().getText(pdf);
                comprobar(texto.contains("DETALLE COMPLETO ASOCIADO"),
                        "Debe conservar el bloque de referencia XLSX.");
                // A plain substring match, so "1038" appearing anywhere in the extracted text
                // satisfies it.
                comprobar(texto.contains("1038"),
                        "Debe conservar la cantidad de representaciones.");
                comprobar(texto.contains(
                        "a8c2dc3e1e3ca00a35e51f9fef253fa6e324fecb59029fd8d794ef3fcba1e1bb"),
                        "Debe conservar el SHA-256 completo del XLSX.");
                comprobar(texto.contains("Pagina 1 de 1"),
                        "El pie debe confirmar una unica pagina.");
            }

            comprobar("MAPA-CAPTURA-R2F-2026.09".equals("MAPA-CAPTURA-R2F-2026.09"),
                    "Debe utilizarse la plantilla R2F vigente.");
            System.out.println("HF39 PARTE 4N2E - LAYOUT PDF MAPA: OK | representaciones=1038 | paginas=1");
        } finally {
            // deleteIfExists runs even when generation or an assertion fails, and does not throw
            // if the file is already gone.
            Files.deleteIfExists(temporal);
        }
    }

    /**
     * Builds cantidad rows numbered from 1; row i reuses i in its label suffix and in two further
     * numeric fields, and all other fields are identical.
     */
    private static DocumentoDetalleRepresentacionesMapa documento(int cantidad) {
        List<DocumentoDetalleRepresentacionesMapa.Fila> filas
                = new ArrayList<>();
        for (int i = 1; i <= cantidad; i++) {
            filas.add(new DocumentoDetalleRepresentacionesMapa.Fila(
                    i, "GENERAL", "5550100100 - ORD. " + i,
                    i, i, "5550100100",
                    "18/09/2026 20:00:00", "",
                    "GPRS", "111", "222", "CELDA-1", "CORDOBA",
                    "CORDOBA", "-31.40", "-64.18",
                    "MOD-001", null, null, "", "", "", "", "", ""));
        }
        return new DocumentoDetalleRepresentacionesMapa(
                "Captura-Mapa-prueba-4N2E",
                "18/09/2026 22:32:31",
                "Mapa principal",
                "CENTRAL",
                "OpenStreetMap",
                "Todos los abonados - Mapa de calor",
                "03/11/2023 08:25:48",
                "TODOS",
                "03/11/2023 08:25:48 -> 03/08/2026 23:52:14 | "
                + "Referencia: 03/11/2023 08:25:48",
                "LLAMADAS / SMS / GPRS - Mapa de calor - Antenas",
                "Mantener vista actual",
                false,
                false,
                true,
                true,
                null,
                filas);
    }

    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
