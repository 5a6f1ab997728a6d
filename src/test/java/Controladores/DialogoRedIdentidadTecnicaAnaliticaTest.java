/*
 * Drives DialogoRedIdentidadTecnicaAnalitica without real mouse input. It fires property-change
 * events straight at the listeners of the private lblGrafico viewer, which it reaches through
 * reflection. The test moves a node by hand, asks the viewer to load a saved layout, waits for the
 * file chooser, approves a prepared file, and then fires undo. The load request goes through
 * invokeLater because the chooser is modal, and invokeAndWait would not return until the selection
 * is approved. Finally the private posicionesManuales map must hold only the hand-made move.
 */
package Controladores;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import VeldaVik.view.PanelImagenZoomable;

import java.awt.Point;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Red de identidades técnicas: el usuario acomoda un nodo, carga una disposición guardada y
 * deshace; vuelve la disposición que tenía antes de cargar.
 */
class DialogoRedIdentidadTecnicaAnaliticaTest {

    @TempDir
    Path carpeta;

    @Test
    void deshacerTrasCargarDisposicionDevuelveLaAnterior() throws Exception {
        // user.home is redirected before the dialog is built, so anything it reads or writes under
        // the home folder stays in the temporary folder.
        System.setProperty("user.home", carpeta.toString());
        File archivo = carpeta.resolve("red.beldelor-red-tecnica").toFile();
        // Node keys in the layout file are written as URL-safe Base64 without padding. The file
        // therefore places node "TEC:IMEI:1" at 400,500, after a version line and a filter line.
        String clave = Base64.getUrlEncoder().withoutPadding().encodeToString("TEC:IMEI:1".getBytes(StandardCharsets.UTF_8));
        Files.writeString(archivo.toPath(), "version=1\nfiltro=Todos\npos." + clave + "=400,500\n");

        DialogoRedIdentidadTecnicaAnalitica[] dialogo = new DialogoRedIdentidadTecnicaAnalitica[1];
        SwingUtilities.invokeAndWait(() -> {
            dialogo[0] = new DialogoRedIdentidadTecnicaAnalitica(null, null);
            // El usuario arrastra un nodo a mano.
            emitir(visor(dialogo[0]), "movimientoNodoRedRelacionalVisual", new MovimientoNodoRedRelacionalVisual("ENTIDAD:A", 300, 200));
        });
        // Carga la disposición guardada con el botón del visor; el selector la aprueba.
        SwingUtilities.invokeLater(() -> emitir(visor(dialogo[0]), "cargarDisposicionRedRelacionalVisual", Boolean.TRUE));
        // Blocks the test thread until the chooser is showing. The selection and approval are then
        // done on the event thread.
        JFileChooser selector = esperarSelector();
        SwingUtilities.invokeAndWait(() -> { selector.setSelectedFile(archivo); selector.approveSelection(); });
        // Undo must return to the state from before the load, so the layout just loaded must not
        // survive.
        SwingUtilities.invokeAndWait(() -> emitir(visor(dialogo[0]), "deshacerMovimientoRedRelacionalVisual", Boolean.TRUE));

        Field campo = DialogoRedIdentidadTecnicaAnalitica.class.getDeclaredField("posicionesManuales");
        campo.setAccessible(true);
        // Map equality requires exactly one entry: ENTIDAD:A at 300,200. Any leftover loaded
        // position would make the maps differ.
        assertEquals(Map.of("ENTIDAD:A", new Point(300, 200)), campo.get(dialogo[0]));
        SwingUtilities.invokeAndWait(dialogo[0]::dispose);
    }

    /**
     * Reads the private lblGrafico field and casts it to PanelImagenZoomable. Reflection failures
     * become IllegalStateException, so they surface as test errors.
     */
    private static PanelImagenZoomable visor(DialogoRedIdentidadTecnicaAnalitica dialogo) {
        try {
            Field campo = DialogoRedIdentidadTecnicaAnalitica.class.getDeclaredField("lblGrafico");
            campo.setAccessible(true);
            return (PanelImagenZoomable) campo.get(dialogo);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Calls every listener registered for that property name directly, with null as the old value.
     * The listeners run on the caller's thread, which is why callers wrap this in Swing calls.
     */
    private static void emitir(PanelImagenZoomable visor, String propiedad, Object valor) {
        for (PropertyChangeListener l : visor.getPropertyChangeListeners(propiedad)) {
            l.propertyChange(new PropertyChangeEvent(visor, propiedad, null, valor));
        }
    }

    /**
     * Tries up to 200 times, 50 ms apart, which is about ten seconds. It looks for a showing
     * JDialog whose first content component is a JFileChooser, and raises AssertionError if none
     * appears.
     */
    private static JFileChooser esperarSelector() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog d
                        && d.getContentPane().getComponentCount() > 0
                        && d.getContentPane().getComponent(0) instanceof JFileChooser fc) {
                    return fc;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No se abrió el selector de disposición.");
    }
}
