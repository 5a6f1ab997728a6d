/*
 * Computes SHA-256 digests as uppercase hexadecimal, for a single file read as a stream, for UTF-8
 * text, and for a folder. A folder's logical hash comes from a manifest: each file's relative
 * path, size and own hash on one line, sorted by path, with the manifest itself hashed as text.
 */
package Servicios;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServicioHashForense {

    /**
     * Reads in 8 KB chunks so large files are never held whole in memory. Any read or digest
     * failure is rethrown as a RuntimeException naming the absolute path.
     */
    public String calcularSha256Archivo(File archivo) {
        if (archivo == null || !archivo.exists() || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo no es válido para calcular SHA-256.");
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(archivo))) {
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, leidos);
                }
            }
            return aHex(digest.digest());
        } catch (Exception e) {
            throw new RuntimeException("No se pudo calcular SHA-256 de " + archivo.getAbsolutePath(), e);
        }
    }

    public String calcularSha256Texto(String texto) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Null is hashed as the empty string, and the UTF-8 bytes are hashed so the result
            // does not depend on the platform charset.
            byte[] bytes = (texto == null ? "" : texto).getBytes(StandardCharsets.UTF_8);
            return aHex(digest.digest(bytes));
        } catch (Exception e) {
            throw new RuntimeException("No se pudo calcular SHA-256 del texto.", e);
        }
    }

    /**
     * Each manifest line reads like "sub/a.txt|12|<hash>". Relative paths with '/' separators let
     * the same tree give the same value in another location or on another OS. A file that cannot
     * be hashed writes ERROR_HASH instead of aborting, and an empty folder yields the hash of
     * empty text.
     */
    public String calcularHashLogicoCarpeta(File carpeta) {
        if (carpeta == null || !carpeta.exists() || !carpeta.isDirectory()) {
            throw new IllegalArgumentException("La carpeta no es válida para calcular su hash lógico.");
        }

        List<File> archivos = listarArchivosRecursivos(carpeta);
        StringBuilder manifiesto = new StringBuilder();
        Path raiz = carpeta.toPath().toAbsolutePath().normalize();

        for (File archivo : archivos) {
            String relativa = raiz.relativize(archivo.toPath().toAbsolutePath().normalize()).toString()
                    .replace('\\', '/');
            String hash;
            try {
                hash = calcularSha256Archivo(archivo);
            } catch (Exception e) {
                hash = "ERROR_HASH";
            }
            manifiesto.append(relativa)
                    .append('|')
                    .append(archivo.length())
                    .append('|')
                    .append(hash)
                    .append('\n');
        }

        return calcularSha256Texto(manifiesto.toString());
    }

    public List<File> listarArchivosRecursivos(File carpeta) {
        List<File> archivos = new ArrayList<>();
        recorrer(carpeta, archivos);
        // Sorting by path, ignoring case, fixes the manifest order, because listFiles gives no
        // ordering.
        archivos.sort(Comparator.comparing(File::getAbsolutePath, String.CASE_INSENSITIVE_ORDER));
        return archivos;
    }

    private void recorrer(File actual, List<File> acumulador) {
        if (actual == null || acumulador == null || !actual.exists()) {
            return;
        }
        if (actual.isFile()) {
            acumulador.add(actual);
            return;
        }

        // listFiles returns null on an I/O error; such a folder is skipped silently.
        File[] hijos = actual.listFiles();
        if (hijos == null) {
            return;
        }
        for (File hijo : hijos) {
            recorrer(hijo, acumulador);
        }
    }

    private String aHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02X writes each byte, including negative ones, as two uppercase hex digits, so a
            // 32-byte digest gives 64 characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
