/*
 * Checks that ImportadorXLSX splits a single combined street-and-number column into separate
 * street and number fields of an EventoCelda. It builds a one-sheet workbook with POI, writes it
 * to a temporary file and imports it. It then compares each event's cell id, street and number.
 */
package Mibelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.EventoCelda;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportadorXLSXTest {

    @TempDir
    Path carpeta;

    @Test
    void unaColumnaCalleYAlturaSeSeparaEnCalleYNro() throws Exception {
        File xlsx = carpeta.resolve("eventos.xlsx").toFile();
        try (Workbook libro = new XSSFWorkbook()) {
            Sheet hoja = libro.createSheet("Eventos");
            // Header row. "Calle y Altura" is the combined column under test, and the other
            // headers fill out a complete event row.
            fila(hoja, 0, "Celda", "Calle y Altura", "Localidad", "Provincia", "Latitud", "Longitud",
                    "Origen", "Destino", "Inicio", "Fin");
            // Every value is written as a text cell, including coordinates and dates, so the
            // importer has to parse them from strings. "Av Siempre 742" is expected to come back
            // as street "Av Siempre" and number "742".
            fila(hoja, 1, "722-07-1234-5678", "Av Siempre 742", "Rosario", "Santa Fe", "-32.9468",
                    "-60.6393", "3415551234", "3415559876", "01/02/2024 10:15:00", "01/02/2024 10:16:00");
            try (FileOutputStream salida = new FileOutputStream(xlsx)) {
                libro.write(salida);
            }
        }

        // The header sits at sheet row 0 and the only data row at row 1. The 1 passed here is the
        // importer's second argument.
        ResultadoImportacionEventos resultado = new ImportadorXLSX().importar(xlsx, 1);

        // The failure message adds the importer's message and error list, so a rejected file shows
        // why it was rejected.
        assertTrue(resultado.isExitoso(), resultado.getMensaje() + " " + resultado.getErrores());
        List<String> obtenido = new ArrayList<>();
        for (EventoCelda e : resultado.getEventos()) {
            obtenido.add(e.getIdCelda() + "|" + e.getCalle() + "|" + e.getNro());
        }
        assertEquals(List.of("722-07-1234-5678|Av Siempre|742"), obtenido);
    }

    private static void fila(Sheet hoja, int indice, String... valores) {
        Row row = hoja.createRow(indice);
        for (int c = 0; c < valores.length; c++) {
            row.createCell(c).setCellValue(valores[c]);
        }
    }
}
