package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.Abonado;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acceso a datos de la agenda central de numeros telefonicos.
 */
public class AbonadoDAO {

    /**
     * This list must contain every column read by name in mapearAbonado. Otherwise getString or
     * getInt fails on the missing label.
     */
    private static final String COLUMNAS =
            "id_abonado, numero_mostrado, clave_normalizada, alias, observaciones, " +
                    "fuente_alta, fecha_alta, color_mapa, conservar_sin_eventos, activo";

    /**
     * Inserta un abonado usando conexion propia.
     *
     * @param abonado abonado a insertar.
     * @return ID generado por SQLite.
     */
    public long insertar(Abonado abonado) {
        // The connection is opened and closed here. SQLException is wrapped as an unchecked
        // RuntimeException, so callers of this overload handle no checked exception.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return insertar(con, abonado);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo insertar el abonado.", e);
        }
    }

    /**
     * Inserta un abonado usando una conexion externa.
     *
     * @param con conexion externa. Esta clase no la cierra.
     * @param abonado abonado a insertar.
     * @return ID generado por SQLite.
     * @throws SQLException cuando SQLite falla.
     */
    public long insertar(Connection con, Abonado abonado) throws SQLException {
        validarConexion(con);
        validarAbonadoParaGuardar(abonado, false);

        String sql = "INSERT INTO abonados (" +
                "numero_mostrado, clave_normalizada, alias, observaciones, fuente_alta, " +
                "fecha_alta, color_mapa, conservar_sin_eventos, activo" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, abonado.getNumeroMostrado());
            ps.setString(2, abonado.getClaveNormalizada());
            ps.setString(3, abonado.getAlias());
            ps.setString(4, abonado.getObservaciones());
            ps.setString(5, abonado.getFuenteAlta());
            ps.setString(6, abonado.getFechaAlta());
            // This fills in a missing or invalid color on the caller's object before it is bound.
            // The object stays changed even if the INSERT then fails. It must stay before
            // setString(7).
            asegurarColorMapa(abonado);
            ps.setString(7, abonado.getColorMapa());
            ps.setInt(8, abonado.isConservarSinEventos() ? 1 : 0);
            ps.setInt(9, abonado.isActivo() ? 1 : 0);

            int filas = ps.executeUpdate();
            // Any row count other than one aborts before the generated ID is read, so no stale ID
            // is assigned to the object.
            if (filas != 1) {
                throw new SQLException("La insercion del abonado no afecto exactamente una fila.");
            }
        }

        // last_insert_rowid() is tracked per connection, so it must run on the same connection as
        // the INSERT and before any other insert on it; otherwise it returns another row's ID.
        long idGenerado = obtenerUltimoId(con);
        abonado.setIdAbonado(idGenerado);
        return idGenerado;
    }

    /**
     * Busca un abonado por ID usando conexion propia.
     *
     * @param idAbonado ID interno.
     * @return abonado encontrado o null si no existe.
     */
    public Abonado obtenerPorId(long idAbonado) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return obtenerPorId(con, idAbonado);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo obtener el abonado por ID.", e);
        }
    }

    /**
     * Busca un abonado por ID usando una conexion externa.
     *
     * @param con conexion externa.
     * @param idAbonado ID interno.
     * @return abonado encontrado o null si no existe.
     * @throws SQLException cuando SQLite falla.
     */
    public Abonado obtenerPorId(Connection con, long idAbonado) throws SQLException {
        validarConexion(con);
        // Non-positive IDs are rejected before any query runs.
        validarId(idAbonado, "idAbonado");

        String sql = "SELECT " + COLUMNAS + " FROM abonados WHERE id_abonado = ? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapearAbonado(rs) : null;
            }
        }
    }

    /**
     * Busca un abonado por clave normalizada comparada sin distincion de mayusculas.
     *
     * @param claveNormalizada clave tecnica del numero.
     * @return abonado encontrado o null si no existe.
     */
    public Abonado obtenerPorClaveNormalizada(String claveNormalizada) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return obtenerPorClaveNormalizada(con, claveNormalizada);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo obtener el abonado por clave normalizada.", e);
        }
    }

    /**
     * Busca un abonado por clave normalizada usando conexion externa.
     *
     * @param con conexion externa.
     * @param claveNormalizada clave tecnica del numero.
     * @return abonado encontrado o null si no existe.
     * @throws SQLException cuando SQLite falla.
     */
    public Abonado obtenerPorClaveNormalizada(Connection con, String claveNormalizada) throws SQLException {
        validarConexion(con);
        String clave = textoObligatorio(claveNormalizada, "claveNormalizada");

        // Lookup trims the key first and then compares it case-insensitively. "ab" and "AB" find
        // the same row, and the first match wins if several exist.
        String sql = "SELECT " + COLUMNAS + " FROM abonados WHERE clave_normalizada = ? COLLATE NOCASE LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, clave);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapearAbonado(rs) : null;
            }
        }
    }

    /**
     * Lista todos los abonados.
     */
    public List<Abonado> listarTodos() {
        // Active rows sort first. Within each group, rows sort case-insensitively by alias, or by
        // the displayed number when the alias is null or blank. id_abonado breaks ties so the
        // order stays stable.
        String sql = "SELECT " + COLUMNAS + " FROM abonados " +
                "ORDER BY activo DESC, CASE WHEN alias IS NULL OR trim(alias) = '' THEN numero_mostrado ELSE alias END COLLATE NOCASE ASC, id_abonado ASC;";
        return ejecutarListado(sql, null);
    }

    /**
     * Lista solo abonados activos.
     */
    public List<Abonado> listarActivos() {
        String sql = "SELECT " + COLUMNAS + " FROM abonados " +
                "WHERE activo = 1 " +
                "ORDER BY CASE WHEN alias IS NULL OR trim(alias) = '' THEN numero_mostrado ELSE alias END COLLATE NOCASE ASC, id_abonado ASC;";
        return ejecutarListado(sql, null);
    }

    /**
     * Busca abonados activos por numero mostrado, clave normalizada o alias.
     *
     * @param criterio texto parcial.
     * @return lista de abonados coincidentes.
     */
    public List<Abonado> buscarActivos(String criterio) {
        String buscado = safe(criterio);
        // A null or blank criterion returns every active row instead of matching against an empty
        // pattern.
        if (buscado.isEmpty()) {
            return listarActivos();
        }

        // In SQL, '\\' is a single backslash, which matches escaparLike. The same pattern is bound
        // to all three placeholders, so this query must keep exactly three parameters in this
        // order.
        String sql = "SELECT " + COLUMNAS + " FROM abonados " +
                "WHERE activo = 1 AND (" +
                "numero_mostrado LIKE ? ESCAPE '\\' COLLATE NOCASE OR " +
                "clave_normalizada LIKE ? ESCAPE '\\' COLLATE NOCASE OR " +
                "alias LIKE ? ESCAPE '\\' COLLATE NOCASE" +
                ") ORDER BY CASE WHEN alias IS NULL OR trim(alias) = '' THEN numero_mostrado ELSE alias END COLLATE NOCASE ASC, id_abonado ASC;";
        // User input is matched literally inside the wildcards. For example, "50%_a" becomes the
        // pattern "%50\%\_a%", so % and _ in the criterion are not treated as wildcards.
        return ejecutarListado(sql, "%" + escaparLike(buscado) + "%");
    }

    /**
     * Actualiza un abonado usando conexion propia.
     *
     * @param abonado abonado con ID valido.
     * @return true si se actualizo una fila.
     */
    public boolean actualizar(Abonado abonado) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return actualizar(con, abonado);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo actualizar el abonado.", e);
        }
    }

    /**
     * Actualiza un abonado usando conexion externa.
     *
     * @param con conexion externa.
     * @param abonado abonado con ID valido.
     * @return true si se actualizo una fila.
     * @throws SQLException cuando SQLite falla.
     */
    public boolean actualizar(Connection con, Abonado abonado) throws SQLException {
        validarConexion(con);
        validarAbonadoParaGuardar(abonado, true);

        String sql = "UPDATE abonados SET " +
                "numero_mostrado = ?, " +
                "clave_normalizada = ?, " +
                "alias = ?, " +
                "observaciones = ?, " +
                "fuente_alta = ?, " +
                "fecha_alta = ?, " +
                "color_mapa = ?, " +
                "conservar_sin_eventos = ?, " +
                "activo = ? " +
                "WHERE id_abonado = ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, abonado.getNumeroMostrado());
            ps.setString(2, abonado.getClaveNormalizada());
            ps.setString(3, abonado.getAlias());
            ps.setString(4, abonado.getObservaciones());
            ps.setString(5, abonado.getFuenteAlta());
            ps.setString(6, abonado.getFechaAlta());
            // As in insertar, the caller's object gets its color normalized or generated from the
            // key before binding, even if no row matches the ID.
            asegurarColorMapa(abonado);
            ps.setString(7, abonado.getColorMapa());
            ps.setInt(8, abonado.isConservarSinEventos() ? 1 : 0);
            ps.setInt(9, abonado.isActivo() ? 1 : 0);
            ps.setLong(10, abonado.getIdAbonado());

            // A missing ID yields false rather than an exception. The caller decides whether that
            // is an error.
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Actualiza unicamente el color visual principal del abonado.
     */
    public boolean actualizarColorMapa(Connection con, long idAbonado, String colorMapa) throws SQLException {
        validarConexion(con);
        validarId(idAbonado, "idAbonado");

        // An empty result from normalization counts as an invalid color. Unlike insertar and
        // actualizar, no automatic color is substituted here.
        String color = Abonado.normalizarColorMapa(colorMapa);
        if (color.isEmpty()) {
            throw new IllegalArgumentException("El color del abonado debe tener formato #RRGGBB.");
        }

        try (PreparedStatement ps = con.prepareStatement(
                "UPDATE abonados SET color_mapa = ? WHERE id_abonado = ?;")) {
            ps.setString(1, color);
            ps.setLong(2, idAbonado);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Activa o desactiva un abonado.
     *
     * @param idAbonado ID interno.
     * @param activo nuevo estado.
     * @return true si se actualizo una fila.
     */
    public boolean cambiarActivo(long idAbonado, boolean activo) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return cambiarActivo(con, idAbonado, activo);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo cambiar el estado activo del abonado.", e);
        }
    }

    /**
     * Activa o desactiva un abonado usando conexion externa.
     *
     * @param con conexion externa.
     * @param idAbonado ID interno.
     * @param activo nuevo estado.
     * @return true si se actualizo una fila.
     * @throws SQLException cuando SQLite falla.
     */
    public boolean cambiarActivo(Connection con, long idAbonado, boolean activo) throws SQLException {
        validarConexion(con);
        validarId(idAbonado, "idAbonado");

        String sql = "UPDATE abonados SET activo = ? WHERE id_abonado = ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, activo ? 1 : 0);
            ps.setLong(2, idAbonado);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Cuenta todos los abonados.
     */
    public int contar() {
        return contarConCondicion(false);
    }

    /**
     * Cuenta solo abonados activos.
     */
    public int contarActivos() {
        return contarConCondicion(true);
    }

    private List<Abonado> ejecutarListado(String sql, String patron) {
        List<Abonado> abonados = new ArrayList<>();

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            // When a pattern is given, the SQL must have exactly three placeholders. With null,
            // the SQL must have none.
            if (patron != null) {
                ps.setString(1, patron);
                ps.setString(2, patron);
                ps.setString(3, patron);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    abonados.add(mapearAbonado(rs));
                }
            }

            return abonados;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los abonados.", e);
        }
    }

    private int contarConCondicion(boolean soloActivos) {
        String sql = soloActivos
                ? "SELECT COUNT(*) AS total FROM abonados WHERE activo = 1;"
                : "SELECT COUNT(*) AS total FROM abonados;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // Returns 0 if the driver gives back no row at all.
            return rs.next() ? rs.getInt("total") : 0;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron contar los abonados.", e);
        }
    }

    private Abonado mapearAbonado(ResultSet rs) throws SQLException {
        Abonado abonado = new Abonado();
        abonado.setIdAbonado(rs.getLong("id_abonado"));
        abonado.setNumeroMostrado(rs.getString("numero_mostrado"));
        abonado.setClaveNormalizada(rs.getString("clave_normalizada"));
        abonado.setAlias(rs.getString("alias"));
        abonado.setObservaciones(rs.getString("observaciones"));
        abonado.setFuenteAlta(rs.getString("fuente_alta"));
        abonado.setFechaAlta(rs.getString("fecha_alta"));
        abonado.setColorMapa(rs.getString("color_mapa"));
        // Only the stored value 1 is read as true. Any other integer, including 2, maps to false.
        abonado.setConservarSinEventos(rs.getInt("conservar_sin_eventos") == 1);
        abonado.setActivo(rs.getInt("activo") == 1);
        return abonado;
    }

    private void asegurarColorMapa(Abonado abonado) {
        String color = Abonado.normalizarColorMapa(abonado.getColorMapa());
        if (color.isEmpty()) {
            color = Abonado.generarColorAutomatico(abonado.getClaveNormalizada());
        }
        abonado.setColorMapa(color);
    }

    private long obtenerUltimoId(Connection con) throws SQLException {
        String sql = "SELECT last_insert_rowid() AS id_generado;";

        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            if (!rs.next()) {
                throw new SQLException("La Base de Datos no devolvio el ID del abonado insertado.");
            }

            return rs.getLong("id_generado");
        }
    }

    private void validarAbonadoParaGuardar(Abonado abonado, boolean requiereId) {
        if (abonado == null) {
            throw new IllegalArgumentException("El abonado no puede ser nulo.");
        }

        if (requiereId) {
            // The ID is checked for null before it is unboxed for validarId, which would otherwise
            // throw NullPointerException instead of the descriptive error.
            if (abonado.getIdAbonado() == null) {
                throw new IllegalArgumentException("El abonado debe tener un ID para ser actualizado.");
            }
            validarId(abonado.getIdAbonado(), "idAbonado");
        }

        // Only blank values are rejected. The trimmed text is discarded, so the object's original
        // values, including surrounding spaces, are what get stored.
        textoObligatorio(abonado.getNumeroMostrado(), "numeroMostrado");
        textoObligatorio(abonado.getClaveNormalizada(), "claveNormalizada");
        textoObligatorio(abonado.getFuenteAlta(), "fuenteAlta");
        textoObligatorio(abonado.getFechaAlta(), "fechaAlta");
    }

    /**
     * Overloads that take a connection never close it. The caller owns its lifetime and any
     * transaction.
     */
    private void validarConexion(Connection con) {
        if (con == null) {
            throw new IllegalArgumentException("La conexion no puede ser nula.");
        }
    }

    private void validarId(long id, String nombre) {
        if (id <= 0) {
            throw new IllegalArgumentException(nombre + " debe ser mayor que cero.");
        }
    }

    private String textoObligatorio(String valor, String nombre) {
        String limpio = safe(valor);
        if (limpio.isEmpty()) {
            throw new IllegalArgumentException(nombre + " no puede estar vacio.");
        }
        return limpio;
    }

    private String escaparLike(String valor) {
        // The backslash must be escaped first. Otherwise the backslashes added before % and _
        // would be doubled again and stop escaping them.
        return valor.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
