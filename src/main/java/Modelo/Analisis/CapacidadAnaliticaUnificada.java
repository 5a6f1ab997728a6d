/*
 * Lists the analytic capabilities, each carrying the label returned by getTextoVisible.
 * Declaration order sets the ordinal order that EnumSet and EnumMap use when iterating.
 */
package Modelo.Analisis;

/** Capacidades analíticas con su texto visible. */
public enum CapacidadAnaliticaUnificada {
    RESUMEN_GENERAL("Resumen general"),
    ACTIVIDAD_TEMPORAL("Actividad temporal y patrones horarios"),
    CONTACTOS_RELACIONES("Contactos y relaciones"),
    IDENTIDADES_TECNICAS("Identidades técnicas"),
    COINCIDENCIAS_TEMPORALES("Coincidencias temporales"),
    COINCIDENCIAS_ESPACIALES("Coincidencias espacio-temporales"),
    MOVILIDAD("Movilidad, viajes y geografía"),
    CRUCES_ENTRE_UNIVERSOS("Cruces entre LLAMADAS/SMS/GPRS y OTRAS FUENTES");

    private final String textoVisible;
    CapacidadAnaliticaUnificada(String textoVisible) { this.textoVisible = textoVisible; }
    public String getTextoVisible() { return textoVisible; }
}
