/*
 * Finds the subscriber folders inside a CD folder and imports each subscriber's Audio and SMS
 * content into one combined result. detectarAbonados builds the subscriber list, preferring names
 * read from DatosCausa.txt and falling back to every subdirectory. importar walks that list,
 * passes each subscriber's audio folder to ImportadorCarpetaAudio and SMS folder to
 * ImportadorCarpetaSMS, and merges their results. A running order number is threaded through every
 * child call so that events from consecutive sources continue one numbering, and the rejected-path
 * set is passed unchanged to both child importers.
 */
package Mibelio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ImportadorCarpetaCD {
    private final ImportadorCarpetaAudio importadorCarpetaAudio = new ImportadorCarpetaAudio();
    private final ImportadorCarpetaSMS importadorCarpetaSMS = new ImportadorCarpetaSMS();

    /**
     * Returns an empty list, never null, when the folder is missing or not a directory. For
     * example, if DatosCausa.txt lists 111111 and 222222 but only 222222 exists as a subfolder
     * with importable content, the result holds just 222222. If neither qualified, every
     * subdirectory would be scanned instead.
     */
    public List<InfoAbonadoCD> detectarAbonados(File carpetaCD) {
        List<InfoAbonadoCD> abonados = new ArrayList<>();
        if (carpetaCD == null || !carpetaCD.exists() || !carpetaCD.isDirectory()) {
            return abonados;
        }

        // Names read from the file are resolved as subfolder names of the CD folder, in the order
        // the file lists them.
        List<String> abonadosDesdeDatosCausa = leerAbonadosDesdeDatosCausa(carpetaCD);
        if (!abonadosDesdeDatosCausa.isEmpty()) {
            for (String abonado : abonadosDesdeDatosCausa) {
                File carpetaAbonado = new File(carpetaCD, abonado);
                if (carpetaAbonado.exists() && carpetaAbonado.isDirectory()) {
                    InfoAbonadoCD info = new InfoAbonadoCD(abonado, carpetaAbonado);
                    if (info.tieneContenidoImportable()) {
                        abonados.add(info);
                    }
                }
            }
        }

        // The subdirectory scan runs only when the file-driven pass produced no usable entry, so
        // the two sources are never mixed.
        if (!abonados.isEmpty()) {
            return abonados;
        }

        File[] carpetas = carpetaCD.listFiles(File::isDirectory);
        if (carpetas == null || carpetas.length == 0) {
            return abonados;
        }

        // Case-insensitive name order keeps the subscriber order, and so the order numbers
        // assigned later, independent of how the file system lists entries.
        Arrays.sort(carpetas, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File carpeta : carpetas) {
            InfoAbonadoCD info = new InfoAbonadoCD(carpeta.getName(), carpeta);
            if (info.tieneContenidoImportable()) {
                abonados.add(info);
            }
        }

        return abonados;
    }

    public ResultadoImportacionCarpeta importar(File carpetaCD,
                                                String causa,
                                                List<InfoAbonadoCD> abonados,
                                                int ordenInicial) {
        return importar(carpetaCD, causa, abonados, ordenInicial, Collections.emptySet());
    }

    public ResultadoImportacionCarpeta importar(File carpetaCD,
                                                String causa,
                                                List<InfoAbonadoCD> abonados,
                                                int ordenInicial,
                                                Set<String> rechazados) {
        ResultadoImportacionCarpeta resultadoTotal = new ResultadoImportacionCarpeta();

        if (carpetaCD == null) {
            resultadoTotal.setExitoso(false);
            resultadoTotal.setMensaje("La carpeta CD no es válida.");
            resultadoTotal.agregarError("La carpeta recibida es nula.");
            return resultadoTotal;
        }

        if (!carpetaCD.exists()) {
            resultadoTotal.setExitoso(false);
            resultadoTotal.setMensaje("La carpeta CD no existe.");
            resultadoTotal.agregarError("No se encontró la carpeta: " + carpetaCD.getAbsolutePath());
            return resultadoTotal;
        }

        if (!carpetaCD.isDirectory()) {
            resultadoTotal.setExitoso(false);
            resultadoTotal.setMensaje("La ruta seleccionada no corresponde a una carpeta CD.");
            resultadoTotal.agregarError("La ruta no es una carpeta: " + carpetaCD.getAbsolutePath());
            return resultadoTotal;
        }

        // This detail is added before the subscriber check, so it also appears in the failure
        // result when no subscribers are given.
        File datosCausa = new File(carpetaCD, "DatosCausa.txt");
        if (datosCausa.exists() && datosCausa.isFile()) {
            resultadoTotal.agregarDetalleArchivo(new DetalleProcesamientoArchivo(
                    "DatosCausa.txt",
                    "METADATOS_ESTRUCTURA",
                    "PROCESADO_AUXILIAR",
                    0,
                    "Archivo utilizado para detectar la estructura y los abonados."
            ));
        }

        if (abonados == null || abonados.isEmpty()) {
            resultadoTotal.setExitoso(false);
            resultadoTotal.setMensaje("No se detectaron abonados importables en la carpeta CD.");
            resultadoTotal.agregarError("No se encontraron subcarpetas con Audio o SMS dentro de: " + carpetaCD.getAbsolutePath());
            return resultadoTotal;
        }

        // Each child import starts at ordenActual and advances it by the events it produced. With
        // ordenInicial 1, a subscriber whose audio yields 5 events has its SMS start at 6, and the
        // next subscriber continues from there.
        int ordenActual = ordenInicial;

        for (InfoAbonadoCD abonado : abonados) {
            // The list comes from the caller, so null entries and entries without importable
            // content are filtered here too.
            if (abonado == null || !abonado.tieneContenidoImportable()) {
                continue;
            }

            String nombreAbonado = abonado.getAbonado();
            String prestataria = abonado.getPrestataria();
            // A null or blank prestataria becomes the empty string, so child importers never
            // receive null for it; a non-blank value is passed as is.
            if (prestataria == null || prestataria.trim().isEmpty()) {
                prestataria = "";
            }

            if (abonado.tieneAudio()) {
                ResultadoImportacionCarpeta resultadoAudio = importadorCarpetaAudio.importar(
                        abonado.getCarpetaAudio(),
                        causa,
                        prestataria,
                        ordenActual,
                        rechazados
                );
                resultadoTotal.fusionar(nombreAbonado + " / Audio", nombreAbonado + "/Audio", resultadoAudio, nombreAbonado);
                ordenActual += resultadoAudio == null ? 0 : resultadoAudio.getCantidadEventos();
            }

            if (abonado.tieneSMS()) {
                ResultadoImportacionCarpeta resultadoSMS = importadorCarpetaSMS.importar(
                        abonado.getCarpetaSMS(),
                        causa,
                        prestataria,
                        ordenActual,
                        rechazados
                );
                resultadoTotal.fusionar(nombreAbonado + " / SMS", nombreAbonado + "/SMS", resultadoSMS, nombreAbonado);
                ordenActual += resultadoSMS == null ? 0 : resultadoSMS.getCantidadEventos();
            }
        }

        // Success means at least one event was merged across all subscribers, even if some child
        // imports failed.
        resultadoTotal.setExitoso(resultadoTotal.getCantidadEventos() > 0);
        resultadoTotal.setMensaje(resultadoTotal.isExitoso()
                ? "Carpeta CD importada correctamente."
                : "No se importaron registros desde la carpeta CD.");

        return resultadoTotal;
    }

    /**
     * Collects subscriber identifiers from DatosCausa.txt in two passes and returns an empty list
     * when the file is absent. Any exception is swallowed, and whatever was collected up to that
     * point is returned.
     */
    private List<String> leerAbonadosDesdeDatosCausa(File carpetaCD) {
        List<String> abonados = new ArrayList<>();
        File datosCausa = new File(carpetaCD, "DatosCausa.txt");
        if (!datosCausa.exists() || !datosCausa.isFile()) {
            return abonados;
        }

        try {
            List<String> lineas = leerLineas(datosCausa);
            for (String linea : lineas) {
                if (linea == null) {
                    continue;
                }

                String texto = linea.trim();
                if (texto.isEmpty()) {
                    continue;
                }

                // Normalizing before the prefix test lets Teléfono:, TELEFONO and Nro_Abonado
                // match as telefono or nro abonado.
                String normalizada = normalizar(texto);
                if (!(normalizada.startsWith("abonado")
                        || normalizada.startsWith("nro abonado")
                        || normalizada.startsWith("numero abonado")
                        || normalizada.startsWith("telefono")
                        || normalizada.startsWith("linea"))) {
                    continue;
                }

                // The value is cut from the trimmed original line, not the normalized one, so the
                // identifier keeps its own characters; duplicates keep first-seen order.
                String valor = extraerValor(texto);
                if (!valor.isEmpty() && !abonados.contains(valor)) {
                    abonados.add(valor);
                }
            }

            if (!abonados.isEmpty()) {
                return abonados;
            }

            // Sin etiquetas reconocidas: se aceptan líneas que sean solo números
            for (String linea : lineas) {
                if (linea == null) {
                    continue;
                }

                String texto = linea.trim();
                // Only lines made entirely of 6 to 20 digits qualify: 1234567 is accepted, while
                // 12345 and 123-456 are not.
                if (texto.matches("^[0-9]{6,20}$") && !abonados.contains(texto)) {
                    abonados.add(texto);
                }
            }
        } catch (Exception ignored) {
        }

        return abonados;
    }

    /**
     * readAllLines throws MalformedInputException, an IOException, on bytes that are invalid in
     * UTF-8, which triggers the ISO-8859-1 attempt. That charset decodes every byte value, so the
     * default-charset attempt runs only on other read failures, and its exception propagates to
     * the caller.
     */
    private List<String> leerLineas(File fichero) throws IOException {
        try {
            return Files.readAllLines(fichero.toPath(), StandardCharsets.UTF_8);
        } catch (IOException exUtf8) {
            try {
                return Files.readAllLines(fichero.toPath(), Charset.forName("ISO-8859-1"));
            } catch (IOException exIso) {
                return Files.readAllLines(fichero.toPath(), Charset.defaultCharset());
            }
        }
    }

    /**
     * Takes the text after the first colon, else after the first equals sign, else after the first
     * whitespace run; a separator at the end of the line is skipped and the next rule is tried.
     * Abonado: 12345678 and Linea 12345678 both give 12345678, while a bare Abonado: gives the
     * empty string.
     */
    private String extraerValor(String linea) {
        if (linea == null) {
            return "";
        }

        int indiceDosPuntos = linea.indexOf(":");
        if (indiceDosPuntos >= 0 && indiceDosPuntos + 1 < linea.length()) {
            return linea.substring(indiceDosPuntos + 1).trim();
        }

        int indiceIgual = linea.indexOf("=");
        if (indiceIgual >= 0 && indiceIgual + 1 < linea.length()) {
            return linea.substring(indiceIgual + 1).trim();
        }

        String[] partes = linea.trim().split("\\s+", 2);
        return partes.length == 2 ? partes[1].trim() : "";
    }

    /**
     * Returns an empty string for null. It decomposes to NFD and removes the combining marks so
     * that é becomes e, drops colons, equals signs and dots, turns underscores and hyphens into
     * spaces, and collapses whitespace runs.
     */
    private String normalizar(String texto) {
        if (texto == null) {
            return "";
        }

        String limpio = texto.toLowerCase().trim();
        limpio = Normalizer.normalize(limpio, Normalizer.Form.NFD);
        limpio = limpio.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        limpio = limpio.replace(":", "")
                .replace("=", "")
                .replace("_", " ")
                .replace("-", " ")
                .replace(".", "")
                .replaceAll("\\s+", " ");
        return limpio;
    }
}
