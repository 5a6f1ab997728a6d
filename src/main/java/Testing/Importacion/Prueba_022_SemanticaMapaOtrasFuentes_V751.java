/*
 * Builds map representations of other-source cells with complete, partial and zero coordinates and
 * checks how they classify their coordinates and technical coverage, then checks the limit and
 * entity-filter flags of a map result. The helper nueva fills every field through setters. Any
 * failed expectation throws IllegalStateException, so the OK lines print only when all checks
 * pass.
 */
package Testing.Importacion;

import Modelo.RepresentacionMapaOtraFuente;
import Modelo.ResultadoMapaOtrasFuentes;

import java.util.Collections;

/**
 * Valida las reglas de mapa para OTRAS FUENTES HF38 PARTE 5.
 */
public final class Prueba_022_SemanticaMapaOtrasFuentes_V751 {

    private Prueba_022_SemanticaMapaOtrasFuentes_V751() {
    }

    public static void main(String[] args) {
        // All three technical fields are filled, so this point should count as fully covered.
        RepresentacionMapaOtraFuente completa = nueva("C1", "-24.185", "-65.299", "3", "50", "60", 25L);
        exigir(completa.tieneCoordenadasValidas(), "Coordenadas válidas no reconocidas.");
        exigir(completa.tieneCoberturaTecnicaCompleta(), "Cobertura completa no reconocida.");

        // Empty radius, azimuth and aperture keep valid coordinates but must not count as complete
        // coverage.
        RepresentacionMapaOtraFuente parcial = nueva("C2", "-24.200", "-65.300", "", "", "", 1L);
        exigir(parcial.tieneCoordenadasValidas(), "El punto parcial debe conservarse.");
        exigir(!parcial.tieneCoberturaTecnicaCompleta(), "No debe inventarse cobertura cuando faltan radio/azimut/apertura.");

        // Full technical data does not rescue the 0,0 coordinate pair, which must still count as
        // invalid.
        RepresentacionMapaOtraFuente invalida = nueva("C3", "0", "0", "5", "90", "120", 1L);
        exigir(!invalida.tieneCoordenadasValidas(), "0,0 no debe graficarse.");

        // One record limit 5000 and total 5001, one above it, must report the result as limited;
        // the IMSI entity type and value must report it as filtered.
        ResultadoMapaOtrasFuentes limitado = new ResultadoMapaOtrasFuentes(
                Collections.singletonList(completa), 5001L, 5000, "IMSI", "722070000000001");
        exigir(limitado.isLimitado(), "Debe informar límite visual.");
        exigir(limitado.isFiltradoPorEntidad(), "Debe conservar el filtro de entidad.");

        System.out.println("HF38 PARTE 5 - SEMANTICA MAPA OTRAS FUENTES: OK");
        System.out.println("Cobertura completa: OK");
        System.out.println("Datos técnicos incompletos -> sólo punto: OK");
        System.out.println("0,0 -> no graficar: OK");
        System.out.println("Límite visual y filtro de entidad: OK");
    }

    /**
     * The source id is fixed at 1, and every coordinate and technical value is passed as text,
     * exactly as the setters receive it.
     */
    private static RepresentacionMapaOtraFuente nueva(String celda, String lat, String lon,
                                                      String radio, String azimut,
                                                      String apertura, long apariciones) {
        RepresentacionMapaOtraFuente r = new RepresentacionMapaOtraFuente();
        r.setIdFuente(1L);
        r.setCelda(celda);
        r.setLatitud(lat);
        r.setLongitud(lon);
        r.setRadioCobertura(radio);
        r.setAzimut(azimut);
        r.setAperturaHorizontal(apertura);
        r.setApariciones(apariciones);
        return r;
    }

    /**
     * Unlike the other tests, failures here throw IllegalStateException and nothing counts passes.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
