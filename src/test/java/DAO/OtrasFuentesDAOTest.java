/*
 * Stores two TRAFICO_CELDA sources whose record dates use two formats. It checks that
 * OtrasFuentesDAO.obtenerResumen returns each source's earliest and latest date by time, not by
 * insertion order or text order.
 */
package DAO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;
import Modelo.ResumenOtraFuente;
import Modelo.TipoOtraFuente;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OtrasFuentesDAOTest {

    @TempDir
    Path carpeta;

    /**
     * Inserts the source to get its id, then adds one record per date to a single batch tagged
     * with that id and runs the batch once. try-with-resources closes only the statement; the
     * connection stays open for the caller.
     */
    private long guardarFuente(Connection con, OtrasFuentesDAO dao, String... fechas) throws Exception {
        FuenteOtra fuente = new FuenteOtra();
        fuente.setTipoFuente(TipoOtraFuente.TRAFICO_CELDA);
        long id = dao.insertarFuente(con, fuente);
        try (PreparedStatement ps = dao.prepararInsercionRegistros(con)) {
            for (String fecha : fechas) {
                RegistroOtraFuente r = new RegistroOtraFuente();
                r.setFechaHora(fecha);
                dao.agregarRegistroAlBatch(ps, r, id);
            }
            ps.executeBatch();
        }
        return id;
    }

    @Test
    void elResumenDaLaPrimeraYUltimaFechaEnOrdenCronologico() throws Exception {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        OtrasFuentesDAO dao = new OtrasFuentesDAO();

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Day-first dates are given out of order. Sorted as text, the February value would
            // come first and the late-January one last, so only time ordering gives the expected
            // mid-January first and February last.
            long planilla = guardarFuente(con, dao,
                    "15/01/2024 10:00:00", "02/02/2024 09:00:00", "28/01/2024 12:00:00");
            // Year-first values crossing a year boundary, where text order and time order agree,
            // so both formats are covered in one run.
            long temis = guardarFuente(con, dao,
                    "2023-12-31 23:00:00", "2024-01-01 08:00:00");

            ResumenOtraFuente a = dao.obtenerResumen(con, planilla);
            ResumenOtraFuente b = dao.obtenerResumen(con, temis);

            assertEquals(List.of("15/01/2024 10:00:00", "02/02/2024 09:00:00",
                            "2023-12-31 23:00:00", "2024-01-01 08:00:00"),
                    List.of(a.getPrimeraFecha(), a.getUltimaFecha(),
                            b.getPrimeraFecha(), b.getUltimaFecha()));
        }
    }
}
