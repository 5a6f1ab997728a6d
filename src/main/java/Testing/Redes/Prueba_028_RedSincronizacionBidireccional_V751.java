/*
 * Checks the sync from a table row back to the network viewer, and that the viewer keeps
 * programmatic multi-selection. A SelectorRedRelacionalDesdeTabla turns the selected row of three
 * differently shaped tables into lists of node keys, each checked in a fixed order against
 * redPrueba's nodes and edges. The Directas keys are then pushed into a PanelImagenZoomable
 * without firing its click listener. The test also requires the selection to survive a replacement
 * set of node regions. Any failed exigir ends main with an IllegalStateException.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;

import VeldaVik.view.PanelImagenZoomable;
import VeldaVik.view.SelectorRedRelacionalDesdeTabla;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public final class Prueba_028_RedSincronizacionBidireccional_V751 {
    public static void main(final String[] args) {
        System.setProperty("java.awt.headless", "true");
        final RedRelacionalIntegradaVisual red = redPrueba();
        final SelectorRedRelacionalDesdeTabla selector = new SelectorRedRelacionalDesdeTabla();
        final JTable directas = tabla(new Object[][] {
            {"ABONADO AUXILIAR - 999999", "ABONADO DOS - 222222", 1},
            {"ABONADO UNO - 111111", "ABONADO DOS - 222222", 8}
        }, new Object[] {"A", "B", "Eventos"});
        // The first toggle sorts Eventos ascending and the second flips it to descending. The row
        // with 8 then shows above the row with 1, so model row 1 becomes view row 0.
        directas.getRowSorter().toggleSortOrder(2);
        directas.getRowSorter().toggleSortOrder(2);
        // Converting the model index keeps the selection on the UNO/DOS row whatever order the
        // sorter produces.
        int filaDirectaVista = directas.convertRowIndexToView(1);
        directas.setRowSelectionInterval(filaDirectaVista, filaDirectaVista);
        // The AUXILIAR row has no matching node, so only the selected row can yield both analysed
        // subscribers, A:1 then A:2.
        List<String> clavesDirectas = selector.resolver(red, directas,
            SelectorRedRelacionalDesdeTabla.OrigenTabla.DIRECTAS);
        exigir(clavesDirectas.equals(java.util.Arrays.asList("A:1", "A:2")),
            "Directas debe resolver ambos extremos analizados.");
        JTable comunes = tabla(new Object[][] {
            {"5491133333333", "ABONADO UNO - 111111, ABONADO DOS - 222222", 2, 10}
        }, new Object[] {"Contacto", "Abonados", "Cant.", "Eventos"});
        comunes.setRowSelectionInterval(0, 0);
        List<String> clavesComunes = selector.resolver(red, comunes,
            SelectorRedRelacionalDesdeTabla.OrigenTabla.CONTACTOS_COMUNES);
        // The contact's key comes first, then A:1 and A:2. Those are exactly the two subscribers
        // joined to that contact by CONTACTO edges in redPrueba, and the listed text alone does
        // not supply them.
        exigir(clavesComunes.equals(java.util.Arrays.asList("C:5491133333333", "A:1", "A:2")),
            "Contacto común debe resolver contacto y vecinos analizados reales.");
        JTable exclusivos = tabla(new Object[][] {
            {"ABONADO UNO - 111111", "5491144444444", 3}
        }, new Object[] {"Abonado", "Contacto", "Eventos"});
        exclusivos.setRowSelectionInterval(0, 0);
        List<String> clavesExclusivas = selector.resolver(red, exclusivos,
            SelectorRedRelacionalDesdeTabla.OrigenTabla.CONTACTOS_EXCLUSIVOS);
        // The exclusive contact comes first, then its owner A:1. A:1 is the only node linked to
        // that contact, by the SALIENTE edge.
        exigir(clavesExclusivas.equals(java.util.Arrays.asList("C:5491144444444", "A:1")),
            "Contacto exclusivo debe resolver contacto y propietario visible.");
        PanelImagenZoomable visor = new PanelImagenZoomable();
        visor.setIcon(new ImageIcon(new BufferedImage(800, 600,
            BufferedImage.TYPE_INT_ARGB)));
        visor.setRegionesNodos(Arrays.asList(
            region("A:1", 150, 200),
            region("A:2", 650, 200),
            region("C:5491133333333", 400, 350)));
        AtomicInteger notificaciones = new AtomicInteger();
        // The counter counts click notifications. The check below requires it to stay at 0 after
        // the programmatic call, so a table-driven selection does not echo back and trigger
        // another sync.
        visor.setListenerSeleccionNodo(r -> notificaciones.incrementAndGet());
        // The false argument is passed as-is. The call must return true and keep both keys, in
        // order, among the three registered regions.
        exigir(visor.seleccionarNodosPorClave(clavesDirectas, false),
            "El visor debe aceptar selección programática múltiple.");
        exigir(visor.getClavesNodosSeleccionados().equals(java.util.Arrays.asList("A:1", "A:2")),
            "El visor debe conservar todas las claves resaltadas.");
        exigir(notificaciones.get() == 0,
            "La selección desde tabla no debe notificar el listener de clic ni formar ciclos.");
        // Each region moves by about 10 px, but all three keys remain. This stands for a fresh
        // raster in which the selected nodes are still visible.
        visor.setRegionesNodos(Arrays.asList(
            region("A:1", 160, 210),
            region("A:2", 640, 210),
            region("C:5491133333333", 400, 360)));
        exigir(visor.getClavesNodosSeleccionados().equals(java.util.Arrays.asList("A:1", "A:2")),
            "La selección múltiple debe sobrevivir a un nuevo raster si los nodos siguen visibles.");
        System.out.println("HF40 PARTE 4G - RED SINCRONIZACION BIDIRECCIONAL: OK");
    }

    private static RedRelacionalIntegradaVisual redPrueba() {
        RedRelacionalIntegradaVisual red = new RedRelacionalIntegradaVisual();
        RedRelacionalIntegradaVisual.Nodo a1 = new RedRelacionalIntegradaVisual.Nodo("A:1",
            "ABONADO UNO - 111111", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO);
        RedRelacionalIntegradaVisual.Nodo a2 = new RedRelacionalIntegradaVisual.Nodo("A:2",
            "ABONADO DOS - 222222", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO);
        RedRelacionalIntegradaVisual.Nodo comun = new RedRelacionalIntegradaVisual.Nodo(
            "C:5491133333333", "5491133333333",
            RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN);
        RedRelacionalIntegradaVisual.Nodo exclusivo = new RedRelacionalIntegradaVisual.Nodo(
            "C:5491144444444", "5491144444444",
            RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO);
        red.agregarNodo(a1);
        red.agregarNodo(a2);
        red.agregarNodo(comun);
        red.agregarNodo(exclusivo);
        red.agregarArista(new RedRelacionalIntegradaVisual.Arista("A:1", "A:2",
            RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA,
            8, 5, 3, RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL, "Directa"));
        red.agregarArista(new RedRelacionalIntegradaVisual.Arista("A:1", "C:5491133333333",
            RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
            5, 3, 2, RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL, "Común"));
        red.agregarArista(new RedRelacionalIntegradaVisual.Arista("A:2", "C:5491133333333",
            RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
            5, 4, 1, RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL, "Común"));
        red.agregarArista(new RedRelacionalIntegradaVisual.Arista("A:1", "C:5491144444444",
            RedRelacionalIntegradaVisual.TipoArista.CONTACTO,
            3, 3, 0, RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE, "Exclusivo"));
        return red;
    }

    /**
     * The key doubles as the label. Keys starting with "A:" get ABONADO_ANALIZADO and any other
     * key gets CONTACTO_COMUN, so region("C:5491133333333", 400, 350) is a common contact at
     * 400,350 with fixed values 1, 1 and 18.
     */
    private static RegionNodoRedRelacionalVisual region(final String clave, final int x,
                                                        final int y) {
        RedRelacionalIntegradaVisual.TipoNodo tipo = clave.startsWith("A:")
            ? RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO
            : RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN;
        return new RegionNodoRedRelacionalVisual(clave, clave, tipo,
            1, 1, x, y, 18);
    }

    private static JTable tabla(final Object[][] filas, final Object[] columnas) {
        JTable tabla = new JTable(new DefaultTableModel(filas, columnas));
        // Every table built here gets its own sorter. That is why the Directas test can toggle
        // sorting without installing one.
        tabla.setAutoCreateRowSorter(true);
        return tabla;
    }

    private static void exigir(final boolean condicion, final String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
