/*
 * Picks one of two import pipelines for a source type and supplies the criterion label to use when
 * none is chosen. Both decisions compare the enum constant's name as text rather than the constant
 * itself.
 */
package Modelo;

/**
 * Define si una fuente se procesa por la tubería del dataset histórico o por
 * la de otras fuentes, y su criterio predeterminado.
 */
public final class EnrutamientoTipoFuenteImportacionUniversal {

    private EnrutamientoTipoFuenteImportacionUniversal() {
    }

    /**
     * Only ABONADO and OTRO use the historical dataset, and null returns false.
     */
    public static boolean usaDatasetHistorico(TipoFuenteImportacionUniversal tipo) {
        if (tipo == null) {
            return false;
        }
        final String nombre = tipo.name();
        return "ABONADO".equals(nombre) || "OTRO".equals(nombre);
    }

    /**
     * For non-null types this is the opposite of usaDatasetHistorico, so a null type belongs to
     * neither route.
     */
    public static boolean usaOtrasFuentes(TipoFuenteImportacionUniversal tipo) {
        return tipo != null && !usaDatasetHistorico(tipo);
    }

    /**
     * Null, OTRA_FUENTE and any unlisted name all fall back to "OTRO". The OTRO type itself maps
     * to "OTRO_HISTORICO", which keeps the two apart.
     */
    public static String criterioPredeterminado(TipoFuenteImportacionUniversal tipo) {
        if (tipo == null) {
            return "OTRO";
        }
        switch (tipo.name()) {
            case "TRAFICO_CELDA": return "CELDA";
            case "TRAFICO_COORDENADAS": return "COORDENADAS";
            case "TRAFICO_IMEI": return "IMEI";
            case "TRAFICO_IMSI": return "IMSI";
            case "BASE_ANTENAS": return "BASE_ANTENAS";
            case "MIXTO": return "MIXTO";
            case "ABONADO": return "ABONADO";
            case "OTRO": return "OTRO_HISTORICO";
            case "OTRA_FUENTE":
            default:
                return "OTRO";
        }
    }
}
