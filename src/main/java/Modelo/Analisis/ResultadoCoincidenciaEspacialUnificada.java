/*
 * Holds one spatial coincidence between two keyed entities: how many times they met, the minimum,
 * maximum and mean time gap in seconds, the first and last moments, and capped samples of spatial
 * contexts and evidence. Every setter normalises its input. Strings are trimmed and null becomes
 * empty, negative numbers clamp to zero, and a null type falls back to MISMA_CELDA, so callers
 * read no nulls except for the two timestamps. The two lists grow only through the agregar
 * methods, with a cap the caller passes in, and are read through unmodifiable views.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoCoincidenciaEspacialUnificada {
    /**
     * String fields start empty, and limpiar keeps them non-null by mapping null to "" and
     * trimming.
     */
    private String idCoincidencia = "";
    private String claveA = "";
    private String claveB = "";
    private String entidadA = "";
    private String entidadB = "";
    /**
     * setTipo puts this default back when given null, so getTipo never returns null.
     */
    private TipoCoincidenciaEspacialUnificada tipo = TipoCoincidenciaEspacialUnificada.MISMA_CELDA;
    private boolean historica;
    private long ocurrencias;
    private long diferenciaMinimaSegundos;
    private long diferenciaMaximaSegundos;
    private double diferenciaMediaSegundos;
    /**
     * primera and ultima accept null and are not checked against each other.
     */
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<String> contextosEspaciales = new ArrayList<>();
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getIdCoincidencia() { return idCoincidencia; }
    public void setIdCoincidencia(String valor) { this.idCoincidencia = limpiar(valor); }
    public String getClaveA() { return claveA; }
    public void setClaveA(String valor) { this.claveA = limpiar(valor); }
    public String getClaveB() { return claveB; }
    public void setClaveB(String valor) { this.claveB = limpiar(valor); }
    public String getEntidadA() { return entidadA; }
    public void setEntidadA(String valor) { this.entidadA = limpiar(valor); }
    public String getEntidadB() { return entidadB; }
    public void setEntidadB(String valor) { this.entidadB = limpiar(valor); }
    /**
     * With both entities empty this still yields " / ".
     */
    public String getEntidadesVisible() { return entidadA + " / " + entidadB; }
    public TipoCoincidenciaEspacialUnificada getTipo() { return tipo; }
    public void setTipo(TipoCoincidenciaEspacialUnificada valor) { this.tipo = valor == null ? TipoCoincidenciaEspacialUnificada.MISMA_CELDA : valor; }
    public boolean isHistorica() { return historica; }
    public void setHistorica(boolean valor) { this.historica = valor; }
    public long getOcurrencias() { return ocurrencias; }
    /**
     * Negative counts clamp to zero: -3 is stored as 0.
     */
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
     * The value is trimmed first. Blanks and exact duplicates (List.contains uses equals, so case
     * matters) are skipped, and nothing is added once the size reaches max. A negative max counts
     * as 0. Example: with max 2, adding "A", " A ", "B" and "C" keeps [A, B].
     */
    public void agregarContexto(String valor, int max) {
        String s = limpiar(valor);
        if (!s.isEmpty() && !contextosEspaciales.contains(s) && contextosEspaciales.size() < Math.max(0, max)) {
            contextosEspaciales.add(s);
        }
    }
    public List<String> getContextosEspaciales() { return Collections.unmodifiableList(contextosEspaciales); }
    /**
     * An empty list shows a dash; otherwise the contexts are joined with " · " in insertion order.
     */
    public String getContextosVisible() { return contextosEspaciales.isEmpty() ? "—" : String.join(" · ", contextosEspaciales); }
    /**
     * Evidence is not deduplicated; only null and the cap (a negative maximum counts as 0) keep an
     * entry out.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int max) {
        if (referencia != null && evidenciasMuestra.size() < Math.max(0, max)) {
            evidenciasMuestra.add(referencia);
        }
    }
    /**
     * Returns a read-only view, so later agregarEvidencia calls show through it.
     */
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() { return Collections.unmodifiableList(evidenciasMuestra); }
    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
