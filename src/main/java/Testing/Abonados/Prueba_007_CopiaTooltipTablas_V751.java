/*
 * Checks, in five steps run from main, what EstiloTablaGlobalBELDELOR.aplicar installs on a fresh
 * three-row read-only table. preparar sizes the table and applies the style on the event dispatch
 * thread. It then waits on a second empty task so that work queued by aplicar is finished before
 * any check reads key bindings, actions or renderer output. The checks look up named keys in the
 * WHEN_FOCUSED input map. They call the copy action with the active-cell client properties set by
 * hand, and they render cells one after another to see whether each tooltip follows its own cell's
 * value.
 */
package Testing.Abonados;

import Herramientas.EstiloTablaGlobalBELDELOR;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Prueba 007 - v7.5.1 Parte 15Y.
 *
 * Valida el contrato canonico de copia y tooltip en todas las tablas
 * principales por celda instalados por {@link EstiloTablaGlobalBELDELOR}:
 *
 * - Ctrl+C queda instalado en WHEN_FOCUSED con prioridad sobre el handler
 *   nativo de JTable.
 * - Ctrl+Shift+C selecciona el contenido de la celda activa.
 * - Copiar funciona sobre la celda activa aunque no siga siendo el valor
 *   seleccionado.
 * - El tooltip se recalcula con el valor actual al mover la celda activa,
 *   evitando arrastrar SMS al pasar a ME00448U100MC1.
 */
public final class Prueba_007_CopiaTooltipTablas_V751 {

    private Prueba_007_CopiaTooltipTablas_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Must be set before any Swing component is created, because AWT reads it when it
        // initialises.
        System.setProperty("java.awt.headless", "true");

        pruebaCtrlCPrioridadWHENFOCUSED();
        pruebaCtrlShiftCPrioridadWHENFOCUSED();
        pruebaCopiaCeldaActiva();
        pruebaTooltipNoSeArrastraEntreFilas();
        pruebaTooltipSeLimpiaEnValorVacio();

        System.out.println("BELDELOR 7.5.1 PARTE 15Y - COPIA Y TOOLTIPS DE TABLAS: OK 5/5");
    }

    private static void pruebaCtrlCPrioridadWHENFOCUSED() throws Exception {
        JTable tabla = tabla();
        preparar(tabla);

        int mask = InputEvent.CTRL_DOWN_MASK;
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, mask);
        Object accion = tabla.getInputMap(JComponent.WHEN_FOCUSED).get(ks);

        // String.valueOf turns a missing binding into "null", so the check fails through verificar
        // instead of with a NullPointerException.
        verificar("beldelor.copiarSeleccionTabla".equals(String.valueOf(accion)),
                "Ctrl+C debe estar instalado en WHEN_FOCUSED para superar la acción nativa de JTable.");
    }

    private static void pruebaCtrlShiftCPrioridadWHENFOCUSED() throws Exception {
        JTable tabla = tabla();
        preparar(tabla);

        // Both modifier masks are OR-ed together, so this keystroke differs from the plain Ctrl+C
        // binding checked above.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        Object accion = tabla.getInputMap(JComponent.WHEN_FOCUSED).get(ks);

        verificar("beldelor.seleccionarTextoCelda".equals(String.valueOf(accion)),
                "Ctrl+Shift+C debe estar instalado en WHEN_FOCUSED.");
    }

    private static void pruebaCopiaCeldaActiva() throws Exception {
        JTable tabla = tabla();
        preparar(tabla);

        SwingUtilities.invokeAndWait(() -> {
            tabla.setRowSelectionInterval(1, 1);
            // These four properties mark cell (1,1) as active, in view and in model coordinates.
            // The table has no sorting or column moves, so both pairs are equal and name
            // "ME00448U100MC1".
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaFila", 1);
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaColumna", 1);
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaFilaModelo", 1);
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaColumnaModelo", 1);

            // The action is fetched by its name in the action map, so this check does not depend
            // on the key bindings tested above.
            Action a = tabla.getActionMap().get("beldelor.copiarSeleccionTabla");
            verificar(a != null, "Debe existir la acción de copia global.");
            a.actionPerformed(new ActionEvent(tabla, ActionEvent.ACTION_PERFORMED, "copiar"));
        });

        // Read after invokeAndWait has returned, so the action has already finished on the event
        // dispatch thread.
        verificar("ME00448U100MC1".equals(String.valueOf(tabla.getClientProperty("beldelor.ultimaCopiaTabla"))),
                "Ctrl+C debe copiar el contenido de la celda activa.");
    }

    private static void pruebaTooltipNoSeArrastraEntreFilas() throws Exception {
        JTable tabla = tabla();
        preparar(tabla);

        // Cell (0,1) holds "SMS" and cell (1,1) holds "ME00448U100MC1". If one renderer component
        // serves both cells, the second tooltip stays "SMS" unless it is recomputed for each cell.
        Component c0 = tabla.prepareRenderer(tabla.getCellRenderer(0, 1), 0, 1);
        verificar(c0 instanceof JLabel, "El renderer estándar debe devolver JLabel.");
        verificar("SMS".equals(((JLabel) c0).getToolTipText()), "La primera celda debe mostrar su valor SMS.");

        Component c1 = tabla.prepareRenderer(tabla.getCellRenderer(1, 1), 1, 1);
        verificar(c1 instanceof JLabel, "El renderer estándar debe devolver JLabel.");
        verificar("ME00448U100MC1".equals(((JLabel) c1).getToolTipText()),
                "El tooltip debe recalcularse con el valor actual y no arrastrar SMS.");
    }

    private static void pruebaTooltipSeLimpiaEnValorVacio() throws Exception {
        JTable tabla = tabla();
        preparar(tabla);

        // Renders the "SMS" cell first, so a reused label would still carry a tooltip when the
        // empty-string cell (2,1) is rendered next.
        tabla.prepareRenderer(tabla.getCellRenderer(0, 1), 0, 1);
        Component vacia = tabla.prepareRenderer(tabla.getCellRenderer(2, 1), 2, 1);
        verificar(vacia instanceof JLabel && ((JLabel) vacia).getToolTipText() == null,
                "Una celda vacía debe limpiar el tooltip reutilizado.");
    }

    /**
     * Row 2 has an empty string in the ID column, and the clearing check depends on it. Rows 0 and
     * 1 give two different non-empty values for the carry-over check.
     */
    private static JTable tabla() {
        return new JTable(new DefaultTableModel(new Object[][]{
                {40, "SMS", "Chaco"},
                {41, "ME00448U100MC1", "LAS HERAS 7"},
                {42, "", "LAS HERAS 7"}
        }, new Object[]{"Ord.", "ID Celda", "Calle"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
    }

    private static void preparar(JTable tabla) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Sizing and layout happen before aplicar, so the table already has column widths when
            // the style is applied.
            tabla.setSize(700, 120);
            tabla.doLayout();
            EstiloTablaGlobalBELDELOR.aplicar(tabla);
        });
        // The event dispatch thread runs tasks in the order they are posted, so this task starts
        // only after anything aplicar posted during the first task.
        SwingUtilities.invokeAndWait(() -> {
            // Deja correr en el EDT lo que aplicar haya encolado.
        });
    }

    /**
     * Throws instead of logging, so the first unmet condition ends main and the success line never
     * prints.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
