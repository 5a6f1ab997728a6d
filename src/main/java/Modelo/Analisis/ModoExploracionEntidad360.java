/*
 * Defines two exploration modes with display labels, and desdeTexto maps text back to a mode.
 */
package Modelo.Analisis;

public enum ModoExploracionEntidad360 {
    SEPARADO("Separado"),
    CONJUNTO("Conjunto / correlacionado");

    private final String textoVisible;

    ModoExploracionEntidad360(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }

    /**
     * Compares the trimmed text case-insensitively with the label and with the constant name.
     * "conjunto" and "Conjunto / correlacionado" both give CONJUNTO, and anything unmatched, null
     * included, gives SEPARADO.
     */
    public static ModoExploracionEntidad360 desdeTexto(String valor) {
        String v = valor == null ? "" : valor.trim();
        for (ModoExploracionEntidad360 m : values()) {
            if (m.textoVisible.equalsIgnoreCase(v) || m.name().equalsIgnoreCase(v)) {
                return m;
            }
        }
        return SEPARADO;
    }
}
