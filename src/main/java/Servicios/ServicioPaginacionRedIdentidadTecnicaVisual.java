/*
 * Splits the visible Identity Technical Unified network into pages of whole connected groups, so
 * that no page cuts a link inside a group. paginar gets the full visible network from the adapter
 * service and builds a neighbour map from its edges. A breadth-first walk in componentes turns
 * that map into groups, and groups without edges are dropped. The groups are then sorted, one
 * slice is chosen, and that slice yields the page's nodes and edges and the technical links of the
 * source result whose entity–technical pair matches a page edge.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Aplica paginación por grupos a la red visible de Identidad Técnica Unificada.
 *
 * Cada página muestra componentes conectados completos. Esto evita romper vínculos
 * dentro de un mismo grupo y evita cargar toda la red masiva en el panel visual.
 */
public final class ServicioPaginacionRedIdentidadTecnicaVisual {

    /**
     * Default number of groups per page for callers; paginar takes the size as an argument and
     * does not read this value.
     */
    public static final int GRUPOS_POR_PAGINA_PREDETERMINADOS = 8;

    /**
     * Immutable result of one pagination call, carrying the page subnetwork and the counters the
     * panel needs for navigation.
     */
    public static final class Pagina {
        private final RedRelacionalIntegradaVisual red;
        private final List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos;
        private final int pagina;
        private final int totalPaginas;
        private final int gruposPorPagina;
        private final int totalGrupos;
        private final int grupoInicial;
        private final int grupoFinal;
        private final int totalNodosFiltrados;
        private final int totalVinculosFiltrados;

        private Pagina(RedRelacionalIntegradaVisual red,
                       List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos,
                       int pagina,
                       int totalPaginas,
                       int gruposPorPagina,
                       int totalGrupos,
                       int grupoInicial,
                       int grupoFinal,
                       int totalNodosFiltrados,
                       int totalVinculosFiltrados) {
            // Every argument is normalised, so a null network or list or an out-of-range count
            // never reaches callers: page numbers are at least 1 and other counts at least 0.
            this.red = red == null ? new RedRelacionalIntegradaVisual() : red;
            // The links are copied into a new unmodifiable list, so later changes to the caller's
            // list do not show up in the page.
            this.vinculos = Collections.unmodifiableList(new ArrayList<>(vinculos == null ? Collections.emptyList() : vinculos));
            this.pagina = Math.max(1, pagina);
            this.totalPaginas = Math.max(1, totalPaginas);
            this.gruposPorPagina = Math.max(1, gruposPorPagina);
            this.totalGrupos = Math.max(0, totalGrupos);
            this.grupoInicial = Math.max(0, grupoInicial);
            this.grupoFinal = Math.max(0, grupoFinal);
            this.totalNodosFiltrados = Math.max(0, totalNodosFiltrados);
            this.totalVinculosFiltrados = Math.max(0, totalVinculosFiltrados);
        }

        public RedRelacionalIntegradaVisual getRed() { return red; }
        public List<ResultadoVinculoIdentidadTecnicaUnificada> getVinculos() { return vinculos; }
        public int getPagina() { return pagina; }
        public int getTotalPaginas() { return totalPaginas; }
        public int getGruposPorPagina() { return gruposPorPagina; }
        public int getTotalGrupos() { return totalGrupos; }
        /**
         * The first group shown, counted from 1; an empty page reports 0 here and in grupoFinal.
         */
        public int getGrupoInicial() { return grupoInicial; }
        public int getGrupoFinal() { return grupoFinal; }
        public int getTotalNodosFiltrados() { return totalNodosFiltrados; }
        public int getTotalVinculosFiltrados() { return totalVinculosFiltrados; }
        public boolean tieneAnterior() { return pagina > 1; }
        public boolean tieneSiguiente() { return pagina < totalPaginas; }
        /**
         * A network with nodes but no edges counts as empty, the same rule paginar uses to return
         * an empty page.
         */
        public boolean tieneResultados() { return red != null && red.tieneResultados() && !red.getAristas().isEmpty(); }
    }

    /**
     * The requested page is clamped into range instead of failing, and a null configuration is
     * replaced by a default one.
     */
    public Pagina paginar(ResultadoIdentidadTecnicaUnificada tecnica,
                          ConfiguracionRedIdentidadTecnicaVisual configuracion,
                          int paginaSolicitada,
                          int gruposPorPagina) {
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracion == null
                ? new ConfiguracionRedIdentidadTecnicaVisual()
                : configuracion;
        int tamPagina = Math.max(1, gruposPorPagina);

        ServicioAdaptadorRedIdentidadTecnicaVisual adaptador = new ServicioAdaptadorRedIdentidadTecnicaVisual();
        RedRelacionalIntegradaVisual completa = adaptador.construirVisible(tecnica, cfg);
        // A network with no edges has no group worth showing, so it returns page 1 of 1 with zero
        // groups.
        if (completa == null || !completa.tieneResultados() || completa.getAristas().isEmpty()) {
            return vacia(tamPagina);
        }

        LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo> nodos = new LinkedHashMap<>();
        LinkedHashMap<String, LinkedHashSet<String>> vecinos = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> eventosPorNodo = new LinkedHashMap<>();

        for (RedRelacionalIntegradaVisual.Nodo n : completa.getNodos()) {
            // Nodes with a null or blank key are skipped, so they never join a group; a repeated
            // key replaces the earlier node and resets its neighbour set.
            if (n == null || limpiar(n.getClave()).isEmpty()) continue;
            nodos.put(n.getClave(), n);
            vecinos.put(n.getClave(), new LinkedHashSet<>());
            eventosPorNodo.put(n.getClave(), Math.max(0, n.getEventos()));
        }

        for (RedRelacionalIntegradaVisual.Arista a : completa.getAristas()) {
            // Edges that touch a node missing from the map are ignored, so the neighbour map only
            // links known keys; each edge is added in both directions.
            if (a == null || !nodos.containsKey(a.getClaveA()) || !nodos.containsKey(a.getClaveB())) continue;
            vecinos.get(a.getClaveA()).add(a.getClaveB());
            vecinos.get(a.getClaveB()).add(a.getClaveA());
        }

        List<Componente> componentes = componentes(nodos, vecinos, completa.getAristas(), eventosPorNodo);
        if (componentes.isEmpty()) return vacia(tamPagina);

        // Groups are ordered by edge count, then node count, then total events, all descending,
        // and finally by label ascending without case. For example, a group with 5 edges comes
        // before a group with 3 edges even if the second has more nodes.
        componentes.sort((ca, cb) -> {
            int c = Integer.compare(cb.getVinculos(), ca.getVinculos());
            if (c != 0) return c;
            c = Integer.compare(cb.getNodos(), ca.getNodos());
            if (c != 0) return c;
            c = Long.compare(cb.getEventos(), ca.getEventos());
            if (c != 0) return c;
            return ca.getEtiqueta().compareToIgnoreCase(cb.getEtiqueta());
        });

        int totalGrupos = componentes.size();
        // With 20 groups and 8 per page, ceil(20/8) gives 3 pages; a request for page 5 becomes 3,
        // and 0 or less becomes 1.
        int totalPaginas = Math.max(1, (int) Math.ceil((double) totalGrupos / tamPagina));
        int pagina = Math.max(1, Math.min(totalPaginas, paginaSolicitada));
        // For page 3 this gives desde 16 and hastaExclusivo 20, so groups 17 to 20 are shown and
        // the page reports 17 and 20 as its range.
        int desde = (pagina - 1) * tamPagina;
        int hastaExclusivo = Math.min(totalGrupos, desde + tamPagina);

        LinkedHashSet<String> clavesPagina = new LinkedHashSet<>();
        for (int i = desde; i < hastaExclusivo; i++) {
            clavesPagina.addAll(componentes.get(i).claves);
        }

        RedRelacionalIntegradaVisual redPagina = new RedRelacionalIntegradaVisual();
        // Nodes are added in the full network's order, not group order, so the drawing keeps the
        // source ordering.
        for (RedRelacionalIntegradaVisual.Nodo n : completa.getNodos()) {
            if (n != null && clavesPagina.contains(n.getClave())) redPagina.agregarNodo(n);
        }

        LinkedHashSet<String> paresPagina = new LinkedHashSet<>();
        for (RedRelacionalIntegradaVisual.Arista a : completa.getAristas()) {
            // An edge is kept only when both ends belong to this page's groups; since groups are
            // whole components, no edge of a shown group is lost.
            if (a == null || !clavesPagina.contains(a.getClaveA()) || !clavesPagina.contains(a.getClaveB())) continue;
            redPagina.agregarArista(a);
            // An order-independent pair key is stored, so a link matches its edge whichever end it
            // names first.
            paresPagina.add(clavePar(a.getClaveA(), a.getClaveB()));
        }

        List<ResultadoVinculoIdentidadTecnicaUnificada> vinculosPagina = new ArrayList<>();
        if (tecnica != null) {
            for (ResultadoVinculoIdentidadTecnicaUnificada v : tecnica.getVinculos()) {
                // When the configuration sets a type, links of any other type are skipped,
                // mirroring the type filter of the visible network.
                if (v == null || (cfg.getTipo() != null && v.getTipo() != cfg.getTipo())) continue;
                String e = claveEntidad(v);
                String t = claveTecnica(v);
                if (paresPagina.contains(clavePar(e, t))) vinculosPagina.add(v);
            }
        }

        // The filtered totals count every node and edge of the full visible network, including
        // isolated nodes that are in no group.
        return new Pagina(
                redPagina,
                vinculosPagina,
                pagina,
                totalPaginas,
                tamPagina,
                totalGrupos,
                desde + 1,
                hastaExclusivo,
                completa.getNodos().size(),
                completa.getAristas().size()
        );
    }

    /**
     * Builds the page returned when nothing can be shown, keeping the requested page size so the
     * panel can still display it.
     */
    private static Pagina vacia(int tamPagina) {
        return new Pagina(new RedRelacionalIntegradaVisual(), Collections.emptyList(), 1, 1, tamPagina, 0, 0, 0, 0, 0);
    }

    // Agrupa los nodos en componentes conectados mediante recorrido en anchura;
    // descarta los componentes sin aristas.
    private static List<Componente> componentes(Map<String, RedRelacionalIntegradaVisual.Nodo> nodos,
                                                Map<String, LinkedHashSet<String>> vecinos,
                                                List<RedRelacionalIntegradaVisual.Arista> aristas,
                                                Map<String, Integer> eventosPorNodo) {
        List<Componente> salida = new ArrayList<>();
        // Insertion order of the pending set makes groups come out in node order, and removing a
        // key before it is queued puts each node in the queue only once.
        LinkedHashSet<String> pendientes = new LinkedHashSet<>(nodos.keySet());

        while (!pendientes.isEmpty()) {
            String inicio = pendientes.iterator().next();
            Deque<String> cola = new ArrayDeque<>();
            LinkedHashSet<String> claves = new LinkedHashSet<>();
            cola.add(inicio);
            pendientes.remove(inicio);

            while (!cola.isEmpty()) {
                String actual = cola.removeFirst();
                claves.add(actual);
                for (String v : vecinos.getOrDefault(actual, new LinkedHashSet<>())) {
                    if (pendientes.remove(v)) cola.addLast(v);
                }
            }

            int cantidadAristas = 0;
            // Events are summed in a long so that many large per-node counts do not overflow an
            // int.
            long eventos = 0L;
            String etiqueta = "";
            for (String c : claves) {
                eventos += Math.max(0, eventosPorNodo.getOrDefault(c, 0));
                RedRelacionalIntegradaVisual.Nodo n = nodos.get(c);
                String e = n == null ? c : limpiar(n.getEtiqueta());
                // The label is the smallest node label ignoring case; a blank label is always
                // replaced by the next node's label.
                if (etiqueta.isEmpty() || e.compareToIgnoreCase(etiqueta) < 0) etiqueta = e;
            }

            // Each group scans the whole edge list, so this part grows with groups times edges.
            for (RedRelacionalIntegradaVisual.Arista a : aristas) {
                if (a != null && claves.contains(a.getClaveA()) && claves.contains(a.getClaveB())) cantidadAristas++;
            }

            if (cantidadAristas > 0) {
                salida.add(new Componente(claves, cantidadAristas, eventos, etiqueta));
            }
        }
        return salida;
    }

    private static String claveEntidad(ResultadoVinculoIdentidadTecnicaUnificada v) {
        // Uses the entity key, or the visible entity name when the key is blank, and adds the
        // prefix used for pair matching.
        String base = v == null ? "" : limpiar(v.getClaveEntidad());
        if (base.isEmpty() && v != null) base = limpiar(v.getEntidadVisible());
        if (base.isEmpty() && v != null) base = limpiar(v.getClaveEntidad());
        return "ENTIDAD:" + base;
    }

    private static String claveTecnica(ResultadoVinculoIdentidadTecnicaUnificada v) {
        // A null link gets a fixed prefix with an empty value instead of causing an error.
        if (v == null) return "TEC:IMEI:";
        return "TEC:" + v.getTipo().name() + ":" + limpiar(v.getValorTecnico());
    }

    private static String clavePar(String a, String b) {
        String aa = limpiar(a);
        String bb = limpiar(b);
        // The two trimmed keys are joined in ascending order, so clavePar("B","A") and
        // clavePar("A","B") both give "A|B".
        return aa.compareTo(bb) <= 0 ? aa + "|" + bb : bb + "|" + aa;
    }

    private static String limpiar(String s) { return s == null ? "" : s.trim(); }

    /**
     * Summary of one connected group used only for sorting and slicing; vinculos holds its edge
     * count, not link objects.
     */
    private static final class Componente {
        private final LinkedHashSet<String> claves;
        private final int vinculos;
        private final long eventos;
        private final String etiqueta;
        private Componente(Collection<String> claves, int vinculos, long eventos, String etiqueta) {
            this.claves = new LinkedHashSet<>(claves == null ? Collections.emptyList() : claves);
            this.vinculos = Math.max(0, vinculos);
            this.eventos = Math.max(0L, eventos);
            this.etiqueta = limpiar(etiqueta);
        }
        private int getNodos() { return claves.size(); }
        private int getVinculos() { return vinculos; }
        private long getEventos() { return eventos; }
        private String getEtiqueta() { return etiqueta; }
    }
}
