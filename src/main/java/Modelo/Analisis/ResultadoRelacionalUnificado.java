/*
 * Gathers the output of relational queries across both universes: observed entities, direct
 * relations, two lists of contacts, nexos, four totals, and a flag for cut visual results. Each
 * list setter replaces the owned list's contents through reemplazar, and each getter returns a
 * read-only view. The totals and the flag are set by the caller, never computed from the lists.
 * This lets the lists hold fewer items than the totals report.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Resultado de consultas relacionales sobre ambos universos. */
public final class ResultadoRelacionalUnificado {
    private final List<ResultadoEntidadObservadaUnificada> entidades = new ArrayList<ResultadoEntidadObservadaUnificada>();
    private final List<ResultadoRelacionDirectaUnificada> relacionesDirectas = new ArrayList<ResultadoRelacionDirectaUnificada>();
    /**
     * Both contact lists share one element type and the same replace-on-set rule; they are filled
     * independently.
     */
    private final List<ResultadoContactoUnificado> contactosComunes = new ArrayList<ResultadoContactoUnificado>();
    private final List<ResultadoContactoUnificado> contactosExclusivos = new ArrayList<ResultadoContactoUnificado>();
    private final List<ResultadoNexoUnificado> nexos = new ArrayList<ResultadoNexoUnificado>();
    /**
     * Setters for this and the next three counters clamp negative input to zero, so -1 is stored
     * as 0.
     */
    private long totalEntidadesObservadas;
    private long totalRelacionesDirectas;
    private long relacionesPresentesEnAmbosUniversos;
    private long puentesEntreAbonadosSeleccionados;
    /**
     * Set only by the caller; no list size or total here updates it.
     */
    private boolean resultadosVisualesTruncados;

    public void setEntidades(List<ResultadoEntidadObservadaUnificada> valores) { reemplazar(entidades, valores); }
    public List<ResultadoEntidadObservadaUnificada> getEntidades() { return Collections.unmodifiableList(entidades); }
    public void setRelacionesDirectas(List<ResultadoRelacionDirectaUnificada> valores) { reemplazar(relacionesDirectas, valores); }
    public List<ResultadoRelacionDirectaUnificada> getRelacionesDirectas() { return Collections.unmodifiableList(relacionesDirectas); }
    public void setContactosComunes(List<ResultadoContactoUnificado> valores) { reemplazar(contactosComunes, valores); }
    public List<ResultadoContactoUnificado> getContactosComunes() { return Collections.unmodifiableList(contactosComunes); }
    public void setContactosExclusivos(List<ResultadoContactoUnificado> valores) { reemplazar(contactosExclusivos, valores); }
    public List<ResultadoContactoUnificado> getContactosExclusivos() { return Collections.unmodifiableList(contactosExclusivos); }
    public void setNexos(List<ResultadoNexoUnificado> valores) { reemplazar(nexos, valores); }
    public List<ResultadoNexoUnificado> getNexos() { return Collections.unmodifiableList(nexos); }
    public long getTotalEntidadesObservadas() { return totalEntidadesObservadas; }
    public void setTotalEntidadesObservadas(long valor) { totalEntidadesObservadas = Math.max(0L, valor); }
    public long getTotalRelacionesDirectas() { return totalRelacionesDirectas; }
    public void setTotalRelacionesDirectas(long valor) { totalRelacionesDirectas = Math.max(0L, valor); }
    public long getRelacionesPresentesEnAmbosUniversos() { return relacionesPresentesEnAmbosUniversos; }
    public void setRelacionesPresentesEnAmbosUniversos(long valor) { relacionesPresentesEnAmbosUniversos = Math.max(0L, valor); }
    public long getPuentesEntreAbonadosSeleccionados() { return puentesEntreAbonadosSeleccionados; }
    public void setPuentesEntreAbonadosSeleccionados(long valor) { puentesEntreAbonadosSeleccionados = Math.max(0L, valor); }
    public boolean isResultadosVisualesTruncados() { return resultadosVisualesTruncados; }
    public void setResultadosVisualesTruncados(boolean valor) { resultadosVisualesTruncados = valor; }

    /**
     * Clears before copying, and null simply empties the list. Passing back the live view returned
     * by the matching getter clears its source, so the list ends up empty.
     */
    private static <T> void reemplazar(List<T> destino, List<T> origen) {
        destino.clear();
        if (origen != null) { destino.addAll(origen); }
    }
}
