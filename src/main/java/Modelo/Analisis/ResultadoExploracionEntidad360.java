/*
 * Holds the outcome of an entity exploration run together with the settings it ran with. The
 * outcome is the mode, the per-entity results, the multi-hop networks, correlations and
 * comparisons, and the number of records traversed. The settings are the source inclusion flags,
 * the chosen other-source ids, the time window and the network depth. List setters copy their
 * input and getters return read-only views. Numeric settings are clamped into fixed ranges.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResultadoExploracionEntidad360 {

    /**
     * Defaults to SEPARADO, and setModo(null) falls back to it, so the mode is never null.
     */
    private ModoExploracionEntidad360 modo = ModoExploracionEntidad360.SEPARADO;
    private final List<ResultadoEntidad360> entidades = new ArrayList<>();
    private final List<ResultadoRedSocialMultisalto360> redes = new ArrayList<>();
    private final List<String> correlacionesConjuntas = new ArrayList<>();
    private final List<ResultadoComparacionEntidades360> comparaciones = new ArrayList<>();
    private long registrosRecorridos;
    private boolean incluirGeneral = true;
    private boolean incluirOtrasFuentes = true;
    /**
     * The relation between this flag and idsFuentesOtras is not enforced here; both are stored as
     * given.
     */
    private boolean incluirTodasFuentesOtras = true;
    private final LinkedHashSet<Long> idsFuentesOtras = new LinkedHashSet<>();
    /**
     * Defaults to 10. The setter clamps to 1 to 1440, so 0 becomes 1 and 2000 becomes 1440.
     */
    private int ventanaTemporalMinutos = 10;
    /**
     * Defaults to 3. The setter clamps to 1 to 5, so 9 becomes 5 and -2 becomes 1.
     */
    private int profundidadRed = 3;
    /**
     * No default value; it stays null until set, and the setter accepts null.
     */
    private IntegridadUniversoAnalitico integridadUniverso;

    public ModoExploracionEntidad360 getModo() { return modo; }
    public void setModo(ModoExploracionEntidad360 v) { modo = v == null ? ModoExploracionEntidad360.SEPARADO : v; }
    /**
     * Each list setter clears the list first and copies the elements, so null leaves the list
     * empty and later changes to the caller's list are not seen.
     */
    public void setEntidades(List<ResultadoEntidad360> v) { entidades.clear(); if (v != null) entidades.addAll(v); }
    public List<ResultadoEntidad360> getEntidades() { return Collections.unmodifiableList(entidades); }
    public void setRedes(List<ResultadoRedSocialMultisalto360> v) { redes.clear(); if (v != null) redes.addAll(v); }
    public List<ResultadoRedSocialMultisalto360> getRedes() { return Collections.unmodifiableList(redes); }
    public void setCorrelacionesConjuntas(List<String> v) { correlacionesConjuntas.clear(); if (v != null) correlacionesConjuntas.addAll(v); }
    public List<String> getCorrelacionesConjuntas() { return Collections.unmodifiableList(correlacionesConjuntas); }
    public void setComparaciones(List<ResultadoComparacionEntidades360> v) { comparaciones.clear(); if (v != null) comparaciones.addAll(v); }
    public List<ResultadoComparacionEntidades360> getComparaciones() { return Collections.unmodifiableList(comparaciones); }
    public long getRegistrosRecorridos() { return registrosRecorridos; }
    public void setRegistrosRecorridos(long v) { registrosRecorridos = Math.max(0, v); }
    public boolean isIncluirGeneral() { return incluirGeneral; }
    public void setIncluirGeneral(boolean v) { incluirGeneral = v; }
    public boolean isIncluirOtrasFuentes() { return incluirOtrasFuentes; }
    public void setIncluirOtrasFuentes(boolean v) { incluirOtrasFuentes = v; }
    public boolean isIncluirTodasFuentesOtras() { return incluirTodasFuentesOtras; }
    public void setIncluirTodasFuentesOtras(boolean v) { incluirTodasFuentesOtras = v; }
    public Set<Long> getIdsFuentesOtras() { return Collections.unmodifiableSet(idsFuentesOtras); }
    /**
     * Replaces the whole set and keeps only positive non-null ids in their first order. For
     * example, [3, null, 0, 3, 7] becomes {3, 7}, and a null collection leaves the set empty.
     */
    public void setIdsFuentesOtras(Collection<Long> ids) {
        idsFuentesOtras.clear();
        if (ids != null) for (Long id : ids) if (id != null && id > 0) idsFuentesOtras.add(id);
    }
    public int getVentanaTemporalMinutos() { return ventanaTemporalMinutos; }
    public void setVentanaTemporalMinutos(int v) { ventanaTemporalMinutos = Math.max(1, Math.min(1440, v)); }
    public int getProfundidadRed() { return profundidadRed; }
    public void setProfundidadRed(int v) { profundidadRed = Math.max(1, Math.min(5, v)); }
    public IntegridadUniversoAnalitico getIntegridadUniverso() { return integridadUniverso; }
    public void setIntegridadUniverso(IntegridadUniversoAnalitico v) { integridadUniverso = v; }
}
