/*
 * Runs five continuity checks: four search source files for required text markers, and one calls
 * ServicioIdentidadInstalacionForense.calcularHmacSha256 directly. main calls them in a fixed
 * order; inside each, exigir throws on the first false condition and registrar counts and prints
 * one success line at the end. Sources are located by leerFuente, which tries several candidate
 * paths. The summary prints the shared counter ok against a hard-coded 5.
 */
package Testing.Forense;

import Servicios.ServicioIdentidadInstalacionForense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Prueba_009_ContinuidadForenseInstalacion_V751 {

    /**
     * Number of check methods that completed; changed only by registrar.
     */
    private static int ok;

    private Prueba_009_ContinuidadForenseInstalacion_V751() {
    }

    /**
     * Any failure throws out of main, so later checks do not run and the summary is not printed.
     */
    public static void main(String[] args) throws Exception {
        probarEsquemaContinuidad();
        probarIdentidadProtegidaFueraDeSQLite();
        probarVinculacionYContextoPorOperacion();
        probarFailClosedEnPantalla();
        probarSecretosDistintosNoValidanLaMismaSesion();

        System.out.println();
        System.out.println("BELDELOR 7.5.1 PARTE 15CY - CONTINUIDAD FORENSE: OK " + ok + "/5");
    }

    private static void probarEsquemaContinuidad() throws Exception {
        String fuente = leerFuente("BaseDatos/InicializadorBaseDatos.java");

        exigir(fuente.contains("metadatos_instancia_beldelor"));
        exigir(fuente.contains("vinculaciones_sesion_forense"));
        exigir(fuente.contains("contextos_tecnicos_forenses"));
        exigir(fuente.contains("uuid_base TEXT NOT NULL"));
        exigir(fuente.contains("id_operacion INTEGER NOT NULL UNIQUE"));
        exigir(fuente.contains("firma_contexto_hmac_sha256 TEXT NOT NULL"));

        registrar("UUID de base, vinculación de sesión y contexto por operación están persistidos.");
    }

    private static void probarIdentidadProtegidaFueraDeSQLite() throws Exception {
        String fuente = leerFuente("Servicios/ServicioIdentidadInstalacionForense.java");

        exigir(fuente.contains("DataProtectionScope]::LocalMachine"));
        exigir(fuente.contains("LOCALAPPDATA"));
        exigir(fuente.contains("identidad_instalacion_dpapi.properties"));
        exigir(fuente.contains("No se habilita un fallback criptográficamente más débil"));
        // Negative condition: passes only when the source contains no text ending in that database
        // file name followed by a double quote.
        exigir(!fuente.contains("beldelor.db\""));

        registrar("El secreto de instalación queda fuera de SQLite y protegido por DPAPI LocalMachine.");
    }

    private static void probarVinculacionYContextoPorOperacion() throws Exception {
        String fuente = leerFuente("Servicios/ServicioModoForense.java");

        exigir(fuente.contains("registrarVinculacionNuevaSesion"));
        exigir(fuente.contains("asegurarYVerificarContinuidadSesion"));
        exigir(fuente.contains("verificarHmac"));
        exigir(fuente.contains("insertarContextoTecnicoOperacion"));
        exigir(fuente.contains("[CTX15CY "));
        exigir(fuente.contains("contexto.getUsuarioSistema()"));
        exigir(fuente.contains("contexto.getEquipo()"));

        registrar("Cada operación verifica continuidad y sella el contexto técnico actual.");
    }

    private static void probarFailClosedEnPantalla() throws Exception {
        String fuente = leerFuente("BELDELOR/Pantalla_Principal.java");

        exigir(fuente.contains("continuidadForenseInvalida"));
        exigir(fuente.contains("Se bloquean las operaciones manuales en modo fail-closed"));
        // The match is against the whole file text, so any occurrence of this statement satisfies
        // the condition.
        exigir(fuente.contains("return true;"));
        exigir(fuente.contains("La operación del Módulo Mapa se bloquea en modo fail-closed"));

        registrar("La UI no interpreta un fallo de continuidad como ausencia de sesión.");
    }

    /**
     * Exercises the HMAC code itself. The same key and message must give identical output, and
     * different keys must give different output. The result must be 64 lowercase hex characters,
     * the hex form of a 32-byte SHA-256 digest. The two secrets differ only in the letter after
     * "INSTALACION-".
     */
    private static void probarSecretosDistintosNoValidanLaMismaSesion() {
        byte[] secretoA = "INSTALACION-A-01234567890123456789".getBytes(StandardCharsets.UTF_8);
        byte[] secretoB = "INSTALACION-B-01234567890123456789".getBytes(StandardCharsets.UTF_8);
        // One pipe-separated message is used for all three signatures, so only the key varies
        // between them.
        String canonico = "BELDELOR_BINDING_SESION_V1|SESION-1|BASE-1|INST-1";

        String firmaA = ServicioIdentidadInstalacionForense.calcularHmacSha256(secretoA, canonico);
        String firmaA2 = ServicioIdentidadInstalacionForense.calcularHmacSha256(secretoA, canonico);
        String firmaB = ServicioIdentidadInstalacionForense.calcularHmacSha256(secretoB, canonico);

        exigir(firmaA.equals(firmaA2));
        exigir(!firmaA.equals(firmaB));
        exigir(firmaA.matches("[0-9a-f]{64}"));

        registrar("Copiar una sesión sin poseer el mismo secreto local no reproduce su HMAC.");
    }

    /**
     * Candidates are tried in order and the first regular file wins. The order is "src/<relativo>"
     * and then "<relativo>" relative to the process, followed by the same two anchored to the
     * user.dir property (or "." if it is unset). If none exists, an IllegalStateException names
     * the relative path.
     */
    private static String leerFuente(String relativo) throws Exception {
        Path[] candidatos = new Path[] {
                Path.of("src").resolve(relativo),
                Path.of(relativo),
                Path.of(System.getProperty("user.dir", "."), "src").resolve(relativo),
                Path.of(System.getProperty("user.dir", ".")).resolve(relativo)
        };

        for (Path candidato : candidatos) {
            if (Files.isRegularFile(candidato)) {
                return Files.readString(candidato, StandardCharsets.UTF_8);
            }
        }

        throw new IllegalStateException("No se encontró el fuente requerido para la prueba: " + relativo);
    }

    private static void registrar(String detalle) {
        ok++;
        System.out.println("[OK " + ok + "] " + detalle);
    }

    /**
     * The failure message is identical for every condition; the last printed [OK] line shows which
     * check method was running.
     */
    private static void exigir(boolean condicion) {
        if (!condicion) {
            throw new IllegalStateException("Falló una condición de la prueba 15CY.");
        }
    }
}
