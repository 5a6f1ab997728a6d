package Modelo.Analisis;

/** Consumidor secuencial de ocurrencias temporales. */
@FunctionalInterface
public interface ConsumidorObservacionTemporalUnificada {
    /**
     * A functional interface, so a lambda or method reference can implement it.
     */
    boolean aceptar(ObservacionTemporalUnificada observacion);
}
