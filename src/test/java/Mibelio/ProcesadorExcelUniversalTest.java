/*
 * Runs ProcesadorExcelUniversal end to end on small POI workbooks. One test covers a single sheet
 * with one unparseable date. The other covers two sheets, where a reference sheet supplies
 * coordinates to events and a mandatory match rejects rows without one. Each test maps columns to
 * fields in a ConfiguracionImportacionUniversal, runs procesarArchivoCompleto with a consumer that
 * collects RegistroNormalizadoImportacionUniversal objects, and checks the summary counts, the
 * sample errors and the records received.
 */
package Mibelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.MapeoCampoImportacion;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.ResultadoProcesamientoExcelUniversal;
import Modelo.RolHojaImportacionUniversal;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcesadorExcelUniversalTest {

    @TempDir
    Path carpeta;

    /**
     * Writes one row starting at column 0. Date values become real date cells with an m/d/yy h:mm
     * format. Anything else is stored as the text from String.valueOf, so numbers arrive as
     * strings.
     */
    private static void fila(Sheet hoja, int indice, Object... valores) {
        Row row = hoja.createRow(indice);
        for (int c = 0; c < valores.length; c++) {
            Cell celda = row.createCell(c);
            if (valores[c] instanceof java.util.Date) {
                // Without a date format the cell would show only Excel's serial number, so each
                // date cell gets a style carrying one.
                CellStyle estilo = hoja.getWorkbook().createCellStyle();
                estilo.setDataFormat(hoja.getWorkbook().getCreationHelper()
                        .createDataFormat().getFormat("m/d/yy h:mm"));
                celda.setCellStyle(estilo);
                celda.setCellValue((java.util.Date) valores[c]);
            } else {
                celda.setCellValue(String.valueOf(valores[c]));
            }
        }
    }

    /**
     * Writes the workbook and then closes it, so callers must not touch the workbook after this
     * call.
     */
    private File guardar(Workbook libro, String nombre) throws Exception {
        File archivo = carpeta.resolve(nombre).toFile();
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            libro.write(salida);
        }
        libro.close();
        return archivo;
    }

    @Test
    void lasFilasMapeadasLleganAlReceptorYLaFilaMalaQuedaOmitida() throws Exception {
        Workbook libro = new XSSFWorkbook();
        Sheet hoja = libro.createSheet("Datos");
        fila(hoja, 0, "Celda", "Origen", "Destino", "Fecha");
        // Row 1 has its date as text, day first, which matches the dd/MM/yyyy form expected back
        // for row 3. Row 3 holds a real date cell, so text dates and typed dates are both
        // exercised.
        fila(hoja, 1, "CEL1", "1155550001", "1155550002", "05/03/2024 10:15:00");
        // This row sits at sheet index 2, and the error sample reports it as "Fila 3". Error rows
        // are therefore numbered from one, counting the header.
        fila(hoja, 2, "CEL2", "1155550003", "1155550004", "no es fecha");
        fila(hoja, 3, "CEL3", "1155550005", "1155550006",
                java.sql.Timestamp.valueOf("2024-03-06 08:00:00"));
        File xlsx = guardar(libro, "trafico.xlsx");

        ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();
        configuracion.setNombreHoja("Datos");
        configuracion.setMapeos(Arrays.asList(
                new MapeoCampoImportacion(0, "Celda", CampoImportacionUniversal.CELDA),
                new MapeoCampoImportacion(1, "Origen", CampoImportacionUniversal.ORIGEN),
                new MapeoCampoImportacion(2, "Destino", CampoImportacionUniversal.DESTINO),
                new MapeoCampoImportacion(3, "Fecha", CampoImportacionUniversal.FECHA_HORA_INICIO)));

        ProcesadorExcelUniversal procesador = new ProcesadorExcelUniversal();
        // Each pass gets its own copiar() copy. The hash checks at the end therefore compare two
        // equal but separate configurations.
        ResultadoProcesamientoExcelUniversal validacion =
                procesador.validarArchivoCompleto(xlsx, configuracion.copiar(), 1, null, null);
        List<RegistroNormalizadoImportacionUniversal> recibidos = new ArrayList<>();
        // The 10 is the first order number handed out. CEL1 gets 10 and CEL3 gets 11, so the
        // omitted row does not use up a number.
        ResultadoProcesamientoExcelUniversal resultado = procesador.procesarArchivoCompleto(
                xlsx, configuracion.copiar(), 10, new ControlCancelacionImportacionUniversal(), null, recibidos::add);

        assertTrue(resultado.isExitoso(), resultado.getMensaje());
        // Rows 1 and 3 are valid and row 2 is omitted. One bad row still leaves the import marked
        // as successful.
        assertEquals(2, resultado.getResumen().getFilasValidas());
        assertEquals(1, resultado.getResumen().getFilasOmitidas());
        assertEquals(Arrays.asList("Fila 3: No se pudo interpretar la fecha/hora de inicio."),
                resultado.getResumen().getErroresMuestra());
        assertEquals(2, recibidos.size());
        assertEquals("CEL1", recibidos.get(0).getEvento().getIdCelda());
        assertEquals("1155550002", recibidos.get(0).getEvento().getDestino());
        assertEquals(10, recibidos.get(0).getEvento().getOrden());
        // The Timestamp cell comes back as day/month/year text with seconds.
        assertEquals("06/03/2024 08:00:00", recibidos.get(1).getEvento().getInicio());
        assertEquals(11, recibidos.get(1).getEvento().getOrden());
        // The import compares these against the earlier validation before committing.
        assertEquals(validacion.getHashArchivoSha256(), resultado.getHashArchivoSha256());
        assertEquals(validacion.getHashConfiguracionSha256(), resultado.getHashConfiguracionSha256());
    }

    @Test
    void enMultihojaLaHojaDeReferenciaCompletaYExigeCoincidencia() throws Exception {
        Workbook libro = new XSSFWorkbook();
        Sheet eventos = libro.createSheet("Llamadas");
        fila(eventos, 0, "Celda", "Origen", "Inicio");
        fila(eventos, 1, "A1", "1155550001", "05/03/2024 10:15:00");
        fila(eventos, 2, "ZZ", "1155550002", "05/03/2024 11:00:00");
        fila(eventos, 3, "TOTAL", "2", "");
        Sheet antenas = libro.createSheet("Antenas");
        fila(antenas, 0, "Celda", "Lat", "Lon");
        fila(antenas, 1, "A1", "-24.78", "-65.41");
        File xlsx = guardar(libro, "multihoja.xlsx");

        ConfiguracionHojaImportacionUniversal hojaEventos = new ConfiguracionHojaImportacionUniversal();
        hojaEventos.setNombreHoja("Llamadas");
        hojaEventos.setRol(RolHojaImportacionUniversal.EVENTOS_SALIENTES);
        // Drops the last sheet row, the TOTAL line, so it is never evaluated as an event.
        hojaEventos.setFilasFinalesExcluir(1);
        hojaEventos.setMapeos(Arrays.asList(
                new MapeoCampoImportacion(0, "Celda", CampoImportacionUniversal.CELDA),
                new MapeoCampoImportacion(1, "Origen", CampoImportacionUniversal.ORIGEN),
                new MapeoCampoImportacion(2, "Inicio", CampoImportacionUniversal.FECHA_HORA_INICIO)));
        ConfiguracionHojaImportacionUniversal hojaAntenas = new ConfiguracionHojaImportacionUniversal();
        hojaAntenas.setNombreHoja("Antenas");
        hojaAntenas.setRol(RolHojaImportacionUniversal.DATOS_TECNICOS_CELDA);
        hojaAntenas.setMapeos(Arrays.asList(
                new MapeoCampoImportacion(0, "Celda", CampoImportacionUniversal.CELDA),
                new MapeoCampoImportacion(1, "Lat", CampoImportacionUniversal.LATITUD),
                new MapeoCampoImportacion(2, "Lon", CampoImportacionUniversal.LONGITUD)));
        // Joins the sheets on the CELDA field: each Llamadas row looks up the Antenas row that has
        // the same cell value.
        RelacionHojasImportacionUniversal relacion = RelacionHojasImportacionUniversal
                .porMismaClave("Llamadas", "Antenas", CampoImportacionUniversal.CELDA);
        // With a mandatory match, the ZZ row, whose cell is absent from Antenas, is rejected
        // instead of being imported without coordinates.
        relacion.setCoincidenciaObligatoria(true);

        ConfiguracionImportacionUniversal configuracion = new ConfiguracionImportacionUniversal();
        configuracion.setModoMultihoja(true);
        configuracion.setHojas(Arrays.asList(hojaEventos, hojaAntenas));
        configuracion.setRelacionesHojas(Arrays.asList(relacion));
        // validar returns a list of problems, and an empty list means the multi-sheet
        // configuration is accepted.
        assertEquals(Arrays.asList(), configuracion.validar());

        List<RegistroNormalizadoImportacionUniversal> recibidos = new ArrayList<>();
        // Order numbering starts at 1 here. The cancellation control is null, so the processor
        // also runs without one.
        ResultadoProcesamientoExcelUniversal resultado = new ProcesadorExcelUniversal().procesarArchivoCompleto(
                xlsx, configuracion, 1, null, null, recibidos::add);

        assertTrue(resultado.isExitoso(), resultado.getMensaje());
        // Two rows are evaluated, A1 and ZZ. TOTAL is excluded and the header is not counted.
        assertEquals(2, resultado.getResumen().getFilasEvaluadas());
        assertEquals(1, recibidos.size());
        RegistroNormalizadoImportacionUniversal registro = recibidos.get(0);
        assertEquals("-24.78", registro.getEvento().getLatitud());
        assertEquals("-65.41", registro.getEvento().getLongitud());
        // The EVENTOS_SALIENTES role gives each record the direction "S".
        assertEquals("S", registro.getDireccionComunicacion());
        assertEquals("Llamadas", registro.getHojaOrigen());
        // The A1 row sits at sheet index 1 and is stored as origin row 1, while error messages
        // number rows one higher; ZZ at index 2 is reported as "Fila 3".
        assertEquals(1, registro.getFilaOrigenPersistencia());
        assertEquals(Arrays.asList("Fila 3: La fila no tiene coincidencia obligatoria en la hoja Antenas."),
                resultado.getResumen().getErroresMuestra());
    }
}
