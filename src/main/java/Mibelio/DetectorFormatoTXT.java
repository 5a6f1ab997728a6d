/*
 * Classifies a .txt file as audio events, SMS or unknown, returning one of the int constants.
 * detectar rejects missing files, names without .txt and a fixed set of excluded names, reads
 * every line with a charset fallback, then runs a keyword scan of the first 30 lines and, if that
 * is inconclusive, a prefix check on the second line. Any exception along the way yields
 * FORMATO_DESCONOCIDO instead of propagating.
 */
package Mibelio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.List;

/**
 * Detecta el formato interno de un archivo TXT.
 *
 * Tipos soportados:
 * - FORMATO_AUDIO_TXT: eventos con Origen/Destino/Inicio, o con
 *   Datos de la celda: / Latitud: / Longitud:.
 * - FORMATO_SMS: líneas con separador | y encabezados
 *   Dirección/Origen/Destino.
 */
public class DetectorFormatoTXT {

    public static final int FORMATO_DESCONOCIDO = 0;
    public static final int FORMATO_AUDIO_TXT = 1;
    public static final int FORMATO_SMS = 2;

    public int detectar(File archivoTXT) {
        if (archivoTXT == null || !archivoTXT.exists() || !archivoTXT.isFile()) {
            return FORMATO_DESCONOCIDO;
        }

        String nombre = archivoTXT.getName().toLowerCase();

        if (!nombre.endsWith(".txt")) {
            return FORMATO_DESCONOCIDO;
        }

        // These exact lowercase names are rejected before any read, whatever their content.
        if (nombre.equals("datoscau\u200b\u200bsa.txt")
                || nombre.equals("datoscausa.txt")
                || nombre.equals("datos.txt")) {
            return FORMATO_DESCONOCIDO;
        }

        try {
            List<String> lineas = leerLineas(archivoTXT);

            if (lineas == null || lineas.isEmpty()) {
                return FORMATO_DESCONOCIDO;
            }

            // Structure is tried first; the second-line prefix is only a fallback when the keyword
            // scan finds nothing.
            int formatoPorEstructura = detectarPorEstructura(lineas);
            if (formatoPorEstructura != FORMATO_DESCONOCIDO) {
                return formatoPorEstructura;
            }

            int formatoPorSegundaLinea = detectarPorSegundaLinea(lineas);
            if (formatoPorSegundaLinea != FORMATO_DESCONOCIDO) {
                return formatoPorSegundaLinea;
            }

            return FORMATO_DESCONOCIDO;

        } catch (Exception e) {
            return FORMATO_DESCONOCIDO;
        }
    }

    private int detectarPorSegundaLinea(List<String> lineas) {
        if (lineas == null || lineas.size() < 2) {
            return FORMATO_DESCONOCIDO;
        }

        String segundaLinea = lineas.get(1);

        if (segundaLinea == null) {
            return FORMATO_DESCONOCIDO;
        }

        String limpia = segundaLinea.trim();

        if (limpia.length() < 3) {
            return FORMATO_DESCONOCIDO;
        }

        // Taken from the trimmed raw line without the accent and punctuation normalization: "
        // Origen: 1122" yields "Ori" and audio, "Dirección|..." yields "Dir" and SMS.
        String primerosTres = limpia.substring(0, 3);

        if (primerosTres.equalsIgnoreCase("Ori")) {
            return FORMATO_AUDIO_TXT;
        }

        if (primerosTres.equalsIgnoreCase("Dir")) {
            return FORMATO_SMS;
        }

        return FORMATO_DESCONOCIDO;
    }

    private int detectarPorEstructura(List<String> lineas) {
        boolean tienePipe = false;
        boolean pareceSMS = false;

        boolean tieneOrigen = false;
        boolean tieneDestino = false;
        boolean tieneInicio = false;
        boolean tieneFin = false;
        boolean tieneDatosCelda = false;
        boolean tieneLatitud = false;
        boolean tieneLongitud = false;

        // Only the first 30 lines are scanned, so keywords that appear later do not count.
        int max = Math.min(lineas.size(), 30);

        for (int i = 0; i < max; i++) {
            String linea = lineas.get(i);
            if (linea == null) {
                continue;
            }

            String normalizada = normalizar(linea);

            // The pipe test uses the raw line while the keyword test uses the normalized one, so
            // "Dirección" is matched through "direccion" once accents are stripped.
            if (linea.contains("|")) {
                tienePipe = true;

                if (normalizada.contains("direccion")
                        || normalizada.contains("dirección")
                        || normalizada.contains("origen")
                        || normalizada.contains("destino")) {
                    pareceSMS = true;
                }
            }

            if (normalizada.startsWith("origen")) {
                tieneOrigen = true;
            }

            if (normalizada.startsWith("destino")) {
                tieneDestino = true;
            }

            if (normalizada.startsWith("inicio")) {
                tieneInicio = true;
            }

            if (normalizada.startsWith("fin")) {
                tieneFin = true;
            }

            if (normalizada.contains("datos de la celda")) {
                tieneDatosCelda = true;
            }

            if (normalizada.startsWith("latitud")) {
                tieneLatitud = true;
            }

            if (normalizada.startsWith("longitud")) {
                tieneLongitud = true;
            }
        }

        // A pipe-separated line with one of the keywords wins over the audio markers, even when
        // Origen, Destino and Inicio lines are also present.
        if (tienePipe && pareceSMS) {
            return FORMATO_SMS;
        }

        // Audio needs either lines starting with origen, destino and inicio, or a "datos de la
        // celda" line together with lines starting with latitud and longitud.
        if ((tieneOrigen && tieneDestino && tieneInicio)
                || (tieneDatosCelda && tieneLatitud && tieneLongitud)
                || (tieneOrigen && tieneDestino && tieneInicio && tieneFin)) {
            return FORMATO_AUDIO_TXT;
        }

        return FORMATO_DESCONOCIDO;
    }

    /**
     * UTF-8 is tried first; malformed input makes readAllLines throw, and ISO-8859-1 then decodes
     * any byte sequence, so the default-charset attempt is reached only on other read errors.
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
     * Lowercases, strips accents, removes ":", "=" and "." and turns "_" and "-" into spaces.
     * Example: "Latitud: -34.6" becomes "latitud 346", which starts with "latitud".
     */
    private String normalizar(String texto) {
        if (texto == null) {
            return "";
        }

        String limpio = texto.toLowerCase().trim();

        limpio = Normalizer.normalize(limpio, Normalizer.Form.NFD);
        limpio = limpio.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        limpio = limpio.replace(":", "");
        limpio = limpio.replace("=", "");
        limpio = limpio.replace("_", " ");
        limpio = limpio.replace("-", " ");
        limpio = limpio.replace(".", "");
        limpio = limpio.replaceAll("\\s+", " ");

        return limpio;
    }
}
