/*
 * Runs real imports through the main window, the way an operator would, and checks what lands in
 * the SQLite base. Each test first writes its input files into a temporary folder: a workbook plus
 * a PDF report, a workbook exported from a second base, or a case folder with text files. It then
 * calls importar, which clicks a window button by reflection and polls on the event thread. On
 * each pass it answers the file chooser with the prepared files and presses the monitor and
 * association buttons. The loop ends once the expected rows exist and the import monitor reports
 * the batch finished. consultar reads rows back as pipe-joined strings for comparison.
 */
package BELDELOR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.Abonado;
import Modelo.EventoCelda;
import Renvatix.ExportadorXLSX;
import Servicios.ServicioAbonados;
import Servicios.ServicioLibroBeldelorXLSX;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importaciones de la ventana principal como las hace el operador: botón, selector de archivos,
 * modo AGREGAR, INICIAR IMPORTACIÓN en el monitor y, si se pregunta, asociación sólo a General.
 * Necesita un display (xvfb-run -a).
 */
class ImportacionesVentanaPrincipalTest {

    /**
     * Holds the user.home, and with it the base that the window imports into.
     */
    @TempDir
    static Path home;
    /**
     * Holds the input files; it also hosts the second home used to produce an exported workbook.
     */
    @TempDir
    static Path entrada;
    private static String homeOriginal;
    private static Pantalla_Principal ventana;
    /**
     * Written on the test thread and read on the event thread by responderDialogos, hence
     * volatile.
     */
    private static volatile File[] seleccion;

    @BeforeAll
    static void abrirVentana() throws Exception {
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ventana = new Pantalla_Principal();
                ventana.setVisible(true);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    @AfterAll
    static void cerrarVentana() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Every window is disposed, including monitors and dialogs an import may have left
            // open.
            for (Window w : Window.getWindows()) w.dispose();
        });
        System.setProperty("user.home", homeOriginal);
        // Runs again once the original home is back, as it runs after every change of user.home in
        // this class.
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
    }

    @Test
    void laPlanillaYElPdfDelOperadorDejanSusEventosEnLaBase() throws Exception {
        File xlsx = entrada.resolve("operador.xlsx").toFile();
        try (Workbook libro = new XSSFWorkbook()) {
            // First sheet carries the search criteria naming the subscriber, 3874000001.
            filas(libro.createSheet("Criterio de Busqueda"), new Object[]{"Datos buscados: 3874000001"});
            // Call rows refer to cells OP-A and OP-B, whose technical data sits on the next sheet.
            filas(libro.createSheet("Resultados"),
                    new Object[]{"Número", "Fecha", "Hora", "Tipo", "Duracion", "Otro", "Celda ID",
                        "Celda Calle Altura", "Celda Localidad", "Celda Provincia"},
                    new Object[]{"3874000001", "05/03/2024", "10:15:00", "Saliente", "00:01:30", "3874999999",
                        "OP-A", "Mitre 55", "Salta", "Salta"},
                    new Object[]{"3874000001", "05/03/2024", "11:20:00", "Entrante", "00:00:45", "3874777777",
                        "OP-B", "Belgrano 1200", "Salta", "Salta"});
            // Numbers are Double values so filas writes them as numeric cells rather than text.
            filas(libro.createSheet("Datos Tecnicos"),
                    new Object[]{"CeldaID", "Celda Direccion", "Celda Loc", "Celda Prov", "Rad Cob (KM)",
                        "Azimuth", "Lat", "Long", "A. Horiz", "A. Vert"},
                    new Object[]{"OP-A", "Mitre 55", "Salta", "Salta", 1.5, 120.0, -24.78, -65.41, 60.0, 10.0},
                    new Object[]{"OP-B", "Belgrano 1200", "Salta", "Salta", 2.0, 240.0, -24.79, -65.42, 60.0, 10.0});
            try (FileOutputStream salida = new FileOutputStream(xlsx)) {
                libro.write(salida);
            }
        }
        File pdf = entrada.resolve("temis.pdf").toFile();
        try (PDDocument documento = new PDDocument()) {
            PDPage pagina = new PDPage();
            documento.addPage(pagina);
            try (PDPageContentStream texto = new PDPageContentStream(documento, pagina)) {
                texto.beginText();
                texto.setFont(PDType1Font.HELVETICA, 7);
                texto.newLineAtOffset(20, 750);
                // Each line is written in 7-point Helvetica, 12 points below the previous one.
                for (String linea : new String[]{"SISTEMA TEMIS", "REPORTE DE TRAFICO - CELDA",
                        "Criterio de Busqueda: ANI ORIGEN",
                        "2024-03-06 09:00:00 MENSAJE 3874000001 ENTRANTE 3874777777 0 722-07-ABC-12346"
                                + " disponible Belgrano 1200 SALTA CAPITAL SALTA -24.7900 -65.4200 2 240 10 65"}) {
                    texto.showText(linea);
                    texto.newLineAtOffset(0, -12);
                }
                texto.endText();
            }
            documento.save(pdf);
        }

        // Both files are handed to the same chooser in one selection, and three rows are expected
        // in total.
        importar("btnImportarOperador", "'OP-A','OP-B','722-07-ABC-12346'", 3, xlsx, pdf);

        // Fin is inicio plus duration (10:15:00 + 00:01:30 = 10:16:30); the Entrante row stores
        // 3874777777 as origen; the PDF address stays unsplit with an empty number, and the
        // message is stored as SMS with fin equal to inicio.
        assertEquals(List.of(
                "OP-A|Mitre|55|-24.78|-65.41|120|1.5|3874000001|3874999999|05/03/2024 10:15:00|05/03/2024 10:16:30|LLAMADAS",
                "OP-B|Belgrano|1200|-24.79|-65.42|240|2.0|3874777777|3874000001|05/03/2024 11:20:00|05/03/2024 11:20:45|LLAMADAS",
                "722-07-ABC-12346|Belgrano 1200||-24.79|-65.42|240|2.0|3874777777|3874000001|06/03/2024 09:00:00|06/03/2024 09:00:00|SMS"),
                consultar("SELECT id_celda, calle, nro, latitud, longitud, azimut, radio_cobertura, origen, destino,"
                        + " inicio, fin, modo_operacion FROM eventos_celda"
                        + " WHERE id_celda IN ('OP-A','OP-B','722-07-ABC-12346') ORDER BY inicio"));
        // The subscriber named in the search criteria must also exist afterwards.
        assertEquals(List.of("3874000001"), consultar("SELECT numero_mostrado FROM abonados"
                + " WHERE numero_mostrado = '3874000001'"));
    }

    @Test
    void unLibroExportadoPorElProgramaVuelveConSusFilasYSuAbonado() throws Exception {
        // The book is exported from another local base, as another installation would send it.
        File libro = entrada.resolve("libro.xlsx").toFile();
        // Points user.home at a separate folder so the exported workbook comes from a different
        // base than the window's.
        System.setProperty("user.home", entrada.resolve("otra").toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        try {
            // Prepares the fresh base before events are inserted into it.
            InicializadorBaseDatos.inicializar();
            List<EventoCelda> eventos = new ArrayList<>();
            for (int i = 1; i <= 2; i++) {
                EventoCelda e = new EventoCelda();
                e.setOrden(i);
                e.setIdCelda("LB-" + i);
                e.setCalle("San Martin");
                e.setNro("10" + i);
                e.setLocalidad("Salta");
                e.setProvincia("Salta");
                // For i = 1 this gives "-24.78101", so each event has distinct coordinates to
                // check after the round trip.
                e.setLatitud("-24.7810" + i);
                e.setLongitud("-65.4110" + i);
                e.setAzimut("120");
                e.setRadioCobertura("1.5");
                e.setApertura("60");
                e.setOrigen("387400000" + i);
                e.setDestino("3874888888");
                // For i = 1 the event runs from 07/03/2024 10:11:00 to 10:21:00.
                e.setInicio("07/03/2024 10:1" + i + ":00");
                e.setFin("07/03/2024 10:2" + i + ":00");
                e.setModoOperacion("LLAMADAS");
                eventos.add(e);
            }
            new EventoCeldaDAO().insertarTodos(eventos);
            ServicioAbonados abonados = new ServicioAbonados();
            Abonado abonado = abonados.obtenerOCrearAbonado("3874888888", "MANUAL");
            // The assertion at the end expects this link to come back on LB-2 only.
            abonados.asignarEvento(2, abonado.getIdAbonado(), "MANUAL", null);
            // The export must report success; otherwise the import half would run on a missing or
            // partial file.
            assertTrue(new ExportadorXLSX().exportarLibroBeldelor7Streaming(
                    new ServicioLibroBeldelorXLSX().prepararExportacionStreaming(true), libro,
                    new String[]{"Ord.", "Celda", "Calle", "Nro.", "Localidad", "Provincia", "Latitud", "Longitud",
                        "Azimut", "Radio Cobertura", "Apertura", "Empresa", "Causa/Expediente", "Origen",
                        "Destino", "Inicio", "Fin"}).isExitoso());
        } finally {
            // Restores the test home even if the export fails, so the import below targets the
            // window's base.
            System.setProperty("user.home", home.toString());
            ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        }

        // "XLSX" is the name of the window field for this control.
        importar("XLSX", "'LB-1','LB-2'", 2, libro);

        assertEquals(List.of(
                "LB-1|San Martin|101|-24.78101|-65.41101|3874000001|3874888888|07/03/2024 10:11:00|07/03/2024 10:21:00",
                "LB-2|San Martin|102|-24.78102|-65.41102|3874000002|3874888888|07/03/2024 10:12:00|07/03/2024 10:22:00"),
                consultar("SELECT id_celda, calle, nro, latitud, longitud, origen, destino, inicio, fin"
                        + " FROM eventos_celda WHERE id_celda IN ('LB-1','LB-2') ORDER BY id_celda"));
        assertEquals(List.of("LB-2"), consultar("SELECT e.id_celda FROM evento_abonado r"
                + " JOIN eventos_celda e ON e.id_evento = r.id_evento"
                + " JOIN abonados a ON a.id_abonado = r.id_abonado"
                + " WHERE a.numero_mostrado = '3874888888'"));
    }

    @Test
    void unaCarpetaDeCausaConAudioYSmsDejaLosEventosDeSuAbonado() throws Exception {
        // Case folder layout: DatosCausa.txt at the top, and a folder named after the subscriber
        // holding Audio and SMS subfolders.
        Path cd = entrada.resolve("CD-2024");
        Path audio = Files.createDirectories(cd.resolve("3875111111").resolve("Audio"));
        Path sms = Files.createDirectories(cd.resolve("3875111111").resolve("SMS"));
        Files.write(cd.resolve("DatosCausa.txt"),
                "Causa: 45/2024\nAbonado: 3875111111\n".getBytes(StandardCharsets.UTF_8));
        // Date written as 8/3/2024 without leading zeros; the expected row stores 08/03/2024.
        Files.write(audio.resolve("CD-AUDIO.txt"), String.join("\n",
                "Origen: 3875111111", "Destino: 3875222222", "Inicio: 8/3/2024 09:00:00",
                "Fin: 8/3/2024 09:02:00", "Calle: Mitre", "Número: 55", "Localidad: Salta",
                "Provincia: Salta", "Latitud: -24.78", "Longitud: -65.41", "Azimuth: 120",
                "Radio Cobertura: 500").getBytes(StandardCharsets.UTF_8));
        // Pipe-separated with a header line; the two data rows differ in direction and cell id.
        Files.write(sms.resolve("mensajes.txt"), String.join("\n",
                "Direccion|Origen|Destino|Fecha|Calle|Nro|Localidad|Provincia|Latitud|Longitud|Azimut|Radio|Celda",
                "Saliente|3875111111|3875333333|08/03/2024 10:00:00|Mitre|55|Salta|Salta|-24.79|-65.42|90|800|CD-SMS-1",
                "Entrante|3875444444|3875111111|08/03/2024 11:00:00|Mitre|55|Salta|Salta|-24.79|-65.42|90|800|CD-SMS-2")
                .getBytes(StandardCharsets.UTF_8));

        importar("btnImportarCarpeta", "'CD-AUDIO','CD-SMS-1','CD-SMS-2'", 3, cd.toFile());

        // The audio entry is stored as LLAMADAS and both message rows as SMS; the Entrante row
        // keeps 3875444444 as origen.
        assertEquals(List.of(
                "CD-AUDIO|3875111111|3875222222|08/03/2024 09:00:00|LLAMADAS",
                "CD-SMS-1|3875111111|3875333333|08/03/2024 10:00:00|SMS",
                "CD-SMS-2|3875444444|3875111111|08/03/2024 11:00:00|SMS"),
                consultar("SELECT id_celda, origen, destino, inicio, modo_operacion FROM eventos_celda"
                        + " WHERE id_celda IN ('CD-AUDIO','CD-SMS-1','CD-SMS-2') ORDER BY inicio"));
    }

    /**
     * Presses the window's control and answers every dialog until the base holds the expected
     * rows and the import monitor shows the batch finished.
     */
    private static void importar(String control, String celdas, int esperadas, File... archivos) throws Exception {
        // Set before the click so the chooser that the click opens can be answered with these
        // files.
        seleccion = archivos;
        // The monitor of an earlier batch is closed so its final state is not taken for this one.
        SwingUtilities.invokeAndWait(() -> {
            // Only non-modal dialogs are closed, which is where loteFinalizado looks for the
            // finished text.
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && !((JDialog) w).isModal()) w.dispose();
            }
        });
        Field campo = Pantalla_Principal.class.getDeclaredField(control);
        campo.setAccessible(true);
        AbstractButton boton = (AbstractButton) campo.get(ventana);
        // Queued rather than awaited because the click opens modal dialogs that would block
        // invokeAndWait.
        SwingUtilities.invokeLater(boton::doClick);
        long limite = System.currentTimeMillis() + 90000;
        // celdas is spliced into the SQL as written, so callers pass a quoted, comma-separated
        // list.
        String sql = "SELECT id_celda FROM eventos_celda WHERE id_celda IN (" + celdas + ")";
        // Rows alone are not enough: the monitor must also read "Importación finalizada", so a
        // batch still writing is not taken as done; polling repeats every 300 ms for up to 90 s.
        while (consultar(sql).size() < esperadas || !loteFinalizado()) {
            if (System.currentTimeMillis() > limite) {
                // The failure message lists whichever expected rows did arrive.
                fail("La importación no terminó; filas=" + consultar(sql));
            }
            // All dialog inspection and answering happens on the event thread, one pass per poll.
            SwingUtilities.invokeAndWait(ImportacionesVentanaPrincipalTest::responderDialogos);
            Thread.sleep(300);
        }
    }

    /**
     * True only when a showing non-modal dialog contains the finished text anywhere in its labels
     * or text components.
     */
    private static boolean loteFinalizado() throws Exception {
        boolean[] finalizado = {false};
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && !((JDialog) w).isModal()
                        && textos(((JDialog) w).getContentPane()).contains("Importación finalizada")) {
                    finalizado[0] = true;
                }
            }
        });
        return finalizado[0];
    }

    private static void responderDialogos() {
        for (Window w : Window.getWindows()) {
            if (!(w instanceof JDialog) || !w.isShowing()) {
                continue;
            }
            JDialog dialogo = (JDialog) w;
            JFileChooser selector = buscar(dialogo.getContentPane(), JFileChooser.class);
            if (selector != null) {
                // The chooser is answered directly, without pressing its buttons; the chooser's
                // own dialog is not inspected further on this pass.
                selector.setSelectedFiles(seleccion);
                selector.approveSelection();
                continue;
            }
            String texto = textos(dialogo.getContentPane());
            // Any dialog titled with Error fails the test at once, showing its text.
            if (dialogo.getTitle() != null && dialogo.getTitle().contains("Error")) {
                fail(dialogo.getTitle() + ": " + texto);
            }
            AbstractButton boton = null;
            // INICIAR IMPORTACIÓN is tried before AGREGAR and CONTINUAR, and the first one found
            // that is showing and enabled is the one pressed.
            for (String opcion : Arrays.asList("INICIAR IMPORTACIÓN", "AGREGAR", "CONTINUAR")) {
                boton = boton(dialogo.getContentPane(), opcion);
                if (boton != null) break;
            }
            JOptionPane aviso = buscar(dialogo.getContentPane(), JOptionPane.class);
            if (boton != null) {
                SwingUtilities.invokeLater(boton::doClick);
            } else if (aviso != null && dialogo.isModal()) {
                aviso.setValue(JOptionPane.OK_OPTION);
            }
        }
    }

    /**
     * Each row becomes its columns joined with "|", with SQL NULL written as an empty string, so
     * "Belgrano 1200||" means an empty nro.
     */
    private static List<String> consultar(String sql) throws Exception {
        List<String> filas = new ArrayList<>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            int columnas = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> valores = new ArrayList<>();
                for (int i = 1; i <= columnas; i++) valores.add(rs.getString(i) == null ? "" : rs.getString(i));
                filas.add(String.join("|", valores));
            }
        }
        return filas;
    }

    /**
     * Row f of the sheet gets the f-th array; Double values become numeric cells and anything else
     * becomes its String.valueOf text.
     */
    private static void filas(Sheet hoja, Object[]... filas) {
        for (int f = 0; f < filas.length; f++) {
            Row fila = hoja.createRow(f);
            for (int c = 0; c < filas[f].length; c++) {
                if (filas[f][c] instanceof Double) fila.createCell(c).setCellValue((Double) filas[f][c]);
                else fila.createCell(c).setCellValue(String.valueOf(filas[f][c]));
            }
        }
    }

    /**
     * Depth-first search returning the first component of the given type, or null.
     */
    private static <T> T buscar(Container c, Class<T> tipo) {
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo)) return tipo.cast(hijo);
            if (hijo instanceof Container) {
                T encontrado = buscar((Container) hijo, tipo);
                if (encontrado != null) return encontrado;
            }
        }
        return null;
    }

    /**
     * Only showing and enabled buttons match, so a disabled button is retried on a later poll
     * instead of being clicked too early.
     */
    private static AbstractButton boton(Container c, String texto) {
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof AbstractButton && texto.equals(((AbstractButton) hijo).getText())
                    && hijo.isShowing() && hijo.isEnabled()) {
                return (AbstractButton) hijo;
            }
            if (hijo instanceof Container) {
                AbstractButton b = boton((Container) hijo, texto);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Collects label and text-component text recursively, each followed by a space; order follows
     * the component tree.
     */
    private static String textos(Container c) {
        StringBuilder texto = new StringBuilder();
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JLabel && ((JLabel) hijo).getText() != null) {
                texto.append(((JLabel) hijo).getText()).append(' ');
            }
            if (hijo instanceof javax.swing.text.JTextComponent) {
                texto.append(((javax.swing.text.JTextComponent) hijo).getText()).append(' ');
            }
            if (hijo instanceof Container) texto.append(textos((Container) hijo));
        }
        return texto.toString();
    }
}
