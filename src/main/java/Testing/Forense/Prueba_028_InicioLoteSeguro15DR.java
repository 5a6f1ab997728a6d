/*
 * Feeds synthetic exceptions to PoliticaReintentosInicioInventario15DR to check which failures
 * count as transient locks. It then runs ejecutar with tasks that succeed after retries, fail
 * permanently, stay locked, or carry a failed rollback, counting how often each task runs. Last,
 * it checks exact text fragments in ServicioModoForense and Pantalla_Principal that guard the
 * inventory start. The policy's logger is silenced for the run and its level restored afterwards.
 * Only in-memory tasks and source files are touched.
 */
package Testing.Forense;

import Servicios.PoliticaReintentosInicioInventario15DR;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verifica la barrera de Inicio y la politica de reintentos para
 * bloqueos transitorios.
 */
public final class Prueba_028_InicioLoteSeguro15DR {

    private static int comprobaciones;

    private Prueba_028_InicioLoteSeguro15DR() {
    }

    public static void main(final String[] args) throws Exception {
        // Turned off so expected retries and failures do not flood the output; the previous level,
        // possibly null, is restored in finally.
        final Logger log = Logger.getLogger(
                PoliticaReintentosInicioInventario15DR.class.getName());
        final Level nivelAnterior = log.getLevel();
        log.setLevel(Level.OFF);
        try {
            // Each case wraps a SQLException in an IllegalStateException, so classification must
            // look at the cause. SQLite codes 5 (BUSY), 6 (LOCKED) and 517 (BUSY_SNAPSHOT) are
            // transient.
            verificar(PoliticaReintentosInicioInventario15DR
                            .esBloqueoTransitorio(new IllegalStateException(
                                    "control", new SQLException(
                                            "busy", null, 5))),
                    "Se reconoce el bloqueo transitorio por codigo 5.");
            verificar(PoliticaReintentosInicioInventario15DR
                            .esBloqueoTransitorio(new IllegalStateException(
                                    "control", new SQLException(
                                            "locked", null, 6))),
                    "Se reconoce el bloqueo transitorio por codigo 6.");
            verificar(PoliticaReintentosInicioInventario15DR
                            .esBloqueoTransitorio(new IllegalStateException(
                                    "control", new SQLException(
                                            "snapshot", null, 517))),
                    "Se reconoce el codigo extendido BUSY_SNAPSHOT.");
            // This SQLException has no error code, so only its driver message can mark it as
            // transient.
            verificar(PoliticaReintentosInicioInventario15DR
                            .esBloqueoTransitorio(new IllegalStateException(
                                    "control", new SQLException(
                                            "[SQLITE_BUSY] database is "
                                                    + "locked"))),
                    "Se reconoce el texto de bloqueo del controlador JDBC.");
            // Code 19 is SQLite's constraint error, and it must not be retried.
            verificar(!PoliticaReintentosInicioInventario15DR
                            .esBloqueoTransitorio(new IllegalStateException(
                                    "Error de integridad", new SQLException(
                                            "constraint", null, 19))),
                    "Una violacion de integridad no se clasifica como transitoria.");
            // The lock wording appears here without any SQLException cause, and that alone must
            // not allow a retry.
            verificar(!PoliticaReintentosInicioInventario15DR
                            .esBloqueoTransitorio(new IllegalStateException(
                                    "database is locked: texto no SQL")),
                    "Un mensaje no SQL no autoriza reintentos.");

            final AtomicInteger reintentos = new AtomicInteger();
            // Attempts 1 and 2 throw a busy error and attempt 3 returns normally, so ejecutar must
            // finish without throwing after exactly 3 calls.
            PoliticaReintentosInicioInventario15DR.ejecutar(() -> {
                if (reintentos.incrementAndGet() <= 2) {
                    throw new IllegalStateException("bloqueado", new SQLException(
                            "SQLITE_BUSY", null, 5));
                }
            });
            verificar(reintentos.get() == 3,
                    "Dos bloqueos transitorios admiten un tercer intento exitoso.");

            final AtomicInteger permanentes = new AtomicInteger();
            // A constraint error must be rethrown on the first call with no retry, so the counter
            // stays at 1.
            esperarFallo(() -> PoliticaReintentosInicioInventario15DR.ejecutar(() -> {
                permanentes.incrementAndGet();
                throw new IllegalStateException("integridad invalida",
                        new SQLException("constraint", null, 19));
            }));
            verificar(permanentes.get() == 1,
                    "Los errores de integridad bloquean sin reintento.");

            final AtomicInteger agotados = new AtomicInteger();
            // The task stays busy on every call, so the policy must stop after 3 attempts and
            // rethrow an IllegalStateException.
            esperarFallo(() -> PoliticaReintentosInicioInventario15DR.ejecutar(() -> {
                agotados.incrementAndGet();
                throw new IllegalStateException("ocupada", new SQLException(
                        "SQLITE_BUSY", null, 5));
            }));
            verificar(agotados.get() == 3,
                    "La politica agota como maximo tres intentos y falla cerrada.");

            // The busy cause carries a suppressed rollback failure, which leaves the transaction
            // state unknown, so the policy must stop after one call.
            final AtomicInteger rollbackIncierto = new AtomicInteger();
            esperarFallo(() -> PoliticaReintentosInicioInventario15DR.ejecutar(() -> {
                rollbackIncierto.incrementAndGet();
                final SQLException causa = new SQLException("SQLITE_BUSY",
                        null, 5);
                causa.addSuppressed(new SQLException(
                        "No se pudo hacer rollback"));
                throw new IllegalStateException("transaccion incierta", causa);
            }));
            verificar(rollbackIncierto.get() == 1,
                    "Un rollback fallido cancela todos los reintentos.");

            // Source paths are resolved against the working directory, or against src when the
            // sources are not found there.
            Path raiz = Path.of(".");
            if (!Files.exists(raiz
                    .resolve("Servicios/ServicioModoForense.java"))) {
                raiz = Path.of("src");
            }
            final String servicio = Files.readString(
                    raiz.resolve("Servicios/ServicioModoForense.java"),
                    StandardCharsets.UTF_8);
            final String pantalla = Files.readString(
                    raiz.resolve("BELDELOR/Pantalla_Principal.java"),
                    StandardCharsets.UTF_8);
            // The fragments include exact newlines and indentation, so reformatting the production
            // code makes these checks fail even when its logic is unchanged.
            verificar(servicio.contains("consultarEstadoInventarioPorUuid15DR(")
                            && servicio.contains(
                                    "con.rollback();\n                        return;")
                            && servicio.contains("ORDER BY id_operacion DESC LIMIT 1"),
                    "El reinicio consulta el UUID y evita un segundo INICIADO.");
            verificar(servicio.contains(
                            "PoliticaReintentosInicioInventario15DR.ejecutar(")
                            && servicio.contains("if (\"INICIADO\".equals(estadoLote))")
                            && servicio.contains("} else {\n            "
                                    + "registrarEstadoInventarioLote15DEUnaVez("),
                    "Solo INICIADO admite reintentos; los estados terminales no cambian.");
            verificar(pantalla.contains("[15DR] Inicio del inventario bloqueado; lote=")
                            && pantalla.contains("No se importará ningún archivo.")
                            && pantalla.contains("Código del intento:"),
                    "La interfaz informa y diagnostica el bloqueo sin permitir importar.");
            System.out.println("BELDELOR 7.5.1 HF15DR: OK " + comprobaciones
                    + " controles de reintento, rollback, idempotencia y barrera. "
                    + "Base de Datos Local no modificada.");
        } finally {
            log.setLevel(nivelAnterior);
        }
    }

    /**
     * Unlike the other tests, it only counts passing checks and prints nothing until the final
     * summary.
     */
    private static void verificar(final boolean condicion,
            final String mensaje) {
        if (!condicion) {
            throw new AssertionError("[15DR] " + mensaje);
        }
        comprobaciones++;
    }

    /**
     * Only IllegalStateException counts as the expected failure. Normal completion raises
     * AssertionError, and any other exception type propagates out of the test.
     */
    private static void esperarFallo(final Runnable tarea) {
        try {
            tarea.run();
        } catch (final IllegalStateException esperado) {
            return;
        }
        throw new AssertionError(
                "[15DR] La operacion debio fallar.");
    }
}
