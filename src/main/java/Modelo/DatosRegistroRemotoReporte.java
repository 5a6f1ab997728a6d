/*
 * Mutable record of one remote report emission whose setters normalize on the way in, so getters
 * never return null text or negative numbers. The two ids and the ZIP size are clamped at zero,
 * every text field is trimmed, the operator e-mail and all hash fields are lower-cased, and the
 * CUI index and the emission state are upper-cased. Other text, such as UUIDs, paths and the
 * version, is only trimmed.
 */
package Modelo;

public class DatosRegistroRemotoReporte {

    /**
     * The ids and the byte size start at 0, and their setters keep them at 0 or above.
     */
    private long idReporte;
    private long idSesion;
    private String uuidReporte = "";
    private String uuidSesion = "";
    private String correoOperador = "";
    private String fechaHoraEmision = "";
    private String rutaZipControlada = "";
    private long tamanoZipBytes;
    private String hashZipSha256 = "";
    private String hashDatasetFinal = "";
    private String hashOperacionesFinal = "";
    private String hashRegistroEmisionSha256 = "";
    private String cuiIndex = "";
    private String idLicencia = "";
    private String versionBeldelor = "";
    private String estadoEmision = "";

    public long getIdReporte() { return idReporte; }
    /**
     * Negatives are clamped: -5 is stored as 0, 42 stays 42.
     */
    public void setIdReporte(long valor) { idReporte = Math.max(0L, valor); }
    public long getIdSesion() { return idSesion; }
    public void setIdSesion(long valor) { idSesion = Math.max(0L, valor); }
    public String getUuidReporte() { return uuidReporte; }
    public void setUuidReporte(String valor) { uuidReporte = safe(valor); }
    public String getUuidSesion() { return uuidSesion; }
    public void setUuidSesion(String valor) { uuidSesion = safe(valor); }
    public String getCorreoOperador() { return correoOperador; }
    /**
     * Trimmed and then lower-cased, so mixed-case input is stored in lower case.
     */
    public void setCorreoOperador(String valor) { correoOperador = safe(valor).toLowerCase(); }
    public String getFechaHoraEmision() { return fechaHoraEmision; }
    public void setFechaHoraEmision(String valor) { fechaHoraEmision = safe(valor); }
    public String getRutaZipControlada() { return rutaZipControlada; }
    public void setRutaZipControlada(String valor) { rutaZipControlada = safe(valor); }
    public long getTamanoZipBytes() { return tamanoZipBytes; }
    public void setTamanoZipBytes(long valor) { tamanoZipBytes = Math.max(0L, valor); }
    public String getHashZipSha256() { return hashZipSha256; }
    /**
     * Hash text is lower-cased, so " AB12 " and "ab12" store the same value.
     */
    public void setHashZipSha256(String valor) { hashZipSha256 = safe(valor).toLowerCase(); }
    public String getHashDatasetFinal() { return hashDatasetFinal; }
    public void setHashDatasetFinal(String valor) { hashDatasetFinal = safe(valor).toLowerCase(); }
    public String getHashOperacionesFinal() { return hashOperacionesFinal; }
    public void setHashOperacionesFinal(String valor) { hashOperacionesFinal = safe(valor).toLowerCase(); }
    public String getHashRegistroEmisionSha256() { return hashRegistroEmisionSha256; }
    public void setHashRegistroEmisionSha256(String valor) { hashRegistroEmisionSha256 = safe(valor).toLowerCase(); }
    public String getCuiIndex() { return cuiIndex; }
    /**
     * Upper-cased after trimming, the opposite of the hash fields.
     */
    public void setCuiIndex(String valor) { cuiIndex = safe(valor).toUpperCase(); }
    public String getIdLicencia() { return idLicencia; }
    public void setIdLicencia(String valor) { idLicencia = safe(valor); }
    public String getVersionBeldelor() { return versionBeldelor; }
    public void setVersionBeldelor(String valor) { versionBeldelor = safe(valor); }
    public String getEstadoEmision() { return estadoEmision; }
    public void setEstadoEmision(String valor) { estadoEmision = safe(valor).toUpperCase(); }
    /**
     * Null becomes the empty string, other text is trimmed; every text setter goes through here.
     */
    private String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
