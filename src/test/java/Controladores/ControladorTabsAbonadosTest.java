/*
 * Builds the per-subscriber tabs the way the main window does, on a fresh base for every test.
 * Three events are stored and loaded into a "General" table, and `ControladorTabsAbonados` is
 * given the tab pane, the table and its scroll pane. The tests create a managed subscriber with an
 * alias, assign it events, and check the tab titles with their counts. They also check that
 * removing the subscriber sends its events back to "SIN ASIGNAR" without deleting them.
 */
package Controladores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.Abonado;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelor;
import Servicios.ServicioAbonados;
import Servicios.ServicioEventos;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Abonados por pestañas, como los une la ventana principal: el administrador crea el abonado con
 * su alias, la gestión manual le asigna los eventos donde figura como Origen o Destino y el
 * controlador de pestañas lo muestra.
 */
class ControladorTabsAbonadosTest {

    /**
     * A new folder for each test, so each `baseConTresEventos` starts from an empty base.
     */
    @TempDir
    Path carpeta;

    private final List<Integer> idsEventos = new ArrayList<>();
    private JTabbedPane pestanas;
    private ControladorTabsAbonados controlador;

    @BeforeEach
    void baseConTresEventos() {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        // 3415551234 is the Origen of event 0 and the Destino of event 1, and is absent from event
        // 2. So two events fit that subscriber and one stays unassigned.
        String[][] partes = {{"3415551234", "3415559876"}, {"3415550000", "3415551234"}, {"3410000001", "3410000002"}};
        EventoCeldaDAO dao = new EventoCeldaDAO();
        for (int i = 0; i < partes.length; i++) {
            EventoCelda evento = new EventoCelda();
            evento.setOrden(i + 1);
            evento.setIdCelda("722-07-1234-" + i);
            evento.setLatitud("-32.9468");
            evento.setLongitud("-60.6393");
            evento.setOrigen(partes[i][0]);
            evento.setDestino(partes[i][1]);
            // i = 0 gives "01/02/2024 10:10:00"; each event is one minute later than the one
            // before.
            evento.setInicio("01/02/2024 10:1" + i + ":00");
            dao.insertar(evento);
            // The id is read after insertion, once the DAO has set it; the tests assign events by
            // these ids.
            idsEventos.add(evento.getIdEvento());
        }
        // La tabla General tal como la arma la ventana principal.
        JTable general = new JTable(new ModeloTablaEventosBeldelor(new String[]{
                "Ord.", "ID Celda", "Calle", "Nro", "Localidad", "Provincia", "Latitud", "Longitud", "Azimut",
                "RadioCob", "Apertura", "", "", "Origen", "Destino", "Inicio", "Fin"}));
        new ServicioEventos().cargarBaseEnTabla(general);
        JScrollPane contenedor = new JScrollPane(general);
        pestanas = new JTabbedPane();
        pestanas.addTab("General", contenedor);
        // The controller gets the tab pane, the General scroll pane and its table, and builds the
        // other tabs next to them.
        controlador = new ControladorTabsAbonados(pestanas, contenedor, general);
    }

    @Test
    void elAbonadoCreadoConAliasMuestraEnSuPestanaLosEventosAsignados() {
        ServicioAbonados servicio = new ServicioAbonados("ADMINISTRADOR_ABONADOS");
        // The number is written with a dash, yet two compatible events are still expected, so
        // matching does not depend on that formatting.
        Abonado abonado = servicio.crearAbonadoAdministrado("341-5551234", "Juan");
        List<Integer> compatibles = servicio.obtenerEventosCompatiblesAsignacionManual(abonado.getIdAbonado(), idsEventos);
        servicio.asignarEventos(abonado.getIdAbonado(), compatibles, "MANUAL", null);

        // Tabs are built only by `inicializar`, after the assignment is already in the base.
        controlador.inicializar();

        // The titles are "General", "SIN ASIGNAR" and "number - alias", each followed by its event
        // count: 3 in total, 1 left unassigned, 2 for the subscriber.
        assertEquals(List.of("General (3)", "SIN ASIGNAR (1)", "341-5551234 - Juan (2)"), titulos());
        JTable tabla = controlador.prepararTablaAbonadoParaConsulta(abonado.getIdAbonado());
        assertEquals(2, tabla.getRowCount());
    }

    @Test
    void retirarElAbonadoDevuelveSusEventosASinAsignarSinBorrarlos() {
        ServicioAbonados servicio = new ServicioAbonados("ADMINISTRADOR_ABONADOS");
        Abonado abonado = servicio.crearAbonadoAdministrado("3415551234", "Juan");
        // The first two events are assigned directly by id, without the compatibility filter.
        servicio.asignarEventos(abonado.getIdAbonado(), idsEventos.subList(0, 2), "MANUAL", null);
        controlador.inicializar();

        servicio.eliminarAbonadosAdministrados(List.of(abonado.getIdAbonado()));
        // The tabs do not follow the base by themselves; this refresh re-reads it after the
        // deletion.
        controlador.refrescarPestanasDesdeBase();

        // All three events appear under SIN ASIGNAR again and General still counts 3, so removing
        // the subscriber deleted no events.
        assertEquals(List.of("General (3)", "SIN ASIGNAR (3)"), titulos());
        assertTrue(servicio.listarActivos().isEmpty());
    }

    private List<String> titulos() {
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < pestanas.getTabCount(); i++) {
            titulos.add(pestanas.getTitleAt(i));
        }
        return titulos;
    }
}
