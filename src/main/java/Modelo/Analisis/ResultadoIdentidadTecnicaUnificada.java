/*
 * Holds the summary of a technical-identity analysis: counters of records with technical data,
 * distinct IMEI and IMSI values, relevant IPs and values shared between both repositories, three
 * flags that mark bounded or truncated work, and three lists of links, groupings and findings.
 * Every numeric setter clamps negatives to zero, so readers can rely on counters being
 * non-negative. List setters replace the whole content with a copy of the given list, and getters
 * hand out read-only views of the internal lists, so the only way to change a list is through its
 * setter.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoIdentidadTecnicaUnificada {
    /**
     * Counter of records that carried some technical data; like every long counter here it starts
     * at zero and is never stored below zero.
     */
    private long registrosConDatoTecnico;
    private long imeiDistintos;
    private long imsiDistintos;
    private long ipRelevantes;
    private long valoresPresentesEnAmbosRepositorios;
    private long agrupamientosCompartidos;
    private long variacionesEquipoSim;
    /**
     * The three flags are independent and default to false; they only record that a limit cut the
     * work short, while the counters and lists keep whatever was produced up to that point.
     */
    private boolean vinculosVisualesTruncados;
    private boolean analisisIpTruncado;
    private boolean analisisTecnicoAcotadoPorMemoria;

    /**
     * Final lists that are refilled in place by the setters, so views already returned by the
     * getters keep reflecting the current content.
     */
    private final List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos = new ArrayList<>();
    private final List<ResultadoAgrupamientoIdentidadTecnicaUnificada> agrupamientos = new ArrayList<>();
    private final List<ResultadoHallazgoIdentidadTecnicaUnificada> hallazgos = new ArrayList<>();

    public long getRegistrosConDatoTecnico() { return registrosConDatoTecnico; }
    /**
     * Negative input is stored as zero, e.g. setRegistrosConDatoTecnico(-3) leaves 0 and
     * setRegistrosConDatoTecnico(12) leaves 12.
     */
    public void setRegistrosConDatoTecnico(long valor) { registrosConDatoTecnico = Math.max(0L, valor); }
    public long getImeiDistintos() { return imeiDistintos; }
    public void setImeiDistintos(long valor) { imeiDistintos = Math.max(0L, valor); }
    public long getImsiDistintos() { return imsiDistintos; }
    public void setImsiDistintos(long valor) { imsiDistintos = Math.max(0L, valor); }
    public long getIpRelevantes() { return ipRelevantes; }
    public void setIpRelevantes(long valor) { ipRelevantes = Math.max(0L, valor); }
    public long getValoresPresentesEnAmbosRepositorios() { return valoresPresentesEnAmbosRepositorios; }
    public void setValoresPresentesEnAmbosRepositorios(long valor) { valoresPresentesEnAmbosRepositorios = Math.max(0L, valor); }
    public long getAgrupamientosCompartidos() { return agrupamientosCompartidos; }
    public void setAgrupamientosCompartidos(long valor) { agrupamientosCompartidos = Math.max(0L, valor); }
    public long getVariacionesEquipoSim() { return variacionesEquipoSim; }
    public void setVariacionesEquipoSim(long valor) { variacionesEquipoSim = Math.max(0L, valor); }
    public boolean isVinculosVisualesTruncados() { return vinculosVisualesTruncados; }
    public void setVinculosVisualesTruncados(boolean valor) { vinculosVisualesTruncados = valor; }
    public boolean isAnalisisIpTruncado() { return analisisIpTruncado; }
    public void setAnalisisIpTruncado(boolean valor) { analisisIpTruncado = valor; }
    public boolean isAnalisisTecnicoAcotadoPorMemoria() { return analisisTecnicoAcotadoPorMemoria; }
    public void setAnalisisTecnicoAcotadoPorMemoria(boolean valor) { analisisTecnicoAcotadoPorMemoria = valor; }
    /**
     * Clears first and then copies the caller's elements; passing null leaves the list empty, and
     * later changes to the caller's list do not reach this object.
     */
    public void setVinculos(List<ResultadoVinculoIdentidadTecnicaUnificada> valores) { vinculos.clear(); if (valores != null) vinculos.addAll(valores); }
    /**
     * Read-only view: add or remove through it throws UnsupportedOperationException, so callers
     * must go through setVinculos.
     */
    public List<ResultadoVinculoIdentidadTecnicaUnificada> getVinculos() { return Collections.unmodifiableList(vinculos); }
    public void setAgrupamientos(List<ResultadoAgrupamientoIdentidadTecnicaUnificada> valores) { agrupamientos.clear(); if (valores != null) agrupamientos.addAll(valores); }
    public List<ResultadoAgrupamientoIdentidadTecnicaUnificada> getAgrupamientos() { return Collections.unmodifiableList(agrupamientos); }
    public void setHallazgos(List<ResultadoHallazgoIdentidadTecnicaUnificada> valores) { hallazgos.clear(); if (valores != null) hallazgos.addAll(valores); }
    public List<ResultadoHallazgoIdentidadTecnicaUnificada> getHallazgos() { return Collections.unmodifiableList(hallazgos); }
}
