/*
 * Keeps a process-wide map of analysis results declared current and mirrors their lifecycle in the
 * SQLite table analisis_integridad_forense, one row per id with universe hash, record count,
 * origin, sources and configuration hash. A result enters the map through
 * registrarResultadoVigente, which writes a fresh VIGENTE row, or through
 * registrarResultadoReanudado, which admits it only if it matches an existing VIGENTE row.
 * validarExportacion requires the id to be in the map and recomputes the universe fingerprint; on
 * any difference it marks the row OBSOLETO and drops the entry. Each database access first runs
 * asegurarTabla.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.IntegridadUniversoAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registro global del ciclo de vida de los resultados analíticos trazables.
 * La exportación sólo acepta un resultado vigente y revalida su universo.
 */
public final class ServicioIntegridadResultadoAnaliticoForense {
    /**
     * Local time to the second with no zone, used for fecha_calculo and ultima_verificacion.
     */
    private static final DateTimeFormatter F=
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Static, so every instance of the service shares one set of live results, keyed by
     * id_analisis; a result missing from here cannot be exported even if its row is still VIGENTE.
     */
    private static final Map<String,ResultadoAnalisisUnificado> VIVOS=
            Collections.synchronizedMap(new LinkedHashMap<>());

    /** Prueba técnica que autoriza la exportación de un análisis determinado. */
    public static final class Validacion {
        /**
         * Values are copied from the live result and its configuration at validation time, so the
         * export records the fingerprint it was checked against.
         */
        private final String idAnalisis;
        private final String hashUniverso;
        private final long cantidadRegistros;
        private final String origenUniverso;
        private final String hashConfiguracion;
        private final String fuentesOtras;
        /**
         * Package-private: only code in Servicios, here validarExportacion, can build a
         * Validacion.
         */
        Validacion(String id,String hash,long registros,String origen,
                   String configuracion,String fuentes) {
            idAnalisis=id;
            hashUniverso=hash;
            cantidadRegistros=registros;
            origenUniverso=origen;
            hashConfiguracion=configuracion;
            fuentesOtras=fuentes;
        }
        public String getIdAnalisis() { return idAnalisis; }
        public String getHashUniverso() { return hashUniverso; }
        public long getCantidadRegistros() { return cantidadRegistros; }
        public String getOrigenUniverso() { return origenUniverso; }
        public String getHashConfiguracion() { return hashConfiguracion; }
        public String getFuentesOtras() { return fuentesOtras; }
    }

    /**
     * Null result, blank id or null configuration are ignored silently rather than rejected,
     * unlike registrarResultadoReanudado, which throws for the same input.
     */
    public void registrarResultadoVigente(ResultadoAnalisisUnificado r) {
        if (r==null || vacio(r.getIdAnalisis()) ||
                r.getConfiguracion()==null) return;
        IntegridadUniversoAnalitico u=r.getIntegridadUniverso();
        // A fingerprint counts as usable only if the traversal was complete and the SHA-256 is not
        // blank; otherwise it is recomputed from the configuration and stored back on the result.
        if (u==null || !u.isRecorridoCompleto() || vacio(u.getSha256())) {
            // Si el resultado no trae una huella completa, se calcula aquí
            // y queda ligada al mismo resultado.
            u=new ServicioIntegridadAnaliticaUnificada()
                    .calcular(r.getConfiguracion());
            r.setIntegridadUniverso(u);
        }
        // A recomputed fingerprint can still be incomplete, and such a result must never become
        // current.
        if (!u.isRecorridoCompleto()) {
            throw new IllegalStateException("No puede declararse vigente un análisis cuyo universo no fue recorrido completamente.");
        }
        // The entry is added before the write and removed again if the database fails, so memory
        // and table do not disagree on success.
        VIVOS.put(r.getIdAnalisis(),r);
        try (Connection con=ConexionSQLite.obtenerConexion()) {
            asegurarTabla(con);
            // INSERT OR REPLACE deletes any existing row with this id and inserts a new one, so an
            // OBSOLETO row becomes VIGENTE again and columns not listed here, such as
            // ultima_verificacion, return to null or their defaults.
            try (PreparedStatement ps=con.prepareStatement(
                    "INSERT OR REPLACE INTO analisis_integridad_forense " +
                    "(id_analisis,fecha_calculo,estado,hash_universo," +
                    "cantidad_registros,origen_universo,fuentes_otras," +
                    "hash_configuracion,motivo_estado) VALUES(?,?,?,?,?,?,?,?,?)")) {
                ps.setString(1,r.getIdAnalisis());
                ps.setString(2,LocalDateTime.now().format(F));
                ps.setString(3,"VIGENTE");
                ps.setString(4,u.getSha256());
                ps.setLong(5,u.getRegistros());
                ps.setString(6,origen(r.getConfiguracion().getUniversoDatos()));
                ps.setString(7,fuentes(r.getConfiguracion()));
                ps.setString(8,hashConfiguracion(r.getConfiguracion()));
                // An empty reason marks the row as current with nothing to explain.
                ps.setString(9,"");
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            VIVOS.remove(r.getIdAnalisis());
            throw new IllegalStateException("No se pudo registrar la integridad del resultado analítico.",ex);
        }
    }

    /**
     * Reactiva un análisis persistido sólo después de reconstruir su universo y
     * verificar que la identidad analítica coincide con la huella persistida.
     */
    public void registrarResultadoReanudado(ResultadoAnalisisUnificado r) {
        // Unlike a new registration, a resumed result is never recomputed here: it must already
        // carry a complete fingerprint, and that fingerprint is compared against the stored row.
        if (r==null || vacio(r.getIdAnalisis()) ||
                r.getConfiguracion()==null) {
            throw new IllegalArgumentException("El resultado reanudado debe conservar id_analisis y configuración.");
        }
        IntegridadUniversoAnalitico u=r.getIntegridadUniverso();
        if (u==null || !u.isRecorridoCompleto() || vacio(u.getSha256())) {
            throw new IllegalStateException("No puede reanudarse un análisis cuyo universo no fue recorrido completamente.");
        }
        // Computed before opening the connection so the comparison uses the same configuration
        // hash that a fresh registration would have stored.
        String hashConfig=hashConfiguracion(r.getConfiguracion());
        try (Connection con=ConexionSQLite.obtenerConexion()) {
            asegurarTabla(con);
            try (PreparedStatement ps=con.prepareStatement(
                    "SELECT estado,hash_universo,cantidad_registros,hash_configuracion " +
                    "FROM analisis_integridad_forense WHERE id_analisis=?")) {
                ps.setString(1,r.getIdAnalisis());
                try (ResultSet rs=ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalStateException("No existe la identidad persistida del análisis a reanudar.");
                    }
                    // Only a VIGENTE row can be resumed; OBSOLETO rows, or any other state, are
                    // refused.
                    if (!"VIGENTE".equalsIgnoreCase(seguro(rs.getString("estado")))) {
                        throw new IllegalStateException("El análisis persistido no se encuentra en estado reanudable.");
                    }
                    // All three must match: hashes compared trimmed and case-insensitively, record
                    // count exactly. A count of 1200 against a stored 1199 fails even when hashes
                    // agree.
                    if (!seguro(rs.getString("hash_universo"))
                            .equalsIgnoreCase(seguro(u.getSha256()))
                            || rs.getLong("cantidad_registros")!=u.getRegistros()
                            || !seguro(rs.getString("hash_configuracion"))
                            .equalsIgnoreCase(seguro(hashConfig))) {
                        throw new IllegalStateException("La reconstrucción no coincide con la identidad analítica persistida.");
                    }
                }
            }
            // Added only after every check passes; the timestamp update below runs on the same
            // connection.
            VIVOS.put(r.getIdAnalisis(),r);
            try (PreparedStatement ps=con.prepareStatement(
                    "UPDATE analisis_integridad_forense SET ultima_verificacion=? " +
                    "WHERE id_analisis=?")) {
                ps.setString(1,LocalDateTime.now().format(F));
                ps.setString(2,r.getIdAnalisis());
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            VIVOS.remove(r.getIdAnalisis());
            throw new IllegalStateException("No se pudo reactivar el resultado analítico persistido.",ex);
        } catch (RuntimeException ex) {
            // Any runtime failure, including the mismatch exceptions above, removes the id from
            // the map, which also drops an entry registered under that id before this call.
            VIVOS.remove(r.getIdAnalisis());
            throw ex;
        }
    }

    /** Retira únicamente la representación en memoria de un análisis. */
    public void retirarResultadoVivo(String idAnalisis) {
        String id=seguro(idAnalisis);
        // Blank or null ids are ignored; only memory changes, the persisted row keeps its state.
        if (!id.isEmpty()) VIVOS.remove(id);
    }

    /** Invalida todos los análisis vigentes, en memoria y persistidos. */
    public void marcarResultadosAnaliticosObsoletos(String motivo) {
        // Memory is cleared first, so even if the update below fails no result stays exportable.
        VIVOS.clear();
        try (Connection con=ConexionSQLite.obtenerConexion()) {
            asegurarTabla(con);
            // Touches every VIGENTE row at once with the same reason; null becomes an empty
            // reason.
            try (PreparedStatement ps=con.prepareStatement(
                    "UPDATE analisis_integridad_forense SET estado='OBSOLETO', " +
                    "motivo_estado=? WHERE estado='VIGENTE'")) {
                ps.setString(1,seguro(motivo));
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo invalidar centralmente el estado analítico.",ex);
        }
    }

    /**
     * Autoriza una exportación sólo cuando el resultado coincide con el resultado
     * vigente y con la huella actual del universo que lo originó.
     */
    public Validacion validarExportacion(String idAnalisis) {
        String id=seguro(idAnalisis);
        if (id.isEmpty()) {
            throw new IllegalStateException("La exportación analítica no identifica id_analisis.");
        }
        // Absence from the map is reported as ANALISIS_OBSOLETO whether the result was
        // invalidated, retired or never registered.
        ResultadoAnalisisUnificado vivo=VIVOS.get(id);
        if (vivo==null) {
            throw new IllegalStateException("ANALISIS_OBSOLETO: el resultado no pertenece al estado analítico vigente. Recalcule antes de exportar.");
        }
        ConfiguracionUniversoAnalitico cfg=vivo.getConfiguracion();
        IntegridadUniversoAnalitico esperada=vivo.getIntegridadUniverso();
        // The stored fingerprint is the reference value; without it there is nothing to compare
        // the current universe against.
        if (cfg==null || esperada==null || vacio(esperada.getSha256())) {
            throw new IllegalStateException("UNIVERSO_NO_VERIFICABLE: el análisis no conserva su universo de origen.");
        }
        // Checked before the costly recomputation, so a deleted source fails with
        // REFERENCIA_FUENTE_HUERFANA instead of a hash mismatch.
        validarFuentes(cfg);
        IntegridadUniversoAnalitico actual=new ServicioIntegridadAnaliticaUnificada()
                .calcular(cfg);
        // The recomputation must be complete and match both count and hash; any difference
        // invalidates the row and the map entry before throwing.
        if (!actual.isRecorridoCompleto()
                || actual.getRegistros()!=esperada.getRegistros()
                || !seguro(actual.getSha256())
                .equalsIgnoreCase(seguro(esperada.getSha256()))) {
            marcarUnoObsoleto(id,"El universo vigente difiere del universo que originó el análisis.");
            VIVOS.remove(id);
            throw new IllegalStateException("ANALISIS_OBSOLETO: el universo que originó el análisis cambió. Recalcule antes de exportar.");
        }
        String hc=hashConfiguracion(cfg);
        // Only stamped after a successful comparison; a failure in this update does not block the
        // export.
        actualizarVerificacion(id);
        // The returned hash and count come from the stored fingerprint, which equals the
        // recomputed one at this point.
        return new Validacion(id,esperada.getSha256(),esperada.getRegistros(),
                origen(cfg.getUniversoDatos()),hc,fuentes(cfg));
    }

    private void validarFuentes(ConfiguracionUniversoAnalitico cfg) {
        // Call, SMS and GPRS universes use no other sources, and choosing all sources names no
        // ids, so both skip the check; one query runs per listed id.
        if (cfg.getUniversoDatos()==UniversoDatosAnalisis.LLAMADAS_SMS_GPRS) return;
        List<Long> ids=new ArrayList<>(cfg.getIdsFuentesOtras());
        if (cfg.isIncluirTodasFuentesOtras()) return;
        if (ids.isEmpty()) return;
        try (Connection con=ConexionSQLite.obtenerConexion();
             PreparedStatement ps=con.prepareStatement(
                     "SELECT 1 FROM otras_fuentes WHERE id_fuente=? LIMIT 1")) {
            for (Long id:ids) {
                ps.setLong(1,id);
                try (ResultSet rs=ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalStateException("REFERENCIA_FUENTE_HUERFANA: no existe OTRAS FUENTES id_fuente="+id+".");
                    }
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo validar el inventario de OTRAS FUENTES del análisis.",ex);
        }
    }

    /**
     * Database errors are swallowed so the caller can still remove the entry and throw its own
     * message.
     */
    private void marcarUnoObsoleto(String id,String motivo) {
        try (Connection con=ConexionSQLite.obtenerConexion()) {
            asegurarTabla(con);
            try (PreparedStatement ps=con.prepareStatement(
                    "UPDATE analisis_integridad_forense SET estado='OBSOLETO', " +
                    "motivo_estado=? WHERE id_analisis=?")) {
                ps.setString(1,seguro(motivo));
                ps.setString(2,id);
                ps.executeUpdate();
            }
        } catch (SQLException ignored) { }
    }

    private void actualizarVerificacion(String id) {
        try (Connection con=ConexionSQLite.obtenerConexion()) {
            asegurarTabla(con);
            try (PreparedStatement ps=con.prepareStatement(
                    "UPDATE analisis_integridad_forense SET ultima_verificacion=? " +
                    "WHERE id_analisis=?")) {
                ps.setString(1,LocalDateTime.now().format(F));
                ps.setString(2,id);
                ps.executeUpdate();
            }
        } catch (SQLException ignored) { }
    }

    /**
     * Public and static so other code can compute the same configuration hash stored in
     * hash_configuracion.
     */
    public static String hashConfiguracion(ConfiguracionUniversoAnalitico c) {
        return new ServicioHuellaConfiguracionAnalitica().calcular(c);
    }

    /**
     * Returns an empty string for a null configuration or the call/SMS/GPRS universe, TODAS when
     * all sources are included, otherwise the list's text form, for example [3, 7].
     */
    private static String fuentes(ConfiguracionUniversoAnalitico c) {
        return c==null || c.getUniversoDatos()==UniversoDatosAnalisis.LLAMADAS_SMS_GPRS
                ? "" : c.isIncluirTodasFuentesOtras()
                ? "TODAS" : c.getIdsFuentesOtras().toString();
    }

    /**
     * Matched by substring of the enum name, with AMB tested first; LLAMADAS_SMS_GPRS contains
     * neither and yields GENERAL, as does null.
     */
    private static String origen(UniversoDatosAnalisis u) {
        if (u==null) return "GENERAL";
        String n=u.name().toUpperCase(Locale.ROOT);
        if (n.contains("AMB")) return "AMBOS";
        if (n.contains("OTRA")) return "OTRAS FUENTES";
        return "GENERAL";
    }

    /**
     * Runs on every access, so tables created by older code gain the later columns on first use.
     */
    private static void asegurarTabla(Connection con) throws SQLException {
        try (Statement st=con.createStatement()){
            st.execute("CREATE TABLE IF NOT EXISTS analisis_integridad_forense (" +
                    "id_analisis TEXT PRIMARY KEY," +
                    "fecha_calculo TEXT NOT NULL," +
                    "estado TEXT NOT NULL," +
                    "hash_universo TEXT NOT NULL," +
                    "cantidad_registros INTEGER NOT NULL DEFAULT 0," +
                    "origen_universo TEXT NOT NULL," +
                    "fuentes_otras TEXT," +
                    "hash_configuracion TEXT NOT NULL," +
                    "motivo_estado TEXT," +
                    "ultima_verificacion TEXT)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_analisis_integridad_estado " +
                    "ON analisis_integridad_forense(estado)");
        }
        // Agrega las columnas que falten en bases ya existentes.
        agregarColumnaSiNoExiste(con,"analisis_integridad_forense","id_sesion_forense","INTEGER");
        agregarColumnaSiNoExiste(con,"analisis_integridad_forense","configuracion_persistida","TEXT");
        agregarColumnaSiNoExiste(con,"analisis_integridad_forense","version_motor_analitico","TEXT");
        agregarColumnaSiNoExiste(con,"analisis_integridad_forense","estado_reanudacion","TEXT NOT NULL DEFAULT ''");
        agregarColumnaSiNoExiste(con,"analisis_integridad_forense","fecha_persistencia_continuidad","TEXT");
        agregarColumnaSiNoExiste(con,"analisis_integridad_forense","fecha_ultima_reanudacion","TEXT");
        agregarColumnaSiNoExiste(con,"analisis_integridad_forense","detalle_reanudacion","TEXT");
        // This index refers to id_sesion_forense and estado_reanudacion, so it must follow the
        // column additions above.
        try (Statement st=con.createStatement()) {
            st.execute("CREATE INDEX IF NOT EXISTS idx_analisis_integridad_sesion_reanudacion " +
                    "ON analisis_integridad_forense(id_sesion_forense,estado_reanudacion)");
        }
    }

    private static void agregarColumnaSiNoExiste(Connection con,String tabla,
                                                 String columna,String definicion)
            throws SQLException {
        boolean existe=false;
        try (Statement st=con.createStatement();
             ResultSet rs=st.executeQuery("PRAGMA table_info("+tabla+")")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(seguro(rs.getString("name")))) {
                    existe=true; break;
                }
            }
        }
        if (!existe) {
            try (Statement st=con.createStatement()) {
                st.execute("ALTER TABLE "+tabla+" ADD COLUMN "+columna+" "+definicion);
            }
        }
    }

    /**
     * Null becomes an empty string and other values are trimmed, so vacio treats whitespace-only
     * text as empty.
     */
    private static String seguro(String s) { return s==null ? "" : s.trim(); }
    private static boolean vacio(String s) { return seguro(s).isEmpty(); }
}
