/*
 * Checks the timeline selection contract by reading four source files as text and asserting that
 * required fragments are present or absent. main calls comprobar for each of twelve checks;
 * comprobar counts attempts in total and passes in ok. A failing check throws AssertionError at
 * once, so the closing ok/total line is printed only when all twelve pass, and both counters are
 * then equal. One method body of the main screen is cut out with segmento so that two checks look
 * only inside that method rather than the whole file.
 */
package Testing.Otros;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Verifica el contrato de selección sincronizada del panel integral de Timeline. */
public final class Prueba_013_SincronizacionTimeline_V751 {
    /**
     * Counts passed checks, while total counts attempted checks including a failing one.
     */
    private static int ok;
    private static int total;

    private Prueba_013_SincronizacionTimeline_V751() {}

    public static void main(String[] args) throws Exception {
        // Paths are resolved against the working directory only, with no src prefix or fallback,
        // so the test must be started from the directory that holds these package folders.
        String panel = leer("VeldaVik/view/PanelTimelineIntegralAnalisis.java");
        String controlador = leer("Controladores/ControladorAnalisis.java");
        String acciones = leer("Controladores/AccionesAnalisisMapa.java");
        String pantalla = leer("BELDELOR/Pantalla_Principal.java");

        comprobar(panel.contains("\"Entidad\", \"Dimensión\", \"Valor\", \"Desde\", \"Hasta\"")
                && panel.contains("\"Observaciones\", \"Repositorio\", \"ID conjunto\""),
                "La tabla inferior expone las ocho columnas interpretables.");
        comprobar(panel.contains("claveEntidadResaltada")
                        && panel.contains("setClaveEntidadResaltada")
                        && panel.contains("conAlpha(base, 55)"),
                "La entidad técnica seleccionada resalta su línea y atenúa el contexto.");
        comprobar(panel.contains("cmbEntidad.addActionListener(e -> cambiarEntidadTecnicaSeleccionada())")
                        && panel.contains("seleccionarEntidadVisible(")
                        && panel.contains("h.linea.entidadVisible"),
                "Selector técnico y clic sobre Timeline permanecen sincronizados.");
        // Either the fully qualified call or any .timelineIntervaloExacto( call satisfies this
        // check.
        comprobar(panel.contains("ConsultaReferenciasContextualesAnaliticas.timelineIntervaloExacto")
                        || panel.contains(".timelineIntervaloExacto("),
                "El ID de conjunto inferior deriva del mismo criterio determinístico del intervalo.");
        comprobar(controlador.contains("ServicioReferenciasContextualesAnaliticas")
                        && controlador.contains("sincronizarIntervaloTimelineConTabla")
                        && controlador.contains("servicio.recorrer("),
                "El intervalo se resuelve contra SQLite mediante la consulta exacta.");
        comprobar(controlador.contains("SwingWorker<Set<Integer>, Void>")
                        && controlador.contains("revisionSincronizacionTimeline")
                        && controlador.contains("cancel(true)"),
                "La resolución exacta no bloquea el EDT y cancela selecciones obsoletas.");
        comprobar(acciones.contains("default void seleccionarEventosTimeline(")
                        && acciones.contains("Set<Integer> idsEventos"),
                "El puente de navegación recibe únicamente G:id_evento persistentes.");
        comprobar(pantalla.contains("seleccionarEventosTimelineEnTablaAbonado")
                        && pantalla.contains("EventoCeldaPaginadoDAO")
                        && pantalla.contains("listarIdsPorAbonado")
                        && pantalla.contains("esperarCargaSeleccionada"),
                "Pantalla Principal localiza posiciones por id_evento desde SQLite y espera la carga fuera del EDT.");
        // Limits the next two checks to the text from the declaration of
        // seleccionarEventosTimelineEnTablaAbonado up to the start of idAbonadoDesdeClaveTimeline,
        // so matches elsewhere in the screen class do not count.
        String metodoPantalla = segmento(pantalla,
                "private void seleccionarEventosTimelineEnTablaAbonado(",
                "private Long idAbonadoDesdeClaveTimeline(");
        // The negative condition alone would pass on an empty segment. Pairing it with a required
        // fragment makes a missing method fail the check.
        comprobar(!metodoPantalla.contains("TabCentral.setSelectedComponent(AreaPrincipal)")
                        && metodoPantalla.contains("tabla.addRowSelectionInterval"),
                "La sincronización prepara la tabla en segundo plano sin expulsar al operador de ANÁLISIS.");
        // "Ord." is rejected anywhere in the method body, including comments and string literals.
        comprobar(metodoPantalla.contains("idsSolicitados.contains(idEvento)")
                        && metodoPantalla.contains("new DAO.EventoCeldaPaginadoDAO()")
                        && !metodoPantalla.contains("obtenerIdEventoEnFilaModelo")
                        && !metodoPantalla.contains("Ord."),
                "La selección operativa deriva posiciones desde SQLite por id_evento y no desde JTable/Ord.");
        comprobar(controlador.contains("<b>Observaciones</b>: cantidad de registros persistentes incluidos en ese intervalo")
                        && controlador.contains("No significan actividad continua entre ambos extremos")
                        && controlador.contains("<b>ID conjunto</b>"),
                "EXPLICAR ESTA VISTA documenta cómo leer intervalos y columnas.");
        comprobar(panel.contains("seleccionarFilaDetalle(seleccion)")
                        && panel.contains("tablaDetalle.setRowSelectionInterval"),
                "El intervalo pulsado queda identificado también en la tabla inferior.");

        System.out.println();
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-P-B - SINCRONIZACION TIMELINE: OK "
                + ok + "/" + total);
    }

    private static String leer(String ruta) throws Exception {
        return Files.readString(Path.of(ruta), StandardCharsets.UTF_8);
    }

    /**
     * Returns the text from the first occurrence of inicio up to, but not including, the first fin
     * at or after it. With inicio at index 100 and fin at index 250, the result is characters 100
     * to 249. If inicio is absent, fin is searched from 0, but the a >= 0 test still yields ""; a
     * missing fin also yields "".
     */
    private static String segmento(String texto, String inicio, String fin) {
        int a = texto.indexOf(inicio);
        // Searching from a ensures the end marker found is one that follows the start marker.
        int b = texto.indexOf(fin, a < 0 ? 0 : a);
        if (a >= 0 && b >= 0 && b > a) return texto.substring(a, b);
        return "";
    }

    private static void comprobar(boolean condicion, String descripcion) {
        total++;
        if (!condicion) throw new AssertionError("[FALLO] " + descripcion);
        ok++;
        System.out.println("[OK] " + descripcion);
    }
}
