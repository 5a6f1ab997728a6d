/*
 * Maintains a SQLite log of generated analytic reports in the analisis_reportes table.
 * Constructing the DAO creates the table and its index if needed, and insertar then stores a
 * report and writes the generated id back into the object passed in. eliminarPorUuid deletes by
 * report UUID, and listarPorAnalisis returns one analysis's reports newest first. Every method
 * opens its own connection and wraps SQLException in IllegalStateException.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.Analisis.RegistroReporteAnalitico;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ReporteAnaliticoDAO {

    /**
     * Every instance runs the DDL. IF NOT EXISTS makes repeats harmless, but a database that
     * cannot be reached makes construction itself throw.
     */
    public ReporteAnaliticoDAO() {
        inicializarTabla();
    }

    /**
     * Declared final because the constructor calls it, so a subclass cannot override it and run
     * before its own fields are set.
     */
    public final void inicializarTabla() {
        // uuid_reporte is UNIQUE, so inserting a repeated UUID fails and surfaces as
        // IllegalStateException from insertar. The four counters default to 0.
        String sql = """
            CREATE TABLE IF NOT EXISTS analisis_reportes (
                id_reporte INTEGER PRIMARY KEY AUTOINCREMENT,
                uuid_reporte TEXT NOT NULL UNIQUE,
                id_analisis TEXT NOT NULL,
                fecha_hora TEXT NOT NULL,
                archivo TEXT NOT NULL,
                sha256 TEXT NOT NULL,
                hash_dataset TEXT NOT NULL,
                hash_configuracion TEXT NOT NULL,
                eventos INTEGER NOT NULL DEFAULT 0,
                entidades INTEGER NOT NULL DEFAULT 0,
                evidencias INTEGER NOT NULL DEFAULT 0,
                paginas INTEGER NOT NULL DEFAULT 0,
                modo_analisis TEXT,
                nivel_representacion TEXT,
                parametros_analisis TEXT,
                expedientes TEXT,
                version_beldelor TEXT,
                uuid_sesion_forense TEXT,
                caratula_forense TEXT
            )
        """;
        // The index on (id_analisis, id_reporte DESC) matches the filter and the newest-first
        // order used by listarPorAnalisis.
        String indice = "CREATE INDEX IF NOT EXISTS idx_analisis_reportes_analisis ON analisis_reportes(id_analisis, id_reporte DESC)";
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement()) {
            st.execute(sql);
            st.execute(indice);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo inicializar el registro de reportes analíticos.", ex);
        }
    }

    /**
     * Null input is rejected before any database work. The 18 placeholders are bound in the order
     * of the column list, and the NOT NULL text columns need non-null values or the insert fails.
     * id_reporte is assigned by AUTOINCREMENT and copied into r, so the caller's object carries
     * the stored id.
     */
    public long insertar(RegistroReporteAnalitico r) {
        if (r == null) throw new IllegalArgumentException("El reporte analítico no puede ser nulo.");
        String sql = """
            INSERT INTO analisis_reportes
            (uuid_reporte,id_analisis,fecha_hora,archivo,sha256,hash_dataset,hash_configuracion,eventos,entidades,evidencias,paginas,modo_analisis,nivel_representacion,parametros_analisis,expedientes,version_beldelor,uuid_sesion_forense,caratula_forense)
            VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
        """;
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, r.getUuidReporte());
            ps.setString(2, r.getIdAnalisis());
            ps.setString(3, r.getFechaHora());
            ps.setString(4, r.getArchivo());
            ps.setString(5, r.getSha256());
            ps.setString(6, r.getHashDataset());
            ps.setString(7, r.getHashConfiguracion());
            ps.setInt(8, r.getEventos());
            ps.setInt(9, r.getEntidades());
            ps.setInt(10, r.getEvidencias());
            ps.setInt(11, r.getPaginas());
            ps.setString(12, r.getModoAnalisis());
            ps.setString(13, r.getNivelRepresentacion());
            ps.setString(14, r.getParametrosAnalisis());
            ps.setString(15, r.getExpedientes());
            ps.setString(16, r.getVersionBeldelor());
            ps.setString(17, r.getUuidSesionForense());
            ps.setString(18, r.getCaratulaForense());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (!rs.next()) throw new SQLException("La Base de Datos no devolvió id_reporte.");
                long id = rs.getLong(1);
                r.setIdReporte(id);
                return id;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar el reporte analítico.", ex);
        }
    }

    /**
     * Elimina el registro de reporte analítico con el UUID indicado.
     * Devuelve false si el UUID está vacío o no se eliminó ninguna fila.
     */
    public boolean eliminarPorUuid(String uuidReporte) {
        // Trimming lets " abc " match a stored "abc", and a null or blank UUID returns false
        // without touching the database.
        String uuid = uuidReporte == null ? "" : uuidReporte.trim();
        if (uuid.isEmpty()) return false;
        String sql = "DELETE FROM analisis_reportes WHERE uuid_reporte=?";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid);
            // Since uuid_reporte is unique, at most one row can be deleted, so true means exactly
            // one.
            return ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo revertir el registro del reporte analítico.", ex);
        }
    }

    /**
     * A null id is bound as the empty string after trimming, and no match gives an empty list,
     * never null.
     */
    public List<RegistroReporteAnalitico> listarPorAnalisis(String idAnalisis) {
        List<RegistroReporteAnalitico> salida = new ArrayList<>();
        String sql = "SELECT * FROM analisis_reportes WHERE id_analisis=? ORDER BY id_reporte DESC";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, idAnalisis == null ? "" : idAnalisis.trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) salida.add(mapear(rs));
            }
            return salida;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron consultar los reportes analíticos.", ex);
        }
    }

    /**
     * Copies one row into a new RegistroReporteAnalitico by column name, and getInt gives 0 for
     * any NULL counter.
     */
    private RegistroReporteAnalitico mapear(ResultSet rs) throws SQLException {
        RegistroReporteAnalitico r = new RegistroReporteAnalitico();
        r.setIdReporte(rs.getLong("id_reporte"));
        r.setUuidReporte(rs.getString("uuid_reporte"));
        r.setIdAnalisis(rs.getString("id_analisis"));
        r.setFechaHora(rs.getString("fecha_hora"));
        r.setArchivo(rs.getString("archivo"));
        r.setSha256(rs.getString("sha256"));
        r.setHashDataset(rs.getString("hash_dataset"));
        r.setHashConfiguracion(rs.getString("hash_configuracion"));
        r.setEventos(rs.getInt("eventos"));
        r.setEntidades(rs.getInt("entidades"));
        r.setEvidencias(rs.getInt("evidencias"));
        r.setPaginas(rs.getInt("paginas"));
        r.setModoAnalisis(rs.getString("modo_analisis"));
        r.setNivelRepresentacion(rs.getString("nivel_representacion"));
        r.setParametrosAnalisis(rs.getString("parametros_analisis"));
        r.setExpedientes(rs.getString("expedientes"));
        r.setVersionBeldelor(rs.getString("version_beldelor"));
        r.setUuidSesionForense(rs.getString("uuid_sesion_forense"));
        r.setCaratulaForense(rs.getString("caratula_forense"));
        return r;
    }
}
