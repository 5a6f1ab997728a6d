package Herramientas;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.TipoVinculoRedUnificada;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Renders the analysis network views into fixed-size images. All members are static.
 */
public final class GeneradorGraficosAnalisis {
    private static final Color FONDO = new Color(250, 250, 250);
    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);
    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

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

    /**
     * Canvas size and node positions from construirDisposicionRed. Insertion order is kept, so
     * nodes are painted in layout order.
     */
    private static final class DisposicionRedUnificada {
        private final int ancho;
        private final int alto;
        private final LinkedHashMap<String, PuntoNodoUnificado> posiciones;

        private DisposicionRedUnificada(int ancho, int alto, LinkedHashMap<String, PuntoNodoUnificado> posiciones) {
            this.ancho = ancho;
            this.alto = alto;
            this.posiciones = posiciones;
        }
    }

    private static void dibujarDireccionesConConteo(Graphics2D g, PuntoNodoIntegrado a, PuntoNodoIntegrado b,
                                                    RedRelacionalIntegradaVisual.Arista arista, Color color) {
        // Negative counts are treated as zero. With no events in either direction nothing is
        // drawn.
        int salientes = Math.max(0, arista.getEventosSalientes());
        int entrantes = Math.max(0, arista.getEventosEntrantes());
        if (salientes <= 0 && entrantes <= 0) {
            return;
        }
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double largo = Math.hypot(dx, dy);
        // Edges shorter than 30 px are too short for a segment, arrow and count.
        if (largo < 30) {
            return;
        }
        double ux = dx / largo;
        double uy = dy / largo;
        // Perpendicular para que la flecha y el número no queden encima de la línea.
        double px = -uy;
        double py = ux;
        boolean ambos = salientes > 0 && entrantes > 0;
        // When both directions exist, each call shifts by -6 along its own perpendicular. The
        // reverse call passes the flipped perpendicular, so the two segments end up on opposite
        // sides of the line.
        if (salientes > 0) {
            dibujarTramoDireccional(g, a.x, a.y, b.x, b.y, ambos ? -6 : 0,
                    salientes, color, px, py);
        }
        if (entrantes > 0) {
            dibujarTramoDireccional(g, b.x, b.y, a.x, a.y, ambos ? -6 : 0,
                    entrantes, color, -px, -py);
        }
    }

    private static void dibujarTramoDireccional(Graphics2D g, int x1, int y1, int x2, int y2,
                                                double desplazamiento, int cantidad, Color color,
                                                double px, double py) {
        // The segment covers 34% to 66% of the way from (x1, y1). That is 0.32 of the edge length,
        // so on edges of 30 to 37.5 px the arrowhead is skipped.
        double sx = x1 + (x2 - x1) * 0.34 + px * desplazamiento;
        double sy = y1 + (y2 - y1) * 0.34 + py * desplazamiento;
        double ex = x1 + (x2 - x1) * 0.66 + px * desplazamiento;
        double ey = y1 + (y2 - y1) * 0.66 + py * desplazamiento;

        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 220));
        g.drawLine((int) Math.round(sx), (int) Math.round(sy),
                (int) Math.round(ex), (int) Math.round(ey));
        dibujarPuntaFlechaFinal(g, sx, sy, ex, ey, color);

        // The count sits 12 px off the line, or 14 px on the same side as the segment shift.
        double etiquetaOffset = desplazamiento == 0 ? 12 : (desplazamiento < 0 ? -14 : 14);
        int lx = (int) Math.round((sx + ex) / 2.0 + px * etiquetaOffset);
        int ly = (int) Math.round((sy + ey) / 2.0 + py * etiquetaOffset);
        dibujarEtiquetaArista(g, String.valueOf(cantidad), lx, ly);
    }

    /**
     * Filled arrowhead whose tip is exactly at (x2, y2): 9 px long, 9 px wide.
     */
    private static void dibujarPuntaFlechaFinal(Graphics2D g, double x1, double y1, double x2, double y2,
                                                Color color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double largo = Math.hypot(dx, dy);
        if (largo < 12) {
            return;
        }
        double ux = dx / largo;
        double uy = dy / largo;
        double px = -uy;
        double py = ux;
        double atras = 9.0;
        double lado = 4.5;
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x2, y2);
        p.lineTo(x2 - ux * atras + px * lado, y2 - uy * atras + py * lado);
        p.lineTo(x2 - ux * atras - px * lado, y2 - uy * atras - py * lado);
        p.closePath();
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 230));
        g.fill(p);
    }

    /**
     * BIDIRECCIONAL draws two heads, one at 70% from each end. A null direction draws nothing.
     */
    private static void dibujarSentidoArista(Graphics2D g, PuntoNodoIntegrado a, PuntoNodoIntegrado b,
                                             RedRelacionalIntegradaVisual.SentidoRelacion sentido, Color color) {
        if (sentido == null || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.SIN_DIRECCION) return;
        if (sentido == RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL) {
            dibujarPuntaFlecha(g, a.x, a.y, b.x, b.y, color);
        }
        if (sentido == RedRelacionalIntegradaVisual.SentidoRelacion.ENTRANTE || sentido == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL) {
            dibujarPuntaFlecha(g, b.x, b.y, a.x, a.y, color);
        }
    }

    /**
     * Head placed 70% along from (x1, y1), tip 4 px beyond that point. Edges under 25 px get none.
     */
    private static void dibujarPuntaFlecha(Graphics2D g, int x1, int y1, int x2, int y2, Color color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double largo = Math.hypot(dx, dy);
        if (largo < 25) return;
        double ux = dx / largo;
        double uy = dy / largo;
        double px = -uy;
        double py = ux;
        double t = 0.70;
        double cx = x1 + dx * t;
        double cy = y1 + dy * t;
        double atras = 9.0;
        double lado = 4.0;
        Path2D.Double p = new Path2D.Double();
        p.moveTo(cx + ux * 4.0, cy + uy * 4.0);
        p.lineTo(cx - ux * atras + px * lado, cy - uy * atras + py * lado);
        p.lineTo(cx - ux * atras - px * lado, cy - uy * atras - py * lado);
        p.closePath();
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 190));
        g.fill(p);
    }

    // Versión con la configuración visual por defecto.
    public static ImageIcon generarRedRelacional(ResultadoRedMultirrelacionalUnificada red,
                                                 int anchoSolicitado, int altoSolicitado) {
        return generarRedRelacional(red, new ConfiguracionRedRelacionalVisual(), anchoSolicitado, altoSolicitado);
    }

    // Representación panorámica de la red multirrelacional: todos los modos de vinculación en una sola vista.
    public static ImageIcon generarRedRelacional(ResultadoRedMultirrelacionalUnificada red,
                                                 ConfiguracionRedRelacionalVisual configuracion,
                                                 int anchoSolicitado, int altoSolicitado) {
        // Returns null both for an empty input and when filtering removes every node.
        if (red == null || red.getNodos().isEmpty()) return null;
        red = filtrarRedUnificadaVisual(red, configuracion);
        if (red.getNodos().isEmpty()) return null;

        DisposicionRedUnificada disposicion = construirDisposicionRed(red, anchoSolicitado, altoSolicitado);
        int ancho = disposicion.ancho;
        int alto = disposicion.alto;

        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);
            dibujarPanel(g, 12, 12, ancho - 24, alto - 24);
            dibujarTitulo(g, "RED MULTIRRELACIONAL", 28, 38);

            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            String subtitulo = red.getNodosTotales() + " entidades · " + red.getAristasTotales()
                    + " pares con referencias" + (red.isRedTruncada() ? " · vista priorizada" : "")
                    + " · disposición tipo araña";
            g.drawString(subtitulo, 28, 56);

            List<AristaRedAnaliticaUnificada> aristas = new ArrayList<>(red.getAristas());
            // Ascending by link-type count, then weight, so multi-type and heavier edges are
            // painted last and stay on top.
            aristas.sort(Comparator
                    .comparingInt(AristaRedAnaliticaUnificada::getTiposVinculo)
                    .thenComparingLong(AristaRedAnaliticaUnificada::getPesoTotal));
            // Edge labels are only drawn for small networks to avoid clutter.
            boolean etiquetarAristas = aristas.size() <= 36;
            for (AristaRedAnaliticaUnificada a : aristas) {
                PuntoNodoUnificado pa = disposicion.posiciones.get(a.getClaveA());
                PuntoNodoUnificado pb = disposicion.posiciones.get(a.getClaveB());
                // Edges whose endpoints have no layout position are skipped.
                if (pa == null || pb == null) continue;
                TipoVinculoRedUnificada dominante = tipoDominante(a);
                Color color = colorVinculo(dominante);
                // Width grows with log of weight plus 0.30 per extra link type, capped at 4.2 over
                // the base 1. Weight 99 with 3 types gives 1 + 2·1.45 + 0.6 = 4.5. Weight 0 or
                // less counts as 1, about 1.44.
                float grosor = 1.0f + (float) Math.min(4.2,
                        Math.log10(Math.max(1L, a.getPesoTotal()) + 1.0) * 1.45 + Math.max(0, a.getTiposVinculo() - 1) * 0.30);
                g.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 125));
                dibujarAristaPorNiveles(g, pa, pb);
                if (etiquetarAristas && a.getTiposVinculo() > 1) {
                    dibujarEtiquetaArista(g, a.getTiposVinculo() + " tipos",
                            (pa.x + pb.x) / 2, (pa.y + pb.y) / 2);
                }
            }

            // Nodes are drawn after all edges so they cover the line ends.
            for (PuntoNodoUnificado p : disposicion.posiciones.values()) {
                dibujarNodoUnificado(g, p);
            }

            // The two legend lines sit in the bottom 48 px, inside the panel's 12 px margin.
            int yLeyenda = alto - 48;
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString("Aristas: comunicación · coincidencias temporales/espacio-temporales · misma/superposición de cobertura · movilidad · IMEI/IMSI/IP · sucesiones.",
                    28, yLeyenda);
            g.drawString("OBJETIVO en rojo · otros abonados en azul · entidades observadas en verde. El detalle exacto se revisa en tablas y referencias.",
                    28, yLeyenda + 16);
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    private static ResultadoRedMultirrelacionalUnificada filtrarRedUnificadaVisual(ResultadoRedMultirrelacionalUnificada original,
                                                                                    ConfiguracionRedRelacionalVisual configuracion) {
        ResultadoRedMultirrelacionalUnificada salida = new ResultadoRedMultirrelacionalUnificada();
        if (original == null) return salida;
        ConfiguracionRedRelacionalVisual cfg = configuracion == null
                ? new ConfiguracionRedRelacionalVisual() : configuracion;

        // Nodes without a key are left out of the lookup. A repeated key keeps the last node seen.
        LinkedHashMap<String, NodoRedAnaliticaUnificada> porClave = new LinkedHashMap<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n != null && n.getClave() != null && !n.getClave().isEmpty()) {
                porClave.put(n.getClave(), n);
            }
        }
        LinkedHashSet<String> candidatos = new LinkedHashSet<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n == null) continue;
            // Roots skip the minimum-events and view filters, so the queried entity is always a
            // candidate.
            if (n.isRaizConsulta()) {
                candidatos.add(n.getClave());
                continue;
            }
            if (n.getRegistros() < cfg.getMinimoEventos()) continue;
            if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.NUCLEO && n.getGrado() == 1) continue;
            if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.HOJAS && n.getGrado() != 1) continue;
            candidatos.add(n.getClave());
        }

        List<NodoRedAnaliticaUnificada> perifericos = new ArrayList<>();
        for (String k : candidatos) {
            NodoRedAnaliticaUnificada n = porClave.get(k);
            if (n != null && !n.isRaizConsulta()) perifericos.add(n);
        }
        // Most records first, then highest degree, then label, so the cap keeps the busiest
        // contacts.
        perifericos.sort(Comparator
                .comparingLong((NodoRedAnaliticaUnificada n) -> n.getRegistros()).reversed()
                .thenComparing(Comparator.comparingInt((NodoRedAnaliticaUnificada n) -> n.getGrado()).reversed())
                .thenComparing(NodoRedAnaliticaUnificada::getEtiqueta));

        LinkedHashSet<String> permitidas = new LinkedHashSet<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n != null && n.isRaizConsulta()) permitidas.add(n.getClave());
        }
        // Roots are already in the set and are never counted against the cap. A zero or negative
        // maximum leaves only the roots.
        int limite = Math.min(cfg.getMaximoContactos(), perifericos.size());
        for (int i = 0; i < limite; i++) permitidas.add(perifericos.get(i).getClave());

        if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.HOJAS) {
            boolean cambio;
            // HOJAS view: repeatedly adds the neighbours of kept nodes that are query roots or
            // have degree above 1, so kept leaves stay attached to their hubs. The set only grows
            // and is bounded by the node count, so the loop ends.
            do {
                cambio = false;
                for (AristaRedAnaliticaUnificada a : original.getAristas()) {
                    if (a == null) continue;
                    if (permitidas.contains(a.getClaveA()) && !permitidas.contains(a.getClaveB())) {
                        NodoRedAnaliticaUnificada b = porClave.get(a.getClaveB());
                        if (b != null && (b.isRaizConsulta() || b.getGrado() > 1)) cambio |= permitidas.add(b.getClave());
                    }
                    if (permitidas.contains(a.getClaveB()) && !permitidas.contains(a.getClaveA())) {
                        NodoRedAnaliticaUnificada aNodo = porClave.get(a.getClaveA());
                        if (aNodo != null && (aNodo.isRaizConsulta() || aNodo.getGrado() > 1)) cambio |= permitidas.add(aNodo.getClave());
                    }
                }
            } while (cambio);
        }

        List<NodoRedAnaliticaUnificada> nodos = new ArrayList<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n != null && permitidas.contains(n.getClave())) nodos.add(n);
        }
        List<AristaRedAnaliticaUnificada> aristas = new ArrayList<>();
        for (AristaRedAnaliticaUnificada a : original.getAristas()) {
            // An edge survives only if both ends survive. With mostrarNexos off, only edges that
            // include direct communication are kept.
            if (a == null || !permitidas.contains(a.getClaveA()) || !permitidas.contains(a.getClaveB())) continue;
            if (!cfg.isMostrarNexos() && !a.tieneTipo(TipoVinculoRedUnificada.COMUNICACION_DIRECTA)) continue;
            aristas.add(a);
        }

        salida.setNodos(nodos);
        salida.setAristas(aristas);
        salida.setNexos(original.getNexos());
        salida.setMatriz(original.getMatriz());
        // Totals come from the unfiltered network, so the subtitle reports full counts even when
        // fewer nodes are drawn.
        salida.setNodosTotales(original.getNodosTotales());
        salida.setAristasTotales(original.getAristasTotales());
        salida.setRedTruncada(original.isRedTruncada());
        return salida;
    }
}
