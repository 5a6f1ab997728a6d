/*
 * Checks by reading source text that paged search lives in a separate service that hands its
 * filtered result to the existing paginator. That paginator must keep a single four-argument
 * paginar with no search parameters. main finds the project root once and passes it to five checks
 * run in order; the first one that fails throws AssertionError and skips the rest. The controller
 * must reach search through the new service and keep the search metadata itself. The paginator
 * must still page by groups, eight per page by default, and the controller must still load in the
 * background behind a 450 ms search timer.
 */
package Testing.InterfazRendimiento;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * BELDELOR 7.5.1
 * Parte 15I — Corrección de compatibilidad binaria entre paginador histórico
 * y búsqueda paginada.
 */
public final class Prueba_002_CompatibilidadPaginadorBusqueda_V751 {
    private Prueba_002_CompatibilidadPaginadorBusqueda_V751() {}

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        verificarFirmaHistoricaUnica(raiz);
        verificarBusquedaEnSidecar(raiz);
        verificarControladorNoInvocaSobrecarga(raiz);
        verificarMetadataBusquedaFueraDePagina(raiz);
        verificarSemanticaPaginadaConservada(raiz);
        // The count is fixed text, and reaching this line means all five checks returned.
        System.out.println("BELDELOR 7.5.1 PARTE 15I - COMPATIBILIDAD PAGINADOR/BUSQUEDA: OK 5/5");
    }

    private static void verificarFirmaHistoricaUnica(Path raiz) throws Exception {
        String pag = leer(raiz.resolve("Servicios/ServicioPaginacionRedIdentidadTecnicaVisual.java"));
        // contar must find exactly one declaration, so any added paginar overload with the same
        // prefix fails. The parameter checks scan the whole file, comments included.
        verificar(contar(pag, "public Pagina paginar(") == 1
                        && pag.contains("int paginaSolicitada")
                        && pag.contains("int gruposPorPagina")
                        && !pag.contains("String busqueda")
                        && !pag.contains("boolean todas"),
                "ServicioPaginacionRedIdentidadTecnicaVisual debe conservar exclusivamente la firma histórica de cuatro argumentos.");
    }

    private static void verificarBusquedaEnSidecar(Path raiz) throws Exception {
        String s = leer(raiz.resolve("Servicios/ServicioBusquedaPaginadaRedIdentidadTecnicaVisual.java"));
        // The final delegation is matched with its exact argument list, so renaming or reordering
        // those arguments fails the check.
        verificar(s.contains("buscarYPaginar(")
                        && s.contains("terminosBusqueda(busqueda)")
                        && s.contains("coincideBusqueda(c, grafo.nodos, terminos, todas)")
                        && s.contains("ResultadoIdentidadTecnicaUnificada filtrado")
                        && s.contains("paginador.paginar(filtrado, cfg, paginaSolicitada, gruposPorPagina)"),
                "La búsqueda debe resolverse en un sidecar y delegar finalmente en el paginador histórico.");
    }

    private static void verificarControladorNoInvocaSobrecarga(Path raiz) throws Exception {
        String ctl = leer(raiz.resolve("Controladores/ControladorRedIdentidadTecnicaIntegrada.java"));
        verificar(ctl.contains("ServicioBusquedaPaginadaRedIdentidadTecnicaVisual")
                        && ctl.contains(".buscarYPaginar(")
                        && !ctl.contains("new ServicioPaginacionRedIdentidadTecnicaVisual().paginar("),
                "El controlador no debe enlazarse binariamente a una sobrecarga nueva del paginador histórico.");
    }

    private static void verificarMetadataBusquedaFueraDePagina(Path raiz) throws Exception {
        String pag = leer(raiz.resolve("Servicios/ServicioPaginacionRedIdentidadTecnicaVisual.java"));
        String ctl = leer(raiz.resolve("Controladores/ControladorRedIdentidadTecnicaIntegrada.java"));
        verificar(!pag.contains("getTotalGruposAntesBusqueda")
                        && !pag.contains("tieneBusqueda()")
                        && ctl.contains("totalGruposAntesBusquedaActual")
                        && ctl.contains("busquedaActivaActual"),
                "La metadata nueva de búsqueda debe permanecer fuera del DTO binario histórico Pagina.");
    }

    private static void verificarSemanticaPaginadaConservada(Path raiz) throws Exception {
        String pag = leer(raiz.resolve("Servicios/ServicioPaginacionRedIdentidadTecnicaVisual.java"));
        String ctl = leer(raiz.resolve("Controladores/ControladorRedIdentidadTecnicaIntegrada.java"));
        verificar(pag.contains("GRUPOS_POR_PAGINA_PREDETERMINADOS = 8")
                        && pag.contains("List<Componente> componentes")
                        && ctl.contains("SwingWorker<CargaVisual, Void>")
                        && ctl.contains("temporizadorBusqueda = new javax.swing.Timer(450"),
                "La corrección binaria no debe quitar paginación por grupos ni render asíncrono.");
    }

    /**
     * Counts non-overlapping occurrences by jumping past each match. For example, in "aaaa" the
     * pattern "aa" is found at 0 and 2, giving 2. A null text gives 0.
     */
    private static int contar(String texto, String patron) {
        int total = 0;
        for (int desde = 0; texto != null
                && (desde = texto.indexOf(patron, desde)) >= 0;
                desde += patron.length()) total++;
        return total;
    }

    /**
     * Walks from the working directory up through at most seven parent folders, eight folders in
     * all, and returns the first one that holds the main screen form file. If none does, it
     * throws.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && actual != null; i++, actual = actual.getParent())
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.form"))) return actual;
        throw new IllegalStateException("No se encontró la raíz del proyecto BELDELOR.");
    }

    private static String leer(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean ok, String mensaje) {
        if (!ok) throw new AssertionError(mensaje);
    }
}
