/*
 * Lists the analysis families a user can select, each with the label shown to the user. todas
 * returns every family; rapido returns the four-family quick-mode subset.
 */
package Modelo.Analisis;

import java.util.EnumSet;

/**
 * Familias de análisis que pueden seleccionarse.
 */
public enum FamiliaAnalisisSeleccionable {

    PATRONES_HORARIOS("Patrones horarios"),
    RELACIONES("Relaciones"),
    CONTACTOS("Contactos"),
    COINCIDENCIAS_TEMPORALES("Coincidencias temporales"),
    COINCIDENCIAS_ESPACIALES("Geografía / coincidencias espaciales"),
    COINCIDENCIAS_ESPACIOTEMPORALES("Coincidencias espacio-temporales"),
    VIAJES_MOVILIDAD("Viajes y movilidad"),
    IDENTIDAD_TECNICA("IMEI / IMSI / IP"),
    PERFILES_HALLAZGOS("Perfiles, hallazgos y cronología"),
    RED_MULTIRRELACIONAL("Red multirrelacional");


    private final String textoVisible;

    FamiliaAnalisisSeleccionable(String textoVisible) {
        this.textoVisible = textoVisible;
    }

    /** Texto mostrado al usuario. */
    public String getTextoVisible() {
        return textoVisible;
    }

    /**
     * Returns a new mutable EnumSet on each call, so a caller can change it without affecting
     * other callers.
     */
    public static EnumSet<FamiliaAnalisisSeleccionable> todas() {
        return EnumSet.allOf(FamiliaAnalisisSeleccionable.class);
    }

    /** Familias incluidas en el modo rápido. */
    public static EnumSet<FamiliaAnalisisSeleccionable> rapido() {
        return EnumSet.of(
            PATRONES_HORARIOS,
            RELACIONES,
            CONTACTOS,
            COINCIDENCIAS_TEMPORALES
        );
    }
}
