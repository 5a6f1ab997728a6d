/*
 * Five combined patterns with fixed labels. Four come in pairs, one with and one without an
 * observed direct relation, covering correlated mobility and recurrent co-presence; the group
 * pattern stands alone.
 */
package Modelo.Analisis;

/** Patrones combinados de relación directa, movilidad y co-presencia. */
public enum TipoPatronCompuestoUnificado {
    RELACION_Y_MOVILIDAD_CORRELACIONADA("Relación directa + movilidad correlacionada"),
    MOVILIDAD_CORRELACIONADA_SIN_RELACION_DIRECTA("Movilidad correlacionada sin relación directa observada"),
    RELACION_Y_COPRESENCIA_RECURRENTE("Relación directa + co-presencia recurrente"),
    COPRESENCIA_RECURRENTE_SIN_RELACION_DIRECTA("Co-presencia recurrente sin relación directa observada"),
    GRUPO_MOVILIDAD_CORRELACIONADA("Grupo con movilidad correlacionada");

    private final String textoVisible;

    TipoPatronCompuestoUnificado(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    public String getTextoVisible() {
        return textoVisible;
    }
}
