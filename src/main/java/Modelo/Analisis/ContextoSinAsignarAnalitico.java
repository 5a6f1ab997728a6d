/*
 * Keeps the SIN ASIGNAR flag for each ConfiguracionUniversoAnalitico instance outside the object,
 * in a static, synchronized map with weak keys. ConfiguracionUniversoAnalitico.validar reads the
 * flag through incluirSinAsignar to allow an empty subscriber selection.
 */
package Modelo.Analisis;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Estado oculto de la opción SIN ASIGNAR para cada configuración. */
public final class ContextoSinAsignarAnalitico {
    /**
     * Only TRUE is ever stored, so a missing entry means false. An entry is dropped once its
     * configuration is otherwise unreachable.
     */
    private static final Map<ConfiguracionUniversoAnalitico, Boolean> VALORES =
            Collections.synchronizedMap(new WeakHashMap<ConfiguracionUniversoAnalitico, Boolean>());

    private ContextoSinAsignarAnalitico() {
    }

    public static void establecer(ConfiguracionUniversoAnalitico configuracion,
                                  boolean incluirSinAsignar) {
        if (configuracion == null) {
            return;
        }
        // Setting false removes the entry instead of storing FALSE.
        if (incluirSinAsignar) {
            VALORES.put(configuracion, Boolean.TRUE);
        } else {
            VALORES.remove(configuracion);
        }
    }

    /**
     * Returns false for null or when no entry exists.
     */
    public static boolean incluirSinAsignar(ConfiguracionUniversoAnalitico configuracion) {
        if (configuracion == null) {
            return false;
        }
        return Boolean.TRUE.equals(VALORES.get(configuracion));
    }
}
