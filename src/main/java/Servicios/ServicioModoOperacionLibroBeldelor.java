package Servicios;

import java.util.Locale;

/**
 * Determina el modo de operación de una fila del Libro BELDELOR.
 *
 * <p>Las filas marcadas como GPRS o datos, o con un marcador de conexión móvil en
 * destino o fin, se resuelven como GPRS. Los modos vacíos o de llamada se
 * resuelven como LLAMADAS; cualquier otro modo declarado se conserva.</p>
 */
public final class ServicioModoOperacionLibroBeldelor {

    private ServicioModoOperacionLibroBeldelor() {
    }

    /**
     * Values are only trimmed and upper-cased, with no accent removal, which is why both accented
     * and plain spellings are listed.
     */
    public static String resolver(String modoDeclarado, String destino, String fin) {
        String modo = texto(modoDeclarado);
        String destinoNormalizado = texto(destino);
        String finNormalizado = texto(fin);
        // Data markers win over any declared mode. The destination counts if it merely contains
        // GPRS, and the end value if it contains the connection marker.
        if ("GPRS".equals(modo) || "DATOS".equals(modo)
                || "GPRS".equals(destinoNormalizado) || "DATOS".equals(destinoNormalizado)
                || destinoNormalizado.contains("GPRS")
                || "CONEXIÓN MÓVIL".equals(destinoNormalizado)
                || "CONEXION MOVIL".equals(destinoNormalizado)
                || finNormalizado.contains("CONEXIÓN MÓVIL")
                || finNormalizado.contains("CONEXION MOVIL")) {
            return "GPRS";
        }
        if (modo.isEmpty() || "LLAMADA".equals(modo) || "LLAMADAS".equals(modo)
                || "LLAMADAS_SMS".equals(modo) || "LLAMADAS / SMS".equals(modo)) {
            return "LLAMADAS";
        }
        // Other modes come back trimmed and upper-cased, not exactly as declared.
        return modo;
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
    }
}
