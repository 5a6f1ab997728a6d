/*
 * Sends one forensic report registration to the registry server script, started as a child JVM,
 * and checks the result of RegistroReporteForenseClient. The server's first output line gives the
 * port used to set the registry URL property. After registrar returns, its next line holds
 * "REGISTRO" and space-separated fields for that registration, and the client's result must agree
 * with those fields.
 */
package License;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * El registro de un reporte forense enviado al sustituto local del registro
 * (stubs/ServidorRegistroForenseStandIn.java), al que apunta beldelor.registro.url.
 */
class RegistroReporteForenseClientTest {

    @Test
    void elReporteEnviadoQuedaRegistradoConLosIdentificadoresDelServidor() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process servidor = new ProcessBuilder(java, "stubs/ServidorRegistroForenseStandIn.java", "0")
                .redirectErrorStream(true).start();
        try {
            BufferedReader lector = new BufferedReader(new InputStreamReader(servidor.getInputStream(), StandardCharsets.UTF_8));
            String linea = lector.readLine();
            assertNotNull(linea, "el sustituto no arrancó");
            assertTrue(linea.startsWith("PUERTO "), linea);
            // The property must be set before registrar runs, because the client reads its target
            // URL from it.
            System.setProperty(RegistroReporteForenseClient.PROPIEDAD_URL_REGISTRO,
                    "http://127.0.0.1:" + linea.substring(7).trim() + "/exec");

            String uuidReporte = "3f2b8c1e-5d4a-4e6f-9a7b-0c1d2e3f4a5b";
            RegistroReporteForenseClient.Resultado r = RegistroReporteForenseClient.registrar(
                    "a".repeat(40), "LIC-1", uuidReporte, "9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c6b",
                    "B".repeat(64), 2048L, "c".repeat(64), "d".repeat(64), "Perito@Ejemplo.org", "7.5.1-R6");

            // Field 1 is the request id, field 2 the remote record id and field 3 the report UUID.
            // Each is matched against the result below, the remote id through the raw response
            // text.
            String registro = lector.readLine();
            assertNotNull(registro, "el sustituto no anotó el registro");
            String[] partes = registro.split(" ");
            assertEquals("REGISTRO", partes[0], registro);
            assertTrue(r.isRegistroExitoso(), r.toString());
            assertEquals("REGISTRADO", r.getCodigo());
            assertEquals(partes[1], r.getRequestId());
            assertEquals(uuidReporte, partes[3]);
            assertEquals(uuidReporte, r.getUuidReporte());
            // The server time must be present but its value is not checked. No mail is expected
            // for this registration.
            assertFalse(r.getFechaHoraServidor().isEmpty());
            assertFalse(r.isCorreoEnviado());
            assertTrue(r.getRespuestaCruda().contains("\"id_registro_remoto\":\"" + partes[2] + "\""));
        } finally {
            // Clearing the property keeps later tests from sending to a server that is about to be
            // stopped.
            System.clearProperty(RegistroReporteForenseClient.PROPIEDAD_URL_REGISTRO);
            servidor.destroy();
        }
    }
}
