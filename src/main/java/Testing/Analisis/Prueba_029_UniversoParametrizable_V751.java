/*
 * Checks the grouped custom-criteria evaluator and the entry points for chronological traversal.
 * Four probes each build one record with the registro helper and a criteria list with criterio,
 * then assert whether EvaluadorCriteriosAnalisisPersonalizados.cumple accepts the record. The last
 * probe checks the four-argument criterion constructor's group defaults and uses reflection to
 * check that the DAO and service traversal methods exist with the expected parameter types.
 * verificar throws on the first failure, so the fixed 5/5 line prints only when every probe
 * passes.
 */
package Testing.Analisis;

import DAO.AnalisisUnificadoDAO;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsumidorRegistroAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;

import Servicios.EvaluadorCriteriosAnalisisPersonalizados;
import Servicios.ServicioUniversoAnaliticoUnificado;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class Prueba_029_UniversoParametrizable_V751 {
    private Prueba_029_UniversoParametrizable_V751() {}

    public static void main(String[] args) throws Exception {
        verificarGrupoInterno();
        verificarUnionEntreGrupos();
        verificarExclusionDeGrupo();
        verificarIdentidadTecnica();
        verificarCompatibilidadYCursorCronologico();
        System.out.println("HF40 PARTE 6F - UNIVERSO ANALITICO PARAMETRIZABLE: OK 5/5");
    }

    private static void verificarGrupoInterno() {
        RegistroAnaliticoUnificado r = registro(
                "2615550101", "2615550102", "SAN JUAN",
                TipoEventoAnalisis.LLAMADA, "IMEI-A", "IMSI-A", "10.0.0.1");
        // Group 1 holds PROVINCIA MENDOZA and PROVINCIA SAN JUAN, with the second criterion joined
        // by O. Group 2 holds TIPO_EVENTO Llamada and is joined by Y. The SAN JUAN LLAMADA record
        // fails MENDOZA but meets SAN JUAN, so it satisfies the O in group 1 and also matches
        // group 2; it is expected to be accepted.
        List<CriterioAnalisisPersonalizado> criterios = Arrays.asList(
                criterio(CriterioAnalisisPersonalizado.Campo.PROVINCIA, "MENDOZA",
                        CriterioAnalisisPersonalizado.Union.Y, 1, CriterioAnalisisPersonalizado.Union.Y),
                criterio(CriterioAnalisisPersonalizado.Campo.PROVINCIA, "SAN JUAN",
                        CriterioAnalisisPersonalizado.Union.O, 1, CriterioAnalisisPersonalizado.Union.Y),
                criterio(CriterioAnalisisPersonalizado.Campo.TIPO_EVENTO, "Llamada",
                        CriterioAnalisisPersonalizado.Union.Y, 2, CriterioAnalisisPersonalizado.Union.Y));
        verificar(EvaluadorCriteriosAnalisisPersonalizados.cumple(r, criterios),
                "(MENDOZA O SAN JUAN) Y LLAMADA debe aceptar el registro.");
    }

    private static void verificarUnionEntreGrupos() {
        RegistroAnaliticoUnificado r = registro(
                "2610000000", "2611111111", "SALTA",
                TipoEventoAnalisis.SMS, "IMEI-OBJETIVO", "", "");
        // The SALTA record fails group 1, which asks for PROVINCIA MENDOZA, but matches group 2 on
        // IMEI. Group 2 is joined with O, so the record is expected to be accepted.
        List<CriterioAnalisisPersonalizado> criterios = Arrays.asList(
                criterio(CriterioAnalisisPersonalizado.Campo.PROVINCIA, "MENDOZA",
                        CriterioAnalisisPersonalizado.Union.Y, 1, CriterioAnalisisPersonalizado.Union.Y),
                criterio(CriterioAnalisisPersonalizado.Campo.IMEI, "IMEI-OBJETIVO",
                        CriterioAnalisisPersonalizado.Union.Y, 2, CriterioAnalisisPersonalizado.Union.O));
        verificar(EvaluadorCriteriosAnalisisPersonalizados.cumple(r, criterios),
                "Un segundo grupo unido con O debe ampliar el universo.");
    }

    private static void verificarExclusionDeGrupo() {
        RegistroAnaliticoUnificado r = registro(
                "2610000000", "2611111111", "MENDOZA",
                TipoEventoAnalisis.GPRS, "", "", "");
        // The MENDOZA GPRS record matches both groups. Group 2 is joined with EXCLUIR, so matching
        // it is expected to reject the record even though group 1 accepts it.
        List<CriterioAnalisisPersonalizado> criterios = Arrays.asList(
                criterio(CriterioAnalisisPersonalizado.Campo.PROVINCIA, "MENDOZA",
                        CriterioAnalisisPersonalizado.Union.Y, 1, CriterioAnalisisPersonalizado.Union.Y),
                criterio(CriterioAnalisisPersonalizado.Campo.TIPO_EVENTO, "GPRS",
                        CriterioAnalisisPersonalizado.Union.Y, 2, CriterioAnalisisPersonalizado.Union.EXCLUIR));
        verificar(!EvaluadorCriteriosAnalisisPersonalizados.cumple(r, criterios),
                "EXCLUIR aplicado a un grupo completo debe retirar el registro.");
    }

    private static void verificarIdentidadTecnica() {
        RegistroAnaliticoUnificado r = registro(
                "2610000000", "2611111111", "JUJUY",
                TipoEventoAnalisis.OTRO, "356789012345678", "722070123456789", "203.0.113.30");
        // All three criteria sit in group 1 joined with Y, so the record must match its IMEI, IMSI
        // and IP values at once.
        List<CriterioAnalisisPersonalizado> criterios = Arrays.asList(
                criterio(CriterioAnalisisPersonalizado.Campo.IMEI, "356789012345678",
                        CriterioAnalisisPersonalizado.Union.Y, 1, CriterioAnalisisPersonalizado.Union.Y),
                criterio(CriterioAnalisisPersonalizado.Campo.IMSI, "722070123456789",
                        CriterioAnalisisPersonalizado.Union.Y, 1, CriterioAnalisisPersonalizado.Union.Y),
                criterio(CriterioAnalisisPersonalizado.Campo.IP, "203.0.113.30",
                        CriterioAnalisisPersonalizado.Union.Y, 1, CriterioAnalisisPersonalizado.Union.Y));
        verificar(EvaluadorCriteriosAnalisisPersonalizados.cumple(r, criterios),
                "IMEI, IMSI e IP deben poder formar parte del universo dirigido.");
    }

    private static void verificarCompatibilidadYCursorCronologico() throws Exception {
        // This constructor takes no group arguments, and the check expects it to default to group
        // 1 joined with Y.
        CriterioAnalisisPersonalizado historico = new CriterioAnalisisPersonalizado(
                CriterioAnalisisPersonalizado.Campo.ENTIDAD_NUMERO,
                CriterioAnalisisPersonalizado.Operador.IGUAL_A,
                "2615550101",
                CriterioAnalisisPersonalizado.Union.Y);
        verificar(historico.getGrupo() == 1 && historico.getUnionGrupo() == CriterioAnalisisPersonalizado.Union.Y,
                "El constructor histórico de 6E debe conservar Grupo 1.");

        // getMethod matches only public methods with exactly these parameter types and throws
        // NoSuchMethodException otherwise. A changed signature therefore fails the probe here, and
        // the exception propagates out of main.
        Method dao = AnalisisUnificadoDAO.class.getMethod("recorrerRegistrosCronologicos",
                Collection.class, boolean.class, Collection.class, boolean.class, boolean.class,
                ConsumidorRegistroAnalitico.class);
        Method servicio = ServicioUniversoAnaliticoUnificado.class.getMethod("recorrerCronologicamente",
                ConfiguracionUniversoAnalitico.class, ConsumidorRegistroAnalitico.class);
        verificar(dao != null && servicio != null,
                "Debe existir el cursor cronológico completo del universo parametrizado.");
    }

    /**
     * Every criterion built here uses IGUAL_A. In these tests, O or EXCLUIR appears in unionGrupo
     * only on group 2, and O appears in unionInterna only on the second criterion of a group.
     */
    private static CriterioAnalisisPersonalizado criterio(CriterioAnalisisPersonalizado.Campo campo,
                                                          String valor,
                                                          CriterioAnalisisPersonalizado.Union unionInterna,
                                                          int grupo,
                                                          CriterioAnalisisPersonalizado.Union unionGrupo) {
        return new CriterioAnalisisPersonalizado(campo,
                CriterioAnalisisPersonalizado.Operador.IGUAL_A, valor, unionInterna, grupo, unionGrupo);
    }

    private static RegistroAnaliticoUnificado registro(String a, String b, String provincia,
                                                       TipoEventoAnalisis tipo, String imei,
                                                       String imsi, String ip) {
        // Numbers A and B also fill the normalized origin and destination, so criteria see the
        // same values in either form. Tests pass empty strings where IMEI, IMSI or IP play no
        // part.
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setNumeroA(a);
        r.setNumeroB(b);
        r.setOrigenNormalizado(a);
        r.setDestinoNormalizado(b);
        r.setProvincia(provincia);
        r.setImei(imei);
        r.setImsi(imsi);
        r.setIp(ip);
        r.setTipoAnalitico(tipo);
        // The traffic text mirrors the event type's visible text, so it agrees with the analytic
        // type; a null tipo gives an empty string instead of failing.
        r.setTipoTrafico(tipo == null ? "" : tipo.getTextoVisible());
        return r;
    }

    /**
     * Only throws AssertionError with the message; nothing is printed or counted per probe.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}
