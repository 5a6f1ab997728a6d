/*
 * Keeps a SQLite log of map captures in the capturas_mapa table. Constructing the DAO creates the
 * table if needed, adds any missing newer columns and builds the date index. insertar writes one
 * RegistroCapturaMapa and stores the generated id back into it, and listarUltimos reads rows back
 * newest first. Each public method opens its own connection from ConexionSQLite, closes it with
 * try-with-resources and wraps any SQLException in an IllegalStateException.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.RegistroCapturaMapa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class CapturaMapaDAO {

    /**
     * Every instance sets up the schema before it can insert or list, so a database failure here
     * surfaces as an IllegalStateException from the constructor.
     */
    public CapturaMapaDAO() {
        inicializarTabla();
    }

    /**
     * Declared final so the call from the constructor always runs this body and never a subclass
     * override.
     */
    public final void inicializarTabla() {
        // IF NOT EXISTS leaves an existing table untouched, so a table created with fewer columns
        // keeps its shape until asegurarColumna adds the rest below.
        String sql = "CREATE TABLE IF NOT EXISTS capturas_mapa ("
                + "id_captura INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "fecha_hora TEXT NOT NULL,"
                + "archivo TEXT NOT NULL,"
                + "sha256 TEXT NOT NULL,"
                + "nombre_mapa TEXT,"
                + "tipo_mapa TEXT,"
                + "filtro_abonados TEXT,"
                + "modalidad TEXT,"
                + "id_evento INTEGER,"
                + "momento_mapa TEXT,"
                + "modo_temporal TEXT,"
                + "rango_activo TEXT,"
                + "modo_forense_activo INTEGER NOT NULL DEFAULT 0,"
                + "id_sesion_forense INTEGER,"
                + "uuid_sesion_forense TEXT,"
                + "cantidad_registros_dataset INTEGER NOT NULL DEFAULT 0,"
                + "hash_dataset TEXT,"
                + "hash_configuracion_forense TEXT"
                + ")";

        // Index on fecha_hora descending; listarUltimos orders by id_captura, so it does not
        // depend on this index.
        String indice = "CREATE INDEX IF NOT EXISTS idx_capturas_mapa_fecha "
                + "ON capturas_mapa(fecha_hora DESC)";

        try (Connection conexion = ConexionSQLite.obtenerConexion();
             Statement st = conexion.createStatement()) {
            st.execute(sql);

            // Agrega las columnas que falten en tablas creadas sin ellas.
            asegurarColumna(conexion, "cantidad_registros_dataset", "INTEGER NOT NULL DEFAULT 0");
            // Each call is a no-op when the column already exists, so running this on every
            // startup does not fail with a duplicate column error.
            asegurarColumna(conexion, "hash_dataset", "TEXT");
            asegurarColumna(conexion, "hash_configuracion_forense", "TEXT");

            st.execute(indice);
        } catch (SQLException ex) {
            // Turns the checked SQLException into an unchecked one, which is why the constructor
            // declares no exceptions.
            throw new IllegalStateException(
                    "No se pudo inicializar el registro de capturas del Mapa.", ex);
        }
    }

    /**
     * Binds all 17 values in column order, runs the insert, then reads the generated key, writes
     * it into the record with setIdCaptura and returns it.
     */
    public long insertar(RegistroCapturaMapa registro) {
        if (registro == null) {
            throw new IllegalArgumentException("El registro no puede ser nulo.");
        }

        String sql = "INSERT INTO capturas_mapa ("
                + "fecha_hora,"
                + "archivo,"
                + "sha256,"
                + "nombre_mapa,"
                + "tipo_mapa,"
                + "filtro_abonados,"
                + "modalidad,"
                + "id_evento,"
                + "momento_mapa,"
                + "modo_temporal,"
                + "rango_activo,"
                + "modo_forense_activo,"
                + "id_sesion_forense,"
                + "uuid_sesion_forense,"
                + "cantidad_registros_dataset,"
                + "hash_dataset,"
                + "hash_configuracion_forense"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try (Connection conexion = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = conexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // Placeholder indices 1 to 17 must follow the column list above, so adding a column
            // means changing the list, the number of question marks and these indices together.
            ps.setString(1, registro.getFechaHora());
            ps.setString(2, registro.getArchivo());
            ps.setString(3, registro.getSha256());
            ps.setString(4, registro.getNombreMapa());
            ps.setString(5, registro.getTipoMapa());
            ps.setString(6, registro.getFiltroAbonados());
            ps.setString(7, registro.getModalidad());
            // id_evento and id_sesion_forense are boxed and may be null, so the helpers send SQL
            // NULL instead of unboxing.
            establecerIntegerNullable(ps, 8, registro.getIdEvento());
            ps.setString(9, registro.getMomentoMapa());
            ps.setString(10, registro.getModoTemporal());
            ps.setString(11, registro.getRangoActivo());
            // The flag is stored as 1 or 0; listarUltimos reads it back as true only for 1.
            ps.setInt(12, registro.isModoForenseActivo() ? 1 : 0);
            establecerLongNullable(ps, 13, registro.getIdSesionForense());
            ps.setString(14, registro.getUuidSesionForense());
            ps.setInt(15, registro.getCantidadRegistrosDataset());
            ps.setString(16, registro.getHashDataset());
            ps.setString(17, registro.getHashConfiguracionForense());
            ps.executeUpdate();

            // The first column of the first key row is the new id_captura.
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    long id = rs.getLong(1);
                    registro.setIdCaptura(id);
                    return id;
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar la captura del Mapa.", ex);
        }

        // Reached only when the driver returns no generated key row; the record's id is then left
        // unchanged.
        return 0;
    }

    /**
     * A limit of zero or less is replaced by 200, so listarUltimos(0) returns at most the 200 rows
     * with the highest id_captura.
     */
    public List<RegistroCapturaMapa> listarUltimos(int limite) {
        if (limite <= 0) {
            limite = 200;
        }

        List<RegistroCapturaMapa> salida = new ArrayList<>();
        String sql = "SELECT id_captura,fecha_hora,archivo,sha256,nombre_mapa,tipo_mapa,"
                + "filtro_abonados,modalidad,id_evento,momento_mapa,modo_temporal,rango_activo,"
                + "modo_forense_activo,id_sesion_forense,uuid_sesion_forense,"
                + "cantidad_registros_dataset,hash_dataset,hash_configuracion_forense "
                + "FROM capturas_mapa ORDER BY id_captura DESC LIMIT ?";

        try (Connection conexion = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = conexion.prepareStatement(sql)) {
            ps.setInt(1, limite);

            try (ResultSet rs = ps.executeQuery()) {
                // Builds one new record per row, reading by the column names of the SELECT above.
                while (rs.next()) {
                    RegistroCapturaMapa r = new RegistroCapturaMapa();
                    r.setIdCaptura(rs.getLong("id_captura"));
                    r.setFechaHora(rs.getString("fecha_hora"));
                    r.setArchivo(rs.getString("archivo"));
                    r.setSha256(rs.getString("sha256"));
                    r.setNombreMapa(rs.getString("nombre_mapa"));
                    r.setTipoMapa(rs.getString("tipo_mapa"));
                    r.setFiltroAbonados(rs.getString("filtro_abonados"));
                    r.setModalidad(rs.getString("modalidad"));
                    r.setIdEvento(obtenerIntegerNullable(rs, "id_evento"));
                    r.setMomentoMapa(rs.getString("momento_mapa"));
                    r.setModoTemporal(rs.getString("modo_temporal"));
                    r.setRangoActivo(rs.getString("rango_activo"));
                    // Any stored value other than 1 maps to false.
                    r.setModoForenseActivo(rs.getInt("modo_forense_activo") == 1);
                    r.setIdSesionForense(obtenerLongNullable(rs, "id_sesion_forense"));
                    r.setUuidSesionForense(rs.getString("uuid_sesion_forense"));
                    r.setCantidadRegistrosDataset(rs.getInt("cantidad_registros_dataset"));
                    r.setHashDataset(rs.getString("hash_dataset"));
                    r.setHashConfiguracionForense(rs.getString("hash_configuracion_forense"));
                    salida.add(r);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron consultar los registros de captura.", ex);
        }

        // Empty when the table has no rows.
        return salida;
    }

    /**
     * Adds a column with ALTER TABLE only when existeColumna says it is absent. The name and
     * definition are pasted into the SQL text, so callers pass fixed strings.
     */
    private void asegurarColumna(Connection conexion, String columna, String definicion)
            throws SQLException {
        if (existeColumna(conexion, columna)) {
            return;
        }

        try (Statement st = conexion.createStatement()) {
            st.execute("ALTER TABLE capturas_mapa ADD COLUMN " + columna + " " + definicion);
        }
    }

    private boolean existeColumna(Connection conexion, String columna) throws SQLException {
        try (Statement st = conexion.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(capturas_mapa)")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null value is sent as SQL NULL typed INTEGER; otherwise the value is unboxed.
     */
    private void establecerIntegerNullable(PreparedStatement ps, int indice, Integer valor)
            throws SQLException {
        if (valor == null) {
            ps.setNull(indice, Types.INTEGER);
        } else {
            ps.setInt(indice, valor);
        }
    }

    /**
     * Same as establecerIntegerNullable but typed BIGINT for long ids.
     */
    private void establecerLongNullable(PreparedStatement ps, int indice, Long valor)
            throws SQLException {
        if (valor == null) {
            ps.setNull(indice, Types.BIGINT);
        } else {
            ps.setLong(indice, valor);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull tells the two apart: a NULL id_evento becomes
     * null, while a stored 0 stays 0.
     */
    private Integer obtenerIntegerNullable(ResultSet rs, String columna) throws SQLException {
        int valor = rs.getInt(columna);
        return rs.wasNull() ? null : valor;
    }

    /**
     * Same check for long columns: a NULL id_sesion_forense becomes null instead of 0.
     */
    private Long obtenerLongNullable(ResultSet rs, String columna) throws SQLException {
        long valor = rs.getLong(columna);
        return rs.wasNull() ? null : valor;
    }
}
