package Renvatix;

/**
 * Indica, por hilo, si la representación KML debe incluir la línea de azimut.
 */
public final class ContextoRepresentacionKMZ {

    /**
     * Each thread starts with TRUE. A thread that sets it keeps that value until limpiar restores
     * the default.
     */
    private static final ThreadLocal<Boolean> MOSTRAR_LINEA_AZIMUT =
            ThreadLocal.withInitial(() -> Boolean.TRUE);

    private ContextoRepresentacionKMZ() {
    }

    public static boolean isMostrarLineaAzimut() {
        return Boolean.TRUE.equals(MOSTRAR_LINEA_AZIMUT.get());
    }

    public static void establecerMostrarLineaAzimut(boolean mostrar) {
        MOSTRAR_LINEA_AZIMUT.set(mostrar);
    }

    public static void limpiar() {
        MOSTRAR_LINEA_AZIMUT.remove();
    }
}
