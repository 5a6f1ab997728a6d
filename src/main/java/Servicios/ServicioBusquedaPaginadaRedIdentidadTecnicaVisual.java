/*
 * Searches a technical identity network by connected components and then paginates the filtered
 * result. The visible network is built by the adapter and grouped by breadth-first search into
 * components that contain at least one edge. Each component is matched against the search terms
 * using its node keys and labels. Every key of a matching component is allowed, and the original
 * result is rebuilt with only the links whose entity and technical keys are both allowed. That
 * rebuilt result goes to the paginator; with no terms, the original is paginated instead.
 */
package Servicios;

import Herramientas.GeneradorRedIdentidadTecnicaAnalitica;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Aplica búsqueda y paginación por componentes conexos.
 */
public final class ServicioBusquedaPaginadaRedIdentidadTecnicaVisual {

    /**
     * Pairs the page with the component count taken before the search, whether a search was
     * applied, the trimmed search text and the all-terms flag.
     */
    public static final class Resultado {
        private final ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina;
        private final int totalGruposAntesBusqueda;
        private final boolean busquedaActiva;
        private final String busquedaVisible;
        private final boolean todas;

        private Resultado(ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina,
                          int totalGruposAntesBusqueda, boolean busquedaActiva, String busquedaVisible,
                          boolean todas) {
            this.pagina = pagina;
            this.totalGruposAntesBusqueda = Math.max(0, totalGruposAntesBusqueda);
            this.busquedaActiva = busquedaActiva;
            this.busquedaVisible = limpiar(busquedaVisible);
            this.todas = todas;
        }

        public ServicioPaginacionRedIdentidadTecnicaVisual.Pagina getPagina() { return pagina; }
        public int getTotalGruposAntesBusqueda() { return totalGruposAntesBusqueda; }
        public boolean isBusquedaActiva() { return busquedaActiva; }
        public String getBusquedaVisible() { return busquedaVisible; }
        public boolean isTodas() { return todas; }
    }

    public Resultado buscarYPaginar(ResultadoIdentidadTecnicaUnificada tecnica,
                                    ConfiguracionRedIdentidadTecnicaVisual configuracion,
                                    int paginaSolicitada,
                                    int gruposPorPagina,
                                    String busqueda,
                                    boolean todas) {
        ConfiguracionRedIdentidadTecnicaVisual cfg = configuracion == null
                ? new ConfiguracionRedIdentidadTecnicaVisual() : configuracion;
        ServicioPaginacionRedIdentidadTecnicaVisual paginador =
                new ServicioPaginacionRedIdentidadTecnicaVisual();
        RedRelacionalIntegradaVisual visible = new ServicioAdaptadorRedIdentidadTecnicaVisual()
                .construirVisible(tecnica, cfg);
        GrafoComponentes grafo = construirComponentes(visible);
        // Counted before filtering, so the total does not depend on the search.
        int totalAntes = grafo.componentes.size();
        // Example: "Ana, 35;x" gives the terms ana, 35 and x.
        List<String> terminos = terminosBusqueda(busqueda);
        if (terminos.isEmpty()) {
            // With no usable terms, the unfiltered input is paginated directly and the search text
            // is reported as empty.
            return new Resultado(paginador.paginar(tecnica, cfg, paginaSolicitada, gruposPorPagina),
                    totalAntes, false, "", todas);
        }

        // A whole component is allowed once any part of it matches, so a matching node keeps all
        // its connected neighbours.
        LinkedHashSet<String> clavesPermitidas = new LinkedHashSet<String>();
        for (Componente c : grafo.componentes) {
            if (coincideBusqueda(c, grafo.nodos, terminos, todas)) {
                clavesPermitidas.addAll(c.claves);
            }
        }

        // If nothing matches, the allowed set is empty and filtrarResultado returns an empty
        // result, so the page is empty.
        ResultadoIdentidadTecnicaUnificada filtrado = filtrarResultado(tecnica, cfg, clavesPermitidas);
        ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina = paginador.paginar(
                filtrado, cfg, paginaSolicitada, gruposPorPagina);
        return new Resultado(pagina, totalAntes, true, busqueda, todas);
    }

    private ResultadoIdentidadTecnicaUnificada filtrarResultado(
            ResultadoIdentidadTecnicaUnificada original,
            ConfiguracionRedIdentidadTecnicaVisual cfg,
            Set<String> clavesPermitidas) {
        ResultadoIdentidadTecnicaUnificada salida = new ResultadoIdentidadTecnicaUnificada();
        // The early return hands back a fresh result without the summary figures of the original.
        if (original == null || clavesPermitidas == null || clavesPermitidas.isEmpty()) {
            return salida;
        }
        List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos =
                new ArrayList<ResultadoVinculoIdentidadTecnicaUnificada>();
        for (ResultadoVinculoIdentidadTecnicaUnificada v : original.getVinculos()) {
            // A null type in the configuration lets links of every type through.
            if (v == null || (cfg.getTipo() != null && v.getTipo() != cfg.getTipo())) {
                continue;
            }
            String entidad = GeneradorRedIdentidadTecnicaAnalitica.claveEntidad(v);
            String tecnica = GeneradorRedIdentidadTecnicaAnalitica.claveTecnica(v);
            // Both endpoint keys must be allowed; this relies on claveEntidad and claveTecnica
            // producing the same strings as the node keys of the visible network.
            if (clavesPermitidas.contains(entidad) && clavesPermitidas.contains(tecnica)) {
                vinculos.add(v);
            }
        }
        salida.setVinculos(vinculos);
        // Summary counters are copied unchanged, so they still describe the unfiltered analysis.
        salida.setRegistrosConDatoTecnico(original.getRegistrosConDatoTecnico());
        salida.setImeiDistintos(original.getImeiDistintos());
        salida.setImsiDistintos(original.getImsiDistintos());
        salida.setIpRelevantes(original.getIpRelevantes());
        salida.setValoresPresentesEnAmbosRepositorios(original.getValoresPresentesEnAmbosRepositorios());
        salida.setAgrupamientosCompartidos(original.getAgrupamientosCompartidos());
        salida.setVariacionesEquipoSim(original.getVariacionesEquipoSim());
        salida.setVinculosVisualesTruncados(original.isVinculosVisualesTruncados());
        salida.setAnalisisIpTruncado(original.isAnalisisIpTruncado());
        salida.setAnalisisTecnicoAcotadoPorMemoria(original.isAnalisisTecnicoAcotadoPorMemoria());
        return salida;
    }

    // Agrupa los nodos en componentes conexos (recorrido en anchura) y conserva solo los que tienen aristas.
    private GrafoComponentes construirComponentes(RedRelacionalIntegradaVisual red) {
        LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo> nodos =
                new LinkedHashMap<String, RedRelacionalIntegradaVisual.Nodo>();
        LinkedHashMap<String, LinkedHashSet<String>> vecinos =
                new LinkedHashMap<String, LinkedHashSet<String>>();
        if (red != null) {
            for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
                // Nodes with a blank key are skipped; a repeated key replaces the earlier node and
                // resets its neighbour set.
                if (n == null || limpiar(n.getClave()).isEmpty()) continue;
                nodos.put(n.getClave(), n);
                vecinos.put(n.getClave(), new LinkedHashSet<String>());
            }
            for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
                // Edges with an unknown endpoint are ignored, and the sets collapse repeated
                // edges.
                if (a == null || !nodos.containsKey(a.getClaveA())
                        || !nodos.containsKey(a.getClaveB())) continue;
                vecinos.get(a.getClaveA()).add(a.getClaveB());
                vecinos.get(a.getClaveB()).add(a.getClaveA());
            }
        }

        List<Componente> componentes = new ArrayList<Componente>();
        // Insertion order makes component order follow node order, so pagination is repeatable.
        LinkedHashSet<String> pendientes = new LinkedHashSet<String>(nodos.keySet());
        while (!pendientes.isEmpty()) {
            String inicio = pendientes.iterator().next();
            Deque<String> cola = new ArrayDeque<String>();
            LinkedHashSet<String> claves = new LinkedHashSet<String>();
            cola.add(inicio);
            pendientes.remove(inicio);
            while (!cola.isEmpty()) {
                String actual = cola.removeFirst();
                claves.add(actual);
                for (String vecino : vecinos.getOrDefault(actual, new LinkedHashSet<String>())) {
                    // remove returns true only the first time, so each node is queued exactly
                    // once.
                    if (pendientes.remove(vecino)) {
                        cola.addLast(vecino);
                    }
                }
            }
            // Rescans all edges for each component. A lone node has 0 edges and is dropped, while
            // a node with a self-loop edge counts 1 and is kept.
            int aristas = 0;
            if (red != null) {
                for (RedRelacionalIntegradaVisual.Arista a : red.getAristas()) {
                    if (a == null) continue;
                    if (claves.contains(a.getClaveA()) && claves.contains(a.getClaveB())) {
                        aristas++;
                    }
                }
            }
            if (aristas > 0) {
                componentes.add(new Componente(claves));
            }
        }
        return new GrafoComponentes(nodos, componentes);
    }

    /**
     * Builds one space-separated string of normalized keys and labels and tests each term as a
     * substring. With todas every term must appear; otherwise one is enough.
     */
    private static boolean coincideBusqueda(Componente componente,
                                            Map<String, RedRelacionalIntegradaVisual.Nodo> nodos,
                                            List<String> terminos,
                                            boolean todas) {
        if (terminos == null || terminos.isEmpty()) return true;
        StringBuilder bolsa = new StringBuilder();
        for (String clave : componente.claves) {
            RedRelacionalIntegradaVisual.Nodo n = nodos.get(clave);
            bolsa.append(' ').append(normalizar(clave));
            if (n != null) {
                bolsa.append(' ').append(normalizar(n.getEtiqueta()));
            }
        }
        String texto = bolsa.toString();
        if (todas) {
            for (String termino : terminos) {
                if (!texto.contains(termino)) return false;
            }
            return true;
        }
        for (String termino : terminos) {
            if (texto.contains(termino)) return true;
        }
        return false;
    }

    private static List<String> terminosBusqueda(String busqueda) {
        LinkedHashSet<String> unicos = new LinkedHashSet<String>();
        String bruto = limpiar(busqueda);
        if (bruto.isEmpty()) return new ArrayList<String>();
        // Splits only on line breaks, commas, semicolons and pipes, so "juan perez" stays one
        // term; duplicates left after normalization keep their first position.
        for (String parte : bruto.split("[\\r\\n,;|]+")) {
            String n = normalizar(parte);
            if (!n.isEmpty()) unicos.add(n);
        }
        return new ArrayList<String>(unicos);
    }

    /**
     * Uses the same lowercasing and accent removal as the node text, so the term "jose" matches
     * "José".
     */
    private static String normalizar(String valor) {
        String s = limpiar(valor).toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "");
    }

    private static String limpiar(String s) { return s == null ? "" : s.trim(); }

    /**
     * Holds the nodes by key, used for label lookup, together with the components that have edges.
     */
    private static final class GrafoComponentes {
        private final Map<String, RedRelacionalIntegradaVisual.Nodo> nodos;
        private final List<Componente> componentes;

        private GrafoComponentes(Map<String, RedRelacionalIntegradaVisual.Nodo> nodos,
                                 List<Componente> componentes) {
            this.nodos = nodos == null ? Collections.<String, RedRelacionalIntegradaVisual.Nodo>emptyMap() : nodos;
            this.componentes = componentes == null ? Collections.<Componente>emptyList() : componentes;
        }
    }

    private static final class Componente {
        private final LinkedHashSet<String> claves;
        private Componente(Collection<String> claves) {
            // Copies the keys, so later changes to the caller's set do not affect the component.
            this.claves = new LinkedHashSet<String>(claves == null ? Collections.<String>emptyList() : claves);
        }
    }
}
