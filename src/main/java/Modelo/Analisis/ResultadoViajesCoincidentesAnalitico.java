/*
 * Gathers the outcome of matching trips: how many candidate pairs were checked, how many matches
 * were found, whether the result list was cut short, and the matches themselves. The counters are
 * stored as given, with negatives turned into 0. Nothing in the class ties the detected count or
 * the truncation flag to the list size.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Salida del análisis de viajes coincidentes.
 */
public final class ResultadoViajesCoincidentesAnalitico {
    private long paresCandidatos;
    private long coincidenciasDetectadas;
    private boolean resultadosTruncados;
    private final List<ResultadoCoincidenciaViajeAnalitico> coincidencias = new ArrayList<>();

    public long getParesCandidatos() { return paresCandidatos; }

    public void setParesCandidatos(long paresCandidatos) {
        this.paresCandidatos = Math.max(0L, paresCandidatos);
    }

    public long getCoincidenciasDetectadas() { return coincidenciasDetectadas; }

    public void setCoincidenciasDetectadas(long coincidenciasDetectadas) {
        this.coincidenciasDetectadas = Math.max(0L, coincidenciasDetectadas);
    }

    public boolean isResultadosTruncados() { return resultadosTruncados; }
    public void setResultadosTruncados(boolean resultadosTruncados) { this.resultadosTruncados = resultadosTruncados; }

    public List<ResultadoCoincidenciaViajeAnalitico> getCoincidencias() {
        return Collections.unmodifiableList(coincidencias);
    }

    /**
     * Clears its own list, then copies the given elements into it, so later changes to the
     * caller's list have no effect here; null leaves the list empty.
     */
    public void setCoincidencias(List<ResultadoCoincidenciaViajeAnalitico> resultados) {
        coincidencias.clear();
        if (resultados != null) coincidencias.addAll(resultados);
    }
}
