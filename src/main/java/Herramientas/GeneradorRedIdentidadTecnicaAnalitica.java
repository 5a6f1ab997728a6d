/*
 * Draws a two-column network image that links subscriber entities on the left to technical
 * identifiers (IMEI, IMSI, IP) on the right, and returns the image together with node and edge
 * regions carrying the same keys and geometry. Links are filtered by type, sorted by record count
 * and capped first. Entity and technical keys are then ranked by their summed records and cut to
 * their own caps. Only links whose two ends both survived are drawn, counted into degree and used
 * for the width scale. Positions come from clamped manual overrides or a default column layout,
 * and the canvas grows to fit them. The public key helpers build and parse the "ENTIDAD:" and
 * "TEC:TYPE:value" keys that regions and manual positions share.
 */
package Herramientas;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Motor visual para identidades técnicas.
 *
 * Selecciona los vínculos de mayor peso y, de ellos, las entidades y técnicos
 * más relevantes; solo se dibujan los vínculos cuyos dos extremos quedaron
 * seleccionados.
 */
public final class GeneradorRedIdentidadTecnicaAnalitica {

    /**
     * Edge and technical-node colours come from color(): red for IMEI, violet for IMSI, green for
     * any other type, including IP. Blue is used for titles and entity outlines.
     */
    private static final Color AZUL = new Color(40, 66, 108);
    private static final Color VERDE = new Color(45, 157, 143);
    private static final Color VIOLETA = new Color(120, 86, 168);
    private static final Color ROJO = new Color(192, 64, 64);
    private static final Color FONDO_ENTIDAD = new Color(245, 249, 252);
    private static final Color FONDO_TECNICO = new Color(249, 249, 251);

    /**
     * The link cap applies before key ranking, so entity and technical weights are summed only
     * over the 220 heaviest links, not over every link in the result.
     */
    private static final int MAX_VINCULOS_VISUALES = 220;
    private static final int MAX_ENTIDADES = 45;
    private static final int MAX_TECNICOS = 80;
    /**
     * The same radius is stored in each node region, so drawn circles and recorded regions stay
     * the same size.
     */
    private static final int RADIO_ENTIDAD = 17;
    private static final int RADIO_TECNICO = 17;

    /**
     * Holds the finished image and its regions; the constructor copies both lists into
     * unmodifiable ones, so later changes to the builder's lists do not reach callers.
     */
    public static final class ResultadoVisual {
        private final BufferedImage imagen;
        private final List<RegionNodoRedRelacionalVisual> nodos;
        private final List<RegionAristaRedRelacionalVisual> aristas;

        ResultadoVisual(BufferedImage imagen,
                        List<RegionNodoRedRelacionalVisual> nodos,
                        List<RegionAristaRedRelacionalVisual> aristas) {
            this.imagen = imagen;
            this.nodos = Collections.unmodifiableList(new ArrayList<>(nodos));
            this.aristas = Collections.unmodifiableList(new ArrayList<>(aristas));
        }

        public BufferedImage getImagen() { return imagen; }
        public List<RegionNodoRedRelacionalVisual> getNodos() { return nodos; }
        public List<RegionAristaRedRelacionalVisual> getAristas() { return aristas; }
    }

    /**
     * Convenience path with no manual positions that keeps only the image and discards the
     * regions.
     */
    public BufferedImage generar(ResultadoIdentidadTecnicaUnificada resultado,
                                 TipoIdentidadTecnicaUnificada filtro) {
        return generarVisual(resultado, filtro, Collections.emptyMap()).getImagen();
    }

    /**
     * A null resultado gives an empty canvas with the "no links" message, and a null filtro keeps
     * every type. Manual positions must be keyed with claveEntidad/claveTecnica keys to match.
     */
    public ResultadoVisual generarVisual(ResultadoIdentidadTecnicaUnificada resultado,
                                         TipoIdentidadTecnicaUnificada filtro,
                                         Map<String, Point> posicionesManuales) {
        List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos =
                filtrarVinculos(resultado, filtro);

        Map<String, Long> pesosEntidades = new LinkedHashMap<>();
        Map<String, Long> pesosTecnicos = new LinkedHashMap<>();
        Map<String, String> etiquetaEntidad = new LinkedHashMap<>();
        Map<String, String> etiquetaTecnica = new LinkedHashMap<>();

        for (ResultadoVinculoIdentidadTecnicaUnificada v : vinculos) {
            String claveEntidad = claveEntidad(v);
            String claveTecnica = claveTecnica(v);
            // Records are summed per key across all links sharing it. Labels keep the first link
            // seen, which is the heaviest for that key because the list arrives sorted by records
            // in descending order.
            pesosEntidades.merge(claveEntidad, v.getRegistros(), Long::sum);
            pesosTecnicos.merge(claveTecnica, v.getRegistros(), Long::sum);
            etiquetaEntidad.putIfAbsent(claveEntidad, visibleEntidad(v));
            etiquetaTecnica.putIfAbsent(claveTecnica,
                    v.getTipo().getTextoVisible() + " · " + v.getValorTecnico());
        }

        // Ranking order also fixes each node's default row, so the heaviest entity sits at the top
        // of its column.
        List<String> entidades = topClaves(pesosEntidades, MAX_ENTIDADES);
        List<String> tecnicos = topClaves(pesosTecnicos, MAX_TECNICOS);

        Set<String> entidadesPermitidas = new LinkedHashSet<>(entidades);
        Set<String> tecnicosPermitidos = new LinkedHashSet<>(tecnicos);

        // The "ENTIDAD:" and "TEC:" prefixes keep entity and technical keys from colliding in this
        // single degree map.
        Map<String, Integer> grado = new LinkedHashMap<>();
        for (ResultadoVinculoIdentidadTecnicaUnificada v : vinculos) {
            String e = claveEntidad(v);
            String t = claveTecnica(v);
            // Consistencia visual: los contadores deben describir los extremos
            // que realmente van a aparecer en el grafo. Si una entidad se quedó
            // fuera por corte de ordenamiento, no se le cobra aquí ningún grado.
            if (!entidadesPermitidas.contains(e) || !tecnicosPermitidos.contains(t)) {
                continue;
            }
            grado.merge(e, 1, Integer::sum);
            grado.merge(t, 1, Integer::sum);
        }

        Map<String, Point> posiciones = construirPosiciones(entidades, tecnicos, posicionesManuales);
        int[] tamanio = calcularTamanio(posiciones);
        int ancho = tamanio[0];
        int alto = tamanio[1];

        BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        List<RegionNodoRedRelacionalVisual> regionesNodos = new ArrayList<>();
        List<RegionAristaRedRelacionalVisual> regionesAristas = new ArrayList<>();

        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, ancho, alto);

            g.setColor(AZUL);
            g.setFont(new Font("Arial", Font.BOLD, 20));
            g.drawString("RED DE IDENTIDADES TÉCNICAS", 36, 38);
            g.setFont(new Font("Arial", Font.PLAIN, 12));
            g.setColor(Color.DARK_GRAY);
            g.drawString("MSISDN / entidad ↔ IMEI / IMSI / IP · vínculos observados en el universo efectivo", 36, 60);

            g.setFont(new Font("Arial", Font.BOLD, 13));
            g.setColor(AZUL);
            g.drawString("MSISDN / ENTIDAD", 55, 92);
            // The column heading stays at fixed x=930 even when manual positions move the
            // technical nodes.
            g.drawString(filtro == null ? "IDENTIDAD TÉCNICA" : "IDENTIDAD TÉCNICA · " + filtro.getTextoVisible(), 930, 92);

            // Starts at 1 so the width ratio below never divides by zero, and only drawn links
            // count toward the scale. Example: max=400 and a link with 100 records gives 1 +
            // 4·sqrt(0.25) = 3.0 px, while the heaviest link gets 5 px.
            long max = 1L;
            for (ResultadoVinculoIdentidadTecnicaUnificada v : vinculos) {
                if (entidadesPermitidas.contains(claveEntidad(v)) && tecnicosPermitidos.contains(claveTecnica(v))) {
                    max = Math.max(max, v.getRegistros());
                }
            }

            for (ResultadoVinculoIdentidadTecnicaUnificada v : vinculos) {
                String e = claveEntidad(v);
                String t = claveTecnica(v);
                if (!entidadesPermitidas.contains(e) || !tecnicosPermitidos.contains(t)) continue;

                Point p1 = posiciones.get(e);
                Point p2 = posiciones.get(t);
                if (p1 == null || p2 == null) continue;

                // The control point sits at the horizontal midpoint. Curvature grows 0.06 px per
                // pixel of vertical gap from a base of 16 and is capped at 70: a 500 px gap gives
                // 46, and a 1000 px gap gives 76, capped to 70. It bends toward smaller y when the
                // entity is above or level with the technical node, and toward larger y otherwise.
                double ctrlX = (p1.x + p2.x) / 2.0;
                double separacion = Math.abs(p2.y - p1.y);
                double curvatura = Math.min(70.0, 16.0 + separacion * 0.06);
                double ctrlY = ((p1.y + p2.y) / 2.0) + (p1.y <= p2.y ? -curvatura : curvatura);
                float grosor = (float) (1.0 + (4.0 * Math.sqrt(v.getRegistros() / (double) max)));

                g.setStroke(new BasicStroke(grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Alpha 105 keeps overlapping edges translucent so crossing bundles stay readable.
                g.setColor(color(v.getTipo(), 105));
                g.draw(new QuadCurve2D.Double(p1.x, p1.y, ctrlX, ctrlY, p2.x, p2.y));

                // The region stores both endpoints and the same control point used for the drawn
                // curve, so its geometry matches the picture. The record count is clamped into int
                // range.
                regionesAristas.add(new RegionAristaRedRelacionalVisual(e, t,
                        etiquetaEntidad.getOrDefault(e, e),
                        etiquetaTecnica.getOrDefault(t, t),
                        RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
                        limitarInt(v.getRegistros()), 0, 0,
                        "Vínculo técnico observado · " + v.getTipo().getTextoVisible()
                                + " · registros=" + v.getRegistros()
                                + " · repositorio(s)=" + repositorios(v),
                        p1.x, p1.y, ctrlX, ctrlY, p2.x, p2.y));
            }

            // Resets the stroke so node outlines are drawn at 1 px instead of the last edge's
            // width.
            g.setStroke(new BasicStroke(1f));
            // Nodes are painted after edges so the filled circles cover the curve ends.
            dibujarNodosEntidades(g, entidades, posiciones, etiquetaEntidad, pesosEntidades, grado, regionesNodos);
            dibujarNodosTecnicos(g, tecnicos, posiciones, etiquetaTecnica, pesosTecnicos, grado, regionesNodos);

            // The empty message depends only on the filtered links. The truncation note depends on
            // the result's own flag, not on the caps applied here.
            if (vinculos.isEmpty()) {
                g.setColor(Color.GRAY);
                g.setFont(new Font("Arial", Font.PLAIN, 16));
                g.drawString("Sin vínculos técnicos disponibles para este filtro.", 520, 300);
            } else if (resultado != null && resultado.isVinculosVisualesTruncados()) {
                g.setColor(Color.GRAY);
                g.setFont(new Font("Arial", Font.ITALIC, 11));
                g.drawString("La visualización está acotada por legibilidad; los totales analíticos no se recortan.",
                        36, alto - 30);
            }
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            g.dispose();
        }

        return new ResultadoVisual(img, regionesNodos, regionesAristas);
    }

    private static List<ResultadoVinculoIdentidadTecnicaUnificada> filtrarVinculos(
            ResultadoIdentidadTecnicaUnificada r,
            TipoIdentidadTecnicaUnificada filtro) {
        List<ResultadoVinculoIdentidadTecnicaUnificada> out = new ArrayList<>();
        if (r != null) {
            for (ResultadoVinculoIdentidadTecnicaUnificada v : r.getVinculos()) {
                if (v != null && (filtro == null || v.getTipo() == filtro)) out.add(v);
            }
        }
        // List.sort is stable, so links with equal record counts keep their source order before
        // the cut.
        out.sort(Comparator.comparingLong(ResultadoVinculoIdentidadTecnicaUnificada::getRegistros).reversed());
        if (out.size() > MAX_VINCULOS_VISUALES) {
            out = new ArrayList<>(out.subList(0, MAX_VINCULOS_VISUALES));
        }
        return out;
    }

    private static Map<String, Point> construirPosiciones(List<String> entidades,
                                                          List<String> tecnicos,
                                                          Map<String, Point> manuales) {
        Map<String, Point> out = new LinkedHashMap<>();
        for (int i = 0; i < entidades.size(); i++) {
            String clave = entidades.get(i);
            Point p = manuales == null ? null : manuales.get(clave);
            // Default layout puts entities at x=250 and technical nodes at x=1120, in rows 42 px
            // apart starting at y=130. For example, index 3 lands at y=256, and the 80th technical
            // node at y=3448.
            out.put(clave, p == null ? new Point(250, 130 + i * 42) : normalizar(p));
        }
        for (int i = 0; i < tecnicos.size(); i++) {
            String clave = tecnicos.get(i);
            Point p = manuales == null ? null : manuales.get(clave);
            out.put(clave, p == null ? new Point(1120, 130 + i * 42) : normalizar(p));
        }
        return out;
    }

    private static Point normalizar(Point p) {
        if (p == null) return null;
        // Clamps manual points to at least x=70, y=120 so nodes cannot be dragged over the left
        // margin or the header text, which ends near y=92.
        return new Point(Math.max(70, p.x), Math.max(120, p.y));
    }

    private static int[] calcularTamanio(Map<String, Point> posiciones) {
        // The canvas is at least 1500×700 and leaves 360 px to the right and 120 px below every
        // node for labels. Example: a technical node at (1120, 3448) gives 1480 wide, raised to
        // 1500, and 3568 high.
        int maxX = 1450;
        int maxY = 650;
        for (Point p : posiciones.values()) {
            if (p == null) continue;
            maxX = Math.max(maxX, p.x + 360);
            maxY = Math.max(maxY, p.y + 120);
        }
        return new int[]{Math.max(1500, maxX), Math.max(700, maxY)};
    }

    private static void dibujarNodosEntidades(Graphics2D g,
                                              List<String> claves,
                                              Map<String, Point> posiciones,
                                              Map<String, String> etiquetas,
                                              Map<String, Long> pesos,
                                              Map<String, Integer> grados,
                                              List<RegionNodoRedRelacionalVisual> regiones) {
        g.setFont(new Font("Arial", Font.PLAIN, 12));
        for (String clave : claves) {
            Point p = posiciones.get(clave);
            if (p == null) continue;
            String etiqueta = etiquetas.getOrDefault(clave, clave);
            g.setColor(FONDO_ENTIDAD);
            // Circle of diameter 34 centred on the point. The label goes to its left, starting 205
            // px before the centre but never left of x=38, and is cut to 42 characters.
            g.fillOval(p.x - RADIO_ENTIDAD, p.y - RADIO_ENTIDAD, RADIO_ENTIDAD * 2, RADIO_ENTIDAD * 2);
            g.setColor(AZUL);
            g.drawOval(p.x - RADIO_ENTIDAD, p.y - RADIO_ENTIDAD, RADIO_ENTIDAD * 2, RADIO_ENTIDAD * 2);
            g.drawString(abreviar(etiqueta, 42), Math.max(38, p.x - 205), p.y + 4);
            regiones.add(new RegionNodoRedRelacionalVisual(clave, etiqueta,
                    RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO,
                    limitarInt(pesos.getOrDefault(clave, 0L)),
                    grados.getOrDefault(clave, 0), p.x, p.y, RADIO_ENTIDAD));
        }
    }

    private static void dibujarNodosTecnicos(Graphics2D g,
                                             List<String> claves,
                                             Map<String, Point> posiciones,
                                             Map<String, String> etiquetas,
                                             Map<String, Long> pesos,
                                             Map<String, Integer> grados,
                                             List<RegionNodoRedRelacionalVisual> regiones) {
        g.setFont(new Font("Arial", Font.PLAIN, 12));
        for (String clave : claves) {
            Point p = posiciones.get(clave);
            if (p == null) continue;
            String etiqueta = etiquetas.getOrDefault(clave, clave);
            // The type is recovered from the key prefix, so an unrecognised prefix falls back to
            // the IMEI colour.
            TipoIdentidadTecnicaUnificada tipo = tipoDesdeClaveTecnica(clave);
            g.setColor(FONDO_TECNICO);
            g.fillOval(p.x - RADIO_TECNICO, p.y - RADIO_TECNICO, RADIO_TECNICO * 2, RADIO_TECNICO * 2);
            g.setColor(color(tipo, 255));
            g.drawOval(p.x - RADIO_TECNICO, p.y - RADIO_TECNICO, RADIO_TECNICO * 2, RADIO_TECNICO * 2);
            // Technical labels sit to the right of the circle and allow 58 characters, since that
            // column has more free space.
            g.drawString(abreviar(etiqueta, 58), p.x + 28, p.y + 4);
            regiones.add(new RegionNodoRedRelacionalVisual(clave, etiqueta,
                    RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN,
                    limitarInt(pesos.getOrDefault(clave, 0L)),
                    grados.getOrDefault(clave, 0), p.x, p.y, RADIO_TECNICO));
        }
    }

    private static List<String> topClaves(Map<String, Long> mapa, int maximo) {
        List<Map.Entry<String, Long>> datos = new ArrayList<>(mapa.entrySet());
        // Sorts entries by value in descending order. Because the sort is stable, ties keep
        // insertion order, which is first appearance among the weight-sorted links.
        datos.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < datos.size() && i < maximo; i++) out.add(datos.get(i).getKey());
        return out;
    }

    /**
     * Falls back to the visible entity text when the key is blank. A null link yields "ENTIDAD:"
     * with nothing after it.
     */
    public static String claveEntidad(ResultadoVinculoIdentidadTecnicaUnificada v) {
        String base = v == null ? "" : limpiar(v.getClaveEntidad());
        if (base.isEmpty() && v != null) base = visibleEntidad(v);
        return "ENTIDAD:" + base;
    }

    public static String claveTecnica(ResultadoVinculoIdentidadTecnicaUnificada v) {
        // A null link yields an IMEI-prefixed key, which tipoDesdeClaveTecnica maps back to IMEI.
        if (v == null) return "TEC:IMEI:";
        return "TEC:" + v.getTipo().name() + ":" + limpiar(v.getValorTecnico());
    }

    public static TipoIdentidadTecnicaUnificada tipoDesdeClaveTecnica(String clave) {
        String s = limpiar(clave);
        // Only the IMSI and IP prefixes are recognised; any other key, including null or blank, is
        // treated as IMEI.
        if (s.startsWith("TEC:IMSI:")) return TipoIdentidadTecnicaUnificada.IMSI;
        if (s.startsWith("TEC:IP:")) return TipoIdentidadTecnicaUnificada.IP;
        return TipoIdentidadTecnicaUnificada.IMEI;
    }

    public static String valorDesdeClaveTecnica(String clave) {
        String s = limpiar(clave);
        // Returns everything after the second colon, so values containing colons survive intact.
        // For example, "TEC:IP:a:b" gives "a:b", and a key with fewer than two colons gives "".
        int primero = s.indexOf(':');
        int segundo = primero < 0 ? -1 : s.indexOf(':', primero + 1);
        return segundo < 0 ? "" : s.substring(segundo + 1).trim();
    }

    /**
     * Falls back to the raw entity key when no visible name is set, and returns "" for a null
     * link.
     */
    private static String visibleEntidad(ResultadoVinculoIdentidadTecnicaUnificada v) {
        String s = v == null ? "" : limpiar(v.getEntidadVisible());
        if (s.isEmpty() && v != null) s = limpiar(v.getClaveEntidad());
        return s;
    }

    private static String repositorios(ResultadoVinculoIdentidadTecnicaUnificada v) {
        if (v == null) return "—";
        // Both flags together are checked first; otherwise a link seen in both repositories would
        // be labelled with only one of them.
        if (v.isObservadoEnGeneral() && v.isObservadoEnOtrasFuentes()) return "GENERAL + OTRAS FUENTES";
        if (v.isObservadoEnOtrasFuentes()) return "OTRAS FUENTES";
        if (v.isObservadoEnGeneral()) return "GENERAL";
        return "—";
    }

    private static Color color(TipoIdentidadTecnicaUnificada t, int alpha) {
        Color b = t == TipoIdentidadTecnicaUnificada.IMEI ? ROJO
                : t == TipoIdentidadTecnicaUnificada.IMSI ? VIOLETA
                : VERDE;
        // Alpha is clamped to 0–255 because java.awt.Color rejects components outside that range.
        return new Color(b.getRed(), b.getGreen(), b.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    private static int limitarInt(long valor) {
        // Negative counts become 0 and counts above Integer.MAX_VALUE saturate instead of wrapping
        // when cast.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, valor));
    }

    private static String abreviar(String s, int n) {
        String v = limpiar(s);
        // Keeps n−1 characters plus an ellipsis, so the result is exactly n long. For example, a
        // 50-character label with n=42 becomes 41 characters plus "…".
        return v.length() <= n ? v : v.substring(0, Math.max(0, n - 1)) + "…";
    }

    /**
     * Maps null to "" so every caller can trim and test isEmpty without null checks.
     */
    private static String limpiar(String s) { return s == null ? "" : s.trim(); }
}
