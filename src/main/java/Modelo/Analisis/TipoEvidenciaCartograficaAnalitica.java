/*
 * Nine layer origins, each with a fixed display label. SELECCION_EVENTOS is the value
 * SolicitudEvidenciaCartograficaAnalitica starts with and falls back to on null, and several
 * labels repeat those of TipoHallazgoAnalitico.
 */
package Modelo.Analisis;

/** Origen de una capa cartográfica de evidencias generada desde el análisis. */
public enum TipoEvidenciaCartograficaAnalitica {
    CELDA_PREDOMINANTE("Celda predominante"),
    CELDA_ANALIZADA("Celda analizada"),
    TRANSICION_MOVILIDAD("Transición de movilidad"),
    RECORRIDO_VIAJE("Viaje / recorrido"),
    COINCIDENCIA_ESPACIAL_HISTORICA("Coincidencia espacial histórica"),
    COINCIDENCIA_ESPACIO_TEMPORAL("Coincidencia espacio-temporal"),
    CLUSTER_GEOGRAFICO("Clúster geográfico"),
    CLUSTER_MIXTO("Clúster mixto"),
    SELECCION_EVENTOS("Selección de eventos");

    private final String textoVisible;

    TipoEvidenciaCartograficaAnalitica(String textoVisible) { this.textoVisible = textoVisible; }

    public String getTextoVisible() { return textoVisible; }
}
