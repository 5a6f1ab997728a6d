/*
 * Reads three source files, cuts specific method bodies out of them by signature with a
 * brace-matching scanner, and asserts that given calls or SQL fragments appear inside those
 * bodies. Several checks also compare indexOf positions to require one call before another within
 * the same body. comprobar counts passed checks in the static field ok and throws AssertionError
 * on the first failure. The summary line reports ok against the six checks made in main.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Prueba estructural de la correccion 15CX/15DM.
 *
 * Debe ejecutarse junto con Forense.Prueba_027.
 */
public final class Prueba_014_IntegridadForenseRevision_V751 {

    /**
     * Incremented only after a check passes; since a failure throws, the summary prints only when
     * all six checks have passed.
     */
    private static int ok;

    /**
     * Only static members exist, so the private constructor blocks instantiation.
     */
    private Prueba_014_IntegridadForenseRevision_V751() {
    }

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaizFuentes();
        String pantalla = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        String forense = leer(raiz.resolve("Servicios/ServicioModoForense.java"));
        String evento = leer(raiz.resolve("Servicios/ServicioRevisionEventosSQLite.java"));

        // extraerMetodo returns an empty string when a signature is not found, so a missing method
        // makes the contains tests fail instead of throwing.
        String iniciar = extraerMetodo(pantalla, "private void Revisar()");
        String mostrar = extraerMetodo(pantalla, "private void mostrarResultadoRevision15DM(");
        String aplicar = extraerMetodo(evento, "public List<CambioRevisionForense> aplicar(");
        String transaccional = extraerMetodo(evento, "public List<CambioRevisionForense> aplicarEnTransaccion(");
        String registrar = extraerMetodo(pantalla, "private ResultadoRegistroValidacionForense registrarRevisionForense(");

        comprobar(iniciar.contains("verificarYObtenerEstadoDatasetSesionActiva()")
                        && iniciar.contains("return servicio.revisar(")
                        && iniciar.indexOf("verificarYObtenerEstadoDatasetSesionActiva()")
                        < iniciar.indexOf("return servicio.revisar("),
                "REVISAR verifica integridad de la sesión antes de analizar el universo.");

        comprobar(mostrar.contains("if (forense && aplicar)")
                        && mostrar.contains("servicioModoForense.aplicarRevisionDatosAtomica(")
                        && mostrar.indexOf("if (forense && aplicar)")
                        < mostrar.indexOf("servicioModoForense.aplicarRevisionDatosAtomica("),
                "En sesión forense REVISAR usa la corrección atómica en lugar de dos commits.");

        // The outer method must delegate to the transactional one and roll back. The transactional
        // one must neither commit nor roll back itself, so the caller keeps control of the
        // transaction.
        comprobar(aplicar.contains("aplicarEnTransaccion(con")
                        && aplicar.contains("con.rollback()")
                        && transaccional.contains("WHERE id_evento = ?")
                        && transaccional.contains("con.getAutoCommit()")
                        && !transaccional.contains("con.commit()")
                        && !transaccional.contains("con.rollback()"),
                "La corrección compartida conserva id_evento y deja el commit al llamador.");

        comprobar(mostrar.contains("aplicarRevisionDatosAtomica(")
                        && mostrar.contains("recargarTabla();")
                        && mostrar.indexOf("aplicarRevisionDatosAtomica(")
                        < mostrar.indexOf("recargarTabla();"),
                "Antes de refrescar la vista, exige confirmación de la corrección y su sello.");

        String solicitud = extraerMetodo(pantalla, "private SolicitudRegistroValidacionForense crearSolicitudRevision15DO(");
        comprobar(solicitud.contains("setHashDatasetAntes(hashDatasetAntes)")
                        && solicitud.contains("setCambiosAplicados(cambiosAplicados)")
                        && registrar.contains("servicioModoForense.registrarValidacionForense(solicitud)"),
                "El registro conserva hash previo y detalle exacto de cambios aplicados.");

        String hash = extraerMetodo(forense, "private String obtenerUltimoHashDatasetAutorizado(");
        // The autorised-hash query must exclude these four operation types and ignore null or
        // blank hash_dataset_despues values.
        comprobar(hash.contains("tipo_operacion <> 'INCIDENTE_INTEGRIDAD_DATASET'")
                        && hash.contains("tipo_operacion <> 'OPERACION_BLOQUEADA'")
                        && hash.contains("tipo_operacion <> 'OPERACION_NO_PERMITIDA'")
                        && hash.contains("tipo_operacion <> 'IMPORTACION_FUENTE_FALLIDA'")
                        && hash.contains("hash_dataset_despues IS NOT NULL")
                        && hash.contains("trim(hash_dataset_despues) <> ''"),
                "Los incidentes y fallos no autorizan un nuevo estado de referencia.");

        System.out.println("BELDELOR 7.5.1 15CX/15DM - INTEGRIDAD ESTRUCTURAL DE REVISAR: OK "
                + ok + "/6. Ejecutar también Forense.Prueba_027.");
    }

    /**
     * The candidates are cwd/src, cwd and parent/src, or cwd again when there is no parent. The
     * first that holds both marker files wins.
     */
    private static Path localizarRaizFuentes() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        Path[] candidatos = {
                actual.resolve("src"),
                actual,
                actual.getParent() == null ? actual : actual.getParent().resolve("src")
        };
        for (Path candidato : candidatos) {
            if (Files.exists(candidato.resolve("BELDELOR/Pantalla_Principal.java"))
                    && Files.exists(candidato.resolve("Servicios/ServicioModoForense.java"))) {
                return candidato;
            }
        }
        throw new IllegalStateException("No se localizaron los fuentes de BELDELOR. "
                + "Ejecute la prueba desde la raiz del proyecto.");
    }

    private static String leer(Path archivo) throws Exception {
        return Files.readString(archivo, StandardCharsets.UTF_8);
    }

    /**
     * Locates the first occurrence of the signature text and the first '{' after it. From there it
     * counts braces that lie outside string literals, char literals and comments, and returns the
     * text from the signature through the matching '}'. If the braces never balance, it returns
     * everything to the end of the source.
     */
    private static String extraerMetodo(String fuente, String firma) {
        int inicio = fuente.indexOf(firma);
        if (inicio < 0) {
            return "";
        }
        int llave = fuente.indexOf('{', inicio);
        if (llave < 0) {
            return "";
        }
        int nivel = 0;
        boolean cadena = false;
        boolean caracter = false;
        boolean escape = false;
        boolean comentarioLinea = false;
        boolean comentarioBloque = false;
        // Starting at the opening brace itself makes nivel 1 on the first step, so it returns to 0
        // only at the matching close.
        for (int i = llave; i < fuente.length(); i++) {
            char c = fuente.charAt(i);
            char n = i + 1 < fuente.length() ? fuente.charAt(i + 1) : '\0';
            if (comentarioLinea) {
                if (c == '\n') comentarioLinea = false;
                continue;
            }
            if (comentarioBloque) {
                if (c == '*' && n == '/') {
                    comentarioBloque = false;
                    i++;
                }
                continue;
            }
            // Comment openers count only outside literals, so "//" inside a string stays string
            // content.
            if (!cadena && !caracter && c == '/' && n == '/') {
                comentarioLinea = true;
                i++;
                continue;
            }
            if (!cadena && !caracter && c == '/' && n == '*') {
                comentarioBloque = true;
                i++;
                continue;
            }
            // The escape check comes before the quote checks. In "a\"{" the backslash sets escape,
            // the escaped quote is skipped, and the '{' is still seen as inside the string.
            if (escape) {
                escape = false;
                continue;
            }
            if ((cadena || caracter) && c == '\\') {
                escape = true;
                continue;
            }
            // A double quote inside a char literal such as '"' does not open a string.
            if (!caracter && c == '"') {
                cadena = !cadena;
                continue;
            }
            // An apostrophe inside a string does not open a char literal.
            if (!cadena && c == '\'') {
                caracter = !caracter;
                continue;
            }
            if (cadena || caracter) {
                continue;
            }
            if (c == '{') {
                nivel++;
            } else if (c == '}') {
                nivel--;
                // The substring includes the closing brace at i.
                if (nivel == 0) {
                    return fuente.substring(inicio, i + 1);
                }
            }
        }
        return fuente.substring(inicio);
    }

    private static void comprobar(boolean condicion, String descripcion) {
        if (!condicion) {
            throw new AssertionError("[FALLO] " + descripcion);
        }
        ok++;
        System.out.println("[OK " + ok + "] " + descripcion);
    }
}
