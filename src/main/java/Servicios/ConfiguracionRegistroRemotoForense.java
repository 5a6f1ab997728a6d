/*
 * Supplies the remote hash-registration endpoint URL and HMAC secret, each read from a system
 * property, then an environment variable, then a built-in default, along with HTTP timeouts and a
 * User-Agent. estaConfigurado counts the setup usable only when neither default is in effect and
 * the URL is HTTPS or plain HTTP to localhost or 127.0.0.1.
 */
package Servicios;

/**
 * Endpoint remoto opcional para registrar hashes forenses.
 *
 * Configuración sin recompilar:
 * -DSIMACEL_FORENSIC_ENDPOINT_URL=<url>
 * -DSIMACEL_FORENSIC_ENDPOINT_SECRET=<secreto>
 *
 * También puede usarse la variable de entorno del mismo nombre.
 */
public final class ConfiguracionRegistroRemotoForense {
    private static final String URL_POR_DEFECTO = "PEGAR_URL_APPS_SCRIPT_AQUI";
    private static final String SECRETO_POR_DEFECTO = "PEGAR_SECRETO_HMAC_AQUI";

    /** Tiempos de espera HTTP en milisegundos. */
    public static final int HTTP_CONNECT_TIMEOUT_MS = 8_000;
    public static final int HTTP_REQUEST_TIMEOUT_MS = 15_000;

    public static final String USER_AGENT = "BELDELOR-Forensic-Hash/1.0";

    private ConfiguracionRegistroRemotoForense() {}

    public static String endpointUrl() {
        String prop = System.getProperty("BELDELOR_FORENSIC_ENDPOINT_URL");
        if (prop != null && !prop.isBlank()) return prop.trim();
        String env = System.getenv("BELDELOR_FORENSIC_ENDPOINT_URL");
        if (env != null && !env.isBlank()) return env.trim();
        return URL_POR_DEFECTO;
    }

    public static String hmacSecret() {
        String prop = System.getProperty("BELDELOR_FORENSIC_ENDPOINT_SECRET");
        // The secret is returned untrimmed, unlike the URL, so surrounding spaces stay part of the
        // key.
        if (prop != null && !prop.isBlank()) return prop;
        String env = System.getenv("BELDELOR_FORENSIC_ENDPOINT_SECRET");
        if (env != null && !env.isBlank()) return env;
        return SECRETO_POR_DEFECTO;
    }

    public static boolean estaConfigurado() {
        String url = endpointUrl();
        String secret = hmacSecret();
        if (url == null || url.isBlank() || url.contains("PEGAR_URL_APPS_SCRIPT_AQUI")) return false;
        if (secret == null || secret.isBlank() || secret.contains("PEGAR_SECRETO_HMAC_AQUI")) return false;
        String normalizada = url.trim().toLowerCase();
        return normalizada.startsWith("https://")
            || normalizada.startsWith("http://localhost")
            || normalizada.startsWith("http://127.0.0.1");
    }
}
