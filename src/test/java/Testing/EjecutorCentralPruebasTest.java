/*
 * Runs EjecutorCentralPruebas_V751.main in the same JVM with standard output captured. One test
 * lists the catalog; the other runs the BaseDatos group and reads the resumen.csv it writes to a
 * temporary log folder.
 */
package Testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EjecutorCentralPruebasTest {

    @TempDir
    Path logs;

    /**
     * Swaps System.out for a UTF-8 buffer and restores the original in finally even if main
     * throws. It then returns everything main printed.
     */
    private static String ejecutarMain(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            EjecutorCentralPruebas_V751.main(args);
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void listarImprimeElCatalogoConSusGrupos() throws Exception {
        String salida = ejecutarMain("--listar");

        // The catalog must report 12 groups. Seven of them are checked by a line that starts with
        // the group name followed by " | Testing.<group>.Prueba_001_".
        assertTrue(salida.contains(" pruebas en 12 grupos."), salida);
        for (String grupo : List.of("Abonados", "Analisis", "BaseDatos", "Forense", "Importacion", "Otros", "Redes")) {
            assertTrue(salida.contains("\n" + grupo + " | Testing." + grupo + ".Prueba_001_"), "falta el grupo " + grupo);
        }
    }

    @Test
    void unGrupoCorreCadaPruebaEnSuProcesoConPerfilPropioYLaResume() throws Exception {
        // The children run with the source root as working directory; the project keeps it in src/main/java.
        System.setProperty("beldelor.testing.src", Paths.get("src/main/java").toAbsolutePath().toString());

        // Runs only the BaseDatos group, with the risk confirmation flag, a timeout of 120 and the
        // temporary log folder.
        String salida = ejecutarMain("--grupo", "BaseDatos", "--confirmar-riesgo", "--timeout", "120",
                "--logs", logs.toString());

        List<String> resumen = Files.readAllLines(logs.resolve("resumen.csv"), StandardCharsets.UTF_8);
        // 11 lines means one header plus ten tests. Every data line must belong to BaseDatos and
        // show FINALIZO_SIN_ERROR with 0 in the next field.
        assertEquals(11, resumen.size(), salida);
        assertTrue(resumen.stream().skip(1).allMatch(l -> l.startsWith("BaseDatos;") && l.contains(";FINALIZO_SIN_ERROR;0;")), String.join("\n", resumen));
        // Each child gets its own profile as user.home and tmpdir, so every base it opened lives there.
        List<String> bases = salida.lines().filter(l -> l.contains("[DB] URL = ")).toList();
        assertTrue(!bases.isEmpty(), salida);
        // The log folder is compared as a URI path, so the check uses forward slashes on every
        // platform.
        assertTrue(bases.stream().allMatch(l -> l.contains(logs.toUri().getPath())), String.join("\n", bases));
    }
}
