/*
 * Saves and reloads a node layout as a UTF-8 text file. The file holds a fixed header line, a
 * CANVAS line with the canvas width and height, and one tab-separated NODE line per node with its
 * Base64url-encoded key, x, y and a 0/1 locked flag. guardar writes positions in the coordinates
 * of the canvas they were taken on. cargar reads them back, scales each coordinate by the ratio of
 * the target canvas to the stored canvas, and returns an immutable Datos.
 */
package Herramientas;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Persistencia del layout visual normalizado de la RED.
 */
public final class ArchivoDisposicionRedRelacionalVisual {

    public static final String EXTENSION = ".beldelor-redlayout";
    /**
     * This must be the exact first line; cargar rejects any file whose first line differs,
     * including an empty file, where readLine returns null.
     */
    private static final String CABECERA = "BELDELOR_RED_LAYOUT\t1";

    /**
     * Result of cargar: positions are already scaled to the target canvas, while anchoOrigen and
     * altoOrigen keep the canvas size read from the file.
     */
    public static final class Datos {
        private final Map<String, Point> posiciones;
        private final Set<String> bloqueadas;
        private final int anchoOrigen;
        private final int altoOrigen;

        private Datos(Map<String, Point> posiciones, Set<String> bloqueadas, int anchoOrigen, int altoOrigen) {
            // Each Point is copied so later changes to the caller's points do not reach this
            // object; entries with a null key or value are dropped and insertion order is kept.
            LinkedHashMap<String, Point> copia = new LinkedHashMap<>();
            if (posiciones != null) {
                for (Map.Entry<String, Point> e : posiciones.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        copia.put(e.getKey(), new Point(e.getValue()));
                    }
                }
            }
            this.posiciones = Collections.unmodifiableMap(copia);
            // A null set becomes an empty one; otherwise the set is copied before being wrapped.
            this.bloqueadas = Collections.unmodifiableSet(bloqueadas == null
                    ? new LinkedHashSet<>()
                    : new LinkedHashSet<>(bloqueadas));
            this.anchoOrigen = anchoOrigen;
            this.altoOrigen = altoOrigen;
        }

        public Map<String, Point> getPosiciones() { return posiciones; }
        public Set<String> getBloqueadas() { return bloqueadas; }
        public int getAnchoOrigen() { return anchoOrigen; }
        public int getAltoOrigen() { return altoOrigen; }
    }

    private ArchivoDisposicionRedRelacionalVisual() { }

    public static void guardar(File archivo, Map<String, Point> posiciones, Set<String> bloqueadas,
                               int anchoLienzo, int altoLienzo) throws IOException {
        if (archivo == null) {
            throw new IOException("Archivo de destino no informado.");
        }

        // Sizes are raised to at least 1 so the scale computed by cargar never divides by zero;
        // for example a 0 by -5 canvas is written as 1 by 1.
        int ancho = Math.max(1, anchoLienzo);
        int alto = Math.max(1, altoLienzo);
        // A null map or set is treated as empty, so the file still gets its header and CANVAS
        // lines.
        Map<String, Point> puntos = posiciones == null ? Collections.emptyMap() : posiciones;
        Set<String> locks = bloqueadas == null ? Collections.emptySet() : bloqueadas;

        // Missing parent folders are created first; if mkdirs fails the method stops before
        // opening the file.
        File padre = archivo.getAbsoluteFile().getParentFile();
        if (padre != null && !padre.exists() && !padre.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de destino.");
        }

        // With no open options, newBufferedWriter creates the file or truncates an existing one,
        // so the previous layout is fully replaced.
        try (BufferedWriter out = Files.newBufferedWriter(archivo.toPath(), StandardCharsets.UTF_8)) {
            out.write(CABECERA);
            out.newLine();
            out.write("CANVAS\t" + ancho + "\t" + alto);
            out.newLine();
            for (Map.Entry<String, Point> e : puntos.entrySet()) {
                // Blank keys and null points are skipped and never reach the file.
                String clave = limpiar(e.getKey());
                Point p = e.getValue();
                if (clave.isEmpty() || p == null) {
                    continue;
                }
                out.write("NODE\t");
                // Encoding the key keeps tabs or line breaks inside it from breaking the
                // tab-separated line format.
                out.write(codificar(clave));
                out.write('\t');
                out.write(Integer.toString(p.x));
                out.write('\t');
                out.write(Integer.toString(p.y));
                out.write('\t');
                // The lock lookup uses the trimmed key, so a key stored in the set with
                // surrounding spaces is written as unlocked.
                out.write(locks.contains(clave) ? "1" : "0");
                out.newLine();
            }
        }
    }

    public static Datos cargar(File archivo, int anchoDestino, int altoDestino) throws IOException {
        if (archivo == null || !archivo.isFile()) {
            throw new IOException("Archivo de disposición inexistente.");
        }

        // These defaults apply when the file has no CANVAS line, making the scale equal to the
        // target size itself.
        int anchoOrigen = 1;
        int altoOrigen = 1;
        LinkedHashMap<String, Point> crudas = new LinkedHashMap<>();
        LinkedHashSet<String> bloqueadas = new LinkedHashSet<>();

        try (BufferedReader in = Files.newBufferedReader(archivo.toPath(), StandardCharsets.UTF_8)) {
            String primera = in.readLine();
            if (!CABECERA.equals(primera)) {
                throw new IOException("El archivo no corresponde a una disposición de RED BELDELOR compatible.");
            }
            String linea;
            while ((linea = in.readLine()) != null) {
                if (linea.trim().isEmpty()) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a NODE line with an empty last
                // field still has five parts.
                String[] partes = linea.split("\\t", -1);
                // A later CANVAS line overrides an earlier one; zero, negative or unparsable sizes
                // fall back to 1.
                if (partes.length >= 3 && "CANVAS".equals(partes[0])) {
                    anchoOrigen = enteroPositivo(partes[1], 1);
                    altoOrigen = enteroPositivo(partes[2], 1);
                    continue;
                }
                if (partes.length >= 5 && "NODE".equals(partes[0])) {
                    String clave;
                    try {
                        // Invalid Base64 throws IllegalArgumentException; only that line is
                        // skipped, not the whole load.
                        clave = decodificar(partes[1]);
                    } catch (IllegalArgumentException ex) {
                        continue;
                    }
                    // Integer.MIN_VALUE marks an unparsable number, so a node stored at exactly
                    // that coordinate is dropped as well.
                    int x = entero(partes[2], Integer.MIN_VALUE);
                    int y = entero(partes[3], Integer.MIN_VALUE);
                    if (clave.isEmpty() || x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
                        continue;
                    }
                    // A repeated key overwrites the earlier position but keeps its first place in
                    // order; a lock set by an earlier line stays set.
                    crudas.put(clave, new Point(x, y));
                    // Any flag other than exactly "1" counts as unlocked.
                    if ("1".equals(partes[4])) {
                        bloqueadas.add(clave);
                    }
                }
            }
        }

        int ancho = Math.max(1, anchoDestino);
        int alto = Math.max(1, altoDestino);
        // Example: a stored canvas of 800x600 and a target of 1200x300 give sx 1.5 and sy 0.5, so
        // a node at (100, 200) becomes (150, 100).
        double sx = (double) ancho / (double) Math.max(1, anchoOrigen);
        double sy = (double) alto / (double) Math.max(1, altoOrigen);
        LinkedHashMap<String, Point> escaladas = new LinkedHashMap<>();
        for (Map.Entry<String, Point> e : crudas.entrySet()) {
            Point p = e.getValue();
            int x = (int) Math.round(p.x * sx);
            int y = (int) Math.round(p.y * sy);
            escaladas.put(e.getKey(), new Point(x, y));
        }
        return new Datos(escaladas, bloqueadas, anchoOrigen, altoOrigen);
    }

    private static String codificar(String valor) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(valor.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodificar(String valor) {
        byte[] bytes = Base64.getUrlDecoder().decode(valor);
        // Trimming after decoding makes the key match the trimmed keys guardar writes.
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    private static int enteroPositivo(String valor, int defecto) {
        int v = entero(valor, defecto);
        return v > 0 ? v : defecto;
    }

    /**
     * Any exception, including the NumberFormatException for null (read as "") or non-numeric
     * text, returns the given default.
     */
    private static int entero(String valor, int defecto) {
        try {
            return Integer.parseInt(valor == null ? "" : valor.trim());
        } catch (Exception ex) {
            return defecto;
        }
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
