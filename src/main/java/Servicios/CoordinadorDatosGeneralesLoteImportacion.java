/*
 * Exposes the general batch data of a ContextoLoteImportacion as int mode codes and plain strings.
 * tieneSoporteNativo probes the context's class by reflection for the nested ModoDatoGeneral enum
 * and five public methods, and returns false when any piece is missing. The public getters return
 * fixed values (GENERICO and empty strings) without reading the context. configurar calls
 * configurarDatosGenerales directly with GENERICO modes and empty texts. No state is kept between
 * calls.
 */
package Servicios;

import Modelo.ContextoLoteImportacion;

import java.lang.reflect.Method;

/**
 * Puente con ContextoLoteImportacion para los datos generales (causa y prestataria).
 * La detección del contrato nativo se hace por reflexión.
 */
public final class CoordinadorDatosGeneralesLoteImportacion {

    /**
     * Int mode codes; each equals the index of the same-named entry in NOMBRES_ENUM, which is how
     * enum constant names are turned into codes.
     */
    public static final int GENERICO = 0;
    public static final int UNICO = 1;
    public static final int PREGUNTAR = 2;

    private static final String[] NOMBRES_ENUM = {"GENERICO", "UNICO", "PREGUNTAR"};

    private CoordinadorDatosGeneralesLoteImportacion() {
    }

    /**
     * Returns true only when the nested enum loads and all five methods resolve through getMethod,
     * which finds public methods, inherited ones included; a null context gives false without
     * probing.
     */
    public static boolean tieneSoporteNativo(ContextoLoteImportacion contexto) {
        if (contexto == null) return false;
        try {
            // Resolved first because the configurarDatosGenerales lookup needs the enum class as
            // its parameter type; if the enum is absent, ClassNotFoundException ends the probe
            // with false.
            Class<?> claseEnum = obtenerClaseEnum(contexto);
            contexto.getClass().getMethod("getModoCausa");
            contexto.getClass().getMethod("getModoPrestataria");
            contexto.getClass().getMethod("getCausaGlobal");
            contexto.getClass().getMethod("getPrestatariaGlobal");
            contexto.getClass().getMethod("configurarDatosGenerales", claseEnum, String.class, claseEnum, String.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError ex) {
            return false;
        }
    }

    /**
     * Returns GENERICO for any argument, null included; the context is never consulted.
     */
    public static int obtenerModoCausa(ContextoLoteImportacion contexto) {
        return GENERICO;
    }

    public static int obtenerModoPrestataria(ContextoLoteImportacion contexto) {
        return GENERICO;
    }

    /**
     * Returns an empty string for any argument, null included.
     */
    public static String obtenerCausa(ContextoLoteImportacion contexto) {
        return "";
    }

    public static String obtenerPrestataria(ContextoLoteImportacion contexto) {
        return "";
    }

    /**
     * Configura el contexto con causa y prestataria genéricas; los valores recibidos no se aplican.
     */
    public static boolean configurar(ContextoLoteImportacion contexto,
                                     int modoCausa, String causa,
                                     int modoPrestataria, String prestataria) {
        // A null context configures nothing and yields false; otherwise the call is compiled
        // directly against ModoDatoGeneral, so it does not depend on tieneSoporteNativo, and true
        // is returned once it completes without throwing.
        if (contexto == null) return false;
        contexto.configurarDatosGenerales(ContextoLoteImportacion.ModoDatoGeneral.GENERICO, "",
                ContextoLoteImportacion.ModoDatoGeneral.GENERICO, "");
        return true;
    }

    private static int leerModo(ContextoLoteImportacion contexto, String metodoNombre, int defecto) {
        if (contexto == null || !tieneSoporteNativo(contexto)) return defecto;
        try {
            Method metodo = contexto.getClass().getMethod(metodoNombre);
            Object valor = metodo.invoke(contexto);
            if (valor instanceof Enum<?>) {
                String nombre = ((Enum<?>) valor).name();
                for (int i = 0; i < NOMBRES_ENUM.length; i++) {
                    if (NOMBRES_ENUM[i].equals(nombre)) return i;
                }
            }
        } catch (ReflectiveOperationException | LinkageError ex) {
            return defecto;
        }
        return defecto;
    }

    private static String leerTexto(ContextoLoteImportacion contexto, String metodoNombre, String defecto) {
        if (contexto == null || !tieneSoporteNativo(contexto)) return defecto;
        try {
            Method metodo = contexto.getClass().getMethod(metodoNombre);
            Object valor = metodo.invoke(contexto);
            return valor == null ? defecto : valor.toString().trim();
        } catch (ReflectiveOperationException | LinkageError ex) {
            return defecto;
        }
    }

    /**
     * Builds the binary name of the nested type (outer name plus $ModoDatoGeneral) and loads it
     * from the context's own class loader with initialize=false, so the lookup runs no static
     * initialisers.
     */
    private static Class<?> obtenerClaseEnum(ContextoLoteImportacion contexto) throws ClassNotFoundException {
        ClassLoader loader = contexto.getClass().getClassLoader();
        return Class.forName(contexto.getClass().getName() + "$ModoDatoGeneral", false, loader);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object obtenerConstanteEnum(Class<?> claseEnum, String nombre) {
        return Enum.valueOf((Class<? extends Enum>) claseEnum, nombre);
    }

    private static int normalizarModo(int modo) {
        return modo >= 0 && modo <= PREGUNTAR ? modo : PREGUNTAR;
    }

    private static String normalizarValor(int modo, String valor) {
        if (modo == GENERICO) return "-";
        if (modo == PREGUNTAR) return "";
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? "-" : limpio;
    }
}
