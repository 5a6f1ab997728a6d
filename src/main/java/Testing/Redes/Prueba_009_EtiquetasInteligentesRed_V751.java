/*
 * Runs a headless check that the network label placer moves a counter label away from a reserved
 * node rectangle, keeps a second label off the first, and keeps an off-canvas request inside the
 * 420×260 image. One Graphics2D from the image is passed to every ubicar call. After each
 * placement the placer's occupied list is read, and its last entry is taken as the label just
 * placed.
 */
package Testing.Redes;

import Herramientas.DistribuidorEtiquetasRed;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Verifica que las etiquetas de contadores no puedan coincidir con nodos reservados.
 */
public final class Prueba_009_EtiquetasInteligentesRed_V751 {

    private Prueba_009_EtiquetasInteligentesRed_V751() {
    }

    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage imagen = new BufferedImage(420, 260, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = imagen.createGraphics();
        try {
            DistribuidorEtiquetasRed d = new DistribuidorEtiquetasRed(
                    imagen.getWidth(), imagen.getHeight(), new Font("Arial", Font.PLAIN, 10));
            // A 44×44 square spanning x 178–222 and y 108–152 and centered on (200, 130), so the
            // first label's ideal point falls inside it.
            Rectangle nodo = new Rectangle(178, 108, 44, 44);
            d.reservar(nodo);

            Point p1 = d.ubicar(g, "17", 200, 130, 1.0, 0, 0, 1.0);
            exigir(p1.x != 200 || p1.y != 130,
                    "La etiqueta debe abandonar el punto ideal cuando está ocupado por un nodo.");
            List<Rectangle> trasPrimera = d.getOcupadosSnapshot();
            Rectangle r1 = trasPrimera.get(trasPrimera.size() - 1);
            exigir(!r1.intersects(nodo), "La etiqueta reubicada no debe invadir el nodo reservado.");

            // Asking for the first label's own point makes the placer resolve a clash with the
            // rectangle it has just recorded.
            Point p2 = d.ubicar(g, "23", p1.x, p1.y, 1.0, 0, 0, 1.0);
            List<Rectangle> trasSegunda = d.getOcupadosSnapshot();
            Rectangle r2 = trasSegunda.get(trasSegunda.size() - 1);
            exigir(!r2.intersects(r1),
                    "Dos contadores consecutivos deben buscar posiciones distintas cuando hay espacio.");
            exigir(p1.x != p2.x || p1.y != p2.y,
                    "La segunda etiqueta no debe superponerse exactamente con la primera.");

            // The ideal point lies above and left of the origin, and the check accepts any x from
            // 0 to 419 and any y from 0 to 259.
            Point borde = d.ubicar(g, "999", -20, -15, 1.0, 0, 0, 1.0);
            exigir(borde.x >= 0 && borde.y >= 0
                    && borde.x < imagen.getWidth() && borde.y < imagen.getHeight(),
                    "Las etiquetas deben permanecer dentro del lienzo.");
        } finally {
            g.dispose();
        }
        System.out.println("HF40 PARTE 4K - ETIQUETAS INTELIGENTES RED: OK");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
