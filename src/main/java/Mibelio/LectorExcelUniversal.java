/*
 * Reads XLS and XLSX workbooks for an importer without ever evaluating formulas. It identifies the
 * real format from the file's leading bytes, lists sheets, builds head and tail previews, reads
 * row ranges and checks an import configuration against a workbook. Each public entry point first
 * validates the file and detects its format. It then either hands XLSX files that
 * usarLecturaStreamingLigera flags to the streaming reader, or loads the whole workbook with
 * WorkbookFactory. Cell text comes from DataFormatter for plain cells and from Excel's cached
 * result for formula cells. Open failures, and out-of-memory errors during full loads, are turned
 * into IOExceptions with user-facing messages.
 */
package Mibelio;

import Modelo.ConfiguracionImportacionUniversal;
import Modelo.FilaVistaPreviaExcel;
import Modelo.InformacionArchivoExcelUniversal;
import Modelo.InformacionHojaExcelUniversal;
import Modelo.ResultadoCompatibilidadExcelUniversal;
import Modelo.VistaPreviaExcel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Lector universal de insumos Excel.
 *
 * <p>Proporciona las operaciones de inspección, verificación de compatibilidad y vista previa para archivos XLS/XLSX, usando
 * estas reglas:</p>
 *
 * <ul>
 *     <li>Nunca se utiliza WorkbookEvaluator, FormulaEvaluator ni evaluateFormulaCell().</li>
 *     <li>Las fórmulas se leen por su valor guardado por Excel.</li>
 *     <li>No se escribe nada en Excel y no se modifica el disco.</li>
 *     <li>La vista previa usa DataFormatter para mostrar los valores con su formato visible.</li>
 * </ul>
 */
public class LectorExcelUniversal {

    /**
     * Default number of leading rows for previews and for column detection; any request below 1 is
     * raised to 1.
     */
    public static final int PRIMERAS_FILAS_POR_DEFECTO = 25;
    /**
     * Default number of trailing rows; 0 disables the tail section and negative requests are
     * clamped to 0.
     */
    public static final int ULTIMAS_FILAS_POR_DEFECTO = 10;
    /**
     * Hard cap on columns in previews and range reads, used both in the POI path and as the limit
     * passed to the streaming reader, so very wide sheets cannot inflate the output lists.
     */
    public static final int MAX_COLUMNAS_VISTA_PREVIA = 200;

    /**
     * File size from which an XLSX goes straight to streaming without further checks: 24 × 1024 ×
     * 1024 = 25,165,824 bytes.
     */
    private static final long UMBRAL_ARCHIVO_XLSX_STREAMING_BYTES = 24L * 1024L * 1024L;
    /**
     * Uncompressed size of a single worksheet XML entry that forces streaming even when the file
     * is smaller: 64 × 1024 × 1024 = 67,108,864 bytes. ZIP entries are compressed, so a small file
     * can hold a much larger worksheet.
     */
    private static final long UMBRAL_WORKSHEET_XML_STREAMING_BYTES = 64L * 1024L * 1024L;

    /**
     * Compared byte for byte with the first eight bytes of the file in detectarFormatoReal; a
     * match classifies the file as XLS.
     */
    private static final byte[] FIRMA_OLE2 = new byte[]{
            (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0,
            (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1
    };

    /**
     * Throws IOException for an unusable path, an unrecognized signature or an open failure, and
     * also when memory runs out during the full-load path.
     */
    public InformacionArchivoExcelUniversal inspeccionar(File archivo) throws IOException {
        validarArchivoBasico(archivo);

        ConfiguracionImportacionUniversal.FormatoArchivo formato = detectarFormatoReal(archivo);
        InformacionArchivoExcelUniversal info = new InformacionArchivoExcelUniversal();
        info.setNombreArchivo(archivo.getName());
        info.setRutaArchivo(archivo.getAbsolutePath());
        info.setTamanioBytes(archivo.length());
        info.setFormatoReal(formato);

        String extension = obtenerExtension(archivo.getName());
        info.setExtensionDeclarada(extension);
        // A mismatch only adds a warning and the detected format wins, so a real XLSX named .xls
        // is still read as XLSX. A name without an extension counts as matching.
        boolean coincide = coincideExtension(extension, formato);
        info.setExtensionCoincideConContenido(coincide);
        if (!coincide && !extension.isEmpty()) {
            info.agregarAdvertencia("La extensión ." + extension + " no coincide con el contenido real "
                    + formato.name() + ". BELDELOR utilizará el formato real.");
        }

        // Streaming branch returns early. Hidden-sheet state is not available here, so every sheet
        // is reported visible, and the row and column counts are the streaming reader's estimates.
        if (formato == ConfiguracionImportacionUniversal.FormatoArchivo.XLSX && usarLecturaStreamingLigera(archivo)) {
            System.out.println("[ImportadorUniversal][HF19] Inspección XLSX por SAX/streaming: " + archivo.getName());
            try {
                for (LectorXLSXStreamingLigero.ResumenHoja hoja : LectorXLSXStreamingLigero.inspeccionarHojas(archivo)) {
                    InformacionHojaExcelUniversal sh = new InformacionHojaExcelUniversal();
                    sh.setIndiceHoja(hoja.getIndice());
                    sh.setNombreHoja(hoja.getNombre());
                    sh.setCantidadFilasFisicas(hoja.getFilasFisicasEstimadas());
                    sh.setUltimaFilaExcel(hoja.getUltimaFilaExcel());
                    sh.setCantidadColumnasMuestra(Math.min(MAX_COLUMNAS_VISTA_PREVIA, hoja.getColumnasEstimadas()));
                    sh.setOculta(false);
                    info.agregarHoja(sh);
                }
                info.agregarAdvertencia("El XLSX es de gran volumen. La inspección se realizó de manera progresiva para proteger la memoria del equipo.");
                return info;
            } catch (Exception ex) {
                // Every failure in this branch, IOException included, is rewrapped with an
                // opening-error message.
                throw convertirErrorApertura(archivo, ex);
            }
        }

        // Full load keeps the whole workbook in memory. Try-with-resources closes both the
        // workbook and the stream even when an exception escapes.
        try (FileInputStream fis = new FileInputStream(archivo);
             Workbook workbook = WorkbookFactory.create(fis)) {

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet hoja = workbook.getSheetAt(i);
                InformacionHojaExcelUniversal sh = new InformacionHojaExcelUniversal();
                sh.setIndiceHoja(i);
                sh.setNombreHoja(hoja.getSheetName());
                // Physical rows count only rows that exist, so this can be lower than the last row
                // number when the sheet has gaps.
                sh.setCantidadFilasFisicas(hoja.getPhysicalNumberOfRows());
                sh.setUltimaFilaExcel(obtenerUltimaFilaExcel(hoja));
                // Width comes only from the default head and tail sample, so a wider row in the
                // middle of the sheet is not reflected.
                sh.setCantidadColumnasMuestra(detectarColumnasEnMuestra(hoja, PRIMERAS_FILAS_POR_DEFECTO, ULTIMAS_FILAS_POR_DEFECTO));
                // A failure reading the hidden flag is tolerated: the sheet is reported visible
                // rather than aborting the inspection.
                try {
                    sh.setOculta(workbook.isSheetHidden(i));
                } catch (Exception ignored) {
                    sh.setOculta(false);
                }
                info.agregarHoja(sh);
            }

            if (workbook.getNumberOfSheets() == 0) {
                info.agregarAdvertencia("El libro no contiene hojas visibles para seleccionar.");
            }
            return info;

        } catch (OutOfMemoryError err) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            // Converting it lets callers handle a single IOException type.
            throw errorMemoriaControlado(archivo, err);
        } catch (Exception ex) {
            throw convertirErrorApertura(archivo, ex);
        }
    }

    /**
     * Throws IllegalArgumentException for a null configuration. A blank sheet name triggers a full
     * inspeccionar to pick the first sheet, so the file is opened one extra time before the
     * preview itself.
     */
    public VistaPreviaExcel generarVistaPrevia(File archivo, ConfiguracionImportacionUniversal configuracion) throws IOException {
        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración de importación es obligatoria.");
        }
        String hoja = configuracion.getNombreHoja();
        if (hoja == null || hoja.trim().isEmpty()) {
            InformacionArchivoExcelUniversal info = inspeccionar(archivo);
            if (info.getHojas().isEmpty()) {
                throw new IOException("El archivo no contiene hojas.");
            }
            hoja = info.getHojas().get(0).getNombreHoja();
        }
        return generarVistaPrevia(archivo, hoja, configuracion.getCantidadPrimerasFilasVistaPrevia(),
                configuracion.getCantidadUltimasFilasVistaPrevia());
    }

    public VistaPreviaExcel generarVistaPrevia(File archivo, String nombreHoja) throws IOException {
        return generarVistaPrevia(archivo, nombreHoja, PRIMERAS_FILAS_POR_DEFECTO, ULTIMAS_FILAS_POR_DEFECTO);
    }

    /**
     * Builds a head section of rows 1..min(primeras, last row) and a tail section of up to ultimas
     * rows that never overlaps the head. Missing sheets raise IOException with the requested name.
     */
    public VistaPreviaExcel generarVistaPrevia(File archivo, String nombreHoja, int cantidadPrimeras, int cantidadUltimas) throws IOException {
        validarArchivoBasico(archivo);

        // Normalizes the counts so there is always at least one head row and never a negative
        // tail.
        int primeras = Math.max(1, cantidadPrimeras);
        int ultimas = Math.max(0, cantidadUltimas);
        ConfiguracionImportacionUniversal.FormatoArchivo formato = detectarFormatoReal(archivo);
        // Large or flagged XLSX files skip POI entirely and use the streaming preview.
        if (formato == ConfiguracionImportacionUniversal.FormatoArchivo.XLSX && usarLecturaStreamingLigera(archivo)) {
            return generarVistaPreviaStreaming(archivo, nombreHoja, primeras, ultimas);
        }

        try (FileInputStream fis = new FileInputStream(archivo);
             Workbook workbook = WorkbookFactory.create(fis)) {

            Sheet hoja = resolverHoja(workbook, nombreHoja);
            if (hoja == null) {
                throw new IOException("No existe la hoja \"" + safe(nombreHoja) + "\".");
            }

            int ultimaFila = obtenerUltimaFilaExcel(hoja);
            int columnasRealesMuestra = detectarColumnasEnMuestra(hoja, primeras, ultimas);
            // Columns shown are the widest sampled row capped at 200; for example, a sample 250
            // columns wide shows 200 and triggers the warning below.
            int columnas = Math.min(columnasRealesMuestra, MAX_COLUMNAS_VISTA_PREVIA);

            VistaPreviaExcel vista = new VistaPreviaExcel();
            vista.setNombreArchivo(archivo.getName());
            vista.setFormato(formato);
            vista.setNombreHoja(hoja.getSheetName());
            vista.setIndiceHoja(workbook.getSheetIndex(hoja));
            vista.setUltimaFilaExcel(ultimaFila);
            vista.setCantidadColumnasMostradas(columnas);
            vista.setCantidadPrimerasSolicitadas(primeras);
            vista.setCantidadUltimasSolicitadas(ultimas);

            if (columnasRealesMuestra > MAX_COLUMNAS_VISTA_PREVIA) {
                vista.agregarAdvertencia("La hoja contiene más de " + MAX_COLUMNAS_VISTA_PREVIA
                        + " columnas en la muestra. La vista previa se limita a las primeras " + MAX_COLUMNAS_VISTA_PREVIA + ".");
            }

            // Header letters A, B, C… for each shown column index.
            for (int c = 0; c < columnas; c++) {
                vista.agregarNombreColumnaExcel(nombreColumnaExcel(c));
            }

            // An empty sheet returns the preview with its column headers, no rows and a warning.
            if (ultimaFila <= 0) {
                vista.agregarAdvertencia("La hoja seleccionada está vacía.");
                return vista;
            }

            DataFormatter formatter = new DataFormatter();
            // Row numbers here are one-based. With a last row of 100, primeras 25 and ultimas 10,
            // the head covers rows 1 to 25.
            int finInicial = Math.min(primeras, ultimaFila);
            for (int numeroFila = 1; numeroFila <= finInicial; numeroFila++) {
                // Each row is padded with empty strings for missing rows or cells, so every row
                // has exactly `columnas` values.
                vista.agregarFila(leerFilaVistaPrevia(hoja, numeroFila, columnas, formatter, FilaVistaPreviaExcel.Seccion.INICIAL));
            }

            if (ultimas > 0) {
                // Continuing the example, the tail starts at max(26, 91) = 91, giving rows 91 to
                // 100. With a last row of 30 the tail starts at max(26, 21) = 26; with 20 it would
                // start at 21 > 20, so no tail rows are added.
                int inicioFinal = Math.max(finInicial + 1, ultimaFila - ultimas + 1);
                for (int numeroFila = inicioFinal; numeroFila <= ultimaFila; numeroFila++) {
                    vista.agregarFila(leerFilaVistaPrevia(hoja, numeroFila, columnas, formatter, FilaVistaPreviaExcel.Seccion.FINAL));
                }
            }
            return vista;
        } catch (IOException ex) {
            // IOExceptions are rethrown unchanged so messages such as the missing-sheet one are
            // not wrapped by the generic catch below.
            throw ex;
        } catch (OutOfMemoryError err) {
            throw errorMemoriaControlado(archivo, err);
        } catch (Exception ex) {
            throw convertirErrorApertura(archivo, ex);
        }
    }

    /**
     * Reads one row by its one-based number and throws IllegalArgumentException below 1. Returns
     * an empty list when the row is past the end of the sheet; a missing sheet still throws
     * IOException.
     */
    public List<String> leerFilaVisible(File archivo, String nombreHoja, int numeroFilaExcel) throws IOException {
        if (numeroFilaExcel < 1) {
            throw new IllegalArgumentException("El número de fila Excel debe ser mayor o igual a 1.");
        }
        List<FilaVistaPreviaExcel> filas = leerFilasVisibles(archivo, nombreHoja, numeroFilaExcel, numeroFilaExcel);
        if (filas.isEmpty()) {
            return Collections.emptyList();
        }
        return filas.get(0).getValores();
    }


    /**
     * Lectura de un rango de filas.
     * Para XLSX de gran volumen se apoya en lectura SAX/streaming; no evalúa fórmulas.
     */
    public List<FilaVistaPreviaExcel> leerFilasVisibles(File archivo, String nombreHoja, int filaDesdeExcel, int filaHastaExcel) throws IOException {
        validarArchivoBasico(archivo);

        // Normalizes the range: (0, -5) becomes rows 1 to 1, and (10, 3) becomes rows 10 to 10.
        int desde = Math.max(1, filaDesdeExcel);
        int hasta = Math.max(desde, filaHastaExcel);
        ConfiguracionImportacionUniversal.FormatoArchivo formato = detectarFormatoReal(archivo);

        if (formato == ConfiguracionImportacionUniversal.FormatoArchivo.XLSX && usarLecturaStreamingLigera(archivo)) {
            try {
                // Streaming range read capped at 200 columns per row.
                List<LectorXLSXStreamingLigero.FilaXLSX> filas = LectorXLSXStreamingLigero.leerRango(archivo, nombreHoja, desde, hasta, MAX_COLUMNAS_VISTA_PREVIA, null);
                List<FilaVistaPreviaExcel> salida = new ArrayList<FilaVistaPreviaExcel>();
                for (LectorXLSXStreamingLigero.FilaXLSX fila : filas) {
                    List<String> valores = new ArrayList<String>();
                    for (String valor : fila.getValores()) {
                        valores.add(safeVisual(valor));
                    }
                    // Range reads tag every row INICIAL; the head/tail distinction only applies to
                    // previews.
                    salida.add(new FilaVistaPreviaExcel(fila.getNumeroFilaExcel(), FilaVistaPreviaExcel.Seccion.INICIAL, valores));
                }
                return salida;
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                throw convertirErrorApertura(archivo, ex);
            }
        }

        try (FileInputStream fis = new FileInputStream(archivo);
             Workbook workbook = WorkbookFactory.create(fis)) {
            Sheet hoja = resolverHoja(workbook, nombreHoja);
            if (hoja == null) {
                throw new IOException("No existe la hoja \"" + safe(nombreHoja) + "\".");
            }

            int ultimaFila = obtenerUltimaFilaExcel(hoja);
            // An empty sheet, or a start beyond the last row, yields an empty list instead of an
            // error.
            if (ultimaFila <= 0 || desde > ultimaFila) {
                return Collections.emptyList();
            }
            // Clamps the end to the last row: a request for rows 90 to 150 on a 100-row sheet
            // reads rows 90 to 100.
            int hastaReal = Math.min(hasta, ultimaFila);
            DataFormatter formatter = new DataFormatter();
            List<FilaVistaPreviaExcel> salida = new ArrayList<FilaVistaPreviaExcel>();
            for (int numeroFila = desde; numeroFila <= hastaReal; numeroFila++) {
                Row fila = hoja.getRow(numeroFila - 1);
                // Width is computed per row here, unlike the previews, so rows can have different
                // lengths and a missing row gives an empty value list.
                int columnas = Math.min(Math.max(0, columnasFila(fila)), MAX_COLUMNAS_VISTA_PREVIA);
                List<String> valores = new ArrayList<String>();
                for (int c = 0; c < columnas; c++) {
                    Cell celda = fila == null ? null : fila.getCell(c);
                    valores.add(leerValorVisibleSinEvaluarFormula(celda, formatter));
                }
                salida.add(new FilaVistaPreviaExcel(numeroFila, FilaVistaPreviaExcel.Seccion.INICIAL, valores));
            }
            return salida;
        } catch (IOException ex) {
            throw ex;
        } catch (OutOfMemoryError err) {
            throw errorMemoriaControlado(archivo, err);
        } catch (Exception ex) {
            throw convertirErrorApertura(archivo, ex);
        }
    }

    /**
     * Never throws. Every problem is recorded as an error or warning in the result, and
     * configuration errors do not stop the file checks that follow.
     */
    public ResultadoCompatibilidadExcelUniversal verificarCompatibilidad(File archivo,
                                                                         ConfiguracionImportacionUniversal configuracion) {
        ResultadoCompatibilidadExcelUniversal resultado = new ResultadoCompatibilidadExcelUniversal();
        if (configuracion == null) {
            resultado.agregarError("No se recibió una configuración.");
            return resultado;
        }

        List<String> erroresConfiguracion = configuracion.validar();
        for (String error : erroresConfiguracion) {
            resultado.agregarError("Configuración: " + error);
        }

        try {
            InformacionArchivoExcelUniversal info = inspeccionar(archivo);
            resultado.setFormatoReal(info.getFormatoReal());
            for (String advertencia : info.getAdvertencias()) {
                resultado.agregarAdvertencia(advertencia);
            }

            // The detected format, not the extension, must be among the formats the configuration
            // allows.
            if (!configuracion.getFormatosPermitidos().contains(info.getFormatoReal())) {
                resultado.agregarError("La configuración no admite archivos " + info.getFormatoReal().name() + ".");
            }

            InformacionHojaExcelUniversal hoja;
            // A blank sheet name falls back to the first sheet with a warning, matching what
            // generarVistaPrevia would pick.
            String hojaConfigurada = safe(configuracion.getNombreHoja());
            if (hojaConfigurada.isEmpty()) {
                if (info.getHojas().isEmpty()) {
                    resultado.agregarError("El libro no contiene hojas.");
                    return resultado;
                }
                hoja = info.getHojas().get(0);
                resultado.agregarAdvertencia("La configuración no declara hoja; se utilizaría \"" + hoja.getNombreHoja() + "\".");
            } else {
                hoja = info.buscarHoja(hojaConfigurada);
            }

            // Reached when the configured name does not resolve to any inspected sheet.
            if (hoja == null) {
                resultado.agregarError("No existe la hoja configurada: \"" + hojaConfigurada + "\".");
                return resultado;
            }

            resultado.setNombreHoja(hoja.getNombreHoja());
            resultado.setUltimaFilaExcel(hoja.getUltimaFilaExcel());

            // Row-bound checks run only for sheets with content. A header or data start past the
            // last row is an error, while a data end past it is only a warning.
            if (hoja.getUltimaFilaExcel() > 0) {
                if (configuracion.getFilaEncabezados() > hoja.getUltimaFilaExcel()) {
                    resultado.agregarError("La fila de encabezados configurada (" + configuracion.getFilaEncabezados()
                            + ") supera la última fila de la hoja (" + hoja.getUltimaFilaExcel() + ").");
                }
                if (configuracion.getFilaInicioDatos() > hoja.getUltimaFilaExcel()) {
                    resultado.agregarError("La primera fila de datos configurada (" + configuracion.getFilaInicioDatos()
                            + ") supera la última fila de la hoja (" + hoja.getUltimaFilaExcel() + ").");
                }
                Integer fin = configuracion.getFilaFinDatos();
                if (fin != null && fin > hoja.getUltimaFilaExcel()) {
                    resultado.agregarAdvertencia("La última fila configurada (" + fin
                            + ") supera la última fila actual de la hoja (" + hoja.getUltimaFilaExcel()
                            + "). Al ejecutar deberá limitarse al contenido real.");
                }
            }
        } catch (Exception ex) {
            // The exception's message becomes the error text, with a generic message when it has
            // none.
            resultado.agregarError(ex.getMessage() == null ? "No se pudo inspeccionar el archivo." : ex.getMessage());
        }

        return resultado;
    }


    /**
     * Conditions are checked in order and the first true one selects streaming. Files that do not
     * look like XLSX never stream.
     */
    private boolean usarLecturaStreamingLigera(File archivo) {
        if (archivo == null || !InspectorLibroBeldelorXLSXStreaming.pareceXlsx(archivo)) {
            return false;
        }
        if (InspectorLibroBeldelorXLSXStreaming.debeEvitarPoi(archivo)) {
            return true;
        }
        if (archivo.length() >= UMBRAL_ARCHIVO_XLSX_STREAMING_BYTES) {
            return true;
        }
        // Failures of the pre-inspection are ignored, so the decision falls through to the
        // worksheet size scan.
        try {
            InspectorLibroBeldelorXLSXStreaming.Resumen resumen = InspectorLibroBeldelorXLSXStreaming.inspeccionar(archivo);
            if (resumen.isLibroBeldelor() || resumen.isRequiereStreaming()) {
                return true;
            }
        } catch (Exception ignorado) {
            // Si el inspector previo falla, se continúa con la revisión de tamaños de las hojas.
        }
        // Scans worksheet XML entries by their declared uncompressed size. ZipEntry.getSize
        // returns -1 when the size is unknown, which never reaches the threshold.
        try (ZipFile zip = new ZipFile(archivo)) {
            Enumeration<? extends ZipEntry> entradas = zip.entries();
            while (entradas.hasMoreElements()) {
                ZipEntry entrada = entradas.nextElement();
                if (entrada == null || entrada.isDirectory()) {
                    continue;
                }
                String nombre = entrada.getName();
                if (nombre != null && nombre.startsWith("xl/worksheets/") && nombre.endsWith(".xml")) {
                    long tamanio = entrada.getSize();
                    if (tamanio >= UMBRAL_WORKSHEET_XML_STREAMING_BYTES) {
                        return true;
                    }
                }
            }
        } catch (Exception ignora) {
            // Se mantiene la lectura original.
        }
        return false;
    }

    /**
     * The sheet name shown is the trimmed request rather than the name stored in the workbook. The
     * index comes from a separate pass over the sheet list and is -1 if no sheet matches.
     */
    private VistaPreviaExcel generarVistaPreviaStreaming(File archivo, String nombreHoja, int primeras, int ultimas) throws IOException {
        try {
            LectorXLSXStreamingLigero.MuestraHoja muestra = LectorXLSXStreamingLigero.leerMuestra(
                    archivo,
                    nombreHoja,
                    primeras,
                    ultimas,
                    MAX_COLUMNAS_VISTA_PREVIA,
                    null);

            VistaPreviaExcel vista = new VistaPreviaExcel();
            vista.setNombreArchivo(archivo.getName());
            vista.setFormato(ConfiguracionImportacionUniversal.FormatoArchivo.XLSX);
            vista.setNombreHoja(safe(nombreHoja));
            vista.setIndiceHoja(obtenerIndiceHojaStreaming(archivo, nombreHoja));
            vista.setUltimaFilaExcel(muestra.getUltimaFilaExcel());
            vista.setCantidadColumnasMostradas(muestra.getCantidadColumnasMuestra());
            vista.setCantidadPrimerasSolicitadas(primeras);
            vista.setCantidadUltimasSolicitadas(ultimas);

            for (int c = 0; c < muestra.getCantidadColumnasMuestra(); c++) {
                vista.agregarNombreColumnaExcel(nombreColumnaExcel(c));
            }

            for (LectorXLSXStreamingLigero.FilaXLSX fila : muestra.getPrimeras()) {
                vista.agregarFila(new FilaVistaPreviaExcel(fila.getNumeroFilaExcel(), FilaVistaPreviaExcel.Seccion.INICIAL,
                        normalizarValoresVistaStreaming(fila, muestra.getCantidadColumnasMuestra())));
            }
            for (LectorXLSXStreamingLigero.FilaXLSX fila : muestra.getUltimas()) {
                vista.agregarFila(new FilaVistaPreviaExcel(fila.getNumeroFilaExcel(), FilaVistaPreviaExcel.Seccion.FINAL,
                        normalizarValoresVistaStreaming(fila, muestra.getCantidadColumnasMuestra())));
            }
            // The warning is added to every streaming preview, regardless of the sheet's actual
            // size.
            vista.agregarAdvertencia("Vista previa preparada para un archivo de gran tamaño.");
            return vista;

        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw convertirErrorApertura(archivo, ex);
        }
    }

    /**
     * Returns the index of the first sheet, in workbook order, whose name equals the trimmed
     * request exactly or ignoring case. A case-insensitive match that comes earlier therefore wins
     * over a later exact match; -1 means none was found.
     */
    private int obtenerIndiceHojaStreaming(File archivo, String nombreHoja) throws Exception {
        String buscado = safe(nombreHoja);
        for (LectorXLSXStreamingLigero.ResumenHoja hoja : LectorXLSXStreamingLigero.inspeccionarHojas(archivo)) {
            if (hoja.getNombre().equals(buscado) || hoja.getNombre().equalsIgnoreCase(buscado)) {
                return hoja.getIndice();
            }
        }
        return -1;
    }

    /**
     * Produces exactly `columnas` values per row, turning nulls into empty strings so every
     * streamed row has the same width.
     */
    private List<String> normalizarValoresVistaStreaming(LectorXLSXStreamingLigero.FilaXLSX fila, int columnas) {
        List<String> valores = new ArrayList<String>();
        int limite = Math.max(0, columnas);
        for (int c = 0; c < limite; c++) {
            valores.add(safeVisual(fila.getValor(c)));
        }
        return valores;
    }

    /**
     * Keeps the original error as the cause and appends the file name when one is known.
     */
    private IOException errorMemoriaControlado(File archivo, OutOfMemoryError err) {
        return new IOException("El archivo Excel es demasiado grande para abrirse de una sola vez. "
                + "BELDELOR interrumpió esta operación para evitar que se agote la memoria disponible."
                + (archivo == null ? "" : " Archivo: " + archivo.getName()) + ".", err);
    }

    /**
     * Decides the format from content only. Throws IOException when the file is unusable or
     * neither signature matches.
     */
    public ConfiguracionImportacionUniversal.FormatoArchivo detectarFormatoReal(File archivo) throws IOException {
        validarArchivoBasico(archivo);
        byte[] cabecera = new byte[8];
        int leidos;
        try (InputStream in = new BufferedInputStream(new FileInputStream(archivo))) {
            // A single read may return fewer than 8 bytes, so the checks below test how many bytes
            // were actually read.
            leidos = in.read(cabecera);
        }

        if (leidos >= 8 && coincideFirma(cabecera, FIRMA_OLE2)) {
            return ConfiguracionImportacionUniversal.FormatoArchivo.XLS;
        }
        // The first two bytes must match fixed values, and the third and fourth bytes must form
        // one of the pairs accepted by esFirmaZip. Whether the ZIP really holds a workbook is only
        // found out when it is opened.
        if (leidos >= 4 && cabecera[0] == 0x50 && cabecera[1] == 0x4B && esFirmaZip(cabecera[2], cabecera[3])) {
            return ConfiguracionImportacionUniversal.FormatoArchivo.XLSX;
        }
        throw new IOException("El archivo no contiene una firma Excel XLS/XLSX reconocible.");
    }

    /**
     * Returns the first sheet for a blank name, then tries an exact match, then a case-insensitive
     * scan; returns null when nothing matches or the workbook has no sheets.
     */
    private Sheet resolverHoja(Workbook workbook, String nombreHoja) {
        if (workbook == null || workbook.getNumberOfSheets() == 0) {
            return null;
        }
        String buscado = safe(nombreHoja);
        if (buscado.isEmpty()) {
            return workbook.getSheetAt(0);
        }
        Sheet exacta = workbook.getSheet(buscado);
        if (exacta != null) {
            return exacta;
        }
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet hoja = workbook.getSheetAt(i);
            if (hoja != null && hoja.getSheetName().equalsIgnoreCase(buscado)) {
                return hoja;
            }
        }
        return null;
    }

    private FilaVistaPreviaExcel leerFilaVistaPrevia(Sheet hoja,
                                                     int numeroFilaExcel,
                                                     int columnas,
                                                     DataFormatter formatter,
                                                     FilaVistaPreviaExcel.Seccion seccion) {
        // POI rows are zero-based, so Excel row 1 is index 0.
        Row row = hoja.getRow(numeroFilaExcel - 1);
        List<String> valores = new ArrayList<String>();
        for (int c = 0; c < columnas; c++) {
            Cell celda = row == null ? null : row.getCell(c);
            valores.add(leerValorVisibleSinEvaluarFormula(celda, formatter));
        }
        return new FilaVistaPreviaExcel(numeroFilaExcel, seccion, valores);
    }

    /**
     * A null cell yields an empty string. Non-formula cells use their visible formatted text.
     */
    private String leerValorVisibleSinEvaluarFormula(Cell celda, DataFormatter formatter) {
        if (celda == null) {
            return "";
        }
        // The caller's formatter is reused across cells when given, avoiding a new instance per
        // cell.
        DataFormatter fmt = formatter == null ? new DataFormatter() : formatter;
        try {
            // 2 = celda de fórmula
            if (celda.getCellType() != 2) {
                return safeVisual(fmt.formatCellValue(celda));
            }

            // No se evalúa la fórmula. Se toma el valor memorizado por Excel cuando exista.
            // Códigos de tipo: 0 numérico, 1 texto, 4 booleano, 5 error.
            int tipoCache = celda.getCachedFormulaResultType();
            switch (tipoCache) {
                case 0:
                    return formatearNumeroCacheado(celda, fmt);
                case 1:
                    return safeVisual(celda.getStringCellValue());
                case 4:
                    return String.valueOf(celda.getBooleanCellValue());
                case 5:
                    // The error code is masked to 0–255, so a byte of -1 is shown as
                    // "#ERROR(255)".
                    return "#ERROR(" + (celda.getErrorCellValue() & 0xFF) + ")";
                default:
                    // Any other cached type, such as blank, shows as empty.
                    return "";
            }
        } catch (Exception ex) {
            // If reading the cached value fails, falls back to the formatter's own text, and to an
            // empty string if that also fails.
            try {
                return safeVisual(fmt.formatCellValue(celda));
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * Formats a cached numeric result with the cell's number format and, without a style, falls
     * back to a plain number.
     */
    private String formatearNumeroCacheado(Cell celda, DataFormatter fmt) {
        try {
            CellStyle estilo = celda.getCellStyle();
            if (estilo != null) {
                // formatRawCellContents applies the style's format index and pattern to the raw
                // double, so dates and percentages look as they do in Excel.
                return safeVisual(fmt.formatRawCellContents(celda.getNumericCellValue(), estilo.getDataFormat(), estilo.getDataFormatString()));
            }
        } catch (Exception ignored) {
            // Sin estilo disponible: se utiliza representación básica, sin evaluación.
        }
        try {
            double valor = celda.getNumericCellValue();
            // Whole numbers print without a decimal part: 42.0 becomes "42", while 3.5 stays
            // "3.5".
            if (valor == Math.rint(valor)) {
                return String.valueOf((long) valor);
            }
            return String.valueOf(valor);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the widest row found in the same head and tail windows the preview reads, or 0 for
     * an empty sheet.
     */
    private int detectarColumnasEnMuestra(Sheet hoja, int primeras, int ultimas) {
        int ultimaFila = obtenerUltimaFilaExcel(hoja);
        if (ultimaFila <= 0) {
            return 0;
        }
        int max = 0;
        int finInicial = Math.min(Math.max(1, primeras), ultimaFila);
        for (int numeroFila = 1; numeroFila <= finInicial; numeroFila++) {
            max = Math.max(max, columnasFila(hoja.getRow(numeroFila - 1)));
        }
        if (ultimas > 0) {
            int inicioFinal = Math.max(finInicial + 1, ultimaFila - ultimas + 1);
            for (int numeroFila = inicioFinal; numeroFila <= ultimaFila; numeroFila++) {
                max = Math.max(max, columnasFila(hoja.getRow(numeroFila - 1)));
            }
        }
        return max;
    }

    private int columnasFila(Row fila) {
        if (fila == null) {
            return 0;
        }
        // getLastCellNum is one past the last cell index and -1 when the row has no cells; cells A
        // to C give 3.
        short ultima = fila.getLastCellNum();
        return ultima < 0 ? 0 : ultima;
    }

    private int obtenerUltimaFilaExcel(Sheet hoja) {
        if (hoja == null || hoja.getPhysicalNumberOfRows() <= 0) {
            return 0;
        }
        // getLastRowNum is zero-based, so a last index of 99 gives Excel row 100. Sheets with no
        // physical rows return 0, which callers treat as empty.
        return hoja.getLastRowNum() + 1;
    }

    /**
     * Rejects a null path, a missing path, a directory, an unreadable file and a zero-length file,
     * in that order, each with its own message.
     */
    private void validarArchivoBasico(File archivo) throws IOException {
        if (archivo == null) {
            throw new IOException("No se recibió un archivo Excel.");
        }
        if (!archivo.exists()) {
            throw new IOException("El archivo no existe: " + archivo.getAbsolutePath());
        }
        if (!archivo.isFile()) {
            throw new IOException("La ruta seleccionada no corresponde a un archivo.");
        }
        if (!archivo.canRead()) {
            throw new IOException("El archivo no puede ser leído.");
        }
        if (archivo.length() <= 0L) {
            throw new IOException("El archivo está vacío.");
        }
    }

    /**
     * Classifies errors case-insensitively: a class name containing ENCRYPTED, or a message
     * mentioning PASSWORD or ENCRYPT, yields the encrypted-file message. Anything else becomes a
     * generic message carrying the trimmed detail. The original exception is always kept as the
     * cause.
     */
    private IOException convertirErrorApertura(File archivo, Exception ex) {
        String detalle = ex == null || ex.getMessage() == null ? "" : ex.getMessage().trim();
        String clase = ex == null ? "" : ex.getClass().getSimpleName().toUpperCase(Locale.ROOT);
        if (clase.contains("ENCRYPTED") || detalle.toUpperCase(Locale.ROOT).contains("PASSWORD")
                || detalle.toUpperCase(Locale.ROOT).contains("ENCRYPT")) {
            return new IOException("El archivo Excel está cifrado o protegido por contraseña y no puede ser leído por el importador.", ex);
        }
        return new IOException("No se pudo abrir el archivo Excel"
                + (archivo == null ? "" : ": " + archivo.getName())
                + (detalle.isEmpty() ? "." : ". Detalle: " + detalle), ex);
    }

    /**
     * True when the extension is empty or the format unknown; otherwise only "xls" matches XLS and
     * "xlsx" matches XLSX, compared in lower case.
     */
    private boolean coincideExtension(String extension, ConfiguracionImportacionUniversal.FormatoArchivo formato) {
        String ext = safe(extension).toLowerCase(Locale.ROOT);
        if (ext.isEmpty() || formato == null) {
            return true;
        }
        return (formato == ConfiguracionImportacionUniversal.FormatoArchivo.XLS && "xls".equals(ext))
                || (formato == ConfiguracionImportacionUniversal.FormatoArchivo.XLSX && "xlsx".equals(ext));
    }

    /**
     * "Libro.XLSX" gives "xlsx", while "libro." and "libro" give "".
     */
    private String obtenerExtension(String nombre) {
        String valor = safe(nombre);
        int punto = valor.lastIndexOf('.');
        if (punto < 0 || punto >= valor.length() - 1) {
            return "";
        }
        return valor.substring(punto + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Prefix comparison: false when either array is null or the data is shorter than the
     * signature.
     */
    private boolean coincideFirma(byte[] datos, byte[] firma) {
        if (datos == null || firma == null || datos.length < firma.length) {
            return false;
        }
        for (int i = 0; i < firma.length; i++) {
            if (datos[i] != firma[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Masks both bytes to unsigned values and accepts exactly three byte pairs after the leading
     * two.
     */
    private boolean esFirmaZip(byte tercero, byte cuarto) {
        int tipoTercero = tercero & 0xFF;
        int tipoCuarto = cuarto & 0xFF;
        return (tipoTercero == 0x03 && tipoCuarto == 0x04)
                || (tipoTercero == 0x05 && tipoCuarto == 0x06)
                || (tipoTercero == 0x07 && tipoCuarto == 0x08);
    }

    /**
     * Converts a zero-based index to bijective base-26 letters: 0 gives "A" and 25 gives "Z". 26
     * gives "AA": 27 → remainder 0 "A", then 1 → "A". 701 gives "ZZ".
     */
    private String nombreColumnaExcel(int indiceBaseCero) {
        StringBuilder sb = new StringBuilder();
        int numero = indiceBaseCero + 1;
        while (numero > 0) {
            int resto = (numero - 1) % 26;
            sb.insert(0, (char) ('A' + resto));
            numero = (numero - 1) / 26;
        }
        return sb.toString();
    }

    private static String safe(String valor) {
        // Null-safe trim used for names and lookups; null becomes "".
        return valor == null ? "" : valor.trim();
    }

    private static String safeVisual(String valor) {
        // Null-safe trim applied to every value shown in previews and row reads, so cell text
        // never carries leading or trailing spaces.
        return valor == null ? "" : valor.trim();
    }
}
