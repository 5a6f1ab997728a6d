/*
 * Groups node movements for the relational network view into one immutable list built once in the
 * constructor. Movements that are null or have a null or blank key are dropped, and input order is
 * kept.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MovimientoGrupoNodosRedRelacionalVisual {
    private final List<MovimientoNodoRedRelacionalVisual> movimientos;

    public MovimientoGrupoNodosRedRelacionalVisual(List<MovimientoNodoRedRelacionalVisual> movimientos) {
        // Copies into a new list so that later changes to the caller's list do not reach this
        // object; null input gives an empty group.
        List<MovimientoNodoRedRelacionalVisual> copia = new ArrayList<>();
        if (movimientos != null) {
            for (MovimientoNodoRedRelacionalVisual movimiento : movimientos) {
                if (movimiento == null || movimiento.getClave() == null || movimiento.getClave().trim().isEmpty()) {
                    continue;
                }
                copia.add(movimiento);
            }
        }
        this.movimientos = Collections.unmodifiableList(copia);
    }

    public List<MovimientoNodoRedRelacionalVisual> getMovimientos() {
        return movimientos;
    }

    /**
     * True when no valid movement survived the filtering, which includes the case of a null list.
     */
    public boolean isVacio() {
        return movimientos.isEmpty();
    }
}
