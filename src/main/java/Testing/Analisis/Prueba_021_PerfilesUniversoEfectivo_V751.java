/*
 * Checks that the unified synthesis builds entity profiles only for participants seen in
 * incorporated records, not for every selected subscriber. An accumulator is created from five
 * selected subscribers and receives one call record between subscriber 1 and an unselected number.
 * It is then built against a minimal base result. A second, empty accumulator must yield no
 * profiles. Each verificar throws on failure, so ok reaches 5 only when all checks pass.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioSintesisAnaliticaUnificada;

import java.util.Arrays;
import java.util.List;

public final class Prueba_021_PerfilesUniversoEfectivo_V751 {
    private static int ok;
    private Prueba_021_PerfilesUniversoEfectivo_V751() {
    }

    public static void main(String[] args) {
        EntidadAnalitica principal = abonado(1L, "2610000001", "ALIAS UNO");
        EntidadAnalitica ausenteA = abonado(2L, "2610000002", "");
        EntidadAnalitica ausenteB = abonado(3L, "2610000003", "");
        EntidadAnalitica ausenteC = abonado(4L, "2610000004", "");
        EntidadAnalitica ausenteD = abonado(5L, "2610000005", "");
        List<EntidadAnalitica> seleccionados = Arrays.asList(principal, ausenteA, ausenteB, ausenteC, ausenteD);
        // The accumulator is seeded with all five selections, yet only subscriber 1 takes part in
        // the record incorporated below.
        ServicioSintesisAnaliticaUnificada.Acumulador ac = new ServicioSintesisAnaliticaUnificada().nuevoAcumulador(seleccionados);
        ac.incorporar(registroGeneral(101L, 1L, "2610000001", "2610000006"));
        // Expected outcome: two profiles, the subscriber and its counterpart; the other four
        // selected subscribers have no activity and must be absent.
        ResultadoSintesisAnaliticaUnificada sintesis = ac.construir(resultadoBase());
        verificar(sintesis.getPerfiles().size() == 2, "Deben existir únicamente los dos participantes del registro efectivo.");
        ok++;
        verificar(buscar(sintesis, "2610000002") == null && buscar(sintesis, "2610000003") == null && buscar(sintesis, "2610000004") == null && buscar(sintesis, "2610000005") == null, "Los abonados seleccionados que quedaron fuera del universo no deben generar perfiles vacíos.");
        ok++;
        // Looked up by alias, so the profile's visible text must include the subscriber alias, not
        // only the number.
        ResultadoPerfilEntidadUnificado perfilPrincipal = buscar(sintesis, "ALIAS UNO");
        verificar(perfilPrincipal != null && perfilPrincipal.isAbonadoConocido() && perfilPrincipal.getRegistros() == 1L, "El participante conocido debe conservar alias/identidad de abonado y su actividad real.");
        ok++;
        ResultadoPerfilEntidadUnificado contacto = buscar(sintesis, "2610000006");
        verificar(contacto != null && !contacto.isAbonadoConocido() && contacto.getRegistros() == 1L, "La contraparte observada debe conservar un perfil propio sin convertirse en abonado.");
        ok++;
        // A fresh accumulator with the same selection but nothing incorporated, so no state
        // carries over from the first one.
        ServicioSintesisAnaliticaUnificada.Acumulador vacio = new ServicioSintesisAnaliticaUnificada().nuevoAcumulador(seleccionados);
        ResultadoSintesisAnaliticaUnificada sinRegistros = vacio.construir(resultadoBase());
        verificar(sinRegistros.getPerfiles().isEmpty(), "Sin registros efectivos no deben aparecer perfiles por la selección inicial.");
        ok++;
        System.out.println("CIERRE 7.5.1 PARTE 6 - PERFILES UNIVERSO EFECTIVO: " + ok + "/5 OK");
    }

    private static EntidadAnalitica abonado(long id, String numero, String alias) {
        EntidadAnalitica e = new EntidadAnalitica();
        e.setIdAbonado(id);
        e.setNumeroPrincipal(numero);
        // A null alias becomes empty; the four absent subscribers are created with empty aliases.
        e.setAliasDescriptivo(alias == null ? "" : alias);
        // The key is the number with an "AR:" prefix, registered as a known number as well.
        e.setClavePrincipal("AR:" + numero);
        e.agregarNumeroConocido("AR:" + numero, numero);
        return e;
    }

    /**
     * Fills both raw and normalized numbers, sets the order from the event id and links the record
     * to the given subscriber id.
     */
    private static RegistroAnaliticoUnificado registroGeneral(long idEvento, long idAbonado, String origen, String destino) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(idEvento);
        r.setOrden(idEvento);
        r.setNumeroA(origen);
        r.setOrigenNormalizado(origen);
        r.setNumeroB(destino);
        r.setDestinoNormalizado(destino);
        r.setFechaHora("03/07/2026 12:17:46");
        r.setTipoAnalitico(TipoEventoAnalisis.LLAMADA);
        r.agregarIdAbonadoRelacionado(idAbonado);
        return r;
    }

    /**
     * Returns a new result on each call, carrying only a configuration for the calls/SMS/GPRS
     * universe.
     */
    private static ResultadoAnalisisUnificado resultadoBase() {
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.LLAMADAS_SMS_GPRS);
        r.setConfiguracion(c);
        return r;
    }

    /**
     * Returns the first profile whose visible text contains the given text, or null for null
     * input, null profiles or no match.
     */
    private static ResultadoPerfilEntidadUnificado buscar(ResultadoSintesisAnaliticaUnificada sintesis, String texto) {
        if (sintesis == null || texto == null) return null;
        for (ResultadoPerfilEntidadUnificado perfil : sintesis.getPerfiles()) {
            if (perfil != null && perfil.getEntidadVisible() != null && perfil.getEntidadVisible().contains(texto)) return perfil;
        }
        return null;
    }

    private static void verificar(boolean condicion, String mensaje) {
        // Throws on the first false condition, so the ok increment after each call is reached only
        // when that check passed.
        if (!condicion) throw new IllegalStateException(mensaje);
    }
}
