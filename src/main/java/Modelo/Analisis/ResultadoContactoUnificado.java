/*
 * Holds a merged view of one contact across subscribers: their ids and names, a classification,
 * record counts split between call/SMS/GPRS records and other sources, call and SMS counts, first
 * and last timestamps, and a capped evidence sample. Values are pushed in by the caller. The only
 * derived value is getCantidadAbonados, the size of the id set. Setters trim strings, clamp counts
 * at zero and map a null classification to EXCLUSIVO.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResultadoContactoUnificado {
    /**
     * Unlike the other classifications in this package it carries no display text.
     */
    public enum Clasificacion { COMUN, EXCLUSIVO }

    private String claveContacto = "";
    private String contactoVisible = "";
    private Clasificacion clasificacion = Clasificacion.EXCLUSIVO;
    private final LinkedHashSet<Long> idsAbonados = new LinkedHashSet<>();
    /**
     * Names are kept apart from ids and deduplicated by a linear contains. getCantidadAbonados
     * counts ids only, so it can differ from the number of names.
     */
    private final List<String> abonadosVisibles = new ArrayList<>();
    private long registros;
    private long registrosLlamadasSmsGprs;
    private long registrosOtrasFuentes;
    private long llamadas;
    private long sms;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getClaveContacto() { return claveContacto; }
    public void setClaveContacto(String valor) { claveContacto = limpiar(valor); }
    public String getContactoVisible() { return contactoVisible; }
    public void setContactoVisible(String valor) { contactoVisible = limpiar(valor); }
    public Clasificacion getClasificacion() { return clasificacion; }
    public void setClasificacion(Clasificacion valor) { clasificacion = valor == null ? Clasificacion.EXCLUSIVO : valor; }
    /**
     * Non-positive ids are dropped and repeats collapse in the set.
     */
    public void agregarIdAbonado(long id) { if (id > 0) idsAbonados.add(id); }
    public Set<Long> getIdsAbonados() { return Collections.unmodifiableSet(idsAbonados); }
    /**
     * Trimmed and blank values are dropped. Duplicates are matched exactly and case-sensitively,
     * so "Ana" and "ana" both stay.
     */
    public void agregarAbonadoVisible(String valor) {
        String v = limpiar(valor);
        if (!v.isEmpty() && !abonadosVisibles.contains(v)) abonadosVisibles.add(v);
    }
    public List<String> getAbonadosVisibles() { return Collections.unmodifiableList(abonadosVisibles); }
    public int getCantidadAbonados() { return idsAbonados.size(); }
    public long getRegistros() { return registros; }
    public void setRegistros(long valor) { registros = Math.max(0L, valor); }
    public long getRegistrosLlamadasSmsGprs() { return registrosLlamadasSmsGprs; }
    public void setRegistrosLlamadasSmsGprs(long valor) { registrosLlamadasSmsGprs = Math.max(0L, valor); }
    public long getRegistrosOtrasFuentes() { return registrosOtrasFuentes; }
    public void setRegistrosOtrasFuentes(long valor) { registrosOtrasFuentes = Math.max(0L, valor); }
    public long getLlamadas() { return llamadas; }
    public void setLlamadas(long valor) { llamadas = Math.max(0L, valor); }
    public long getSms() { return sms; }
    public void setSms(long valor) { sms = Math.max(0L, valor); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime valor) { primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { ultima = valor; }
    /**
     * The cap is passed on each call and compared with the current size; it is never stored and
     * never trims. With three stored, maximo 5 adds a fourth and maximo 2 adds nothing but keeps
     * all three.
     */
    public void agregarEvidenciaMuestra(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && maximo > 0 && evidenciasMuestra.size() < maximo) evidenciasMuestra.add(referencia);
    }
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() { return Collections.unmodifiableList(evidenciasMuestra); }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
