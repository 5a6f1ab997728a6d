/*
 * Tracks the subscriber-association policy and the start-confirmation flag for each
 * ContextoLoteImportacion, and delegates to the context's own methods when they exist.
 * tieneSoporteNativoHF36 checks by reflection for the nested PoliticaAsociacionAbonados enum and
 * four methods. With that support, reads and writes go through those methods and are mirrored into
 * a per-context EstadoLocal. Without it, the state is forced to PREGUNTAR_CADA_ARCHIVO with the
 * start already confirmed. A separate weak reference tracks the most recently registered context,
 * which obtenerContextoActivo returns while the context is not finished. Policies travel as int
 * codes that index the name, label and description arrays in parallel.
 */
package Servicios;

import Modelo.ContextoLoteImportacion;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Puente hacia ContextoLoteImportacion para la política de asociación
 * de abonados.  La integración con el modelo se resuelve por reflexión.
 * Si el contrato nativo no existe, no se persiste ni se declara como
 * soportada una política; se usa la selección por defecto.
 */
public final class CoordinadorPoliticaAsociacionImportacion {

    /**
     * Policy codes; each is the index into NOMBRES_ENUM, ETIQUETAS and DESCRIPCIONES, so the three
     * arrays must keep this order and length.
     */
    public static final int PREGUNTAR_CADA_ARCHIVO = 0;
    public static final int REGISTRADOS_AUTOMATICAMENTE = 1;
    public static final int COINCIDENTES_AUTOMATICAMENTE = 2;
    public static final int SOLO_GENERAL = 3;

    /**
     * Constant names expected in the nested enum; conversion both ways matches Enum.name() against
     * this array rather than using ordinals, so the enum's declaration order does not matter.
     */
    private static final String[] NOMBRES_ENUM = {
            "PREGUNTAR_CADA_ARCHIVO",
            "REGISTRADOS_AUTOMATICAMENTE",
            "COINCIDENTES_AUTOMATICAMENTE",
            "SOLO_GENERAL"
    };

    /**
     * User-facing texts indexed by policy code, read only through getEtiqueta and getDescripcion;
     * both normalise the code first, so an out-of-range code shows the first entry.
     */
    private static final String[] ETIQUETAS = {
            "Preguntar en cada archivo",
            "Abonados registrados automáticamente",
            "Todos los coincidentes automáticamente",
            "No asignar / sólo General"
    };

    private static final String[] DESCRIPCIONES = {
            "BELDELOR mostrará la selección de abonados para cada fuente que requiera asociación asistida.",
            "En cada fuente se asignarán sólo abonados ya existentes en BELDELOR y únicamente a sus filas coincidentes.",
            "En cada fuente se asignarán todos los números candidatos detectados en Origen/Destino, sólo sobre sus filas coincidentes. Los nuevos pueden darse de alta como abonados.",
            "No se crearán relaciones asistidas de abonados. Los registros se incorporarán únicamente a General, conservando las relaciones nativas de las fuentes que ya las posean."
    };

    /**
     * Fallback state per context. WeakHashMap drops an entry once its context is no longer
     * strongly reachable, and keys are matched with the context's equals and hashCode.
     */
    private static final Map<ContextoLoteImportacion, EstadoLocal> ESTADOS =
            Collections.synchronizedMap(new WeakHashMap<ContextoLoteImportacion, EstadoLocal>());
    /**
     * Last registered context, held weakly so a finished batch is not kept alive; volatile so a
     * registration made on one thread is visible to readers on other threads.
     */
    private static volatile WeakReference<ContextoLoteImportacion> contextoActivo =
            new WeakReference<ContextoLoteImportacion>(null);

    private CoordinadorPoliticaAsociacionImportacion() {
    }

    /**
     * Sets the context as the active one and seeds its state. Without the native contract, the
     * policy is reset to PREGUNTAR_CADA_ARCHIVO and the start counts as confirmed. With the
     * contract, both values are read from the context, and the stored ones are kept if a read
     * fails. A null argument is ignored.
     */
    public static void registrarContexto(ContextoLoteImportacion contexto) {
        if (contexto == null) return;
        contextoActivo = new WeakReference<ContextoLoteImportacion>(contexto);
        EstadoLocal estado = obtenerEstado(contexto);
        if (!tieneSoporteNativoHF36(contexto)) {
            estado.inicioConfirmado = true;
            estado.politica = PREGUNTAR_CADA_ARCHIVO;
        } else {
            estado.politica = leerPoliticaNativa(contexto, estado.politica);
            estado.inicioConfirmado = leerInicioNativo(contexto, estado.inicioConfirmado);
        }
    }

    /**
     * Clears the active reference only when it still points to this exact instance (identity, not
     * equals), so unregistering an older context cannot drop a newer one; the entry in ESTADOS is
     * left in place.
     */
    public static void desregistrarContexto(ContextoLoteImportacion contexto) {
        ContextoLoteImportacion actual = contextoActivo.get();
        if (actual == contexto) {
            contextoActivo = new WeakReference<ContextoLoteImportacion>(null);
        }
    }

    /**
     * Prefers the weakly held context while it exists and is not finished. Otherwise it asks the
     * model through a public static obtenerContextoPoliticaActivo. If that yields a usable
     * context, the context is registered so later calls take the fast path. Returns null when
     * neither source gives one.
     */
    public static ContextoLoteImportacion obtenerContextoActivo() {
        ContextoLoteImportacion local = contextoActivo.get();
        if (esContextoUtilizable(local)) return local;
        // Si el modelo expone el lote activo, se recupera por reflexión.
        try {
            Method metodo = ContextoLoteImportacion.class.getMethod("obtenerContextoPoliticaActivo");
            Object valor = metodo.invoke(null);
            if (valor instanceof ContextoLoteImportacion) {
                ContextoLoteImportacion contexto = (ContextoLoteImportacion) valor;
                if (esContextoUtilizable(contexto)) {
                    registrarContexto(contexto);
                    return contexto;
                }
            }
        } catch (ReflectiveOperationException | LinkageError ex) {
            // El contrato no existe o no es público en el modelo.
        }
        return null;
    }

    /**
     * True only if the enum class loads and all four methods resolve publicly; the enum is
     * resolved first because configurarPoliticaAsociacionAbonados is looked up with it as the
     * parameter type.
     */
    public static boolean tieneSoporteNativoHF36(ContextoLoteImportacion contexto) {
        if (contexto == null) return false;
        try {
            Class<?> claseEnum = obtenerClaseEnumPolitica(contexto);
            contexto.getClass().getMethod("getPoliticaAsociacionAbonados");
            contexto.getClass().getMethod("isInicioConfirmado");
            contexto.getClass().getMethod("confirmarInicioImportacion");
            contexto.getClass().getMethod("configurarPoliticaAsociacionAbonados", claseEnum);
            return true;
        } catch (ReflectiveOperationException | LinkageError ex) {
            return false;
        }
    }

    /**
     * Refreshes the cached policy from the context when the contract is supported, then returns it
     * normalised; null gives PREGUNTAR_CADA_ARCHIVO. Without support, it returns what EstadoLocal
     * holds.
     */
    public static int obtenerPolitica(ContextoLoteImportacion contexto) {
        if (contexto == null) return PREGUNTAR_CADA_ARCHIVO;
        EstadoLocal estado = obtenerEstado(contexto);
        if (tieneSoporteNativoHF36(contexto)) {
            estado.politica = leerPoliticaNativa(contexto, estado.politica);
        }
        return normalizarPolitica(estado.politica);
    }

    /**
     * @return true cuando el contrato nativo aceptó la política; false cuando el
     * modelo no expone el contrato nativo o la configuración falla.
     */
    public static boolean configurarPolitica(ContextoLoteImportacion contexto, int politica) {
        if (contexto == null) return false;
        EstadoLocal estado = obtenerEstado(contexto);
        // Out-of-range input falls back to PREGUNTAR_CADA_ARCHIVO before it is mapped to an enum
        // name; for example, 7 becomes 0.
        int politicaSegura = normalizarPolitica(politica);
        // Without the contract, the local state is reset instead of storing the requested value,
        // and false tells the caller that nothing was applied.
        if (!tieneSoporteNativoHF36(contexto)) {
            estado.politica = PREGUNTAR_CADA_ARCHIVO;
            estado.inicioConfirmado = true;
            return false;
        }
        try {
            Class<?> claseEnum = obtenerClaseEnumPolitica(contexto);
            Object valorEnum = obtenerConstanteEnum(claseEnum, NOMBRES_ENUM[politicaSegura]);
            Method metodo = contexto.getClass().getMethod("configurarPoliticaAsociacionAbonados", claseEnum);
            Object resultado = metodo.invoke(contexto, valorEnum);
            // A void method returns null through invoke and counts as accepted; only a non-true
            // Boolean rejects. For example, a result of Boolean.FALSE leaves estado.politica
            // unchanged and yields false.
            boolean aceptado = !(resultado instanceof Boolean) || Boolean.TRUE.equals(resultado);
            if (aceptado) estado.politica = politicaSegura;
            return aceptado;
        } catch (ReflectiveOperationException | LinkageError ex) {
            return false;
        }
    }

    /**
     * A null context counts as confirmed, and so does any context without the contract. With the
     * contract, the native flag is read and cached, and the previous cached value is kept if the
     * read fails or returns a non-Boolean.
     */
    public static boolean isInicioConfirmado(ContextoLoteImportacion contexto) {
        if (contexto == null) return true;
        EstadoLocal estado = obtenerEstado(contexto);
        if (!tieneSoporteNativoHF36(contexto)) {
            estado.inicioConfirmado = true;
            return true;
        }
        estado.inicioConfirmado = leerInicioNativo(contexto, estado.inicioConfirmado);
        return estado.inicioConfirmado;
    }

    /**
     * Without the contract, it reports success and resets the policy to PREGUNTAR_CADA_ARCHIVO.
     * With it, it calls confirmarInicioImportacion and applies the same null-or-true acceptance
     * rule as configurarPolitica.
     */
    public static boolean confirmarInicio(ContextoLoteImportacion contexto) {
        if (contexto == null) return false;
        EstadoLocal estado = obtenerEstado(contexto);
        if (!tieneSoporteNativoHF36(contexto)) {
            estado.inicioConfirmado = true;
            estado.politica = PREGUNTAR_CADA_ARCHIVO;
            return true;
        }
        try {
            Method metodo = contexto.getClass().getMethod("confirmarInicioImportacion");
            Object resultado = metodo.invoke(contexto);
            boolean confirmado = !(resultado instanceof Boolean) || Boolean.TRUE.equals(resultado);
            if (confirmado) estado.inicioConfirmado = true;
            return confirmado;
        } catch (ReflectiveOperationException | LinkageError ex) {
            return false;
        }
    }

    public static String getEtiqueta(int politica) {
        return ETIQUETAS[normalizarPolitica(politica)];
    }

    public static String getDescripcion(int politica) {
        return DESCRIPCIONES[normalizarPolitica(politica)];
    }

    /**
     * A context is usable while isFinalizado returns false; a LinkageError from that call marks it
     * unusable.
     */
    private static boolean esContextoUtilizable(ContextoLoteImportacion contexto) {
        if (contexto == null) return false;
        try {
            return !contexto.isFinalizado();
        } catch (LinkageError ex) {
            return false;
        }
    }

    /**
     * Holding the wrapper's lock around computeIfAbsent means two threads asking for the same new
     * context share a single EstadoLocal.
     */
    private static EstadoLocal obtenerEstado(ContextoLoteImportacion contexto) {
        synchronized (ESTADOS) {
            return ESTADOS.computeIfAbsent(contexto, clave -> new EstadoLocal());
        }
    }

    /**
     * Maps the native enum value to a code by name. A null, non-enum or unknown constant, or a
     * reflection failure, returns the normalised default, so even an invalid cached value comes
     * back as a valid code.
     */
    private static int leerPoliticaNativa(ContextoLoteImportacion contexto, int valorDefecto) {
        try {
            Method metodo = contexto.getClass().getMethod("getPoliticaAsociacionAbonados");
            Object valor = metodo.invoke(contexto);
            if (valor instanceof Enum<?>) {
                String nombre = ((Enum<?>) valor).name();
                for (int i = 0; i < NOMBRES_ENUM.length; i++) {
                    if (NOMBRES_ENUM[i].equals(nombre)) return i;
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignorado) {
            // Sin política nativa legible se usa el valor por defecto.
        }
        return normalizarPolitica(valorDefecto);
    }

    /**
     * Only a Boolean result is taken; any other value, null included, keeps the default.
     */
    private static boolean leerInicioNativo(ContextoLoteImportacion contexto, boolean valorDefecto) {
        try {
            Method metodo = contexto.getClass().getMethod("isInicioConfirmado");
            Object valor = metodo.invoke(contexto);
            return valor instanceof Boolean ? Boolean.TRUE.equals(valor) : valorDefecto;
        } catch (ReflectiveOperationException | LinkageError ex) {
            return valorDefecto;
        }
    }

    /**
     * Finds the nested enum by binary name in the context's class loader, without initialising it.
     */
    private static Class<?> obtenerClaseEnumPolitica(ContextoLoteImportacion contexto) throws ClassNotFoundException {
        ClassLoader loader = contexto.getClass().getClassLoader();
        String nombre = contexto.getClass().getName() + "$PoliticaAsociacionAbonados";
        return Class.forName(nombre, false, loader);
    }

    /**
     * Resolves the constant by name; Enum.valueOf throws IllegalArgumentException when no constant
     * has that name.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object obtenerConstanteEnum(Class<?> claseEnum, String nombre) {
        return Enum.valueOf((Class<? extends Enum>) claseEnum, nombre);
    }

    /**
     * Accepts 0 to 3; for example, -1 or 4 both map to PREGUNTAR_CADA_ARCHIVO.
     */
    private static int normalizarPolitica(int politica) {
        if (politica >= 0 && politica < NOMBRES_ENUM.length) return politica;
        return PREGUNTAR_CADA_ARCHIVO;
    }

    /**
     * inicioConfirmado starts false, so a supported context whose native read fails stays
     * unconfirmed until confirmarInicio succeeds.
     */
    private static final class EstadoLocal {
        private int politica = PREGUNTAR_CADA_ARCHIVO;
        private boolean inicioConfirmado;
    }
}
