/*
 * Describes one aggregated pairwise relation between two entity keys, with evidence from one or
 * both repositories. Text setters trim and map null to "". Counter setters clamp at zero. Ids from
 * other sources are kept as a distinct ordered set, and evidence as a sample capped per call. Both
 * are exposed read-only. cruzaUniversos is derived from the two split counters, so those must be
 * set first.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Relación pareada agregada sobre universos unificados, con evidencia proveniente de uno o ambos repositorios. */
public final class ResultadoRelacionDirectaUnificada {
    private String claveA = "";
    private String claveB = "";
    private String entidadA = "";
    private String entidadB = "";
    /**
     * Stored independently of the two split counters; nothing here keeps the total equal to their
     * sum.
     */
    private long registros;
    private long registrosLlamadasSmsGprs;
    private long registrosOtrasFuentes;
    private long llamadas;
    private long sms;
    private long gprs;
    private long otros;
    /**
     * Both bounds are stored as given, null included, with no ordering check between them.
     */
    private LocalDateTime primera;
    private LocalDateTime ultima;
    /**
     * Keeps each id once, in first-seen order; only positive ids ever reach it.
     */
    private final LinkedHashSet<Long> idsFuentesOtras = new LinkedHashSet<Long>();
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<ReferenciaRegistroAnalitico>();

    public String getClaveA() { return claveA; }
    public void setClaveA(String valor) { claveA = limpiar(valor); }
    public String getClaveB() { return claveB; }
    public void setClaveB(String valor) { claveB = limpiar(valor); }
    public String getEntidadA() { return entidadA; }
    public void setEntidadA(String valor) { entidadA = limpiar(valor); }
    public String getEntidadB() { return entidadB; }
    public void setEntidadB(String valor) { entidadB = limpiar(valor); }
    public long getRegistros() { return registros; }
    public void setRegistros(long valor) { registros = Math.max(0L, valor); }
    public long getRegistrosLlamadasSmsGprs() { return registrosLlamadasSmsGprs; }
    public void setRegistrosLlamadasSmsGprs(long valor) { registrosLlamadasSmsGprs = Math.max(0L, valor); }
    public long getRegistrosOtrasFuentes() { return registrosOtrasFuentes; }
    public void setRegistrosOtrasFuentes(long valor) { registrosOtrasFuentes = Math.max(0L, valor); }
    public long getLlamadas() { return llamadas; }
    public void setLlamadas(long valor) { llamadas = Math.max(0L, valor); }
    public long getSms() { return sms; }
    public void setSms(long valor) { sms = Math.max(0L, valor); }
    public long getGprs() { return gprs; }
    public void setGprs(long valor) { gprs = Math.max(0L, valor); }
    public long getOtros() { return otros; }
    public void setOtros(long valor) { otros = Math.max(0L, valor); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime valor) { primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { ultima = valor; }

    /**
     * Ids of zero or below are ignored, and a repeated id leaves the set unchanged.
     */
    public void agregarIdFuenteOtra(long id) {
        if (id > 0L) {
            idsFuentesOtras.add(id);
        }
    }

    public Set<Long> getIdsFuentesOtras() { return Collections.unmodifiableSet(idsFuentesOtras); }

    /**
     * True only when both split counters are positive: 4 and 0 gives false, 4 and 2 gives true.
     */
    public boolean cruzaUniversos() {
        return registrosLlamadasSmsGprs > 0L && registrosOtrasFuentes > 0L;
    }

    /**
     * Null references and a maximo of zero or below add nothing. Otherwise the reference is added
     * while the sample is below maximo, so with maximo 3 a fourth reference is dropped. Duplicates
     * are not detected, and a later smaller cap does not remove entries already added.
     */
    public void agregarEvidenciaMuestra(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && maximo > 0 && evidenciasMuestra.size() < maximo) {
            evidenciasMuestra.add(referencia);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
