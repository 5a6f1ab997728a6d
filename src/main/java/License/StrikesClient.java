/*
 * Reports strike events to a remote service. sumar and inicializar only choose the action name.
 * enviar builds the JSON body with a timestamp from BeldelorLicensingConfig.nowAR, posts it to
 * BeldelorLicensingConfig.strikesUrl, and reduces every outcome to a boolean, writing a line to
 * standard error on failure.
 */
package License;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Informa strikes del equipo al registro remoto (flota). Cada llamada envía un JSON por POST y
 * devuelve true solo si el servicio respondió 200 con {"ok":true}; nunca lanza, así un registro
 * remoto caído no interrumpe la contabilización local.
 */
public final class StrikesClient {

    /**
     * One mapper reused by all calls. It only builds and reads trees and is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private StrikesClient() {}

    /** Suma un strike con su motivo. */
    public static boolean sumar(String cuiIndex, String idLicencia, String motivo) {
        return enviar("sumar", cuiIndex, idLicencia, motivo);
    }

    /** Crea o actualiza el registro del equipo tras una validación online correcta. */
    public static boolean inicializar(String cuiIndex, String idLicencia, String motivo) {
        return enviar("inicializar", cuiIndex, idLicencia, motivo);
    }

    private static boolean enviar(String accion, String cuiIndex, String idLicencia, String motivo) {
        // Starts null so the finally block disconnects only a connection that was actually opened.
        HttpURLConnection conn = null;
        try {
            ObjectNode cuerpo = MAPPER.createObjectNode();
            cuerpo.put("accion", accion);
            // Null arguments are sent as empty strings, so the body always carries all five keys.
            cuerpo.put("cui_index", cuiIndex == null ? "" : cuiIndex);
            cuerpo.put("id_licencia", idLicencia == null ? "" : idLicencia);
            cuerpo.put("motivo", motivo == null ? "" : motivo);
            cuerpo.put("fecha_ar", BeldelorLicensingConfig.nowAR().toString());
            byte[] datos = MAPPER.writeValueAsBytes(cuerpo);

            // Opened inside the try, so a malformed URL is caught like any other failure and
            // returns false.
            conn = (HttpURLConnection) URI.create(BeldelorLicensingConfig.strikesUrl()).toURL().openConnection();
            conn.setConnectTimeout(4_000);
            conn.setReadTimeout(6_000);
            // Output must be enabled before getOutputStream. Writing the body before asking for
            // the response code is what sends the request.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "BELDELOR-Strikes/7.5.1");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(datos);
            }
            // Any status other than 200, redirects included, counts as not registered.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.err.println("[Strikes] " + accion + " rechazado: HTTP " + conn.getResponseCode());
                return false;
            }
            try (InputStream in = conn.getInputStream()) {
                // Reads at most 64 KiB of the reply. A missing or non-true "ok" counts as false,
                // so {"error":"x"} is a rejection.
                boolean ok = MAPPER.readTree(in.readNBytes(64 * 1024)).path("ok").asBoolean(false);
                if (!ok) System.err.println("[Strikes] " + accion + " rechazado por el servicio");
                return ok;
            }
        } catch (Exception ex) {
            System.err.println("[Strikes] " + accion + " sin registrar: " + ex.getClass().getSimpleName());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
