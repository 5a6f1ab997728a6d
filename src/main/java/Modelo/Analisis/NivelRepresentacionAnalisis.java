package Modelo.Analisis;

/**
 * Nivel de representación para los análisis.
 */
public enum NivelRepresentacionAnalisis {
    POR_ABONADO("Por abonado (consolidado)"),
    POR_NUMERO("Por número");

    private final String textoVisible;

    NivelRepresentacionAnalisis(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() { return textoVisible; }

    /** Acepta el texto visible o el nombre de la constante; si no coincide ninguno, devuelve POR_ABONADO. */
    public static NivelRepresentacionAnalisis desdeTexto(String texto) {
        // Null becomes empty text, which matches no constant, so null and unknown text both fall
        // back to POR_ABONADO.
        String valor = texto == null ? "" : texto.trim();
        for (NivelRepresentacionAnalisis nivel : values()) {
            // Matching ignores case, so "por número" and "POR_NUMERO" both return POR_NUMERO.
            if (nivel.textoVisible.equalsIgnoreCase(valor) || nivel.name().equalsIgnoreCase(valor)) return nivel;
        }
        return POR_ABONADO;
    }
}
