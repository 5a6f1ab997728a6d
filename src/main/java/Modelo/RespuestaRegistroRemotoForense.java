/*
 * Carries the JSON response of the remote forensic registration, mapped by Jackson through
 * snake_case property names onto these fields. Every String setter trims text and turns null into
 * an empty string. The setters for codigo, estado_registro and estado_correo also uppercase, and
 * the one for firma_hmac lowercases, so comparisons against fixed codes or hex signatures do not
 * depend on the case the server sent.
 */
package Modelo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extra properties in the server's JSON are skipped instead of making deserialisation fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RespuestaRegistroRemotoForense {

    @JsonProperty("version")
    private String version = "";

    @JsonProperty("request_id")
    private String requestId = "";

    /**
     * Primitive, so it is false unless set to true.
     */
    @JsonProperty("ok")
    private boolean ok;

    @JsonProperty("codigo")
    private String codigo = "";

    @JsonProperty("mensaje")
    private String mensaje = "";

    @JsonProperty("estado_registro")
    private String estadoRegistro = "";

    @JsonProperty("id_registro_remoto")
    private String idRegistroRemoto = "";

    @JsonProperty("fecha_hora_servidor")
    private String fechaHoraServidor = "";

    @JsonProperty("estado_correo")
    private String estadoCorreo = "";

    @JsonProperty("firma_hmac")
    private String firmaHmac = "";

    public String getVersion() { return version; }
    public void setVersion(String valor) { version = safe(valor); }

    public String getRequestId() { return requestId; }
    public void setRequestId(String valor) { requestId = safe(valor); }

    public boolean isOk() { return ok; }
    public void setOk(boolean valor) { ok = valor; }

    public String getCodigo() { return codigo; }
    /**
     * Trim, then uppercase, e.g. " abc " becomes "ABC".
     */
    public void setCodigo(String valor) { codigo = safe(valor).toUpperCase(); }

    public String getMensaje() { return mensaje; }
    public void setMensaje(String valor) { mensaje = safe(valor); }

    public String getEstadoRegistro() { return estadoRegistro; }
    public void setEstadoRegistro(String valor) { estadoRegistro = safe(valor).toUpperCase(); }

    public String getIdRegistroRemoto() { return idRegistroRemoto; }
    public void setIdRegistroRemoto(String valor) { idRegistroRemoto = safe(valor); }

    public String getFechaHoraServidor() { return fechaHoraServidor; }
    public void setFechaHoraServidor(String valor) { fechaHoraServidor = safe(valor); }

    public String getEstadoCorreo() { return estadoCorreo; }
    public void setEstadoCorreo(String valor) { estadoCorreo = safe(valor).toUpperCase(); }

    public String getFirmaHmac() { return firmaHmac; }
    /**
     * Lowercased so a hex signature compares equal to a lowercase digest regardless of the
     * server's case.
     */
    public void setFirmaHmac(String valor) { firmaHmac = safe(valor).toLowerCase(); }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
