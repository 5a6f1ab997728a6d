/*
 * Mutable record of one located observation from either the call/SMS/GPRS data or other sources,
 * with ids, timestamp text, cell, place names and antenna geometry. Setters normalise input: null
 * text becomes empty, non-positive ids become null, a negative order becomes zero and a null
 * origin falls back to the calls origin. crearReferencia turns the current state into a
 * ReferenciaRegistroAnalitico whose traceability key is shaped by the origin.
 */
package Modelo.Analisis;

import Herramientas.NormalizadorFechaHora;

import java.time.LocalDateTime;

/** Observación georreferencial; los textos se guardan sin espacios en los extremos. */
public final class ObservacionEspacialUnificada {
    /**
     * Starts as the calls origin, and setOrigenDatos restores that value on null, so
     * crearReferencia always branches on a non-null origin.
     */
    private OrigenRegistroAnalitico origenDatos = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private Long idAbonado;
    private Long idEvento;
    private Long idFuenteOtra;
    private Long idRegistroOtraFuente;
    private long orden;
    private String fechaHora = "";
    private String numeroA = "";
    private String origenNormalizado = "";
    private String descripcionFuente = "";
    /**
     * Place names, coordinates, radius, azimuth and aperture are all held as text; no numeric
     * parsing or range check happens here.
     */
    private String celda = "", localidad = "", provincia = "";
    private String latitud = "", longitud = "", radioCobertura = "", azimut = "", aperturaHorizontal = "";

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
    public void setIdRegistroOtraFuente(Long idRegistroOtraFuente) { this.idRegistroOtraFuente = positivoONulo(idRegistroOtraFuente); }
    public long getOrden() { return orden; }
    public void setOrden(long orden) { this.orden = Math.max(0L, orden); }
    public String getFechaHora() { return fechaHora; }
    public void setFechaHora(String fechaHora) { this.fechaHora = limpiar(fechaHora); }
    /**
     * Parsed from the stored text through NormalizadorFechaHora on each call rather than cached,
     * so it follows any later setFechaHora.
     */
    public LocalDateTime getMomento() { return NormalizadorFechaHora.intentarParsear(fechaHora); }
    public String getNumeroA() { return numeroA; }
    public void setNumeroA(String numeroA) { this.numeroA = limpiar(numeroA); }
    public String getOrigenNormalizado() { return origenNormalizado; }
    public void setOrigenNormalizado(String origenNormalizado) { this.origenNormalizado = limpiar(origenNormalizado); }
    public String getDescripcionFuente() { return descripcionFuente; }
    public void setDescripcionFuente(String descripcionFuente) { this.descripcionFuente = limpiar(descripcionFuente); }
    public String getCelda() { return celda; }
    public void setCelda(String celda) { this.celda = limpiar(celda); }
    public String getLocalidad() { return localidad; }
    public void setLocalidad(String localidad) { this.localidad = limpiar(localidad); }
    public String getProvincia() { return provincia; }
    public void setProvincia(String provincia) { this.provincia = limpiar(provincia); }
    public String getLatitud() { return latitud; }
    public void setLatitud(String latitud) { this.latitud = limpiar(latitud); }
    public String getLongitud() { return longitud; }
    public void setLongitud(String longitud) { this.longitud = limpiar(longitud); }
    public String getRadioCobertura() { return radioCobertura; }
    public void setRadioCobertura(String radioCobertura) { this.radioCobertura = limpiar(radioCobertura); }
    public String getAzimut() { return azimut; }
    public void setAzimut(String azimut) { this.azimut = limpiar(azimut); }
    public String getAperturaHorizontal() { return aperturaHorizontal; }
    public void setAperturaHorizontal(String aperturaHorizontal) { this.aperturaHorizontal = limpiar(aperturaHorizontal); }

    /**
     * Copies origin, the three ids, order, parsed moment and source description into a new
     * reference; idAbonado, the number, place names and geometry are not carried over.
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
        // For other sources the key joins source id and record id, e.g. ids 7 and 42 give
        // OTRAS_FUENTES:7:42; for any other origin it uses the event id alone, e.g.
        // LLAMADAS_SMS_GPRS:15. A missing id is written as ?, giving e.g. OTRAS_FUENTES:7:?.
        if (origenDatos == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            referencia.setClaveTrazabilidad("OTRAS_FUENTES:" + valor(idFuenteOtra) + ":" + valor(idRegistroOtraFuente));
        } else {
            referencia.setClaveTrazabilidad("LLAMADAS_SMS_GPRS:" + valor(idEvento));
        }
        return referencia;
    }

    /**
     * Maps null or non-positive ids to ? so every slot of the trace key holds something.
     */
    private static String valor(Long valor) { return valor == null || valor <= 0 ? "?" : Long.toString(valor); }
    /**
     * Treats zero and negatives like absent ids, e.g. 0L is stored as null.
     */
    private static Long positivoONulo(Long valor) { return valor == null || valor <= 0 ? null : valor; }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
