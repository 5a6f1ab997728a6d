/*
 * Builds a 1400x700 network image and a relation-basis document for one indirect relation between
 * X and Y, then exports both into a PDF in a fresh temporary directory. It reloads that PDF with
 * PDFBox and checks three things: the page count, the explanatory and basis phrases in the
 * extracted text, and that the first page holds an image whose size fits the original raster. The
 * first failed check throws an AssertionError. On success the test prints the PDF path, and the
 * file is left on disk so the path can be opened.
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
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

public final class Prueba_012_FundamentoRedPdf_V751 {

    public static void main(String[] args) throws Exception {
        byte[] png = crearRaster();
        DocumentoFundamentoRedRelacional fundamento = crearFundamento();

        // These counters and the manual-position flag describe the network to the exporter;
        // nothing here cross-checks them against the raster or the basis rows.
        ExportadorPdfRedRelacionalVisual.ContextoDocumento contexto
                = new ExportadorPdfRedRelacionalVisual.ContextoDocumento();
        contexto.setIdDocumento("Red-Relacional-PRUEBA-5G2");
        contexto.setIdAnalisis("AN-5G2-001");
        contexto.setUniverso("AMBOS");
        contexto.setTituloDocumento("Red de Relaciones");
        contexto.setCantidadNodos(7);
        contexto.setCantidadRelaciones(1);
        contexto.setCantidadHojas(3);
        contexto.setCantidadAbonadosAnalizados(2);
        contexto.setPosicionAjustadaManualmente(true);

        // The directory is never deleted, so the absolute path printed at the end still points to
        // a readable file.
        Path dir = Files.createTempDirectory("BELDELOR-HF40-5G2-");
        Path pdf = dir.resolve("red_fundamentada.pdf");
        ExportadorPdfRedRelacionalVisual.exportar(png, pdf.toFile(), contexto, fundamento);

        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            comprobar(doc.getNumberOfPages() > 1,
                    "El PDF debe agregar anexo documental del fundamento.");
            // The text is extracted from every page, so each phrase may appear on the first page
            // or in the annex.
            String texto = new PDFTextStripper().getText(doc);
            // Several of these phrases are not supplied by crearFundamento, so they must come from
            // text the exporter writes itself; only "Contactos comunes", "Espacio-tiempo",
            // "Sucesión" and "G:1001" come from the data built below.
            comprobar(texto.contains("CÓMO INTERPRETAR EL FUNDAMENTO"),
                    "Falta la explicación de criterios.");
            comprobar(texto.contains("Lectura sintética de relaciones indirectas"),
                    "Falta la síntesis por relación indirecta.");
            comprobar(texto.contains("la vinculación es indirecta"),
                    "Falta aclarar que el vínculo no es comunicación directa.");
            comprobar(texto.contains("Contactos comunes"),
                    "Falta el fundamento por contactos comunes.");
            comprobar(texto.contains("Espacio-tiempo"),
                    "Falta el fundamento espaciotemporal.");
            // The accented "ó" must survive extraction for this match to succeed.
            comprobar(texto.contains("Sucesión"),
                    "Falta el fundamento por sucesiones.");
            comprobar(texto.contains("no implica por sí sola"),
                    "Falta la cautela interpretativa de sucesiones.");
            comprobar(texto.contains("G:1001"),
                    "Falta la referencia persistente G:id_evento.");
            // With 1400x700 the accepted image is 700 to 1400 pixels wide and 245 to 700 high, so
            // a downscaled embedding passes but an upscaled or heavily cropped one fails.
            comprobar(contieneRasterEncuadrado(doc, 1400, 700),
                    "La primera página no conserva el contenido de la RED "
                    + "en el encuadre documental.");
        }

        System.out.println("HF40 PARTE 5G2 - PDF FUNDAMENTADO DE RED: OK");
        System.out.println(pdf.toAbsolutePath());
    }

    private static byte[] crearRaster() throws Exception {
        BufferedImage img = new BufferedImage(
                1400, 700, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        // The lines join the circle centres (160,350), (700,160) and (1180,390); they are drawn
        // before the circles so the discs cover the line ends.
        g.drawLine(160, 350, 700, 160);
        g.drawLine(700, 160, 1180, 390);
        g.setColor(Color.BLUE);
        g.fillOval(120, 310, 80, 80);
        g.fillOval(660, 120, 80, 80);
        g.fillOval(1140, 350, 80, 80);
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static DocumentoFundamentoRedRelacional crearFundamento() {
        DocumentoFundamentoRedRelacional d
                = new DocumentoFundamentoRedRelacional();
        d.setIdDocumento("Red-Relacional-PRUEBA-5G2");
        d.setIdAnalisis("AN-5G2-001");
        d.setUniverso("AMBOS");

        // All five rows belong to relation 1, and each differs only in basis name, count and
        // detail text.
        agregar(d, "Contactos comunes", 3,
                "Comparten terceras entidades o contrapartes.");
        agregar(d, "Espacio", 2,
                "Actividad asociada a una misma celda o cobertura compatible.");
        agregar(d, "Tiempo", 4,
                "Actividad dentro de la ventana temporal configurada.");
        agregar(d, "Espacio-tiempo", 2,
                "Coincidencia de los criterios espacial y temporal.");
        agregar(d, "Sucesión", 5,
                "Actividad consecutiva dentro de la ventana configurada.");

        // This reference row ties the "Espacio-tiempo" basis of relation 1 to event G:1001, which
        // each basis row also lists.
        DocumentoFundamentoRedRelacional.FilaReferencia r
                = new DocumentoFundamentoRedRelacional.FilaReferencia();
        r.setNumeroRelacion(1);
        r.setFundamento("Espacio-tiempo");
        r.setReferencia("G:1001");
        r.setOrigen("GENERAL");
        r.setMomento("23/09/2026 14:53:22");
        r.setTipoTrafico("LLAMADA");
        r.setNumeroA("X");
        r.setNumeroB("Y");
        r.setCelda("CELDA-001");
        d.agregarReferencia(r);
        return d;
    }

    /**
     * Fixes relation number 1, entities X and Y, class "Indirecta", direction and the single
     * reference G:1001, so every row describes the same pair.
     */
    private static void agregar(DocumentoFundamentoRedRelacional d,
            String fundamento, long cantidad, String detalle) {
        DocumentoFundamentoRedRelacional.FilaFundamento f
                = new DocumentoFundamentoRedRelacional.FilaFundamento();
        f.setNumeroRelacion(1);
        f.setEntidadA("X");
        f.setEntidadB("Y");
        f.setClaseRelacion("Indirecta");
        f.setFundamento(fundamento);
        f.setCantidad(cantidad);
        f.setSentido("X <-> Y");
        f.setDetalle(detalle);
        f.agregarReferencia("G:1001");
        d.agregarFundamento(f);
    }

    private static boolean contieneRasterEncuadrado(
            PDDocument doc,
            int anchoOriginal,
            int altoOriginal) throws Exception {
        // Only page 0's resources are scanned, and the method returns on the first image it meets,
        // so later images are never measured; non-image XObjects are skipped, and a page with no
        // image yields false.
        for (COSName nombre
                : doc.getPage(0).getResources().getXObjectNames()) {
            PDXObject xo
                    = doc.getPage(0).getResources().getXObject(nombre);
            if (xo instanceof PDImageXObject imagen) {
                int w = imagen.getWidth();
                int h = imagen.getHeight();
                // For example, a 1000x500 embedding passes (1000 ≥ 700, 500 ≥ 245), while 600x500
                // fails on width.
                return w > 0
                        && h > 0
                        && w <= anchoOriginal
                        && h <= altoOriginal
                        && w >= Math.round(anchoOriginal * 0.50f)
                        && h >= Math.round(altoOriginal * 0.35f);
            }
        }
        return false;
    }

    /**
     * This is an explicit throw, so it fails even when JVM assertions are disabled.
     */
    private static void comprobar(boolean condicion, String detalle) {
        if (!condicion) {
            throw new AssertionError(detalle);
        }
    }
}
