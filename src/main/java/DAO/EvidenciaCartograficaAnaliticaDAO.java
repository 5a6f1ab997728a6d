/*
 * Stores cartographic evidence references in an SQLite table and reads them back. Construction
 * creates the table and its indexes and adds columns that older tables may lack, so a database
 * failure surfaces as IllegalStateException as soon as the DAO is built. Each public method opens
 * its own connection from ConexionSQLite and closes it with try-with-resources. insertar writes
 * the row, reads the generated id and derives the row's CART code from it, all in one transaction.
 * The list methods filter by analysis id, and mapear rebuilds each model object from a row.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistencia de las referencias cartográficas analíticas.
 */
public class EvidenciaCartograficaAnaliticaDAO {

    public EvidenciaCartograficaAnaliticaDAO() {
        // Schema setup runs in the constructor, so every instance guarantees the table exists
        // before it is used.
        inicializarTabla();
    }

    /**
     * Because it is final, subclasses cannot override this method, even though the constructor
     * calls it.
     */
    public final void inicializarTabla() {
        // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so columns added to this
        // definition later have to be added separately with asegurarColumna.
        String sql = "CREATE TABLE IF NOT EXISTS analisis_evidencias_cartograficas ("
                + "id_evidencia INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_analisis TEXT NOT NULL DEFAULT '',"
                + "codigo TEXT UNIQUE,"
                + "fecha_hora TEXT NOT NULL,"
                + "tipo TEXT NOT NULL,"
                + "referencia_origen TEXT,"
                + "entidades TEXT,"
                + "periodo TEXT,"
                + "criterio TEXT,"
                + "descripcion TEXT,"
                + "ids_eventos TEXT,"
                + "referencias_registros TEXT,"
                + "archivo TEXT NOT NULL,"
                + "sha256 TEXT NOT NULL,"
                + "incluida_reporte INTEGER NOT NULL DEFAULT 1,"
                + "id_captura_mapa INTEGER,"
                + "modo_analisis TEXT,"
                + "nivel_representacion TEXT,"
                + "parametros_analisis TEXT)";
        // Indexes id_evidencia in descending order, which matches the newest-first ordering in
        // listarUltimas.
        String indiceFecha = "CREATE INDEX IF NOT EXISTS idx_analisis_evidencias_fecha "
                + "ON analisis_evidencias_cartograficas(id_evidencia DESC)";
        // Supports the incluida_reporte=1 filter in listarIncluidasReporte.
        String indiceReporte = "CREATE INDEX IF NOT EXISTS idx_analisis_evidencias_reporte "
                + "ON analisis_evidencias_cartograficas(incluida_reporte)";
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement()) {
            st.execute(sql);
            // Missing columns are added after the table exists and before the indexes are created.
            asegurarColumna(con, "id_analisis", "TEXT NOT NULL DEFAULT ''");
            asegurarColumna(con, "referencias_registros", "TEXT");
            st.execute(indiceFecha);
            st.execute(indiceReporte);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo inicializar el registro de "
                    + "referencias cartográficas analíticas.", ex);
        }
    }

    public long insertar(EvidenciaCartograficaAnalitica evidencia) {
        if (evidencia == null) {
            throw new IllegalArgumentException("La referencia no puede ser nula.");
        }
        String sql = "INSERT INTO analisis_evidencias_cartograficas ("
                + "id_analisis,codigo,fecha_hora,tipo,referencia_origen,entidades,periodo,"
                + "criterio,descripcion,ids_eventos,referencias_registros,archivo,sha256,"
                + "incluida_reporte,id_captura_mapa,modo_analisis,nivel_representacion,"
                + "parametros_analisis) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Auto-commit is off so that the insert and the later code update are committed
            // together, and commit is reached only if both statements succeed.
            con.setAutoCommit(false);
            long id;
            try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, evidencia.getIdAnalisis());
                // The code starts out NULL because it depends on the generated id. NULL values do
                // not collide under the UNIQUE constraint in SQLite.
                ps.setString(2, null);
                ps.setString(3, evidencia.getFechaHora());
                ps.setString(4, evidencia.getTipo().name());
                ps.setString(5, evidencia.getReferenciaOrigen());
                ps.setString(6, evidencia.getEntidades());
                ps.setString(7, evidencia.getPeriodo());
                ps.setString(8, evidencia.getCriterio());
                ps.setString(9, evidencia.getDescripcion());
                ps.setString(10, evidencia.getIdsEventosCsv());
                ps.setString(11, evidencia.getReferenciasRegistrosCsv());
                ps.setString(12, evidencia.getArchivo());
                ps.setString(13, evidencia.getSha256());
                ps.setInt(14, evidencia.isIncluidaReporte() ? 1 : 0);
                establecerLongNullable(ps, 15, evidencia.getIdCapturaMapa());
                ps.setString(16, evidencia.getModoAnalisis());
                ps.setString(17, evidencia.getNivelRepresentacion());
                ps.setString(18, evidencia.getParametrosAnalisis());
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (!rs.next()) {
                        // If no generated key comes back, the error is raised as an SQLException
                        // and wrapped like any other database failure.
                        throw new SQLException("La Base de Datos no devolvió el identificador de la referencia.");
                    }
                    id = rs.getLong(1);
                }
            }
            // The number is zero-padded to at least four digits: id 7 gives "CART-0007" and id
            // 12345 gives "CART-12345".
            String codigo = String.format("CART-%04d", id);
            try (PreparedStatement ps = con.prepareStatement(
                    "UPDATE analisis_evidencias_cartograficas SET codigo=? WHERE id_evidencia=?")) {
                ps.setString(1, codigo);
                ps.setLong(2, id);
                ps.executeUpdate();
            }
            con.commit();
            // The caller's object gets its id and code only after the commit has succeeded.
            evidencia.setIdEvidencia(id);
            evidencia.setCodigo(codigo);
            return id;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar la referencia cartográfica analítica.", ex);
        }
    }

    public void actualizarIncluidaReporte(long idEvidencia, boolean incluida) {
        // An id that matches no row changes nothing and raises no error.
        String sql = "UPDATE analisis_evidencias_cartograficas SET incluida_reporte=? WHERE id_evidencia=?";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, incluida ? 1 : 0);
            ps.setLong(2, idEvidencia);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo actualizar la inclusión de la referencia en el reporte.", ex);
        }
    }

    /**
     * Lista las referencias más recientes de un análisis, hasta el límite
     * indicado (500 si el límite no es positivo).
     */
    public List<EvidenciaCartograficaAnalitica> listarUltimas(String idAnalisis, int limite) {
        // A zero or negative limit falls back to 500 rows, so the query is always bounded.
        int max = limite <= 0 ? 500 : limite;
        List<EvidenciaCartograficaAnalitica> salida = new ArrayList<>();
        String sql = "SELECT * FROM analisis_evidencias_cartograficas WHERE id_analisis=? "
                + "ORDER BY id_evidencia DESC LIMIT ?";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            // A null analysis id becomes '', which matches rows that kept the column default;
            // other ids are trimmed before matching.
            ps.setString(1, idAnalisis == null ? "" : idAnalisis.trim());
            ps.setInt(2, max);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    salida.add(mapear(rs));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron consultar las referencias "
                    + "cartográficas analíticas.", ex);
        }
        return salida;
    }

    public List<EvidenciaCartograficaAnalitica> listarIncluidasReporte(String idAnalisis) {
        List<EvidenciaCartograficaAnalitica> salida = new ArrayList<>();
        // Only rows marked for the report are returned, oldest first by ascending id, unlike
        // listarUltimas.
        String sql = "SELECT * FROM analisis_evidencias_cartograficas "
                + "WHERE incluida_reporte=1 AND id_analisis=? ORDER BY id_evidencia";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, idAnalisis == null ? "" : idAnalisis.trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    salida.add(mapear(rs));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron consultar las referencias "
                    + "incluidas en el reporte.", ex);
        }
        return salida;
    }

    private EvidenciaCartograficaAnalitica mapear(ResultSet rs) throws SQLException {
        EvidenciaCartograficaAnalitica e = new EvidenciaCartograficaAnalitica();
        e.setIdEvidencia(rs.getLong("id_evidencia"));
        e.setIdAnalisis(rs.getString("id_analisis"));
        e.setCodigo(rs.getString("codigo"));
        e.setFechaHora(rs.getString("fecha_hora"));
        try {
            // A stored type that is unknown or NULL makes valueOf throw, and the row falls back to
            // SELECCION_EVENTOS instead of failing.
            e.setTipo(TipoEvidenciaCartograficaAnalitica.valueOf(rs.getString("tipo")));
        } catch (Exception ex) {
            e.setTipo(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
        }
        e.setReferenciaOrigen(rs.getString("referencia_origen"));
        e.setEntidades(rs.getString("entidades"));
        e.setPeriodo(rs.getString("periodo"));
        e.setCriterio(rs.getString("criterio"));
        e.setDescripcion(rs.getString("descripcion"));
        e.setIdsEventosCsv(rs.getString("ids_eventos"));
        e.setReferenciasRegistrosCsv(rs.getString("referencias_registros"));
        e.setArchivo(rs.getString("archivo"));
        e.setSha256(rs.getString("sha256"));
        e.setIncluidaReporte(rs.getInt("incluida_reporte") == 1);
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing map capture apart
        // from the id 0.
        long captura = rs.getLong("id_captura_mapa");
        e.setIdCapturaMapa(rs.wasNull() ? null : captura);
        e.setModoAnalisis(rs.getString("modo_analisis"));
        e.setNivelRepresentacion(rs.getString("nivel_representacion"));
        e.setParametrosAnalisis(rs.getString("parametros_analisis"));
        return e;
    }

    /**
     * Adds the column only if it is absent, so repeated initialization is harmless. The name and
     * definition are concatenated into the SQL text.
     */
    private void asegurarColumna(Connection con, String columna, String definicion)
            throws SQLException {
        if (existeColumna(con, columna)) {
            return;
        }
        try (Statement st = con.createStatement()) {
            st.execute("ALTER TABLE analisis_evidencias_cartograficas ADD COLUMN "
                    + columna + " " + definicion);
        }
    }

    private boolean existeColumna(Connection con, String columna) throws SQLException {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(analisis_evidencias_cartograficas)")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) return true;
            }
        }
        return false;
    }

    /**
     * A null value becomes SQL NULL of type BIGINT; any other value is bound as a long.
     */
    private void establecerLongNullable(PreparedStatement ps, int indice, Long valor)
            throws SQLException {
        if (valor == null) {
            ps.setNull(indice, java.sql.Types.BIGINT);
        } else {
            ps.setLong(indice, valor);
        }
    }
}
