/*
 * Holds the origin and destination territorial signature of a travel coincidence, each as a key
 * plus display text. Values are fixed at construction, trimmed, and null becomes "", so the
 * getters never return null.
 */
package Modelo.Analisis;

/** Firma territorial de origen y destino de una coincidencia de viaje. */
public final class FirmaTerritorialCoincidenciaViajeAnalitico {
    private final String claveOrigen;
    private final String textoOrigen;
    private final String claveDestino;
    private final String textoDestino;

    public FirmaTerritorialCoincidenciaViajeAnalitico(String claveOrigen, String textoOrigen,
                                                      String claveDestino, String textoDestino) {
        this.claveOrigen = limpiar(claveOrigen);
        this.textoOrigen = limpiar(textoOrigen);
        this.claveDestino = limpiar(claveDestino);
        this.textoDestino = limpiar(textoDestino);
    }

    public String getClaveOrigen() { return claveOrigen; }
    public String getTextoOrigen() { return textoOrigen; }
    public String getClaveDestino() { return claveDestino; }
    public String getTextoDestino() { return textoDestino; }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
