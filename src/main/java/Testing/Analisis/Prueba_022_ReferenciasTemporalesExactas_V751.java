/*
 * Builds three temporal-reference queries through the static factories of
 * ConsultaReferenciasContextualesAnaliticas and checks that each one carries its matching Tipo. It
 * then checks that ServicioReferenciasTemporalesExactasAnaliticas.aplica accepts all three, and
 * that the visible-set id comes out equal when only the title and text change. Every check goes
 * through exigir, which throws on the first failure, so the summary line is printed only after all
 * five pass.
 */
package Testing.Analisis;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;

import Servicios.ServicioReferenciasTemporalesExactasAnaliticas;

import java.time.LocalDateTime;

/** Pruebas automatizadas de referencias temporales exactas. */
public final class Prueba_022_ReferenciasTemporalesExactas_V751 {
    /**
     * The private constructor leaves main as the only entry point.
     */
    private Prueba_022_ReferenciasTemporalesExactas_V751() { }

    public static void main(String[] args) {
        int ok = 0;
        // The same two-hour window is reused for every query, so only the factory and the labels
        // vary between them.
        LocalDateTime desde = LocalDateTime.of(2026, 7, 1, 10, 0);
        LocalDateTime hasta = desde.plusHours(2);
        ConsultaReferenciasContextualesAnaliticas coincidencia = ConsultaReferenciasContextualesAnaliticas.coincidenciaTemporalExacta(
                "Coincidencia temporal", "Prueba", "2615000000", "GENERAL:ABONADO:1", "OTRA_FUENTE:7", 600L, desde, hasta);
        exigir(coincidencia.getTipo() == ConsultaReferenciasContextualesAnaliticas.Tipo.COINCIDENCIA_TEMPORAL_EXACTA, "Tipo exacto de coincidencia temporal");
        ok++;
        ConsultaReferenciasContextualesAnaliticas sucesion = ConsultaReferenciasContextualesAnaliticas.sucesionTemporalExacta(
                "Sucesión temporal", "Prueba", "A", "B", 7L, 600L, desde, hasta);
        exigir(sucesion.getTipo() == ConsultaReferenciasContextualesAnaliticas.Tipo.SUCESION_TEMPORAL_EXACTA, "Tipo exacto de sucesión temporal");
        ok++;
        ConsultaReferenciasContextualesAnaliticas alternancia = ConsultaReferenciasContextualesAnaliticas.alternanciaTemporalExacta(
                "Alternancia temporal", "Prueba", "A", "B", 7L, 600L, desde, hasta);
        exigir(alternancia.getTipo() == ConsultaReferenciasContextualesAnaliticas.Tipo.ALTERNANCIA_TEMPORAL_EXACTA, "Tipo exacto de alternancia temporal");
        ok++;
        ServicioReferenciasTemporalesExactasAnaliticas servicio = new ServicioReferenciasTemporalesExactasAnaliticas();
        exigir(servicio.aplica(coincidencia) && servicio.aplica(sucesion) && servicio.aplica(alternancia), "Resolver temporal exacto reconoce las tres familias");
        ok++;
        String id1 = coincidencia.getIdConjuntoVisible();
        // These are the same arguments as for coincidencia except the title and visible text, so
        // equal ids show that those two values do not change the id.
        String id2 = ConsultaReferenciasContextualesAnaliticas.coincidenciaTemporalExacta("Otro título", "Otro texto visible", "2615000000", "GENERAL:ABONADO:1", "OTRA_FUENTE:7", 600L, desde, hasta).getIdConjuntoVisible();
        // Null and blank are rejected before equals, so two empty ids cannot pass by matching each
        // other.
        exigir(id1 != null && !id1.trim().isEmpty() && id1.equals(id2), "ID de conjunto temporal determinístico");
        ok++;
        // The "/5" is written by hand and has to match the number of exigir calls above.
        System.out.println("BELDELOR 7.5.1 PARTE 15CZ - REFERENCIAS TEMPORALES EXACTAS: OK " + ok + "/5");
    }

    /**
     * Throwing IllegalStateException with the "FALLÓ: " prefix aborts main, so no later check runs
     * after a failure.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new IllegalStateException("FALLÓ: " + mensaje);
    }
}
