/*
 * Summarises a comparison between two entities and stores counts and references, not full events.
 * It keeps direct relation counts, a hop count and path, temporal and spatio-temporal coincidence
 * counts, gap statistics in seconds, spatial context tallies, compatible trajectories, shared
 * IMEI, IMSI and IP values, and an evidence list. Setters trim strings and clamp numbers. Hop
 * count and the min/max gaps use -1 as "no value", while the other numbers clamp at zero. Derived
 * getters such as getCoincidenciasSoloTemporales, tieneRelacionDirecta and tieneSenal read these
 * fields at call time instead of storing results.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Resultado agregado del módulo 360. Solo contiene resúmenes y referencias;
 * no duplica ni transporta todos los eventos completos.
 */
public final class ResultadoComparacionEntidades360 {
    private String entidadA = "";
    private String entidadB = "";
    private String consultaA = "";
    private String consultaB = "";

    private long relacionesDirectas;
    private long relacionesDirectasGeneral;
    private long relacionesDirectasOtras;
    /**
     * -1 means no hop count is known, and setSaltosRelacion maps any negative input to -1.
     */
    private int saltosRelacion = -1;
    private String caminoRelacion = "";

    private long coincidenciasTemporales;
    private long coincidenciasEspacioTemporales;
    private long coincidenciasMismaCelda;
    private long coincidenciasCoberturaSuperpuesta;
    /**
     * -1 means no value. Unlike the mean, which clamps to 0, these setters map any negative input
     * to -1.
     */
    private long diferenciaTemporalMinimaSegundos = -1L;
    private long diferenciaTemporalMaximaSegundos = -1L;
    private double diferenciaTemporalMediaSegundos;
    private int contextosEspacialesMismaCelda;
    private int contextosEspacialesCoberturaSuperpuesta;
    /**
     * Set by the caller only; nothing in this class computes it.
     */
    private boolean espaciosTruncados;

    private long trayectoriasCompatibles;

    /**
     * Insertion-ordered sets. They hold at most 50 entries each for IMEI, IMSI and IP, and 20 for
     * spatial contexts, through agregar.
     */
    private final LinkedHashSet<String> imeiCompartidos = new LinkedHashSet<>();
    private final LinkedHashSet<String> imsiCompartidos = new LinkedHashSet<>();
    private final LinkedHashSet<String> ipCompartidas = new LinkedHashSet<>();
    private final LinkedHashSet<String> contextosEspaciales = new LinkedHashSet<>();
    /**
     * Capped at 256 entries by agregarEvidencia.
     */
    private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();

    public String getEntidadA() { return entidadA; }
    public void setEntidadA(String valor) { this.entidadA = limpiar(valor); }
    public String getEntidadB() { return entidadB; }
    public void setEntidadB(String valor) { this.entidadB = limpiar(valor); }
    public String getConsultaA() { return consultaA; }
    public void setConsultaA(String valor) { this.consultaA = limpiar(valor); }
    public String getConsultaB() { return consultaB; }
    public void setConsultaB(String valor) { this.consultaB = limpiar(valor); }
    public String getParVisible() { return entidadA + " ↔ " + entidadB; }

    public long getRelacionesDirectas() { return relacionesDirectas; }
    public void setRelacionesDirectas(long valor) { this.relacionesDirectas = Math.max(0L, valor); }
    public long getRelacionesDirectasGeneral() { return relacionesDirectasGeneral; }
    public void setRelacionesDirectasGeneral(long valor) { this.relacionesDirectasGeneral = Math.max(0L, valor); }
    public long getRelacionesDirectasOtras() { return relacionesDirectasOtras; }
    public void setRelacionesDirectasOtras(long valor) { this.relacionesDirectasOtras = Math.max(0L, valor); }
    public int getSaltosRelacion() { return saltosRelacion; }
    public void setSaltosRelacion(int valor) { this.saltosRelacion = valor < 0 ? -1 : valor; }
    public String getCaminoRelacion() { return caminoRelacion; }
    public void setCaminoRelacion(String valor) { this.caminoRelacion = limpiar(valor); }
    /**
     * Direct if any direct relation was counted or the hop count is exactly 1. For example,
     * relacionesDirectas 0 with saltos 1 gives true.
     */
    public boolean tieneRelacionDirecta() { return relacionesDirectas > 0L || saltosRelacion == 1; }
    /**
     * Only a known path longer than one hop counts, so -1, 0 and 1 all give false.
     */
    public boolean tieneRelacionIndirecta() { return saltosRelacion > 1; }

    public long getCoincidenciasTemporales() { return coincidenciasTemporales; }
    public void setCoincidenciasTemporales(long valor) { this.coincidenciasTemporales = Math.max(0L, valor); }
    public long getCoincidenciasEspacioTemporales() { return coincidenciasEspacioTemporales; }
    public void setCoincidenciasEspacioTemporales(long valor) { this.coincidenciasEspacioTemporales = Math.max(0L, valor); }
    /**
     * Clamped so that more spatio-temporal than temporal matches cannot go negative: 5 temporal
     * and 7 spatio-temporal give 0, not -2.
     */
    public long getCoincidenciasSoloTemporales() { return Math.max(0L, coincidenciasTemporales - coincidenciasEspacioTemporales); }
    public long getCoincidenciasMismaCelda() { return coincidenciasMismaCelda; }
    public void setCoincidenciasMismaCelda(long valor) { this.coincidenciasMismaCelda = Math.max(0L, valor); }
    public long getCoincidenciasCoberturaSuperpuesta() { return coincidenciasCoberturaSuperpuesta; }
    public void setCoincidenciasCoberturaSuperpuesta(long valor) { this.coincidenciasCoberturaSuperpuesta = Math.max(0L, valor); }
    public long getDiferenciaTemporalMinimaSegundos() { return diferenciaTemporalMinimaSegundos; }
    public void setDiferenciaTemporalMinimaSegundos(long valor) { this.diferenciaTemporalMinimaSegundos = valor < 0L ? -1L : valor; }
    public long getDiferenciaTemporalMaximaSegundos() { return diferenciaTemporalMaximaSegundos; }
    public void setDiferenciaTemporalMaximaSegundos(long valor) { this.diferenciaTemporalMaximaSegundos = valor < 0L ? -1L : valor; }
    public double getDiferenciaTemporalMediaSegundos() { return diferenciaTemporalMediaSegundos; }
    public void setDiferenciaTemporalMediaSegundos(double valor) {
        // NaN and infinities become 0, and negative means become 0.
        this.diferenciaTemporalMediaSegundos = Double.isFinite(valor) ? Math.max(0D, valor) : 0D;
    }
    public int getContextosEspacialesMismaCelda() { return contextosEspacialesMismaCelda; }
    public void setContextosEspacialesMismaCelda(int valor) { this.contextosEspacialesMismaCelda = Math.max(0, valor); }
    public int getContextosEspacialesCoberturaSuperpuesta() { return contextosEspacialesCoberturaSuperpuesta; }
    public void setContextosEspacialesCoberturaSuperpuesta(int valor) { this.contextosEspacialesCoberturaSuperpuesta = Math.max(0, valor); }
    /**
     * Sum of the two per-kind context tallies, which tieneSenal checks.
     */
    public int getContextosEspacialesTotales() { return contextosEspacialesMismaCelda + contextosEspacialesCoberturaSuperpuesta; }
    public boolean isEspaciosTruncados() { return espaciosTruncados; }
    public void setEspaciosTruncados(boolean valor) { this.espaciosTruncados = valor; }
    public long getTrayectoriasCompatibles() { return trayectoriasCompatibles; }
    public void setTrayectoriasCompatibles(long valor) { this.trayectoriasCompatibles = Math.max(0L, valor); }

    /**
     * Input is trimmed, blanks are dropped, and entries beyond the cap of 50 are silently ignored.
     */
    public void agregarImeiCompartido(String valor) { agregar(imeiCompartidos, valor, 50); }
    public Set<String> getImeiCompartidos() { return Collections.unmodifiableSet(imeiCompartidos); }
    public void agregarImsiCompartido(String valor) { agregar(imsiCompartidos, valor, 50); }
    public Set<String> getImsiCompartidos() { return Collections.unmodifiableSet(imsiCompartidos); }
    public void agregarIpCompartida(String valor) { agregar(ipCompartidas, valor, 50); }
    public Set<String> getIpCompartidas() { return Collections.unmodifiableSet(ipCompartidas); }
    public void agregarContextoEspacial(String valor) { agregar(contextosEspaciales, valor, 20); }
    public Set<String> getContextosEspaciales() { return Collections.unmodifiableSet(contextosEspaciales); }

    /**
     * Null input and a full list of 256 are both rejected. The incoming key is trimmed, but
     * existing keys are compared as stored. A blank key never matches, so references without a key
     * are always added until the cap. The scan is linear, bounded by the cap.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia) {
        if (referencia == null || evidencias.size() >= 256) return;
        String clave = limpiar(referencia.getClaveTrazabilidad());
        for (ReferenciaRegistroAnalitico existente : evidencias) {
            if (!clave.isEmpty() && clave.equals(existente.getClaveTrazabilidad())) return;
        }
        evidencias.add(referencia);
    }

    public List<ReferenciaRegistroAnalitico> getEvidencias() {
        return Collections.unmodifiableList(evidencias);
    }

    /**
     * True as soon as any one of the three identifier sets has an entry.
     */
    public boolean tieneIdentidadTecnicaCompartida() {
        return !imeiCompartidos.isEmpty() || !imsiCompartidos.isEmpty() || !ipCompartidas.isEmpty();
    }

    /**
     * True if any indicator below is positive. The same-cell and overlapping-coverage coincidence
     * counts and the truncation flag are not consulted here. A hop count of 0 or -1 adds nothing.
     */
    public boolean tieneSenal() {
        return relacionesDirectas > 0L
            || saltosRelacion > 0
            || coincidenciasTemporales > 0L
            || getContextosEspacialesTotales() > 0
            || coincidenciasEspacioTemporales > 0L
            || trayectoriasCompatibles > 0L
            || tieneIdentidadTecnicaCompartida();
    }

    /**
     * The value is trimmed and blanks are skipped. Once the set reaches max, new values are
     * dropped. A value already present is not added again and does not count twice.
     */
    private static void agregar(Set<String> destino, String valor, int max) {
        String limpio = limpiar(valor);
        if (!limpio.isEmpty() && destino.size() < Math.max(0, max)) destino.add(limpio);
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
