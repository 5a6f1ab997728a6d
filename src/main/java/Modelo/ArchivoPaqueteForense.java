/*
 * Describes one file entry of a forensic package: its category, relative and absolute paths, size,
 * SHA-256 hash and notes, with setters that normalise each value as it is stored.
 */
package Modelo;

public class ArchivoPaqueteForense {

    private String categoria = "";
    private String rutaRelativa = "";
    private String rutaAbsoluta = "";
    private long tamanoBytes = 0;
    private String hashSha256 = "";
    private String observaciones = "";

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = safe(categoria);
    }

    public String getRutaRelativa() {
        return rutaRelativa;
    }

    public void setRutaRelativa(String rutaRelativa) {
        // Backslashes become forward slashes, so docs\a.txt is stored as docs/a.txt and paths
        // compare equal whichever separator was used.
        this.rutaRelativa = safe(rutaRelativa).replace('\\', '/');
    }

    public String getRutaAbsoluta() {
        return rutaAbsoluta;
    }

    public void setRutaAbsoluta(String rutaAbsoluta) {
        this.rutaAbsoluta = safe(rutaAbsoluta);
    }

    public long getTamanoBytes() {
        return tamanoBytes;
    }

    public void setTamanoBytes(long tamanoBytes) {
        // Negative sizes are stored as 0.
        this.tamanoBytes = Math.max(0L, tamanoBytes);
    }

    public String getHashSha256() {
        return hashSha256;
    }

    public void setHashSha256(String hashSha256) {
        // Lower-cased so hex digests compare equal regardless of the case they arrived in.
        this.hashSha256 = safe(hashSha256).toLowerCase();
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
