/*
 * Configures JXMapViewer to fetch tiles from the TMS service, with one layer per TipoMapaBase. It
 * converts the viewer's zoom, where lower numbers mean more detail, into the service zoom and
 * flips the row index. Tiles are 256 px.
 */
package Vista_Previa.map;

import Vista_Previa.model.TipoMapaBase;

import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 * Teselas de Argenmap del Instituto Geográfico Nacional, servidas por TMS en EPSG:3857.
 *
 * <p>Cada variante de {@link TipoMapaBase} usa su capa. TMS numera las filas desde el sur, así que
 * la fila pedida se invierte respecto del esquema z/x/y. La propiedad
 * {@value HttpsOSMTileFactoryInfo#PROPIEDAD_URL_TESELAS} reemplaza la dirección base del
 * servicio.</p>
 */
public class ArgenmapTileFactoryInfo extends TileFactoryInfo {

    private static final String URL_BASE = "https://wms.ign.gob.ar/geoserver/gwc/service/tms/1.0.0";
    private static final int ZOOM_TOTAL = 19;
    /** The service stops at zoom 18, so the closest JXMapViewer level is 19 - 18 = 1. */
    private static final int ZOOM_MINIMO = 1;

    private final String capa;

    public ArgenmapTileFactoryInfo(TipoMapaBase tipo) {
        // A null tipo takes the IGN_ARGENMAP description, and capa then gives it the default
        // layer.
        super(tipo == null ? TipoMapaBase.IGN_ARGENMAP.getDescripcion() : tipo.getDescripcion(),
                ZOOM_MINIMO, ZOOM_TOTAL, ZOOM_TOTAL, 256, true, true,
                HttpsOSMTileFactoryInfo.urlBase(URL_BASE), "x", "y", "z");
        this.capa = capa(tipo);
    }

    @Override
    public String getTileUrl(int x, int y, int zoom) {
        // The two zoom scales are inverted: viewer zoom 1 becomes service zoom 18, and zoom 19
        // becomes 0.
        int z = ZOOM_TOTAL - zoom;
        // TMS row 0 is the southernmost one: at z 2, XYZ row 0 is TMS row 3.
        int yTms = (1 << z) - 1 - y;
        return baseURL + "/" + capa + "@EPSG%3A3857@png/" + z + "/" + x + "/" + yTms + ".png";
    }

    @Override
    public String getAttribution() {
        return "Instituto Geográfico Nacional · © OpenStreetMap contributors";
    }

    private static String capa(TipoMapaBase tipo) {
        // Any other value, null included, uses the general base layer.
        if (tipo == TipoMapaBase.IGN_GRIS) {
            return "mapabase_gris";
        }
        if (tipo == TipoMapaBase.IGN_TOPOGRAFICO) {
            return "mapabase_topo";
        }
        if (tipo == TipoMapaBase.IGN_OSCURO) {
            return "argenmap_oscuro";
        }
        return "capabaseargenmap";
    }
}
