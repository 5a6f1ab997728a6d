package Vista_Previa.model;

/**
 * Procedencia del polígono mostrado en Mapa.
 */
public enum FuentePoligonoVP {
    SINCRONIZACION_BASE,
    SELECCION_TABLA,
    TABLA_COMPLETA,
    ARCHIVO_XLSX,
    ARCHIVO_TXT,
    /**
     * Catch-all for polygons whose origin matches none of the above.
     */
    OTRO
}
