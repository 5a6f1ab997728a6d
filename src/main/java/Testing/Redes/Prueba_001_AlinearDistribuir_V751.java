/*
 * Exercises the network viewer's align and distribute actions without a display. Each test builds
 * a PanelImagenZoomable on a blank canvas with a few nodes and selects them by key. It then
 * listens for both movement properties, fires an action taken straight from the panel's ActionMap
 * and inspects the last movement value published. Every test expects a group movement and checks
 * the target coordinate of each moved node.
 */
package Testing.Redes;

import Modelo.Analisis.MovimientoGrupoNodosRedRelacionalVisual;
import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.ImageIcon;

public final class Prueba_001_AlinearDistribuir_V751 {
    public static void main(String[] args) throws Exception {
        // Set before any AWT object is created so the panel can be built on machines without a
        // screen.
        System.setProperty("java.awt.headless", "true");
        probarAlinearHorizontal();
        probarDistribuirHorizontal();
        probarBloqueadosExcluidos();
        System.out.println("HF40 PARTE 5A - ALINEAR Y DISTRIBUIR ENTIDADES: OK");
    }

    private static PanelImagenZoomable visorConNodos(RegionNodoRedRelacionalVisual... nodos) {
        PanelImagenZoomable visor = new PanelImagenZoomable();
        // A blank image gives the panel a fixed 800 by 600 area for the node regions.
        visor.setIcon(new ImageIcon(new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB)));
        visor.setRegionesNodos(Arrays.asList(nodos));
        return visor;
    }

    private static RegionNodoRedRelacionalVisual nodo(String clave, int x, int y) {
        // The key is passed as both of the first two string arguments, and the numeric arguments
        // are fixed, so only the position varies between nodes.
        return new RegionNodoRedRelacionalVisual(clave, clave,
                RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN,
                5, 2, x, y, 22);
    }

    private static void probarAlinearHorizontal() {
        PanelImagenZoomable visor = visorConNodos(nodo("A", 100, 100), nodo("B", 220, 160), nodo("C", 340, 220));
        visor.seleccionarNodosPorClave(Arrays.asList("A", "B", "C"), false);
        AtomicReference<Object> cambio = escucharMovimientos(visor);
        Action accion = visor.getActionMap().get("red.alinearHorizontal");
        if (accion == null) throw new AssertionError("Falta red.alinearHorizontal");
        accion.actionPerformed(null);
        if (!(cambio.get() instanceof MovimientoGrupoNodosRedRelacionalVisual)) {
            throw new AssertionError("Alineación horizontal debía mover un grupo: " + cambio.get());
        }
        MovimientoGrupoNodosRedRelacionalVisual grupo =
                (MovimientoGrupoNodosRedRelacionalVisual) cambio.get();
        for (MovimientoNodoRedRelacionalVisual m : grupo.getMovimientos()) {
            // The three Ys are 100, 160 and 220, so 160 is both their mean and their middle value;
            // the test accepts either rule.
            if (m.getY() != 160) throw new AssertionError("Y alineada incorrecta: " + m.getY());
        }
    }

    private static void probarDistribuirHorizontal() {
        PanelImagenZoomable visor = visorConNodos(
                nodo("A", 100, 100),
                nodo("B", 140, 150),
                nodo("C", 330, 210),
                nodo("D", 400, 260));
        visor.seleccionarNodosPorClave(Arrays.asList("A", "B", "C", "D"), false);
        AtomicReference<Object> cambio = escucharMovimientos(visor);
        Action accion = visor.getActionMap().get("red.distribuirHorizontal");
        if (accion == null) throw new AssertionError("Falta red.distribuirHorizontal");
        accion.actionPerformed(null);
        if (!(cambio.get() instanceof MovimientoGrupoNodosRedRelacionalVisual)) {
            throw new AssertionError("Distribución horizontal debía mover un grupo: " + cambio.get());
        }
        List<MovimientoNodoRedRelacionalVisual> ms =
                ((MovimientoGrupoNodosRedRelacionalVisual) cambio.get()).getMovimientos();
        // A and D are the ends, at x 100 and 400. Even spacing across 300 pixels gives steps of
        // 100, so B must land at 200 and C at 300; the ends themselves are not checked.
        boolean b200 = false, c300 = false;
        for (MovimientoNodoRedRelacionalVisual m : ms) {
            if ("B".equals(m.getClave()) && m.getX() == 200) b200 = true;
            if ("C".equals(m.getClave()) && m.getX() == 300) c300 = true;
        }
        if (!b200 || !c300) throw new AssertionError("Distribución incorrecta: " + ms);
    }

    private static void probarBloqueadosExcluidos() {
        PanelImagenZoomable visor = visorConNodos(nodo("A", 100, 100), nodo("B", 220, 160), nodo("C", 340, 220));
        visor.seleccionarNodosPorClave(Arrays.asList("A", "B", "C"), false);
        // Locking A through this client property must keep it out of both the movement and the
        // target calculation. B at 220 and C at 340 alone give 280, while counting A at 100 would
        // give 220 by mean or by middle value.
        visor.putClientProperty("nodosBloqueadosRedRelacionalVisual", Arrays.asList("A"));
        AtomicReference<Object> cambio = escucharMovimientos(visor);
        visor.getActionMap().get("red.alinearVertical").actionPerformed(null);
        Object valor = cambio.get();
        if (!(valor instanceof MovimientoGrupoNodosRedRelacionalVisual)) {
            throw new AssertionError("B y C debían alinearse sin A bloqueado: " + valor);
        }
        for (MovimientoNodoRedRelacionalVisual m
                : ((MovimientoGrupoNodosRedRelacionalVisual) valor).getMovimientos()) {
            if ("A".equals(m.getClave())) throw new AssertionError("Nodo bloqueado no debe moverse");
            if (m.getX() != 280) throw new AssertionError("X objetivo incorrecta: " + m.getX());
        }
    }

    private static AtomicReference<Object> escucharMovimientos(PanelImagenZoomable visor) {
        AtomicReference<Object> ref = new AtomicReference<>();
        // Both properties feed one reference and each event overwrites it, so only the last value
        // is seen. A single-node event also lands here and then fails the group instanceof check,
        // with its value shown in the message.
        visor.addPropertyChangeListener("movimientoNodoRedRelacionalVisual", e -> ref.set(e.getNewValue()));
        visor.addPropertyChangeListener("movimientoGrupoNodosRedRelacionalVisual", e -> ref.set(e.getNewValue()));
        return ref;
    }
}
