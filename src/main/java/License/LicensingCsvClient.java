/*
 * Fetches the public licence CSV over HTTP and finds one machine's row. descargar reads at most 4
 * MiB as UTF-8 text, and interpretarCsv splits it into rows of fields. buscarPorCuiIndex then
 * locates the CUI_INDEX and TOKEN columns in the header and returns the first data row whose index
 * matches. Nothing is cached, so every lookup downloads the file again.
 */
package License;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lee el CSV público de licencias (cabecera con CUI_INDEX y TOKEN, más columnas de control como
 * ESTADO, VP_MAPA, MD_REPORTE, TIPO_LIC, MD_FORENSE) y busca la fila de un equipo.
 */
public final class LicensingCsvClient {

    /**
     * Size cap of 4 MiB. descargar reads one byte past it to tell an oversized body from one of
     * exactly this size.
     */
    private static final int LIMITE_BYTES = 4 * 1024 * 1024;

    private LicensingCsvClient() {}

    /** Fila del CSV público. extra guarda las demás columnas con el nombre recortado en mayúsculas. */
    public static final class PublicRecord {
        /**
         * Spreadsheet-style number: the header is row 1 and the first data row is 2.
         */
        public final int rowNumber;
        public final String cuiIndex;
        public final String token;
        /**
         * A HashMap, so column order is not kept. A header name repeated in two columns keeps the
         * later column's value.
         */
        public final Map<String, String> extra;

        PublicRecord(int rowNumber, String cuiIndex, String token, Map<String, String> extra) {
            this.rowNumber = rowNumber;
            this.cuiIndex = cuiIndex;
            this.token = token;
            this.extra = extra;
        }
    }

    /**
     * Descarga el CSV y devuelve la fila cuyo CUI_INDEX coincide (sin distinguir mayúsculas), o
     * null si ninguna coincide. Un fallo de red, una respuesta distinta de 200 o un CSV sin las
     * columnas CUI_INDEX y TOKEN lanzan IOException.
     */
    public static PublicRecord buscarPorCuiIndex(String url, String cuiIndex) throws IOException {
        List<List<String>> filas = interpretarCsv(descargar(url));
        if (filas.isEmpty()) throw new IOException("CSV de licencias vacío");

        List<String> cabecera = filas.get(0);
        int colCui = -1;
        int colToken = -1;
        // If CUI_INDEX or TOKEN appears twice in the header, the later column is the one used.
        for (int i = 0; i < cabecera.size(); i++) {
            String nombre = cabecera.get(i).trim().toUpperCase(Locale.ROOT);
            if (nombre.equals("CUI_INDEX")) colCui = i;
            else if (nombre.equals("TOKEN")) colToken = i;
        }
        // Both columns are required even when no row would match, so a malformed file always
        // raises instead of looking like "not found".
        if (colCui < 0 || colToken < 0) throw new IOException("CSV de licencias sin columnas CUI_INDEX/TOKEN");

        String buscado = cuiIndex == null ? "" : cuiIndex.trim();
        // A blank index matches nothing and returns null. This happens only after the download and
        // header check, so network and format errors still surface.
        if (buscado.isEmpty()) return null;
        for (int f = 1; f < filas.size(); f++) {
            List<String> fila = filas.get(f);
            // Rows too short to hold the index column are skipped instead of throwing.
            if (colCui >= fila.size() || !fila.get(colCui).trim().equalsIgnoreCase(buscado)) continue;
            Map<String, String> extra = new HashMap<>();
            // Bounded by both header and row, so trailing fields with no header name are dropped
            // and fields the row lacks are simply absent from extra.
            for (int i = 0; i < cabecera.size() && i < fila.size(); i++) {
                if (i != colCui && i != colToken) {
                    extra.put(cabecera.get(i).trim().toUpperCase(Locale.ROOT), fila.get(i));
                }
            }
            // A row that ends before the token column gives "" rather than null.
            String token = colToken < fila.size() ? fila.get(colToken).trim() : "";
            // La fila 1 de la planilla es la cabecera.
            return new PublicRecord(f + 1, fila.get(colCui).trim(), token, extra);
        }
        return null;
    }

    private static String descargar(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // Connect limit of 4 s and read limit of 6 s; a timeout surfaces as IOException to the
        // caller.
        conn.setConnectTimeout(4_000);
        conn.setReadTimeout(6_000);
        conn.setUseCaches(false);
        // Caching is disabled so a change to the published sheet is seen on the next lookup.
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("User-Agent", "BELDELOR-Licencias/7.5.1");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Servicio de licencias respondió HTTP " + conn.getResponseCode());
            }
            byte[] bytes;
            try (InputStream in = conn.getInputStream()) {
                // Reading LIMITE_BYTES + 1 lets the next check accept a file of exactly 4 MiB and
                // reject anything longer, without reading the rest of the stream.
                bytes = in.readNBytes(LIMITE_BYTES + 1);
            }
            if (bytes.length > LIMITE_BYTES) throw new IOException("CSV de licencias excede el límite admitido.");
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            // Runs on every path, including the non-200 and oversize exceptions.
            conn.disconnect();
        }
    }

    /** CSV con comillas dobles (comillas duplicadas escapan, los campos entre comillas admiten saltos de línea). */
    private static List<List<String>> interpretarCsv(String texto) {
        List<List<String>> filas = new ArrayList<>();
        List<String> fila = new ArrayList<>();
        StringBuilder campo = new StringBuilder();
        boolean comillas = false;
        // A leading byte-order mark is dropped so the first header name compares as plain
        // CUI_INDEX.
        if (texto.startsWith("\uFEFF")) texto = texto.substring(1);
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (comillas) {
                // Inside quotes, a doubled quote yields one quote and skips the second. A lone
                // quote closes the quoted section, and commas and line breaks are kept as data.
                if (c == '"' && i + 1 < texto.length() && texto.charAt(i + 1) == '"') { campo.append('"'); i++; }
                else if (c == '"') comillas = false;
                else campo.append(c);
            } else if (c == '"') {
                // A quote outside quotes opens a quoted section even mid-field. The quote itself
                // is not stored.
                comillas = true;
            } else if (c == ',') {
                fila.add(campo.toString()); campo.setLength(0);
            } else if (c == '\n' || c == '\r') {
                // CRLF counts as one break; a lone CR or LF also ends a row.
                if (c == '\r' && i + 1 < texto.length() && texto.charAt(i + 1) == '\n') i++;
                fila.add(campo.toString()); campo.setLength(0);
                // A row made of one empty field is a blank line and is dropped. For example,
                // "a,b\n\nc" gives two rows, [a,b] and [c].
                if (!(fila.size() == 1 && fila.get(0).isEmpty())) filas.add(fila);
                fila = new ArrayList<>();
            } else {
                campo.append(c);
            }
        }
        // Flushes the last field when the text has no final line break. After a final break this
        // adds a single empty field, which the next check discards.
        fila.add(campo.toString());
        if (!(fila.size() == 1 && fila.get(0).isEmpty())) filas.add(fila);
        return filas;
    }
}
