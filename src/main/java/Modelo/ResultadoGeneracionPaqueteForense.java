/*
 * Carries the outcome of building a forensic package: a success flag, a message, the report id and
 * UUID, the ZIP and its SHA-256 file, controlled copies of the ZIP and the PDF report, four
 * SHA-256 strings, the ZIP size, a file count and notes. It has no summary method; its setters
 * normalise input so that later comparisons and output stay consistent. Text setters trim and turn
 * null into "", the hash setters also lowercase, and the numeric setters store negative input as
 * zero.
 */
package Modelo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResultadoGeneracionPaqueteForense {
    private boolean exitoso = false;
    private String mensaje = "";
    /**
     * idReporte stays null until a report id is set, so null here means no report id has been
     * assigned.
     */
    private Long idReporte = null;
    private String uuidReporte = "";
    private File archivoZip = null;
    private File archivoSha256 = null;
    private File copiaControladaZip = null;
    private File informePdfControlado = null;
    private String hashZipSha256 = "";
    private String hashInformePdfSha256 = "";
    private String hashManifiestoSha256 = "";
    private String hashAbonadosFinalSha256 = "";
    private long tamanoZipBytes = 0L;
    private int cantidadArchivos = 0;
    private List<String> observaciones = new ArrayList<>();

    public boolean isExitoso() { return exitoso; }
    public void setExitoso(boolean exitoso) { this.exitoso = exitoso; }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = safe(mensaje); }
    public Long getIdReporte() { return idReporte; }
    public void setIdReporte(Long idReporte) { this.idReporte = idReporte; }
    public String getUuidReporte() { return uuidReporte; }
    public void setUuidReporte(String uuidReporte) { this.uuidReporte = safe(uuidReporte); }
    public File getArchivoZip() { return archivoZip; }
    public void setArchivoZip(File archivoZip) { this.archivoZip = archivoZip; }
    public File getArchivoSha256() { return archivoSha256; }
    public void setArchivoSha256(File archivoSha256) { this.archivoSha256 = archivoSha256; }
    public File getCopiaControladaZip() { return copiaControladaZip; }
    public void setCopiaControladaZip(File copiaControladaZip) { this.copiaControladaZip = copiaControladaZip; }
    public File getInformePdfControlado() { return informePdfControlado; }
    public void setInformePdfControlado(File informePdfControlado) { this.informePdfControlado = informePdfControlado; }
    public String getHashZipSha256() { return hashZipSha256; }
    /**
     * Lowercasing lets hex digests be compared with equals regardless of the case they arrived in,
     * e.g. "AB12" is stored as "ab12"; null becomes "". The other three hash setters work the same
     * way.
     */
    public void setHashZipSha256(String v) { this.hashZipSha256 = safe(v).toLowerCase(); }
    public String getHashInformePdfSha256() { return hashInformePdfSha256; }
    public void setHashInformePdfSha256(String v) { this.hashInformePdfSha256 = safe(v).toLowerCase(); }
    public String getHashManifiestoSha256() { return hashManifiestoSha256; }
    public void setHashManifiestoSha256(String v) { this.hashManifiestoSha256 = safe(v).toLowerCase(); }
    public String getHashAbonadosFinalSha256() { return hashAbonadosFinalSha256; }
    public void setHashAbonadosFinalSha256(String v) { this.hashAbonadosFinalSha256 = safe(v).toLowerCase(); }
    public long getTamanoZipBytes() { return tamanoZipBytes; }
    /**
     * Negative sizes are stored as 0, and setCantidadArchivos applies the same rule to the file
     * count.
     */
    public void setTamanoZipBytes(long v) { this.tamanoZipBytes = Math.max(0L, v); }
    public int getCantidadArchivos() { return cantidadArchivos; }
    public void setCantidadArchivos(int v) { this.cantidadArchivos = Math.max(0, v); }
    /**
     * The list itself is returned, so callers can change it directly. setObservaciones keeps the
     * caller's list reference, and a null argument installs a fresh empty list so that
     * agregarObservacion never meets null.
     */
    public List<String> getObservaciones() { return observaciones; }
    public void setObservaciones(List<String> observaciones) { this.observaciones = observaciones == null ? new ArrayList<>() : observaciones; }
    /**
     * Null or blank notes are ignored; all others are added trimmed.
     */
    public void agregarObservacion(String valor) { if (valor != null && !valor.trim().isEmpty()) this.observaciones.add(valor.trim()); }
    /**
     * Every text setter in this class goes through this helper: null becomes "" and surrounding
     * whitespace is removed.
     */
    private String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
