/*
 * One row goes through inspeccionarFila with "-90" as its third value. It must come back with no
 * corrections and a detail saying a value is out of range, instead of a rewritten orientation.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServicioRevisionEventosSQLiteTest {

    @Test
    void unAzimutNegativoNoSeReescribeComoOtraOrientacion() {
        ServicioRevisionEventosSQLite.InspeccionFila fila = ServicioRevisionEventosSQLite.inspeccionarFila(
                1, 1, new String[]{"-34.6", "-58.4", "-90", "500", "65"});

        assertEquals(Map.of(), fila.getCorrecciones());
        assertTrue(fila.getDetalle().contains("fuera de rango"), fila.getDetalle());
    }
}
