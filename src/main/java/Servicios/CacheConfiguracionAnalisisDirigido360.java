/*
 * Carries an analysis configuration from a 360 exploration request to its result through static
 * weakly-keyed maps, plus a per-thread slot. Every getter runs its value through segura, which
 * uses completa() when nothing is stored and copia() otherwise. The expected order is
 * registrarSolicitud, then obtenerSolicitud, which also fills the current thread's slot, then work
 * that reads obtenerActualHilo, then transferir, which files the configuration under the result
 * and clears the slot.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.SolicitudExploracionEntidad360;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Transfiere la configuración aplicada en la exploración 360 desde la solicitud
 * al resultado. Sin configuración registrada se usa la configuración completa.
 */
public final class CacheConfiguracionAnalisisDirigido360 {

    /**
     * WeakHashMap entries disappear once their key is no longer reachable elsewhere; these maps
     * are not synchronized themselves, so every method that touches them is.
     */
    private static final Map<SolicitudExploracionEntidad360, ConfiguracionAnalisisDirigido360>
            SOLICITUDES = new WeakHashMap<>();
    private static final Map<ResultadoExploracionEntidad360, ConfiguracionAnalisisDirigido360>
            RESULTADOS = new WeakHashMap<>();

    /**
     * Needs no lock, since each thread sees only its own value.
     */
    private static final ThreadLocal<ConfiguracionAnalisisDirigido360>
            ACTUAL_HILO = new ThreadLocal<>();

    private CacheConfiguracionAnalisisDirigido360() {
    }

    public static synchronized void registrarSolicitud(
            SolicitudExploracionEntidad360 solicitud,
            ConfiguracionAnalisisDirigido360 configuracion) {
        if (solicitud == null) {
            return;
        }
        // A null configuration is stored as the complete one.
        SOLICITUDES.put(
                solicitud,
                segura(configuracion));
    }

    public static synchronized ConfiguracionAnalisisDirigido360 obtenerSolicitud(
            SolicitudExploracionEntidad360 solicitud) {
        ConfiguracionAnalisisDirigido360 c =
                solicitud == null
                        ? null
                        : SOLICITUDES.get(solicitud);
        ConfiguracionAnalisisDirigido360 copia = segura(c);
        // The thread slot gets a further copy of what is returned, kept apart from the caller's
        // instance.
        ACTUAL_HILO.set(copia.copia());
        return copia;
    }

    /**
     * On a thread where obtenerSolicitud was not called, or after transferir cleared the slot,
     * this gives the complete configuration.
     */
    public static ConfiguracionAnalisisDirigido360 obtenerActualHilo() {
        ConfiguracionAnalisisDirigido360 c = ACTUAL_HILO.get();
        return segura(c);
    }

    public static synchronized void transferir(
            SolicitudExploracionEntidad360 solicitud,
            ResultadoExploracionEntidad360 resultado) {
        // A null result still clears the thread slot, so the slot never outlives a transfer
        // attempt.
        if (resultado == null) {
            ACTUAL_HILO.remove();
            return;
        }
        // The request's entry is read, not removed; it remains until the request is collected.
        ConfiguracionAnalisisDirigido360 c =
                solicitud == null
                        ? null
                        : SOLICITUDES.get(solicitud);
        RESULTADOS.put(
                resultado,
                segura(c));
        ACTUAL_HILO.remove();
    }

    public static synchronized ConfiguracionAnalisisDirigido360 obtenerResultado(
            ResultadoExploracionEntidad360 resultado) {
        ConfiguracionAnalisisDirigido360 c =
                resultado == null
                        ? null
                        : RESULTADOS.get(resultado);
        return segura(c);
    }

    private static ConfiguracionAnalisisDirigido360 segura(
            ConfiguracionAnalisisDirigido360 c) {
        return c == null
                ? ConfiguracionAnalisisDirigido360.completa()
                : c.copia();
    }
}
