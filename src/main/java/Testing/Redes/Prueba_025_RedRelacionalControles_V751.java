/*
 * Checks the static settings kept by `ContextoVisualRedRelacional`: the defaults after `limpiar`,
 * storing an in-range scale and layout variant, clamping out-of-range values, and resetting.
 * Because the context is static and shared, the test clears it before the first check and again
 * before the last. The counter `ok` records each passed check, and any failure throws before the
 * summary line.
 */
package Testing.Redes;

import Herramientas.ContextoVisualRedRelacional;

public final class Prueba_025_RedRelacionalControles_V751
{
    private Prueba_025_RedRelacionalControles_V751() {}

    public static void main(String[] args)
    {
        int ok = 0;
        // Clears any value left by earlier code in the same JVM, so the default checks start from
        // a known state.
        ContextoVisualRedRelacional.limpiar();

        exigir(
                Math.abs(
                        ContextoVisualRedRelacional
                                .obtenerEscalaEntidades()
                                - 1.00)
                        < 0.0001,
                "La escala predeterminada debe ser 1.0");
        ok++;

        exigir(
                ContextoVisualRedRelacional
                        .obtenerVarianteDistribucion()
                        == 0,
                "La variante predeterminada debe ser 0");
        ok++;

        // An in-range scale of 1.30 must be stored unchanged.
        ContextoVisualRedRelacional.establecer(1.30, 4);

        exigir(
                Math.abs(
                        ContextoVisualRedRelacional
                                .obtenerEscalaEntidades()
                                - 1.30)
                        < 0.0001,
                "La escala 1.30 debe conservarse");
        ok++;

        // Both values are out of range. The check expects scale 5.0 to be clamped to 1.60 and
        // variant -3 to become 0.
        ContextoVisualRedRelacional.establecer(5.0, -3);

        exigir(
                Math.abs(
                        ContextoVisualRedRelacional
                                .obtenerEscalaEntidades()
                                - 1.60)
                        < 0.0001
                        && ContextoVisualRedRelacional
                        .obtenerVarianteDistribucion()
                        == 0,
                "Deben aplicarse los límites de escala y variante");
        ok++;

        ContextoVisualRedRelacional.limpiar();

        exigir(
                Math.abs(
                        ContextoVisualRedRelacional
                                .obtenerEscalaEntidades()
                                - 1.00)
                        < 0.0001
                        && ContextoVisualRedRelacional
                        .obtenerVarianteDistribucion()
                        == 0,
                "Limpiar debe restaurar el contexto predeterminado");
        ok++;

        // Reached only when every check passed, so this line always reports 5/5.
        System.out.println(
                "BELDELOR 7.5.1 PARTE 15CS - RED RELACIONAL: OK "
                        + ok
                        + "/5");
    }

    private static void exigir(
            boolean condicion,
            String mensaje)
    {
        if (!condicion)
        {
            throw new IllegalStateException(mensaje);
        }
    }
}
