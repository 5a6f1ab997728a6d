/*
 * Computes new display positions for network nodes from their current centres, without touching
 * the analysis data. Valid nodes are indexed by key, and the neighbour map is filled only from
 * edges whose two ends both exist. Nodes are first pushed outward from their common centroid. Then
 * 24 rounds each run a pairwise repulsion pass and a spring pass along the edges. The result maps
 * each key, in input order, to an immutable PosicionVisual.
 */
package VeldaVik.view;

import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ReacomodadorRedVisual {

    /**
     * Immutable x/y pair handed to callers in place of the mutable working points.
     */
    public static final class PosicionVisual {

        private final double x;
        private final double y;

        public PosicionVisual(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }

    public Map<String, PosicionVisual> redistribuir(List<RegionNodoRedRelacionalVisual> nodos,
            List<RegionAristaRedRelacionalVisual> aristas) {
        // A null or empty node list gives an immutable empty map.
        if (nodos == null || nodos.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, RegionNodoRedRelacionalVisual> indice = new LinkedHashMap<>();
        Map<String, Set<String>> vecinos = new LinkedHashMap<>();
        for (RegionNodoRedRelacionalVisual n : nodos) {
            // Nodes with a null or blank key are dropped; if a key repeats, the last node with
            // that key wins.
            if (n == null || n.getClave() == null || n.getClave().trim().isEmpty()) {
                continue;
            }
            indice.put(n.getClave(), n);
            vecinos.put(n.getClave(), new LinkedHashSet<String>());
        }
        if (aristas != null) {
            for (RegionAristaRedRelacionalVisual a : aristas) {
                if (a == null) {
                    continue;
                }
                // Edges that touch a key missing from the index add no neighbours.
                if (!vecinos.containsKey(a.getClaveA()) || !vecinos.containsKey(a.getClaveB())) {
                    continue;
                }
                vecinos.get(a.getClaveA()).add(a.getClaveB());
                vecinos.get(a.getClaveB()).add(a.getClaveA());
            }
        }
        double cx = 0d;
        double cy = 0d;
        for (RegionNodoRedRelacionalVisual n : indice.values()) {
            cx += n.getCentroX();
            cy += n.getCentroY();
        }
        // If every node was skipped, the divisor guard leaves the centroid at (0,0) instead of
        // dividing by zero.
        cx /= Math.max(1, indice.size());
        cy /= Math.max(1, indice.size());
        Map<String, Point2D.Double> puntos = new LinkedHashMap<>();
        for (RegionNodoRedRelacionalVisual n : indice.values()) {
            puntos.put(n.getClave(), new Point2D.Double(n.getCentroX(), n.getCentroY()));
        }

        for (RegionNodoRedRelacionalVisual n : indice.values()) {
            Point2D.Double p = puntos.get(n.getClave());
            double dx = p.x - cx;
            double dy = p.y - cy;
            double len = Math.hypot(dx, dy);
            // A node sitting on the centroid has no direction, so it is moved along +x.
            if (len < 0.001d) {
                dx = 1d;
                dy = 0d;
                len = 1d;
            }
            // Leaves (grado ≤ 1) spread 18%, hubs (grado ≥ 4) 8% and the rest 12%, plus a fixed 28
            // px horizontally or 22 px vertically. For example, a grado-2 node 100 px right of the
            // centre ends up at 100·1.12 + 28 = 140 px.
            double factor = n.getGrado() <= 1 ? 1.18d : (n.getGrado() >= 4 ? 1.08d : 1.12d);
            p.x = cx + (dx / len) * (len * factor + 28d);
            p.y = cy + (dy / len) * (len * factor + 22d);
        }

        int iteraciones = 24;
        double distanciaObjetivo = 82d;
        // Points are updated in place, so within a pass later nodes already see the new positions
        // of earlier ones.
        for (int it = 0; it < iteraciones; it++) {
            for (RegionNodoRedRelacionalVisual a : indice.values()) {
                Point2D.Double pa = puntos.get(a.getClave());
                for (RegionNodoRedRelacionalVisual b : indice.values()) {
                    if (a == b) {
                        continue;
                    }
                    Point2D.Double pb = puntos.get(b.getClave());
                    double dx = pa.x - pb.x;
                    double dy = pa.y - pb.y;
                    double d = Math.hypot(dx, dy);
                    // Coincident nodes get an arbitrary +x direction so that they can separate.
                    if (d < 0.001d) {
                        dx = 1d;
                        dy = 0d;
                        d = 1d;
                    }
                    // The required gap is 82 plus 60% of the larger radius. With radii 20 and 30
                    // that is 100, and at d = 90 the push is (100 − 90)·0.12 = 1.2 px. Only a
                    // moves here; b is pushed on its own turn as a.
                    double minimo = distanciaObjetivo + Math.max(a.getRadio(), b.getRadio()) * 0.6d;
                    if (d < minimo) {
                        double empuje = (minimo - d) * 0.12d;
                        pa.x += (dx / d) * empuje;
                        pa.y += (dy / d) * empuje;
                    }
                }
            }
            if (aristas != null) {
                for (RegionAristaRedRelacionalVisual a : aristas) {
                    if (a == null) {
                        continue;
                    }
                    Point2D.Double p1 = puntos.get(a.getClaveA());
                    Point2D.Double p2 = puntos.get(a.getClaveB());
                    if (p1 == null || p2 == null) {
                        continue;
                    }
                    // The adjustment scales the raw difference vector, not a unit vector. Edges
                    // longer than 118 pull their ends together and shorter ones push them apart.
                    // A pull never takes an edge below 118: at d = 120, each end moves 1 px, giving d = 118.
                    double dx = p2.x - p1.x;
                    double dy = p2.y - p1.y;
                    double d = Math.hypot(dx, dy);
                    // Endpoints on the same spot give no direction, so the edge is left alone this
                    // round.
                    if (d < 0.001d) {
                        continue;
                    }
                    double deseada = 118d;
                    // For short edges ajuste is negative and pushes the ends apart. At d = 100 it
                    // is −0.324, so each end moves 32.4 px outward and the edge grows to 164.8.
                    double ajuste = (d - deseada) * 0.018d;
                    if (d > deseada) {
                        ajuste = Math.min(ajuste, (d - deseada) / (2 * d));
                    }
                    p1.x += dx * ajuste;
                    p1.y += dy * ajuste;
                    p2.x -= dx * ajuste;
                    p2.y -= dy * ajuste;
                }
            }
        }

        // Working points are copied into immutable PosicionVisual values in index order.
        Map<String, PosicionVisual> salida = new LinkedHashMap<>();
        for (Map.Entry<String, Point2D.Double> e : puntos.entrySet()) {
            salida.put(e.getKey(), new PosicionVisual(e.getValue().x, e.getValue().y));
        }
        return salida;
    }

    /**
     * Builds a fresh modifiable list of fixed descriptions of the layout goals on every call.
     */
    public static List<String> describirObjetivos() {
        List<String> objetivos = new ArrayList<>();
        objetivos.add("Separación mínima mayor entre nodos");
        objetivos.add("Descompactación del núcleo central");
        objetivos.add("Apertura más clara de ramas periféricas");
        objetivos.add("Menor entrecruzamiento visual sin recalcular análisis");
        return objetivos;
    }
}
