package Herramientas;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GeneradorGraficosAnalisis {

    /**
     * Immutable screen point for one node; every move replaces the map entry with a new instance.
     */
    private static final class PuntoNodoIntegrado {
        private final int x;
        private final int y;
        private final RedRelacionalIntegradaVisual.Nodo nodo;

        private PuntoNodoIntegrado(int x, int y, RedRelacionalIntegradaVisual.Nodo nodo) {
            this.x = x;
            this.y = y;
            this.nodo = nodo;
        }
    }

    /**
     * Lays out the integrated network in stages: abonados on an open horseshoe, core nodes grouped
     * by the abonados they touch, relaxation, crossing reduction, leaf fans around a parent, then
     * rings for orphan leaves and a final collision pass. Each later stage reads positions fixed
     * by the earlier ones, so the order matters.
     */
    private static Map<String, PuntoNodoIntegrado> construirDisposicionRedIntegradaPorRamas(
            RedRelacionalIntegradaVisual red,
            List<RedRelacionalIntegradaVisual.Nodo> abonados,
            List<RedRelacionalIntegradaVisual.Nodo> nucleo,
            List<RedRelacionalIntegradaVisual.Nodo> hojas,
            int ancho,
            int alto,
            Comparator<RedRelacionalIntegradaVisual.Nodo> orden) {

        LinkedHashMap<String, PuntoNodoIntegrado> posiciones = new LinkedHashMap<>();
        LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo> porClave = new LinkedHashMap<>();
        LinkedHashMap<String, LinkedHashSet<String>> vecinos = new LinkedHashMap<>();
        LinkedHashSet<String> clavesAbonados = new LinkedHashSet<>();

        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n == null) {
                continue;
            }
            porClave.put(n.getClave(), n);
            vecinos.put(n.getClave(), new LinkedHashSet<String>());
            if (n.isAbonadoAnalizado()) {
                clavesAbonados.add(n.getClave());
            }
        }
        for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
            // Edges that name a key missing from getNodos() are ignored, so they add no
            // neighbours.
            if (a == null || !vecinos.containsKey(a.getClaveA()) || !vecinos.containsKey(a.getClaveB())) {
                continue;
            }
            vecinos.get(a.getClaveA()).add(a.getClaveB());
            vecinos.get(a.getClaveB()).add(a.getClaveA());
        }

        int cx = ancho / 2;
        // The centre sits 20 px below mid-height.
        int cy = alto / 2 + 20;

        // Los abonados analizados quedan en una herradura que abre hacia abajo.
        ubicarObjetivosHerraduraAbierta(posiciones, abonados, cx, cy, ancho, alto);

        LinkedHashMap<String, LinkedHashSet<String>> propietarios = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n != null && !n.isAbonadoAnalizado()) {
                propietarios.put(n.getClave(), new LinkedHashSet<String>());
            }
        }
        // An owner is an abonado joined by a direct edge to a non-abonado node. Edges between two
        // abonados, or between two non-abonados, add no owners.
        for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
            if (a == null) {
                continue;
            }
            boolean aObjetivo = clavesAbonados.contains(a.getClaveA());
            boolean bObjetivo = clavesAbonados.contains(a.getClaveB());
            if (aObjetivo && !bObjetivo) {
                propietarios.computeIfAbsent(a.getClaveB(), k -> new LinkedHashSet<String>()).add(a.getClaveA());
            } else if (bObjetivo && !aObjetivo) {
                propietarios.computeIfAbsent(a.getClaveA(), k -> new LinkedHashSet<String>()).add(a.getClaveB());
            }
        }

        List<RedRelacionalIntegradaVisual.Nodo> moviblesNucleo = new ArrayList<>();
        for (RedRelacionalIntegradaVisual.Nodo n : nucleo) {
            if (n != null) {
                moviblesNucleo.add(n);
            }
        }
        moviblesNucleo.sort(orden);

        LinkedHashMap<String, List<RedRelacionalIntegradaVisual.Nodo>> gruposFirma = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Nodo n : moviblesNucleo) {
            LinkedHashSet<String> dueños = propietarios.getOrDefault(n.getClave(), new LinkedHashSet<String>());
            List<String> firmaOrdenada = new ArrayList<>(dueños);
            Collections.sort(firmaOrdenada);
            // The signature is the sorted owner keys joined by "|", so nodes sharing exactly the
            // same owners fall in one group whatever order the edges came in. Splitting it back
            // relies on keys not containing "|".
            String firma = firmaOrdenada.isEmpty() ? "SIN_ANCLA" : String.join("|", firmaOrdenada);
            gruposFirma.computeIfAbsent(firma, k -> new ArrayList<RedRelacionalIntegradaVisual.Nodo>()).add(n);
        }

        int indiceGrupo = 0;
        for (Map.Entry<String, List<RedRelacionalIntegradaVisual.Nodo>> entrada : gruposFirma.entrySet()) {
            List<RedRelacionalIntegradaVisual.Nodo> grupo = entrada.getValue();
            if (grupo == null || grupo.isEmpty()) {
                continue;
            }
            // Groups keep first-appearance order from the sorted core list, and members follow
            // orden within a group.
            grupo.sort(orden);
            String[] dueños = "SIN_ANCLA".equals(entrada.getKey())
                    ? new String[0]
                    : entrada.getKey().split("\\|");

            double bx = cx;
            double by = cy;
            if (dueños.length > 0) {
                double sx = 0;
                double sy = 0;
                int cantidad = 0;
                for (String dueño : dueños) {
                    PuntoNodoIntegrado p = posiciones.get(dueño);
                    if (p == null) {
                        continue;
                    }
                    sx += p.x;
                    sy += p.y;
                    cantidad++;
                }
                if (cantidad > 0) {
                    double promedioX = sx / cantidad;
                    double promedioY = sy / cantidad;
                    // Los nodos de varios objetivos quedan entre ellos, acercados al centro.
                    double mezclaCentro = dueños.length >= 2 ? 0.24 : 0.34;
                    bx = (promedioX * (1.0 - mezclaCentro)) + (cx * mezclaCentro);
                    by = (promedioY * (1.0 - mezclaCentro)) + (cy * mezclaCentro);
                }
            } else {
                // Anchorless groups take one of 7 slots on a 105×82 ellipse, starting at the top.
                // The eighth group reuses the first slot.
                double ang = -Math.PI / 2.0 + (indiceGrupo % 7) * (Math.PI * 2.0 / 7.0);
                bx = cx + Math.cos(ang) * 105.0;
                by = cy + Math.sin(ang) * 82.0;
            }

            double vx = bx - cx;
            double vy = by - cy;
            // The floor of 1 avoids dividing by zero. If the base is the centre, the perpendicular
            // is zero and every member lands on the base point.
            double largo = Math.max(1.0, Math.hypot(vx, vy));
            double nx = -vy / largo;
            double ny = vx / largo;
            // Members spread along the perpendicular to the centre-to-base direction, symmetric
            // about the base. Spacing is 88 px up to 5 members and 72 + 3·size above that; a group
            // of 3 gets offsets −88, 0 and 88.
            double separacion = Math.max(88.0, 72.0 + grupo.size() * 3.0);
            double centroIndice = (grupo.size() - 1) / 2.0;
            for (int i = 0; i < grupo.size(); i++) {
                RedRelacionalIntegradaVisual.Nodo n = grupo.get(i);
                double offset = (i - centroIndice) * separacion;
                int x = (int) Math.round(bx + nx * offset);
                int y = (int) Math.round(by + ny * offset);
                posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
            }
            indiceGrupo++;
        }

        // Si un nodo no quedó en grupo, se coloca en un arco.
        int sinUbicar = 0;
        for (RedRelacionalIntegradaVisual.Nodo n : moviblesNucleo) {
            if (posiciones.containsKey(n.getClave())) {
                continue;
            }
            double ang = -Math.PI / 2.0 + sinUbicar++ * 0.73;
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(
                    cx + (int) Math.round(Math.cos(ang) * 125.0),
                    cy + (int) Math.round(Math.sin(ang) * 105.0),
                    n));
        }

        // Relaxation runs before the swap search, so crossings are counted on relaxed positions.
        // Leaves come after both so they fan out from final core positions.
        relajarNucleoRedIntegrada(posiciones, moviblesNucleo, abonados, red.getAristas(), cx, cy, ancho, alto);
        optimizarCrucesNucleoRedIntegrada(posiciones, moviblesNucleo, red.getAristas());

        LinkedHashMap<String, List<RedRelacionalIntegradaVisual.Nodo>> hojasPorPadre = new LinkedHashMap<>();
        List<RedRelacionalIntegradaVisual.Nodo> hojasSinPadre = new ArrayList<>();
        for (RedRelacionalIntegradaVisual.Nodo hoja : hojas) {
            if (hoja == null) {
                continue;
            }
            // posiciones is not updated inside this loop, so a leaf's parent is always an abonado
            // or core node. The first placed neighbour wins, in edge insertion order.
            Set<String> ady = vecinos.getOrDefault(hoja.getClave(), new LinkedHashSet<String>());
            String padre = null;
            for (String candidato : ady) {
                if (posiciones.containsKey(candidato)) {
                    padre = candidato;
                    break;
                }
            }
            if (padre == null) {
                hojasSinPadre.add(hoja);
            } else {
                hojasPorPadre.computeIfAbsent(padre, k -> new ArrayList<RedRelacionalIntegradaVisual.Nodo>()).add(hoja);
            }
        }

        for (Map.Entry<String, List<RedRelacionalIntegradaVisual.Nodo>> entrada : hojasPorPadre.entrySet()) {
            PuntoNodoIntegrado padre = posiciones.get(entrada.getKey());
            if (padre == null) {
                continue;
            }
            List<RedRelacionalIntegradaVisual.Nodo> lista = entrada.getValue();
            lista.sort(orden);
            ubicarHojasEnAbanicoExterior(posiciones, lista, padre, cx, cy, ancho, alto);
        }
        if (!hojasSinPadre.isEmpty()) {
            hojasSinPadre.sort(orden);
            // Leaves with no placed neighbour go on rings of radius at least 260 around the
            // centre.
            ubicarEnAnillosAdaptativos(posiciones, hojasSinPadre, cx, cy,
                    Math.max(260, Math.min(ancho, alto) / 3), 92, 82, Math.PI / 2.0);
        }
        // Runs last so it sees every node, including leaves that were clamped to the margins.
        separarColisionesFinalesRedIntegrada(posiciones, red.getNodos(), ancho, alto, clavesAbonados);
        return posiciones;
    }

    private static void ubicarObjetivosHerraduraAbierta(Map<String, PuntoNodoIntegrado> posiciones,
                                                        List<RedRelacionalIntegradaVisual.Nodo> abonados,
                                                        int cx,
                                                        int cy,
                                                        int ancho,
                                                        int alto) {
        int total = abonados == null ? 0 : abonados.size();
        if (total <= 0) {
            return;
        }
        // A single abonado goes at the centre rather than on the arc.
        if (total == 1) {
            RedRelacionalIntegradaVisual.Nodo n = abonados.get(0);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(cx, cy, n));
            return;
        }
        double escala = perfilRedRelacionalActual().factorEspaciado;
        // The radii follow the canvas size within scaled bounds; with scale 1 and width 1200, rx =
        // min(560, 372) = 372.
        double rx = Math.max(235.0 * escala, Math.min(560.0 * escala, ancho * 0.310));
        double ry = Math.max(180.0 * escala, Math.min(390.0 * escala, alto * 0.290));
        double inicio = Math.toRadians(145.0);
        double fin = Math.toRadians(395.0); // Equivale a 35°; el arco recorre el lado superior.
        for (int i = 0; i < total; i++) {
            double fraccion = total == 1 ? 0.5 : (double) i / (total - 1);
            double ang = inicio + (fin - inicio) * fraccion;
            RedRelacionalIntegradaVisual.Nodo n = abonados.get(i);
            int x = (int) Math.round(cx + Math.cos(ang) * rx);
            int y = (int) Math.round(cy + Math.sin(ang) * ry);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
        }
    }

    private static void relajarNucleoRedIntegrada(Map<String, PuntoNodoIntegrado> posiciones,
                                                  List<RedRelacionalIntegradaVisual.Nodo> movibles,
                                                  List<RedRelacionalIntegradaVisual.Nodo> abonados,
                                                  List<RedRelacionalIntegradaVisual.Arista> aristas,
                                                  int cx,
                                                  int cy,
                                                  int ancho,
                                                  int alto) {
        if (movibles == null || movibles.isEmpty()) {
            return;
        }
        LinkedHashSet<String> clavesMovibles = new LinkedHashSet<>();
        for (RedRelacionalIntegradaVisual.Nodo n : movibles) {
            if (n != null) {
                clavesMovibles.add(n.getClave());
            }
        }
        LinkedHashSet<String> clavesAbonados = new LinkedHashSet<>();
        if (abonados != null) {
            for (RedRelacionalIntegradaVisual.Nodo n : abonados) {
                if (n != null) {
                    clavesAbonados.add(n.getClave());
                }
            }
        }
        // Forces are computed from the positions at the start of each iteration and applied
        // together afterwards, so key order does not change the result. Abonados and leaves push
        // but never move.
        int iteraciones = 52;
        double escala = perfilRedRelacionalActual().factorEspaciado;
        double minMovibles = 92.0 * escala;
        double minObjetivo = 122.0 * escala;
        int margenX = escalarRed(105);
        int margenY = escalarRed(110);
        for (int iter = 0; iter < iteraciones; iter++) {
            LinkedHashMap<String, double[]> fuerza = new LinkedHashMap<>();
            for (String clave : clavesMovibles) {
                fuerza.put(clave, new double[]{0.0, 0.0});
            }
            List<String> todas = new ArrayList<>(posiciones.keySet());
            for (String clave : clavesMovibles) {
                PuntoNodoIntegrado p = posiciones.get(clave);
                if (p == null) {
                    continue;
                }
                double[] f = fuerza.get(clave);
                for (String otraClave : todas) {
                    if (clave.equals(otraClave)) {
                        continue;
                    }
                    PuntoNodoIntegrado q = posiciones.get(otraClave);
                    if (q == null) {
                        continue;
                    }
                    double dx = p.x - q.x;
                    double dy = p.y - q.y;
                    double d = Math.max(1.0, Math.hypot(dx, dy));
                    // Repulsion acts only below the minimum distance, and abonados keep core nodes
                    // further away (122 versus 92, scaled).
                    double minimo = clavesAbonados.contains(otraClave) ? minObjetivo : minMovibles;
                    if (d < minimo) {
                        double empuje = (minimo - d) * 0.34;
                        f[0] += (dx / d) * empuje;
                        f[1] += (dy / d) * empuje;
                    }
                }
            }
            if (aristas != null) {
                for (RedRelacionalIntegradaVisual.Arista a : aristas) {
                    if (a == null) {
                        continue;
                    }
                    PuntoNodoIntegrado pa = posiciones.get(a.getClaveA());
                    PuntoNodoIntegrado pb = posiciones.get(a.getClaveB());
                    if (pa == null || pb == null) {
                        continue;
                    }
                    boolean mueveA = clavesMovibles.contains(a.getClaveA());
                    boolean mueveB = clavesMovibles.contains(a.getClaveB());
                    if (!mueveA && !mueveB) {
                        continue;
                    }
                    double dx = pb.x - pa.x;
                    double dy = pb.y - pa.y;
                    double d = Math.max(1.0, Math.hypot(dx, dy));
                    // Springs pull toward 132 between two core nodes and 168 when an abonado is at
                    // either end. Positive tension (edge too long) moves A toward B and B toward
                    // A.
                    double deseada = !clavesAbonados.contains(a.getClaveA()) && !clavesAbonados.contains(a.getClaveB())
                            ? 132.0 * escala
                            : 168.0 * escala;
                    double tension = (d - deseada) * 0.028;
                    double fx = (dx / d) * tension;
                    double fy = (dy / d) * tension;
                    if (mueveA) {
                        // Safe to dereference because mueveA means the key is in clavesMovibles
                        // and so has a force entry.
                        fuerza.get(a.getClaveA())[0] += fx;
                        fuerza.get(a.getClaveA())[1] += fy;
                    }
                    if (mueveB) {
                        fuerza.get(a.getClaveB())[0] -= fx;
                        fuerza.get(a.getClaveB())[1] -= fy;
                    }
                }
            }
            // Damping falls from 0.78 by 0.006 per iteration, reaching about 0.47 on the last of
            // 52 iterations.
            double amortiguacion = 0.78 - Math.min(0.34, iter * 0.006);
            for (String clave : clavesMovibles) {
                PuntoNodoIntegrado p = posiciones.get(clave);
                double[] f = fuerza.get(clave);
                if (p == null || f == null) {
                    continue;
                }
                // Each step is capped at 26 px horizontally and 24 px vertically. The bottom
                // margin keeps an extra 55 px.
                int nx = (int) Math.round(p.x + Math.max(-26.0, Math.min(26.0, f[0] * amortiguacion)));
                int ny = (int) Math.round(p.y + Math.max(-24.0, Math.min(24.0, f[1] * amortiguacion)));
                nx = Math.max(margenX, Math.min(ancho - margenX, nx));
                ny = Math.max(margenY, Math.min(alto - margenY - 55, ny));
                posiciones.put(clave, new PuntoNodoIntegrado(nx, ny, p.nodo));
            }
        }
    }

    private static void optimizarCrucesNucleoRedIntegrada(Map<String, PuntoNodoIntegrado> posiciones,
                                                          List<RedRelacionalIntegradaVisual.Nodo> movibles,
                                                          List<RedRelacionalIntegradaVisual.Arista> aristas) {
        // Each trial swap recounts all edge pairs, so the search is skipped for more than 36
        // movable nodes. It is pointless with fewer than 2 nodes or 2 edges.
        if (movibles == null || movibles.size() < 2 || movibles.size() > 36
                || aristas == null || aristas.size() < 2) {
            return;
        }
        int mejor = contarCrucesGeometricos(posiciones, aristas);
        for (int pasada = 0; pasada < 3; pasada++) {
            boolean cambio = false;
            for (int i = 0; i < movibles.size(); i++) {
                RedRelacionalIntegradaVisual.Nodo a = movibles.get(i);
                PuntoNodoIntegrado pa = posiciones.get(a.getClave());
                if (pa == null) {
                    continue;
                }
                for (int j = i + 1; j < movibles.size(); j++) {
                    RedRelacionalIntegradaVisual.Nodo b = movibles.get(j);
                    PuntoNodoIntegrado pb = posiciones.get(b.getClave());
                    if (pb == null) {
                        continue;
                    }
                    // Trial swap of the two positions, kept only if the crossing count strictly
                    // drops. On success pa and pb are reloaded so a later revert restores the
                    // accepted layout and not the original one.
                    posiciones.put(a.getClave(), new PuntoNodoIntegrado(pb.x, pb.y, a));
                    posiciones.put(b.getClave(), new PuntoNodoIntegrado(pa.x, pa.y, b));
                    int cruces = contarCrucesGeometricos(posiciones, aristas);
                    if (cruces < mejor) {
                        mejor = cruces;
                        cambio = true;
                        pa = posiciones.get(a.getClave());
                        pb = posiciones.get(b.getClave());
                    } else {
                        posiciones.put(a.getClave(), pa);
                        posiciones.put(b.getClave(), pb);
                    }
                }
            }
            // At most 3 passes, stopping early after a pass with no improvement.
            if (!cambio) {
                break;
            }
        }
    }

    private static int contarCrucesGeometricos(Map<String, PuntoNodoIntegrado> posiciones,
                                               List<RedRelacionalIntegradaVisual.Arista> aristas) {
        int cruces = 0;
        for (int i = 0; i < aristas.size(); i++) {
            RedRelacionalIntegradaVisual.Arista a = aristas.get(i);
            if (a == null) {
                continue;
            }
            PuntoNodoIntegrado a1 = posiciones.get(a.getClaveA());
            PuntoNodoIntegrado a2 = posiciones.get(a.getClaveB());
            if (a1 == null || a2 == null) {
                continue;
            }
            for (int j = i + 1; j < aristas.size(); j++) {
                RedRelacionalIntegradaVisual.Arista b = aristas.get(j);
                // Edges sharing an endpoint always touch at that node, and Line2D.linesIntersect
                // would count that contact, so such pairs are skipped.
                if (b == null || a.getClaveA().equals(b.getClaveA()) || a.getClaveA().equals(b.getClaveB())
                        || a.getClaveB().equals(b.getClaveA()) || a.getClaveB().equals(b.getClaveB())) {
                    continue;
                }
                PuntoNodoIntegrado b1 = posiciones.get(b.getClaveA());
                PuntoNodoIntegrado b2 = posiciones.get(b.getClaveB());
                if (b1 == null || b2 == null) {
                    continue;
                }
                if (Line2D.linesIntersect(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y, b2.x, b2.y)) {
                    cruces++;
                }
            }
        }
        return cruces;
    }

    private static void ubicarHojasEnAbanicoExterior(Map<String, PuntoNodoIntegrado> posiciones,
                                                     List<RedRelacionalIntegradaVisual.Nodo> hojas,
                                                     PuntoNodoIntegrado padre,
                                                     int cx,
                                                     int cy,
                                                     int ancho,
                                                     int alto) {
        if (hojas == null || hojas.isEmpty() || padre == null) {
            return;
        }
        // Fans point away from the centre along the centre-to-parent direction.
        double anguloBase = Math.atan2(padre.y - cy, padre.x - cx);
        // Closer than 50 px the direction is unreliable, so an angle taken from the key's hash is
        // used. It is stable for the same key, and the mask keeps the modulo non-negative.
        if (Math.hypot(padre.x - cx, padre.y - cy) < 50.0) {
            anguloBase = ((padre.nodo.getClave().hashCode() & 0x7fffffff) % 360) * Math.PI / 180.0;
        }
        double escala = perfilRedRelacionalActual().factorEspaciado;
        int indice = 0;
        int radio = escalarRed(128);
        while (indice < hojas.size()) {
            // Arco fijo de 96° hacia afuera; cada capa aumenta el radio.
            double amplitud = Math.toRadians(96.0);
            int separacionArco = Math.max(82, (int) Math.round(82.0 * escala));
            // Worked example with radio 128 and separacionArco 82: the 96° arc is about 214 px,
            // giving floor(2.6) + 1 = 3 slots. At radio 216 it gives 5 slots. Each layer holds at
            // least 3.
            int capacidad = Math.max(3, (int) Math.floor((radio * amplitud) / separacionArco) + 1);
            int cantidad = Math.min(capacidad, hojas.size() - indice);
            for (int i = 0; i < cantidad; i++) {
                double fraccion = cantidad == 1 ? 0.5 : (double) i / (cantidad - 1);
                double ang = anguloBase - amplitud / 2.0 + amplitud * fraccion;
                RedRelacionalIntegradaVisual.Nodo hoja = hojas.get(indice + i);
                int x = padre.x + (int) Math.round(Math.cos(ang) * radio);
                int y = padre.y + (int) Math.round(Math.sin(ang) * radio);
                // Clamping to the margins can stack leaves on the same spot; the final collision
                // pass deals with that.
                x = Math.max(65, Math.min(ancho - 65, x));
                y = Math.max(95, Math.min(alto - 85, y));
                posiciones.put(hoja.getClave(), new PuntoNodoIntegrado(x, y, hoja));
            }
            indice += cantidad;
            radio += escalarRed(88);
        }
    }

}
