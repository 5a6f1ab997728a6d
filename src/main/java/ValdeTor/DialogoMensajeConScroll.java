/*
 * Builds and shows a modal dialog with a read-only, word-wrapping monospaced text area, an
 * optional icon that matches a JOptionPane message type, and a CERRAR button plus an optional
 * GUARDAR TXT button. Because the dialog is application-modal, mostrar returns only after the
 * dialog is disposed. The save action runs while the dialog stays open.
 */
package ValdeTor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Mensaje modal con el texto en un área desplazable, para detalles largos que no caben en un
 * JOptionPane. Ofrece guardar el texto mostrado como TXT sin cerrar el diálogo.
 */
public final class DialogoMensajeConScroll {

    private DialogoMensajeConScroll() {
    }

    /**
     * @param tipoMensaje   una constante de JOptionPane (ERROR_MESSAGE, WARNING_MESSAGE, ...)
     * @param accionGuardar acción del botón GUARDAR TXT; null oculta el botón
     */
    public static void mostrar(Component padre, String titulo, String mensaje, int tipoMensaje,
                               Runnable accionGuardar) {
        // When padre is itself a window it becomes the owner directly, instead of whatever window
        // encloses it.
        Window ventana = padre == null ? null : SwingUtilities.getWindowAncestor(padre);
        if (padre instanceof Window) {
            ventana = (Window) padre;
        }
        // With APPLICATION_MODAL, setVisible(true) below blocks until CERRAR or the window's close
        // box disposes the dialog.
        final JDialog dialogo = new JDialog(ventana, titulo == null ? "BELDELOR" : titulo,
                JDialog.ModalityType.APPLICATION_MODAL);
        dialogo.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JTextArea area = new JTextArea(mensaje == null ? "" : mensaje);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Puts the caret at the start, so the scroll pane opens at the top of long text.
        area.setCaretPosition(0);
        JScrollPane desplazamiento = new JScrollPane(area);
        desplazamiento.setPreferredSize(new Dimension(640, 360));

        JPanel contenido = new JPanel(new BorderLayout(10, 10));
        contenido.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // Types with no icon, such as PLAIN_MESSAGE, leave the west side empty and the text takes
        // the full width.
        Icon icono = iconoPara(tipoMensaje);
        if (icono != null) {
            JLabel etiquetaIcono = new JLabel(icono);
            etiquetaIcono.setVerticalAlignment(JLabel.TOP);
            contenido.add(etiquetaIcono, BorderLayout.WEST);
        }
        contenido.add(desplazamiento, BorderLayout.CENTER);

        JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        if (accionGuardar != null) {
            JButton guardar = new JButton("GUARDAR TXT");
            // The action runs on the event thread and does not close the dialog.
            guardar.addActionListener(e -> accionGuardar.run());
            botones.add(guardar);
        }
        JButton cerrar = new JButton("CERRAR");
        cerrar.addActionListener(e -> dialogo.dispose());
        botones.add(cerrar);
        contenido.add(botones, BorderLayout.SOUTH);

        dialogo.setContentPane(contenido);
        // Pressing Enter triggers CERRAR.
        dialogo.getRootPane().setDefaultButton(cerrar);
        // pack comes first so the size is known when the dialog is centered on padre.
        dialogo.pack();
        dialogo.setLocationRelativeTo(padre);
        dialogo.setVisible(true);
    }

    private static Icon iconoPara(int tipoMensaje) {
        // Takes the current look and feel's standard option-pane icons; any other constant returns
        // null.
        switch (tipoMensaje) {
            case JOptionPane.ERROR_MESSAGE:
                return UIManager.getIcon("OptionPane.errorIcon");
            case JOptionPane.WARNING_MESSAGE:
                return UIManager.getIcon("OptionPane.warningIcon");
            case JOptionPane.QUESTION_MESSAGE:
                return UIManager.getIcon("OptionPane.questionIcon");
            case JOptionPane.INFORMATION_MESSAGE:
                return UIManager.getIcon("OptionPane.informationIcon");
            default:
                return null;
        }
    }
}
