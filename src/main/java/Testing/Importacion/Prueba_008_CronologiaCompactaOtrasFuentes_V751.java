/*
 * Tests ControladorTemporalMapa when the only input is external timestamps given as packed long
 * keys, with an empty list in the first argument of reconstruir. The tests cover a million
 * distinct seconds in two modes plus navigation to the last one, the removal of a duplicate key
 * together with sorting, and the nearest-moment lookup. clave packs a date and time into decimal
 * digits yyyyMMddHHmmss. exigir throws on the first failed expectation, so the OK line prints only
 * when all three tests pass.
 */
package Testing.Importacion;

import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.model.ModoTemporalMapa;

import java.time.LocalDateTime;
import java.util.Collections;

public final class Prueba_008_CronologiaCompactaOtrasFuentes_V751 {

    private Prueba_008_CronologiaCompactaOtrasFuentes_V751() {
    }

    public static void main(String[] args) {
        probarMillonDeMomentos();
        probarDeduplicacionYOrden();
        probarMomentoMasCercano();
        System.out.println("HF39 PARTE 4J - CRONOLOGIA COMPACTA "
                + "OTRAS FUENTES: OK");
    }

    /**
     * Builds one key per second from 2026-01-01 00:00:00 upward, carrying into the next day every
     * 86,400 seconds. For i = 999,999 the day is 1 + 11 = 12 and the remainder 49,599 gives
     * 13:46:39, so the key is 20260112134639.
     */
    private static void probarMillonDeMomentos() {
        int cantidad = 1_000_000;
        long[] claves = new long[cantidad];
        for (int i = 0; i < cantidad; i++) {
            int dia = 1 + i / 86_400;
            int restoDia = i % 86_400;
            int hora = restoDia / 3_600;
            int restoHora = restoDia % 3_600;
            int minuto = restoHora / 60;
            int segundo = restoHora % 60;
            claves[i] = clave(2026, 1, dia, hora, minuto, segundo);
        }

        ControladorTemporalMapa controlador = new ControladorTemporalMapa();
        controlador.reconstruir(Collections.emptyList(), claves);
        exigir(controlador.getCantidadPosiciones() == cantidad,
                "TODOS no conserva la cantidad compacta de momentos.");

        controlador.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
        exigir(controlador.getCantidadPosiciones() == cantidad,
                "EVENTO INDIVIDUAL no conserva la cantidad compacta.");

        // The test treats cantidad - 1 as the last position, which must be flagged as an external
        // event.
        controlador.irAPosicion(cantidad - 1);
        exigir(controlador.esEventoExternoActual(),
                "El último momento externo no fue identificado como "
                        + "OTRAS FUENTES.");

        // Midnight plus 999,999 seconds equals 2026-01-12 13:46:39, the same moment the last key
        // encodes.
        LocalDateTime esperado = LocalDateTime.of(2026, 1, 1, 0, 0)
                .plusSeconds(cantidad - 1L);
        exigir(esperado.equals(controlador.getEstado().getMomentoActual()),
                "La navegación compacta terminó en un timestamp incorrecto.");
    }

    /**
     * Four unsorted keys with 00:00:01 repeated, so the controller must end up with three
     * positions, with 00:00:00 first and 00:00:02 last.
     */
    private static void probarDeduplicacionYOrden() {
        long[] claves = {
                clave(2026, 1, 1, 0, 0, 2),
                clave(2026, 1, 1, 0, 0, 0),
                clave(2026, 1, 1, 0, 0, 1),
                clave(2026, 1, 1, 0, 0, 1)
        };

        ControladorTemporalMapa controlador = new ControladorTemporalMapa();
        controlador.reconstruir(Collections.emptyList(), claves);
        exigir(controlador.getCantidadPosiciones() == 3,
                "No se deduplicaron/ordenaron las claves externas.");

        controlador.irPrimero();
        exigir(LocalDateTime.of(2026, 1, 1, 0, 0, 0).equals(
                        controlador.getEstado().getMomentoActual()),
                "El primer timestamp compacto no quedó ordenado.");
        controlador.irUltimo();
        exigir(LocalDateTime.of(2026, 1, 1, 0, 0, 2).equals(
                        controlador.getEstado().getMomentoActual()),
                "El último timestamp compacto no quedó ordenado.");
    }

    private static void probarMomentoMasCercano() {
        ControladorTemporalMapa controlador = new ControladorTemporalMapa();
        controlador.reconstruir(Collections.emptyList(), new long[]{
                clave(2026, 1, 1, 10, 0, 0),
                clave(2026, 1, 1, 10, 10, 0)
        });

        // 10:04 is four minutes from 10:00 and six from 10:10, so the nearest moment is 10:00.
        LocalDateTime solicitado = LocalDateTime.of(2026, 1, 1, 10, 4, 0);
        LocalDateTime esperado = LocalDateTime.of(2026, 1, 1, 10, 0, 0);
        exigir(esperado.equals(controlador.obtenerMomentoMasCercano(solicitado)),
                "La búsqueda binaria compacta devolvió un momento "
                        + "incorrecto.");
    }

    /**
     * Shifts each field two decimal digits left, e.g. (2026, 1, 1, 0, 0, 2) gives 20260101000002.
     * The 14 digits fit easily in a long, and numeric order matches chronological order.
     */
    private static long clave(int anio,
                              int mes,
                              int dia,
                              int hora,
                              int minuto,
                              int segundo) {
        long valor = anio;
        valor = valor * 100L + mes;
        valor = valor * 100L + dia;
        valor = valor * 100L + hora;
        valor = valor * 100L + minuto;
        valor = valor * 100L + segundo;
        return valor;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
