/*
 * Tests the heat-map export coherence policy in two ways. It builds heat-map states in memory and
 * exercises both the policy's validity test and its throwing validation, then reads the export
 * controller and service sources and requires specific code fragments. States a and b are built
 * from identical arguments and the same point list, so the expected false for (a, b) means
 * validity follows the state object, not equal content. A static counter tallies every passed
 * check, including those made inside rechazar, and is printed at the end.
 */
package Testing.Analisis;

import Controladores.PoliticaCoherenciaMapaCalor15DS;

import Modelo.Analisis.EstadoMapaCalorAnalitico;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** HF15DS: aceptación/rechazo determinista de exportaciones del mapa de calor. */
public final class Prueba_032_CoherenciaExportacionMapaCalor15DS {
    /**
     * A full run reaches 15: eleven direct validar calls in main plus one for each of the four
     * rechazar calls.
     */
    private static int controles;

    private Prueba_032_CoherenciaExportacionMapaCalor15DS() {}

    public static void main(String[] args) throws Exception {
        List<EstadoMapaCalorAnalitico.Punto> datos = new ArrayList<>();
        datos.add(new EstadoMapaCalorAnalitico.Punto(
                -32.88, -68.84, 3L, 2L, 1L));
        EstadoMapaCalorAnalitico a = new EstadoMapaCalorAnalitico(
                "ANALISIS-A", "GENERAL + OTRAS", 3L, 2L, 1L, datos);
        EstadoMapaCalorAnalitico b = new EstadoMapaCalorAnalitico(
                "ANALISIS-A", "GENERAL + OTRAS", 3L, 2L, 1L, datos);
        EstadoMapaCalorAnalitico vacio = new EstadoMapaCalorAnalitico(
                "ANALISIS-A", "GENERAL", 0L, 0L, 0L, new ArrayList<>());

        validar(PoliticaCoherenciaMapaCalor15DS.esEstadoVigente(a, a),
                "El snapshot original sigue exportable si la vista no cambió");
        // Called directly so that any exception fails the run; the following validar only records
        // that the call returned.
        PoliticaCoherenciaMapaCalor15DS.validarEstadoVista(a, a);
        validar(true, "La vista sin cambios supera la barrera fail-closed");
        validar(!PoliticaCoherenciaMapaCalor15DS.esEstadoVigente(a, b),
                "Un estado regenerado con idénticos metadatos no se confunde con el original");
        rechazar(a, b, "La vista reemplazada impide exportar referencias obsoletas");
        // Null on either side, and a state with zero counts and no points, must all be refused.
        rechazar(a, null, "La vista limpiada impide exportar el snapshot anterior");
        rechazar(null, a, "Un snapshot nulo se rechaza");
        rechazar(vacio, vacio, "No se puede exportar un estado sin datos");

        // Clearing the caller's list after construction must leave the state with its one point,
        // which shows the state holds its own copy.
        datos.clear();
        validar(a.getPuntos().size() == 1,
                "El snapshot conserva sus puntos después de modificar la lista original");
        // The returned point list must reject clear with UnsupportedOperationException; a list
        // that clears silently fails the check.
        boolean inmutable = false;
        try {
            a.getPuntos().clear();
        } catch (UnsupportedOperationException esperado) {
            inmutable = true;
        }
        validar(inmutable, "No se puede alterar la lista persistida para exportación");

        String controlador = leerFuente(
                "Controladores/ControladorExportacionMapaCalorAnalitico.java");
        String servicio = leerFuente(
                "Servicios/ServicioExportacionMapaCalorAnalitico.java");
        validar(controlador.contains("snapshot, obtenerEstadoActual())")
                        && controlador.contains("JOptionPane.WARNING_MESSAGE"),
                "Al terminar los diálogos se verifica que la selección no haya cambiado");
        validar(controlador.contains("snapshot, opciones.isPng() || opciones.isPdf()")
                        && controlador.contains("mapa.getClientProperty(")
                        && controlador.contains("mapa.printAll(g2)"),
                "La captura comprueba en el EDT el estado asociado al mapa visible");
        validar(controlador.contains("if (!requiereImagen)")
                        && controlador.contains("if (requiereImagen && referencia.get() == null)"),
                "XLSX sin PNG/PDF verifica vigencia sin requerir imagen");
        validar(controlador.contains("!exportando && actual != null")
                        && controlador.contains("if (exportando) {")
                        && controlador.contains("exportando = false;"),
                "Durante una exportación el botón permanece bloqueado, incluso si cambia la vista");
        // Both the contains test and the index order are required. If Files.createDirectories were
        // absent, its index would be -1, so the barrier's index, at least 0, could not be smaller
        // and the check fails.
        validar(servicio.contains("validarContextoAnaliticoVigente(estado.getIdAnalisis())")
                        && servicio.indexOf("validarContextoAnaliticoVigente(estado.getIdAnalisis())")
                        < servicio.indexOf("Files.createDirectories"),
                "La barrera de id_analisis precede a las escrituras y continúa activa");
        validar(servicio.contains("registrarResultadosAtomicos(")
                        && servicio.contains("eliminarGenerados(generados)"),
                "La trazabilidad y la compensación documental permanecen intactas");

        System.out.println("BELDELOR 7.5.1 HF15DS: OK " + controles
                + " controles de coherencia PNG/PDF/XLSX y vigencia visual. "
                + "Base de Datos Local no modificada.");
    }

    /**
     * Counts as a rejection only an IllegalStateException whose message contains "No se generaron
     * archivos". Any other exception type escapes and aborts the run, and a normal return leaves
     * rechazo false.
     */
    private static void rechazar(EstadoMapaCalorAnalitico esperado, Object actual,
                                 String descripcion) {
        boolean rechazo = false;
        try {
            PoliticaCoherenciaMapaCalor15DS.validarEstadoVista(
                    esperado, actual);
        } catch (IllegalStateException ex) {
            rechazo = ex.getMessage() != null
                    && ex.getMessage().contains("No se generaron archivos");
        }
        validar(rechazo, descripcion);
    }

    /**
     * Counts only checks that pass, since a failure throws before the increment.
     */
    private static void validar(boolean condicion, String descripcion) {
        if (!condicion) {
            throw new AssertionError(descripcion);
        }
        controles++;
    }

    /**
     * At each of up to eight directories, from the working directory upward, tries the relative
     * path and then the same path under src, returning the first regular file read as UTF-8.
     * Files.readString requires Java 11 or later.
     */
    private static String leerFuente(String relativa) throws Exception {
        Path ruta = Paths.get("").toAbsolutePath();
        for (int i = 0; i < 8 && ruta != null; i++, ruta = ruta.getParent()) {
            Path archivo = ruta.resolve(relativa);
            if (Files.isRegularFile(archivo)) {
                return Files.readString(archivo, StandardCharsets.UTF_8);
            }
            archivo = ruta.resolve("src").resolve(relativa);
            if (Files.isRegularFile(archivo)) {
                return Files.readString(archivo, StandardCharsets.UTF_8);
            }
        }
        throw new IllegalStateException("No se localizó la fuente: " + relativa);
    }
}
