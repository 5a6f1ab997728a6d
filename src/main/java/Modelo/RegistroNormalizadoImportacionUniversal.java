/*
 * Collects one source row of a universal import before it is persisted. It holds the row's
 * position in the sheet, its state, an optional EventoCelda and the source type, plus extra
 * communication fields, per-field original and normalized values, and warnings and errors. Callers
 * fill it through setters and the agregar methods. esValido then decides whether the row counts by
 * combining the state, the event and the error list. Text setters trim and turn null into an empty
 * string, enum setters substitute a default for null, and the collection getters return
 * unmodifiable snapshots, so the internal maps and lists change only through the agregar methods.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Registro previo a la persistencia de una fila investigativa.
 */
public class RegistroNormalizadoImportacionUniversal {

    /**
     * A row starts as OMITIDA and keeps that state unless setEstado assigns another; only VALIDA
     * can make esValido true.
     */
    public enum EstadoFila { VALIDA, OMITIDA, INFORMATIVA, VACIA }

    private int numeroFilaExcel = 0;
    /**
     * Zero means unset; in that case getFilaOrigenPersistencia falls back to numeroFilaExcel.
     */
    private int filaOrigenPersistencia = 0;
    private String hojaOrigen = "";
    private EstadoFila estado = EstadoFila.OMITIDA;
    /**
     * Null until setEvento is called; esValido requires it to be non-null.
     */
    private EventoCelda evento = null;
    private TipoFuenteImportacionUniversal tipoFuente = TipoFuenteImportacionUniversal.OTRO;

    // Campos adicionales a los de EventoCelda.
    private String abonadoFuente = "";
    private String contraparte = "";
    private String direccionComunicacion = "";
    private String tipoEvento = "";
    private String imei = "";
    private String imsi = "";
    private String lac = "";
    private String cid = "";
    private String cgi = "";
    private String volumenDatos = "";
    private String ip = "";
    /**
     * Boxed and stored as given, so null stands for a row without a duration.
     */
    private Long duracionSegundos = null;
    private boolean abonadoInvestigadoDeclarado = false;

    /**
     * EnumMap iterates in the enum's declaration order, and a second put for the same field
     * replaces the earlier value, so the last call wins.
     */
    private final Map<CampoImportacionUniversal, String> valoresOriginales = new EnumMap<>(CampoImportacionUniversal.class);
    private final Map<CampoImportacionUniversal, String> valoresNormalizados = new EnumMap<>(CampoImportacionUniversal.class);
    private final List<String> advertencias = new ArrayList<>();
    private final List<String> errores = new ArrayList<>();

    /**
     * All three conditions must hold: with state VALIDA and an event set, a single recorded error
     * still makes this return false, as does a VALIDA row with no event.
     */
    public boolean esValido() { return estado == EstadoFila.VALIDA && evento != null && errores.isEmpty(); }

    /**
     * A null field or IGNORAR is dropped silently. A null value is stored as "", but unlike the
     * text setters the value is not trimmed, so the original text is kept exactly.
     */
    public void agregarValorOriginal(CampoImportacionUniversal campo, String valor) {
        if (campo != null && campo != CampoImportacionUniversal.IGNORAR) valoresOriginales.put(campo, valor == null ? "" : valor);
    }
    public void agregarValorNormalizado(CampoImportacionUniversal campo, String valor) {
        if (campo != null && campo != CampoImportacionUniversal.IGNORAR) valoresNormalizados.put(campo, valor == null ? "" : valor);
    }
    /**
     * Messages are trimmed, and blank or null ones are discarded, so the lists hold only non-empty
     * text; duplicates are kept.
     */
    public void agregarAdvertencia(String advertencia) { String valor = safe(advertencia); if (!valor.isEmpty()) advertencias.add(valor); }
    public void agregarError(String error) { String valor = safe(error); if (!valor.isEmpty()) errores.add(valor); }

    public int getNumeroFilaExcel() { return numeroFilaExcel; }
    /**
     * Negative rows clamp to 0. While the persistence row is still 0 it is copied from here: on a
     * fresh record setNumeroFilaExcel(12) makes both 12, and a later setNumeroFilaExcel(15) leaves
     * the persistence row at 12. Setting the persistence row first prevents the copy.
     */
    public void setNumeroFilaExcel(int numeroFilaExcel) {
        this.numeroFilaExcel = Math.max(0, numeroFilaExcel);
        if (filaOrigenPersistencia <= 0) this.filaOrigenPersistencia = this.numeroFilaExcel;
    }
    /**
     * Falls back to the Excel row while the stored value is 0, e.g. after
     * setFilaOrigenPersistencia(0) with Excel row 7 it returns 7.
     */
    public int getFilaOrigenPersistencia() { return filaOrigenPersistencia > 0 ? filaOrigenPersistencia : numeroFilaExcel; }
    public void setFilaOrigenPersistencia(int filaOrigenPersistencia) { this.filaOrigenPersistencia = Math.max(0, filaOrigenPersistencia); }
    public String getHojaOrigen() { return hojaOrigen; }
    public void setHojaOrigen(String hojaOrigen) { this.hojaOrigen = safe(hojaOrigen); }
    public EstadoFila getEstado() { return estado; }
    public void setEstado(EstadoFila estado) { this.estado = estado == null ? EstadoFila.OMITIDA : estado; }
    public EventoCelda getEvento() { return evento; }
    public void setEvento(EventoCelda evento) { this.evento = evento; }
    public TipoFuenteImportacionUniversal getTipoFuente() { return tipoFuente; }
    public void setTipoFuente(TipoFuenteImportacionUniversal tipoFuente) { this.tipoFuente = tipoFuente == null ? TipoFuenteImportacionUniversal.OTRO : tipoFuente; }
    public String getAbonadoFuente() { return abonadoFuente; }
    public void setAbonadoFuente(String abonadoFuente) { this.abonadoFuente = safe(abonadoFuente); }
    public String getContraparte() { return contraparte; }
    public void setContraparte(String contraparte) { this.contraparte = safe(contraparte); }
    public String getDireccionComunicacion() { return direccionComunicacion; }
    public void setDireccionComunicacion(String direccionComunicacion) { this.direccionComunicacion = safe(direccionComunicacion); }
    public String getTipoEvento() { return tipoEvento; }
    public void setTipoEvento(String tipoEvento) { this.tipoEvento = safe(tipoEvento); }
    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = safe(imei); }
    public String getImsi() { return imsi; }
    public void setImsi(String imsi) { this.imsi = safe(imsi); }
    public String getLac() { return lac; }
    public void setLac(String lac) { this.lac = safe(lac); }
    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = safe(cid); }
    public String getCgi() { return cgi; }
    public void setCgi(String cgi) { this.cgi = safe(cgi); }
    public String getVolumenDatos() { return volumenDatos; }
    public void setVolumenDatos(String volumenDatos) { this.volumenDatos = safe(volumenDatos); }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = safe(ip); }
    public Long getDuracionSegundos() { return duracionSegundos; }
    public void setDuracionSegundos(Long duracionSegundos) { this.duracionSegundos = duracionSegundos; }
    public boolean isAbonadoInvestigadoDeclarado() { return abonadoInvestigadoDeclarado; }
    public void setAbonadoInvestigadoDeclarado(boolean abonadoInvestigadoDeclarado) { this.abonadoInvestigadoDeclarado = abonadoInvestigadoDeclarado; }
    /**
     * Copies into a new EnumMap before wrapping it, so the caller gets a snapshot that does not
     * follow later agregar calls and cannot be edited.
     */
    public Map<CampoImportacionUniversal, String> getValoresOriginales() { return Collections.unmodifiableMap(new EnumMap<>(valoresOriginales)); }
    public Map<CampoImportacionUniversal, String> getValoresNormalizados() { return Collections.unmodifiableMap(new EnumMap<>(valoresNormalizados)); }
    /**
     * Copies the list for the same reason, so a caller can iterate the result while more warnings
     * are being added.
     */
    public List<String> getAdvertencias() { return Collections.unmodifiableList(new ArrayList<>(advertencias)); }
    public List<String> getErrores() { return Collections.unmodifiableList(new ArrayList<>(errores)); }

    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
