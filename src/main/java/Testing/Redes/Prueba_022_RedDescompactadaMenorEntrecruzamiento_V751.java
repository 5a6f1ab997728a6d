/*
 * Measures how a dense relational network is spread out and routed. Node positions come from the
 * layout method reached through reflection, and edge curves come from the interactive render. main
 * builds a 31-node, 55-edge fixture, checks the minimum spacing among core contacts and the
 * separation of two target pairs, then renders it. The render must keep one region per node and
 * one per edge. Finally it counts crossings between the quadratic Bézier curves of edges that
 * share no endpoint and caps that count. On success the measured spacing and crossing count are
 * printed.
 */
package Testing.Redes;

import Herramientas.GeneradorGraficosAnalisis;

import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Prueba_022_RedDescompactadaMenorEntrecruzamiento_V751 {

    public static void main(String[] args) throws Exception {
        RedRelacionalIntegradaVisual red = construirRedDensa();
        Map<String, Point> posiciones = posiciones(red, 1500, 980);

        double minimoNucleo = distanciaMinimaNucleo(red, posiciones);
        // When fewer than two core nodes have positions the minimum stays at positive infinity, so
        // this check passes.
        exigir(minimoNucleo >= 70,
                "El núcleo debe quedar descompactado; distancia mínima observada=" + minimoNucleo);
        exigir(distancia(posiciones, "A:1", "A:2") > 250,
                "Los objetivos A1/A2 deben quedar ampliamente separados");
        exigir(distancia(posiciones, "A:4", "A:5") > 250,
                "Los objetivos A4/A5 deben quedar ampliamente separados");

        ConfiguracionRedRelacionalVisual cfg = new ConfiguracionRedRelacionalVisual();
        // Raises the contact limit far above the 31 nodes of this fixture before rendering.
        cfg.setMaximoContactos(1000);
        GeneradorGraficosAnalisis.RenderRedRelacionalInteractiva render =
                GeneradorGraficosAnalisis.generarRedRelacionalInteractiva(red, cfg, 1500, 980);
        exigir(render != null && render.getIcono() != null, "El render interactivo debe generarse");
        // Counts must match exactly: 31 node regions and 55 edge regions for this fixture.
        exigir(render.getRegionesNodos().size() == red.getNodos().size(),
                "Todas las regiones de nodos deben conservarse");
        exigir(render.getRegionesAristas().size() == red.getAristas().size(),
                "Todas las regiones de aristas deben conservarse");

        int crucesCurvos = contarCrucesCurvos(render.getRegionesAristas());
        // The crossing count is capped at 58 for this specific fixture; changing the fixture
        // changes what the bound means.
        exigir(crucesCurvos <= 58,
                "El enrutamiento debe reducir cruces en la red densa; observados=" + crucesCurvos);

        System.out.println("HF40 PARTE 4V - RED DESCOMPACTADA / MENOR ENTRECRUZAMIENTO: OK");
        System.out.println("distancia mínima núcleo="
                + String.format(Locale.US, "%.2f", minimoNucleo) + " px · cruces Bézier=" + crucesCurvos);
    }

    /**
     * The fixture has 5 targets A:1 to A:5 and 11 common contacts whose events are 80-3i (77 for
     * C:1 down to 47 for C:11). Contacts are shared between targets, linked to each other, and
     * joined by direct target-to-target links. Each target also gets three exclusive leaves.
     */
    private static RedRelacionalIntegradaVisual construirRedDensa() {
        RedRelacionalIntegradaVisual r = new RedRelacionalIntegradaVisual();
        for (int i = 1; i <= 5; i++) {
            r.agregarNodo(nodo("A:" + i, "A" + i,
                    RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 0, 8));
        }
        for (int i = 1; i <= 11; i++) {
            r.agregarNodo(nodo("C:" + i, "C" + i,
                    RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 80 - i * 3, 3));
        }
        // Row i lists the targets linked to C:(i+1), with weight 10+i; for example, row 0 links
        // A:1, A:2 and A:3 to C:1 with 10 events each. Rows 0 to 4 have three owners and rows 5 to
        // 10 have two, giving 27 edges.
        int[][] propietarios = {
                {1,2,3},{1,3,4},{2,3,5},{1,4,5},{2,4,5},{1,2},{2,3},{3,4},{4,5},{1,5},{2,5}
        };
        for (int i = 0; i < propietarios.length; i++) {
            for (int id : propietarios[i]) r.agregarArista(contacto("A:" + id, "C:" + (i + 1), 10 + i));
        }
        // Nine contact-to-contact edges of weight 5 plus four direct links between targets make
        // the core crowded.
        int[][] nucleo = {{1,4},{2,6},{3,7},{4,8},{5,9},{6,10},{7,11},{2,8},{3,9}};
        for (int[] e : nucleo) r.agregarArista(contacto("C:" + e[0], "C:" + e[1], 5));
        r.agregarArista(directa("A:1", "A:3", 24));
        r.agregarArista(directa("A:2", "A:4", 18));
        r.agregarArista(directa("A:3", "A:5", 31));
        r.agregarArista(directa("A:1", "A:5", 12));

        // Each target gets three exclusive leaves: H:1 to H:3 go to A:1, and so on up to H:13 to
        // H:15 for A:5. Their events are 12, 11 and 10.
        int hoja = 1;
        for (int a = 1; a <= 5; a++) {
            for (int k = 0; k < 3; k++) {
                String clave = "H:" + hoja++;
                r.agregarNodo(nodo(clave, clave,
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 12 - k, 1));
                r.agregarArista(contacto("A:" + a, clave, 12 - k));
            }
        }
        return r;
    }

    private static RedRelacionalIntegradaVisual.Nodo nodo(
            String clave, String etiqueta, RedRelacionalIntegradaVisual.TipoNodo tipo, int eventos, int grado) {
        RedRelacionalIntegradaVisual.Nodo n = new RedRelacionalIntegradaVisual.Nodo(clave, etiqueta, tipo);
        n.setEventos(eventos); n.setGrado(grado); return n;
    }

    private static RedRelacionalIntegradaVisual.Arista contacto(String a, String b, int eventos) {
        return new RedRelacionalIntegradaVisual.Arista(a, b, RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
                eventos, eventos, 0, RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE, "Prueba");
    }

    private static RedRelacionalIntegradaVisual.Arista directa(String a, String b, int eventos) {
        // Direct links are bidirectional and split the event count into two halves, with the
        // second half taking the odd remainder: 31 becomes 15 and 16.
        return new RedRelacionalIntegradaVisual.Arista(a, b,
                RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA, eventos, eventos / 2, eventos - eventos / 2,
                RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL, "Directa");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Point> posiciones(RedRelacionalIntegradaVisual red, int ancho, int alto) throws Exception {
        Method metodo = GeneradorGraficosAnalisis.class.getDeclaredMethod(
                "construirDisposicionRedIntegrada", RedRelacionalIntegradaVisual.class, int.class, int.class);
        metodo.setAccessible(true);
        Map<String, Object> internas = (Map<String, Object>) metodo.invoke(null, red, ancho, alto);
        Map<String, Point> salida = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : internas.entrySet()) {
            Object punto = e.getValue();
            Field fx = punto.getClass().getDeclaredField("x");
            Field fy = punto.getClass().getDeclaredField("y");
            fx.setAccessible(true); fy.setAccessible(true);
            salida.put(e.getKey(), new Point(fx.getInt(punto), fy.getInt(punto)));
        }
        return salida;
    }

    private static double distanciaMinimaNucleo(
            RedRelacionalIntegradaVisual red, Map<String, Point> posiciones) {
        // The core is every non-null node for which neither isAbonadoAnalizado nor isHoja is true.
        // Each unordered pair is compared once, skipping pairs where either node has no position.
        List<RedRelacionalIntegradaVisual.Nodo> nucleo = new ArrayList<>();
        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n != null && !n.isAbonadoAnalizado() && !n.isHoja()) nucleo.add(n);
        }
        double minimo = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nucleo.size(); i++) {
            for (int j = i + 1; j < nucleo.size(); j++) {
                Point a = posiciones.get(nucleo.get(i).getClave());
                Point b = posiciones.get(nucleo.get(j).getClave());
                if (a != null && b != null) minimo = Math.min(minimo, a.distance(b));
            }
        }
        return minimo;
    }

    private static double distancia(Map<String, Point> p, String a, String b) {
        Point pa = p.get(a), pb = p.get(b);
        // A missing position yields 0, which makes the caller's "greater than 250" assertions fail
        // instead of throwing.
        return pa == null || pb == null ? 0 : pa.distance(pb);
    }

    private static int contarCrucesCurvos(List<RegionAristaRedRelacionalVisual> aristas) {
        int total = 0;
        for (int i = 0; i < aristas.size(); i++) {
            for (int j = i + 1; j < aristas.size(); j++) {
                RegionAristaRedRelacionalVisual a = aristas.get(i);
                RegionAristaRedRelacionalVisual b = aristas.get(j);
                // Edges sharing an endpoint always meet at that node, so they are skipped and only
                // real crossings are counted. Each remaining pair counts at most once, however
                // many times its curves intersect.
                if (a.getClaveA().equals(b.getClaveA()) || a.getClaveA().equals(b.getClaveB())
                        || a.getClaveB().equals(b.getClaveA()) || a.getClaveB().equals(b.getClaveB())) continue;
                if (curvasCruzan(a, b)) total++;
            }
        }
        return total;
    }

    private static boolean curvasCruzan(RegionAristaRedRelacionalVisual a, RegionAristaRedRelacionalVisual b) {
        // Each curve is approximated by 20 straight chords using B(t)=(1-t)²P1+2(1-t)t·C+t²P2; at
        // t=0.5 this gives 0.25·x1+0.5·ctrlX+0.25·x2. All 400 chord pairs are tested, stopping at
        // the first intersection. Line2D.linesIntersect also reports segments that merely touch or
        // overlap collinearly.
        final int pasos = 20;
        double ax1 = a.getX1(), ay1 = a.getY1();
        for (int i = 1; i <= pasos; i++) {
            double t = i / (double) pasos;
            double u = 1d - t;
            double ax2 = u*u*a.getX1() + 2d*u*t*a.getCtrlX() + t*t*a.getX2();
            double ay2 = u*u*a.getY1() + 2d*u*t*a.getCtrlY() + t*t*a.getY2();
            double bx1 = b.getX1(), by1 = b.getY1();
            for (int j = 1; j <= pasos; j++) {
                double s = j / (double) pasos;
                double v = 1d - s;
                double bx2 = v*v*b.getX1() + 2d*v*s*b.getCtrlX() + s*s*b.getX2();
                double by2 = v*v*b.getY1() + 2d*v*s*b.getCtrlY() + s*s*b.getY2();
                if (Line2D.linesIntersect(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) return true;
                bx1 = bx2; by1 = by2;
            }
            ax1 = ax2; ay1 = ay2;
        }
        return false;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new IllegalStateException(mensaje);
    }
}
