/*
 * Drives PanelOtrasFuentes and ServicioOtrasFuentes against a fresh SQLite base for each test,
 * using sample TEMIS, coordinates and Ruta Celda files written to the temporary folder. The UI
 * test builds the panel on the Swing event thread and hands it the four files. It then clicks the
 * start button in the import monitor, polls the sources table until four rows appear, opens the
 * map and reads its footprint label. All component reads go through enEdt, and waiting goes
 * through esperar, which sleeps on the test thread so the event thread stays free.
 */
package PelbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import Servicios.ServicioOtrasFuentes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OTRAS FUENTES: un lote con los cuatro modelos automáticos (TEMIS TXT y PDF, coordenadas XLSX,
 * Ruta Celda XLS) se incorpora desde el panel, queda listado y su mapa recibe las huellas.
 * Necesita un display (xvfb-run -a).
 */
class PanelOtrasFuentesTest {

    @TempDir
    Path carpeta;

    /**
     * Gives the panel a visible frame; cerrarVentanas disposes it together with every other
     * window.
     */
    private JFrame marco;

    @BeforeEach
    void baseNueva() {
        // Each test gets its own user.home before the database setup runs, so no test sees
        // another's imported sources.
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
    }

    @AfterEach
    void cerrarVentanas() throws Exception {
        // Disposal runs on the event thread and closes every window, including the monitor and map
        // windows the panel opened, not only marco.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    @Test
    void unLoteImportadoDesdeElPanelQuedaListadoYSuMapaRecibeLasHuellas() throws Exception {
        // Tiles come from a folder that does not exist, so the map fetches nothing.
        System.setProperty("beldelor.teselas.url", carpeta.resolve("sin-teselas").toUri().toString());
        // All four sample files are written before the UI is built, and the TXT uses the IMEI
        // criterion.
        List<File> archivos = List.of(temisTxt("IMEI"), temisPdf(), coordenadasXlsx(), rutaCeldaXls());
        // A one-element array lets the lambda that runs on the event thread hand the panel back to
        // the test thread.
        PanelOtrasFuentes[] panel = new PanelOtrasFuentes[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new PanelOtrasFuentes();
            marco = new JFrame("BELDELOR");
            marco.add(panel[0]);
            marco.pack();
            marco.setVisible(true);
            // The frame is shown and inicializarDatos runs before the files are handed over, all
            // in the same event-thread task.
            panel[0].inicializarDatos();
            panel[0].importarArchivosRedirigidos(archivos);
        });
        // The batch waits in the monitor until the operator starts it.
        AbstractButton iniciar = esperar(() -> {
            for (Window w : Window.getWindows()) {
                // Finds a showing import monitor and its button by exact text. Returning null
                // keeps esperar polling.
                if (w.isShowing() && w instanceof ValdeTor.VentanaMonitorImportaciones) return boton(w, "INICIAR IMPORTACIÓN");
            }
            return null;
        });
        // The click runs on the event thread, like every other Swing access in this test.
        SwingUtilities.invokeAndWait(iniciar::doClick);
        // The sources table is identified by its first column name "Referencia OF". The same
        // JTable is then polled for its row count.
        JTable fuentes = enEdt(() -> tabla(panel[0], "Referencia OF"));
        esperar(() -> fuentes.getRowCount() == 4 ? Boolean.TRUE : null);

        List<String> listadas = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < fuentes.getRowCount(); i++) {
                // Each row is summarised as its last column, column 2 and column 6. The expected
                // values show a file name, a source type or criterion, and a count matching the
                // events in each sample file.
                listadas.add(fuentes.getValueAt(i, fuentes.getColumnCount() - 1) + " · " + fuentes.getValueAt(i, 2)
                        + " · " + fuentes.getValueAt(i, 6));
            }
            // Every row is selected so that VER EN MAPA works on all listed sources.
            fuentes.selectAll();
        });
        // The files were imported as txt, pdf, xlsx, xls, and the table lists them in reverse,
        // newest first.
        assertEquals(List.of("ruta_celda.xls · RUTA CELDA · 2", "claro_coordenadas.xlsx · COORDENADAS · 3",
                "temis_celda.pdf · Celda · 2", "temis_imei.txt · IMEI · 2"), listadas);
        // The service reads the four sources back from the base, independently of the table.
        assertEquals(4, new ServicioOtrasFuentes().listarFuentes().size());

        SwingUtilities.invokeAndWait(() -> boton(panel[0], "VER EN MAPA").doClick());
        JLabel huellas = esperar(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof VentanaMapaOtrasFuentes) return etiqueta(w, "cargadas de");
            }
            return null;
        });
        // The map's label must report that all 6 footprints were loaded.
        assertEquals("6 cargadas de 6", huellas.getText());
    }

    @Test
    void laMismaFuenteNoSeIncorporaDosVeces() throws Exception {
        ServicioOtrasFuentes servicio = new ServicioOtrasFuentes();
        File txt = temisTxt("IMEI");
        servicio.importarTemis(txt, "");
        // A second import of the same file is refused with IllegalStateException, and the count
        // below shows that only the first import was stored.
        assertThrows(IllegalStateException.class, () -> servicio.importarTemis(txt, ""));
        assertEquals(1, servicio.listarFuentes().size());
    }

    @Test
    void unTemisConCriterioDeAbonadoNoEntraEnOtrasFuentes() throws Exception {
        ServicioOtrasFuentes servicio = new ServicioOtrasFuentes();
        File txt = temisTxt("Abonado");
        // The file is recognised as a subscriber profile, and importarTemis then refuses it with
        // IllegalArgumentException without storing any source.
        assertTrue(servicio.detectarPerfilReal(txt).esAbonado());
        assertThrows(IllegalArgumentException.class, () -> servicio.importarTemis(txt, ""));
        assertTrue(servicio.listarFuentes().isEmpty());
    }

    // ---- archivos de prueba ----

    private File temisTxt(String criterio) throws Exception {
        // The file name is built from the lower-cased criterion, so "IMEI" gives temis_imei.txt,
        // the name the UI test expects in the table.
        File f = carpeta.resolve("temis_" + criterio.toLowerCase() + ".txt").toFile();
        // Pipe-delimited text: three heading lines, a header naming twelve columns and two event
        // rows. The final empty string leaves a newline after the last row.
        Files.write(f.toPath(), String.join("\n",
                "SISTEMA TEMIS - REPORTE DE TRAFICO",
                "Criterio: " + criterio,
                "Valor: 356789012345678",
                "|Fecha Evento|Nro A|Direccion Evento|Nro B|Duracion|IMSI|IMEI|Celda|Latitud|Longitud|Radio Cobertura|Azimut|",
                "|01/02/2024 10:15:00|3415551234|SALIENTE|3415559876|60|722070000000001|356789012345678|722-07-1234-5678|-32.9468|-60.6393|1.5|120|",
                "|01/02/2024 11:20:00|3415551234|ENTRANTE|3415550000|30|722070000000001|356789012345678|722-07-1234-5679|-32.9500|-60.6400|2|240|",
                "").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private File temisPdf() throws Exception {
        File f = carpeta.resolve("temis_celda.pdf").toFile();
        // Common tail of both event lines; the second line swaps the B number so the two events
        // differ. The cell is printed split as "722-07-1234- ABC", while the heading gives
        // 722-07-1234-ABC.
        String evento = " 3415559876 60 722070000000001 356789012345678 LLAMADA 722-07-1234- ABC solicitado "
                + "Av Siempre 123 ROSARIO SANTA FE -32.9468 -60.6393 1.5 120 10 65";
        String[] lineas = {"SISTEMA TEMIS", "REPORTE DE TRAFICO", "Criterio de b\u00fasqueda: Celda",
                "Datos buscados: 722-07-1234-ABC", "Periodo: 01/02/2024 00:00 - 02/02/2024 23:59",
                "2024-02-01 10:15:00 3415551234 SALIENTE" + evento,
                "2024-02-01 12:30:00 3415557777 ENTRANTE" + evento.replace("3415559876", "3415551111")};
        try (PDDocument doc = new PDDocument()) {
            PDPage pagina = new PDPage();
            doc.addPage(pagina);
            try (PDPageContentStream cs = new PDPageContentStream(doc, pagina)) {
                cs.beginText();
                // 8-point Helvetica with 12-point leading, starting at (20, 750), with one text
                // line per array element.
                cs.setFont(PDType1Font.HELVETICA, 8);
                cs.setLeading(12);
                cs.newLineAtOffset(20, 750);
                for (String linea : lineas) {
                    cs.showText(linea);
                    cs.newLine();
                }
                cs.endText();
            }
            doc.save(f);
        }
        return f;
    }

    /**
     * Salientes has two heading rows, a header at index 3 and two events; Entrantes has only a
     * header and one event, giving the 3 events listed for this file. Coordinates use decimal
     * commas, and Entrantes has no Destino column, so its columns sit at different positions.
     */
    private File coordenadasXlsx() throws Exception {
        try (Workbook wb = new XSSFWorkbook()) {
            Sheet sal = wb.createSheet("Salientes");
            fila(sal, 0, "COORDENADAS", "-32.9468, -60.6393");
            fila(sal, 1, "PERIODO", "Desde las 08:00 h a las 18:30 h del 1/2/2024");
            fila(sal, 3, "Fecha y Hora", "Nro. Llamante", "Nro. Llamado", "Destino", "ID Celda", "Latitud", "Longitud",
                    "Radio Cobertura (km)", "Azimuth", "Angulo de apertura");
            fila(sal, 4, "01/02/2024 10:15:00", "3415551234", "3415559876", "Llamada", "722-07-1234-5678", "-32,9468",
                    "-60,6393", "1,5", "120", "65");
            // A mobile data event with an empty called number.
            fila(sal, 5, "01/02/2024 11:00:00", "3415552222", "", "Conexion Movil", "722-07-1234-5678", "-32,9468",
                    "-60,6393", "1,5", "120", "65");
            Sheet ent = wb.createSheet("Entrantes");
            fila(ent, 3, "Fecha y Hora", "Nro. Llamante", "Nro. Llamado", "ID Celda", "Latitud", "Longitud",
                    "Radio Cobertura (km)", "Azimuth", "Angulo de apertura");
            fila(ent, 4, "01/02/2024 12:00:00", "3415553333", "3415554444", "722-07-1234-5679", "-32,9500", "-60,6400",
                    "2", "240", "65");
            return guardar(wb, "claro_coordenadas.xlsx");
        }
    }

    /**
     * Sheets are created in the order Resultado de Trafico, Datos Tecnicos, Criterio de Busqueda
     * and filled afterwards. Criterion labels end in colons, and event rows keep date and time in
     * separate columns. Both events use the one cell that Datos Tecnicos describes.
     */
    private File rutaCeldaXls() throws Exception {
        try (Workbook wb = new HSSFWorkbook()) {
            Sheet res = wb.createSheet("Resultado de Trafico");
            Sheet tec = wb.createSheet("Datos Tecnicos");
            Sheet cri = wb.createSheet("Criterio de Busqueda");
            fila(cri, 0, "Desde:", "01/02/2024 00:00:00");
            fila(cri, 1, "Hasta:", "02/02/2024 23:59:59");
            fila(cri, 2, "Filtro:", "Ruta Celda");
            fila(cri, 3, "Valores:", "722-07-1234-5678");
            fila(res, 0, "N\u00famero", "IMEI", "IMSI", "Fecha", "Hora", "Tipo", "Duracion", "Otro", "Celda ID");
            fila(res, 1, "3415551234", "356789012345678", "722070000000001", "01/02/2024", "10:15:00", "Saliente", "60",
                    "3415559876", "722-07-1234-5678");
            fila(res, 2, "3415552222", "356789012345670", "722070000000003", "01/02/2024", "13:45:00", "Entrante", "20",
                    "3415558888", "722-07-1234-5678");
            fila(tec, 0, "CeldaID", "Celda Direccion", "Celda Loc", "Celda Prov", "Rad Cob (KM)", "Azimuth", "Lat",
                    "Long", "A. Horiz", "A. Vert");
            fila(tec, 1, "722-07-1234-5678", "Av X 123", "Rosario", "Santa Fe", "1.5", "120", "-32.9468", "-60.6393",
                    "65", "10");
            return guardar(wb, "ruta_celda.xls");
        }
    }

    /**
     * Writes text cells from column 0. Rows that are never written, such as index 2 in Salientes,
     * stay absent from the sheet.
     */
    private static void fila(Sheet hoja, int indice, String... valores) {
        Row fila = hoja.createRow(indice);
        for (int i = 0; i < valores.length; i++) fila.createCell(i).setCellValue(valores[i]);
    }

    /**
     * Only writes the file; callers close the workbook through try-with-resources.
     */
    private File guardar(Workbook wb, String nombre) throws Exception {
        File f = carpeta.resolve(nombre).toFile();
        try (OutputStream salida = new FileOutputStream(f)) {
            wb.write(salida);
        }
        return f;
    }

    // ---- búsqueda de componentes ----

    private static <T> T esperar(Callable<T> condicion) throws Exception {
        // Polls every 200 ms for up to 60 seconds, evaluating the condition on the event thread.
        // It returns the first non-null value and throws AssertionError on timeout.
        long limite = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < limite) {
            T valor = enEdt(condicion);
            if (valor != null) return valor;
            Thread.sleep(200);
        }
        throw new AssertionError("La condición no se cumplió a tiempo.");
    }

    /**
     * Runs the callable on the event thread and hands its result back through a one-element array.
     * A checked exception is wrapped in IllegalStateException, which invokeAndWait passes to the
     * caller as an InvocationTargetException.
     */
    private static <T> T enEdt(Callable<T> accion) throws Exception {
        Object[] valor = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                valor[0] = accion.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        @SuppressWarnings("unchecked")
        T resultado = (T) valor[0];
        return resultado;
    }

    /**
     * Depth-first search in child order that returns the first match or null. A matching component
     * is returned before its own children are searched.
     */
    private static <T extends Component> T buscar(Container c, Class<T> tipo, java.util.function.Predicate<T> criterio) {
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo) && criterio.test(tipo.cast(hijo))) return tipo.cast(hijo);
            if (hijo instanceof Container) {
                T encontrado = buscar((Container) hijo, tipo, criterio);
                if (encontrado != null) return encontrado;
            }
        }
        return null;
    }

    private static AbstractButton boton(Container c, String texto) {
        // The text must match exactly, so case and accents count, as in "INICIAR IMPORTACIÓN".
        return buscar(c, AbstractButton.class, b -> texto.equals(b.getText()));
    }

    private static JLabel etiqueta(Container c, String fragmento) {
        // Labels with null text are skipped, and the fragment may appear anywhere in the text.
        return buscar(c, JLabel.class, l -> l.getText() != null && l.getText().contains(fragmento));
    }

    private static JTable tabla(Container c, String primeraColumna) {
        // Tables with no columns are skipped before getColumnName(0) is called.
        return buscar(c, JTable.class, t -> t.getColumnCount() > 0 && primeraColumna.equals(t.getColumnName(0)));
    }
}
