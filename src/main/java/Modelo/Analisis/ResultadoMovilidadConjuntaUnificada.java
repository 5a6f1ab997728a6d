/*
 * Describes the movement that two entities share: their keys and display names, counts of
 * coinciding episodes, shared transitions and same-cell and overlapping episodes, the first and
 * last shared times, an approximate shared distance and the number of long gaps without
 * observations. Numeric setters clamp negatives to zero and strings are trimmed and never null.
 * The shared route and sample evidence grow by single additions capped by a maximum given on each
 * call. Display methods turn the route, duration and distance into text, and each falls back to a
 * fixed placeholder when there is nothing to show.
 */
package Modelo.Analisis;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ResultadoMovilidadConjuntaUnificada {
    private String id = "";
    private String claveA = "";
    private String claveB = "";
    private String entidadA = "";
    private String entidadB = "";
    private long episodiosCoincidentes;
    private int lugaresDistintos;
    /**
     * Set by the caller to mark that lugaresDistintos counts only part of the places; nothing in
     * this class sets it.
     */
    private boolean lugaresTruncados;
    private long transicionesCompartidas;
    private long episodiosMismaCelda;
    private long episodiosSuperposicion;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    /**
     * Never stored below zero; zero is later shown as not determinable.
     */
    private double distanciaCompartidaAproximadaKm;
    private long intervalosExtensosSinObservacion;
    private final List<String> recorridoCompartido = new ArrayList<>();
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = limpiar(id); }
    public String getClaveA() { return claveA; }
    public void setClaveA(String claveA) { this.claveA = limpiar(claveA); }
    public String getClaveB() { return claveB; }
    public void setClaveB(String claveB) { this.claveB = limpiar(claveB); }
    public String getEntidadA() { return entidadA; }
    public void setEntidadA(String entidadA) { this.entidadA = limpiar(entidadA); }
    public String getEntidadB() { return entidadB; }
    public void setEntidadB(String entidadB) { this.entidadB = limpiar(entidadB); }
    /**
     * Joins both display names with " / "; an empty name leaves only the separator on that side.
     */
    public String getEntidadesVisible() { return entidadA + " / " + entidadB; }
    public long getEpisodiosCoincidentes() { return episodiosCoincidentes; }
    public void setEpisodiosCoincidentes(long episodiosCoincidentes) { this.episodiosCoincidentes = Math.max(0L, episodiosCoincidentes); }
    public int getLugaresDistintos() { return lugaresDistintos; }
    public void setLugaresDistintos(int lugaresDistintos) { this.lugaresDistintos = Math.max(0, lugaresDistintos); }
    public boolean isLugaresTruncados() { return lugaresTruncados; }
    public void setLugaresTruncados(boolean lugaresTruncados) { this.lugaresTruncados = lugaresTruncados; }
    public long getTransicionesCompartidas() { return transicionesCompartidas; }
    public void setTransicionesCompartidas(long transicionesCompartidas) { this.transicionesCompartidas = Math.max(0L, transicionesCompartidas); }
    public long getEpisodiosMismaCelda() { return episodiosMismaCelda; }
    public void setEpisodiosMismaCelda(long episodiosMismaCelda) { this.episodiosMismaCelda = Math.max(0L, episodiosMismaCelda); }
    public long getEpisodiosSuperposicion() { return episodiosSuperposicion; }
    public void setEpisodiosSuperposicion(long episodiosSuperposicion) { this.episodiosSuperposicion = Math.max(0L, episodiosSuperposicion); }
    public LocalDateTime getPrimera() { return primera; }
    public void setPrimera(LocalDateTime primera) { this.primera = primera; }
    public LocalDateTime getUltima() { return ultima; }
    public void setUltima(LocalDateTime ultima) { this.ultima = ultima; }
    public double getDistanciaCompartidaAproximadaKm() { return distanciaCompartidaAproximadaKm; }
    public void setDistanciaCompartidaAproximadaKm(double distanciaCompartidaAproximadaKm) { this.distanciaCompartidaAproximadaKm = Math.max(0d, distanciaCompartidaAproximadaKm); }
    public long getIntervalosExtensosSinObservacion() { return intervalosExtensosSinObservacion; }
    public void setIntervalosExtensosSinObservacion(long intervalos) { this.intervalosExtensosSinObservacion = Math.max(0L, intervalos); }

    /**
     * Trims the milestone and ignores empty text or a maximum of zero or less. A milestone equal
     * to the last one, ignoring case, is skipped, so only consecutive repeats collapse, and
     * nothing is added once the route holds maximo items. For example "A", "a", "B", "A" with
     * maximo 3 give [A, B, A].
     */
    public void agregarHito(String hito, int maximo) {
        String limpio = limpiar(hito);
        if (limpio.isEmpty() || maximo <= 0) return;
        if (!recorridoCompartido.isEmpty()
                && recorridoCompartido.get(recorridoCompartido.size() - 1).equalsIgnoreCase(limpio)) return;
        // The cap is checked per call against the current size, so a larger maximo on a later call
        // lets the route keep growing.
        if (recorridoCompartido.size() < maximo) recorridoCompartido.add(limpio);
    }

    public List<String> getRecorridoCompartido() { return Collections.unmodifiableList(recorridoCompartido); }
    /**
     * Shows a dash when empty, otherwise the milestones in order, e.g. "A → B → A".
     */
    public String getRecorridoVisible() { return recorridoCompartido.isEmpty() ? "—" : String.join(" → ", recorridoCompartido); }

    public String getDuracionVisible() {
        // A dash is shown if either time is missing or ultima comes before primera.
        if (primera == null || ultima == null || ultima.isBefore(primera)) return "—";
        // Leftover seconds are dropped. For example 90061 seconds give 1 day, 1 hour and 1 minute,
        // shown as "1d 01h 01m"; 3720 seconds give "1h 02m"; 59 seconds give "0m".
        long segundos = Duration.between(primera, ultima).getSeconds();
        long dias = segundos / 86_400L;
        long horas = (segundos % 86_400L) / 3_600L;
        long minutos = (segundos % 3_600L) / 60L;
        // Locale.ROOT keeps the digits and the format the same whatever the default locale is.
        if (dias > 0) return String.format(Locale.ROOT, "%dd %02dh %02dm", dias, horas, minutos);
        if (horas > 0) return String.format(Locale.ROOT, "%dh %02dm", horas, minutos);
        return String.format(Locale.ROOT, "%dm", minutos);
    }

    public String getDistanciaVisible() {
        // Zero means no distance was worked out. Under 1 km the value is shown in whole metres,
        // e.g. 0.4567 gives "457 m"; otherwise it is shown in km with one decimal, e.g. 12.34
        // gives "12.3 km".
        if (distanciaCompartidaAproximadaKm <= 0d) return "No determinable";
        return distanciaCompartidaAproximadaKm < 1d
                ? String.format(Locale.ROOT, "%.0f m", distanciaCompartidaAproximadaKm * 1_000d)
                : String.format(Locale.ROOT, "%.1f km", distanciaCompartidaAproximadaKm);
    }

    /**
     * Null references and a maximum of zero or less are ignored, and once the sample holds maximo
     * items further ones are dropped; unlike the route, repeated references are kept.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && maximo > 0 && evidenciasMuestra.size() < maximo) {
            evidenciasMuestra.add(referencia);
        }
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() {
        return Collections.unmodifiableList(evidenciasMuestra);
    }

    private static String limpiar(String v) { return v == null ? "" : v.trim(); }
}
