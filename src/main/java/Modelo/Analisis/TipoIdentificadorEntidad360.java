package Modelo.Analisis;

/** Tipo de identificador por el cual se reconoce un término consultado. */
public enum TipoIdentificadorEntidad360 {
    ABONADO("Abonado"),
    MSISDN("MSISDN / número"),
    IMEI("IMEI"),
    IMSI("IMSI"),
    IP("IP"),
    /**
     * MIXTO marks a term matching more than one identifier type; NO_RESUELTO one left unresolved.
     */
    MIXTO("Coincidencia en más de un tipo"),
    NO_RESUELTO("No resuelto");

    private final String textoVisible;

    TipoIdentificadorEntidad360(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }
}
