/*
 * Collects the outcome of an XLSX export: success and cancel flags, a message, the output file,
 * record counts and error lines. The setters keep counts at zero or above, and agregarError trims
 * text and skips blank entries. The error list has no size limit. setErrores keeps the caller's
 * list itself, unchecked, and later agregarError calls add to that same list. construirResumen
 * lists the counts, then the file path if there is one, then each error prefixed with a dash.
 */
package Renvatix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de una exportación XLSX.
 *
 * Concentra el archivo generado, el resumen de registros y los errores
 * no bloqueantes detectados durante la exportación.
 */
public class ResultadoExportacionXLSX {

    private boolean exitoso = false;
    private boolean cancelado = false;
    private String mensaje = "";
    private File archivoGenerado = null;

    private int registrosRecibidos = 0;
    private int registrosExportados = 0;
    private int registrosOmitidos = 0;

    private List<String> errores = new ArrayList<>();

    public boolean isExitoso() {
        return exitoso;
    }

    public void setExitoso(boolean exitoso) {
        this.exitoso = exitoso;
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public void setCancelado(boolean cancelado) {
        this.cancelado = cancelado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        // null becomes an empty string, so getMensaje never returns null.
        this.mensaje = mensaje != null ? mensaje : "";
    }

    public File getArchivoGenerado() {
        return archivoGenerado;
    }

    public void setArchivoGenerado(File archivoGenerado) {
        this.archivoGenerado = archivoGenerado;
    }

    public int getRegistrosRecibidos() {
        return registrosRecibidos;
    }

    public void setRegistrosRecibidos(int registrosRecibidos) {
        // Negative values are stored as 0; the same holds for the other two counters.
        this.registrosRecibidos = Math.max(registrosRecibidos, 0);
    }

    public int getRegistrosExportados() {
        return registrosExportados;
    }

    public void setRegistrosExportados(int registrosExportados) {
        this.registrosExportados = Math.max(registrosExportados, 0);
    }

    public int getRegistrosOmitidos() {
        return registrosOmitidos;
    }

    public void setRegistrosOmitidos(int registrosOmitidos) {
        this.registrosOmitidos = Math.max(registrosOmitidos, 0);
    }

    public List<String> getErrores() {
        return errores;
    }

    public void setErrores(List<String> errores) {
        // null is replaced by a new empty list. Any other list is kept as given, without trimming
        // or filtering, so blank entries passed here still appear in the detail.
        this.errores = errores != null ? errores : new ArrayList<>();
    }

    public void incrementarExportados() {
        this.registrosExportados++;
    }

    public void incrementarOmitidos() {
        this.registrosOmitidos++;
    }

    public void agregarError(String error) {
        if (error != null && !error.trim().isEmpty()) {
            // Stored trimmed, and whitespace-only text is ignored.
            errores.add(error.trim());
        }
    }

    public boolean tieneErrores() {
        return errores != null && !errores.isEmpty();
    }

    public String getDetalleErrores() {
        // An empty detail lets construirResumen leave out the observations heading.
        if (errores == null || errores.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Each error becomes a dash-prefixed line ending in a newline.
        for (String error : errores) {
            sb.append("- ").append(error).append("\n");
        }
        return sb.toString();
    }

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        sb.append("Registros recibidos: ").append(registrosRecibidos).append("\n");
        sb.append("Registros exportados: ").append(registrosExportados).append("\n");
        sb.append("Registros omitidos: ").append(registrosOmitidos).append("\n");

        // The path is absolute, so the summary names the file's location whatever the working
        // directory.
        if (archivoGenerado != null) {
            sb.append("Archivo generado: ").append(archivoGenerado.getAbsolutePath()).append("\n");
        }

        if (tieneErrores()) {
            sb.append("\nObservaciones:\n");
            sb.append(getDetalleErrores());
        }

        return sb.toString();
    }
}
