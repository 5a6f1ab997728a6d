package Herramientas;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoTemporalAnalitico;
import Servicios.ServicioRedRelacionalIntegradaVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public final class GeneradorGraficosAnalisis {

    private static final Color FONDO = new Color(250, 250, 250);
    private static final Color TEXTO = new Color(35, 35, 35);
    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);
    private static final Color AZUL = new Color(35, 112, 184);
    private static final Font FUENTE_NORMAL = new Font("Arial", Font.PLAIN, 11);
    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

    /**
     * Each thread keeps its own render profile, so renders running on different threads never see
     * each other's profile.
     */
    private static final ThreadLocal<PerfilRenderRedRelacional> PERFIL_RED_RELACIONAL = new ThreadLocal<PerfilRenderRedRelacional>();

    /**
     * Immutable snapshot of one network render: the icon plus the node and edge regions recorded
     * while drawing. Null region lists become empty lists, so the getters never return null.
     */
    public static final class RenderRedRelacionalInteractiva {
        private final ImageIcon icono;
        private final List<RegionNodoRedRelacionalVisual> regionesNodos;
        private final List<RegionAristaRedRelacionalVisual> regionesAristas;

        private RenderRedRelacionalInteractiva(ImageIcon icono, List<RegionNodoRedRelacionalVisual> regionesNodos,
                List<RegionAristaRedRelacionalVisual> regionesAristas) {
            this.icono = icono;
            this.regionesNodos = Collections.unmodifiableList(new ArrayList<RegionNodoRedRelacionalVisual>(
                    regionesNodos == null ? Collections.<RegionNodoRedRelacionalVisual>emptyList() : regionesNodos));
            this.regionesAristas = Collections.unmodifiableList(new ArrayList<RegionAristaRedRelacionalVisual>(
                    regionesAristas == null ? Collections.<RegionAristaRedRelacionalVisual>emptyList() : regionesAristas));
        }

        public ImageIcon getIcono() { return icono; }
        public List<RegionNodoRedRelacionalVisual> getRegionesNodos() { return regionesNodos; }
        public List<RegionAristaRedRelacionalVisual> getRegionesAristas() { return regionesAristas; }
    }

    public static ImageIcon generarTemporal(ResultadoTemporalAnalitico temporal,
            int anchoSolicitado, int altoSolicitado) {
        if (temporal == null) {
            return null;
        }

        int ancho = limitar(anchoSolicitado, 1050, 1700, 1500);
        int alto = limitar(altoSolicitado, 650, 1050, 820);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int margen = 16;
            int gap = 12;
            int altoCabecera = 68;
            dibujarPanel(g, margen, margen, ancho - margen * 2, altoCabecera);
            dibujarTitulo(g, "PATRÓN HORARIO DETECTADO", margen + 14, margen + 22);
            g.setFont(new Font("Arial", Font.BOLD, 14));
            g.setColor(AZUL);
            g.drawString(temporal.getFranjaPredominanteVisible(), margen + 14, margen + 47);
            g.setFont(FUENTE_NORMAL);
            g.setColor(TEXTO);
            String resumen = porcentaje(temporal.getPorcentajeFranjaPredominante())
                    + " de los eventos | presente en "
                    + temporal.getDiasConActividadFranjaPredominante()
                    + " de " + temporal.getDiasActivos()
                    + " días activos | nocturna: "
                    + porcentaje(temporal.getPorcentajeNocturno());
            g.drawString(resumen, margen + 135, margen + 47);

            int y = margen + altoCabecera + gap;
            int altoDisponible = alto - y - margen;
            // The top row gets 54% of the remaining height but never less than 250 px. With alto
            // 820: y = 96, altoDisponible = 708, top row = round(696*0.54) = 376, bottom row = 708
            // - 12 - 376 = 320.
            int filaSuperior = Math.max(250, (int) Math.round((altoDisponible - gap) * 0.54));
            int filaInferior = altoDisponible - gap - filaSuperior;
            int anchoUtil = ancho - margen * 2;
            // Three equal columns with two gaps. With ancho 1500: anchoUtil = 1468, col = 481, x2
            // = 509, x3 = 1002.
            int col = (anchoUtil - gap * 2) / 3;
            int x1 = margen;
            int x2 = x1 + col + gap;
            int x3 = x2 + col + gap;

            dibujarPanel(g, x1, y, col, filaSuperior);
            dibujarTitulo(g, "EVOLUCIÓN DIARIA", x1 + 12, y + 20);
            dibujarLineaDiaria(g, temporal, x1 + 12, y + 32, col - 24, filaSuperior - 44);

            dibujarPanel(g, x2, y, col, filaSuperior);
            dibujarTitulo(g, "EVOLUCIÓN ACUMULADA", x2 + 12, y + 20);
            dibujarLineaAcumulada(g, temporal, x2 + 12, y + 32, col - 24, filaSuperior - 44);

            dibujarPanel(g, x3, y, col, filaSuperior);
            dibujarTitulo(g, "ACTIVIDAD POR HORA", x3 + 12, y + 20);
            dibujarBarrasHora(g, temporal, x3 + 12, y + 32, col - 24, filaSuperior - 44);

            int y2 = y + filaSuperior + gap;
            dibujarPanel(g, x1, y2, col, filaInferior);
            dibujarTitulo(g, "DÍAS DE LA SEMANA", x1 + 12, y2 + 20);
            dibujarBarrasDias(g, temporal, x1 + 12, y2 + 32, col - 24, filaInferior - 44);

            // The heatmap spans columns two and three plus the gap between them: 481*2 + 12 = 974.
            int anchoHeatmap = col * 2 + gap;
            dibujarPanel(g, x2, y2, anchoHeatmap, filaInferior);
            dibujarTitulo(g, "MAPA DE CALOR · DÍA / HORA", x2 + 12, y2 + 20);
            dibujarHeatmap(g, temporal, x2 + 12, y2 + 32, anchoHeatmap - 24, filaInferior - 44);
        } finally {
            // Disposed in finally so the graphics context is released even if drawing throws.
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    public static ImageIcon generarRedRelacional(ResultadoAnalisisBase resultado,
            int anchoSolicitado, int altoSolicitado) {
        return generarRedRelacional(resultado, new ConfiguracionRedRelacionalVisual(), anchoSolicitado, altoSolicitado);
    }

    public static ImageIcon generarRedRelacional(ResultadoAnalisisBase resultado,
            ConfiguracionRedRelacionalVisual configuracion, int anchoSolicitado, int altoSolicitado) {
        // With no result or no entities there is nothing to lay out, so no image is built.
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            return null;
        }
        ServicioRedRelacionalIntegradaVisual servicio = new ServicioRedRelacionalIntegradaVisual();
        return generarRedRelacional(servicio.construir(resultado), configuracion, anchoSolicitado, altoSolicitado);
    }

    public static ImageIcon generarRedRelacional(RedRelacionalIntegradaVisual completa,
            ConfiguracionRedRelacionalVisual configuracion, int anchoSolicitado, int altoSolicitado) {
        RenderRedRelacionalInteractiva render = generarRedRelacionalInteractiva(
                completa, configuracion, anchoSolicitado, altoSolicitado);
        return render == null ? null : render.getIcono();
    }

    public static RenderRedRelacionalInteractiva generarRedRelacionalInteractiva(RedRelacionalIntegradaVisual completa,
            ConfiguracionRedRelacionalVisual configuracion, int anchoSolicitado, int altoSolicitado) {
        if (completa == null || !completa.tieneResultados()) {
            return null;
        }

        ServicioRedRelacionalIntegradaVisual servicio = new ServicioRedRelacionalIntegradaVisual();
        RedRelacionalIntegradaVisual red = servicio.filtrar(completa, configuracion);
        // Filtering can remove everything, which also yields null.
        if (red == null || !red.tieneResultados()) {
            return null;
        }

        // The previous profile is saved and restored in the finally block below, so a nested
        // render on the same thread leaves the outer profile intact. When there was none, the
        // value is removed rather than left on the thread.
        PerfilRenderRedRelacional perfilAnterior = PERFIL_RED_RELACIONAL.get();
        PerfilRenderRedRelacional perfil = PerfilRenderRedRelacional.paraCantidad(red.getNodos().size());
        PERFIL_RED_RELACIONAL.set(perfil);
        try {

            int hojas = 0;
            int nucleo = 0;
            for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
                // The analyzed subscriber and null nodes count toward neither ring; only the
                // remaining nodes set the ring radii.
                if (n == null || n.isAbonadoAnalizado()) {
                    continue;
                }
                if (n.isHoja()) {
                    hojas++;
                } else {
                    nucleo++;
                }
            }

            int radioNucleoFinal = radioFinalAnillos(nucleo, 145, 82, 78);
            int radioInicioHojas = Math.max(escalarRed(245), radioNucleoFinal + escalarRed(88));
            int radioHojasFinal = radioFinalAnillos(hojas, radioInicioHojas, 78, 64);
            int radioNatural = Math.max(escalarRed(245), Math.max(radioNucleoFinal, radioHojasFinal));
            int extensionRamas = estimarExtensionNaturalPorRamas(red);
            radioNatural = Math.max(radioNatural, extensionRamas);
            int anchoNatural = Math.max(perfil.anchoMinimo, Math.min(perfil.anchoMaximo, radioNatural * 2 + escalarRed(320)));
            int altoNatural = Math.max(perfil.altoMinimo, Math.min(perfil.altoMaximo, radioNatural * 2 + escalarRed(300)));

            // Manual positions can enlarge the canvas so the farthest point still fits with a
            // scaled margin, but never past the profile maximum.
            Map<String, Point> posicionesContexto = ContextoPosicionesManualesRed.obtener();
            if (posicionesContexto != null && !posicionesContexto.isEmpty()) {
                int maxX = 0;
                int maxY = 0;
                for (Point p : posicionesContexto.values()) {
                    if (p == null) continue;
                    maxX = Math.max(maxX, p.x);
                    maxY = Math.max(maxY, p.y);
                }
                anchoNatural = Math.max(anchoNatural, Math.min(perfil.anchoMaximo, maxX + escalarRed(220)));
                altoNatural = Math.max(altoNatural, Math.min(perfil.altoMaximo, maxY + escalarRed(220)));
            }

            // The outer min makes perfil.anchoMaximo a hard ceiling, even over anchoNatural and
            // anchoMinimo.
            int ancho = Math.min(perfil.anchoMaximo, Math.max(
                    Math.max(limitar(anchoSolicitado, 860, 1600, 1180), perfil.anchoMinimo), anchoNatural));
            int alto = Math.min(perfil.altoMaximo, Math.max(
                    Math.max(limitar(altoSolicitado, 520, 1000, 680), perfil.altoMinimo), altoNatural));

            BufferedImage imagen = nuevaImagen(ancho, alto);
            List<RegionNodoRedRelacionalVisual> regiones = new ArrayList<RegionNodoRedRelacionalVisual>();
            List<RegionAristaRedRelacionalVisual> regionesAristas = new ArrayList<RegionAristaRedRelacionalVisual>();
            Graphics2D g = preparar(imagen);
            try {
                g.setColor(FONDO);
                g.fillRect(0, 0, ancho, alto);
                dibujarPanel(g, 12, 12, ancho - 24, alto - 24);
                dibujarTitulo(g, "RED DE RELACIONES INTEGRADA", 28, 38);
                g.setFont(FUENTE_CHICA);
                g.setColor(TEXTO_SECUNDARIO);
                // These counts come from the full network, not the filtered one, while the node
                // count is the visible one.
                int hojasBid = completa.getCantidadHojasBidireccionales();
                int hojasCompletas = completa.getCantidadHojas();
                // A null configuration falls back to a default one for the header text.
                ConfiguracionRedRelacionalVisual cfg = configuracion == null
                        ? new ConfiguracionRedRelacionalVisual() : configuracion;
                g.drawString("Vista: " + cfg.getVista().getTextoVisible()
                        + " · " + red.getNodos().size() + " nodos visibles"
                        + " · " + hojasCompletas + " entidades hoja en la red"
                        + " (" + hojasBid + " bidireccionales)", 28, 56);
                g.drawString("Hoja = un único vecino dentro del universo analizado; ida y vuelta no modifica esa clasificación.", 28, 72);

                // Manual positions are applied after the automatic layout, so they override it for
                // the nodes they name.
                Map<String, PuntoNodoIntegrado> posiciones = construirDisposicionRedIntegrada(red, ancho, alto);
                aplicarPosicionesManualesRed(posiciones, ContextoPosicionesManualesRed.obtener(), ancho, alto);
                Map<String, RedRelacionalIntegradaVisual.Nodo> nodosPorClaveInteraccion =
                        new LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo>();
                for (RedRelacionalIntegradaVisual.Nodo nodoInteraccion : red.getNodos()) {
                    if (nodoInteraccion != null) {
                        // If two nodes share a key, the later one wins.
                        nodosPorClaveInteraccion.put(nodoInteraccion.getClave(), nodoInteraccion);
                    }
                }
                DistribuidorEtiquetasRed distribuidorEtiquetas = crearDistribuidorEtiquetasRed(posiciones, ancho, alto);
                // Plain event-count labels are drawn only when the network has 42 edges or fewer.
                boolean etiquetarAristas = red.getAristas().size() <= 42;
                Map<String, Integer> totalAristasPorPar = contarAristasPorPar(red.getAristas());
                // Counts edges already drawn per pair, so parallel edges between the same two
                // nodes get different indices and therefore different curvatures.
                Map<String, Integer> indiceAristaPorPar = new HashMap<String, Integer>();
                List<RedRelacionalIntegradaVisual.Arista> aristasOrdenadas =
                        new java.util.ArrayList<RedRelacionalIntegradaVisual.Arista>(red.getAristas());
                // Orden de dibujo: tipo de ruta, luego más eventos primero, luego clave del par
                aristasOrdenadas.sort(Comparator
                        .comparingInt((RedRelacionalIntegradaVisual.Arista arista) -> prioridadRutaArista(arista))
                        .thenComparing(Comparator
                                .comparingInt(Modelo.Analisis.RedRelacionalIntegradaVisual.Arista::getEventos).reversed())
                        .thenComparing(GeneradorGraficosAnalisis::claveParArista));
                for (RedRelacionalIntegradaVisual.Arista a : aristasOrdenadas) {
                    if (a == null) {
                        continue;
                    }
                    PuntoNodoIntegrado pa = posiciones.get(a.getClaveA());
                    PuntoNodoIntegrado pb = posiciones.get(a.getClaveB());
                    if (pa == null || pb == null) {
                        continue;
                    }

                    String clavePar = claveParArista(a);
                    // At least 1, so the curvature calculation always gets a positive total even
                    // if the pair is missing from the count map.
                    int totalPar = Math.max(1, totalAristasPorPar.getOrDefault(clavePar, 1));
                    int indicePar = indiceAristaPorPar.getOrDefault(clavePar, 0);
                    indiceAristaPorPar.put(clavePar, indicePar + 1);
                    RedRelacionalIntegradaVisual.Nodo nodoAInteraccion = nodosPorClaveInteraccion.get(a.getClaveA());
                    RedRelacionalIntegradaVisual.Nodo nodoBInteraccion = nodosPorClaveInteraccion.get(a.getClaveB());
                    // The reference center is the image center moved 20 px down.
                    double curvatura = calcularCurvaturaAristaIntegrada(
                            a,
                            indicePar,
                            totalPar,
                            nodoAInteraccion,
                            nodoBInteraccion,
                            pa,
                            pb,
                            ancho / 2d,
                            (alto / 2d) + 20d);
                    // Earlier edge regions are passed in, so the curve chosen depends on drawing
                    // order. The region for this edge is added only after its curve is chosen.
                    QuadCurve2D.Double curva = elegirCurvaAristaIntegrada(a, pa, pb, curvatura, posiciones, regionesAristas, nodosPorClaveInteraccion);
                    regionesAristas.add(new RegionAristaRedRelacionalVisual(
                            a.getClaveA(), a.getClaveB(),
                            nodoAInteraccion == null ? a.getClaveA() : nodoAInteraccion.getEtiqueta(),
                            nodoBInteraccion == null ? a.getClaveB() : nodoBInteraccion.getEtiqueta(),
                            a.getTipo(), a.getEventos(), a.getEventosSalientes(), a.getEventosEntrantes(),
                            a.getDetalle(), curva.x1, curva.y1, curva.ctrlx, curva.ctrly, curva.x2, curva.y2));
                    Color color = colorAristaIntegrada(a);
                    // Width grows with the log of the event count. For 0 events: 1.2 +
                    // log10(2)*1.65 ≈ 1.70. For 9 events: 1.2 + 1*1.65 = 2.85. The log term is
                    // capped at 5, so the width never exceeds 6.2; the cap is reached at about
                    // 1,071 events.
                    float grosor = 1.2f + (float) Math.min(5d, Math.log10(Math.max(1, a.getEventos()) + 1d) * 1.65d);
                    if (a.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) {
                        // Nexus edges are dashed and 0.5 thinner, but never thinner than 1.1.
                        g.setStroke(new BasicStroke(Math.max(1.1f, grosor - 0.5f), BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND, 10f, new float[]{7f, 6f}, 0f));
                    } else {
                        g.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    }
                    // Alpha 145 of 255, so overlapping edges stay visible through each other.
                    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 145));
                    g.draw(curva);

                    // Edges with per-direction counts draw one counted arrow per direction; the
                    // rest get a plain direction mark and, optionally, a single total label.
                    boolean tieneConteoDireccional = a.getEventosSalientes() > 0 || a.getEventosEntrantes() > 0;
                    if (tieneConteoDireccional) {
                        dibujarDireccionesConConteoCurva(g, curva, a, color, distribuidorEtiquetas);
                    } else {
                        dibujarSentidoAristaCurva(g, curva, a.getSentido(), color);

                        if (etiquetarAristas && a.getEventos() > 0) {
                            double[] medio = puntoTangenteCurva(curva, 0.5d);
                            // Unit normal to the tangent at the curve midpoint. The floor of 1
                            // avoids dividing by zero when the tangent is degenerate. The label
                            // starts 12 px along that normal.
                            double largoTangente = Math.max(1d, Math.hypot(medio[2], medio[3]));
                            double nx = -medio[3] / largoTangente;
                            double ny = medio[2] / largoTangente;
                            String textoEventos = String.valueOf(a.getEventos());
                            Point etiqueta = distribuidorEtiquetas.ubicar(g, textoEventos, medio[0] + nx * 12d, medio[1] + ny * 12d, medio[2] / largoTangente, medio[3] / largoTangente, nx, ny);
                            dibujarEtiquetaArista(g, textoEventos, etiqueta.x, etiqueta.y);
                        }
                    }
                }

                // Nodes are drawn after all edges so they sit on top. Each region records the
                // position actually drawn, including manual overrides.
                int cantidadNodosVisible = red.getNodos().size();
                for (PuntoNodoIntegrado punto : posiciones.values()) {
                    dibujarNodoIntegrado(g, punto, cantidadNodosVisible);
                    RedRelacionalIntegradaVisual.Nodo nodo = punto.nodo;
                    regiones.add(new RegionNodoRedRelacionalVisual(
                            nodo.getClave(), nodo.getEtiqueta(), nodo.getTipo(), nodo.getEventos(), nodo.getGrado(),
                            punto.x, punto.y, radioNodoIntegrado(nodo)));
                }

                // The legend occupies the bottom 50 px; manual positions are kept clear of it by
                // the bottom limit in aplicarPosicionesManualesRed.
                int yLeyenda = alto - 50;
                g.setFont(FUENTE_CHICA);
                g.setColor(TEXTO_SECUNDARIO);
                g.drawString("Azul: abonado analizado · verde: contacto común · naranja: exclusivo/hoja · violeta: abonado conocido.", 28, yLeyenda);
                g.drawString("Cada flecha indica el sentido real y su cantidad · discontinua: nexo · grosor = eventos totales.", 28, yLeyenda + 16);
            } finally {
                g.dispose();
            }
            return new RenderRedRelacionalInteractiva(new ImageIcon(imagen), regiones, regionesAristas);
        } finally {
            if (perfilAnterior == null) {
                PERFIL_RED_RELACIONAL.remove();
            } else {
                PERFIL_RED_RELACIONAL.set(perfilAnterior);
            }
        }
    }

    /**
     * Moves nodes to their manual positions, clamped so the node's circle stays inside the drawing
     * area. Keys absent from the automatic layout are ignored, so manual positions never add
     * nodes.
     */
    private static void aplicarPosicionesManualesRed(Map<String, PuntoNodoIntegrado> posiciones,
            Map<String, Point> posicionesManuales, int ancho, int alto) {
        if (posiciones == null || posiciones.isEmpty() || posicionesManuales == null || posicionesManuales.isEmpty()) {
            return;
        }
        int margen = 54;
        for (Map.Entry<String, Point> e : posicionesManuales.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            PuntoNodoIntegrado actual = posiciones.get(e.getKey());
            if (actual == null || actual.nodo == null) {
                continue;
            }
            int radio = radioNodoIntegrado(actual.nodo);
            // Horizontal limits: 54 px margin plus the node radius on each side.
            int x = Math.max(margen + radio, Math.min(ancho - margen - radio, e.getValue().x));
            // Vertical limits: 92 + radius from the top, clear of the header text, and 78 + radius
            // from the bottom, clear of the legend. With alto 680 and radius 20, y stays within
            // 112..582.
            int y = Math.max(80 + 12 + radio, Math.min(alto - 78 - radio, e.getValue().y));
            posiciones.put(e.getKey(), new PuntoNodoIntegrado(x, y, actual.nodo));
        }
    }

    /**
     * Lower values sort first: direct communication 0, nexus 1, any other type 2, and null edges
     * or types 9, last.
     */
    private static int prioridadRutaArista(Modelo.Analisis.RedRelacionalIntegradaVisual.Arista a) {
        if (a == null || a.getTipo() == null) {
            return 9;
        }
        if (a.getTipo() == Modelo.Analisis.RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA) {
            return 0;
        }
        if (a.getTipo() == Modelo.Analisis.RedRelacionalIntegradaVisual.TipoArista.NEXO) {
            return 1;
        }
        return 2;
    }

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

}
