/*
 * Carries a record count, a digest and a flag for whether the full universe was traversed. The
 * count is clamped to zero or more, and the digest is trimmed and lowercased, with null becoming
 * "".
 */
package Modelo.Analisis;

/** Evidencia mínima de consistencia del universo documental procesado. */
public final class IntegridadUniversoAnalitico {
    private long registros;
    private String sha256 = "";
    private boolean recorridoCompleto;

    public long getRegistros() { return registros; }
    public void setRegistros(long registros) { this.registros = Math.max(0L, registros); }
    public String getSha256() { return sha256; }
    public void setSha256(String sha256) {
        this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase();
    }
    public boolean isRecorridoCompleto() { return recorridoCompleto; }
    public void setRecorridoCompleto(boolean recorridoCompleto) {
        this.recorridoCompleto = recorridoCompleto;
    }
}
