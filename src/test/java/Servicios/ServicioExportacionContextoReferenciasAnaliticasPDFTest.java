/*
 * Exports the PDF of an explicit set of analytic references and checks where the exhaustive XLSX
 * takes over. A single base with 64 unassigned call events is built once for the class. Each test
 * asks for the first N events by id, under a result configured for the calls, SMS and GPRS
 * universe with the unassigned context on. With two references the PDF lists them exactly; with 61
 * it becomes a synthesis that stops at the 60th and points to an XLSX with every reference.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.EventoCeldaDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.EventoCelda;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioExportacionContextoReferenciasAnaliticasPDFTest {

    @TempDir
    static Path carpeta;

    /** A fresh local base without forensic session, with 64 unassigned call events. */
    static final List<Integer> IDS = new ArrayList<>();

    @BeforeAll
    static void baseLocal() {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        EventoCeldaDAO dao = new EventoCeldaDAO();
        for (int i = 0; i < 64; i++) {
            EventoCelda e = new EventoCelda();
            e.setOrden(i + 1);
            e.setIdCelda("722-07-1000-" + i);
            e.setOrigen("1150000001");
            e.setDestino("1150000002");
            // Minutes wrap at 60, so i = 61 gives 10:01:00, and events 60 to 63 repeat the times
            // of the first four.
            e.setInicio(String.format("01/03/2026 10:%02d:00", i % 60));
            e.setModoOperacion("LLAMADAS");
            e.setLatitud("-34.6");
            e.setLongitud("-58.4");
            dao.insertar(e);
            IDS.add(e.getIdEvento());
        }
    }

    /**
     * A result that carries only its configuration, which is all the exporter gets besides the
     * references.
     */
    static ResultadoAnalisisUnificado resultado() {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.LLAMADAS_SMS_GPRS);
        ContextoSinAsignarAnalitico.establecer(c, true);
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        r.setConfiguracion(c);
        return r;
    }

    /**
     * References the first cantidad stored events by their persistent ids, in insertion order.
     */
    static ConsultaReferenciasContextualesAnaliticas consulta(int cantidad) {
        List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();
        for (int i = 0; i < cantidad; i++) {
            ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
            ref.setIdEvento(IDS.get(i).longValue());
            refs.add(ref);
        }
        return ConsultaReferenciasContextualesAnaliticas.explicitas("Prueba", "Referencias elegidas", refs);
    }

    static String texto(File pdf) throws Exception {
        try (PDDocument d = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(d);
        }
    }

    @Test
    void elPdfDocumentaExactamenteLasReferenciasDadas() throws Exception {
        // The destination has no extension, so the test reads back whatever file the result
        // reports rather than assuming this path.
        ServicioExportacionContextoReferenciasAnaliticasPDF.Resultado r = new ServicioExportacionContextoReferenciasAnaliticasPDF()
                .exportar(resultado(), consulta(2), carpeta.resolve("contexto").toFile());

        assertEquals(2L, r.getReferencias());
        assertFalse(r.isPdfSintetico());
        assertFalse(r.tieneXlsxAsociado());
        String texto = texto(r.getArchivo());
        assertTrue(texto.contains("ID persistente: G:" + IDS.get(0)), texto);
        assertTrue(texto.contains("ID persistente: G:" + IDS.get(1)));
        // The trailing space limits the check to that exact id rather than any longer id it is a
        // prefix of.
        assertFalse(texto.contains("G:" + IDS.get(2) + " "));
    }

    /** From the 61st reference the PDF is a synthesis and the exhaustive XLSX is emitted with it. */
    @Test
    void desdeLaReferencia61SeEmiteElXlsxExhaustivo() throws Exception {
        ServicioExportacionContextoReferenciasAnaliticasPDF.Resultado r = new ServicioExportacionContextoReferenciasAnaliticasPDF()
                .exportar(resultado(), consulta(61), carpeta.resolve("sintetico.pdf").toFile());

        assertTrue(r.isPdfSintetico());
        assertTrue(r.getArchivoXlsx().isFile());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(r.getArchivoXlsx()))) {
            // getLastRowNum is zero-based, so 61 means 62 rows, consistent with a header row plus
            // one row per reference.
            assertEquals(61, wb.getSheet("REFERENCIAS").getLastRowNum());
        }
        String texto = texto(r.getArchivo());
        assertTrue(texto.contains("DETALLE EXHAUSTIVO ASOCIADO"));
        assertTrue(texto.contains("G:" + IDS.get(59)));
        // The 60th reference, index 59, is the last one listed; the 61st is left to the XLSX.
        assertFalse(texto.contains("G:" + IDS.get(60) + " "));
    }
}
