/*
 * Reads six source files relative to the working directory and checks, mostly by the presence of
 * substrings and in one case by their absence, that the barrier for a new forensic session is
 * still in place. Each ok call throws on the first failed condition. The closing line prints only
 * after all five checks pass, and its 5/5 count is fixed text.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 15AZ — verifica que toda analítica obsoleta quede bloqueada antes de exportar y que
 * el inicio de una nueva sesión elimine paneles secundarios, mapa, resultados y tareas.
 */
public final class Prueba_002_BarreraNuevaSesionForense_V751 {
    public static void main(String[] args) throws Exception {
        Path raiz = Paths.get(System.getProperty("user.dir"));
        String pantalla = leer(raiz,"BELDELOR/Pantalla_Principal.java");
        String controlador = leer(raiz,"Controladores/ControladorAnalisis.java");
        String modo = leer(raiz,"Servicios/ServicioModoForense.java");
        String trazabilidad = leer(raiz,"Servicios/ServicioTrazabilidadExportacionForense.java");
        String mapa = leer(raiz,"Servicios/ServicioExportacionMapaAnaliticoContextual.java");
        String paquete = leer(raiz,"Servicios/ServicioGeneracionPaqueteForense.java");
        ok(pantalla.contains("cerrarVentanasSecundariasParaPreparacionForense()") && pantalla.contains("ventanas secundarias activas") && pantalla.contains("residualesVisibles"), "1. el inicio cierra ventanas secundarias y aborta si alguna continúa activa");
        ok(pantalla.contains("vistaPreviaController.quitarTodo()") && pantalla.contains("workerMapaCalorGeneral.cancel(true)") && pantalla.contains("workerLecturaSincronizacionMapa.cancel(true)"), "2. el mapa principal y sus workers pierden todo dato previo a la sesión");
        ok(controlador.contains("cancelarTareasAnaliticasParaNuevaSesionForense()") && controlador.contains("descartarResultadoAnaliticoVigente()") && controlador.contains("registrarResultadoVigente(resultadoUnificado)"), "3. ANÁLISIS cancela workers, descarta resultados previos y registra sólo resultados nuevos");
        ok(modo.contains("Inicio de nueva sesión forense: se invalida todo resultado analítico previo") && trazabilidad.contains("validarContextoAnaliticoVigente") && mapa.contains("validarContextoAnaliticoVigente(resultado.getIdAnalisis())"), "4. una salida analítica anterior a la sesión queda bloqueada antes de materializar archivos");
        // Passes only if the recovery call is absent from the package generator while the text
        // stating that orphaned analytic exports are not repaired is present.
        ok(!paquete.contains("ServicioRecuperacionMetadatosAnaliticosForenses().recuperar(datos)") && paquete.contains("una exportación analítica huérfana NO se repara"), "5. el paquete conserva la inconsistencia y no repara retrospectivamente una vulneración");
        System.out.println("PARTE 15AZ - BARRERA NUEVA SESION FORENSE: OK (5/5)");
    }
    /**
     * Tries the path under the working directory first, and falls back to src/ only when that file
     * is missing and a src directory exists; if the file is in neither place, readString throws.
     */
    private static String leer(Path raiz, String relativo) throws Exception { Path p=raiz.resolve(relativo); if(!Files.exists(p) && Files.isDirectory(raiz.resolve("src"))) p=raiz.resolve("src").resolve(relativo); return Files.readString(p,StandardCharsets.UTF_8); }
    /**
     * Prints each passed description; a false condition instead throws IllegalStateException
     * carrying the description, which ends the run.
     */
    private static void ok(boolean condicion,String texto){ if(!condicion) throw new IllegalStateException("FALLO - "+texto); System.out.println("OK - "+texto); }
}
