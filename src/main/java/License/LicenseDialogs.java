/*
 * Shows licence notices and ends the process for the blocking ones. Each show method builds its
 * message around the optional licence id and hands it to bloquear. bloquear either opens an error
 * dialog or, when no display exists, prints to standard error, and in both cases then calls
 * System.exit(0). showAvisoPrevio uses the same headless branch but only warns and returns, so the
 * caller carries on.
 */
package License;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Avisos de licencia. Los bloqueos (revocada, vencida, suspendida, no encontrada, primera
 * validación requerida) muestran su mensaje y cierran BELDELOR; el aviso previo al vencimiento
 * solo informa. Sin pantalla, el mensaje va a la salida de error.
 */
public final class LicenseDialogs {

    /**
     * Title shared by every dialog, blocking or not.
     */
    private static final String TITULO = "BELDELOR - Licencia";

    private LicenseDialogs() {}

    public static void showRevocada(String idLicencia, Component parent) {
        bloquear(parent, "La licencia" + id(idLicencia) + " fue revocada.\n\n"
                + "Comuníquese con soporte de BELDELOR.\nEl programa se cerrará.");
    }

    public static void showVencida(String idLicencia, Component parent) {
        bloquear(parent, "La licencia" + id(idLicencia) + " está vencida.\n\n"
                + "Renueve la licencia para continuar.\nEl programa se cerrará.");
    }

    public static void showSuspendida(String idLicencia, Component parent) {
        bloquear(parent, "La licencia" + id(idLicencia) + " está suspendida.\n\n"
                + "Conéctese a internet para validarla o comuníquese con soporte.\nEl programa se cerrará.");
    }

    /**
     * A null local code prints as an empty value after the label rather than the word null.
     */
    public static void showNoEncontradaORevocada(String idLicencia, String cuiLocal, Component parent) {
        bloquear(parent, "No se encontró una licencia vigente" + id(idLicencia) + " para este equipo.\n\n"
                + "Código de identificación: " + (cuiLocal == null ? "" : cuiLocal) + "\n"
                + "Envíelo a soporte de BELDELOR para regularizar la licencia.\nEl programa se cerrará.");
    }

    public static void showPrimeraValidacionRequerida(Component parent) {
        bloquear(parent, "La primera validación de la licencia requiere conexión a internet.\n\n"
                + "Conéctese y vuelva a abrir BELDELOR.\nEl programa se cerrará.");
    }

    public static void showAvisoPrevio(String idLicencia, int diasRestantes, Component parent) {
        // The singular form is used only for exactly 1, so 0 or 3 give "días". The count is
        // printed as received, including negative values.
        String mensaje = "La licencia" + id(idLicencia) + " vence en " + diasRestantes
                + (diasRestantes == 1 ? " día." : " días.") + "\n\nRenuévela para no interrumpir su trabajo.";
        if (GraphicsEnvironment.isHeadless()) {
            // Without a display, line breaks become spaces so each notice stays on one line of
            // standard error.
            System.err.println("[Licencia] " + mensaje.replace('\n', ' '));
            return;
        }
        JOptionPane.showMessageDialog(parent, mensaje, TITULO, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Every blocking notice ends here, so no show method except showAvisoPrevio ever returns to
     * its caller.
     */
    private static void bloquear(Component parent, String mensaje) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[Licencia] " + mensaje.replace('\n', ' '));
        } else {
            JOptionPane.showMessageDialog(parent, mensaje, TITULO, JOptionPane.ERROR_MESSAGE);
        }
        // Runs only after the modal dialog is dismissed, so the message is seen before the process
        // ends. The exit status is 0 on both the dialog and the headless branch.
        System.exit(0);
    }

    private static String id(String idLicencia) {
        // A null or blank id yields "", so "La licencia" joins cleanly with the next words.
        // Otherwise a leading space is added and the id is trimmed, e.g. "  L-7 " becomes " L-7".
        return (idLicencia == null || idLicencia.isBlank()) ? "" : " " + idLicencia.trim();
    }
}
