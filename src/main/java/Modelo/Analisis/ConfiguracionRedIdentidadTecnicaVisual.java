/*
 * Holds the view settings for the technical-identity network. These are an optional identity type,
 * a view mode, a minimum number of records and a cap on identities shown. The setters replace a
 * null view with INTEGRADA and raise both counts to at least 1.
 */
package Modelo.Analisis;

/** Configuración visual para la vista Red > Identidad técnica. */
public final class ConfiguracionRedIdentidadTecnicaVisual {

    public enum Vista {
        INTEGRADA("Integrada"),
        COMPARTIDAS("Identidades compartidas"),
        EXCLUSIVAS("Vínculos exclusivos");

        private final String textoVisible;
        Vista(String textoVisible) { this.textoVisible = textoVisible; }
        public String getTextoVisible() { return textoVisible; }
    }

    private TipoIdentidadTecnicaUnificada tipo;
    private Vista vista = Vista.INTEGRADA;
    private int minimoRegistros = 1;
    private int maximoIdentidades = 40;

    public TipoIdentidadTecnicaUnificada getTipo() { return tipo; }
    public void setTipo(TipoIdentidadTecnicaUnificada tipo) { this.tipo = tipo; }
    public Vista getVista() { return vista; }
    public void setVista(Vista vista) { this.vista = vista == null ? Vista.INTEGRADA : vista; }
    public int getMinimoRegistros() { return minimoRegistros; }
    /**
     * Values below 1 become 1, so 0 or -5 both store 1. The same clamp is used for
     * maximoIdentidades.
     */
    public void setMinimoRegistros(int minimoRegistros) { this.minimoRegistros = Math.max(1, minimoRegistros); }
    public int getMaximoIdentidades() { return maximoIdentidades; }
    public void setMaximoIdentidades(int maximoIdentidades) { this.maximoIdentidades = Math.max(1, maximoIdentidades); }
    public String getTipoVisible() { return tipo == null ? "Todos" : tipo.getTextoVisible(); }
}
