/*
 * Holds the result of an import assigned to one abonado: a success flag, the import and abonado
 * ids, the abonado text, the criterion used, the record count and a message. Ids and the count are
 * stored as zero or more, and every text field goes through safe, so the getters never return null
 * or padded text.
 */
package Modelo;

/**
 * Resultado seguro de una importación asignada a un abonado específico.
 * No incluye rutas, hashes ni cadenas internas de JDBC.
 */
public class ResultadoImportacionTemisAbonado {

    private boolean exitoso;
    private long idImportacion;
    private long idAbonado;
    private String abonado = "";
    private String criterio = "";
    private int registros;
    private String mensaje = "";

    public boolean isExitoso() {
        return exitoso;
    }

    public void setExitoso(boolean exitoso) {
        this.exitoso = exitoso;
    }

    public long getIdImportacion() {
        return idImportacion;
    }

    public void setIdImportacion(long idImportacion) {
        // Negative ids are stored as 0, so a caller sees 0 both for an id that was never set and
        // for negative input.
        this.idImportacion = Math.max(0L, idImportacion);
    }

    public long getIdAbonado() {
        return idAbonado;
    }

    public void setIdAbonado(long idAbonado) {
        this.idAbonado = Math.max(0L, idAbonado);
    }

    public String getAbonado() {
        return abonado;
    }

    public void setAbonado(String abonado) {
        this.abonado = safe(abonado);
    }

    public String getCriterio() {
        return criterio;
    }

    public void setCriterio(String criterio) {
        this.criterio = safe(criterio);
    }

    public int getRegistros() {
        return registros;
    }

    public void setRegistros(int registros) {
        // A negative record count is stored as 0.
        this.registros = Math.max(0, registros);
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = safe(mensaje);
    }

    /**
     * safe turns null into "" and trims, e.g. " abc " becomes "abc".
     */
    private static String safe(String v) {
        return v == null ? "" : v.trim();
    }
}
