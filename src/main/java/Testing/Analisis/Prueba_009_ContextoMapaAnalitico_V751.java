/*
 * Checks static source text rather than running anything. It finds the project root, reads the
 * main screen's Java source and its `.form` file as UTF-8 strings, and requires a set of exact
 * substrings in one or the other. The first missing substring throws `AssertionError` with a
 * message naming the missing behavior; if all are present, a single OK line is printed.
 */
package Testing.Analisis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * HF40 Parte 1C: continuidad observable entre el análisis y el Mapa central.
 *
 * <p>Revisa el texto fuente de la pantalla principal y de su .form para
 * verificar que el banner analítico conserve una acción de retorno, que el retorno
 * restaure el encuadre/selección previa y que el selector describa el universo
 * analítico temporal.</p>
 */
public final class Prueba_009_ContextoMapaAnalitico_V751 {

    /**
     * All members are static, and the private constructor leaves `main` as the only entry point.
     */
    private Prueba_009_ContextoMapaAnalitico_V751() {
    }

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        // Both files are read before any check runs, so a missing or unreadable file ends the run
        // with an I/O exception from `Files.readAllBytes` rather than an assertion message.
        String pantalla = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        String form = leer(raiz.resolve("BELDELOR/Pantalla_Principal.form"));

        // The `.form` checks match the `name="..."` attribute text literally, including the
        // quotes.
        exigir(form.contains("name=\"panelContextoUniversoAnaliticoMapa\""),
                "Falta el bloque visual de contexto analítico en el .form.");
        exigir(form.contains("name=\"btnVolverMapaCentral\"")
                        && form.contains("VOLVER AL MAPA CENTRAL"),
                "Falta la acción visible de retorno al mapa central.");
        exigir(pantalla.contains("EstadoMapaCentralPrevio")
                        && pantalla.contains("capturarEstadoMapaCentralPrevioSiNecesario"),
                "No se conserva el estado cartográfico anterior.");
        exigir(pantalla.contains("volverAlMapaCentralDesdeUniversoAnalitico"),
                "Falta la restauración explícita del Mapa central.");
        // Matches are exact text, so renaming a variable or changing spacing inside a checked
        // expression fails the check even when behavior is unchanged.
        exigir(pantalla.contains("Selección analítica")
                        && pantalla.contains("cmbFiltroAbonadosMapa.setEnabled(false)"),
                "El selector no distingue el universo analítico temporal.");
        exigir(pantalla.contains("limitarAlAnalisis = universoAnaliticoMapaActivo")
                        && pantalla.contains("idsEventosUniversoAnaliticoMapa.contains"),
                "El listado no queda limitado a los eventos GENERAL del análisis.");
        exigir(pantalla.contains("refs. análisis") && pantalla.contains("con mapa"),
                "Los contadores siguen describiendo el universo global.");
        exigir(pantalla.contains("getCentroActual()")
                        && pantalla.contains("aplicarVista(centro, zoom)"),
                "El encuadre previo no se conserva/restaura.");
        exigir(pantalla.contains("getIdsEventosSeleccionados()")
                        && pantalla.contains("seleccionarPorIdsEventos"),
                "La selección cartográfica previa no se restaura.");
        exigir(pantalla.contains("El análisis calculado continúa disponible"),
                "El retorno al Mapa central no documenta la persistencia del análisis.");

        // The count of 10 is a literal matching the ten `exigir` calls above; adding one means
        // updating it by hand.
        System.out.println("HF40 PARTE 1C - CONTEXTO MAPA ANALITICO: OK | comprobaciones=10");
    }

    /**
     * Starts at the working directory and tests it plus up to six parents, seven directories in
     * all. The loop stops early when `getParent` returns null at the filesystem root. For example,
     * running from `root/src/main/java` finds the root on the fourth try.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 7 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.java"))) {
                return actual;
            }
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    private static String leer(Path ruta) throws Exception {
        // Decoding explicitly as UTF-8 lets literals with accents, such as "Selección analítica",
        // match regardless of the platform default charset.
        return new String(Files.readAllBytes(ruta), StandardCharsets.UTF_8);
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
