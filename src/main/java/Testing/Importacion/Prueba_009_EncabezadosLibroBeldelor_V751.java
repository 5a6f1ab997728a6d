/*
 * Checks header validation of the general XLSX reader by calling its validarEncabezados method
 * through reflection with a map from column index to header text. It expects the 15 operative
 * headers to pass, the same headers plus legacy empresa and causa expediente columns to pass, and
 * a set missing origen to be rejected with IllegalArgumentException. It also requires
 * analizarCausas(null, null, null) to return no causes.
 */
package Testing.Importacion;

import Mibelio.LectorGeneralBeldelorXLSXStreaming;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Prueba_009_EncabezadosLibroBeldelor_V751 {

    private Prueba_009_EncabezadosLibroBeldelor_V751() {
    }

    public static void main(String[] args) throws Exception {
        // The method is looked up by its Map parameter, and setAccessible lets the invocation go
        // through whatever its access modifier is.
        Method validar = LectorGeneralBeldelorXLSXStreaming.class
                .getDeclaredMethod("validarEncabezados", Map.class);
        validar.setAccessible(true);

        validar(validar, encabezados15());

        Map<Integer, String> legacy = encabezados15();
        legacy.put(15, "empresa");
        legacy.put(16, "causa expediente");
        validar(validar, legacy);

        if (!LectorGeneralBeldelorXLSXStreaming.analizarCausas(
                null, null, null).getCausas().isEmpty()) {
            throw new IllegalStateException(
                    "La compatibilidad legacy no debe recuperar causas "
                            + "operativas.");
        }

        Map<Integer, String> invalido = encabezados15();
        // Removes the mapping whose value is "origen", index 11, which leaves a gap in keys 0 to
        // 14.
        invalido.values().remove("origen");
        boolean rechazoCorrecto = false;
        try {
            validar(validar, invalido);
        } catch (IllegalArgumentException ex) {
            rechazoCorrecto = true;
        }
        if (!rechazoCorrecto) {
            throw new IllegalStateException(
                    "La validacion acepto un libro sin una columna operativa "
                            + "obligatoria.");
        }

        System.out.println("HF38 PARTE 4D - ENCABEZADOS LIBRO BELDELOR: OK");
        System.out.println("15 columnas operativas: OK");
        System.out.println("17 columnas legacy: OK");
        System.out.println("Empresa/Causa legacy: ignoradas");
    }

    /**
     * Reflection wraps whatever the target method throws in an InvocationTargetException. This
     * unwraps the cause so an IllegalArgumentException reaches the caller's catch, while an Error
     * cause leaves the wrapper in place.
     */
    private static void validar(Method metodo,
                                Map<Integer, String> encabezados)
            throws Exception {
        try {
            metodo.invoke(null, encabezados);
        } catch (InvocationTargetException ex) {
            Throwable causa = ex.getCause();
            if (causa instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) causa;
            }
            if (causa instanceof Exception) {
                throw (Exception) causa;
            }
            throw ex;
        }
    }

    /**
     * A LinkedHashMap keyed 0 to 14 in column order, newly built on each call, so each test can
     * modify its own copy.
     */
    private static Map<Integer, String> encabezados15() {
        String[] valores = {
                "ord", "celda", "calle", "nro", "localidad", "provincia",
                "latitud", "longitud", "azimut", "radio de cobertura",
                "apertura", "origen", "destino", "inicio", "fin"
        };
        Map<Integer, String> mapa = new LinkedHashMap<>();
        for (int i = 0; i < valores.length; i++) {
            mapa.put(i, valores[i]);
        }
        return mapa;
    }
}
