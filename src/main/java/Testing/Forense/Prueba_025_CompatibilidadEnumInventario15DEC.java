/*
 * Looks up five state names in EstadoFuenteForense; a missing name makes valueOf throw
 * IllegalArgumentException before the AssertionError is reached.
 */
package Testing.Forense;

import Modelo.EstadoFuenteForense;

public final class Prueba_025_CompatibilidadEnumInventario15DEC {
    public static void main(String[] args) {
        for (String estado : new String[]{"PROCESADO", "OMITIDO", "CANCELADO", "ERROR", "PENDIENTE"}) {
            if (!EstadoFuenteForense.valueOf(estado).name().equals(estado)) {
                throw new AssertionError("Estado forense no disponible: " + estado);
            }
        }
        System.out.println("15DE-C ENUM OK: 5 estados disponibles en las clases compiladas.");
    }
}
