/*
 * Builds an old-format exportaciones_forenses table in a fresh temporary location, runs
 * InicializadorBaseDatos.inicializar, and verifies the restored analytical columns. It also checks
 * the values given to the pre-existing row, an index and the schema version. It then inserts and
 * reads back a full modern record through ExportacionForenseDAO, and runs the initializer a second
 * time to confirm the repair can repeat. main points the user.home system property at a new
 * temporary directory before any connection is opened and restores it in finally. Every helper
 * opens its own connection via ConexionSQLite.obtenerConexion, and verificar counts passes and
 * throws on the first failure.
 */
package Testing.Forense;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.ExportacionForenseDAO;

import Modelo.ExportacionForense;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

/**
 * Prueba la restauración de las columnas analíticas en una base SQLite histórica.
 */
public final class Prueba_010_ContratoExportacionesForenses_V751 {

    /**
     * Passed-check count; printed as both numerator and denominator because any failure throws
     * before the summary line.
     */
    private static int comprobaciones;
    /**
     * The seven columns expected after migration; checked once after the first initialization and
     * again by todasLasColumnasPresentes after the second.
     */
    private static final String[] COLUMNAS_ANALITICAS = {
            "id_analisis",
            "hash_universo_analizado",
            "cantidad_registros_universo_analizado",
            "origen_universo_analizado",
            "hash_configuracion_analitica",
            "fuentes_otras_analisis",
            "estado_integridad_analitica"
    };

    private Prueba_010_ContratoExportacionesForenses_V751() {
    }

    public static void main(String[] args) throws Exception {
        String userHomeOriginal = System.getProperty("user.home");
        // Only a prefix; createTempDirectory appends a unique suffix, so separate runs get
        // separate directories. main does not remove the directory afterwards.
        Path entorno = Files.createTempDirectory("beldelor-15cyk-");

        try {
            // Set before the first ConexionSQLite call; the original value, or its absence, is
            // restored in finally.
            System.setProperty("user.home", entorno.toString());
            // The historical-query mode is switched off here and again in finally, so the run
            // starts and ends in the same mode.
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);

            // Order matters: the legacy table and its row must exist before inicializar runs, so
            // the initializer meets a table lacking every analytical column.
            crearEsquemaHistoricoExportaciones();
            InicializadorBaseDatos.inicializar();

            for (String columna : COLUMNAS_ANALITICAS) {
                verificar(existeColumna("exportaciones_forenses", columna),
                        "exportaciones_forenses." + columna + " fue restaurada.");
            }

            verificar(existeExportacionHistorica(),
                    "La migración conserva la exportación histórica preexistente.");
            // The legacy row must read 0 here; obtenerLongHistorico returns -1 when row 1 is
            // missing, which also fails this check.
            verificar(obtenerLongHistorico("cantidad_registros_universo_analizado") == 0L,
                    "La fila histórica recibe cantidad_registros_universo_analizado=0.");
            verificar("NO_APLICA".equals(obtenerTextoHistorico("estado_integridad_analitica")),
                    "La fila histórica recibe estado_integridad_analitica=NO_APLICA.");
            verificar(existeIndice("idx_exportaciones_forenses_analisis"),
                    "Existe el índice de exportaciones forenses por id_analisis.");
            // 700 is the value the legacy setup wrote, so this confirms initialization left
            // user_version unchanged.
            verificar(obtenerUserVersion() == 700,
                    "PRAGMA user_version conserva VERSION_ESQUEMA=700.");

            ExportacionForense moderna = construirExportacionModerna();
            long idNueva;
            // The connection is closed right after the insert; listarPorSesion below obtains its
            // own.
            try (Connection con = ConexionSQLite.obtenerConexion()) {
                idNueva = new ExportacionForenseDAO().insertar(con, moderna);
            }
            // The legacy row already holds id 1 and the table uses AUTOINCREMENT, so a successful
            // insert must return a larger id.
            verificar(idNueva > 1L,
                    "ExportacionForenseDAO puede insertar usando el contrato moderno completo.");

            // Session 1 holds both the legacy and the new row; only rows whose analysis id is
            // "ANA-15CYK" are inspected, and if several match, the last one decides the result.
            List<ExportacionForense> exportaciones = new ExportacionForenseDAO().listarPorSesion(1L);
            boolean encontrada = false;
            for (ExportacionForense e : exportaciones) {
                if (e != null && "ANA-15CYK".equals(e.getIdAnalisis())) {
                    encontrada = e.getCantidadRegistrosUniversoAnalizado() == 10L
                            && "GENERAL".equals(e.getOrigenUniversoAnalizado())
                            && "NO_APLICA".equals(e.getEstadoIntegridadAnalitica());
                }
            }
            verificar(encontrada,
                    "ExportacionForenseDAO vuelve a leer los metadatos analíticos persistidos.");

            // Second run against the already migrated database; it must not throw and must leave
            // all seven columns in place.
            InicializadorBaseDatos.inicializar();
            verificar(todasLasColumnasPresentes(),
                    "La reparación es idempotente en una segunda inicialización.");

            System.out.println();
            System.out.println("BELDELOR 7.5.1 PARTE 15CY-K - CONTRATO EXPORTACIONES FORENSES: OK "
                    + comprobaciones + "/" + comprobaciones);
            // Prints the database path so the temporary file can be inspected after a successful
            // run.
            System.out.println("Base temporal: " + ConexionSQLite.obtenerRutaBaseDatos());
        } finally {
            if (userHomeOriginal == null) {
                System.clearProperty("user.home");
            } else {
                System.setProperty("user.home", userHomeOriginal);
            }
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
        }
    }

    /**
     * Creates the legacy table with the core columns but none of COLUMNAS_ANALITICAS, and sets
     * user_version to 700. The plain CREATE TABLE throws if the table already exists.
     */
    private static void crearEsquemaHistoricoExportaciones() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            try (Statement st = con.createStatement()) {
                st.execute(
                        "CREATE TABLE exportaciones_forenses ("
                                + "id_exportacion INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "id_sesion INTEGER NOT NULL,"
                                + "id_operacion INTEGER,"
                                + "tipo_exportacion TEXT NOT NULL,"
                                + "nombre_archivo TEXT, ruta_archivo TEXT, tamano_bytes INTEGER,"
                                + "hash_sha256 TEXT, fecha_hora TEXT NOT NULL, resultado TEXT,"
                                + "observaciones TEXT);"
                );

                // As the first row of a new AUTOINCREMENT table it gets id_exportacion 1, which
                // existeExportacionHistorica and the obtener helpers query by.
                st.execute(
                        "INSERT INTO exportaciones_forenses "
                                + "(id_sesion, tipo_exportacion, nombre_archivo, fecha_hora, resultado) "
                                + "VALUES (1, 'XLSX', 'historica.xlsx', '2026-01-01 00:00:00', 'GENERADA');"
                );

                st.execute("PRAGMA user_version = 700;");
            }
        }
    }

    /**
     * Fills the modern contract, including the analytical values read back in main: id
     * "ANA-15CYK", count 10, origin "GENERAL" and state "NO_APLICA". The other-sources field is
     * set to an empty string.
     */
    private static ExportacionForense construirExportacionModerna() {
        ExportacionForense e = new ExportacionForense();
        e.setIdSesion(1L);
        e.setTipoExportacion("XLSX");
        e.setFormatoArchivo("XLSX");
        e.setOrigenExportacion("GENERAL");
        e.setNombreArchivo("moderna.xlsx");
        e.setRutaArchivo("C:/TEMP/moderna.xlsx");
        e.setRutaArchivoOriginal("C:/TEMP/moderna.xlsx");
        e.setFechaHora("2026-10-04 04:00:00");
        e.setFechaHoraInicio("2026-10-04 03:59:59");
        e.setFechaHoraFin("2026-10-04 04:00:00");
        e.setResultado("GENERADA");
        e.setIdAnalisis("ANA-15CYK");
        e.setHashUniversoAnalizado("abcdef");
        e.setCantidadRegistrosUniversoAnalizado(10L);
        e.setOrigenUniversoAnalizado("GENERAL");
        e.setHashConfiguracionAnalitica("123456");
        e.setFuentesOtrasAnalisis("");
        e.setEstadoIntegridadAnalitica("NO_APLICA");
        return e;
    }

    /**
     * Returns false on the first missing column; the order follows COLUMNAS_ANALITICAS.
     */
    private static boolean todasLasColumnasPresentes() throws Exception {
        for (String columna : COLUMNAS_ANALITICAS) {
            if (!existeColumna("exportaciones_forenses", columna)) {
                return false;
            }
        }
        return true;
    }

    /**
     * table_info yields one row per column and no rows for an unknown table, in which case this
     * returns false. The name comparison ignores case.
     */
    private static boolean existeColumna(String tabla, String columna) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement("PRAGMA table_info(" + tabla + ");");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Looks the index up by name in sqlite_master with a bound parameter; true if any row exists.
     */
    private static boolean existeIndice(String nombre) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT 1 FROM sqlite_master WHERE type='index' AND name=? LIMIT 1;")) {
            ps.setString(1, nombre);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static boolean existeExportacionHistorica() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT 1 FROM exportaciones_forenses WHERE id_exportacion=1 AND nombre_archivo='historica.xlsx';");
             ResultSet rs = ps.executeQuery()) {
            return rs.next();
        }
    }

    /**
     * The column name is spliced into the query, so only the fixed names used in main are passed;
     * returns -1 when row 1 is absent.
     */
    private static long obtenerLongHistorico(String columna) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT " + columna + " FROM exportaciones_forenses WHERE id_exportacion=1;")) {
            return rs.next() ? rs.getLong(1) : -1L;
        }
    }

    /**
     * Returns null when row 1 is absent, which fails the equality check in main.
     */
    private static String obtenerTextoHistorico(String columna) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT " + columna + " FROM exportaciones_forenses WHERE id_exportacion=1;")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static int obtenerUserVersion() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA user_version;")) {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    /**
     * The counter moves only after a passed condition; a failure throws with a "[FALLO]" prefix
     * and stops main, after finally restores the environment.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException("[FALLO] " + mensaje);
        }
        comprobaciones++;
        System.out.println("[OK] " + mensaje);
    }
}
