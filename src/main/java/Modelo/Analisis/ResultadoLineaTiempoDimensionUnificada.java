/*
 * Describes the activity of one entity along a single timeline dimension and value: the entity key
 * and display name, the source of the records, the dimension and value observed, how many
 * observations there were, the first and last times seen and the activity intervals. Text fields
 * are trimmed and never null, and the source and dimension fall back to fixed defaults when given
 * null. Timestamps are stored exactly as received and may stay null.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoLineaTiempoDimensionUnificada {
    private String claveEntidad = "";
    private String entidadVisible = "";
    /**
     * Defaults keep origen and dimension non-null from construction onwards; the setters restore
     * these same defaults when given null.
     */
    private OrigenRegistroAnalitico origen = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private DimensionTimelineAnalitica dimension = DimensionTimelineAnalitica.TIPO_EVENTO;
    private String valor = "";
    private long observaciones;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<IntervaloActividadTemporalUnificada> intervalos = new ArrayList<>();

    public String getClaveEntidad() { return claveEntidad; }
    public void setClaveEntidad(String claveEntidad) { this.claveEntidad = limpiar(claveEntidad); }
    public String getEntidadVisible() { return entidadVisible; }
    public void setEntidadVisible(String entidadVisible) { this.entidadVisible = limpiar(entidadVisible); }
    public OrigenRegistroAnalitico getOrigen() { return origen; }
    public void setOrigen(OrigenRegistroAnalitico origen) { this.origen = origen == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : origen; }
    public DimensionTimelineAnalitica getDimension() { return dimension; }
    public void setDimension(DimensionTimelineAnalitica dimension) { this.dimension = dimension == null ? DimensionTimelineAnalitica.TIPO_EVENTO : dimension; }
    public String getValor() { return valor; }
    public void setValor(String valor) { this.valor = limpiar(valor); }
    public long getObservaciones() { return observaciones; }
    /**
     * A negative count is stored as zero, so getObservaciones never returns a negative value.
     */
    public void setObservaciones(long observaciones) { this.observaciones = Math.max(0L, observaciones); }
    public LocalDateTime getPrimera() { return primera; }
    /**
     * No check ties primera to ultima or to the intervals; whatever the caller passes is kept,
     * including null.
     */
    public void setPrimera(LocalDateTime primera) { this.primera = primera; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime ultima) { this.ultima = ultima; }
    /**
     * Replaces the intervals with a copy of the given list; null empties them.
     */
    public void setIntervalos(List<IntervaloActividadTemporalUnificada> valores) { intervalos.clear(); if (valores != null) intervalos.addAll(valores); }
    public List<IntervaloActividadTemporalUnificada> getIntervalos() { return Collections.unmodifiableList(intervalos); }
    /**
     * Turns null into an empty string and strips surrounding whitespace, e.g. "  ABC " becomes
     * "ABC".
     */
    private static String limpiar(String v) { return v == null ? "" : v.trim(); }
}
