/*
 * Decides at startup whether the running build must be blocked because the version catalog marks
 * it as no longer current, and if so shows a modal warning. comprobarInicio fetches the catalog
 * and hands it to evaluar, which returns an immutable Resultado. mostrarAvisoObligatorio takes
 * that Resultado and shows a two-button dialog on the Swing event thread. It opens the downloads
 * page in the system browser when the first button is chosen.
 */
package Servicios;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class ServicioPoliticaVigenciaBeldelor {

    /**
     * Outcome of the check. bloqueo true means the installed build is no longer current, and
     * versionDisponible is empty whenever no newer current release can be named.
     */
    public static final class Resultado {
        public final boolean bloqueo;
        public final String versionInstalada;
        public final String versionDisponible;

        private Resultado(boolean bloqueo, String instalada, String disponible) {
            this.bloqueo = bloqueo;
            this.versionInstalada = instalada;
            this.versionDisponible = disponible;
        }
    }

    private ServicioPoliticaVigenciaBeldelor() {}

    public static Resultado evaluar(ServicioCatalogoVersionesBeldelor.Catalogo c) {
        String actual = "7.5.1-R6";
        // A null catalog means the check could not be made, so the result does not block.
        if (c == null) {
            return new Resultado(false, actual, "");
        }

        ServicioCatalogoVersionesBeldelor.Version propia = c.porCodigo(7513);
        // Blocking happens only when the build's own entry exists and is explicitly not current. A
        // missing entry leaves the application running.
        if (propia == null || propia.vigente) {
            return new Resultado(false, actual, "");
        }

        ServicioCatalogoVersionesBeldelor.Version disponible = c.ultimaVigentePublicada();
        // Example: with the own nomenclador at 10 and the latest current one at 12, the latter's
        // denominacion is shown. If the latest is 10 or lower, or there is none, the string stays
        // empty and the dialog falls back to the generic wording.
        String visible = disponible != null
            && disponible.nomenclador > propia.nomenclador
                ? disponible.denominacion
                : "";

        return new Resultado(true, actual, visible);
    }

    public static Resultado comprobarInicio() {
        // An IOException or IllegalArgumentException from fetching or evaluating is logged and
        // yields an unblocked result. Any other exception propagates to the caller.
        try {
            return evaluar(ServicioCatalogoVersionesBeldelor.consultar());
        } catch (IOException | IllegalArgumentException ex) {
            System.err.println("[Actualizaciones][R5] No se pudo verificar vigencia: "
                + ex.getClass().getSimpleName() + " - " + ex.getMessage());
            return new Resultado(false, "7.5.1-R6", "");
        }
    }

    public static void mostrarAvisoObligatorio(Resultado r) {
        // Nothing is shown for a null or non-blocking result.
        if (r == null || !r.bloqueo) {
            return;
        }

        String detalle = r.versionDisponible.isBlank()
            ? "Es necesario instalar una versión vigente para continuar."
            : "Para continuar, actualizá a BELDELOR " + r.versionDisponible + ".";

        String mensaje = "La versión BELDELOR " + r.versionInstalada
            + " ya no se encuentra vigente.\n\n"
            + detalle
            + "\n\nEl sistema se cerrará al finalizar este aviso.\n"
            + "Las Bases de Datos Locales y las sesiones forenses no serán modificadas.";

        // Without a display only a log line is written; no dialog appears and no browser is
        // opened.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[Actualizaciones][R5] Versión no vigente: " + r.versionInstalada);
            return;
        }

        // Uses a one-element array so the lambda can write the choice back. CLOSED_OPTION stays if
        // the dialog is dismissed or fails.
        final int[] eleccion = {JOptionPane.CLOSED_OPTION};
        Runnable ui = () -> eleccion[0] = JOptionPane.showOptionDialog(
            null,
            mensaje,
            "BELDELOR - Actualización obligatoria",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            new Object[]{"Ir a descargas", "Cerrar BELDELOR"},
            "Ir a descargas"
        );

        try {
            // invokeAndWait throws when called on the event thread, so the dialog runs directly
            // there. Elsewhere the call blocks until the user answers, so eleccion is read only
            // after the choice exists.
            if (SwingUtilities.isEventDispatchThread()) {
                ui.run();
            } else {
                SwingUtilities.invokeAndWait(ui);
            }
        } catch (Exception ex) {
            System.err.println("[Actualizaciones][R5] Error presentando aviso: " + ex);
        }

        // Index 0 is the first option, "Ir a descargas". Closing the window or pressing the second
        // button skips the browser.
        if (eleccion[0] == 0) {
            try {
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI.create(
                        "https://actualizaciones.example/descargas/"));
                }
            } catch (IOException | IllegalArgumentException ex) {
                System.err.println("[Actualizaciones][R5] No se pudo abrir descargas: " + ex);
            }
        }
    }
}
