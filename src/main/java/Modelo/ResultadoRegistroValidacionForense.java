/*
 * Holds the outcome of registering a consolidated forensic validation: two numeric identifiers
 * plus strings for the operation and resulting hashes, the report name, path and SHA-256, and the
 * dataset hashes before and after. Every string setter passes its value through limpiar, so a
 * stored value never has surrounding whitespace. Fields are set only through setters, so a string
 * that was never set stays null and an id stays 0. Readers must therefore handle null strings
 * until the matching setter has run.
 */
package Modelo;

/**
 * Resultado del registro de una validación forense consolidada.
 */
public class ResultadoRegistroValidacionForense {

    private long idOperacion;
    private long idValidacion;
    private String hashOperacion;
    private String hashResultante;
    private String nombreReporte;
    private String rutaReporte;
    private String hashReporteSha256;
    private String hashDatasetAntes;
    private String hashDatasetDespues;

    public long getIdOperacion() {
        return idOperacion;
    }

    public void setIdOperacion(long idOperacion) {
        this.idOperacion = idOperacion;
    }

    public long getIdValidacion() {
        return idValidacion;
    }

    public void setIdValidacion(long idValidacion) {
        this.idValidacion = idValidacion;
    }

    public String getHashOperacion() {
        return hashOperacion;
    }

    public void setHashOperacion(String hashOperacion) {
        this.hashOperacion = limpiar(hashOperacion);
    }

    public String getHashResultante() {
        return hashResultante;
    }

    public void setHashResultante(String hashResultante) {
        this.hashResultante = limpiar(hashResultante);
    }

    public String getNombreReporte() {
        return nombreReporte;
    }

    public void setNombreReporte(String nombreReporte) {
        this.nombreReporte = limpiar(nombreReporte);
    }

    public String getRutaReporte() {
        return rutaReporte;
    }

    public void setRutaReporte(String rutaReporte) {
        this.rutaReporte = limpiar(rutaReporte);
    }

    public String getHashReporteSha256() {
        return hashReporteSha256;
    }

    public void setHashReporteSha256(String hashReporteSha256) {
        this.hashReporteSha256 = limpiar(hashReporteSha256);
    }

    public String getHashDatasetAntes() {
        return hashDatasetAntes;
    }

    public void setHashDatasetAntes(String hashDatasetAntes) {
        this.hashDatasetAntes = limpiar(hashDatasetAntes);
    }

    public String getHashDatasetDespues() {
        return hashDatasetDespues;
    }

    public void setHashDatasetDespues(String hashDatasetDespues) {
        this.hashDatasetDespues = limpiar(hashDatasetDespues);
    }

    /**
     * A null becomes "" and any other value is trimmed, so "  abc \n" is stored as "abc"; case is
     * left unchanged.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
