/*
 * Checks three service source files, read as UTF-8 text, and one regular expression run on a
 * sample label, all aimed at how the analysis id is recognised and how the forensic chain is
 * recorded. main loads the sources through leer and then passes each condition to ok. ok prints a
 * line for a passing check and throws IllegalStateException at the first failing one, so later
 * checks do not run. Apart from the final summary line, nothing is written or changed.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PARTE 15BC: valida desde código fuente las correcciones de identificación
 * del análisis y de la cadena forense.
 */
public final class Prueba_011_CorreccionIntegridadForense_V751 {

    public static void main(String[] args) throws Exception {
        // The working directory is the starting root; leer falls back to its src child when a file
        // is not found directly under it.
        Path raiz = Paths.get(System.getProperty("user.dir"));
        String trazabilidad = leer(raiz, "Servicios/ServicioTrazabilidadExportacionForense.java");
        String modo = leer(raiz, "Servicios/ServicioModoForense.java");
        String paquete = leer(raiz, "Servicios/ServicioGeneracionPaqueteForense.java");

        // The pattern takes a label, optional whitespace, then '=' or ':', then a run of at least
        // 20 hex digits or hyphens as group 1. Both flags are needed: CASE_INSENSITIVE alone folds
        // only ASCII letters, so 'á' would not match 'Á' in the alternation.
        Pattern patron = Pattern.compile(
                "(?:ID_ANALISIS|ANÁLISIS|ANALISIS)\\s*[=:]\\s*([0-9a-fA-F-]{20,})",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        String uuid = "123e4567-e89b-12d3-a456-426614174000";
        // The sample captures the full 36-character hyphenated UUID; the capture stops at the
        // space before '|', since space is outside the character class.
        Matcher m = patron.matcher("Análisis=" + uuid + " | Producto=RED_IDENTIDADES_TECNICAS");
        ok(m.find() && uuid.equals(m.group(1)),
                "1. id_analisis se reconoce con la etiqueta visible Análisis= y acento Unicode");
        // These are literal substring tests on the service source, so reformatting or respacing
        // that regex there fails the check even if its behaviour is unchanged.
        ok(trazabilidad.contains("Pattern.UNICODE_CASE")
                        && trazabilidad.contains("(?:ID_ANALISIS|ANÁLISIS|ANALISIS)")
                        && !trazabilidad.contains("(?i)(?:ID_ANALISIS|AN[ÁA]LISIS)"),
                "2. la trazabilidad central usa reconocimiento Unicode y elimina el patrón defectuoso de 15BB");

        // Each search after the first starts from an earlier hit, and the test requires strictly
        // increasing positions, so a snippet that is missing (-1) or out of order fails check 3.
        int preparar = modo.indexOf("servicioPreparacionEntornoForense.preparar(con)");
        int fechaInicio = modo.indexOf("String fechaHoraInicio = ahora();", preparar);
        int insertarSesion = modo.indexOf("sesionModoForenseDAO.insertar(con, datosSesion)", preparar);
        int opPreparacion = modo.indexOf("\"PREPARACION_ENTORNO\"", insertarSesion);
        int opInicio = modo.indexOf("\"INICIO_SESION\"", opPreparacion + 1);
        ok(preparar >= 0 && fechaInicio > preparar && insertarSesion > fechaInicio && opPreparacion > insertarSesion && opInicio > opPreparacion,
                "3. preparación/verificación preceden al alta y PREPARACION_ENTORNO es el primer eslabón documental de la nueva sesión");

        // The test looks for hashDatasetInicial twice after the INICIO_SESION operation block
        // starts: first followed by a comma, then again later. The message reads this as the same
        // initial hash on both sides of that operation.
        int bloqueInicio = modo.indexOf("ResultadoInsercionOperacion operacionInicio", opPreparacion);
        int antesInicio = modo.indexOf("hashDatasetInicial,", bloqueInicio);
        // Starting one past the first hit makes this find a second, distinct occurrence.
        int despuesInicio = modo.indexOf("hashDatasetInicial", antesInicio + 1);
        ok(bloqueInicio > opPreparacion && antesInicio > bloqueInicio && despuesInicio > antesInicio,
                "4. INICIO_SESION conserva continuidad vacío→vacío después de la transición documentada por PREPARACION_ENTORNO");

        ok(paquete.contains("cadena.getErrores()") && paquete.contains("verificación criptográfica. Detalle:"),
                "5. un eventual rechazo futuro de cadena expone la causa concreta sin relajar la validación fail-closed");
        System.out.println("PARTE 15BC - ID_ANALISIS Y CADENA FORENSE: OK (5/5)");
    }

    /**
     * The path is resolved under root first and under root/src only when it is absent and src
     * exists; if neither exists, Files.readString throws and main stops with that exception.
     */
    private static String leer(Path raiz, String relativo) throws Exception {
        Path p = raiz.resolve(relativo);
        if (!Files.exists(p) && Files.isDirectory(raiz.resolve("src"))) {
            p = raiz.resolve("src").resolve(relativo);
        }
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    /**
     * Throws on a false condition before printing, so an OK line appears only for checks that
     * passed.
     */
    private static void ok(boolean condicion, String texto) {
        if (!condicion) throw new IllegalStateException("FALLO - " + texto);
        System.out.println("OK - " + texto);
    }
}
