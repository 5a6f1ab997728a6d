/*
 * Mutable record of one timed communication between number A and number B, from either the call
 * data or other sources, with trimmed text and ids normalised by its setters.
 * isAtribucionGeneralUnivoca decides whether the record can be tied to a single subscriber.
 * crearReferencia builds a ReferenciaRegistroAnalitico using the same origin-dependent key format
 * as the spatial observation.
 */
package Modelo.Analisis;

import Herramientas.NormalizadorFechaHora;

import java.time.LocalDateTime;

/** Observación temporal; los textos se guardan sin espacios en los extremos. */
public final class ObservacionTemporalUnificada {
    private OrigenRegistroAnalitico origenDatos = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private Long idAbonado;
    private Long idEvento;
    private Long idFuenteOtra;
    private Long idRegistroOtraFuente;
    private long orden;
    private String fechaHora = "";
    private String numeroA = "";
    private String numeroB = "";
    private String descripcionFuente = "";
    /**
     * Kept at zero or above; isAtribucionGeneralUnivoca treats any value above 1 as ambiguous.
     */
    private int cantidadAbonadosSeleccionados = 0;

    public OrigenRegistroAnalitico getOrigenDatos() { return origenDatos; }
    public void setOrigenDatos(OrigenRegistroAnalitico origenDatos) {
        this.origenDatos = origenDatos == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : origenDatos;
    }
    public Long getIdAbonado() { return idAbonado; }
    public void setIdAbonado(Long idAbonado) { this.idAbonado = positivoONulo(idAbonado); }
    public Long getIdEvento() { return idEvento; }
    public void setIdEvento(Long idEvento) { this.idEvento = positivoONulo(idEvento); }
    public Long getIdFuenteOtra() { return idFuenteOtra; }
    public void setIdFuenteOtra(Long idFuenteOtra) { this.idFuenteOtra = positivoONulo(idFuenteOtra); }
    public Long getIdRegistroOtraFuente() { return idRegistroOtraFuente; }
    public void setIdRegistroOtraFuente(Long idRegistroOtraFuente) {
        this.idRegistroOtraFuente = positivoONulo(idRegistroOtraFuente);
    }
    public long getOrden() { return orden; }
    public void setOrden(long orden) { this.orden = Math.max(0L, orden); }
    public String getFechaHora() { return fechaHora; }
    public void setFechaHora(String fechaHora) { this.fechaHora = limpiar(fechaHora); }
    /**
     * Re-parsed from fechaHora on each call, so a reference created later reflects the latest
     * text.
     */
    public LocalDateTime getMomento() { return NormalizadorFechaHora.intentarParsear(fechaHora); }
    public String getNumeroA() { return numeroA; }
    public void setNumeroA(String numeroA) { this.numeroA = limpiar(numeroA); }
    public String getNumeroB() { return numeroB; }
    public void setNumeroB(String numeroB) { this.numeroB = limpiar(numeroB); }
    public String getDescripcionFuente() { return descripcionFuente; }
    public void setDescripcionFuente(String descripcionFuente) {
        this.descripcionFuente = limpiar(descripcionFuente);
    }
    public int getCantidadAbonadosSeleccionados() { return cantidadAbonadosSeleccionados; }
    public void setCantidadAbonadosSeleccionados(int cantidadAbonadosSeleccionados) {
        this.cantidadAbonadosSeleccionados = Math.max(0, cantidadAbonadosSeleccionados);
    }

    /**
     * Records from other sources always count as unambiguous. A calls record counts only with a
     * positive subscriber id and at most one selected subscriber: id 12 with count 1 gives true,
     * id 12 with count 2 gives false, and a null id gives false whatever the count.
     */
    public boolean isAtribucionGeneralUnivoca() {
        if (origenDatos != OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) return true;
        return idAbonado != null && idAbonado > 0 && cantidadAbonadosSeleccionados <= 1;
    }

    /**
     * Same copied fields and key format as the spatial reference, e.g. source 3 and record 9 give
     * OTRAS_FUENTES:3:9, and a missing event id gives LLAMADAS_SMS_GPRS:?. Numbers A and B, the
     * subscriber id and the selection count are not copied.
     */
    public ReferenciaRegistroAnalitico crearReferencia() {
        ReferenciaRegistroAnalitico referencia = new ReferenciaRegistroAnalitico();
        referencia.setOrigenDatos(origenDatos);
        referencia.setIdEvento(idEvento);
        referencia.setIdFuenteOtra(idFuenteOtra);
        referencia.setIdRegistroOtraFuente(idRegistroOtraFuente);
        referencia.setOrden(orden);
        referencia.setMomento(getMomento());
        referencia.setDescripcionFuente(descripcionFuente);
        if (origenDatos == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            referencia.setClaveTrazabilidad("OTRAS_FUENTES:" + valorId(idFuenteOtra) + ":" + valorId(idRegistroOtraFuente));
        } else {
            referencia.setClaveTrazabilidad("LLAMADAS_SMS_GPRS:" + valorId(idEvento));
        }
        return referencia;
    }

    private static String valorId(Long valor) { return valor == null || valor <= 0 ? "?" : Long.toString(valor); }
    private static Long positivoONulo(Long valor) { return valor == null || valor <= 0 ? null : valor; }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
