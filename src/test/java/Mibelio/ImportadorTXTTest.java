/*
 * Writes small "Label: value" text files into a temporary folder and runs ImportadorTXT.importar
 * on each one. The cases are a complete file that uses alternative label spellings, a file missing
 * one field, and a file that starts with a byte order mark.
 */
package Mibelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.EventoCelda;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportadorTXTTest {

    @TempDir
    Path carpeta;

    /**
     * Joins the lines with \n and writes them as UTF-8 without a trailing newline. Accented labels
     * such as Número therefore reach the importer as UTF-8 bytes.
     */
    private File escribir(String nombre, String... lineas) throws Exception {
        Path archivo = carpeta.resolve(nombre);
        Files.write(archivo, String.join("\n", lineas).getBytes(StandardCharsets.UTF_8));
        return archivo.toFile();
    }

    @Test
    void elArchivoTxtDaSuEventoEnElResultado() throws Exception {
        File txt = escribir("CEL-7712.txt",
                "Origen: 1155550001",
                "Destino: 1155550002",
                "Inicio: 5/3/2024 10:15:00",
                "Fin: 5/3/2024 10:17:30",
                "Calle: Av. Belgrano",
                "Número: 1200",
                "Localidad: Salta",
                "Provincia: Salta",
                "Latitud: -24.78",
                "Longitud: -65.41",
                "Azimuth: 120",
                "Radio Cobertura: 500");

        // Empty strings for the second and third arguments, and 41 as the order number, which must
        // come back on the event.
        ResultadoImportacionEventos resultado = new ImportadorTXT().importar(txt, "", "", 41);

        // The error detail is the assertion message, so a failure shows what the importer
        // rejected.
        assertTrue(resultado.isExitoso(), resultado.getDetalleErrores());
        assertEquals(1, resultado.getCantidadEventos());
        EventoCelda evento = resultado.getEventos().get(0);
        assertEquals(41, evento.getOrden());
        // The cell id is the file name without its .txt extension.
        assertEquals("CEL-7712", evento.getIdCelda());
        assertEquals("1155550001", evento.getOrigen());
        // A single-digit day and month are padded to two digits in the stored start time.
        assertEquals("05/03/2024 10:15:00", evento.getInicio());
        // The label "Número" must be read into the number field, just as "Nro" is in the other
        // files.
        assertEquals("1200", evento.getNro());
        assertEquals("120", evento.getApertura());
        // The mode comes out as LLAMADAS even though the file has no mode line.
        assertEquals("LLAMADAS", evento.getModoOperacion());
    }

    @Test
    void unCampoFaltanteFallaElArchivoSinEventos() throws Exception {
        // Latitud is left out, and the other labels use the spellings Nro, Azimut and Radio de
        // Cobertura.
        File txt = escribir("incompleto.txt",
                "Origen: 1155550001",
                "Destino: 1155550002",
                "Inicio: 5/3/2024 10:15:00",
                "Fin: 5/3/2024 10:17:30",
                "Calle: Av. Belgrano",
                "Nro: 1200",
                "Localidad: Salta",
                "Provincia: Salta",
                "Longitud: -65.41",
                "Azimut: 120",
                "Radio de Cobertura: 500");

        ResultadoImportacionEventos resultado = new ImportadorTXT().importar(txt, "", "", 1);

        // A missing field fails the whole file: no events, a general message, and a detail line
        // naming the file and the field.
        assertFalse(resultado.isExitoso());
        assertEquals(0, resultado.getCantidadEventos());
        assertEquals("El archivo TXT contiene datos incompletos o inválidos.", resultado.getMensaje());
        // Each detail line starts with "- ", names the file and ends with a newline.
        assertEquals("- incompleto.txt: falta Latitud.\n", resultado.getDetalleErrores());
    }

    @Test
    void unArchivoConMarcaBomLeeLaPrimeraEtiqueta() throws Exception {
        File txt = escribir("CEL-BOM.txt",
                "\uFEFFOrigen: 1155550001",
                "Destino: 1155550002",
                "Inicio: 5/3/2024 10:15:00",
                "Fin: 5/3/2024 10:17:30",
                "Calle: Av. Belgrano",
                "Nro: 1200",
                "Localidad: Salta",
                "Provincia: Salta",
                "Latitud: -24.78",
                "Longitud: -65.41",
                "Azimut: 120",
                "Radio Cobertura: 500");

        ResultadoImportacionEventos resultado = new ImportadorTXT().importar(txt, "", "", 1);

        assertTrue(resultado.isExitoso(), resultado.getDetalleErrores());
        assertEquals("1155550001", resultado.getEventos().get(0).getOrigen());
    }
}
