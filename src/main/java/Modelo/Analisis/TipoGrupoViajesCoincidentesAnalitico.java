/*
 * Three classifications of a group of trips, each with a fixed display label returned by
 * getTextoVisible.
 */
package Modelo.Analisis;

/** Clasificación de un grupo de viajes coincidentes. */
public enum TipoGrupoViajesCoincidentesAnalitico {
    CORREDOR_MULTIPLE("Corredor coincidente múltiple"),
    CONVERGENCIA_MULTIPLE_DESTINO("Convergencia múltiple a destino"),
    SALIDA_MULTIPLE("Salida múltiple compartida");

    private final String textoVisible;

    TipoGrupoViajesCoincidentesAnalitico(String textoVisible) { this.textoVisible = textoVisible; }

    public String getTextoVisible() { return textoVisible; }
}
