/*
 * Builds four trips for two entities and sends them through the trip coincidence service. The
 * resulting coincidences then go to the recurring-pattern service twice, with minimum repetitions
 * of 2 and 3. Each trip's endpoint metadata is handed to CacheMetadatosViajesAnalisis when the
 * trip is built, before any analysis runs. Checks throw AssertionError through exigir, so reaching
 * the final print means every check held.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionCoincidenciasViajes;
import Modelo.Analisis.MetadatosExtremosViajeAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronesViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoPatronViajesCoincidentesAnalitico;

import Servicios.CacheMetadatosViajesAnalisis;
import Servicios.ServicioCoincidenciasViajesAnaliticos;
import Servicios.ServicioPatronesViajesCoincidentesAnaliticos;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * HF40 PARTE 3B. Controles de clasificación analítica de patrones recurrentes.
 */
public final class Prueba_020_PatronesViajesCoincidentes_V751 {

    public static void main(String[] args) {
        List<ResultadoViajeUnificado> viajes = new ArrayList<ResultadoViajeUnificado>();
        // Entities A and B travel on two separate days. On the first day starts differ by 20
        // minutes and ends by 10; on the second, starts differ by 15 and ends by 10, all within
        // the 30-minute window set below. Origin localities differ while destination locality and
        // province match on both days.
        viajes.add(viaje("A-1", "ABONADO A", "ORIGEN A1", "ROSARIO 1",
                LocalDateTime.of(2026, 1, 1, 8, 0), LocalDateTime.of(2026, 1, 1, 12, 0),
                "CORDOBA", "CORDOBA", "ROSARIO", "SANTA FE"));
        viajes.add(viaje("B-1", "ABONADO B", "ORIGEN B1", "ROSARIO 2",
                LocalDateTime.of(2026, 1, 1, 8, 20), LocalDateTime.of(2026, 1, 1, 12, 10),
                "VILLA ALLENDE", "CORDOBA", "ROSARIO", "SANTA FE"));
        viajes.add(viaje("A-2", "ABONADO A", "ORIGEN A2", "ROSARIO 3",
                LocalDateTime.of(2026, 1, 5, 7, 50), LocalDateTime.of(2026, 1, 5, 11, 50),
                "CORDOBA", "CORDOBA", "ROSARIO", "SANTA FE"));
        viajes.add(viaje("B-2", "ABONADO B", "ORIGEN B2", "ROSARIO 4",
                LocalDateTime.of(2026, 1, 5, 8, 5), LocalDateTime.of(2026, 1, 5, 12, 0),
                "VILLA ALLENDE", "CORDOBA", "ROSARIO", "SANTA FE"));

        // Window of 30 minutes, territorial matching up to locality level and proximity of 0 km;
        // the coordinates given to every trip are identical anyway.
        ConfiguracionCoincidenciasViajes cfg = new ConfiguracionCoincidenciasViajes();
        cfg.setVentanaTemporalMinutos(30);
        cfg.setNivelTerritorialMaximo(ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.LOCALIDAD);
        cfg.setProximidadKm(0d);
        ResultadoViajesCoincidentesAnalitico coincidencias =
                new ServicioCoincidenciasViajesAnaliticos().analizarUnificados(viajes, cfg);
        // The second argument is the minimum number of repetitions for a group of coincidences to
        // become a pattern; with 2, the two days of A/B convergence qualify.
        ResultadoPatronesViajesCoincidentesAnalitico patrones =
                new ServicioPatronesViajesCoincidentesAnaliticos()
                        .analizar(coincidencias.getCoincidencias(), 2);

        exigir(!patrones.getPatrones().isEmpty(), "dos convergencias equivalentes deben formar un patrón recurrente");
        // Only the first pattern is examined, and the emptiness check above guarantees there is
        // one.
        ResultadoPatronViajesCoincidentesAnalitico patron = patrones.getPatrones().get(0);
        exigir(patron.getTipo() == TipoPatronViajesCoincidentesAnalitico.DESTINO_COMPARTIDO_RECURRENTE,
                "el patrón debe clasificarse como destino compartido recurrente");
        exigir(patron.getRepeticiones() == 2, "el patrón debe conservar las dos ocurrencias");
        // Case-insensitive containment, so the territorial signature may wrap the locality with
        // province or other text.
        exigir(patron.getTerritorioDestino().toUpperCase().contains("ROSARIO"),
                "la firma territorial debe conservar la localidad compartida");

        // Same coincidences with a threshold of 3: the two occurrences no longer reach it, so the
        // pattern list must be empty.
        ResultadoPatronesViajesCoincidentesAnalitico minimoTres =
                new ServicioPatronesViajesCoincidentesAnaliticos()
                        .analizar(coincidencias.getCoincidencias(), 3);
        exigir(minimoTres.getPatrones().isEmpty(),
                "al exigir tres repeticiones el patrón de dos ocurrencias debe desaparecer");
        System.out.println("HF40 PARTE 3B - PATRONES VIAJES COINCIDENTES: OK");
    }

    private static ResultadoViajeUnificado viaje(String id, String entidad,
                                                 String origen, String destino,
                                                 LocalDateTime inicio, LocalDateTime fin,
                                                 String localidadOrigen,
                                                 String provinciaOrigen,
                                                 String localidadDestino,
                                                 String provinciaDestino) {
        ResultadoViajeUnificado v = new ResultadoViajeUnificado();
        v.setIdViaje(id);
        v.setEntidad(entidad);
        v.setOrigen(origen);
        v.setDestino(destino);
        v.setInicio(inicio);
        v.setFin(fin);
        // Cell ids derive from the trip id, so no two trips share a cell and any match must rest
        // on locality, province or time.
        MetadatosExtremosViajeAnalitico m = new MetadatosExtremosViajeAnalitico();
        m.setCeldaOrigen(id + "-O");
        m.setLocalidadOrigen(localidadOrigen);
        m.setProvinciaOrigen(provinciaOrigen);
        m.setLatitudOrigen(-31.4);
        m.setLongitudOrigen(-64.1);
        m.setCeldaDestino(id + "-D");
        m.setLocalidadDestino(localidadDestino);
        m.setProvinciaDestino(provinciaDestino);
        m.setLatitudDestino(-32.95);
        m.setLongitudDestino(-60.66);
        // The metadata is registered in the cache alongside the trip rather than set on it, so
        // this call must happen before the analysis services run.
        CacheMetadatosViajesAnalisis.registrar(v, m);
        return v;
    }

    /**
     * Throws instead of counting, so the first failing condition stops main and the remaining
     * checks are skipped.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
