/*
 * Records one cell edit made during a forensic review: the event and table position it touched,
 * the column, the value before and after, and a reason. Position fields are stored as given,
 * except the row order, and every text setter trims and replaces null with an empty string.
 */
package Modelo;

public class CambioRevisionForense {

    /**
     * Stays null until an event identifier is set.
     */
    private Integer idEvento = null;
    /**
     * Defaults to -1, and the setter passes any int through, so -1 or out-of-range indexes are not
     * filtered here; the same holds for indiceColumna.
     */
    private int indiceFilaModelo = -1;
    private int ordenFila = 0;
    private int indiceColumna = -1;
    private String nombreColumna = "";
    private String valorAnterior = "";
    private String valorNuevo = "";
    private String motivo = "";

    public Integer getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(Integer idEvento) {
        this.idEvento = idEvento;
    }

    public int getIndiceFilaModelo() {
        return indiceFilaModelo;
    }

    public void setIndiceFilaModelo(int indiceFilaModelo) {
        this.indiceFilaModelo = indiceFilaModelo;
    }

    public int getOrdenFila() {
        return ordenFila;
    }

    public void setOrdenFila(int ordenFila) {
        // Clamped at zero, e.g. -3 is stored as 0.
        this.ordenFila = Math.max(0, ordenFila);
    }

    public int getIndiceColumna() {
        return indiceColumna;
    }

    public void setIndiceColumna(int indiceColumna) {
        this.indiceColumna = indiceColumna;
    }

    public String getNombreColumna() {
        return nombreColumna;
    }

    public void setNombreColumna(String nombreColumna) {
        this.nombreColumna = limpiar(nombreColumna);
    }

    public String getValorAnterior() {
        return valorAnterior;
    }

    public void setValorAnterior(String valorAnterior) {
        // Because both values are trimmed, an edit that only adds or removes surrounding spaces
        // ends with equal old and new values.
        this.valorAnterior = limpiar(valorAnterior);
    }

    public String getValorNuevo() {
        return valorNuevo;
    }

    public void setValorNuevo(String valorNuevo) {
        this.valorNuevo = limpiar(valorNuevo);
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = limpiar(motivo);
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
