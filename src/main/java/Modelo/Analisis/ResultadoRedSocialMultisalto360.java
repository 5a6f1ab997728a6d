/*
 * Holds the outcome of a multi-hop exploration from one or more root keys: the roots, the nodes
 * reached, social edges, paths between roots, the requested and reached depth, a count of cycle
 * closures, and a truncation flag. Setters copy their input into owned collections, with null
 * clearing them, and getters return read-only views. comoRedVisual turns this data into a
 * ResultadoRedMultirrelacionalUnificada without any new queries. It ranks the nodes, keeps at most
 * 120, and then keeps only the edges whose two ends both survived.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Grafo lógico de entidades relacionadas directa o indirectamente con una o varias entidades raíz. */
public final class ResultadoRedSocialMultisalto360 {
    /**
     * A LinkedHashSet keeps roots in insertion order and collapses duplicate keys.
     */
    private final LinkedHashSet<String> raices = new LinkedHashSet<String>();
    private final List<NodoRedAnaliticaUnificada> nodos = new ArrayList<NodoRedAnaliticaUnificada>();
    private final List<ResultadoAristaRedSocial360> aristas = new ArrayList<ResultadoAristaRedSocial360>();
    private final List<ResultadoCaminoRedSocial360> caminosEntreRaices = new ArrayList<ResultadoCaminoRedSocial360>();
    private int profundidadSolicitada;
    private int profundidadAlcanzada;
    private long cierresCiclo;
    private boolean truncada;

    public void setRaices(Set<String> valores) {
        raices.clear();
        if (valores != null) {
            raices.addAll(valores);
        }
    }

    public Set<String> getRaices() { return Collections.unmodifiableSet(raices); }

    public void setNodos(List<NodoRedAnaliticaUnificada> valores) {
        nodos.clear();
        if (valores != null) {
            nodos.addAll(valores);
        }
    }

    public List<NodoRedAnaliticaUnificada> getNodos() { return Collections.unmodifiableList(nodos); }

    public void setAristas(List<ResultadoAristaRedSocial360> valores) {
        aristas.clear();
        if (valores != null) {
            aristas.addAll(valores);
        }
    }

    public List<ResultadoAristaRedSocial360> getAristas() { return Collections.unmodifiableList(aristas); }

    public void setCaminosEntreRaices(List<ResultadoCaminoRedSocial360> valores) {
        caminosEntreRaices.clear();
        if (valores != null) {
            caminosEntreRaices.addAll(valores);
        }
    }

    public List<ResultadoCaminoRedSocial360> getCaminosEntreRaices() { return Collections.unmodifiableList(caminosEntreRaices); }

    public int getProfundidadSolicitada() { return profundidadSolicitada; }
    /**
     * The requested depth is at least one, so 0 or -2 become 1. The reached depth is only clamped
     * at zero.
     */
    public void setProfundidadSolicitada(int valor) { profundidadSolicitada = Math.max(1, valor); }
    public int getProfundidadAlcanzada() { return profundidadAlcanzada; }
    public void setProfundidadAlcanzada(int valor) { profundidadAlcanzada = Math.max(0, valor); }
    public long getCierresCiclo() { return cierresCiclo; }
    public void setCierresCiclo(long valor) { cierresCiclo = Math.max(0L, valor); }
    public boolean isTruncada() { return truncada; }
    public void setTruncada(boolean valor) { truncada = valor; }

    /** Convierte la topología exploratoria al modelo visual existente sin realizar nuevas consultas. */
    public ResultadoRedMultirrelacionalUnificada comoRedVisual() {
        // Cap on nodes handed to the visual model; edges are never capped directly, only filtered
        // through the surviving nodes.
        final int maxNodosVisuales = 120;
        ResultadoRedMultirrelacionalUnificada salida = new ResultadoRedMultirrelacionalUnificada();
        // Sorts a copy so the order of the stored nodos list is left unchanged.
        List<NodoRedAnaliticaUnificada> priorizados =
                new ArrayList<NodoRedAnaliticaUnificada>(nodos);
        // Nodes are ranked by three keys in turn. Roots come first, because reversed() applies
        // only to the boolean key at that point. Next comes ascending query depth, with a negative
        // depth read as Integer.MAX_VALUE so unknown depths go last. Ties are broken by descending
        // grado. For example, a root at depth 0, then non-roots at depth 1 with grado 9 and grado
        // 3, then a node at depth -1 with grado 50. List.sort is stable, so full ties keep their
        // input order.
        priorizados.sort(Comparator
                .comparing(NodoRedAnaliticaUnificada::isRaizConsulta).reversed()
                .thenComparingInt(nodo -> nodo.getProfundidadConsulta() < 0 ? Integer.MAX_VALUE : nodo.getProfundidadConsulta())
                .thenComparing(Comparator.comparingInt(NodoRedAnaliticaUnificada::getGrado).reversed()));
        // The subList view is copied into a new list so the kept nodes do not depend on the larger
        // sorted list.
        if (priorizados.size() > maxNodosVisuales) {
            priorizados = new ArrayList<NodoRedAnaliticaUnificada>(priorizados.subList(0, maxNodosVisuales));
        }
        // Collects the surviving keys so each edge's ends can be checked by set lookup.
        LinkedHashSet<String> visibles = new LinkedHashSet<String>();
        for (NodoRedAnaliticaUnificada n : priorizados) {
            visibles.add(n.getClave());
        }
        salida.setNodos(priorizados);
        List<AristaRedAnaliticaUnificada> visuales = new ArrayList<AristaRedAnaliticaUnificada>();
        // An edge is kept only if both its keys are visible, so every edge touching a node cut by
        // the cap is dropped.
        for (ResultadoAristaRedSocial360 origen : aristas) {
            if (visibles.contains(origen.getClaveA()) && visibles.contains(origen.getClaveB())) {
                AristaRedAnaliticaUnificada arista = new AristaRedAnaliticaUnificada();
                arista.setClaveA(origen.getClaveA());
                arista.setClaveB(origen.getClaveB());
                arista.setEntidadA(origen.getEntidadA());
                arista.setEntidadB(origen.getEntidadB());
                // Every edge's full record count is filed under the single link type
                // COMUNICACION_DIRECTA.
                arista.setCantidad(TipoVinculoRedUnificada.COMUNICACION_DIRECTA, origen.getRegistros());
                arista.setPrimera(origen.getPrimera());
                arista.setUltima(origen.getUltima());
                for (ReferenciaRegistroAnalitico referencia : origen.getEvidencias()) {
                    // Passes 8 as the cap argument for each copied evidence reference.
                    arista.agregarEvidencia(referencia, 8);
                }
                visuales.add(arista);
            }
        }
        salida.setAristas(visuales);
        // Totals come from the full exploration, not the visible subset, so they can exceed the
        // shown counts.
        salida.setNodosTotales(nodos.size());
        salida.setAristasTotales(aristas.size());
        // Marked truncated if the exploration itself was truncated or the node cap removed
        // anything; for example, 150 nodes cut to 120 gives true.
        salida.setRedTruncada(truncada || nodos.size() > priorizados.size());
        return salida;
    }
}
