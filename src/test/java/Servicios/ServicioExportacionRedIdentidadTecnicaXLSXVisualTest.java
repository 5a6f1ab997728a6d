/*
 * Builds a three-link technical-identity result, pages it with
 * ServicioBusquedaPaginadaRedIdentidadTecnicaVisual and exports one page to XLSX through
 * ServicioExportacionRedIdentidadTecnicaXLSXVisual. The workbook is then reopened to check one
 * NODOS row per distinct line or technical value and one VÍNCULOS row per link. The static vinculo
 * and resultado helpers are package-visible, so ServicioExportacionRedIdentidadTecnicaVisualTest
 * builds its network from the same data. The static temporary folder and the base prepared in
 * @BeforeAll serve every test in the class.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.Analisis.ConfiguracionRedIdentidadTecnicaVisual;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioExportacionRedIdentidadTecnicaXLSXVisualTest {

    @TempDir
    static Path carpeta;

    /** A fresh local base with no forensic session, so exports are not registered. */
    @BeforeAll
    static void baseLocal() {
        // The folder is static so that @BeforeAll can use it, and user.home is moved before the
        // base is prepared.
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
    }

    /**
     * Each link joins a technical value of a given type to an entity key, with a record count of 2
     * that the last assertion reads back as 2.0.
     */
    static ResultadoVinculoIdentidadTecnicaUnificada vinculo(TipoIdentidadTecnicaUnificada tipo, String valor, String linea) {
        ResultadoVinculoIdentidadTecnicaUnificada v = new ResultadoVinculoIdentidadTecnicaUnificada();
        v.setTipo(tipo);
        v.setValorTecnico(valor);
        v.setClaveEntidad(linea);
        v.setRegistros(2);
        return v;
    }

    /** Two lines sharing one IMEI, and one of them with an IMSI: 4 nodes, 3 links. */
    static ResultadoAnalisisUnificado resultado() {
        ResultadoIdentidadTecnicaUnificada t = new ResultadoIdentidadTecnicaUnificada();
        // The IMEI is listed for both lines, so it gives one node but two links. The IMSI adds one
        // more node and link, for a total of 4 nodes and 3 links.
        t.setVinculos(List.of(
                vinculo(TipoIdentidadTecnicaUnificada.IMEI, "356000000000011", "1150000001"),
                vinculo(TipoIdentidadTecnicaUnificada.IMEI, "356000000000011", "1150000002"),
                vinculo(TipoIdentidadTecnicaUnificada.IMSI, "722000000000099", "1150000001")));
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        r.setIdentidadTecnica(t);
        return r;
    }

    @Test
    void elXlsxDeLaPaginaTieneUnaFilaPorNodoYUnaPorVinculo() throws Exception {
        ResultadoAnalisisUnificado resultado = resultado();
        ConfiguracionRedIdentidadTecnicaVisual cfg = new ConfiguracionRedIdentidadTecnicaVisual();
        // Arguments 1, 8, an empty string and true select the page that is exported. With only
        // four nodes, the assertions expect that page to hold the whole network.
        ServicioPaginacionRedIdentidadTecnicaVisual.Pagina pagina = new ServicioBusquedaPaginadaRedIdentidadTecnicaVisual()
                .buscarYPaginar(resultado.getIdentidadTecnica(), cfg, 1, 8, "", true).getPagina();
        File destino = carpeta.resolve("IDENTIDADES_TECNICAS_P01.xlsx").toFile();

        ServicioExportacionRedIdentidadTecnicaXLSXVisual.Resultado r =
                new ServicioExportacionRedIdentidadTecnicaXLSXVisual().exportarPagina(resultado, cfg, pagina, destino);

        // Three links go in and three are reported, matching the three data rows of VÍNCULOS.
        assertEquals(3, r.getVinculos());
        assertEquals(64, r.getSha256().length());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(destino))) {
            Sheet nodos = wb.getSheet("NODOS");
            Set<String> claves = new HashSet<>();
            // Rows 1 to getLastRowNum skip the header at index 0. A set is used because the order
            // of the nodes is not asserted.
            for (int i = 1; i <= nodos.getLastRowNum(); i++) claves.add(nodos.getRow(i).getCell(0).getStringCellValue());
            assertEquals(4, nodos.getLastRowNum());
            // Nodes are keyed as ENTIDAD: plus the line, or TEC: plus type and value, e.g.
            // TEC:IMEI:356000000000011 for the shared IMEI.
            assertEquals(Set.of("ENTIDAD:1150000001", "ENTIDAD:1150000002",
                    "TEC:IMEI:356000000000011", "TEC:IMSI:722000000000099"), claves);
            Sheet vinculos = wb.getSheet("VÍNCULOS");
            assertEquals(3, vinculos.getLastRowNum());
            // Row 3 is the last data row and holds the IMSI link, so links keep their input order.
            // Column 3 carries registros as a number.
            Row fila = vinculos.getRow(3);
            assertEquals("IMSI", fila.getCell(0).getStringCellValue());
            assertEquals("722000000000099", fila.getCell(1).getStringCellValue());
            assertEquals("1150000001", fila.getCell(2).getStringCellValue());
            assertEquals(2.0, fila.getCell(3).getNumericCellValue());
        }
    }
}
