/*
 * Runs LicenseManager.validarLicencia against the licence server script, started as a child
 * process. The validation itself runs in a second child JVM because its rejection path ends the
 * process. The test reads the server's port from its first output line and launches Hijo with
 * headless AWT, the temporary home and the server URL as system properties. It collects all of
 * Hijo's output and checks the messages of the rejection path. The absence of Hijo's final marker
 * shows that the validation did not return normally.
 */
package License;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * La validación de licencia consulta el sustituto local del servicio (stubs/) y termina en su
 * camino de rechazo. Como el rechazo cierra el proceso, la validación corre en un JVM hijo.
 */
class LicenseManagerTest {

    /** Entrada del JVM hijo: valida y, si no hubo bloqueo, lo informa. */
    public static final class Hijo {
        /**
         * The marker is printed only if validarLicencia returns, and the test fails if it appears.
         */
        public static void main(String[] args) {
            LicenseManager.validarLicencia();
            System.out.println("VALIDACION_SIN_BLOQUEO");
        }
    }

    @TempDir
    Path home;

    @Test
    void laValidacionContraElServicioSustitutoTerminaRechazada() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process servidor = new ProcessBuilder(java, "stubs/ServidorLicenciasStandIn.java", "0")
                .redirectErrorStream(true).start();
        try {
            BufferedReader lector = new BufferedReader(new InputStreamReader(servidor.getInputStream(), StandardCharsets.UTF_8));
            String linea = lector.readLine();
            assertNotNull(linea, "el sustituto no arrancó");
            assertTrue(linea.startsWith("PUERTO "), linea);
            // substring(7) strips "PUERTO " and trim removes trailing whitespace, leaving only the
            // port for the base URL.
            String url = "http://127.0.0.1:" + linea.substring(7).trim();

            // Headless mode keeps the child from needing a display, and user.home keeps its files
            // in the test's temporary folder. The class path holds only what the listed classes
            // were loaded from.
            Process hijo = new ProcessBuilder(java,
                    "-Djava.awt.headless=true",
                    "-Duser.home=" + home,
                    "-D" + BeldelorLicensingConfig.PROPIEDAD_URL_SERVICIO + "=" + url,
                    "-cp", rutaClases(Hijo.class, LicenseManager.class, com.fasterxml.jackson.databind.ObjectMapper.class,
                            com.fasterxml.jackson.core.JsonParser.class, com.fasterxml.jackson.annotation.JsonIgnoreProperties.class),
                    Hijo.class.getName())
                    .redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot stall on a full pipe.
            // readAllBytes returns once the child closes its output, and waitFor then confirms it
            // ended within sixty seconds.
            String salida = new String(hijo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(hijo.waitFor(60, TimeUnit.SECONDS));

            // Each message marks one step of the rejection path: the CSV URL built from the server
            // address, the SIN_REGISTRO rejection, the refused strike update with HTTP 403, and
            // the final no-licence message.
            assertTrue(salida.contains("CSV público (URL): " + url + "/licencias.csv"), salida);
            assertTrue(salida.contains("Licencia rechazada: SIN_REGISTRO"), salida);
            assertTrue(salida.contains("[Strikes] sumar rechazado: HTTP 403"), salida);
            assertTrue(salida.contains("No se encontró una licencia vigente"), salida);
            assertFalse(salida.contains("VALIDACION_SIN_BLOQUEO"), salida);
        } finally {
            // Only the server needs stopping here, because the child has already ended or failed
            // the wait assertion.
            servidor.destroy();
        }
    }

    /**
     * Joins each class's code-source location, a jar or a class folder, with the platform path
     * separator. Going through toURI turns escaped characters such as spaces back into a plain
     * file path.
     */
    private static String rutaClases(Class<?>... clases) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Class<?> c : clases) {
            if (sb.length() > 0) sb.append(java.io.File.pathSeparatorChar);
            sb.append(Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
        }
        return sb.toString();
    }
}
