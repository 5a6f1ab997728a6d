/*
 * Lays out two fixed components side by side, or stacks the left above the right when the row is
 * too narrow, without recreating either component. Preferred height depends on the row's current
 * width, and layoutContainer revalidates the row when its resulting height changes, so a second
 * pass picks up the stacked height.
 */
package Vista_Previa.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.SwingUtilities;

/**
 * Distribuye un par horizontal preservando la identidad Swing de sus hijos: cuando
 * existe ancho, ambos permanecen en una sola fila; cuando no alcanza, el grupo se
 * apila sin recrear componentes y conserva ambas alturas completas.
 */
public final class FilaAdaptableLineaTiempo implements LayoutManager {
    private static final int SEPARACION_HORIZONTAL = 12;
    private static final int SEPARACION_VERTICAL = 5;

    private final Component izquierda;
    private final Component derecha;
    private final boolean expandirDerecha;
    private int ultimoAlto = -1;

    public FilaAdaptableLineaTiempo(Component izquierda, Component derecha, boolean expandirDerecha) {
        this.izquierda = izquierda;
        this.derecha = derecha;
        this.expandirDerecha = expandirDerecha;
    }

    /**
     * Preferred width is always the side-by-side width; only the height reflects stacking, and
     * stacking is not considered before the row has a width.
     */
    @Override public Dimension preferredLayoutSize(Container fila) {
        Insets borde = fila.getInsets();
        Dimension primero = izquierda.getPreferredSize();
        Dimension segundo = derecha.getPreferredSize();
        int ancho = fila.getWidth() - borde.left - borde.right;
        boolean apilada = ancho > 0 && apilar(ancho, primero, segundo);
        return new Dimension(
                borde.left + primero.width + SEPARACION_HORIZONTAL + segundo.width + borde.right,
                borde.top + alto(primero, segundo, apilada) + borde.bottom);
    }

    /**
     * Minimum is the larger of the two minimum widths and of the two minimum heights.
     */
    @Override public Dimension minimumLayoutSize(Container fila) {
        Insets borde = fila.getInsets();
        Dimension primero = izquierda.getMinimumSize();
        Dimension segundo = derecha.getMinimumSize();
        return new Dimension(borde.left + Math.max(primero.width, segundo.width) + borde.right,
                borde.top + Math.max(primero.height, segundo.height) + borde.bottom);
    }

    @Override public void layoutContainer(Container fila) {
        Insets borde = fila.getInsets();
        int ancho = fila.getWidth() - borde.left - borde.right;
        if (ancho <= 0) return;
        Dimension primero = izquierda.getPreferredSize();
        Dimension segundo = derecha.getPreferredSize();
        boolean apilada = apilar(ancho, primero, segundo);
        int altoContenido = alto(primero, segundo, apilada);
        if (apilada) {
            izquierda.setBounds(borde.left, borde.top, Math.min(ancho, primero.width), primero.height);
            // Stacked: the right component goes below the left one and spans the full width when
            // expandirDerecha is set.
            derecha.setBounds(borde.left, borde.top + primero.height + SEPARACION_VERTICAL,
                    expandirDerecha ? ancho : Math.min(ancho, segundo.width),
                    segundo.height);
        } else {
            // Side by side: the right component is aligned to the right edge and, when
            // expandirDerecha is set, fills what the left one and the gap leave; both are centred
            // vertically.
            int anchoDerecho = expandirDerecha ? ancho - primero.width - SEPARACION_HORIZONTAL : segundo.width;
            izquierda.setBounds(borde.left, borde.top + (altoContenido - primero.height) / 2,
                    primero.width, primero.height);
            derecha.setBounds(borde.left + ancho - anchoDerecho,
                    borde.top + (altoContenido - segundo.height) / 2, anchoDerecho, segundo.height);
        }
        int altoTotal = borde.top + altoContenido + borde.bottom;
        // Revalidation is deferred and made only once per new height, since this runs inside a
        // layout pass.
        if (ultimoAlto != altoTotal) {
            ultimoAlto = altoTotal;
            if (fila.getHeight() != altoTotal) SwingUtilities.invokeLater(fila::revalidate);
        }
    }

    /**
     * With expandirDerecha, the right side only needs its minimum width. Example: left 200 and
     * right 150 need 200 + 12 + 150 = 362, so a width of 350 stacks.
     */
    private boolean apilar(int ancho, Dimension primero, Dimension segundo) {
        int anchoDerecho = expandirDerecha ? derecha.getMinimumSize().width : segundo.width;
        return ancho < primero.width + SEPARACION_HORIZONTAL + anchoDerecho;
    }

    private int alto(Dimension primero, Dimension segundo, boolean apilada) {
        return apilada ? primero.height + SEPARACION_VERTICAL + segundo.height
                : Math.max(primero.height, segundo.height);
    }

    /**
     * Children are fixed by the constructor, so container add and remove calls are ignored.
     */
    @Override public void addLayoutComponent(String nombre, Component componente) {}
    @Override public void removeLayoutComponent(Component componente) {}
}
