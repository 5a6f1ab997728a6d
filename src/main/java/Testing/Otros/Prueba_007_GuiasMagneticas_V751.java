/*
 * Simulates a mouse drag of one node in the zoomable panel, once plainly and once with Alt held,
 * and checks the movement the panel reports through a property change. With the magnet, X is
 * expected to snap to 200 while the free Y stays at 160. With Alt, the node must land exactly
 * where the mouse was released, at (195,160).
 */
package Testing.Otros;

import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;

/** Prueba no interactiva de guías magnéticas. */
public final class Prueba_007_GuiasMagneticas_V751 {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        MovimientoNodoRedRelacionalVisual conIman = ejecutar(false);
        exigir(conIman != null, "No se emitió movimiento con imán");
        exigir(conIman.getX() == 200,
                "El eje X debía encajar en 200 y terminó en " + conIman.getX());
        exigir(conIman.getY() == 160,
                "El eje Y libre debía quedar en 160 y terminó en " + conIman.getY());

        MovimientoNodoRedRelacionalVisual sinIman = ejecutar(true);
        exigir(sinIman != null, "No se emitió movimiento con Alt");
        exigir(sinIman.getX() == 195,
                "Alt debía desactivar el imán; X esperado 195 y fue " + sinIman.getX());
        exigir(sinIman.getY() == 160,
                "Alt no debía alterar Y; esperado 160 y fue " + sinIman.getY());
        System.out.println("HF40 PARTE 5B - GUIAS MAGNETICAS DE ALINEACION: OK");
    }

    /**
     * Builds a fresh panel with nodes A and B on each run, so state from one drag never carries
     * into the other.
     */
    private static MovimientoNodoRedRelacionalVisual ejecutar(boolean alt) {
        PanelImagenZoomable visor = new PanelImagenZoomable();
        visor.setSize(420, 320);
        visor.setIcon(new ImageIcon(new BufferedImage(420, 320, BufferedImage.TYPE_INT_ARGB)));
        RegionNodoRedRelacionalVisual a = new RegionNodoRedRelacionalVisual("A", "A",
                RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 10, 2, 100, 100, 22);
        RegionNodoRedRelacionalVisual b = new RegionNodoRedRelacionalVisual("B", "B",
                RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 8, 2, 200, 220, 22);
        visor.setRegionesNodos(Arrays.asList(a, b));
        // Holds the last movement the listener saw; a holder object is needed because the lambda
        // can only capture effectively final locals.
        AtomicReference<MovimientoNodoRedRelacionalVisual> capturado = new AtomicReference<>();
        visor.addPropertyChangeListener("movimientoNodoRedRelacionalVisual", e -> {
            if (e.getNewValue() instanceof MovimientoNodoRedRelacionalVisual) {
                capturado.set((MovimientoNodoRedRelacionalVisual) e.getNewValue());
            }
        });
        int modBase = InputEvent.BUTTON1_DOWN_MASK;
        int modAlt = alt ? InputEvent.ALT_DOWN_MASK : 0;
        // dispatchEvent processes each event synchronously on this thread, so the listener has run
        // before capturado is read. The press at (100,100) uses the same numbers given to A.
        visor.dispatchEvent(new MouseEvent(visor, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), modBase | modAlt, 100, 100, 1, false,
                MouseEvent.BUTTON1));
        visor.dispatchEvent(new MouseEvent(visor, MouseEvent.MOUSE_DRAGGED,
                System.currentTimeMillis(), modBase | modAlt, 195, 160, 0, false,
                MouseEvent.BUTTON1));
        // The release drops BUTTON1_DOWN_MASK because the button is no longer held, but keeps Alt
        // in the Alt run.
        visor.dispatchEvent(new MouseEvent(visor, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), modAlt, 195, 160, 1, false, MouseEvent.BUTTON1));
        return capturado.get();
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
