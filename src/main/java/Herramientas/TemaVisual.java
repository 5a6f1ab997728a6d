package Herramientas;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Preparación y aplicación controlada de temas visuales BELDELOR.
 *
 * <p>La preparación se invoca al inicio. La aplicación en vivo no sustituye el
 * LAF en uso: si el usuario cambia el modo, el cambio queda pendiente hasta el
 * próximo arranque.</p>
 */
public final class TemaVisual {

    private TemaVisual() {
    }

    /**
     * Instala el LAF correspondiente al modo indicado.
     * Si la instalación falla, usa el LAF multiplataforma de Swing y verifica que
     * existan delegados UI básicos.
     */
    public static synchronized void prepararInicio(String modoVisual) {
        // Any value is normalized first, so null, empty or unknown modes are prepared as CLARO. If
        // that LAF is already installed, nothing is reinstalled.
        String modo = normalizar(modoVisual);
        if (esTemaActual(modo)) {
            return;
        }
        try {
            instalarTema(modo);
            verificarTema(modo);
            System.out.println("[TemaVisual][HF15NG] Tema instalado al inicio: " + modo);
        } catch (Throwable error) {
            System.err.println("[TemaVisual][HF15NG] No se pudo instalar " + modo + "; se utiliza tema Swing de respaldo.");
            error.printStackTrace(System.err);
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                // The fallback is checked the same way as the requested theme: an installed LAF
                // and the basic UI delegates.
                if (UIManager.getLookAndFeel() == null) {
                    throw new IllegalStateException("Swing no instaló el tema de respaldo");
                }
                verificarDelegadosBasicos();
            } catch (Throwable errorRespaldo) {
                // If the fallback also fails, the first error is attached as suppressed, so the
                // caller receives both causes.
                errorRespaldo.addSuppressed(error);
                throw new IllegalStateException("No se pudo inicializar ningún tema visual", errorRespaldo);
            }
        }
    }

    /**
     * Aplica el cambio cuando es seguro hacerlo. Si el LAF instalado no coincide
     * con el tema seleccionado, deja el cambio pendiente para el próximo inicio.
     *
     * @return true si se aplicó en ejecución; false si requiere reinicio.
     */
    public static boolean aplicar(String modoVisual, JFrame framePrincipal) {
        String modo = normalizar(modoVisual);
        // This method never calls setLookAndFeel. Any mode other than the installed one returns
        // false and waits for the next start.
        if (!esTemaActual(modo)) {
            System.out.println("[TemaVisual][HF15NG] Cambio a " + modo
                    + " pendiente del próximo inicio; no se modifica el LAF en uso.");
            return false;
        }
        // Reached only when the installed LAF already matches the requested mode.
        EstiloBotonDesplegableBELDELOR.reaplicarMarcados();
        return true;
    }

    public static boolean requiereReinicio(String modoVisual) {
        return !esTemaActual(normalizar(modoVisual));
    }

    /**
     * Only OSCURO and INTERMEDIO are recognized, ignoring case. Anything else, including null,
     * becomes CLARO.
     */
    private static String normalizar(String modoVisual) {
        if ("OSCURO".equalsIgnoreCase(modoVisual)) {
            return "OSCURO";
        }
        if ("INTERMEDIO".equalsIgnoreCase(modoVisual)) {
            return "INTERMEDIO";
        }
        return "CLARO";
    }

    /**
     * Compares the installed LAF by class name. A null LAF never counts as current, so startup
     * will install one.
     */
    private static boolean esTemaActual(String modo) {
        LookAndFeel laf = UIManager.getLookAndFeel();
        if (laf == null) {
            return false;
        }
        String actual = laf.getClass().getName();
        if ("OSCURO".equals(modo)) {
            return FlatDarkLaf.class.getName().equals(actual);
        }
        if ("INTERMEDIO".equals(modo)) {
            return "javax.swing.plaf.nimbus.NimbusLookAndFeel".equals(actual);
        }
        return FlatLightLaf.class.getName().equals(actual);
    }

    private static void instalarTema(String modo) throws Exception {
        if ("OSCURO".equals(modo)) {
            UIManager.setLookAndFeel(new FlatDarkLaf());
        } else if ("INTERMEDIO".equals(modo)) {
            // Nimbus is installed by class name, and that same name is what esTemaActual compares
            // against.
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        } else {
            UIManager.setLookAndFeel(new FlatLightLaf());
        }
    }

    private static void verificarTema(String modo) {
        if (!esTemaActual(modo)) {
            throw new IllegalStateException("No se pudo instalar el tema " + modo);
        }
        verificarDelegadosBasicos();
    }

    private static void verificarDelegadosBasicos() {
        // Every key must resolve in UIDefaults. A missing delegate makes the theme count as not
        // installed.
        String[] ui = {"LabelUI", "PanelUI", "ButtonUI", "TextFieldUI", "TableUI", "ComboBoxUI", "TabbedPaneUI", "RootPaneUI"};
        for (String clave : ui) {
            if (UIManager.getDefaults().get(clave) == null) {
                throw new IllegalStateException("Tema sin delegado UI: " + clave);
            }
        }
    }
}
