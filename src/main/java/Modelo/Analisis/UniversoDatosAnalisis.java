/*
 * Three data universes with fixed labels; AMBOS answers true to both include checks, and
 * desdeTexto turns text back into a value.
 */
package Modelo.Analisis;

/** Universo de datos usado como entrada común de los motores de análisis. */
public enum UniversoDatosAnalisis {

    LLAMADAS_SMS_GPRS("Llamadas, SMS y GPRS"),
    OTRAS_FUENTES("Otras fuentes"),
    AMBOS("Llamadas, SMS y GPRS + Otras fuentes");

    private final String textoVisible;

    UniversoDatosAnalisis(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }

    public boolean incluyeLlamadasSmsGprs() {
        return this == LLAMADAS_SMS_GPRS || this == AMBOS;
    }

    public boolean incluyeOtrasFuentes() {
        return this == OTRAS_FUENTES || this == AMBOS;
    }

    /**
     * Trims, then matches the name or the label ignoring case, so " ambos " gives AMBOS and "otras
     * fuentes" gives OTRAS_FUENTES; null, empty or unknown text falls back to LLAMADAS_SMS_GPRS.
     */
    public static UniversoDatosAnalisis desdeTexto(String texto) {
        String valor = texto == null ? "" : texto.trim();
        for (UniversoDatosAnalisis universo : values()) {
            if (universo.name().equalsIgnoreCase(valor)
                    || universo.textoVisible.equalsIgnoreCase(valor)) {
                return universo;
            }
        }
        return LLAMADAS_SMS_GPRS;
    }
}
