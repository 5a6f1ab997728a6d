/*
 * Keeps the list of clusters produced by the analysis and counts them by type.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultadoAnalisisClusters {
    private final List<ResultadoClusterAnalitico> clusters = new ArrayList<>();

    public void setClusters(List<ResultadoClusterAnalitico> values) {
        clusters.clear();
        if (values != null) {
            clusters.addAll(values);
        }
    }

    public List<ResultadoClusterAnalitico> getClusters() {
        return Collections.unmodifiableList(clusters);
    }

    /**
     * Counts clusters whose type equals tipo by ==, skipping null entries. Passing null counts
     * only clusters whose getTipo returns null, and an empty list gives 0.
     */
    public int getCantidad(TipoClusterAnalitico tipo) {
        int total = 0;
        for (ResultadoClusterAnalitico cluster : clusters) {
            if (cluster != null && cluster.getTipo() == tipo) {
                total++;
            }
        }
        return total;
    }
}
