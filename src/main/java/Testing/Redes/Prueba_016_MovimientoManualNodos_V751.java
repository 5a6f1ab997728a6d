/*
 * Checks that a manual position overrides automatic placement in the interactive network render.
 * It builds three nodes, A, B and X, with edges A-X and B-X, renders once at 1200x700 to learn X's
 * automatic centre, and then sets a manual point for X through ContextoPosicionesManualesRed. A
 * second render runs with that point, and the manual positions are cleared in a finally block. X's
 * region must sit exactly at the target, and the matching endpoint of each of the two incident
 * edges must follow it.
 */
package Testing.Redes;

import Herramientas.ContextoPosicionesManualesRed;
import Herramientas.GeneradorGraficosAnalisis;

import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Prueba_016_MovimientoManualNodos_V751 {

    public static void main(String[] args) {
        // Set before any AWT class loads, so rendering needs no display.
        System.setProperty("java.awt.headless", "true");

        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        RedRelacionalIntegradaVisual.Nodo a = nodo("A",
                RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO,
                120, 2);
        RedRelacionalIntegradaVisual.Nodo b = nodo("B",
                RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO,
                100, 2);
        RedRelacionalIntegradaVisual.Nodo x = nodo("X",
                RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN,
                80, 2);
        red.agregarNodo(a);
        red.agregarNodo(b);
        red.agregarNodo(x);
        // X is the second key of both edges, so the B-endpoint branch below is the one expected to
        // match.
        red.agregarArista(new RedRelacionalIntegradaVisual.Arista("A", "X",
                RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
                12, 7, 5,
                RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL,
                "A-X"));
        red.agregarArista(new RedRelacionalIntegradaVisual.Arista("B", "X",
                RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
                9, 9, 0,
                RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE,
                "B-X"));

        ConfiguracionRedRelacionalVisual cfg
                = new ConfiguracionRedRelacionalVisual();
        cfg.setMaximoContactos(100);
        GeneradorGraficosAnalisis.RenderRedRelacionalInteractiva inicial
                = GeneradorGraficosAnalisis.generarRedRelacionalInteractiva(
                red, cfg, 1200, 700);
        RegionNodoRedRelacionalVisual xInicial = buscarNodo(inicial, "X");
        if (xInicial == null) {
            throw new AssertionError("No se encontro X inicial");
        }

        // The target moves X by (+240,+130) but caps it at (1050,570); for example, (600,350)
        // becomes (840,480), while (900,500) is capped to (1050,570).
        int destinoX = Math.min(1050, xInicial.getCentroX() + 240);
        int destinoY = Math.min(570, xInicial.getCentroY() + 130);
        Map<String, Point> manuales = new LinkedHashMap<>();
        manuales.put("X", new Point(destinoX, destinoY));
        // The positions live in ContextoPosicionesManualesRed rather than being passed as
        // arguments, so limpiar in finally keeps them from reaching later renders even if
        // generation throws.
        ContextoPosicionesManualesRed.establecer(manuales);
        GeneradorGraficosAnalisis.RenderRedRelacionalInteractiva movida;
        try {
            movida = GeneradorGraficosAnalisis.generarRedRelacionalInteractiva(
                    red, cfg, 1200, 700);
        } finally {
            ContextoPosicionesManualesRed.limpiar();
        }

        RegionNodoRedRelacionalVisual xMovido = buscarNodo(movida, "X");
        if (xMovido == null) {
            throw new AssertionError("No se encontro X movido");
        }
        if (xMovido.getCentroX() != destinoX
                || xMovido.getCentroY() != destinoY) {
            throw new AssertionError("La posicion manual no se aplico: "
                    + xMovido.getCentroX() + "," + xMovido.getCentroY());
        }

        // An edge with X at both ends would be counted once, because the else-if skips the second
        // test.
        int incidentes = 0;
        for (RegionAristaRedRelacionalVisual arista
                : movida.getRegionesAristas()) {
            if (arista == null) {
                continue;
            }
            if ("X".equals(arista.getClaveA())) {
                incidentes++;
                // Edge coordinates are compared after Math.round, so a fractional endpoint such as
                // 839.6 still matches a target of 840.
                if (Math.round(arista.getX1()) != destinoX
                        || Math.round(arista.getY1()) != destinoY) {
                    throw new AssertionError(
                            "Arista no sigue a X en extremo A");
                }
            } else if ("X".equals(arista.getClaveB())) {
                incidentes++;
                if (Math.round(arista.getX2()) != destinoX
                        || Math.round(arista.getY2()) != destinoY) {
                    throw new AssertionError(
                            "Arista no sigue a X en extremo B");
                }
            }
        }
        // Exactly two edges touch X, so a different count means an edge was dropped or duplicated
        // in the moved render.
        if (incidentes != 2) {
            throw new AssertionError("Se esperaban 2 aristas incidentes y hubo "
                    + incidentes);
        }
        System.out.println("HF40 PARTE 4W - MOVIMIENTO MANUAL DE NODOS: OK");
    }

    /**
     * The label is the key itself, and the event count and degree are set directly on the node.
     */
    private static RedRelacionalIntegradaVisual.Nodo nodo(
            String clave,
            RedRelacionalIntegradaVisual.TipoNodo tipo,
            int eventos,
            int grado) {
        RedRelacionalIntegradaVisual.Nodo n
                = new RedRelacionalIntegradaVisual.Nodo(clave, clave, tipo);
        n.setEventos(eventos);
        n.setGrado(grado);
        return n;
    }

    /**
     * Linear search that skips null regions and returns null when the key is absent, which the
     * callers turn into an AssertionError.
     */
    private static RegionNodoRedRelacionalVisual buscarNodo(
            GeneradorGraficosAnalisis.RenderRedRelacionalInteractiva render,
            String clave) {
        for (RegionNodoRedRelacionalVisual n
                : render.getRegionesNodos()) {
            if (n != null && clave.equals(n.getClave())) {
                return n;
            }
        }
        return null;
    }
}
