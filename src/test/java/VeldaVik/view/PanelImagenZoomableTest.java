package VeldaVik.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

/** Con zoom de detalle, el nodo seleccionado conserva su dibujo vectorial bajo el velo de foco. */
class PanelImagenZoomableTest {

    @Test
    void nodoSeleccionadoConservaDetalleVectorial() {
        BufferedImage base = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D gb = base.createGraphics();
        gb.setColor(Color.RED);
        gb.fillRect(0, 0, 200, 200);
        gb.dispose();

        PanelImagenZoomable panel = new PanelImagenZoomable();
        panel.setIcon(new ImageIcon(base));
        panel.setRegionesNodos(Collections.singletonList(new RegionNodoRedRelacionalVisual(
                "A", "A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 3, 2, 60, 60, 20)));
        // Tres pasos de rueda: 1.12^3 = 1.40, por encima del umbral de detalle 1.35.
        panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3));
        panel.seleccionarNodoPorClave("A", false);

        panel.setSize(panel.getPreferredSize());
        BufferedImage salida = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = salida.createGraphics();
        panel.paint(g);
        g.dispose();

        // Relleno del nodo analizado, 20 px por encima del centro: entre la etiqueta y el borde.
        int centro = (int) Math.round(60 * panel.getZoomActual());
        assertEquals(new Color(230, 240, 250).getRGB(), salida.getRGB(centro, centro - 20));
    }
}
