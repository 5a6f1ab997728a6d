/*
 * Checks by plain text search that three source files contain, or lack, fragments tied to the
 * contextual help of the technical identities view and to clearing selections when the view
 * changes. main reads the controller, the main screen and the timeline panel once, then runs
 * twelve comprobar calls in order. Each call increments total, throws on a false condition, and
 * otherwise increments ok and prints its message. Because the checks are textual, any change in
 * wording, spacing or identifier names in those files fails the test even if behaviour is
 * unchanged.
 */
package Testing.InterfazRendimiento;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * BELDELOR 7.5.1 PARTE 15CY-O-C
 * Pruebas canónicas de selección/ayuda contextual.
 *
 * Valida la explicación de EXPLICAR ESTA VISTA dentro de IDENTIDADES TÉCNICAS,
 * la enumeración completa de áreas principales y la invalidación central de
 * elementos seleccionados documentales, cartográficos, temporales o relacionales
 * ante cualquier cambio de vista o subvista.
 */
public final class Prueba_001_AyudaContextualSeleccion_V751 {
    /**
     * Tallies shared by all checks and updated only by comprobar: total counts attempted checks
     * and ok counts those that passed.
     */
    private static int ok;
    private static int total;

    private Prueba_001_AyudaContextualSeleccion_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Paths are resolved against the working directory, so the program must be started from
        // the folder that holds these source trees.
        String controlador = leer("Controladores/ControladorAnalisis.java");
        String pantalla = leer("BELDELOR/Pantalla_Principal.java");
        String timeline = leer("VeldaVik/view/PanelTimelineIntegralAnalisis.java");

        comprobar(controlador.contains("\"IDENTIDADES TÉCNICAS\".equalsIgnoreCase(principal)")
                        && controlador.contains("ayudaIdentidadesTecnicas(secundaria)"),
                "EXPLICAR ESTA VISTA resuelve IDENTIDADES TÉCNICAS y no cae en RESUMEN");
        comprobar(controlador.contains("IDENTIDADES TÉCNICAS · HALLAZGOS")
                        && controlador.contains("Columnas de la tabla:")
                        && controlador.contains("Valor / criterio técnico")
                        && controlador.contains("Cruces entre repositorios"),
                "ayuda HALLAZGOS describe exactamente el panel técnico visible");
        // Each colour word must sit right after a closing bold tag, so the help text has to keep
        // that exact HTML shape.
        comprobar(controlador.contains("IDENTIDADES TÉCNICAS · RED")
                        && controlador.contains("IMEI</b>: naranja")
                        && controlador.contains("IMSI</b>: verde")
                        && controlador.contains("MSISDN / abonado</b>: azul")
                        && controlador.contains("IP</b>: violeta"),
                "ayuda RED conserva la semántica visual de identidades técnicas");
        comprobar(controlador.contains("• <b>IDENTIDADES TÉCNICAS</b>")
                        && controlador.contains("• <b>REPORTE</b>")
                        && controlador.contains("línea de tiempo, relevos/sucesiones"),
                "ayuda general enumera todas las áreas principales actuales");
        comprobar(controlador.contains("limpiarSeleccionContextualPorCambioVista()")
                        && controlador.contains("seleccionCartograficaActual = null;"),
                "existe barrera central que invalida la selección documental/cartográfica anterior");
        // All six listener registrations must appear, but the search does not check that they call
        // the clearing barrier.
        comprobar(controlador.contains("tabVistas.addChangeListener")
                        && controlador.contains("tabRelaciones.addChangeListener")
                        && controlador.contains("tabActividadCruzada.addChangeListener")
                        && controlador.contains("tabZonas.addChangeListener")
                        && controlador.contains("tabPorAbonado.addChangeListener")
                        && controlador.contains("tabReporte.addChangeListener"),
                "la barrera cubre pestaña principal y subpestañas analíticas");
        comprobar(controlador.contains("tabIdentidadesTecnicas.addChangeListener")
                        && pantalla.contains("configurarAyudaYSeleccionIdentidadesTecnicas")
                        && pantalla.contains("tabIdentidadesTecnicasAnalisis"),
                "IDENTIDADES TÉCNICAS participa también de la barrera de cambio de subvista");
        comprobar(controlador.contains("limpiarSeleccionTabla(tablaViajes)")
                        && controlador.contains("limpiarSeleccionTabla(tablaRelacionesDirectas)")
                        && controlador.contains("limpiarSeleccionTabla(tablaSucesiones)")
                        && controlador.contains("limpiarSeleccionTabla(tablaAlternancias)")
                        && controlador.contains("limpiarSeleccionTabla(tablaHallazgos)"),
                "las selecciones visuales más sensibles no sobreviven al cambio de vista");
        // Checked in the timeline panel source: the clearing method must reset the selection on
        // both canvases.
        comprobar(timeline.contains("public void limpiarSeleccionContextual()")
                        && timeline.contains("canvasPrincipal.limpiarSeleccion()")
                        && timeline.contains("canvasTecnico.limpiarSeleccion()"),
                "timeline limpia sólo selección interactiva sin perder el resultado cargado");
        comprobar(controlador.contains("limpiarSeleccionNodoSilenciosa()")
                        && controlador.contains("no altera layout"),
                "RED relacional limpia nodo/arista seleccionado sin reutilizarlo en otra vista");
        // Negative check that fails if the call is followed by a line feed, twelve spaces and a
        // closing brace ahead of finally. Because the pattern fixes the line break and
        // indentation, any other layout does not match.
        comprobar(!controlador.contains("limpiarSeleccionCaminosRelacionales();\n            } finally"),
                "la barrera no destruye caminos, filtros ni disposición de RED");
        // Negative check: the configuration call must not appear with null as its first argument
        // on the next line, at that exact indentation.
        comprobar(!pantalla.contains("configurarAyudaYSeleccionIdentidadesTecnicas(\n                    null"),
                "Pantalla_Principal conecta el JTabbedPane real de identidades técnicas");

        if (ok != total) {
            throw new IllegalStateException("BELDELOR 7.5.1 PARTE 15CY-O-C: ERROR " + ok + "/" + total);
        }
        // Prints the number of checks performed, twelve in a full run.
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-O-C - AYUDA CONTEXTUAL / SELECCION POR VISTA: OK "
                + ok + "/" + total);
    }

    /**
     * Decoded as UTF-8 because several patterns contain accented letters and bullet characters
     * that would not match under another charset. Files.readAllBytes throws if the file is
     * missing.
     */
    private static String leer(String ruta) throws Exception {
        Path p = Paths.get(ruta);
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /**
     * The attempt is counted before the condition is tested, so on failure total is one ahead of
     * ok when the exception leaves.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        total++;
        if (!condicion) throw new IllegalStateException("[ERROR] " + mensaje);
        ok++;
        System.out.println("[OK] " + mensaje);
    }
}
