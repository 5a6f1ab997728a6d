/*
 * Finds groups of trips from at least a given number of distinct entities in which every pair of
 * trips is a recorded coincidence on the same territorial signature. It works only from pairwise
 * coincidences already computed. analizar sorts each pair into buckets (Firma) keyed by group type
 * and origin/destination key, and each bucket is an undirected graph of trip nodes. Maximal
 * cliques of that graph with enough entities become groups. Buckets run in the declaration order
 * of the group-type enum, and an identical trip set is emitted only once, so the earlier type
 * wins. Groups are then ranked, capped, numbered and given the exact union of their pairs'
 * reference queries.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.FirmaTerritorialCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;
import Modelo.Analisis.TipoGrupoViajesCoincidentesAnalitico;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Deriva grupos de tres o más entidades cuyos viajes coinciden todos entre sí, a partir de las
 * coincidencias de viajes por pares ya calculadas (sin consultar la Base de Datos). Un grupo
 * exige que cada par de sus viajes sea compatible sobre la misma firma territorial: A-B y B-C
 * no forman grupo sin A-C.
 */
public final class ServicioGruposViajesCoincidentesAnaliticos {

    /**
     * Cap on returned groups: after ranking, the rest are dropped and the result is flagged as
     * bounded.
     */
    private static final int MAX_GRUPOS_VISIBLES = 500;
    /** Bound on the clique search steps per territorial signature. */
    private static final int MAX_PASOS_BUSQUEDA = 200_000;

    /**
     * Precondition: minimoEntidades lies in 3..50, otherwise IllegalArgumentException. A null or
     * empty collection returns a fresh result without setting the evaluated-signature count or the
     * bounded flag.
     */
    public ResultadoGruposViajesCoincidentesAnalitico analizar(
            Collection<ResultadoCoincidenciaViajeAnalitico> coincidencias,
            int minimoEntidades) {
        if (minimoEntidades < 3 || minimoEntidades > 50) {
            throw new IllegalArgumentException("La cantidad mínima de entidades debe estar entre 3 y 50.");
        }
        ResultadoGruposViajesCoincidentesAnalitico salida = new ResultadoGruposViajesCoincidentesAnalitico();
        if (coincidencias == null || coincidencias.isEmpty()) {
            return salida;
        }

        // One bucket per group type and shared territory. A pair with common origin and destination
        // is also a shared departure and a shared arrival, so it enters the three buckets; the
        // corridor reading is kept first when the same trips qualify under several.
        LinkedHashMap<String, Firma> firmas = new LinkedHashMap<>();
        for (ResultadoCoincidenciaViajeAnalitico c : coincidencias) {
            // Null pairs and pairs without a type are skipped silently.
            if (c == null || c.getTipo() == null) continue;
            // Computed once per pair. A bucket keeps the Territorio of the pair that created it,
            // so its display texts come from that first pair.
            Territorio t = territorio(c);
            switch (c.getTipo()) {
                case ORIGEN_Y_DESTINO_COINCIDENTES:
                    firma(firmas, TipoGrupoViajesCoincidentesAnalitico.CORREDOR_MULTIPLE,
                            "O:" + t.claveOrigen + "|D:" + t.claveDestino, t).agregar(c);
                    firma(firmas, TipoGrupoViajesCoincidentesAnalitico.CONVERGENCIA_MULTIPLE_DESTINO,
                            "D:" + t.claveDestino, t).agregar(c);
                    firma(firmas, TipoGrupoViajesCoincidentesAnalitico.SALIDA_MULTIPLE,
                            "O:" + t.claveOrigen, t).agregar(c);
                    break;
                case CONVERGENCIA_DESTINO:
                    firma(firmas, TipoGrupoViajesCoincidentesAnalitico.CONVERGENCIA_MULTIPLE_DESTINO,
                            "D:" + t.claveDestino, t).agregar(c);
                    break;
                case SALIDA_COMUN_DIVERGENCIA:
                    firma(firmas, TipoGrupoViajesCoincidentesAnalitico.SALIDA_MULTIPLE,
                            "O:" + t.claveOrigen, t).agregar(c);
                    break;
                default:
                    // Intermediate stretches have no shared end, so they form no collective group.
                    break;
            }
        }
        // Counts buckets, not pairs: a single origin-and-destination pair alone yields three.
        salida.setFirmasEvaluadas(firmas.size());

        List<Firma> ordenadas = new ArrayList<>(firmas.values());
        // List.sort is stable, so buckets of the same type keep their first-seen order. Ordering
        // by ordinal decides which type emits a shared trip set first.
        ordenadas.sort(Comparator.comparingInt(f -> f.tipo.ordinal()));
        Set<String> conjuntosEmitidos = new HashSet<>();
        List<ResultadoGrupoViajesCoincidentesAnalitico> grupos = new ArrayList<>();
        boolean acotado = false;
        for (Firma f : ordenadas) {
            // Checked only between buckets. Groups already found are kept and flagged as bounded,
            // and the interrupt flag is left set because isInterrupted does not clear it.
            if (Thread.currentThread().isInterrupted()) {
                acotado = true;
                break;
            }
            List<Set<String>> cliques = f.cliquesMaximales(minimoEntidades);
            // Sticky across buckets: one truncated search marks the whole result as bounded.
            acotado |= f.busquedaAcotada;
            for (Set<String> clique : cliques) {
                // Key from the sorted node ids. Example: clique {B, A, C} gives A, B, C joined
                // with the separator. The same trips found again in a later bucket produce the
                // same key and are skipped.
                String clave = String.join("\u001E", new TreeSet<>(clique));
                if (!conjuntosEmitidos.add(clave)) continue;
                grupos.add(f.construirGrupo(clique));
            }
        }

        // Ranking: more entities first, then more compatible pairs, then earliest start, with
        // groups without a start last.
        grupos.sort(Comparator.comparingInt(ResultadoGrupoViajesCoincidentesAnalitico::getCantidadEntidades).reversed()
                .thenComparing(Comparator.comparingInt(ResultadoGrupoViajesCoincidentesAnalitico::getParesCompatibles).reversed())
                .thenComparing(ResultadoGrupoViajesCoincidentesAnalitico::getDesde,
                        Comparator.nullsLast(Comparator.naturalOrder())));
        // Truncation happens after sorting, so the top-ranked groups are the ones kept.
        if (grupos.size() > MAX_GRUPOS_VISIBLES) {
            grupos = new ArrayList<>(grupos.subList(0, MAX_GRUPOS_VISIBLES));
            acotado = true;
        }
        // Ids follow the final ranking: the 7th group gets VGRUPO-0007. The id is set before
        // asociarConsultaExactaGrupo because the query title uses it.
        int n = 1;
        for (ResultadoGrupoViajesCoincidentesAnalitico g : grupos) {
            g.setId(String.format(Locale.ROOT, "VGRUPO-%04d", n++));
            asociarConsultaExactaGrupo(g);
            salida.agregar(g);
        }
        salida.setResultadosAcotados(acotado);
        return salida;
    }

    /**
     * The group's documentary universe is the exact union of the universes of its pairs, each under
     * its own coincidence id, so no record outside the compared trips is added.
     */
    private void asociarConsultaExactaGrupo(ResultadoGrupoViajesCoincidentesAnalitico g) {
        List<ConsultaReferenciasContextualesAnaliticas> partes = new ArrayList<>();
        // Coincidence ids, kept index-aligned with partes so part i belongs to id i.
        List<String> grupos = new ArrayList<>();
        for (ResultadoCoincidenciaViajeAnalitico c : g.getCoincidencias()) {
            ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(c);
            // Pairs without a registered query are skipped. If none of the pairs has one, the
            // group gets no query at all.
            if (q == null) continue;
            partes.add(q);
            grupos.add(c.getId());
        }
        if (partes.isEmpty()) return;
        ContextoConsultaReferenciasResultadoAnalitico.asociar(g,
                ConsultaReferenciasContextualesAnaliticas.unionExacta(
                        "Grupo de viajes coincidentes · " + g.getId(),
                        g.getTipoVisible() + " · " + g.getCantidadEntidades() + " entidades · viajes: "
                                + g.getViajesVisible() + ". Unión exacta de los pares compatibles del grupo.",
                        partes, grupos));
    }

    private static Firma firma(Map<String, Firma> firmas, TipoGrupoViajesCoincidentesAnalitico tipo,
                               String clave, Territorio t) {
        // The type name prefixes the key, so the same territory under two types forms two buckets.
        // The Territorio argument is used only when the bucket is first created.
        return firmas.computeIfAbsent(tipo.name() + "|" + clave, k -> new Firma(tipo, t));
    }

    /**
     * Uses the registered territorial signature; without one, the comparison level plus the pair
     * of places in sorted order stands in, so swapping trips A and B gives the same key.
     */
    private static Territorio territorio(ResultadoCoincidenciaViajeAnalitico c) {
        // Signature registered for this pair, or null when none exists. Each of its four fields
        // may still be blank and fall back separately below.
        FirmaTerritorialCoincidenciaViajeAnalitico f = CacheFirmasCoincidenciasViajesAnalisis.obtener(c);
        Territorio t = new Territorio();
        if (f != null) {
            t.claveOrigen = norm(f.getClaveOrigen());
            t.claveDestino = norm(f.getClaveDestino());
            t.textoOrigen = limpiar(f.getTextoOrigen());
            t.textoDestino = limpiar(f.getTextoDestino());
        }
        if (t.claveOrigen.isEmpty()) {
            // Fallback key is the level name, a colon and the sorted place pair, e.g. level X with
            // "b" and "A" gives "X:A|B".
            t.claveOrigen = c.getNivelOrigen().name() + ':' + parTexto(c.getOrigenA(), c.getOrigenB());
        }
        if (t.claveDestino.isEmpty()) {
            t.claveDestino = c.getNivelDestino().name() + ':' + parTexto(c.getDestinoA(), c.getDestinoB());
        }
        if (t.textoOrigen.isEmpty()) t.textoOrigen = limpiar(c.getOrigenA());
        if (t.textoDestino.isEmpty()) t.textoDestino = limpiar(c.getDestinoA());
        return t;
    }

    /**
     * Order-independent pair text. Example: ("madrid ", "Barcelona") normalises to MADRID and
     * BARCELONA, and BARCELONA sorts first, so the result is "BARCELONA|MADRID".
     */
    private static String parTexto(String a, String b) {
        String x = norm(a);
        String y = norm(b);
        return x.compareTo(y) <= 0 ? x + '|' + y : y + '|' + x;
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the default locale, so keys match on every
     * machine.
     */
    private static String norm(String v) {
        return limpiar(v).toUpperCase(Locale.ROOT);
    }

    /**
     * Fields start empty so territorio can test isEmpty instead of null.
     */
    private static final class Territorio {
        String claveOrigen = "";
        String claveDestino = "";
        String textoOrigen = "";
        String textoDestino = "";
    }

    /**
     * Compatibility graph of one territorial signature: nodes are trips (entity + trip id), edges
     * are coincidences between trips of different entities.
     */
    private static final class Firma {
        final TipoGrupoViajesCoincidentesAnalitico tipo;
        final Territorio territorio;
        /**
         * Undirected adjacency: every edge is stored in both directions.
         */
        final LinkedHashMap<String, LinkedHashSet<String>> adyacencia = new LinkedHashMap<>();
        /**
         * Normalised entity of each trip node, fixed by the first pair that mentions it.
         */
        final LinkedHashMap<String, String> entidadPorNodo = new LinkedHashMap<>();
        /**
         * First coincidence per unordered node pair, keyed by arista so the direction does not
         * matter.
         */
        final LinkedHashMap<String, ResultadoCoincidenciaViajeAnalitico> porArista = new LinkedHashMap<>();
        boolean busquedaAcotada;
        /**
         * Counts bronKerbosch calls over the whole search of this bucket. It is never reset, which
         * is safe because each bucket is searched once.
         */
        int pasos;

        Firma(TipoGrupoViajesCoincidentesAnalitico tipo, Territorio territorio) {
            this.tipo = tipo;
            this.territorio = territorio;
        }

        /**
         * Pairs with a blank entity or the same entity on both sides are ignored. Node keys start
         * with their entity, so two trips of one entity are never adjacent and every clique has
         * one trip per entity.
         */
        void agregar(ResultadoCoincidenciaViajeAnalitico c) {
            String entidadA = norm(c.getEntidadA());
            String entidadB = norm(c.getEntidadB());
            if (entidadA.isEmpty() || entidadB.isEmpty() || entidadA.equals(entidadB)) return;
            String a = entidadA + "\u001F" + norm(c.getViajeA());
            String b = entidadB + "\u001F" + norm(c.getViajeB());
            entidadPorNodo.putIfAbsent(a, entidadA);
            entidadPorNodo.putIfAbsent(b, entidadB);
            adyacencia.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
            adyacencia.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
            // A repeated pair adds no new edge (the sets ignore duplicates), and the edge keeps
            // its first coincidence.
            porArista.putIfAbsent(arista(a, b), c);
        }

        /**
         * Maximal cliques (Bron–Kerbosch with pivot) holding at least minimo distinct entities.
         * The search stops after MAX_PASOS_BUSQUEDA steps and marks the signature as bounded.
         */
        List<Set<String>> cliquesMaximales(int minimo) {
            List<Set<String>> salida = new ArrayList<>();
            LinkedHashSet<String> candidatos = new LinkedHashSet<>();
            // Degree pruning example: with minimo 3, only trips with at least 2 partners start as
            // candidates. Pruned trips still appear in neighbour sets, but intersections with p
            // exclude them.
            for (Map.Entry<String, LinkedHashSet<String>> e : adyacencia.entrySet()) {
                // A trip with fewer than minimo - 1 partners can never be in a group.
                if (e.getValue().size() >= minimo - 1) candidatos.add(e.getKey());
            }
            bronKerbosch(new LinkedHashSet<>(), candidatos, new LinkedHashSet<>(), minimo, salida);
            return salida;
        }

        /**
         * r is the growing clique, p the nodes adjacent to all of r still to try, and x the nodes
         * adjacent to all of r already explored. When p and x are both empty, r is maximal.
         */
        private void bronKerbosch(LinkedHashSet<String> r, LinkedHashSet<String> p, LinkedHashSet<String> x,
                                  int minimo, List<Set<String>> salida) {
            // Once over the limit, the flag also stops the loops of every caller up the recursion.
            if (++pasos > MAX_PASOS_BUSQUEDA) {
                busquedaAcotada = true;
                return;
            }
            if (p.isEmpty() && x.isEmpty()) {
                if (entidades(r) >= minimo) salida.add(new LinkedHashSet<>(r));
                return;
            }
            // Even adding all of p, r cannot reach minimo trips; since each trip is a distinct
            // entity, this is also the entity bound.
            if (r.size() + p.size() < minimo) return;
            String pivote = null;
            int mejor = -1;
            // Pivot is the node of p ∪ x with the most neighbours in p; ties keep the first in
            // insertion order. Only non-neighbours of the pivot are branched on, which skips
            // cliques that would be found anyway.
            for (String u : union(p, x)) {
                int k = interseccion(p, adyacencia.get(u)).size();
                if (k > mejor) {
                    mejor = k;
                    pivote = u;
                }
            }
            LinkedHashSet<String> recorrer = new LinkedHashSet<>(p);
            // Every node in p or x is a key of adyacencia, so the pivot's neighbour set is never
            // null here.
            if (pivote != null) recorrer.removeAll(adyacencia.get(pivote));
            for (String v : recorrer) {
                if (busquedaAcotada) return;
                LinkedHashSet<String> vecinos = adyacencia.get(v);
                LinkedHashSet<String> r2 = new LinkedHashSet<>(r);
                r2.add(v);
                // Recurse on the candidates and explored nodes adjacent to v. Moving v from p to x
                // afterwards stops the same clique being reported again; recorrer is a copy, so
                // changing p is safe while looping.
                bronKerbosch(r2, interseccion(p, vecinos), interseccion(x, vecinos), minimo, salida);
                p.remove(v);
                x.add(v);
            }
        }

        private int entidades(Set<String> nodos) {
            Set<String> e = new HashSet<>();
            for (String n : nodos) e.add(entidadPorNodo.get(n));
            return e.size();
        }

        /**
         * Walks every unordered pair of the clique. Desde is the earliest start and hasta the
         * latest end over the pairs, and negative differences count as 0.
         */
        ResultadoGrupoViajesCoincidentesAnalitico construirGrupo(Set<String> clique) {
            ResultadoGrupoViajesCoincidentesAnalitico g = new ResultadoGrupoViajesCoincidentesAnalitico();
            g.setTipo(tipo);
            g.setTerritorioOrigen(territorio.textoOrigen);
            g.setTerritorioDestino(territorio.textoDestino);
            LocalDateTime desde = null;
            LocalDateTime hasta = null;
            long maxima = 0L;
            List<String> nodos = new ArrayList<>(clique);
            for (int i = 0; i < nodos.size(); i++) {
                for (int j = i + 1; j < nodos.size(); j++) {
                    ResultadoCoincidenciaViajeAnalitico c = porArista.get(arista(nodos.get(i), nodos.get(j)));
                    if (c == null) continue;
                    g.agregarCoincidencia(c);
                    if (c.getDesde() != null && (desde == null || c.getDesde().isBefore(desde))) desde = c.getDesde();
                    if (c.getHasta() != null && (hasta == null || c.getHasta().isAfter(hasta))) hasta = c.getHasta();
                    // The difference that matters is the one at the shared end(s).
                    long salida = Math.max(0L, c.getDiferenciaSalidaSegundos());
                    long llegada = Math.max(0L, c.getDiferenciaLlegadaSegundos());
                    // Example: departure difference 120 s and arrival difference 300 s give 120
                    // for SALIDA_MULTIPLE, 300 for CONVERGENCIA_MULTIPLE_DESTINO and 300 for the
                    // corridor, which takes the larger one.
                    long d = tipo == TipoGrupoViajesCoincidentesAnalitico.SALIDA_MULTIPLE ? salida
                            : tipo == TipoGrupoViajesCoincidentesAnalitico.CONVERGENCIA_MULTIPLE_DESTINO ? llegada
                            : Math.max(salida, llegada);
                    maxima = Math.max(maxima, d);
                }
            }
            g.setDesde(desde);
            g.setHasta(hasta);
            g.setDiferenciaMaximaSegundos(maxima);
            return g;
        }

        private static String arista(String a, String b) {
            // Canonical key, so arista(a, b) equals arista(b, a).
            return a.compareTo(b) <= 0 ? a + "\u001E" + b : b + "\u001E" + a;
        }

        private static LinkedHashSet<String> interseccion(Set<String> a, Set<String> b) {
            LinkedHashSet<String> s = new LinkedHashSet<>();
            // A null set gives an empty result; the iteration order follows a.
            if (b == null) return s;
            for (String v : a) if (b.contains(v)) s.add(v);
            return s;
        }

        private static LinkedHashSet<String> union(Set<String> a, Set<String> b) {
            LinkedHashSet<String> s = new LinkedHashSet<>(a);
            s.addAll(b);
            return s;
        }
    }
}
