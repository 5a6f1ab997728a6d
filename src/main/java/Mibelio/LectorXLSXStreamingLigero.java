/*
 * Reads sheets of an XLSX workbook by opening it as a ZIP archive and running SAX handlers over
 * the sheet XML and the shared-strings table, so rows arrive one at a time instead of as a whole
 * document. The row readers leerMuestra, leerFila and leerRango all go through recorrer. recorrer
 * gets the sheet's part path from the workbook inspector, loads the shared strings into memory,
 * reads the declared dimension for a progress total, and then streams rows to a ReceptorFila
 * callback. Callers end a pass early by throwing the private DetenerLectura from the callback,
 * while a ControlLectura that reports cancellation ends it without an error. inspeccionarHojas
 * reads only each sheet's header to summarize its size.
 */
package Mibelio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lector XLSX en streaming.
 *
 * <p>Usa SAX sobre el XML interno del XLSX y no construye un DOM completo de la hoja.</p>
 */
public final class LectorXLSXStreamingLigero {

    /** Tamaño máximo (sin comprimir) admitido para xl/sharedStrings.xml. */
    private static final long LIMITE_SHARED_STRINGS_BYTES_96_MIB = 96L * 1024L * 1024L;
    /**
     * Uncompressed size, in bytes (24 MiB), that a sheet's XML must reach before inspeccionarHoja
     * reports a last row of 0 instead of 1, when the dimension names at most one row and no
     * alternative count exceeds one.
     */
    private static final long LIMITE_CELDAS_VACIAS_SIN_DIMENSION = 24L * 1024L * 1024L;
    /** Cantidad máxima de columnas de una hoja XLSX (A..XFD). */
    private static final int MAXIMO_COLUMNAS_XLSX = 16384;

    private LectorXLSXStreamingLigero() {
    }

    /**
     * Builds one summary per sheet, in the iteration order of the inspector's sheet-path map, with
     * indices counted from 0 in that order. The archive is opened once and shared by every
     * inspeccionarHoja call, which stops at the sheet header, so no cell data is parsed here.
     */
    public static List<ResumenHoja> inspeccionarHojas(File archivoXlsx) throws Exception {
        InspectorLibroBeldelorXLSXStreaming.Resumen libro = InspectorLibroBeldelorXLSXStreaming.inspeccionar(archivoXlsx);
        List<ResumenHoja> salida = new ArrayList<ResumenHoja>();
        try (ZipFile zip = new ZipFile(archivoXlsx, StandardCharsets.UTF_8)) {
            int indice = 0;
            for (Map.Entry<String, String> hoja : libro.getRutasHojas().entrySet()) {
                // Para GENERAL se usa el recuento de filas físicas del inspector cuando la dimensión
                // del XML no indica más de una fila.
                long ultimaFilaAlternativa = "GENERAL".equalsIgnoreCase(hoja.getKey())
                        ? libro.getFilasFisicasGeneral() : 0L;
                ResumenHoja resumen = inspeccionarHoja(zip, indice++, hoja.getKey(), hoja.getValue(),
                        ultimaFilaAlternativa);
                salida.add(resumen);
            }
        }
        return salida;
    }

    /**
     * Collects the first cantidadPrimeras and the last cantidadUltimas rows of a sheet in one full
     * pass, plus the highest row number seen and the widest row after truncation. Counts are
     * clamped: at least one leading row, no negative tail, at least one column. If cancellation is
     * requested, the pass ends early and the sample covers only the rows read so far.
     */
    public static MuestraHoja leerMuestra(File archivoXlsx,
                                          String nombreHoja,
                                          int cantidadPrimeras,
                                          int cantidadUltimas,
                                          int maximoColumnas,
                                          ControlLectura control) throws Exception {
        final int primeras = Math.max(1, cantidadPrimeras);
        final int ultimas = Math.max(0, cantidadUltimas);
        final int maximoColumnasSeguro = Math.max(1, maximoColumnas);
        final List<FilaXLSX> listaPrimeras = new ArrayList<FilaXLSX>();
        // Sliding window: each row is appended and the oldest is dropped once the size passes
        // ultimas, so after the pass it holds the final rows. With ultimas 3 and rows 1 to 5 it
        // ends as 3, 4, 5.
        final Deque<FilaXLSX> colaUltimas = new ArrayDeque<FilaXLSX>();
        // One-element arrays let the lambda update these counters, since captured locals must be
        // effectively final.
        final int[] maxColumnas = {0};
        final int[] maxFila = {0};

        recorrer(archivoXlsx, nombreHoja, fila -> {
            // This is the highest row number, not a row count: with only rows 1, 2 and 10 present
            // in the XML it becomes 10.
            maxFila[0] = Math.max(maxFila[0], fila.getNumeroFilaExcel());
            FilaXLSX limitada = fila.limitarColumnas(maximoColumnasSeguro);
            // Width is measured after truncation, so it never exceeds maximoColumnasSeguro.
            maxColumnas[0] = Math.max(maxColumnas[0], limitada.getCantidadColumnas());
            if (listaPrimeras.size() < primeras) {
                listaPrimeras.add(limitada);
            }
            if (ultimas > 0) {
                colaUltimas.addLast(limitada);
                while (colaUltimas.size() > ultimas) {
                    colaUltimas.removeFirst();
                }
            }
        }, control, null);

        List<FilaXLSX> ultimasSinDuplicar = new ArrayList<FilaXLSX>();
        // Tail rows that repeat leading rows are dropped by row number. With 5 rows, primeras 3
        // and ultimas 3, the start holds rows 1 to 3 and the window rows 3 to 5, so only 4 and 5
        // remain as the tail. A sheet with no rows leaves both lists empty.
        int ultimaPrimera = listaPrimeras.isEmpty() ? 0 : listaPrimeras.get(listaPrimeras.size() - 1).getNumeroFilaExcel();
        for (FilaXLSX fila : colaUltimas) {
            if (fila.getNumeroFilaExcel() > ultimaPrimera) {
                ultimasSinDuplicar.add(fila);
            }
        }
        return new MuestraHoja(listaPrimeras, ultimasSinDuplicar, maxFila[0], maxColumnas[0]);
    }

    /**
     * Returns one row by its Excel number, truncated to maximoColumnas (at least one), or null
     * when no row with that number is delivered. The pass stops at the first row whose number is
     * equal or larger, so the rest of the sheet is not parsed. No ControlLectura is passed, so
     * this pass cannot be cancelled.
     */
    public static FilaXLSX leerFila(File archivoXlsx,
                                    String nombreHoja,
                                    int numeroFilaExcel,
                                    int maximoColumnas) throws Exception {
        // Sheet rows are numbered from 1; 0 or a negative number is rejected before any file is
        // opened.
        if (numeroFilaExcel < 1) {
            throw new IllegalArgumentException("El número de fila Excel debe ser mayor o igual a 1.");
        }
        final FilaXLSX[] encontrada = {null};
        try {
            recorrer(archivoXlsx, nombreHoja, fila -> {
                if (fila.getNumeroFilaExcel() == numeroFilaExcel) {
                    encontrada[0] = fila.limitarColumnas(Math.max(1, maximoColumnas));
                    // DetenerLectura is a SAXException, so it can leave the SAX callback;
                    // parsearHoja rethrows it unwrapped and parsear does not catch it, so it
                    // arrives at the catch below.
                    throw new DetenerLectura();
                }
                // If a larger number arrives first, the row is not in the XML and encontrada stays
                // null.
                if (fila.getNumeroFilaExcel() > numeroFilaExcel) {
                    throw new DetenerLectura();
                }
            }, null, null);
        } catch (DetenerLectura detenida) {
            // Se deja realizar la interrupción limpia del recorrido.
        }
        return encontrada[0];
    }

    /**
     * Recupera un rango visible, inclusive y por número de fila Excel. El recorrido se detiene apenas finaliza el rango;
     * no se carga la hoja completa ni fuera de la ventana pedida.
     */
    public static List<FilaXLSX> leerRango(File archivoXlsx,
                                           String nombreHoja,
                                           int primeraFilaExcel,
                                           int ultimaFilaExcel,
                                           int maximoColumnas,
                                           ControlLectura control) throws Exception {
        // Bounds are normalized: the first row is at least 1 and the last at least the first, so a
        // reversed range such as 10..4 becomes 10..10.
        final int primera = Math.max(1, primeraFilaExcel);
        final int ultima = Math.max(primera, ultimaFilaExcel);
        final int limiteColumnas = Math.max(1, maximoColumnas);
        final List<FilaXLSX> salida = new ArrayList<FilaXLSX>();
        try {
            recorrer(archivoXlsx, nombreHoja, fila -> {
                int numero = fila.getNumeroFilaExcel();
                // Rows before the window are skipped but still parsed, so a late range costs a
                // pass over every earlier row.
                if (numero < primera) {
                    return;
                }
                // Covers a range whose last row is absent: the first row beyond the window ends
                // the pass.
                if (numero > ultima) {
                    throw new DetenerLectura();
                }
                salida.add(fila.limitarColumnas(limiteColumnas));
                // Stops right after the last requested row is added, without waiting for another
                // row to arrive.
                if (numero >= ultima) {
                    throw new DetenerLectura();
                }
            }, control, null);
        } catch (DetenerLectura detenida) {
            // Salida esperada: se alcanzó el fin del rango requerido.
        }
        return salida;
    }


    /**
     * Streams every row of one sheet to the receptor in XML order, with values resolved to text.
     * The optional control is checked at each element start, both while loading shared strings and
     * while reading the sheet; on cancellation the method returns normally after the rows
     * delivered so far. An exception thrown by the receptor ends the pass and reaches the caller
     * as itself. escuchadorProgreso may be null.
     */
    public static void recorrer(File archivoXlsx,
                                String nombreHoja,
                                ReceptorFila receptor,
                                ControlLectura control,
                                EscuchadorProgreso escuchadorProgreso) throws Exception {
        if (archivoXlsx == null || !archivoXlsx.isFile()) {
            throw new IllegalArgumentException("El archivo XLSX no es válido.");
        }
        if (receptor == null) {
            throw new IllegalArgumentException("El receptor de filas es obligatorio.");
        }

        // The inspector maps the sheet name to its part path; an unknown name gives null and fails
        // here, before the archive is opened.
        InspectorLibroBeldelorXLSXStreaming.Resumen libro = InspectorLibroBeldelorXLSXStreaming.inspeccionar(archivoXlsx);
        String rutaHoja = libro.getRutaHoja(nombreHoja);
        if (rutaHoja == null) {
            throw new IllegalArgumentException("No existe la hoja \"" + valor(nombreHoja) + "\".");
        }

        try (ZipFile zip = new ZipFile(archivoXlsx, StandardCharsets.UTF_8)) {
            // The whole shared-strings table stays in memory for the pass, because cells of type s
            // can refer to any index at any point in the sheet.
            List<String> sharedStrings = cargarSharedStrings(zip, control);
            ZipEntry entrada = zip.getEntry(rutaHoja);
            if (entrada == null) {
                throw new IllegalStateException("No se encontró la parte XLSX de la hoja \"" + valor(nombreHoja) + "\".");
            }
            // The sheet part is opened twice: once here, reading only the dimension header for the
            // progress total, then again below for the rows. A missing dimension gives 0 and one
            // without digits gives -1; both turn off the last-row progress trigger.
            long totalEsperado = obtenerUltimaFilaDesdeDimension(zip, rutaHoja);
            // Para GENERAL el total esperado es el mayor entre la dimensión del XML y el recuento
            // de filas físicas del inspector del libro.
            if ("GENERAL".equalsIgnoreCase(valor(nombreHoja))) {
                long filasFisicasGeneral = libro.getFilasFisicasGeneral();
                if (filasFisicasGeneral > totalEsperado) {
                    totalEsperado = filasFisicasGeneral;
                }
            }
            try (InputStream in = zip.getInputStream(entrada)) {
                parsearHoja(in, sharedStrings, receptor, control, escuchadorProgreso, totalEsperado);
            }
        }
    }

    /**
     * Reads only the start of the sheet XML: the handler stops at dimension or at sheetData,
     * whichever comes first. The ref yields the last row and the column count. tamano is the
     * uncompressed entry size, or -1 when the entry is missing or the ZIP entry does not record
     * its size.
     */
    private static ResumenHoja inspeccionarHoja(ZipFile zip,
                                                int indice,
                                                String nombre,
                                                String ruta,
                                                long ultimaFilaAlternativa) throws Exception {
        ZipEntry entrada = zip.getEntry(ruta);
        long tamano = entrada == null ? -1L : entrada.getSize();
        String dimension = "";
        if (entrada != null) {
            try (InputStream in = zip.getInputStream(entrada)) {
                final String[] refFinal = {""};
                try {
                    parsear(in, new DefaultHandler() {
                        @Override
                        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                            String nombre = LectorXLSXStreamingLigero.nombre(localName, qName);
                            if ("dimension".equals(nombre)) {
                                refFinal[0] = LectorXLSXStreamingLigero.valor(atts.getValue("ref"));
                                // The throw ends parsing as soon as the ref is captured; the catch
                                // below absorbs it.
                                throw new DetenerLectura();
                            }
                            // Reaching sheetData first means the header has no dimension, so the
                            // ref stays empty and the last row is 0.
                            if ("sheetData".equals(nombre)) {
                                throw new DetenerLectura();
                            }
                        }
                    });
                } catch (DetenerLectura ignorada) {
                    // La dimensión está en el encabezado; no se procesan las celdas.
                }
                dimension = refFinal[0];
            }
        }
        int ultimaFila = ultimaFilaDesdeDimension(dimension);
        // Example: ref A1, a 30 MiB part and an alternative count of 0 give 0 rows; the same ref
        // with a 1 KiB part keeps 1.
        if (ultimaFila <= 1 && tamano >= LIMITE_CELDAS_VACIAS_SIN_DIMENSION && ultimaFilaAlternativa <= 1L) {
            ultimaFila = 0;
        }
        // Si la dimensión no indica más de una fila, se usa el recuento alternativo cuando es mayor.
        if (ultimaFila <= 1 && ultimaFilaAlternativa > ultimaFila) {
            // The long count is capped at Integer.MAX_VALUE before narrowing, so a huge count
            // cannot wrap to a negative int.
            ultimaFila = (int) Math.min(Integer.MAX_VALUE, ultimaFilaAlternativa);
        }
        int columnas = columnasDesdeDimension(dimension);
        // One value fills both the last-row and the estimated-physical-rows fields.
        return new ResumenHoja(indice, nombre, ruta, dimension, ultimaFila, ultimaFila, columnas, tamano);
    }

    /**
     * Runs the same header-only scan as inspeccionarHoja and returns only the dimension's last
     * row. The result is 0 when the entry is missing or has no ref, and -1 when the ref has no
     * digits.
     */
    private static long obtenerUltimaFilaDesdeDimension(ZipFile zip, String ruta) throws Exception {
        ZipEntry entrada = zip.getEntry(ruta);
        if (entrada == null) {
            return 0L;
        }
        try (InputStream in = zip.getInputStream(entrada)) {
            final String[] refFinal = {""};
            try {
                parsear(in, new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                        String nombre = LectorXLSXStreamingLigero.nombre(localName, qName);
                        if ("dimension".equals(nombre)) {
                            refFinal[0] = LectorXLSXStreamingLigero.valor(atts.getValue("ref"));
                            throw new DetenerLectura();
                        }
                        if ("sheetData".equals(nombre)) {
                            throw new DetenerLectura();
                        }
                    }
                });
            } catch (DetenerLectura ignorada) {
                // Salida esperada al detectar la dimensión.
            }
            return ultimaFilaDesdeDimension(refFinal[0]);
        }
    }

    /**
     * A single handler walks the sheet XML, and its fields hold the current row, cell and text.
     * The event order (row start, cell start, v or t text, cell end, row end) drives every value.
     * Each completed row becomes a FilaXLSX and reaches the receptor before the next row starts.
     */
    private static void parsearHoja(InputStream in,
                                    final List<String> sharedStrings,
                                    final ReceptorFila receptor,
                                    final ControlLectura control,
                                    final EscuchadorProgreso progreso,
                                    final long totalEsperado) throws Exception {
        try {
            parsear(in, new DefaultHandler() {
                // Taken from the r attribute; a missing or non-numeric value gives -1, which
                // FilaXLSX stores as 0.
                private int filaActual;
                // Zero-based column of the open cell; -1 means the cell had no usable reference,
                // and its value is then dropped at cell end.
                private int columnaActual = -1;
                private String tipoCelda = "";
                private boolean leyendoV;
                private boolean leyendoT;
                // SAX may split one element's text across several characters calls, so the text is
                // accumulated here and read at element end.
                private StringBuilder textoActual;
                // Gathers every t run of an inline-string cell, so rich text split into runs ends
                // up as one string.
                private StringBuilder inlineActual;
                private String valorCelda = "";
                // Replaced at each row start, so values of one row cannot carry into the next.
                private List<String> valoresFila = new ArrayList<String>();
                private long procesadas;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                    // Cancellation is checked at every element, not only per row, so a row with
                    // many cells can be interrupted midway; that partial row is never delivered.
                    comprobarCancelacion(control);
                    String nombre = LectorXLSXStreamingLigero.nombre(localName, qName);
                    if ("row".equals(nombre)) {
                        filaActual = LectorXLSXStreamingLigero.parseInt(atts.getValue("r"));
                        valoresFila = new ArrayList<String>();
                    } else if ("c".equals(nombre)) {
                        columnaActual = LectorXLSXStreamingLigero.columnaDesdeReferencia(atts.getValue("r"));
                        tipoCelda = LectorXLSXStreamingLigero.valor(atts.getValue("t"));
                        valorCelda = "";
                        inlineActual = "inlineStr".equals(tipoCelda) ? new StringBuilder() : null;
                    } else if ("v".equals(nombre)) {
                        leyendoV = true;
                        textoActual = new StringBuilder();
                    } else if ("t".equals(nombre) && "inlineStr".equals(tipoCelda)) {
                        // t elements are read only inside inline-string cells; in any other cell
                        // type their text is ignored.
                        leyendoT = true;
                        textoActual = new StringBuilder();
                    }
                }

                @Override
                public void characters(char[] ch, int inicio, int largo) {
                    if ((leyendoV || leyendoT) && textoActual != null) {
                        textoActual.append(ch, inicio, largo);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    String nombre = LectorXLSXStreamingLigero.nombre(localName, qName);
                    if ("v".equals(nombre)) {
                        // Converts the raw text by cell type: a shared-string index, a boolean, or
                        // the text unchanged.
                        valorCelda = resolverValor(tipoCelda, textoActual == null ? "" : textoActual.toString(), sharedStrings);
                        leyendoV = false;
                        textoActual = null;
                    } else if ("t".equals(nombre) && leyendoT) {
                        if (inlineActual != null && textoActual != null) {
                            inlineActual.append(textoActual);
                        }
                        leyendoT = false;
                        textoActual = null;
                    } else if ("c".equals(nombre)) {
                        // For inline strings, the joined t runs replace anything read from a v
                        // element.
                        if ("inlineStr".equals(tipoCelda)) {
                            valorCelda = inlineActual == null ? "" : inlineActual.toString();
                        }
                        if (columnaActual >= 0) {
                            // Las celdas inexistentes intermedias se rellenan con cadena vacía.
                            asegurarTamano(valoresFila, columnaActual + 1);
                            // Example: with only A1 and C1 written, the row becomes A's value, an
                            // empty string, then C's value. A later cell with the same column
                            // overwrites the earlier one.
                            valoresFila.set(columnaActual, valorCelda);
                        }
                        // Cell state is reset so that the type or text of this cell cannot leak
                        // into the next one.
                        columnaActual = -1;
                        tipoCelda = "";
                        valorCelda = "";
                        inlineActual = null;
                    } else if ("row".equals(nombre)) {
                        // The constructor copies valoresFila, so the delivered row is independent
                        // of this handler's list.
                        FilaXLSX fila = new FilaXLSX(filaActual, valoresFila);
                        try {
                            receptor.recibir(fila);
                        } catch (DetenerLectura detencion) {
                            // Rethrown unchanged so a stop requested by leerFila or leerRango
                            // reaches their catch rather than being wrapped.
                            throw detencion;
                        } catch (Exception ex) {
                            // Any other receptor exception is wrapped in a SAXException subclass
                            // so it can pass through the parser; the outer catch unwraps it.
                            throw new ExcepcionReceptor(ex);
                        }
                        procesadas++;
                        // Example: with a total of 12000, progress fires after the 1st, 5000th and
                        // 10000th delivered row, and for each row numbered 12000 or more; a row
                        // meeting two conditions triggers one call.
                        if (progreso != null && (procesadas == 1L || procesadas % 5000L == 0L
                                || (totalEsperado > 0L && filaActual >= totalEsperado))) {
                            progreso.actualizar(procesadas, totalEsperado);
                        }
                    }
                }
            });
        } catch (ExcepcionReceptor excepcionReceptor) {
            // Restores the receptor's own exception, checked or unchecked, so callers of recorrer
            // see exactly what the receptor threw.
            Throwable causa = excepcionReceptor.getCause();
            if (causa instanceof Exception) {
                throw (Exception) causa;
            }
            throw excepcionReceptor;
        }
    }

    /**
     * Loads xl/sharedStrings.xml into a list whose positions are the indices used by cells of type
     * s. The result is an empty list when the part is absent. The table is refused before any of
     * it is read when its uncompressed size is unknown or at least 96 MiB.
     */
    private static List<String> cargarSharedStrings(ZipFile zip, ControlLectura control) throws Exception {
        ZipEntry entrada = zip.getEntry("xl/sharedStrings.xml");
        if (entrada == null) {
            return Collections.emptyList();
        }
        // A size of -1 means the ZIP entry does not record it, and that case is refused too.
        if (entrada.getSize() < 0L || entrada.getSize() >= LIMITE_SHARED_STRINGS_BYTES_96_MIB) {
            throw new IOException("La tabla de textos compartidos del XLSX supera el límite seguro del lector. No se incorporaron registros.");
        }
        final List<String> salida = new ArrayList<String>();
        try (InputStream in = zip.getInputStream(entrada)) {
            parsear(in, new DefaultHandler() {
                private boolean enSi;
                private boolean enT;
                private boolean enRPh;
                private StringBuilder texto;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                    comprobarCancelacion(control);
                    String nombre = LectorXLSXStreamingLigero.nombre(localName, qName);
                    if ("sst".equals(nombre)) {
                        // uniqueCount only pre-sizes the list, and only up to 1024 entries, so a
                        // larger declared count reserves nothing ahead of the actual strings; a
                        // missing or bad count gives -1 and is ignored.
                        int capacidad = LectorXLSXStreamingLigero.parseInt(atts.getValue("uniqueCount"));
                        if (capacidad > 0 && capacidad <= 1024) {
                            ((ArrayList<String>) salida).ensureCapacity(capacidad);
                        }
                    } else if ("si".equals(nombre)) {
                        enSi = true;
                        texto = new StringBuilder();
                    } else if ("rPh".equals(nombre)) {
                        // rPh holds phonetic text; t elements inside it are skipped, so only the
                        // base text of each entry is kept.
                        enRPh = true;
                    } else if ("t".equals(nombre) && enSi && !enRPh) {
                        enT = true;
                    }
                }

                @Override
                public void characters(char[] ch, int inicio, int largo) {
                    // Text from every t run inside one si is concatenated, so a rich-text entry
                    // becomes one plain string.
                    if (enSi && enT && texto != null) {
                        texto.append(ch, inicio, largo);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String nombre = LectorXLSXStreamingLigero.nombre(localName, qName);
                    if ("t".equals(nombre)) {
                        enT = false;
                    } else if ("rPh".equals(nombre)) {
                        enRPh = false;
                    } else if ("si".equals(nombre)) {
                        // One entry is added per si, even an empty one, which keeps list positions
                        // aligned with the indices cells use.
                        salida.add(texto == null ? "" : texto.toString());
                        enSi = false;
                        enT = false;
                        texto = null;
                    }
                }
            });
        }
        return salida;
    }

    /**
     * Type s looks up the shared string, and type b gives TRUE for 1 and FALSE for anything else;
     * every other type returns the raw text unchanged. An index that is not a number or falls
     * outside the table yields an empty string: index 7 with a 5-entry table gives "".
     */
    private static String resolverValor(String tipoCelda, String valorCrudo, List<String> sharedStrings) {
        String bruto = valorCrudo == null ? "" : valorCrudo;
        if ("s".equals(tipoCelda)) {
            int indice = parseInt(bruto.trim());
            return indice >= 0 && indice < sharedStrings.size() ? sharedStrings.get(indice) : "";
        }
        if ("b".equals(tipoCelda)) {
            return "1".equals(bruto.trim()) ? "TRUE" : "FALSE";
        }
        return bruto;
    }

    /**
     * Pads with empty strings until the list reaches the required size; a list already that long
     * is untouched.
     */
    private static void asegurarTamano(List<String> valores, int tamanoRequerido) {
        while (valores.size() < tamanoRequerido) {
            valores.add("");
        }
    }

    /**
     * Throws the private CancelacionLectura, which parsear catches, so a cancelled pass ends
     * without an error reaching the caller.
     */
    private static void comprobarCancelacion(ControlLectura control) throws SAXException {
        if (control != null && control.isCancelado()) {
            throw new CancelacionLectura();
        }
    }

    /**
     * Creates a new SAX parser for each call and runs the handler over the stream. A cancellation
     * thrown by a handler ends parsing quietly; DetenerLectura, ExcepcionReceptor and parse errors
     * propagate to the caller.
     */
    private static void parsear(InputStream in, DefaultHandler handler) throws Exception {
        SAXParserFactory fabrica = SAXParserFactory.newInstance();
        // With namespace awareness on, localName carries the element name without its prefix,
        // which nombre relies on.
        fabrica.setNamespaceAware(true);
        try {
            // OOXML no debe incluir doctype; se cierran entidades externas para reducir superficie de ataque.
            fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            fabrica.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fabrica.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignorada) {
            // Algunos parsers no exponen estas propiedades; no deben bloquear la lectura.
        }
        try {
            fabrica.newSAXParser().parse(in, handler);
        } catch (CancelacionLectura cancelada) {
            // La cancelación fue solicitada mediante ControlLectura.
        }
    }

    /**
     * Keeps only the digits of the part after the last colon. For example, A1:D250 gives 250, A1
     * gives 1, an empty ref gives 0, and a ref without digits gives -1.
     */
    private static int ultimaFilaDesdeDimension(String dimension) {
        String ref = valor(dimension).trim();
        if (ref.isEmpty()) {
            return 0;
        }
        int pos = ref.lastIndexOf(':');
        String extremo = pos >= 0 ? ref.substring(pos + 1) : ref;
        String digitos = extremo.replaceAll("[^0-9]", "");
        return parseInt(digitos);
    }

    /**
     * Column count from the end of the ref: A1:D250 ends in D, index 3, so 4 columns; an empty or
     * letterless ref gives 0.
     */
    private static int columnasDesdeDimension(String dimension) {
        String ref = valor(dimension).trim().toUpperCase(Locale.ROOT);
        if (ref.isEmpty()) {
            return 0;
        }
        int pos = ref.lastIndexOf(':');
        String extremo = pos >= 0 ? ref.substring(pos + 1) : ref;
        int indice = columnaDesdeReferencia(extremo);
        return indice < 0 ? 0 : indice + 1;
    }

    /**
     * Reads the leading letters as a base-26 number with A as 1, stops at the first non-letter,
     * and returns a zero-based index. AB12 gives 1*26+2 = 28, so 27; XFD gives 16384, so 16383.
     * Anything past XFD, or no leading letter, returns -1.
     */
    private static int columnaDesdeReferencia(String referencia) {
        String ref = valor(referencia).trim().toUpperCase(Locale.ROOT);
        int indice = 0;
        int letras = 0;
        for (int i = 0; i < ref.length(); i++) {
            char c = ref.charAt(i);
            if (c < 'A' || c > 'Z') {
                break;
            }
            indice = indice * 26 + (c - 'A' + 1);
            if (indice > MAXIMO_COLUMNAS_XLSX) {
                return -1;
            }
            letras++;
        }
        return letras == 0 ? -1 : indice - 1;
    }

    private static String nombre(String localName, String qName) {
        return localName == null || localName.isEmpty() ? qName : localName;
    }

    /**
     * Any failure, including null, empty or out-of-range text, gives -1, which callers treat as
     * absent.
     */
    private static int parseInt(String texto) {
        try {
            return Integer.parseInt(texto == null ? "" : texto.trim());
        } catch (Exception ex) {
            return -1;
        }
    }

    private static String valor(String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * Polled at each XML element; returning true stops the current pass without an exception
     * reaching the caller.
     */
    public interface ControlLectura {
        boolean isCancelado();
    }

    /**
     * Gets the rows delivered so far and the expected total, which is 0 or negative when no total
     * is known.
     */
    public interface EscuchadorProgreso {
        void actualizar(long filasProcesadas, long filasEsperadas);
    }

    /**
     * Called once per row in XML order; an exception thrown here stops the pass and reaches the
     * caller of recorrer.
     */
    public interface ReceptorFila {
        void recibir(FilaXLSX fila) throws Exception;
    }

    /**
     * One row of text values indexed by zero-based column, together with its Excel row number.
     */
    public static final class FilaXLSX {
        private final int numeroFilaExcel;
        private final List<String> valores;

        private FilaXLSX(int numeroFilaExcel, List<String> valores) {
            // An invalid row number, read as -1, is stored as 0.
            this.numeroFilaExcel = Math.max(0, numeroFilaExcel);
            this.valores = valores == null ? Collections.<String>emptyList() : new ArrayList<String>(valores);
        }

        public int getNumeroFilaExcel() { return numeroFilaExcel; }
        public int getCantidadColumnas() { return valores.size(); }
        /**
         * An out-of-range index gives an empty string instead of an exception, so trailing columns
         * of a short row read as blank.
         */
        public String getValor(int indiceZeroBased) {
            return indiceZeroBased >= 0 && indiceZeroBased < valores.size()
                    ? LectorXLSXStreamingLigero.valor(valores.get(indiceZeroBased)) : "";
        }
        public List<String> getValores() { return Collections.unmodifiableList(valores); }
        /**
         * True when every value is null, empty or whitespace; a row with no values also counts as
         * empty.
         */
        public boolean estaVacia() {
            for (String valor : valores) {
                if (valor != null && !valor.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Keeps at most maximoColumnas leading values in a new row; a negative limit acts as 0 and
         * keeps none.
         */
        private FilaXLSX limitarColumnas(int maximoColumnas) {
            int hasta = Math.min(valores.size(), Math.max(0, maximoColumnas));
            return new FilaXLSX(numeroFilaExcel, new ArrayList<String>(valores.subList(0, hasta)));
        }
    }

    /**
     * Figures from the sheet header only: rows and columns come from the dimension ref, negative
     * counts are stored as 0, and tamanoXml keeps -1 when the size is unknown.
     */
    public static final class ResumenHoja {
        private final int indice;
        private final String nombre;
        private final String ruta;
        private final String dimension;
        private final int ultimaFilaExcel;
        private final int filasFisicasEstimadas;
        private final int columnasEstimadas;
        private final long tamanoXml;

        private ResumenHoja(int indice, String nombre, String ruta, String dimension, int ultimaFilaExcel,
                            int filasFisicasEstimadas, int columnasEstimadas, long tamanoXml) {
            this.indice = indice;
            this.nombre = LectorXLSXStreamingLigero.valor(nombre);
            this.ruta = LectorXLSXStreamingLigero.valor(ruta);
            this.dimension = LectorXLSXStreamingLigero.valor(dimension);
            this.ultimaFilaExcel = Math.max(0, ultimaFilaExcel);
            this.filasFisicasEstimadas = Math.max(0, filasFisicasEstimadas);
            this.columnasEstimadas = Math.max(0, columnasEstimadas);
            this.tamanoXml = tamanoXml;
        }

        public int getIndice() { return indice; }
        public String getNombre() { return nombre; }
        public String getRuta() { return ruta; }
        public String getDimension() { return dimension; }
        public int getUltimaFilaExcel() { return ultimaFilaExcel; }
        public int getFilasFisicasEstimadas() { return filasFisicasEstimadas; }
        public int getColumnasEstimadas() { return columnasEstimadas; }
        public long getTamanoXml() { return tamanoXml; }
    }

    /**
     * Result of leerMuestra: the leading rows, tail rows that do not repeat them, the highest row
     * number seen and the widest truncated row.
     */
    public static final class MuestraHoja {
        private final List<FilaXLSX> primeras;
        private final List<FilaXLSX> ultimas;
        private final int ultimaFilaExcel;
        private final int cantidadColumnasMuestra;

        private MuestraHoja(List<FilaXLSX> primeras, List<FilaXLSX> ultimas, int ultimaFilaExcel, int cantidadColumnasMuestra) {
            // The lists are copied, so later changes to the caller's lists do not alter the
            // sample.
            this.primeras = new ArrayList<FilaXLSX>(primeras);
            this.ultimas = new ArrayList<FilaXLSX>(ultimas);
            this.ultimaFilaExcel = Math.max(0, ultimaFilaExcel);
            this.cantidadColumnasMuestra = Math.max(0, cantidadColumnasMuestra);
        }

        public List<FilaXLSX> getPrimeras() { return Collections.unmodifiableList(primeras); }
        public List<FilaXLSX> getUltimas() { return Collections.unmodifiableList(ultimas); }
        public int getUltimaFilaExcel() { return ultimaFilaExcel; }
        public int getCantidadColumnasMuestra() { return cantidadColumnasMuestra; }
    }

    /**
     * Thrown from a handler to stop parsing on purpose; subclassing SAXException lets it leave SAX
     * callbacks, and the methods that throw it also catch it.
     */
    private static final class DetenerLectura extends SAXException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Marks a cancellation requested through ControlLectura; parsear absorbs it.
     */
    private static final class CancelacionLectura extends SAXException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Carries a receptor exception through the parser, copying its message and setting it as the
     * cause so parsearHoja can unwrap it.
     */
    private static final class ExcepcionReceptor extends SAXException {
        private static final long serialVersionUID = 1L;
        private ExcepcionReceptor(Throwable causa) {
            super(causa == null ? null : causa.getMessage());
            if (causa != null) {
                initCause(causa);
            }
        }
    }
}
