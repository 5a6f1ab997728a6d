/*
 * Carries the source id, operation id and two hashes of one forensic-mode import operation, as a
 * bean whose only processing turns a null hash into "".
 */
package Modelo;

/**
 * Datos de una operación de importación del Modo Forense.
 */
public class RegistroOperacionImportacionForense {

    private long idFuentePrincipal;
    private long idOperacion;
    private String hashOperacion;
    private String hashResultante;

    public long getIdFuentePrincipal() { return idFuentePrincipal; }
    public void setIdFuentePrincipal(long idFuentePrincipal) { this.idFuentePrincipal = idFuentePrincipal; }

    public long getIdOperacion() { return idOperacion; }
    public void setIdOperacion(long idOperacion) { this.idOperacion = idOperacion; }

    public String getHashOperacion() { return hashOperacion; }
    /**
     * Null becomes an empty string, but the text is neither trimmed nor lowercased.
     */
    public void setHashOperacion(String hashOperacion) { this.hashOperacion = hashOperacion == null ? "" : hashOperacion; }

    public String getHashResultante() { return hashResultante; }
    public void setHashResultante(String hashResultante) { this.hashResultante = hashResultante == null ? "" : hashResultante; }
}
