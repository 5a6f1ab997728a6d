/*
 * Starts a streaming Beldelor workbook export that cannot succeed and checks that the workbook
 * already at the destination keeps its exact bytes. A known placeholder is written first; the
 * export must then report failure and the file must read back unchanged.
 */
package Renvatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import Modelo.DatosLibroBeldelorXLSXStreaming;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportadorXLSXTest {

    @TempDir
    Path carpeta;

    @Test
    void unLibroQueFallaAntesDeEscribirConservaElArchivoExistente() throws Exception {
        File libro = carpeta.resolve("Libro.xlsx").toFile();
        byte[] anterior = "libro anterior".getBytes();
        Files.write(libro.toPath(), anterior);
        // Two events prepared, none returned: the count check fails before anything is written.
        DatosLibroBeldelorXLSXStreaming datos = new DatosLibroBeldelorXLSXStreaming(2L, null, 0L, false, null,
                new DatosLibroBeldelorXLSXStreaming.FuenteEventos() {
                    // Each traversal is empty, so no general, unassigned or subscriber-relation
                    // row ever reaches the consumer.
                    public void recorrerGeneral(DatosLibroBeldelorXLSXStreaming.ConsumidorEvento c) { }
                    public void recorrerSinAsignar(DatosLibroBeldelorXLSXStreaming.ConsumidorEvento c) { }
                    public void recorrerRelacionesAbonados(DatosLibroBeldelorXLSXStreaming.ConsumidorRelacionAbonado c) { }
                });

        assertFalse(new ExportadorXLSX().exportarLibroBeldelor7Streaming(datos, libro, null).isExitoso());
        // A byte-for-byte comparison shows the old file was neither truncated nor replaced.
        assertArrayEquals(anterior, Files.readAllBytes(libro.toPath()));
    }
}
