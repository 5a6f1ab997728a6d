/*
 * Verifies, by text search over the main screen source and without running it, the tab-controller
 * initialization barrier and the restoration of forensic panels on start and resume. The source
 * path comes from the first argument, or defaults to BELDELOR/Pantalla_Principal.java relative to
 * the working directory. Each verificar call increments total, and the first failure throws, so
 * the final line reports ok/total only when every check passed. Several checks require exact text,
 * including line breaks and indentation, so reformatting the screen source can make them fail.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Parte 15CY-P-C-B: arranque forense y restauración operativa de paneles/pestañas.
 *
 * Verifica, con evidencia estructural reproducible, que no se reintroduce la carrera
 * de inicialización diferida, que toda entrada forense restaura la navegación principal
 * y sus controles esenciales, y que la restauración de acceso no altera preferencias persistidas.
 */
public final class Prueba_001_ArranqueForensePanelLateral_V751 {
    /**
     * Counters updated only by verificar: total counts the checks attempted and ok counts those
     * passed.
     */
    private static int ok;
    private static int total;

    private Prueba_001_ArranqueForensePanelLateral_V751() {}

    public static void main(String[] args) throws Exception {
        Path fuente = args.length > 0 ? Paths.get(args[0]) : Paths.get("BELDELOR", "Pantalla_Principal.java");
        String s = Files.readString(fuente, StandardCharsets.UTF_8);

        verificar(s.contains("private volatile boolean controladorTabsAbonadosInicializado;"),
                "Existe una barrera explícita de inicialización de pestañas.");
        int metodoInicio = s.indexOf("private void inicializarTabsAbonados(boolean diferirConsultaInicial)");
        // The search starts 60 characters past the declaration, which skips this method's own
        // "private void " prefix, so the next match is the header of the following method; if
        // there is none, the slice runs to the end of the file.
        int metodoFin = metodoInicio < 0 ? -1 : s.indexOf("private void ", metodoInicio + 60);
        String inicializacion = metodoInicio < 0 ? "" : s.substring(metodoInicio, metodoFin > metodoInicio ? metodoFin : s.length());
        // These offsets are relative to the slice, and -1 means the text does not appear in the
        // method.
        int desactivar = inicializacion.indexOf("controladorTabsAbonadosInicializado = false;");
        int diferida = inicializacion.indexOf("controladorTabsAbonados.inicializarSinConsulta();");
        int completa = inicializacion.indexOf("controladorTabsAbonados.inicializar();");
        int activar = inicializacion.indexOf("controladorTabsAbonadosInicializado = true;");
        int listener = inicializacion.indexOf("controladorTabsAbonados.setListenerSeleccionEvento(");
        // The required order is as follows. The flag is cleared first. Both the deferred and the
        // full initialization calls come after it. The flag is set only after both. The listener
        // is attached after that. A second clearing appears after the setting point, which the
        // message ties to the failure path.
        verificar(desactivar >= 0 && diferida > desactivar && completa > desactivar
                        && activar > diferida && activar > completa && listener > activar
                        && inicializacion.contains("if (diferirConsultaInicial)")
                        && inicializacion.indexOf("controladorTabsAbonadosInicializado = false;", activar) > activar,
                "La barrera se habilita tras inicializar (normal o diferido) y vuelve a cerrarse ante fallo.");

        // The literal includes a newline and sixteen spaces, so the guard must be written across
        // two lines with exactly that indentation.
        verificar(s.contains("controladorTabsAbonados != null\n                && controladorTabsAbonadosInicializado"),
                "recargarTabla no refresca pestañas mientras el controlador está a medio inicializar.");

        verificar(s.contains("registrarReanudacionAplicacionSesionActiva();\n                asegurarAccesoControlesForensesAlReanudar();"),
                "Una reanudación de aplicación restaura el acceso a controles forenses.");
        // The pattern ends in a semicolon, so the method declaration, which is followed by a
        // brace, is not counted; two hits therefore mean at least two call sites.
        verificar(contar(s, "asegurarAccesoControlesForensesAlReanudar();") >= 2,
                "La misma protección se aplica al iniciar una sesión nueva y al reanudarla.");
        verificar(s.contains("VerVP.setSelected(true)") && s.contains("scrollPanelLateralAreaPrincipal.setVisible(true)"),
                "El panel lateral principal vuelve a quedar accesible.");
        verificar(s.contains("VerMF.setSelected(true)") && s.contains("panelTrazabilidadForense.setVisible(true)"),
                "La sección de Trazabilidad e Integridad Forense vuelve a quedar visible.");
        verificar(s.contains("panelContenidoTrazabilidadForense.setVisible(true)")
                        && s.contains("btnToggleTrazabilidadForense.setSelected(true)"),
                "FINALIZAR SESIÓN no queda oculto dentro de una sección contraída.");
        verificar(s.contains("VerHerramientasVP.setSelected(true)")
                        && s.contains("scrollPanelLateralMapa.setVisible(true)"),
                "La reanudación preserva acceso al lateral operativo del Módulo Mapa.");
        verificar(s.contains("VerCapturaRegistroMapa.setSelected(true)")
                        && s.contains("panelDocumentacionForenseMapa.setVisible(true)")
                        && s.contains("panelContenidoDocumentacionMapa.setVisible(true)"),
                "Captura y Registro forense del Mapa no queda inaccesible tras reiniciar.");

        // The method text is cut from its declaration up to actualizarEstadoControlesModoForense,
        // so that method must follow it in the source; otherwise the slice is empty.
        int ini = s.indexOf("private void asegurarAccesoControlesForensesAlReanudar()");
        int fin = s.indexOf("private void actualizarEstadoControlesModoForense()", ini);
        String metodo = ini >= 0 && fin > ini ? s.substring(ini, fin) : "";
        verificar(!metodo.contains("guardarVisibilidadPanelesActual")
                        && !metodo.contains("AjustesManager.guardar"),
                "La restauración operativa no sobrescribe preferencias persistidas del usuario.");
        verificar(s.contains("[Forense][15CY-P-C-B]") && s.contains("La preferencia persistida del usuario no fue modificada."),
                "La restauración queda diagnosticable sin alterar la trazabilidad del dataset.");

        System.out.println("BELDELOR 7.5.1 PARTE 15CY-P-C-B - ARRANQUE FORENSE / PANEL LATERAL: OK "
                + ok + "/" + total);
    }

    /**
     * The check is counted before it is tested, so on failure total exceeds ok by one, but the
     * exception stops main before the summary is printed.
     */
    private static void verificar(boolean condicion, String descripcion) {
        total++;
        if (!condicion) throw new IllegalStateException("[FALLO] " + descripcion);
        ok++;
        System.out.println("[OK] " + descripcion);
    }

    /**
     * Counts non-overlapping occurrences by resuming after the end of each match; for example,
     * "aaaa" with the pattern "aa" gives 2.
     */
    private static int contar(String texto, String patron) {
        int n = 0;
        int desde = 0;
        while (true) {
            int pos = texto.indexOf(patron, desde);
            if (pos < 0) return n;
            n++;
            desde = pos + patron.length();
        }
    }
}
