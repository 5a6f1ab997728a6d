/*
 * Records, for each analytic capability, whether it applies and a text reason. The constructor
 * marks every constant of CapacidadAnaliticaUnificada as not applicable with reason "Sin evaluar",
 * so lookups always find an entry. establecer overwrites both values together, and the map getters
 * expose read-only views.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class DisponibilidadAnalisisUnificado {
    private final EnumMap<CapacidadAnaliticaUnificada, Boolean> aplicable
            = new EnumMap<CapacidadAnaliticaUnificada, Boolean>(CapacidadAnaliticaUnificada.class);
    private final EnumMap<CapacidadAnaliticaUnificada, String> motivo
            = new EnumMap<CapacidadAnaliticaUnificada, String>(CapacidadAnaliticaUnificada.class);

    public DisponibilidadAnalisisUnificado() {
        for (CapacidadAnaliticaUnificada capacidad : CapacidadAnaliticaUnificada.values()) {
            aplicable.put(capacidad, Boolean.FALSE);
            motivo.put(capacidad, "Sin evaluar");
        }
    }

    /**
     * A null capacity is ignored. A null description is stored as an empty string, and other text
     * is trimmed.
     */
    public void establecer(CapacidadAnaliticaUnificada capacidad, boolean esAplicable, String descripcion) {
        if (capacidad == null) {
            return;
        }
        aplicable.put(capacidad, Boolean.valueOf(esAplicable));
        motivo.put(capacidad, descripcion == null ? "" : descripcion.trim());
    }

    /**
     * A null capacity gives false instead of throwing.
     */
    public boolean esAplicable(CapacidadAnaliticaUnificada capacidad) {
        return capacidad != null && Boolean.TRUE.equals(aplicable.get(capacidad));
    }

    public String getMotivo(CapacidadAnaliticaUnificada capacidad) {
        if (capacidad == null) {
            return "";
        }
        String valor = motivo.get(capacidad);
        return valor == null ? "" : valor;
    }

    /**
     * These are views over the live maps: later establecer calls show through them, but callers
     * cannot modify them.
     */
    public Map<CapacidadAnaliticaUnificada, Boolean> getAplicabilidad() {
        return Collections.unmodifiableMap(aplicable);
    }

    public Map<CapacidadAnaliticaUnificada, String> getMotivos() {
        return Collections.unmodifiableMap(motivo);
    }
}
