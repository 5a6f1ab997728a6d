/*
 * Tracks the remote registration of a local forensic report: identifiers, request and response
 * hashes and signatures, the HTTP outcome, a proof file, and two status fields, one for the remote
 * registration and one for the email. Both statuses start as PENDIENTE, and their setters trim and
 * uppercase them. estaCompleto reports true only when the registration is REGISTRADO and the email
 * is ENVIADO. Text setters map null to an empty string; the email address, hashes and signatures
 * are also lowercased, and the counters and ids clamp negatives to zero.
 */
package Modelo;

/**
 * Datos del registro remoto correspondiente a un reporte forense local.
 */
public class RegistroRemotoReporteForense {

    private Long idRegistroLocal;
    private long idReporte;
    private long idSesion;
    private String requestId = "";
    private String correoDestino = "";
    /**
     * Defaults to PENDIENTE, but passing null to its setter stores "" rather than PENDIENTE, and
     * such a record is not complete.
     */
    private String estadoRegistroRemoto = "PENDIENTE";
    private String estadoCorreo = "PENDIENTE";
    /**
     * Kept at zero or more by its setter; the class never increments it.
     */
    private int intentos;
    private String fechaHoraCreacion = "";
    private String fechaHoraUltimoIntento = "";
    private String fechaHoraConfirmacion = "";
    private String idRegistroRemoto = "";
    private String fechaHoraServidor = "";
    private String hashSolicitudSha256 = "";
    private String firmaSolicitudHmac = "";
    private String hashRespuestaSha256 = "";
    private String firmaRespuestaHmac = "";
    /**
     * Boxed, so null means no code has been recorded; the setter stores null as given.
     */
    private Integer codigoHttp;
    private String respuestaServidor = "";
    private String detalleError = "";
    private String rutaComprobante = "";
    private String hashComprobanteSha256 = "";

    public Long getIdRegistroLocal() { return idRegistroLocal; }
    public void setIdRegistroLocal(Long valor) { idRegistroLocal = valor; }
    public long getIdReporte() { return idReporte; }
    /**
     * Negative ids clamp to 0, as do negative session ids in setIdSesion.
     */
    public void setIdReporte(long valor) { idReporte = Math.max(0L, valor); }
    public long getIdSesion() { return idSesion; }
    public void setIdSesion(long valor) { idSesion = Math.max(0L, valor); }
    public String getRequestId() { return requestId; }
    public void setRequestId(String valor) { requestId = safe(valor); }
    public String getCorreoDestino() { return correoDestino; }
    /**
     * Trimmed and lowercased, so the same address typed in different case is stored identically.
     */
    public void setCorreoDestino(String valor) { correoDestino = safe(valor).toLowerCase(); }
    public String getEstadoRegistroRemoto() { return estadoRegistroRemoto; }
    /**
     * Uppercased after trimming, so " registrado " is stored as "REGISTRADO" and matches the check
     * in estaCompleto.
     */
    public void setEstadoRegistroRemoto(String valor) { estadoRegistroRemoto = safe(valor).toUpperCase(); }
    public String getEstadoCorreo() { return estadoCorreo; }
    public void setEstadoCorreo(String valor) { estadoCorreo = safe(valor).toUpperCase(); }
    public int getIntentos() { return intentos; }
    public void setIntentos(int valor) { intentos = Math.max(0, valor); }
    public String getFechaHoraCreacion() { return fechaHoraCreacion; }
    public void setFechaHoraCreacion(String valor) { fechaHoraCreacion = safe(valor); }
    public String getFechaHoraUltimoIntento() { return fechaHoraUltimoIntento; }
    public void setFechaHoraUltimoIntento(String valor) { fechaHoraUltimoIntento = safe(valor); }
    public String getFechaHoraConfirmacion() { return fechaHoraConfirmacion; }
    public void setFechaHoraConfirmacion(String valor) { fechaHoraConfirmacion = safe(valor); }
    public String getIdRegistroRemoto() { return idRegistroRemoto; }
    public void setIdRegistroRemoto(String valor) { idRegistroRemoto = safe(valor); }
    public String getFechaHoraServidor() { return fechaHoraServidor; }
    public void setFechaHoraServidor(String valor) { fechaHoraServidor = safe(valor); }
    public String getHashSolicitudSha256() { return hashSolicitudSha256; }
    /**
     * Hashes and HMAC signatures are all lowercased, so hex text from either case compares equal
     * as stored.
     */
    public void setHashSolicitudSha256(String valor) { hashSolicitudSha256 = safe(valor).toLowerCase(); }
    public String getFirmaSolicitudHmac() { return firmaSolicitudHmac; }
    public void setFirmaSolicitudHmac(String valor) { firmaSolicitudHmac = safe(valor).toLowerCase(); }
    public String getHashRespuestaSha256() { return hashRespuestaSha256; }
    public void setHashRespuestaSha256(String valor) { hashRespuestaSha256 = safe(valor).toLowerCase(); }
    public String getFirmaRespuestaHmac() { return firmaRespuestaHmac; }
    public void setFirmaRespuestaHmac(String valor) { firmaRespuestaHmac = safe(valor).toLowerCase(); }
    public Integer getCodigoHttp() { return codigoHttp; }
    public void setCodigoHttp(Integer valor) { codigoHttp = valor; }
    public String getRespuestaServidor() { return respuestaServidor; }
    public void setRespuestaServidor(String valor) { respuestaServidor = safe(valor); }
    public String getDetalleError() { return detalleError; }
    public void setDetalleError(String valor) { detalleError = safe(valor); }
    public String getRutaComprobante() { return rutaComprobante; }
    public void setRutaComprobante(String valor) { rutaComprobante = safe(valor); }
    public String getHashComprobanteSha256() { return hashComprobanteSha256; }
    public void setHashComprobanteSha256(String valor) { hashComprobanteSha256 = safe(valor).toLowerCase(); }
    /**
     * Both conditions must hold: REGISTRADO with the email still PENDIENTE returns false. Each
     * comparison ignores case.
     */
    public boolean estaCompleto() {
        return "REGISTRADO".equalsIgnoreCase(estadoRegistroRemoto)
                && "ENVIADO".equalsIgnoreCase(estadoCorreo);
    }
    /**
     * Turns null into "" and trims; the callers then apply toLowerCase or toUpperCase to that
     * non-null result.
     */
    private String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
