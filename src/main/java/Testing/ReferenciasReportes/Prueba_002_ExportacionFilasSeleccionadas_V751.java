/*
 * Runs, from main, a standalone sequence of checks for exporting only chosen event rows. It points
 * user.home at a temporary directory, forces headless AWT and initializes the database, then
 * inserts four cell events and links them to two subscribers. It then verifies which rows each
 * scope picks on a sorted and filtered JTable, the subsets prepared for the general, subscriber
 * and unassigned contexts, the KMZ contexts, and an XLSX that is written and reopened with Apache
 * POI. Every check goes through comprobar, which numbers it in a shared static counter and stops
 * the run at the first failure. The finally block restores user.home and deletes the temporary
 * tree.
 */
package Testing.ReferenciasReportes;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.EventoCeldaDAO;

import Renvatix.ExportadorXLSX;
import Renvatix.ResultadoExportacionXLSX;

import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;
import Modelo.DatosLibroBeldelorXLSX;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelor;

import Servicios.ServicioAbonados;
import Servicios.ServicioExportacionKMZAbonados;
import Servicios.ServicioLibroBeldelorXLSX;
import Servicios.ServicioSeleccionExportacion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Pruebas automatizadas de la exportación parcial a partir de filas
 * seleccionadas y sus contextos KMZ.
 *
 * <p>Las comprobaciones ejercitan la resolución de alcance visual, la
 * generación de subconjuntos de exportación y la creación de contextos KMZ
 * sobre SQLite, un {@code JTable} real y un libro XLSX leído de nuevo desde
 * disco, en modo sin interfaz gráfica.</p>
 */
public final class Prueba_002_ExportacionFilasSeleccionadas_V751 {

    /**
     * Running count of checks, incremented by comprobar before the condition is judged, so a
     * failure message carries the number of the failing check and main prints the total on
     * success.
     */
    private static int comprobaciones;
    /**
     * Temporary directory that user.home points to during the run; the exported workbook is
     * written inside it, so cleanup removes the workbook too.
     */
    private static Path hogarTemporal;
    /**
     * The user.home value captured before redirection and put back by restaurarEntorno.
     */
    private static String hogarOriginal;

    private Prueba_002_ExportacionFilasSeleccionadas_V751() {
    }

    /**
     * The environment is prepared before the database is initialized, so anything that resolves
     * user.home from then on sees the temporary directory; prepararEntornoTemporal sits outside
     * the try, so if it throws, no restoration runs.
     */
    public static void main(String[] args) throws Exception {
        prepararEntornoTemporal();
        try {
            InicializadorBaseDatos.inicializar();
            ejecutarPruebas();
            System.out.println();
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DE EXPORTACIÓN POR FILAS FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            restaurarEntorno();
        }
    }

    private static void ejecutarPruebas() throws Exception {
        // The first check requires the database file path reported by ConexionSQLite to already
        // exist after initialization.
        comprobar(Files.exists(Path.of(ConexionSQLite.obtenerRutaBaseDatos())),
                "La base temporal fue creada.");

        EventoCeldaDAO dao = new EventoCeldaDAO();
        ServicioAbonados abonados = new ServicioAbonados("PRUEBA_2I");
        ServicioLibroBeldelorXLSX libros = new ServicioLibroBeldelorXLSX(dao, abonados);

        // Orders 1 to 4 become column 0 of the table and drive both the sort and the filter below;
        // e1 joins 1111111111 and 2222222222, and e4 uses numbers that no subscriber is given.
        EventoCelda e1 = evento(1, "CEL-1", "1111111111", "2222222222");
        EventoCelda e2 = evento(2, "CEL-2", "7777777777", "3333333333");
        EventoCelda e3 = evento(3, "CEL-3", "2222222222", "4444444444");
        EventoCelda e4 = evento(4, "CEL-4", "5555555555", "6666666666");

        // Insertion gives IDs to these same objects, which the next four checks confirm; the table
        // and every later lookup depend on those IDs.
        dao.insertar(e1);
        dao.insertar(e2);
        dao.insertar(e3);
        dao.insertar(e4);

        comprobar(e1.getIdEvento() != null, "El evento 1 recibió ID.");
        comprobar(e2.getIdEvento() != null, "El evento 2 recibió ID.");
        comprobar(e3.getIdEvento() != null, "El evento 3 recibió ID.");
        comprobar(e4.getIdEvento() != null, "El evento 4 recibió ID.");

        Abonado a = abonados.obtenerOCrearAbonado(
                "1111111111", "ALFA", "Prueba", "PRUEBA_2I");
        Abonado b = abonados.obtenerOCrearAbonado(
                "2222222222", "BETA", "Prueba", "PRUEBA_2I");

        // Registering 7777777777 as an alias of A gives A a second numeric variant besides
        // 1111111111, which the aliasesNumericos check later expects (at least 2).
        abonados.registrarAlias(
                a.getIdAbonado(), "7777777777", "PRUEBA_2I");
        // Manual assignments: A gets e1 and e2, B gets e1 and e3, so e1 is shared and e4 is the
        // only event left unassigned, matching the three counts checked next.
        abonados.asignarEventos(
                a.getIdAbonado(),
                Arrays.asList(e1.getIdEvento(), e2.getIdEvento()),
                "MANUAL",
                null);
        abonados.asignarEventos(
                b.getIdAbonado(),
                Arrays.asList(e1.getIdEvento(), e3.getIdEvento()),
                "MANUAL",
                null);

        comprobar(abonados.contarEventosPorAbonado(a.getIdAbonado()) == 2,
                "El abonado A posee dos eventos.");
        comprobar(abonados.contarEventosPorAbonado(b.getIdAbonado()) == 2,
                "El abonado B posee dos eventos.");
        comprobar(abonados.contarEventosSinAsignar() == 1,
                "Existe un evento SIN ASIGNAR.");

        // Sorting column 0 descending turns model order e1, e2, e3, e4 into view order e4, e3, e2,
        // e1; the selection indices used below are view indices.
        JTable tabla = construirTabla(e1, e2, e3, e4);
        TableRowSorter<ModeloTablaEventosBeldelor> sorter =
                new TableRowSorter<>((ModeloTablaEventosBeldelor) tabla.getModel());
        tabla.setRowSorter(sorter);
        sorter.setSortKeys(Collections.singletonList(
                new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        sorter.sort();

        ServicioSeleccionExportacion seleccion = new ServicioSeleccionExportacion();
        // Selecting view rows 0 and 2 marks e4 and e2, so the expected list [e4, e2] shows the
        // service reads rows in view order and maps them back to model IDs.
        tabla.setRowSelectionInterval(0, 0);
        tabla.addRowSelectionInterval(2, 2);
        List<Integer> idsSeleccionados = seleccion.obtenerIdsEventos(
                tabla,
                ServicioSeleccionExportacion.AlcanceFilas
                        .FILAS_SELECCIONADAS);
        comprobar(idsSeleccionados.equals(Arrays.asList(
                        e4.getIdEvento(),
                        e2.getIdEvento())),
                "Las filas seleccionadas respetan el orden visual.");
        comprobar(!idsSeleccionados.contains(e1.getIdEvento()),
                "La selección no incluye filas no marcadas.");

        tabla.clearSelection();
        // View row 1 holds e3, and going from there to the last view row gives e3, e2, e1.
        tabla.setRowSelectionInterval(1, 1);
        List<Integer> idsDesde = seleccion.obtenerIdsEventos(
                tabla,
                ServicioSeleccionExportacion.AlcanceFilas
                        .DESDE_FILA_ACTIVA);
        comprobar(idsDesde.equals(Arrays.asList(
                        e3.getIdEvento(),
                        e2.getIdEvento(),
                        e1.getIdEvento())),
                "Desde fila activa respeta el orden visible hasta el final.");

        // The selection is still on view row 1, yet the full-tab scope is expected to ignore both
        // selection and sort and return IDs in model insertion order.
        List<Integer> idsCompletos = seleccion.obtenerIdsEventos(
                tabla,
                ServicioSeleccionExportacion.AlcanceFilas
                        .PESTANA_COMPLETA);
        comprobar(idsCompletos.equals(Arrays.asList(
                        e1.getIdEvento(),
                        e2.getIdEvento(),
                        e3.getIdEvento(),
                        e4.getIdEvento())),
                "Pestaña completa recorre el modelo íntegro.");

        // Keeps only rows whose column 0 value is a Number no greater than 3, hiding e4; a
        // non-numeric value is hidden as well. The view becomes e3, e2, e1, so view row 0 is now
        // e3.
        sorter.setRowFilter(new RowFilter<ModeloTablaEventosBeldelor, Integer>() {
            @Override
            public boolean include(
                    Entry<? extends ModeloTablaEventosBeldelor, ? extends Integer> entry) {
                Object valor = entry.getValue(0);
                return valor instanceof Number
                        && ((Number) valor).intValue() <= 3;
            }
        });
        tabla.clearSelection();
        tabla.setRowSelectionInterval(0, 0);

        // Starting at view row 0 yields e3, e2, e1; without the filter, view row 0 would be e4, so
        // its absence here comes from the filter skipping hidden rows.
        List<Integer> idsDesdeFiltrado = seleccion.obtenerIdsEventos(
                tabla,
                ServicioSeleccionExportacion.AlcanceFilas
                        .DESDE_FILA_ACTIVA);
        comprobar(idsDesdeFiltrado.equals(Arrays.asList(
                        e3.getIdEvento(),
                        e2.getIdEvento(),
                        e1.getIdEvento())),
                "Desde fila activa exporta únicamente el tramo visible filtrado.");

        // All four IDs are expected even though the filter hides e4.
        List<Integer> idsCompletosConFiltro = seleccion.obtenerIdsEventos(
                tabla,
                ServicioSeleccionExportacion.AlcanceFilas
                        .PESTANA_COMPLETA);
        comprobar(idsCompletosConFiltro.size() == 4,
                "Pestaña completa ignora el filtro visual.");
        // Clears the filter so the table shows all four rows again; the remaining checks work from
        // IDs, not from the table.
        sorter.setRowFilter(null);

        // IDs are passed as e2 then e1, so finding e2 first shows that the requested order is kept
        // rather than ID or model order.
        DatosLibroBeldelorXLSX general =
                libros.prepararExportacionSubconjunto(
                        Arrays.asList(e2.getIdEvento(), e1.getIdEvento()),
                        ServicioLibroBeldelorXLSX.ContextoSubconjunto.GENERAL,
                        null);
        comprobar(general.getCantidadEventos() == 2,
                "El subconjunto General contiene dos eventos.");
        comprobar(!general.isIncluirPestanas(),
                "General sectorizado no declara asociaciones.");
        comprobar(general.getEventosGeneral().get(0).getIdEvento()
                        .equals(e2.getIdEvento()),
                "General conserva el orden solicitado.");

        // The same two IDs in A's context; both are assigned to A, so the subset is expected to
        // hold one subscriber view with both rows, A's descriptive alias and its numeric variants.
        DatosLibroBeldelorXLSX vistaA =
                libros.prepararExportacionSubconjunto(
                        Arrays.asList(e2.getIdEvento(), e1.getIdEvento()),
                        ServicioLibroBeldelorXLSX.ContextoSubconjunto.ABONADO,
                        a.getIdAbonado());
        comprobar(vistaA.isIncluirPestanas(),
                "El subconjunto de abonado conserva metadatos de relaciones.");
        comprobar(vistaA.getCantidadAbonados() == 1,
                "El subconjunto contiene solo el abonado activo.");
        comprobar(vistaA.getVistasAbonados().get(0).getCantidadEventos() == 2,
                "La pestaña del abonado contiene las dos filas elegidas.");
        comprobar("ALFA".equals(
                        vistaA.getVistasAbonados().get(0)
                                .getAbonado().getAlias()),
                "El alias descriptivo se conserva.");
        comprobar(vistaA.getVistasAbonados().get(0)
                        .getAliasesNumericos().size() >= 2,
                "Las variantes numéricas del abonado se conservan.");

        // e3 is assigned only to B, so requesting it under A must throw IllegalStateException; any
        // other exception type propagates and aborts the run, and no exception leaves the flag
        // false, so the check fails.
        boolean rechazoAbonado = false;
        try {
            libros.prepararExportacionSubconjunto(
                    Collections.singletonList(e3.getIdEvento()),
                    ServicioLibroBeldelorXLSX.ContextoSubconjunto.ABONADO,
                    a.getIdAbonado());
        } catch (IllegalStateException esperado) {
            rechazoAbonado = true;
        }
        comprobar(rechazoAbonado,
                "Se rechaza un evento ajeno a la pestaña del abonado.");

        // e4 is the one unassigned event, so this subset should hold a single unassigned row and
        // no subscriber.
        DatosLibroBeldelorXLSX sinAsignar =
                libros.prepararExportacionSubconjunto(
                        Collections.singletonList(e4.getIdEvento()),
                        ServicioLibroBeldelorXLSX.ContextoSubconjunto.SIN_ASIGNAR,
                        null);
        comprobar(sinAsignar.getEventosSinAsignar().size() == 1,
                "El subconjunto SIN ASIGNAR conserva su vista.");
        comprobar(sinAsignar.getCantidadAbonados() == 0,
                "SIN ASIGNAR no crea un abonado ficticio.");

        // e1 is assigned to A and B, so it must be refused as unassigned, using the same flag
        // pattern as above.
        boolean rechazoSinAsignar = false;
        try {
            libros.prepararExportacionSubconjunto(
                    Collections.singletonList(e1.getIdEvento()),
                    ServicioLibroBeldelorXLSX.ContextoSubconjunto.SIN_ASIGNAR,
                    null);
        } catch (IllegalStateException esperado) {
            rechazoSinAsignar = true;
        }
        comprobar(rechazoSinAsignar,
                "Se rechaza como SIN ASIGNAR un evento relacionado.");

        ServicioExportacionKMZAbonados servicioKMZ =
                new ServicioExportacionKMZAbonados();
        // Reloads e1 and e2 from the database by ID instead of reusing the in-memory objects.
        List<EventoCelda> eventosElegidos =
                dao.listarPorIds(Arrays.asList(
                        e1.getIdEvento(),
                        e2.getIdEvento()));
        // e1 belongs to two subscribers, yet the general context expects exactly one KMZ entry per
        // event, two in all, with colour key GENERAL on the first.
        List<ContextoEventoKMZ> generalKMZ =
                servicioKMZ.contextualizarGeneralSinExpandir(eventosElegidos);
        comprobar(generalKMZ.size() == 2,
                "KMZ desde General no duplica eventos compartidos.");
        comprobar("GENERAL".equals(
                        generalKMZ.get(0).getClaveColor()),
                "KMZ desde General conserva el contexto GENERAL.");

        // Contextualizes the same two events for A with a null third argument; every resulting
        // entry must carry A's ID.
        List<ContextoEventoKMZ> abonadoKMZ =
                servicioKMZ.contextualizarAbonado(
                        eventosElegidos, a, null);
        comprobar(abonadoKMZ.size() == 2,
                "KMZ sectorizado conserva las dos filas de A.");
        comprobar(abonadoKMZ.stream().allMatch(c ->
                        c.getIdAbonado() != null
                                && c.getIdAbonado()
                                .equals(a.getIdAbonado())),
                "Cada representación KMZ conserva el abonado activo.");

        File salida = hogarTemporal
                .resolve("seleccion_abonado.xlsx").toFile();
        // Exports the A subset built above with the same 17 headers used for the table.
        ResultadoExportacionXLSX exportacion =
                new ExportadorXLSX().exportarLibroBeldelor7(
                        vistaA, salida, encabezados());
        comprobar(exportacion.isExitoso(),
                "El libro sectorizado fue generado.");
        comprobar(salida.isFile() && salida.length() > 0,
                "El archivo XLSX sectorizado existe.");

        // The file is reopened from disk with Apache POI; getLastRowNum is zero-based, so 2 means
        // a header plus two data rows and 1 means a header plus one subscriber row.
        try (Workbook wb = WorkbookFactory.create(salida)) {
            Sheet hojaGeneral = wb.getSheet("GENERAL");
            Sheet hojaAbonados = wb.getSheet("ABONADOS");
            // Each sheet's null check comes before its getLastRowNum call, so a missing sheet
            // fails as a numbered check instead of a NullPointerException.
            comprobar(hojaGeneral != null,
                    "El libro contiene GENERAL.");
            comprobar(hojaGeneral.getLastRowNum() == 2,
                    "GENERAL contiene dos filas más el encabezado.");
            comprobar(hojaAbonados != null,
                    "El libro contiene ABONADOS.");
            comprobar(hojaAbonados.getLastRowNum() == 1,
                    "ABONADOS declara una sola persona.");
            comprobar(wb.getSheet("SIN ASIGNAR") == null,
                    "El libro del abonado no agrega SIN ASIGNAR.");
        }
    }

    /**
     * Builds a model with the export's 17 headers and one row per event, registered with its event
     * ID through agregarFilaConId so the selection service can map rows back to IDs. Empty strings
     * fill Calle through Provincia and Empresa and Causa, and the events must already be inserted
     * or their IDs are null.
     */
    private static JTable construirTabla(EventoCelda... eventos) {
        ModeloTablaEventosBeldelor modelo =
                new ModeloTablaEventosBeldelor(encabezados());
        for (EventoCelda evento : eventos) {
            modelo.agregarFilaConId(
                    evento.getIdEvento(),
                    new Object[]{
                            evento.getOrden(),
                            evento.getIdCelda(),
                            "", "", "", "",
                            evento.getLatitud(),
                            evento.getLongitud(),
                            evento.getAzimut(),
                            evento.getRadioCobertura(),
                            evento.getApertura(),
                            "",
                            "",
                            evento.getOrigen(),
                            evento.getDestino(),
                            evento.getInicio(),
                            evento.getFin()
                    }
            );
        }
        return new JTable(modelo);
    }

    /**
     * Creates an unsaved event whose coordinates and times vary with orden, for example orden 3
     * gives latitude -34.603 and longitude -58.383; the minute field stays two digits only for
     * single-digit orden, as with the four events used here.
     */
    private static EventoCelda evento(
            int orden,
            String celda,
            String origen,
            String destino) {
        EventoCelda e = new EventoCelda();
        e.setOrden(orden);
        e.setIdCelda(celda);
        e.setLatitud("-34.60" + orden);
        e.setLongitud("-58.38" + orden);
        e.setAzimut("120");
        e.setRadioCobertura("2.5");
        e.setApertura("120");
        e.setOrigen(origen);
        e.setDestino(destino);
        e.setInicio("2026-07-29 10:0" + orden + ":00");
        e.setFin("2026-07-29 10:0" + orden + ":30");
        e.setModoOperacion("LLAMADAS");
        e.setFechaCarga("2026-07-29 10:10:00");
        return e;
    }

    private static String[] encabezados() {
        return new String[]{
                "Ord.", "Celda", "Calle", "Nro.", "Localidad",
                "Provincia", "Latitud", "Longitud", "Azimut",
                "Radio de Cobertura", "Apertura", "Empresa",
                "Causa", "Origen", "Destino", "Inicio", "Fin"
        };
    }

    /**
     * Counts the check first, then throws AssertionError on a false condition; the explicit throw
     * works whether or not assertions are enabled with -ea. A passing check prints an OK line with
     * its number.
     */
    private static void comprobar(
            boolean condicion, String mensaje) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError(
                    "Comprobación " + comprobaciones + " fallida: " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }

    /**
     * Saves user.home, creates a uniquely named temporary directory and points user.home at it;
     * java.awt.headless is set before any Swing component is created because AWT reads it when the
     * toolkit starts.
     */
    private static void prepararEntornoTemporal()
            throws Exception {
        hogarOriginal = System.getProperty("user.home");
        hogarTemporal = Files.createTempDirectory(
                "beldelor_prueba_exportacion_filas_");
        System.setProperty(
                "user.home", hogarTemporal.toString());
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Restores user.home when it was captured and deletes the temporary tree; java.awt.headless is
     * left as set.
     */
    private static void restaurarEntorno() {
        if (hogarOriginal != null) {
            System.setProperty("user.home", hogarOriginal);
        }

        if (hogarTemporal != null && Files.exists(hogarTemporal)) {
            try (Stream<Path> stream = Files.walk(hogarTemporal)) {
                // Reverse natural order puts each path after its own children, so files and
                // subdirectories are deleted before the directory holding them; a failure on one
                // path is swallowed so the rest continue, and the outer catch covers errors from
                // the walk itself.
                stream.sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (Exception ignorado) {
                                // Borrado complementario.
                            }
                        });
            } catch (Exception ignorado) {
                // Borrado complementario.
            }
        }
    }
}
