/*
 * Checks that three PDF panel heights each leave at least 7 pt below the last text baseline. That
 * baseline is computed from a fixed title offset, a title-to-first-row gap and a spacing between
 * rows. A panel that fails throws an AssertionError naming the panel and its margin.
 */
package Testing.Mapas;

public final class Prueba_007_EncuadrePanelesPdfMapa_V751 {

    private Prueba_007_EncuadrePanelesPdfMapa_V751() {
    }

    public static void main(String[] args) {
        comprobarPanel("CONTEXTO", 68f, 4);
        comprobarPanel("VISTA ACTUAL", 66f, 4);
        comprobarPanel("RESUMEN CARTOGRAFICO", 58f, 3);
        System.out.println("HF39 PARTE 4N2F - ENCUADRE PANELES PDF: OK");
    }

    private static void comprobarPanel(String nombre, float altoPanel, int cantidadFilas) {
        float desplazamientoTitulo = 13f;
        float saltoTituloPrimeraFila = 15f;
        float saltoEntreFilas = 10f;
        float margenMinimoInferior = 7f;
        // CONTEXTO with 4 rows: 13 + 15 + 3 × 10 = 58, so its margin is 68 − 58 = 10; VISTA ACTUAL
        // gives 66 − 58 = 8; RESUMEN with 3 rows gives 58 − 48 = 10.
        float ultimaBaselineDesdeTop = desplazamientoTitulo + saltoTituloPrimeraFila + (cantidadFilas - 1) * saltoEntreFilas;
        float margenInferior = altoPanel - ultimaBaselineDesdeTop;
        if (margenInferior < margenMinimoInferior) {
            throw new AssertionError(nombre + " deja solo " + margenInferior + " pt de margen inferior; minimo=" + margenMinimoInferior + " pt.");
        }
    }
}
