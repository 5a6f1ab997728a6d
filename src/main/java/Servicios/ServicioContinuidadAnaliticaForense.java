/*
 * Saves the universe fingerprint, record count, configuration hash and serialized configuration of
 * a finished analysis against the active forensic session, and later decides whether that analysis
 * can be resumed under the same id. registrarAnalisisCalculado stores the data after a
 * computation. buscarCandidato loads the newest resumable row of the session together with how the
 * previous run ended, and validarCandidatoEstructural checks status, engine version and
 * configuration before any rebuild. After the result is rebuilt, confirmarReanudacion checks it
 * against the stored count and hashes and records the resumption; marcarNoReanudable instead
 * retires the live result and records why. Without an active session nothing is stored and no
 * candidate is found.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.IntegridadUniversoAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.SesionModoForense;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;

/**
 * Servicio de reanudación analítica propio del modo forense.
 *
 * El mismo análisis solo puede continuar cuando permanecen intactos el universo
 * de datos, los parámetros estructurales y la versión del motor. La sesión activa
 * permite detectar si la ejecución anterior terminó sin un cierre confirmado.
 */
public final class ServicioContinuidadAnaliticaForense {

    /**
     * Stored with each analysis and compared exactly in validarCandidatoEstructural, so any change
     * to this string makes every earlier stored analysis fail that check.
     */
    public static final String VERSION_MOTOR = "BELDELOR-ANALISIS-UNICO-7.5.1-V1";

    private static final DateTimeFormatter F =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Immutable snapshot of one stored analysis row, plus its deserialized configuration and the
     * closing context of the previous run; only buscarCandidato creates it.
     */
    public static final class Candidato {
        private final String idAnalisis;
        private final long idSesion;
        private final String estadoIntegridad;
        private final String hashUniverso;
        private final long cantidadRegistros;
        private final String hashConfiguracion;
        private final String origenUniverso;
        private final String fuentesOtras;
        private final String versionMotor;
        private final ConfiguracionUniversoAnalitico configuracion;
        /**
         * Text such as "SIN_EJECUCION_ANTERIOR" or "CIERRE_NO_CONFIRMADO", built by
         * cargarContextoCierreAnterior.
         */
        private final String cierreAnterior;
        private final boolean cierreAnteriorNoConfirmado;

        private Candidato(String idAnalisis, long idSesion, String estadoIntegridad,
                          String hashUniverso, long cantidadRegistros,
                          String hashConfiguracion, String origenUniverso,
                          String fuentesOtras, String versionMotor,
                          ConfiguracionUniversoAnalitico configuracion,
                          String cierreAnterior, boolean cierreAnteriorNoConfirmado) {
            this.idAnalisis = idAnalisis;
            this.idSesion = idSesion;
            this.estadoIntegridad = estadoIntegridad;
            this.hashUniverso = hashUniverso;
            this.cantidadRegistros = cantidadRegistros;
            this.hashConfiguracion = hashConfiguracion;
            this.origenUniverso = origenUniverso;
            this.fuentesOtras = fuentesOtras;
            this.versionMotor = versionMotor;
            this.configuracion = configuracion;
            this.cierreAnterior = cierreAnterior;
            this.cierreAnteriorNoConfirmado = cierreAnteriorNoConfirmado;
        }

        public String getIdAnalisis() { return idAnalisis; }
        public long getIdSesion() { return idSesion; }
        public String getEstadoIntegridad() { return estadoIntegridad; }
        public String getHashUniverso() { return hashUniverso; }
        public long getCantidadRegistros() { return cantidadRegistros; }
        public String getHashConfiguracion() { return hashConfiguracion; }
        public String getOrigenUniverso() { return origenUniverso; }
        public String getFuentesOtras() { return fuentesOtras; }
        public String getVersionMotor() { return versionMotor; }
        public ConfiguracionUniversoAnalitico getConfiguracion() { return configuracion; }
        public String getCierreAnterior() { return cierreAnterior; }
        public boolean isCierreAnteriorNoConfirmado() { return cierreAnteriorNoConfirmado; }
    }

    /**
     * Carries the description and the unconfirmed-closing flag from cargarContextoCierreAnterior
     * into Candidato.
     */
    private static final class ContextoCierre {
        private final String descripcion;
        private final boolean noConfirmado;

        private ContextoCierre(String descripcion, boolean noConfirmado) {
            this.descripcion = descripcion;
            this.noConfirmado = noConfirmado;
        }
    }

    /**
     * Each instance builds its own collaborators.
     */
    private final ServicioPersistenciaConfiguracionAnalitica persistencia =
            new ServicioPersistenciaConfiguracionAnalitica();

    private final ServicioHuellaConfiguracionAnalitica huella =
            new ServicioHuellaConfiguracionAnalitica();

    private final ServicioIntegridadResultadoAnaliticoForense integridad =
            new ServicioIntegridadResultadoAnaliticoForense();

    private final ServicioModoForense modoForense = new ServicioModoForense();

    /**
     * Returns silently when there is no result, no configuration or no active session. It throws
     * when the universe was not fully traversed or has no SHA-256, because resuming later compares
     * exactly that count and hash.
     */
    public void registrarAnalisisCalculado(ResultadoAnalisisUnificado resultado) {
        if (resultado == null || resultado.getConfiguracion() == null) return;
        SesionModoForense sesion = modoForense.obtenerSesionActiva();
        if (sesion == null) return;

        IntegridadUniversoAnalitico iu = resultado.getIntegridadUniverso();
        if (iu == null || !iu.isRecorridoCompleto() || vacio(iu.getSha256())) {
            throw new IllegalStateException(
                    "El análisis no conserva una huella completa del universo y no puede persistirse para continuidad.");
        }

        // The configuration hash is taken now so that, on resumption, recomputing it from the
        // deserialized configuration shows whether serialization kept every parameter.
        String hc = huella.calcular(resultado.getConfiguracion());
        String serializada = persistencia.serializar(resultado.getConfiguracion());
        modoForense.registrarAnalisisCalculadoParaContinuidad(
                resultado.getIdAnalisis(),
                iu.getSha256(),
                iu.getRegistros(),
                hc,
                serializada,
                VERSION_MOTOR,
                origen(resultado.getConfiguracion()),
                fuentes(resultado.getConfiguracion()));
    }

    /**
     * Returns null when there is no session, no matching row, or a row without a stored
     * configuration or engine version. SQL errors become IllegalStateException.
     */
    public Candidato buscarCandidato() {
        SesionModoForense sesion = modoForense.obtenerSesionActiva();
        if (sesion == null || sesion.getIdSesion() == null) return null;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Creates the table and the continuity columns before they are read; otherwise the
            // SELECT of columns such as estado_reanudacion fails on a database created without
            // them.
            asegurarColumnas(con);
            // Takes one row, ordered by the latest resume date, else the continuity-persistence
            // date, else the calculation date.
            String sql="SELECT id_analisis,estado,hash_universo,cantidad_registros,hash_configuracion,"
                    + "origen_universo,fuentes_otras,configuracion_persistida,version_motor_analitico "
                    + "FROM analisis_integridad_forense WHERE id_sesion_forense=? AND estado_reanudacion IN ('ACTIVO','REANUDADO') "
                    + "ORDER BY COALESCE(fecha_ultima_reanudacion,fecha_persistencia_continuidad,fecha_calculo) DESC LIMIT 1";
            try(PreparedStatement ps=con.prepareStatement(sql)) {
                ps.setLong(1,sesion.getIdSesion());
                try(ResultSet rs=ps.executeQuery()) {
                    if(!rs.next()) return null;
                    String persistida=s(rs.getString("configuracion_persistida"));
                    String motor=s(rs.getString("version_motor_analitico"));
                    // A row without these two values cannot be rebuilt, so it is treated as if no
                    // candidate existed.
                    if(persistida.isEmpty()||motor.isEmpty()) return null;
                    ConfiguracionUniversoAnalitico cfg=persistencia.deserializar(persistida);
                    ContextoCierre cierre=cargarContextoCierreAnterior(con,sesion.getIdSesion());
                    return new Candidato(s(rs.getString("id_analisis")),sesion.getIdSesion(),s(rs.getString("estado")),
                            s(rs.getString("hash_universo")),rs.getLong("cantidad_registros"),
                            s(rs.getString("hash_configuracion")),s(rs.getString("origen_universo")),
                            s(rs.getString("fuentes_otras")),motor,cfg,cierre.descripcion,cierre.noConfirmado);
                }
            }
        } catch(SQLException ex) {
            throw new IllegalStateException("No se pudo consultar la continuidad analítica de la sesión forense.",ex);
        }
    }

    /**
     * Valida únicamente las condiciones capaces de impedir la reconstrucción inicial:
     * invalidación, incompatibilidad de motor y alteración de la configuración guardada.
     * La comparación exacta de cantidad/hash del universo se realiza después
     * sobre el resultado reconstruido.
     */
    public String validarCandidatoEstructural(Candidato c) {
        if(c==null) return "No existe un análisis persistido para reanudar.";
        // The status is trimmed and compared without case; a null status becomes "" and counts as
        // invalidated.
        if(!"VIGENTE".equalsIgnoreCase(s(c.getEstadoIntegridad()))) {
            return "El análisis anterior fue invalidado por un cambio del universo de datos o por una verificación de integridad posterior a su cálculo.";
        }
        if(!VERSION_MOTOR.equals(s(c.getVersionMotor()))) {
            return "La versión del motor analítico no coincide con la que originó el análisis.";
        }
        // A mismatch means the stored configuration, once deserialized, no longer yields the hash
        // recorded at calculation time.
        String hc=huella.calcular(c.getConfiguracion());
        if(!hc.equalsIgnoreCase(s(c.getHashConfiguracion()))) {
            return "La configuración persistida no reproduce la huella de configuración original.";
        }
        return "";
    }

    /**
     * Returns "" on success, or the message of the first failing check. It checks the
     * configuration hash, then full traversal, record count and SHA-256. With 1200 stored records
     * and 1199 rebuilt, it returns "...esperados=1200, actuales=1199.".
     */
    public String validarReconstruccion(Candidato c, ResultadoAnalisisUnificado reconstruido) {
        if (c == null || reconstruido == null) return "No se pudo reconstruir el resultado analítico.";
        if (reconstruido.getConfiguracion() == null) return "La reconstrucción no conserva la configuración analítica.";

        String hc=huella.calcular(reconstruido.getConfiguracion());
        if(!hc.equalsIgnoreCase(s(c.getHashConfiguracion()))) {return "Los parámetros de la reconstrucción difieren de los parámetros del análisis original.";}

        IntegridadUniversoAnalitico iu=reconstruido.getIntegridadUniverso();
        if(iu==null||!iu.isRecorridoCompleto()) {return "El universo no pudo recorrerse completamente durante la reanudación.";}
        if(iu.getRegistros()!=c.getCantidadRegistros()) {return "La cantidad de registros del universo cambió: esperados="+c.getCantidadRegistros()+", actuales="+iu.getRegistros()+".";}
        if(!s(iu.getSha256()).equalsIgnoreCase(s(c.getHashUniverso()))) {return "La huella SHA-256 del universo actual difiere de la huella del análisis original.";}
        return "";
    }

    /**
     * Runs validarReconstruccion again itself, so a mismatched rebuild is rejected even if the
     * caller skipped validation. Null input gives IllegalArgumentException, and a failed check
     * gives IllegalStateException.
     */
    public void confirmarReanudacion(Candidato c, ResultadoAnalisisUnificado reconstruido) {
        if (c == null || reconstruido == null) throw new IllegalArgumentException("La reanudación analítica está incompleta.");
        String error = validarReconstruccion(c, reconstruido);
        if (!error.isEmpty()) throw new IllegalStateException(error);

        // The rebuilt result takes the original id before it is registered, so the resumption
        // keeps the same id_analisis.
        reconstruido.setIdAnalisis(c.getIdAnalisis());
        integridad.registrarResultadoReanudado(reconstruido);
        String detalle="Continuidad analítica verificada. Se conserva el mismo id_analisis. "
                + "HASH_UNIVERSO="+c.getHashUniverso()+" | REGISTROS="+c.getCantidadRegistros()
                + " | HASH_CONFIGURACION="+c.getHashConfiguracion()+" | MOTOR="+VERSION_MOTOR
                + " | EJECUCION_ANTERIOR="+c.getCierreAnterior()+".";
        // The result was already registered as live on the line above. If recording the resumption
        // fails, that result is withdrawn and the exception rethrown, leaving no live result
        // without a resumption record.
        try {
            modoForense.registrarAnalisisReanudado(c.getIdAnalisis(),detalle);
        } catch (RuntimeException ex) {
            // Si la reanudación no pudo registrarse, no se deja vivo el resultado.
            integridad.retirarResultadoVivo(c.getIdAnalisis());
            throw ex;
        }
    }

    /**
     * Null is a no-op. The marker for an unconfirmed previous closing is appended to the detail
     * only when the flag is set.
     */
    public void marcarNoReanudable(Candidato c, String motivo) {
        if (c == null) return;
        // Retira el resultado vivo del análisis que no puede reanudarse.
        integridad.retirarResultadoVivo(c.getIdAnalisis());
        String detalle="El estado operativo del análisis anterior no puede reanudarse. "
                + "Los productos ya materializados permanecen preservados. Para continuar "
                + "debe realizarse un nuevo análisis con un nuevo identificador. MOTIVO="
                + s(motivo)+" | EJECUCION_ANTERIOR="+c.getCierreAnterior()
                + (c.isCierreAnteriorNoConfirmado()?" | CIERRE_ANTERIOR_NO_CONFIRMADO=SI":"")+".";
        modoForense.registrarAnalisisNoReanudable(c.getIdAnalisis(),detalle);
    }

    /**
     * Adds the unconfirmed-closing warning only when the candidate carries that flag.
     */
    public String construirMensajeReanudado(Candidato c) {
        if(c==null) return "Análisis reanudado.";
        return "ANÁLISIS REANUDADO · ID "+c.getIdAnalisis()+" · universo y configuración verificados"
                + (c.isCierreAnteriorNoConfirmado()?" · la ejecución anterior no registró un cierre controlado":"");
    }

    /**
     * Reads the two newest execution instances of the session. The first is taken as the current
     * run and the second as the previous one. No rows gives "SIN_CONTEXTO", and one row gives
     * "SIN_EJECUCION_ANTERIOR".
     */
    private ContextoCierre cargarContextoCierreAnterior(Connection con,long idSesion)
            throws SQLException {
        String sql = "SELECT estado,tipo_cierre,fecha_hora_fin,fecha_hora_deteccion_cierre_no_confirmado "
                + "FROM instancias_ejecucion_forense WHERE id_sesion=? "
                + "ORDER BY id_instancia_ejecucion DESC LIMIT 2";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return new ContextoCierre("SIN_CONTEXTO", false);
                if (!rs.next()) return new ContextoCierre("SIN_EJECUCION_ANTERIOR", false);

                String estado = s(rs.getString("estado"));
                String tipo = s(rs.getString("tipo_cierre"));
                String fin = s(rs.getString("fecha_hora_fin"));
                String deteccion = s(rs.getString("fecha_hora_deteccion_cierre_no_confirmado"));
                // The previous run counts as unconfirmed if its state or closing type says so, or
                // if it has no end time but has a detection time. For example, estado "EN_CURSO",
                // empty tipo and fin, and deteccion D give "CIERRE_NO_CONFIRMADO_DETECTADO_D".
                boolean noConfirmado = estado.equalsIgnoreCase("CIERRE_NO_CONFIRMADO")
                        || tipo.equalsIgnoreCase("CIERRE_APLICACION_NO_CONFIRMADO")
                        || (fin.isEmpty() && !deteccion.isEmpty());
                String descripcion;
                if (noConfirmado) {
                    descripcion = "CIERRE_NO_CONFIRMADO"
                            + (deteccion.isEmpty() ? "" : "_DETECTADO_" + deteccion);
                } else if (!tipo.isEmpty()) {
                    descripcion = tipo + (fin.isEmpty() ? "" : "_" + fin);
                } else {
                    descripcion = estado.isEmpty() ? "DESCONOCIDO" : estado;
                }
                return new ContextoCierre(descripcion, noConfirmado);
            }
        }
    }

    /**
     * Can be run repeatedly: the table is created only if absent, and each continuity column is
     * added only if missing.
     */
    private void asegurarColumnas(Connection con) throws SQLException {
        try(Statement st=con.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS analisis_integridad_forense (id_analisis TEXT PRIMARY KEY,fecha_calculo TEXT NOT NULL,estado TEXT NOT NULL,hash_universo TEXT NOT NULL,cantidad_registros INTEGER NOT NULL DEFAULT 0,origen_universo TEXT NOT NULL,fuentes_otras TEXT,hash_configuracion TEXT NOT NULL,motivo_estado TEXT,ultima_verificacion TEXT)");
        }
        agregarSiFalta(con,"id_sesion_forense","INTEGER");
        agregarSiFalta(con,"configuracion_persistida","TEXT");
        agregarSiFalta(con,"version_motor_analitico","TEXT");
        // SQLite needs a non-null default to add a NOT NULL column. Existing rows get '' and so
        // never match ACTIVO or REANUDADO in buscarCandidato.
        agregarSiFalta(con,"estado_reanudacion","TEXT NOT NULL DEFAULT ''");
        agregarSiFalta(con,"fecha_persistencia_continuidad","TEXT");
        agregarSiFalta(con,"fecha_ultima_reanudacion","TEXT");
        agregarSiFalta(con,"detalle_reanudacion","TEXT");
    }
    private void agregarSiFalta(Connection con,String columna,String definicion) throws SQLException {
        boolean existe=false;
        try(Statement st=con.createStatement()){
            try(ResultSet rs=st.executeQuery("PRAGMA table_info(analisis_integridad_forense)")){
                while(rs.next()) if(columna.equalsIgnoreCase(s(rs.getString("name")))) {existe=true;break;}
            }
        }
        if(!existe){try(Statement st=con.createStatement()){st.execute("ALTER TABLE analisis_integridad_forense ADD COLUMN "+columna+" "+definicion);}}
    }
    /**
     * A null configuration or universe, or any value other than AMBOS or OTRAS_FUENTES, gives
     * "GENERAL".
     */
    private String origen(ConfiguracionUniversoAnalitico c){if(c==null||c.getUniversoDatos()==null) return "GENERAL";switch(c.getUniversoDatos()){case AMBOS:return "AMBOS";case OTRAS_FUENTES:return "OTRAS FUENTES";default:return "GENERAL";}}
    /**
     * Gives "" when the universe does not include other sources, "TODAS" when all are included,
     * and otherwise the toString text of the chosen source ids.
     */
    private String fuentes(ConfiguracionUniversoAnalitico c){return c!=null&&c.getUniversoDatos()!=null&&c.getUniversoDatos().incluyeOtrasFuentes()?(c.isIncluirTodasFuentesOtras()?"TODAS":c.getIdsFuentesOtras().toString()):"";}
    private boolean vacio(String x){return s(x).isEmpty();}
    /**
     * Turns null into "" and trims, so the comparisons above never meet null.
     */
    private String s(String x){return x==null?"":x.trim();}
}
