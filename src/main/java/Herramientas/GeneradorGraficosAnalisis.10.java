package Herramientas;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.TipoVinculoRedUnificada;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;

/** Genera imágenes de gráficos de análisis. */
public final class GeneradorGraficosAnalisis {

    private static final Color FONDO = new Color(250, 250, 250);
    private static final Color TEXTO = new Color(35, 35, 35);
    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);
    private static final Color AZUL = new Color(35, 112, 184);
    private static final Color VERDE = new Color(50, 145, 102);
    private static final Color NARANJA = new Color(224, 126, 48);
    private static final Color VIOLETA = new Color(121, 84, 160);
    private static final Color ROJO = new Color(190, 70, 70);
    private static final Font FUENTE_NORMAL = new Font("Arial", Font.PLAIN, 11);
    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

    private static final class PuntoNodoUnificado {
        private final int x;
        private final int y;
        private final NodoRedAnaliticaUnificada nodo;
        private final int nivel;

        private PuntoNodoUnificado(int x, int y, NodoRedAnaliticaUnificada nodo, int nivel) {
            this.x = x;
            this.y = y;
            this.nodo = nodo;
            this.nivel = nivel;
        }
    }

    private static final class DisposicionRedUnificada {
        private final int ancho;
        private final int alto;
        private final LinkedHashMap<String, PuntoNodoUnificado> posiciones;

        private DisposicionRedUnificada(int ancho, int alto,
                LinkedHashMap<String, PuntoNodoUnificado> posiciones) {
            this.ancho = ancho;
            this.alto = alto;
            this.posiciones = posiciones;
        }
    }

    /**
     * Places each node by its nearest root and its hop distance from it. Each root gets its own
     * column group, and the groups are laid out left to right in root order.
     */
    private static DisposicionRedUnificada construirDisposicionRed(
            ResultadoRedMultirrelacionalUnificada red,
            int anchoSolicitado, int altoSolicitado) {
        // Cada nodo se ubica según su raíz y su distancia a ella, agrupado por niveles.
        List<NodoRedAnaliticaUnificada> nodos = new ArrayList<>(red.getNodos());
        // Nodes with a null or empty key are left out of this map and so never get edges. A later
        // node with the same key replaces the earlier one.
        Map<String, NodoRedAnaliticaUnificada> porClave = new LinkedHashMap<>();
        for (NodoRedAnaliticaUnificada n : nodos) {
            if (n != null && n.getClave() != null && !n.getClave().isEmpty()) {
                porClave.put(n.getClave(), n);
            }
        }

        Map<String, Set<String>> ady = new LinkedHashMap<>();
        for (String k : porClave.keySet())
            ady.put(k, new LinkedHashSet<String>());
        for (AristaRedAnaliticaUnificada a : red.getAristas()) {
            // Edges whose ends are not both known keys are dropped. Each edge is stored in both
            // directions, and the sets absorb repeated edges between the same pair.
            if (a != null && porClave.containsKey(a.getClaveA()) && porClave.containsKey(a.getClaveB())) {
                ady.get(a.getClaveA()).add(a.getClaveB());
                ady.get(a.getClaveB()).add(a.getClaveA());
            }
        }

        LinkedHashSet<String> raices = new LinkedHashSet<>();
        for (NodoRedAnaliticaUnificada n : nodos)
            if (n != null && n.isRaizConsulta())
                raices.add(n.getClave());
        // With no marked root, the node with the highest degree becomes the only root, with record
        // count as the tie-break.
        if (raices.isEmpty() && !nodos.isEmpty()) {
            NodoRedAnaliticaUnificada mejor = Collections.max(nodos,
                    Comparator.comparingInt(NodoRedAnaliticaUnificada::getGrado)
                            .thenComparingLong(NodoRedAnaliticaUnificada::getRegistros));
            raices.add(mejor.getClave());
        }

        Map<String, Integer> profundidad = new LinkedHashMap<>();
        Map<String, String> raizPropietaria = new LinkedHashMap<>();
        ArrayDeque<String> cola = new ArrayDeque<>();
        for (String r : raices) {
            profundidad.put(r, 0);
            raizPropietaria.put(r, r);
            cola.addLast(r);
        }
        // This is a breadth-first search from all roots at once, so depth is the shortest hop
        // count to any root. A node reachable from several roots goes to whichever root reaches it
        // first, and on equal distance that is the root earlier in the set.
        while (!cola.isEmpty()) {
            String actual = cola.removeFirst();
            int d = profundidad.get(actual).intValue();
            for (String sig : ady.getOrDefault(actual, Collections.<String>emptySet())) {
                if (!profundidad.containsKey(sig)) {
                    profundidad.put(sig, d + 1);
                    raizPropietaria.put(sig, raizPropietaria.get(actual));
                    cola.addLast(sig);
                }
            }
        }

        int maxConectado = 0;
        for (Integer profundidadNodo : profundidad.values()) {
            int d = profundidadNodo.intValue();
            maxConectado = Math.max(maxConectado, d);
        }
        String primeraRaiz = raices.iterator().next();
        for (NodoRedAnaliticaUnificada n : nodos) {
            if (!profundidad.containsKey(n.getClave())) {
                // Un nodo no alcanzado desde ninguna raíz usa su profundidad declarada
                // o queda un nivel por debajo del más profundo alcanzado.
                int declarado = n.getProfundidadConsulta();
                // Example: if the deepest reached node is at depth 3 and a node has no declared
                // depth, it goes to depth 4.
                profundidad.put(n.getClave(), declarado >= 0 ? declarado : maxConectado + 1);
                raizPropietaria.put(n.getClave(), primeraRaiz);
            }
        }

        LinkedHashMap<String, LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>>> grupos
                = new LinkedHashMap<>();
        for (String r : raices)
            grupos.put(r, new LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>>());
        for (NodoRedAnaliticaUnificada n : nodos) {
            String raiz = raizPropietaria.getOrDefault(n.getClave(), primeraRaiz);
            grupos.computeIfAbsent(raiz, clave -> new LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>>())
                    .computeIfAbsent(profundidad.getOrDefault(n.getClave(), 0), clave -> new ArrayList<NodoRedAnaliticaUnificada>())
                    .add(n);
        }
        for (LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>> grupo : grupos.values()) {
            for (List<NodoRedAnaliticaUnificada> nivel : grupo.values()) {
                // Within a level, roots come first, then higher degree, then labels in
                // alphabetical order. The boolean comparator is reversed because false sorts
                // before true.
                nivel.sort(Comparator.comparing(NodoRedAnaliticaUnificada::isRaizConsulta).reversed()
                        .thenComparing(Comparator.comparingInt(NodoRedAnaliticaUnificada::getGrado).reversed())
                        .thenComparing(NodoRedAnaliticaUnificada::getEtiqueta));
            }
        }

        final int margenX = 92;
        final int margenY = 98;
        final int separacionGrupos = 120;
        final int separacionNivelY = 132;
        final int separacionNodoX = 88;
        final int separacionSubfilaY = 56;
        final int maxPorFila = 7;

        int anchoNatural = margenX * 2;
        int altoNatural = 416;
        Map<String, Integer> anchoGrupo = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>>> entry : grupos.entrySet()) {
            int maxAnchoFila = 160;
            int maxProfundidadGrupo = 0;
            for (Map.Entry<Integer, List<NodoRedAnaliticaUnificada>> nivelEntrada : entry.getValue().entrySet()) {
                int prof = nivelEntrada.getKey().intValue();
                List<NodoRedAnaliticaUnificada> lista = nivelEntrada.getValue();
                maxProfundidadGrupo = Math.max(maxProfundidadGrupo, prof);
                // This is ceiling division. 15 nodes with 7 per row give 3 rows and 7 columns. The
                // row width is then 120 + 6·88 = 648, plus 2·18 for the extra rows = 684, and 774
                // once the 90 padding is added.
                int filas = Math.max(1, (lista.size() + maxPorFila - 1) / maxPorFila);
                int columnas = Math.min(maxPorFila, Math.max(1, lista.size()));
                int filaAncho = 120 + Math.max(0, columnas - 1) * separacionNodoX;
                maxAnchoFila = Math.max(maxAnchoFila, filaAncho + Math.max(0, filas - 1) * 18);
                // Example: depth 2 with one row needs 196 + 264 + 56 + 140 = 656 px of height.
                altoNatural = Math.max(altoNatural, 196 + prof * separacionNivelY
                        + filas * separacionSubfilaY + 140);
            }
            maxAnchoFila += 90;
            anchoGrupo.put(entry.getKey(), maxAnchoFila);
            anchoNatural += maxAnchoFila;
        }
        anchoNatural += Math.max(0, grupos.size() - 1) * separacionGrupos;

        // The canvas is never smaller than the limited request and grows toward the natural size.
        // Growth is capped at 4200 × 2600, so larger graphs can extend past the edge.
        final int ancho = Math.max(limitar(anchoSolicitado, 860, 1600, 1180), Math.min(4200, anchoNatural));
        final int alto = Math.max(limitar(altoSolicitado, 520, 1100, 680), Math.min(2600, altoNatural));
        int anchoUtilizado = 0;
        for (Integer anchoSector : anchoGrupo.values())
            anchoUtilizado += Math.max(0, anchoSector.intValue());
        if (!grupos.isEmpty())
            anchoUtilizado += Math.max(0, grupos.size() - 1) * separacionGrupos;

        LinkedHashMap<String, PuntoNodoUnificado> posiciones = new LinkedHashMap<>();
        int cursorX = margenX;
        int espacioInterior = ancho - margenX * 2;
        // The groups are centred only when they fit inside the margins. Otherwise they start at
        // the left margin.
        if (anchoUtilizado > 0 && anchoUtilizado < espacioInterior)
            cursorX += (espacioInterior - anchoUtilizado) / 2;
        for (String raiz : grupos.keySet()) {
            LinkedHashMap<Integer, List<NodoRedAnaliticaUnificada>> grupo = grupos.get(raiz);
            int anchoSector = anchoGrupo.getOrDefault(raiz, 240).intValue();
            int centroX = cursorX + anchoSector / 2;

            NodoRedAnaliticaUnificada nodoRaiz = porClave.get(raiz);
            if (nodoRaiz != null)
                posiciones.put(raiz, new PuntoNodoUnificado(centroX, 128, nodoRaiz, 0));

            List<Integer> profundidades = new ArrayList<>(grupo.keySet());
            Collections.sort(profundidades);
            for (Integer prof : profundidades) {
                // Only the group's own root is drawn at level 0. Any other node grouped at depth 0
                // gets no position here.
                if (prof.intValue() == 0)
                    continue;
                List<NodoRedAnaliticaUnificada> lista = grupo.get(prof);
                int filas = Math.max(1, (lista.size() + maxPorFila - 1) / maxPorFila);
                int yBase = 128 + prof.intValue() * separacionNivelY;
                for (int filaGrupo = 0; filaGrupo < filas; filaGrupo++) {
                    int desde = filaGrupo * maxPorFila;
                    int hasta = Math.min(lista.size(), desde + maxPorFila);
                    int cantidadFila = hasta - desde;
                    int anchoFila = Math.max(1, cantidadFila - 1) * separacionNodoX;
                    int xInicio = centroX - anchoFila / 2;
                    // A level with more than 7 nodes wraps into sub-rows 56 px apart. These stay
                    // above the next level, which starts 132 px lower.
                    int y = yBase + filaGrupo * separacionSubfilaY;
                    for (int i = 0; i < cantidadFila; i++) {
                        NodoRedAnaliticaUnificada n = lista.get(desde + i);
                        int x = xInicio + i * separacionNodoX;
                        posiciones.put(n.getClave(), new PuntoNodoUnificado(x, y, n, prof.intValue()));
                    }
                }
            }
            // The next group starts after this sector plus a 120 px gap, matching the width summed
            // earlier.
            cursorX += anchoSector + separacionGrupos;
        }
        return new DisposicionRedUnificada(ancho, alto, posiciones);
    }

    private static void dibujarAristaPorNiveles(Graphics2D g, PuntoNodoUnificado a, PuntoNodoUnificado b) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(a.x, a.y);
        int dx = b.x - a.x;
        int dy = b.y - a.y;
        // Nodes on nearly the same level are joined by an arc above both. The arc rises 36 px plus
        // a quarter of the horizontal span, capped at 90. For dx = 200 that is 86 px above the
        // higher node.
        if (Math.abs(dy) < 24) {
            int controlY = Math.min(a.y, b.y) - 36 - Math.min(90, Math.abs(dx) / 4);
            p.curveTo(a.x, controlY, b.x, controlY, b.x, b.y);
        } else {
            int controlX1 = a.x + dx / 5;
            int controlX2 = b.x - dx / 5;
            // Between levels, an S-curve is used whose control points sit at least 24 px from each
            // end. This keeps short vertical links from collapsing into a straight line.
            int controlY1 = a.y + Math.max(24, dy / 3);
            int controlY2 = b.y - Math.max(24, dy / 3);
            p.curveTo(controlX1, controlY1, controlX2, controlY2, b.x, b.y);
        }
        g.draw(p);
    }

    /**
     * Returns the type with the largest count, treating a null count as 0. On a tie the first type
     * in the map's iteration order wins. An empty map yields COMUNICACION_DIRECTA.
     */
    private static TipoVinculoRedUnificada tipoDominante(AristaRedAnaliticaUnificada a) {
        TipoVinculoRedUnificada mejor = TipoVinculoRedUnificada.COMUNICACION_DIRECTA;
        // Starting below zero lets a type with a count of 0 still win over the default.
        long max = -1;
        for (Map.Entry<TipoVinculoRedUnificada, Long> e : a.getCantidades().entrySet()) {
            long valor = e.getValue() == null ? 0 : e.getValue().longValue();
            if (valor > max) {
                max = valor;
                mejor = e.getKey();
            }
        }
        return mejor;
    }

    private static Color colorVinculo(TipoVinculoRedUnificada tipo) {
        if (tipo == TipoVinculoRedUnificada.MISMA_CELDA)
            return VERDE;
        if (tipo == TipoVinculoRedUnificada.COBERTURA_SUPERPUESTA)
            return NARANJA;
        if (tipo == TipoVinculoRedUnificada.COINCIDENCIA_TEMPORAL)
            return new Color(40, 145, 155);
        if (tipo == TipoVinculoRedUnificada.COINCIDENCIA_ESPACIO_TEMPORAL)
            return new Color(175, 65, 125);
        if (tipo == TipoVinculoRedUnificada.MOVILIDAD_CORRELACIONADA)
            return VIOLETA;
        if (tipo == TipoVinculoRedUnificada.IMEI_COMPARTIDO || tipo == TipoVinculoRedUnificada.IMSI_COMPARTIDO)
            return ROJO;
        if (tipo == TipoVinculoRedUnificada.IP_COMPARTIDA)
            return new Color(110, 110, 110);
        // Shares its colour with COINCIDENCIA_TEMPORAL. Any type not listed is drawn blue.
        if (tipo == TipoVinculoRedUnificada.SUCESION_TEMPORAL)
            return new Color(40, 145, 155);
        return AZUL;
    }

    private static void dibujarNodoUnificado(Graphics2D g, PuntoNodoUnificado p) {
        NodoRedAnaliticaUnificada n = p.nodo;
        boolean raizConsulta = n.isRaizConsulta();
        // Radius and fill opacity grade the node kind: the query root is 32 px at alpha 72, a
        // known subscriber 27 px, anything else 22 px at alpha 38.
        int radio = raizConsulta ? 32 : n.isAbonadoConocido() ? 27 : 22;
        Color base = raizConsulta ? ROJO : n.isAbonadoConocido() ? AZUL : VERDE;
        g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), raizConsulta ? 72 : 38));
        g.fillOval(p.x - radio, p.y - radio, radio * 2, radio * 2);
        g.setColor(base);
        float grosor = raizConsulta ? 4.5f : n.cruzaRepositorios() ? 3.0f : 1.7f;
        g.setStroke(new BasicStroke(grosor));
        g.drawOval(p.x - radio, p.y - radio, radio * 2, radio * 2);
        // The second ring sits 4 px inside the first and marks nodes that cross repositories, as
        // well as the root.
        if (n.cruzaRepositorios() || raizConsulta)
            g.drawOval(p.x - radio + 4, p.y - radio + 4, radio * 2 - 8, radio * 2 - 8);
        g.setColor(TEXTO);
        g.setFont(new Font("Arial", Font.BOLD, raizConsulta ? 10 : 9));
        dibujarTextoCentrado(g, abreviar(n.getEtiqueta(), 20), p.x, p.y + 2, Math.max(72, radio * 3), 2);
        if (raizConsulta) {
            g.setFont(new Font("Arial", Font.BOLD, 8));
            g.setColor(ROJO.darker());
            dibujarTextoCentrado(g, "OBJETIVO", p.x, p.y + radio + 11, 72, 1);
        }
    }

    public static ImageIcon generarDetalleAlternancia(ResultadoAlternanciaAnalitica alternancia,
                                                      int ventanaTemporalMinutos,
                                                      int anchoSolicitado, int altoSolicitado) {
        // A null result produces no icon rather than an empty image.
        if (alternancia == null)
            return null;
        int ancho = limitar(anchoSolicitado, 760, 1500, 1120);
        int alto = limitar(altoSolicitado, 170, 360, 230);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            dibujarPanel(g, 10, 10, ancho - 20, alto - 20);
            int x = 26;
            int y = 35;
            dibujarTitulo(g, "ACTIVIDAD ALTERNADA · PATRÓN SELECCIONADO", x, y);

            String textoExterior = abreviar(alternancia.getEntidadExterior(), 32);
            String textoIntermedio = abreviar(alternancia.getEntidadIntermedia(), 32);
            // Capping the centre at alto − 72 keeps the 68 px nodes clear of the summary text
            // drawn at alto − 48.
            int centroY = Math.min(alto - 72, 112);
            int xA1 = Math.max(115, ancho / 6);
            int xB = ancho / 2;
            int xA2 = ancho - Math.max(115, ancho / 6);

            g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(100, 118, 138));
            // Lines start and end 42 px from each centre, just beyond the node's 34 px radius. The
            // exterior entity is drawn at both ends to show the A→B→A pattern.
            g.drawLine(xA1 + 42, centroY, xB - 42, centroY);
            g.drawLine(xB + 42, centroY, xA2 - 42, centroY);
            dibujarFlecha(g, xB - 42, centroY, xB - 55, centroY - 6);
            dibujarFlecha(g, xA2 - 42, centroY, xA2 - 55, centroY - 6);

            dibujarNodoAlternancia(g, xA1, centroY, textoExterior, AZUL);
            dibujarNodoAlternancia(g, xB, centroY, textoIntermedio, NARANJA);
            dibujarNodoAlternancia(g, xA2, centroY, textoExterior, AZUL);

            int yInfo = alto - 48;
            g.setFont(FUENTE_NORMAL);
            g.setColor(TEXTO);
            String info = alternancia.getOcurrencias() + " repeticiones   ·   duración media A→B→A: "
                    + formatearSegundosCorto(alternancia.getVentanaMediaSegundos())
                    + "   ·   cada salto consecutivo ≤ " + Math.max(1, ventanaTemporalMinutos)
                    + " min   ·   compatibilidad espacial: "
                    + alternancia.getOcurrenciasCompatiblesEspacialmente() + "/" + alternancia.getOcurrencias();
            dibujarTextoCentrado(g, info, ancho / 2, yInfo, ancho - 60, 2);
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            dibujarTextoCentrado(g,
                    "Describe una secuencia temporal repetida. No demuestra apagado/encendido ni identidad de uso entre dispositivos.",
                    ancho / 2, alto - 25, ancho - 70, 2);
        } finally {
            // The graphics context is released even if drawing fails.
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    private static void dibujarNodoAlternancia(Graphics2D g, int cx, int cy, String texto, Color color) {
        int diametro = 68;
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 32));
        g.fillOval(cx - diametro / 2, cy - diametro / 2, diametro, diametro);
        g.setColor(color);
        g.setStroke(new BasicStroke(2.0f));
        g.drawOval(cx - diametro / 2, cy - diametro / 2, diametro, diametro);
        g.setFont(FUENTE_CHICA);
        g.setColor(TEXTO);
        dibujarTextoCentrado(g, texto, cx, cy + 3, 118, 2);
    }

    /**
     * The tip is at (x, y) and points away from (baseX, baseY). The head is 9 px long and 10 px
     * wide.
     */
    private static void dibujarFlecha(Graphics2D g, int x, int y, int baseX, int baseY) {
        int dx = x - baseX;
        int dy = y - baseY;
        // The length is floored at 1 so that coincident points do not divide by zero.
        double len = Math.max(1.0, Math.hypot(dx, dy));
        double ux = dx / len;
        double uy = dy / len;
        double px = -uy;
        double py = ux;
        int tam = 9;
        int bx = (int) Math.round(x - ux * tam);
        int by = (int) Math.round(y - uy * tam);
        int x1 = (int) Math.round(bx + px * 5);
        int y1 = (int) Math.round(by + py * 5);
        int x2 = (int) Math.round(bx - px * 5);
        int y2 = (int) Math.round(by - py * 5);
        g.fillPolygon(new int[]{x, x1, x2}, new int[]{y, y1, y2}, 3);
    }

    private static String formatearSegundosCorto(double segundos) {
        // Rounds to whole seconds and treats negatives as 0. For example, 125.4 gives "2m 05s" and
        // 45 gives "45s".
        long total = Math.max(0L, Math.round(segundos));
        long minutos = total / 60L;
        long resto = total % 60L;
        if (minutos > 0L)
            return minutos + "m " + String.format(Locale.ROOT, "%02ds", resto);
        return resto + "s";
    }
}
