/*
 * Runs ReporteForenseDAO against a real SQLite database initialised under a temporary user.home.
 * The test inserts one closed session, then drives a report through prepare, error, retry, success
 * and a third prepare. After each step it checks that the session still has exactly one report row
 * with the original id and UUID. A final raw INSERT confirms the database itself rejects a second
 * report for the session. Every check goes through comprobar, which numbers checks in a shared
 * static counter and throws AssertionError on the first failure. The finally block restores
 * user.home and deletes the temporary directory.
 */
package Testing.Forense;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.ReporteForenseDAO;

import Modelo.ReporteForenseEmitido;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * PARTE 15BD: valida que cada sesión forense posea como máximo un registro de
 * emisión de reporte forense, tanto en la lógica del DAO como en la protección
 * definitiva proporcionada por SQLite.
 */
public class Prueba_012_EmisionUnicaForense_V751 {

    /**
     * Timestamps are stored as local "yyyy-MM-dd HH:mm:ss" text with second precision and no time
     * zone.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * The counter is never reset, so running main twice in one JVM continues the numbering.
     */
    private static int comprobaciones = 0;

    public static void main(String[] args) throws Exception {
        String userHomeOriginal = System.getProperty("user.home");
        Path temporal = Files.createTempDirectory("beldelor_prueba_emision_unica_");
        try {
            // user.home points at the temporary directory from here until the finally block, and
            // the initializer runs only after the switch.
            System.setProperty("user.home", temporal.toString());
            InicializadorBaseDatos.inicializar();

            long idSesion = insertarSesionCerrada();
            comprobar(idSesion > 0L, "La sesión de prueba recibió ID.");
            ReporteForenseDAO dao = new ReporteForenseDAO();

            // Each proposal carries a fresh random UUID; later steps expect the DAO to return the
            // stored UUID instead of the proposed one.
            ReporteForenseEmitido primera = propuesta(idSesion, UUID.randomUUID().toString());
            ReporteForenseEmitido preparada1 = dao.prepararInicioUnico(primera);
            comprobar(preparada1 != null && preparada1.getIdReporte() != null && preparada1.getIdReporte() > 0L,
                    "La primera emisión recibió ID.");
            comprobar(dao.contarPorSesion(idSesion) == 1, "La sesión posee un solo registro de emisión.");

            // Putting the first row into an error state sets up the retry case: a retry after an
            // error must reuse that row rather than insert a new one.
            dao.actualizarError(preparada1.getIdReporte(), ahora(), "Fallo técnico simulado.");
            String uuidPrimero = preparada1.getUuidReporte();
            Long idPrimero = preparada1.getIdReporte();

            ReporteForenseEmitido segunda = propuesta(idSesion, UUID.randomUUID().toString());
            ReporteForenseEmitido preparada2 = dao.prepararInicioUnico(segunda);
            comprobar(idPrimero.equals(preparada2.getIdReporte()), "El reintento reutiliza el mismo id_reporte.");
            comprobar(uuidPrimero.equals(preparada2.getUuidReporte()), "El reintento reutiliza el mismo UUID de reporte.");
            comprobar(dao.contarPorSesion(idSesion) == 1, "El reintento no inserta un segundo reporte.");

            // Success fields are filled in on the object returned by the retry, so actualizarExito
            // updates the same id_reporte.
            preparada2.setFechaHoraFinGeneracion(ahora());
            preparada2.setFechaHoraEmision(ahora());
            preparada2.setEstadoEmision("EMITIDO");
            preparada2.setNombreZip("BELDELOR_REPORTE_FORENSE_PRUEBA.zip");
            preparada2.setCantidadArchivosPaquete(3);
            preparada2.setTamanoZipBytes(100L);
            dao.actualizarExito(preparada2);
            comprobar(dao.existeEmitidoPorSesion(idSesion), "La sesión reconoce su paquete definitivo emitido.");

            // A prepare after EMITIDO must return the emitted row unchanged rather than reset it
            // to GENERANDO.
            ReporteForenseEmitido tercera = propuesta(idSesion, UUID.randomUUID().toString());
            ReporteForenseEmitido preparada3 = dao.prepararInicioUnico(tercera);
            comprobar("EMITIDO".equalsIgnoreCase(preparada3.getEstadoEmision()),
                    "Una emisión definitiva no vuelve al estado GENERANDO.");
            comprobar(idPrimero.equals(preparada3.getIdReporte()) && uuidPrimero.equals(preparada3.getUuidReporte()),
                    "Después de EMITIDO se conserva el mismo reporte.");
            // This bypasses the DAO so that only the database constraint is exercised.
            comprobar(insercionDuplicadaBloqueada(idSesion), "SQLite bloquea una segunda emisión para la misma sesión.");
            comprobar(dao.contarPorSesion(idSesion) == 1, "La sesión termina con un único reporte registrado.");

            System.out.println();
            System.out.println("RESULTADO: LA EMISIÓN FORENSE ÚNICA FUE SUPERADA");
            System.out.println("Comprobaciones realizadas: " + comprobaciones);
        } finally {
            System.setProperty("user.home", userHomeOriginal);
            eliminarRecursivo(temporal);
        }
    }

    /**
     * Builds an unsaved GENERANDO proposal; its start and emission times both come from ahora()
     * and usually match to the second.
     */
    private static ReporteForenseEmitido propuesta(long idSesion, String uuid) {
        ReporteForenseEmitido reporte = new ReporteForenseEmitido();
        reporte.setIdSesion(idSesion);
        reporte.setUuidReporte(uuid);
        reporte.setFechaHoraInicioGeneracion(ahora());
        reporte.setFechaHoraEmision(ahora());
        reporte.setEstadoEmision("GENERANDO");
        reporte.setVersionFormatoPaquete("BELDELOR_PAQUETE_FORENSE_V2");
        reporte.setUsuarioSistema("PRUEBA");
        reporte.setEquipo("PRUEBA");
        reporte.setObservaciones("Prueba de emisión única.");
        return reporte;
    }

    /**
     * Inserts a session with the literal state CERRADA. The row id is read with last_insert_rowid
     * on the same connection right after the insert, because SQLite tracks that value per
     * connection. It returns 0 when no row comes back, which the caller's idSesion > 0 check
     * rejects.
     */
    private static long insertarSesionCerrada() throws SQLException {
        String sql = "INSERT INTO sesiones_forenses "
                + "(uuid_sesion, estado, fecha_hora_inicio, fecha_hora_cierre, "
                + "operador_nombre_apellido, numero_causa_expediente) "
                + "VALUES (?, 'CERRADA', ?, ?, ?, ?);";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, ahora());
            ps.setString(3, ahora());
            ps.setString(4, "OPERADOR PRUEBA");
            ps.setString(5, "CAUSA-PRUEBA");
            ps.executeUpdate();
            try (PreparedStatement consulta = con.prepareStatement(
                    "SELECT last_insert_rowid() AS id_sesion;");
                 ResultSet rs = consulta.executeQuery()) {
                return rs.next() ? rs.getLong("id_sesion") : 0L;
            }
        }
    }

    /**
     * Uses a fresh UUID, so a rejection cannot come from a repeated report UUID. Any SQLException
     * counts as blocked. If the insert succeeds, the method returns false and the extra row stays,
     * so the later count check fails as well.
     */
    private static boolean insercionDuplicadaBloqueada(long idSesion) {
        String sql = "INSERT INTO reportes_forenses_emitidos "
                + "(uuid_reporte, id_sesion, fecha_hora_emision, estado_emision) "
                + "VALUES (?, ?, ?, 'GENERANDO');";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setLong(2, idSesion);
            ps.setString(3, ahora());
            ps.executeUpdate();
            return false;
        } catch (SQLException esperado) {
            return true;
        }
    }

    /**
     * The counter is incremented before the test, so a failure message carries the number of the
     * failing check.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + descripcion);
        }
        System.out.println("[OK " + comprobaciones + "] " + descripcion);
    }

    private static String ahora() {
        return LocalDateTime.now().format(FECHA);
    }

    /**
     * Sorting in reverse order puts longer child paths before their parents, so directories are
     * empty when deleted. Errors are swallowed so cleanup never replaces an exception thrown by
     * the test body.
     */
    private static void eliminarRecursivo(Path path) {
        if (path == null || !Files.exists(path)) return;
        try (Stream<Path> stream = Files.walk(path)) {
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }
}
