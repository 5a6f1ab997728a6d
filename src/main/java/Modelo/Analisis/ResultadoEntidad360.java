/*
 * Holds the aggregated result for one queried entity: its identifiers, record counts by type,
 * activity window, contacts, trips, device and network identifiers, sources and evidence
 * references. Every setter normalizes what it receives. Strings are trimmed, and null becomes an
 * empty string. Counters are clamped to zero or more. Lists are copied into the object's own final
 * collections. Getters return read-only views of the live collections. The sets keep insertion
 * order, drop duplicates and stop growing at fixed caps of 50, 100 or 256 entries. encontrado()
 * reports whether anything was matched at all.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResultadoEntidad360 {

    private String consultaOriginal = "";
    private String entidadVisible = "";
    /**
     * Defaults to NO_RESUELTO, and setTipo maps null back to it, so getTipo never returns null.
     */
    private TipoIdentificadorEntidad360 tipo = TipoIdentificadorEntidad360.NO_RESUELTO;

    private boolean abonadoConocido;
    /**
     * Only positive, non-null ids reach this set; the first insertion order is kept and repeats
     * are ignored.
     */
    private final LinkedHashSet<Long> idsAbonados = new LinkedHashSet<>();
    private final LinkedHashSet<String> clavesNumero = new LinkedHashSet<>();

    private long registros, general, otrasFuentes;
    private long llamadas, sms, gprs, otros;
    private int diasActivos;
    /**
     * The dash is only the initial value; setHorariosFrecuentes(null) stores an empty string, not
     * this dash.
     */
    private String horariosFrecuentes = "—";
    private int celdas, localidades, provincias, fuentesExternas;
    private long relacionesDirectas, viajesTotales;
    private boolean viajesTruncados;
    /**
     * Both stay null until set, and their setters store null as given, so readers must handle a
     * missing first or last time.
     */
    private LocalDateTime primera, ultima;

    private final List<ResultadoContactoEntidad360> contactos = new ArrayList<>();
    private final List<ResultadoViajeEntidad360> viajes = new ArrayList<>();

    /**
     * Each of these sets is filled only through agregar, which drops blank values and caps IMEI,
     * IMSI and IP at 50 entries and sources at 100.
     */
    private final LinkedHashSet<String> imei = new LinkedHashSet<>();
    private final LinkedHashSet<String> imsi = new LinkedHashSet<>();
    private final LinkedHashSet<String> ip = new LinkedHashSet<>();
    private final LinkedHashSet<String> fuentes = new LinkedHashSet<>();

    /**
     * Both evidence lists are filled only through agregarReferenciaUnica, so each holds at most
     * 256 references with no repeated key.
     */
    private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();
    private final List<ReferenciaRegistroAnalitico> evidenciasMapa = new ArrayList<>();

    public String getConsultaOriginal() { return consultaOriginal; }
    public void setConsultaOriginal(String v){ consultaOriginal=limpiar(v); }
    public String getEntidadVisible() { return entidadVisible; }
    public void setEntidadVisible(String v){ entidadVisible=limpiar(v); }
    public TipoIdentificadorEntidad360 getTipo() { return tipo; }
    public void setTipo(TipoIdentificadorEntidad360 v){ tipo=v==null?TipoIdentificadorEntidad360.NO_RESUELTO:v; }
    public boolean isAbonadoConocido() { return abonadoConocido; }
    public void setAbonadoConocido(boolean v){ abonadoConocido=v; }
    /**
     * agregarIdAbonado(0L), a negative id or null leaves the set unchanged.
     */
    public void agregarIdAbonado(Long v){ if(v!=null&&v>0) idsAbonados.add(v); }
    public Set<Long> getIdsAbonados(){ return Collections.unmodifiableSet(idsAbonados); }
    public void agregarClaveNumero(String v){ String x=limpiar(v); if(!x.isEmpty()) clavesNumero.add(x); }
    public Set<String> getClavesNumero(){ return Collections.unmodifiableSet(clavesNumero); }
    public long getRegistros() { return registros; }
    /**
     * Negative input is clamped, so setRegistros(-3) stores 0; encontrado() relies on this value
     * being above zero.
     */
    public void setRegistros(long v){ registros=Math.max(0,v); }
    public long getGeneral() { return general; }
    public void setGeneral(long v){ general=Math.max(0,v); }
    public long getOtrasFuentes() { return otrasFuentes; }
    public void setOtrasFuentes(long v){ otrasFuentes=Math.max(0,v); }
    public long getLlamadas() { return llamadas; }
    public void setLlamadas(long v){ llamadas=Math.max(0,v); }
    public long getSms() { return sms; }
    public void setSms(long v){ sms=Math.max(0,v); }
    public long getGprs() { return gprs; }
    public void setGprs(long v){ gprs=Math.max(0,v); }
    public long getOtros() { return otros; }
    public void setOtros(long v){ otros=Math.max(0,v); }
    public int getDiasActivos() { return diasActivos; }
    public void setDiasActivos(int v){ diasActivos=Math.max(0,v); }
    public String getHorariosFrecuentes() { return horariosFrecuentes; }
    public void setHorariosFrecuentes(String v){ horariosFrecuentes=limpiar(v); }
    public int getCeldas() { return celdas; }
    public void setCeldas(int v){ celdas=Math.max(0,v); }
    public int getLocalidades() { return localidades; }
    public void setLocalidades(int v){ localidades=Math.max(0,v); }
    public int getProvincias() { return provincias; }
    public void setProvincias(int v){ provincias=Math.max(0,v); }
    public int getFuentesExternas() { return fuentesExternas; }
    public void setFuentesExternas(int v){ fuentesExternas=Math.max(0,v); }
    public long getRelacionesDirectas() { return relacionesDirectas; }
    public void setRelacionesDirectas(long v){ relacionesDirectas=Math.max(0,v); }
    public long getViajesTotales() { return viajesTotales; }
    public void setViajesTotales(long v){ viajesTotales=Math.max(0,v); }
    public boolean isViajesTruncados() { return viajesTruncados; }
    public void setViajesTruncados(boolean v){ viajesTruncados=v; }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime v){ primera=v; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime v){ ultima=v; }
    /**
     * The elements are copied into the internal list, so later changes to the caller's list do not
     * show here; null just empties the list.
     */
    public void setContactos(List<ResultadoContactoEntidad360> v){ contactos.clear(); if(v!=null) contactos.addAll(v); }
    public List<ResultadoContactoEntidad360> getContactos(){ return Collections.unmodifiableList(contactos); }
    public void setViajes(List<ResultadoViajeEntidad360> v){ viajes.clear(); if(v!=null) viajes.addAll(v); }
    public List<ResultadoViajeEntidad360> getViajes(){ return Collections.unmodifiableList(viajes); }
    public void agregarImei(String v){ agregar(imei,v,50); }
    public void agregarImsi(String v){ agregar(imsi,v,50); }
    public void agregarIp(String v){ agregar(ip,v,50); }
    public Set<String> getImei(){ return Collections.unmodifiableSet(imei); }
    public Set<String> getImsi(){ return Collections.unmodifiableSet(imsi); }
    public Set<String> getIp(){ return Collections.unmodifiableSet(ip); }
    public void agregarFuente(String v){ agregar(fuentes,v,100); }
    public Set<String> getFuentes(){ return Collections.unmodifiableSet(fuentes); }
    public void agregarEvidencia(ReferenciaRegistroAnalitico r){ agregarReferenciaUnica(evidencias,r,256); }
    public void agregarEvidenciaMapa(ReferenciaRegistroAnalitico r){ agregarReferenciaUnica(evidenciasMapa,r,256); }
    public List<ReferenciaRegistroAnalitico> getEvidencias(){ return Collections.unmodifiableList(evidencias); }
    public List<ReferenciaRegistroAnalitico> getEvidenciasMapa(){ return Collections.unmodifiableList(evidenciasMapa); }
    /**
     * True if at least one record was counted, the subscriber is flagged as known, or any
     * non-blank number key was added. For example, zero records plus one number key still counts
     * as found.
     */
    public boolean encontrado(){ return registros>0|| abonadoConocido|| !clavesNumero.isEmpty(); }

    /**
     * Skips null references and stops adding once 256 entries are reached. The key is the visible
     * reference, or the traceability key when the visible one is blank. Each existing entry's key
     * is derived the same way, with null entries giving "". If an existing entry has visible "R-1"
     * and the new one has a blank visible reference but traceability key "R-1", the keys match and
     * the new one is dropped. A new reference whose key is blank or null never matches anything,
     * so it is always appended. Keys are compared untrimmed, so " R-1" and "R-1" count as
     * different.
     */
    private static void agregarReferenciaUnica(List<ReferenciaRegistroAnalitico> destino,
                                               ReferenciaRegistroAnalitico r,
                                               int max){
        if(r==null||destino.size()>=max) return;
        String clave=r.getReferenciaVisible();
        if(clave==null||clave.trim().isEmpty()) clave=r.getClaveTrazabilidad();
        for(ReferenciaRegistroAnalitico existente:destino){
            String k=existente==null?"":existente.getReferenciaVisible();
            if(k==null||k.trim().isEmpty()) k=existente==null?"":existente.getClaveTrazabilidad();
            if(clave!=null&&!clave.trim().isEmpty()&&clave.equals(k)) return;
        }
        destino.add(r);
    }
    /**
     * Trims the value and ignores it if blank. The size is checked before adding, so the set never
     * exceeds max. Once the set is full, even values not yet present are silently dropped.
     */
    private static void agregar(Set<String> destino,String v,int max){ String x=limpiar(v); if(!x.isEmpty()&&destino.size()<max) destino.add(x); }
    /**
     * Shared normalization: null becomes "" and anything else is trimmed. Because of this, the
     * string fields are never null after a setter call.
     */
    private static String limpiar(String v){ return v==null?"":v.trim(); }
}
