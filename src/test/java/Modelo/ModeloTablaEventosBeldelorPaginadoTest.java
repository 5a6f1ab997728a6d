/*
 * Checks that ModeloTablaEventosBeldelorPaginado does not let a page read that began before a
 * filter fill rows of the filtered view. A fresh SQLite base under a temporary home gets three
 * events. An exclusive transaction then makes the read started by getValueAt block. The
 * exact-order filter is applied while that read waits, and the lock is released. The test waits
 * for the loader thread to go idle, then checks what model row 0 resolves to.
 */
package Modelo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModeloTablaEventosBeldelorPaginadoTest {

    @TempDir
    Path carpeta;

    /** A page read still running when Ord. 3 is filtered must not answer for the filtered rows. */
    @Test
    void unaPaginaEnCargaAlFiltrarNoResuelveLosIdsDelFiltro() throws Exception {
        // Redirects user.home to the temporary folder before the database setup calls that follow.
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        EventoCeldaDAO dao = new EventoCeldaDAO();
        EventoCelda tercero = null;
        // Inserts orders 1 to 3 with distinct cells and start times. After the loop, tercero is
        // the order-3 event, whose getIdEvento is the expected answer.
        for (int orden = 1; orden <= 3; orden++) {
            tercero = new EventoCelda();
            tercero.setOrden(orden);
            tercero.setIdCelda("722-07-1000-" + orden);
            tercero.setInicio("01/02/2024 10:1" + orden + ":00");
            dao.insertar(tercero);
        }
        ModeloTablaEventosBeldelorPaginado modelo =
                new ModeloTablaEventosBeldelorPaginado(new Object[]{"Ord."}, 3);

        // Another connection holds the base, so the page read started now waits until it is released.
        try (Connection bloqueo = ConexionSQLite.obtenerConexion(); Statement st = bloqueo.createStatement()) {
            // BEGIN EXCLUSIVE takes SQLite's exclusive lock, so no other connection can read until
            // the ROLLBACK below.
            st.execute("BEGIN EXCLUSIVE");
            // Asking for a cell starts a page load, and that load now blocks on the lock.
            modelo.getValueAt(0, 0);
            // The pause gives the loader time to reach its blocked read before the filter arrives.
            Thread.sleep(500);
            // The filter is applied while the earlier read is still pending, which is the race
            // under test.
            modelo.aplicarFiltroOrdenExactoPaginado(3, 1);
            // Releases the lock so the earlier read can finish; its rows must then be ignored.
            st.execute("ROLLBACK");
        }
        // Waits until the page loader is idle again, without asking for a page.
        long limite = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 seconds. fail throws, so the loop ends either with an
        // idle loader or with a failed test.
        while (!cargadorLibre()) {
            if (System.currentTimeMillis() > limite) fail("la carga de la página no terminó");
            Thread.sleep(50);
        }

        // Row 0 of the filtered model must resolve to the order-3 event and not to a row from the
        // unfiltered page read.
        assertEquals(List.of(tercero.getIdEvento()), modelo.resolverIdsEventosEnFilasModelo(new int[]{0}));
    }

    /**
     * Idle means that a thread named BELDELOR-Paginado-SQLite exists and is in WAITING. If no such
     * thread is found, or it is in any other state such as RUNNABLE or BLOCKED, the loader counts
     * as busy.
     */
    private static boolean cargadorLibre() {
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            if ("BELDELOR-Paginado-SQLite".equals(hilo.getName())) {
                return hilo.getState() == Thread.State.WAITING;
            }
        }
        return false;
    }
}
