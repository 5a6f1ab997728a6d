/*
 * Draws each PoligonoCoberturaVP in a list as an HTML label with a colored swatch icon. Any other
 * value keeps the plain cell that DefaultListCellRenderer builds for it. For a polygon, the
 * default renderer first applies the selection colors and font. The label text and icon are then
 * replaced with the polygon's order, cell id, context, color name and coordinates, plus optional
 * start and related-subscriber lines.
 */
package Vista_Previa.view;

import Vista_Previa.model.PoligonoCoberturaVP;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public final class ListaVistaPreviaRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Called first so that selection and focus colors are set. For a non-polygon value this
        // also leaves the value's toString text as the cell text.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof PoligonoCoberturaVP) {
            PoligonoCoberturaVP poligono = (PoligonoCoberturaVP) value;

            String latStr = formatearCoord(poligono.getLat());
            String lonStr = formatearCoord(poligono.getLon());
            String contexto = poligono.getDescripcionContexto();
            String inicio = poligono.getInicio();
            // Related subscribers are joined with " | ", e.g. ["A", "B"] gives "A | B". An empty
            // list yields "", and the line is then omitted below.
            String relaciones = String.join(" | ", poligono.getAbonadosRelacionados());

            StringBuilder html = new StringBuilder("<html>");
            html.append("<b>ORD: ").append(poligono.getOrd()).append(" &nbsp;|&nbsp; ID CELDA: ")
                    .append(escapar(poligono.getIdCelda())).append("</b><br>")
                    .append("CONTEXTO: ").append(escapar(contexto))
                    .append(" &nbsp;(").append(escapar(poligono.getNombreColor())).append(")<br>")
                    .append("UBICACIÓN: ").append(latStr).append(", ").append(lonStr);
            if (inicio != null && !inicio.trim().isEmpty()) {
                html.append("<br>INICIO: ").append(escapar(inicio));
            }
            // The line is also left out when the joined text equals the context text ignoring
            // case, so the same value is not shown twice.
            if (relaciones != null && !relaciones.trim().isEmpty() && !relaciones.equalsIgnoreCase(contexto)) {
                html.append("<br>RELACIONADOS: ").append(escapar(relaciones));
            }
            // Each entry ends with a fixed separator line, so consecutive multi-line cells are
            // visually divided.
            html.append("<br>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
                    .append("</html>");

            setText(html.toString());
            // The swatch uses the polygon's display color. A null color is drawn gray by the icon
            // constructor.
            setIcon(new MuestraColorIcon(poligono.getColorVisual()));
            setIconTextGap(8);
        }
        return this;
    }

    private String formatearCoord(double valor) {
        // Locale.US forces a dot as the decimal separator whatever the default locale is, with six
        // decimals, e.g. -34.6037 becomes "-34.603700".
        return String.format(Locale.US, "%.6f", valor);
    }

    private String escapar(String valor) {
        // Null fields render as empty text rather than "null".
        if (valor == null) {
            return "";
        }
        // "&" must be replaced first. Otherwise the entities made by the later replacements would
        // be escaped again, e.g. "<" would become "&amp;lt;".
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class MuestraColorIcon implements Icon {

        private final Color color;

        private MuestraColorIcon(Color color) {
            this.color = color == null ? Color.GRAY : color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            // The bar is 16 by 42 and shifted down 3 pixels, so it sits inside the 20 by 50 area
            // reported by getIconWidth and getIconHeight. The outline uses a darker shade of the
            // same color.
            g.fillRoundRect(x, y + 3, 16, 42, 5, 5);
            g.setColor(color.darker());
            g.drawRoundRect(x, y + 3, 16, 42, 5, 5);
        }

        @Override
        public int getIconWidth() {
            return 20;
        }

        @Override
        public int getIconHeight() {
            return 50;
        }
    }
}
