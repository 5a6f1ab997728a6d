/*
 * Builds an XLSX with a title and a blank row above the header and opens the assisted importer on
 * the event thread. The test then drives the importer with its own buttons, found by their text.
 * After each click it polls until the label for that step appears, answering any confirmation
 * dialog along the way. At the end it queries SQLite for the imported events and the import detail
 * rows. Every lookup and click runs on the event thread, while the waiting happens on the test
 * thread.
 */
package ValdeTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The assisted importer as the main window opens it (btnImportadorAsistido, with a file already
 * chosen), walked through its five steps by its own buttons. Needs a display (xvfb-run -a).
 */
class DialogoImportacionUniversalTest {

    @TempDir
    Path carpeta;
    /**
     * Captured when the instance is built, before the test changes user.home, so restaurar can put
     * it back.
     */
    private final String homeOriginal = System.getProperty("user.home");

    @AfterEach
    void restaurar() throws Exception {
        // Disposes every window on the event thread. Leaving one open would let a later test's
        // search find stale dialogs.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
        System.setProperty("user.home", homeOriginal);
        // The connection is reset after user.home is restored, so later tests no longer use the
        // temporary base.
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
    }

    /** A title on row 1 and a blank row 2: the header row detected (3) is the one the import reads. */
    @Test
    void elAsistentePersisteLasFilasAsignadasYTerminaAlCerrar() throws Exception {
        System.setProperty("user.home", carpeta.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        File xlsx = carpeta.resolve("trafico.xlsx").toFile();
        try (Workbook libro = new XSSFWorkbook()) {
            Sheet hoja = libro.createSheet("Trafico");
            String[][] filas = {
                {"Celda ID", "Calle", "Altura", "Localidad", "Provincia", "Latitud", "Longitud", "Azimut", "Radio",
                    "Apertura", "Origen", "Destino", "Fecha Hora Inicio", "Tipo"},
                {"CU-1", "Mitre", "55", "Salta", "Salta", "-24.78", "-65.41", "120", "1.5", "60", "3874000001",
                    "3874999999", "05/03/2024 10:15:00", "SMS"},
                {"CU-2", "Belgrano", "1200", "Salta", "Salta", "-24.79", "-65.42", "240", "2", "60", "3874000001",
                    "3874777777", "05/03/2024 11:15:00", "SMS"}};
            // The title is on sheet row 0 and row 1 stays empty. The f+2 offset puts the header on
            // row 2, which is the third row, and the data on rows 3 and 4.
            hoja.createRow(0).createCell(0).setCellValue("Informe de tráfico");
            for (int f = 0; f < filas.length; f++) {
                Row fila = hoja.createRow(f + 2);
                for (int c = 0; c < filas[f].length; c++) fila.createCell(c).setCellValue(filas[f][c]);
            }
            try (FileOutputStream salida = new FileOutputStream(xlsx)) {
                libro.write(salida);
            }
        }

        AtomicReference<Boolean> importado = new AtomicReference<>();
        // mostrar returns only after the dialog is closed. invokeLater leaves the test thread free
        // to click, and the reference stays null until the dialog returns.
        SwingUtilities.invokeLater(() -> importado.set(DialogoImportacionUniversal.mostrar(null, List.of(xlsx))));

        pulsar("SIGUIENTE >", "Paso 2 de 5");
        pulsar("SIGUIENTE >", "Paso 3 de 5");
        // This step shows no completion label of its own, so the next click simply waits until
        // SIGUIENTE is enabled.
        pulsar("PROPONER ASIGNACIONES", null);
        pulsar("SIGUIENTE >", "Paso 4 de 5");
        pulsar("IR A VALIDACIÓN >", "Paso 5 de 5");
        pulsar("VALIDAR ARCHIVOS", "Validación finalizada.");
        pulsar("IMPORTAR", "Importación finalizada.");
        pulsar("CERRAR", null);
        // Waits for mostrar to return after CERRAR; TRUE means the import was reported as done.
        esperar(() -> importado.get() != null, "el asistente no devolvió el control");

        assertEquals(Boolean.TRUE, importado.get());
        // Only the header found on the third row can map these columns, so these rows prove that
        // row was the one read.
        assertEquals(List.of(
                "CU-1|Mitre|55|-24.78|-65.41|3874000001|3874999999|05/03/2024 10:15:00",
                "CU-2|Belgrano|1200|-24.79|-65.42|3874000001|3874777777|05/03/2024 11:15:00"),
                consultar("SELECT id_celda, calle, nro, latitud, longitud, origen, destino, inicio"
                        + " FROM eventos_celda ORDER BY orden"));
        // "Tipo" holds the event type; it is not an IP address although it contains the letters.
        assertEquals(List.of("SMS|", "SMS|"),
                consultar("SELECT tipo_evento, ip FROM detalle_importacion_universal ORDER BY fila_origen"));
    }

    /**
     * Clicks the wizard's button once it is enabled, then waits for the label text that shows the
     * step done, answering the confirmations it raises.
     */
    private static void pulsar(String texto, String etiquetaFinal) throws Exception {
        // Polls until the importer shows this button enabled; a disabled or missing button means
        // the previous step is still running.
        AtomicReference<AbstractButton> boton = new AtomicReference<>();
        esperar(() -> {
            SwingUtilities.invokeAndWait(() -> boton.set(buscarEnAsistente(texto)));
            return boton.get() != null;
        }, "sin botón habilitado " + texto);
        // A click queued with invokeLater cannot block the test thread if it opens a modal dialog,
        // which invokeAndWait would wait on.
        SwingUtilities.invokeLater(boton.get()::doClick);
        if (etiquetaFinal != null) {
            esperar(() -> {
                AtomicReference<Boolean> visto = new AtomicReference<>(false);
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (!(w instanceof JDialog) || !w.isShowing()) continue;
                        JOptionPane aviso = buscar(((JDialog) w).getContentPane(), JOptionPane.class, null);
                        // Any confirmation pane showing in any dialog is answered YES, so the
                        // wizard can go on with the step.
                        if (aviso != null) aviso.setValue(JOptionPane.YES_OPTION);
                        // The completion label only counts when it is inside the importer, not
                        // inside some other dialog.
                        if (w instanceof DialogoImportacionUniversal
                                && buscar(((JDialog) w).getContentPane(), JLabel.class, etiquetaFinal) != null) {
                            visto.set(true);
                        }
                    }
                });
                return visto.get();
            }, "no se llegó a " + etiquetaFinal);
        }
    }

    /**
     * Returns only an enabled button from a visible importer. Anything else gives null, so pulsar
     * keeps polling.
     */
    private static AbstractButton buscarEnAsistente(String texto) {
        for (Window w : Window.getWindows()) {
            if (w instanceof DialogoImportacionUniversal && w.isShowing()) {
                AbstractButton b = buscar(((JDialog) w).getContentPane(), AbstractButton.class, texto);
                if (b != null && b.isEnabled()) return b;
            }
        }
        return null;
    }

    private interface Condicion {
        boolean cumple() throws Exception;
    }

    /**
     * Checks the condition before the first sleep, then re-checks every 200 ms. If the condition
     * is still false after 60 seconds, the test fails with the message.
     */
    private static void esperar(Condicion condicion, String mensaje) throws Exception {
        long limite = System.currentTimeMillis() + 60000;
        while (!condicion.cumple()) {
            if (System.currentTimeMillis() > limite) fail(mensaje);
            Thread.sleep(200);
        }
    }

    /**
     * Depth-first search for the first showing component of the given type. A null text matches
     * any such component; otherwise only a JLabel or button whose text is exactly equal matches.
     */
    private static <T extends Component> T buscar(Container c, Class<T> tipo, String texto) {
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo) && hijo.isShowing() && (texto == null
                    || (hijo instanceof JLabel && texto.equals(((JLabel) hijo).getText()))
                    || (hijo instanceof AbstractButton && texto.equals(((AbstractButton) hijo).getText())))) {
                return tipo.cast(hijo);
            }
            if (hijo instanceof Container) {
                T encontrado = buscar((Container) hijo, tipo, texto);
                if (encontrado != null) return encontrado;
            }
        }
        return null;
    }

    /**
     * Returns each result row as its column values joined by "|", in query order. A SQL NULL
     * becomes the text "null".
     */
    private static List<String> consultar(String sql) throws Exception {
        List<String> filas = new ArrayList<>();
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> valores = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) valores.add(rs.getString(i));
                filas.add(String.join("|", valores));
            }
        }
        return filas;
    }
}
