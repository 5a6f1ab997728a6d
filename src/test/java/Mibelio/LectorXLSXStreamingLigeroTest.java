/*
 * Checks that LectorXLSXStreamingLigero reads only a shared string's main text and skips its
 * phonetic run. A two-row workbook is saved by POI into memory. The zip is then copied entry by
 * entry into a file, with xl/sharedStrings.xml replaced by a hand-written table whose first item
 * carries an rPh reading. Finally the first cell of rows 1 and 2 of sheet "Hoja" is read back.
 */
package Mibelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LectorXLSXStreamingLigeroTest {

    @TempDir
    Path carpeta;

    @Test
    void laLecturaFoneticaNoSeSumaAlTexto() throws Exception {
        // The workbook is built in memory so that its zip entries can be rewritten before any file
        // exists.
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        try (XSSFWorkbook libro = new XSSFWorkbook()) {
            Sheet hoja = libro.createSheet("Hoja");
            // Two distinct strings give a shared table of exactly two items in this order. The
            // replacement table below keeps the same order, so index 0 and index 1 still point at
            // the right texts.
            hoja.createRow(0).createCell(0).setCellValue("\u6771\u4eac");
            hoja.createRow(1).createCell(0).setCellValue("Rosario");
            libro.write(original);
        }
        // The same table as Excel saves it with a phonetic guide on the first string.
        String tabla = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
                + " count=\"2\" uniqueCount=\"2\">"
                + "<si><t>\u6771\u4eac</t><rPh sb=\"0\" eb=\"2\"><t>\u30c8\u30a6\u30ad\u30e7\u30a6</t></rPh>"
                + "<phoneticPr fontId=\"1\"/></si><si><t>Rosario</t></si></sst>";
        File xlsx = carpeta.resolve("fonetica.xlsx").toFile();
        try (ZipInputStream entrada = new ZipInputStream(new ByteArrayInputStream(original.toByteArray()));
                ZipOutputStream salida = new ZipOutputStream(new FileOutputStream(xlsx))) {
            // Every entry keeps its name and only the shared string part is swapped. Fresh
            // ZipEntry objects carry only the name, so ZipOutputStream computes sizes and
            // checksums for the rewritten content itself.
            for (ZipEntry e; (e = entrada.getNextEntry()) != null; ) {
                salida.putNextEntry(new ZipEntry(e.getName()));
                if ("xl/sharedStrings.xml".equals(e.getName())) {
                    salida.write(tabla.getBytes(StandardCharsets.UTF_8));
                } else {
                    // transferTo reads only to the end of the current entry, so every other part
                    // is copied unchanged.
                    entrada.transferTo(salida);
                }
                salida.closeEntry();
            }
        }

        // Rows 1 and 2 here are the rows POI created at index 0 and 1, so leerFila counts rows
        // from one. The second assertion shows that the phonetic text does not shift the index of
        // the following string either.
        assertEquals("\u6771\u4eac", LectorXLSXStreamingLigero.leerFila(xlsx, "Hoja", 1, 5).getValor(0));
        assertEquals("Rosario", LectorXLSXStreamingLigero.leerFila(xlsx, "Hoja", 2, 5).getValor(0));
    }
}
