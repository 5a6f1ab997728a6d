/*
 * Lists the base-map providers offered by the preview, each with a display description, an
 * attribution text and a tile-cache folder name. toString returns the description, so any list
 * that prints a constant shows that text. desdeDescripcion turns such text back into a constant.
 */
package Vista_Previa.model;

/**
 * Proveedores de base cartográfica disponibles en la vista previa.
 * Cada opción tiene su propia carpeta de caché de tiles.
 */
public enum TipoMapaBase {

    OPENSTREETMAP(
            "OpenStreetMap",
            "© OpenStreetMap contributors · openstreetmap.org/copyright",
            "osm"
    ),

    IGN_ARGENMAP(
            "IGN - Argenmap",
            "Instituto Geográfico Nacional · © OpenStreetMap contributors",
            "ign_argenmap"
    ),

    IGN_GRIS(
            "IGN - Argenmap Gris",
            "Instituto Geográfico Nacional · © OpenStreetMap contributors",
            "ign_gris"
    ),

    IGN_TOPOGRAFICO(
            "IGN - Argenmap Topográfico",
            "Instituto Geográfico Nacional · © OpenStreetMap contributors",
            "ign_topografico"
    ),

    IGN_OSCURO(
            "IGN - Argenmap Oscuro",
            "Instituto Geográfico Nacional · © OpenStreetMap contributors",
            "ign_oscuro"
    );

    private final String descripcion;
    private final String atribucion;
    /**
     * Each constant has a different folder name, so every provider keeps its tiles apart.
     */
    private final String carpetaCache;

    TipoMapaBase(String descripcion, String atribucion, String carpetaCache) {
        this.descripcion = descripcion;
        this.atribucion = atribucion;
        this.carpetaCache = carpetaCache;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getAtribucion() {
        return atribucion;
    }

    public String getCarpetaCache() {
        return carpetaCache;
    }

    @Override
    public String toString() {
        return descripcion;
    }

    /**
     * Compares the trimmed input with the description or the constant name, ignoring case; for
     * example, "ign_gris" finds IGN_GRIS. Null, blank or unknown text falls back to OPENSTREETMAP.
     */
    public static TipoMapaBase desdeDescripcion(String valor) {
        String limpio = valor == null ? "" : valor.trim();
        for (TipoMapaBase tipo : values()) {
            if (tipo.descripcion.equalsIgnoreCase(limpio) || tipo.name().equalsIgnoreCase(limpio)) {
                return tipo;
            }
        }
        return OPENSTREETMAP;
    }
}
