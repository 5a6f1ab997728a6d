package Modelo.Analisis;

/** Tipo de identificador técnico empleado en una correspondencia entre repositorios. */
public enum TipoIdentidadTecnicaUnificada {
    /**
     * Labels equal the constant names, so name() and getTextoVisible() read the same.
     */
    IMEI("IMEI"),
    IMSI("IMSI"),
    IP("IP");

    private final String textoVisible;

    TipoIdentidadTecnicaUnificada(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }
}
