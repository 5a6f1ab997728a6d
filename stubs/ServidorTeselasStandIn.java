/*
 * Sustituto local de los servidores de teselas del mapa de BELDELOR (OpenStreetMap y Argenmap del
 * IGN), para usar la Vista Previa sin acceso a esos servidores. Dibuja cada tesela que se le pide:
 * un PNG de 256 px con una cuadrícula y el texto z/x/y de la ruta (para Argenmap, que usa TMS, la
 * fila es la del pedido, contada desde el sur, y se muestra también la capa).
 *
 * Uso:   java stubs/ServidorTeselasStandIn.java <puerto>     (0 = un puerto libre)
 * Luego: java -Dbeldelor.teselas.url=http://127.0.0.1:<puerto> ...
 * Escucha solo en 127.0.0.1 e imprime "PUERTO <n>" al quedar listo.
 * Responde 404 a toda ruta que no termine en /z/x/y.png.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ServidorTeselasStandIn {

    private static final Pattern RUTA = Pattern.compile("^(.*?)/?(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final int TAMANO = 256;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", ServidorTeselasStandIn::atender);
        servidor.start();
        System.out.println("PUERTO " + servidor.getAddress().getPort());
        System.out.flush();
    }

    private static void atender(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        Matcher m = RUTA.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches()) {
            responder(ex, 404, "text/plain; charset=UTF-8", "sin tesela".getBytes("UTF-8"));
            return;
        }
        String capa = m.group(1).replaceAll(".*/", "").replace("%3A", ":");
        byte[] png = dibujar(m.group(2) + "/" + m.group(3) + "/" + m.group(4), capa);
        responder(ex, 200, "image/png", png);
    }

    /**
     * Every tile is drawn locally as a plain grid with its z/x/y label, so unlike real
     * OpenStreetMap or Argenmap tiles it carries no map content.
     */
    private static byte[] dibujar(String zxy, String capa) throws IOException {
        BufferedImage img = new BufferedImage(TAMANO, TAMANO, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(238, 241, 234));
            g.fillRect(0, 0, TAMANO, TAMANO);
            g.setColor(new Color(214, 220, 208));
            for (int i = 32; i < TAMANO; i += 32) {
                g.drawLine(i, 0, i, TAMANO);
                g.drawLine(0, i, TAMANO, i);
            }
            g.setColor(new Color(150, 160, 145));
            g.setStroke(new BasicStroke(2f));
            g.drawRect(1, 1, TAMANO - 2, TAMANO - 2);
            g.setColor(new Color(70, 80, 70));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            g.drawString(zxy, 16, TAMANO / 2);
            if (!capa.isEmpty()) {
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
                g.drawString(capa, 16, TAMANO / 2 + 20);
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        ImageIO.write(img, "png", salida);
        return salida.toByteArray();
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
