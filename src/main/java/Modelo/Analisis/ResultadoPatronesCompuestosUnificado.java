/*
 * Gathers the output of a compound-pattern analysis: joint-mobility results, mobility groups and
 * compound findings, three non-negative totals, and a truncation flag. Each list setter replaces
 * the whole contents, and each getter returns a read-only view. The totals are set on their own
 * and are not derived from the list sizes here.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoPatronesCompuestosUnificado {
    private final List<ResultadoMovilidadConjuntaUnificada> movilidadesConjuntas = new ArrayList<>();
    private final List<ResultadoGrupoMovilidadUnificado> grupos = new ArrayList<>();
    private final List<ResultadoPatronCompuestoUnificado> hallazgos = new ArrayList<>();
    private long paresConMovilidadCorrelacionada;
    private long gruposDetectados;
    private long hallazgosCompuestos;
    /**
     * Set from outside. This class does not compare it with the list sizes or the totals.
     */
    private boolean resultadosVisualesTruncados;

    /**
     * Copies the given elements into the existing list, so later changes to the caller's list do
     * not show through here.
     */
    public void setMovilidadesConjuntas(List<ResultadoMovilidadConjuntaUnificada> valores) {
        reemplazar(movilidadesConjuntas, valores);
    }

    public List<ResultadoMovilidadConjuntaUnificada> getMovilidadesConjuntas() {
        return Collections.unmodifiableList(movilidadesConjuntas);
    }

    public void setGrupos(List<ResultadoGrupoMovilidadUnificado> valores) {
        reemplazar(grupos, valores);
    }

    public List<ResultadoGrupoMovilidadUnificado> getGrupos() {
        return Collections.unmodifiableList(grupos);
    }

    public void setHallazgos(List<ResultadoPatronCompuestoUnificado> valores) {
        reemplazar(hallazgos, valores);
    }

    public List<ResultadoPatronCompuestoUnificado> getHallazgos() {
        return Collections.unmodifiableList(hallazgos);
    }

    public long getParesConMovilidadCorrelacionada() { return paresConMovilidadCorrelacionada; }
    public void setParesConMovilidadCorrelacionada(long valor) { paresConMovilidadCorrelacionada = Math.max(0L, valor); }
    public long getGruposDetectados() { return gruposDetectados; }
    public void setGruposDetectados(long valor) { gruposDetectados = Math.max(0L, valor); }
    public long getHallazgosCompuestos() { return hallazgosCompuestos; }
    public void setHallazgosCompuestos(long valor) { hallazgosCompuestos = Math.max(0L, valor); }
    public boolean isResultadosVisualesTruncados() { return resultadosVisualesTruncados; }
    public void setResultadosVisualesTruncados(boolean valor) { resultadosVisualesTruncados = valor; }

    /**
     * Clears first, so passing null empties the destination instead of leaving the old contents.
     */
    private static <T> void reemplazar(List<T> destino, List<T> origen) {
        destino.clear();
        if (origen != null) {
            destino.addAll(origen);
        }
    }
}
