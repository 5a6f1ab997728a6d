/*
 * Builds synthetic star-shaped relational networks of 70, 300 and 649 nodes and renders each
 * through GeneradorGraficosAnalisis with a requested size of 1180x680. Each render must come out
 * at least as large as a per-size minimum and keep one node region per node. The densest render is
 * checked further: the radii of one leaf and of the common contact are checked, and it is loaded
 * into a PanelImagenZoomable to capture a documentary PNG. The resolution declared in that PNG's
 * pHYs chunk is then parsed and checked. Checks run in sequence, and the first failure throws
 * IllegalStateException and ends main.
 */
package Testing.Redes;

import Herramientas.GeneradorGraficosAnalisis;
import Herramientas.GeneradorGraficosAnalisis.RenderRedRelacionalInteractiva;

import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public final class Prueba_005_CalidadAdaptativaRedRelacional_V751 {

    public static void main(String[] args) throws Exception {
        comprobarPerfil(70, 1500, 980);
        comprobarPerfil(300, 3400, 2400);
        // Only the 649-node render is kept, because the radius, PNG and resolution checks below
        // all run against the densest layout.
        RenderRedRelacionalInteractiva denso = comprobarPerfil(649, 5600, 4000);
        // "C:2617000001" is the first leaf construirRed generates: secuencia starts at 1 and
        // "2617%06d" formats it as 2617000001.
        RegionNodoRedRelacionalVisual hoja = buscar(denso.getRegionesNodos(), "C:2617000001");
        exigir(hoja != null && hoja.getRadio() >= 44,
                "Una hoja numérica densa debe reservar radio legible; radio=" + (hoja == null ? -1 : hoja.getRadio()));
        // This key belongs to the common contact, which construirRed adds only when cantidad >= 4.
        // It has two exclusive contacts hanging from it, so its region must not be reported as a
        // leaf.
        RegionNodoRedRelacionalVisual verde = buscar(denso.getRegionesNodos(), "C:2617999999");
        exigir(verde != null && !verde.isHoja() && verde.getRadio() >= 46,
                "El contacto común interno debe conservar espacio para su número");

        PanelImagenZoomable visor = new PanelImagenZoomable();
        visor.setIcon(denso.getIcono());
        visor.setRegionesNodos(denso.getRegionesNodos());
        byte[] png = visor.capturarVistaDocumentalPng(null);
        exigir(png != null && png.length > 0, "Debe generarse PNG documental");
        int ppm = leerPixelesPorMetroPng(png);
        // 600 dots per inch equals about 23622 pixels per metre (600 / 0.0254), so the threshold
        // of 23600 accepts that value with a small rounding margin.
        exigir(ppm >= 23600,
                "Una red de 649 nodos debe declarar aproximadamente 600 ppp; ppm=" + ppm);
        System.out.println("15CD - CALIDAD ADAPTATIVA RED RELACIONAL: OK 6/6");
        System.out.println("649 nodos -> " + denso.getIcono().getIconWidth()
                + "x" + denso.getIcono().getIconHeight() + " px · pHYs=" + ppm + " px/m");
    }

    /**
     * Builds the network and renders it at the fixed 1180x680 request. The minimum sizes passed in
     * are larger than that request, so the render has to grow with the node count.
     */
    private static RenderRedRelacionalInteractiva comprobarPerfil(int cantidad, int anchoMinimo, int altoMinimo) {
        RedRelacionalIntegradaVisual red = construirRed(cantidad);
        ConfiguracionRedRelacionalVisual cfg = new ConfiguracionRedRelacionalVisual();
        // The contact limit is at least cantidad + 10 and never below 1000. For the three profiles
        // this gives max(1000, 80), max(1000, 310) and max(1000, 659), so the limit is 1000 in
        // every case and stays above the node count.
        cfg.setMaximoContactos(Math.max(1000, cantidad + 10));
        RenderRedRelacionalInteractiva render =
                GeneradorGraficosAnalisis.generarRedRelacionalInteractiva(red, cfg, 1180, 680);
        exigir(render != null && render.getIcono() != null, "Debe generarse el render para " + cantidad + " nodos");
        exigir(render.getIcono().getIconWidth() >= anchoMinimo,
                "Ancho adaptativo insuficiente para " + cantidad + " nodos: " + render.getIcono().getIconWidth());
        exigir(render.getIcono().getIconHeight() >= altoMinimo,
                "Alto adaptativo insuficiente para " + cantidad + " nodos: " + render.getIcono().getIconHeight());
        // The count must equal cantidad exactly, so any node dropped or duplicated by the layout
        // fails here.
        exigir(render.getRegionesNodos().size() == cantidad,
                "Deben conservarse todas las regiones de nodos");
        return render;
    }

    /**
     * Builds a star centred on the subscriber node A:2616222205, whose degree is set to cantidad -
     * 1 (at least 1). When cantidad >= 4, it also adds the common contact linked to the centre and
     * two exclusive contacts linked only to the common contact. Single-edge leaves then fill the
     * network up to cantidad. For 70 nodes this gives 4 fixed nodes and 66 leaves.
     */
    private static RedRelacionalIntegradaVisual construirRed(int cantidad) {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        RedRelacionalIntegradaVisual.Nodo abonado = nodo("A:2616222205", "2616222205",
                RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 2000, Math.max(1, cantidad - 1));
        red.agregarNodo(abonado);
        if (cantidad >= 4) {
            RedRelacionalIntegradaVisual.Nodo comun = nodo("C:2617999999", "2617999999",
                    RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 90, 3);
            red.agregarNodo(comun);
            red.agregarArista(arista("A:2616222205", comun.getClave(), 45));
            RedRelacionalIntegradaVisual.Nodo aux1 = nodo("C:2617888801", "2617888801",
                    RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 8, 1);
            RedRelacionalIntegradaVisual.Nodo aux2 = nodo("C:2617888802", "2617888802",
                    RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 7, 1);
            red.agregarNodo(aux1);
            red.agregarNodo(aux2);
            red.agregarArista(arista(comun.getClave(), aux1.getClave(), 8));
            red.agregarArista(arista(comun.getClave(), aux2.getClave(), 7));
        }
        // This is 1 or 4 depending on the branch above, so the loop adds exactly cantidad minus
        // that many leaves. It adds none when cantidad is 1.
        int existentes = red.getNodos().size();
        int secuencia = 1;
        while (existentes < cantidad) {
            String numero = String.format("2617%06d", secuencia++);
            String clave = "C:" + numero;
            RedRelacionalIntegradaVisual.Nodo hoja = nodo(clave, numero,
                    RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 1 + (secuencia % 25), 1);
            red.agregarNodo(hoja);
            red.agregarArista(arista("A:2616222205", clave, hoja.getEventos()));
            existentes++;
        }
        return red;
    }

    private static RedRelacionalIntegradaVisual.Nodo nodo(String clave, String etiqueta,
            RedRelacionalIntegradaVisual.TipoNodo tipo, int eventos, int grado) {
        RedRelacionalIntegradaVisual.Nodo n = new RedRelacionalIntegradaVisual.Nodo(clave, etiqueta, tipo);
        n.setEventos(eventos);
        n.setGrado(grado);
        return n;
    }

    /**
     * Every edge uses the same type, direction and label. Only the endpoints and the event count
     * vary, and that count is passed twice, followed by 0.
     */
    private static RedRelacionalIntegradaVisual.Arista arista(String a, String b, int eventos) {
        return new RedRelacionalIntegradaVisual.Arista(a, b,
                RedRelacionalIntegradaVisual.TipoArista.CONTACTO, eventos, eventos, 0,
                RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE, "Prueba 15CD");
    }

    /**
     * Linear scan that skips null entries and returns the first region whose key matches, or null.
     * Callers fold the null case into their own checks.
     */
    private static RegionNodoRedRelacionalVisual buscar(List<RegionNodoRedRelacionalVisual> regiones, String clave) {
        for (RegionNodoRedRelacionalVisual r : regiones) {
            if (r != null && clave.equals(r.getClave())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Parses the image metadata as the native PNG tree and returns the X-axis pixels-per-unit of
     * the pHYs node. It returns 0 when the chunk is absent, which then fails the 600 ppi check.
     */
    private static int leerPixelesPorMetroPng(byte[] png) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(png))) {
            // Takes the first registered PNG reader; next() throws NoSuchElementException if the
            // runtime has none.
            ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
            try {
                // ignoreMetadata must stay false, otherwise the reader may skip the ancillary
                // chunks and the pHYs node would not be available.
                reader.setInput(in, true, false);
                IIOMetadata metadata = reader.getImageMetadata(0);
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_png_1.0");
                for (int indice = 0; indice < root.getLength(); indice++) {
                    if ("pHYs".equals(root.item(indice).getNodeName())) {
                        IIOMetadataNode n = (IIOMetadataNode) root.item(indice);
                        return Integer.parseInt(n.getAttribute("pixelsPerUnitXAxis"));
                    }
                }
                return 0;
            } finally {
                // The reader is disposed before try-with-resources closes the stream it was
                // reading.
                reader.dispose();
            }
        }
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
