/*
 * Starts the catalogue server script in a child JVM and serves it a temporary CSV. It then points
 * ServicioCatalogoVersionesBeldelor at that server through a system property and opens
 * DialogoActualizacionesBeldelor on the event thread. The test polls the dialog's component tree
 * until the checking label is gone or twenty seconds pass. It then checks the headline label, the
 * details text and whether the download button is enabled. The property must be set before the
 * dialog is built. The finally block clears it, disposes the dialog and stops the server, so later
 * tests inherit none of them.
 */
package Controladores;

import static org.junit.jupiter.api.Assertions.*;

import Servicios.ServicioCatalogoVersionesBeldelor;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ayuda > Actualizaciones: el diálogo consulta el catálogo de versiones servido por el sustituto
 * local (stubs/ServidorCatalogoAvisosStandIn.java) y muestra la última versión vigente publicada.
 * Necesita un display (xvfb-run -a).
 */
class DialogoActualizacionesBeldelorTest {

    @TempDir
    Path dir;

    @Test
    void elDialogoMuestraLaVersionVigenteDelCatalogoServido() throws Exception {
        Path catalogo = dir.resolve("catalogo.csv");
        // Three rows: two are published and current, and one is current but not published. Only
        // the second row has a date and notes, and no row has a download URL or SHA256. The test
        // expects the details to name the second row and its notes, with no download offered.
        Files.writeString(catalogo, "NOMENCLADOR,DENOMINACION,PUBLICADA,VIGENTE,FECHA,NOVEDADES,URL_DESCARGA,SHA256\n"
                + "7513,7.5.1-R6,TRUE,TRUE,,,,\n"
                + "7514,7.5.1-R7,TRUE,TRUE,2026-12-01,Corrige la exportación KMZ.,,\n"
                + "7515,7.5.2,FALSE,TRUE,,,,\n", StandardCharsets.UTF_8);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Port argument 0 leaves the port choice to the server, which reports it on its first
        // output line. Merging stderr into stdout means an early error message is what gets read
        // instead.
        Process servidor = new ProcessBuilder(java, "stubs/ServidorCatalogoAvisosStandIn.java", "0", catalogo.toString())
                .redirectErrorStream(true).start();
        // A one-element array lets the lambda run on the event thread hand the dialog back. The
        // finally block checks it for null in case construction failed.
        DialogoActualizacionesBeldelor[] dialogo = new DialogoActualizacionesBeldelor[1];
        try {
            String linea = new BufferedReader(new InputStreamReader(servidor.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A null line means the server ended before announcing a port, and the assertion
            // message shows whatever was read.
            assertTrue(linea != null && linea.startsWith("PUERTO "), String.valueOf(linea));
            // substring(7) drops the seven characters of "PUERTO " so only the port remains; for
            // example "PUERTO 51234" becomes 51234.
            System.setProperty(ServicioCatalogoVersionesBeldelor.PROPIEDAD_URL_CATALOGO,
                    "http://127.0.0.1:" + linea.substring(7).trim() + "/catalogo.csv");

            // Same call as the menu item MenuActualizacionesR5 (no earlier notice).
            SwingUtilities.invokeAndWait(() -> {
                dialogo[0] = new DialogoActualizacionesBeldelor(null, null);
                dialogo[0].setVisible(true);
            });
            List<String> etiquetas = new ArrayList<>();
            String[] detalles = new String[1];
            boolean[] descargaHabilitada = new boolean[1];
            // The deadline is twenty seconds from now. The loop ends sooner, as soon as the
            // checking label no longer appears in the dialog.
            long limite = System.currentTimeMillis() + 20000;
            do {
                // Sleeping before the first look gives the dialog's query time to start, and
                // spaces out the polls.
                Thread.sleep(200);
                // Labels are cleared on every pass so the checking text from an earlier pass
                // cannot satisfy the final assertions.
                etiquetas.clear();
                SwingUtilities.invokeAndWait(() -> {
                    // Components are read only inside invokeAndWait, so the walk sees a consistent
                    // tree on the event thread.
                    recorrer(dialogo[0].getContentPane(), etiquetas, detalles, descargaHabilitada);
                });
            } while (etiquetas.contains("Consultando el sitio oficial...") && System.currentTimeMillis() < limite);

            assertTrue(etiquetas.contains("Hay una actualización disponible"), etiquetas.toString());
            assertTrue(detalles[0].contains("Última versión publicada: 7.5.1-R7"), detalles[0]);
            assertTrue(detalles[0].contains("Corrige la exportación KMZ."), detalles[0]);
            assertFalse(descargaHabilitada[0], "sin instalador ni SHA-256 no se ofrece la descarga");
        } finally {
            // Cleanup runs even when an assertion fails: the property is cleared first, then the
            // dialog is disposed if it was created, then the server process is stopped.
            System.clearProperty(ServicioCatalogoVersionesBeldelor.PROPIEDAD_URL_CATALOGO);
            if (dialogo[0] != null) SwingUtilities.invokeAndWait(dialogo[0]::dispose);
            servidor.destroy();
        }
    }

    /**
     * Walks the tree depth first. Each JLabel text is appended, and each JTextArea overwrites
     * detalles, so the last area visited wins. Only a button titled exactly "Descargar instalador"
     * sets descarga, which stays false if no such button exists.
     */
    private static void recorrer(Container c, List<String> etiquetas, String[] detalles, boolean[] descarga) {
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JLabel) etiquetas.add(((JLabel) hijo).getText());
            if (hijo instanceof JTextArea) detalles[0] = ((JTextArea) hijo).getText();
            if (hijo instanceof JButton && "Descargar instalador".equals(((JButton) hijo).getText())) {
                descarga[0] = hijo.isEnabled();
            }
            if (hijo instanceof Container) recorrer((Container) hijo, etiquetas, detalles, descarga);
        }
    }
}
