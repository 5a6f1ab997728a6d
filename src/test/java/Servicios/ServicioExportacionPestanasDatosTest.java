/*
 * Checks the data-tab export service against a fresh SQLite database built inside a per-test
 * temporary folder. The setup inserts two cell events, and the first test exports the GENERAL tab
 * to XLSX and reads the workbook back with POI. The second test exports two tabs to XLS with a
 * cancel callback that fires once a temporary part file appears, then checks the result is
 * cancelled and no part files remain.
 */
package Servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.EventoCelda;
import Modelo.FormatoExportacionMasiva;
import Modelo.ResultadoExportacionPestanasDatos;
import Modelo.SolicitudExportacionUnificada;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exportar → XLSX con el alcance "GENERAL completo": la misma llamada que hace el diálogo de
 * progreso de la ventana principal.
 */
class ServicioExportacionPestanasDatosTest {

    @TempDir
    Path carpeta;

    @BeforeEach
    void baseConDosEventos() {
        // Must run before the database calls below, so the setup that follows resolves the home
        // folder to this test's temporary directory.
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        EventoCeldaDAO dao = new EventoCeldaDAO();
        // Inserts orders 1 and 2, giving cells C1 and C2, latitudes "-32.95121" and "-32.95122"
        // and origins "3415550001" and "3415550002", which are the exact values the XLSX test
        // expects.
        for (int i = 1; i <= 2; i++) {
            EventoCelda e = new EventoCelda();
            e.setOrden(i);
            e.setIdCelda("C" + i);
            e.setCalle("Calle " + i);
            e.setLatitud("-32.9512" + i);
            e.setLongitud("-60.65432");
            e.setOrigen("341555000" + i);
            dao.insertar(e);
        }
    }

    @Test
    void generalExportadoAXlsxSeLeeConSusFilas() throws Exception {
        // The headers the main window hands over: 17 columns, 11 and 12 untitled.
        String[] encabezados = {"Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia", "Latitud", "Longitud",
                "Azimut", "Radio de Cobertura", "Apertura", "", "", "Origen", "Destino", "Inicio", "Fin"};
        File destino = carpeta.resolve("BELDELOR_GENERAL.xlsx").toFile();

        ResultadoExportacionPestanasDatos resultado = new ServicioExportacionPestanasDatos().exportar(
                FormatoExportacionMasiva.XLSX, List.of(SolicitudExportacionUnificada.Pestana.general()),
                destino, encabezados, true, null, () -> false);

        assertTrue(resultado.isExitoso());
        List<String> filas = new ArrayList<>();
        DataFormatter formato = new DataFormatter();
        try (Workbook libro = WorkbookFactory.create(resultado.getArchivo())) {
            Sheet hoja = libro.getSheetAt(0);
            for (Row fila : hoja) {
                // Columns 0, 1, 6 and 11 come out as Ord., Celda, Latitud and Origen. Origen sits
                // at index 13 in the headers, so landing at 11 shows the two untitled columns are
                // left out of the sheet.
                filas.add(formato.formatCellValue(fila.getCell(0)) + " " + formato.formatCellValue(fila.getCell(1))
                        + " " + formato.formatCellValue(fila.getCell(6)) + " " + formato.formatCellValue(fila.getCell(11)));
            }
        }
        // One header row plus one row per inserted event, in insertion order.
        assertEquals(List.of("Ord. Celda Latitud Origen", "1 C1 -32.95121 3415550001", "2 C2 -32.95122 3415550002"), filas);
    }

    /** Exportar → XLS de dos pestañas, cancelado cuando la primera ya dejó su parte temporal. */
    @Test
    void xlsCanceladoEntrePestanasNoDejaPartesTemporales() throws Exception {
        // Creating and at once deleting a probe file reveals the system temporary directory
        // without leaving a file there that could be counted.
        File sonda = File.createTempFile("sonda", null);
        Files.delete(sonda.toPath());
        File carpetaTemporal = sonda.getParentFile();
        // Part files left by earlier runs are counted first, so only new ones trigger cancellation
        // and the final comparison.
        int antes = partesTemporales(carpetaTemporal);
        File destino = carpeta.resolve("BELDELOR_PESTANAS.xls").toFile();

        ResultadoExportacionPestanasDatos resultado = new ServicioExportacionPestanasDatos().exportar(
                FormatoExportacionMasiva.XLS,
                List.of(SolicitudExportacionUnificada.Pestana.general(), SolicitudExportacionUnificada.Pestana.sinAsignar()),
                destino, new String[0], false, null, () -> partesTemporales(carpetaTemporal) > antes);

        assertTrue(resultado.isCancelado());
        // The count matching the starting value means the cancelled export removed every part it
        // had created.
        assertEquals(antes, partesTemporales(carpetaTemporal));
    }

    private static int partesTemporales(File carpetaTemporal) {
        File[] partes = carpetaTemporal.listFiles((dir, nombre) -> nombre.startsWith("BELDELOR_HF37_XLS_"));
        // listFiles returns null when the folder can't be listed, which is counted as zero parts.
        return partes == null ? 0 : partes.length;
    }
}
