/*
 * Checks two kinds of multiple selection. On PanelImagenZoomable, Ctrl+click toggles a node in or
 * out of the selection, and a plain click goes back to a single node; the steps share one panel
 * and run in order. SincronizadorSeleccionRedRelacional.sincronizarMultiple is then given nodes A
 * and B with four JTables and must select each matching row once, checked both through the tables'
 * selected row counts and the returned Resultado. Everything runs inside one invokeAndWait on the
 * Swing event thread.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;
import VeldaVik.view.SincronizadorSeleccionRedRelacional;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Verifica HF40 PARTE 4M: selección múltiple directa en el visor y
 * unión de filas en tablas vinculadas sin duplicar interacciones compartidas.
 */
public final class Prueba_034_SeleccionMultipleRed_V751 {
    private Prueba_034_SeleccionMultipleRed_V751() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        SwingUtilities.invokeAndWait(() -> {
            PanelImagenZoomable panel = construirPanel();

            // (50, 100) is A's centre; (200, 80) is B's and (350, 170) is C's.
            ctrlClick(panel, 50, 100);
            exigir(panel.getClavesNodosSeleccionados().equals(Arrays.asList("A")),
                    "Ctrl+clic debe agregar el primer nodo.");

            ctrlClick(panel, 200, 80);
            exigir(panel.getClavesNodosSeleccionados().equals(Arrays.asList("A", "B")),
                    "Ctrl+clic debe acumular el segundo nodo sin perder el primero.");

            // Ctrl+click on A, which is already selected, removes it, and B keeps its place.
            ctrlClick(panel, 50, 100);
            exigir(panel.getClavesNodosSeleccionados().equals(Arrays.asList("B")),
                    "Ctrl+clic sobre un nodo ya seleccionado debe quitarlo.");

            // A plain click on C replaces the whole selection.
            click(panel, 350, 170);
            exigir(panel.getClavesNodosSeleccionados().equals(Arrays.asList("C")),
                    "El clic normal debe volver a selección única.");

            // Still runs on the event thread, inside the invokeAndWait lambda.
            probarSincronizacionAcumulada();
        });
        System.out.println("HF40 PARTE 4M - SELECCION MULTIPLE DIRECTA RED: OK");
    }

    private static void probarSincronizacionAcumulada() {
        // Rows 0 (A-B) and 1 (A-C) involve the selected nodes and row 2 (D-E) does not; row 0
        // touches both A and B but must be counted once, so 2 rows, not 3.
        JTable directas = new JTable(new DefaultTableModel(new Object[][]{
                {"ABONADO A", "ABONADO B", 4},
                {"ABONADO A", "ABONADO C", 2},
                {"ABONADO D", "ABONADO E", 1},
        }, new Object[]{"A", "B", "Eventos"}));
        // Comunes and exclusivos are passed in, but only Directas and Nexos are checked.
        JTable comunes = new JTable(new DefaultTableModel(new Object[][]{
                {"2611111111", 2},
                {"2612222222", 3},
        }, new Object[]{"Contacto", "Abonados"}));
        JTable exclusivos = new JTable(new DefaultTableModel(new Object[][]{
                {"ABONADO A", "2613333333"},
        }, new Object[]{"Abonado", "Contacto"}));
        // Only row 0 (A-B) matches; the X-Y row must stay unselected.
        JTable nexos = new JTable(new DefaultTableModel(new Object[][]{
                {"ABONADO A", "ABONADO B"},
                {"ABONADO X", "ABONADO Y"},
        }, new Object[]{"A", "B"}));

        // Node keys "A" and "B" carry the labels "ABONADO A" and "ABONADO B", the text used in the
        // table cells.
        RedRelacionalIntegradaVisual.Nodo a = new RedRelacionalIntegradaVisual.Nodo(
                "A", "ABONADO A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO);
        RedRelacionalIntegradaVisual.Nodo b = new RedRelacionalIntegradaVisual.Nodo(
                "B", "ABONADO B", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO);
        SincronizadorSeleccionRedRelacional sync = new SincronizadorSeleccionRedRelacional();
        SincronizadorSeleccionRedRelacional.Resultado r = sync.sincronizarMultiple(
                java.util.Arrays.asList(a, b), directas, comunes, exclusivos, nexos);
        exigir(directas.getSelectedRowCount() == 2,
                "La unión de filas Directas no debe duplicar A-B por estar seleccionados ambos extremos.");
        exigir(nexos.getSelectedRowCount() == 1,
                "La unión de Nexos debe seleccionar una sola vez la fila A-B.");
        // The returned counts must agree with the selected rows: 2 in Directas and 1 in Nexos.
        exigir(r.getDirectas() == 2 && r.getNexos() == 1,
                "Los conteos acumulados deben representar filas únicas.");
    }

    private static PanelImagenZoomable construirPanel() {
        BufferedImage base = new BufferedImage(420, 260, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = base.createGraphics();
        try {
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, base.getWidth(), base.getHeight());
            g.setStroke(new java.awt.BasicStroke(5.0f, java.awt.BasicStroke.CAP_ROUND,
                    java.awt.BasicStroke.JOIN_ROUND));
            g.setColor(new java.awt.Color(130, 130, 130));
            // The drawn curves use the same start, control and end points as the edge regions
            // below.
            g.draw(new java.awt.geom.QuadCurve2D.Double(50, 100, 125, 20, 200, 80));
            g.draw(new java.awt.geom.QuadCurve2D.Double(200, 80, 290, 100, 350, 170));
            g.setColor(new java.awt.Color(80, 120, 180));
            for (int[] p : new int[][]{{50, 100}, {200, 80}, {350, 170}}) {
                g.fill(new java.awt.geom.Ellipse2D.Double(p[0] - 18, p[1] - 18, 36, 36));
            }
        } finally {
            g.dispose();
        }
        PanelImagenZoomable panel = new PanelImagenZoomable();
        panel.setBackground(java.awt.Color.WHITE);
        panel.setIcon(new ImageIcon(base));
        panel.setRegionesNodos(Arrays.asList(
                new RegionNodoRedRelacionalVisual("A", "A",
                        RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO, 10, 1, 50, 100, 18),
                new RegionNodoRedRelacionalVisual("B", "B",
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN, 10, 2, 200, 80, 18),
                new RegionNodoRedRelacionalVisual("C", "C",
                        RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO, 10, 1, 350, 170, 18)));
        // Each edge total equals outgoing plus incoming: A-B 10 = 6 + 4 and B-C 8 = 3 + 5.
        panel.setRegionesAristas(Arrays.asList(
                new RegionAristaRedRelacionalVisual("A", "B", "A", "B",
                        RedRelacionalIntegradaVisual.TipoArista.CONTACTO, 10, 6, 4, "",
                        50, 100, 125, 20, 200, 80),
                new RegionAristaRedRelacionalVisual("B", "C", "B", "C",
                        RedRelacionalIntegradaVisual.TipoArista.CONTACTO, 8, 3, 5, "",
                        200, 80, 290, 100, 350, 170)));
        // Gives the panel its preferred size, since no layout sizes a component that is outside
        // any container.
        panel.setSize(panel.getPreferredSize());
        return panel;
    }

    /**
     * Goes through dispatchEvent, so the panel's normal event handling receives the click.
     */
    private static void click(PanelImagenZoomable panel, int x, int y) {
        MouseEvent evento = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
        panel.dispatchEvent(evento);
    }

    /**
     * A single left click carrying CTRL_DOWN_MASK, the gesture that toggles a node.
     */
    private static void ctrlClick(PanelImagenZoomable panel, int x, int y) {
        MouseEvent evento = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), MouseEvent.CTRL_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1);
        panel.dispatchEvent(evento);
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
