/*
 * Runs five independent scenarios against the social-network exploration model. The first checks
 * request parsing and depth capping, and the others check the multi-hop graph that
 * ServicioRedSocialMultisalto360 builds from hand-made relation records. Each scenario catches any
 * Throwable, so one failure is printed and counted without stopping the rest. ejecutar then prints
 * the ok count out of five and throws IllegalStateException if fallos is non-zero. Records come
 * from rel, and nodes are looked up by the key "AR:" plus the number, which is also how roots and
 * label maps are keyed here.
 */
package Testing.Redes;

import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroRelacionSocial360;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoCaminoRedSocial360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.SolicitudExploracionEntidad360;

import Servicios.ServicioRedSocialMultisalto360;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HF38 PARTE 8C10 - Explorador 360 orientado a red social.
 */
public final class Prueba_010_Explorador360RedSocial_V751 {

    /**
     * Counters shared by all scenarios through pasar and fallar; only ejecutar reads them, after
     * every scenario has run.
     */
    private int ok;
    private int fallos;

    public static void main(String[] args) {
        new Prueba_010_Explorador360RedSocial_V751().ejecutar();
    }

    private void ejecutar() {
        probarSolicitudMultiple();
        probarRedMultisalto();
        probarCiclo();
        probarCaminoEntreRaices();
        probarEvidenciaMixta();
        System.out.println("HF38 PARTE 8C10 - EXPLORADOR 360 / RED SOCIAL: "
                + ok + "/5 OK");
        if (fallos > 0) {
            throw new IllegalStateException("Fallaron " + fallos + " prueba(s) de 8C10.");
        }
    }

    private void probarSolicitudMultiple() {
        try {
            SolicitudExploracionEntidad360 s = new SolicitudExploracionEntidad360();
            // The terms are split by a semicolon and by a newline, so the three-term check covers
            // both separators; each term carries its type prefix.
            s.setTextoTerminos("MSISDN:2612310300; IMEI:359999999999999\nIMSI:722070123456789");
            s.setModo(ModoExploracionEntidad360.CONJUNTO);
            // 9 is above the allowed range, and after validar the depth is expected to read 5.
            s.setProfundidadRed(9);
            s.validar();
            verificar(s.getTerminos().size() == 3, "debe separar tres términos");
            verificar(s.getModo() == ModoExploracionEntidad360.CONJUNTO, "modo conjunto");
            verificar(s.getProfundidadRed() == 5, "profundidad debe acotarse a cinco");
            pasar("1. Solicitud múltiple ABONADO/MSISDN/IMEI/IMSI");
        } catch (Throwable ex) {
            fallar("1. Solicitud múltiple", ex);
        }
    }

    private void probarRedMultisalto() {
        try {
            List<RegistroRelacionSocial360> r = Arrays.asList(
                    rel("2612310300", "2612310301", 1),
                    rel("2612310301", "2612310302", 2),
                    rel("2612310302", "2612310303", 3),
                    rel("2612310303", "2612310304", 4));
            // Four chained records link five numbers. From the single root at level 0 with depth
            // 3, the fourth number reaches level 3, and the fifth, four hops away, must stay out.
            ResultadoRedSocialMultisalto360 red = servicio()
                    .construirDesdeRegistros(set("AR:2612310300"), etiquetas("AR:2612310300", "X1"), 3, r);
            verificar(red.getProfundidadAlcanzada() == 3, "debe llegar exactamente a tres saltos");
            verificar(contieneNodo(red, "AR:2612310303", 3), "X4 debe quedar en nivel 3");
            verificar(!contieneClave(red, "AR:2612310304"), "X5 no debe entrar con profundidad 3");
            pasar("2. Expansión multisalto controlada");
        } catch (Throwable ex) {
            fallar("2. Expansión multisalto", ex);
        }
    }

    private void probarCiclo() {
        try {
            List<RegistroRelacionSocial360> r = Arrays.asList(
                    rel("2612310300", "2612310301", 10),
                    rel("2612310301", "2612310302", 11),
                    rel("2612310302", "2612310300", 12));
            ResultadoRedSocialMultisalto360 red = servicio()
                    .construirDesdeRegistros(set("AR:2612310300"), null, 3, r);
            verificar(red.getNodos().size() == 3, "triángulo debe contener tres nodos");
            verificar(red.getAristas().size() == 3, "triángulo debe contener tres aristas");
            verificar(red.getCierresCiclo() == 1L, "triángulo debe informar un cierre de ciclo");
            pasar("3. Detección de ciclo comunicacional");
        } catch (Throwable ex) {
            fallar("3. Ciclo comunicacional", ex);
        }
    }

    private void probarCaminoEntreRaices() {
        try {
            List<RegistroRelacionSocial360> r = Arrays.asList(
                    rel("2612310300", "2612310301", 20),
                    rel("2612310301", "2612310302", 21),
                    rel("2612310302", "2612310303", 22));
            // Both ends of the three-record chain are roots, so the expected shortest path between
            // them runs 0→1→2→3, which is three hops within the depth of 3.
            Set<String> raices = set("AR:2612310300", "AR:2612310303");
            Map<String, String> e = new LinkedHashMap<>();
            e.put("AR:2612310300", "X1");
            e.put("AR:2612310303", "X4");
            ResultadoRedSocialMultisalto360 red = servicio()
                    .construirDesdeRegistros(raices, e, 3, r);
            verificar(!red.getCaminosEntreRaices().isEmpty(),
                    "debe encontrar camino entre las dos raíces");
            ResultadoCaminoRedSocial360 c = red.getCaminosEntreRaices().get(0);
            verificar(c.getSaltos() == 3, "el camino X1-X4 debe tener tres saltos");
            pasar("4. Camino mínimo entre entidades consultadas");
        } catch (Throwable ex) {
            fallar("4. Camino entre raíces", ex);
        }
    }

    private void probarEvidenciaMixta() {
        try {
            RegistroRelacionSocial360 g = rel("2612310300", "2612310301", 30);
            // Reverses the pair of g and moves it to the other repository with no event id but
            // with source and record ids, so the edge must merge both directions and count one
            // record per origin.
            RegistroRelacionSocial360 o = rel("2612310301", "2612310300", 31);
            o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
            o.setIdEvento(null);
            o.setIdFuente(55L);
            o.setIdRegistro(900L);
            ResultadoRedSocialMultisalto360 red = servicio()
                    .construirDesdeRegistros(set("AR:2612310300"), null, 1, Arrays.asList(g, o));
            verificar(red.getAristas().size() == 1, "misma pareja debe consolidarse en una arista");
            ResultadoAristaRedSocial360 a = red.getAristas().get(0);
            verificar(a.getRegistros() == 2L && a.getGeneral() == 1L
                    && a.getOtrasFuentes() == 1L, "debe conservar aportes de ambos repositorios");
            verificar(a.getEvidencias().size() == 2, "debe conservar referencias de las dos evidencias");
            pasar("5. Arista social con evidencia GENERAL + OTRAS FUENTES");
        } catch (Throwable ex) {
            fallar("5. Evidencia mixta", ex);
        }
    }

    private ServicioRedSocialMultisalto360 servicio() {
        return new ServicioRedSocialMultisalto360();
    }

    /**
     * Builds a LLAMADAS_SMS_GPRS record from a to b. id is the event id and, modulo 60, the minute
     * of the timestamp, so id 22 gives minute 22.
     */
    private RegistroRelacionSocial360 rel(String a, String b, long id) {
        RegistroRelacionSocial360 r = new RegistroRelacionSocial360();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(id);
        r.setNumeroA(a);
        r.setNumeroB(b);
        r.setFechaHora(String.format("2026-09-13 10:%02d:00", id % 60));
        return r;
    }

    /**
     * LinkedHashSet keeps the values in the order given, so roots are iterated in that order.
     */
    private static Set<String> set(String... v) {
        return new LinkedHashSet<>(Arrays.asList(v));
    }

    private static Map<String, String> etiquetas(String k, String v) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(k, v);
        return m;
    }

    private boolean contieneClave(ResultadoRedSocialMultisalto360 r, String clave) {
        return r.getNodos().stream().anyMatch(n -> clave.equals(n.getClave()));
    }

    /**
     * True only when the key exists at exactly the given query depth; a node with the same key at
     * another level does not count.
     */
    private boolean contieneNodo(ResultadoRedSocialMultisalto360 r, String clave, int nivel) {
        return r.getNodos().stream()
                .anyMatch(n -> clave.equals(n.getClave()) && n.getProfundidadConsulta() == nivel);
    }

    private void verificar(boolean valor, String mensaje) {
        if (!valor) {
            throw new AssertionError(mensaje);
        }
    }

    private void pasar(String nombre) {
        ok++;
        System.out.println("[ OK ] " + nombre);
    }

    /**
     * Records the failure and prints the throwable instead of rethrowing it, so later scenarios
     * still run.
     */
    private void fallar(String nombre, Throwable ex) {
        fallos++;
        System.out.println("[ FALLO ] " + nombre + " -> " + ex);
    }
}
