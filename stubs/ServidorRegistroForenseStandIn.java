/*
 * Sustituto local de la aplicación web que registra los reportes forenses de BELDELOR
 * (License.RegistroReporteForenseClient). Recibe por POST /exec el JSON del reporte, lo registra
 * (lo anota en la salida y, si se indica, agrega una línea al archivo de registro) y responde con
 * los campos que lee el cliente: ok, codigo, mensaje, estado_registro, estado_correo, request_id
 * (identificador propio de este servidor), uuid_reporte, id_registro_remoto (propio, correlativo)
 * y fecha_hora_servidor (hora de este servidor). No envía correo: estado_correo es NO_ENVIADO.
 * Un UUID_REPORTE ya registrado se responde con los identificadores de su primer registro y
 * codigo YA_REGISTRADO; un pedido sin UUID_REPORTE, con 400 y estado NO_REGISTRADO.
 *
 * Uso:   java stubs/ServidorRegistroForenseStandIn.java <puerto> [<registro.jsonl>]   (0 = un puerto libre)
 * Luego: java -Dbeldelor.registro.url=http://127.0.0.1:<puerto>/exec ...
 * Escucha solo en 127.0.0.1 e imprime "PUERTO <n>" al quedar listo, y luego una línea
 * "REGISTRO <request_id> <id_registro_remoto> <uuid_reporte>" por cada reporte registrado.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorRegistroForenseStandIn {

    private static final ZoneId ZONA = ZoneId.of("America/Argentina/Buenos_Aires");
    /** Registro ya hecho por UUID_REPORTE: request_id, id_registro_remoto, fecha_hora_servidor. */
    private static final Map<String, String[]> REGISTRADOS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path archivo = args.length > 1 ? Path.of(args[1]) : null;
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/exec", ex -> {
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String uuidReporte = campo(cuerpo, "UUID_REPORTE");
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/exec")
                    || uuidReporte.isBlank()) {
                responder(ex, 400, "{\"ok\":false,\"codigo\":\"SOLICITUD_INVALIDA\","
                        + "\"mensaje\":\"Se espera un POST JSON con UUID_REPORTE.\","
                        + "\"estado_registro\":\"NO_REGISTRADO\",\"estado_correo\":\"NO_ENVIADO\"}");
                return;
            }
            String[] registro;
            boolean nuevo;
            synchronized (REGISTRADOS) {
                registro = REGISTRADOS.get(uuidReporte);
                nuevo = registro == null;
                if (nuevo) {
                    registro = new String[]{UUID.randomUUID().toString(),
                            String.format("REG-%06d", REGISTRADOS.size() + 1),
                            OffsetDateTime.now(ZONA).toString()};
                    REGISTRADOS.put(uuidReporte, registro);
                    if (archivo != null) {
                        Files.writeString(archivo, cuerpo.replace("\r", "").replace("\n", "") + "\n",
                                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    System.out.println("REGISTRO " + registro[0] + " " + registro[1] + " " + uuidReporte);
                    System.out.flush();
                }
            }
            responder(ex, 200, "{\"ok\":true,"
                    + "\"codigo\":\"" + (nuevo ? "REGISTRADO" : "YA_REGISTRADO") + "\","
                    + "\"mensaje\":\"" + (nuevo ? "Reporte registrado por el servidor local." : "El reporte ya estaba registrado.")
                    + " No se envía correo.\","
                    + "\"estado_registro\":\"REGISTRADO\","
                    + "\"estado_correo\":\"NO_ENVIADO\","
                    + "\"request_id\":\"" + registro[0] + "\","
                    + "\"id_registro_remoto\":\"" + registro[1] + "\","
                    + "\"uuid_reporte\":\"" + uuidReporte + "\","
                    + "\"fecha_hora_servidor\":\"" + registro[2] + "\"}");
        });
        servidor.start();
        System.out.println("PUERTO " + servidor.getAddress().getPort());
        System.out.flush();
    }

    /** Valor de texto de la clave en el JSON recibido, tal como viene escapado; "" si falta. */
    private static String campo(String json, String clave) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(clave) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        return m.find() ? m.group(1).trim() : "";
    }

    private static void responder(HttpExchange ex, int estado, String json) throws IOException {
        byte[] datos = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(estado, datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
    }
}
