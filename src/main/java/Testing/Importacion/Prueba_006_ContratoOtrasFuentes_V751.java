package Testing.Importacion;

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

public final class Prueba_006_ContratoOtrasFuentes_V751 {

    /**
     * Counts passed checks only; a failure throws before the summary line, so the printed total
     * always reads N/N with both numbers equal.
     */
    private static int comprobaciones = 0;

    private Prueba_006_ContratoOtrasFuentes_V751() {
    }

    public static void main(String[] args) throws Exception {
        // May be null; restaurarPropiedad then clears the property instead of setting it.
        String homeOriginal = System.getProperty("user.home");
        Path raiz = Files.createTempDirectory(
                "beldelor_prueba_15cyi_otras_fuentes_");

        try {
            // The forensic historical mode is set off both here and in the finally block, so
            // neither scenario runs in it and the process leaves it off even after a failed check.
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            probarInstalacionLimpia(raiz.resolve("01_limpia"));
            // Uses a separate home subdirectory from the clean install, so its database and backup
            // folder are not the ones the first scenario created.
            probarReparacionRevision700(raiz.resolve("02_revision_700"));

            System.out.println();
            System.out.println("BELDELOR 7.5.1 PARTE 15CY-I - "
                    + "CONTRATO OTRAS FUENTES: OK "
                    + comprobaciones + "/" + comprobaciones);
        } finally {
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            restaurarPropiedad("user.home", homeOriginal);
            // Best effort: eliminarRecursivo swallows every deletion error, so cleanup never hides
            // the exception that ended the run.
            eliminarRecursivo(raiz);
        }
    }

    /**
     * Points user.home at the given directory before the first inicializar, then checks that the
     * two tables, their required columns and both indexes exist, that user_version is 700 and that
     * no backup was written.
     */
    private static void probarInstalacionLimpia(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());

        InicializadorBaseDatos.inicializar();

        comprobar(existeTabla("otras_fuentes"),
                "La instalacion limpia crea otras_fuentes.");
        comprobar(existeTabla("registros_otras_fuentes"),
                "La instalacion limpia crea registros_otras_fuentes.");
        comprobar(existeColumna("otras_fuentes", "id_importacion")
                        && existeColumna("otras_fuentes", "tipo_fuente")
                        && existeColumna("otras_fuentes", "hash_sha256")
                        && existeColumna("otras_fuentes", "cantidad_registros"),
                "otras_fuentes contiene el contrato documental minimo moderno.");
        comprobar(existeColumna("registros_otras_fuentes", "id_registro")
                        && existeColumna("registros_otras_fuentes", "id_fuente")
                        && existeColumna("registros_otras_fuentes", "imsi")
                        && existeColumna("registros_otras_fuentes", "imei")
                        && existeColumna("registros_otras_fuentes", "ip")
                        && existeColumna("registros_otras_fuentes", "celda"),
                "registros_otras_fuentes conserva identidades y datos tecnicos.");
        // The modern schema must not carry the empresa or causa_expediente columns.
        comprobar(!existeColumna("otras_fuentes", "empresa")
                        && !existeColumna("otras_fuentes", "causa_expediente"),
                "El esquema moderno de OTRAS FUENTES no reintroduce Empresa "
                        + "ni Causa.");
        comprobar(existeIndice("idx_registros_otras_fuentes_fuente_orden")
                        && existeIndice("idx_otras_fuentes_hash"),
                "La instalacion limpia crea indices operativos de "
                        + "OTRAS FUENTES.");
        comprobar(obtenerUserVersion() == 700,
                "La instalacion limpia conserva user_version 700.");
        comprobar(contarRespaldos() == 0L,
                "La instalacion limpia no genera respaldo innecesario.");

        probarPersistenciaYCascada();
    }

    /**
     * Inserts one source and one record in a single transaction, checks that the record is stored,
     * then deletes the source and expects the record count to fall to zero. SQLite only cascades
     * when foreign keys are enabled on the deleting connection, so the last check depends on the
     * connection ConexionSQLite returns.
     */
    private static void probarPersistenciaYCascada() throws Exception {
        long idFuente;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Manual commit makes the two inserts land together; on any failure the rollback below
            // discards both and rethrows the exception.
            con.setAutoCommit(false);
            try {
                try (PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO otras_fuentes "
                                + "(tipo_fuente,criterio,valor_consultado,"
                                + "nombre_archivo,hash_sha256,fecha_importacion,"
                                + "cantidad_registros) VALUES ('OTRO','CELDA',"
                                + "'CONTROL','control.txt','HASH-15CYI',"
                                + "'2026-10-03 11:00:00',1);")) {
                    ps.executeUpdate();
                }
                // last_insert_rowid is per connection, so it must run on the same con as the
                // insert; that is why the two-argument escalar is used here.
                idFuente = Long.parseLong(escalar(con,
                        "SELECT last_insert_rowid();"));
                try (PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO registros_otras_fuentes "
                                + "(id_fuente,orden,fecha_hora,nro_a,nro_b,imsi,"
                                + "imei,ip,celda) VALUES (?,1,"
                                + "'2026-10-03 11:00:00','111','222',"
                                + "'IMSI-CONTROL','IMEI-CONTROL','10.0.0.1',"
                                + "'CELDA-CONTROL');")) {
                    ps.setLong(1, idFuente);
                    ps.executeUpdate();
                }
                con.commit();
            } catch (Exception ex) {
                con.rollback();
                throw ex;
            }
        }

        // escalar returns text, so the count is compared as the string "1" rather than as a
        // number.
        comprobar("1".equals(escalar(
                        "SELECT COUNT(*) FROM registros_otras_fuentes "
                                + "WHERE id_fuente=" + idFuente + ";")),
                "Una fuente y su registro se persisten con identidad "
                        + "id_fuente + id_registro.");

        // A new connection in JDBC's default auto-commit mode, so the delete commits as soon as it
        // runs.
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "DELETE FROM otras_fuentes WHERE id_fuente=?;")) {
            ps.setLong(1, idFuente);
            ps.executeUpdate();
        }
        comprobar("0".equals(escalar(
                        "SELECT COUNT(*) FROM registros_otras_fuentes "
                                + "WHERE id_fuente=" + idFuente + ";")),
                "Eliminar una fuente elimina en cascada sus registros.");
    }

    /**
     * Builds a revision-700 database without the two tables and confirms it starts with no
     * backups. It then checks that one inicializar restores the tables with exactly one backup,
     * keeps user_version and the other tables, and that a second inicializar adds no backup.
     */
    private static void probarReparacionRevision700(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());

        prepararRevision700SinOtrasFuentes();
        comprobar(!existeTabla("otras_fuentes")
                        && !existeTabla("registros_otras_fuentes"),
                "La precondicion reproduce una revision 700 sin "
                        + "OTRAS FUENTES.");
        comprobar(contarRespaldos() == 0L,
                "La revision 700 comienza sin respaldos de reparacion.");

        InicializadorBaseDatos.inicializar();

        // Exactly one backup file means the repair saved a copy before changing the database.
        comprobar(contarRespaldos() == 1L,
                "La reparacion de OTRAS FUENTES genera un unico respaldo "
                        + "previo.");
        comprobar(existeTabla("otras_fuentes")
                        && existeTabla("registros_otras_fuentes"),
                "La reinicializacion restaura ambas tablas de OTRAS FUENTES.");
        comprobar(obtenerUserVersion() == 700,
                "La reparacion mantiene user_version 700.");
        comprobar(existeTabla("metadatos_instancia_beldelor")
                        && existeTabla("vinculaciones_sesion_forense")
                        && existeTabla("contextos_tecnicos_forenses"),
                "La reparacion conserva las tablas de continuidad "
                        + "15CY.");
        comprobar(existeTabla("abonados_forense_cierre")
                        && existeTabla("resumen_abonados_forense_cierre"),
                "La reparacion conserva los snapshots forenses historicos.");

        // The tables now exist, so a count still at 1 shows that the initializer does not repeat
        // the repair on a database that is already complete.
        InicializadorBaseDatos.inicializar();
        comprobar(contarRespaldos() == 1L,
                "La reinicializacion no duplica el respaldo de reparacion.");
    }

    /**
     * Initializes a full schema, drops both tables and forces user_version to 700. It then deletes
     * the regular files in Respaldos, so the scenario starts from zero backups.
     */
    private static void prepararRevision700SinOtrasFuentes() throws Exception {
        InicializadorBaseDatos.inicializar();
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement()) {
            // The records table, which refers to otras_fuentes through id_fuente, is dropped
            // before its parent.
            st.execute("DROP TABLE registros_otras_fuentes;");
            st.execute("DROP TABLE otras_fuentes;");
            st.execute("PRAGMA user_version = 700;");
        }

        Path soporte = ConexionSQLite.obtenerArchivoBaseDatos().toPath()
                .getParent();
        Path respaldos = soporte.resolve("Respaldos");
        if (Files.isDirectory(respaldos)) {
            try (Stream<Path> stream = Files.list(respaldos)) {
                stream.filter(Files::isRegularFile)
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (Exception ex) {
                                // Files.deleteIfExists throws a checked exception, which forEach
                                // cannot pass on, so it is wrapped in an unchecked one.
                                throw new RuntimeException(ex);
                            }
                        });
            }
        }
    }

    /**
     * True when sqlite_master holds a table with exactly that name; LIMIT 1 stops after the first
     * match.
     */
    private static boolean existeTabla(String nombre) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT 1 FROM sqlite_master WHERE type='table' "
                             + "AND name=? LIMIT 1;")) {
            ps.setString(1, nombre);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Same lookup as existeTabla, restricted to indexes.
     */
    private static boolean existeIndice(String nombre) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT 1 FROM sqlite_master WHERE type='index' "
                             + "AND name=? LIMIT 1;")) {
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
             ResultSet rs = st.executeQuery(
                     "PRAGMA table_info(" + tabla + ");")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static int obtenerUserVersion() throws Exception {
        // A result of "" would make parseInt throw, so a missing value fails the run instead of
        // reading as 0.
        return Integer.parseInt(escalar("PRAGMA user_version;"));
    }

    private static String escalar(String sql) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return escalar(con, sql);
        }
    }

    /**
     * Returns the first column of the first row as text, e.g. "1" for a COUNT(*) that finds one
     * row. It returns "" when there is no row or the value is NULL. The caller owns con and closes
     * it.
     */
    private static String escalar(Connection con, String sql) throws Exception {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) {
                return "";
            }
            String valor = rs.getString(1);
            return valor == null ? "" : valor;
        }
    }

    /**
     * Counts only regular files in the Respaldos folder next to the database file, so
     * subdirectories are not counted; a missing folder counts as 0.
     */
    private static long contarRespaldos() throws Exception {
        Path soporte = ConexionSQLite.obtenerArchivoBaseDatos().toPath()
                .getParent();
        Path respaldos = soporte.resolve("Respaldos");
        if (!Files.isDirectory(respaldos)) {
            return 0L;
        }
        try (Stream<Path> stream = Files.list(respaldos)) {
            return stream.filter(Files::isRegularFile).count();
        }
    }

    /**
     * A failure is reported with the number of the check that would have come next; e.g. after
     * three passes a failing check reports "Comprobacion 4 fallida".
     */
    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError("Comprobacion "
                    + (comprobaciones + 1) + " fallida: " + mensaje);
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

    private static void eliminarRecursivo(Path raiz) {
        if (raiz == null || !Files.exists(raiz)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(raiz)) {
            // Reverse path order visits the children before their directory, so each directory is
            // already empty when its own delete runs.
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
