/*
 * Keeps a per-thread snapshot of manually placed node positions, so code on the same thread can
 * read them without passing them along. establecer stores a copy, or clears the slot when given
 * null or an empty map. obtener returns the stored map, or an empty map when none is set. The
 * value stays on the thread until limpiar or an empty establecer removes it.
 */
package Herramientas;

import java.awt.Point;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posiciones manuales de los nodos de RED, guardadas por hilo.
 */
public final class ContextoPosicionesManualesRed {

    private static final ThreadLocal<Map<String, Point>> POSICIONES = new ThreadLocal<>();

    private ContextoPosicionesManualesRed() { }

    public static void establecer(Map<String, Point> posiciones) {
        if (posiciones == null || posiciones.isEmpty()) {
            POSICIONES.remove();
            return;
        }

        // Each Point is copied so later changes to the caller's points do not reach the stored
        // map; null keys and values are dropped.
        LinkedHashMap<String, Point> copia = new LinkedHashMap<>();
        for (Map.Entry<String, Point> e : posiciones.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                copia.put(e.getKey(), new Point(e.getValue()));
            }
        }
        POSICIONES.set(Collections.unmodifiableMap(copia));
    }

    public static Map<String, Point> obtener() {
        Map<String, Point> actual = POSICIONES.get();
        return actual == null ? Collections.emptyMap() : actual;
    }

    public static void limpiar() {
        POSICIONES.remove();
    }
}
