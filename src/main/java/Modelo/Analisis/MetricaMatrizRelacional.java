/*
 * Lists the measures a relational matrix can show, each with a display label and a direction flag;
 * only SUCESIONES has the flag set. desdeTexto maps a label or constant name back to a value.
 */
package Modelo.Analisis;

public enum MetricaMatrizRelacional {
    COMUNICACIONES_DIRECTAS("Comunicaciones directas", false),
    CONTACTOS_COMUNES("Contactos comunes", false),
    CELDAS_COMUNES("Celdas comunes", false),
    COINCIDENCIAS_TEMPORALES("Coincidencias temporales", false),
    COINCIDENCIAS_ESPACIO_TEMPORALES("Coincidencias espacio-temporales", false),
    SUCESIONES("Sucesiones de actividad", true);

    private final String textoVisible;
    private final boolean direccional;

    MetricaMatrizRelacional(String textoVisible, boolean direccional) {
        this.textoVisible = textoVisible;
        this.direccional = direccional;
    }

    public String getTextoVisible() {
        return textoVisible;
    }

    public boolean isDireccional() {
        return direccional;
    }

    /**
     * Matches the trimmed text case-insensitively against both the label and the constant name, so
     * "celdas comunes" and "CELDAS_COMUNES" both give CELDAS_COMUNES. Null, empty or unknown text
     * falls back to COMUNICACIONES_DIRECTAS.
     */
    public static MetricaMatrizRelacional desdeTexto(String texto) {
        String valor = texto == null ? "" : texto.trim();
        for (MetricaMatrizRelacional metrica : values()) {
            if (metrica.textoVisible.equalsIgnoreCase(valor) || metrica.name().equalsIgnoreCase(valor)) {
                return metrica;
            }
        }
        return COMUNICACIONES_DIRECTAS;
    }
}
