/*
 * Payload for registering a report hash remotely, mapped to snake_case JSON names through Jackson
 * annotations. Every text setter trims and turns null into an empty string. The hash, email and
 * HMAC fields are also lowercased and the CUI index uppercased, so values that differ only in
 * letter case end up identical.
 */
package Modelo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON properties are ignored during deserialization instead of failing it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolicitudRegistroRemotoForense {

    /**
     * Starts with a fixed format identifier; a setter call with null replaces it with an empty
     * string instead of keeping the default.
     */
    @JsonProperty("version")
    private String version = "BELDELOR_REGISTRO_HASH_V1";

    @JsonProperty("request_id")
    private String requestId = "";

    @JsonProperty("timestamp_utc")
    private String timestampUtc = "";

    @JsonProperty("nonce")
    private String nonce = "";

    @JsonProperty("uuid_reporte")
    private String uuidReporte = "";

    @JsonProperty("uuid_sesion")
    private String uuidSesion = "";

    @JsonProperty("cui_index")
    private String cuiIndex = "";

    @JsonProperty("id_licencia")
    private String idLicencia = "";

    @JsonProperty("version_beldelor")
    private String versionBeldelor = "";

    @JsonProperty("fecha_hora_emision")
    private String fechaHoraEmision = "";

    @JsonProperty("hash_zip_sha256")
    private String hashZipSha256 = "";

    /**
     * A primitive, so it is 0 when not set; the setter clamps negative sizes to 0.
     */
    @JsonProperty("tamano_zip_bytes")
    private long tamanoZipBytes;

    @JsonProperty("hash_dataset_final")
    private String hashDatasetFinal = "";

    @JsonProperty("hash_operaciones_final")
    private String hashOperacionesFinal = "";

    @JsonProperty("hash_registro_emision_sha256")
    private String hashRegistroEmisionSha256 = "";

    @JsonProperty("correo_destino")
    private String correoDestino = "";

    /**
     * Lowercased like the hashes, so a signature given in upper-case hex is stored in lower case.
     */
    @JsonProperty("firma_hmac")
    private String firmaHmac = "";

    public String getVersion() { return version; }
    public void setVersion(String valor) { version = safe(valor); }

    public String getRequestId() { return requestId; }
    public void setRequestId(String valor) { requestId = safe(valor); }

    public String getTimestampUtc() { return timestampUtc; }
    public void setTimestampUtc(String valor) { timestampUtc = safe(valor); }

    public String getNonce() { return nonce; }
    public void setNonce(String valor) { nonce = safe(valor); }

    public String getUuidReporte() { return uuidReporte; }
    public void setUuidReporte(String valor) { uuidReporte = safe(valor); }

    public String getUuidSesion() { return uuidSesion; }
    public void setUuidSesion(String valor) { uuidSesion = safe(valor); }

    public String getCuiIndex() { return cuiIndex; }
    /**
     * Uppercased after trimming, for example " ab12 " becomes "AB12".
     */
    public void setCuiIndex(String valor) { cuiIndex = safe(valor).toUpperCase(); }

    public String getIdLicencia() { return idLicencia; }
    public void setIdLicencia(String valor) { idLicencia = safe(valor); }

    public String getVersionBeldelor() { return versionBeldelor; }
    public void setVersionBeldelor(String valor) { versionBeldelor = safe(valor); }

    public String getFechaHoraEmision() { return fechaHoraEmision; }
    public void setFechaHoraEmision(String valor) { fechaHoraEmision = safe(valor); }

    public String getHashZipSha256() { return hashZipSha256; }
    public void setHashZipSha256(String valor) { hashZipSha256 = safe(valor).toLowerCase(); }

    public long getTamanoZipBytes() { return tamanoZipBytes; }
    public void setTamanoZipBytes(long valor) { tamanoZipBytes = Math.max(0L, valor); }

    public String getHashDatasetFinal() { return hashDatasetFinal; }
    public void setHashDatasetFinal(String valor) { hashDatasetFinal = safe(valor).toLowerCase(); }

    public String getHashOperacionesFinal() { return hashOperacionesFinal; }
    public void setHashOperacionesFinal(String valor) {
        hashOperacionesFinal = safe(valor).toLowerCase();
    }

    public String getHashRegistroEmisionSha256() { return hashRegistroEmisionSha256; }
    public void setHashRegistroEmisionSha256(String valor) {
        hashRegistroEmisionSha256 = safe(valor).toLowerCase();
    }

    public String getCorreoDestino() { return correoDestino; }
    public void setCorreoDestino(String valor) { correoDestino = safe(valor).toLowerCase(); }

    public String getFirmaHmac() { return firmaHmac; }
    public void setFirmaHmac(String valor) { firmaHmac = safe(valor).toLowerCase(); }

    /**
     * An instance method here, unlike the static helper in the other request classes, with the
     * same null-to-empty and trim behaviour.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
