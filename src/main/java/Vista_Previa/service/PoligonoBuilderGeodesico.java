/*
 * Replaces only the destino step of PoligonoBuilder, so validation, step count and vertex order
 * are inherited unchanged. Each vertex is computed with the spherical direct formula: from the
 * antenna's latitude and longitude, a bearing and an angular distance, it finds the end point on a
 * great circle. Longitudes are normalized with the parent's helper.
 */
package Vista_Previa.service;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Versión geodésica de {@link PoligonoBuilder}: cada vértice del arco es el destino sobre la
 * esfera terrestre a la distancia del radio, siguiendo el círculo máximo del rumbo. Así el sector
 * conserva su radio real aun con coberturas grandes o latitudes altas.
 */
public class PoligonoBuilderGeodesico extends PoligonoBuilder {

    public PoligonoBuilderGeodesico(double pasoGrados, boolean incluirAntena) {
        super(pasoGrados, incluirAntena);
    }

    @Override
    protected GeoPosition destino(double lat, double lon, double rumboGrados, double distanciaKm) {
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lon);
        double rumbo = Math.toRadians(rumboGrados);
        // Angular distance in radians along the great circle.
        double d = distanciaKm / RADIO_TIERRA_KM;

        // asin always returns a value in [-90°, 90°], so unlike the planar version no latitude
        // clamp is needed; 1000 km due north from the equator gives d ≈ 0.15696 rad, about 8.993°.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
                + Math.cos(lat1) * Math.sin(d) * Math.cos(rumbo));
        // atan2 keeps the correct quadrant for the longitude change; the result may pass ±180 and
        // is wrapped when returned.
        double lon2 = lon1 + Math.atan2(Math.sin(rumbo) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new GeoPosition(Math.toDegrees(lat2), normalizarLongitud(Math.toDegrees(lon2)));
    }
}
