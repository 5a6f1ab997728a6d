/*
 * Runs a serialize-then-deserialize round trip of an analysis configuration that carries custom
 * criteria, then checks text fragments in several service, controller and initializer source
 * files. The round trip compares the fingerprint, the ordered id lists and the criteria attached
 * through the criteria cache between the original and the restored object. The source checks read
 * files relative to the current working directory and pass or fail purely on whether substrings
 * are present or absent. exigir throws IllegalStateException at the first failure, so the final
 * line, with its expected total of 18, prints only when every check passed.
 */
package Testing.Forense;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.CacheCriteriosAnalisisPersonalizados;
import Servicios.ServicioHuellaConfiguracionAnalitica;
import Servicios.ServicioPersistenciaConfiguracionAnalitica;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Prueba 15CY-O: reanudación cerrada, persistencia completa y contratos.
 */
public final class Prueba_007_ContinuidadAnaliticaForense_V751 {
    /**
     * Passed-check counter, incremented by exigir and printed in the final line.
     */
    private static int ok = 0;

    public static void main(String[] args) throws Exception {
        ConfiguracionUniversoAnalitico original = new ConfiguracionUniversoAnalitico();
        original.setUniversoDatos(UniversoDatosAnalisis.AMBOS);
        // The ids are given out of order, and List.equals compares element by element in order, so
        // the later checks require the codec to keep this order rather than sort it.
        original.setIdsAbonados(Arrays.asList(8L, 3L, 5L));
        original.setIdsFuentesOtras(Arrays.asList(11L, 7L));
        original.setIncluirTodasFuentesOtras(false);
        // Every event type is included and several numeric and boolean fields are set explicitly,
        // giving the fingerprint comparison concrete values to compare.
        original.setTiposEventoIncluidos(EnumSet.allOf(TipoEventoAnalisis.class));
        original.setTodoPeriodo(false);
        original.setDesde(LocalDateTime.of(2026, 7, 1, 10, 11, 12));
        original.setHasta(LocalDateTime.of(2026, 8, 3, 21, 22, 23));
        original.setVentanaTemporalMinutos(17);
        original.setRecurrenciaMinima(4);
        original.setRadioEnKilometros(false);
        original.setAperturaPorDefecto(95);
        original.setFamiliasAnalisis(EnumSet.of(
                FamiliaAnalisisSeleccionable.RELACIONES,
                FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD,
                FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS));
        // The criteria are not set on the configuration itself but attached through the cache's
        // asociar call. The checks below read them back with obtener on the restored object, so
        // deserialization must write them out and attach them again.
        CacheCriteriosAnalisisPersonalizados.asociar(original, Arrays.asList(
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.ORIGEN,
                        CriterioAnalisisPersonalizado.Operador.CONTIENE, "2616|A,B\nC",
                        CriterioAnalisisPersonalizado.Union.Y, 1, CriterioAnalisisPersonalizado.Union.Y),
                new CriterioAnalisisPersonalizado(CriterioAnalisisPersonalizado.Campo.PROVINCIA,
                        CriterioAnalisisPersonalizado.Operador.IGUAL_A, "MENDOZA",
                        CriterioAnalisisPersonalizado.Union.O, 2, CriterioAnalisisPersonalizado.Union.EXCLUIR)));

        ServicioPersistenciaConfiguracionAnalitica codec =
                new ServicioPersistenciaConfiguracionAnalitica();
        String persistida = codec.serializar(original);
        ConfiguracionUniversoAnalitico restaurada = codec.deserializar(persistida);
        ServicioHuellaConfiguracionAnalitica huella = new ServicioHuellaConfiguracionAnalitica();
        exigir(persistida.contains("BELDELOR-ANALISIS-CONFIG-PERSISTIDA-V1"),
                "esquema persistente versionado");
        // Compares the fingerprints of both objects, so any fingerprinted field that the codec
        // drops or alters makes this check fail.
        exigir(huella.calcular(original).equals(huella.calcular(restaurada)),
                "round-trip conserva hash_configuracion");
        exigir(original.getIdsAbonados().equals(restaurada.getIdsAbonados()),
                "round-trip conserva abonados");
        exigir(original.getIdsFuentesOtras().equals(restaurada.getIdsFuentesOtras()),
                "round-trip conserva OTRAS FUENTES");
        exigir(CacheCriteriosAnalisisPersonalizados.obtener(restaurada).size() == 2,
                "round-trip conserva criterios agrupados");
        exigir("2616|A,B\nC".equals(CacheCriteriosAnalisisPersonalizados
                .obtener(restaurada).get(0).getValor()), "round-trip conserva valor libre exacto");

        // Paths resolve against the working directory only. A missing file makes
        // Files.readAllBytes throw before any source check runs.
        String continuidad = leer("Servicios/ServicioContinuidadAnaliticaForense.java");
        String integridad = leer("Servicios/ServicioIntegridadResultadoAnaliticoForense.java");
        String modo = leer("Servicios/ServicioModoForense.java");
        String controlador = leer("Controladores/ControladorAnalisis.java");
        String inicializador = leer("BaseDatos/InicializadorBaseDatos.java");
        exigir(continuidad.contains("VERSION_MOTOR") && continuidad.contains("validarReconstruccion")
                        && continuidad.contains("confirmarReanudacion"),
                "reanudación exige motor + validación antes de reutilizar ID");
        // The third condition requires that this specific SQL fragment be absent from the
        // continuity service source.
        exigir(continuidad.contains("getEstadoIntegridad")
                        && continuidad.contains("El análisis anterior fue invalidado")
                        && !continuidad.contains("id_sesion_forense=? AND estado='VIGENTE'"),
                "un análisis activo invalidado también queda documentado como NO_REANUDABLE al reiniciar");
        exigir(continuidad.contains("reconstruido.setIdAnalisis(c.getIdAnalisis())"),
                "mismo id_analisis sólo después de validar");
        exigir(modo.contains("NO_REANUDABLE")
                        && continuidad.contains("Los productos ya materializados permanecen preservados"),
                "estado no reanudable conserva productos históricos");
        exigir(integridad.contains("registrarResultadoReanudado")
                        && integridad.contains("retirarResultadoVivo"),
                "guarda viva soporta reanudación fail-closed");
        exigir(modo.contains("ANALISIS_CALCULADO") && modo.contains("ANALISIS_REANUDADO")
                        && modo.contains("ANALISIS_NO_REANUDABLE"),
                "cadena forense documenta los tres estados");
        exigir(modo.contains("hashActual, hashActual"),
                "operaciones de continuidad no mutan dataset");
        exigir(controlador.contains("intentarReanudarAnalisisForense()")
                        && controlador.contains("servicioAnalisis.ejecutarUnificado(configuracion)"),
                "controlador rehidrata reconstruyendo desde SQLite");
        exigir(controlador.contains("registrarAnalisisCalculado(resultadoUnificado)"),
                "cada nuevo análisis forense queda persistido para continuidad");
        // Passes only when the codec source never mentions ObjectOutputStream.
        exigir(!leer("Servicios/ServicioPersistenciaConfiguracionAnalitica.java")
                        .contains("ObjectOutputStream"),
                "no usa serialización binaria Java");
        exigir(inicializador.contains("migrarTablaIntegridadAnaliticaForense(con)")
                        && inicializador.contains("configuracion_persistida")
                        && inicializador.contains("estado_reanudacion"),
                "migración inicial canoniza las columnas de continuidad analítica");
        // Requires both the index name and the literal schema-version assignment text in the
        // initializer source.
        exigir(inicializador.contains("idx_analisis_integridad_sesion_reanudacion")
                        && inicializador.contains("VERSION_ESQUEMA = 700"),
                "índice de continuidad queda en esquema 700 sin cambio artificial de versión");
        System.out.println("BELDELOR 7.5.1 PARTE 15CY-O - CONTINUIDAD ANALITICA: OK " + ok + "/18");
    }

    private static String leer(String ruta) throws Exception {
        Path p = Paths.get(ruta);
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /**
     * Increments only after a passing check, so ok counts passed checks and matches the final
     * total only on a full pass.
     */
    private static void exigir(boolean condicion, String nombre) {
        if (!condicion) {
            throw new IllegalStateException("FALLO: " + nombre);
        }
        ok++;
        System.out.println("[OK] " + nombre);
    }
}
