/*
 * Thirteen finding kinds, each with a fixed display label. The four CLUSTER_ constants share names
 * with the values of TipoClusterAnalitico. CELDA_PREDOMINANTE, CLUSTER_GEOGRAFICO and
 * CLUSTER_MIXTO share names and labels with TipoEvidenciaCartograficaAnalitica.
 */
package Modelo.Analisis;

/** Clasificación de hallazgos generados desde la información consolidada. */
public enum TipoHallazgoAnalitico {
    CELDA_PREDOMINANTE("Celda predominante"),
    RELACION_DIRECTA_RECURRENTE("Relación directa recurrente"),
    CONTACTO_COMUN("Contacto común"),
    NEXO_MULTIDIMENSIONAL("Nexo multidimensional"),
    COINCIDENCIA_ESPACIO_TEMPORAL_RECURRENTE("Coincidencia espacio-temporal recurrente"),
    SUCESION_RECURRENTE("Sucesión recurrente"),
    ALTERNANCIA_RECURRENTE("Alternancia recurrente"),
    VIAJE_RELEVANTE("Viaje relevante"),
    TRANSICION_MOVILIDAD_RECURRENTE("Transición de movilidad recurrente"),
    CLUSTER_RELACIONAL("Clúster relacional"),
    CLUSTER_TEMPORAL("Clúster temporal"),
    CLUSTER_GEOGRAFICO("Clúster geográfico"),
    CLUSTER_MIXTO("Clúster mixto");

    private final String textoVisible;

    TipoHallazgoAnalitico(String textoVisible) { this.textoVisible = textoVisible; }

    public String getTextoVisible() { return textoVisible; }
}
