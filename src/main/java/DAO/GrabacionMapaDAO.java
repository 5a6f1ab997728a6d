/*
 * Creates and migrates the SQLite table grabaciones_mapa, inserts one row per recorded Map session
 * and reads back the newest rows as RegistroGrabacionMapa objects. Construction runs the schema
 * setup, so every instance can rely on the table, its late-added columns and its start-time index
 * existing. Each public method opens its own connection from ConexionSQLite and closes it before
 * returning, and every SQLException is rethrown as IllegalStateException. Forensic fields such as
 * the session id, UUID, dataset counts and hashes travel with the file name and SHA-256 hash, and
 * PaqueteForenseDAO later selects these rows by modo_forense_activo and id_sesion_forense.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.RegistroGrabacionMapa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO de los registros de grabación del Mapa.
 *
 * Guarda archivo, hashes y datos de la sesión forense cuando corresponde.
 */
public class GrabacionMapaDAO {

    /**
     * Runs the schema setup eagerly so insertar and listarUltimos never meet a missing table; a
     * database failure here makes the constructor itself throw IllegalStateException.
     */
    public GrabacionMapaDAO() {
        // inicializarTabla is final, so this call from the constructor always runs the body shown
        // below and never a subclass override.
        inicializarTabla();
    }

    public final void inicializarTabla() {
        final String sql =
                "CREATE TABLE IF NOT EXISTS grabaciones_mapa (" +
                        "id_grabacion INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "fecha_hora_inicio TEXT NOT NULL," +
                        "fecha_hora_fin TEXT NOT NULL," +
                        "archivo TEXT NOT NULL," +
                        "sha256 TEXT NOT NULL," +
                        "nombre_mapa TEXT," +
                        "tipo_mapa TEXT," +
                        "filtro_abonados TEXT," +
                        "modalidad TEXT," +
                        "fps INTEGER NOT NULL DEFAULT 0," +
                        "total_frames INTEGER NOT NULL DEFAULT 0," +
                        "duracion_segundos REAL NOT NULL DEFAULT 0," +
                        "modo_temporal TEXT," +
                        "rango_activo TEXT," +
                        "direccion_inicial TEXT," +
                        "velocidad_inicial TEXT," +
                        "modo_forense_activo INTEGER NOT NULL DEFAULT 0," +
                        "id_sesion_forense INTEGER," +
                        "uuid_sesion_forense TEXT," +
                        "cantidad_registros_dataset_inicio INTEGER NOT NULL DEFAULT 0," +
                        "hash_dataset_inicio TEXT," +
                        "cantidad_registros_dataset_fin INTEGER NOT NULL DEFAULT 0," +
                        "hash_dataset_fin TEXT," +
                        "hash_configuracion_forense TEXT" +
                        ")";

        final String indice =
                "CREATE INDEX IF NOT EXISTS idx_grabaciones_mapa_fecha " +
                        "ON grabaciones_mapa(fecha_hora_inicio DESC)";

        // Table creation, column checks and index creation share one connection, and this
        // Statement is reused for the final index command.
        try (Connection conexion = ConexionSQLite.obtenerConexion();
             Statement st = conexion.createStatement()) {

            // Must run first, because asegurarColumna inspects and alters grabaciones_mapa and
            // would fail if the table were absent. On a new database this CREATE already includes
            // all five columns, so the checks below add nothing.
            st.execute(sql);
            // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so a table lacking
            // these five dataset and configuration columns gets them here. SQLite only accepts ADD
            // COLUMN with NOT NULL when a non-null default is given, hence DEFAULT 0 on the two
            // counters.
            asegurarColumna(conexion, "cantidad_registros_dataset_inicio", "INTEGER NOT NULL DEFAULT 0");
            asegurarColumna(conexion, "hash_dataset_inicio", "TEXT");
            asegurarColumna(conexion, "cantidad_registros_dataset_fin", "INTEGER NOT NULL DEFAULT 0");
            asegurarColumna(conexion, "hash_dataset_fin", "TEXT");
            asegurarColumna(conexion, "hash_configuracion_forense", "TEXT");

            st.execute(indice);

        } catch (SQLException ex) {
            throw new IllegalStateException(
                    "No se pudo inicializar el registro de grabaciones del Mapa.",
                    ex
            );
        }
    }

    /**
     * Writes every field of registro as one new row and, when SQLite reports the generated
     * id_grabacion, stores it back into registro and returns it. A null registro is rejected
     * before any connection is opened.
     */
    public long insertar(RegistroGrabacionMapa registro) {
        if (registro == null) {
            throw new IllegalArgumentException("El registro no puede ser nulo.");
        }

        // The 23 placeholders follow the column list in this exact order and the setter indexes
        // below are tied to it, so adding a column means changing the list, the VALUES count and
        // the indexes together. id_grabacion is left out so AUTOINCREMENT assigns it.
        final String sql =
                "INSERT INTO grabaciones_mapa (" +
                        "fecha_hora_inicio,fecha_hora_fin,archivo,sha256," +
                        "nombre_mapa,tipo_mapa,filtro_abonados,modalidad,fps,total_frames,duracion_segundos," +
                        "modo_temporal,rango_activo,direccion_inicial,velocidad_inicial," +
                        "modo_forense_activo,id_sesion_forense,uuid_sesion_forense," +
                        "cantidad_registros_dataset_inicio,hash_dataset_inicio," +
                        "cantidad_registros_dataset_fin,hash_dataset_fin,hash_configuracion_forense" +
                        ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // RETURN_GENERATED_KEYS is what lets getGeneratedKeys return the new id after
        // executeUpdate.
        try (Connection conexion = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = conexion.prepareStatement(
                     sql,
                     PreparedStatement.RETURN_GENERATED_KEYS
             )) {

            // fecha_hora_inicio, fecha_hora_fin, archivo and sha256 are NOT NULL columns, so a
            // null from any of these four getters makes executeUpdate fail and surfaces as
            // IllegalStateException.
            ps.setString(1, registro.getFechaHoraInicio());
            ps.setString(2, registro.getFechaHoraFin());
            ps.setString(3, registro.getArchivo());
            ps.setString(4, registro.getSha256());
            ps.setString(5, registro.getNombreMapa());
            ps.setString(6, registro.getTipoMapa());
            ps.setString(7, registro.getFiltroAbonados());
            ps.setString(8, registro.getModalidad());
            ps.setInt(9, registro.getFps());
            ps.setInt(10, registro.getTotalFrames());
            ps.setDouble(11, registro.getDuracionSegundos());
            ps.setString(12, registro.getModoTemporal());
            ps.setString(13, registro.getRangoActivo());
            ps.setString(14, registro.getDireccionInicial());
            ps.setString(15, registro.getVelocidadInicial());
            // The boolean is stored as 0 or 1; listarUltimos turns it back with == 1 and
            // PaqueteForenseDAO filters on modo_forense_activo = 1.
            ps.setInt(16, registro.isModoForenseActivo() ? 1 : 0);
            // The session id may be null; setLong cannot take null, so the helper binds SQL NULL
            // instead.
            establecerLongNullable(ps, 17, registro.getIdSesionForense());
            ps.setString(18, registro.getUuidSesionForense());
            ps.setInt(19, registro.getCantidadRegistrosDatasetInicio());
            ps.setString(20, registro.getHashDatasetInicio());
            ps.setInt(21, registro.getCantidadRegistrosDatasetFin());
            ps.setString(22, registro.getHashDatasetFin());
            ps.setString(23, registro.getHashConfiguracionForense());

            ps.executeUpdate();

            // If no key row comes back the method returns 0 and leaves the id already held by
            // registro untouched.
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (!rs.next()) {
                    return 0L;
                }
                long id = rs.getLong(1);
                registro.setIdGrabacion(id);
                return id;
            }

        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar la grabación del Mapa.", ex);
        }
    }

    /**
     * Returns up to maximo rows, newest first by id_grabacion, each mapped into a fresh
     * RegistroGrabacionMapa; an empty table gives an empty list, never null.
     */
    public List<RegistroGrabacionMapa> listarUltimos(int limite) {
        // Zero or negative limits fall back to 200: listarUltimos(0) and listarUltimos(-5) both
        // return at most 200 rows, while listarUltimos(10) returns at most 10.
        final int maximo = limite <= 0 ? 200 : limite;
        final List<RegistroGrabacionMapa> salida = new ArrayList<>();

        final String sql =
                "SELECT * FROM grabaciones_mapa " +
                        "ORDER BY id_grabacion DESC " +
                        "LIMIT ?";

        try (Connection conexion = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = conexion.prepareStatement(sql)) {

            ps.setInt(1, maximo);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RegistroGrabacionMapa r = new RegistroGrabacionMapa();
                    r.setIdGrabacion(rs.getLong("id_grabacion"));
                    r.setFechaHoraInicio(rs.getString("fecha_hora_inicio"));
                    r.setFechaHoraFin(rs.getString("fecha_hora_fin"));
                    r.setArchivo(rs.getString("archivo"));
                    r.setSha256(rs.getString("sha256"));
                    r.setNombreMapa(rs.getString("nombre_mapa"));
                    r.setTipoMapa(rs.getString("tipo_mapa"));
                    r.setFiltroAbonados(rs.getString("filtro_abonados"));
                    r.setModalidad(rs.getString("modalidad"));
                    r.setFps(rs.getInt("fps"));
                    r.setTotalFrames(rs.getInt("total_frames"));
                    r.setDuracionSegundos(rs.getDouble("duracion_segundos"));
                    r.setModoTemporal(rs.getString("modo_temporal"));
                    r.setRangoActivo(rs.getString("rango_activo"));
                    r.setDireccionInicial(rs.getString("direccion_inicial"));
                    r.setVelocidadInicial(rs.getString("velocidad_inicial"));
                    // Any stored value other than 1 reads as false.
                    r.setModoForenseActivo(rs.getInt("modo_forense_activo") == 1);
                    // Read through the helper so an absent session id stays null instead of
                    // becoming 0.
                    r.setIdSesionForense(obtenerLongNullable(rs, "id_sesion_forense"));
                    r.setUuidSesionForense(rs.getString("uuid_sesion_forense"));
                    // Rows already present when asegurarColumna added these columns read the
                    // default 0 for the two counts and null for the three hashes.
                    r.setCantidadRegistrosDatasetInicio(rs.getInt("cantidad_registros_dataset_inicio"));
                    r.setHashDatasetInicio(rs.getString("hash_dataset_inicio"));
                    r.setCantidadRegistrosDatasetFin(rs.getInt("cantidad_registros_dataset_fin"));
                    r.setHashDatasetFin(rs.getString("hash_dataset_fin"));
                    r.setHashConfiguracionForense(rs.getString("hash_configuracion_forense"));
                    salida.add(r);
                }
            }

            return salida;

        } catch (SQLException ex) {
            throw new IllegalStateException(
                    "No se pudieron consultar los registros de grabación.",
                    ex
            );
        }
    }

    /**
     * Adds one column to grabaciones_mapa unless a column of that name, compared
     * case-insensitively, already exists. columna and definicion are concatenated straight into
     * the SQL text, so they must be literal schema fragments like the ones inicializarTabla
     * passes.
     */
    private void asegurarColumna(
            Connection conexion,
            String columna,
            String definicion
    ) throws SQLException {
        if (existeColumna(conexion, columna)) {
            return;
        }

        try (Statement st = conexion.createStatement()) {
            st.execute(
                    "ALTER TABLE grabaciones_mapa ADD COLUMN " +
                            columna +
                            " " +
                            definicion
            );
        }
    }

    private boolean existeColumna(
            Connection conexion,
            String columna
    ) throws SQLException {
        try (Statement st = conexion.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(grabaciones_mapa)")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Binds a nullable Long: null becomes SQL NULL typed BIGINT, and any other value is unboxed
     * into setLong.
     */
    private void establecerLongNullable(
            PreparedStatement ps,
            int indice,
            Long valor
    ) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, java.sql.Types.BIGINT);
        } else {
            ps.setLong(indice, valor);
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is checked right after it to tell a stored 0 from
     * a missing value; NULL gives null, while a stored 0 gives 0L.
     */
    private Long obtenerLongNullable(ResultSet rs, String columna)
            throws SQLException {
        long valor = rs.getLong(columna);
        return rs.wasNull() ? null : valor;
    }
}
