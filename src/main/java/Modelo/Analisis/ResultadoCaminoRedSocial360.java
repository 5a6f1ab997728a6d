/*
 * Represents a path between an origin and a destination as an ordered list of node labels. Setting
 * the nodes replaces the list with a copy. The hop count and the display text are both derived
 * from that list.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoCaminoRedSocial360 {

    private String origen = "";
    private String destino = "";
    private final List<String> nodos = new ArrayList<>();

    public String getOrigen() {
        return origen;
    }

    public void setOrigen(String v) {
        origen = limpiar(v);
    }

    public String getDestino() {
        return destino;
    }

    public void setDestino(String v) {
        destino = limpiar(v);
    }

    public void setNodos(List<String> v) {
        nodos.clear();
        if (v != null) {
            nodos.addAll(v);
        }
    }

    public List<String> getNodos() {
        return Collections.unmodifiableList(nodos);
    }

    /**
     * The hop count is the number of nodes minus one, floored at zero. Three nodes give 2 hops,
     * and a single node or an empty list gives 0.
     */
    public int getSaltos() {
        return Math.max(0, nodos.size() - 1);
    }

    /**
     * Joins the nodes with an arrow, in list order. An empty list gives "".
     */
    public String getCaminoVisible() {
        return String.join(" → ", nodos);
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
