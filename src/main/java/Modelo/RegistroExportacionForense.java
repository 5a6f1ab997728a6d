/*
 * Mutable result of a forensic export: the export and operation ids, the operation and resulting
 * hashes, the SHA-256 of the written file, and the path and SHA-256 of a controlled copy. The ids
 * are primitive longs clamped at zero, so 0 stands for unset. The hashes are trimmed and
 * lower-cased, the path is only trimmed, and null text becomes "".
 */
package Modelo;

public class RegistroExportacionForense {

    /**
     * 0 is both the default and what any negative input becomes, so it cannot be told apart from
     * an explicit zero.
     */
    private long idExportacion = 0L;
    private long idOperacion = 0L;

    private String hashOperacion = "";
    private String hashResultante = "";

    private String hashArchivoSha256 = "";
    private String rutaCopiaControlada = "";
    private String hashCopiaControladaSha256 = "";

    public long getIdExportacion() {
        return idExportacion;
    }

    public void setIdExportacion(long idExportacion) {
        // For example, -1 is stored as 0.
        this.idExportacion = Math.max(0L, idExportacion);
    }

    public long getIdOperacion() {
        return idOperacion;
    }

    public void setIdOperacion(long idOperacion) {
        this.idOperacion = Math.max(0L, idOperacion);
    }

    public String getHashOperacion() {
        return hashOperacion;
    }

    public void setHashOperacion(String hashOperacion) {
        this.hashOperacion = safeLower(hashOperacion);
    }

    public String getHashResultante() {
        return hashResultante;
    }

    public void setHashResultante(String hashResultante) {
        this.hashResultante = safeLower(hashResultante);
    }

    public String getHashArchivoSha256() {
        return hashArchivoSha256;
    }

    public void setHashArchivoSha256(String hashArchivoSha256) {
        this.hashArchivoSha256 = safeLower(hashArchivoSha256);
    }

    public String getRutaCopiaControlada() {
        return rutaCopiaControlada;
    }

    public void setRutaCopiaControlada(String rutaCopiaControlada) {
        // Only trimmed, so the path keeps its case, which matters on case-sensitive file systems.
        this.rutaCopiaControlada = safe(rutaCopiaControlada);
    }

    public String getHashCopiaControladaSha256() {
        return hashCopiaControladaSha256;
    }

    public void setHashCopiaControladaSha256(String hashCopiaControladaSha256) {
        this.hashCopiaControladaSha256 = safeLower(hashCopiaControladaSha256);
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Null yields "", so setHashArchivoSha256(null) stores an empty string rather than null.
     */
    private String safeLower(String valor) {
        return safe(valor).toLowerCase();
    }
}
