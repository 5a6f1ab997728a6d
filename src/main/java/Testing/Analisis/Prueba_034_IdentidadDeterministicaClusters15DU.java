/*
 * Checks that ServicioAnalisisClusters.ejecutar gives cluster ids that stay the same when entities
 * and relations are reordered or aliases change. The ids must change when the direct communication
 * count, the source event id or the temporal window changes. main builds four entities (11, 12,
 * 21, 22) and a relational result with two entity pairs, then passes them to ejecutar. That method
 * runs the service and maps keys of the form TYPE:firstId,secondId to cluster ids. The tests
 * compare these maps across variants. validar counts passed controls in a static counter and
 * throws on the first failure.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.ResultadoAnalisisClusters;
import Modelo.Analisis.ResultadoAnalisisRelacional;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.TipoClusterAnalitico;
import Modelo.Analisis.TipoEventoAnalisis;

import Servicios.ServicioAnalisisClusters;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Valida HF15DU sin acceder a Base de Datos Local, exportar ni ejecutar procesos.
 */
public final class Prueba_034_IdentidadDeterministicaClusters15DU {
    /**
     * Total of passed controls across main and every ejecutar call, printed at the end.
     */
    private static int controles;

    private Prueba_034_IdentidadDeterministicaClusters15DU() {
    }

    public static void main(String[] args) {
        List<EntidadAnalitica> base = entidades(false);
        List<EntidadAnalitica> invertidas = entidades(true);
        ConfiguracionAnalisis cfg = new ConfiguracionAnalisis();
        // Baseline: pair 11-12 with 3 direct communications and source event 101. The baseline map
        // and this object are reused by the later comparisons.
        ResultadoAnalisisRelacional original = relaciones(false, 3, 101);

        Map<String,String> ids = ejecutar(cfg, base, original);
        Map<String,String> idsInvertidos = ejecutar(cfg, invertidas, relaciones(true, 3, 101));
        // A size of eight combined with the loop below means each cluster type yields exactly the
        // two pair keys. The reversed run must map every key to the same id.
        validar(ids.size() == 8, "dos componentes para cada uno de los cuatro tipos");
        validar(ids.equals(idsInvertidos), "permutar entidades y nexos preserva ID por conjunto");

        for (TipoClusterAnalitico tipo : TipoClusterAnalitico.values()) {
            String uno = tipo.name() + ":11,12";
            String dos = tipo.name() + ":21,22";
            validar(ids.containsKey(uno) && ids.containsKey(dos), "conjuntos íntegros para " + tipo);
            validar(!ids.get(uno).equals(ids.get(dos)), "sin colisión entre componentes de " + tipo);
            // Expected prefix per type; any type other than RELACIONAL, TEMPORAL or GEOGRAFICO is
            // expected to use CL-MIX-.
            String prefijo = tipo == TipoClusterAnalitico.RELACIONAL ? "CL-REL-"
                    : tipo == TipoClusterAnalitico.TEMPORAL ? "CL-TEM-"
                    : tipo == TipoClusterAnalitico.GEOGRAFICO ? "CL-GEO-" : "CL-MIX-";
            validar(ids.get(uno).startsWith(prefijo), "contrato de prefijo " + tipo);
        }

        // entidadesConAlias sets only aliasDescriptivo, so the whole map must equal the baseline.
        validar(ids.equals(ejecutar(cfg, entidadesConAlias(), relaciones(false, 3, 101))),
                "cambio de alias visible no modifica identidad técnica");
        // Raises the direct count to 5 for pair 11-12 only. Its relational id must change while
        // pair 21-22 keeps its id, which shows that ids are derived per component.
        Map<String,String> nuevoConteo = ejecutar(cfg, base, relaciones(false, 5, 101));
        validar(!ids.get("RELACIONAL:11,12").equals(nuevoConteo.get("RELACIONAL:11,12")),
                "cambio efectivo de métricas altera la identidad relacional");
        validar(ids.get("RELACIONAL:21,22").equals(nuevoConteo.get("RELACIONAL:21,22")),
                "cambiar un grupo no altera identidad del componente independiente");
        // Replaces source event 101 with 102 for pair 11-12; the relational id of that pair must
        // change.
        Map<String,String> otraReferencia = ejecutar(cfg, base, relaciones(false, 3, 102));
        validar(!ids.get("RELACIONAL:11,12").equals(otraReferencia.get("RELACIONAL:11,12")),
                "cambiar evento fuente modifica identidad probatoria");

        // A fresh configuration whose temporal window is five minutes longer than the default;
        // only the TEMPORAL id of pair 11-12 is asserted to change.
        ConfiguracionAnalisis ventana = new ConfiguracionAnalisis();
        ventana.setVentanaTemporalMinutos(cfg.getVentanaTemporalMinutos() + 5);
        Map<String,String> otraVentana = ejecutar(ventana, base, original);
        validar(!ids.get("TEMPORAL:11,12").equals(otraVentana.get("TEMPORAL:11,12")),
                "cambiar criterio temporal altera el ID temporal");
        // An empty relational result has no pairs, so the service must return no clusters.
        validar(ejecutar(cfg, base, new ResultadoAnalisisRelacional()).isEmpty(),
                "sin enlaces no se fabrican agrupamientos");
        System.out.println("BELDELOR 7.5.1 HF15DU: OK " + controles
                + " controles funcionales de clusters REL/TEM/GEO/MIX. Base de Datos Local no modificada.");
    }

    /**
     * The service receives an empty list and null for its other inputs. The key uses the two
     * smallest entity ids after sorting. A cluster with more than two ids would be keyed by its
     * first two only. A cluster with fewer than two ids makes get(1) throw
     * IndexOutOfBoundsException.
     */
    private static Map<String,String> ejecutar(ConfiguracionAnalisis cfg,
            List<EntidadAnalitica> entidades, ResultadoAnalisisRelacional relaciones) {
        ResultadoAnalisisClusters r = new ServicioAnalisisClusters().ejecutar(
                cfg, entidades, java.util.Collections.emptyList(), relaciones, null);
        Map<String,String> m = new LinkedHashMap<String,String>();
        for (ResultadoClusterAnalitico c : r.getClusters()) {
            List<Long> ids = new ArrayList<Long>(c.getIdsEntidades());
            Collections.sort(ids);
            String key = c.getTipo().name() + ":" + ids.get(0) + "," + ids.get(1);
            validar(!m.containsKey(key), "sin doble agrupamiento de una misma clave");
            m.put(key, c.getIdCluster());
        }
        return m;
    }

    /**
     * Entities get ids 11, 12, 21 and 22, and a principal number formed by appending the id.
     * invertir reverses the list to test order independence.
     */
    private static List<EntidadAnalitica> entidades(boolean invertir) {
        List<EntidadAnalitica> l = new ArrayList<EntidadAnalitica>();
        for (int i : new int[]{11, 12, 21, 22}) {
            EntidadAnalitica e = new EntidadAnalitica();
            e.setIdAbonado(i);
            e.setNumeroPrincipal("261000" + i);
            l.add(e);
        }
        if (invertir) Collections.reverse(l);
        return l;
    }

    private static List<EntidadAnalitica> entidadesConAlias() {
        List<EntidadAnalitica> l = entidades(false);
        for (EntidadAnalitica e : l) e.setAliasDescriptivo("Nuevo alias " + e.getIdAbonado());
        return l;
    }

    /**
     * The directas and referencia values affect only pair 11-12; pair 21-22 is fixed at 3 direct
     * communications and event 201. invertir reverses both lists.
     */
    private static ResultadoAnalisisRelacional relaciones(boolean invertir, int directas, int referencia) {
        ResultadoAnalisisRelacional r = new ResultadoAnalisisRelacional();
        List<ResultadoNexoAnalitico> nexos = new ArrayList<ResultadoNexoAnalitico>(Arrays.asList(
                nexo(11, 12, directas), nexo(21, 22, 3)));
        List<ResultadoRelacionDirectaAnalitica> relaciones = new ArrayList<ResultadoRelacionDirectaAnalitica>(Arrays.asList(
                relacion(11, 12, referencia), relacion(21, 22, 201)));
        if (invertir) {
            Collections.reverse(nexos);
            Collections.reverse(relaciones);
        }
        r.setNexos(nexos);
        r.setRelacionesDirectas(relaciones);
        return r;
    }

    /**
     * Besides direct communications, every metric is fixed (2 common contacts, and 4 for each
     * other count), so directas is the only metric that varies between runs.
     */
    private static ResultadoNexoAnalitico nexo(long a, long b, int directas) {
        ResultadoNexoAnalitico r = new ResultadoNexoAnalitico();
        r.setIdEntidadA(a); r.setIdEntidadB(b);
        r.setComunicacionesDirectas(directas);
        r.setContactosComunes(2); r.setCoincidenciasTemporales(4);
        r.setCeldasComunes(4); r.setCoincidenciasEspacioTemporales(4);
        return r;
    }

    /**
     * Records one LLAMADA event with a fixed timestamp, so only the event id varies between runs.
     */
    private static ResultadoRelacionDirectaAnalitica relacion(long a, long b, int evento) {
        ResultadoRelacionDirectaAnalitica r = new ResultadoRelacionDirectaAnalitica();
        r.setIdEntidadA(a); r.setIdEntidadB(b);
        r.registrarEvento(evento, TipoEventoAnalisis.LLAMADA, LocalDateTime.of(2026, 10, 1, 10, 0));
        return r;
    }

    /**
     * Throws on the first failed control; otherwise increments the shared counter.
     */
    private static void validar(boolean ok, String descripcion) {
        if (!ok) throw new AssertionError(descripcion);
        controles++;
    }
}
