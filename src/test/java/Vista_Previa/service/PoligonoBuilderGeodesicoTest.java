/*
 * Builds one cell's coverage polygon through the controller and map panel on the Swing thread,
 * then takes the controller's first polygon. Its geometry is checked against independent spherical
 * formulas, a haversine distance and an initial bearing, both measured from the fixed antenna
 * point LAT/LON. The sector case checks that the polygon starts at the antenna and that the arc
 * stays on the radius with bearings increasing across north. The full-circle case checks for a
 * closed ring with no gap wider than 3 degrees.
 */
package Vista_Previa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;
import Renvatix.ConfiguracionExportacionKMZ;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.FuentePoligonoVP;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jxmapviewer.viewer.GeoPosition;

/** The coverage polygon the map draws for a cell, built as the main window builds it. */
class PoligonoBuilderGeodesicoTest {

    /**
     * This fixed antenna position is shared by the event builder and by distanciaKm and rumbo,
     * which measure every vertex from here.
     */
    private static final double LAT = -34.6037;
    private static final double LON = -58.3816;

    @TempDir
    Path carpeta;

    @Test
    void elSectorDeUnaCeldaTieneSusVerticesEnLosRumbosYElRadioDeLaCelda() throws Exception {
        // Azimuth 350 with aperture 40 crosses north: the arc runs from 330 through 0 to 10.
        List<GeoPosition> puntos = poligonoDelMapa("350", "40", "2");

        // The 1e-12 tolerance means the first vertex must be the antenna coordinates themselves,
        // not a point computed near them.
        assertEquals(LAT, puntos.get(0).getLatitude(), 1e-12, "el sector arranca en la antena");
        assertEquals(LON, puntos.get(0).getLongitude(), 1e-12);
        List<GeoPosition> arco = puntos.subList(1, puntos.size());
        // Splitting 40° into steps of at most 3° takes at least 14 steps (40/3 ≈ 13.3, rounded
        // up), so 14 arc vertices is a loose lower bound.
        assertTrue(arco.size() >= 14, "un vértice cada 3° o menos");
        // This starts below any valid offset, so the first vertex, at offset 0, passes the
        // strictly increasing check.
        double anterior = -1;
        for (GeoPosition p : arco) {
            assertEquals(2.0, distanciaKm(p), 1e-6);
            // Degrees past 330, in (-180, 180], so 329.9999999 reads as a hair below 0.
            double desdeInicio = ((rumbo(p) - 330.0 + 540.0) % 360.0) - 180.0;
            // Each offset must exceed the previous one and stay within 40. This makes the arc
            // sweep clockwise once without doubling back. For example, bearing 0 gives (0 - 330 +
            // 540) % 360 - 180 = 30, and bearing 10 gives 40.
            assertTrue(desdeInicio > anterior && desdeInicio <= 40.0 + 1e-6, "rumbo " + rumbo(p));
            anterior = desdeInicio;
        }
        // The arc's ends must fall on the azimuth minus and plus half the aperture: 350 - 20 = 330
        // and 350 + 20 = 370, which reads as 10.
        assertEquals(330.0, rumbo(arco.get(0)), 1e-6);
        assertEquals(10.0, rumbo(arco.get(arco.size() - 1)), 1e-6);
    }

    @Test
    void unaAperturaDe360DibujaElCirculoCompletoSinLaAntena() throws Exception {
        // Aperture 360 must give a ring of vertices only; the loop below checks every point
        // against the 1.5 km radius, so an antenna vertex would fail.
        List<GeoPosition> puntos = poligonoDelMapa("0", "360", "1.5");

        // A ring with one vertex every 3° or less needs at least 360 / 3 = 120 points.
        assertTrue(puntos.size() >= 120);
        double maximoHueco = 0;
        for (int i = 0; i < puntos.size(); i++) {
            assertEquals(1.5, distanciaKm(puntos.get(i)), 1e-6);
            // The index wraps with %, so the last vertex is compared with the first and the
            // closing gap is checked too.
            double siguiente = rumbo(puntos.get((i + 1) % puntos.size()));
            // The gap is measured clockwise and folded into [0, 360). For example, 359° to 2°
            // gives (2 - 359 + 360) % 360 = 3. A vertex order running the other way would give
            // gaps near 357 and fail.
            maximoHueco = Math.max(maximoHueco, (siguiente - rumbo(puntos.get(i)) + 360.0) % 360.0);
        }
        assertTrue(maximoHueco <= 3.0 + 1e-6, "el anillo da la vuelta completa sin huecos");
    }

    /**
     * Shared setup: builds one event from the given sector strings and feeds it through a fresh
     * controller on the event thread. It returns the vertices of the controller's first polygon.
     */
    private List<GeoPosition> poligonoDelMapa(String azimut, String apertura, String radioKm) throws Exception {
        // The home directory goes to the temporary folder and the tile URL points at a missing
        // folder, so no tile is fetched.
        System.setProperty("user.home", carpeta.toString());
        System.setProperty("beldelor.teselas.url", carpeta.resolve("sin-teselas").toUri().toString());
        EventoCelda evento = new EventoCelda();
        evento.setOrden(1);
        evento.setIdCelda("722-07-1000-1");
        evento.setLatitud(String.valueOf(LAT));
        evento.setLongitud(String.valueOf(LON));
        evento.setAzimut(azimut);
        evento.setApertura(apertura);
        evento.setRadioCobertura(radioKm);
        VistaPreviaController[] controlador = new VistaPreviaController[1];
        SwingUtilities.invokeAndWait(() -> {
            controlador[0] = new VistaPreviaController(new JTable(), new MapaPreviewPanel(),
                    new PoligonoBuilderGeodesico(3.0, true));
            controlador[0].agregarContextos(List.of(ContextoEventoKMZ.sinContexto(evento)),
                    ConfiguracionExportacionKMZ.crearPorDefecto("PRUEBA"), FuentePoligonoVP.SELECCION_TABLA);
        });
        // The controller's total must be exactly 1 before get(0) is read, so an extra or missing
        // entry fails here rather than as a wrong polygon or an index error.
        assertEquals(1, controlador[0].cantidadTotal());
        return controlador[0].getPoligonos().get(0).getPuntos();
    }

    /**
     * Haversine great-circle distance from the antenna, using the mean Earth radius of 6371.0088
     * km. The callers' 1e-6 km tolerance puts each vertex within a millimetre of the radius.
     */
    private static double distanciaKm(GeoPosition p) {
        double f1 = Math.toRadians(LAT);
        double f2 = Math.toRadians(p.getLatitude());
        double df = f2 - f1;
        double dl = Math.toRadians(p.getLongitude() - LON);
        double a = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0088 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Initial bearing from the antenna to p, shifted from (-180, 180] into [0, 360); a point due
     * west gives -90, which reads as 270.
     */
    private static double rumbo(GeoPosition p) {
        double f1 = Math.toRadians(LAT);
        double f2 = Math.toRadians(p.getLatitude());
        double dl = Math.toRadians(p.getLongitude() - LON);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
