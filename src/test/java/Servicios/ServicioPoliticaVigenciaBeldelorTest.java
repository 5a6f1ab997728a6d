/*
 * Runs a separate JVM that serves a CSV version catalog on a local port and points the catalog URL
 * property at it. It then checks both how ServicioCatalogoVersionesBeldelor parses the catalog and
 * the start-up block decision of ServicioPoliticaVigenciaBeldelor.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El control de vigencia del inicio lee el catálogo de versiones servido por el sustituto local
 * (stubs/ServidorCatalogoAvisosStandIn.java), al que apunta beldelor.catalogo.url.
 */
class ServicioPoliticaVigenciaBeldelorTest {

    @TempDir
    Path dir;

    @Test
    void unCatalogoQueDaPorNoVigenteEstaVersionBloqueaElInicioYNombraLaVigente() throws Exception {
        Path catalogo = dir.resolve("catalogo.csv");
        // Four rows carry PUBLICADA and VIGENTE flags; 7515 is current but not published.
        Files.writeString(catalogo, "NOMENCLADOR,DENOMINACIÓN,PUBLICADA,VIGENTE\n"
                + "7512,7.5.1-R5,TRUE,FALSE\n"
                + "7513,7.5.1-R6,TRUE,FALSE\n"
                + "7514,7.5.1-R7,TRUE,TRUE\n"
                + "7515,7.5.2,FALSE,TRUE\n", StandardCharsets.UTF_8);
        // Uses the java launcher of the running runtime to run the server straight from its source
        // file, which keeps its version in line with the test's.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process servidor = new ProcessBuilder(java, "stubs/ServidorCatalogoAvisosStandIn.java", "0", catalogo.toString())
                .redirectErrorStream(true).start();
        try {
            // Blocks until the server's first output line, which announces its port. Because
            // standard error is merged into this stream, a failed start shows up in the assertion
            // message.
            String linea = new BufferedReader(new InputStreamReader(servidor.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertNotNull(linea, "el sustituto no arrancó");
            assertTrue(linea.startsWith("PUERTO "), linea);
            // substring(7) drops the 7 characters of "PUERTO " and leaves only the port number for
            // the URL.
            System.setProperty(ServicioCatalogoVersionesBeldelor.PROPIEDAD_URL_CATALOGO,
                    "http://127.0.0.1:" + linea.substring(7).trim() + "/catalogo.csv");

            ServicioCatalogoVersionesBeldelor.Catalogo c = ServicioCatalogoVersionesBeldelor.consultar();
            assertEquals(4, c.cantidad());
            // 7514 is the last row that is both published and current; 7515 is current but is
            // skipped because it is not published.
            assertEquals(7514, c.ultimaVigentePublicada().nomenclador);
            assertFalse(c.porCodigo(7513).vigente);

            // The installed version is expected to be 7.5.1-R6, the 7513 row, whose VIGENTE flag
            // is FALSE. Start-up is therefore blocked, and the version offered is 7.5.1-R7 from
            // row 7514.
            ServicioPoliticaVigenciaBeldelor.Resultado r = ServicioPoliticaVigenciaBeldelor.comprobarInicio();
            assertTrue(r.bloqueo);
            assertEquals("7.5.1-R6", r.versionInstalada);
            assertEquals("7.5.1-R7", r.versionDisponible);
        } finally {
            // The property is cleared and the server stopped even when an assertion fails, so
            // later tests never read this catalog URL.
            System.clearProperty(ServicioCatalogoVersionesBeldelor.PROPIEDAD_URL_CATALOGO);
            servidor.destroy();
        }
    }
}
