/*
 * Reports the outcome of a forensic export: status, generated file, message, counts of exported
 * and skipped records, and notes. The status starts as FALLIDA and a null passed to setEstado is
 * replaced by FALLIDA, so getEstado never returns null. Counts are clamped to zero or more, and
 * text is trimmed with null stored as empty.
 */
package Modelo;

import java.io.File;

public class ResultadoExportacionForense {

    private EstadoExportacionForense estado = EstadoExportacionForense.FALLIDA;
    /**
     * Null until a file is set, and the setter accepts null, so callers must check it before use.
     */
    private File archivoGenerado = null;
    private String mensaje = "";
    private int cantidadRegistrosExportados = 0;
    private int cantidadRegistrosOmitidos = 0;
    private String observaciones = "";

    public EstadoExportacionForense getEstado() {
        return estado;
    }

    public void setEstado(EstadoExportacionForense estado) {
        this.estado = estado == null ? EstadoExportacionForense.FALLIDA : estado;
    }

    public File getArchivoGenerado() {
        return archivoGenerado;
    }

    public void setArchivoGenerado(File archivoGenerado) {
        this.archivoGenerado = archivoGenerado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = safe(mensaje);
    }

    public int getCantidadRegistrosExportados() {
        return cantidadRegistrosExportados;
    }

    public void setCantidadRegistrosExportados(int cantidadRegistrosExportados) {
        // Clamps negatives, e.g. -2 is stored as 0.
        this.cantidadRegistrosExportados = Math.max(0, cantidadRegistrosExportados);
    }

    public int getCantidadRegistrosOmitidos() {
        return cantidadRegistrosOmitidos;
    }

    public void setCantidadRegistrosOmitidos(int cantidadRegistrosOmitidos) {
        this.cantidadRegistrosOmitidos = Math.max(0, cantidadRegistrosOmitidos);
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = safe(observaciones);
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
