package Modelo.Analisis;

/** Consumidor secuencial de observaciones espaciales. */
@FunctionalInterface
public interface ConsumidorObservacionEspacialUnificada {
    /**
     * A functional interface, so a lambda or method reference can implement it.
     */
    boolean aceptar(ObservacionEspacialUnificada observacion);
}
