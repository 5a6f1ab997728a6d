/*
 * Packages a drawable relational network: nodes, edges, nexos, a relational matrix, totals counted
 * before any cut, and a truncation flag. Each list setter replaces the owned list's contents
 * through reemplazar, and each getter returns a read-only view. Totals and the flag are set
 * separately by the caller and are not derived from the list sizes.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Red gráfica del análisis multirrelacional. */
public final class ResultadoRedMultirrelacionalUnificada {
    private final List<NodoRedAnaliticaUnificada> nodos = new ArrayList<NodoRedAnaliticaUnificada>();
    private final List<AristaRedAnaliticaUnificada> aristas = new ArrayList<AristaRedAnaliticaUnificada>();
    private final List<ResultadoNexoMultirrelacionalUnificado> nexos = new ArrayList<ResultadoNexoMultirrelacionalUnificado>();
    /**
     * Starts with a fresh empty matrix, and setMatriz swaps null for a new one, so getMatriz never
     * returns null.
     */
    private ResultadoMatrizRelacionalUnificada matriz = new ResultadoMatrizRelacionalUnificada();
    /**
     * These totals can exceed the sizes of the stored lists when only part of the network is kept
     * for display.
     */
    private long nodosTotales;
    private long aristasTotales;
    private boolean redTruncada;

    public void setNodos(List<NodoRedAnaliticaUnificada> valores) { reemplazar(nodos, valores); }
    public List<NodoRedAnaliticaUnificada> getNodos() { return Collections.unmodifiableList(nodos); }
    public void setAristas(List<AristaRedAnaliticaUnificada> valores) { reemplazar(aristas, valores); }
    public List<AristaRedAnaliticaUnificada> getAristas() { return Collections.unmodifiableList(aristas); }
    public void setNexos(List<ResultadoNexoMultirrelacionalUnificado> valores) { reemplazar(nexos, valores); }
    public List<ResultadoNexoMultirrelacionalUnificado> getNexos() { return Collections.unmodifiableList(nexos); }
    public ResultadoMatrizRelacionalUnificada getMatriz() { return matriz; }
    public void setMatriz(ResultadoMatrizRelacionalUnificada valor) { matriz = valor == null ? new ResultadoMatrizRelacionalUnificada() : valor; }
    public long getNodosTotales() { return nodosTotales; }
    public void setNodosTotales(long valor) { nodosTotales = Math.max(0L, valor); }
    public long getAristasTotales() { return aristasTotales; }
    public void setAristasTotales(long valor) { aristasTotales = Math.max(0L, valor); }
    public boolean isRedTruncada() { return redTruncada; }
    public void setRedTruncada(boolean valor) { redTruncada = valor; }
    /**
     * Both nodes and edges must be present, so a network of isolated nodes reports no results.
     * Nexos and the matrix are ignored.
     */
    public boolean tieneResultados() { return !nodos.isEmpty() && !aristas.isEmpty(); }

    /**
     * Clears before copying, and null input simply empties the list. Because getters return live
     * views of these same lists, passing such a view back into its matching setter clears the
     * source as well and leaves the list empty.
     */
    private static <T> void reemplazar(List<T> destino, List<T> origen) {
        destino.clear();
        if (origen != null) {
            destino.addAll(origen);
        }
    }
}
