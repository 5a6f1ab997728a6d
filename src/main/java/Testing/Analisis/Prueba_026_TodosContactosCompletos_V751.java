/*
 * Checks the analysis controller and main-screen form by reading their source text and asserting
 * that given fragments are present or absent, without compiling or running them. localizarRaiz
 * finds the project root, and leer loads each file as UTF-8. extraerMetodo narrows a check to one
 * method's text, so a fragment elsewhere in the file cannot satisfy it. verificar throws
 * AssertionError on the first failed check, so later checks are skipped and the final line prints
 * only after all five pass.
 */
package Testing.Analisis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Prueba_026_TodosContactosCompletos_V751 {

    /**
     * Counts passed checks; because verificar throws on failure, it is incremented only after a
     * check has passed.
     */
    private static int ok;

    private Prueba_026_TodosContactosCompletos_V751() {
    }

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        String form = leer(raiz.resolve("BELDELOR/Pantalla_Principal.form"));

        // Both fragments must appear: the enabling condition must also accept a non-empty list of
        // direct relations, and the tab must be toggled by hayContactosPerfil.
        verificar(controlador.contains("|| !relacionalPerfiles.getRelacionesDirectas().isEmpty()")
                        && controlador.contains("habilitarTabPorTitulo(tabPorAbonado, \"Todos los contactos\", hayContactosPerfil)"),
                "Todos los contactos debe habilitarse también cuando sólo existen relaciones directas efectivas.");
        ok++;

        String carga = extraerMetodo(controlador,
                "private void cargarTablaContactosUnificada(ResultadoRelacionalUnificado relacional)");
        // The absence of ConexionSQLite and obtenerConexion() inside this method's text is taken
        // as showing the table is filled from results already computed.
        verificar(carga.contains("contactosTodosUnificados(relacional)")
                        && carga.contains("relacionesSuplementariasTodosContactos(ultimoResultadoUnificado, relacional)")
                        && carga.contains("Directa entre abonados")
                        && carga.contains("Relación observada")
                        && !carga.contains("ConexionSQLite")
                        && !carga.contains("obtenerConexion()"),
                "La vista debe combinar contactos externos y relaciones directas sin consultar la Base de Datos.");
        ok++;

        String suplemento = extraerMetodo(controlador,
                "private List<ResultadoRelacionDirectaUnificada> relacionesSuplementariasTodosContactos(");
        verificar(suplemento.contains("contactosExternos.contains(externa)")
                        && suplemento.contains("esPerfilConocidoEfectivo(resultado, claveA)")
                        && suplemento.contains("esPerfilConocidoEfectivo(resultado, claveB)"),
                "Las relaciones suplementarias deben evitar duplicar el contacto externo ya agregado y distinguir perfiles conocidos efectivos.");
        ok++;

        String seleccion = extraerMetodo(controlador, "private void seleccionarContactoPorAbonadoActual()");
        // Forbidding ejecutarUnificado( requires selection to reuse the retained result rather
        // than run the analysis again.
        verificar(seleccion.contains("CONTACTO_DIRECTO_UNIFICADO:")
                        && seleccion.contains("solicitud.agregarReferencias(relacion.getEvidenciasMuestra())")
                        && seleccion.contains("CONTACTO_UNIFICADO:")
                        && !seleccion.contains("ejecutarUnificado("),
                "Tanto contactos externos como relaciones directas deben conservar navegación a referencias sin recalcular.");
        ok++;

        // The form is matched on its serialized column titles, with the quotes escaped inside the
        // Java string.
        verificar(form.contains("title=\"Entidad / abonado\"")
                        && form.contains("title=\"Contacto / contraparte\"")
                        && controlador.contains("Todos los contactos del universo efectivo")
                        && controlador.contains("pueden provenir íntegramente")
                        && controlador.contains("de OTRAS FUENTES"),
                "La interfaz y la ayuda deben describir correctamente entidades, contrapartes y relaciones de OTRAS FUENTES.");
        ok++;

        // Reached only when every check passed, so the tally always reads 5/5.
        System.out.println("CIERRE 7.5.1 PARTE 9 - TODOS LOS CONTACTOS COMPLETOS: " + ok + "/5 OK");
    }

    // Devuelve el texto desde la firma hasta la llave que cierra el cuerpo del método.
    private static String extraerMetodo(String fuente, String firma) {
        // indexOf takes the first occurrence, so the signature text must be specific enough to hit
        // the intended method.
        int inicio = fuente.indexOf(firma);
        if (inicio < 0) throw new AssertionError("No se encontró " + firma);
        int llave = fuente.indexOf('{', inicio);
        // Each '{' raises and each '}' lowers the depth from the first opening brace on; for "f()
        // { if (x) { } }" it goes 1, 2, 1, 0, and the substring ends at the brace that brings it
        // back to zero.
        int nivel = 0;
        for (int i = llave; i < fuente.length(); i++) {
            char c = fuente.charAt(i);
            if (c == '{') nivel++;
            else if (c == '}') {
                nivel--;
                if (nivel == 0) return fuente.substring(inicio, i + 1);
            }
        }
        throw new AssertionError("Método incompleto: " + firma);
    }

    private static Path localizarRaiz() {
        // The search starts from the JVM working directory, made absolute and normalized so
        // getParent walks real ancestors.
        Path actual = Paths.get("").toAbsolutePath().normalize();
        // At most eight directories are tried, the working directory and seven ancestors, stopping
        // early at the filesystem root where getParent returns null.
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("Controladores/ControladorAnalisis.java"))) return actual;
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    private static String leer(Path ruta) throws Exception {
        // UTF-8 decoding matters because several expected fragments contain accented letters, such
        // as "Relación".
        return new String(Files.readAllBytes(ruta), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
