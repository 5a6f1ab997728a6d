package BaseDatos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Inicializador idempotente de la base local de BELDELOR.
 *
 * <p>Cada paso crea o agrega estructura solo si todavía no existe, por lo que
 * es seguro ejecutarlo más de una vez sobre bases ya creadas.
 */
public class InicializadorBaseDatos {

    /** Versión de esquema que se fija en {@code PRAGMA user_version}. */
    public static final int VERSION_ESQUEMA = 700;
    /**
     * Pattern for the backup file-name stamp: four-digit year, month and day, an underscore,
     * hours, minutes and seconds, another underscore, then milliseconds. Millisecond precision
     * makes name clashes rare, and construirRutaRespaldoDisponible adds a numeric suffix when one
     * still happens.
     */
    private static final DateTimeFormatter FORMATO_FECHA_RESPALDO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

    private InicializadorBaseDatos() {
        // Evitamos instanciar una clase que funciona solo con métodos estáticos.
    }

    /**
     * Upgrades the default database in place. The backup is taken before this method opens its
     * connection, so the copy holds the file as it was before any DDL. Every create and migrate
     * step then shares one connection with auto-commit off. Because SQLite DDL is transactional, a
     * failure at any step undoes every table, column and index added earlier in the same call. A
     * backup file already written stays on disk.
     */
    public static void inicializar() {
        respaldarBaseAntesDeMigrarAbonados();
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // With auto-commit off, every statement up to con.commit() belongs to a single
            // transaction. Without it, each CREATE or ALTER would be committed on its own, and a
            // failure midway would leave a partly upgraded schema.
            con.setAutoCommit(false);
            try {
                // Table creation precedes the matching migration step. On a new file the CREATE
                // statements usually already contain the columns, so the later
                // agregarColumnaSiNoExiste calls find them and return. On an older file CREATE IF
                // NOT EXISTS does nothing and the migration adds what is missing. SQLite accepts a
                // FOREIGN KEY naming a table that does not exist yet, so references between tables
                // do not fix the order of the CREATE steps.
                crearTablaEventosCelda(con);
                crearTablaAuditoriaOperaciones(con);
                crearTablasForenses(con);
                crearTablasContinuidadForense(con);
                crearTablaDatasetForenseCierre(con);
                migrarTablaDatasetForenseCierre(con);
                crearTablasPersistenciaAbonados(con);
                migrarTablaAbonados(con);
                // This step alters both eventos_celda and importaciones, so it has to follow
                // crearTablaEventosCelda and crearTablasPersistenciaAbonados. An ALTER TABLE on a
                // table that does not exist raises SQLException and aborts the whole run.
                migrarTrazabilidadImportaciones(con);
                crearTablasOtrasFuentes(con);
                crearTablasSnapshotAbonadosForense(con);
                migrarTablaAuditoriaOperaciones(con);
                migrarTablaSesionesForenses(con);
                migrarTablaFuentesForenses(con);
                migrarTablaConfiguracionesForenses(con);
                migrarTablaValidacionesForenses(con);
                migrarTablaExportacionesForenses(con);
                migrarTablaIntegridadAnaliticaForense(con);
                migrarTablaReportesForenses(con);

                // The trigger and indexes come after all migrations because several indexed
                // columns exist in an older file only once the ALTER steps have run. Examples are
                // eventos_celda.id_importacion, auditoria_operaciones.id_sesion_forense and
                // exportaciones_forenses.id_analisis. Creating those indexes first would fail with
                // a missing-column error.
                crearControlEmisionUnica(con);
                crearIndices(con);
                // The version is written inside the same transaction and read back before commit.
                // A mismatch throws SQLException, which rolls back all structural changes together
                // with it.
                establecerVersionEsquema(con);
                verificarVersionEsquema(con, "antes del commit");

                // The new tables, columns and version become visible to other connections only
                // after this commit, including the connection later opened by
                // asegurarVersionEsquemaPersistida.
                con.commit();
            } catch (SQLException e) {
                // The rollback comes first, then the failure is rethrown as an unchecked
                // exception. The message names schema initialization, which tells it apart from a
                // failure to open the database.
                hacerRollback(con, e);
                throw new RuntimeException("No se pudo inicializar la base de datos de BELDELOR.", e);
            }
        } catch (SQLException e) {
            // This outer catch covers failure to obtain the connection and an SQLException thrown
            // while closing it. The RuntimeException raised by the inner catch is unchecked and
            // passes through here untouched.
            throw new RuntimeException("No se pudo abrir la base de datos de BELDELOR.", e);
        }
        // Runs after try-with-resources has closed the transactional connection, so the version is
        // read on a new connection and reflects what was actually committed to the file. If it
        // differs from VERSION_ESQUEMA, it is written again outside any transaction.
        asegurarVersionEsquemaPersistida();
    }

    /**
     * Inicializa una base SQLite externa.
     */
    public static void inicializarEnArchivo(Path archivo) {
        // A null path is rejected before the driver is loaded or the file system is touched. This
        // IllegalArgumentException reaches the caller directly, not wrapped like the later
        // failures.
        if (archivo == null) {
            throw new IllegalArgumentException("Ruta de base vacía.");
        }
        try {
            // Loads the SQLite JDBC driver class so that DriverManager can resolve the
            // jdbc:sqlite: URL built on the next line. A missing driver surfaces as
            // ClassNotFoundException and is wrapped by the outer catch.
            Class.forName("org.sqlite.JDBC");
            // SQLite creates the file when it does not exist, so the same call serves a brand-new
            // database and an existing one. The absolute path keeps the URL independent of the
            // process working directory.
            try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + archivo.toAbsolutePath())) {
                try (Statement st = con.createStatement()) {
                    st.execute("PRAGMA foreign_keys=ON");
                    st.execute("PRAGMA busy_timeout=5000");
                }
                con.setAutoCommit(false);
                try {
                    // The step list matches inicializar in content and order. A step added to only
                    // one of the two lists would make the two entry points build different
                    // schemas.
                    crearTablaEventosCelda(con);
                    crearTablaAuditoriaOperaciones(con);
                    crearTablasForenses(con);
                    crearTablasContinuidadForense(con);
                    crearTablaDatasetForenseCierre(con);
                    migrarTablaDatasetForenseCierre(con);
                    crearTablasPersistenciaAbonados(con);
                    migrarTablaAbonados(con);
                    migrarTrazabilidadImportaciones(con);
                    crearTablasOtrasFuentes(con);
                    crearTablasSnapshotAbonadosForense(con);
                    migrarTablaAuditoriaOperaciones(con);
                    migrarTablaSesionesForenses(con);
                    migrarTablaFuentesForenses(con);
                    migrarTablaConfiguracionesForenses(con);
                    migrarTablaValidacionesForenses(con);
                    migrarTablaExportacionesForenses(con);
                    migrarTablaIntegridadAnaliticaForense(con);
                    migrarTablaReportesForenses(con);
                    crearControlEmisionUnica(con);
                    crearIndices(con);
                    establecerVersionEsquema(con);
                    verificarVersionEsquema(con, "antes del commit");
                    con.commit();
                } catch (Exception e) {
                    hacerRollback(con, e);
                    throw e;
                }
            }
            try (Connection verificacion = DriverManager.getConnection("jdbc:sqlite:" + archivo.toAbsolutePath())) {
                if (obtenerVersionEsquema(verificacion) != VERSION_ESQUEMA) {
                    establecerVersionEsquema(verificacion);
                    verificarVersionEsquema(verificacion, "base nueva");
                }
            }
        } catch (Exception ex) {
            // Every failure after the null check reaches the caller as IllegalStateException with
            // the cause attached. That includes driver loading, the schema steps, commit and the
            // second version check.
            throw new IllegalStateException("No se pudo crear el esquema de la nueva Base de Datos Local.", ex);
        }
    }

    /**
     * Guarda una copia completa antes de crear o migrar la infraestructura de
     * persistencia de abonados. Si no hay cambios por aplicar, no se crea
     * ningún respaldo.
     */
    private static void respaldarBaseAntesDeMigrarAbonados() {
        File archivoBaseDatos = ConexionSQLite.obtenerArchivoBaseDatos();
        // A directory, a missing file or a zero-length file returns here, so the first run on a
        // new installation makes no copy. File.length() returns 0 for a file that does not exist,
        // so the size check alone would also cover that case.
        if (!archivoBaseDatos.isFile() || archivoBaseDatos.length() <= 0) {
            return; // Sin archivo o con archivo vacío no hay nada que respaldar.
        }
        // The probe opens and closes its own connection before any copy is made. A backup is
        // therefore taken only when the version is below VERSION_ESQUEMA or some expected table or
        // column is missing.
        if (!requiereRespaldoPrevioMigracion()) {
            return;
        }

        File carpetaSoporte = archivoBaseDatos.getParentFile();
        File carpetaRespaldos = new File(carpetaSoporte, "Respaldos");
        // Backups go in a Respaldos folder beside the database file. The second exists() check
        // after a failed mkdirs() accepts a folder that another process or thread created between
        // the two calls. Only a folder that still does not exist aborts with RuntimeException, so
        // initialization does not continue without the copy.
        if (!carpetaRespaldos.exists() && !carpetaRespaldos.mkdirs() && !carpetaRespaldos.exists()) {
            throw new RuntimeException(
                    "No se pudo crear la carpeta de respaldos previa a la migración: "
                            + carpetaRespaldos.getAbsolutePath());
        }

        // A free name is chosen first because Files.copy without options fails when the
        // destination exists. A copy failure throws here and stops inicializar before any DDL
        // runs.
        Path destino = construirRutaRespaldoDisponible(carpetaRespaldos.toPath());
        try {
            Files.copy(archivoBaseDatos.toPath(), destino);
        } catch (IOException e) {
            throw new RuntimeException(
                    "No se pudo crear el respaldo previo a la migración de abonados.", e);
        }
    }

    /**
     * Returns true when the default database lacks any piece of the current schema. It only gates
     * the backup and does not decide which steps run, since each create or migrate step checks for
     * itself. A missing abonados table returns true at once. Otherwise the version is compared
     * first, then each listed table and column in turn, and || stops at the first missing item.
     */
    private static boolean requiereRespaldoPrevioMigracion() {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // A file whose version was never set reports user_version 0, which is below
            // VERSION_ESQUEMA.
            int versionActual = obtenerVersionEsquema(con);
            if (!existeTabla(con, "abonados")) {
                return true; // La base todavía no tiene persistencia de abonados.
            }
            return versionActual < VERSION_ESQUEMA
                    || !existeColumna(con, "abonados", "color_mapa")
                    || !existeColumna(con, "abonados", "conservar_sin_eventos")
                    || !existeColumna(con, "eventos_celda", "id_importacion")
                    || !existeColumna(con, "eventos_celda", "fila_origen_importacion")
                    || !existeColumna(con, "importaciones", "id_fuente_forense")
                    || !existeColumna(con, "importaciones", "id_operacion_forense")
                    || !existeColumna(con, "dataset_forense_cierre", "id_importacion_original")
                    || !existeColumna(con, "dataset_forense_cierre", "fila_origen_importacion")
                    || !existeColumna(con, "dataset_forense_cierre", "nombre_archivo_origen")
                    || !existeColumna(con, "dataset_forense_cierre", "hash_archivo_origen")
                    || !existeColumna(con, "dataset_forense_cierre", "tipo_fuente_origen")
                    || !existeColumna(con, "dataset_forense_cierre", "fecha_importacion_origen")
                    || !existeColumna(con, "exportaciones_forenses", "id_analisis")
                    || !existeColumna(con, "exportaciones_forenses", "hash_universo_analizado")
                    || !existeColumna(con, "exportaciones_forenses", "cantidad_registros_universo_analizado")
                    || !existeColumna(con, "exportaciones_forenses", "origen_universo_analizado")
                    || !existeColumna(con, "exportaciones_forenses", "hash_configuracion_analitica")
                    || !existeColumna(con, "exportaciones_forenses", "fuentes_otras_analisis")
                    || !existeColumna(con, "exportaciones_forenses", "estado_integridad_analitica")
                    || !existeTabla(con, "otras_fuentes")
                    || !existeTabla(con, "registros_otras_fuentes")
                    || !existeTabla(con, "instancias_ejecucion_forense")
                    || !existeTabla(con, "analisis_integridad_forense")
                    || !existeColumna(con, "analisis_integridad_forense", "id_sesion_forense")
                    || !existeColumna(con, "analisis_integridad_forense", "configuracion_persistida")
                    || !existeColumna(con, "analisis_integridad_forense", "version_motor_analitico")
                    || !existeColumna(con, "analisis_integridad_forense", "estado_reanudacion")
                    || !existeColumna(con, "analisis_integridad_forense", "fecha_persistencia_continuidad")
                    || !existeColumna(con, "analisis_integridad_forense", "fecha_ultima_reanudacion")
                    || !existeColumna(con, "analisis_integridad_forense", "detalle_reanudacion");
        } catch (SQLException e) {
            // A probe failure stops initialization before the backup and before any migration, so
            // the database file has not been changed at that point.
            throw new RuntimeException(
                    "No se pudo determinar si la base requiere respaldo previo a la migración.", e);
        }
    }

    /**
     * Looks up sqlite_master for an entry of type table with the given name, so a view, index or
     * trigger of that name does not count. The name is bound as a parameter and compared with
     * SQLite's default binary collation, so its case must match the creation statements. LIMIT 1
     * ends the scan at the first match.
     */
    private static boolean existeTabla(Connection con, String nombreTabla) throws SQLException {
        String sql = """
                SELECT 1
                FROM sqlite_master
                WHERE type = 'table' AND name = ?
                LIMIT 1;
                """;
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, nombreTabla);
            try (ResultSet rs = ps.executeQuery()) {
                // rs.next() is true only when a row came back. Its value is the answer, and the
                // row's contents are never read.
                return rs.next();
            }
        }
    }

    /**
     * Builds Respaldos/beldelor_pre_abonados_<marca>.db from the local time; if that name exists it
     * tries _1, _2 and so on. For example, with the plain name and _1 already present, the loop
     * returns the _2 variant.
     */
    private static Path construirRutaRespaldoDisponible(Path carpetaRespaldos) {
        // now() reads the clock in the system default time zone. Two runs within the same
        // millisecond build the same base name, and the existence loop below moves the second one
        // to a suffixed name.
        String marcaTemporal = LocalDateTime.now().format(FORMATO_FECHA_RESPALDO);
        String nombreBase = "beldelor_pre_abonados_" + marcaTemporal;
        Path candidato = carpetaRespaldos.resolve(nombreBase + ".db");
        int sufijo = 1;
        // The existence check and the later copy are separate steps. A file created in between
        // therefore makes Files.copy fail instead of being overwritten.
        while (Files.exists(candidato)) {
            candidato = carpetaRespaldos.resolve(nombreBase + "_" + sufijo + ".db");
            sufijo++;
        }
        return candidato;
    }

    /**
     * Holds the imported cell events. Apart from the key, orden is the only required column. Every
     * other field, coordinates and times included, is declared TEXT, so sorting on inicio or on a
     * coordinate compares text, not numbers. AUTOINCREMENT keeps SQLite from reusing the id of a
     * deleted event.
     */
    private static void crearTablaEventosCelda(Connection con) throws SQLException {
        String sql = """
            CREATE TABLE IF NOT EXISTS eventos_celda (
                id_evento INTEGER PRIMARY KEY AUTOINCREMENT,
                orden INTEGER NOT NULL,
                id_celda TEXT,
                calle TEXT,
                nro TEXT,
                localidad TEXT,
                provincia TEXT,
                latitud TEXT,
                longitud TEXT,
                azimut TEXT,
                radio_cobertura TEXT,
                apertura TEXT,
                empresa TEXT,
                expediente TEXT,
                origen TEXT,
                destino TEXT,
                inicio TEXT,
                fin TEXT,
                modo_operacion TEXT,
                fecha_carga TEXT
            );
        """;
        ejecutar(con, sql);
    }

    /**
     * General audit log. fecha_hora, modulo and accion are required, and cantidad_registros and
     * modo_forense_activo default to 0 when an insert leaves them out. The links to a forensic
     * session and operation are not in this statement. migrarTablaAuditoriaOperaciones adds them
     * as nullable columns, so new and old files end up with the same shape.
     */
    private static void crearTablaAuditoriaOperaciones(Connection con) throws SQLException {
        String sql = """
            CREATE TABLE IF NOT EXISTS auditoria_operaciones (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                fecha_hora TEXT NOT NULL,
                modulo TEXT NOT NULL,
                accion TEXT NOT NULL,
                detalle TEXT,
                cantidad_registros INTEGER DEFAULT 0,
                usuario_sistema TEXT,
                equipo TEXT,
                modo_operacion TEXT,
                modo_forense_activo INTEGER DEFAULT 0
            );
        """;
        ejecutar(con, sql);
    }

    /**
     * Crea las tablas del expediente forense: sesión, operador, causa,
     * fuentes, procesamiento, operaciones, modificaciones, configuración,
     * exportaciones, validaciones, incidentes y reportes.
     */
    private static void crearTablasForenses(Connection con) throws SQLException {
        // Holds one row per forensic session, identified by the UNIQUE uuid_sesion as well as the
        // numeric key. The operator name and the case number are required. Licence flags and
        // counters are NOT NULL with a default of 0, while cantidad_registros_final and
        // hash_dataset_final have no default and may stay NULL. The rule that only one row may
        // have estado ABIERTA is enforced by the partial unique index in crearIndices, not here.
        String tablaSesiones = """
                CREATE TABLE IF NOT EXISTS sesiones_forenses (
                    id_sesion INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid_sesion TEXT NOT NULL UNIQUE,
                    estado TEXT NOT NULL,

                    fecha_hora_inicio TEXT NOT NULL,
                    fecha_hora_cierre TEXT,

                    operador_nombre_apellido TEXT NOT NULL,
                    operador_jerarquia_cargo TEXT,
                    operador_dependencia_institucion TEXT,
                    operador_correo TEXT,
                    operador_observaciones TEXT,

                    usuario_sistema TEXT,
                    equipo TEXT,

                    version_beldelor TEXT,
                    cui_licencia TEXT,
                    cui_index TEXT,
                    id_licencia TEXT,
                    estado_licencia TEXT,
                    fecha_vencimiento_licencia TEXT,
                    ultima_conexion_online_licencia TEXT,
                    fecha_limite_offline_licencia TEXT,
                    gracia_offline_configurada_dias INTEGER NOT NULL DEFAULT 0,
                    gracia_offline_efectiva_dias INTEGER NOT NULL DEFAULT 0,
                    tipo_licencia TEXT,
                    modulo_forense_habilitado INTEGER NOT NULL DEFAULT 0,
                    modulo_reporte_habilitado INTEGER NOT NULL DEFAULT 0,
                    origen_validacion_licencia TEXT,
                    activacion_inicial_registrada INTEGER NOT NULL DEFAULT 0,

                    numero_causa_expediente TEXT NOT NULL,
                    caratula TEXT,
                    autoridad_requirente TEXT,
                    unidad_interviniente TEXT,
                    oficio_requerimiento TEXT,
                    causa_observaciones TEXT,

                    modo_operacion TEXT,
                    cantidad_registros_preexistentes INTEGER NOT NULL DEFAULT 0,
                    hash_dataset_preexistente TEXT,
                    limpieza_inicial_realizada INTEGER NOT NULL DEFAULT 0,
                    fecha_hora_limpieza_inicial TEXT,
                    cantidad_registros_inicial INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_final INTEGER,
                    hash_dataset_inicial TEXT,
                    hash_dataset_final TEXT,

                    hash_operaciones TEXT,

                    motivo_cierre TEXT,
                    cierre_automatico INTEGER NOT NULL DEFAULT 0
                );
                """;

        // Each incorporated source belongs to one session. id_fuente_padre points back into this
        // same table, so a source can be placed under another source. clase_fuente and
        // estado_procesamiento default to ARCHIVO and PENDIENTE, and the file and record counters
        // default to 0. The reference to operaciones_forenses appears before that table is
        // created, which SQLite allows.
        String tablaFuentes = """
                CREATE TABLE IF NOT EXISTS fuentes_forenses (
                    id_fuente INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_fuente_padre INTEGER,
                    id_sesion INTEGER NOT NULL,
                    id_operacion INTEGER,

                    clase_fuente TEXT NOT NULL DEFAULT 'ARCHIVO',
                    tipo_fuente TEXT NOT NULL,
                    formato_contenedor TEXT,
                    mecanismo_procesamiento TEXT,
                    familia_formato TEXT,
                    descripcion_publica TEXT,
                    codigo_adaptador TEXT,
                    version_adaptador TEXT,
                    modo_adaptacion TEXT,
                    nombre_fuente TEXT,
                    ruta_original TEXT,
                    ruta_relativa TEXT,
                    extension TEXT,
                    tamano_bytes INTEGER,
                    fecha_modificacion TEXT,
                    hash_sha256 TEXT,
                    hash_conjunto_sha256 TEXT,
                    estado_procesamiento TEXT NOT NULL DEFAULT 'PENDIENTE',
                    resultado_procesamiento TEXT,
                    fecha_hora_inicio TEXT,
                    fecha_hora_fin TEXT,
                    fecha_hora_registro TEXT NOT NULL,
                    cantidad_archivos_encontrados INTEGER NOT NULL DEFAULT 0,
                    cantidad_archivos_admitidos INTEGER NOT NULL DEFAULT 0,
                    cantidad_archivos_procesados INTEGER NOT NULL DEFAULT 0,
                    cantidad_archivos_ignorados INTEGER NOT NULL DEFAULT 0,
                    cantidad_archivos_rechazados INTEGER NOT NULL DEFAULT 0,
                    cantidad_archivos_error INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_antes INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_importados INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_despues INTEGER NOT NULL DEFAULT 0,
                    hash_dataset_antes TEXT,
                    hash_dataset_despues TEXT,

                    modo_incorporacion TEXT,
                    causa_sesion TEXT,
                    causa_declarada_fuente TEXT,
                    validacion_causa TEXT,
                    motivo_excepcion_causa TEXT,

                    usuario_sistema TEXT,
                    equipo TEXT,
                    datos_tecnicos TEXT,
                    incluida_en_paquete INTEGER NOT NULL DEFAULT 0,
                    observaciones TEXT,

                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion),
                    FOREIGN KEY (id_fuente_padre) REFERENCES fuentes_forenses(id_fuente),
                    FOREIGN KEY (id_operacion) REFERENCES operaciones_forenses(id_operacion)
                );
                """;

        // Each operation row belongs to a session and must carry hash_anterior, hash_operacion and
        // hash_resultante; an insert that lacks any of the three fails the NOT NULL constraint.
        // id_fuente is optional. fuentes_forenses also points here through id_operacion, so the
        // two tables reference each other.
        String tablaOperaciones = """
                CREATE TABLE IF NOT EXISTS operaciones_forenses (
                    id_operacion INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    fecha_hora TEXT NOT NULL,
                    tipo_operacion TEXT NOT NULL,
                    detalle TEXT,
                    motivo TEXT,
                    id_fuente INTEGER,

                    hash_anterior TEXT NOT NULL,
                    hash_operacion TEXT NOT NULL,
                    hash_resultante TEXT NOT NULL,

                    hash_dataset_antes TEXT,
                    hash_dataset_despues TEXT,

                    usuario_sistema TEXT,
                    equipo TEXT,

                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion),
                    FOREIGN KEY (id_fuente) REFERENCES fuentes_forenses(id_fuente)
                );
                """;

        // A session has at most one configuration, because id_sesion is UNIQUE and a second insert
        // for the same session fails. hash_configuracion_sha256 is required, and each rendering
        // option has a default that applies when an insert omits it. The columns added later by
        // migrarTablaConfiguracionesForenses are not part of this statement.
        String tablaConfiguraciones = """
                CREATE TABLE IF NOT EXISTS configuraciones_forenses_sesion (
                    id_configuracion INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL UNIQUE,
                    fecha_hora_registro TEXT NOT NULL,

                    apertura_por_defecto INTEGER NOT NULL DEFAULT 120,
                    radio_en_kilometros INTEGER NOT NULL DEFAULT 1,
                    agrupar_por_anio INTEGER NOT NULL DEFAULT 1,
                    agrupar_por_mes INTEGER NOT NULL DEFAULT 1,
                    agrupar_por_dia INTEGER NOT NULL DEFAULT 1,
                    agrupar_por_hora INTEGER NOT NULL DEFAULT 1,
                    nivel_detalle_poligono TEXT NOT NULL DEFAULT 'MEDIO',
                    color_dinamico INTEGER NOT NULL DEFAULT 1,
                    color_fijo TEXT,
                    incluir_extended_data INTEGER NOT NULL DEFAULT 1,

                    modo_operacion TEXT NOT NULL DEFAULT 'LLAMADAS',
                    hash_configuracion_sha256 TEXT NOT NULL,

                    usuario_sistema TEXT,
                    equipo TEXT,

                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;

        // Records single-field changes. Each row names the column, the old and new values and a
        // required motivo, and must be tied to both a session and an operation. id_evento and
        // orden_fila have no foreign key, so deleting events leaves these rows as they are.
        String tablaModificaciones = """
                CREATE TABLE IF NOT EXISTS modificaciones_forenses (
                    id_modificacion INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_operacion INTEGER NOT NULL,

                    id_evento INTEGER,
                    orden_fila INTEGER,
                    columna TEXT NOT NULL,
                    valor_anterior TEXT,
                    valor_nuevo TEXT,
                    motivo TEXT NOT NULL,

                    fecha_hora TEXT NOT NULL,
                    usuario_sistema TEXT,
                    equipo TEXT,

                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion),
                    FOREIGN KEY (id_operacion) REFERENCES operaciones_forenses(id_operacion)
                );
                """;

        // Each export belongs to a session and may point to its operation, the session
        // configuration, a validation and that validation's operation. The columns from
        // id_analisis on are also checked by requiereRespaldoPrevioMigracion and added by
        // migrarTablaExportacionesForenses. A file that has this table without them therefore gets
        // a backup and then the ALTER statements. estado_integridad_analitica defaults to
        // NO_APLICA.
        String tablaExportaciones = """
                CREATE TABLE IF NOT EXISTS exportaciones_forenses (
                    id_exportacion INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_operacion INTEGER,

                    tipo_exportacion TEXT NOT NULL,
                    formato_archivo TEXT,
                    origen_exportacion TEXT,
                    nombre_archivo TEXT,
                    ruta_archivo TEXT,
                    ruta_archivo_original TEXT,
                    archivo_existia_antes INTEGER NOT NULL DEFAULT 0,
                    tamano_bytes INTEGER,
                    hash_sha256 TEXT,

                    nombre_copia_controlada TEXT,
                    ruta_copia_controlada TEXT,
                    hash_copia_controlada_sha256 TEXT,

                    fecha_hora TEXT NOT NULL,
                    fecha_hora_inicio TEXT,
                    fecha_hora_fin TEXT,
                    cantidad_registros_dataset INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_recibidos INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_exportados INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_omitidos INTEGER NOT NULL DEFAULT 0,
                    hash_dataset TEXT,
                    id_configuracion INTEGER,
                    hash_configuracion_sha256 TEXT,
                    id_validacion INTEGER,
                    id_operacion_validacion INTEGER,
                    resultado TEXT,
                    observaciones TEXT,
                    usuario_sistema TEXT,
                    equipo TEXT,
                    incluida_en_paquete INTEGER NOT NULL DEFAULT 0,
                    ruta_relativa_paquete TEXT,

                    id_analisis TEXT,
                    hash_universo_analizado TEXT,
                    cantidad_registros_universo_analizado INTEGER NOT NULL DEFAULT 0,
                    origen_universo_analizado TEXT,
                    hash_configuracion_analitica TEXT,
                    fuentes_otras_analisis TEXT,
                    estado_integridad_analitica TEXT NOT NULL DEFAULT 'NO_APLICA',

                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion),
                    FOREIGN KEY (id_operacion) REFERENCES operaciones_forenses(id_operacion),
                    FOREIGN KEY (id_configuracion) REFERENCES configuraciones_forenses_sesion(id_configuracion),
                    FOREIGN KEY (id_validacion) REFERENCES validaciones_forenses(id_validacion),
                    FOREIGN KEY (id_operacion_validacion) REFERENCES operaciones_forenses(id_operacion)
                );
                """;

        // tipo_validacion and resultado are required, and all counters default to 0. This table is
        // created after exportaciones_forenses, which already declares a reference to it.
        String tablaValidaciones = """
                CREATE TABLE IF NOT EXISTS validaciones_forenses (
                    id_validacion INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_operacion INTEGER,
                    tipo_validacion TEXT NOT NULL,
                    resultado TEXT NOT NULL,
                    accion_usuario TEXT,

                    detalle TEXT,
                    cantidad_observaciones INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_evaluados INTEGER NOT NULL DEFAULT 0,
                    cantidad_registros_validos INTEGER NOT NULL DEFAULT 0,
                    cantidad_errores INTEGER NOT NULL DEFAULT 0,
                    cantidad_correcciones_propuestas INTEGER NOT NULL DEFAULT 0,
                    cantidad_correcciones_aplicadas INTEGER NOT NULL DEFAULT 0,
                    cantidad_eliminaciones_propuestas INTEGER NOT NULL DEFAULT 0,
                    fecha_hora_inicio TEXT,
                    fecha_hora_fin TEXT,
                    fecha_hora TEXT NOT NULL,

                    nombre_reporte TEXT,
                    ruta_reporte TEXT,
                    hash_reporte_sha256 TEXT,
                    hash_dataset_antes TEXT,
                    hash_dataset_despues TEXT,
                    usuario_sistema TEXT,
                    equipo TEXT,

                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion),
                    FOREIGN KEY (id_operacion) REFERENCES operaciones_forenses(id_operacion)
                );
                """;

        // Integrity incidents per session. tipo_incidente, severidad and descripcion are required,
        // the expected and obtained hashes are optional, and resuelto starts at 0.
        String tablaIncidentes = """
                CREATE TABLE IF NOT EXISTS incidentes_integridad (
                    id_incidente INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_operacion INTEGER,
                    tipo_incidente TEXT NOT NULL,
                    severidad TEXT NOT NULL,
                    descripcion TEXT NOT NULL,
                    hash_esperado TEXT,
                    hash_obtenido TEXT,
                    fecha_hora TEXT NOT NULL,
                    resuelto INTEGER NOT NULL DEFAULT 0,
                    detalle_resolucion TEXT,

                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion),
                    FOREIGN KEY (id_operacion) REFERENCES operaciones_forenses(id_operacion)
                );
                """;

        // Emitted report packages. uuid_reporte is UNIQUE, estado_emision is required, and the
        // credit flags default to 0. The one-row-per-session limit is not a constraint in this
        // table. It comes from the trigger installed by crearControlEmisionUnica, and
        // idx_reportes_forenses_sesion on id_sesion is a plain index, not a unique one.
        String tablaReportes = """
                CREATE TABLE IF NOT EXISTS reportes_forenses_emitidos (
                    id_reporte INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid_reporte TEXT NOT NULL UNIQUE,
                    id_sesion INTEGER NOT NULL,
                    fecha_hora_emision TEXT NOT NULL,

                    nombre_zip TEXT,
                    ruta_zip TEXT,
                    tamano_zip_bytes INTEGER,
                    hash_zip_sha256 TEXT,
                    ruta_archivo_sha256 TEXT,
                    estado_emision TEXT NOT NULL,
                    credito_reservado INTEGER NOT NULL DEFAULT 0,
                    credito_consumido INTEGER NOT NULL DEFAULT 0,
                    respuesta_servidor TEXT,
                    observaciones TEXT,

                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;

        // Each ejecutar call runs in the caller's transaction. If a CREATE fails, the SQLException
        // propagates and the caller rolls back the tables created before it in this method.
        ejecutar(con, tablaSesiones);
        ejecutar(con, tablaFuentes);
        ejecutar(con, tablaOperaciones);
        ejecutar(con, tablaConfiguraciones);
        ejecutar(con, tablaModificaciones);
        ejecutar(con, tablaExportaciones);
        ejecutar(con, tablaValidaciones);
        ejecutar(con, tablaIncidentes);
        ejecutar(con, tablaReportes);
    }

    /**
     * Crea las estructuras de continuidad forense: metadatos de la instancia,
     * vinculaciones de sesión, contextos técnicos e instancias de ejecución.
     */
    private static void crearTablasContinuidadForense(Connection con) throws SQLException {
        // A key/value store: clave is the primary key, so each key holds one value, and a plain
        // INSERT of an existing key fails with a constraint error. valor and fecha_hora are both
        // required.
        String tablaMetadatosInstancia = """
                CREATE TABLE IF NOT EXISTS metadatos_instancia_beldelor (
                    clave TEXT PRIMARY KEY,
                    valor TEXT NOT NULL,
                    fecha_hora TEXT NOT NULL
                );
                """;

        // id_sesion is the primary key, without AUTOINCREMENT, so each session has at most one
        // binding row. The HMAC signature, base and installation identifiers, binding time and
        // origin are all required.
        String tablaVinculaciones = """
                CREATE TABLE IF NOT EXISTS vinculaciones_sesion_forense (
                    id_sesion INTEGER PRIMARY KEY,
                    version_vinculacion TEXT NOT NULL,
                    uuid_base TEXT NOT NULL,
                    id_instalacion TEXT NOT NULL,
                    firma_hmac_sha256 TEXT NOT NULL,
                    fecha_hora_vinculacion TEXT NOT NULL,
                    usuario_apertura TEXT,
                    equipo_apertura TEXT,
                    cui_local_apertura TEXT,
                    cui_index_apertura TEXT,
                    id_licencia_apertura TEXT,
                    origen_vinculacion TEXT NOT NULL,
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;

        // Each operation has at most one technical context, because id_operacion is UNIQUE. The
        // context signature is required, and continuidad_valida starts at 0.
        String tablaContextos = """
                CREATE TABLE IF NOT EXISTS contextos_tecnicos_forenses (
                    id_contexto INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_operacion INTEGER NOT NULL UNIQUE,
                    fecha_hora TEXT NOT NULL,
                    id_instalacion TEXT NOT NULL,
                    uuid_base TEXT NOT NULL,
                    usuario_sistema TEXT,
                    equipo TEXT,
                    cui_local TEXT,
                    cui_index TEXT,
                    id_licencia TEXT,
                    version_beldelor TEXT,
                    firma_contexto_hmac_sha256 TEXT NOT NULL,
                    continuidad_valida INTEGER NOT NULL DEFAULT 0,
                    detalle_continuidad TEXT,
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion),
                    FOREIGN KEY (id_operacion) REFERENCES operaciones_forenses(id_operacion)
                );
                """;

        // Each run is identified by a UNIQUE uuid and belongs to a session; estado and tipo_inicio
        // are required. The start and close operations are optional references to
        // operaciones_forenses. At most one instance per session may be ABIERTA, enforced by the
        // partial unique index created in crearIndices.
        String tablaInstanciasEjecucion = """
                CREATE TABLE IF NOT EXISTS instancias_ejecucion_forense (
                    id_instancia_ejecucion INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid_instancia_ejecucion TEXT NOT NULL UNIQUE,
                    id_sesion INTEGER NOT NULL,
                    fecha_hora_inicio TEXT NOT NULL,
                    fecha_hora_fin TEXT,
                    fecha_hora_deteccion_cierre_no_confirmado TEXT,
                    estado TEXT NOT NULL,
                    tipo_inicio TEXT NOT NULL,
                    tipo_cierre TEXT,
                    detalle_inicio TEXT,
                    detalle_cierre TEXT,
                    version_beldelor TEXT,
                    usuario_sistema TEXT,
                    equipo TEXT,
                    id_operacion_inicio INTEGER,
                    id_operacion_cierre INTEGER,
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion),
                    FOREIGN KEY (id_operacion_inicio) REFERENCES operaciones_forenses(id_operacion),
                    FOREIGN KEY (id_operacion_cierre) REFERENCES operaciones_forenses(id_operacion)
                );
                """;

        ejecutar(con, tablaMetadatosInstancia);
        ejecutar(con, tablaVinculaciones);
        ejecutar(con, tablaContextos);
        ejecutar(con, tablaInstanciasEjecucion);
    }

    /**
     * Repeats the columns of eventos_celda for each session, adding the original event and import
     * ids and details of the source file. There is no UNIQUE constraint and no foreign key to
     * eventos_celda or importaciones. Deleting live events therefore leaves these rows intact, and
     * the schema does not stop the same session from being copied twice.
     */
    private static void crearTablaDatasetForenseCierre(Connection con) throws SQLException {
        String sql = """
                CREATE TABLE IF NOT EXISTS dataset_forense_cierre (
                    id_snapshot INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_evento_original INTEGER,
                    id_importacion_original INTEGER,
                    fila_origen_importacion INTEGER,
                    nombre_archivo_origen TEXT,
                    hash_archivo_origen TEXT,
                    tipo_fuente_origen TEXT,
                    fecha_importacion_origen TEXT,
                    orden INTEGER NOT NULL,
                    id_celda TEXT,
                    calle TEXT,
                    nro TEXT,
                    localidad TEXT,
                    provincia TEXT,
                    latitud TEXT,
                    longitud TEXT,
                    azimut TEXT,
                    radio_cobertura TEXT,
                    apertura TEXT,
                    empresa TEXT,
                    expediente TEXT,
                    origen TEXT,
                    destino TEXT,
                    inicio TEXT,
                    fin TEXT,
                    modo_operacion TEXT,
                    fecha_carga TEXT,
                    fecha_hora_snapshot TEXT NOT NULL,
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;
        ejecutar(con, sql);
    }

    /**
     * On a file whose table came from the CREATE above, all six columns already exist and each
     * call returns early. On a file whose dataset_forense_cierre lacks them, they are added as
     * nullable, so existing snapshot rows read NULL in them.
     */
    private static void migrarTablaDatasetForenseCierre(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "dataset_forense_cierre", "id_importacion_original", "INTEGER");
        agregarColumnaSiNoExiste(con, "dataset_forense_cierre", "fila_origen_importacion", "INTEGER");
        agregarColumnaSiNoExiste(con, "dataset_forense_cierre", "nombre_archivo_origen", "TEXT");
        agregarColumnaSiNoExiste(con, "dataset_forense_cierre", "hash_archivo_origen", "TEXT");
        agregarColumnaSiNoExiste(con, "dataset_forense_cierre", "tipo_fuente_origen", "TEXT");
        agregarColumnaSiNoExiste(con, "dataset_forense_cierre", "fecha_importacion_origen", "TEXT");
    }


    /**
     * Crea la infraestructura de abonados con identidad única persistente,
     * aliases, importaciones y relaciones con eventos.
     */
    private static void crearTablasPersistenciaAbonados(Connection con) throws SQLException {
        // clave_normalizada is UNIQUE under NOCASE collation, so two subscribers whose keys differ
        // only in letter case cannot both be stored. The CHECKs on length(trim(...)) reject empty
        // and whitespace-only values in numero_mostrado, clave_normalizada and fuente_alta. activo
        // and conservar_sin_eventos accept only 0 or 1.
        String tablaAbonados = """
                CREATE TABLE IF NOT EXISTS abonados (
                    id_abonado INTEGER PRIMARY KEY AUTOINCREMENT,
                    numero_mostrado TEXT NOT NULL CHECK (length(trim(numero_mostrado)) > 0),
                    clave_normalizada TEXT NOT NULL COLLATE NOCASE UNIQUE
                        CHECK (length(trim(clave_normalizada)) > 0),
                    alias TEXT,
                    observaciones TEXT,
                    fuente_alta TEXT NOT NULL CHECK (length(trim(fuente_alta)) > 0),
                    fecha_alta TEXT NOT NULL,
                    color_mapa TEXT,
                    conservar_sin_eventos INTEGER NOT NULL DEFAULT 0
                        CHECK (conservar_sin_eventos IN (0, 1)),
                    activo INTEGER NOT NULL DEFAULT 1 CHECK (activo IN (0, 1))
                );
                """;

        // An alias row belongs to one subscriber, and the same numero_original may appear only
        // once per subscriber. Because numero_original uses the default binary collation, that
        // check is case-sensitive, unlike the NOCASE keys. With foreign key enforcement on,
        // deleting a subscriber that still has aliases fails, and a changed id_abonado cascades to
        // its aliases.
        String tablaAbonadoAliases = """
                CREATE TABLE IF NOT EXISTS abonado_aliases (
                    id_alias INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_abonado INTEGER NOT NULL,
                    numero_original TEXT NOT NULL CHECK (length(trim(numero_original)) > 0),
                    clave_normalizada TEXT NOT NULL COLLATE NOCASE
                        CHECK (length(trim(clave_normalizada)) > 0),
                    fuente TEXT NOT NULL CHECK (length(trim(fuente)) > 0),
                    fecha_alta TEXT NOT NULL,
                    CONSTRAINT ux_abonado_aliases_abonado_numero UNIQUE (id_abonado, numero_original),
                    FOREIGN KEY (id_abonado) REFERENCES abonados(id_abonado)
                        ON UPDATE CASCADE ON DELETE RESTRICT
                );
                """;

        // cantidad_registros must be zero or more, and type, file name and estado must not be
        // blank. Deleting a forensic source or operation sets the matching reference to NULL and
        // keeps the import. A subscriber named as principal by an import cannot be deleted while
        // that import exists.
        String tablaImportaciones = """
                CREATE TABLE IF NOT EXISTS importaciones (
                    id_importacion INTEGER PRIMARY KEY AUTOINCREMENT,
                    fecha_importacion TEXT NOT NULL,
                    tipo_fuente TEXT NOT NULL CHECK (length(trim(tipo_fuente)) > 0),
                    nombre_archivo TEXT NOT NULL CHECK (length(trim(nombre_archivo)) > 0),
                    hash_archivo TEXT,
                    cantidad_registros INTEGER NOT NULL DEFAULT 0 CHECK (cantidad_registros >= 0),
                    id_abonado_principal INTEGER,
                    abonado_declarado TEXT,
                    clave_abonado_declarado TEXT COLLATE NOCASE,
                    estado TEXT NOT NULL CHECK (length(trim(estado)) > 0),
                    detalle TEXT,
                    id_fuente_forense INTEGER,
                    id_operacion_forense INTEGER,
                    FOREIGN KEY (id_abonado_principal) REFERENCES abonados(id_abonado)
                        ON UPDATE CASCADE ON DELETE RESTRICT,
                    FOREIGN KEY (id_fuente_forense) REFERENCES fuentes_forenses(id_fuente)
                        ON UPDATE CASCADE ON DELETE SET NULL,
                    FOREIGN KEY (id_operacion_forense) REFERENCES operaciones_forenses(id_operacion)
                        ON UPDATE CASCADE ON DELETE SET NULL
                );
                """;

        // The composite primary key allows one link per import and subscriber, so the same pair
        // cannot be linked twice under different origins. origen_vinculo must be one of the four
        // listed words, or the CHECK fails. Deleting an import removes its links.
        String tablaImportacionAbonado = """
                CREATE TABLE IF NOT EXISTS importacion_abonado (
                    id_importacion INTEGER NOT NULL,
                    id_abonado INTEGER NOT NULL,
                    origen_vinculo TEXT NOT NULL
                        CHECK (origen_vinculo IN ('PRINCIPAL_DECLARADO', 'DECLARADO_CLIENTES',
                                                  'DETECTADO_TRAFICO', 'MANUAL')),
                    numero_declarado TEXT,
                    clave_normalizada TEXT COLLATE NOCASE,
                    fecha_vinculacion TEXT NOT NULL,
                    PRIMARY KEY (id_importacion, id_abonado),
                    FOREIGN KEY (id_importacion) REFERENCES importaciones(id_importacion)
                        ON UPDATE CASCADE ON DELETE CASCADE,
                    FOREIGN KEY (id_abonado) REFERENCES abonados(id_abonado)
                        ON UPDATE CASCADE ON DELETE RESTRICT
                );
                """;

        // One row per event and subscriber pair, with origen_asignacion limited to the seven
        // listed values. Deleting an event removes its assignments, deleting an import only clears
        // id_importacion, and a subscriber that still has assignments cannot be deleted.
        String tablaEventoAbonado = """
                CREATE TABLE IF NOT EXISTS evento_abonado (
                    id_evento INTEGER NOT NULL,
                    id_abonado INTEGER NOT NULL,
                    origen_asignacion TEXT NOT NULL
                        CHECK (origen_asignacion IN ('AUTOMATICA_REPORTE_OPERADOR', 'AUTOMATICA_ARCHIVO_BELDELOR',
                                                     'AUTOMATICA_CARPETA', 'MANUAL', 'INFERIDA_ORIGEN',
                                                     'INFERIDA_DESTINO', 'REASIGNACION')),
                    id_importacion INTEGER,
                    fecha_asignacion TEXT NOT NULL,
                    PRIMARY KEY (id_evento, id_abonado),
                    FOREIGN KEY (id_evento) REFERENCES eventos_celda(id_evento)
                        ON UPDATE CASCADE ON DELETE CASCADE,
                    FOREIGN KEY (id_abonado) REFERENCES abonados(id_abonado)
                        ON UPDATE CASCADE ON DELETE RESTRICT,
                    FOREIGN KEY (id_importacion) REFERENCES importaciones(id_importacion)
                        ON UPDATE CASCADE ON DELETE SET NULL
                );
                """;

        ejecutar(con, tablaAbonados);
        ejecutar(con, tablaAbonadoAliases);
        ejecutar(con, tablaImportaciones);
        ejecutar(con, tablaImportacionAbonado);
        ejecutar(con, tablaEventoAbonado);
    }

    /**
     * Per-session copies of subscribers, aliases, event assignments and import links. Original ids
     * are plain integers with no foreign keys, so later changes to the live tables do not alter a
     * closed session's copy. Each table's UNIQUE over the session and original ids lets an
     * original row appear once per session. The summary table is keyed by id_sesion, one row per
     * session, and requires a hash.
     */
    private static void crearTablasSnapshotAbonadosForense(Connection con) throws SQLException {
        String tablaAbonados = """
                CREATE TABLE IF NOT EXISTS abonados_forense_cierre (
                    id_snapshot INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_abonado_original INTEGER NOT NULL,
                    numero_mostrado TEXT NOT NULL,
                    clave_normalizada TEXT NOT NULL COLLATE NOCASE,
                    alias TEXT,
                    observaciones TEXT,
                    fuente_alta TEXT,
                    fecha_alta TEXT,
                    activo INTEGER NOT NULL DEFAULT 1,
                    fecha_hora_snapshot TEXT NOT NULL,
                    UNIQUE (id_sesion, id_abonado_original),
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;

        String tablaAliases = """
                CREATE TABLE IF NOT EXISTS abonado_aliases_forense_cierre (
                    id_snapshot INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_alias_original INTEGER NOT NULL,
                    id_abonado_original INTEGER NOT NULL,
                    numero_original TEXT NOT NULL,
                    clave_normalizada TEXT NOT NULL COLLATE NOCASE,
                    fuente TEXT,
                    fecha_alta TEXT,
                    fecha_hora_snapshot TEXT NOT NULL,
                    UNIQUE (id_sesion, id_alias_original),
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;

        String tablaRelaciones = """
                CREATE TABLE IF NOT EXISTS evento_abonado_forense_cierre (
                    id_snapshot INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_evento_original INTEGER NOT NULL,
                    orden_evento INTEGER NOT NULL,
                    id_abonado_original INTEGER NOT NULL,
                    origen_asignacion TEXT NOT NULL,
                    id_importacion_original INTEGER,
                    fecha_asignacion TEXT,
                    fecha_hora_snapshot TEXT NOT NULL,
                    UNIQUE (id_sesion, id_evento_original, id_abonado_original),
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;

        String tablaImportaciones = """
                CREATE TABLE IF NOT EXISTS importacion_abonado_forense_cierre (
                    id_snapshot INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_sesion INTEGER NOT NULL,
                    id_importacion_original INTEGER NOT NULL,
                    id_abonado_original INTEGER NOT NULL,
                    origen_vinculo TEXT NOT NULL,
                    numero_declarado TEXT,
                    clave_normalizada TEXT COLLATE NOCASE,
                    fecha_vinculacion TEXT,
                    tipo_fuente TEXT,
                    nombre_archivo TEXT,
                    hash_archivo TEXT,
                    estado_importacion TEXT,
                    fecha_hora_snapshot TEXT NOT NULL,
                    UNIQUE (id_sesion, id_importacion_original, id_abonado_original),
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;

        String tablaResumen = """
                CREATE TABLE IF NOT EXISTS resumen_abonados_forense_cierre (
                    id_sesion INTEGER PRIMARY KEY,
                    fecha_hora_snapshot TEXT NOT NULL,
                    cantidad_abonados INTEGER NOT NULL DEFAULT 0,
                    cantidad_aliases INTEGER NOT NULL DEFAULT 0,
                    cantidad_relaciones INTEGER NOT NULL DEFAULT 0,
                    cantidad_vinculos_importacion INTEGER NOT NULL DEFAULT 0,
                    hash_abonados_sha256 TEXT NOT NULL,
                    FOREIGN KEY (id_sesion) REFERENCES sesiones_forenses(id_sesion)
                );
                """;

        ejecutar(con, tablaAbonados);
        ejecutar(con, tablaAliases);
        ejecutar(con, tablaRelaciones);
        ejecutar(con, tablaImportaciones);
        ejecutar(con, tablaResumen);
    }

    /**
     * Adds nothing on a file whose abonados already has both columns. SQLite requires a non-null
     * default when ALTER TABLE ADD COLUMN declares NOT NULL, so conservar_sin_eventos carries
     * DEFAULT 0. That default also satisfies its CHECK for the rows already stored.
     */
    private static void migrarTablaAbonados(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "abonados", "color_mapa", "TEXT");
        agregarColumnaSiNoExiste(con, "abonados", "conservar_sin_eventos",
                "INTEGER NOT NULL DEFAULT 0 CHECK (conservar_sin_eventos IN (0, 1))");
    }


    /**
     * Incorpora la trazabilidad fila a fila de las importaciones. Las columnas
     * admiten NULL para conservar compatibilidad con bases generadas antes de
     * esta incorporación.
     */
    private static void migrarTrazabilidadImportaciones(Connection con) throws SQLException {
        // By the time this runs, both eventos_celda and importaciones exist, so the ALTERs always
        // have a target. Event and import rows stored before the columns existed read NULL in
        // them.
        agregarColumnaSiNoExiste(con, "eventos_celda", "id_importacion", "INTEGER");
        agregarColumnaSiNoExiste(con, "eventos_celda", "fila_origen_importacion", "INTEGER");
        agregarColumnaSiNoExiste(con, "importaciones", "id_fuente_forense", "INTEGER");
        agregarColumnaSiNoExiste(con, "importaciones", "id_operacion_forense", "INTEGER");
    }

    /**
     * `otras_fuentes` conserva la procedencia y los parámetros de
     * solicitud/registro; `registros_otras_fuentes` guarda los datos visibles
     * y su versión normalizada, separados de `eventos_celda`.
     */
    private static void crearTablasOtrasFuentes(Connection con) throws SQLException {
        // id_importacion is optional and is set to NULL when its import is deleted.
        // cantidad_registros defaults to 0 and cannot be negative.
        String tablaFuentes = """
                CREATE TABLE IF NOT EXISTS otras_fuentes (
                    id_fuente INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_importacion INTEGER,
                    tipo_fuente TEXT NOT NULL,
                    criterio TEXT,
                    valor_consultado TEXT,
                    fecha_desde TEXT,
                    fecha_hasta TEXT,
                    fecha_registro_min TEXT,
                    fecha_registro_max TEXT,
                    numero_solicitud TEXT,
                    numero_oficio TEXT,
                    nombre_archivo TEXT,
                    ruta_archivo TEXT,
                    hash_sha256 TEXT,
                    fecha_importacion TEXT,
                    cantidad_registros INTEGER NOT NULL DEFAULT 0 CHECK (cantidad_registros >= 0),
                    formato_origen TEXT,
                    observaciones TEXT,
                    FOREIGN KEY (id_importacion) REFERENCES importaciones(id_importacion)
                        ON UPDATE CASCADE ON DELETE SET NULL
                );
                """;

        // Each record belongs to one source, and deleting that source deletes its records. All
        // data columns are TEXT except orden, which defaults to 0, and fila_origen.
        String tablaRegistros = """
                CREATE TABLE IF NOT EXISTS registros_otras_fuentes (
                    id_registro INTEGER PRIMARY KEY AUTOINCREMENT,
                    id_fuente INTEGER NOT NULL,
                    orden INTEGER NOT NULL DEFAULT 0,
                    fecha_hora TEXT,
                    nro_a TEXT,
                    direccion_evento TEXT,
                    nro_b TEXT,
                    origen_normalizado TEXT,
                    destino_normalizado TEXT,
                    duracion_volumen TEXT,
                    imsi TEXT,
                    imei TEXT,
                    ip TEXT,
                    tipo_trafico TEXT,
                    estado_sms TEXT,
                    celda TEXT,
                    direccion_celda TEXT,
                    localidad TEXT,
                    provincia TEXT,
                    latitud TEXT,
                    longitud TEXT,
                    radio_cobertura TEXT,
                    azimut TEXT,
                    apertura_vertical TEXT,
                    apertura_horizontal TEXT,
                    fila_origen INTEGER,
                    datos_extra TEXT,
                    FOREIGN KEY (id_fuente) REFERENCES otras_fuentes(id_fuente)
                        ON UPDATE CASCADE ON DELETE CASCADE
                );
                """;

        ejecutar(con, tablaFuentes);
        ejecutar(con, tablaRegistros);
    }

    /**
     * Added as nullable with no defaults, so audit rows written before these columns existed keep
     * NULL session and operation links.
     */
    private static void migrarTablaAuditoriaOperaciones(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "auditoria_operaciones", "id_sesion_forense", "INTEGER");
        agregarColumnaSiNoExiste(con, "auditoria_operaciones", "id_operacion_forense", "INTEGER");
        agregarColumnaSiNoExiste(con, "auditoria_operaciones", "hash_operacion_forense", "TEXT");
    }

    /**
     * Brings older sesiones_forenses tables up to the columns of the CREATE statement. Each NOT
     * NULL column comes with DEFAULT 0, as SQLite requires for ALTER TABLE ADD COLUMN, so existing
     * sessions read 0 for those flags and counts.
     */
    private static void migrarTablaSesionesForenses(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "cui_index", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "id_licencia", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "estado_licencia", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "fecha_vencimiento_licencia", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "ultima_conexion_online_licencia", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "fecha_limite_offline_licencia", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "gracia_offline_configurada_dias", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "gracia_offline_efectiva_dias", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "tipo_licencia", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "modulo_forense_habilitado", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "modulo_reporte_habilitado", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "origen_validacion_licencia", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "activacion_inicial_registrada", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "cantidad_registros_preexistentes", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "hash_dataset_preexistente", "TEXT");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "limpieza_inicial_realizada", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "sesiones_forenses", "fecha_hora_limpieza_inicial", "TEXT");
    }

    /**
     * The defaults match the CREATE statement, ARCHIVO and PENDIENTE included. Source rows that
     * existed before these columns therefore read the same values a new insert gets when it leaves
     * them out.
     */
    private static void migrarTablaFuentesForenses(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "id_fuente_padre", "INTEGER");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "id_operacion", "INTEGER");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "clase_fuente", "TEXT NOT NULL DEFAULT 'ARCHIVO'");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "formato_contenedor", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "mecanismo_procesamiento", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "familia_formato", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "descripcion_publica", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "codigo_adaptador", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "version_adaptador", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "modo_adaptacion", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "ruta_relativa", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "extension", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "fecha_modificacion", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "hash_conjunto_sha256", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "estado_procesamiento", "TEXT NOT NULL DEFAULT 'PENDIENTE'");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "resultado_procesamiento", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "fecha_hora_inicio", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "fecha_hora_fin", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_archivos_encontrados", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_archivos_admitidos", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_archivos_procesados", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_archivos_ignorados", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_archivos_rechazados", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_archivos_error", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_registros_antes", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_registros_importados", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "cantidad_registros_despues", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "hash_dataset_antes", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "hash_dataset_despues", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "modo_incorporacion", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "causa_sesion", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "causa_declarada_fuente", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "validacion_causa", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "motivo_excepcion_causa", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "usuario_sistema", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "equipo", "TEXT");
        agregarColumnaSiNoExiste(con, "fuentes_forenses", "datos_tecnicos", "TEXT");
    }

    /**
     * None of these eight columns is in the CREATE statement for this table. Every configuration
     * table, new or old, gets them only through this step, with the defaults shown filled into
     * existing rows.
     */
    private static void migrarTablaConfiguracionesForenses(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "configuraciones_forenses_sesion", "estructura_kmz", "TEXT NOT NULL DEFAULT 'TEMPORAL'");
        agregarColumnaSiNoExiste(con, "configuraciones_forenses_sesion", "modo_color_kmz", "TEXT NOT NULL DEFAULT 'POR_RADIO'");
        agregarColumnaSiNoExiste(con, "configuraciones_forenses_sesion", "opacidad_poligono", "INTEGER NOT NULL DEFAULT 50");
        agregarColumnaSiNoExiste(con, "configuraciones_forenses_sesion", "incluir_leyenda_abonados", "INTEGER NOT NULL DEFAULT 1");
        agregarColumnaSiNoExiste(con, "configuraciones_forenses_sesion", "etiqueta_mostrar_orden", "INTEGER NOT NULL DEFAULT 1");
        agregarColumnaSiNoExiste(con, "configuraciones_forenses_sesion", "etiqueta_mostrar_abonado", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "configuraciones_forenses_sesion", "etiqueta_mostrar_celda", "INTEGER NOT NULL DEFAULT 1");
        agregarColumnaSiNoExiste(con, "configuraciones_forenses_sesion", "etiqueta_mostrar_fecha_hora", "INTEGER NOT NULL DEFAULT 0");
    }

    /**
     * Adds the counters, times and report fields to older validation tables. On a file created by
     * the CREATE above, all of them already exist and each call returns early.
     */
    private static void migrarTablaValidacionesForenses(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "accion_usuario", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "cantidad_registros_evaluados", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "cantidad_registros_validos", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "cantidad_errores", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "cantidad_correcciones_propuestas", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "cantidad_correcciones_aplicadas", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "cantidad_eliminaciones_propuestas", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "fecha_hora_inicio", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "fecha_hora_fin", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "nombre_reporte", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "ruta_reporte", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "hash_reporte_sha256", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "hash_dataset_antes", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "hash_dataset_despues", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "usuario_sistema", "TEXT");
        agregarColumnaSiNoExiste(con, "validaciones_forenses", "equipo", "TEXT");
    }

    /**
     * Only the analysis columns from id_analisis on are also checked by
     * requiereRespaldoPrevioMigracion. A table lacking an earlier column here but having all of
     * those gets the ALTER without a backup when the version is already 700.
     */
    private static void migrarTablaExportacionesForenses(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "formato_archivo", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "origen_exportacion", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "ruta_archivo_original", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "archivo_existia_antes", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "nombre_copia_controlada", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "ruta_copia_controlada", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "hash_copia_controlada_sha256", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "fecha_hora_inicio", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "fecha_hora_fin", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "cantidad_registros_dataset", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "cantidad_registros_recibidos", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "cantidad_registros_exportados", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "cantidad_registros_omitidos", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "hash_dataset", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "id_configuracion", "INTEGER");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "hash_configuracion_sha256", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "id_validacion", "INTEGER");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "id_operacion_validacion", "INTEGER");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "usuario_sistema", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "equipo", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "incluida_en_paquete", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "ruta_relativa_paquete", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "id_analisis", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "hash_universo_analizado", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "cantidad_registros_universo_analizado",
                "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "origen_universo_analizado", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "hash_configuracion_analitica", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "fuentes_otras_analisis", "TEXT");
        agregarColumnaSiNoExiste(con, "exportaciones_forenses", "estado_integridad_analitica",
                "TEXT NOT NULL DEFAULT 'NO_APLICA'");
    }

    private static void migrarTablaIntegridadAnaliticaForense(Connection con) throws SQLException {
        // Unlike the other migration steps, this one also creates its table, keyed by the text
        // id_analisis. The CREATE lacks the seven columns added below, so on a new file they are
        // all added immediately after it.
        ejecutar(con, """
                CREATE TABLE IF NOT EXISTS analisis_integridad_forense (
                    id_analisis TEXT PRIMARY KEY,
                    fecha_calculo TEXT NOT NULL,
                    estado TEXT NOT NULL,
                    hash_universo TEXT NOT NULL,
                    cantidad_registros INTEGER NOT NULL DEFAULT 0,
                    origen_universo TEXT NOT NULL,
                    fuentes_otras TEXT,
                    hash_configuracion TEXT NOT NULL,
                    motivo_estado TEXT,
                    ultima_verificacion TEXT
                );
                """);
        // Las bases que ya tenían la tabla reciben las columnas nuevas.
        agregarColumnaSiNoExiste(con, "analisis_integridad_forense", "id_sesion_forense", "INTEGER");
        agregarColumnaSiNoExiste(con, "analisis_integridad_forense", "configuracion_persistida", "TEXT");
        agregarColumnaSiNoExiste(con, "analisis_integridad_forense", "version_motor_analitico", "TEXT");
        agregarColumnaSiNoExiste(con, "analisis_integridad_forense", "estado_reanudacion", "TEXT NOT NULL DEFAULT ''");
        agregarColumnaSiNoExiste(con, "analisis_integridad_forense", "fecha_persistencia_continuidad", "TEXT");
        agregarColumnaSiNoExiste(con, "analisis_integridad_forense", "fecha_ultima_reanudacion", "TEXT");
        agregarColumnaSiNoExiste(con, "analisis_integridad_forense", "detalle_reanudacion", "TEXT");
    }

    /**
     * None of these columns appears in the CREATE of reportes_forenses_emitidos, so every emission
     * table gets them only here. cantidad_archivos_paquete is the only NOT NULL column among them,
     * and it defaults to 0.
     */
    private static void migrarTablaReportesForenses(Connection con) throws SQLException {
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "fecha_hora_inicio_generacion", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "fecha_hora_fin_generacion", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "ruta_zip_controlada", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "hash_zip_controlada_sha256", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "nombre_archivo_sha256", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "ruta_archivo_sha256_controlado", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "nombre_informe_pdf", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "hash_informe_pdf_sha256", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "nombre_manifiesto", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "hash_manifiesto_sha256", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "hash_dataset_final", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "hash_abonados_final", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "hash_operaciones_final", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "cantidad_archivos_paquete", "INTEGER NOT NULL DEFAULT 0");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "version_formato_paquete", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "usuario_sistema", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "equipo", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "detalle_error", "TEXT");
        agregarColumnaSiNoExiste(con, "reportes_forenses_emitidos", "hash_registro_emision_sha256", "TEXT");
    }

    /**
     * The BEFORE INSERT trigger fires once per row and aborts the statement with RAISE(ABORT) when
     * any row for the same id_sesion already exists, whatever its estado_emision. A second insert
     * for that session then fails with an SQLException carrying the message. Because of IF NOT
     * EXISTS, changing the body here does not replace a trigger already stored in a file.
     */
    private static void crearControlEmisionUnica(Connection con) throws SQLException {
        // La emisión es irrepetible por sesión.
        String sql = """
                CREATE TRIGGER IF NOT EXISTS trg_reporte_forense_unico_sesion
                BEFORE INSERT ON reportes_forenses_emitidos
                FOR EACH ROW
                WHEN EXISTS (
                    SELECT 1
                    FROM reportes_forenses_emitidos
                    WHERE id_sesion = NEW.id_sesion
                )
                BEGIN
                    SELECT RAISE(ABORT, 'Ya existe una emisión forense registrada para esta sesión.');
                END;
                """;
        ejecutar(con, sql);
    }

    /**
     * Permite que las bases de versiones anteriores se actualicen sin exigir
     * borrado: BELDELOR conserva sus registros existentes.
     */
    private static void agregarColumnaSiNoExiste(Connection con, String tabla, String columna, String definicionSql) throws SQLException {
        // Checking first is what lets every migration step run on every start. SQLite has no ADD
        // COLUMN IF NOT EXISTS and raises an error for a duplicate column name, which would roll
        // back the whole initialization.
        if (existeColumna(con, tabla, columna)) {
            return;
        }

        // Table, column and definition are joined into the statement text because identifiers
        // cannot be bound as parameters. In this class every value passed in is a literal.
        String sql = "ALTER TABLE " + tabla + " ADD COLUMN " + columna + " " + definicionSql + ";";
        ejecutar(con, sql);
    }

    private static boolean existeColumna(Connection con, String tabla, String columna) throws SQLException {
        String sql = "PRAGMA table_info(" + tabla + ");";

        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {

            while (rs.next()) {
                String nombreColumna = rs.getString("name");
                if (columna.equalsIgnoreCase(nombreColumna)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * All statements run on one Statement inside the caller's transaction, and a failing one ends
     * the loop and leads to a full rollback. The two CREATE UNIQUE INDEX statements with WHERE
     * estado = 'ABIERTA' are partial indexes. They allow at most one ABIERTA session overall and
     * at most one ABIERTA execution instance per session. If a file already holds rows that break
     * either rule, creating the index fails and initialization is rolled back.
     */
    private static void crearIndices(Connection con) throws SQLException {
        // IF NOT EXISTS checks only the index name, so an index of the same name stored with other
        // columns is kept as it is. Some indexes reverse a composite primary key, such as
        // (id_abonado, id_evento) on evento_abonado, whose key is (id_evento, id_abonado), so
        // lookups can also start from the second key column.
        String[] indices = {
                "CREATE INDEX IF NOT EXISTS idx_eventos_orden ON eventos_celda(orden);",
                "CREATE INDEX IF NOT EXISTS idx_eventos_id_celda ON eventos_celda(id_celda);",
                "CREATE INDEX IF NOT EXISTS idx_eventos_empresa ON eventos_celda(empresa);",
                "CREATE INDEX IF NOT EXISTS idx_eventos_expediente ON eventos_celda(expediente);",
                "CREATE INDEX IF NOT EXISTS idx_eventos_origen ON eventos_celda(origen);",
                "CREATE INDEX IF NOT EXISTS idx_eventos_destino ON eventos_celda(destino);",
                "CREATE INDEX IF NOT EXISTS idx_eventos_inicio ON eventos_celda(inicio);",
                "CREATE INDEX IF NOT EXISTS idx_eventos_importacion ON eventos_celda(id_importacion);",
                "CREATE INDEX IF NOT EXISTS idx_eventos_importacion_fila ON eventos_celda(id_importacion, fila_origen_importacion);",

                "CREATE INDEX IF NOT EXISTS idx_abonados_activo ON abonados(activo);",
                "CREATE INDEX IF NOT EXISTS idx_abonados_alias ON abonados(alias);",
                "CREATE INDEX IF NOT EXISTS idx_abonado_aliases_abonado ON abonado_aliases(id_abonado);",
                "CREATE INDEX IF NOT EXISTS idx_abonado_aliases_clave ON abonado_aliases(clave_normalizada);",

                "CREATE INDEX IF NOT EXISTS idx_evento_abonado_abonado_evento ON evento_abonado(id_abonado, id_evento);",
                "CREATE INDEX IF NOT EXISTS idx_evento_abonado_importacion ON evento_abonado(id_importacion);",
                "CREATE INDEX IF NOT EXISTS idx_evento_abonado_origen ON evento_abonado(origen_asignacion);",

                "CREATE INDEX IF NOT EXISTS idx_importaciones_fecha ON importaciones(fecha_importacion);",
                "CREATE INDEX IF NOT EXISTS idx_importaciones_estado ON importaciones(estado);",
                "CREATE INDEX IF NOT EXISTS idx_importaciones_hash ON importaciones(hash_archivo);",
                "CREATE INDEX IF NOT EXISTS idx_importaciones_abonado_principal ON importaciones(id_abonado_principal);",
                "CREATE INDEX IF NOT EXISTS idx_importaciones_fuente_forense ON importaciones(id_fuente_forense);",
                "CREATE INDEX IF NOT EXISTS idx_importaciones_operacion_forense ON importaciones(id_operacion_forense);",

                "CREATE INDEX IF NOT EXISTS idx_importacion_abonado_abonado_importacion ON importacion_abonado(id_abonado, id_importacion);",

                "CREATE INDEX IF NOT EXISTS idx_otras_fuentes_importacion ON otras_fuentes(id_importacion);",
                "CREATE INDEX IF NOT EXISTS idx_otras_fuentes_tipo ON otras_fuentes(tipo_fuente);",
                "CREATE INDEX IF NOT EXISTS idx_otras_fuentes_hash ON otras_fuentes(hash_sha256);",
                "CREATE INDEX IF NOT EXISTS idx_otras_fuentes_fecha_importacion ON otras_fuentes(fecha_importacion);",
                "CREATE INDEX IF NOT EXISTS idx_registros_otras_fuentes_fuente_orden ON registros_otras_fuentes(id_fuente, orden, id_registro);",
                "CREATE INDEX IF NOT EXISTS idx_registros_otras_fuentes_fecha ON registros_otras_fuentes(fecha_hora);",
                "CREATE INDEX IF NOT EXISTS idx_registros_otras_fuentes_nro_a ON registros_otras_fuentes(nro_a);",
                "CREATE INDEX IF NOT EXISTS idx_registros_otras_fuentes_nro_b ON registros_otras_fuentes(nro_b);",
                "CREATE INDEX IF NOT EXISTS idx_registros_otras_fuentes_imsi ON registros_otras_fuentes(imsi);",
                "CREATE INDEX IF NOT EXISTS idx_registros_otras_fuentes_imei ON registros_otras_fuentes(imei);",
                "CREATE INDEX IF NOT EXISTS idx_registros_otras_fuentes_ip ON registros_otras_fuentes(ip);",
                "CREATE INDEX IF NOT EXISTS idx_registros_otras_fuentes_celda ON registros_otras_fuentes(celda);",

                "CREATE INDEX IF NOT EXISTS idx_auditoria_fecha_hora ON auditoria_operaciones(fecha_hora);",
                "CREATE INDEX IF NOT EXISTS idx_auditoria_modulo ON auditoria_operaciones(modulo);",
                "CREATE INDEX IF NOT EXISTS idx_auditoria_accion ON auditoria_operaciones(accion);",
                "CREATE INDEX IF NOT EXISTS idx_auditoria_modo_forense ON auditoria_operaciones(modo_forense_activo);",
                "CREATE INDEX IF NOT EXISTS idx_auditoria_sesion_forense ON auditoria_operaciones(id_sesion_forense);",
                "CREATE INDEX IF NOT EXISTS idx_auditoria_operacion_forense ON auditoria_operaciones(id_operacion_forense);",

                "CREATE INDEX IF NOT EXISTS idx_sesiones_forenses_estado ON sesiones_forenses(estado);",
                "CREATE INDEX IF NOT EXISTS idx_sesiones_forenses_fecha_inicio ON sesiones_forenses(fecha_hora_inicio);",
                "CREATE INDEX IF NOT EXISTS idx_sesiones_forenses_causa ON sesiones_forenses(numero_causa_expediente);",
                "CREATE INDEX IF NOT EXISTS idx_sesiones_forenses_cui_index ON sesiones_forenses(cui_index);",
                "CREATE INDEX IF NOT EXISTS idx_sesiones_forenses_id_licencia ON sesiones_forenses(id_licencia);",
                "CREATE INDEX IF NOT EXISTS idx_sesiones_forenses_tipo_licencia ON sesiones_forenses(tipo_licencia);",
                "CREATE UNIQUE INDEX IF NOT EXISTS ux_sesiones_forenses_abierta ON sesiones_forenses(estado) WHERE estado = 'ABIERTA';",

                "CREATE INDEX IF NOT EXISTS idx_configuraciones_forenses_sesion ON configuraciones_forenses_sesion(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_configuraciones_forenses_hash ON configuraciones_forenses_sesion(hash_configuracion_sha256);",

                "CREATE INDEX IF NOT EXISTS idx_fuentes_forenses_sesion ON fuentes_forenses(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_fuentes_forenses_hash ON fuentes_forenses(hash_sha256);",
                "CREATE INDEX IF NOT EXISTS idx_fuentes_forenses_padre ON fuentes_forenses(id_fuente_padre);",
                "CREATE INDEX IF NOT EXISTS idx_fuentes_forenses_operacion ON fuentes_forenses(id_operacion);",
                "CREATE INDEX IF NOT EXISTS idx_fuentes_forenses_estado ON fuentes_forenses(estado_procesamiento);",
                "CREATE INDEX IF NOT EXISTS idx_fuentes_forenses_codigo_adaptador ON fuentes_forenses(codigo_adaptador);",
                "CREATE INDEX IF NOT EXISTS idx_fuentes_forenses_hash_conjunto ON fuentes_forenses(hash_conjunto_sha256);",

                "CREATE INDEX IF NOT EXISTS idx_operaciones_forenses_sesion ON operaciones_forenses(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_operaciones_forenses_fecha ON operaciones_forenses(fecha_hora);",
                "CREATE INDEX IF NOT EXISTS idx_operaciones_forenses_tipo ON operaciones_forenses(tipo_operacion);",
                "CREATE INDEX IF NOT EXISTS idx_operaciones_forenses_hash_resultante ON operaciones_forenses(hash_resultante);",

                "CREATE INDEX IF NOT EXISTS idx_modificaciones_forenses_sesion ON modificaciones_forenses(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_modificaciones_forenses_operacion ON modificaciones_forenses(id_operacion);",

                "CREATE INDEX IF NOT EXISTS idx_exportaciones_forenses_sesion ON exportaciones_forenses(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_exportaciones_forenses_operacion ON exportaciones_forenses(id_operacion);",
                "CREATE INDEX IF NOT EXISTS idx_exportaciones_forenses_tipo ON exportaciones_forenses(tipo_exportacion);",
                "CREATE INDEX IF NOT EXISTS idx_exportaciones_forenses_resultado ON exportaciones_forenses(resultado);",
                "CREATE INDEX IF NOT EXISTS idx_exportaciones_forenses_hash ON exportaciones_forenses(hash_sha256);",
                "CREATE INDEX IF NOT EXISTS idx_exportaciones_forenses_hash_copia ON exportaciones_forenses(hash_copia_controlada_sha256);",
                "CREATE INDEX IF NOT EXISTS idx_exportaciones_forenses_validacion ON exportaciones_forenses(id_validacion);",
                "CREATE INDEX IF NOT EXISTS idx_exportaciones_forenses_analisis ON exportaciones_forenses(id_analisis);",

                "CREATE INDEX IF NOT EXISTS idx_analisis_integridad_estado ON analisis_integridad_forense(estado);",
                "CREATE INDEX IF NOT EXISTS idx_analisis_integridad_sesion_reanudacion ON analisis_integridad_forense(id_sesion_forense, estado_reanudacion);",

                "CREATE INDEX IF NOT EXISTS idx_validaciones_forenses_sesion ON validaciones_forenses(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_validaciones_forenses_operacion ON validaciones_forenses(id_operacion);",
                "CREATE INDEX IF NOT EXISTS idx_validaciones_forenses_tipo ON validaciones_forenses(tipo_validacion);",
                "CREATE INDEX IF NOT EXISTS idx_validaciones_forenses_hash_reporte ON validaciones_forenses(hash_reporte_sha256);",

                "CREATE INDEX IF NOT EXISTS idx_incidentes_integridad_sesion ON incidentes_integridad(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_reportes_forenses_sesion ON reportes_forenses_emitidos(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_reportes_forenses_hash_zip ON reportes_forenses_emitidos(hash_zip_sha256);",
                "CREATE INDEX IF NOT EXISTS idx_reportes_forenses_estado ON reportes_forenses_emitidos(estado_emision);",

                "CREATE INDEX IF NOT EXISTS idx_dataset_forense_cierre_sesion ON dataset_forense_cierre(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_dataset_forense_cierre_orden ON dataset_forense_cierre(id_sesion, orden);",
                "CREATE INDEX IF NOT EXISTS idx_dataset_forense_cierre_importacion ON dataset_forense_cierre(id_sesion, id_importacion_original);",

                "CREATE INDEX IF NOT EXISTS idx_abonados_forense_cierre_sesion ON abonados_forense_cierre(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_abonado_aliases_forense_cierre_sesion ON abonado_aliases_forense_cierre(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_evento_abonado_forense_cierre_sesion ON evento_abonado_forense_cierre(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_evento_abonado_forense_cierre_evento ON evento_abonado_forense_cierre(id_sesion, id_evento_original);",
                "CREATE INDEX IF NOT EXISTS idx_importacion_abonado_forense_cierre_sesion ON importacion_abonado_forense_cierre(id_sesion);",

                "CREATE INDEX IF NOT EXISTS idx_vinculaciones_sesion_forense_instalacion ON vinculaciones_sesion_forense(id_instalacion);",
                "CREATE INDEX IF NOT EXISTS idx_vinculaciones_sesion_forense_base ON vinculaciones_sesion_forense(uuid_base);",

                "CREATE INDEX IF NOT EXISTS idx_contextos_tecnicos_forenses_sesion ON contextos_tecnicos_forenses(id_sesion);",
                "CREATE INDEX IF NOT EXISTS idx_contextos_tecnicos_forenses_equipo ON contextos_tecnicos_forenses(equipo);",
                "CREATE INDEX IF NOT EXISTS idx_contextos_tecnicos_forenses_instalacion ON contextos_tecnicos_forenses(id_instalacion);",

                "CREATE INDEX IF NOT EXISTS idx_instancias_ejecucion_forense_sesion ON instancias_ejecucion_forense(id_sesion, id_instancia_ejecucion);",
                "CREATE INDEX IF NOT EXISTS idx_instancias_ejecucion_forense_estado ON instancias_ejecucion_forense(id_sesion, estado);",
                "CREATE UNIQUE INDEX IF NOT EXISTS ux_instancias_ejecucion_forense_abierta ON instancias_ejecucion_forense(id_sesion) WHERE estado = 'ABIERTA'"
        };

        try (Statement st = con.createStatement()) {
            for (String sql : indices) {
                st.execute(sql);
            }
        }
    }

    /**
     * Fija la versión de esquema de BELDELOR en {@code PRAGMA user_version}.
     */
    private static void establecerVersionEsquema(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("PRAGMA user_version = " + VERSION_ESQUEMA + ";");
        }
    }

    /**
     * Reads the value from the database header. SQLite returns 0 for a database whose version was
     * never set. An empty result is treated as an error, not read as 0.
     */
    private static int obtenerVersionEsquema(Connection con) throws SQLException {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA user_version;")) {
            if (!rs.next()) {
                throw new SQLException("PRAGMA user_version no devolvió ningún valor.");
            }
            return rs.getInt(1);
        }
    }

    /**
     * etapa only labels the message. Example: if the read gives 0 at the antes del commit stage,
     * the message ends with Esperada=700, detectada=0, and inside inicializar the caller then
     * rolls back.
     */
    private static void verificarVersionEsquema(Connection con, String etapa)
            throws SQLException {
        int versionDetectada = obtenerVersionEsquema(con);
        if (versionDetectada != VERSION_ESQUEMA) {
            throw new SQLException("La versión de esquema de BELDELOR no quedó establecida "
                    + etapa + ". Esperada=" + VERSION_ESQUEMA
                    + ", detectada=" + versionDetectada + ".");
        }
    }

    /**
     * Reopens the default database after commit and returns at once when the stored value already
     * equals VERSION_ESQUEMA. Otherwise it writes the version and reads it back, and a second
     * mismatch becomes a RuntimeException.
     */
    private static void asegurarVersionEsquemaPersistida() {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            int versionPersistida = obtenerVersionEsquema(con);
            if (versionPersistida == VERSION_ESQUEMA) {
                return;
            }
            if (!con.getAutoCommit()) {
                con.setAutoCommit(true);
            }
            establecerVersionEsquema(con);
            verificarVersionEsquema(con, "en la persistencia final");
        } catch (SQLException e) {
            throw new RuntimeException(
                    "No se pudo consolidar la versión de esquema de BELDELOR.", e);
        }
    }

    /**
     * Creates and closes a Statement for each SQL text. The statement runs within whatever
     * transaction the connection has open.
     */
    private static void ejecutar(Connection con, String sql) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Called only after an exception. A rollback failure is recorded on the original exception as
     * suppressed, not thrown, so the caller still sees the first error as the main cause.
     */
    private static void hacerRollback(Connection con, Exception causaOriginal) {
        try {
            con.rollback();
        } catch (SQLException rollbackEx) {
            causaOriginal.addSuppressed(rollbackEx);
        }
    }
}
