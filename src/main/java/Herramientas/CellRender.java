/*
 * Renders JTable cells with dark text. Columns whose indices are in the given set are centred and
 * the rest are left-aligned. Selected rows get a light blue background, and other rows alternate
 * between white and light grey.
 */
package Herramientas;

import java.awt.Color;
import java.awt.Component;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRender extends DefaultTableCellRenderer  {
    private static final Color FILA_BLANCA = new Color(255, 255, 255);
    private static final Color FILA_GRIS = new Color(248, 249, 250);
    private static final Color SELECCION = new Color(220, 238, 255);
    private static final Color TEXTO = new Color(32, 37, 43);

    private final Set<Integer> columnasCentradas;
    
    /**
     * The set is kept as given, not copied; null means every column is left-aligned.
     * setOpaque(true) is needed for the background colour to be painted.
     */
    public CellRender(Set<Integer> columnasCentradas) {
        this.columnasCentradas = columnasCentradas;
        setOpaque(true);
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        Component componente = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
        // Alignment is set on every call because one renderer instance draws every cell; skipping
        // this would let a centred column leave the next cell centred.
        setHorizontalAlignment(columnasCentradas != null && columnasCentradas.contains(column)
                ? SwingConstants.CENTER : SwingConstants.LEFT);
        setVerticalAlignment(SwingConstants.CENTER);

        // Texto oscuro; fondo alternado por fila.
        if (isSelected) {
            componente.setBackground(SELECCION);
            componente.setForeground(TEXTO);
        } else {
            // Even rows are white and odd rows grey; row is the view index, so the stripes follow
            // the displayed order.
            componente.setBackground((row & 1) == 0 ? FILA_BLANCA : FILA_GRIS);
            componente.setForeground(TEXTO);
        }
        
        return componente;
    }
}
