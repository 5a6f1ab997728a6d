package Modelo.Analisis;

/** Tipos de actividad que participan en el análisis. */
public enum TipoEventoAnalisis {
    LLAMADA("Llamada"), SMS("SMS"), GPRS("GPRS"), OTRO("Otro");

    /**
     * Label shown to users, distinct from name().
     */
    private final String textoVisible;

    TipoEventoAnalisis(String textoVisible) { this.textoVisible = textoVisible; }

    public String getTextoVisible() { return textoVisible; }
}
