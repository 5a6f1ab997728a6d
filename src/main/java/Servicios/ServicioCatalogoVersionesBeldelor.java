/*
 * Downloads a version catalog as CSV, turns it into an immutable Catalogo, and reports the newest
 * published version. It also decides whether a message rule applies to the running version.
 * consultar reads from the PROPIEDAD_URL_CATALOGO system property, or from URL_CSV when that
 * property is not set, caps the body at LIMITE_BYTES and passes the text to interpretarCSV.
 * interpretarCSV splits rows with filas, matches header names through clave and builds one Version
 * per data row. The parsed catalog is kept in a static cache for DURACION_CACHE_NANOS, and only
 * one thread at a time refetches it. aplicaMensaje resolves a reference through the catalog and
 * compares it with the fixed running nomenclador.
 */
package Servicios;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Has only static members; the private constructor stops anyone from creating instances.
 */
public final class ServicioCatalogoVersionesBeldelor {

    public static final String URL_CSV = "https://docs.google.com/spreadsheets/d/e/DOCUMENT_ID_PLACEHOLDER/pub?gid=714606271&single=true&output=csv";
    /**
     * Propiedad del sistema con otra dirección del catálogo (por ejemplo el sustituto local de
     * stubs/). Sin ella se usa URL_CSV.
     */
    public static final String PROPIEDAD_URL_CATALOGO = "beldelor.catalogo.url";
    /**
     * This 131,072-byte cap applies both to the downloaded body and to the UTF-8 length of any
     * text given to interpretarCSV.
     */
    private static final int LIMITE_BYTES = 128 * 1024;
    /**
     * Sixty seconds in nanoseconds, added to System.nanoTime() whenever a new catalog is stored.
     */
    private static final long DURACION_CACHE_NANOS = 60_000_000_000L;
    /**
     * Holds the last catalog that parsed successfully. It is volatile so the unlocked fast path in
     * consultar sees an instance published by another thread.
     */
    private static volatile Catalogo cache;
    /**
     * Holds the System.nanoTime() value after which the cache is stale. It is compared by
     * subtraction so a nanoTime wrap-around does not break the check.
     */
    private static volatile long cacheHasta;

    private ServicioCatalogoVersionesBeldelor() {}

    /**
     * Represents one CSV data row. Optional columns that are absent arrive as empty strings.
     */
    public static final class Version {
        public final int nomenclador;
        public final String denominacion;
        public final boolean publicada;
        public final boolean vigente;
        public final String fecha;
        public final String novedades;
        public final String urlDescarga;
        public final String sha256;

        private Version(int nomenclador, String denominacion, boolean publicada, boolean vigente,
                        String fecha, String novedades, String urlDescarga, String sha256) {
            this.nomenclador = nomenclador;
            this.denominacion = denominacion;
            this.publicada = publicada;
            this.vigente = vigente;
            this.fecha = fecha;
            this.novedades = novedades;
            this.urlDescarga = urlDescarga;
            this.sha256 = sha256;
        }
    }

    /**
     * Immutable lookup view built only by interpretarCSV. Codes and normalized names are unique,
     * because a duplicate makes parsing fail.
     */
    public static final class Catalogo {
        private final Map<Integer, Version> porCodigo;
        private final Map<String, Version> porNombre;
        /**
         * Holds the highest code among published rows. It is never null, because parsing fails
         * when no row is published.
         */
        private final Version ultimaPublicada;
        /**
         * Holds the highest code that is both published and current. It is null when every
         * published row is marked not current.
         */
        private final Version ultimaVigentePublicada;

        private Catalogo(Map<Integer, Version> codigos, Map<String, Version> nombres,
                         Version ultima, Version ultimaVigente) {
            // The maps are copied before wrapping, so the builder maps in interpretarCSV cannot
            // change this view afterwards. The LinkedHashMap keeps codes in CSV row order.
            porCodigo = Collections.unmodifiableMap(new LinkedHashMap<>(codigos));
            porNombre = Collections.unmodifiableMap(new HashMap<>(nombres));
            ultimaPublicada = ultima;
            ultimaVigentePublicada = ultimaVigente;
        }

        public Version ultimaPublicada() {
            return ultimaPublicada;
        }

        public Version ultimaVigentePublicada() {
            return ultimaVigentePublicada;
        }

        public Version porCodigo(int codigo) {
            return porCodigo.get(codigo);
        }

        public Version porDenominacion(String nombre) {
            // The argument goes through clave, so lookups ignore accents, case, and a leading
            // BELDELOR or V. prefix.
            return porNombre.get(clave(nombre));
        }

        public int cantidad() {
            // Counts the rows that produced a Version; skipped blank rows are not included.
            return porCodigo.size();
        }

        /**
         * A numeric reference is accepted only if that code exists in the catalog; any other text
         * is looked up as a denomination. For example, "7513" resolves only when a row has that
         * code, while "Beldelor v. 7.5" fails parseInt and is looked up under the key "7.5". Null
         * or blank input gives null.
         */
        public Integer resolverNomenclador(String referencia) {
            if (referencia == null || referencia.isBlank()) {
                return null;
            }
            String texto = referencia.trim();
            try {
                int n = Integer.parseInt(texto);
                return porCodigo.containsKey(n) ? n : null;
            } catch (NumberFormatException ex) {
                Version v = porDenominacion(texto);
                return v == null ? null : v.nomenclador;
            }
        }
    }

    /**
     * Normalized lookup key. It drops accents, uppercases with the root locale, then strips a
     * leading "BELDELOR " and a leading "V.". For example, "Beldelor v. 7.5" becomes "7.5", and "Sí"
     * becomes "SI". Null gives "".
     */
    private static String clave(String s) {
        if (s == null) {
            return "";
        }
        String t = Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toUpperCase(Locale.ROOT);
        if (t.startsWith("BELDELOR ")) {
            // "BELDELOR " is nine characters long; substring(8) keeps its trailing space, which
            // trim then removes.
            t = t.substring(8).trim();
        }
        if (t.startsWith("V.")) {
            t = t.substring(2).trim();
        }
        return t;
    }

    /**
     * Splits CSV text into rows of raw fields. Double-quoted fields may contain commas, line
     * breaks and doubled quotes, so the line a,"b,""c""" gives the fields a and b,"c". Rows whose
     * fields are all blank are dropped, and an unclosed quote raises IOException.
     */
    private static List<List<String>> filas(String texto) throws IOException {
        // Every U+FEFF character is removed, not only a leading one, so none ever ends up inside
        // the first header name.
        String s = texto == null ? "" : texto.replace("\uFEFF", "");
        List<List<String>> out = new ArrayList<>();
        List<String> fila = new ArrayList<>();
        StringBuilder valor = new StringBuilder();
        boolean entreComillas = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                // Inside quotes, a doubled quote stands for one literal quote and the index skips
                // the second one. Any other quote toggles quoted mode and is not stored.
                if (entreComillas && i + 1 < s.length() && s.charAt(i + 1) == '"') {
                    valor.append('"');
                    i++;
                } else {
                    entreComillas = !entreComillas;
                }
            } else if (c == ',' && !entreComillas) {
                fila.add(valor.toString());
                valor.setLength(0);
            } else if ((c == '\r' || c == '\n') && !entreComillas) {
                // CRLF is consumed as a single line break, so it does not produce an extra empty
                // row.
                if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                    i++;
                }
                fila.add(valor.toString());
                valor.setLength(0);
                // A row of blank fields only, such as an empty line or ",,,", is discarded here.
                if (!fila.stream().allMatch(String::isBlank)) {
                    out.add(fila);
                }
                fila = new ArrayList<>();
            } else {
                valor.append(c);
            }
        }
        if (entreComillas) {
            throw new IOException("CSV de versiones con comillas sin cerrar.");
        }
        // Flushes the last row even when the text has no trailing newline.
        fila.add(valor.toString());
        if (!fila.stream().allMatch(String::isBlank)) {
            out.add(fila);
        }
        return out;
    }

    /**
     * Returns the trimmed field, or an empty string when the index is -1 (an absent optional
     * column) or lies past the end of a short row.
     */
    private static String campo(List<String> fila, int indice) {
        return indice >= 0 && indice < fila.size() ? fila.get(indice).trim() : "";
    }

    /**
     * Looks up a normalized header name. A missing required column raises IOException; a missing
     * optional column yields -1, which campo reads as an empty value.
     */
    private static int indice(Map<String, Integer> encabezados, String clave, boolean obligatorio) throws IOException {
        Integer n = encabezados.get(clave);
        if (n == null && obligatorio) {
            throw new IOException("La pestaña VERSIONES BELDELOR no contiene la columna " + clave + ".");
        }
        return n == null ? -1 : n;
    }

    /**
     * Accepts English, Spanish and numeric spellings after clave, so "Sí", "si" and "VERDADERO"
     * all count as true. Anything else, including an empty value, fails with the column name and
     * the 1-based row number.
     */
    private static boolean booleano(String valor, String columna, int fila) throws IOException {
        String s = clave(valor);
        if ("TRUE".equals(s) || "VERDADERO".equals(s) || "SI".equals(s) || "1".equals(s)) {
            return true;
        }
        if ("FALSE".equals(s) || "FALSO".equals(s) || "NO".equals(s) || "0".equals(s)) {
            return false;
        }
        throw new IOException("Valor inválido en " + columna + ", fila " + fila + ".");
    }

    /**
     * Throws IOException for oversized input, a missing required column, a bad code or boolean, a
     * duplicate, or a catalog with no published row. The first row is the header. Error messages
     * give 1-based row numbers that count the header.
     */
    public static Catalogo interpretarCSV(String csv) throws IOException {
        // Size is measured in UTF-8 bytes, so this is the same limit that consultar applies to
        // downloaded bytes.
        if (csv == null || csv.getBytes(StandardCharsets.UTF_8).length > LIMITE_BYTES) {
            throw new IOException("Catálogo de versiones vacío o demasiado extenso.");
        }
        List<List<String>> datos = filas(csv);
        // Needs a header plus at least one data row left after blank rows are dropped.
        if (datos.size() < 2) {
            throw new IOException("La pestaña de versiones está vacía.");
        }
        Map<String, Integer> cabecera = new HashMap<>();
        for (int i = 0; i < datos.get(0).size(); i++) {
            // Headers go through clave and spaces become underscores, so "URL descarga" matches
            // URL_DESCARGA and "Denominación" matches DENOMINACION. If two headers normalize to
            // the same key, the later column wins.
            cabecera.put(clave(datos.get(0).get(i)).replace(' ', '_'), i);
        }
        int id = indice(cabecera, "NOMENCLADOR", true);
        int nombre = indice(cabecera, "DENOMINACION", true);
        int publicada = indice(cabecera, "PUBLICADA", true);
        int vigente = indice(cabecera, "VIGENTE", false);
        int vigencia = indice(cabecera, "VIGENCIA", false);
        // Either spelling of the current-version column is accepted, but having both at once is an
        // error.
        if (vigente >= 0 && vigencia >= 0) {
            throw new IOException("El catálogo contiene a la vez VIGENTE y VIGENCIA. Utilice sólo uno de esos encabezados.");
        }
        if (vigente < 0) {
            vigente = vigencia;
        }
        int fecha = indice(cabecera, "FECHA", false);
        int novedades = indice(cabecera, "NOVEDADES", false);
        int url = indice(cabecera, "URL_DESCARGA", false);
        int sha = indice(cabecera, "SHA256", false);

        Map<Integer, Version> codigos = new LinkedHashMap<>();
        Map<String, Version> nombres = new HashMap<>();
        Version ultima = null;
        Version ultimaVigente = null;
        for (int i = 1; i < datos.size(); i++) {
            List<String> fila = datos.get(i);
            String n = campo(fila, id);
            String descripcion = campo(fila, nombre);
            // Rows with neither a code nor a name are skipped quietly; a row with only one of the
            // two fails below.
            if (n.isEmpty() && descripcion.isEmpty()) {
                continue;
            }
            int codigo;
            try {
                codigo = Integer.parseInt(n);
            } catch (NumberFormatException ex) {
                throw new IOException("Nomenclador inválido en fila " + (i + 1), ex);
            }
            // The code must be positive, so a parsed 0 or a negative number is rejected, and so is
            // a missing name.
            if (codigo <= 0 || descripcion.isEmpty()) {
                throw new IOException("Versión sin código o denominación en fila " + (i + 1));
            }
            boolean disponible = booleano(campo(fila, publicada), "PUBLICADA", i + 1);
            // A missing column or a blank cell counts as current; only an explicit false value
            // marks the row as not current.
            boolean sigueVigente = vigente < 0
                    || campo(fila, vigente).isBlank()
                    || booleano(campo(fila, vigente), "VIGENTE", i + 1);
            Version v = new Version(codigo, descripcion, disponible, sigueVigente, campo(fila, fecha),
                    campo(fila, novedades), campo(fila, url), campo(fila, sha));
            // Names collide after clave, so "Beldelor V. 7.5" and "7.5" count as duplicates. Any
            // duplicate aborts the whole parse.
            if (codigos.putIfAbsent(codigo, v) != null || nombres.putIfAbsent(clave(descripcion), v) != null) {
                throw new IOException("Versiones o nomencladores duplicados en el catálogo.");
            }
            // The newest version is chosen by highest code, not by row order. With published codes
            // 7400, 7513 and 7450, ultima ends at 7513.
            if (disponible && (ultima == null || codigo > ultima.nomenclador)) {
                ultima = v;
            }
            if (disponible && sigueVigente && (ultimaVigente == null || codigo > ultimaVigente.nomenclador)) {
                ultimaVigente = v;
            }
        }
        if (ultima == null) {
            throw new IOException("No hay versiones publicadas en BELDELOR-PÚBLICO.");
        }
        return new Catalogo(codigos, nombres, ultima, ultimaVigente);
    }

    /**
     * Returns the cached catalog while it is fresh; otherwise it downloads and parses a new one. A
     * second check inside the lock means only one thread refetches, and threads that were waiting
     * on the lock reuse its result. A failed download or parse propagates its exception and leaves
     * the cache unchanged.
     */
    public static Catalogo consultar() throws IOException {
        long ahora = System.nanoTime();
        Catalogo encontrado = cache;
        // While the cache is fresh, ahora - cacheHasta is negative. Subtracting stays correct even
        // across nanoTime overflow.
        if (encontrado != null && ahora - cacheHasta < 0) {
            return encontrado;
        }
        synchronized (ServicioCatalogoVersionesBeldelor.class) {
            ahora = System.nanoTime();
            if (cache != null && ahora - cacheHasta < 0) {
                return cache;
            }
            HttpURLConnection conn = (HttpURLConnection) URI.create(System.getProperty(PROPIEDAD_URL_CATALOGO, URL_CSV)).toURL().openConnection();
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(8_000);
            // Local caching is turned off and no-cache is requested, so every refresh asks the
            // server for current content.
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "BELDELOR-Versiones/7.5.1-R6");
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("BELDELOR-PÚBLICO respondió HTTP " + conn.getResponseCode());
                }
                byte[] bytes;
                try (InputStream in = conn.getInputStream()) {
                    // Reading one byte past the limit is enough to detect an oversized body
                    // without reading all of it.
                    bytes = in.readNBytes(LIMITE_BYTES + 1);
                }
                if (bytes.length > LIMITE_BYTES) {
                    throw new IOException("CSV de versiones excede el límite admitido.");
                }
                Catalogo nuevo = interpretarCSV(new String(bytes, StandardCharsets.UTF_8));
                cache = nuevo;
                // Because the deadline is set after parsing, the sixty seconds start once the new
                // catalog is ready. A fast-path reader that sees the new cache with the old
                // deadline just goes through the lock and checks again.
                cacheHasta = System.nanoTime() + DURACION_CACHE_NANOS;
                return nuevo;
            } finally {
                // Releases the connection on every path, including error responses and parse
                // failures.
                conn.disconnect();
            }
        }
    }

    /**
     * TODAS matches whatever the catalog or reference. ANTERIOR, POSTERIOR and ESPECIFICA compare
     * the running code with the referenced code. For example, with a reference of 7600, ANTERIOR
     * is true because 7513 < 7600. An unknown rule, a null catalog or an unresolved reference
     * gives false.
     */
    public static boolean aplicaMensaje(String aplica, String referencia, Catalogo catalogo) {
        // clave makes rule names insensitive to case and accents, so "Específica" matches
        // ESPECIFICA.
        String regla = clave(aplica);
        if (regla.equals("TODAS")) {
            return true;
        }
        if (catalogo == null) {
            return false;
        }
        Integer ref = catalogo.resolverNomenclador(referencia);
        if (ref == null) {
            return false;
        }
        // Nomenclador de la versión en ejecución
        int local = 7513;
        return switch (regla) {
            case "ANTERIOR" -> local < ref;
            case "POSTERIOR" -> local > ref;
            case "ESPECIFICA" -> local == ref;
            default -> false;
        };
    }
}
