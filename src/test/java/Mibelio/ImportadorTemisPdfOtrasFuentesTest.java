/*
 * Checks that the TEMIS PDF importer keeps a cell's multi-word address, locality and province
 * intact when it turns each traffic line into a record. The test writes a one-page PDF with PDFBox
 * and passes it to procesar with a consumer that collects records into a list. It then compares
 * each record's cell, address, locality and province, joined with pipes.
 */
package Mibelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Modelo.RegistroOtraFuente;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportadorTemisPdfOtrasFuentesTest {

    @TempDir
    Path carpeta;

    @Test
    void laDireccionYLaProvinciaDeLaCeldaLleganEnteras() throws Exception {
        // Shared middle part of both event lines. The cell column is printed split as
        // "722-07-1234- 12", but the assertion expects every record to carry the joined
        // 722-07-1234-12 that the heading's "Datos buscados" line gives.
        String comun = " 60 722070000000001 356789012345678 LLAMADA 722-07-1234- 12 solicitado ";
        // The second event's locality and province are both several words long, so the expected
        // values only come out right if the importer divides the address text at the right spaces.
        File pdf = pdf("SISTEMA TEMIS", "REPORTE DE TRAFICO", "Criterio de b\u00fasqueda: Celda",
                "Datos buscados: 722-07-1234-12", "Periodo: 01/02/2024 00:00 - 02/02/2024 23:59",
                "2024-02-01 10:15:00 3415551234 SALIENTE 3415559876" + comun
                        + "Av Siempre 1234 ROSARIO SANTA FE -32.9468 -60.6393 1.5 120 10 65",
                "2024-02-01 12:30:00 3415557777 ENTRANTE 3415551111" + comun
                        + "Av Corrientes 1500 BALVANERA CIUDAD AUTONOMA DE BUENOS AIRES"
                        + " -34.6037 -58.3816 1.5 120 10 65");

        List<RegistroOtraFuente> registros = new ArrayList<>();
        // procesar pushes each record to the consumer instead of returning them, so the list order
        // is the order in which the importer emits records.
        new ImportadorTemisPdfOtrasFuentes().procesar(pdf, registros::add);

        List<String> obtenido = new ArrayList<>();
        for (RegistroOtraFuente r : registros) {
            obtenido.add(r.getCelda() + "|" + r.getDireccionCelda() + "|" + r.getLocalidad()
                    + "|" + r.getProvincia());
        }
        // Expected order follows the order of the event lines in the PDF.
        assertEquals(List.of(
                "722-07-1234-12|Av Siempre 1234|ROSARIO|SANTA FE",
                "722-07-1234-12|Av Corrientes 1500|BALVANERA|CIUDAD AUTONOMA DE BUENOS AIRES"),
                obtenido);
    }

    /**
     * Writes each argument as its own text line on a single page, top to bottom. The file name is
     * fixed, so every call writes the same file in the test's temporary folder.
     */
    private File pdf(String... lineas) throws Exception {
        File f = carpeta.resolve("temis_celda.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage pagina = new PDPage();
            doc.addPage(pagina);
            try (PDPageContentStream cs = new PDPageContentStream(doc, pagina)) {
                cs.beginText();
                // 6-point Helvetica with 10-point leading, starting at (10, 750).
                cs.setFont(PDType1Font.HELVETICA, 6);
                cs.setLeading(10);
                cs.newLineAtOffset(10, 750);
                for (String linea : lineas) {
                    cs.showText(linea);
                    cs.newLine();
                }
                cs.endText();
            }
            doc.save(f);
        }
        return f;
    }
}
