/*
 * Runs as a standalone program that checks a schema migration against a throwaway database. It
 * builds an old-style eventos_celda table holding one row, then runs
 * InicializadorBaseDatos.inicializar twice. After each run it checks the columns, indexes and
 * foreign keys, that exactly one backup file exists, and that the original event keeps its id. It
 * then exercises constraints, cascades and the unassigned-event query inside one transaction that
 * is always rolled back. Every assertion goes through comprobar, which counts passes in a static
 * counter and throws at the first failed expectation. main turns that failure into a
 * RuntimeException after restoring user.home.
 */
package Testing.BaseDatos;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Prueba técnica de persistencia de BELDELOR.
 *
 * <p>La clase se ejecuta en una base de datos temporal, preparada con el
 * esquema anterior, para validar la migración no destructiva
 * sin tocar los datos reales del usuario.</p>
 */
public class Prueba_008_SQLite_V751 {

    /**
     * Functional interface whose single method may throw the checked SQLException, which Runnable
     * cannot. This lets esperarFalloSql take lambdas that run JDBC calls directly.
     */
    @FunctionalInterface
    private interface OperacionSql {
        void ejecutar() throws SQLException;
    }

    /**
     * Number of assertions that passed. comprobar increments it only after a condition holds. The
     * field is static and never reset, so a second call to main in the same JVM would keep
     * counting from the previous total.
     */
    private static int comprobacionesRealizadas = 0;

    /**
     * Private constructor: the class is used only through its static main.
     */
    private Prueba_008_SQLite_V751() {
    }

    public static void main(String[] args) {
        // Saved so the finally block can put it back. It may be null, which the restore step
        // handles separately.
        String userHomeOriginal = System.getProperty("user.home");
        Path entornoPrueba = null;

        try {
            // Creates a fresh, uniquely named directory for each run. It is never deleted, so the
            // final messages can point to the database left inside it.
            entornoPrueba = Files.createTempDirectory("BELDELOR-Prueba_008_SQLite_V751-");
            // Redirects user.home to the temporary directory before any database call. Anything
            // that derives a path from user.home during the run therefore lands inside it.
            System.setProperty("user.home", entornoPrueba.toAbsolutePath().toString());

            System.out.println("============================================================");
            System.out.println("PRUEBA AISLADA DE SQLITE - PERSISTENCIA DE ABONADOS");
            System.out.println("============================================================");
            System.out.println("Entorno temporal:");
            System.out.println(entornoPrueba.toAbsolutePath());
            System.out.println();

            // The legacy database must exist before inicializar runs, so the initializer meets an
            // old schema and takes its migration path.
            prepararBaseLegadaDePrueba();
            // Captured before migration so later checks can prove the row kept its identity.
            // obtenerPrimerIdEvento yields 0 for an empty table, which the > 0 check rejects.
            long idEventoOriginal = obtenerPrimerIdEvento();
            comprobar(idEventoOriginal > 0, "La base anterior contiene el evento de control.");
            // A missing abonados table confirms the starting point really is the pre-migration
            // schema.
            comprobar(!existeTabla("abonados"),
                    "La base anterior todavía no contiene la tabla abonados.");

            InicializadorBaseDatos.inicializar();

            comprobar(existeTabla("abonados"),
                    "La primera inicialización ejecutó la migración de abonados.");
            comprobar(obtenerPrimerIdEvento() == idEventoOriginal,
                    "La migración conservó el identificador del evento existente.");
            comprobar(contarFilas("eventos_celda") == 1,
                    "La migración conservó todos los eventos existentes.");
            // Counts files named beldelor_pre_abonados_*.db in the Respaldos folder beside the
            // database file. Exactly one means the migration backed up the old file once.
            comprobar(contarRespaldosPrevios() == 1,
                    "La migración creó exactamente un respaldo previo.");

            verificarTablasYColumnas();
            verificarIndices();
            verificarClavesForaneas();

            // Second run checks idempotence: no extra backup, no change to the event row or its
            // id.
            InicializadorBaseDatos.inicializar();
            comprobar(contarRespaldosPrevios() == 1,
                    "La segunda inicialización no creó un respaldo duplicado.");
            comprobar(obtenerPrimerIdEvento() == idEventoOriginal,
                    "La segunda inicialización conservó el identificador del evento.");
            comprobar(contarFilas("eventos_celda") == 1,
                    "La segunda inicialización fue idempotente.");

            // Runs only after the schema checks pass. It needs the preserved event id to attach
            // relations to a real row.
            probarRestriccionesYRelaciones(idEventoOriginal);

            System.out.println();
            System.out.println("============================================================");
            System.out.println("RESULTADO: TODAS LAS PRUEBAS FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobacionesRealizadas);
            System.out.println("Base temporal conservada para inspección:");
            System.out.println(ConexionSQLite.obtenerRutaBaseDatos());
            System.out.println("============================================================");

        } catch (Exception e) {
            System.err.println();
            System.err.println("============================================================");
            System.err.println("RESULTADO: LA PRUEBA FALLÓ");
            System.err.println("============================================================");
            e.printStackTrace();
            // Rethrows so the caller sees a failure with the original cause attached. The finally
            // block still runs before the exception leaves main.
            throw new RuntimeException("Falló la prueba aislada de SQLite.", e);
        } finally {
            // System.setProperty throws NullPointerException for a null value, so a property that
            // was originally absent is cleared instead.
            if (userHomeOriginal == null) {
                System.clearProperty("user.home");
            } else {
                System.setProperty("user.home", userHomeOriginal);
            }

            // The message is printed only if the temporary directory was created. user.home is
            // only changed after that call succeeds, but it is restored in both cases.
            if (entornoPrueba != null) {
                System.out.println();
                System.out.println("El user.home original fue restaurado.");
            }
        }
    }

    /**
     * Crea una base con el esquema anterior y un evento real.
     */
    private static void prepararBaseLegadaDePrueba() throws SQLException {
        // Legacy schema: only eventos_celda, with an AUTOINCREMENT key and all text columns, and
        // none of the subscriber tables the migration is expected to add.
        String sqlTablaEventos = """
                CREATE TABLE eventos_celda (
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

        String sqlEvento = """
                INSERT INTO eventos_celda
                    (orden, id_celda, origen, destino, modo_operacion, fecha_carga)
                VALUES (?, ?, ?, ?, ?, ?);
                """;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Auto-commit is off, so the table creation and the control row become visible
            // together at commit.
            con.setAutoCommit(false);

            try (Statement st = con.createStatement()) {
                st.execute(sqlTablaEventos);
            }

            // Fills only six columns; the remaining columns of the row stay NULL.
            try (PreparedStatement ps = con.prepareStatement(sqlEvento)) {
                ps.setInt(1, 1);
                ps.setString(2, "CELDA-LEGADA-001");
                ps.setString(3, "2604555555");
                ps.setString(4, "2604000000");
                ps.setString(5, "LLAMADAS");
                ps.setString(6, "2026-07-21 21:00:00");
                ps.executeUpdate();
            }

            con.commit();
        }

        System.out.println("[OK] Base anterior de control preparada.");
    }

    private static void verificarTablasYColumnas() throws SQLException {
        verificarColumnas("abonados",
                "id_abonado", "numero_mostrado", "clave_normalizada", "alias",
                "observaciones", "fuente_alta", "fecha_alta", "color_mapa",
                "conservar_sin_eventos", "activo");
        verificarColumnas("abonado_aliases",
                "id_alias", "id_abonado", "numero_original", "clave_normalizada",
                "fuente", "fecha_alta");
        verificarColumnas("importaciones",
                "id_importacion", "fecha_importacion", "tipo_fuente", "nombre_archivo",
                "hash_archivo", "cantidad_registros", "id_abonado_principal",
                "abonado_declarado", "clave_abonado_declarado", "estado", "detalle",
                "id_fuente_forense", "id_operacion_forense");
        verificarColumnas("importacion_abonado",
                "id_importacion", "id_abonado", "origen_vinculo", "numero_declarado",
                "clave_normalizada", "fecha_vinculacion");
        verificarColumnas("evento_abonado",
                "id_evento", "id_abonado", "origen_asignacion", "id_importacion",
                "fecha_asignacion");
    }

    private static void verificarColumnas(String tabla, String... columnasEsperadas)
            throws SQLException {
        // Set equality ignores order but catches both extra and missing columns. LinkedHashSet
        // keeps the declared order so a failure message lists columns readably. Duplicate names in
        // the expected list would collapse into one.
        Set<String> esperadas = new LinkedHashSet<>(Arrays.asList(columnasEsperadas));
        Set<String> encontradas = new LinkedHashSet<>();
        String sql = "PRAGMA table_info(" + tabla + ");";

        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {

            // table_info returns one row per column with its name in the "name" field. A table
            // that does not exist yields no rows, so encontradas stays empty and the comparison
            // fails.
            while (rs.next()) {
                encontradas.add(rs.getString("name"));
            }
        }

        // The expected/found detail is appended only on mismatch. For example, if activo were
        // missing, the message would list both sets and show where they differ.
        comprobar(encontradas.equals(esperadas),
                "La tabla " + tabla + " contiene exactamente sus columnas previstas."
                        + (encontradas.equals(esperadas)
                        ? ""
                        : " Esperadas=" + esperadas + ", encontradas=" + encontradas));
    }

    private static void verificarIndices() throws SQLException {
        // Only existence by name in sqlite_master is checked, not which columns an index covers or
        // whether it is unique.
        String[] indicesEsperados = new String[]{
                "idx_abonados_activo",
                "idx_abonados_alias",
                "idx_abonado_aliases_abonado",
                "idx_abonado_aliases_clave",
                "idx_evento_abonado_abonado_evento",
                "idx_evento_abonado_importacion",
                "idx_evento_abonado_origen",
                "idx_importaciones_fecha",
                "idx_importaciones_estado",
                "idx_importaciones_hash",
                "idx_importaciones_abonado_principal",
                "idx_importaciones_fuente_forense",
                "idx_importaciones_operacion_forense",
                "idx_importacion_abonado_abonado_importacion"
        };

        // Each lookup opens its own connection through existeObjetoSQLite, one per index name.
        for (String indice : indicesEsperados) {
            comprobar(existeObjetoSQLite("index", indice),
                    "Existe el índice " + indice + ".");
        }
    }

    private static void verificarClavesForaneas() throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            comprobar(obtenerEntero(con, "PRAGMA foreign_keys;") == 1,
                    "Las claves foráneas están activadas en la conexión.");

            // Each call expects one exact mapping, target column and pair of ON UPDATE / ON DELETE
            // actions. A key with the right columns but a different action fails.
            verificarClaveForanea(con, "abonado_aliases", "id_abonado",
                    "abonados", "id_abonado", "CASCADE", "RESTRICT");
            verificarClaveForanea(con, "importaciones", "id_abonado_principal",
                    "abonados", "id_abonado", "CASCADE", "RESTRICT");
            // These two keys point at fuentes_forenses and operaciones_forenses. The check reads
            // only the declared key, so it does not confirm those target tables' columns.
            verificarClaveForanea(con, "importaciones", "id_fuente_forense",
                    "fuentes_forenses", "id_fuente", "CASCADE", "SET NULL");
            verificarClaveForanea(con, "importaciones", "id_operacion_forense",
                    "operaciones_forenses", "id_operacion", "CASCADE", "SET NULL");
            verificarClaveForanea(con, "importacion_abonado", "id_importacion",
                    "importaciones", "id_importacion", "CASCADE", "CASCADE");
            verificarClaveForanea(con, "importacion_abonado", "id_abonado",
                    "abonados", "id_abonado", "CASCADE", "RESTRICT");
            verificarClaveForanea(con, "evento_abonado", "id_evento",
                    "eventos_celda", "id_evento", "CASCADE", "CASCADE");
            verificarClaveForanea(con, "evento_abonado", "id_abonado",
                    "abonados", "id_abonado", "CASCADE", "RESTRICT");
            verificarClaveForanea(con, "evento_abonado", "id_importacion",
                    "importaciones", "id_importacion", "CASCADE", "SET NULL");

            // foreign_key_check returns one row per row that breaks a key. An empty result proves
            // the migrated data, including the legacy event, is consistent.
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("PRAGMA foreign_key_check;")) {
                comprobar(!rs.next(),
                        "La base migrada no contiene violaciones de claves foráneas.");
            }
        }
    }

    private static void verificarClaveForanea(Connection con, String tabla,
                                              String columnaOrigen,
                                              String tablaDestino, String columnaDestino,
                                              String accionActualizacion,
                                              String accionEliminacion) throws SQLException {
        // foreign_key_list gives one row per key column, with fields from, table, to, on_update
        // and on_delete. Matching is case-insensitive because the stored spelling of actions and
        // names may vary.
        String sql = "PRAGMA foreign_key_list(" + tabla + ");";
        boolean encontrada = false;

        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {

            while (rs.next()) {
                boolean coincide = columnaOrigen.equalsIgnoreCase(rs.getString("from"))
                        && tablaDestino.equalsIgnoreCase(rs.getString("table"))
                        && columnaDestino.equalsIgnoreCase(rs.getString("to"))
                        && accionActualizacion.equalsIgnoreCase(rs.getString("on_update"))
                        && accionEliminacion.equalsIgnoreCase(rs.getString("on_delete"));

                // Stops at the first matching row. A table can declare several keys, so
                // non-matching rows for other columns are simply skipped.
                if (coincide) {
                    encontrada = true;
                    break;
                }
            }
        }

        comprobar(encontrada,
                "La clave foránea " + tabla + "." + columnaOrigen
                        + " aplica ON UPDATE " + accionActualizacion
                        + " y ON DELETE " + accionEliminacion + ".");
    }

    private static void probarRestriccionesYRelaciones(long idEventoOriginal)
            throws SQLException {
        // Everything below shares this one connection and transaction. Its uncommitted rows are
        // visible only through the con-taking helpers, while helpers that open their own
        // connection see committed data only.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);

            // Expected failures rely on SQLite's default handling of constraint violations, which
            // undoes only the failing statement and leaves the open transaction usable for the
            // next step.
            try {
                long idAbonadoPrincipal = insertarAbonado(con, "+54 9 2604 555555",
                        "AR:2604555555", "ABONADO PRINCIPAL");
                long idAbonadoSecundario = insertarAbonado(con, "2604000000",
                        "AR:2604000000", "ABONADO SECUNDARIO");
                // The third subscriber exists only so the invalid-origin check below uses a fresh
                // pair, and its failure cannot come from the duplicate rule.
                long idAbonadoParaValidarRestriccion = insertarAbonado(con, "2604999999",
                        "AR:2604999999", "ABONADO DE CONTROL");

                // The key differs from an existing one only in letter case, so the failure shows
                // the uniqueness on clave_normalizada ignores case.
                esperarFalloSql(
                        () -> insertarAbonado(con, "542604555555", "ar:2604555555", "DUPLICADO"),
                        "La clave normalizada de abonado es única sin distinguir mayúsculas.");

                // Two aliases with the same normalized key but different original numbers are
                // accepted. Only repeating the same original number for the same subscriber is
                // rejected.
                insertarAlias(con, idAbonadoPrincipal, "+54 9 2604 555555", "AR:2604555555");
                insertarAlias(con, idAbonadoPrincipal, "542604555555", "AR:2604555555");
                esperarFalloSql(
                        () -> insertarAlias(con, idAbonadoPrincipal, "542604555555", "AR:2604555555"),
                        "Un mismo número original no se duplica dentro del abonado.");

                // At this point the principal subscriber is referenced by its aliases, so the
                // RESTRICT delete action must block the delete.
                esperarFalloSql(
                        () -> eliminarAbonado(con, idAbonadoPrincipal),
                        "Un abonado relacionado no puede eliminarse físicamente.");

                long idImportacion = insertarImportacion(con, idAbonadoPrincipal);
                insertarImportacionAbonado(con, idImportacion, idAbonadoPrincipal,
                        "PRINCIPAL_DECLARADO", "+54 9 2604 555555", "AR:2604555555");
                insertarImportacionAbonado(con, idImportacion, idAbonadoSecundario,
                        "DETECTADO_TRAFICO", "2604000000", "AR:2604000000");

                // Uses the shared-connection overload because the inserted rows are still
                // uncommitted; a separate connection would not see them.
                comprobar(contarFilas(con, "importacion_abonado") == 2,
                        "Una importación puede vincularse con varios abonados.");

                esperarFalloSql(
                        () -> insertarImportacionAbonado(con, idImportacion, idAbonadoPrincipal,
                                "PRINCIPAL_DECLARADO", "+54 9 2604 555555", "AR:2604555555"),
                        "No se duplica el mismo abonado dentro de una importación.");
                // Both the origin value and the subscriber are new here, so a rejection can only
                // come from the rule limiting origin_vinculo values.
                esperarFalloSql(
                        () -> insertarImportacionAbonado(con, idImportacion,
                                idAbonadoParaValidarRestriccion,
                                "ORIGEN_NO_VALIDO", "2604999999", "AR:2604999999"),
                        "La base rechaza orígenes de vínculo de importación no previstos.");

                insertarEventoAbonado(con, idEventoOriginal, idAbonadoPrincipal,
                        "AUTOMATICA_REPORTE_OPERADOR", idImportacion);

                // Repeats the exact event, subscriber and origin just inserted, so the failure
                // comes from the uniqueness of the event-subscriber pair.
                esperarFalloSql(
                        () -> insertarEventoAbonado(con, idEventoOriginal, idAbonadoPrincipal,
                                "AUTOMATICA_REPORTE_OPERADOR", idImportacion),
                        "No se duplica la relación entre un evento y un abonado.");
                // Uses the secondary subscriber so the pair is new; the rejection must come from
                // the allowed values of origen_asignacion.
                esperarFalloSql(
                        () -> insertarEventoAbonado(con, idEventoOriginal, idAbonadoSecundario,
                                "ORIGEN_NO_VALIDO", idImportacion),
                        "La base rechaza orígenes de asignación de evento no previstos.");

                // At this point the original event has a relation and the new one has none, so the
                // unassigned count should be 1.
                long idEventoSinAsignar = insertarEventoDePrueba(con, 2);
                comprobar(contarEventosSinAsignar(con) == 1,
                        "La consulta SIN ASIGNAR devuelve solamente eventos sin relaciones.");

                comprobar(existeEvento(con, idEventoSinAsignar),
                        "El evento SIN ASIGNAR continúa existiendo en eventos_celda.");

                // Deleting the import should remove both import-subscriber links through ON DELETE
                // CASCADE. The event relation survives because its import key uses SET NULL.
                eliminarImportacion(con, idImportacion);
                comprobar(contarFilas(con, "importacion_abonado") == 0,
                        "Eliminar una importación quita sus vínculos importación-abonado.");
                comprobar(contarFilas(con, "evento_abonado") == 1,
                        "Eliminar una importación conserva la relación evento-abonado.");
                // The helper returns null both for a missing row and for a NULL column. The count
                // of 1 above already shows the row exists, so null here means SET NULL took
                // effect.
                comprobar(obtenerIdImportacionRelacion(con, idEventoOriginal, idAbonadoPrincipal) == null,
                        "La relación conservada deja id_importacion en NULL.");

                // CASCADE on evento_abonado.id_event removes the only relation. The orden-2 event
                // is still the single unassigned row, since the deleted event is no longer
                // counted.
                eliminarEvento(con, idEventoOriginal);
                comprobar(contarFilas(con, "evento_abonado") == 0,
                        "Eliminar un evento elimina en cascada sus relaciones.");
                comprobar(contarEventosSinAsignar(con) == 1,
                        "La vista lógica SIN ASIGNAR permanece coherente.");

                // Tries activo = 2; the insert must be rejected by a check limiting the column to
                // 0 or 1.
                esperarFalloSql(
                        () -> insertarAbonadoActivoInvalido(con),
                        "La columna activo acepta únicamente 0 o 1.");
                esperarFalloSql(
                        () -> insertarImportacionConCantidadNegativa(con),
                        "La cantidad de registros de una importación no puede ser negativa.");

                System.out.println("[OK] Restricciones, cascadas y vista SIN ASIGNAR verificadas.");

            } finally {
                // Always undoes every insert and delete made above, including the deletion of the
                // original event, whether the checks passed or threw.
                con.rollback();
            }
        }

        // A new connection sees only committed data. Exactly one row proves the rollback restored
        // the original event and left no test events behind.
        comprobar(contarFilas("eventos_celda") == 1,
                "La prueba funcional revirtió todos sus datos de control.");
    }

    private static long insertarAbonado(Connection con, String numeroMostrado,
                                        String claveNormalizada, String alias)
            throws SQLException {
        String sql = """
                INSERT INTO abonados
                    (numero_mostrado, clave_normalizada, alias, observaciones,
                     fuente_alta, fecha_alta, activo)
                VALUES (?, ?, ?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, numeroMostrado);
            ps.setString(2, claveNormalizada);
            ps.setString(3, alias);
            ps.setString(4, "Registro de prueba");
            ps.setString(5, "PRUEBA_SQLITE");
            ps.setString(6, "2026-07-21 21:00:00");
            ps.setInt(7, 1);
            ps.executeUpdate();
        }

        // last_insert_rowid is scoped to the connection, so it must be read through the same con
        // that ran the insert. If the insert throws, no id is read.
        return obtenerUltimoId(con);
    }

    private static void insertarAlias(Connection con, long idAbonado,
                                      String numeroOriginal, String claveNormalizada)
            throws SQLException {
        String sql = """
                INSERT INTO abonado_aliases
                    (id_abonado, numero_original, clave_normalizada, fuente, fecha_alta)
                VALUES (?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            ps.setString(2, numeroOriginal);
            ps.setString(3, claveNormalizada);
            ps.setString(4, "PRUEBA_SQLITE");
            ps.setString(5, "2026-07-21 21:00:00");
            ps.executeUpdate();
        }
    }

    private static long insertarImportacion(Connection con, long idAbonadoPrincipal)
            throws SQLException {
        String sql = """
                INSERT INTO importaciones
                    (fecha_importacion, tipo_fuente, nombre_archivo, hash_archivo,
                     cantidad_registros, id_abonado_principal, abonado_declarado,
                     clave_abonado_declarado, estado, detalle)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, "2026-07-21 21:00:00");
            ps.setString(2, "TEMIS_PDF");
            ps.setString(3, "reporte-prueba.pdf");
            ps.setString(4, "HASH-PRUEBA");
            ps.setInt(5, 1);
            ps.setLong(6, idAbonadoPrincipal);
            ps.setString(7, "+54 9 2604 555555");
            ps.setString(8, "AR:2604555555");
            ps.setString(9, "COMPLETADA");
            ps.setString(10, "Importación de prueba");
            ps.executeUpdate();
        }

        return obtenerUltimoId(con);
    }

    private static void insertarImportacionAbonado(Connection con, long idImportacion,
                                                   long idAbonado, String origenVinculo,
                                                   String numeroDeclarado,
                                                   String claveNormalizada)
            throws SQLException {
        String sql = """
                INSERT INTO importacion_abonado
                    (id_importacion, id_abonado, origen_vinculo, numero_declarado,
                     clave_normalizada, fecha_vinculacion)
                VALUES (?, ?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            ps.setLong(2, idAbonado);
            ps.setString(3, origenVinculo);
            ps.setString(4, numeroDeclarado);
            ps.setString(5, claveNormalizada);
            ps.setString(6, "2026-07-21 21:00:00");
            ps.executeUpdate();
        }
    }

    /**
     * The import id is nullable so a relation can be stored without an import. Every call in this
     * file passes a non-null value.
     */
    private static void insertarEventoAbonado(Connection con, long idEvento,
                                              long idAbonado, String origenAsignacion,
                                              Long idImportacion)
            throws SQLException {
        String sql = """
                INSERT INTO evento_abonado
                    (id_evento, id_abonado, origen_asignacion, id_importacion,
                     fecha_asignacion)
                VALUES (?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idEvento);
            ps.setLong(2, idAbonado);
            ps.setString(3, origenAsignacion);

            // NULL must be bound explicitly with a SQL type; setLong cannot take a null Long.
            if (idImportacion == null) {
                ps.setNull(4, Types.INTEGER);
            } else {
                ps.setLong(4, idImportacion);
            }

            ps.setString(5, "2026-07-21 21:00:00");
            ps.executeUpdate();
        }
    }

    private static long insertarEventoDePrueba(Connection con, int orden) throws SQLException {
        String sql = """
                INSERT INTO eventos_celda
                    (orden, id_celda, origen, destino, modo_operacion, fecha_carga)
                VALUES (?, ?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, orden);
            ps.setString(2, "CELDA-SIN-ASIGNAR");
            ps.setString(3, "2604111111");
            ps.setString(4, "2604222222");
            ps.setString(5, "LLAMADAS");
            ps.setString(6, "2026-07-21 21:00:00");
            ps.executeUpdate();
        }

        return obtenerUltimoId(con);
    }

    /**
     * Every value here is acceptable except activo = 2, so a failure isolates the activo check.
     * The key is unused elsewhere, which rules out a uniqueness clash.
     */
    private static void insertarAbonadoActivoInvalido(Connection con) throws SQLException {
        String sql = """
                INSERT INTO abonados
                    (numero_mostrado, clave_normalizada, fuente_alta, fecha_alta, activo)
                VALUES (?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, "2604333333");
            ps.setString(2, "AR:2604333333");
            ps.setString(3, "PRUEBA_SQLITE");
            ps.setString(4, "2026-07-21 21:00:00");
            ps.setInt(5, 2);
            ps.executeUpdate();
        }
    }

    /**
     * Only the negative cantidad_registros is invalid; the subscriber and forensic foreign keys
     * are left NULL so they cannot be the cause of a rejection.
     */
    private static void insertarImportacionConCantidadNegativa(Connection con)
            throws SQLException {
        String sql = """
                INSERT INTO importaciones
                    (fecha_importacion, tipo_fuente, nombre_archivo, cantidad_registros, estado)
                VALUES (?, ?, ?, ?, ?);
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, "2026-07-21 21:00:00");
            ps.setString(2, "PRUEBA");
            ps.setString(3, "invalida.xlsx");
            ps.setInt(4, -1);
            ps.setString(5, "ERROR");
            ps.executeUpdate();
        }
    }

    private static void eliminarAbonado(Connection con, long idAbonado) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM abonados WHERE id_abonado = ?;")) {
            ps.setLong(1, idAbonado);
            ps.executeUpdate();
        }
    }

    private static void eliminarImportacion(Connection con, long idImportacion)
            throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM importaciones WHERE id_importacion = ?;")) {
            ps.setLong(1, idImportacion);
            ps.executeUpdate();
        }
    }

    private static void eliminarEvento(Connection con, long idEvento) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "DELETE FROM eventos_celda WHERE id_evento = ?;")) {
            ps.setLong(1, idEvento);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null both when no relation row exists and when its id_importacion is NULL. Callers
     * must know the row exists to tell the two cases apart.
     */
    private static Long obtenerIdImportacionRelacion(Connection con, long idEvento,
                                                     long idAbonado) throws SQLException {
        String sql = """
                SELECT id_importacion
                FROM evento_abonado
                WHERE id_evento = ? AND id_abonado = ?;
                """;

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idEvento);
            ps.setLong(2, idAbonado);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                long valor = rs.getLong("id_importacion");
                // getLong returns 0 for SQL NULL, so wasNull is needed to distinguish a NULL
                // column from a real id of 0.
                return rs.wasNull() ? null : valor;
            }
        }
    }

    /**
     * Counts events with no evento_abonado row. For example, with two events where only one has a
     * relation, the result is 1.
     */
    private static long contarEventosSinAsignar(Connection con) throws SQLException {
        String sql = """
                SELECT COUNT(*) AS total
                FROM eventos_celda e
                WHERE NOT EXISTS (
                    SELECT 1
                    FROM evento_abonado ea
                    WHERE ea.id_evento = e.id_evento
                );
                """;

        return obtenerLong(con, sql);
    }

    private static boolean existeEvento(Connection con, long idEvento) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT 1 FROM eventos_celda WHERE id_evento = ? LIMIT 1;")) {
            ps.setLong(1, idEvento);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static long obtenerUltimoId(Connection con) throws SQLException {
        return obtenerLong(con, "SELECT last_insert_rowid();");
    }

    /**
     * COALESCE turns MIN over an empty table from NULL into 0, which callers treat as no event.
     */
    private static long obtenerPrimerIdEvento() throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return obtenerLong(con,
                    "SELECT COALESCE(MIN(id_evento), 0) FROM eventos_celda;");
        }
    }

    /**
     * Opens its own connection, so it counts committed rows only.
     */
    private static long contarFilas(String tabla) throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return contarFilas(con, tabla);
        }
    }

    private static long contarFilas(Connection con, String tabla) throws SQLException {
        return obtenerLong(con, "SELECT COUNT(*) FROM " + tabla + ";");
    }

    /**
     * Expects at least one row and reads the first column of the first row; aggregate queries
     * always return one row. A query with no rows raises SQLException rather than returning a
     * default.
     */
    private static long obtenerLong(Connection con, String sql) throws SQLException {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {

            if (!rs.next()) {
                throw new SQLException("La consulta no devolvió resultados: " + sql);
            }

            return rs.getLong(1);
        }
    }

    private static int obtenerEntero(Connection con, String sql) throws SQLException {
        return (int) obtenerLong(con, sql);
    }

    private static boolean existeTabla(String nombreTabla) throws SQLException {
        return existeObjetoSQLite("table", nombreTabla);
    }

    /**
     * Looks up sqlite_master by object type and exact name. It opens a fresh connection, so it
     * sees only committed schema objects.
     */
    private static boolean existeObjetoSQLite(String tipo, String nombre)
            throws SQLException {
        String sql = """
                SELECT 1
                FROM sqlite_master
                WHERE type = ? AND name = ?
                LIMIT 1;
                """;

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tipo);
            ps.setString(2, nombre);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Lists only the immediate contents of the Respaldos folder beside the database file. A
     * missing folder counts as zero backups.
     */
    private static long contarRespaldosPrevios() throws Exception {
        File archivoBase = ConexionSQLite.obtenerArchivoBaseDatos();
        Path carpetaRespaldos = archivoBase.toPath().getParent().resolve("Respaldos");

        if (!Files.isDirectory(carpetaRespaldos)) {
            return 0L;
        }

        try (Stream<Path> archivos = Files.list(carpetaRespaldos)) {
            // A file counts only if it is a regular file whose name starts with the backup prefix
            // and ends in .db; other files in the folder are ignored.
            return archivos
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString()
                            .startsWith("beldelor_pre_abonados_"))
                    .filter(path -> path.getFileName().toString().endsWith(".db"))
                    .count();
        }
    }

    /**
     * Only a SQLException counts as the expected failure; other exceptions propagate unchanged. If
     * the operation succeeds, comprobar receives false and throws.
     */
    private static void esperarFalloSql(OperacionSql operacion, String descripcion)
            throws SQLException {
        boolean fallo = false;

        try {
            operacion.ejecutar();
        } catch (SQLException e) {
            fallo = true;
        }

        comprobar(fallo, descripcion);
    }

    /**
     * Throws IllegalStateException on the first false condition, which stops the whole run. The
     * counter and the [OK] line are updated only after a pass.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        if (!condicion) {
            throw new IllegalStateException("[FALLO] " + descripcion);
        }

        comprobacionesRealizadas++;
        System.out.println("[OK] " + descripcion);
    }
}
