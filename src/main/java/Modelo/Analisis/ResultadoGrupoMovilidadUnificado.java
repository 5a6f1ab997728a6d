/*
 * Holds the outcome for one mobility group: an id, a member list, link and shared-transition
 * counts, a first/last time window, a dynamics label and a capped evidence sample. Setters trim
 * strings, turn null into empty text and clamp counts at zero, so getters never return null
 * strings or negative counts. Both lists are exposed only as read-only views.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoGrupoMovilidadUnificado {

    private String id = "";
    private final List<String> miembros = new ArrayList<>();
    private int enlacesMovilidad;
    private long transicionesCompartidas;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private String dinamica = "";
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String v) { id = limpiar(v); }
    /**
     * Replaces the whole member list. Each value is trimmed, and blank or repeated entries are
     * dropped while first-seen order is kept, so [" A", "A", "", "B"] becomes [A, B].
     */
    public void setMiembros(List<String> valores) {
        miembros.clear();
        if (valores != null) {
            for (String v : valores) {
                String s = limpiar(v);
                if (!s.isEmpty() && !miembros.contains(s)) miembros.add(s);
            }
        }
    }
    public List<String> getMiembros() { return Collections.unmodifiableList(miembros); }
    /**
     * Returns an em dash when there are no members, otherwise the members joined with " / ", e.g.
     * "A / B".
     */
    public String getMiembrosVisible() { return miembros.isEmpty() ? "—" : String.join(" / ", miembros); }
    public int getEnlacesMovilidad() { return enlacesMovilidad; }
    public void setEnlacesMovilidad(int v) { enlacesMovilidad = Math.max(0, v); }
    public long getTransicionesCompartidas() { return transicionesCompartidas; }
    public void setTransicionesCompartidas(long v) { transicionesCompartidas = Math.max(0, v); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime v) { primera = v; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime v) { ultima = v; }
    public String getDinamica() { return dinamica; }
    public void setDinamica(String v) { dinamica = limpiar(v); }

    /**
     * The cap is passed on each call, not stored. A null reference, or a list already holding
     * maximo items, adds nothing, and a negative maximo acts as zero.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico r, int maximo) {
        if (r != null && evidenciasMuestra.size() < Math.max(0, maximo)) {
            evidenciasMuestra.add(r);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String v) { return v == null ? "" : v.trim(); }
}
