/*
 * Writes, reads and clears rows of the auditoria_operaciones table. The insertar overload that
 * takes a Connection writes on a connection the caller already holds and throws SQLException. The
 * other public methods open their own connection, print any SQLException and return normally.
 * Nullable forensic ids pass through two helpers that map between Java null and SQL NULL.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.RegistroAuditoria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AuditoriaDAO {

    /**
     * A null record is ignored. Database errors are printed, not thrown, so the caller cannot tell
     * whether the row was written.
     */
    public void insertar(RegistroAuditoria registro) {
        if (registro == null) {
            return;
        }

        try (Connection conexion = ConexionSQLite.obtenerConexion()) {
            insertar(conexion, registro);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the caller's connection and does not close it, so the insert takes part in whatever
     * transaction that connection has open. It throws IllegalArgumentException on null arguments
     * and lets SQLException propagate.
     */
    public void insertar(Connection conexion, RegistroAuditoria registro) throws SQLException {
        if (conexion == null) {
            throw new IllegalArgumentException("La conexión no puede ser nula.");
        }
        if (registro == null) {
            throw new IllegalArgumentException("El registro de auditoría no puede ser nulo.");
        }

        final String sql = "INSERT INTO auditoria_operaciones ("
                + "fecha_hora,modulo,accion,detalle,cantidad_registros,usuario_sistema,equipo,modo_operacion,"
                + "modo_forense_activo,id_sesion_forense,id_operacion_forense,hash_operacion_forense"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement ps = conexion.prepareStatement(sql)) {
            ps.setString(1, registro.getFechaHora());
            ps.setString(2, registro.getModulo());
            ps.setString(3, registro.getAccion());
            ps.setString(4, registro.getDetalle());
            ps.setInt(5, registro.getCantidadRegistros());
            ps.setString(6, registro.getUsuarioSistema());
            ps.setString(7, registro.getEquipo());
            ps.setString(8, registro.getModoOperacion());
            // The flag is stored as 1 or 0, and listarUltimos reads it back as true only when the
            // value is 1.
            ps.setInt(9, registro.isModoForenseActivo() ? 1 : 0);
            establecerLongNullable(ps, 10, registro.getIdSesionForense());
            establecerLongNullable(ps, 11, registro.getIdOperacionForense());
            ps.setString(12, registro.getHashOperacionForense());

            ps.executeUpdate();
        }
    }

    /**
     * Returns the newest records first, by id. A limit of zero or less becomes 100. On an error it
     * returns the records read so far, possibly none.
     */
    public List<RegistroAuditoria> listarUltimos(int limite) {
        List<RegistroAuditoria> registros = new ArrayList<>();

        if (limite <= 0) {
            limite = 100;
        }

        final String sql = "SELECT id,fecha_hora,modulo,accion,detalle,cantidad_registros,"
                + "usuario_sistema,equipo,modo_operacion,modo_forense_activo,id_sesion_forense,"
                + "id_operacion_forense,hash_operacion_forense "
                + "FROM auditoria_operaciones ORDER BY id DESC LIMIT ?";

        try (Connection conexion = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = conexion.prepareStatement(sql)) {

            ps.setInt(1, limite);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RegistroAuditoria registro = new RegistroAuditoria();
                    registro.setId(rs.getLong("id"));
                    registro.setFechaHora(rs.getString("fecha_hora"));
                    registro.setModulo(rs.getString("modulo"));
                    registro.setAccion(rs.getString("accion"));
                    registro.setDetalle(rs.getString("detalle"));
                    registro.setCantidadRegistros(rs.getInt("cantidad_registros"));
                    registro.setUsuarioSistema(rs.getString("usuario_sistema"));
                    registro.setEquipo(rs.getString("equipo"));
                    registro.setModoOperacion(rs.getString("modo_operacion"));
                    registro.setModoForenseActivo(rs.getInt("modo_forense_activo") == 1);
                    registro.setIdSesionForense(obtenerLongNullable(rs, "id_sesion_forense"));
                    registro.setIdOperacionForense(obtenerLongNullable(rs, "id_operacion_forense"));
                    registro.setHashOperacionForense(rs.getString("hash_operacion_forense"));
                    registros.add(registro);
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return registros;
    }

    /**
     * Deletes every audit row. Errors are printed and swallowed.
     */
    public void eliminarTodos() {
        final String sql = "DELETE FROM auditoria_operaciones";

        try (Connection conexion = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = conexion.prepareStatement(sql)) {
            ps.executeUpdate();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null Long is written as a BIGINT NULL; unboxing it for setLong would throw
     * NullPointerException.
     */
    private void establecerLongNullable(PreparedStatement ps, int indice, Long valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, java.sql.Types.BIGINT);
        } else {
            ps.setLong(indice, valor);
        }
    }

    /**
     * getLong gives 0 for NULL, so wasNull is checked to return null rather than 0.
     */
    private Long obtenerLongNullable(ResultSet rs, String columna) throws SQLException {
        long valor = rs.getLong(columna);
        return rs.wasNull() ? null : Long.valueOf(valor);
    }
}
