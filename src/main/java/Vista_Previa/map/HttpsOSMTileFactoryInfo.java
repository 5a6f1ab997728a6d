/*
 * Supplies JXMapViewer with OpenStreetMap tile addresses over HTTPS. The base address is chosen
 * once in the constructor through urlBase, from a system property or the default server.
 * getTileUrl then turns each tile the viewer asks for into a base/z/x/y.png path, inverting the
 * viewer's zoom.
 */
package Vista_Previa.map;

import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 * Teselas de OpenStreetMap por HTTPS, en el esquema z/x/y de 256 px.
 *
 * <p>La propiedad de sistema {@value #PROPIEDAD_URL_TESELAS} reemplaza la dirección base (por
 * ejemplo, por el servidor local de teselas de reemplazo); sin ella se usa el servidor real.</p>
 */
public class HttpsOSMTileFactoryInfo extends TileFactoryInfo {

    /** Propiedad de sistema que apunta los proveedores de teselas a otra dirección base. */
    public static final String PROPIEDAD_URL_TESELAS = "beldelor.teselas.url";

    private static final String URL_BASE = "https://tile.openstreetmap.org";
    /**
     * Both the highest zoom level passed to the parent and the value that getTileUrl subtracts
     * from to invert the viewer zoom.
     */
    private static final int ZOOM_TOTAL = 19;

    public HttpsOSMTileFactoryInfo() {
        // Zoom levels follow JXMapViewer: 0 is the closest view and 19 shows the whole world in
        // one tile, so level L requests OSM zoom 19 - L.
        super("OpenStreetMap", 0, ZOOM_TOTAL, ZOOM_TOTAL, 256, true, true,
                urlBase(URL_BASE), "x", "y", "z");
    }

    @Override
    public String getTileUrl(int x, int y, int zoom) {
        // Viewer zoom 0 becomes OSM zoom 19, and viewer zoom 19 becomes OSM zoom 0; tile x=3, y=5
        // at viewer zoom 17 yields base/2/3/5.png.
        int z = ZOOM_TOTAL - zoom;
        return baseURL + "/" + z + "/" + x + "/" + y + ".png";
    }

    @Override
    public String getAttribution() {
        return "© OpenStreetMap contributors";
    }

    @Override
    public String getLicense() {
        return "Open Database License (ODbL)";
    }

    /**
     * The configured base wins when it is not blank; a trailing slash is dropped so the tile path
     * never gets a double slash.
     */
    static String urlBase(String porDefecto) {
        String configurada = System.getProperty(PROPIEDAD_URL_TESELAS);
        String base = configurada == null || configurada.trim().isEmpty() ? porDefecto : configurada.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }
}
