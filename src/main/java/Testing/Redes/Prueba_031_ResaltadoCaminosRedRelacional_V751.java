/*
 * Runs five checks on highlighting in relational-network search and on path enumeration, each
 * throwing AssertionError through verificar on its first false condition, so main prints its
 * success line only when all five pass. Two checks use real classes: the search service in
 * all-terms and any-term modes, and the alternative-routes calculator on a small graph. The other
 * three read source files as UTF-8 text from a project root found by walking up from the working
 * directory, and only test whether given literal strings are present or absent. Those text checks
 * break when a referenced file moves or a quoted snippet is reworded, even if behaviour is
 * unchanged.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;

import Servicios.ServicioBusquedaRedRelacionalVisual;

import VeldaVik.view.CalculadorRutaRedRelacional;
import VeldaVik.view.CalculadorRutasAlternativasRedRelacional;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Pruebas 7.5.1/15BQ: resaltado global y caminos exhaustivos. */
public final class Prueba_031_ResaltadoCaminosRedRelacional_V751 {

    private Prueba_031_ResaltadoCaminosRedRelacional_V751() {
    }

    /**
     * The root is located once and shared by the checks that read files; the checks share no other
     * state, but the first failure aborts all the checks after it.
     */
    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        buscarVariosResaltaSinRecortar(raiz);
        enumeraTodosLosCaminosSimples();
        exportacionConservaResaltadoYAlcance(raiz);
        interfazExponeResaltarYTodosLosCaminos(raiz);
        todosLosCaminosFailClosedYRegla60(raiz);
        System.out.println("BELDELOR 7.5.1 PARTE 15BQ - RESALTADO / CAMINOS RED RELACIONAL: OK 5/5");
    }

    /**
     * Builds three nodes and searches three ways: both existing numbers with the third argument
     * true, one existing and one missing term with true, and a missing and an existing term with
     * false.
     */
    private static void buscarVariosResaltaSinRecortar(Path raiz) throws Exception {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        red.agregarNodo(new RedRelacionalIntegradaVisual.Nodo("A", "2610000101", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO));
        red.agregarNodo(new RedRelacionalIntegradaVisual.Nodo("B", "2610000202", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO));
        red.agregarNodo(new RedRelacionalIntegradaVisual.Nodo("C", "CONTACTO-1", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO));

        ServicioBusquedaRedRelacionalVisual buscador = new ServicioBusquedaRedRelacionalVisual();
        // Terms are separated by a semicolon; with true and both numbers present, the result must
        // be complete and hold exactly two keys.
        ServicioBusquedaRedRelacionalVisual.Resultado todas =
                buscador.buscar(red, "2610000101; 2610000202", true);
        verificar(todas.isCompleta() && todas.getClavesCoincidentes().size() == 2,
                "Todas debe localizar y devolver las dos entidades sin producir una RED filtrada.");

        ServicioBusquedaRedRelacionalVisual.Resultado incompleta =
                buscador.buscar(red, "2610000101; NO-EXISTE", true);
        // With true and one term missing, the result must be incomplete and hold no keys at all,
        // not even the one that matched.
        verificar(!incompleta.isCompleta() && incompleta.getClavesCoincidentes().isEmpty(),
                "Todas no debe aplicar una selección parcial si falta uno de los términos.");

        ServicioBusquedaRedRelacionalVisual.Resultado cualquiera =
                buscador.buscar(red, "NO-EXISTE; 2610000101", false);
        // With false, the missing term is tolerated: the result is complete and holds the single
        // match.
        verificar(cualquiera.isCompleta() && cualquiera.getClavesCoincidentes().size() == 1,
                "Cualquiera debe resaltar las coincidencias existentes.");

        String servicioRed = leer(raiz.resolve("Servicios/ServicioRedRelacionalIntegradaVisual.java"));
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        // The network service must not contain the filtering method name, while the controller
        // must contain the selection method name and the context message exactly as written.
        verificar(!servicioRed.contains("filtrarPorBusquedaComponentes")
                        && controlador.contains("seleccionarNodosBusquedaPorClave")
                        && controlador.contains("La RED completa permanece visible y atenuada como contexto."),
                "Buscar varios debe actuar como foco/resaltado sobre la RED visible, nunca como recorte por componente.");
    }

    /**
     * The seven edges allow exactly three simple paths from A to D: A-B-D and A-C-D with two hops
     * each, and A-E-F-D with three; with 100 as the fourth argument, the calculator must report
     * the enumeration as complete.
     */
    private static void enumeraTodosLosCaminosSimples() {
        List<RegionAristaRedRelacionalVisual> aristas = new ArrayList<RegionAristaRedRelacionalVisual>();
        aristas.add(arista("A", "B"));
        aristas.add(arista("B", "D"));
        aristas.add(arista("A", "C"));
        aristas.add(arista("C", "D"));
        aristas.add(arista("A", "E"));
        aristas.add(arista("E", "F"));
        aristas.add(arista("F", "D"));
        CalculadorRutasAlternativasRedRelacional.Resultado r =
                CalculadorRutasAlternativasRedRelacional.calcular(aristas, "A", "D", 100);
        verificar(r.isEnumeracionCompleta(), "La prueba pequeña debe enumerarse exhaustivamente.");
        // The count is checked both as a number and as its text form "3".
        verificar(r.getCantidad() == 3 && "3".equals(r.getCantidadTotalTexto()),
                "Deben aparecer los tres caminos simples posibles A-D.");
        // Only the sort by hop count is fixed: the two 2-hop paths must come first in either
        // order, and the 3-hop path must come last.
        verificar(r.getRutas().get(0).getCantidadSaltos() == 2
                        && r.getRutas().get(1).getCantidadSaltos() == 2
                        && r.getRutas().get(2).getCantidadSaltos() == 3,
                "Los caminos deben ordenarse de menor a mayor cantidad de saltos.");
        for (CalculadorRutaRedRelacional.Resultado camino : r.getRutas()) {
            verificar(camino.tieneRuta() && "A".equals(camino.getClaves().get(0))
                            && "D".equals(camino.getClaves().get(camino.getClaves().size() - 1)),
                    "Cada alternativa debe conectar los dos extremos elegidos.");
        }
    }

    /**
     * A text-only check over the panel, controller, PDF exporter and XLSX generator sources;
     * renaming any quoted identifier or rewording any quoted label fails it.
     */
    private static void exportacionConservaResaltadoYAlcance(Path raiz) throws Exception {
        String panel = leer(raiz.resolve("VeldaVik/view/PanelImagenZoomable.java"));
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        String pdf = leer(raiz.resolve("Herramientas/ExportadorPdfRedRelacionalVisual.java"));
        String xlsx = leer(raiz.resolve("Servicios/GeneradorFundamentoRedRelacionalXLSX.java"));
        verificar(panel.contains("capturarVistaDocumentalPng") && panel.contains("seleccionBusquedaVisualActiva")
                        && panel.contains("aristasTodosCaminosRelacionales")
                        && controlador.contains("CAMINO_ACTIVO")
                        && controlador.contains("TODOS_LOS_CAMINOS")
                        && controlador.contains("limitarACaminos"),
                "PNG/PDF/XLSX deben respetar el estado visual y el alcance de caminos vigente.");
        verificar(pdf.contains("Selección resaltada:")
                        && pdf.contains("El resaltado es visual y no altera el universo probatorio")
                        && pdf.contains("Camino relacional simple") && pdf.contains("Todos los caminos")
                        && xlsx.contains("CAMINOS") && xlsx.contains("Selección resaltada")
                        && xlsx.contains("Alcance documental"),
                "PDF/XLSX deben declarar selección, definición de camino y si documentan uno o todos.");
    }

    /**
     * The .java and .form files of the main screen must agree on the RESALTAR text and the
     * all-paths button; the escaped quotes make the Java literals match the setText calls
     * verbatim.
     */
    private static void interfazExponeResaltarYTodosLosCaminos(Path raiz) throws Exception {
        String java = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        String form = leer(raiz.resolve("BELDELOR/Pantalla_Principal.form"));
        verificar(java.contains("btnBuscarRedRelacionesAnalisis.setText(\"RESALTAR\")")
                        && form.contains("value=\"RESALTAR\"")
                        && java.contains("btnRedTodosCaminosAnalisis.setText(\"Todos los caminos\")")
                        && form.contains("name=\"btnRedTodosCaminosAnalisis\"")
                        && java.contains("red.todosCaminos") && form.contains("Caminos (seleccionar 2 extremos con Ctrl+clic derecho):"),
                "La UI .java/.form debe mostrar RESALTAR y Todos los caminos de forma consistente.");
    }

    /**
     * Requires the condition text, the two controller method names, and the constant declared as
     * exactly 60; spacing inside the quoted code must match the source character for character.
     */
    private static void todosLosCaminosFailClosedYRegla60(Path raiz) throws Exception {
        String fundamento = leer(raiz.resolve("Servicios/ServicioFundamentoRedRelacional.java"));
        String controlador = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        String politica = leer(raiz.resolve("Modelo/PoliticaDocumentalReferenciasPDF.java"));
        verificar(fundamento.contains("todos && !estado.isEnumeracionCompleta()")
                        && controlador.contains("validarAlcanceCaminosParaExportar")
                        && controlador.contains("requiereXlsxFundamentoRed")
                        && politica.contains("MAX_REFERENCIAS_PDF_AUTOCONTENIDO = 60"),
                "TODOS debe fallar cerrado si quedó truncado y el PDF debe seguir la política global 60/61.");
    }

    /**
     * Both key arguments and both label arguments take the endpoint names, and every edge gets the
     * same type and the same remaining values, so the endpoints alone tell the edges apart.
     */
    private static RegionAristaRedRelacionalVisual arista(String a, String b) {
        return new RegionAristaRedRelacionalVisual(a, b, a, b,
                RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA,
                1, 1, 0, "", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Walks up from the absolute working directory over at most eight levels, counting the start,
     * and returns the first level that holds the main screen form; at the filesystem root
     * getParent returns null, which ends the loop early.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.form"))) return actual;
        }
        // Reached when no level within reach holds BELDELOR/Pantalla_Principal.form.
        throw new IllegalStateException("No se encontró la raíz de BELDELOR.");
    }

    /**
     * Reads the whole file and decodes it as UTF-8, so the accented literals in the checks can
     * match; a missing file throws and aborts the run.
     */
    private static String leer(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /**
     * The message is the only failure report, and throwing here stops every later check in main.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
