/*
 * Classifies traffic values as SMS, data or calls by comparing a normalized form of the text with
 * fixed markers. Every check goes through normalizar, so matching ignores accents, letter case and
 * repeated whitespace. modoParaImportacion combines these checks into one import mode.
 */
package Servicios;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utilidades para reconocer marcadores de SMS y de datos en valores de tráfico.
 */
public final class ServicioMarcadoresTraficoGeneral {

    /**
     * SMS must stand as a token bounded by the start or end of the text, whitespace, '/', '_' or
     * '-'. "CELDA-SMS" matches; "SMSC" does not.
     */
    private static final Pattern SMS_EN_CELDA =
            Pattern.compile("(^|[\\s/_-])SMS($|[\\s/_-])");

    private ServicioMarcadoresTraficoGeneral() {
    }

    public static String normalizar(String valor) {
        if (valor == null) {
            return "";
        }
        // NFD decomposition splits accented letters so the marks can be removed. "Conexión  móvil"
        // becomes "CONEXION MOVIL".
        return Normalizer.normalize(valor.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toUpperCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }

    public static boolean esSmsDeclarado(String valor) {
        String s = normalizar(valor);
        return "SMS".equals(s)
                || s.startsWith("SMS ")
                || s.contains("MENSAJE")
                || "TEXTO".equals(s);
    }

    public static boolean esDatosDeclarados(String valor) {
        String s = normalizar(valor);
        return "DATOS".equals(s)
                || "DATA".equals(s)
                || s.contains("GPRS")
                || s.contains("CONEXION MOVIL")
                || s.contains("CONEXION DE DATOS")
                || s.contains("DATOS MOVILES")
                || s.contains("INTERNET");
    }

    public static boolean esSmsEnCeldaGeneral(String idCelda) {
        return SMS_EN_CELDA.matcher(normalizar(idCelda)).find();
    }

    public static boolean esSmsEnFinGeneral(String fin) {
        String s = normalizar(fin);
        return "SMS".equals(s)
                || "SMS GSM".equals(s)
                || "MENSAJES PERSONA A PERSONA".equals(s)
                || "MENSAJE PERSONA A PERSONA".equals(s);
    }

    public static boolean esDatosEnFinGeneral(String fin) {
        String s = normalizar(fin);
        return "GPRS".equals(s)
                || "DATOS".equals(s)
                || "CONEXION MOVIL".equals(s)
                || "CONEXION DE DATOS".equals(s);
    }

    /**
     * Data is checked first, so a type declaring data wins even when the cell carries an SMS
     * marker. Anything unmatched becomes LLAMADAS.
     */
    public static String modoParaImportacion(String tipoDeclarado, String celda) {
        if (esDatosDeclarados(tipoDeclarado)) {
            return "GPRS";
        }
        if (esSmsDeclarado(tipoDeclarado) || esSmsEnCeldaGeneral(celda)) {
            return "SMS";
        }
        return "LLAMADAS";
    }
}
