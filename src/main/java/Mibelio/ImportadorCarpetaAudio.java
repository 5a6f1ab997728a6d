/*
 * Imports every .txt file directly inside an Audio folder through ImportadorTXT and merges their
 * events into one ResultadoImportacionCarpeta. Files are handled in case-insensitive name order;
 * each is rejected as a known duplicate, imported or counted as omitted, and each outcome adds a
 * DetalleProcesamientoArchivo. The order number passed to each file continues from the previous
 * file's events, so numbering runs across the whole folder.
 */
package Mibelio;

import Modelo.EventoCelda;

import Servicios.ServicioDuplicidadImportacionForense;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class ImportadorCarpetaAudio {

    private final ImportadorTXT importadorTXT;

    public ImportadorCarpetaAudio() {
        this.importadorTXT = new ImportadorTXT();
    }

    public ResultadoImportacionCarpeta importar(
            File carpetaAudio,
            String causa,
            String prestataria,
            int ordenInicial
    ) {
        // Without a rejection set, no file is skipped as a duplicate.
        return importar(carpetaAudio, causa, prestataria, ordenInicial, Collections.<String>emptySet());
    }

    public ResultadoImportacionCarpeta importar(
            File carpetaAudio,
            String causa,
            String prestataria,
            int ordenInicial,
            Set<String> rechazados
    ) {
        ResultadoImportacionCarpeta resultadoCarpeta = new ResultadoImportacionCarpeta();

        // A null, missing or non-directory path returns at once with exitoso false, a message and
        // one error.
        if (carpetaAudio == null) {
            resultadoCarpeta.setExitoso(false);
            resultadoCarpeta.setMensaje("La carpeta Audio no es válida.");
            resultadoCarpeta.agregarError("La carpeta recibida es nula.");
            return resultadoCarpeta;
        }

        if (!carpetaAudio.exists()) {
            resultadoCarpeta.setExitoso(false);
            resultadoCarpeta.setMensaje("La carpeta Audio no existe.");
            resultadoCarpeta.agregarError("No se encontró la carpeta: " + carpetaAudio.getAbsolutePath());
            return resultadoCarpeta;
        }

        if (!carpetaAudio.isDirectory()) {
            resultadoCarpeta.setExitoso(false);
            resultadoCarpeta.setMensaje("La ruta seleccionada no corresponde a una carpeta Audio.");
            resultadoCarpeta.agregarError("La ruta no es una carpeta: " + carpetaAudio.getAbsolutePath());
            return resultadoCarpeta;
        }

        // Only names ending in .txt, in any letter case, are listed, and the folder is not
        // searched recursively. listFiles returns null if the folder cannot be read, which is
        // handled with the empty case below.
        File[] archivos = carpetaAudio.listFiles(
                (dir, name) -> name.toLowerCase().endsWith(".txt")
        );

        if (archivos == null || archivos.length == 0) {
            resultadoCarpeta.setExitoso(false);
            resultadoCarpeta.setMensaje("No se encontraron archivos TXT en la carpeta Audio.");
            resultadoCarpeta.agregarError("No se encontraron archivos TXT en: " + carpetaAudio.getAbsolutePath());
            return resultadoCarpeta;
        }

        // Sorting fixes the processing order, so the same folder yields the same order numbers on
        // each run.
        Arrays.sort(archivos, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        int ordenActual = ordenInicial;

        for (File archivo : archivos) {
            // Duplicates are matched by the key ServicioDuplicidadImportacionForense.claveRuta
            // builds for the file; such files count as rejected, are not counted as processed and
            // consume no order numbers.
            if (rechazados != null && rechazados.contains(ServicioDuplicidadImportacionForense.claveRuta(archivo))) {
                resultadoCarpeta.incrementarRechazados();
                resultadoCarpeta.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        archivo.getName(), "SHA256_DUPLICADO", "RECHAZADO", 0,
                        "Archivo con SHA-256 previamente incorporado o repetido en este lote."));
                continue;
            }
            resultadoCarpeta.incrementarProcesados();

            ResultadoImportacionEventos resultadoArchivo =
                    importadorTXT.importar(archivo, causa, prestataria, ordenActual);

            // A file counts as imported only when the result is non-null, successful and has at
            // least one event; a successful result with zero events goes to the omitted branch.
            if (resultadoArchivo != null && resultadoArchivo.isExitoso() && resultadoArchivo.getCantidadEventos() > 0) {
                for (EventoCelda evento : resultadoArchivo.getEventos()) {
                    resultadoCarpeta.agregarEvento(evento);
                }

                // Example: ordenInicial 1 and a first file with 5 events leaves 6 as the order for
                // the next file.
                ordenActual = ordenActual + resultadoArchivo.getCantidadEventos();
                resultadoCarpeta.incrementarImportados();
                resultadoCarpeta.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        archivo.getName(),
                        "TXT_COMPATIBLE",
                        "PROCESADO",
                        resultadoArchivo.getCantidadEventos(),
                        resultadoArchivo.getMensaje()
                ));
            } else {
                resultadoCarpeta.incrementarOmitidos();

                // The error text prefers getDetalleErrores, falls back to getMensaje when that is
                // blank, and uses a fixed text when there is no result.
                String detalle = resultadoArchivo == null
                        ? "resultado nulo."
                        : resultadoArchivo.getDetalleErrores();

                if (detalle == null || detalle.trim().isEmpty()) {
                    detalle = resultadoArchivo == null
                            ? "error desconocido."
                            : resultadoArchivo.getMensaje();
                }

                resultadoCarpeta.agregarError(archivo.getName() + ": " + detalle);
                resultadoCarpeta.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        archivo.getName(),
                        "TXT_COMPATIBLE",
                        "RECHAZADO",
                        0,
                        detalle
                ));
            }
        }

        // The folder succeeds when any event was gathered, even if other files were omitted or
        // rejected.
        resultadoCarpeta.setExitoso(resultadoCarpeta.getCantidadEventos() > 0);
        resultadoCarpeta.setMensaje(resultadoCarpeta.isExitoso()
                ? "Carpeta Audio importada correctamente."
                : "No se importaron registros desde la carpeta Audio.");

        return resultadoCarpeta;
    }
}
