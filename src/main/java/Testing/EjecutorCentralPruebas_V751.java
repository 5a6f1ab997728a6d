/*
 * Runs a catalogue of test classes, launching each selected case in its own child Java process,
 * one after another. main builds the catalogue and gets a Seleccion, either from command-line
 * flags or from Swing dialogs. It lists the catalogue or refuses to go on without an explicit risk
 * confirmation, then filters the cases and hands them to ejecutar together with the located source
 * root. ejecutar gives every launched case a private profile folder for home, temp and the Windows
 * profile variables, and streams its merged output to the console and a numbered log. It also
 * enforces the timeout, writes a semicolon-separated summary and returns the number of failures
 * plus timeouts, which sets the exit status.
 */
package Testing;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Ejecutor central V7.5.1 para la clase de desarrollo Testing.
 *
 * El menú visual funciona en NetBeans. Cada prueba se ejecuta en un proceso Java
 * independiente, con salida persistida y timeout. Además, cada proceso recibe un
 * perfil de usuario Java y temporales propios.
 * No ejecutar en una versión productiva con sesiones forenses reales.
 */
public final class EjecutorCentralPruebas_V751 {

    /**
     * One catalogue entry. grupo is what --grupo and the group dialog match against. nombre is the
     * fully qualified class that the child JVM is asked to run. original is a second name that
     * --prueba also accepts. Instances are only created in catalogo and are never changed
     * afterwards.
     */
    private static final class Caso {
        final String grupo;
        final String nombre;
        final String original;

        Caso(String grupo, String nombre, String original) {
            this.grupo = grupo;
            this.nombre = nombre;
            this.original = original;
        }

        /**
         * Takes the text after the last dot, so
         * "Testing.Abonados.Prueba_001_AbonadosAutodescriptivos_V751" gives
         * "Prueba_001_AbonadosAutodescriptivos_V751". With no dot, lastIndexOf returns -1 and the
         * whole name is kept. The result feeds log file names, the file chooser title and --prueba
         * matching.
         */
        String corto() {
            return nombre.substring(nombre.lastIndexOf('.') + 1);
        }

        /**
         * Builds the option text shown in the single-test dialog. elegirEnPantalla maps the chosen
         * text back to its Caso by position, so the text must be built the same way for both
         * lists.
         */
        String descripcion() {
            return corto() + " (" + original + ")";
        }
    }

    /**
     * Outcome of one case as written to the summary. salida here is the child's exit code, not a
     * folder. It is -1 after a timeout, -2 when no exit code was obtained, and 0 for a skipped
     * case. duracionMs is wall-clock time measured around the launch.
     */
    private static final class Resultado {
        final Caso caso;
        final String estado;
        final int salida;
        final long duracionMs;

        Resultado(Caso caso, String estado, int salida, long duracionMs) {
            this.caso = caso;
            this.estado = estado;
            this.salida = salida;
            this.duracionMs = duracionMs;
        }
    }

    /**
     * Defaults matter: a fresh Seleccion is in "listar" mode and unauthorised, so any path that
     * leaves it untouched only prints the catalogue. timeout is in seconds. A null salida makes
     * ejecutar create a timestamped log folder, and a null archivoMuestra means no extra program
     * argument is passed.
     */
    private static final class Seleccion {
        String modo = "listar";
        String filtro = "";
        Path salida;
        int timeout = 180;
        boolean autorizado = false;
        Path archivoMuestra;
    }

    private EjecutorCentralPruebas_V751() { }

    /**
     * Order of checks: the catalogue is built first and the selection gathered next. Listing is
     * handled before the authorisation gate, so --listar never needs --confirmar-riesgo. Only
     * after both checks are the source root located and the children launched.
     */
    public static void main(String[] args) throws Exception {
        List<Caso> casos = catalogo();
        // Any argument at all switches to flag parsing; only an empty argument list shows the
        // dialogs. Parsing errors are thrown as IllegalArgumentException straight out of main.
        Seleccion sel = args.length == 0
                ? elegirEnPantalla(casos)
                : interpretar(args);
        // Null comes only from the dialog path, when the user cancels or closes any step.
        if (sel == null) {
            System.out.println("BELDELOR: Ejecutor de pruebas cancelado.");
            return;
        }
        if ("listar".equals(sel.modo)) {
            imprimirAyuda();
            System.out.println("\nCATÁLOGO: " + casos.size() + " pruebas en " + grupos(casos).size() + " grupos.");
            for (Caso c : casos) {
                System.out.println(c.grupo + " | " + c.nombre + " | original: " + c.original);
            }
            return;
        }
        // Running without confirmation returns normally, so the process ends with status 0 and no
        // child is started. The hint shows the console form of the confirmation.
        if (!sel.autorizado) {
            System.err.println("BLOQUEADO: confirme la ejecución sobre entorno de pruebas descartable.");
            System.err.println("No ejecute pruebas sobre bases o sesiones forenses reales.");
            System.err.println("Por consola: --grupo Forense --confirmar-riesgo");
            return;
        }
        // An empty result means the filter matched no group or test name; exit status 2 sets this
        // apart from test failures, which use 1.
        List<Caso> elegidos = elegir(casos, sel);
        if (elegidos.isEmpty()) {
            System.err.println("No se encontraron pruebas para '" + sel.modo + "' y '" + sel.filtro + "'.");
            System.exit(2);
            return;
        }
        // The source root is resolved before any log folder or child process is created. If it
        // cannot be found, the IOException leaves main and nothing runs.
        Path fuentes = localizarRaizFuentes();
        int fallos = ejecutar(elegidos, sel, fuentes);
        // Exit status 1 when at least one case ended in error or timeout. Skipped cases and cases
        // that finished without error do not count.
        if (fallos != 0) {
            System.exit(1);
        }
    }

    private static Seleccion interpretar(String[] args) {
        Seleccion sel = new Seleccion();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--listar":
                    sel.modo = "listar";
                    break;
                case "--todos":
                    sel.modo = "todos";
                    break;
                case "--grupo":
                case "--prueba":
                    i++;
                    if (i >= args.length) {
                        throw new IllegalArgumentException("Falta valor para " + arg);
                    }
                    // Stripping the two dashes turns "--grupo" into "grupo" and "--prueba" into
                    // "prueba", the exact mode strings that elegir compares against.
                    sel.modo = arg.substring(2);
                    sel.filtro = args[i];
                    break;
                case "--timeout":
                    i++;
                    if (i >= args.length) {
                        throw new IllegalArgumentException("Falta valor para --timeout");
                    }
                    // A non-numeric value throws NumberFormatException out of main. The allowed
                    // range is enforced only after all flags are read.
                    sel.timeout = Integer.parseInt(args[i]);
                    break;
                case "--logs":
                    i++;
                    if (i >= args.length) {
                        throw new IllegalArgumentException("Falta carpeta para --logs");
                    }
                    // Kept as given, possibly relative; ejecutar resolves it against the
                    // launcher's working directory, not against the children's.
                    sel.salida = Paths.get(args[i]);
                    break;
                case "--archivo":
                    i++;
                    if (i >= args.length) {
                        throw new IllegalArgumentException("Falta ruta para --archivo");
                    }
                    // Made absolute here because the child runs with the source root as its
                    // working directory, where a relative path would point somewhere else.
                    sel.archivoMuestra = Paths.get(args[i]).toAbsolutePath().normalize();
                    break;
                // The only console route to setting autorizado; without it main stops right after
                // parsing.
                case "--confirmar-riesgo":
                    sel.autorizado = true;
                    break;
                case "--ayuda":
                    sel.modo = "listar";
                    break;
                default:
                    throw new IllegalArgumentException("Argumento no admitido: " + arg);
            }
        }
        // Checked against the final mode, so "--archivo F --prueba X" passes while "--archivo F
        // --grupo G" is rejected.
        if (sel.archivoMuestra != null && !"prueba".equals(sel.modo)) {
            throw new IllegalArgumentException("--archivo requiere --prueba; no se utiliza en ejecuciones masivas.");
        }
        // The sample must already exist as a regular file; a directory or missing path is rejected
        // before anything runs.
        if (sel.archivoMuestra != null && !Files.isRegularFile(sel.archivoMuestra)) {
            throw new IllegalArgumentException("No existe archivo de muestra: " + sel.archivoMuestra);
        }
        // Both bounds are inclusive: 5 and 86400 seconds (one day) are accepted, while 4 or 86401
        // are rejected.
        if (sel.timeout < 5 || sel.timeout > 86400) {
            throw new IllegalArgumentException("--timeout debe estar entre 5 y 86400 segundos.");
        }
        return sel;
    }

    /**
     * Walks the user through a chain of dialogs. Any cancel, closed window or refused confirmation
     * returns null, which main reports as a cancellation. The returned selection uses the same
     * mode strings as the console flags.
     */
    private static Seleccion elegirEnPantalla(List<Caso> casos) {
        // Without a display no dialog can be shown, so the default selection is returned and main
        // simply prints the help and catalogue.
        if (GraphicsEnvironment.isHeadless()) {
            return new Seleccion();
        }
        String[] opciones = {"Listar pruebas", "Ejecutar un grupo", "Ejecutar una prueba", "Ejecutar todas", "Cancelar"};
        Object opcion = JOptionPane.showInputDialog(null,
                "BELDELOR 7.5.1 - Pruebas de desarrollo (" + casos.size() + ")\nSeleccionar qué ejecutar:",
                "Testing - Ejecutor central", JOptionPane.QUESTION_MESSAGE, null, opciones, opciones[0]);
        // showInputDialog returns null when the dialog is closed, so both closing and the
        // "Cancelar" option abort.
        if (opcion == null || "Cancelar".equals(opcion)) {
            return null;
        }
        Seleccion sel = new Seleccion();
        if ("Ejecutar un grupo".equals(opcion)) {
            // "Forense" is offered as the preselected group; the list comes from grupos, so it
            // always matches the catalogue.
            Object grupo = JOptionPane.showInputDialog(null, "Grupo de pruebas:", "Testing",
                    JOptionPane.QUESTION_MESSAGE, null, grupos(casos).toArray(new String[0]), "Forense");
            if (grupo == null) return null;
            sel.modo = "grupo";
            sel.filtro = grupo.toString();
        } else if ("Ejecutar una prueba".equals(opcion)) {
            Object grupo = JOptionPane.showInputDialog(null, "Elegir primero el grupo:", "Testing",
                    JOptionPane.QUESTION_MESSAGE, null, grupos(casos).toArray(new String[0]), "Forense");
            if (grupo == null) return null;
            // Two parallel lists: position i of opcionesPruebas is the description of the Caso at
            // position i of delGrupo. This is what lets the chosen text be turned back into a
            // case.
            List<String> opcionesPruebas = new ArrayList<>();
            List<Caso> delGrupo = new ArrayList<>();
            for (Caso c : casos) {
                if (c.grupo.equals(grupo.toString())) {
                    delGrupo.add(c);
                    opcionesPruebas.add(c.descripcion());
                }
            }
            // The first test of the group is preselected; a group shown in the list has at least
            // one case, because groups are derived from the catalogue itself.
            Object prueba = JOptionPane.showInputDialog(null, "Elegir prueba:", "Testing",
                    JOptionPane.QUESTION_MESSAGE, null, opcionesPruebas.toArray(new String[0]), opcionesPruebas.get(0));
            if (prueba == null) return null;
            sel.modo = "prueba";
            // indexOf finds the first list entry equal to the chosen text, and that position
            // selects the Caso. The full class name becomes the filter, so elegir matches it
            // exactly.
            Caso casoElegido = delGrupo.get(opcionesPruebas.indexOf(prueba.toString()));
            sel.filtro = casoElegido.nombre;
            // Mirrors the --prueba with --archivo console form: the chosen file is normalised to
            // an absolute path, and cancelling the chooser or picking a non-regular file aborts
            // the whole selection.
            if (requiereArchivoMuestra(casoElegido)) {
                JFileChooser selector = new JFileChooser();
                selector.setDialogTitle("Elegir archivo de muestra para " + casoElegido.corto());
                if (selector.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                    return null;
                }
                sel.archivoMuestra = selector.getSelectedFile().toPath().toAbsolutePath().normalize();
                if (!Files.isRegularFile(sel.archivoMuestra)) return null;
            }
        } else if ("Ejecutar todas".equals(opcion)) {
            sel.modo = "todos";
        }
        // Every run mode needs this confirmation; choosing "Listar pruebas" keeps the default mode
        // and skips it.
        if (!"listar".equals(sel.modo)) {
            int ok = JOptionPane.showConfirmDialog(null,
                    "Las pruebas usan perfiles SQLite temporales separados.\n"
                            + "Esto NO aísla completamente archivos ni otros servicios.\n\n"
                            + "¿Confirmás que estás utilizando un entorno y una base\n"
                            + "de datos de pruebas descartables, sin sesión real activa?",
                    "Testing - Confirmación de riesgo", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (ok != JOptionPane.YES_OPTION) return null;
            // Answering Yes has the same effect as --confirmar-riesgo on the console.
            sel.autorizado = true;
        }
        return sel;
    }

    /**
     * LinkedHashSet drops repeated group names but keeps first-appearance order, so the groups
     * follow catalogue order: "Abonados" first, "ReferenciasReportes" last.
     */
    private static List<String> grupos(List<Caso> casos) {
        Set<String> gs = new LinkedHashSet<>();
        for (Caso c : casos) gs.add(c.grupo);
        return new ArrayList<>(gs);
    }

    /**
     * Filters the catalogue while keeping its order, which in turn fixes run order and log
     * numbering. All comparisons ignore case. In "prueba" mode a case matches on its full name,
     * its short name or its original name. Every match is kept, so one filter can select several
     * cases.
     */
    private static List<Caso> elegir(List<Caso> casos, Seleccion sel) {
        List<Caso> result = new ArrayList<>();
        for (Caso c : casos) {
            // Example: "--prueba pruebasqlite" matches the case whose original is "PruebaSQLite",
            // and "--grupo redes" selects every case in group "Redes".
            if ("todos".equals(sel.modo)
                    || ("grupo".equals(sel.modo) && c.grupo.equalsIgnoreCase(sel.filtro))
                    || ("prueba".equals(sel.modo)
                    && (c.nombre.equalsIgnoreCase(sel.filtro)
                    || c.corto().equalsIgnoreCase(sel.filtro)
                    || c.original.equalsIgnoreCase(sel.filtro)))) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * An explicit -Dbeldelor.testing.src wins and fails hard when it lacks the marker files, with
     * no fallback to searching. Otherwise the search starts at the working directory and climbs
     * towards the root. At each level it checks the directory itself and then its src child.
     */
    private static Path localizarRaizFuentes() throws IOException {
        // trim makes a whitespace-only property count as absent, so the directory search is used
        // instead.
        String explicito = System.getProperty("beldelor.testing.src", "").trim();
        if (!explicito.isEmpty()) {
            Path candidato = Paths.get(explicito).toAbsolutePath().normalize();
            if (esDirectorioFuente(candidato)) return candidato;
            throw new IOException("Directorio -Dbeldelor.testing.src invalido: " + candidato);
        }
        // The empty path resolves to the launcher's working directory, which is where the climb
        // starts.
        Path actual = Paths.get("").toAbsolutePath().normalize();
        // getParent returns null at the filesystem root, which ends the loop early. Otherwise at
        // most 12 levels are tried. Example: from /p/build it checks /p/build, /p/build/src, /p
        // and then /p/src.
        for (int i = 0; actual != null && i < 12; i++, actual = actual.getParent()) {
            if (esDirectorioFuente(actual)) return actual;
            Path src = actual.resolve("src");
            if (esDirectorioFuente(src)) return src;
        }
        throw new IOException("No se localizo src con BELDELOR/Pantalla_Principal.java y BaseDatos/InicializadorBaseDatos.java. Ejecutar desde proyecto ANT o definir -Dbeldelor.testing.src=RUTA_SRC.");
    }

    /**
     * Both marker files must be present as regular files; a directory holding only one of them is
     * not accepted.
     */
    private static boolean esDirectorioFuente(Path dir) {
        return Files.isRegularFile(dir.resolve("BELDELOR/Pantalla_Principal.java"))
                && Files.isRegularFile(dir.resolve("BaseDatos/InicializadorBaseDatos.java"));
    }


    private static boolean requiereArchivoMuestra(Caso caso) {
        // Ninguna prueba del catálogo depende de una muestra externa.
        return false;
    }

    /**
     * Launches the cases strictly one at a time, each in its own JVM and its own profile folder.
     * It records one Resultado per case, including skipped ones, writes resumen.csv into the log
     * folder and prints the global totals. The returned count, errors plus timeouts, is what main
     * turns into the exit status.
     */
    private static int ejecutar(List<Caso> casos, Seleccion sel, Path fuentes) throws IOException {
        // The default folder is relative to the launcher's working directory. Its millisecond
        // timestamp means two runs started within the same second still get separate folders.
        Path logs = sel.salida != null ? sel.salida
                : Paths.get("resultados_pruebas_751",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")));
        // createDirectories also builds missing parents and does not fail if the folder already
        // exists, so --logs may point to an existing folder.
        Files.createDirectories(logs);
        // Children use the same runtime as the launcher, taken from java.home. The executable name
        // is chosen by checking whether os.name contains "win".
        String javaBin = Paths.get(System.getProperty("java.home"), "bin",
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java").toString();
        // Entries are made absolute because children run with the source root as their working
        // directory; relative entries would otherwise be resolved there.
        String cp = classpathAbsoluto(System.getProperty("java.class.path", ""));
        List<Resultado> resultados = new ArrayList<>();
        System.out.println("============================================================");
        System.out.println("BELDELOR 7.5.1 - TESTING DEPURADO - " + casos.size() + " pruebas");
        System.out.println("============================================================");
        System.out.println("Proceso hijo por prueba; timeout " + sel.timeout + " segundos.");
        System.out.println("LOGS: " + logs.toAbsolutePath());
        System.out.println("FUENTES: " + fuentes + " (directorio de trabajo de los procesos hijos)");
        System.out.println("Perfil Java y SQLite aislado por prueba; no constituye sandbox completo.");
        for (int i = 0; i < casos.size(); i++) {
            Caso c = casos.get(i);
            // Log names carry the 1-based position within this run: the first case of a run writes
            // "001_Prueba_001_AbonadosAutodescriptivos_V751.log".
            Path log = logs.resolve(String.format("%03d_%s.log", i + 1, c.corto()));
            long t0 = System.nanoTime();
            // These defaults survive only when an exception stops the launch before an exit code
            // is known. The case is then reported as ERROR_EJECUTOR with exit -2 and counted as an
            // error.
            int exit = -2;
            String estado = "ERROR_EJECUTOR";
            // Carries a failure from the output thread back to this thread, where it is checked
            // after join.
            AtomicReference<Throwable> errorLog = new AtomicReference<>();
            System.out.printf("%n[%d/%d] INICIANDO %s%n", i + 1, casos.size(), c.nombre);
            // Cases that need a sample file are recorded as skipped, with exit 0 and duration 0,
            // when no file was given. No profile, log or process is created for them.
            if (requiereArchivoMuestra(c) && sel.archivoMuestra == null) {
                System.out.println("    | OMITIDA_REQUIERE_ARCHIVO: ensayo de aceptacion interactivo. Ejecutar individualmente con --prueba NOMBRE --archivo RUTA.");
                resultados.add(new Resultado(c, "OMITIDA_REQUIERE_ARCHIVO", 0, 0L));
                System.out.printf("[%d/%d] OMITIDA_REQUIERE_ARCHIVO%n", i + 1, casos.size());
                continue;
            }
            try {
                // Each case gets its own perfil_NNN folder with an AppData/Local and
                // AppData/Roaming layout, so nothing written to home or temp is shared between
                // cases.
                Path perfil = Files.createDirectories(logs.resolve(String.format("perfil_%03d", i + 1)));
                Path perfilWin = Files.createDirectories(perfil.resolve("AppData"));
                Path localApp = Files.createDirectories(perfilWin.resolve("Local"));
                Path roaming = Files.createDirectories(perfilWin.resolve("Roaming"));
                List<String> comando = new ArrayList<>();
                // JVM options must come before the class name; anything after nombre reaches the
                // test's main as a program argument. The source root is passed on so the child can
                // locate it the same way.
                Collections.addAll(comando, javaBin,
                        "-Duser.home=" + perfil.toAbsolutePath(),
                        "-Djava.io.tmpdir=" + perfil.toAbsolutePath(),
                        "-Dfile.encoding=UTF-8",
                        "-Dbeldelor.testing.src=" + fuentes,
                        "-cp", cp,
                        c.nombre);
                // The sample file, if any, becomes the child's first program argument.
                if (sel.archivoMuestra != null) {
                    comando.add(sel.archivoMuestra.toString());
                }
                // Merging stderr into stdout leaves a single pipe to drain, so one reader thread
                // can consume all output and keep the log in the child's own order.
                ProcessBuilder pb = new ProcessBuilder(comando).redirectErrorStream(true);
                // Relative paths used by the tests resolve against the source root, not against
                // the launcher's folder.
                pb.directory(fuentes.toFile());
                // Windows profile and temp variables point into the per-case profile folder,
                // matching the user.home and java.io.tmpdir overrides given on the command line.
                pb.environment().put("USERPROFILE", perfil.toAbsolutePath().toString());
                pb.environment().put("APPDATA", roaming.toAbsolutePath().toString());
                pb.environment().put("LOCALAPPDATA", localApp.toAbsolutePath().toString());
                pb.environment().put("TEMP", perfil.toAbsolutePath().toString());
                pb.environment().put("TMP", perfil.toAbsolutePath().toString());
                Process proceso = pb.start();
                // Drains the child's output line by line, echoing each line with a "    | " prefix
                // and writing it to the case log. The log is truncated if it already exists. The
                // loop ends when the child's stream closes, normally when it exits.
                Thread salida = new Thread(() -> {
                    try (BufferedReader lector = new BufferedReader(new InputStreamReader(proceso.getInputStream(), StandardCharsets.UTF_8));
                         BufferedWriter archivo = Files.newBufferedWriter(log, StandardCharsets.UTF_8,
                                 StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                        String linea;
                        while ((linea = lector.readLine()) != null) {
                            System.out.println("    | " + linea);
                            archivo.write(linea);
                            archivo.newLine();
                        }
                    } catch (Throwable ex) {
                        // Any read or write failure is recorded, and the case is later marked
                        // ERROR_LOG.
                        errorLog.set(ex);
                        System.err.println("    | Error leyendo o guardando salida: " + ex);
                    }
                }, "BELDELOR-Testing-Output");
                // As a daemon, a reader stuck on an unclosed stream cannot keep the launcher JVM
                // alive.
                salida.setDaemon(true);
                salida.start();
                // waitFor returns false when the timeout elapses with the process still running.
                boolean termino = proceso.waitFor(sel.timeout, TimeUnit.SECONDS);
                if (!termino) {
                    // Descendants are killed first, so processes the test started itself do not
                    // outlive it. The wait of up to 10 seconds lets the kill take effect before
                    // the reader is joined.
                    proceso.descendants().forEach(h -> h.destroyForcibly());
                    proceso.destroyForcibly();
                    proceso.waitFor(10, TimeUnit.SECONDS);
                    estado = "TIMEOUT";
                    exit = -1;
                } else {
                    // exitValue is only read here, once waitFor has confirmed the process
                    // terminated. A code of 0 maps to FINALIZO_SIN_ERROR; any other code maps to
                    // FALLIDA.
                    exit = proceso.exitValue();
                    estado = exit == 0 ? "FINALIZO_SIN_ERROR" : "FALLIDA";
                }
                // Gives the reader up to 5 seconds to flush the remaining output after the process
                // has ended.
                salida.join(5000);
                // ERROR_LOG replaces whatever status was set before, TIMEOUT included, so such a
                // case is counted under ERROR and not under TIMEOUT.
                if (salida.isAlive() || errorLog.get() != null) {
                    estado = "ERROR_LOG";
                }
            } catch (Exception ex) {
                // Launch or setup failures are only printed; the case keeps ERROR_EJECUTOR and
                // exit -2, and the loop moves on to the next case.
                System.err.println("    | " + ex);
            }
            // The duration covers the whole launch: waiting, any forced kill and the join.
            long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
            resultados.add(new Resultado(c, estado, exit, ms));
            System.out.printf("[%d/%d] %s (exit=%d, %d ms)%n", i + 1, casos.size(), estado, exit, ms);
        }
        // The summary has one line per Resultado in run order, below a header; fields are joined
        // with ";".
        List<String> salidaCsv = new ArrayList<>();
        salidaCsv.add("grupo;clase_completa;clase_original;estado;codigo_salida;duracion_ms");
        // Every result lands in exactly one counter. FINALIZO_SIN_ERROR, OMITIDA_REQUIERE_ARCHIVO
        // and TIMEOUT have their own counters.
        int ok = 0, errores = 0, tiempos = 0, omitidas = 0;
        for (Resultado r : resultados) {
            salidaCsv.add(r.caso.grupo + ";" + r.caso.nombre + ";" + r.caso.original + ";"
                    + r.estado + ";" + r.salida + ";" + r.duracionMs);
            if ("FINALIZO_SIN_ERROR".equals(r.estado)) {
                ok++;
            } else if ("OMITIDA_REQUIERE_ARCHIVO".equals(r.estado)) {
                omitidas++;
            } else if ("TIMEOUT".equals(r.estado)) {
                tiempos++;
            } else {
                // FALLIDA, ERROR_LOG and ERROR_EJECUTOR all count here as errors.
                errores++;
            }
        }
        Path resumen = logs.resolve("resumen.csv");
        // Files.write with no options creates the file or overwrites an existing one, so reusing a
        // --logs folder replaces its previous summary.
        Files.write(resumen, salidaCsv, StandardCharsets.UTF_8);
        System.out.println("\n================ RESULTADO GLOBAL ================");
        System.out.println("TOTAL=" + resultados.size() + " FINALIZO_SIN_ERROR=" + ok
                + " ERROR=" + errores + " TIMEOUT=" + tiempos + " OMITIDAS_REQUIEREN_ARCHIVO=" + omitidas);
        System.out.println("RESUMEN: " + resumen.toAbsolutePath());
        System.out.println("NOTA: FINALIZO_SIN_ERROR es un estado de proceso, NO certificación de cobertura de la prueba.");
        // Skipped cases and successful ones do not raise the count; main exits with 1 only when
        // this is non-zero.
        return errores + tiempos;
    }

    /**
     * Rewrites each classpath entry as an absolute, normalised path resolved against the
     * launcher's working directory. Example with working directory /p on a ':' system:
     * "build/classes:lib/x.jar" becomes "/p/build/classes:/p/lib/x.jar".
     */
    private static String classpathAbsoluto(String cp) {
        Path trabajo = Paths.get("").toAbsolutePath();
        // Pattern.quote makes the platform separator match literally. The limit -1 keeps trailing
        // empty entries instead of discarding them.
        String[] elementos = cp.split(Pattern.quote(File.pathSeparator), -1);
        List<String> completos = new ArrayList<>();
        for (String elemento : elementos) {
            // An empty entry stands for the current directory on a Java classpath, so it becomes
            // the launcher's working directory explicitly.
            if (elemento.isEmpty()) completos.add(trabajo.toString());
            else completos.add(trabajo.resolve(elemento).normalize().toString());
        }
        return String.join(File.pathSeparator, completos);
    }

    /**
     * Printed only in listing mode, before the catalogue itself.
     */
    private static void imprimirAyuda() {
        System.out.println("BELDELOR 7.5.1 - TESTING / EJECUTOR CENTRAL");
        System.out.println("Sin argumentos: menú visual en entorno Swing (NetBeans).");
        System.out.println("--listar : lista las pruebas sin ejecutarlas.");
        System.out.println("--grupo Forense --confirmar-riesgo : ejecuta un grupo.");
        System.out.println("--prueba NOMBRE --confirmar-riesgo : ejecuta una prueba.");
        System.out.println("--todos --confirmar-riesgo : ejecuta todas secuencialmente.");
        System.out.println("Opciones: --timeout SEGUNDOS  --logs RUTA.");
        System.out.println("Para pruebas interactivas: --prueba NOMBRE --archivo RUTA --confirmar-riesgo.");
        System.out.println("Raiz fuente: -Dbeldelor.testing.src=RUTA_SRC (opcional).");
        System.out.println("REQUIERE JDK/ANT/DEPENDENCIAS DEL PROYECTO y una BD de pruebas AISLADA.");
    }

    /**
     * Catalogue order is the order elegir keeps, and therefore run order and log numbering; group
     * order in the dialogs follows it too. The returned list is read-only.
     */
    private static List<Caso> catalogo() {
        List<Caso> c = new ArrayList<>(199);
        // Each entry pairs a group, the class the child JVM runs and the alternative name accepted
        // by --prueba.
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_001_AbonadosAutodescriptivos_V751", "PruebaAbonadosAutodescriptivosHF38Parte6C"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_002_AdministracionAliasesAbonados_V751", "PruebaAdministracionAliasesAbonados"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_003_AdministradorAbonados_V751", "PruebaAdministradorAbonadosHF32"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_004_ContratoAbonados_V751", "PruebaContratoAbonados751Parte15CYG"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_005_ControladorTabsAbonados_V751", "PruebaControladorTabsAbonados"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_006_CopiaGeneralAbonados_V751", "PruebaCopiaGeneralAbonados751Parte15AA"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_007_CopiaTooltipTablas_V751", "PruebaCopiaTooltipTablas751Parte15Y"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_008_EdicionCentralizadaTabsAbonados_V751", "PruebaEdicionCentralizadaTabsAbonados"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_009_GestionManualEventosAbonados_V751", "PruebaGestionManualEventosAbonados"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_010_PoliticaAsociacionMonitor_V751", "PruebaPoliticaAsociacionMonitorHF36"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_011_RestablecerPosiciones_V751", "PruebaRestablecerPosicionesHF40Parte4Y"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_012_ServicioAbonados_V751", "PruebaServicioAbonados"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_013_TablasUsablesAdaptativas_V751", "PruebaTablasUsablesAdaptativas751Parte15U"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_014_TemaGlobalTablas_V751", "PruebaTemaGlobalTablas751Parte15T"));
        c.add(new Caso("Abonados", "Testing.Abonados.Prueba_015_CicloVidaAsincronoTabs15DP", "CicloVidaAsincronoTabs15DP"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_001_AnalisisUnicoCriterios_V751", "PruebaAnalisisUnicoCriteriosHF40Parte6E"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_002_AnaliticoGranVolumen_V751", "PruebaAnaliticoGranVolumen"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_003_BusquedaAnaliticaAsincrona_V751", "PruebaBusquedaAnaliticaAsincrona751Parte15L"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_004_CierreMapasAnaliticosRestantes_V751", "PruebaCierreMapasAnaliticosRestantes751Parte15BI"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_005_CoincidenciasRecorrido_V751", "PruebaCoincidenciasRecorridoHF40Parte3C"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_006_CompatibilidadBinariaAnalisisDirigido_V751", "PruebaCompatibilidadBinariaAnalisisDirigidoHF40Parte6B1"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_007_ConfiguracionAnalisisDirigido_V751", "PruebaConfiguracionAnalisisDirigidoHF40Parte6B"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_008_ConfiguracionRendimientoExplorador_V751", "PruebaConfiguracionRendimientoExploradorHF38Parte8C10B"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_009_ContextoMapaAnalitico_V751", "PruebaContextoMapaAnaliticoHF40Parte1C"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_010_ControlTemporalMapa_V751", "PruebaControlTemporalMapa"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_011_CorreccionesMapaAnalitico_V751", "PruebaCorreccionesMapaAnaliticoHF40Parte1C1"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_012_DashboardAnalitico_V751", "PruebaDashboardAnaliticoHF40Parte1"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_013_GruposViajesCoincidentes_V751", "PruebaGruposViajesCoincidentesHF40Parte3E"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_014_MapaAnaliticoUnificado_V751", "PruebaMapaAnaliticoUnificadoHF38Parte8C9"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_015_MapaMultiviajeReporte_V751", "PruebaMapaMultiviajeReporteHF40Parte2C5"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_016_MotorAnaliticoUnico_V751", "PruebaMotorAnaliticoUnicoHF40Parte6G"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_017_MovilidadConjuntaPatrones_V751", "PruebaMovilidadConjuntaPatronesHF38Parte8C5"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_018_MovilidadViajesYOrdenamientoAnalitico_V751", "PruebaMovilidadViajesYOrdenamientoAnalitico"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_019_NucleoAnalisisUnificado_V751", "PruebaNucleoAnalisisUnificadoHF38Parte8C1"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_020_PatronesViajesCoincidentes_V751", "PruebaPatronesViajesCoincidentesHF40Parte3B"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_021_PerfilesUniversoEfectivo_V751", "PruebaPerfilesUniversoEfectivo751Parte6"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_022_ReferenciasTemporalesExactas_V751", "PruebaReferenciasTemporalesExactas751Parte15CZ"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_023_RelacionesUnificadas_V751", "PruebaRelacionesUnificadasHF38Parte8C2"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_024_SintesisAnaliticaUnificada_V751", "PruebaSintesisAnaliticaUnificadaHF38Parte8C7"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_025_TemporalUnificado_V751", "PruebaTemporalUnificadoHF38Parte8C3"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_026_TodosContactosCompletos_V751", "PruebaTodosContactosCompletos751Parte9"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_027_TodosContactosUniversoEfectivo_V751", "PruebaTodosContactosUniversoEfectivo751Parte8"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_028_UniversoAnaliticoUnificado_V751", "PruebaUniversoAnaliticoUnificadoHF38Parte8A"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_029_UniversoParametrizable_V751", "PruebaUniversoParametrizableHF40Parte6F"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_030_ViajesCoincidentes_V751", "PruebaViajesCoincidentesHF40Parte3A"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_031_ViajesMultiplesReferencias_V751", "PruebaViajesMultiplesReferencias751Parte15BG"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_032_CoherenciaExportacionMapaCalor15DS", "PruebaCoherenciaExportacionMapaCalor15DS"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_033_IdentidadDeterministicaAgrupamientos15DT", "PruebaIdentidadDeterministicaAgrupamientos15DT"));
        c.add(new Caso("Analisis", "Testing.Analisis.Prueba_034_IdentidadDeterministicaClusters15DU", "PruebaIdentidadDeterministicaClusters15DU"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_001_BusquedaOrden_V751", "PruebaBusquedaOrdenHF38Parte5A"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_002_ContratoVersionEsquema_V751", "PruebaContratoVersionEsquema751Parte15CYA"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_003_DAOAbonados_V751", "PruebaDAOAbonados"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_004_MigracionIdempotencia_V751", "PruebaMigracionIdempotenciaSimacel7"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_005_PersistenciaSqliteMultiValues_V751", "PruebaPersistenciaSqliteMultiValues751Parte15CJ"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_006_PersistenciaVersionEsquema_V751", "PruebaPersistenciaVersionEsquema751Parte15CYB"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_007_RestauracionEsquemaHistorico_V751", "PruebaRestauracionEsquemaHistorico751Parte15CYC"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_008_SQLite_V751", "PruebaSQLite"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_009_RevisionSQLite15DM", "RevisionSQLite15DM"));
        c.add(new Caso("BaseDatos", "Testing.BaseDatos.Prueba_010_ObservacionesRevision15DN", "ObservacionesRevision15DN"));
        // A group with a single case still appears in the group list and can be run with --grupo.
        c.add(new Caso("Catalogo", "Testing.Catalogo.Prueba_001_NumeracionLocalPorCarpeta_V751", "ContratoNumeracionGlobal15DPA"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_001_ArranqueForensePanelLateral_V751", "PruebaArranqueForensePanelLateral751Parte15CYPCB"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_002_BarreraNuevaSesionForense_V751", "PruebaBarreraNuevaSesionForense751Parte15AZ"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_003_CierrePaqueteForense_V751", "PruebaCierrePaqueteForense751Parte15BD"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_004_ClasificacionContinuidadForense_V751", "PruebaClasificacionContinuidadForense751Parte15CYD"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_005_CompatibilidadEmisionForense_V751", "PruebaCompatibilidadEmisionForense"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_006_ConsultaHistoricaForense_V751", "PruebaConsultaHistoricaForense751Parte15CYF"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_007_ContinuidadAnaliticaForense_V751", "PruebaContinuidadAnaliticaForense751Parte15CYO"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_008_ContinuidadEjecucionForense_V751", "PruebaContinuidadEjecucionForense751Parte15CYN"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_009_ContinuidadForenseInstalacion_V751", "PruebaContinuidadForenseInstalacion751Parte15CY"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_010_ContratoExportacionesForenses_V751", "PruebaContratoExportacionesForenses751Parte15CYK"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_011_CorreccionIntegridadForense_V751", "PruebaCorreccionIntegridadForense751Parte15BC"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_012_EmisionUnicaForense_V751", "PruebaEmisionUnicaForense"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_013_IntegridadAnaliticaForense_V751", "PruebaIntegridadAnaliticaForense751Parte15AK"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_014_IntegridadForenseRevision_V751", "PruebaIntegridadForenseRevision751Parte15CX"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_015_PaqueteForenseIntegralLocal_V751", "PruebaPaqueteForenseIntegralLocal"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_016_PreparacionEntornoForense_V751", "PruebaPreparacionEntornoForense751Parte15AS"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_017_PreparacionIntegralEntornoForense_V751", "PruebaPreparacionIntegralEntornoForense751Parte15BB"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_018_ReanudacionSinFalsaInvalidacion_V751", "PruebaReanudacionSinFalsaInvalidacion751Parte15CYPA"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_019_ReporteAnaliticoIntegralForense_V751", "PruebaReporteAnaliticoIntegralForenseHF40Parte5F"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_020_RetiroEmpresaPrestatariaForense_V751", "PruebaRetiroEmpresaPrestatariaForense751Parte15CYH"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_021_SnapshotAbonadosForense_V751", "PruebaSnapshotAbonadosForense"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_022_AtomicidadImportacionForense_V751", "PruebaAtomicidadImportacionForense751Parte15CYQ"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_023_InventarioLoteImportacion_V751", "PruebaInventarioLoteImportacion15DE"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_024_BarreraInventarioLotes15DEC", "PruebaBarreraInventarioLotes15DEC"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_025_CompatibilidadEnumInventario15DEC", "PruebaCompatibilidadEnumInventario15DEC"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_026_XLSXForenseStreaming15DG", "PruebaXLSXForenseStreaming15DG"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_027_AtomicidadRevision15DO_V751", "PruebaAtomicidadRevision15DO"));
        c.add(new Caso("Forense", "Testing.Forense.Prueba_028_InicioLoteSeguro15DR", "PruebaInicioLoteSeguro15DR"));
        // Alternative names need not start with "Prueba"; --prueba matches this one just like the
        // others, ignoring case.
        c.add(new Caso("Forense", "Testing.Forense.Prueba_029_RecuperacionEntornoBloqueado15DX", "HF15DX_RecuperacionNoDestructiva"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_001_AsociacionAsistidaImportaciones_V751", "PruebaAsociacionAsistidaImportaciones"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_002_AsociacionAutomaticaImportaciones_V751", "PruebaAsociacionAutomaticaImportaciones"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_003_AsociacionFinalLote_V751", "PruebaAsociacionFinalLoteHF29"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_004_ClasificacionTemis_V751", "PruebaClasificacionTemisHF38Parte4A"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_005_ConfiguracionImportadorUniversalMultihoja_V751", "PruebaConfiguracionImportadorUniversalMultihoja"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_006_ContratoOtrasFuentes_V751", "PruebaContratoOtrasFuentes751Parte15CYI"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_007_ContratoTrazabilidadImportacion_V751", "PruebaContratoTrazabilidadImportacion751Parte15CYJ"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_008_CronologiaCompactaOtrasFuentes_V751", "PruebaCronologiaCompactaOtrasFuentesHF39Parte4J"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_009_EncabezadosLibroBeldelor_V751", "PruebaEncabezadosLibroSimacelHF38Parte4D"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_010_ImportacionPlanillaXlsDirecta_V751", "PruebaImportacionPlanillaXlsDirecta751Parte15CM"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_011_ImportacionUniversalOtrasFuentes_V751", "PruebaImportacionUniversalOtrasFuentesHF38Parte4"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_012_ImportacionXlsAsincrona_V751", "PruebaImportacionXlsAsincronaHF36B"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_013_MibelioOperadoraXlsXlsx_V751", "PruebaMibelioOperadoraXlsXlsx"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_014_LibroBeldelorRelacionesNativas_V751", "PruebaLibroSimacelRelacionesNativasHF38Parte6C1"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_015_MapaOtrasFuentes_V751", "PruebaMapaOtrasFuentesHF38Parte5"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_016_MonitorLoteXlsNoBloqueante_V751", "PruebaMonitorLoteXlsNoBloqueante751Parte15CO"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_017_MonitorOtrasFuentes_V751", "PruebaMonitorOtrasFuentesHF38Parte4B"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_018_MovistarTemisAbonadoTxt_V751", "PruebaMovistarTemisAbonadoTxt751Parte15CYPC"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_019_PaginacionOtrasFuentes_V751", "PruebaPaginacionOtrasFuentesHF38Parte2"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_020_PlanificadorImportacionRecursiva_V751", "PruebaPlanificadorImportacionRecursiva"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_021_ReimportacionTrasEliminarDataset_V751", "PruebaReimportacionTrasEliminarDataset751Parte15CYPCA"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_022_SemanticaMapaOtrasFuentes_V751", "PruebaSemanticaMapaOtrasFuentesHF38Parte5"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_023_TemaVisualOtrasFuentes_V751", "PruebaTemaVisualOtrasFuentes751Parte15S"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_024_RedireccionBidireccional_V751", "PruebaRedireccionBidireccional15DD"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_025_DuplicidadUniversal15DH", "PruebaDuplicidadUniversal15DH"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_026_PrevalidacionAsociacion15DJ", "PrevalidacionAsociacion15DJ"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_027_DuplicidadIndividualCarpetas15DK", "DuplicidadIndividualCarpetas15DK"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_028_SelloRechazoSinImportacion15DL", "SelloRechazoSinImportacion15DL"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_029_ClasificacionXlsxMemoriaAcotada15DV", "HF15DV_ClasificacionXLSXMemoriaAcotada"));
        c.add(new Caso("Importacion", "Testing.Importacion.Prueba_030_LibroBeldelorDirectoSinMetadatos15DY", "HF15DY_RutaDirectaPlanillaBeldelor"));
        c.add(new Caso("InterfazRendimiento", "Testing.InterfazRendimiento.Prueba_001_AyudaContextualSeleccion_V751", "PruebaAyudaContextualSeleccion751Parte15CYOC"));
        c.add(new Caso("InterfazRendimiento", "Testing.InterfazRendimiento.Prueba_002_CompatibilidadPaginadorBusqueda_V751", "PruebaCompatibilidadPaginadorBusqueda751Parte15I"));
        c.add(new Caso("InterfazRendimiento", "Testing.InterfazRendimiento.Prueba_003_InicializacionBotonesTema_V751", "PruebaInicializacionBotonesTema751Parte15W"));
        // Another single-case group; --grupo Licencias runs only this class.
        c.add(new Caso("Licencias", "Testing.Licencias.Prueba_001_ControlAccesoComercial_V751", "ControlAccesoLicenciasV751"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_001_AgrupacionRenderMapa_V751", "PruebaAgrupacionRenderMapa"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_002_AuditoriaEspacial_V751", "PruebaAuditoriaEspacialHF38Parte8C12"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_003_ControlReproduccionMapa_V751", "PruebaControlReproduccionMapa"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_004_DetalleExtensoMapa_V751", "PruebaDetalleExtensoMapaHF39Parte4N2D"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_005_DetalleRepresentacionesMapa_V751", "PruebaDetalleRepresentacionesMapaHF39Parte4N2"));
        // These two entries differ only in their number prefix, so their short names, and
        // therefore their log file names and --prueba matches, stay distinct.
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_006_DetalleRepresentacionesMapa_V751", "PruebaDetalleRepresentacionesMapaHF39Parte4N2A"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_007_EncuadrePanelesPdfMapa_V751", "PruebaEncuadrePanelesPdfMapaHF39Parte4N2F"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_008_EspacioMovilidadUnificado_V751", "PruebaEspacioMovilidadUnificadoHF38Parte8C4"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_009_InspeccionTramos_V751", "PruebaInspeccionTramosHF40Parte4S"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_010_LineaAzimutKMZ_V751", "PruebaLineaAzimutKMZ751Parte15CQ"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_011_Mapa360IntegradoExportacionReproductor_V751", "PruebaMapa360IntegradoExportacionReproductor751Parte15AE"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_012_RegresionMapaCentral_V751", "PruebaRegresionMapaCentralHF39Parte4K"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_013_SeleccionCeldaTexto_V751", "PruebaSeleccionCeldaTexto751Parte15X"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_014_StreamingKMZ_V751", "PruebaStreamingKMZHF37C"));
        c.add(new Caso("Mapas", "Testing.Mapas.Prueba_015_ZonasMovilidadHeatmap_V751", "PruebaZonasMovilidadHeatmapHF40Parte2A"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_001_BloqueoMicroajuste_V751", "PruebaBloqueoMicroajusteHF40Parte4Z"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_002_ColumnasBusqueda_V751", "PruebaColumnasBusquedaHF38Parte4E"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_003_ComparadorEntidades360_V751", "PruebaComparadorEntidades360HF38Parte8C10A"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_004_ContratoGeneradorKML_V751", "PruebaContratoGeneradorKML751Parte15CU"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_005_CopiaClipboardGlobal_V751", "PruebaCopiaClipboardGlobal751Parte15Z"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_006_DependenciasAcumulativas_V751", "PruebaDependenciasAcumulativasHF40Parte5C1"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_007_GuiasMagneticas_V751", "PruebaGuiasMagneticasHF40Parte5B"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_008_IdentidadFilaMultihoja_V751", "PruebaIdentidadFilaMultihojaHF38Parte6B2"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_009_IdentidadTecnicaUnificada_V751", "PruebaIdentidadTecnicaUnificadaHF38Parte8C6"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_010_Integracion15CW15CX_V751", "PruebaIntegracion15CW15CX751Parte15CXA"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_011_PoliticaMetadatos_V751", "PruebaPoliticaMetadatosHF38Parte4C"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_012_ProcedenciaDocumentalGeneral_V751", "PruebaProcedenciaDocumentalGeneral751Parte15CYM"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_013_SincronizacionTimeline_V751", "PruebaSincronizacionTimeline751Parte15CYPB"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_014_VisorContextualProcedenciaGeneral_V751", "PruebaVisorContextualProcedenciaGeneral751Parte15CYNB"));
        c.add(new Caso("Otros", "Testing.Otros.Prueba_015_VisorContextualV2Localizadores_V751", "PruebaVisorContextualV2Localizadores751Parte15O"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_001_AlinearDistribuir_V751", "PruebaAlinearDistribuirHF40Parte5A"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_002_ArrastreNodoVisor_V751", "PruebaArrastreNodoVisorHF40Parte4W"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_003_AtajosTecladoRed_V751", "PruebaAtajosTecladoRedHF40Parte4O"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_004_BotonesExplicitosRed_V751", "PruebaBotonesExplicitosRedHF40Parte5E"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_005_CalidadAdaptativaRedRelacional_V751", "PruebaCalidadAdaptativaRedRelacional751Parte15CD"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_006_CompatibilidadBinariaCompletaRed_V751", "PruebaCompatibilidadBinariaCompletaRedHF40Parte4I1"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_007_CompatibilidadHoverRed_V751", "PruebaCompatibilidadHoverRedHF40Parte4I"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_008_ContextoVisualIdsConjuntoRedRelacion_V751", "PruebaContextoVisualIdsConjuntoRedRelacion751Parte15BP"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_009_EtiquetasInteligentesRed_V751", "PruebaEtiquetasInteligentesRedHF40Parte4K"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_010_Explorador360RedSocial_V751", "PruebaExplorador360RedSocialHF38Parte8C10"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_011_FocoVisualRed_V751", "PruebaFocoVisualRedHF40Parte4J"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_012_FundamentoRedPdf_V751", "PruebaFundamentoRedPdfHF40Parte5G2"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_013_HoverRamaNodo_V751", "PruebaHoverRamaNodoHF40Parte4L"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_014_LayoutOtrasFuentes_V751", "PruebaLayoutOtrasFuentesHF38Parte5B"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_015_LayoutPdfMapa_V751", "PruebaLayoutPdfMapaHF39Parte4N2E"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_016_MovimientoManualNodos_V751", "PruebaMovimientoManualNodosHF40Parte4W"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_017_NitidezRedRelacional_V751", "PruebaNitidezRedRelacional751Parte15CB"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_018_OrientacionPdfRed_V751", "PruebaOrientacionPdfRedHF40Parte5H1"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_019_PdfSinteticoRedRelacional_V751", "PruebaPdfSinteticoRedRelacional751Parte15BN"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_020_PersistenciaDisposicionRed_V751", "PruebaPersistenciaDisposicionRedHF40Parte5C"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_021_RedAranaPorRamas_V751", "PruebaRedAranaPorRamasHF40Parte4C"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_022_RedDescompactadaMenorEntrecruzamiento_V751", "PruebaRedDescompactadaMenorEntrecruzamientoHF40Parte4V"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_023_RedInteraccionNodos_V751", "PruebaRedInteraccionNodosHF40Parte4E"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_024_RedInteractivaDireccional_V751", "PruebaRedInteractivaDireccionalHF40Parte4B"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_025_RedRelacionalControles_V751", "PruebaRedRelacionalControles751Parte15CS"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_026_RedRelacionalIntegrada_V751", "PruebaRedRelacionalIntegradaHF40Parte4A"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_027_RedSeleccionAristas_V751", "PruebaRedSeleccionAristasHF40Parte4H"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_028_RedSincronizacionBidireccional_V751", "PruebaRedSincronizacionBidireccionalHF40Parte4G"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_029_RedSincronizacionTablas_V751", "PruebaRedSincronizacionTablasHF40Parte4F"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_030_RendimientoMemoriaRed_V751", "PruebaRendimientoMemoriaRedHF38Parte8C13G1"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_031_ResaltadoCaminosRedRelacional_V751", "PruebaResaltadoCaminosRedRelacional751Parte15BQ"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_032_RutaCtrlClickDerecho_V751", "PruebaRutaCtrlClickDerechoHF40Parte4Q"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_033_SeleccionAreaRed_V751", "PruebaSeleccionAreaRedHF40Parte4N"));
        c.add(new Caso("Redes", "Testing.Redes.Prueba_034_SeleccionMultipleRed_V751", "PruebaSeleccionMultipleRedHF40Parte4M"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_001_ExportacionesVolumen_V751", "PruebaExportacionesVolumenSimacel7"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_002_ExportacionFilasSeleccionadas_V751", "PruebaExportacionFilasSeleccionadas"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_003_ExportacionFilasSeleccionadasStreaming_V751", "PruebaExportacionFilasSeleccionadasStreaming751Parte15CE"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_004_ExportacionMasiva_V751", "PruebaExportacionMasivaHF34"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_005_ExportadorUnificado_V751", "PruebaExportadorUnificadoHF37"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_006_GraficosDirigidosInteractivos_V751", "PruebaGraficosDirigidosInteractivosHF40Parte6D"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_007_MonitorExportacion_V751", "PruebaMonitorExportacionHF37D"));
        // As with other pairs sharing a descriptive suffix, the number prefix keeps the short name
        // unique within the catalogue.
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_008_MonitorExportacion_V751", "PruebaMonitorExportacionHF37E"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_009_MonitorExportacionIndependiente_V751", "PruebaMonitorExportacionIndependienteHF38Parte5D"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_010_PdfWinAnsi_V751", "PruebaPdfWinAnsiHF39Parte4N2B"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_011_PoliticaGlobalPdfReferencias_V751", "PruebaPoliticaGlobalPdfReferencias751Parte15BO"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_012_ReferenciaDocumentalGeneral_V751", "PruebaReferenciaDocumentalGeneral751Parte15CYNC"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_013_ResetMonitorExportacion_V751", "PruebaResetMonitorExportacionHF37F"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_014_ResetMonitorExportacion_V751", "PruebaResetMonitorExportacionHF38Parte5C"));
        c.add(new Caso("ReferenciasReportes", "Testing.ReferenciasReportes.Prueba_015_SeleccionPestanasYTrazaExportacion_V751", "PruebaSeleccionPestanasYTrazaExportacion"));
        // Any attempt to add to or remove from the returned list throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(c);
    }
}
