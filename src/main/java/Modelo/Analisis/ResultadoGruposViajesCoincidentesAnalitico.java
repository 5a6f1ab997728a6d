/*
 * Collects the coinciding-trip groups from one run, along with the number of signatures evaluated
 * and a flag for whether the results were bounded. Null groups are skipped on add, the count is
 * clamped at zero, and the list is exposed read-only.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoGruposViajesCoincidentesAnalitico {

    private final List<ResultadoGrupoViajesCoincidentesAnalitico> grupos = new ArrayList<>();
    private int firmasEvaluadas;
    private boolean resultadosAcotados;

    public void agregar(ResultadoGrupoViajesCoincidentesAnalitico g) {
        if (g != null) grupos.add(g);
    }

    public List<ResultadoGrupoViajesCoincidentesAnalitico> getGrupos() {
        return Collections.unmodifiableList(grupos);
    }

    public int getFirmasEvaluadas() { return firmasEvaluadas; }
    public void setFirmasEvaluadas(int v) { firmasEvaluadas = Math.max(0, v); }
    public boolean isResultadosAcotados() { return resultadosAcotados; }
    public void setResultadosAcotados(boolean v) { resultadosAcotados = v; }
}
