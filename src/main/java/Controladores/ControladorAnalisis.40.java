package Controladores;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoHallazgoDirigido360;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Modelo.Analisis.TipoVinculoRedUnificada;

import java.awt.Component;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;

public class ControladorAnalisis {

    private final Component parent;
    private final JComboBox<String> cmbResultado360;
    private final JTable tablaRelaciones360;
    private final JTable tablaMovilidad360;
    private final JTable tablaComparador360;
    private final JButton btnComparadorRelaciones360;
    private final JButton btnComparadorMapa360;
    private final JTabbedPane tabVistas360;
    private SwingWorker<ResultadoExploracionEntidad360, Void> tareaExplorador360;
    private ResultadoExploracionEntidad360 ultimoExplorador360;
    /**
     * Keyed by model row index of the mobility table, not view index.
     */
    private final Map<Integer, ResultadoViajeEntidad360> viajes360PorFila;
    private final Map<Integer, ResultadoComparacionEntidades360> comparaciones360PorFila;
    private final Map<Integer, String> tiposComparacion360PorFila;
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapa360;

    private void seleccionarFilaPorEntidad360(JTable tabla, String entidad) {
        if (tabla == null || entidad == null) {
            return;
        }
        for (int i = 0; i < tabla.getModel().getRowCount(); i++) {
            Object v = tabla.getModel().getValueAt(i, 0);
            // Matches on column 0 text; a null cell counts as an empty string.
            if (entidad.equals(v == null ? "" : v.toString())) {
                // A row hidden by a filter gives -1. In that case nothing is selected, but the
                // search still stops at the first match.
                int vista = tabla.convertRowIndexToView(i);
                if (vista >= 0) {
                    tabla.setRowSelectionInterval(vista, vista);
                    tabla.scrollRectToVisible(tabla.getCellRect(vista, 0, true));
                }
                return;
            }
        }
    }

    private void seleccionarViajeHallazgo360(ResultadoHallazgoDirigido360 h) {
        if (h == null || tablaMovilidad360 == null) {
            return;
        }
        for (Map.Entry<Integer, ResultadoViajeEntidad360> e : viajes360PorFila.entrySet()) {
            ResultadoViajeEntidad360 v = e.getValue();
            if (v == null) {
                continue;
            }
            // A trip matches on origin, destination, start and end. Start and end compare
            // null-safe, and the first matching row wins.
            if (h.getViajeDesde().equals(v.getDesde())
                    && h.getViajeHacia().equals(v.getHacia())
                    && Objects.equals(h.getViajeInicio(), v.getInicio())
                    && Objects.equals(h.getViajeFin(), v.getFin())) {
                int vista = tablaMovilidad360.convertRowIndexToView(e.getKey());
                if (vista >= 0) {
                    tablaMovilidad360.setRowSelectionInterval(vista, vista);
                    tablaMovilidad360.scrollRectToVisible(tablaMovilidad360.getCellRect(vista, 0, true));
                }
                return;
            }
        }
    }

    private ResultadoComparacionEntidades360 buscarComparacion360PorPar(String parVisible) {
        if (ultimoExplorador360 == null || parVisible == null) {
            return null;
        }
        // Only the searched text is trimmed; the stored pair text must already match exactly.
        String buscado = parVisible.trim();
        for (ResultadoComparacionEntidades360 c : ultimoExplorador360.getComparaciones()) {
            if (c != null && buscado.equals(c.getParVisible())) {
                return c;
            }
        }
        return null;
    }

    private void instalarSeleccionComparador360() {
        if (tablaComparador360 == null) {
            return;
        }
        // Button state is derived from one comparison row, so only one row can be selected.
        tablaComparador360.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Intermediate events are ignored, so button state is recomputed once per selection
        // change.
        tablaComparador360.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                actualizarEstadoComparador360();
            }
        });
    }

    private ResultadoComparacionEntidades360 comparacionSeleccionada360() {
        if (tablaComparador360 == null || tablaComparador360.getSelectedRow() < 0) {
            return null;
        }
        // The maps are keyed by model row, so the view index must be converted when the table is
        // sorted.
        int filaModelo = tablaComparador360.convertRowIndexToModel(tablaComparador360.getSelectedRow());
        return comparaciones360PorFila.get(filaModelo);
    }

    private String tipoComparacionSeleccionada360() {
        if (tablaComparador360 == null || tablaComparador360.getSelectedRow() < 0) {
            return "";
        }
        int filaModelo = tablaComparador360.convertRowIndexToModel(tablaComparador360.getSelectedRow());
        String tipo = tiposComparacion360PorFila.get(filaModelo);
        return tipo == null ? "" : tipo.trim();
    }

    private void actualizarEstadoComparador360() {
        ResultadoComparacionEntidades360 c = comparacionSeleccionada360();
        String tipo = tipoComparacionSeleccionada360();
        // Summary rows ("Resumen", any case) and rows with no type are not concrete findings, so
        // both actions stay disabled.
        boolean hay = c != null && !tipo.isEmpty() && !"Resumen".equalsIgnoreCase(tipo);
        // Both buttons stay off while an exploration is running. The map button also stays off
        // while a map resolution is running.
        boolean busquedaOcupada = tareaExplorador360 != null && !tareaExplorador360.isDone();
        boolean mapaOcupado = tareaMapa360 != null && !tareaMapa360.isDone();
        if (btnComparadorRelaciones360 != null) {
            btnComparadorRelaciones360.setEnabled(hay && !busquedaOcupada);
            btnComparadorRelaciones360.setToolTipText(hay
                    ? "Representa únicamente el hallazgo seleccionado dentro de RELACIONES Y RED."
                    : "Seleccione un hallazgo concreto del comparador.");
        }
        if (btnComparadorMapa360 != null) {
            btnComparadorMapa360.setEnabled(hay && !busquedaOcupada && !mapaOcupado);
            btnComparadorMapa360.setToolTipText(hay
                    ? "Resuelve contra la Base de Datos las referencias del hallazgo seleccionado y muestra sólo la geografía comprobable."
                    : "Seleccione un hallazgo concreto del comparador.");
        }
    }

    private ResultadoEntidad360 buscarEntidadResultado360(String visible) {
        if (ultimoExplorador360 == null || visible == null) {
            return null;
        }
        String v = visible.trim();
        for (ResultadoEntidad360 e : ultimoExplorador360.getEntidades()) {
            if (e != null && v.equals(e.getEntidadVisible())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Keys for one entity come from its own claves and from every node of the current network
     * whose label equals the trimmed visible text. The set drops duplicates and keeps insertion
     * order.
     */
    private Set<String> clavesEntidadComparador360(String visible) {
        LinkedHashSet<String> salida = new LinkedHashSet<>();
        ResultadoEntidad360 e = buscarEntidadResultado360(visible);
        if (e != null) {
            for (String k : e.getClavesNumero()) {
                String x = normalizarClaveRed360(k);
                if (!x.isEmpty()) {
                    salida.add(x);
                }
            }
        }
        ResultadoRedSocialMultisalto360 red = redActualExplorador360();
        if (red != null) {
            for (NodoRedAnaliticaUnificada n : red.getNodos()) {
                if (n != null && visible != null && visible.trim().equals(n.getEtiqueta())) {
                    String x = normalizarClaveRed360(n.getClave());
                    if (!x.isEmpty()) {
                        salida.add(x);
                    }
                }
            }
        }
        return salida;
    }

    /**
     * Keys compare ignoring surrounding spaces and case; null becomes an empty string, which
     * callers skip.
     */
    private String normalizarClaveRed360(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Shortest path, in hops, between any key of entity A and any key of entity B, found by
     * breadth-first search. It returns an empty list when there is no network, no keys on either
     * side, or no path. It is also empty when A and B share a key, because the search stops at
     * once on an origin that is also a destination.
     */
    private List<ResultadoAristaRedSocial360> caminoAristasComparacion360(ResultadoComparacionEntidades360 comparacion) {
        ResultadoRedSocialMultisalto360 red = redActualExplorador360();
        if (comparacion == null || red == null || red.getAristas().isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> origenes = clavesEntidadComparador360(comparacion.getEntidadA());
        Set<String> destinos = clavesEntidadComparador360(comparacion.getEntidadB());
        if (origenes.isEmpty() || destinos.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, List<ResultadoAristaRedSocial360>> ady = new LinkedHashMap<>();
        for (ResultadoAristaRedSocial360 a : red.getAristas()) {
            if (a == null) {
                continue;
            }
            String ka = normalizarClaveRed360(a.getClaveA());
            String kb = normalizarClaveRed360(a.getClaveB());
            if (ka.isEmpty() || kb.isEmpty()) {
                continue;
            }
            // Each edge is filed under both endpoints, so the search ignores direction.
            ady.computeIfAbsent(ka, k -> new ArrayList<>()).add(a);
            ady.computeIfAbsent(kb, k -> new ArrayList<>()).add(a);
        }
        ArrayDeque<String> cola = new ArrayDeque<>();
        LinkedHashSet<String> visitados = new LinkedHashSet<>();
        Map<String, String> anterior = new LinkedHashMap<>();
        Map<String, ResultadoAristaRedSocial360> aristaAnterior = new LinkedHashMap<>();
        for (String o : origenes) {
            if (o != null && !o.isEmpty() && visitados.add(o)) {
                cola.addLast(o);
            }
        }
        String encontrado = null;
        while (!cola.isEmpty() && encontrado == null) {
            String actual = cola.removeFirst();
            if (destinos.contains(actual)) {
                encontrado = actual;
                break;
            }
            for (ResultadoAristaRedSocial360 a : ady.getOrDefault(actual, Collections.emptyList())) {
                String ka = normalizarClaveRed360(a.getClaveA());
                String kb = normalizarClaveRed360(a.getClaveB());
                // Takes the other end of the edge. A self-loop yields the current key, which is
                // already visited and so is skipped.
                String siguiente = actual.equals(ka) ? kb : ka;
                // Keys are marked visited when queued, not when dequeued. So each key keeps the
                // first predecessor found, which lies on a shortest path.
                if (!siguiente.isEmpty() && visitados.add(siguiente)) {
                    anterior.put(siguiente, actual);
                    aristaAnterior.put(siguiente, a);
                    // Destinations are tested on discovery, which ends the search one level
                    // earlier than testing on dequeue.
                    if (destinos.contains(siguiente)) {
                        encontrado = siguiente;
                        break;
                    }
                    cola.addLast(siguiente);
                }
            }
        }
        if (encontrado == null) {
            return Collections.emptyList();
        }
        List<ResultadoAristaRedSocial360> camino = new ArrayList<>();
        String actual = encontrado;
        // Walks predecessors back until an origin is reached. Every key reached this way has an
        // entry in both maps.
        while (!origenes.contains(actual)) {
            ResultadoAristaRedSocial360 a = aristaAnterior.get(actual);
            String previo = anterior.get(actual);
            if (a == null || previo == null) {
                return Collections.emptyList();
            }
            camino.add(a);
            actual = previo;
        }
        // Edges were collected destination-first; reversing orders them from A to B.
        Collections.reverse(camino);
        return camino;
    }

    /**
     * Referencias del hallazgo seleccionado: para relaciones directas o indirectas, las del
     * camino mínimo entre las entidades; si no hay ninguna, las de la comparación.
     */
    private List<ReferenciaRegistroAnalitico> evidenciasComparacionSeleccionada360(
            ResultadoComparacionEntidades360 comparacion, String tipo) {
        List<ReferenciaRegistroAnalitico> salida = new ArrayList<>();
        LinkedHashSet<String> claves = new LinkedHashSet<>();
        // The type is matched by lower-case substring, so the accented phrases must appear exactly
        // as written here.
        String t = tipo == null ? "" : tipo.toLowerCase(Locale.ROOT);
        if (t.contains("relación directa") || t.contains("relación indirecta")) {
            for (ResultadoAristaRedSocial360 a : caminoAristasComparacion360(comparacion)) {
                agregarReferenciasMapa360(salida, claves, a.getEvidencias(), 256);
            }
        }
        // The comparison's own evidence is used only when the path edges contributed nothing,
        // including when there is no path.
        if (salida.isEmpty() && comparacion != null) {
            agregarReferenciasMapa360(salida, claves, comparacion.getEvidencias(), 256);
        }
        return salida;
    }

    private void mostrarComparacionSeleccionadaEnMapa360() {
        ResultadoComparacionEntidades360 c = comparacionSeleccionada360();
        String tipo = tipoComparacionSeleccionada360();
        if (c == null || tipo.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "Seleccione primero un hallazgo del COMPARADOR X ↔ Y.",
                    "BELDELOR - ANÁLISIS DIRIGIDO", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        List<ReferenciaRegistroAnalitico> refs = evidenciasComparacionSeleccionada360(c, tipo);
        if (refs.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "El hallazgo seleccionado no conserva referencias cartográficas trazables.\nPuede representarse en RELACIONES Y RED, pero no se inventará una ubicación.",
                    "BELDELOR - ANÁLISIS DIRIGIDO", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        resolverMapa360(refs, false, true, "Comparador · " + c.getParVisible() + " · " + tipo);
    }

    private void mostrarComparacionSeleccionadaEnRelaciones360() {
        ResultadoComparacionEntidades360 c = comparacionSeleccionada360();
        String tipo = tipoComparacionSeleccionada360();
        if (c == null || tipo.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "Seleccione primero un hallazgo del COMPARADOR X ↔ Y.",
                    "BELDELOR - ANÁLISIS DIRIGIDO", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        mostrarComparacionEnRelaciones360(c, tipo, "Comparador");
    }

    private void mostrarComparacionEnRelaciones360(
            ResultadoComparacionEntidades360 c,
            String tipo,
            String contexto) {
        if (c == null || tipo == null || tipo.trim().isEmpty()) {
            return;
        }
        seleccionarTabPorTitulo(tabVistas360, "RELACIONES Y RED");
        String tl = tipo.toLowerCase(Locale.ROOT);
        // For direct or indirect relations, it draws the subnetwork of the shortest path. If that
        // yields no edges, it falls back to the two-node network and finally to clearing the view.
        if (tl.contains("relación directa") || tl.contains("relación indirecta")) {
            ResultadoRedSocialMultisalto360 red = redActualExplorador360();
            List<ResultadoAristaRedSocial360> camino = caminoAristasComparacion360(c);
            ResultadoRedSocialMultisalto360 subred = construirSubredSeleccionada360(red, camino);
            if (subred != null && !subred.getAristas().isEmpty()) {
                renderizarRed360(subred.comoRedVisual(),
                        (contexto == null ? "Comparador" : contexto) + " · " + c.getParVisible()
                        + " · " + tipo + " · camino mínimo de " + camino.size() + " salto(s)");
                return;
            }
        }
        ResultadoRedMultirrelacionalUnificada redComparacion = construirRedComparacion360(c, tipo);
        if (redComparacion != null && redComparacion.tieneResultados()) {
            renderizarRed360(redComparacion,
                    (contexto == null ? "Comparador" : contexto) + " · " + c.getParVisible()
                    + " · " + tipo + " · representación exclusiva del hallazgo seleccionado");
            return;
        }
        limpiarVisualRed360(
                "El hallazgo seleccionado no tiene una representación relacional aplicable.",
                null);
    }

    /**
     * Construye una red de dos nodos que representa únicamente el hallazgo elegido; devuelve
     * null si el tipo no es aplicable o el vínculo resultante no tiene peso.
     */
    private ResultadoRedMultirrelacionalUnificada construirRedComparacion360(
            ResultadoComparacionEntidades360 c, String tipo) {
        if (c == null || tipo == null) {
            return null;
        }
        String tl = tipo.toLowerCase(Locale.ROOT);
        // The prefixes keep the two node keys distinct even when both entities share the same
        // visible text, and apart from real network keys.
        String claveA = "CMP:A:" + c.getEntidadA();
        String claveB = "CMP:B:" + c.getEntidadB();
        NodoRedAnaliticaUnificada a = nodoComparacion360(claveA, c.getEntidadA());
        NodoRedAnaliticaUnificada b = nodoComparacion360(claveB, c.getEntidadB());
        AristaRedAnaliticaUnificada arista = new AristaRedAnaliticaUnificada();
        arista.setClaveA(claveA);
        arista.setClaveB(claveB);
        arista.setEntidadA(c.getEntidadA());
        arista.setEntidadB(c.getEntidadB());

        // The first phrase found decides the type; later branches are not checked.
        if (tl.contains("relación directa")) {
            // The main count is floored at 1 so the edge keeps weight even when the stored count
            // is zero.
            arista.setCantidad(TipoVinculoRedUnificada.COMUNICACION_DIRECTA,
                    Math.max(1L, c.getRelacionesDirectas()));
        } else if (tl.contains("coincidencia espacio-temporal")) {
            arista.setCantidad(TipoVinculoRedUnificada.COINCIDENCIA_ESPACIO_TEMPORAL,
                    Math.max(1L, c.getCoincidenciasEspacioTemporales()));
            // Detalle espacial accesorio, sin mínimo forzado.
            arista.setCantidad(TipoVinculoRedUnificada.MISMA_CELDA,
                    c.getCoincidenciasMismaCelda());
            arista.setCantidad(TipoVinculoRedUnificada.COBERTURA_SUPERPUESTA,
                    c.getCoincidenciasCoberturaSuperpuesta());
        } else if (tl.contains("coincidencia temporal")) {
            arista.setCantidad(TipoVinculoRedUnificada.COINCIDENCIA_TEMPORAL,
                    Math.max(1L, c.getCoincidenciasTemporales()));
        } else if (tl.contains("coincidencia espacial histórica")
                || tl.contains("contextos espaciales")) {
            arista.setCantidad(TipoVinculoRedUnificada.MISMA_CELDA,
                    c.getContextosEspacialesMismaCelda());
            arista.setCantidad(TipoVinculoRedUnificada.COBERTURA_SUPERPUESTA,
                    c.getContextosEspacialesCoberturaSuperpuesta());
        } else if (tl.contains("identidad técnica")) {
            arista.setCantidad(TipoVinculoRedUnificada.IMEI_COMPARTIDO,
                    c.getImeiCompartidos().size());
            arista.setCantidad(TipoVinculoRedUnificada.IMSI_COMPARTIDO,
                    c.getImsiCompartidos().size());
            arista.setCantidad(TipoVinculoRedUnificada.IP_COMPARTIDA,
                    c.getIpCompartidas().size());
        } else if (tl.contains("movilidad correlacionada")) {
            arista.setCantidad(TipoVinculoRedUnificada.MOVILIDAD_CORRELACIONADA,
                    Math.max(1L, c.getTrayectoriasCompatibles()));
        } else {
            return null;
        }
        if (arista.getPesoTotal() <= 0L) {
            return null;
        }
        for (ReferenciaRegistroAnalitico r : c.getEvidencias()) {
            arista.agregarEvidencia(r, 16);
        }
        ResultadoRedMultirrelacionalUnificada red = new ResultadoRedMultirrelacionalUnificada();
        red.setNodos(Arrays.asList(a, b));
        red.setAristas(Collections.singletonList(arista));
        // Totals match exactly the two nodes and one edge built here, so the network is never
        // marked truncated.
        red.setNodosTotales(2L);
        red.setAristasTotales(1L);
        red.setRedTruncada(false);
        return red;
    }

    private NodoRedAnaliticaUnificada nodoComparacion360(String clave, String visible) {
        NodoRedAnaliticaUnificada n = new NodoRedAnaliticaUnificada();
        n.setClave(clave);
        n.setEtiqueta(visible);
        // Both ends are marked as query roots, since the comparison is between these two entities.
        n.setRaizConsulta(true);
        ResultadoEntidad360 e = buscarEntidadResultado360(visible);
        if (e != null) {
            n.setAbonadoConocido(e.isAbonadoConocido());
            n.setPresenteEnGeneral(e.getGeneral() > 0L);
            n.setPresenteEnOtrasFuentes(e.getOtrasFuentes() > 0L);
            n.setRegistros(e.getRegistros());
            // The long count is clamped to the int range; for example, 3000000000 becomes
            // 2147483647.
            n.setGrado((int) Math.min((long) Integer.MAX_VALUE, e.getRelacionesDirectas()));
        }
        return n;
    }

    /**
     * Joins at most `maximo` values and counts the rest. For example, {a, b, c, d} with maximo 2
     * gives "a · b · +2 más". A null or empty set gives "—".
     */
    private String unirValores(Set<String> valores, int maximo) {
        if (valores == null || valores.isEmpty()) {
            return "—";
        }
        StringBuilder s = new StringBuilder();
        int i = 0;
        for (String valor : valores) {
            if (i >= maximo) {
                break;
            }
            if (s.length() > 0) {
                s.append(" · ");
            }
            s.append(valor);
            i++;
        }
        if (valores.size() > maximo) {
            s.append(" · +").append(valores.size() - maximo).append(" más");
        }
        return s.toString();
    }

    /**
     * Returns null when there is no exploration result or it holds no networks.
     */
    private ResultadoRedSocialMultisalto360 redActualExplorador360() {
        if (ultimoExplorador360 == null || ultimoExplorador360.getRedes().isEmpty()) {
            return null;
        }
        // In CONJUNTO mode there is a single shared network, so the selector is ignored.
        if (ultimoExplorador360.getModo() == ModoExploracionEntidad360.CONJUNTO) {
            return ultimoExplorador360.getRedes().get(0);
        }
        // With no selection the index is -1, and any out-of-range index falls back to the first
        // network.
        int indice = cmbResultado360 == null ? 0 : cmbResultado360.getSelectedIndex();
        if (indice < 0 || indice >= ultimoExplorador360.getRedes().size()) {
            indice = 0;
        }
        return ultimoExplorador360.getRedes().get(indice);
    }

    private void actualizarEstadoRed360() {
        actualizarEstadoAcciones360();
    }

    private void abrirRelaciones360() {
        ResultadoRedSocialMultisalto360 red = redActualExplorador360();
        if (red == null || red.getAristas().isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    "No se encontraron vínculos comunicacionales dentro de la profundidad seleccionada.",
                    "BELDELOR - ANÁLISIS DIRIGIDO", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        seleccionarTabPorTitulo(tabVistas360, "RELACIONES Y RED");
        // The first row is selected only when nothing is selected yet, so an existing user
        // selection is kept.
        if (tablaRelaciones360 != null && tablaRelaciones360.getRowCount() > 0
                && tablaRelaciones360.getSelectedRowCount() == 0) {
            tablaRelaciones360.setRowSelectionInterval(0, 0);
        }
        actualizarVistaRedSeleccionada360();
    }

    private void instalarSeleccionRed360() {
        if (tablaRelaciones360 == null) {
            return;
        }
        // Several relations can be shown together, so several rows may be selected.
        tablaRelaciones360.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tablaRelaciones360.getSelectionModel().addListSelectionListener(e -> {
            // Intermediate events during a drag are ignored, so the view is rebuilt once per
            // gesture.
            if (!e.getValueIsAdjusting()) {
                actualizarVistaRedSeleccionada360();
            }
        });
    }

    private void seleccionarTodasRelaciones360() {
        if (tablaRelaciones360 == null || tablaRelaciones360.getRowCount() == 0) {
            return;
        }
        tablaRelaciones360.setRowSelectionInterval(0, tablaRelaciones360.getRowCount() - 1);
        // The view is refreshed explicitly after selecting every row.
        actualizarVistaRedSeleccionada360();
    }

    private void limpiarSeleccionRelaciones360() {
        if (tablaRelaciones360 != null) {
            tablaRelaciones360.clearSelection();
        }
        // The view is refreshed even when the table is absent.
        actualizarVistaRedSeleccionada360();
    }
}
