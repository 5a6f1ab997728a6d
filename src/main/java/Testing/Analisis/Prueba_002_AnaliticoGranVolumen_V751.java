/*
 * Stress-checks the event-id structures with one million ids. It fills a ConjuntoIdsEventos and a
 * ResultadoCeldaAnalitica, then asserts counts, duplicate rejection, membership and insertion
 * order. exigir throws IllegalStateException on the first failure, which stops the run before the
 * OK line.
 */
package Testing.Analisis;

import Modelo.Analisis.ConjuntoIdsEventos;
import Modelo.Analisis.ResultadoCeldaAnalitica;

import java.util.Iterator;

public final class Prueba_002_AnaliticoGranVolumen_V751 {
    private static final int CANTIDAD = 1_000_000;

    private Prueba_002_AnaliticoGranVolumen_V751() {}

    public static void main(String[] args) {
        probarConjuntoCompacto();
        probarResultadoCelda();
        System.out.println("OK - Analitico gran volumen: 1.000.000 ids conservados.");
    }

    private static void probarConjuntoCompacto() {
        // The constructor receives the expected size. Each add of ids 1 through 1,000,000 must
        // return true, because every id is new.
        ConjuntoIdsEventos ids = new ConjuntoIdsEventos(CANTIDAD);
        for (int i = 1; i <= CANTIDAD; i++) {
            exigir(ids.add(Integer.valueOf(i)), "No se pudo agregar id " + i);
        }
        // Adding 1 a second time must return false and must leave the size at 1,000,000.
        exigir(!ids.add(Integer.valueOf(1)), "No debe aceptar duplicados.");
        exigir(ids.size() == CANTIDAD, "Cantidad incorrecta.");
        exigir(ids.contains(1), "Falta el primer id.");
        exigir(ids.contains(CANTIDAD), "Falta el ultimo id.");

        // Only the first and last ids are checked. They must come out as 1 and 1,000,000, matching
        // the insertion order at both ends.
        Iterator<Integer> it = ids.iterator();
        exigir(it.hasNext() && it.next().intValue() == 1, "Debe conservar orden de insercion.");
        int ultimo = 1;
        while (it.hasNext()) {
            ultimo = it.next().intValue();
        }
        exigir(ultimo == CANTIDAD, "Debe conservar el ultimo id insertado.");
    }

    private static void probarResultadoCelda() {
        ResultadoCeldaAnalitica celda = new ResultadoCeldaAnalitica();
        celda.setIdCelda("CELDA-ESTRES");
        for (int i = 1; i <= CANTIDAD; i++) {
            // The second argument is null for every event. The test still expects one counted
            // event and one traced id per call.
            celda.registrarEvento(i, null);
        }
        exigir(celda.getEventos() == CANTIDAD, "El total de eventos de celda es incorrecto.");
        exigir(celda.getIdsEventos().size() == CANTIDAD, "La trazabilidad de ids de celda esta incompleta.");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new IllegalStateException(mensaje);
    }
}
