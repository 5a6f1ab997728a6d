/*
 * Checks how the table search service handles the Ord. column. Input parsing must accept positive
 * integers, including ones with leading zeros, and reject other text with
 * `IllegalArgumentException`. Row resolution must match exactly rather than by substring.
 * Filtering by a resolved model row must leave one visible row, and a failed lookup must not
 * disturb the filtered view. Every check runs against one `JTable` in sequence, so the later
 * checks depend on the filter applied earlier.
 */
package Testing.BaseDatos;

import Servicios.ServicioBusquedaTabla;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public final class Prueba_001_BusquedaOrden_V751 {

    private Prueba_001_BusquedaOrden_V751() {
    }

    public static void main(String[] args) {

        ServicioBusquedaTabla servicio = new ServicioBusquedaTabla();

        comprobar(
                servicio.validarOrdenBusqueda("12") == 12,
                "Ord. 12 debe ser válido."
        );

        // "00012" must resolve to 12, so parsing is numeric rather than a text comparison.
        comprobar(
                servicio.validarOrdenBusqueda("00012") == 12,
                "Ord. con ceros iniciales debe resolverse como entero."
        );

        esperarError(
                () -> servicio.validarOrdenBusqueda("ABC"),
                "Debe rechazar valores no numéricos."
        );

        esperarError(
                () -> servicio.validarOrdenBusqueda("12.5"),
                "Debe rechazar decimales."
        );

        esperarError(
                () -> servicio.validarOrdenBusqueda("-1"),
                "Debe rechazar negativos."
        );

        esperarError(
                () -> servicio.validarOrdenBusqueda("0"),
                "Debe rechazar cero."
        );

        // Twenty digits exceed the range of `int` and `long`, so this value must also be rejected
        // as an `IllegalArgumentException`.
        esperarError(
                () -> servicio.validarOrdenBusqueda("99999999999999999999"),
                "Debe rechazar valores fuera de rango."
        );

        // Ord. values 1, 12 and 112 put 12 next to a value that contains it as a substring; model
        // row 1 holds Ord. 12.
        DefaultTableModel modelo = new DefaultTableModel(
                new Object[]{"Ord.", "Celda"},
                0
        );

        modelo.addRow(new Object[]{1, "A"});
        modelo.addRow(new Object[]{12, "B"});
        modelo.addRow(new Object[]{112, "C"});

        JTable tabla = new JTable(modelo);

        // Expects model row index 1; returning row 2 (Ord. 112) would mean a contains-style match.
        int fila12 = servicio.resolverFilaModeloPorOrden(tabla, "12");

        comprobar(
                fila12 == 1,
                "La búsqueda por Ord. debe ser exacta: 12 no puede coincidir con 112."
        );

        // After filtering, view row 0 must show Ord. 12, so the view-to-model mapping goes through
        // the row sorter or filter.
        ServicioBusquedaTabla.ResultadoBusqueda resultado =
                servicio.aplicarFiltroFilaModeloExacta(tabla, fila12, "Ord. 12");

        comprobar(
                resultado.getCantidadCoincidencias() == 1,
                "Ord. 12 debe dejar una única fila visible."
        );

        comprobar(
                "12".equals(String.valueOf(tabla.getValueAt(0, 0))),
                "La fila visible debe ser exactamente Ord. 12."
        );

        // Captured after the filter is applied (one visible row), so the next checks compare
        // against the filtered view.
        int filasAntes = tabla.getRowCount();

        int ausente = servicio.resolverFilaModeloPorOrden(tabla, "999");

        comprobar(
                ausente == -1,
                "Un Ord. inexistente debe resolverse como ausente."
        );

        comprobar(
                tabla.getRowCount() == filasAntes,
                "Resolver un Ord. inexistente no debe alterar ni vaciar la vista activa."
        );

        comprobar(
                "12".equals(String.valueOf(tabla.getValueAt(0, 0))),
                "La vista filtrada previa debe conservarse ante un Ord. fuera de rango."
        );

        System.out.println("HF38 PARTE 5A - BUSQUEDA POR ORD.: OK");
        System.out.println("Busqueda exacta: 12 != 112");
        System.out.println("Valores invalidos/fuera de rango: no modifican la tabla");
    }

    /**
     * Fails when the call completes normally; only `IllegalArgumentException` counts as the
     * expected error, and any other exception propagates out of `main`.
     */
    private static void esperarError(
            Runnable runnable,
            String mensaje
    ) {

        boolean error = false;

        try {

            runnable.run();

        } catch (IllegalArgumentException ex) {

            error = true;
        }

        comprobar(error, mensaje);
    }

    private static void comprobar(
            boolean condicion,
            String mensaje
    ) {

        if (!condicion) {

            throw new AssertionError(mensaje);
        }
    }
}
