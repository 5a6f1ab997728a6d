/*
 * Checks, on a headless AWT setup, how the shared table style from EstiloTablaGlobalBELDELOR
 * handles an active cell in a read-only two-row table. It covers the cell's rendering, the copy
 * action, the text-selector action and a dark-theme variant. Each check builds a fresh table with
 * tablaConsulta, styles it through preparar, and marks a cell with seleccionarCelda. It then reads
 * renderer output, actions from the ActionMap or client properties. Swing work runs through
 * invokeAndWait followed by an empty invokeAndWait, so anything the style queued has run before
 * the assertions. The first failed check throws AssertionError and stops main, so the summary line
 * prints only when all five pass.
 */
package Testing.Mapas;

import Herramientas.EstiloTablaGlobalBELDELOR;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public final class Prueba_013_SeleccionCeldaTexto_V751 {

    private Prueba_013_SeleccionCeldaTexto_V751() {
    }

    public static void main(String[] args) throws Exception {
        // The flag is set before any Swing object is built, because the headless setting is read
        // when AWT first initialises.
        System.setProperty("java.awt.headless", "true");

        pruebaCeldaActivaSeDistingueDeFila();
        pruebaCtrlCCopiaCeldaActiva();
        pruebaSelectorTextoSoloLecturaDisponible();
        pruebaNoHabilitaEdicionNiCambiaModelo();
        pruebaCeldaActivaVisibleEnTemaOscuro();

        System.out.println("BELDELOR 7.5.1 PARTE 15X - CELDA ACTIVA Y COPIA PARCIAL: OK 5/5");
    }

    private static void pruebaCeldaActivaSeDistingueDeFila() throws Exception {
        JTable tabla = tablaConsulta();
        preparar(tabla);
        seleccionarCelda(tabla, 0, 1);

        // Column 0 of the selected row gives the plain selected-row background and column 1 is the
        // active cell, so the two prepared renderers must differ.
        Component filaSeleccionada = tabla.prepareRenderer(tabla.getCellRenderer(0, 0), 0, 0);
        Color fondoFila = filaSeleccionada.getBackground();
        Component celdaActiva = tabla.prepareRenderer(tabla.getCellRenderer(0, 1), 0, 1);
        Color fondoCelda = celdaActiva.getBackground();

        verificar(!fondoFila.equals(fondoCelda),
                "La celda activa debe tener un celeste más intenso que el resto de la fila seleccionada.");
        // The border is read only after confirming the renderer is a JComponent, since getBorder
        // exists only on that type.
        verificar(celdaActiva instanceof JComponent && ((JComponent) celdaActiva).getBorder() != null,
                "La celda activa debe incorporar un borde visual propio.");
    }

    private static void pruebaCtrlCCopiaCeldaActiva() throws Exception {
        JTable tabla = tablaConsulta();
        preparar(tabla);
        // Row 1, column 2 holds GUAYMALLEN in tablaConsulta, so the copied text proves that only
        // the active cell was taken, not the whole row.
        seleccionarCelda(tabla, 1, 2);

        Action copiar = tabla.getActionMap().get("beldelor.copiarSeleccionTabla");
        verificar(copiar != null, "Debe mantenerse la acción global Ctrl+C.");
        copiar.actionPerformed(new ActionEvent(tabla, ActionEvent.ACTION_PERFORMED, "copiar"));

        // String.valueOf turns a missing property into the text null, so an absent copy fails the
        // equality instead of throwing.
        verificar("GUAYMALLEN".equals(String.valueOf(tabla.getClientProperty("beldelor.ultimaCopiaTabla"))),
                "Ctrl+C debe copiar la celda activa completa.");
    }

    private static void pruebaSelectorTextoSoloLecturaDisponible() throws Exception {
        JTable tabla = tablaConsulta();
        preparar(tabla);
        // Row 0, column 3 holds the longest value, with several hyphens, so the selector must
        // receive it whole and unsplit.
        seleccionarCelda(tabla, 0, 3);

        Action selector = tabla.getActionMap().get("beldelor.seleccionarTextoCelda");
        verificar(selector != null,
                "Ctrl+Shift+C debe disponer de un selector de texto para copiar fragmentos.");
        selector.actionPerformed(new ActionEvent(tabla, ActionEvent.ACTION_PERFORMED, "seleccionarTexto"));

        verificar("722-07-1065-199526913".equals(
                        String.valueOf(tabla.getClientProperty("beldelor.estiloTablaGlobal.selectorTextoValor"))),
                "El selector debe recibir el valor completo de la celda activa.");
    }

    private static void pruebaNoHabilitaEdicionNiCambiaModelo() throws Exception {
        JTable tabla = tablaConsulta();
        TableModel modelo = tabla.getModel();
        preparar(tabla);
        seleccionarCelda(tabla, 0, 1);

        Action selector = tabla.getActionMap().get("beldelor.seleccionarTextoCelda");
        selector.actionPerformed(new ActionEvent(tabla, ActionEvent.ACTION_PERFORMED, "seleccionarTexto"));

        // Model identity is checked first because JTable.isCellEditable asks the model, so a
        // replaced model could change the next result.
        verificar(tabla.getModel() == modelo, "El selector parcial no debe reemplazar el TableModel.");
        verificar(!tabla.isCellEditable(0, 1), "Seleccionar texto para copiar no debe volver editable la celda.");
    }

    private static void pruebaCeldaActivaVisibleEnTemaOscuro() throws Exception {
        // The previous defaults are kept so the dark colours set below do not reach tables created
        // later in the same JVM.
        Object fondoAnterior = UIManager.get("Table.background");
        Object textoAnterior = UIManager.get("Table.foreground");
        try {
            UIManager.put("Table.background", new Color(55, 59, 62));
            UIManager.put("Table.foreground", new Color(226, 230, 233));

            JTable tabla = tablaConsulta();
            preparar(tabla);
            seleccionarCelda(tabla, 0, 1);

            Color fila = tabla.prepareRenderer(tabla.getCellRenderer(0, 0), 0, 0).getBackground();
            Color celda = tabla.prepareRenderer(tabla.getCellRenderer(0, 1), 0, 1).getBackground();
            verificar(!fila.equals(celda), "En modo oscuro la celda activa también debe distinguirse de la fila.");
            // luminancia weights red, green and blue by 0.2126, 0.7152 and 0.0722, so pure white
            // scores 255 and the background set here, 55/59/62, scores about 58.4. The limit of
            // 190 keeps the active colour well away from white.
            verificar(luminancia(celda) < 190.0,
                    "El celeste activo del modo oscuro no debe convertirse en un bloque blanco.");
        } finally {
            // A key that was absent before is removed rather than put back, which restores its
            // absence.
            if (fondoAnterior == null) {
                UIManager.getDefaults().remove("Table.background");
            } else {
                UIManager.put("Table.background", fondoAnterior);
            }
            if (textoAnterior == null) {
                UIManager.getDefaults().remove("Table.foreground");
            } else {
                UIManager.put("Table.foreground", textoAnterior);
            }
        }
    }

    /**
     * Two rows by four columns; the anonymous model returns false for every cell, so the table
     * starts read-only everywhere.
     */
    private static JTable tablaConsulta() {
        return new JTable(new DefaultTableModel(
                new Object[][]{
                        {"OF-199", "MOVISTAR-CELDA.txt", "MENDOZA", "722-07-1065-199526913"},
                        {"OF-198", "CLARO-COORDENADAS.xlsx", "GUAYMALLEN", "-32.89,-68.82"}
                },
                new Object[]{"Referencia OF", "Archivo original", "Localidad", "Valor"}
        ) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
    }

    private static void preparar(JTable tabla) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // A size and layout are set before styling because a headless table is never shown and
            // would otherwise have no width to spread across its columns.
            tabla.setSize(900, 160);
            tabla.doLayout();
            EstiloTablaGlobalBELDELOR.aplicar(tabla);
        });
        vaciarEdt();
    }

    private static void seleccionarCelda(JTable tabla, int fila, int columna) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Only the row selection is set; the active column is carried in client properties, in
            // both view and model indices. With no sorter or moved columns, the view and model
            // values here are equal.
            tabla.setRowSelectionInterval(fila, fila);
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaFila", fila);
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaColumna", columna);
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaFilaModelo", tabla.convertRowIndexToModel(fila));
            tabla.putClientProperty("beldelor.estiloTablaGlobal.ultimaColumnaModelo", tabla.convertColumnIndexToModel(columna));
            tabla.repaint();
        });
        vaciarEdt();
    }

    /**
     * invokeAndWait runs its task after every event already queued, so this empty task returns
     * only once earlier events, such as any posted by aplicar, have been handled.
     */
    private static void vaciarEdt() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Punto de sincronización con la cola de eventos.
        });
    }

    private static double luminancia(Color c) {
        return 0.2126 * c.getRed() + 0.7152 * c.getGreen() + 0.0722 * c.getBlue();
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
