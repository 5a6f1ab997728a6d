/*
 * Summarises the activity of one entity on a single timeline: its key and display name, the source
 * of its records, the number of observations, the first and last times seen and its activity
 * intervals. Strings are trimmed and never null, the source falls back to a fixed default when
 * given null, and the observation count is kept non-negative. The interval list is copied in by
 * its setter and only exposed as a read-only view.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoLineaTiempoEntidadUnificada {
    private String claveEntidad = "";
    private String entidadVisible = "";
    private OrigenRegistroAnalitico origen = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private long observaciones;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<IntervaloActividadTemporalUnificada> intervalos = new ArrayList<>();

    public String getClaveEntidad() { return claveEntidad; }
    public void setClaveEntidad(String claveEntidad) { this.claveEntidad = limpiar(claveEntidad); }
    public String getEntidadVisible() { return entidadVisible; }
    public void setEntidadVisible(String entidadVisible) { this.entidadVisible = limpiar(entidadVisible); }
    public OrigenRegistroAnalitico getOrigen() { return origen; }
    /**
     * Null falls back to the same default used at construction, so getOrigen never returns null.
     */
    public void setOrigen(OrigenRegistroAnalitico origen) { this.origen = origen == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : origen; }
    public long getObservaciones() { return observaciones; }
    public void setObservaciones(long observaciones) { this.observaciones = Math.max(0L, observaciones); }
    public LocalDateTime getPrimera() { return primera; }
    /**
     * Timestamps are kept as given and may be null when nothing was observed.
     */
    public void setPrimera(LocalDateTime primera) { this.primera = primera; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime ultima) { this.ultima = ultima; }
    /**
     * Clears and then copies; null leaves no intervals.
     */
    public void setIntervalos(List<IntervaloActividadTemporalUnificada> valores) { intervalos.clear(); if (valores != null) intervalos.addAll(valores); }
    public List<IntervaloActividadTemporalUnificada> getIntervalos() { return Collections.unmodifiableList(intervalos); }
    /**
     * Null becomes an empty string and other values lose leading and trailing whitespace.
     */
    private static String limpiar(String v) { return v == null ? "" : v.trim(); }
}
