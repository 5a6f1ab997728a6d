/*
 * Installs the light startup theme and checks that the active look and feel is FlatLightLaf, that
 * the UI defaults hold delegates for six common component types, and that components built
 * afterwards get a delegate. It then expects a second request for the same theme to succeed while
 * keeping the very same LookAndFeel instance. A request for the dark theme, made after components
 * already exist, must be refused, must leave the look and feel untouched and must report that a
 * restart is needed.
 */
package Testing.Interfaz;

import Herramientas.TemaVisual;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Prueba canónica HF15NG — Tema Visual de Arranque.
 *
 * <p>Valida que el tema de arranque quede instalado con sus delegados visuales
 * y que un cambio posterior no reinstale el tema sobre componentes Swing ya
 * creados.</p>
 */
public final class Prueba_HF15NG_TemaVisualArranque {
    private Prueba_HF15NG_TemaVisualArranque() {}

    public static void main(String[] args) {
        // Set before any Swing work so that the components below can be created without a display.
        System.setProperty("java.awt.headless", "true");
        int verificadas = 0;

        TemaVisual.prepararInicio("CLARO");
        verificar(
                "com.formdev.flatlaf.FlatLightLaf".equals(UIManager.getLookAndFeel().getClass().getName()),
                "No se instaló el modo CLARO al arranque");
        verificadas++;

        // All six keys count as one verified step, and a failure names the first missing delegate.
        for (String clave : new String[]{
                "LabelUI", "PanelUI", "ButtonUI", "ComboBoxUI", "TableUI", "TabbedPaneUI"}) {
            verificar(UIManager.getDefaults().get(clave) != null,
                    "Falta el delegado visual " + clave);
        }
        verificadas++;

        verificar(new JLabel("Prueba").getUI() != null, "El JLabel no tiene delegado visual");
        verificadas++;
        verificar(new JPanel().getUI() != null, "El JPanel no tiene delegado visual");
        verificadas++;
        verificar(new JTable(1, 1).getUI() != null, "La JTable no tiene delegado visual");
        verificadas++;
        verificar(new JTabbedPane().getUI() != null, "El JTabbedPane no tiene delegado visual");
        verificadas++;
        JComboBox<String> combo = new JComboBox<>(new String[]{"A", "B"});
        // Making the combo editable means the check below also covers the editor alongside the
        // delegate.
        combo.setEditable(true);
        verificar(combo.getUI() != null && combo.getEditor() != null,
                "El JComboBox no tiene editor o delegado visual");
        verificadas++;

        // The comparison below is by identity, so reinstalling a fresh instance of the same class
        // fails the check.
        LookAndFeel anterior = UIManager.getLookAndFeel();
        verificar(TemaVisual.aplicar("CLARO", null) && UIManager.getLookAndFeel() == anterior,
                "El mismo tema fue reinstalado innecesariamente");
        verificadas++;

        verificar(!TemaVisual.aplicar("OSCURO", null)
                        && UIManager.getLookAndFeel() == anterior
                        && TemaVisual.requiereReinicio("OSCURO"),
                "Se cambió el tema con componentes Swing ya existentes");
        verificadas++;

        // verificar throws on the first failure, so reaching this line means every check passed.
        // The same count therefore appears on both sides of the slash, nine in a full run.
        System.out.println("HF15NG — TEMA VISUAL: OK " + verificadas + "/" + verificadas
                + " | JDK " + Runtime.version());
    }

    private static void verificar(boolean bien, String detalle) {
        if (!bien) throw new AssertionError("HF15NG: " + detalle);
    }
}
