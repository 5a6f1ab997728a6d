/*
 * Runs a startup operation up to three times, retrying only when the failure's cause chain shows a
 * SQLite busy or locked condition. After each failed attempt, esBloqueoTransitorio and
 * tieneFalloDeRollback classify the exception. A non-transient error, a suppressed exception
 * anywhere in the chain, or the last attempt rethrows the original exception unchanged. Between
 * retries the thread sleeps for a growing delay, and an interrupt aborts with
 * IllegalStateException.
 */
package Servicios;

import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PoliticaReintentosInicioInventario15DR {
    private static final Logger LOG = Logger.getLogger(PoliticaReintentosInicioInventario15DR.class.getName());
    /**
     * Counts every attempt, including the first; with 3 the waits are 150 ms and 300 ms, so at
     * most 450 ms is spent sleeping.
     */
    private static final int MAX_INTENTOS = 3;

    private PoliticaReintentosInicioInventario15DR() {
    }

    public static void ejecutar(Operacion operacion) {
        if (operacion == null) {
            throw new IllegalArgumentException("No existe operación de inicio.");
        }
        for (int intento = 1; intento <= MAX_INTENTOS; intento++) {
            try {
                operacion.ejecutar();
                if (intento > 1) {
                    LOG.info("[15DR] Inicio forense recuperado tras bloqueo temporal. Intentos=" + intento);
                }
                return;
            } catch (RuntimeException ex) {
                boolean transitorio = esBloqueoTransitorio(ex);
                boolean rollbackAgotado = tieneFalloDeRollback(ex);
                // Rethrows the same RuntimeException so callers see the original cause; the
                // warning is logged only for transient errors, so other errors pass through
                // without being logged here.
                if (intento == MAX_INTENTOS || !transitorio || rollbackAgotado) {
                    if (transitorio) {
                        LOG.log(Level.WARNING,
                                "[15DR] No se confirmó el inicio documental tras "
                                        + intento + " intento(s).",
                                ex);
                    }
                    throw ex;
                }
                LOG.log(Level.WARNING,
                        "[15DR] Bloqueo transitorio al sellar INICIADO; reintentando con rollback previo. "
                                + "Intento " + intento + "/" + MAX_INTENTOS,
                        ex);
                try {
                    // Linear backoff: 150 ms after attempt 1 and 300 ms after attempt 2. There is
                    // no sleep after the last attempt because the check above rethrows first.
                    Thread.sleep(150L * intento);
                } catch (InterruptedException interrupcion) {
                    // Restores the interrupt flag before wrapping, so code up the stack can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(
                            "Se interrumpió el registro inicial del inventario.",
                            interrupcion);
                }
            }
        }
        // The loop returns or throws on its last attempt, so this line runs only if MAX_INTENTOS
        // were below 1.
        throw new IllegalStateException("No se pudo confirmar el inicio forense.");
    }

    public static boolean esBloqueoTransitorio(Throwable error) {
        // Walks the whole cause chain and, for each SQLException, its getNextException chain, so a
        // lock wrapped inside a RuntimeException is still detected.
        for (Throwable actual = error; actual != null; actual = actual.getCause()) {
            if (actual instanceof SQLException) {
                SQLException sql = (SQLException) actual;
                for (SQLException siguiente = sql;
                     siguiente != null;
                     siguiente = siguiente.getNextException()) {
                    // Código primario SQLite: 5 = SQLITE_BUSY, 6 = SQLITE_LOCKED.
                    int primario = siguiente.getErrorCode() & 0xFF;
                    // Extended SQLite result codes keep the primary code in the low byte, so the
                    // mask also makes extended busy or locked variants match.
                    if (primario == 5 || primario == 6) {
                        return true;
                    }
                    // Falls back to the message text when the code does not match; upper-casing
                    // with Locale.ROOT makes the comparison case-insensitive.
                    String mensaje = siguiente.getMessage();
                    if (mensaje != null) {
                        String mayusculas = mensaje.toUpperCase(Locale.ROOT);
                        if (mayusculas.contains("SQLITE_BUSY")
                                || mayusculas.contains("SQLITE_LOCKED")
                                || mayusculas.contains("DATABASE IS LOCKED")
                                || mayusculas.contains("DATABASE TABLE IS LOCKED")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Una excepción suprimida en la cadena indica que el rollback previo también falló.
    private static boolean tieneFalloDeRollback(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            // Checks every level of the cause chain; a suppressed exception at any level stops
            // further retries even when the error is transient.
            if (t.getSuppressed().length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The operation may be invoked up to MAX_INTENTOS times, so it must be safe to re-run. It
     * signals failure with a RuntimeException, since its signature allows no checked exceptions.
     */
    @FunctionalInterface
    public interface Operacion {
        void ejecutar();
    }
}
