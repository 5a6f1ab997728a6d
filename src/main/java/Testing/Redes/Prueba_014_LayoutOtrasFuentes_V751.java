/*
 * Creates PanelOtrasFuentes on the event thread and asks for its minimum and preferred sizes. It
 * then lays the panel out at a size no smaller than preferred and queries both sizes again. Any
 * Throwable is captured and rethrown on the main thread as an IllegalStateException.
 */
package Testing.Redes;

import PelbeVel.PanelOtrasFuentes;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

public final class Prueba_014_LayoutOtrasFuentes_V751 {

    private Prueba_014_LayoutOtrasFuentes_V751() {
    }

    public static void main(String[] args) throws Exception {
        // The references carry results and failures out of the event-thread lambda to the main
        // thread.
        AtomicReference<Throwable> fallo = new AtomicReference<>();
        AtomicReference<Dimension> minimo = new AtomicReference<>();
        AtomicReference<Dimension> preferido = new AtomicReference<>();

        SwingUtilities.invokeAndWait(() -> {
            try {
                PanelOtrasFuentes panel = new PanelOtrasFuentes();
                minimo.set(panel.getMinimumSize());
                preferido.set(panel.getPreferredSize());
                // Taking the maximum means layout never runs below the preferred size, e.g. a
                // preferred width of 1500 is kept over 1200.
                panel.setSize(
                        Math.max(1200, preferido.get().width),
                        Math.max(700, preferido.get().height));
                panel.doLayout();
                // The results are discarded; these calls only need to complete without throwing
                // after a real layout pass.
                panel.getMinimumSize();
                panel.getPreferredSize();
            } catch (Throwable ex) {
                fallo.set(ex);
            }
        });

        if (fallo.get() != null) {
            Throwable ex = fallo.get();
            throw new IllegalStateException(
                    "HF38 Parte 5B: PanelOtrasFuentes conserva un GroupLayout inconsistente: "
                            + ex.getMessage(),
                    ex);
        }

        System.out.println("HF38 PARTE 5B - LAYOUT OTRAS FUENTES: OK");
        System.out.println("Minimum: " + minimo.get());
        System.out.println("Preferred: " + preferido.get());
        System.out.println("Todos los componentes de PanelOtrasFuentes pueden calcular su layout.");
    }
}
