/*
 * Holds the materialized output of the global temporal analysis: separate lists for coincidences,
 * coincidences between entities, successions, alternations and per-entity timelines, plus
 * non-negative counters and truncation flags. Producers fill it through setters. Each list setter
 * clears its list and copies the given elements, so later changes to the caller's list do not
 * reach it. Consumers get read-only views that still reflect any later setter call.
 * tieneResultados reports content from three of the lists only.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resultado materializado del análisis temporal global.
 *
 * <p>La clase separa cada familia temporal en una colección propia. Las
 * colecciones expuestas son vistas no editables.</p>
 */
public final class ResultadoActividadTemporalUnificada {
    private final List<ResultadoCoincidenciaTemporalUnificada> coincidencias = new ArrayList<>();
    private final List<ResultadoCoincidenciaEntreEntidadesUnificada> coincidenciasEntreEntidades = new ArrayList<>();
    /**
     * Kept apart from the list so a consumer can tell a computed but empty
     * coincidenciasEntreEntidades list from one that was never computed. The list setter does not
     * change this flag.
     */
    private boolean coincidenciasEntreEntidadesCalculadas;
    private final List<ResultadoSucesionTemporalUnificada> sucesiones = new ArrayList<>();
    private final List<ResultadoAlternanciaTemporalUnificada> alternancias = new ArrayList<>();
    private final List<ResultadoLineaTiempoEntidadUnificada> lineasTiempo = new ArrayList<>();
    private long observacionesProcesadas;
    private long coincidenciasTotales;
    private long coincidenciasEntreUniversos;
    private long coincidenciasEntreFuentesExternas;
    /**
     * Both truncation flags are only set by the producer; nothing here compares them with list
     * sizes, so they record what the producer reports.
     */
    private boolean resultadosVisualesTruncados;
    private boolean lineaTiempoVisualTruncada;

    public void setCoincidencias(List<ResultadoCoincidenciaTemporalUnificada> value) { reemplazar(coincidencias, value); }
    public List<ResultadoCoincidenciaTemporalUnificada> getCoincidencias() { return Collections.unmodifiableList(coincidencias); }
    public void setCoincidenciasEntreEntidades(List<ResultadoCoincidenciaEntreEntidadesUnificada> value) { reemplazar(coincidenciasEntreEntidades, value); }
    public List<ResultadoCoincidenciaEntreEntidadesUnificada> getCoincidenciasEntreEntidades() { return Collections.unmodifiableList(coincidenciasEntreEntidades); }
    public boolean isCoincidenciasEntreEntidadesCalculadas() { return coincidenciasEntreEntidadesCalculadas; }
    public void setCoincidenciasEntreEntidadesCalculadas(boolean value) { coincidenciasEntreEntidadesCalculadas = value; }
    public void setSucesiones(List<ResultadoSucesionTemporalUnificada> value) { reemplazar(sucesiones, value); }
    public List<ResultadoSucesionTemporalUnificada> getSucesiones() { return Collections.unmodifiableList(sucesiones); }
    public void setAlternancias(List<ResultadoAlternanciaTemporalUnificada> value) { reemplazar(alternancias, value); }
    public List<ResultadoAlternanciaTemporalUnificada> getAlternancias() { return Collections.unmodifiableList(alternancias); }
    public void setLineasTiempo(List<ResultadoLineaTiempoEntidadUnificada> value) { reemplazar(lineasTiempo, value); }
    public List<ResultadoLineaTiempoEntidadUnificada> getLineasTiempo() { return Collections.unmodifiableList(lineasTiempo); }
    public long getObservacionesProcesadas() { return observacionesProcesadas; }
    /**
     * Negative counts are clamped to zero, so -5 is stored as 0. The other counter setters follow
     * the same rule.
     */
    public void setObservacionesProcesadas(long value) { observacionesProcesadas = Math.max(0, value); }
    public long getCoincidenciasTotales() { return coincidenciasTotales; }
    public void setCoincidenciasTotales(long value) { coincidenciasTotales = Math.max(0, value); }
    public long getCoincidenciasEntreUniversos() { return coincidenciasEntreUniversos; }
    public void setCoincidenciasEntreUniversos(long value) { coincidenciasEntreUniversos = Math.max(0, value); }
    public long getCoincidenciasEntreFuentesExternas() { return coincidenciasEntreFuentesExternas; }
    public void setCoincidenciasEntreFuentesExternas(long value) { coincidenciasEntreFuentesExternas = Math.max(0, value); }
    public boolean isResultadosVisualesTruncados() { return resultadosVisualesTruncados; }
    public void setResultadosVisualesTruncados(boolean value) { resultadosVisualesTruncados = value; }
    public boolean isLineaTiempoVisualTruncada() { return lineaTiempoVisualTruncada; }
    public void setLineaTiempoVisualTruncada(boolean value) { lineaTiempoVisualTruncada = value; }
    /**
     * True when coincidences, successions or alternations hold at least one element. Entity
     * coincidences and timelines are not consulted, so a result that holds only timelines returns
     * false.
     */
    public boolean tieneResultados() {
        return !coincidencias.isEmpty() || !sucesiones.isEmpty() || !alternancias.isEmpty();
    }

    /**
     * Replaces the contents in place instead of swapping the list. This keeps the final fields
     * valid, and views already handed out then show the new contents. A null origen leaves the
     * list empty, and null elements inside origen are copied as they are.
     */
    private static <T> void reemplazar(List<T> destino, List<T> origen) {
        destino.clear();
        if (origen != null) {
            destino.addAll(origen);
        }
    }
}
