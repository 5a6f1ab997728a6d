/*
 * Runs an end-to-end check of the forensic subscriber snapshot after redirecting user.home to a
 * temporary directory and initializing the database. It seeds a session, three cell events, three
 * subscribers with aliases, one import with two links and three event-subscriber relations, then
 * has the snapshot service copy and hash the rows for that session. It reads the snapshot back
 * through the DAO, recomputes the hash, changes the live tables, and confirms that the snapshot
 * and its hash stay the same. It then checks that the ZIP service builds identical, path-ordered,
 * zero-time archives from one staging folder. Every check goes through comprobar, which counts it
 * and stops the run at the first failure.
 */
package Testing.Forense;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.SnapshotAbonadosForenseDAO;

import Modelo.ResumenSnapshotAbonadosForense;

import Servicios.ServicioIntegridadAbonadosForense;
import Servicios.ServicioSnapshotAbonadosForense;
import Servicios.ServicioZipForense;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Prueba_021_SnapshotAbonadosForense_V751 {

    /**
     * Shared by every method; it counts each check started, including a failing one, and feeds
     * both the failure message and the final summary line.
     */
    private static int comprobaciones = 0;

    public static void main(String[] args) throws Exception {
        // Kept so the finally block can restore the JVM-wide property even when a check throws.
        String userHomeOriginal = System.getProperty("user.home");
        Path homeTemporal = Files.createTempDirectory("beldelor_prueba_snapshot_abonados_");

        try {
            // Set before ejecutarPruebas so that database initialization, which runs inside it,
            // already sees the temporary home rather than the real one.
            System.setProperty("user.home", homeTemporal.toString());
            ejecutarPruebas(homeTemporal);
            System.out.println();
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DEL SNAPSHOT FORENSE DE ABONADOS FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            // The finally block also runs when comprobar throws AssertionError, so a failed run
            // still restores the property and deletes the temporary tree; the success lines above
            // print only if every check passed.
            System.setProperty("user.home", userHomeOriginal);
            eliminarRecursivo(homeTemporal);
        }
    }

    private static void ejecutarPruebas(Path homeTemporal) throws Exception {
        // Initialization must come first; the schema checks below depend on the tables and the
        // migrated column it is expected to create.
        InicializadorBaseDatos.inicializar();
        comprobar(Files.isRegularFile(ConexionSQLite.obtenerArchivoBaseDatos().toPath()),
                "La base temporal fue creada.");

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            comprobar(existeTabla(con, "abonados_forense_cierre"), "Se creó abonados_forense_cierre.");
            comprobar(existeTabla(con, "abonado_aliases_forense_cierre"), "Se creó abonado_aliases_forense_cierre.");
            comprobar(existeTabla(con, "evento_abonado_forense_cierre"), "Se creó evento_abonado_forense_cierre.");
            comprobar(existeTabla(con, "importacion_abonado_forense_cierre"),
                    "Se creó importacion_abonado_forense_cierre.");
            comprobar(existeTabla(con, "resumen_abonados_forense_cierre"),
                    "Se creó el resumen del snapshot de abonados.");
            // Checks a column added to an existing table, which a table-existence check alone
            // would not detect.
            comprobar(existeColumna(con, "reportes_forenses_emitidos", "hash_abonados_final"),
                    "La migración agregó hash_abonados_final al reporte.");
        }

        long idSesion;
        int idEventoCompartido;
        int idEventoB;
        int idEventoSinAsignar;
        long idAbonadoA;
        long idAbonadoB;
        long idAbonadoAjeno;
        long idImportacion;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Auto-commit is turned off so the whole seed set is committed once, after the last
            // relation is inserted.
            con.setAutoCommit(false);
            idSesion = insertarSesion(con);
            // The origin and destination numbers match the subscribers' numbers below; only the
            // explicit evento_abonado rows decide which subscriber each event belongs to.
            idEventoCompartido = insertarEvento(con, 1, "CELDA_A", "1111111111", "2222222222");
            idEventoB = insertarEvento(con, 2, "CELDA_B", "2222222222", "3333333333");
            // The third event gets no relation row, so it stays unassigned and must not appear in
            // the snapshot's relations.
            idEventoSinAsignar = insertarEvento(con, 3, "CELDA_C", "4444444444", "5555555555");

            idAbonadoA = insertarAbonado(con, "1111111111", "A1", "INVESTIGADO A");
            idAbonadoB = insertarAbonado(con, "2222222222", "B1", "INVESTIGADO B");
            // This subscriber gets an alias but no relation and no import link, so it is the decoy
            // that the snapshot must leave out.
            idAbonadoAjeno = insertarAbonado(con, "9999999999", "X1", "ABONADO DE OTRO TRABAJO");

            insertarAlias(con, idAbonadoA, "5491111111111", "A1");
            insertarAlias(con, idAbonadoB, "5492222222222", "B1");
            insertarAlias(con, idAbonadoAjeno, "5499999999999", "X1");

            idImportacion = insertarImportacion(con);
            insertarVinculoImportacion(con, idImportacion, idAbonadoA, "1111111111", "A1");
            insertarVinculoImportacion(con, idImportacion, idAbonadoB, "2222222222", "B1");

            // Three relations in total: the shared event goes to both A and B, and the second
            // event goes to B only.
            insertarRelacion(con, idEventoCompartido, idAbonadoA, idImportacion);
            insertarRelacion(con, idEventoCompartido, idAbonadoB, idImportacion);
            insertarRelacion(con, idEventoB, idAbonadoB, idImportacion);
            con.commit();
        }

        comprobar(idSesion > 0, "La sesión de prueba recibió ID.");
        comprobar(idEventoCompartido > 0, "El evento compartido recibió ID.");
        comprobar(idEventoB > 0, "El evento de B recibió ID.");
        comprobar(idEventoSinAsignar > 0, "El evento sin asignar recibió ID.");
        comprobar(idAbonadoA > 0, "El abonado A recibió ID.");
        comprobar(idAbonadoB > 0, "El abonado B recibió ID.");
        comprobar(idAbonadoAjeno > 0, "El abonado ajeno recibió ID.");
        comprobar(idImportacion > 0, "La importación recibió ID.");

        ResumenSnapshotAbonadosForense resumen;
        ServicioSnapshotAbonadosForense servicio = new ServicioSnapshotAbonadosForense();
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            // The snapshot is written inside a transaction that is committed only after
            // crearYVerificarSnapshot returns, with the timestamp string passed as the creation
            // time.
            resumen = servicio.crearYVerificarSnapshot(con, idSesion, "2026-07-29 01:00:00");
            con.commit();
        }

        comprobar(resumen != null, "El resumen fue generado.");
        comprobar(resumen.estaDisponible(), "El resumen posee SHA-256.");
        // Expected counts traced from the seed data: 2 subscribers (A and B), 2 aliases (theirs),
        // 3 relations, and 2 import links; the decoy's alias would make the count 3.
        comprobar(resumen.getCantidadAbonados() == 2, "El snapshot contiene solo los dos abonados relevantes.");
        comprobar(resumen.getCantidadAliases() == 2, "El snapshot contiene los alias de los abonados relevantes.");
        comprobar(resumen.getCantidadRelaciones() == 3, "El snapshot contiene tres relaciones finales.");
        comprobar(resumen.getCantidadVinculosImportacion() == 2, "El snapshot contiene dos vínculos de importación.");
        // A SHA-256 digest is 32 bytes, written as 64 lowercase hex characters.
        comprobar(resumen.getHashAbonadosSha256().matches("[0-9a-f]{64}"), "El hash del snapshot tiene formato SHA-256.");

        SnapshotAbonadosForenseDAO dao = new SnapshotAbonadosForenseDAO();
        List<LinkedHashMap<String, String>> abonados;
        List<LinkedHashMap<String, String>> aliases;
        List<LinkedHashMap<String, String>> relaciones;
        List<LinkedHashMap<String, String>> vinculos;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // Each row comes back as an ordered map from column name to string value, so numeric
            // ids are compared as strings below.
            abonados = dao.listarAbonados(con, idSesion);
            aliases = dao.listarAliases(con, idSesion);
            relaciones = dao.listarRelaciones(con, idSesion);
            vinculos = dao.listarVinculosImportacion(con, idSesion);
        }

        comprobar(abonados.size() == 2, "Se recuperaron dos abonados.");
        comprobar(aliases.size() == 2, "Se recuperaron dos alias.");
        comprobar(relaciones.size() == 3, "Se recuperaron tres relaciones.");
        comprobar(vinculos.size() == 2, "Se recuperaron dos vínculos.");
        comprobar(abonados.stream().noneMatch(fila -> "9999999999".equals(fila.get("numero_mostrado"))),
                "El abonado ajeno no contaminó el snapshot.");
        // The shared event's id must appear twice, once for A and once for B.
        comprobar(relaciones.stream()
                .filter(fila -> String.valueOf(idEventoCompartido).equals(fila.get("id_evento_original")))
                .count() == 2,
                "El evento compartido preserva sus dos abonados.");
        comprobar(relaciones.stream()
                .noneMatch(fila -> String.valueOf(idEventoSinAsignar).equals(fila.get("id_evento_original"))),
                "SIN ASIGNAR no crea una relación ficticia.");

        // Recomputing from the four lists read back shows the stored hash depends only on the
        // snapshot's own rows; the argument order matches every later call.
        String hashRecalculado = new ServicioIntegridadAbonadosForense().calcularHash(abonados, aliases, relaciones, vinculos);
        comprobar(resumen.getHashAbonadosSha256().equals(hashRecalculado),
                "El hash se reproduce desde los datos del snapshot.");

        // This connection keeps JDBC's default auto-commit, so each update is committed at once
        // and changes the live tables after the snapshot was taken.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            try (PreparedStatement ps = con.prepareStatement(
                    "UPDATE abonados SET alias = 'ALTERADO' WHERE id_abonado = ?;")) {
                ps.setLong(1, idAbonadoA);
                ps.executeUpdate();
            }
            // Removes B from the shared event in the live table; the snapshot must still hold
            // three relations.
            try (PreparedStatement ps = con.prepareStatement(
                    "DELETE FROM evento_abonado WHERE id_evento = ? AND id_abonado = ?;")) {
                ps.setInt(1, idEventoCompartido);
                ps.setLong(2, idAbonadoB);
                ps.executeUpdate();
            }
        }

        List<LinkedHashMap<String, String>> abonadosLuego;
        List<LinkedHashMap<String, String>> relacionesLuego;
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            abonadosLuego = dao.listarAbonados(con, idSesion);
            relacionesLuego = dao.listarRelaciones(con, idSesion);
        }
        // buscarPorId throws if A's row is missing, so this check also proves the row is still in
        // the snapshot.
        comprobar("INVESTIGADO A".equals(buscarPorId(abonadosLuego, "id_abonado_original", String.valueOf(idAbonadoA)).get("alias")),
                "La edición posterior del abonado no altera el snapshot.");
        comprobar(relacionesLuego.size() == 3, "La desasignación posterior no altera el snapshot.");

        // The hash is rebuilt from the post-change abonados and relaciones lists mixed with the
        // earlier aliases and links; it matches only if those reads returned the same content as
        // before.
        String hashLuego = new ServicioIntegridadAbonadosForense().calcularHash(
                abonadosLuego, aliases, relacionesLuego, vinculos);
        comprobar(resumen.getHashAbonadosSha256().equals(hashLuego),
                "El hash del snapshot permanece estable tras cambios vivos.");

        probarZipDeterministico(homeTemporal);
    }

    private static void probarZipDeterministico(Path home) throws Exception {
        // Folder B is created and written before A, so the sorted entry order checked below cannot
        // come from creation order.
        Path staging = home.resolve("staging_zip");
        Files.createDirectories(staging.resolve("B"));
        Files.createDirectories(staging.resolve("A"));
        Files.writeString(staging.resolve("B/dos.txt"), "DOS");
        Files.writeString(staging.resolve("A/uno.txt"), "UNO");
        Files.writeString(staging.resolve("raiz.txt"), "RAIZ");

        Path zipUno = home.resolve("uno.zip");
        Path zipDos = home.resolve("dos.zip");
        ServicioZipForense servicioZip = new ServicioZipForense();
        // Both archives are built from the same staging tree, so any difference in their bytes
        // would have to come from the archiving itself, such as timestamps or entry order.
        servicioZip.crearZip(staging, zipUno);
        servicioZip.crearZip(staging, zipDos);

        comprobar(Files.isRegularFile(zipUno), "Se generó el primer ZIP.");
        comprobar(Files.isRegularFile(zipDos), "Se generó el segundo ZIP.");
        comprobar(sha256(zipUno).equals(sha256(zipDos)), "Dos ZIP del mismo staging producen el mismo SHA-256.");

        List<String> nombres = new ArrayList<>();
        List<Long> tiempos = new ArrayList<>();
        // ZipInputStream returns entries in the order they were stored, which is what the order
        // check relies on.
        try (InputStream in = Files.newInputStream(zipUno);
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entrada;
            while ((entrada = zip.getNextEntry()) != null) {
                nombres.add(entrada.getName());
                tiempos.add(entrada.getTime());
            }
        }

        // Exactly three entries means no separate directory entries were written for A and B.
        comprobar(nombres.size() == 3, "El ZIP contiene tres archivos.");
        comprobar(nombres.equals(List.of("A/uno.txt", "B/dos.txt", "raiz.txt")),
                "Las entradas ZIP están ordenadas por ruta relativa.");
        // Each entry's reported time must be zero; a real modification time would also make the
        // two archives' hashes differ.
        comprobar(tiempos.stream().allMatch(t -> t == 0), "Las entradas ZIP utilizan tiempo cero.");
    }

    /**
     * Inserts an open session and returns its generated key; if the driver returns no key row, it
     * throws instead of returning a placeholder id.
     */
    private static long insertarSesion(Connection con) throws Exception {
        String sql = "INSERT INTO sesiones_forenses " +
                "(uuid_sesion, estado, fecha_hora_inicio, operador_nombre_apellido, " +
                "numero_causa_expediente, modo_operacion) VALUES (?, 'ABIERTA', ?, ?, ?, 'LLAMADAS');";
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, "SESION-PRUEBA-ABONADOS");
            ps.setString(2, "2026-07-29 00:00:00");
            ps.setString(3, "OPERADOR DE PRUEBA");
            ps.setString(4, "CAUSA-PRUEBA");
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        throw new IllegalStateException("No se insertó la sesión.");
    }

    /**
     * Inserts a call event with fixed start and end times and returns the generated key as an int,
     * since the callers keep event ids as ints.
     */
    private static int insertarEvento(Connection con, int orden, String celda, String origen,
                                      String destino) throws Exception {
        String sql = "INSERT INTO eventos_celda " +
                "(orden, id_celda, origen, destino, inicio, fin, modo_operacion, fecha_carga) " +
                "VALUES (?, ?, ?, ?, ?, ?, 'LLAMADAS', ?);";
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, orden);
            ps.setString(2, celda);
            ps.setString(3, origen);
            ps.setString(4, destino);
            ps.setString(5, "29/07/2026 10:00:00");
            ps.setString(6, "29/07/2026 10:01:00");
            ps.setString(7, "2026-07-29 00:10:00");
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getInt(1);
            }
        }
        throw new IllegalStateException("No se insertó el evento.");
    }

    /**
     * Inserts an active subscriber with empty observations and returns its generated key; the
     * alias column holds the display label that the later update changes.
     */
    private static long insertarAbonado(Connection con, String numero, String clave, String alias)
            throws Exception {
        String sql = "INSERT INTO abonados " +
                "(numero_mostrado, clave_normalizada, alias, observaciones, fuente_alta, " +
                "fecha_alta, activo) VALUES (?, ?, ?, '', 'PRUEBA', ?, 1);";
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, numero);
            ps.setString(2, clave);
            ps.setString(3, alias);
            ps.setString(4, "2026-07-29 00:15:00");
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        throw new IllegalStateException("No se insertó el abonado.");
    }

    /**
     * Adds an alternate number for a subscriber; no key is read because nothing refers to alias
     * rows by id.
     */
    private static void insertarAlias(Connection con, long idAbonado, String numero, String clave)
            throws Exception {
        String sql = "INSERT INTO abonado_aliases " +
                "(id_abonado, numero_original, clave_normalizada, fuente, fecha_alta) " +
                "VALUES (?, ?, ?, 'PRUEBA', ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            ps.setString(2, numero);
            ps.setString(3, clave);
            ps.setString(4, "2026-07-29 00:16:00");
            ps.executeUpdate();
        }
    }

    /**
     * Inserts a processed import whose declared record count of 2 matches the two links created
     * for it.
     */
    private static long insertarImportacion(Connection con) throws Exception {
        String sql = "INSERT INTO importaciones " +
                "(fecha_importacion, tipo_fuente, nombre_archivo, hash_archivo, " +
                "cantidad_registros, estado) VALUES (?, 'XLSX', 'PRUEBA.xlsx', ?, 2, 'PROCESADA');";
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, "2026-07-29 00:20:00");
            ps.setString(2, "abc123");
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        throw new IllegalStateException("No se insertó la importación.");
    }

    /**
     * Links a subscriber to the import as its declared main number, repeating the subscriber's
     * number and key as they appear in the import.
     */
    private static void insertarVinculoImportacion(Connection con, long idImportacion, long idAbonado,
                                                   String numero, String clave) throws Exception {
        String sql = "INSERT INTO importacion_abonado " +
                "(id_importacion, id_abonado, origen_vinculo, numero_declarado, " +
                "clave_normalizada, fecha_vinculacion) " +
                "VALUES (?, ?, 'PRINCIPAL_DECLARADO', ?, ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            ps.setLong(2, idAbonado);
            ps.setString(3, numero);
            ps.setString(4, clave);
            ps.setString(5, "2026-07-29 00:21:00");
            ps.executeUpdate();
        }
    }

    /**
     * Assigns a subscriber to an event as an automatic assignment tied to the import; these rows
     * are the relations the snapshot copies.
     */
    private static void insertarRelacion(Connection con, int idEvento, long idAbonado, long idImportacion)
            throws Exception {
        String sql = "INSERT INTO evento_abonado " +
                "(id_evento, id_abonado, origen_asignacion, id_importacion, fecha_asignacion) " +
                "VALUES (?, ?, 'AUTOMATICA_ARCHIVO_BELDELOR', ?, ?);";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, idEvento);
            ps.setLong(2, idAbonado);
            ps.setLong(3, idImportacion);
            ps.setString(4, "2026-07-29 00:22:00");
            ps.executeUpdate();
        }
    }

    /**
     * Returns the first row whose field equals the value; it throws AssertionError instead of
     * returning null, so a missing row fails with the field and value named.
     */
    private static LinkedHashMap<String, String> buscarPorId(List<LinkedHashMap<String, String>> filas,
                                                             String campo,
                                                             String valor) {
        for (LinkedHashMap<String, String> fila : filas) {
            if (valor.equals(fila.get(campo))) return fila;
        }
        throw new AssertionError("No se encontró " + campo + "=" + valor + ".");
    }

    /**
     * Looks the table up in sqlite_master with a bound name; any returned row means it exists.
     */
    private static boolean existeTabla(Connection con, String tabla) throws Exception {
        String sql = "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tabla);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static boolean existeColumna(Connection con, String tabla, String columna) throws Exception {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + tabla + ");")) {
            while (rs.next()) {
                if (columna.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the file in 8 KB chunks until read returns -1, skipping zero-length reads. Each digest
     * byte is masked and written as two lowercase hex digits, so a byte of -1 becomes 255 and then
     * "ff", and short values keep a leading zero.
     */
    private static String sha256(Path archivo) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(archivo)) {
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) digest.update(buffer, 0, leidos);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The counter goes up before the test, so a failure message carries the failing check's own
     * number; if the fifth check fails, it reads "Comprobación 5 fallida".
     */
    private static void comprobar(boolean condicion, String mensaje) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }

    /**
     * Files.walk lists a parent before its children, and under reversed path order children come
     * first, for example home/A/uno.txt before home/A before home, so each folder is empty when it
     * is deleted. A failure on one path is ignored so the rest are still removed.
     */
    private static void eliminarRecursivo(Path path) {
        if (path == null || !Files.exists(path)) return;
        try (Stream<Path> stream = Files.walk(path)) {
            stream.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (Exception ignorado) {
                            // Limpieza de archivos temporales.
                        }
                    });
        } catch (Exception ignorado) {
            // Limpieza de archivos temporales.
        }
    }
}
