/*
 * Holds the state of registering a forensic report with a remote service and of sending its
 * associated mail, filled field by field through setters. Text setters trim and treat null as
 * empty, and some also normalise letter case so values compare consistently.
 */
package Modelo;

import java.io.File;

/**
 * Estado del registro remoto de un reporte forense y del envío del correo asociado.
 */
public class ResultadoRegistroRemotoForense {
    private boolean completo;
    private boolean configurado;
    private long idReporte;
    /**
     * Boxed so it can stay null when no local record id has been set.
     */
    private Long idRegistroLocal;
    private String requestId = "";
    /**
     * Both states start as PENDIENTE, but their setters store null as an empty string, not as
     * PENDIENTE, and upper-case anything else, e.g. "enviado" becomes ENVIADO.
     */
    private String estadoRegistroRemoto = "PENDIENTE";
    private String estadoCorreo = "PENDIENTE";
    private String idRegistroRemoto = "";
    private String fechaHoraServidor = "";
    private String correoDestino = "";
    private String mensaje = "";
    private String detalleError = "";
    /**
     * The receipt file is stored as given, possibly null; its hash is kept separately in
     * hashComprobanteSha256.
     */
    private File comprobante;
    private String hashComprobanteSha256 = "";

    public boolean isCompleto() { return completo; }
    public void setCompleto(boolean valor) { completo = valor; }
    public boolean isConfigurado() { return configurado; }
    public void setConfigurado(boolean valor) { configurado = valor; }
    public long getIdReporte() { return idReporte; }
    /**
     * Negative report ids are stored as zero.
     */
    public void setIdReporte(long valor) { idReporte = Math.max(0L, valor); }
    public Long getIdRegistroLocal() { return idRegistroLocal; }
    public void setIdRegistroLocal(Long valor) { idRegistroLocal = valor; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String valor) { requestId = safe(valor); }
    public String getEstadoRegistroRemoto() { return estadoRegistroRemoto; }
    public void setEstadoRegistroRemoto(String valor) { estadoRegistroRemoto = safe(valor).toUpperCase(); }
    public String getEstadoCorreo() { return estadoCorreo; }
    public void setEstadoCorreo(String valor) { estadoCorreo = safe(valor).toUpperCase(); }
    public String getIdRegistroRemoto() { return idRegistroRemoto; }
    public void setIdRegistroRemoto(String valor) { idRegistroRemoto = safe(valor); }
    public String getFechaHoraServidor() { return fechaHoraServidor; }
    public void setFechaHoraServidor(String valor) { fechaHoraServidor = safe(valor); }
    public String getCorreoDestino() { return correoDestino; }
    /**
     * The address and the hash are lower-cased so the same value compares equal regardless of the
     * case it arrived in.
     */
    public void setCorreoDestino(String valor) { correoDestino = safe(valor).toLowerCase(); }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String valor) { mensaje = safe(valor); }
    public String getDetalleError() { return detalleError; }
    public void setDetalleError(String valor) { detalleError = safe(valor); }
    public File getComprobante() { return comprobante; }
    public void setComprobante(File valor) { comprobante = valor; }
    public String getHashComprobanteSha256() { return hashComprobanteSha256; }
    public void setHashComprobanteSha256(String valor) { hashComprobanteSha256 = safe(valor).toLowerCase(); }

    private String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
