/*
 * Gives analysis-result JTables a common look: centered cells with alternating row shading, a grid
 * color and shade derived from the table background, and a bold centered header. aplicarRecursivo
 * finds tables anywhere under a container and passes each to aplicar. aplicar ends by calling
 * EstiloTablaGlobalBELDELOR.aplicar, so any setting that call makes overrides the ones made here.
 * ajustarColumnasAlViewport is independent and reads the visible viewport width, so its result
 * depends on whether the table has been laid out yet.
 */
package Herramientas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Configuración visual homogénea para las tablas de resultados de análisis.
 *
 * La grilla horizontal/vertical y el color alternado se calculan desde el color base de la tabla,
 * con respaldo en UIManager y, si tampoco hay color, en blanco.
 */
public final class EstiloTablaAnalisis {

    private EstiloTablaAnalisis() {
    }

    /**
     * Only descendants are examined; if raiz is itself a JTable, it is not styled.
     */
    public static void aplicarRecursivo(Container raiz) {
        if (raiz == null) {
            return;
        }
        for (Component componente : raiz.getComponents()) {
            if (componente instanceof JTable) {
                aplicar((JTable) componente);
            }
            // A JTable is also a Container, so the recursion continues into the table's own
            // children as well.
            if (componente instanceof Container) {
                aplicarRecursivo((Container) componente);
            }
        }
    }

    public static void aplicar(JTable tabla) {
        if (tabla == null) {
            return;
        }

        // JTable picks a renderer by walking up the column class's superclasses, and Double and
        // Float have their own built-in defaults. Registering every listed type ensures the shared
        // renderer wins for them; unlisted types such as Boolean keep their usual renderer.
        RenderizadorCentradoAlternado renderizador = new RenderizadorCentradoAlternado();
        tabla.setDefaultRenderer(Object.class, renderizador);
        tabla.setDefaultRenderer(String.class, renderizador);
        tabla.setDefaultRenderer(Number.class, renderizador);
        tabla.setDefaultRenderer(Integer.class, renderizador);
        tabla.setDefaultRenderer(Long.class, renderizador);
        tabla.setDefaultRenderer(Double.class, renderizador);
        tabla.setDefaultRenderer(Float.class, renderizador);

        // Only raises the row height to at least 22 and never shrinks a taller one.
        tabla.setRowHeight(Math.max(tabla.getRowHeight(), 22));
        tabla.setShowHorizontalLines(true);
        tabla.setShowVerticalLines(true);
        tabla.setGridColor(colorGrilla(tabla));
        tabla.setFillsViewportHeight(true);

        JTableHeader encabezado = tabla.getTableHeader();
        if (encabezado != null) {
            encabezado.setReorderingAllowed(false);
            TableCellRenderer original = encabezado.getDefaultRenderer();
            // Skips wrapping when the header is already wrapped, so calling aplicar again does not
            // nest wrappers.
            if (!(original instanceof RenderizadorEncabezadoCentrado)) {
                encabezado.setDefaultRenderer(new RenderizadorEncabezadoCentrado(original));
            }
        }

        EstiloTablaGlobalBELDELOR.aplicar(tabla);
    }

    /**
     * Ajusta los anchos de las columnas para que aprovechen el ancho visible del ScrollPane.
     * Si el contenido es demasiado ancho, se mantiene un ancho mínimo legible y se desactiva
     * el autoajuste para permitir el scroll horizontal.
     */
    public static void ajustarColumnasAlViewport(JTable tabla) {
        if (tabla == null || tabla.getColumnModel() == null || tabla.getColumnCount() == 0) {
            return;
        }

        // Falls back to the table width when it is not inside a viewport, and to 900 when no width
        // is known yet, for example before the first layout.
        int anchoViewport = tabla.getWidth();
        if (tabla.getParent() instanceof JViewport) {
            anchoViewport = ((JViewport) tabla.getParent()).getExtentSize().width;
        }
        if (anchoViewport <= 0) {
            anchoViewport = 900;
        }

        int[] preferidos = new int[tabla.getColumnCount()];
        int suma = 0;
        // Only the first 120 rows are sampled, which bounds the cost on large tables.
        int filas = Math.min(tabla.getRowCount(), 120);
        for (int c = 0; c < tabla.getColumnCount(); c++) {
            String titulo = String.valueOf(tabla.getColumnName(c));
            // Width estimate: title length plus 2, clamped to 6..28 characters, and raised by any
            // sampled value up to 42 characters, then 8 px per character clamped to 70..340.
            // Example: the value "12345.67" gives 10 characters, which is 80 px.
            int caracteres = Math.max(6, Math.min(28, titulo.length() + 2));
            for (int r = 0; r < filas; r++) {
                Object valor = tabla.getValueAt(r, c);
                if (valor != null) {
                    caracteres = Math.max(caracteres, Math.min(42, String.valueOf(valor).length() + 2));
                }
            }
            int ancho = Math.max(70, Math.min(340, caracteres * 8));
            String lower = titulo.toLowerCase(Locale.ROOT);
            // Columns whose title contains these fragments, matched case-insensitively, get at
            // least 180 px.
            if (lower.contains("observ") || lower.contains("recorrido") || lower.contains("detalle") || lower.contains("eventos") || lower.contains("entidades")) {
                ancho = Math.max(ancho, 180);
            }
            preferidos[c] = ancho;
            suma += ancho;
        }

        // Evita deformar demasiado cuando el contenido es realmente largo.
        boolean requiereScroll = suma > Math.max(anchoViewport + 80, (int) (anchoViewport * 1.15));
        tabla.setAutoResizeMode(requiereScroll ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_ALL_COLUMNS);
        if (!requiereScroll && suma > 0) {
            // Scales the widths proportionally to fill the viewport, with a floor of 65 px.
            // Example: a sum of 600 in a 900 px viewport gives factor 1.5, so 80 px becomes 120
            // px.
            double factor = (double) anchoViewport / (double) suma;
            for (int c = 0; c < preferidos.length; c++) {
                TableColumn columna = tabla.getColumnModel().getColumn(c);
                int ajustado = Math.max(65, (int) Math.floor(preferidos[c] * factor));
                columna.setPreferredWidth(ajustado);
            }
        } else {
            for (int c = 0; c < preferidos.length; c++) {
                tabla.getColumnModel().getColumn(c).setPreferredWidth(preferidos[c]);
            }
        }
    }

    /**
     * Brightens a dark base by 18% or darkens a light base by 12%. Example: white gives
     * 255*0.88=224.4, which becomes (224,224,224).
     */
    private static Color colorGrilla(JTable tabla) {
        Color base = tabla == null ? null : tabla.getBackground();
        if (base == null) {
            base = UIManager.getColor("Table.background");
        }
        if (base == null) {
            base = Color.WHITE;
        }
        return ajustarLuminosidad(base, esOscuro(base) ? 1.18 : 0.88);
    }

    private static Color colorAlternado(JTable tabla) {
        Color base = tabla == null ? null : tabla.getBackground();
        if (base == null) {
            base = UIManager.getColor("Table.background");
        }
        if (base == null) {
            base = Color.WHITE;
        }
        // The shade is 10% brighter on a dark base or 4% darker on a light one; white becomes
        // (245,245,245).
        return ajustarLuminosidad(base, esOscuro(base) ? 1.10 : 0.96);
    }

    private static Color ajustarLuminosidad(Color color, double factor) {
        // Scaling is multiplicative, so pure black stays black under any factor.
        int r = limitar((int) Math.round(color.getRed() * factor));
        int g = limitar((int) Math.round(color.getGreen() * factor));
        int b = limitar((int) Math.round(color.getBlue() * factor));
        // Alpha is kept, unlike a plain RGB constructor.
        return new Color(r, g, b, color.getAlpha());
    }

    private static int limitar(int valor) {
        return Math.max(0, Math.min(255, valor));
    }

    private static boolean esOscuro(Color color) {
        double luminancia = 0.2126 * color.getRed() + 0.7152 * color.getGreen() + 0.0722 * color.getBlue();
        // The threshold here is 128.
        return luminancia < 128.0;
    }

    private static final class RenderizadorCentradoAlternado extends DefaultTableCellRenderer {
        private RenderizadorCentradoAlternado() {
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The alignment is set again on every call because one renderer instance serves every
            // cell and column type of the table.
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
            if (isSelected) {
                componente.setBackground(table.getSelectionBackground());
                componente.setForeground(table.getSelectionForeground());
            } else {
                // Row is a view index, so the shading follows the visible order after sorting; the
                // odd-row color is recomputed for each cell from the current background.
                componente.setBackground(row % 2 == 0 ? table.getBackground() : colorAlternado(table));
                componente.setForeground(table.getForeground());
            }
            return componente;
        }
    }

    /**
     * Wraps the header's original renderer and, when it returns a JLabel, centers it and makes its
     * font bold; any other component passes through unchanged.
     */
    private static final class RenderizadorEncabezadoCentrado implements TableCellRenderer {
        private final TableCellRenderer delegado;

        private RenderizadorEncabezadoCentrado(TableCellRenderer delegado) {
            this.delegado = delegado;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component componente = delegado == null
                    ? new DefaultTableCellRenderer()
                    : delegado.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (componente instanceof JLabel) {
                JLabel etiqueta = (JLabel) componente;
                etiqueta.setHorizontalAlignment(JLabel.CENTER);
                etiqueta.setVerticalAlignment(JLabel.CENTER);
                Font fuente = etiqueta.getFont();
                if (fuente != null) {
                    etiqueta.setFont(fuente.deriveFont(Font.BOLD));
                }
            }
            return componente;
        }
    }
}
