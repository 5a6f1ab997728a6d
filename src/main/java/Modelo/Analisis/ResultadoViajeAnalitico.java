/*
 * Describes one reconstructed trip of an entity. Origin and destination each have a cell, locality
 * and province, and the trip also holds start and end times, straight-line and accumulated
 * distances, segment and cell counts, an ordered list of waypoints and a set of event ids. Every
 * setter normalizes its input: text is trimmed with null as empty, and counts and distances are
 * clamped at zero. The constructor starts every text field empty, so none is ever null. Display
 * text is rebuilt from the stored fields on every call.
 */
package Modelo.Analisis;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Viaje reconstruido de una entidad, con origen, destino y recorrido.
 */
public class ResultadoViajeAnalitico {
    private String idViaje;
    private long idEntidad;
    private String entidad;

    private String celdaOrigen;
    private String localidadOrigen;
    private String provinciaOrigen;
    private String celdaDestino;
    private String localidadDestino;
    private String provinciaDestino;

    private LocalDateTime inicio;
    private LocalDateTime fin;
    private Double distanciaDirectaKm;
    private double distanciaAcumuladaKm;
    private int tramos;
    private int celdas;
    /**
     * Waypoints in order; setHitos keeps blank entries out, as well as a name repeated right after
     * itself.
     */
    private final List<String> hitos = new ArrayList<>();
    /**
     * Event ids, exposed through getIdsEventos as a read-only view of a Set of Integer; only
     * positive ids reach it.
     */
    private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();

    /**
     * Leaves the straight-line distance null, which the display reads as "No determinable" until a
     * value is set.
     */
    public ResultadoViajeAnalitico() {
        this.idViaje = "";
        this.idEntidad = 0;
        this.entidad = "";
        this.celdaOrigen = "";
        this.localidadOrigen = "";
        this.provinciaOrigen = "";
        this.celdaDestino = "";
        this.localidadDestino = "";
        this.provinciaDestino = "";
        this.distanciaDirectaKm = null;
    }

    public String getIdViaje() { return idViaje; }
    public void setIdViaje(String idViaje) { this.idViaje = limpiar(idViaje); }
    public long getIdEntidad() { return idEntidad; }
    public void setIdEntidad(long idEntidad) { this.idEntidad = Math.max(0L, idEntidad); }
    public String getEntidad() { return entidad; }
    public void setEntidad(String entidad) { this.entidad = limpiar(entidad); }

    public String getCeldaOrigen() { return celdaOrigen; }
    public void setCeldaOrigen(String celdaOrigen) { this.celdaOrigen = limpiar(celdaOrigen); }
    public String getLocalidadOrigen() { return localidadOrigen; }
    public void setLocalidadOrigen(String localidadOrigen) { this.localidadOrigen = limpiar(localidadOrigen); }
    public String getProvinciaOrigen() { return provinciaOrigen; }
    public void setProvinciaOrigen(String provinciaOrigen) { this.provinciaOrigen = limpiar(provinciaOrigen); }

    public String getCeldaDestino() { return celdaDestino; }
    public void setCeldaDestino(String celdaDestino) { this.celdaDestino = limpiar(celdaDestino); }
    public String getLocalidadDestino() { return localidadDestino; }
    public void setLocalidadDestino(String localidadDestino) { this.localidadDestino = limpiar(localidadDestino); }
    public String getProvinciaDestino() { return provinciaDestino; }
    public void setProvinciaDestino(String provinciaDestino) { this.provinciaDestino = limpiar(provinciaDestino); }

    public LocalDateTime getInicio() { return inicio; }
    public void setInicio(LocalDateTime inicio) { this.inicio = inicio; }
    public LocalDateTime getFin() { return fin; }
    public void setFin(LocalDateTime fin) { this.fin = fin; }
    public Double getDistanciaDirectaKm() { return distanciaDirectaKm; }
    public void setDistanciaDirectaKm(Double distanciaDirectaKm) {
        this.distanciaDirectaKm = distanciaDirectaKm == null ? null : Math.max(0.0, distanciaDirectaKm);
    }
    public double getDistanciaAcumuladaKm() { return distanciaAcumuladaKm; }
    public void setDistanciaAcumuladaKm(double distanciaAcumuladaKm) {
        this.distanciaAcumuladaKm = Math.max(0.0, distanciaAcumuladaKm);
    }
    public int getTramos() { return tramos; }
    public void setTramos(int tramos) { this.tramos = Math.max(0, tramos); }
    public int getCeldas() { return celdas; }
    public void setCeldas(int celdas) { this.celdas = Math.max(0, celdas); }
    public List<String> getHitos() { return Collections.unmodifiableList(hitos); }

    /**
     * Replaces the whole list. Each value is trimmed and blanks are dropped. A value equal,
     * ignoring case, to the one kept just before it is skipped: ["A", " a ", "B", "A"] becomes
     * ["A", "B", "A"], since only adjacent repeats are removed. A null list leaves it empty.
     */
    public void setHitos(List<String> valores) {
        hitos.clear();
        if (valores == null) return;
        for (String valor : valores) {
            String limpio = limpiar(valor);
            if (!limpio.isEmpty() && (hitos.isEmpty() || !hitos.get(hitos.size() - 1).equalsIgnoreCase(limpio))) {
                hitos.add(limpio);
            }
        }
    }

    public Set<Integer> getIdsEventos() { return Collections.unmodifiableSet(idsEventos); }
    public void agregarIdEvento(Integer id) { if (id != null && id > 0) idsEventos.add(id); }
    /**
     * Passes each id through agregarIdEvento, so nulls and ids of zero or less are skipped; a null
     * iterable adds nothing.
     */
    public void agregarIdsEventos(Iterable<Integer> ids) {
        if (ids == null) return;
        for (Integer id : ids) agregarIdEvento(id);
    }

    /**
     * Returns 0 when either time is missing or the end comes before the start. Otherwise it
     * returns the whole seconds between them, and Duration.getSeconds drops any fraction.
     */
    public long getDuracionSegundos() {
        if (inicio == null || fin == null || fin.isBefore(inicio)) return 0L;
        return Duration.between(inicio, fin).getSeconds();
    }

    /**
     * Splits the seconds into hours, minutes and seconds and leaves out leading zero units: 3725 s
     * gives "1h 02m 05s", 125 s gives "2m 05s", and 42 s gives "42s".
     */
    public String getDuracionVisible() {
        long segundos = getDuracionSegundos();
        long horas = segundos / 3600L;
        long minutos = (segundos % 3600L) / 60L;
        long restantes = segundos % 60L;
        if (horas > 0) return String.format(Locale.ROOT, "%dh %02dm %02ds", horas, minutos, restantes);
        if (minutos > 0) return String.format(Locale.ROOT, "%dm %02ds", minutos, restantes);
        return restantes + "s";
    }

    public String getOrigenVisible() { return combinar(celdaOrigen, localidadOrigen); }
    public String getDestinoVisible() { return combinar(celdaDestino, localidadDestino); }
    public String getDistanciaDirectaVisible() { return distanciaVisible(distanciaDirectaKm); }
    public String getDistanciaAcumuladaVisible() { return distanciaVisible(distanciaAcumuladaKm); }

    /**
     * Without waypoints it falls back to origin and destination, so with nothing set it still
     * returns " → ".
     */
    public String getRecorridoVisible() {
        if (hitos.isEmpty()) return getOrigenVisible() + " → " + getDestinoVisible();
        return String.join(" → ", hitos);
    }

    public String getClasificacionVisible() {
        return "Viaje relevante";
    }

    /**
     * Shows metres under one kilometre and kilometres with one decimal otherwise, with a point as
     * separator: 0.25 gives "250 m", and 3.46 gives "3.5 km".
     */
    private String distanciaVisible(Double km) {
        if (km == null) return "No determinable";
        if (km < 1.0) return String.format(Locale.ROOT, "%.0f m", km * 1000.0);
        return String.format(Locale.ROOT, "%.1f km", km);
    }

    /**
     * Joins the trimmed cell and locality with " — " when both are present, otherwise returns
     * whichever is present, or empty: ("C1", "L1") gives "C1 — L1", and ("", "L1") gives "L1".
     */
    private String combinar(String celda, String localidad) {
        String c = limpiar(celda);
        String l = limpiar(localidad);
        if (c.isEmpty()) return l;
        if (l.isEmpty()) return c;
        return c + " — " + l;
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
