/*
 * Holds two per-thread visual options: an entity scale kept between 0.70 and 1.60, and a layout
 * variant kept at 0 or above. A thread that never called establecer reads 1.0 and 0. limpiar
 * removes both values.
 */
package Herramientas;

/**
 * Opciones visuales de RED por hilo: escala de entidades y variante de distribución.
 */
public final class ContextoVisualRedRelacional {

    private static final ThreadLocal<Double> ESCALA_ENTIDADES = new ThreadLocal<>();
    private static final ThreadLocal<Integer> VARIANTE_DISTRIBUCION = new ThreadLocal<>();

    private ContextoVisualRedRelacional() {
    }

    public static void establecer(double escalaEntidades, int varianteDistribucion) {
        ESCALA_ENTIDADES.set(limitarEscala(escalaEntidades));
        VARIANTE_DISTRIBUCION.set(Math.max(0, varianteDistribucion));
    }

    public static double obtenerEscalaEntidades() {
        Double valor = ESCALA_ENTIDADES.get();
        return valor == null ? 1.0 : limitarEscala(valor.doubleValue());
    }

    public static int obtenerVarianteDistribucion() {
        Integer valor = VARIANTE_DISTRIBUCION.get();
        return valor == null ? 0 : Math.max(0, valor.intValue());
    }

    public static void limpiar() {
        ESCALA_ENTIDADES.remove();
        VARIANTE_DISTRIBUCION.remove();
    }

    /**
     * NaN and infinities become 1.0, and other values are clamped; for example 2.0 gives 1.60, 0.5
     * gives 0.70, and 1.2 is unchanged.
     */
    private static double limitarEscala(double valor) {
        if (Double.isNaN(valor) || Double.isInfinite(valor)) {
            return 1.0;
        }
        return Math.max(0.70, Math.min(1.60, valor));
    }
}
