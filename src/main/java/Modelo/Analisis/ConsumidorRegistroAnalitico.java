package Modelo.Analisis;

/** Consumidor secuencial de registros normalizados. */
@FunctionalInterface
public interface ConsumidorRegistroAnalitico {

    /**
     * A functional interface, so a lambda or method reference can implement it.
     */
    boolean aceptar(RegistroAnaliticoUnificado registro);
}
