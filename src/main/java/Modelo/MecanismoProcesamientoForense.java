/*
 * Names four processing mechanisms; declaration order sets their ordinals.
 */
package Modelo;

public enum MecanismoProcesamientoForense {

    IMPORTACION_DIRECTA,

    ADAPTACION_FORMATO_EXTERNO,

    INVENTARIO_ESTRUCTURADO,

    NO_PROCESADO
}
