/*
 * Holds a resolved subscriber's id, displayed number, normalized key and alias. Setters clamp the
 * id to zero or more, trim text and turn null into empty, so no getter here returns null.
 */
package Modelo.Analisis;

/** Abonado resuelto: id, número mostrado, clave normalizada y alias. */
public final class AbonadoResueltoEntidad360 {
    private long idAbonado;
    private String numeroMostrado = "";
    private String claveNormalizada = "";
    private String alias = "";

    public long getIdAbonado() { return idAbonado; }
    public void setIdAbonado(long valor) { idAbonado = Math.max(0L, valor); }
    public String getNumeroMostrado() { return numeroMostrado; }
    public void setNumeroMostrado(String valor) { numeroMostrado = limpiar(valor); }
    public String getClaveNormalizada() { return claveNormalizada; }
    public void setClaveNormalizada(String valor) { claveNormalizada = limpiar(valor); }
    public String getAlias() { return alias; }
    public void setAlias(String valor) { alias = limpiar(valor); }

    /**
     * Falls back to the bare number when no alias is set; alias "Base" with number "555" gives
     * "Base (555)".
     */
    public String getVisible() {
        return alias.isEmpty() ? numeroMostrado : alias + " (" + numeroMostrado + ")";
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
