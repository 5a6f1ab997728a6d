/*
 * Paints map-table cells according to the row's PoligonoCoberturaVP state in ModeloTablaMapa.
 * Selected rows use the table's selection colors in bold. Effectively visible polygons get a light
 * green tint and a tooltip, while hidden or out-of-range ones keep the normal background with a
 * tooltip saying why. View rows are converted to model rows before the polygon is looked up, so
 * table sorting does not pair a cell with the wrong polygon.
 */
package Vista_Previa.view;

import Vista_Previa.model.ModeloTablaMapa;
import Vista_Previa.model.PoligonoCoberturaVP;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer de la tabla del mapa.
 * - fila seleccionada: colores de selección de la tabla y texto en negrita
 * - evento visible: fondo levemente verdoso
 */
public final class RenderTablaMapa extends DefaultTableCellRenderer 
{
    private final ModeloTablaMapa modelo;

    public RenderTablaMapa(ModeloTablaMapa modelo) 
    {
        // A null model is rejected at construction, so later paints never need to check it.
        if(modelo == null)
        {
            throw new IllegalArgumentException("El ModeloTablaMapa no puede ser nulo.");
        }
        this.modelo = modelo;
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Asegurar que el renderer vuelva a tomar la fuente configurada por la
        // planilla
        // después de un repintado completo de la tabla.
        setFont(table.getFont());
        // Cleared on every call because the single renderer instance is reused for all cells and
        // would otherwise keep the previous cell's tooltip.
        setToolTipText(null);
        
        if(isSelected) 
        {
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
            setFont(table.getFont().deriveFont(Font.BOLD));
            // Selected rows return before any polygon lookup, so they never get a tooltip or the
            // visibility tint.
            return this;
        }

        int filaModelo;
        
        try 
        {
            // Maps the view row to the model row under sorting or filtering. On any failure, the
            // view index is used as it is.
            filaModelo = table.convertRowIndexToModel(row);
        } 
        catch(Exception ex) 
        {
            filaModelo = row;
        }
        
        PoligonoCoberturaVP poligono = modelo.obtenerPoligono(filaModelo);
        // Each color falls back from the table's color to the Look and Feel default, and then to
        // white for the background or black for the text.
        Color fondoBase = colorSeguro(table.getBackground(), UIManager.getColor("Table.background"), Color.WHITE);
        Color textoBase = colorSeguro(table.getForeground(), UIManager.getColor("Table.foreground"), Color.BLACK);
        
        // A row with no polygon uses the plain colors and has no tooltip.
        if(poligono == null) 
        {
            setBackground(fondoBase);
            setForeground(textoBase);
            return this;
        }

        boolean visibleEfectivamente = !modelo.estaOcultoManualmente(poligono)
                && !modelo.estaFueraRangoTemporal(poligono);
        
        if(visibleEfectivamente) 
        {
            // Moves the background 20% toward (60,150,90). On white, this gives (216,234,222).
            setBackground(mezclar(fondoBase, new Color(60, 150, 90), 0.20));
            setForeground(textoBase);
            if(modelo.radioCoberturaNoInformado(poligono))
            {
                setToolTipText("Evento visible. Radio de cobertura no informado; BELDELOR representa la ubicación de la antena.");
            }
            else
            {
                setToolTipText("Evento actualmente visible en el mapa.");
            }
            return this;
        }

        // Mismo fondo de las otras filas.
        setBackground(fondoBase);
        setForeground(textoBase);
        
        // When a polygon is both hidden and out of range, the manual-hide tooltip wins.
        if(modelo.estaOcultoManualmente(poligono)) 
        {
            setToolTipText("Elemento oculto manualmente por el operador.");
        }
        else if(modelo.estaFueraRangoTemporal(poligono))
        {
            setToolTipText("Evento fuera del rango temporal actualmente activo.");
        }
        else
        {
            setToolTipText(null);
        }
        
        return this;
        
    }

    private Color colorSeguro(Color principal, Color alternativo, Color fallback) 
    {
        if(principal != null) 
        {
            return principal;
        }
        if(alternativo != null)
        {
            return alternativo;
        }
        return fallback;
    }

    /**
     * Blends each channel linearly, with the proportion clamped to 0..1. A null base is treated as
     * white, and a null accent returns the base unchanged.
     */
    private Color mezclar(Color base, Color acento, double proporcionAcento)
    {
        if(base == null)
        {
            base = Color.WHITE;
        }
        if(acento == null)
        {
            return base;
        }
        double p = Math.max(0.0, Math.min(1.0, proporcionAcento));
        int r = (int) Math.round(base.getRed() * (1.0 - p) + acento.getRed() * p);
        int g = (int) Math.round(base.getGreen() * (1.0 - p) + acento.getGreen() * p);
        int b = (int) Math.round(base.getBlue() * (1.0 - p) + acento.getBlue() * p);
        return new Color(limitar(r), limitar(g), limitar(b));
    }

    /**
     * Clamps a color channel to the 0..255 range that the Color constructor accepts.
     */
    private int limitar(int valor)
    {
        return Math.max(0, Math.min(255, valor));
    }
}
