/*
 * Accumulates what is learned about one spreadsheet file: path, size, detected format, declared
 * extension, sheets and warnings. Sheets and warnings are added only through agregarHoja and
 * agregarAdvertencia, which drop null or blank input. They are read back as unmodifiable snapshot
 * copies. buscarHoja finds a sheet by name, ignoring case.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Datos de un archivo Excel: formato, hojas y advertencias.
 */
public class InformacionArchivoExcelUniversal {

    private String nombreArchivo = "";
    private String rutaArchivo = "";
    private long tamanioBytes = 0;
    /**
     * Null until set. The setter has no null fallback.
     */
    private ConfiguracionImportacionUniversal.FormatoArchivo formatoReal = null;
    private String extensionDeclarada = "";
    /**
     * True until a caller sets it to false.
     */
    private boolean extensionCoincideConContenido = true;
    /**
     * The list reference is final and never exposed, so it grows only through the add methods.
     */
    private final List<InformacionHojaExcelUniversal> hojas = new ArrayList<InformacionHojaExcelUniversal>();
    private final List<String> advertencias = new ArrayList<String>();

    /**
     * Null sheets are ignored. Duplicates are kept in insertion order.
     */
    public void agregarHoja(InformacionHojaExcelUniversal hoja) {
        if (hoja != null) {
            hojas.add(hoja);
        }
    }

    /**
     * Trimmed first. Blank or null warnings are dropped.
     */
    public void agregarAdvertencia(String advertencia) {
        String valor = safe(advertencia);
        if (!valor.isEmpty()) {
            advertencias.add(valor);
        }
    }

    /**
     * Trims the query and compares with equalsIgnoreCase. It returns the first match in insertion
     * order, or null if none matches. For example, a query of " hoja1" finds a sheet named
     * "HOJA1".
     */
    public InformacionHojaExcelUniversal buscarHoja(String nombre) {
        String buscado = safe(nombre);
        for (InformacionHojaExcelUniversal hoja : hojas) {
            if (hoja != null && hoja.getNombreHoja().equalsIgnoreCase(buscado)) {
                return hoja;
            }
        }
        return null;
    }

    public String getNombreArchivo() { return nombreArchivo; }
    public void setNombreArchivo(String nombreArchivo) { this.nombreArchivo = safe(nombreArchivo); }
    public String getRutaArchivo() { return rutaArchivo; }
    public void setRutaArchivo(String rutaArchivo) { this.rutaArchivo = safe(rutaArchivo); }
    public long getTamanioBytes() { return tamanioBytes; }
    /**
     * A negative size is stored as 0.
     */
    public void setTamanioBytes(long tamanioBytes) { this.tamanioBytes = Math.max(0, tamanioBytes); }
    public ConfiguracionImportacionUniversal.FormatoArchivo getFormatoReal() { return formatoReal; }
    public void setFormatoReal(ConfiguracionImportacionUniversal.FormatoArchivo formatoReal) { this.formatoReal = formatoReal; }
    public String getExtensionDeclarada() { return extensionDeclarada; }
    public void setExtensionDeclarada(String extensionDeclarada) { this.extensionDeclarada = safe(extensionDeclarada).toLowerCase(); }
    public boolean isExtensionCoincideConContenido() { return extensionCoincideConContenido; }
    public void setExtensionCoincideConContenido(boolean extensionCoincideConContenido) { this.extensionCoincideConContenido = extensionCoincideConContenido; }
    /**
     * Each call copies the list. Callers cannot modify it, and sheets added afterwards do not
     * appear in a list already returned.
     */
    public List<InformacionHojaExcelUniversal> getHojas() { return Collections.unmodifiableList(new ArrayList<InformacionHojaExcelUniversal>(hojas)); }
    public List<String> getAdvertencias() { return Collections.unmodifiableList(new ArrayList<String>(advertencias)); }

    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
