/*
 * Pulls five labelled text values out of a binary file by raw byte search, without walking its
 * record structure. leer reads the whole file into memory and calls extraerValor once per label;
 * each value runs from just after the label until a non-printable character, a length limit or the
 * end of the data. Metadatos holds the results trimmed and whitespace-collapsed, and answers
 * whether all are empty and whether the filter mentions RUTA CELDA.
 */
package Mibelio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class LectorMetadatosRutaCeldaBiff8 {
    private LectorMetadatosRutaCeldaBiff8() {
    }

    public static Metadatos leer(File archivo) throws IOException {
        // A null or missing file gives all-empty metadata instead of an exception; read errors
        // still propagate as IOException.
        if (archivo == null || !archivo.isFile()) {
            return new Metadatos("", "", "", "", "");
        }
        byte[] datos = Files.readAllBytes(archivo.toPath());
        return new Metadatos(
                extraerValor(datos, "CONSULTA:"),
                extraerValor(datos, "DESDE:"),
                extraerValor(datos, "HASTA:"),
                extraerValor(datos, "LLAMADA:"),
                extraerValor(datos, "FILTRO:"));
    }

    static String extraerValor(byte[] datos, String etiqueta) {
        if (datos == null || datos.length == 0 || etiqueta == null) {
            return "";
        }

        // The label is tried first as UTF-16LE, then as single-byte Latin-1. A UTF-16 hit with an
        // empty value falls through to the 8-bit search. Only the first occurrence of each form is
        // used. When the label opens a stored string, that string's character count bounds the
        // value.
        byte[] patronUtf16 = etiqueta.getBytes(StandardCharsets.UTF_16LE);
        int indiceUtf16 = buscar(datos, patronUtf16);
        if (indiceUtf16 >= 0) {
            String valor = leerUtf16Le(datos, indiceUtf16 + patronUtf16.length,
                    limiteCadena(datos, indiceUtf16, 0x01, etiqueta.length()));
            if (!valor.isEmpty()) {
                return valor;
            }
        }

        byte[] patron8 = etiqueta.getBytes(StandardCharsets.ISO_8859_1);
        int indice8 = buscar(datos, patron8);
        if (indice8 >= 0) {
            return leerOchoBits(datos, indice8 + patron8.length,
                    limiteCadena(datos, indice8, 0x00, etiqueta.length()));
        }
        return "";
    }

    /**
     * Reads the two bytes before the flag byte as a little-endian character count and subtracts
     * the label length, with the caller passing the flag value for the encoding it searched. For
     * cch 20 and DESDE: (6 characters) the limit is 14; with no flag match, or a count not above
     * the label length, it is 512.
     */
    private static int limiteCadena(byte[] datos, int indice, int opciones, int largoEtiqueta) {
        if (indice >= 3 && datos[indice - 1] == opciones) {
            int cch = (datos[indice - 3] & 0xff) | ((datos[indice - 2] & 0xff) << 8);
            if (cch > largoEtiqueta) {
                return Math.min(512, cch - largoEtiqueta);
            }
        }
        return 512;
    }

    private static int buscar(byte[] datos, byte[] patron) {
        // An empty pattern or one longer than the data finds nothing.
        if (patron == null || patron.length == 0 || datos.length < patron.length) {
            return -1;
        }
        // Plain left-to-right scan that returns the offset of the first full byte match.
        for (int i = 0; i <= datos.length - patron.length; i++) {
            boolean coincide = true;
            for (int j = 0; j < patron.length; j++) {
                if (datos[i + j] != patron[j]) {
                    coincide = false;
                    break;
                }
            }
            if (coincide) {
                return i;
            }
        }
        return -1;
    }

    private static String leerUtf16Le(byte[] datos, int desde, int maxCaracteres) {
        StringBuilder sb = new StringBuilder();
        // Each character is two bytes, low byte first, so 41 00 gives A; an odd trailing byte is
        // left unread.
        for (int i = desde; i + 1 < datos.length && sb.length() < maxCaracteres; i += 2) {
            int codigo = (datos[i] & 0xff) | ((datos[i + 1] & 0xff) << 8);
            if (!esCaracterMetadato(codigo)) {
                break;
            }
            sb.append((char) codigo);
        }
        return limpiar(sb.toString());
    }

    private static String leerOchoBits(byte[] datos, int desde, int maxCaracteres) {
        StringBuilder sb = new StringBuilder();
        for (int i = desde; i < datos.length && sb.length() < maxCaracteres; i++) {
            // Each byte maps straight to the Latin-1 character with the same code.
            int codigo = datos[i] & 0xff;
            if (!esCaracterMetadato(codigo)) {
                break;
            }
            sb.append((char) codigo);
        }
        return limpiar(sb.toString());
    }

    private static boolean esCaracterMetadato(int codigo) {
        // Accepts printable ASCII and 0xA0 to 0xFF, so a zero byte, a control character or any
        // UTF-16 unit above 0xFF ends the value.
        return (codigo >= 32 && codigo <= 126) || (codigo >= 0xa0 && codigo <= 0xff);
    }

    private static String limpiar(String valor) {
        // Trims and folds each whitespace run into one space.
        return valor == null ? "" : valor.trim().replaceAll("\\s+", " ");
    }

    private static String normalizar(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    public static final class Metadatos {
        private final String consulta;
        private final String desde;
        private final String hasta;
        private final String llamada;
        private final String filtro;

        private Metadatos(String consulta, String desde, String hasta,
                String llamada, String filtro) {
            this.consulta = limpiar(consulta);
            this.desde = limpiar(desde);
            this.hasta = limpiar(hasta);
            this.llamada = limpiar(llamada);
            this.filtro = limpiar(filtro);
        }

        public String getConsulta() {
            return consulta;
        }

        public String getDesde() {
            return desde;
        }

        public String getHasta() {
            return hasta;
        }

        public String getLlamada() {
            return llamada;
        }

        public String getFiltro() {
            return filtro;
        }

        public boolean tieneCriterioRutaCelda() {
            // Case-insensitive, because normalizar upper-cases the filter before the check.
            return normalizar(filtro).contains("RUTA CELDA");
        }

        public boolean estaVacio() {
            return consulta.isEmpty() && desde.isEmpty() && hasta.isEmpty()
                    && llamada.isEmpty() && filtro.isEmpty();
        }
    }
}
