/*
 * Builds a hand-made unified analysis result and checks that its directional pair counts can be
 * read back in either order. It then turns the result into a visual network with
 * ServicioAdaptadorRedRelacionalUnificadaVisual.construir and checks that node types, direct-edge
 * counts and the indirect nexo edge come from the given figures and are not recomputed. A second
 * scenario has no selected subscriber ids and checks the network size. The steps share the
 * matching string keys used across entities, relations, contacts, nexos, nodes and edges. Any
 * failure throws AssertionError, so the final line prints only after every step passes.
 */
package Testing.Analisis;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoEntidadObservadaUnificada;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.TipoVinculoRedUnificada;

import Servicios.ContextoDireccionalRelacionesUnificadas;
import Servicios.ServicioAdaptadorRedRelacionalUnificadaVisual;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Verificación HF40 PARTE 6G: el grafo visual debe leer el mismo motor analítico.
 */
public final class Prueba_016_MotorAnaliticoUnico_V751 {

    private Prueba_016_MotorAnaliticoUnico_V751() {
    }

    public static void main(String[] args) {
        ResultadoAnalisisUnificado resultado = escenarioGeneral();
        // Must follow escenarioGeneral, which registers the directional counts that this check
        // reads.
        verificarDireccionalidadSidecar(resultado.getRelacional());

        RedRelacionalIntegradaVisual red = new ServicioAdaptadorRedRelacionalUnificadaVisual()
                .construir(resultado);

        verificarAbonadoYContacto(red);
        verificarAristaDireccional(red);
        verificarNexoIndirecto(red);
        verificarUniversoSinAbonadoPersistido();

        System.out.println("HF40 PARTE 6G - MOTOR ANALITICO UNICO: OK 5/5");
    }

    private static ResultadoAnalisisUnificado escenarioGeneral() {
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        ResultadoRelacionalUnificado rel = new ResultadoRelacionalUnificado();

        // The subscriber id 1 added below is what the test later looks up as node A:1, while
        // contacts and nexos are looked up as C followed by their key.
        ResultadoEntidadObservadaUnificada abonado =
                entidad("2610000101", "ABONADO A", 100L);
        abonado.agregarIdAbonadoSeleccionado(1L);
        ResultadoEntidadObservadaUnificada contacto =
                entidad("2610000202", "2610000202", 20L);
        ResultadoEntidadObservadaUnificada nexo =
                entidad("2617000000", "2617000000", 6L);
        rel.setEntidades(Arrays.asList(abonado, contacto, nexo));

        // The direct total of 10 equals the 7 + 3 directional counts registered below, and the
        // edge check expects all three figures.
        ResultadoRelacionDirectaUnificada directa =
                relacion("2610000101", "ABONADO A", "2610000202", "2610000202", 10L);
        rel.setRelacionesDirectas(Arrays.asList(directa));

        ResultadoContactoUnificado comun = new ResultadoContactoUnificado();
        comun.setClaveContacto("2610000202");
        comun.setContactoVisible("2610000202");
        // The COMUN classification is what the test expects to appear as the CONTACTO_COMUN node
        // type.
        comun.setClasificacion(ResultadoContactoUnificado.Clasificacion.COMUN);
        comun.agregarIdAbonado(1L);
        comun.setRegistros(10L);
        rel.setContactosComunes(Arrays.asList(comun));
        r.setRelacional(rel);

        Map<String, ContextoDireccionalRelacionesUnificadas.Conteo> direcciones =
                new LinkedHashMap<String, ContextoDireccionalRelacionesUnificadas.Conteo>();
        // The pair key is built in A, B order, and Conteo(7, 3) is read back as 7 toward the
        // second key and 3 from it.
        direcciones.put(
                ContextoDireccionalRelacionesUnificadas.clavePar("2610000101", "2610000202"),
                new ContextoDireccionalRelacionesUnificadas.Conteo(7L, 3L));
        // Associates the direction map with rel, so the later obtener calls on the same rel can
        // find it.
        ContextoDireccionalRelacionesUnificadas.registrar(rel, direcciones);

        ResultadoNexoMultirrelacionalUnificado n =
                new ResultadoNexoMultirrelacionalUnificado();
        n.setClaveA("2610000101");
        n.setEntidadA("ABONADO A");
        n.setClaveB("2617000000");
        n.setEntidadB("2617000000");
        // The 4 time coincidences plus 2 successions give the 6 events that the nexo edge must
        // show.
        n.setCoincidenciasTemporales(4L);
        n.setSucesiones(2L);

        ResultadoRedMultirrelacionalUnificada mr =
                new ResultadoRedMultirrelacionalUnificada();
        mr.setNexos(Arrays.asList(n));

        // The network nodes and edge repeat the direct relation with 10 direct-communication
        // events, consistent with the relational section.
        NodoRedAnaliticaUnificada na = new NodoRedAnaliticaUnificada();
        na.setClave("2610000101");
        na.setEtiqueta("ABONADO A");
        na.setAbonadoConocido(true);
        na.setGrado(1);
        NodoRedAnaliticaUnificada nb = new NodoRedAnaliticaUnificada();
        nb.setClave("2610000202");
        nb.setEtiqueta("2610000202");
        nb.setGrado(1);

        AristaRedAnaliticaUnificada ar = new AristaRedAnaliticaUnificada();
        ar.setClaveA("2610000101");
        ar.setClaveB("2610000202");
        ar.setEntidadA("ABONADO A");
        ar.setEntidadB("2610000202");
        ar.setCantidad(TipoVinculoRedUnificada.COMUNICACION_DIRECTA, 10L);

        mr.setNodos(Arrays.asList(na, nb));
        mr.setAristas(Arrays.asList(ar));
        r.setRedMultirrelacional(mr);
        return r;
    }

    private static void verificarDireccionalidadSidecar(ResultadoRelacionalUnificado rel) {
        ContextoDireccionalRelacionesUnificadas.Conteo c =
                ContextoDireccionalRelacionesUnificadas.obtener(
                        rel, "2610000101", "2610000202");
        verificar(c.getHaciaSegundo() == 7L && c.getDesdeSegundo() == 3L,
                "El sidecar debe conservar A->B y B->A por separado.");
        ContextoDireccionalRelacionesUnificadas.Conteo inverso =
                ContextoDireccionalRelacionesUnificadas.obtener(
                        rel, "2610000202", "2610000101");
        // Asking for the pair in reverse order must swap the two counts: 3 toward the second key
        // and 7 from it.
        verificar(inverso.getHaciaSegundo() == 3L
                        && inverso.getDesdeSegundo() == 7L,
                "Al invertir extremos deben invertirse también los conteos.");
    }

    private static void verificarAbonadoYContacto(RedRelacionalIntegradaVisual red) {
        RedRelacionalIntegradaVisual.Nodo a = nodo(red, "A:1");
        RedRelacionalIntegradaVisual.Nodo c = nodo(red, "C:2610000202");
        verificar(a != null
                        && a.getTipo() == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO,
                "El abonado objetivo debe conservar el tipo ABONADO_ANALIZADO.");
        verificar(c != null
                        && c.getTipo() == RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN,
                "El contacto común debe conservar su clasificación visual.");
    }

    private static void verificarAristaDireccional(RedRelacionalIntegradaVisual red) {
        RedRelacionalIntegradaVisual.Arista a =
                arista(red, "A:1", "C:2610000202",
                        RedRelacionalIntegradaVisual.TipoArista.CONTACTO);
        verificar(a != null, "La relación con el contacto debe existir en la RED avanzada.");
        // If a were null, the check above would already have thrown, so these getters are not
        // reached with null; 10 in total is expected as 7 outgoing and 3 incoming.
        verificar(a.getEventos() == 10
                        && a.getEventosSalientes() == 7
                        && a.getEventosEntrantes() == 3,
                "La RED avanzada debe reutilizar el total y los sentidos del motor único.");
        // Both directions have nonzero counts (7 and 3), so the edge is expected to be
        // BIDIRECCIONAL.
        verificar(a.getSentido() == RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL,
                "Una relación con ambos sentidos debe mantenerse bidireccional.");
    }

    private static void verificarNexoIndirecto(RedRelacionalIntegradaVisual red) {
        RedRelacionalIntegradaVisual.Arista n =
                arista(red, "A:1", "C:2617000000",
                        RedRelacionalIntegradaVisual.TipoArista.NEXO);
        // The short-circuit keeps getEventos from running on null, and a failure here throws
        // before getDetalle below is called.
        verificar(n != null && n.getEventos() == 6,
                "El nexo debe integrar temporalidad y sucesiones sin recalcular el análisis.");
        verificar(n.getDetalle().contains("coincidencia")
                        && n.getDetalle().contains("sucesión"),
                "El detalle del nexo debe explicar los fundamentos observados.");
    }

    /**
     * Gives no selected subscriber id and no common contacts, and expects exactly two nodes and
     * one edge, meaning no extra subscriber node is added.
     */
    private static void verificarUniversoSinAbonadoPersistido() {
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        ResultadoRelacionalUnificado rel = new ResultadoRelacionalUnificado();
        rel.setEntidades(Arrays.asList(
                entidad("A-EXT", "A-EXT", 3L),
                entidad("B-EXT", "B-EXT", 3L)));
        rel.setRelacionesDirectas(Arrays.asList(
                relacion("A-EXT", "A-EXT", "B-EXT", "B-EXT", 3L)));
        r.setRelacional(rel);

        ResultadoRedMultirrelacionalUnificada mr =
                new ResultadoRedMultirrelacionalUnificada();
        NodoRedAnaliticaUnificada a = new NodoRedAnaliticaUnificada();
        a.setClave("A-EXT");
        a.setEtiqueta("A-EXT");
        a.setGrado(1);
        NodoRedAnaliticaUnificada b = new NodoRedAnaliticaUnificada();
        b.setClave("B-EXT");
        b.setEtiqueta("B-EXT");
        b.setGrado(1);
        AristaRedAnaliticaUnificada e = new AristaRedAnaliticaUnificada();
        e.setClaveA("A-EXT");
        e.setClaveB("B-EXT");
        e.setCantidad(TipoVinculoRedUnificada.COMUNICACION_DIRECTA, 3L);
        mr.setNodos(Arrays.asList(a, b));
        mr.setAristas(Arrays.asList(e));
        r.setRedMultirrelacional(mr);

        RedRelacionalIntegradaVisual red =
                new ServicioAdaptadorRedRelacionalUnificadaVisual().construir(r);
        verificar(red.getNodos().size() == 2 && red.getAristas().size() == 1,
                "OTRAS FUENTES debe poder formar RED sin crear abonados artificiales.");
    }

    /**
     * Uses the same text for the visible number and the label, and stores the record count as
     * appearances.
     */
    private static ResultadoEntidadObservadaUnificada entidad(
            String clave, String visible, long registros) {
        ResultadoEntidadObservadaUnificada e =
                new ResultadoEntidadObservadaUnificada();
        e.setClaveNormalizada(clave);
        e.setNumeroVisible(visible);
        e.setEtiquetaVisible(visible);
        e.setApariciones(registros);
        return e;
    }

    /**
     * Sets both the record count and the call count to the same total.
     */
    private static ResultadoRelacionDirectaUnificada relacion(
            String a, String va, String b, String vb, long total) {
        ResultadoRelacionDirectaUnificada r = new ResultadoRelacionDirectaUnificada();
        r.setClaveA(a);
        r.setEntidadA(va);
        r.setClaveB(b);
        r.setEntidadB(vb);
        r.setRegistros(total);
        r.setLlamadas(total);
        return r;
    }

    /**
     * Linear search that skips null nodes and returns null when the key is absent; callers check
     * for null.
     */
    private static RedRelacionalIntegradaVisual.Nodo nodo(
            RedRelacionalIntegradaVisual red,
            String clave) {
        for (RedRelacionalIntegradaVisual.Nodo n : red.getNodos()) {
            if (n != null && clave.equals(n.getClave())) {
                return n;
            }
        }
        return null;
    }

    /**
     * Matches an edge of the given type whose ends equal a and b in either order, and returns the
     * first match or null.
     */
    private static RedRelacionalIntegradaVisual.Arista arista(
            RedRelacionalIntegradaVisual red,
            String a,
            String b,
            RedRelacionalIntegradaVisual.TipoArista tipo) {
        for (RedRelacionalIntegradaVisual.Arista x : red.getAristas()) {
            if (x == null || x.getTipo() != tipo) {
                continue;
            }
            if ((a.equals(x.getClaveA()) && b.equals(x.getClaveB()))
                    || (a.equals(x.getClaveB()) && b.equals(x.getClaveA()))) {
                return x;
            }
        }
        return null;
    }

    /**
     * Throws AssertionError with the message, which ends main at the first unmet condition.
     */
    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}
