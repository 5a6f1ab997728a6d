/*
 * Checks, by reading six source files as UTF-8 text, that the forensic environment preparation
 * code contains the expected table names, SQL statements and call order. main reads every file
 * first and then runs five numbered checks through ok. ok prints the label of each check that
 * passes and throws IllegalStateException on the first one that fails, so later checks do not run
 * after a failure. Each file is looked up under the working directory, falling back to a src
 * subfolder.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Prueba_017_PreparacionIntegralEntornoForense_V751 {

    public static void main(String[] args) throws Exception {
        // The root is the JVM working directory, so the check only finds the sources when launched
        // from the project root or from a folder holding them under src.
        Path raiz=Paths.get(System.getProperty("user.dir"));
        String preparacion=leer(raiz,"Servicios/ServicioPreparacionEntornoForense.java");
        String modo=leer(raiz,"Servicios/ServicioModoForense.java");
        String pantalla=leer(raiz,"BELDELOR/Pantalla_Principal.java");
        String controlador=leer(raiz,"Controladores/ControladorAnalisis.java");
        String informe=leer(raiz,"Servicios/GeneradorInformeForensePDF.java");
        String paquete=leer(raiz,"Servicios/ServicioGeneracionPaqueteForense.java");

        // Check 1 passes only if every quoted table-name literal and both preservation categories
        // occur somewhere in the preparation source; their position is not checked.
        ok(preparacion.contains("\"eventos_celda\"") &&
                preparacion.contains("\"evento_abonado\"") &&
                preparacion.contains("\"detalle_importacion_universal\"") &&
                preparacion.contains("\"abonado_aliases\"") &&
                preparacion.contains("\"analisis_integridad_forense\"") &&
                preparacion.contains("CategoriaTabla.FORENSE_HISTORICA_PRESERVAR") &&
                preparacion.contains("CategoriaTabla.SNAPSHOT_FORENSE_PRESERVAR") &&
                preparacion.contains("\"capturas_mapa\"") &&
                preparacion.contains("\"grabaciones_mapa\""),
                "1. la preparación clasifica y separa dataset operativo, ledger, snapshots y artefactos históricos");

        // The negated last term requires that exact adjacent pair of table names to be absent, so
        // a quoted list that names both of them together makes the check fail.
        ok(preparacion.contains("sin clasificación forense explícita") &&
                preparacion.contains("PRAGMA foreign_key_check") &&
                preparacion.contains("ENTORNO_LIMPIO") &&
                preparacion.contains("DELETE FROM sqlite_sequence WHERE name=?") &&
                !preparacion.contains("sesiones_forenses','operaciones_forenses"),
                "2. la limpieza es verificable/fail-closed y sólo reinicia secuencias operativas explícitas");

        // Each search starts at the previous match, so the four calls must appear in this textual
        // order. If the session start appeared only before the map cleanup, iniciarSesion would be
        // -1 and the chained comparisons fail.
        int cerrarVentanas=pantalla.indexOf("cerrarVentanasSecundariasParaPreparacionForense()");
        int limpiarAnalisis=pantalla.indexOf("controladorAnalisis.prepararModuloParaNuevaSesionForense()",cerrarVentanas);
        int limpiarMapa=pantalla.indexOf("limpiarEstadoAnaliticoMapaParaNuevaSesionForense()",limpiarAnalisis);
        int iniciarSesion=pantalla.indexOf("servicioModoForense.iniciarNuevaSesion(",limpiarMapa);
        ok(cerrarVentanas>=0 && limpiarAnalisis>cerrarVentanas && limpiarMapa>limpiarAnalisis && iniciarSesion>limpiarMapa &&
                controlador.contains("SwingUtilities.invokeAndWait(this::prepararModuloParaNuevaSesionForense)"),
                "3. ventanas/workers/análisis/mapa se invalidan sincrónicamente antes de confirmar la nueva sesión");

        // The insert is searched only after the preparation call, so preparing the environment
        // must come first in the text of the forensic mode service.
        int prepararEntorno=modo.indexOf("servicioPreparacionEntornoForense.preparar(con)");
        int insertarSesion=modo.indexOf("sesionModoForenseDAO.insertar(con, datosSesion)",prepararEntorno);
        ok(prepararEntorno>=0 && insertarSesion>prepararEntorno &&
                modo.contains("PREPARACION_ENTORNO") &&
                modo.contains("describirParaAuditoria()") &&
                !modo.contains("private void limpiarEventosControladamente"),
                "4. inventario/limpieza/verificación ocurren dentro de la transacción antes de insertar la nueva sesión");

        // Check 5 mixes both sources: the PDF report must carry the local ordinal labels, and the
        // package service must name both the per-session ordinal columns and the global id
        // columns.
        ok(informe.contains("Operación forense N.º ") &&
                informe.contains("Fuente N.º ") &&
                informe.contains("Exportación N.º ") &&
                informe.contains("ID interno global") &&
                paquete.contains("nro_operacion_sesion") &&
                paquete.contains("nro_fuente_sesion") &&
                paquete.contains("nro_exportacion_sesion") &&
                paquete.contains("id_operacion") &&
                paquete.contains("id_exportacion"),
                "5. informe/CSV presentan ordinales locales y conservan IDs globales para trazabilidad técnica");

        // Reached only when all five checks have passed, since any failure throws before this
        // point.
        System.out.println("PARTE 15BB - PREPARACION FORENSE INTEGRAL: OK (5/5)");
    }

    /**
     * Tries root/relative first; if that path does not exist and root/src is a directory, retries
     * under src. Otherwise the read of a missing file throws an IOException.
     */
    private static String leer(Path raiz,String relativo) throws Exception {
        Path p=raiz.resolve(relativo);
        if(!Files.exists(p)&&Files.isDirectory(raiz.resolve("src"))) p=raiz.resolve("src").resolve(relativo);
        return Files.readString(p,StandardCharsets.UTF_8);
    }

    /**
     * Fail-fast: the exception message carries the check's label, so the first missing condition
     * names itself.
     */
    private static void ok(boolean condicion,String texto){
        if(!condicion) throw new IllegalStateException("FALLO - "+texto);
        System.out.println("OK - "+texto);
    }
}
