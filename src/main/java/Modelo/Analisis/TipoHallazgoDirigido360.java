/*
 * Fourteen finding kinds, each with a display label whose accented letters are written as Unicode
 * escapes, plus two switch-based membership tests.
 */
package Modelo.Analisis;

/** Categoría visual y explicable de un resultado del AN\u00c1LISIS DIRIGIDO. */
public enum TipoHallazgoDirigido360 {
    PRESENCIA("Presencia"),
    PRESENCIA_CRUZADA("Presencia cruzada"),
    CONTACTOS("Contactos"),
    RELACION_DIRECTA("Relaci\u00f3n directa"),
    RELACION_INDIRECTA("Relaci\u00f3n indirecta"),
    COINCIDENCIA_TEMPORAL("Coincidencia temporal"),
    COINCIDENCIA_ESPACIAL_HISTORICA("Coincidencia espacial hist\u00f3rica"),
    COINCIDENCIA_ESPACIO_TEMPORAL("Coincidencia espacio-temporal"),
    IDENTIDAD_TECNICA("Identidad t\u00e9cnica"),
    MOVILIDAD_CORRELACIONADA("Movilidad correlacionada"),
    VIAJE("Viaje / desplazamiento"),
    RED_MULTISALTO("Red multisalto"),
    CAMINO_SOCIAL("Camino social"),
    CICLO_RED("Ciclo de red");

    private final String textoVisible;

    TipoHallazgoDirigido360(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }

    /**
     * True only for the seven listed kinds; every other constant, including any added later, falls
     * to default and returns false until it is listed here.
     */
    public boolean esComparacion() {
        return switch (this) {
            case RELACION_DIRECTA, RELACION_INDIRECTA, COINCIDENCIA_TEMPORAL,
                    COINCIDENCIA_ESPACIAL_HISTORICA, COINCIDENCIA_ESPACIO_TEMPORAL,
                    IDENTIDAD_TECNICA, MOVILIDAD_CORRELACIONADA -> true;
            default -> false;
        };
    }

    /**
     * The same seven kinds as esComparacion plus CAMINO_SOCIAL; the two case lists are kept
     * separately, so a kind added to one is not added to the other.
     */
    public boolean esRepresentableEnRed() {
        return switch (this) {
            case RELACION_DIRECTA, RELACION_INDIRECTA, COINCIDENCIA_TEMPORAL,
                    COINCIDENCIA_ESPACIAL_HISTORICA, COINCIDENCIA_ESPACIO_TEMPORAL,
                    IDENTIDAD_TECNICA, MOVILIDAD_CORRELACIONADA, CAMINO_SOCIAL -> true;
            default -> false;
        };
    }
}
