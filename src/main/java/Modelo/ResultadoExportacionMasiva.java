/*
 * Holds the outcome of a bulk export: success and cancel flags, the produced file, counts of
 * records received, exported and omitted, a count of internal files, a message and a list of
 * notes. construirResumen turns these into readable text. Count setters store negative input as
 * zero and the message setter trims, so the summary never shows a negative count or a padded
 * message. The exported and omitted counts can also grow one at a time through the increment
 * methods while the export runs.
 */
package Modelo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Metadatos y resultado de una exportación masiva.
 */
public final class ResultadoExportacionMasiva {

    private boolean exitoso;
    private boolean cancelado;
    private File archivoGenerado;
    private long registrosRecibidos;
    private long registrosExportados;
    private long registrosOmitidos;
    private int archivosInternos;
    private String mensaje = "";
    /**
     * The list is final and only grows through agregarObservacion; getObservaciones returns a
     * read-only view of it, so callers see later additions but cannot change the list.
     */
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

    public File getArchivoGenerado() {
        return archivoGenerado;
    }

    public void setArchivoGenerado(File archivoGenerado) {
        this.archivoGenerado = archivoGenerado;
    }

    public long getRegistrosRecibidos() {
        return registrosRecibidos;
    }

    public void setRegistrosRecibidos(long registrosRecibidos) {
        // Negative input is stored as zero, e.g. -5 becomes 0; the other count setters follow the
        // same rule.
        this.registrosRecibidos = Math.max(0L, registrosRecibidos);
    }

    public long getRegistrosExportados() {
        return registrosExportados;
    }

    public void setRegistrosExportados(long registrosExportados) {
        this.registrosExportados = Math.max(0L, registrosExportados);
    }

    public void incrementarExportados() {
        // The increment continues from whatever value a setter stored earlier; it does not reset
        // the count.
        registrosExportados++;
    }

    public long getRegistrosOmitidos() {
        return registrosOmitidos;
    }

    public void setRegistrosOmitidos(long registrosOmitidos) {
        this.registrosOmitidos = Math.max(0L, registrosOmitidos);
    }

    public void incrementarOmitidos() {
        registrosOmitidos++;
    }

    public int getArchivosInternos() {
        return archivosInternos;
    }

    public void setArchivosInternos(int archivosInternos) {
        this.archivosInternos = Math.max(0, archivosInternos);
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje == null ? "" : mensaje.trim();
    }

    public void agregarObservacion(String observacion) {
        // Null or blank notes are dropped, and the rest are stored trimmed, e.g. "  sin datos " is
        // stored as "sin datos".
        if (observacion != null && !observacion.trim().isEmpty()) {
            observaciones.add(observacion.trim());
        }
    }

    public List<String> getObservaciones() {
        return Collections.unmodifiableList(observaciones);
    }

    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        // A non-empty message wins; otherwise the line depends only on exitoso. cancelado is not
        // read here, so a cancelled export with no message reads "Exportación no completada."
        sb.append(mensaje != null && !mensaje.isEmpty() ? mensaje : exitoso ? "Exportación completada." : "Exportación no completada.");
        sb.append("\n\nRegistros recibidos: ").append(registrosRecibidos);
        sb.append("\nRegistros exportados: ").append(registrosExportados);
        sb.append("\nRegistros omitidos: ").append(registrosOmitidos);
        // The parts line and the final path line appear only when there is something to show: zero
        // parts or a null file leaves them out.
        if (archivosInternos > 0) {
            sb.append("\nArchivos/partes generados: ").append(archivosInternos);
        }
        if (archivoGenerado != null) {
            sb.append("\nArchivo final: ").append(archivoGenerado.getAbsolutePath());
        }
        if (!observaciones.isEmpty()) {
            sb.append("\n\nObservaciones:");
            for (String observacion : observaciones) {
                sb.append("\n- ").append(observacion);
            }
        }
        return sb.toString();
    }
}
