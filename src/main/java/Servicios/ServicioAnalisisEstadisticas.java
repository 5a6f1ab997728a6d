/*
 * Computes statistics over a list of analytic events: how they spread over days and hours,
 * including a dominant four-hour band, and how long calls last. `temporal` first records each
 * event's date and hour into the result, and `calcularFranjaPredominante` then reads that per-hour
 * map, so recording must come before the band search. Null events and events without a start time
 * are skipped everywhere.
 */
package Servicios;

import Herramientas.NormalizadorFechaHora;

import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.ResultadoComunicacionesAnaliticas;
import Modelo.Analisis.ResultadoTemporalAnalitico;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.EventoCelda;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServicioAnalisisEstadisticas {

    private static final int HORAS_FRANJA_PREDOMINANTE = 4;

    public ResultadoTemporalAnalitico temporal(List<EventoAnalitico> eventos) {
        ResultadoTemporalAnalitico r = new ResultadoTemporalAnalitico();
        int total = 0;
        int nocturnos = 0;
        if (eventos != null) for (EventoAnalitico ea : eventos) {
            LocalDateTime f = ea == null ? null : ea.getInicioTemporal();
            if (f == null) continue; total++;
            r.registrar(f.toLocalDate(), f.getHour());
            // Nocturno: de 22:00 a 05:59
            if (f.getHour() >= 22 || f.getHour() < 6) nocturnos++;
        }
        r.setDiasActivos(r.getEventosPorDia().size());
        // Only events with a start time count toward the total, and active days are the distinct
        // dates recorded, so the daily average is per active day, not per calendar day.
        r.setPromedioDiarioActivo(r.getDiasActivos()==0?0.0:(double)total/r.getDiasActivos());
        r.setEventosNocturnos(nocturnos); r.setPorcentajeNocturno(total==0?0.0:nocturnos*100.0/total);
        // The strict comparison keeps the first entry reached among ties, in the map's iteration
        // order; with no events the peak stays null.
        LocalDate diaPico=null; int dc=-1; for (Map.Entry<LocalDate,Integer> e:r.getEventosPorDia().entrySet()) if(e.getValue()>dc){dc=e.getValue();diaPico=e.getKey();} r.setDiaPico(diaPico);
        Integer horaPico=null; int hc=-1; for(Map.Entry<Integer,Integer>e:r.getEventosPorHora().entrySet()) if(e.getValue()>hc){hc=e.getValue();horaPico=e.getKey();} r.setHoraPico(horaPico);
        calcularFranjaPredominante(r, eventos, total);
        return r;
    }

    /**
     * Sums every four-hour window, one starting at each hour and wrapping past midnight. For
     * example, a start of 22 covers 22, 23, 0 and 1, and the end is (22+3)%24 = 1. Among tied
     * windows the earliest start hour wins, so with no events the band is 0 to 3 with zero events.
     */
    private void calcularFranjaPredominante(ResultadoTemporalAnalitico r, List<EventoAnalitico> eventos, int totalValidos) {
        int mejorDesde = 0;
        int mejorCantidad = -1;
        Map<Integer,Integer> porHora = r.getEventosPorHora();
        // Ventana deslizante circular sobre las 24 horas del día
        for (int desde=0; desde<24; desde++) {
            int suma=0;
            for (int h=0; h<HORAS_FRANJA_PREDOMINANTE; h++) {
                int hora = (desde+h) % 24;
                suma += porHora.getOrDefault(hora, 0);
            }
            if (suma > mejorCantidad) {
                mejorCantidad = suma;
                mejorDesde = desde;
            }
        }
        int mejorHasta = (mejorDesde + HORAS_FRANJA_PREDOMINANTE - 1) % 24;
        r.setFranjaPredominanteDesde(mejorDesde);
        r.setFranjaPredominanteHasta(mejorHasta);
        r.setEventosFranjaPredominante(Math.max(0, mejorCantidad));
        r.setPorcentajeFranjaPredominante(totalValidos <= 0 ? 0.0 : Math.max(0, mejorCantidad) * 100.0 / totalValidos);

        // A second pass counts distinct dates with at least one event inside the chosen band,
        // measured against the number of active days.
        Set<LocalDate> diasConFranja = new HashSet<LocalDate>();
        if (eventos != null) for (EventoAnalitico ea : eventos) {
            LocalDateTime f = ea == null ? null : ea.getInicioTemporal();
            if (f == null) continue;
            int hora = f.getHour();
            if (r.isHoraEnFranjaPredominante(hora)) diasConFranja.add(f.toLocalDate());
        }
        r.setDiasConActividadFranjaPredominante(diasConFranja.size());
        r.setPorcentajeDiasConActividadFranjaPredominante(r.getDiasActivos() <= 0 ? 0.0 : diasConFranja.size() * 100.0 / r.getDiasActivos());
    }

    public ResultadoComunicacionesAnaliticas comunicaciones(List<EventoAnalitico> eventos) {
        ResultadoComunicacionesAnaliticas r = new ResultadoComunicacionesAnaliticas();
        int ll=0, con=0; long total=0, max=0;
        if (eventos != null) for (EventoAnalitico ea : eventos) {
            // Every call counts toward the call total, but only calls that have a cell event, a
            // start time and a parsable end that is not before the start contribute a duration.
            if (ea == null || ea.getTipoAnalitico() != TipoEventoAnalisis.LLAMADA) continue;
            ll++; EventoCelda ec = ea.getEvento(); if (ec == null) continue;
            LocalDateTime i=ea.getInicioTemporal(), f=NormalizadorFechaHora.intentarParsear(ec.getFin());
            if (i == null || f == null || f.isBefore(i)) continue;
            long seg = Duration.between(i,f).getSeconds(); con++; total+=seg; max=Math.max(max,seg);
        }
        r.setLlamadas(ll); r.setLlamadasConDuracionValida(con); r.setDuracionTotalSegundos(total); r.setDuracionMaximaSegundos(max);
        // The average covers only calls with a valid duration. For example, durations of 60 and
        // 120 seconds give 90.0.
        r.setDuracionPromedioSegundos(con==0?0.0:(double)total/con); return r;
    }
}
