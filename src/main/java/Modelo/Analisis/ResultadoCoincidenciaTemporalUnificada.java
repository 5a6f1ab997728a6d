/*
 * Holds one temporal coincidence for a single entity between two contexts, each tagged with the
 * origin it came from. It records the count, the minimum, maximum and mean gap in seconds, first
 * and last times, and a capped evidence sample. The setters trim strings and turn null into empty,
 * clamp negative numbers to zero, and replace a null origin with LLAMADAS_SMS_GPRS.
 * isCruceEntreUniversos and getContextosVisible are derived from these fields and are not stored.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoCoincidenciaTemporalUnificada {
    private String idCoincidencia = "";
    private String claveEntidad = "";
    private String entidadVisible = "";
    private String contextoA = "";
    private String contextoB = "";
    /**
     * Both origins default to LLAMADAS_SMS_GPRS, and the setters put this back on null, so neither
     * is ever null.
     */
    private OrigenRegistroAnalitico origenA = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    private OrigenRegistroAnalitico origenB = OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS;
    /**
     * Count and time differences clamp at zero through their setters; for example, a minimum of -5
     * is stored as 0.
     */
    private long ocurrencias;
    private long diferenciaMinimaSegundos;
    private long diferenciaMaximaSegundos;
    private double diferenciaMediaSegundos;
    /**
     * The timestamps accept null and carry no ordering check.
     */
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getIdCoincidencia() { return idCoincidencia; }
    public void setIdCoincidencia(String valor) { this.idCoincidencia = limpiar(valor); }
    public String getClaveEntidad() { return claveEntidad; }
    public void setClaveEntidad(String valor) { this.claveEntidad = limpiar(valor); }
    public String getEntidadVisible() { return entidadVisible; }
    public void setEntidadVisible(String valor) { this.entidadVisible = limpiar(valor); }
    public String getContextoA() { return contextoA; }
    public void setContextoA(String valor) { this.contextoA = limpiar(valor); }
    public String getContextoB() { return contextoB; }
    public void setContextoB(String valor) { this.contextoB = limpiar(valor); }
    public OrigenRegistroAnalitico getOrigenA() { return origenA; }
    public void setOrigenA(OrigenRegistroAnalitico valor) { this.origenA = valor == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : valor; }
    public OrigenRegistroAnalitico getOrigenB() { return origenB; }
    public void setOrigenB(OrigenRegistroAnalitico valor) { this.origenB = valor == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS : valor; }
    public long getOcurrencias() { return ocurrencias; }
    public void setOcurrencias(long valor) { this.ocurrencias = Math.max(0L, valor); }
    public long getDiferenciaMinimaSegundos() { return diferenciaMinimaSegundos; }
    public void setDiferenciaMinimaSegundos(long valor) { this.diferenciaMinimaSegundos = Math.max(0L, valor); }
    public long getDiferenciaMaximaSegundos() { return diferenciaMaximaSegundos; }
    public void setDiferenciaMaximaSegundos(long valor) { this.diferenciaMaximaSegundos = Math.max(0L, valor); }
    public double getDiferenciaMediaSegundos() { return diferenciaMediaSegundos; }
    public void setDiferenciaMediaSegundos(double valor) { this.diferenciaMediaSegundos = Math.max(0.0D, valor); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime valor) { this.primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { this.ultima = valor; }
    /**
     * Enum constants compare by identity. With both origins left at the default, or both set to
     * null (which maps back to the default), this returns false.
     */
    public boolean isCruceEntreUniversos() { return origenA != origenB; }
    /**
     * Empty contexts still produce " ↔ ", because nothing is skipped.
     */
    public String getContextosVisible() { return contextoA + " ↔ " + contextoB; }
    /**
     * Only null references and the cap keep an entry out, and there is no duplicate check. A
     * negative maximo counts as 0, so nothing is added.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && evidenciasMuestra.size() < Math.max(0, maximo)) {
            evidenciasMuestra.add(referencia);
        }
    }
    /**
     * A read-only view over the live list.
     */
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() { return Collections.unmodifiableList(evidenciasMuestra); }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
