/*
 * Describes one match between a subscriber's number and another data source. It holds the
 * subscriber, the normalized key and the number as observed, the other source, record and
 * appearance counts, first and last timestamps, and a capped sample of evidence references. It is
 * filled entirely through setters: ids and counts are clamped at zero, strings are trimmed with
 * null becoming empty, and timestamps are stored as given.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoCruceAbonadoFuente {
    private long idAbonado;
    private String abonadoVisible = "";
    private String claveNormalizada = "";
    /**
     * Kept next to the normalized key so the number can be shown as it appeared.
     */
    private String numeroObservado = "";
    private long idFuenteOtra;
    private String fuenteVisible = "";
    /**
     * Clamped independently of apariciones; the two are never checked against each other.
     */
    private long registrosCoincidentes;
    private long apariciones;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public long getIdAbonado() {
        return idAbonado;
    }

    public void setIdAbonado(long idAbonado) {
        this.idAbonado = Math.max(0L, idAbonado);
    }

    public String getAbonadoVisible() {
        return abonadoVisible;
    }

    public void setAbonadoVisible(String abonadoVisible) {
        this.abonadoVisible = limpiar(abonadoVisible);
    }

    public String getClaveNormalizada() {
        return claveNormalizada;
    }

    public void setClaveNormalizada(String claveNormalizada) {
        this.claveNormalizada = limpiar(claveNormalizada);
    }

    public String getNumeroObservado() {
        return numeroObservado;
    }

    public void setNumeroObservado(String numeroObservado) {
        this.numeroObservado = limpiar(numeroObservado);
    }

    public long getIdFuenteOtra() {
        return idFuenteOtra;
    }

    public void setIdFuenteOtra(long idFuenteOtra) {
        this.idFuenteOtra = Math.max(0L, idFuenteOtra);
    }

    public String getFuenteVisible() {
        return fuenteVisible;
    }

    public void setFuenteVisible(String fuenteVisible) {
        this.fuenteVisible = limpiar(fuenteVisible);
    }

    public long getRegistrosCoincidentes() {
        return registrosCoincidentes;
    }

    public void setRegistrosCoincidentes(long registrosCoincidentes) {
        this.registrosCoincidentes = Math.max(0L, registrosCoincidentes);
    }

    public long getApariciones() {
        return apariciones;
    }

    public void setApariciones(long apariciones) {
        this.apariciones = Math.max(0L, apariciones);
    }

    public LocalDateTime getPrimera() {
        return primera;
    }

    public void setPrimera(LocalDateTime primera) {
        this.primera = primera;
    }

    public LocalDateTime getUltima() {
        return ultima;
    }

    public void setUltima(LocalDateTime ultima) {
        this.ultima = ultima;
    }

    /**
     * Guard clause: a null reference, a non-positive maximo, or a list already at or above maximo
     * leaves the sample unchanged. For example, with two stored, maximo 2 adds nothing and maximo
     * 3 adds one.
     */
    public void agregarEvidenciaMuestra(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia == null || maximo <= 0 || evidenciasMuestra.size() >= maximo) {
            return;
        }
        evidenciasMuestra.add(referencia);
    }

    /**
     * Live read-only view, so later additions are visible through an earlier returned list.
     */
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
