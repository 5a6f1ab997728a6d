/*
 * Copies a session's subscriber data from the live tables into per-session "_cierre" snapshot
 * tables, stores a separate summary row for that snapshot, and reads both back. crearSnapshot
 * clears any earlier snapshot for the session and then runs four INSERT … SELECT steps in a fixed
 * order, because the later steps read the snapshot rows the earlier ones wrote. The summary is
 * written only through guardarResumen, which crearSnapshot does not call. Every list method goes
 * through consultar, which returns each row as column label → text, with NULL turned into "". All
 * methods work on a Connection owned by the caller and never close it.
 */
package DAO;

import Modelo.ResumenSnapshotAbonadosForense;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SnapshotAbonadosForenseDAO {

    /**
     * Rejects a null connection, a non-positive idSesion, or a blank timestamp after trimming, all
     * before touching the database. Every copied row is stamped with the same trimmed timestamp.
     * The method commits nothing itself, so whether a failure part way through leaves a partial
     * snapshot depends on the caller's transaction settings.
     */
    public void crearSnapshot(Connection con, long idSesion, String fechaHoraSnapshot) throws SQLException {
        validar(con, idSesion);
        String fecha = safe(fechaHoraSnapshot);
        if (fecha.isEmpty()) {
            throw new IllegalArgumentException("La fecha del snapshot de abonados es obligatoria.");
        }

        // The order matters. Clearing first lets a repeated run replace the snapshot instead of
        // adding to it. insertarAbonados selects subscriber ids from the relation and import-link
        // snapshot tables, so those two must be filled first. insertarAliases joins against the
        // subscriber snapshot, so it must run last.
        limpiarSnapshot(con, idSesion);
        insertarRelacionesEventoAbonado(con, idSesion, fecha);
        insertarVinculosImportacion(con, idSesion, fecha);
        insertarAbonados(con, idSesion, fecha);
        insertarAliases(con, idSesion, fecha);
    }

    /**
     * Accepts only a non-null summary with a positive session id. INSERT OR REPLACE overwrites a
     * row that clashes on the table's unique constraints. The counts and the hash are stored
     * exactly as given; nothing here recomputes them from the snapshot tables.
     */
    public void guardarResumen(Connection con, ResumenSnapshotAbonadosForense resumen) throws SQLException {
        if (resumen == null || resumen.getIdSesion() <= 0) {
            throw new IllegalArgumentException("El resumen del snapshot de abonados es obligatorio.");
        }
        String sql = "INSERT OR REPLACE INTO resumen_abonados_forense_cierre "
                + "(id_sesion, fecha_hora_snapshot, cantidad_abonados, cantidad_aliases, "
                + "cantidad_relaciones, cantidad_vinculos_importacion, hash_abonados_sha256) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, resumen.getIdSesion());
            ps.setString(2, resumen.getFechaHoraSnapshot());
            ps.setInt(3, resumen.getCantidadAbonados());
            ps.setInt(4, resumen.getCantidadAliases());
            ps.setInt(5, resumen.getCantidadRelaciones());
            ps.setInt(6, resumen.getCantidadVinculosImportacion());
            ps.setString(7, resumen.getHashAbonadosSha256());
            ps.executeUpdate();
        }
    }

    /**
     * Returns null when the session has no summary row. That is also the case right after
     * crearSnapshot, because crearSnapshot deletes the summary and does not rebuild it.
     */
    public ResumenSnapshotAbonadosForense obtenerResumen(Connection con, long idSesion) throws SQLException {
        validar(con, idSesion);
        String sql = "SELECT id_sesion, fecha_hora_snapshot, cantidad_abonados, cantidad_aliases, "
                + "cantidad_relaciones, cantidad_vinculos_importacion, hash_abonados_sha256 "
                + "FROM resumen_abonados_forense_cierre WHERE id_sesion = ? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                ResumenSnapshotAbonadosForense resumen = new ResumenSnapshotAbonadosForense();
                resumen.setIdSesion(rs.getLong("id_sesion"));
                resumen.setFechaHoraSnapshot(rs.getString("fecha_hora_snapshot"));
                resumen.setCantidadAbonados(rs.getInt("cantidad_abonados"));
                resumen.setCantidadAliases(rs.getInt("cantidad_aliases"));
                resumen.setCantidadRelaciones(rs.getInt("cantidad_relaciones"));
                resumen.setCantidadVinculosImportacion(rs.getInt("cantidad_vinculos_importacion"));
                resumen.setHashAbonadosSha256(rs.getString("hash_abonados_sha256"));
                return resumen;
            }
        }
    }

    /**
     * Each list method sorts first on its business keys and then on id_snapshot, so duplicate rows
     * still come back in a repeatable order.
     */
    public List<LinkedHashMap<String, String>> listarAbonados(Connection con, long idSesion) throws SQLException {
        return consultar(con,
                "SELECT id_abonado_original, numero_mostrado, clave_normalizada, alias, observaciones, "
                        + "fuente_alta, fecha_alta, activo, fecha_hora_snapshot "
                        + "FROM abonados_forense_cierre WHERE id_sesion = ? "
                        + "ORDER BY id_abonado_original ASC, id_snapshot ASC;",
                idSesion);
    }

    public List<LinkedHashMap<String, String>> listarAliases(Connection con, long idSesion) throws SQLException {
        return consultar(con,
                "SELECT id_alias_original, id_abonado_original, numero_original, clave_normalizada, "
                        + "fuente, fecha_alta, fecha_hora_snapshot "
                        + "FROM abonado_aliases_forense_cierre WHERE id_sesion = ? "
                        + "ORDER BY id_abonado_original ASC, id_alias_original ASC, id_snapshot ASC;",
                idSesion);
    }

    /**
     * Relations are sorted by the event's orden first, which gives event sequence rather than id
     * order.
     */
    public List<LinkedHashMap<String, String>> listarRelaciones(Connection con, long idSesion) throws SQLException {
        return consultar(con,
                "SELECT id_evento_original, orden_evento, id_abonado_original, origen_asignacion, "
                        + "id_importacion_original, fecha_asignacion, fecha_hora_snapshot "
                        + "FROM evento_abonado_forense_cierre WHERE id_sesion = ? "
                        + "ORDER BY orden_evento ASC, id_evento_original ASC, id_abonado_original ASC, id_snapshot ASC;",
                idSesion);
    }

    public List<LinkedHashMap<String, String>> listarVinculosImportacion(Connection con, long idSesion) throws SQLException {
        return consultar(con,
                "SELECT id_importacion_original, id_abonado_original, origen_vinculo, numero_declarado, "
                        + "clave_normalizada, fecha_vinculacion, tipo_fuente, nombre_archivo, hash_archivo, "
                        + "estado_importacion, fecha_hora_snapshot "
                        + "FROM importacion_abonado_forense_cierre WHERE id_sesion = ? "
                        + "ORDER BY id_importacion_original ASC, id_abonado_original ASC, id_snapshot ASC;",
                idSesion);
    }

    /**
     * The table names are fixed literals joined into the SQL, because a table name cannot be a
     * bound parameter. Only rows for this idSesion are deleted, and the summary row is one of
     * them.
     */
    private void limpiarSnapshot(Connection con, long idSesion) throws SQLException {
        String[] tablas = {
                "resumen_abonados_forense_cierre",
                "abonado_aliases_forense_cierre",
                "evento_abonado_forense_cierre",
                "importacion_abonado_forense_cierre",
                "abonados_forense_cierre"
        };
        for (String tabla : tablas) {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + tabla + " WHERE id_sesion = ?;")) {
                ps.setLong(1, idSesion);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Copies every evento_abonado row that has a matching eventos_celda row, tagged with idSesion
     * and the timestamp. The query itself has no session filter. The inner join drops relations
     * whose event row is missing. The join also brings in the event's orden, which the listing
     * later sorts by.
     */
    private void insertarRelacionesEventoAbonado(Connection con, long idSesion, String fecha) throws SQLException {
        String sql = "INSERT INTO evento_abonado_forense_cierre "
                + "(id_sesion, id_evento_original, orden_evento, id_abonado_original, origen_asignacion, "
                + "id_importacion_original, fecha_asignacion, fecha_hora_snapshot) "
                + "SELECT ?, ea.id_evento, e.orden, ea.id_abonado, ea.origen_asignacion, "
                + "ea.id_importacion, ea.fecha_asignacion, ? "
                + "FROM evento_abonado ea "
                + "INNER JOIN eventos_celda e ON e.id_evento = ea.id_evento "
                + "ORDER BY e.orden ASC, ea.id_evento ASC, ea.id_abonado ASC;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            ps.setString(2, fecha);
            ps.executeUpdate();
        }
    }

    /**
     * An import link is kept when its import belongs to a forensic source of this session, or to a
     * forensic operation of this session, or when any evento_abonado row refers to the import. The
     * two LEFT JOINs leave f or o NULL when the import has no source or operation, so only the
     * other conditions can match. DISTINCT drops duplicate rows that the joins produce.
     */
    private void insertarVinculosImportacion(Connection con, long idSesion, String fecha) throws SQLException {
        String sql = "INSERT INTO importacion_abonado_forense_cierre "
                + "(id_sesion, id_importacion_original, id_abonado_original, origen_vinculo, numero_declarado, "
                + "clave_normalizada, fecha_vinculacion, tipo_fuente, nombre_archivo, hash_archivo, "
                + "estado_importacion, fecha_hora_snapshot) "
                + "SELECT DISTINCT ?, ia.id_importacion, ia.id_abonado, ia.origen_vinculo, ia.numero_declarado, "
                + "ia.clave_normalizada, ia.fecha_vinculacion, i.tipo_fuente, i.nombre_archivo, i.hash_archivo, "
                + "i.estado, ? "
                + "FROM importacion_abonado ia "
                + "INNER JOIN importaciones i ON i.id_importacion = ia.id_importacion "
                + "LEFT JOIN fuentes_forenses f ON f.id_fuente = i.id_fuente_forense "
                + "LEFT JOIN operaciones_forenses o ON o.id_operacion = i.id_operacion_forense "
                + "WHERE f.id_sesion = ? OR o.id_sesion = ? "
                + "OR ia.id_importacion IN (SELECT DISTINCT ea.id_importacion FROM evento_abonado ea "
                + "WHERE ea.id_importacion IS NOT NULL) "
                + "ORDER BY ia.id_importacion ASC, ia.id_abonado ASC;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            ps.setString(2, fecha);
            ps.setLong(3, idSesion);
            ps.setLong(4, idSesion);
            ps.executeUpdate();
        }
    }

    /**
     * Takes only the subscribers that appear in this session's relation or import-link snapshot.
     * UNION removes duplicate ids, so a subscriber reached both ways is copied once.
     */
    private void insertarAbonados(Connection con, long idSesion, String fecha) throws SQLException {
        String sql = "INSERT INTO abonados_forense_cierre "
                + "(id_sesion, id_abonado_original, numero_mostrado, clave_normalizada, alias, observaciones, "
                + "fuente_alta, fecha_alta, activo, fecha_hora_snapshot) "
                + "SELECT ?, a.id_abonado, a.numero_mostrado, a.clave_normalizada, a.alias, a.observaciones, "
                + "a.fuente_alta, a.fecha_alta, a.activo, ? "
                + "FROM abonados a WHERE a.id_abonado IN ("
                + "SELECT id_abonado_original FROM evento_abonado_forense_cierre WHERE id_sesion = ? "
                + "UNION "
                + "SELECT id_abonado_original FROM importacion_abonado_forense_cierre WHERE id_sesion = ?) "
                + "ORDER BY a.id_abonado ASC;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            ps.setString(2, fecha);
            ps.setLong(3, idSesion);
            ps.setLong(4, idSesion);
            ps.executeUpdate();
        }
    }

    /**
     * The join with the subscriber snapshot limits the aliases to subscribers already captured for
     * this session. Running this before insertarAbonados would copy no aliases.
     */
    private void insertarAliases(Connection con, long idSesion, String fecha) throws SQLException {
        String sql = "INSERT INTO abonado_aliases_forense_cierre "
                + "(id_sesion, id_alias_original, id_abonado_original, numero_original, clave_normalizada, "
                + "fuente, fecha_alta, fecha_hora_snapshot) "
                + "SELECT ?, aa.id_alias, aa.id_abonado, aa.numero_original, aa.clave_normalizada, "
                + "aa.fuente, aa.fecha_alta, ? "
                + "FROM abonado_aliases aa "
                + "INNER JOIN abonados_forense_cierre afc ON afc.id_sesion = ? "
                + "AND afc.id_abonado_original = aa.id_abonado "
                + "ORDER BY aa.id_abonado ASC, aa.id_alias ASC;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            ps.setString(2, fecha);
            ps.setLong(3, idSesion);
            ps.executeUpdate();
        }
    }

    /**
     * Uses column labels as map keys, and LinkedHashMap keeps the SELECT column order. Every value
     * goes through String.valueOf, so numbers and dates come out as their text form and SQL NULL
     * becomes "". An empty result gives an empty list, never null.
     */
    private List<LinkedHashMap<String, String>> consultar(Connection con, String sql, long idSesion) throws SQLException {
        validar(con, idSesion);
        List<LinkedHashMap<String, String>> filas = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int columnas = md.getColumnCount();
                while (rs.next()) {
                    LinkedHashMap<String, String> fila = new LinkedHashMap<>();
                    for (int i = 1; i <= columnas; i++) {
                        Object valor = rs.getObject(i);
                        fila.put(md.getColumnLabel(i), valor == null ? "" : String.valueOf(valor));
                    }
                    filas.add(fila);
                }
            }
        }
        return filas;
    }

    /**
     * Used as a guard by every public method that takes idSesion except guardarResumen, which
     * checks the summary object instead.
     */
    private void validar(Connection con, long idSesion) {
        if (con == null) {
            throw new IllegalArgumentException("La conexión con la Base de Datos es obligatoria.");
        }
        if (idSesion <= 0) {
            throw new IllegalArgumentException("idSesion debe ser mayor que cero.");
        }
    }

    /**
     * Turns null into "" and trims, so a timestamp made only of spaces counts as empty.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
