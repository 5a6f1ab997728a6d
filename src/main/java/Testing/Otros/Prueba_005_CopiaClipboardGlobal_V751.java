/*
 * Runs five checks in order against the global table style's copy support on a three-row read-only
 * JTable. The first failure throws AssertionError, so the OK line prints only when all five pass.
 * Each check builds a fresh table and installs the style on the event thread. It then copies
 * through the input map, the action map or the private key handler called by reflection, and reads
 * the results back from the table's client properties.
 */
package Testing.Otros;

import Herramientas.EstiloTablaGlobalBELDELOR;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/** Pruebas automatizadas de la copia global de celdas y varias filas. */
public final class Prueba_005_CopiaClipboardGlobal_V751 {
    private Prueba_005_CopiaClipboardGlobal_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Set before any AWT toolkit use so the tables can be built and laid out without a
        // display.
        System.setProperty("java.awt.headless", "true");
        pruebaReinstalaCtrlCDespuesDePerderInputMap();
        pruebaDispatcherGlobalCopiaCeldaActiva();
        pruebaDispatcherGlobalSelectorParcial();
        pruebaVariasFilasTabuladas();
        pruebaNoConvierteTablaEnEditable();
        System.out.println("BELDELOR 7.5.1 PARTE 15Z - COPIA CLIPBOARD GLOBAL: OK 5/5");
    }

    /**
     * Deletes the Ctrl+C binding after a first install and expects a second install to restore it,
     * even though the copy action is already present.
     */
    private static void pruebaReinstalaCtrlCDespuesDePerderInputMap() throws Exception {
        JTable t = tabla(false);
        aplicar(t);
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        t.getInputMap(JComponent.WHEN_FOCUSED).remove(ks);
        verificar(t.getInputMap(JComponent.WHEN_FOCUSED).get(ks) == null,
                "La prueba debe simular la pérdida del binding por el L&F.");

        aplicar(t);
        verificar("beldelor.copiarSeleccionTabla".equals(String.valueOf(
                        t.getInputMap(JComponent.WHEN_FOCUSED).get(ks))),
                "Reaplicar el tema debe restaurar Ctrl+C aunque la copia ya estuviera instalada.");
    }

    private static void pruebaDispatcherGlobalCopiaCeldaActiva() throws Exception {
        JTable t = tabla(false);
        aplicar(t);
        // Marks row 1, column 1 as the last active cell; in tabla that cell holds ME00448U100MC1,
        // the value the check expects as the last copy.
        prepararCelda(t, 1, 1);
        // The event is built but never posted: the handler receives it directly, so consumption is
        // read from the event object itself.
        KeyEvent evt = new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'C');
        boolean consumido = procesarGlobal(evt, t);
        verificar(consumido && evt.isConsumed(),
                "El dispatcher global debe consumir Ctrl+C sobre una JTable.");
        verificar("ME00448U100MC1".equals(String.valueOf(t.getClientProperty(
                        "beldelor.ultimaCopiaTabla"))),
                "El dispatcher global debe copiar la celda activa real.");
    }

    private static void pruebaDispatcherGlobalSelectorParcial() throws Exception {
        JTable t = tabla(false);
        aplicar(t);
        // Row 0, column 2 holds Chaco, which the Shift variant is expected to store whole in the
        // selector text property.
        prepararCelda(t, 0, 2);
        KeyEvent evt = new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_C, 'C');
        boolean consumido = procesarGlobal(evt, t);
        verificar(consumido, "Ctrl+Shift+C debe ser interceptado globalmente.");
        verificar("Chaco".equals(String.valueOf(t.getClientProperty(
                        "beldelor.estiloTablaGlobal.selectorTextoValor"))),
                "El selector parcial debe tomar el contenido completo de la celda activa.");
    }

    private static void pruebaVariasFilasTabuladas() throws Exception {
        JTable t = tabla(false);
        aplicar(t);
        // Runs on the event thread; an AssertionError raised inside reaches the caller wrapped in
        // InvocationTargetException by invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            t.setRowSelectionInterval(0, 1);
            Action a = t.getActionMap().get("beldelor.copiarSeleccionTabla");
            verificar(a != null, "Debe existir la acción de copia.");
            a.actionPerformed(new ActionEvent(t, 0, "copiar"));
        });
        // Rows 0 and 1 are expected as tab-separated cells with a line break between rows, for
        // example 40, SMS and Chaco joined by tabs.
        String texto = String.valueOf(t.getClientProperty("beldelor.ultimaCopiaTabla"));
        verificar(texto.contains("40\tSMS\tChaco")
                        && texto.contains("41\tME00448U100MC1\tLAS HERAS 7")
                        && texto.contains("\n"),
                "Varias filas deben copiarse como TSV.");
    }

    private static void pruebaNoConvierteTablaEnEditable() throws Exception {
        JTable t = tabla(false);
        aplicar(t);
        verificar(!t.isCellEditable(0, 0) && !t.isCellEditable(1, 1),
                "La función de copia no debe volver editables las tablas de consulta.");
    }

    /**
     * Finds the static handler by name and parameter types. setAccessible lets the call through if
     * the handler is not public, and the null receiver works because the handler is static.
     */
    private static boolean procesarGlobal(KeyEvent evt, Component foco) throws Exception {
        Method m = EstiloTablaGlobalBELDELOR.class.getDeclaredMethod(
                "procesarAtajoCopiaGlobal", KeyEvent.class, Component.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, evt, foco)).booleanValue();
    }

    private static void prepararCelda(JTable t, int fila, int columna) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            t.setRowSelectionInterval(fila, fila);
            t.putClientProperty("beldelor.estiloTablaGlobal.ultimaFila", Integer.valueOf(fila));
            t.putClientProperty("beldelor.estiloTablaGlobal.ultimaColumna", Integer.valueOf(columna));
            t.putClientProperty("beldelor.estiloTablaGlobal.ultimaFilaModelo",
                    Integer.valueOf(fila));
            t.putClientProperty("beldelor.estiloTablaGlobal.ultimaColumnaModelo",
                    Integer.valueOf(columna));
        });
    }

    /**
     * The anonymous model ignores row and column and answers every isCellEditable call with the
     * editable flag.
     */
    private static JTable tabla(boolean editable) {
        return new JTable(new DefaultTableModel(new Object[][]{
                    {Integer.valueOf(40), "SMS", "Chaco"},
                    {Integer.valueOf(41), "ME00448U100MC1", "LAS HERAS 7"},
                    {Integer.valueOf(42), "", "LAS HERAS 7"}
                }, new Object[]{"Ord.", "ID Celda", "Calle"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return editable;
            }
        });
    }

    /**
     * Sizes and lays out the table before styling, then posts an empty task. Because the event
     * queue runs tasks in order, any work the style queued with invokeLater during the first task
     * has finished before aplicar returns.
     */
    private static void aplicar(JTable t) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            t.setSize(700, 120);
            t.doLayout();
            EstiloTablaGlobalBELDELOR.aplicar(t);
        });
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /**
     * Used instead of the assert statement so the checks run even when assertions are disabled.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
