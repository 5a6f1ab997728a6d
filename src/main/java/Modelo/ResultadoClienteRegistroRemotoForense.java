/*
 * Gathers what a client learned from one exchange with the remote registration service: whether
 * transport succeeded, whether the response was judged authentic, the HTTP code, both bodies with
 * their SHA-256 hashes and HMAC signatures, an error detail and the parsed response. The text
 * setters trim and map null to empty, and the hash and signature setters also lowercase.
 */
package Modelo;

public class ResultadoClienteRegistroRemotoForense {

    /**
     * The two flags are set independently; nothing here derives authenticity from transport
     * success, so the caller must set each one.
     */
    private boolean transporteExitoso;
    private boolean respuestaAutentica;
    /**
     * Stays 0 until set and is stored without range checks.
     */
    private int codigoHttp;
    /**
     * Bodies are trimmed on set, so a hash taken over a body with surrounding whitespace will not
     * match one recomputed from the stored text.
     */
    private String cuerpoSolicitud = "";
    private String hashSolicitudSha256 = "";
    private String firmaSolicitudHmac = "";
    private String cuerpoRespuesta = "";
    private String hashRespuestaSha256 = "";
    private String firmaRespuestaHmac = "";
    private String detalleError = "";
    /**
     * Null until setRespuesta is called with a value; the setter also accepts null.
     */
    private RespuestaRegistroRemotoForense respuesta;

    public boolean isTransporteExitoso() { return transporteExitoso; }
    public void setTransporteExitoso(boolean valor) { transporteExitoso = valor; }

    public boolean isRespuestaAutentica() { return respuestaAutentica; }
    public void setRespuestaAutentica(boolean valor) { respuestaAutentica = valor; }

    public int getCodigoHttp() { return codigoHttp; }
    public void setCodigoHttp(int valor) { codigoHttp = valor; }

    public String getCuerpoSolicitud() { return cuerpoSolicitud; }
    public void setCuerpoSolicitud(String valor) { cuerpoSolicitud = safe(valor); }

    public String getHashSolicitudSha256() { return hashSolicitudSha256; }
    public void setHashSolicitudSha256(String valor) { hashSolicitudSha256 = safe(valor).toLowerCase(); }

    public String getFirmaSolicitudHmac() { return firmaSolicitudHmac; }
    public void setFirmaSolicitudHmac(String valor) { firmaSolicitudHmac = safe(valor).toLowerCase(); }

    public String getCuerpoRespuesta() { return cuerpoRespuesta; }
    public void setCuerpoRespuesta(String valor) { cuerpoRespuesta = safe(valor); }

    public String getHashRespuestaSha256() { return hashRespuestaSha256; }
    public void setHashRespuestaSha256(String valor) { hashRespuestaSha256 = safe(valor).toLowerCase(); }

    public String getFirmaRespuestaHmac() { return firmaRespuestaHmac; }
    public void setFirmaRespuestaHmac(String valor) { firmaRespuestaHmac = safe(valor).toLowerCase(); }

    public String getDetalleError() { return detalleError; }
    public void setDetalleError(String valor) { detalleError = safe(valor); }

    public RespuestaRegistroRemotoForense getRespuesta() { return respuesta; }
    public void setRespuesta(RespuestaRegistroRemotoForense valor) { respuesta = valor; }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
