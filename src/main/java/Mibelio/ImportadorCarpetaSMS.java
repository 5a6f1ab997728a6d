/*
 * Imports every top-level TXT file of one SMS folder with ImportadorSMS and gathers events,
 * counters and per-file details into one folder result. Files are taken in case-insensitive name
 * order and share a running order number, which each successful file advances by its event count.
 * Files whose path key is in the rejected set are reported and skipped without being read.
 */
package Mibelio;

import Modelo.EventoCelda;

import Servicios.ServicioDuplicidadImportacionForense;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class ImportadorCarpetaSMS {
    private final ImportadorSMS importadorSMS = new ImportadorSMS();

    public ResultadoImportacionCarpeta importar(File carpetaSMS,
                                                String causa,
                                                String prestataria,
                                                int ordenInicial) {
        return importar(carpetaSMS, causa, prestataria, ordenInicial, Collections.emptySet());
    }

    public ResultadoImportacionCarpeta importar(File carpetaSMS,
                                                String causa,
                                                String prestataria,
                                                int ordenInicial,
                                                Set<String> rechazados) {
        ResultadoImportacionCarpeta resultadoCarpeta = new ResultadoImportacionCarpeta();

        if (carpetaSMS == null) {
            resultadoCarpeta.setExitoso(false);
            resultadoCarpeta.setMensaje("La carpeta SMS no es válida.");
            resultadoCarpeta.agregarError("La carpeta recibida es nula.");
            return resultadoCarpeta;
        }

        if (!carpetaSMS.exists()) {
            resultadoCarpeta.setExitoso(false);
            resultadoCarpeta.setMensaje("La carpeta SMS no existe.");
            resultadoCarpeta.agregarError("No se encontró la carpeta: " + carpetaSMS.getAbsolutePath());
            return resultadoCarpeta;
        }

        if (!carpetaSMS.isDirectory()) {
            resultadoCarpeta.setExitoso(false);
            resultadoCarpeta.setMensaje("La ruta seleccionada no corresponde a una carpeta SMS.");
            resultadoCarpeta.agregarError("La ruta no es una carpeta: " + carpetaSMS.getAbsolutePath());
            return resultadoCarpeta;
        }

        // Only direct children are listed, not subfolders, and the .txt test ignores case. A null
        // from listFiles, which signals an I/O error, is reported like an empty folder.
        File[] archivos = carpetaSMS.listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
        if (archivos == null || archivos.length == 0) {
            resultadoCarpeta.setExitoso(false);
            resultadoCarpeta.setMensaje("No se encontraron archivos TXT en la carpeta SMS.");
            resultadoCarpeta.agregarError("No se encontraron archivos TXT en: " + carpetaSMS.getAbsolutePath());
            return resultadoCarpeta;
        }

        // Name order decides which file receives which order numbers.
        Arrays.sort(archivos, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        int ordenActual = ordenInicial;

        for (File archivo : archivos) {
            // A rejected file is counted as rejected only, not as processed, and is never passed
            // to ImportadorSMS.
            if (rechazados != null && rechazados.contains(ServicioDuplicidadImportacionForense.claveRuta(archivo))) {
                resultadoCarpeta.incrementarRechazados();
                resultadoCarpeta.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        archivo.getName(),
                        "SHA256_DUPLICADO",
                        "RECHAZADO",
                        0,
                        "Archivo con SHA-256 previamente incorporado o repetido en este lote."
                ));
                continue;
            }

            resultadoCarpeta.incrementarProcesados();

            // Every remaining file goes to ImportadorSMS without a format check and starts its
            // numbering at the current order value.
            ResultadoImportacionEventos resultadoArchivo = importadorSMS.importar(
                    archivo,
                    causa,
                    prestataria,
                    ordenActual
            );

            // Success needs a non-null, successful result with at least one event. For example, 4
            // events from a file that started at 1 move the next file's start to 5.
            if (resultadoArchivo != null
                    && resultadoArchivo.isExitoso()
                    && resultadoArchivo.getCantidadEventos() > 0) {

                for (EventoCelda evento : resultadoArchivo.getEventos()) {
                    resultadoCarpeta.agregarEvento(evento);
                }

                ordenActual += resultadoArchivo.getCantidadEventos();
                resultadoCarpeta.incrementarImportados();
                resultadoCarpeta.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                        archivo.getName(),
                        "TXT_SMS_COMPATIBLE",
                        "PROCESADO",
                        resultadoArchivo.getCantidadEventos(),
                        resultadoArchivo.getMensaje()
                ));

            } else {
                resultadoCarpeta.incrementarOmitidos();

                // The error text prefers the result's error details. It falls back to the result
                // message when those are blank, or to a fixed text when the result is null.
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
                        "TXT_SMS_COMPATIBLE",
                        "RECHAZADO",
                        0,
                        detalle
                ));
            }
        }

        // Success depends only on the events gathered, so a folder where some files failed still
        // counts as imported if any file produced events.
        resultadoCarpeta.setExitoso(resultadoCarpeta.getCantidadEventos() > 0);
        resultadoCarpeta.setMensaje(resultadoCarpeta.isExitoso()
                ? "Carpeta SMS importada correctamente."
                : "No se importaron registros desde la carpeta SMS.");

        return resultadoCarpeta;
    }
}
