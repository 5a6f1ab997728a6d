/*
 * Holds one alias record as two nullable Long identifiers plus text fields whose setters trim
 * input and store null as an empty string.
 */
package Modelo;

public class AbonadoAlias {
    private Long idAlias = null;
    /**
     * Null until set; nothing in this class checks that it matches an existing record.
     */
    private Long idAbonado = null;
    private String numeroOriginal = "";
    private String claveNormalizada = "";
    private String fuente = "";
    private String fechaAlta = "";

    public Long getIdAlias() {
        return idAlias;
    }

    public void setIdAlias(Long idAlias) {
        this.idAlias = idAlias;
    }

    public Long getIdAbonado() {
        return idAbonado;
    }

    public void setIdAbonado(Long idAbonado) {
        this.idAbonado = idAbonado;
    }

    public String getNumeroOriginal() {
        return numeroOriginal;
    }

    /**
     * Only trimmed, so the number keeps its own formatting apart from surrounding spaces;
     * claveNormalizada is set separately.
     */
    public void setNumeroOriginal(String numeroOriginal) {
        this.numeroOriginal = limpiar(numeroOriginal);
    }

    public String getClaveNormalizada() {
        return claveNormalizada;
    }

    public void setClaveNormalizada(String claveNormalizada) {
        this.claveNormalizada = limpiar(claveNormalizada);
    }

    public String getFuente() {
        return fuente;
    }

    public void setFuente(String fuente) {
        this.fuente = limpiar(fuente);
    }

    public String getFechaAlta() {
        return fechaAlta;
    }

    public void setFechaAlta(String fechaAlta) {
        this.fechaAlta = limpiar(fechaAlta);
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
