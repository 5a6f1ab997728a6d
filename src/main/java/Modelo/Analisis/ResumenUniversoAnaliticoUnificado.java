/*
 * Accumulates totals over unified analysis records, one incorporar call per record. Each record is
 * classified four ways: by origin, by spatial suitability, by presence of a date and by analytic
 * type. With only incorporar changing the counts, each of those splits adds up to
 * registrosTotales. Dated records also widen the first and last activity moments. Distinct ids of
 * other-source records are collected in first-seen order. recorridoCompleto starts true and is
 * changed only through its setter.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ResumenUniversoAnaliticoUnificado {
    private long registrosTotales;
    private long registrosLlamadasSmsGprs;
    private long registrosOtrasFuentes;
    private long aptosAnalisisEspacial;
    private long sinInformacionEspacial;
    private long conReferenciaGeografica;
    private long conFecha;
    private long sinFecha;
    private long llamadas;
    private long sms;
    private long gprs;
    private long otros;
    private LocalDateTime primeraActividad;
    private LocalDateTime ultimaActividad;
    /**
     * Starts true and is never touched by incorporar.
     */
    private boolean recorridoCompleto = true;
    /**
     * LinkedHashSet keeps each other-source id once, in the order it first appeared.
     */
    private final LinkedHashSet<Long> idsFuentesOtras = new LinkedHashSet<Long>();

    public void incorporar(RegistroAnaliticoUnificado r) {
        if (r == null) return;
        registrosTotales++;
        // Any origin other than OTRAS_FUENTES counts as calls/SMS/GPRS data.
        if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            registrosOtrasFuentes++;
            // Records from other sources with no id are still counted but add nothing to the id
            // set.
            if (r.getIdFuenteOtra() != null) idsFuentesOtras.add(r.getIdFuenteOtra());
        } else {
            registrosLlamadasSmsGprs++;
        }
        // Exactly one of these two counters grows per record, so they always add up to the total.
        if (r.esAptoAnalisisEspacial()) aptosAnalisisEspacial++; else sinInformacionEspacial++;
        if (r.tieneReferenciaGeografica()) conReferenciaGeografica++;
        LocalDateTime momento = r.getMomentoTemporal();
        // Undated records count in sinFecha and leave the activity range unchanged.
        if (momento == null) {
            sinFecha++;
        } else {
            conFecha++;
            if (primeraActividad == null || momento.isBefore(primeraActividad)) primeraActividad = momento;
            if (ultimaActividad == null || momento.isAfter(ultimaActividad)) ultimaActividad = momento;
        }
        // getTipoAnalitico must not return null, because switching on a null enum throws
        // NullPointerException. Every non-null type outside the three cases lands in otros.
        switch (r.getTipoAnalitico()) {
            case LLAMADA: llamadas++; break;
            case SMS: sms++; break;
            case GPRS: gprs++; break;
            default: otros++; break;
        }
    }

    public long getRegistrosTotales() { return registrosTotales; }
    public long getRegistrosLlamadasSmsGprs() { return registrosLlamadasSmsGprs; }
    public long getRegistrosOtrasFuentes() { return registrosOtrasFuentes; }
    public long getAptosAnalisisEspacial() { return aptosAnalisisEspacial; }
    public long getSinInformacionEspacial() { return sinInformacionEspacial; }
    public long getConReferenciaGeografica() { return conReferenciaGeografica; }
    public long getConFecha() { return conFecha; }
    public long getSinFecha() { return sinFecha; }
    public long getLlamadas() { return llamadas; }
    public long getSms() { return sms; }
    public long getGprs() { return gprs; }
    public long getOtros() { return otros; }
    public LocalDateTime getPrimeraActividad() { return primeraActividad; }
    public LocalDateTime getUltimaActividad() { return ultimaActividad; }
    public boolean isRecorridoCompleto() { return recorridoCompleto; }
    public void setRecorridoCompleto(boolean recorridoCompleto) { this.recorridoCompleto = recorridoCompleto; }
    /**
     * Read-only view over the live set, so ids added later by incorporar show through it.
     */
    public Set<Long> getIdsFuentesOtras() { return Collections.unmodifiableSet(idsFuentesOtras); }
}
