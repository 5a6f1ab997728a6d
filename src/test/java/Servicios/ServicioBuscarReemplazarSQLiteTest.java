/*
 * Drives table editing against the stored events: replace in the General scope, deleting a row
 * with renumbering, and advanced search with operator precedence. Setup stores three events whose
 * streets differ in text and case, and remembers their ids in insertion order.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelorPaginado;
import Modelo.Busqueda.CondicionBusquedaAvanzada;
import Modelo.Busqueda.OperadorBusquedaAvanzada;
import Modelo.Busqueda.SolicitudBusquedaAvanzada;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trabajo sobre la tabla: Buscar y reemplazar contra la Base de Datos, Eliminar fila y Búsqueda
 * avanzada, con las mismas llamadas que hace la ventana principal.
 */
class ServicioBuscarReemplazarSQLiteTest {

    @TempDir
    Path carpeta;
    /**
     * Ids are kept in insertion order, so index 1 is the event with cell C2.
     */
    private final List<Integer> ids = new ArrayList<>();

    @BeforeEach
    void baseConTresEventos() {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        EventoCeldaDAO dao = new EventoCeldaDAO();
        // Two streets contain Pellegrini in different case and one does not, so the replace must
        // match two rows.
        String[][] filas = {{"C1", "Av. Pellegrini"}, {"C2", "Bv. Oroño"}, {"C3", "av. pellegrini 2"}};
        for (int i = 0; i < filas.length; i++) {
            EventoCelda e = new EventoCelda();
            e.setOrden(i + 1);
            e.setIdCelda(filas[i][0]);
            e.setCalle(filas[i][1]);
            e.setLatitud("-32.95123");
            e.setLongitud("-60.65432");
            e.setOrigen("3415551234");
            dao.insertar(e);
            ids.add(e.getIdEvento());
        }
    }

    @Test
    void reemplazarCambiaLasFilasGuardadasYEliminarFilaLaQuitaYReenumera() {
        // Column 2 is "Calle", as ServicioColumnasBeldelor maps it for the dialog.
        ServicioBuscarReemplazarSQLite.ResultadoReemplazo r = new ServicioBuscarReemplazarSQLite().reemplazar(
                ModeloTablaEventosBeldelorPaginado.Alcance.GENERAL, 0L, 2, "PELLEGRINI", "Córdoba", false);
        // Only C1 and C3 change: the match ignores case and keeps the text around it, so av.
        // pellegrini 2 becomes av. Córdoba 2.
        assertEquals(2, r.getEventosModificados());

        // Deleting by id removes C2, the row the replace left untouched.
        new ServicioEdicionCentralizadaEventosAbonados().eliminarEvento(ids.get(1));

        EventoCeldaDAO dao = new EventoCeldaDAO();
        assertNull(dao.obtenerPorId(ids.get(1)));
        List<String> filas = new ArrayList<>();
        for (EventoCelda e : dao.listarTodos()) filas.add(e.getOrden() + " " + e.getIdCelda() + " " + e.getCalle());
        // C3 moves from order 3 to 2 to close the gap left by C2, and the replaced streets are
        // what the base now holds.
        assertEquals(List.of("1 C1 Av. Córdoba", "2 C3 av. Córdoba 2"), filas);
    }

    @Test
    void laBusquedaAvanzadaEvaluaYAntesQueO() {
        // Column 1 of this table holds the cell id, which is read back after filtering.
        JTable tabla = new JTable(new Modelo.ModeloTablaEventosBeldelor(new String[] {"Ord.", "ID Celda", "Calle", "Nro",
                "Localidad", "Provincia", "Latitud", "Longitud", "Azimut", "RadioCob", "Apertura", "", "", "Origen",
                "Destino", "Inicio", "Fin"}));
        // Fills the table from the base so the filter has the three events to work on.
        new ServicioEventos().cargarBaseEnTabla(tabla);
        List<CondicionBusquedaAvanzada> condiciones = List.of(
                new CondicionBusquedaAvanzada(1, 1, "Celda", OperadorBusquedaAvanzada.IGUAL, "C1"),
                new CondicionBusquedaAvanzada(2, 1, "Celda", OperadorBusquedaAvanzada.IGUAL, "C2"),
                new CondicionBusquedaAvanzada(3, 2, "Calle", OperadorBusquedaAvanzada.CONTIENE, "Oroño"));

        // 1 O (2 Y 3) keeps C1 and C2; read left to right, (1 O 2) Y 3 would drop C1.
        new ServicioBusquedaAvanzada().aplicarLocal(tabla, new SolicitudBusquedaAvanzada(condiciones, "1 O 2 Y 3"));
        List<Object> celdas = new ArrayList<>();
        // Rows are read through the table view, so only those the filter left are counted.
        for (int i = 0; i < tabla.getRowCount(); i++) celdas.add(tabla.getValueAt(i, 1));
        // Tracing it: C1 passes condition 1; C2 passes 2 and its street contains Oroño, so 2 Y 3
        // holds; C3 passes none.
        assertEquals(List.of("C1", "C2"), celdas);
    }
}
