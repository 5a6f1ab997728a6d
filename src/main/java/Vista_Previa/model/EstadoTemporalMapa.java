/*
 * Holds the mutable timeline state for the KMZ map view: the temporal mode, the window length, the
 * detected date bounds, the current instant and slider position, and the counts of dated and
 * undated events. Each setter normalises its input (null modes, non-positive durations and
 * negative counts), so readers never have to re-check those ranges. The two predicate methods
 * combine these fields to tell whether a window length and a usable chronology are present.
 */
package Vista_Previa.model;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * Estado interno de la cronología KMZ dentro de la vista Mapa.
 *
 * <p>Concentra la duración de la ventana, el rango temporal detectado y la
 * posición actual.</p>
 */
public final class EstadoTemporalMapa {

    private ModoTemporalMapa modo = ModoTemporalMapa.EVENTO_INDIVIDUAL;
    /**
     * Null means no window: setDuracionVentana stores null for zero or negative durations as well
     * as for null.
     */
    private Duration duracionVentana = null;
    private LocalDateTime fechaMinima = null;
    private LocalDateTime fechaMaxima = null;
    private LocalDateTime momentoActual = null;
    /**
     * Index of the current step, kept at 0 or above by its setter.
     */
    private int posicionActual = 0;
    private int cantidadPosiciones = 0;
    private int cantidadConFecha = 0;
    private int cantidadSinFecha = 0;
    private boolean mostrarEventosSinFecha = true;

    public ModoTemporalMapa getModo() {
        return modo;
    }

    public void setModo(ModoTemporalMapa modo) {
        this.modo = modo == null ? ModoTemporalMapa.TODOS : modo;
    }

    public Duration getDuracionVentana() {
        return duracionVentana;
    }

    public void setDuracionVentana(Duration duracionVentana) {
        // Example: Duration.ZERO or Duration.ofMinutes(-5) both leave the field null, so
        // tieneRangoTemporal then returns false.
        if (duracionVentana == null || duracionVentana.isZero() || duracionVentana.isNegative()) {
            this.duracionVentana = null;
        } else {
            this.duracionVentana = duracionVentana;
        }
    }

    public boolean tieneRangoTemporal() {
        // Only checks the window length; it ignores the date bounds and counts used by
        // tieneCronologia.
        return duracionVentana != null && !duracionVentana.isZero() && !duracionVentana.isNegative();
    }

    public LocalDateTime getFechaMinima() {
        return fechaMinima;
    }

    public void setFechaMinima(LocalDateTime fechaMinima) {
        this.fechaMinima = fechaMinima;
    }

    public LocalDateTime getFechaMaxima() {
        return fechaMaxima;
    }

    public void setFechaMaxima(LocalDateTime fechaMaxima) {
        this.fechaMaxima = fechaMaxima;
    }

    public LocalDateTime getMomentoActual() {
        return momentoActual;
    }

    public void setMomentoActual(LocalDateTime momentoActual) {
        this.momentoActual = momentoActual;
    }

    public int getPosicionActual() {
        return posicionActual;
    }

    public void setPosicionActual(int posicionActual) {
        // Negative positions become 0; no upper bound against cantidadPosiciones is applied here.
        this.posicionActual = Math.max(0, posicionActual);
    }

    public int getCantidadPosiciones() {
        return cantidadPosiciones;
    }

    public void setCantidadPosiciones(int cantidadPosiciones) {
        this.cantidadPosiciones = Math.max(0, cantidadPosiciones);
    }

    public int getCantidadConFecha() {
        return cantidadConFecha;
    }

    public void setCantidadConFecha(int cantidadConFecha) {
        this.cantidadConFecha = Math.max(0, cantidadConFecha);
    }

    public int getCantidadSinFecha() {
        return cantidadSinFecha;
    }

    public void setCantidadSinFecha(int cantidadSinFecha) {
        this.cantidadSinFecha = Math.max(0, cantidadSinFecha);
    }

    public boolean isMostrarEventosSinFecha() {
        return mostrarEventosSinFecha;
    }

    public void setMostrarEventosSinFecha(boolean mostrarEventosSinFecha) {
        this.mostrarEventosSinFecha = mostrarEventosSinFecha;
    }

    /**
     * All three conditions must hold: both bounds set and at least one dated event, so bounds
     * alone with a zero count still report no chronology.
     */
    public boolean tieneCronologia() {
        return fechaMinima != null && fechaMaxima != null && cantidadConFecha > 0;
    }
}
