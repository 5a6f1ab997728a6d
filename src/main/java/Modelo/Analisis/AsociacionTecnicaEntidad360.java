/*
 * Pairs a technical identifier's type and value with a number. The type starts as NO_RESUELTO and
 * setting null restores it. Text fields are trimmed, with null becoming empty.
 */
package Modelo.Analisis;

/** Identificador técnico (tipo y valor) asociado a un número. */
public final class AsociacionTecnicaEntidad360 {
    private TipoIdentificadorEntidad360 tipo = TipoIdentificadorEntidad360.NO_RESUELTO;
    private String valor = "";
    private String numero = "";

    public TipoIdentificadorEntidad360 getTipo() { return tipo; }
    public void setTipo(TipoIdentificadorEntidad360 valor) {
        tipo = valor == null ? TipoIdentificadorEntidad360.NO_RESUELTO : valor;
    }
    public String getValor() { return valor; }
    public void setValor(String entrada) { valor = limpiar(entrada); }
    public String getNumero() { return numero; }
    public void setNumero(String entrada) { numero = limpiar(entrada); }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
