/*
 * Runs a forensic session over the local SQLite database and keeps a hash-linked log of every
 * operation done while it is open. Each public entry point opens its own connection and turns off
 * auto-commit. It re-reads the open session, checks that it is still the expected one, recomputes
 * the logical hash of eventos_celda and compares it with the last authorized hash; only then does
 * it append a link through registrarOperacion and commit, and any failure rolls everything back.
 * registrarOperacion is the single place that extends the chain, and it re-verifies the session's
 * binding to this base and installation before every append. Tampering shows up because operations
 * store dataset hashes before and after, and a mismatch with the last authorized value produces a
 * critical incident that is committed before the caller's work is refused.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.ConfiguracionForenseDAO;
import DAO.FuenteForenseDAO;
import DAO.SesionModoForenseDAO;
import DAO.SesionModoForenseDAO.ResultadoInsercionOperacion;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import Modelo.CambioRevisionForense;
import Modelo.ConfiguracionForenseSesion;
import Modelo.ContextoTecnicoForense;
import Modelo.DatosLicenciaForense;
import Modelo.EstadoFuenteForense;
import Modelo.EstadoSesionForense;
import Modelo.FuenteForense;
import Modelo.PreparacionExportacionForense;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoExportacionForense;
import Modelo.ResultadoImportacionForense;
import Modelo.ResultadoRegistroValidacionForense;
import Modelo.SesionModoForense;
import Modelo.SolicitudRegistroValidacionForense;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

/**
 * Modo Forense de BELDELOR: inicio, continuidad y cierre de la sesión forense, y la cadena de
 * operaciones que documenta todo cambio del dataset de trabajo.
 *
 * <p>Cada operación se encadena con SHA-256 (hash anterior | hash de la operación) en
 * operaciones_forenses, con el mismo formato canónico que verifica el paquete forense. La sesión
 * queda vinculada a la Base de Datos Local y a la instalación mediante una firma HMAC de la
 * identidad local; sin esa firma la continuidad se rechaza (fail-closed).</p>
 */
public class ServicioModoForense {

    /**
     * Second resolution. This timestamp is written into operations, incidents and instances, and
     * it is part of every operation hash.
     */
    private static final DateTimeFormatter FORMATO_FECHA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Millisecond resolution, so two reports written for one session within the same second still
     * get distinct file names.
     */
    private static final DateTimeFormatter MARCA_ARCHIVO =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");
    /**
     * Previous hash used for the first link of a session whose chain head is blank, so the first
     * link is computed with the same previous-plus-operation formula as every later one.
     */
    private static final String HASH_CADENA_INICIAL =
            "0000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Prefix of the signed binding content. Changing it changes every HMAC input, so bindings
     * signed before the change would no longer verify and their sessions would be rejected.
     */
    private static final String VERSION_VINCULACION = "BELDELOR_BINDING_SESION_V1";
    /**
     * Appended to the closing reason when the dataset failed the integrity check or when
     * unresolved critical incidents exist.
     */
    private static final String MARCA_INCIDENTE_CRITICO =
            "[SESIÓN CON INCIDENTE CRÍTICO DE INTEGRIDAD DEL DATASET]";
    /**
     * Rows are read in orden, then id_evento order, so the hash does not depend on storage order.
     * Every name in COLUMNAS_DATASET must be selected here, because calcularHash reads each value
     * by that name.
     */
    private static final String CONSULTA_DATASET =
            "SELECT orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, "
                    + "azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, "
                    + "inicio, fin, modo_operacion FROM eventos_celda ORDER BY orden ASC, id_evento ASC;";
    /**
     * Same columns as CONSULTA_DATASET, over one session's snapshot rows. id_snapshot breaks ties
     * in orden, so the close-time comparison only matches when the snapshot rows were inserted in
     * the same orden, id_evento sequence that the live query uses.
     */
    private static final String CONSULTA_SNAPSHOT =
            "SELECT orden, id_celda, calle, nro, localidad, provincia, latitud, longitud, "
                    + "azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, "
                    + "inicio, fin, modo_operacion FROM dataset_forense_cierre WHERE id_sesion = ? "
                    + "ORDER BY orden ASC, id_snapshot ASC;";
    /**
     * Fixes the order in which column values enter the dataset hash. Reordering, adding or
     * renaming an entry changes every dataset hash, including those already stored in the chain
     * and those recomputed over the snapshot.
     */
    private static final String[] COLUMNAS_DATASET = {
            "orden", "id_celda", "calle", "nro", "localidad", "provincia", "latitud", "longitud",
            "azimut", "radio_cobertura", "apertura", "empresa", "expediente", "origen", "destino",
            "inicio", "fin", "modo_operacion"
    };
    /**
     * Operaciones que documentan el estado encontrado sin autorizarlo como nuevo estado de
     * referencia del dataset. Deben coincidir con las exclusiones de
     * obtenerUltimoHashDatasetAutorizado.
     */
    private static final Set<String> OPERACIONES_SIN_AUTORIZACION = new HashSet<>(Arrays.asList(
            "INCIDENTE_INTEGRIDAD_DATASET", "OPERACION_BLOQUEADA", "OPERACION_NO_PERMITIDA",
            "IMPORTACION_FUENTE_FALLIDA", "REANUDACION_APLICACION", "CIERRE_CONTROLADO_APLICACION",
            "CIERRE_APLICACION_NO_CONFIRMADO"));

    /**
     * Identidad local que firma la continuidad de las sesiones. En BELDELOR es la identidad de la
     * instalación protegida con Windows DPAPI (ServicioIdentidadInstalacionForense).
     */
    interface IdentidadContinuidad {
        /**
         * Identifier of this installation. It is compared with the one stored in a session binding
         * and written into every technical context row.
         */
        String obtenerIdInstalacion();

        /**
         * Returns the HMAC of the given content. It signs the session binding and each operation's
         * technical context.
         */
        String calcularHmac(String contenido);

        /**
         * Used only by the continuity check; a false result makes motivoContinuidadRechazada
         * reject the session.
         */
        boolean verificarHmac(String contenido, String firma);
    }

    /**
     * Default identity that forwards every call to a ServicioIdentidadInstalacionForense it
     * creates itself.
     */
    private static final class IdentidadInstalacion implements IdentidadContinuidad {
        private final ServicioIdentidadInstalacionForense servicio = new ServicioIdentidadInstalacionForense();

        @Override
        public String obtenerIdInstalacion() {
            // Asks the service for the local identity on every call; nothing is cached in this
            // wrapper.
            return servicio.obtenerIdentidadLocal().getIdInstalacion();
        }

        @Override
        public String calcularHmac(String contenido) {
            return servicio.calcularHmac(contenido);
        }

        @Override
        public boolean verificarHmac(String contenido, String firma) {
            return servicio.verificarHmac(contenido, firma);
        }
    }

    /**
     * Shared by binding creation, continuity checks and context signing. All three must use the
     * same identity, or stored signatures stop verifying.
     */
    private final IdentidadContinuidad identidad;
    /**
     * Created per service instance. Methods that run inside a transaction pass their own
     * connection to the DAO calls that accept one.
     */
    private final SesionModoForenseDAO sesionModoForenseDAO = new SesionModoForenseDAO();
    private final ConfiguracionForenseDAO configuracionForenseDAO = new ConfiguracionForenseDAO();
    private final FuenteForenseDAO fuenteForenseDAO = new FuenteForenseDAO();
    private final ServicioPreparacionEntornoForense servicioPreparacionEntornoForense =
            new ServicioPreparacionEntornoForense();
    private final ServicioAuditoria servicioAuditoria = new ServicioAuditoria();
    private final ServicioHashForense servicioHashForense = new ServicioHashForense();

    /**
     * Production constructor: continuity is tied to the real installation identity.
     */
    public ServicioModoForense() {
        this(new IdentidadInstalacion());
    }

    /**
     * Lets another IdentidadContinuidad be supplied. This changes the installation id and HMAC
     * used by every binding, check and context written through this instance.
     */
    ServicioModoForense(IdentidadContinuidad identidad) {
        this.identidad = identidad;
    }

    /** Estado del dataset verificado contra el último estado autorizado de la sesión activa. */
    public static final class EstadoDatasetVerificado {
        /**
         * null marks the result returned when no session is open; isActivo reads only this field.
         */
        private final SesionModoForense sesion;
        private final int cantidadRegistros;
        private final String hashDataset;

        private EstadoDatasetVerificado(SesionModoForense sesion, int cantidadRegistros, String hashDataset) {
            this.sesion = sesion;
            this.cantidadRegistros = cantidadRegistros;
            // A null hash is stored as "", so callers can compare without null checks.
            this.hashDataset = hashDataset == null ? "" : hashDataset;
        }

        /**
         * Result for the no-session case: no session, zero rows, empty hash.
         */
        private static EstadoDatasetVerificado inactivo() {
            return new EstadoDatasetVerificado(null, 0, "");
        }

        public boolean isActivo() {
            return sesion != null;
        }

        public SesionModoForense getSesion() {
            return sesion;
        }

        public int getCantidadRegistros() {
            return cantidadRegistros;
        }

        public String getHashDataset() {
            return hashDataset;
        }
    }

    /** Correcciones aplicadas por REVISAR y su registro forense, confirmados en un mismo commit. */
    public static final class ResultadoRevisionAtomica {
        private final List<CambioRevisionForense> cambios;
        private final ResultadoRegistroValidacionForense registro;

        private ResultadoRevisionAtomica(List<CambioRevisionForense> cambios,
                                         ResultadoRegistroValidacionForense registro) {
            // Copies the list and wraps the copy read-only, so later changes to the caller's list
            // do not alter this result.
            this.cambios = Collections.unmodifiableList(new ArrayList<>(cambios));
            this.registro = registro;
        }

        public List<CambioRevisionForense> getCambios() {
            return cambios;
        }

        public ResultadoRegistroValidacionForense getRegistro() {
            return registro;
        }
    }

    // ── Sesión activa y continuidad ───────────────────────────────────────

    /**
     * Sesión ABIERTA con su continuidad verificada. Lanza si la sesión pertenece a otra base, a
     * otra instalación o su firma no es válida; null significa que no hay sesión abierta.
     */
    public SesionModoForense obtenerSesionActiva() {
        // Reads the open session through the DAO, then checks its binding on a second connection.
        // A binding failure escapes as IllegalStateException; null only means no session is open.
        SesionModoForense sesion = sesionModoForenseDAO.obtenerSesionActiva();
        if (sesion == null) {
            return null;
        }
        // A SQLException from the check is wrapped, so callers see an unchecked exception in every
        // failure case.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            asegurarYVerificarContinuidadSesion(con, sesion);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo verificar la continuidad de la sesión forense.", ex);
        }
        return sesion;
    }

    public boolean haySesionActiva() {
        // Because this goes through obtenerSesionActiva, it throws rather than returning false
        // when the open session belongs to another base or installation.
        return obtenerSesionActiva() != null;
    }

    /** Sesión ABIERTA tal como está persistida, sin verificar su continuidad. */
    public SesionModoForense obtenerSesionActivaPersistidaParaConsultaHistorica() {
        // Skips the binding check, so it still returns a session stored in a foreign or copied
        // base. Any write path still refuses such a session inside registrarOperacion.
        return sesionModoForenseDAO.obtenerSesionActiva();
    }

    /**
     * Se evalúa antes de inicializar la base y sin escribir en ella: true cuando la base contiene
     * una sesión ABIERTA cuya continuidad no pertenece a esta base e instalación.
     */
    public boolean requiereConsultaHistoricaPorSesionAjenaSinModificarBase() {
        // A missing or zero-byte file cannot hold a session, so the answer is false before any
        // connection is opened.
        Path archivo = ConexionSQLite.obtenerArchivoBaseDatos().toPath();
        try {
            if (!Files.isRegularFile(archivo) || Files.size(archivo) == 0) {
                return false;
            }
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo comprobar la Base de Datos Local.", ex);
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            try (Statement st = con.createStatement()) {
                // query_only makes SQLite refuse writes on this connection, so the checks below
                // cannot alter the base.
                st.execute("PRAGMA query_only = ON;");
            }
            // A base without the sessions table has never held a forensic session.
            if (!GestorBasesLocales.existeTabla(con, "sesiones_forenses")) {
                return false;
            }
            SesionModoForense sesion = sesionModoForenseDAO.obtenerSesionActiva(con);
            if (sesion == null) {
                return false;
            }
            // Any runtime failure while verifying, such as the installation identity being
            // unavailable, is answered true, just as a rejected binding is.
            try {
                return !motivoContinuidadRechazada(con, sesion).isEmpty();
            } catch (RuntimeException identidadNoDisponible) {
                return true;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo evaluar la sesión forense de la Base de Datos Local.", ex);
        }
    }

    /**
     * Arranque con una sesión ABIERTA: documenta el cierre no confirmado de la ejecución anterior
     * (si la hubo) y la reanudación, y abre un nuevo tramo de ejecución.
     */
    public boolean registrarReanudacionAplicacionSesionActiva() {
        // In historical consultation mode nothing is written, and the resumption is not recorded.
        if (ConexionSQLite.isModoConsultaHistoricaForense()) {
            return false;
        }
        // Throws on a foreign session; false means no session is open.
        SesionModoForense sesion = obtenerSesionActiva();
        if (sesion == null) {
            return false;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // Re-reads the session inside the transaction. It throws if another session became
                // the open one after the check above.
                SesionModoForense actual = exigirMismaSesion(con, sesion.getIdSesion());
                String hashActual = calcularHashLogicoDataset(con);
                // Records an incident if the dataset changed while the application was not
                // running, but does not stop the resumption. The result only sets the SI/NO flag
                // in the detail text.
                boolean integro = controlarIntegridadDatasetNoAutorizada(con, actual, hashActual);
                // A session instance still ABIERTA means the previous run never reached
                // cerrarInstanciaEjecucion, so its end is documented first. Doing this after
                // abrirInstanciaEjecucion would also mark the new instance, because
                // marcarInstanciaNoConfirmada updates every ABIERTA row of the session.
                if (existeInstanciaAbierta(con, actual.getIdSesion())) {
                    // This operation and the resumption both record the current hash as before and
                    // after. Both types are in OPERACIONES_SIN_AUTORIZACION, so they never turn an
                    // unexplained dataset into the new reference state.
                    ResultadoInsercionOperacion noConfirmado = registrarOperacion(con, actual,
                            "CIERRE_APLICACION_NO_CONFIRMADO",
                            "La ejecución anterior de BELDELOR terminó sin un cierre controlado registrado. "
                                    + "No se atribuye causa ni hora de cierre; se consigna la fecha de detección.",
                            "Detección al reanudar la sesión forense", null, hashActual, hashActual);
                    marcarInstanciaNoConfirmada(con, actual.getIdSesion(), noConfirmado.getIdOperacion());
                }
                String detalle = "ARRANQUE_APLICACION_CON_SESION_FORENSE_ABIERTA. Sesión=" + actual.getUuidSesion()
                        + "; registros=" + contarEventos(con) + "; hash dataset=" + hashActual
                        + "; dataset íntegro=" + (integro ? "SI" : "NO") + ".";
                ResultadoInsercionOperacion reanudacion = registrarOperacion(con, actual,
                        "REANUDACION_APLICACION", detalle, "Reanudación de la aplicación", null,
                        hashActual, hashActual);
                // The new instance keeps the id of the resumption operation that opened it.
                abrirInstanciaEjecucion(con, actual, "ARRANQUE_APLICACION_CON_SESION_FORENSE_ABIERTA",
                        detalle, reanudacion.getIdOperacion());
                con.commit();
                return true;
            } catch (Exception ex) {
                // Nothing in this method commits before the failure, so the rollback also removes
                // any incident recorded above.
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo registrar la reanudación de la sesión forense.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar la reanudación de la sesión forense.", ex);
        }
    }

    /** Salida controlada de BELDELOR: cierra el tramo de ejecución; la sesión sigue ABIERTA. */
    public boolean registrarCierreControladoAplicacionSesionActiva() {
        SesionModoForense sesion = obtenerSesionActiva();
        if (sesion == null) {
            return false;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // Unlike the resumption, a session that changed in the meantime is not an error
                // here: the exit is not recorded and false is returned.
                SesionModoForense actual = mismaSesion(con, sesion.getIdSesion());
                if (actual == null) {
                    con.rollback();
                    return false;
                }
                String hashActual = calcularHashLogicoDataset(con);
                // The result is ignored. An incident is recorded if needed, and the controlled
                // exit is still documented.
                controlarIntegridadDatasetNoAutorizada(con, actual, hashActual);
                String detalle = "Cierre controlado de la ejecución de BELDELOR. La sesión forense "
                        + actual.getUuidSesion() + " permanece ABIERTA.";
                ResultadoInsercionOperacion operacion = registrarOperacion(con, actual,
                        "CIERRE_CONTROLADO_APLICACION", detalle, "Salida desde ARCHIVO > Salir de la Aplicación",
                        null, hashActual, hashActual);
                // Closes every ABIERTA instance of the session, while the session itself stays
                // open for the next start.
                cerrarInstanciaEjecucion(con, actual.getIdSesion(), "CIERRE_CONTROLADO_APLICACION",
                        detalle, operacion.getIdOperacion());
                con.commit();
                return true;
            } catch (Exception ex) {
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo registrar el cierre controlado de BELDELOR.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar el cierre controlado de BELDELOR.", ex);
        }
    }

    public DatosLicenciaForense obtenerDatosLicenciaForense() {
        // A new license service is created on every call.
        return new ServicioLicenciaForense().obtenerDatosActuales();
    }

    // ── Inicio y cierre de sesión ─────────────────────────────────────────

    /**
     * Inicia una sesión nueva. En una única transacción: cierra automáticamente la sesión abierta
     * (con sus snapshots), prepara el entorno operativo desde cero, registra la sesión, su
     * vinculación, las operaciones PREPARACION_ENTORNO e INICIO_SESION y la configuración técnica
     * vigente, que queda protegida durante la sesión.
     */
    public SesionModoForense iniciarNuevaSesion(SesionModoForense datosSesion) {
        // Both fields are trimmed before the check, so whitespace-only values are rejected too.
        if (datosSesion == null
                || texto(datosSesion.getOperadorNombreApellido()).isEmpty()
                || texto(datosSesion.getNumeroCausaExpediente()).isEmpty()) {
            throw new IllegalArgumentException(
                    "El operador y la causa/expediente son obligatorios para iniciar la sesión forense.");
        }
        // La identidad local y la licencia se obtienen antes de tocar la base.
        String idInstalacion = identidad.obtenerIdInstalacion();
        DatosLicenciaForense licencia = obtenerDatosLicenciaForense();
        AjustesUsuario ajustes = cargarAjustes();
        // Runs before, and outside, the transaction opened below, so it is not undone if starting
        // the session fails later.
        new ServicioIntegridadResultadoAnaliticoForense().marcarResultadosAnaliticosObsoletos(
                "Inicio de nueva sesión forense: se invalida todo resultado analítico previo");

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                SesionModoForense anterior = sesionModoForenseDAO.obtenerSesionActiva(con);
                // The previous session is closed with full snapshots inside this same transaction.
                // A failure in any later step therefore leaves it open. Its inventory requirement
                // can block starting a new session.
                if (anterior != null) {
                    cerrarSesionEnTransaccion(con, anterior,
                            "Cierre automático por inicio de una nueva sesión forense.", true);
                }
                String uuidBase = GestorBasesLocales.asegurarUuidBase(con);
                // Count and hash taken before preparation document what the dataset held
                // beforehand. The PREPARACION_ENTORNO operation uses them as its before values.
                int cantidadPreexistente = contarEventos(con);
                String hashDatasetPreexistente = calcularHashLogicoDataset(con);

                ServicioPreparacionEntornoForense.ResultadoPreparacion preparacion =
                        servicioPreparacionEntornoForense.preparar(con);
                // Counted and hashed again after preparation. These initial values become the
                // session's first reference state and its fallback in
                // controlarIntegridadDatasetNoAutorizada.
                int cantidadInicial = contarEventos(con);
                String hashDatasetInicial = calcularHashLogicoDataset(con);

                String fechaHoraInicio = ahora();
                completarDatosSesion(datosSesion, licencia, ajustes, fechaHoraInicio,
                        cantidadPreexistente, hashDatasetPreexistente, cantidadInicial, hashDatasetInicial);
                // The session is inserted, then re-read by its generated id, so every later step
                // works with the stored values.
                long idSesion = sesionModoForenseDAO.insertar(con, datosSesion);
                SesionModoForense sesion = sesionModoForenseDAO.obtenerPorId(con, idSesion);
                // Must come before the first registrarOperacion. That method verifies the binding
                // and would reject the session without it.
                registrarVinculacionNuevaSesion(con, sesion, uuidBase, idInstalacion);

                // Links the preexisting hash to the initial one. PREPARACION_ENTORNO is an
                // authorized type, so its after hash becomes the reference that integrity checks
                // compare against.
                registrarOperacion(con, sesion, "PREPARACION_ENTORNO",
                        preparacion.describirParaAuditoria(),
                        "El dataset de trabajo de la sesión comienza vacío; los registros previos se excluyen "
                                + "y la historia forense, los snapshots y los artefactos se preservan.",
                        null, hashDatasetPreexistente, hashDatasetInicial);

                // The configuration hash comes from the settings loaded before the transaction.
                // validarConfiguracionForenseInmutable later compares proposed settings against
                // it.
                ConfiguracionForenseSesion configuracion = construirConfiguracion(ajustes);
                configuracion.setIdSesion(idSesion);
                configuracion.setFechaHoraRegistro(fechaHoraInicio);
                configuracion.setUsuarioSistema(sesion.getUsuarioSistema());
                configuracion.setEquipo(sesion.getEquipo());
                configuracionForenseDAO.insertar(con, configuracion);

                String detalleInicio = "Inicio de sesión forense. UUID sesión=" + sesion.getUuidSesion()
                        + "; UUID base=" + uuidBase
                        + "; causa=" + texto(sesion.getNumeroCausaExpediente())
                        + "; operador=" + texto(sesion.getOperadorNombreApellido())
                        + "; registros iniciales=" + cantidadInicial
                        + "; configuración técnica=" + configuracion.construirResumen();
                // Before and after are both the initial hash, since starting the session does not
                // change the dataset.
                ResultadoInsercionOperacion operacionInicio = registrarOperacion(con, sesion, "INICIO_SESION",
                        detalleInicio, "Inicio solicitado por el operador", null,
                        hashDatasetInicial, hashDatasetInicial);
                abrirInstanciaEjecucion(con, sesion, "INICIO_SESION_FORENSE", detalleInicio,
                        operacionInicio.getIdOperacion());
                // The audit entry carries the operation id and hash, which ties the general audit
                // trail to this link.
                servicioAuditoria.registrarForense(con, "MODO_FORENSE", "INICIO_SESION", detalleInicio,
                        cantidadInicial, sesion.getModoOperacion(), idSesion,
                        operacionInicio.getIdOperacion(), operacionInicio.getHashOperacion());
                con.commit();
                // Re-read after the commit, so the returned object reflects everything stored in
                // the transaction.
                return sesionModoForenseDAO.obtenerPorId(con, idSesion);
            } catch (Exception ex) {
                hacerRollback(con, ex);
                // Runtime exceptions are rethrown unchanged, so this message only appears for
                // checked causes.
                throw comoRuntime("No se pudo iniciar la sesión forense. La Base de Datos Local no fue modificada.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo iniciar la sesión forense.", ex);
        }
    }

    /** Documenta las ventanas secundarias que estaban abiertas y se cerraron antes del inicio. */
    public void registrarEstadoEntornoInicioSesion(String descripcion, int ventanasAbiertas) {
        // Negative window counts are clamped to zero; for example, -2 is recorded as 0.
        // PREPARACION_ENTORNO_UI is not in OPERACIONES_SIN_AUTORIZACION, so this call throws once
        // dataset integrity is broken.
        registrarOperacionDocumental("PREPARACION_ENTORNO_UI",
                "Ventanas secundarias abiertas antes del inicio=" + Math.max(0, ventanasAbiertas)
                        + "; " + texto(descripcion),
                "Preparación de la interfaz para la nueva sesión");
    }

    /** Cierra la sesión activa con snapshots verificados; null si ya no estaba abierta. */
    public SesionModoForense finalizarSesionActiva(String motivo) {
        // A null or blank reason is replaced by the default manual reason; any other reason is
        // passed on as given.
        return finalizar(texto(motivo).isEmpty() ? "Cierre manual solicitado por el operador." : motivo);
    }

    /** Cierre previo a la emisión del paquete forense. */
    public SesionModoForense finalizarSesionActivaParaReporte(String motivo) {
        return finalizar(texto(motivo).isEmpty()
                ? "Cierre solicitado para la emisión del paquete forense." : motivo);
    }

    /**
     * Shared by both public close methods. It returns null when no session is open, or when the
     * open session changed between the first check and the transaction.
     */
    private SesionModoForense finalizar(String motivo) {
        SesionModoForense sesion = obtenerSesionActiva();
        if (sesion == null) {
            return null;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                SesionModoForense actual = mismaSesion(con, sesion.getIdSesion());
                if (actual == null) {
                    con.rollback();
                    return null;
                }
                cerrarSesionEnTransaccion(con, actual, motivo, false);
                con.commit();
                // Returns the stored row after the commit, now in the closed state.
                return sesionModoForenseDAO.obtenerPorId(con, actual.getIdSesion());
            } catch (Exception ex) {
                hacerRollback(con, ex);
                // The rollback leaves no snapshot rows and no FIN_SESION_FORENSE link, and the
                // session stays open.
                throw comoRuntime("No se pudo finalizar la sesión forense. La sesión permanece abierta.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo finalizar la sesión forense.", ex);
        }
    }

    /**
     * Exige los inventarios confirmados, crea y verifica los snapshots del dataset y de abonados,
     * registra FIN_SESION_FORENSE y cierra la sesión. No confirma la transacción.
     */
    private void cerrarSesionEnTransaccion(Connection con, SesionModoForense sesion, String motivo,
                                           boolean cierreAutomatico) throws SQLException {
        long idSesion = sesion.getIdSesion();
        // Runs first, so a session with a lot inventory that is not confirmed cannot be closed,
        // not even by the automatic close at the start of a new session.
        ContratoInventarioLoteForense15DEC.exigirConfirmados(leerMotivosInventario(con, idSesion));

        int cantidad = contarEventos(con);
        String hashActual = calcularHashLogicoDataset(con);
        // An unauthorized change does not stop the close. It records an incident and adds the
        // marker to the reason.
        boolean integro = controlarIntegridadDatasetNoAutorizada(con, sesion, hashActual);
        // For example, an intact dataset that still has one unresolved CRITICA incident gets the
        // marker.
        boolean incidente = !integro || existenIncidentesCriticos(con, idSesion);
        String motivoFinal = texto(motivo) + (incidente ? " " + MARCA_INCIDENTE_CRITICO : "");
        String fechaCierre = ahora();

        // Snapshot rows get the same timestamp that becomes the session's close time.
        int filas = crearSnapshotDataset(con, idSesion, fechaCierre);
        String hashSnapshot = calcularHash(con, CONSULTA_SNAPSHOT, idSesion, null, null, 0);
        // The number of copied rows and the hash recomputed from the snapshot must both equal the
        // live values. Any difference throws a SQLException, which rolls back the whole close.
        if (filas != cantidad || !hashSnapshot.equalsIgnoreCase(hashActual)) {
            throw new SQLException("El snapshot final del dataset no coincide con el dataset de la sesión.");
        }
        new ServicioSnapshotAbonadosForense().crearYVerificarSnapshot(con, idSesion, fechaCierre);

        String detalle = "Fin de sesión forense. UUID sesión=" + sesion.getUuidSesion()
                + "; registros finales=" + cantidad + "; hash dataset final=" + hashActual
                + "; cierre automático=" + (cierreAutomatico ? "SI" : "NO")
                + "; snapshot del dataset y de abonados verificado.";
        // The hash result of this link is passed to cerrarSesion below as the session's final
        // chain value.
        ResultadoInsercionOperacion operacionFin = registrarOperacion(con, sesion, "FIN_SESION_FORENSE",
                detalle, motivoFinal, null, hashActual, hashActual);
        // Also closes any instance still ABIERTA, since a closed session keeps no running
        // instance.
        cerrarInstanciaEjecucion(con, idSesion, "FIN_EJECUCION_POR_CIERRE_SESION", detalle,
                operacionFin.getIdOperacion());
        servicioAuditoria.registrarForense(con, "MODO_FORENSE", "FIN_SESION_FORENSE", detalle, cantidad,
                sesion.getModoOperacion(), idSesion, operacionFin.getIdOperacion(),
                operacionFin.getHashOperacion());
        // Kept last, so every link above is appended while the session is still open and its
        // binding still verifies.
        sesionModoForenseDAO.cerrarSesion(con, idSesion, EstadoSesionForense.CERRADA, fechaCierre, cantidad,
                hashActual, operacionFin.getHashResultante(), motivoFinal, cierreAutomatico);
    }

    private int crearSnapshotDataset(Connection con, long idSesion, String fechaHoraSnapshot) throws SQLException {
        // Copies every live event together with the name, hash, type and date of its import. The
        // LEFT JOIN keeps events without a matching import row, with those columns left null.
        String sql = "INSERT INTO dataset_forense_cierre (id_sesion, id_evento_original, "
                + "id_importacion_original, fila_origen_importacion, nombre_archivo_origen, hash_archivo_origen, "
                + "tipo_fuente_origen, fecha_importacion_origen, orden, id_celda, calle, nro, localidad, provincia, "
                + "latitud, longitud, azimut, radio_cobertura, apertura, empresa, expediente, origen, destino, "
                + "inicio, fin, modo_operacion, fecha_carga, fecha_hora_snapshot) "
                + "SELECT ?, e.id_evento, e.id_importacion, e.fila_origen_importacion, "
                + "i.nombre_archivo, i.hash_archivo, i.tipo_fuente, i.fecha_importacion, "
                + "e.orden, e.id_celda, e.calle, e.nro, e.localidad, e.provincia, e.latitud, e.longitud, "
                + "e.azimut, e.radio_cobertura, e.apertura, e.empresa, e.expediente, e.origen, e.destino, "
                + "e.inicio, e.fin, e.modo_operacion, e.fecha_carga, ? "
                + "FROM eventos_celda e "
                + "LEFT JOIN importaciones i ON i.id_importacion=e.id_importacion "
                + "ORDER BY e.orden ASC, e.id_evento ASC;";
        // The returned count of inserted rows is compared by the caller with the live count.
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            ps.setString(2, fechaHoraSnapshot);
            return ps.executeUpdate();
        }
    }

    // ── Configuración técnica protegida ───────────────────────────────────

    public ConfiguracionForenseSesion obtenerConfiguracionForenseActiva() {
        // Returns null when no session is open or the session has no id; otherwise returns the
        // configuration stored at start.
        SesionModoForense sesion = obtenerSesionActiva();
        if (sesion == null || sesion.getIdSesion() == null) {
            return null;
        }
        return configuracionForenseDAO.obtenerPorSesion(sesion.getIdSesion());
    }

    /** Sustituye en los ajustes los valores técnicos fijados por la sesión activa. */
    public AjustesUsuario aplicarConfiguracionForenseActiva(AjustesUsuario ajustes) {
        ConfiguracionForenseSesion configuracion = obtenerConfiguracionForenseActiva();
        // With no settings object or no protected configuration, the argument is returned
        // untouched.
        if (ajustes == null || configuracion == null) {
            return ajustes;
        }
        // Overwrites only the technical and export fields listed below; every other setting in the
        // object keeps its value.
        ajustes.setAperturaPorDefecto(configuracion.getAperturaPorDefecto());
        ajustes.setRadioEnKilometros(configuracion.isRadioEnKilometros());
        ajustes.setAgruparPorAnio(configuracion.isAgruparPorAnio());
        ajustes.setAgruparPorMes(configuracion.isAgruparPorMes());
        ajustes.setAgruparPorDia(configuracion.isAgruparPorDia());
        ajustes.setAgruparPorHora(configuracion.isAgruparPorHora());
        // The stored strings are the enum names written by construirConfiguracion, so valueOf maps
        // them back to the same constants.
        ajustes.setEstructuraKMZ(AjustesUsuario.EstructuraKMZ.valueOf(configuracion.getEstructuraKMZ()));
        ajustes.setNivelDetallePoligono(
                AjustesUsuario.NivelDetallePoligono.valueOf(configuracion.getNivelDetallePoligono()));
        ajustes.setColorDinamico(configuracion.isColorDinamico());
        ajustes.setModoColorKMZ(AjustesUsuario.ModoColorKMZ.valueOf(configuracion.getModoColorKMZ()));
        ajustes.setColorFijo(configuracion.getColorFijo());
        ajustes.setOpacidadPoligono(configuracion.getOpacidadPoligono());
        ajustes.setIncluirLeyendaAbonados(configuracion.isIncluirLeyendaAbonados());
        ajustes.setEtiquetaMostrarOrden(configuracion.isEtiquetaMostrarOrden());
        ajustes.setEtiquetaMostrarAbonado(configuracion.isEtiquetaMostrarAbonado());
        ajustes.setEtiquetaMostrarCelda(configuracion.isEtiquetaMostrarCelda());
        ajustes.setEtiquetaMostrarFechaHora(configuracion.isEtiquetaMostrarFechaHora());
        ajustes.setIncluirExtendedData(configuracion.isIncluirExtendedData());
        ajustes.setModoOperacion(configuracion.getModoOperacion());
        return ajustes;
    }

    /** Rechaza ajustes cuyos valores técnicos difieren de los fijados al iniciar la sesión. */
    public void validarConfiguracionForenseInmutable(AjustesUsuario ajustes) {
        ConfiguracionForenseSesion configuracion = obtenerConfiguracionForenseActiva();
        if (configuracion == null || ajustes == null) {
            return;
        }
        // Builds a configuration from the proposed settings and compares only its SHA-256. Any
        // change to a summarized field, such as opacity moving from 50 to 60, gives a different
        // hash and is rejected.
        String propuesta = construirConfiguracion(ajustes).getHashConfiguracionSha256();
        if (!propuesta.equalsIgnoreCase(configuracion.getHashConfiguracionSha256())) {
            throw new IllegalStateException("Durante una sesión forense activa no pueden modificarse los parámetros "
                    + "técnicos y de exportación registrados al inicio. Configuración protegida: "
                    + configuracion.construirResumen());
        }
    }

    public void restaurarConfiguracionForenseActivaEnAjustesLocales() {
        // Without an active session the stored user settings are left alone. Otherwise the
        // protected values are written back to them.
        if (obtenerConfiguracionForenseActiva() == null) {
            return;
        }
        AjustesUsuario ajustes = aplicarConfiguracionForenseActiva(cargarAjustes());
        AjustesManager.guardar(ajustes);
    }

    private ConfiguracionForenseSesion construirConfiguracion(AjustesUsuario ajustes) {
        ConfiguracionForenseSesion c = new ConfiguracionForenseSesion();
        c.setAperturaPorDefecto(ajustes.getAperturaPorDefecto());
        c.setRadioEnKilometros(ajustes.isRadioEnKilometros());
        c.setAgruparPorAnio(ajustes.isAgruparPorAnio());
        c.setAgruparPorMes(ajustes.isAgruparPorMes());
        c.setAgruparPorDia(ajustes.isAgruparPorDia());
        c.setAgruparPorHora(ajustes.isAgruparPorHora());
        // A null enum setting becomes "", so the summary and its hash are defined even for
        // incomplete settings.
        c.setEstructuraKMZ(ajustes.getEstructuraKMZ() == null ? "" : ajustes.getEstructuraKMZ().name());
        c.setNivelDetallePoligono(ajustes.getNivelDetallePoligono() == null
                ? "" : ajustes.getNivelDetallePoligono().name());
        c.setColorDinamico(ajustes.isColorDinamico());
        c.setModoColorKMZ(ajustes.getModoColorKMZ() == null ? "" : ajustes.getModoColorKMZ().name());
        c.setColorFijo(ajustes.getColorFijo());
        c.setOpacidadPoligono(ajustes.getOpacidadPoligono());
        c.setIncluirLeyendaAbonados(ajustes.isIncluirLeyendaAbonados());
        c.setEtiquetaMostrarOrden(ajustes.isEtiquetaMostrarOrden());
        c.setEtiquetaMostrarAbonado(ajustes.isEtiquetaMostrarAbonado());
        c.setEtiquetaMostrarCelda(ajustes.isEtiquetaMostrarCelda());
        c.setEtiquetaMostrarFechaHora(ajustes.isEtiquetaMostrarFechaHora());
        c.setIncluirExtendedData(ajustes.isIncluirExtendedData());
        c.setModoOperacion(ajustes.getModoOperacion());
        // The hash is taken while the field is still empty, so it covers only the technical values.
        c.setHashConfiguracionSha256(sha256Hex(c.construirResumen()));
        return c;
    }

    private AjustesUsuario cargarAjustes() {
        // Missing stored settings fall back to a default AjustesUsuario, so callers never receive
        // null.
        AjustesUsuario ajustes = AjustesManager.cargar();
        return ajustes == null ? new AjustesUsuario() : ajustes;
    }

    // ── Reglas de operación durante la sesión ─────────────────────────────

    public void registrarOperacionBloqueada(String codigoOperacion, String descripcion) {
        // OPERACION_BLOQUEADA is in OPERACIONES_SIN_AUTORIZACION, so it is recorded even when
        // integrity is broken. Without a session nothing is recorded.
        registrarOperacionDocumental("OPERACION_BLOQUEADA",
                "Operación=" + texto(codigoOperacion) + "; " + texto(descripcion),
                "Bloqueo por sesión forense activa");
    }

    /** Durante una sesión forense sólo se incorporan registros en modo AGREGAR. */
    public void validarModoIncorporacionForense(String modo) {
        // Trimmed and uppercased, so " agregar " is accepted as AGREGAR. AGREGAR passes without
        // looking up the session, and any mode passes when no session is open.
        String solicitado = texto(modo).toUpperCase(Locale.ROOT);
        if ("AGREGAR".equals(solicitado) || obtenerSesionActiva() == null) {
            return;
        }
        // The rejection is built before the documentation attempt, so it is thrown whatever
        // happens to that attempt.
        IllegalStateException rechazo = new IllegalStateException(
                "Durante una sesión forense sólo se permite incorporar registros en modo AGREGAR. "
                        + "Modo solicitado: " + (solicitado.isEmpty() ? "NO INFORMADO" : solicitado) + ".");
        // A failure to record OPERACION_NO_PERMITIDA is attached as suppressed, and the caller
        // still receives the mode rejection.
        try {
            registrarOperacionDocumental("OPERACION_NO_PERMITIDA",
                    "Modo de incorporación solicitado=" + solicitado + ". Sólo se admite AGREGAR.",
                    "Regla de incorporación forense");
        } catch (RuntimeException registro) {
            rechazo.addSuppressed(registro);
        }
        throw rechazo;
    }

    // ── Inventario de lotes 15DE ──────────────────────────────────────────

    /**
     * Sella el estado del inventario de un lote. INICIADO admite reintentos ante bloqueos
     * transitorios y no se registra dos veces para el mismo lote; los estados terminales se
     * registran una sola vez.
     */
    public void registrarEstadoInventarioLote15DE(String uuidLote, String estadoLote, String detalle) {
        // The body run under PoliticaReintentosInicioInventario15DR can be repeated safely: once
        // any state is sealed for the lot, later attempts return without writing.
        if ("INICIADO".equals(estadoLote)) {
            PoliticaReintentosInicioInventario15DR.ejecutar(
                    () -> registrarEstadoInventarioLote15DEUnaVez(uuidLote, estadoLote, detalle));
        } else {
            registrarEstadoInventarioLote15DEUnaVez(uuidLote, estadoLote, detalle);
        }
    }

    private void registrarEstadoInventarioLote15DEUnaVez(String uuidLote, String estadoLote, String detalle) {
        // Computed before any connection is opened. It is stored as the operation's motivo, which
        // is where the lot states are later read back from.
        String motivo = ContratoInventarioLoteForense15DEC.motivo(uuidLote, estadoLote);
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                SesionModoForense sesion = sesionModoForenseDAO.obtenerSesionActiva(con);
                if (sesion == null) {
                    throw new IllegalStateException("No existe una sesión forense activa para documentar el lote "
                            + uuidLote + ".");
                }
                // Any earlier seal for the lot, whatever its state, turns a repeated INICIADO into
                // a no-op. The rollback just ends the empty transaction.
                if ("INICIADO".equals(estadoLote)) {
                    String previo = consultarEstadoInventarioPorUuid15DR(con, sesion.getIdSesion(), uuidLote);
                    if (previo != null) {
                        con.rollback();
                        return;
                    }
                }
                String hashActual = calcularHashLogicoDataset(con);
                // Throws after committing an incident, so a lot is never sealed over an
                // unexplained dataset.
                exigirIntegridadDataset(con, sesion, hashActual);
                // Before and after are the same hash, because sealing a lot does not change the
                // dataset.
                registrarOperacion(con, sesion, "INVENTARIO_LOTE_15DE", texto(detalle), motivo, null,
                        hashActual, hashActual);
                con.commit();
            } catch (SQLException | RuntimeException ex) {
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo sellar el estado " + estadoLote + " del lote " + uuidLote + ".", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo sellar el estado del lote " + uuidLote + ".", ex);
        }
    }

    /** Último estado sellado del lote en la sesión, o null si nunca se selló. */
    private String consultarEstadoInventarioPorUuid15DR(Connection con, long idSesion, String uuidLote)
            throws SQLException {
        // Finds the newest seal for the lot and lets the contract parse it. Looking up the uuid in
        // the parsed map yields the state, or null.
        String sql = "SELECT motivo FROM operaciones_forenses WHERE id_sesion = ? "
                + "AND tipo_operacion = 'INVENTARIO_LOTE_15DE' AND motivo LIKE ? "
                + "ORDER BY id_operacion DESC LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            // For a lot uuid abc the pattern is LOTE_UUID=abc;% , which matches any reason
            // starting with that prefix.
            ps.setString(2, "LOTE_UUID=" + uuidLote + ";%");
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return ContratoInventarioLoteForense15DEC
                        .ultimosEstados(Collections.singletonList(rs.getString(1))).get(uuidLote);
            }
        }
    }

    /** Barrera 15DE-C: ningún lote de la sesión puede quedar sin inventario CONFIRMADO. */
    public void exigirInventariosLotesConfirmados15DE(long idSesion) {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Uses a fresh connection, so it sees only committed seals.
            ContratoInventarioLoteForense15DEC.exigirConfirmados(leerMotivosInventario(con, idSesion));
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo verificar el inventario de lotes de la sesión forense.", ex);
        }
    }

    private List<String> leerMotivosInventario(Connection con, long idSesion) throws SQLException {
        List<String> motivos = new ArrayList<>();
        // Ascending id order, so a lot's later seals follow its earlier ones in the list the
        // contract checks.
        try (PreparedStatement ps = con.prepareStatement("SELECT motivo FROM operaciones_forenses "
                + "WHERE id_sesion = ? AND tipo_operacion = 'INVENTARIO_LOTE_15DE' ORDER BY id_operacion ASC;")) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    motivos.add(rs.getString(1));
                }
            }
        }
        return motivos;
    }

    // ── Dataset: cantidad, hash lógico e integridad ───────────────────────

    public int obtenerCantidadRegistrosDatasetActual() {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Each call opens its own connection and counts all rows of eventos_celda.
            return contarEventos(con);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo contar el dataset de trabajo.", ex);
        }
    }

    /** SHA-256 lógico del dataset, con el mismo formato que el snapshot del paquete forense. */
    public String calcularHashLogicoDatasetActual() {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Same computation used inside transactions, run here on a separate connection.
            return calcularHashLogicoDataset(con);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo calcular el hash lógico del dataset.", ex);
        }
    }

    /** Lanza, después de registrar el incidente, si el dataset cambió sin una operación autorizada. */
    public void verificarIntegridadDatasetSesionActiva() {
        // The returned state is discarded; only the exception matters to callers.
        verificarYObtenerEstadoDatasetSesionActiva();
    }

    public EstadoDatasetVerificado verificarYObtenerEstadoDatasetSesionActiva() {
        return verificarYObtenerEstadoDatasetSesionActiva(null, null);
    }

    /** Verificación con avance (procesados, total) y cancelación opcionales. */
    public EstadoDatasetVerificado verificarYObtenerEstadoDatasetSesionActiva(
            BiConsumer<Integer, Integer> observador, BooleanSupplier cancelacion) {
        SesionModoForense sesion = obtenerSesionActiva();
        if (sesion == null) {
            // No open session yields the inactive result instead of an exception.
            return EstadoDatasetVerificado.inactivo();
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // The count is the total reported to the observer and the row count of the result.
                int total = contarEventos(con);
                // Cancellation raises CancellationException. That runtime exception reaches the
                // caller unchanged after the rollback.
                String hash = calcularHash(con, CONSULTA_DATASET, null, observador, cancelacion, total);
                // On a mismatch the incident is committed and an exception is thrown, so the
                // rollback in the catch below has nothing left to undo.
                exigirIntegridadDataset(con, sesion, hash);
                // When the dataset is intact nothing was written; the commit only ends the read
                // transaction.
                con.commit();
                return new EstadoDatasetVerificado(sesion, total, hash);
            } catch (SQLException | RuntimeException ex) {
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo verificar el dataset de la sesión forense.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo verificar el dataset de la sesión forense.", ex);
        }
    }

    /** Validación final de un lote: recorre todo el dataset informando el avance, sin cancelación. */
    public EstadoDatasetVerificado verificarYObtenerEstadoDatasetSesionActivaExhaustivo(
            BiConsumer<Integer, Integer> observador) {
        // No cancellation supplier is passed, so the whole dataset is always read.
        return verificarYObtenerEstadoDatasetSesionActiva(observador, null);
    }

    /**
     * Compara el dataset con el último estado autorizado. Si difiere, registra una única vez el
     * incidente y su operación (que documenta el estado encontrado sin autorizarlo) y devuelve
     * false. No confirma la transacción.
     */
    private boolean controlarIntegridadDatasetNoAutorizada(Connection con, SesionModoForense sesion,
                                                           String hashActual) throws SQLException {
        long idSesion = sesion.getIdSesion();
        // The reference state is the after hash of the newest authorized operation, or the
        // session's initial hash when there is none yet.
        String autorizado = obtenerUltimoHashDatasetAutorizado(con, idSesion);
        if (autorizado == null) {
            autorizado = texto(sesion.getHashDatasetInicial());
        }
        // Case-insensitive, so uppercase and lowercase hex of the same hash match.
        if (autorizado.equalsIgnoreCase(hashActual)) {
            return true;
        }
        // The incident is written only once per unexplained state. Example: reference H1, current
        // H2, newest operation ending at H1, so an incident and a link from H1 to H2 are written.
        // On the next call the newest after hash is H2 and nothing new is written, though false is
        // still returned. A later change to H3 writes a second incident.
        String documentado = obtenerUltimoHashDatasetDocumentado(con, idSesion);
        if (!hashActual.equalsIgnoreCase(texto(documentado))) {
            String descripcion = "El dataset de la sesión fue modificado fuera de una operación forense autorizada.";
            long idIncidente = insertarIncidente(con, idSesion, "DATASET_MODIFICADO_SIN_OPERACION_AUTORIZADA",
                    descripcion, autorizado, hashActual,
                    "Se preserva el estado encontrado; la sesión debe cerrarse documentando el incidente.");
            ResultadoInsercionOperacion operacion = registrarOperacion(con, sesion, "INCIDENTE_INTEGRIDAD_DATASET",
                    descripcion + " Hash esperado=" + autorizado + "; hash obtenido=" + hashActual + ".",
                    "Control de integridad del dataset", null,
                    documentado == null ? hashActual : documentado, hashActual);
            // The incident row is inserted first, then pointed at the operation that documents it.
            vincularIncidente(con, idIncidente, operacion.getIdOperacion());
        }
        // Returns false whenever the current hash differs from the reference, whether or not a new
        // incident was written.
        return false;
    }

    /** Último hash de dataset que una operación autorizada dejó como estado de referencia. */
    private String obtenerUltimoHashDatasetAutorizado(Connection con, long idSesion) throws SQLException {
        // Excludes exactly the types in OPERACIONES_SIN_AUTORIZACION, plus blank after hashes. A
        // type added to only one of the two lists would let an incident-like operation become the
        // reference, or make a documental type refusable.
        String sql = "SELECT hash_dataset_despues FROM operaciones_forenses "
                + "WHERE id_sesion = ? "
                + "AND tipo_operacion <> 'INCIDENTE_INTEGRIDAD_DATASET' "
                + "AND tipo_operacion <> 'OPERACION_BLOQUEADA' "
                + "AND tipo_operacion <> 'OPERACION_NO_PERMITIDA' "
                + "AND tipo_operacion <> 'IMPORTACION_FUENTE_FALLIDA' "
                + "AND tipo_operacion <> 'REANUDACION_APLICACION' "
                + "AND tipo_operacion <> 'CIERRE_CONTROLADO_APLICACION' "
                + "AND tipo_operacion <> 'CIERRE_APLICACION_NO_CONFIRMADO' "
                + "AND hash_dataset_despues IS NOT NULL "
                + "AND trim(hash_dataset_despues) <> '' "
                + "ORDER BY id_operacion DESC LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                // null when no row qualifies, which lets the caller fall back to the session's
                // initial hash.
                return rs.next() ? texto(rs.getString(1)) : null;
            }
        }
    }

    /** Estado del dataset documentado por la última operación, sea cual sea su tipo. */
    private String obtenerUltimoHashDatasetDocumentado(Connection con, long idSesion) throws SQLException {
        // Unlike the authorized lookup, this includes every type and blank values; texto maps a
        // null column to "".
        try (PreparedStatement ps = con.prepareStatement("SELECT hash_dataset_despues FROM operaciones_forenses "
                + "WHERE id_sesion = ? ORDER BY id_operacion DESC LIMIT 1;")) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? texto(rs.getString(1)) : null;
            }
        }
    }

    private boolean existenIncidentesCriticos(Connection con, long idSesion) throws SQLException {
        // Only unresolved rows with severity CRITICA count. Every row from insertarIncidente
        // qualifies until something marks it resolved.
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM incidentes_integridad "
                + "WHERE id_sesion = ? AND resuelto = 0 AND severidad = 'CRITICA' LIMIT 1;")) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private IllegalStateException incidenteIntegridad(String hashObtenido) {
        // Only builds the exception shared by exigirIntegridadDataset and
        // registrarOperacionDocumental; it does not throw it.
        return new IllegalStateException("INCIDENTE CRÍTICO DE INTEGRIDAD: el dataset de la sesión forense cambió "
                + "fuera de una operación autorizada (hash obtenido=" + hashObtenido + "). El incidente quedó "
                + "registrado; las operaciones quedan bloqueadas y la sesión debe finalizarse.");
    }

    /** Si el dataset cambió sin una operación autorizada, confirma el incidente registrado y lanza. */
    private void exigirIntegridadDataset(Connection con, SesionModoForense sesion, String hashActual)
            throws SQLException {
        // The commit keeps the incident and its link even though the caller's catch then rolls
        // back, and anything written earlier in the same transaction is committed with it.
        if (!controlarIntegridadDatasetNoAutorizada(con, sesion, hashActual)) {
            con.commit();
            throw incidenteIntegridad(hashActual);
        }
    }

    // ── Importaciones ─────────────────────────────────────────────────────

    /**
     * Registra la fuente (y sus hijas), la operación de importación y el sello de la importación
     * operativa en una sola transacción.
     */
    public RegistroOperacionImportacionForense registrarImportacionForense(PreparacionImportacionForense preparacion,
                                                                          ResultadoImportacionForense resultado,
                                                                          Long idImportacionOperativa) {
        // Without an active preparation nothing is recorded and null is returned, so callers
        // outside a session need no check of their own.
        if (preparacion == null || !preparacion.isActiva()) {
            return null;
        }
        if (preparacion.getFuentePrincipal() == null || preparacion.getSesion() == null) {
            throw new IllegalArgumentException("La preparación forense no identifica la sesión o la fuente.");
        }
        // A missing result is replaced by an empty ResultadoImportacionForense, whose values then
        // fill the source.
        ResultadoImportacionForense r = resultado == null ? new ResultadoImportacionForense() : resultado;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // The preparation must still belong to the open session; if another session was
                // opened since, the registration is refused.
                SesionModoForense sesion = exigirMismaSesion(con, preparacion.getSesion().getIdSesion());
                long idSesion = sesion.getIdSesion();
                // The imported rows are already in eventos_celda, so count and hash here are the
                // after state. The before values come from the preparation.
                int cantidadDespues = contarEventos(con);
                String hashDespues = calcularHashLogicoDataset(con);
                String fechaFin = ahora();

                FuenteForense principal = preparacion.getFuentePrincipal();
                principal.setIdSesion(idSesion);
                principal.setCausaSesion(sesion.getNumeroCausaExpediente());
                principal.setEstadoProcesamiento(r.getEstado());
                principal.setResultadoProcesamiento(r.getResultado());
                principal.setFechaHoraFin(fechaFin);
                principal.setCantidadArchivosProcesados(r.getCantidadArchivosProcesados());
                principal.setCantidadArchivosIgnorados(r.getCantidadArchivosIgnorados());
                principal.setCantidadArchivosRechazados(r.getCantidadArchivosRechazados());
                principal.setCantidadArchivosError(r.getCantidadArchivosError());
                principal.setCantidadRegistrosAntes(preparacion.getCantidadRegistrosAntes());
                principal.setCantidadRegistrosImportados(r.getCantidadRegistrosImportados());
                principal.setCantidadRegistrosDespues(cantidadDespues);
                principal.setHashDatasetAntes(preparacion.getHashDatasetAntes());
                principal.setHashDatasetDespues(hashDespues);
                principal.setModoIncorporacion(r.getModoIncorporacion());
                principal.setCausaDeclaradaFuente(r.getCausaDeclaradaFuente());
                principal.setValidacionCausa(r.getValidacionCausa());
                principal.setMotivoExcepcionCausa(r.getMotivoExcepcionCausa());
                principal.setDatosTecnicos(r.getDatosTecnicos());
                principal.setObservaciones(r.construirObservaciones());

                // A source that already has an id keeps it; otherwise it is inserted here.
                long idFuente = principal.getIdFuente() == null
                        ? fuenteForenseDAO.insertar(con, principal) : principal.getIdFuente();
                principal.setIdFuente(idFuente);
                List<FuenteForense> hijasNuevas = new ArrayList<>();
                // null children and children that already have an id are skipped; only the rest
                // are inserted under the principal source.
                for (FuenteForense hija : preparacion.getFuentesHijas()) {
                    if (hija != null && hija.getIdFuente() == null) {
                        hija.setIdSesion(idSesion);
                        hijasNuevas.add(hija);
                    }
                }
                fuenteForenseDAO.insertarHijas(con, idFuente, hijasNuevas);
                fuenteForenseDAO.actualizarResultado(con, principal);

                // PARCIAL, RECHAZADO, and ERROR or CANCELADO map to distinct types. Only the
                // failed type is in OPERACIONES_SIN_AUTORIZACION, so every other outcome makes
                // hashDespues the new reference state.
                String tipoOperacion = tipoOperacionImportacion(r.getEstado());
                String detalle = "Fuente=" + texto(principal.getNombreFuente())
                        + "; tipo=" + texto(principal.getTipoFuente())
                        + "; hash archivo=" + texto(principal.getHashSha256())
                        + "; hash conjunto=" + texto(principal.getHashConjuntoSha256())
                        + "; estado=" + r.getEstado().name()
                        + "; modo=" + texto(r.getModoIncorporacion())
                        + "; registros antes=" + preparacion.getCantidadRegistrosAntes()
                        + "; importados=" + r.getCantidadRegistrosImportados()
                        + "; después=" + cantidadDespues
                        + "; archivos procesados=" + r.getCantidadArchivosProcesados()
                        + "; rechazados=" + r.getCantidadArchivosRechazados()
                        + "; ignorados=" + r.getCantidadArchivosIgnorados()
                        + "; error=" + r.getCantidadArchivosError()
                        + (idImportacionOperativa == null ? "" : "; id_importacion=" + idImportacionOperativa);
                // Links the preparation's before hash to the current one, with the import result
                // text stored as the motivo.
                ResultadoInsercionOperacion operacion = registrarOperacion(con, sesion, tipoOperacion, detalle,
                        r.getResultado(), idFuente, preparacion.getHashDatasetAntes(), hashDespues);
                fuenteForenseDAO.vincularOperacion(con, idFuente, operacion.getIdOperacion());
                // The operational import is sealed only for a positive id.
                if (idImportacionOperativa != null && idImportacionOperativa > 0L) {
                    sellarImportacionOperativa(con, idImportacionOperativa, idFuente, operacion.getIdOperacion());
                }
                // Ties the audits recorded during the import to this link, inside the same
                // transaction.
                ServicioAtomicidadImportacionForense.vincularAuditoriasIntermediasAlSello(con, preparacion,
                        idSesion, operacion.getIdOperacion(), operacion.getHashOperacion());
                servicioAuditoria.registrarForense(con, "MODO_FORENSE", tipoOperacion, detalle,
                        r.getCantidadRegistrosImportados(), sesion.getModoOperacion(), idSesion,
                        operacion.getIdOperacion(), operacion.getHashOperacion());
                con.commit();

                // Built after the commit, so the caller only receives ids that were actually
                // stored.
                RegistroOperacionImportacionForense registro = new RegistroOperacionImportacionForense();
                registro.setIdFuentePrincipal(idFuente);
                registro.setIdOperacion(operacion.getIdOperacion());
                registro.setHashOperacion(operacion.getHashOperacion());
                registro.setHashResultante(operacion.getHashResultante());
                return registro;
            } catch (Exception ex) {
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo registrar la importación en la cadena forense.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar la importación en la cadena forense.", ex);
        }
    }

    private void sellarImportacionOperativa(Connection con, long idImportacion, long idFuente, long idOperacion)
            throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("UPDATE importaciones SET estado = 'COMPLETADA', "
                + "id_fuente_forense = ?, id_operacion_forense = ? WHERE id_importacion = ?;")) {
            ps.setLong(1, idFuente);
            ps.setLong(2, idOperacion);
            ps.setLong(3, idImportacion);
            // Exactly one row must change. An unknown id throws a SQLException and rolls back the
            // whole registration, including the chain link.
            if (ps.executeUpdate() != 1) {
                throw new SQLException("No existe la importación operativa " + idImportacion + " para el sello forense.");
            }
        }
    }

    private String tipoOperacionImportacion(EstadoFuenteForense estado) {
        // For example, ERROR and CANCELADO both give IMPORTACION_FUENTE_FALLIDA, and any state not
        // tested here gives IMPORTACION_FUENTE.
        if (estado == EstadoFuenteForense.PARCIAL) {
            return "IMPORTACION_FUENTE_PARCIAL";
        }
        if (estado == EstadoFuenteForense.RECHAZADO) {
            return "IMPORTACION_FUENTE_RECHAZADA";
        }
        if (estado == EstadoFuenteForense.ERROR || estado == EstadoFuenteForense.CANCELADO) {
            return "IMPORTACION_FUENTE_FALLIDA";
        }
        return "IMPORTACION_FUENTE";
    }

    /** Incidente crítico cuando la compensación de una importación no pudo documentarse. */
    public void registrarIncidenteAtomicidadImportacion(PreparacionImportacionForense preparacion, String detalle) {
        if (preparacion == null || !preparacion.isActiva()) {
            return;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                // Reads the session directly and throws when none is open; the binding is still
                // verified by registrarOperacion.
                SesionModoForense sesion = sesionModoForenseDAO.obtenerSesionActiva(con);
                if (sesion == null) {
                    throw new IllegalStateException("No existe una sesión forense activa para registrar el incidente.");
                }
                String hashActual = calcularHashLogicoDataset(con);
                String documentado = obtenerUltimoHashDatasetDocumentado(con, sesion.getIdSesion());
                // The incident compares the preparation's before hash with the current one, while
                // the link starts from the last documented state. The link type is excluded from
                // authorization, so the current state does not become the reference.
                long idIncidente = insertarIncidente(con, sesion.getIdSesion(), "ATOMICIDAD_IMPORTACION",
                        texto(detalle), preparacion.getHashDatasetAntes(), hashActual,
                        "Revisar la importación antes de emitir el paquete forense.");
                ResultadoInsercionOperacion operacion = registrarOperacion(con, sesion,
                        "INCIDENTE_INTEGRIDAD_DATASET", "Incidente de atomicidad de importación. " + texto(detalle),
                        "Atomicidad de importación", null,
                        documentado == null ? hashActual : documentado, hashActual);
                vincularIncidente(con, idIncidente, operacion.getIdOperacion());
                con.commit();
            } catch (Exception ex) {
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo registrar el incidente de atomicidad de la importación.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar el incidente de atomicidad de la importación.", ex);
        }
    }

    // ── Exportaciones ─────────────────────────────────────────────────────

    /** Registra una exportación como un lote de un elemento (copia controlada, SHA-256 y cadena). */
    public RegistroExportacionForense registrarExportacionForense(PreparacionExportacionForense preparacion,
                                                                  ResultadoExportacionForense resultado) {
        if (preparacion == null || !preparacion.isActiva()) {
            return null;
        }
        // The preparation and result are wrapped as one-element lists, and the single record
        // returned is taken.
        return new ServicioRegistroLoteExportacionForense()
                .registrarAtomico(Collections.singletonList(preparacion), Collections.singletonList(resultado))
                .get(0);
    }

    /** La línea canónica ALCANCE_EXPORTACION_V1 de un detalle de exportación; vacío si no la tiene. */
    private String extraerDetalleAlcanceExportacion(String detalle) {
        // Splits on any line break and trims each line. It returns the first line starting with
        // the prefix, and null input or no match gives "".
        for (String linea : (detalle == null ? "" : detalle).split("\\R")) {
            if (linea.trim().startsWith("ALCANCE_EXPORTACION_V1")) return linea.trim();
        }
        return "";
    }

    // ── Validaciones y revisión de datos ──────────────────────────────────

    /** Registra una validación que no modifica el dataset; null sin sesión activa. */
    public ResultadoRegistroValidacionForense registrarValidacionForense(SolicitudRegistroValidacionForense solicitud) {
        if (solicitud == null) {
            throw new IllegalArgumentException("La solicitud de validación forense es obligatoria.");
        }
        SesionModoForense sesion = obtenerSesionActiva();
        if (sesion == null) {
            // No session means nothing to record, so null is returned.
            return null;
        }
        Path reporte = null;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                SesionModoForense actual = exigirMismaSesion(con, sesion.getIdSesion());
                String hashActual = calcularHashLogicoDataset(con);
                // Integrity is enforced before the report is written, so a refused validation
                // leaves no report file.
                exigirIntegridadDataset(con, actual, hashActual);
                // Written before the link, so its SHA-256 can go into the chain. It is deleted
                // again if anything later fails.
                reporte = escribirReporteValidacion(actual, solicitud);
                // Before and after are the same hash, because a plain validation does not change
                // the dataset.
                ResultadoRegistroValidacionForense registro =
                        registrarValidacionEnTransaccion15DO(con, actual, solicitud, reporte, hashActual, hashActual);
                con.commit();
                return registro;
            } catch (Exception ex) {
                hacerRollback(con, ex);
                // Runs after the rollback, so the report of a validation that was not committed is
                // removed.
                eliminarReporteNoConfirmado15DO(reporte);
                throw comoRuntime("No se pudo registrar la validación forense.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar la validación forense.", ex);
        }
    }

    /**
     * REVISAR en sesión forense: aplica las correcciones, sella la validación y confirma ambas en
     * una misma transacción. Ante cualquier falla revierte todo y elimina el reporte escrito.
     */
    public ResultadoRevisionAtomica aplicarRevisionDatosAtomica(ServicioRevisionEventosSQLite servicio,
                                                                ServicioRevisionEventosSQLite.Analisis analisis,
                                                                Long idSesionInicial,
                                                                String hashInicial,
                                                                SolicitudRegistroValidacionForense solicitud,
                                                                BiFunction<String, List<CambioRevisionForense>, String> constructorReporte,
                                                                BooleanSupplier cancelacion) {
        if (servicio == null || analisis == null || solicitud == null || constructorReporte == null) {
            throw new IllegalArgumentException("La revisión forense está incompleta.");
        }
        SesionModoForense sesion = obtenerSesionActiva();
        // The session must be the one in which the analysis was prepared. Any other session, or
        // none, is refused before a connection is opened.
        if (sesion == null || !Objects.equals(sesion.getIdSesion(), idSesionInicial)) {
            throw new IllegalStateException("La sesión forense cambió antes de aplicar las correcciones.");
        }
        Path reporte = null;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                String hashActual = calcularHashLogicoDataset(con);
                String autorizado = obtenerUltimoHashDatasetAutorizado(con, sesion.getIdSesion());
                // The dataset must still match both the hash the analysis was made on and the last
                // authorized hash. A null authorized hash becomes "" and is refused as well.
                if (!hashActual.equalsIgnoreCase(texto(hashInicial))
                        || !hashActual.equalsIgnoreCase(texto(autorizado))) {
                    throw new IllegalStateException("El dataset cambió desde la revisión o no coincide con el último "
                            + "estado autorizado de la sesión. No se aplicaron correcciones.");
                }
                // The corrections run on this connection, so the rollback below undoes them too.
                List<CambioRevisionForense> cambios = servicio.aplicarEnTransaccion(con, analisis, cancelacion);
                String hashFinal = calcularHashLogicoDataset(con);
                solicitud.setCambiosAplicados(cambios);
                solicitud.setCantidadCorreccionesAplicadas(cambios.size());
                // The report builder receives the post-correction hash and the applied changes, so
                // the report describes the state being sealed.
                solicitud.setContenidoReporte(constructorReporte.apply(hashFinal, cambios));
                reporte = escribirReporteValidacion(sesion, solicitud);
                ResultadoRegistroValidacionForense registro =
                        registrarValidacionEnTransaccion15DO(con, sesion, solicitud, reporte, hashActual, hashFinal);
                con.commit();
                return new ResultadoRevisionAtomica(cambios, registro);
            } catch (Exception ex) {
                // Cancellation or any other failure undoes corrections, link and rows alike, and
                // the written report is then deleted.
                hacerRollback(con, ex);
                eliminarReporteNoConfirmado15DO(reporte);
                throw comoRuntime("No se aplicó la revisión forense; la Base de Datos Local quedó sin cambios.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo abrir la Base de Datos Local para la revisión forense.", ex);
        }
    }

    /** Operación, validación, modificaciones y auditoría sobre la transacción del llamador. */
    private ResultadoRegistroValidacionForense registrarValidacionEnTransaccion15DO(
            Connection con, SesionModoForense sesion, SolicitudRegistroValidacionForense solicitud,
            Path reporte, String hashDatasetAntes, String hashDatasetDespues) throws SQLException {
        // The report hash is lowercase hex. With no report, name, path and hash are all "".
        String hashReporte = reporte == null ? ""
                : servicioHashForense.calcularSha256Archivo(reporte.toFile()).toLowerCase(Locale.ROOT);
        String nombreReporte = reporte == null ? "" : reporte.getFileName().toString();
        // The validation type, trimmed and uppercased, becomes the operation type in the chain; a
        // blank type defaults to REVISION_DATOS.
        String tipoOperacion = texto(solicitud.getTipoValidacion()).isEmpty()
                ? "REVISION_DATOS" : texto(solicitud.getTipoValidacion()).toUpperCase(Locale.ROOT);
        String detalle = "Validación forense. tipo=" + tipoOperacion
                + "; resultado=" + texto(solicitud.getResultado())
                + "; acción=" + texto(solicitud.getAccionUsuario())
                + "; evaluados=" + solicitud.getCantidadRegistrosEvaluados()
                + "; válidos=" + solicitud.getCantidadRegistrosValidos()
                + "; observaciones=" + solicitud.getCantidadObservaciones()
                + "; errores=" + solicitud.getCantidadErrores()
                + "; correcciones propuestas=" + solicitud.getCantidadCorreccionesPropuestas()
                + "; correcciones aplicadas=" + solicitud.getCambiosAplicados().size()
                + "; exclusiones propuestas=" + solicitud.getCantidadEliminacionesPropuestas()
                + "; reporte=" + nombreReporte + "; hash reporte=" + hashReporte;
        // The link's motivo is the user's action.
        ResultadoInsercionOperacion operacion = registrarOperacion(con, sesion, tipoOperacion, detalle,
                texto(solicitud.getAccionUsuario()), null, hashDatasetAntes, hashDatasetDespues);
        // One timestamp is shared by the validation row and all of its modification rows.
        String fecha = ahora();
        long idValidacion = insertarValidacionForense(con, sesion, operacion.getIdOperacion(), solicitud,
                tipoOperacion, fecha, nombreReporte, reporte, hashReporte, hashDatasetAntes, hashDatasetDespues);
        insertarModificacionesRevision(con, sesion, operacion.getIdOperacion(), solicitud.getCambiosAplicados(), fecha);
        servicioAuditoria.registrarForense(con, "MODO_FORENSE", tipoOperacion, detalle,
                solicitud.getCantidadRegistrosEvaluados(), sesion.getModoOperacion(), sesion.getIdSesion(),
                operacion.getIdOperacion(), operacion.getHashOperacion());

        ResultadoRegistroValidacionForense registro = new ResultadoRegistroValidacionForense();
        registro.setIdOperacion(operacion.getIdOperacion());
        registro.setIdValidacion(idValidacion);
        registro.setHashOperacion(operacion.getHashOperacion());
        registro.setHashResultante(operacion.getHashResultante());
        registro.setNombreReporte(nombreReporte);
        registro.setRutaReporte(reporte == null ? "" : reporte.toAbsolutePath().toString());
        registro.setHashReporteSha256(hashReporte);
        registro.setHashDatasetAntes(hashDatasetAntes);
        registro.setHashDatasetDespues(hashDatasetDespues);
        return registro;
    }

    private long insertarValidacionForense(Connection con, SesionModoForense sesion, long idOperacion,
                                           SolicitudRegistroValidacionForense solicitud, String tipo,
                                           String fecha, String nombreReporte, Path reporte, String hashReporte,
                                           String hashDatasetAntes, String hashDatasetDespues) throws SQLException {
        String sql = "INSERT INTO validaciones_forenses (id_sesion, id_operacion, tipo_validacion, resultado, "
                + "accion_usuario, detalle, cantidad_observaciones, cantidad_registros_evaluados, "
                + "cantidad_registros_validos, cantidad_errores, cantidad_correcciones_propuestas, "
                + "cantidad_correcciones_aplicadas, cantidad_eliminaciones_propuestas, fecha_hora_inicio, "
                + "fecha_hora_fin, fecha_hora, nombre_reporte, ruta_reporte, hash_reporte_sha256, "
                + "hash_dataset_antes, hash_dataset_despues, usuario_sistema, equipo) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, sesion.getIdSesion());
            ps.setLong(2, idOperacion);
            ps.setString(3, tipo);
            // A blank result is stored as SIN_RESULTADO.
            ps.setString(4, texto(solicitud.getResultado()).isEmpty() ? "SIN_RESULTADO" : solicitud.getResultado());
            ps.setString(5, solicitud.getAccionUsuario());
            ps.setString(6, solicitud.getDetalle());
            ps.setInt(7, solicitud.getCantidadObservaciones());
            ps.setInt(8, solicitud.getCantidadRegistrosEvaluados());
            ps.setInt(9, solicitud.getCantidadRegistrosValidos());
            ps.setInt(10, solicitud.getCantidadErrores());
            ps.setInt(11, solicitud.getCantidadCorreccionesPropuestas());
            // The applied count comes from the list size, not from a separate counter in the
            // request.
            ps.setInt(12, solicitud.getCambiosAplicados().size());
            ps.setInt(13, solicitud.getCantidadEliminacionesPropuestas());
            // Start, end and record time all get the single timestamp, because the validation is
            // recorded in one step.
            ps.setString(14, fecha);
            ps.setString(15, fecha);
            ps.setString(16, fecha);
            ps.setString(17, nombreReporte);
            ps.setString(18, reporte == null ? "" : reporte.toAbsolutePath().toString());
            ps.setString(19, hashReporte);
            ps.setString(20, hashDatasetAntes);
            ps.setString(21, hashDatasetDespues);
            ps.setString(22, sesion.getUsuarioSistema());
            ps.setString(23, sesion.getEquipo());
            ps.executeUpdate();
            try (ResultSet claves = ps.getGeneratedKeys()) {
                if (claves.next()) {
                    return claves.getLong(1);
                }
            }
        }
        // Reached only when no generated key came back; the caller's rollback then removes the
        // inserted row.
        throw new SQLException("La Base de Datos no devolvió el ID de la validación forense insertada.");
    }

    /** Cada corrección aplicada queda con su valor anterior y nuevo, por id_evento. */
    private void insertarModificacionesRevision(Connection con, SesionModoForense sesion, long idOperacion,
                                                List<CambioRevisionForense> cambios, String fecha)
            throws SQLException {
        // No changes means no rows are written.
        if (cambios == null || cambios.isEmpty()) {
            return;
        }
        String sql = "INSERT INTO modificaciones_forenses (id_sesion, id_operacion, id_evento, orden_fila, columna, "
                + "valor_anterior, valor_nuevo, motivo, fecha_hora, usuario_sistema, equipo) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (CambioRevisionForense cambio : cambios) {
                // null entries are skipped, so the batch may hold fewer rows than the list.
                if (cambio == null) {
                    continue;
                }
                ps.setLong(1, sesion.getIdSesion());
                ps.setLong(2, idOperacion);
                // A change without an event id stores SQL NULL in id_evento.
                if (cambio.getIdEvento() == null) {
                    ps.setNull(3, Types.INTEGER);
                } else {
                    ps.setInt(3, cambio.getIdEvento());
                }
                ps.setInt(4, cambio.getOrdenFila());
                ps.setString(5, texto(cambio.getNombreColumna()).isEmpty() ? "SIN_COLUMNA" : cambio.getNombreColumna());
                ps.setString(6, cambio.getValorAnterior());
                ps.setString(7, cambio.getValorNuevo());
                ps.setString(8, texto(cambio.getMotivo()).isEmpty() ? "Corrección de revisión" : cambio.getMotivo());
                ps.setString(9, fecha);
                ps.setString(10, sesion.getUsuarioSistema());
                ps.setString(11, sesion.getEquipo());
                ps.addBatch();
            }
            // All rows go in one batch inside the caller's transaction.
            ps.executeBatch();
        }
    }

    /** Copia controlada del reporte en ~/BELDELOR/Soporte/Forense/&lt;sesión&gt;/Validaciones. */
    private Path escribirReporteValidacion(SesionModoForense sesion, SolicitudRegistroValidacionForense solicitud)
            throws IOException {
        // The session UUID and the suggested name are both sanitized: every character other than
        // letters, digits, dot, underscore or hyphen becomes "_". For example, "informe final.txt"
        // becomes "informe_final.txt".
        Path carpeta = GestorBasesLocales.carpetaSoporte().resolve("Forense")
                .resolve(texto(sesion.getUuidSesion()).replaceAll("[^A-Za-z0-9._-]", "_"))
                .resolve("Validaciones");
        Files.createDirectories(carpeta);
        String nombre = texto(solicitud.getNombreReporteSugerido()).replaceAll("[^A-Za-z0-9._-]", "_");
        // The millisecond stamp is prefixed to the name, and a blank suggested name uses the
        // default file name.
        Path destino = carpeta.resolve(LocalDateTime.now().format(MARCA_ARCHIVO) + "_"
                + (nombre.isEmpty() ? "BELDELOR_Validacion.txt" : nombre));
        // CREATE_NEW fails instead of overwriting an existing file, and null content writes an
        // empty file.
        Files.writeString(destino, solicitud.getContenidoReporte() == null ? "" : solicitud.getContenidoReporte(),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        return destino;
    }

    /** Un reporte escrito para una transacción revertida no debe quedar como evidencia. */
    private void eliminarReporteNoConfirmado15DO(Path reporte) {
        // Nothing was written when the failure came before the report step.
        if (reporte == null) {
            return;
        }
        try {
            Files.deleteIfExists(reporte);
        } catch (IOException ignorado) {
            // La falla original es la que se informa.
        }
    }

    // ── Continuidad analítica ─────────────────────────────────────────────

    /** Persiste el análisis calculado para su reanudación y lo documenta como ANALISIS_CALCULADO. */
    public void registrarAnalisisCalculadoParaContinuidad(String idAnalisis, String hashUniverso, long registros,
                                                          String hashConfiguracion, String configuracionPersistida,
                                                          String versionMotor, String origenUniverso,
                                                          String fuentesOtras) {
        SesionModoForense sesion = obtenerSesionActiva();
        // Returns silently without a session or with a blank analysis id.
        if (sesion == null || texto(idAnalisis).isEmpty()) {
            return;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                SesionModoForense actual = exigirMismaSesion(con, sesion.getIdSesion());
                String hashActual = calcularHashLogicoDataset(con);
                // Integrity is enforced first, so an unexplained dataset blocks persisting the
                // analysis.
                exigirIntegridadDataset(con, actual, hashActual);
                String fecha = ahora();
                int filas;
                // Update first. An existing row only gets its continuity fields; its universe
                // hash, count and state are left as they were.
                try (PreparedStatement ps = con.prepareStatement("UPDATE analisis_integridad_forense SET "
                        + "id_sesion_forense = ?, configuracion_persistida = ?, version_motor_analitico = ?, "
                        + "estado_reanudacion = 'ACTIVO', fecha_persistencia_continuidad = ? WHERE id_analisis = ?;")) {
                    ps.setLong(1, actual.getIdSesion());
                    ps.setString(2, configuracionPersistida);
                    ps.setString(3, versionMotor);
                    ps.setString(4, fecha);
                    ps.setString(5, idAnalisis);
                    filas = ps.executeUpdate();
                }
                // No row matched, so the analysis is inserted as VIGENTE with ACTIVO continuity.
                // Together with the update, this is an insert-or-update keyed by id_analisis.
                if (filas == 0) {
                    try (PreparedStatement ps = con.prepareStatement("INSERT INTO analisis_integridad_forense ("
                            + "id_analisis, fecha_calculo, estado, hash_universo, cantidad_registros, origen_universo, "
                            + "fuentes_otras, hash_configuracion, motivo_estado, id_sesion_forense, "
                            + "configuracion_persistida, version_motor_analitico, estado_reanudacion, "
                            + "fecha_persistencia_continuidad) VALUES (?, ?, 'VIGENTE', ?, ?, ?, ?, ?, '', ?, ?, ?, "
                            + "'ACTIVO', ?);")) {
                        ps.setString(1, idAnalisis);
                        ps.setString(2, fecha);
                        ps.setString(3, texto(hashUniverso));
                        ps.setLong(4, registros);
                        ps.setString(5, texto(origenUniverso));
                        ps.setString(6, fuentesOtras);
                        ps.setString(7, texto(hashConfiguracion));
                        ps.setLong(8, actual.getIdSesion());
                        ps.setString(9, configuracionPersistida);
                        ps.setString(10, versionMotor);
                        ps.setString(11, fecha);
                        ps.executeUpdate();
                    }
                }
                String detalle = "Análisis calculado y persistido para continuidad. id_analisis=" + idAnalisis
                        + " | HASH_UNIVERSO=" + texto(hashUniverso) + " | REGISTROS=" + registros
                        + " | HASH_CONFIGURACION=" + texto(hashConfiguracion) + " | MOTOR=" + texto(versionMotor)
                        + " | ORIGEN=" + texto(origenUniverso) + " | FUENTES_OTRAS=" + texto(fuentesOtras) + ".";
                // Records the same hash before and after; since the dataset was just verified, the
                // reference state stays the same.
                registrarOperacion(con, actual, "ANALISIS_CALCULADO", detalle, "Continuidad analítica", null,
                        hashActual, hashActual);
                con.commit();
            } catch (Exception ex) {
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo persistir el análisis para su continuidad forense.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo persistir el análisis para su continuidad forense.", ex);
        }
    }

    public void registrarAnalisisReanudado(String idAnalisis, String detalle) {
        registrarEstadoContinuidadAnalitica(idAnalisis, "REANUDADO", "ANALISIS_REANUDADO", detalle);
    }

    /** El análisis no puede reanudarse; sus productos ya materializados se preservan. */
    public void registrarAnalisisNoReanudable(String idAnalisis, String detalle) {
        registrarEstadoContinuidadAnalitica(idAnalisis, "NO_REANUDABLE", "ANALISIS_NO_REANUDABLE", detalle);
    }

    private void registrarEstadoContinuidadAnalitica(String idAnalisis, String estado, String tipoOperacion,
                                                     String detalle) {
        SesionModoForense sesion = obtenerSesionActiva();
        // Unlike registrarAnalisisCalculadoParaContinuidad, a missing session is an error here.
        if (sesion == null) {
            throw new IllegalStateException("No existe una sesión forense activa para documentar la continuidad analítica.");
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                SesionModoForense actual = exigirMismaSesion(con, sesion.getIdSesion());
                String hashActual = calcularHashLogicoDataset(con);
                exigirIntegridadDataset(con, actual, hashActual);
                // The update is limited to the open session, so an analysis persisted under
                // another session is refused.
                try (PreparedStatement ps = con.prepareStatement("UPDATE analisis_integridad_forense SET "
                        + "estado_reanudacion = ?, fecha_ultima_reanudacion = ?, detalle_reanudacion = ? "
                        + "WHERE id_analisis = ? AND id_sesion_forense = ?;")) {
                    ps.setString(1, estado);
                    ps.setString(2, ahora());
                    ps.setString(3, texto(detalle));
                    ps.setString(4, texto(idAnalisis));
                    ps.setLong(5, actual.getIdSesion());
                    // Exactly one row must change; zero means the analysis is not persisted for
                    // this session.
                    if (ps.executeUpdate() != 1) {
                        throw new IllegalStateException("El análisis " + idAnalisis
                                + " no está persistido para la sesión forense activa.");
                    }
                }
                registrarOperacion(con, actual, tipoOperacion, "id_analisis=" + texto(idAnalisis) + ". " + texto(detalle),
                        "Continuidad analítica", null, hashActual, hashActual);
                con.commit();
            } catch (Exception ex) {
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo documentar la continuidad analítica.", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo documentar la continuidad analítica.", ex);
        }
    }

    // ── Cadena de operaciones ─────────────────────────────────────────────

    /**
     * Registra una operación que no modifica el dataset. Verifica antes la integridad: si está
     * comprometida, sólo las operaciones que no autorizan un estado de referencia pueden
     * documentarse; las demás se rechazan.
     */
    private boolean registrarOperacionDocumental(String tipoOperacion, String detalle, String motivo) {
        SesionModoForense sesion = obtenerSesionActiva();
        // Without a session nothing is recorded and false is returned.
        if (sesion == null) {
            return false;
        }
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try {
                SesionModoForense actual = exigirMismaSesion(con, sesion.getIdSesion());
                String hashActual = calcularHashLogicoDataset(con);
                boolean integro = controlarIntegridadDatasetNoAutorizada(con, actual, hashActual);
                // With a broken dataset only the excluded types may still be written; any other
                // type commits the incident and throws. For example, OPERACION_BLOQUEADA is
                // recorded while PREPARACION_ENTORNO_UI is refused.
                if (!integro && !OPERACIONES_SIN_AUTORIZACION.contains(tipoOperacion)) {
                    con.commit();
                    throw incidenteIntegridad(hashActual);
                }
                // Documental operations record the same hash before and after.
                registrarOperacion(con, actual, tipoOperacion, detalle, motivo, null, hashActual, hashActual);
                con.commit();
                return true;
            } catch (Exception ex) {
                hacerRollback(con, ex);
                throw comoRuntime("No se pudo registrar la operación forense " + tipoOperacion + ".", ex);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo registrar la operación forense " + tipoOperacion + ".", ex);
        }
    }

    /**
     * Agrega un eslabón: hash_resultante = SHA-256(hash anterior | hash de la operación), mueve la
     * cabeza de la cadena de la sesión y sella el contexto técnico de la operación. Verifica antes
     * la continuidad de la sesión.
     */
    private ResultadoInsercionOperacion registrarOperacion(Connection con, SesionModoForense sesion,
                                                           String tipoOperacion, String detalle, String motivo,
                                                           Long idFuente, String hashDatasetAntes,
                                                           String hashDatasetDespues) throws SQLException {
        // Every link re-checks the binding, so no path can append to a session bound to another
        // base or installation.
        asegurarYVerificarContinuidadSesion(con, sesion);
        long idSesion = sesion.getIdSesion();
        String fechaHora = ahora();
        // The current head of the session's chain; a missing or blank head falls back to the
        // initial value.
        String hashAnterior = sesionModoForenseDAO.obtenerUltimoHashCadena(con, idSesion);
        if (hashAnterior == null || hashAnterior.trim().isEmpty()) {
            hashAnterior = HASH_CADENA_INICIAL;
        }
        String hashOperacion = calcularHashOperacion(sesion, tipoOperacion, fechaHora, detalle, motivo,
                hashDatasetAntes, hashDatasetDespues);
        // Example: for the first link this is the SHA-256 of HASH_CADENA_INICIAL, a "|", and
        // hashOperacion. sha256Hex normalizes the text first, which leaves hex strings unchanged.
        String hashResultante = sha256Hex(hashAnterior + "|" + hashOperacion);
        ResultadoInsercionOperacion operacion = sesionModoForenseDAO.insertarOperacion(con, idSesion, fechaHora,
                tipoOperacion, detalle, motivo, idFuente, hashAnterior, hashOperacion, hashResultante,
                hashDatasetAntes, hashDatasetDespues, sesion.getUsuarioSistema(), sesion.getEquipo());
        // Stores the new result on the session through the DAO. The link and this value share the
        // transaction, so a rollback keeps them consistent.
        sesionModoForenseDAO.actualizarHashOperaciones(con, idSesion, hashResultante);
        // The context row uses the generated operation id and the same timestamp as the link.
        insertarContextoTecnicoOperacion(con, sesion, operacion.getIdOperacion(), fechaHora);
        return operacion;
    }

    /** Mismo contenido canónico que verifica ServicioIntegridadPaqueteForense. */
    private String calcularHashOperacion(SesionModoForense sesion, String tipoOperacion, String fechaHora,
                                         String detalle, String motivo, String hashDatasetAntes,
                                         String hashDatasetDespues) {
        // Fields enter in a fixed order under fixed names. The identity fields come from the
        // stored session, not the current machine, so the hash depends only on values stored with
        // the session and the operation.
        StringBuilder canonico = new StringBuilder();
        anexarCampoCanonico(canonico, "VERSION", "BELDELOR_OPERACION_FORENSE_V1");
        anexarCampoCanonico(canonico, "SESION", sesion.getUuidSesion());
        anexarCampoCanonico(canonico, "TIPO", tipoOperacion);
        anexarCampoCanonico(canonico, "FECHA_HORA", fechaHora);
        anexarCampoCanonico(canonico, "DETALLE", detalle);
        anexarCampoCanonico(canonico, "MOTIVO", motivo);
        anexarCampoCanonico(canonico, "HASH_DATASET_ANTES", hashDatasetAntes);
        anexarCampoCanonico(canonico, "HASH_DATASET_DESPUES", hashDatasetDespues);
        anexarCampoCanonico(canonico, "USUARIO", sesion.getUsuarioSistema());
        anexarCampoCanonico(canonico, "EQUIPO", sesion.getEquipo());
        anexarCampoCanonico(canonico, "CUI_INDEX", sesion.getCuiIndex());
        anexarCampoCanonico(canonico, "ID_LICENCIA", sesion.getIdLicencia());
        return sha256Hex(canonico.toString());
    }

    // ── Vinculación de la sesión y contexto técnico ───────────────────────

    /** Vincula la sesión nueva con la base (UUID) y la instalación mediante una firma HMAC. */
    private void registrarVinculacionNuevaSesion(Connection con, SesionModoForense sesion, String uuidBase,
                                                 String idInstalacion) throws SQLException {
        // Signs VERSION_VINCULACION, the session UUID, the base UUID and the installation id
        // joined by "|". motivoContinuidadRechazada rebuilds this exact string to verify the
        // signature.
        String firma = identidad.calcularHmac(contenidoVinculacion(sesion.getUuidSesion(), uuidBase, idInstalacion));
        String sql = "INSERT INTO vinculaciones_sesion_forense (id_sesion, version_vinculacion, uuid_base, "
                + "id_instalacion, firma_hmac_sha256, fecha_hora_vinculacion, usuario_apertura, equipo_apertura, "
                + "cui_local_apertura, cui_index_apertura, id_licencia_apertura, origen_vinculacion) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, sesion.getIdSesion());
            ps.setString(2, VERSION_VINCULACION);
            ps.setString(3, uuidBase);
            ps.setString(4, idInstalacion);
            ps.setString(5, firma);
            ps.setString(6, ahora());
            ps.setString(7, sesion.getUsuarioSistema());
            ps.setString(8, sesion.getEquipo());
            ps.setString(9, sesion.getCuiLicencia());
            ps.setString(10, sesion.getCuiIndex());
            ps.setString(11, sesion.getIdLicencia());
            // Marks that the binding was created when the session started.
            ps.setString(12, "INICIO_SESION");
            ps.executeUpdate();
        }
    }

    /** Lanza si la sesión no pertenece a esta base e instalación o si su firma no verifica. */
    private void asegurarYVerificarContinuidadSesion(Connection con, SesionModoForense sesion) throws SQLException {
        String motivo = motivoContinuidadRechazada(con, sesion);
        // An empty reason means continuity holds.
        if (!motivo.isEmpty()) {
            throw new IllegalStateException("CONTINUIDAD FORENSE RECHAZADA: " + motivo
                    + " Sesión: " + sesion.getUuidSesion() + ".");
        }
    }

    /** "" cuando la continuidad es válida; si no, el motivo del rechazo. */
    private String motivoContinuidadRechazada(Connection con, SesionModoForense sesion) throws SQLException {
        // Checks run in order: binding table, binding row, base UUID, installation id, signature.
        // The first failing check gives the reason, so a binding whose installation id differs is
        // rejected before its signature is examined.
        if (!GestorBasesLocales.existeTabla(con, "vinculaciones_sesion_forense")) {
            return "La Base de Datos Local no registra vinculaciones de sesión.";
        }
        String uuidBase;
        String idInstalacion;
        String firma;
        // Only the first binding row of the session is read.
        try (PreparedStatement ps = con.prepareStatement("SELECT uuid_base, id_instalacion, firma_hmac_sha256 "
                + "FROM vinculaciones_sesion_forense WHERE id_sesion = ?;")) {
            ps.setLong(1, sesion.getIdSesion());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return "La sesión no posee vinculación con esta base e instalación.";
                }
                uuidBase = texto(rs.getString(1));
                idInstalacion = texto(rs.getString(2));
                firma = texto(rs.getString(3));
            }
        }
        if (!uuidBase.equals(GestorBasesLocales.leerUuidBase(con))) {
            return "La sesión pertenece a otra Base de Datos Local.";
        }
        if (!idInstalacion.equals(identidad.obtenerIdInstalacion())) {
            return "La sesión fue abierta en otra instalación de BELDELOR.";
        }
        // The HMAC is recomputed over the stored values once they matched the current base and
        // installation, so altering any of them in the table breaks the signature.
        if (!identidad.verificarHmac(contenidoVinculacion(sesion.getUuidSesion(), uuidBase, idInstalacion), firma)) {
            return "La firma de vinculación de la sesión no es válida.";
        }
        return "";
    }

    private String contenidoVinculacion(String uuidSesion, String uuidBase, String idInstalacion) {
        // Example: VERSION_VINCULACION|s|b|i for session s, base b and installation i. Each part
        // is trimmed, and null parts become "".
        return VERSION_VINCULACION + "|" + texto(uuidSesion) + "|" + texto(uuidBase) + "|" + texto(idInstalacion);
    }

    /** Sella quién, dónde y con qué base se registró la operación. */
    private void insertarContextoTecnicoOperacion(Connection con, SesionModoForense sesion, long idOperacion,
                                                  String fechaHora) throws SQLException {
        ContextoTecnicoForense contexto = new ContextoTecnicoForense();
        contexto.setFechaHora(fechaHora);
        contexto.setIdInstalacion(identidad.obtenerIdInstalacion());
        contexto.setUuidBase(GestorBasesLocales.leerUuidBase(con));
        // Unlike the operation hash, user and host here are read from the running machine at the
        // time of the operation.
        contexto.setUsuarioSistema(usuarioSistema());
        contexto.setEquipo(equipo());
        contexto.setCuiLocal(sesion.getCuiLicencia());
        contexto.setCuiIndex(sesion.getCuiIndex());
        contexto.setIdLicencia(sesion.getIdLicencia());
        contexto.setVersionBeldelor(sesion.getVersionBeldelor());
        // Always true here, because registrarOperacion verified continuity before calling this
        // method.
        contexto.setContinuidadValida(true);
        // The signature covers session UUID, operation id, timestamp and the compact summary,
        // which ties the context to exactly one link.
        contexto.setFirmaContextoHmacSha256(identidad.calcularHmac("BELDELOR_CONTEXTO_OPERACION_V1|"
                + sesion.getUuidSesion() + "|" + idOperacion + "|" + fechaHora + "|"
                + contexto.construirResumenCompacto()));
        contexto.setDetalleContinuidad("[CTX15CY " + contexto.construirResumenCompacto() + "]");
        String sql = "INSERT INTO contextos_tecnicos_forenses (id_sesion, id_operacion, fecha_hora, id_instalacion, "
                + "uuid_base, usuario_sistema, equipo, cui_local, cui_index, id_licencia, version_beldelor, "
                + "firma_contexto_hmac_sha256, continuidad_valida, detalle_continuidad) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, sesion.getIdSesion());
            ps.setLong(2, idOperacion);
            ps.setString(3, contexto.getFechaHora());
            ps.setString(4, contexto.getIdInstalacion());
            ps.setString(5, contexto.getUuidBase());
            ps.setString(6, contexto.getUsuarioSistema());
            ps.setString(7, contexto.getEquipo());
            ps.setString(8, contexto.getCuiLocal());
            ps.setString(9, contexto.getCuiIndex());
            ps.setString(10, contexto.getIdLicencia());
            ps.setString(11, contexto.getVersionBeldelor());
            ps.setString(12, contexto.getFirmaContextoHmacSha256());
            ps.setInt(13, contexto.isContinuidadValida() ? 1 : 0);
            ps.setString(14, contexto.getDetalleContinuidad());
            ps.executeUpdate();
        }
    }

    // ── Instancias de ejecución ───────────────────────────────────────────

    private void abrirInstanciaEjecucion(Connection con, SesionModoForense sesion, String tipoInicio,
                                         String detalleInicio, long idOperacionInicio) throws SQLException {
        String sql = "INSERT INTO instancias_ejecucion_forense (uuid_instancia_ejecucion, id_sesion, "
                + "fecha_hora_inicio, estado, tipo_inicio, detalle_inicio, version_beldelor, usuario_sistema, "
                + "equipo, id_operacion_inicio) VALUES (?, ?, ?, 'ABIERTA', ?, ?, ?, ?, ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // Each run gets a random instance UUID and starts as ABIERTA.
            ps.setString(1, UUID.randomUUID().toString());
            ps.setLong(2, sesion.getIdSesion());
            ps.setString(3, ahora());
            ps.setString(4, tipoInicio);
            ps.setString(5, detalleInicio);
            ps.setString(6, sesion.getVersionBeldelor());
            ps.setString(7, usuarioSistema());
            ps.setString(8, equipo());
            // Keeps the id of the operation that opened the instance.
            ps.setLong(9, idOperacionInicio);
            ps.executeUpdate();
        }
    }

    private void cerrarInstanciaEjecucion(Connection con, long idSesion, String tipoCierre, String detalleCierre,
                                          long idOperacionCierre) throws SQLException {
        // Updates every ABIERTA instance of the session; with none open it changes nothing and
        // does not fail.
        try (PreparedStatement ps = con.prepareStatement("UPDATE instancias_ejecucion_forense SET estado = 'CERRADA', "
                + "tipo_cierre = ?, fecha_hora_fin = ?, detalle_cierre = ?, id_operacion_cierre = ? "
                + "WHERE id_sesion = ? AND estado = 'ABIERTA';")) {
            ps.setString(1, tipoCierre);
            ps.setString(2, ahora());
            ps.setString(3, detalleCierre);
            ps.setLong(4, idOperacionCierre);
            ps.setLong(5, idSesion);
            ps.executeUpdate();
        }
    }

    /** La hora de cierre queda vacía: sólo se conoce la fecha en que se detectó. */
    private void marcarInstanciaNoConfirmada(Connection con, long idSesion, long idOperacion) throws SQLException {
        // Applies to every instance still ABIERTA, which is why the resumption calls it before
        // opening a new instance.
        try (PreparedStatement ps = con.prepareStatement("UPDATE instancias_ejecucion_forense SET "
                + "estado = 'CIERRE_NO_CONFIRMADO', tipo_cierre = 'CIERRE_APLICACION_NO_CONFIRMADO', "
                + "fecha_hora_deteccion_cierre_no_confirmado = ?, detalle_cierre = ?, id_operacion_cierre = ? "
                + "WHERE id_sesion = ? AND estado = 'ABIERTA';")) {
            ps.setString(1, ahora());
            ps.setString(2, "Cierre no controlado de la ejecución. No se atribuye causa ni hora de cierre.");
            ps.setLong(3, idOperacion);
            ps.setLong(4, idSesion);
            ps.executeUpdate();
        }
    }

    private boolean existeInstanciaAbierta(Connection con, long idSesion) throws SQLException {
        // Any ABIERTA instance of the session counts, whichever run opened it.
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM instancias_ejecucion_forense "
                + "WHERE id_sesion = ? AND estado = 'ABIERTA' LIMIT 1;")) {
            ps.setLong(1, idSesion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    // ── Auxiliares ────────────────────────────────────────────────────────

    private void completarDatosSesion(SesionModoForense datos, DatosLicenciaForense licencia, AjustesUsuario ajustes,
                                      String fechaHoraInicio, int cantidadPreexistente, String hashPreexistente,
                                      int cantidadInicial, String hashInicial) {
        // A fresh random UUID for each session. It is hashed into every link and signed in the
        // binding.
        datos.setUuidSesion(UUID.randomUUID().toString());
        datos.setEstado(EstadoSesionForense.ABIERTA);
        datos.setFechaHoraInicio(fechaHoraInicio);
        datos.setUsuarioSistema(usuarioSistema());
        datos.setEquipo(equipo());
        // A blank operating mode takes the one from the user's settings.
        if (texto(datos.getModoOperacion()).isEmpty()) {
            datos.setModoOperacion(ajustes.getModoOperacion());
        }
        // Without license data the license fields keep whatever the caller set.
        if (licencia != null) {
            datos.setCuiLicencia(licencia.getCuiLocal());
            datos.setCuiIndex(licencia.getCuiIndex());
            datos.setIdLicencia(licencia.getIdLicencia());
            datos.setEstadoLicencia(licencia.getEstadoLicencia());
            datos.setFechaVencimientoLicencia(licencia.getFechaVencimiento());
            datos.setUltimaConexionOnlineLicencia(licencia.getUltimaConexionOnline());
            datos.setFechaLimiteOfflineLicencia(licencia.getFechaLimiteOffline());
            datos.setGraciaOfflineConfiguradaDias(licencia.getGraciaOfflineConfiguradaDias());
            datos.setGraciaOfflineEfectivaDias(licencia.getGraciaOfflineEfectivaDias());
            datos.setTipoLicencia(licencia.getTipoLicencia());
            datos.setModuloForenseHabilitado(licencia.isModuloForenseHabilitado());
            datos.setModuloReporteHabilitado(licencia.isModuloReporteHabilitado());
            datos.setOrigenValidacionLicencia(licencia.getOrigenValidacion());
            datos.setActivacionInicialRegistrada(licencia.isActivacionInicialRegistrada());
        }
        datos.setCantidadRegistrosPreexistentes(cantidadPreexistente);
        datos.setHashDatasetPreexistente(hashPreexistente);
        // Preparation always runs at start, so the initial cleanup is recorded as done at the
        // session's start time.
        datos.setLimpiezaInicialRealizada(true);
        datos.setFechaHoraLimpiezaInicial(fechaHoraInicio);
        datos.setCantidadRegistrosInicial(cantidadInicial);
        datos.setHashDatasetInicial(hashInicial);
        // The final count stays empty until cerrarSesion stores it.
        datos.setCantidadRegistrosFinal(null);
    }

    private SesionModoForense exigirMismaSesion(Connection con, Long idSesionEsperada) throws SQLException {
        // Turns a changed or missing session into an IllegalStateException, which rolls back the
        // caller's transaction.
        SesionModoForense actual = mismaSesion(con, idSesionEsperada);
        if (actual == null) {
            throw new IllegalStateException("La sesión forense activa cambió durante la operación.");
        }
        return actual;
    }

    /** La sesión activa si sigue siendo la esperada; si no, null. */
    private SesionModoForense mismaSesion(Connection con, Long idSesionEsperada) throws SQLException {
        SesionModoForense actual = sesionModoForenseDAO.obtenerSesionActiva(con);
        // Objects.equals accepts a null expected id, which then matches only a session whose id is
        // also null.
        return actual != null && Objects.equals(actual.getIdSesion(), idSesionEsperada) ? actual : null;
    }

    private long insertarIncidente(Connection con, long idSesion, String tipo, String descripcion,
                                   String hashEsperado, String hashObtenido, String detalleResolucion)
            throws SQLException {
        // Every incident is stored as CRITICA and unresolved, so existenIncidentesCriticos marks
        // the session's close reason.
        String sql = "INSERT INTO incidentes_integridad (id_sesion, tipo_incidente, severidad, descripcion, "
                + "hash_esperado, hash_obtenido, fecha_hora, resuelto, detalle_resolucion) "
                + "VALUES (?, ?, 'CRITICA', ?, ?, ?, ?, 0, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, idSesion);
            ps.setString(2, tipo);
            // A blank description falls back to the incident type.
            ps.setString(3, texto(descripcion).isEmpty() ? tipo : descripcion);
            ps.setString(4, hashEsperado);
            ps.setString(5, hashObtenido);
            ps.setString(6, ahora());
            ps.setString(7, detalleResolucion);
            ps.executeUpdate();
            try (ResultSet claves = ps.getGeneratedKeys()) {
                if (claves.next()) {
                    return claves.getLong(1);
                }
            }
        }
        throw new SQLException("La Base de Datos no devolvió el ID del incidente de integridad.");
    }

    private void vincularIncidente(Connection con, long idIncidente, long idOperacion) throws SQLException {
        // Sets the back-reference once the documenting operation exists.
        try (PreparedStatement ps = con.prepareStatement(
                "UPDATE incidentes_integridad SET id_operacion = ? WHERE id_incidente = ?;")) {
            ps.setLong(1, idOperacion);
            ps.setLong(2, idIncidente);
            ps.executeUpdate();
        }
    }

    private int contarEventos(Connection con) throws SQLException {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM eventos_celda;")) {
            // Returns 0 if COUNT yields no row.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private String calcularHashLogicoDataset(Connection con) throws SQLException {
        // Without session id, observer or cancellation, the whole live dataset is hashed in one
        // pass.
        return calcularHash(con, CONSULTA_DATASET, null, null, null, 0);
    }

    /**
     * Etiqueta de dominio, luego por fila el byte 0x1e y cada columna con su longitud en 4 bytes
     * big-endian. NULL equivale a "". Es el mismo formato que calcula el paquete sobre el snapshot.
     */
    private String calcularHash(Connection con, String sql, Long idSesion, BiConsumer<Integer, Integer> observador,
                                BooleanSupplier cancelacion, int total) throws SQLException {
        MessageDigest digest = nuevoSha256();
        // The domain label goes in first with the same length framing as the values. An empty
        // dataset therefore hashes to the SHA-256 of the framed label alone.
        actualizarDigestConValor(digest, "BELDELOR_DATASET_LOGICO_V1");
        int procesados = 0;
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            if (idSesion != null) {
                ps.setLong(1, idSesion);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row starts with the separator byte, so two identical rows still
                    // contribute two separate records.
                    digest.update((byte) 0x1e);
                    for (String columna : COLUMNAS_DATASET) {
                        // Values are read by name in COLUMNAS_DATASET order, whatever the column
                        // order of the SELECT.
                        actualizarDigestConValor(digest, rs.getString(columna));
                    }
                    procesados++;
                    // Cancellation and progress are checked only every 1000 rows. For example,
                    // 2500 rows report 1000 and 2000 here, then 2500 after the loop.
                    if (procesados % 1000 == 0) {
                        if (cancelacion != null && cancelacion.getAsBoolean()) {
                            throw new CancellationException("Verificación del dataset cancelada.");
                        }
                        if (observador != null) {
                            observador.accept(procesados, total);
                        }
                    }
                }
            }
        }
        // The final count is always reported, including zero or a count that is not a multiple of
        // 1000.
        if (observador != null) {
            observador.accept(procesados, total);
        }
        return convertirHex(digest.digest());
    }

    private void actualizarDigestConValor(MessageDigest digest, String valor) {
        // ByteBuffer is big-endian by default, so "ab" is fed as 00 00 00 02 61 62 and null as 00
        // 00 00 00. The prefix keeps "ab" followed by "c" distinct from "a" followed by "bc".
        byte[] bytes = normalizar(valor).getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private void anexarCampoCanonico(StringBuilder destino, String nombre, String valor) {
        String normalizado = normalizar(valor);
        // The length counts UTF-16 chars after normalization. For example, TIPO with INICIO_SESION
        // gives TIPO=13:INICIO_SESION and a newline, and the prefix keeps values containing "=" or
        // newlines unambiguous.
        destino.append(nombre).append('=').append(normalizado.length()).append(':')
                .append(normalizado).append('\n');
    }

    private String sha256Hex(String texto) {
        // The input is normalized first, so CRLF and LF variants of the same text hash equally.
        return convertirHex(nuevoSha256().digest(normalizar(texto).getBytes(StandardCharsets.UTF_8)));
    }

    private MessageDigest nuevoSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this branch only guards the
            // checked exception.
            throw new IllegalStateException("SHA-256 no está disponible en esta JVM.", e);
        }
    }

    private String convertirHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives 64 characters.
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** null pasa a "", CRLF y CR a LF, y luego NFC, igual que el verificador del paquete. */
    private String normalizar(String valor) {
        String seguro = valor == null ? "" : valor;
        // Example: "a\r\nb\rc" becomes "a\nb\nc" before NFC is applied.
        seguro = seguro.replace("\r\n", "\n").replace('\r', '\n');
        return Normalizer.normalize(seguro, Normalizer.Form.NFC);
    }

    private void hacerRollback(Connection con, Exception causaOriginal) {
        try {
            // A failed rollback is attached to the original exception, which remains the one
            // reported.
            con.rollback();
        } catch (SQLException rollbackEx) {
            causaOriginal.addSuppressed(rollbackEx);
        }
    }

    private RuntimeException comoRuntime(String mensaje, Exception ex) {
        // Runtime exceptions pass through with their own message; only checked ones are wrapped
        // with the given message.
        return ex instanceof RuntimeException ? (RuntimeException) ex : new IllegalStateException(mensaje, ex);
    }

    private static String usuarioSistema() {
        // A blank or missing user name becomes "No identificado".
        String usuario = texto(System.getProperty("user.name"));
        return usuario.isEmpty() ? "No identificado" : usuario;
    }

    private static String equipo() {
        try {
            // Any failure while resolving the host name gives "No identificado" instead of an
            // exception.
            String nombre = texto(InetAddress.getLocalHost().getHostName());
            return nombre.isEmpty() ? "No identificado" : nombre;
        } catch (Exception ex) {
            return "No identificado";
        }
    }

    private String ahora() {
        // Local time without zone, at second resolution, shared by links, instances and incidents.
        return LocalDateTime.now().format(FORMATO_FECHA_HORA);
    }

    private static String texto(String valor) {
        // Trims and maps null to "", so every blank check in the class treats whitespace-only text
        // as empty.
        return valor == null ? "" : valor.trim();
    }
}
