/*
 * Builds a multi-hop social network around one or more groups of root subscriber numbers. Relation
 * records come either from a DAO index or from a collection the caller supplies. The network is
 * expanded breadth-first, one level per step, for a depth of 1 to 5, and node and edge counts are
 * capped. From the result it derives node degrees, a sort order, a cyclomatic cycle count and
 * shortest paths between roots. Several root groups share one index loaded in a single scan, and
 * each group is expanded through a RecorredorRelaciones that yields the records touching the
 * current frontier. Thread interruption cancels the work, and any consumer returning false stops a
 * scan.
 */
package Servicios;

import DAO.ExploradorEntidad360DAO;

import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.ConsumidorRegistroRelacionSocial360;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.RegistroRelacionSocial360;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoCaminoRedSocial360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class ServicioRedSocialMultisalto360 {

    /**
     * Node cap: once nodos holds this many entries, new neighbours no longer get a level, the
     * record is skipped and the result is flagged truncated.
     */
    private static final int MAX_NODOS = 500;
    /**
     * Cap on distinct edges. Edges that already exist keep accumulating records after the cap is
     * reached.
     */
    private static final int MAX_ARISTAS = 1500;
    /**
     * Upper bound on the number of root-to-root paths reported.
     */
    private static final int MAX_CAMINOS = 50;

    private final ExploradorEntidad360DAO dao;
    private final NormalizadorNumeroAbonado normalizador;
    /**
     * Used only on the filtered scan, to set each record's analytic type before the configuration
     * filter reads it.
     */
    private final ServicioClasificacionRegistroAnalitico clasificador;

    public ServicioRedSocialMultisalto360() {
        this(new ExploradorEntidad360DAO(), new NormalizadorNumeroAbonado());
    }

    /**
     * Null dependencies are replaced with default instances. The classifier is always created
     * here, not injected.
     */
    ServicioRedSocialMultisalto360(
            ExploradorEntidad360DAO dao,
            NormalizadorNumeroAbonado normalizador) {
        this.dao = dao == null ? new ExploradorEntidad360DAO() : dao;
        this.normalizador = normalizador == null ? new NormalizadorNumeroAbonado() : normalizador;
        this.clasificador = new ServicioClasificacionRegistroAnalitico();
    }

    /**
     * Uses both sources and every other source, with no explicit source ids, and delegates to the
     * full overload.
     */
    public ResultadoRedSocialMultisalto360 construir(
            Set<String> raicesNormalizadas,
            Map<String, String> etiquetasRaices,
            int profundidad) {
        return construir(
                raicesNormalizadas,
                etiquetasRaices,
                profundidad,
                true,
                true,
                Collections.<Long>emptyList(),
                true);
    }

    /**
     * Runs the multi-group machinery with a single group and returns that group's result.
     */
    public ResultadoRedSocialMultisalto360 construir(
            Set<String> raicesNormalizadas,
            Map<String, String> etiquetasRaices,
            int profundidad,
            boolean incluirGeneral,
            boolean incluirOtrasFuentes,
            Collection<Long> idsFuentesOtras,
            boolean incluirTodasFuentesOtras) {
        // With no usable root, the DAO is never touched. construirInterno returns at once with
        // only the cleaned (empty) roots and the clamped depth, so the walker that yields nothing
        // is never called.
        if (limpiarClaves(raicesNormalizadas).isEmpty()) {
            return construirInterno(
                    raicesNormalizadas,
                    etiquetasRaices,
                    profundidad,
                    (frontera, consumidor) -> true);
        }
        // Copies the roots and labels into one-element lists, keeping insertion order, so they can
        // be passed as a single group.
        List<Set<String>> grupos = new ArrayList<Set<String>>();
        grupos.add(raicesNormalizadas == null
                ? Collections.<String>emptySet()
                : new LinkedHashSet<String>(raicesNormalizadas));
        List<Map<String, String>> etiquetas = new ArrayList<Map<String, String>>();
        etiquetas.add(etiquetasRaices == null
                ? Collections.<String, String>emptyMap()
                : new LinkedHashMap<String, String>(etiquetasRaices));
        List<ResultadoRedSocialMultisalto360> resultados = construirVarias(
                grupos, etiquetas, profundidad, incluirGeneral, incluirOtrasFuentes,
                idsFuentesOtras, incluirTodasFuentesOtras);
        return resultados.isEmpty()
                ? new ResultadoRedSocialMultisalto360()
                : resultados.get(0);
    }

    /**
     * Takes the directed-analysis configuration that is current for this thread from the cache.
     */
    public List<ResultadoRedSocialMultisalto360> construirVarias(
            List<? extends Set<String>> gruposRaices,
            List<? extends Map<String, String>> etiquetasPorGrupo,
            int profundidad,
            boolean incluirGeneral,
            boolean incluirOtrasFuentes,
            Collection<Long> idsFuentesOtras,
            boolean incluirTodasFuentesOtras) {
        return construirVariasConfigurado(
                gruposRaices,
                etiquetasPorGrupo,
                profundidad,
                incluirGeneral,
                incluirOtrasFuentes,
                idsFuentesOtras,
                incluirTodasFuentesOtras,
                CacheConfiguracionAnalisisDirigido360.obtenerActualHilo());
    }

    /**
     * Returns one result per group, in the same order as gruposRaices, so callers can match
     * results to groups by index.
     */
    private List<ResultadoRedSocialMultisalto360> construirVariasConfigurado(
            List<? extends Set<String>> gruposRaices,
            List<? extends Map<String, String>> etiquetasPorGrupo,
            int profundidad,
            boolean incluirGeneral,
            boolean incluirOtrasFuentes,
            Collection<Long> idsFuentesOtras,
            boolean incluirTodasFuentesOtras,
            ConfiguracionAnalisisDirigido360 configuracion) {
        List<ResultadoRedSocialMultisalto360> salida = new ArrayList<ResultadoRedSocialMultisalto360>();
        if (gruposRaices == null || gruposRaices.isEmpty()) {
            return salida;
        }
        // If every group is blank after cleaning, it returns one empty result per group without
        // opening the index or scanning any data.
        boolean hayRaiz = false;
        for (Set<String> grupo : gruposRaices) {
            if (!limpiarClaves(grupo).isEmpty()) {
                hayRaiz = true;
                break;
            }
        }
        if (!hayRaiz) {
            for (int i = 0; i < gruposRaices.size(); i++) {
                salida.add(new ResultadoRedSocialMultisalto360());
            }
            return salida;
        }
        // The index is loaded once and shared by every group. try-with-resources closes it after
        // all groups are built, on both success and cancellation.
        try (ExploradorEntidad360DAO.IndiceRelacionesSociales360 indice =
                     dao.crearIndiceRelacionesSociales360()) {
            // Works on a copy, so later changes to the caller's configuration can't affect this
            // run. A null configuration means the complete one.
            ConfiguracionAnalisisDirigido360 cfg = configuracion == null
                    ? ConfiguracionAnalisisDirigido360.completa()
                    : configuracion.copia();
            // A restricted period or type set forces the full unified scan, where each record is
            // classified and filtered. Otherwise the lighter relations-only scan is used with no
            // filtering.
            final boolean requiereFiltroCompleto = !cfg.isTodoPeriodo()
                    || !cfg.incluyeTodosLosTipos();
            boolean completo = requiereFiltroCompleto
                    ? dao.recorrerTodo(
                    incluirGeneral,
                    incluirOtrasFuentes,
                    idsFuentesOtras,
                    incluirTodasFuentesOtras,
                    registro -> agregarRelacionFiltrada(indice, registro, cfg))
                    : dao.recorrerRelacionesSociales(
                    incluirGeneral,
                    incluirOtrasFuentes,
                    idsFuentesOtras,
                    incluirTodasFuentesOtras,
                    registro -> {
                    // Returning false stops the DAO scan; the interrupt is then turned into a
                    // CancellationException below.
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    String a = normalizar(registro.getNumeroA());
                    String b = normalizar(registro.getNumeroB());
                    // Blank ends and self-relations are dropped. The index is keyed by normalized
                    // numbers while the stored record keeps the raw ones.
                    if (!a.isEmpty() && !b.isEmpty() && !a.equals(b)) {
                        indice.agregar(a, b, registro);
                    }
                    return true;
                    });
            // A scan that stopped early raises a CancellationException instead of yielding a
            // network built from partial data.
            if (!completo || Thread.currentThread().isInterrupted()) {
                throw new CancellationException(
                        "La construcción del índice relacional dirigido fue cancelada.");
            }
            // Called once, after every agregar and before any recorrerIncidentes traversal.
            indice.finalizarCarga();
            // Adapts the index to RecorredorRelaciones: each call feeds the consumer the records
            // incident to the given frontier.
            RecorredorRelaciones recorredor = indice::recorrerIncidentes;
            for (int i = 0; i < gruposRaices.size(); i++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException(
                            "La construcción de la red dirigida fue cancelada.");
                }
                Set<String> raices = gruposRaices.get(i);
                // A group with no usable root still gets an empty result, which keeps output
                // positions aligned with the input groups.
                if (limpiarClaves(raices).isEmpty()) {
                    salida.add(new ResultadoRedSocialMultisalto360());
                    continue;
                }
                                // The label list may be shorter than the group list or hold nulls;
                                // a missing entry becomes an empty map.
                                Map<String, String> etiquetas = etiquetasPorGrupo == null
                                        || i >= etiquetasPorGrupo.size()
                                        || etiquetasPorGrupo.get(i) == null
                                ? Collections.<String, String>emptyMap()
                                : etiquetasPorGrupo.get(i);
                salida.add(construirInterno(raices, etiquetas, profundidad, recorredor));
            }
            return salida;
        }
    }

    /**
     * Builds the network from caller-supplied records without the DAO. The copy is taken once, and
     * every BFS step rescans all of it, so the cost is roughly depth times the number of records.
     */
    public ResultadoRedSocialMultisalto360 construirDesdeRegistros(
            Set<String> raicesNormalizadas,
            Map<String, String> etiquetasRaices,
            int profundidad,
            Collection<RegistroRelacionSocial360> registros) {
        List<RegistroRelacionSocial360> copia = registros == null
                ? Collections.<RegistroRelacionSocial360>emptyList()
                : new ArrayList<RegistroRelacionSocial360>(registros);
        return construirInterno(raicesNormalizadas, etiquetasRaices, profundidad,
                (frontera, consumidor) -> {
            for (RegistroRelacionSocial360 r : copia) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                String a = normalizar(r.getNumeroA());
                String b = normalizar(r.getNumeroB());
                // The consumer sees only records with a normalized end in the frontier. A false
                // from the consumer aborts this step's scan.
                if ((frontera.contains(a) || frontera.contains(b))
                        && !consumidor.aceptar(r)) {
                    return false;
                }
            }
            return true;
                });
    }

    /**
     * Returns true to keep the scan going in every case except interruption. Null records and
     * rejected records are simply skipped.
     */
    private boolean agregarRelacionFiltrada(
            ExploradorEntidad360DAO.IndiceRelacionesSociales360 indice,
            RegistroAnaliticoUnificado registro,
            ConfiguracionAnalisisDirigido360 configuracion) {
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        if (registro == null) {
            return true;
        }
        // Classification runs first because aceptaRegistro reads the analytic type, which is
        // written back onto the registro itself.
        registro.setTipoAnalitico(clasificador.clasificar(registro));
        if (configuracion != null
                && !configuracion.aceptaRegistro(
                registro.getMomentoTemporal(),
                registro.getTipoAnalitico())) {
            return true;
        }
                // Prefers the normalized origin and destination and falls back to the raw numbers.
                // The visible values are stored for display, while their normalized forms key the
                // index.
                String aVisible = preferir(registro.getOrigenNormalizado(), registro.getNumeroA());
                String bVisible = preferir(registro.getDestinoNormalizado(), registro.getNumeroB());
                String a = normalizar(aVisible);
                String b = normalizar(bVisible);
        if (a.isEmpty() || b.isEmpty() || a.equals(b)) {
            return true;
        }
        // Copies into a relation record only the fields the network and evidence references use.
        RegistroRelacionSocial360 rr = new RegistroRelacionSocial360();
        rr.setOrigenDatos(registro.getOrigenDatos());
        rr.setIdEvento(registro.getIdEvento());
        rr.setIdFuente(registro.getIdFuenteOtra());
        rr.setIdRegistro(registro.getIdRegistroOtraFuente());
        rr.setNumeroA(aVisible);
        rr.setNumeroB(bVisible);
        rr.setFechaHora(registro.getFechaHora());
        indice.agregar(a, b, rr);
        return true;
    }

    /**
     * Breadth-first expansion from the roots. nivel holds each key's BFS level, nodos and aristas
     * hold per-node and per-pair accumulators, and frontera holds the keys to expand in the next
     * step.
     */
    private ResultadoRedSocialMultisalto360 construirInterno(
            Set<String> raicesNormalizadas,
            Map<String, String> etiquetasRaices,
            int profundidad,
            RecorredorRelaciones recorredor) {
        LinkedHashSet<String> raices = limpiarClaves(raicesNormalizadas);
        ResultadoRedSocialMultisalto360 salida = new ResultadoRedSocialMultisalto360();
        salida.setRaices(raices);
        // Clamps the depth to 1..5: for example, 0 becomes 1 and 9 becomes 5. The clamped value
        // also bounds the loop below.
        salida.setProfundidadSolicitada(Math.max(1, Math.min(5, profundidad)));
        if (raices.isEmpty()) {
            return salida;
        }
        LinkedHashMap<String, Integer> nivel = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, AcNodo> nodos = new LinkedHashMap<String, AcNodo>();
        LinkedHashMap<String, AcArista> aristas = new LinkedHashMap<String, AcArista>();
        LinkedHashSet<String> frontera = new LinkedHashSet<String>();
        // Roots start at level 0 and form the first frontier. A non-blank trimmed label becomes
        // the visible name, which incorporar will not overwrite later.
        for (String raiz : raices) {
            nivel.put(raiz, 0);
            frontera.add(raiz);
            AcNodo n = nodos.computeIfAbsent(raiz, k -> new AcNodo(k));
            n.raiz = true;
            n.nivel = 0;
            String etiqueta = etiquetasRaices == null ? null : etiquetasRaices.get(raiz);
            if (etiqueta != null && !etiqueta.trim().isEmpty()) {
                n.visible = etiqueta.trim();
            }
        }
        // A one-element array lets the lambda set the truncation flag.
        boolean[] truncada = new boolean[] { false };
        // Stops after the clamped depth, when no new keys were found, or on interruption.
        for (int paso = 1;
             paso <= salida.getProfundidadSolicitada()
                     && !frontera.isEmpty()
                     && !Thread.currentThread().isInterrupted();
             paso++) {
            int nivelFrente = paso - 1;
            // Works from a snapshot of the frontier. Keys discovered in this step go into
            // siguiente, so they are expanded only in the next step.
            LinkedHashSet<String> frenteActual = new LinkedHashSet<String>(frontera);
            LinkedHashSet<String> siguiente = new LinkedHashSet<String>();
            recorredor.recorrer(frenteActual, registro -> {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                String a = normalizar(registro.getNumeroA());
                String b = normalizar(registro.getNumeroB());
                if (a.isEmpty() || b.isEmpty() || a.equals(b)) {
                    return true;
                }
                boolean aFrente = frenteActual.contains(a);
                boolean bFrente = frenteActual.contains(b);
                // The walker may yield records beyond the frontier; those are ignored here.
                if (!aFrente && !bFrente) {
                    return true;
                }
                // An unseen end next to a frontier key gets level nivelFrente + 1. The cap is
                // checked against nodos, which only gains entries when an edge is recorded.
                if (!nivel.containsKey(a) && bFrente) {
                    if (nodos.size() >= MAX_NODOS) {
                        truncada[0] = true;
                        return true;
                    }
                    nivel.put(a, nivelFrente + 1);
                    siguiente.add(a);
                }
                if (!nivel.containsKey(b) && aFrente) {
                    if (nodos.size() >= MAX_NODOS) {
                        truncada[0] = true;
                        return true;
                    }
                    nivel.put(b, nivelFrente + 1);
                    siguiente.add(b);
                }
                // A null level means the cap blocked one end, so the record can't form an edge.
                Integer na = nivel.get(a);
                Integer nb = nivel.get(b);
                if (na == null || nb == null) {
                    return true;
                }
                // Keeps a record only if its lower level is this step's level. For example, at
                // step 2 (front level 1), a record between a root (0) and a level-1 key is skipped
                // because step 1 already counted it, while a record between two level-1 keys or
                // between levels 1 and 2 is kept.
                if (Math.min(na, nb) != nivelFrente) {
                    return true;
                }
                // The unordered pair key merges A–B and B–A into one edge. The edge cap applies
                // only when creating a new pair.
                String clavePar = par(a, b);
                AcArista ac = aristas.get(clavePar);
                if (ac == null) {
                    if (aristas.size() >= MAX_ARISTAS) {
                        truncada[0] = true;
                        return true;
                    }
                    ac = new AcArista(a, b);
                    aristas.put(clavePar, ac);
                }
                ac.incorporar(registro);
                // Nodes are created only once they join an edge. The raw numbers supply the
                // visible text when no label was set.
                AcNodo nodoA = nodos.computeIfAbsent(a, AcNodo::new);
                AcNodo nodoB = nodos.computeIfAbsent(b, AcNodo::new);
                nodoA.nivel = na;
                nodoB.nivel = nb;
                nodoA.incorporar(registro.getNumeroA(), registro.getOrigenDatos());
                nodoB.incorporar(registro.getNumeroB(), registro.getOrigenDatos());
                return true;
            });
            frontera = siguiente;
            // Stops early only when truncation occurred and both caps are full. Otherwise it
            // continues, since one cap may still leave room.
            if (truncada[0] && nodos.size() >= MAX_NODOS && aristas.size() >= MAX_ARISTAS) {
                break;
            }
        }
        // Each pair counts once per endpoint, so a node's degree is its number of distinct
        // neighbours.
        Map<String, Integer> grados = new HashMap<String, Integer>();
        for (AcArista a : aristas.values()) {
            grados.merge(a.a, 1, Integer::sum);
            grados.merge(a.b, 1, Integer::sum);
        }
        List<NodoRedAnaliticaUnificada> nodosSalida =
                new ArrayList<NodoRedAnaliticaUnificada>();
        for (AcNodo ac : nodos.values()) {
            NodoRedAnaliticaUnificada n = new NodoRedAnaliticaUnificada();
            n.setClave(ac.clave);
            n.setEtiqueta(ac.visible.isEmpty() ? ac.clave : ac.visible);
            n.setRaizConsulta(ac.raiz);
            n.setProfundidadConsulta(ac.nivel);
            n.setPresenteEnGeneral(ac.general);
            n.setPresenteEnOtrasFuentes(ac.otras);
            n.setRegistros(ac.registros);
            n.setGrado(grados.getOrDefault(ac.clave, 0));
            nodosSalida.add(n);
        }
        // Roots first, then by level (an unset -1 sorts last), then by degree descending, then by
        // label ignoring case.
        nodosSalida.sort(Comparator
                .comparing(NodoRedAnaliticaUnificada::isRaizConsulta).reversed()
                .thenComparingInt(n -> n.getProfundidadConsulta() < 0
                        ? Integer.MAX_VALUE : n.getProfundidadConsulta())
                .thenComparing(Comparator.comparingInt(
                        NodoRedAnaliticaUnificada::getGrado).reversed())
                .thenComparing(NodoRedAnaliticaUnificada::getEtiqueta,
                        String.CASE_INSENSITIVE_ORDER));
        List<ResultadoAristaRedSocial360> aristasSalida =
                new ArrayList<ResultadoAristaRedSocial360>();
        for (AcArista ac : aristas.values()) {
            aristasSalida.add(ac.construir(nodos));
        }
        // Heaviest edges first. List.sort is stable, so ties keep their discovery order.
        aristasSalida.sort(Comparator.comparingLong(
                ResultadoAristaRedSocial360::getRegistros).reversed());
        // Takes the maximum over every key given a level, including keys whose edges were later
        // blocked by a cap.
        int profundidadAlcanzada = 0;
        for (Integer n : nivel.values()) {
            if (n != null) {
                profundidadAlcanzada = Math.max(profundidadAlcanzada, n);
            }
        }
        salida.setNodos(nodosSalida);
        salida.setAristas(aristasSalida);
        salida.setProfundidadAlcanzada(profundidadAlcanzada);
        // The cycle count and the paths below both use only the edges that made it into the
        // output.
        salida.setCierresCiclo(calcularCierresCiclo(nodos.keySet(), aristasSalida));
        salida.setTruncada(truncada[0]);
        salida.setCaminosEntreRaices(calcularCaminos(raices, aristasSalida, nodos));
        return salida;
    }

    /**
     * For example, 4 nodes in a square with 4 edges and 1 component give 4 - 4 + 1 = 1, while any
     * tree gives 0.
     */
    private long calcularCierresCiclo(
            Set<String> nodos,
            List<ResultadoAristaRedSocial360> aristas) {
        // With no nodes or no edges, the count is zero.
        if (nodos == null || nodos.isEmpty() || aristas == null || aristas.isEmpty()) {
            return 0L;
        }
        Map<String, Set<String>> ady = construirAdyacencia(aristas);
        Set<String> vistos = new HashSet<String>();
        int componentes = 0;
        // BFS over the undirected adjacency counts connected components. A node with no edges
        // counts as its own component.
        for (String inicio : nodos) {
            if (!vistos.add(inicio)) {
                continue;
            }
            componentes++;
            ArrayDeque<String> cola = new ArrayDeque<String>();
            cola.add(inicio);
            while (!cola.isEmpty()) {
                String actual = cola.removeFirst();
                for (String sig : ady.getOrDefault(actual, Collections.<String>emptySet())) {
                    if (vistos.add(sig)) {
                        cola.addLast(sig);
                    }
                }
            }
        }
                // Número ciclomático: aristas - nodos + componentes conexas.
                return Math.max(0L, (long) aristas.size() - nodos.size() + componentes);
    }

    /**
     * For each root pair (i, j) with i < j, in root order, it records one shortest path, stopping
     * at MAX_CAMINOS. Three roots give three pairs, and unreachable pairs are skipped.
     */
    private List<ResultadoCaminoRedSocial360> calcularCaminos(
            Set<String> raices,
            List<ResultadoAristaRedSocial360> aristas,
            Map<String, AcNodo> nodos) {
        if (raices == null || raices.size() < 2) {
            return Collections.emptyList();
        }
        Map<String, Set<String>> ady = construirAdyacencia(aristas);
        List<String> lista = new ArrayList<String>(raices);
        List<ResultadoCaminoRedSocial360> salida = new ArrayList<ResultadoCaminoRedSocial360>();
        for (int i = 0; i < lista.size() && salida.size() < MAX_CAMINOS; i++) {
            for (int j = i + 1; j < lista.size() && salida.size() < MAX_CAMINOS; j++) {
                // Returns an empty path when a root is missing from the edges or the two roots are
                // not connected.
                List<String> camino = caminoMinimo(lista.get(i), lista.get(j), ady);
                if (camino.isEmpty()) {
                    continue;
                }
                ResultadoCaminoRedSocial360 c = new ResultadoCaminoRedSocial360();
                // The endpoints and every hop are shown by visible label, falling back to the key.
                c.setOrigen(visible(lista.get(i), nodos));
                c.setDestino(visible(lista.get(j), nodos));
                List<String> visibles = new ArrayList<String>();
                for (String k : camino) {
                    visibles.add(visible(k, nodos));
                }
                c.setNodos(visibles);
                salida.add(c);
            }
        }
        return salida;
    }

    /**
     * Adds each edge in both directions. LinkedHashSet drops duplicates and keeps edge order, so
     * BFS meets the neighbours of heavier edges first.
     */
    private Map<String, Set<String>> construirAdyacencia(
            List<ResultadoAristaRedSocial360> aristas) {
        Map<String, Set<String>> ady = new HashMap<String, Set<String>>();
        if (aristas == null) {
            return ady;
        }
        for (ResultadoAristaRedSocial360 a : aristas) {
            ady.computeIfAbsent(a.getClaveA(), k -> new LinkedHashSet<String>())
                    .add(a.getClaveB());
            ady.computeIfAbsent(a.getClaveB(), k -> new LinkedHashSet<String>())
                    .add(a.getClaveA());
        }
        return ady;
    }

    /**
     * Plain BFS that stores each key's predecessor in anterior and walks back from the destination
     * once it is reached. With edges A–B and B–C, searching from A gives C→B→A, reversed to [A, B,
     * C].
     */
    private List<String> caminoMinimo(
            String origen,
            String destino,
            Map<String, Set<String>> ady) {
        // When both ends are the same key, the path is that single key.
        if (origen.equals(destino)) {
            return Collections.singletonList(origen);
        }
        ArrayDeque<String> cola = new ArrayDeque<String>();
        Map<String, String> anterior = new HashMap<String, String>();
        Set<String> vistos = new HashSet<String>();
        cola.add(origen);
        vistos.add(origen);
        while (!cola.isEmpty()) {
            String actual = cola.removeFirst();
            for (String sig : ady.getOrDefault(actual, Collections.<String>emptySet())) {
                // A key is marked as seen when it is queued, so each key enters the queue at most
                // once and its first predecessor is kept.
                if (!vistos.add(sig)) {
                    continue;
                }
                anterior.put(sig, actual);
                if (sig.equals(destino)) {
                    ArrayList<String> camino = new ArrayList<String>();
                    for (String x = destino; x != null; x = anterior.get(x)) {
                        camino.add(x);
                        if (x.equals(origen)) {
                            break;
                        }
                    }
                    Collections.reverse(camino);
                    return camino;
                }
                cola.addLast(sig);
            }
        }
        return Collections.emptyList();
    }

    private String visible(String clave, Map<String, AcNodo> nodos) {
        AcNodo n = nodos.get(clave);
        return n == null || n.visible.isEmpty() ? clave : n.visible;
    }

    /**
     * Trims, upper-cases with Locale.ROOT to avoid locale-specific case rules, drops blanks and
     * removes duplicates in order. For example, {" ab ", "AB"} becomes {"AB"}.
     */
    private LinkedHashSet<String> limpiarClaves(Set<String> valores) {
        LinkedHashSet<String> s = new LinkedHashSet<String>();
        if (valores != null) {
            for (String v : valores) {
                String k = limpiar(v).toUpperCase(Locale.ROOT);
                if (!k.isEmpty()) {
                    s.add(k);
                }
            }
        }
        return s;
    }

    /**
     * Returns the first non-blank trimmed value, otherwise the second one trimmed, or an empty
     * string when both are null.
     */
    private static String preferir(String a, String b) {
        String x = a == null ? "" : a.trim();
        return x.isEmpty() ? (b == null ? "" : b.trim()) : x;
    }

    /**
     * Upper-cases the normalizer's output the same way limpiarClaves treats roots, so record keys
     * and root keys can be compared directly.
     */
    private String normalizar(String v) {
        return limpiar(normalizador.normalizar(v)).toUpperCase(Locale.ROOT);
    }

    /**
     * Orders the two keys lexicographically, so ("B", "A") and ("A", "B") both give "A|B".
     */
    private String par(String a, String b) {
        return a.compareTo(b) <= 0 ? a + '|' + b : b + '|' + a;
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * The implementation feeds the consumer records for the given frontier and returns false when
     * it stopped early.
     */
    @FunctionalInterface
    private interface RecorredorRelaciones {
        boolean recorrer(
                Collection<String> frontera,
                ConsumidorRegistroRelacionSocial360 consumidor);
    }

    /**
     * Per-node accumulator. nivel stays -1 until set, and registros counts the accepted records on
     * edges touching this node.
     */
    private static final class AcNodo {
        private final String clave;
        private String visible = "";
        private boolean raiz;
        private int nivel = -1;
        private boolean general;
        private boolean otras;
        private long registros;

        private AcNodo(String clave) {
            this.clave = clave;
        }

        /**
         * The first non-blank raw number becomes the visible name unless a label already filled
         * it. The source flags only ever turn on.
         */
        private void incorporar(String valorVisible, OrigenRegistroAnalitico origen) {
            String v = limpiar(valorVisible);
            if (visible.isEmpty() && !v.isEmpty()) {
                visible = v;
            }
            general |= origen == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
            otras |= origen == OrigenRegistroAnalitico.OTRAS_FUENTES;
            registros++;
        }
    }

    /**
     * Per-pair accumulator holding counts, the time span and capped evidence for one undirected
     * edge.
     */
    private static final class AcArista {
        private final String a;
        private final String b;
        private long total;
        private long general;
        private long otras;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private final List<ReferenciaRegistroAnalitico> evidencias =
                new ArrayList<ReferenciaRegistroAnalitico>();

        private AcArista(String a, String b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Any origin other than OTRAS_FUENTES, including null, counts as general. Records without
         * a moment leave the time span unchanged. Evidence stops at 128 references while the
         * totals keep counting.
         */
        private void incorporar(RegistroRelacionSocial360 r) {
            total++;
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                otras++;
            } else {
                general++;
            }
            LocalDateTime m = r.getMomento();
            if (m != null) {
                if (primera == null || m.isBefore(primera)) {
                    primera = m;
                }
                if (ultima == null || m.isAfter(ultima)) {
                    ultima = m;
                }
            }
            if (evidencias.size() < 128) {
                evidencias.add(r.referencia());
            }
        }

        /**
         * Each endpoint's display name is the node's visible text when it has one, otherwise the
         * raw key.
         */
        private ResultadoAristaRedSocial360 construir(Map<String, AcNodo> nodos) {
            ResultadoAristaRedSocial360 r = new ResultadoAristaRedSocial360();
            r.setClaveA(a);
            r.setClaveB(b);
            r.setEntidadA(nodos.containsKey(a) && !nodos.get(a).visible.isEmpty()
                    ? nodos.get(a).visible : a);
            r.setEntidadB(nodos.containsKey(b) && !nodos.get(b).visible.isEmpty()
                    ? nodos.get(b).visible : b);
            r.setRegistros(total);
            r.setGeneral(general);
            r.setOtrasFuentes(otras);
            r.setPrimera(primera);
            r.setUltima(ultima);
            for (ReferenciaRegistroAnalitico e : evidencias) {
                r.agregarEvidencia(e);
            }
            return r;
        }
    }
}
