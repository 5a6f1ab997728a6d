/*
 * Keeps the local SQLite record of sending each emitted forensic report to a remote registry, in a
 * tracking table with one row per report and a child table with one row per attempt.
 * crearSiNoExiste creates or reuses the tracking row, and iniciarIntento inserts an attempt and
 * returns its id, which finalizarIntento takes to close that attempt. actualizarResultado writes
 * the final remote outcome back onto the tracking row. obtenerDatosReporte supplies the report and
 * session fields, and the two pending queries find rows not yet both REGISTRADO and ENVIADO. Each
 * public method opens its own connection and turns SQLException into RuntimeException.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.DatosRegistroRemotoReporte;
import Modelo.RegistroRemotoReporteForense;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class RegistroRemotoForenseDAO {

    /**
     * Joins the emitted report with its session row and copies the columns into a new
     * DatosRegistroRemotoReporte. Because the join is INNER, a report whose session row is missing
     * gives the same null result as a report id that does not exist.
     */
    public DatosRegistroRemotoReporte obtenerDatosReporte(long idReporte) {

        String sql = "SELECT r.id_reporte, r.id_sesion, r.uuid_reporte, r.fecha_hora_emision, r.ruta_zip_controlada, "
                + "r.tamano_zip_bytes, r.hash_zip_sha256, r.hash_dataset_final, r.hash_operaciones_final, "
                + "r.hash_registro_emision_sha256, r.estado_emision, s.uuid_sesion, s.operador_correo, "
                + "s.cui_index, s.id_licencia, s.version_beldelor "
                + "FROM reportes_forenses_emitidos r "
                + "INNER JOIN sesiones_forenses s ON s.id_sesion = r.id_sesion "
                + "WHERE r.id_reporte = ? LIMIT 1;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idReporte);

            try (ResultSet rs = ps.executeQuery()) {
                // Null means no matching report-plus-session row, so callers must check the result
                // before using it.
                if (!rs.next()) return null;

                DatosRegistroRemotoReporte datos = new DatosRegistroRemotoReporte();

                datos.setIdReporte(rs.getLong("id_reporte"));
                datos.setIdSesion(rs.getLong("id_sesion"));
                datos.setUuidReporte(rs.getString("uuid_reporte"));
                datos.setUuidSesion(rs.getString("uuid_sesion"));
                datos.setCorreoOperador(rs.getString("operador_correo"));
                datos.setFechaHoraEmision(rs.getString("fecha_hora_emision"));
                datos.setRutaZipControlada(rs.getString("ruta_zip_controlada"));
                // JDBC getLong returns 0 for SQL NULL, so a missing size reads as 0 bytes, not as
                // absent.
                datos.setTamanoZipBytes(rs.getLong("tamano_zip_bytes"));
                datos.setHashZipSha256(rs.getString("hash_zip_sha256"));
                datos.setHashDatasetFinal(rs.getString("hash_dataset_final"));
                datos.setHashOperacionesFinal(rs.getString("hash_operaciones_final"));
                datos.setHashRegistroEmisionSha256(rs.getString("hash_registro_emision_sha256"));
                datos.setCuiIndex(rs.getString("cui_index"));
                datos.setIdLicencia(rs.getString("id_licencia"));
                datos.setVersionBeldelor(rs.getString("version_beldelor"));
                datos.setEstadoEmision(rs.getString("estado_emision"));

                return datos;
            }

        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron obtener los datos del reporte para el registro remoto.", e);
        }
    }

    /**
     * Public variant that opens and closes its own connection. The tracking row is matched by
     * id_reporte, and null is returned when the report has no tracking row yet.
     */
    public RegistroRemotoReporteForense obtenerPorReporte(long idReporte) {

        String sql = "SELECT * FROM registros_remotos_reportes_forenses WHERE id_reporte = ? LIMIT 1;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idReporte);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapear(rs) : null;
            }

        } catch (SQLException e) {
            throw new RuntimeException("No se pudo consultar el registro remoto local.", e);
        }
    }

    /**
     * Makes sure one tracking row exists for the report and returns it, all inside one
     * transaction. A new row starts PENDIENTE/PENDIENTE with intentos 0. An existing row keeps
     * everything except its destination email, which can change only before any attempt and while
     * the row is not REGISTRADO. When a row already exists, correoDestino must not be null, since
     * equalsIgnoreCase is called on it.
     */
    public RegistroRemotoReporteForense crearSiNoExiste(
            long idReporte,
            long idSesion,
            String requestId,
            String correoDestino,
            String fechaHora) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            // Turning off auto-commit makes the check and the insert-or-update one unit, and the
            // catch below rolls the unit back on any failure.
            con.setAutoCommit(false);

            try {

                // Uses the connection-bound overload so the read runs inside this transaction, not
                // on a separate connection.
                RegistroRemotoReporteForense existente = obtenerPorReporte(con, idReporte);

                if (existente != null) {
                    if (!correoDestino.equalsIgnoreCase(existente.getCorreoDestino())) {

                        // The email is frozen once intentos is above 0 or the state is REGISTRADO.
                        // For example, a row with intentos 1 asked for a new address throws here,
                        // the transaction rolls back, and the IllegalStateException reaches the
                        // caller unwrapped.
                        if (existente.getIntentos() > 0 || "REGISTRADO".equalsIgnoreCase(existente.getEstadoRegistroRemoto())) {
                            throw new IllegalStateException(
                                "El correo de esta constancia ya quedó fijado en el primer intento remoto."
                            );
                        }

                        // Changing the address also resets estado_correo to PENDIENTE, and the
                        // in-memory copy is updated to match the row.
                        actualizarCorreoDestino(con, existente.getIdRegistroLocal(), correoDestino);
                        existente.setCorreoDestino(correoDestino);
                    }

                    // Commits even when nothing was written, to close the transaction opened by
                    // setAutoCommit(false).
                    con.commit();
                    return existente;
                }

                // Columns not named here, such as the confirmation and result fields, take
                // whatever defaults the table defines.
                String sql = "INSERT INTO registros_remotos_reportes_forenses "
                        + "(id_reporte, id_sesion, request_id, correo_destino, estado_registro_remoto, estado_correo, intentos, fecha_hora_creacion) "
                        + "VALUES (?, ?, ?, ?, 'PENDIENTE', 'PENDIENTE', 0, ?);";

                long id;

                try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    ps.setLong(1, idReporte);
                    ps.setLong(2, idSesion);
                    ps.setString(3, requestId);
                    ps.setString(4, correoDestino);
                    ps.setString(5, fechaHora);
                    ps.executeUpdate();

                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (!keys.next()) {
                            // A missing generated key is raised as SQLException, so it follows the
                            // same rollback path and is wrapped like any database error.
                            throw new SQLException("La Base de Datos no devolvió el ID del registro remoto local.");
                        }
                        id = keys.getLong(1);
                    }
                }

                // Re-reads the inserted row on the same connection before the commit, so the
                // returned object holds the stored values, including column defaults.
                RegistroRemotoReporteForense creado = obtenerPorId(con, id);
                con.commit();
                return creado;

            } catch (Exception e) {
                // The rethrow keeps the original type: SQLException is wrapped by the outer catch,
                // while runtime exceptions such as the frozen-email IllegalStateException pass
                // through as they are.
                con.rollback();
                throw e;
            }

        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el registro remoto local.", e);
        }
    }

    /**
     * Opens a new attempt atomically. It inserts an attempt row with resultado ENVIANDO and the
     * request hash and signature, then updates the parent row's counter and last-attempt time. The
     * returned attempt id is the key that finalizarIntento expects.
     */
    public long iniciarIntento(
            long idRegistroLocal,
            int numeroIntento,
            String fechaHoraInicio,
            String hashSolicitud,
            String firmaSolicitud) {

        String sqlIntento = "INSERT INTO intentos_registro_remoto_forense "
                + "(id_registro_local, numero_intento, fecha_hora_inicio, resultado, hash_solicitud_sha256, firma_solicitud_hmac) "
                + "VALUES (?, ?, ?, 'ENVIANDO', ?, ?);";

        // intentos is set to numeroIntento, not incremented, so the caller supplies the running
        // count (a third try passes 3). The CASE keeps REGISTRADO from being downgraded to ENVIADO
        // on a retry, and detalle_error is cleared for the new attempt.
        String sqlRegistro = "UPDATE registros_remotos_reportes_forenses SET intentos = ?, "
                + "fecha_hora_ultimo_intento = ?, estado_registro_remoto = CASE WHEN estado_registro_remoto = 'REGISTRADO' "
                + "THEN estado_registro_remoto ELSE 'ENVIANDO' END, detalle_error = '' "
                + "WHERE id_registro_local = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            con.setAutoCommit(false);

            try {
                long idIntento;

                try (PreparedStatement ps = con.prepareStatement(sqlIntento, Statement.RETURN_GENERATED_KEYS)) {
                    ps.setLong(1, idRegistroLocal);
                    ps.setInt(2, numeroIntento);
                    ps.setString(3, fechaHoraInicio);
                    ps.setString(4, hashSolicitud);
                    ps.setString(5, firmaSolicitud);
                    ps.executeUpdate();

                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (!keys.next()) {
                            throw new SQLException("La Base de Datos no devolvió el ID del intento remoto.");
                        }
                        idIntento = keys.getLong(1);
                    }
                }

                try (PreparedStatement ps = con.prepareStatement(sqlRegistro)) {
                    ps.setInt(1, numeroIntento);
                    ps.setString(2, fechaHoraInicio);
                    ps.setLong(3, idRegistroLocal);
                    ps.executeUpdate();
                }

                // Committing both statements together means an attempt row never exists without
                // the matching counter update, and the reverse.
                con.commit();
                return idIntento;

            } catch (Exception e) {
                con.rollback();
                throw e;
            }

        } catch (SQLException e) {
            throw new RuntimeException("No se pudo iniciar el intento de registro remoto.", e);
        }
    }

    /**
     * Closes one attempt row by id. Every text argument except fechaHoraFin goes through safe, so
     * null is stored as an empty string and values are trimmed, while fechaHoraFin is stored as
     * given. A null codigoHttp is stored as SQL NULL, not as 0.
     */
    public void finalizarIntento(
            long idIntento,
            String fechaHoraFin,
            String resultado,
            Integer codigoHttp,
            String hashRespuesta,
            String firmaRespuesta,
            String respuestaServidor,
            String detalleError) {

        String sql = "UPDATE intentos_registro_remoto_forense SET "
                + "fecha_hora_fin=?, resultado=?, codigo_http=?, hash_respuesta_sha256=?, "
                + "firma_respuesta_hmac=?, respuesta_servidor=?, detalle_error=? "
                + "WHERE id_intento=?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            // The running index keeps each placeholder bound in the order the SQL lists its
            // columns. A new column must get its setter at the matching position, or every later
            // value shifts by one.
            int i = 1;

            ps.setString(i++, fechaHoraFin);
            ps.setString(i++, safe(resultado));

            if (codigoHttp == null) {
                ps.setNull(i++, Types.INTEGER);
            } else {
                ps.setInt(i++, codigoHttp);
            }

            ps.setString(i++, safe(hashRespuesta));
            ps.setString(i++, safe(firmaRespuesta));
            ps.setString(i++, safe(respuestaServidor));
            ps.setString(i++, safe(detalleError));
            // Here i is 8, the WHERE placeholder, so it is not incremented further.
            ps.setLong(i, idIntento);

            ps.executeUpdate();

        } catch (SQLException e) {
            throw new RuntimeException("No se pudo finalizar el intento de registro remoto.", e);
        }
    }

    /**
     * Overwrites all result columns of the tracking row in one statement. Any argument passed as
     * null is written as an empty string, so callers that want to keep a stored value must pass it
     * again. intentos, correo_destino and the creation time are not touched.
     */
    public void actualizarResultado(
            long idRegistroLocal,
            String estadoRegistro,
            String estadoCorreo,
            String fechaConfirmacion,
            String idRegistroRemoto,
            String fechaServidor,
            String hashSolicitud,
            String firmaSolicitud,
            String hashRespuesta,
            String firmaRespuesta,
            Integer codigoHttp,
            String respuestaServidor,
            String detalleError,
            String rutaComprobante,
            String hashComprobante) {

        String sql = "UPDATE registros_remotos_reportes_forenses SET "
                + "estado_registro_remoto=?, estado_correo=?, fecha_hora_confirmacion=?, "
                + "id_registro_remoto=?, fecha_hora_servidor=?, hash_solicitud_sha256=?, "
                + "firma_solicitud_hmac=?, hash_respuesta_sha256=?, firma_respuesta_hmac=?, "
                + "codigo_http=?, respuesta_servidor=?, detalle_error=?, "
                + "ruta_comprobante=?, hash_comprobante_sha256=? "
                + "WHERE id_registro_local=?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            int i = 1;

            // Positions 1 to 14 follow the SET list, with codigo_http at position 10, and the id
            // goes in position 15.
            ps.setString(i++, safe(estadoRegistro));
            ps.setString(i++, safe(estadoCorreo));
            ps.setString(i++, safe(fechaConfirmacion));
            ps.setString(i++, safe(idRegistroRemoto));
            ps.setString(i++, safe(fechaServidor));
            ps.setString(i++, safe(hashSolicitud));
            ps.setString(i++, safe(firmaSolicitud));
            ps.setString(i++, safe(hashRespuesta));
            ps.setString(i++, safe(firmaRespuesta));

            if (codigoHttp == null) {
                ps.setNull(i++, Types.INTEGER);
            } else {
                ps.setInt(i++, codigoHttp);
            }

            ps.setString(i++, safe(respuestaServidor));
            ps.setString(i++, safe(detalleError));
            ps.setString(i++, safe(rutaComprobante));
            ps.setString(i++, safe(hashComprobante));
            ps.setLong(i, idRegistroLocal);

            ps.executeUpdate();

        } catch (SQLException e) {
            throw new RuntimeException("No se pudo actualizar el resultado del registro remoto.", e);
        }
    }

    /**
     * Returns report ids of tracking rows where registration is not REGISTRADO or the email is not
     * ENVIADO, oldest row first. A limite of 0 or less is raised to 1, so a limite of 0 still
     * returns at most one id. Under SQL three-valued logic, a row whose two state columns are both
     * NULL matches neither condition.
     */
    public List<Long> listarReportesPendientes(int limite) {

        String sql = "SELECT id_reporte FROM registros_remotos_reportes_forenses "
                + "WHERE estado_registro_remoto NOT IN ('REGISTRADO') "
                + "OR estado_correo NOT IN ('ENVIADO') "
                + "ORDER BY id_registro_local ASC LIMIT ?;";

        List<Long> ids = new ArrayList<>();

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, Math.max(1, limite));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong("id_reporte"));
                }
            }

            return ids;

        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron consultar los registros remotos pendientes.", e);
        }
    }

    /**
     * Same pending filter, but ordered by descending local id, so it returns the most recently
     * created pending row, or null when there is none.
     */
    public RegistroRemotoReporteForense obtenerUltimoPendiente() {

        String sql = "SELECT * FROM registros_remotos_reportes_forenses "
                + "WHERE estado_registro_remoto NOT IN ('REGISTRADO') "
                + "OR estado_correo NOT IN ('ENVIADO') "
                + "ORDER BY id_registro_local DESC LIMIT 1;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            return rs.next() ? mapear(rs) : null;

        } catch (SQLException e) {
            throw new RuntimeException("No se pudo consultar el último registro remoto pendiente.", e);
        }
    }

    /**
     * Uses the caller's connection and leaves it open, so the read takes part in the caller's
     * transaction.
     */
    private RegistroRemotoReporteForense obtenerPorReporte(Connection con, long idReporte) throws SQLException {

        String sql = "SELECT * FROM registros_remotos_reportes_forenses WHERE id_reporte=? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idReporte);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapear(rs) : null;
            }
        }
    }

    /**
     * Looks up a tracking row by its primary key on the caller's connection, returning null if
     * absent.
     */
    private RegistroRemotoReporteForense obtenerPorId(Connection con, long idRegistroLocal) throws SQLException {

        String sql = "SELECT * FROM registros_remotos_reportes_forenses WHERE id_registro_local=? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idRegistroLocal);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapear(rs) : null;
            }
        }
    }

    /**
     * A null id makes this a no-op.
     */
    private void actualizarCorreoDestino(Connection con, Long idRegistroLocal, String correo) throws SQLException {

        if (idRegistroLocal == null) {
            return;
        }

        String sql = "UPDATE registros_remotos_reportes_forenses SET correo_destino=?, estado_correo='PENDIENTE' WHERE id_registro_local=?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, correo);
            ps.setLong(2, idRegistroLocal);
            ps.executeUpdate();
        }
    }

    /**
     * Reads every column by name, so the query must return all of them, as the SELECT * queries
     * here do.
     */
    private RegistroRemotoReporteForense mapear(ResultSet rs) throws SQLException {

        RegistroRemotoReporteForense r = new RegistroRemotoReporteForense();

        r.setIdRegistroLocal(rs.getLong("id_registro_local"));
        r.setIdReporte(rs.getLong("id_reporte"));
        r.setIdSesion(rs.getLong("id_sesion"));
        r.setRequestId(rs.getString("request_id"));
        r.setCorreoDestino(rs.getString("correo_destino"));
        r.setEstadoRegistroRemoto(rs.getString("estado_registro_remoto"));
        r.setEstadoCorreo(rs.getString("estado_correo"));
        r.setIntentos(rs.getInt("intentos"));
        r.setFechaHoraCreacion(rs.getString("fecha_hora_creacion"));
        r.setFechaHoraUltimoIntento(rs.getString("fecha_hora_ultimo_intento"));
        r.setFechaHoraConfirmacion(rs.getString("fecha_hora_confirmacion"));
        r.setIdRegistroRemoto(rs.getString("id_registro_remoto"));
        r.setFechaHoraServidor(rs.getString("fecha_hora_servidor"));
        r.setHashSolicitudSha256(rs.getString("hash_solicitud_sha256"));
        r.setFirmaSolicitudHmac(rs.getString("firma_solicitud_hmac"));
        r.setHashRespuestaSha256(rs.getString("hash_respuesta_sha256"));
        r.setFirmaRespuestaHmac(rs.getString("firma_respuesta_hmac"));

        // getInt yields 0 for SQL NULL, so wasNull is what separates "no HTTP code" (null) from a
        // stored 0.
        int codigo = rs.getInt("codigo_http");
        r.setCodigoHttp(rs.wasNull() ? null : codigo);

        r.setRespuestaServidor(rs.getString("respuesta_servidor"));
        r.setDetalleError(rs.getString("detalle_error"));
        r.setRutaComprobante(rs.getString("ruta_comprobante"));
        r.setHashComprobanteSha256(rs.getString("hash_comprobante_sha256"));

        return r;
    }

    /**
     * Turns null into "" and trims, so " abc " is stored as "abc".
     */
    private String safe(String v) {
        return v == null ? "" : v.trim();
    }
}
