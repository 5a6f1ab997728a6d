/*
 * Carries the findings and timeline of a directed analysis, each paired with a full count and a
 * truncation flag. The setters clear and refill the owned lists, the getters return read-only
 * views, and the counts clamp negatives to zero.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoSintesisDirigida360 {

    private final List<ResultadoHallazgoDirigido360> hallazgos = new ArrayList<>();
    private final List<RegistroCronologiaDirigida360> cronologia = new ArrayList<>();

    /**
     * Totals are independent of the list sizes and may exceed them when the lists are truncated.
     */
    private long hallazgosTotales;
    private long cronologiaTotal;
    private boolean hallazgosTruncados;
    private boolean cronologiaTruncada;

    public void setHallazgos(List<ResultadoHallazgoDirigido360> valores) {
        // A null argument leaves the list empty; the caller's list itself is never kept, only its
        // elements.
        hallazgos.clear();
        if (valores != null) {
            hallazgos.addAll(valores);
        }
    }

    public List<ResultadoHallazgoDirigido360> getHallazgos() {
        return Collections.unmodifiableList(hallazgos);
    }

    public void setCronologia(List<RegistroCronologiaDirigida360> valores) {
        cronologia.clear();
        if (valores != null) {
            cronologia.addAll(valores);
        }
    }

    public List<RegistroCronologiaDirigida360> getCronologia() {
        // The view is live, so a later setCronologia changes what holders of this list see.
        return Collections.unmodifiableList(cronologia);
    }

    public long getHallazgosTotales() { return hallazgosTotales; }

    /**
     * Negative values become 0.
     */
    public void setHallazgosTotales(long valor) { hallazgosTotales = Math.max(0, valor); }

    public long getCronologiaTotal() { return cronologiaTotal; }

    public void setCronologiaTotal(long valor) { cronologiaTotal = Math.max(0, valor); }

    public boolean isHallazgosTruncados() { return hallazgosTruncados; }

    public void setHallazgosTruncados(boolean valor) { hallazgosTruncados = valor; }

    public boolean isCronologiaTruncada() { return cronologiaTruncada; }

    public void setCronologiaTruncada(boolean valor) { cronologiaTruncada = valor; }
}
