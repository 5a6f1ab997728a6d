/*
 * Opens the main window once for the whole class and checks it the way a user would meet it. A
 * static temporary home replaces user.home, and the original value is restored after all tests.
 * The window is shared through a static field, so both tests see the same instance and its
 * accumulated state. The first test reads the menu bar and the central tabs on the event thread
 * and compares their titles in order. The second test picks the dark visual mode from the "Ver"
 * menu and polls the saved settings until the choice is persisted, accepting every dialog along
 * the way.
 */
package BELDELOR;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AjustesManager;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * La ventana principal detrás de la puerta de licencia: se construye directamente, como lo hace
 * main una vez validada la licencia. Necesita un display (xvfb-run -a).
 */
class PantallaPrincipalTest {

    /**
     * Static so that JUnit creates the folder once, before `abrirVentana` runs, and keeps it for
     * the whole class.
     */
    @TempDir
    static Path home;
    private static String homeOriginal;
    private static Pantalla_Principal ventana;

    @BeforeAll
    static void abrirVentana() throws Exception {
        // The original home is kept so `cerrarVentana` can restore it for the test classes that
        // run afterwards.
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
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
    void abreConSusMenusYPestanas() throws Exception {
        List<String> menus = new ArrayList<>();
        List<String> pestanas = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar barra = ventana.getJMenuBar();
            for (int i = 0; i < barra.getMenuCount(); i++) menus.add(barra.getMenu(i).getText());
            JTabbedPane central = buscarPestanas(ventana.getContentPane());
            for (int i = 0; i < central.getTabCount(); i++) pestanas.add(central.getTitleAt(i));
        });
        assertTrue(ventana.isShowing());
        // The order matters beyond this test: `elModoVisualElegidoEnElMenuQuedaGuardado` reaches
        // "Ver" as menu index 4.
        assertEquals(List.of("Archivo", "Importar", "Exportar", "Edición", "Ver", "Soporte", "Ayuda"), menus);
        assertEquals(List.of("Área Principal", "Módulo Mapa", "Otras Fuentes", "Módulo Analítico"), pestanas);
    }

    @Test
    void elModoVisualElegidoEnElMenuQuedaGuardado() throws Exception {
        JMenuItem[] oscuro = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            // Index 4 is "Ver" in the list asserted above. "Modo visual" is a submenu, hence the
            // cast to JMenu.
            JMenu modoVisual = (JMenu) buscarItem(ventana.getJMenuBar().getMenu(4), "Modo visual");
            oscuro[0] = buscarItem(modoVisual, "Oscuro");
        });
        // Queued so that the confirmation dialog, being modal, does not block the test thread that
        // has to accept it.
        SwingUtilities.invokeLater(oscuro[0]::doClick);
        // The handler asks for confirmation (and may add a notice); each dialog is accepted.
        long limite = System.currentTimeMillis() + 20000;
        // The loop polls the persisted settings rather than the menu, so it ends only once the
        // choice has been written, or after 20 seconds.
        while (!"OSCURO".equals(AjustesManager.cargar().getModoVisual()) && System.currentTimeMillis() < limite) {
            aceptarDialogoVisible();
            Thread.sleep(200);
        }
        // A notice may still open just after saving, so the test waits briefly and accepts once
        // more.
        Thread.sleep(500);
        aceptarDialogoVisible();
        assertEquals("OSCURO", AjustesManager.cargar().getModoVisual());
        assertTrue(oscuro[0].isSelected());
    }

    /**
     * Unlike the helpers that run inside a caller's invokeAndWait, this one switches to the event
     * thread itself, so the test thread can call it directly.
     */
    private static void aceptarDialogoVisible() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JButton boton = primerBoton((JDialog) w);
                    if (boton != null) boton.doClick();
                }
            }
        });
    }

    private static JButton primerBoton(Container c) {
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JButton) return (JButton) hijo;
            if (hijo instanceof Container) {
                JButton b = primerBoton((Container) hijo);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Looks only at the direct children of the container. A tab pane nested deeper is missed and
     * null is returned.
     */
    private static JTabbedPane buscarPestanas(Container c) {
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JTabbedPane) return (JTabbedPane) hijo;
        }
        return null;
    }

    /**
     * Only exact text matches among button-like entries count, and separators are skipped. Because
     * JMenu extends JMenuItem, submenus are returned as well. A missing entry fails the test with
     * the menu's name in the message.
     */
    private static JMenuItem buscarItem(JMenu menu, String texto) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof AbstractButton && texto.equals(((AbstractButton) c).getText())) return (JMenuItem) c;
        }
        throw new AssertionError("Sin elemento " + texto + " en " + menu.getText());
    }
}
