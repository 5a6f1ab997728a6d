/*
 * Drives `ControladorTemporalMapa` through its display modes over five coverage polygons for two
 * subscribers. Four polygons are dated (A at 10:00, B at 10:05, A at 10:20, B at 10:30) and one
 * for A has an empty start. The controller's mode, window, position and undated-event policy carry
 * over from step to step, so each check depends on every call before it, and reordering steps
 * changes the expected sets. `comprobar` numbers each check and throws on the first failure. The
 * run ends with the static parsing helpers for durations and timestamps.
 */
package Testing.Analisis;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class Prueba_010_ControlTemporalMapa_V751 {

    /**
     * Shared by every `comprobar` call; it serves as the check number in messages and as the total
     * printed at the end.
     */
    private int comprobaciones = 0;

    public static void main(String[] args) {
        new Prueba_010_ControlTemporalMapa_V751().ejecutar();
    }

    private void ejecutar() {
        // The last argument sets both the event order and the cell suffix. The first argument is
        // the polygon id that the visibility sets are checked against.
        List<PoligonoCoberturaVP> datos = new ArrayList<>();
        datos.add(crear("P1", 1, "A", "01-08-2026 10:00:00", 1));
        datos.add(crear("P2", 2, "B", "01-08-2026 10:05:00", 2));
        datos.add(crear("P3", 3, "A", "01-08-2026 10:20:00", 3));
        datos.add(crear("P4", 4, "B", "01-08-2026 10:30:00", 4));
        datos.add(crear("P5", 5, "A", "", 5));

        ControladorTemporalMapa controlador = new ControladorTemporalMapa();
        // `reconstruir` must run before any state query. With one empty start, it is expected to
        // split the data into four dated polygons and one undated polygon.
        controlador.reconstruir(datos);

        comprobar(controlador.getEstado().getCantidadConFecha() == 4,
                "Se detectaron cuatro representaciones con fecha.");
        comprobar(controlador.getEstado().getCantidadSinFecha() == 1,
                "Se detectó una representación sin fecha.");
        comprobar(controlador.getEstado().getFechaMinima() != null
                        && controlador.getEstado().getFechaMaxima() != null,
                "Se calculó el rango cronológico real.");
        comprobar(controlador.getEstado().getDuracionVentana() == null,
                "El rango inicial es --.");

        controlador.setModo(ModoTemporalMapa.TODOS);
        Set<String> visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.size() == 5, "TODOS mantiene visibles todos los elementos.");

        // `irPrimero` selects the earliest dated polygon, P1 at 10:00. The undated P5 is added on
        // top, which gives a set of two.
        controlador.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
        controlador.irPrimero();
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P1"), "EVENTO INDIVIDUAL comienza por el evento más antiguo.");
        comprobar(visibles.contains("P5"),
                "Los eventos sin fecha permanecen visibles independientemente de la cronología.");
        comprobar(visibles.size() == 2, "EVENTO INDIVIDUAL muestra un evento fechado más los eventos sin fecha.");

        controlador.siguiente();
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P2") && !visibles.contains("P1"),
                "Siguiente avanza al evento temporal siguiente.");

        // With no window (`--`), only the current instant is shown. After `irUltimo` that is P4 at
        // 10:30, so all three earlier dated polygons must be hidden.
        controlador.setModo(ModoTemporalMapa.VENTANA_TEMPORAL);
        controlador.setDuracionVentana(null);
        controlador.irUltimo();
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P4"), "VENTANA TEMPORAL + -- muestra el instante actual.");
        comprobar(!visibles.contains("P3") && !visibles.contains("P2") && !visibles.contains("P1"),
                "VENTANA TEMPORAL + -- no retrocede en la cronología.");
        comprobar(visibles.contains("P5"), "Los eventos sin fecha siguen siendo una política independiente del rango.");

        // Changing the window does not move the position, which stays at 10:30. Ten minutes back
        // reaches 10:20, so P3, exactly on the lower bound, is included and P2 at 10:05 is not.
        controlador.setDuracionVentana(Duration.ofMinutes(10));
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P3"), "La ventana de 10 minutos incluye el límite inferior.");
        comprobar(visibles.contains("P4"), "La ventana de 10 minutos incluye el momento actual.");
        comprobar(!visibles.contains("P2"), "La ventana de 10 minutos excluye eventos anteriores al rango.");

        controlador.setModo(ModoTemporalMapa.ULTIMO_MOVIMIENTO_POR_ABONADO);
        controlador.setDuracionVentana(null);
        // Position 2 is the third dated polygon, P3 at 10:20. Up to that time, the latest polygon
        // for A is P3 (replacing P1) and the latest for B is P2, since P4 comes later.
        controlador.irAPosicion(2);
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P3"), "ÚLTIMO MOVIMIENTO + -- conserva la posición más reciente de A.");
        comprobar(visibles.contains("P2"), "ÚLTIMO MOVIMIENTO + -- conserva la posición más reciente de B.");
        comprobar(!visibles.contains("P1"),
                "ÚLTIMO MOVIMIENTO + -- reemplaza posiciones anteriores del mismo abonado.");

        controlador.irUltimo();
        controlador.setDuracionVentana(Duration.ofMinutes(10));
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P3"),
                "ÚLTIMO MOVIMIENTO con rango incluye movimientos de A dentro del período.");
        comprobar(visibles.contains("P4"),
                "ÚLTIMO MOVIMIENTO con rango incluye movimientos de B dentro del período.");
        comprobar(!visibles.contains("P2"),
                "ÚLTIMO MOVIMIENTO con rango excluye movimientos anteriores al período.");
        comprobar(visibles.contains("P5"), "Los eventos sin fecha permanecen independientes en Último Movimiento.");

        // Thirty minutes back from 10:30 reaches 10:00, so P1 lands on the inclusive lower bound
        // and all four dated polygons show.
        controlador.setDuracionVentana(Duration.ofMinutes(30));
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P1") && visibles.contains("P2")
                        && visibles.contains("P3") && visibles.contains("P4"),
                "El rango de 30 minutos muestra todos los movimientos de abonados comprendidos en el período.");

        // This setting stays off for the rest of the run, and no later step asserts anything about
        // P5.
        controlador.setMostrarEventosSinFecha(false);
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(!visibles.contains("P5"), "La política de eventos sin fecha puede desactivarse.");

        controlador.setModo(ModoTemporalMapa.VENTANA_TEMPORAL);
        controlador.setDuracionVentana(Duration.ofMinutes(10));
        // Jumping to 10:20 with a 10-minute window covers 10:10 through 10:20, which includes P3
        // and leaves out P4 at 10:30.
        LocalDateTime salto = ControladorTemporalMapa.parsearFechaHora("01-08-2026 10:20:00");
        comprobar(controlador.irAMomento(salto),
                "Se puede posicionar la línea temporal en la fecha/hora de un evento.");
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P3"), "El salto temporal conserva el modo y rango actuales.");
        comprobar(!visibles.contains("P4"), "El salto temporal no cambia arbitrariamente la ventana configurada.");

        controlador.setModo(ModoTemporalMapa.TODOS);
        comprobar(controlador.irAMomento(ControladorTemporalMapa.parsearFechaHora("01-08-2026 10:05:00")),
                "TODOS también admite una referencia temporal sin filtrar el mapa.");
        comprobar(controlador.getPosicionActual() == 1,
                "En TODOS la referencia temporal conserva la posición real del slider.");

        controlador.setModo(ModoTemporalMapa.VENTANA_TEMPORAL);
        controlador.setDuracionVentana(Duration.ofMinutes(10));
        // 10:25 falls between P3 (10:20) and P4 (10:30). The current moment must stay exactly
        // 10:25 while the position refers back to P3 at index 2. The 10-minute window then spans
        // 10:15 through 10:25, which includes P3 and not P4.
        LocalDateTime instanteSinEvento = ControladorTemporalMapa.parsearFechaHora("01-08-2026 10:25:00");
        comprobar(controlador.irAMomento(instanteSinEvento),
                "Se puede buscar una fecha/hora situada entre dos eventos reales.");
        comprobar(instanteSinEvento.equals(controlador.getEstado().getMomentoActual()),
                "VENTANA TEMPORAL conserva exactamente la fecha/hora solicitada.");
        comprobar(controlador.getPosicionActual() == 2,
                "El slider queda referenciado al último timestamp real anterior.");
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P3"), "La ventana se calcula hacia atrás desde la hora exacta buscada.");
        comprobar(!visibles.contains("P4"), "La búsqueda exacta no adelanta la ventana al evento siguiente.");

        // Switching mode keeps 10:25 as the reference, so last movement per subscriber is computed
        // up to that time: P3 for A and P2 for B.
        controlador.setModo(ModoTemporalMapa.ULTIMO_MOVIMIENTO_POR_ABONADO);
        controlador.setDuracionVentana(null);
        comprobar(instanteSinEvento.equals(controlador.getEstado().getMomentoActual()),
                "ÚLTIMO MOVIMIENTO conserva la referencia horaria exacta al cambiar de modo.");
        visibles = controlador.obtenerIdsVisiblesTemporalmente();
        comprobar(visibles.contains("P3") && visibles.contains("P2"),
                "Último movimiento se calcula hasta la hora exacta buscada.");

        // Unlike the other modes, this one snaps the reference from 10:25 back to 10:20, the
        // timestamp of P3.
        controlador.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
        comprobar(ControladorTemporalMapa.parsearFechaHora("01-08-2026 10:20:00")
                        .equals(controlador.getEstado().getMomentoActual()),
                "EVENTO INDIVIDUAL ancla una hora intermedia al evento real inmediatamente anterior.");

        // These static helpers are called without a controller instance, so they do not depend on
        // the state built above.
        comprobar(ControladorTemporalMapa.duracionDesdeTexto("--") == null,
                "El texto -- se interpreta como ausencia de rango.");
        comprobar(Duration.ofMinutes(15).equals(ControladorTemporalMapa.duracionDesdeTexto("15 minutos")),
                "El rango de 15 minutos se interpreta correctamente.");
        // Two layouts are exercised, day-month-year and year-month-day, each followed by
        // `HH:mm:ss`.
        comprobar(ControladorTemporalMapa.parsearFechaHora("29-07-2026 01:30:00") != null,
                "Se reconoce el formato histórico dd-MM-yyyy HH:mm:ss.");
        comprobar(ControladorTemporalMapa.parsearFechaHora("2026-08-01 10:00:00") != null,
                "Se reconoce el formato SQLite yyyy-MM-dd HH:mm:ss.");

        System.out.println();
        System.out.println("RESULTADO: TODAS LAS PRUEBAS DEL MOTOR TEMPORAL FUERON SUPERADAS");
        System.out.println("Comprobaciones realizadas: " + comprobaciones);
    }

    /**
     * Builds one polygon around a minimal `EventoCelda`. Azimuth, aperture and radius are fixed,
     * and the coordinates come from appending `orden` to a fixed prefix, so `orden` 3 gives
     * latitude `-31.0003`. The subscriber text is set as both key and number on a context built by
     * `sinContexto`.
     */
    private PoligonoCoberturaVP crear(String id, int idEvento, String abonado, String inicio, int orden) {
        EventoCelda evento = new EventoCelda();
        evento.setIdEvento(idEvento);
        evento.setOrden(orden);
        evento.setIdCelda("CELDA_" + orden);
        evento.setInicio(inicio);
        evento.setLatitud("-31.000" + orden);
        evento.setLongitud("-60.000" + orden);
        evento.setAzimut("120");
        evento.setRadioCobertura("1");
        evento.setApertura("120");

        ContextoEventoKMZ contexto = ContextoEventoKMZ.sinContexto(evento);
        contexto.setClaveAbonado(abonado);
        contexto.setNumeroAbonado(abonado);

        // The coordinates are parsed back from the strings just stored on the event, so the
        // polygon and the event carry the same position.
        return new PoligonoCoberturaVP(
                id,
                Integer.valueOf(idEvento),
                orden,
                evento.getIdCelda(),
                Double.parseDouble(evento.getLatitud()),
                Double.parseDouble(evento.getLongitud()),
                FuentePoligonoVP.OTRO,
                EstiloPoligonoVP.porDefecto(),
                Collections.emptyList(),
                contexto,
                "EVENTO|" + idEvento + "|" + abonado);
    }

    /**
     * Numbers checks from 1 in the order they run. A failed check throws at once, so the failing
     * number is always the last line printed before the error.
     */
    private void comprobar(boolean condicion, String descripcion) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Comprobación " + comprobaciones + " fallida: " + descripcion);
        }
        System.out.println("[OK " + comprobaciones + "] " + descripcion);
    }
}
