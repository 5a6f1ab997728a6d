/*
 * Checks a page-count formula for lists of 10,000 rows per page against fixed totals, throwing
 * AssertionError on the first mismatch and printing sample results only after all checks pass.
 */
package Testing.Importacion;

public final class Prueba_019_PaginacionOtrasFuentes_V751 {

    private static final long REGISTROS_POR_PAGINA = 10_000L;

    private Prueba_019_PaginacionOtrasFuentes_V751() {
    }

    public static void main(String[] args) {
        exigir(paginas(0L) == 1L, "0 registros debe conservar una página visual vacía.");
        exigir(paginas(1L) == 1L, "1 registro debe ser una página.");
        exigir(paginas(1_915L) == 1L, "1.915 registros deben ser una sola página.");
        exigir(paginas(10_000L) == 1L, "10.000 registros deben ser una sola página.");
        exigir(paginas(10_001L) == 2L, "10.001 registros deben dividirse en dos páginas.");
        exigir(paginas(1_000_000L) == 100L, "1.000.000 registros deben producir 100 páginas de 10.000.");
        System.out.println("HF38 PARTE 2 PAGINACION OK");
        System.out.println("1.915 -> " + paginas(1_915L) + " pagina(s)");
        System.out.println("10.000 -> " + paginas(10_000L) + " pagina(s)");
        System.out.println("10.001 -> " + paginas(10_001L) + " pagina(s)");
        System.out.println("1.000.000 -> " + paginas(1_000_000L) + " pagina(s)");
    }

    private static long paginas(long total) {
        // Ceiling division by adding 9,999 before dividing: 10,001 gives 20,000 / 10,000 = 2, and
        // 10,000 gives 19,999 / 10,000 = 1. For 0 the division yields 0, and max raises it to 1 so
        // an empty list still shows one page.
        return Math.max(1L, (total + REGISTROS_POR_PAGINA - 1L) / REGISTROS_POR_PAGINA);
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
