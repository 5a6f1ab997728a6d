/*
 * Checks that the map tab, once synchronized from the local base, steps its timeline to the chosen
 * event and shows only that event's coverage polygon. Three cell events are stored first, one
 * minute apart. The main window is then built on the event thread and its private "Sincronizar
 * mapa" button is pressed. The test polls on the event thread, accepting any dialog, until the
 * sync finishes with three events loaded. It then presses "first" and "next" on the timeline and
 * reads the moment label and the visible polygons. Private fields are reached by reflection
 * through `campo`.
 */
package BELDELOR;

import static org.junit.jupiter.api.Assertions.assertEquals;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.EventoCelda;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.model.PoligonoCoberturaVP;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The map tab fed from the local base by "Sincronizar mapa", then stepped along its timeline. The
 * map tab itself is locked by the licence modules, so its buttons are pressed directly. Needs a
 * display (xvfb-run -a).
 */
class PantallaPrincipalMapaTest {

    @TempDir
    Path home;

    @Test
    void elMapaSincronizadoMuestraElEventoDelMomentoElegidoEnLaLineaDeTiempo() throws Exception {
        // The base and settings are resolved under the temporary home, so no run touches the real
        // user folder.
        System.setProperty("user.home", home.toString());
        // Tiles come from a folder that does not exist, so nothing is fetched.
        System.setProperty("beldelor.teselas.url", home.resolve("sin-teselas").toUri().toString());
        // Every test in this suite calls this after changing user.home and before `inicializar`,
        // the order the schema setup relies on.
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        EventoCeldaDAO dao = new EventoCeldaDAO();
        // Each order gives its own cell, place and time: orden 2 gives "722-07-1000-2", latitude
        // "-32.92" and inicio "01/02/2024 10:12:30", the moment the timeline should land on.
        for (int orden = 1; orden <= 3; orden++) {
            EventoCelda e = new EventoCelda();
            e.setOrden(orden);
            e.setIdCelda("722-07-1000-" + orden);
            e.setLatitud("-32.9" + orden);
            e.setLongitud("-60.6" + orden);
            e.setAzimut("90");
            e.setRadioCobertura("1.5");
            e.setApertura("65");
            e.setInicio("01/02/2024 10:1" + orden + ":30");
            e.setModoOperacion("VOZ");
            dao.insertar(e);
        }
        // A one-slot array lets the lambda on the event thread hand the window back to the test
        // thread.
        Pantalla_Principal[] ventana = new Pantalla_Principal[1];
        // The constructor declares ClassNotFoundException, which a Runnable cannot throw, so it is
        // rethrown unchecked.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ventana[0] = new Pantalla_Principal();
                ventana[0].setVisible(true);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        });
        try {
            VistaPreviaController mapa = (VistaPreviaController) campo(ventana[0], "vistaPreviaController");
            // The click is queued instead of run inside invokeAndWait: a modal dialog opened by
            // the handler would otherwise block the test thread with nothing left to close it.
            SwingUtilities.invokeLater(((JButton) campo(ventana[0], "btnSincronizarMapa"))::doClick);
            // The sync reads the base in the background and reports its summary in a dialog.
            long limite = System.currentTimeMillis() + 30000;
            int[] total = new int[1];
            // Starting as true makes the loop poll at least once, even if the count already reads
            // three.
            boolean[] enCurso = {true};
            // The loop keeps waiting while the sync is still running or fewer than three events
            // are loaded, and gives up after 30 seconds. The assertion below then reports the
            // failure.
            while ((enCurso[0] || total[0] < 3) && System.currentTimeMillis() < limite) {
                Thread.sleep(200);
                SwingUtilities.invokeAndWait(() -> {
                    aceptarDialogos();
                    total[0] = mapa.cantidadTotal();
                    // `Field.get` boxes a primitive boolean, so the cast to Boolean works whether
                    // the field is primitive or boxed.
                    enCurso[0] = (Boolean) campo(ventana[0], "sincronizacionMapaEnCurso");
                });
            }
            assertEquals(3, total[0]);

            List<String> visibles = new ArrayList<>();
            String[] momento = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                // Dialogs are accepted again in case the summary appeared after the last poll.
                aceptarDialogos();
                ((JButton) campo(ventana[0], "btnLineaTiempoPrimero")).doClick();
                ((JButton) campo(ventana[0], "btnLineaTiempoSiguiente")).doClick();
                momento[0] = ((JLabel) campo(ventana[0], "lblMomentoActualMapa")).getText();
                // Only polygons the controller reports as effectively visible are collected, so
                // hidden ones from other moments do not count.
                for (PoligonoCoberturaVP p : mapa.getPoligonos()) {
                    if (mapa.estaVisibleEfectivamente(p)) visibles.add(p.getIdCelda());
                }
            });
            assertEquals("01/02/2024 10:12:30", momento[0]);
            // After "first" then "next" only the second event, orden 2, should be on the map.
            assertEquals(List.of("722-07-1000-2"), visibles);
        } finally {
            // The window is disposed in finally, so a failed assertion does not leave it open for
            // later tests.
            SwingUtilities.invokeAndWait(() -> ventana[0].dispose());
        }
    }

    /**
     * `getDeclaredField` searches only the runtime class itself, not its superclasses. A missing
     * or unreadable field becomes an IllegalStateException.
     */
    private static Object campo(Object objeto, String nombre) {
        try {
            Field f = objeto.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return f.get(objeto);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Must run on the event thread; it is only called inside invokeAndWait. Every showing dialog
     * gets its first button clicked, and a dialog without buttons stays open.
     */
    private static void aceptarDialogos() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JButton boton = primerBoton((JDialog) w);
                if (boton != null) boton.doClick();
            }
        }
    }

    /**
     * Searches depth-first in component order and returns the first JButton found, or null when
     * the tree has none.
     */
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
}
