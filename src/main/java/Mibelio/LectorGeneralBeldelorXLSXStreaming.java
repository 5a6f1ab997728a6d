/*
 * Reads one worksheet of an XLSX package as a stream and hands each non-blank data row to a
 * receptor supplied by the caller. leer first gets the sheet path and the expected row count from
 * InspectorLibroBeldelorXLSXStreaming. It then loads xl/sharedStrings.xml into an indexed list and
 * parses the sheet with a SAX handler that rebuilds one row at a time in an array indexed by
 * column. Row 1 supplies header names, which are normalized and checked against a required set,
 * and later rows become FilaGeneral maps keyed by those names. One ControlLectura is polled at
 * every element start, and counts go into a ResultadoLectura.
 */
package Mibelio;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams the GENERAL sheet of a BELDELOR workbook with SAX, so rows are never all held in memory.
 * Each non-blank data row goes to the receptor, keyed by normalized header name.
 */
public final class LectorGeneralBeldelorXLSXStreaming {
    private LectorGeneralBeldelorXLSXStreaming() {
    }

    /**
     * Rejects a missing file, a null receptor or a workbook the inspector does not accept as
     * BELDELOR before any sheet XML is parsed. A cancellation does not throw. It returns a result
     * with cancelado set, and rows delivered before it stay delivered.
     */
    public static ResultadoLectura leer(
            File archivo,
            ReceptorFila receptor,
            ControlLectura control,
            EscuchadorProgreso progreso) throws Exception {
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo XLSX no es válido.");
        }
        if (receptor == null) {
            throw new IllegalArgumentException("El receptor de filas no puede ser nulo.");
        }

        InspectorLibroBeldelorXLSXStreaming.Resumen resumen =
                InspectorLibroBeldelorXLSXStreaming.inspeccionar(archivo);
        if (!resumen.isLibroBeldelor()) {
            throw new IllegalArgumentException("El archivo no es un Libro BELDELOR.");
        }

        // Entry names are decoded as UTF-8, and the zip and the sheet stream are closed by
        // try-with-resources even when the receptor throws.
        try (ZipFile zip = new ZipFile(archivo, StandardCharsets.UTF_8)) {
            // If cancellation is requested while shared strings load, parsear swallows it and a
            // partial list comes back; the sheet parse below then stops at its first element,
            // because it checks the same control.
            List<String> cadenasCompartidas = cargarSharedStrings(zip, control);

            ZipEntry hoja = zip.getEntry(resumen.getRutaHojaGeneral());
            if (hoja == null) {
                throw new IllegalStateException("No se encontró la hoja GENERAL.");
            }

            ResultadoLectura resultado = new ResultadoLectura();
            // The expected count comes from the inspector, not from this parse; it is clamped to
            // zero or more and is also the total passed to the progress listener.
            resultado.setFilasEsperadas(resumen.getRegistrosFisicosGeneral());

            try (InputStream in = zip.getInputStream(hoja)) {
                parsearHoja(
                        in,
                        cadenasCompartidas,
                        resumen.getRegistrosFisicosGeneral(),
                        receptor,
                        control,
                        progreso,
                        resultado);
            }

            // Cancellation is read again after parsing, because parsear swallows the cancellation
            // exception and this flag is the only sign the caller gets that the row stream ended
            // early.
            resultado.setCancelado(control != null && control.isCancelado());
            return resultado;
        }
    }

    public static ResumenCausas analizarCausas(
            File archivo,
            ControlLectura control,
            EscuchadorProgreso progreso) throws Exception {
        return new ResumenCausas();
    }

    private static List<String> cargarSharedStrings(ZipFile zip, ControlLectura control)
            throws Exception {
        ZipEntry entry = zip.getEntry("xl/sharedStrings.xml");
        if (entry == null) {
            return Collections.emptyList();
        }

        // Single-element arrays serve as mutable flags and buffer, because the anonymous handler
        // can only capture effectively final locals.
        final List<String> salida = new ArrayList<String>();
        final StringBuilder[] actual = new StringBuilder[1];
        final boolean[] enSi = new boolean[1];
        final boolean[] enT = new boolean[1];
        final boolean[] enRPh = new boolean[1];

        try (InputStream in = zip.getInputStream(entry)) {
            parsear(in, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes atts) throws SAXException {
                    comprobarCancelacion(control);
                    String nombre = nombre(localName, qName);
                    if ("sst".equals(nombre)) {
                        // uniqueCount only pre-sizes the list; a missing or non-numeric value
                        // parses to -1 and is ignored.
                        int capacidad = parseInt(atts.getValue("uniqueCount"));
                        if (capacidad > 0 && salida instanceof ArrayList) {
                            ((ArrayList<String>) salida).ensureCapacity(capacidad);
                        }
                    } else if ("si".equals(nombre)) {
                        enSi[0] = true;
                        actual[0] = new StringBuilder();
                    } else if ("rPh".equals(nombre)) {
                        // Text inside rPh is phonetic guidance; enT stays blocked until rPh
                        // closes, so that text never reaches the string.
                        enRPh[0] = true;
                    } else if ("t".equals(nombre) && enSi[0] && !enRPh[0]) {
                        // A si may hold several t elements, one per rich-text run, and each one's
                        // text is appended to the same builder, so a formatted string yields its
                        // concatenated text.
                        enT[0] = true;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    if (enSi[0] && enT[0] && actual[0] != null) {
                        actual[0].append(ch, start, length);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String nombre = nombre(localName, qName);
                    if ("t".equals(nombre)) {
                        enT[0] = false;
                    } else if ("rPh".equals(nombre)) {
                        enRPh[0] = false;
                    } else if ("si".equals(nombre)) {
                        // Exactly one entry is added per si, even an empty one, so list positions
                        // match the zero-based indices that s-type cells reference.
                        salida.add(actual[0] == null ? "" : actual[0].toString());
                        enSi[0] = false;
                        enT[0] = false;
                        actual[0] = null;
                    }
                }
            });
        }
        return salida;
    }

    private static void parsearHoja(
            InputStream in,
            final List<String> cadenasCompartidas,
            final long filasEsperadas,
            final ReceptorFila receptor,
            final ControlLectura control,
            final EscuchadorProgreso progreso,
            final ResultadoLectura resultado) throws Exception {
        parsear(in, new DefaultHandler() {
            private int filaActual;
            // Zero-based column of the open cell, or -1 outside a cell or when its reference has
            // no letters; such cells are not stored.
            private int columnaActual = -1;
            private String tipoCelda;
            private String valorActual = "";
            private boolean leyendoV;
            private boolean leyendoT;
            private StringBuilder texto;
            // Values of the current row by column index; it starts at 24 slots and is replaced,
            // not cleared, at each row start.
            private String[] valoresFila = new String[24];
            // Column index to normalized header name, filled from row 1 in ascending column order.
            private final Map<Integer, String> encabezados =
                    new LinkedHashMap<Integer, String>();
            private long filasProcesadas;

            @Override
            public void startElement(String uri, String localName, String qName,
                    Attributes atts) throws SAXException {
                comprobarCancelacion(control);
                String nombre = nombre(localName, qName);
                if ("row".equals(nombre)) {
                    // A missing or unreadable r gives -1, and such a row is neither header nor
                    // data, so its end event does nothing.
                    filaActual = parseInt(atts.getValue("r"));
                    valoresFila = new String[24];
                } else if ("c".equals(nombre)) {
                    tipoCelda = atts.getValue("t");
                    columnaActual = columnaDesdeReferencia(atts.getValue("r"));
                    // Reset so that a cell with no v or inline t is stored as an empty string
                    // rather than the previous cell's value.
                    valorActual = "";
                } else if ("v".equals(nombre)) {
                    leyendoV = true;
                    texto = new StringBuilder();
                } else if ("t".equals(nombre) && "inlineStr".equals(tipoCelda)) {
                    leyendoT = true;
                    texto = new StringBuilder();
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if ((leyendoV || leyendoT) && texto != null) {
                    texto.append(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {
                String nombre = nombre(localName, qName);
                if ("v".equals(nombre)) {
                    // For example, type s with text 3 becomes the fourth shared string; any other
                    // type keeps the trimmed raw text.
                    valorActual = resolverValor(
                            tipoCelda,
                            texto == null ? "" : texto.toString(),
                            cadenasCompartidas);
                    leyendoV = false;
                    texto = null;
                } else if ("t".equals(nombre) && leyendoT) {
                    valorActual = texto == null ? "" : texto.toString();
                    leyendoT = false;
                    texto = null;
                } else if ("c".equals(nombre)) {
                    if (columnaActual >= 0) {
                        // A column past the array grows it to column+8: column AE (index 30) in a
                        // 24-slot row gives a 38-slot array, with earlier values copied.
                        if (columnaActual >= valoresFila.length) {
                            String[] ampliado = new String[columnaActual + 8];
                            System.arraycopy(valoresFila, 0, ampliado, 0, valoresFila.length);
                            valoresFila = ampliado;
                        }
                        valoresFila[columnaActual] = limpiar(valorActual);
                    }
                    tipoCelda = null;
                    columnaActual = -1;
                    valorActual = "";
                } else if ("row".equals(nombre)) {
                    // Headers come only from row 1; until that row is seen the header map is
                    // empty, so each data row becomes an empty FilaGeneral and is skipped.
                    if (filaActual == 1) {
                        encabezados.clear();
                        for (int i = 0; i < valoresFila.length; i++) {
                            String encabezado = limpiar(valoresFila[i]);
                            if (!encabezado.isEmpty()) {
                                // Two columns that normalize to the same name both stay in the
                                // map; in construirFila the higher column is written last and
                                // wins.
                                encabezados.put(i, normalizarEncabezado(encabezado));
                            }
                        }
                        validarEncabezados(encabezados);
                    } else if (filaActual > 1) {
                        FilaGeneral fila = construirFila(encabezados, valoresFila);
                        if (!fila.estaVacia()) {
                            try {
                                // Receptor failures are wrapped in a SAXException subtype so they
                                // can leave the handler; parsear unwraps them and rethrows the
                                // original exception.
                                receptor.recibir(filaActual, fila);
                            } catch (Exception ex) {
                                throw new ExcepcionReceptor(ex);
                            }
                            // Only delivered rows are counted, so blank rows and the header move
                            // neither the count nor progress.
                            filasProcesadas++;
                            resultado.setFilasProcesadas(filasProcesadas);
                            // Progress fires on the first delivered row, on every 5000th and when
                            // the count reaches the expected total: for 12345 expected rows, at 1,
                            // 5000, 10000 and 12345.
                            if (progreso != null
                                    && (filasProcesadas == 1L
                                    || filasProcesadas % 5000L == 0L
                                    || filasProcesadas == filasEsperadas)) {
                                progreso.actualizar(filasProcesadas, filasEsperadas);
                            }
                        }
                    }
                }
            }
        });
    }

    private static FilaGeneral construirFila(
            Map<Integer, String> encabezados,
            String[] valores) {
        // Every header becomes a key, with an empty value when its cell was absent; columns
        // without a header are dropped.
        Map<String, String> porNombre = new HashMap<String, String>();
        for (Map.Entry<Integer, String> entrada : encabezados.entrySet()) {
            int indice = entrada.getKey().intValue();
            String valor = indice >= 0 && indice < valores.length
                    ? limpiar(valores[indice])
                    : "";
            porNombre.put(entrada.getValue(), valor);
        }
        return new FilaGeneral(porNombre);
    }

    private static void validarEncabezados(Map<Integer, String> encabezados) {
        // Names are compared after normalizarEncabezado, so Orden, ID_Celda or Radio Cob. satisfy
        // ord, celda and radio de cobertura.
        List<String> requeridos = Arrays.asList(
                "ord",
                "celda",
                "calle",
                "nro",
                "localidad",
                "provincia",
                "latitud",
                "longitud",
                "azimut",
                "radio de cobertura",
                "apertura",
                "origen",
                "destino",
                "inicio",
                "fin");
        HashSet<String> presentes = new HashSet<String>(encabezados.values());
        for (String requerido : requeridos) {
            // The first missing name in list order is reported; this runs in the row-1 end event,
            // before any data row is delivered.
            if (!presentes.contains(requerido)) {
                throw new IllegalArgumentException(
                        "GENERAL no contiene el encabezado requerido: " + requerido + ".");
            }
        }
    }

    /**
     * Only type s is resolved; an index that is negative, non-numeric or past the end of the list
     * yields an empty string.
     */
    private static String resolverValor(String tipo, String bruto, List<String> cadenasCompartidas) {
        String raw = bruto == null ? "" : bruto.trim();
        if ("s".equals(tipo)) {
            int indice = parseInt(raw);
            if (indice >= 0 && indice < cadenasCompartidas.size()) {
                return cadenasCompartidas.get(indice);
            }
            return "";
        }
        return raw;
    }

    private static void comprobarCancelacion(ControlLectura control) throws SAXException {
        if (control != null && control.isCancelado()) {
            throw new CancelacionLectura();
        }
    }

    /**
     * A new factory is built per call and made namespace-aware so localName is filled. DOCTYPE
     * declarations and external entities are switched off where the parser supports those
     * features; if one setting is rejected, the ones after it are skipped and parsing goes ahead.
     */
    private static void parsear(InputStream in, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
        } catch (Exception ignorado) {
        }
        try {
            // A cancellation ends the parse quietly and returns with whatever was already
            // processed; a wrapped receptor error is rethrown as its original Exception, or as the
            // wrapper if the cause is not an Exception.
            factory.newSAXParser().parse(in, handler);
        } catch (CancelacionLectura ignorada) {
        } catch (ExcepcionReceptor ex) {
            Throwable causa = ex.getCause();
            if (causa instanceof Exception) {
                throw (Exception) causa;
            }
            throw ex;
        }
    }

    private static String normalizarEncabezado(String valor) {
        String v = limpiar(valor).toLowerCase(Locale.ROOT);
        // Decomposing to NFD and deleting combining marks removes accents, so Número becomes
        // numero and then maps to nro.
        v = Normalizer.normalize(v, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Periods are deleted, not spaced, so Nro. becomes nro, while _, - and / become spaces
        // before runs of spaces collapse.
        v = v.replace("_", " ")
                .replace("-", " ")
                .replace(".", "")
                .replace("/", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if ("orden".equals(v)) {
            return "ord";
        }
        if ("id celda".equals(v)) {
            return "celda";
        }
        if ("radiocob".equals(v) || "radio cob".equals(v) || "radio cobertura".equals(v)) {
            return "radio de cobertura";
        }
        if ("numero".equals(v) || "numero calle".equals(v)) {
            return "nro";
        }
        if ("modo operacion".equals(v)) {
            return "modo operacion";
        }
        return v;
    }

    /**
     * Reads the letter prefix of a cell reference as base 26 with A=1: AB12 gives 1*26+2=28,
     * returned as 27, and A1 gives 0. Lowercase is accepted, and a reference with no leading
     * letter gives -1.
     */
    private static int columnaDesdeReferencia(String ref) {
        String valor = limpiar(ref).toUpperCase(Locale.ROOT);
        int col = 0;
        int letras = 0;
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if (c < 'A' || c > 'Z') {
                break;
            }
            col = col * 26 + (c - 'A' + 1);
            letras++;
        }
        return letras == 0 ? -1 : col - 1;
    }

    private static String nombre(String localName, String qName) {
        // Falls back to qName when the parser leaves localName empty.
        return localName == null || localName.isEmpty() ? qName : localName;
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Null or unparsable input returns -1, which callers treat as absent.
     */
    private static int parseInt(String valor) {
        try {
            return Integer.parseInt(limpiar(valor));
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Called once per non-blank data row with its sheet row number; an exception thrown here stops
     * the read and reaches the caller of leer.
     */
    public interface ReceptorFila {
        void recibir(int numeroFila, FilaGeneral fila) throws Exception;
    }

    public interface EscuchadorProgreso {
        void actualizar(long filasProcesadas, long filasEsperadas);
    }

    /**
     * Polled at each element start in both parses; returning true stops parsing at the next
     * element.
     */
    public interface ControlLectura {
        boolean isCancelado();
    }

    public static final class FilaGeneral {
        private final Map<String, String> valores;

        private FilaGeneral(Map<String, String> valores) {
            // The map is copied, so later changes to the caller's map do not reach the row.
            this.valores = valores == null
                    ? Collections.<String, String>emptyMap()
                    : new HashMap<String, String>(valores);
        }

        public String get(String campoNormalizado) {
            // The key is normalized the same way as headers, so get("Latitud") finds latitud; an
            // unknown field gives an empty string.
            String clave = normalizarEncabezado(campoNormalizado);
            String valor = valores.get(clave);
            return valor == null ? "" : valor;
        }

        /**
         * Empty means every value is null or whitespace, which includes a row built with no
         * headers at all.
         */
        public boolean estaVacia() {
            for (String valor : valores.values()) {
                if (valor != null && !valor.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    public static final class ResultadoLectura {
        private long filasEsperadas;
        private long filasProcesadas;
        private boolean cancelado;

        public long getFilasEsperadas() {
            return filasEsperadas;
        }

        /**
         * Negative inputs are clamped to zero, as in the other setter.
         */
        private void setFilasEsperadas(long filasEsperadas) {
            this.filasEsperadas = Math.max(0L, filasEsperadas);
        }

        public long getFilasProcesadas() {
            return filasProcesadas;
        }

        private void setFilasProcesadas(long filasProcesadas) {
            this.filasProcesadas = Math.max(0L, filasProcesadas);
        }

        public boolean isCancelado() {
            return cancelado;
        }

        private void setCancelado(boolean cancelado) {
            this.cancelado = cancelado;
        }
    }

    public static final class ResumenCausas {
        /**
         * Insertion-ordered and deduplicated, which fixes the order of the joined declaration.
         */
        private final LinkedHashSet<String> causas = new LinkedHashSet<String>();

        private void agregar(String causa) {
            // Blank causes are ignored and others are trimmed; once 100 distinct entries are held,
            // new ones are dropped.
            if (causa == null || causa.trim().isEmpty() || causas.size() >= 100) {
                return;
            }
            causas.add(causa.trim());
        }

        public Set<String> getCausas() {
            return Collections.unmodifiableSet(causas);
        }

        public String construirDeclaracion() {
            // Joins causes with " | " in insertion order, giving an empty string when there are
            // none.
            return String.join(" | ", causas);
        }
    }

    /**
     * Thrown from both handlers to stop SAX parsing on cancellation; parsear catches it.
     */
    private static final class CancelacionLectura extends SAXException {
        private static final long serialVersionUID = 1L;
    }

    private static final class ExcepcionReceptor extends SAXException {
        private static final long serialVersionUID = 1L;

        private ExcepcionReceptor(Throwable cause) {
            // The message carries the cause's toString and the cause is attached, so parsear can
            // recover the receptor's own exception.
            super(cause == null ? "Error del receptor." : cause.toString());
            initCause(cause);
        }
    }
}
