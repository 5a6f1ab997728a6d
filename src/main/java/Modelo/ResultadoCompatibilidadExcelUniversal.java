/*
 * Accumulates the outcome of checking an Excel file for import: the detected format, sheet name,
 * last row, and lists of errors and warnings. The file counts as compatible exactly when no
 * non-blank error has been added, and warnings never affect that.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultadoCompatibilidadExcelUniversal {

    private ConfiguracionImportacionUniversal.FormatoArchivo formatoReal = null;
    private String nombreHoja = "";
    private int ultimaFilaExcel = 0;

    private final List<String> errores = new ArrayList<>();
    private final List<String> advertencias = new ArrayList<>();

    public boolean isCompatible() {
        return errores.isEmpty();
    }

    /**
     * Trims and drops blank or null messages, so agregarError("  ") leaves the result compatible;
     * duplicates are kept.
     */
    public void agregarError(String error) {

        String valor = safe(error);

        if (!valor.isEmpty()) {
            errores.add(valor);
        }
    }

    public void agregarAdvertencia(String advertencia) {

        String valor = safe(advertencia);

        if (!valor.isEmpty()) {
            advertencias.add(valor);
        }
    }

    public ConfiguracionImportacionUniversal.FormatoArchivo getFormatoReal() {
        return formatoReal;
    }

    public void setFormatoReal(
            ConfiguracionImportacionUniversal.FormatoArchivo formatoReal
    ) {
        this.formatoReal = formatoReal;
    }

    public String getNombreHoja() {
        return nombreHoja;
    }

    public void setNombreHoja(String nombreHoja) {
        this.nombreHoja = safe(nombreHoja);
    }

    public int getUltimaFilaExcel() {
        return ultimaFilaExcel;
    }

    public void setUltimaFilaExcel(int ultimaFilaExcel) {
        // Negative row numbers are clamped to 0.
        this.ultimaFilaExcel = Math.max(0, ultimaFilaExcel);
    }

    /**
     * Returns a read-only copy, so callers cannot modify the list and errors added later do not
     * appear in a list already returned.
     */
    public List<String> getErrores() {
        return Collections.unmodifiableList(new ArrayList<>(errores));
    }

    public List<String> getAdvertencias() {
        return Collections.unmodifiableList(new ArrayList<>(advertencias));
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
