/*
 * Loads a 418-line tab-separated fixture, turns every row into temporal and spatial observations
 * for six known subscribers, and runs the temporal, spatial-mobility and multirelational network
 * services in that order. The first two results are placed in one unified result, which the
 * network builder then reads. The test asserts exact figures for the nexus between the first two
 * identities: 10 shared cells, 64 temporal coincidences and 14 space-time coincidences. It also
 * asserts that this nexus carries an exact union query with an exact temporal subquery. A final
 * synthetic run checks that the coincidence engine groups bursts into episodes, and the first
 * failed check ends the run with an AssertionError.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.ObservacionTemporalUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;

import Servicios.ServicioAnalisisEspacialMovilidadUnificado;
import Servicios.ServicioAnalisisTemporalUnificado;
import Servicios.ServicioCoincidenciasEntreEntidadesTemporales;
import Servicios.ServicioRedMultirrelacionalUnificada;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Prueba_038_NexosTemporalLaboratorio418_V751 {

    /**
     * Number and label pairs, where each row index plus one becomes the subscriber id (row 0 is id
     * 1, row 5 is id 6). Each number is also the key that matches column 9 of a fixture row, so
     * the order of the rows fixes every id.
     */
    private static final String[][] IDENTIDADES = {
        {"3510000000", "José González"},
        {"3516262626", "Juan Pérez"},
        {"3413737377", "Cristian Gómez"},
        {"1153535353", "Martín García"},
        {"1197979797", "Cristina Pérez García"},
        {"3418484848", "Lucas Pérez"}
    };

    /**
     * Counts only the checks that passed; it is incremented in exigir after the condition holds
     * and printed in the final summary.
     */
    private int pruebas;

    public static void main(String[] args) throws Exception {
        new Prueba_038_NexosTemporalLaboratorio418_V751().ejecutar(args);
    }

    /**
     * The first false condition throws and stops the whole run, so the counter never includes a
     * failed check.
     */
    private void exigir(boolean condicion, String descripcion) {
        if (!condicion) {
            throw new AssertionError(descripcion);
        }
        pruebas++;
    }

    private void ejecutar(String[] args) throws Exception {
        // An optional first argument replaces the default fixture path, which is relative and
        // therefore resolved against the working directory.
        Path ruta = args.length > 0
            ? Paths.get(args[0])
            : Paths.get("Testing", "Analisis", "fixture_lab_418.tsv");

        List<String> lineas = Files.readAllLines(ruta, StandardCharsets.UTF_8);
        // Every line counts toward the 418, including any blank one, which would then fail the
        // 12-column check below.
        exigir(lineas.size() == 418, "El laboratorio debe contener 418 registros");

        Map<String, Long> ids = new HashMap<>();
        List<EntidadAnalitica> entidades = new ArrayList<>();
        ConfiguracionUniversoAnalitico configuracion =
            new ConfiguracionUniversoAnalitico();
        configuracion.setVentanaTemporalMinutos(10);

        // Each identity is registered in the configuration and also becomes an entity whose only
        // known number is its main number.
        for (int i = 0; i < IDENTIDADES.length; i++) {
            String num = IDENTIDADES[i][0];
            long id = i + 1L;
            ids.put(num, id);
            configuracion.agregarIdAbonado(id);
            EntidadAnalitica e = new EntidadAnalitica();
            e.setIdAbonado(id);
            e.setNumeroPrincipal(num);
            e.setAliasDescriptivo(IDENTIDADES[i][1]);
            e.agregarNumeroConocido(num, num);
            entidades.add(e);
        }

        List<ObservacionTemporalUnificada> temporal = new ArrayList<>();
        List<ObservacionEspacialUnificada> espacial = new ArrayList<>();
        // Distinct cell ids seen per emitter number, collected here so the shared-cell count can
        // be checked without any service.
        Map<String, Set<String>> celdasPorEmisor = new HashMap<>();

        for (String l : lineas) {
            // A limit of -1 keeps trailing empty fields, so a row whose last columns are blank
            // still yields 12 fields. Columns used: 0 order, 1 cell, 2–8 place and antenna data, 9
            // emitter, 10 counterpart, 11 timestamp.
            String[] c = l.split("\\t", -1);
            exigir(c.length == 12, "Registro TSV inválido: " + l);
            long ord = Long.parseLong(c[0]);
            String num = c[9];
            Long id = ids.get(num);
            // Only the emitter must be a known number; the counterpart in column 10 may be any
            // value.
            exigir(id != null, "Emisor no identificado en G:" + ord);
            // The cell is always filed under the emitter, including on row 417, so a cell can
            // become shared only by being emitted from.
            celdasPorEmisor.computeIfAbsent(num, k -> new HashSet<>()).add(c[1]);

            ObservacionTemporalUnificada t =
                new ObservacionTemporalUnificada();
            t.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
            t.setIdAbonado(id);
            t.setIdEvento(ord);
            t.setOrden(ord);
            t.setFechaHora(c[11]);
            t.setNumeroA(num);
            t.setNumeroB(c[10]);
            t.setCantidadAbonadosSeleccionados(1);
            temporal.add(t);
            // Row ordinal 417 is the only special case: its emitter-side spatial observation gets
            // a null subscriber id, while every other row keeps the emitter's id.
            espacial.add(espacial(c, ord == 417L ? null : id, ord));
            // When the counterpart of row 417 is one of the six numbers, the row counts as
            // covering two selected subscribers. It then gains a spatial copy under the receiver's
            // id and a second temporal observation with the same event id, order and timestamp.
            if (ord == 417L && ids.containsKey(c[10])) {
                t.setCantidadAbonadosSeleccionados(2);
                espacial.add(espacial(c, ids.get(c[10]), ord));
                ObservacionTemporalUnificada destino =
                    new ObservacionTemporalUnificada();
                destino.setIdAbonado(ids.get(c[10]));
                destino.setIdEvento(ord);
                destino.setOrden(ord);
                destino.setFechaHora(c[11]);
                destino.setNumeroA(num);
                destino.setNumeroB(c[10]);
                destino.setCantidadAbonadosSeleccionados(2);
                temporal.add(destino);
            }
        }

        // If either number never appears as an emitter, get returns null and the HashSet
        // constructor throws a NullPointerException before any check runs.
        Set<String> comunes = new HashSet<>(celdasPorEmisor.get("3510000000"));
        comunes.retainAll(celdasPorEmisor.get("3516262626"));
        exigir(comunes.size() == 10, "José/Juan deben tener 10 IDs de celda compartidos");
        // Because the sets hold emitter cells only, this cell must not appear among the cells
        // emitted by the first identity.
        exigir(!comunes.contains("722-07-9999-100002"),
            "La celda de G:417 es del emisor Juan, no de José");

        ResultadoActividadTemporalUnificada actividad =
            new ServicioAnalisisTemporalUnificado()
                .analizarObservaciones(configuracion, entidades, temporal);
        // Both the computed flag and a non-empty coincidence list are required; a computed but
        // empty result still fails.
        exigir(actividad.isCoincidenciasEntreEntidadesCalculadas(),
            "El módulo temporal debe producir resultado independiente");
        exigir(!actividad.getCoincidenciasEntreEntidades().isEmpty(),
            "Debe haber al menos una coincidencia temporal en laboratorio");

        ResultadoEspacialMovilidadUnificado espacio =
            new ServicioAnalisisEspacialMovilidadUnificado()
                .analizarObservaciones(configuracion, entidades, espacial,
                    true, true, false);
        // With 418 rows and row 417 handled specially, the spatial service must report exactly 417
        // observations with identity.
        exigir(espacio.getObservacionesConIdentidad() == 417L,
            "La asociación de receptor G:417 no debe producir observación espacial adicional: "
            + espacio.getObservacionesConIdentidad());

        // No relational section is set, so the network sees only the temporal and spatial results.
        ResultadoAnalisisUnificado resultado = new ResultadoAnalisisUnificado();
        resultado.setConfiguracion(configuracion);
        resultado.setActividadTemporalCruzada(actividad);
        resultado.setEspacialMovilidad(espacio);
        ResultadoRedMultirrelacionalUnificada red =
            new ServicioRedMultirrelacionalUnificada().construir(resultado);
        exigir(red.getMatriz().isDisponible(
            MetricaMatrizRelacional.COINCIDENCIAS_TEMPORALES),
            "La matriz debe habilitar la métrica temporal");

        // Nexus keys carry an AR: prefix, and the pair is matched in either order because the
        // order of the two ends is not assumed.
        String jose = "AR:3510000000";
        String juan = "AR:3516262626";
        ResultadoNexoMultirrelacionalUnificado encontrado = null;
        System.out.println("NEXOS CORREGIDOS DEL LABORATORIO (sin relaciones directas, "
            + "comprobación espacial/temporal):");
        // Every nexus is printed; if the pair occurred more than once, the last match would be the
        // one kept.
        for (ResultadoNexoMultirrelacionalUnificado n : red.getNexos()) {
            System.out.printf("%s / %s: celdas=%d temporales=%d espacio-temporales=%d%n",
                n.getEntidadA(), n.getEntidadB(), n.getCeldasComunes(),
                n.getCoincidenciasTemporales(),
                n.getCoincidenciasEspacioTemporales());
            if ((jose.equals(n.getClaveA()) && juan.equals(n.getClaveB()))
                || (juan.equals(n.getClaveA()) && jose.equals(n.getClaveB()))) {
                encontrado = n;
            }
        }
        exigir(encontrado != null, "José/Juan deben figurar en los nexos");
        // These three exact counts are the main expectations for the pair; any drift in the
        // services changes them.
        exigir(encontrado.getCeldasComunes() == 10L,
            "José/Juan: celda histórica 11 es indebida: "
            + encontrado.getCeldasComunes());
        exigir(encontrado.getCoincidenciasTemporales() == 64L,
            "José/Juan: 64 episodios temporales independientes esperados: "
            + encontrado.getCoincidenciasTemporales());
        exigir(encontrado.getCoincidenciasEspacioTemporales() == 14L,
            "José/Juan: 14 episodios espaciales simultáneos esperados: "
            + encontrado.getCoincidenciasEspacioTemporales());

        ConsultaReferenciasContextualesAnaliticas q =
            ContextoConsultaReferenciasResultadoAnalitico.obtener(encontrado);
        // If q is null, the check fails and throws before getSubconsultas is reached, so the loop
        // never sees a null query.
        exigir(q != null && q.getTipo()
            == ConsultaReferenciasContextualesAnaliticas.Tipo.UNION_EXACTA,
            "José/Juan deben conservar consulta documental exacta");
        boolean temporalExacto = false;
        // At least one subquery must be of the exact temporal coincidence type; the remaining
        // subqueries are not inspected.
        for (ConsultaReferenciasContextualesAnaliticas sub : q.getSubconsultas()) {
            if (sub.getTipo()
                == ConsultaReferenciasContextualesAnaliticas.Tipo
                    .COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA) {
                temporalExacto = true;
            }
        }
        exigir(temporalExacto,
            "Las coincidencias temporales requieren consulta exacta propia");
        // Runs after the fixture checks, so its three checks are included in the count that is
        // printed next.
        verificarEpisodiosContinuos();
        System.out.printf(
            "HF15NF: OK %d comprobaciones, 418 registros, ventana 10 min, "
                + "José/Juan celdas=%d temporales=%d espacio-temporales=%d%n",
            pruebas, encontrado.getCeldasComunes(),
            encontrado.getCoincidenciasTemporales(),
            encontrado.getCoincidenciasEspacioTemporales());
    }

    /**
     * Eight events alternate between A (even indexes) and B at minutes 0, 1, 8, 9, 16, 17, 40 and
     * 41 from a fixed base time. Up to minute 17 the steps are 1 or 7 minutes and form one burst;
     * the 23-minute gap to minute 40 starts a second burst. The engine must therefore report one
     * pair with 2 episodes.
     */
    private void verificarEpisodiosContinuos() {
        ServicioCoincidenciasEntreEntidadesTemporales motor =
            new ServicioCoincidenciasEntreEntidadesTemporales(600L);
        LocalDateTime base = LocalDateTime.of(2026, 3, 1, 10, 0);
        int[] minutos = {0, 1, 8, 9, 16, 17, 40, 41};
        for (int i = 0; i < minutos.length; i++) {
            ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
            ref.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
            ref.setIdEvento(i + 1L);
            // Each event passes the same letter as both of its first two arguments.
            motor.incorporar(i % 2 == 0 ? "A" : "B",
                i % 2 == 0 ? "A" : "B", base.plusMinutes(minutos[i]), ref);
        }
        exigir(motor.isCompleto(), "Motor temporal debe mantenerse completo");
        exigir(motor.obtener().size() == 1, "Debe existir una sola pareja A/B");
        exigir(motor.obtener().get(0).getEpisodios() == 2L,
            "La ráfaga continua debe agruparse como episodio 1; después del hueco "
            + "de 23 minutos comienza el episodio 2");
    }

    /**
     * Copies columns 1–9 and 11 into a spatial observation; the counterpart in column 10 is never
     * copied. The number is always the emitter, even in the receiver copy made for row 417.
     */
    private ObservacionEspacialUnificada espacial(
        String[] c, Long id, long ord) {
        ObservacionEspacialUnificada e = new ObservacionEspacialUnificada();
        e.setIdAbonado(id);
        e.setIdEvento(ord);
        e.setOrden(ord);
        e.setFechaHora(c[11]);
        e.setCelda(c[1]);
        e.setLocalidad(c[2]);
        e.setProvincia(c[3]);
        e.setLatitud(c[4]);
        e.setLongitud(c[5]);
        e.setAzimut(c[6]);
        e.setRadioCobertura(c[7]);
        e.setAperturaHorizontal(c[8]);
        e.setNumeroA(c[9]);
        return e;
    }
}
