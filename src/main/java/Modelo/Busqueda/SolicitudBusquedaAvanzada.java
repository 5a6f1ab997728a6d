/*
 * Bundles the numbered conditions with the logical expression that combines them and compiles that
 * expression at construction, so an instance exists only when both are consistent. Conditions must
 * be numbered 1, 2, 3 and onward in list order. That lets compilar take the list size as the
 * highest valid number and lets getCondicion map each CONDICION token back to its condition.
 */
package Modelo.Busqueda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Solicitud completa de búsqueda avanzada: condiciones numeradas y expresión lógica compilada.
 */
public final class SolicitudBusquedaAvanzada {
    private final List<CondicionBusquedaAvanzada> condiciones;
    private final String expresion;
    private final List<ExpresionLogicaBusqueda.Token> expresionPostfija;
    private final Map<Integer, CondicionBusquedaAvanzada> porNumero;

    public SolicitudBusquedaAvanzada(List<CondicionBusquedaAvanzada> condiciones, String expresion) {
        if (condiciones == null || condiciones.isEmpty()) {
            throw new IllegalArgumentException("Debe definir al menos una condición de búsqueda.");
        }
        List<CondicionBusquedaAvanzada> copia = new ArrayList<>();
        Map<Integer, CondicionBusquedaAvanzada> mapa = new LinkedHashMap<>();
        for (int i = 0; i < condiciones.size(); i++) {
            CondicionBusquedaAvanzada c = condiciones.get(i);
            if (c == null) {
                throw new IllegalArgumentException("Existe una condición vacía.");
            }
            int esperado = i + 1;
            // Position decides the expected number, so duplicates, gaps or reordered entries such
            // as [2, 1] are all rejected.
            if (c.getNumero() != esperado) {
                throw new IllegalArgumentException("Las condiciones deben estar numeradas consecutivamente desde 1.");
            }
            copia.add(c);
            mapa.put(c.getNumero(), c);
        }
        this.condiciones = Collections.unmodifiableList(copia);
        this.expresion = expresion == null ? "" : expresion.trim();
        // A null or blank expression reaches compilar as empty and is rejected there; any compile
        // error propagates out of the constructor.
        this.expresionPostfija = ExpresionLogicaBusqueda.compilar(this.expresion, copia.size());
        this.porNumero = Collections.unmodifiableMap(mapa);
    }

    public List<CondicionBusquedaAvanzada> getCondiciones() {
        return condiciones;
    }

    public String getExpresion() {
        return expresion;
    }

    public List<ExpresionLogicaBusqueda.Token> getExpresionPostfija() {
        return expresionPostfija;
    }

    /**
     * Returns null for a number with no condition, such as 0 or one past the list size.
     */
    public CondicionBusquedaAvanzada getCondicion(int numero) {
        return porNumero.get(numero);
    }
}
