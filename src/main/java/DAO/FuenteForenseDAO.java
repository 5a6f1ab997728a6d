/*
 * Records forensic sources in fuentes_forenses, where child rows point to their parent through
 * id_fuente_padre. Every method works on a connection the caller supplies and does not close it,
 * so several calls can share one transaction. insertar returns the generated id; insertarHijas
 * stamps the parent id on each child, inserts it through insertar and writes the new id back to
 * the object. vincularOperacion later sets the operation on a parent and its direct children
 * together, actualizarResultado and actualizarHijaProcesada overwrite processing columns
 * afterwards, and obtenerIdHijaPorRutaRelativa finds a child by normalized relative path. Text is
 * bound as given, with no trimming or blank-to-NULL conversion.
 */
package DAO;

import Modelo.FuenteForense;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class FuenteForenseDAO {

    /**
     * Inserta una fuente forense usando la conexión transaccional recibida.
     * El método no abre ni cierra la conexión.
     */
    public long insertar(Connection con, FuenteForense fuente) throws SQLException {
        // 46 columns and 46 placeholders, grouped line by line in the same order, so inserting a
        // column shifts every later binding index.
        String sql = "INSERT INTO fuentes_forenses ("
                + "id_sesion, id_fuente_padre, id_operacion, clase_fuente, tipo_fuente, formato_contenedor, "
                + "mecanismo_procesamiento, familia_formato, descripcion_publica, codigo_adaptador, version_adaptador, "
                + "modo_adaptacion, nombre_fuente, ruta_original, ruta_relativa, extension, "
                + "tamano_bytes, fecha_modificacion, hash_sha256, hash_conjunto_sha256, estado_procesamiento, "
                + "resultado_procesamiento, fecha_hora_inicio, fecha_hora_fin, fecha_hora_registro, "
                + "cantidad_archivos_encontrados, cantidad_archivos_admitidos, cantidad_archivos_procesados, "
                + "cantidad_archivos_ignorados, cantidad_archivos_rechazados, cantidad_archivos_error, "
                + "cantidad_registros_antes, cantidad_registros_importados, cantidad_registros_despues, "
                + "hash_dataset_antes, hash_dataset_despues, modo_incorporacion, causa_sesion, causa_declarada_fuente, "
                + "validacion_causa, motivo_excepcion_causa, usuario_sistema, equipo, "
                + "datos_tecnicos, incluida_en_paquete, observaciones"
                + ") VALUES ("
                + "?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, "
                + "?, ?, ?, "
                + "?, ?, ?, "
                + "?, ?, ?, "
                + "?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, "
                + "?, ?, ?"
                + ");";

        // RETURN_GENERATED_KEYS lets getGeneratedKeys below return the new id_fuente.
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // The session id is unboxed here, and clase, mecanismo, familia and estado have name()
            // called on them, so all five must be non-null or the insert throws before running.
            ps.setLong(1, fuente.getIdSesion());
            setLongNullable(ps, 2, fuente.getIdFuentePadre());
            setLongNullable(ps, 3, fuente.getIdOperacion());
            // Enum values are stored by constant name, so renaming a constant changes the text
            // stored for new rows.
            ps.setString(4, fuente.getClaseFuente().name());
            ps.setString(5, fuente.getTipoFuente());
            ps.setString(6, fuente.getFormatoContenedor());
            ps.setString(7, fuente.getMecanismoProcesamiento().name());
            ps.setString(8, fuente.getFamiliaFormato().name());
            ps.setString(9, fuente.getDescripcionPublica());
            ps.setString(10, fuente.getCodigoAdaptador());
            ps.setString(11, fuente.getVersionAdaptador());
            ps.setString(12, fuente.getModoAdaptacion());
            ps.setString(13, fuente.getNombreFuente());
            ps.setString(14, fuente.getRutaOriginal());
            ps.setString(15, fuente.getRutaRelativa());
            ps.setString(16, fuente.getExtension());
            // Only the parent id, operation id and size may be NULL through setLongNullable;
            // counts and flags are always written as numbers.
            setLongNullable(ps, 17, fuente.getTamanoBytes());
            ps.setString(18, fuente.getFechaModificacion());
            ps.setString(19, fuente.getHashSha256());
            ps.setString(20, fuente.getHashConjuntoSha256());
            ps.setString(21, fuente.getEstadoProcesamiento().name());
            ps.setString(22, fuente.getResultadoProcesamiento());
            ps.setString(23, fuente.getFechaHoraInicio());
            ps.setString(24, fuente.getFechaHoraFin());
            ps.setString(25, fuente.getFechaHoraRegistro());
            ps.setInt(26, fuente.getCantidadArchivosEncontrados());
            ps.setInt(27, fuente.getCantidadArchivosAdmitidos());
            ps.setInt(28, fuente.getCantidadArchivosProcesados());
            ps.setInt(29, fuente.getCantidadArchivosIgnorados());
            ps.setInt(30, fuente.getCantidadArchivosRechazados());
            ps.setInt(31, fuente.getCantidadArchivosError());
            ps.setInt(32, fuente.getCantidadRegistrosAntes());
            ps.setInt(33, fuente.getCantidadRegistrosImportados());
            ps.setInt(34, fuente.getCantidadRegistrosDespues());
            ps.setString(35, fuente.getHashDatasetAntes());
            ps.setString(36, fuente.getHashDatasetDespues());
            ps.setString(37, fuente.getModoIncorporacion());
            ps.setString(38, fuente.getCausaSesion());
            ps.setString(39, fuente.getCausaDeclaradaFuente());
            ps.setString(40, fuente.getValidacionCausa());
            ps.setString(41, fuente.getMotivoExcepcionCausa());
            ps.setString(42, fuente.getUsuarioSistema());
            ps.setString(43, fuente.getEquipo());
            ps.setString(44, fuente.getDatosTecnicos());
            ps.setInt(45, fuente.isIncluidaEnPaquete() ? 1 : 0);
            ps.setString(46, fuente.getObservaciones());
            ps.executeUpdate();

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        // Reached only when the insert succeeded but the driver returned no generated key.
        throw new SQLException("La Base de Datos no devolvió el ID de la fuente forense insertada.");
    }

    /**
     * Inserta una lista de hijas asociadas a una fuente padre, omitiendo las
     * nulas, y devuelve los IDs generados.
     */
    public List<Long> insertarHijas(Connection con, long idFuentePadre, List<FuenteForense> hijas) throws SQLException {
        // A null list returns an empty list; null elements are skipped, so [h1, null, h2] returns
        // two ids. An SQLException partway through stops the loop and leaves earlier children
        // inserted on the connection, with commit or rollback up to the caller.
        List<Long> ids = new ArrayList<>();
        if (hijas == null) {
            return ids;
        }
        for (FuenteForense hija : hijas) {
            if (hija == null) {
                continue;
            }
            // The parent id is set before insertar so it lands in column 2, and the generated id
            // is written back so the caller's objects match their rows.
            hija.setIdFuentePadre(idFuentePadre);
            long id = insertar(con, hija);
            hija.setIdFuente(id);
            ids.add(id);
        }
        return ids;
    }

    /**
     * Vincula la fuente principal y sus hijas con la operación forense
     * indicada.
     */
    public void vincularOperacion(Connection con, long idFuentePrincipal, long idOperacion) throws SQLException {
        // Matches the parent row and its direct children only; grandchildren are not updated. No
        // row count is checked, so an unknown id updates nothing without error.
        String sql = "UPDATE fuentes_forenses SET id_operacion = ? WHERE id_fuente = ? OR id_fuente_padre = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idOperacion);
            ps.setLong(2, idFuentePrincipal);
            ps.setLong(3, idFuentePrincipal);
            ps.executeUpdate();
        }
    }

    /**
     * Actualiza los resultados finales de una fuente.
     *
     * <p>
     * La fila original conserva su identidad forense: mismo ID, misma fecha de
     * primer registro, mismo hash del archivo original y misma ruta relativa.</p>
     */
    public void actualizarResultado(Connection con, FuenteForense fuente) throws SQLException {
        // Only processing outcome columns are listed; id, session, parent, tipo_fuente, hashes of
        // the original file, paths, fecha_hora_registro and fecha_hora_inicio are never touched
        // here.
        String sql = "UPDATE fuentes_forenses SET "
                + "estado_procesamiento = ?, "
                + "resultado_procesamiento = ?, "
                + "fecha_hora_fin = ?, "
                + "cantidad_archivos_encontrados = ?, "
                + "cantidad_archivos_admitidos = ?, "
                + "cantidad_archivos_procesados = ?, "
                + "cantidad_archivos_ignorados = ?, "
                + "cantidad_archivos_rechazados = ?, "
                + "cantidad_archivos_error = ?, "
                + "cantidad_registros_antes = ?, "
                + "cantidad_registros_importados = ?, "
                + "cantidad_registros_despues = ?, "
                + "hash_dataset_antes = ?, "
                + "hash_dataset_despues = ?, "
                + "modo_incorporacion = ?, "
                + "causa_sesion = ?, "
                + "causa_declarada_fuente = ?, "
                + "validacion_causa = ?, "
                + "motivo_excepcion_causa = ?, "
                + "datos_tecnicos = ?, "
                + "observaciones = ? "
                + "WHERE id_fuente = ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // The state is written by enum name and must be non-null; the row is chosen by
            // getIdFuente bound last, and an id matching no row updates nothing.
            ps.setString(1, fuente.getEstadoProcesamiento().name());
            ps.setString(2, fuente.getResultadoProcesamiento());
            ps.setString(3, fuente.getFechaHoraFin());
            ps.setInt(4, fuente.getCantidadArchivosEncontrados());
            ps.setInt(5, fuente.getCantidadArchivosAdmitidos());
            ps.setInt(6, fuente.getCantidadArchivosProcesados());
            ps.setInt(7, fuente.getCantidadArchivosIgnorados());
            ps.setInt(8, fuente.getCantidadArchivosRechazados());
            ps.setInt(9, fuente.getCantidadArchivosError());
            ps.setInt(10, fuente.getCantidadRegistrosAntes());
            ps.setInt(11, fuente.getCantidadRegistrosImportados());
            ps.setInt(12, fuente.getCantidadRegistrosDespues());
            ps.setString(13, fuente.getHashDatasetAntes());
            ps.setString(14, fuente.getHashDatasetDespues());
            ps.setString(15, fuente.getModoIncorporacion());
            ps.setString(16, fuente.getCausaSesion());
            ps.setString(17, fuente.getCausaDeclaradaFuente());
            ps.setString(18, fuente.getValidacionCausa());
            ps.setString(19, fuente.getMotivoExcepcionCausa());
            ps.setString(20, fuente.getDatosTecnicos());
            ps.setString(21, fuente.getObservaciones());
            ps.setLong(22, fuente.getIdFuente());
            ps.executeUpdate();
        }
    }

    /**
     * Actualiza una subfuente ya registrada tras su procesamiento.
     *
     * <p>Solo cambian estado, resultado, cantidad de registros y formato
     * detectado; el resto de la fila se conserva.</p>
     */
    public void actualizarHijaProcesada(
            Connection con,
            long idFuente,
            String estado,
            String resultado,
            int registrosGenerados,
            String formatoDetectado
    ) throws SQLException {
        // Overwrites tipo_fuente with the detected format, so the type stored at insert time is
        // replaced.
        String sql = "UPDATE fuentes_forenses SET "
                + "estado_procesamiento = ?, "
                + "resultado_procesamiento = ?, "
                + "cantidad_registros_importados = ?, "
                + "tipo_fuente = ? "
                + "WHERE id_fuente = ?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, estado);
            // A null result is stored as an empty string, not NULL.
            ps.setString(2, resultado == null ? "" : resultado);
            // Negative counts are clamped to zero: -3 is stored as 0.
            ps.setInt(3, Math.max(0, registrosGenerados));
            // With no detected format, tipo_fuente becomes "ARCHIVO_CONTENIDO".
            ps.setString(4, formatoDetectado == null ? "ARCHIVO_CONTENIDO" : formatoDetectado);
            ps.setLong(5, idFuente);
            ps.executeUpdate();
        }
    }

    /**
     * Busca una subfuente hija por fuente padre y ruta relativa normalizada.
     * Devuelve null si no existe.
     */
    public Long obtenerIdHijaPorRutaRelativa(Connection con, long idFuentePadre, String rutaRelativa) throws SQLException {
        // With no ORDER BY, LIMIT 1 returns an unspecified row when several children share the
        // same path.
        String sql = "SELECT id_fuente FROM fuentes_forenses WHERE id_fuente_padre = ? AND ruta_relativa = ? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idFuentePadre);
            // The path is trimmed and its backslashes turned into slashes, so " docs\\a.txt " is
            // searched as "docs/a.txt"; since insertar stores ruta_relativa unchanged, a match
            // needs the stored path already in that form.
            ps.setString(2, normalizarRuta(rutaRelativa));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        // A null result, not 0, means the parent has no child with that path.
        return null;
    }

    private String normalizarRuta(String ruta) {
        // A null path becomes an empty string, so it matches only children stored with an empty
        // ruta_relativa.
        return ruta == null ? "" : ruta.trim().replace('\\', '/');
    }

    /**
     * A null Long writes a BIGINT NULL instead of being unboxed, which would throw
     * NullPointerException.
     */
    private void setLongNullable(PreparedStatement ps, int index, Long value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.BIGINT);
        } else {
            ps.setLong(index, value);
        }
    }
}
