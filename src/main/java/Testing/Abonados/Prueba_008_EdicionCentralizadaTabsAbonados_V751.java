/*
 * Runs an end-to-end check, launched from main, of central editing of events and the subscriber
 * tabs, working on a throwaway home directory and a freshly initialized database. ejecutarPruebas
 * inserts three events, links them to subscribers by their Origen and Destino numbers, then edits,
 * bulk-reconciles and deletes through ServicioEdicionCentralizadaEventosAbonados. After each step
 * it reads the stored rows back to confirm the expected relations, active flags and order numbers.
 * probarSeleccionDesdePestanas then builds a General table and a ControladorTabsAbonados to check
 * selection, lazy loading and hiding of tabs. Every assertion goes through comprobar, which
 * numbers it and stops the run at the first failure.
 */
package Testing.Abonados;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Controladores.ControladorTabsAbonados;

import DAO.EventoCeldaDAO;

import Modelo.Abonado;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelor;

import Servicios.ServicioAbonados;
import Servicios.ServicioEdicionCentralizadaEventosAbonados;
import Servicios.ServicioEventos;
import Servicios.ServicioTabla;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Verifica la BELDELOR V.7.5.1.
 *
 * <p>La prueba cubre la edición de la fila General, la eliminación compartida,
 * el reemplazo de Origen/Destino, la reconciliación masiva, el vínculo entre
 * una pestaña de abonado y su id_evento oculto, y la selección independiente
 * dentro de una tabla de pestaña.</p>
 */
public class Prueba_008_EdicionCentralizadaTabsAbonados_V751 {

    /**
     * Counts every assertion made, including a failing one. main prints the final value as the
     * total of checks performed.
     */
    private static int comprobacionesRealizadas;

    private Prueba_008_EdicionCentralizadaTabsAbonados_V751() {
        // Clase utilitaria.
    }

    /**
     * user.home is redirected before the database is initialized, and it is restored in the
     * finally block whether the run passes or fails.
     */
    public static void main(String[] args) {
        String userHomeOriginal = System.getProperty("user.home");
        Path entornoPrueba = null;

        try {
            // The headless flag has to be set before any Swing class initializes AWT, or it has no
            // effect on the later JTable and JTabbedPane.
            System.setProperty("java.awt.headless", "true");
            entornoPrueba = Files.createTempDirectory("beldelor-prueba-edicion-tabs-");
            // The temporary directory is left in place after the run; only the property is put
            // back.
            System.setProperty("user.home", entornoPrueba.toAbsolutePath().toString());

            InicializadorBaseDatos.inicializar();
            ejecutarPruebas();

            System.out.println();
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DE EDICION CENTRALIZADA Y PESTANAS FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobacionesRealizadas);

        } catch (Exception e) {
            System.err.println();
            System.err.println("RESULTADO: LA PRUEBA DE EDICION CENTRALIZADA FALLO");
            e.printStackTrace();
            // Rethrowing after printing makes an uncaught exception leave main, so a failed run
            // ends with a non-zero exit status instead of looking like a pass.
            throw new RuntimeException("Fallo la prueba de edición centralizada.", e);

        } finally {
            // If user.home was unset at start, getProperty returned null, and setProperty would
            // reject that value, so the property is cleared instead.
            if (userHomeOriginal == null) {
                System.clearProperty("user.home");
            } else {
                System.setProperty("user.home", userHomeOriginal);
            }
        }
    }

    /**
     * The steps depend on each other. Relations, active flags and order numbers left by one block
     * are the starting state for the next, so blocks cannot be reordered or run alone.
     */
    private static void ejecutarPruebas() throws Exception {
        EventoCeldaDAO dao = new EventoCeldaDAO();
        ServicioEventos servicioEventos = new ServicioEventos();
        ServicioAbonados servicioAbonados = new ServicioAbonados("PRUEBA_EDICION_CENTRALIZADA");
        ServicioEdicionCentralizadaEventosAbonados servicio =
                new ServicioEdicionCentralizadaEventosAbonados(servicioEventos, servicioAbonados);

        // Events get orders 1, 2 and 3. The first two share Origen 1111111111, and the third
        // matches no subscriber that is ever created.
        EventoCelda eventoCompartido = nuevoEvento(1, "CELDA-001", "1111111111", "2222222222");
        EventoCelda eventoUno = nuevoEvento(2, "CELDA-002", "1111111111", "3333333333");
        EventoCelda eventoSinAsignar = nuevoEvento(3, "CELDA-003", "4444444444", "5555555555");

        dao.insertar(eventoCompartido);
        dao.insertar(eventoUno);
        dao.insertar(eventoSinAsignar);

        comprobar(eventoCompartido.getIdEvento() != null, "El primer evento recibió id_evento.");
        comprobar(eventoUno.getIdEvento() != null, "El segundo evento recibió id_evento.");
        comprobar(eventoSinAsignar.getIdEvento() != null, "El tercer evento recibió id_evento.");
        // The counts are exact, so the database must be empty after initialization for this to
        // hold.
        comprobar(dao.contar() == 3, "La base contiene los tres eventos iniciales.");

        Abonado abonadoUno = servicioAbonados.obtenerOCrearAbonado(
                "1111111111", "ABONADO UNO", "", "PRUEBA");
        Abonado abonadoDos = servicioAbonados.obtenerOCrearAbonado(
                "2222222222", "ABONADO DOS", "", "PRUEBA");

        comprobar(abonadoUno.getIdAbonado() != null, "Se creó el primer abonado.");
        comprobar(abonadoDos.getIdAbonado() != null, "Se creó el segundo abonado.");

        // Subscriber uno is linked to both events that carry its number. Subscriber dos is then
        // linked to the shared event through its Destino, which gives that event two relation
        // rows.
        servicioAbonados.asignarEventos(abonadoUno.getIdAbonado(),
                Arrays.asList(eventoCompartido.getIdEvento(), eventoUno.getIdEvento()),
                "MANUAL", null);
        servicioAbonados.asignarEvento(eventoCompartido.getIdEvento(), abonadoDos.getIdAbonado(),
                "MANUAL", null);

        comprobar(contarRelaciones(eventoCompartido.getIdEvento()) == 2,
                "El evento compartido posee dos relaciones.");
        comprobar(servicioAbonados.contarEventosPorAbonado(abonadoUno.getIdAbonado()) == 2,
                "El primer abonado posee dos eventos.");
        comprobar(servicioAbonados.contarEventosPorAbonado(abonadoDos.getIdAbonado()) == 1,
                "El segundo abonado posee un evento.");

        // Mode, load date and order are captured before editing so the test can show that
        // actualizarEvento leaves these non-visible fields untouched.
        String modoOriginal = eventoCompartido.getModoOperacion();
        String fechaOriginal = eventoCompartido.getFechaCarga();
        Integer ordenOriginal = eventoCompartido.getOrden();

        // The sixteen text arguments follow the table header order after Ord. The shared event
        // keeps Origen 1111111111 but Destino changes from 2222222222 to 9999999999. Subscriber
        // dos no longer matches, so one relation should be withdrawn.
        ServicioEdicionCentralizadaEventosAbonados.ResultadoEdicion primeraEdicion =
                servicio.actualizarEvento(
                        eventoCompartido.getIdEvento(),
                        "CELDA-001-EDITADA",
                        "CALLE EDITADA",
                        "10",
                        "LOCALIDAD EDITADA",
                        "PROVINCIA EDITADA",
                        "-34.1000",
                        "-68.1000",
                        "90",
                        "1.5",
                        "120",
                        "EMPRESA",
                        "CAUSA",
                        "1111111111",
                        "9999999999",
                        "2026-07-24 10:00:00",
                        "2026-07-24 10:01:00"
                );

        EventoCelda editado = dao.obtenerPorId(eventoCompartido.getIdEvento());
        comprobar(editado != null, "El evento editado continúa almacenado.");
        comprobar(eventoCompartido.getIdEvento().equals(editado.getIdEvento()),
                "La edición conservó id_evento.");
        comprobar(ordenOriginal.equals(editado.getOrden()),
                "La edición conservó el orden original.");
        comprobar(modoOriginal.equals(editado.getModoOperacion()),
                "La edición conservó el modo de operación.");
        comprobar(fechaOriginal.equals(editado.getFechaCarga()),
                "La edición conservó la fecha de carga.");
        comprobar("CELDA-001-EDITADA".equals(editado.getIdCelda()),
                "La edición actualizó los datos visibles.");

        // Trace: two relations before the edit, one withdrawn, one left (uno). Dos loses its only
        // event and is expected to become inactive, while uno still counts two events.
        comprobar(primeraEdicion.getRelacionesRetiradas() == 1,
                "La edición retiró la relación incompatible.");
        comprobar(contarRelaciones(eventoCompartido.getIdEvento()) == 1,
                "El evento conserva solamente la relación compatible.");
        comprobar(servicioAbonados.contarEventosPorAbonado(abonadoUno.getIdAbonado()) == 2,
                "La relación compatible del primer abonado se conservó.");
        comprobar(!servicioAbonados.obtenerPorId(abonadoDos.getIdAbonado()).isActivo(),
                "El segundo abonado quedó inactivo al perder su último evento.");

        // Subscriber tres is created before the second edit, so that edit can find a match for the
        // new Origen 7777777777.
        Abonado abonadoTres = servicioAbonados.obtenerOCrearAbonado(
                "7777777777", "ABONADO TRES", "", "PRUEBA");
        comprobar(abonadoTres.getIdAbonado() != null, "Se creó el abonado que coincide con el nuevo Origen.");

        // Event two moves from Origen 1111111111 to 7777777777 and Destino 8888888888. Uno's link
        // is withdrawn and tres's is added. Nobody owns 8888888888 yet, so exactly one relation is
        // added.
        ServicioEdicionCentralizadaEventosAbonados.ResultadoEdicion segundaEdicion =
                servicio.actualizarEvento(
                        eventoUno.getIdEvento(),
                        "CELDA-002",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "7777777777",
                        "8888888888",
                        "",
                        ""
                );

        comprobar(segundaEdicion.getRelacionesRetiradas() == 1,
                "La segunda edición retiró su relación incompatible.");
        comprobar(segundaEdicion.getRelacionesAgregadas() == 1,
                "La segunda edición incorporó la relación del nuevo Origen.");
        comprobar(contarRelaciones(eventoUno.getIdEvento()) == 1,
                "El segundo evento conserva la nueva relación centralizada.");
        comprobar(servicioAbonados.contarEventosPorAbonado(abonadoTres.getIdAbonado()) == 1,
                "El nuevo abonado recibió el evento editado.");
        // At this point the shared event belongs to uno and event two to tres. Only the third
        // event, whose numbers match no subscriber, remains without a relation.
        comprobar(servicioEventos.contarEventosSinAsignar() == 1,
                "Solo el evento realmente no relacionado quedó SIN ASIGNAR.");
        comprobar(servicioAbonados.obtenerPorId(abonadoUno.getIdAbonado()).isActivo(),
                "El primer abonado sigue activo por el evento compartido.");

        // Subscriber cuatro is created only now, after the second edit, so the bulk reconciliation
        // below is the step that has to link it.
        Abonado abonadoCuatro = servicioAbonados.obtenerOCrearAbonado(
                "8888888888", "ABONADO CUATRO", "", "PRUEBA");
        comprobar(abonadoCuatro.getIdAbonado() != null,
                "Se creó el abonado para la reconciliación masiva.");

        // The row is changed directly through the DAO, as a bulk replace on General would do. That
        // leaves the relation to tres stale until reconcilation runs over the listed ids.
        EventoCelda eventoReemplazado = dao.obtenerPorId(eventoUno.getIdEvento());
        eventoReemplazado.setOrigen("8888888888");
        eventoReemplazado.setDestino("9999999999");
        comprobar(dao.actualizarPorId(eventoReemplazado),
                "El reemplazo masivo simuló el cambio en General.");

        ServicioEdicionCentralizadaEventosAbonados.ResultadoReconciliacion reconciliacion =
                servicio.reconciliarRelacionesEventos(
                        Arrays.asList(eventoUno.getIdEvento())
                );

        // Trace: tres no longer matches Origen 8888888888 and is withdrawn (1). Cuatro now matches
        // and is added (1). Tres is left with no events and is expected to go inactive.
        comprobar(reconciliacion.getRelacionesRetiradas() == 1,
                "La reconciliación masiva retiró la relación anterior.");
        comprobar(reconciliacion.getRelacionesAgregadas() == 1,
                "La reconciliación masiva incorporó la nueva relación.");
        comprobar(servicioAbonados.contarEventosPorAbonado(abonadoCuatro.getIdAbonado()) == 1,
                "El abonado nuevo recibió el evento reemplazado.");
        comprobar(!servicioAbonados.obtenerPorId(abonadoTres.getIdAbonado()).isActivo(),
                "El abonado anterior quedó inactivo al perder su evento.");

        // Deleting the shared event should remove its single remaining relation (uno). Uno then
        // has no events left, because event two moved to cuatro earlier.
        ServicioEdicionCentralizadaEventosAbonados.ResultadoEliminacion eliminacion =
                servicio.eliminarEvento(eventoCompartido.getIdEvento());

        comprobar(eliminacion.getIdEvento() == eventoCompartido.getIdEvento(),
                "La eliminación informó el id_evento correcto.");
        comprobar(eliminacion.getRelacionesEliminadas() == 1,
                "La eliminación informó su relación centralizada.");
        comprobar(dao.obtenerPorId(eventoCompartido.getIdEvento()) == null,
                "El evento eliminado ya no existe.");
        comprobar(contarRelaciones(eventoCompartido.getIdEvento()) == 0,
                "No quedaron relaciones huérfanas.");
        comprobar(!servicioAbonados.obtenerPorId(abonadoUno.getIdAbonado()).isActivo(),
                "El primer abonado quedó inactivo al perder su último evento.");

        // Renumbering trace: orders were 1, 2, 3. Removing order 1 leaves event two and the
        // unassigned event, expected to shift to 1 and 2 with no gap.
        comprobar(dao.contar() == 2, "La eliminación retiró solamente un evento.");
        comprobar(dao.obtenerPorId(eventoUno.getIdEvento()).getOrden() == 1,
                "El evento siguiente fue reenumerado a orden 1.");
        comprobar(dao.obtenerPorId(eventoSinAsignar.getIdEvento()).getOrden() == 2,
                "El último evento fue reenumerado a orden 2.");

        probarSeleccionDesdePestanas(dao, servicioEventos, servicioAbonados);
    }

    /**
     * Continues on the database left by ejecutarPruebas and drives the tab controller without a
     * visible window.
     */
    private static void probarSeleccionDesdePestanas(
            EventoCeldaDAO dao,
            ServicioEventos servicioEventos,
            ServicioAbonados servicioAbonados
    ) throws Exception {

        // Order 3 follows the two events left after the renumbered deletion.
        EventoCelda evento = nuevoEvento(3, "CELDA-SELECCION", "6666666666", "7777777777");
        dao.insertar(evento);

        Abonado abonado = servicioAbonados.obtenerOCrearAbonado(
                "6666666666", "SELECCIONADO", "", "PRUEBA");
        servicioAbonados.asignarEvento(evento.getIdEvento(), abonado.getIdAbonado(), "MANUAL", null);

        // These headers define the column layout of the General model, in the same order as the
        // edit fields used above plus the leading Ord. column.
        Object[] encabezados = {
                "Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia",
                "Latitud", "Longitud", "Azimut", "Radio de Cobertura",
                "Apertura", "Empresa", "Causa", "Origen", "Destino",
                "Inicio", "Fin"
        };

        JTable tablaGeneral = new JTable(new ModeloTablaEventosBeldelor(encabezados));
        servicioEventos.cargarBaseEnTabla(tablaGeneral);
        JScrollPane contenedorGeneral = new JScrollPane(tablaGeneral);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("General", contenedorGeneral);

        ControladorTabsAbonados controlador = new ControladorTabsAbonados(
                tabs,
                contenedorGeneral,
                tablaGeneral,
                servicioAbonados,
                servicioEventos,
                new ServicioTabla()
        );

        // An AtomicReference lets the listener, which fires on the event dispatch thread, hand the
        // last selection to the main thread. The main thread reads it after invokeAndWait returns.
        AtomicReference<ControladorTabsAbonados.SeleccionEvento> seleccionRecibida =
                new AtomicReference<ControladorTabsAbonados.SeleccionEvento>();

        // The listener is set after inicializar, so only the selections made below are recorded.
        controlador.inicializar();
        controlador.setListenerSeleccionEvento(seleccionRecibida::set);

        comprobar(controlador.prepararTablaGeneralParaConsulta() == tablaGeneral,
                "General puede prepararse sincrónicamente para una búsqueda.");

        int filaGeneral = buscarFilaPorId(tablaGeneral, evento.getIdEvento());
        comprobar(filaGeneral >= 0, "El evento existe en la tabla General.");

        // Both the tab switch and the row selection run on the event dispatch thread.
        // invokeAndWait blocks until they finish, so the listener has already fired when the
        // reference is read.
        SwingUtilities.invokeAndWait(() -> {
            controlador.seleccionarGeneral();
            tablaGeneral.setRowSelectionInterval(filaGeneral, filaGeneral);
        });

        ControladorTabsAbonados.SeleccionEvento seleccionGeneral = seleccionRecibida.get();
        comprobar(seleccionGeneral != null, "General notificó la selección.");
        comprobar(seleccionGeneral.getIdEvento() == evento.getIdEvento(),
                "General notificó el id_evento correcto.");
        comprobar(seleccionGeneral.esGeneral(), "La selección fue identificada como General.");
        comprobar(controlador.obtenerSeleccionUnicaActual() != null,
                "El controlador recuperó la selección única de General.");

        // The subscriber tab loads its rows lazily. The test waits for that load before it asks
        // for the table or counts its rows.
        comprobar(controlador.seleccionarAbonado(abonado.getIdAbonado()),
                "Se seleccionó la pestaña del abonado.");
        comprobar(controlador.esperarCargaSeleccionada(5000L),
                "La pestaña del abonado terminó su carga diferida.");

        JTable tablaAbonado = controlador.obtenerTablaAbonado(abonado.getIdAbonado());
        comprobar(tablaAbonado != null, "La tabla del abonado está disponible.");
        comprobar(controlador.prepararTablaAbonadoParaConsulta(abonado.getIdAbonado()) == tablaAbonado,
                "La pestaña del abonado puede prepararse sin carga diferida.");
        comprobar(tablaAbonado.getRowCount() == 1, "La pestaña contiene exactamente su evento.");

        // Row 0 is the only row, as the row count check above confirms. Selecting it should report
        // the hidden id_evento behind the row together with the owning subscriber's id.
        SwingUtilities.invokeAndWait(() -> tablaAbonado.setRowSelectionInterval(0, 0));

        ControladorTabsAbonados.SeleccionEvento seleccionAbonado = seleccionRecibida.get();
        comprobar(seleccionAbonado != null, "La pestaña de abonado notificó la selección.");
        comprobar(seleccionAbonado.getIdEvento() == evento.getIdEvento(),
                "La pestaña notificó el id_evento oculto correcto.");
        comprobar(seleccionAbonado.esAbonado(), "La selección fue identificada como pestaña de abonado.");
        comprobar(abonado.getIdAbonado().equals(seleccionAbonado.getIdAbonado()),
                "La selección conservó el id_abonado de origen.");
        comprobar(seleccionAbonado.getCantidadFilasSeleccionadas() == 1,
                "La selección informó una sola fila.");
        // SIN ASIGNAR is expected to fill synchronously. It must hold at least the event that no
        // subscriber ever matched.
        JTable tablaSinAsignar = controlador.prepararTablaSinAsignarParaConsulta();
        comprobar(tablaSinAsignar != null, "SIN ASIGNAR puede prepararse para una búsqueda.");
        comprobar(tablaSinAsignar.getRowCount() > 0,
                "SIN ASIGNAR se cargó sincrónicamente con sus eventos.");

        // Hiding the tab should survive an ordinary refresh from the database. Only the manual
        // restore-and-refresh call is expected to bring it back.
        comprobar(controlador.ocultarPestanaAbonado(abonado.getIdAbonado()),
                "La pestaña del abonado pudo ocultarse mediante su botón X.");
        comprobar(controlador.obtenerTablaAbonado(abonado.getIdAbonado()) == null,
                "La pestaña oculta dejó de estar disponible visualmente.");

        controlador.refrescarPestanasDesdeBase();
        comprobar(controlador.obtenerTablaAbonado(abonado.getIdAbonado()) == null,
                "El refresco automático normal respetó la pestaña ocultada.");

        controlador.restaurarPestanasOcultasYRefrescar();
        comprobar(controlador.obtenerTablaAbonado(abonado.getIdAbonado()) != null,
                "El refresco manual restauró la pestaña ocultada.");
        comprobar(controlador.seleccionarAbonado(abonado.getIdAbonado()),
                "La pestaña restaurada volvió a ser seleccionable.");

        // Closes the controller once the selection checks are done.
        controlador.cerrar();
    }

    /**
     * Walks the model rows, not the view rows, and returns the first model index whose hidden
     * id_evento equals idEvento. It returns -1 if there is none. A null id is skipped before
     * unboxing.
     */
    private static int buscarFilaPorId(JTable tabla, int idEvento) {
        ModeloTablaEventosBeldelor modelo =
                (ModeloTablaEventosBeldelor) tabla.getModel();

        for (int fila = 0; fila < modelo.getRowCount(); fila++) {
            Integer id = modelo.obtenerIdEventoEnFilaModelo(fila);
            if (id != null && id == idEvento) {
                return fila;
            }
        }

        return -1;
    }

    /**
     * Builds an unsaved event with empty text fields except Apertura, expediente, operation mode
     * and load date. The mode and load date are what the first edit must leave as they were.
     */
    private static EventoCelda nuevoEvento(
            int orden,
            String idCelda,
            String origen,
            String destino
    ) {
        EventoCelda evento = new EventoCelda();
        evento.setOrden(orden);
        evento.setIdCelda(idCelda);
        evento.setCalle("");
        evento.setNro("");
        evento.setLocalidad("");
        evento.setProvincia("");
        evento.setLatitud("");
        evento.setLongitud("");
        evento.setAzimut("");
        evento.setRadioCobertura("");
        evento.setApertura("120");
        evento.setEmpresa("");
        evento.setExpediente("PRUEBA");
        evento.setOrigen(origen);
        evento.setDestino(destino);
        evento.setInicio("");
        evento.setFin("");
        evento.setModoOperacion("LLAMADAS");
        evento.setFechaCarga("2026-07-24 20:00:00");
        return evento;
    }

    /**
     * Counts relation rows with plain SQL rather than through the services. The expected counts
     * therefore reflect what is actually stored, including orphans left after a deletion.
     */
    private static long contarRelaciones(int idEvento) throws Exception {
        String sql = "SELECT COUNT(*) AS total FROM evento_abonado WHERE id_evento = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, idEvento);

            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so the 0 fallback only covers an empty result
                // set.
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * The counter is increased before the condition is tested, so the exception message carries
     * the number of the failing check. Success lines print that same number.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        comprobacionesRealizadas++;

        if (!condicion) {
            throw new IllegalStateException(
                    "Fallo la comprobación "
                    + comprobacionesRealizadas
                    + ": "
                    + descripcion
            );
        }

        System.out.println("[OK " + comprobacionesRealizadas + "] " + descripcion);
    }
}
