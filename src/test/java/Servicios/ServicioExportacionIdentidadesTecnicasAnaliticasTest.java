/*
 * Builds an analysis result in memory with three technical-identity links and exports it to a
 * workbook through ServicioExportacionIdentidadesTecnicasAnaliticas. It then checks the reported
 * row count, the checksum length, that no leftover .part file remains, and how many rows the links
 * sheet has. No database is involved: the result object and a JUnit temporary folder are all the
 * export receives.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicioExportacionIdentidadesTecnicasAnaliticasTest {

    @TempDir
    Path carpeta;

    /** Two lines sharing an IMEI plus an IMSI of one of them: three observed links exported. */
    @Test
    void exportaTodasLasIdentidadesTecnicasDelResultado() throws Exception {
        ResultadoIdentidadTecnicaUnificada t = new ResultadoIdentidadTecnicaUnificada();
        t.setVinculos(List.of(
                vinculo(TipoIdentidadTecnicaUnificada.IMEI, "356000000000011", "1150000001"),
                vinculo(TipoIdentidadTecnicaUnificada.IMEI, "356000000000011", "1150000002"),
                vinculo(TipoIdentidadTecnicaUnificada.IMSI, "722000000000099", "1150000001")));
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        r.setIdentidadTecnica(t);
        File destino = carpeta.resolve("IDENTIDADES_TECNICAS.xlsx").toFile();

        ServicioExportacionIdentidadesTecnicasAnaliticas.Resultado salida =
                new ServicioExportacionIdentidadesTecnicasAnaliticas().exportar(r, destino);

        // Each link becomes its own row, so the count follows the list size and not the number of
        // distinct identities: the IMEI appears twice and still gives two rows.
        assertEquals(3L, salida.getFilas());
        // 64 characters is the hexadecimal length of a 256-bit digest, so the checksum is reported
        // as hex text.
        assertEquals(64, salida.getSha256().length());
        // Guards against an intermediate file, named after the destination plus a .part suffix,
        // being left beside the final workbook.
        assertFalse(new File(destino.getPath() + ".part").exists());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(salida.getArchivo()))) {
            // getLastRowNum is zero-based, so 3 means a header row at index 0 followed by three
            // data rows.
            assertEquals(3, wb.getSheet("VÍNCULOS OBSERVADOS").getLastRowNum());
        }
    }

    /**
     * Every link gets registros=2; this count is not asserted in this class.
     */
    private static ResultadoVinculoIdentidadTecnicaUnificada vinculo(TipoIdentidadTecnicaUnificada tipo, String valor, String linea) {
        ResultadoVinculoIdentidadTecnicaUnificada v = new ResultadoVinculoIdentidadTecnicaUnificada();
        v.setTipo(tipo);
        v.setValorTecnico(valor);
        v.setClaveEntidad(linea);
        v.setRegistros(2);
        return v;
    }
}
