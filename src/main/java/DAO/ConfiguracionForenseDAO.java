/*
 * Stores and reads the forensic configuration attached to a session in the
 * configuraciones_forenses_sesion table. insertar works on a connection the caller supplies and
 * leaves it open, so it can run inside the caller's wider unit of work. obtenerPorSesion has two
 * forms: one opens and closes its own connection, the other uses the caller's. mapear rebuilds the
 * model from a row, turning the 0/1 integers that insertar writes back into booleans.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.ConfiguracionForenseSesion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ConfiguracionForenseDAO {

    /**
     * Requires a non-null connection, configuration and session id, or it throws
     * IllegalArgumentException. It closes only its statement, never the connection, and returns
     * the generated id or throws SQLException.
     */
    public long insertar(Connection con, ConfiguracionForenseSesion configuracion) throws SQLException {
        if (con == null) {
            throw new IllegalArgumentException("La conexión con la Base de Datos es obligatoria.");
        }

        if (configuracion == null || configuracion.getIdSesion() == null) {
            throw new IllegalArgumentException("La configuración forense y su sesión son obligatorias.");
        }

        // Lists 24 columns with 24 placeholders in groups of ten, ten and four; the indices below
        // follow this order.
        String sql = "INSERT INTO configuraciones_forenses_sesion ("
                + "id_sesion, fecha_hora_registro, apertura_por_defecto, radio_en_kilometros, "
                + "agrupar_por_anio, agrupar_por_mes, agrupar_por_dia, agrupar_por_hora, "
                + "estructura_kmz, nivel_detalle_poligono, color_dinamico, modo_color_kmz, "
                + "color_fijo, opacidad_poligono, incluir_leyenda_abonados, "
                + "etiqueta_mostrar_orden, etiqueta_mostrar_abonado, etiqueta_mostrar_celda, "
                + "etiqueta_mostrar_fecha_hora, incluir_extended_data, modo_operacion, "
                + "hash_configuracion_sha256, usuario_sistema, equipo"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?);";

        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // getIdSesion was checked for null above, so unboxing it here cannot throw
            // NullPointerException.
            ps.setLong(1, configuracion.getIdSesion());
            ps.setString(2, configuracion.getFechaHoraRegistro());
            // Apertura and opacity are stored as plain integers, while each boolean flag is
            // written as 1 or 0.
            ps.setInt(3, configuracion.getAperturaPorDefecto());
            ps.setInt(4, configuracion.isRadioEnKilometros() ? 1 : 0);
            ps.setInt(5, configuracion.isAgruparPorAnio() ? 1 : 0);
            ps.setInt(6, configuracion.isAgruparPorMes() ? 1 : 0);
            ps.setInt(7, configuracion.isAgruparPorDia() ? 1 : 0);
            ps.setInt(8, configuracion.isAgruparPorHora() ? 1 : 0);
            ps.setString(9, configuracion.getEstructuraKMZ());
            ps.setString(10, configuracion.getNivelDetallePoligono());
            ps.setInt(11, configuracion.isColorDinamico() ? 1 : 0);
            ps.setString(12, configuracion.getModoColorKMZ());
            ps.setString(13, configuracion.getColorFijo());
            ps.setInt(14, configuracion.getOpacidadPoligono());
            ps.setInt(15, configuracion.isIncluirLeyendaAbonados() ? 1 : 0);
            ps.setInt(16, configuracion.isEtiquetaMostrarOrden() ? 1 : 0);
            ps.setInt(17, configuracion.isEtiquetaMostrarAbonado() ? 1 : 0);
            ps.setInt(18, configuracion.isEtiquetaMostrarCelda() ? 1 : 0);
            ps.setInt(19, configuracion.isEtiquetaMostrarFechaHora() ? 1 : 0);
            ps.setInt(20, configuracion.isIncluirExtendedData() ? 1 : 0);
            ps.setString(21, configuracion.getModoOperacion());
            ps.setString(22, configuracion.getHashConfiguracionSha256());
            ps.setString(23, configuracion.getUsuarioSistema());
            ps.setString(24, configuracion.getEquipo());

            ps.executeUpdate();

            // The first key column holds the generated id_configuracion.
            try (ResultSet claves = ps.getGeneratedKeys()) {
                if (claves.next()) {
                    return claves.getLong(1);
                }
            }
        }

        // Reached only when no key row comes back; throwing here means callers never receive a
        // placeholder id.
        throw new SQLException("La Base de Datos no devolvió el ID de la configuración forense insertada.");
    }

    /**
     * Opens a connection, delegates to the overload below and closes the connection when it
     * returns. It wraps SQLException in RuntimeException and returns null when the session has no
     * configuration.
     */
    public ConfiguracionForenseSesion obtenerPorSesion(long idSesion) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return obtenerPorSesion(con, idSesion);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo consultar la configuración de la sesión forense.", e);
        }
    }

    /**
     * Uses the caller's connection without closing it. LIMIT 1 with no ORDER BY returns one
     * matching row, and SQL does not fix which one when a session has several.
     */
    public ConfiguracionForenseSesion obtenerPorSesion(Connection con, long idSesion) throws SQLException {
        String sql = "SELECT * FROM configuraciones_forenses_sesion "
                + "WHERE id_sesion = ? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapear(rs);
                }
            }
        }

        // Null means no configuration row exists for this session.
        return null;
    }

    /**
     * Reads each field by column name from the SELECT * row, so renaming a column breaks this
     * mapping. Each flag is true only for a stored 1, and id_configuracion is the
     * database-generated key.
     */
    private ConfiguracionForenseSesion mapear(ResultSet rs) throws SQLException {
        ConfiguracionForenseSesion configuracion = new ConfiguracionForenseSesion();

        configuracion.setIdConfiguracion(rs.getLong("id_configuracion"));
        configuracion.setIdSesion(rs.getLong("id_sesion"));
        configuracion.setFechaHoraRegistro(rs.getString("fecha_hora_registro"));
        configuracion.setAperturaPorDefecto(rs.getInt("apertura_por_defecto"));
        configuracion.setRadioEnKilometros(rs.getInt("radio_en_kilometros") == 1);
        configuracion.setAgruparPorAnio(rs.getInt("agrupar_por_anio") == 1);
        configuracion.setAgruparPorMes(rs.getInt("agrupar_por_mes") == 1);
        configuracion.setAgruparPorDia(rs.getInt("agrupar_por_dia") == 1);
        configuracion.setAgruparPorHora(rs.getInt("agrupar_por_hora") == 1);
        configuracion.setEstructuraKMZ(rs.getString("estructura_kmz"));
        configuracion.setNivelDetallePoligono(rs.getString("nivel_detalle_poligono"));
        configuracion.setColorDinamico(rs.getInt("color_dinamico") == 1);
        configuracion.setModoColorKMZ(rs.getString("modo_color_kmz"));
        configuracion.setColorFijo(rs.getString("color_fijo"));
        configuracion.setOpacidadPoligono(rs.getInt("opacidad_poligono"));
        configuracion.setIncluirLeyendaAbonados(rs.getInt("incluir_leyenda_abonados") == 1);
        configuracion.setEtiquetaMostrarOrden(rs.getInt("etiqueta_mostrar_orden") == 1);
        configuracion.setEtiquetaMostrarAbonado(rs.getInt("etiqueta_mostrar_abonado") == 1);
        configuracion.setEtiquetaMostrarCelda(rs.getInt("etiqueta_mostrar_celda") == 1);
        configuracion.setEtiquetaMostrarFechaHora(rs.getInt("etiqueta_mostrar_fecha_hora") == 1);
        configuracion.setIncluirExtendedData(rs.getInt("incluir_extended_data") == 1);
        configuracion.setModoOperacion(rs.getString("modo_operacion"));
        configuracion.setHashConfiguracionSha256(rs.getString("hash_configuracion_sha256"));
        configuracion.setUsuarioSistema(rs.getString("usuario_sistema"));
        configuracion.setEquipo(rs.getString("equipo"));

        return configuracion;
    }
}
