/*
 * Exports the technical-identity analysis result to an XLSX workbook and returns the final file,
 * its analytic row count and its SHA-256. The generator writes into a ".part" sibling, which is
 * then moved over the destination. The count and the hash are taken only after that move succeeds.
 */
package Servicios;

import Modelo.Analisis.ResultadoAnalisisUnificado;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Exporta a XLSX el resultado completo de identidades técnicas del análisis vigente: identidades
 * compartidas, hallazgos automáticos y vínculos observados, sin filtro de tipo. La cadena forense
 * la registra quien invoca (blindaje de salida de la pantalla principal).
 */
public final class ServicioExportacionIdentidadesTecnicasAnaliticas {

    /**
     * Immutable outcome returned by exportar once the workbook is in its final place.
     */
    public static final class Resultado {
        private final File archivo;
        private final long filas;
        private final String sha256;

        Resultado(File archivo, long filas, String sha256) {
            this.archivo = archivo;
            this.filas = filas;
            this.sha256 = sha256;
        }

        public File getArchivo() { return archivo; }
        /** Analytic rows written: groupings + findings + links (headers and summary excluded). */
        public long getFilas() { return filas; }
        public String getSha256() { return sha256; }
    }

    /**
     * The workbook is written to a ".part" sibling and moved over the destination only when
     * complete, so a failure never leaves a half-written file under the chosen name.
     */
    public Resultado exportar(ResultadoAnalisisUnificado resultado, File destino) throws Exception {
        if (resultado == null || resultado.getIdentidadTecnica() == null) {
            throw new IllegalArgumentException("No existe un resultado de identidades técnicas para exportar.");
        }
        if (destino == null) {
            throw new IllegalArgumentException("El destino de la exportación es obligatorio.");
        }
        File archivo = destino.getAbsoluteFile();
        // Creates any missing parent folders so the temporary file can be written there.
        // getAbsoluteFile has already resolved a bare relative name against the working directory.
        if (archivo.getParentFile() != null) Files.createDirectories(archivo.getParentFile().toPath());
        File temporal = new File(archivo.getAbsolutePath() + ".part");
        // Removes a stale ".part" file from an earlier failed run, so the generator always starts
        // from a fresh file.
        Files.deleteIfExists(temporal.toPath());
        GeneradorRespaldoRedIdentidadTecnicaXLSX generador = new GeneradorRespaldoRedIdentidadTecnicaXLSX();
        try {
            generador.generar(resultado, null, temporal);
            try {
                Files.move(temporal.toPath(), archivo.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Fallback for file systems that cannot move atomically: a plain move that still
                // replaces the destination.
                Files.move(temporal.toPath(), archivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            // A failure in either generation or the move removes the temporary file before
            // rethrowing, so no ".part" file is left behind.
            Files.deleteIfExists(temporal.toPath());
            throw ex;
        }
        // The count passes the same null second argument that generar received, so it describes
        // the rows just written. The hash is read from the moved file, not the temporary one.
        return new Resultado(archivo, generador.contarFilas(resultado, null),
                new ServicioHashForense().calcularSha256Archivo(archivo));
    }
}
