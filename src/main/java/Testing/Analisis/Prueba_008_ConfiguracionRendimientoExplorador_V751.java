/*
 * Runs five independent checks on choosing analysis families and on the 360° entity explorer
 * request, with each check wrapped in its own try/catch so one failure does not stop the rest.
 * `probarPerfilRapido` checks the preset. `probarPersonalizado` and
 * `probarTransferenciaConfiguracion` check that an explicit family set survives on
 * `ConfiguracionAnalisis` and after it is adapted into `ConfiguracionUniversoAnalitico`. The last
 * two build `SolicitudExploracionEntidad360` requests and call `validar` before reading the scope
 * back. Passes and failures are counted on the instance, and the summary and any exception come
 * only after all five have run.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.SolicitudExploracionEntidad360;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Prueba de integración mínima de la HF38 Parte 8C10B.
 *
 * Verifica la selección de familias del Análisis General y la preservación
 * del alcance independiente del Explorador de Entidades 360°.
 */
public final class Prueba_008_ConfiguracionRendimientoExplorador_V751 {

    /**
     * Only `pasar` increments this and only `fallar` increments `fallos`, so together they always
     * add up to the number of checks that ran.
     */
    private int ok;
    private int fallos;

    public static void main(String[] args) {
        new Prueba_008_ConfiguracionRendimientoExplorador_V751().ejecutar();
    }

    /**
     * The five calls run in fixed order on one instance, and none of them depends on another. The
     * literal 5 in the summary matches this call count, so adding a check means changing both.
     */
    private void ejecutar() {
        probarPerfilRapido();
        probarPersonalizado();
        probarTransferenciaConfiguracion();
        probarExploradorGeneralIndependiente();
        probarExploradorFuentesSeleccionadas();

        System.out.println("HF38 PARTE 8C10B - CONFIGURACION / EXPLORADOR: "
                + ok + "/5 OK");
        // Throwing here, after the summary line, makes an uncaught exception leave `main`, so the
        // JVM exits with a non-zero status when any check failed.
        if (fallos > 0) {
            throw new IllegalStateException("Fallaron " + fallos + " prueba(s) de 8C10B.");
        }
    }

    /**
     * The first `verificar` that fails throws, so later assertions in the same check are not
     * evaluated and only the first missing or extra family is reported.
     */
    private void probarPerfilRapido() {
        try {
            Set<FamiliaAnalisisSeleccionable> rapido =
                    FamiliaAnalisisSeleccionable.rapido();

            verificar(rapido.contains(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS),
                    "Rápido debe conservar patrones horarios");
            verificar(rapido.contains(FamiliaAnalisisSeleccionable.RELACIONES),
                    "Rápido debe conservar relaciones");
            verificar(rapido.contains(FamiliaAnalisisSeleccionable.CONTACTOS),
                    "Rápido debe conservar contactos");
            verificar(rapido.contains(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES),
                    "Rápido debe conservar coincidencias temporales");
            verificar(!rapido.contains(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD),
                    "Rápido no debe ejecutar viajes/movilidad");
            verificar(!rapido.contains(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA),
                    "Rápido no debe ejecutar identidad técnica");
            verificar(!rapido.contains(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL),
                    "Rápido no debe ejecutar red multirrelacional");
            pasar("1. Perfil Rápido omite familias costosas");
        } catch (Throwable ex) {
            fallar("1. Perfil Rápido", ex);
        }
    }

    /**
     * The size check of exactly 2 catches any family added beyond the two passed in, and the
     * `VIAJES_MOVILIDAD` assertion names one such family explicitly.
     */
    private void probarPersonalizado() {
        try {
            ConfiguracionAnalisis c = new ConfiguracionAnalisis();
            EnumSet<FamiliaAnalisisSeleccionable> familias =
                    EnumSet.of(FamiliaAnalisisSeleccionable.RELACIONES,
                            FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES);
            c.setFamiliasAnalisis(familias);

            verificar(c.getFamiliasAnalisis().size() == 2,
                    "debe conservar exactamente dos familias");
            verificar(c.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES),
                    "debe incluir relaciones");
            verificar(c.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES),
                    "debe incluir espacio-tiempo");
            verificar(!c.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD),
                    "no debe habilitar viajes implícitamente");
            pasar("2. Selección Personalizada conserva sólo lo marcado");
        } catch (Throwable ex) {
            fallar("2. Perfil Personalizado", ex);
        }
    }

    /**
     * The check goes through `desdeConfiguracionTradicional` instead of setting families directly
     * on the universe. `PATRONES_HORARIOS`, which belongs to the Rápido preset but is not selected
     * here, must stay absent after adaptation.
     */
    private void probarTransferenciaConfiguracion() {
        try {
            ConfiguracionAnalisis base = new ConfiguracionAnalisis();
            base.setFamiliasAnalisis(EnumSet.of(FamiliaAnalisisSeleccionable.CONTACTOS,
                    FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA));

            ConfiguracionUniversoAnalitico u =
                    ConfiguracionUniversoAnalitico.desdeConfiguracionTradicional(base);

            verificar(u.getFamiliasAnalisis().size() == 2,
                    "la adaptación debe conservar el conjunto");
            verificar(u.incluyeFamilia(FamiliaAnalisisSeleccionable.CONTACTOS),
                    "debe conservar contactos");
            verificar(u.incluyeFamilia(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA),
                    "debe conservar identidad técnica");
            verificar(!u.incluyeFamilia(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS),
                    "no debe reactivar familias no seleccionadas");
            pasar("3. Configuración se transfiere al universo unificado");
        } catch (Throwable ex) {
            fallar("3. Transferencia de configuración", ex);
        }
    }

    /**
     * `validar` must not throw for a request limited to GENERAL. Afterward the getters must still
     * return exactly what was set, including the window of 37 minutes.
     */
    private void probarExploradorGeneralIndependiente() {
        try {
            SolicitudExploracionEntidad360 s = new SolicitudExploracionEntidad360();
            s.setTextoTerminos("2610000000");
            s.setIncluirGeneral(true);
            s.setIncluirOtrasFuentes(false);
            s.setVentanaTemporalMinutos(37);
            s.validar();

            verificar(s.isIncluirGeneral(), "GENERAL debe quedar habilitado");
            verificar(!s.isIncluirOtrasFuentes(), "OTRAS FUENTES debe quedar deshabilitado");
            verificar(s.getVentanaTemporalMinutos() == 37,
                    "debe conservar su ventana temporal independiente");
            pasar("4. ANÁLISIS DIRIGIDO puede buscar sólo GENERAL con ventana propia");
        } catch (Throwable ex) {
            fallar("4. Explorador GENERAL independiente", ex);
        }
    }

    private void probarExploradorFuentesSeleccionadas() {
        try {
            SolicitudExploracionEntidad360 s = new SolicitudExploracionEntidad360();
            // The search text is passed through unchanged; the assertions only look at scope flags
            // and source ids.
            s.setTextoTerminos("IMEI:356789012345678");
            s.setIncluirGeneral(false);
            s.setIncluirOtrasFuentes(true);
            s.setIncluirTodasFuentesOtras(false);
            // Three ids with 55 repeated are passed in. By the time the getters are read after
            // `validar`, only two distinct ids may remain, and both 55 and 53 must be among them.
            s.setIdsFuentesOtras(Arrays.asList(55L, 53L, 55L));
            s.validar();

            verificar(!s.isIncluirGeneral(), "GENERAL debe quedar fuera de alcance");
            verificar(s.isIncluirOtrasFuentes(), "OTRAS FUENTES debe quedar habilitado");
            verificar(!s.isIncluirTodasFuentesOtras(),
                    "debe respetar selección parcial");
            verificar(s.getIdsFuentesOtras().size() == 2,
                    "debe deduplicar IDs de fuentes");
            verificar(s.getIdsFuentesOtras().contains(55L)
                            && s.getIdsFuentesOtras().contains(53L),
                    "debe conservar las fuentes elegidas");
            pasar("5. ANÁLISIS DIRIGIDO acepta subconjunto independiente de OTRAS FUENTES");
        } catch (Throwable ex) {
            fallar("5. Explorador OTRAS seleccionado", ex);
        }
    }

    /**
     * Throwing `AssertionError` directly, instead of using the `assert` keyword, keeps the checks
     * active even when the JVM runs without `-ea`.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }

    private void pasar(String nombre) {
        ok++;
        System.out.println("[ OK ] " + nombre);
    }

    private void fallar(String nombre, Throwable ex) {
        fallos++;
        // `ex` is concatenated through its `toString`, so the line shows the exception class and
        // the failing assertion message.
        System.out.println("[ FALLO ] " + nombre + " -> " + ex);
    }
}
