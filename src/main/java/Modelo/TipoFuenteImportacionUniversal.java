/*
 * Lists the kinds of source the Universal Importer accepts, each with a readable label that
 * toString returns. Routing questions such as the historical dataset, OTRAS FUENTES and the
 * default criterion are delegated to EnrutamientoTipoFuenteImportacionUniversal, so these methods
 * only pass the constant along.
 */
package Modelo;

public enum TipoFuenteImportacionUniversal {
    ABONADO("Sábana de abonado"),
    TRAFICO_CELDA("Tráfico de celda / antena"),
    TRAFICO_COORDENADAS("Tráfico por coordenadas / zona"),
    TRAFICO_IMEI("Tráfico / histórico por IMEI"),
    TRAFICO_IMSI("Tráfico / histórico por IMSI"),
    BASE_ANTENAS("Base de antenas"),
    MIXTO("Mixto / otra fuente de tráfico"),
    OTRA_FUENTE("Otra fuente (OTRAS FUENTES)"),
    OTRO("Otro / compatibilidad histórica");

    private final String descripcion;

    TipoFuenteImportacionUniversal(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public boolean usaDatasetHistorico() {
        return EnrutamientoTipoFuenteImportacionUniversal.usaDatasetHistorico(this);
    }

    public boolean usaOtrasFuentes() {
        return EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(this);
    }

    public String getCriterioPredeterminado() {
        return EnrutamientoTipoFuenteImportacionUniversal.criterioPredeterminado(this);
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
