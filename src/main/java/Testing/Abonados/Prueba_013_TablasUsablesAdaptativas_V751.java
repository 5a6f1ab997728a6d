/*
 * Applies EstiloTablaGlobalBELDELOR.aplicar to plain JTables in five independent checks, each
 * building its table through tablaDatos or through its own model. Styling runs on the event
 * dispatch thread through invokeAndWait. vaciarEdt then flushes any work that aplicar may have
 * queued before widths or client properties are read. The checks cover column sizing inside a
 * viewport, manual resizing, the copy action, colours under a dark UIManager palette, and whether
 * the model, sorter and editability stay untouched. verificar throws at the first failure, so the
 * summary prints only if all five checks pass.
 */
package Testing.Abonados;

import Herramientas.EstiloTablaGlobalBELDELOR;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

public final class Prueba_013_TablasUsablesAdaptativas_V751 {
    private Prueba_013_TablasUsablesAdaptativas_V751() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        pruebaOcupaViewportSinAutoResizeAgresivo();
        pruebaRedimensionadoManualNoMueveOtrasColumnas();
        pruebaCopiadoSinHabilitarEdicion();
        pruebaPaletaOscuraAdaptativa();
        pruebaNoTocaModeloSorterNiEditabilidad();
        System.out.println("BELDELOR 7.5.1 PARTE 15U - TABLAS USABLES Y ADAPTATIVAS: OK 5/5");
    }

    private static void pruebaOcupaViewportSinAutoResizeAgresivo() throws Exception {
        JTable tabla = tablaDatos(false);
        JScrollPane scroll = new JScrollPane(tabla);
        SwingUtilities.invokeAndWait(() -> {
            scroll.setSize(1000, 300);
            scroll.doLayout();
            scroll.getViewport().setSize(980, 260);
            EstiloTablaGlobalBELDELOR.aplicar(tabla);
        });
        // Two empty round trips: the first lets tasks queued by aplicar run, and the second lets
        // tasks queued by those tasks run too.
        vaciarEdt(); vaciarEdt();

        int suma = sumaAnchos(tabla);
        int viewport = scroll.getViewport().getExtentSize().width;
        verificar(tabla.getAutoResizeMode() == JTable.AUTO_RESIZE_OFF,
                "Las columnas deben usar AUTO_RESIZE_OFF para no contraer vecinas.");
        // Allows 12 pixels of slack: with an extent width of 980, a column total of 968 or more
        // passes.
        verificar(suma >= viewport - 12,
                "La tabla debe ocupar el viewport disponible sin bloque vacío a la derecha. "
                        + "suma=" + suma + " viewport=" + viewport);
    }

    private static void pruebaRedimensionadoManualNoMueveOtrasColumnas() throws Exception {
        JTable tabla = tablaDatos(false);
        JScrollPane scroll = new JScrollPane(tabla);
        SwingUtilities.invokeAndWait(() -> {
            scroll.setSize(900, 260);
            scroll.doLayout();
            EstiloTablaGlobalBELDELOR.aplicar(tabla);
        });
        vaciarEdt(); vaciarEdt();

        TableColumn primera = tabla.getColumnModel().getColumn(0);
        TableColumn segunda = tabla.getColumnModel().getColumn(1);
        // The width is captured after styling, so the comparison is against the width that aplicar
        // left.
        int anchoSegunda = segunda.getWidth();
        int nuevo = primera.getWidth() + 120;
        SwingUtilities.invokeAndWait(() -> {
            // The first column grows by 120 pixels, and the second column's width must then match
            // the captured value exactly.
            primera.setPreferredWidth(nuevo);
            primera.setWidth(nuevo);
        });
        vaciarEdt();

        verificar(segunda.getWidth() == anchoSegunda,
                "Agrandar una columna no debe achicar/mover las demás.");
    }

    private static void pruebaCopiadoSinHabilitarEdicion() throws Exception {
        JTable tabla = tablaDatos(false);
        SwingUtilities.invokeAndWait(() -> EstiloTablaGlobalBELDELOR.aplicar(tabla));
        vaciarEdt();
        SwingUtilities.invokeAndWait(() -> {
            tabla.setRowSelectionInterval(1, 1);
            // The two client properties record row 1, column 2 as the last cell clicked; in
            // tablaDatos that cell holds GUAYMALLEN.
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaFila", 1);
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaColumna", 2);
            Action copiar = tabla.getActionMap().get("beldelor.copiarSeleccionTabla");
            // This verificar runs inside invokeAndWait, so a missing action surfaces as an
            // InvocationTargetException from invokeAndWait, not as a bare AssertionError.
            verificar(copiar != null, "Ctrl+C debe quedar instalado en toda JTable.");
            copiar.actionPerformed(new ActionEvent(tabla, ActionEvent.ACTION_PERFORMED, "copiar"));
        });

        Object copiado = tabla.getClientProperty("beldelor.ultimaCopiaTabla");
        // String.valueOf turns a missing copy into the text "null", so an absent property fails
        // the comparison instead of throwing.
        verificar("GUAYMALLEN".equals(String.valueOf(copiado)),
                "Con una fila seleccionada Ctrl+C debe copiar la celda sobre la que se hizo clic.");
        verificar(!tabla.isCellEditable(1, 2),
                "El copiado no debe convertir celdas de consulta en editables.");
    }

    private static void pruebaPaletaOscuraAdaptativa() throws Exception {
        // The previous values are kept so that the finally block can restore them, or remove the
        // keys if they were unset, before the next check builds its table.
        Object fondoAnterior = UIManager.get("Table.background");
        Object textoAnterior = UIManager.get("Table.foreground");
        try {
            UIManager.put("Table.background", new Color(55, 59, 62));
            UIManager.put("Table.foreground", new Color(226, 230, 233));
            JTable tabla = tablaDatos(false);
            SwingUtilities.invokeAndWait(() -> {
                EstiloTablaGlobalBELDELOR.aplicar(tabla);
                tabla.setRowSelectionInterval(1, 1);
            });
            // Row 0 is unselected and row 1 is the selected row, so the two backgrounds compare
            // normal rendering against selected rendering.
            Color par = tabla.prepareRenderer(tabla.getCellRenderer(0, 0), 0, 0).getBackground();
            Color imparSeleccionado = tabla.prepareRenderer(tabla.getCellRenderer(1, 0), 1, 0).getBackground();
            // Luminance weights the 0–255 channels by 0.2126, 0.7152 and 0.0722; the palette
            // background (55, 59, 62) gives about 11.7 + 42.2 + 4.5 = 58.4, under the limit of
            // 135.
            verificar(luminancia(par) < 135, "En tema oscuro las filas no deben quedar blancas.");
            verificar(luminancia(imparSeleccionado) < 170,
                    "La selección oscura debe ser celeste/azul suave y no un bloque blanco.");
            verificar(!par.equals(imparSeleccionado), "La selección debe distinguirse claramente de la fila normal.");
        } finally {
            if (fondoAnterior == null) UIManager.getDefaults().remove("Table.background"); else UIManager.put("Table.background", fondoAnterior);
            if (textoAnterior == null) UIManager.getDefaults().remove("Table.foreground"); else UIManager.put("Table.foreground", textoAnterior);
        }
    }

    private static void pruebaNoTocaModeloSorterNiEditabilidad() throws Exception {
        DefaultTableModel modelo = new DefaultTableModel(new Object[][] {{"A", "B"}, {"C", "D"}},
                new Object[] {"Uno", "Dos"}) {
            @Override public boolean isCellEditable(int row, int column) { return column == 1; }
        };
        JTable tabla = new JTable(modelo);
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(modelo);
        tabla.setRowSorter(sorter);
        SwingUtilities.invokeAndWait(() -> EstiloTablaGlobalBELDELOR.aplicar(tabla));
        verificar(tabla.getModel() == modelo, "No debe reemplazar el TableModel.");
        verificar(tabla.getRowSorter() == sorter, "No debe reemplazar el RowSorter.");
        // JTable.isCellEditable maps the view indices to the model, whose override allows only
        // column 1, so the expected results are false for column 0 and true for column 1.
        verificar(!tabla.isCellEditable(0, 0) && tabla.isCellEditable(0, 1),
                "El tema no debe alterar la editabilidad definida por la vista.");
    }

    /**
     * Three rows by four columns; every caller passes false, so no cell is editable.
     */
    private static JTable tablaDatos(boolean editable) {
        return new JTable(new DefaultTableModel(new Object[][] {
                {"OF-197", "MOVISTAR-CELDA.txt", "GUAYMALLEN", "722-07-1065"},
                {"OF-198", "CLARO-COORDENADAS.xlsx", "GUAYMALLEN", "-32.89,-68.82"},
                {"OF-199", "MOVISTAR-CELDA-2.txt", "MENDOZA", "722-07-261"}
        }, new Object[] {"Referencia OF", "Archivo original", "Localidad", "Celda"}) {
            @Override public boolean isCellEditable(int row, int column) { return editable; }
        });
    }

    /**
     * Sums the current widths of all columns in the column model.
     */
    private static int sumaAnchos(JTable tabla) {
        int total = 0;
        for (int i = 0; i < tabla.getColumnCount(); i++) {
            total += tabla.getColumnModel().getColumn(i).getWidth();
        }
        return total;
    }

    /**
     * invokeAndWait on an empty task returns only after every event queued before it has been
     * dispatched.
     */
    private static void vaciarEdt() throws Exception { SwingUtilities.invokeAndWait(() -> { }); }
    private static double luminancia(Color c) { return 0.2126 * c.getRed() + 0.7152 * c.getGreen() + 0.0722 * c.getBlue(); }
    private static void verificar(boolean condicion, String mensaje) { if (!condicion) throw new AssertionError(mensaje); }
}
