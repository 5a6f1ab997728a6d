/*
 * Groups analytic entities into clusters of four kinds (relational, temporal, geographic and
 * mixed), each as a connected component of a graph built from precomputed pairwise nexus results.
 * Each kind gets its own graph. Entity nodes are always present, and an edge is added only where a
 * nexus reaches the recurrence threshold in the dimensions that kind requires. Only the relational
 * graph adds shared-contact nodes. Every kept component becomes a cluster whose criteria text and
 * evidence event ids are filled in first, because the final SHA-256-based identifier hashes both
 * of them.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.ResultadoActividadCruzada;
import Modelo.Analisis.ResultadoAnalisisClusters;
import Modelo.Analisis.ResultadoAnalisisRelacional;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.TipoClusterAnalitico;
import Modelo.EventoCelda;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Servicio central de clústeres simples.
 *
 * No establece pertenencia criminal, no infiere liderazgo ni roles operativos;
 * solo agrupa entidades de manera determinística según umbrales explícitos.
 */
public class ServicioAnalisisClusters {

    /**
     * Node keys carry a prefix so an entity id and a contact key can never produce the same graph
     * key; under plain string sorting, keys with the "C:" prefix also sort before keys with the
     * "E:" prefix.
     */
    private static final String PREFIJO_ENTIDAD = "E:";
    private static final String PREFIJO_CONTACTO = "C:";

    /**
     * Returns an empty result when clusters cannot exist, and otherwise concatenates the clusters
     * in a fixed order: relational, temporal, geographic, then mixed.
     */
    public ResultadoAnalisisClusters ejecutar(
            ConfiguracionAnalisis configuracion,
            List<EntidadAnalitica> entidades,
            List<EventoAnalitico> eventos,
            ResultadoAnalisisRelacional relacional,
            ResultadoActividadCruzada actividad) {
        ResultadoAnalisisClusters salida = new ResultadoAnalisisClusters();
        if (configuracion == null || entidades == null || entidades.size() < 2) {
            return salida;
        }

        // A recurrence minimum of zero or less is raised to 1, so a nexus still needs at least one
        // occurrence in some dimension to become an edge.
        int umbral = Math.max(1, configuracion.getRecurrenciaMinima());
        // Keyed by subscriber id, this map drops null entities and non-positive ids. A repeated id
        // keeps its first insertion position but ends up holding the later entity.
        LinkedHashMap<Long, EntidadAnalitica> entidadPorId = new LinkedHashMap<>();
        for (EntidadAnalitica entidad : entidades) {
            if (entidad != null && entidad.getIdAbonado() > 0L) {
                entidadPorId.put(entidad.getIdAbonado(), entidad);
            }
        }
        // The size check counts distinct valid ids, so a list of two entries that share one id
        // still yields an empty result.
        if (entidadPorId.size() < 2) {
            return salida;
        }

        List<ResultadoClusterAnalitico> clusters = new ArrayList<>();
        clusters.addAll(construirRelacionales(configuracion, entidadPorId, relacional, eventos, umbral));
        clusters.addAll(construirSoloEntidades(TipoClusterAnalitico.TEMPORAL, configuracion, entidadPorId,
                relacional, actividad, eventos, umbral));
        clusters.addAll(construirSoloEntidades(TipoClusterAnalitico.GEOGRAFICO, configuracion, entidadPorId,
                relacional, actividad, eventos, umbral));
        clusters.addAll(construirSoloEntidades(TipoClusterAnalitico.MIXTO, configuracion, entidadPorId,
                relacional, actividad, eventos, umbral));
        salida.setClusters(clusters);
        return salida;
    }

    /**
     * Builds the relational graph from nexus edges plus shared-contact nodes.
     */
    private List<ResultadoClusterAnalitico> construirRelacionales(ConfiguracionAnalisis configuracion,
                                                                  Map<Long, EntidadAnalitica> entidadPorId,
                                                                  ResultadoAnalisisRelacional relacional,
                                                                  List<EventoAnalitico> eventos,
                                                                  int umbral) {
        Grafo grafo = new Grafo();
        for (EntidadAnalitica entidad : entidadPorId.values()) {
            grafo.agregarNodo(nodoEntidad(entidad.getIdAbonado()), entidad.getEtiquetaVisible(), entidad.getIdAbonado());
        }

        if (relacional != null) {
            for (ResultadoNexoAnalitico nexo : relacional.getNexos()) {
                // A nexus that mentions an entity outside the requested set is ignored, so
                // clusters never reach beyond the input entities.
                if (!entidadPorId.containsKey(nexo.getIdEntidadA()) || !entidadPorId.containsKey(nexo.getIdEntidadB())) {
                    continue;
                }
                // Either dimension alone is enough here. With a threshold of 2, a pair with 0
                // direct communications and 3 common contacts is still linked.
                boolean cumple = nexo.getComunicacionesDirectas() >= umbral
                        || nexo.getContactosComunes() >= umbral;
                if (cumple) {
                    grafo.conectar(nodoEntidad(nexo.getIdEntidadA()), nodoEntidad(nexo.getIdEntidadB()));
                }
            }

            for (ResultadoContactoEntidadAnalitica contacto : relacional.getContactosComunes()) {
                // A contact becomes a hub node only if at least two entities share it and its
                // event count meets the threshold. Entities that share the hub land in the same
                // component even with no nexus edge between them.
                if (contacto == null || contacto.getCantidadEntidades() < 2 || contacto.getEventos() < umbral) {
                    continue;
                }
                // The key is normalized so the same contact written with different case or padding
                // maps to one node, and the same normalization is applied later when events are
                // matched to hubs.
                String claveNodo = PREFIJO_CONTACTO + normalizar(contacto.getClaveNormalizada());
                String etiqueta = "Contacto " + contacto.getNumeroMostrado();
                grafo.agregarNodo(claveNodo, etiqueta, null);
                for (Long idEntidad : contacto.getIdsEntidades()) {
                    if (idEntidad != null && entidadPorId.containsKey(idEntidad)) {
                        grafo.conectar(claveNodo, nodoEntidad(idEntidad));
                    }
                }
            }
        }

        // Contact nodes carry no entity id and do not count toward the minimum, so a hub touching
        // a single known entity never forms a cluster on its own.
        List<Set<String>> componentes = grafo.componentesConMinimoEntidades(2);
        List<ResultadoClusterAnalitico> salida = new ArrayList<>();
        for (Set<String> componente : componentes) {
            ResultadoClusterAnalitico cluster = crearClusterDesdeComponente(TipoClusterAnalitico.RELACIONAL, componente, grafo);
            // Clusters that end up with fewer than two entity ids are skipped.
            if (cluster.getIdsEntidades().size() < 2) {
                continue;
            }
            TotalesNexo totales = sumarNexos(cluster.getIdsEntidades(), relacional);
            cluster.setCriterios("Directas=" + totales.directas
                    + "; contactos comunes=" + totales.contactosComunes
                    + "; umbral=" + umbral);
            agregarEventosRelacionales(cluster, componente, relacional);
            // The id is computed last because it hashes the criteria and event ids set just above.
            cluster.setIdCluster(identificadorDeterministico("CL-REL-", componente, grafo, cluster));
            salida.add(cluster);
        }
        return salida;
    }

    /**
     * Builds temporal, geographic or mixed clusters from nexus edges only; no contact nodes are
     * added here.
     */
    private List<ResultadoClusterAnalitico> construirSoloEntidades(TipoClusterAnalitico tipo,
                                                                   ConfiguracionAnalisis configuracion,
                                                                   Map<Long, EntidadAnalitica> entidadPorId,
                                                                   ResultadoAnalisisRelacional relacional,
                                                                   ResultadoActividadCruzada actividad,
                                                                   List<EventoAnalitico> eventos,
                                                                   int umbral) {
        Grafo grafo = new Grafo();
        for (EntidadAnalitica entidad : entidadPorId.values()) {
            grafo.agregarNodo(nodoEntidad(entidad.getIdAbonado()), entidad.getEtiquetaVisible(), entidad.getIdAbonado());
        }
        if (relacional != null) {
            for (ResultadoNexoAnalitico nexo : relacional.getNexos()) {
                if (!entidadPorId.containsKey(nexo.getIdEntidadA()) || !entidadPorId.containsKey(nexo.getIdEntidadB())) {
                    continue;
                }
                boolean rel = nexo.getComunicacionesDirectas() >= umbral || nexo.getContactosComunes() >= umbral;
                // The coincidence counters may be null, and valor turns null or negative values
                // into 0 before the comparison.
                boolean temporal = valor(nexo.getCoincidenciasTemporales()) >= umbral;
                boolean geografico = nexo.getCeldasComunes() >= umbral
                        || valor(nexo.getCoincidenciasEspacioTemporales()) >= umbral;
                boolean conectar;
                if (tipo == TipoClusterAnalitico.TEMPORAL) {
                    conectar = temporal;
                } else if (tipo == TipoClusterAnalitico.GEOGRAFICO) {
                    conectar = geografico;
                } else {
                    // The mixed kind needs at least two of the three dimensions on the same nexus.
                    // With threshold 2, direct=3, temporal=0 and cells=2 give rel and geografico,
                    // two dimensions, so the pair is linked.
                    int dimensiones = (rel ? 1 : 0) + (temporal ? 1 : 0) + (geografico ? 1 : 0);
                    conectar = dimensiones >= 2;
                }
                if (conectar) {
                    grafo.conectar(nodoEntidad(nexo.getIdEntidadA()), nodoEntidad(nexo.getIdEntidadB()));
                }
            }
        }

        List<Set<String>> componentes = grafo.componentesConMinimoEntidades(2);
        List<ResultadoClusterAnalitico> salida = new ArrayList<>();
        for (Set<String> componente : componentes) {
            String prefijo = tipo == TipoClusterAnalitico.TEMPORAL ? "CL-TEM-"
                    : tipo == TipoClusterAnalitico.GEOGRAFICO ? "CL-GEO-" : "CL-MIX-";
            ResultadoClusterAnalitico cluster = crearClusterDesdeComponente(tipo, componente, grafo);
            // Totals cover every nexus between two cluster members, including pairs that did not
            // meet the threshold and were not edges, so the reported figures can exceed what
            // formed the links.
            TotalesNexo totales = sumarNexos(cluster.getIdsEntidades(), relacional);
            if (tipo == TipoClusterAnalitico.TEMPORAL) {
                cluster.setCriterios("Coincidencias temporales=" + totales.temporales
                        + "; ventana=" + configuracion.getVentanaTemporalMinutos() + " min"
                        + "; umbral=" + umbral);
                agregarEventosTemporales(cluster, actividad);
            } else if (tipo == TipoClusterAnalitico.GEOGRAFICO) {
                cluster.setCriterios("Celdas comunes=" + totales.celdasComunes
                        + "; coincidencias espacio-temporales=" + totales.espacioTemporales
                        + "; criterio=" + configuracion.getCriterioEspacial().getTextoVisible()
                        + "; umbral=" + umbral);
                agregarEventosGeograficos(cluster, eventos, actividad);
            } else {
                cluster.setCriterios("≥2 dimensiones por nexo; directas=" + totales.directas
                        + "; contactos comunes=" + totales.contactosComunes
                        + "; temporales=" + totales.temporales
                        + "; celdas comunes=" + totales.celdasComunes
                        + "; espacio-temporales=" + totales.espacioTemporales
                        + "; umbral=" + umbral);
                // Because this graph has no contact nodes, the contact part of
                // agregarEventosRelacionales adds nothing for mixed clusters; only direct
                // relations between members contribute.
                agregarEventosRelacionales(cluster, componente, relacional);
                agregarEventosTemporales(cluster, actividad);
                agregarEventosGeograficos(cluster, eventos, actividad);
            }
            cluster.setIdCluster(identificadorDeterministico(prefijo, componente, grafo, cluster));
            salida.add(cluster);
        }
        return salida;
    }

    /**
     * Nodes are ordered by visible label before being added, so members appear alphabetically.
     * List.sort is stable, so equal labels keep the component's traversal order.
     */
    private ResultadoClusterAnalitico crearClusterDesdeComponente(TipoClusterAnalitico tipo,
                                                                  Set<String> componente,
                                                                  Grafo grafo) {
        ResultadoClusterAnalitico cluster = new ResultadoClusterAnalitico();
        cluster.setTipo(tipo);
        List<String> nodos = new ArrayList<>(componente);
        nodos.sort(Comparator.comparing(grafo::etiqueta));
        for (String nodo : nodos) {
            Long idEntidad = grafo.idEntidad(nodo);
            // Nodes with a positive entity id are recorded as entities; any other node, in
            // practice a contact hub, is recorded only as a display member.
            if (idEntidad != null && idEntidad > 0L) {
                cluster.agregarEntidad(idEntidad, grafo.etiqueta(nodo));
            } else {
                cluster.agregarMiembro(grafo.etiqueta(nodo));
            }
        }
        return cluster;
    }

    /**
     * Derives a stable id from the cluster's kind, criteria, node keys, internal edges and event
     * ids. Every collection is sorted before hashing, so the same inputs give the same id
     * regardless of map or traversal order.
     */
    private String identificadorDeterministico(String prefijo,
                                               Set<String> componente,
                                               Grafo grafo,
                                               ResultadoClusterAnalitico cluster) {
        try {
            MessageDigest huella = MessageDigest.getInstance("SHA-256");
            // A fixed tag string is hashed first, scoping these digests to this id scheme.
            incorporarHuella(huella, "BELDELOR-CLUSTERS-7.5.1-V1");
            incorporarHuella(huella, cluster.getTipo().name());
            // The criteria text includes totals and the threshold, so changing the recurrence
            // minimum changes ids even when the membership stays the same.
            incorporarHuella(huella, cluster.getCriterios());

            List<String> nodos = new ArrayList<>(componente);
            // Keys sort as plain strings, so "E:10" precedes "E:2"; this is consistent across
            // runs, which is what the hash needs.
            Collections.sort(nodos);
            for (String nodo : nodos) {
                // The single-letter markers separate nodes, edges and events, so a value from one
                // section cannot be mistaken for another.
                incorporarHuella(huella, "N");
                incorporarHuella(huella, nodo);
            }

            List<String> aristas = new ArrayList<>();
            for (String origen : nodos) {
                for (String destino : grafo.adyacencias.getOrDefault(origen, new LinkedHashSet<String>())) {
                    // Each undirected edge is stored in both adjacency sets; keeping only origen <
                    // destino hashes it once. Edges leading outside the component are excluded.
                    if (componente.contains(destino) && origen.compareTo(destino) < 0) {
                        // Length prefixes keep edges unambiguous: without them, "E:1"+"E:23" and
                        // "E:12"+"E:3" would both read "E:1E:23".
                        aristas.add(origen.length() + ":" + origen + destino.length() + ":" + destino);
                    }
                }
            }
            Collections.sort(aristas);
            for (String arista : aristas) {
                incorporarHuella(huella, "A");
                incorporarHuella(huella, arista);
            }

            List<Integer> eventos = new ArrayList<>(cluster.getIdsEventos());
            Collections.sort(eventos);
            for (Integer idEvento : eventos) {
                incorporarHuella(huella, "G");
                incorporarHuella(huella, String.valueOf(idEvento));
            }

            byte[] sha = huella.digest();
            StringBuilder identificador = new StringBuilder(prefijo);
            char[] hex = "0123456789ABCDEF".toCharArray();
            // Only the first 16 of the 32 digest bytes are used, giving 32 uppercase hex
            // characters after the prefix. For example, byte 0xA7 appends "A7": the high nibble
            // comes from the unsigned shift, the low nibble from the mask.
            for (int i = 0; i < 16; i++) {
                identificador.append(hex[(sha[i] >>> 4) & 0x0F]);
                identificador.append(hex[sha[i] & 0x0F]);
            }
            return identificador.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every standard Java platform must provide SHA-256, so this is turned into an
            // unchecked exception rather than declared.
            throw new IllegalStateException("SHA-256 no disponible", ex);
        }
    }

    /**
     * Feeds one field as a 4-byte big-endian UTF-8 length followed by its bytes. Field boundaries
     * therefore affect the digest, and "AB" then "C" hashes differently from "A" then "BC".
     */
    private void incorporarHuella(MessageDigest huella, String valor) {
        byte[] datos = valor.getBytes(StandardCharsets.UTF_8);
        huella.update((byte) (datos.length >>> 24));
        huella.update((byte) (datos.length >>> 16));
        huella.update((byte) (datos.length >>> 8));
        huella.update((byte) datos.length);
        huella.update(datos);
    }

    /**
     * Adds up the five counters over every nexus whose endpoints are both in the set. It returns
     * all zeros for a null relational result or fewer than two ids.
     */
    private TotalesNexo sumarNexos(Set<Long> ids, ResultadoAnalisisRelacional relacional) {
        TotalesNexo total = new TotalesNexo();
        if (ids == null || ids.size() < 2 || relacional == null) {
            return total;
        }
        for (ResultadoNexoAnalitico nexo : relacional.getNexos()) {
            if (ids.contains(nexo.getIdEntidadA()) && ids.contains(nexo.getIdEntidadB())) {
                total.directas += nexo.getComunicacionesDirectas();
                total.contactosComunes += nexo.getContactosComunes();
                total.celdasComunes += nexo.getCeldasComunes();
                total.temporales += valor(nexo.getCoincidenciasTemporales());
                total.espacioTemporales += valor(nexo.getCoincidenciasEspacioTemporales());
            }
        }
        return total;
    }

    /**
     * Collects evidence events from direct relations between two members, plus events of contact
     * hubs that belong to this component.
     */
    private void agregarEventosRelacionales(ResultadoClusterAnalitico cluster,
                                            Set<String> componente,
                                            ResultadoAnalisisRelacional relacional) {
        if (cluster == null || relacional == null) {
            return;
        }
        Set<Long> ids = cluster.getIdsEntidades();
        for (ResultadoRelacionDirectaAnalitica relacion : relacional.getRelacionesDirectas()) {
            if (ids.contains(relacion.getIdEntidadA()) && ids.contains(relacion.getIdEntidadB())) {
                cluster.agregarIdsEventos(relacion.getIdsEventos());
            }
        }
        for (ResultadoContactoEntidadAnalitica contacto : relacional.getContactosComunes()) {
            // The hub key is rebuilt exactly as in construirRelacionales; any change to that key
            // format must be made in both places, or hub events stop matching.
            String nodo = PREFIJO_CONTACTO + normalizar(contacto.getClaveNormalizada());
            if (componente != null && componente.contains(nodo)) {
                cluster.agregarIdsEventos(contacto.getIdsEventos());
            }
        }
    }

    /**
     * Requests temporal coincidence events for every unordered pair of members. Four members give
     * 4·3/2 = 6 lookups, so the cost grows quadratically with cluster size.
     */
    private void agregarEventosTemporales(ResultadoClusterAnalitico cluster, ResultadoActividadCruzada actividad) {
        if (cluster == null || cluster.getIdsEntidades().size() < 2 || actividad == null) {
            return;
        }
        List<Long> ids = new ArrayList<>(cluster.getIdsEntidades());
        for (int i = 0; i < ids.size(); i++) {
            for (int j = i + 1; j < ids.size(); j++) {
                cluster.agregarIdsEventos(actividad.getIdsEventosCoincidenciasTemporales(ids.get(i), ids.get(j)));
            }
        }
    }

    /**
     * Gathers geographic evidence in two passes: recorded spatio-temporal coincidences between two
     * members, then raw events at cells seen by at least two members.
     */
    private void agregarEventosGeograficos(ResultadoClusterAnalitico cluster,
                                           List<EventoAnalitico> eventos,
                                           ResultadoActividadCruzada actividad) {
        if (cluster == null || cluster.getIdsEntidades().size() < 2) {
            return;
        }
        if (actividad != null) {
            for (ResultadoCoincidenciaAnalitica coincidencia : actividad.getCoincidenciasEspacioTemporales()) {
                if (cluster.getIdsEntidades().contains(coincidencia.getIdEntidadA())
                        && cluster.getIdsEntidades().contains(coincidencia.getIdEntidadB())) {
                    cluster.agregarIdEvento(coincidencia.getIdEventoA());
                    cluster.agregarIdEvento(coincidencia.getIdEventoB());
                }
            }
        }

        // Only events attributable to exactly one member and carrying a cell id are considered.
        Map<Long, List<Observacion>> porEntidad = construirObservacionesUnivocas(cluster.getIdsEntidades(), eventos, true);
        LinkedHashMap<String, LinkedHashSet<Long>> entidadesPorCelda = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Observacion>> entrada : porEntidad.entrySet()) {
            for (Observacion observacion : entrada.getValue()) {
                if (observacion.claveCelda.isEmpty()) {
                    continue;
                }
                entidadesPorCelda.computeIfAbsent(observacion.claveCelda, k -> new LinkedHashSet<>()).add(entrada.getKey());
            }
        }

        Set<String> celdasCompartidas = new LinkedHashSet<>();
        for (Map.Entry<String, LinkedHashSet<Long>> entrada : entidadesPorCelda.entrySet()) {
            // A cell counts as shared only when two distinct entities were observed there. For
            // example, if entities 1 and 2 both appear at cell X and entity 3 only at Y, then X is
            // shared and Y is not.
            if (entrada.getValue().size() >= 2) {
                celdasCompartidas.add(entrada.getKey());
            }
        }
        // Returns early when no cell is shared, since the second pass would add nothing.
        if (celdasCompartidas.isEmpty()) {
            return;
        }
        for (List<Observacion> lista : porEntidad.values()) {
            for (Observacion observacion : lista) {
                // Every observation at a shared cell is added, including all repeat visits by the
                // same entity.
                if (celdasCompartidas.contains(observacion.claveCelda)) {
                    cluster.agregarIdEvento(observacion.idEvento);
                }
            }
        }
    }

    /**
     * Returns a list for every requested id, empty if no event qualifies, so callers can iterate
     * without null checks.
     */
    private Map<Long, List<Observacion>> construirObservacionesUnivocas(Set<Long> idsEntidades,
                                                                       List<EventoAnalitico> eventos,
                                                                       boolean exigirCelda) {
        LinkedHashMap<Long, List<Observacion>> salida = new LinkedHashMap<>();
        for (Long id : idsEntidades) {
            salida.put(id, new ArrayList<Observacion>());
        }
        if (eventos == null) {
            return salida;
        }
        for (EventoAnalitico evento : eventos) {
            if (evento == null || evento.getEvento() == null) {
                continue;
            }
            LocalDateTime momento = evento.getInicioTemporal();
            if (momento == null) {
                continue;
            }
            LinkedHashSet<Long> relacionadas = new LinkedHashSet<>();
            for (Long id : evento.getIdsAbonadosRelacionados()) {
                if (id != null && idsEntidades.contains(id)) {
                    relacionadas.add(id);
                }
            }
            // Events linked to zero members, or to two or more, are skipped; a communication
            // between two cluster members is therefore never counted here as one entity's
            // observation.
            if (relacionadas.size() != 1) {
                continue;
            }
            EventoCelda fila = evento.getEvento();
            String celda = normalizar(fila.getIdCelda());
            // When a cell is required, events whose cell id is blank after trimming are dropped;
            // otherwise they are kept with an empty key.
            if (exigirCelda && celda.isEmpty()) {
                continue;
            }
            Observacion observacion = new Observacion();
            observacion.idEvento = fila.getIdEvento();
            observacion.momento = momento;
            observacion.claveCelda = celda;
            salida.get(relacionadas.iterator().next()).add(observacion);
        }
        for (List<Observacion> lista : salida.values()) {
            // Observations are sorted chronologically, with ties broken by event id and null ids
            // placed last through Integer.MAX_VALUE.
            lista.sort(Comparator.comparing((Observacion observacion) -> observacion.momento)
                    .thenComparingInt(observacion -> observacion.idEvento == null
                            ? Integer.MAX_VALUE
                            : observacion.idEvento));
        }
        return salida;
    }

    /**
     * Clamps a nullable counter to zero or more, so absent or negative figures never lower the
     * sums.
     */
    private int valor(Integer valor) {
        return valor == null ? 0 : Math.max(0, valor);
    }

    private String nodoEntidad(long idEntidad) {
        return PREFIJO_ENTIDAD + idEntidad;
    }

    /**
     * Null becomes the empty string, and Locale.ROOT keeps upper-casing independent of the default
     * locale; for example, " ab1 " becomes "AB1".
     */
    private String normalizar(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Mutable accumulators filled by sumarNexos. They are plain int fields, so very large sums
     * would wrap around.
     */
    private static final class TotalesNexo {
        private int directas;
        private int contactosComunes;
        private int celdasComunes;
        private int temporales;
        private int espacioTemporales;
    }

    /**
     * One event attributed to a single entity: its id, its start time and its normalized cell key.
     */
    private static final class Observacion {
        private Integer idEvento;
        private LocalDateTime momento;
        private String claveCelda;
    }

    /**
     * Graph vertex: the label is trimmed and never null, and idEntidad is null for contact hubs.
     */
    private static final class Nodo {
        private final String clave;
        private final String etiqueta;
        private final Long idEntidad;

        private Nodo(String clave, String etiqueta, Long idEntidad) {
            this.clave = clave;
            this.etiqueta = etiqueta == null ? "" : etiqueta.trim();
            this.idEntidad = idEntidad;
        }
    }

    /**
     * Undirected graph whose linked maps keep insertion order, so component discovery and the
     * order of its members are repeatable.
     */
    private static final class Grafo {
        private final LinkedHashMap<String, Nodo> nodos = new LinkedHashMap<>();
        private final LinkedHashMap<String, LinkedHashSet<String>> adyacencias = new LinkedHashMap<>();

        private void agregarNodo(String clave, String etiqueta, Long idEntidad) {
            if (clave == null || clave.trim().isEmpty()) {
                return;
            }
            // The first registration of a key wins, and a later call with a different label or id
            // is ignored.
            nodos.putIfAbsent(clave, new Nodo(clave, etiqueta, idEntidad));
            adyacencias.computeIfAbsent(clave, k -> new LinkedHashSet<>());
        }

        private void conectar(String a, String b) {
            // Self-loops and edges to unregistered nodes are silently dropped. Adjacency sets
            // absorb repeated edges, and every edge is added in both directions, which keeps the
            // graph symmetric.
            if (a == null || b == null || a.equals(b) || !nodos.containsKey(a) || !nodos.containsKey(b)) {
                return;
            }
            adyacencias.get(a).add(b);
            adyacencias.get(b).add(a);
        }

        private String etiqueta(String clave) {
            Nodo nodo = nodos.get(clave);
            // An unknown key falls back to itself as its label.
            return nodo == null ? clave : nodo.etiqueta;
        }

        private Long idEntidad(String clave) {
            Nodo nodo = nodos.get(clave);
            return nodo == null ? null : nodo.idEntidad;
        }

        /**
         * Breadth-first search from each unvisited node that has at least one edge; isolated nodes
         * never start a component.
         */
        private List<Set<String>> componentesConMinimoEntidades(int minimo) {
            List<Set<String>> salida = new ArrayList<>();
            LinkedHashSet<String> visitados = new LinkedHashSet<>();
            for (String inicio : nodos.keySet()) {
                if (visitados.contains(inicio) || adyacencias.getOrDefault(inicio, new LinkedHashSet<String>()).isEmpty()) {
                    continue;
                }
                LinkedHashSet<String> componente = new LinkedHashSet<>();
                Deque<String> pendientes = new ArrayDeque<>();
                pendientes.add(inicio);
                // Nodes are marked visited when enqueued, not when dequeued, so no node is queued
                // twice and each node ends up in exactly one component.
                visitados.add(inicio);
                int entidades = 0;
                while (!pendientes.isEmpty()) {
                    String actual = pendientes.removeFirst();
                    componente.add(actual);
                    Nodo nodo = nodos.get(actual);
                    // Only nodes with a positive entity id count toward the minimum; contact hubs
                    // are kept in the component but not counted.
                    if (nodo != null && nodo.idEntidad != null && nodo.idEntidad > 0L) {
                        entidades++;
                    }
                    for (String vecino : adyacencias.getOrDefault(actual, new LinkedHashSet<String>())) {
                        if (visitados.add(vecino)) {
                            pendientes.addLast(vecino);
                        }
                    }
                }
                // Components below the minimum are discarded, but their nodes stay visited, so
                // they are never revisited from another starting node.
                if (entidades >= minimo) {
                    salida.add(componente);
                }
            }
            return salida;
        }
    }
}
