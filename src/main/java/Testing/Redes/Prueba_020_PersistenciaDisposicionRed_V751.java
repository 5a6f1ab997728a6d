/*
 * Saves a node layout with one locked node to a temporary file, loads it back against a canvas
 * twice as large, and checks that the positions scale and the lock survives. It then creates a
 * panel and checks that Ctrl+Alt+S and Ctrl+Alt+O are bound in its focused input map to named
 * actions that exist in its action map.
 */
package Testing.Redes;

import Herramientas.ArchivoDisposicionRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class Prueba_020_PersistenciaDisposicionRed_V751 {

    public static void main(String[] args) throws Exception {
        // Headless mode is set before any AWT component is created, because the panel below is
        // built without a display.
        System.setProperty("java.awt.headless", "true");
        LinkedHashMap<String, Point> posiciones = new LinkedHashMap<>();
        // The keys contain ':', '/', a space and 'Ñ', so the round trip also covers characters
        // beyond plain ASCII identifiers.
        posiciones.put("MSISDN:111", new Point(100, 200));
        posiciones.put("IMEI:22/33", new Point(800, 500));
        posiciones.put("ABONADO Ñ", new Point(400, 300));

        Set<String> bloqueadas = new LinkedHashSet<>();
        bloqueadas.add("IMEI:22/33");

        File tmp = File.createTempFile("beldelor-redlayout-", ".beldelor-redlayout");
        tmp.deleteOnExit();
        ArchivoDisposicionRedRelacionalVisual.guardar(tmp, posiciones, bloqueadas, 1000, 600);

        // The layout was saved against 1000x600 and is loaded against 2000x1200, so each
        // coordinate doubles: (100,200) becomes (200,400) and (800,500) becomes (1600,1000).
        ArchivoDisposicionRedRelacionalVisual.Datos datos = ArchivoDisposicionRedRelacionalVisual.cargar(tmp, 2000, 1200);
        exigir(datos.getPosiciones().size() == 3, "cantidad de nodos");
        exigir(new Point(200, 400).equals(datos.getPosiciones().get("MSISDN:111")), "escalado nodo 1");
        exigir(new Point(1600, 1000).equals(datos.getPosiciones().get("IMEI:22/33")), "escalado nodo 2");
        exigir(new Point(800, 600).equals(datos.getPosiciones().get("ABONADO Ñ")), "UTF-8/base64");
        exigir(datos.getBloqueadas().contains("IMEI:22/33"), "bloqueo recuperado");
        exigir(!datos.getBloqueadas().contains("MSISDN:111"), "bloqueo indebido");

        PanelImagenZoomable panel = new PanelImagenZoomable();
        // Bindings are looked up in the WHEN_FOCUSED map, so these shortcuts are expected to act
        // only while the panel has focus.
        Object guardar = panel.getInputMap(JComponent.WHEN_FOCUSED)
                .get(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
        Object cargar = panel.getInputMap(JComponent.WHEN_FOCUSED)
                .get(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
        exigir("red.guardarDisposicion".equals(guardar), "atajo guardar");
        exigir("red.cargarDisposicion".equals(cargar), "atajo cargar");
        exigir(panel.getActionMap().get("red.guardarDisposicion") != null, "acción guardar");
        exigir(panel.getActionMap().get("red.cargarDisposicion") != null, "acción cargar");

        System.out.println("HF40 PARTE 5C - PERSISTENCIA DISPOSICION RED: OK");
    }

    private static void exigir(boolean condicion, String detalle) {
        if (!condicion) {
            throw new AssertionError("Fallo: " + detalle);
        }
    }
}
