/*
 * Keeps two weakly keyed registries of group names. One is keyed by a solicitud or consulta and
 * maps record keys to ordered group sets; the other is keyed by a resolution and holds only keys
 * of that resolution's records. Groups go in through asociar or asociarIdsEventos, are merged
 * between a solicitud and a consulta in either direction by transferir, and are narrowed onto a
 * resolution by the solicitud-to-resolution transferir. Reads return copies, and each compound
 * step runs under the lock of the map it touches.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Asocia referencias de registros y eventos a los grupos de recorrido o
 * búsqueda contextual a los que pertenecen, por solicitud, consulta y resolución.
 */
public final class ContextoSegmentacionRecorridoAnalitico {

    /**
     * Keyed by solicitud and consulta objects alike; as a WeakHashMap, it drops an entry once its
     * key is no longer strongly reachable. Locking on the wrapper uses the same monitor as the
     * synchronizedMap's own methods.
     */
    private static final Map<Object, LinkedHashMap<String, LinkedHashSet<String>>> POR_CONTEXTO =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds per resolution only the group sets of keys found among its records, replaced as a
     * whole on each transfer.
     */
    private static final Map<ResultadoResolucionCartograficaAnalitica,
            LinkedHashMap<String, LinkedHashSet<String>>> POR_RESOLUCION =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ContextoSegmentacionRecorridoAnalitico() { }

    public static void asociar(SolicitudEvidenciaCartograficaAnalitica solicitud,
                               Iterable<ReferenciaRegistroAnalitico> referencias,
                               String grupo) {
        asociarInterno(solicitud, referencias, grupo);
    }

    public static void asociar(ConsultaReferenciasContextualesAnaliticas consulta,
                               Iterable<ReferenciaRegistroAnalitico> referencias,
                               String grupo) {
        asociarInterno(consulta, referencias, grupo);
    }

    /**
     * Event ids are stored under keys of the form "G:" plus the id, e.g. 42 becomes "G:42"; null,
     * zero and negative ids are skipped, and a blank group makes the call do nothing.
     */
    public static void asociarIdsEventos(SolicitudEvidenciaCartograficaAnalitica solicitud,
                                         Iterable<Integer> idsEventos,
                                         String grupo) {
        if (solicitud == null || idsEventos == null) {
            return;
        }
        String g = limpiarGrupo(grupo);
        if (g.isEmpty()) {
            return;
        }
        synchronized (POR_CONTEXTO) {
            LinkedHashMap<String, LinkedHashSet<String>> mapa =
                    POR_CONTEXTO.computeIfAbsent(solicitud, k -> new LinkedHashMap<>());
            for (Integer id : idsEventos) {
                if (id != null && id > 0) {
                    agregarGrupo(mapa, "G:" + id, g);
                }
            }
        }
    }

    public static void transferir(ConsultaReferenciasContextualesAnaliticas consulta,
                                  SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (consulta == null || solicitud == null) {
            return;
        }
        copiarContexto(consulta, solicitud);
    }

    public static void transferir(SolicitudEvidenciaCartograficaAnalitica solicitud,
                                  ConsultaReferenciasContextualesAnaliticas consulta) {
        if (solicitud == null || consulta == null) {
            return;
        }
        copiarContexto(solicitud, consulta);
    }

    /**
     * Replaces the resolution's entry rather than merging into it: each non-null record whose
     * getClaveUnica has groups in the solicitud keeps a copy of them, and if none match, or the
     * solicitud has nothing, the previous entry is removed.
     */
    public static void transferir(SolicitudEvidenciaCartograficaAnalitica solicitud,
                                  ResultadoResolucionCartograficaAnalitica resolucion) {
        if (solicitud == null || resolucion == null) {
            return;
        }
        // Taken as a copy under the context lock, so the filtering below runs without holding that
        // lock.
        LinkedHashMap<String, LinkedHashSet<String>> origen = snapshot(solicitud);
        if (origen.isEmpty()) {
            synchronized (POR_RESOLUCION) {
                POR_RESOLUCION.remove(resolucion);
            }
            return;
        }
        LinkedHashMap<String, LinkedHashSet<String>> filtrado = new LinkedHashMap<>();
        for (RegistroCartograficoAnalitico r : resolucion.getRegistros()) {
            if (r == null) {
                continue;
            }
            LinkedHashSet<String> grupos = origen.get(r.getClaveUnica());
            if (grupos == null || grupos.isEmpty()) {
                continue;
            }
            filtrado.put(r.getClaveUnica(), new LinkedHashSet<>(grupos));
        }
        synchronized (POR_RESOLUCION) {
            if (filtrado.isEmpty()) {
                POR_RESOLUCION.remove(resolucion);
            } else {
                POR_RESOLUCION.put(resolucion, filtrado);
            }
        }
    }

    /**
     * Returns the group added earliest for that record, or else the trimmed fallback, which is
     * empty when null.
     */
    public static String grupoPara(ResultadoResolucionCartograficaAnalitica resolucion,
                                   RegistroCartograficoAnalitico registro,
                                   String fallback) {
        List<String> grupos = gruposPara(resolucion, registro);
        if (!grupos.isEmpty()) {
            return grupos.get(0);
        }
        return limpiarGrupo(fallback);
    }

    public static List<String> gruposPara(ResultadoResolucionCartograficaAnalitica resolucion,
                                          RegistroCartograficoAnalitico registro) {
        if (resolucion == null || registro == null) {
            return Collections.emptyList();
        }
        synchronized (POR_RESOLUCION) {
            Map<String, LinkedHashSet<String>> mapa = POR_RESOLUCION.get(resolucion);
            if (mapa == null || mapa.isEmpty()) {
                return Collections.emptyList();
            }
            LinkedHashSet<String> grupos = mapa.get(registro.getClaveUnica());
            // A copy is returned, so callers cannot change the stored set and do not see later
            // additions.
            return grupos == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(grupos));
        }
    }


    public static List<String> gruposPara(ConsultaReferenciasContextualesAnaliticas consulta,
                                          String referenciaPersistente) {
        if (consulta == null) {
            return Collections.emptyList();
        }
        return gruposParaContexto(consulta, referenciaPersistente);
    }

    public static List<String> gruposPara(SolicitudEvidenciaCartograficaAnalitica solicitud,
                                          String referenciaPersistente) {
        if (solicitud == null) {
            return Collections.emptyList();
        }
        return gruposParaContexto(solicitud, referenciaPersistente);
    }

    /**
     * Collects distinct trimmed groups across every record of the resolution in first-seen order;
     * e.g. records with {A,B} and {B,C} give [A, B, C].
     */
    public static List<String> grupos(ResultadoResolucionCartograficaAnalitica resolucion) {
        if (resolucion == null) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> unicos = new LinkedHashSet<>();
        synchronized (POR_RESOLUCION) {
            Map<String, LinkedHashSet<String>> mapa = POR_RESOLUCION.get(resolucion);
            if (mapa == null) {
                return Collections.emptyList();
            }
            for (LinkedHashSet<String> grupos : mapa.values()) {
                if (grupos == null) {
                    continue;
                }
                for (String grupo : grupos) {
                    String g = limpiarGrupo(grupo);
                    if (!g.isEmpty()) {
                        unicos.add(g);
                    }
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(unicos));
    }

    /**
     * Counts distinct groups, so the example above gives 3.
     */
    public static int cantidadGrupos(ResultadoResolucionCartograficaAnalitica resolucion) {
        return grupos(resolucion).size();
    }

    /**
     * Shared by the consulta and solicitud overloads: a blank trimmed reference returns an empty
     * list without taking the lock; otherwise a copy of that key's groups is returned.
     */
    private static List<String> gruposParaContexto(Object contexto, String referenciaPersistente) {
        String clave = referenciaPersistente == null ? "" : referenciaPersistente.trim();
        if (clave.isEmpty()) {
            return Collections.emptyList();
        }
        synchronized (POR_CONTEXTO) {
            Map<String, LinkedHashSet<String>> mapa = POR_CONTEXTO.get(contexto);
            if (mapa == null) {
                return Collections.emptyList();
            }
            LinkedHashSet<String> grupos = mapa.get(clave);
            return grupos == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(grupos));
        }
    }

    /**
     * Adds the group to each reference with non-blank trimmed visible text; repeating a group for
     * a reference adds nothing, and a new group is appended after earlier ones.
     */
    private static void asociarInterno(Object contexto,
                                       Iterable<ReferenciaRegistroAnalitico> referencias,
                                       String grupo) {
        if (contexto == null || referencias == null) {
            return;
        }
        String g = limpiarGrupo(grupo);
        if (g.isEmpty()) {
            return;
        }
        synchronized (POR_CONTEXTO) {
            // computeIfAbsent runs under the lock, so threads adding to a new context share a
            // single map.
            LinkedHashMap<String, LinkedHashSet<String>> mapa =
                    POR_CONTEXTO.computeIfAbsent(contexto, k -> new LinkedHashMap<>());
            for (ReferenciaRegistroAnalitico ref : referencias) {
                String clave = clave(ref);
                if (!clave.isEmpty()) {
                    agregarGrupo(mapa, clave, g);
                }
            }
        }
    }

    /**
     * Merges into the destination, keeping its existing groups and order and appending new ones;
     * an empty origin does not even create a destination entry.
     */
    private static void copiarContexto(Object origen, Object destino) {
        LinkedHashMap<String, LinkedHashSet<String>> copia = snapshot(origen);
        if (copia.isEmpty()) {
            return;
        }
        synchronized (POR_CONTEXTO) {
            LinkedHashMap<String, LinkedHashSet<String>> actual =
                    POR_CONTEXTO.computeIfAbsent(destino, k -> new LinkedHashMap<>());
            for (Map.Entry<String, LinkedHashSet<String>> e : copia.entrySet()) {
                for (String grupo : e.getValue()) {
                    agregarGrupo(actual, e.getKey(), grupo);
                }
            }
        }
    }

    /**
     * Copies each key's set, so callers can iterate and filter after the lock is released; an
     * unknown context gives an empty map.
     */
    private static LinkedHashMap<String, LinkedHashSet<String>> snapshot(Object contexto) {
        LinkedHashMap<String, LinkedHashSet<String>> copia = new LinkedHashMap<>();
        synchronized (POR_CONTEXTO) {
            Map<String, LinkedHashSet<String>> mapa = POR_CONTEXTO.get(contexto);
            if (mapa == null) {
                return copia;
            }
            for (Map.Entry<String, LinkedHashSet<String>> e : mapa.entrySet()) {
                copia.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
            }
            return copia;
        }
    }

    /**
     * Trims both parts and ignores the pair if either is blank; adding "A" twice under key "R1"
     * leaves just {A}.
     */
    private static void agregarGrupo(LinkedHashMap<String, LinkedHashSet<String>> mapa,
                                     String clave,
                                     String grupo) {
        String k = clave == null ? "" : clave.trim();
        String g = limpiarGrupo(grupo);
        if (k.isEmpty() || g.isEmpty()) {
            return;
        }
        mapa.computeIfAbsent(k, x -> new LinkedHashSet<>()).add(g);
    }

    /**
     * A null reference or visible text yields the empty key, which callers skip.
     */
    private static String clave(ReferenciaRegistroAnalitico ref) {
        if (ref == null) {
            return "";
        }
        String visible = ref.getReferenciaVisible();
        return visible == null ? "" : visible.trim();
    }

    private static String limpiarGrupo(String grupo) {
        return grupo == null ? "" : grupo.trim();
    }
}
