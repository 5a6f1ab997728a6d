/*
 * Sends one forensic-report registration to a configured web endpoint and turns the reply into a
 * Resultado. registrar runs a fixed sequence: check the endpoint address, check every input field,
 * build a JSON body by hand, POST it, then pull single fields out of the reply with regular
 * expressions instead of a JSON parser. The address is read from a system property each time it is
 * needed, so validarUrl and post each read it on their own. Any exception thrown before or during
 * the exchange is caught in registrar and returned as an error Resultado, so callers get a value
 * rather than an exception.
 */
package License;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only constants and static methods; the private constructor prevents instances.
 */
public final class RegistroReporteForenseClient {

    /**
     * Used when the property below is unset; validarUrl checks it for the expected prefix and the
     * /exec ending.
     */
    private static final String WEB_APP_URL = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";
    /**
     * Propiedad del sistema con otra dirección del registro (el sustituto local de stubs/, en
     * http://127.0.0.1:<puerto>/exec). Sin ella se usa WEB_APP_URL.
     */
    public static final String PROPIEDAD_URL_REGISTRO = "beldelor.registro.url";

    /**
     * Limit for opening the connection; when it expires the exception becomes an
     * ERROR_COMUNICACION result.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Limit for each blocking read of the reply, not for the whole exchange.
     */
    private static final int READ_TIMEOUT_MS = 45_000;
    /**
     * Cap of 262,144 bytes on the reply body; leer throws only once the running total goes past
     * it, so a reply of exactly this size is accepted.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    private static final String USER_AGENT = "BELDELOR-Registro-Reporte-Forense/1.0";
    /**
     * Zone for CLIENT_TS, so the sent time carries this zone's offset whatever the machine's
     * default zone is.
     */
    private static final ZoneId ZONE_AR = ZoneId.of("America/Argentina/Buenos_Aires");

    private RegistroReporteForenseClient() {
    }

    /**
     * Returns a Resultado whose solicitudHttpCompletada is true whenever a non-blank reply body
     * arrived, even if the server or the HTTP status says the request failed. It is false for a
     * blank body and for any exception, including validation failures, which come back with code
     * ERROR_COMUNICACION and HTTP code 0.
     */
    public static Resultado registrar(
            String cuiIndex,
            String idLicencia,
            String uuidReporte,
            String uuidSesion,
            String hashZipSha256,
            long tamanoZipBytes,
            String hashDatasetFinal,
            String hashOperacionesFinal,
            String correoDestino,
            String versionBeldelor) {

        // Generated before validation so that even early failures carry an identifier; it is sent
        // as REQUEST_ID and reused when the reply echoes none.
        String requestId = UUID.randomUUID().toString();

        try {
            validarUrl();
            validarDatos(
                    cuiIndex,
                    idLicencia,
                    uuidReporte,
                    uuidSesion,
                    hashZipSha256,
                    tamanoZipBytes,
                    hashDatasetFinal,
                    hashOperacionesFinal,
                    correoDestino,
                    versionBeldelor
            );

            String bodyJson = construirJson(
                    requestId,
                    cuiIndex,
                    idLicencia,
                    uuidReporte,
                    uuidSesion,
                    hashZipSha256,
                    tamanoZipBytes,
                    hashDatasetFinal,
                    hashOperacionesFinal,
                    correoDestino,
                    versionBeldelor
            );

            RespuestaHttp http = post(bodyJson);

            // A blank body, such as a 204 or an error status with no error stream, gives
            // RESPUESTA_VACIA while keeping the real HTTP code.
            if (isBlank(http.cuerpo)) {
                return Resultado.error(
                        requestId,
                        http.codigoHttp,
                        "RESPUESTA_VACIA",
                        "El servidor no devolvió una respuesta JSON."
                );
            }

            // A reply without a literal true or false ok field counts as not ok; the string
            // lookups return an empty string for absent keys.
            boolean ok = jsonBoolean(http.cuerpo, "ok", false);
            String codigo = jsonString(http.cuerpo, "codigo");
            String mensaje = jsonString(http.cuerpo, "mensaje");
            String estadoRegistro = jsonString(http.cuerpo, "estado_registro");
            String estadoCorreo = jsonString(http.cuerpo, "estado_correo");
            String requestRespuesta = jsonString(http.cuerpo, "request_id");
            String reporteRespuesta = jsonString(http.cuerpo, "uuid_reporte");
            String fechaServidor = jsonString(http.cuerpo, "fecha_hora_servidor");

            if (isBlank(requestRespuesta)) {
                requestRespuesta = requestId;
            }

            // The default code follows ok: a reply with ok true and no codigo becomes
            // RESPUESTA_OK.
            if (isBlank(codigo)) {
                codigo = ok ? "RESPUESTA_OK" : "RESPUESTA_RECHAZADA";
            }

            if (isBlank(mensaje)) {
                mensaje = ok ? "El servidor procesó la solicitud." : "El servidor rechazó la solicitud.";
            }

            // A status outside 200–399 overrides ok even when the body says true. Only the generic
            // RESPUESTA_OK code is replaced, so a 500 with ok true and no codigo ends as ok false
            // with code HTTP_500, while a server-supplied code is kept.
            if (http.codigoHttp < 200 || http.codigoHttp >= 400) {
                ok = false;
                if ("RESPUESTA_OK".equalsIgnoreCase(codigo)) {
                    codigo = "HTTP_" + http.codigoHttp;
                }
            }

            // The first argument is true because a reply body was received and read, independent
            // of ok.
            return new Resultado(
                    true,
                    ok,
                    http.codigoHttp,
                    requestRespuesta,
                    reporteRespuesta,
                    codigo,
                    mensaje,
                    estadoRegistro,
                    estadoCorreo,
                    fechaServidor,
                    http.cuerpo
            );

        } catch (Exception ex) {
            // Uses the exception message, or the simple class name when the message is blank, so a
            // NullPointerException without a message yields the text NullPointerException.
            String detalle = isBlank(ex.getMessage()) ? ex.getClass().getSimpleName() : ex.getMessage().trim();
            return Resultado.error(requestId, 0, "ERROR_COMUNICACION", detalle);
        }
    }

    /**
     * Together these checks require the Apps Script macro prefix (or the local stand-in on
     * 127.0.0.1) and the /exec suffix.
     */
    private static void validarUrl() {
        String webAppUrl = urlWebApp();
        // A property set to an empty string is returned as it is rather than falling back to the
        // default, so it fails here.
        if (isBlank(webAppUrl)) {
            throw new IllegalStateException("La URL del Web App de BELDELOR ADMIN está vacía.");
        }
        // Además de la aplicación publicada se admite el sustituto local en esta máquina.
        if (!webAppUrl.startsWith("https://script.google.com/macros/s/") && !webAppUrl.startsWith("http://127.0.0.1:")) {
            throw new IllegalStateException("La URL configurada no pertenece a una aplicación web de Google Apps Script.");
        }
        if (!webAppUrl.endsWith("/exec")) {
            throw new IllegalStateException("La URL del Web App debe finalizar en /exec.");
        }
    }

    private static String urlWebApp() {
        return System.getProperty(PROPIEDAD_URL_REGISTRO, WEB_APP_URL);
    }

    /**
     * Throws IllegalArgumentException at the first problem found; registrar turns it into an
     * ERROR_COMUNICACION result carrying this message.
     */
    private static void validarDatos(
            String cuiIndex,
            String idLicencia,
            String uuidReporte,
            String uuidSesion,
            String hashZipSha256,
            long tamanoZipBytes,
            String hashDatasetFinal,
            String hashOperacionesFinal,
            String correoDestino,
            String versionBeldelor) {

        // Blank checks run first so the trim() calls below never see null; idLicencia,
        // uuidReporte, uuidSesion and versionBeldelor need nothing beyond being non-blank.
        requerido(cuiIndex, "CUI_INDEX");
        requerido(idLicencia, "ID_LICENCIA");
        requerido(uuidReporte, "UUID_REPORTE");
        requerido(uuidSesion, "UUID_SESION");
        requerido(hashZipSha256, "HASH_ZIP_SHA256");
        requerido(hashDatasetFinal, "HASH_DATASET_FINAL");
        requerido(hashOperacionesFinal, "HASH_OPERACIONES_FINAL");
        requerido(correoDestino, "CORREO_DESTINO");
        requerido(versionBeldelor, "VERSION_BELDELOR");

        // Exactly 40 hex digits after trimming, in either case; construirJson later upper-cases
        // the value.
        if (!cuiIndex.trim().matches("(?i)^[0-9a-f]{40}$")) {
            throw new IllegalArgumentException("CUI_INDEX no es válido.");
        }

        // Each hash must be 64 hex digits; construirJson lower-cases them, so inputs differing
        // only in case send identical text.
        validarSha256(hashZipSha256, "HASH_ZIP_SHA256");
        validarSha256(hashDatasetFinal, "HASH_DATASET_FINAL");
        validarSha256(hashOperacionesFinal, "HASH_OPERACIONES_FINAL");

        // Zero and negative sizes are rejected; there is no upper bound.
        if (tamanoZipBytes <= 0) {
            throw new IllegalArgumentException("TAMANO_ZIP_BYTES debe ser mayor que cero.");
        }

        if (!correoDestino.trim().matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
            throw new IllegalArgumentException("CORREO_DESTINO no es válido.");
        }
    }

    private static void requerido(String valor, String campo) {
        if (isBlank(valor)) {
            throw new IllegalArgumentException("Falta el dato obligatorio " + campo + ".");
        }
    }

    /**
     * trim() is called directly, so the caller must already have rejected null through requerido.
     */
    private static void validarSha256(String valor, String campo) {
        if (!valor.trim().matches("(?i)^[0-9a-f]{64}$")) {
            throw new IllegalArgumentException(campo + " no contiene un SHA-256 válido.");
        }
    }

    /**
     * Builds the body by concatenation: each string value passes through escaparJson, while the
     * size is written as a bare JSON number. Values are trimmed and several are brought to a fixed
     * case, so the server sees one canonical form per input.
     */
    private static String construirJson(
            String requestId,
            String cuiIndex,
            String idLicencia,
            String uuidReporte,
            String uuidSesion,
            String hashZipSha256,
            long tamanoZipBytes,
            String hashDatasetFinal,
            String hashOperacionesFinal,
            String correoDestino,
            String versionBeldelor) {

        // ZonedDateTime.toString gives ISO-8601 text with the offset followed by the zone id in
        // brackets.
        String clientTs = ZonedDateTime.now(ZONE_AR).toString();

        return "{"
                + campoJson("accion", "REGISTRAR_REPORTE_FORENSE") + ","
                + campoJson("REQUEST_ID", requestId) + ","
                + campoJson("CUI_INDEX", cuiIndex.trim().toUpperCase(Locale.ROOT)) + ","
                + campoJson("ID_LICENCIA", idLicencia.trim()) + ","
                + campoJson("UUID_REPORTE", uuidReporte.trim()) + ","
                + campoJson("UUID_SESION", uuidSesion.trim()) + ","
                + campoJson("HASH_ZIP_SHA256", hashZipSha256.trim().toLowerCase(Locale.ROOT)) + ","
                + "\"TAMANO_ZIP_BYTES\":" + tamanoZipBytes + ","
                + campoJson("HASH_DATASET_FINAL", hashDatasetFinal.trim().toLowerCase(Locale.ROOT)) + ","
                + campoJson("HASH_OPERACIONES_FINAL", hashOperacionesFinal.trim().toLowerCase(Locale.ROOT)) + ","
                + campoJson("CORREO_DESTINO", correoDestino.trim().toLowerCase(Locale.ROOT)) + ","
                + campoJson("VERSION_BELDELOR", versionBeldelor.trim()) + ","
                + campoJson("CLIENT_TS", clientTs)
                + "}";
    }

    /**
     * Both name and value are escaped; a null value becomes an empty string inside escaparJson.
     */
    private static String campoJson(String nombre, String valor) {
        return "\"" + escaparJson(nombre) + "\":\"" + escaparJson(valor) + "\"";
    }

    /**
     * Opens a direct connection that ignores any configured proxy, sends the UTF-8 body and
     * returns status plus body text. Exceptions propagate to registrar, and the finally block
     * disconnects whether or not the exchange succeeded.
     */
    private static RespuestaHttp post(String bodyJson) throws Exception {
        HttpURLConnection conexion = null;

        try {
            URL url = new URL(urlWebApp());
            conexion = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conexion.setInstanceFollowRedirects(true);
            conexion.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conexion.setReadTimeout(READ_TIMEOUT_MS);
            conexion.setRequestMethod("POST");
            conexion.setRequestProperty("User-Agent", USER_AGENT);
            conexion.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conexion.setRequestProperty("Accept", "application/json,text/plain,*/*");
            conexion.setUseCaches(false);
            conexion.setDoInput(true);
            // Needed before getOutputStream, which HttpURLConnection refuses otherwise.
            conexion.setDoOutput(true);

            // Encoded once so the logged size is in bytes, where a multibyte character counts more
            // than once.
            byte[] bytes = bodyJson.getBytes(StandardCharsets.UTF_8);

            System.out.println("[RegistroForense] Enviando solicitud POST.");
            System.out.println("[RegistroForense] URL = " + urlWebApp());
            System.out.println("[RegistroForense] Tamaño JSON = " + bytes.length + " bytes");

            // Closing the stream completes the request body before the status is requested.
            try (OutputStream out = conexion.getOutputStream()) {
                out.write(bytes);
                out.flush();
            }

            // Blocks until the status line arrives, within the read timeout.
            int codigoHttp = conexion.getResponseCode();

            InputStream stream;
            // For 4xx and 5xx statuses getInputStream throws, so the error stream is read instead;
            // it may be null when the server sent no body, which becomes an empty string.
            if (codigoHttp >= 200 && codigoHttp < 400) {
                stream = conexion.getInputStream();
            } else {
                stream = conexion.getErrorStream();
            }

            String cuerpoRespuesta = stream == null ? "" : leer(stream);

            System.out.println("[RegistroForense] HTTP = " + codigoHttp);
            System.out.println("[RegistroForense] Respuesta = " + cuerpoRespuesta);

            return new RespuestaHttp(codigoHttp, cuerpoRespuesta);

        } finally {
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks and decodes once at the end, so a
     * multibyte UTF-8 sequence split between chunks still decodes correctly.
     */
    private static String leer(InputStream stream) throws Exception {
        try (BufferedInputStream in = new BufferedInputStream(stream);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[4096];
            int leidos;
            int total = 0;

            while ((leidos = in.read(buffer)) != -1) {
                total += leidos;
                // Checked before writing the chunk; the exception reaches registrar's catch and
                // becomes ERROR_COMUNICACION.
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IllegalStateException("La respuesta del servidor excede el tamaño admitido.");
                }
                out.write(buffer, 0, leidos);
            }

            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // Quita el BOM UTF-8 inicial si lo hay
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        }
    }

    /**
     * Finds the first occurrence of the quoted key followed by a string value anywhere in the
     * text, at any nesting depth, and unescapes it. Returns an empty string when the key is absent
     * or its value is not a string, such as a number. Pattern.quote makes regex symbols in the key
     * literal, and the capture accepts escaped pairs, so an escaped quote does not end the value.
     */
    private static String jsonString(String json, String clave) {
        Pattern pattern = Pattern.compile(
                "\"" + Pattern.quote(clave) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\""
        );
        Matcher matcher = pattern.matcher(json);
        return matcher.find() ? desescaparJson(matcher.group(1)) : "";
    }

    /**
     * CASE_INSENSITIVE applies to the key as well, so "OK":true also matches; parseBoolean ignores
     * case, so TRUE yields true.
     */
    private static boolean jsonBoolean(String json, String clave, boolean valorPredeterminado) {
        Pattern pattern = Pattern.compile(
                "\"" + Pattern.quote(clave) + "\"\\s*:\\s*(true|false)",
                Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(json);
        return matcher.find() ? Boolean.parseBoolean(matcher.group(1)) : valorPredeterminado;
    }

    /**
     * Escapes backslash, quote and every character below 0x20 so the value can sit inside a JSON
     * string; other characters, non-ASCII included, pass through unchanged. Null yields an empty
     * string.
     */
    private static String escaparJson(String valor) {
        if (valor == null) {
            return "";
        }

        StringBuilder out = new StringBuilder(valor.length() + 16);

        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);

            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    // Control characters without a short form use a four-digit hex escape, so char
                    // 0x01 becomes a backslash, the letter u and 0001.
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                    break;
            }
        }

        return out.toString();
    }

    /**
     * Reverses JSON escapes in a value captured by jsonString; a backslash at the very end is kept
     * as is, and an escape not listed below keeps only the character after the backslash.
     */
    private static String desescaparJson(String valor) {
        StringBuilder out = new StringBuilder(valor.length());

        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);

            if (c != '\\' || i + 1 >= valor.length()) {
                out.append(c);
                continue;
            }

            char siguiente = valor.charAt(++i);

            switch (siguiente) {
                case '"':
                    out.append('"');
                    break;
                case '\\':
                    out.append('\\');
                    break;
                case '/':
                    out.append('/');
                    break;
                case 'b':
                    out.append('\b');
                    break;
                case 'f':
                    out.append('\f');
                    break;
                case 'n':
                    out.append('\n');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 't':
                    out.append('\t');
                    break;
                case 'u':
                    // Requires four characters after the u; backslash, u and 0041 give A and move
                    // i past the digits. Text that is not valid hex is copied through literally.
                    if (i + 4 < valor.length()) {
                        String hex = valor.substring(i + 1, i + 5);
                        try {
                            out.append((char) Integer.parseInt(hex, 16));
                            i += 4;
                        } catch (NumberFormatException ex) {
                            out.append("\\u").append(hex);
                            i += 4;
                        }
                    }
                    break;
                default:
                    out.append(siguiente);
                    break;
            }
        }

        return out.toString();
    }

    private static boolean isBlank(String valor) {
        return valor == null || valor.trim().isEmpty();
    }

    /**
     * Status code and decoded body from post; null is stored as empty so registrar can apply
     * isBlank and the regex helpers without null checks.
     */
    private static final class RespuestaHttp {
        private final int codigoHttp;
        private final String cuerpo;

        private RespuestaHttp(int codigoHttp, String cuerpo) {
            this.codigoHttp = codigoHttp;
            this.cuerpo = cuerpo == null ? "" : cuerpo;
        }
    }

    /**
     * Immutable outcome handed to callers. The constructor trims every string, turns null into
     * empty and upper-cases codigo and both estado fields, so the predicates below match the
     * server's states whatever their case.
     */
    public static final class Resultado {

        private final boolean solicitudHttpCompletada;
        private final boolean ok;
        private final int codigoHttp;
        private final String requestId;
        private final String uuidReporte;
        private final String codigo;
        private final String mensaje;
        private final String estadoRegistro;
        private final String estadoCorreo;
        private final String fechaHoraServidor;
        private final String respuestaCruda;

        private Resultado(
                boolean solicitudHttpCompletada,
                boolean ok,
                int codigoHttp,
                String requestId,
                String uuidReporte,
                String codigo,
                String mensaje,
                String estadoRegistro,
                String estadoCorreo,
                String fechaHoraServidor,
                String respuestaCruda) {

            this.solicitudHttpCompletada = solicitudHttpCompletada;
            this.ok = ok;
            this.codigoHttp = codigoHttp;
            this.requestId = safe(requestId);
            this.uuidReporte = safe(uuidReporte);
            this.codigo = safe(codigo).toUpperCase(Locale.ROOT);
            this.mensaje = safe(mensaje);
            this.estadoRegistro = safe(estadoRegistro).toUpperCase(Locale.ROOT);
            this.estadoCorreo = safe(estadoCorreo).toUpperCase(Locale.ROOT);
            this.fechaHoraServidor = safe(fechaHoraServidor);
            this.respuestaCruda = safe(respuestaCruda);
        }

        /**
         * Fixed states NO_REGISTRADO and NO_ENVIADO make isRegistroExitoso, isCorreoEnviado and
         * isCorreoPendienteOConError all false.
         */
        private static Resultado error(
                String requestId,
                int codigoHttp,
                String codigo,
                String mensaje) {

            return new Resultado(
                    false,
                    false,
                    codigoHttp,
                    requestId,
                    "",
                    codigo,
                    mensaje,
                    "NO_REGISTRADO",
                    "NO_ENVIADO",
                    "",
                    ""
            );
        }

        public boolean isSolicitudHttpCompletada() {
            return solicitudHttpCompletada;
        }

        public boolean isOk() {
            return ok;
        }

        /**
         * Needs both ok and the REGISTRADO state; a reply with ok true but no estado_registro
         * counts as not registered.
         */
        public boolean isRegistroExitoso() {
            return ok && "REGISTRADO".equals(estadoRegistro);
        }

        /**
         * Independent of ok, so a reply with a failing HTTP status can still report the mail as
         * sent.
         */
        public boolean isCorreoEnviado() {
            return "ENVIADO".equals(estadoCorreo);
        }

        public boolean isCorreoPendienteOConError() {
            return "PENDIENTE".equals(estadoCorreo) || "ERROR".equals(estadoCorreo);
        }

        public int getCodigoHttp() {
            return codigoHttp;
        }

        public String getRequestId() {
            return requestId;
        }

        public String getUuidReporte() {
            return uuidReporte;
        }

        public String getCodigo() {
            return codigo;
        }

        public String getMensaje() {
            return mensaje;
        }

        public String getEstadoRegistro() {
            return estadoRegistro;
        }

        public String getEstadoCorreo() {
            return estadoCorreo;
        }

        public String getFechaHoraServidor() {
            return fechaHoraServidor;
        }

        public String getRespuestaCruda() {
            return respuestaCruda;
        }

        private static String safe(String valor) {
            return valor == null ? "" : valor.trim();
        }

        @Override
        public String toString() {
            return "Resultado{"
                    + "solicitudHttpCompletada=" + solicitudHttpCompletada
                    + ", ok=" + ok
                    + ", codigoHttp=" + codigoHttp
                    + ", requestId='" + requestId + '\''
                    + ", uuidReporte='" + uuidReporte + '\''
                    + ", codigo='" + codigo + '\''
                    + ", estadoRegistro='" + estadoRegistro + '\''
                    + ", estadoCorreo='" + estadoCorreo + '\''
                    + ", mensaje='" + mensaje + '\''
                    + '}';
        }
    }
}
