/*
 * Runs five table-theme checks in order from main, without showing any window. The first four
 * build a fresh three-row table, style it with one of the two helpers and read back the colours,
 * row height, model, sorter, selection mode or renderer settings. The last one reads two project
 * source files and checks their text. verificar throws AssertionError on the first failed
 * condition, so later checks do not run and the final OK line prints only when all five pass.
 * Apart from the shared colour constants, the checks share no state.
 */
package Testing.Abonados;

import Herramientas.EstiloTablaGlobalBELDELOR;
import Herramientas.EstiloTablaOtrasFuentes;

import java.awt.Color;
import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public final class Prueba_014_TemaGlobalTablas_V751 {
    /**
     * Expected colours are compared with Color.equals, which compares the exact packed RGBA value,
     * so the theme must produce these components exactly rather than a close shade.
     */
    private static final Color BLANCO = new Color(255,255,255);
    private static final Color GRIS = new Color(248,249,250);
    private static final Color CELESTE = new Color(220,238,255);
    private static final Color TEXTO = new Color(32,37,43);
    private static final Color REJILLA = new Color(235,238,241);
    private Prueba_014_TemaGlobalTablas_V751() {}

    public static void main(final String[] args) throws Exception {
        // This must be set before any Swing component is created, so that tables and renderers can
        // be built and queried in headless mode.
        System.setProperty("java.awt.headless", "true");
        pruebaColoresExactosYAlternancia();
        pruebaNoTocaModeloSorterNiSeleccion();
        pruebaConservaRendererFuncional();
        pruebaCompatibilidadOtrasFuentes();
        pruebaInstalacionGlobalEnPantallaPrincipal();
        System.out.println("BELDELOR 7.5.1 PARTE 15T - TEMA GLOBAL DE TABLAS: OK 5/5");
    }

    /**
     * Only row 2 is selected, so row 0 shows the even-row background and row 1 the odd-row one.
     * prepareRenderer returns the component as the table would paint that cell, so styling applied
     * by the renderer and by the table are both measured.
     */
    private static void pruebaColoresExactosYAlternancia() {
        JTable tabla = tablaBase();
        EstiloTablaGlobalBELDELOR.aplicar(tabla);
        tabla.setRowSelectionInterval(2,2);
        Color fondoPar = tabla.prepareRenderer(tabla.getCellRenderer(0,0),0,0).getBackground();
        Color fondoImpar = tabla.prepareRenderer(tabla.getCellRenderer(1,0),1,0).getBackground();
        Component seleccion = tabla.prepareRenderer(tabla.getCellRenderer(2,0),2,0);
        Color fondoSeleccion = seleccion.getBackground();
        Color textoSeleccion = seleccion.getForeground();
        verificar(BLANCO.equals(fondoPar), "Fila par debe ser blanca.");
        verificar(GRIS.equals(fondoImpar), "Fila impar debe ser gris muy claro.");
        verificar(CELESTE.equals(fondoSeleccion), "Selección debe ser celeste clara.");
        verificar(TEXTO.equals(textoSeleccion), "Texto seleccionado debe ser oscuro.");
        verificar(REJILLA.equals(tabla.getGridColor()), "Rejilla debe ser gris muy suave.");
    }

    /**
     * Before and after are compared with ==, so the style must keep the very same model and sorter
     * objects, not just equivalent ones.
     */
    private static void pruebaNoTocaModeloSorterNiSeleccion() {
        DefaultTableModel modelo = new DefaultTableModel(
                new Object[][]{{"a",1},{"b",2},{"c",3}}, new Object[]{"Texto","Número"});
        JTable tabla = new JTable(modelo);
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(modelo);
        tabla.setRowSorter(sorter);
        tabla.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        RowSorter<?> sorterAntes = tabla.getRowSorter();
        int modoAntes = tabla.getSelectionModel().getSelectionMode();
        EstiloTablaGlobalBELDELOR.aplicar(tabla);
        verificar(tabla.getModel() == modelo, "El estilo no debe reemplazar el TableModel.");
        verificar(tabla.getRowSorter() == sorterAntes, "El estilo no debe reemplazar el RowSorter.");
        verificar(tabla.getSelectionModel().getSelectionMode() == modoAntes,
                "El estilo no debe cambiar el modo de selección.");
    }

    /**
     * The custom renderer sets right alignment, a tooltip and a foreground colour. After styling,
     * the alignment and tooltip must survive, while row 0's background must equal the theme's
     * even-row colour. The foreground colour is not checked.
     */
    private static void pruebaConservaRendererFuncional() {
        JTable tabla = tablaBase();
        DefaultTableCellRenderer especial = new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(
                    final JTable table, final Object value, final boolean isSelected,
                    final boolean hasFocus, final int row, final int column) {
                JLabel l = (JLabel) super.getTableCellRendererComponent(
                        table,value,isSelected,hasFocus,row,column);
                l.setHorizontalAlignment(SwingConstants.RIGHT);
                l.setToolTipText("renderer-especial");
                l.setForeground(new Color(12,90,40));
                return l;
            }
        };
        tabla.getColumnModel().getColumn(0).setCellRenderer(especial);
        EstiloTablaGlobalBELDELOR.aplicar(tabla);
        Component c = tabla.prepareRenderer(tabla.getCellRenderer(0,0),0,0);
        // This is checked first so that a wrapper component returned by the style fails with a
        // message instead of a ClassCastException on the cast below.
        verificar(c instanceof JLabel, "Debe conservar el tipo de componente del renderer delegado.");
        JLabel l = (JLabel) c;
        verificar(l.getHorizontalAlignment() == SwingConstants.RIGHT,
                "Debe conservar la alineación del renderer funcional.");
        verificar("renderer-especial".equals(l.getToolTipText()),
                "Debe conservar tooltip del renderer funcional.");
        verificar(BLANCO.equals(l.getBackground()), "El fondo sí debe normalizarse al tema global.");
    }

    /**
     * Styles the table with the other-sources helper and selects row 1. Its selection background
     * must equal the same constant the global theme uses, and its row height must be at least 22.
     */
    private static void pruebaCompatibilidadOtrasFuentes() {
        JTable tabla = tablaBase();
        EstiloTablaOtrasFuentes.aplicar(tabla);
        tabla.setRowSelectionInterval(1,1);
        Component seleccionado = tabla.prepareRenderer(tabla.getCellRenderer(1,0),1,0);
        verificar(CELESTE.equals(seleccionado.getBackground()),
                "OTRAS FUENTES debe usar exactamente el mismo celeste global.");
        verificar(tabla.getRowHeight() >= 22, "Altura mínima debe conservar el criterio aprobado.");
    }

    /**
     * These are plain text searches of the source files, so a call written with different spacing
     * or argument names is not counted even if it behaves the same. The screen must contain at
     * least four instalar(this) calls.
     */
    private static void pruebaInstalacionGlobalEnPantallaPrincipal() throws Exception {
        Path raiz = localizarRaiz();
        String pantalla = Files.readString(
                raiz.resolve("BELDELOR/Pantalla_Principal.java"), StandardCharsets.UTF_8);
        String global = Files.readString(
                raiz.resolve("Herramientas/EstiloTablaGlobalBELDELOR.java"),
                StandardCharsets.UTF_8);
        verificar(contar(pantalla, "EstiloTablaGlobalBELDELOR.instalar(this)") >= 4,
                "Pantalla_Principal debe reaplicar el tema global en arranque/cambios de tema.");
        verificar(pantalla.contains("EstiloTablaGlobalBELDELOR.aplicar(tablaEventosMapa)"),
                "El listado de Mapa debe quedar cubierto tras instalar su renderer especial.");
        verificar(global.contains("AWTEvent.WINDOW_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK"),
                "El tema global debe cubrir ventanas y tablas agregadas dinámicamente.");
    }

    /**
     * Three rows give one even row, one odd row and one row left free to select in the colour
     * check.
     */
    private static JTable tablaBase() {
        return new JTable(new DefaultTableModel(
                new Object[][]{{"A",1},{"B",2},{"C",3}}, new Object[]{"Uno","Dos"}));
    }

    /**
     * Counts non-overlapping matches, because each search resumes just past the previous match.
     * Example: text "aaaa" with token "aa" matches at 0, resumes at 2, matches again, resumes at
     * 4, then indexOf returns -1, giving 2.
     */
    private static int contar(final String texto, final String token) {
        int total = 0; int p = 0;
        while ((p = texto.indexOf(token,p)) >= 0) { total++; p += token.length(); }
        return total;
    }

    /**
     * Checks the working directory and up to seven of its ancestors, eight directories in all, for
     * the marker file. The walk stops early when getParent returns null at the filesystem root. If
     * the file is not found, the exception aborts main before the OK line.
     */
    private static Path localizarRaiz() {
        Path actual = Paths.get("").toAbsolutePath().normalize();
        for (int i=0;i<8 && actual != null;i++,actual=actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.java"))) {
                return actual;
            }
        }
        throw new IllegalStateException("No se encontró la raíz de BELDELOR.");
    }

    /**
     * Raises AssertionError rather than using the assert statement, so the check still runs when
     * the JVM is started without -ea.
     */
    private static void verificar(final boolean condicion, final String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
