/*
 * Builds a synthetic set of observations and runs it through the unified mobility analysis,
 * asserting that trips on different days stay separate and that each lasts four hours. The trips
 * then flow into the coincidence service, and the resulting coincidences go to both the pattern
 * service and the group service, whose counts are asserted. The parallel arrays LAT, LON, CELDAS,
 * LUGARES and PROVINCIAS share one index, so position pos always stands for one consistent place.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionCoincidenciasViajes;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioAnalisisEspacialMovilidadUnificado;
import Servicios.ServicioCoincidenciasViajesAnaliticos;
import Servicios.ServicioGruposViajesCoincidentesAnaliticos;
import Servicios.ServicioPatronesViajesCoincidentesAnaliticos;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Prueba de no fusionar viajes de días distintos y de mantener viajes de 4 horas estables. */
public final class Prueba_HF15NH_ContinuidadViajes
{
    /**
     * Formats the timestamps written into the text field fechaHora of each observation.
     */
    private static final DateTimeFormatter FECHA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * These five arrays are parallel; index 0 to 4 follows a route, one place per hour of a trip.
     */
    private static final double[] LAT = {-32.9473, -33.335, -34.095, -34.6037, -34.9214};
    private static final double[] LON = {-60.6394, -60.228, -59.025, -58.3816, -57.9544};
    private static final String[] CELDAS = {
        "722-07-9999-310001", "722-07-9999-310002", "722-07-9999-310003",
        "722-07-9999-310004", "722-07-9999-310005"};

    private static final String[] LUGARES = {
        "Rosario", "San Nicolás", "Zárate", "Buenos Aires", "La Plata"};
    private static final String[] PROVINCIAS = {
        "Santa Fe", "Buenos Aires", "Buenos Aires", "Buenos Aires", "Buenos Aires"};

    public static void main(final String[] args)
    {
        final ConfiguracionUniversoAnalitico cfg = new ConfiguracionUniversoAnalitico();
        cfg.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        cfg.setIncluirTodasFuentesOtras(true);
        // A 60-minute window; each phone's records are one hour apart.
        cfg.setVentanaTemporalMinutos(60);

        final List<ObservacionEspacialUnificada> observaciones = new ArrayList<ObservacionEspacialUnificada>();
        // Running id, so each observation gets a distinct record id from 1 to 53.
        int registro = 0;

        // Tres telefonos ofrecen cinco registros diarios durante tres dias separados.
        for(final int dia : new int[]{2, 6, 10})
        {
            for(int i = 0; i < 3; i++)
            {
                // Gives the numbers 3418000101, 3418000102 and 3418000103, the same three on each
                // day.
                final String numero = "341800010" + (i + 1);
                // Starts are staggered by 8 minutes (07:00, 07:08, 07:16), keeping the three
                // phones inside the 60-minute window of each other.
                final LocalDateTime inicio =
                        LocalDateTime.of(2026, 3, dia, 7, 0).plusMinutes(8L * i);
                // j is both the hour offset and the cell index, so a phone goes from cell 0 at
                // 07:00 to cell 4 at 11:00.
                for(int j = 0; j < 5; j++)
                {
                    registro++;
                    observaciones.add(obs(registro, numero, inicio.plusHours(j), j));
                }
            }
        }

        // Control: un cuarto telefono recorre las cinco celdas una sola vez.
        final LocalDateTime inicioControl = LocalDateTime.of(2026, 3, 6, 18, 0);
        // Runs 18:00 to 22:00 on the middle day, well after the morning trips, so it yields a trip
        // but matches no other phone.
        for(int j = 0; j < 5; j++)
        {
            registro++;
            observaciones.add(obs(registro, "3418000199", inicioControl.plusHours(j), j));
        }

        // Control estacionario: tres registros en la misma celda.
        final LocalDateTime estacionario = LocalDateTime.of(2026, 3, 7, 12, 0);
        // All three records use position 0, so this phone never changes cell.
        for(int j = 0; j < 3; j++)
        {
            registro++;
            observaciones.add(obs(registro, "3418000299", estacionario.plusHours(j), 0));
        }
        // The list was built day by day with the controls appended last; sorting by moment places
        // them chronologically among the days.
        observaciones.sort(Comparator.comparing(ObservacionEspacialUnificada::getMomento));

        final ResultadoEspacialMovilidadUnificado resultado =
                new ServicioAnalisisEspacialMovilidadUnificado()
                        .analizarObservaciones(cfg, Collections.emptyList(),
                                observaciones, false, false, true);
        final List<ResultadoViajeUnificado> viajes = resultado.getViajes();

        // 53 = 3 days × 3 phones × 5 records + 5 control + 3 stationary; 10 trips = 9 daily trips
        // + 1 control trip, with none from the stationary phone.
        if(observaciones.size() != 53 || viajes.size() != 10)
        {
            throw new AssertionError("Laboratorio 53 registros: 10 viajes esperados; "
                    + "observaciones=" + observaciones.size() + ", viajes=" + viajes.size());
        }
        for(final ResultadoViajeUnificado v : viajes)
        {
            // Each trip must start and end on the same date, last exactly 4 hours and have 4 legs
            // over 5 cells; a trip merging two of the days 4 days apart would span 96 hours or
            // more.
            if(v.getInicio() == null || v.getFin() == null
               || !v.getInicio().toLocalDate().equals(v.getFin().toLocalDate())
               || Duration.between(v.getInicio(), v.getFin()).toHours() != 4
               || v.getTramos() != 4
               || v.getCeldas() != 5)
            {
                throw new AssertionError("Viaje unido indebidamente: "
                        + v.getEntidad() + " " + v.getInicio() + " -> " + v.getFin()
                        + ", tramos=" + v.getTramos());
            }
        }

        // Matching uses the same 60-minute window, a 5 km proximity and at most locality level.
        final ConfiguracionCoincidenciasViajes coincidir = new ConfiguracionCoincidenciasViajes();
        coincidir.setVentanaTemporalMinutos(60);
        coincidir.setNivelTerritorialMaximo(
                ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.LOCALIDAD);
        coincidir.setProximidadKm(5.0d);

        final List<ResultadoCoincidenciaViajeAnalitico> coincidencias =
                new ServicioCoincidenciasViajesAnaliticos()
                        .analizarUnificados(viajes, coincidir).getCoincidencias();
        // Both services read the same coincidence list; the second arguments are 2 for patterns
        // and 3 for groups.
        final List<ResultadoPatronViajesCoincidentesAnalitico> patrones =
                new ServicioPatronesViajesCoincidentesAnaliticos()
                        .analizar(coincidencias, 2).getPatrones();
        final List<ResultadoGrupoViajesCoincidentesAnalitico> grupos =
                new ServicioGruposViajesCoincidentesAnaliticos()
                        .analizar(coincidencias, 3).getGrupos();

        // 9 coincidences = 3 phone pairs per day × 3 days; 3 patterns, one per pair; 3 groups, one
        // per day.
        if(coincidencias.size() != 9 || patrones.size() != 3 || grupos.size() != 3)
        {
            throw new AssertionError("Esperados 9 coincidencias, 3 patrones y 3 grupos; obtenidos "
                    + coincidencias.size() + "/" + patrones.size() + "/" + grupos.size());
        }
        for(final ResultadoPatronViajesCoincidentesAnalitico patron : patrones)
        {
            // Each pair meets once on each of the 3 days, giving 3 repetitions.
            if(patron.getRepeticiones() != 3)
            {
                throw new AssertionError("Cada patrón debe tener 3 ocurrencias: "
                        + patron.getRepeticiones());
            }
        }

        System.out.println("HF15NH CONTINUIDAD: OK - 53 observaciones, 10 viajes de 4 horas, "
                + "9 coincidencias, 3 patrones de 3 repeticiones y 3 grupos; "
                + "0 viajes de 96 horas");
    }

    private static ObservacionEspacialUnificada obs(final int id, final String entidad,
                                                    final LocalDateTime fecha, final int pos)
    {
        final ObservacionEspacialUnificada o = new ObservacionEspacialUnificada();
        o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        // Every observation shares source id 1 and is told apart by its unique record id.
        o.setIdFuenteOtra(1L);
        o.setIdRegistroOtraFuente(Long.valueOf(id));
        o.setNumeroA(entidad);
        o.setFechaHora(FECHA.format(fecha));
        o.setCelda(CELDAS[pos]);
        o.setLocalidad(LUGARES[pos]);
        o.setProvincia(PROVINCIAS[pos]);
        // Coordinates are stored as text, produced with Double.toString.
        o.setLatitud(Double.toString(LAT[pos]));
        o.setLongitud(Double.toString(LON[pos]));
        o.setRadioCobertura("3");
        o.setAzimut("0");
        o.setAperturaHorizontal("360");
        return o;
    }
}
