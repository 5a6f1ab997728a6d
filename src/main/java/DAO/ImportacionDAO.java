/*
 * Stores file-import records in the SQLite table importaciones, and the links between an import
 * and subscribers in importacion_abonado. Most operations come in two forms. One gets a connection
 * from ConexionSQLite, delegates, and wraps any SQLException in a RuntimeException. The other
 * takes a caller-owned Connection and lets SQLException through, so several calls can share one
 * connection. Arguments are checked before any SQL runs, and rows are mapped by column name into
 * ImportacionDatos or the nested immutable VinculoAbonadoImportacion.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.ImportacionDatos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Has no instance fields, so every call depends only on its arguments and on the database
 * contents.
 */
public class ImportacionDAO {

    /**
     * These are the four accepted values for origen_vinculo. esOrigenVinculoValido compares
     * against exactly these after trimming and upper-casing, and normalizarOrigenVinculo stores
     * them in this form.
     */
    public static final String VINCULO_PRINCIPAL_DECLARADO = "PRINCIPAL_DECLARADO";
    public static final String VINCULO_DECLARADO_CLIENTES = "DECLARADO_CLIENTES";
    public static final String VINCULO_DETECTADO_TRAFICO = "DETECTADO_TRAFICO";
    public static final String VINCULO_MANUAL = "MANUAL";

    /**
     * This column list is shared by every SELECT on importaciones through formatted.
     * mapearImportacion reads each of these names, so dropping one here makes that read fail with
     * an SQLException.
     */
    private static final String COLUMNAS_IMPORTACION = """
            id_importacion, fecha_importacion, tipo_fuente, nombre_archivo,
            hash_archivo, cantidad_registros, id_abonado_principal, abonado_declarado,
            clave_abonado_declarado, estado, detalle, id_fuente_forense, id_operacion_forense
            """;

    /**
     * This column list is shared by the SELECTs on importacion_abonado, and every name in it is
     * read by mapearVinculo.
     */
    private static final String COLUMNAS_VINCULO = """
            id_importacion, id_abonado, origen_vinculo, numero_declarado,
            clave_normalizada, fecha_vinculacion
            """;

    /**
     * Gets a connection, runs the Connection overload and closes the connection afterwards.
     * Argument errors escape as IllegalArgumentException, while database errors are wrapped in
     * RuntimeException.
     */
    public long insertar(ImportacionDatos importacion) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            return insertar(con, importacion);

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo registrar la importacion.", e);
        }
    }

    /**
     * Inserts one row and returns its generated ID, also writing that ID back into the passed
     * object. The caller's connection is left open. The INSERT and the ID lookup must use the same
     * connection, because last_insert_rowid is tracked per connection.
     */
    public long insertar(Connection con, ImportacionDatos importacion) throws SQLException {

        validarConexion(con);
        // False means no ID is required. The INSERT omits id_importacion, so any ID the object
        // already carries is not written, and the value returned comes from the lookup below.
        validarImportacionParaGuardar(importacion, false);

        String sql = """
                INSERT INTO importaciones (
                    fecha_importacion, tipo_fuente, nombre_archivo, hash_archivo,
                    cantidad_registros, id_abonado_principal, abonado_declarado,
                    clave_abonado_declarado, estado, detalle,
                    id_fuente_forense, id_operacion_forense
                )
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            cargarParametrosImportacion(ps, importacion);

            int filas = ps.executeUpdate();

            // Any row count other than one is raised as an SQLException, so the ID lookup never
            // runs after an insert that wrote nothing.
            if (filas != 1) {
                throw new SQLException("La insercion de la importacion no afecto exactamente una fila.");
            }
        }

        // Runs after the statement is closed but still on con, so it reads the rowid produced by
        // the INSERT just above.
        long idGenerado = obtenerUltimoId(con);

        // Mutates the caller's object, so after a successful call it can be passed straight to
        // actualizar.
        importacion.setIdImportacion(idGenerado);

        return idGenerado;
    }

    /**
     * Returns null when the ID does not exist. An ID of zero or less raises
     * IllegalArgumentException, which is not wrapped because it is not an SQLException.
     */
    public ImportacionDatos obtenerPorId(long idImportacion) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            return obtenerPorId(con, idImportacion);

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo obtener la importacion por ID.", e);
        }
    }

    /**
     * Missing rows give null rather than an exception. The ID is validated before the query is
     * prepared.
     */
    public ImportacionDatos obtenerPorId(Connection con, long idImportacion) throws SQLException {

        validarConexion(con);
        validarId(idImportacion, "idImportacion");

        String sql = """
                SELECT %s
                FROM importaciones
                WHERE id_importacion = ?
                LIMIT 1;
                """.formatted(COLUMNAS_IMPORTACION);

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);

            try (ResultSet rs = ps.executeQuery()) {

                return rs.next() ? mapearImportacion(rs) : null;
            }
        }
    }

    public List<ImportacionDatos> listarUltimas(int limite) {

        // Non-positive limits fall back to 100. For example, listarUltimas(0) or listarUltimas(-3)
        // returns up to the 100 highest IDs, while listarUltimas(5) returns up to five, newest ID
        // first.
        int limiteSeguro = limite <= 0 ? 100 : limite;

        List<ImportacionDatos> importaciones = new ArrayList<>();

        String sql = """
                SELECT %s
                FROM importaciones
                ORDER BY id_importacion DESC
                LIMIT ?;
                """.formatted(COLUMNAS_IMPORTACION);

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, limiteSeguro);

            try (ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    importaciones.add(mapearImportacion(rs));
                }
            }

            return importaciones;

        } catch (SQLException e) {

            throw new RuntimeException("No se pudieron listar las importaciones.", e);
        }
    }

    public List<ImportacionDatos> buscarPorHash(String hashArchivo) {

        // The hash is trimmed before comparing, so matching is exact on the trimmed text. A null
        // or blank hash returns an empty list without touching the database.
        String hash = safe(hashArchivo);

        List<ImportacionDatos> importaciones = new ArrayList<>();

        if (hash.isEmpty()) {
            return importaciones;
        }

        String sql = """
                SELECT %s
                FROM importaciones
                WHERE hash_archivo = ?
                ORDER BY id_importacion DESC;
                """.formatted(COLUMNAS_IMPORTACION);

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setString(1, hash);

            try (ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    importaciones.add(mapearImportacion(rs));
                }
            }

            return importaciones;

        } catch (SQLException e) {

            throw new RuntimeException("No se pudieron buscar las importaciones por hash.", e);
        }
    }

    /**
     * Returns false when no row has the object's ID. Validation failures surface as
     * IllegalArgumentException.
     */
    public boolean actualizar(ImportacionDatos importacion) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            return actualizar(con, importacion);

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo actualizar la importacion.", e);
        }
    }

    public boolean actualizar(Connection con, ImportacionDatos importacion) throws SQLException {

        validarConexion(con);
        // True means a non-null, positive ID is required. The same twelve values as in insertar
        // are then bound by cargarParametrosImportacion.
        validarImportacionParaGuardar(importacion, true);

        String sql = """
                UPDATE importaciones
                SET fecha_importacion = ?,
                    tipo_fuente = ?,
                    nombre_archivo = ?,
                    hash_archivo = ?,
                    cantidad_registros = ?,
                    id_abonado_principal = ?,
                    abonado_declarado = ?,
                    clave_abonado_declarado = ?,
                    estado = ?,
                    detalle = ?,
                    id_fuente_forense = ?,
                    id_operacion_forense = ?
                WHERE id_importacion = ?;
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            cargarParametrosImportacion(ps, importacion);

            // Parameter 13 fills the WHERE clause. Unboxing getIdImportacion cannot meet a null
            // here, because the validation above already rejected that case.
            ps.setLong(13, importacion.getIdImportacion());

            // False means no row has that ID. This method never inserts a missing record.
            return ps.executeUpdate() == 1;
        }
    }

    public boolean actualizarEstadoYCantidad(long idImportacion,
                                             String estado,
                                             String detalle,
                                             int cantidadRegistros) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            return actualizarEstadoYCantidad(con, idImportacion, estado, detalle, cantidadRegistros);

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo actualizar el resultado de la importacion.", e);
        }
    }

    /**
     * Changes only estado, detalle and cantidad_registros, leaving every other column as it was.
     * Unlike actualizar, estado is stored trimmed and a null detalle is stored as an empty string.
     */
    public boolean actualizarEstadoYCantidad(Connection con,
                                             long idImportacion,
                                             String estado,
                                             String detalle,
                                             int cantidadRegistros) throws SQLException {

        validarConexion(con);
        validarId(idImportacion, "idImportacion");

        String estadoSeguro = textoObligatorio(estado, "estado");

        // Zero is accepted, for instance for an import that produced no records. Only negative
        // counts are refused.
        if (cantidadRegistros < 0) {
            throw new IllegalArgumentException("cantidadRegistros no puede ser negativa.");
        }

        String sql = """
                UPDATE importaciones
                SET estado = ?, detalle = ?, cantidad_registros = ?
                WHERE id_importacion = ?;
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setString(1, estadoSeguro);
            ps.setString(2, safe(detalle));
            ps.setInt(3, cantidadRegistros);
            ps.setLong(4, idImportacion);

            return ps.executeUpdate() == 1;
        }
    }

    public boolean establecerAbonadoPrincipal(long idImportacion,
                                              Long idAbonadoPrincipal,
                                              String abonadoDeclarado,
                                              String claveAbonadoDeclarado) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            return establecerAbonadoPrincipal(
                    con,
                    idImportacion,
                    idAbonadoPrincipal,
                    abonadoDeclarado,
                    claveAbonadoDeclarado
            );

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo establecer el abonado principal de la importacion.", e);
        }
    }

    /**
     * A null idAbonadoPrincipal is written as SQL NULL, clearing the principal subscriber, while a
     * non-null one must be positive. Both text values are trimmed and null becomes "", so those
     * two columns never receive NULL from this method.
     */
    public boolean establecerAbonadoPrincipal(Connection con,
                                              long idImportacion,
                                              Long idAbonadoPrincipal,
                                              String abonadoDeclarado,
                                              String claveAbonadoDeclarado) throws SQLException {

        validarConexion(con);
        validarId(idImportacion, "idImportacion");

        if (idAbonadoPrincipal != null) {
            validarId(idAbonadoPrincipal, "idAbonadoPrincipal");
        }

        String sql = """
                UPDATE importaciones
                SET id_abonado_principal = ?, abonado_declarado = ?, clave_abonado_declarado = ?
                WHERE id_importacion = ?;
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            establecerLongNullable(ps, 1, idAbonadoPrincipal);
            ps.setString(2, safe(abonadoDeclarado));
            ps.setString(3, safe(claveAbonadoDeclarado));
            ps.setLong(4, idImportacion);

            return ps.executeUpdate() == 1;
        }
    }

    public boolean vincularAbonado(long idImportacion,
                                   long idAbonado,
                                   String origenVinculo,
                                   String numeroDeclarado,
                                   String claveNormalizada,
                                   String fechaVinculacion) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            return vincularAbonado(
                    con,
                    idImportacion,
                    idAbonado,
                    origenVinculo,
                    numeroDeclarado,
                    claveNormalizada,
                    fechaVinculacion
            );

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo vincular la importacion con el abonado.", e);
        }
    }

    /**
     * Returns true only when a new link row was written. The origin is normalized first, so "
     * manual " is stored as "MANUAL", and an unknown origin throws before any SQL runs.
     * fechaVinculacion must be non-blank, and the other texts are trimmed with null stored as "".
     */
    public boolean vincularAbonado(Connection con,
                                   long idImportacion,
                                   long idAbonado,
                                   String origenVinculo,
                                   String numeroDeclarado,
                                   String claveNormalizada,
                                   String fechaVinculacion) throws SQLException {

        validarConexion(con);
        validarId(idImportacion, "idImportacion");
        validarId(idAbonado, "idAbonado");

        String origen = normalizarOrigenVinculo(origenVinculo);
        String fecha = textoObligatorio(fechaVinculacion, "fechaVinculacion");

        // Si el vinculo ya existe no se inserta nada y se devuelve false
        String sql = """
                INSERT OR IGNORE INTO importacion_abonado (
                    id_importacion, id_abonado, origen_vinculo,
                    numero_declarado, clave_normalizada, fecha_vinculacion
                )
                VALUES (?, ?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);
            ps.setLong(2, idAbonado);
            ps.setString(3, origen);
            ps.setString(4, safe(numeroDeclarado));
            ps.setString(5, safe(claveNormalizada));
            ps.setString(6, fecha);

            // Under OR IGNORE, a skipped row reports zero changes instead of throwing, which
            // becomes false here.
            return ps.executeUpdate() == 1;
        }
    }

    public boolean actualizarVinculoAbonado(long idImportacion,
                                            long idAbonado,
                                            String origenVinculo,
                                            String numeroDeclarado,
                                            String claveNormalizada,
                                            String fechaVinculacion) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            return actualizarVinculoAbonado(
                    con,
                    idImportacion,
                    idAbonado,
                    origenVinculo,
                    numeroDeclarado,
                    claveNormalizada,
                    fechaVinculacion
            );

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo actualizar el vinculo de la importacion.", e);
        }
    }

    /**
     * Rewrites the four descriptive columns of the link identified by the import and subscriber
     * pair. It returns false when the pair is not linked, so it never creates a link;
     * vincularAbonado does that.
     */
    public boolean actualizarVinculoAbonado(Connection con,
                                            long idImportacion,
                                            long idAbonado,
                                            String origenVinculo,
                                            String numeroDeclarado,
                                            String claveNormalizada,
                                            String fechaVinculacion) throws SQLException {

        validarConexion(con);
        validarId(idImportacion, "idImportacion");
        validarId(idAbonado, "idAbonado");

        String origen = normalizarOrigenVinculo(origenVinculo);
        String fecha = textoObligatorio(fechaVinculacion, "fechaVinculacion");

        String sql = """
                UPDATE importacion_abonado
                SET origen_vinculo = ?,
                    numero_declarado = ?,
                    clave_normalizada = ?,
                    fecha_vinculacion = ?
                WHERE id_importacion = ? AND id_abonado = ?;
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setString(1, origen);
            ps.setString(2, safe(numeroDeclarado));
            ps.setString(3, safe(claveNormalizada));
            ps.setString(4, fecha);
            ps.setLong(5, idImportacion);
            ps.setLong(6, idAbonado);

            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Has no Connection overload. The IDs are checked before a connection is obtained, so invalid
     * IDs raise IllegalArgumentException without wrapping. Returns null when the pair is not
     * linked.
     */
    public VinculoAbonadoImportacion obtenerVinculoAbonado(long idImportacion, long idAbonado) {

        validarId(idImportacion, "idImportacion");
        validarId(idAbonado, "idAbonado");

        String sql = """
                SELECT %s
                FROM importacion_abonado
                WHERE id_importacion = ? AND id_abonado = ?
                LIMIT 1;
                """.formatted(COLUMNAS_VINCULO);

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);
            ps.setLong(2, idAbonado);

            try (ResultSet rs = ps.executeQuery()) {

                return rs.next() ? mapearVinculo(rs) : null;
            }

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo obtener el vinculo de la importacion.", e);
        }
    }

    /**
     * Links come back ordered by id_abonado ascending. When the import has none, the result is an
     * empty list rather than null.
     */
    public List<VinculoAbonadoImportacion> listarVinculosAbonados(long idImportacion) {

        validarId(idImportacion, "idImportacion");

        List<VinculoAbonadoImportacion> vinculos = new ArrayList<>();

        String sql = """
                SELECT %s
                FROM importacion_abonado
                WHERE id_importacion = ?
                ORDER BY id_abonado ASC;
                """.formatted(COLUMNAS_VINCULO);

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);

            try (ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    vinculos.add(mapearVinculo(rs));
                }
            }

            return vinculos;

        } catch (SQLException e) {

            throw new RuntimeException("No se pudieron listar los abonados de la importacion.", e);
        }
    }

    /**
     * Built on listarVinculosAbonados, so it keeps the same ascending order and the same
     * exceptions. It only extracts the subscriber IDs.
     */
    public List<Long> listarIdsAbonados(long idImportacion) {

        List<VinculoAbonadoImportacion> vinculos = listarVinculosAbonados(idImportacion);

        List<Long> ids = new ArrayList<>();

        for (VinculoAbonadoImportacion vinculo : vinculos) {
            ids.add(vinculo.getIdAbonado());
        }

        return ids;
    }

    public boolean quitarVinculoAbonado(long idImportacion, long idAbonado) {

        try (Connection con = ConexionSQLite.obtenerConexion()) {

            return quitarVinculoAbonado(con, idImportacion, idAbonado);

        } catch (SQLException e) {

            throw new RuntimeException("No se pudo quitar el abonado de la importacion.", e);
        }
    }

    /**
     * True only when exactly one link row was deleted. False means the pair was not linked.
     */
    public boolean quitarVinculoAbonado(Connection con, long idImportacion, long idAbonado) throws SQLException {

        validarConexion(con);
        validarId(idImportacion, "idImportacion");
        validarId(idAbonado, "idAbonado");

        String sql = """
                DELETE FROM importacion_abonado
                WHERE id_importacion = ? AND id_abonado = ?;
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);
            ps.setLong(2, idAbonado);

            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Available only with a caller-supplied connection. Returns how many links were deleted, which
     * is 0 when there were none, and leaves the importaciones row untouched.
     */
    public int quitarTodosLosVinculos(Connection con, long idImportacion) throws SQLException {

        validarConexion(con);
        validarId(idImportacion, "idImportacion");

        String sql = """
                DELETE FROM importacion_abonado
                WHERE id_importacion = ?;
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);

            return ps.executeUpdate();
        }
    }

    public int contar() {

        String sql = """
                SELECT COUNT(*) AS total
                FROM importaciones;
                """;

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // COUNT(*) always yields one row. The fallback to 0 only covers an empty result set.
            return rs.next() ? rs.getInt("total") : 0;

        } catch (SQLException e) {

            throw new RuntimeException("No se pudieron contar las importaciones.", e);
        }
    }

    public int contarVinculosAbonados(long idImportacion) {

        validarId(idImportacion, "idImportacion");

        String sql = """
                SELECT COUNT(*) AS total
                FROM importacion_abonado
                WHERE id_importacion = ?;
                """;

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);

            try (ResultSet rs = ps.executeQuery()) {

                // Counts only link rows. An import ID that does not exist yields 0 rather than an
                // error.
                return rs.next() ? rs.getInt("total") : 0;
            }

        } catch (SQLException e) {

            throw new RuntimeException("No se pudieron contar los abonados de la importacion.", e);
        }
    }

    public static boolean esOrigenVinculoValido(String origenVinculo) {

        String origen = safeEstatico(origenVinculo).toUpperCase(Locale.ROOT);

        return VINCULO_PRINCIPAL_DECLARADO.equals(origen)
                || VINCULO_DECLARADO_CLIENTES.equals(origen)
                || VINCULO_DETECTADO_TRAFICO.equals(origen)
                || VINCULO_MANUAL.equals(origen);
    }

    /**
     * Binds parameters 1 to 12 in the column order shared by the INSERT column list and the UPDATE
     * SET list, so reordering here or in either statement puts values in the wrong columns. Text
     * values are bound exactly as the getters return them, untrimmed.
     */
    private void cargarParametrosImportacion(PreparedStatement ps, ImportacionDatos importacion) throws SQLException {

        ps.setString(1, importacion.getFechaImportacion());
        ps.setString(2, importacion.getTipoFuente());
        ps.setString(3, importacion.getNombreArchivo());
        ps.setString(4, importacion.getHashArchivo());
        ps.setInt(5, importacion.getCantidadRegistros());

        establecerLongNullable(ps, 6, importacion.getIdAbonadoPrincipal());

        ps.setString(7, importacion.getAbonadoDeclarado());
        ps.setString(8, importacion.getClaveAbonadoDeclarado());
        ps.setString(9, importacion.getEstado());
        ps.setString(10, importacion.getDetalle());

        establecerLongNullable(ps, 11, importacion.getIdFuenteForense());
        establecerLongNullable(ps, 12, importacion.getIdOperacionForense());
    }

    /**
     * Reads by column name, so the order inside COLUMNAS_IMPORTACION does not matter. The three
     * nullable IDs go through obtenerLongNullable, so a stored NULL stays null instead of becoming
     * 0.
     */
    private ImportacionDatos mapearImportacion(ResultSet rs) throws SQLException {

        ImportacionDatos importacion = new ImportacionDatos();

        importacion.setIdImportacion(rs.getLong("id_importacion"));
        importacion.setFechaImportacion(rs.getString("fecha_importacion"));
        importacion.setTipoFuente(rs.getString("tipo_fuente"));
        importacion.setNombreArchivo(rs.getString("nombre_archivo"));
        importacion.setHashArchivo(rs.getString("hash_archivo"));
        importacion.setCantidadRegistros(rs.getInt("cantidad_registros"));
        importacion.setIdAbonadoPrincipal(obtenerLongNullable(rs, "id_abonado_principal"));
        importacion.setAbonadoDeclarado(rs.getString("abonado_declarado"));
        importacion.setClaveAbonadoDeclarado(rs.getString("clave_abonado_declarado"));
        importacion.setEstado(rs.getString("estado"));
        importacion.setDetalle(rs.getString("detalle"));
        importacion.setIdFuenteForense(obtenerLongNullable(rs, "id_fuente_forense"));
        importacion.setIdOperacionForense(obtenerLongNullable(rs, "id_operacion_forense"));

        return importacion;
    }

    /**
     * Text columns that are NULL in the database end up as "" in the object, because the
     * constructor normalizes them.
     */
    private VinculoAbonadoImportacion mapearVinculo(ResultSet rs) throws SQLException {

        return new VinculoAbonadoImportacion(
                rs.getLong("id_importacion"),
                rs.getLong("id_abonado"),
                rs.getString("origen_vinculo"),
                rs.getString("numero_declarado"),
                rs.getString("clave_normalizada"),
                rs.getString("fecha_vinculacion")
        );
    }

    // SQLite devuelve el ID de la ultima insercion realizada en esta misma conexion
    private long obtenerUltimoId(Connection con) throws SQLException {

        // A missing result row is raised as an SQLException, so insertar never returns an ID it
        // did not actually read.
        try (PreparedStatement ps = con.prepareStatement("SELECT last_insert_rowid() AS id_generado;");
             ResultSet rs = ps.executeQuery()) {

            if (!rs.next()) {
                throw new SQLException("La Base de Datos no devolvio el ID de la importacion insertada.");
            }

            return rs.getLong("id_generado");
        }
    }

    /**
     * setLong cannot take null, so a null value is bound as SQL NULL typed BIGINT. Otherwise the
     * Long is unboxed.
     */
    private void establecerLongNullable(PreparedStatement ps, int indice, Long valor) throws SQLException {

        if (valor == null) {
            ps.setNull(indice, Types.BIGINT);
        } else {
            ps.setLong(indice, valor);
        }
    }

    /**
     * getLong returns 0 for SQL NULL. wasNull must be checked right after this read to tell a
     * stored 0 from NULL.
     */
    private Long obtenerLongNullable(ResultSet rs, String columna) throws SQLException {

        long valor = rs.getLong(columna);

        return rs.wasNull() ? null : valor;
    }

    /**
     * requiereId is true for updates and false for inserts. This method only checks values: the
     * trimmed results of textoObligatorio are discarded, and it never changes the object.
     */
    private void validarImportacionParaGuardar(ImportacionDatos importacion, boolean requiereId) {

        if (importacion == null) {
            throw new IllegalArgumentException("La importacion no puede ser nula.");
        }

        if (requiereId) {

            // The null check must come first, because validarId takes a primitive long and
            // unboxing a null Long would throw NullPointerException.
            if (importacion.getIdImportacion() == null) {
                throw new IllegalArgumentException("La importacion debe tener un ID para ser actualizada.");
            }

            validarId(importacion.getIdImportacion(), "idImportacion");
        }

        textoObligatorio(importacion.getFechaImportacion(), "fechaImportacion");
        textoObligatorio(importacion.getTipoFuente(), "tipoFuente");
        textoObligatorio(importacion.getNombreArchivo(), "nombreArchivo");
        textoObligatorio(importacion.getEstado(), "estado");

        if (importacion.getCantidadRegistros() < 0) {
            throw new IllegalArgumentException("cantidadRegistros no puede ser negativa.");
        }

        if (importacion.getIdAbonadoPrincipal() != null) {
            validarId(importacion.getIdAbonadoPrincipal(), "idAbonadoPrincipal");
        }

        if (importacion.getIdFuenteForense() != null) {
            validarId(importacion.getIdFuenteForense(), "idFuenteForense");
        }

        if (importacion.getIdOperacionForense() != null) {
            validarId(importacion.getIdOperacionForense(), "idOperacionForense");
        }
    }

    /**
     * Returns the canonical upper-case form that gets stored. The error message echoes the raw
     * input as the caller passed it.
     */
    private String normalizarOrigenVinculo(String origenVinculo) {

        String origen = safe(origenVinculo).toUpperCase(Locale.ROOT);

        if (!esOrigenVinculoValido(origen)) {
            throw new IllegalArgumentException("Origen de vinculo no valido: " + origenVinculo);
        }

        return origen;
    }

    private void validarConexion(Connection con) {

        if (con == null) {
            throw new IllegalArgumentException("La conexion no puede ser nula.");
        }
    }

    /**
     * Rejects zero and negative values. For example, validarId(0, "idAbonado") throws "idAbonado
     * debe ser mayor que cero.".
     */
    private void validarId(long id, String nombre) {

        if (id <= 0) {
            throw new IllegalArgumentException(nombre + " debe ser mayor que cero.");
        }
    }

    /**
     * Returns the trimmed text. A null, empty or whitespace-only value is rejected with the field
     * name in the message.
     */
    private String textoObligatorio(String valor, String nombre) {

        String limpio = safe(valor);

        if (limpio.isEmpty()) {
            throw new IllegalArgumentException(nombre + " no puede estar vacio.");
        }

        return limpio;
    }

    private String safe(String valor) {

        return safeEstatico(valor);
    }

    /**
     * Static because esOrigenVinculoValido and the nested class's constructor need it without an
     * instance. safe is only the instance shorthand for it.
     */
    private static String safeEstatico(String valor) {

        return valor == null ? "" : valor.trim();
    }

    /**
     * An immutable snapshot of one importacion_abonado row. Its string fields are never null,
     * because the constructor trims them and maps null to "".
     */
    public static final class VinculoAbonadoImportacion {

        private final long idImportacion;
        private final long idAbonado;
        private final String origenVinculo;
        private final String numeroDeclarado;
        private final String claveNormalizada;
        private final String fechaVinculacion;

        public VinculoAbonadoImportacion(long idImportacion,
                                         long idAbonado,
                                         String origenVinculo,
                                         String numeroDeclarado,
                                         String claveNormalizada,
                                         String fechaVinculacion) {

            this.idImportacion = idImportacion;
            this.idAbonado = idAbonado;
            this.origenVinculo = safeEstatico(origenVinculo);
            this.numeroDeclarado = safeEstatico(numeroDeclarado);
            this.claveNormalizada = safeEstatico(claveNormalizada);
            this.fechaVinculacion = safeEstatico(fechaVinculacion);
        }

        public long getIdImportacion() {
            return idImportacion;
        }

        public long getIdAbonado() {
            return idAbonado;
        }

        public String getOrigenVinculo() {
            return origenVinculo;
        }

        public String getNumeroDeclarado() {
            return numeroDeclarado;
        }

        public String getClaveNormalizada() {
            return claveNormalizada;
        }

        public String getFechaVinculacion() {
            return fechaVinculacion;
        }
    }
}
