package Testing.Abonados;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

public final class Prueba_004_ContratoAbonados_V751 {
    /**
     * Incremented only after a check passes, so the final N/N line equals the number of passed
     * checks, and a failure message reports the count plus one.
     */
    private static int comprobaciones;

    private Prueba_004_ContratoAbonados_V751() {}

    public static void main(String[] args) throws Exception {
        // May be null; restaurarPropiedad then clears user.home instead of setting it.
        final String homeOriginal = System.getProperty("user.home");
        final Path raiz = Files.createTempDirectory("beldelor_prueba_15cyg_abonados_");
        try {
            // Turned off here and again in finally so every check runs with the mode off and the
            // process ends in that state even after a failure.
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            probarInstalacionLimpia(raiz.resolve("01_limpia"));
            probarReparacionRevision700(raiz.resolve("02_revision_700"));
            System.out.println();
            System.out.println("BELDELOR 7.5.1 PARTE 15CY-G - CONTRATO ABONADOS HF32: OK "
                    + comprobaciones + "/" + comprobaciones);
        } finally {
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            restaurarPropiedad("user.home", homeOriginal);
            eliminarRecursivo(raiz);
        }
    }

    /**
     * A fresh home means inicializar starts with no database, so both HF32 columns must appear
     * without any backup file being written.
     */
    private static void probarInstalacionLimpia(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();

        InicializadorBaseDatos.inicializar();

        comprobar(existeColumna("abonados", "color_mapa"),
                "La instalacion limpia crea abonados.color_mapa.");
        comprobar(existeColumna("abonados", "conservar_sin_eventos"),
                "La instalacion limpia crea abonados.conservar_sin_eventos.");
        comprobar(obtenerUserVersion() == 700,
                "La instalacion limpia conserva user_version 700.");
        comprobar(contarRespaldos() == 0L,
                "La instalacion limpia no genera respaldo innecesario.");
    }

    /**
     * Expected backup count goes 0 before the first inicializar, 1 after it, and still 1 after a
     * second run, showing the repair backup is taken once.
     */
    private static void probarReparacionRevision700(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();

        // Must run before inicializar so the initializer finds the old table rather than creating
        // it.
        prepararRevision700SinContratoHF32();

        // Both columns must be absent here, otherwise the later checks would not show that
        // inicializar added them.
        comprobar(!existeColumna("abonados", "color_mapa")
                        && !existeColumna("abonados", "conservar_sin_eventos"),
                "La precondicion reproduce una revision 700 sin el contrato HF32.");
        comprobar(contarRespaldos() == 0L,
                "La revision 700 comienza sin respaldos de reparacion.");

        InicializadorBaseDatos.inicializar();

        comprobar(contarRespaldos() == 1L,
                "La reparacion estructural genera un unico respaldo previo.");
        comprobar(existeColumna("abonados", "color_mapa"),
                "La reparacion restaura abonados.color_mapa.");
        comprobar(existeColumna("abonados", "conservar_sin_eventos"),
                "La reparacion restaura abonados.conservar_sin_eventos.");
        comprobar("CONTROL-15CYG".equals(escalar(
                        "SELECT alias FROM abonados WHERE id_abonado = 1;")),
                "La migracion conserva el abonado preexistente.");
        // getString returns the integer column as text, so the comparison is with the string "0".
        comprobar("0".equals(escalar(
                        "SELECT conservar_sin_eventos FROM abonados WHERE id_abonado = 1;")),
                "El abonado historico recibe conservar_sin_eventos = 0.");
        comprobar(obtenerUserVersion() == 700,
                "La reparacion mantiene user_version 700.");
        comprobar(existeTabla("metadatos_instancia_beldelor")
                        && existeTabla("vinculaciones_sesion_forense")
                        && existeTabla("contextos_tecnicos_forenses"),
                "La reparacion conserva las tablas de continuidad 15CY.");
        comprobar(existeTabla("abonados_forense_cierre")
                        && existeTabla("resumen_abonados_forense_cierre"),
                "La reparacion conserva los snapshots forenses historicos.");

        // A second run over the repaired schema must not produce another backup.
        InicializadorBaseDatos.inicializar();
        comprobar(contarRespaldos() == 1L,
                "La reinicializacion no duplica el respaldo de reparacion.");
    }

    /**
     * AUTOINCREMENT on an empty table gives the control row id 1, which the later queries filter
     * on; user_version is then set to 700 by hand.
     */
    private static void prepararRevision700SinContratoHF32() throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement()) {
            st.execute("CREATE TABLE abonados ("
                    + "id_abonado INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "numero_mostrado TEXT NOT NULL,"
                    + "clave_normalizada TEXT NOT NULL COLLATE NOCASE UNIQUE,"
                    + "alias TEXT,observaciones TEXT,fuente_alta TEXT NOT NULL,"
                    + "fecha_alta TEXT NOT NULL,activo INTEGER NOT NULL DEFAULT 1);");
            st.execute("INSERT INTO abonados (numero_mostrado,clave_normalizada,"
                    + "alias,observaciones,fuente_alta,fecha_alta,activo) VALUES "
                    + "('2604000001','2604000001','CONTROL-15CYG','','PRUEBA',"
                    + "'2026-10-02 19:00:00',1);");
            st.execute("PRAGMA user_version = 700;");
        }
    }

    /**
     * The name is bound as a parameter, so no validation is needed before the query.
     */
    private static boolean existeTabla(String nombre) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1;")) {
            ps.setString(1, nombre);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static boolean existeColumna(String tabla, String columna)
            throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + tabla + ");")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static int obtenerUserVersion() throws Exception {
        return Integer.parseInt(escalar("PRAGMA user_version;"));
    }

    /**
     * Returns the first column of the first row as text, or "" when there are no rows or the value
     * is SQL NULL, so callers can call equals without a null check.
     */
    private static String escalar(String sql) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) {
                return "";
            }
            final String valor = rs.getString(1);
            return valor == null ? "" : valor;
        }
    }

    /**
     * Counts only regular files directly inside Respaldos, not subdirectories or nested files, and
     * returns 0 when the folder does not exist.
     */
    private static long contarRespaldos() throws Exception {
        Path soporte = ConexionSQLite.obtenerArchivoBaseDatos().toPath().getParent();
        Path respaldos = soporte.resolve("Respaldos");
        if (!Files.isDirectory(respaldos)) {
            return 0L;
        }
        try (Stream<Path> stream = Files.list(respaldos)) {
            return stream.filter(archivo -> Files.isRegularFile(archivo)).count();
        }
    }

    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError("Comprobacion " + (comprobaciones + 1)
                    + " fallida: " + mensaje);
        }
        comprobaciones++;
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }

    private static void restaurarPropiedad(String clave, String valor) {
        if (valor == null) {
            System.clearProperty(clave);
        } else {
            System.setProperty(clave, valor);
        }
    }

    /**
     * Deletes children before parents through reverse path order, and swallows every error,
     * including one from walk itself, so cleanup never replaces the test's own exception.
     */
    private static void eliminarRecursivo(Path raiz) {
        if (raiz == null || !Files.exists(raiz)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(raiz)) {
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ignorado) {
                }
            });
        } catch (Exception ignorado) {
        }
    }
}
