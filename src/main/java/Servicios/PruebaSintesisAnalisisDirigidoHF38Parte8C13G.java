/*
 * Runs a standalone check of ServicioSintesisAnalisisDirigido360. main builds two entity results,
 * A and B, with dated evidence, a trip and a comparison between them. It passes them to construir
 * in joint mode and asserts which finding types appear and that the chronology is in time order.
 * It then reruns construir in separate mode for the second entity alone. A failed check throws
 * AssertionError through exigir, so reaching the final prints means every check passed.
 */
package Servicios;

import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Modelo.Analisis.TipoHallazgoDirigido360;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;

public final class PruebaSintesisAnalisisDirigidoHF38Parte8C13G {
    private PruebaSintesisAnalisisDirigidoHF38Parte8C13G() {}

    public static void main(String[] args) {
        // Entity A carries evidence at hours 1 and 2, and the trip below adds references at hours
        // 3 and 4, so the synthesis has several timestamped references to place in its chronology.
        ResultadoEntidad360 a = new ResultadoEntidad360();
        a.setEntidadVisible("A");
        a.setRegistros(10L);
        a.setGeneral(6L);
        a.setOtrasFuentes(4L);
        a.setRelacionesDirectas(2L);
        a.agregarImei("111");
        a.agregarEvidencia(refGeneral(1L, 1));
        a.agregarEvidenciaMapa(refGeneral(2L, 2));

        ResultadoViajeEntidad360 viaje = new ResultadoViajeEntidad360();
        viaje.setDesde("Salta");
        viaje.setHacia("Jujuy");
        viaje.setInicio(LocalDateTime.of(2026, 9, 14, 3, 0));
        viaje.setFin(LocalDateTime.of(2026, 9, 14, 4, 0));
        viaje.setDistanciaKm(90.0);
        viaje.agregarEvidencia(refGeneral(3L, 3));
        viaje.agregarEvidencia(refGeneral(4L, 4));
        a.setViajes(Collections.singletonList(viaje));
        a.setViajesTotales(1L);

        // B has a single reference at hour 5; together with A it forms the pair that the
        // comparison below links.
        ResultadoEntidad360 b = new ResultadoEntidad360();
        b.setEntidadVisible("B");
        b.setRegistros(5L);
        b.setGeneral(5L);
        b.agregarEvidencia(refGeneral(5L, 5));

        // The two-hop path and three temporal matches are the inputs that the RELACION_INDIRECTA
        // and COINCIDENCIA_TEMPORAL checks below expect to see reflected as findings.
        ResultadoComparacionEntidades360 comparacion = new ResultadoComparacionEntidades360();
        comparacion.setEntidadA("A");
        comparacion.setEntidadB("B");
        comparacion.setSaltosRelacion(2);
        comparacion.setCaminoRelacion("A → X → B");
        comparacion.setCoincidenciasTemporales(3L);
        comparacion.agregarEvidencia(refGeneral(6L, 6));

        // Joint mode receives both entities and their comparison in one exploration, so findings
        // across entities can be produced.
        ResultadoExploracionEntidad360 conjunto = new ResultadoExploracionEntidad360();
        conjunto.setModo(ModoExploracionEntidad360.CONJUNTO);
        conjunto.setEntidades(Arrays.asList(a, b));
        conjunto.setComparaciones(Collections.singletonList(comparacion));

        ServicioSintesisAnalisisDirigido360 servicio = new ServicioSintesisAnalisisDirigido360();
        ResultadoSintesisDirigida360 sintesis = servicio.construir(conjunto);

        // Each check only requires at least one finding of the given type; counts and the entity
        // that produced a finding are not checked.
        exigir(sintesis.getHallazgos().stream().anyMatch(h -> h.getTipo()== TipoHallazgoDirigido360.PRESENCIA_CRUZADA), "Falta presencia cruzada");
        exigir(sintesis.getHallazgos().stream().anyMatch(h -> h.getTipo()== TipoHallazgoDirigido360.VIAJE), "Falta viaje");
        exigir(sintesis.getHallazgos().stream().anyMatch(h -> h.getTipo()== TipoHallazgoDirigido360.RELACION_INDIRECTA), "Falta relación indirecta");
        exigir(sintesis.getHallazgos().stream().anyMatch(h -> h.getTipo()== TipoHallazgoDirigido360.COINCIDENCIA_TEMPORAL), "Falta coincidencia temporal");
        exigir(!sintesis.getCronologia().isEmpty(), "Cronología vacía");
        // Starts at index 1 to compare each moment with the one before it; pairs where either
        // moment is null are skipped, so null-dated entries never fail the order check.
        for (int i=1;i<sintesis.getCronologia().size();i++) {
            LocalDateTime anterior = sintesis.getCronologia().get(i-1).getMomento();
            LocalDateTime actual = sintesis.getCronologia().get(i).getMomento();
            if (anterior != null && actual != null) {
                exigir(!anterior.isAfter(actual), "Cronología desordenada");
            }
        }

        ResultadoExploracionEntidad360 separado = new ResultadoExploracionEntidad360();
        separado.setModo(ModoExploracionEntidad360.SEPARADO);
        separado.setEntidades(Arrays.asList(a, b));
        // Two network results are supplied, one for each of the two entities in the list.
        separado.setRedes(Arrays.asList(new ResultadoRedSocialMultisalto360(), new ResultadoRedSocialMultisalto360()));

        // The extra argument 1 selects B by its position in the entity list, and the next
        // assertion fails if any finding's entities value equals "A".
        ResultadoSintesisDirigida360 soloB = servicio.construir(separado, 1);
        exigir(soloB.getHallazgos().stream().noneMatch(h -> "A".equals(h.getEntidades())), "El modo separado mezcló la entidad A");

        System.out.println("HF38 PARTE 8C13G - SINTESIS DIRIGIDA: OK");
        System.out.println("Hallazgos: " + sintesis.getHallazgosTotales());
        System.out.println("Cronología: " + sintesis.getCronologiaTotal());
    }

    /**
     * Every reference falls on the same fixed day at the given hour, so the hour alone sets its
     * order; refGeneral(3L, 3) is dated 03:00, the same as the trip start. The hour must be 0 to
     * 23, or LocalDateTime.of throws.
     */
    private static ReferenciaRegistroAnalitico refGeneral(long id, int hora) {
        ReferenciaRegistroAnalitico r = new ReferenciaRegistroAnalitico();
        r.setIdEvento(id);
        r.setMomento(LocalDateTime.of(2026, 9, 14, hora, 0));
        r.setDescripcionFuente("GENERAL");
        return r;
    }

    /**
     * Throws AssertionError directly instead of using assert, so the checks still run when the JVM
     * starts without -ea.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
