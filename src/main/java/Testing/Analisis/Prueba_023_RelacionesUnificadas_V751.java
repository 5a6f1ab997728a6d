/*
 * Runs five scenarios through ServicioAnalisisUnificado.analizarRegistros and inspects the
 * relational part of each result. Each scenario builds a ConfiguracionUniversoAnalitico with
 * universe OTRAS_FUENTES or AMBOS plus a source id and subscriber ids, then builds subscriber
 * entities and unified records through the small factory helpers. comprobar records each outcome
 * without stopping, so every scenario runs, and main throws at the end if any check failed. The
 * static ok and total counters are shared by all scenarios and are never reset, so their counts
 * accumulate over one run of main.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoNexoUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioAnalisisUnificado;

import java.util.Arrays;
import java.util.Collections;

public final class Prueba_023_RelacionesUnificadas_V751 {
    /**
     * Only comprobar changes these: total counts every check and ok counts the ones that passed.
     */
    private static int ok;
    private static int total;

    private Prueba_023_RelacionesUnificadas_V751() { }

    public static void main(String[] args) {
        probarRedSoloOtrasFuentes();
        probarContactoComunYPuenteEntreUniversos();
        probarMismaRelacionEnAmbosRepositorios();
        probarTrazabilidadMixta();
        probarEntidadObservadaNoPromueveAbonado();
        System.out.println("HF38 PARTE 8C2: " + ok + "/" + total + " OK");
        // The throw comes after the summary line, so the counts are printed even when a check
        // failed.
        if (ok != total) throw new IllegalStateException("Fallaron controles de HF38 Parte 8C2.");
    }

    private static void probarRedSoloOtrasFuentes() {
        // No subscribers are passed in, so the network has to come from other-source records
        // alone.
        ConfiguracionUniversoAnalitico c = configuracionOtras(7L);
        // The records are 1111→2222, 2222→3333, and a repeat of 1111→2222. The expected result is
        // three distinct numbers and two direct relations, with the repeat merged into the first.
        // 2222 is the nexus, with two distinct connections and three related records.
        ResultadoAnalisisUnificado r = new ServicioAnalisisUnificado().analizarRegistros(c, Collections.emptyList(), Arrays.asList(
                otra(7L, 1L, "12/09/2026 10:00:00", "1111111111", "2222222222"),
                otra(7L, 2L, "12/09/2026 10:05:00", "2222222222", "3333333333"),
                otra(7L, 3L, "12/09/2026 10:10:00", "1111111111", "2222222222")));
        // Entity keys are looked up as "AR:" plus the number, the same form that abonado uses when
        // it registers known numbers.
        ResultadoNexoUnificado nexo = buscarNexo(r, "AR:2222222222");
        comprobar(r.getRelacional().getTotalEntidadesObservadas() == 3L
                && r.getRelacional().getTotalRelacionesDirectas() == 2L
                && nexo != null && nexo.getConexionesDistintas() == 2 && nexo.getRegistrosRelacionados() == 3L,
                "OTRAS FUENTES construye red propia y detecta un nexo sin exigir abonados.");
    }

    private static void probarContactoComunYPuenteEntreUniversos() {
        EntidadAnalitica a = abonado(10L, "1111111111", "OBJETIVO A");
        EntidadAnalitica b = abonado(20L, "3333333333", "OBJETIVO B");
        ConfiguracionUniversoAnalitico c = configuracionAmbos(7L, 10L, 20L);
        // Number A in the other-source record is written with formatting. The check passes only if
        // it resolves to the same entity as 1111111111, so that 2222 links both subscribers.
        ResultadoAnalisisUnificado r = new ServicioAnalisisUnificado().analizarRegistros(c, Arrays.asList(a, b), Arrays.asList(
                otra(7L, 100L, "12/09/2026 11:00:00", "+54 9 11 1111-1111", "2222222222"),
                general(500L, "12/09/2026 11:03:00", "3333333333", "2222222222")));
        // The isEmpty guard turns a missing common contact into null, which makes the check fail
        // instead of throwing.
        ResultadoContactoUnificado comun = r.getRelacional().getContactosComunes().isEmpty() ? null
                : r.getRelacional().getContactosComunes().get(0);
        ResultadoNexoUnificado puente = buscarNexo(r, "AR:2222222222");
        // 2222 must be backed by one record from each repository and must link the two selected
        // subscribers.
        comprobar(comun != null && "AR:2222222222".equals(comun.getClaveContacto())
                && comun.getCantidadAbonados() == 2 && comun.getRegistrosOtrasFuentes() == 1L
                && comun.getRegistrosLlamadasSmsGprs() == 1L
                && puente != null && puente.isPuenteEntreAbonadosSeleccionados()
                && puente.getAbonadosSeleccionadosConectados() == 2,
                "AMBOS detecta un contacto común/entidad puente sustentado por GENERAL y OTRAS FUENTES.");
    }

    private static void probarMismaRelacionEnAmbosRepositorios() {
        EntidadAnalitica a = abonado(10L, "1111111111", "OBJETIVO A");
        ConfiguracionUniversoAnalitico c = configuracionAmbos(8L, 10L);
        ResultadoAnalisisUnificado r = new ServicioAnalisisUnificado().analizarRegistros(c, Collections.singletonList(a), Arrays.asList(
                general(501L, "12/09/2026 12:00:00", "1111111111", "4444444444"),
                otra(8L, 101L, "12/09/2026 12:05:00", "1111111111", "4444444444")));
        // get(0) assumes there is at least one relation; with none it throws instead of recording
        // a failed check.
        ResultadoRelacionDirectaUnificada relacion = r.getRelacional().getRelacionesDirectas().get(0);
        // The same pair appears once in each source, giving one relation with two records, one per
        // repository, that crosses universes.
        comprobar(r.getRelacional().getTotalRelacionesDirectas() == 1L
                && r.getRelacional().getRelacionesPresentesEnAmbosUniversos() == 1L
                && relacion.cruzaUniversos() && relacion.getRegistrosLlamadasSmsGprs() == 1L
                && relacion.getRegistrosOtrasFuentes() == 1L && relacion.getRegistros() == 2L,
                "La misma relación se consolida una sola vez y queda marcada como presente en ambos repositorios.");
    }

    private static void probarTrazabilidadMixta() {
        EntidadAnalitica a = abonado(10L, "1111111111", "OBJETIVO A");
        ConfiguracionUniversoAnalitico c = configuracionAmbos(9L, 10L);
        ResultadoAnalisisUnificado r = new ServicioAnalisisUnificado().analizarRegistros(c, Collections.singletonList(a), Arrays.asList(
                general(700L, "12/09/2026 13:00:00", "1111111111", "5555555555"),
                otra(9L, 333L, "12/09/2026 13:02:00", "1111111111", "5555555555")));
        ResultadoRelacionDirectaUnificada relacion = r.getRelacional().getRelacionesDirectas().get(0);
        // The expected keys come straight from the inputs: "LLAMADAS_SMS_GPRS:" plus event 700,
        // and "OTRAS_FUENTES:" plus source 9 and record 333.
        boolean tieneGeneral = relacion.getEvidenciasMuestra().stream().anyMatch(e -> "LLAMADAS_SMS_GPRS:700".equals(e.getClaveTrazabilidad()));
        boolean tieneOtra = relacion.getEvidenciasMuestra().stream().anyMatch(e -> "OTRAS_FUENTES:9:333".equals(e.getClaveTrazabilidad()));
        comprobar(tieneGeneral && tieneOtra, "Cada relación unificada conserva evidencia exacta de GENERAL y OTRAS FUENTES.");
    }

    private static void probarEntidadObservadaNoPromueveAbonado() {
        ConfiguracionUniversoAnalitico c = configuracionOtras(11L);
        ResultadoAnalisisUnificado r = new ServicioAnalisisUnificado().analizarRegistros(c, Collections.emptyList(), Collections.singletonList(
                otra(11L, 1L, "12/09/2026 14:00:00", "6666666666", "7777777777")));
        // Both numbers must remain observed entities, and none of them may count as a selected
        // subscriber.
        boolean ningunoEsAbonado = r.getRelacional().getEntidades().stream().noneMatch(e -> e.esAbonadoSeleccionado());
        comprobar(ningunoEsAbonado && r.getRelacional().getTotalEntidadesObservadas() == 2L,
                "Las identidades de OTRAS FUENTES siguen siendo entidades observadas y no se promueven a abonados.");
    }

    /**
     * Returns the first nexus whose key equals clave, or null when there is none, which makes the
     * caller's check fail.
     */
    private static ResultadoNexoUnificado buscarNexo(ResultadoAnalisisUnificado r, String clave) {
        return r.getRelacional().getNexos().stream().filter(n -> clave.equals(n.getClaveEntidad()))
                .findFirst().orElse(null);
    }

    private static ConfiguracionUniversoAnalitico configuracionOtras(long idFuente) {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        c.agregarIdFuenteOtra(idFuente);
        return c;
    }

    /**
     * The varargs parameter lets a scenario select one or several subscribers.
     */
    private static ConfiguracionUniversoAnalitico configuracionAmbos(long idFuente, long... idsAbonados) {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.AMBOS);
        for (long id : idsAbonados) c.agregarIdAbonado(id);
        c.agregarIdFuenteOtra(idFuente);
        return c;
    }

    private static EntidadAnalitica abonado(long id, String numero, String alias) {
        EntidadAnalitica e = new EntidadAnalitica();
        e.setIdAbonado(id); e.setNumeroPrincipal(numero); e.setAliasDescriptivo(alias);
        // The known number is stored under the "AR:"-prefixed key together with the raw number,
        // which matches the keys the assertions look up.
        e.agregarNumeroConocido("AR:" + numero, numero); return e;
    }

    private static RegistroAnaliticoUnificado general(long idEvento, String fecha, String a, String b) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        // General records are identified by idEvento alone and carry no source id.
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS); r.setIdEvento(idEvento);
        r.setFechaHora(fecha); r.setModoOperacion("LLAMADAS"); r.setNumeroA(a); r.setNumeroB(b); return r;
    }

    private static RegistroAnaliticoUnificado otra(long idFuente, long idRegistro, String fecha, String a, String b) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES); r.setIdFuenteOtra(idFuente);
        r.setIdRegistroOtraFuente(idRegistro); r.setFechaHora(fecha); r.setNumeroA(a); r.setNumeroB(b);
        // The file name is derived from the source id, for example 7 gives "FUENTE_7.xlsx".
        r.setTipoTrafico("LLAMADA"); r.setNombreArchivoFuente("FUENTE_" + idFuente + ".xlsx"); return r;
    }

    private static void comprobar(boolean condicion, String descripcion) {
        total++;
        // The early return keeps ok from being incremented when a check fails.
        if (!condicion) { System.out.println("[ FALLÓ ] " + descripcion); return; }
        ok++; System.out.println("[ OK ] " + descripcion);
    }
}
