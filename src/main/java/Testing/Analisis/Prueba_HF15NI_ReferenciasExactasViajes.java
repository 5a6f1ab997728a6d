/*
 * Checks that the exact-reference service emits, for a trip on a given day, only that day's event
 * ids and none from neighbouring days. `reconstruir` reaches the service's private nested classes
 * by reflection. It feeds the service a chain of hourly observations across days 2, 6 and 10,
 * closes the state and returns the ids the emitter received in order. `main` calls it per target
 * day, for the combined counts and for a day with no points, and stops at the first `exigir` that
 * fails.
 */
package Testing.Analisis;

import Modelo.Analisis.ConsumidorRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.TipoMovilidadAnalitica;

import Servicios.ServicioReferenciasEspacialesExactasAnaliticas;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Prueba_HF15NI_ReferenciasExactasViajes {

    private Prueba_HF15NI_ReferenciasExactasViajes() {
    }

    /**
     * Pairs an event id with its timestamp; `reconstruir` fills both from the day and hour index
     * before they are copied into reflected observations.
     */
    private static final class Punto {
        final long id;
        final LocalDateTime momento;

        Punto(long id, LocalDateTime momento) {
            this.id = id;
            this.momento = momento;
        }
    }

    public static void main(String[] args) throws Exception {

        int comprobaciones = 0;

        // Expected ids per target day: day 2 gives 1..5, day 6 gives 6..10 and day 10 gives
        // 11..15, matching the offsets used in `reconstruir`.
        for (int dia : new int[]{2, 6, 10}) {

            List<Long> reales = reconstruir(2, dia, 10);

            List<Long> esperadas = new ArrayList<>();

            for (int i = 1; i <= 5; i++) {

                // Example: dia 6 and i 3 give 5 + 3 = 8.
                esperadas.add(
                        (long)(dia == 2 ? i : dia == 6 ? 5 + i : 10 + i)
                );
            }

            exigir(
                    reales.equals(esperadas),
                    "El viaje del día " + dia + " debe tener exactamente 5 referencias propias, obtuvo " + reales
            );

            comprobaciones++;
        }

        // Only the list sizes are summed here, so this checks the counts of the pair (5 + 5) and
        // the group (5 + 5 + 5), not which ids overlap.
        List<Long> a = reconstruir(2, 2, 10);
        List<Long> b = reconstruir(2, 6, 10);
        List<Long> c = reconstruir(2, 10, 10);

        exigir(
                a.size() + b.size() == 10 && a.size() + b.size() + c.size() == 15,
                "Las uniones deben respaldar 10 referencias para el par y 15 para el grupo"
        );

        comprobaciones++;

        // Day 3 has no points, so a window on day 3 must produce an empty list even though tramos
        // on days 2 and 6 pass through the state.
        exigir(
                reconstruir(2, 3, 10).isEmpty(),
                "No se deben inventar referencias para un viaje de otra fecha"
        );

        comprobaciones++;

        // `comprobaciones` is printed as both numerator and denominator; the line is reached only
        // when all five checks (three days, union, empty day) passed.
        System.out.println(
                "HF15NI REFERENCIAS DE VIAJES: OK "
                        + comprobaciones
                        + "/"
                        + comprobaciones
                        + " · viajes 02/06/10: 5 cada uno; par: 10; grupo: 15; sin arrastre"
        );
    }

    /**
     * `primerDia` and `ultimoDia` bound which of the days 2, 6 and 10 contribute points, while
     * `diaObjetivo` only sets the state's time window.
     */
    private static List<Long> reconstruir(
            int primerDia,
            int diaObjetivo,
            int ultimoDia
    ) throws Exception {

        // Nested classes are loaded by binary name with `$`, so renaming or moving any of the four
        // makes `Class.forName` throw `ClassNotFoundException`.
        Class<?> clsObs = Class.forName(
                "Servicios.ServicioReferenciasEspacialesExactasAnaliticas$Obs"
        );

        Class<?> clsTramo = Class.forName(
                "Servicios.ServicioReferenciasEspacialesExactasAnaliticas$TramoExacto"
        );

        Class<?> clsEmisor = Class.forName(
                "Servicios.ServicioReferenciasEspacialesExactasAnaliticas$EmisorUnico"
        );

        Class<?> clsEstado = Class.forName(
                "Servicios.ServicioReferenciasEspacialesExactasAnaliticas$EstadoViajeExacto"
        );

        Constructor<?> ctorObs = clsObs.getDeclaredConstructor();
        // The parameter list must match the declared constructor exactly, including boxed `Double`
        // rather than `double`, or `getDeclaredConstructor` throws `NoSuchMethodException`.
        Constructor<?> ctorTramo = clsTramo.getDeclaredConstructor(
                clsObs,
                clsObs,
                Double.class,
                TipoMovilidadAnalitica.class
        );
        Constructor<?> ctorEmisor = clsEmisor.getDeclaredConstructor(
                ConsumidorRegistroAnalitico.class
        );
        Constructor<?> ctorEstado = clsEstado.getDeclaredConstructor(
                ServicioReferenciasEspacialesExactasAnaliticas.class,
                LocalDateTime.class,
                LocalDateTime.class,
                clsEmisor
        );

        ctorObs.setAccessible(true);
        ctorTramo.setAccessible(true);
        ctorEmisor.setAccessible(true);
        ctorEstado.setAccessible(true);

        Method incorporar = clsEstado.getDeclaredMethod(
                "incorporar",
                clsTramo
        );

        Method cerrar = clsEstado.getDeclaredMethod("cerrar");

        incorporar.setAccessible(true);
        cerrar.setAccessible(true);

        Field campoMomento = clsObs.getDeclaredField("momento");
        Field campoRegistro = clsObs.getDeclaredField("registro");

        campoMomento.setAccessible(true);
        campoRegistro.setAccessible(true);

        List<Long> ids = new ArrayList<>();

        // Records each emitted record's id in emission order and always reports acceptance; this
        // list is what `reconstruir` returns.
        ConsumidorRegistroAnalitico colector = r -> {
            ids.add(r.getIdEvento());
            return true;
        };

        Object emisor = ctorEmisor.newInstance(colector);

        // The window runs from 07:00 to 11:00 on the target day, which covers that day's five
        // hourly points at 07:00 through 11:00.
        LocalDateTime desde = LocalDateTime.of(
                2026,
                3,
                diaObjetivo,
                7,
                0
        );

        LocalDateTime hasta = desde.plusHours(4);

        Object estado = ctorEstado.newInstance(
                new ServicioReferenciasEspacialesExactasAnaliticas(),
                desde,
                hasta,
                emisor
        );

        List<Punto> puntos = new ArrayList<>();

        for (int d : Arrays.asList(2, 6, 10)) {

            if (d < primerDia || d > ultimoDia) {
                continue;
            }

            for (int i = 0; i < 5; i++) {

                // Example: day 6 with i 2 gives id 5 + 2 + 1 = 8 at 08:00 + 1 h = 09:00; each
                // included day yields ids offset by 0, 5 or 10.
                long id = (d == 2 ? 0 : d == 6 ? 5 : 10) + i + 1;

                puntos.add(
                        new Punto(
                                id,
                                LocalDateTime.of(
                                        2026,
                                        3,
                                        d,
                                        7 + i,
                                        0
                                )
                        )
                );
            }
        }

        // Each tramo joins the previous observation to the current one, so 15 points give 14
        // tramos. This includes the cross-day links from id 5 at day 2 11:00 to id 6 at day 6
        // 07:00, and from id 10 to id 11.
        Object previo = null;

        for (Punto p : puntos) {

            Object obs = ctorObs.newInstance();

            // The no-argument constructor leaves `momento` and `registro` unset, so both are
            // written directly before the observation is used in a tramo.
            campoMomento.set(obs, p.momento);

            RegistroAnaliticoUnificado registro =
                    new RegistroAnaliticoUnificado();

            registro.setIdEvento(p.id);

            campoRegistro.set(obs, registro);

            if (previo != null) {

                // Every tramo gets the same 85.0 value and mobility type, so only the timestamps
                // distinguish which tramos fall in the window.
                Object tramo = ctorTramo.newInstance(
                        previo,
                        obs,
                        85.0,
                        TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE
                );

                incorporar.invoke(estado, tramo);
            }

            previo = obs;
        }

        // `cerrar` runs after all `incorporar` calls; the ids returned are only those the emitter
        // received by the end of this call.
        cerrar.invoke(estado);

        return ids;
    }

    /**
     * Throws `AssertionError` prefixed with "HF15NI: ", ending `main` at the first failed
     * expectation.
     */
    private static void exigir(
            boolean condicion,
            String descripcion
    ) {

        if (!condicion) {
            throw new AssertionError("HF15NI: " + descripcion);
        }
    }
}
