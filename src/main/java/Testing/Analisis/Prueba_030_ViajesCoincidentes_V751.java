/*
 * Builds four trips, registers endpoint metadata for each, runs the trip coincidence service over
 * them with a 30-minute window and a province-level territorial limit, and asserts which
 * coincidence types appear. It then narrows the window to 5 minutes to check that A and B drop
 * out. Last, it builds two trips in different cells whose coverage sectors overlap and checks that
 * a coverage-compatible level is reported. Metadata reaches the analysis only through the static
 * registrar of the metadata cache, so each trip's metadata is registered before the analysis that
 * uses it. Any failed expectation throws AssertionError, so reaching the final print means every
 * check passed.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionCoincidenciasViajes;
import Modelo.Analisis.MetadatosExtremosViajeAnalitico;
import Modelo.Analisis.NivelCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;

import Servicios.CacheMetadatosViajesAnalisis;
import Servicios.ServicioCoincidenciasViajesAnaliticos;

import java.time.LocalDateTime;
import java.util.Arrays;

/** Verifica coincidencias territoriales configurables entre viajes. */
public final class Prueba_030_ViajesCoincidentes_V751 {

    /**
     * One service instance and one configuration object serve all three analyses, so each later
     * block changes on cfg only the settings it needs before calling analizarUnificados.
     */
    public static void main(String[] args) {
        ServicioCoincidenciasViajesAnaliticos servicio =
                new ServicioCoincidenciasViajesAnaliticos();

        // A and B start 20 minutes apart (08:00 vs 08:20), end 15 minutes apart (12:00 vs 12:15),
        // share the origin province and end in the same locality; the test expects this pair to
        // read as origin-and-destination coincidence.
        ResultadoViajeUnificado a = viaje("V-A", "A",
                "CEL-A — CORDOBA (CORDOBA)",
                "CEL-D1 — ROSARIO (SANTA FE)",
                LocalDateTime.of(2026, 1, 1, 8, 0),
                LocalDateTime.of(2026, 1, 1, 12, 0));
        metadatos(a, "CEL-A", "CORDOBA", "CORDOBA", -31.42, -64.18,
                "CEL-D1", "ROSARIO", "SANTA FE", -32.95, -60.66);

        ResultadoViajeUnificado b = viaje("V-B", "B",
                "CEL-B — VILLA ALLENDE (CORDOBA)",
                "CEL-D2 — ROSARIO (SANTA FE)",
                LocalDateTime.of(2026, 1, 1, 8, 20),
                LocalDateTime.of(2026, 1, 1, 12, 15));
        metadatos(b, "CEL-B", "VILLA ALLENDE", "CORDOBA", -31.29, -64.30,
                "CEL-D2", "ROSARIO", "SANTA FE", -32.96, -60.67);

        // C starts 10 minutes after A in the same locality but ends in another province, the pair
        // the test expects as a common departure that then diverges.
        ResultadoViajeUnificado c = viaje("V-C", "C",
                "CEL-C — CORDOBA (CORDOBA)",
                "CEL-X — MENDOZA (MENDOZA)",
                LocalDateTime.of(2026, 1, 1, 8, 10),
                LocalDateTime.of(2026, 1, 1, 16, 0));
        metadatos(c, "CEL-C", "CORDOBA", "CORDOBA", -31.41, -64.19,
                "CEL-X", "MENDOZA", "MENDOZA", -32.89, -68.84);

        // D starts in a different province from A, 90 minutes later, but ends in the same locality
        // only 10 minutes after A (12:10 vs 12:00).
        ResultadoViajeUnificado d = viaje("V-D", "D",
                "CEL-D — CAPITAL FEDERAL (BUENOS AIRES)",
                "CEL-D3 — ROSARIO (SANTA FE)",
                LocalDateTime.of(2026, 1, 1, 9, 30),
                LocalDateTime.of(2026, 1, 1, 12, 10));
        metadatos(d, "CEL-D", "CAPITAL FEDERAL", "BUENOS AIRES", -34.60, -58.38,
                "CEL-D3", "ROSARIO", "SANTA FE", -32.94, -60.65);

        ConfiguracionCoincidenciasViajes cfg = new ConfiguracionCoincidenciasViajes();
        cfg.setVentanaTemporalMinutos(30);
        cfg.setNivelTerritorialMaximo(
                ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.PROVINCIA);
        // Proximity is pinned to zero km here and again before the coverage run.
        cfg.setProximidadKm(0D);

        ResultadoViajesCoincidentesAnalitico r = servicio.analizarUnificados(
                Arrays.asList(a, b, c, d), cfg);

        // At least three coincidences are required, one for each of A/D, A/B and A/C; the >= lets
        // the check tolerate further pairs.
        exigir(r.getCoincidenciasDetectadas() >= 3,
                "debe detectar coincidencias territoriales múltiples");
        exigir(tieneTipo(r, TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO),
                "A/D deben converger a ROSARIO desde provincias distintas");
        exigir(tieneTipo(r, TipoCoincidenciaViajeAnalitico.ORIGEN_Y_DESTINO_COINCIDENTES),
                "A/B deben coincidir por origen provincial y destino local");
        exigir(tieneTipo(r, TipoCoincidenciaViajeAnalitico.SALIDA_COMUN_DIVERGENCIA),
                "A/C deben compartir salida territorial y divergir en destino");

        // With a 5-minute window, both the 20-minute start gap and the 15-minute end gap between A
        // and B exceed the limit, so zero coincidences are expected; only A and B are analysed
        // here.
        cfg.setVentanaTemporalMinutos(5);
        ResultadoViajesCoincidentesAnalitico corto = servicio.analizarUnificados(
                Arrays.asList(a, b), cfg);
        exigir(corto.getCoincidenciasDetectadas() == 0,
                "una ventana de 5 minutos debe excluir A/B");

        // E and F start 5 minutes apart, inside the 15-minute window set below. Their origins
        // differ by 0.005 degrees of longitude at latitude about -34.6, roughly 0.46 km, and each
        // sector has a 1 km radius, so the circles overlap even though cells, localities and
        // provinces all differ.
        ResultadoViajeUnificado e = viaje("V-E", "E",
                "CEL-E — ZONA E", "CEL-ED — DESTINO E",
                LocalDateTime.of(2026, 1, 2, 8, 0),
                LocalDateTime.of(2026, 1, 2, 9, 0));
        metadatosConCobertura(e, "CEL-E", "LOC-E", "PROV-E", -34.600, -58.400,
                "CEL-ED", "LOC-ED", "PROV-ED", -34.700, -58.500);
        ResultadoViajeUnificado f = viaje("V-F", "F",
                "CEL-F — ZONA F", "CEL-FD — DESTINO F",
                LocalDateTime.of(2026, 1, 2, 8, 5),
                LocalDateTime.of(2026, 1, 2, 9, 5));
        metadatosConCobertura(f, "CEL-F", "LOC-F", "PROV-F", -34.600, -58.405,
                "CEL-FD", "LOC-FD", "PROV-FD", -34.700, -58.505);
        cfg.setVentanaTemporalMinutos(15);
        // With the limit lowered to CELDA, the match cannot come from shared locality or province
        // names; the expected result is the coverage-compatible level.
        cfg.setNivelTerritorialMaximo(
                ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.CELDA);
        cfg.setProximidadKm(0D);
        ResultadoViajesCoincidentesAnalitico cobertura = servicio.analizarUnificados(
                Arrays.asList(e, f), cfg);
        exigir(tieneNivelCobertura(cobertura),
                "celdas distintas con sectores superpuestos deben informar cobertura compatible");

        System.out.println("HF40 PARTE 3A - VIAJES COINCIDENTES: OK");
    }

    /**
     * Builds a bare trip with only ID, entity, textual origin and destination, and start and end
     * times; territorial metadata is attached separately.
     */
    private static ResultadoViajeUnificado viaje(String id, String entidad,
                                                 String origen, String destino,
                                                 LocalDateTime inicio,
                                                 LocalDateTime fin) {
        ResultadoViajeUnificado v = new ResultadoViajeUnificado();
        v.setIdViaje(id);
        v.setEntidad(entidad);
        v.setOrigen(origen);
        v.setDestino(destino);
        v.setInicio(inicio);
        v.setFin(fin);
        return v;
    }

    /**
     * Registers origin and destination cell, locality, province and coordinates for the trip in
     * the static metadata cache, with no coverage geometry.
     */
    private static void metadatos(ResultadoViajeUnificado v,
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
     * Like metadatos, but also gives each endpoint a 1 km radius, azimuth 0 and a 360-degree
     * aperture, a full circle around the cell that the azimuth does not restrict.
     */
    private static void metadatosConCobertura(ResultadoViajeUnificado v,
                                              String celdaO, String localidadO,
                                              String provinciaO,
                                              double latO, double lonO,
                                              String celdaD, String localidadD,
                                              String provinciaD,
                                              double latD, double lonD) {
        MetadatosExtremosViajeAnalitico m = new MetadatosExtremosViajeAnalitico();
        m.setCeldaOrigen(celdaO);
        m.setLocalidadOrigen(localidadO);
        m.setProvinciaOrigen(provinciaO);
        m.setLatitudOrigen(latO);
        m.setLongitudOrigen(lonO);
        m.setRadioOrigenKm(1D);
        m.setAzimutOrigen(0D);
        m.setAperturaOrigen(360D);
        m.setCeldaDestino(celdaD);
        m.setLocalidadDestino(localidadD);
        m.setProvinciaDestino(provinciaD);
        m.setLatitudDestino(latD);
        m.setLongitudDestino(lonD);
        m.setRadioDestinoKm(1D);
        m.setAzimutDestino(0D);
        m.setAperturaDestino(360D);
        CacheMetadatosViajesAnalisis.registrar(v, m);
    }

    /**
     * Returns true at the first coincidence with COBERTURA_COMPATIBLE on either the origin or the
     * destination side; an empty coincidence list yields false.
     */
    private static boolean tieneNivelCobertura(ResultadoViajesCoincidentesAnalitico r) {
        for (ResultadoCoincidenciaViajeAnalitico c : r.getCoincidencias()) {
            if (c.getNivelOrigen()
                    == NivelCoincidenciaViajeAnalitico.COBERTURA_COMPATIBLE
                    || c.getNivelDestino()
                    == NivelCoincidenciaViajeAnalitico.COBERTURA_COMPATIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first coincidence whose type is the given constant, compared by
     * reference; false when none match.
     */
    private static boolean tieneTipo(ResultadoViajesCoincidentesAnalitico r,
                                     TipoCoincidenciaViajeAnalitico tipo) {
        for (ResultadoCoincidenciaViajeAnalitico c : r.getCoincidencias()) {
            if (c.getTipo() == tipo) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws AssertionError explicitly, so the checks run even when JVM assertions are disabled.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
