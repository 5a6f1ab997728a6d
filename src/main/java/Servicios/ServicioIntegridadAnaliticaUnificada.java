/*
 * Runs the universe service over every record a validated configuration describes and feeds each
 * record to a fresh accumulator. It then builds the integrity result from that accumulator,
 * passing it the walk's boolean outcome.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.IntegridadUniversoAnalitico;

/**
 * Calcula huellas comparables del universo analítico sin materializar el dominio completo en memoria.
 */
public final class ServicioIntegridadAnaliticaUnificada {

    private final ServicioUniversoAnaliticoUnificado servicioUniverso;

    public ServicioIntegridadAnaliticaUnificada() {
        this(new ServicioUniversoAnaliticoUnificado());
    }

    /**
     * This constructor is package-private so another universe service can be supplied; null falls
     * back to a new default one.
     */
    ServicioIntegridadAnaliticaUnificada(ServicioUniversoAnaliticoUnificado servicioUniverso) {
        this.servicioUniverso = servicioUniverso == null ? new ServicioUniversoAnaliticoUnificado() : servicioUniverso;
    }

    public IntegridadUniversoAnalitico calcular(ConfiguracionUniversoAnalitico configuracion) {
        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración del universo analítico es obligatoria.");
        }
        configuracion.validar();
        AcumuladorIntegridadAnaliticaUnificada acumulador = new AcumuladorIntegridadAnaliticaUnificada();
        // The callback returns false once the current thread is interrupted, and recorrer's result
        // is handed to construir as completo.
        boolean completo = servicioUniverso.recorrer(configuracion, registro -> {
            acumulador.incorporar(registro);
            return !Thread.currentThread().isInterrupted();
        });
        return acumulador.construir(completo);
    }
}
