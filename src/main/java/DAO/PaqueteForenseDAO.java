/*
 * Assembles everything recorded for one forensic session into a DatosPaqueteForense, using a
 * single connection that is also handed to the session, configuration and subscriber-snapshot
 * DAOs. Generic tables are read through consultar into lists of column-to-text maps, and tables
 * that may be absent are first looked up in sqlite_master and replaced by empty lists. Two smaller
 * queries find the newest closed session without an emitted report and count a session's closing
 * snapshot rows. Each public method wraps SQLException in RuntimeException.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.DatosPaqueteForense;
import Modelo.SesionModoForense;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PaqueteForenseDAO {

    /**
     * The three collaborating DAOs are created once per instance and are always called with the
     * connection opened by the calling method, so all reads of one package share it.
     */
    private final SesionModoForenseDAO sesionDAO = new SesionModoForenseDAO();
    private final ConfiguracionForenseDAO configuracionDAO = new ConfiguracionForenseDAO();
    private final SnapshotAbonadosForenseDAO snapshotAbonadosDAO =
            new SnapshotAbonadosForenseDAO();

    /**
     * Throws IllegalArgumentException when the session does not exist; that exception is not a
     * SQLException, so it leaves the method unwrapped. Each list is ordered by its table's id, so
     * repeated loads give the same order.
     */
    public DatosPaqueteForense cargarDatos(long idSesion) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            DatosPaqueteForense datos = new DatosPaqueteForense();

            SesionModoForense sesion = sesionDAO.obtenerPorId(con, idSesion);
            if (sesion == null) {
                throw new IllegalArgumentException("No existe la sesión forense solicitada.");
            }

            datos.setSesion(sesion);
            datos.setConfiguracion(configuracionDAO.obtenerPorSesion(con, idSesion));

            datos.setFuentes(consultar(con,
                    "SELECT * FROM fuentes_forenses WHERE id_sesion = ? ORDER BY id_fuente ASC;",
                    idSesion));

            datos.setOperaciones(consultar(con,
                    "SELECT * FROM operaciones_forenses WHERE id_sesion = ? ORDER BY id_operacion ASC;",
                    idSesion));

            // Optional table: when existeTabla does not find it the list is empty instead of the
            // query failing; capturas_mapa and grabaciones_mapa below are handled the same way.
            datos.setInstanciasEjecucion(existeTabla(con, "instancias_ejecucion_forense")
                    ? consultar(con,
                    "SELECT * FROM instancias_ejecucion_forense WHERE id_sesion = ? ORDER BY id_instancia_ejecucion ASC;",
                    idSesion)
                    : new ArrayList<>());

            datos.setModificaciones(consultar(con,
                    "SELECT * FROM modificaciones_forenses WHERE id_sesion = ? ORDER BY id_modificacion ASC;",
                    idSesion));

            datos.setValidaciones(consultar(con,
                    "SELECT * FROM validaciones_forenses WHERE id_sesion = ? ORDER BY id_validacion ASC;",
                    idSesion));

            datos.setExportaciones(consultar(con,
                    "SELECT * FROM exportaciones_forenses WHERE id_sesion = ? ORDER BY id_exportacion ASC;",
                    idSesion));

            datos.setCapturasMapa(existeTabla(con, "capturas_mapa")
                    ? consultar(con,
                    "SELECT * FROM capturas_mapa WHERE modo_forense_activo = 1 AND id_sesion_forense = ? ORDER BY id_captura ASC;",
                    idSesion)
                    : new ArrayList<>());

            // Picks only recordings that GrabacionMapaDAO.insertar stored with the forensic flag
            // set to 1 and this session's id in id_sesion_forense.
            datos.setGrabacionesMapa(existeTabla(con, "grabaciones_mapa")
                    ? consultar(con,
                    "SELECT * FROM grabaciones_mapa WHERE modo_forense_activo = 1 AND id_sesion_forense = ? ORDER BY id_grabacion ASC;",
                    idSesion)
                    : new ArrayList<>());

            datos.setIncidentes(consultar(con,
                    "SELECT * FROM incidentes_integridad WHERE id_sesion = ? ORDER BY id_incidente ASC;",
                    idSesion));

            // An explicit column list rather than SELECT *, so id_snapshot and id_sesion serve for
            // ordering and filtering but stay out of the maps; rows follow orden, with ties broken
            // by id_snapshot.
            datos.setDatasetFinal(consultar(con,
                            "SELECT orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, "
                                    + "azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, "
                                    + "inicio, fin, modo_operacion, fecha_carga, id_evento_original, "
                                    + "id_importacion_original, fila_origen_importacion, nombre_archivo_origen, "
                                    + "hash_archivo_origen, tipo_fuente_origen, fecha_importacion_origen "
                                    + "FROM dataset_forense_cierre WHERE id_sesion = ? "
                                    + "ORDER BY orden ASC, id_snapshot ASC;",
                    idSesion));

            // The closing subscriber snapshot, its aliases, event links, import links and summary
            // come from SnapshotAbonadosForenseDAO over the same connection.
            datos.setAbonadosFinal(
                    snapshotAbonadosDAO.listarAbonados(con, idSesion));

            datos.setAliasesAbonadosFinal(
                    snapshotAbonadosDAO.listarAliases(con, idSesion));

            datos.setRelacionesEventoAbonadoFinal(
                    snapshotAbonadosDAO.listarRelaciones(con, idSesion));

            datos.setVinculosImportacionAbonadoFinal(
                    snapshotAbonadosDAO.listarVinculosImportacion(con, idSesion));

            datos.setResumenAbonadosFinal(
                    snapshotAbonadosDAO.obtenerResumen(con, idSesion));

            return datos;

        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron cargar los datos del paquete forense.", e);
        }
    }

    /**
     * Returns the closed session with the highest id that has no report row in state EMITIDO, or
     * null when there is none. Reports in other states do not count, so a session whose reports
     * are all in other states is still returned.
     */
    public SesionModoForense obtenerUltimaSesionCerradaSinPaqueteExitoso() {
        String sql = "SELECT s.id_sesion FROM sesiones_forenses s "
                + "WHERE s.estado = 'CERRADA' "
                + "AND NOT EXISTS ("
                + "  SELECT 1 FROM reportes_forenses_emitidos r "
                + "  WHERE r.id_sesion = s.id_sesion AND r.estado_emision = 'EMITIDO'"
                + ") ORDER BY s.id_sesion DESC LIMIT 1;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                // The session is loaded on the same connection while this result set is still
                // open; both are closed afterwards by the try.
                return sesionDAO.obtenerPorId(con, rs.getLong("id_sesion"));
            }
            return null;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo consultar la sesión pendiente de reporte.", e);
        }
    }

    /**
     * COUNT(*) always yields one row, so a result of 0 means the session has no snapshot rows; the
     * rs.next() fallback also returns 0.
     */
    public int contarSnapshot(long idSesion) {
        String sql = "SELECT COUNT(*) AS total FROM dataset_forense_cierre WHERE id_sesion = ?;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("total") : 0;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo contar el snapshot de cierre.", e);
        }
    }

    /**
     * Only entries of type table match, so a view with that name reports false.
     */
    private boolean existeTabla(Connection con, String tabla) throws SQLException {
        String sql = "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tabla);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Every sql passed in must have exactly one placeholder, which receives idSesion. Each row
     * becomes a map from column label to text in SELECT order: null becomes an empty string and
     * other values go through String.valueOf, so a REAL 12.5 turns into "12.5". Two columns with
     * the same label keep only the later value.
     */
    private List<LinkedHashMap<String, String>> consultar(Connection con, String sql, long idSesion) throws SQLException {
        List<LinkedHashMap<String, String>> filas = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int columnas = md.getColumnCount();
                while (rs.next()) {
                    LinkedHashMap<String, String> fila = new LinkedHashMap<>();
                    for (int i = 1; i <= columnas; i++) {
                        Object valor = rs.getObject(i);
                        fila.put(md.getColumnLabel(i), valor == null ? "" : String.valueOf(valor));
                    }
                    filas.add(fila);
                }
            }
        }
        return filas;
    }
}
