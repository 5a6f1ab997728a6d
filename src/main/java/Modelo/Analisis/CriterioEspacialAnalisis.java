/*
 * Lists the spatial matching criteria with their display labels and parses them back from text.
 */
package Modelo.Analisis;

public enum CriterioEspacialAnalisis {
    MISMA_CELDA("Misma celda"),
    COBERTURAS_SUPERPUESTAS("Coberturas superpuestas"),
    CELDAS_PROXIMAS("Celdas próximas"),
    MISMA_LOCALIDAD("Misma localidad");

    private final String textoVisible;

    CriterioEspacialAnalisis(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }

    /**
     * Accepts either the display label or the constant name, ignoring case and surrounding spaces.
     * Anything else, null included, gives MISMA_CELDA.
     */
    public static CriterioEspacialAnalisis desdeTexto(String texto) {
        String valor = texto == null ? "" : texto.trim();
        for (CriterioEspacialAnalisis criterio : values()) {
            if (criterio.textoVisible.equalsIgnoreCase(valor) || criterio.name().equalsIgnoreCase(valor)) {
                return criterio;
            }
        }
        return MISMA_CELDA;
    }
}
