/*
 * Accumulates one subscriber's activity summary from the events passed to registrarEvento, one
 * call per event. Each accepted event raises the total and, for calls, SMS or GPRS, the matching
 * type counter. Its timestamp widens the first and last moments and adds a calendar day. Its cell
 * and locality are added in trimmed, upper-cased form. The sets exist only to count distinct
 * values, so the getters expose their sizes, never their contents. The setters keep the id at zero
 * or above and the label trimmed and never null.
 */
package Modelo.Analisis;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;

public class ResumenEntidadAnalitica {
    /**
     * Negative ids are stored as zero by setIdAbonado, so -5 reads back as 0.
     */
    private long idAbonado = 0;
    private String etiqueta = "";
    private int eventos = 0;
    private int llamadas = 0;
    private int sms = 0;
    private int gprs = 0;
    /**
     * LinkedHashSet discards repeats, so two events on the same date add one active day.
     */
    private final LinkedHashSet<LocalDate> diasActivos = new LinkedHashSet<LocalDate>();
    /**
     * Keys are stored trimmed and upper-cased, so " ab12 " and "AB12" count as one cell.
     */
    private final LinkedHashSet<String> celdas = new LinkedHashSet<String>();
    private final LinkedHashSet<String> localidades = new LinkedHashSet<String>();
    /**
     * Both stay null until an event with a non-null timestamp is registered.
     */
    private LocalDateTime primera = null;
    private LocalDateTime ultima = null;

    public long getIdAbonado() { return idAbonado; }
    public void setIdAbonado(long idAbonado) { this.idAbonado = Math.max(0, idAbonado); }

    public String getEtiqueta() { return etiqueta; }
    public void setEtiqueta(String etiqueta) { this.etiqueta = etiqueta == null ? "" : etiqueta.trim(); }

    public int getEventos() { return eventos; }
    public int getLlamadas() { return llamadas; }
    public int getSms() { return sms; }
    public int getGprs() { return gprs; }
    public int getDiasActivos() { return diasActivos.size(); }
    public int getCeldas() { return celdas.size(); }
    public int getLocalidades() { return localidades.size(); }
    public LocalDateTime getPrimera() { return primera; }
    public LocalDateTime getUltima() { return ultima; }

    /**
     * Skips a null wrapper or a null inner event entirely, so neither is counted. An accepted
     * event of any other type still raises eventos, so eventos can exceed llamadas + sms + gprs.
     */
    public void registrarEvento(EventoAnalitico eventoAnalitico) {
        if (eventoAnalitico == null || eventoAnalitico.getEvento() == null) {
            return;
        }

        eventos++;
        TipoEventoAnalisis tipo = eventoAnalitico.getTipoAnalitico();
        if (tipo == TipoEventoAnalisis.LLAMADA) {
            llamadas++;
        } else if (tipo == TipoEventoAnalisis.SMS) {
            sms++;
        } else if (tipo == TipoEventoAnalisis.GPRS) {
            gprs++;
        }

        // An event without a timestamp still counts above, but it adds no day and leaves the time
        // range unchanged.
        LocalDateTime momento = eventoAnalitico.getInicioTemporal();
        if (momento != null) {
            diasActivos.add(momento.toLocalDate());
            // The comparisons are strict, so an equal timestamp keeps the stored value.
            if (primera == null || momento.isBefore(primera)) {
                primera = momento;
            }
            if (ultima == null || momento.isAfter(ultima)) {
                ultima = momento;
            }
        }

        // A null or blank cell id is skipped rather than counted as a distinct empty cell.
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
