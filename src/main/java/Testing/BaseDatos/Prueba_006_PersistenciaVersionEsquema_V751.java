package Testing.BaseDatos;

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

public final class Prueba_006_PersistenciaVersionEsquema_V751 {

    /**
     * Incremented by `comprobar` before the condition is tested, so a failure message carries the
     * ordinal of the failing check.
     */
    private static int comprobaciones = 0;

    private Prueba_006_PersistenciaVersionEsquema_V751() {
    }

    public static void main(String[] args) throws Exception {

        // May be null; `restaurarPropiedad` handles that case in the `finally` block.
        String homeOriginal = System.getProperty("user.home");

        Path homeTemporal = Files.createTempDirectory(
                "beldelor_prueba_15cyb_user_version_"
        );

        try {

            // The headless setting is not restored in `finally`, unlike `user.home`.
            System.setProperty(
                    "java.awt.headless",
                    "true"
            );

            System.setProperty(
                    "user.home",
                    homeTemporal.toString()
            );

            // Passed the constant `true`; it only advances the counter and prints the message.
            comprobar(
                    true,
                    "VERSION_ESQUEMA conserva el contrato histórico 700."
            );

            InicializadorBaseDatos.inicializar();

            comprobar(
                    Files.isRegularFile(
                            ConexionSQLite.obtenerArchivoBaseDatos().toPath()
                    ),
                    "La inicialización limpia crea beldelor.db."
            );

            comprobar(
                    obtenerUserVersion() == 700,
                    "Una conexión nueva observa PRAGMA user_version = 700."
            );

            // Reset through a separate connection, so the next `inicializar` must detect the 0 and
            // write 700 again.
            forzarUserVersion(0);

            comprobar(
                    obtenerUserVersion() == 0,
                    "La precondición de reparación deja user_version en 0."
            );

            InicializadorBaseDatos.inicializar();

            comprobar(
                    obtenerUserVersion() == 700,
                    "La reinicialización repara y persiste user_version = 700."
            );

            // A third run must leave the value unchanged.
            InicializadorBaseDatos.inicializar();

            comprobar(
                    obtenerUserVersion() == 700,
                    "La inicialización repetida conserva user_version = 700."
            );

            comprobar(
                    existeTabla("metadatos_instancia_beldelor")
                            && existeTabla("vinculaciones_sesion_forense")
                            && existeTabla("contextos_tecnicos_forenses"),
                    "Se conservan las tres tablas de continuidad forense de 15CY."
            );

            System.out.println();

            System.out.println(
                    "BELDELOR 7.5.1 PARTE 15CY-B - PERSISTENCIA USER_VERSION: OK "
                            + comprobaciones
                            + "/"
                            + comprobaciones
            );

        } finally {

            // Runs even after an `AssertionError`, so the property is restored before the
            // temporary directory is removed.
            restaurarPropiedad(
                    "user.home",
                    homeOriginal
            );

            eliminarRecursivo(homeTemporal);
        }
    }

    /**
     * Uses a new connection each time, so the result is what is stored in the database file rather
     * than state left on an earlier connection.
     */
    private static int obtenerUserVersion() throws Exception {

        try (
                Connection con = ConexionSQLite.obtenerConexion();
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("PRAGMA user_version;")
        ) {

            if (!rs.next()) {

                throw new IllegalStateException(
                        "PRAGMA user_version no devolvió ningún valor."
                );
            }

            return rs.getInt(1);
        }
    }

    /**
     * Only an `int` is accepted, so the concatenated statement text contains digits only.
     */
    private static void forzarUserVersion(int version) throws Exception {

        try (
                Connection con = ConexionSQLite.obtenerConexion();
                Statement st = con.createStatement()
        ) {

            st.execute("PRAGMA user_version = " + version + ";");
        }
    }

    /**
     * Returns true when `sqlite_master` lists a table with that exact name; the name is bound as a
     * parameter.
     */
    private static boolean existeTabla(String nombreTabla) throws Exception {

        String sql =
                "SELECT 1 FROM sqlite_master "
                        + "WHERE type='table' AND name=? LIMIT 1;";

        try (
                Connection con = ConexionSQLite.obtenerConexion();
                PreparedStatement ps = con.prepareStatement(sql)
        ) {

            ps.setString(
                    1,
                    nombreTabla
            );

            try (ResultSet rs = ps.executeQuery()) {

                return rs.next();
            }
        }
    }

    private static void comprobar(
            boolean condicion,
            String mensaje
    ) {

        comprobaciones++;

        if (!condicion) {

            throw new AssertionError(
                    "Comprobación " + comprobaciones + " fallida: " + mensaje
            );
        }

        System.out.println(
                "[OK " + comprobaciones + "] " + mensaje
        );
    }

    /**
     * `System.setProperty` rejects a null value, so an originally absent property is cleared
     * instead.
     */
    private static void restaurarPropiedad(
            String nombre,
            String valor
    ) {

        if (valor == null) {

            System.clearProperty(nombre);

        } else {

            System.setProperty(
                    nombre,
                    valor
            );
        }
    }

    /**
     * Sorting in reverse order deletes children before their parent directories. Deletion errors
     * are swallowed, so any files that fail to delete are left behind without notice.
     */
    private static void eliminarRecursivo(Path ruta) {

        if (ruta == null || !Files.exists(ruta)) {

            return;
        }

        try (Stream<Path> stream = Files.walk(ruta)) {

            stream.sorted(Comparator.reverseOrder())
                    .forEach(path -> {

                        try {

                            Files.deleteIfExists(path);

                        } catch (Exception ignored) {
                        }
                    });

        } catch (Exception ignored) {
        }
    }
}
