/*
 * Calls optional methods on an image viewer object through reflection, so callers work whether or
 * not the viewer's runtime class declares them. Lookups use getMethod, which finds only public
 * methods, including inherited ones. Every failure, such as a missing method, denied access, a
 * linkage error or an exception thrown inside the invoked method, becomes false, null or an empty
 * list instead of propagating.
 */
package VeldaVik.view;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Acceso por reflexión a la API opcional del visor de imagen. */
public final class CompatibilidadPanelImagenZoomable {

    private CompatibilidadPanelImagenZoomable() {
    }

    /**
     * Returns true only when the viewer has the setter and the call completes. A null viewer or
     * listener returns false without any lookup.
     */
    public static boolean instalarListenerSeleccionArista(Object visor, Consumer<?> listener) {
        if (visor == null || listener == null) return false;
        return invocarVoid(visor, "setListenerSeleccionArista", new Class[]{Consumer.class}, new Object[]{listener});
    }

    public static boolean aplicarRegionesAristas(Object visor, List<?> regiones) {
        if (visor == null) return false;
        // A null regiones list is passed through as is.
        return invocarVoid(visor, "setRegionesAristas", new Class[]{List.class}, new Object[]{regiones});
    }

    /**
     * A null result may mean the method is missing, failed, or itself returned null.
     */
    public static Object obtenerAristaSeleccionada(Object visor) {
        if (visor == null) return null;
        try {
            Method metodo = visor.getClass().getMethod("getAristaSeleccionada");
            return metodo.invoke(visor);
        } catch (NoSuchMethodException | SecurityException | LinkageError ex) {
            return null;
        } catch (IllegalAccessException | InvocationTargetException ex) {
            return null;
        }
    }

    public static List<?> obtenerRegionesAristas(Object visor) {
        if (visor == null) return Collections.emptyList();
        try {
            Method metodo = visor.getClass().getMethod("getRegionesAristas");
            Object valor = metodo.invoke(visor);
            // Any non-list value, including null, is replaced by an empty list.
            return valor instanceof List ? (List<?>) valor : Collections.emptyList();
        } catch (NoSuchMethodException | SecurityException | LinkageError ex) {
            return Collections.emptyList();
        } catch (IllegalAccessException | InvocationTargetException ex) {
            return Collections.emptyList();
        }
    }

    /**
     * Looks up the method by exact parameter types. An InvocationTargetException means the target
     * method threw, and it is reported as false like a missing method.
     */
    private static boolean invocarVoid(Object destino, String nombreMetodo, Class<?>[] tipos, Object[] argumentos) {
        try {
            Method metodo = destino.getClass().getMethod(nombreMetodo, tipos);
            metodo.invoke(destino, argumentos);
            return true;
        } catch (NoSuchMethodException | SecurityException | LinkageError ex) {
            return false;
        } catch (IllegalAccessException | InvocationTargetException ex) {
            return false;
        }
    }
}
