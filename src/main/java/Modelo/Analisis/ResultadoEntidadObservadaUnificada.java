/*
 * Summarizes one observed phone number across the analyzed records. It holds the normalized key
 * and display forms of the number, which selected subscribers and other sources it appeared in,
 * appearance and record counts, its first and last sighting, and a bounded sample of evidence
 * references. Setters trim strings, turn null into "", keep only positive ids and clamp counts to
 * zero or more. Getters expose read-only views.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResultadoEntidadObservadaUnificada {
    private String claveNormalizada = "";
    private String numeroVisible = "";
    private String etiquetaVisible = "";
    private final LinkedHashSet<Long> idsAbonadosSeleccionados = new LinkedHashSet<>();
    private final LinkedHashSet<Long> idsFuentesOtras = new LinkedHashSet<>();
    private long apariciones;
    private long registrosLlamadasSmsGprs;
    private long registrosOtrasFuentes;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getClaveNormalizada() { return claveNormalizada; }
    public void setClaveNormalizada(String valor) { this.claveNormalizada = limpiar(valor); }
    public String getNumeroVisible() { return numeroVisible; }
    public void setNumeroVisible(String valor) { this.numeroVisible = limpiar(valor); }
    public String getEtiquetaVisible() { return etiquetaVisible; }
    public void setEtiquetaVisible(String valor) { this.etiquetaVisible = limpiar(valor); }

    /**
     * Ids of zero or less are ignored, so a caller cannot mark the number as selected with a
     * placeholder id.
     */
    public void agregarIdAbonadoSeleccionado(long id) {
        if (id > 0) idsAbonadosSeleccionados.add(id);
    }

    public Set<Long> getIdsAbonadosSeleccionados() {
        return Collections.unmodifiableSet(idsAbonadosSeleccionados);
    }

    /**
     * True once at least one positive subscriber id has been added; nothing removes ids
     * afterwards.
     */
    public boolean esAbonadoSeleccionado() {
        return !idsAbonadosSeleccionados.isEmpty();
    }

    public void agregarIdFuenteOtra(long id) {
        if (id > 0) idsFuentesOtras.add(id);
    }

    public Set<Long> getIdsFuentesOtras() { return Collections.unmodifiableSet(idsFuentesOtras); }
    public long getApariciones() { return apariciones; }
    public void setApariciones(long valor) { this.apariciones = Math.max(0L, valor); }
    public long getRegistrosLlamadasSmsGprs() { return registrosLlamadasSmsGprs; }
    public void setRegistrosLlamadasSmsGprs(long valor) { this.registrosLlamadasSmsGprs = Math.max(0L, valor); }
    public long getRegistrosOtrasFuentes() { return registrosOtrasFuentes; }
    public void setRegistrosOtrasFuentes(long valor) { this.registrosOtrasFuentes = Math.max(0L, valor); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime valor) { this.primera = valor; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime valor) { this.ultima = valor; }

    /**
     * The cap comes from each call, not from the object. With maximo 3, the first three references
     * are kept and later ones are ignored. A maximo of zero or less adds nothing. No duplicate
     * check is made, so the same reference can appear more than once.
     */
    public void agregarEvidenciaMuestra(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && maximo > 0 && evidenciasMuestra.size() < maximo) {
            evidenciasMuestra.add(referencia);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
