package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.ResultadoGeneracionPaqueteForense;
import Modelo.SesionModoForense;
import Modelo.SolicitudGeneracionPaqueteForense;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Paquete forense de una sesión cerrada, como lo emite btnGenerarReporteForense: el ZIP lleva el
 * informe PDF (GeneradorInformeForensePDF) con los datos de la sesión.
 */
class ServicioGeneracionPaqueteForenseTest {

    @TempDir
    Path carpeta;

    @Test
    void elPaqueteDeUnaSesionCerradaLlevaElInformeConLosDatosDeLaSesion() throws Exception {
        String homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", carpeta.toString());
        try {
            generarYLeerElPaquete();
        } finally {
            System.setProperty("user.home", homeOriginal);
        }
    }

    private void generarYLeerElPaquete() throws Exception {
        ConexionSQLite.establecerModoConsultaHistoricaForense(false);
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        byte[] secreto = "INSTALACION-A".getBytes(StandardCharsets.UTF_8);
        ServicioModoForense modo = new ServicioModoForense(new ServicioModoForense.IdentidadContinuidad() {
            public String obtenerIdInstalacion() { return "INSTALACION-A"; }
            public String calcularHmac(String c) { return ServicioIdentidadInstalacionForense.calcularHmacSha256(secreto, c); }
            public boolean verificarHmac(String c, String f) {
                return MessageDigest.isEqual(calcularHmac(c).getBytes(StandardCharsets.US_ASCII),
                        f.getBytes(StandardCharsets.US_ASCII));
            }
        });
        SesionModoForense datos = new SesionModoForense();
        datos.setOperadorNombreApellido("Ana Pérez");
        datos.setOperadorCorreo("ana@ejemplo.org");
        datos.setNumeroCausaExpediente("CAUSA 12/2026");
        modo.iniciarNuevaSesion(datos);
        SesionModoForense cerrada = modo.finalizarSesionActivaParaReporte("Cierre para el paquete.");

        ServicioGeneracionPaqueteForense servicio = new ServicioGeneracionPaqueteForense();
        assertEquals(cerrada.getIdSesion(), servicio.obtenerUltimaSesionCerradaPendienteReporte().getIdSesion());
        SolicitudGeneracionPaqueteForense solicitud = new SolicitudGeneracionPaqueteForense();
        solicitud.setIdSesion(cerrada.getIdSesion());
        solicitud.setArchivoZipDestino(carpeta.resolve("paquete.zip").toFile());
        solicitud.setIncluirDatasetFinal(true);
        solicitud.setIncluirRevisiones(true);
        solicitud.setIncluirExportaciones(true);
        ResultadoGeneracionPaqueteForense r = servicio.generar(solicitud);

        assertTrue(r.isExitoso(), r.getMensaje());
        byte[] pdf = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(r.getArchivoZip().toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith("01_INFORME/Informe_Forense_BELDELOR.pdf")) pdf = leer(zip);
            }
        }
        assertTrue(pdf != null, "el ZIP no lleva el informe");
        String texto;
        try (PDDocument doc = PDDocument.load(pdf)) {
            texto = new PDFTextStripper().getText(doc);
        }
        assertTrue(texto.contains(cerrada.getUuidSesion()), "uuid de la sesión");
        assertTrue(texto.contains("CAUSA 12/2026"), "causa");
        assertTrue(texto.contains("Ana Pérez"), "operador");
        assertTrue(texto.contains(cerrada.getHashDatasetFinal()), "hash final del dataset");
        assertEquals(null, servicio.obtenerUltimaSesionCerradaPendienteReporte(), "la emisión ya no queda pendiente");
    }

    private static byte[] leer(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
