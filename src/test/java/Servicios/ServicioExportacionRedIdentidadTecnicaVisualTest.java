/*
 * Exports the technical-identity network image as a PDF through
 * ServicioExportacionRedIdentidadTecnicaVisual, reusing the three-link result built by
 * ServicioExportacionRedIdentidadTecnicaXLSXVisualTest. The success case checks the backup XLSX
 * named after the PDF, the reported hash of the visual file and the batch UUID written into the
 * PDF metadata. The failure case passes bytes that are not an image and expects neither the PDF
 * nor its backup to remain.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioExportacionRedIdentidadTecnicaVisualTest {

    @TempDir
    static Path carpeta;

    /** A fresh local base with no forensic session, so exports are not registered. */
    @BeforeAll
    static void baseLocal() {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
    }

    @Test
    void elPdfYSuRespaldoXlsxSalenComoUnLote() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 400x300 PNG is enough; only its bytes are handed to the exporter.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        File visual = carpeta.resolve("RED.pdf").toFile();

        ServicioExportacionRedIdentidadTecnicaVisual.Resultado r = new ServicioExportacionRedIdentidadTecnicaVisual()
                .exportar(ServicioExportacionRedIdentidadTecnicaXLSXVisualTest.resultado(), png.toByteArray(), visual,
                        ServicioExportacionRedIdentidadTecnicaVisual.Formato.PDF, new ConfiguracionRedIdentidadTecnicaVisual());

        // RED.pdf gives RED_RESPALDO.xlsx in the same folder: the extension is replaced and
        // _RESPALDO is added to the base name.
        assertEquals(carpeta.resolve("RED_RESPALDO.xlsx").toFile().getAbsoluteFile(), r.getRespaldoXlsx());
        assertTrue(r.getRespaldoXlsx().isFile());
        // The hash is recomputed from the written file with the XLSX service's sha256, so the
        // reported value must match the final PDF bytes.
        assertEquals(ServicioExportacionRedIdentidadTecnicaXLSXVisual.sha256(visual), r.getShaVisual());
        try (PDDocument pdf = PDDocument.load(visual)) {
            // The UUID_LOTE custom metadata entry ties the PDF to the batch UUID reported with its
            // backup.
            assertEquals(r.getUuidLote(), pdf.getDocumentInformation().getCustomMetadataValue("UUID_LOTE"));
        }
    }

    @Test
    void unPdfQueNoSePuedeGenerarNoDejaElRespaldoXlsx() {
        File visual = carpeta.resolve("FALLIDA.pdf").toFile();
        // Four bytes that cannot be decoded as an image make the PDF step throw.
        byte[] noEsImagen = {1, 2, 3, 4};

        assertThrows(Exception.class, () -> new ServicioExportacionRedIdentidadTecnicaVisual().exportar(
                ServicioExportacionRedIdentidadTecnicaXLSXVisualTest.resultado(), noEsImagen, visual,
                ServicioExportacionRedIdentidadTecnicaVisual.Formato.PDF, new ConfiguracionRedIdentidadTecnicaVisual()));

        // After the failure neither file may remain, so the PDF and its backup are produced
        // together or not at all.
        assertFalse(visual.exists());
        assertFalse(carpeta.resolve("FALLIDA_RESPALDO.xlsx").toFile().exists());
    }
}
