/*
 * Supplies fixed licensing settings: the Buenos Aires time zone, the two licensing service
 * endpoints and the signing secret. Each URL accessor first checks a system property and, when it
 * is set, appends a fixed path to that base; otherwise it returns the built-in address. The
 * property is read again on every call.
 */
package License;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Configuración del licenciamiento: zona horaria de referencia, direcciones del servicio de
 * licencias (CSV público y registro de strikes) y secreto de verificación de firmas.
 */
public final class BeldelorLicensingConfig {

    public static final ZoneId ZONE_ID_AR = ZoneId.of("America/Argentina/Buenos_Aires");

    /**
     * Propiedad del sistema con la dirección base de otro servicio de licencias (por ejemplo el
     * sustituto local de stubs/). Sin ella se usan las direcciones publicadas.
     */
    public static final String PROPIEDAD_URL_SERVICIO = "beldelor.licencias.url";

    private static final String URL_CSV_PUBLICO =
            "https://docs.google.com/spreadsheets/d/e/LICENSES_SHEET_ID/pub?gid=0&single=true&output=csv";
    private static final String URL_STRIKES =
            "https://script.google.com/macros/s/STRIKES_DEPLOYMENT_ID/exec";

    /**
     * El secreto de firma no forma parte de estas fuentes: vacío, toda verificación de token o de
     * código de activación se rechaza.
     */
    private static final String TOKEN_SECRET = "";

    private BeldelorLicensingConfig() {}

    public static LocalDateTime nowAR() {
        // A local date-time in Buenos Aires time, with no zone attached, so stored values carry no
        // offset.
        return LocalDateTime.now(ZONE_ID_AR);
    }

    public static String publicCsvUrl() {
        String base = urlServicio();
        return base == null ? URL_CSV_PUBLICO : base + "/licencias.csv";
    }

    public static String strikesUrl() {
        String base = urlServicio();
        return base == null ? URL_STRIKES : base + "/strikes";
    }

    public static String tokenSecret() {
        return TOKEN_SECRET;
    }

    private static String urlServicio() {
        String v = System.getProperty(PROPIEDAD_URL_SERVICIO);
        // A missing or blank property means the built-in addresses are used.
        if (v == null || v.isBlank()) return null;
        v = v.trim();
        // Removes a single trailing slash so that adding "/strikes" or "/licencias.csv" does not
        // produce a double slash.
        return v.endsWith("/") ? v.substring(0, v.length() - 1) : v;
    }
}
