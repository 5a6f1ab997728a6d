/*
 * Installs a java.util.logging filter once on the tile logger, chained after any filter it already
 * had. filtrarRegistro rewrites each tile-failure record into one line. A record is published only
 * if its provider and cause type have not been reported recently, using a static map shared by all
 * threads. Records whose message is not a tile failure pass through unchanged.
 */
package Vista_Previa.map;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Compacta los avisos de la biblioteca del mapa cuando no se puede descargar una tesela.
 *
 * <p>Sin red, cada tesela fallida deja un aviso con su stack trace completo; con decenas de
 * teselas por vista eso inunda la consola. Aquí cada aviso de tesela se reduce a una línea que
 * nombra al proveedor y la causa, y los avisos repetidos del mismo proveedor y causa se omiten
 * durante una ventana. Los registros que no son de teselas pasan intactos.</p>
 */
public final class GestorLogCartografico {

    /** Ventana durante la cual se omite un aviso repetido del mismo proveedor y causa. */
    private static final long VENTANA_SUPRESION_MS = 30_000L;

    /** Logger que usa la biblioteca del mapa para informar teselas fallidas. */
    private static final String LOGGER_TESELAS = "org.jxmapviewer.viewer.AbstractTileFactory";

    /**
     * Maps the key "provider|cause simple name" to the time of its last published notice. The map
     * is locked on itself because tile threads can log at the same time; only
     * reiniciarEstadoParaPrueba removes entries.
     */
    private static final Map<String, Long> ULTIMO_AVISO_POR_CLAVE = new HashMap<>();

    /**
     * java.util.logging holds loggers weakly, so the configured one is kept here or its filter
     * could be lost with it.
     */
    private static Logger loggerConfigurado;

    private GestorLogCartografico() {
        // No instanciable.
    }

    /** Instala el filtro en el logger de teselas; las llamadas siguientes no hacen nada. */
    public static synchronized void configurarUnaVez() {
        // loggerConfigurado also serves as the installed flag, and synchronized keeps two callers
        // from installing the filter twice.
        if (loggerConfigurado != null) {
            return;
        }
        Logger logger = Logger.getLogger(LOGGER_TESELAS);
        final Filter previo = logger.getFilter();
        logger.setFilter(new Filter() {
            @Override
            public boolean isLoggable(LogRecord record) {
                // When the previous filter rejects a record, filtrarRegistro is not called, so no
                // suppression window is opened for it.
                return (previo == null || previo.isLoggable(record))
                        && filtrarRegistro(record, System.currentTimeMillis());
            }
        });
        loggerConfigurado = logger;
    }

    /**
     * Decide si el registro se publica. Un aviso de tesela se reescribe en el mismo registro (sin
     * excepción adjunta) y se publica sólo si su proveedor y causa no se avisaron en los últimos
     * 30 s; cualquier otro registro se publica sin cambios.
     */
    public static boolean filtrarRegistro(LogRecord record, long ahoraMs) {
        if (record == null) {
            return false;
        }
        String mensaje = record.getMessage() == null ? "" : record.getMessage();
        if (!esAvisoTesela(mensaje)) {
            return true;
        }

        String proveedor = describirProveedor(mensaje);
        Throwable causa = record.getThrown();
        // Without an attached exception the library's own text is the only detail there is.
        String tipoCausa = causa == null ? "sin excepción" : causa.getClass().getSimpleName();
        String detalle = causa == null ? mensaje
                : tipoCausa + (causa.getMessage() == null ? "" : ": " + causa.getMessage());

        // The record is rewritten even when it is suppressed below. Clearing thrown drops the
        // stack trace, and clearing parameters keeps the new text from being formatted with old
        // arguments.
        record.setThrown(null);
        record.setParameters(null);
        record.setMessage("Mapa " + proveedor + ": no se pudo descargar una tesela (" + detalle
                + "). Los avisos iguales se omiten durante " + (VENTANA_SUPRESION_MS / 1000L) + " s.");

        String clave = proveedor + "|" + tipoCausa;
        synchronized (ULTIMO_AVISO_POR_CLAVE) {
            // With ahoraMs 0 published, a repeat at 29999 is suppressed and one at 30000 is
            // published and restarts the window.
            Long ultimo = ULTIMO_AVISO_POR_CLAVE.get(clave);
            // The window counts from the last published notice, so a steady failure is reported
            // once every 30 s.
            if (ultimo != null && ahoraMs - ultimo < VENTANA_SUPRESION_MS) {
                return false;
            }
            ULTIMO_AVISO_POR_CLAVE.put(clave, ahoraMs);
        }
        return true;
    }

    /** Vacía la memoria de avisos publicados, para que una prueba empiece sin ventanas abiertas. */
    public static void reiniciarEstadoParaPrueba() {
        synchronized (ULTIMO_AVISO_POR_CLAVE) {
            ULTIMO_AVISO_POR_CLAVE.clear();
        }
    }

    private static boolean esAvisoTesela(String mensaje) {
        // Only these prefixes, matched case-sensitively at the start of the message, count as tile
        // failures.
        return mensaje.startsWith("Failed to load a tile at URL")
                || mensaje.startsWith("Unable to load tile")
                || mensaje.startsWith("Failed to load:");
    }

    private static String describirProveedor(String mensaje) {
        // Matching is done on the lowercased text, so host case does not matter. Every
        // unrecognized host shares one label and therefore one suppression key per cause.
        String texto = mensaje.toLowerCase(java.util.Locale.ROOT);
        if (texto.contains("ign.gob.ar")) {
            return "IGN";
        }
        if (texto.contains("openstreetmap")) {
            return "OpenStreetMap";
        }
        return "(servidor de teselas configurado)";
    }
}
