/*
 * Builds two synthetic trips whose origins and destinations differ but which pass through the same
 * two intermediate localities ten minutes apart. It registers their endpoint metadata and route
 * points in static caches keyed by the trip object, then runs the coincidence service on them. The
 * same configuration object is changed between runs: the locality level must give one
 * partial-route coincidence, and the cell level must give none. Four trips, the pair plus copies
 * shifted four days, must then feed the pattern service and produce a recurrent partial-route
 * pattern. Each check throws AssertionError on failure, so the OK line prints only when every
 * expectation holds.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionCoincidenciasViajes;
import Modelo.Analisis.DetalleRecorridoCoincidenciaViajeAnalitico;
import Modelo.Analisis.MetadatosExtremosViajeAnalitico;
import Modelo.Analisis.PuntoRecorridoViajeAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronesViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;
import Modelo.Analisis.TipoPatronViajesCoincidentesAnalitico;

import Servicios.CacheDetallesRecorridoCoincidenciasViajesAnalisis;
import Servicios.CacheMetadatosViajesAnalisis;
import Servicios.CacheRecorridosViajesAnalisis;
import Servicios.ServicioCoincidenciasViajesAnaliticos;
import Servicios.ServicioPatronesViajesCoincidentesAnaliticos;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Valida que el motor compare secuencias territoriales intermedias, no solo extremos,
 * y que los patrones recurrentes se generen desde las coincidencias de viajes unificados.
 */
public final class Prueba_005_CoincidenciasRecorrido_V751 {

    public static void main(String[] args) {
        ResultadoViajeUnificado a1 = viaje("A-1", "ABONADO A",
                LocalDateTime.of(2026, 1, 1, 8, 0),
                LocalDateTime.of(2026, 1, 1, 12, 0),
                "ORIGEN-A", "DESTINO-A");
        extremos(a1, "OA1", "CORDOBA", "CORDOBA", -31.4200, -64.1800,
                "DA1", "SANTA FE", "SANTA FE", -31.6300, -60.7000);
        // Route points are indexed from 0, with the endpoints as the first and last entries. Their
        // cells and localities repeat the values passed to extremos, so the route cache and the
        // metadata cache describe the same trip.
        recorrido(a1,
                p(0, 2026, 1, 1, 8, 0, "OA1", "CORDOBA", "CORDOBA", -31.4200, -64.1800),
                p(1, 2026, 1, 1, 10, 0, "RA1", "ROSARIO", "SANTA FE", -32.9500, -60.6600),
                p(2, 2026, 1, 1, 10, 30, "SA1", "SAN LORENZO", "SANTA FE", -32.7500, -60.7300),
                p(3, 2026, 1, 1, 12, 0, "DA1", "SANTA FE", "SANTA FE", -31.6300, -60.7000));

        // Trip B starts 90 minutes after A and ends in PARANA, so neither of its endpoint
        // localities matches A's. ROSARIO and SAN LORENZO are the only localities the two routes
        // share.
        ResultadoViajeUnificado b1 = viaje("B-1", "ABONADO B",
                LocalDateTime.of(2026, 1, 1, 9, 30),
                LocalDateTime.of(2026, 1, 1, 13, 30),
                "ORIGEN-B", "DESTINO-B");
        extremos(b1, "OB1", "MENDOZA", "MENDOZA", -32.8900, -68.8400,
                "DB1", "PARANA", "ENTRE RIOS", -31.7300, -60.5300);
        // B's intermediate points use different cells from A's (RB1 and SB1 against RA1 and SA1)
        // but the same localities. Each is ten minutes after A's: ROSARIO 10:00 against 10:10 and
        // SAN LORENZO 10:30 against 10:40. Both gaps are 600 seconds, inside the 30-minute window.
        recorrido(b1,
                p(0, 2026, 1, 1, 9, 30, "OB1", "MENDOZA", "MENDOZA", -32.8900, -68.8400),
                p(1, 2026, 1, 1, 10, 10, "RB1", "ROSARIO", "SANTA FE", -32.9600, -60.6700),
                p(2, 2026, 1, 1, 10, 40, "SB1", "SAN LORENZO", "SANTA FE", -32.7600, -60.7400),
                p(3, 2026, 1, 1, 13, 30, "DB1", "PARANA", "ENTRE RIOS", -31.7300, -60.5300));

        // One configuration instance is reused for all three runs, so each run depends on the
        // level set just before it.
        ConfiguracionCoincidenciasViajes cfg = new ConfiguracionCoincidenciasViajes();
        cfg.setVentanaTemporalMinutos(30);
        cfg.setNivelTerritorialMaximo(ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.LOCALIDAD);
        // With proximity at 0.0 km, the expectations below are stated only in terms of territorial
        // level and time window.
        cfg.setProximidadKm(0.0);

        ServicioCoincidenciasViajesAnaliticos servicio = new ServicioCoincidenciasViajesAnaliticos();
        ResultadoViajesCoincidentesAnalitico r = servicio.analizarUnificados(Arrays.asList(a1, b1), cfg);
        exigir(r.getCoincidenciasDetectadas() == 1L, "debe detectar una coincidencia a partir del recorrido intermedio");
        ResultadoCoincidenciaViajeAnalitico c = r.getCoincidencias().get(0);
        exigir(c.getTipo() == TipoCoincidenciaViajeAnalitico.RECORRIDO_PARCIAL_COINCIDENTE,
                "dos territorios intermedios compatibles deben formar recorrido parcial coincidente");
        // The route detail is looked up in a separate cache keyed by the coincidence object, not
        // read from the coincidence itself. The null test comes first in the && so that a missing
        // entry fails with the message instead of a NullPointerException.
        DetalleRecorridoCoincidenciaViajeAnalitico detalle = CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
        exigir(detalle != null && detalle.getTerritoriosCompatibles() >= 2,
                "el sidecar debe conservar los territorios intermedios compatibles");
        // 600 seconds is the smaller of the two intermediate gaps; both are 10 minutes here, so
        // either pair gives it.
        exigir(detalle.getDiferenciaMinimaSegundos() == 600L,
                "la diferencia mínima intermedia debe ser 10 minutos");

        // This tightens the level to cell on the same two trips. Every intermediate cell code of A
        // differs from B's, so the test expects zero coincidences.
        cfg.setNivelTerritorialMaximo(ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.CELDA);
        ResultadoViajesCoincidentesAnalitico estricto = servicio.analizarUnificados(Arrays.asList(a1, b1), cfg);
        exigir(estricto.getCoincidenciasDetectadas() == 0L,
                "con nivel celda no deben coincidir celdas intermedias distintas");

        // The copies repeat the same routes four days later. The level is set back to locality
        // because the previous run left it at cell.
        ResultadoViajeUnificado a2 = clonarOcurrencia(a1, "A-2", 4);
        ResultadoViajeUnificado b2 = clonarOcurrencia(b1, "B-2", 4);
        cfg.setNivelTerritorialMaximo(ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.LOCALIDAD);
        ResultadoViajesCoincidentesAnalitico repetidas = servicio.analizarUnificados(
                Arrays.asList(a1, b1, a2, b2), cfg);
        // Only the coincidence list from the four-trip run is passed, with 2 as the second
        // argument. The assertion asks only that a recurrent partial-route pattern appears among
        // the results, not for an exact count.
        ResultadoPatronesViajesCoincidentesAnalitico patrones =
                new ServicioPatronesViajesCoincidentesAnaliticos().analizar(repetidas.getCoincidencias(), 2);
        exigir(tienePatron(patrones, TipoPatronViajesCoincidentesAnalitico.RECORRIDO_PARCIAL_RECURRENTE),
                "dos recorridos parciales equivalentes deben formar un patrón recurrente");

        System.out.println("HF40 PARTE 3C - COINCIDENCIAS INTERMEDIAS DE VIAJE: OK");
    }

    /**
     * Builds a new trip with the same entity, origin and destination, moving start, end and every
     * route point forward by dias days. It reads origen's entries from both caches, so extremos
     * and recorrido must already have been called for origen. The new points keep index, cell,
     * locality, coordinates, radius, azimuth and aperture unchanged.
     */
    private static ResultadoViajeUnificado clonarOcurrencia(ResultadoViajeUnificado origen,
                                                            String nuevoId,
                                                            int dias) {
        ResultadoViajeUnificado v = viaje(nuevoId, origen.getEntidad(),
                origen.getInicio().plusDays(dias), origen.getFin().plusDays(dias),
                origen.getOrigen(), origen.getDestino());
        MetadatosExtremosViajeAnalitico m = CacheMetadatosViajesAnalisis.obtener(origen);
        extremos(v, m.getCeldaOrigen(), m.getLocalidadOrigen(), m.getProvinciaOrigen(),
                m.getLatitudOrigen(), m.getLongitudOrigen(), m.getCeldaDestino(),
                m.getLocalidadDestino(), m.getProvinciaDestino(), m.getLatitudDestino(),
                m.getLongitudDestino());
        ArrayList<PuntoRecorridoViajeAnalitico> puntos = new ArrayList<PuntoRecorridoViajeAnalitico>();
        for (PuntoRecorridoViajeAnalitico p : CacheRecorridosViajesAnalisis.obtener(origen)) {
            puntos.add(new PuntoRecorridoViajeAnalitico(p.getIndice(), p.getMomento().plusDays(dias),
                    p.getCelda(), p.getLocalidad(), p.getProvincia(), p.getLatitud(), p.getLongitud(),
                    p.getRadioKm(), p.getAzimut(), p.getApertura()));
        }
        // The copy is registered under v with a new list of new point objects, so it does not
        // share the original's points.
        CacheRecorridosViajesAnalisis.registrar(v, puntos);
        return v;
    }

    /**
     * Sets only the identifier, entity, time span and origin and destination labels. Territorial
     * data is kept apart in the caches, registered by extremos and recorrido.
     */
    private static ResultadoViajeUnificado viaje(String id, String entidad, LocalDateTime inicio,
                                                 LocalDateTime fin, String origen, String destino) {
        ResultadoViajeUnificado v = new ResultadoViajeUnificado();
        v.setIdViaje(id);
        v.setEntidad(entidad);
        v.setInicio(inicio);
        v.setFin(fin);
        v.setOrigen(origen);
        v.setDestino(destino);
        return v;
    }

    /**
     * Stores origin and destination territory for v in the metadata cache, keyed by the trip
     * object; clonarOcurrencia reads this entry back.
     */
    private static void extremos(ResultadoViajeUnificado v,
                                 String celdaO, String localidadO, String provinciaO,
                                 double latO, double lonO,
                                 String celdaD, String localidadD, String provinciaD,
                                 double latD, double lonD) {
        MetadatosExtremosViajeAnalitico m = new MetadatosExtremosViajeAnalitico();
        m.setCeldaOrigen(celdaO);
        m.setLocalidadOrigen(localidadO);
        m.setProvinciaOrigen(provinciaO);
        m.setLatitudOrigen(latO);
        m.setLongitudOrigen(lonO);
        m.setCeldaDestino(celdaD);
        m.setLocalidadDestino(localidadD);
        m.setProvinciaDestino(provinciaD);
        m.setLatitudDestino(latD);
        m.setLongitudDestino(lonD);
        CacheMetadatosViajesAnalisis.registrar(v, m);
    }

    /**
     * Creates a route point at a whole-minute timestamp. Radius, azimuth and aperture are passed
     * as null, so these points carry no sector geometry.
     */
    private static PuntoRecorridoViajeAnalitico p(int indice, int anio, int mes, int dia,
                                                  int hora, int minuto, String celda,
                                                  String localidad, String provincia,
                                                  double lat, double lon) {
        return new PuntoRecorridoViajeAnalitico(indice, LocalDateTime.of(anio, mes, dia, hora, minuto),
                celda, localidad, provincia, lat, lon, null, null, null);
    }

    /**
     * Registers the points in argument order as v's route; Arrays.asList gives a fixed-size list
     * backed by the varargs array.
     */
    private static void recorrido(ResultadoViajeUnificado v, PuntoRecorridoViajeAnalitico... puntos) {
        CacheRecorridosViajesAnalisis.registrar(v, Arrays.asList(puntos));
    }

    /**
     * Returns true at the first pattern of the requested type; an empty pattern list gives false.
     */
    private static boolean tienePatron(ResultadoPatronesViajesCoincidentesAnalitico r,
                                       TipoPatronViajesCoincidentesAnalitico tipo) {
        for (ResultadoPatronViajesCoincidentesAnalitico p : r.getPatrones()) {
            if (p.getTipo() == tipo) return true;
        }
        return false;
    }

    /**
     * Throws explicitly instead of using assert, so the checks run even when JVM assertions are
     * disabled.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
