/*
 * Builds Apache POI streaming XLSX workbooks from forensic package data, either from in-memory row
 * maps or by parsing a CSV file one record at a time. Each workbook opens with a "LEER PRIMERO"
 * cover sheet, followed by one section per dataset in call order. A section with more rows than
 * one Excel sheet can hold is split into numbered sheets, or partitions, that repeat the header.
 * Each partition counts its data rows and collects sampled column widths, which are applied when
 * it is closed. Cell text is cut to the Excel cell limit, the thread's interrupt flag is checked
 * for every row, and the finished workbook is written to a temporary file and then moved over the
 * destination.
 */
package Servicios;

import Modelo.DatosPaqueteForense;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Genera libros de consulta sin cargar en memoria el total histórico.
 *
 * El XLSX mantiene el contenido útil para lectura humana. Los CSV del paquete
 * siguen siendo los extractos canónicos íntegros, por eso los textos demasiado
 * largos se acotan solo para cumplir el límite técnico de celda de Excel.
 */
public class GeneradorXLSXForense {
    /**
     * Excel's per-cell character limit. ajustarCelda cuts longer text so that the text plus the
     * truncation notice comes to exactly this length.
     */
    private static final int LIMITE_CELDA_EXCEL = 32_767;
    /**
     * Column width cap in POI units of 1/256 of a character: 220 * 64 = 14080, which is 55
     * characters.
     */
    private static final int ANCHO_MAXIMO = 220 * 64;
    /**
     * Only the first 250 data rows of each partition feed the width estimate, so later rows skip
     * the length computation.
     */
    private static final int FILAS_MUESTRA_ANCHO = 250;
    private static final int MAXIMO_FILAS_EXCEL = 1_048_576;
    /**
     * Row 0 holds the header, so 1,048,575 data rows at indexes 1 to 1,048,575 fill a sheet
     * exactly.
     */
    private static final int MAXIMO_DATOS_POR_HOJA = MAXIMO_FILAS_EXCEL - 1; // conserva el encabezado
    private static final int MAXIMO_COLUMNAS_EXCEL = 16_384;
    /**
     * SXSSF keeps only this many rows in memory and flushes older rows to disk, so written rows
     * are never read back. That is why widths are gathered in Particion while rows are written.
     */
    private static final int VENTANA_SXSSF = 300;
    private static final int INTERVALO_PROGRESO = 50_000;

    /**
     * Writes the cover sheet and twelve sections. A null or empty list still produces its sheet,
     * holding "Sin registros.". Only IOException is wrapped; IllegalStateException from the column
     * check and CancellationException from an interrupt propagate unchanged.
     */
    public void generarTrazabilidad(Path destino,
                                    DatosPaqueteForense datos,
                                    List<LinkedHashMap<String, String>> cadena,
                                    List<LinkedHashMap<String, String>> validacionesResumen,
                                    List<LinkedHashMap<String, String>> validacionesDetalle,
                                    List<LinkedHashMap<String, String>> exportacionesResumen,
                                    List<LinkedHashMap<String, String>> exportacionesDetalle) {
        if (destino == null || datos == null) throw new IllegalArgumentException("Los datos para generar el XLSX de trazabilidad son obligatorios.");
        try {
            // Creates any missing parent directories before the workbook exists, so a bad path
            // fails before any work is done.
            Files.createDirectories(destino.toAbsolutePath().getParent());
            // dispose() in the inner finally deletes SXSSF's temporary row files even when a sheet
            // write throws, and it runs before the resource is closed.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(VENTANA_SXSSF)) {
                try {
                    Estilos estilos = new Estilos(wb);
                    escribirPresentacion(wb, estilos, "Trazabilidad forense", "Copia de consulta. Los CSV incluidos en el paquete conservan el detalle canónico completo.");
                    // Source rows go through fuentesParaEntrega, so the four cause-related fields
                    // never reach this sheet.
                    escribirHoja(wb, estilos, "Fuentes", fuentesParaEntrega(datos.getFuentes()));
                    escribirHoja(wb, estilos, "Operaciones", datos.getOperaciones());
                    escribirHoja(wb, estilos, "Ejecuciones BELDELOR", datos.getInstanciasEjecucion());
                    escribirHoja(wb, estilos, "Cadena", cadena);
                    escribirHoja(wb, estilos, "Modificaciones", datos.getModificaciones());
                    escribirHoja(wb, estilos, "Validaciones", validacionesResumen);
                    escribirHoja(wb, estilos, "Validaciones detalle", validacionesDetalle);
                    escribirHoja(wb, estilos, "Exportaciones", exportacionesResumen);
                    escribirHoja(wb, estilos, "Exportaciones detalle", exportacionesDetalle);
                    escribirHoja(wb, estilos, "Capturas mapa", datos.getCapturasMapa());
                    escribirHoja(wb, estilos, "Grabaciones mapa", datos.getGrabacionesMapa());
                    escribirHoja(wb, estilos, "Incidentes", datos.getIncidentes());
                    // Saving happens only after every sheet is written. An exception raised
                    // earlier leaves any existing destination file as it was.
                    guardarAtomico(wb, destino);
                } finally { wb.dispose(); }
            }
        } catch (IOException e) {
            throw new RuntimeException("No se pudo generar el XLSX de trazabilidad forense.", e);
        }
    }

    /**
     * Same flow as generarTrazabilidad, but the dataset sheet comes from an already built list
     * held in memory.
     */
    public void generarDataset(Path destino, DatosPaqueteForense datos, List<LinkedHashMap<String, String>> datasetEnriquecido) {
        if (destino == null || datos == null) throw new IllegalArgumentException("Los datos para generar el XLSX del dataset son obligatorios.");
        try {
            Files.createDirectories(destino.toAbsolutePath().getParent());
            try (SXSSFWorkbook wb = new SXSSFWorkbook(VENTANA_SXSSF)) {
                try {
                    Estilos estilos = new Estilos(wb);
                    escribirPresentacion(wb, estilos, "Dataset forense", "Copia de consulta del snapshot final. El CSV dataset_final.csv permanece como extracto canónico del paquete.");
                    escribirHoja(wb, estilos, "Dataset final", datasetEnriquecido);
                    escribirHoja(wb, estilos, "Abonados", datos.getAbonadosFinal());
                    escribirHoja(wb, estilos, "Alias", datos.getAliasesAbonadosFinal());
                    escribirHoja(wb, estilos, "Evento-Abonado", datos.getRelacionesEventoAbonadoFinal());
                    escribirHoja(wb, estilos, "Importacion-Abonado", datos.getVinculosImportacionAbonadoFinal());
                    guardarAtomico(wb, destino);
                } finally { wb.dispose(); }
            }
        } catch (IOException e) {
            throw new RuntimeException("No se pudo generar el XLSX del dataset forense.", e);
        }
    }

    /**
     * Variant with no progress callback. Progress is then only printed to standard output.
     */
    public void generarDatasetDesdeCsv(Path destino, Path archivoCsvDataset, DatosPaqueteForense datos) {
        generarDatasetDesdeCsv(destino, archivoCsvDataset, datos, null);
    }

    /**
     * Streams the dataset sheet straight from the CSV instead of a list, so the full history is
     * never held in memory. The other four sheets come from the snapshot.
     */
    public void generarDatasetDesdeCsv(Path destino, Path archivoCsvDataset, DatosPaqueteForense datos, Consumer<String> progreso) {
        if (destino == null || archivoCsvDataset == null || datos == null) {
            throw new IllegalArgumentException("Destino, CSV y snapshot son obligatorios.");
        }
        // Checked before the workbook is created, so a missing CSV costs no work.
        if (!Files.isRegularFile(archivoCsvDataset)) {
            throw new IllegalStateException("Falta el CSV canónico del dataset forense: " + archivoCsvDataset);
        }
        try {
            Files.createDirectories(destino.toAbsolutePath().getParent());
            try (SXSSFWorkbook wb = new SXSSFWorkbook(VENTANA_SXSSF)) {
                try {
                    Estilos estilos = new Estilos(wb);
                    escribirPresentacion(wb, estilos, "Dataset forense", "Copia de consulta del snapshot final. El CSV dataset_final.csv permanece como extracto canónico del paquete.");
                    // The snapshot's row count is the reference. A CSV with a different number of
                    // records aborts before guardarAtomico, so no XLSX is written.
                    long esperados = datos.getDatasetFinal().size();
                    long exportados = escribirHojaDesdeCsv(wb, estilos, "Dataset final", archivoCsvDataset, esperados, progreso);
                    if (exportados != esperados) {
                        throw new IllegalStateException("INTEGRIDAD XLSX: el CSV del snapshot contiene " + exportados
                                + " registros y el snapshot validado contiene " + esperados + ".");
                    }
                    escribirHoja(wb, estilos, "Abonados", datos.getAbonadosFinal());
                    escribirHoja(wb, estilos, "Alias", datos.getAliasesAbonadosFinal());
                    escribirHoja(wb, estilos, "Evento-Abonado", datos.getRelacionesEventoAbonadoFinal());
                    escribirHoja(wb, estilos, "Importacion-Abonado", datos.getVinculosImportacionAbonadoFinal());
                    guardarAtomico(wb, destino);
                } finally { wb.dispose(); }
            }
        } catch (IOException e) {
            throw new RuntimeException("No se pudo generar el XLSX desde los CSV forenses.", e);
        }
    }

    /**
     * Returns the number of data records, not counting the header. An empty file yields a "Sin
     * registros." sheet and returns 0.
     */
    private long escribirHojaDesdeCsv(Workbook wb, Estilos estilos, String nombre, Path origen,
                                      long esperados, Consumer<String> progreso) throws IOException {
        // A pushback capacity of 2 covers leerRegistroCsv, which unreads at most one character
        // after each lookahead.
        try (PushbackReader reader = new PushbackReader(new BufferedReader(Files.newBufferedReader(origen, StandardCharsets.UTF_8), 64 * 1024), 2)) {
            List<String> encabezados = leerRegistroCsv(reader);
            if (encabezados == null) { crearHojaVacia(wb, nombre); return 0; }
            // The header must have between 1 and 16,384 columns, Excel's column limit.
            validarColumnas(encabezados.size(), nombre);
            if (encabezados.isEmpty()) throw new IllegalStateException("CSV sin encabezados: " + origen);
            int numero = 1;
            Particion particion = nuevaParticion(wb, estilos, nombre, encabezados, numero);
            long total = 0;
            List<String> valores;
            while ((valores = leerRegistroCsv(reader)) != null) {
                comprobarInterrupcion();
                // Each record must have exactly as many fields as the header. The error reports a
                // 1-based record number: total is the count of records already written.
                if (valores.size() != encabezados.size())
                    throw new IllegalStateException("CSV corrupto (columnas desiguales) " + origen + " en el registro " + (total + 1));
                // Roll-over is checked before writing, so a new sheet appears only when another
                // record really exists. For example, exactly 1,048,575 records stay on one sheet,
                // and the next record opens "Dataset final 2".
                if (particion.filasDatos == MAXIMO_DATOS_POR_HOJA) {
                    cerrarParticion(particion, encabezados.size());
                    numero++;
                    particion = nuevaParticion(wb, estilos, nombre, encabezados, numero);
                }
                escribirFila(particion, estilos, valores);
                total++;
                // With 120,000 records, messages appear at 50,000 and 100,000, followed by the
                // completion message.
                if (total % INTERVALO_PROGRESO == 0) {
                    String mensaje = "XLSX " + nombre + ": " + total + " / " + esperados + " registros; hojas=" + numero;
                    System.out.println("[XLSXForense][15DG] " + mensaje);
                    if (progreso != null) progreso.accept(mensaje);
                }
            }
            // The last partition is closed here because the loop only closes a partition when it
            // rolls over.
            cerrarParticion(particion, encabezados.size());
            System.out.println("[XLSXForense][15DG] " + nombre + " COMPLETO: registros=" + total + " | hojas=" + numero);
            if (progreso != null) progreso.accept("XLSX " + nombre + ": " + total + " / " + esperados + " registros completos; hojas=" + numero);
            return total;
        }
    }

    /**
     * Reads one CSV record, or returns null at end of input when nothing is left. Quoted fields
     * may contain commas and line breaks, with "" standing for one quote. CR, LF or CRLF ends a
     * record. Example: the input a,"b""c" followed by LF gives [a, b"c]. The comma stores "a", the
     * quote opens quoted mode, the doubled quote appends one quote, the last quote closes the
     * field and pushes LF back, and LF stores b"c and returns. A blank line gives one empty field.
     */
    private List<String> leerRegistroCsv(PushbackReader reader) throws IOException {
        List<String> campos = new ArrayList<>();
        StringBuilder campo = new StringBuilder();
        boolean comillas = false, terminado = false, algoLeido = false;
        int ch;
        while ((ch = reader.read()) != -1) {
            algoLeido = true;
            if (comillas) {
                if (ch == '"') {
                    // The lookahead tells an escaped quote from a closing one. A character that is
                    // not a quote is pushed back so the outer loop treats it as a delimiter or
                    // rejects it.
                    int siguiente = reader.read();
                    if (siguiente == '"') campo.append('"'); else {
                        comillas = false; terminado = true;
                        if (siguiente != -1) reader.unread(siguiente);
                    }
                } else campo.append((char) ch);
                continue;
            }
            if (ch == ',' || ch == '\n' || ch == '\r') {
                campos.add(campo.toString());
                campo.setLength(0);
                terminado = false;
                // CRLF is consumed as a single terminator. After a lone CR, the next character is
                // pushed back to start the next record.
                if (ch == '\r') {
                    int siguiente = reader.read();
                    if (siguiente != '\n' && siguiente != -1) reader.unread(siguiente);
                }
                if (ch != ',') return campos;
            } else if (ch == '"' && !terminado && campo.length() == 0) {
                comillas = true;
            } else if (terminado || ch == '"') {
                throw new IOException("Estructura CSV no válida en un campo de exportación.");
            } else campo.append((char) ch);
        }
        if (comillas) throw new IOException("CSV truncado: campo sin cerrar.");
        // Null is returned only when the stream was already at its end. A last record with no
        // trailing newline is still returned by the lines below.
        if (!algoLeido && campos.isEmpty() && campo.length() == 0) return null;
        campos.add(campo.toString());
        return campos;
    }

    /**
     * The temporary file sits in the destination directory, so the move is a rename within one
     * file system. Where an atomic move is not supported, it falls back to a plain replacing move.
     */
    private void guardarAtomico(Workbook wb, Path destino) throws IOException {
        Files.createDirectories(destino.toAbsolutePath().getParent());
        Path temporal = Files.createTempFile(destino.toAbsolutePath().getParent(), ".beldelor_xlsx_", ".parcial");
        try {
            // Checking before and after the write means a cancellation at any point stops the
            // destination from being replaced.
            comprobarInterrupcion();
            try (OutputStream out = Files.newOutputStream(temporal)) { wb.write(out); }
            comprobarInterrupcion();
            try {
                Files.move(temporal, destino, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temporal, destino, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { Files.deleteIfExists(temporal); }
    }

    /**
     * isInterrupted does not clear the flag, so callers higher up still see the interrupt. The
     * unchecked CancellationException also bypasses the IOException handlers.
     */
    private void comprobarInterrupcion() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Emisión XLSX interrumpida: archivo parcial descartado.");
    }

    // Copia las fuentes sin los campos de causa, que no se incluyen en el XLSX.
    private List<LinkedHashMap<String, String>> fuentesParaEntrega(List<LinkedHashMap<String, String>> fuentes) {
        List<LinkedHashMap<String, String>> out = new ArrayList<>();
        if (fuentes == null) return out;
        for (LinkedHashMap<String, String> fila : fuentes) {
            // Each row is copied, so the caller's maps keep their cause fields. A null row becomes
            // an empty map and still counts as one row.
            LinkedHashMap<String, String> copia = fila == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fila);
            copia.remove("causa_sesion");
            copia.remove("causa_declarada_fuente");
            copia.remove("validacion_causa");
            copia.remove("motivo_excepcion_causa");
            out.add(copia);
        }
        return out;
    }

    /**
     * The title is merged across columns A to F, the note across rows 3 to 5, and each of the four
     * usage notes across A to F from row 8 onward.
     */
    private void escribirPresentacion(Workbook wb, Estilos estilos, String titulo, String aclaracion) {
        Sheet hoja = wb.createSheet("LEER PRIMERO");
        Row r0 = hoja.createRow(0); Cell c0 = r0.createCell(0); c0.setCellValue("BELDELOR - " + titulo); c0.setCellStyle(estilos.titulo);
        hoja.addMergedRegion(new CellRangeAddress(0, 0, 0, 5));
        Row r2 = hoja.createRow(2); Cell c2 = r2.createCell(0); c2.setCellValue(aclaracion); c2.setCellStyle(estilos.textoEnvuelto);
        hoja.addMergedRegion(new CellRangeAddress(2, 4, 0, 5));
        Row r6 = hoja.createRow(6); r6.createCell(0).setCellValue("Criterio de uso"); r6.getCell(0).setCellStyle(estilos.encabezado);
        String[] notas = {"1. Este libro facilita la lectura humana y el filtrado de información.",
                "2. Los archivos CSV del paquete constituyen los extractos estructurados completos y deben conservarse junto con este XLSX.",
                "3. Cuando un texto supera el límite técnico de una celda de Excel, la copia XLSX se trunca y remite al CSV correspondiente.",
                "4. Los hashes SHA-256 se conservan como texto completo cuando están disponibles."};
        int fila = 7;
        for (String nota : notas) {
            Row r = hoja.createRow(fila++); Cell c = r.createCell(0); c.setCellValue(nota); c.setCellStyle(estilos.textoEnvuelto);
            hoja.addMergedRegion(new CellRangeAddress(r.getRowNum(), r.getRowNum(), 0, 5));
        }
        // Widths are in 1/256-character units: 24 characters for column A and 18 for columns B to
        // F.
        hoja.setColumnWidth(0, 24 * 256);
        for (int i = 1; i <= 5; i++) hoja.setColumnWidth(i, 18 * 256);
    }

    /**
     * The columns are the union of all row keys in first-seen order, and a row missing a key gets
     * an empty cell. A list holding only null or empty maps has no columns, so it gets the "Sin
     * registros." sheet even though it has rows.
     */
    private void escribirHoja(Workbook wb, Estilos estilos, String nombre, List<LinkedHashMap<String, String>> filas) {
        Set<String> columnas = obtenerColumnas(filas);
        if (columnas.isEmpty()) { crearHojaVacia(wb, nombre); return; }
        List<String> encabezados = new ArrayList<>(columnas);
        validarColumnas(encabezados.size(), nombre);

        int numero = 1;
        long total = 0;
        Particion particion = nuevaParticion(wb, estilos, nombre, encabezados, numero);

        if (filas != null) {
            for (LinkedHashMap<String, String> fila : filas) {
                comprobarInterrupcion();
                // Same roll-over rule as escribirHojaDesdeCsv: a new sheet is opened only when a
                // further row needs writing.
                if (particion.filasDatos == MAXIMO_DATOS_POR_HOJA) {
                    cerrarParticion(particion, encabezados.size());
                    numero++;
                    particion = nuevaParticion(wb, estilos, nombre, encabezados, numero);
                }
                List<String> valores = new ArrayList<>(encabezados.size());
                for (String col : encabezados) valores.add(fila == null ? "" : safe(fila.get(col)));
                escribirFila(particion, estilos, valores);
                total++;
                if (total % INTERVALO_PROGRESO == 0)
                    System.out.println("[XLSXForense][15DG] " + nombre + ": registros=" + total + " | hojas=" + numero);
            }
        }
        cerrarParticion(particion, encabezados.size());
        System.out.println("[XLSXForense][15DG] " + nombre + " COMPLETO: registros=" + total + " | hojas=" + numero);
    }

    /**
     * One physical sheet of a logical section. anchos holds widths in characters, starting at 10.
     * filasDatos is both the data row count and the index of the last row written, because the
     * header is row 0.
     */
    private static final class Particion {
        private final Sheet hoja;
        private final int[] anchos;
        private int filasDatos;

        private Particion(Sheet hoja, int cantidadColumnas) {
            this.hoja = hoja;
            this.anchos = new int[cantidadColumnas];
            Arrays.fill(anchos, 10);
            this.filasDatos = 0;
        }
    }

    private Particion nuevaParticion(Workbook wb, Estilos estilos, String nombre, List<String> encabezados, int numero) {
        // The first partition keeps the section name; later ones become "Nombre 2", "Nombre 3",
        // and so on, before nombreSeguro cleans the name.
        String nombreHoja = numero == 1 ? nombre : nombre + " " + numero;
        Sheet hoja = wb.createSheet(nombreSeguro(wb, nombreHoja));
        Particion parte = new Particion(hoja, encabezados.size());
        Row header = hoja.createRow(0);
        for (int c = 0; c < encabezados.size(); c++) {
            Cell celda = header.createCell(c);
            celda.setCellValue(ajustarCelda(encabezados.get(c)));
            celda.setCellStyle(estilos.encabezado);
            actualizarAncho(parte, c, encabezados.get(c));
        }
        // Freezes row 0 so the header stays visible while scrolling.
        hoja.createFreezePane(0, 1);
        return parte;
    }

    private void escribirFila(Particion parte, Estilos estilos, List<String> valores) {
        // The pre-increment puts the first data row at index 1, directly under the header.
        Row fila = parte.hoja.createRow(++parte.filasDatos);
        for (int c = 0; c < valores.size(); c++) {
            String valor = safe(valores.get(c));
            Cell celda = fila.createCell(c);
            celda.setCellValue(ajustarCelda(valor));
            celda.setCellStyle(estilos.texto);
            if (parte.filasDatos <= FILAS_MUESTRA_ANCHO) actualizarAncho(parte, c, valor);
        }
    }

    private void actualizarAncho(Particion parte, int columna, String valor) {
        // The width is the value length capped at 55, plus 2, and never shrinks. An 80-character
        // value gives 57, while a 3-character value leaves the default 10 in place.
        parte.anchos[columna] = Math.max(parte.anchos[columna], Math.min(55, safe(valor).length()) + 2);
    }

    private void cerrarParticion(Particion parte, int cantidadColumnas) {
        System.out.println("[XLSXForense][15DG] Hoja " + parte.hoja.getSheetName() + ": filas_datos=" + parte.filasDatos);
        // The filter runs from the header to the last data row. A partition with no data rows gets
        // no filter.
        if (parte.filasDatos >= 1) parte.hoja.setAutoFilter(new CellRangeAddress(0, parte.filasDatos, 0, cantidadColumnas - 1));
        for (int c = 0; c < cantidadColumnas; c++)
            parte.hoja.setColumnWidth(c, Math.min(ANCHO_MAXIMO, parte.anchos[c] * 256));
    }

    private void crearHojaVacia(Workbook wb, String nombre) {
        Sheet hoja = wb.createSheet(nombreSeguro(wb, nombre));
        hoja.createRow(0).createCell(0).setCellValue("Sin registros.");
    }

    private void validarColumnas(int cantidad, String nombre) {
        if (cantidad < 1 || cantidad > MAXIMO_COLUMNAS_EXCEL)
            throw new IllegalStateException("La sección " + nombre + " tiene " + cantidad
                    + " columnas y supera el límite Excel de " + MAXIMO_COLUMNAS_EXCEL + ".");
    }

    private Set<String> obtenerColumnas(List<LinkedHashMap<String, String>> filas) {
        Set<String> columnas = new LinkedHashSet<>();
        if (filas != null) for (LinkedHashMap<String, String> fila : filas) if (fila != null) columnas.addAll(fila.keySet());
        return columnas;
    }

    /**
     * A 40,000-character value keeps its first (32,767 minus notice length) characters and gets
     * the notice appended, for exactly 32,767 characters in all. Shorter values are returned
     * unchanged.
     */
    private String ajustarCelda(String valor) {
        String v = safe(valor);
        if (v.length() <= LIMITE_CELDA_EXCEL) return v;
        String aviso = "\n[TRUNCADO EN XLSX - VER CSV CANONICO PARA EL TEXTO COMPLETO]";
        int max = Math.max(0, LIMITE_CELDA_EXCEL - aviso.length());
        return v.substring(0, max) + aviso;
    }

    /**
     * Replaces the characters Excel forbids in sheet names and cuts the name to 31 characters. On
     * a name clash it appends " 2", " 3" and so on, trimming the base so the total stays within
     * 31. For example, a 31-character name that already exists becomes its first 29 characters
     * plus " 2".
     */
    private String nombreSeguro(Workbook wb, String nombre) {
        String base = safe(nombre).replace('/', '-').replace('\\', '-').replace(':', '-')
                .replace('*', '-').replace('?', '-').replace('[', '(').replace(']', ')');
        if (base.isEmpty()) base = "Hoja";
        if (base.length() > 31) base = base.substring(0, 31);
        String candidato = base;
        int n = 2;
        while (wb.getSheet(candidato) != null) {
            String sufijo = " " + n++;
            int max = Math.max(1, 31 - sufijo.length());
            candidato = base.substring(0, Math.min(base.length(), max)) + sufijo;
        }
        return candidato;
    }

    /**
     * Maps null to an empty string, so every length check and cell value works on non-null text.
     */
    private String safe(String valor) { return valor == null ? "" : valor; }

    /**
     * One set of styles is created per workbook and shared by every cell, rather than a new style
     * per cell, which keeps the workbook's style count fixed.
     */
    private static final class Estilos {
        private final CellStyle titulo;
        private final CellStyle encabezado;
        private final CellStyle texto;
        private final CellStyle textoEnvuelto;

        private Estilos(Workbook wb) {
            Font fuenteTitulo = wb.createFont(); fuenteTitulo.setBold(true); fuenteTitulo.setFontHeightInPoints((short) 16);
            Font fuenteHeader = wb.createFont(); fuenteHeader.setBold(true); fuenteHeader.setColor(IndexedColors.WHITE.getIndex());
            titulo = wb.createCellStyle(); titulo.setFont(fuenteTitulo);
            encabezado = wb.createCellStyle(); encabezado.setFont(fuenteHeader);
            encabezado.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex()); encabezado.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            encabezado.setAlignment(HorizontalAlignment.CENTER); encabezado.setWrapText(true);
            texto = wb.createCellStyle(); texto.setVerticalAlignment(VerticalAlignment.TOP);
            // Copies the top vertical alignment from texto, then adds wrapping for the cover
            // sheet's long notes.
            textoEnvuelto = wb.createCellStyle(); textoEnvuelto.cloneStyleFrom(texto); textoEnvuelto.setWrapText(true);
        }
    }
}
