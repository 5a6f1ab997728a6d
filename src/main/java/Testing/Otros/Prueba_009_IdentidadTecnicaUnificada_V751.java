/*
 * Exercises the technical identity service's accumulator with five small scenarios: a shared IMEI,
 * the same IMEI seen in both the general and other-source repositories, an IMEI change for one
 * entity, a shared IMSI and a shared IP. Each scenario creates its own accumulator from a list of
 * known subscribers, feeds records through incorporar, then calls construir and inspects counters
 * and findings by type. The first failed check throws IllegalStateException, so the final line
 * prints only when every scenario passed.
 */
package Testing.Otros;

import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoHallazgoIdentidadTecnicaUnificada;

import Servicios.ServicioIdentidadTecnicaUnificada;

import java.util.Arrays;
import java.util.Collections;

/** Pruebas automatizadas de cruce de información técnica entre repositorios. */
public final class Prueba_009_IdentidadTecnicaUnificada_V751 {
    /**
     * Incremented at the end of each scenario, only after all of its checks pass.
     */
    private static int ok;

    public static void main(String[] args) {
        pruebaImeiCompartidoOtrasFuentes();
        pruebaCruceMismoImeiEntreRepositorios();
        pruebaCambioImeiMismaEntidad();
        pruebaImsiCompartido();
        pruebaIpCompartidaConCautela();
        System.out.println("HF38 PARTE 8C6 - IDENTIDAD TECNICA: " + ok + "/5 OK");
    }

    private static void pruebaImeiCompartidoOtrasFuentes() {
        ServicioIdentidadTecnicaUnificada.Acumulador ac
                = new ServicioIdentidadTecnicaUnificada().nuevoAcumulador(Collections.emptyList());
        // Two other-source records with different source ids and numbers but the same IMEI string
        // are expected to form exactly one shared group.
        ac.incorporar(otra(1L, 101L, "11 2222-3333", "15/08/2026 10:00:00", "359999999999991", "", ""));
        ac.incorporar(otra(2L, 202L, "11 4444-5555", "15/08/2026 10:10:00", "359999999999991", "", ""));
        ResultadoIdentidadTecnicaUnificada r = ac.construir();
        exigir(r.getAgrupamientosCompartidos() == 1L, "Debía detectar un IMEI compartido entre dos entidades externas.");
        exigir(tieneTipo(r, TipoHallazgoIdentidadTecnicaUnificada.IMEI_COMPARTIDO), "Falta hallazgo IMEI compartido.");
        ok++;
    }

    private static void pruebaCruceMismoImeiEntreRepositorios() {
        // The subscriber is known under 1122223333 and the other-source record uses +54 11
        // 2222-3333. The test expects these to normalize to one entity, so the matching IMEI
        // counts once as present in both repositories and creates no shared group.
        EntidadAnalitica abonado = abonado(7L, "1122223333", "Objetivo A");
        ServicioIdentidadTecnicaUnificada.Acumulador ac
                = new ServicioIdentidadTecnicaUnificada().nuevoAcumulador(Arrays.asList(abonado));
        RegistroAnaliticoUnificado general = general(901L, 7L, "1122223333", "16/08/2026 09:00:00", "359999999999992", "", "");
        ac.incorporar(general);
        ac.incorporar(otra(3L, 303L, "+54 11 2222-3333", "16/08/2026 09:05:00", "359999999999992", "", ""));
        ResultadoIdentidadTecnicaUnificada r = ac.construir();
        exigir(r.getValoresPresentesEnAmbosRepositorios() == 1L, "El IMEI debía cruzarse entre GENERAL y OTRAS FUENTES.");
        exigir(tieneTipo(r, TipoHallazgoIdentidadTecnicaUnificada.CRUCE_TECNICO_ENTRE_REPOSITORIOS), "Falta hallazgo técnico interrepositorio.");
        exigir(r.getAgrupamientosCompartidos() == 0L, "La misma numeración normalizada no debe convertirse artificialmente en dos entidades.");
        ok++;
    }

    private static void pruebaCambioImeiMismaEntidad() {
        ServicioIdentidadTecnicaUnificada.Acumulador ac
                = new ServicioIdentidadTecnicaUnificada().nuevoAcumulador(Collections.emptyList());
        // Same source id and number on two days with different IMEI strings: one equipment
        // variation is expected, not a shared IMEI.
        ac.incorporar(otra(4L, 401L, "2604044132", "17/08/2026 08:00:00", "359999999999993", "", ""));
        ac.incorporar(otra(4L, 402L, "2604044132", "18/08/2026 08:00:00", "359999999999994", "", ""));
        ResultadoIdentidadTecnicaUnificada r = ac.construir();
        exigir(r.getVariacionesEquipoSim() == 1L, "Debía detectar variación de IMEI para la misma entidad.");
        exigir(tieneTipo(r, TipoHallazgoIdentidadTecnicaUnificada.CAMBIO_IMEI), "Falta hallazgo de variación de equipo.");
        ok++;
    }

    private static void pruebaImsiCompartido() {
        ServicioIdentidadTecnicaUnificada.Acumulador ac
                = new ServicioIdentidadTecnicaUnificada().nuevoAcumulador(Collections.emptyList());
        // Empty IMEI and IP strings leave only the IMSI to link the two different numbers.
        ac.incorporar(otra(5L, 501L, "1111111111", "19/08/2026 10:00:00", "", "722341234567890", ""));
        ac.incorporar(otra(6L, 601L, "2222222222", "19/08/2026 10:02:00", "", "722341234567890", ""));
        ResultadoIdentidadTecnicaUnificada r = ac.construir();
        exigir(tieneTipo(r, TipoHallazgoIdentidadTecnicaUnificada.IMSI_COMPARTIDO), "Falta agrupamiento/hallazgo de IMSI compartido.");
        ok++;
    }

    private static void pruebaIpCompartidaConCautela() {
        ServicioIdentidadTecnicaUnificada.Acumulador ac
                = new ServicioIdentidadTecnicaUnificada().nuevoAcumulador(Collections.emptyList());
        // One IP carries a port and the other does not; the test expects them to count as the same
        // address, and the finding's text must mention CGNAT in any letter case.
        ac.incorporar(otra(7L, 701L, "3333333333", "20/08/2026 11:00:00", "", "", "10.20.30.40:8080"));
        ac.incorporar(otra(8L, 801L, "4444444444", "20/08/2026 11:01:00", "", "", "10.20.30.40"));
        ResultadoIdentidadTecnicaUnificada r = ac.construir();
        exigir(tieneTipo(r, TipoHallazgoIdentidadTecnicaUnificada.IP_COMPARTIDA), "Falta hallazgo de IP compartida.");
        ResultadoHallazgoIdentidadTecnicaUnificada h = buscarTipo(r, TipoHallazgoIdentidadTecnicaUnificada.IP_COMPARTIDA);
        exigir(h != null && h.getDescripcion().toLowerCase().contains("cgnat"), "La IP compartida debe conservar advertencia de interpretación débil/CGNAT.");
        ok++;
    }

    /**
     * Builds a known subscriber whose main key and known-number entry both use the number prefixed
     * with AR:.
     */
    private static EntidadAnalitica abonado(long id, String numero, String alias) {
        EntidadAnalitica e = new EntidadAnalitica();
        e.setIdAbonado(id);
        e.setNumeroPrincipal(numero);
        e.setClavePrincipal("AR:" + numero);
        e.setAliasDescriptivo(alias);
        e.agregarNumeroConocido("AR:" + numero, numero);
        return e;
    }

    /**
     * Builds a general-repository record linked to a subscriber id, using the event id also as its
     * order.
     */
    private static RegistroAnaliticoUnificado general(long idEvento, long idAbonado, String numeroTecnico,
            String fecha, String imei, String imsi, String ip) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(idEvento);
        r.setOrden(idEvento);
        r.setFechaHora(fecha);
        r.setNumeroIdentidadTecnica(numeroTecnico);
        r.setImei(imei);
        r.setImsi(imsi);
        r.setIp(ip);
        r.agregarIdAbonadoRelacionado(idAbonado);
        r.setProcedenciaImportacion("PRUEBA GENERAL");
        return r;
    }

    /**
     * Builds an other-source record whose A number and normalized origin are both the raw numeroA
     * text, with the record id as its order and a file name derived from the source id.
     */
    private static RegistroAnaliticoUnificado otra(long idFuente, long idRegistro, String numeroA,
            String fecha, String imei, String imsi, String ip) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(idFuente);
        r.setIdRegistroOtraFuente(idRegistro);
        r.setOrden(idRegistro);
        r.setFechaHora(fecha);
        r.setNumeroA(numeroA);
        r.setOrigenNormalizado(numeroA);
        r.setImei(imei);
        r.setImsi(imsi);
        r.setIp(ip);
        r.setNombreArchivoFuente("FUENTE " + idFuente);
        return r;
    }

    private static boolean tieneTipo(ResultadoIdentidadTecnicaUnificada r, TipoHallazgoIdentidadTecnicaUnificada tipo) {
        return buscarTipo(r, tipo) != null;
    }

    /**
     * Linear scan returning the first finding of the given type, or null when none matches.
     */
    private static ResultadoHallazgoIdentidadTecnicaUnificada buscarTipo(
            ResultadoIdentidadTecnicaUnificada r, TipoHallazgoIdentidadTecnicaUnificada tipo) {
        for (ResultadoHallazgoIdentidadTecnicaUnificada h : r.getHallazgos()) {
            if (h.getTipo() == tipo) {
                return h;
            }
        }
        return null;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
