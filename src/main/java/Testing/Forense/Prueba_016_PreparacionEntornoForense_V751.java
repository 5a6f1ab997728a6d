/*
 * Statically checks two source files for the markers of forensic environment preparation. It looks
 * for specific method names and calls, messages that block stale analysis results, and secondary
 * windows being closed before a new session starts. It reads the files as text and tests
 * substrings and first-occurrence positions. Each pass is counted by v, and the first failure
 * throws AssertionError.
 */
package Testing.Forense;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Prueba_016_PreparacionEntornoForense_V751 {
    private static int ok = 0;

    public static void main(String[] args) throws Exception {
        // Both files are located relative to the working directory by leer.
        String p = leer("BELDELOR/Pantalla_Principal.java");
        String s = leer("Servicios/ServicioModoForense.java");

        v(p.contains("cerrarVentanasSecundariasParaPreparacionForense"),
                "1. inventario y cierre central de ventanas secundarias");
        v(p.contains("java.awt.Window.getWindows()")
                        && p.contains("w.dispose()"),
                "2. preparación conserva sólo la ventana principal");
        v(s.contains("registrarEstadoEntornoInicioSesion")
                        && s.contains("PREPARACION_ENTORNO_UI"),
                "3. estado previo de ventanas queda documentado en cadena forense");
        v(p.contains("limpiarEstadoAnaliticoMapaParaNuevaSesionForense")
                        && p.contains("idsEventosUniversoAnaliticoMapa.clear()"),
                "4. selección analítica del Mapa principal se restablece a cero");
        v(p.contains("registrosOtrasUniversoAnaliticoMapa.clear()")
                        && p.contains("limpiarCapaOtrasFuentes"),
                "5. capas/referencias analíticas residuales del Mapa se limpian");
        v(p.contains("esVentanaAnaliticaVigente")
                        && p.contains("Resultado analítico obsoleto"),
                "6. callbacks de ventanas obsoletas quedan bloqueados");
        v(p.contains("La captura pertenece a un análisis anterior"),
                "7. captura de mapa obsoleta queda fail-closed");
        // Compares first occurrences only. The call that closes windows must appear earlier in the
        // text than the call that starts the new session.
        v(p.indexOf("cerrarVentanasSecundariasParaPreparacionForense()")
                        < p.indexOf("servicioModoForense.iniciarNuevaSesion("),
                "8. inventario/cierre ocurre antes del alta de nueva sesión");

        System.out.println("PARTE 15AS - PREPARACION ENTORNO FORENSE: OK (" + ok
                + "/8)");
    }

    /**
     * Fails fast on the first false condition. The counter therefore equals 8 only when every
     * check passed.
     */
    private static void v(boolean c, String m) {
        if (!c) {
            throw new AssertionError("FALLO - " + m);
        }
        ok++;
        System.out.println("OK - " + m);
    }

    /**
     * Walks up at most eight levels from user.dir, trying dir/rel first and then dir/src/rel at
     * each level. This finds the sources whether the run starts at the project root, in src, or
     * deeper.
     */
    private static String leer(String rel) throws Exception {
        Path d = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        for (int i = 0; i < 8 && d != null; i++, d = d.getParent()) {
            Path a = d.resolve(rel);
            Path b = d.resolve("src").resolve(rel);
            if (Files.isRegularFile(a)) {
                return Files.readString(a);
            }
            if (Files.isRegularFile(b)) {
                return Files.readString(b);
            }
        }
        throw new NoSuchFileException(rel);
    }
}
