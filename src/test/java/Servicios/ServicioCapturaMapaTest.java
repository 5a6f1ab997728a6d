/*
 * Runs the map capture, detail export and recording through the services the map tab calls,
 * against a real frame, and answers their dialogs from the test thread. Setup stores one event,
 * adds it to a preview controller, shows and frames the map, then writes blank tiles for the
 * visible area into a local folder that the tile URL property points to, so nothing is fetched
 * from the network. Each test starts its operation with invokeLater and then polls with
 * responderHasta until the expected files or state appear; the frame is disposed afterwards.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import Controladores.DialogoCapturaExportacionMapa;
import DAO.EventoCeldaDAO;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;
import Modelo.RegistroGrabacionMapa;
import Renvatix.ConfiguracionExportacionKMZ;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.ObjetivoCapturaMapa;
import Vista_Previa.service.PoligonoBuilderGeodesico;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * The map's capture, detail export and recording, started as the map tab's buttons start them,
 * with their dialogs answered. Needs a display (xvfb-run -a).
 */
class ServicioCapturaMapaTest {

    /**
     * Used both as the event's start and as the moments passed to the capture and recording calls.
     */
    private static final String MOMENTO = "01/02/2024 10:11:30";

    @TempDir
    Path carpeta;
    private JFrame marco;
    private MapaPreviewPanel mapa;
    private ObjetivoCapturaMapa objetivo;

    @BeforeEach
    void mapaConUnEvento() throws Exception {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        Path teselas = carpeta.resolve("teselas");
        // The tile source reads from this folder through a file URI; it is filled only after
        // framing, once the zoom and viewport are known.
        System.setProperty("beldelor.teselas.url", teselas.toUri().toString());
        EventoCelda evento = new EventoCelda();
        evento.setOrden(1);
        evento.setIdCelda("722-07-1000-1");
        evento.setLatitud("-34.60");
        evento.setLongitud("-58.40");
        evento.setAzimut("90");
        evento.setApertura("60");
        evento.setRadioCobertura("1");
        evento.setInicio(MOMENTO);
        evento.setModoOperacion("VOZ");
        new EventoCeldaDAO().insertar(evento);
        // invokeAndWait assigns the fields before the test method runs and keeps all Swing
        // construction on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            mapa = new MapaPreviewPanel();
            VistaPreviaController controlador = new VistaPreviaController(new JTable(), mapa,
                    new PoligonoBuilderGeodesico(3.0, true));
            controlador.agregarContextos(List.of(ContextoEventoKMZ.sinContexto(evento)),
                    ConfiguracionExportacionKMZ.crearPorDefecto("PRUEBA"), FuentePoligonoVP.SELECCION_TABLA);
            marco = new JFrame();
            // The preferred width of 640 is the width later expected in the captured PNG.
            mapa.setPreferredSize(new Dimension(640, 400));
            marco.add(mapa);
            // pack and setVisible give the viewer real bounds, which framing and the tile range
            // both need.
            marco.pack();
            marco.setVisible(true);
            mapa.encuadrarContenidoVisible();
            escribirTeselasVisibles(mapa.getMapViewer(), teselas);
            objetivo = new ObjetivoCapturaMapa("Mapa principal", "Integrado", "Todos los abonados", mapa,
                    controlador.getPoligonos().get(0));
        });
    }

    @AfterEach
    void cerrar() throws Exception {
        // Disposing matters because a frame or dialog left showing would still be found by the
        // next test's responderHasta.
        SwingUtilities.invokeAndWait(() -> marco.dispose());
    }

    @Test
    void laCapturaGuardaLaImagenDelMapaYElDetalleSusDocumentos() throws Exception {
        File png = carpeta.resolve("captura.png").toFile();
        File pdf = carpeta.resolve("captura.pdf").toFile();
        File txt = carpeta.resolve("captura.txt").toFile();
        // Computed before the capture from the current zoom and viewport, so it points at the
        // antenna only if the capture keeps that view.
        Point2D antena = pixel(mapa.getMapViewer(), -34.60, -58.40);

        // Launched with invokeLater because the call blocks in modal dialogs, which the loop below
        // answers from the test thread.
        SwingUtilities.invokeLater(() -> new ServicioExportacionDetalleRepresentacionesMapa().solicitarCapturaExportacion(
                marco, List.of(objetivo), MOMENTO, "EVENTO INDIVIDUAL", MOMENTO, null, new ServicioCapturaMapa()));
        // Done once the TXT exists and no export is running. Only the PNG is given to the chooser,
        // so the PDF and TXT are expected beside it under the same base name.
        responderHasta(() -> txt.exists() && !MonitorExportacionCentral.hayExportacionActiva(), png,
                DialogoCapturaExportacionMapa.Salida.PNG_PDF_Y_TXT);

        BufferedImage imagen = ImageIO.read(png);
        assertEquals(640, imagen.getWidth());
        // The antenna marker keeps its polygon's border colour (1 km is green).
        assertEquals(new Color(0, 158, 0), new Color(imagen.getRGB((int) antena.getX(), (int) antena.getY())));
        // A PDF file starts with the bytes %PDF.
        assertEquals("%PDF", new String(Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 4), StandardCharsets.US_ASCII));
        String detalle = Files.readString(txt.toPath());
        assertTrue(detalle.contains("Representaciones visibles: 1"), detalle);
        assertTrue(detalle.contains("Celda: 722-07-1000-1"), detalle);
    }

    @Test
    void unaGrabacionCortaDaUnVideoMp4() throws Exception {
        // Skipped, not failed, where FFmpeg is missing.
        assumeTrue(CodificadorVideoMP4.estaDisponible(), "FFmpeg no está instalado");
        File mp4 = carpeta.resolve("recorrido.mp4").toFile();
        ServicioGrabacionMapa grabacion = new ServicioGrabacionMapa(new ServicioCapturaMapa());

        SwingUtilities.invokeLater(() -> grabacion.iniciarGrabacion(marco, List.of(objetivo), MOMENTO,
                "EVENTO INDIVIDUAL", MOMENTO, "Adelante", "1x", 500, null));
        // Waits until recording has begun; any chooser gets the MP4 path, and there is no capture
        // output to choose.
        responderHasta(grabacion::isGrabando, mp4, null);
        // The step is recorded on the event dispatch thread and must be accepted.
        SwingUtilities.invokeAndWait(() -> assertTrue(grabacion.registrarPaso(List.of(objetivo), MOMENTO,
                "EVENTO INDIVIDUAL", MOMENTO, 500)));
        RegistroGrabacionMapa[] registro = new RegistroGrabacionMapa[1];
        SwingUtilities.invokeLater(() -> registro[0] = grabacion.detenerGrabacion(marco));
        responderHasta(() -> registro[0] != null, mp4, null);

        // Two steps of 500 ms at 4 frames per second.
        assertEquals(4, registro[0].getTotalFrames());
        byte[] bytes = Files.readAllBytes(mp4.toPath());
        // In an MP4 file the four bytes after the first box size read ftyp.
        assertEquals("ftyp", new String(bytes, 4, 4, StandardCharsets.US_ASCII));
    }

    /**
     * Answers every dialog until the condition holds: the capture dialog gets the given output,
     * a file chooser gets the given file, any other dialog its OK button.
     */
    private static void responderHasta(BooleanSupplier listo, File archivo,
                                       DialogoCapturaExportacionMapa.Salida salida) throws Exception {
        // Gives up after 60 seconds, polling every 200 ms.
        long limite = System.currentTimeMillis() + 60000;
        boolean[] hecho = new boolean[1];
        while (!hecho[0] && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
            // Dialogs are inspected and the condition is checked on the event dispatch thread,
            // where Swing state must be read.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    // Disposed dialogs still appear in Window.getWindows, so only those showing
                    // are answered.
                    if (!(w instanceof JDialog) || !w.isShowing()) continue;
                    JDialog d = (JDialog) w;
                    JFileChooser chooser = buscar(d, JFileChooser.class);
                    if (chooser != null) {
                        chooser.setSelectedFile(archivo);
                        chooser.approveSelection();
                        // approveSelection closes the chooser with the file, so its dialog needs
                        // nothing more this round.
                        continue;
                    }
                    if (d instanceof DialogoCapturaExportacionMapa) {
                        for (JComboBox<?> combo : combos(d)) {
                            // The output combo is recognised by the type of its first item, not by
                            // its position.
                            if (combo.getItemAt(0) instanceof DialogoCapturaExportacionMapa.Salida) combo.setSelectedItem(salida);
                        }
                        boton(d, "CAPTURAR / EXPORTAR").doClick();
                        continue;
                    }
                    // Any other dialog gets the look and feel's OK button; a dialog without one is
                    // left alone this round.
                    AbstractButton aceptar = boton(d, UIManager.getString("OptionPane.okButtonText"));
                    if (aceptar != null) aceptar.doClick();
                }
                // The condition is read after answering, so a round that closes the last dialog
                // can end the loop.
                hecho[0] = listo.getAsBoolean();
            });
        }
        assertTrue(hecho[0], "La operación no terminó");
    }

    /**
     * Writes one blank tile for every tile index the viewport touches. Indices are pixel offsets
     * divided by the tile side, with both ends included: with a 256-pixel side, x from 300 and a
     * width of 640 gives tiles 1 to 3.
     */
    private static void escribirTeselasVisibles(JXMapViewer visor, Path teselas) {
        Rectangle vista = visor.getViewportBounds();
        int zoom = visor.getZoom();
        int lado = visor.getTileFactory().getTileSize(zoom);
        BufferedImage tesela = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
        try {
            for (int x = vista.x / lado; x <= (vista.x + vista.width) / lado; x++) {
                for (int y = vista.y / lado; y <= (vista.y + vista.height) / lado; y++) {
                    // The tile path is z/x/y.png with z = 19 - zoom, as the OpenStreetMap source asks.
                    Path archivo = teselas.resolve((19 - zoom) + "/" + x + "/" + y + ".png");
                    Files.createDirectories(archivo.getParent());
                    ImageIO.write(tesela, "png", archivo.toFile());
                }
            }
        } catch (IOException ex) {
            // Rethrown unchecked because this runs inside an invokeAndWait lambda, which cannot
            // throw IOException.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Converts a position to world pixels at the current zoom and subtracts the viewport origin,
     * which gives coordinates inside the panel and so inside a capture of it.
     */
    private static Point2D pixel(JXMapViewer visor, double lat, double lon) {
        Point2D mundo = visor.getTileFactory().geoToPixel(new GeoPosition(lat, lon), visor.getZoom());
        Rectangle vista = visor.getViewportBounds();
        return new Point2D.Double(mundo.getX() - vista.x, mundo.getY() - vista.y);
    }

    /**
     * Depth-first search that returns the first component of the type, or null.
     */
    private static <T> T buscar(Container c, Class<T> tipo) {
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo)) return tipo.cast(hijo);
            if (hijo instanceof Container) {
                T t = buscar((Container) hijo, tipo);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Collects every combo box below the container; it does not search inside the combos
     * themselves.
     */
    private static List<JComboBox<?>> combos(Container c) {
        List<JComboBox<?>> lista = new ArrayList<>();
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JComboBox) lista.add((JComboBox<?>) hijo);
            else if (hijo instanceof Container) lista.addAll(combos((Container) hijo));
        }
        return lista;
    }

    private static AbstractButton boton(Container c, String texto) {
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof AbstractButton && texto.equals(((AbstractButton) hijo).getText())) return (AbstractButton) hijo;
            if (hijo instanceof Container) {
                AbstractButton b = boton((Container) hijo, texto);
                if (b != null) return b;
            }
        }
        return null;
    }
}
