/*
 * Lists the bulk export formats, each constant carrying a display label, a description and the
 * file extension its output uses. toString returns the label, so anything that renders a constant
 * as text shows that label instead of the constant name.
 */
package Modelo;

/**
 * Formatos de exportación masiva soportados por BELDELOR.
 *
 * Los formatos de texto usan UTF-8 con BOM para mantener tildes y caracteres
 * especiales al abrirse en Excel/Windows. Las salidas Excel dividen
 * automáticamente cuando el dataset es demasiado grande.
 */
public enum FormatoExportacionMasiva {
    XLSX("XLSX - Excel moderno",
            "Excel actual. BELDELOR divide los datos automáticamente en hojas o archivos cuando corresponde.",
            "xlsx"),
    XLS("XLS - Excel 97-2003",
            "Compatibilidad con sistemas antiguos. Respeta el límite de 65.536 filas por hoja y divide automáticamente.",
            "xls"),
    CSV("CSV - Interoperabilidad",
            "Texto UTF-8 con BOM y separador punto y coma (;), apto para grandes volúmenes y Excel/Windows.",
            "csv"),
    TXT("TXT delimitado - Compatibilidad máxima",
            "Texto UTF-8 con BOM separado por tabulaciones para sistemas e mibelio antiguos.",
            "txt"),
    /**
     * The two KMZ formats share the extension "kmz", so the extension alone cannot tell which of
     * them produced a file.
     */
    KMZ_OPTIMIZADO("KMZ optimizado - Una huella técnica",
            "Una sola representación por huella técnica. La frecuencia controla la opacidad y los colores de abonados se combinan equitativamente.",
            "kmz"),
    KMZ_EVENTO_POR_EVENTO("KMZ evento por evento",
            "Conserva cada evento como Placemark. Para grandes volúmenes se divide en varios KMZ dentro de un ZIP.",
            "kmz");

    private final String etiqueta;
    private final String descripcion;
    private final String extensionBase;

    /**
     * Values are stored as given, with no null or blank checks.
     */
    FormatoExportacionMasiva(String etiqueta, String descripcion, String extensionBase) {
        this.etiqueta = etiqueta;
        this.descripcion = descripcion;
        this.extensionBase = extensionBase;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getExtensionBase() {
        return extensionBase;
    }

    @Override
    public String toString() {
        return etiqueta;
    }
}
