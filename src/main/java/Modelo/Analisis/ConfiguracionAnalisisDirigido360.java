/*
 * Holds the filters of a directed analysis and applies them to single records. aceptaRegistro
 * combines the period test of aceptaMomento with the event-type test of aceptaTipo. The sets are
 * copied on set and in copia, so a copy can be edited without touching the original. completa
 * returns the defaults: every event type, all families, the whole period and recurrence 2. validar
 * checks only structure and throws IllegalArgumentException with a user-facing message.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Configuración del análisis dirigido: período, tipos de evento incluidos,
 * familias de cálculo y recurrencia mínima.
 */
public final class ConfiguracionAnalisisDirigido360 {
    private boolean todoPeriodo = true;
    private LocalDateTime desde;
    private LocalDateTime hasta;
    private EnumSet<TipoEventoAnalisis> tiposEventoIncluidos = EnumSet.allOf(TipoEventoAnalisis.class);
    private EnumSet<FamiliaAnalisisSeleccionable> familias = FamiliaAnalisisSeleccionable.todas();
    private int recurrenciaMinima = 2;

    public static ConfiguracionAnalisisDirigido360 completa() {
        return new ConfiguracionAnalisisDirigido360();
    }

    public ConfiguracionAnalisisDirigido360 copia() {
        // The dates are shared because LocalDateTime is immutable; the sets get fresh EnumSets, so
        // editing the copy's selections leaves this instance unchanged.
        ConfiguracionAnalisisDirigido360 nueva = new ConfiguracionAnalisisDirigido360();
        nueva.todoPeriodo = todoPeriodo;
        nueva.desde = desde;
        nueva.hasta = hasta;
        nueva.tiposEventoIncluidos = tiposEventoIncluidos.isEmpty()
                ? EnumSet.noneOf(TipoEventoAnalisis.class)
                : EnumSet.copyOf(tiposEventoIncluidos);
        nueva.familias = familias.isEmpty()
                ? EnumSet.noneOf(FamiliaAnalisisSeleccionable.class)
                : EnumSet.copyOf(familias);
        nueva.recurrenciaMinima = recurrenciaMinima;
        return nueva;
    }

    public boolean isTodoPeriodo() { return todoPeriodo; }
    public void setTodoPeriodo(boolean valor) { todoPeriodo = valor; }
    public LocalDateTime getDesde() { return desde; }
    public void setDesde(LocalDateTime valor) { desde = valor; }
    public LocalDateTime getHasta() { return hasta; }
    public void setHasta(LocalDateTime valor) { hasta = valor; }

    public Set<TipoEventoAnalisis> getTiposEventoIncluidos() {
        return Collections.unmodifiableSet(tiposEventoIncluidos);
    }
    public void setTiposEventoIncluidos(Set<TipoEventoAnalisis> tipos) {
        // The empty branch is required because EnumSet.copyOf throws on an empty collection that
        // is not an EnumSet.
        if (tipos == null || tipos.isEmpty()) tiposEventoIncluidos = EnumSet.noneOf(TipoEventoAnalisis.class);
        else tiposEventoIncluidos = EnumSet.copyOf(tipos);
    }

    public Set<FamiliaAnalisisSeleccionable> getFamilias() {
        return Collections.unmodifiableSet(familias);
    }
    public void setFamilias(Set<FamiliaAnalisisSeleccionable> valores) {
        if (valores == null || valores.isEmpty()) familias = EnumSet.noneOf(FamiliaAnalisisSeleccionable.class);
        else familias = EnumSet.copyOf(valores);
    }

    public int getRecurrenciaMinima() { return recurrenciaMinima; }
    public void setRecurrenciaMinima(int valor) { recurrenciaMinima = valor; }

    public boolean incluyeFamilia(FamiliaAnalisisSeleccionable familia) {
        return familia != null && familias.contains(familia);
    }

    public boolean incluyeTodosLosTipos() {
        // Compares the set's size with the enum's constant count; the set holds only enum
        // constants, so equal sizes mean every type is selected.
        return tiposEventoIncluidos.size() == TipoEventoAnalisis.values().length;
    }

    public boolean aceptaTipo(TipoEventoAnalisis tipo) {
        return tipo != null && tiposEventoIncluidos.contains(tipo);
    }

    public boolean aceptaMomento(LocalDateTime momento) {
        if (todoPeriodo) return true;
        if (momento == null) return false;
        return (desde == null || !momento.isBefore(desde))
                && (hasta == null || !momento.isAfter(hasta));
    }

    public boolean aceptaRegistro(LocalDateTime momento, TipoEventoAnalisis tipo) {
        // Both filters must pass, so a null type always rejects the record.
        return aceptaMomento(momento) && aceptaTipo(tipo);
    }

    public void validar() {
        if (tiposEventoIncluidos.isEmpty()) {
            throw new IllegalArgumentException("Seleccione al menos un tipo de evento para el ANÁLISIS DIRIGIDO.");
        }
        if (familias.isEmpty()) {
            throw new IllegalArgumentException("Seleccione al menos una familia de cálculo para el ANÁLISIS DIRIGIDO.");
        }
        if (!todoPeriodo) {
            if (desde == null || hasta == null) {
                throw new IllegalArgumentException("Indique fecha/hora Desde y Hasta para el período dirigido.");
            }
            if (desde.isAfter(hasta)) {
                throw new IllegalArgumentException("La fecha Desde no puede ser posterior a la fecha Hasta.");
            }
        }
        if (recurrenciaMinima < 1) {
            throw new IllegalArgumentException("La recurrencia mínima debe ser igual o mayor que 1.");
        }
    }
}
