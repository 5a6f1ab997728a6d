package Testing.Analisis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Prueba_027_TodosContactosUniversoEfectivo_V751 {

    private static int ok;

    private Prueba_027_TodosContactosUniversoEfectivo_V751() {
    }

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));

        // The enabling code must test the emptiness of both the common and the exclusive contact
        // lists, and must use hayContactosPerfil to toggle the tab.
        verificar(controlador.contains("habilitarTabPorTitulo(tabPorAbonado, \"Todos los contactos\", hayContactosPerfil)")
                        && controlador.contains("getContactosComunes().isEmpty()")
                        && controlador.contains("getContactosExclusivos().isEmpty()"),
                "Todos los contactos debe habilitarse sólo cuando el resultado unificado contiene contactos efectivos.");
        ok++;

        String cargaRelaciones = extraerMetodo(controlador,
                "private void cargarRelacionesUnificadas(ResultadoAnalisisUnificado resultado)");
        // contains does not check order, so this requires the row reset and the load to be in the
        // same method but not which comes first.
        verificar(cargaRelaciones.contains("cargarTablaContactosUnificada(rel);")
                        && cargaRelaciones.contains("modelo(tablaContactos).setRowCount(0)"),
                "La tabla de Todos los contactos debe limpiarse y cargarse desde el resultado unificado vigente.");
        ok++;

        String cargaContactos = extraerMetodo(controlador,
                "private void cargarTablaContactosUnificada(ResultadoRelacionalUnificado relacional)");
        // Evidence samples must not be read while the table loads; the selection check below
        // requires them there instead.
        verificar(cargaContactos.contains("contactosTodosUnificados(relacional)")
                        && !cargaContactos.contains("contacto.getEvidenciasMuestra")
                        && !cargaContactos.contains("ConexionSQLite")
                        && !cargaContactos.contains("obtenerConexion()"),
                "Mostrar contactos debe reutilizar DTO ya calculados sin consultar la Base de Datos.");
        ok++;

        String seleccion = extraerMetodo(controlador, "private void seleccionarContactoPorAbonadoActual()");
        // Selection must take contacts from ultimoResultadoUnificado.getRelacional() and attach
        // their evidence samples as references.
        verificar(seleccion.contains("ultimoResultadoUnificado.getRelacional()")
                        && seleccion.contains("solicitud.agregarReferencias(contacto.getEvidenciasMuestra())")
                        && seleccion.contains("CONTACTO_UNIFICADO:")
                        && !seleccion.contains("ConexionSQLite")
                        && !seleccion.contains("ejecutarUnificado("),
                "Seleccionar un contacto unificado debe habilitar referencias desde el resultado retenido, sin recalcular.");
        ok++;

        // The older typed contact list and cargarTablaContactos(ResultadoAnalisisBase) must still
        // exist alongside the unified path.
        verificar(seleccion.contains("List<ResultadoContactoPorAbonadoAnalitico> contactos")
                        && controlador.contains("private void cargarTablaContactos(ResultadoAnalisisBase resultado)"),
                "La ruta histórica de contactos debe conservarse para compatibilidad interna.");
        ok++;

        System.out.println("CIERRE 7.5.1 PARTE 8 - TODOS LOS CONTACTOS DEL UNIVERSO EFECTIVO: "
                + ok + "/5 OK");
    }

    // Devuelve el texto desde la firma hasta la llave que cierra el cuerpo del método.
    private static String extraerMetodo(String fuente, String firma) {
        int inicio = fuente.indexOf(firma);
        // A missing signature fails at once, and the message names the exact signature text that
        // was not found.
        if (inicio < 0) throw new AssertionError("No se encontró " + firma);
        int llave = fuente.indexOf('{', inicio);
        int nivel = 0;
        // Scanning starts at the first opening brace after the signature; the body ends where the
        // depth returns to zero, and reaching the end of the text first throws.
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
        Path actual = Paths.get("").toAbsolutePath().normalize();
        // Walks up from the working directory, trying at most eight directories, until one
        // contains the controller source.
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("Controladores/ControladorAnalisis.java"))) return actual;
        }
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    private static String leer(Path ruta) throws Exception {
        // UTF-8 decoding keeps accented characters in the source comparable with the expected
        // fragments.
        return new String(Files.readAllBytes(ruta), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
