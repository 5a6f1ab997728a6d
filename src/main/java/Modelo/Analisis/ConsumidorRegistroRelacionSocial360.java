package Modelo.Analisis;

/** Consumidor secuencial de registros de relación social. */
@FunctionalInterface
public interface ConsumidorRegistroRelacionSocial360 {
    /**
     * A functional interface, so a lambda or method reference can implement it.
     */
    boolean aceptar(RegistroRelacionSocial360 registro);
}
