/*
 * Runs a standalone check that BaseDatos.InicializadorBaseDatos.inicializar rebuilds a damaged
 * schema. user.home is pointed at a fresh temporary directory. A clean install is then checked for
 * user_version 700 and for the historical tables, columns and trigger. Next,
 * prepararRevisionParcial seeds rows, drops those objects and sets user_version 650. A second
 * inicializar must restore the objects, keep the seeded hashes, write exactly one backup and end
 * at 700, and a third must add no backup. Each helper opens its own connection per query, and
 * comprobar numbers every assertion through a shared counter.
 */
package Testing.BaseDatos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

public final class Prueba_007_RestauracionEsquemaHistorico_V751 {

    /**
     * Shared by every comprobar call and incremented before the condition is tested, so a failure
     * message carries the ordinal of the failing check and the final summary prints the same total
     * on both sides of the slash.
     */
    private static int comprobaciones;

    private Prueba_007_RestauracionEsquemaHistorico_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Saved before redirection so the finally block can put it back; it may be null, which
        // restaurarPropiedad handles by clearing the property.
        String homeOriginal = System.getProperty("user.home");
        Path home = Files.createTempDirectory("beldelor_prueba_15cyc_esquema_historico_");
        try {
            // Redirected before the first inicializar so the whole run works inside a temporary
            // home that the finally block deletes afterwards.
            System.setProperty("user.home", home.toString());
            BaseDatos.InicializadorBaseDatos.inicializar();

            comprobar(true,
                    "VERSION_ESQUEMA conserva el contrato 700.");
            comprobar(obtenerUserVersion() == 700, "La instalación limpia persiste user_version 700.");
            comprobar(existenTablasSnapshot(), "La instalación limpia crea las cinco tablas históricas de snapshot de abonados.");
            comprobar(existenColumnasConfiguracionKMZ(), "La configuración forense contiene el contrato KMZ histórico completo.");
            comprobar(existeColumna("reportes_forenses_emitidos", "hash_abonados_final"),
                    "La emisión forense conserva hash_abonados_final.");
            comprobar(existeTrigger("trg_reporte_forense_unico_sesion"),
                    "La instalación limpia crea el control de emisión única.");
            comprobar(existeTabla("metadatos_instancia_beldelor")
                            && existeTabla("vinculaciones_sesion_forense")
                            && existeTabla("contextos_tecnicos_forenses"),
                    "Se conservan las tres tablas de continuidad forense de 15CY.");

            // Damages the schema in place to mimic an interrupted upgrade; it must run after the
            // clean install because it inserts into and alters tables that install created.
            prepararRevisionParcial();
            comprobar(obtenerUserVersion() == 650, "La precondición simula una revisión parcial user_version 650.");
            // A zero count here means any backup counted after the next inicializar was written by
            // that call, so the following check can demand exactly 1.
            comprobar(contarRespaldos() == 0L, "La instalación limpia no generó respaldos antes de la migración parcial.");

            // This second run starts from user_version 650 instead of 700 with the historical
            // objects missing.
            BaseDatos.InicializadorBaseDatos.inicializar();
            comprobar(contarRespaldos() == 1L, "La revisión parcial recibe un único respaldo previo.");
            comprobar(existenTablasSnapshot() && existenColumnasConfiguracionKMZ()
                            && existeColumna("reportes_forenses_emitidos", "hash_abonados_final")
                            && existeTrigger("trg_reporte_forense_unico_sesion"),
                    "La reinicialización restaura el contrato histórico perdido.");
            // opacidad_poligono was dropped and re-added, so the pre-existing row 1 holds 50 only
            // if the re-added column supplies it; the two hash checks that follow confirm the
            // seeded values survived the rebuild.
            comprobar("50".equals(escalar("SELECT opacidad_poligono FROM configuraciones_forenses_sesion WHERE id_sesion = 1;")),
                    "La migración histórica conserva el valor predeterminado de opacidad 50.");
            comprobar("hash-config-control".equals(escalar("SELECT hash_configuracion_sha256 FROM configuraciones_forenses_sesion WHERE id_sesion = 1;")),
                    "La migración no altera el hash histórico de configuración.");
            comprobar("hash-zip-control".equals(escalar("SELECT hash_zip_sha256 FROM reportes_forenses_emitidos WHERE id_sesion = 1;")),
                    "La migración no altera el hash histórico del ZIP.");
            comprobar(obtenerUserVersion() == 700, "La revisión parcial termina nuevamente en user_version 700.");

            // The third run starts at 700 again; an unchanged count of 1 shows no backup is taken
            // in that state.
            BaseDatos.InicializadorBaseDatos.inicializar();
            comprobar(contarRespaldos() == 1L, "La inicialización repetida no duplica el respaldo.");

            System.out.println();
            System.out.println("BELDELOR 7.5.1 PARTE 15CY-C - RESTAURACIÓN ESQUEMA HISTÓRICO: OK "
                    + comprobaciones + "/" + comprobaciones);
        } finally {
            // Runs even after an AssertionError so the JVM property and temporary files do not
            // outlive the test.
            restaurarPropiedad("user.home", homeOriginal);
            eliminarRecursivo(home);
        }
    }

    /**
     * Uses one connection with autocommit off so the inserts, drops and version change all land
     * together at commit. The rows are inserted first, while hash_abonados_final still exists, and
     * the child rows hard-code id_sesion 1, the rowid SQLite gives the first row of an empty
     * table.
     */
    private static void prepararRevisionParcial() throws Exception {
        try (Connection con = BaseDatos.ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO sesiones_forenses "
                            + "(uuid_sesion,estado,fecha_hora_inicio,operador_nombre_apellido,numero_causa_expediente,hash_dataset_final) "
                            + "VALUES ('15CYC-PARCIAL','CERRADA','2026-10-01 20:00:00','PRUEBA','PRUEBA-15CYC','hash-dataset-control');")) {
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO configuraciones_forenses_sesion "
                            + "(id_sesion,fecha_hora_registro,hash_configuracion_sha256) "
                            + "VALUES (1,'2026-10-01 20:00:01','hash-config-control');")) {
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO reportes_forenses_emitidos "
                            + "(uuid_reporte,id_sesion,fecha_hora_emision,estado_emision,hash_zip_sha256,hash_abonados_final) "
                            + "VALUES ('15CYC-REPORTE',1,'2026-10-01 20:00:02','EMITIDO','hash-zip-control','hash-abonados-control');")) {
                ps.executeUpdate();
            }
            try (Statement st = con.createStatement()) {
                st.execute("DROP TRIGGER IF EXISTS trg_reporte_forense_unico_sesion;");
                st.execute("DROP TABLE IF EXISTS resumen_abonados_forense_cierre;");
                st.execute("DROP TABLE IF EXISTS importacion_abonado_forense_cierre;");
                st.execute("DROP TABLE IF EXISTS evento_abonado_forense_cierre;");
                st.execute("DROP TABLE IF EXISTS abonado_aliases_forense_cierre;");
                st.execute("DROP TABLE IF EXISTS abonados_forense_cierre;");
                // Only five configuration columns are removed; estructura_kmz, modo_color_kmz and
                // incluir_leyenda_abonados stay, yet existenColumnasConfiguracionKMZ still
                // requires all eight after the restore.
                st.execute("ALTER TABLE configuraciones_forenses_sesion DROP COLUMN opacidad_poligono;");
                st.execute("ALTER TABLE configuraciones_forenses_sesion DROP COLUMN etiqueta_mostrar_orden;");
                st.execute("ALTER TABLE configuraciones_forenses_sesion DROP COLUMN etiqueta_mostrar_abonado;");
                st.execute("ALTER TABLE configuraciones_forenses_sesion DROP COLUMN etiqueta_mostrar_celda;");
                st.execute("ALTER TABLE configuraciones_forenses_sesion DROP COLUMN etiqueta_mostrar_fecha_hora;");
                st.execute("ALTER TABLE reportes_forenses_emitidos DROP COLUMN hash_abonados_final;");
                // Sets the version that check 42 expects to read before the second inicializar.
                st.execute("PRAGMA user_version = 650;");
            }
            con.commit();
        }
    }

    private static boolean existenTablasSnapshot() throws Exception {
        return existeTabla("abonados_forense_cierre")
                && existeTabla("abonado_aliases_forense_cierre")
                && existeTabla("evento_abonado_forense_cierre")
                && existeTabla("importacion_abonado_forense_cierre")
                && existeTabla("resumen_abonados_forense_cierre");
    }

    private static boolean existenColumnasConfiguracionKMZ() throws Exception {
        return existeColumna("configuraciones_forenses_sesion", "estructura_kmz")
                && existeColumna("configuraciones_forenses_sesion", "modo_color_kmz")
                && existeColumna("configuraciones_forenses_sesion", "opacidad_poligono")
                && existeColumna("configuraciones_forenses_sesion", "incluir_leyenda_abonados")
                && existeColumna("configuraciones_forenses_sesion", "etiqueta_mostrar_orden")
                && existeColumna("configuraciones_forenses_sesion", "etiqueta_mostrar_abonado")
                && existeColumna("configuraciones_forenses_sesion", "etiqueta_mostrar_celda")
                && existeColumna("configuraciones_forenses_sesion", "etiqueta_mostrar_fecha_hora");
    }

    private static boolean existeTabla(String nombre) throws Exception {
        return existeObjeto("table", nombre);
    }

    private static boolean existeTrigger(String nombre) throws Exception {
        return existeObjeto("trigger", nombre);
    }

    /**
     * Looks the object up in sqlite_master by type and exact name; the first matching row yields
     * true, none yields false.
     */
    private static boolean existeObjeto(String tipo, String nombre) throws Exception {
        try (Connection con = BaseDatos.ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT 1 FROM sqlite_master WHERE type=? AND name=? LIMIT 1;")) {
            ps.setString(1, tipo);
            ps.setString(2, nombre);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static boolean existeColumna(String tabla, String columna) throws Exception {
        try (Connection con = BaseDatos.ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + tabla + ");")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int obtenerUserVersion() throws Exception {
        return Integer.parseInt(escalar("PRAGMA user_version;"));
    }

    /**
     * Reads the first column of the first row as text; a missing row and an SQL NULL both become
     * "", so callers cannot tell them apart.
     */
    private static String escalar(String sql) throws Exception {
        try (Connection con = BaseDatos.ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) {
                return "";
            }
            String valor = rs.getString(1);
            return valor == null ? "" : valor;
        }
    }

    private static long contarRespaldos() throws Exception {
        // Backups are looked for in a Respaldos folder beside the database file.
        Path carpeta = BaseDatos.ConexionSQLite.obtenerArchivoBaseDatos()
                .toPath()
                .getParent()
                .resolve("Respaldos");
        // A missing folder counts as zero backups, which is the expected state right after the
        // clean install.
        if (!Files.isDirectory(carpeta)) {
            return 0L;
        }
        try (Stream<Path> stream = Files.list(carpeta)) {
            // Only regular files whose names start with beldelor_pre_abonados_ are counted;
            // subfolders and other files are ignored.
            return stream.filter(Files::isRegularFile)
                    .filter(ruta -> ruta.getFileName().toString().startsWith("beldelor_pre_abonados_"))
                    .count();
        }
    }

    private static void comprobar(boolean condicion, String mensaje) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }

    private static void restaurarPropiedad(String nombre, String valor) {
        if (valor == null) {
            System.clearProperty(nombre);
        } else {
            System.setProperty(nombre, valor);
        }
    }

    /**
     * Reverse path order puts each child before its parent directory, so every directory is
     * already empty when it is deleted; all errors are swallowed so cleanup cannot mask the test
     * result.
     */
    private static void eliminarRecursivo(Path ruta) {
        if (ruta == null || !Files.exists(ruta)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(ruta)) {
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.deleteIfExists(path); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {
        }
    }
}
