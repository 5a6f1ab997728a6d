/*
 * Checks, by plain substring search over source text, that nine application sources contain the
 * markers of execution-continuity support. These markers cover the execution-instances table, the
 * resume and close operation types, interception of window closing, export of execution instances,
 * and an unchanged schema-version constant. main resolves a root directory, reads every file
 * through leer, then passes each condition to verificar, which counts and prints it or throws on
 * the first failure. The static counters ok and total are shared by all checks. Nothing from the
 * inspected files is compiled or executed; only their text is examined.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prueba estática de la parte 15CY-N.
 * Recibe como argumento opcional la raíz de los fuentes a inspeccionar.
 */
public final class Prueba_008_ContinuidadEjecucionForense_V751 {

    /**
     * ok counts passed checks and total counts attempted ones; total is incremented before the
     * condition is tested, so a failure message carries the ordinal of the failing check.
     */
    private static int ok = 0;
    private static int total = 0;

    private Prueba_008_ContinuidadEjecucionForense_V751() {
    }

    public static void main(String[] args) throws Exception {
        // The root is the first argument when given, otherwise the working directory; both are
        // made absolute and normalized so ".." segments collapse before the fixed relative paths
        // are appended. Extra arguments are ignored.
        Path raiz = args.length > 0 ? Path.of(args[0]).toAbsolutePath().normalize()
                : Path.of(".").toAbsolutePath().normalize();

        // All files are read before any check runs, so a missing file aborts with
        // IllegalStateException before a single [OK] line is printed.
        String inicializador = leer(raiz.resolve("BaseDatos/InicializadorBaseDatos.java"));
        String preparacion = leer(raiz.resolve("Servicios/ServicioPreparacionEntornoForense.java"));
        String servicio = leer(raiz.resolve("Servicios/ServicioModoForense.java"));
        String pantalla = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        String paquete = leer(raiz.resolve("Servicios/ServicioGeneracionPaqueteForense.java"));
        String daoPaquete = leer(raiz.resolve("DAO/PaqueteForenseDAO.java"));
        String datosPaquete = leer(raiz.resolve("Modelo/DatosPaqueteForense.java"));
        String xlsx = leer(raiz.resolve("Servicios/GeneradorXLSXForense.java"));
        String pdf = leer(raiz.resolve("Servicios/GeneradorInformeForensePDF.java"));

        // Each check is a literal, case-sensitive substring match, so reformatting the inspected
        // code (spacing, quoting, line breaks inside a fragment) makes a check fail even if
        // behaviour is unchanged.
        verificar(inicializador.contains("CREATE TABLE IF NOT EXISTS instancias_ejecucion_forense"),
                "Existe la tabla persistente de instancias de ejecución.");
        verificar(inicializador.contains("fecha_hora_deteccion_cierre_no_confirmado")
                        && inicializador.contains("ux_instancias_ejecucion_forense_abierta"),
                "El cierre no confirmado tiene fecha de detección y sólo puede existir una instancia ABIERTA por sesión.");

        verificar(preparacion.contains("\"instancias_ejecucion_forense\""),
                "Las instancias de ejecución están clasificadas como historia forense preservable.");

        verificar(servicio.contains("public boolean registrarReanudacionAplicacionSesionActiva()")
                        && servicio.contains("\"REANUDACION_APLICACION\""),
                "El arranque con sesión ABIERTA registra una reanudación explícita.");
        verificar(servicio.contains("\"CIERRE_APLICACION_NO_CONFIRMADO\"")
                        && servicio.contains("No se atribuye causa ni hora de cierre"),
                "Un cierre no controlado se documenta sin inventar hora ni causa.");
        verificar(servicio.contains("public boolean registrarCierreControladoAplicacionSesionActiva()")
                        && servicio.contains("\"CIERRE_CONTROLADO_APLICACION\""),
                "La salida normal registra cierre controlado sin finalizar la sesión.");
        verificar(servicio.contains("\"FIN_EJECUCION_POR_CIERRE_SESION\"")
                        && servicio.contains("\"FIN_SESION_FORENSE\""),
                "El cierre formal de la sesión finaliza su tramo de ejecución.");
        verificar(servicio.contains("ARRANQUE_APLICACION_CON_SESION_FORENSE_ABIERTA")
                        && servicio.contains("controlarIntegridadDatasetNoAutorizada"),
                "La reanudación verifica el dataset antes de aceptar continuidad operativa.");
        // The three fragments must appear with exactly this spacing and single-quoting somewhere
        // in the service text; their position in the file is not checked.
        verificar(servicio.contains("tipo_operacion <> 'REANUDACION_APLICACION'")
                        && servicio.contains("tipo_operacion <> 'CIERRE_CONTROLADO_APLICACION'")
                        && servicio.contains("tipo_operacion <> 'CIERRE_APLICACION_NO_CONFIRMADO'"),
                "Las operaciones de ciclo de aplicación no autorizan un nuevo baseline del dataset.");

        verificar(pantalla.contains("setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)")
                        && pantalla.contains("windowClosing(WindowEvent e)"),
                "La X y Alt+F4 son interceptados por la ventana principal.");
        verificar(pantalla.contains("Durante una sesión forense activa, el cierre mediante la X")
                        && pantalla.contains("Alt+F4 está inhabilitado"),
                "La X/Alt+F4 quedan inhabilitados durante sesión forense.");
        verificar(pantalla.contains("solicitarSalidaAplicacionDesdeMenu();")
                        && pantalla.contains(".registrarCierreControladoAplicacionSesionActiva()"),
                "ARCHIVO > Salir usa la vía de cierre forense controlado.");
        verificar(pantalla.contains(".registrarReanudacionAplicacionSesionActiva();"),
                "El arranque de Pantalla_Principal registra la reanudación antes de cargar el entorno operativo.");

        // The condition spans three files joined by &&, so a failure does not indicate which file
        // lacked its marker.
        verificar(datosPaquete.contains("getInstanciasEjecucion()")
                        && daoPaquete.contains("SELECT * FROM instancias_ejecucion_forense")
                        && paquete.contains("instancias_ejecucion_beldelor.csv"),
                "El paquete forense incorpora el catálogo de ejecuciones/reinicios.");
        verificar(xlsx.contains("\"Ejecuciones BELDELOR\"")
                        && pdf.contains("\"Continuidad de ejecución de BELDELOR\""),
                "XLSX e informe PDF exponen la continuidad de ejecución.");

        // Matches the whole declaration text, so changing the constant's modifiers or spacing
        // fails this check as well as changing the number.
        verificar(inicializador.contains("public static final int VERSION_ESQUEMA = 700;"),
                "VERSION_ESQUEMA permanece en 700.");

        System.out.println();
        // Reached only when every check passed, so ok equals total here (16 with the current
        // list).
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-N - CONTINUIDAD DE EJECUCION: OK " + ok + "/" + total);
    }

    /**
     * Fails fast with the full path when the target is missing or not a regular file (e.g. a
     * directory); otherwise reads the whole file as UTF-8, and Files.readString throws if the
     * bytes are not valid UTF-8.
     */
    private static String leer(Path archivo) throws Exception {
        if (!Files.isRegularFile(archivo)) {
            throw new IllegalStateException("No existe el archivo requerido: " + archivo);
        }
        return Files.readString(archivo, StandardCharsets.UTF_8);
    }

    /**
     * On failure the message uses total, already incremented, so the fifth check failing prints
     * "[ERROR 5]" while ok still holds 4. On success ok is incremented first and numbers the
     * printed line. The first failure ends the run.
     */
    private static void verificar(boolean condicion, String descripcion) {
        total++;
        if (!condicion) {
            throw new IllegalStateException("[ERROR " + total + "] " + descripcion);
        }
        ok++;
        System.out.println("[OK " + ok + "] " + descripcion);
    }
}
