/*
 * Brings an existing SQLite database up to the layout the universal importer needs, and can be run
 * again safely because every change is guarded or uses IF NOT EXISTS. asegurarEstructura opens one
 * connection from ConexionSQLite and first requires eventos_celda and importaciones to exist. Only
 * then does it add missing columns, the detail table and its indexes, all through the same
 * connection and the helper methods below. Any SQLException, including a missing base table, is
 * rethrown as a RuntimeException.
 */
package BaseDatos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MigradorImportacionUniversal {

    public void asegurarEstructura() {
        // When ConexionSQLite is in forensic mode this connection has query_only on, so the ALTER
        // and CREATE statements fail and end in the RuntimeException below.
        try (Connection con = ConexionSQLite.obtenerConexion()) {

            // These checks run before any change, so a database that has not been initialised is
            // left untouched.
            validarTablaExistente(con, "eventos_celda");
            validarTablaExistente(con, "importaciones");

            // SQLite has no ADD COLUMN IF NOT EXISTS, and adding an existing column raises an
            // error, so each ALTER is guarded by a column lookup.
            if (!existeColumna(con, "eventos_celda", "id_importacion")) {
                ejecutar(con, "ALTER TABLE eventos_celda ADD COLUMN id_importacion INTEGER;");
            }

            if (!existeColumna(con, "eventos_celda", "fila_origen_importacion")) {
                ejecutar(con, "ALTER TABLE eventos_celda ADD COLUMN fila_origen_importacion INTEGER;");
            }

            ejecutar(con, "CREATE INDEX IF NOT EXISTS idx_eventos_celda_importacion_universal ON eventos_celda(id_importacion);");
            ejecutar(con, "CREATE INDEX IF NOT EXISTS idx_eventos_celda_importacion_fila_universal ON eventos_celda(id_importacion, fila_origen_importacion);");

            // IF NOT EXISTS leaves a table with an older layout as it is, which is why the next
            // two checks add hoja_origen and fila_fisica_origen afterwards.
            ejecutar(con, construirSqlTablaDetalle());

            if (!existeColumna(con, "detalle_importacion_universal", "hoja_origen")) {
                // SQLite only accepts a NOT NULL added column if it has a non-null default, so
                // existing rows get an empty string.
                ejecutar(con, "ALTER TABLE detalle_importacion_universal ADD COLUMN hoja_origen TEXT NOT NULL DEFAULT '';");
            }

            if (!existeColumna(con, "detalle_importacion_universal", "fila_fisica_origen")) {
                ejecutar(con, "ALTER TABLE detalle_importacion_universal ADD COLUMN fila_fisica_origen INTEGER;");
            }

            ejecutar(con, "CREATE INDEX IF NOT EXISTS idx_detalle_importacion_universal_tipo_evento ON detalle_importacion_universal(tipo_evento);");
            ejecutar(con, "CREATE INDEX IF NOT EXISTS idx_detalle_importacion_universal_abonado_fuente ON detalle_importacion_universal(abonado_fuente);");
            // Índices de expresión sobre IMEI, IMSI e IP normalizados con
            // trim(COALESCE(...,'')) COLLATE NOCASE; un índice sobre la columna
            // cruda no serviría para consultas con esa misma expresión.
            ejecutar(con, "CREATE INDEX IF NOT EXISTS idx_detalle_importacion_universal_imei_360 ON detalle_importacion_universal(trim(COALESCE(imei,'')) COLLATE NOCASE, id_importacion);");
            ejecutar(con, "CREATE INDEX IF NOT EXISTS idx_detalle_importacion_universal_imsi_360 ON detalle_importacion_universal(trim(COALESCE(imsi,'')) COLLATE NOCASE, id_importacion);");
            ejecutar(con, "CREATE INDEX IF NOT EXISTS idx_detalle_importacion_universal_ip_360 ON detalle_importacion_universal(trim(COALESCE(ip,'')) COLLATE NOCASE, id_importacion);");
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo preparar la estructura del Importador Universal.", ex);
        }
    }

    /**
     * The composite key allows one row per source row within an import, and the cascade only takes
     * effect because ConexionSQLite turns foreign_keys on.
     */
    private String construirSqlTablaDetalle() {
        return "CREATE TABLE IF NOT EXISTS detalle_importacion_universal ("
                + "id_importacion INTEGER NOT NULL,"
                + "fila_origen INTEGER NOT NULL,"
                + "hoja_origen TEXT NOT NULL DEFAULT '',"
                + "fila_fisica_origen INTEGER,"
                + "tipo_fuente TEXT NOT NULL,"
                + "abonado_fuente TEXT,"
                + "contraparte TEXT,"
                + "direccion_comunicacion TEXT,"
                + "tipo_evento TEXT,"
                + "imei TEXT,"
                + "imsi TEXT,"
                + "lac TEXT,"
                + "cid TEXT,"
                + "cgi TEXT,"
                + "volumen_datos TEXT,"
                + "ip TEXT,"
                + "duracion_segundos INTEGER,"
                + "abonado_investigado_declarado INTEGER NOT NULL DEFAULT 0,"
                + "valores_originales TEXT,"
                + "valores_normalizados TEXT,"
                + "PRIMARY KEY (id_importacion, fila_origen),"
                + "FOREIGN KEY (id_importacion) REFERENCES importaciones(id_importacion) ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";
    }

    private void validarTablaExistente(Connection con, String nombreTabla) throws SQLException {
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, nombreTabla);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException(
                            "La tabla requerida no existe: " + nombreTabla
                                    + ". Ejecute InicializadorBaseDatos.inicializar() primero."
                    );
                }
            }
        }
    }

    private boolean existeColumna(Connection con, String tabla, String columna) throws SQLException {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + tabla + ");")) {

            while (rs.next()) {
                String nombre = rs.getString("name");
                if (nombre != null && nombre.equalsIgnoreCase(columna)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Each call uses its own Statement with no surrounding transaction, so under auto-commit a
     * failure midway keeps the earlier steps, and a rerun resumes through the guards.
     */
    private void ejecutar(Connection con, String sql) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }
}
