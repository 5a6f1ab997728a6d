/*
 * Copies the identifying fields of a RegistroAnaliticoUnificado into a small normalized reference
 * and derives a short visible code from them. Each setter normalizes its value: a null origin
 * falls back to LLAMADAS_SMS_GPRS, zero or negative ids become null, a negative order becomes
 * zero, and null strings become empty trimmed strings. desde copies through those setters, so
 * copied data follows the same rules.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

public final class ReferenciaRegistroAnalitico {
    /**
     * Restored by setOrigenDatos when it receives null, so getOrigenDatos never returns null.
     */
    private OrigenRegistroAnalitico origenDatos = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private Long idEvento;
    private Long idFuenteOtra;
    private Long idRegistroOtraFuente;
    private long orden;
    private LocalDateTime momento;
    private String claveTrazabilidad = "";
    private String descripcionFuente = "";

    /**
     * A null registro yields the defaults: null ids, order 0, null moment and empty strings.
     * Otherwise, an event id of 0 or -5 is stored as null.
     */
    public static ReferenciaRegistroAnalitico desde(RegistroAnaliticoUnificado registro) {
        ReferenciaRegistroAnalitico referencia = new ReferenciaRegistroAnalitico();
        if (registro == null) return referencia;
        referencia.setOrigenDatos(registro.getOrigenDatos());
        referencia.setIdEvento(registro.getIdEvento());
        referencia.setIdFuenteOtra(registro.getIdFuenteOtra());
        referencia.setIdRegistroOtraFuente(registro.getIdRegistroOtraFuente());
        referencia.setOrden(registro.getOrden());
        referencia.setMomento(registro.getMomentoTemporal());
        referencia.setClaveTrazabilidad(registro.getClaveTrazabilidad());
        referencia.setDescripcionFuente(registro.getDescripcionFuente());
        return referencia;
    }

    public OrigenRegistroAnalitico getOrigenDatos() { return origenDatos; }
    public void setOrigenDatos(OrigenRegistroAnalitico origenDatos) { this.origenDatos = origenDatos == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : origenDatos; }

    public Long getIdEvento() { return idEvento; }
    public void setIdEvento(Long idEvento) { this.idEvento = positivoONulo(idEvento); }

    public Long getIdFuenteOtra() { return idFuenteOtra; }
    public void setIdFuenteOtra(Long idFuenteOtra) { this.idFuenteOtra = positivoONulo(idFuenteOtra); }

    public Long getIdRegistroOtraFuente() { return idRegistroOtraFuente; }
    public void setIdRegistroOtraFuente(Long idRegistroOtraFuente) { this.idRegistroOtraFuente = positivoONulo(idRegistroOtraFuente); }

    public long getOrden() { return orden; }
    /**
     * Clamps negatives, so -3 is stored as 0.
     */
    public void setOrden(long orden) { this.orden = Math.max(0L, orden); }

    public LocalDateTime getMomento() { return momento; }
    public void setMomento(LocalDateTime momento) { this.momento = momento; }

    public String getClaveTrazabilidad() { return claveTrazabilidad; }
    public void setClaveTrazabilidad(String claveTrazabilidad) { this.claveTrazabilidad = limpiar(claveTrazabilidad); }

    public String getDescripcionFuente() { return descripcionFuente; }

    /**
     * The event id wins: idEvento 42 gives "G:42" whatever the other ids are. Without it, both
     * other-source ids are needed, so 7 and 15 give "O:7:15". If only one or neither is set, the
     * result is empty.
     */
    public String getReferenciaVisible() {
        if (idEvento != null && idEvento > 0L) return "G:" + idEvento;
        if (idFuenteOtra != null && idFuenteOtra > 0L && idRegistroOtraFuente != null && idRegistroOtraFuente > 0L) {
            return "O:" + idFuenteOtra + ":" + idRegistroOtraFuente;
        }
        return "";
    }

    public void setDescripcionFuente(String descripcionFuente) { this.descripcionFuente = limpiar(descripcionFuente); }

    /**
     * Zero and negatives collapse to null, so an absent id has a single representation.
     */
    private static Long positivoONulo(Long valor) { return valor == null || valor <= 0L ? null : valor; }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
