/*
 * Tells a legacy binary workbook (XLS) from an OOXML workbook (XLSX) by opening the file with
 * Apache POI's WorkbookFactory and checking the class of the workbook it returns, so the file
 * extension plays no part. detectar reports every failure as an IOException. esExcelSoportado
 * turns that into a boolean, and nombreFormato returns the enum name.
 */
package Herramientas;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Detector interno para Excel. Identifica el formato REAL del archivo abriendo
 * el libro, sin confiar en la extensión.
 */
public final class DetectorFormatoExcel {

    public enum Formato {
        XLS,
        XLSX
    }

    private DetectorFormatoExcel() {
    }

    public static Formato detectar(File archivo) throws IOException {
        if (archivo == null) {
            throw new IOException("El archivo Excel recibido es nulo.");
        }
        if (!archivo.exists() || !archivo.isFile()) {
            throw new IOException("No existe un archivo Excel legible en la ruta indicada: " + archivo.getAbsolutePath());
        }

        // Both the stream and the workbook are closed by try-with-resources; the whole workbook is
        // parsed just to learn its type.
        try (FileInputStream fis = new FileInputStream(archivo);
             Workbook workbook = WorkbookFactory.create(fis)) {
            if (workbook instanceof HSSFWorkbook) {
                return Formato.XLS;
            }
            if (workbook instanceof XSSFWorkbook) {
                return Formato.XLSX;
            }
            throw new IOException("El archivo se pudo abrir, pero no corresponde a un libro XLS/XLSX reconocido.");
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("No se pudo identificar el formato Excel original: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns false for null, missing, unreadable or unrecognised files, and true only when
     * detectar succeeds.
     */
    public static boolean esExcelSoportado(File archivo) {
        try {
            detectar(archivo);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static String nombreFormato(File archivo) throws IOException {
        return detectar(archivo).name();
    }
}
