/*
 * Reads and writes rows of the abonado_aliases table in SQLite and maps each row to an
 * AbonadoAlias. Most operations come in pairs: a public overload opens its own connection through
 * ConexionSQLite, wraps any SQLException in a RuntimeException and delegates, while an overload
 * taking the caller's Connection lets several calls share one transaction. Inputs are checked
 * first (non-null connection, positive IDs, non-blank text), and bad input throws
 * IllegalArgumentException before any SQL runs. Inserts read the new key with last_insert_rowid()
 * on the same connection right after the statement, so that query must follow the insert on that
 * connection.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.AbonadoAlias;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO de alias de abonados.
 *
 * Esta tabla permite que un abonado tenga varios numeros telefonicos
 * relacionados.
 *
 * Esta clase NO decide si un telefono pertenece a un abonado.
 */
public class AbonadoAliasDAO {

    /**
     * Shared select list; mapearAlias reads columns by name, so every query built from it must
     * keep all six names, though their order does not matter.
     */
    private static final String COLUMNAS =
            "id_alias, id_abonado, numero_original, clave_normalizada, fuente, fecha_alta";

    /**
     * Inserta un alias abriendo su propia conexion.
     */
    public long insertar(AbonadoAlias alias) {
        // The connection closes only after the delegate returns, so the generated ID has already
        // been read on it.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return insertar(con, alias);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo insertar el alias del abonado.", e);
        }
    }

    /**
     * Inserta un alias usando una conexion ya abierta, para poder hacer
     * varias operaciones dentro de la misma transaccion.
     */
    public long insertar(Connection con, AbonadoAlias alias) throws SQLException {
        validarConexion(con);
        // False because the ID does not exist yet; it is generated by the insert.
        validarAliasParaGuardar(alias, false);

        // id_alias is left out of the column list so SQLite assigns it.
        String sql = "INSERT INTO abonado_aliases ("
                + "id_abonado, numero_original, clave_normalizada, fuente, fecha_alta"
                + ") VALUES (?, ?, ?, ?, ?);";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            cargarParametrosInsert(ps, alias);

            int filas = ps.executeUpdate();
            // Any count other than one fails here, before setIdAlias, so the alias keeps its
            // previous ID.
            if (filas != 1) {
                throw new SQLException("La insercion del alias no afecto exactamente una fila.");
            }
        }

        // last_insert_rowid is tracked per connection, so this must use the same con as the insert
        // and run before any other insert on it.
        long idGenerado = obtenerUltimoId(con);
        alias.setIdAlias(idGenerado);
        return idGenerado;
    }

    /**
     * Inserta un alias; si la base de datos lo omite, devuelve el ID del alias
     * existente con el mismo abonado y numero original.
     */
    public long insertarSiNoExiste(AbonadoAlias alias) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return insertarSiNoExiste(con, alias);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo insertar o recuperar el alias del abonado.", e);
        }
    }

    public long insertarSiNoExiste(Connection con, AbonadoAlias alias) throws SQLException {
        validarConexion(con);
        validarAliasParaGuardar(alias, false);

        // With OR IGNORE, a row rejected by a constraint conflict is skipped silently and
        // executeUpdate returns 0 instead of throwing.
        String sql = "INSERT OR IGNORE INTO abonado_aliases ("
                + "id_abonado, numero_original, clave_normalizada, fuente, fecha_alta"
                + ") VALUES (?, ?, ?, ?, ?);";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            cargarParametrosInsert(ps, alias);
            // The generated ID is read only when a row was really added; an ignored insert leaves
            // last_insert_rowid at an older value, which would be wrong here.
            if (ps.executeUpdate() == 1) {
                long idGenerado = obtenerUltimoId(con);
                alias.setIdAlias(idGenerado);
                return idGenerado;
            }
        }

        // If the ignored row clashed on something other than this abonado and number pair, this
        // lookup finds nothing and the method throws below.
        AbonadoAlias existente = obtenerPorAbonadoYNumero(
                con,
                alias.getIdAbonado(),
                alias.getNumeroOriginal()
        );

        if (existente == null || existente.getIdAlias() == null) {
            throw new SQLException("La Base de Datos omitio el alias, pero no fue posible recuperar el existente.");
        }
        // Copying the existing ID gives the caller's object an ID on both paths, inserted or
        // found.
        alias.setIdAlias(existente.getIdAlias());
        return existente.getIdAlias();
    }

    /**
     * Busca un alias por su ID principal.
     */
    public AbonadoAlias obtenerPorId(long idAlias) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return obtenerPorId(con, idAlias);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo obtener el alias por ID.", e);
        }
    }

    public AbonadoAlias obtenerPorId(Connection con, long idAlias) throws SQLException {
        validarConexion(con);
        validarId(idAlias, "idAlias");

        String sql = "SELECT " + COLUMNAS + " FROM abonado_aliases "
                + "WHERE id_alias = ? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAlias);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapearAlias(rs) : null;
            }
        }
    }

    /**
     * Busca el alias exacto por abonado y numero original.
     *
     * Responde: este mismo numero original ya esta registrado para este abonado?
     * No responde: este numero existe en otro abonado. Para eso usar
     * existeClaveEnOtroAbonado().
     */
    public AbonadoAlias obtenerPorAbonadoYNumero(long idAbonado, String numeroOriginal) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return obtenerPorAbonadoYNumero(con, idAbonado, numeroOriginal);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo obtener el alias por abonado y numero original.", e);
        }
    }

    public AbonadoAlias obtenerPorAbonadoYNumero(
            Connection con,
            long idAbonado,
            String numeroOriginal
    ) throws SQLException {
        validarConexion(con);
        validarId(idAbonado, "idAbonado");
        // The trimmed value is what gets compared, so " 555 " searches for "555".
        String numero = textoObligatorio(numeroOriginal, "numeroOriginal");

        String sql = "SELECT " + COLUMNAS + " FROM abonado_aliases "
                + "WHERE id_abonado = ? AND numero_original = ? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            ps.setString(2, numero);

            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when no row matches; with several matches, LIMIT 1 returns
                // whichever row SQLite yields first.
                return rs.next() ? mapearAlias(rs) : null;
            }
        }
    }

    /**
     * Lista todos los alias registrados para un abonado.
     */
    public List<AbonadoAlias> listarPorAbonado(long idAbonado) {
        // Checked before ejecutarListado opens a connection, so a zero or negative ID never
        // reaches the database.
        validarId(idAbonado, "idAbonado");

        // Numbers sort ignoring ASCII case, and id_alias breaks ties so the order is stable.
        String sql = "SELECT " + COLUMNAS + " FROM abonado_aliases "
                + "WHERE id_abonado = ? "
                + "ORDER BY numero_original COLLATE NOCASE ASC, id_alias ASC;";

        // The boxed ID is the only parameter; ejecutarListado binds whichever argument is
        // non-null.
        return ejecutarListado(sql, idAbonado, null);
    }

    /**
     * Busca alias por la clave normalizada. Puede existir mas de una
     * coincidencia; por eso devuelve una lista.
     */
    public List<AbonadoAlias> listarPorClaveNormalizada(String claveNormalizada) {
        String clave = textoObligatorio(claveNormalizada, "claveNormalizada");

        // COLLATE NOCASE on the comparison makes "abc" match "ABC"; SQLite folds only ASCII
        // letters this way.
        String sql = "SELECT " + COLUMNAS + " FROM abonado_aliases "
                + "WHERE clave_normalizada = ? COLLATE NOCASE "
                + "ORDER BY id_abonado ASC, id_alias ASC;";

        return ejecutarListado(sql, null, clave);
    }

    /**
     * Indica si ya existe alguna fila exacta (id_abonado, numero_original).
     */
    public boolean existeNumeroEnAbonado(long idAbonado, String numeroOriginal) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // True when the exact pair exists; a blank number throws IllegalArgumentException
            // rather than returning false.
            return obtenerPorAbonadoYNumero(con, idAbonado, numeroOriginal) != null;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo comprobar el numero original del abonado.", e);
        }
    }

    /**
     * Indica si una clave se usa por otro abonado distinto al excluido.
     */
    public boolean existeClaveEnOtroAbonado(String claveNormalizada, long idAbonadoExcluido) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return existeClaveEnOtroAbonado(con, claveNormalizada, idAbonadoExcluido);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo comprobar la clave en otros abonados.", e);
        }
    }

    public boolean existeClaveEnOtroAbonado(
            Connection con,
            String claveNormalizada,
            long idAbonadoExcluido
    ) throws SQLException {
        validarConexion(con);
        String clave = textoObligatorio(claveNormalizada, "claveNormalizada");
        // The excluded ID must be positive, so 0 cannot be used to mean "check every abonado".
        validarId(idAbonadoExcluido, "idAbonadoExcluido");

        String sql = "SELECT 1 FROM abonado_aliases "
                + "WHERE clave_normalizada = ? COLLATE NOCASE "
                + "AND id_abonado <> ? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, clave);
            ps.setLong(2, idAbonadoExcluido);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public boolean actualizar(AbonadoAlias alias) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return actualizar(con, alias);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo actualizar el alias.", e);
        }
    }

    public boolean actualizar(Connection con, AbonadoAlias alias) throws SQLException {
        validarConexion(con);
        validarAliasParaGuardar(alias, true);

        String sql = "UPDATE abonado_aliases SET "
                + "id_abonado = ?, "
                + "numero_original = ?, "
                + "clave_normalizada = ?, "
                + "fuente = ?, "
                + "fecha_alta = ? "
                + "WHERE id_alias = ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // Parameters 1 to 5 follow the same order as the SET clause, so the insert binder is
            // reused and the ID goes sixth.
            cargarParametrosInsert(ps, alias);
            ps.setLong(6, alias.getIdAlias());
            // False when no row has that ID.
            return ps.executeUpdate() == 1;
        }
    }

    public boolean eliminarPorId(long idAlias) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return eliminarPorId(con, idAlias);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo eliminar el alias.", e);
        }
    }

    public boolean eliminarPorId(Connection con, long idAlias) throws SQLException {
        validarConexion(con);
        validarId(idAlias, "idAlias");

        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM abonado_aliases WHERE id_alias = ?;")) {
            ps.setLong(1, idAlias);
            // False when the ID does not exist; true only when exactly one row was removed.
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Elimina todos los alias de un abonado usando la conexion recibida.
     */
    public int eliminarPorAbonado(Connection con, long idAbonado) throws SQLException {
        validarConexion(con);
        validarId(idAbonado, "idAbonado");

        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM abonado_aliases WHERE id_abonado = ?;")) {
            ps.setLong(1, idAbonado);
            // Returns how many rows were deleted, 0 when the abonado had none; there is no
            // self-connecting overload, so the caller owns the transaction.
            return ps.executeUpdate();
        }
    }

    /**
     * Cuenta los alias de un abonado.
     */
    public int contarPorAbonado(long idAbonado) {
        validarId(idAbonado, "idAbonado");
        String sql = "SELECT COUNT(*) AS total FROM abonado_aliases WHERE id_abonado = ?;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so the 0 fallback is only a guard.
                return rs.next() ? rs.getInt("total") : 0;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron contar los alias.", e);
        }
    }

    /**
     * Binds at most one parameter at index 1, with idAbonado taking precedence; when both are null
     * nothing is bound, so the SQL must then have no placeholder. Returns an empty list when
     * nothing matches.
     */
    private List<AbonadoAlias> ejecutarListado(String sql, Long idAbonado, String claveNormalizada) {
        List<AbonadoAlias> aliases = new ArrayList<>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            if (idAbonado != null) {
                ps.setLong(1, idAbonado);
            } else if (claveNormalizada != null) {
                ps.setString(1, claveNormalizada);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    aliases.add(mapearAlias(rs));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los alias.", e);
        }
        return aliases;
    }

    /**
     * Index order matches the INSERT column list and the UPDATE SET clause; getter values are
     * bound as they are, since validation only checks that they are not blank.
     */
    private void cargarParametrosInsert(PreparedStatement ps, AbonadoAlias alias) throws SQLException {
        ps.setLong(1, alias.getIdAbonado());
        ps.setString(2, alias.getNumeroOriginal());
        ps.setString(3, alias.getClaveNormalizada());
        ps.setString(4, alias.getFuente());
        ps.setString(5, alias.getFechaAlta());
    }

    private AbonadoAlias mapearAlias(ResultSet rs) throws SQLException {
        AbonadoAlias alias = new AbonadoAlias();
        // JDBC getLong returns 0 for SQL NULL, so a NULL column would show up as ID 0, not null.
        alias.setIdAlias(rs.getLong("id_alias"));
        alias.setIdAbonado(rs.getLong("id_abonado"));
        alias.setNumeroOriginal(rs.getString("numero_original"));
        alias.setClaveNormalizada(rs.getString("clave_normalizada"));
        alias.setFuente(rs.getString("fuente"));
        alias.setFechaAlta(rs.getString("fecha_alta"));
        return alias;
    }

    private long obtenerUltimoId(Connection con) throws SQLException {
        // SQLite returns the rowid of the most recent successful insert on this connection, or 0
        // if there has been none.
        try (PreparedStatement ps = con.prepareStatement("SELECT last_insert_rowid() AS id_generado;");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getLong("id_generado");
            }
            throw new SQLException("La Base de Datos no devolvio el ID del alias insertado.");
        }
    }

    /**
     * requiereId is true only for updates, which need an existing positive ID.
     */
    private void validarAliasParaGuardar(AbonadoAlias alias, boolean requiereId) {
        if (alias == null) {
            throw new IllegalArgumentException("El alias no puede ser nulo.");
        }
        if (requiereId) {
            // Checked for null before validarId because unboxing a null Long would throw
            // NullPointerException instead of the intended message.
            if (alias.getIdAlias() == null) {
                throw new IllegalArgumentException("El alias debe tener un ID para ser actualizado.");
            }
            validarId(alias.getIdAlias(), "idAlias");
        }
        if (alias.getIdAbonado() == null) {
            throw new IllegalArgumentException("idAbonado no puede ser nulo.");
        }
        // Same null-then-positive order for idAbonado, for the same unboxing reason.
        validarId(alias.getIdAbonado(), "idAbonado");
        textoObligatorio(alias.getNumeroOriginal(), "numeroOriginal");
        textoObligatorio(alias.getClaveNormalizada(), "claveNormalizada");
        textoObligatorio(alias.getFuente(), "fuente");
        // Every text field must be non-blank after trimming, so a field of only spaces is
        // rejected.
        textoObligatorio(alias.getFechaAlta(), "fechaAlta");
    }

    private void validarConexion(Connection con) {
        if (con == null) {
            throw new IllegalArgumentException("La conexion no puede ser nula.");
        }
    }

    private void validarId(long id, String nombre) {
        // Rejects zero and negatives; for example -1 for idAlias gives "idAlias debe ser mayor que
        // cero.".
        if (id <= 0) {
            throw new IllegalArgumentException(nombre + " debe ser mayor que cero.");
        }
    }

    private String textoObligatorio(String valor, String nombre) {
        // Null is treated like an empty string, and the trimmed text is returned, so "  12 "
        // becomes "12".
        String limpio = valor == null ? "" : valor.trim();
        if (limpio.isEmpty()) {
            throw new IllegalArgumentException(nombre + " no puede estar vacio.");
        }
        return limpio;
    }
}
