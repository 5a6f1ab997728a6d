/*
 * Exercises the update service as a standalone program: version ordering, manifest parsing with
 * its rejection rules, and file hashing. Each check throws AssertionError on failure. A single
 * static counter goes up for every passing check and every expected rejection, and main prints it
 * once at the end, so both numbers in the summary are the same counter and appear only when
 * nothing failed.
 */
package Testing.Actualizaciones;

import Servicios.ServicioActualizacionesBeldelor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Prueba_042_R5_Actualizaciones {
    private static int verificaciones = 0;

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
        verificaciones++;
    }

    /**
     * Only an IOException counts as success here. A normal return raises AssertionError, which
     * this catch does not intercept, so the run stops at that point.
     */
    private static void esperaError(String entrada) {
        try {
            ServicioActualizacionesBeldelor.interpretarManifiesto(entrada);
            throw new AssertionError("Debía rechazar un manifiesto inseguro o inválido.");
        } catch (IOException esperado) {
            verificaciones++;
        }
    }

    public static void main(String[] argumentos) throws Exception {
        // Revisions compare as numbers, not text: R10 beats R9, a higher patch number beats any
        // revision, and a missing suffix equals R0.
        verificar(ServicioActualizacionesBeldelor.compararVersiones("7.5.1-R6", "7.5.1-R5") > 0, "R6>R5");
        verificar(ServicioActualizacionesBeldelor.compararVersiones("7.5.1-R10", "7.5.1-R9") > 0, "R10>R9");
        verificar(ServicioActualizacionesBeldelor.compararVersiones("7.5.2", "7.5.1-R100") > 0, "7.5.2>R100");
        verificar(ServicioActualizacionesBeldelor.compararVersiones("7.5.1", "7.5.1-R0") == 0, "sin revisión=R0");
        verificar(ServicioActualizacionesBeldelor.compararVersiones("7.5.1-R4", "7.5.1-R5") < 0, "R4<R5");

        String base = "version=7.5.1-R7\nfecha=2026-11-12\nnovedades=Aviso de prueba\n"
                + "pagina=https://portal-descargas.example/actualizaciones-descargas/\n";
        ServicioActualizacionesBeldelor.Publicacion aviso =
                ServicioActualizacionesBeldelor.interpretarManifiesto(base);
        verificar(aviso.esPosterior, "R7 es posterior a R6");
        verificar(!aviso.admiteDescargaVerificada(), "sin hash no descarga");

        // Sixty-four hex characters, the length of a SHA-256 digest written in hex; the parser
        // must accept it and hand it back unchanged.
        String hash = "a".repeat(64);
        ServicioActualizacionesBeldelor.Publicacion descargable =
                ServicioActualizacionesBeldelor.interpretarManifiesto(
                        base + "instalador=https://portal-descargas.example/descarga/1234/\nsha256=" + hash + "\n");
        verificar(descargable.admiteDescargaVerificada(), "descarga con SHA");
        verificar(descargable.sha256.equals(hash), "hash conservado");

        // Each of these must be rejected: a plain-http installer, an installer on a different
        // host, a malformed digest, and a version value with no numbered part.
        esperaError(base + "instalador=http://portal-descargas.example/malware.exe\nsha256=" + hash);
        esperaError(base + "instalador=https://otro.example/malware.exe\nsha256=" + hash);
        esperaError(base + "sha256=invalido\n");
        esperaError("version=R6\n");

        // The finally block removes the temporary file even when the digest check fails.
        Path temporal = Files.createTempFile("beldelor-prueba-r5-", ".txt");
        try {
            Files.writeString(temporal, "abc", StandardCharsets.UTF_8);
            verificar(ServicioActualizacionesBeldelor.calcularSHA256(temporal)
                            .equals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
                    "SHA256 abc");
        } finally {
            Files.deleteIfExists(temporal);
        }
        System.out.println("R6 - Actualizaciones: " + verificaciones + "/" + verificaciones + " verificaciones OK");
    }
}
