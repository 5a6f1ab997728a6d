/*
 * Uses reflection to check that the network and comparator services still expose public methods
 * with the older 7- and 9-parameter signatures, and no public variant with one extra parameter. It
 * then checks that directed-analysis configuration travels through a per-thread context held by
 * the configuration cache, not through parameters. The three checks run in sequence on the main
 * thread. Any mismatch ends main with an AssertionError or a reflection exception.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.SolicitudExploracionEntidad360;

import Servicios.CacheConfiguracionAnalisisDirigido360;
import Servicios.ServicioComparadorEntidades360;
import Servicios.ServicioRedSocialMultisalto360;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Garantiza que los servicios de red y comparador conservan sus firmas binarias historicas.
 * El contexto de analisis dirigido se mantiene lateralmente por hilo y no se transfiere
 * mediante parametros adicionales.
 */
public final class Prueba_006_CompatibilidadBinariaAnalisisDirigido_V751 {

    private Prueba_006_CompatibilidadBinariaAnalisisDirigido_V751() {
    }

    public static void main(String[] args) throws Exception {
        pruebaFirmaHistoricaRed();
        pruebaFirmaHistoricaComparador();
        pruebaContextoLateralPorHilo();
        System.out.println("HF40 PARTE 6B1 - COMPATIBILIDAD BINARIA ANÁLISIS DIRIGIDO: OK");
    }

    /**
     * getMethod matches the exact public parameter types and throws NoSuchMethodException when
     * they are absent; that exception propagates out of main. The loop then rejects any public
     * method of this name with 8 parameters, whatever their types.
     */
    private static void pruebaFirmaHistoricaRed() throws Exception {
        Method m = ServicioRedSocialMultisalto360.class.getMethod("construirVarias",
                List.class, List.class, int.class, boolean.class, boolean.class, Collection.class, boolean.class);
        exigir(m != null, "Debe conservarse construirVarias(...) con la firma histórica de 7 parámetros.");
        for (Method x : ServicioRedSocialMultisalto360.class.getMethods()) {
            if ("construirVarias".equals(x.getName()) && x.getParameterCount() == 8) {
                throw new AssertionError("No debe exponerse construirVarias(...) con ConfiguracionAnalisisDirigido360 como octavo parámetro.");
            }
        }
    }

    /**
     * Same approach for comparar: the 9 exact types must resolve, and any public comparar with 10
     * parameters fails the test.
     */
    private static void pruebaFirmaHistoricaComparador() throws Exception {
        Method m = ServicioComparadorEntidades360.class.getMethod("comparar",
                List.class, ResultadoRedSocialMultisalto360.class, int.class, boolean.class,
                int.class, boolean.class, boolean.class, Collection.class, boolean.class);
        exigir(m != null, "Debe conservarse comparar(...) con la firma histórica de 9 parámetros.");
        for (Method x : ServicioComparadorEntidades360.class.getMethods()) {
            if ("comparar".equals(x.getName()) && x.getParameterCount() == 10) {
                throw new AssertionError("No debe exponerse comparar(...) con ConfiguracionAnalisisDirigido360 como décimo parámetro.");
            }
        }
    }

    private static void pruebaContextoLateralPorHilo() {
        SolicitudExploracionEntidad360 solicitud = new SolicitudExploracionEntidad360();
        solicitud.setTextoTerminos("2610000001");
        ResultadoExploracionEntidad360 resultado = new ResultadoExploracionEntidad360();
        ConfiguracionAnalisisDirigido360 cfg = ConfiguracionAnalisisDirigido360.completa();
        cfg.setFamilias(EnumSet.of(FamiliaAnalisisSeleccionable.RELACIONES));
        cfg.setRecurrenciaMinima(9);
        // Registering the request is expected to make its configuration active on the current
        // thread. The next lines read it back through obtenerActualHilo without passing it
        // anywhere.
        CacheConfiguracionAnalisisDirigido360.registrarSolicitud(solicitud, cfg);
        ConfiguracionAnalisisDirigido360 obtenida = CacheConfiguracionAnalisisDirigido360.obtenerSolicitud(solicitud);
        ConfiguracionAnalisisDirigido360 activa = CacheConfiguracionAnalisisDirigido360.obtenerActualHilo();
        exigir(obtenida.getRecurrenciaMinima() == 9, "La configuración de solicitud debe conservarse.");
        exigir(activa.getRecurrenciaMinima() == 9, "El sidecar por hilo debe exponer la configuración activa a los servicios históricos.");
        exigir(activa.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES), "La familia RELACIONES debe conservarse en el contexto lateral.");
        // transferir moves the configuration from the request to the result and is expected to end
        // the thread's active context. Afterwards a full configuration must come back, which is
        // checked through CONTACTOS, a family the registered configuration left out.
        CacheConfiguracionAnalisisDirigido360.transferir(solicitud, resultado);
        ConfiguracionAnalisisDirigido360 finalizada = CacheConfiguracionAnalisisDirigido360.obtenerActualHilo();
        exigir(finalizada.incluyeFamilia(FamiliaAnalisisSeleccionable.CONTACTOS),
                "Al finalizar, sin contexto activo, debe restablecerse el comportamiento completo histórico.");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
