/*
 * Exercises the unified temporal analysis with hand-built observations, plus one SQL builder
 * reached through reflection, printing a line per check and a final tally. Each probe builds a
 * configuration and a small list of observations. It runs them through a fresh
 * ServicioAnalisisTemporalUnificado and passes one combined condition to verificar, which updates
 * the shared ok and fallos counters. A failing check does not stop the run: ejecutar runs all five
 * and throws only at the end, so the tally covers every control.
 */
package Testing.Analisis;

import DAO.AnalisisUnificadoDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.ObservacionTemporalUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAlternanciaTemporalUnificada;
import Modelo.Analisis.ResultadoCoincidenciaTemporalUnificada;
import Modelo.Analisis.ResultadoSucesionTemporalUnificada;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioAnalisisTemporalUnificado;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Prueba_025_TemporalUnificado_V751 {
    /**
     * Counts of passed and failed checks; only verificar changes them, and ejecutar reads them
     * after all probes have run.
     */
    private int ok;
    private int fallos;

    public static void main(String[] args) throws Exception {
        Prueba_025_TemporalUnificado_V751 p = new Prueba_025_TemporalUnificado_V751();
        p.ejecutar();
    }

    private void ejecutar() throws Exception {
        probarSqlTodasLasFuentes();
        probarCoincidenciaEntreFuentes();
        probarCruceGeneralOtraFuente();
        probarSucesionYAlternanciaRecurrentes();
        probarVentanaTemporalYTrazabilidad();
        // ok + fallos is the number of checks run, five here, so a full pass prints 5/5.
        System.out.println("HF38 PARTE 8C3 - RESULTADO: " + ok + "/" + (ok + fallos) + " OK");
        // Throwing after the summary makes main end with an exception, so a runner sees the
        // failure even though each check only logged it.
        if (fallos > 0) throw new IllegalStateException("Fallaron " + fallos + " control(es) de HF38 Parte 8C3.");
    }

    private void probarSqlTodasLasFuentes() throws Exception {
        AnalisisUnificadoDAO dao = new AnalisisUnificadoDAO();
        // getDeclaredMethod matches the builder by name and by its exact (boolean, int)
        // parameters, and setAccessible lets the test call it whatever its visibility; a renamed
        // or retyped signature throws NoSuchMethodException here.
        Method m = AnalisisUnificadoDAO.class.getDeclaredMethod("construirSqlOtrasFuentes", boolean.class, int.class);
        m.setAccessible(true);
        // The true call asks for every other source, so its SQL must have no IN filter; the false
        // call with 2 must render one placeholder per source, giving (?,?).
        String todas = (String) m.invoke(dao, true, 5);
        String parcial = (String) m.invoke(dao, false, 2);
        // The "id_fuenteORDER" check catches a column name glued to ORDER BY when SQL fragments
        // are joined without a space.
        verificar(!todas.contains("id_fuenteORDER") && todas.contains("id_fuente ORDER BY")
                        && !todas.contains("WHERE r.id_fuente IN") && parcial.contains("WHERE r.id_fuente IN (?,?) ORDER BY"),
                "SQL de TODAS LAS FUENTES conserva separación antes de ORDER BY");
    }

    private void probarCoincidenciaEntreFuentes() {
        ConfiguracionUniversoAnalitico c = configOtras(10, 1);
        // Sources 1 and 2 record the same number in two formats four minutes apart; with a 10
        // minute window and recurrence 1, exactly one cross-source coincidence seen once is
        // expected.
        List<ObservacionTemporalUnificada> obs = Arrays.asList(
                otra(1, 101, "2605550123", "12/09/2026 10:00:00", "ANTENA JUJUY"),
                otra(2, 201, "+54 9 2605 550123", "12/09/2026 10:04:00", "ANTENA SALTA"));
        ResultadoActividadTemporalUnificada r = servicio().analizarObservaciones(c, new ArrayList<>(), obs);
        verificar(r.getCoincidenciasEntreFuentesExternas() == 1L && r.getCoincidencias().size() == 1
                && r.getCoincidencias().get(0).getOcurrencias() == 1L,
                "misma identidad detectada temporalmente entre OTRAS FUENTES");
    }

    private void probarCruceGeneralOtraFuente() {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.AMBOS);
        // Subscriber 7 and other source 3 are listed explicitly because this configuration does
        // not set the all-sources flag.
        c.setIdsAbonados(Arrays.asList(7L));
        c.setIdsFuentesOtras(Arrays.asList(3L));
        c.setVentanaTemporalMinutos(10);
        c.setRecurrenciaMinima(1);
        EntidadAnalitica abonado = new EntidadAnalitica();
        abonado.setIdAbonado(7L);
        abonado.setNumeroPrincipal("2605550123");
        abonado.setAliasDescriptivo("OBJETIVO");
        // The known number is stored under its normalized key, which must equal the key derived
        // from the external "+54 9" form for the two observations to be matched.
        String clave = new NormalizadorNumeroAbonado().normalizar("2605550123");
        abonado.agregarNumeroConocido(clave, "2605550123");
        // 11:00 and 11:03 are three minutes apart, inside the 10 minute window.
        ObservacionTemporalUnificada general = general(7, 500, "2605550123", "9999999999", "12/09/2026 11:00:00");
        ObservacionTemporalUnificada externa = otra(3, 777, "+54 9 2605 550123", "12/09/2026 11:03:00", "ANTENA A1");
        ResultadoActividadTemporalUnificada r = servicio().analizarObservaciones(c, Arrays.asList(abonado), Arrays.asList(general, externa));
        // An empty list becomes null, so the check fails through verificar instead of throwing out
        // of the run.
        ResultadoCoincidenciaTemporalUnificada x = r.getCoincidencias().isEmpty() ? null : r.getCoincidencias().get(0);
        verificar(x != null && x.isCruceEntreUniversos() && r.getCoincidenciasEntreUniversos() == 1L,
                "GENERAL y OTRAS FUENTES se cruzan por identidad normalizada");
    }

    private void probarSucesionYAlternanciaRecurrentes() {
        ConfiguracionUniversoAnalitico c = configOtras(10, 2);
        // The two numbers alternate one minute apart in source 9, so 1111111111→2222222222 happens
        // twice (12:00→12:01, 12:02→12:03) and the reverse twice, meeting the recurrence minimum
        // of 2.
        List<ObservacionTemporalUnificada> obs = Arrays.asList(
                otra(9, 1, "1111111111", "12/09/2026 12:00:00", "ANTENA A1"),
                otra(9, 2, "2222222222", "12/09/2026 12:01:00", "ANTENA A1"),
                otra(9, 3, "1111111111", "12/09/2026 12:02:00", "ANTENA A1"),
                otra(9, 4, "2222222222", "12/09/2026 12:03:00", "ANTENA A1"),
                otra(9, 5, "1111111111", "12/09/2026 12:04:00", "ANTENA A1"));
        ResultadoActividadTemporalUnificada r = servicio().analizarObservaciones(c, new ArrayList<>(), obs);
        ResultadoSucesionTemporalUnificada s = r.getSucesiones().isEmpty() ? null : r.getSucesiones().get(0);
        ResultadoAlternanciaTemporalUnificada a = r.getAlternancias().isEmpty() ? null : r.getAlternancias().get(0);
        verificar(s != null && s.getOcurrencias() >= 2L && a != null && a.getOcurrencias() >= 2L,
                "sucesiones y alternancias recurrentes se detectan sin N x M");
    }

    private void probarVentanaTemporalYTrazabilidad() {
        ConfiguracionUniversoAnalitico c = configOtras(5, 1);
        // With a 5 minute window the 3333333333 pair, 20 minutes apart, must be dropped while the
        // 4444444444 pair, 4 minutes apart, stays, leaving one coincidence in total.
        ResultadoActividadTemporalUnificada r = servicio().analizarObservaciones(c, new ArrayList<>(), Arrays.asList(
                otra(1, 10, "3333333333", "12/09/2026 13:00:00", "F1"),
                otra(2, 20, "3333333333", "12/09/2026 13:20:00", "F2"),
                otra(3, 30, "4444444444", "12/09/2026 14:00:00", "F3"),
                otra(4, 40, "4444444444", "12/09/2026 14:04:00", "F4")));
        // allMatch returns true on an empty stream, so a coincidence whose evidence sample is
        // empty also passes this trace condition.
        boolean traza = !r.getCoincidencias().isEmpty() && r.getCoincidencias().get(0).getEvidenciasMuestra().stream()
                .allMatch(e -> e.getIdFuenteOtra() != null && e.getIdRegistroOtraFuente() != null);
        verificar(r.getCoincidenciasTotales() == 1L && traza,
                "ventana temporal excluye coincidencias lejanas y conserva id_fuente/id_registro");
    }

    /**
     * A new service per probe keeps any state held by the service from carrying over between
     * checks.
     */
    private ServicioAnalisisTemporalUnificado servicio() { return new ServicioAnalisisTemporalUnificado(); }

    private ConfiguracionUniversoAnalitico configOtras(int ventana, int recurrencia) {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        // Including every other source means these configurations need no list of source ids.
        c.setIncluirTodasFuentesOtras(true);
        c.setVentanaTemporalMinutos(ventana);
        c.setRecurrenciaMinima(recurrencia);
        return c;
    }

    private ObservacionTemporalUnificada otra(long idFuente, long idRegistro, String numero, String fecha, String fuente) {
        ObservacionTemporalUnificada o = new ObservacionTemporalUnificada();
        o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        o.setIdFuenteOtra(idFuente);
        o.setIdRegistroOtraFuente(idRegistro);
        // orden takes the record id, so each observation's sequence number matches its id.
        o.setOrden(idRegistro);
        o.setNumeroA(numero);
        o.setFechaHora(fecha);
        o.setDescripcionFuente(fuente);
        return o;
    }

    private ObservacionTemporalUnificada general(long idAbonado, long idEvento, String a, String b, String fecha) {
        ObservacionTemporalUnificada o = new ObservacionTemporalUnificada();
        o.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        o.setIdAbonado(idAbonado);
        o.setIdEvento(idEvento);
        // orden follows idEvento here, in the same way.
        o.setOrden(idEvento);
        o.setNumeroA(a);
        o.setNumeroB(b);
        o.setFechaHora(fecha);
        o.setDescripcionFuente("LLAMADAS/SMS/GPRS");
        return o;
    }

    private void verificar(boolean condicion, String descripcion) {
        // Passes go to standard output and failures to standard error.
        if (condicion) { ok++; System.out.println("[ OK ] " + descripcion); }
        else { fallos++; System.err.println("[FALLÓ] " + descripcion); }
    }
}
