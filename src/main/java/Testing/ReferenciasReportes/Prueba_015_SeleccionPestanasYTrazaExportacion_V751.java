/*
 * Checks headlessly, against a throwaway database, that selecting rows in a subscriber tab or in
 * the SIN ASIGNAR tab survives the controller's preparation step and yields the expected event
 * ids. main points user.home at a temporary directory before the database is initialized, restores
 * it in finally, and deletes the directory. ejecutarPruebas inserts three events and assigns the
 * first two to one subscriber. It builds the tab controller over a general table loaded from the
 * database, selects rows, and reads ids through ServicioSeleccionExportacion. It ends with
 * reflective checks on the forensic trace API, and every check goes through comprobar, which
 * numbers it and stops the run at the first failure.
 */
package Testing.ReferenciasReportes;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Controladores.ControladorTabsAbonados;

import DAO.EventoCeldaDAO;

import Modelo.Abonado;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelor;

import Servicios.ResultadoValidacionExportacion;
import Servicios.ServicioAbonados;
import Servicios.ServicioEventos;
import Servicios.ServicioModoForense;
import Servicios.ServicioSeleccionExportacion;
import Servicios.ServicioTrazabilidadExportacionForense;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Verifica sin interfaz grafica visible la ruta de seleccion en pestañas:
 * abonado propio -> SIN ASIGNAR -> preparacion de la tabla marcada,
 * y la traza del alcance de exportacion.
 */
public final class Prueba_015_SeleccionPestanasYTrazaExportacion_V751 {
    /**
     * Running count of checks, used both to number each message and in the final summary.
     */
    private static int comprobaciones;
    private static Path hogarTemporal;
    /**
     * Saved before user.home is overridden; a null value means restaurarEntorno leaves the
     * property untouched.
     */
    private static String hogarOriginal;

    private Prueba_015_SeleccionPestanasYTrazaExportacion_V751() { }

    public static void main(String[] args) throws Exception {
        // Set first, before any Swing component is created, so AWT starts headless; JTable and
        // JTabbedPane work without a display.
        System.setProperty("java.awt.headless", "true");
        prepararEntornoTemporal();
        // The finally block restores user.home and removes the temporary directory even when a
        // check throws.
        try {
            InicializadorBaseDatos.inicializar();
            ejecutarPruebas();
            System.out.println();
            System.out.println(
                    "RESULTADO: LA SELECCIÓN EN PESTAÑAS Y LA TRAZA DE ALCANCE FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            restaurarEntorno();
        }
    }

    private static void ejecutarPruebas() throws Exception {
        comprobar(
                Files.exists(Path.of(ConexionSQLite.obtenerRutaBaseDatos())),
                "La base temporal fue creada.");

        EventoCeldaDAO dao = new EventoCeldaDAO();
        ServicioAbonados abonados = new ServicioAbonados("PRUEBA_2I_CORR_01");

        // e1 and e2 share the origin later used for the subscriber and are assigned to it; e3 is
        // left out, so it is the only event expected under SIN ASIGNAR.
        EventoCelda e1 = evento(1, "CEL-1", "1111111111", "2222222222");
        EventoCelda e2 = evento(2, "CEL-2", "1111111111", "3333333333");
        EventoCelda e3 = evento(3, "CEL-3", "4444444444", "5555555555");
        dao.insertar(e1);
        dao.insertar(e2);
        dao.insertar(e3);

        Abonado a = abonados.obtenerOCrearAbonado(
                "1111111111",
                "ALFA",
                "",
                "PRUEBA_2I_CORR_01");
        // The two ids listed here are the rows the subscriber tab is expected to show.
        abonados.asignarEventos(
                a.getIdAbonado(),
                Arrays.asList(e1.getIdEvento(), e2.getIdEvento()),
                "MANUAL",
                null);

        // The general table is loaded from the database and placed in its tab before the
        // controller is built, since the controller is handed that tab pane, scroll and table.
        JTabbedPane tabs = new JTabbedPane();
        JTable tablaGeneral = construirTablaVacia();
        new ServicioEventos().cargarBaseEnTabla(tablaGeneral);
        JScrollPane scrollGeneral = new JScrollPane(tablaGeneral);
        tabs.addTab("General", scrollGeneral);
        ControladorTabsAbonados controlador = new ControladorTabsAbonados(
                tabs,
                scrollGeneral,
                tablaGeneral);
        controlador.inicializar();

        comprobar(
                controlador.seleccionarAbonado(a.getIdAbonado()),
                "Se seleccionó la pestaña del abonado.");
        JTable tablaAbonado = controlador.prepararTablaAbonadoParaConsulta(
                a.getIdAbonado());
        comprobar(
                tablaAbonado != null && tablaAbonado.getRowCount() == 2,
                "La pestaña del abonado contiene dos eventos.");

        // Selection changes run on the event thread, and invokeAndWait blocks until they finish so
        // the checks below see them; adding row 0 then row 1 leaves row 1 as the lead.
        SwingUtilities.invokeAndWait(() -> {
            tablaAbonado.clearSelection();
            tablaAbonado.addRowSelectionInterval(0, 0);
            tablaAbonado.addRowSelectionInterval(1, 1);
        });
        comprobar(
                tablaAbonado.getSelectedRowCount() == 2,
                "Se marcaron dos filas del abonado.");
        comprobar(
                tablaAbonado.getSelectionModel().getLeadSelectionIndex() == 1,
                "La segunda fila quedó como fila activa.");

        // Export ids are read from whatever table this returns, so it must be the same loaded
        // instance with its selection and lead intact; a different or reset table would lose the
        // marked rows.
        JTable preparada = controlador.prepararTablaSeleccionadaParaConsulta();
        comprobar(
                preparada == tablaAbonado,
                "Preparar la pestaña devuelve la misma JTable cargada.");
        comprobar(
                preparada.getSelectedRowCount() == 2,
                "Preparar la pestaña no elimina la selección.");
        comprobar(
                preparada.getSelectionModel().getLeadSelectionIndex() == 1,
                "Preparar la pestaña conserva la fila activa.");

        // List.equals also compares order, so the ids must come back in row order, e1 then e2.
        List<Integer> idsSeleccionados = new ServicioSeleccionExportacion()
                .obtenerIdsEventos(
                        preparada,
                        ServicioSeleccionExportacion.AlcanceFilas
                                .FILAS_SELECCIONADAS);
        comprobar(
                idsSeleccionados.equals(
                        Arrays.asList(e1.getIdEvento(), e2.getIdEvento())),
                "La selección del abonado conserva los id_evento correctos.");

        // Same flow for the unassigned tab, which must hold just e3.
        controlador.seleccionarSinAsignar();
        JTable tablaSinAsignar = controlador.prepararTablaSinAsignarParaConsulta();
        comprobar(
                tablaSinAsignar != null && tablaSinAsignar.getRowCount() == 1,
                "SIN ASIGNAR contiene el evento correspondiente.");
        // setRowSelectionInterval replaces any prior selection with row 0 alone.
        SwingUtilities.invokeAndWait(() -> tablaSinAsignar.setRowSelectionInterval(0, 0));
        JTable sinAsignarPreparada = controlador.prepararTablaSeleccionadaParaConsulta();
        comprobar(
                sinAsignarPreparada.getSelectedRowCount() == 1,
                "Preparar SIN ASIGNAR tampoco elimina la selección.");
        List<Integer> idsSinAsignar = new ServicioSeleccionExportacion()
                .obtenerIdsEventos(
                        sinAsignarPreparada,
                        ServicioSeleccionExportacion.AlcanceFilas
                                .FILAS_SELECCIONADAS);
        comprobar(
                idsSinAsignar.equals(Arrays.asList(e3.getIdEvento())),
                "SIN ASIGNAR conserva su id_evento seleccionado.");

        // getMethod throws NoSuchMethodException when this seven-parameter public overload is
        // absent, so reaching the check already means it exists.
        Method sobrecarga = ServicioTrazabilidadExportacionForense.class.getMethod(
                "prepararExportacion",
                String.class,
                String.class,
                String.class,
                File.class,
                int.class,
                ResultadoValidacionExportacion.class,
                String.class);
        comprobar(
                sobrecarga != null,
                "La trazabilidad acepta el detalle canónico del alcance.");

        // getDeclaredMethod also finds non-public methods of the class itself, and setAccessible
        // lets invoke call it regardless of its access level.
        Method extractor = ServicioModoForense.class.getDeclaredMethod(
                "extraerDetalleAlcanceExportacion",
                String.class);
        extractor.setAccessible(true);
        // The input wraps the canonical line between one unrelated line before and one after; the
        // result is expected to start at the ALCANCE_EXPORTACION_V1 marker, so the leading
        // observation must be dropped.
        String alcanceExtraido = (String) extractor.invoke(
                new ServicioModoForense(),
                "Observación previa\nALCANCE_EXPORTACION_V1; "
                        + "eventos_unicos=2; ids_evento_sha256=abc\n"
                        + "Otra línea");
        comprobar(
                alcanceExtraido.startsWith("ALCANCE_EXPORTACION_V1"),
                "La cadena forense extrae únicamente el alcance canónico.");

        controlador.cerrar();
    }

    /**
     * Headers in the order expected by ModeloTablaEventosBeldelor; the general tab is filled from
     * the database afterwards.
     */
    private static JTable construirTablaVacia() {
        Object[] columnas = {
                "Ord.", "ID Celda", "Calle", "Nro", "Localidad", "Provincia",
                "Latitud", "Longitud", "Azimut", "RadioCob", "Apertura",
                "Empresa", "Expediente", "Origen", "Destino",
                "Inicio", "Fin"
        };
        return new JTable(new ModeloTablaEventosBeldelor(columnas));
    }

    /**
     * orden is folded into the street, number, coordinates and times so the three events differ;
     * it must stay a single digit, e.g. orden 3 gives a start of 10:00:03, while 12 would give
     * 10:00:012.
     */
    private static EventoCelda evento(
            int orden,
            String celda,
            String origen,
            String destino) {
        EventoCelda e = new EventoCelda();
        e.setOrden(orden);
        e.setIdCelda(celda);
        e.setCalle("CALLE " + orden);
        e.setNro(String.valueOf(orden));
        e.setLocalidad("LOCALIDAD");
        e.setProvincia("PROVINCIA");
        e.setLatitud("-34.600" + orden);
        e.setLongitud("-58.400" + orden);
        e.setAzimut("120");
        e.setRadioCobertura("1.5");
        e.setApertura("60");
        e.setEmpresa("EMPRESA");
        e.setExpediente("PRUEBA");
        e.setOrigen(origen);
        e.setDestino(destino);
        e.setInicio("2026-07-28 10:00:0" + orden);
        e.setFin("2026-07-28 10:01:0" + orden);
        e.setModoOperacion("LLAMADAS");
        e.setFechaCarga("2026-07-28 10:05:00");
        return e;
    }

    /**
     * The counter is raised before the test so a failure message carries the number of the check
     * that failed; AssertionError is thrown explicitly, so it does not depend on the -ea flag.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError(
                    "Comprobación " + comprobaciones + " fallida: " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }

    private static void prepararEntornoTemporal() throws Exception {
        hogarOriginal = System.getProperty("user.home");
        hogarTemporal = Files.createTempDirectory("beldelor_prueba_seleccion_pestanas_");
        System.setProperty("user.home", hogarTemporal.toString());
    }

    /**
     * Runs from finally, so it restores the property first and tolerates a directory that was
     * never created.
     */
    private static void restaurarEntorno() {
        if (hogarOriginal != null) {
            System.setProperty("user.home", hogarOriginal);
        }
        if (hogarTemporal == null || !Files.exists(hogarTemporal)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(hogarTemporal)) {
            // Sorting paths in reverse puts children before their parent directories, so each
            // directory is already empty when it is deleted.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    // Errors are swallowed per path so one locked file does not stop the rest from
                    // being removed.
                    Files.deleteIfExists(path);
                } catch (Exception ignorar) {
                    // La limpieza no oculta el resultado funcional de la prueba.
                }
            });
        } catch (Exception ignorar) {
            // Si el temporal queda bloqueado, se puede eliminar de forma manual.
        }
    }
}
