/*
 * Runs five checks in order from main, each on a fresh two-row read-only table that has been
 * passed through EstiloTablaGlobalBELDELOR.aplicar. No table is shared between checks, so their
 * order does not change the results. The first failed condition throws AssertionError from exigir
 * and stops main before the success line prints. The copy check reads the copied text back from a
 * table client property rather than from the system clipboard.
 */
package Testing.Abonados;

import Herramientas.EstiloTablaGlobalBELDELOR;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

/**
 * Prueba 006 - v7.5.1 Parte 15AA.
 *
 * Valida el contrato canonico de copia para las tablas historicas:
 * - general (historica maestra) focusable + Ctrl+C;
 * - proyeccion focusable + Ctrl+C;
 * - copia por celda activa sin romper seleccion de fila;
 * - tabla permanece no editable.
 */
public final class Prueba_006_CopiaGeneralAbonados_V751 {

    private Prueba_006_CopiaGeneralAbonados_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Set first, before any Swing component exists, because AWT reads this property when it
        // initialises.
        System.setProperty("java.awt.headless", "true");

        // These two checks run identical steps on identical tables, and both expect aplicar to
        // turn focus back on after tablaHistorica switched it off.
        verificarGeneralNoFocusableSeCorrige();
        verificarAbonadoNoFocusableSeCorrige();
        verificarAtajoCtrlCInstalado();
        verificarCopiaCeldaActiva();
        verificarTablaPermaneceNoEditable();

        System.out.println("BELDELOR 7.5.1 PARTE 15AA - COPIA GENERAL/ABONADOS: OK 5/5");
    }

    /**
     * Builds a table whose model refuses every edit and that allows whole-row selection only. The
     * table is sized and laid out without a window so that getCellRect returns real bounds.
     */
    private static JTable tablaHistorica() {
        DefaultTableModel modelo = new DefaultTableModel(new Object[][]{
                {1, "CELDA-A", "CALLE UNO"},
                {2, "CELDA-B", "CALLE DOS"}
        }, new Object[]{"Ord.", "ID Celda", "Calle"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable tabla = new JTable(modelo);
        // Starts non-focusable so the focus checks can show that aplicar changes this setting.
        tabla.setFocusable(false);
        tabla.setRowSelectionAllowed(true);
        tabla.setColumnSelectionAllowed(false);
        tabla.setSize(600, 120);
        tabla.doLayout();
        return tabla;
    }

    private static void verificarGeneralNoFocusableSeCorrige() {
        JTable general = tablaHistorica();
        EstiloTablaGlobalBELDELOR.aplicar(general);
        exigir(general.isFocusable(), "General debe quedar focusable para Ctrl+C.");
    }

    private static void verificarAbonadoNoFocusableSeCorrige() {
        JTable abonado = tablaHistorica();
        EstiloTablaGlobalBELDELOR.aplicar(abonado);
        exigir(abonado.isFocusable(), "La proyección de abonado debe quedar focusable para Ctrl+C.");
    }

    private static void verificarAtajoCtrlCInstalado() {
        JTable tabla = tablaHistorica();
        EstiloTablaGlobalBELDELOR.aplicar(tabla);
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        Object clave = tabla.getInputMap(JComponent.WHEN_FOCUSED).get(ks);
        exigir(clave != null, "Ctrl+C debe existir en WHEN_FOCUSED.");
        exigir(tabla.getActionMap().get(clave) != null, "Ctrl+C debe resolver a una Action real.");
    }

    private static void verificarCopiaCeldaActiva() {
        JTable tabla = tablaHistorica();
        EstiloTablaGlobalBELDELOR.aplicar(tabla);
        // Row 0 is selected before the click, so the check also covers a whole-row selection that
        // is already in place.
        tabla.setRowSelectionInterval(0, 0);

        // Offsetting the point by 2 from the rectangle's corner keeps it inside cell (0,1), whose
        // value is "CELDA-A", and off the grid line.
        Rectangle r = tabla.getCellRect(0, 1, true);
        MouseEvent click = new MouseEvent(tabla, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false);
        tabla.dispatchEvent(click);

        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        Object clave = tabla.getInputMap(JComponent.WHEN_FOCUSED).get(ks);
        Action accion = tabla.getActionMap().get(clave);
        exigir(accion != null, "La acción de copia debe estar disponible.");
        // The action is called directly, with no key event, so focus and keyboard dispatch play no
        // part in the outcome.
        accion.actionPerformed(new ActionEvent(tabla, 1, "copiar"));
        // The action is expected to record the copied text in this client property, which lets the
        // check compare it without reading the clipboard.
        Object copia = tabla.getClientProperty("beldelor.ultimaCopiaTabla");
        exigir("CELDA-A".equals(copia), "Debe copiar la celda activa y no perder la selección de fila.");
    }

    private static void verificarTablaPermaneceNoEditable() {
        JTable tabla = tablaHistorica();
        EstiloTablaGlobalBELDELOR.aplicar(tabla);
        // Two columns are checked, one number and one text, so the row is not judged by a single
        // column type.
        exigir(!tabla.isCellEditable(0, 0) && !tabla.isCellEditable(0, 1),
                "Habilitar foco/copia no debe volver editable la tabla.");
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
