/*
 * Carries the combined output of a spatial and mobility analysis. It has processing counters,
 * coincidence totals for current and historical data, and two flags that tell whether the visible
 * results were cut short or the processing was bounded by memory. It also holds lists of
 * coincidences, cells, transitions, trips and joint mobility. Counter setters clamp negatives to
 * zero. Each list setter replaces the whole list through copiar, and the getters return read-only
 * views of the internal lists.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoEspacialMovilidadUnificado {
    private long observacionesEspacialesProcesadas;
    private long observacionesConIdentidad;
    /**
     * These totals are stored separately from the coincidence lists below; setting a list does not
     * update any total. A total can therefore differ from the list size, for example when results
     * were truncated, and the caller must set both.
     */
    private long coincidenciasMismaCeldaTotales;
    private long coincidenciasSuperposicionTotales;
    private long coincidenciasEspacialesHistoricasMismaCeldaTotales;
    private long coincidenciasEspacialesHistoricasSuperposicionTotales;
    private long alertasCompatibilidad;
    /**
     * Plain flags set by the producer; nothing in this class derives them from the list contents.
     */
    private boolean resultadosVisualesTruncados;
    private boolean procesamientoAcotadoPorMemoria;
    /**
     * The lists are final and only change through copiar, so a reference to this object always
     * sees its current lists.
     */
    private final List<ResultadoCoincidenciaEspacialUnificada> coincidencias = new ArrayList<>();
    private final List<ResultadoCoincidenciaEspacialUnificada> coincidenciasEspacialesHistoricas = new ArrayList<>();
    private final List<ResultadoCeldaUnificada> celdas = new ArrayList<>();
    private final List<ResultadoTransicionMovilidadUnificada> transiciones = new ArrayList<>();
    private final List<ResultadoViajeUnificado> viajes = new ArrayList<>();
    private final List<ResultadoMovilidadConjuntaUnificada> movilidadConjunta = new ArrayList<>();

    public long getObservacionesEspacialesProcesadas() { return observacionesEspacialesProcesadas; }
    /**
     * setObservacionesEspacialesProcesadas(-5) stores 0, and the same clamp applies to every
     * counter setter here.
     */
    public void setObservacionesEspacialesProcesadas(long v) { observacionesEspacialesProcesadas = Math.max(0L, v); }
    public long getObservacionesConIdentidad() { return observacionesConIdentidad; }
    public void setObservacionesConIdentidad(long v) { observacionesConIdentidad = Math.max(0L, v); }
    public long getCoincidenciasMismaCeldaTotales() { return coincidenciasMismaCeldaTotales; }
    public void setCoincidenciasMismaCeldaTotales(long v) { coincidenciasMismaCeldaTotales = Math.max(0L, v); }
    public long getCoincidenciasSuperposicionTotales() { return coincidenciasSuperposicionTotales; }
    public void setCoincidenciasSuperposicionTotales(long v) { coincidenciasSuperposicionTotales = Math.max(0L, v); }
    public long getCoincidenciasEspacialesHistoricasMismaCeldaTotales() { return coincidenciasEspacialesHistoricasMismaCeldaTotales; }
    public void setCoincidenciasEspacialesHistoricasMismaCeldaTotales(long v) { coincidenciasEspacialesHistoricasMismaCeldaTotales = Math.max(0L, v); }
    public long getCoincidenciasEspacialesHistoricasSuperposicionTotales() { return coincidenciasEspacialesHistoricasSuperposicionTotales; }
    public void setCoincidenciasEspacialesHistoricasSuperposicionTotales(long v) { coincidenciasEspacialesHistoricasSuperposicionTotales = Math.max(0L, v); }
    public long getAlertasCompatibilidad() { return alertasCompatibilidad; }
    public void setAlertasCompatibilidad(long v) { alertasCompatibilidad = Math.max(0L, v); }
    public boolean isResultadosVisualesTruncados() { return resultadosVisualesTruncados; }
    public void setResultadosVisualesTruncados(boolean v) { resultadosVisualesTruncados = v; }
    public boolean isProcesamientoAcotadoPorMemoria() { return procesamientoAcotadoPorMemoria; }
    public void setProcesamientoAcotadoPorMemoria(boolean v) { procesamientoAcotadoPorMemoria = v; }
    /**
     * Replaces rather than appends: calling it twice with lists of 4 and 2 elements leaves 2.
     * Passing null empties the list.
     */
    public void setCoincidencias(List<ResultadoCoincidenciaEspacialUnificada> v) { copiar(coincidencias, v); }
    public List<ResultadoCoincidenciaEspacialUnificada> getCoincidencias() { return Collections.unmodifiableList(coincidencias); }
    public void setCoincidenciasEspacialesHistoricas(List<ResultadoCoincidenciaEspacialUnificada> v) { copiar(coincidenciasEspacialesHistoricas, v); }
    public List<ResultadoCoincidenciaEspacialUnificada> getCoincidenciasEspacialesHistoricas() { return Collections.unmodifiableList(coincidenciasEspacialesHistoricas); }
    public void setCeldas(List<ResultadoCeldaUnificada> v) { copiar(celdas, v); }
    public List<ResultadoCeldaUnificada> getCeldas() { return Collections.unmodifiableList(celdas); }
    public void setTransiciones(List<ResultadoTransicionMovilidadUnificada> v) { copiar(transiciones, v); }
    public List<ResultadoTransicionMovilidadUnificada> getTransiciones() { return Collections.unmodifiableList(transiciones); }
    public void setViajes(List<ResultadoViajeUnificado> v) { copiar(viajes, v); }
    public List<ResultadoViajeUnificado> getViajes() { return Collections.unmodifiableList(viajes); }
    public void setMovilidadConjunta(List<ResultadoMovilidadConjuntaUnificada> v) { copiar(movilidadConjunta, v); }
    public List<ResultadoMovilidadConjuntaUnificada> getMovilidadConjunta() { return Collections.unmodifiableList(movilidadConjunta); }

    /**
     * Clearing first makes every setter a full replacement. The copy is shallow, so the elements
     * themselves are shared with the caller's list.
     */
    private static <T> void copiar(List<T> destino, List<T> origen) {
        destino.clear();
        if (origen != null) destino.addAll(origen);
    }
}
