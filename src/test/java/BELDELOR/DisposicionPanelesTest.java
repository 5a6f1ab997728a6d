/*
 * Checks the persistence of the Ver menu's panel toggles. The test builds the main window under a
 * temporary user.home and finds three menu items in the fifth menu, then clicks two of them on the
 * event thread to hide their panels. It reloads the saved user settings from disk to confirm both
 * panels were stored as hidden. It then clicks the reset item and checks that the settings and
 * both check items show the panels again.
 */
package BELDELOR;

import static org.junit.jupiter.api.Assertions.*;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import java.awt.Component;
import java.nio.file.Path;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ver > paneles del Área Principal: lo que el operador oculta queda guardado en los ajustes, y
 * "Restablecer disposición del Área Principal" vuelve a mostrar y guardar todos los paneles.
 * Necesita un display (xvfb-run -a).
 */
class DisposicionPanelesTest {

    /**
     * Per-test instance field, so the settings file starts absent for this single test.
     */
    @TempDir
    Path home;

    @Test
    void restablecerLaDisposicionVuelveAMostrarYGuardarLosPanelesOcultos() throws Exception {
        String homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        BaseDatos.ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        // Array holders let the event-thread lambdas hand the window and menu items back to the
        // test thread.
        Pantalla_Principal[] ventana = new Pantalla_Principal[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ventana[0] = new Pantalla_Principal();
                    ventana[0].setVisible(true);
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            JMenuItem[] items = new JMenuItem[3];
            SwingUtilities.invokeAndWait(() -> {
                // Menu index 4 is taken to be Ver; if the order of the menu bar changes,
                // buscarItem fails with the text of whichever menu sits there.
                JMenu ver = ventana[0].getJMenuBar().getMenu(4);
                items[0] = buscarItem(ver, "Área de Carga");
                items[1] = buscarItem(ver, "Trazabilidad forense");
                items[2] = buscarItem(ver, "Restablecer disposición del Área Principal");
                // Each click toggles its panel off, and the saved settings must reflect it before
                // invokeAndWait returns.
                items[0].doClick();
                items[1].doClick();
            });
            // Loaded fresh from disk, so the assertions prove the change was saved, not only
            // shown.
            AjustesUsuario oculto = AjustesManager.cargar();
            assertFalse(oculto.isMostrarAreaCarga());
            assertFalse(oculto.isMostrarModoForense());

            SwingUtilities.invokeAndWait(items[2]::doClick);

            AjustesUsuario restablecido = AjustesManager.cargar();
            assertTrue(restablecido.isMostrarAreaCarga());
            assertTrue(restablecido.isMostrarModoForense());
            // The reset must also re-check the menu items, otherwise the menu would disagree with
            // the restored panels.
            assertTrue(items[0].isSelected() && items[1].isSelected());
        } finally {
            // The window is disposed and the home restored even when an assertion fails, so later
            // tests do not inherit them.
            if (ventana[0] != null) SwingUtilities.invokeAndWait(ventana[0]::dispose);
            System.setProperty("user.home", homeOriginal);
        }
    }

    /**
     * Searches only the direct items of the menu, not submenus, and throws AssertionError instead
     * of returning null so a missing item fails clearly.
     */
    private static JMenuItem buscarItem(JMenu menu, String texto) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof AbstractButton && texto.equals(((AbstractButton) c).getText())) return (JMenuItem) c;
        }
        throw new AssertionError("Sin elemento " + texto + " en " + menu.getText());
    }
}
