/*
 * Runs an end-to-end check that exporting selected rows to streamed XLSX turns table rows into
 * event ids and reads the events back from the database in the requested order. main points
 * user.home at a fresh temporary directory and initializes the database. ejecutar then inserts
 * five events, ties three of them to one subscriber, and drives table selection, three export
 * contexts and a membership-mismatch case. Each check goes through comprobar, which numbers it and
 * throws AssertionError on the first failure, so the final OK line prints only when every check
 * passed. The finally block restores user.home and deletes the temporary tree whether or not a
 * check failed.
 */
package Testing.ReferenciasReportes;

import BaseDatos.InicializadorBaseDatos;

import DAO.EventoCeldaDAO;
import DAO.EventoCeldaPaginadoDAO;

import Modelo.Abonado;
import Modelo.DatosLibroBeldelorXLSXStreaming;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelorPaginado;

import Servicios.ServicioAbonados;
import Servicios.ServicioLibroBeldelorXLSX;
import Servicios.ServicioSeleccionExportacion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JTable;

public final class Prueba_003_ExportacionFilasSeleccionadasStreaming_V751 {

    /**
     * Temporary directory used as user.home for the whole run; prepararEntornoTemporal sets it and
     * restaurarEntorno deletes it.
     */
    private static Path hogarTemporal;
    /**
     * The user.home value captured before the redirection, so restaurarEntorno can put it back.
     */
    private static String hogarOriginal;
    /**
     * Running count of checks; comprobar increments it before testing, so a failure message
     * carries the number of the failing check.
     */
    private static int comprobaciones;

    private Prueba_003_ExportacionFilasSeleccionadasStreaming_V751() {
    }

    public static void main(String[] args) throws Exception {
        prepararEntornoTemporal();
        try {
            // Database initialization runs after the user.home redirection, so anything it
            // resolves from user.home lands in the temporary directory.
            InicializadorBaseDatos.inicializar();
            ejecutar();
            System.out.println("15CE - XLSX FILAS SELECCIONADAS STREAMING: OK " + comprobaciones + "/" + comprobaciones);
        } finally {
            restaurarEntorno();
        }
    }

    private static void ejecutar() throws Exception {
        EventoCeldaDAO dao = new EventoCeldaDAO();
        EventoCeldaPaginadoDAO paginadoDAO = new EventoCeldaPaginadoDAO();
        ServicioAbonados abonados = new ServicioAbonados("PRUEBA_15CE");
        ServicioLibroBeldelorXLSX libros = new ServicioLibroBeldelorXLSX(dao, abonados);

        // e1, e2 and e4 share origin 2616000001 and are later assigned to the subscriber; e3 and
        // e5 stay unrelated, which the SIN_ASIGNAR and failure cases rely on.
        EventoCelda e1 = evento(1, "2616000001", "2616000002");
        EventoCelda e2 = evento(2, "2616000001", "2616000003");
        EventoCelda e3 = evento(3, "2616000004", "2616000005");
        EventoCelda e4 = evento(4, "2616000001", "2616000006");
        EventoCelda e5 = evento(5, "2616000007", "2616000008");

        // The inserts must come before the table model is built, because the model takes its row
        // count from contarTodos at construction.
        dao.insertar(e1);
        dao.insertar(e2);
        dao.insertar(e3);
        dao.insertar(e4);
        dao.insertar(e5);

        Abonado a = abonados.obtenerOCrearAbonado("2616000001", "ALFA", "Prueba 15CE", "PRUEBA_15CE");
        abonados.asignarEventos(a.getIdAbonado(), Arrays.asList(
                e1.getIdEvento(), e2.getIdEvento(), e4.getIdEvento()), "MANUAL", null);

        ModeloTablaEventosBeldelorPaginado modelo = new ModeloTablaEventosBeldelorPaginado(
                encabezados(), paginadoDAO.contarTodos(), ModeloTablaEventosBeldelorPaginado.Alcance.GENERAL, 0L);
        JTable tabla = new JTable(modelo);
        // Rows 0 and 3 are selected; the check below expects them to map to e1 and e4, the first
        // and fourth inserted events.
        tabla.setRowSelectionInterval(0, 0);
        tabla.addRowSelectionInterval(3, 3);

        List<Integer> ids = new ServicioSeleccionExportacion()
                .obtenerIdsEventos(tabla, ServicioSeleccionExportacion.AlcanceFilas.FILAS_SELECCIONADAS);
        comprobar(ids.equals(Arrays.asList(e1.getIdEvento(), e4.getIdEvento())),
                "La selección paginada se resuelve por id_evento aunque la página visual no esté cargada.");

        // Ids are requested as e4 then e2, the reverse of insertion order, so an equal result
        // shows that the requested order is kept rather than the database order.
        DatosLibroBeldelorXLSXStreaming general = libros.prepararExportacionSubconjuntoStreaming(Arrays.asList(
                e4.getIdEvento(), e2.getIdEvento()), ServicioLibroBeldelorXLSX.ContextoSubconjunto.GENERAL, null);
        List<Integer> ordenGeneral = recorrerIds(general, 0);
        comprobar(ordenGeneral.equals(Arrays.asList(e4.getIdEvento(), e2.getIdEvento())) && !general.isIncluirPestanas(),
                "GENERAL streaming vuelve a SQLite y conserva exactamente el orden solicitado.");

        DatosLibroBeldelorXLSXStreaming vistaA = libros.prepararExportacionSubconjuntoStreaming(Arrays.asList(
                e2.getIdEvento(), e1.getIdEvento()), ServicioLibroBeldelorXLSX.ContextoSubconjunto.ABONADO, a.getIdAbonado());
        // Mode 1 walks subscriber relations; the callback ignores the subscriber id it receives
        // and collects only event ids.
        List<Integer> relacionesA = recorrerIds(vistaA, 1);
        comprobar(vistaA.getCantidadAbonados() == 1
                        && relacionesA.equals(Arrays.asList(e2.getIdEvento(), e1.getIdEvento())),
                "La selección de abonado conserva sólo su relación persistida y no usa JTable como staging.");

        DatosLibroBeldelorXLSXStreaming sinAsignar = libros.prepararExportacionSubconjuntoStreaming(Collections.singletonList(
                e5.getIdEvento()), ServicioLibroBeldelorXLSX.ContextoSubconjunto.SIN_ASIGNAR, null);
        List<Integer> idsSinAsignar = recorrerIds(sinAsignar, 2);
        comprobar(sinAsignar.getCantidadSinAsignar() == 1L
                        && idsSinAsignar.equals(Collections.singletonList(e5.getIdEvento())),
                "SIN ASIGNAR exporta exclusivamente el id_evento todavía no relacionado.");

        // e3 has origin 2616000004 and was never assigned to the subscriber, so requesting it
        // under ABONADO must raise IllegalStateException. Any other exception escapes and aborts
        // the run, and no exception leaves the flag false, which fails the check.
        boolean falloCerrado = false;
        try {
            libros.prepararExportacionSubconjuntoStreaming(Collections.singletonList(e3.getIdEvento()),
                    ServicioLibroBeldelorXLSX.ContextoSubconjunto.ABONADO, a.getIdAbonado());
        } catch (IllegalStateException esperado) {
            falloCerrado = true;
        }
        comprobar(falloCerrado,
                "Si la pertenencia cambió en SQLite, la exportación falla cerrada antes de escribir el XLSX.");
    }

    /**
     * Collects event ids by walking the streamed source with the traversal that matches the
     * context: 0 for GENERAL, 1 for subscriber relations, and any other value for unassigned
     * events.
     */
    private static List<Integer> recorrerIds(DatosLibroBeldelorXLSXStreaming datos, int modo) throws Exception {
        List<Integer> ids = new ArrayList<>();
        if (modo == 0) {
            datos.getFuenteEventos().recorrerGeneral(evento -> ids.add(evento.getIdEvento()));
        } else if (modo == 1) {
            datos.getFuenteEventos().recorrerRelacionesAbonados((idAbonado, evento) ->
                    ids.add(evento.getIdEvento()));
        } else {
            datos.getFuenteEventos().recorrerSinAsignar(evento -> ids.add(evento.getIdEvento()));
        }
        return ids;
    }

    /**
     * Builds an event whose identifying fields derive from orden: orden 3 gives cell CEL-3,
     * latitude -34.603, start time 20:03:00 and end time 20:03:30. The time text stays well formed
     * only for single-digit orden.
     */
    private static EventoCelda evento(int orden, String origen, String destino) {
        EventoCelda e = new EventoCelda();
        e.setOrden(orden);
        e.setIdCelda("CEL-" + orden);
        e.setLatitud("-34.60" + orden);
        e.setLongitud("-58.38" + orden);
        e.setAzimut("120");
        e.setRadioCobertura("2.5");
        e.setApertura("120");
        e.setOrigen(origen);
        e.setDestino(destino);
        e.setInicio("2026-09-28 20:0" + orden + ":00");
        e.setFin("2026-09-28 20:0" + orden + ":30");
        e.setModoOperacion("LLAMADAS");
        e.setFechaCarga("2026-09-28 20:30:00");
        return e;
    }

    /**
     * The seventeen column headers passed to the paginated table model.
     */
    private static String[] encabezados() {
        return new String[]{"Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia",
                "Latitud", "Longitud", "Azimut", "Radio de Cobertura", "Apertura",
                "Empresa", "Causa", "Origen", "Destino", "Inicio", "Fin"};
    }

    private static void comprobar(boolean condicion, String mensaje) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }

    /**
     * Replaces user.home with a new temporary directory and turns on headless AWT before any table
     * is created, so the JTable in ejecutar needs no display.
     */
    private static void prepararEntornoTemporal() throws Exception {
        hogarOriginal = System.getProperty("user.home");
        hogarTemporal = Files.createTempDirectory("beldelor_prueba_15ce_");
        System.setProperty("user.home", hogarTemporal.toString());
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Restores user.home and deletes the temporary tree. Walking the tree in reverse order visits
     * children before their parent directory, so each directory is already empty when it is
     * deleted. All errors are swallowed, so cleanup never hides the outcome of the test.
     */
    private static void restaurarEntorno() {
        if (hogarOriginal != null) {
            System.setProperty("user.home", hogarOriginal);
        }
        if (hogarTemporal != null && Files.exists(hogarTemporal)) {
            try (Stream<Path> stream = Files.walk(hogarTemporal)) {
                stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (Exception ignorado) {
                    }
                });
            } catch (Exception ignorado) {
            }
        }
    }
}
