/*
 * Keeps bounded undo and redo histories of node layouts, each snapshot a map from key to Point.
 * Callers record the current layout before they change it. Undo and redo take the current layout,
 * push a copy onto the opposite stack, and return a copy of the stored snapshot, or null when that
 * stack is empty.
 */
package VeldaVik.view;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HistorialPosicionesRedRelacionalVisual {

    private final int maximo;
    private final ArrayDeque<Map<String, Point>> deshacer = new ArrayDeque<>();
    private final ArrayDeque<Map<String, Point>> rehacer = new ArrayDeque<>();

    public HistorialPosicionesRedRelacionalVisual(int maximo) {
        // Values below 1 become 1, so at least one undo step is always kept.
        this.maximo = Math.max(1, maximo);
    }

    public void limpiar() {
        deshacer.clear();
        rehacer.clear();
    }

    public void registrarAntesDeCambio(Map<String, Point> actual) {
        deshacer.addLast(copiar(actual));
        // The oldest snapshots are dropped from the front; with maximo 3, a fourth record discards
        // the first one.
        while (deshacer.size() > maximo) {
            deshacer.removeFirst();
        }
        // A new change starts a fresh branch, so any pending redo steps are discarded.
        rehacer.clear();
    }

    public Map<String, Point> deshacer(Map<String, Point> actual) {
        if (deshacer.isEmpty()) {
            return null;
        }
        rehacer.addLast(copiar(actual));
        return copiar(deshacer.removeLast());
    }

    public Map<String, Point> rehacer(Map<String, Point> actual) {
        if (rehacer.isEmpty()) {
            return null;
        }
        deshacer.addLast(copiar(actual));
        while (deshacer.size() > maximo) {
            deshacer.removeFirst();
        }
        return copiar(rehacer.removeLast());
    }

    public boolean puedeDeshacer() {
        return !deshacer.isEmpty();
    }

    public boolean puedeRehacer() {
        return !rehacer.isEmpty();
    }

    /**
     * Each Point is cloned, so later edits to the caller's map or points do not alter stored
     * history. Entries with a null key or value are skipped, and null input yields an empty map.
     */
    private Map<String, Point> copiar(Map<String, Point> origen) {
        LinkedHashMap<String, Point> copia = new LinkedHashMap<>();
        if (origen == null) {
            return copia;
        }
        for (Map.Entry<String, Point> e : origen.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            copia.put(e.getKey(), new Point(e.getValue()));
        }
        return copia;
    }
}
