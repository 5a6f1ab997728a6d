/*
 * Runs four SQLite migration scenarios as a standalone main program, each on a database created
 * under one temporary directory, and stops with an AssertionError at the first unmet check. Each
 * scenario points user.home at its own subfolder and calls
 * ConexionSQLite.actualizarBaseTrasRecuperacion15DX before touching the database. It then drives
 * InicializadorBaseDatos.inicializar and inspects the result through short-lived connections from
 * ConexionSQLite. Checks compare user_version, objects in sqlite_master, column lists, row
 * contents, SHA-256 hashes of the database and backup files, and a schema fingerprint taken before
 * and after repeated initializations. A static counter numbers the checks across all scenarios,
 * and the finally block restores user.home and deletes the temporary tree.
 */
package Testing.BaseDatos;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Holds only static members, so every scenario shares the check counter and the helpers below.
 */
public final class Prueba_004_MigracionIdempotencia_V751 {

    /**
     * Running number of checks, never reset between scenarios, so numbering continues from one
     * scenario to the next. It is incremented before the condition is tested, so a failure message
     * carries the number of the check that failed.
     */
    private static int comprobaciones = 0;

    /**
     * The private constructor keeps the class from being instantiated, since everything is reached
     * statically from main.
     */
    private Prueba_004_MigracionIdempotencia_V751() {}

    public static void main(String[] args) throws Exception {
        // Saved before any scenario overwrites user.home so the finally block can put it back. If
        // it was null, restaurarPropiedad clears the property instead of setting it.
        String homeOriginal = System.getProperty("user.home");
        // Created before the try, so if this call fails there is nothing to clean up and the
        // finally block does not run.
        Path raiz = Files.createTempDirectory("beldelor_prueba_2k_migracion_");

        try {
            // Headless mode lets any AWT code reached during initialization run without a display.
            System.setProperty("java.awt.headless", "true");
            // Each scenario resolves a distinct subfolder, so databases and Respaldos folders
            // never mix. The closing lines print only if no check has thrown by the end of the
            // last scenario.
            probarInstalacionLimpia(raiz.resolve("01_limpia"));
            probarMigracionLegada(raiz.resolve("02_legada"));
            probarMigracionParcialForense(raiz.resolve("03_parcial"));
            probarLogDeConexionAcotado(raiz.resolve("04_log"));

            System.out.println();
            System.out.println("RESULTADO: MIGRACIÓN E IDEMPOTENCIA DE BELDELOR 7.0 FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            // Restoring the property comes before deletion, and both run even when a check throws,
            // so a failed run still leaves the JVM property and the temporary folder as they were.
            restaurarPropiedad("user.home", homeOriginal);
            eliminarRecursivo(raiz);
        }
    }

    /**
     * Starts from an empty home, so the first inicializar builds a new database. The test then
     * checks its version, integrity, key tables, trigger and backup count, and verifies that two
     * further calls leave the schema fingerprint and the backup count unchanged.
     */
    private static void probarInstalacionLimpia(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();

        InicializadorBaseDatos.inicializar();
        comprobar(Files.isRegularFile(ConexionSQLite.obtenerArchivoBaseDatos()
                        .toPath()),
                "La instalación limpia crea beldelor.db.");
        // 700 is the user_version every scenario expects once initialization finishes.
        comprobar(obtenerUserVersion() == 700,
                "La instalación limpia registra user_version 700.");
        comprobar("ok".equalsIgnoreCase(ejecutarEscalarTexto(
                        "PRAGMA integrity_check;")),
                "La base limpia supera integrity_check.");
        // A clean install must not produce a backup. The partial scenario relies on this, because
        // its own first inicializar also starts from an empty home.
        comprobar(contarRespaldos() == 0L,
                "Una instalación limpia no genera un respaldo innecesario.");
        comprobar(existeTabla("eventos_celda") && existeTabla("abonados")
                        && existeTabla("sesiones_forenses")
                        && existeTabla("abonados_forense_cierre"),
                "La instalación limpia contiene los módulos definitivos.");
        comprobar(existeTrigger("trg_reporte_forense_unico_sesion"),
                "La instalación limpia crea el control de emisión única.");

        // The fingerprint is taken after the first initialization, so only changes made by the two
        // repeated calls could make it differ.
        String esquemaAntes = huellaEsquema();
        InicializadorBaseDatos.inicializar();
        InicializadorBaseDatos.inicializar();
        String esquemaDespues = huellaEsquema();
        comprobar(esquemaAntes.equals(esquemaDespues),
                "Repetir la inicialización no modifica el esquema limpio.");
        comprobar(contarRespaldos() == 0L,
                "La repetición sobre una base limpia no crea respaldos.");
    }

    /**
     * Writes a database with only two hand-made tables and user_version 0, then runs
     * initialization once. It checks for one exact backup, preserved rows, new tables and columns,
     * and version 700, and then checks that four more runs change nothing.
     */
    private static void probarMigracionLegada(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();

        // This must run before any inicializar call in this home, so the file holds only the
        // pre-versioned tables when migration first sees it.
        prepararBaseLegada();
        Path base = ConexionSQLite.obtenerArchivoBaseDatos().toPath();
        // The database hash is taken before migration so it can be compared byte for byte with the
        // backup that migration is expected to write.
        String hashBaseAnterior = sha256(base);
        List<String> eventosAntes = listarEventosControl();
        long auditoriasAntes = contarFilas("auditoria_operaciones");
        comprobar(obtenerUserVersion() == 0,
                "La base legada parte sin versión de esquema.");
        // The expected counts, 25 and 2, match the loop bounds in prepararBaseLegada.
        comprobar(eventosAntes.size() == 25,
                "La base legada contiene 25 eventos de control.");
        comprobar(auditoriasAntes == 2L,
                "La base legada contiene auditoría histórica.");

        InicializadorBaseDatos.inicializar();
        comprobar(contarRespaldos() == 1L,
                "La migración legada crea un único respaldo previo.");
        // hashPrimerRespaldo takes the first file by path order. With the count confirmed as 1
        // just above, that file is the only backup.
        comprobar(hashBaseAnterior.equals(hashPrimerRespaldo()),
                "El respaldo previo es una copia SHA-256 exacta de la base legada.");
        comprobar(listarEventosControl().equals(eventosAntes),
                "La migración conserva IDs, orden y contenido de los eventos.");
        comprobar(contarFilas("auditoria_operaciones") == auditoriasAntes,
                "La migración conserva la auditoría histórica.");
        comprobar(existeColumna("auditoria_operaciones",
                        "hash_operacion_forense"),
                "La auditoría recibe las columnas forenses nuevas.");
        comprobar(existeTabla("evento_abonado")
                        && existeTabla("importaciones")
                        && existeTabla("resumen_abonados_forense_cierre"),
                "La base legada recibe persistencia de abonados y snapshots.");
        comprobar(obtenerUserVersion() == 700,
                "La migración legada termina en user_version 700.");
        // foreign_key_check returns no rows when there are no violations, and ejecutarEscalarTexto
        // maps no rows to an empty string, so isEmpty means a clean check.
        comprobar(ejecutarEscalarTexto("PRAGMA foreign_key_check;").isEmpty(),
                "La base migrada no presenta violaciones de claves foráneas.");

        String esquemaMigrado = huellaEsquema();
        // For the row with id 1 this yields "LEGADA-1|2604000001|2615000001", built from i = 1 in
        // prepararBaseLegada.
        String hashEventoPrimero = ejecutarEscalarTexto(
                "SELECT id_celda || '|' || origen || '|' || destino " +
                        "FROM eventos_celda WHERE id_evento = 1;");
        // Four extra runs on an already migrated file; none of them may add a backup or touch the
        // schema or rows captured above.
        for (int i = 0; i < 4; i++) {
            InicializadorBaseDatos.inicializar();
        }
        comprobar(contarRespaldos() == 1L,
                "Cuatro reinicios no duplican el respaldo de migración.");
        comprobar(huellaEsquema().equals(esquemaMigrado),
                "Cuatro reinicios conservan exactamente el esquema migrado.");
        comprobar(listarEventosControl().equals(eventosAntes),
                "Cuatro reinicios no alteran eventos ni identificadores.");
        comprobar(hashEventoPrimero.equals(ejecutarEscalarTexto(
                        "SELECT id_celda || '|' || origen || '|' || destino " +
                                "FROM eventos_celda WHERE id_evento = 1;")),
                "La fila de control permanece byte a byte equivalente.");
    }

    /**
     * Builds the full schema, inserts one session with its configuration and emitted report, then
     * strips the newest objects and sets user_version to 650. Initialization must then restore the
     * missing columns, tables and trigger, give existing rows default values, and leave every
     * stored hash unchanged.
     */
    private static void probarMigracionParcialForense(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();

        // Order matters here: inicializar creates the tables, insertarDatosForensesHistoricos
        // fills columns that degradarAEsquemaParcial later drops, and only then is the file in the
        // partial state.
        InicializadorBaseDatos.inicializar();
        insertarDatosForensesHistoricos();
        degradarAEsquemaParcial();

        Path base = ConexionSQLite.obtenerArchivoBaseDatos().toPath();
        // The file hash and the three stored hashes are captured after degradation, so they
        // describe the partial database that migration receives.
        String hashParcial = sha256(base);
        String hashDataset = ejecutarEscalarTexto(
                "SELECT hash_dataset_final FROM sesiones_forenses " +
                        "WHERE id_sesion = 1;");
        String hashConfiguracion = ejecutarEscalarTexto(
                "SELECT hash_configuracion_sha256 " +
                        "FROM configuraciones_forenses_sesion WHERE id_sesion = 1;");
        String hashZip = ejecutarEscalarTexto(
                "SELECT hash_zip_sha256 FROM reportes_forenses_emitidos " +
                        "WHERE id_sesion = 1;");

        comprobar(obtenerUserVersion() == 650,
                "La base parcial simula una revisión anterior de 7.0.");
        comprobar(!existeColumna("configuraciones_forenses_sesion",
                        "opacidad_poligono"),
                "La base parcial carece del campo de opacidad.");
        comprobar(!existeTabla("abonados_forense_cierre"),
                "La base parcial carece del snapshot forense de abonados.");
        comprobar(!existeTrigger("trg_reporte_forense_unico_sesion"),
                "La base parcial carece del trigger definitivo.");

        InicializadorBaseDatos.inicializar();
        // The first inicializar above ran on an empty home, which creates no backup, so this
        // single file can only come from migrating the partial database.
        comprobar(contarRespaldos() == 1L,
                "Una base 7.0 parcial también recibe respaldo previo.");
        comprobar(hashParcial.equals(hashPrimerRespaldo()),
                "El respaldo conserva exactamente la revisión parcial.");
        comprobar(existeColumna("configuraciones_forenses_sesion",
                        "opacidad_poligono")
                        && existeColumna("configuraciones_forenses_sesion",
                        "etiqueta_mostrar_fecha_hora"),
                "La migración completa los ajustes KMZ de la revisión final.");
        // The value is read back as text, so the default opacity given to the existing row is
        // compared as the string "50".
        comprobar("50".equals(ejecutarEscalarTexto(
                        "SELECT opacidad_poligono FROM " +
                                "configuraciones_forenses_sesion WHERE id_sesion = 1;")),
                "Las filas históricas reciben la opacidad predeterminada.");
        comprobar(existeTabla("abonados_forense_cierre")
                        && existeTabla("resumen_abonados_forense_cierre"),
                "La migración crea las tablas de snapshot faltantes.");
        comprobar(existeColumna("reportes_forenses_emitidos",
                        "hash_abonados_final")
                        && existeColumna("reportes_forenses_emitidos",
                        "hash_registro_emision_sha256"),
                "La migración completa la identificación forense de emisión.");
        comprobar(existeTrigger("trg_reporte_forense_unico_sesion"),
                "La migración restaura el control de emisión única.");
        comprobar(hashDataset.equals(ejecutarEscalarTexto(
                        "SELECT hash_dataset_final FROM sesiones_forenses " +
                                "WHERE id_sesion = 1;")),
                "El hash histórico del dataset no se modifica.");
        comprobar(hashConfiguracion.equals(ejecutarEscalarTexto(
                        "SELECT hash_configuracion_sha256 " +
                                "FROM configuraciones_forenses_sesion WHERE id_sesion = 1;")),
                "El hash histórico de configuración no se recalcula.");
        comprobar(hashZip.equals(ejecutarEscalarTexto(
                        "SELECT hash_zip_sha256 FROM reportes_forenses_emitidos " +
                                "WHERE id_sesion = 1;")),
                "El hash histórico del ZIP no se modifica.");
        // Exactly one session and one report were inserted, so any other count means migration
        // added or removed rows.
        comprobar(contarFilas("sesiones_forenses") == 1L
                        && contarFilas("reportes_forenses_emitidos") == 1L,
                "La migración conserva la sesión y su emisión.");
        comprobar(obtenerUserVersion() == 700,
                "La base parcial termina en user_version 700.");
        comprobar("ok".equalsIgnoreCase(ejecutarEscalarTexto(
                        "PRAGMA integrity_check;")),
                "La base forense migrada supera integrity_check.");

        // The schema fingerprint after migration is the reference for the two repeated runs that
        // follow.
        String esquemaFinal = huellaEsquema();
        InicializadorBaseDatos.inicializar();
        InicializadorBaseDatos.inicializar();
        comprobar(contarRespaldos() == 1L,
                "La base forense ya migrada no genera respaldos repetidos.");
        comprobar(esquemaFinal.equals(huellaEsquema()),
                "La migración forense es idempotente.");
        comprobar(hashDataset.equals(ejecutarEscalarTexto(
                        "SELECT hash_dataset_final FROM sesiones_forenses " +
                                "WHERE id_sesion = 1;")),
                "La idempotencia conserva los hashes de la sesión.");
    }

    /**
     * Captures standard output while opening and closing six connections in a fresh home, then
     * requires the "[DB] URL =" marker to appear exactly once in that output.
     */
    private static void probarLogDeConexionAcotado(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();

        // The real stream is kept so the finally block restores it even if a connection fails. The
        // check's own "[OK]" line then goes to the real output and is not counted.
        PrintStream salidaOriginal = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once, and UTF-8 here matches the
        // decoding used when the buffer is read.
        try (PrintStream captura = new PrintStream(
                buffer, true, StandardCharsets.UTF_8)) {
            System.setOut(captura);
            for (int i = 0; i < 6; i++) {
                try (Connection ignored = ConexionSQLite.obtenerConexion()) {
                    // Solo se abre y se cierra la conexión.
                }
            }
        } finally {
            System.setOut(salidaOriginal);
        }

        // The buffer is read only after try-with-resources has closed the capture stream, so all
        // output is already in it.
        String salida = buffer.toString(StandardCharsets.UTF_8);
        comprobar(contarOcurrencias(salida, "[DB] URL =") == 1,
                "Seis aperturas informan la ruta de SQLite una sola vez.");
    }

    /**
     * Creates the two pre-versioned tables directly, without the initializer, and fills them with
     * 25 events and 2 audit rows in one transaction that is committed at the end.
     */
    private static void prepararBaseLegada() throws Exception {
        String eventos = "CREATE TABLE eventos_celda ("
                + "id_evento INTEGER PRIMARY KEY AUTOINCREMENT," +
                "orden INTEGER NOT NULL, id_celda TEXT, calle TEXT, nro TEXT," +
                "localidad TEXT, provincia TEXT, latitud TEXT, longitud TEXT," +
                "azimut TEXT, radio_cobertura TEXT, apertura TEXT, empresa TEXT," +
                "expediente TEXT, origen TEXT, destino TEXT, inicio TEXT, fin TEXT," +
                "modo_operacion TEXT, fecha_carga TEXT);";

        String auditoria = "CREATE TABLE auditoria_operaciones ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fecha_hora TEXT NOT NULL, modulo TEXT NOT NULL," +
                "accion TEXT NOT NULL, detalle TEXT," +
                "cantidad_registros INTEGER DEFAULT 0," +
                "usuario_sistema TEXT, equipo TEXT, modo_operacion TEXT," +
                "modo_forense_activo INTEGER DEFAULT 0);";

        String insertar = "INSERT INTO eventos_celda (orden,id_celda,calle,nro," +
                "localidad,provincia,latitud,longitud,azimut,radio_cobertura," +
                "apertura,empresa,expediente,origen,destino,inicio,fin," +
                "modo_operacion,fecha_carga) VALUES " +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // With autocommit off, the table creation and both batches become visible together at
            // the commit below.
            con.setAutoCommit(false);
            try (Statement st = con.createStatement()) {
                st.execute(eventos);
                st.execute(auditoria);
            }
            try (PreparedStatement ps = con.prepareStatement(insertar)) {
                // orden equals i. With AUTOINCREMENT on a new, empty table, id_evento also runs
                // from 1 to 25, which listarEventosControl later records.
                for (int i = 1; i <= 25; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "LEGADA-" + i);
                    ps.setString(3, "CALLE LEGADA");
                    ps.setString(4, String.valueOf(100 + i));
                    ps.setString(5, "SAN RAFAEL");
                    ps.setString(6, "MENDOZA");
                    // The index is zero-padded to four digits, so i = 7 gives latitude "-34.0007"
                    // and longitude "-68.0007".
                    ps.setString(7, "-34." + String.format(Locale.ROOT, "%04d", i));
                    ps.setString(8, "-68." + String.format(Locale.ROOT, "%04d", i));
                    // The azimuth wraps at 360, so i = 25 gives 425 % 360 = 65.
                    ps.setString(9, String.valueOf((i * 17) % 360));
                    ps.setString(10, "2.5");
                    ps.setString(11, "120");
                    ps.setString(12, "EMPRESA LEGADA");
                    ps.setString(13, "EXP-LEGADO");
                    // Origin and destination append the padded index to fixed prefixes, so i = 12
                    // gives "2604000012" and "2615000012".
                    ps.setString(14, "260400" + String.format(Locale.ROOT, "%04d", i));
                    ps.setString(15, "261500" + String.format(Locale.ROOT, "%04d", i));
                    ps.setString(16, "2026-01-01 10:00:00");
                    ps.setString(17, "2026-01-01 10:01:00");
                    ps.setString(18, "LLAMADAS");
                    ps.setString(19, "2026-01-01 12:00:00");
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO auditoria_operaciones (fecha_hora,modulo," +
                            "accion,detalle,cantidad_registros,usuario_sistema," +
                            "equipo,modo_operacion,modo_forense_activo) " +
                            "VALUES (?,?,?,?,?,?,?,?,?);")) {
                for (int i = 1; i <= 2; i++) {
                    ps.setString(1, "2026-01-0" + i + " 12:00:00");
                    ps.setString(2, "LEGADO");
                    ps.setString(3, "IMPORTAR");
                    ps.setString(4, "AUDITORIA-" + i);
                    ps.setInt(5, 10);
                    ps.setString(6, "USUARIO");
                    ps.setString(7, "EQUIPO");
                    ps.setString(8, "LLAMADAS");
                    ps.setInt(9, 0);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            con.commit();
        }
    }

    /**
     * Inserts one session, one configuration and one emitted report in a single transaction. Each
     * hash is one letter repeated 64 times, the same length as a hex SHA-256, so the later
     * comparisons can spot any rewrite.
     */
    private static void insertarDatosForensesHistoricos() throws Exception {
        String hDataset = repetir('a', 64);
        String hConfig = repetir('b', 64);
        String hZip = repetir('c', 64);
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO sesiones_forenses (uuid_sesion,estado," +
                            "fecha_hora_inicio,fecha_hora_cierre," +
                            "operador_nombre_apellido,numero_causa_expediente," +
                            "cantidad_registros_inicial,cantidad_registros_final," +
                            "hash_dataset_inicial,hash_dataset_final,hash_operaciones) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?);")) {
                // The configuration and report inserts below use id_sesion 1 as a literal. They
                // assume this session is the first row in the table that inicializar has just
                // created empty.
                ps.setString(1, "SESION-PARCIAL-2K");
                ps.setString(2, "CERRADA");
                ps.setString(3, "2026-07-28 10:00:00");
                ps.setString(4, "2026-07-28 11:00:00");
                ps.setString(5, "OPERADOR DE PRUEBA");
                ps.setString(6, "EXP-2K-PARCIAL");
                ps.setInt(7, 1);
                ps.setInt(8, 1);
                ps.setString(9, hDataset);
                // The same value is stored as the initial and the final dataset hash, and the
                // migration checks later read back the final one.
                ps.setString(10, hDataset);
                ps.setString(11, repetir('d', 64));
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO configuraciones_forenses_sesion " +
                            "(id_sesion,fecha_hora_registro,hash_configuracion_sha256) " +
                            "VALUES (1,?,?);")) {
                ps.setString(1, "2026-07-28 10:00:01");
                ps.setString(2, hConfig);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO reportes_forenses_emitidos (uuid_reporte," +
                            "id_sesion,fecha_hora_emision,nombre_zip," +
                            "hash_zip_sha256,estado_emision," +
                            "hash_abonados_final,hash_registro_emision_sha256) " +
                            "VALUES (?,1,?,?,?,?,?,?);")) {
                ps.setString(1, "REPORTE-PARCIAL-2K");
                ps.setString(2, "2026-07-28 11:10:00");
                ps.setString(3, "reporte_parcial.zip");
                ps.setString(4, hZip);
                ps.setString(5, "EMITIDO");
                ps.setString(6, repetir('e', 64));
                ps.setString(7, repetir('f', 64));
                ps.executeUpdate();
            }
            con.commit();
        }
    }

    /**
     * Removes the trigger, the snapshot tables and several columns from a fully initialized
     * database, then stamps version 650. No transaction is opened, so each statement takes effect
     * on its own.
     */
    private static void degradarAEsquemaParcial() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            try (Statement st = con.createStatement()) {
                // IF EXISTS lets the drops succeed even when an object is absent. The ALTER TABLE
                // DROP COLUMN statements below have no such guard, so each of those columns must
                // exist or the statement throws.
                st.execute("DROP TRIGGER IF EXISTS " +
                        "trg_reporte_forense_unico_sesion;");
                st.execute("DROP TABLE IF EXISTS " +
                        "resumen_abonados_forense_cierre;");
                st.execute("DROP TABLE IF EXISTS " +
                        "importacion_abonado_forense_cierre;");
                st.execute("DROP TABLE IF EXISTS " +
                        "evento_abonado_forense_cierre;");
                st.execute("DROP TABLE IF EXISTS " +
                        "abonado_aliases_forense_cierre;");
                st.execute("DROP TABLE IF EXISTS " +
                        "abonados_forense_cierre;");

                st.execute("ALTER TABLE " +
                        "configuraciones_forenses_sesion " +
                        "DROP COLUMN opacidad_poligono;");
                st.execute("ALTER TABLE " +
                        "configuraciones_forenses_sesion " +
                        "DROP COLUMN etiqueta_mostrar_orden;");
                st.execute("ALTER TABLE " +
                        "configuraciones_forenses_sesion " +
                        "DROP COLUMN etiqueta_mostrar_abonado;");
                st.execute("ALTER TABLE " +
                        "configuraciones_forenses_sesion " +
                        "DROP COLUMN etiqueta_mostrar_celda;");
                st.execute("ALTER TABLE " +
                        "configuraciones_forenses_sesion " +
                        "DROP COLUMN etiqueta_mostrar_fecha_hora;");

                st.execute("ALTER TABLE reportes_forenses_emitidos " +
                        "DROP COLUMN hash_abonados_final;");
                st.execute("ALTER TABLE reportes_forenses_emitidos " +
                        "DROP COLUMN hash_registro_emision_sha256;");
                // The version is set last, so it is stamped only after every drop above has
                // succeeded.
                st.execute("PRAGMA user_version = 650;");
            }
        }
    }

    /**
     * Returns one string per event in id order, for example "1|1|LEGADA-1|2604000001|2615000001".
     * Comparing two lists with equals therefore detects any change in ids, order, cell or numbers.
     */
    private static List<String> listarEventosControl() throws Exception {
        List<String> filas = new ArrayList<>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT id_evento,orden,id_celda,origen,destino " +
                             "FROM eventos_celda ORDER BY id_evento;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                filas.add(rs.getInt(1) + "|" + rs.getInt(2) + "|" +
                        rs.getString(3) + "|" + rs.getString(4) + "|" +
                        rs.getString(5));
            }
        }
        return filas;
    }

    /**
     * Backups are looked for in Respaldos beside the database file, counting only regular files
     * with the beldelor_pre_abonados_ prefix. A missing folder counts as 0.
     */
    private static long contarRespaldos() throws Exception {
        Path carpeta = ConexionSQLite.obtenerArchivoBaseDatos()
                .toPath().getParent().resolve("Respaldos");
        if (!Files.isDirectory(carpeta)) {
            return 0L;
        }
        try (Stream<Path> stream = Files.list(carpeta)) {
            return stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString()
                            .startsWith("beldelor_pre_abonados_"))
                    .count();
        }
    }

    /**
     * Picks the first matching backup by path order and hashes its bytes. Unlike contarRespaldos
     * it does not check for the folder, so a missing folder makes Files.list throw, and no
     * matching file makes orElseThrow throw.
     */
    private static String hashPrimerRespaldo() throws Exception {
        Path carpeta = ConexionSQLite.obtenerArchivoBaseDatos()
                .toPath().getParent().resolve("Respaldos");
        try (Stream<Path> stream = Files.list(carpeta)) {
            Path archivo = stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString()
                            .startsWith("beldelor_pre_abonados_"))
                    .sorted().findFirst().orElseThrow();
            return sha256(archivo);
        }
    }

    /**
     * Joins type, name, table and CREATE text of every schema object not starting with sqlite_,
     * sorted by type and name, and hashes the result. Any added, removed or redefined object
     * changes the fingerprint, while row data never does.
     */
    private static String huellaEsquema() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT type,name,tbl_name,COALESCE(sql,'') " +
                             "FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' " +
                             "ORDER BY type,name;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // COALESCE turns a null sql column into an empty string, so objects without CREATE
                // text still add a stable line instead of "null".
                sb.append(rs.getString(1)).append('|')
                        .append(rs.getString(2)).append('|')
                        .append(rs.getString(3)).append('|')
                        .append(rs.getString(4)).append('\n');
            }
        }
        return sha256(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int obtenerUserVersion() throws Exception {
        return Integer.parseInt(ejecutarEscalarTexto("PRAGMA user_version;"));
    }

    private static boolean existeTabla(String nombre) throws Exception {
        return existeObjeto("table", nombre);
    }

    private static boolean existeTrigger(String nombre) throws Exception {
        return existeObjeto("trigger", nombre);
    }

    /**
     * Binds type and name as parameters and returns true as soon as sqlite_master has at least one
     * matching row.
     */
    private static boolean existeObjeto(String tipo, String nombre)
            throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT 1 FROM sqlite_master WHERE type=? " +
                             "AND name=? LIMIT 1;")) {
            ps.setString(1, tipo);
            ps.setString(2, nombre);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static boolean existeColumna(String tabla, String columna)
            throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" +
                     tabla + ");")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * COUNT(*) always returns one row, so the parse only fails if the table itself is missing, in
     * which case the query throws first.
     */
    private static long contarFilas(String tabla) throws Exception {
        return Long.parseLong(ejecutarEscalarTexto(
                "SELECT COUNT(*) FROM " + tabla + ";"));
    }

    /**
     * Opens its own connection for each call and returns the first column of the first row. No row
     * and a SQL NULL both become an empty string, so callers cannot tell those two cases apart.
     */
    private static String ejecutarEscalarTexto(String sql) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) {
                return "";
            }
            String valor = rs.getString(1);
            return valor == null ? "" : valor;
        }
    }

    private static String sha256(Path archivo) throws Exception {
        return sha256(Files.readAllBytes(archivo));
    }

    /**
     * Formats each digest byte as two lowercase hex digits, 64 characters in all. A negative byte
     * such as -1 is formatted as "ff".
     */
    private static String sha256(byte[] bytes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * repetir('a', 64) returns a string of sixty-four 'a' characters.
     */
    private static String repetir(char valor, int cantidad) {
        return String.valueOf(valor).repeat(cantidad);
    }

    /**
     * Counts non-overlapping matches by moving past each one, so "aaaa" with "aa" counts 2. patron
     * must not be empty, because desde advances by its length.
     */
    private static int contarOcurrencias(String texto, String patron) {
        int total = 0;
        int desde = 0;
        while ((desde = texto.indexOf(patron, desde)) >= 0) {
            total++;
            desde += patron.length();
        }
        return total;
    }

    /**
     * Throws AssertionError, an Error rather than an Exception, so it passes through every
     * scenario's throws clause to main, where only the finally block runs before it escapes.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones +
                    " fallida: " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }

    /**
     * System.setProperty rejects a null value, so a property that was originally unset is cleared
     * instead.
     */
    private static void restaurarPropiedad(String nombre, String valor) {
        if (valor == null) {
            System.clearProperty(nombre);
        } else {
            System.setProperty(nombre, valor);
        }
    }

    /**
     * Sorting paths in reverse order puts every child before its parent, so each folder is already
     * empty when its turn comes. Deletion errors are swallowed so cleanup never replaces the
     * test's own outcome.
     */
    private static void eliminarRecursivo(Path ruta) {
        if (ruta == null || !Files.exists(ruta)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(ruta)) {
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ignored) {
                    // Un archivo que no se puede borrar se omite.
                }
            });
        } catch (Exception ignored) {
            // No altera el resultado verificado de la prueba.
        }
    }
}
