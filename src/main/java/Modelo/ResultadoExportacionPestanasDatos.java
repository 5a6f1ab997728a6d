/*
 * Collects the outcome of a tab data export (success and cancel flags, the output file, an
 * exported record count, a parts count and notes) and renders it as text with construirResumen.
 * There is no setter for the record count, so it starts at zero and grows only through
 * incrementarRegistrosExportados, one call per record.
 */
package Modelo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoExportacionPestanasDatos {

    private boolean exitoso;
    private boolean cancelado;
    private File archivo;
    private long registrosExportados;
    private int partesGeneradas;
    /**
     * mensaje starts as null, but getMensaje maps null to "", so readers and construirResumen
     * never receive null.
     */
    private String mensaje;
    private final List<String> observaciones = new ArrayList<>();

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

    public File getArchivo() {
        return archivo;
    }

    public void setArchivo(File archivo) {
        this.archivo = archivo;
    }

    public long getRegistrosExportados() {
        return registrosExportados;
    }

    public void incrementarRegistrosExportados() {
        this.registrosExportados++;
    }

    public int getPartesGeneradas() {
        return partesGeneradas;
    }

    public void setPartesGeneradas(int partesGeneradas) {
        // A negative parts count is stored as 0, which construirResumen then leaves out of the
        // text.
        this.partesGeneradas = Math.max(0, partesGeneradas);
    }

    public String getMensaje() {
        return mensaje == null ? "" : mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje == null ? "" : mensaje.trim();
    }

    public void agregarObservacion(String observacion) {
        if (observacion != null && !observacion.trim().isEmpty()) {
            observaciones.add(observacion.trim());
        }
    }

    public List<String> getObservaciones() {
        return Collections.unmodifiableList(observaciones);
    }

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        // An empty message falls back to a completed or not completed line chosen by exitoso
        // alone.
        sb.append(getMensaje().isEmpty()
                ? (exitoso ? "Exportación completada." : "Exportación no completada.")
                : getMensaje());
        sb.append("\nRegistros exportados: ").append(registrosExportados);
        if (partesGeneradas > 0) {
            sb.append("\nArchivos/partes generados: ").append(partesGeneradas);
        }
        if (archivo != null) {
            sb.append("\nArchivo final: ").append(archivo.getAbsolutePath());
        }
        // Notes are appended as "- " lines directly after the other lines, with no heading, e.g.
        // two notes add two lines at the end.
        for (String observacion : observaciones) {
            sb.append("\n- ").append(observacion);
        }
        return sb.toString();
    }
}
