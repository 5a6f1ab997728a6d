/*
 * Overlays a hint label inside a text component by adding the label as the component's centre
 * child and tying its visibility to the document length. The constructor copies the field's font
 * and insets and removes any earlier prompt along with its document listener. It then listens to
 * the field's current document, so insert and remove events show or hide the hint, each time with
 * a revalidate and repaint. A document swapped in later does not notify this prompt.
 */
package Herramientas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Texto de ayuda en gris que se muestra dentro de un campo de texto mientras está vacío.
 *
 * <p>La etiqueta se agrega dentro del propio campo, con la fuente del campo y sus márgenes,
 * y se oculta en cuanto el documento tiene contenido. Crear otro TextPrompt sobre el mismo
 * campo (por ejemplo, tras cambiar el tema visual) reemplaza al anterior.</p>
 */
public class TextPrompt extends JLabel implements DocumentListener {

    private static final long serialVersionUID = 1L;

    private final JTextComponent componente;

    public TextPrompt(String texto, JTextComponent componente) {
        this.componente = componente;
        setText(texto);
        setHorizontalAlignment(SwingConstants.LEADING);
        setFont(componente.getFont());
        // Averages each channel; for black text on a white background that gives (127, 127, 127).
        setForeground(colorTenue(componente.getForeground(), componente.getBackground()));
        Insets margen = componente.getInsets();
        // An empty border matching the field's insets lines the hint up with where typed text
        // starts.
        setBorder(BorderFactory.createEmptyBorder(margen.top, margen.left, margen.bottom, margen.right));

        for (Component hijo : componente.getComponents()) {
            if (hijo instanceof TextPrompt) {
                TextPrompt anterior = (TextPrompt) hijo;
                // Without this, the old prompt would stay as a second label and keep reacting to
                // document changes.
                componente.getDocument().removeDocumentListener(anterior);
                componente.remove(anterior);
            }
        }
        // Replaces the field's layout manager so the label fills the field's whole area.
        componente.setLayout(new BorderLayout());
        componente.add(this, BorderLayout.CENTER);
        componente.getDocument().addDocumentListener(this);
        // Sets the initial state from what the field already contains, since no document event has
        // fired yet.
        actualizarVisibilidad();
    }

    /** Mitad de camino entre el color del texto y el fondo, para que se lea como ayuda. */
    private static Color colorTenue(Color texto, Color fondo) {
        if (texto == null || fondo == null) {
            return Color.GRAY;
        }
        return new Color((texto.getRed() + fondo.getRed()) / 2,
                (texto.getGreen() + fondo.getGreen()) / 2,
                (texto.getBlue() + fondo.getBlue()) / 2);
    }

    private void actualizarVisibilidad() {
        // Shown only while the document has zero length; a single space already hides it.
        setVisible(componente.getDocument().getLength() == 0);
        componente.revalidate();
        componente.repaint();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        actualizarVisibilidad();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        actualizarVisibilidad();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Los cambios de atributos no alteran el contenido.
    }
}
