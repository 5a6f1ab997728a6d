package VeldaVik.view;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class PanelImagenZoomable extends JLabel
{
    private BufferedImage imagenBase;

    private double zoom = 1.0;

    private List<RegionNodoRedRelacionalVisual> regionesNodos = Collections.emptyList();

    private List<RegionAristaRedRelacionalVisual> regionesAristas = Collections.emptyList();

    private List<RegionNodoRedRelacionalVisual> nodosSeleccionados = Collections.emptyList();

    private RegionNodoRedRelacionalVisual nodoSeleccionado;

    private RegionAristaRedRelacionalVisual aristaSeleccionada;

    private Consumer<RegionNodoRedRelacionalVisual> listenerSeleccionNodo;

    private Consumer<RegionAristaRedRelacionalVisual> listenerSeleccionArista;
        private Area mascaraFocoCache = null;

    private String firmaFocoCache = "";

    private String firmaRutaDosNodosCache = "";

    private CalculadorRutaRedRelacional.Resultado rutaDosNodosCache = null;

    private String firmaRutasAlternativasCache = "";

    private CalculadorRutasAlternativasRedRelacional.Resultado rutasAlternativasCache = null;

    private int indiceRutaAlternativa = 0;

    private int indiceTramoRutaActivo = -1;

    private List<RegionNodoRedRelacionalVisual> extremosRutaSeleccionados = Collections.emptyList();

    private String estadoRutaNotificado = "";

    private boolean mostrarTodosCaminosRelacionales = false;

    private boolean mostrarSeleccionCaminosRelacionales = false;

    private LinkedHashSet<Integer> indicesCaminosSeleccionados = new LinkedHashSet<>();

    private String filtroMaxSaltosCaminos = "Sin límite";

    private String filtroTipoCaminos = "Todos";

    private boolean seleccionBusquedaVisualActiva = false;

    private void invalidarRutaCache()
    {
        firmaRutaDosNodosCache = "";
        rutaDosNodosCache = null;
        firmaRutasAlternativasCache = "";
        rutasAlternativasCache = null;
        indiceRutaAlternativa = 0;
        mostrarTodosCaminosRelacionales = false;
        mostrarSeleccionCaminosRelacionales = false;

        // Clearing the route state also turns off both path-highlight modes and resets the
        // alternative index to the first route.
        if (indicesCaminosSeleccionados != null)
        {
            indicesCaminosSeleccionados.clear();
        }

        reiniciarInspeccionTramo(true);
        firmaFocoCache = "";
        mascaraFocoCache = null;
    }

    private void notificarEstadoRuta()
    {
        String nuevo = construirEstadoRuta();
        String anterior = estadoRutaNotificado == null ? "" : estadoRutaNotificado;
        estadoRutaNotificado = nuevo;

        // A property change fires only when the text actually changes. A null previous state
        // counts as empty.
        if (!anterior.equals(nuevo))
        {
            firePropertyChange("rutaRedRelacionalVisual", anterior, nuevo);
        }
    }

    private String construirEstadoRuta()
    {
        // No endpoints yields an empty state. One endpoint yields a prompt for the destination.
        // Two endpoints yield the route description.
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.isEmpty())
        {
            return "";
        }

        RegionNodoRedRelacionalVisual primero = extremosRutaSeleccionados.get(0);
        String etiquetaA = etiquetaRuta(primero);

        if (extremosRutaSeleccionados.size() == 1)
        {
            return "Camino: origen " + etiquetaA + " · Ctrl + clic derecho sobre el destino.";
        }

        RegionNodoRedRelacionalVisual segundo = extremosRutaSeleccionados.get(1);
        String etiquetaB = etiquetaRuta(segundo);
        CalculadorRutaRedRelacional.Resultado ruta = resolverRutaDosNodos();

        if (ruta == null || !ruta.tieneRuta())
        {
            return "Camino: sin vínculo conectado visible entre " + etiquetaA + " y " + etiquetaB + ".";
        }

        StringBuilder estado = new StringBuilder();
        estado.append("Camino relacional: ").append(ruta.getDescripcion());
        estado.append(" · ").append(ruta.getCantidadSaltos())
                .append(ruta.getCantidadSaltos() == 1 ? " salto" : " saltos");

        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();

        if (alternativas != null && alternativas.getCantidadTotal().signum() > 0)
        {
            // The first materialized route is taken as the minimum hop count. When no routes were
            // materialized, the current route's own count is used.
            int minimoSaltos = alternativas.getRutas().isEmpty()
                    ? ruta.getCantidadSaltos()
                    : alternativas.getRutas().get(0).getCantidadSaltos();

            estado.append(" · ").append(descripcionDistanciaCamino(
                    ruta.getCantidadSaltos(),
                    minimoSaltos,
                    indiceRutaAlternativa + 1
            ));

            estado.append(" · ").append(clasificacionRelacionesCamino(ruta));

            if (mostrarSeleccionCaminosRelacionales && !indicesCaminosSeleccionados.isEmpty())
            {
                estado.append(" · Caminos seleccionados: ")
                        .append(indicesCaminosSeleccionados.size())
                        .append(" · Máx. saltos: ")
                        .append(filtroMaxSaltosCaminos)
                        .append(" · Tipo: ")
                        .append(filtroTipoCaminos);
            }
            else if (mostrarTodosCaminosRelacionales)
            {
                estado.append(" · Todos los caminos simples resaltados: ")
                        .append(alternativas.getCantidadTotalTexto());
            }
            else if (alternativas.getCantidad() > 1 || !alternativas.isEnumeracionCompleta())
            {
                estado.append(" · Camino ").append(indiceRutaAlternativa + 1)
                        .append(" de ").append(alternativas.getCantidadTotalTexto())
                        .append(" · R: siguiente · Shift+R: anterior");
            }

            if (!alternativas.isEnumeracionCompleta())
            {
                estado.append(" · Se materializaron ").append(alternativas.getCantidad())
                        .append(" caminos simples para proteger memoria; el total es mayor. ")
                        .append("Reduzca la vista para poder verificar/exportar TODOS.");
            }
        }

        if (ruta.getCantidadSaltos() > 0)
        {
            // indiceTramoRutaActivo is -1 when no leg is active; any value outside the route's hop
            // count shows no leg detail.
            if (indiceTramoRutaActivo >= 0 && indiceTramoRutaActivo < ruta.getCantidadSaltos())
            {
                estado.append(" · Tramo ").append(indiceTramoRutaActivo + 1)
                        .append(" de ").append(ruta.getCantidadSaltos())
                        .append(": ").append(describirTramoActivo(ruta));
            }

            estado.append(" · T: siguiente tramo · Shift+T: anterior");
        }

        if (ruta.getDetalleTramos() != null && !ruta.getDetalleTramos().trim().isEmpty())
        {
            estado.append(" · Tramos: ").append(ruta.getDetalleTramos());
        }

        return estado.toString();
    }

    private String etiquetaRuta(RegionNodoRedRelacionalVisual nodo)
    {
        if (nodo == null)
        {
            return "";
        }

        String etiqueta = nodo.getEtiqueta();

        if (etiqueta != null && !etiqueta.trim().isEmpty())
        {
            return etiqueta.trim();
        }

        // Falls back to the trimmed key when the label is null or blank; a null node or null key
        // gives an empty string.
        return nodo.getClave() == null ? "" : nodo.getClave().trim();
    }

    private boolean mismaSeleccion(RegionNodoRedRelacionalVisual a, RegionNodoRedRelacionalVisual b)
    {
        // The same reference, including both null, counts as the same selection. Otherwise nodes
        // are compared by key.
        if (a == b)
        {
            return true;
        }

        if (a == null || b == null)
        {
            return false;
        }

        return a.getClave().equals(b.getClave());
    }

        private void notificarSeleccion(
            RegionNodoRedRelacionalVisual region)
    {
        if (listenerSeleccionNodo != null)
        {
            listenerSeleccionNodo.accept(region);
        }
    }


    private boolean mismaArista(
            RegionAristaRedRelacionalVisual a,
            RegionAristaRedRelacionalVisual b)
    {
        if (a == b)
        {
            return true;
        }

        // Edges match regardless of direction, but the type must be the same.
        if (a == null || b == null || a.getTipo() != b.getTipo())
        {
            return false;
        }

        boolean mismoOrden = a.getClaveA().equals(b.getClaveA())
                && a.getClaveB().equals(b.getClaveB());

        boolean inverso = a.getClaveA().equals(b.getClaveB())
                && a.getClaveB().equals(b.getClaveA());

        return mismoOrden || inverso;
    }

    private void seleccionarArista(
            RegionAristaRedRelacionalVisual arista)
    {
        aristaSeleccionada = arista;

        if (arista == null)
        {
            nodoSeleccionado = null;
            nodosSeleccionados = Collections.emptyList();
        }
        else
        {
            List<RegionNodoRedRelacionalVisual> extremos = new ArrayList<>();
            RegionNodoRedRelacionalVisual a = buscarPorClave(arista.getClaveA());
            RegionNodoRedRelacionalVisual b = buscarPorClave(arista.getClaveB());

            if (a != null)
            {
                extremos.add(a);
            }

            // When both ends resolve to the same key (a loop), the node is added only once. The A
            // end becomes the primary node when it is found.
            if (b != null && (a == null || !b.getClave().equals(a.getClave())))
            {
                extremos.add(b);
            }

            nodosSeleccionados = extremos.isEmpty()
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(extremos);

            nodoSeleccionado = extremos.isEmpty()
                    ? null
                    : extremos.get(0);
        }

        // Repaints before notifying the listener. A null edge clears the node selection as well.
        repaint();
        notificarSeleccionArista(arista);
    }

    private void notificarSeleccionArista(
            RegionAristaRedRelacionalVisual arista)
    {
        if (listenerSeleccionArista != null)
        {
            listenerSeleccionArista.accept(arista);
        }
    }

    private RegionAristaRedRelacionalVisual buscarArista(Point puntoComponente)
    {
        if (puntoComponente == null || regionesAristas.isEmpty() || zoom <= 0.0)
        {
            return null;
        }

        // Hit testing works in unscaled image coordinates, so the component point is divided by
        // zoom. At zoom 2, point (300, 100) is tested as (150, 50).
        double xBase = puntoComponente.x / zoom;
        double yBase = puntoComponente.y / zoom;
        // Tolerance is in base pixels: never below 5, and zoom is floored at 0.35 so it tops out
        // near 22.9. At zoom 2 it is max(5, 4) = 5; at zoom 0.5 it is 16.
        double toleranciaBase = Math.max(5.0, 8.0 / Math.max(0.35, zoom));

        // Walks from the end, so when regions overlap, the later entry in the list wins.
        for (int i = regionesAristas.size() - 1; i >= 0; i--)
        {
            RegionAristaRedRelacionalVisual region = regionesAristas.get(i);

            if (region != null && region.contiene(xBase, yBase, toleranciaBase))
            {
                return region;
            }
        }

        return null;
    }

    private RegionAristaRedRelacionalVisual buscarAristaEquivalente(
            RegionAristaRedRelacionalVisual buscada)
    {
        if (buscada == null)
        {
            return null;
        }

        for (RegionAristaRedRelacionalVisual actual : regionesAristas)
        {
            if (actual == null || buscada.getTipo() != actual.getTipo())
            {
                continue;
            }

            boolean mismoOrden = buscada.getClaveA().equals(actual.getClaveA())
                    && buscada.getClaveB().equals(actual.getClaveB());

            boolean ordenInverso = buscada.getClaveA().equals(actual.getClaveB())
                    && buscada.getClaveB().equals(actual.getClaveA());

            if (mismoOrden || ordenInverso)
            {
                return actual;
            }
        }

        return null;
    }

    private RegionNodoRedRelacionalVisual buscarRegion(Point puntoComponente)
    {
        if (puntoComponente == null || regionesNodos.isEmpty() || zoom <= 0.0)
        {
            return null;
        }

        // Node hit testing rounds to whole base pixels, unlike edges, which keep fractional
        // coordinates.
        int xBase = (int) Math.round(puntoComponente.x / zoom);
        int yBase = (int) Math.round(puntoComponente.y / zoom);

        for (int i = regionesNodos.size() - 1; i >= 0; i--)
        {
            RegionNodoRedRelacionalVisual region = regionesNodos.get(i);

            if (region != null && region.contiene(xBase, yBase))
            {
                return region;
            }
        }

        return null;
    }

    private RegionNodoRedRelacionalVisual buscarPorClave(String clave)
    {
        // Blank keys are rejected. The comparison itself is exact, so callers must pass keys
        // already trimmed.
        if (clave == null || clave.trim().isEmpty())
        {
            return null;
        }

        for (RegionNodoRedRelacionalVisual region : regionesNodos)
        {
            if (region != null && clave.equals(region.getClave()))
            {
                return region;
            }
        }

        return null;
    }

    private boolean aplicarSeleccionPorClaves(Collection<String> claves)
    {
        if (claves == null || claves.isEmpty() || regionesNodos.isEmpty())
        {
            nodoSeleccionado = null;
            nodosSeleccionados = Collections.emptyList();
            return false;
        }

        // Keys are trimmed and deduplicated while keeping their input order, so the first key that
        // resolves becomes the primary node.
        Set<String> unicas = new LinkedHashSet<>();

        for (String clave : claves)
        {
            if (clave != null && !clave.trim().isEmpty())
            {
                unicas.add(clave.trim());
            }
        }

        List<RegionNodoRedRelacionalVisual> encontradas = new ArrayList<>();

        for (String clave : unicas)
        {
            RegionNodoRedRelacionalVisual region = buscarPorClave(clave);

            if (region != null)
            {
                encontradas.add(region);
            }
        }

        // No key resolved to a region: the selection is cleared and false is returned, as on empty
        // input.
        if (encontradas.isEmpty())
        {
            nodoSeleccionado = null;
            nodosSeleccionados = Collections.emptyList();
            return false;
        }

        nodosSeleccionados = Collections.unmodifiableList(encontradas);
        nodoSeleccionado = encontradas.get(0);
        return true;
    }

    private void centrarNodosSeleccionados()
    {
        if (nodosSeleccionados == null || nodosSeleccionados.isEmpty())
        {
            return;
        }

        JViewport viewport = obtenerViewport();

        if (viewport == null)
        {
            return;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (RegionNodoRedRelacionalVisual region : nodosSeleccionados)
        {
            if (region == null)
            {
                continue;
            }

            minX = Math.min(minX, region.getCentroX());
            maxX = Math.max(maxX, region.getCentroX());
            minY = Math.min(minY, region.getCentroY());
            maxY = Math.max(maxY, region.getCentroY());
        }

        // Still at the start value only when every selected entry was null.
        if (minX == Integer.MAX_VALUE)
        {
            return;
        }

        // Centers the bounding box of the node centers, scaled by the zoom in effect at call time.
        // Centers at x 100 and 300 at zoom 2 give 400.
        int centroX = (int) Math.round(((minX + maxX) / 2.0) * zoom);
        int centroY = (int) Math.round(((minY + maxY) / 2.0) * zoom);

        // Runs later on the event thread, reading preferred size and extent at that moment.
        SwingUtilities.invokeLater(() ->
        {
            Dimension pref = getPreferredSize();
            Dimension extent = viewport.getExtentSize();

            // The position is clamped to [0, pref − extent]. With a target of 500, extent 400 and
            // preferred width 600, x = 300 is clamped to 200.
            int x = limitar(centroX - extent.width / 2, 0, Math.max(0, pref.width - extent.width));
            int y = limitar(centroY - extent.height / 2, 0, Math.max(0, pref.height - extent.height));

            viewport.setViewPosition(new Point(x, y));
        });
    }

        private void dibujarFocoSeleccion(
            Graphics2D g,
            Dimension dimensionEscalada)
    {
        if (imagenBase == null || dimensionEscalada == null
                || !haySeleccionParaFoco())
        {
            return;
        }

        List<RegionAristaRedRelacionalVisual> aristasFoco
                = resolverAristasFoco();

        Set<String> clavesFoco
                = resolverClavesNodosFoco(aristasFoco);

        if (clavesFoco.isEmpty() && aristasFoco.isEmpty())
        {
            return;
        }

        // Velo claro u oscuro según la luminancia del fondo
        Color fondo = getBackground() == null ? Color.WHITE : getBackground();
        // Weighted luma with weights that sum to 1000, giving a 0–255 value. White gives 255 and a
        // light veil; gray (128, 128, 128) gives 128, below 145, so the veil is dark.
        int luminancia
                = (fondo.getRed() * 299
                + fondo.getGreen() * 587
                + fondo.getBlue() * 114)
                / 1000;

        g.setColor(luminancia >= 145
                ? new Color(255, 255, 255, 158)
                : new Color(0, 0, 0, 150));
        // The veil covers the whole scaled image first. Drawing the base image again inside the
        // mask then leaves only the focused nodes and edges unveiled, so this order must stay.
        g.fillRect(
                0,
                0,
                dimensionEscalada.width,
                dimensionEscalada.height);

        Area mascara = obtenerMascaraFoco(clavesFoco, aristasFoco);

        // If the mask comes out empty, the veil stays over everything and nothing is uncovered.
        if (mascara == null || mascara.isEmpty())
        {
            return;
        }

        Shape clipAnterior = g.getClip();

        try
        {
            g.clip(mascara);
            g.drawImage(
                    imagenBase,
                    0,
                    0,
                    dimensionEscalada.width,
                    dimensionEscalada.height,
                    null);
        }
        finally
        {
            // The previous clip is restored even if drawing fails, so later painting is not
            // confined to the mask.
            g.setClip(clipAnterior);
        }
    }

    private Area obtenerMascaraFoco(
            Set<String> clavesFoco,
            List<RegionAristaRedRelacionalVisual> aristasFoco)
    {
        String firma
                = construirFirmaFoco(clavesFoco, aristasFoco);

        // The mask is rebuilt only when the signature changes. invalidarRutaCache clears it so a
        // route change forces a rebuild.
        if (mascaraFocoCache != null && firma.equals(firmaFocoCache))
        {
            return mascaraFocoCache;
        }

        Area mascara = new Area();

        agregarNodosMascaraFoco(mascara, clavesFoco);
        agregarAristasMascaraFoco(mascara, aristasFoco);

        mascaraFocoCache = mascara;
        firmaFocoCache = firma;

        return mascaraFocoCache;
    }

    private String construirFirmaFoco(
            Set<String> clavesFoco,
            List<RegionAristaRedRelacionalVisual> aristasFoco)
    {
        StringBuilder sb
                = new StringBuilder(160);

        // The signature uses the identity of the region lists, not their contents. Replacing a
        // list changes it, but mutating a list in place leaves the cached mask in use. Zoom bits
        // are included because the mask is built at the scaled size.
        sb.append(System.identityHashCode(regionesNodos))
                .append('|')
                .append(System.identityHashCode(regionesAristas))
                .append('|')
                .append(Double.doubleToLongBits(zoom))
                .append('|');

        if (clavesFoco != null)
        {
            for (String clave : clavesFoco)
            {
                sb.append(clave).append(';');
            }
        }

        sb.append('|');

        if (aristasFoco != null)
        {
            for (RegionAristaRedRelacionalVisual arista : aristasFoco)
            {
                if (arista == null)
                {
                    continue;
                }

                sb.append(arista.getClaveA())
                        .append('>')
                        .append(arista.getClaveB())
                        .append(':')
                        .append(arista.getTipo())
                        .append(';');
            }
        }

        return sb.toString();
    }

    private boolean haySeleccionParaFoco()
    {
        // A route counts for focus only with exactly two endpoints.
        return aristaSeleccionada != null
                || (extremosRutaSeleccionados != null
                && extremosRutaSeleccionados.size() == 2)
                || (nodosSeleccionados != null && !nodosSeleccionados.isEmpty());
    }

    /**
     * Priority: two route endpoints come first, then a selected edge, then selected nodes. A route
     * with fewer than two endpoints falls through to the later cases.
     */
    private List<RegionAristaRedRelacionalVisual> resolverAristasFoco()
    {
        if (extremosRutaSeleccionados != null
                && extremosRutaSeleccionados.size() == 2)
        {
            if (mostrarTodosCaminosRelacionales)
            {
                return aristasTodosCaminosRelacionales();
            }

            CalculadorRutaRedRelacional.Resultado ruta
                    = resolverRutaDosNodos();

            if (ruta == null || !ruta.tieneRuta())
            {
                return Collections.emptyList();
            }

            return ruta.getAristas();
        }

        if (aristaSeleccionada != null)
        {
            // The stored edge is matched again by keys and type against the current regions, so
            // the mask uses the instance that is now in regionesAristas. If the edge no longer
            // exists, nothing is focused.
            RegionAristaRedRelacionalVisual equivalente
                    = buscarAristaEquivalente(aristaSeleccionada);

            return equivalente == null
                    ? Collections.emptyList()
                    : Collections.singletonList(
                            equivalente);
        }

        if (nodosSeleccionados == null
                || nodosSeleccionados.isEmpty()
                || regionesAristas == null
                || regionesAristas.isEmpty())
        {
            return Collections.emptyList();
        }

        Set<String> seleccion = new LinkedHashSet<>();

        for (RegionNodoRedRelacionalVisual nodo
                : nodosSeleccionados)
        {
            if (nodo != null
                    && nodo.getClave() != null
                    && !nodo.getClave()
                            .trim()
                            .isEmpty())
            {
                seleccion.add(nodo.getClave());
            }
        }

        if (seleccion.isEmpty())
        {
            return Collections.emptyList();
        }

        List<RegionAristaRedRelacionalVisual> salida
                = new ArrayList<>();
        boolean seleccionUnica = seleccion.size() == 1;

        for (RegionAristaRedRelacionalVisual arista
                : regionesAristas)
        {
            if (arista == null)
            {
                continue;
            }

            boolean a
                    = seleccion.contains(
                            arista.getClaveA());
            boolean b
                    = seleccion.contains(
                            arista.getClaveB());

            // In visual search mode, any edge touching a selected node is kept.
            if (seleccionBusquedaVisualActiva)
            {
                if (!a && !b)
                {
                    continue;
                }

                salida.add(arista);
                continue;
            }

            // Otherwise, a single selected node keeps its incident edges. With several nodes, only
            // edges whose two ends are both selected are kept.
            if ((seleccionUnica && (a || b))
                    || (!seleccionUnica && a && b))
            {
                salida.add(arista);
            }
        }

        return salida;
    }

        private List<RegionAristaRedRelacionalVisual> aristasTodosCaminosRelacionales()
    {
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas
                = resolverRutasAlternativas();

        if (alternativas == null
                || alternativas.getRutas().isEmpty())
        {
            return Collections.emptyList();
        }

        // Deduplicates edges shared by several routes, keeping the first occurrence in route
        // order. A null key is treated as an empty string.
        LinkedHashMap<String, RegionAristaRedRelacionalVisual> unicas
                = new LinkedHashMap<>();

        for (CalculadorRutaRedRelacional.Resultado ruta
                : alternativas.getRutas())
        {
            if (ruta == null || !ruta.tieneRuta())
            {
                continue;
            }

            for (RegionAristaRedRelacionalVisual arista
                    : ruta.getAristas())
            {
                if (arista == null)
                {
                    continue;
                }

                String a
                        = arista.getClaveA() == null
                        ? "" : arista.getClaveA();
                String b
                        = arista.getClaveB() == null
                        ? "" : arista.getClaveB();

                // Par sin orden para que A-B y B-A cuenten como la misma arista
                String par
                        = a.compareTo(b) <= 0
                        ? a + "|" + b
                        : b + "|" + a;

                String firma
                        = par + "|" + arista.getTipo();

                unicas.putIfAbsent(
                        firma,
                        arista);
            }
        }

        return new ArrayList<>(unicas.values());
    }

    private CalculadorRutaRedRelacional.Resultado resolverRutaDosNodos()
    {
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas
                = resolverRutasAlternativas();

        if (alternativas == null || alternativas.getRutas().isEmpty())
        {
            rutaDosNodosCache = null;
            return null;
        }

        int cantidad = alternativas.getCantidad();

        // An index that is out of range resets to the first route, and the reset is stored in the
        // field.
        if (indiceRutaAlternativa < 0 || indiceRutaAlternativa >= cantidad)
        {
            indiceRutaAlternativa = 0;
        }

        CalculadorRutaRedRelacional.Resultado seleccionada
                = alternativas.getRutas().get(indiceRutaAlternativa);

        rutaDosNodosCache = seleccionada;
        return seleccionada;
    }

}
