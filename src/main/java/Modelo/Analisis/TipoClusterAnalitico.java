package Modelo.Analisis;

/** Tipo principal de agrupamiento encontrado por el análisis de clúster. */
public enum TipoClusterAnalitico {
    RELACIONAL("Relacional"),
    TEMPORAL("Temporal"),
    GEOGRAFICO("Geográfico"),
    MIXTO("Mixto");

    /**
     * Label shown to users, returned unchanged by getTextoVisible().
     */
    private final String textoVisible;

    TipoClusterAnalitico(String textoVisible) { this.textoVisible = textoVisible; }

    public String getTextoVisible() { return textoVisible; }
}
