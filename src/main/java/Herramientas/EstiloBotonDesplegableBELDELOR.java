/*
 * Gives JToggleButtons colors taken from the table-related UIManager keys and keeps reapplying
 * them so that look-and-feel changes do not leave them unstyled. aplicar marks the button with a
 * client property and installs an item listener, a "UI" property-change listener and a hierarchy
 * listener, at most once each. It then paints the colors both immediately and again through the
 * event queue. The deferred path lets the recolor run after a pending UI install or show event has
 * finished. reaplicarMarcados walks the component tree of every window and recolors only the
 * marked buttons.
 */
package Herramientas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Estilo persistente para botones tipo toggle desplegables.
 *
 * El color se aplica cuando cambia el estado del botón, cuando el look and feel
 * vuelve a instalar la UI y cuando el botón se muestra o pasa a ser visualizable.
 */
public final class EstiloBotonDesplegableBELDELOR {

    /**
     * PROP_MARCADO lets reaplicarRecursivo find styled buttons; the other three flags stop
     * repeated aplicar calls on the same button from stacking duplicate listeners.
     */
    private static final String PROP_MARCADO = "beldelor.botonDesplegable";
    private static final String PROP_LISTENER = "beldelor.botonDesplegable.listener";
    private static final String PROP_LISTENER_UI = "beldelor.botonDesplegable.listenerUI";
    private static final String PROP_LISTENER_HIERARCHY = "beldelor.botonDesplegable.listenerHierarchy";

    private EstiloBotonDesplegableBELDELOR() {
    }

    public static void aplicar(JToggleButton boton) {
        if (boton == null) {
            return;
        }

        boton.putClientProperty(PROP_MARCADO, Boolean.TRUE);
        // Opaque and content-area-filled are needed so that the background set in actualizarPaleta
        // is actually painted.
        boton.setOpaque(true);
        boton.setContentAreaFilled(true);
        boton.setFocusPainted(false);
        boton.setRolloverEnabled(true);

        if (!Boolean.TRUE.equals(boton.getClientProperty(PROP_LISTENER))) {
            boton.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED) {
                    actualizarPaleta(boton);
                }
            });
            boton.putClientProperty(PROP_LISTENER, Boolean.TRUE);
        }

        if (!Boolean.TRUE.equals(boton.getClientProperty(PROP_LISTENER_UI))) {
            PropertyChangeListener l = e -> {
                // The "UI" property fires when updateUI installs a new delegate, which can reset
                // colors, so the palette is applied again after the event queue drains.
                if ("UI".equals(e.getPropertyName())) {
                    reaplicarDiferido(boton);
                }
            };
            boton.addPropertyChangeListener(l);
            boton.putClientProperty(PROP_LISTENER_UI, Boolean.TRUE);
        }

        if (!Boolean.TRUE.equals(boton.getClientProperty(PROP_LISTENER_HIERARCHY))) {
            boton.addHierarchyListener(e -> {
                long f = e.getChangeFlags();
                // Reacting to showing and displayability changes recolors the button when it joins
                // a visible hierarchy, which happens after the UIManager may have changed.
                if ((f & HierarchyEvent.SHOWING_CHANGED) != 0 || (f & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                    reaplicarDiferido(boton);
                }
            });
            boton.putClientProperty(PROP_LISTENER_HIERARCHY, Boolean.TRUE);
        }

        actualizarPaleta(boton);
        // The direct call gives correct colors right away; the queued call wins over anything that
        // runs later in the current event.
        reaplicarDiferido(boton);
    }

    public static void reaplicarMarcados() {
        reaplicarMarcadosAhora();
        // The second pass, queued behind pending events, catches buttons whose UI was reinstalled
        // by work that is already waiting in the queue.
        EventQueue.invokeLater(EstiloBotonDesplegableBELDELOR::reaplicarMarcadosAhora);
    }

    private static void reaplicarMarcadosAhora() {
        // Window.getWindows also returns hidden windows, so buttons that are not on screen are
        // refreshed too.
        for (Window w : Window.getWindows()) {
            if (w == null) {
                continue;
            }
            reaplicarRecursivo(w);
        }
    }

    private static void reaplicarDiferido(JToggleButton boton) {
        if (boton == null) {
            return;
        }
        EventQueue.invokeLater(() -> {
            if (boton != null) {
                actualizarPaleta(boton);
                boton.repaint();
            }
        });
    }

    private static void reaplicarRecursivo(Component c) {
        if (c == null) {
            return;
        }

        if (c instanceof JToggleButton b && Boolean.TRUE.equals(b.getClientProperty(PROP_MARCADO))) {
            actualizarPaleta(b);
        }

        if (c instanceof Container) {
            for (Component h : ((Container) c).getComponents()) {
                reaplicarRecursivo(h);
            }
        }
    }

    private static void actualizarPaleta(JToggleButton boton) {
        // Background falls back from Table.background to Panel.background to (245,245,245); every
        // other color is derived from it when its own key is missing.
        Color fondoA = color("Table.background", color("Panel.background", new Color(245, 245, 245)));
        // Example: with no Table.alternateRowColor and a (245,245,245) base, the base is light, so
        // it is mixed 6% toward black, giving 245*0.94=230.3, which becomes (230,230,230).
        Color fondoB = color("Table.alternateRowColor", mezclar(fondoA, esOscuro(fondoA) ? Color.WHITE : Color.BLACK, 0.06));
        Color seleccion = color("Table.selectionBackground", mezclar(fondoA, new Color(100, 180, 235), 0.30));
        Color texto = color("Table.foreground", esOscuro(fondoA) ? new Color(232, 235, 238) : new Color(32, 37, 43));
        Color rejilla = color("Table.gridColor", mezclar(fondoA, esOscuro(fondoA) ? Color.WHITE : Color.BLACK, 0.13));

        // Activado: mismo fondo que filas alternadas B.
        // Sin activar: mismo color que seleccionar una fila en tabla.
        boton.setBackground(boton.isSelected() ? fondoB : seleccion);
        boton.setForeground(texto);
        boton.setBorder(BorderFactory.createLineBorder(rejilla, 1));
    }

    private static Color color(String clave, Color defecto) {
        Color c = UIManager.getColor(clave);
        return c == null ? defecto : c;
    }

    private static Color mezclar(Color a, Color b, double pesoB) {
        // The weight is clamped to 0..1, so 0 returns a's RGB and 1 returns b's; the result is
        // always opaque because alpha is not carried over.
        double p = Math.max(0.0, Math.min(1.0, pesoB));
        double q = 1.0 - p;
        return new Color(
                limitar((int) Math.round(a.getRed() * q + b.getRed() * p)),
                limitar((int) Math.round(a.getGreen() * q + b.getGreen() * p)),
                limitar((int) Math.round(a.getBlue() * q + b.getBlue() * p))
        );
    }

    private static boolean esOscuro(Color c) {
        if (c == null) {
            return false;
        }
        // Weighted luminance on a 0–255 scale; (245,245,245) gives 245, which is light. A null
        // color counts as light.
        double l = 0.2126 * c.getRed() + 0.7152 * c.getGreen() + 0.0722 * c.getBlue();
        return l < 135.0;
    }

    private static int limitar(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
