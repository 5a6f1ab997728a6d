/*
 * Builds one entity network from results the analysis already holds, in three stages. First, each
 * source family is folded into unordered pairs keyed by canonical entity key. Each pair keeps
 * per-family counters, an edge object, the exact queries behind it and up to twenty evidence
 * records. Shared technical identities and common direct contacts are then derived from the nodes
 * and pairs already gathered. Second, the pairs are ranked into capped lists of edges and links,
 * and the nodes are chosen from them and ordered. Third, a capped square matrix is filled from the
 * same pair map; all working state lives in maps local to one call of construir.
 */
package Servicios;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEntreEntidadesUnificada;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoEntidadObservadaUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoMatrizRelacionalUnificada;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.ResultadoSucesionTemporalUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoVinculoRedUnificada;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Red multirrelacional del análisis unificado: une en un único grafo las relaciones que los
 * módulos ya calcularon (comunicación directa, celdas comunes históricas, coincidencias
 * espacio-temporales, coincidencias temporales, sucesiones, movilidad correlacionada e
 * identidad técnica compartida) sin volver a consultar la base. Cada familia conserva su
 * propia cantidad y su consulta documental exacta; ninguna se suma a otra.
 */
public final class ServicioRedMultirrelacionalUnificada {

    /**
     * Caps on the returned lists. Totals are still counted past them, and the result is flagged as
     * truncated when nodes, edges or links are cut.
     */
    private static final int MAX_NODOS = 500;
    private static final int MAX_ARISTAS = 3000;
    private static final int MAX_NEXOS = 3000;
    /**
     * Side of the matrix: only the first 60 nodes in final node order get a row and a column.
     */
    private static final int MAX_MATRIZ = 60;
    /**
     * Shared by all families of one pair. The families folded in first fill it first, so
     * direct-communication evidence takes precedence over later families.
     */
    private static final int MAX_EVIDENCIAS = 20;
    /** Contacts with more neighbours than this are only paired over their first neighbours. */
    private static final int MAX_VECINOS_CONTACTO = 60;
    /**
     * Limits how many common contacts a pair remembers by name, and so how many contact queries
     * its link carries. The contactosComunes counter keeps counting past it.
     */
    private static final int MAX_CONSULTAS_CONTACTOS_NEXO = 25;

    /**
     * Used by canon only when an entity has no explicit key.
     */
    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

    /**
     * Returns an empty result for null input. Entities are folded in before any relation so that
     * their labels win over the visible text of relations. Common contacts are derived after all
     * families, because they read the completed directas counters.
     */
    public ResultadoRedMultirrelacionalUnificada construir(ResultadoAnalisisUnificado resultado) {
        ResultadoRedMultirrelacionalUnificada salida = new ResultadoRedMultirrelacionalUnificada();
        if (resultado == null) return salida;

        LinkedHashMap<String, NodoAcumulado> nodos = new LinkedHashMap<>();
        LinkedHashMap<String, ParAcumulado> pares = new LinkedHashMap<>();
        ResultadoRelacionalUnificado relacional = resultado.getRelacional();
        ResultadoEspacialMovilidadUnificado espacial = resultado.getEspacialMovilidad();
        ResultadoActividadTemporalUnificada temporal = resultado.getActividadTemporalCruzada();
        // Minutes become seconds with a floor of one minute: 5 gives 300, 0 gives 60, and a
        // missing configuration gives 600. Only the fallback temporal-coincidence query uses it.
        long ventanaSegundos = resultado.getConfiguracion() == null ? 600L
                : Math.max(60L, resultado.getConfiguracion().getVentanaTemporalMinutos() * 60L);

        if (relacional != null) {
            // The same key seen twice keeps the first non-empty label and ORs the presence flags.
            for (ResultadoEntidadObservadaUnificada e : relacional.getEntidades()) {
                if (e == null) continue;
                String clave = canon(e.getClaveNormalizada(), e.getNumeroVisible());
                if (clave.isEmpty()) continue;
                NodoAcumulado n = nodo(nodos, clave, etiqueta(e));
                n.abonadoConocido |= e.esAbonadoSeleccionado();
                n.general |= e.getRegistrosLlamadasSmsGprs() > 0L;
                n.otras |= e.getRegistrosOtrasFuentes() > 0L;
                // Keeps the larger appearance count rather than adding, so a repeated entity is
                // not counted twice.
                n.registros = Math.max(n.registros, e.getApariciones());
            }
            for (ResultadoRelacionDirectaUnificada r : relacional.getRelacionesDirectas()) {
                // Relations with no records add nothing, not even an empty pair.
                if (r == null || r.getRegistros() <= 0L) continue;
                ParAcumulado p = par(pares, nodos, r.getClaveA(), r.getEntidadA(), r.getClaveB(), r.getEntidadB());
                if (p == null) continue;
                // Reuses the query already attached to the relation; a direct-pair query is built
                // only when there is none.
                ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(r);
                if (q == null) {
                    q = ConsultaReferenciasContextualesAnaliticas.parDirecto(r.getClaveA(), r.getClaveB(),
                            "RED relacional · comunicación directa · " + p.visibleA + " / " + p.visibleB);
                }
                // The directas counter feeds the common-contact derivation and the matrix,
                // separately from the edge weight.
                p.directas += r.getRegistros();
                p.sumar(TipoVinculoRedUnificada.COMUNICACION_DIRECTA, r.getRegistros(), q, "Comunicación directa",
                        r.getPrimera(), r.getUltima(), r.getEvidenciasMuestra());
            }
        }

        if (espacial != null) {
            for (ResultadoCoincidenciaEspacialUnificada c : espacial.getCoincidenciasEspacialesHistoricas()) {
                if (c == null || c.getOcurrencias() <= 0L) continue;
                ParAcumulado p = par(pares, nodos, c.getClaveA(), c.getEntidadA(), c.getClaveB(), c.getEntidadB());
                if (p == null) continue;
                // Any type other than overlapping coverage counts as a shared cell, a null type
                // included. Overlapping coverage adds to the edge only and to no indicator
                // counter, so a pair with only that yields an edge but no link.
                boolean misma = c.getTipo() != TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS;
                if (misma) p.celdasComunes += c.getOcurrencias();
                p.sumar(misma ? TipoVinculoRedUnificada.MISMA_CELDA : TipoVinculoRedUnificada.COBERTURA_SUPERPUESTA,
                        c.getOcurrencias(), consultaEspacial(c, true), misma ? "Celdas comunes" : "Coberturas superpuestas",
                        c.getPrimera(), c.getUltima(), c.getEvidenciasMuestra());
            }
            // Time-bounded coincidences are kept apart from historic ones in their own counter,
            // even for the same pair.
            for (ResultadoCoincidenciaEspacialUnificada c : espacial.getCoincidencias()) {
                if (c == null || c.getOcurrencias() <= 0L) continue;
                ParAcumulado p = par(pares, nodos, c.getClaveA(), c.getEntidadA(), c.getClaveB(), c.getEntidadB());
                if (p == null) continue;
                p.espacioTemporales += c.getOcurrencias();
                p.sumar(TipoVinculoRedUnificada.COINCIDENCIA_ESPACIO_TEMPORAL, c.getOcurrencias(),
                        consultaEspacial(c, false), "Coincidencias espacio-temporales",
                        c.getPrimera(), c.getUltima(), c.getEvidenciasMuestra());
            }
        }

        if (temporal != null) {
            for (ResultadoCoincidenciaEntreEntidadesUnificada c : temporal.getCoincidenciasEntreEntidades()) {
                // Counts independent episodes, not raw records.
                if (c == null || c.getEpisodios() <= 0L) continue;
                ParAcumulado p = par(pares, nodos, c.getClaveA(), c.getEntidadA(), c.getClaveB(), c.getEntidadB());
                if (p == null) continue;
                ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(c);
                if (q == null) {
                    q = ConsultaReferenciasContextualesAnaliticas.coincidenciaEntidadesTemporalExacta(
                            "Coincidencia temporal · " + p.visibleA + " / " + p.visibleB,
                            c.getEpisodios() + " episodio(s) temporales independientes",
                            c.getClaveA(), c.getClaveB(), ventanaSegundos);
                }
                p.temporales += c.getEpisodios();
                p.sumar(TipoVinculoRedUnificada.COINCIDENCIA_TEMPORAL, c.getEpisodios(), q, "Coincidencias temporales",
                        c.getPrimera(), c.getUltima(), c.getEvidenciasMuestra());
            }
            for (ResultadoSucesionTemporalUnificada s : temporal.getSucesiones()) {
                if (s == null || s.getOcurrencias() <= 0L) continue;
                // Successions carry no keys, so both ends are canonised from visible text. The
                // order inside the pair is by key, not by precedence.
                ParAcumulado p = par(pares, nodos, "", s.getPrecedente(), "", s.getSiguiente());
                if (p == null) continue;
                p.sucesiones += s.getOcurrencias();
                String precedente = canon("", s.getPrecedente());
                // Direction is recovered with the same canonisation. Example: precedent "B" and
                // follower "A" give a pair with claveA "A", so the precedent does not match and
                // the count goes to sucesionesBA.
                if (precedente.equals(p.claveA)) p.sucesionesAB += s.getOcurrencias();
                else p.sucesionesBA += s.getOcurrencias();
                // The attached query may be null; agregarConsulta then drops it and only the count
                // is kept.
                p.sumar(TipoVinculoRedUnificada.SUCESION_TEMPORAL, s.getOcurrencias(),
                        ContextoConsultaReferenciasResultadoAnalitico.obtener(s), "Sucesiones temporales",
                        s.getPrimera(), s.getUltima(), s.getEvidenciasMuestra());
            }
        }

        if (resultado.getPatronesCompuestos() != null) {
            for (ResultadoMovilidadConjuntaUnificada m : resultado.getPatronesCompuestos().getMovilidadesConjuntas()) {
                // Episodes with no coincidence add nothing, so a pair is never created for them.
                if (m == null || m.getEpisodiosCoincidentes() <= 0L) continue;
                ParAcumulado p = par(pares, nodos, m.getClaveA(), m.getEntidadA(), m.getClaveB(), m.getEntidadB());
                if (p == null) continue;
                p.movilidad += m.getEpisodiosCoincidentes();
                p.sumar(TipoVinculoRedUnificada.MOVILIDAD_CORRELACIONADA, m.getEpisodiosCoincidentes(),
                        ContextoConsultaReferenciasResultadoAnalitico.obtener(m), "Movilidad correlacionada",
                        m.getPrimera(), m.getUltima(), m.getEvidenciasMuestra());
            }
        }

        // Runs before contact derivation, although the latter reads only directas.
        incorporarIdentidadTecnica(resultado.getIdentidadTecnica(), pares, nodos);
        incorporarContactosComunes(pares, nodos);

        // Edges: every pair with at least one typed link. Heaviest first.
        List<ParAcumulado> todos = new ArrayList<>(pares.values());
        // List.sort is stable, so pairs tied on both keys keep the order in which they were first
        // met in the pair map.
        todos.sort(Comparator.comparingLong(ParAcumulado::pesoAristas).reversed()
                .thenComparing(Comparator.comparingLong(ParAcumulado::indicadores).reversed()));
        List<AristaRedAnaliticaUnificada> aristas = new ArrayList<>();
        long aristasTotales = 0L;
        LinkedHashMap<String, LinkedHashSet<String>> vecinos = new LinkedHashMap<>();
        for (ParAcumulado p : todos) {
            // Pairs linked only by common contacts never call sumar, so they add nothing to their
            // edge and are skipped here, though they still produce links.
            if (p.arista.getTiposVinculo() == 0) continue;
            aristasTotales++;
            // Degree counts every edge, including those past MAX_ARISTAS, but never contact-only
            // pairs.
            vecinos.computeIfAbsent(p.claveA, k -> new LinkedHashSet<>()).add(p.claveB);
            vecinos.computeIfAbsent(p.claveB, k -> new LinkedHashSet<>()).add(p.claveA);
            if (aristas.size() < MAX_ARISTAS) aristas.add(p.arista);
        }

        // Links: every pair with any indicator, common contacts included.
        todos.sort(Comparator.comparingLong(ParAcumulado::indicadores).reversed());
        List<ResultadoNexoMultirrelacionalUnificado> nexos = new ArrayList<>();
        for (ParAcumulado p : todos) {
            if (p.indicadores() <= 0L) continue;
            // The list is sorted, so stopping at the cap keeps the strongest links.
            if (nexos.size() >= MAX_NEXOS) break;
            nexos.add(p.construirNexo());
        }

        // Nodes: known subscribers and every entity that takes part in a link.
        LinkedHashSet<String> claves = new LinkedHashSet<>();
        // Known subscribers are always candidates, even with no link at all.
        for (NodoAcumulado n : nodos.values()) if (n.abonadoConocido) claves.add(n.clave);
        // Ends of pairs with an edge but no indicator, such as coverage overlap only, are not
        // added here.
        for (ParAcumulado p : todos) {
            if (p.indicadores() <= 0L) continue;
            claves.add(p.claveA);
            claves.add(p.claveB);
        }
        List<NodoRedAnaliticaUnificada> listaNodos = new ArrayList<>();
        for (String clave : claves) {
            // Every key here came from the node map, so this never skips in practice.
            NodoAcumulado n = nodos.get(clave);
            if (n == null) continue;
            NodoRedAnaliticaUnificada nodo = new NodoRedAnaliticaUnificada();
            nodo.setClave(n.clave);
            nodo.setEtiqueta(n.etiqueta.isEmpty() ? n.clave : n.etiqueta);
            nodo.setAbonadoConocido(n.abonadoConocido);
            nodo.setPresenteEnGeneral(n.general);
            nodo.setPresenteEnOtrasFuentes(n.otras);
            nodo.setRegistros(n.registros);
            // Entities with no edge get degree 0.
            nodo.setGrado(vecinos.getOrDefault(n.clave, new LinkedHashSet<>()).size());
            listaNodos.add(nodo);
        }
        // Known subscribers first, then by descending degree, then by descending record count. The
        // cap below therefore drops the least connected unknown entities.
        listaNodos.sort(Comparator.comparing(NodoRedAnaliticaUnificada::isAbonadoConocido).reversed()
                .thenComparing(Comparator.comparingInt(NodoRedAnaliticaUnificada::getGrado).reversed())
                .thenComparing(Comparator.comparingLong(NodoRedAnaliticaUnificada::getRegistros).reversed()));
        long nodosTotales = listaNodos.size();
        // Copies the sublist so the result does not hold a view of the larger list.
        if (listaNodos.size() > MAX_NODOS) listaNodos = new ArrayList<>(listaNodos.subList(0, MAX_NODOS));

        salida.setNodos(listaNodos);
        salida.setAristas(aristas);
        salida.setNexos(nexos);
        salida.setNodosTotales(nodosTotales);
        salida.setAristasTotales(aristasTotales);
        // Any of the three caps cutting something marks the whole network as truncated.
        salida.setRedTruncada(nodosTotales > listaNodos.size() || aristasTotales > aristas.size()
                || nexos.size() < contarNexos(todos));
        // Receives the already capped node list, so its first 60 follow the node ordering above.
        salida.setMatriz(construirMatriz(listaNodos, pares, relacional != null, espacial != null, temporal));
        return salida;
    }

    /**
     * Entities that share one technical value are linked pairwise; the count is the number of
     * shared values. Groups are paired over their first members only (25, or 12 for IP), as the
     * documentary basis of the network does.
     */
    private void incorporarIdentidadTecnica(ResultadoIdentidadTecnicaUnificada tecnica,
                                            Map<String, ParAcumulado> pares,
                                            Map<String, NodoAcumulado> nodos) {
        // Values are grouped by type and value; a value shared by one entity only forms no pair.
        if (tecnica == null) return;
        LinkedHashMap<String, List<ResultadoVinculoIdentidadTecnicaUnificada>> grupos = new LinkedHashMap<>();
        for (ResultadoVinculoIdentidadTecnicaUnificada v : tecnica.getVinculos()) {
            // Blank values are rejected after trimming, but the group key uses the raw value, so
            // surrounding spaces still separate groups.
            if (v == null || v.getTipo() == null || limpiar(v.getValorTecnico()).isEmpty()) continue;
            grupos.computeIfAbsent(v.getTipo().name() + "|" + v.getValorTecnico(), k -> new ArrayList<>()).add(v);
        }
        for (List<ResultadoVinculoIdentidadTecnicaUnificada> grupo : grupos.values()) {
            if (grupo.size() < 2) continue;
            TipoIdentidadTecnicaUnificada tipo = grupo.get(0).getTipo();
            // Any type other than IMSI or IP is treated as a shared IMEI.
            TipoVinculoRedUnificada vinculo = tipo == TipoIdentidadTecnicaUnificada.IMSI
                    ? TipoVinculoRedUnificada.IMSI_COMPARTIDO
                    : tipo == TipoIdentidadTecnicaUnificada.IP
                    ? TipoVinculoRedUnificada.IP_COMPARTIDA
                    : TipoVinculoRedUnificada.IMEI_COMPARTIDO;
            // Example: 30 entities sharing one IMEI pair their first 25, giving 25·24/2 = 300
            // pairs. Twenty sharing one IP pair their first 12, giving 66 pairs.
            int limite = Math.min(tipo == TipoIdentidadTecnicaUnificada.IP ? 12 : 25, grupo.size());
            for (int i = 0; i < limite; i++) {
                ResultadoVinculoIdentidadTecnicaUnificada a = grupo.get(i);
                for (int j = i + 1; j < limite; j++) {
                    ResultadoVinculoIdentidadTecnicaUnificada b = grupo.get(j);
                    ParAcumulado p = par(pares, nodos, a.getClaveEntidad(), a.getEntidadVisible(),
                            b.getClaveEntidad(), b.getEntidadVisible());
                    if (p == null) continue;
                    // Each shared value adds exactly 1 to the pair, whatever its record counts.
                    p.identidades++;
                    String tipoVisible = tipo.getTextoVisible();
                    // The count, dates and evidence of end a go through sumar. End b adds its own
                    // query, dates and evidence without adding to the count again.
                    p.sumar(vinculo, 1L, ConsultaReferenciasContextualesAnaliticas.vinculoTecnico(
                                    a.getClaveEntidad(), tipoVisible, a.getValorTecnico()), vinculo.getTextoVisible(),
                            a.getPrimera(), a.getUltima(), a.getEvidenciasMuestra());
                    p.agregarConsulta(vinculo, ConsultaReferenciasContextualesAnaliticas.vinculoTecnico(
                            b.getClaveEntidad(), tipoVisible, b.getValorTecnico()), vinculo.getTextoVisible());
                    p.fechas(b.getPrimera(), b.getUltima());
                    p.evidencias(b.getEvidenciasMuestra());
                }
            }
        }
    }

    /**
     * A contact C is common to X and Y when both communicate directly with C. When the analysis
     * has selected subscribers, only pairs of them are linked this way; otherwise any pair of
     * entities is.
     */
    private void incorporarContactosComunes(Map<String, ParAcumulado> pares, Map<String, NodoAcumulado> nodos) {
        // The neighbour map is built in its own pass because par below adds new pairs. Iterating
        // the pair map while adding to it would fail.
        LinkedHashMap<String, LinkedHashSet<String>> vecinos = new LinkedHashMap<>();
        for (ParAcumulado p : pares.values()) {
            if (p.directas <= 0L) continue;
            vecinos.computeIfAbsent(p.claveA, k -> new LinkedHashSet<>()).add(p.claveB);
            vecinos.computeIfAbsent(p.claveB, k -> new LinkedHashSet<>()).add(p.claveA);
        }
        boolean hayConocidos = false;
        // True when any entity is a selected subscriber, including those created only by
        // relations.
        for (NodoAcumulado n : nodos.values()) hayConocidos |= n.abonadoConocido;
        for (Map.Entry<String, LinkedHashSet<String>> e : vecinos.entrySet()) {
            String contacto = e.getKey();
            List<String> extremos = new ArrayList<>();
            for (String v : e.getValue()) {
                // Every neighbour key came from a pair, and par always creates both nodes, so the
                // lookup is not null.
                if (hayConocidos && !nodos.get(v).abonadoConocido) continue;
                extremos.add(v);
                // Known neighbours are filtered before counting, so the cap applies to those kept.
                if (extremos.size() >= MAX_VECINOS_CONTACTO) break;
            }
            // Example: a contact with neighbours X, Y and Z adds 1 to each of XY, XZ and YZ. Sixty
            // neighbours give at most 1770 pairs per contact.
            for (int i = 0; i < extremos.size(); i++) {
                for (int j = i + 1; j < extremos.size(); j++) {
                    NodoAcumulado x = nodos.get(extremos.get(i));
                    NodoAcumulado y = nodos.get(extremos.get(j));
                    ParAcumulado p = par(pares, nodos, x.clave, x.etiqueta, y.clave, y.etiqueta);
                    if (p == null) continue;
                    // Counts contacts, not records. A pair sharing three contacts reads 3.
                    p.contactosComunes++;
                    if (p.contactos.size() < MAX_CONSULTAS_CONTACTOS_NEXO) p.contactos.add(contacto);
                }
            }
        }
    }

    /**
     * Square matrix over the first MAX_MATRIZ nodes. A metric is enabled only when its family was
     * calculated, so an absent family reads "no disponible" rather than zero. Successions are the
     * only directional metric: row = precedent, column = follower.
     */
    private ResultadoMatrizRelacionalUnificada construirMatriz(List<NodoRedAnaliticaUnificada> nodos,
                                                               Map<String, ParAcumulado> pares,
                                                               boolean relacional, boolean espacial,
                                                               ResultadoActividadTemporalUnificada temporal) {
        // Builds the matrix described above from the pair map, so pairs missing from the returned
        // link list can still fill cells.
        ResultadoMatrizRelacionalUnificada m = new ResultadoMatrizRelacionalUnificada();
        List<String> claves = new ArrayList<>();
        List<String> etiquetas = new ArrayList<>();
        for (NodoRedAnaliticaUnificada n : nodos) {
            if (claves.size() >= MAX_MATRIZ) break;
            claves.add(n.getClave());
            etiquetas.add(n.getEtiqueta());
        }
        m.setEntidades(claves, etiquetas);
        // This is the size of the list received, itself already capped at MAX_NODOS.
        m.setEntidadesTotales(nodos.size());
        m.setTruncada(nodos.size() > claves.size());
        // Common contacts derive only from direct communication, so they are enabled with the
        // relational family.
        if (relacional) {
            m.habilitar(MetricaMatrizRelacional.COMUNICACIONES_DIRECTAS);
            m.habilitar(MetricaMatrizRelacional.CONTACTOS_COMUNES);
        }
        if (espacial) {
            m.habilitar(MetricaMatrizRelacional.CELDAS_COMUNES);
            m.habilitar(MetricaMatrizRelacional.COINCIDENCIAS_ESPACIO_TEMPORALES);
        }
        // Successions are enabled whenever the temporal family exists. Temporal coincidences also
        // need their own calculated flag.
        if (temporal != null) {
            if (temporal.isCoincidenciasEntreEntidadesCalculadas()) {
                m.habilitar(MetricaMatrizRelacional.COINCIDENCIAS_TEMPORALES);
            }
            m.habilitar(MetricaMatrizRelacional.SUCESIONES);
        }
        Map<String, Integer> indice = new LinkedHashMap<>();
        for (int i = 0; i < claves.size(); i++) indice.put(claves.get(i), i);
        for (ParAcumulado p : pares.values()) {
            Integer a = indice.get(p.claveA);
            Integer b = indice.get(p.claveB);
            // Pairs with either end outside the first 60 nodes leave no cell.
            if (a == null || b == null) continue;
            simetrica(m, MetricaMatrizRelacional.COMUNICACIONES_DIRECTAS, a, b, p.directas);
            simetrica(m, MetricaMatrizRelacional.CONTACTOS_COMUNES, a, b, p.contactosComunes);
            simetrica(m, MetricaMatrizRelacional.CELDAS_COMUNES, a, b, p.celdasComunes);
            simetrica(m, MetricaMatrizRelacional.COINCIDENCIAS_TEMPORALES, a, b, p.temporales);
            simetrica(m, MetricaMatrizRelacional.COINCIDENCIAS_ESPACIO_TEMPORALES, a, b, p.espacioTemporales);
            // Row A, column B holds the times A preceded B; the mirrored cell holds the reverse
            // count.
            m.set(MetricaMatrizRelacional.SUCESIONES, a, b, p.sucesionesAB);
            m.set(MetricaMatrizRelacional.SUCESIONES, b, a, p.sucesionesBA);
        }
        return m;
    }

    /**
     * Writes the same value into both mirrored cells of an undirected metric.
     */
    private static void simetrica(ResultadoMatrizRelacionalUnificada m, MetricaMatrizRelacional metrica,
                                  int a, int b, long valor) {
        m.set(metrica, a, b, valor);
        m.set(metrica, b, a, valor);
    }

    /**
     * Counts every pair that would yield a link, ignoring MAX_NEXOS, so construir can tell whether
     * the link list was cut.
     */
    private static long contarNexos(List<ParAcumulado> pares) {
        long n = 0L;
        for (ParAcumulado p : pares) if (p.indicadores() > 0L) n++;
        return n;
    }

    /**
     * Prefers the query already attached to the coincidence. Otherwise it builds an exact spatial
     * query from its keys, type, window and historic flag, with an empty type text when the type
     * is null.
     */
    private ConsultaReferenciasContextualesAnaliticas consultaEspacial(ResultadoCoincidenciaEspacialUnificada c,
                                                                       boolean historica) {
        ConsultaReferenciasContextualesAnaliticas q = ContextoConsultaReferenciasResultadoAnalitico.obtener(c);
        if (q != null) return q;
        return ConsultaReferenciasContextualesAnaliticas.coincidenciaEspacialExacta(
                (historica ? "Coincidencia espacial histórica · " : "Coincidencia espacio-temporal · ")
                        + c.getEntidadesVisible(),
                c.getOcurrencias() + " ocurrencia(s) · " + (c.getTipo() == null ? "" : c.getTipo().getTextoVisible()),
                c.getClaveA(), c.getClaveB(), c.getTipo(), historica, c.getPrimera(), c.getUltima());
    }

    /**
     * Pairs are unordered: A/B and B/A accumulate in one pair. A pair of an entity with itself, or
     * with a blank key, is ignored.
     */
    private ParAcumulado par(Map<String, ParAcumulado> pares, Map<String, NodoAcumulado> nodos,
                             String claveA, String visibleA, String claveB, String visibleB) {
        // Both ends go through canon, so an explicit key and a visible number for the same entity
        // meet only if they canonise alike.
        String a = canon(claveA, visibleA);
        String b = canon(claveB, visibleB);
        // Rejected pairs create no nodes.
        if (a.isEmpty() || b.isEmpty() || a.equals(b)) return null;
        NodoAcumulado na = nodo(nodos, a, limpiar(visibleA));
        NodoAcumulado nb = nodo(nodos, b, limpiar(visibleB));
        // Orders the ends by key so that A/B and B/A map to one entry. Example: "B" and "A" swap,
        // giving the key "A", separator, "B".
        if (a.compareTo(b) > 0) {
            NodoAcumulado t = na; na = nb; nb = t;
        }
        final NodoAcumulado x = na;
        final NodoAcumulado y = nb;
        // A control character separates the keys, so no ordinary key text can make two different
        // pairs collide.
        return pares.computeIfAbsent(x.clave + "\u001F" + y.clave, k -> new ParAcumulado(x, y));
    }

    /**
     * The constructor reference receives the key. A label is set only while the node has none, so
     * the first non-empty label is kept.
     */
    private static NodoAcumulado nodo(Map<String, NodoAcumulado> nodos, String clave, String etiqueta) {
        NodoAcumulado n = nodos.computeIfAbsent(clave, NodoAcumulado::new);
        if (n.etiqueta.isEmpty()) n.etiqueta = limpiar(etiqueta);
        return n;
    }

    /**
     * Falls back to the visible number when there is no label; both are trimmed.
     */
    private static String etiqueta(ResultadoEntidadObservadaUnificada e) {
        String etiqueta = limpiar(e.getEtiquetaVisible());
        return etiqueta.isEmpty() ? limpiar(e.getNumeroVisible()) : etiqueta;
    }

    /**
     * The explicit key wins, upper-cased; without one the visible number is normalised, and
     * failing that the visible text is used as is, upper-cased.
     */
    private String canon(String clave, String visible) {
        // Example: the key " abc " gives "ABC". With a blank key the visible text is normalised,
        // and when normalisation yields nothing the trimmed text is upper-cased as it is.
        String c = limpiar(clave);
        if (!c.isEmpty()) return c.toUpperCase(Locale.ROOT);
        String normalizado = normalizador.normalizar(limpiar(visible));
        if (!normalizado.isEmpty()) return normalizado.toUpperCase(Locale.ROOT);
        return limpiar(visible).toUpperCase(Locale.ROOT);
    }

    /**
     * Maps null to an empty string so callers can test isEmpty without null checks.
     */
    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * One node per canonical key, accumulating facts from every family.
     */
    private static final class NodoAcumulado {
        final String clave;
        String etiqueta = "";
        boolean abonadoConocido;
        boolean general;
        boolean otras;
        /**
         * Largest appearance count reported for this key; zero for entities met only in relations.
         */
        long registros;

        NodoAcumulado(String clave) {
            this.clave = clave;
        }
    }

    /**
     * One per unordered pair, with claveA ordering before claveB by String.compareTo.
     */
    private static final class ParAcumulado {
        final String claveA;
        final String claveB;
        final String visibleA;
        /**
         * Fixed at construction from the labels the nodes then had. A label set later does not
         * reach the pair.
         */
        final String visibleB;
        final AristaRedAnaliticaUnificada arista = new AristaRedAnaliticaUnificada();
        /**
         * The two maps share keys and insertion order, so their values form parallel lists in
         * construirNexo.
         */
        final LinkedHashMap<String, ConsultaReferenciasContextualesAnaliticas> consultas = new LinkedHashMap<>();
        final LinkedHashMap<String, String> gruposConsultas = new LinkedHashMap<>();
        final List<String> contactos = new ArrayList<>();
        final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();
        long directas;
        long contactosComunes;
        long celdasComunes;
        long temporales;
        long espacioTemporales;
        long sucesiones;
        /**
         * Times A preceded B. sucesionesBA holds the reverse, and both add up to sucesiones.
         */
        long sucesionesAB;
        long sucesionesBA;
        long identidades;
        long movilidad;

        ParAcumulado(NodoAcumulado a, NodoAcumulado b) {
            claveA = a.clave;
            claveB = b.clave;
            visibleA = a.etiqueta.isEmpty() ? a.clave : a.etiqueta;
            visibleB = b.etiqueta.isEmpty() ? b.clave : b.etiqueta;
            arista.setClaveA(claveA);
            arista.setClaveB(claveB);
            arista.setEntidadA(visibleA);
            arista.setEntidadB(visibleB);
        }

        /**
         * The single path by which a family adds weight to the edge. Counts, query, dates and
         * evidence are merged in that order.
         */
        void sumar(TipoVinculoRedUnificada tipo, long cantidad, ConsultaReferenciasContextualesAnaliticas consulta,
                   String grupo, LocalDateTime primera, LocalDateTime ultima,
                   Collection<ReferenciaRegistroAnalitico> refs) {
            arista.sumar(tipo, cantidad);
            agregarConsulta(tipo, consulta, grupo);
            fechas(primera, ultima);
            evidencias(refs);
        }

        void agregarConsulta(TipoVinculoRedUnificada tipo, ConsultaReferenciasContextualesAnaliticas consulta,
                             String grupo) {
            // The edge is still counted when there is no query.
            if (consulta == null) return;
            arista.agregarConsultaExacta(tipo, consulta);
            // Queries are deduplicated by type, set, value and secondary value.
            String clave = consulta.getTipo() + "\u001F" + consulta.getIdConjuntoVisible() + "\u001F"
                    + consulta.getValor() + "\u001F" + consulta.getValorSecundario();
            // The group label is recorded only for the first copy, which keeps the two maps
            // aligned.
            if (consultas.putIfAbsent(clave, consulta) == null) gruposConsultas.put(clave, grupo);
        }

        /**
         * Widens the edge span to the earliest first and latest last date; null dates leave it
         * unchanged.
         */
        void fechas(LocalDateTime primera, LocalDateTime ultima) {
            if (primera != null && (arista.getPrimera() == null || primera.isBefore(arista.getPrimera()))) {
                arista.setPrimera(primera);
            }
            if (ultima != null && (arista.getUltima() == null || ultima.isAfter(arista.getUltima()))) {
                arista.setUltima(ultima);
            }
        }

        void evidencias(Collection<ReferenciaRegistroAnalitico> refs) {
            if (refs == null) return;
            for (ReferenciaRegistroAnalitico ref : refs) {
                // Stops at the first null reference as well as at the cap.
                if (ref == null || evidencias.size() >= MAX_EVIDENCIAS) break;
                evidencias.add(ref);
                arista.agregarEvidencia(ref, MAX_EVIDENCIAS);
            }
        }

        /**
         * Weight as computed by the edge from the sumar calls.
         */
        long pesoAristas() {
            return arista.getPesoTotal();
        }

        /**
         * Adds counters of different units (records, episodes, contacts, shared values) into one
         * ranking figure. Overlapping coverage is not among them.
         */
        long indicadores() {
            return directas + contactosComunes + celdasComunes + temporales + espacioTemporales
                    + sucesiones + identidades + movilidad;
        }

        /**
         * The link keeps, as one exact union, the query of every family behind it plus one query
         * per common contact that demands both ends of the pair.
         */
        ResultadoNexoMultirrelacionalUnificado construirNexo() {
            ResultadoNexoMultirrelacionalUnificado n = new ResultadoNexoMultirrelacionalUnificado();
            n.setClaveA(claveA);
            n.setClaveB(claveB);
            n.setEntidadA(visibleA);
            n.setEntidadB(visibleB);
            n.setDirectas(directas);
            n.setContactosComunes(contactosComunes);
            n.setCeldasComunes(celdasComunes);
            n.setCoincidenciasTemporales(temporales);
            n.setCoincidenciasEspacioTemporales(espacioTemporales);
            n.setSucesiones(sucesiones);
            n.setIdentidadesTecnicas(identidades);
            n.setMovilidadCorrelacionada(movilidad);
            for (ReferenciaRegistroAnalitico ref : evidencias) n.agregarEvidencia(ref, MAX_EVIDENCIAS);

            // Family queries come first, then contact queries, each paired by position with its
            // group label.
            List<ConsultaReferenciasContextualesAnaliticas> partes = new ArrayList<>(consultas.values());
            List<String> grupos = new ArrayList<>(gruposConsultas.values());
            for (String contacto : contactos) {
                partes.add(ConsultaReferenciasContextualesAnaliticas.contactoEntidades(contacto,
                        claveA + "|" + claveB, "Contacto común · " + contacto));
                grupos.add("Contacto común " + contacto);
            }
            // A link with no query at all gets no associated union.
            if (!partes.isEmpty()) {
                ContextoConsultaReferenciasResultadoAnalitico.asociar(n,
                        ConsultaReferenciasContextualesAnaliticas.unionExacta(
                                "Nexo multirrelacional · " + visibleA + " / " + visibleB,
                                "Unión exacta de las referencias de cada indicador que une a ambas entidades",
                                partes, grupos));
            }
            return n;
        }
    }
}
