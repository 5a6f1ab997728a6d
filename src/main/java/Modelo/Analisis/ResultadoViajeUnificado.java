/*
 * Describes one unified trip of an entity: origin and destination as text, start and end times,
 * distances, counts of segments, cells, gaps without observation and compatibility alerts. It also
 * keeps an ordered waypoint list and a capped sample of evidence references. Setters trim text,
 * with null as empty, and clamp numbers at zero. The display getters derive their text from those
 * fields on every call. Waypoints arrive one at a time through agregarHito, which drops blanks and
 * immediate case-insensitive repeats.
 */
package Modelo.Analisis;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Viaje unificado de una entidad, con su recorrido y una muestra de evidencias.
 */
public final class ResultadoViajeUnificado {
    private String idViaje = "";
    private String entidad = "";
    private String origen = "";
    private String destino = "";
    private LocalDateTime inicio;
    private LocalDateTime fin;
    /**
     * Null marks a straight-line distance that could not be worked out; it shows as "No
     * determinable".
     */
    private Double distanciaDirectaKm;
    private double distanciaAcumuladaKm;
    private int tramos;
    private int celdas;
    private int intervalosSinObservacion;
    private long mayorIntervaloSinObservacionSegundos;
    private int alertasCompatibilidad;
    private final List<String> hitos = new ArrayList<>();
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();

    public String getIdViaje() { return idViaje; }
    public void setIdViaje(String valor) { idViaje = limpiar(valor); }
    public String getEntidad() { return entidad; }
    public void setEntidad(String valor) { entidad = limpiar(valor); }
    public String getOrigen() { return origen; }
    public void setOrigen(String valor) { origen = limpiar(valor); }
    public String getDestino() { return destino; }
    public void setDestino(String valor) { destino = limpiar(valor); }
    public LocalDateTime getInicio() { return inicio; }
    public void setInicio(LocalDateTime valor) { inicio = valor; }
    public LocalDateTime getFin() { return fin; }
    public void setFin(LocalDateTime valor) { fin = valor; }
    public Double getDistanciaDirectaKm() { return distanciaDirectaKm; }
    public void setDistanciaDirectaKm(Double valor) { distanciaDirectaKm = valor == null ? null : Math.max(0.0, valor); }
    public double getDistanciaAcumuladaKm() { return distanciaAcumuladaKm; }
    public void setDistanciaAcumuladaKm(double valor) { distanciaAcumuladaKm = Math.max(0.0, valor); }
    public int getTramos() { return tramos; }
    public void setTramos(int valor) { tramos = Math.max(0, valor); }
    public int getCeldas() { return celdas; }
    public void setCeldas(int valor) { celdas = Math.max(0, valor); }
    public int getIntervalosSinObservacion() { return intervalosSinObservacion; }
    public void setIntervalosSinObservacion(int valor) { intervalosSinObservacion = Math.max(0, valor); }
    public long getMayorIntervaloSinObservacionSegundos() { return mayorIntervaloSinObservacionSegundos; }
    public void setMayorIntervaloSinObservacionSegundos(long valor) { mayorIntervaloSinObservacionSegundos = Math.max(0L, valor); }
    public int getAlertasCompatibilidad() { return alertasCompatibilidad; }
    public void setAlertasCompatibilidad(int valor) { alertasCompatibilidad = Math.max(0, valor); }

    /**
     * Trims the value and skips it when it is blank or matches the last waypoint, ignoring case.
     * So "A", "a", "B" leaves "A", "B", while a later "A" after "B" is kept.
     */
    public void agregarHito(String valor) {
        String texto = limpiar(valor);
        if (!texto.isEmpty() && (hitos.isEmpty() || !hitos.get(hitos.size() - 1).equalsIgnoreCase(texto))) hitos.add(texto);
    }

    public List<String> getHitos() { return Collections.unmodifiableList(hitos); }
    /**
     * With no waypoints the route is origin and destination joined by an arrow, even when both are
     * empty.
     */
    public String getRecorridoVisible() { return hitos.isEmpty() ? origen + " → " + destino : String.join(" → ", hitos); }

    /**
     * Takes 0 when a time is missing or reversed, then shows only hours and minutes and drops the
     * seconds: 3725 s gives "1h 02m", 3599 s gives "59m", and 59 s gives "0m".
     */
    public String getDuracionVisible() {
        long total = inicio == null || fin == null || fin.isBefore(inicio) ? 0L : Duration.between(inicio, fin).getSeconds();
        long horas = total / 3600L;
        long minutos = (total % 3600L) / 60L;
        return horas > 0 ? String.format(Locale.ROOT, "%dh %02dm", horas, minutos) : String.format(Locale.ROOT, "%dm", minutos);
    }

    public String getDistanciaDirectaVisible() { return distanciaVisible(distanciaDirectaKm); }
    public String getDistanciaAcumuladaVisible() { return distanciaVisible(distanciaAcumuladaKm); }

    /**
     * Keeps at most max(0, maximo) references and ignores nulls. The cap is checked on each call,
     * so a negative cap adds nothing.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico referencia, int maximo) {
        if (referencia != null && evidenciasMuestra.size() < Math.max(0, maximo)) evidenciasMuestra.add(referencia);
    }

    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra() { return Collections.unmodifiableList(evidenciasMuestra); }

    /**
     * Null gives "No determinable", 0.25 gives "250 m", and 3.46 gives "3.5 km", with a point as
     * the decimal mark.
     */
    private static String distanciaVisible(Double km) {
        if (km == null) return "No determinable";
        return km < 1.0 ? String.format(Locale.ROOT, "%.0f m", km * 1000.0) : String.format(Locale.ROOT, "%.1f km", km);
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
