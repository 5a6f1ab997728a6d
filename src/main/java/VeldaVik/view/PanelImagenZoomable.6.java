package VeldaVik.view;

import Modelo.Analisis.EstadoCaminosRedRelacionalVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import java.awt.BasicStroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.swing.JLabel;

/**
 * JLabel that scales its content by zoom and holds node and edge regions. Between two selected
 * endpoints it tracks alternative routes, the active route, the inspected hop and a focus mask.
 */
public class PanelImagenZoomable extends JLabel {

    private double zoom = 1.0;

    private List<RegionNodoRedRelacionalVisual> regionesNodos = Collections.emptyList();
    private List<RegionAristaRedRelacionalVisual> regionesAristas = Collections.emptyList();
    private List<RegionNodoRedRelacionalVisual> nodosSeleccionados = Collections.emptyList();
    private RegionAristaRedRelacionalVisual aristaSeleccionada;
    private Area mascaraFocoCache = null;
    private String firmaFocoCache = "";
    private String firmaRutaDosNodosCache = "";
    private CalculadorRutaRedRelacional.Resultado rutaDosNodosCache = null;
    private String firmaRutasAlternativasCache = "";
    private CalculadorRutasAlternativasRedRelacional.Resultado rutasAlternativasCache = null;
    private int indiceRutaAlternativa = 0;
    private int indiceTramoRutaActivo = -1;
    private RegionAristaRedRelacionalVisual tramoRutaNotificado = null;
    private List<RegionNodoRedRelacionalVisual> extremosRutaSeleccionados = Collections.emptyList();
    private boolean mostrarTodosCaminosRelacionales = false;
    private boolean mostrarSeleccionCaminosRelacionales = false;
    private LinkedHashSet<Integer> indicesCaminosSeleccionados = new LinkedHashSet<>();
    private String filtroMaxSaltosCaminos = "Sin límite";
    private String filtroTipoCaminos = "Todos";

    /**
     * Returns null unless there are exactly two endpoints with distinct, non-blank trimmed keys
     * and at least one edge. Otherwise it returns the alternatives, reusing the cache while the
     * signature matches.
     */
    private CalculadorRutasAlternativasRedRelacional.Resultado resolverRutasAlternativas() {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2
                || regionesAristas == null || regionesAristas.isEmpty()) {
            return null;
        }

        RegionNodoRedRelacionalVisual origenSel = extremosRutaSeleccionados.get(0);
        RegionNodoRedRelacionalVisual destinoSel = extremosRutaSeleccionados.get(1);
        if (origenSel == null || destinoSel == null) {
            return null;
        }

        String claveOrigen = origenSel.getClave() == null ? "" : origenSel.getClave().trim();
        String claveDestino = destinoSel.getClave() == null ? "" : destinoSel.getClave().trim();
        if (claveOrigen.isEmpty() || claveDestino.isEmpty() || claveOrigen.equals(claveDestino)) {
            return null;
        }

        // The signature uses the identity of the edge list, not its contents. Assigning a new list
        // forces a recompute, but editing the same list in place keeps returning the cached
        // result.
        String firma = System.identityHashCode(regionesAristas) + "|" + claveOrigen + ">" + claveDestino;
        if (rutasAlternativasCache != null && firma.equals(firmaRutasAlternativasCache)) {
            return rutasAlternativasCache;
        }

        rutasAlternativasCache = CalculadorRutasAlternativasRedRelacional.calcular(
                regionesAristas,
                claveOrigen,
                claveDestino,
                10000);
        firmaRutasAlternativasCache = firma;
        // Both caches share one signature, and the single route is reset to the first alternative.
        // This keeps them in step after every recompute.
        firmaRutaDosNodosCache = firma;
        // A new endpoint pair or edge list always starts again at the first alternative.
        indiceRutaAlternativa = 0;
        rutaDosNodosCache = rutasAlternativasCache.getRutas().isEmpty()
                ? null
                : rutasAlternativasCache.getRutas().get(0);
        return rutasAlternativasCache;
    }

    public boolean seleccionarCaminoRelacional(int indiceSolicitado) {
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        if (alternativas == null || indiceSolicitado < 0 || indiceSolicitado >= alternativas.getCantidad()) {
            return false;
        }

        mostrarTodosCaminosRelacionales = false;
        mostrarSeleccionCaminosRelacionales = false;
        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        reiniciarInspeccionTramo(true);
        indiceRutaAlternativa = indiceSolicitado;
        rutaDosNodosCache = alternativas.getRutas().get(indiceRutaAlternativa);
        // Clearing the focus signature and mask forces the mask to be rebuilt for the newly chosen
        // route.
        firmaFocoCache = "";
        mascaraFocoCache = null;
        notificarEstadoRuta();
        repaint();
        return true;
    }

    private void cambiarRutaAlternativa(int delta) {
        if (delta == 0 || extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            return;
        }
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        // With zero or one alternative there is nothing to cycle through.
        if (alternativas == null || alternativas.getCantidad() <= 1) {
            return;
        }
        int total = alternativas.getCantidad();
        mostrarTodosCaminosRelacionales = false;
        mostrarSeleccionCaminosRelacionales = false;
        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        reiniciarInspeccionTramo(true);
        // Java's % keeps the sign of the left operand, so a negative result is shifted back into
        // range. For example, index 0 with delta -1 and total 3 gives -1, which becomes 2.
        indiceRutaAlternativa = (indiceRutaAlternativa + delta) % total;
        if (indiceRutaAlternativa < 0) {
            indiceRutaAlternativa += total;
        }
        rutaDosNodosCache = alternativas.getRutas().get(indiceRutaAlternativa);
        firmaFocoCache = "";
        mascaraFocoCache = null;
        notificarEstadoRuta();
        repaint();
    }

    private void alternarMostrarTodosCaminosRelacionales() {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            return;
        }
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        if (alternativas == null || alternativas.getRutas().isEmpty()) {
            return;
        }

        // Toggling "show all" always leaves the explicit multi-selection mode and clears the
        // chosen indices.
        mostrarTodosCaminosRelacionales = !mostrarTodosCaminosRelacionales;
        mostrarSeleccionCaminosRelacionales = false;
        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        reiniciarInspeccionTramo(true);
        firmaFocoCache = "";
        mascaraFocoCache = null;
        notificarEstadoRuta();
        repaint();
    }

    public EstadoCaminosRedRelacionalVisual getEstadoCaminosRedRelacionalVisual() {
        if (extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            // Without two endpoints, an empty state is returned: no paths, no active index, a
            // total of "0", and enumeration marked complete.
            return new EstadoCaminosRedRelacionalVisual(
                    "",
                    "",
                    "",
                    "",
                    Collections.<EstadoCaminosRedRelacionalVisual.Camino>emptyList(),
                    -1,
                    "0",
                    true,
                    false);
        }
        RegionNodoRedRelacionalVisual origen = extremosRutaSeleccionados.get(0);
        RegionNodoRedRelacionalVisual destino = extremosRutaSeleccionados.get(1);
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        List<EstadoCaminosRedRelacionalVisual.Camino> caminos = new ArrayList<>();
        if (alternativas != null) {
            int numero = 0;
            for (CalculadorRutaRedRelacional.Resultado ruta : alternativas.getRutas()) {
                if (ruta == null || !ruta.tieneRuta()) {
                    continue;
                }
                numero++;
                // Each path's distance text is measured against the hop count of the first route
                // in the list.
                int minimoSaltos = alternativas.getRutas().isEmpty()
                        ? ruta.getCantidadSaltos()
                        : alternativas.getRutas().get(0).getCantidadSaltos();
                // The numbering counts only routes that have a path, so an id's number can differ
                // from the route's position in the list. The colour uses the same number minus
                // one.
                caminos.add(new EstadoCaminosRedRelacionalVisual.Camino(
                        String.format(Locale.ROOT, "CAMINO-REL-%04d", numero),
                        ruta.getClaves(),
                        ruta.getEtiquetas(),
                        ruta.getSimbolos(),
                        ruta.getDescripcion(),
                        descripcionDistanciaCamino(ruta.getCantidadSaltos(), minimoSaltos, numero),
                        clasificacionRelacionesCamino(ruta),
                        colorHexCamino(numero - 1, alternativas.getRutas().size())));
            }
        }
        return new EstadoCaminosRedRelacionalVisual(
                origen == null ? "" : origen.getClave(),
                destino == null ? "" : destino.getClave(),
                etiquetaRuta(origen),
                etiquetaRuta(destino),
                caminos,
                indiceRutaAlternativa,
                alternativas == null ? "0" : alternativas.getCantidadTotalTexto(),
                alternativas == null || alternativas.isEnumeracionCompleta(),
                mostrarTodosCaminosRelacionales,
                mostrarSeleccionCaminosRelacionales,
                idsCaminosSeleccionados(caminos),
                filtroMaxSaltosCaminos,
                filtroTipoCaminos);
    }

    public boolean seleccionarCaminosRelacionales(Collection<Integer> indices,
            String filtroMaxSaltos,
            String filtroTipo) {
        CalculadorRutasAlternativasRedRelacional.Resultado alternativas = resolverRutasAlternativas();
        if (alternativas == null || alternativas.getRutas().isEmpty() || indices == null || indices.isEmpty()) {
            return false;
        }

        // The LinkedHashSet drops duplicates and out-of-range indices while keeping the caller's
        // order. The first valid index becomes the active route.
        LinkedHashSet<Integer> validos = new LinkedHashSet<>();
        for (Integer indice : indices) {
            if (indice != null && indice >= 0 && indice < alternativas.getRutas().size()) {
                validos.add(indice);
            }
        }
        if (validos.isEmpty()) {
            return false;
        }

        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        indicesCaminosSeleccionados.addAll(validos);
        mostrarSeleccionCaminosRelacionales = true;
        mostrarTodosCaminosRelacionales = false;
        // Blank or null filters fall back to the default labels, the same ones restored by
        // limpiarSeleccionCaminosRelacionales.
        filtroMaxSaltosCaminos = filtroMaxSaltos == null || filtroMaxSaltos.trim().isEmpty()
                ? "Sin límite"
                : filtroMaxSaltos.trim();
        filtroTipoCaminos = filtroTipo == null || filtroTipo.trim().isEmpty()
                ? "Todos"
                : filtroTipo.trim();
        indiceRutaAlternativa = validos.iterator().next();
        rutaDosNodosCache = alternativas.getRutas().get(indiceRutaAlternativa);
        reiniciarInspeccionTramo(true);
        firmaFocoCache = "";
        mascaraFocoCache = null;
        notificarEstadoRuta();
        repaint();
        return true;
    }

    /**
     * Only the multi-selection and its filters are reset. The active route and the "show all" flag
     * stay as they are.
     */
    public void limpiarSeleccionCaminosRelacionales() {
        mostrarSeleccionCaminosRelacionales = false;
        if (indicesCaminosSeleccionados != null) {
            indicesCaminosSeleccionados.clear();
        }
        filtroMaxSaltosCaminos = "Sin límite";
        filtroTipoCaminos = "Todos";
        notificarEstadoRuta();
        repaint();
    }

    private List<String> idsCaminosSeleccionados(List<EstadoCaminosRedRelacionalVisual.Camino> caminos) {
        if (!mostrarSeleccionCaminosRelacionales || caminos == null || caminos.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        // These indices refer to the caminos list built in getEstadoCaminosRedRelacionalVisual,
        // and any that fall outside it are ignored.
        for (Integer indice : indicesCaminosSeleccionados) {
            if (indice != null && indice >= 0 && indice < caminos.size()) {
                ids.add(caminos.get(indice).getIdCamino());
            }
        }
        return ids;
    }

    private void cambiarTramoRuta(int delta) {
        if (delta == 0 || extremosRutaSeleccionados == null || extremosRutaSeleccionados.size() != 2) {
            return;
        }
        CalculadorRutaRedRelacional.Resultado ruta = resolverRutaDosNodos();
        if (ruta == null || !ruta.tieneRuta() || ruta.getCantidadSaltos() <= 0) {
            return;
        }
        int total = ruta.getCantidadSaltos();
        // An index out of range (such as -1 after a reset) starts at the first hop when moving
        // forward, or at the last hop when moving back.
        if (indiceTramoRutaActivo < 0 || indiceTramoRutaActivo >= total) {
            indiceTramoRutaActivo = delta > 0 ? 0 : total - 1;
        } else {
            indiceTramoRutaActivo = (indiceTramoRutaActivo + delta) % total;
            if (indiceTramoRutaActivo < 0) {
                indiceTramoRutaActivo += total;
            }
        }
        RegionAristaRedRelacionalVisual representativa = aristaRepresentativaTramo(ruta, indiceTramoRutaActivo);
        notificarTramoRuta(representativa);
        notificarEstadoRuta();
        repaint();
    }

    /**
     * With notificar false the hop is forgotten silently, without a property change event.
     */
    private void reiniciarInspeccionTramo(boolean notificar) {
        indiceTramoRutaActivo = -1;
        if (notificar) {
            notificarTramoRuta(null);
        } else {
            tramoRutaNotificado = null;
        }
    }

    private void notificarTramoRuta(RegionAristaRedRelacionalVisual arista) {
        RegionAristaRedRelacionalVisual anterior = tramoRutaNotificado;
        // The same edge fires no event, but the stored reference is still replaced by the new
        // instance.
        if (mismaArista(anterior, arista)) {
            tramoRutaNotificado = arista;
            return;
        }
        tramoRutaNotificado = arista;
        // Listeners receive the previous and new representative edge. A null value means no hop is
        // being inspected.
        firePropertyChange("tramoRutaRedRelacionalVisual", anterior, arista);
    }

    private java.util.List<RegionAristaRedRelacionalVisual> aristasTramoRuta(
            CalculadorRutaRedRelacional.Resultado ruta,
            int indiceTramo) {
        // Hop i joins keys i and i+1, so it exists only while i+1 is a valid key index.
        if (ruta == null || !ruta.tieneRuta() || ruta.getClaves() == null
                || indiceTramo < 0 || indiceTramo + 1 >= ruta.getClaves().size()) {
            return Collections.emptyList();
        }
        String a = ruta.getClaves().get(indiceTramo);
        String b = ruta.getClaves().get(indiceTramo + 1);
        java.util.List<RegionAristaRedRelacionalVisual> salida = new java.util.ArrayList<>();
        for (RegionAristaRedRelacionalVisual arista : ruta.getAristas()) {
            if (arista == null) {
                continue;
            }
            // An edge matches a hop in either orientation.
            boolean mismo = a.equals(arista.getClaveA()) && b.equals(arista.getClaveB());
            boolean inverso = a.equals(arista.getClaveB()) && b.equals(arista.getClaveA());
            if (mismo || inverso) {
                salida.add(arista);
            }
        }
        return salida.isEmpty() ? Collections.<RegionAristaRedRelacionalVisual>emptyList() : Collections.unmodifiableList(salida);
    }

    private RegionAristaRedRelacionalVisual aristaRepresentativaTramo(
            CalculadorRutaRedRelacional.Resultado ruta,
            int indiceTramo) {
        java.util.List<RegionAristaRedRelacionalVisual> candidatas = aristasTramoRuta(ruta, indiceTramo);
        if (candidatas.isEmpty()) {
            return null;
        }
        RegionAristaRedRelacionalVisual contacto = null;
        RegionAristaRedRelacionalVisual nexo = null;
        for (RegionAristaRedRelacionalVisual arista : candidatas) {
            if (arista == null || arista.getTipo() == null) {
                continue;
            }
            switch (arista.getTipo()) {
                case COMUNICACION_DIRECTA:
                    return arista;
                case CONTACTO:
                    if (contacto == null) {
                        contacto = arista;
                    }
                    break;
                case NEXO:
                    if (nexo == null) {
                        nexo = arista;
                    }
                    break;
                default:
                    break;
            }
        }
        // Preference when several edges join the same two keys: the first COMUNICACION_DIRECTA is
        // returned at once, then the first CONTACTO, then the first NEXO, then the first candidate
        // of any type.
        return contacto != null ? contacto : (nexo != null ? nexo : candidatas.get(0));
    }

    private String describirTramoActivo(CalculadorRutaRedRelacional.Resultado ruta) {
        if (ruta == null || indiceTramoRutaActivo < 0 || indiceTramoRutaActivo >= ruta.getCantidadSaltos()) {
            return "";
        }
        int i = indiceTramoRutaActivo;
        // Falls back to the raw keys when the label list is shorter, and to "—" when no symbol
        // exists for the hop.
        String a = i < ruta.getEtiquetas().size() ? ruta.getEtiquetas().get(i) : ruta.getClaves().get(i);
        String b = i + 1 < ruta.getEtiquetas().size() ? ruta.getEtiquetas().get(i + 1) : ruta.getClaves().get(i + 1);
        String simbolo = i < ruta.getSimbolos().size() ? ruta.getSimbolos().get(i) : "—";
        // ida counts events from the hop's first key to its second, and vuelta counts the reverse.
        // Counts are read according to each edge's orientation, and negatives are clamped to zero.
        long ida = 0L;
        long vuelta = 0L;
        String claveA = ruta.getClaves().get(i);
        String claveB = ruta.getClaves().get(i + 1);
        for (RegionAristaRedRelacionalVisual arista : aristasTramoRuta(ruta, i)) {
            if (arista == null) {
                continue;
            }
            if (claveA.equals(arista.getClaveA()) && claveB.equals(arista.getClaveB())) {
                ida += Math.max(0L, arista.getEventosSalientes());
                vuelta += Math.max(0L, arista.getEventosEntrantes());
            } else if (claveA.equals(arista.getClaveB()) && claveB.equals(arista.getClaveA())) {
                ida += Math.max(0L, arista.getEventosEntrantes());
                vuelta += Math.max(0L, arista.getEventosSalientes());
            }
        }
        StringBuilder detalle = new StringBuilder();
        detalle.append(a).append(' ').append(simbolo).append(' ').append(b);
        // Both directions are spelled out only when both have events. A single direction shows
        // just its count, and with no events only "a symbol b" is shown.
        if (ida > 0L && vuelta > 0L) {
            detalle.append(" (")
                    .append(a).append("→").append(b).append(": ").append(ida)
                    .append("; ")
                    .append(b).append("→").append(a).append(": ").append(vuelta)
                    .append(')');
        } else if (ida > 0L) {
            detalle.append(" (").append(ida).append(" evento(s))");
        } else if (vuelta > 0L) {
            detalle.append(" (").append(vuelta).append(" evento(s) en sentido ")
                    .append(b).append("→").append(a).append(')');
        }
        return detalle.toString();
    }

    private java.util.List<RegionNodoRedRelacionalVisual> nodosRutaActiva() {
        CalculadorRutaRedRelacional.Resultado ruta = resolverRutaDosNodos();
        // Route keys with no matching node region are skipped, so the result can be shorter than
        // the route.
        if (ruta == null || !ruta.tieneRuta() || ruta.getClaves().isEmpty()) {
            return Collections.emptyList();
        }
        java.util.List<RegionNodoRedRelacionalVisual> salida = new java.util.ArrayList<>();
        for (String clave : ruta.getClaves()) {
            RegionNodoRedRelacionalVisual nodo = buscarPorClave(clave);
            if (nodo != null) {
                salida.add(nodo);
            }
        }
        return salida.isEmpty() ? Collections.<RegionNodoRedRelacionalVisual>emptyList() : Collections.unmodifiableList(salida);
    }

    private java.util.Set<String> resolverClavesNodosFoco(List<RegionAristaRedRelacionalVisual> aristasFoco) {
        java.util.Set<String> claves = new java.util.LinkedHashSet<>();
        if (extremosRutaSeleccionados != null) {
            for (RegionNodoRedRelacionalVisual nodo : extremosRutaSeleccionados) {
                if (nodo != null && nodo.getClave() != null && !nodo.getClave().trim().isEmpty()) {
                    claves.add(nodo.getClave());
                }
            }
        }
        if (nodosSeleccionados != null) {
            for (RegionNodoRedRelacionalVisual nodo : nodosSeleccionados) {
                if (nodo != null && nodo.getClave() != null && !nodo.getClave().trim().isEmpty()) {
                    claves.add(nodo.getClave());
                }
            }
        }
        if (aristaSeleccionada != null) {
            claves.add(aristaSeleccionada.getClaveA());
            claves.add(aristaSeleccionada.getClaveB());
        }
        if (aristasFoco != null) {
            for (RegionAristaRedRelacionalVisual arista : aristasFoco) {
                if (arista == null) {
                    continue;
                }
                claves.add(arista.getClaveA());
                claves.add(arista.getClaveB());
            }
        }
        // Only the empty key is dropped here. It can only come from edge endpoints, because
        // endpoint and selected-node keys were already filtered for blanks.
        claves.remove("");
        return claves;
    }

    private void agregarNodosMascaraFoco(Area mascara, java.util.Set<String> clavesFoco) {
        if (mascara == null || clavesFoco == null || clavesFoco.isEmpty()) {
            return;
        }
        // Node geometry is stored unscaled and is multiplied by zoom here, so a cached mask is
        // only valid for the zoom it was built at.
        for (RegionNodoRedRelacionalVisual nodo : regionesNodos) {
            if (nodo == null || !clavesFoco.contains(nodo.getClave())) {
                continue;
            }
            double cx = nodo.getCentroX() * zoom;
            double cy = nodo.getCentroY() * zoom;
            // The radius is padded by 18 units before zooming. For example, radius 10 at zoom 2
            // gives a radius of 56, so the ellipse is 112 wide.
            double radio = (nodo.getRadio() + 18.0) * zoom;
            mascara.add(new Area(new Ellipse2D.Double(cx - radio, cy - radio, radio * 2.0, radio * 2.0)));
        }
    }

    private void agregarAristasMascaraFoco(Area mascara, List<RegionAristaRedRelacionalVisual> aristasFoco) {
        if (mascara == null || aristasFoco == null || aristasFoco.isEmpty()) {
            return;
        }
        // The mask stroke width is 30 × zoom, clamped to 24..48. Zoom 0.5 gives 24, zoom 1 gives
        // 30, and zoom 2 gives 48.
        float anchoMascara = (float) Math.max(24.0, Math.min(48.0, 30.0 * zoom));
        BasicStroke strokeMascara = new BasicStroke(anchoMascara,
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        for (RegionAristaRedRelacionalVisual arista : aristasFoco) {
            if (arista == null) {
                continue;
            }
            QuadCurve2D.Double curva = new QuadCurve2D.Double(
                    arista.getX1() * zoom,
                    arista.getY1() * zoom,
                    arista.getCtrlX() * zoom,
                    arista.getCtrlY() * zoom,
                    arista.getX2() * zoom,
                    arista.getY2() * zoom);
            // Each curve is widened into a filled area with round caps and joins, so the mask
            // covers the whole stroke, not just the thin curve.
            mascara.add(new Area(strokeMascara.createStrokedShape(curva)));
        }
    }

}
