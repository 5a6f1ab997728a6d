/*
 * Holds three capped result lists (profiles, findings and timeline) next to each list's full count
 * and a truncation flag, so a caller can show a partial list and still know how many items exist
 * in total. Each setter refills its list through reemplazar, and each getter returns a read-only
 * view of it. Counts are stored apart from the lists and clamped at zero, and the flags are set
 * independently by the caller.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoSintesisAnaliticaUnificada {

    /**
     * The lists are final and are only refilled in place, so a read-only view taken earlier shows
     * any later replacement.
     */
    private final List<ResultadoPerfilEntidadUnificado> perfiles = new ArrayList<>();
    private final List<ResultadoHallazgoUnificado> hallazgos = new ArrayList<>();
    private final List<RegistroCronologiaUnificada> cronologia = new ArrayList<>();

    /**
     * Totals are not derived from list sizes, so a total may exceed the stored list when that list
     * is a cut-down sample.
     */
    private long totalPerfiles;
    private long totalHallazgos;
    private long totalCronologia;

    private boolean perfilesTruncados;
    private boolean hallazgosTruncados;
    private boolean cronologiaTruncada;

    public void setPerfiles(List<ResultadoPerfilEntidadUnificado> valores) {
        reemplazar(perfiles, valores);
    }

    public List<ResultadoPerfilEntidadUnificado> getPerfiles() {
        // The view wraps the live list: callers cannot modify it, but a later setPerfiles changes
        // what they see.
        return Collections.unmodifiableList(perfiles);
    }

    public void setHallazgos(List<ResultadoHallazgoUnificado> valores) {
        reemplazar(hallazgos, valores);
    }

    public List<ResultadoHallazgoUnificado> getHallazgos() {
        return Collections.unmodifiableList(hallazgos);
    }

    public void setCronologia(List<RegistroCronologiaUnificada> valores) {
        reemplazar(cronologia, valores);
    }

    public List<RegistroCronologiaUnificada> getCronologia() {
        return Collections.unmodifiableList(cronologia);
    }

    public long getTotalPerfiles() { return totalPerfiles; }

    /**
     * Negative totals are stored as 0, e.g. -3 becomes 0.
     */
    public void setTotalPerfiles(long valor) { totalPerfiles = Math.max(0, valor); }

    public long getTotalHallazgos() { return totalHallazgos; }

    public void setTotalHallazgos(long valor) { totalHallazgos = Math.max(0, valor); }

    public long getTotalCronologia() { return totalCronologia; }

    public void setTotalCronologia(long valor) { totalCronologia = Math.max(0, valor); }

    public boolean isPerfilesTruncados() { return perfilesTruncados; }

    public void setPerfilesTruncados(boolean valor) { perfilesTruncados = valor; }

    public boolean isHallazgosTruncados() { return hallazgosTruncados; }

    public void setHallazgosTruncados(boolean valor) { hallazgosTruncados = valor; }

    public boolean isCronologiaTruncada() { return cronologiaTruncada; }

    public void setCronologiaTruncada(boolean valor) { cronologiaTruncada = valor; }

    /**
     * Only the lists are checked, so a result with totalPerfiles 5 and all lists empty returns
     * false.
     */
    public boolean tieneResultados() {
        return !perfiles.isEmpty() || !hallazgos.isEmpty() || !cronologia.isEmpty();
    }

    /**
     * Clearing first means a null source leaves the list empty instead of keeping the old items;
     * the elements are copied into the owned list, so later changes to the caller's list do not
     * reach it.
     */
    private static <T> void reemplazar(List<T> destino, List<T> origen) {
        destino.clear();
        if (origen != null) {
            destino.addAll(origen);
        }
    }
}
