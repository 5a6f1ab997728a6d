/*
 * Holds a subscriber identifier, that subscriber's folder, the derived Audio and SMS subfolders,
 * and a provider name. The string fields are kept trimmed and never null. Assigning the subscriber
 * folder rebuilds both subfolder paths, replacing any set earlier, and the availability checks
 * query the file system on every call.
 */
package Mibelio;

import java.io.File;

/**
 * Representa la ubicación de las carpetas de un abonado dentro de un CD.
 */
public class InfoAbonadoCD {

    private String abonado;
    private File carpetaAbonado;
    private File carpetaAudio;
    private File carpetaSMS;
    private String prestataria;

    /**
     * Folders stay null, so every availability check returns false until they are set.
     */
    public InfoAbonadoCD() {
        this.abonado = "";
        this.prestataria = "";
    }

    public InfoAbonadoCD(String abonado, File carpetaAbonado) {
        this.abonado = abonado == null ? "" : abonado.trim();
        this.carpetaAbonado = carpetaAbonado;

        // A null folder leaves both subfolders null.
        if (carpetaAbonado != null) {
            this.carpetaAudio = new File(carpetaAbonado, "Audio");
            this.carpetaSMS = new File(carpetaAbonado, "SMS");
        }

        this.prestataria = "";
    }

    public String getAbonado() {
        return abonado;
    }

    public void setAbonado(String abonado) {
        this.abonado = abonado == null ? "" : abonado.trim();
    }

    public File getCarpetaAbonado() {
        return carpetaAbonado;
    }

    public void setCarpetaAbonado(File carpetaAbonado) {
        this.carpetaAbonado = carpetaAbonado;

        // A non-null folder overwrites subfolders set earlier; null keeps the previous subfolders
        // unchanged.
        if (carpetaAbonado != null) {
            this.carpetaAudio = new File(carpetaAbonado, "Audio");
            this.carpetaSMS = new File(carpetaAbonado, "SMS");
        }
    }

    public File getCarpetaAudio() {
        return carpetaAudio;
    }

    public void setCarpetaAudio(File carpetaAudio) {
        this.carpetaAudio = carpetaAudio;
    }

    public File getCarpetaSMS() {
        return carpetaSMS;
    }

    public void setCarpetaSMS(File carpetaSMS) {
        this.carpetaSMS = carpetaSMS;
    }

    public String getPrestataria() {
        return prestataria;
    }

    public void setPrestataria(String prestataria) {
        this.prestataria = prestataria == null ? "" : prestataria.trim();
    }

    public boolean tieneAudio() {
        // Checked against the disk at call time, so the result can change between calls.
        return carpetaAudio != null && carpetaAudio.exists() && carpetaAudio.isDirectory();
    }

    public boolean tieneSMS() {
        return carpetaSMS != null && carpetaSMS.exists() && carpetaSMS.isDirectory();
    }

    public boolean tieneContenidoImportable() {
        return tieneAudio() || tieneSMS();
    }

    @Override
    public String toString() {
        // The constructors and setters never leave abonado null, so in practice a blank identifier
        // is what shows the placeholder.
        return abonado == null || abonado.trim().isEmpty() ? "Abonado sin identificar" : abonado;
    }
}
