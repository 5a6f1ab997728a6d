/*
 * Turns a cell's position, azimuth, radius and horizontal aperture into the vertex ring of its
 * coverage area. construirPoligono validates the input and then chooses between a full circle and
 * a sector. It spaces the bearings evenly at no more than pasoGrados apart and asks destino for
 * the point at the radius along each bearing. destino is the overridable step: here it offsets on
 * a flat plane, while the geodesic subclass replaces it. Longitudes are always brought back into
 * [-180, 180).
 */
package Vista_Previa.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Construye el polígono de cobertura de una celda: el sector centrado en el azimut, con la
 * apertura y el radio indicados, o el círculo completo cuando la apertura alcanza 360°.
 *
 * <p>Esta versión calcula los vértices sobre el plano tangente a la antena, una aproximación
 * válida para radios chicos. {@link PoligonoBuilderGeodesico} los calcula sobre la esfera.</p>
 */
public class PoligonoBuilder {

    /**
     * Mean Earth radius in km, shared with the geodesic subclass to turn distances into angles.
     */
    protected static final double RADIO_TIERRA_KM = 6371.0088;

    /**
     * Already validated to be finite and at least 0.5.
     */
    private final double pasoGrados;
    private final boolean incluirAntena;

    /**
     * @param pasoGrados    separación angular máxima entre vértices consecutivos del arco.
     * @param incluirAntena si el sector se cierra en la posición de la antena (vértice inicial).
     */
    public PoligonoBuilder(double pasoGrados, boolean incluirAntena) {
        // A step that is missing, non-finite or too fine falls back to 3° or is held at 0.5°, so a
        // polygon never grows beyond 720 arc vertices.
        this.pasoGrados = !Double.isFinite(pasoGrados) || pasoGrados <= 0 ? 3.0 : Math.max(0.5, pasoGrados);
        this.incluirAntena = incluirAntena;
    }

    /**
     * Devuelve los vértices del sector (o del círculo) en orden horario. El anillo no repite el
     * primer vértice al final: quien lo dibuja lo cierra.
     *
     * <p>Coordenadas fuera de rango o un radio no positivo dan una lista vacía. Una apertura no
     * positiva o no numérica no define sector y también da una lista vacía; desde 360° se dibuja
     * el círculo completo, sin la antena.</p>
     */
    public List<GeoPosition> construirPoligono(double lat, double lon, double azimut,
                                               double radioKm, double apertura) {
        // Any NaN or infinite input also ends here, since every comparison below would be false
        // for NaN.
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || !Double.isFinite(azimut)
                || !Double.isFinite(radioKm) || !Double.isFinite(apertura)
                || lat < -90 || lat > 90 || lon < -180 || lon > 180
                || radioKm <= 0 || apertura <= 0) {
            return Collections.emptyList();
        }

        List<GeoPosition> puntos = new ArrayList<>();
        if (apertura >= 360.0) {
            // Full circle: n evenly spaced vertices starting at north, no repeated closing vertex.
            int n = (int) Math.ceil(360.0 / pasoGrados);
            for (int i = 0; i < n; i++) {
                puntos.add(destino(lat, lon, 360.0 * i / n, radioKm));
            }
            return puntos;
        }

        // The arc runs from azimut - apertura/2 to azimut + apertura/2 in n equal steps, so both
        // edges of the sector fall exactly on their bearings. Azimut 10 with apertura 60 runs from
        // -20 (340) to 40.
        double inicio = azimut - (apertura / 2.0);
        // Apertura 65 with a 3° step gives ceil(21.67) = 22 segments and 23 arc vertices, plus the
        // antenna when requested; Math.max keeps at least one segment for a tiny aperture.
        int n = Math.max(1, (int) Math.ceil(apertura / pasoGrados));
        if (incluirAntena) {
            puntos.add(new GeoPosition(lat, lon));
        }
        // The bound is inclusive, so both edge bearings are emitted: n segments need n + 1 points.
        for (int i = 0; i <= n; i++) {
            puntos.add(destino(lat, lon, normalizarGrados(inicio + apertura * i / n), radioKm));
        }
        return puntos;
    }

    /**
     * Punto a la distancia y el rumbo (grados desde el norte, en sentido horario) dados, sobre el
     * plano tangente a la antena.
     */
    protected GeoPosition destino(double lat, double lon, double rumboGrados, double distanciaKm) {
        // Treats the neighborhood as flat: the distance splits into north and east km, and each is
        // divided by the radius to get an angle.
        double rumbo = Math.toRadians(rumboGrados);
        double norteKm = distanciaKm * Math.cos(rumbo);
        double esteKm = distanciaKm * Math.sin(rumbo);
        // Example: 1 km north gives 1 / 6371.0088 rad, about 0.008993° of latitude.
        double lat2 = lat + Math.toDegrees(norteKm / RADIO_TIERRA_KM);
        // Near the poles cos(lat) tends to 0, so it is floored to keep the longitude finite.
        double cosLat = Math.max(1e-9, Math.cos(Math.toRadians(lat)));
        // East km shrink with the parallel's radius, R·cos(lat), so the same 1 km east at latitude
        // 60 adds about 0.017986° of longitude, twice the equator value.
        double lon2 = lon + Math.toDegrees(esteKm / (RADIO_TIERRA_KM * cosLat));
        // Latitude is clamped rather than wrapped, so a sector reaching past a pole flattens
        // against it.
        return new GeoPosition(Math.max(-90.0, Math.min(90.0, lat2)), normalizarLongitud(lon2));
    }

    /** Lleva la longitud a [-180, 180), así un punto que cruza el antimeridiano queda en -179.9. */
    protected static double normalizarLongitud(double lon) {
        // Example: 180.1 gives (360.1 % 360) = 0.1, then -179.9; -190 gives -10, raised to 350,
        // then 170, because Java's % keeps the sign of the dividend.
        double r = (lon + 180.0) % 360.0;
        return (r < 0 ? r + 360.0 : r) - 180.0;
    }

    private static double normalizarGrados(double grados) {
        // Maps bearings to [0, 360); -20 becomes 340, so the sector start in the class example
        // stays a valid bearing.
        double r = grados % 360.0;
        return r < 0 ? r + 360.0 : r;
    }
}
