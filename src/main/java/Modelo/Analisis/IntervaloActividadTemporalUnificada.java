/*
 * Mutable holder for one interval; desde and hasta are stored exactly as given and may be null,
 * and only the observation count is adjusted.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

/**
 * One activity interval of a timeline line: the first and last moment of consecutive observations
 * within the temporal window, and how many observations it groups. Negative counts become 0.
 */
public final class IntervaloActividadTemporalUnificada {
    private LocalDateTime desde;
    private LocalDateTime hasta;
    private long observaciones;

    public LocalDateTime getDesde() { return desde; }
    public void setDesde(LocalDateTime desde) { this.desde = desde; }
    public LocalDateTime getHasta() { return hasta; }
    public void setHasta(LocalDateTime hasta) { this.hasta = hasta; }
    public long getObservaciones() { return observaciones; }
    /**
     * Example: -3 is stored as 0, and 5 is stored as 5.
     */
    public void setObservaciones(long observaciones) { this.observaciones = Math.max(0L, observaciones); }
}
