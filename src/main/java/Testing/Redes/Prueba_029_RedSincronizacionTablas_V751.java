/*
 * Checks that selecting one node in the network selects the matching rows across four relation
 * tables. A single SincronizadorSeleccionRedRelacional is reused for a subscriber node, a common
 * contact, an exclusive contact, a null node that must clear every table, and the subscriber again
 * once Directas is sorted. Each Resultado reports per-table counts and a main destination. The
 * tables start without sorters, and the sorter is added to Directas only after the clearing step.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;

import Servicios.NormalizadorNumeroAbonado;

import VeldaVik.view.SincronizadorSeleccionRedRelacional;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public final class Prueba_029_RedSincronizacionTablas_V751 {
    public static void main(String[] args) {
        JTable directas = tabla(new String[]{"A", "B", "Eventos"}, new Object[][]{
            {"ABONADO A", "ABONADO B", 4},
            {"ABONADO C", "ABONADO A", 7},
            {"ABONADO B", "ABONADO C", 2}
        });
        JTable comunes = tabla(new String[]{"Contacto", "Entidades"}, new Object[][]{
            {"+54 9 261 555 1111", "ABONADO A / ABONADO B"},
            {"2615559999", "ABONADO B / ABONADO C"}
        });
        JTable exclusivos = tabla(new String[]{"Entidad", "Contacto"}, new Object[][]{
            {"ABONADO A", "0261 15 4444444"},
            {"ABONADO C", "2615557777"}
        });
        JTable nexos = tabla(new String[]{"A", "B", "Directas"}, new Object[][]{
            {"ABONADO A", "ABONADO D", 0},
            {"ABONADO B", "ABONADO C", 0}
        });

        SincronizadorSeleccionRedRelacional sync = new SincronizadorSeleccionRedRelacional();
        RedRelacionalIntegradaVisual.Nodo abonado = new RedRelacionalIntegradaVisual.Nodo(
                "A:1", "ABONADO A", RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO);
        // ABONADO A appears as column A of Directas row 0 and as column B of row 1, which gives 2.
        // It appears once in Nexos, which gives 1. Both sides of a pair must be checked.
        SincronizadorSeleccionRedRelacional.Resultado r1 =
                sync.sincronizar(abonado, directas, comunes, exclusivos, nexos);
        exigir(r1.getDirectas() == 2, "ABONADO A debe seleccionar dos relaciones directas");
        exigir(r1.getNexos() == 1, "ABONADO A debe seleccionar un nexo");
        exigir(r1.getDestinoPrincipal() == SincronizadorSeleccionRedRelacional.DestinoTabla.DIRECTAS,
                "Directas debe ser destino principal del abonado");

        NormalizadorNumeroAbonado n = new NormalizadorNumeroAbonado();
        // The node's label "Contacto común" holds no number, so the row can be found only through
        // the key built from the normalized form of the cell's own text.
        String claveComun = n.normalizar("+54 9 261 555 1111");
        RedRelacionalIntegradaVisual.Nodo comun = new RedRelacionalIntegradaVisual.Nodo(
                "C:" + claveComun, "Contacto común",
                RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN);
        SincronizadorSeleccionRedRelacional.Resultado r2 =
                sync.sincronizar(comun, directas, comunes, exclusivos, nexos);
        exigir(r2.getContactosComunes() == 1, "Debe resolver contacto común por clave normalizada");
        exigir(comunes.getSelectedRowCount() == 1, "Debe dejar seleccionada la fila común");

        // Here the label equals the raw cell "2615557777", while the key again uses the normalized
        // value.
        String claveExclusivo = n.normalizar("2615557777");
        RedRelacionalIntegradaVisual.Nodo exclusivo = new RedRelacionalIntegradaVisual.Nodo(
                "C:" + claveExclusivo, "2615557777",
                RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO);
        SincronizadorSeleccionRedRelacional.Resultado r3 =
                sync.sincronizar(exclusivo, directas, comunes, exclusivos, nexos);
        exigir(r3.getContactosExclusivos() == 1, "Debe resolver contacto exclusivo");
        exigir(exclusivos.getSelectedRowCount() == 1, "Debe seleccionar fila exclusiva");

        // A null node must clear the selection in all four tables, not only in the table that was
        // last synced.
        sync.sincronizar(null, directas, comunes, exclusivos, nexos);
        exigir(directas.getSelectedRowCount() == 0 && comunes.getSelectedRowCount() == 0
                && exclusivos.getSelectedRowCount() == 0 && nexos.getSelectedRowCount() == 0,
                "Limpiar nodo debe limpiar todas las selecciones sincronizadas");

        directas.setAutoCreateRowSorter(true);
        // The ascending sort on Eventos (4, 7, 2) shows model rows 2, 0, 1. ABONADO A's model rows
        // 0 and 1 become view rows 1 and 2. The earlier clear guarantees that the count of 2 comes
        // from this call alone.
        directas.getRowSorter().toggleSortOrder(2);
        SincronizadorSeleccionRedRelacional.Resultado r4 =
                sync.sincronizar(abonado, directas, comunes, exclusivos, nexos);
        exigir(r4.getDirectas() == 2 && directas.getSelectedRowCount() == 2,
                "La sincronización debe funcionar con JTable ordenada");
        System.out.println("HF40 PARTE 4F - RED SINCRONIZACION TABLAS: OK");
    }

    private static JTable tabla(String[] columnas, Object[][] filas) {
        return new JTable(new DefaultTableModel(filas, columnas));
    }
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
