/*
 * Calls the private static pdfSeguro(String) of the PDF generator through reflection and checks
 * its output for one mixed input string. setAccessible lifts the private restriction, and invoke
 * with a null target works because the method is static. The checks require that the listed
 * symbols are removed, the arrow becomes "->", the less-or-equal sign gives "<=", accented letters
 * and the ñ survive, and the whole result can be encoded in windows-1252.
 */
package Testing.ReferenciasReportes;

import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * Prueba determinista de PDF WinAnsi.
 *
 * <p>Invoca por reflexión el método privado de saneamiento del generador PDF
 * y comprueba que la salida sea representable en Windows-1252.
 */
public final class Prueba_010_PdfWinAnsi_V751 {

    private Prueba_010_PdfWinAnsi_V751() {
    }

    public static void main(String[] args) throws Exception {
        Class<?> clase = Class.forName("Servicios.GeneradorDetalleRepresentacionesMapaPDF");
        Method metodo = clase.getDeclaredMethod("pdfSeguro", String.class);
        metodo.setAccessible(true);

        String entrada = "03/11/2023 08:25:48 \u2192 03/08/2026 23:52:14 | José Ñandú — célula ≤ 5 … ✓ 😀";
        // Any exception thrown inside pdfSeguro reaches main wrapped in an
        // InvocationTargetException.
        String salida = (String) metodo.invoke(null, entrada);

        comprobar(!salida.contains("→"), "La flecha U+2192 debe normalizarse.");
        comprobar(!salida.contains("—"), "El guion largo debe normalizarse.");
        comprobar(!salida.contains("…"), "Los puntos suspensivos deben normalizarse.");
        comprobar(!salida.contains("✓"), "El check Unicode debe normalizarse.");
        comprobar(salida.contains("->"), "La flecha debe convertirse a ->.");
        comprobar(salida.contains("<="), "El simbolo <= debe quedar representable.");
        comprobar(salida.contains("José Ñandú"), "Los acentos y la enie deben conservarse.");
        // Encoding the whole string also covers characters with no check of their own, such as the
        // emoji at the end of the input.
        comprobar(Charset.forName("windows-1252").newEncoder().canEncode(salida),
                "La salida completa debe ser representable en WinAnsi/Windows-1252.");

        System.out.println("HF39 PARTE 4N2B - PDF WINANSI: OK | comprobaciones=8");
    }

    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
