/*
 * Freezes the result of a coincident-trip group search together with the parameters that bounded
 * it. The constructor enforces every rule: the entity minimum is at least 3, the evaluated
 * signature count is at least 0, and the group list is copied and wrapped read-only, with null
 * becoming an empty list. Every field is final and the getters return the stored values unchanged.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SnapshotGruposViajesCoincidentesAnalitico {
    private final int minimoEntidades;
    private final int firmasEvaluadas;
    private final boolean resultadosAcotados;
    private final List<ResultadoGrupoViajesCoincidentesAnalitico> grupos;

    public SnapshotGruposViajesCoincidentesAnalitico(
        int minimoEntidades,
        int firmasEvaluadas,
        boolean resultadosAcotados,
        List<ResultadoGrupoViajesCoincidentesAnalitico> grupos
    ) {
        // A requested minimum of 2 or less becomes 3.
        this.minimoEntidades = Math.max(3, minimoEntidades);
        this.firmasEvaluadas = Math.max(0, firmasEvaluadas);
        this.resultadosAcotados = resultadosAcotados;
        // Copying before wrapping means later changes to the caller's list do not reach this
        // snapshot.
        this.grupos = grupos == null
            ? Collections.<ResultadoGrupoViajesCoincidentesAnalitico>emptyList()
            : Collections.unmodifiableList(new ArrayList<ResultadoGrupoViajesCoincidentesAnalitico>(grupos));
    }

    public int getMinimoEntidades() {
        return minimoEntidades;
    }

    public int getFirmasEvaluadas() {
        return firmasEvaluadas;
    }

    public boolean isResultadosAcotados() {
        return resultadosAcotados;
    }

    public List<ResultadoGrupoViajesCoincidentesAnalitico> getGrupos() {
        return grupos;
    }
}
