/*
 * Runs an end-to-end check of ControladorTabsAbonados against a fresh SQLite database created
 * while user.home points at a temporary directory. main redirects user.home, initializes the
 * database and calls ejecutarPruebas. That method seeds six events and two subscribers, builds a
 * Swing context and runs checks in a fixed order, where each step relies on the database and tab
 * state left by the one before. Every Swing read or write goes through leerEnEdt, and comprobar
 * throws on the first failed check, which main reports and rethrows. A second context is then
 * built over the same database to check what a restart recovers.
 */
package Testing.Abonados;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Controladores.ControladorTabsAbonados;

import Modelo.Abonado;
import Modelo.ModeloTablaEventosBeldelor;

import Servicios.ServicioAbonados;
import Servicios.ServicioEventos;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Prueba integral y aislada del controlador real de tabs.
 *
 * Verifica que:
 * - General y SIN ASIGNAR se muestran como pestañas principales.
 * - Cada abonado activo agrega una única pestaña de acceso.
 * - Las tablas particulares se cargan sin duplicados.
 * - La carga sea diferida y ocurra únicamente al seleccionar la tab.
 * - Un cambio en abonado_evento afecte solamente a los abonados impactados.
 * - Las tablas reutilicen id_evento, columnas nativas y anchos de General.
 * - SIN ASIGNAR pueda detectarse y actualizarse.
 * - Los abonados ocultos mantengan datos e historial en SQLite.
 * - Reiniciar recupere exactamente los abonados activos.
 */
public class Prueba_005_ControladorTabsAbonados_V751 {

    /**
     * Seventeen headers for the General table model; indices 1, 14 and 16 are later changed in
     * General to check that subscriber tables copy its headers and widths.
     */
    private static final String[] ENCABEZADOS = {
        "Ord.",
        "ID Celda",
        "Calle",
        "Nro",
        "Localidad",
        "Provincia",
        "Latitud",
        "Longitud",
        "Azimut",
        "RadioCob",
        "Apertura",
        "Empresa",
        "Expediente",
        "Origen",
        "Destino",
        "Inicio",
        "Fin"
    };

    /**
     * Format for the fecha_carga text written by insertarEvento.
     */
    private static final DateTimeFormatter FORMATO_FECHA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Number of passed checks, incremented only by comprobar after its condition holds; it is
     * static, so it keeps counting across both Swing contexts.
     */
    private static int comprobacionesRealizadas = 0;

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private Prueba_005_ControladorTabsAbonados_V751() {
    }

    public static void main(String[] args) {
        // Set first so the JTabbedPane and JTable objects can be created without a display.
        System.setProperty("java.awt.headless", "true");

        // Kept so finally can restore it; if it was null the property is cleared instead of being
        // set to null.
        String userHomeOriginal = System.getProperty("user.home");
        Path entornoPrueba = null;

        try {
            // A new directory each run; the code never deletes it, so the database path printed at
            // the end stays available for inspection.
            entornoPrueba = Files.createTempDirectory("BELDELOR-PruebaTabsAbonados-");
            // The redirect comes before InicializadorBaseDatos.inicializar, so the run works in
            // the temporary environment and not in the real home directory.
            System.setProperty("user.home", entornoPrueba.toAbsolutePath().toString());

            System.out.println("============================================================");
            System.out.println("PRUEBA AISLADA - TABS DE ABONADOS");
            System.out.println("============================================================");
            System.out.println("Entorno temporal:");
            System.out.println(entornoPrueba.toAbsolutePath());
            System.out.println();

            // Prepares the database before ejecutarPruebas inserts rows straight into
            // eventos_celda.
            InicializadorBaseDatos.inicializar();

            ejecutarPruebas();

            System.out.println();
            System.out.println("============================================================");
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DE TABS FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobacionesRealizadas);
            System.out.println("Base temporal conservada para inspección:");
            System.out.println(ConexionSQLite.obtenerRutaBaseDatos());
            System.out.println("============================================================");

        } catch (Exception e) {
            System.err.println();
            System.err.println("============================================================");
            System.err.println("RESULTADO: LA PRUEBA DE TABS FALLÓ");
            System.err.println("============================================================");
            e.printStackTrace();
            throw new RuntimeException("Falló la prueba aislada de tabs de abonados.", e);
        } finally {
            if (userHomeOriginal == null) {
                System.clearProperty("user.home");
            } else {
                System.setProperty("user.home", userHomeOriginal);
            }

            // The message prints only once the temporary directory exists; if createTempDirectory
            // threw, user.home was never changed.
            if (entornoPrueba != null) {
                System.out.println();
                System.out.println("El user.home original fue restaurado.");
            }
        }
    }

    /**
     * The data set gives Alfa events 1 and 2 and Beta events 2 and 3, so event 2 is shared, and it
     * leaves events 4, 5 and 6 unassigned, which the expected tab titles "General (6)" and "SIN
     * ASIGNAR (3)" rely on.
     */
    private static void ejecutarPruebas() throws Exception {
        // "LLAMADAS" matches the modo_operacion that insertarEvento writes for every event.
        ServicioAbonados servicioAbonados = new ServicioAbonados("LLAMADAS");

        // Alfa keeps its spaced number with its plus sign and an alias; later checks expect both
        // the original number and the alias in its tab title.
        Abonado abonadoAlfa = servicioAbonados.obtenerOCrearAbonado(
                "+54 9 2604 111111",
                "Línea Alfa",
                "",
                "PRUEBA_TABS"
        );
        // Beta has no alias, so its title is checked as the bare number followed by its count,
        // "2604222222 (2)".
        Abonado abonadoBeta = servicioAbonados.obtenerOCrearAbonado(
                "2604222222",
                "",
                "",
                "PRUEBA_TABS"
        );

        // Each call returns the id_evento SQLite generated, and later checks compare table
        // contents against these ids in this order.
        int eventoUno = insertarEvento(1, "CELDA-001", "2604111111", "DESTINO-1");
        int eventoDos = insertarEvento(2, "CELDA-002", "2604111111", "2604222222");
        int eventoTres = insertarEvento(3, "CELDA-003", "2604222222", "DESTINO-3");
        int eventoCuatro = insertarEvento(4, "CELDA-004", "2604111111", "DESTINO-4");
        int eventoCinco = insertarEvento(5, "CELDA-005", "2604333333", "DESTINO-5");
        int eventoSeis = insertarEvento(6, "CELDA-006", "2604444444", "DESTINO-6");

        servicioAbonados.asignarEventos(
                abonadoAlfa.getIdAbonado(),
                Arrays.asList(eventoUno, eventoDos),
                "MANUAL",
                null
        );
        servicioAbonados.asignarEventos(
                abonadoBeta.getIdAbonado(),
                Arrays.asList(eventoDos, eventoTres),
                "MANUAL",
                null
        );

        // Counts are checked in the database before any Swing object exists, so a later title
        // mismatch points at the controller and not at the seed data.
        comprobar(servicioAbonados.contarEventosSinAsignar() == 3,
                "Tres eventos quedaron inicialmente SIN ASIGNAR.");
        comprobar(servicioAbonados.contarEventosPorAbonado(abonadoAlfa.getIdAbonado()) == 2,
                "El abonado Alfa contiene dos relaciones.");
        comprobar(servicioAbonados.contarEventosPorAbonado(abonadoBeta.getIdAbonado()) == 2,
                "El abonado Beta contiene dos relaciones.");

        ContextoSwing contexto = crearContextoSwing();
        ControladorTabsAbonados controlador = contexto.controlador;

        // Four tabs are expected: General, SIN ASIGNAR, Alfa and Beta.
        comprobar(leerEnEdt(() -> contexto.tabs.getTabCount()) == 4,
                "Se crearon General, SIN ASIGNAR y dos abonados.");
        comprobar(tituloContiene(contexto.tabs, "General (6)"),
                "La pestaña General muestra su cantidad.");
        comprobar(tituloContiene(contexto.tabs, "SIN ASIGNAR (3)"),
                "SIN ASIGNAR muestra su cantidad.");
        comprobar(tituloContiene(contexto.tabs, "+54 9 2604 111111"),
                "La pestaña Alfa muestra el número original.");
        comprobar(tituloContiene(contexto.tabs, "Línea Alfa"),
                "La pestaña Alfa muestra su alias opcional.");
        comprobar(tituloContiene(contexto.tabs, "2604222222 (2)"),
                "La pestaña Beta muestra número y cantidad.");

        JTable tablaAlfa = controlador.obtenerTablaAbonado(abonadoAlfa.getIdAbonado());
        JTable tablaBeta = controlador.obtenerTablaAbonado(abonadoBeta.getIdAbonado());
        comprobar(tablaAlfa != null && tablaBeta != null,
                "El controlador conserva las tablas de ambos abonados.");
        // Zero rows right after creation shows that inicializar built the tables without filling
        // them.
        comprobar(leerEnEdt(() -> tablaAlfa.getRowCount()) == 0,
                "Alfa no se cargó durante el arranque.");
        comprobar(leerEnEdt(() -> tablaBeta.getRowCount()) == 0,
                "Beta no se cargó durante el arranque.");
        comprobar(!controlador.estaCargadaPestanaAbonado(abonadoAlfa.getIdAbonado()),
                "El estado inicial de Alfa confirma la carga diferida.");
        comprobar(!controlador.estaCargadaPestanaAbonado(abonadoBeta.getIdAbonado()),
                "El estado inicial de Beta confirma la carga diferida.");

        // Selecting the tab starts the load; esperarCargaSeleccionada must return true within the
        // 5000 bound, otherwise the check fails.
        comprobar(controlador.seleccionarAbonado(abonadoAlfa.getIdAbonado()),
                "Se pudo seleccionar la pestaña Alfa.");
        comprobar(controlador.esperarCargaSeleccionada(5000), "La carga diferida de Alfa terminó.");
        comprobar(leerEnEdt(() -> tablaAlfa.getRowCount()) == 2,
                "Alfa cargó únicamente sus dos eventos.");
        // The hidden ids come back in the order eventoUno, eventoDos, with no others.
        comprobar(idsInternos(tablaAlfa).equals(Arrays.asList(eventoUno, eventoDos)),
                "Alfa conserva los id_evento ocultos correctos.");
        comprobar(leerEnEdt(() -> !tablaAlfa.isCellEditable(0, 0)),
                "Las tablas particulares son de solo lectura.");

        comprobar(controlador.seleccionarAbonado(abonadoBeta.getIdAbonado()),
                "Se pudo seleccionar la pestaña Beta.");
        comprobar(controlador.esperarCargaSeleccionada(5000), "La carga diferida de Beta terminó.");
        // Beta holds eventoDos and eventoTres; eventoDos also stays in Alfa, once in each table.
        comprobar(idsInternos(tablaBeta).equals(Arrays.asList(eventoDos, eventoTres)),
                "Beta contiene sus eventos y comparte uno sin duplicarlo.");
        comprobar(idsInternos(tablaAlfa).contains(eventoDos)
                        && idsInternos(tablaBeta).contains(eventoDos),
                "Un evento puede verse en más de un abonado.");

        // Its return value is not checked; the load is confirmed through esperarCargaSeleccionada
        // instead.
        controlador.seleccionarSinAsignar();
        comprobar(controlador.esperarCargaSeleccionada(5000),
                "La vista SIN ASIGNAR se cargó al seleccionarla.");
        JTable tablaSinAsignar = controlador.obtenerTablaSinAsignar();
        comprobar(leerEnEdt(() -> tablaSinAsignar.getRowCount()) == 3,
                "SIN ASIGNAR cargó únicamente sus tres eventos.");
        comprobar(idsInternos(tablaSinAsignar).equals(
                        Arrays.asList(eventoCuatro, eventoCinco, eventoSeis)),
                "SIN ASIGNAR conserva los id_evento ocultos.");
        // Row 0 is selected because eventoCuatro was checked just above as the first hidden id in
        // SIN ASIGNAR.
        ejecutarEnEdt(() -> tablaSinAsignar.setRowSelectionInterval(0, 0));
        comprobar(Integer.valueOf(eventoCuatro)
                        .equals(controlador.obtenerIdEventoSeleccionado()),
                "El controlador obtiene el id_evento de la fila elegida.");

        // Column 14 ("Destino") and column 16 ("Fin") get new headers, and column 1 gets width
        // 321; sincronizarAparienciaConGeneral must copy all three into Alfa and Beta, which are
        // both loaded by now.
        ejecutarEnEdt(() -> {
            contexto.tablaGeneral.getColumnModel().getColumn(14).setHeaderValue("Tipo");
            contexto.tablaGeneral.getColumnModel().getColumn(16).setHeaderValue("Duración");
            contexto.tablaGeneral.getColumnModel().getColumn(1).setPreferredWidth(321);
        });
        controlador.sincronizarAparienciaConGeneral();
        comprobar("Tipo".equals(leerEnEdt(() ->
                        tablaAlfa.getColumnModel().getColumn(14).getHeaderValue())),
                "Los encabezados dinámicos se sincronizan.");
        comprobar("Duración".equals(leerEnEdt(() ->
                        tablaBeta.getColumnModel().getColumn(16).getHeaderValue())),
                "El encabezado final también se sincroniza.");
        comprobar(leerEnEdt(() ->
                        tablaAlfa.getColumnModel().getColumn(1).getPreferredWidth()) == 321,
                "Los anchos se sincronizan con General.");

        // Giving event 4 to Alfa takes Alfa from 2 to 3 events and SIN ASIGNAR from 3 to 2, and
        // leaves Beta as it was.
        comprobar(servicioAbonados.asignarEvento(
                        eventoCuatro, abonadoAlfa.getIdAbonado(),
                        "MANUAL", null),
                "Se preparó un cambio que afecta solamente a Alfa.");

        // Only Alfa's id is passed. SIN ASIGNAR is still the selected tab, so it reloads at once,
        // while Alfa only goes back to not loaded and Beta must stay loaded.
        controlador.actualizarPestanasAfectadas(Arrays.asList(abonadoAlfa.getIdAbonado()));
        comprobar(controlador.esperarCargaSeleccionada(5000),
                "SIN ASIGNAR se actualizó por la nueva relación.");
        comprobar(leerEnEdt(() -> tablaSinAsignar.getRowCount()) == 2,
                "El evento asignado salió de SIN ASIGNAR.");
        comprobar(controlador.estaCargadaPestanaAbonado(abonadoBeta.getIdAbonado()),
                "Beta no se invalidó por un cambio ajeno.");
        comprobar(!controlador.estaCargadaPestanaAbonado(abonadoAlfa.getIdAbonado()),
                "Alfa quedó pendiente hasta volver a abrirla.");

        // Opening Alfa again triggers the pending reload, which must show three rows and the count
        // "(3)" in its title.
        controlador.seleccionarAbonado(abonadoAlfa.getIdAbonado());
        comprobar(controlador.esperarCargaSeleccionada(5000),
                "Alfa se recargó después de ser afectada.");
        comprobar(leerEnEdt(() -> tablaAlfa.getRowCount()) == 3,
                "Alfa refleja su tercer evento sin reconstruir todas las tabs.");
        comprobar(tituloContiene(contexto.tabs, "Línea Alfa (3)"),
                "El conteo de Alfa se actualizó.");

        // General is selected first, so the SIN ASIGNAR count check further down cannot rely on
        // that tab being open.
        controlador.seleccionarGeneral();
        // Gamma's number matches the origin of eventoCinco; assigning that event takes SIN ASIGNAR
        // from 2 to 1 and gives Gamma one event.
        Abonado abonadoGamma = servicioAbonados.obtenerOCrearAbonado(
                "2604333333",
                "Línea Gamma",
                "",
                "PRUEBA_TABS"
        );
        servicioAbonados.asignarEvento(
                eventoCinco,
                abonadoGamma.getIdAbonado(),
                "MANUAL",
                null
        );
        // Gamma has no tab yet; passing its id must add a tab titled with alias and count "(1)".
        controlador.actualizarPestanasAfectadas(Arrays.asList(abonadoGamma.getIdAbonado()));
        comprobar(controlador.obtenerTablaAbonado(abonadoGamma.getIdAbonado()) != null,
                "Un abonado nuevo agregó solamente su pestaña.");
        comprobar(tituloContiene(contexto.tabs, "Línea Gamma (1)"),
                "La pestaña nueva muestra alias y conteo.");
        comprobar(tituloContiene(contexto.tabs, "SIN ASIGNAR (1)"),
                "SIN ASIGNAR actualizó el conteo sin abrirse.");

        // Hiding only removes the tab: the checks below read the database and expect Beta still
        // active with its two relations.
        comprobar(controlador.ocultarPestanaAbonado(abonadoBeta.getIdAbonado()),
                "La pestaña Beta se ocultó visualmente.");
        comprobar(controlador.obtenerTablaAbonado(abonadoBeta.getIdAbonado()) == null,
                "Beta ya no tiene una pestaña visible.");
        comprobar(servicioAbonados.obtenerPorId(abonadoBeta.getIdAbonado()).isActivo(),
                "Ocultar no desactivó el abonado.");
        comprobar(servicioAbonados.contarEventosPorAbonado(abonadoBeta.getIdAbonado()) == 2,
                "Ocultar no eliminó sus relaciones.");

        // The restored tab is expected to start empty again, so showing it does not load its rows.
        comprobar(controlador.mostrarPestanaAbonado(abonadoBeta.getIdAbonado()),
                "La pestaña oculta se pudo volver a mostrar.");
        comprobar(leerEnEdt(() -> controlador
                        .obtenerTablaAbonado(abonadoBeta.getIdAbonado())
                        .getRowCount()) == 0,
                "La pestaña restaurada continúa usando carga diferida.");

        // After deactivating Gamma in the database, actualizarPestanaAbonado must remove its tab,
        // while obtenerPorId still finds the record.
        comprobar(servicioAbonados.desactivarAbonado(abonadoGamma.getIdAbonado()),
                "Gamma se desactivó mediante el servicio.");
        controlador.actualizarPestanaAbonado(abonadoGamma.getIdAbonado());
        comprobar(controlador.obtenerTablaAbonado(abonadoGamma.getIdAbonado()) == null,
                "Un abonado desactivado dejó de mostrarse.");
        comprobar(servicioAbonados.obtenerPorId(abonadoGamma.getIdAbonado()) != null,
                "Desactivar no eliminó el abonado persistido.");

        // After cerrar only one tab is left, the General tab added by crearContextoSwing.
        controlador.cerrar();
        comprobar(leerEnEdt(() -> contexto.tabs.getTabCount()) == 1,
                "Cerrar el controlador deja solamente la pestaña General.");

        // A second context over the same database plays the role of a restart: active Alfa and
        // Beta give 4 tabs, and deactivated Gamma gets none.
        ContextoSwing contextoReinicio = crearContextoSwing();
        ControladorTabsAbonados controladorReinicio = contextoReinicio.controlador;
        comprobar(leerEnEdt(() -> contextoReinicio.tabs.getTabCount()) == 4,
                "Al reiniciar se recuperaron los dos abonados activos.");
        comprobar(controladorReinicio.obtenerTablaAbonado(abonadoAlfa.getIdAbonado()) != null,
                "Alfa se recuperó desde SQLite al reiniciar.");
        comprobar(controladorReinicio.obtenerTablaAbonado(abonadoBeta.getIdAbonado()) != null,
                "Beta se recuperó desde SQLite al reiniciar.");
        comprobar(controladorReinicio.obtenerTablaAbonado(abonadoGamma.getIdAbonado()) == null,
                "Gamma desactivado no reapareció al reiniciar.");
        // After the restart the subscriber tables are again created without loading their rows.
        comprobar(!controladorReinicio.estaCargadaPestanaAbonado(abonadoAlfa.getIdAbonado()),
                "El reinicio tampoco cargó todos los registros particulares.");

        controladorReinicio.cerrar();
    }

    /**
     * Builds everything on the event dispatch thread: a read-only General table with zero rows,
     * added as the first tab and filled by ServicioEventos before the controller is created and
     * initialized with the tab pane, its scroll pane and the table.
     */
    private static ContextoSwing crearContextoSwing() {
        return leerEnEdt(() -> {
            // A 0 by 17 array gives a model with no rows and one column per header.
            DefaultTableModel modelo = new DefaultTableModel(
                    new Object[0][ENCABEZADOS.length],
                    ENCABEZADOS
            ) {
                // Every General cell is read-only.
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };

            JTable tablaGeneral = new JTable(modelo);
            // Columns are not resized automatically to fit the viewport, so their widths stay as
            // set.
            tablaGeneral.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            JScrollPane contenedorGeneral = new JScrollPane(tablaGeneral);

            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab("General", contenedorGeneral);

            new ServicioEventos().cargarBaseEnTabla(tablaGeneral);

            ControladorTabsAbonados controlador = new ControladorTabsAbonados(
                    tabs,
                    contenedorGeneral,
                    tablaGeneral
            );
            controlador.inicializar();

            return new ContextoSwing(tabs, tablaGeneral, controlador);
        });
    }

    /**
     * Inserts one event with only six columns set, leaving the rest to the table's defaults, and
     * returns its generated id. last_insert_rowid is scoped to the SQLite connection, so it is
     * read on the same connection that ran the insert.
     */
    private static int insertarEvento(
            int orden,
            String idCelda,
            String origen,
            String destino
    ) throws Exception {
        String sql = "INSERT INTO eventos_celda ("
                + "orden, id_celda, origen, destino, modo_operacion, fecha_carga"
                + ") VALUES (?, ?, ?, ?, ?, ?);";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, orden);
            ps.setString(2, idCelda);
            ps.setString(3, origen);
            ps.setString(4, destino);
            ps.setString(5, "LLAMADAS");
            ps.setString(6, LocalDateTime.now().format(FORMATO_FECHA));
            ps.executeUpdate();

            try (PreparedStatement psId = con.prepareStatement(
                    "SELECT last_insert_rowid() AS id_evento;"
            );
                 ResultSet rs = psId.executeQuery()) {
                // No row means the insert id could not be read, and the run fails here instead of
                // using a wrong id.
                if (!rs.next()) {
                    throw new IllegalStateException(
                            "SQLite no devolvió el id_evento insertado."
                    );
                }
                return rs.getInt("id_evento");
            }
        }
    }

    /**
     * Reads the hidden id_evento list of a table on the event dispatch thread. The type check is
     * itself a comprobar, so each call also raises the count of passed checks.
     */
    private static List<Integer> idsInternos(JTable tabla) {
        return leerEnEdt(() -> {
            comprobar(tabla.getModel() instanceof ModeloTablaEventosBeldelor,
                    "La tabla utiliza el modelo con id_evento oculto.");
            return ((ModeloTablaEventosBeldelor) tabla.getModel()).obtenerIdsEventos();
        });
    }

    /**
     * Matches by substring, so "Línea Alfa (3)" passes when the title holds more text around it;
     * null titles are skipped, and with no match the result is false.
     */
    private static boolean tituloContiene(JTabbedPane tabs, String texto) {
        return leerEnEdt(() -> {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                String titulo = tabs.getTitleAt(i);
                if (titulo != null && titulo.contains(texto)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * The count rises only after the condition holds, so the final total is the number of checks
     * that passed.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException("COMPROBACIÓN FALLIDA: " + mensaje);
        }

        comprobacionesRealizadas++;
        System.out.println("[OK " + comprobacionesRealizadas + "] " + mensaje);
    }

    /**
     * Lets a Runnable use the same thread handling and error rethrowing as leerEnEdt.
     */
    private static void ejecutarEnEdt(Runnable accion) {
        leerEnEdt(() -> {
            accion.run();
            return null;
        });
    }

    /**
     * On the event dispatch thread the task runs directly, because invokeAndWait cannot be called
     * from that thread. Otherwise any Throwable is caught inside the task and rethrown on the
     * caller's thread; RuntimeExceptions such as the IllegalStateException from comprobar keep
     * their type and message, and everything else is wrapped.
     */
    private static <T> T leerEnEdt(Callable<T> accion) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return accion.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        AtomicReference<T> resultado = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();

        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    resultado.set(accion.call());
                } catch (Throwable e) {
                    error.set(e);
                }
            });
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the exception is raised, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }

        if (error.get() != null) {
            if (error.get() instanceof RuntimeException) {
                throw (RuntimeException) error.get();
            }
            throw new RuntimeException(error.get());
        }

        // May be null, as with every task passed in by ejecutarEnEdt.
        return resultado.get();
    }

    /**
     * Holds the three objects crearContextoSwing builds together; tablaGeneral stays reachable so
     * the test can later change its headers and widths.
     */
    private static class ContextoSwing {
        private final JTabbedPane tabs;
        private final JTable tablaGeneral;
        private final ControladorTabsAbonados controlador;

        private ContextoSwing(
                JTabbedPane tabs,
                JTable tablaGeneral,
                ControladorTabsAbonados controlador
        ) {
            this.tabs = tabs;
            this.tablaGeneral = tablaGeneral;
            this.controlador = controlador;
        }
    }
}
