package Modelo;

/**
 * Familias de formato de las fuentes forenses reconocidas por BELDELOR.
 */
public enum FamiliaFormatoForense {
    /**
     * Reordering these constants changes their ordinal() values and natural sort order.
     */
    TEXTO_COMPATIBLE,
    ESTANDAR_BELDELOR,
    EXTERNO_COMPATIBLE,
    EXTERNO_ESPECIAL,
    REPORTE_ESTRUCTURADO,
    CARPETA_ESTRUCTURADA,
    CARPETA_GENERICA,
    METADATOS_ESTRUCTURA,
    DESCONOCIDO
}
