/*
 * Works out, without loading the whole workbook, whether an XLSX file is a BELDELOR book and
 * whether it must be read by streaming. The file is opened as a ZIP, and sheet names are mapped to
 * part paths by joining workbook.xml with its relationships file. Then only the first rows of
 * GENERAL, and of _BELDELOR_META when present, are SAX-parsed into raw cells. Shared strings are
 * resolved afterwards in one pass that stops after the highest index referenced, so the partial
 * row reads must run before resolution. The metadata, headers, row counts and size checks
 * (including debeEvitarPoi) are gathered into a Resumen that callers query.
 */
package Mibelio;

import Modelo.VersionLibroBeldelor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
 * Inspección liviana de libros BELDELOR en XLSX.
 *
 * Esta clase nunca carga el libro completo con Apache POI.
 * Solo abre el ZIP del XLSX y lee, mediante SAX,
 * las partes mínimas necesarias:
 * - xl/workbook.xml
 * - xl/_rels/workbook.xml.rels
 * - hoja _BELDELOR_META hasta la fila 64 y hoja GENERAL hasta la fila 2
 * - sharedStrings.xml, solo con los índices realmente usados
 */
public final class InspectorLibroBeldelorXLSXStreaming {

    /**
     * Row threshold: when GENERAL's data records or the declared TOTAL_EVENTOS reach 150,000 in a
     * book with metadata, inspeccionar sets requiereStreaming.
     */
    public static final long UMBRAL_FILAS_STREAMING = 150_000L;
    // Un XLSX comprimido puede ser pequeño y aun así tener un sheetN.xml
    // muy grande. Esos libros deben leerse por streaming.
    public static final long UMBRAL_XML_STREAMING = 96L * 1024L * 1024L;

    // Cantidad máxima de columnas de una hoja XLSX (última columna: XFD).
    private static final int MAX_COLUMNAS_XLSX = 16_384;

    /**
     * Holds keys of the form absolutePath|dimension|TOTAL_EVENTOS already printed, so the
     * dimension mismatch message appears once per combination for the life of the JVM even if the
     * same file is inspected many times; the synchronized wrapper lets concurrent static calls add
     * to it.
     */
    private static final Set<String> DIAGNOSTICOS_DIMENSION_INFORMADOS = Collections.synchronizedSet(new HashSet<>());

    /**
     * Static methods only; no instances.
     */
    private InspectorLibroBeldelorXLSXStreaming() {
    }

    /**
     * Cheap pre-check: true only for an existing regular file whose name ends in .xlsx (any case)
     * and whose first bytes are 'P','K', the ZIP signature. Any I/O error gives false instead of
     * an exception.
     */
    public static boolean pareceXlsx(File archivo) {
        if (archivo == null || !archivo.isFile()) {
            return false;
        }
        String nombre = archivo.getName().toLowerCase(Locale.ROOT);
        if (!nombre.endsWith(".xlsx")) {
            return false;
        }

        try (FileInputStream in = new FileInputStream(archivo)) {
            byte[] cabecera = new byte[4];
            // A single read must return all four bytes, so files shorter than four bytes are
            // rejected; only the first two bytes are compared.
            if (in.read(cabecera) != 4) {
                return false;
            }
            return cabecera[0] == 'P' && cabecera[1] == 'K';
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Every read shares one open ZIP. A book without a GENERAL sheet returns with libroBeldelor
     * false, and no sheet is read.
     */
    public static Resumen inspeccionar(File archivo) throws Exception {
        // Non-XLSX input throws here instead of returning a Resumen; the boolean wrappers below
        // turn this into false.
        if (!pareceXlsx(archivo)) {
            throw new IllegalArgumentException("El archivo no es un XLSX válido.");
        }

        // Entry names are decoded as UTF-8; this single ZipFile serves every read below and is
        // closed when the try block ends, early returns included.
        try (ZipFile zip = new ZipFile(archivo, StandardCharsets.UTF_8)) {
            // Relationship id to sheet name, in the order the sheets are declared in workbook.xml.
            Map<String, String> hojasPorRid = leerHojasWorkbook(zip);
            // Relationship id to raw Target for every workbook relationship, not only worksheets;
            // only ids that name a sheet are used.
            Map<String, String> targetsPorRid = leerRelacionesWorkbook(zip);

            // The join keeps workbook order and drops sheets whose id has no relationship; a
            // repeated sheet name keeps its first position but takes the later path.
            Map<String, String> rutasPorNombre = new LinkedHashMap<>();
            for (Map.Entry<String, String> entrada : hojasPorRid.entrySet()) {
                String target = targetsPorRid.get(entrada.getKey());
                if (target != null) {
                    // For example, Target "worksheets/sheet1.xml" becomes the ZIP entry
                    // "xl/worksheets/sheet1.xml".
                    rutasPorNombre.put(entrada.getValue(), normalizarRutaTarget(target));
                }
            }

            // Both lookups ignore case and take the first sheet in workbook order with that name.
            String rutaGeneral = buscarHoja(rutasPorNombre, "GENERAL");
            String rutaMeta = buscarHoja(rutasPorNombre, "_BELDELOR_META");

            Resumen resumen = new Resumen();
            resumen.rutaHojaGeneral = rutaGeneral;
            resumen.rutaHojaMeta = rutaMeta;
            resumen.nombresHojas = new ArrayList<>(rutasPorNombre.keySet());
            resumen.rutasHojas.putAll(rutasPorNombre);

            // Sheet names and paths are still filled in, so callers can list the sheets of a book
            // that is not BELDELOR.
            if (rutaGeneral == null) {
                resumen.libroBeldelor = false;
                return resumen;
            }

            if (rutaMeta == null) {
                // Sin hoja de metadatos: un libro de una sola hoja GENERAL cuya primera
                // fila tiene los encabezados de la tabla general se trata como BELDELOR
                // y pasa siempre al flujo streaming. Libros con varias hojas no se aceptan.
                if (rutasPorNombre.size() == 1) {
                    // The limit of 2 stops the SAX pass at the first row numbered above 2; only
                    // row 1 is used here, as the header.
                    LecturaParcial generalRaw = leerFilasParciales(zip, rutaGeneral, 2);
                    Map<Integer, String> shared = resolverSharedStrings(zip, generalRaw.indicesSharedStrings());
                    List<String> encabezados = resolverFila(generalRaw, 1, shared);
                    // Recognition here rests entirely on the header layout, because there is no
                    // metadata to check.
                    if (esCabeceraTablaGeneralBeldelor(encabezados)) {
                        resumen.libroBeldelor = true;
                        resumen.formato = "BELDELOR_TABLA_GENERAL";
                        resumen.version = "";
                        resumen.estructura = "SOLO_GENERAL";
                        resumen.incluyePestanas = false;
                        resumen.encabezadosGeneral.addAll(encabezados);
                        resumen.referenciaDimensionGeneral = generalRaw.dimension;
                        // For example, dimension "A1:Q5001" gives 5001 rows and 5000 records; a
                        // missing dimension or a bare "A1" (result 1 or less) triggers a full scan
                        // of the sheet instead.
                        long ultima = obtenerUltimaFila(generalRaw.dimension);
                        if (ultima <= 1L) {
                            ultima = contarFilasFisicas(zip, rutaGeneral);
                        }
                        resumen.filasFisicasGeneral = ultima;
                        // The header row is subtracted, and Math.max keeps an empty sheet at 0
                        // records rather than -1.
                        resumen.registrosFisicosGeneral = Math.max(0L, ultima - 1L);
                        ZipEntry hoja = zip.getEntry(rutaGeneral);
                        // getSize is -1 when the ZIP does not record the uncompressed size.
                        resumen.tamanoXmlGeneral = hoja == null ? -1L : hoja.getSize();
                        // This branch reports streaming whatever the size, unlike the metadata
                        // branch, which applies thresholds.
                        resumen.requiereStreaming = true;
                        return resumen;
                    }
                }

                // No hay metadatos y tampoco tiene la estructura de tabla general.
                resumen.libroBeldelor = false;
                // Reached for books with several sheets and for a single GENERAL sheet whose
                // header does not match.
                return resumen;
            }

            // Keys beyond row 64 of the metadata sheet are never seen; GENERAL is read only as far
            // as its header row.
            LecturaParcial metaRaw = leerFilasParciales(zip, rutaMeta, 64);
            LecturaParcial generalRaw = leerFilasParciales(zip, rutaGeneral, 2);

            // The union lets sharedStrings.xml be parsed once for both sheets.
            Set<Integer> indicesCompartidos = new HashSet<>();
            indicesCompartidos.addAll(metaRaw.indicesSharedStrings());
            indicesCompartidos.addAll(generalRaw.indicesSharedStrings());

            Map<Integer, String> shared = resolverSharedStrings(zip, indicesCompartidos);
            // Keys are uppercased and trimmed, so the lookups below use uppercase names.
            Map<String, String> meta = construirMetadatos(metaRaw, shared);
            resumen.metadatos.putAll(meta);

            resumen.formato = valor(meta, "FORMATO");
            resumen.version = valor(meta, "VERSION");
            resumen.estructura = valor(meta, "ESTRUCTURA");
            resumen.incluyePestanas = esVerdadero(valor(meta, "INCLUYE_PESTANAS"));
            // parseLong yields 0 for a missing or non-numeric value, so 0 means not declared.
            resumen.totalEventosDeclarados = parseLong(valor(meta, "TOTAL_EVENTOS"));
            resumen.totalAbonadosDeclarados = parseLong(valor(meta, "TOTAL_ABONADOS"));
            // Requires FORMATO equal to BELDELOR_XLSX in any case plus a compatible VERSION; in
            // this branch the GENERAL header is read but not checked.
            resumen.libroBeldelor = "BELDELOR_XLSX".equalsIgnoreCase(resumen.formato)
                    && VersionLibroBeldelor.esCompatible(resumen.version);

            resumen.encabezadosGeneral.addAll(resolverFila(generalRaw, 1, shared));
            resumen.referenciaDimensionGeneral = generalRaw.dimension;
            // "A1:Q1" gives 1 row and so 0 records; an empty dimension also gives 0.
            long filasSegunDimension = obtenerUltimaFila(generalRaw.dimension);
            long registrosSegunDimension = Math.max(0L, filasSegunDimension - 1L);
            resumen.registrosSegunDimensionGeneral = registrosSegunDimension;

            // La dimensión declarada en la hoja puede no coincidir con las filas reales.
            // Si hay TOTAL_EVENTOS, se usa como cantidad a importar; la lectura SAX
            // posterior valida la cantidad real.
            if (resumen.totalEventosDeclarados > 0L) {
                // For example, TOTAL_EVENTOS=12000 sets 12000 records and 12001 rows, one header
                // row being assumed.
                resumen.registrosFisicosGeneral = resumen.totalEventosDeclarados;
                resumen.filasFisicasGeneral = resumen.totalEventosDeclarados + 1L;
                // Also true when the dimension is missing, since 0 differs from any positive
                // total.
                resumen.cantidadGeneralDerivadaDeMetadatos = registrosSegunDimension != resumen.totalEventosDeclarados;

                if (resumen.cantidadGeneralDerivadaDeMetadatos) {
                    // The key ties the message to this file, this dimension and this total, so a
                    // changed file prints again.
                    String claveDiagnostico = archivo.getAbsolutePath()
                            + "|" + limpiar(generalRaw.dimension)
                            + "|" + resumen.totalEventosDeclarados;
                    // add returns false for a key already present, which suppresses the repeat.
                    if (DIAGNOSTICOS_DIMENSION_INFORMADOS.add(claveDiagnostico)) {
                        System.out.println("[LibroBELDELOR][HF19] GENERAL: dimension="
                                + limpiar(generalRaw.dimension)
                                + "; TOTAL_EVENTOS=" + resumen.totalEventosDeclarados
                                + ". Se usará TOTAL_EVENTOS y se validará la cantidad real durante la lectura SAX.");
                    }
                }
            } else if (registrosSegunDimension > 0L) {
                // Used only when no positive TOTAL_EVENTOS was declared.
                resumen.filasFisicasGeneral = filasSegunDimension;
                resumen.registrosFisicosGeneral = registrosSegunDimension;
            } else {
                // Last resort: parses the whole GENERAL sheet, which costs a full read of a
                // possibly very large part.
                long filasContadas = contarFilasFisicas(zip, rutaGeneral);
                resumen.filasFisicasGeneral = filasContadas;
                resumen.registrosFisicosGeneral = Math.max(0L, filasContadas - 1L);
            }

            ZipEntry entradaGeneral = zip.getEntry(rutaGeneral);
            // Uncompressed size of the GENERAL XML, or -1 when unknown.
            resumen.tamanoXmlGeneral = entradaGeneral == null ? -1L : entradaGeneral.getSize();

            // Any single condition suffices; because of short-circuit evaluation, debeEvitarPoi,
            // which reopens the file as a second ZipFile, runs only when the three cheaper checks
            // are all false.
            resumen.requiereStreaming = resumen.registrosFisicosGeneral >= UMBRAL_FILAS_STREAMING
                    || resumen.totalEventosDeclarados >= UMBRAL_FILAS_STREAMING
                    || resumen.tamanoXmlGeneral >= UMBRAL_XML_STREAMING
                    || debeEvitarPoi(archivo);
            // requiereStreaming is computed even when libroBeldelor is false; the boolean wrapper
            // below masks it in that case.
            return resumen;
        }
    }

    /**
     * Any failure (not XLSX, broken ZIP, malformed XML, missing sheet part) yields false instead
     * of propagating.
     */
    public static boolean esLibroBeldelor7(File archivo) {
        try {
            Resumen resumen = inspeccionar(archivo);
            return resumen.isLibroBeldelor();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Each call repeats the full inspection; callers that need several answers should call
     * inspeccionar once and keep the Resumen.
     */
    public static boolean requiereStreaming(File archivo) {
        try {
            Resumen resumen = inspeccionar(archivo);
            // Streaming is reported only for books already recognized as BELDELOR.
            return resumen.isLibroBeldelor() && resumen.isRequiereStreaming();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Detecta XLSX que no conviene abrir con Apache POI: archivos de 16MB o más en disco,
     * o cuando algún sheetN.xml o sharedStrings.xml es >= 24MB descomprimido, su tamaño
     * es desconocido, o entre todos suman 32MB o más.
     */
    public static boolean debeEvitarPoi(File archivo) {
        // Files that fail the XLSX pre-check are not flagged, so this answers only for books the
        // class can open.
        if (!pareceXlsx(archivo)) {
            return false;
        }

        // Guarda previa antes de abrir el ZIP: un archivo muy grande en disco
        // alcanza para evitar POI.
        if (archivo.length() >= 16L * 1024L * 1024L) {
            // 16 MiB is 16,777,216 bytes on disk; the ZIP is not opened at all in this case.
            return true;
        }

        // Only entry headers are read here; no XML is parsed.
        try (ZipFile zip = new ZipFile(archivo, StandardCharsets.UTF_8)) {
            long totalXml = 0L;
            Enumeration<? extends ZipEntry> entradas = zip.entries();
            while (entradas.hasMoreElements()) {
                ZipEntry entrada = entradas.nextElement();
                if (entrada == null || entrada.isDirectory()) {
                    continue;
                }
                String nombre = entrada.getName();
                if (nombre == null) {
                    continue;
                }
                // Matches every .xml part under xl/worksheets/, while .rels files there fail the
                // suffix test.
                boolean hoja = nombre.startsWith("xl/worksheets/") && nombre.endsWith(".xml");
                boolean textos = "xl/sharedStrings.xml".equals(nombre);
                if (hoja || textos) {
                    long bytes = entrada.getSize();
                    // A size of -1 (not recorded in the ZIP) counts as too large, as does any
                    // single part of 24 MiB or more.
                    if (bytes < 0L || bytes >= 24L * 1024L * 1024L) {
                        return true;
                    }
                    // For example, three 12 MiB sheets: after two the total is 24 MiB, and the
                    // third brings it to 36 MiB, which reaches 32 MiB and returns true.
                    totalXml += bytes;
                    // Si varias hojas suman 32MB o más, tampoco conviene POI.
                    if (totalXml >= 32L * 1024L * 1024L) {
                        return true;
                    }
                }
            }
            // Every sheet and shared-strings part had a known size under both limits.
            return false;
        } catch (Exception ex) {
            // Si ya sabemos que es XLSX pero no podemos auditar el contenido, ser prudentes.
            return true;
        }
    }

    /**
     * Lee solo las primeras filas de una hoja, resolviendo únicamente los sharedStrings usados.
     */
    public static List<List<String>> leerFilasIniciales(File archivo, String rutaHoja, int filasMaximas) throws Exception {
        // The path must name a worksheet part directly, such as a value from getRutaHoja; anything
        // else throws IllegalArgumentException.
        if (!pareceXlsx(archivo) || rutaHoja == null || !rutaHoja.startsWith("xl/worksheets/") || !rutaHoja.endsWith(".xml")) {
            throw new IllegalArgumentException("Hoja XLSX no válida.");
        }

        // Clamps the request to 1..11: 0 or a negative count reads one row, 50 reads eleven.
        int limite = Math.max(1, Math.min(11, filasMaximas));
        try (ZipFile zip = new ZipFile(archivo, StandardCharsets.UTF_8)) {
            LecturaParcial parcial = leerFilasParciales(zip, rutaHoja, limite);
            Map<Integer, String> compartidos = resolverSharedStrings(zip, parcial.indicesSharedStrings());
            List<List<String>> filas = new ArrayList<>();
            // Always returns exactly limite lists, where index 0 is row r=1; a row absent from the
            // sheet appears as an empty list.
            for (int numero = 1; numero <= limite; numero++) {
                filas.add(resolverFila(parcial, numero, compartidos));
            }
            return filas;
        }
    }

    /**
     * Returns relationship id to sheet name in document order; with no workbook.xml the map is
     * empty and inspeccionar finds no GENERAL.
     */
    private static Map<String, String> leerHojasWorkbook(ZipFile zip) throws Exception {
        ZipEntry entry = zip.getEntry("xl/workbook.xml");
        if (entry == null) {
            return Collections.emptyMap();
        }

        Map<String, String> resultado = new LinkedHashMap<>();
        try (InputStream in = zip.getInputStream(entry)) {
            parsear(in, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    // The parser is namespace-aware, so the local name is normally set; qName is
                    // checked as well.
                    if (!"sheet".equals(localName) && !"sheet".equals(qName)) {
                        return;
                    }
                    String nombre = attrs.getValue("name");
                    // Looks the id up by the relationships namespace first, then by the literal
                    // qualified name r:id; sheets lacking either name or id are skipped.
                    String rid = attrs.getValue("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
                    if (rid == null) {
                        rid = attrs.getValue("r:id");
                    }
                    if (nombre != null && rid != null) {
                        resultado.put(rid, nombre);
                    }
                }
            });
        }
        return resultado;
    }

    /**
     * With no relationships part the map is empty, so no sheet gets a path.
     */
    private static Map<String, String> leerRelacionesWorkbook(ZipFile zip) throws Exception {
        ZipEntry entry = zip.getEntry("xl/_rels/workbook.xml.rels");
        if (entry == null) {
            return Collections.emptyMap();
        }

        Map<String, String> resultado = new HashMap<>();
        try (InputStream in = zip.getInputStream(entry)) {
            parsear(in, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    if (!"Relationship".equals(localName) && !"Relationship".equals(qName)) {
                        return;
                    }
                    String id = attrs.getValue("Id");
                    String target = attrs.getValue("Target");
                    if (id != null && target != null) {
                        resultado.put(id, target);
                    }
                }
            });
        }
        return resultado;
    }

    /**
     * Collects raw cells of rows 1..maxFila plus the dimension ref, throwing DetenerParseo at the
     * first row numbered above maxFila so the rest of the sheet is not parsed.
     */
    private static LecturaParcial leerFilasParciales(ZipFile zip, String ruta, int maxFila) throws Exception {
        ZipEntry entry = zip.getEntry(ruta);
        // Unlike the other readers, a missing part is an error here rather than an empty result.
        if (entry == null) {
            throw new IllegalArgumentException("No existe la parte XLSX: " + ruta);
        }

        LecturaParcial lectura = new LecturaParcial();
        try (InputStream in = zip.getInputStream(entry)) {
            try {
                parsear(in, new DefaultHandler() {
                    // Parser state: filaActual is the r of the open row, celdaActual the cell
                    // being built, and the two flags decide which element's text goes into texto.
                    private int filaActual;
                    private CeldaRaw celdaActual;
                    private boolean leyendoV;
                    private boolean leyendoT;
                    private StringBuilder texto;

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
                        // Namespace-aware parsing fills localName; qName is the fallback when it
                        // is empty.
                        String tag = localName != null && !localName.isEmpty() ? localName : qName;
                        if ("dimension".equals(tag)) {
                            // The worksheet schema puts dimension before sheetData, so it is
                            // captured even when parsing stops early.
                            lectura.dimension = attrs.getValue("ref");
                            return;
                        }
                        if ("row".equals(tag)) {
                            // A row with a missing or non-numeric r gets 0, which never exceeds
                            // maxFila, so its cells are kept under key 0.
                            filaActual = parseInt(attrs.getValue("r"));
                            if (filaActual > maxFila) {
                                // A SAXException subclass thrown from the handler aborts the
                                // parse; it is caught below to keep what was read.
                                throw new DetenerParseo();
                            }
                            // Registers the row even if it has no cells, so the key exists.
                            lectura.filas.computeIfAbsent(filaActual, k -> new ArrayList<>());
                            return;
                        }
                        if ("c".equals(tag)) {
                            celdaActual = new CeldaRaw();
                            celdaActual.referencia = attrs.getValue("r");
                            celdaActual.tipo = attrs.getValue("t");
                            return;
                        }
                        // v and t are captured only inside a c, so stray text elements elsewhere
                        // are ignored.
                        if ("v".equals(tag) && celdaActual != null) {
                            leyendoV = true;
                            texto = new StringBuilder();
                            return;
                        }
                        // Inline strings keep their text in t; each t starts a new buffer, so the
                        // text captured is that of the cell's last t.
                        if ("t".equals(tag) && celdaActual != null) {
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
                    public void endElement(String uri, String localName, String qName) {
                        String tag = localName != null && !localName.isEmpty() ? localName : qName;
                        if ("v".equals(tag) && celdaActual != null) {
                            // For t="s" this is the shared-string index; for other types it is the
                            // literal value.
                            celdaActual.valor = texto == null ? "" : texto.toString();
                            leyendoV = false;
                            texto = null;
                            return;
                        }
                        if ("t".equals(tag) && celdaActual != null) {
                            celdaActual.valorInline = texto == null ? "" : texto.toString();
                            leyendoT = false;
                            texto = null;
                            return;
                        }
                        if ("c".equals(tag) && celdaActual != null) {
                            // The finished cell goes under the row currently open.
                            lectura.filas.computeIfAbsent(filaActual, k -> new ArrayList<>()).add(celdaActual);
                            celdaActual = null;
                        }
                    }
                });
            } catch (DetenerParseo ignorar) {
                // Se cortó intencionalmente al superar maxFila.
            }
        }
        return lectura;
    }

    /**
     * Returns only the requested shared strings, keyed by their zero-based position among the si
     * elements; with no indices or no sharedStrings.xml the map is empty and resolverCelda turns
     * lookups into "".
     */
    private static Map<Integer, String> resolverSharedStrings(ZipFile zip, Set<Integer> indices) throws Exception {
        if (indices == null || indices.isEmpty()) {
            return Collections.emptyMap();
        }
        ZipEntry entry = zip.getEntry("xl/sharedStrings.xml");
        if (entry == null) {
            return Collections.emptyMap();
        }

        Map<Integer, String> resultado = new HashMap<>();
        // For example, indices {3, 7}: si 0 through 7 are parsed, and the eighth index (si 8)
        // stops the pass.
        int max = Collections.max(indices);
        try (InputStream in = zip.getInputStream(entry)) {
            try {
                parsear(in, new DefaultHandler() {
                    // Starts at -1 so that the first si becomes index 0.
                    private int indice = -1;
                    private boolean enSi;
                    private boolean enT;
                    private boolean enRPh;
                    private StringBuilder textoSi;

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
                        String tag = localName != null && !localName.isEmpty() ? localName : qName;
                        if ("si".equals(tag)) {
                            indice++;
                            if (indice > max) {
                                throw new DetenerParseo();
                            }
                            // Only wanted entries get a buffer; the text of others is never
                            // collected.
                            enSi = indices.contains(indice);
                            if (enSi) {
                                textoSi = new StringBuilder();
                            }
                            return;
                        }
                        // Every t inside a wanted si is appended, so rich-text runs are joined
                        // into one string. Phonetic runs (rPh) are not part of the text.
                        if ("rPh".equals(tag)) {
                            // The flag stays set until the matching end tag, blocking capture of
                            // any t nested in a phonetic run.
                            enRPh = true;
                        }
                        // Text is captured only for a wanted si and outside a phonetic run.
                        if ("t".equals(tag) && enSi && !enRPh) {
                            enT = true;
                        }
                    }

                    @Override
                    public void characters(char[] ch, int start, int length) {
                        if (enSi && enT && textoSi != null) {
                            textoSi.append(ch, start, length);
                        }
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        String tag = localName != null && !localName.isEmpty() ? localName : qName;
                        if ("t".equals(tag)) {
                            // Clearing here also stops characters such as whitespace between runs
                            // from being appended.
                            enT = false;
                            return;
                        }
                        if ("rPh".equals(tag)) {
                            enRPh = false;
                            return;
                        }
                        if ("si".equals(tag)) {
                            if (enSi) {
                                // Shared strings are stored as written, without trimming, unlike
                                // other cell values.
                                resultado.put(indice, textoSi == null ? "" : textoSi.toString());
                            }
                            enSi = false;
                            textoSi = null;
                        }
                    }
                });
            } catch (DetenerParseo ignorar) {
                // Se cortó después del último indice usado.
            }
        }
        return resultado;
    }

    /**
     * Each row is one key/value pair: column A is the key, column B the value, other columns are
     * ignored. Keys are trimmed and uppercased, rows with an empty key are skipped, and a repeated
     * key keeps its first position but takes the later value.
     */
    private static Map<String, String> construirMetadatos(LecturaParcial lectura, Map<Integer, String> shared) {
        Map<String, String> meta = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<CeldaRaw>> entrada : lectura.filas.entrySet()) {
            String clave = "";
            String valor = "";
            for (CeldaRaw celda : entrada.getValue()) {
                int columna = columnaDesdeReferencia(celda.referencia);
                String resuelto = resolverCelda(celda, shared);
                // Column 0 is A and column 1 is B; a cell with an invalid reference gives -1 and
                // matches neither.
                if (columna == 0) {
                    clave = resuelto;
                } else if (columna == 1) {
                    valor = resuelto;
                }
            }
            clave = limpiar(clave).toUpperCase(Locale.ROOT);
            if (!clave.isEmpty()) {
                meta.put(clave, limpiar(valor));
            }
        }
        return meta;
    }

    /**
     * Builds a dense list from column A to the rightmost cell in the row, with gaps filled by "".
     * For example, cells at A1 and C1 give [a, "", c]; a missing row gives an immutable empty
     * list.
     */
    private static List<String> resolverFila(LecturaParcial lectura, int fila, Map<Integer, String> shared) {
        List<CeldaRaw> celdas = lectura.filas.get(fila);
        if (celdas == null || celdas.isEmpty()) {
            return Collections.emptyList();
        }
        int maxCol = -1;
        for (CeldaRaw celda : celdas) {
            maxCol = Math.max(maxCol, columnaDesdeReferencia(celda.referencia));
        }
        List<String> salida = new ArrayList<>();
        for (int i = 0; i <= maxCol; i++) {
            salida.add("");
        }
        for (CeldaRaw celda : celdas) {
            int col = columnaDesdeReferencia(celda.referencia);
            // Cells whose reference is invalid (-1) are skipped; if every reference is invalid,
            // maxCol stays -1 and the list is empty.
            if (col >= 0 && col < salida.size()) {
                salida.set(col, resolverCelda(celda, shared));
            }
        }
        return salida;
    }

    /**
     * t="s" looks up the shared string by index, and inlineStr uses the t text. Every other type
     * (numbers, booleans, formula strings) returns the raw v text trimmed; an unknown shared index
     * gives "".
     */
    private static String resolverCelda(CeldaRaw celda, Map<Integer, String> shared) {
        if (celda == null) {
            return "";
        }
        if ("s".equals(celda.tipo)) {
            int indice = parseInt(celda.valor);
            String valor = shared.get(indice);
            return valor == null ? "" : valor;
        }
        if ("inlineStr".equals(celda.tipo)) {
            return limpiar(celda.valorInline);
        }
        return limpiar(celda.valor);
    }

    /**
     * Normalizes each header by trimming, lowercasing, stripping accents and turning separators
     * into single spaces, then maps aliases and drops empty cells. The list must then be the 11
     * fixed names, an optional empresa plus causa expediente pair, then origen, destino, inicio,
     * fin, an optional modo operacion and nothing more, so valid lengths are 15 to 18.
     */
    private static boolean esCabeceraTablaGeneralBeldelor(List<String> fila) {
        if (fila == null) {
            return false;
        }

        List<String> noVacias = new ArrayList<>();
        for (String valor : fila) {
            String normalizado = limpiar(valor).toLowerCase(Locale.ROOT);
            // NFD splits accented letters into base letter plus combining mark, and the marks are
            // removed: "Número" becomes "numero".
            normalizado = Normalizer.normalize(normalizado, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
            // For example, "Radio_Cob." becomes "radio cob " and then "radio cob" after trimming,
            // which the alias below maps to "radio de cobertura".
            normalizado = normalizado
                    .replace('_', ' ')
                    .replace('.', ' ')
                    .replace('-', ' ')
                    .replace('/', ' ')
                    .replaceAll("\\s+", " ")
                    .trim();
            // Aliases map alternative spellings onto the canonical names compared below; "numero"
            // becomes "nro".
            if ("id celda".equals(normalizado)) {
                normalizado = "celda";
            } else if ("radiocob".equals(normalizado) || "radio cob".equals(normalizado)
                    || "radio cobertura".equals(normalizado)) {
                normalizado = "radio de cobertura";
            } else if ("numero".equals(normalizado) || "numero calle".equals(normalizado)) {
                normalizado = "nro";
            }
            if (!normalizado.isEmpty()) {
                noVacias.add(normalizado);
            }
        }

        String[] prefijo = {
                "ord", "celda", "calle", "nro", "localidad", "provincia",
                "latitud", "longitud", "azimut", "radio de cobertura", "apertura"
        };
        // 11 prefix names plus the 4 final names give the minimum of 15 non-empty headers.
        if (noVacias.size() < prefijo.length + 4) {
            return false;
        }
        for (int i = 0; i < prefijo.length; i++) {
            if (!prefijo[i].equals(noVacias.get(i))) {
                return false;
            }
        }

        int indice = prefijo.length;
        // empresa is accepted only when followed immediately by causa expediente; either one alone
        // fails.
        if (indice < noVacias.size() && "empresa".equals(noVacias.get(indice))) {
            indice++;
            if (indice >= noVacias.size() || !"causa expediente".equals(noVacias.get(indice))) {
                return false;
            }
            indice++;
        }

        String[] finales = {"origen", "destino", "inicio", "fin"};
        for (String finalEsperado : finales) {
            if (indice >= noVacias.size() || !finalEsperado.equals(noVacias.get(indice++))) {
                return false;
            }
        }

        if (indice < noVacias.size() && "modo operacion".equals(noVacias.get(indice))) {
            indice++;
        }
        // Any extra trailing header rejects the book.
        return indice == noVacias.size();
    }

    /**
     * The first sheet in workbook order whose name equals the one given, ignoring case; null if
     * none does.
     */
    private static String buscarHoja(Map<String, String> rutas, String nombre) {
        for (Map.Entry<String, String> entrada : rutas.entrySet()) {
            if (nombre.equalsIgnoreCase(entrada.getKey())) {
                return entrada.getValue();
            }
        }
        return null;
    }

    /**
     * Backslashes become slashes, leading slashes are dropped, "xl/" is prefixed when missing, and
     * every "../" is removed: "/xl/worksheets/sheet2.xml" gives "xl/worksheets/sheet2.xml".
     */
    private static String normalizarRutaTarget(String target) {
        String ruta = target == null ? "" : target.trim().replace('\\', '/');
        while (ruta.startsWith("/")) {
            ruta = ruta.substring(1);
        }
        if (!ruta.startsWith("xl/")) {
            ruta = "xl/" + ruta;
        }
        while (ruta.contains("../")) {
            ruta = ruta.replace("../", "");
        }
        return ruta;
    }

    /**
     * Parses the whole sheet and returns the larger of the number of row elements and the highest
     * r. Sparse rows r=1 and r=500 give 500, and rows without r still count; a missing part gives
     * 0.
     */
    private static long contarFilasFisicas(ZipFile zip, String ruta) throws Exception {
        ZipEntry entry = zip.getEntry(ruta);
        if (entry == null) {
            return 0L;
        }
        // One-element arrays let the anonymous handler update counters that are captured from the
        // enclosing method.
        long[] cantidad = {0L};
        long[] maxNumeroFila = {0L};
        try (InputStream in = zip.getInputStream(entry)) {
            parsear(in, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    String tag = localName != null && !localName.isEmpty() ? localName : qName;
                    if (!"row".equals(tag)) {
                        return;
                    }
                    cantidad[0]++;
                    long numero = parseLong(attrs.getValue("r"));
                    if (numero > maxNumeroFila[0]) {
                        maxNumeroFila[0] = numero;
                    }
                }
            });
        }
        return Math.max(cantidad[0], maxNumeroFila[0]);
    }

    /**
     * Keeps the digits after the last colon: "A1:Q5001" gives 5001, "B3" gives 3, and empty or
     * unparsable input gives 0.
     */
    private static long obtenerUltimaFila(String dimension) {
        String ref = limpiar(dimension);
        if (ref.isEmpty()) {
            return 0L;
        }
        int dosPuntos = ref.lastIndexOf(':');
        String fin = dosPuntos >= 0 ? ref.substring(dosPuntos + 1) : ref;
        String digitos = fin.replaceAll("[^0-9]", "");
        return parseLong(digitos);
    }

    /**
     * Zero-based column from the leading letters in base 26: "A1" gives 0, "Z9" gives 25, "AA2"
     * gives 26, "XFD1" gives 16383. No letters, or a value past XFD (16,384 columns), gives -1;
     * the early return also keeps long letter runs from overflowing.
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
            if (col > MAX_COLUMNAS_XLSX) {
                return -1;
            }
        }
        return letras == 0 ? -1 : col - 1;
    }

    /**
     * A new namespace-aware factory is built for every parse. DOCTYPE declarations are disallowed
     * and external entities disabled when the parser supports those features; unsupported features
     * are ignored and parsing continues.
     */
    private static void parsear(InputStream in, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignorar) {
            // Feature no soportada por el parser.
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignorar) {
            // Si el parser no soporta esas features, no bloqueamos la lectura del XLSX.
        }
        // A DetenerParseo thrown by the handler propagates from here to the calling reader.
        factory.newSAXParser().parse(in, handler);
    }

    /**
     * Looks up the uppercased key; a missing map, key or entry gives "", and values are trimmed.
     */
    private static String valor(Map<String, String> meta, String clave) {
        if (meta == null || clave == null) {
            return "";
        }
        String v = meta.get(clave.toUpperCase(Locale.ROOT));
        return v == null ? "" : v.trim();
    }

    /**
     * Accepts SI, SÍ, TRUE or 1 in any case; anything else, empty included, is false.
     */
    private static boolean esVerdadero(String valor) {
        String v = limpiar(valor).toUpperCase(Locale.ROOT);
        return "SI".equals(v) || "SÍ".equals(v) || "TRUE".equals(v) || "1".equals(v);
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Gives 0 for null, empty, non-numeric or out-of-range text after trimming.
     */
    private static int parseInt(String valor) {
        try {
            return Integer.parseInt(limpiar(valor));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same rule as parseInt: any unparsable text gives 0, which callers read as absent.
     */
    private static long parseLong(String valor) {
        try {
            return Long.parseLong(limpiar(valor));
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * Thrown from SAX handlers to end a parse early; being a SAXException it passes through the
     * parser and is caught by type to keep the partial result.
     */
    private static final class DetenerParseo extends SAXException {

        private static final long serialVersionUID = 1L;
    }

    /**
     * Unresolved cell as found in the XML: r reference, t type, raw v text and inline t text.
     */
    private static final class CeldaRaw {

        private String referencia;
        private String tipo;
        private String valor;
        private String valorInline;
    }

    /**
     * Result of one partial sheet read; dimension stays "" when the sheet has no dimension
     * element, and rows are keyed by r in document order.
     */
    private static final class LecturaParcial {

        private String dimension = "";
        private final Map<Integer, List<CeldaRaw>> filas = new LinkedHashMap<>();

        /**
         * Indices of every shared-string cell read; a t="s" cell whose v does not parse
         * contributes index 0.
         */
        private Set<Integer> indicesSharedStrings() {
            Set<Integer> salida = new HashSet<>();
            for (List<CeldaRaw> celdas : filas.values()) {
                for (CeldaRaw celda : celdas) {
                    if ("s".equals(celda.tipo)) {
                        salida.add(parseInt(celda.valor));
                    }
                }
            }
            return salida;
        }
    }

    /**
     * Outcome of inspeccionar; fields are set only by the enclosing class, and collections are
     * exposed as read-only views.
     */
    public static final class Resumen {

        private boolean libroBeldelor;
        private boolean requiereStreaming;
        private boolean incluyePestanas;
        private String formato = "";
        private String version = "";
        private String estructura = "";
        private String referenciaDimensionGeneral = "";
        private String rutaHojaGeneral = "";
        private String rutaHojaMeta = "";
        private long totalEventosDeclarados;
        private long totalAbonadosDeclarados;
        /**
         * Includes the header row; registrosFisicosGeneral excludes it.
         */
        private long filasFisicasGeneral;
        private long registrosFisicosGeneral;
        /**
         * Set only when the book has metadata; stays 0 for a single GENERAL sheet.
         */
        private long registrosSegunDimensionGeneral;
        /**
         * -1 when the ZIP does not record the uncompressed size.
         */
        private long tamanoXmlGeneral;
        /**
         * True when TOTAL_EVENTOS was used and differs from the count implied by the dimension.
         */
        private boolean cantidadGeneralDerivadaDeMetadatos;
        /**
         * Not final because inspeccionar replaces it with a list of the sheet names.
         */
        private List<String> nombresHojas = new ArrayList<>();
        private final Map<String, String> rutasHojas = new LinkedHashMap<>();
        private final List<String> encabezadosGeneral = new ArrayList<>();
        private final Map<String, String> metadatos = new LinkedHashMap<>();

        public boolean isLibroBeldelor() {
            return libroBeldelor;
        }

        public boolean isRequiereStreaming() {
            return requiereStreaming;
        }

        public boolean isIncluyePestanas() {
            return incluyePestanas;
        }

        public String getFormato() {
            return formato;
        }

        public String getVersion() {
            return version;
        }

        public String getEstructura() {
            return estructura;
        }

        public String getReferenciaDimensionGeneral() {
            return referenciaDimensionGeneral;
        }

        public long getTotalEventosDeclarados() {
            return totalEventosDeclarados;
        }

        public long getTotalAbonadosDeclarados() {
            return totalAbonadosDeclarados;
        }

        public long getFilasFisicasGeneral() {
            return filasFisicasGeneral;
        }

        public long getRegistrosFisicosGeneral() {
            return registrosFisicosGeneral;
        }

        public long getRegistrosSegunDimensionGeneral() {
            return registrosSegunDimensionGeneral;
        }

        public long getTamanoXmlGeneral() {
            return tamanoXmlGeneral;
        }

        public boolean isCantidadGeneralDerivadaDeMetadatos() {
            return cantidadGeneralDerivadaDeMetadatos;
        }

        public String getRutaHojaGeneral() {
            return rutaHojaGeneral;
        }

        public String getRutaHojaMeta() {
            return rutaHojaMeta;
        }

        public List<String> getNombresHojas() {
            // A read-only view over the internal list, not a copy.
            return java.util.Collections.unmodifiableList(nombresHojas);
        }

        public Map<String, String> getRutasHojas() {
            return java.util.Collections.unmodifiableMap(rutasHojas);
        }

        /**
         * Resuelve la parte interna del ZIP para una hoja declarada en workbook.xml.
         * Primero intenta la coincidencia exacta; si no existe, acepta diferencias
         * menores de mayúsculas/minúsculas y espacios repetidos.
         */
        public String getRutaHoja(String nombreDeclarado) {
            if (nombreDeclarado == null) {
                return null;
            }
            // An exact key match is tried first; otherwise names are compared after normalizing,
            // and if two sheets match the same normalized name, null is returned because the
            // choice would be ambiguous.
            String exacto = rutasHojas.get(nombreDeclarado);
            if (exacto != null) {
                return exacto;
            }

            String clave = normalizarNombreHojaComparacion(nombreDeclarado);
            if (clave.isEmpty()) {
                return null;
            }
            String encontrada = null;
            for (Map.Entry<String, String> entrada : rutasHojas.entrySet()) {
                if (!clave.equals(normalizarNombreHojaComparacion(entrada.getKey()))) {
                    continue;
                }
                // For example, "Hoja  1" and "HOJA 1" both normalize to "HOJA 1", so asking for
                // either loosely returns null.
                if (encontrada != null) {
                    return null;
                }
                encontrada = entrada.getValue();
            }
            return encontrada;
        }

        /**
         * Trims, collapses whitespace runs into single spaces and uppercases with the root locale.
         */
        private String normalizarNombreHojaComparacion(String nombre) {
            if (nombre == null) {
                return "";
            }
            return nombre.trim()
                    .replaceAll("\\s+", " ")
                    .toUpperCase(Locale.ROOT);
        }

        public List<String> getEncabezadosGeneral() {
            return java.util.Collections.unmodifiableList(encabezadosGeneral);
        }

        public Map<String, String> getMetadatos() {
            return java.util.Collections.unmodifiableMap(metadatos);
        }

        /**
         * True if tabs are not declared or the structure is SOLO_GENERAL; the single GENERAL sheet
         * path sets both.
         */
        public boolean esSoloGeneral() {
            return !incluyePestanas || "SOLO_GENERAL".equalsIgnoreCase(estructura);
        }

        /**
         * True when either count is absent (0 or less) or both agree: TOTAL_EVENTOS 12000 against
         * 11999 records by dimension gives false.
         */
        public boolean metadatoCantidadCoincide() {
            return totalEventosDeclarados <= 0L
                    || registrosSegunDimensionGeneral <= 0L
                    || totalEventosDeclarados == registrosSegunDimensionGeneral;
        }
    }
}
