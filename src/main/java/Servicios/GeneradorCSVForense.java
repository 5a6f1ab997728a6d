/*
 * Writes a list of row maps as a UTF-8 CSV file, creating missing parent folders. The column set
 * holds the given canonical columns first, then every other key in first-seen order across rows; a
 * header line is followed by one line per row, with every field quoted. The thread's interrupt
 * flag is checked before each row, progress is printed every 50,000 rows, and IOException is
 * rethrown wrapped in RuntimeException.
 */
package Servicios;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

public class GeneradorCSVForense {

    public void escribir(Path destino, List<LinkedHashMap<String, String>> filas) {
        escribir(destino, filas, null);
    }

    public void escribir(Path destino, List<LinkedHashMap<String, String>> filas, List<String> columnasCanonicas) {
        try {
            Path carpeta = destino.getParent();
            if (carpeta != null) {
                Files.createDirectories(carpeta);
            }

            Set<String> columnas = new LinkedHashSet<>();
            if (columnasCanonicas != null) {
                columnas.addAll(columnasCanonicas);
            }
            // Las columnas canónicas se crean aunque ninguna fila traiga datos para ellas.
            // Si no se indicaron columnas y no hay filas, se genera un CSV vacío.
            columnas.addAll(obtenerColumnas(filas));

            // The file is created or truncated before the column check, so no columns still leaves
            // an empty file.
            try (BufferedWriter writer = Files.newBufferedWriter(destino, StandardCharsets.UTF_8)) {
                if (columnas.isEmpty()) {
                    return;
                }
                writer.write(construirLinea(columnas, null));
                writer.newLine();
                if (filas == null) {
                    return;
                }

                long total = 0;
                for (LinkedHashMap<String, String> fila : filas) {
                    // Cancelling leaves a partial file; the writer is still closed by the try
                    // block.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new CancellationException("Escritura CSV forense interrumpida.");
                    }
                    writer.write(construirLinea(columnas, fila));
                    writer.newLine();
                    total++;
                    if ((total % 50_000L) == 0L) {
                        System.out.println("[CSVForense][15DG] " + destino.getFileName() + ": registros=" + total);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("No se pudo generar el CSV: " + destino, e);
        }
    }

    private Set<String> obtenerColumnas(List<LinkedHashMap<String, String>> filas) {
        Set<String> columnas = new LinkedHashSet<>();
        if (filas == null) {
            return columnas;
        }
        for (LinkedHashMap<String, String> fila : filas) {
            if (fila != null) {
                columnas.addAll(fila.keySet());
            }
        }
        return columnas;
    }

    private String construirLinea(Set<String> columnas, LinkedHashMap<String, String> fila) {
        StringBuilder sb = new StringBuilder();
        boolean primero = true;

        for (String columna : columnas) {
            if (!primero) sb.append(',');
            primero = false;
            // For the header row the column name itself is written; a row lacking a key gets an
            // empty quoted field.
            String valor = fila == null ? columna : fila.get(columna);
            sb.append(escapar(valor));
        }

        return sb.toString();
    }

    private String escapar(String valor) {
        String v = valor == null ? "" : valor;
        // Normaliza cualquier salto de línea antes de serializar el CSV. Los campos
        // se mantienen entre comillas, por lo que las comas no alteran las columnas.
        v = v.replace("\r\n", "\n").replace('\r', '\n');
        // Inner quotes are doubled, so a"b becomes "a""b"; normalized newlines stay inside the
        // quotes.
        return '"' + v.replace("\"", "\"\"") + '"';
    }
}
