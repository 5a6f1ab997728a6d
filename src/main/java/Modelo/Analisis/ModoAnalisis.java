/*
 * Lists the four analysis modes with their display labels; desdeTexto turns a label or constant
 * name back into a mode.
 */
package Modelo.Analisis;

public enum ModoAnalisis {
    INDIVIDUAL("Individual"),
    CONJUNTO("Conjunto"),
    COMPARATIVO("Comparativo"),
    RELACIONAL("Relacional");

    private final String textoVisible;

    ModoAnalisis(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }

    /**
     * Matches the trimmed text case-insensitively against the label or the constant name, so "
     * comparativo " gives COMPARATIVO. Null or unmatched text gives INDIVIDUAL.
     */
    public static ModoAnalisis desdeTexto(String texto) {
        String valor = texto == null ? "" : texto.trim();
        for (ModoAnalisis modo : values()) {
            if (modo.textoVisible.equalsIgnoreCase(valor) || modo.name().equalsIgnoreCase(valor)) {
                return modo;
            }
        }
        return INDIVIDUAL;
    }
}
