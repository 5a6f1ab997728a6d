/*
 * Holds the comparison of two entities: their ids, their names, and counts of direct
 * communications, shared contacts and shared cells, plus three optional counts. Every setter
 * normalizes its input, so ids and counts never go below zero and names are never null and carry
 * no surrounding whitespace.
 */
package Modelo.Analisis;

public class ResultadoNexoAnalitico {
    private long idEntidadA = 0L;
    private long idEntidadB = 0L;
    private String entidadA = "";
    private String entidadB = "";
    private int comunicacionesDirectas = 0;
    private int contactosComunes = 0;
    private int celdasComunes = 0;
    /**
     * These three counts are Integer rather than int so that null can stay separate from zero, and
     * a count that was never set reads as null rather than 0.
     */
    private Integer coincidenciasTemporales = null;
    private Integer coincidenciasEspacioTemporales = null;
    private Integer sucesiones = null;

    public long getIdEntidadA() {
        return idEntidadA;
    }

    public void setIdEntidadA(long idEntidadA) {
        // Negative ids are clamped, so setIdEntidadA(-5) stores 0, the same value as the default.
        this.idEntidadA = Math.max(0L, idEntidadA);
    }

    public long getIdEntidadB() {
        return idEntidadB;
    }

    public void setIdEntidadB(long idEntidadB) {
        this.idEntidadB = Math.max(0L, idEntidadB);
    }

    public String getEntidadA() {
        return entidadA;
    }

    public void setEntidadA(String entidadA) {
        this.entidadA = limpiar(entidadA);
    }

    public String getEntidadB() {
        return entidadB;
    }

    public void setEntidadB(String entidadB) {
        this.entidadB = limpiar(entidadB);
    }

    public int getComunicacionesDirectas() {
        return comunicacionesDirectas;
    }

    public void setComunicacionesDirectas(int comunicacionesDirectas) {
        this.comunicacionesDirectas = Math.max(0, comunicacionesDirectas);
    }

    public int getContactosComunes() {
        return contactosComunes;
    }

    public void setContactosComunes(int contactosComunes) {
        this.contactosComunes = Math.max(0, contactosComunes);
    }

    public int getCeldasComunes() {
        return celdasComunes;
    }

    public void setCeldasComunes(int celdasComunes) {
        this.celdasComunes = Math.max(0, celdasComunes);
    }

    public Integer getCoincidenciasTemporales() {
        return coincidenciasTemporales;
    }

    public void setCoincidenciasTemporales(Integer valor) {
        this.coincidenciasTemporales = normalizarNullable(valor);
    }

    public Integer getCoincidenciasEspacioTemporales() {
        return coincidenciasEspacioTemporales;
    }

    public void setCoincidenciasEspacioTemporales(Integer valor) {
        this.coincidenciasEspacioTemporales = normalizarNullable(valor);
    }

    public Integer getSucesiones() {
        return sucesiones;
    }

    public void setSucesiones(Integer sucesiones) {
        this.sucesiones = normalizarNullable(sucesiones);
    }

    /**
     * Null passes through unchanged, and any other value is floored at zero, so -3 becomes 0 and 7
     * stays 7.
     */
    private Integer normalizarNullable(Integer valor) {
        return valor == null ? null : Integer.valueOf(Math.max(0, valor.intValue()));
    }

    /**
     * Maps null to the empty string and trims other values, so " 600 " is stored as "600".
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
