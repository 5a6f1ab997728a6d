/*
 * Builds the same per-subscriber summary as the general entity summary, but only from GPRS events.
 * Non-GPRS events are rejected before anything is counted. Each accepted event adds to the total,
 * to the distinct active days, cells and localities, and may widen the first and last moments. The
 * cell and locality sets are only counted, so the getters return their sizes. The setters clamp
 * the id to zero or above and trim the label, turning null into an empty string.
 */
package Modelo.Analisis;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;

public class ResumenGprsEntidadAnalitica {
    private long idAbonado = 0;
    private String etiqueta = "";
    private int eventos = 0;
    /**
     * Holds distinct dates of accepted GPRS events only.
     */
    private final LinkedHashSet<LocalDate> diasActivos = new LinkedHashSet<LocalDate>();
    private final LinkedHashSet<String> celdas = new LinkedHashSet<String>();
    private final LinkedHashSet<String> localidades = new LinkedHashSet<String>();
    /**
     * Null until a GPRS event with a timestamp arrives.
     */
    private LocalDateTime primera = null;
    private LocalDateTime ultima = null;

    public long getIdAbonado() { return idAbonado; }
    public void setIdAbonado(long idAbonado) { this.idAbonado = Math.max(0, idAbonado); }

    public String getEtiqueta() { return etiqueta; }
    public void setEtiqueta(String etiqueta) { this.etiqueta = etiqueta == null ? "" : etiqueta.trim(); }

    public int getEventos() { return eventos; }
    public int getDiasActivos() { return diasActivos.size(); }
    public int getCeldas() { return celdas.size(); }
    public int getLocalidades() { return localidades.size(); }
    public LocalDateTime getPrimera() { return primera; }
    public LocalDateTime getUltima() { return ultima; }

    public void registrarEvento(EventoAnalitico eventoAnalitico) {
        // Type filtering happens before the counter, so eventos equals the number of accepted GPRS
        // events, and calls or SMS leave every field untouched.
        if (eventoAnalitico == null
            || eventoAnalitico.getEvento() == null
            || eventoAnalitico.getTipoAnalitico() != TipoEventoAnalisis.GPRS) {
            return;
        }

        eventos++;
        // A GPRS event without a timestamp is counted but adds no day and does not move the time
        // range.
        LocalDateTime momento = eventoAnalitico.getInicioTemporal();
        if (momento != null) {
            diasActivos.add(momento.toLocalDate());
            if (primera == null || momento.isBefore(primera)) {
                primera = momento;
            }
            if (ultima == null || momento.isAfter(ultima)) {
                ultima = momento;
            }
        }

        // Trimming first means whitespace-only ids are skipped, and upper-casing merges ids that
        // differ only in case.
        String celda = limpiar(eventoAnalitico.getEvento().getIdCelda());
        if (!celda.isEmpty()) {
            celdas.add(celda.toUpperCase());
        }

        String localidad = limpiar(eventoAnalitico.getEvento().getLocalidad());
        if (!localidad.isEmpty()) {
            localidades.add(localidad.toUpperCase());
        }
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
