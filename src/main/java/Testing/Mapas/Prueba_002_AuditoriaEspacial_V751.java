/*
 * Runs ServicioAnalisisEspacialMovilidadUnificado.analizarObservaciones on small hand-built
 * observation sets and checks the unique key of RegistroCartograficoAnalitico. Each of the four
 * checks runs inside a catch of Throwable, so one failing check is recorded and the rest still
 * run. pasar and fallar update the instance counters ok and fallos. ejecutar prints the ok count
 * out of 4 and then throws IllegalStateException when any check failed, so a failing run ends with
 * an exception after the summary line.
 */
package Testing.Mapas;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioAnalisisEspacialMovilidadUnificado;

import java.util.Arrays;
import java.util.Collections;

/**
 * Estas pruebas validan los compromisos críticos binarios:
 * (1) espacial histórica sin exigencia de simultaneidad,
 * (2) espacio-temporal con ventana vigente,
 * (3) habilitación/ejecución independiente de ambas familias,
 * (4) identidad cartográfica separada de Ord. de presentación.
 */
public final class Prueba_002_AuditoriaEspacial_V751 {
    /**
     * Number of checks that reached pasar.
     */
    private int ok;
    /**
     * Number of checks that ended in fallar.
     */
    private int fallos;
    public static void main(String[] args) {
        new Prueba_002_AuditoriaEspacial_V751().ejecutar();
    }
    private void ejecutar() {
        probarEspacialHistoricaSinSimultaneidad();
        probarEspacioTemporalExigeVentana();
        probarFamiliasEspacialesIndependientes();
        probarIdentidadesCartograficasReales();
        // The denominator 4 is written in and matches the four check methods called above.
        System.out.println("HF38 PARTE 8C12 - AUDITORIA ESPACIAL / IDENTIDAD: " + ok + "/4 OK");
        if (fallos > 0) {
            throw new IllegalStateException("Fallaron " + fallos + " prueba(s) de 8C12.");
        }
    }
    private void probarEspacialHistoricaSinSimultaneidad() {
        try {
            ConfiguracionUniversoAnalitico cfg = configuracion(10);
            // Two observations from the same source, with different registers and numbers, in the
            // same cell five hours apart.
            ObservacionEspacialUnificada a = observacion(1L, 101L, "2611111111",
                    "13/09/2026 10:00:00", "CELDA-X");
            ObservacionEspacialUnificada b = observacion(1L, 102L, "2612222222",
                    "13/09/2026 15:00:00", "CELDA-X");
            // The boolean arguments true, false, false enable only the historical family.
            ResultadoEspacialMovilidadUnificado r = new ServicioAnalisisEspacialMovilidadUnificado()
                    .analizarObservaciones(cfg, Collections.emptyList(),
                            Arrays.asList(a, b), true, false, false);
            // With a ten-minute window, five hours apart still gives one historical same-cell
            // coincidence and zero spatio-temporal ones.
            verificar(r.getCoincidenciasEspacialesHistoricasMismaCeldaTotales() == 1L,
                    "debe detectar misma celda aunque haya cinco horas de diferencia");
            verificar(r.getCoincidenciasMismaCeldaTotales() == 0L,
                    "no debe inventar coincidencia espacio-temporal");
            verificar(r.getCoincidenciasEspacialesHistoricas().size() == 1,
                    "debe exponer la coincidencia histórica");
            verificar(r.getCoincidenciasEspacialesHistoricas().get(0)
                    .isHistorica(),
                    "el DTO debe distinguir la semántica histórica");
            pasar("1. Espacial histórica no exige simultaneidad");
        } catch (Throwable ex) {
            fallar("1. Espacial histórica", ex);
        }
    }
    private void probarEspacioTemporalExigeVentana() {
        try {
            ConfiguracionUniversoAnalitico cfg = configuracion(10);
            // Times are 10:00, 10:05 and 12:00 in one cell. With a ten-minute window only A and B,
            // five minutes apart, qualify. C is 115 or 120 minutes from the others.
            ObservacionEspacialUnificada a = observacion(2L, 201L, "2611111111",
                    "13/09/2026 10:00:00", "CELDA-Y");
            ObservacionEspacialUnificada b = observacion(2L, 202L, "2612222222",
                    "13/09/2026 10:05:00", "CELDA-Y");
            ObservacionEspacialUnificada c = observacion(2L, 203L, "2613333333",
                    "13/09/2026 12:00:00", "CELDA-Y");
            // The boolean arguments false, true, false enable only the spatio-temporal family, so
            // the historical list must stay empty.
            ResultadoEspacialMovilidadUnificado r = new ServicioAnalisisEspacialMovilidadUnificado()
                    .analizarObservaciones(cfg, Collections.emptyList(),
                            Arrays.asList(a, b, c), false, true, false);
            verificar(r.getCoincidenciasMismaCeldaTotales() == 1L,
                    "sólo A/B deben coincidir dentro de diez minutos");
            verificar(r.getCoincidencias().size() == 1,
                    "la salida espacio-temporal debe contener un par");
            verificar(!r.getCoincidencias().get(0).isHistorica(),
                    "la salida espacio-temporal no puede marcarse histórica");
            verificar(r.getCoincidenciasEspacialesHistoricas().isEmpty(),
                    "la familia histórica desactivada no debe ejecutarse");
            pasar("2. Espacio-temporal respeta la ventana configurada");
        } catch (Throwable ex) {
            fallar("2. Espacio-temporal", ex);
        }
    }
    private void probarFamiliasEspacialesIndependientes() {
        try {
            ConfiguracionUniversoAnalitico cfg = configuracion(10);
            ObservacionEspacialUnificada a = observacion(3L, 301L, "2611111111",
                    "13/09/2026 10:00:00", "CELDA-Z");
            ObservacionEspacialUnificada b = observacion(3L, 302L, "2612222222",
                    "13/09/2026 10:04:00", "CELDA-Z");
            ServicioAnalisisEspacialMovilidadUnificado servicio =
                    new ServicioAnalisisEspacialMovilidadUnificado();
            // One service instance serves both calls. The opposite expectations below hold only if
            // nothing from the first call carries into the second.
            ResultadoEspacialMovilidadUnificado soloHistorica = servicio.analizarObservaciones(
                    cfg, Collections.emptyList(), Arrays.asList(a, b), true, false, false);
            ResultadoEspacialMovilidadUnificado soloEspacioTiempo = servicio.analizarObservaciones(
                    cfg, Collections.emptyList(), Arrays.asList(a, b), false, true, false);
            verificar(soloHistorica.getCoincidenciasEspacialesHistoricasMismaCeldaTotales() == 1L,
                    "histórica debe calcularse sola");
            verificar(soloHistorica.getCoincidenciasMismaCeldaTotales() == 0L,
                    "histórica no debe ejecutar espacio-tiempo");
            verificar(soloEspacioTiempo.getCoincidenciasEspacialesHistoricasMismaCeldaTotales() == 0L,
                    "espacio-tiempo no debe ejecutar histórica");
            verificar(soloEspacioTiempo.getCoincidenciasMismaCeldaTotales() == 1L,
                    "espacio-tiempo debe calcularse solo");
            pasar("3. Gating espacial y espacio-temporal es independiente");
        } catch (Throwable ex) {
            fallar("3. Gating de familias espaciales", ex);
        }
    }
    private void probarIdentidadesCartograficasReales() {
        try {
            // Only idEvento is set and the origin is left at its default; the key is expected to
            // be "G:" plus the event id.
            RegistroCartograficoAnalitico g = new RegistroCartograficoAnalitico();
            g.setIdEvento(77L);
            verificar("G:77".equals(g.getClaveUnica()),
                    "GENERAL debe usar id_evento");
            RegistroCartograficoAnalitico o = new RegistroCartograficoAnalitico();
            // With OTRAS_FUENTES the key must combine source id and register id, giving "O:8:19".
            o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
            o.setIdFuenteOtra(8L);
            o.setIdRegistroOtraFuente(19L);
            verificar("O:8:19".equals(o.getClaveUnica()),
                    "OTRAS debe usar id_fuente:id_registro");
            // Neither event id nor source ids are set, only orden. The key must fall back to a
            // "SIN_ID:" prefix and must never be built from orden.
            RegistroCartograficoAnalitico sinId = new RegistroCartograficoAnalitico();
            sinId.setOrden(999999L);
            verificar(sinId.getClaveUnica().startsWith("SIN_ID:"),
                    "el fallback no debe promover Ord. a identidad");
            verificar(!sinId.getClaveUnica().startsWith("ORD:"),
                    "Ord. no puede ser clave de evidencia");
            pasar("4. Evidencia cartográfica usa G:/O: y nunca Ord. como identidad");
        } catch (Throwable ex) {
            fallar("4. Identidad cartográfica", ex);
        }
    }
    /**
     * Shared configuration for the service tests: the other-sources universe including all of its
     * sources, a recurrence minimum of 1, and the given window in minutes. Every caller passes 10.
     */
    private static ConfiguracionUniversoAnalitico configuracion(int ventanaMinutos) {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        c.setIncluirTodasFuentesOtras(true);
        c.setVentanaTemporalMinutos(ventanaMinutos);
        c.setRecurrenciaMinima(1);
        return c;
    }
    /**
     * Builds an other-sources observation. The number is stored both as numeroA and as the
     * normalised origin. fecha is text in the day/month/year hour:minute:second form the callers
     * use.
     */
    private static ObservacionEspacialUnificada observacion(
            long idFuente, long idRegistro, String numero, String fecha, String celda) {
        ObservacionEspacialUnificada o = new ObservacionEspacialUnificada();
        o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        o.setIdFuenteOtra(idFuente);
        o.setIdRegistroOtraFuente(idRegistro);
        o.setNumeroA(numero);
        o.setOrigenNormalizado(numero);
        o.setFechaHora(fecha);
        o.setCelda(celda);
        o.setDescripcionFuente("PRUEBA");
        return o;
    }
    /**
     * Throws AssertionError on a false condition. The check's own catch turns it into a fallar
     * entry.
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
    /**
     * Counts the failure and prints only the exception's toString, without a stack trace.
     */
    private void fallar(String nombre, Throwable ex) {
        fallos++;
        System.out.println("[ FALLO ] " + nombre + " -> " + ex);
    }
}
