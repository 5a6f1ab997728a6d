/*
 * Carries summary figures for records loaded from a source other than the internal template: the
 * total record count and distinct counts of A numbers, B numbers, IMSI, IMEI and cells. Every
 * count setter clamps negatives to 0, so no getter returns a negative count. The date setters trim
 * and turn null into "", so dates are never null. Dates are stored as plain text and their format
 * is not checked.
 */
package Modelo;

/**
 * Resumen cargado desde una fuente distinta a la plantilla interna.
 */
public class ResumenOtraFuente {

    private long registros;
    private long numerosADistintos;
    private long numerosBDistintos;
    private long imsiDistintos;
    private long imeiDistintos;
    private long celdasDistintas;
    private String primeraFecha = "";
    private String ultimaFecha = "";

    public ResumenOtraFuente() {
    }

    public long getRegistros() { return registros; }
    public void setRegistros(long registros) { this.registros = Math.max(0L, registros); }
    /**
     * getTotalRegistros and setTotalRegistros are aliases over the same registros field and go
     * through the same clamp, so setTotalRegistros(-5) leaves getRegistros() at 0.
     */
    public long getTotalRegistros() { return getRegistros(); }
    public void setTotalRegistros(long totalRegistros) { setRegistros(totalRegistros); }

    public long getNumerosADistintos() { return numerosADistintos; }
    public void setNumerosADistintos(long numerosADistintos) { this.numerosADistintos = Math.max(0L, numerosADistintos); }

    public long getNumerosBDistintos() { return numerosBDistintos; }
    public void setNumerosBDistintos(long numerosBDistintos) { this.numerosBDistintos = Math.max(0L, numerosBDistintos); }

    public long getImsiDistintos() { return imsiDistintos; }
    public void setImsiDistintos(long imsiDistintos) { this.imsiDistintos = Math.max(0L, imsiDistintos); }

    public long getImeiDistintos() { return imeiDistintos; }
    public void setImeiDistintos(long imeiDistintos) { this.imeiDistintos = Math.max(0L, imeiDistintos); }

    public long getCeldasDistintas() { return celdasDistintas; }
    public void setCeldasDistintas(long celdasDistintas) { this.celdasDistintas = Math.max(0L, celdasDistintas); }

    public String getPrimeraFecha() { return primeraFecha; }
    public void setPrimeraFecha(String primeraFecha) { this.primeraFecha = primeraFecha == null ? "" : primeraFecha.trim(); }

    public String getUltimaFecha() { return ultimaFecha; }
    public void setUltimaFecha(String ultimaFecha) { this.ultimaFecha = ultimaFecha == null ? "" : ultimaFecha.trim(); }
}
