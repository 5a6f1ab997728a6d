/*
 * Sustituto local del servicio de licencias de BELDELOR (CSV público de licencias y registro de
 * strikes), para probar el programa sin el servicio real. Siempre rechaza: el CSV trae solo la
 * cabecera (ningún equipo tiene licencia) y todo strike informado se responde 403 {"ok":false}.
 *
 * Uso:   java stubs/ServidorLicenciasStandIn.java <puerto>     (0 = un puerto libre)
 * Luego: java -Dbeldelor.licencias.url=http://127.0.0.1:<puerto> ...
 * Escucha solo en 127.0.0.1 e imprime "PUERTO <n>" al quedar listo.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ServidorLicenciasStandIn {

    private static final String CABECERA_CSV = "CUI_INDEX,TOKEN,ESTADO,VP_MAPA,MD_REPORTE,TIPO_LIC,MD_FORENSE\r\n";

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/licencias.csv", ex -> {
            ex.getRequestBody().readAllBytes();
            responder(ex, 200, "text/csv; charset=UTF-8", CABECERA_CSV);
        });
        servidor.createContext("/strikes", ex -> {
            ex.getRequestBody().readAllBytes();
            responder(ex, 403, "application/json; charset=UTF-8", "{\"ok\":false,\"error\":\"rechazado\"}");
        });
        servidor.start();
        System.out.println("PUERTO " + servidor.getAddress().getPort());
        System.out.flush();
    }

    private static void responder(HttpExchange ex, int estado, String tipo, String cuerpo) throws IOException {
        byte[] datos = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
    }
}
