/*
 * Runs three checks on the zoomable image panel and throws IllegalStateException at the first
 * failure, so the final OK line prints only when all three pass. Two checks build panels on the
 * Swing event thread and read back the zoom and the PNG capture. The third reads the panel's
 * source text from the project root found at the start and looks for exact literal lines.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * PARTE 15CB - Nitidez de la RED relacional.
 *
 * <p>Se verifica que el encuadre no ampl\u00ede autom\u00e1ticamente el raster sobre 100 %,
 * que el zoom manual siga habilitado y que la captura documental conserve la
 * resoluci\u00f3n nativa 1:1.</p>
 */
public final class Prueba_017_NitidezRedRelacional_V751 {

    private Prueba_017_NitidezRedRelacional_V751() {
    }

    public static void main(String[] args) throws Exception {
        // The root is resolved before any check runs, so a missing source tree fails at once
        // instead of after the GUI checks.
        Path raiz = localizarRaiz();

        probarEncuadreSinAmpliacionAutomatica();
        probarCapturaDocumentalResolucionNativa();
        comprobarPipelineFuente(raiz);

        System.out.println("BELDELOR 7.5.1 PARTE 15CB - NITIDEZ RED RELACIONAL: OK 3/3");
    }

    private static void probarEncuadreSinAmpliacionAutomatica() throws Exception {
        // A one-element array lets the lambda, which runs on the event thread, hand the panel back
        // to this thread, because a captured local must be effectively final.
        PanelImagenZoomable[] panelRef = new PanelImagenZoomable[1];
        SwingUtilities.invokeAndWait(() -> {
            PanelImagenZoomable panel = new PanelImagenZoomable();
            panel.setIcon(new ImageIcon(new BufferedImage(1600, 900, BufferedImage.TYPE_INT_ARGB)));
            JScrollPane scroll = new JScrollPane(panel);
            // Preferred and actual size are both set and laid out, so the viewport has a real
            // 1200x600 area for the panel to fit into without any window being shown.
            scroll.setPreferredSize(new Dimension(1200, 600));
            scroll.setSize(1200, 600);
            scroll.doLayout();
            panel.setRegionesNodos(Arrays.asList(
                    nodo("C:1", "2611111111", 650, 390),
                    nodo("C:2", "2612222222", 950, 510)));
            panelRef[0] = panel;
        });
        // An empty invokeAndWait returns only after every event already queued on the event thread
        // has run, so any fitting work posted during setup is done before the zoom is read.
        SwingUtilities.invokeAndWait(() -> { });

        PanelImagenZoomable panel = panelRef[0];
        exigir(panel != null, "Debe existir el visor de prueba.");
        // The 1.0001 bound allows for floating-point rounding of an exact 1.0 while still
        // rejecting any automatic enlargement past 100 %.
        exigir(panel.getZoomActual() <= 1.0001,
                "El encuadre no debe ampliar autom\u00e1ticamente el raster sobre 100 %. Zoom="
                        + panel.getZoomActual());

        double antes = panel.getZoomActual();
        // The wheel event is sent at (800, 450), the centre of the 1600x900 image, with one notch
        // of negative rotation in unit scrolling, and the check expects it to enlarge the view.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseWheelEvent(
                panel, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                0, 800, 450, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
        exigir(panel.getZoomActual() > antes,
                "El zoom manual debe seguir habilitado despu\u00e9s del l\u00edmite de autoencuadre.");
    }

    private static void probarCapturaDocumentalResolucionNativa() throws Exception {
        byte[][] pngRef = new byte[1][];
        SwingUtilities.invokeAndWait(() -> {
            PanelImagenZoomable panel = new PanelImagenZoomable();
            panel.setIcon(new ImageIcon(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_ARGB)));
            pngRef[0] = panel.capturarVistaDocumentalPng(null);
        });
        exigir(pngRef[0] != null && pngRef[0].length > 0,
                "La captura documental debe producir PNG.");
        // The PNG bytes are decoded so that the pixel size can be compared with the 1024x768
        // source image set above.
        BufferedImage capturada = ImageIO.read(new ByteArrayInputStream(pngRef[0]));
        exigir(capturada != null && capturada.getWidth() == 1024 && capturada.getHeight() == 768,
                "La captura documental debe conservar la resoluci\u00f3n nativa 1024x768.");
    }

    private static void comprobarPipelineFuente(Path raiz) throws Exception {
        String panel = Files.readString(raiz.resolve("VeldaVik/view/PanelImagenZoomable.java"),
                StandardCharsets.UTF_8);

        // These are plain substring matches, so the 1.00d literal, the spacing and the exact
        // expressions must match character for character, or the check fails even when behaviour
        // is unchanged.
        exigir(panel.contains("ZOOM_MAXIMO_ENCUADRE_RASTER = 1.00d")
                        && panel.contains("candidato = Math.min(candidato, ZOOM_MAXIMO_ENCUADRE_RASTER)")
                        && panel.contains("g.drawImage(imagenBase, 0, 0, null);"),
                "El fuente debe limitar el autoencuadre a 1:1 y conservar pintado nativo a 100 %.");
    }

    private static RegionNodoRedRelacionalVisual nodo(String clave,
                                                      String etiqueta,
                                                      int centroX,
                                                      int centroY) {
        // Every test node uses the type CONTACTO_EXCLUSIVO and the fixed values 1, 1 and 20, and
        // only the key, label and centre vary.
        return new RegionNodoRedRelacionalVisual(
                clave,
                etiqueta,
                RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO,
                1,
                1,
                centroX,
                centroY,
                20);
    }

    private static Path localizarRaiz() {
        // Starting from the working directory, the loop examines up to eight directories (the
        // directory itself plus seven ancestors), and it stops early at the filesystem root, where
        // getParent returns null.
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve(
                    "VeldaVik/view/PanelImagenZoomable.java"))) {
                return actual;
            }
        }
        throw new IllegalStateException("No se encontr\u00f3 la ra\u00edz de BELDELOR.");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
