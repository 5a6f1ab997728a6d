/*
 * Packs every regular file under a root folder into one ZIP whose entries depend only on file
 * contents and relative paths. crearZip checks its arguments, creates the destination's parent
 * folders, gets the sorted file list from listarArchivos, and writes one entry per file in that
 * order with a fixed timestamp. Any IOException is wrapped in a RuntimeException.
 */
package Servicios;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServicioZipForense {

    private static final int TAMANO_BUFFER = 8192;

    public void crearZip(Path carpetaRaiz, Path archivoZip) {
        if (carpetaRaiz == null || !Files.exists(carpetaRaiz) || !Files.isDirectory(carpetaRaiz)) {
            throw new IllegalArgumentException("La carpeta raíz del paquete no existe o no es válida.");
        }
        if (archivoZip == null) {
            throw new IllegalArgumentException("El archivo ZIP de destino es obligatorio.");
        }

        // Both paths are made absolute and normalized so the destination can be matched by
        // equality against the files found in the walk.
        Path raiz = carpetaRaiz.toAbsolutePath().normalize();
        Path destino = archivoZip.toAbsolutePath().normalize();

        try {
            if (destino.getParent() != null) {
                Files.createDirectories(destino.getParent());
            }

            // Files are listed before the destination is opened, and listarArchivos also drops the
            // destination path, so a ZIP written inside the root never contains itself.
            List<Path> archivos = listarArchivos(raiz, destino);
            byte[] buffer = new byte[TAMANO_BUFFER];

            try (OutputStream salida = new BufferedOutputStream(Files.newOutputStream(destino));
                 ZipOutputStream zip = new ZipOutputStream(salida)) {
                for (Path archivo : archivos) {
                    // Entry names use "/" on every platform, e.g. root\docs\a.txt becomes
                    // docs/a.txt.
                    String relativa = raiz.relativize(archivo).toString().replace('\\', '/');
                    ZipEntry entrada = new ZipEntry(relativa);
                    // Marca temporal fija para que el mismo contenido produzca el mismo ZIP.
                    entrada.setTime(0L);
                    zip.putNextEntry(entrada);
                    try (InputStream in = new BufferedInputStream(Files.newInputStream(archivo))) {
                        int leidos;
                        // read returns -1 at the end of the stream, and a read of 0 bytes writes
                        // nothing.
                        while ((leidos = in.read(buffer)) >= 0) {
                            if (leidos > 0) zip.write(buffer, 0, leidos);
                        }
                    }
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("No se pudo generar el archivo ZIP forense.", e);
        }
    }

    private List<Path> listarArchivos(Path raiz, Path destino) throws IOException {
        List<Path> archivos = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(raiz)) {
            // Only regular files are kept, so folders, empty ones included, get no entry of their
            // own.
            stream.filter(Files::isRegularFile)
                    .map(path -> path.toAbsolutePath().normalize())
                    .filter(path -> !path.equals(destino))
                    .forEach(archivos::add);
        }
        // Sorting by the same slash-normalized relative name gives a fixed entry order whatever
        // order the walk returns.
        archivos.sort(Comparator.comparing(path -> raiz.relativize(path).toString().replace('\\', '/')));
        return archivos;
    }
}
