/*
 * Renders two cell events through the same controller-to-panel path the preview uses, and paints
 * the map viewer into an 800×600 image on the Swing thread. It then reads pixels back at
 * geographic points to check the marker colours and the sector fills. A destination-point helper
 * turns a bearing and distance from an antenna into a latitude and longitude, and the viewer's
 * tile factory maps that to image pixels relative to the viewport. Tile fetching points at a
 * folder that does not exist, so only the drawn overlays change the sampled colours.
 */
package Vista_Previa.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;
import Renvatix.ConfiguracionExportacionKMZ;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.service.PoligonoBuilderGeodesico;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

/** Two events fed to the map preview as the main window feeds it; runs under Xvfb. */
class MapaPreviewPanelTest {

    @TempDir
    Path carpeta;

    @Test
    void dosEventosSePintanConSusAntenasYSusSectores() throws Exception {
        // Anything the code reads or writes under the user's home directory ends up in the test's
        // temporary folder.
        System.setProperty("user.home", carpeta.toString());
        // Tiles come from a folder that does not exist, so nothing is fetched and they stay blank.
        System.setProperty("beldelor.teselas.url", carpeta.resolve("sin-teselas").toUri().toString());
        // With the default colours by radius, 1 km is green and 5 km orange.
        EventoCelda verde = evento(1, -34.60, -58.40, "90", "60", "1");
        // The antennas are about 9 km apart (0.10° of longitude and 0.02° of latitude), and the
        // orange sector points south, so neither fill reaches the other's sample points.
        EventoCelda naranja = evento(2, -34.62, -58.30, "180", "90", "5");

        // Single-element arrays let the lambda that runs on the event thread hand its results
        // back, since a lambda may only capture effectively final locals.
        BufferedImage[] imagen = new BufferedImage[1];
        JXMapViewer[] visor = new JXMapViewer[1];
        // invokeAndWait blocks until the whole build-and-paint block has run on the event dispatch
        // thread, so both arrays are filled before the assertions read them.
        SwingUtilities.invokeAndWait(() -> {
            MapaPreviewPanel panel = new MapaPreviewPanel();
            VistaPreviaController controlador = new VistaPreviaController(new JTable(), panel,
                    new PoligonoBuilderGeodesico(3.0, true));
            controlador.agregarContextos(
                    List.of(ContextoEventoKMZ.sinContexto(verde), ContextoEventoKMZ.sinContexto(naranja)),
                    ConfiguracionExportacionKMZ.crearPorDefecto("PRUEBA"), FuentePoligonoVP.SELECCION_TABLA);
            // The panel is never shown in a window, so it is sized and laid out by hand; only then
            // does fitting to the visible content have a viewport to work in.
            panel.setSize(800, 600);
            panel.doLayout();
            panel.encuadrarContenidoVisible();
            visor[0] = panel.getMapViewer();
            imagen[0] = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = imagen[0].createGraphics();
            // Painting the viewer directly into the image uses the same drawing code as the
            // screen, without needing a window.
            visor[0].paint(g);
            g.dispose();
        });

        // Each antenna marker carries its polygon's border colour at full opacity.
        assertEquals(new Color(0, 158, 0), pixel(imagen[0], visor[0], -34.60, -58.40, 0, 0));
        assertEquals(new Color(158, 79, 0), pixel(imagen[0], visor[0], -34.62, -58.30, 0, 0));
        // Inside each sector, along its azimuth, the fill shows its hue.
        Color dentroVerde = pixel(imagen[0], visor[0], -34.60, -58.40, 90, 0.7);
        // The test requires a margin rather than an exact colour, because the sector fill is
        // blended over the background, unlike the opaque marker.
        assertTrue(dentroVerde.getGreen() > dentroVerde.getRed() + 30, dentroVerde.toString());
        Color dentroNaranja = pixel(imagen[0], visor[0], -34.62, -58.30, 180, 3);
        // Red must exceed blue by more than 30 for the sample to count as orange-tinted.
        assertTrue(dentroNaranja.getRed() > dentroNaranja.getBlue() + 30, dentroNaranja.toString());
        // Opposite the orange azimuth, at the same distance, there is no coverage: it is a sector.
        Color fuera = pixel(imagen[0], visor[0], -34.62, -58.30, 0, 3);
        // Only an untinted pixel keeps red and blue within 25 of each other; an orange fill would
        // push red well above blue.
        assertTrue(Math.abs(fuera.getRed() - fuera.getBlue()) < 25, fuera.toString());
    }

    /**
     * orden serves as the event id, the order and the last part of the cell id, so the two events
     * stay distinct. Coordinates and sector values are set as strings.
     */
    private static EventoCelda evento(int orden, double lat, double lon, String azimut, String apertura,
                                      String radio) {
        EventoCelda evento = new EventoCelda();
        evento.setIdEvento(orden);
        evento.setOrden(orden);
        evento.setIdCelda("722-07-1000-" + orden);
        evento.setLatitud(String.valueOf(lat));
        evento.setLongitud(String.valueOf(lon));
        evento.setAzimut(azimut);
        evento.setApertura(apertura);
        evento.setRadioCobertura(radio);
        return evento;
    }

    /** Colour of the panel pixel at the given bearing and distance from a point. */
    private static Color pixel(BufferedImage imagen, JXMapViewer visor, double lat, double lon,
                               double rumbo, double km) {
        // This is the angular distance: kilometres over the mean Earth radius, so 3 km gives about
        // 0.000471 rad.
        double d = km / 6371.0088;
        double f1 = Math.toRadians(lat);
        double b = Math.toRadians(rumbo);
        // Spherical destination-point formula for the latitude reached after travelling angle d on
        // bearing b. For bearing 0 it reduces to f1 + d.
        double f2 = Math.asin(Math.sin(f1) * Math.cos(d) + Math.cos(f1) * Math.sin(d) * Math.cos(b));
        // For bearing 0, sin(b) is 0, so the atan2 term is 0 and a point due north keeps the
        // antenna's longitude.
        double l2 = Math.toRadians(lon) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(f1),
                Math.cos(d) - Math.sin(f1) * Math.sin(f2));
        // geoToPixel gives world-pixel coordinates at the current zoom. Subtracting the viewport's
        // top-left corner turns them into coordinates in the painted 800×600 image.
        Point2D mundo = visor.getTileFactory().geoToPixel(
                new GeoPosition(Math.toDegrees(f2), Math.toDegrees(l2)), visor.getZoom());
        Rectangle vista = visor.getViewportBounds();
        // A point that falls outside the image makes getRGB throw, which fails the test instead of
        // returning a wrong colour.
        return new Color(imagen.getRGB((int) Math.round(mundo.getX() - vista.x),
                (int) Math.round(mundo.getY() - vista.y)));
    }
}
