/*
 * Holds one matched value: its entity type, the value, how many sources and events contain it,
 * first and last dates as text, and a flag; setters trim text to non-null and clamp counts at
 * zero.
 */
package Modelo;

public class CoincidenciaOtraFuente {

    private String tipoEntidad = "";
    private String valor = "";
    private int cantidadFuentes;
    private long cantidadEventos;
    private String primeraFecha = "";
    private String ultimaFecha = "";
    private boolean abonadoBeldelor;

    public String getTipoEntidad() { return tipoEntidad; }
    public void setTipoEntidad(String v) { tipoEntidad = safe(v); }
    public String getValor() { return valor; }
    public void setValor(String v) { valor = safe(v); }
    public int getCantidadFuentes() { return cantidadFuentes; }
    public void setCantidadFuentes(int v) { cantidadFuentes = Math.max(0, v); }
    public long getCantidadEventos() { return cantidadEventos; }
    /**
     * Negative counts are stored as 0, e.g. -5 becomes 0; dates stay plain text, so no format is
     * checked.
     */
    public void setCantidadEventos(long v) { cantidadEventos = Math.max(0, v); }
    public String getPrimeraFecha() { return primeraFecha; }
    public void setPrimeraFecha(String v) { primeraFecha = safe(v); }
    public String getUltimaFecha() { return ultimaFecha; }
    public void setUltimaFecha(String v) { ultimaFecha = safe(v); }
    public boolean isAbonadoBeldelor() { return abonadoBeldelor; }
    public void setAbonadoBeldelor(boolean v) { abonadoBeldelor = v; }
    private static String safe(String v) { return v == null ? "" : v.trim(); }
}
