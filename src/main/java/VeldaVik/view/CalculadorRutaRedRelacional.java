/*
 * Finds the shortest path, counted in hops, between two keys in an undirected graph built from the
 * given edges, and describes it for display. calcular first builds an adjacency map and a
 * first-seen label per key, then runs a breadth-first search that records each node's parent until
 * the destination is reached. It walks the parents back into a key list. For each hop it gathers
 * every parallel edge, sums event counts per direction and chooses an arrow symbol. Every failure
 * path returns Resultado.sinRuta, and a found path returns an immutable Resultado holding the
 * keys, labels, symbols, edges and two text summaries.
 */
package VeldaVik.view;

import Modelo.Analisis.RegionAristaRedRelacionalVisual;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Calcula la ruta mínima entre dos componentes relacionados. */
public final class CalculadorRutaRedRelacional {

    /**
     * Only static methods are exposed, so the class is never instantiated.
     */
    private CalculadorRutaRedRelacional() {
    }

    public static Resultado calcular(List<RegionAristaRedRelacionalVisual> aristas, String origen, String destino) {
        String desde = limpiar(origen);
        String hasta = limpiar(destino);
        // Endpoints are trimmed first, so blank endpoints, identical endpoints or a null or empty
        // edge list give a no-route result before any graph is built.
        if (desde.isEmpty() || hasta.isEmpty() || desde.equals(hasta) || aristas == null || aristas.isEmpty()) {
            return Resultado.sinRuta(desde, hasta);
        }

        // Linked maps and sets keep insertion order, so the search visits neighbours in input
        // order and picks the same path each time when several paths have equal length.
        Map<String, LinkedHashSet<String>> adyacencia = new LinkedHashMap<>();
        Map<String, String> etiquetas = new LinkedHashMap<>();
        for (RegionAristaRedRelacionalVisual arista : aristas) {
            if (!aristaValida(arista)) {
                continue;
            }
            String a = limpiar(arista.getClaveA());
            String b = limpiar(arista.getClaveB());
            // Self-loops are dropped so they add no adjacency entry.
            if (a.equals(b)) {
                continue;
            }
            adyacencia.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
            adyacencia.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
            registrarEtiqueta(etiquetas, a, arista.getEtiquetaA());
            registrarEtiqueta(etiquetas, b, arista.getEtiquetaB());
        }
        // A key that appears in no valid edge cannot be reached.
        if (!adyacencia.containsKey(desde) || !adyacencia.containsKey(hasta)) {
            return Resultado.sinRuta(desde, hasta);
        }

        // Each node's parent is the node from which it was first reached, and in breadth-first
        // order that first reach lies on a shortest path.
        Map<String, String> padre = new LinkedHashMap<>();
        Set<String> visitados = new LinkedHashSet<>();
        Deque<String> cola = new ArrayDeque<>();
        // The origin is marked visited before it is enqueued so that no neighbour can re-add it.
        visitados.add(desde);
        cola.add(desde);
        boolean encontrado = false;
        while (!cola.isEmpty() && !encontrado) {
            String actual = cola.removeFirst();
            Set<String> vecinos = adyacencia.get(actual);
            if (vecinos == null) {
                continue;
            }
            for (String vecino : vecinos) {
                if (!visitados.add(vecino)) {
                    continue;
                }
                padre.put(vecino, actual);
                // The search stops as soon as the destination is discovered, because its parent is
                // already recorded, and the destination is never enqueued.
                if (hasta.equals(vecino)) {
                    encontrado = true;
                    break;
                }
                cola.addLast(vecino);
            }
        }
        if (!encontrado) {
            return Resultado.sinRuta(desde, hasta);
        }

        List<String> claves = reconstruirClaves(desde, hasta, padre);
        // A broken parent chain yields an empty list, which is turned into a no-route result here.
        if (claves.size() < 2) {
            return Resultado.sinRuta(desde, hasta);
        }
        List<RegionAristaRedRelacionalVisual> aristasRuta = new ArrayList<>();
        List<String> simbolos = new ArrayList<>();
        List<long[]> conteosPorTramo = new ArrayList<>();
        // Hop i joins claves[i] and claves[i+1], so a path A, B, C has two hops, and every
        // parallel edge between A and B is added to the route.
        for (int i = 0; i < claves.size() - 1; i++) {
            String a = claves.get(i);
            String b = claves.get(i + 1);
            List<RegionAristaRedRelacionalVisual> paralelas = aristasEntre(aristas, a, b);
            if (paralelas.isEmpty()) {
                return Resultado.sinRuta(desde, hasta);
            }
            aristasRuta.addAll(paralelas);
            long[] conteos = conteosDireccion(paralelas, a, b);
            conteosPorTramo.add(conteos);
            simbolos.add(simboloDireccion(conteos));
        }
        List<String> etiquetasRuta = new ArrayList<>();
        for (String clave : claves) {
            // A key without a non-blank label is shown by the key itself.
            String etiqueta = limpiar(etiquetas.get(clave));
            etiquetasRuta.add(etiqueta.isEmpty() ? clave : etiqueta);
        }
        // With labels Alfa, Beta, Gamma and symbols →, ↔, the description reads "Alfa → Beta ↔
        // Gamma".
        return new Resultado(true, claves, etiquetasRuta, simbolos, aristasRuta,
                construirDescripcion(etiquetasRuta, simbolos), construirDetalleTramos(etiquetasRuta, simbolos, conteosPorTramo));
    }

    /**
     * Walks from the destination back through parent links until it reaches the origin, then
     * reverses the list. A missing link returns an empty list.
     */
    private static List<String> reconstruirClaves(String origen, String destino, Map<String, String> padre) {
        List<String> inversa = new ArrayList<>();
        String actual = destino;
        inversa.add(actual);
        while (!origen.equals(actual)) {
            actual = padre.get(actual);
            if (actual == null) {
                return Collections.emptyList();
            }
            inversa.add(actual);
        }
        Collections.reverse(inversa);
        return inversa;
    }

    /**
     * Matches edges stored in either orientation, comparing the path keys with the raw getter
     * values.
     */
    private static List<RegionAristaRedRelacionalVisual> aristasEntre(List<RegionAristaRedRelacionalVisual> aristas,
                                                                    String a, String b) {
        List<RegionAristaRedRelacionalVisual> salida = new ArrayList<>();
        for (RegionAristaRedRelacionalVisual arista : aristas) {
            if (!aristaValida(arista)) {
                continue;
            }
            boolean mismo = a.equals(arista.getClaveA()) && b.equals(arista.getClaveB());
            boolean inverso = a.equals(arista.getClaveB()) && b.equals(arista.getClaveA());
            if (!mismo && !inverso) {
                continue;
            }
            salida.add(arista);
        }
        return salida;
    }

    /**
     * ida counts events from desde to hasta. For an edge stored as desde→hasta these are its
     * outgoing events, and for an edge stored in reverse they are its incoming events. Negative
     * counts are clamped to 0. Example: edge (A,B) with 3 outgoing and 0 incoming, plus edge (B,A)
     * with 2 outgoing and 1 incoming, gives ida = 3+1 = 4 and vuelta = 0+2 = 2 for A→B.
     */
    private static long[] conteosDireccion(List<RegionAristaRedRelacionalVisual> aristas, String desde, String hasta) {
        long ida = 0L;
        long vuelta = 0L;
        for (RegionAristaRedRelacionalVisual arista : aristas) {
            if (arista == null) {
                continue;
            }
            if (desde.equals(arista.getClaveA()) && hasta.equals(arista.getClaveB())) {
                ida += Math.max(0L, arista.getEventosSalientes());
                vuelta += Math.max(0L, arista.getEventosEntrantes());
            } else if (desde.equals(arista.getClaveB()) && hasta.equals(arista.getClaveA())) {
                ida += Math.max(0L, arista.getEventosEntrantes());
                vuelta += Math.max(0L, arista.getEventosSalientes());
            }
        }
        return new long[] {ida, vuelta};
    }

    private static String simboloDireccion(long[] conteos) {
        // Missing or short arrays read as zero counts.
        long ida = conteos != null && conteos.length >= 1 ? conteos[0] : 0L;
        long vuelta = conteos != null && conteos.length >= 2 ? conteos[1] : 0L;
        // Counts in both directions give ↔, only forward gives →, only backward gives ←, and none
        // gives —.
        if (ida > 0L && vuelta > 0L) {
            return "↔";
        }
        if (ida > 0L) {
            return "→";
        }
        if (vuelta > 0L) {
            return "←";
        }
        return "—";
    }

    private static String construirDescripcion(List<String> etiquetas, List<String> simbolos) {
        if (etiquetas == null || etiquetas.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(etiquetas.get(0));
        // The loop is bounded by both lists, so lists of different lengths stop early instead of
        // throwing.
        for (int i = 0; i < simbolos.size() && i + 1 < etiquetas.size(); i++) {
            sb.append(' ').append(simbolos.get(i)).append(' ').append(etiquetas.get(i + 1));
        }
        return sb.toString();
    }

    /**
     * Joins hops with " · " and adds counts in parentheses. With ida 4 and vuelta 2 between A and
     * B it produces "A ↔ B (A→B: 4; B→A: 2)". With only ida 5 it produces "A → B (5 evento(s))".
     * With both counts at zero no parenthesis is added.
     */
    private static String construirDetalleTramos(List<String> etiquetas, List<String> simbolos, List<long[]> conteosPorTramo) {
        if (etiquetas == null || etiquetas.size() < 2) {
            return "";
        }
        StringBuilder detalle = new StringBuilder();
        // The number of hops is limited by the smaller of the label pairs and the count arrays, so
        // a short or null count list cannot index out of range.
        int cantidad = Math.min(etiquetas.size() - 1, conteosPorTramo == null ? 0 : conteosPorTramo.size());
        for (int i = 0; i < cantidad; i++) {
            if (detalle.length() > 0) {
                detalle.append(" · ");
            }
            String a = etiquetas.get(i);
            String b = etiquetas.get(i + 1);
            long[] conteos = conteosPorTramo.get(i);
            long ida = conteos != null && conteos.length >= 1 ? conteos[0] : 0L;
            long vuelta = conteos != null && conteos.length >= 2 ? conteos[1] : 0L;
            String simbolo = simbolos != null && i < simbolos.size() ? simbolos.get(i) : "—";
            detalle.append(a).append(' ').append(simbolo).append(' ').append(b);
            if (ida > 0L && vuelta > 0L) {
                detalle.append(" (").append(a).append("→").append(b).append(": ").append(ida)
                        .append("; ").append(b).append("→").append(a).append(": ").append(vuelta).append(')');
            } else if (ida > 0L) {
                detalle.append(" (").append(ida).append(" evento(s))");
            } else if (vuelta > 0L) {
                detalle.append(" (").append(vuelta).append(" evento(s) en sentido ").append(b).append("→").append(a).append(')');
            }
        }
        return detalle.toString();
    }

    /**
     * The first label registered for a key wins, and a blank label falls back to the key.
     */
    private static void registrarEtiqueta(Map<String, String> etiquetas, String clave, String etiqueta) {
        if (clave == null || clave.isEmpty() || etiquetas.containsKey(clave)) {
            return;
        }
        String limpia = limpiar(etiqueta);
        etiquetas.put(clave, limpia.isEmpty() ? clave : limpia);
    }

    /**
     * An edge counts only when it is non-null and both keys are non-blank after trimming.
     */
    private static boolean aristaValida(RegionAristaRedRelacionalVisual arista) {
        return arista != null && !limpiar(arista.getClaveA()).isEmpty() && !limpiar(arista.getClaveB()).isEmpty();
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Immutable result. Lists are copied into unmodifiable lists, null or empty lists become the
     * shared empty list, and text fields are trimmed with null becoming "".
     */
    public static final class Resultado {
        private final boolean tieneRuta;
        private final List<String> claves;
        private final List<String> etiquetas;
        private final List<String> simbolos;
        private final List<RegionAristaRedRelacionalVisual> aristas;
        private final String descripcion;
        private final String detalleTramos;

        private Resultado(boolean tieneRuta, List<String> claves, List<String> etiquetas,
                          List<String> simbolos, List<RegionAristaRedRelacionalVisual> aristas, String descripcion,
                          String detalleTramos) {
            this.tieneRuta = tieneRuta;
            this.claves = inmutable(claves);
            this.etiquetas = inmutable(etiquetas);
            this.simbolos = inmutable(simbolos);
            this.aristas = aristas == null || aristas.isEmpty() ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(aristas));
            this.descripcion = CalculadorRutaRedRelacional.limpiar(descripcion);
            this.detalleTramos = CalculadorRutaRedRelacional.limpiar(detalleTramos);
        }

        /**
         * The key and label lists hold the non-blank endpoints, and the destination is left out
         * when it equals the origin. For example, ("A", " A ") gives ["A"].
         */
        private static Resultado sinRuta(String origen, String destino) {
            List<String> extremos = new ArrayList<>();
            if (!CalculadorRutaRedRelacional.limpiar(origen).isEmpty()) extremos.add(CalculadorRutaRedRelacional.limpiar(origen));
            if (!CalculadorRutaRedRelacional.limpiar(destino).isEmpty()
                    && !CalculadorRutaRedRelacional.limpiar(destino).equals(CalculadorRutaRedRelacional.limpiar(origen))) {
                extremos.add(CalculadorRutaRedRelacional.limpiar(destino));
            }
            return new Resultado(false, extremos, extremos, Collections.emptyList(),
                    Collections.emptyList(), "", "");
        }

        public boolean tieneRuta() { return tieneRuta; }
        /**
         * Returns zero when there is no route, even if a no-route result holds two endpoint keys.
         */
        public int getCantidadSaltos() { return tieneRuta ? Math.max(0, claves.size() - 1) : 0; }
        public List<String> getClaves() { return claves; }
        public List<String> getEtiquetas() { return etiquetas; }
        public List<String> getSimbolos() { return simbolos; }
        public List<RegionAristaRedRelacionalVisual> getAristas() { return aristas; }
        public String getDescripcion() { return descripcion; }
        public String getDetalleTramos() { return detalleTramos; }

        private static List<String> inmutable(List<String> valores) {
            return valores == null || valores.isEmpty() ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(valores));
        }
    }
}
