/*
 * Builds a KMZ file from a list of cell events, reporting progress and cancellation through
 * MonitorExportacionCentral. GeneradorKML streams doc.kml into a fresh temporary folder, an
 * antenna icon is copied next to it when the classpath has one, and every regular file at the top
 * of that folder is zipped into a ".part" file beside the destination. The ".part" file is then
 * moved onto the final name. Any failure or cancellation leaves the destination untouched, and the
 * finally block removes the temporary folder and the ".part" file. All outcomes are returned in a
 * ResultadoExportacionKMZ instead of being thrown.
 */
package Renvatix;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Servicios.MonitorExportacionCentral;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exportador KMZ contextual.
 *
 * Coordina el generador KML, adjunta íconos y ensambla un archivo KMZ real.
 *
 * El KML se escribe a disco por streaming antes de comprimirlo, sin construirlo
 * completo en memoria.
 */
public class ExportadorKMZ {

    /**
     * Created once per exporter and reused by every export call on this instance.
     */
    private final GeneradorKML generadorKML;

    public ExportadorKMZ() {
        this.generadorKML = new GeneradorKML();
    }

    /**
     * Wraps each event with ContextoEventoKMZ.sinContexto and hands them to the contextual path. A
     * null list becomes an empty one, which that path reports as "no records".
     */
    public ResultadoExportacionKMZ exportar(
            List<EventoCelda> eventos,
            File archivoDestino,
            ConfiguracionExportacionKMZ configuracion
    ) {
        ArrayList<ContextoEventoKMZ> contextos = new ArrayList<>();
        if (eventos != null) {
            for (EventoCelda evento : eventos) {
                contextos.add(ContextoEventoKMZ.sinContexto(evento));
            }
        }
        return exportarContextual(contextos, archivoDestino, configuracion);
    }

    public ResultadoExportacionKMZ exportarContextual(
            List<ContextoEventoKMZ> contextos,
            File archivoDestino,
            ConfiguracionExportacionKMZ configuracion
    ) {
        ResultadoExportacionKMZ resultado = new ResultadoExportacionKMZ();

        // Returns before the monitor is started, so an empty request never shows up as an export
        // in progress.
        if (contextos == null || contextos.isEmpty()) {
            resultado.setExitoso(false);
            resultado.setMensaje("No hay registros para exportar.");
            resultado.setRegistrosRecibidos(0);
            return resultado;
        }

        resultado.setRegistrosRecibidos(contextos.size());
        // The monitor starts before the destination is checked, so a null destination is reported
        // through fallar and not left as a running export.
        MonitorExportacionCentral.iniciar("KMZ", contextos.size(), "Preparando exportación KMZ...", archivoDestino == null ? "" : archivoDestino.getName());

        if (archivoDestino == null) {
            resultado.setExitoso(false);
            resultado.setMensaje("El archivo de destino no es válido.");
            MonitorExportacionCentral.fallar(resultado.getMensaje());
            return resultado;
        }

        // A missing configuration gets a default named after the destination file without its
        // extension.
        if (configuracion == null) {
            configuracion = ConfiguracionExportacionKMZ.crearPorDefecto(
                    obtenerNombreSinExtension(archivoDestino)
            );
        }

        File destinoKMZ = asegurarExtensionKMZ(archivoDestino);
        // Writing to a ".part" sibling keeps an older KMZ at the final path intact until the new
        // one is complete. Any leftover ".part" from an earlier run is deleted first.
        File archivoTemporalDestino = new File(destinoKMZ.getAbsolutePath() + ".part");
        File carpetaTemporal = null;

        try {
            Files.deleteIfExists(archivoTemporalDestino.toPath());

            carpetaTemporal = crearCarpetaTemporal();

            File archivoKML = new File(carpetaTemporal, "doc.kml");
            File archivoIconoDestino = new File(carpetaTemporal, "ANTENA.png");

            try (BufferedWriter writer = Files.newBufferedWriter(archivoKML.toPath(), StandardCharsets.UTF_8)) {
                try {
                    generadorKML.escribirKMLContextual(
                            contextos,
                            configuracion,
                            resultado,
                            writer,
                            carpetaTemporal
                    );
                } catch (java.lang.NoSuchMethodError ex) {
                    // Turns a linkage error into an exception that the generic catch below reports
                    // as a normal export failure.
                    throw new IllegalStateException(
                            "Se cargó una versión anterior de GeneradorKML. Aplique el hotfix completo y ejecute Clean and Build.", ex);
                }
            }

            // Checking here stops the export before compression starts, once the KML is written.
            verificarCancelacion();
            copiarIconoAntenaSiExiste(archivoIconoDestino);

            MonitorExportacionCentral.actualizarIndeterminado("Comprimiendo KMZ...", "Generando el contenedor KMZ definitivo.");
            comprimirKMZ(carpetaTemporal, archivoTemporalDestino);

            verificarCancelacion();
            MonitorExportacionCentral.actualizarIndeterminado("Finalizando exportación...", "Confirmando el archivo KMZ.");
            moverSeguro(archivoTemporalDestino, destinoKMZ);

            resultado.setArchivoGenerado(destinoKMZ);
            // Success depends on the generator having counted at least one exported record. A KMZ
            // with zero valid records is still moved into place, but it is reported as a failure.
            resultado.setExitoso(resultado.getRegistrosExportados() > 0);
            resultado.setMensaje(resultado.isExitoso()
                    ? "KMZ exportado correctamente."
                    : "No se exportaron registros válidos al KMZ.");

            if (resultado.isExitoso()) MonitorExportacionCentral.completar(destinoKMZ.getName());
            else MonitorExportacionCentral.fallar(resultado.getMensaje());

        } catch (CancellationException ex) {
            resultado.setExitoso(false);
            resultado.setCancelado(true);
            resultado.setMensaje("La exportación KMZ fue cancelada.");
            MonitorExportacionCentral.cancelarCompletado("No se confirmó ningún archivo KMZ parcial.");
        } catch (OutOfMemoryError ex) {
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo exportar el KMZ por falta de memoria disponible.");
            resultado.agregarError("La exportación fue detenida de forma controlada. HF37C evita construir el KML completo en memoria; revise además la cantidad de contextos seleccionados.");
            MonitorExportacionCentral.fallar(resultado.getMensaje());
        } catch (Exception ex) {
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo exportar el KMZ.");
            resultado.agregarError(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            MonitorExportacionCentral.fallar(resultado.getMensaje());
        } finally {
            // Runs on every path. After a successful move the ".part" file no longer exists, so
            // deleting it does nothing. If Files.deleteIfExists throws, a plain File.delete is
            // tried instead.
            eliminarRecursivo(carpetaTemporal);
            try { Files.deleteIfExists(archivoTemporalDestino.toPath()); } catch (Exception ignore) { archivoTemporalDestino.delete(); }
        }

        return resultado;
    }

    /**
     * Uses an atomic replace where the file system supports one. Otherwise it falls back to a
     * plain replacing move, which may not be atomic.
     */
    private void moverSeguro(File origen, File destino) throws Exception {
        File carpeta = destino == null ? null : destino.getParentFile();
        if (carpeta != null && !carpeta.exists() && !carpeta.mkdirs()) {
            throw new Exception("No se pudo crear la carpeta de destino KMZ.");
        }
        try {
            Files.move(origen.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(origen.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The check ignores case, so "mapa" becomes "mapa.kmz" and "mapa.KMZ" is kept as it is.
     * "mapa.kml" becomes "mapa.kml.kmz".
     */
    private File asegurarExtensionKMZ(File archivo) {
        String ruta = archivo.getAbsolutePath();
        if (!ruta.toLowerCase().endsWith(".kmz")) {
            ruta = ruta + ".kmz";
        }
        return new File(ruta);
    }

    /**
     * The folder name is unique per call through System.nanoTime. If a folder with that name
     * already exists, it is reused.
     */
    private File crearCarpetaTemporal() throws Exception {
        File base = new File(System.getProperty("java.io.tmpdir"));
        File carpeta = new File(base, "beldelor_kmz_" + System.nanoTime());
        if (!carpeta.exists() && !carpeta.mkdirs()) {
            throw new Exception("No se pudo crear la carpeta temporal para KMZ.");
        }
        return carpeta;
    }

    /**
     * Tries three classpath locations in order and copies the first one found. If none is found,
     * or a copy fails, the KMZ simply has no icon.
     */
    private void copiarIconoAntenaSiExiste(File destino) {
        if (destino == null) {
            return;
        }

        String[] rutas = new String[] {
                "/Imágenes/ANTENA.png",
                "/Imagenes/ANTENA.png",
                "/ANTENA.png"
        };

        for (String ruta : rutas) {
            try (InputStream in = ExportadorKMZ.class.getResourceAsStream(ruta)) {
                if (in != null) {
                    Files.copy(in, destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Zips only the regular files at the top level of the folder and skips subfolders. Each entry
     * is named after the bare file name, so doc.kml ends up at the root of the archive.
     */
    private void comprimirKMZ(File carpetaTemporal, File destinoKMZ) throws Exception {
        if (carpetaTemporal == null || !carpetaTemporal.exists()) {
            throw new Exception("La carpeta temporal KMZ no existe.");
        }

        File[] archivos = carpetaTemporal.listFiles();
        if (archivos == null || archivos.length == 0) {
            throw new Exception("No hay archivos para comprimir en el KMZ.");
        }

        File carpetaDestino = destinoKMZ.getParentFile();
        if (carpetaDestino != null && !carpetaDestino.exists()) {
            carpetaDestino.mkdirs();
        }

        try (FileOutputStream fos = new FileOutputStream(destinoKMZ);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (File archivo : archivos) {
                if (archivo == null || !archivo.exists() || !archivo.isFile()) {
                    continue;
                }
                agregarArchivoAZip(zos, archivo, archivo.getName());
            }
        }
    }

    /**
     * Checks for cancellation on every 4096-byte chunk, so large files can be stopped mid-copy.
     * The streams then close and leave a partial ".part" file, which the finally block deletes.
     */
    private void agregarArchivoAZip(ZipOutputStream zos, File archivo, String nombreEntrada) throws Exception {
        ZipEntry entrada = new ZipEntry(nombreEntrada);
        zos.putNextEntry(entrada);

        try (FileInputStream fis = new FileInputStream(archivo)) {
            byte[] buffer = new byte[4096];
            int leidos;
            while ((leidos = fis.read(buffer)) > 0) {
                verificarCancelacion();
                zos.write(buffer, 0, leidos);
            }
        }

        zos.closeEntry();
    }

    private void verificarCancelacion() {
        if (MonitorExportacionCentral.isCancelacionSolicitada()) {
            throw new CancellationException("Exportación KMZ cancelada por el operador.");
        }
    }

    /**
     * Deletes children before their parent, because a directory can only be removed when it is
     * empty. Failed deletions are ignored.
     */
    private void eliminarRecursivo(File archivo) {
        if (archivo == null || !archivo.exists()) {
            return;
        }

        if (archivo.isDirectory()) {
            File[] hijos = archivo.listFiles();
            if (hijos != null) {
                for (File hijo : hijos) {
                    eliminarRecursivo(hijo);
                }
            }
        }

        archivo.delete();
    }

    /**
     * Strips only the last extension: "caso.v2.kmz" gives "caso.v2". A name like ".kmz" has its
     * dot at index 0, so it is returned unchanged.
     */
    private String obtenerNombreSinExtension(File archivo) {
        if (archivo == null) {
            return "BELDELOR";
        }

        String nombre = archivo.getName();
        int punto = nombre.lastIndexOf(".");
        if (punto > 0) {
            return nombre.substring(0, punto);
        }

        return nombre;
    }
}
