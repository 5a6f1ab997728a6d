/*
 * Checks that a network edge can be picked and mirrored into the relation tables. main runs the
 * checks one after another. The first is a geometric hit test on a curved edge region. The second
 * is a simulated mouse click on the zoomable viewer. Three more sync one edge into the Directas,
 * Contactos comunes and Nexos tables. Each check goes through exigir, so the first failure ends
 * main with an AssertionError, and the closing line prints only when all five pass.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;
import VeldaVik.view.SincronizadorSeleccionAristaRedRelacional;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public final class Prueba_027_RedSeleccionAristas_V751 {
    private Prueba_027_RedSeleccionAristas_V751() { }

    public static void main(String[] args) throws Exception {
        // Set before any Swing object is built, because AWT reads the headless property when it
        // first initializes.
        System.setProperty("java.awt.headless", "true");
        probarHitTestCurva();
        probarClicAristaEnVisor();
        probarSincronizacionDirectaOrdenada();
        probarSincronizacionContactoComun();
        probarSincronizacionNexo();
        System.out.println("HF40 PARTE 4H - SELECCION DE ARISTAS: OK");
    }

    /**
     * The edge's six trailing numbers start with 30,80 and end with 190,80, which match the two
     * node regions used by the click test, and 100,50 sits between them. (30+2·100+190)/4 = 105
     * and (80+2·50+80)/4 = 65, so (105,65) is the halfway point of a quadratic Bézier on those
     * pairs. (100,145) lies far below all three pairs.
     */
    private static void probarHitTestCurva() {
        RegionAristaRedRelacionalVisual r = regionDirecta();
        exigir(r.contiene(105, 65, 7), "La curva debe reconocer un punto próximo al recorrido.");
        exigir(!r.contiene(100, 145, 7), "La curva no debe capturar puntos alejados.");
    }

    /**
     * The listener runs inside the Swing event thread, so the AtomicReference carries its value
     * back to main. main reads it only after invokeAndWait has returned. An AssertionError thrown
     * inside the runnable comes out of invokeAndWait wrapped in an InvocationTargetException.
     */
    private static void probarClicAristaEnVisor() throws Exception {
        final AtomicReference<RegionAristaRedRelacionalVisual> seleccion = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            PanelImagenZoomable panel = new PanelImagenZoomable();
            panel.setIcon(new ImageIcon(new BufferedImage(220, 170, BufferedImage.TYPE_INT_ARGB)));
            panel.setRegionesNodos(Arrays.asList(
                    new RegionNodoRedRelacionalVisual(
                            "E:1", "ABONADO A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO,
                            10, 1, 30, 80, 18),
                    new RegionNodoRedRelacionalVisual(
                            "C:2", "CONTACTO X", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO,
                            10, 1, 190, 80, 14)));
            panel.setRegionesAristas(Arrays.asList(regionDirecta()));
            panel.setListenerSeleccionArista(seleccion::set);

            // The click reuses the hit-test point (105,65) with one left-button click. The 220×170
            // image covers both node positions.
            MouseEvent click = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 105, 65, 1, false, MouseEvent.BUTTON1);
            panel.dispatchEvent(click);

            exigir(panel.getAristaSeleccionada() != null, "El visor debe conservar la arista seleccionada.");
            // Selecting the edge must also mark both endpoint keys, E:1 and C:2.
            exigir(panel.getClavesNodosSeleccionados().size() == 2, "La arista debe resaltar ambos extremos.");
        });
        exigir(seleccion.get() != null, "El listener de arista debe recibir la selección.");
    }

    /**
     * The "OTRO / TERCERO" row is a decoy, so exactly one selected row proves the match by
     * endpoint labels. The first argument picks the table: a direct-communication edge must land
     * in Directas even with a row sorter installed.
     */
    private static void probarSincronizacionDirectaOrdenada() {
        RedRelacionalIntegradaVisual red = redBase();
        JTable directas = tabla(new Object[][]{
            {"OTRO", "TERCERO", 1},
            {"ABONADO A", "CONTACTO X", 7}
        }, new String[]{"A", "B", "Eventos"});
        directas.setRowSorter(new TableRowSorter<>(directas.getModel()));
        // One toggle sorts Eventos ascending. With values 1 and 7 the view order still equals the
        // model order, so this exercises selection through a live sorter rather than reordering.
        directas.getRowSorter().toggleSortOrder(2);

        SincronizadorSeleccionAristaRedRelacional s = new SincronizadorSeleccionAristaRedRelacional();
        SincronizadorSeleccionAristaRedRelacional.Resultado r = s.sincronizar(
                regionDirecta(), red, directas, tablaVacia(), tablaVacia(), tablaVacia());

        exigir(r.getDestino() == SincronizadorSeleccionAristaRedRelacional.Destino.DIRECTAS,
                "La comunicación directa debe sincronizar Directas.");
        exigir(directas.getSelectedRowCount() == 1,
                "Debe seleccionar la fila incluso con sorter activo.");
    }

    /**
     * The node key C:999 shares nothing with the table cell. The label "261 5550000" has a space
     * that "2615550000" lacks, so the row is found only if the number is normalized. Comunes goes
     * in the second table slot.
     */
    private static void probarSincronizacionContactoComun() {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        RedRelacionalIntegradaVisual.Nodo a = new RedRelacionalIntegradaVisual.Nodo(
                "E:1", "ABONADO A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO);
        RedRelacionalIntegradaVisual.Nodo c = new RedRelacionalIntegradaVisual.Nodo(
                "C:999", "261 5550000", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN);
        red.agregarNodo(a);
        red.agregarNodo(c);
        JTable comunes = tabla(new Object[][]{
            {"2615550000", "ABONADO A, ABONADO B", 2}
        }, new String[]{"Contacto", "Abonados", "Cantidad"});
        RegionAristaRedRelacionalVisual arista = new RegionAristaRedRelacionalVisual(
                "E:1", "C:999", "ABONADO A", "261 5550000",
                RedRelacionalIntegradaVisual.TipoArista.CONTACTO, 4, 2, 2,
                "Contacto común", 20, 20, 80, 50, 140, 20);

        SincronizadorSeleccionAristaRedRelacional.Resultado r = new SincronizadorSeleccionAristaRedRelacional()
                .sincronizar(arista, red, tablaVacia(), comunes, tablaVacia(), tablaVacia());

        exigir(r.getDestino() == SincronizadorSeleccionAristaRedRelacional.Destino.CONTACTOS_COMUNES,
                "El contacto común debe sincronizar su tabla.");
        exigir(comunes.getSelectedRowCount() == 1,
                "Debe normalizar el número al localizar el contacto común.");
    }

    /**
     * This network holds the two nodes and no edges. The Nexos row lists ABONADO B before ABONADO
     * A, the reverse of the edge, so selection requires order-independent pair matching. Nexos
     * goes in the fourth table slot.
     */
    private static void probarSincronizacionNexo() {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        red.agregarNodo(new RedRelacionalIntegradaVisual.Nodo(
                "E:1", "ABONADO A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO));
        red.agregarNodo(new RedRelacionalIntegradaVisual.Nodo(
                "E:2", "ABONADO B", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO));
        JTable nexos = tabla(new Object[][]{
            {"ABONADO B", "ABONADO A", 0}
        }, new String[]{"A", "B", "Directas"});
        RegionAristaRedRelacionalVisual arista = new RegionAristaRedRelacionalVisual(
                "E:1", "E:2", "ABONADO A", "ABONADO B",
                RedRelacionalIntegradaVisual.TipoArista.NEXO, 3, 0, 0,
                "Nexo", 10, 10, 50, 40, 90, 10);

        SincronizadorSeleccionAristaRedRelacional.Resultado r = new SincronizadorSeleccionAristaRedRelacional()
                .sincronizar(arista, red, tablaVacia(), tablaVacia(), tablaVacia(), nexos);

        exigir(r.getDestino() == SincronizadorSeleccionAristaRedRelacional.Destino.NEXOS,
                "El nexo debe sincronizar Nexos.");
        exigir(nexos.getSelectedRowCount() == 1,
                "La coincidencia del par debe ser independiente del orden A/B.");
    }

    /**
     * Each call builds a new region with the same values, so the hit test, the viewer and the
     * Directas sync share geometry without sharing an instance.
     */
    private static RegionAristaRedRelacionalVisual regionDirecta() {
        return new RegionAristaRedRelacionalVisual(
                "E:1", "C:2", "ABONADO A", "CONTACTO X",
                RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA,
                7, 4, 3, "Comunicación directa", 30, 80, 100, 50, 190, 80);
    }

    /**
     * This network mirrors regionDirecta: the same keys, type, counts 7, 4, 3 and description,
     * plus a bidirectional Arista between E:1 and C:2.
     */
    private static RedRelacionalIntegradaVisual redBase() {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        red.agregarNodo(new RedRelacionalIntegradaVisual.Nodo(
                "E:1", "ABONADO A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO));
        red.agregarNodo(new RedRelacionalIntegradaVisual.Nodo(
                "C:2", "CONTACTO X", RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO));
        red.agregarArista(new RedRelacionalIntegradaVisual.Arista(
                "E:1", "C:2", RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA,
                7, 4, 3, RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL,
                "Comunicación directa"));
        return red;
    }

    private static JTable tabla(Object[][] datos, String[] columnas) {
        return new JTable(new DefaultTableModel(datos, columnas));
    }

    /**
     * Zero rows and two columns. It fills the table slots a test does not target, so no match can
     * come from them.
     */
    private static JTable tablaVacia() {
        return tabla(new Object[0][0], new String[]{"A", "B"});
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
