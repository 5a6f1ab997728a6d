/*
 * Builds a relational-network evidence document in which each row justifies one edge, or one kind
 * of link on an edge, and may carry references to source events. construirHistorico reads the
 * edges of an already drawn network and looks up the backing records in a base analysis result.
 * construirUnificado first passes a multi-relational result through filtrarUnificada, the same
 * visual filter used for the graph, and then attaches reference queries to each row.
 * limitarACaminos cuts a finished document down to the rows whose entity pair lies on the chosen
 * paths, using the relation number that all rows of one edge share. The only state shared across
 * calls is the number normalizer.
 */
package Servicios;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.DocumentoFundamentoRedRelacional.FilaFundamento;
import Modelo.Analisis.EstadoCaminosRedRelacionalVisual;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoContactoPorAbonadoAnalitico;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoSucesionAnalitica;
import Modelo.Analisis.ResultadoSucesionTemporalUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoVinculoRedUnificada;
import Modelo.EventoCelda;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Construye el documento de fundamento de la RED relacional a partir de la red
 * visible y del resultado analítico que respalda el grafo.
 */
public final class ServicioFundamentoRedRelacional {
    /** Umbral de referencias a partir del cual se recurre a XLSX. */
    public static final int UMBRAL_REFERENCIAS_XLSX = 60;
    /**
     * Day/month/year with a 24-hour clock; used by periodo to render the first and last moments of
     * a relation.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * One normalizer per service instance, used by canonClave and normalizar so that subscriber
     * numbers written in different forms compare equal.
     */
    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

    /** Construye el fundamento a partir de la red visible y del resultado histórico. */
    public DocumentoFundamentoRedRelacional construirHistorico(String idDocumento,
                                                               String universo,
                                                               RedRelacionalIntegradaVisual redVisible,
                                                               ResultadoAnalisisBase resultado) {
        // The header is created before the inputs are checked, so null inputs still return an
        // empty document with its id and universe. The analysis id becomes "" when resultado is
        // null.
        DocumentoFundamentoRedRelacional doc = base(idDocumento,
                resultado == null ? "" : resultado.getIdAnalisis(), universo);
        if (redVisible == null || resultado == null) {
            return doc;
        }

        // Indexes nodes by key so each edge endpoint can be given a readable label. A later node
        // with the same key replaces an earlier one.
        Map<String, RedRelacionalIntegradaVisual.Nodo> nodos = new LinkedHashMap<>();
        for (RedRelacionalIntegradaVisual.Nodo nodo : redVisible.getNodos()) {
            if (nodo != null) nodos.put(nodo.getClave(), nodo);
        }
        // Both indexes are built once and reused for every edge: events by id for the reference
        // rows, and event ids per entity and cell for the common-cell nexo evidence.
        Map<Integer, EventoAnalitico> eventos = indexarEventos(resultado);
        Map<Long, Map<String, LinkedHashSet<Integer>>> celdasPorEntidad = indexarCeldasPorEntidad(resultado);
        // n numbers the non-null edges from 1 in network order. Every row an edge produces carries
        // this number, and limitarACaminos later selects rows by it. An edge of a type other than
        // the three handled below adds no row but still uses up a number.
        int n = 0;
        for (RedRelacionalIntegradaVisual.Arista arista : redVisible.getAristas()) {
            if (arista == null) continue;
            n++;
            // When the node is missing or its label is blank, the raw key such as "A:15" is shown
            // instead.
            String etiquetaA = etiqueta(nodos.get(arista.getClaveA()), arista.getClaveA());
            String etiquetaB = etiqueta(nodos.get(arista.getClaveB()), arista.getClaveB());

            // The count comes from the edge and the direction from its sense. If a direct-relation
            // record matches the two subscriber ids in either order, it also supplies the period
            // and the G: references. Without such a record the row is still added, with an empty
            // period and no references.
            if (arista.getTipo() == RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA) {
                FilaFundamento fila = fila(n, etiquetaA, etiquetaB, "Directa", "Comunicación directa",
                        arista.getEventos(), sentido(arista), "", "Existe comunicación registrada entre ambas entidades.");
                long idA = idAbonado(arista.getClaveA());
                long idB = idAbonado(arista.getClaveB());
                ResultadoRelacionDirectaAnalitica registro = buscarDirecta(resultado, idA, idB);
                if (registro != null) {
                    fila.setPeriodo(periodo(registro.getPrimera(), registro.getUltima()));
                    agregarIdsHistoricos(doc, fila, "Comunicación directa", registro.getIdsEventos(), eventos);
                }
                doc.agregarFundamento(fila);
                continue;
            }
            if (arista.getTipo() == RedRelacionalIntegradaVisual.TipoArista.CONTACTO) {
                // A contact edge joins a subscriber key "A:<id>" and a contact key "C:<value>" in
                // either order. If side A does not parse to a positive id, the sides are swapped.
                // Example: claveA "C:555", claveB "A:7" gives id 0 at first, then idEntidad 7 and
                // contacto "555".
                long idEntidad = idAbonado(arista.getClaveA());
                String contacto = claveContacto(arista.getClaveB());
                if (idEntidad <= 0L) {
                    idEntidad = idAbonado(arista.getClaveB());
                    contacto = claveContacto(arista.getClaveA());
                }
                FilaFundamento fila = fila(n, etiquetaA, etiquetaB, "Directa con contacto", "Contacto",
                        arista.getEventos(), sentido(arista), "", arista.getDetalle());
                ResultadoContactoPorAbonadoAnalitico registro = buscarContacto(resultado, idEntidad, contacto);
                if (registro != null) {
                    fila.setPeriodo(periodo(registro.getPrimera(), registro.getUltima()));
                    agregarIdsHistoricos(doc, fila, "Contacto", registro.getIdsEventos(), eventos);
                }
                doc.agregarFundamento(fila);
                continue;
            }
            if (arista.getTipo() == RedRelacionalIntegradaVisual.TipoArista.NEXO) {
                long idA = idAbonado(arista.getClaveA());
                long idB = idAbonado(arista.getClaveB());
                // With a matching nexo record, the helper adds one row per dimension that has a
                // positive count. Without one, a single generic row keeps the edge's own count and
                // detail.
                ResultadoNexoAnalitico nexo = buscarNexo(resultado, idA, idB);
                if (nexo == null) {
                    doc.agregarFundamento(fila(n, etiquetaA, etiquetaB, "Indirecta", "Nexo analítico",
                            arista.getEventos(), "Sin dirección", "", arista.getDetalle()));
                    continue;
                }
                agregarFundamentosNexoHistorico(doc, n, etiquetaA, etiquetaB, idA, idB, nexo, resultado, eventos, celdasPorEntidad);
            }
        }
        return doc;
    }

    /** Construye el fundamento a partir del resultado unificado filtrado según la configuración visual. */
    public DocumentoFundamentoRedRelacional construirUnificado(String idDocumento,
                                                               String universo,
                                                               ResultadoAnalisisUnificado resultado,
                                                               ConfiguracionRedRelacionalVisual configuracion) {
        DocumentoFundamentoRedRelacional doc = base(idDocumento,
                resultado == null ? "" : resultado.getIdAnalisis(), universo);
        // Without a multi-relational network there is nothing to justify, so only the header is
        // returned.
        if (resultado == null || resultado.getRedMultirrelacional() == null) return doc;

        // Receives the whole unified result before any query is attached to a row.
        doc.configurarResolucionExhaustiva(resultado);
        // Only edges that survive the same visual filter as the graph are documented, so the rows
        // match what is on screen.
        ResultadoRedMultirrelacionalUnificada data = filtrarUnificada(
                resultado.getRedMultirrelacional(), configuracion);
        int n = 0;
        for (AristaRedAnaliticaUnificada arista : data.getAristas()) {
            if (arista == null) continue;
            n++;
            // This flag is set once per edge. Every row of an edge that includes direct
            // communication is therefore classed "Directa / multivínculo", including its spatial
            // or technical rows.
            boolean directa = arista.tieneTipo(TipoVinculoRedUnificada.COMUNICACION_DIRECTA);
            // One row per link type with a positive count; null or zero counts are skipped. All
            // rows of the edge share the number n and the edge's overall first-to-last period.
            // Only succession rows are marked as possibly directional.
            for (Map.Entry<TipoVinculoRedUnificada, Long> entrada : arista.getCantidades().entrySet()) {
                if (entrada.getValue() == null || entrada.getValue() <= 0L) continue;
                TipoVinculoRedUnificada tipo = entrada.getKey();
                FilaFundamento fila = fila(n, arista.getEntidadA(), arista.getEntidadB(),
                        directa ? "Directa / multivínculo" : "Indirecta",
                        fundamentoVisible(tipo), entrada.getValue(),
                        tipo == TipoVinculoRedUnificada.SUCESION_TEMPORAL ? "Puede ser direccional" : "Sin dirección",
                        periodo(arista.getPrimera(), arista.getUltima()),
                        detalleTipo(tipo));
                doc.agregarFundamento(fila);
                int asociadas = 0;
                // Exact queries stored on the edge for this type come first. The result sections
                // are searched only when there are none.
                for (ConsultaReferenciasContextualesAnaliticas consulta : arista.getConsultasExactas(tipo)) {
                    doc.asociarConsultaExhaustiva(fila, consulta);
                    asociadas++;
                }
                if (asociadas == 0) {
                    asociadas = asociarConsultasExhaustivas(doc, fila, arista, tipo, resultado);
                }
                // A row left without any query marks the whole document's references as
                // incomplete. This method never sets the flag back to true.
                if (asociadas <= 0) {
                    doc.setReferenciasCompletas(false);
                }
            }
        }
        return doc;
    }

    /**
     * Asocia a la fila las consultas de referencias recuperadas desde los resultados
     * analíticos conservados para el tipo de vínculo indicado.
     */
    private int asociarConsultasExhaustivas(DocumentoFundamentoRedRelacional doc,
                                            FilaFundamento fila,
                                            AristaRedAnaliticaUnificada arista,
                                            TipoVinculoRedUnificada tipo,
                                            ResultadoAnalisisUnificado resultado) {
        // Any null argument yields 0, which the caller treats as missing evidence.
        if (doc == null || fila == null || arista == null || tipo == null || resultado == null) return 0;
        int agregadas = 0;
        // Each link type is looked up in its own result section, and a missing section breaks out
        // with 0. Matching is by unordered entity pair through mismoParClave, except for
        // successions, which carry only visible endpoints.
        switch (tipo) {
            case COMUNICACION_DIRECTA -> {
                if (resultado.getRelacional() == null) break;
                for (ResultadoRelacionDirectaUnificada r : resultado.getRelacional().getRelacionesDirectas()) {
                    if (r == null) continue;
                    if (!mismoParClave(arista.getClaveA(), arista.getClaveB(),
                            r.getClaveA(), r.getClaveB(), r.getEntidadA(), r.getEntidadB())) continue;
                    // Direct relations have no stored context query, so one is built from the
                    // record's keys. Its label joins a fixed prefix with the edge's visible
                    // entities.
                    doc.asociarConsultaExhaustiva(fila,
                            ConsultaReferenciasContextualesAnaliticas.parDirecto(
                            r.getClaveA(), r.getClaveB(),
                            "RED relacional · comunicación directa · " + arista.getEntidadesVisible()));
                    agregadas++;
                }
            }
            case MISMA_CELDA, COBERTURA_SUPERPUESTA -> {
                // Both spatial link types read the same list of historical coincidences. They are
                // told apart only by the coincidence type passed on as the filter.
                TipoCoincidenciaEspacialUnificada objetivo = tipo == TipoVinculoRedUnificada.MISMA_CELDA
                        ? TipoCoincidenciaEspacialUnificada.MISMA_CELDA
                        : TipoCoincidenciaEspacialUnificada.COBERTURAS_SUPERPUESTAS;
                if (resultado.getEspacialMovilidad() != null) {
                    agregadas += asociarCoincidenciasEspaciales(doc, fila, arista, objetivo,
                            resultado.getEspacialMovilidad().getCoincidenciasEspacialesHistoricas());
                }
            }
            case MOVILIDAD_CORRELACIONADA -> {
                if (resultado.getPatronesCompuestos() == null) break;
                for (ResultadoMovilidadConjuntaUnificada m
                        : resultado.getPatronesCompuestos().getMovilidadesConjuntas()) {
                    if (m == null) continue;
                    if (!mismoParClave(arista.getClaveA(), arista.getClaveB(),
                            m.getClaveA(), m.getClaveB(), m.getEntidadA(), m.getEntidadB())) continue;
                    // The query comes from the context attached to each result. Results without a
                    // context match the pair but are not counted.
                    ConsultaReferenciasContextualesAnaliticas consulta =
                            ContextoConsultaReferenciasResultadoAnalitico.obtener(m);
                    if (consulta != null) {
                        doc.asociarConsultaExhaustiva(fila, consulta);
                        agregadas++;
                    }
                }
            }
            case SUCESION_TEMPORAL -> {
                if (resultado.getActividadTemporalCruzada() == null) break;
                for (ResultadoSucesionTemporalUnificada s
                        : resultado.getActividadTemporalCruzada().getSucesiones()) {
                    if (s == null) continue;
                    // A succession is compared only by its visible precedent and successor, in
                    // either order, so its direction does not affect whether it is attached.
                    if (!mismoParVisible(arista.getClaveA(), arista.getClaveB(),
                            s.getPrecedente(), s.getSiguiente())) continue;
                    ConsultaReferenciasContextualesAnaliticas consulta =
                            ContextoConsultaReferenciasResultadoAnalitico.obtener(s);
                    if (consulta != null) {
                        doc.asociarConsultaExhaustiva(fila, consulta);
                        agregadas++;
                    }
                }
            }
            // The three technical identity types share one routine, differing only in the identity
            // kind. Plain assignment works because agregadas is still 0 in these branches.
            case IMEI_COMPARTIDO ->
                agregadas = asociarVinculosTecnicos(doc, fila, arista, resultado, TipoIdentidadTecnicaUnificada.IMEI);
            case IMSI_COMPARTIDO ->
                agregadas = asociarVinculosTecnicos(doc, fila, arista, resultado, TipoIdentidadTecnicaUnificada.IMSI);
            case IP_COMPARTIDA ->
                agregadas = asociarVinculosTecnicos(doc, fila, arista, resultado, TipoIdentidadTecnicaUnificada.IP);
            case COINCIDENCIA_ESPACIO_TEMPORAL -> {
                if (resultado.getEspacialMovilidad() == null) break;
                for (ResultadoCoincidenciaEspacialUnificada c
                        : resultado.getEspacialMovilidad().getCoincidencias()) {
                    if (c == null) continue;
                    if (!mismoParClave(arista.getClaveA(), arista.getClaveB(),
                            c.getClaveA(), c.getClaveB(), c.getEntidadA(), c.getEntidadB())) continue;
                    ConsultaReferenciasContextualesAnaliticas consulta =
                            ContextoConsultaReferenciasResultadoAnalitico.obtener(c);
                    if (consulta != null) {
                        doc.asociarConsultaExhaustiva(fila, consulta);
                        agregadas++;
                    }
                }
            }
            // For any type that reaches this branch the method returns 0. Unless the edge held
            // exact queries, the caller then marks the document's references as incomplete.
            default -> {
                // El resto de tipos no tiene consultas asociables.
            }
        }
        return agregadas;
    }

    /**
     * Keeps coincidences of the requested spatial type whose two entities form the edge's pair.
     * Only those with an attached context query are associated and counted.
     */
    private int asociarCoincidenciasEspaciales(DocumentoFundamentoRedRelacional doc,
                                               FilaFundamento fila,
                                               AristaRedAnaliticaUnificada arista,
                                               TipoCoincidenciaEspacialUnificada tipo,
                                               List<ResultadoCoincidenciaEspacialUnificada> resultados) {
        if (resultados == null) return 0;
        int agregadas = 0;
        for (ResultadoCoincidenciaEspacialUnificada c : resultados) {
            if (c == null || c.getTipo() != tipo) continue;
            if (!mismoParClave(arista.getClaveA(), arista.getClaveB(),
                    c.getClaveA(), c.getClaveB(), c.getEntidadA(), c.getEntidadB())) continue;
            ConsultaReferenciasContextualesAnaliticas consulta =
                    ContextoConsultaReferenciasResultadoAnalitico.obtener(c);
            if (consulta != null) {
                doc.asociarConsultaExhaustiva(fila, consulta);
                agregadas++;
            }
        }
        return agregadas;
    }

    /**
     * La evidencia técnica no guarda una referencia directa por cada par entidad,
     * sino los vínculos de cada entidad sobre identificadores compartidos. Se agrupan
     * por valor compartido y se generan consultas técnicas por IMEI/IMSI/IP para
     * cada par del grupo que coincide con la arista.
     */
    private int asociarVinculosTecnicos(DocumentoFundamentoRedRelacional doc,
                                        DocumentoFundamentoRedRelacional.FilaFundamento fila,
                                        AristaRedAnaliticaUnificada arista,
                                        ResultadoAnalisisUnificado resultado,
                                        TipoIdentidadTecnicaUnificada tipo) {
        // A missing identity section or an empty list means no technical evidence.
        if (resultado.getIdentidadTecnica() == null) return 0;
        List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos =
                resultado.getIdentidadTecnica().getVinculos();
        if (vinculos == null || vinculos.isEmpty()) return 0;

        // Links are grouped by "TYPE|value" in first-seen order; blank values are skipped. Because
        // the order is kept, the per-group limit below applies to the entities listed first.
        LinkedHashMap<String, List<ResultadoVinculoIdentidadTecnicaUnificada>> grupos =
                new LinkedHashMap<>();
        for (ResultadoVinculoIdentidadTecnicaUnificada v : vinculos) {
            if (v == null || v.getTipo() != tipo) continue;
            String valor = seguro(v.getValorTecnico());
            if (valor.trim().isEmpty()) continue;
            String key = v.getTipo().name() + "|" + valor;
            grupos.computeIfAbsent(key, k -> new ArrayList<>()).add(v);
        }

        int agregadas = 0;
        // The limit bounds the pairwise loop: only the first 12 members of an IP group, or the
        // first 25 otherwise, are paired. Example: a group of 30 IMEI links uses its first 25,
        // giving at most 25×24/2 = 300 pairs. A group of 12 IPs gives 66. Groups of one member
        // have no pair and are skipped.
        int limiteGrupo = tipo == TipoIdentidadTecnicaUnificada.IP ? 12 : 25;
        for (List<ResultadoVinculoIdentidadTecnicaUnificada> grupo : grupos.values()) {
            if (grupo == null || grupo.size() < 2) continue;
            int limite = Math.min(limiteGrupo, grupo.size());
            for (int i = 0; i < limite; i++) {
                ResultadoVinculoIdentidadTecnicaUnificada va = grupo.get(i);
                String claveA = canonClave(va.getClaveEntidad(), va.getEntidadVisible());
                for (int j = i + 1; j < limite; j++) {
                    ResultadoVinculoIdentidadTecnicaUnificada vb = grupo.get(j);
                    String claveB = canonClave(vb.getClaveEntidad(), vb.getEntidadVisible());
                    // Only a pair whose two canonical keys are exactly the edge's endpoints, in
                    // either order, produces queries.
                    if (!mismoParSimple(arista.getClaveA(), arista.getClaveB(), claveA, claveB)) continue;
                    String tipoVisible = tipo.getTextoVisible();
                    // Each matching pair attaches one technical query for each side, so the count
                    // rises by 2 per pair.
                    doc.asociarConsultaExhaustiva(fila,
                            ConsultaReferenciasContextualesAnaliticas.vinculoTecnico(
                            va.getClaveEntidad(), tipoVisible, va.getValorTecnico()));
                    doc.asociarConsultaExhaustiva(fila,
                            ConsultaReferenciasContextualesAnaliticas.vinculoTecnico(
                            vb.getClaveEntidad(), tipoVisible, vb.getValorTecnico()));
                    agregadas += 2;
                }
            }
        }
        return agregadas;
    }

    private boolean mismoParClave(String aristaA, String aristaB,
                                  String claveA, String claveB,
                                  String visibleA, String visibleB) {
        // The record side is made canonical, preferring the key and falling back to the visible
        // text. The edge keys are compared as they are, after trimming and upper-casing in
        // mismoParSimple.
        return mismoParSimple(aristaA, aristaB, canonClave(claveA, visibleA), canonClave(claveB, visibleB));
    }

    private boolean mismoParVisible(String aristaA, String aristaB,
                                    String visibleA, String visibleB) {
        // Passing an empty key forces canonClave to derive the comparison value from the visible
        // text alone.
        return mismoParSimple(aristaA, aristaB, canonClave("", visibleA), canonClave("", visibleB));
    }

    /**
     * The comparison ignores case, surrounding spaces and order. If any of the four values is
     * blank the result is false, so two blank keys never match. Example: edge ("a:1", "A:2")
     * against record ("A:2", "A:1") gives true.
     */
    private boolean mismoParSimple(String a1, String b1, String a2, String b2) {
        String x1 = seguro(a1).trim().toUpperCase(Locale.ROOT);
        String y1 = seguro(b1).trim().toUpperCase(Locale.ROOT);
        String x2 = seguro(a2).trim().toUpperCase(Locale.ROOT);
        String y2 = seguro(b2).trim().toUpperCase(Locale.ROOT);
        if (x1.isEmpty() || y1.isEmpty() || x2.isEmpty() || y2.isEmpty()) return false;
        return (x1.equals(x2) && y1.equals(y2))
                || (x1.equals(y2) && y1.equals(x2));
    }

    /**
     * Priority is the explicit key, then the normalized form of the visible number, then the raw
     * visible text, each trimmed and upper-cased.
     */
    private String canonClave(String clave, String visible) {
        String c = seguro(clave).trim();
        if (!c.isEmpty()) return c.toUpperCase(Locale.ROOT);
        String normalizado = normalizador.normalizar(seguro(visible));
        if (normalizado != null && !normalizado.trim().isEmpty()) {
            return normalizado.trim().toUpperCase(Locale.ROOT);
        }
        return seguro(visible).trim().toUpperCase(Locale.ROOT);
    }

    /** Aplica la configuración visual (vista, mínimo de eventos, máximo de contactos y nexos) a la red. */
    public ResultadoRedMultirrelacionalUnificada filtrarUnificada(ResultadoRedMultirrelacionalUnificada original,
                                                                  ConfiguracionRedRelacionalVisual configuracion) {
        // A new network is returned even when original is null, so callers always receive a
        // non-null result.
        ResultadoRedMultirrelacionalUnificada salida = new ResultadoRedMultirrelacionalUnificada();
        if (original == null) return salida;
        // A missing configuration is replaced by a default one.
        ConfiguracionRedRelacionalVisual cfg = configuracion == null
                ? new ConfiguracionRedRelacionalVisual() : configuracion;

        // Nodes without a key are left out of this index, so lookups by key cannot reach them.
        LinkedHashMap<String, NodoRedAnaliticaUnificada> porClave = new LinkedHashMap<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n != null && n.getClave() != null && !n.getClave().isEmpty()) porClave.put(n.getClave(), n);
        }
        // Query roots are always candidates. Other nodes must reach the minimum event count and
        // fit the view: NUCLEO drops nodes of degree 1, HOJAS keeps only nodes of degree 1, and
        // any other view applies no degree filter.
        LinkedHashSet<String> candidatos = new LinkedHashSet<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) {
            if (n == null) continue;
            if (n.isRaizConsulta()) { candidatos.add(n.getClave()); continue; }
            if (n.getRegistros() < cfg.getMinimoEventos()) continue;
            if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.NUCLEO && n.getGrado() == 1) continue;
            if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.HOJAS && n.getGrado() != 1) continue;
            candidatos.add(n.getClave());
        }
        List<NodoRedAnaliticaUnificada> perifericos = new ArrayList<>();
        for (String clave : candidatos) {
            NodoRedAnaliticaUnificada n = porClave.get(clave);
            if (n != null && !n.isRaizConsulta()) perifericos.add(n);
        }
        // Ranking puts more records first, then higher degree, then label in alphabetical order,
        // so the contact cap keeps the strongest peripheral nodes. Example: with a cap of 2 and
        // nodes with 10 records/degree 3, 10/degree 1 and 4/degree 5, the first two are kept.
        perifericos.sort(Comparator.comparingLong(NodoRedAnaliticaUnificada::getRegistros).reversed()
                .thenComparing(Comparator.comparingInt(NodoRedAnaliticaUnificada::getGrado).reversed())
                .thenComparing(NodoRedAnaliticaUnificada::getEtiqueta));
        LinkedHashSet<String> permitidas = new LinkedHashSet<>();
        // Roots are added separately because they are always allowed, whatever the contact cap.
        for (NodoRedAnaliticaUnificada n : original.getNodos()) if (n != null && n.isRaizConsulta()) permitidas.add(n.getClave());
        // A cap of zero or below admits no peripheral node, leaving only the roots.
        int limite = Math.min(cfg.getMaximoContactos(), perifericos.size());
        for (int i = 0; i < limite; i++) permitidas.add(perifericos.get(i).getClave());

        // The HOJAS view keeps only leaves, which cuts them off from the nodes that join them to
        // the rest of the network. Each pass adds any neighbor of an allowed node that is a root
        // or has degree above 1, and the loop stops after a pass that adds nothing. No extra
        // leaves are pulled in this way. The loop ends because the set only grows and is bounded
        // by the node count.
        if (cfg.getVista() == ConfiguracionRedRelacionalVisual.Vista.HOJAS) {
            boolean cambio;
            do {
                cambio = false;
                for (AristaRedAnaliticaUnificada a : original.getAristas()) {
                    if (a == null) continue;
                    if (permitidas.contains(a.getClaveA()) && !permitidas.contains(a.getClaveB())) {
                        NodoRedAnaliticaUnificada b = porClave.get(a.getClaveB());
                        if (b != null && (b.isRaizConsulta() || b.getGrado() > 1)) cambio |= permitidas.add(b.getClave());
                    }
                    if (permitidas.contains(a.getClaveB()) && !permitidas.contains(a.getClaveA())) {
                        NodoRedAnaliticaUnificada na = porClave.get(a.getClaveA());
                        if (na != null && (na.isRaizConsulta() || na.getGrado() > 1)) cambio |= permitidas.add(na.getClave());
                    }
                }
            } while (cambio);
        }

        // Output nodes keep the original order.
        List<NodoRedAnaliticaUnificada> nodos = new ArrayList<>();
        for (NodoRedAnaliticaUnificada n : original.getNodos()) if (n != null && permitidas.contains(n.getClave())) nodos.add(n);
        List<AristaRedAnaliticaUnificada> aristas = new ArrayList<>();
        for (AristaRedAnaliticaUnificada a : original.getAristas()) {
            // An edge is kept only when both endpoints are allowed. When nexos are hidden, an edge
            // must also include direct communication among its link types.
            if (a == null || !permitidas.contains(a.getClaveA()) || !permitidas.contains(a.getClaveB())) continue;
            if (!cfg.isMostrarNexos() && !a.tieneTipo(TipoVinculoRedUnificada.COMUNICACION_DIRECTA)) continue;
            aristas.add(a);
        }
        // Nexos, matrix and totals are copied unfiltered, so the totals still describe the full
        // network rather than the filtered one.
        salida.setNodos(nodos); salida.setAristas(aristas); salida.setNexos(original.getNexos());
        salida.setMatriz(original.getMatriz()); salida.setNodosTotales(original.getNodosTotales());
        salida.setAristasTotales(original.getAristasTotales()); salida.setRedTruncada(original.isRedTruncada());
        return salida;
    }

    private void agregarFundamentosNexoHistorico(DocumentoFundamentoRedRelacional doc,
                                                 int numero,
                                                 String etiquetaA,
                                                 String etiquetaB,
                                                 long idA,
                                                 long idB,
                                                 ResultadoNexoAnalitico nexo,
                                                 ResultadoAnalisisBase resultado,
                                                 Map<Integer, EventoAnalitico> eventos,
                                                 Map<Long, Map<String, LinkedHashSet<Integer>>> celdas) {
        // Each dimension with a positive count in the nexo record adds its own row under the same
        // relation number. The count comes from the nexo record, while ids and details are
        // gathered from the separate result lists.
        if (nexo.getContactosComunes() > 0) {
            LinkedHashSet<Integer> ids = new LinkedHashSet<>(); List<String> contactos = new ArrayList<>();
            // A common contact counts only when both entities are among its entity ids. Its
            // displayed number feeds the detail and its events feed the references.
            for (ResultadoContactoEntidadAnalitica c : resultado.getRelacional().getContactosComunes()) {
                if (c == null || !c.getIdsEntidades().contains(idA) || !c.getIdsEntidades().contains(idB)) continue;
                contactos.add(c.getNumeroMostrado()); ids.addAll(c.getIdsEventos());
            }
            // The detail names up to 8 distinct contacts, or uses a generic sentence when no
            // contact record matched.
            FilaFundamento fila = fila(numero, etiquetaA, etiquetaB, "Indirecta", "Contactos comunes",
                    nexo.getContactosComunes(), "Sin dirección", "", contactos.isEmpty()
                    ? "Ambas entidades comparten uno o más contactos dentro del universo analizado."
                    : "Contactos compartidos: " + limitar(contactos, 8));
            agregarIdsHistoricos(doc, fila, "Contactos comunes", ids, eventos);
            doc.agregarFundamento(fila);
        }

        if (nexo.getCeldasComunes() > 0) {
            // An entity absent from the cell index is treated as having no cells. Example: A
            // {C1:[1,2], C2:[3]} and B {C2:[4], C3:[5]} give comunes {C2} and ids {3,4}.
            Map<String, LinkedHashSet<Integer>> ca = celdas.getOrDefault(idA, Collections.emptyMap());
            Map<String, LinkedHashSet<Integer>> cb = celdas.getOrDefault(idB, Collections.emptyMap());
            LinkedHashSet<String> comunes = new LinkedHashSet<>(ca.keySet()); comunes.retainAll(cb.keySet());
            LinkedHashSet<Integer> ids = new LinkedHashSet<>();
            for (String celda : comunes) { ids.addAll(ca.getOrDefault(celda, new LinkedHashSet<>())); ids.addAll(cb.getOrDefault(celda, new LinkedHashSet<>())); }
            FilaFundamento fila = fila(numero, etiquetaA, etiquetaB, "Indirecta", "Espacio",
                    nexo.getCeldasComunes(), "Sin dirección", "", comunes.isEmpty()
                    ? "Ambas entidades presentan actividad vinculada a celdas comunes."
                    : "Celdas comunes: " + limitar(new ArrayList<>(comunes), 8));
            agregarIdsHistoricos(doc, fila, "Espacio", ids, eventos);
            doc.agregarFundamento(fila);
        }

        // valor turns null or negative counts into 0, so those dimensions add no row.
        int coincidenciasTemporales = valor(nexo.getCoincidenciasTemporales());
        if (coincidenciasTemporales > 0) {
            // Event ids for time coincidences are asked for directly by entity pair from the
            // cross-activity section.
            Set<Integer> ids = resultado.getActividadCruzada().getIdsEventosCoincidenciasTemporales(idA, idB);
            FilaFundamento fila = fila(numero, etiquetaA, etiquetaB, "Indirecta", "Tiempo",
                    coincidenciasTemporales, "Sin dirección", "",
                    "Actividad de ambas entidades dentro de la ventana temporal configurada; por sí sola no afirma coincidencia espacial.");
            agregarIdsHistoricos(doc, fila, "Tiempo", ids, eventos);
            doc.agregarFundamento(fila);
        }

        int coincidenciasEspacioTemporales = valor(nexo.getCoincidenciasEspacioTemporales());
        if (coincidenciasEspacioTemporales > 0) {
            LinkedHashSet<Integer> ids = new LinkedHashSet<>(); List<String> descripciones = new ArrayList<>();
            for (ResultadoCoincidenciaAnalitica c : resultado.getActividadCruzada().getCoincidenciasEspacioTemporales()) {
                // Coincidences match the pair in either order. Only positive event ids are kept,
                // and the detail shows at most 5 distinct spatial descriptions.
                if (c == null || !mismoPar(c.getIdEntidadA(), c.getIdEntidadB(), idA, idB)) continue;
                if (c.getIdEventoA() != null && c.getIdEventoA() > 0) ids.add(c.getIdEventoA());
                if (c.getIdEventoB() != null && c.getIdEventoB() > 0) ids.add(c.getIdEventoB());
                if (!c.getDescripcionEspacial().isEmpty()) descripciones.add(c.getDescripcionEspacial());
            }
            FilaFundamento fila = fila(numero, etiquetaA, etiquetaB, "Indirecta", "Espacio-tiempo",
                    coincidenciasEspacioTemporales, "Sin dirección", "", descripciones.isEmpty()
                    ? "Se verifican simultáneamente el criterio temporal y el criterio espacial configurados."
                    : "Coincidencias espacio-temporales: " + limitar(descripciones, 5));
            agregarIdsHistoricos(doc, fila, "Espacio-tiempo", ids, eventos);
            doc.agregarFundamento(fila);
        }

        int sucesiones = valor(nexo.getSucesiones());
        if (sucesiones > 0) {
            // ab counts successions from A to B and ba those from B to A. Successions involving
            // other entities hit the final else and continue before their ids are collected. The
            // row's count stays the nexo value, while ab and ba appear only in the detail text.
            LinkedHashSet<Integer> ids = new LinkedHashSet<>(); int ab = 0; int ba = 0;
            for (ResultadoSucesionAnalitica s : resultado.getActividadCruzada().getSucesiones()) {
                if (s == null) continue;
                if (s.getIdPrecedente() == idA && s.getIdSiguiente() == idB) ab++;
                else if (s.getIdPrecedente() == idB && s.getIdSiguiente() == idA) ba++; else continue;
                if (s.getIdEventoPrecedente() != null && s.getIdEventoPrecedente() > 0) ids.add(s.getIdEventoPrecedente());
                if (s.getIdEventoSiguiente() != null && s.getIdEventoSiguiente() > 0) ids.add(s.getIdEventoSiguiente());
            }
            String a = etiquetaA; String b = etiquetaB;
            FilaFundamento fila = fila(numero, etiquetaA, etiquetaB, "Indirecta", "Sucesión",
                    sucesiones, "Direccional", "", "Sucesión = actividad consecutiva de entidades diferentes dentro de la ventana configurada. "
                    + a + " -> " + b + ": " + ab + " · " + b + " -> " + a + ": " + ba
                    + ". No implica por sí sola encendido/apagado, transferencia de equipo ni identidad común.");
            agregarIdsHistoricos(doc, fila, "Sucesión", ids, eventos);
            doc.agregarFundamento(fila);
        }
    }


    /**
     * Recorta el fundamento completo a las relaciones de los caminos seleccionados,
     * del camino activo o de todos los caminos.
     */
    public DocumentoFundamentoRedRelacional limitarACaminos(DocumentoFundamentoRedRelacional completo,
                                                            EstadoCaminosRedRelacionalVisual estado,
                                                            boolean todos) {
        // Without a document, a state or any paths, the complete document is returned unchanged.
        if (completo == null || estado == null || !estado.tieneCaminos()) return completo;
        // Asking for all paths while the enumeration stopped at its limit is refused, rather than
        // exporting a partial set as complete.
        if (todos && !estado.isEnumeracionCompleta()) {
            throw new IllegalStateException("No puede exportarse como TODOS los caminos porque la enumeración alcanzó el límite protector. Reduzca Vista/Mín. eventos/Máx. contactos o desactive nexos hasta obtener una enumeración completa.");
        }
        List<EstadoCaminosRedRelacionalVisual.Camino> caminos;
        if (estado.tieneSeleccionMultiple()) caminos = estado.getCaminosSeleccionados();
        else if (todos) caminos = estado.getCaminos();
        else {
            EstadoCaminosRedRelacionalVisual.Camino activo = estado.getCaminoActivo();
            caminos = activo == null ? Collections.emptyList() : Collections.singletonList(activo);
        }
        if (caminos.isEmpty()) return completo;

        // Each segment is registered under four pair variants, because a row may name an entity by
        // its label or by the part of its key after the colon. Example: labels "X" and "Y" with
        // keys "A:15" and "C:200" give "x|y", "x|200", "15|y" and "15|200".
        Set<String> pares = new LinkedHashSet<>();
        for (EstadoCaminosRedRelacionalVisual.Camino camino : caminos) {
            if (camino == null) continue;
            for (EstadoCaminosRedRelacionalVisual.Tramo tramo : camino.getTramos()) {
                agregarVariantesPar(pares, tramo.getEtiquetaA(), tramo.getEtiquetaB(), tramo.getClaveA(), tramo.getClaveB());
            }
        }
        Set<Integer> relaciones = new LinkedHashSet<>();
        for (DocumentoFundamentoRedRelacional.FilaFundamento f : completo.getFundamentos()) {
            if (f == null) continue;
            // Rows are matched by the normalized, unordered pair of their entity texts. Each
            // relation number that matches keeps every row of that relation, including rows of
            // other dimensions.
            if (!pares.contains(parCanonico(f.getEntidadA(), f.getEntidadB()))) continue;
            relaciones.add(f.getNumeroRelacion());
        }
        // When paths exist but no row matches, an error is raised rather than returning an empty
        // export.
        if (relaciones.isEmpty()) {
            throw new IllegalStateException("Los caminos visuales seleccionados no pudieron vincularse de forma determinística con el fundamento documental de la RED.");
        }
        return completo.crearSubconjuntoPorRelaciones(relaciones);
    }

    private static void agregarVariantesPar(Set<String> pares, String etiquetaA, String etiquetaB, String claveA, String claveB) {
        pares.add(parCanonico(etiquetaA, etiquetaB));
        pares.add(parCanonico(etiquetaA, visibleClave(claveB)));
        pares.add(parCanonico(visibleClave(claveA), etiquetaB));
        pares.add(parCanonico(visibleClave(claveA), visibleClave(claveB)));
        // A segment with both sides blank canonicalizes to "|". That value is dropped so blank
        // rows cannot match it.
        pares.remove("|");
    }

    /**
     * Returns the text after the first colon. Example: "A:15" gives "15". A key such as "A:" or
     * one without a colon is returned whole, only trimmed.
     */
    private static String visibleClave(String clave) {
        String s = clave == null ? "" : clave.trim();
        int p = s.indexOf(':');
        if (p >= 0 && p + 1 < s.length()) return s.substring(p + 1).trim();
        return s;
    }

    /**
     * The two sides are sorted so order does not matter. Example: ("Beta", "alfa") gives
     * "alfa|beta".
     */
    private static String parCanonico(String a, String b) {
        String x = normalizarComparacion(a);
        String y = normalizarComparacion(b);
        return x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x;
    }

    /**
     * Lower-cases the text, strips accents by NFD decomposition and removal of combining marks,
     * and collapses whitespace. Example: "  Área   Norte " gives "area norte".
     */
    private static String normalizarComparacion(String valor) {
        String s = valor == null ? "" : valor.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        s = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return s.replaceAll("\\s+", " ").trim();
    }

    private DocumentoFundamentoRedRelacional base(String idDocumento, String idAnalisis, String universo) {
        DocumentoFundamentoRedRelacional d = new DocumentoFundamentoRedRelacional();
        // The timestamp records when the document was generated, not the analysis period.
        d.setIdDocumento(idDocumento); d.setIdAnalisis(idAnalisis); d.setUniverso(universo); d.setFechaHora(LocalDateTime.now());
        return d;
    }

    /**
     * Positional builder for a row; the period is often "" here and set afterwards with
     * setPeriodo.
     */
    private DocumentoFundamentoRedRelacional.FilaFundamento fila(int numero, String a, String b, String clase,
                                                                 String fundamento, long cantidad, String sentido,
                                                                 String periodo, String detalle) {
        DocumentoFundamentoRedRelacional.FilaFundamento f = new DocumentoFundamentoRedRelacional.FilaFundamento();
        f.setNumeroRelacion(numero); f.setEntidadA(a); f.setEntidadB(b); f.setClaseRelacion(clase);
        f.setFundamento(fundamento); f.setCantidad(cantidad); f.setSentido(sentido);
        f.setPeriodo(periodo); f.setDetalle(detalle); return f;
    }

    /**
     * Each positive id becomes the reference "G:<id>", both on the evidence row and as a row in
     * the document's reference table tagged with the relation number and dimension. A null
     * iterable adds nothing, and the caller still adds the row.
     */
    private void agregarIdsHistoricos(DocumentoFundamentoRedRelacional doc,
                                      DocumentoFundamentoRedRelacional.FilaFundamento fundamento,
                                      String tipoFundamento,
                                      Iterable<Integer> ids,
                                      Map<Integer, EventoAnalitico> eventos) {
        if (ids == null) return;
        for (Integer id : ids) {
            if (id == null || id <= 0) continue;
            String ref = "G:" + id;
            fundamento.agregarReferencia(ref);
            DocumentoFundamentoRedRelacional.FilaReferencia fila = referenciaHistorica(
                    fundamento.getNumeroRelacion(), tipoFundamento, id, eventos.get(id));
            doc.agregarReferencia(fila);
        }
    }

    /**
     * The origin is always GENERAL. Without an analytic event only the number, dimension,
     * reference and origin are filled. With an event but no cell record, only the traffic type is
     * set and the moment stays "".
     */
    private DocumentoFundamentoRedRelacional.FilaReferencia referenciaHistorica(int numero, String fundamento,
                                                                                int idEvento, EventoAnalitico a) {
        DocumentoFundamentoRedRelacional.FilaReferencia f = new DocumentoFundamentoRedRelacional.FilaReferencia();
        f.setNumeroRelacion(numero); f.setFundamento(fundamento); f.setReferencia("G:" + idEvento); f.setOrigen("GENERAL");
        if (a == null) return f;
        EventoCelda e = a.getEvento();
        f.setMomento(e == null ? "" : seguro(e.getInicio())); f.setTipoTrafico(a.getTipoAnalitico() == null ? "" : a.getTipoAnalitico().getTextoVisible());
        if (e != null) { f.setNumeroA(e.getOrigen()); f.setNumeroB(e.getDestino()); f.setCelda(e.getIdCelda()); f.setLocalidad(e.getLocalidad()); f.setProvincia(e.getProvincia()); }
        return f;
    }

    private void agregarReferenciaUnificada(DocumentoFundamentoRedRelacional doc,
                                            DocumentoFundamentoRedRelacional.FilaFundamento fundamento,
                                            String tipoFundamento,
                                            ReferenciaRegistroAnalitico ref) {
        if (ref == null) return;
        String visible = ref.getReferenciaVisible();
        if (visible.isEmpty()) return;
        fundamento.agregarReferencia(visible);
        DocumentoFundamentoRedRelacional.FilaReferencia f = new DocumentoFundamentoRedRelacional.FilaReferencia();
        f.setNumeroRelacion(fundamento.getNumeroRelacion()); f.setFundamento(tipoFundamento);
        f.setReferencia(visible); f.setOrigen(visible.startsWith("O:") ? "OTRAS FUENTES" : "GENERAL");
        f.setMomento(ref.getMomento() == null ? "" : ref.getMomento().format(FECHA));
        f.setDescripcionFuente(ref.getDescripcionFuente()); doc.agregarReferencia(f);
    }

    /**
     * Events without a positive id are skipped. A later event with the same id replaces an earlier
     * one.
     */
    private Map<Integer, EventoAnalitico> indexarEventos(ResultadoAnalisisBase r) {
        Map<Integer, EventoAnalitico> salida = new LinkedHashMap<>();
        for (EventoAnalitico a : r.getEventos()) {
            if (a == null || a.getEvento() == null || a.getEvento().getIdEvento() == null || a.getEvento().getIdEvento() <= 0) continue;
            salida.put(a.getEvento().getIdEvento(), a);
        }
        return salida;
    }

    /**
     * Cell ids are trimmed and upper-cased so that "c1 " and "C1" merge. An event is indexed under
     * every positive related subscriber id, so one event can serve as evidence for several
     * entities.
     */
    private Map<Long, Map<String, LinkedHashSet<Integer>>> indexarCeldasPorEntidad(ResultadoAnalisisBase r) {
        Map<Long, Map<String, LinkedHashSet<Integer>>> salida = new LinkedHashMap<>();
        for (EventoAnalitico a : r.getEventos()) {
            if (a == null || a.getEvento() == null) continue;
            EventoCelda e = a.getEvento(); Integer id = e.getIdEvento(); String celda = seguro(e.getIdCelda()).trim().toUpperCase(Locale.ROOT);
            if (id == null || id <= 0 || celda.isEmpty()) continue;
            for (Long idEntidad : a.getIdsAbonadosRelacionados()) {
                if (idEntidad == null || idEntidad <= 0) continue;
                salida.computeIfAbsent(idEntidad, k -> new LinkedHashMap<>())
                        .computeIfAbsent(celda, k -> new LinkedHashSet<>()).add(id);
            }
        }
        return salida;
    }

    /**
     * Returns the first record whose two entity ids match a and b in either order, or null when
     * none does.
     */
    private ResultadoRelacionDirectaAnalitica buscarDirecta(ResultadoAnalisisBase r, long a, long b) {
        for (ResultadoRelacionDirectaAnalitica x : r.getRelacional().getRelacionesDirectas()) if (x != null && mismoPar(x.getIdEntidadA(), x.getIdEntidadB(), a, b)) return x; return null;
    }

    /**
     * The entity id must match exactly, and the counterpart matches after number normalization.
     * The first such record is returned, or null.
     */
    private ResultadoContactoPorAbonadoAnalitico buscarContacto(ResultadoAnalisisBase r, long idEntidad, String clave) {
        String buscada = normalizar(clave);
        for (ResultadoContactoPorAbonadoAnalitico c : r.getRelacional().getContactosPorAbonado()) {
            if (c != null && c.getIdEntidad() == idEntidad && normalizar(c.getClaveContraparte()).equals(buscada)) return c;
        }
        return null;
    }

    /**
     * Same unordered-pair search as buscarDirecta, over the nexo records.
     */
    private ResultadoNexoAnalitico buscarNexo(ResultadoAnalisisBase r, long a, long b) {
        for (ResultadoNexoAnalitico n : r.getRelacional().getNexos()) if (n != null && mismoPar(n.getIdEntidadA(), n.getIdEntidadB(), a, b)) return n; return null;
    }

    /**
     * Unordered comparison: (3, 7) matches both (3, 7) and (7, 3).
     */
    private boolean mismoPar(long x1, long x2, long a, long b) { return (x1 == a && x2 == b) || (x1 == b && x2 == a); }

    /**
     * Fixed display names for the evidence column. Null gives "Relación", and any other type falls
     * back to its own visible text.
     */
    private String fundamentoVisible(TipoVinculoRedUnificada tipo) {
        if (tipo == null) return "Relación";
        return switch (tipo) {
            case COMUNICACION_DIRECTA -> "Comunicación directa";
            case MISMA_CELDA -> "Espacio - misma celda";
            case COBERTURA_SUPERPUESTA -> "Espacio - coberturas superpuestas";
            case MOVILIDAD_CORRELACIONADA -> "Movilidad correlacionada";
            case SUCESION_TEMPORAL -> "Sucesión";
            case IMEI_COMPARTIDO -> "Identidad técnica - IMEI";
            case IMSI_COMPARTIDO -> "Identidad técnica - IMSI";
            case IP_COMPARTIDA -> "Identidad técnica - IP";
            case COINCIDENCIA_ESPACIO_TEMPORAL -> "Espacio-tiempo";
            case COINCIDENCIA_TEMPORAL -> "Tiempo";
            default -> tipo.getTextoVisible();
        };
    }

    /**
     * Explanatory sentence for each link type. Null gives "", and any other type falls back to its
     * visible text.
     */
    private String detalleTipo(TipoVinculoRedUnificada tipo) {
        if (tipo == null) return "";
        return switch (tipo) {
            case COMUNICACION_DIRECTA -> "Existe comunicación o interacción directa registrada entre ambas entidades.";
            case MISMA_CELDA -> "Ambas entidades presentan actividad asociada a una misma celda según los registros analizados.";
            case COBERTURA_SUPERPUESTA -> "Las coberturas asociadas a registros de ambas entidades presentan superposición conforme el criterio espacial del análisis.";
            case MOVILIDAD_CORRELACIONADA -> "El vínculo se apoya en patrones de movilidad correlacionada calculados por el análisis.";
            case SUCESION_TEMPORAL -> "Sucesión = actividad de una entidad seguida por actividad de otra dentro de la ventana configurada; no implica por sí sola transferencia de equipo ni identidad común.";
            case IMEI_COMPARTIDO, IMSI_COMPARTIDO, IP_COMPARTIDA -> "El vínculo se apoya en una identidad técnica compartida registrada en el universo analizado.";
            case COINCIDENCIA_ESPACIO_TEMPORAL -> "Se cumplen simultáneamente los criterios temporal y espacial configurados.";
            case COINCIDENCIA_TEMPORAL -> "La actividad se ubica dentro de la ventana temporal configurada; este criterio, por sí solo, no implica coincidencia espacial.";
            default -> tipo.getTextoVisible();
        };
    }

    private String sentido(RedRelacionalIntegradaVisual.Arista a) {
        // A missing edge or sense, and any sense other than the three mapped below, reads "Sin
        // dirección".
        if (a == null || a.getSentido() == null) return "Sin dirección";
        return switch (a.getSentido()) {
            case SALIENTE -> "A -> B";
            case ENTRANTE -> "B -> A";
            case BIDIRECCIONAL -> "A <-> B";
            default -> "Sin dirección";
        };
    }

    /**
     * Only keys of the form "A:<number>" parse; "A: 42" gives 42 because of the trim. Any other
     * prefix or a non-numeric id gives 0, which the contact branch takes as "not a subscriber".
     */
    private long idAbonado(String clave) {
        if (clave == null || !clave.startsWith("A:")) return 0L;
        try { return Long.parseLong(clave.substring(2).trim()); } catch (Exception ex) { return 0L; }
    }

    /**
     * Returns the trimmed value after "C:", or "" for any other key.
     */
    private String claveContacto(String clave) { return clave != null && clave.startsWith("C:") ? clave.substring(2).trim() : ""; }

    /**
     * Uses the trimmed node label when it is non-blank, otherwise the given default, with null
     * turned into "".
     */
    private String etiqueta(RedRelacionalIntegradaVisual.Nodo n, String porDefecto) {
        return n != null && n.getEtiqueta() != null && !n.getEtiqueta().trim().isEmpty() ? n.getEtiqueta().trim() : seguro(porDefecto);
    }

    private String normalizar(String v) { return normalizador.normalizar(seguro(v)); }

    /**
     * Null and negative counts become 0.
     */
    private int valor(Integer v) { return v == null ? 0 : Math.max(0, v); }

    /**
     * Both ends missing gives "". A single end gives just that timestamp, and both give "start ->
     * end".
     */
    private String periodo(LocalDateTime a, LocalDateTime b) {
        if (a == null && b == null) return ""; if (a == null) return b.format(FECHA); if (b == null) return a.format(FECHA);
        return a.format(FECHA) + " -> " + b.format(FECHA);
    }

    /**
     * Keeps distinct, trimmed, non-blank values in order and shows at most maximo of them,
     * treating a maximo below 1 as 1. Example: ["x","y","x","z"] with maximo 2 gives "x, y y 1
     * más".
     */
    private String limitar(List<String> valores, int maximo) {
        if (valores == null || valores.isEmpty()) return "";
        List<String> unicos = new ArrayList<>();
        for (String v : valores) {
            String s = seguro(v).trim(); if (!s.isEmpty() && !unicos.contains(s)) unicos.add(s);
        }
        int n = Math.min(Math.max(1, maximo), unicos.size());
        String texto = String.join(", ", unicos.subList(0, n));
        if (unicos.size() > n) texto += " y " + (unicos.size() - n) + " más";
        return texto;
    }

    /**
     * Turns null into "" so trimming and comparisons need no null checks.
     */
    private String seguro(String v) { return v == null ? "" : v; }
}
