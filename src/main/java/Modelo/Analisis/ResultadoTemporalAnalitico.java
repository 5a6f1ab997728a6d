/*
 * Counts events by date, hour and weekday, and in a 7×24 weekday-by-hour heat map, all through
 * registrar; summary figures such as active days, daily average, night share, peak hour or day and
 * the predominant hour band are set from outside. The constructor pre-fills every hour and weekday
 * with zero so those maps always hold all their keys, while dates appear only once an event is
 * recorded. Percentages are clamped to 0–100 and band hours to 0–23. The band may wrap past
 * midnight, which isHoraEnFranjaPredominante takes into account.
 */
package Modelo.Analisis;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ResultadoTemporalAnalitico {

    /**
     * A TreeMap keeps dates in calendar order; only dates with at least one event are present.
     */
    private final Map<LocalDate, Integer> eventosPorDia = new TreeMap<>();
    /**
     * Pre-filled with 0–23, so iteration always yields all 24 hours in order.
     */
    private final Map<Integer, Integer> eventosPorHora = new TreeMap<>();
    /**
     * A LinkedHashMap keeps the order of DayOfWeek.values(), Monday to Sunday, from the
     * constructor.
     */
    private final Map<DayOfWeek, Integer> eventosPorDiaSemana = new LinkedHashMap<>();
    /**
     * Rows are weekdays, Monday at 0 through Sunday at 6, and columns are hours 0–23.
     */
    private final int[][] mapaCalorDiaHora = new int[7][24];

    private int diasActivos;
    private double promedioDiarioActivo;

    private int eventosNocturnos;
    private double porcentajeNocturno;

    /**
     * Nullable, so null means no peak has been set.
     */
    private Integer horaPico;
    private LocalDate diaPico;

    private int franjaPredominanteDesde;
    private int franjaPredominanteHasta;
    private int eventosFranjaPredominante;
    private double porcentajeFranjaPredominante;
    private int diasConActividadFranjaPredominante;
    private double porcentajeDiasConActividadFranjaPredominante;

    public ResultadoTemporalAnalitico() {
        for (DayOfWeek dia : DayOfWeek.values()) {
            eventosPorDiaSemana.put(dia, 0);
        }
        for (int hora = 0; hora < 24; hora++) {
            eventosPorHora.put(hora, 0);
        }
        // The default band covers hours 0 to 3 inclusive, shown as "00:00–03:59".
        franjaPredominanteDesde = 0;
        franjaPredominanteHasta = 3;
    }

    public Map<LocalDate, Integer> getEventosPorDia() {
        return Collections.unmodifiableMap(eventosPorDia);
    }

    public Map<Integer, Integer> getEventosPorHora() {
        return Collections.unmodifiableMap(eventosPorHora);
    }

    public Map<DayOfWeek, Integer> getEventosPorDiaSemana() {
        return Collections.unmodifiableMap(eventosPorDiaSemana);
    }

    public int[][] getMapaCalorDiaHora() {
        // A fresh copy keeps callers from altering the counts; rows are copied one by one because
        // copying only the outer array would share them.
        int[][] copia = new int[7][24];
        for (int i = 0; i < 7; i++) {
            System.arraycopy(mapaCalorDiaHora[i], 0, copia[i], 0, 24);
        }
        return copia;
    }

    public int getDiasActivos() { return diasActivos; }

    public void setDiasActivos(int valor) { diasActivos = Math.max(0, valor); }

    public double getPromedioDiarioActivo() { return promedioDiarioActivo; }

    public void setPromedioDiarioActivo(double valor) {
        promedioDiarioActivo = Math.max(0, valor);
    }

    public int getEventosNocturnos() { return eventosNocturnos; }

    public void setEventosNocturnos(int valor) { eventosNocturnos = Math.max(0, valor); }

    public double getPorcentajeNocturno() { return porcentajeNocturno; }

    public void setPorcentajeNocturno(double valor) { porcentajeNocturno = limitarPorcentaje(valor); }

    public Integer getHoraPico() { return horaPico; }

    public void setHoraPico(Integer valor) { horaPico = valor; }

    public LocalDate getDiaPico() { return diaPico; }

    public void setDiaPico(LocalDate valor) { diaPico = valor; }

    public int getFranjaPredominanteDesde() { return franjaPredominanteDesde; }

    public void setFranjaPredominanteDesde(int valor) {
        // Clamped, e.g. 25 becomes 23 and -1 becomes 0; a start later than the end is allowed and
        // means the band wraps past midnight.
        franjaPredominanteDesde = limitarHora(valor);
    }

    public int getFranjaPredominanteHasta() { return franjaPredominanteHasta; }

    public void setFranjaPredominanteHasta(int valor) {
        franjaPredominanteHasta = limitarHora(valor);
    }

    public int getEventosFranjaPredominante() { return eventosFranjaPredominante; }

    public void setEventosFranjaPredominante(int valor) {
        eventosFranjaPredominante = Math.max(0, valor);
    }

    public double getPorcentajeFranjaPredominante() { return porcentajeFranjaPredominante; }

    public void setPorcentajeFranjaPredominante(double valor) {
        porcentajeFranjaPredominante = limitarPorcentaje(valor);
    }

    public int getDiasConActividadFranjaPredominante() {
        return diasConActividadFranjaPredominante;
    }

    public void setDiasConActividadFranjaPredominante(int valor) {
        diasConActividadFranjaPredominante = Math.max(0, valor);
    }

    public double getPorcentajeDiasConActividadFranjaPredominante() {
        return porcentajeDiasConActividadFranjaPredominante;
    }

    public void setPorcentajeDiasConActividadFranjaPredominante(double valor) {
        porcentajeDiasConActividadFranjaPredominante = limitarPorcentaje(valor);
    }

    public String getFranjaPredominanteVisible() {
        // Locale.ROOT keeps the digit formatting independent of the default locale; the end hour
        // ends in :59 because the band includes that whole hour, e.g. 22 and 2 give "22:00–02:59".
        return String.format(Locale.ROOT, "%02d:00–%02d:59",
                franjaPredominanteDesde, franjaPredominanteHasta);
    }

    public boolean isHoraEnFranjaPredominante(int hora) {
        // Both ends are inclusive. With a band from 22 to 2, hour 23 matches (≥22), hour 1 matches
        // (≤2) and hour 12 does not.
        if (hora < 0 || hora > 23) return false;
        if (franjaPredominanteDesde <= franjaPredominanteHasta) {
            return hora >= franjaPredominanteDesde && hora <= franjaPredominanteHasta;
        }
        // La franja cruza la medianoche
        return hora >= franjaPredominanteDesde || hora <= franjaPredominanteHasta;
    }

    public void registrar(LocalDate fecha, int hora) {
        // Invalid input is ignored before any counter changes, so all four structures stay in
        // step.
        if (fecha == null || hora < 0 || hora > 23) return;
        eventosPorDia.merge(fecha, 1, Integer::sum);
        eventosPorHora.merge(hora, 1, Integer::sum);
        DayOfWeek dow = fecha.getDayOfWeek();
        eventosPorDiaSemana.merge(dow, 1, Integer::sum);
        // Fila 0 = lunes
        mapaCalorDiaHora[dow.getValue() - 1][hora]++;
    }

    private int limitarHora(int hora) {
        return Math.max(0, Math.min(23, hora));
    }

    private double limitarPorcentaje(double valor) {
        // NaN and infinities become 0 instead of being clamped; finite values are clamped, e.g.
        // 150 becomes 100 and -5 becomes 0.
        if (!Double.isFinite(valor)) return 0;
        return Math.max(0, Math.min(100, valor));
    }
}
