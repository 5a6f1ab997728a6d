/*
 * Verifies, outside any test framework, how the preparation service classifies three continuity
 * tables and that its check for unclassified tables still works. It reads the category map through
 * the public accessor. It then uses reflection to reach the private static cleanup order, the
 * operational sequence set and the private detection method. Every result goes through comprobar.
 * The first failed check throws AssertionError and stops the run, so reaching the final print
 * means every check passed, and the count appears as both numerator and denominator.
 */
package Testing.Forense;

import Servicios.ServicioPreparacionEntornoForense;
import Servicios.ServicioPreparacionEntornoForense.CategoriaTabla;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prueba 4: clasificación específica de las tablas 15CY y del FAIL-CLOSED.
 *
 * <p>Las tres tablas de continuidad se preservan y ninguna ingresa en el orden
 * de limpieza ni en el reinicio de secuencias operativas. La barrera de
 * seguridad permanece activa y rechaza tablas persistentes futuras no
 * clasificadas.</p>
 */
public final class Prueba_004_ClasificacionContinuidadForense_V751 {
    /**
     * Count of passed checks, shared by every call to comprobar and printed in the final line.
     */
    private static int comprobaciones = 0;

    private Prueba_004_ClasificacionContinuidadForense_V751() {
    }

    /**
     * The unchecked casts below read reflected fields and invocation results as typed collections.
     * If any reflected member is renamed, the run fails with NoSuchFieldException or
     * NoSuchMethodException instead of a numbered check failure.
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        ServicioPreparacionEntornoForense servicio = new ServicioPreparacionEntornoForense();
        Map<String, CategoriaTabla> categorias = servicio.obtenerClasificacion();

        comprobar(categorias.get("metadatos_instancia_beldelor") == CategoriaTabla.CONFIGURACION_GLOBAL_PRESERVAR,
                "metadatos_instancia_beldelor se preserva como configuración global");
        comprobar(categorias.get("vinculaciones_sesion_forense") == CategoriaTabla.FORENSE_HISTORICA_PRESERVAR,
                "vinculaciones_sesion_forense se preserva como historia forense");
        comprobar(categorias.get("contextos_tecnicos_forenses") == CategoriaTabla.FORENSE_HISTORICA_PRESERVAR,
                "contextos_tecnicos_forenses se preserva como historia forense");
        comprobar(categorias.get("eventos_celda") == CategoriaTabla.OPERATIVA_RESET,
                "GENERAL continúa clasificado como entorno operativo a resetear");
        comprobar(categorias.get("dataset_forense_cierre") == CategoriaTabla.SNAPSHOT_FORENSE_PRESERVAR,
                "los snapshots históricos continúan preservándose");

        // get(null) below works only because the field is static, and setAccessible lifts the
        // private access check.
        Field campoOrden = ServicioPreparacionEntornoForense.class.getDeclaredField("ORDEN_LIMPIEZA");
        campoOrden.setAccessible(true);
        List<String> ordenLimpieza = (List<String>) campoOrden.get(null);
        comprobar(!ordenLimpieza.contains("metadatos_instancia_beldelor")
                        && !ordenLimpieza.contains("vinculaciones_sesion_forense")
                        && !ordenLimpieza.contains("contextos_tecnicos_forenses"),
                "las tablas 15CY no ingresan en el orden de limpieza");

        Field campoSecuencias = ServicioPreparacionEntornoForense.class.getDeclaredField("SECUENCIAS_OPERATIVAS");
        campoSecuencias.setAccessible(true);
        Set<String> secuencias = (Set<String>) campoSecuencias.get(null);
        comprobar(!secuencias.contains("metadatos_instancia_beldelor")
                        && !secuencias.contains("vinculaciones_sesion_forense")
                        && !secuencias.contains("contextos_tecnicos_forenses"),
                "las tablas 15CY no ingresan en el reinicio de secuencias operativas");

        Method detectar = ServicioPreparacionEntornoForense.class.getDeclaredMethod(
                "detectarNoClasificadas", Set.class);
        detectar.setAccessible(true);

        // LinkedHashSet keeps insertion order, so the unknown table added later is the last
        // element handed to the detector.
        LinkedHashSet<String> conocidas = new LinkedHashSet<>(Arrays.asList(
                "metadatos_instancia_beldelor",
                "vinculaciones_sesion_forense",
                "contextos_tecnicos_forenses"));
        List<String> noClasificadasConocidas = (List<String>) detectar.invoke(servicio, conocidas);
        comprobar(noClasificadasConocidas.isEmpty(),
                "las tres tablas 15CY ya no disparan PREPARACION_FORENSE_ABORTADA");

        // Reuses the same set, so the only difference between the two calls is one unknown name,
        // and exactly that one name must come back.
        conocidas.add("tabla_futura_sin_clasificar");
        List<String> noClasificadasConDesconocida = (List<String>) detectar.invoke(servicio, conocidas);
        comprobar(noClasificadasConDesconocida.size() == 1
                        && "tabla_futura_sin_clasificar".equals(noClasificadasConDesconocida.get(0)),
                "la barrera FAIL-CLOSED sigue rechazando una tabla persistente desconocida");

        System.out.println();
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-D - CLASIFICACION CONTINUIDAD FORENSE: OK "
                + comprobaciones + "/" + comprobaciones);
    }

    /**
     * The counter grows only after a passing check, so the failure message adds one to report the
     * number of the failing check.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        if (!condicion) {
            throw new AssertionError("Comprobación " + (comprobaciones + 1) + " fallida: " + descripcion + ".");
        }
        comprobaciones++;
        System.out.println("[OK " + comprobaciones + "] " + descripcion + ".");
    }
}
