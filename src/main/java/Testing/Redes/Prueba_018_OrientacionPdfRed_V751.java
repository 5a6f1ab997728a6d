/*
 * Exports a synthetic network PNG and a one-row fundamento document through the PDF exporter into
 * a temporary directory, then reopens the file with PDFBox to check page orientation and the
 * embedded raster. The first page must be landscape and must hold an image cropped from the
 * 1600x1342 source that is wider than tall, and every later page must be portrait. Failures throw
 * AssertionError, and on success the PDF path is printed and the file stays on disk.
 */
package Testing.Redes;

import Herramientas.ExportadorPdfRedRelacionalVisual;

import Modelo.Analisis.DocumentoFundamentoRedRelacional;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public final class Prueba_018_OrientacionPdfRed_V751 {

    public static void main(String[] args) throws Exception {
        byte[] png = crearRasterSimilarRedReal();
        DocumentoFundamentoRedRelacional fundamento = crearFundamento();
        // These context values are only passed to the exporter; none of the checks below reads
        // them back from the PDF.
        ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto = new ExportadorPdfRedRelacionalVisual.ContextoDocumento();
        contexto.setIdDocumento("Red-Relacional-PRUEBA-5H1");
        contexto.setIdAnalisis("AN-5H1-001");
        contexto.setUniverso("Llamadas, SMS y GPRS");
        contexto.setCantidadNodos(25);
        contexto.setCantidadRelaciones(49);
        contexto.setCantidadHojas(9);
        contexto.setCantidadAbonadosAnalizados(5);
        contexto.setPosicionAjustadaManualmente(true);

        Path dir = Files.createTempDirectory("BELDELOR-HF40-5H1-");
        Path pdf = dir.resolve("red_mixta.pdf");
        ExportadorPdfRedRelacionalVisual.exportar(png, pdf.toFile(), contexto, fundamento);

        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            comprobar(doc.getNumberOfPages() >= 2, "Debe existir página de gráfico y al menos una página de fundamento.");

            PDPage grafico = doc.getPage(0);
            comprobar(grafico.getMediaBox().getWidth() > grafico.getMediaBox().getHeight(),
                    "La página del gráfico debe ser A4 apaisada.");

            // The loop starts at index 1 because page 0 is the landscape chart, and the message
            // reports page numbers counted from 1.
            for (int i = 1; i < doc.getNumberOfPages(); i++) {
                PDPage anexo = doc.getPage(i);
                comprobar(anexo.getMediaBox().getHeight() > anexo.getMediaBox().getWidth(),
                        "Las páginas documentales posteriores deben ser A4 verticales. Página: " + (i + 1));
            }

            // Only the first image XObject in page 0's resources is examined, and null means the
            // page holds no image resource at all.
            PDImageXObject imagen = primeraImagen(grafico);
            comprobar(imagen != null, "La página apaisada debe contener el raster de la RED.");
            // This passes if cropping shrank either dimension of the 1600x1342 source, so the
            // exporter does not have to trim both.
            comprobar(imagen.getWidth() < 1600 || imagen.getHeight() < 1342,
                    "El PDF debe quitar márgenes visuales vacíos del raster, sin recalcular la RED.");
            // The drawn content spans about x 180..1320 and y 310..870, roughly 1140 by 560
            // pixels, so a crop to the content stays clearly wider than tall.
            comprobar(imagen.getWidth() > imagen.getHeight(),
                    "El encuadre del raster debe priorizar la lectura horizontal de la RED.");
        }

        System.out.println("HF40 PARTE 5H1 - ORIENTACIÓN PDF RED: OK");
        System.out.println(pdf.toAbsolutePath());
    }

    private static byte[] crearRasterSimilarRedReal() throws Exception {
        // The RGB type with a full white fill gives an opaque background, so the only non-white
        // pixels are the blue three-node triangle and the green spokes drawn below.
        BufferedImage img = new BufferedImage(1600, 1342, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(66, 133, 210));
        g.drawLine(220, 650, 700, 350);
        g.drawLine(700, 350, 1320, 650);
        g.drawLine(220, 650, 1280, 870);
        g.fillOval(180, 610, 80, 80);
        g.fillOval(660, 310, 80, 80);
        g.fillOval(1240, 610, 80, 80);
        g.setColor(new Color(56, 154, 105));
        // Eight green nodes fan out from (700, 350): x steps by 55 from 760 to 1145, and i % 3
        // cycles y through 500, 580 and 660.
        for (int i = 0; i < 8; i++) {
            int x = 760 + i * 55;
            int y = 500 + (i % 3) * 80;
            g.drawLine(700, 350, x, y);
            g.fillOval(x - 20, y - 20, 40, 40);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static DocumentoFundamentoRedRelacional crearFundamento() {
        DocumentoFundamentoRedRelacional d = new DocumentoFundamentoRedRelacional();
        DocumentoFundamentoRedRelacional.FilaFundamento f = new DocumentoFundamentoRedRelacional.FilaFundamento();
        f.setNumeroRelacion(1);
        f.setEntidadA("X");
        f.setEntidadB("Y");
        f.setClaseRelacion("Indirecta");
        f.setFundamento("Espacio-tiempo");
        f.setCantidad(3L);
        f.setSentido("Sin dirección");
        f.setDetalle("Prueba de disposición documental.");
        d.agregarFundamento(f);
        return d;
    }

    private static PDImageXObject primeraImagen(PDPage pagina) throws Exception {
        for (COSName nombre : pagina.getResources().getXObjectNames()) {
            PDXObject xo = pagina.getResources().getXObject(nombre);
            if (xo instanceof PDImageXObject) {
                return (PDImageXObject) xo;
            }
        }
        return null;
    }

    private static void comprobar(boolean condicion, String detalle) {
        if (!condicion) {
            throw new AssertionError(detalle);
        }
    }
}
