/*
 * Sustituto local de las hojas publicadas que BELDELOR lee como CSV: el catálogo de versiones
 * (ServicioCatalogoVersionesBeldelor, política de vigencia y diálogo de actualizaciones) y la hoja
 * de avisos remotos de la ventana principal. Sirve los archivos que se le indican, releídos en cada
 * pedido, así un cambio en el archivo se ve en la consulta siguiente.
 *   GET /catalogo.csv -> <catalogo.csv>  (NOMENCLADOR,DENOMINACION,PUBLICADA[,VIGENTE,FECHA,NOVEDADES,URL_DESCARGA,SHA256])
 *   GET /avisos.csv   -> <avisos.csv>    (fila 1 encabezados; fila 2: estado,color,texto,aplica,version)
 * Un archivo no indicado, o una ruta desconocida, responde 404.
 *
 * Uso:   java stubs/ServidorCatalogoAvisosStandIn.java <puerto> <catalogo.csv> [<avisos.csv>]   (0 = un puerto libre)
 *        (ejemplos: stubs/catalogo-versiones.csv y stubs/avisos.csv)
 * Luego: java -Dbeldelor.catalogo.url=http://127.0.0.1:<puerto>/catalogo.csv
 *             -Dbeldelor.avisos.url=http://127.0.0.1:<puerto>/avisos.csv ...
 * Escucha solo en 127.0.0.1 e imprime "PUERTO <n>" al quedar listo.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServidorCatalogoAvisosStandIn {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Uso: java stubs/ServidorCatalogoAvisosStandIn.java <puerto> <catalogo.csv> [<avisos.csv>]");
            System.exit(2);
        }
        int puerto = Integer.parseInt(args[0]);
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servir(servidor, "/catalogo.csv", Path.of(args[1]));
        servir(servidor, "/avisos.csv", args.length > 2 ? Path.of(args[2]) : null);
        servidor.start();
        System.out.println("PUERTO " + servidor.getAddress().getPort());
        System.out.flush();
    }

    private static void servir(HttpServer servidor, String ruta, Path archivo) {
        servidor.createContext(ruta, ex -> {
            ex.getRequestBody().readAllBytes();
            if (archivo == null || !ex.getRequestURI().getPath().equals(ruta) || !Files.isRegularFile(archivo)) {
                responder(ex, 404, "text/plain; charset=UTF-8", "no encontrado".getBytes());
                return;
            }
            responder(ex, 200, "text/csv; charset=UTF-8", Files.readAllBytes(archivo));
        });
    }

    private static void responder(HttpExchange ex, int estado, String tipo, byte[] datos) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
    }
}
