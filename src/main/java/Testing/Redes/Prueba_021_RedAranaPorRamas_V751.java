/*
 * Checks where GeneradorGraficosAnalisis places the nodes of a relational network when the network
 * is drawn as branches. It calls the construirDisposicionRedIntegrada method through reflection
 * and inspects the node coordinates it returns. Each test builds its own
 * RedRelacionalIntegradaVisual with the local nodo and arista helpers and asks for positions at a
 * fixed canvas size. The first broken expectation ends the run with an IllegalStateException. main
 * runs the five checks in order and prints its success line only when none of them throws. The
 * last check renders a full image instead of reading positions.
 */
package Testing.Redes;

import Herramientas.GeneradorGraficosAnalisis;

import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;

import java.awt.Point;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public final class Prueba_021_RedAranaPorRamas_V751 {

    public static void main(String[] args) throws Exception {
        probarUnObjetivoConservaEstrella();
        probarObjetivosSeparadosEnAbanico();
        probarHojasEnRamaDelObjetivo();
        probarContactoCompartidoEnZonaComun();
        probarLienzoMasivoNoComprimido();
        System.out.println("HF40 PARTE 4C - RED ARAÑA POR RAMAS: OK");
    }

    private static void probarUnObjetivoConservaEstrella() throws Exception {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        RedRelacionalIntegradaVisual.Nodo a = nodo("A:1", "Abonado 1", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 0, 2);
        RedRelacionalIntegradaVisual.Nodo c1 = nodo("C:1", "Contacto 1", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 12, 1);
        RedRelacionalIntegradaVisual.Nodo c2 = nodo("C:2", "Contacto 2", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 8, 1);
        red.agregarNodo(a); red.agregarNodo(c1); red.agregarNodo(c2);
        red.agregarArista(arista("A:1", "C:1", 12)); red.agregarArista(arista("A:1", "C:2", 8));

        // The two contacts are leaves of A:1; only the subscriber's position is asserted.
        Map<String, Point> posiciones = posiciones(red, 1180, 680);
        Point pa = posiciones.get("A:1");
        exigir(pa != null, "Debe existir la posición del abonado");
        // 590 is half of the 1180-pixel width, and one pixel of tolerance on each axis absorbs
        // integer rounding of the computed position.
        exigir(Math.abs(pa.x - 590) <= 1 && Math.abs(pa.y - 344) <= 1,
                "Un único abonado debe conservar la estrella centrada aprobada");
    }

    private static void probarObjetivosSeparadosEnAbanico() throws Exception {
        RedRelacionalIntegradaVisual red = redTresObjetivos();
        Map<String, Point> posiciones = posiciones(red, 1500, 1100);
        Point a1 = posiciones.get("A:1"); Point a2 = posiciones.get("A:2"); Point a3 = posiciones.get("A:3");
        exigir(a1 != null && a2 != null && a3 != null, "Los tres objetivos deben tener posición");
        // Every pair of the three targets must be more than 120 pixels apart. The second check
        // fails only when all three share one x, which would stack them in a single vertical
        // column.
        exigir(a1.distance(a2) > 120 && a2.distance(a3) > 120 && a1.distance(a3) > 120,
                "Los objetivos deben quedar físicamente separados");
        exigir(a1.x != a2.x || a2.x != a3.x, "Los objetivos no deben quedar amontonados en un mismo lateral");
    }

    private static void probarHojasEnRamaDelObjetivo() throws Exception {
        RedRelacionalIntegradaVisual red = redTresObjetivos();
        Map<String, Point> posiciones = posiciones(red, 1500, 1100);
        // Reference point for the 1500x1100 canvas, shared with the next test; x is half the
        // width.
        Point centro = new Point(750, 568);
        for (int i = 1; i <= 3; i++) {
            Point objetivo = posiciones.get("A:" + i);
            Point hoja = posiciones.get("C:" + i);
            exigir(objetivo != null && hoja != null, "Objetivo y hoja deben estar posicionados");
            double vx = objetivo.x - centro.x, vy = objetivo.y - centro.y;
            double rx = hoja.x - objetivo.x, ry = hoja.y - objetivo.y;
            // The dot product of the centre-to-target vector and the target-to-leaf vector is
            // positive only when the leaf lies on the outward side of its target. Example: target
            // (900,568) and leaf (1000,600) give vx=150, vy=0, rx=100, ry=32, so 15000 and the
            // check passes. A leaf at (800,568) gives -15000 and fails.
            double producto = vx * rx + vy * ry;
            exigir(producto > 0, "La hoja C:" + i + " debe expandirse hacia afuera desde su propio objetivo");
        }
    }

    private static void probarContactoCompartidoEnZonaComun() throws Exception {
        RedRelacionalIntegradaVisual red = redTresObjetivos();
        Map<String, Point> posiciones = posiciones(red, 1500, 1100);
        Point compartido = posiciones.get("C:12"), hoja1 = posiciones.get("C:1"), hoja2 = posiciones.get("C:2");
        Point centro = new Point(750, 568);
        exigir(compartido != null, "El contacto compartido debe tener posición");
        // C:12 is linked to both A:1 and A:2. It passes when it sits closer to the centre than at
        // least one of the exclusive leaves C:1 or C:2.
        double dCompartido = compartido.distance(centro);
        exigir(dCompartido < hoja1.distance(centro) || dCompartido < hoja2.distance(centro),
                "El contacto compartido debe permanecer en la zona común, no al final de una rama exclusiva");
    }

    private static void probarLienzoMasivoNoComprimido() {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        RedRelacionalIntegradaVisual.Nodo a1 = nodo("A:1", "Objetivo 1", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 0, 80);
        RedRelacionalIntegradaVisual.Nodo a2 = nodo("A:2", "Objetivo 2", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 0, 80);
        red.agregarNodo(a1); red.agregarNodo(a2);
        // The 160 exclusive contacts alternate between the targets: even i goes to A:1 and odd i
        // to A:2, so each target gets 80, matching the grado of 80 set above. Edge weights fall
        // from 160 for C:0 to 1 for C:159.
        for (int i = 0; i < 160; i++) {
            String clave = "C:" + i;
            RedRelacionalIntegradaVisual.Nodo contacto = nodo(clave, "Contacto " + i, RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 160 - i, 1);
            red.agregarNodo(contacto);
            String abonado = i % 2 == 0 ? "A:1" : "A:2";
            red.agregarArista(arista(abonado, clave, Math.max(1, 160 - i)));
        }
        ImageIcon icono = GeneradorGraficosAnalisis.generarRedRelacional(red, new ConfiguracionRedRelacionalVisual(), 1180, 680);
        exigir(icono != null, "La red masiva debe renderizarse");
        // Passes when the rendered image exceeds the requested 1180x680 in either dimension,
        // meaning the 162 nodes grew the canvas rather than being squeezed into the requested
        // size.
        exigir(icono.getIconWidth() > 1180 || icono.getIconHeight() > 680,
                "La red masiva debe ampliar el lienzo en lugar de comprimirse al viewport");
    }

    /**
     * Shared fixture: three targets, each with one exclusive leaf C:i weighted 20-i (19, 18, 17).
     * A common contact C:12 is linked to A:1 and A:2 with 15 events each, while A:3 has only its
     * leaf.
     */
    private static RedRelacionalIntegradaVisual redTresObjetivos() {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        for (int i = 1; i <= 3; i++) {
            red.agregarNodo(nodo("A:" + i, "Objetivo " + i, RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 0, 2));
            red.agregarNodo(nodo("C:" + i, "Hoja " + i, RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 20 - i, 1));
            red.agregarArista(arista("A:" + i, "C:" + i, 20 - i));
        }
        RedRelacionalIntegradaVisual.Nodo compartido =
                nodo("C:12", "Compartido 1-2", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 30, 2);
        red.agregarNodo(compartido);
        red.agregarArista(arista("A:1", "C:12", 15));
        red.agregarArista(arista("A:2", "C:12", 15));
        return red;
    }

    /**
     * Sets the event count and degree directly; the degree is supplied by the caller and is not
     * derived from the edges added later.
     */
    private static RedRelacionalIntegradaVisual.Nodo nodo(
            String clave, String etiqueta, RedRelacionalIntegradaVisual.TipoNodo tipo, int eventos, int grado) {
        RedRelacionalIntegradaVisual.Nodo n = new RedRelacionalIntegradaVisual.Nodo(clave, etiqueta, tipo);
        n.setEventos(eventos); n.setGrado(grado); return n;
    }

    /**
     * Every edge built here is a CONTACTO edge marked SALIENTE. Its event count is passed for both
     * of the first two counters, with 0 as the third.
     */
    private static RedRelacionalIntegradaVisual.Arista arista(String a, String b, int eventos) {
        return new RedRelacionalIntegradaVisual.Arista(a, b, RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
                eventos, eventos, 0, RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE, "Prueba");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Point> posiciones(RedRelacionalIntegradaVisual red, int ancho, int alto) throws Exception {
        Method metodo = GeneradorGraficosAnalisis.class.getDeclaredMethod(
                "construirDisposicionRedIntegrada", RedRelacionalIntegradaVisual.class, int.class, int.class);
        metodo.setAccessible(true);
        Map<String, Object> internas = (Map<String, Object>) metodo.invoke(null, red, ancho, alto);
        LinkedHashMap<String, Point> salida = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : internas.entrySet()) {
            Object punto = e.getValue();
            Field fx = punto.getClass().getDeclaredField("x");
            Field fy = punto.getClass().getDeclaredField("y");
            fx.setAccessible(true); fy.setAccessible(true);
            salida.put(e.getKey(), new Point(fx.getInt(punto), fy.getInt(punto)));
        }
        return salida;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new IllegalStateException(mensaje);
    }
}
