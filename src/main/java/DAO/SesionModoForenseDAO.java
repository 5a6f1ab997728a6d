/*
 * Reads and writes forensic-session rows (sesiones_forenses) and their operation rows
 * (operaciones_forenses) in SQLite through JDBC. Every method except the no-argument
 * obtenerSesionActiva takes a caller's Connection and neither commits nor closes it, so a service
 * can group several calls into one transaction. That no-argument overload opens its own
 * connection, sets a busy timeout and retries on lock errors before delegating to the Connection
 * overload. The UPDATEs in actualizarPreparacionInicial and cerrarSesion only match rows whose
 * estado is ABIERTA and throw when no row changes. Both lookups share mapearSesion to build the
 * model from a row.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.EstadoSesionForense;
import Modelo.SesionModoForense;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;

/**
 * Acceso a datos exclusivo para el Modo Forense.
 *
 * Esta clase encapsula las sentencias SQL transaccionales relacionadas con:
 * sesiones_forenses y operaciones_forenses.
 *
 * Las operaciones SQL reciben siempre una Connection externa para permitir
 * transacciones atómicas desde la capa de servicio. Solo obtenerSesionActiva()
 * abre una conexión propia porque se usa como consulta de apertura.
 */
public class SesionModoForenseDAO {

    /**
     * Obtiene la sesión forense actualmente abierta.
     */
    public SesionModoForense obtenerSesionActiva() {
        // Eight attempts in total, but only lock errors lead to another attempt. Sleeps run 175,
        // 250, 325, 400, 475, 550 and 600 ms after attempts 1 to 7, about 2.8 s of waiting at
        // most, plus each attempt's busy timeout.
        final int maxIntentos = 8;
        // Kept so the final RuntimeException carries the most recent driver error as its cause.
        SQLException ultimoError = null;

        for (int intento = 1; intento <= maxIntentos; intento++) {
            // A fresh connection per attempt; try-with-resources closes it even on the early
            // return below.
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                try (Statement st = con.createStatement()) {
                    // Evita fallos inmediatos si otro hilo todavía tiene la BD
                    // ocupada por una escritura breve. No espera indefinidamente.
                    st.execute("PRAGMA busy_timeout = 750;");
                }
                // A null result (no open session) is returned as is and is not retried.
                return obtenerSesionActiva(con);
            } catch (SQLException ex) {
                ultimoError = ex;
                // Any non-lock error ends the loop at once, and the eighth failure ends it without
                // a pointless sleep.
                if (!esBloqueoTemporal(ex) || intento >= maxIntentos) {
                    break;
                }
                esperarBloqueoTemporal(intento);
            }
        }

        // Reached only through the break, so callers of this overload get an unchecked exception
        // instead of SQLException.
        throw new RuntimeException("No se pudo consultar la sesión forense activa.", ultimoError);
    }

    private boolean esBloqueoTemporal(SQLException ex) {
        // Walks the whole cause chain because a lock message may sit in a wrapped exception;
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        for (Throwable actual = ex; actual != null; actual = actual.getCause()) {
            String mensaje = actual.getMessage();
            // Throwables without a message are skipped, not counted as locks.
            if (mensaje == null) {
                continue;
            }
            String normalizado = mensaje.toUpperCase(Locale.ROOT);
            if (normalizado.contains("SQLITE_BUSY")
                || normalizado.contains("SQLITE_LOCKED")
                || normalizado.contains("DATABASE IS LOCKED")
                || normalizado.contains("DATABASE TABLE IS LOCKED")) {
                return true;
            }
        }
        return false;
    }

    private void esperarBloqueoTemporal(int intento) {
        // Linear backoff of 100 + 75 × intento ms, capped at 600: attempt 1 waits 175 ms, attempt
        // 6 waits 550 ms, and attempt 7 would be 625 ms but is capped to 600.
        long demora = Math.min(600L, 100L + ((long) intento * 75L));
        try {
            Thread.sleep(demora);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before giving up; the RuntimeException is not a
            // SQLException, so the retry loop does not catch it and stops.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Se interrumpió la espera para consultar la sesión forense.", ex);
        }
    }

    /**
     * Obtiene la sesión forense activa usando una conexión ya abierta.
     */
    public SesionModoForense obtenerSesionActiva(Connection con) throws SQLException {
        // If several rows are ABIERTA, the one with the highest id_sesion wins.
        String sql = "SELECT * FROM sesiones_forenses WHERE estado = ? ORDER BY id_sesion DESC LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // State is compared by enum constant name, the same form insertar and cerrarSesion
            // write.
            ps.setString(1, EstadoSesionForense.ABIERTA.name());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapearSesion(rs);
                }
            }
        }

        // null means no open session; callers must check for it.
        return null;
    }

    /**
     * Obtiene una sesión forense por identificador.
     */
    public SesionModoForense obtenerPorId(Connection con, long idSesion) throws SQLException {
        // Returns null below when the id does not exist.
        String sql = "SELECT * FROM sesiones_forenses WHERE id_sesion = ? LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapearSesion(rs);
                }
            }
        }

        return null;
    }

    /**
     * Inserta una nueva sesión forense.
     */
    public long insertar(Connection con, SesionModoForense sesion) throws SQLException {
        // The 44 columns and 44 placeholders are grouped 9, 17, 7 and 11 per line, and the setter
        // indexes below follow this exact order; id_sesion is left out so the database assigns it.
        String sql = "INSERT INTO sesiones_forenses ("
                + "uuid_sesion, estado, fecha_hora_inicio, fecha_hora_cierre, operador_nombre_apellido, operador_jerarquia_cargo, operador_dependencia_institucion, operador_correo, operador_observaciones, "
                + "usuario_sistema, equipo, version_beldelor, cui_licencia, cui_index, id_licencia, estado_licencia, fecha_vencimiento_licencia, ultima_conexion_online_licencia, fecha_limite_offline_licencia, gracia_offline_configurada_dias, gracia_offline_efectiva_dias, tipo_licencia, modulo_forense_habilitado, modulo_reporte_habilitado, origen_validacion_licencia, activacion_inicial_registrada, "
                + "numero_causa_expediente, caratula, autoridad_requirente, unidad_interviniente, oficio_requerimiento, causa_observaciones, modo_operacion, "
                + "cantidad_registros_preexistentes, hash_dataset_preexistente, limpieza_inicial_realizada, fecha_hora_limpieza_inicial, cantidad_registros_inicial, cantidad_registros_final, hash_dataset_inicial, hash_dataset_final, hash_operaciones, motivo_cierre, cierre_automatico"
                + ") VALUES ("
                + "?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                + ");";

        // RETURN_GENERATED_KEYS lets the assigned id_sesion be read back after the insert.
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, sesion.getUuidSesion());
            // estado must be non-null or name() throws NullPointerException; its name is stored so
            // later ABIERTA filters match.
            ps.setString(2, sesion.getEstado().name());
            ps.setString(3, sesion.getFechaHoraInicio());
            // Optional text goes through establecerTextoNullable, so null, empty or
            // whitespace-only values become SQL NULL, while fields set with plain setString keep
            // blank text as given.
            establecerTextoNullable(ps, 4, sesion.getFechaHoraCierre());
            ps.setString(5, sesion.getOperadorNombreApellido());
            ps.setString(6, sesion.getOperadorJerarquiaCargo());
            ps.setString(7, sesion.getOperadorDependenciaInstitucion());
            ps.setString(8, sesion.getOperadorCorreo());
            ps.setString(9, sesion.getOperadorObservaciones());
            ps.setString(10, sesion.getUsuarioSistema());
            ps.setString(11, sesion.getEquipo());
            ps.setString(12, sesion.getVersionBeldelor());
            ps.setString(13, sesion.getCuiLicencia());
            ps.setString(14, sesion.getCuiIndex());
            ps.setString(15, sesion.getIdLicencia());
            ps.setString(16, sesion.getEstadoLicencia());
            establecerTextoNullable(ps, 17, sesion.getFechaVencimientoLicencia());
            establecerTextoNullable(ps, 18, sesion.getUltimaConexionOnlineLicencia());
            establecerTextoNullable(ps, 19, sesion.getFechaLimiteOfflineLicencia());
            ps.setInt(20, sesion.getGraciaOfflineConfiguradaDias());
            ps.setInt(21, sesion.getGraciaOfflineEfectivaDias());
            ps.setString(22, sesion.getTipoLicencia());
            // Booleans are stored as 1 or 0, and mapearSesion reads them back with == 1.
            ps.setInt(23, sesion.isModuloForenseHabilitado() ? 1 : 0);
            ps.setInt(24, sesion.isModuloReporteHabilitado() ? 1 : 0);
            ps.setString(25, sesion.getOrigenValidacionLicencia());
            ps.setInt(26, sesion.isActivacionInicialRegistrada() ? 1 : 0);
            ps.setString(27, sesion.getNumeroCausaExpediente());
            ps.setString(28, sesion.getCaratula());
            ps.setString(29, sesion.getAutoridadRequirente());
            ps.setString(30, sesion.getUnidadInterviniente());
            ps.setString(31, sesion.getOficioRequerimiento());
            ps.setString(32, sesion.getCausaObservaciones());
            ps.setString(33, sesion.getModoOperacion());
            ps.setInt(34, sesion.getCantidadRegistrosPreexistentes());
            establecerTextoNullable(ps, 35, sesion.getHashDatasetPreexistente());
            ps.setInt(36, sesion.isLimpiezaInicialRealizada() ? 1 : 0);
            establecerTextoNullable(ps, 37, sesion.getFechaHoraLimpiezaInicial());
            ps.setInt(38, sesion.getCantidadRegistrosInicial());
            // A null final count is stored as NULL, and obtenerIntegerNullable turns it back into
            // null instead of 0.
            establecerIntegerNullable(ps, 39, sesion.getCantidadRegistrosFinal());
            establecerTextoNullable(ps, 40, sesion.getHashDatasetInicial());
            establecerTextoNullable(ps, 41, sesion.getHashDatasetFinal());
            establecerTextoNullable(ps, 42, sesion.getHashOperaciones());
            establecerTextoNullable(ps, 43, sesion.getMotivoCierre());
            ps.setInt(44, sesion.isCierreAutomatico() ? 1 : 0);

            ps.executeUpdate();

            // The first generated key column is taken as the id; if none comes back, control falls
            // through to the exception below.
            try (ResultSet claves = ps.getGeneratedKeys()) {
                if (claves.next()) {
                    return claves.getLong(1);
                }
            }
        }

        throw new SQLException("La Base de Datos no devolvió el ID de la sesión forense insertada.");
    }

    /**
     * Marca como preparada una sesión ya existente, sin crear una segunda
     * sesión activa.
     */
    public void actualizarPreparacionInicial(
        Connection con,
        long idSesion,
        int cantidadRegistrosPreexistentes,
        String hashDatasetPreexistente,
        int cantidadRegistrosInicial,
        String hashDatasetInicial,
        String fechaHoraLimpiezaInicial) throws SQLException {

        // limpieza_inicial_realizada is always set to 1, and the estado condition keeps closed
        // sessions from being changed.
        String sql = "UPDATE sesiones_forenses SET "
            + "cantidad_registros_preexistentes = ?, "
            + "hash_dataset_preexistente = ?, "
            + "limpieza_inicial_realizada = 1, "
            + "fecha_hora_limpieza_inicial = ?, "
            + "cantidad_registros_inicial = ?, "
            + "hash_dataset_inicial = ? "
            + "WHERE id_sesion = ? AND estado = ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // Negative counts are clamped to zero, so -3 is stored as 0.
            ps.setInt(1, Math.max(0, cantidadRegistrosPreexistentes));
            // Unlike insertar, these strings are bound directly, so blank text is stored as given
            // and not turned into NULL.
            ps.setString(2, hashDatasetPreexistente);
            ps.setString(3, fechaHoraLimpiezaInicial);
            ps.setInt(4, Math.max(0, cantidadRegistrosInicial));
            ps.setString(5, hashDatasetInicial);
            ps.setLong(6, idSesion);
            ps.setString(7, EstadoSesionForense.ABIERTA.name());

            int filas = ps.executeUpdate();
            // Zero rows means the id is unknown or the session is no longer ABIERTA; the exception
            // reaches the caller instead of a silent no-op.
            if (filas != 1) {
                throw new SQLException("No se pudo registrar la preparación inicial de la sesión " + idSesion + ".");
            }
        }
    }

    /**
     * Cierra la sesión forense si todavía está abierta.
     */
    public void cerrarSesion(
        Connection con,
        long idSesion,
        EstadoSesionForense estadoFinal,
        String fechaHoraCierre,
        int cantidadRegistrosFinal,
        String hashDatasetFinal,
        String hashOperaciones,
        String motivoCierre,
        boolean cierreAutomatico) throws SQLException {

        // The new estado is written while the WHERE still requires ABIERTA. A second close of the
        // same session matches no row and throws.
        String sql = "UPDATE sesiones_forenses SET "
                + "estado = ?, fecha_hora_cierre = ?, cantidad_registros_final = ?, hash_dataset_final = ?, hash_operaciones = ?, motivo_cierre = ?, cierre_automatico = ? "
                + "WHERE id_sesion = ? AND estado = ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, estadoFinal.name());
            ps.setString(2, fechaHoraCierre);
            // The final count is stored without the clamping done in actualizarPreparacionInicial.
            ps.setInt(3, cantidadRegistrosFinal);
            ps.setString(4, hashDatasetFinal);
            ps.setString(5, hashOperaciones);
            ps.setString(6, motivoCierre);
            ps.setInt(7, cierreAutomatico ? 1 : 0);
            ps.setLong(8, idSesion);
            ps.setString(9, EstadoSesionForense.ABIERTA.name());

            int filas = ps.executeUpdate();
            if (filas != 1) {
                throw new SQLException("No se pudo cerrar la sesión forense " + idSesion + " porque ya no estaba abierta o no existe.");
            }
        }
    }

    /**
     * Actualiza el resumen de la cadena en la propia sesión forense.
     */
    public void actualizarHashOperaciones(Connection con, long idSesion, String hashOperaciones) throws SQLException {
        // No estado condition and no row-count check: an unknown id changes nothing and raises no
        // error.
        String sql = "UPDATE sesiones_forenses SET hash_operaciones = ? WHERE id_sesion = ?;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, hashOperaciones);
            ps.setLong(2, idSesion);
            ps.executeUpdate();
        }
    }

    /**
     * Obtiene el hash resultante más reciente de la cadena forense para una sesión.
     *
     * Si la sesión todavía no contiene operaciones, devuelve null.
     */
    public String obtenerUltimoHashCadena(Connection con, long idSesion) throws SQLException {
        // The latest hash is the one with the highest id_operacion for the session; null below
        // means the session has no operations yet.
        String sql = "SELECT hash_resultante FROM operaciones_forenses "
            + "WHERE id_sesion = ? ORDER BY id_operacion DESC LIMIT 1;";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("hash_resultante");
                }
            }
        }

        return null;
    }

    /**
     * Resultado mínimo de una nueva operación forense encadenada.
     */
    public static final class ResultadoInsercionOperacion {
        private final long idOperacion;
        private final String hashOperacion;
        private final String hashResultante;

        public ResultadoInsercionOperacion(long idOperacion, String hashOperacion, String hashResultante) {
            this.idOperacion = idOperacion;
            this.hashOperacion = hashOperacion;
            this.hashResultante = hashResultante;
        }

        public long getIdOperacion() {
            return idOperacion;
        }

        public String getHashOperacion() {
            return hashOperacion;
        }

        public String getHashResultante() {
            return hashResultante;
        }
    }

    /**
     * Inserta una operación forense ya calculada por la capa de servicio.
     */
    public ResultadoInsercionOperacion insertarOperacion(
            Connection con,
        long idSesion,
        String fechaHora,
        String tipoOperacion,
        String detalle,
        String motivo,
        Long idFuente,
        String hashAnterior,
        String hashOperacion,
        String hashResultante,
        String hashDatasetAntes,
        String hashDatasetDespues,
        String usuarioSistema,
            String equipo) throws SQLException {

        // id_operacion is left out so the database generates it; the 13 columns match the 13
        // setter indexes below.
        String sql = "INSERT INTO operaciones_forenses ("
                + "id_sesion, fecha_hora, tipo_operacion, detalle, motivo, id_fuente, "
                + "hash_anterior, hash_operacion, hash_resultante, hash_dataset_antes, hash_dataset_despues, usuario_sistema, equipo"
                + ") VALUES ("
                + "?, ?, ?, ?, ?, ?, "
            + "?, ?, ?, ?, ?, ?, ?"
                + ");";

        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, idSesion);
            ps.setString(2, fechaHora);
            ps.setString(3, tipoOperacion);
            ps.setString(4, detalle);
            ps.setString(5, motivo);

            // A null idFuente must go through setNull, because passing it to setLong would unbox
            // null and throw NullPointerException.
            if (idFuente == null) {
                ps.setNull(6, Types.BIGINT);
            } else {
                ps.setLong(6, idFuente);
            }

            ps.setString(7, hashAnterior);
            ps.setString(8, hashOperacion);
            ps.setString(9, hashResultante);
            ps.setString(10, hashDatasetAntes);
            ps.setString(11, hashDatasetDespues);
            ps.setString(12, usuarioSistema);
            ps.setString(13, equipo);

            // Nothing here checks that the session exists or is still ABIERTA before inserting.
            ps.executeUpdate();

            try (ResultSet claves = ps.getGeneratedKeys()) {
                if (claves.next()) {
                    // The id comes from the generated keys, and the two hashes are echoed back
                    // unchanged.
                    return new ResultadoInsercionOperacion(claves.getLong(1), hashOperacion, hashResultante);
                }
            }
        }

        throw new SQLException("La Base de Datos no devolvió el ID de la operación forense insertada.");
    }

    /**
     * Columns are read by name, so their order in SELECT * does not matter. Plain getInt yields 0
     * for SQL NULL. The preexisting and initial-cleanup fields use tolerant helpers that fall back
     * to 0 or an empty string when the column is NULL or cannot be read. hash_dataset_preexistente
     * therefore comes back as an empty string, while other hash columns stay null.
     */
    private SesionModoForense mapearSesion(ResultSet rs) throws SQLException {
        SesionModoForense sesion = new SesionModoForense();

        sesion.setIdSesion(rs.getLong("id_sesion"));
        sesion.setUuidSesion(rs.getString("uuid_sesion"));
        sesion.setEstado(EstadoSesionForense.desdeTexto(rs.getString("estado")));
        sesion.setFechaHoraInicio(rs.getString("fecha_hora_inicio"));
        sesion.setFechaHoraCierre(rs.getString("fecha_hora_cierre"));
        sesion.setOperadorNombreApellido(rs.getString("operador_nombre_apellido"));
        sesion.setOperadorJerarquiaCargo(rs.getString("operador_jerarquia_cargo"));
        sesion.setOperadorDependenciaInstitucion(rs.getString("operador_dependencia_institucion"));
        sesion.setOperadorCorreo(rs.getString("operador_correo"));
        sesion.setOperadorObservaciones(rs.getString("operador_observaciones"));
        sesion.setUsuarioSistema(rs.getString("usuario_sistema"));
        sesion.setEquipo(rs.getString("equipo"));
        sesion.setVersionBeldelor(rs.getString("version_beldelor"));
        sesion.setCuiLicencia(rs.getString("cui_licencia"));
        sesion.setCuiIndex(rs.getString("cui_index"));
        sesion.setIdLicencia(rs.getString("id_licencia"));
        sesion.setEstadoLicencia(rs.getString("estado_licencia"));
        sesion.setFechaVencimientoLicencia(rs.getString("fecha_vencimiento_licencia"));
        sesion.setUltimaConexionOnlineLicencia(rs.getString("ultima_conexion_online_licencia"));
        sesion.setFechaLimiteOfflineLicencia(rs.getString("fecha_limite_offline_licencia"));
        sesion.setGraciaOfflineConfiguradaDias(rs.getInt("gracia_offline_configurada_dias"));
        sesion.setGraciaOfflineEfectivaDias(rs.getInt("gracia_offline_efectiva_dias"));
        sesion.setTipoLicencia(rs.getString("tipo_licencia"));
        sesion.setModuloForenseHabilitado(rs.getInt("modulo_forense_habilitado") == 1);
        sesion.setModuloReporteHabilitado(rs.getInt("modulo_reporte_habilitado") == 1);
        sesion.setOrigenValidacionLicencia(rs.getString("origen_validacion_licencia"));
        sesion.setActivacionInicialRegistrada(rs.getInt("activacion_inicial_registrada") == 1);
        sesion.setNumeroCausaExpediente(rs.getString("numero_causa_expediente"));
        sesion.setCaratula(rs.getString("caratula"));
        sesion.setAutoridadRequirente(rs.getString("autoridad_requirente"));
        sesion.setUnidadInterviniente(rs.getString("unidad_interviniente"));
        sesion.setOficioRequerimiento(rs.getString("oficio_requerimiento"));
        sesion.setCausaObservaciones(rs.getString("causa_observaciones"));
        sesion.setModoOperacion(rs.getString("modo_operacion"));
        sesion.setCantidadRegistrosPreexistentes(obtenerIntSiExiste(rs, "cantidad_registros_preexistentes", 0));
        sesion.setHashDatasetPreexistente(obtenerTextoSiExiste(rs, "hash_dataset_preexistente"));
        sesion.setLimpiezaInicialRealizada(obtenerIntSiExiste(rs, "limpieza_inicial_realizada", 0) == 1);
        sesion.setFechaHoraLimpiezaInicial(obtenerTextoSiExiste(rs, "fecha_hora_limpieza_inicial"));
        // No null handling here: a NULL initial count maps to 0.
        sesion.setCantidadRegistrosInicial(rs.getInt("cantidad_registros_inicial"));
        sesion.setCantidadRegistrosFinal(obtenerIntegerNullable(rs, "cantidad_registros_final"));
        sesion.setHashDatasetInicial(rs.getString("hash_dataset_inicial"));
        sesion.setHashDatasetFinal(rs.getString("hash_dataset_final"));
        sesion.setHashOperaciones(rs.getString("hash_operaciones"));
        sesion.setMotivoCierre(rs.getString("motivo_cierre"));
        sesion.setCierreAutomatico(rs.getInt("cierre_automatico") == 1);

        return sesion;
    }

    private void establecerTextoNullable(PreparedStatement ps, int indice, String valor) throws SQLException {
        // Trimming only decides the NULL case; a non-blank value is stored untrimmed, e.g. " abc "
        // stays " abc ".
        if (valor == null || valor.trim().isEmpty()) {
            ps.setNull(indice, Types.VARCHAR);
        } else {
            ps.setString(indice, valor);
        }
    }

    private void establecerIntegerNullable(PreparedStatement ps, int indice, Integer valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, Types.INTEGER);
        } else {
            ps.setInt(indice, valor);
        }
    }

    private Integer obtenerIntegerNullable(ResultSet rs, String columna) throws SQLException {
        // getInt returns 0 for NULL, so wasNull is what separates a real 0 from a missing value.
        int valor = rs.getInt(columna);
        return rs.wasNull() ? null : valor;
    }

    /**
     * Any SQLException, such as an unknown column label, is swallowed, so a NULL and an unreadable
     * column both give an empty string.
     */
    private String obtenerTextoSiExiste(ResultSet rs, String columna) {
        try {
            String valor = rs.getString(columna);
            return valor == null ? "" : valor;
        } catch (SQLException ex) {
            return "";
        }
    }

    /**
     * Same fallback rule for integers: NULL or any read error returns valorPorDefecto.
     */
    private int obtenerIntSiExiste(ResultSet rs, String columna, int valorPorDefecto) {
        try {
            int valor = rs.getInt(columna);
            return rs.wasNull() ? valorPorDefecto : valor;
        } catch (SQLException ex) {
            return valorPorDefecto;
        }
    }
}
