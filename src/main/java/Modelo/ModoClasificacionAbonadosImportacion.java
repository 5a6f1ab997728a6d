package Modelo;

/**
 * Cómo el importador universal asigna los eventos a abonados. name() es el valor que se
 * persiste en las configuraciones guardadas ("clasificacion_abonados").
 */
public enum ModoClasificacionAbonadosImportacion {
    /** Los eventos quedan solo en GENERAL. */
    SIN_CLASIFICACION,
    /** Los abonados los declara el operador como abonados objetivo. */
    ABONADOS_OBJETIVO,
    /** Los abonados se toman de la columna del archivo asignada al abonado. */
    EXTRAER_DEL_ARCHIVO
}
