/*
 * Holds one entity value of a given type seen in another source, with how many times it appeared,
 * its first and last dates as text, and a boolean flag. Setters trim strings and turn null into
 * "". They also clamp the appearance count at zero, so getters never return null or a negative
 * count.
 */
package Modelo;

/**
 * Entidad observada en otra fuente, con sus apariciones y fechas extremas.
 */
public class EntidadObservadaOtraFuente {
    private String tipo = "";
    private String valor = "";
    private long apariciones;
    private String primeraFecha = "";
    private String ultimaFecha = "";
    private boolean abonadoBeldelor;

    public String getTipo() { return tipo; }
    public void setTipo(String valor) { this.tipo = safe(valor); }
    public String getValor() { return valor; }
    public void setValor(String valor) { this.valor = safe(valor); }
    public long getApariciones() { return apariciones; }
    /**
     * A negative count is stored as 0, e.g. -3 becomes 0.
     */
    public void setApariciones(long valor) { this.apariciones = Math.max(0L, valor); }
    public String getPrimeraFecha() { return primeraFecha; }
    public void setPrimeraFecha(String valor) { this.primeraFecha = safe(valor); }
    public String getUltimaFecha() { return ultimaFecha; }
    public void setUltimaFecha(String valor) { this.ultimaFecha = safe(valor); }
    public boolean isAbonadoBeldelor() { return abonadoBeldelor; }
    public void setAbonadoBeldelor(boolean valor) { this.abonadoBeldelor = valor; }

    /**
     * Null gives "" and other text is trimmed.
     */
    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
}
