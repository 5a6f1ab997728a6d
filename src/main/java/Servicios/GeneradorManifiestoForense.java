/*
 * Builds the file inventory of a forensic package directory and writes its manifests. inventariar
 * walks the directory tree, hashes each regular file through ServicioIntegridadPaqueteForense and
 * returns the records sorted by relative path. escribirManifiestos renders that list as a JSON
 * manifest and a plain-text manifest, and escribirHashes writes a checksum list from the same
 * records. The expected ZIP count in both manifests adds three to the inventory size, matching the
 * stated scope that the two manifests and the hashes file are left out of the inventory. Each I/O
 * failure is rethrown as an unchecked RuntimeException.
 */
package Servicios;

import Modelo.ArchivoPaqueteForense;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class GeneradorManifiestoForense {
    /**
     * Computes each file's SHA-256 hash and is used only inside inventariar.
     */
    private final ServicioIntegridadPaqueteForense integridad = new ServicioIntegridadPaqueteForense();

    /**
     * Exclusions are compared with the root-relative, slash-separated path by exact string
     * equality, so they must be given relative to raiz, and naming a directory excludes nothing
     * beneath it.
     */
    public List<ArchivoPaqueteForense> inventariar(Path raiz, String... excluirRutas) {
        List<ArchivoPaqueteForense> archivos = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(raiz)) {
            stream.filter(Files::isRegularFile).forEach(path -> {
                // Backslashes become slashes so Windows and Unix paths give the same relative
                // form, e.g. audio\llamada.wav becomes audio/llamada.wav, which also drives the
                // category.
                String relativa = raiz.relativize(path).toString().replace('\\', '/');
                if (estaExcluida(relativa, excluirRutas)) return;
                ArchivoPaqueteForense archivo = new ArchivoPaqueteForense();
                archivo.setCategoria(obtenerCategoria(relativa));
                archivo.setRutaRelativa(relativa);
                archivo.setRutaAbsoluta(path.toAbsolutePath().toString());
                // Files.size throws a checked exception that cannot leave the lambda, so it is
                // wrapped, and the resulting RuntimeException is not caught by the IOException
                // handler below.
                try { archivo.setTamanoBytes(Files.size(path)); } catch (IOException ex) { throw new RuntimeException(ex); }
                archivo.setHashSha256(integridad.calcularHashArchivo(path));
                archivos.add(archivo);
            });
        } catch (IOException e) {
            throw new RuntimeException("No se pudo inventariar el paquete forense.", e);
        }
        // Sorting by relative path gives one fixed order for the manifests and the hash list
        // whatever order the walk produced.
        archivos.sort(Comparator.comparing(ArchivoPaqueteForense::getRutaRelativa));
        return archivos;
    }

    public void escribirManifiestos(Path json, Path txt, String uuidReporte, String uuidSesion, String fechaEmision, List<ArchivoPaqueteForense> archivos) {
        try {
            // Only the JSON file's parent directories are created before both files are written.
            Files.createDirectories(json.getParent());
            Files.writeString(json, construirJson(uuidReporte, uuidSesion, fechaEmision, archivos), StandardCharsets.UTF_8);
            Files.writeString(txt, construirTexto(uuidReporte, uuidSesion, fechaEmision, archivos), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("No se pudieron escribir los manifiestos del paquete.", e);
        }
    }

    public void escribirHashes(Path destino, List<ArchivoPaqueteForense> archivos) {
        StringBuilder sb = new StringBuilder();
        sb.append("# BELDELOR - SHA-256 de archivos contenidos en el paquete\n");
        sb.append("# Este archivo no incluye su propio hash.\n\n");
        // Hash and path are separated by two spaces, as in sha256sum output; a null list writes
        // only the header lines.
        if (archivos != null) for (ArchivoPaqueteForense a : archivos) sb.append(a.getHashSha256()).append("  ").append(a.getRutaRelativa()).append('\n');
        try { Files.writeString(destino, sb.toString(), StandardCharsets.UTF_8); }
        catch (IOException e) { throw new RuntimeException("No se pudo generar HASHES_SHA256.txt.", e); }
    }

    private boolean estaExcluida(String relativa, String... exclusiones) {
        if (exclusiones == null) return false;
        for (String e : exclusiones) if (e != null && relativa.equals(e.replace('\\', '/'))) return true;
        return false;
    }

    private String obtenerCategoria(String ruta) {
        int barra = ruta.indexOf('/');
        // The category is the first path segment, e.g. audio/llamada.wav gives audio, while a file
        // directly under the root gives RAIZ.
        return barra < 0 ? "RAIZ" : ruta.substring(0, barra);
    }

    private String construirJson(String uuidReporte, String uuidSesion, String fecha, List<ArchivoPaqueteForense> archivos) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"version\": \"BELDELOR_MANIFIESTO_V2\",\n");
        sb.append("  \"algoritmo_hash_archivos\": \"SHA-256\",\n");
        sb.append("  \"uuid_reporte\": \"").append(json(uuidReporte)).append("\",\n");
        sb.append("  \"uuid_sesion\": \"").append(json(uuidSesion)).append("\",\n");
        sb.append("  \"fecha_emision\": \"").append(json(fecha)).append("\",\n");
        // A null list counts as zero files and leaves the archivos array empty.
        int cantidadInventariada = archivos == null ? 0 : archivos.size();
        sb.append("  \"cantidad_archivos\": ").append(cantidadInventariada).append(",\n");
        sb.append("  \"cantidad_archivos_inventariados\": ").append(cantidadInventariada).append(",\n");
        // Adds the two manifests and the hashes file to the inventoried count, e.g. 10 inventoried
        // files give 13 expected in the final ZIP.
        sb.append("  \"cantidad_archivos_contenedor_final_esperada\": ").append(cantidadInventariada + 3).append(",\n");
        sb.append("  \"alcance_cantidad_archivos\": \"El inventario excluye los dos archivos de manifiesto y HASHES_SHA256.txt para evitar autorreferencias.\",\n");
        sb.append("  \"archivos\": [\n");
        if (archivos != null) {
            for (int i=0;i<archivos.size();i++) {
                ArchivoPaqueteForense a = archivos.get(i);
                sb.append("    {\"ruta\": \"").append(json(a.getRutaRelativa())).append("\", \"categoria\": \"").append(json(a.getCategoria())).append("\", \"tamano_bytes\": ").append(a.getTamanoBytes()).append(", \"sha256\": \"").append(json(a.getHashSha256())).append("\"}");
                // A comma follows every entry except the last, so the array stays valid JSON.
                if (i+1<archivos.size()) sb.append(',');
                sb.append('\n');
            }
        }
        sb.append("  ]\n}");
        return sb.toString();
    }

    private String construirTexto(String uuidReporte, String uuidSesion, String fecha, List<ArchivoPaqueteForense> archivos) {
        StringBuilder sb = new StringBuilder();
        sb.append("BELDELOR - MANIFIESTO DE ARCHIVOS\n");
        sb.append("Versión: BELDELOR_MANIFIESTO_V2\n");
        sb.append("Algoritmo de huella de archivos: SHA-256\n");
        sb.append("UUID reporte: ").append(uuidReporte).append('\n');
        sb.append("UUID sesión: ").append(uuidSesion).append('\n');
        sb.append("Fecha de emisión: ").append(fecha).append('\n');
        int cantidadInventariada = archivos == null ? 0 : archivos.size();
        sb.append("Cantidad de archivos inventariados: ").append(cantidadInventariada).append('\n');
        sb.append("Cantidad esperada de archivos en el ZIP final: ").append(cantidadInventariada + 3).append('\n');
        sb.append("Alcance: el inventario excluye los dos archivos de manifiesto y HASHES_SHA256.txt para evitar autorreferencias.\n\n");
        // Unlike the JSON, values here are not escaped, and a null UUID or date is appended as the
        // text null.
        if (archivos != null) for (ArchivoPaqueteForense a : archivos) sb.append(a.getHashSha256()).append(" | ").append(a.getTamanoBytes()).append(" bytes | ").append(a.getRutaRelativa()).append('\n');
        return sb.toString();
    }


    /**
     * Backslashes are escaped first so the ones added for quotes and line breaks are not doubled;
     * other control characters pass through unchanged, and null becomes an empty string.
     */
    private String json(String valor){ if(valor==null) return ""; return valor.replace("\\","\\\\").replace("\"","\\\"").replace("\r","\\r").replace("\n","\\n"); }
}
