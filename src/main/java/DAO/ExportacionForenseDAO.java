/*
 * Reads and writes rows of the exportaciones_forenses table through JDBC. insertar and
 * vincularOperacion work on a connection the caller supplies and never close it, so both can share
 * the caller's transaction; the id that insertar returns is the one vincularOperacion takes to
 * attach an operation later. listarPorSesion and contarPorSesion instead get their own connection
 * from ConexionSQLite, close it through try-with-resources, and rethrow SQLException wrapped in
 * RuntimeException. mapear and three private helpers convert between Java nulls and SQL NULLs in
 * both directions, with blank text written as NULL.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.ExportacionForense;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class ExportacionForenseDAO {

    /**
     * Binds all 39 columns in the same order as the column list, runs the insert and returns the
     * key generated for the new row; if the driver returns no key row, control falls through to
     * the SQLException below.
     */
    public long insertar(Connection con, ExportacionForense exportacion) throws SQLException {
        if (con == null) {
            throw new IllegalArgumentException("La conexión de la Base de Datos es obligatoria.");
        }
        // Only the session id is checked because it is bound with setLong, which unboxes it and
        // would fail on null; every other nullable value goes through a helper that writes NULL.
        if (exportacion == null || exportacion.getIdSesion() == null) {
            throw new IllegalArgumentException("La exportación forense está incompleta.");
        }

        // Each line of placeholders mirrors the matching line of column names, so adding a column
        // means adding one '?' and shifting the index of every binding after it.
        String sql = "INSERT INTO exportaciones_forenses ("
                + "id_sesion, id_operacion, tipo_exportacion, formato_archivo, origen_exportacion, "
                + "nombre_archivo, ruta_archivo, ruta_archivo_original, archivo_existia_antes, tamano_bytes, hash_sha256, "
                + "nombre_copia_controlada, ruta_copia_controlada, hash_copia_controlada_sha256, "
                + "fecha_hora, fecha_hora_inicio, fecha_hora_fin, "
                + "cantidad_registros_dataset, cantidad_registros_recibidos, "
                + "cantidad_registros_exportados, cantidad_registros_omitidos, "
                + "hash_dataset, id_configuracion, hash_configuracion_sha256, id_validacion, id_operacion_validacion, "
                + "resultado, observaciones, usuario_sistema, equipo, incluida_en_paquete, ruta_relativa_paquete, "
                + "id_analisis, hash_universo_analizado, cantidad_registros_universo_analizado, "
                + "origen_universo_analizado, hash_configuracion_analitica, fuentes_otras_analisis, "
                + "estado_integridad_analitica"
                + ") VALUES ("
                + "?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, "
                + "?, ?, ?, "
                + "?, ?, "
                + "?, ?, "
                + "?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, "
                + "?, ?, ?, "
                + "?"
                + ");";

        // RETURN_GENERATED_KEYS is what makes getGeneratedKeys below return the new
        // id_exportacion.
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, exportacion.getIdSesion());
            setLongNullable(ps, 2, exportacion.getIdOperacion());
            // Type, format, origin, fecha_hora, resultado and estado_integridad_analitica are
            // bound directly, so they keep whitespace and empty strings exactly as given, unlike
            // the fields passed through setTextNullable.
            ps.setString(3, exportacion.getTipoExportacion());
            ps.setString(4, exportacion.getFormatoArchivo());
            ps.setString(5, exportacion.getOrigenExportacion());
            // Text through setTextNullable is trimmed, and blank text becomes NULL: "  datos.csv "
            // is stored as "datos.csv" and "   " as NULL.
            setTextNullable(ps, 6, exportacion.getNombreArchivo());
            setTextNullable(ps, 7, exportacion.getRutaArchivo());
            setTextNullable(ps, 8, exportacion.getRutaArchivoOriginal());
            // Booleans are stored as 1 or 0; mapear reads them back by comparing with 1.
            ps.setInt(9, exportacion.isArchivoExistiaAntes() ? 1 : 0);
            setLongNullable(ps, 10, exportacion.getTamanoBytes());
            setTextNullable(ps, 11, exportacion.getHashSha256());
            setTextNullable(ps, 12, exportacion.getNombreCopiaControlada());
            setTextNullable(ps, 13, exportacion.getRutaCopiaControlada());
            setTextNullable(ps, 14, exportacion.getHashCopiaControladaSha256());
            ps.setString(15, exportacion.getFechaHora());
            setTextNullable(ps, 16, exportacion.getFechaHoraInicio());
            setTextNullable(ps, 17, exportacion.getFechaHoraFin());
            ps.setInt(18, exportacion.getCantidadRegistrosDataset());
            ps.setInt(19, exportacion.getCantidadRegistrosRecibidos());
            ps.setInt(20, exportacion.getCantidadRegistrosExportados());
            ps.setInt(21, exportacion.getCantidadRegistrosOmitidos());
            setTextNullable(ps, 22, exportacion.getHashDataset());
            setLongNullable(ps, 23, exportacion.getIdConfiguracion());
            setTextNullable(ps, 24, exportacion.getHashConfiguracionSha256());
            setLongNullable(ps, 25, exportacion.getIdValidacion());
            setLongNullable(ps, 26, exportacion.getIdOperacionValidacion());
            ps.setString(27, exportacion.getResultado());
            setTextNullable(ps, 28, exportacion.getObservaciones());
            setTextNullable(ps, 29, exportacion.getUsuarioSistema());
            setTextNullable(ps, 30, exportacion.getEquipo());
            ps.setInt(31, exportacion.isIncluidaEnPaquete() ? 1 : 0);
            setTextNullable(ps, 32, exportacion.getRutaRelativaPaquete());
            setTextNullable(ps, 33, exportacion.getIdAnalisis());
            setTextNullable(ps, 34, exportacion.getHashUniversoAnalizado());
            // Bound with setLong, so no NULL is ever written here; mapear reads it with getLong,
            // which would turn a NULL into 0.
            ps.setLong(35, exportacion.getCantidadRegistrosUniversoAnalizado());
            setTextNullable(ps, 36, exportacion.getOrigenUniversoAnalizado());
            setTextNullable(ps, 37, exportacion.getHashConfiguracionAnalitica());
            setTextNullable(ps, 38, exportacion.getFuentesOtrasAnalisis());
            ps.setString(39, exportacion.getEstadoIntegridadAnalitica());
            ps.executeUpdate();

            // The return happens inside both try blocks, so the key ResultSet and the statement
            // are closed before the id reaches the caller.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
        }

        throw new SQLException("La Base de Datos no devolvió el ID de la exportación forense insertada.");
    }

    /**
     * Requires an existing id_exportacion: the update must touch exactly one row, otherwise an
     * SQLException is thrown and the caller's transaction can roll back.
     */
    public void vincularOperacion(Connection con, long idExportacion, long idOperacion) throws SQLException {
        String sql = "UPDATE exportaciones_forenses SET id_operacion = ? WHERE id_exportacion = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idOperacion);
            ps.setLong(2, idExportacion);
            if (ps.executeUpdate() != 1) {
                throw new SQLException("No se pudo vincular la exportación "
                        + idExportacion + " con su operación.");
            }
        }
    }

    /**
     * Returns rows in ascending id order, which is insertion order under an autoincrement key; no
     * matching rows yield an empty list, never null.
     */
    public List<ExportacionForense> listarPorSesion(long idSesion) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            String sql = "SELECT * FROM exportaciones_forenses WHERE id_sesion = ? ORDER BY id_exportacion ASC;";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setLong(1, idSesion);
                try (ResultSet rs = ps.executeQuery()) {
                    List<ExportacionForense> salida = new ArrayList<>();
                    while (rs.next()) {
                        salida.add(mapear(rs));
                    }
                    return salida;
                }
            }
        } catch (SQLException e) {
            // The unchecked wrapper keeps the SQLException as its cause, so callers need not
            // declare it but can still inspect it.
            throw new RuntimeException("No se pudieron listar las exportaciones forenses.", e);
        }
    }

    public int contarPorSesion(long idSesion) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            String sql = "SELECT COUNT(*) AS total FROM exportaciones_forenses WHERE id_sesion = ?;";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setLong(1, idSesion);
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) returns one row even when nothing matches, giving 0 for a session
                    // without exports.
                    return rs.next() ? rs.getInt("total") : 0;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron contar las exportaciones forenses.", e);
        }
    }

    /**
     * Reads the current row by column name, so the column order of SELECT * does not matter.
     * Nullable ids go through getLongNullable, and any stored flag other than 1 becomes false.
     */
    private ExportacionForense mapear(ResultSet rs) throws SQLException {
        ExportacionForense e = new ExportacionForense();
        e.setIdExportacion(rs.getLong("id_exportacion"));
        e.setIdSesion(rs.getLong("id_sesion"));
        e.setIdOperacion(getLongNullable(rs, "id_operacion"));
        e.setTipoExportacion(rs.getString("tipo_exportacion"));
        e.setFormatoArchivo(rs.getString("formato_archivo"));
        e.setOrigenExportacion(rs.getString("origen_exportacion"));
        e.setNombreArchivo(rs.getString("nombre_archivo"));
        e.setRutaArchivo(rs.getString("ruta_archivo"));
        e.setRutaArchivoOriginal(rs.getString("ruta_archivo_original"));
        e.setArchivoExistiaAntes(rs.getInt("archivo_existia_antes") == 1);
        e.setTamanoBytes(getLongNullable(rs, "tamano_bytes"));
        e.setHashSha256(rs.getString("hash_sha256"));
        e.setNombreCopiaControlada(rs.getString("nombre_copia_controlada"));
        e.setRutaCopiaControlada(rs.getString("ruta_copia_controlada"));
        e.setHashCopiaControladaSha256(rs.getString("hash_copia_controlada_sha256"));
        e.setFechaHora(rs.getString("fecha_hora"));
        e.setFechaHoraInicio(rs.getString("fecha_hora_inicio"));
        e.setFechaHoraFin(rs.getString("fecha_hora_fin"));
        e.setCantidadRegistrosDataset(rs.getInt("cantidad_registros_dataset"));
        e.setCantidadRegistrosRecibidos(rs.getInt("cantidad_registros_recibidos"));
        e.setCantidadRegistrosExportados(rs.getInt("cantidad_registros_exportados"));
        e.setCantidadRegistrosOmitidos(rs.getInt("cantidad_registros_omitidos"));
        e.setHashDataset(rs.getString("hash_dataset"));
        e.setIdConfiguracion(getLongNullable(rs, "id_configuracion"));
        e.setHashConfiguracionSha256(rs.getString("hash_configuracion_sha256"));
        e.setIdValidacion(getLongNullable(rs, "id_validacion"));
        e.setIdOperacionValidacion(getLongNullable(rs, "id_operacion_validacion"));
        e.setResultado(rs.getString("resultado"));
        e.setObservaciones(rs.getString("observaciones"));
        e.setUsuarioSistema(rs.getString("usuario_sistema"));
        e.setEquipo(rs.getString("equipo"));
        e.setIncluidaEnPaquete(rs.getInt("incluida_en_paquete") == 1);
        e.setRutaRelativaPaquete(rs.getString("ruta_relativa_paquete"));
        e.setIdAnalisis(rs.getString("id_analisis"));
        e.setHashUniversoAnalizado(rs.getString("hash_universo_analizado"));
        e.setCantidadRegistrosUniversoAnalizado(rs.getLong("cantidad_registros_universo_analizado"));
        e.setOrigenUniversoAnalizado(rs.getString("origen_universo_analizado"));
        e.setHashConfiguracionAnalitica(rs.getString("hash_configuracion_analitica"));
        e.setFuentesOtrasAnalisis(rs.getString("fuentes_otras_analisis"));
        e.setEstadoIntegridadAnalitica(rs.getString("estado_integridad_analitica"));
        return e;
    }

    /**
     * Keeps empty or whitespace-only text from being stored as a value: such input writes a
     * VARCHAR NULL, anything else is written trimmed.
     */
    private void setTextNullable(PreparedStatement ps, int indice, String valor) throws SQLException {
        if (valor == null || valor.trim().isEmpty()) {
            ps.setNull(indice, Types.VARCHAR);
        } else {
            ps.setString(indice, valor.trim());
        }
    }

    /**
     * A null Long writes a BIGINT NULL instead of being unboxed, which would throw
     * NullPointerException.
     */
    private void setLongNullable(PreparedStatement ps, int indice, Long valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, Types.BIGINT);
        } else {
            ps.setLong(indice, valor);
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull, checked right after that read, is what tells a
     * stored 0 apart from NULL.
     */
    private Long getLongNullable(ResultSet rs, String columna) throws SQLException {
        long valor = rs.getLong(columna);
        return rs.wasNull() ? null : valor;
    }
}
