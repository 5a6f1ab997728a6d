/*
 * Describes one contact between two numbers, with ids that locate the record in either the general
 * event data or another source. Setters normalize input: null origin falls back to
 * LLAMADAS_SMS_GPRS, null or non-positive ids become null, and text is trimmed. referencia() turns
 * the record into a ReferenciaRegistroAnalitico whose ids and traceability key depend on the
 * origin. The timestamp is kept as text and is parsed only when getMomento is called.
 */
package Modelo.Analisis;

import Herramientas.NormalizadorFechaHora;

import java.time.LocalDateTime;

public final class RegistroRelacionSocial360 {

    /**
     * Default origin; also restored when setOrigenDatos receives null.
     */
    private OrigenRegistroAnalitico origenDatos = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private Long idEvento;
    private Long idFuente;
    private Long idRegistro;
    private String numeroA = "";
    private String numeroB = "";
    private String fechaHora = "";

    public OrigenRegistroAnalitico getOrigenDatos() {
        return origenDatos;
    }

    public void setOrigenDatos(OrigenRegistroAnalitico origenDatos) {
        this.origenDatos = origenDatos == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : origenDatos;
    }

    public Long getIdEvento() {
        return idEvento;
    }

    /**
     * Zero and negative ids are stored as null, so a null id here means "unknown" as well as "not
     * set".
     */
    public void setIdEvento(Long idEvento) {
        this.idEvento = idEvento == null || idEvento <= 0L ? null : idEvento;
    }

    public Long getIdFuente() {
        return idFuente;
    }

    public void setIdFuente(Long idFuente) {
        this.idFuente = idFuente == null || idFuente <= 0L ? null : idFuente;
    }

    public Long getIdRegistro() {
        return idRegistro;
    }

    public void setIdRegistro(Long idRegistro) {
        this.idRegistro = idRegistro == null || idRegistro <= 0L ? null : idRegistro;
    }

    public String getNumeroA() {
        return numeroA;
    }

    public void setNumeroA(String numeroA) {
        this.numeroA = limpiar(numeroA);
    }

    public String getNumeroB() {
        return numeroB;
    }

    public void setNumeroB(String numeroB) {
        this.numeroB = limpiar(numeroB);
    }

    public String getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.fechaHora = limpiar(fechaHora);
    }

    /**
     * Re-parses the stored text on every call; the result is whatever
     * NormalizadorFechaHora.intentarParsear gives for it.
     */
    public LocalDateTime getMomento() {
        return NormalizadorFechaHora.intentarParsear(fechaHora);
    }

    /**
     * Builds a new reference on each call. For OTRAS_FUENTES only the source and record ids are
     * copied; for any other origin only the event id is. A missing id prints "?", e.g. source 7
     * with no record gives "OTRAS:id_fuente=7/id_registro=?".
     */
    public ReferenciaRegistroAnalitico referencia() {
        ReferenciaRegistroAnalitico referencia = new ReferenciaRegistroAnalitico();
        referencia.setOrigenDatos(origenDatos);
        if (origenDatos == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            referencia.setIdFuenteOtra(idFuente);
            referencia.setIdRegistroOtraFuente(idRegistro);
            referencia.setClaveTrazabilidad("OTRAS:id_fuente=" + String.valueOf(idFuente == null ? "?" : idFuente)
                    + "/id_registro=" + String.valueOf(idRegistro == null ? "?" : idRegistro));
        } else {
            referencia.setIdEvento(idEvento);
            referencia.setClaveTrazabilidad("GENERAL:id_evento=" + String.valueOf(idEvento == null ? "?" : idEvento));
        }
        return referencia;
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
