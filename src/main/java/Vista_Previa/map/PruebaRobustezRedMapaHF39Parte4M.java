/*
 * Runs GestorLogCartografico.filtrarRegistro against built tile-load timeout records with explicit
 * timestamps. It throws AssertionError on the first failed expectation and prints the number of
 * passed checks at the end. The shared filter state is reset first, since whether a repeat is
 * suppressed depends on earlier calls.
 */
package Vista_Previa.map;

import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** Prueba de robustez de red cartográfica para Vista_Previa. */
public final class PruebaRobustezRedMapaHF39Parte4M {
    /**
     * Number of checks passed so far; printed at the end.
     */
    private static int comprobaciones;

    private PruebaRobustezRedMapaHF39Parte4M() {
        // No instanciable.
    }

    public static void main(String[] args) {
        GestorLogCartografico.reiniciarEstadoParaPrueba();
        LogRecord primero = crearTimeoutIgn(Level.WARNING);
        // The first timeout, at 1000 ms, passes and has its exception removed.
        comprobar(GestorLogCartografico.filtrarRegistro(primero, 1_000L), "El primer timeout IGN se conserva.");
        comprobar(primero.getThrown() == null, "El aviso de red se compacta sin stack trace.");
        comprobar(primero.getMessage().contains("IGN"), "El aviso identifica el proveedor IGN.");

        LogRecord repetido = crearTimeoutIgn(Level.WARNING);
        // The same timeout 1000 ms later is suppressed, while one at 32000 ms, 31 s after the
        // first, is allowed again.
        comprobar(!GestorLogCartografico.filtrarRegistro(repetido, 2_000L), "El timeout repetido dentro de la ventana se suprime.");
        LogRecord posterior = crearTimeoutIgn(Level.WARNING);
        comprobar(GestorLogCartografico.filtrarRegistro(posterior, 32_000L), "Un aviso vuelve a permitirse al vencer la ventana.");

        LogRecord ajeno = new LogRecord(Level.SEVERE, "Error funcional");
        IllegalStateException original = new IllegalStateException("x");
        ajeno.setThrown(original);
        // A severe record that is not a tile timeout passes through with the same exception
        // instance.
        comprobar(GestorLogCartografico.filtrarRegistro(ajeno, 33_000L), "Un error no cartográfico no se oculta.");
        comprobar(ajeno.getThrown() == original, "El error no cartográfico conserva su excepción.");

        System.out.println("HF39 PARTE 4M - ROBUSTEZ RED MAPA: OK | comprobaciones=" + comprobaciones);
    }

    private static LogRecord crearTimeoutIgn(Level nivel) {
        // Each call builds a new record, so removing one record's exception does not affect the
        // next.
        LogRecord record = new LogRecord(nivel,
                "Failed to load a tile at URL: https://wms.ign.gob.ar/geoserver/gwc/service/tms/1.0.0/");
        record.setThrown(new SocketTimeoutException("Connect timed out"));
        return record;
    }

    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
        comprobaciones++;
    }
}
