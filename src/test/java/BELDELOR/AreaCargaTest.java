/*
 * Drives the main window's load area end to end through Swing. Before any test, user.home points
 * at a temporary directory and one window is built on the event thread. Both tests then fill its
 * private text fields by reflection, press the import button asynchronously, and poll for the
 * resulting dialogs or table rows. Because the window and its base are shared by both tests, each
 * test compares against the row count it finds at its start rather than an absolute number.
 */
package BELDELOR;

import static org.junit.jupiter.api.Assertions.*;

import DAO.EventoCeldaDAO;
import Modelo.EventoCelda;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Área de carga: el operador completa los campos de un evento y pulsa "Importar Área de Carga".
 * Necesita un display (xvfb-run -a).
 */
class AreaCargaTest {

    /**
     * Static so that one temporary home, and the base inside it, serves both tests and the shared
     * window.
     */
    @TempDir
    static Path home;
    private static String homeOriginal;
    private static Pantalla_Principal ventana;

    @BeforeAll
    static void abrirVentana() throws Exception {
        // The original home is kept so that cerrarVentana can restore it for whatever runs later
        // in the same JVM.
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        BaseDatos.ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        // The window is built and shown on the event thread; a checked ClassNotFoundException
        // cannot leave a Runnable, so it is rethrown unchecked and surfaces through invokeAndWait.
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
        SwingUtilities.invokeAndWait(() -> ventana.dispose());
        System.setProperty("user.home", homeOriginal);
    }

    @Test
    void elEventoCargadoQuedaEnLaBaseYEnLaTabla() throws Exception {
        // A baseline count, because the other test may already have run against the same base.
        int antes = new EventoCeldaDAO().listarTodos().size();
        completarArea("-32.95123");
        pulsar("btnImportarAreaCarga");
        // The subscriber-association dialog opens; CONTINUAR keeps the event in General only.
        JTable tabla = (JTable) campo("PlanillaPPal");
        // The import click was queued with invokeLater, so the table fills some time later;
        // CONTINUAR is pressed on every pass until the new row shows or 20 s run out, and pressing
        // when no dialog is showing does nothing.
        long limite = System.currentTimeMillis() + 20000;
        while (tabla.getRowCount() <= antes && System.currentTimeMillis() < limite) {
            pulsarEnDialogo("CONTINUAR");
            Thread.sleep(200);
        }

        List<EventoCelda> eventos = new EventoCeldaDAO().listarTodos();
        // Exactly one event must be stored, so answering the dialog more than once cannot have
        // duplicated it.
        assertEquals(antes + 1, eventos.size());
        // Relies on listarTodos returning the newest event last.
        EventoCelda guardado = eventos.get(eventos.size() - 1);
        assertEquals(List.of("722-34-1111-2222", "Av. Pellegrini", "-32.95123", "-60.65432", "120", "3415551234"),
                List.of(guardado.getIdCelda(), guardado.getCalle(), guardado.getLatitud(), guardado.getLongitud(),
                        guardado.getAzimut(), guardado.getOrigen()));
        assertEquals(antes + 1, tabla.getRowCount());
        // Column 1 of the table holds the cell id, and row index antes is the first row added.
        assertEquals("722-34-1111-2222", tabla.getValueAt(antes, 1));
    }

    @Test
    void unaLatitudSinCincoDecimalesNoSeCarga() throws Exception {
        int antes = new EventoCeldaDAO().listarTodos().size();
        completarArea("-32.95");
        pulsar("btnImportarAreaCarga");
        String[] titulo = new String[1];
        long limite = System.currentTimeMillis() + 10000;
        // The dialog title is captured only when an OK button was found, so the loop ends on the
        // first dialog that has one, or after 10 s.
        while (titulo[0] == null && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
            titulo[0] = pulsarEnDialogo("OK");
        }
        assertEquals("Información de Carga de Datos", titulo[0]);
        assertEquals(antes, new EventoCeldaDAO().listarTodos().size());
    }

    /**
     * Fills every field the form reads; only the latitude varies between the tests, so each test
     * checks the effect of that one value.
     */
    private static void completarArea(String latitud) throws Exception {
        String[][] valores = {
            {"txtIdCelda", "722-34-1111-2222"}, {"txtCalle", "Av. Pellegrini"}, {"txtNumero", "1200"},
            {"txtLocalidad", "Rosario"}, {"txtProvincia", "Santa Fe"}, {"txtLatitud", latitud},
            {"txtLongitud", "-60.65432"}, {"txtAzimut", "120"}, {"txtRadioCobertura", "1500"},
            {"txtAperturaHorizontal", "65"}, {"txtOrigen", "3415551234"}, {"txtDestino", "3415559876"},
            {"txtInicio", "01/02/2024 10:15:30"}, {"txtFin", "01/02/2024 10:17:00"}};
        for (String[] v : valores) {
            JTextComponent texto = (JTextComponent) campo(v[0]);
            // Each setText runs on the event thread and completes before the next field, so the
            // whole form is filled before any button is pressed.
            SwingUtilities.invokeAndWait(() -> texto.setText(v[1]));
        }
    }

    private static void pulsar(String boton) throws Exception {
        AbstractButton b = (AbstractButton) campo(boton);
        // The click is queued instead of awaited because it may open a modal dialog, which would
        // block invokeAndWait until the dialog closed.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Presses the named button of the showing modal dialog, if any, and returns its title. */
    private static String pulsarEnDialogo(String texto) throws Exception {
        // One-element array so the lambda running on the event thread can hand the title back.
        String[] titulo = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                // Every showing modal dialog that has the button gets clicked; if several match,
                // the title of the last one is returned.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                    JButton b = boton((JDialog) w, texto);
                    if (b != null) {
                        titulo[0] = ((JDialog) w).getTitle();
                        // Deferred so this event-thread task finishes even if the click opens
                        // another modal dialog.
                        SwingUtilities.invokeLater(b::doClick);
                    }
                }
            }
        });
        return titulo[0];
    }

    /**
     * Depth-first search through nested containers; the first button with exactly this text wins.
     */
    private static JButton boton(Container c, String texto) {
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JButton && texto.equals(((JButton) hijo).getText())) return (JButton) hijo;
            if (hijo instanceof Container) {
                JButton b = boton((Container) hijo, texto);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Reads a private field of the shared window by reflection; a renamed field makes
     * getDeclaredField throw NoSuchFieldException and fails the test.
     */
    private static Object campo(String nombre) throws Exception {
        Field f = Pantalla_Principal.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(ventana);
    }
}
