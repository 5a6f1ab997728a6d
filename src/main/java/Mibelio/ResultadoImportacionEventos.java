/*
 * Collects the outcome of one import: the events read, error and warning texts, a message and two
 * row counters, all filled in by the importer and read back afterwards. The success flag stands
 * apart from the error list: only setExitoso changes it, and tieneErrores looks only at the list.
 */
package Mibelio;

import Modelo.EventoCelda;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de importar un archivo (TXT, SMS, XLS/XLSX): los eventos leídos, los errores que
 * hacen fallar la importación, las advertencias de filas omitidas y sus contadores.
 */
public class ResultadoImportacionEventos {

    /**
     * Set only through setExitoso; adding errors does not clear it.
     */
    private boolean exitoso = false;
    /**
     * Never null, because setMensaje turns null into an empty string.
     */
    private String mensaje = "";

    /**
     * The three lists are never null: each setter replaces null with an empty list and otherwise
     * copies the argument, so later changes to the caller's list do not reach this result.
     */
    private List<EventoCelda> eventos = new ArrayList<>();
    private List<String> errores = new ArrayList<>();
    private List<String> advertencias = new ArrayList<>();

    private int filasOmitidas = 0;
    private int filasInformativasIgnoradas = 0;

    public boolean isExitoso() { return exitoso; }
    public void setExitoso(boolean exitoso) { this.exitoso = exitoso; }

    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = mensaje == null ? "" : mensaje; }

    /**
     * Returns the held list itself, not a copy, so events the caller adds to it are counted by
     * getCantidadEventos.
     */
    public List<EventoCelda> getEventos() { return eventos; }
    public void setEventos(List<EventoCelda> eventos) {
        this.eventos = eventos == null ? new ArrayList<>() : new ArrayList<>(eventos);
    }

    /**
     * Null events are ignored.
     */
    public void agregarEvento(EventoCelda evento) {
        if (evento != null) {
            eventos.add(evento);
        }
    }

    public int getCantidadEventos() {
        return eventos.size();
    }

    public List<String> getErrores() { return errores; }
    public void setErrores(List<String> errores) {
        this.errores = errores == null ? new ArrayList<>() : new ArrayList<>(errores);
    }

    /**
     * Blank errors are ignored, and the rest are stored trimmed.
     */
    public void agregarError(String error) {
        // Example: "  fila 3 sin fecha " is stored as "fila 3 sin fecha", while "   " and null are
        // dropped and leave tieneErrores unchanged.
        if (error != null && !error.trim().isEmpty()) {
            errores.add(error.trim());
        }
    }

    public boolean tieneErrores() {
        return !errores.isEmpty();
    }

    /**
     * Each error becomes "- error\n". With no errors the result is "".
     */
    public String getDetalleErrores() {
        StringBuilder sb = new StringBuilder();
        for (String error : errores) {
            sb.append("- ").append(error).append("\n");
        }
        return sb.toString();
    }

    public void setAdvertencias(List<String> advertencias) {
        this.advertencias = advertencias == null ? new ArrayList<>() : new ArrayList<>(advertencias);
    }

    public void agregarAdvertencia(String advertencia) {
        if (advertencia != null && !advertencia.trim().isEmpty()) {
            advertencias.add(advertencia.trim());
        }
    }

    public boolean tieneAdvertencias() {
        return !advertencias.isEmpty();
    }

    public int getFilasOmitidas() { return filasOmitidas; }
    /**
     * Negative input clamps to zero: setFilasOmitidas(-2) stores 0, and a following
     * incrementarFilasOmitidas gives 1.
     */
    public void setFilasOmitidas(int filasOmitidas) { this.filasOmitidas = Math.max(filasOmitidas, 0); }
    public void incrementarFilasOmitidas() { filasOmitidas++; }

    public int getFilasInformativasIgnoradas() { return filasInformativasIgnoradas; }
    public void setFilasInformativasIgnoradas(int filasInformativasIgnoradas) {
        this.filasInformativasIgnoradas = Math.max(filasInformativasIgnoradas, 0);
    }
    public void incrementarFilasInformativasIgnoradas() { filasInformativasIgnoradas++; }
}
