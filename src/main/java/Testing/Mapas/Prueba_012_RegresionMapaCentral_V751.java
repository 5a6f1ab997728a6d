/*
 * Regression run over the central map engine: the temporal controller's modes and merged
 * timelines, the general heat map service and the playback controller. ejecutar runs five groups
 * in a fixed order. Each group bumps grupos, and every check goes through exigir, which counts it,
 * prints it, and throws AssertionError on the first failure, so later groups do not run. Polygon
 * fixtures come from crearGeneral (event tied to one subscriber) and crearSinAsignar (unassigned
 * event). External-source moments are passed to reconstruir as long keys from aClaveTemporal.
 */
package Testing.Mapas;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Vista_Previa.controller.ControladorReproduccionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.model.EstiloPoligonoVP;
import Vista_Previa.model.FuentePoligonoVP;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.PuntoCalorVP;
import Vista_Previa.service.ServicioMapaCalorGeneral;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Regresión consolidada del motor geoespacial central del Análisis Analítico.
 *
 * @version 7.5.1
 */
public final class Prueba_012_RegresionMapaCentral_V751 {

    /**
     * Tallies printed in the final summary; comprobaciones also numbers the failing check in the
     * error message.
     */
    private int grupos;
    private int comprobaciones;

    public static void main(final String[] args) {
        new Prueba_012_RegresionMapaCentral_V751().ejecutar();
    }

    private void ejecutar() {
        prueba1GeneralTemporal();
        prueba2UniversosCombinados();
        prueba3CronologiaCompactaMillon();
        prueba4MapaCalor();
        prueba5Reproduccion();
        System.out.println();
        System.out.println("HF39 PARTE 4K - REGRESION MAPA CENTRAL: OK");
        System.out.println("Grupos: " + grupos + " | Comprobaciones: " + comprobaciones);
    }

    /**
     * Three subscriber events (A at 10:00 and 10:20, B at 10:05) plus one unassigned event at
     * 10:30.
     */
    private void prueba1GeneralTemporal() {
        grupos++;
        List<PoligonoCoberturaVP> datos = new ArrayList<>();
        datos.add(crearGeneral("G1", 1, 101, "01/08/2026 10:00:00", "A", -34.60d, -58.38d));
        datos.add(crearGeneral("G2", 2, 102, "01/08/2026 10:05:00", "B", -34.61d, -58.39d));
        datos.add(crearGeneral("G3", 3, 103, "01/08/2026 10:20:00", "A", -34.62d, -58.40d));
        datos.add(crearSinAsignar("GS", 4, 104, "01/08/2026 10:30:00", -34.63d, -58.41d));

        final ControladorTemporalMapa c = new ControladorTemporalMapa();
        c.reconstruir(datos);
        c.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
        c.irPrimero();
        exigir(c.obtenerIdsVisiblesTemporalmente().contains("G1"), "GENERAL: primer evento individual.");
        c.siguiente();
        exigir(c.obtenerIdsVisiblesTemporalmente().contains("G2"), "GENERAL: avance individual.");
        c.setModo(ModoTemporalMapa.VENTANA_TEMPORAL);
        c.setDuracionVentana(Duration.ofMinutes(15L));
        // With a 15-minute window at 10:20, the test expects G2 at 10:05, exactly on the lower
        // bound, to be visible, and G1 at 10:00 to be hidden.
        c.irAMomento(LocalDateTime.of(2026, 8, 1, 10, 20));
        Set<String> visibles = c.obtenerIdsVisiblesTemporalmente();
        exigir(visibles.contains("G2") && visibles.contains("G3") && !visibles.contains("G1"),
                "GENERAL: ventana temporal respeta límites.");
        // Latest per subscriber: A's newest is G3 and B's is G2, so A's older G1 must drop out.
        c.setModo(ModoTemporalMapa.ULTIMO_MOVIMIENTO_POR_ABONADO);
        c.setDuracionVentana(null);
        visibles = c.obtenerIdsVisiblesTemporalmente();
        exigir(visibles.contains("G3") && visibles.contains("G2") && !visibles.contains("G1"),
                "GENERAL: último movimiento por abonado.");
    }

    /**
     * Two general events and one external key share the same instant; the expected order puts both
     * general positions (0 and 1) before the external one (2).
     */
    private void prueba2UniversosCombinados() {
        grupos++;
        List<PoligonoCoberturaVP> general = new ArrayList<>();
        general.add(crearGeneral("GA", 1, 201, "02/08/2026 12:00:00", "A", -31.40d, -64.20d));
        general.add(crearGeneral("GB", 2, 202, "02/08/2026 12:00:00", "B", -31.50d, -64.30d));
        long externa = ControladorTemporalMapa.aClaveTemporal(LocalDateTime.of(2026, 8, 2, 12, 0));
        ControladorTemporalMapa c = new ControladorTemporalMapa();
        c.reconstruir(general, new long[]{externa});
        c.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
        exigir(c.getCantidadPosiciones() == 3, "AMBOS: dos GENERAL + un instante OTRAS en timestamp idéntico.");
        c.irAPosicion(0);
        exigir(!c.esEventoExternoActual(), "AMBOS: GENERAL conserva prioridad en empate temporal.");
        c.irAPosicion(1);
        exigir(!c.esEventoExternoActual(), "AMBOS: segundo GENERAL sigue separado.");
        c.irAPosicion(2);
        exigir(c.esEventoExternoActual(), "AMBOS: OTRAS FUENTES se identifica sin mezclarse con GENERAL.");
    }

    /**
     * One million external keys one second apart with no polygons. Only reconstruir is timed, and
     * the time is printed, not asserted.
     */
    private void prueba3CronologiaCompactaMillon() {
        grupos++;
        final int n = 1_000_000;
        long[] claves = new long[n];
        LocalDateTime base = LocalDateTime.of(2026, 1, 1, 0, 0, 0);
        for (int i = 0; i < n; i++) {
            claves[i] = ControladorTemporalMapa.aClaveTemporal(base.plusSeconds(i));
        }
        long inicio = System.nanoTime();
        ControladorTemporalMapa c = new ControladorTemporalMapa();
        c.reconstruir(Collections.<PoligonoCoberturaVP>emptyList(), claves);
        long ms = (System.nanoTime() - inicio) / 1_000_000L;
        exigir(c.getCantidadPosiciones() == 1_000_000,
                "OTRAS: 1.000.000 de momentos compactos sin pérdida.");
        c.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
        c.irUltimo();
        exigir(c.esEventoExternoActual(), "OTRAS: último elemento permanece identificado como externo.");
        // The last key is base plus 999,999 seconds, so the current moment must round-trip back to
        // that LocalDateTime.
        exigir(base.plusSeconds(999_999L).equals(c.getEstado().getMomentoActual()),
                "OTRAS: último timestamp correcto.");
        System.out.println("[INFO] Cronología 1.000.000: " + ms + " ms");
    }

    /**
     * H1-A and H1-B share event 301 under two subscribers, and H2 is event 302 at the same point.
     * HS is unassigned and HI has latitude 999. The expected count of 2 means only 301 and 302
     * remain, with 301 counted once.
     */
    private void prueba4MapaCalor() {
        grupos++;
        List<PoligonoCoberturaVP> base = new ArrayList<>();
        base.add(crearGeneral("H1-A", 1, 301, "03/08/2026 09:00:00", "A", -34.6000d, -58.3800d));
        base.add(crearGeneral("H1-B", 2, 301, "03/08/2026 09:00:00", "B", -34.6000d, -58.3800d));
        base.add(crearGeneral("H2", 3, 302, "03/08/2026 09:01:00", "A", -34.6000d, -58.3800d));
        base.add(crearSinAsignar("HS", 4, 303, "03/08/2026 09:02:00", -34.60005d, -58.38005d));
        base.add(crearGeneral("HI", 5, 304, "03/08/2026 09:03:00", "A", 999d, -58.38d));
        ServicioMapaCalorGeneral.Resultado r = new ServicioMapaCalorGeneral().preparar(base);
        exigir(r.getTotalEventos() == 2L,
                "HEATMAP: sólo eventos únicos asociados a abonados y con coordenadas válidas.");
        long suma = 0L;
        // A weight sum of 2 over the points confirms the shared event 301 contributed weight only
        // once.
        for (PuntoCalorVP p : r.getPuntos()) {
            suma += p.getPeso();
        }
        exigir(suma == 2L, "HEATMAP: peso total no duplica id_evento multiabonado.");
        exigir(r.getPuntos().size() == 1, "HEATMAP: agregación espacial reduce puntos próximos.");
    }

    /**
     * Three external moments one minute apart give positions 0..2 for the playback checks.
     */
    private void prueba5Reproduccion() {
        grupos++;
        ControladorTemporalMapa temporal = new ControladorTemporalMapa();
        LocalDateTime base = LocalDateTime.of(2026, 8, 4, 10, 0, 0);
        temporal.reconstruir(Collections.<PoligonoCoberturaVP>emptyList(),
                new long[]{
                    ControladorTemporalMapa.aClaveTemporal(base),
                    ControladorTemporalMapa.aClaveTemporal(base.plusMinutes(1L)),
                    ControladorTemporalMapa.aClaveTemporal(base.plusMinutes(2L))
                });
        temporal.setModo(ModoTemporalMapa.EVENTO_INDIVIDUAL);
        // Both callbacks are no-ops, so playback here only moves the temporal controller.
        ControladorReproduccionMapa r =
                new ControladorReproduccionMapa(temporal, () -> { }, () -> { });
        r.setVelocidadDesdeTexto("20x");
        exigir(r.getDemoraMilisegundos() == 250,
                "REPRODUCCIÓN: 20x conserva demora mínima de 250 ms.");
        temporal.irUltimo();
        // Starting forward from the last position (2) is expected to jump to position 0 and report
        // true.
        exigir(r.iniciarAdelante(), "REPRODUCCIÓN: puede reiniciar hacia adelante desde el extremo.");
        exigir(temporal.getPosicionActual() == 0,
                "REPRODUCCIÓN: desde último reinicia en primero sin loop automático.");
        r.pausar();
        temporal.irPrimero();
        // Starting reverse from position 0 is expected to jump to the last position, 2.
        exigir(r.iniciarReversa(), "REPRODUCCIÓN: puede reiniciar reversa desde el primer evento.");
        exigir(temporal.getPosicionActual() == 2,
                "REPRODUCCIÓN: reversa desde primero reinicia en último.");
        r.pausar();
    }

    /**
     * The key ends with the subscriber, so two calls with the same idEvento but different
     * subscribers (H1-A, H1-B) yield distinct keys for one event.
     */
    private PoligonoCoberturaVP crearGeneral(String id, int ord, int idEvento, String fecha,
            String abonado, double lat, double lon) {
        EventoCelda e = new EventoCelda();
        e.setIdEvento(idEvento);
        e.setOrden(ord);
        e.setInicio(fecha);
        e.setIdCelda("CEL-" + idEvento);
        ContextoEventoKMZ c = ContextoEventoKMZ.sinContexto(e);
        // Masking with 0x7fffffff clears the sign bit, so a negative hashCode still yields a
        // non-negative subscriber id.
        c.setIdAbonado((long) (abonado.hashCode() & 0x7fffffff));
        c.setClaveAbonado(abonado);
        c.setNumeroAbonado(abonado);
        c.setAbonadosRelacionados(Collections.singletonList(abonado));
        return new PoligonoCoberturaVP(id, Integer.valueOf(idEvento), ord, e.getIdCelda(), lat, lon,
                FuentePoligonoVP.SINCRONIZACION_BASE, EstiloPoligonoVP.porDefecto(),
                Collections.emptyList(), c, "ID_EVENTO|" + idEvento + "|" + abonado);
    }

    /**
     * Same as crearGeneral, but the context comes from ContextoEventoKMZ.sinAsignar and the key
     * ends in SIN_ASIGNAR instead of a subscriber.
     */
    private PoligonoCoberturaVP crearSinAsignar(String id, int ord, int idEvento, String fecha,
            double lat, double lon) {
        EventoCelda e = new EventoCelda();
        e.setIdEvento(idEvento);
        e.setOrden(ord);
        e.setInicio(fecha);
        e.setIdCelda("CEL-" + idEvento);
        ContextoEventoKMZ c = ContextoEventoKMZ.sinAsignar(e);
        return new PoligonoCoberturaVP(id, Integer.valueOf(idEvento), ord, e.getIdCelda(), lat, lon,
                FuentePoligonoVP.SINCRONIZACION_BASE, EstiloPoligonoVP.porDefecto(),
                Collections.emptyList(), c,
                "ID_EVENTO|" + idEvento + "|SIN_ASIGNAR");
    }

    private void exigir(boolean condicion, String mensaje) {
        // Counting before the test makes the failure message carry the failing check's own
        // ordinal.
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError("Fallo " + comprobaciones + ": " + mensaje);
        }
        System.out.println("[OK " + comprobaciones + "] " + mensaje);
    }
}
