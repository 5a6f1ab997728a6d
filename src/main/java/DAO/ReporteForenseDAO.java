/*
 * Keeps one emission record per forensic-report session in the SQLite table
 * reportes_forenses_emitidos, opening a new connection for each public call. prepararInicioUnico
 * runs one transaction that finds the session's preferred row and acts on it. An EMITIDO row comes
 * back untouched, any other row is reset to GENERANDO for a retry, and with no row a new one is
 * inserted; the result is then re-read by id. The caller finishes that same row with
 * actualizarExito, which writes the package names, paths and hashes, or with actualizarError,
 * which marks it ERROR. The private helpers take the caller's connection so their reads and writes
 * share its transaction.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.ReporteForenseEmitido;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * DAO del registro principal de emisión forense.
 */
public class ReporteForenseDAO {

    /**
     * Returns the id of the row reserved or reused by prepararInicioUnico. A session that already
     * has an EMITIDO row gets that row's id back rather than a new insert. An id that is null or
     * not positive ends in IllegalStateException.
     */
    public long insertarInicio(ReporteForenseEmitido reporte) {
        ReporteForenseEmitido emisionPreparada = prepararInicioUnico(reporte);

        if (emisionPreparada.getIdReporte() == null || emisionPreparada.getIdReporte() <= 0) {
            throw new IllegalStateException("No se obtuvo un identificador válido para la emisión forense.");
        }

        return emisionPreparada.getIdReporte();
    }

    /**
     * Reserva o reutiliza de forma atómica la identidad de emisión de una sesión.
     * Cuando existe una emisión {@code EMITIDO}, devuelve sus registros. En cualquier
     * otro estado, retoma la misma fila para favorecer el reintento completo.
     */
    public ReporteForenseEmitido prepararInicioUnico(ReporteForenseEmitido propuesta) {
        // Runs before any connection is opened, so a bad proposal fails with
        // IllegalArgumentException and touches no database state.
        validarPropuesta(propuesta);

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Auto-commit is turned off so that the session lookup and the following insert or
            // update commit or roll back as one unit. Otherwise the read and the write would be
            // committed separately.
            con.setAutoCommit(false);
            try {
                ReporteForenseEmitido existente = obtenerPorSesion(con, propuesta.getIdSesion());

                if (existente != null) {
                    // The check ignores case. The commit only ends the read-only transaction, and
                    // the finished row is returned as stored so the caller can see the emission
                    // already exists.
                    if ("EMITIDO".equalsIgnoreCase(existente.getEstadoEmision())) {
                        con.commit();
                        return existente;
                    }
                    // Any state other than EMITIDO reuses the same row, for example GENERANDO or
                    // ERROR. The row keeps its id, uuid_reporte and fecha_hora_inicio_generacion,
                    // so a retry never creates a second record for the session.
                    actualizarParaReintento(con, existente, propuesta);
                    con.commit();
                    // The row is re-read after the commit so the caller gets the stored values,
                    // including estado GENERANDO and an empty detalle_error, not the proposal
                    // object.
                    return obtenerPorId(con, existente.getIdReporte());
                }

                // With no earlier row, a new one is inserted carrying whatever estado_emision the
                // proposal holds.
                long idReporte = insertarInicio(con, propuesta);
                con.commit();
                return obtenerPorId(con, idReporte);
            } catch (Exception ex) {
                try {
                    con.rollback();
                } catch (SQLException rollbackEx) {
                    ex.addSuppressed(rollbackEx);
                }
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new RuntimeException("No se pudo iniciar o retomar la emisión forense.", ex);
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo abrir la transacción de emisión forense.", ex);
        }
    }

    /**
     * Returns the same row the transactional lookup would choose, or null when the session has no
     * emission.
     */
    public ReporteForenseEmitido obtenerPorSesion(long idSesion) {
        if (idSesion <= 0) {
            throw new IllegalArgumentException("idSesion debe ser mayor que cero.");
        }

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return obtenerPorSesion(con, idSesion);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo consultar la emisión de la sesión.", ex);
        }
    }

    public boolean existeEmitidoPorSesion(long idSesion) {
        ReporteForenseEmitido reporte = obtenerPorSesion(idSesion);
        // Because the lookup sorts rows stored as EMITIDO first, one such row anywhere in the
        // session makes this true, even if newer rows hold other states.
        return reporte != null && "EMITIDO".equalsIgnoreCase(reporte.getEstadoEmision());
    }

    public int contarPorSesion(long idSesion) {
        if (idSesion <= 0) {
            throw new IllegalArgumentException("idSesion debe ser mayor que cero.");
        }

        // Counts every row of the session whatever its state.
        final String sql = "SELECT COUNT(*) AS total FROM reportes_forenses_emitidos WHERE id_sesion = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT always yields one row, so the 0 fallback covers only an empty result set.
                return rs.next() ? rs.getInt("total") : 0;
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron contar las emisiones de la sesión.", ex);
        }
    }

    public void actualizarExito(ReporteForenseEmitido r) {
        // The row to finish is chosen only by id_reporte. estado_emision is written from the
        // object as given and is not forced to EMITIDO here.
        if (r == null || r.getIdReporte() == null || r.getIdReporte() <= 0) {
            throw new IllegalArgumentException("El reporte debe poseer un id_reporte válido.");
        }

        final String sql = "UPDATE reportes_forenses_emitidos SET "
                + "fecha_hora_fin_generacion=?, fecha_hora_emision=?, nombre_zip=?, ruta_zip=?, "
                + "ruta_zip_controlada=?, tamano_zip_bytes=?, hash_zip_sha256=?, "
                + "hash_zip_controlada_sha256=?, nombre_archivo_sha256=?, "
                + "ruta_archivo_sha256=?, ruta_archivo_sha256_controlado=?, nombre_informe_pdf=?, hash_informe_pdf_sha256=?, "
                + "nombre_manifiesto=?, hash_manifiesto_sha256=?, hash_dataset_final=?, "
                + "hash_abonados_final=?, hash_operaciones_final=?, cantidad_archivos_paquete=?, "
                + "estado_emision=?, detalle_error=?, hash_registro_emision_sha256=?, observaciones=? "
                + "WHERE id_reporte=?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            // The running index must follow the placeholder order of the SQL above: 23 SET columns
            // take positions 1 to 23, and id_reporte binds last at 24. Adding a column means
            // changing both in the same order.
            int i = 1;
            ps.setString(i++, r.getFechaHoraFinGeneracion());
            ps.setString(i++, r.getFechaHoraEmision());
            ps.setString(i++, r.getNombreZip());
            ps.setString(i++, r.getRutaZip());
            ps.setString(i++, r.getRutaZipControlada());

            // A missing size is stored as SQL NULL rather than 0. Both branches advance the index
            // so later positions stay aligned.
            if (r.getTamanoZipBytes() == null) ps.setNull(i++, Types.BIGINT);
            else ps.setLong(i++, r.getTamanoZipBytes());

            ps.setString(i++, r.getHashZipSha256());
            ps.setString(i++, r.getHashZipControladaSha256());
            ps.setString(i++, r.getNombreArchivoSha256());
            ps.setString(i++, r.getRutaArchivoSha256());
            ps.setString(i++, r.getRutaArchivoSha256Controlado());
            ps.setString(i++, r.getNombreInformePdf());
            ps.setString(i++, r.getHashInformePdfSha256());
            ps.setString(i++, r.getNombreManifiesto());
            ps.setString(i++, r.getHashManifiestoSha256());
            ps.setString(i++, r.getHashDatasetFinal());
            ps.setString(i++, r.getHashAbonadosFinal());
            ps.setString(i++, r.getHashOperacionesFinal());
            ps.setInt(i++, r.getCantidadArchivosPaquete());
            ps.setString(i++, r.getEstadoEmision());
            ps.setString(i++, r.getDetalleError());
            ps.setString(i++, r.getHashRegistroEmisionSha256());
            ps.setString(i++, r.getObservaciones());
            ps.setLong(i++, r.getIdReporte());

            // An affected count of 0 means no row has that id. It is raised as SQLException so it
            // gets the same wrapped RuntimeException as driver errors.
            if (ps.executeUpdate() != 1) {
                throw new SQLException("No se encontró el reporte forense que debía confirmarse.");
            }

        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo confirmar la emisión del paquete forense.", ex);
        }
    }

    /**
     * No id check and no affected-row check are done here, so an unknown idReporte changes nothing
     * and raises nothing. Null end time or detail is stored as an empty string, not NULL.
     */
    public void actualizarError(long idReporte, String fechaFin, String detalleError) {
        final String sql = "UPDATE reportes_forenses_emitidos SET "
                + "fecha_hora_fin_generacion=?, estado_emision='ERROR', detalle_error=? "
                + "WHERE id_reporte=?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setString(1, fechaFin == null ? "" : fechaFin);
            ps.setString(2, detalleError == null ? "" : detalleError);
            ps.setLong(3, idReporte);
            ps.executeUpdate();

        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo registrar el error de emisión del paquete.", ex);
        }
    }

    /**
     * Inserts the start columns only; result columns such as hashes and paths are left to the
     * table defaults. The new id is read from the driver's generated keys.
     */
    private long insertarInicio(Connection con, ReporteForenseEmitido reporte) throws SQLException {
        final String sql = "INSERT INTO reportes_forenses_emitidos ("
                + "uuid_reporte, id_sesion, fecha_hora_emision, fecha_hora_inicio_generacion, "
                + "estado_emision, version_formato_paquete, usuario_sistema, equipo, observaciones"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";

        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, reporte.getUuidReporte());
            ps.setLong(2, reporte.getIdSesion());
            ps.setString(3, reporte.getFechaHoraEmision());
            ps.setString(4, reporte.getFechaHoraInicioGeneracion());
            ps.setString(5, reporte.getEstadoEmision());
            ps.setString(6, reporte.getVersionFormatoPaquete());
            ps.setString(7, reporte.getUsuarioSistema());
            ps.setString(8, reporte.getEquipo());
            ps.setString(9, reporte.getObservaciones());
            ps.executeUpdate();

            try (ResultSet claves = ps.getGeneratedKeys()) {
                if (claves.next()) return claves.getLong(1);
            }
        }

        // Reached only when the insert returned no generated key. The SQLException makes
        // prepararInicioUnico roll the insert back.
        throw new SQLException("La Base de Datos no devolvió el ID del reporte forense.");
    }

    private void actualizarParaReintento(Connection con, ReporteForenseEmitido existente,
                                         ReporteForenseEmitido propuesta) throws SQLException {
        // The row goes back to GENERANDO and detalle_error is cleared to an empty string. Result
        // columns from the earlier attempt, such as hashes and paths, are not touched here and
        // stay until actualizarExito overwrites them.
        final String sql = "UPDATE reportes_forenses_emitidos SET fecha_hora_emision=?, "
                + "estado_emision='GENERANDO', version_formato_paquete=?, usuario_sistema=?, "
                + "equipo=?, detalle_error='', observaciones=? WHERE id_reporte=?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, propuesta.getFechaHoraEmision());
            ps.setString(2, propuesta.getVersionFormatoPaquete());
            ps.setString(3, propuesta.getUsuarioSistema());
            ps.setString(4, propuesta.getEquipo());
            ps.setString(5, propuesta.getObservaciones());
            ps.setLong(6, existente.getIdReporte());
            if (ps.executeUpdate() != 1) {
                throw new SQLException("No se pudo retomar la emisión forense existente.");
            }
        }
    }

    private ReporteForenseEmitido obtenerPorSesion(Connection con, long idSesion) throws SQLException {
        // The ORDER BY puts rows stored exactly as 'EMITIDO' first, then newer ids. Example: rows
        // 2 EMITIDO, 3 ERROR and 5 GENERANDO return row 2; without row 2 the result is row 5.
        final String sql = "SELECT * FROM reportes_forenses_emitidos "
                + "WHERE id_sesion = ? "
                + "ORDER BY CASE WHEN estado_emision = 'EMITIDO' THEN 0 ELSE 1 END, id_reporte DESC LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapear(rs) : null;
            }
        }
    }

    private ReporteForenseEmitido obtenerPorId(Connection con, long idReporte) throws SQLException {
        // The id is the primary lookup key, so LIMIT 1 just stops after the single match. A
        // missing id gives null.
        final String sql = "SELECT * FROM reportes_forenses_emitidos WHERE id_reporte = ? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idReporte);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapear(rs) : null;
            }
        }
    }

    /**
     * Builds a model object from the current result-set row. It reads every column by name, so the
     * lookups depend on SELECT * returning these column names.
     */
    private ReporteForenseEmitido mapear(ResultSet rs) throws SQLException {
        ReporteForenseEmitido r = new ReporteForenseEmitido();
        r.setIdReporte(rs.getLong("id_reporte"));
        r.setUuidReporte(rs.getString("uuid_reporte"));
        r.setIdSesion(rs.getLong("id_sesion"));
        r.setFechaHoraInicioGeneracion(rs.getString("fecha_hora_inicio_generacion"));
        r.setFechaHoraFinGeneracion(rs.getString("fecha_hora_fin_generacion"));
        r.setFechaHoraEmision(rs.getString("fecha_hora_emision"));
        r.setNombreZip(rs.getString("nombre_zip"));
        r.setRutaZip(rs.getString("ruta_zip"));
        r.setRutaZipControlada(rs.getString("ruta_zip_controlada"));

        // wasNull tells a stored NULL size apart from a real 0, since getLong returns 0 for both.
        // cantidad_archivos_paquete has no such check, so NULL reads as 0.
        long tamano = rs.getLong("tamano_zip_bytes");
        r.setTamanoZipBytes(rs.wasNull() ? null : tamano);

        r.setHashZipSha256(rs.getString("hash_zip_sha256"));
        r.setHashZipControladaSha256(rs.getString("hash_zip_controlada_sha256"));
        r.setNombreArchivoSha256(rs.getString("nombre_archivo_sha256"));
        r.setRutaArchivoSha256(rs.getString("ruta_archivo_sha256"));
        r.setRutaArchivoSha256Controlado(rs.getString("ruta_archivo_sha256_controlado"));
        r.setNombreInformePdf(rs.getString("nombre_informe_pdf"));
        r.setHashInformePdfSha256(rs.getString("hash_informe_pdf_sha256"));
        r.setNombreManifiesto(rs.getString("nombre_manifiesto"));
        r.setHashManifiestoSha256(rs.getString("hash_manifiesto_sha256"));
        r.setHashDatasetFinal(rs.getString("hash_dataset_final"));
        r.setHashAbonadosFinal(rs.getString("hash_abonados_final"));
        r.setHashOperacionesFinal(rs.getString("hash_operaciones_final"));
        r.setCantidadArchivosPaquete(rs.getInt("cantidad_archivos_paquete"));
        r.setVersionFormatoPaquete(rs.getString("version_formato_paquete"));
        r.setEstadoEmision(rs.getString("estado_emision"));
        r.setUsuarioSistema(rs.getString("usuario_sistema"));
        r.setEquipo(rs.getString("equipo"));
        r.setDetalleError(rs.getString("detalle_error"));
        r.setHashRegistroEmisionSha256(rs.getString("hash_registro_emision_sha256"));
        r.setObservaciones(rs.getString("observaciones"));
        return r;
    }

    /**
     * A proposal must exist, have a positive session id and a uuid that is not blank; a uuid of
     * only spaces is rejected.
     */
    private void validarPropuesta(ReporteForenseEmitido reporte) {
        if (reporte == null) {
            throw new IllegalArgumentException("El reporte forense es obligatorio.");
        }
        if (reporte.getIdSesion() <= 0) {
            throw new IllegalArgumentException("La sesión del reporte no es válida.");
        }
        if (reporte.getUuidReporte() == null || reporte.getUuidReporte().trim().isEmpty()) {
            throw new IllegalArgumentException("El UUID del reporte es obligatorio.");
        }
    }
}
