/*
 * Runs four scenarios through the coincident-trip grouping service, each built from pairwise trip
 * coincidences among entities A, B and C. A full triangle of pairs that share origin and
 * destination, only the destination, or only the origin must produce one group of the matching
 * type. A two-pair chain with no A-C pair must produce none. coincidencia builds each pair and
 * registers its territorial signature with the signature cache class.
 */
package Testing.Analisis;

import Modelo.Analisis.FirmaTerritorialCoincidenciaViajeAnalitico;
import Modelo.Analisis.NivelCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;
import Modelo.Analisis.TipoGrupoViajesCoincidentesAnalitico;

import Servicios.CacheFirmasCoincidenciasViajesAnalisis;
import Servicios.ServicioGruposViajesCoincidentesAnaliticos;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

/**
 * Verificación HF40, Parte 3E: agrupación de coincidencias de viajes.
 * Un grupo exige que todos sus pares de entidades sean compatibles entre sí.
 */
public final class Prueba_013_GruposViajesCoincidentes_V751 {

    /**
     * The scenarios share one service instance and run in a fixed order, so the first failure
     * stops the rest and the success line never prints.
     */
    public static void main(String[] args) {
        ServicioGruposViajesCoincidentesAnaliticos servicio =
                new ServicioGruposViajesCoincidentesAnaliticos();

        probarCorredorCompleto(servicio);
        probarCadenaNoFormaGrupo(servicio);
        probarConvergenciaMultiple(servicio);
        probarSalidaMultiple(servicio);

        System.out.println("HF40 PARTE 3E - GRUPOS VIAJES COINCIDENTES: OK");
    }

    private static void probarCorredorCompleto(ServicioGruposViajesCoincidentesAnaliticos servicio) {
        // All three pairs carry identical origin and destination keys, so every pair among A, B
        // and C is compatible, and the single group must report 3 entities and 3 compatible pairs.
        List<ResultadoCoincidenciaViajeAnalitico> pares = Arrays.asList(
                coincidencia("AB", TipoCoincidenciaViajeAnalitico.ORIGEN_Y_DESTINO_COINCIDENTES,
                        "A", "VA", "B", "VB", "LOC:ORIGEN", "ORIGEN", "LOC:DESTINO", "DESTINO"),
                coincidencia("AC", TipoCoincidenciaViajeAnalitico.ORIGEN_Y_DESTINO_COINCIDENTES,
                        "A", "VA", "C", "VC", "LOC:ORIGEN", "ORIGEN", "LOC:DESTINO", "DESTINO"),
                coincidencia("BC", TipoCoincidenciaViajeAnalitico.ORIGEN_Y_DESTINO_COINCIDENTES,
                        "B", "VB", "C", "VC", "LOC:ORIGEN", "ORIGEN", "LOC:DESTINO", "DESTINO"));
        ResultadoGruposViajesCoincidentesAnalitico r = servicio.analizar(pares, 3);
        exigir(r.getGrupos().size() == 1, "Debe existir un corredor múltiple");
        exigir(r.getGrupos().get(0).getTipo() == TipoGrupoViajesCoincidentesAnalitico.CORREDOR_MULTIPLE,
                "El grupo debe priorizar corredor múltiple");
        exigir(r.getGrupos().get(0).getCantidadEntidades() == 3, "Debe contener 3 entidades");
        exigir(r.getGrupos().get(0).getParesCompatibles() == 3, "Debe contener los 3 pares compatibles");
    }

    private static void probarCadenaNoFormaGrupo(ServicioGruposViajesCoincidentesAnaliticos servicio) {
        // Only A-B and B-C are given, both converging on the same destination, and A and C share
        // no pair, so the three cannot form a group.
        List<ResultadoCoincidenciaViajeAnalitico> pares = Arrays.asList(
                coincidencia("AB2", TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO,
                        "A", "VA", "B", "VB", "", "", "LOC:D", "D"),
                coincidencia("BC2", TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO,
                        "B", "VB", "C", "VC", "", "", "LOC:D", "D"));
        ResultadoGruposViajesCoincidentesAnalitico r = servicio.analizar(pares, 3);
        exigir(r.getGrupos().isEmpty(), "A-B y B-C no deben formar grupo sin A-C");
    }

    private static void probarConvergenciaMultiple(ServicioGruposViajesCoincidentesAnaliticos servicio) {
        // This has the same triangle shape as the first scenario, but with an empty origin, so the
        // shared destination key alone must lead to the destination-convergence type.
        List<ResultadoCoincidenciaViajeAnalitico> pares = Arrays.asList(
                coincidencia("AB3", TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO,
                        "A", "VA", "B", "VB", "", "", "PROV:BUENOS AIRES", "BUENOS AIRES"),
                coincidencia("AC3", TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO,
                        "A", "VA", "C", "VC", "", "", "PROV:BUENOS AIRES", "BUENOS AIRES"),
                coincidencia("BC3", TipoCoincidenciaViajeAnalitico.CONVERGENCIA_DESTINO,
                        "B", "VB", "C", "VC", "", "", "PROV:BUENOS AIRES", "BUENOS AIRES"));
        ResultadoGruposViajesCoincidentesAnalitico r = servicio.analizar(pares, 3);
        exigir(r.getGrupos().size() == 1, "Debe existir una convergencia múltiple");
        exigir(r.getGrupos().get(0).getTipo()
                == TipoGrupoViajesCoincidentesAnalitico.CONVERGENCIA_MULTIPLE_DESTINO,
                "Debe clasificarse como convergencia múltiple");
    }

    private static void probarSalidaMultiple(ServicioGruposViajesCoincidentesAnaliticos servicio) {
        // This mirrors the convergence case: a shared origin key and an empty destination, which
        // must lead to the multiple-exit type.
        List<ResultadoCoincidenciaViajeAnalitico> pares = Arrays.asList(
                coincidencia("AB4", TipoCoincidenciaViajeAnalitico.SALIDA_COMUN_DIVERGENCIA,
                        "A", "VA", "B", "VB", "LOC:CORDOBA", "CORDOBA", "", ""),
                coincidencia("AC4", TipoCoincidenciaViajeAnalitico.SALIDA_COMUN_DIVERGENCIA,
                        "A", "VA", "C", "VC", "LOC:CORDOBA", "CORDOBA", "", ""),
                coincidencia("BC4", TipoCoincidenciaViajeAnalitico.SALIDA_COMUN_DIVERGENCIA,
                        "B", "VB", "C", "VC", "LOC:CORDOBA", "CORDOBA", "", ""));
        ResultadoGruposViajesCoincidentesAnalitico r = servicio.analizar(pares, 3);
        exigir(r.getGrupos().size() == 1, "Debe existir una salida múltiple");
        exigir(r.getGrupos().get(0).getTipo() == TipoGrupoViajesCoincidentesAnalitico.SALIDA_MULTIPLE,
                "Debe clasificarse como salida múltiple");
    }

    /**
     * Builds one coincidence between trip viajeA of entidadA and trip viajeB of entidadB. An empty
     * key sets that end's level to NINGUNA, and any other key sets it to LOCALIDAD whatever its
     * prefix, so PROV:BUENOS AIRES also counts as LOCALIDAD.
     */
    private static ResultadoCoincidenciaViajeAnalitico coincidencia(String id,
            TipoCoincidenciaViajeAnalitico tipo, String entidadA, String viajeA,
            String entidadB, String viajeB, String claveOrigen, String textoOrigen,
            String claveDestino, String textoDestino) {
        ResultadoCoincidenciaViajeAnalitico c = new ResultadoCoincidenciaViajeAnalitico();
        c.setId(id);
        c.setTipo(tipo);
        c.setEntidadA(entidadA);
        c.setViajeA(viajeA);
        c.setEntidadB(entidadB);
        c.setViajeB(viajeB);
        c.setNivelOrigen(claveOrigen.isEmpty() ? NivelCoincidenciaViajeAnalitico.NINGUNA
                : NivelCoincidenciaViajeAnalitico.LOCALIDAD);
        c.setNivelDestino(claveDestino.isEmpty() ? NivelCoincidenciaViajeAnalitico.NINGUNA
                : NivelCoincidenciaViajeAnalitico.LOCALIDAD);
        // Timing is the same for every pair: departures 900 s (15 min) apart and arrivals 1200 s
        // (20 min) apart, within a two-hour window, so the scenarios differ only in type and
        // territory.
        c.setDiferenciaSalidaSegundos(900L);
        c.setDiferenciaLlegadaSegundos(1200L);
        c.setDesde(LocalDateTime.of(2026, 1, 1, 10, 0));
        c.setHasta(LocalDateTime.of(2026, 1, 1, 12, 0));
        // The signature with both keys and display texts goes to the cache class through a static
        // call, not a setter on the result; pair ids differ between scenarios (AB, AB2, AB3, AB4)
        // although the entity names repeat.
        CacheFirmasCoincidenciasViajesAnalisis.registrar(c,
                new FirmaTerritorialCoincidenciaViajeAnalitico(
                        claveOrigen, textoOrigen, claveDestino, textoDestino));
        return c;
    }

    /**
     * Throws AssertionError explicitly, so the checks run whether or not assertions are enabled
     * with -ea.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
