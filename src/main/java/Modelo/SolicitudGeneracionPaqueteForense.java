/*
 * Carries the options for building a session's ZIP evidence package: the session id, the
 * destination file, three inclusion flags that all default to true, and free-text notes. Only
 * setIdSesion and setObservaciones normalize input; the destination file is stored as given and
 * starts null.
 */
package Modelo;

import java.io.File;

/**
 * Parámetros para generar el paquete ZIP de evidencia de una sesión.
 */
public class SolicitudGeneracionPaqueteForense {

    private long idSesion = 0L;
    private File archivoZipDestino = null;
    private boolean incluirExportaciones = true;
    private boolean incluirRevisiones = true;
    private boolean incluirDatasetFinal = true;
    private String observaciones = "";

    public long getIdSesion() {
        return idSesion;
    }

    public void setIdSesion(long idSesion) {
        // Negative ids are clamped, so -7 stores 0, and 0 is the only non-positive value this
        // field can hold.
        this.idSesion = Math.max(0L, idSesion);
    }

    public File getArchivoZipDestino() {
        return archivoZipDestino;
    }

    public void setArchivoZipDestino(File archivoZipDestino) {
        this.archivoZipDestino = archivoZipDestino;
    }

    public boolean isIncluirExportaciones() {
        return incluirExportaciones;
    }

    public void setIncluirExportaciones(boolean incluirExportaciones) {
        this.incluirExportaciones = incluirExportaciones;
    }

    public boolean isIncluirRevisiones() {
        return incluirRevisiones;
    }

    public void setIncluirRevisiones(boolean incluirRevisiones) {
        this.incluirRevisiones = incluirRevisiones;
    }

    public boolean isIncluirDatasetFinal() {
        return incluirDatasetFinal;
    }

    public void setIncluirDatasetFinal(boolean incluirDatasetFinal) {
        this.incluirDatasetFinal = incluirDatasetFinal;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        // Null becomes an empty string and other text is trimmed, so getObservaciones never
        // returns null.
        this.observaciones = observaciones == null ? "" : observaciones.trim();
    }
}
