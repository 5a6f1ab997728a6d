/*
 * Sends a signed forensic-hash registration request to a configured endpoint and returns a result
 * object that records every step instead of throwing. enviar checks the configuration, signs a
 * canonical form of the request with HMAC-SHA256, serializes the request and posts it. It then
 * stores both bodies and their SHA-256 hashes, parses the reply, checks that the reply echoes the
 * request id and verifies its HMAC with the same secret. The mapper and the HTTP client are
 * instance fields reused across calls.
 */
package Servicios;

import Modelo.RespuestaRegistroRemotoForense;
import Modelo.ResultadoClienteRegistroRemotoForense;
import Modelo.SolicitudRegistroRemotoForense;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Cliente HTTP para registrar hashes forenses en un endpoint remoto.
 *
 * <p>La solicitud se firma con HMAC-SHA256 y la firma de la respuesta se verifica con el mismo secreto.</p>
 */
public class ClienteRegistroRemotoForense {

    /**
     * Fields in the server's reply that RespuestaRegistroRemotoForense does not declare are
     * ignored instead of failing the parse.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Connection setup is limited to 8 seconds. Redirects follow the NORMAL policy, which does not
     * go from HTTPS to HTTP.
     */
    private final HttpClient cliente = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(8000))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public ResultadoClienteRegistroRemotoForense enviar(SolicitudRegistroRemotoForense solicitud) {
        ResultadoClienteRegistroRemotoForense resultado = new ResultadoClienteRegistroRemotoForense();
        // Without configuration nothing is signed or sent, and the result carries only this
        // message.
        if (!ConfiguracionRegistroRemotoForense.estaConfigurado()) {
            resultado.setDetalleError("El endpoint privado o el secreto HMAC no están configurados.");
            return resultado;
        }

        try {
            String secreto = ConfiguracionRegistroRemotoForense.hmacSecret();
            String canonico = CriptografiaRegistroRemotoForense.construirCanonicoSolicitud(solicitud);
            String firma = CriptografiaRegistroRemotoForense.hmacSha256Hex(canonico, secreto);
            // The signature is stored on the caller's request object before serialization so that
            // it travels inside the JSON body. It is computed from the canonical text built just
            // before it.
            solicitud.setFirmaHmac(firma);

            String cuerpo = mapper.writeValueAsString(solicitud);
            resultado.setCuerpoSolicitud(cuerpo);
            // The hash covers the exact string that is posted, so it matches the body the endpoint
            // receives.
            resultado.setHashSolicitudSha256(CriptografiaRegistroRemotoForense.sha256Hex(cuerpo));
            resultado.setFirmaSolicitudHmac(firma);

            // The request as a whole has a 15-second timeout, on top of the 8-second connect
            // limit.
            HttpRequest requestHttp = HttpRequest.newBuilder()
                    .uri(URI.create(ConfiguracionRegistroRemotoForense.endpointUrl()))
                    .timeout(Duration.ofMillis(15000))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Accept", "application/json")
                    .header("User-Agent", "BELDELOR-Forensic-Hash/1.0")
                    .POST(HttpRequest.BodyPublishers.ofString(cuerpo, StandardCharsets.UTF_8))
                    .build();

            HttpResponse<String> response = cliente.send(requestHttp, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            resultado.setCodigoHttp(response.statusCode());
            resultado.setCuerpoRespuesta(response.body());
            resultado.setHashRespuestaSha256(CriptografiaRegistroRemotoForense.sha256Hex(response.body()));
            // Only a 2xx status counts as successful transport, but the body is still parsed and
            // checked below, so error replies are recorded as well.
            resultado.setTransporteExitoso(response.statusCode() >= 200 && response.statusCode() < 300);

            RespuestaRegistroRemotoForense respuesta =
                    mapper.readValue(response.body(), RespuestaRegistroRemotoForense.class);
            resultado.setRespuesta(respuesta);
            resultado.setFirmaRespuestaHmac(respuesta.getFirmaHmac());

            // The id check runs before signature verification, so a mismatch returns without
            // setting respuestaAutentica. A null id on the request throws here and ends in the
            // generic catch.
            if (!solicitud.getRequestId().equals(respuesta.getRequestId())) {
                resultado.setDetalleError("La respuesta del servidor no corresponde al request_id enviado.");
                return resultado;
            }

            String canonicoRespuesta = CriptografiaRegistroRemotoForense.construirCanonicoRespuesta(respuesta);
            String firmaEsperada = CriptografiaRegistroRemotoForense.hmacSha256Hex(canonicoRespuesta, secreto);
            boolean firmaValida = CriptografiaRegistroRemotoForense.compararConstante(firmaEsperada,
                    respuesta.getFirmaHmac());
            // Authenticity depends only on this signature comparison; the HTTP status plays no
            // part in it.
            resultado.setRespuestaAutentica(firmaValida);

            // An invalid signature takes precedence over an HTTP error, which takes precedence
            // over the server's own rejection. For example, a correctly signed 500 reply reports
            // "HTTP 500", and a signed 200 reply with ok false reports the server's message, or
            // the default text when that message is empty.
            if (!firmaValida) {
                resultado.setDetalleError("La firma HMAC de la respuesta remota no es válida.");
            } else if (!resultado.isTransporteExitoso()) {
                resultado.setDetalleError("El endpoint respondió con HTTP " + response.statusCode() + ".");
            } else if (!respuesta.isOk()) {
                resultado.setDetalleError(respuesta.getMensaje().isEmpty()
                        ? "El servidor rechazó la solicitud."
                        : respuesta.getMensaje());
            }
            return resultado;

        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            resultado.setDetalleError("La comunicación con el endpoint fue interrumpida.");
            return resultado;
        } catch (Exception e) {
            // Any other failure, such as a bad URL, an I/O error, a JSON error or a null, becomes
            // the error text. When the exception's message is null or blank, its simple class name
            // is used instead.
            String detalle = e.getMessage();
            resultado.setDetalleError(detalle == null || detalle.isBlank()
                    ? e.getClass().getSimpleName()
                    : detalle);
            return resultado;
        }
    }
}
