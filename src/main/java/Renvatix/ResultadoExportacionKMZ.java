/*
 * Collects the outcome of a KMZ export: success and cancel flags, a message, the output file,
 * record counts and a limited list of warnings. The setters keep counts at zero or above. Error
 * text is trimmed and blank entries are dropped. Only the first 200 entries are kept word for
 * word, and later ones are only counted. getDetalleErrores shows the count as one final line, and
 * construirResumen adds that detail after the counts and the file path.
 */
package Renvatix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de una exportación KMZ.
 *
 * Concentra el archivo generado, el resumen de registros y los errores
 * no bloqueantes detectados durante la exportación.
 */
public class ResultadoExportacionKMZ {

    /**
     * Limit on stored error lines in both setErrores and agregarError; past it, errors only add to
     * erroresAdicionales.
     */
    private static final int MAX_ERRORES_DETALLADOS = 200;

    private boolean exitoso = false;
    private boolean cancelado = false;
    private String mensaje = "";
    private File archivoGenerado = null;

    private int registrosRecibidos = 0;
    private int registrosExportados = 0;
    private int registrosOmitidos = 0;

    private List<String> errores = new ArrayList<>();
    private int erroresAdicionales = 0;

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
        // Replaces the list with a new one and resets the overflow count. Only the first 200
        // entries are checked; blank ones among them are dropped without being counted. Every
        // entry after index 199 counts as additional, even a blank one. Example: 250 entries with
        // 3 blanks in the first 200 keep 197 and report 50 more.
        this.errores = new ArrayList<>();
        erroresAdicionales = 0;
        if (errores == null || errores.isEmpty()) {
            return;
        }

        int limite = Math.min(MAX_ERRORES_DETALLADOS, errores.size());
        for (int i = 0; i < limite; i++) {
            String error = errores.get(i);
            if (error != null && !error.trim().isEmpty()) {
                this.errores.add(error.trim());
            }
        }
        this.erroresAdicionales = Math.max(0, errores.size() - limite);
    }

    public void incrementarExportados() {
        this.registrosExportados++;
    }

    public void incrementarOmitidos() {
        this.registrosOmitidos++;
    }

    public void agregarError(String error) {
        if (error != null && !error.trim().isEmpty()) {
            // Past the limit, each further non-blank error only raises the count.
            if (errores.size() < MAX_ERRORES_DETALLADOS) {
                errores.add(error.trim());
            } else {
                erroresAdicionales++;
            }
        }
    }

    public boolean tieneErrores() {
        // Looks only at stored lines, so errors that were only counted do not make this true.
        return errores != null && !errores.isEmpty();
    }

    public String getDetalleErrores() {
        if (errores == null || errores.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String error : errores) {
            sb.append("- ").append(error).append("\n");
        }
        if (erroresAdicionales > 0) {
            // Added only when something was left out, as one final line after the stored errors.
            sb.append("- ... y ").append(erroresAdicionales)
                    .append(" observación(es) adicional(es) omitidas del detalle para proteger la memoria.\n");
        }
        return sb.toString();
    }

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        sb.append("Registros recibidos: ").append(registrosRecibidos).append("\n");
        sb.append("Registros exportados: ").append(registrosExportados).append("\n");
        sb.append("Registros omitidos: ").append(registrosOmitidos).append("\n");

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
