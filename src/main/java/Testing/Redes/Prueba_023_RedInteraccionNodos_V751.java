/*
 * Drives the zoomable image panel with synthetic mouse events. It checks node picking, the hover
 * tooltip, wheel zoom, the double-click reset, and whether selection survives when the raster and
 * regions are replaced. main runs every check on the Swing event thread, then rethrows on the
 * calling thread any failure captured there, including the AssertionError raised by exigir.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public final class Prueba_023_RedInteraccionNodos_V751 {

    private Prueba_023_RedInteraccionNodos_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Must be set before any AWT toolkit initialisation, since the property is read only when
        // the toolkit first loads.
        System.setProperty("java.awt.headless", "true");
        AtomicReference<Throwable> error = new AtomicReference<>();
        // invokeAndWait blocks until the checks finish. The Throwable is stored and rethrown
        // afterwards so that a failure ends main with an exception.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ejecutar();
            } catch (Throwable ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        System.out.println("HF40 PARTE 4E - INTERACCION DE NODOS: OK");
    }

    private static void ejecutar() {
        PanelImagenZoomable panel = new PanelImagenZoomable();
        // A 420x260 viewport is smaller than the 800x520 image, so the panel sits inside a
        // scrollable area; doLayout applies the size without showing any window.
        JScrollPane scroll = new JScrollPane(panel);
        scroll.setSize(420, 260);
        scroll.doLayout();
        BufferedImage imagen = new BufferedImage(800, 520, BufferedImage.TYPE_INT_ARGB);
        panel.setIcon(new ImageIcon(imagen));

        RegionNodoRedRelacionalVisual region = new RegionNodoRedRelacionalVisual(
                "C:2615550101", "2615550101", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO,
                11, 1, 240, 180, 20);
        panel.setRegionesNodos(Collections.singletonList(region));
        AtomicReference<RegionNodoRedRelacionalVisual> seleccion = new AtomicReference<>();
        panel.setListenerSeleccionNodo(seleccion::set);

        // A single left click exactly at the region's point (240,180). At zoom 1.0, panel and
        // image coordinates coincide.
        MouseEvent clic = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                0, 240, 180, 1, false, MouseEvent.BUTTON1);
        panel.dispatchEvent(clic);
        exigir("C:2615550101".equals(panel.getClaveNodoSeleccionado()), "El clic no seleccionó la clave esperada.");
        exigir(seleccion.get() != null && "C:2615550101".equals(seleccion.get().getClave()),
                "El listener no recibió el nodo seleccionado.");

        // The hover text must contain the node's label and the phrase "Entidad hoja" for this
        // CONTACTO_EXCLUSIVO node.
        String tooltip = panel.getToolTipText(new MouseEvent(panel, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, 240, 180, 0, false));
        exigir(tooltip != null && tooltip.contains("2615550101") && tooltip.contains("Entidad hoja"),
                "El hover no expuso el detalle contextual esperado.");

        // A wheel rotation of -1 (upwards) must raise the zoom above 1.0 without dropping the
        // selected node.
        MouseWheelEvent zoom = new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                0, 240, 180, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1);
        panel.dispatchEvent(zoom);
        exigir(panel.getZoomActual() > 1.0, "La rueda hacia arriba no aumentó el zoom.");
        exigir("C:2615550101".equals(panel.getClaveNodoSeleccionado()),
                "El zoom perdió la selección del nodo.");

        panel.limpiarSeleccionNodo();
        double z = panel.getZoomActual();
        // After limpiarSeleccionNodo, the click lands at the image point multiplied by the current
        // zoom; if z were 1.25, it would land at (300,225).
        MouseEvent clicConZoom = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                0, (int) Math.round(240d * z), (int) Math.round(180d * z), 1, false, MouseEvent.BUTTON1);
        panel.dispatchEvent(clicConZoom);
        exigir("C:2615550101".equals(panel.getClaveNodoSeleccionado()),
                "El hit-test no respetó las coordenadas escaladas por zoom.");

        // A double click (clickCount 2) at (20,20), away from the node, must restore the zoom to
        // 1.0 within 0.0001.
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                0, 20, 20, 2, false, MouseEvent.BUTTON1));
        exigir(Math.abs(panel.getZoomActual() - 1.0) < 0.0001, "El doble clic dejó de restaurar el zoom al 100 %.");

        // A new image of the same size, with the same region, keeps the selected key. An empty
        // region list then drops it.
        panel.setIcon(new ImageIcon(new BufferedImage(800, 520, BufferedImage.TYPE_INT_ARGB)));
        panel.setRegionesNodos(Collections.singletonList(region));
        exigir("C:2615550101".equals(panel.getClaveNodoSeleccionado()),
                "Un nuevo raster compatible no conservó la selección.");
        panel.setRegionesNodos(Collections.emptyList());
        exigir(panel.getClaveNodoSeleccionado() == null,
                "La selección no se limpió al desaparecer el nodo visible.");

        // The region's own hit-test must include its point (240,180) and exclude (400,400).
        exigir(region.contiene(240, 180) && !region.contiene(400, 400),
                "El hit-test geométrico de la región es incorrecto.");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
