/*
 * Feeds operation-mode, destination and end values through the mode resolver and checks the
 * resolved text. It then classifies a call/SMS/GPRS record built from that text and checks the
 * analytic event type. A second helper classifies records whose mode is set directly, as if
 * already persisted, optionally with an import provenance. A static counter tallies the cases that
 * passed every check, and the first mismatch throws AssertionError, so the final line prints only
 * when all cases pass.
 */
package Testing.Analisis;

import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;

import Servicios.ServicioClasificacionRegistroAnalitico;
import Servicios.ServicioModoOperacionLibroBeldelor;

/** R4: alias de MODO_OPERACION para BELDELOR y su clasificación analítica. */
public final class Prueba_031_R4_ModoOperacionLibroYClasificacion_V751 {
    /**
     * Incremented only after every assertion of a case succeeds. It is printed as both numerator
     * and denominator, so the output never reports partial success.
     */
    private static int casos;

    private Prueba_031_R4_ModoOperacionLibroYClasificacion_V751() {}

    public static void main(String[] args) {
        probar("LLAMADAS", "3518000101", "", "LLAMADAS", TipoEventoAnalisis.LLAMADA);
        probar("LLAMADA", "3518000101", "", "LLAMADAS", TipoEventoAnalisis.LLAMADA);
        probar("", "3518000101", "", "LLAMADAS", TipoEventoAnalisis.LLAMADA);
        probar("SMS", "3518000101", "", "SMS", TipoEventoAnalisis.SMS);
        probar("GPRS", "3518000101", "", "GPRS", TipoEventoAnalisis.GPRS);
        // Here the destination value alone turns a LLAMADAS mode into GPRS; in the next case the
        // end value does the same.
        probar("LLAMADAS", "WAP.GPRS", "", "GPRS", TipoEventoAnalisis.GPRS);
        probar("LLAMADAS", "3518000101", "CONEXIÓN MÓVIL", "GPRS",
                TipoEventoAnalisis.GPRS);
        probar("OTRO", "3518000101", "", "OTRO", TipoEventoAnalisis.OTRO);
        // An unrecognised mode is kept verbatim by the resolver but classified as OTRO.
        probar("TIPO_DESCONOCIDO", "3518000101", "", "TIPO_DESCONOCIDO",
                TipoEventoAnalisis.OTRO);
        probar("VOZ", "3518000101", "", "VOZ", TipoEventoAnalisis.LLAMADA);
        // Combined mode labels, joined by underscore or by slash, resolve to LLAMADAS.
        probar("LLAMADAS_SMS", "3518000101", "", "LLAMADAS",
                TipoEventoAnalisis.LLAMADA);
        probar("LLAMADAS / SMS", "3518000101", "", "LLAMADAS",
                TipoEventoAnalisis.LLAMADA);
        probarPersistido("VOZ", "", TipoEventoAnalisis.LLAMADA);
        probarPersistido("LLAMADAS_SMS", "", TipoEventoAnalisis.LLAMADA);
        // The IMPORTADOR_SMS provenance yields SMS even though the stored mode is LLAMADAS.
        probarPersistido("LLAMADAS", "IMPORTADOR_SMS", TipoEventoAnalisis.SMS);

        System.out.println("R4 MODO_OPERACION / CLASIFICACIÓN: OK " +
                casos + "/" + casos);
    }

    private static void probar(String modo, String destino, String fin,
                               String esperadoLibro,
                               TipoEventoAnalisis esperadoClasificacion) {
        String resultado = ServicioModoOperacionLibroBeldelor.resolver(
                modo, destino, fin);
        assertEquals(esperadoLibro, resultado, "modo exportado/importado " + modo);
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setModoOperacion(resultado);
        r.setDestinoNormalizado(destino);
        assertEquals(esperadoClasificacion,
                new ServicioClasificacionRegistroAnalitico().clasificar(r),
                "tipo analítico " + modo);
        casos++;
    }

    /**
     * Bypasses the resolver and leaves the normalized destination unset, so only the stored mode
     * and provenance reach the classifier.
     */
    private static void probarPersistido(String modo, String procedencia,
                                         TipoEventoAnalisis esperado) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setModoOperacion(modo);
        r.setProcedenciaImportacion(procedencia);
        assertEquals(esperado,
                new ServicioClasificacionRegistroAnalitico().clasificar(r),
                "clasificación de valor persistido " + modo);
        casos++;
    }

    /**
     * Calls equals on the expected value, so callers must not pass a null expectation.
     */
    private static void assertEquals(Object esperado, Object real, String nombre) {
        if (!esperado.equals(real)) {
            throw new AssertionError(nombre + ": esperado=" + esperado +
                    ", real=" + real);
        }
    }
}
