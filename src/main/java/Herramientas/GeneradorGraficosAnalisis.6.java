package Herramientas;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeneradorGraficosAnalisis {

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

    /* =========================================================
       Traza de relaciones: aristas curvas
       ========================================================= */
    private static QuadCurve2D.Double elegirCurvaAristaIntegrada(RedRelacionalIntegradaVisual.Arista arista,
            PuntoNodoIntegrado a, PuntoNodoIntegrado b,
            double curvaturaBase,
            Map<String, PuntoNodoIntegrado> posiciones,
            List<RegionAristaRedRelacionalVisual> aceptadas,
            Map<String, RedRelacionalIntegradaVisual.Nodo> nodosPorClave) {

        // Order matters: the base comes first, then straight, then widening offsets alternating on
        // both sides. Because the comparison is strict, the earlier candidate wins a tied score.
        // Large offsets may be clamped to the same curve by crearCurvaAristaIntegrada.
        double[] candidatos = new double[]{
            curvaturaBase,
            0.0,
            curvaturaBase + 28,
            curvaturaBase - 28,
            curvaturaBase + 52,
            curvaturaBase - 52,
            curvaturaBase + 78,
            curvaturaBase - 78,
            curvaturaBase + 104,
            curvaturaBase - 104
        };

        QuadCurve2D.Double mejor = null;
        double mejorPuntaje = Double.POSITIVE_INFINITY;

        for (double candidato : candidatos) {
            QuadCurve2D.Double curva = crearCurvaAristaIntegrada(a, b, candidato);
            int colisionesNodo = contarInterferenciasCurvaConNodos(curva, arista, posiciones, nodosPorClave);
            int cruces = contarCrucesCurvaConAceptadas(curva, arista, aceptadas);
            // Node overlap dominates and curvature only breaks ties. One node hit (10000)
            // outweighs ten crossings (9500). A bend of 52 adds just 4.16, so a clean curved
            // candidate always beats a straight one with a single crossing (950).
            double puntaje = colisionesNodo * 10000.0 + cruces * 950.0 + Math.abs(candidato) * 0.08;
            if (puntaje < mejorPuntaje) {
                mejorPuntaje = puntaje;
                mejor = curva;
                // This can only stop on the base candidate, or on 0.0 when the base is already
                // near zero. Any other clean candidate still lets the loop try the rest.
                if (colisionesNodo == 0 && cruces == 0 && Math.abs(candidato - curvaturaBase) < 0.1) {
                    break;
                }
            }
        }
        // mejor stays null only when no score compares below infinity, for example when
        // curvaturaBase is NaN.
        return mejor == null ? crearCurvaAristaIntegrada(a, b, curvaturaBase) : mejor;
    }

    private static int contarInterferenciasCurvaConNodos(QuadCurve2D.Double curva,
            RedRelacionalIntegradaVisual.Arista arista,
            Map<String, PuntoNodoIntegrado> posiciones,
            Map<String, RedRelacionalIntegradaVisual.Nodo> nodosPorClave) {
        if (curva == null || posiciones == null || posiciones.isEmpty()) {
            return 0;
        }
        int interferencias = 0;
        for (Map.Entry<String, PuntoNodoIntegrado> e : posiciones.entrySet()) {
            String clave = e.getKey();
            // An edge's own endpoints always touch its curve, so they are not counted.
            if (arista != null && (clave.equals(arista.getClaveA()) || clave.equals(arista.getClaveB()))) {
                continue;
            }
            PuntoNodoIntegrado p = e.getValue();
            if (p == null) {
                continue;
            }
            RedRelacionalIntegradaVisual.Nodo n = nodosPorClave == null ? null : nodosPorClave.get(clave);
            // Unknown nodes assume radius 22, and every node gets a 12-pixel margin.
            double radio = (n == null ? 22.0 : radioNodoIntegrado(n)) + 12.0;
            if (distanciaPuntoCurva(curva, p.x, p.y) < radio) {
                interferencias++;
            }
        }
        return interferencias;
    }

    /**
     * Approximates the curve by 28 straight segments and measures to that polyline.
     */
    private static double distanciaPuntoCurva(QuadCurve2D.Double curva, double x, double y) {
        double minimo = Double.POSITIVE_INFINITY;
        double px = curva.x1;
        double py = curva.y1;
        int pasos = 28;
        for (int i = 1; i <= pasos; i++) {
            double t = i / (double) pasos;
            double u = 1.0 - t;
            double qx = u * u * curva.x1 + 2.0 * u * t * curva.ctrlx + t * t * curva.x2;
            double qy = u * u * curva.y1 + 2.0 * u * t * curva.ctrly + t * t * curva.y2;
            minimo = Math.min(minimo, distanciaPuntoSegmentoVisual(x, y, px, py, qx, qy));
            px = qx;
            py = qy;
        }
        return minimo;
    }

    private static double distanciaPuntoSegmentoVisual(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double l2 = dx * dx + dy * dy;
        // A near-zero segment is treated as a point to avoid dividing by its length.
        if (l2 <= 0.000001) {
            return Math.hypot(px - ax, py - ay);
        }
        double t = ((px - ax) * dx + (py - ay) * dy) / l2;
        t = Math.max(0.0, Math.min(1.0, t));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    private static int contarCrucesCurvaConAceptadas(QuadCurve2D.Double candidata,
            RedRelacionalIntegradaVisual.Arista arista,
            List<RegionAristaRedRelacionalVisual> aceptadas) {
        if (candidata == null || aceptadas == null || aceptadas.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (RegionAristaRedRelacionalVisual r : aceptadas) {
            if (r == null) {
                continue;
            }
            // Edges sharing an endpoint meet at that node, and that meeting is not counted as a
            // crossing.
            if (arista != null && (arista.getClaveA().equals(r.getClaveA()) || arista.getClaveA().equals(r.getClaveB())
                    || arista.getClaveB().equals(r.getClaveA()) || arista.getClaveB().equals(r.getClaveB()))) {
                continue;
            }
            QuadCurve2D.Double otra = new QuadCurve2D.Double(r.getX1(), r.getY1(), r.getCtrlX(), r.getCtrlY(), r.getX2(), r.getY2());
            if (curvasSeCruzan(candidata, otra)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Tests 20×20 segment pairs and stops at the first intersection; touching segments count as
     * crossing.
     */
    private static boolean curvasSeCruzan(QuadCurve2D.Double a, QuadCurve2D.Double b) {
        int pasos = 20;
        double ax1 = a.x1, ay1 = a.y1;
        for (int i = 1; i <= pasos; i++) {
            double ta = i / (double) pasos;
            double ua = 1.0 - ta;
            double ax2 = ua * ua * a.x1 + 2.0 * ua * ta * a.ctrlx + ta * ta * a.x2;
            double ay2 = ua * ua * a.y1 + 2.0 * ua * ta * a.ctrly + ta * ta * a.y2;
            double bx1 = b.x1, by1 = b.y1;
            for (int j = 1; j <= pasos; j++) {
                double tb = j / (double) pasos;
                double ub = 1.0 - tb;
                double bx2 = ub * ub * b.x1 + 2.0 * ub * tb * b.ctrlx + tb * tb * b.x2;
                double by2 = ub * ub * b.y1 + 2.0 * ub * tb * b.ctrly + tb * tb * b.y2;
                if (Line2D.linesIntersect(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
                    return true;
                }
                bx1 = bx2;
                by1 = by2;
            }
            ax1 = ax2;
            ay1 = ay2;
        }
        return false;
    }

    /**
     * Counts edges per unordered pair and keeps first-seen order; null edges are skipped.
     */
    private static Map<String, Integer> contarAristasPorPar(List<RedRelacionalIntegradaVisual.Arista> aristas) {
        LinkedHashMap<String, Integer> salida = new LinkedHashMap<>();
        if (aristas == null) {
            return salida;
        }
        for (RedRelacionalIntegradaVisual.Arista arista : aristas) {
            if (arista == null) {
                continue;
            }
            String clave = claveParArista(arista);
            salida.put(clave, salida.getOrDefault(clave, 0) + 1);
        }
        return salida;
    }

    private static String claveParArista(RedRelacionalIntegradaVisual.Arista arista) {
        if (arista == null) {
            return "";
        }
        String a = arista.getClaveA() == null ? "" : arista.getClaveA();
        String b = arista.getClaveB() == null ? "" : arista.getClaveB();
        // Ordering the two keys makes A–B and B–A share one key. Null keys count as empty.
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    private static double calcularCurvaturaAristaIntegrada(RedRelacionalIntegradaVisual.Arista arista,
            int indiceDentroDelPar,
            int totalDelPar,
            RedRelacionalIntegradaVisual.Nodo nodoA,
            RedRelacionalIntegradaVisual.Nodo nodoB,
            PuntoNodoIntegrado puntoA,
            PuntoNodoIntegrado puntoB,
            double centroX,
            double centroY) {
        int total = Math.max(1, totalDelPar);
        int indice = Math.max(0, Math.min(total - 1, indiceDentroDelPar));
        // Parallel edges of one pair are spread 42 apart around zero. Three edges give -42, 0 and
        // 42, and the middle 0 becomes ±18 so no parallel edge is drawn straight. Two edges give
        // -21 and 21.
        if (total > 1) {
            double centro = (total - 1) / 2.0;
            double offset = (indice - centro) * 42.0;
            if (Math.abs(offset) < 0.1) {
                offset = signoCurvatura(arista) * 18.0;
            }
            return offset;
        }

        // A single edge between two analysed subscribers bows toward whichever side puts its
        // midpoint farther from the centre. Its magnitude is 24% of the length, bounded to [44,
        // 108]; length 300 gives 72, which the curve builder then clamps to 66.
        boolean entreObjetivos = nodoA != null && nodoB != null && nodoA.isAbonadoAnalizado() && nodoB.isAbonadoAnalizado();
        if (entreObjetivos && puntoA != null && puntoB != null) {
            double dx = puntoB.x - puntoA.x;
            double dy = puntoB.y - puntoA.y;
            double largo = Math.max(1.0, Math.hypot(dx, dy));
            double nx = -dy / largo;
            double ny = dx / largo;
            double mx = (puntoA.x + puntoB.x) / 2.0;
            double my = (puntoA.y + puntoB.y) / 2.0;
            double magnitud = Math.max(44.0, Math.min(108.0, largo * 0.24));
            double dPos = Math.hypot((mx + nx * magnitud) - centroX, (my + ny * magnitud) - centroY);
            double dNeg = Math.hypot((mx - nx * magnitud) - centroX, (my - ny * magnitud) - centroY);
            return dPos >= dNeg ? magnitud : -magnitud;
        }

        double magnitud = arista != null && arista.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO ? 24.0 : 14.0;
        return signoCurvatura(arista) * magnitud;
    }

    /**
     * The sign comes from the parity of the pair key's hash. String.hashCode is fixed by the
     * language, so a pair bends the same way on every run and in both directions.
     */
    private static int signoCurvatura(RedRelacionalIntegradaVisual.Arista arista) {
        String clave = claveParArista(arista);
        int hash = clave.hashCode();
        return (hash & 1) == 0 ? 1 : -1;
    }

    /**
     * The control point sits offset along the unit normal of A→B, but the curve's apex only
     * reaches half that offset from the chord. The limit is 22% of the length, bounded to [8, 72].
     * Length 100 gives 22, length 20 gives 8, and length 400 gives 72.
     */
    private static QuadCurve2D.Double crearCurvaAristaIntegrada(PuntoNodoIntegrado a, PuntoNodoIntegrado b,
            double desplazamientoPerpendicular) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        // Floors the length at 1 to avoid dividing by zero. Coincident endpoints give a zero
        // normal, so the curve collapses to a point.
        double largo = Math.max(1.0, Math.hypot(dx, dy));
        double nx = -dy / largo;
        double ny = dx / largo;
        double mx = (a.x + b.x) / 2.0;
        double my = (a.y + b.y) / 2.0;
        double limite = Math.max(8.0, Math.min(72.0, largo * 0.22));
        double offset = Math.max(-limite, Math.min(limite, desplazamientoPerpendicular));
        return new QuadCurve2D.Double(a.x, a.y, mx + nx * offset, my + ny * offset, b.x, b.y);
    }

    /**
     * Returns {x, y, tx, ty}. The tangent is the unnormalised derivative, and t is clamped to [0,
     * 1].
     */
    private static double[] puntoTangenteCurva(QuadCurve2D.Double curva, double t) {
        double tt = Math.max(0.0, Math.min(1.0, t));
        double u = 1.0 - tt;
        double x = u * u * curva.x1 + 2.0 * u * tt * curva.ctrlx + tt * tt * curva.x2;
        double y = u * u * curva.y1 + 2.0 * u * tt * curva.ctrly + tt * tt * curva.y2;
        double tx = 2.0 * u * (curva.ctrlx - curva.x1) + 2.0 * tt * (curva.x2 - curva.ctrlx);
        double ty = 2.0 * u * (curva.ctrly - curva.y1) + 2.0 * tt * (curva.y2 - curva.ctrly);
        return new double[]{x, y, tx, ty};
    }

    private static void dibujarDireccionesConConteoCurva(Graphics2D g, QuadCurve2D.Double curva,
            RedRelacionalIntegradaVisual.Arista arista, Color color,
            DistribuidorEtiquetasRed distribuidorEtiquetas) {
        // Negative counts are treated as zero.
        int salientes = Math.max(0, arista.getEventosSalientes());
        int entrantes = Math.max(0, arista.getEventosEntrantes());
        if (salientes <= 0 && entrantes <= 0) {
            return;
        }

        // With both directions present, the two arrows shift along the curve (0.58 / 0.42) and 6
        // pixels to opposite sides, so they do not overlap.
        boolean ambos = salientes > 0 && entrantes > 0;
        if (salientes > 0) {
            dibujarIndicadorDireccionCurva(g, curva, ambos ? 0.58 : 0.55, true, ambos ? -6.0 : 0.0, salientes, color, distribuidorEtiquetas);
        }
        if (entrantes > 0) {
            dibujarIndicadorDireccionCurva(g, curva, ambos ? 0.42 : 0.45, false, ambos ? 6.0 : 0.0, entrantes, color, distribuidorEtiquetas);
        }
    }

    private static void dibujarIndicadorDireccionCurva(Graphics2D g, QuadCurve2D.Double curva,
            double t, boolean haciaB, double desplazamientoLateral, int cantidad, Color color,
            DistribuidorEtiquetasRed distribuidorEtiquetas) {
        double[] p = puntoTangenteCurva(curva, t);
        double largo = Math.hypot(p[2], p[3]);
        // A zero tangent has no direction, so nothing is drawn.
        if (largo < 0.001) {
            return;
        }

        double uxBase = p[2] / largo;
        double uyBase = p[3] / largo;
        double nx = -uyBase;
        double ny = uxBase;
        double ux = haciaB ? uxBase : -uxBase;
        double uy = haciaB ? uyBase : -uyBase;

        double cx = p[0] + nx * desplazamientoLateral;
        double cy = p[1] + ny * desplazamientoLateral;
        double semilargo = 15.0;
        double sx = cx - ux * semilargo;
        double sy = cy - uy * semilargo;
        double ex = cx + ux * semilargo;
        double ey = cy + uy * semilargo;

        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 225));
        g.drawLine((int) Math.round(sx), (int) Math.round(sy), (int) Math.round(ex), (int) Math.round(ey));
        dibujarPuntaFlechaFinal(g, sx, sy, ex, ey, color);

        // A zero lateral offset places the label on the positive normal side.
        double ladoEtiqueta = desplazamientoLateral < 0 ? -1.0 : (desplazamientoLateral > 0 ? 1.0 : 1.0);
        // The label sits 12 pixels beyond the arrow's own lateral offset.
        double distanciaEtiqueta = Math.abs(desplazamientoLateral) + 12.0;
        double lx = p[0] + nx * distanciaEtiqueta * ladoEtiqueta;
        double ly = p[1] + ny * distanciaEtiqueta * ladoEtiqueta;
        String textoCantidad = String.valueOf(cantidad);
        if (distribuidorEtiquetas != null) {
            Point etiqueta = distribuidorEtiquetas.ubicar(g, textoCantidad, lx, ly, uxBase, uyBase, nx, ny);
            dibujarEtiquetaArista(g, textoCantidad, etiqueta.x, etiqueta.y);
        } else {
            dibujarEtiquetaArista(g, textoCantidad, (int) Math.round(lx), (int) Math.round(ly));
        }
    }

    private static void dibujarSentidoAristaCurva(Graphics2D g, QuadCurve2D.Double curva,
            RedRelacionalIntegradaVisual.SentidoRelacion sentido, Color color) {
        if (sentido == null || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.SIN_DIRECCION) {
            return;
        }
        if (sentido == RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL) {
            // Outgoing heads point toward B near 0.68 and incoming heads point toward A near 0.32;
            // bidirectional draws both.
            dibujarPuntaCurva(g, curva, 0.68, true, color);
        }
        if (sentido == RedRelacionalIntegradaVisual.SentidoRelacion.ENTRANTE || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL) {
            dibujarPuntaCurva(g, curva, 0.32, false, color);
        }
    }

    private static void dibujarPuntaCurva(Graphics2D g, QuadCurve2D.Double curva, double t, boolean haciaB, Color color) {
        double[] p = puntoTangenteCurva(curva, t);
        double largo = Math.hypot(p[2], p[3]);
        if (largo < 0.001) {
            return;
        }
        double ux = p[2] / largo;
        double uy = p[3] / largo;
        if (!haciaB) {
            ux = -ux;
            uy = -uy;
        }
        // The head spans 12 pixels behind to 3 ahead, so its tip lands just past the sampled
        // point.
        double sx = p[0] - ux * 12.0;
        double sy = p[1] - uy * 12.0;
        double ex = p[0] + ux * 3.0;
        double ey = p[1] + uy * 3.0;
        dibujarPuntaFlechaFinal(g, sx, sy, ex, ey, color);
    }

    private static Map<String, PuntoNodoIntegrado> construirDisposicionRedIntegrada(RedRelacionalIntegradaVisual red,
            int ancho, int alto) {
        List<RedRelacionalIntegradaVisual.Nodo> abonados = new ArrayList<>();
        List<RedRelacionalIntegradaVisual.Nodo> nucleo = new ArrayList<>();
        List<RedRelacionalIntegradaVisual.Nodo> hojas = new ArrayList<>();

        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n == null) {
                continue;
            }
            // Analysed subscribers take precedence over leaf status.
            if (n.isAbonadoAnalizado()) {
                abonados.add(n);
            } else if (n.isHoja()) {
                hojas.add(n);
            } else {
                nucleo.add(n);
            }
        }

        // Core and leaf nodes go by events descending, then by label ignoring case.
        Comparator<RedRelacionalIntegradaVisual.Nodo> orden = Comparator
                .comparingInt(RedRelacionalIntegradaVisual.Nodo::getEventos).reversed()
                .thenComparing(RedRelacionalIntegradaVisual.Nodo::getEtiqueta, String.CASE_INSENSITIVE_ORDER);
        // Subscribers are sorted by label alone, so the rotation below starts from a fixed order.
        abonados.sort(Comparator.comparing(RedRelacionalIntegradaVisual.Nodo::getEtiqueta, String.CASE_INSENSITIVE_ORDER));
        nucleo.sort(orden);
        hojas.sort(orden);

        // La variante de distribución rota el orden de los abonados analizados.
        int varianteDistribucion = ContextoVisualRedRelacional.obtenerVarianteDistribucion();
        if (varianteDistribucion > 0 && abonados.size() > 1) {
            // The rotation uses the variant modulo the count. Three subscribers with variant 4
            // rotate by 1, which moves the last one to the front.
            Collections.rotate(abonados, varianteDistribucion % abonados.size());
        }

        // With zero or one subscriber there are no branches to build, so the single-objective
        // layout is used.
        if (abonados.size() <= 1) {
            return construirDisposicionRedIntegradaUnObjetivo(abonados, nucleo, hojas, ancho, alto);
        }

        return construirDisposicionRedIntegradaPorRamas(red, abonados, nucleo, hojas, ancho, alto, orden);
    }

}
