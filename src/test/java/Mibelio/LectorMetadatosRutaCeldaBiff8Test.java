/*
 * Checks that LectorMetadatosRutaCeldaBiff8 ends a label's value at the end of its own string in
 * an old-format XLS file written with HSSF. The row after the DESDE label holds a 40-character
 * string. The expected value has nothing appended from that following record.
 */
package Mibelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LectorMetadatosRutaCeldaBiff8Test {

    @TempDir
    Path carpeta;

    @Test
    void elValorDeUnaEtiquetaTerminaConSuCadena() throws Exception {
        File xls = carpeta.resolve("ruta_celda.xls").toFile();
        try (Workbook libro = new HSSFWorkbook()) {
            Sheet hoja = libro.createSheet("Resultado de Trafico");
            hoja.createRow(0).createCell(0).setCellValue("DESDE: 01/02/2024 00:00");
            // 40 characters: its length byte is '(' when read as text.
            hoja.createRow(1).createCell(0).setCellValue("Reporte de trafico por ruta de la celda.");
            try (FileOutputStream salida = new FileOutputStream(xls)) {
                libro.write(salida);
            }
        }

        // getDesde must return only the text after the "DESDE: " prefix, with nothing taken from
        // the next record.
        assertEquals("01/02/2024 00:00", LectorMetadatosRutaCeldaBiff8.leer(xls).getDesde());
    }
}
