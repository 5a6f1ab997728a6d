package Herramientas;
import Modelo.Analisis.RedRelacionalIntegradaVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GeneradorGraficosAnalisis {

    private static final Color TEXTO = new Color(35, 35, 35);
    private static final Color AZUL = new Color(35, 112, 184);
    private static final Color VERDE = new Color(50, 145, 102);
    private static final Color NARANJA = new Color(224, 126, 48);
    private static final Color GRIS_AZUL = new Color(126, 145, 160);
    private static final Color VIOLETA = new Color(121, 84, 160);

    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

    /**
     * This is immutable. Moving a node means putting a new point under its key.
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

    // Aleja entre sí los nodos que se solapan; los nodos fijos no se mueven.
    private static void separarColisionesFinalesRedIntegrada(Map<String, PuntoNodoIntegrado> posiciones,
                                                            List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                                            int ancho,
                                                            int alto,
                                                            Set<String> fijos) {
        if (nodos == null || nodos.size() < 2) {
            return;
        }
        for (int iter = 0; iter < 18; iter++) {
            boolean cambio = false;
            for (int i = 0; i < nodos.size(); i++) {
                RedRelacionalIntegradaVisual.Nodo a = nodos.get(i);
                PuntoNodoIntegrado pa = posiciones.get(a.getClave());
                if (pa == null) {
                    continue;
                }
                for (int j = i + 1; j < nodos.size(); j++) {
                    RedRelacionalIntegradaVisual.Nodo b = nodos.get(j);
                    PuntoNodoIntegrado pb = posiciones.get(b.getClave());
                    if (pb == null) {
                        continue;
                    }
                    double dx = pb.x - pa.x;
                    double dy = pb.y - pa.y;
                    // Coincident nodes would give a zero distance, so the floor of 1 keeps the
                    // later division by d finite.
                    double d = Math.max(1.0, Math.hypot(dx, dy));
                    double minimo = radioNodoIntegrado(a) + radioNodoIntegrado(b) + escalarRed(32);
                    if (d >= minimo) {
                        continue;
                    }
                    // Closing 55% of the overlap per pass, rather than half, lets repeated passes
                    // converge without overshooting much. A free node paired with a fixed one
                    // takes the whole 0.55. Two free nodes take half each.
                    double mover = (minimo - d) * 0.55;
                    boolean fijoA = fijos != null && fijos.contains(a.getClave());
                    boolean fijoB = fijos != null && fijos.contains(b.getClave());
                    // An overlap between two fixed nodes is left as it is.
                    if (fijoA && fijoB) {
                        continue;
                    }
                    if (!fijoA) {
                        int nx = (int) Math.round(pa.x - (dx / d) * (fijoB ? mover : mover / 2.0));
                        int ny = (int) Math.round(pa.y - (dy / d) * (fijoB ? mover : mover / 2.0));
                        // Clamping keeps nodes inside x in [60, ancho-60] and y in [90, alto-80].
                        // A clamp can undo part of a separation, so the outer loop is capped at 18
                        // passes instead of running until there is no overlap.
                        posiciones.put(a.getClave(), new PuntoNodoIntegrado(Math.max(60, Math.min(ancho - 60, nx)),
                                Math.max(90, Math.min(alto - 80, ny)), a));
                        // Points are immutable, so the moved point is read back. Later pairs in
                        // this row then measure from a's new position.
                        pa = posiciones.get(a.getClave());
                    }
                    if (!fijoB) {
                        int nx = (int) Math.round(pb.x + (dx / d) * (fijoA ? mover : mover / 2.0));
                        int ny = (int) Math.round(pb.y + (dy / d) * (fijoA ? mover : mover / 2.0));
                        posiciones.put(b.getClave(), new PuntoNodoIntegrado(Math.max(60, Math.min(ancho - 60, nx)),
                                Math.max(90, Math.min(alto - 80, ny)), b));
                    }
                    cambio = true;
                }
            }
            // A pass that moved nothing ends the loop early. A pass whose moves were all clamped
            // still counts as a change.
            if (!cambio) {
                break;
            }
        }
    }

    private static Map<String, PuntoNodoIntegrado> construirDisposicionRedIntegradaUnObjetivo(List<RedRelacionalIntegradaVisual.Nodo> abonados,
                                                                                              List<RedRelacionalIntegradaVisual.Nodo> nucleo,
                                                                                              List<RedRelacionalIntegradaVisual.Nodo> hojas,
                                                                                              int ancho,
                                                                                              int alto) {
        LinkedHashMap<String, PuntoNodoIntegrado> posiciones = new LinkedHashMap<>();
        int cx = ancho / 2;
        int cy = alto / 2 + 4;
        if (!abonados.isEmpty()) {
            // Only the first entry of abonados is placed, at the centre. Any others are left out
            // of this map.
            RedRelacionalIntegradaVisual.Nodo n = abonados.get(0);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(cx, cy, n));
        }

        int varianteDistribucion = ContextoVisualRedRelacional.obtenerVarianteDistribucion();
        // The variant mod 12, times 10 degrees, gives a rotation of 0 to 110 degrees for the whole
        // layout.
        double faseDistribucion = (varianteDistribucion % 12) * (Math.PI / 18.0);
        int radioNucleoFinal = 145;
        if (!nucleo.isEmpty()) {
            // -1.4407963267948967 is -π/2 + 0.13. With y growing downward, the first core node
            // starts near the top of the centre, turned by the variant phase.
            radioNucleoFinal = ubicarEnAnillosAdaptativos(posiciones, nucleo, cx, cy, 145, 82, 78,
                    -1.4407963267948967 + faseDistribucion);
        }
        if (!hojas.isEmpty()) {
            // The leaf rings start at least 88 beyond the last core ring and never inside 245.
            // With an empty core the 145 default is used.
            int inicioHojas = Math.max(245, radioNucleoFinal + 88);
            ubicarEnAnillosAdaptativos(posiciones, hojas, cx, cy, inicioHojas, 78,
                    64, -1.5107963267948965 + faseDistribucion);
        }
        return posiciones;
    }

    private static void ubicarObjetivosEnAbanicoAbierto(Map<String, PuntoNodoIntegrado> posiciones,
                                                               List<RedRelacionalIntegradaVisual.Nodo> abonados,
                                                               int cx,
                                                               int cy,
                                                               int ancho,
                                                               int alto) {
        int total = abonados.size();
        int maxPorBanda = 8;
        // Ceiling division: 9 subscribers give 2 bands, the second holding 1.
        int bandas = (total + maxPorBanda - 1) / maxPorBanda;
        int indiceGlobal = 0;
        int menorLado = Math.max(520, Math.min(ancho, alto));
        // The base radius is 16% of the shorter side, taken as at least 520, and clamped to
        // 115..225. For example, 1200x900 gives 144. These values are not passed through
        // escalarRed.
        int radioBase = Math.max(115, Math.min(225, (int) Math.round(menorLado * 0.16)));
        for (int banda = 0; banda < bandas; banda++) {
            int restantes = total - indiceGlobal;
            int cantidad = Math.min(maxPorBanda, restantes);
            // The fan widens by 27 degrees per node beyond 2, capped at 252. For example, 8 nodes
            // would give 280 but get 252. The fan is centred on straight up.
            double amplitudGrados = cantidad <= 2 ? 118.0 : Math.min(252.0, 118.0 + (cantidad - 2) * 27.0);
            double amplitud = Math.toRadians(amplitudGrados);
            double inicio = -Math.PI / 2.0 - amplitud / 2.0;
            // Each further band sits 86 further out.
            int radio = radioBase + banda * 86;
            for (int i = 0; i < cantidad; i++) {
                RedRelacionalIntegradaVisual.Nodo n = abonados.get(indiceGlobal++);
                double fraccion = cantidad == 1 ? 0.5 : (double) i / (double) (cantidad - 1);
                double ang = inicio + amplitud * fraccion;
                int x = cx + (int) Math.round(Math.cos(ang) * radio);
                int y = cy + (int) Math.round(Math.sin(ang) * radio);
                posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
            }
        }
    }

    private static int ubicarEnSectorAdaptativo(Map<String, PuntoNodoIntegrado> posiciones,
                                                        List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                                        int cx,
                                                        int cy,
                                                        double anguloCentral,
                                                        double amplitudSector,
                                                        int radioInicial,
                                                        int pasoRadio,
                                                        int separacionArco) {
        int indice = 0;
        int radio = Math.max(60, radioInicial);
        // The sector width is clamped to between 42 and 150 degrees.
        double amplitud = Math.max(Math.toRadians(42), Math.min(Math.toRadians(150), amplitudSector));
        while (indice < nodos.size()) {
            double longitudArco = Math.max(1.0, radio * amplitud);
            // Both ends of the arc hold a node, hence the +1. For example, radius 100, 90 degrees
            // and gap 40 give an arc of 157 and floor(3.9)+1, so 4 nodes. There are never fewer
            // than 3 per arc.
            int capacidad = Math.max(3, (int) Math.floor(longitudArco / Math.max(36, separacionArco)) + 1);
            int cantidad = Math.min(capacidad, nodos.size() - indice);
            for (int i = 0; i < cantidad; i++) {
                RedRelacionalIntegradaVisual.Nodo n = nodos.get(indice + i);
                // A lone node sits in the middle of the sector, not at its edge.
                double fraccion = cantidad == 1 ? 0.5 : (double) i / (double) (cantidad - 1);
                double ang = anguloCentral - amplitud / 2.0 + amplitud * fraccion;
                int x = cx + (int) Math.round(Math.cos(ang) * radio);
                int y = cy + (int) Math.round(Math.sin(ang) * radio);
                posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
            }
            indice += cantidad;
            if (indice < nodos.size()) {
                radio += Math.max(55, pasoRadio);
            }
        }
        return radio;
    }

    private static void ubicarGrupoCompartido(Map<String, PuntoNodoIntegrado> posiciones,
                                             List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                             int cx,
                                             int cy,
                                             double desplazamiento) {
        // A single shared node sits exactly on the centre. Larger groups go in rings starting at
        // 42, raised to the scaled minimum of 60.
        if (nodos.size() == 1) {
            RedRelacionalIntegradaVisual.Nodo n = nodos.get(0);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(cx, cy, n));
            return;
        }
        ubicarEnAnillosAdaptativos(posiciones, nodos, cx, cy, 42, 58, 58, desplazamiento);
    }

    private static void ubicarEnAnillo(Map<String, PuntoNodoIntegrado> posiciones,
                                       List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                       int cx,
                                       int cy,
                                       int radio,
                                       double desplazamiento) {
        // The floor of 1 only guards the division. An empty list places nothing.
        int total = Math.max(1, nodos.size());
        for (int i = 0; i < nodos.size(); i++) {
            RedRelacionalIntegradaVisual.Nodo n = nodos.get(i);
            double ang = desplazamiento + (2.0 * Math.PI * i / total);
            int x = cx + (int) Math.round(Math.cos(ang) * radio);
            int y = cy + (int) Math.round(Math.sin(ang) * radio);
            posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
        }
    }

    // Reparte los nodos en anillos concéntricos; devuelve el radio del último anillo usado.
    private static int ubicarEnAnillosAdaptativos(Map<String, PuntoNodoIntegrado> posiciones,
                                                  List<RedRelacionalIntegradaVisual.Nodo> nodos,
                                                  int cx,
                                                  int cy,
                                                  int radioInicial,
                                                  int pasoRadio,
                                                  int separacionArco,
                                                  double desplazamiento) {
        double escala = perfilRedRelacionalActual().factorEspaciado;
        int indice = 0;
        int radio = Math.max(escalarRed(60), escalarRed(radioInicial));
        int paso = Math.max(escalarRed(55), escalarRed(pasoRadio));
        int separacion = Math.max(escalarRed(36), escalarRed(separacionArco));
        while (indice < nodos.size()) {
            // Capacity is the circumference divided by the gap, never below 6. For example, radius
            // 145 and gap 78 give 911 / 78, so 11 nodes. A final partial ring spreads its nodes
            // evenly over the full circle.
            int capacidad = Math.max(6, (int) Math.floor((2.0 * Math.PI * radio) / separacion));
            int cantidad = Math.min(capacidad, nodos.size() - indice);
            for (int i = 0; i < cantidad; i++) {
                RedRelacionalIntegradaVisual.Nodo n = nodos.get(indice + i);
                double ang = desplazamiento + (2.0 * Math.PI * i / Math.max(1, cantidad));
                int x = cx + (int) Math.round(Math.cos(ang) * radio);
                int y = cy + (int) Math.round(Math.sin(ang) * radio);
                posiciones.put(n.getClave(), new PuntoNodoIntegrado(x, y, n));
            }
            indice += cantidad;
            // The radius grows only while nodes remain, so the returned value is the radius of the
            // last ring actually filled.
            if (indice < nodos.size()) {
                radio += paso;
            }
        }
        return radio;
    }

    private static int estimarExtensionNaturalPorRamas(RedRelacionalIntegradaVisual red) {
        if (red == null) {
            return 0;
        }
        LinkedHashSet<String> abonados = new LinkedHashSet<>();
        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n != null && n.isAbonadoAnalizado()) {
                abonados.add(n.getClave());
            }
        }
        // Zero is returned when there is no red, at most one analysed subscriber, or no branch of
        // exclusive nodes.
        if (abonados.size() <= 1) {
            return 0;
        }

        LinkedHashMap<String, LinkedHashSet<String>> propietarios = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
            if (a == null) {
                continue;
            }
            // For each non-analysed endpoint, this collects the analysed subscribers it links to.
            // Edges between two analysed nodes or two others are ignored.
            boolean aObjetivo = abonados.contains(a.getClaveA());
            boolean bObjetivo = abonados.contains(a.getClaveB());
            if (aObjetivo && !bObjetivo) {
                propietarios.computeIfAbsent(a.getClaveB(), k -> new LinkedHashSet<>()).add(a.getClaveA());
            } else if (bObjetivo && !aObjetivo) {
                propietarios.computeIfAbsent(a.getClaveA(), k -> new LinkedHashSet<>()).add(a.getClaveB());
            }
        }

        // Cuenta, por abonado, los nodos que sólo cuelgan de él.
        LinkedHashMap<String, Integer> cantidadPorRama = new LinkedHashMap<>();
        for (String abonado : abonados) {
            cantidadPorRama.put(abonado, 0);
        }
        for (Set<String> anclas : propietarios.values()) {
            // Only nodes tied to exactly one analysed subscriber count toward that subscriber's
            // branch. Shared nodes count for none.
            if (anclas != null && anclas.size() == 1) {
                String abonado = anclas.iterator().next();
                cantidadPorRama.put(abonado, cantidadPorRama.getOrDefault(abonado, 0) + 1);
            }
        }
        int maximoRama = 0;
        for (Integer cantidad : cantidadPorRama.values()) {
            if (cantidad != null) {
                maximoRama = Math.max(maximoRama, cantidad);
            }
        }
        if (maximoRama <= 0) {
            return 0;
        }

        // The sector width is 270 degrees split among the subscribers, clamped to 58..145. For
        // example, 3 subscribers give 90 degrees.
        double amplitud = Math.toRadians(Math.max(58.0, Math.min(145.0, 270.0 / Math.max(2, abonados.size()))));
        int restante = maximoRama;
        int radio = escalarRed(154);
        int separacion = escalarRed(72);
        int paso = escalarRed(82);
        // This simulates filling the largest branch arc by arc with the sector capacity rule. It
        // yields the radius that branch would reach.
        while (restante > 0) {
            double longitudArco = Math.max(1.0, radio * amplitud);
            int capacidad = Math.max(3, (int) Math.floor(longitudArco / separacion) + 1);
            restante -= capacidad;
            if (restante > 0) {
                radio += paso;
            }
        }
        // The estimate is capped at half the profile's maximum width minus 160.
        return Math.min(perfilRedRelacionalActual().anchoMaximo / 2 - 160, escalarRed(225) + radio + escalarRed(110));
    }

    private static int radioFinalAnillos(int cantidad, int radioInicial, int pasoRadio, int separacionArco) {
        // With no nodes, the starting radius is returned after the same minimum is applied.
        if (cantidad <= 0) {
            return Math.max(escalarRed(60), escalarRed(radioInicial));
        }
        int restante = cantidad;
        int radio = Math.max(escalarRed(60), escalarRed(radioInicial));
        int separacion = Math.max(escalarRed(36), escalarRed(separacionArco));
        int paso = Math.max(escalarRed(55), escalarRed(pasoRadio));
        // This loop must keep the same minimums and capacity rule as ubicarEnAnillosAdaptativos.
        // Otherwise the predicted radius stops matching the drawn one.
        while (restante > 0) {
            int capacidad = Math.max(6, (int) Math.floor((2.0 * Math.PI * radio) / separacion));
            restante -= capacidad;
            if (restante > 0) {
                radio += paso;
            }
        }
        return radio;
    }

    private static DistribuidorEtiquetasRed crearDistribuidorEtiquetasRed(Map<String, PuntoNodoIntegrado> posiciones,
                                                                          int ancho,
                                                                          int alto) {
        DistribuidorEtiquetasRed distribuidor = new DistribuidorEtiquetasRed(ancho, alto, FUENTE_CHICA);
        // The top and bottom bands are reserved so labels stay clear of them. Widths are floored
        // at 1 so narrow canvases give no negative rectangle.
        distribuidor.reservar(new Rectangle(20, 24, Math.max(1, ancho - 40), 56));
        distribuidor.reservar(new Rectangle(20, Math.max(0, alto - 72), Math.max(1, ancho - 40), 54));
        if (posiciones != null) {
            for (PuntoNodoIntegrado punto : posiciones.values()) {
                if (punto == null || punto.nodo == null) {
                    continue;
                }
                // Each node's box is reserved with an 8-pixel margin, so labels are not placed
                // over a node.
                int radio = radioNodoIntegrado(punto.nodo) + 8;
                distribuidor.reservar(new Rectangle(punto.x - radio, punto.y - radio, radio * 2, radio * 2));
            }
        }
        return distribuidor;
    }

    private static Color colorAristaIntegrada(RedRelacionalIntegradaVisual.Arista a) {
        if (a.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) {
            return GRIS_AZUL;
        }
        if (a.getTipo() == RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA) {
            return AZUL;
        }
        // Any other edge type falls back to green.
        return VERDE;
    }

    private static int radioNodoIntegrado(RedRelacionalIntegradaVisual.Nodo nodo) {
        double escalaVisual = ContextoVisualRedRelacional.obtenerEscalaEntidades();
        if (nodo == null) {
            // A null node gets a default radius of 24 scaled, at least 14.
            return Math.max(14, (int) Math.round(24.0 * escalaVisual));
        }
        PerfilRenderRedRelacional perfil = perfilRedRelacionalActual();
        int base = nodo.isAbonadoAnalizado() ? 31 : nodo.isHoja() ? 22 : 25;
        int fuente = tamanoFuenteNodoIntegrado(nodo);
        String etiqueta = etiquetaVisibleNodoIntegrado(nodo);
        int caracteres = etiqueta == null ? 0 : etiqueta.trim().length();
        double radioBase = base * perfil.factorNodo * escalaVisual;
        // A label-driven radius of chars * font * 0.31 plus margin is capped at 78 (scaled). It
        // never shrinks the node below its kind's base. For example, 10 chars at font 11 and scale
        // 1 give 46.1, so 47.
        double radioTexto = caracteres <= 0 ? radioBase : (caracteres * fuente * 0.31) + (12.0 * escalaVisual);
        double limiteTexto = 78.0 * Math.max(1.0, escalaVisual);
        return (int) Math.ceil(Math.max(radioBase, Math.min(limiteTexto, radioTexto)));
    }

    private static int tamanoFuenteNodoIntegrado(RedRelacionalIntegradaVisual.Nodo nodo) {
        PerfilRenderRedRelacional perfil = perfilRedRelacionalActual();
        int base;
        if (nodo == null) {
            base = perfil.fuenteNucleo;
        } else if (nodo.isAbonadoAnalizado()) {
            base = perfil.fuenteAbonado;
        } else if (nodo.isHoja()) {
            base = perfil.fuenteHoja;
        } else {
            base = perfil.fuenteNucleo;
        }
        double escalaVisual = ContextoVisualRedRelacional.obtenerEscalaEntidades();
        // The font never drops below 7 at any scale.
        return Math.max(7, (int) Math.round(base * escalaVisual));
    }

    private static String etiquetaVisibleNodoIntegrado(RedRelacionalIntegradaVisual.Nodo nodo) {
        if (nodo == null) {
            return "";
        }
        String etiqueta = quitarPrefijosInternosNumero(nodo.getEtiqueta() == null ? "" : nodo.getEtiqueta().trim());
        String clave = quitarPrefijosInternosNumero(nodo.getClave() == null ? "" : nodo.getClave().trim());
        // The label falls back to the key once prefixes are stripped.
        if (etiqueta.isEmpty()) {
            etiqueta = clave;
        }
        if (etiqueta.isEmpty()) {
            return "";
        }
        // Las etiquetas mayormente numéricas se muestran completas.
        int digitos = 0;
        int utiles = 0;
        for (int i = 0; i < etiqueta.length(); i++) {
            char c = etiqueta.charAt(i);
            // Spaces and phone punctuation are left out of the digit ratio.
            if (Character.isWhitespace(c) || c == '-' || c == '+' || c == '(' || c == ')') {
                continue;
            }
            utiles++;
            if (Character.isDigit(c)) {
                digitos++;
            }
        }
        // A label is numeric when at least 70% of its counted characters are digits. For example,
        // "AB12345" has 5 of 7 digits against ceil(4.9) = 5, so it is numeric. Numeric labels skip
        // abreviar.
        boolean numerica = utiles > 0 && digitos >= Math.max(1, (int) Math.ceil(utiles * 0.70));
        return numerica ? etiqueta : abreviar(etiqueta, nodo.isAbonadoAnalizado() ? 24 : 18);
    }

    private static void dibujarNodoIntegrado(Graphics2D g, PuntoNodoIntegrado punto, int cantidadNodosVisible) {
        RedRelacionalIntegradaVisual.Nodo n = punto.nodo;
        int radio = radioNodoIntegrado(n);
        Color base;
        Color fondo;
        switch (n.getTipo()) {
            case ABONADO_ANALIZADO:
                base = AZUL;
                fondo = new Color(230, 240, 250);
                break;
            case ABONADO_CONOCIDO:
                base = VIOLETA;
                fondo = new Color(241, 235, 248);
                break;
            case CONTACTO_COMUN:
                base = VERDE;
                fondo = new Color(232, 246, 237);
                break;
            default:
                base = NARANJA;
                fondo = new Color(252, 241, 228);
                break;
        }
        g.setColor(fondo);
        // The fill is drawn before the outline so the border stays on top.
        g.fill(new Ellipse2D.Double(punto.x - radio, punto.y - radio, radio * 2, radio * 2));
        g.setColor(base);
        // The stroke never gets thinner than 1.7. Leaves get a slightly heavier base.
        float grosorNodo = (float) Math.max(1.7,
                (n.isHoja() ? 2.5 : 2.2) * perfilRedRelacionalActual().factorNodo
                        * ContextoVisualRedRelacional.obtenerEscalaEntidades());
        g.setStroke(new BasicStroke(grosorNodo));
        g.draw(new Ellipse2D.Double(punto.x - radio, punto.y - radio, radio * 2, radio * 2));
        String textoVisible = etiquetaVisibleNodoIntegrado(n);
        if (!textoVisible.isEmpty()) {
            g.setColor(TEXTO);
            g.setFont(new Font("Arial", Font.BOLD, tamanoFuenteNodoIntegrado(n)));
            dibujarTextoCentrado(g, textoVisible, punto.x, punto.y + 2, Math.max(18, radio * 2 - 14), 2);
        }
    }

    private static String etiquetaCompactaHoja(RedRelacionalIntegradaVisual.Nodo nodo) {
        if (nodo == null) {
            return "";
        }
        String clave = nodo.getClave() == null ? "" : nodo.getClave().trim();
        String etiqueta = nodo.getEtiqueta() == null ? "" : nodo.getEtiqueta().trim();

        // Unlike etiquetaVisibleNodoIntegrado, this prefers the key over the label. If stripping
        // empties both, the raw label and then the raw key are used.
        String visible = quitarPrefijosInternosNumero(clave);
        if (visible.isEmpty()) {
            visible = quitarPrefijosInternosNumero(etiqueta);
        }
        if (visible.isEmpty()) {
            visible = etiqueta.isEmpty() ? clave : etiqueta;
        }
        return visible;
    }

    private static String quitarPrefijosInternosNumero(String valor) {
        String texto = valor == null ? "" : valor.trim();
        if (texto.isEmpty()) {
            return "";
        }
        // "C:" is removed only once and only at the very start, case-insensitively.
        if (texto.regionMatches(true, 0, "C:", 0, 2)) {
            texto = texto.substring(2).trim();
        }

        boolean cambio;
        do {
            cambio = false;
            // The other prefixes are stripped repeatedly in any order. For example, "C: NUM:AR:
            // 123" becomes "123".
            for (String prefijo : new String[]{"AR:", "NUM:", "INT:"}) {
                if (texto.regionMatches(true, 0, prefijo, 0, prefijo.length())) {
                    texto = texto.substring(prefijo.length()).trim();
                    cambio = true;
                    break;
                }
            }
        } while (cambio && !texto.isEmpty());
        return texto;
    }

}
